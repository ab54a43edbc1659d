/*
 * Walks through one game with tests that must run in name order, each starting where the last left
 * the shared MIDlet. The tests drive it both with keys and by writing straight into its state:
 * vars is the game's own variable array, so placing enemies, clearing them or setting the score
 * changes the running game. d_ leaves sound off, and f_ then finds that in the next start's line.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * One start of the MIDlet that plays: a round, a rock, the next round, game over and a new high
 * score, then the pause menu of a new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static digdug game;
	/**
	 * The same array as digdug.gameVars, not a copy.
	 */
	static int[] vars = digdug.gameVars;

	@BeforeClass
	public static void start() throws Exception {
		game = Host.start();
		Host.waitFor("language menu", 5000, () -> MenuScreen.items[0] != null);
		Host.press(Host.FIRE);
		Host.waitPhase(3, 10000);
	}

	static void waitRoundBuilt(int round) throws Exception {
		Host.waitFor("round " + round, 10000, () -> vars[16] == 8 && vars[40] == round && vars[17] == 4);
	}

	static void clearEnemiesBut(int kept) {
		// Setting slot 3 to 0 clears an enemy, and vars[49] is set to match the count kept, 1 or
		// 0.
		for (int n = 0; n < 8; n++) if (n != kept) game.enemies[n][3] = 0;
		vars[49] = kept < 0 ? 0 : 1;
	}

	@Test
	public void a_styleIsStoredAndTheRoundIsLaidOut() throws Exception {
		// The style chosen with DOWN is checked in vars[65] before FIRE starts round 1. The same
		// value must then be in saveData[8] and in byte 8 of the stored record.
		Host.press(Host.DOWN);
		assertEquals(1, vars[65]);
		Host.press(Host.FIRE);
		waitRoundBuilt(1);
		assertEquals(1, game.saveData[8]);
		assertEquals(1, Host.record()[8]);
		assertEquals(5, vars[62]);
		assertNotNull(game.stageImage);
		// enemyStarts holds three values per enemy and rockStarts two per rock, so dividing each
		// length gives the count that was laid out.
		assertEquals(digdug.enemyStarts[0].length / 3, vars[49]);
		int rocks = 0;
		for (int r = 0; r < 5; r++) if (game.rocks[r][2] == 1) rocks++;
		assertEquals(digdug.rockStarts[0].length / 2, rocks);
	}

	@Test
	public void b_stepsInTunnelsKeepTheSubStepRemainder() throws Exception {
		assertEquals(0, vars[18]);
		// The phase is moved to 16 while the test calls updatePhase itself 20 times on a throwaway
		// Graphics, and is then set back to 8.
		vars[16] = 16;
		Thread.sleep(200);
		vars[24] = 88;
		vars[25] = 0;
		vars[26] = vars[33] = 2;
		vars[30] = 0;
		vars[55] = 4;
		Graphics g = Image.createImage(176, 220).getGraphics();
		// 80 a frame in tunnels: 6 steps of 4 in 20 frames
		for (int frame = 0; frame < 20; frame++) game.gameCanvas.updatePhase(g);
		vars[16] = 8;
		// 88 less six steps of 4 gives 64.
		assertEquals(64, vars[24]);
	}

	@Test
	public void c_playerDigsAndScoresAndPumpsAnEnemyUntilItPops() throws Exception {
		Host.waitFor("play", 10000, () -> vars[18] == 3);
		int[] enemy = game.enemies[0];
		Host.waitFor("the enemy at the far end of its tunnel", 5000, () -> enemy[0] <= 8 && enemy[2] == 2 && enemy[3] == 2);
		Host.hold(Host.LEFT);
		Host.waitFor("the tunnels joined", 3000, () -> vars[24] <= 40);
		Host.release(Host.LEFT);
		int score = vars[39];
		// FIRE is held for 500 ms at a time, up to ten times, and is kept held once vars[27]
		// reaches 4, until the pop is seen.
		for (int tries = 0; tries < 10 && vars[27] != 4; tries++) {
			Host.hold(Host.FIRE);
			Thread.sleep(500);
			if (vars[27] != 4) Host.release(Host.FIRE);
		}
		Host.waitFor("the enemy popped", 5000, () -> enemy[3] >= 7);
		assertEquals("the pop sound", 4, game.player.current);
		Host.release(Host.FIRE);
		assertEquals(score + digdug.monsterScores[1], vars[39]);

		score = vars[39];
		Host.hold(Host.DOWN);
		Host.waitFor("dug down", 5000, () -> vars[25] >= 104);
		Host.release(Host.DOWN);
		assertTrue(vars[39] > score);
		// Digging down must raise the score, and only in multiples of 10.
		assertEquals(0, (vars[39] - score) % 10);
	}

	@Test
	public void d_starSwitchesSoundOffAndOn() throws Exception {
		Host.press(Host.STAR);
		assertEquals(0, game.saveData[0]);
		assertFalse(game.player.enabled);
		Host.press(Host.STAR);
		assertEquals(1, game.saveData[0]);
		assertTrue(game.player.enabled);
		// The third press leaves sound off, with saveData[0] at 0, for the tests that follow.
		Host.press(Host.STAR);
	}

	@Test
	public void e_rockFreedFromBelowCrushesAndTheRoundClears() throws Exception {
		int[] enemy = game.enemies[1];
		int[] rock = game.rocks[0];
		clearEnemiesBut(1);
		enemy[3] = 1;
		enemy[0] = 144;
		enemy[1] = 152;
		// up into the enemy's old tunnel, then right along it, under the rock at (96, 56)
		Host.hold(Host.UP);
		Host.waitFor("up", 3000, () -> vars[25] <= 76);
		Host.release(Host.UP);
		Host.hold(Host.RIGHT);
		Host.waitFor("the rock wobbles", 10000, () -> rock[2] == 2);
		// Once the rock wobbles, the enemy is moved to (96, 72), 16 px below the rock at (96, 56),
		// so the falling rock meets it. rock[4] is then expected at 1.
		enemy[0] = 96;
		enemy[1] = 72;
		Host.waitFor("past the rock", 3000, () -> vars[24] >= 120);
		Host.release(Host.RIGHT);
		int score = vars[39];
		Host.waitFor("the rock crushed", 3000, () -> rock[2] == 5);
		assertEquals(1, rock[4]);
		Host.waitFor("the crush scored", 3000, () -> vars[49] == 0);
		assertEquals(score + digdug.crushScores[0], vars[39]);
		waitRoundBuilt(2);
		assertEquals(digdug.enemyStarts[1].length / 3, vars[49]);
		assertEquals(13, game.tileMap[12][9]);
	}

	@Test
	public void f_lastLifeLostEndsTheGameAndStoresTheHighScore() throws Exception {
		Host.waitFor("play", 10000, () -> vars[18] == 3);
		// Clearing every enemy ends round 2, so round 3 is built next.
		clearEnemiesBut(-1);
		waitRoundBuilt(3);
		Host.waitFor("play", 10000, () -> vars[18] == 3);
		// With vars[23] at 0 and enemy 0 put on the player's position, the game must end. The
		// score of 12340 must be stored big-endian in bytes 1 to 4, and round 3 in bytes 5 and 6.
		vars[23] = 0;
		vars[39] = 12340;
		int[] enemy = game.enemies[0];
		enemy[0] = vars[24];
		enemy[1] = vars[25];
		Host.waitFor("the new high score", 10000, () -> vars[17] == 7);
		byte[] record = Host.record();
		assertEquals(12340, (record[1] & 0xFF) << 24 | (record[2] & 0xFF) << 16 | (record[3] & 0xFF) << 8 | record[4] & 0xFF);
		assertEquals(3, record[5] << 8 | record[6]);
		Host.waitPhase(3, 15000);
		assertEquals(12340, vars[3]);
		// The next start must preselect English (0), load the high score and the round, and have
		// sound off from d_.
		assertEquals("0 12340 3 0", Host.nextStart());
	}

	@Test
	public void g_pauseMenuLeadsToItsPagesAndQuits() throws Exception {
		Host.press(Host.FIRE);
		Host.waitFor("a new game", 10000, () -> vars[16] == 8 && vars[17] == 4);
		Host.press(Host.SOFT_LEFT);
		// Phase 9 is the pause menu, menu 3, with no sound current. FIRE on its first item returns
		// to play at phase 8, and hideNotify pauses the game again.
		Host.waitPhase(9, 2000);
		assertEquals(3, MenuScreen.menuId);
		assertEquals(-1, game.player.current);
		Host.press(Host.FIRE);
		Host.waitPhase(8, 2000);
		game.gameCanvas.hideNotify();
		Host.waitPhase(9, 2000);
		// DOWN then FIRE opens menu 2 at phase 10. Its three items lead to phases 11, 12 and 13,
		// and the left soft key brings each page back to 10.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitPhase(10, 2000);
		assertEquals(2, MenuScreen.menuId);
		Host.press(Host.FIRE);
		Host.waitPhase(11, 2000);
		Host.press(Host.SOFT_LEFT);
		Host.waitPhase(10, 2000);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitPhase(12, 2000);
		Host.press(Host.SOFT_LEFT);
		Host.waitPhase(10, 2000);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitPhase(13, 2000);
		assertEquals(4, MenuScreen.menuId);
		// NO at the quit question returns to menu 2. FIRE there asks again, and a further FIRE
		// leaves for the title at phase 3.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitPhase(10, 2000);
		Host.press(Host.FIRE);
		Host.waitPhase(13, 2000);
		Host.press(Host.FIRE);
		Host.waitPhase(3, 5000);
	}
}
