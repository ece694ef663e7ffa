import game.action.ActionData;
import javax.microedition.lcdui.Graphics;

/**
 * Anything placed on the map. posX runs down the map and posY across it, and both give the
 * centre of the object; height is its size along posX and width along posY.
 */
public abstract class GameObject {
	public int posX;
	public int posY;
	public int width;
	public int height;
	protected GunCanvas canvas;

	/**
	 * Called on every kept object after a resume, to take back the shared images and actions
	 * that leaving the game released.
	 */
	public void onEnter() {
	}

	public void update() {
	}

	public abstract void draw(Graphics g);

	/**
	 * True when the object overlaps the rectangle x1..x2 on posX and y1..y2 on posY.
	 */
	public boolean collides(int x1, int y1, int x2, int y2) {
		return x1 < this.posX + this.height / 2 && x2 > this.posX - this.height / 2 && y1 < this.posY + this.width / 2 && y2 > this.posY - this.width / 2;
	}

	/**
	 * Draws a frame of an action centred on the object, relative to the view.
	 */
	protected final void drawAction(ActionData data, int action, int frame, Graphics g) {
		data.drawFrame(action, frame, g, this.posY - this.canvas.level.posY - data.frameWidth / 2, this.posX - this.canvas.level.posX - data.frameHeight / 2);
	}

	/**
	 * True while the object's centre is inside the 128x149 view.
	 */
	protected final boolean inView() {
		int x = this.posY - this.canvas.level.posY;
		int y = this.posX - this.canvas.level.posX;
		return x >= 0 && x <= 128 && y >= 0 && y <= 149;
	}
}
