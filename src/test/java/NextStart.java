/**
 * The MIDlet's next start, run by Host.nextStart in a JVM of its own.
 */
public class NextStart {
	public static void main(String[] args) throws Exception {
		digdug game = Host.launch();
		Host.waitFor("language menu", 10000, () -> MenuScreen.items[0] != null);
		// Read before FIRE picks it. The printed line holds this value, then the high score, the
		// round and the sound flag.
		int preselected = MenuScreen.selected;
		Host.press(Host.FIRE);
		Host.waitPhase(3, 15000);
		System.out.println("NEXT " + preselected + " " + digdug.gameVars[3] + " " + digdug.gameVars[4] + " " + game.saveData[0]);
		System.exit(0);
	}
}
