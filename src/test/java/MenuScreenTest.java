import org.junit.Test;

import static org.junit.Assert.*;

public class MenuScreenTest {
	@Test
	public void selectionStaysWithinTheMenuAndFireAnswers() {
		MenuScreen.init(6);
		MenuScreen.items[2] = new String[] {"HOW TO PLAY", "INSTRUCTIONS", "QUIT GAME"};
		MenuScreen.menuId = 2;
		MenuScreen.selected = 0;
		assertFalse(MenuScreen.handleKeys(2));
		assertEquals(0, MenuScreen.selected);
		MenuScreen.handleKeys(0x40);
		MenuScreen.handleKeys(0x40);
		assertFalse(MenuScreen.handleKeys(0x40));
		assertEquals(2, MenuScreen.selected);
		MenuScreen.handleKeys(2);
		assertEquals(1, MenuScreen.selected);
		assertTrue(MenuScreen.handleKeys(0x100));
		assertEquals(1, MenuScreen.selected);
	}
}
