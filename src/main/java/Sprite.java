/*
 * Scenery made by Level.load from a map line. onEnter, run by the constructor and again after a
 * resume, has the canvas load the images of the id and takes one image of its group by variant,
 * whose size becomes the box that collides tests. draw centres that image on the object, relative
 * to the view, and collides also blows up an oil drum that a shot reaches.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scenery of map ids 1-17 and 50-54, drawn with one image of its group in GunCanvas.
 */
public class Sprite extends GameObject {
	public int id;
	private int variant;
	private Image image;

	public Sprite(GunCanvas canvas, int id, int variant, int posX, int posY) {
		this.canvas = canvas;
		this.id = id;
		this.variant = variant;
		this.posX = posX;
		this.posY = posY;
		this.onEnter();
	}

	public void onEnter() {
		GunCanvas c = this.canvas;
		c.loadMapImages(this.id);
		Image[][] groups;
		if (this.id < 50) {
			groups = new Image[][]{null, c.roomImages, c.houseImages, c.truckImages, c.treeImages, c.oilImages, c.brokenOilImages, c.sandImages, c.bagImages, c.bombImages, c.deadTreeImages, c.stoneImages, c.railingImages, c.flyImages, c.planeImages, c.greenTreeImages, c.carImages, c.fenceImages};
		} else {
			groups = new Image[][]{c.airportImages, c.landImages, c.shipImages, c.cloudImages0, c.cloudImages1};
		}

		// Ids below 50 index the first table directly, whose slot 0 is null; ids 50-54 take id %
		// 50, so id 52 gives shipImages, and the variant then picks one image of that group.
		this.image = groups[this.id % 50][this.variant];
		this.width = this.image.getWidth();
		this.height = this.image.getHeight();
	}

	public void draw(Graphics g) {
		g.drawImage(this.image, this.posY - this.canvas.level.posY, this.posX - this.canvas.level.posX, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * An oil drum (ids 5 and 6) that a shot reaches blows up and is gone.
	 */
	public boolean collides(int x1, int y1, int x2, int y2) {
		if (!super.collides(x1, y1, x2, y2)) {
			return false;
		}

		if (this.id == 5 || this.id == 6) {
			this.canvas.activeObjects.removeElement(this);
			this.canvas.explosions.addElement(new Explosion(this.canvas, 1, this.posY, this.posX, 8));
		}

		return true;
	}
}
