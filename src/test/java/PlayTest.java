/*
 * Plays the game through a canvas with its own game thread, sending key codes and waiting on the
 * state number between steps. newGame and loadSave both reach state 30 from the menu; the tests
 * check help paging, the sound option, a loaded save, pause, continue, the continue and trial
 * dialogs, and the last stage's end. Each test begins with the saves cleared and SmsPayment
 * unpaid, as MidletTest sets up.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The game played through a canvas with its game thread, as the MIDlet runs it.
 */
public class PlayTest extends MidletTest {
	/**
	 * Key -20 is pressed twice from the menu, with a wait after each press: first for state 20,
	 * then for state 30.
	 */
	private void newGame() throws Exception {
		live();
		this.canvas.keyPressed(-20);
		waitFor(() -> this.canvas.state == 20);
		this.canvas.keyPressed(-20);
		waitFor(() -> this.canvas.state == 30);
	}

	/**
	 * The record is written before live builds the canvas, so the menu finds the save; state 20
	 * must then carry the saved stage.
	 */
	private void loadSave(int stage) throws Exception {
		saveStage(stage);
		live();
		this.canvas.keyPressed(-20);
		this.canvas.keyPressed(-6);
		// One -6 press after -20 must land on index 6, and the assertion stops the test there if
		// the menu order differs.
		assertEquals(6, this.canvas.menuIndex);
		this.canvas.keyPressed(-20);
		waitFor(() -> this.canvas.state == 20);
		assertEquals(stage, get("stage"));
		this.canvas.keyPressed(-20);
		waitFor(() -> this.canvas.state == 30);
	}

	private int musicState() throws Exception {
		// STARTED means the music plays and PREFETCHED that it is stopped.
		return ((Player)get("musicPlayer")).getState();
	}

	@Test
	public void helpPagesWrapBothWaysAndBackReturnsToTheMenu() throws Exception {
		live();
		this.canvas.keyPressed(-6);
		this.canvas.keyPressed(-6);
		this.canvas.keyPressed(-20);
		assertEquals(2, get("subMenuState"));
		int last = ((Integer)get("lastTextPage")).intValue();
		// the last page holds a line
		assertTrue(last > 0 && last * 4 < ((String[])get("textLines")).length);
		// From page 0, key -1 wraps to the last page, and -6 from the last page wraps back to 0.
		this.canvas.keyPressed(-1);
		assertEquals(last, get("menuPage"));
		this.canvas.keyPressed(-6);
		assertEquals(0, get("menuPage"));
		this.canvas.keyPressed(-22);
		assertEquals(0, get("subMenuState"));
	}

	@Test
	public void newGameShowsTheFirstTitleThenItsTextWhichFirePagesAndCloses() throws Exception {
		newGame();
		assertEquals(0, get("stage"));
		assertTrue(this.canvas.textOpen);
		// At most ten presses, so a text that never closes fails the assertion instead of looping.
		for (int i = 0; i < 10 && this.canvas.textOpen; ++i) {
			this.canvas.keyPressed(-20);
		}

		assertFalse(this.canvas.textOpen);
		waitFor(() -> musicState() == Player.STARTED);
	}

	@Test
	public void soundSwitchedOffInTheOptionsPlaysNoMusic() throws Exception {
		live();
		this.canvas.keyPressed(-6);
		this.canvas.keyPressed(-20);
		this.canvas.keyPressed(-6);
		this.canvas.keyPressed(-20);
		assertFalse(((Boolean)get("soundOn")).booleanValue());
		this.canvas.keyPressed(-1);
		this.canvas.keyPressed(-20);
		waitFor(() -> this.canvas.state == 20);
		this.canvas.keyPressed(-20);
		waitFor(() -> this.canvas.state == 30);
		// The pause gives the thread time to start the music; PREFETCHED afterwards shows it never
		// started.
		Thread.sleep(300);
		assertEquals(Player.PREFETCHED, musicState());
	}

	@Test
	public void theAutosaveIsPlayedFromItsTitle() throws Exception {
		loadSave(5);
		assertTrue(this.canvas.textOpen);
		// Text 10 is the opening of stage 5 in TextData.pages.
		assertEquals(10, get("textId"));
	}

