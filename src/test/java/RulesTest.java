/*
 * Checks the game's rules on a GunCanvas by pressing its keys, calling update directly and calling
 * canvas methods or fields by name through call, get and set. Each play test first loads a level
 * with stage(n), then adds objects to the canvas's shared lists (activeObjects, bullets,
 * explosions) and runs them frame by frame. Shots and explosions remove themselves from their
 * lists when they finish, and the helpers' backward loops allow for that. The purchase tests rely
 * on SmsPayment.send answering false until setPaid(true) is called.
 */
import game.action.ActionData;
import game.util.ImageUtil;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules that play rests on, on a canvas whose frames the test runs itself.
 */
public class RulesTest extends MidletTest {
	/**
	 * Adds the enemy to activeObjects, the list that shots and grenades are checked against, so it
	 * can be hit at once.
	 */
	private EnemyUnit enemyAt(int posX, int posY) {
		EnemyUnit enemy = new EnemyUnit(this.canvas, 1, posX, posY);
		this.canvas.activeObjects.addElement(enemy);
		return enemy;
	}

	private void removeEnemies() {
		// Walks backwards so that removing an element does not shift the ones still to be visited.
		for (int i = this.canvas.activeObjects.size() - 1; i >= 0; --i) {
			if (this.canvas.activeObjects.elementAt(i) instanceof EnemyUnit) {
				this.canvas.activeObjects.removeElementAt(i);
			}
		}
	}

	private void updateBullets(int frames) {
		for (int f = 0; f < frames; ++f) {
			// Runs backwards because a shot's update can remove that shot from bullets, as the
			// tests below show when the list drops to zero after one frame.
			for (int i = this.canvas.bullets.size() - 1; i >= 0; --i) {
				((Shot)this.canvas.bullets.elementAt(i)).update();
			}
		}
	}

	@Test
	public void wrapTextBreaksAtBarsAndAtTheWidth() {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Text that fits and has no bar stays on one line, and a bar always starts a new line.
		assertArrayEquals(new String[]{"短句"}, ImageUtil.wrapText(font, "短句", 100));
		assertArrayEquals(new String[]{"第一行", "第二行"}, ImageUtil.wrapText(font, "第一行|第二行", 100));
		String text = "佩恩是一名新近加入反恐部队的特种兵";
		String[] lines = ImageUtil.wrapText(font, text, 40);
		assertTrue(lines.length > 1);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; ++i) {
			assertTrue(font.stringWidth(lines[i]) <= 40);
			joined.append(lines[i]);
		}

