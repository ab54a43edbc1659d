/*
 * Follows one start through its first screens, with tests that run in name order on the shared
 * MIDlet. a_ picks French, which the later steps and the next start depend on, and d_ must come
 * last because it ends the MIDlet. Phases are read from gameVars[16], and the menu shown from
 * MenuScreen.menuId.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * One start of the MIDlet, from the language menu to the exit question.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	static digdug game;

	@BeforeClass
	public static void start() throws Exception {
		game = Host.start();
	}

	@Test
	public void a_languageMenuThenSplashThenTitle() throws Exception {
		Host.waitFor("language menu", 5000, () -> MenuScreen.items[0] != null);
		// On a fresh store the language menu is phase 0 and menu 0.
		assertEquals(0, digdug.gameVars[16]);
		assertEquals(0, MenuScreen.menuId);
		assertArrayEquals(new Object[] {"ENGLISH", "FRAN\u00c7AIS"}, MenuScreen.items[0]);
		// DOWN picks the second language, so every text after this is French.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitPhase(2, 5000);
		assertNotNull(game.namcoLogo);
		Host.waitPhase(3, 5000);
		assertEquals("QUITTER", game.strings.exitLabel);
		assertEquals("OUI", MenuScreen.items[5][0]);
		assertTrue(digdug.gameVars[3] >= 10000);
		assertNotNull(game.titleLogo);
	}

	@Test
	public void b_dataTablesAtTheSizesTheCodeIndexes() {
		// Each table is checked at the length the game indexes, with fifteen entries in each level
		// table.
		assertEquals(15, digdug.levelLayouts.length);
		assertEquals(15, digdug.enemyStarts.length);
		assertEquals(15, digdug.rockStarts.length);
		assertEquals(3, digdug.enemyScripts.length);
		assertEquals(14, digdug.tileDrawCommands.length);
		assertEquals(8, digdug.enemySpeeds.length);
		for (short[] row : digdug.enemySpeeds) assertEquals(15, row.length);
		for (int i = 0; i < 15; i++) {
			int enemies = digdug.enemyStarts[i].length / 3;
			assertTrue(enemies >= 2 && enemies <= 8);
			assertTrue(digdug.rockStarts[i].length / 2 <= 5);
		}
		byte[][] fourByDirection = {digdug.dirDx, digdug.dirDy, digdug.probe1Dx, digdug.probe1Dy, digdug.probe2Dx, digdug.probe2Dy,
				digdug.probe1Tile, digdug.probe2Tile};
		for (byte[] table : fourByDirection) assertEquals(4, table.length);
		// Each size pairs with the table at the same place in rest.
		int[] sizes = {8, 8, 16, 15, 10, 15, 18, 8, 8, 18, 23};
		byte[][] rest = {digdug.rockFallLeftTiles, digdug.rockFallRightTiles, digdug.enemyInitialModes, digdug.fireChances, digdug.enemyKinds,
				digdug.enemyCooldowns, digdug.fruitFrames, digdug.scoreSprites, digdug.crushSprites, digdug.fruitScoreSprites, digdug.bonusThresholds};
		for (int i = 0; i < sizes.length; i++) assertEquals(sizes[i], rest[i].length);
		assertEquals(8, digdug.monsterScores.length);
		assertEquals(8, digdug.crushScores.length);
		assertEquals(18, digdug.fruitScores.length);
		// 146 rectangles of four values each.
		assertEquals(146 * 4, digdug.spriteRects.length);
	}

	@Test
	public void c_titleMenuPagesAndBack() throws Exception {
		Host.press(Host.SOFT_LEFT);
		Host.waitPhase(4, 2000);
		assertEquals(1, MenuScreen.menuId);
		Host.press(Host.FIRE);
		Host.waitPhase(6, 2000);
		Host.press(Host.SOFT_LEFT);
		Host.waitPhase(4, 2000);

		// instructions: every line fits the screen, and scrolling stays within the page
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitPhase(7, 2000);
		assertEquals(0, InfoScreen.page);
		// Lines must fit the same margin that InfoScreen.layout wraps to, w - 8. More lines than
		// texts shows that some of them were wrapped.
		for (String line : InfoScreen.lines[0]) assertTrue(line, InfoScreen.font.stringWidth(line) <= game.screenWidth - 8);
		assertTrue(InfoScreen.lines[0].length > InfoScreen.pages[0].length);
		// The same bound InfoScreen.handleKeys clamps to. Holding the key 200 ms more after
		// reaching it shows that scrolling stops there.
		int end = InfoScreen.lines[0].length * InfoScreen.font.getHeight() + 8 - game.screenHeight;
		Host.hold(Host.DOWN);
		Host.waitFor("scrolled to the end", 5000, () -> InfoScreen.scrollPos == end);
		Thread.sleep(200);
		Host.release(Host.DOWN);
		assertEquals(end, InfoScreen.scrollPos);
		Host.hold(Host.UP);
		Host.waitFor("scrolled to the top", 5000, () -> InfoScreen.scrollPos == 0);
		Thread.sleep(200);
		Host.release(Host.UP);
		assertEquals(0, InfoScreen.scrollPos);
		Host.press(Host.SOFT_LEFT);
		Host.waitPhase(4, 2000);

		// about: name, vendor and version from the JAD, centred
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitPhase(7, 2000);
		assertEquals(1, InfoScreen.page);
		// The lines keep their %C% marker, which only paint removes.
		assertArrayEquals(new String[] {"%C%Digger", "%C%Example Games", "%C%VERSION 1.0.0"}, InfoScreen.lines[1]);
		Host.press(Host.SOFT_LEFT);
		Host.waitPhase(4, 2000);
		// The second left soft key leaves the title menu for the title at phase 3.
		Host.press(Host.SOFT_LEFT);
		Host.waitPhase(3, 2000);
	}

	@Test
	public void d_exitQuestionNoThenYesSavesAndEnds() throws Exception {
		Host.press(Host.SOFT_RIGHT);
		Host.waitPhase(5, 2000);
		assertEquals(5, MenuScreen.menuId);
		// NO, the second item, closes the question; FIRE on a second opening ends the MIDlet.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitPhase(3, 2000);
		Host.press(Host.SOFT_RIGHT);
		Host.waitPhase(5, 2000);
		Host.press(Host.FIRE);
		Host.waitFor("the MIDlet to end", 2000, () -> game.gameCanvas.stopped);
		// Byte 7 of the record is 1 after the exit, and the next start preselects 1, the French
		// chosen in a_.
		assertEquals(1, Host.record()[7]);
		assertEquals("1", Host.nextStart().split(" ")[0]);
	}
}
