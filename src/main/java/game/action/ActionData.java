package game.action;

import game.util.ImageUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The frames of one image, cut into cells of the same size and grouped in actions. The data file
 * is plain text: the image, then the cell width and height, on its first line, then one line for
 * each action with the numbers of its cells, counted along the rows of the image.
 */
public class ActionData {
	public int frameWidth;
	public int frameHeight;
	private Image image;
	private int[][] frames;
	/**
	 * The action that play steps, and its current frame.
	 */
	private int action;
	private int frame;

	public ActionData(String path) {
		String[][] rows = ImageUtil.readTable(path);
		this.image = ImageUtil.loadImage(rows[0][0]);
		this.frameWidth = Integer.parseInt(rows[0][1]);
		this.frameHeight = Integer.parseInt(rows[0][2]);
		this.frames = new int[rows.length - 1][];
		for(int i = 1; i < rows.length; ++i) {
			this.frames[i - 1] = new int[rows[i].length];
			for(int j = 0; j < rows[i].length; ++j) {
				this.frames[i - 1][j] = Integer.parseInt(rows[i][j]);
			}
		}

	}

	public int getFrameCount(int action) {
		return this.frames[action].length;
	}

	/**
	 * Steps the action one frame on, or starts it from its first frame. At its end it starts
	 * again when loops is -1 and otherwise stays on its last frame.
	 */
	public void play(int action, int loops) {
		if (action != this.action) {
			this.action = action;
			this.frame = 0;
		} else if (++this.frame >= this.frames[action].length) {
			this.frame = loops == -1 ? 0 : this.frames[action].length - 1;
		}
	}

	/**
	 * Draws the frame that play reached, or the first frame of an action not playing, with its
	 * top-left corner at x, y.
	 */
	public void draw(int action, Graphics g, int x, int y) {
		this.drawFrame(action, action == this.action ? this.frame : 0, g, x, y);
	}

	public void drawFrame(int action, int frame, Graphics g, int x, int y) {
		int cell = this.frames[action][frame % this.frames[action].length];
		int columns = this.image.getWidth() / this.frameWidth;
		g.drawRegion(this.image, cell % columns * this.frameWidth, cell / columns * this.frameHeight, this.frameWidth, this.frameHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
