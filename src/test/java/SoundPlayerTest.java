/*
 * Checks SoundPlayer with real players on three wav resources. load and loadNext build them before
 * each test, and the tests then follow current, held and times through play, pause, resume and the
 * end of a clip.
 */
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules of SoundPlayer, with real MMAPI players on the stand-in speaker.
 */
public class SoundPlayerTest {
	SoundPlayer sound = new SoundPlayer();

	@Before
	public void load() throws Exception {
		// slot 0 has no sound; slot 3 outranks the others
		sound.load(new String[] {null, "dig01.wav", "dig03.wav", "dig04.wav"}, new int[4], new int[] {1, 1, 2, 1}, new int[] {1, 1, 1, 2});
		// Slot 0 is skipped. Each call then builds one slot and answers how many named slots come
		// after it: 2, 1, 0, and 0 again once all are built.
		assertEquals(2, sound.loadNext());
		assertEquals(1, sound.loadNext());
		assertEquals(0, sound.loadNext());
		assertEquals(0, sound.loadNext());
		assertNotNull(sound.players[3]);
		sound.enable();
	}

	@Test
	public void playRestartAndPriority() throws Exception {
		// A slot with no name has no player, so play does nothing.
		sound.play(0, true);
		assertEquals(-1, sound.current);
		sound.play(1, true);
		assertEquals(1, sound.current);
		Player first = sound.players[1];
		sound.play(1, false);
		assertSame("goes on", first, sound.players[1]);
		// the stand-in speaker takes a clip at once, so the held time, not the player's, tells
		Thread.sleep(150);
		sound.pauseSound(1);
		assertTrue(sound.times[1] > 0);
		sound.play(1, true);
		assertEquals("from its start", 0, sound.times[1]);
		sound.play(3, true);
		assertEquals(3, sound.current);
		sound.play(2, true);
		assertEquals("no cut-off of a higher priority", 3, sound.current);
		// By now the clip of slot 3 has ended, and playerUpdate has cleared current.
		Thread.sleep(700);
		assertEquals("ended", -1, sound.current);
		sound.play(2, true);
		assertEquals(2, sound.current);
		sound.stopAll();
		assertEquals(-1, sound.current);
	}

	@Test
	public void pauseResumeAndOff() throws Exception {
		sound.play(1, true);
		Thread.sleep(150);
		sound.pause();
		// The second pause finds nothing current and keeps what the first one held.
		sound.pause();
		assertEquals(-1, sound.current);
		long held = sound.times[1];
		assertTrue(held > 0);
		Thread.sleep(100);
		sound.resume();
		assertEquals(1, sound.current);
		assertTrue("continues where it was held", sound.players[1].getMediaTime() >= held);
		sound.stopSound(1);
		assertEquals(0, sound.times[1]);
		sound.disable();
		sound.play(1, true);
		assertEquals(-1, sound.current);
		sound.enable();
		sound.play(1, true);
		assertEquals(1, sound.current);
	}
}
