import game.action.ActionData;
import javax.microedition.lcdui.Graphics;

/**
 * Plays one boom once where it happens: type 0 normal, 1 oil drum, 2 shell. shake is the
 * number of frames the screen shakes, 0..8.
 */
public class Explosion extends GameObject {
	private int type;
	private int frame;

	public Explosion(GunCanvas canvas, int type, int posY, int posX, int shake) {
		this.canvas = canvas;
		this.type = type;
		this.posY = posY;
		this.posX = posX;
		if (shake > 0) {
			canvas.shakeFrame = shake;
		}

	}

	/**
	 * Read from the canvas each time, since a resume loads the bullet actions anew.
	 */
	private ActionData action() {
		return this.type == 0 ? this.canvas.normalBoom : (this.type == 1 ? this.canvas.oilBoom : this.canvas.shellBoom);
	}

	public void update() {
		if (++this.frame >= this.action().getFrameCount(0)) {
			this.canvas.explosions.removeElement(this);
		}

	}

	public void draw(Graphics g) {
		this.drawAction(this.action(), 0, this.frame, g);
	}
}
