/*
 * Runs a small-screen shooting game on a full-screen canvas with one game thread, whose run method
 * advances the screen named by the int state and paces each pass to at least 100 ms. keyPressed
 * and keyReleased change that state and a held-key bit mask from the event thread, and paint draws
 * the same state, so all three share these fields. Screens change by setting previousState and
 * nextStateCode and then state 10; the next loop pass releases what the old screen held and loads
 * what the new one needs. During play, objects move between an offscreen list and an active list,
 * are depth-sorted by position and updated, and checkStageProgress decides when a stage ends.
 * Chapter progress is kept in the record store "Gun", and the continue dialog's two bytes in
 * "Gunsms".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import game.action.ActionData;
import game.util.ImageUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class GunCanvas extends Canvas implements Runnable {
	private GunMidlet midlet;
	private Thread gameThread;
	/**
	 * Set only by the last main-menu entry; run checks it at the top of each pass, leaves its loop
	 * and then calls exitApp.
	 */
	private boolean stopRequested = false;
	/**
	 * Screen code read by both run and paint: 5 cover, 10 transition, 20 stage title, 30 play, 40
	 * game-over text, 45 chapter text, 50 win text, 60 menu, 70 pause, 90 notice. keyPressed,
	 * hideNotify and the loader threads also write it.
	 */
	public int state;
	/**
	 * In state 10, previousState names the state being left, which decides what is released.
	 * nextStateCode names the state to enter.
	 */
	private int previousState;
	private int nextStateCode;
	/**
	 * Chapter index from 0 to 8. Level.load receives stage + 1, going past 8 from the chapter text
	 * leads to the win screen, and saveProgress never stores more than 8.
	 */
	private int stage;
	/**
	 * Sub-screen of state 60: 0 main list, 1 sound toggle, 2 help pages, 3 the choice between
	 * starting over and loading the saved stage.
	 */
	private int subMenuState;
	/**
	 * Highlighted entry. In the main list it runs from 0 to 4, with 0 reachable only while
	 * resuming; in sub-screen 3 it is 5 or 6, so the two ranges never overlap.
	 */
	public int menuIndex;
	public final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Held-key bit mask, written by keyPressed and keyReleased during play and read through
	 * isKeyDown by bit index. Digit keys 1, 3, 7 and 9 use bits 1, 3, 7 and 9; keys 2, 4, 6 and 8
	 * and their alternate codes use bits 11, 10, 12 and 13.
	 */
	public int keyFlags = 0;
	public Level level;
	public PlayerTank playerTank;
	public BossEnemy bossUnit;
	/**
	 * Objects near the view sit in activeObjects and the rest here; moveObjectsBetweenLists shifts
	 * them between the two. Of the pair, run and paint update and draw only activeObjects.
	 */
	public Vector offscreenObjects = new Vector();
	public Vector activeObjects = new Vector();
	/**
	 * Shots and explosions are updated after the active objects and drawn after them, so they
	 * appear on top.
	 */
	public Vector bullets = new Vector();
	public Vector explosions = new Vector();
	/**
	 * Both lists are cast to Sprite; they are drawn before the active objects and get onEnter on
	 * resume, but run never updates them.
	 */
	public Vector backgroundObjects = new Vector();
	public Vector groundObjects = new Vector();
	/**
	 * Scratch array for sortDrawables and quickSort; it is rebuilt for each sort and set to null
	 * afterwards.
	 */
	private GameObject[] sortBuffer;
	/**
	 * Entry 0 is drawn only while resuming; drawMenu places entry i at y 23 + 25 * i.
	 */
	private final String[] menuLabels = new String[]{"继续游戏", "开始游戏", "选项设定", "帮助说明", "退出游戏"};
	/**
	 * Shared by the help pages, the chapter texts and the in-play dialog texts, which wrap to 108,
	 * 128 and 75 pixels; each loader overwrites it and paint reads whichever the current state
	 * needs.
	 */
	private String[] textLines;
	/**
	 * Last page index for the four-line pages of help and chapter text.
	 */
	private int lastTextPage;
	/**
	 * Two pixels of spacing between wrapped lines.
	 */
	private final int lineHeight = this.font.getHeight() + 2;
	/**
	 * While true, run plays only the dialog animation and skips every update, and keyPressed uses
	 * the confirm keys to turn pages.
	 */
	public boolean textOpen = false;
	/**
	 * Set by advanceStage at stage 3; it halts updates and replaces the play view with a
	 * full-screen message until a confirm key clears it.
	 */
	public boolean aircraftMessage = false;
	/**
	 * While open, the dialog covers the lower screen and takes the soft, fire and vertical keys.
	 */
	public boolean dialogOpen = false;
	/**
	 * Picks the dialog content: 0 the offer, 1 the give-up question, 2 and 3 an image with the
	 * selector on its upper or lower row.
	 */
	public int dialogChoice = 0;
	/**
	 * Shake offsets applied to x and y alike. paint reads index shakeFrame - 1 and then
	 * decrements, so shakeFrame must stay within 0 to 8; starting at 3 gives offsets 1, -2 and -1
	 * on three successive paints.
	 */
	private final int[] shakeOffsets = new int[]{-1, -2, 1, 2, -1, -2, 1, 2};
	public int shakeFrame = 0;
	/**
	 * Cleared on each fresh startGame, not on resume, so progress through the direction-key step
	 * survives a trip to the menu.
	 */
	private boolean keyLeftSeen = false;
	private boolean keyDownSeen = false;
	private boolean keyUpSeen = false;
	private boolean keyRightSeen = false;
	/**
	 * Last page of a dialog text, counting two lines per page.
	 */
	private int lastDialogPage;
	/**
	 * Reset to 0 on a fresh start and then set by the stage's opening text in startGame, so stage
	 * guards such as textId < 12 compare against that value.
	 */
	private int textId = 0;
	private Image coverImage;
	private Image dialogImage;
	/**
	 * Indexed by drawHud: 0 drawn at the top-left, 1 a strip of weapon icons, 2 and 3 bottom
	 * icons, 4 shown for weapon 0, and 5 drawn three times.
	 */
	private Image[] hudImages;
	/**
	 * Map image groups, each loaded once by loadMapImages from a map id and all dropped together
	 * by unloadMapImages.
	 */
	public Image[] treeImages;
	public Image[] truckImages;
	public Image[] bagImages;
	public Image[] planeImages;
	public Image[] houseImages;
	public Image[] oilImages;
	public Image[] roomImages;
	public Image[] brokenOilImages;
	public Image[] sandImages;
	public Image[] bombImages;
	public Image[] deadTreeImages;
	public Image[] stoneImages;
	public Image[] railingImages;
	public Image[] flyImages;
	public Image[] greenTreeImages;
	public Image[] carImages;
	public Image[] fenceImages;
	public Image[] airportImages;
	public Image[] landImages;
	public Image[] shipImages;
	public Image[] cloudImages0;
	public Image[] cloudImages1;
	/**
	 * Bullet and explosion actions, all created by loadBulletActions and dropped by
	 * unloadBulletActions.
	 */
	public ActionData normalBullet;
	public ActionData migBullet;
	public ActionData bombBullet;
	public ActionData missileBullet;
	public ActionData shellBullet;
	public ActionData shellBullet2;
	public ActionData fireBullet;
	public ActionData bigBullet;
	public ActionData bigMissileBullet;
	public ActionData missile1Bullet;
	public ActionData rayBullet;
	public ActionData normalBulletRicochet;
	public ActionData migBulletRicochet;
	public ActionData missileBulletRicochet;
	/**
	 * Enemy actions, each loaded on demand by loadEnemyActions from an enemy id.
	 */
	public ActionData normalEnemy;
	public ActionData migEnemy;
	public ActionData tank1Enemy;
	public ActionData missileEnemy;
	public ActionData motoEnemy;
	public ActionData shellEnemy;
	public ActionData tank2Enemy;
	public ActionData fireEnemy;
	public ActionData jeepEnemy;
	public ActionData flyEnemy;
	public ActionData missileSEnemy;
	public ActionData plane1Enemy;
	public ActionData plane2Enemy;
	public ActionData shell1Enemy;
	public ActionData normalBoom;
	public ActionData oilBoom;
	public ActionData shellBoom;
	public ActionData dialogAction;
	/**
	 * Current page shared by help, chapter text and dialog text; each returns it to 0 when it
	 * closes or wraps past its end.
	 */
	private int menuPage = 0;
	private Random random;
	/**
	 * Tick counter reused per state: it cycles from 0 to 60 on the cover, counts up to 30, 40 and
	 * 50 on the title, game-over and win screens, and during play times the exit of stages 2 and 5
	 * and the stage-8 event.
	 */
	private int timer;
	/**
	 * Bumped between loading batches so the transition screen's dots change while work runs; run
	 * sets it back to 0 once the new state is ready.
	 */
	private int repaintTick;
	/**
	 * True after leaving play with the -21/21 key: leaveGame then keeps the level and object
	 * lists, and startGame re-enters them instead of building a new level.
	 */
	private boolean resuming = false;
	/**
	 * Changed only on the sound sub-screen and kept only in memory; startMusic checks it, and
	 * hideNotify and showNotify use it to decide whether to touch the player.
	 */
	private boolean soundOn = true;
	private Image rectImage;
	private Image selectImage;
	/**
	 * Replaced by each loadMusic call; releaseMusic closes it and sets it to null.
	 */
	private Player musicPlayer;
	private RecordStore saveStore;
	ImageLoader loader;
	/**
	 * Persisted as byte 0 of "Gunsms". A value of 1 makes startGame open the offer dialog; the
	 * mode-1 loader writes 0 when it completes.
	 */
	byte savedStage;
	/**
	 * Persisted as byte 1 of "Gunsms": how many loader steps have completed. The loader threads
	 * run steps loadedStep + 1 up to their target.
	 */
	byte loadedStep;
	/**
	 * Checked by the loader threads before each step; when set they go back to play without
	 * running their finishing actions.
	 */
	boolean loadCancelled;

	/**
	 * Starts on the cover screen with the cover image and the stored bytes loaded; the game loop
	 * does not run until startThread is called.
	 */
	public GunCanvas(GunMidlet midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true);
		this.random = new Random();
		this.playerTank = new PlayerTank(this);
		this.state = 5;
		this.previousState = 0;
		this.nextStateCode = 0;
		this.timer = 0;
		this.repaintTick = 0;
		this.savedStage = 0;
		this.loadCover();
		this.loadSettings();
	}

	/**
	 * Draws the border colour one pixel left, up, right and down of the position, then the fill
	 * colour on top, giving a one-pixel outline.
	 */
	private static void drawOutlinedText(Graphics gfx, String text, int x, int y, int anchor, int borderColor, int fillColor) {
		gfx.setColor(borderColor);
		gfx.drawString(text, x - 1, y, anchor);
		gfx.drawString(text, x, y - 1, anchor);
		gfx.drawString(text, x + 1, y, anchor);
		gfx.drawString(text, x, y + 1, anchor);
		gfx.setColor(fillColor);
		gfx.drawString(text, x, y, anchor);
	}

	/**
	 * Each call starts a new thread running run on this canvas.
	 */
	public final void startThread() {
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	/**
	 * Losing the display during play switches to the pause screen, so play does not continue while
	 * the canvas is hidden.
	 */
	protected final void hideNotify() {
		if (this.state == 30) {
			this.state = 70;
		}
		if (this.soundOn) {
			this.stopMusic();
		}
	}

	/**
	 * Pause keeps the music off until the player resumes with a key; on screen 90 the loader
	 * thread starts the music itself on success.
	 */
	protected final void showNotify() {
		if (this.state != 70 && this.state != 90 && this.soundOn) {
			this.startMusic();
		}
	}

	/**
	 * Called once the loop ends; a state-change exception from destroyApp is printed and ignored.
	 */
	private void exitApp() {
		this.gameThread = null;
		try {
			this.midlet.destroyApp(true);
			this.midlet = null;
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each load and unload step bumps repaintTick and repaints, which is what moves the dots on
	 * the transition screen.
	 */
	private void loadCover() {
		try {
			this.coverImage = Image.createImage("/cover.png");
			++this.repaintTick;
			this.repaint();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void unloadCover() {
		this.coverImage = null;
		++this.repaintTick;
		this.repaint();
	}

	/**
	 * Prepares the help text for the menu, wrapped to 108 pixels and paged four lines at a time.
	 */
	private void loadStory() {
		this.timer = 0;
		this.textLines = ImageUtil.wrapText(this.font, "背景故事：|佩恩是一名新近加入反恐部队的特种兵，虽然已经度过多年的军旅生涯，但是他将要面对的敌人是拥有高度发达的科技和本性残暴的恐怖分子。借助良好的无线电通讯佩恩可以及时得到支援，深入敌后的他的心里仍然存在着巨大的恐惧……|游戏规则：|通过所有关卡，打败路上的敌人，胜利就在你眼前|操作说明：|2上8下4左6右，或者导航方向键控制方向，5键或者导航中键射击，*键投掷手雷。|左软键：确认/暂停游戏|右软键：返回/取消", 108);
		// Four lines per page, so lastTextPage is (lines-1)/4. Example: 9 lines gives pages 0..2,
		// with one line on the last, and 8 lines pages 0..1.
		this.lastTextPage = (this.textLines.length - 1) / 4;
	}

	private void unloadStory() {
		this.textLines = null;
		++this.repaintTick;
		this.repaint();
	}

	/**
	 * Builds or re-enters play. The shared images, dialog action and bullet actions are loaded in
	 * both cases, because the non-boss path of leaveGame drops them. A fresh start clears the
	 * lists and tutorial flags, builds the level, places nearby objects, opens the offer dialog
	 * when savedStage is 1 and loads the stage's opening text; a resume calls onEnter on every
	 * kept object instead.
	 */
	private void startGame() {
		this.loadMusic();
		this.dialogImage = ImageUtil.loadImage("/dialog.png");
		this.rectImage = ImageUtil.loadImage("/rect.png");
		this.selectImage = ImageUtil.loadImage("/selectButton.png");
		this.dialogAction = new ActionData("/dialog.bin");
		++this.repaintTick;
		this.repaint();
		this.hudImages = new Image[6];
		this.hudImages[0] = ImageUtil.loadImage("/screen0.png");
		this.hudImages[1] = ImageUtil.loadImage("/screen1.png");
		this.hudImages[2] = ImageUtil.loadImage("/screen2.png");
		this.hudImages[3] = ImageUtil.loadImage("/screen3.png");
		this.hudImages[4] = ImageUtil.loadImage("/screen4.png");
		this.hudImages[5] = ImageUtil.loadImage("/screen5.png");
		++this.repaintTick;
		this.repaint();
		// Bullet actions are recreated even on resume, since leaveGame drops them on every
		// non-boss exit.
		this.loadBulletActions();
		if (!this.resuming) {
			this.textId = 0;
			this.bossUnit = null;
			this.keyLeftSeen = false;
			this.keyDownSeen = false;
			this.keyUpSeen = false;
			this.keyRightSeen = false;
			this.offscreenObjects.removeAllElements();
			this.activeObjects.removeAllElements();
			this.bullets.removeAllElements();
			this.explosions.removeAllElements();
			this.groundObjects.removeAllElements();
			this.backgroundObjects.removeAllElements();
			++this.repaintTick;
			this.repaint();
			// A level left over from an earlier game is released before the new one is built.
			if (this.level != null) {
				this.level.release();
				this.level = null;
				++this.repaintTick;
				this.repaint();
			}

			this.level = new Level(this);
			// The level must be loaded before moveObjectsBetweenLists, which reads
			// level.posX/posY. Level.load takes stage+1.
			this.level.load(this.stage + 1);
			++this.repaintTick;
			this.repaint();
			// Sorting right after the move puts the first active objects in draw order before the
			// first paint.
			this.moveObjectsBetweenLists();
			this.playerTank.setStage(this.stage);
			this.sortDrawables();
			// An open dialog halts updates from the very first frame of the stage.
			if (this.savedStage == 1) {
				this.dialogOpen = true;
				this.dialogChoice = 0;
			} else {
				this.dialogOpen = false;
				this.dialogChoice = 0;
			}

			// Opening text per stage: stage 0 gets text 0, 1 gets 5, 2 gets 6, 3 gets 7, 5 gets 10
			// and 6 gets 11. Stages 4, 7 and 8 open with none and keep textId at 0.
			switch(this.stage) {
				case 0:
					this.loadText(0);
					break;
				case 1:
					this.loadText(5);
					break;
				case 2:
					this.loadText(6);
					break;
				case 3:
					this.loadText(7);
					break;
				case 4:
				default:
					break;
				case 5:
					this.loadText(10);
					break;
				case 6:
					this.loadText(11);
			}
		} else {
			// onEnter is called on objects in all four lists, offscreen ones included, after
			// leaveGame dropped the shared images and actions.
			int i;
			for(i = 0; i < this.backgroundObjects.size(); ++i) {
				((Sprite)this.backgroundObjects.elementAt(i)).onEnter();
				++this.repaintTick;
				this.repaint();
			}

			for(i = 0; i < this.groundObjects.size(); ++i) {
				((Sprite)this.groundObjects.elementAt(i)).onEnter();
				++this.repaintTick;
				this.repaint();
			}

			for(i = 0; i < this.activeObjects.size(); ++i) {
				((GameObject)this.activeObjects.elementAt(i)).onEnter();
				++this.repaintTick;
				this.repaint();
			}

			for(i = 0; i < this.offscreenObjects.size(); ++i) {
				((GameObject)this.offscreenObjects.elementAt(i)).onEnter();
				++this.repaintTick;
				this.repaint();
			}
		}

		// Keys held across the transition would otherwise stay set, because keyReleased ignores
		// every state but play.
		this.clearKeys();
	}

	/**
	 * Loads the image group for one map id on first request; repeated calls do nothing while the
	 * group is non-null, and ids with no case load nothing. unloadMapImages drops every group, so
	 * the next play reloads only what is asked for.
	 */
	public final void loadMapImages(int mapId) {
		switch(mapId) {
		case 1:
			if (this.roomImages == null) {
				this.roomImages = new Image[3];
				this.roomImages[0] = ImageUtil.loadImage("/room0.png");
				this.roomImages[1] = ImageUtil.loadImage("/room1.png");
				this.roomImages[2] = ImageUtil.loadImage("/room2.png");
			}
			break;
		case 2:
			if (this.houseImages == null) {
				this.houseImages = new Image[3];
				this.houseImages[0] = ImageUtil.loadImage("/house0.png");
				this.houseImages[1] = ImageUtil.loadImage("/house1.png");
				this.houseImages[2] = ImageUtil.loadImage("/house2.png");
			}
			break;
		case 3:
			if (this.truckImages == null) {
				this.truckImages = new Image[3];
				this.truckImages[0] = ImageUtil.loadImage("/truck0.png");
				this.truckImages[1] = ImageUtil.loadImage("/truck1.png");
				this.truckImages[2] = ImageUtil.loadImage("/truck2.png");
			}
			break;
		case 4:
			if (this.treeImages == null) {
				this.treeImages = new Image[2];
				this.treeImages[0] = ImageUtil.loadImage("/tree0.png");
				this.treeImages[1] = ImageUtil.loadImage("/tree1.png");
			}
			break;
		case 5:
			if (this.oilImages == null) {
				this.oilImages = new Image[2];
				this.oilImages[0] = ImageUtil.loadImage("/oil0.png");
				this.oilImages[1] = ImageUtil.loadImage("/oil1.png");
			}
			break;
		case 6:
			if (this.brokenOilImages == null) {
				this.brokenOilImages = new Image[1];
				this.brokenOilImages[0] = ImageUtil.loadImage("/brokenoil.png");
			}
			break;
		case 7:
			if (this.sandImages == null) {
				this.sandImages = new Image[2];
				this.sandImages[0] = ImageUtil.loadImage("/sand0.png");
				this.sandImages[1] = ImageUtil.loadImage("/sand1.png");
			}
			break;
		case 8:
			if (this.bagImages == null) {
				this.bagImages = new Image[1];
				this.bagImages[0] = ImageUtil.loadImage("/bag.png");
			}
			break;
		case 9:
			if (this.bombImages == null) {
				this.bombImages = new Image[1];
				this.bombImages[0] = ImageUtil.loadImage("/bomb.png");
			}
			break;
		case 10:
			if (this.deadTreeImages == null) {
				this.deadTreeImages = new Image[1];
				this.deadTreeImages[0] = ImageUtil.loadImage("/deadtree.png");
			}
			break;
		case 11:
			if (this.stoneImages == null) {
				this.stoneImages = new Image[1];
				this.stoneImages[0] = ImageUtil.loadImage("/stone.png");
			}
			break;
		case 12:
			if (this.railingImages == null) {
				this.railingImages = new Image[1];
				this.railingImages[0] = ImageUtil.loadImage("/zhalan.png");
			}
			break;
		case 13:
			if (this.flyImages == null) {
				this.flyImages = new Image[1];
				this.flyImages[0] = ImageUtil.loadImage("/fly.png");
			}
			break;
		case 14:
			if (this.planeImages == null) {
				this.planeImages = new Image[1];
				this.planeImages[0] = ImageUtil.loadImage("/plane.png");
			}
			break;
		case 15:
			if (this.greenTreeImages == null) {
				this.greenTreeImages = new Image[1];
				this.greenTreeImages[0] = ImageUtil.loadImage("/greentree.png");
			}
			break;
		case 16:
			if (this.carImages == null) {
				this.carImages = new Image[3];
				this.carImages[0] = ImageUtil.loadImage("/car0.png");
				this.carImages[1] = ImageUtil.loadImage("/car1.png");
				this.carImages[2] = ImageUtil.loadImage("/car2.png");
			}
			break;
		case 17:
			if (this.fenceImages == null) {
				this.fenceImages = new Image[1];
				this.fenceImages[0] = ImageUtil.loadImage("/fenet.png");
			}
			break;
		case 50:
			if (this.airportImages == null) {
				this.airportImages = new Image[1];
				this.airportImages[0] = ImageUtil.loadImage("/airport.png");
			}
			break;
		case 51:
			if (this.landImages == null) {
				this.landImages = new Image[1];
				this.landImages[0] = ImageUtil.loadImage("/land.png");
			}
			break;
		case 52:
			if (this.shipImages == null) {
				this.shipImages = new Image[1];
				this.shipImages[0] = ImageUtil.loadImage("/ship.png");
			}
			break;
		case 53:
			if (this.cloudImages0 == null) {
				this.cloudImages0 = new Image[1];
				this.cloudImages0[0] = ImageUtil.loadImage("/cloud0.png");
			}
			break;
		case 54:
			if (this.cloudImages1 == null) {
				this.cloudImages1 = new Image[1];
				this.cloudImages1[0] = ImageUtil.loadImage("/cloud1.png");
			}
		}

	}

	/**
	 * The repaint after each batch keeps the loading dots moving while the groups are dropped.
	 */
	private void unloadMapImages() {
		this.treeImages = null;
		this.truckImages = null;
		this.bagImages = null;
		this.planeImages = null;
		++this.repaintTick;
		this.repaint();
		this.houseImages = null;
		this.oilImages = null;
		this.roomImages = null;
		this.brokenOilImages = null;
		++this.repaintTick;
		this.repaint();
		this.sandImages = null;
		this.bombImages = null;
		this.deadTreeImages = null;
		this.stoneImages = null;
		++this.repaintTick;
		this.repaint();
		this.railingImages = null;
		this.flyImages = null;
		this.greenTreeImages = null;
		this.carImages = null;
		++this.repaintTick;
		this.repaint();
		this.fenceImages = null;
		this.airportImages = null;
		this.landImages = null;
		++this.repaintTick;
		this.repaint();
		this.shipImages = null;
		this.cloudImages0 = null;
		this.cloudImages1 = null;
		++this.repaintTick;
		this.repaint();
	}

	/**
	 * Same on-demand scheme as loadMapImages, for enemy action data; id 12 and unknown ids load
	 * nothing.
	 */
	public final void loadEnemyActions(int enemyId) {
		switch(enemyId) {
		case 1:
			if (this.normalEnemy == null) {
				this.normalEnemy = new ActionData("/enemy/nomalE.bin");
			}
			break;
		case 2:
			if (this.fireEnemy == null) {
				this.fireEnemy = new ActionData("/enemy/fireE.bin");
			}
			break;
		case 3:
			if (this.missileEnemy == null) {
				this.missileEnemy = new ActionData("/enemy/missleE.bin");
			}
			break;
		case 4:
			if (this.shell1Enemy == null) {
				this.shell1Enemy = new ActionData("/enemy/pao1E.bin");
			}
			break;
		case 5:
			if (this.flyEnemy == null) {
				this.flyEnemy = new ActionData("/enemy/flyE.bin");
			}
			break;
		case 6:
			if (this.shellEnemy == null) {
				this.shellEnemy = new ActionData("/enemy/paoE.bin");
			}
			break;
		case 7:
			if (this.tank1Enemy == null) {
				this.tank1Enemy = new ActionData("/enemy/tank1.bin");
			}
			break;
		case 8:
			if (this.jeepEnemy == null) {
				this.jeepEnemy = new ActionData("/enemy/jeep.bin");
			}
			break;
		case 9:
			if (this.motoEnemy == null) {
				this.motoEnemy = new ActionData("/enemy/moto.bin");
			}
			break;
		case 10:
			if (this.tank2Enemy == null) {
				this.tank2Enemy = new ActionData("/enemy/tank2.bin");
			}
			break;
		case 11:
			if (this.missileSEnemy == null) {
				this.missileSEnemy = new ActionData("/enemy/missles.bin");
			}
			break;
		case 12:
		default:
			break;
		case 13:
			if (this.plane1Enemy == null) {
				this.plane1Enemy = new ActionData("/enemy/plane1.bin");
			}
			break;
		case 14:
			if (this.plane2Enemy == null) {
				this.plane2Enemy = new ActionData("/enemy/plane2.bin");
			}
			break;
		case 15:
			if (this.migEnemy == null) {
				this.migEnemy = new ActionData("/enemy/migE.bin");
			}
		}

	}

	/**
	 * Clears every enemy action so that loadEnemyActions reloads each one on its next request.
	 */
	private void unloadEnemyActions() {
		this.normalEnemy = null;
		this.fireEnemy = null;
		this.missileEnemy = null;
		this.flyEnemy = null;
		++this.repaintTick;
		this.repaint();
		this.shell1Enemy = null;
		this.shellEnemy = null;
		this.migEnemy = null;
		this.tank1Enemy = null;
		++this.repaintTick;
		this.repaint();
		this.jeepEnemy = null;
		this.motoEnemy = null;
		this.tank2Enemy = null;
		this.missileSEnemy = null;
		++this.repaintTick;
		this.repaint();
		this.plane1Enemy = null;
		this.plane2Enemy = null;
		++this.repaintTick;
		this.repaint();
	}

	/**
	 * Unlike the map and enemy loaders, these are created unconditionally, replacing any existing
	 * instances.
	 */
	private void loadBulletActions() {
		this.normalBoom = new ActionData("/bullet/normalBoom.bin");
		this.oilBoom = new ActionData("/bullet/oilBoom.bin");
		this.shellBoom = new ActionData("/bullet/paoBoom.bin");
		++this.repaintTick;
		this.repaint();
		this.normalBullet = new ActionData("/bullet/nomalB.bin");
		this.migBullet = new ActionData("/bullet/migB.bin");
		this.normalBulletRicochet = new ActionData("/bullet/nomalBR.bin");
		this.migBulletRicochet = new ActionData("/bullet/migBR.bin");
		this.bombBullet = new ActionData("/bullet/bombB.bin");
		++this.repaintTick;
		this.repaint();
		this.missileBullet = new ActionData("/bullet/missleB.bin");
		this.missileBulletRicochet = new ActionData("/bullet/missleBR.bin");
		this.missile1Bullet = new ActionData("/bullet/missle1B.bin");
		this.shellBullet = new ActionData("/bullet/paoB.bin");
		this.shellBullet2 = new ActionData("/bullet/paoB1.bin");
		++this.repaintTick;
		this.repaint();
		this.fireBullet = new ActionData("/bullet/fireB.bin");
		this.bigBullet = new ActionData("/bullet/bigB.bin");
		this.bigMissileBullet = new ActionData("/bullet/bigMB.bin");
		this.rayBullet = new ActionData("/bullet/rayB.bin");
		++this.repaintTick;
		this.repaint();
	}

	/**
	 * Only the non-boss path of leaveGame calls this; the boss level keeps the bullet data of the
	 * stage.
	 */
	private void unloadBulletActions() {
		this.normalBoom = null;
		this.oilBoom = null;
		this.shellBoom = null;
		this.normalBullet = null;
		this.normalBulletRicochet = null;
		++this.repaintTick;
		this.repaint();
		this.migBullet = null;
		this.bombBullet = null;
		this.missileBullet = null;
		this.migBulletRicochet = null;
		this.missileBulletRicochet = null;
		this.missile1Bullet = null;
		this.shellBullet = null;
		++this.repaintTick;
		this.repaint();
		this.shellBullet2 = null;
		this.fireBullet = null;
		this.bigBullet = null;
		this.bigMissileBullet = null;
		this.rayBullet = null;
		++this.repaintTick;
		this.repaint();
	}

	/**
	 * Releases play resources on the way out of state 30, depending on the target. Towards the
	 * boss (35) the level, HUD, dialog and bullet data stay, while map images, enemy actions and
	 * every object list go, because createBossLevel refills the active list with only the boss and
	 * the player. Any other target also drops the shared play data, and the level and objects
	 * survive only when resuming. Music is stopped and closed on both paths.
	 */
	private void leaveGame() {
		this.stopMusic();
		this.releaseMusic();
		++this.repaintTick;
		this.repaint();
		if (this.nextStateCode == 35) {
			this.unloadMapImages();
			this.unloadEnemyActions();
			this.offscreenObjects.removeAllElements();
			this.activeObjects.removeAllElements();
			this.bullets.removeAllElements();
			this.explosions.removeAllElements();
			this.groundObjects.removeAllElements();
			this.backgroundObjects.removeAllElements();
		} else {
			this.dialogImage = null;
			this.rectImage = null;
			this.selectImage = null;
			this.dialogAction = null;
			this.hudImages = null;
			++this.repaintTick;
			this.repaint();
			this.unloadBulletActions();
			this.unloadMapImages();
			this.unloadEnemyActions();
			if (!this.resuming) {
				this.bossUnit = null;
				this.offscreenObjects.removeAllElements();
				this.activeObjects.removeAllElements();
				this.bullets.removeAllElements();
				this.explosions.removeAllElements();
				this.groundObjects.removeAllElements();
				this.backgroundObjects.removeAllElements();
				this.level.release();
				this.level = null;
			}

			this.clearKeys();
		}
	}

	/**
	 * Returns 0 to range - 1: the remainder of nextInt by range lies in -(range - 1) to range - 1
	 * and abs folds it. Example: range 5 with nextInt -7 gives -2, then 2. A range of 0 throws
	 * ArithmeticException.
	 */
	public final int randomInt(int range) {
		return Math.abs(this.random.nextInt() % range);
	}

	/**
	 * Draws the current state inside a 128 by 149 logical screen, then fills the rest of the
	 * canvas with grey 0xAAAAAA. Colours are RGB ints: 16777215 white, 16776960 yellow, 16711680
	 * red.
	 */
	protected final void paint(Graphics g) {
		g.setFont(this.font);
		int i;
		int first;
		switch(this.state) {
		case 5:
			// An anchor of 0, as some texts below have, is treated as top-left.
			g.drawImage(this.coverImage, 64, 74, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 10:
			g.setColor(0);
			g.fillRect(0, 0, 128, 149);
			g.setColor(16777215);
			// Three to six dots chosen by repaintTick % 4: a tick of 6 gives 2, so five dots.
			switch(this.repaintTick % 4) {
			case 0:
				g.drawString("读取中...", 50, 50, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				g.drawString("读取中....", 50, 50, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				g.drawString("读取中.....", 50, 50, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				g.drawString("读取中......", 50, 50, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 20:
			g.setColor(0);
			g.fillRect(0, 0, 128, 149);
			g.setColor(16776960);
			// One title per stage from 0 to 8, shown for 30 run passes unless a key skips it.
			switch(this.stage) {
			case 0:
				g.drawString("序章", 64, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			case 1:
				g.drawString("前哨", 64, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			case 2:
				g.drawString("罪恶之镇", 64, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			case 3:
				g.drawString("营地", 64, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			case 4:
				g.drawString("穿越海峡", 64, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			case 5:
				g.drawString("追踪", 64, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			case 6:
				g.drawString("丛林之战", 64, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			case 7:
				g.drawString("目标接近", 64, 50, Graphics.TOP | Graphics.HCENTER);
				break;
			case 8:
				g.drawString("直捣贼穴", 64, 50, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 30:
			// The message replaces the play view and returns before the grey border fill below.
			if (this.aircraftMessage) {
				g.setColor(0);
				g.fillRect(0, 0, 128, 149);
				g.setColor(16776960);
				g.drawString("佩恩在机场里找到", 64, 74, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("了一个简易飞行器", 64, 74, Graphics.TOP | Graphics.HCENTER);
				return;
			}

			// The world is shifted by the shake offset and shifted back before the HUD, so the HUD
			// does not shake; each paint uses up one shake frame.
			if (this.shakeFrame >= 1) {
				g.translate(this.shakeOffsets[this.shakeFrame - 1], this.shakeOffsets[this.shakeFrame - 1]);
			}

			// Draw order is level, background sprites, ground sprites, active objects in sorted
			// order, shots, then explosions.
			this.level.draw(g);

			for(i = 0; i < this.backgroundObjects.size(); ++i) {
				((Sprite)this.backgroundObjects.elementAt(i)).draw(g);
			}

			for(i = 0; i < this.groundObjects.size(); ++i) {
				((Sprite)this.groundObjects.elementAt(i)).draw(g);
			}

			for(i = 0; i < this.activeObjects.size(); ++i) {
				((GameObject)this.activeObjects.elementAt(i)).draw(g);
			}

			for(i = 0; i < this.bullets.size(); ++i) {
				((Shot)this.bullets.elementAt(i)).draw(g);
			}

			for(i = 0; i < this.explosions.size(); ++i) {
				((Explosion)this.explosions.elementAt(i)).draw(g);
			}

			if (this.shakeFrame >= 1) {
				g.translate(-this.shakeOffsets[this.shakeFrame - 1], -this.shakeOffsets[this.shakeFrame - 1]);
				--this.shakeFrame;
			}

			this.drawHud(g);
			break;
		case 40:
			g.setColor(0);
			g.fillRect(0, 0, 128, 149);
			g.setColor(16711680);
			g.drawString("GAME OVER", 64, 74, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 45:
			g.setColor(0);
			g.fillRect(0, 0, 128, 149);
			g.setColor(16776960);

			// four lines per page
			first = this.menuPage * 4;
			for(i = 0; i < 4 && first + i < this.textLines.length; ++i) {
				g.drawString(this.textLines[i + first], 64, 35 + i * this.lineHeight, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 50:
			g.setColor(0);
			g.fillRect(0, 0, 128, 149);
			g.setColor(16776960);
			g.drawString("YOU WIN", 64, 74, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 60:
			switch(this.subMenuState) {
			case 0:
				this.drawMenu(g);
				break;
			case 1:
				g.setColor(0);
				g.fillRect(0, 0, 128, 149);
				g.setColor(16776960);
				if (this.soundOn) {
					g.drawString("声音　　开", 64, 60, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString("声音　　关", 64, 60, Graphics.TOP | Graphics.HCENTER);
				}

				g.drawString("确定", 0, 149, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 2:
				g.setColor(0);
				g.fillRect(0, 0, 128, 149);
				g.setColor(16777215);
				g.drawString("帮助说明", 64, 0, Graphics.TOP | Graphics.HCENTER);
				g.drawString("确定", 0, 149, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("返回", 128, 149, Graphics.BOTTOM | Graphics.RIGHT);
				g.setColor(16776960);

				first = this.menuPage * 4;
				for(i = 0; i < 4 && first + i < this.textLines.length; ++i) {
					g.drawString(this.textLines[i + first], 10, 25 + i * this.lineHeight, 0);
				}

				// Page counter counted from 1: menuPage 0 with lastTextPage 2 reads 1/3.
				g.drawString((this.menuPage + 1) + "/" + (this.lastTextPage + 1), 118, 130, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 3:
				g.setColor(0);
				g.fillRect(0, 0, 128, 149);
				g.setColor(16777215);
				g.drawString("开始新游戏", 64, 50, Graphics.TOP | Graphics.HCENTER);
				g.drawString("读取自动存档", 64, 70, Graphics.TOP | Graphics.HCENTER);
				g.setColor(16776960);
				// Both entries are drawn white, and the selected one is drawn again in yellow over
				// it.
				switch(this.menuIndex) {
				case 5:
					g.drawString("开始新游戏", 64, 50, Graphics.TOP | Graphics.HCENTER);
					break;
				case 6:
					g.drawString("读取自动存档", 64, 70, Graphics.TOP | Graphics.HCENTER);
				}
			}
			break;
		case 70:
			// Yellow outline around red text, drawn without clearing the screen first.
			drawOutlinedText(g, "游戏暂停中", 64, 74, Graphics.BOTTOM | Graphics.HCENTER, 16776960, 16711680);
			break;
		case 90:
			g.setColor(0);
			g.fillRect(0, 0, 128, 149);
			g.setColor(16777215);
			// Shown while the mode-1 loader thread runs; that thread sets play again when it
			// finishes.
			g.drawString("系统将连续发送两", 64, 30, Graphics.TOP | Graphics.HCENTER);
			g.drawString("次文字短信，请连", 64, 50, Graphics.TOP | Graphics.HCENTER);
			g.drawString("续确定即可继续精", 64, 70, Graphics.TOP | Graphics.HCENTER);
			g.drawString("彩游戏", 64, 90, Graphics.TOP | Graphics.HCENTER);
		}

		// Resets the clip that drawHud narrows, so the border fill covers the whole canvas.
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		g.setColor(11184810);
		g.fillRect(0, 149, this.getWidth(), this.getHeight() - 149);
		g.fillRect(128, 0, this.getWidth() - 128, 149);
	}

	/**
	 * Entry i sits at y 23 + 25 * i, and the selected one is drawn again in yellow, so menuIndex 2
	 * highlights y 73.
	 */
	private void drawMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 149);
		g.setColor(16777215);
		if (this.resuming) {
			g.drawString(this.menuLabels[0], 64, 23, Graphics.TOP | Graphics.HCENTER);
		}

		for(int i = 1; i < 5; ++i) {
			g.drawString(this.menuLabels[i], 64, 23 + i * 25, Graphics.TOP | Graphics.HCENTER);
		}

		g.setColor(16776960);
		g.drawString(this.menuLabels[this.menuIndex], 64, 23 + this.menuIndex * 25, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws the bottom strip and the counters over the play area, then any open dialog text and
	 * the offer dialog on top.
	 */
	private void drawHud(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 133, 128, 16);
		g.drawImage(this.hudImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.hudImages[5], 24, 9, Graphics.TOP | Graphics.LEFT);
		g.setColor(16776960);
		// Score sits at the top; the bomb count and, for weapons other than 0, the ammo count sit
		// along the bottom strip.
		g.drawString(String.valueOf(this.playerTank.score), 32, 4, Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.hudImages[3], 82, 149, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(this.hudImages[5], 98, 144, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(String.valueOf(this.playerTank.bombs), 104, 149, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(this.hudImages[2], 26, 149, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(this.hudImages[5], 42, 144, Graphics.BOTTOM | Graphics.LEFT);
		if (this.playerTank.weaponType == 0) {
			g.drawImage(this.hudImages[4], 48, 144, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			g.drawString(String.valueOf(this.playerTank.weaponAmmo), 48, 149, Graphics.BOTTOM | Graphics.LEFT);
		}

		// The weapon icon strip has one 16-pixel row per weapon, counted up from its bottom. The
		// 26 by 16 clip at y 133 shows one row: weaponType 2 puts the image bottom at y 181, so
		// rows 32 to 48 pixels above it show.
		g.setClip(0, 133, 26, 16);
		g.drawImage(this.hudImages[1], 0, 149 + 16 * this.playerTank.weaponType, Graphics.BOTTOM | Graphics.LEFT);
		g.setClip(0, 0, 128, 149);
		if (this.textOpen) {
			g.drawImage(this.dialogImage, 0, 30, Graphics.TOP | Graphics.LEFT);
			this.dialogAction.draw(0, g, 78, 30);
			g.setColor(16777215);

			// two lines per dialog page
			int first = this.menuPage * 2;
			for(int i = 0; i < 2 && first + i < this.textLines.length; ++i) {
				g.drawString(this.textLines[i + first], 2, 35 + i * this.lineHeight, 0);
			}
		}

		if (this.dialogOpen) {
			g.setColor(0);
			// The dialog covers y 69 to 149; the labels at the bottom corners name what the keys
			// do for each choice.
			g.fillRect(0, 69, 128, 80);
			g.setColor(16777215);
			switch(this.dialogChoice) {
			case 0:
				g.drawString("试玩已结束，只需", 64, 69, Graphics.TOP | Graphics.HCENTER);
				g.drawString("2元即可获得全部", 64, 89, Graphics.TOP | Graphics.HCENTER);
				g.drawString("游戏。", 64, 109, Graphics.TOP | Graphics.HCENTER);
				break;
			case 1:
				g.drawString("是否放弃", 64, 89, Graphics.TOP | Graphics.HCENTER);
				g.drawString("游戏使用权", 64, 109, Graphics.TOP | Graphics.HCENTER);
				break;
			case 2:
				g.drawImage(this.rectImage, 64, 69, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(this.selectImage, 0, 74, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				g.drawImage(this.rectImage, 64, 69, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(this.selectImage, 0, 109, Graphics.TOP | Graphics.LEFT);
			}

			g.setColor(16776960);
			switch(this.dialogChoice) {
			case 0:
				g.drawString("购买", 0, 149, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 1:
				g.drawString("是", 0, 149, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("否", 128, 149, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 2:
			case 3:
				g.drawString("确定", 0, 149, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

	}

	private void loadText(int id) {
		// textId doubles as tutorial progress. checkStageProgress loads text n only while textId
		// < n, so each text fires once and in order.
		this.textId = id;
		this.textOpen = true;
		// Two lines per page, so lastDialogPage is ceil(lines/2)-1: 5 lines gives 2, 4 lines gives
		// 1.
		this.textLines = ImageUtil.wrapText(this.font, TextData.pages[this.textId], 75);
		if (this.textLines.length % 2 == 0) {
			this.lastDialogPage = this.textLines.length / 2 - 1;
		} else {
			this.lastDialogPage = this.textLines.length / 2;
		}

	}

	/**
	 * Dispatches each press by state. Digit keys arrive as their character codes 48 to 57, and
	 * each direction and the fire key also match a negative and a small positive code; the other
	 * two action keys are -21/21 and -22/22.
	 */
	protected final void keyPressed(int keyCode) {
		switch(this.state) {
		case 5:
			// Any key on the cover goes to the menu through the transition, which unloads the
			// cover.
			this.previousState = 5;
			this.state = 10;
			this.nextStateCode = 60;
			this.timer = 0;
			return;
		case 10:
		default:
			return;
		case 20:
			switch(keyCode) {
			case -22:
			case -21:
			case -20:
			case 20:
			case 21:
			case 22:
			case 53:
				// Jumping the timer to 30 ends the title on the next run pass.
				this.timer = 30;
				return;
			default:
				return;
			}
		case 30:
			// An open dialog takes the soft, fire and vertical keys; any other key falls through
			// to the checks below.
			if (this.dialogOpen) {
				switch(keyCode) {
				case -22:
				case 22:
					// The -22/22 key toggles between the offer and the give-up question; on
					// choices 2 and 3 it ends the game through the game-over screen.
					switch(this.dialogChoice) {
					case 0:
						this.dialogChoice = 1;
						return;
					case 1:
						this.dialogChoice = 0;
						return;
					case 2:
					case 3:
						this.resuming = false;
						this.previousState = 30;
						this.state = 10;
						this.nextStateCode = 40;
						break;
					default:
						break;
					}
					return;
				case -21:
				case -20:
				case 20:
				case 21:
				case 53:
					switch(this.dialogChoice) {
					case 0:
						// All three choices run the same loader in a different mode. Mode 1 loads
						// up to step 2, resuming from the persisted loadedStep. Mode 2 forces
						// loadedStep to 2 and runs step 3. Mode 3 forces it to 3 and runs step 4.
						// Only choice 0 shows the waiting screen. Choices 2 and 3 keep drawing the
						// play screen while their thread runs.
						// Set before the thread starts, which may be back in play at once.
						this.state = 90;
						this.loader = new ImageLoader(this.midlet, "/game.png");
						(new Thread() {
							// Fixed by the initializer below; it selects the target step and the
							// finishing actions.
							int mode;
							int target;
							private final GunCanvas outer;

							{
								// The initializer runs on the key thread while the object is
								// built, before start, so in mode 1 the stored step count is in
								// loadedStep before the loop reads it. Example: a stored 1 gives
								// one pass, running step 2; a stored 2 skips the loop and goes
								// straight to the success path.
								this.outer = GunCanvas.this;
								this.mode = 1;
								switch(this.mode) {
								case 1:
									this.target = 2;
									GunCanvas.this.loadSettings();
									break;
								case 2:
									this.target = 3;
									GunCanvas.this.loadedStep = 2;
									break;
								case 3:
									this.target = 4;
									GunCanvas.this.loadedStep = 3;
									break;
								default:
									break;
								}
							}

							public final synchronized void run() {
								try {
									int retries = 0;

									boolean ok;
									// Each pass runs the next step and counts it; a false result
									// leaves the loop through the catch, and mode 1 stores the
									// count after every step so a later attempt resumes there.
									while(this.outer.loadedStep < this.target && !this.outer.loadCancelled) {
										if (!(ok = this.outer.loader.loadStep(this.outer.loadedStep + 1, true))) {
											throw new Exception();
										}

										++this.outer.loadedStep;
										if (this.mode == 1) {
											this.outer.saveSettings();
										}
									}
								} catch (Exception e) {
									// a failed step leaves loadedStep below target
								}

								// All three outcomes return to play: cancelled, target reached
								// with the mode's finishing actions, or failed with the dialog
								// still open so the choice can be tried again.
								if (this.outer.loadCancelled) {
									this.outer.state = 30;
								} else if (this.outer.loadedStep >= this.target) {
									switch(this.mode) {
									case 1:
										// Clearing savedStage and storing it stops startGame from
										// reopening the offer.
										this.outer.savedStage = 0;
										this.outer.saveSettings();
										break;
									case 2:
									case 3:
										// Modes 2 and 3 reload the player for the current stage;
										// mode 3 also sets its cooldown to 130.
										this.outer.playerTank.load(GunCanvas.getStage(this.outer));
										if (this.mode == 3) {
											this.outer.playerTank.cooldown = 130;
										}
										break;
									default:
										break;
									}

									this.outer.dialogOpen = false;
									this.outer.state = 30;
									// startMusic does nothing unless the player is prefetched, so
									// a track that is already playing is left alone.
									if (GunCanvas.isSoundOn(this.outer)) {
										GunCanvas.startMusicOf(this.outer);
									}
								} else {
									this.outer.state = 30;
								}

							}
						}).start();
						return;
					case 1:
						// Confirming the give-up question resets the dialog and returns to the
						// menu without keeping the game.
						this.dialogChoice = 0;
						this.resuming = false;
						this.previousState = 30;
						this.state = 10;
						this.nextStateCode = 60;
						return;
					case 2:
						// Choice 2 runs the same loader in mode 2 without the notice screen: play
						// stays drawn, frozen by the open dialog, until the thread closes it.
						this.loader = new ImageLoader(this.midlet, "/game.png");
						(new Thread() {
							int mode;
							int target;
							private final GunCanvas outer;

							{
								this.outer = GunCanvas.this;
								this.mode = 2;
								switch(this.mode) {
								case 1:
									this.target = 2;
									GunCanvas.this.loadSettings();
									break;
								case 2:
									this.target = 3;
									GunCanvas.this.loadedStep = 2;
									break;
								case 3:
									this.target = 4;
									GunCanvas.this.loadedStep = 3;
									break;
								default:
									break;
								}
							}

							public final synchronized void run() {
								try {
									int retries = 0;

									boolean ok;
									while(this.outer.loadedStep < this.target && !this.outer.loadCancelled) {
										if (!(ok = this.outer.loader.loadStep(this.outer.loadedStep + 1, true))) {
											throw new Exception();
										}

										++this.outer.loadedStep;
										if (this.mode == 1) {
											this.outer.saveSettings();
										}
									}
								} catch (Exception e) {
									// a failed step leaves loadedStep below target
								}

								if (this.outer.loadCancelled) {
									this.outer.state = 30;
								} else if (this.outer.loadedStep >= this.target) {
									switch(this.mode) {
									case 1:
										this.outer.savedStage = 0;
										this.outer.saveSettings();
										break;
									case 2:
									case 3:
										this.outer.playerTank.load(GunCanvas.getStage(this.outer));
										if (this.mode == 3) {
											this.outer.playerTank.cooldown = 130;
										}
										break;
									default:
										break;
									}

									this.outer.dialogOpen = false;
									this.outer.state = 30;
									if (GunCanvas.isSoundOn(this.outer)) {
										GunCanvas.startMusicOf(this.outer);
									}
								} else {
									this.outer.state = 30;
								}

							}
						}).start();
						return;
					case 3:
						// Choice 3 runs the loader in mode 3 the same way.
						this.loader = new ImageLoader(this.midlet, "/game.png");
						(new Thread() {
							int mode;
							int target;
							private final GunCanvas outer;

							{
								this.outer = GunCanvas.this;
								this.mode = 3;
								switch(this.mode) {
								case 1:
									this.target = 2;
									GunCanvas.this.loadSettings();
									break;
								case 2:
									this.target = 3;
									GunCanvas.this.loadedStep = 2;
									break;
								case 3:
									this.target = 4;
									GunCanvas.this.loadedStep = 3;
									break;
								default:
									break;
								}
							}

							public final synchronized void run() {
								try {
									int retries = 0;

									boolean ok;
									while(this.outer.loadedStep < this.target && !this.outer.loadCancelled) {
										if (!(ok = this.outer.loader.loadStep(this.outer.loadedStep + 1, true))) {
											throw new Exception();
										}

										++this.outer.loadedStep;
										if (this.mode == 1) {
											this.outer.saveSettings();
										}
									}
								} catch (Exception e) {
									// a failed step leaves loadedStep below target
								}

								if (this.outer.loadCancelled) {
									this.outer.state = 30;
								} else if (this.outer.loadedStep >= this.target) {
									switch(this.mode) {
									case 1:
										this.outer.savedStage = 0;
										this.outer.saveSettings();
										break;
									case 2:
									case 3:
										this.outer.playerTank.load(GunCanvas.getStage(this.outer));
										if (this.mode == 3) {
											this.outer.playerTank.cooldown = 130;
										}
										break;
									default:
										break;
									}

									this.outer.dialogOpen = false;
									this.outer.state = 30;
									if (GunCanvas.isSoundOn(this.outer)) {
										GunCanvas.startMusicOf(this.outer);
									}
								} else {
									this.outer.state = 30;
								}

							}
						}).start();
						break;
					default:
						break;
					}
					return;
				case -6:
				case -1:
				case 1:
				case 6:
				case 50:
				case 56:
					// Up and down keys move the selector between choices 2 and 3; on choices 0 and
					// 1 they do nothing.
					switch(this.dialogChoice) {
					case 0:
					case 1:
						break;
					case 2:
						this.dialogChoice = 3;
						break;
					case 3:
						this.dialogChoice = 2;
					}

					return;
				default:
					break;
				}
			}

			// While text is open only the confirm keys act, turning one two-line page per press;
			// every other key is swallowed by the return below.
			if (this.textOpen) {
				switch(keyCode) {
				case -20:
				case 20:
				case 53:
					++this.menuPage;
					if (this.menuPage > this.lastDialogPage) {
						this.menuPage = 0;
						this.textOpen = false;
						this.textLines = null;
						// textId is the last text loaded. Closing text 4 or 14 goes to the
						// chapter text, and closing 9, 12 or 13 advances the stage and shows its
						// title. Any other text just closes.
						if (this.textId != 4 && this.textId != 14) {
							if (this.textId == 9 || this.textId == 12 || this.textId == 13) {
								++this.stage;
								this.saveProgress();
								this.resuming = false;
								this.previousState = 30;
								this.state = 10;
								this.nextStateCode = 20;
							}
						} else {
							this.resuming = false;
							this.previousState = 30;
							this.state = 10;
							this.nextStateCode = 45;
						}
					}
					break;
				default:
					break;
				}

				return;
			}

			// The aircraft message swallows every key but confirm, which switches the player to
			// weapon 2 and opens text 8.
			if (this.aircraftMessage) {
				switch(keyCode) {
				case -20:
				case 20:
				case 53:
					this.aircraftMessage = false;
					this.playerTank.setWeapon(2);
					this.loadText(8);
				default:
				}

				return;
			}

			switch(keyCode) {
			case -22:
			case 22:
				// Pausing stops the music; the pause screen's -22/22 key restarts it.
				this.stopMusic();
				this.state = 70;
				return;
			case -21:
			case 21:
				// Going to the menu this way keeps the game for menu entry 0.
				this.resuming = true;
				this.previousState = 30;
				this.state = 10;
				this.nextStateCode = 60;
				return;
			case -20:
			case 20:
			case 53:
				// Confirm toggles auto-fire. Capping timer at 1 cuts short the exit countdown of
				// stages 2 and 5, which advance when they find it at 1; in stage 8 it restarts the
				// count from 1 to 11.
				this.playerTank.autoFire = !this.playerTank.autoFire;
				if (this.timer > 1) {
					this.timer = 1;
				}
				break;
			case -6:
			case 6:
			case 56:
				// Each direction sets its bit and, while textId is 8, that is after text 8 and
				// before text 9, records that the direction was used.
				this.keyFlags |= 8192;
				if (this.textId == 8) {
					this.keyDownSeen = true;
				}
				break;
			case -5:
			case 5:
			case 54:
				this.keyFlags |= 4096;
				if (this.textId == 8) {
					this.keyRightSeen = true;
				}
				break;
			case -2:
			case 2:
			case 52:
				this.keyFlags |= 1024;
				if (this.textId == 8) {
					this.keyLeftSeen = true;
				}
				break;
			case -1:
			case 1:
			case 50:
				this.keyFlags |= 2048;
				if (this.textId == 8) {
					this.keyUpSeen = true;
				}
				break;
			case 42:
				// The bomb is dropped only while the player has bombs left.
				if (this.playerTank.bombs > 0) {
					this.playerTank.dropBomb();
				}
				break;
			case 49:
				this.keyFlags |= 2;
				break;
			case 51:
				this.keyFlags |= 8;
				break;
			case 55:
				this.keyFlags |= 128;
				break;
			case 57:
				this.keyFlags |= 512;
			}
			break;
		case 40:
			switch(keyCode) {
			case -21:
			case -20:
			case 20:
			case 21:
			case 53:
				this.timer = 40;
				return;
			default:
				break;
			}
			break;
		case 45:
			switch(keyCode) {
			case -21:
			case -20:
			case 20:
			case 21:
			case 53:
				// After the last page the chapter is done: stage advances, and past 8 the win
				// screen follows; otherwise the new stage is saved before its title, so stage 4
				// stores 5.
				++this.menuPage;
				if (this.menuPage > this.lastTextPage) {
					this.menuPage = 0;
					++this.stage;
					if (this.stage > 8) {
						this.previousState = 45;
						this.state = 10;
						this.nextStateCode = 50;
					} else {
						this.saveProgress();
						this.previousState = 45;
						this.state = 10;
						this.nextStateCode = 20;
					}
				}
			}
			break;
		case 50:
			switch(keyCode) {
			case -21:
			case -20:
			case 20:
			case 21:
			case 53:
				this.timer = 50;
			}
			break;
		case 60:
			switch(this.subMenuState) {
			case 0:
				switch(keyCode) {
				case -21:
				case -20:
				case 20:
				case 21:
				case 53:
					switch(this.menuIndex) {
					case 0:
						this.previousState = 60;
						this.state = 10;
						this.nextStateCode = 30;
						break;
					case 1:
						// With a "Gun" store present, a new game asks whether to start over or
						// load; without one it starts stage 0 at once.
						if (hasRecordStore("Gun")) {
							this.subMenuState = 3;
							this.menuIndex = 5;
						} else {
							this.playerTank.reset();
							this.resuming = false;
							this.stage = 0;
							this.previousState = 60;
							this.state = 10;
							this.nextStateCode = 20;
						}
						break;
					case 2:
						this.subMenuState = 1;
						break;
					case 3:
						this.subMenuState = 2;
						break;
					case 4:
						this.stopRequested = true;
						break;
					default:
						break;
					}

					return;
				default:
					return;
				case -6:
				case -5:
				case 5:
				case 6:
				case 54:
				case 56:
					// Down wraps from 4 to 0 while resuming and to 1 otherwise, so the continue
					// entry is skipped when no game is kept; up wraps the same way in reverse.
					++this.menuIndex;
					if (this.resuming) {
						if (this.menuIndex > 4) {
							this.menuIndex = 0;
						}
					} else if (this.menuIndex > 4) {
						this.menuIndex = 1;
					}
					break;
				case -2:
				case -1:
				case 1:
				case 2:
				case 50:
				case 52:
					--this.menuIndex;
					if (this.resuming) {
						if (this.menuIndex < 0) {
							this.menuIndex = 4;
						}
					} else if (this.menuIndex < 1) {
						this.menuIndex = 4;
					}
				}

				return;
			case 1:
				switch(keyCode) {
				case -21:
				case -20:
				case 20:
				case 21:
				case 53:
					this.subMenuState = 0;
					return;
				case -6:
				case -5:
				case -2:
				case -1:
				case 1:
				case 2:
				case 5:
				case 6:
				case 50:
				case 52:
				case 54:
				case 56:
					// Any direction flips the sound setting; it is not written to storage.
					this.soundOn = !this.soundOn;
				default:
					return;
				}
			case 2:
				switch(keyCode) {
				case -22:
				case -21:
				case 21:
				case 22:
					this.subMenuState = 0;
					this.menuPage = 0;
					return;
				case -6:
				case -5:
				case 5:
				case 6:
				case 54:
				case 56:
					// Help pages wrap in both directions between 0 and lastTextPage.
					++this.menuPage;
					if (this.menuPage > this.lastTextPage) {
						this.menuPage = 0;
					}
					break;
				default:
					return;
				case -2:
				case -1:
				case 1:
				case 2:
				case 50:
				case 52:
					--this.menuPage;
					if (this.menuPage < 0) {
						this.menuPage = this.lastTextPage;
					}
				}

				return;
			case 3:
				switch(keyCode) {
				case -22:
				case 22:
					this.subMenuState = 0;
					this.menuIndex = 1;
					return;
				case -21:
				case -20:
				case 20:
				case 21:
				case 53:
					// Entry 5 starts over at stage 0 and entry 6 reads the saved stage; both reset
					// the player and go through the stage title.
					switch(this.menuIndex) {
					case 5:
						this.resuming = false;
						this.stage = 0;
						this.playerTank.reset();
						this.previousState = 60;
						this.state = 10;
						this.nextStateCode = 20;
						break;
					case 6:
						this.resuming = false;
						this.loadProgress();
						this.playerTank.reset();
						this.previousState = 60;
						this.state = 10;
						this.nextStateCode = 20;
					}

					return;
				case -6:
				case 6:
				case 56:
					++this.menuIndex;
					if (this.menuIndex > 6) {
						this.menuIndex = 5;
					}
					break;
				case -1:
				case 1:
				case 50:
					--this.menuIndex;
					if (this.menuIndex < 5) {
						this.menuIndex = 6;
					}
					break;
				default:
					return;
				}
			}
			break;
		case 70:
			switch(keyCode) {
			case -22:
			case 22:
				// Resuming restarts the music that was stopped on pausing.
				this.startMusic();
				this.state = 30;
			default:
			}

			return;
		case 90:
			switch(keyCode) {
			case -22:
			case 22:
				this.state = 5;
			default:
			}

			return;
		}

	}

	/**
	 * Only play tracks releases; each clears the bit its press set with the complement mask.
	 * Example: with 8194 held, releasing 8 gives 8194 & -8193 = 2.
	 */
	protected final void keyReleased(int keyCode) {
		switch(this.state) {
		case 5:
		case 10:
		case 20:
		case 90:
		default:
			break;
		case 30:
			switch(keyCode) {
			case -6:
			case 6:
			case 56:
				this.keyFlags &= -8193;
				break;
			case -5:
			case 5:
			case 54:
				this.keyFlags &= -4097;
				break;
			case -2:
			case 2:
			case 52:
				this.keyFlags &= -1025;
				break;
			case -1:
			case 1:
			case 50:
				this.keyFlags &= -2049;
				break;
			case 49:
				this.keyFlags &= -3;
				break;
			case 51:
				this.keyFlags &= -9;
				break;
			case 55:
				this.keyFlags &= -129;
				break;
			case 57:
				this.keyFlags &= -513;
			}
			break;
		}

	}

	/**
	 * Takes a bit index, not a mask: keyFlags 2048 makes isKeyDown(11) true.
	 */
	public final boolean isKeyDown(int keyBit) {
		return (this.keyFlags >>> keyBit & 1) == 1;
	}

	private void clearKeys() {
		this.keyFlags = 0;
	}

	/**
	 * Entered from the transition with nextStateCode 35 after leaveGame emptied the lists, so the
	 * active list holds only the boss and then the player. loadMusic reads nextStateCode, still
	 * 35, and picks the boss track.
	 */
	private void createBossLevel() {
		this.clearKeys();
		this.loadMusic();
		this.bossUnit = new BossEnemy(this, this.stage);
		this.activeObjects.addElement(this.bossUnit);
		this.playerTank.spawn();
		this.activeObjects.addElement(this.playerTank);
	}

	/**
	 * Opens the dialog on choice 2, which halts play until a loader thread closes it or the -22/22
	 * key ends the game.
	 */
	public final void showPurchase() {
		this.dialogOpen = true;
		this.dialogChoice = 2;
	}

	/**
	 * One pass per frame: advance the current state, request a repaint, then sleep out the rest of
	 * 100 ms; a pass that takes longer is followed by the next one at once.
	 */
	public final void run() {
		while(!this.stopRequested) {
			long frameStart = System.currentTimeMillis();

			int i;
			GameObject obj;
			switch(this.state) {
			case 5:
				if (this.timer < 60) {
					++this.timer;
				} else {
					this.timer = 0;
				}
				break;
			case 10:
				// release what the previous state held, then prepare the next one
				switch(this.previousState) {
				case 5:
					this.unloadCover();
					break;
				case 30:
					this.leaveGame();
					break;
				case 40:
					++this.repaintTick;
					this.repaint();
					break;
				case 45:
					this.textLines = null;
					++this.repaintTick;
					this.repaint();
					break;
				case 60:
					this.unloadStory();
				}

				// Preparation runs on this thread while paint keeps drawing state 10, which is why
				// the loaders bump repaintTick and repaint.
				switch(this.nextStateCode) {
				case 20:
					this.state = 20;
					break;
				case 30:
					this.startGame();
					this.startMusic();
					this.state = 30;
					break;
				case 35:
					this.createBossLevel();
					this.startMusic();
					this.state = 30;
					break;
				case 40:
					this.state = 40;
					break;
				case 45:
					// Chapter text exists for stages 0, 4 and 8, the stages that reach state 45:
					// closing text 4, the stage-4 clear and closing text 14.
					switch(this.stage) {
					case 0:
						this.textLines = ImageUtil.wrapText(this.font, TextData.chapterTexts[0], 128);
						this.lastTextPage = (this.textLines.length - 1) / 4;
						break;
					case 4:
						this.textLines = ImageUtil.wrapText(this.font, TextData.chapterTexts[1], 128);
						this.lastTextPage = (this.textLines.length - 1) / 4;
						break;
					case 8:
						this.textLines = ImageUtil.wrapText(this.font, TextData.chapterTexts[2], 128);
						this.lastTextPage = (this.textLines.length - 1) / 4;
					}

					this.state = 45;
					break;
				case 50:
					this.state = 50;
					break;
				case 60:
					this.loadStory();
					this.state = 60;
					this.subMenuState = 0;
					// Continue is preselected only when a game was kept to return to.
					if (this.resuming) {
						this.menuIndex = 0;
					} else {
						this.menuIndex = 1;
					}
				}

				this.repaintTick = 0;
				break;
			default:
				break;
			case 20:
				// About three seconds of title at 100 ms a pass before play starts.
				++this.timer;
				if (this.timer >= 30) {
					this.previousState = 20;
					this.state = 10;
					this.nextStateCode = 30;
					this.timer = 0;
				}
				break;
			case 30:
				// Re-sorting on every pass keeps the draw order right as objects move.
				this.sortDrawables();
				if (this.textOpen) {
					this.dialogAction.play(0, -1);
				}

				// Text, the aircraft message and the dialog each freeze the world. The player
				// updates first and is skipped in the list pass, so it does not update twice.
				if (!this.textOpen && !this.aircraftMessage && !this.dialogOpen) {
					this.playerTank.update();

					for(i = 0; i < this.activeObjects.size(); ++i) {
						if (!((obj = (GameObject)this.activeObjects.elementAt(i)) instanceof PlayerTank)) {
							obj.update();
						}
					}

					for(i = 0; i < this.bullets.size(); ++i) {
						((Shot)this.bullets.elementAt(i)).update();
					}

					for(i = 0; i < this.explosions.size(); ++i) {
						((Explosion)this.explosions.elementAt(i)).update();
					}

					this.checkStageProgress();
				}
				break;
			case 40:
				++this.timer;
				// Game over returns to the menu after 40 passes, without keeping the game.
				if (this.timer >= 40) {
					this.resuming = false;
					this.previousState = 40;
					this.state = 10;
					this.nextStateCode = 60;
				}
				break;
			case 50:
				++this.timer;
				if (this.timer >= 50) {
					this.timer = 0;
					this.resuming = false;
					this.previousState = 50;
					this.state = 10;
					this.nextStateCode = 60;
				}
				break;
			}

			this.repaint();
			long frameTime = System.currentTimeMillis() - frameStart;
			if (frameTime < 100L) {
				try {
					Thread.sleep(100L - frameTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		this.exitApp();
	}

	/**
	 * Runs once per unfrozen play pass to end stages and to trigger scripted texts and events.
	 * From stage 1 on, the main test is the player below x 128 with no EnemyUnit among the active
	 * objects; enemies still in the offscreen list do not count.
	 */
	private void checkStageProgress() {
		int e;
		switch(this.stage) {
		case 0:
			// Tutorial texts follow the player's position. Example: at x 600, y 200 with textId 0,
			// text 1 opens; after it closes, x below 624 opens text 2 on the next pass.
			if (this.textId < 1 && this.playerTank.posX < 720 && this.playerTank.posY > 160) {
				this.loadText(1);
				return;
			}

			if (this.textId < 2 && this.playerTank.posX < 624) {
				this.loadText(2);
				return;
			}

			if (this.textId < 3 && this.playerTank.posX < 400 && this.playerTank.posY < 160) {
				this.loadText(3);
				return;
			}

			if (this.textId < 4 && this.playerTank.posX < 160) {
				this.loadText(4);
				return;
			}
			break;
		case 1:
			// Cleared stage 1 brings in the boss; the bossUnit test stops the boss level being
			// built twice.
			if (this.playerTank.posX < 128 && this.bossUnit == null) {
				boolean noEnemies = true;

				for(e = 0; e < this.activeObjects.size(); ++e) {
					if (this.activeObjects.elementAt(e) instanceof EnemyUnit) {
						noEnemies = false;
						break;
					}
				}

				if (noEnemies) {
					this.previousState = 30;
					this.state = 10;
					this.nextStateCode = 35;
					return;
				}
			}
			break;
		case 2:
		case 5:
			if (this.playerTank.posX < 128) {
				boolean noEnemies = true;

				for(e = 0; e < this.activeObjects.size(); ++e) {
					if (this.activeObjects.elementAt(e) instanceof EnemyUnit) {
						noEnemies = false;
						break;
					}
				}

				// Starting at 31 counts down over 30 passes with the player in phase 6 and
				// auto-fire off, and the pass after that advances the stage. The timer == 0 test
				// lets the countdown start only once.
				if (noEnemies && this.timer == 0) {
					this.timer = 31;
					this.playerTank.phase = 6;
					this.playerTank.frozen = false;
					this.playerTank.autoFire = false;
				}

				if (this.timer > 1) {
					--this.timer;
					return;
				}

				if (this.timer == 1) {
					++this.stage;
					this.saveProgress();
					this.resuming = false;
					this.previousState = 30;
					this.state = 10;
					this.nextStateCode = 20;
					this.timer = 0;
					return;
				}
			}
			break;
		case 3:
			// Stage 3 also requires the player's mode not to be 2 before the boss is brought in.
			if (this.playerTank.posX < 128 && this.bossUnit == null && this.playerTank.mode != 2) {
				boolean noEnemies = true;

				for(e = 0; e < this.activeObjects.size(); ++e) {
					if (this.activeObjects.elementAt(e) instanceof EnemyUnit) {
						noEnemies = false;
						break;
					}
				}

				if (noEnemies) {
					this.previousState = 30;
					this.state = 10;
					this.nextStateCode = 35;
				}
			}

			// The four flags are set only while textId is 8. Once all four keys have been
			// pressed, text 9 opens, and closing it advances the stage.
			if (this.keyLeftSeen && this.keyDownSeen && this.keyUpSeen && this.keyRightSeen && this.textId < 9) {
				this.loadText(9);
				return;
			}
			break;
		case 4:
			// A cleared stage 4 goes to the chapter text rather than to a boss.
			if (this.playerTank.posX < 128) {
				boolean noEnemies = true;

				for(e = 0; e < this.activeObjects.size(); ++e) {
					if (this.activeObjects.elementAt(e) instanceof EnemyUnit) {
						noEnemies = false;
						break;
					}
				}

				if (noEnemies) {
					this.resuming = false;
					this.previousState = 30;
					this.state = 10;
					this.nextStateCode = 45;
				}
			}
			break;
		case 6:
			// Once advanceStage has loaded text 12, the textId guard stops a second boss level;
			// stages 7 and 8 use 13 and 14 the same way.
			if (this.playerTank.posX < 128 && this.bossUnit == null && this.textId < 12) {
				boolean noEnemies = true;

				for(e = 0; e < this.activeObjects.size(); ++e) {
					if (this.activeObjects.elementAt(e) instanceof EnemyUnit) {
						noEnemies = false;
						break;
					}
				}

				if (noEnemies) {
					this.previousState = 30;
					this.state = 10;
					this.nextStateCode = 35;
				}
			}
			break;
		case 7:
			if (this.playerTank.posX < 128 && this.bossUnit == null && this.textId < 13) {
				boolean noEnemies = true;

				for(e = 0; e < this.activeObjects.size(); ++e) {
					if (this.activeObjects.elementAt(e) instanceof EnemyUnit) {
						noEnemies = false;
						break;
					}
				}

				if (noEnemies) {
					this.previousState = 30;
					this.state = 10;
					this.nextStateCode = 35;
				}
			}
			break;
		case 8:
			// Inside this band in mode 1, one Shot is added and timer starts at 1. Ten passes
			// later an Explosion is added at the player, the weapon returns to 0, cooldown is set
			// to 30 and timer to 0, so the event repeats while the conditions hold.
			if (this.playerTank.posX < 1200 && this.playerTank.posY > 80 && this.playerTank.posY < 160 && this.playerTank.mode == 1 && this.timer == 0) {
				this.bullets.addElement(new Shot(this, 9, 1, this.playerTank.posY, this.level.posX, 1));
				++this.timer;
			}

			if (this.timer > 0 && this.timer < 11) {
				++this.timer;
			} else if (this.timer == 11) {
				this.explosions.addElement(new Explosion(this, 0, this.playerTank.posY, this.playerTank.posX, 0));
				this.playerTank.setWeapon(0);
				this.playerTank.cooldown = 30;
				this.timer = 0;
			}

			if (this.playerTank.posX < 128 && this.bossUnit == null && this.textId < 14) {
				boolean noEnemies = true;

				for(e = 0; e < this.activeObjects.size(); ++e) {
					if (this.activeObjects.elementAt(e) instanceof EnemyUnit) {
						noEnemies = false;
						break;
					}
				}

				if (noEnemies) {
					this.previousState = 30;
					this.state = 10;
					this.nextStateCode = 35;
				}
			}
		}

	}

	/**
	 * Public entry for a scripted stage end: stage 1 moves to stage 2's title, stage 3 shows the
	 * aircraft message and freezes the player, and stages 6 to 8 open the texts whose closing
	 * keyPressed routes onward.
	 */
	public final void advanceStage() {
		switch(this.stage) {
		case 1:
			// The stage is incremented and saved before the dialog check, so the saved game
			// already points at stage 2.
			++this.stage;
			this.saveProgress();
			this.resuming = false;
			this.previousState = 30;
			this.state = 10;
			this.nextStateCode = 20;
			// Moving past stage 1 with loadedStep below 2 persists savedStage 1. startGame then
			// reopens dialog choice 0 at every start until a mode-1 load completes. loadedStep is
			// read back from the store first, since the continue dialog's modes set it in memory
			// before they load.
			this.loadedStep = 0;
			this.loadSettings();
			if (this.loadedStep < 2) {
				this.savedStage = 1;
				this.dialogOpen = true;
				this.dialogChoice = 0;
				this.saveSettings();
				return;
			}
			break;
		default:
			break;
		case 3:
			this.aircraftMessage = true;
			this.playerTank.frozen = true;
			break;
		case 6:
			this.loadText(12);
			return;
		case 7:
			this.loadText(13);
			return;
		case 8:
			this.loadText(14);
		}

	}

	/**
	 * Orders the active list for drawing: quickSort puts posX in descending order, the pairwise
	 * pass orders equal posX by descending posY, and the list is rebuilt in reverse. Example: x 30
	 * y 5, x 10, x 30 y 9 end as x 10, then x 30 y 5, then x 30 y 9, so the later entries are
	 * drawn on top.
	 */
	private void sortDrawables() {
		int size;
		if ((size = this.activeObjects.size()) == 0) {
			return;
		}

		this.sortBuffer = new GameObject[size];
		this.activeObjects.copyInto(this.sortBuffer);
		this.quickSort(0, this.sortBuffer.length - 1);

		int i;
		int j;
		// Only pairs with equal posX are swapped, and they sit together after the sort, so this
		// pass reorders within each group and never across groups.
		for(i = 0; i < this.sortBuffer.length - 1; ++i) {
			for(j = i + 1; j < this.sortBuffer.length; ++j) {
				if (this.sortBuffer[i].posX == this.sortBuffer[j].posX && this.sortBuffer[i].posY < this.sortBuffer[j].posY) {
					GameObject objTemp = this.sortBuffer[i];
					this.sortBuffer[i] = this.sortBuffer[j];
					this.sortBuffer[j] = objTemp;
				}
			}
		}

		this.activeObjects.removeAllElements();
		for(i = this.sortBuffer.length - 1; i >= 0; --i) {
			this.activeObjects.addElement(this.sortBuffer[i]);
		}

		this.sortBuffer = null;
	}

	/**
	 * An object is active when its offset from level.posX and posY lies inside the window.
	 * Example: with level.posX 100, an object at x 329 has offset 229 and becomes active, while
	 * one at x 330 goes offscreen. The index is stepped back after each removal so the next
	 * element is not skipped.
	 */
	public final void moveObjectsBetweenLists() {
		int i;
		GameObject obj;
		for(i = 0; i < this.offscreenObjects.size(); ++i) {
			// An object becomes active when its offset from level.posX/posY lies in x -32..229
			// and y -32..160, both inclusive.
			if ((obj = (GameObject)this.offscreenObjects.elementAt(i)).posX - this.level.posX >= -32 && obj.posX - this.level.posX <= 229 && obj.posY - this.level.posY >= -32 && obj.posY - this.level.posY <= 160) {
				this.activeObjects.addElement(obj);
				this.offscreenObjects.removeElementAt(i);
				--i;
			}
		}

		for(i = 0; i < this.activeObjects.size(); ++i) {
			// Boss objects stay active wherever they are.
			if (!((obj = (GameObject)this.activeObjects.elementAt(i)) instanceof BossEnemy) && (obj.posX - this.level.posX < -32 || obj.posX - this.level.posX > 229 || obj.posY - this.level.posY < -32 || obj.posY - this.level.posY > 160)) {
				this.offscreenObjects.addElement(obj);
				this.activeObjects.removeElementAt(i);
				--i;
			}
		}

	}

	/**
	 * Sorts sortBuffer[startIdx..endIdx] by posX in descending order, using the first element's
	 * posX as pivot: left skips larger values, right skips smaller, and mismatches are swapped. A
	 * one-element range does no work.
	 */
	private void quickSort(int startIdx, int endIdx) {
		int left = startIdx;
		int right = endIdx;
		int pivotVal = this.sortBuffer[startIdx].posX;

		while(left < right) {
			while(this.sortBuffer[left].posX > pivotVal) {
				++left;
			}

			while(this.sortBuffer[right].posX < pivotVal) {
				--right;
			}

			if (left <= right) {
				GameObject objTemp = this.sortBuffer[left];
				this.sortBuffer[left] = this.sortBuffer[right];
				this.sortBuffer[right] = objTemp;
				++left;
				--right;
			}
		}

		if (right > startIdx) {
			this.quickSort(startIdx, right);
		}

		if (left < endIdx) {
			this.quickSort(left, endIdx);
		}

	}

	/**
	 * Passes the four coordinates to collides on each active Sprite and returns true at the first
	 * hit; other objects are ignored, and an empty list gives false.
	 */
	public final boolean hitTestBullets(int x1, int y1, int x2, int y2) {
		for(int i = 0; i < this.activeObjects.size(); ++i) {
			GameObject obj;
			if ((obj = (GameObject)this.activeObjects.elementAt(i)) instanceof Sprite && obj.collides(x1, y1, x2, y2)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Stores the stage as one 4-byte int in "Gun", capped at 8. The first save adds record 1 to
	 * the empty store and later saves overwrite it; errors are printed and ignored.
	 */
	private void saveProgress() {
		try {
			this.saveStore = RecordStore.openRecordStore("Gun", true);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			if (this.stage > 8) {
				dataOut.writeInt(8);
			} else {
				dataOut.writeInt(this.stage);
			}

			byte[] data = byteOut.toByteArray();
			if (this.saveStore.getNumRecords() == 0) {
				this.saveStore.addRecord(data, 0, data.length);
			} else {
				this.saveStore.setRecord(1, data, 0, data.length);
			}

			dataOut.close();
			this.saveStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.saveStore = null;
	}

	/**
	 * Opened without create, so a missing store throws and leaves stage unchanged; an empty store
	 * gives stage 0.
	 */
	private void loadProgress() {
		try {
			this.saveStore = RecordStore.openRecordStore("Gun", false);
			if (this.saveStore.getNumRecords() == 0) {
				this.stage = 0;
			} else {
				byte[] data = this.saveStore.getRecord(1);
				DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
				this.stage = dataIn.readInt();
				dataIn.close();
			}

			this.saveStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.saveStore = null;
	}

	/**
	 * listRecordStores returns null when the suite has no stores, which counts as not found.
	 */
	private static boolean hasRecordStore(String storeName) {
		boolean found = false;
		String[] names;
		if ((names = RecordStore.listRecordStores()) == null) {
			return false;
		}

		int i = names.length;
		while(--i >= 0) {
			if (names[i].equals(storeName)) {
				found = true;
				break;
			}
		}

		return found;
	}

	private void startMusic() {
		// Music starts only from a prefetched player and stops only a running one, rewinding it so
		// the next start plays from the top.
		if (this.soundOn && this.musicPlayer != null && this.musicPlayer.getState() == Player.PREFETCHED) {
			try {
				this.musicPlayer.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Rewinding to 0 makes the next startMusic play the track from the beginning.
	 */
	private void stopMusic() {
		if (this.musicPlayer != null && this.musicPlayer.getState() == Player.STARTED) {
			try {
				this.musicPlayer.stop();
				this.musicPlayer.setMediaTime(0L);
			} catch (MediaException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Picks the boss track when the transition targets 35 and the normal track otherwise; the loop
	 * count of -1 repeats it without end. Failures are printed and may leave musicPlayer null,
	 * which startMusic and stopMusic tolerate.
	 */
	private void loadMusic() {
		String filename;
		if (this.nextStateCode == 35) {
			filename = "/boss.mid";
		} else {
			filename = "/bg.mid";
		}

		InputStream midiStream = this.getClass().getResourceAsStream(filename);

		try {
			this.musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
			this.musicPlayer.realize();
			this.musicPlayer.prefetch();
			this.musicPlayer.setLoopCount(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Closing releases the player's resources, and null makes startMusic and stopMusic skip it
	 * until loadMusic runs again.
	 */
	private void releaseMusic() {
		if (this.musicPlayer != null) {
			this.musicPlayer.close();
			this.musicPlayer = null;
		}
	}

	/**
	 * Reads byte 0 into savedStage and byte 1 into loadedStep; with no record both fields keep
	 * their values. Synchronized with saveSettings on the canvas, since the loader threads and the
	 * game thread both call them.
	 */
	public final synchronized void loadSettings() {
		byte[] data = readWriteRecord(true, null, "Gunsms");
		if (data != null) {
			this.savedStage = data[0];
			this.loadedStep = data[1];
		}

	}

	/**
	 * Writes both bytes as one record, replacing the whole store.
	 */
	public final synchronized void saveSettings() {
		byte[] data = new byte[]{this.savedStage, this.loadedStep};
		readWriteRecord(false, data, "Gunsms");
	}

	/**
	 * Reads or writes record 1 of the named store, with errors swallowed. A write deletes the
	 * store first, so it normally takes the addRecord path on the fresh store. A read opens with
	 * create, so a missing store becomes an empty one and null is returned.
	 */
	private static byte[] readWriteRecord(boolean isRead, byte[] data, String storeName) {
		if (data == null && !isRead) {
			return null;
		} else {
			byte[] result = null;
			// a write recreates the store from scratch
			if (!isRead) {
				try {
					RecordStore.deleteRecordStore(storeName);
				} catch (Exception e) {
				}
			}

			try {
				RecordStore store = RecordStore.openRecordStore(storeName, true);
				if (store.getNumRecords() == 0) {
					if (!isRead) {
						store.addRecord(data, 0, data.length);
					}
				} else if (isRead) {
					result = store.getRecord(1);
				} else {
					store.setRecord(1, data, 0, data.length);
				}

				store.closeRecordStore();
			} catch (Exception e) {
			}

			return result;
		}
	}

	/**
	 * Static accessors let the loader threads reach private members through a canvas reference.
	 */
	static int getStage(GunCanvas canvas) {
		return canvas.stage;
	}

	static boolean isSoundOn(GunCanvas canvas) {
		return canvas.soundOn;
	}

	static void startMusicOf(GunCanvas canvas) {
		canvas.startMusic();
	}
}
