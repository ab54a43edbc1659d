import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
	@Test
	public void languageMenuThenFrenchTitle() throws Exception {
		digdug game = Host.start();
		Host.waitFor("language menu", 5000, () -> MenuScreen.items[0] != null);
		assertEquals(0, digdug.gameVars[16]);
		assertEquals(0, MenuScreen.menuId);
		assertArrayEquals(new Object[] {"ENGLISH", "FRAN\u00c7AIS"}, MenuScreen.items[0]);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.waitPhase(3, 10000);
		assertEquals("QUITTER", game.strings.exitLabel);
		assertEquals("OUI", MenuScreen.items[5][0]);
		assertTrue(digdug.gameVars[3] >= 10000);
	}
}
