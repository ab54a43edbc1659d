/**
 * The game's texts in one language, "en" or "fr" (any other code gives English). The constructor
 * also fills the menus' items and titles and the instructions page in that language.
 */
public class Strings {
	/**
	 * Labels read by code outside this class. Both branches set the same fields, so every field is
	 * filled whichever language is picked.
	 */
	String startLabel, selectLabel, backLabel, exitLabel;
	String loadingText, highScoreLabel, pressStart, styleName0, styleName1;
	String readyText, gameOverText, newHighScore;
	String helpHeading1, helpHeading2, helpText2, helpHeading3, helpText3, helpFooter;
	// up, left, right and down
	String[] helpLines;

	/**
	 * MenuScreen.init must have run with at least six menus first, because this writes items 1 to
	 * 5 and titles 4 and 5. code is compared with equals, so a null code throws
	 * NullPointerException. Menu 0, the other titles and InfoScreen page 1 are left as they were.
	 */
	public Strings(String code) {
		if (code.equals("fr")) {
			startLabel = "MENU";
			selectLabel = "PAUSE";
			backLabel = "RETOUR";
			exitLabel = "QUITTER";
			loadingText = "CHARGEMENT";
			highScoreLabel = "RECORD";
			pressStart = "APPUYEZ SUR FEU";
			styleName0 = "CLASSIQUE";
			styleName1 = "MODERNE";
			readyText = "PR\u00caT !";
			gameOverText = "PARTIE FINIE";
			newHighScore = "NOUVEAU RECORD";
			helpHeading1 = "SE D\u00c9PLACER";
			helpLines = new String[] {"HAUT", "GAUCHE", "DROITE", "BAS"};
			helpHeading2 = "ATTAQUER";
			helpText2 = "FEU : POMPE";
			helpHeading3 = "ROCHERS";
			helpText3 = "CREUSER DESSOUS";
			helpFooter = "SON : [*]";
			// Menus 1 and 2 share their first two items and differ only in the last. The layout
			// methods measure whatever texts are there when they run, so they must run after this
			// constructor for the widths and wrapped lines to match the language.
			MenuScreen.items[1] = new String[] {"COMMENT JOUER", "INSTRUCTIONS", "\u00c0 PROPOS"};
			MenuScreen.items[2] = new String[] {"COMMENT JOUER", "INSTRUCTIONS", "QUITTER LA PARTIE"};
			MenuScreen.items[3] = new String[] {"CONTINUER", "MENU"};
			MenuScreen.items[4] = new String[] {"OUI", "NON"};
			MenuScreen.items[5] = new String[] {"OUI", "NON"};
			// Only menus 4 and 5 get a title, so only those two draw a line above their items.
			MenuScreen.titles[4] = "QUITTER LA PARTIE ?";
			MenuScreen.titles[5] = "QUITTER LE JEU ?";
			// The first line carries the centring marker, and the empty string becomes one blank
			// line when InfoScreen.layout wraps the page.
			InfoScreen.pages[0] = new String[] {"%C%INSTRUCTIONS", "",
					"Creusez des tunnels avec les fl\u00e8ches et chassez les monstres.",
					"FEU lance la pompe : appuyez encore pour gonfler le monstre attrap\u00e9 jusqu'\u00e0 ce qu'il \u00e9clate.",
					"Plus il est profond, plus il rapporte.",
					"Creusez sous un rocher : il tombe et \u00e9crase ce qui est dessous.",
					"Apr\u00e8s deux rochers tomb\u00e9s, un bonus appara\u00eet au centre.",
					"Touche gauche : pause. Touche * : son."};
		} else {
			startLabel = "MENU";
			selectLabel = "PAUSE";
			backLabel = "BACK";
			exitLabel = "EXIT";
			loadingText = "LOADING";
			highScoreLabel = "HI-SCORE";
			pressStart = "PRESS FIRE";
			styleName0 = "CLASSIC";
			styleName1 = "MODERN";
			readyText = "READY!";
			gameOverText = "GAME OVER";
			newHighScore = "NEW HIGH SCORE";
			helpHeading1 = "MOVE";
			helpLines = new String[] {"UP", "LEFT", "RIGHT", "DOWN"};
			helpHeading2 = "ATTACK";
			helpText2 = "FIRE: PUMP";
			helpHeading3 = "ROCKS";
			helpText3 = "DIG UNDER THEM";
			helpFooter = "SOUND: [*]";
			MenuScreen.items[1] = new String[] {"HOW TO PLAY", "INSTRUCTIONS", "ABOUT"};
			MenuScreen.items[2] = new String[] {"HOW TO PLAY", "INSTRUCTIONS", "QUIT GAME"};
			MenuScreen.items[3] = new String[] {"CONTINUE", "MENU"};
			MenuScreen.items[4] = new String[] {"YES", "NO"};
			MenuScreen.items[5] = new String[] {"YES", "NO"};
			MenuScreen.titles[4] = "QUIT THIS GAME?";
			MenuScreen.titles[5] = "EXIT THE GAME?";
			InfoScreen.pages[0] = new String[] {"%C%INSTRUCTIONS", "",
					"Dig tunnels with the arrow keys and hunt the monsters.",
					"FIRE throws the pump: press again to inflate a caught monster until it pops.",
					"The deeper it is, the more it scores.",
					"Dig under a rock: it falls and crushes what is below.",
					"After two rocks have fallen, a bonus appears at the centre.",
					"Left soft key: pause. Key *: sound."};
		}
	}
}
