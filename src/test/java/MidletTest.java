import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts GunMidlet headless in the emulator once for each test class (each runs in a JVM of its
 * own). A test then makes a canvas of its own on that MIDlet.
 */
public abstract class MidletTest {
	static GunMidlet midlet;
	GunCanvas canvas;

	interface Condition {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void startMidlet() {
		if (midlet == null) {
			Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GunMidlet"});
			midlet = (GunMidlet)MIDletBridge.getCurrentMIDlet();
		}
	}

	@Before
	public void clearSaves() {
		SmsPayment.setPaid(false);
		for (String name : new String[]{"Gun", "Gunsms"}) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
				// not there
			}
		}
	}

	@After
	public void idle() {
		if (this.canvas != null) {
			this.canvas.state = 0;
		}
	}

	/**
	 * A canvas in play on the stage, its opening text closed, with no game thread: the test runs
	 * the parts of each frame itself.
	 */
	GunCanvas stage(int stage) throws Exception {
		this.canvas = new GunCanvas(midlet);
		set("stage", stage);
		this.canvas.playerTank.reset();
		call("startGame");
		this.canvas.state = 30;
		this.canvas.textOpen = false;
		return this.canvas;
	}

	/**
	 * A canvas with its game thread, taken from the cover to the menu.
	 */
	GunCanvas live() throws Exception {
		this.canvas = new GunCanvas(midlet);
		this.canvas.startThread();
		this.canvas.keyPressed(53);
		waitFor(() -> this.canvas.state == 60);
		return this.canvas;
	}

	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void saveStage(int stage) throws Exception {
		RecordStore store = RecordStore.openRecordStore("Gun", true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeInt(stage);
		store.addRecord(bytes.toByteArray(), 0, 4);
		store.closeRecordStore();
	}

	static int savedStage() throws Exception {
		RecordStore store = RecordStore.openRecordStore("Gun", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data[3];
	}

	Object get(String name) throws Exception {
		Field field = GunCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(this.canvas);
	}

	void set(String name, Object value) throws Exception {
		Field field = GunCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(this.canvas, value);
	}

	void call(String name) throws Exception {
		Method method = GunCanvas.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(this.canvas);
	}
}
