/*
 * Calls MenuScreen.handleKeys directly on a three-item menu, with no display. UP at the first item
 * and DOWN at the last leave the selection where it is, and FIRE answers true without moving it.
 */
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class MenuScreenTest {
	@Test
	public void selectionStaysWithinTheMenuAndFireAnswers() {
		// init allocates items before one is set.
		MenuScreen.init(6);
		MenuScreen.items[2] = new String[] {"HOW TO PLAY", "INSTRUCTIONS", "QUIT GAME"};
		MenuScreen.menuId = 2;
		MenuScreen.selected = 0;
		assertFalse(MenuScreen.handleKeys(GameCanvas.UP_PRESSED));
		assertEquals(0, MenuScreen.selected);
		MenuScreen.handleKeys(GameCanvas.DOWN_PRESSED);
		MenuScreen.handleKeys(GameCanvas.DOWN_PRESSED);
		assertFalse(MenuScreen.handleKeys(GameCanvas.DOWN_PRESSED));
		assertEquals(2, MenuScreen.selected);
		MenuScreen.handleKeys(GameCanvas.UP_PRESSED);
		assertEquals(1, MenuScreen.selected);
		assertTrue(MenuScreen.handleKeys(GameCanvas.FIRE_PRESSED));
		assertEquals(1, MenuScreen.selected);
	}
}
