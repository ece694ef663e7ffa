/*
 * Starts the midlet and follows it from the cover screen (state 5) to the menu (state 60), where
 * moving the cursor wraps at both ends and choosing the last entry shuts the midlet down.
 */
import javax.microedition.lcdui.Display;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends MidletTest {
	@Test
	public void anyKeyLeavesTheCoverForTheMenuAndItsLastEntryExits() throws Exception {
		waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof GunCanvas);
		this.canvas = (GunCanvas)Display.getDisplay(midlet).getCurrent();
		assertEquals(5, this.canvas.state);
		this.canvas.keyPressed(42);
		waitFor(() -> this.canvas.state == 60);
		assertEquals(1, this.canvas.menuIndex);
		// up from the first entry wraps to the last, 退出游戏
		this.canvas.keyPressed(-1);
		assertEquals(4, this.canvas.menuIndex);
		this.canvas.keyPressed(-6);
		assertEquals(1, this.canvas.menuIndex);
		this.canvas.keyPressed(-1);
		this.canvas.keyPressed(-20);
		// Shutting down shows up as the test's midlet field turning null.
		waitFor(() -> get("midlet") == null);
	}
}
