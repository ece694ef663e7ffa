import game.action.ActionData;
import javax.microedition.lcdui.Graphics;

/**
 * The player: a soldier on foot (mode 0), in the vehicle of stage 8 (mode 1) or in the aircraft
 * found on stage 3 (mode 2). Its action in /player.bin is the mode.
 */
public class PlayerTank extends GameObject {
	private static final int FULL_LIFE = 20;
	private static final int SPEED = 3;
	/**
	 * Per weapon, which is also the mode: the shot it fires and the ammunition it brings.
	 */
	private static final int[] SHOTS = new int[]{0, 7, 10};
	private static final int[] AMMO = new int[]{0, 300, 500};
	/**
	 * 6 while a stage-exit countdown runs: the player then walks up the map by itself.
	 */
	public int phase;
	public boolean frozen;
	public boolean autoFire;
	public int mode;
	/**
	 * Frames left in which shots do the player no harm.
	 */
	public int cooldown;
	public int score;
	public int bombs;
	public int weaponType;
	public int weaponAmmo;
	public int life;
	private int fireDelay;
	private ActionData action;

	public PlayerTank(GunCanvas canvas) {
		this.canvas = canvas;
		this.action = new ActionData("/player.bin");
		this.width = this.action.frameWidth;
		this.height = this.action.frameHeight;
	}

	/**
	 * A new game or a loaded save starts fresh.
	 */
	public void reset() {
		this.score = 0;
		this.bombs = 3;
		this.life = FULL_LIFE;
		this.setWeapon(0);
	}

	/**
	 * The start of a stage, after Level.load placed the player: stage 4 is crossed in the
	 * aircraft and stage 8 begins in the vehicle.
	 */
	public void setStage(int stage) {
		this.phase = 0;
		this.frozen = false;
		this.autoFire = false;
		this.cooldown = 0;
		this.setWeapon(stage == 4 ? 2 : (stage == 8 ? 1 : 0));
	}

	/**
	 * The start of a boss fight: the player stands where the view follows it.
	 */
	public void spawn() {
		this.posX = this.canvas.level.posX + 100;
		this.posY = this.canvas.level.posY + 64;
		this.phase = 0;
		this.autoFire = false;
	}

	/**
	 * After a paid continue the player goes on where it fell, with its life back.
	 */
	public void load(int stage) {
		this.life = FULL_LIFE;
	}

	public void setWeapon(int weapon) {
		this.weaponType = weapon;
		this.mode = weapon;
		this.weaponAmmo = AMMO[weapon];
	}

	public void dropBomb() {
		--this.bombs;
		this.canvas.bullets.addElement(new Shot(this.canvas, 2, 0, this.posY, this.posX - this.height / 2, 0));
	}

	public void damage(int amount) {
		if (this.cooldown == 0) {
			this.life -= amount;
		}
	}

	public void update() {
		if (this.life <= 0) {
			this.canvas.explosions.addElement(new Explosion(this.canvas, 2, this.posY, this.posX, 8));
			this.canvas.showPurchase();
			return;
		}

		if (this.cooldown > 0) {
			--this.cooldown;
		}

		if (this.frozen) {
			return;
		}

		GunCanvas c = this.canvas;
		int dx = 0;
		int dy = 0;
		if (this.phase == 6) {
			dx = -1;
		} else {
			if (c.isKeyDown(11) || c.isKeyDown(1) || c.isKeyDown(3)) {
				dx = -1;
			} else if (c.isKeyDown(13) || c.isKeyDown(7) || c.isKeyDown(9)) {
				dx = 1;
			}

			if (c.isKeyDown(10) || c.isKeyDown(1) || c.isKeyDown(7)) {
				dy = -1;
			} else if (c.isKeyDown(12) || c.isKeyDown(3) || c.isKeyDown(9)) {
				dy = 1;
			}
		}

		Level level = c.level;
		this.posX = Math.max(this.height / 2, Math.min(this.posX + dx * SPEED, level.height - this.height / 2));
		this.posY = Math.max(this.width / 2, Math.min(this.posY + dy * SPEED, level.width - this.width / 2));
		level.scrollTo(this.posX, this.posY);
		c.moveObjectsBetweenLists();
		if (this.autoFire && ++this.fireDelay >= 3) {
			this.fireDelay = 0;
			c.bullets.addElement(new Shot(c, SHOTS[this.weaponType], 0, this.posY, this.posX - this.height / 2, 0));
			// weapons 1 and 2 fall back to the endless weapon 0 when their ammunition is spent
			if (this.weaponType != 0 && --this.weaponAmmo == 0) {
				this.weaponType = 0;
			}
		}

	}

	public void draw(Graphics g) {
		this.drawAction(this.action, this.mode, 0, g);
	}
}
