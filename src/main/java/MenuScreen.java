/*
 * Keeps the text of several menus in shared static arrays, measures a box for each and draws and
 * steers whichever one menuId names. init must size the arrays first, items and titles must be
 * filled before layout measures them, and setCursor must give the image before paint draws a
 * selection. handleKeys moves selected, which paint highlights.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's menus, one at a time: menuId picks a row of items, selected is the highlighted one.
 * Menus 0 languages, 1 title menu, 2 pause sub-menu, 3 pause, 4 quit to the title, 5 exit the
 * game. A menu with a title (4 and 5 ask their question in it) draws it above its items.
 */
public class MenuScreen {
	public static Object[][] items;
	public static String[] titles;
	public static int menuId, selected;
	// disabledColor is the game's colour for a disabled item; none of its menus has one
	public static int titleColor, itemColor, disabledColor, selectedColor, frameColor;

	static Image cursor;
	static int cursorX, cursorY, cursorW, cursorH;
	static int[] widths;

	public static void init(int count) {
		items = new Object[count][];
		titles = new String[count];
		widths = new int[count];
	}

	public static void setCursor(Image image, int x, int y, int w, int h) {
		cursor = image;
		cursorX = x;
		cursorY = y;
		cursorW = w;
		cursorH = h;
	}

	/**
	 * Measures each menu's box: its widest line, with room for the cursor, within the screen.
	 */
	public static void layout(Font font, int w, int h) {
		for (int m = 0; m < items.length; m++) {
			int widest = titles[m] == null ? 0 : font.stringWidth(titles[m]);
			for (int n = 0; items[m] != null && n < items[m].length; n++) {
				widest = Math.max(widest, font.stringWidth(items[m][n].toString()));
			}
			// Leaves room for a cursor on each side and 12 px of margin, capped at 4 px less than
			// the screen: a widest line of 60 with an 8 px cursor gives 60 + 16 + 12 = 88.
			widths[m] = Math.min(widest + 2 * cursorW + 12, w - 4);
		}
	}

	/**
	 * Draws the current menu centred: framed over what the screen shows, or on a cleared screen.
	 */
	public static void paint(Graphics g, Font font, int w, int h, boolean framed) {
		Object[] menu = items[menuId];
		String title = titles[menuId];
		int lineHeight = font.getHeight() + 2;
		int lines = menu.length + (title == null ? 0 : 1);
		// A width of 0 means layout has not measured this menu, so the box then takes the screen
		// less 4 px.
		int boxW = widths[menuId] == 0 ? w - 4 : widths[menuId];
		// With a 12 px font each line is 14 px, so a title and two items make a box of 3 * 14 + 8
		// = 50 px, with 4 px of margin above and below.
		int boxH = lines * lineHeight + 8;
		// Shift binds looser than minus, so the box's left edge is (w - boxW) / 2.
		int x = w - boxW >> 1;
		int y = h - boxH >> 1;
		if (framed) {
			g.setColor(0);
			g.fillRect(x, y, boxW, boxH);
			g.setColor(frameColor);
			g.drawRect(x, y, boxW - 1, boxH - 1);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, w, h);
		}
		g.setFont(font);
		y += 4;
		if (title != null) {
			g.setColor(titleColor);
			g.drawString(title, w >> 1, y, Graphics.HCENTER | Graphics.TOP);
			y += lineHeight;
		}
		for (int n = 0; n < menu.length; n++) {
			g.setColor(n == selected ? selectedColor : itemColor);
			String item = menu[n].toString();
			g.drawString(item, w >> 1, y, Graphics.HCENTER | Graphics.TOP);
			if (n == selected) {
				// The cursor's part of the image sits 4 px left of the item's own left edge, (w -
				// text width) / 2, and is centred on the line's height.
				g.drawRegion(cursor, cursorX, cursorY, cursorW, cursorH, Sprite.TRANS_NONE, (w - font.stringWidth(item) >> 1) - cursorW - 4,
						y + (font.getHeight() - cursorH >> 1), Graphics.LEFT | Graphics.TOP);
			}
			y += lineHeight;
		}
	}

	/**
	 * Up and down move the selection within the menu; FIRE answers true.
	 */
	public static boolean handleKeys(int newKeys) {
		int count = items[menuId].length;
		// The selection stops at the first and last items instead of wrapping round. FIRE is
		// answered whether or not the selection moved in the same call.
		if ((newKeys & GameCanvas.UP_PRESSED) != 0 && selected > 0) selected--;
		if ((newKeys & GameCanvas.DOWN_PRESSED) != 0 && selected < count - 1) selected++;
		return (newKeys & GameCanvas.FIRE_PRESSED) != 0;
	}
}
