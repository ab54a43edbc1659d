/*
 * Gives the tests one MIDlet in this JVM and a way to run a second, fresh one, both on the same
 * record-store folder. start must come first: it points user.home at a new temporary folder, so
 * each test class begins on an empty store, and nextStart reuses that folder. The key and wait
 * helpers then steer the running MIDlet through MIDletBridge and poll its state.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet from the project's JAD in MicroEmulator's headless host, in this JVM, with its
 * record store in files under a new home folder, and sends it keys the way a phone does.
 */
public class Host {
	/**
	 * Key codes handed to the emulator's display; STAR is the character code of '*'.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;
	static File home;

	static digdug start() throws Exception {
		home = Files.createTempDirectory("digdug").toFile();
		System.setProperty("user.home", home.getPath());
		return launch();
	}

	static digdug launch() {
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", "src/main/jad/digdug.jad", "digdug"});
		return (digdug) MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Starts the MIDlet again in a JVM of its own on the same record store, picks the language
	 * it preselects and answers "preselected highScore round soundFlag" once the title shows.
	 */
	static String nextStart() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + home, "-Djava.awt.headless=true", "NextStart").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line, found = null;
		while ((line = out.readLine()) != null) if (line.startsWith("NEXT ")) found = line.substring(5);
		p.waitFor();
		return found;
	}

	static byte[] record() throws Exception {
		// false means the store is not created, so this throws if the MIDlet has not saved yet.
		RecordStore store = RecordStore.openRecordStore("DIGDUG", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	static void hold(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
	}

	static void release(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	static void press(int code) throws Exception {
		hold(code);
		// Each press lasts 120 ms and is followed by another 120 ms, so the game's loop has time
		// to see the key go down and then up.
		Thread.sleep(120);
		release(code);
		Thread.sleep(120);
	}

	static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			// The condition is checked before the deadline, so one that is already true passes at
			// once. Otherwise it is polled every 5 ms and fails with the given text once ms have
			// passed.
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	static void waitPhase(int phase, long ms) throws Exception {
		waitFor("phase " + phase, ms, () -> digdug.gameVars[16] == phase);
	}
}
