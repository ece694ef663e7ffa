import game.action.ActionData;

/**
 * The boss of stages 1, 3, 6, 7 and 8. It keeps to the top of the view, sweeps across it and
 * fires a big shot every 2 s; its life grows with the stage.
 */
public class BossEnemy extends EnemyUnit {
	private int step = 2;

	/**
	 * Id 0 is no enemy of the maps: the boss has its own life, moves and action.
	 */
	public BossEnemy(GunCanvas canvas, int stage) {
		super(canvas, 0, canvas.level.posX + 24, canvas.level.posY + 64);
		this.life = 10 + 5 * stage;
		this.action = new ActionData("/boss.bin");
		this.width = this.action.frameWidth;
		this.height = this.action.frameHeight;
	}

	/**
	 * The boss has its own action, which leaving the game does not release.
	 */
	public void onEnter() {
	}

	public void update() {
		// the wreck of a defeated boss does nothing more
		if (this.life <= 0) {
			return;
		}

		++this.tick;
		int left = this.canvas.level.posY + this.width / 2;
		int right = this.canvas.level.posY + 128 - this.width / 2;
		this.posX = this.canvas.level.posX + 24;
		this.posY += this.step;
		if (this.posY <= left || this.posY >= right) {
			this.step = -this.step;
		}

		if (this.tick % 20 == 0) {
			this.fire(7);
		}

	}

	/**
	 * The wreck stays in activeObjects until the stage ends, so checkStageProgress builds no
	 * second boss in the frame of the defeat.
	 */
	protected void destroyed() {
		this.canvas.playerTank.score += 1000;
		this.canvas.explosions.addElement(new Explosion(this.canvas, 2, this.posY, this.posX, 8));
		this.canvas.bossUnit = null;
		this.canvas.advanceStage();
	}
}
