import game.action.ActionData;
import javax.microedition.lcdui.Graphics;

/**
 * A shot of the player (owner 0) or of an enemy (owner 1). Its type picks the bullet action: 0
 * normal, 1 MiG, 2 grenade, 3 missile, 4 and 5 shells, 6 flame, 7 big, 8 big missile, 9 the
 * missile of stage 8, 10 ray.
 */
public class Shot extends GameObject {
	/**
	 * Indexed by type: pixels a frame, damage, and the frames it lasts, 0 for as long as it is in
	 * view. The grenade flies over everything and bursts at its range.
	 */
	private static final int[] SPEED = new int[]{8, 6, 5, 5, 4, 4, 4, 8, 5, 10, 10};
	private static final int[] DAMAGE = new int[]{1, 1, 5, 2, 2, 2, 1, 2, 3, 3, 2};
	private static final int[] RANGE = new int[]{0, 0, 12, 0, 0, 0, 8, 0, 0, 0, 0};
	/**
	 * The steps on posX and posY of the eight directions: up, down, left, right, then up-left,
	 * up-right, down-left, down-right.
	 */
	static final int[] STEP_X = new int[]{-1, 1, 0, 0, -1, -1, 1, 1};
	static final int[] STEP_Y = new int[]{0, 0, -1, 1, -1, 1, -1, 1};
	private int type;
	private int owner;
	private int direction;
	private int age;
	/**
	 * Frames of the ricochet shown after scenery stopped the shot, -1 while it flies.
	 */
	private int ricochet = -1;

	public Shot(GunCanvas canvas, int type, int owner, int posY, int posX, int direction) {
		this.canvas = canvas;
		this.type = type;
		this.owner = owner;
		this.posY = posY;
		this.posX = posX;
		this.direction = direction;
		this.width = this.action().frameWidth;
		this.height = this.action().frameHeight;
	}

	/**
	 * Read from the canvas each time, since a resume loads the bullet actions anew.
	 */
	private ActionData action() {
		GunCanvas c = this.canvas;
		switch(this.type) {
		case 0:
			return c.normalBullet;
		case 1:
			return c.migBullet;
		case 2:
			return c.bombBullet;
		case 3:
			return c.missileBullet;
		case 4:
			return c.shellBullet;
		case 5:
			return c.shellBullet2;
		case 6:
			return c.fireBullet;
		case 7:
			return c.bigBullet;
		case 8:
			return c.bigMissileBullet;
		case 9:
			return c.missile1Bullet;
		default:
			return c.rayBullet;
		}
	}

	private ActionData ricochetAction() {
		switch(this.type) {
		case 0:
			return this.canvas.normalBulletRicochet;
		case 1:
			return this.canvas.migBulletRicochet;
		case 3:
			return this.canvas.missileBulletRicochet;
		default:
			return null;
		}
	}

	public void update() {
		if (this.ricochet >= 0) {
			if (++this.ricochet >= this.ricochetAction().getFrameCount(0)) {
				this.canvas.bullets.removeElement(this);
			}

			return;
		}

		this.posX += STEP_X[this.direction] * SPEED[this.type];
		this.posY += STEP_Y[this.direction] * SPEED[this.type];
		++this.age;
		int x1 = this.posX - this.height / 2;
		int y1 = this.posY - this.width / 2;
		int x2 = this.posX + this.height / 2;
		int y2 = this.posY + this.width / 2;
		if (RANGE[this.type] > 0 && this.age >= RANGE[this.type]) {
			if (this.type == 2) {
				this.canvas.explosions.addElement(new Explosion(this.canvas, 2, this.posY, this.posX, 8));
				this.hitEnemies(x1 - 16, y1 - 16, x2 + 16, y2 + 16, true);
			}

			this.canvas.bullets.removeElement(this);
		} else if (!this.inView()) {
			this.canvas.bullets.removeElement(this);
		} else if (this.type != 2) {
			boolean hit;
			if (this.owner == 0) {
				hit = this.hitEnemies(x1, y1, x2, y2, false);
			} else {
				hit = this.canvas.playerTank.collides(x1, y1, x2, y2);
				if (hit) {
					this.canvas.playerTank.damage(DAMAGE[this.type]);
				}
			}

			if (hit) {
				this.canvas.explosions.addElement(new Explosion(this.canvas, 0, this.posY, this.posX, 0));
				this.canvas.bullets.removeElement(this);
			} else if (this.canvas.hitTestBullets(x1, y1, x2, y2)) {
				if (this.ricochetAction() != null) {
					this.ricochet = 0;
				} else {
					this.canvas.bullets.removeElement(this);
				}
			}
		}

	}

	/**
	 * Damages the living enemies in the rectangle, all of them or only the first; true when one
	 * was hit.
	 */
	private boolean hitEnemies(int x1, int y1, int x2, int y2, boolean all) {
		boolean hit = false;
		for(int i = this.canvas.activeObjects.size() - 1; i >= 0; --i) {
			GameObject obj = (GameObject)this.canvas.activeObjects.elementAt(i);
			if (obj instanceof EnemyUnit && ((EnemyUnit)obj).life > 0 && obj.collides(x1, y1, x2, y2)) {
				((EnemyUnit)obj).damage(DAMAGE[this.type]);
				hit = true;
				if (!all) {
					break;
				}
			}
		}

		return hit;
	}

	public void draw(Graphics g) {
		if (this.ricochet >= 0) {
			this.drawAction(this.ricochetAction(), 0, this.ricochet, g);
		} else {
			this.drawAction(this.action(), 0, this.age, g);
		}

	}
}
