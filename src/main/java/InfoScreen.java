/*
 * Wraps the text of two pages to the screen once, then scrolls and draws one page at a time.
 * layout must run after pages is filled and before handleKeys or paint, because both read lines,
 * font and height from it. page picks the page to show, and scrollPos is how far that page has
 * moved up, in pixels.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Pages of text that scroll: page 0 the instructions, page 1 about. A line that starts with %C% is
 * centred, the marker not drawn. layout wraps every page to the screen width.
 */
public class InfoScreen {
	public static String[][] pages = new String[2][];
	public static int textColor;
	public static int page, scrollPos;

	static String[][] lines = new String[2][];
	static Font font;
	static int height;

	public static void layout(Font f, int w, int h) {
		font = f;
		height = h;
		for (int p = 0; p < pages.length; p++) {
			Vector wrapped = new Vector();
			for (int n = 0; n < pages[p].length; n++) {
				String text = pages[p][n];
				// The marker is taken off before wrapping, so it adds no width, and is put back on
				// every piece, so each wrapped part of a centred text stays centred.
				String marker = text.startsWith("%C%") ? "%C%" : "";
				text = text.substring(marker.length());
				// each line takes the most words that fit; a word wider than the screen is cut
				do {
					int end = text.length();
					// end falls back to the last space before it, or by one character when no
					// space is left. It stops at 1, so every pass takes at least one character,
					// and an empty text gives one blank line.
					while (end > 1 && font.stringWidth(text.substring(0, end)) > w - 8) {
						int space = text.lastIndexOf(' ', end - 1);
						end = space > 0 ? space : end - 1;
					}
					wrapped.addElement(marker + text.substring(0, end));
					text = text.substring(end).trim();
				} while (text.length() > 0);
			}
			lines[p] = new String[wrapped.size()];
			wrapped.copyInto(lines[p]);
		}
	}

	/**
	 * Up and down, held, scroll the page 2 px a frame, from its top to where its end shows.
	 */
	public static void handleKeys(int heldKeys) {
		int end = lines[page].length * font.getHeight() + 8 - height;
		if ((heldKeys & GameCanvas.UP_PRESSED) != 0) scrollPos -= 2;
		if ((heldKeys & GameCanvas.DOWN_PRESSED) != 0) scrollPos += 2;
		if (scrollPos > end) scrollPos = end;
		if (scrollPos < 0) scrollPos = 0;
	}

	public static void paint(Graphics g, int w, int h) {
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(textColor);
		g.setFont(font);
		int y = 4 - scrollPos;
		for (int n = 0; n < lines[page].length; n++, y += font.getHeight()) {
			String line = lines[page][n];
			if (line.startsWith("%C%")) g.drawString(line.substring(3), w >> 1, y, Graphics.HCENTER | Graphics.TOP);
			else g.drawString(line, 4, y, Graphics.LEFT | Graphics.TOP);
		}
	}
}
