import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet from the project's JAD in MicroEmulator's headless host, in this JVM, and
 * sends it keys the way a phone does.
 */
public class Host {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;

	static digdug start() {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "src/main/jad/digdug.jad", "digdug"});
		return (digdug) MIDletBridge.getCurrentMIDlet();
	}

	static void hold(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
	}

	static void release(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	static void press(int code) throws Exception {
		hold(code);
		Thread.sleep(120);
		release(code);
		Thread.sleep(120);
	}

	static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static void waitPhase(int phase, long ms) throws Exception {
		waitFor("phase " + phase, ms, () -> digdug.gameVars[16] == phase);
	}
}
