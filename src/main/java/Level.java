import game.util.ImageUtil;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of a stage, and the view on it: posX and posY are the view's top-left corner in map
 * coordinates.
 *
 * A map is the plain text file /mapN.txt. Its first line gives the ground image, the map's size
 * along posX and along posY, and the player's start. Each further line places one object:
 * "list id posX posY variant" for scenery, where list 0 is the background, 1 the ground and 2
 * scenery that stands in the way of shots, and "3 id posX posY" for an enemy.
 */
public class Level {
	public int posX;
	public int posY;
	public int height;
	public int width;
	private GunCanvas canvas;
	private Image ground;

	public Level(GunCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Fills the lists from map n, which is stage n-1, and puts the player at its start.
	 */
	public void load(int map) {
		String[][] rows = ImageUtil.readTable("/map" + map + ".txt");
		this.ground = ImageUtil.loadImage(rows[0][0]);
		this.height = Integer.parseInt(rows[0][1]);
		this.width = Integer.parseInt(rows[0][2]);
		PlayerTank tank = this.canvas.playerTank;
		tank.posX = Integer.parseInt(rows[0][3]);
		tank.posY = Integer.parseInt(rows[0][4]);
		this.canvas.activeObjects.addElement(tank);
		this.scrollTo(tank.posX, tank.posY);
		for(int i = 1; i < rows.length; ++i) {
			int list = Integer.parseInt(rows[i][0]);
			int id = Integer.parseInt(rows[i][1]);
			int x = Integer.parseInt(rows[i][2]);
			int y = Integer.parseInt(rows[i][3]);
			if (list == 3) {
				this.canvas.offscreenObjects.addElement(new EnemyUnit(this.canvas, id, x, y));
			} else {
				Vector objects = list == 0 ? this.canvas.backgroundObjects : (list == 1 ? this.canvas.groundObjects : this.canvas.offscreenObjects);
				objects.addElement(new Sprite(this.canvas, id, Integer.parseInt(rows[i][4]), x, y));
			}
		}

	}

	/**
	 * Puts the view on a map point, 100 px below the view's top and in its middle across, as far
	 * as the map reaches.
	 */
	public void scrollTo(int x, int y) {
		this.posX = Math.max(0, Math.min(x - 100, this.height - 149));
		this.posY = Math.max(0, Math.min(y - 64, this.width - 128));
	}

	/**
	 * Tiles the ground image over the view.
	 */
	public void draw(Graphics g) {
		int w = this.ground.getWidth();
		int h = this.ground.getHeight();
		for(int y = -(this.posX % h); y < 149; y += h) {
			for(int x = -(this.posY % w); x < 128; x += w) {
				g.drawImage(this.ground, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	public void release() {
		this.ground = null;
	}
}
