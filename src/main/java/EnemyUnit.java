import game.action.ActionData;
import javax.microedition.lcdui.Graphics;

/**
 * An enemy of ids 1-15. Each one comes down the map at its speed and, while in view, shoots at
 * the player now and then.
 */
public class EnemyUnit extends GameObject {
	/**
	 * Indexed by enemy id: its life, its speed down the map, the Shot type it fires and the score
	 * its end brings. 1 soldier, 2 flame, 3 missile, 4 and 6 cannons, 5 helicopter, 7 and 10
	 * tanks, 8 jeep, 9 motorbike, 11 missile launcher, 12 soldier on guard, 13 and 14 planes, 15
	 * MiG.
	 */
	private static final int[] LIFE = new int[]{0, 2, 3, 3, 6, 4, 6, 10, 6, 3, 12, 6, 2, 5, 8, 8};
	private static final int[] SPEED = new int[]{0, 1, 1, 1, 0, 2, 0, 1, 3, 4, 1, 0, 0, 4, 3, 5};
	private static final int[] SHOT = new int[]{0, 0, 6, 3, 5, 0, 4, 4, 0, 0, 5, 3, 0, 7, 8, 1};
	private static final int[] SCORE = new int[]{0, 100, 150, 200, 300, 300, 300, 500, 300, 200, 600, 300, 100, 400, 500, 600};
	public int id;
	public int life;
	protected int tick;
	protected ActionData action;

	public EnemyUnit(GunCanvas canvas, int id, int posX, int posY) {
		this.canvas = canvas;
		this.id = id;
		this.posX = posX;
		this.posY = posY;
		this.life = LIFE[id];
		this.onEnter();
	}

	/**
	 * Id 12 has no actions of its own and is drawn as the soldier.
	 */
	public void onEnter() {
		GunCanvas c = this.canvas;
		int kind = this.id == 12 ? 1 : this.id;
		c.loadEnemyActions(kind);
		this.action = new ActionData[]{null, c.normalEnemy, c.fireEnemy, c.missileEnemy, c.shell1Enemy, c.flyEnemy, c.shellEnemy, c.tank1Enemy, c.jeepEnemy, c.motoEnemy, c.tank2Enemy, c.missileSEnemy, null, c.plane1Enemy, c.plane2Enemy, c.migEnemy}[kind];
		this.width = this.action.frameWidth;
		this.height = this.action.frameHeight;
	}

	public void update() {
		++this.tick;
		this.posX += SPEED[this.id];
		if (this.tick % 20 == 0 && this.inView() && this.canvas.randomInt(2) == 0) {
			this.fire(SHOT[this.id]);
		}

	}

	/**
	 * Fires a shot of the type at the player, in the nearest of the eight directions.
	 */
	protected final void fire(int type) {
		PlayerTank target = this.canvas.playerTank;
		int dx = target.posX - this.posX;
		int dy = target.posY - this.posY;
		int stepX = dx < 0 ? -1 : 1;
		int stepY = dy < 0 ? -1 : 1;
		if (Math.abs(dx) > 2 * Math.abs(dy)) {
			stepY = 0;
		} else if (Math.abs(dy) > 2 * Math.abs(dx)) {
			stepX = 0;
		}

		int direction = 0;
		while(Shot.STEP_X[direction] != stepX || Shot.STEP_Y[direction] != stepY) {
			++direction;
		}

		this.canvas.bullets.addElement(new Shot(this.canvas, type, 1, this.posY, this.posX, direction));
	}

	public void damage(int amount) {
		this.life -= amount;
		if (this.life <= 0) {
			this.destroyed();
		}

	}

	/**
	 * The enemy explodes, leaves the lists and adds its score.
	 */
	protected void destroyed() {
		this.canvas.activeObjects.removeElement(this);
		this.canvas.playerTank.score += SCORE[this.id];
		this.canvas.explosions.addElement(new Explosion(this.canvas, 0, this.posY, this.posX, 0));
	}

	public void draw(Graphics g) {
		this.drawAction(this.action, 0, this.tick / 2, g);
	}
}