		// Joining the lines gives back the exact text, so wrapping neither drops nor adds
		// characters.
		assertEquals(text, joined.toString());
	}

	@Test
	public void actionDataDrawsTheFrameThatPlayReached() {
		ActionData boom = new ActionData("/bullet/normalBoom.bin");
		assertEquals(16, boom.frameWidth);
		assertEquals(4, boom.getFrameCount(0));
		Image image = Image.createImage(20, 20);
		boom.play(0, -1);
		// With a 16-pixel frame drawn at (2,2), the frame covers 2 to 17 on each axis, so (10,10)
		// is inside it and (0,0) is outside.
		boom.draw(0, image.getGraphics(), 2, 2);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
		// The mask drops the alpha byte and compares only the colour.
		assertEquals(0xffa030, pixel[0] & 0xffffff);
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// A new mutable MIDP image starts white, so this pixel shows that nothing was drawn
		// outside the frame.
		assertEquals(0xffffff, pixel[0] & 0xffffff);
	}

	@Test
	public void aLevelLoadsItsMapIntoTheLists() throws Exception {
		stage(0);
		assertEquals(2, this.canvas.groundObjects.size());
		assertTrue(this.canvas.activeObjects.contains(this.canvas.playerTank));
		assertEquals(840, this.canvas.playerTank.posX);
		assertEquals(731, this.canvas.level.posX);
		int enemies = 0;
		for (int i = 0; i < this.canvas.offscreenObjects.size(); ++i) {
			if (this.canvas.offscreenObjects.elementAt(i) instanceof EnemyUnit) {
				++enemies;
			}
		}

		// The enemies wait in offscreenObjects, and together the two lists hold all 13 objects of
		// the map.
		assertEquals(4, enemies);
		assertEquals(13, this.canvas.offscreenObjects.size() + this.canvas.activeObjects.size());
	}

	@Test
	public void keysMoveThePlayerAndTheViewWithinTheMap() throws Exception {
		stage(0);
		PlayerTank tank = this.canvas.playerTank;
		tank.posX = 500;
		this.canvas.keyPressed(-1);
		tank.update();
		assertEquals(497, tank.posX);
		// The view follows the player: 497 − 397 puts the view's origin 100 to the player's left.
		assertEquals(397, this.canvas.level.posX);
		this.canvas.keyReleased(-1);
		this.canvas.keyPressed(49);
		tank.update();
		assertEquals(494, tank.posX);
		assertEquals(125, tank.posY);
		this.canvas.keyReleased(49);
		tank.posX = 9;
		this.canvas.keyPressed(50);
		tank.update();
		assertEquals(8, tank.posX);
		// The same 100 offset would give 8 − 100 = −92, so the view stops at 0, the map's left
		// edge.
		assertEquals(0, this.canvas.level.posX);
	}

	@Test
	public void aGrenadeIsThrownOnlyWhileOneIsLeftAndBurstsOnTheEnemies() throws Exception {
		stage(0);
		PlayerTank tank = this.canvas.playerTank;
		tank.bombs = 0;
		this.canvas.keyPressed(42);
		// With no grenades left, the key makes no shot.
		assertEquals(0, this.canvas.bullets.size());
		tank.bombs = 1;
		this.canvas.keyPressed(42);
		assertEquals(0, tank.bombs);
		assertEquals(1, this.canvas.bullets.size());
		EnemyUnit enemy = enemyAt(tank.posX - 68, tank.posY);
		// Twelve frames carry the grenade 68 to the left of the tank, where its burst removes the
		// enemy and starts an eight-frame screen shake.
		updateBullets(12);
		assertEquals(0, this.canvas.bullets.size());
		assertFalse(this.canvas.activeObjects.contains(enemy));
		assertEquals(8, this.canvas.shakeFrame);
	}

	@Test
	public void aShotDamagesTheEnemyItHitsAndADestroyedEnemyLeavesAndScores() throws Exception {
		stage(0);
		EnemyUnit enemy = enemyAt(800, 128);
		enemy.life = 2;
		this.canvas.bullets.addElement(new Shot(this.canvas, 0, 0, 128, 812, 0));
		updateBullets(1);
		assertEquals(1, enemy.life);
		// Each hit removes the shot and adds one explosion. The enemy loses one point of life per
		// hit.
		assertEquals(0, this.canvas.bullets.size());
		assertEquals(1, this.canvas.explosions.size());
		this.canvas.bullets.addElement(new Shot(this.canvas, 0, 0, 128, 812, 0));
		updateBullets(1);
		assertFalse(this.canvas.activeObjects.contains(enemy));
		// The second hit brings life to zero, which removes the enemy and gives the player 100
		// points.
		assertEquals(100, this.canvas.playerTank.score);
	}

	@Test
	public void sceneryStopsShotsWithARicochetAndOilDrumsExplode() throws Exception {
		stage(0);
		Sprite stone = new Sprite(this.canvas, 11, 0, 800, 128);
		this.canvas.activeObjects.addElement(stone);
		this.canvas.bullets.addElement(new Shot(this.canvas, 4, 1, 128, 790, 1));
		updateBullets(1);
		// A shot of kind 4 stops at the stone in its first frame.
		assertEquals(0, this.canvas.bullets.size());
		this.canvas.bullets.addElement(new Shot(this.canvas, 0, 1, 128, 790, 1));
		updateBullets(1);
		assertEquals(1, this.canvas.bullets.size());
		updateBullets(2);
		// A shot of kind 0 lasts one frame after the hit and is gone after two more.
		assertEquals(0, this.canvas.bullets.size());
		this.canvas.activeObjects.removeElement(stone);
		Sprite drum = new Sprite(this.canvas, 5, 0, 800, 128);
		this.canvas.activeObjects.addElement(drum);
		this.canvas.bullets.addElement(new Shot(this.canvas, 0, 0, 128, 812, 0));
		updateBullets(1);
		// The drum leaves the list and starts the same eight-frame shake as a grenade.
		assertFalse(this.canvas.activeObjects.contains(drum));
		assertEquals(8, this.canvas.shakeFrame);
	}

	@Test
	public void anExplosionPlaysOnceAndLeaves() throws Exception {
		stage(0);
		Explosion explosion = new Explosion(this.canvas, 0, 128, 800, 0);
		this.canvas.explosions.addElement(explosion);
		for (int i = 0; i < 3; ++i) {
			explosion.update();
		}

		assertTrue(this.canvas.explosions.contains(explosion));
		explosion.update();
		// The explosion stays through three updates and leaves its list on the fourth.
		assertFalse(this.canvas.explosions.contains(explosion));
	}

	@Test
	public void theBossComesOnceTheEnemiesAreGoneAndItsDefeatAdvancesTheStage() throws Exception {
		stage(1);
		removeEnemies();
		this.canvas.playerTank.posX = 100;
		call("checkStageProgress");
		assertEquals(10, this.canvas.state);
		// Once no enemies are left and the player is at x = 100, the stage moves to state 10 and
		// sets the boss as the next state, 35.
		assertEquals(35, get("nextStateCode"));
		call("leaveGame");
		call("createBossLevel");
		BossEnemy boss = this.canvas.bossUnit;
		assertTrue(this.canvas.activeObjects.contains(boss));
		this.canvas.state = 30;
		boss.damage(boss.life);
		assertNull(this.canvas.bossUnit);
		assertEquals(2, get("stage"));
		assertEquals(2, savedStage());
		// The boss's death moves the game and its save to stage 2, while the canvas's savedStage
		// field only reaches 1.
		assertEquals(1, this.canvas.savedStage);
	}

	@Test
	public void aCountdownStageEndsIntoTheNextTitleAndIsSaved() throws Exception {
		stage(2);
		removeEnemies();
		this.canvas.playerTank.posX = 100;
		call("checkStageProgress");
		// Here the same condition gives phase 6 instead of the boss, and the stage ends only after
		// key −20 and another check.
		assertEquals(6, this.canvas.playerTank.phase);
		this.canvas.keyPressed(-20);
		call("checkStageProgress");
		assertEquals(3, get("stage"));
		assertEquals(3, savedStage());
		assertEquals(20, get("nextStateCode"));
	}

	@Test
	public void afterStageThreesBossTheAircraftAndItsFourKeysLeadToStageFour() throws Exception {
		stage(3);
		this.canvas.advanceStage();
		assertTrue(this.canvas.aircraftMessage);
		this.canvas.keyPressed(-20);
		assertEquals(2, this.canvas.playerTank.weaponType);
		assertEquals(8, get("textId"));
		// Pressing −20 until the text closes works for any number of pages.
		while (this.canvas.textOpen) {
			this.canvas.keyPressed(-20);
		}

		int[] keys = new int[]{-1, -6, -2, -5};
		for (int i = 0; i < keys.length; ++i) {
			// Checking before each key shows that no text opens while the keys are being entered.
			call("checkStageProgress");
			assertFalse(this.canvas.textOpen);
			this.canvas.keyPressed(keys[i]);
		}

		// the aircraft's mode stops the boss from coming back at the top of the map
		removeEnemies();
		this.canvas.playerTank.posX = 100;
		call("checkStageProgress");
		assertEquals(9, get("textId"));
		assertEquals(30, this.canvas.state);
		while (this.canvas.textOpen) {
			this.canvas.keyPressed(-20);
		}

		assertEquals(4, get("stage"));
		assertEquals(20, get("nextStateCode"));
		// stage 3 played again, from a loaded save, asks for the four keys again
		call("leaveGame");
		set("stage", 3);
		call("startGame");
		this.canvas.textOpen = false;
		call("checkStageProgress");
		assertFalse(this.canvas.textOpen);
	}

	@Test
	public void aBossLeftForTheMenuComesAgainInAStageStartedAnew() throws Exception {
		stage(1);
		call("createBossLevel");
		// Key −21 is pressed while the boss level is running, and then the game is left for the
		// menu.
		this.canvas.keyPressed(-21);
		call("leaveGame");
		set("resuming", Boolean.FALSE);
		call("startGame");
		this.canvas.state = 30;
		removeEnemies();
		this.canvas.playerTank.posX = 100;
		call("checkStageProgress");
		// In a stage started anew the boss is scheduled again (35), as it was the first time.
		assertEquals(35, get("nextStateCode"));
	}

	@Test
	public void stageEightsScriptedHitLeavesTheVehicle() throws Exception {
		stage(8);
		PlayerTank tank = this.canvas.playerTank;
		assertEquals(1, tank.mode);
		tank.posX = 1190;
		call("checkStageProgress");
		// At x = 1190 the scripted hit fires one shot at the tank.
		assertEquals(1, this.canvas.bullets.size());
		for (int i = 0; i < 10; ++i) {
			call("checkStageProgress");
		}

		assertEquals(1, this.canvas.explosions.size());
		assertEquals(0, tank.weaponType);
		assertEquals(0, tank.mode);
		// Ten more checks let the shot land: the tank leaves the vehicle (mode 0), loses its
		// weapon and waits 30 frames.
		assertEquals(30, tank.cooldown);
	}

	@Test
	public void unpaidPurchasesLeaveTheDialogsAndTheTrialAsTheyAre() throws Exception {
		stage(2);
		this.canvas.savedStage = 1;
		this.canvas.dialogOpen = true;
		this.canvas.keyPressed(-20);
		// The purchase answer comes later, so the test waits for state 30 rather than reading the
		// state at once.
		waitFor(() -> this.canvas.state == 30);
		assertTrue(this.canvas.dialogOpen);
		assertEquals(1, this.canvas.savedStage);
		// An unpaid purchase leaves the dialog open, and it leaves savedStage and loadedStep as
		// they were.
		assertEquals(0, this.canvas.loadedStep);
		this.canvas.playerTank.life = 0;
		this.canvas.playerTank.update();
		// With zero life, the tank's update offers the continue dialog.
		assertEquals(2, this.canvas.dialogChoice);
		this.canvas.keyPressed(-20);
		// Nothing changes on refusal, so a fixed pause gives the purchase time to answer before
		// the checks.
		Thread.sleep(200);
		assertTrue(this.canvas.dialogOpen);
		assertEquals(0, this.canvas.playerTank.life);
		// the unpaid continue does not pass the trial past stage 1
		this.canvas.savedStage = 0;
		this.canvas.dialogOpen = false;
		set("stage", 1);
		this.canvas.advanceStage();
		assertTrue(this.canvas.dialogOpen);
		// Moving on from stage 1 in the trial opens the purchase dialog again and sets savedStage
		// back to 1.
		assertEquals(1, this.canvas.savedStage);
	}

	@Test
	public void paidPurchasesClearTheTrialAndContinueThePlayer() throws Exception {
		// From here on, SmsPayment.send answers true.
		SmsPayment.setPaid(true);
		stage(2);
		this.canvas.savedStage = 1;
		this.canvas.dialogOpen = true;
		this.canvas.keyPressed(-20);
		waitFor(() -> !this.canvas.dialogOpen);
		this.canvas.savedStage = 5;
		this.canvas.loadSettings();
		// Reloading the settings replaces the 5 written above with 0, which shows that the paid
		// purchase wrote its result to storage.
		assertEquals(0, this.canvas.savedStage);
		assertEquals(2, this.canvas.loadedStep);
		this.canvas.playerTank.life = 0;
		this.canvas.playerTank.update();
		this.canvas.keyPressed(-20);
		waitFor(() -> !this.canvas.dialogOpen);
		// A paid continue gives the player back 20 life.
		assertEquals(20, this.canvas.playerTank.life);
	}
}