	@Test
	public void pauseStopsTheMusicAndResumeStartsIt() throws Exception {
		newGame();
		this.canvas.textOpen = false;
		waitFor(() -> musicState() == Player.STARTED);
		this.canvas.keyPressed(-22);
		assertEquals(70, this.canvas.state);
		assertEquals(Player.PREFETCHED, musicState());
		this.canvas.keyPressed(-22);
		assertEquals(30, this.canvas.state);
		assertEquals(Player.STARTED, musicState());
		// hideNotify, which MIDP calls when the canvas leaves the screen, must pause the same way
		// key -22 does.
		this.canvas.hideNotify();
		assertEquals(70, this.canvas.state);
		assertEquals(Player.PREFETCHED, musicState());
	}

	@Test
	public void continueFromTheMenuResumesTheKeptGameAndRedrawsIt() throws Exception {
		newGame();
		this.canvas.textOpen = false;
		Object tank = this.canvas.playerTank;
		// The same instances must come back after the resume, which shows the game was kept and
		// not loaded again.
		Object scenery = this.canvas.offscreenObjects.elementAt(0);
		this.canvas.keyPressed(-21);
		waitFor(() -> this.canvas.state == 60);
		assertEquals(0, this.canvas.menuIndex);
		this.canvas.keyPressed(-20);
		waitFor(() -> this.canvas.state == 30);
		assertTrue(this.canvas.activeObjects.contains(tank));
		// Scenery may have moved between lists as the view scrolled, so either list will do.
		assertTrue(this.canvas.offscreenObjects.contains(scenery) || this.canvas.activeObjects.contains(scenery));
		// the scenery took back the images that leaving the game released
		assertNotNull(this.canvas.treeImages);
		this.canvas.paint(Image.createImage(176, 220).getGraphics());
	}

	@Test
	public void deathOpensTheContinueDialogWhichUnpaidStaysUntilGameOver() throws Exception {
		newGame();
		this.canvas.textOpen = false;
		// With life 0, the next PlayerTank.update adds an explosion and calls showPurchase.
		this.canvas.playerTank.life = 0;
		waitFor(() -> this.canvas.dialogOpen);
		assertEquals(2, this.canvas.dialogChoice);
		this.canvas.keyPressed(-20);
		// While unpaid, play stays at state 30 with a loader made, and the dialog must still be
		// open afterwards.
		waitFor(() -> this.canvas.state == 30 && this.canvas.loader != null);
		Thread.sleep(200);
		assertTrue(this.canvas.dialogOpen);
		this.canvas.keyPressed(-22);
		waitFor(() -> this.canvas.state == 40);
		waitFor(() -> this.canvas.state == 60);
	}

	@Test
	public void pastStageOneTheTrialDialogStopsPlayAndComesBackAtEveryStart() throws Exception {
		loadSave(1);
		// Past stage 1 the trial dialog appears at choice 0, and stays open after a press of -20
		// while unpaid.
		this.canvas.advanceStage();
		waitFor(() -> this.canvas.state == 20);
		assertEquals(2, get("stage"));
		this.canvas.keyPressed(-20);
		waitFor(() -> this.canvas.state == 30);
		assertTrue(this.canvas.dialogOpen);
		assertEquals(0, this.canvas.dialogChoice);
		this.canvas.keyPressed(-20);
		waitFor(() -> this.canvas.state == 30);
		assertTrue(this.canvas.dialogOpen);
		// Choice 1, chosen with key -22, returns to the menu; starting the game again must open
		// the dialog once more.
		this.canvas.keyPressed(-22);
		assertEquals(1, this.canvas.dialogChoice);
		this.canvas.keyPressed(-20);
		waitFor(() -> this.canvas.state == 60);
		this.canvas.keyPressed(-20);
		this.canvas.keyPressed(-6);
		this.canvas.keyPressed(-20);
		waitFor(() -> this.canvas.state == 20);
		this.canvas.keyPressed(-20);
		waitFor(() -> this.canvas.state == 30);
		assertTrue(this.canvas.dialogOpen);
		assertEquals(0, this.canvas.dialogChoice);
	}

	@Test
	public void theLastChapterTextLeadsToTheWinThenTheMenu() throws Exception {
		loadSave(8);
		// After stage 8, text 14 opens; paging through states 30 and 45 must reach state 50, with
		// textLines cleared, and then the menu.
		this.canvas.advanceStage();
		assertEquals(14, get("textId"));
		while (this.canvas.state == 30) {
			this.canvas.keyPressed(-20);
		}

		waitFor(() -> this.canvas.state == 45);
		while (this.canvas.state == 45) {
			this.canvas.keyPressed(-20);
		}

		waitFor(() -> this.canvas.state == 50);
		assertSame(null, get("textLines"));
		waitFor(() -> this.canvas.state == 60);
	}
}
