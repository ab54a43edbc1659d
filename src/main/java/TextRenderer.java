/*
 * Draws strings and numbered glyphs at a cell size held in one static field, which setSize changes
 * for every later call. getImage borrows the field to render a strip of all 14 glyphs and then
 * restores it, so it can be called at any size without changing what the game draws next.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text in fixed square cells, one character a cell, in the Graphics' current colour. There is no
 * font art: characters come from a small MIDP font, centred in their cell, and the arrow glyphs
 * are drawn with Graphics primitives. Glyphs 0..9 are the digits, 10..13 the arrows.
 */
public class TextRenderer {
	public static final int ARROW_UP = 10;
	public static final int ARROW_DOWN = 11;
	public static final int ARROW_LEFT = 12;
	public static final int ARROW_RIGHT = 13;

	static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static int cell;

	/**
	 * Every size draws from the one font, so only the starting size is taken.
	 */
	public static void init(int[] cellSizes, int size) {
		setSize(size);
	}

	public static void setSize(int size) {
		cell = size;
	}

	public static int cellSize() {
		return cell;
	}

	public static void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawSubstring(g, text, 0, text.length(), x, y, anchor);
	}

	public static void drawSubstring(Graphics g, String text, int offset, int length, int x, int y, int anchor) {
		// Only the HCENTER and BOTTOM bits move the text, and any other anchor is drawn from the
		// left top. A string of 5 cells of 8 px is shifted left by 40 >> 1 = 20.
		if ((anchor & Graphics.HCENTER) != 0) x -= length * cell >> 1;
		if ((anchor & Graphics.BOTTOM) != 0) y -= cell;
		g.setFont(font);
		for (int n = 0; n < length; n++) {
			// Each character is centred across its cell and stands on the cell's bottom edge.
			g.drawChar(text.charAt(offset + n), x + n * cell + (cell >> 1), y + cell, Graphics.HCENTER | Graphics.BASELINE);
		}
	}

	public static void drawGlyph(Graphics g, int x, int y, int glyph) {
		int c = x + (cell >> 1);
		int m = y + (cell >> 1);
		// e is the last pixel inside the cell, so each triangle fills the cell corner to corner
		// without spilling into the next one.
		int e = cell - 1;
		switch (glyph) {
			case ARROW_UP: g.fillTriangle(c, y, x, y + e, x + e, y + e); break;
			case ARROW_DOWN: g.fillTriangle(x, y, x + e, y, c, y + e); break;
			case ARROW_LEFT: g.fillTriangle(x, m, x + e, y, x + e, y + e); break;
			case ARROW_RIGHT: g.fillTriangle(x, y, x + e, m, x, y + e); break;
			// Any other glyph indexes the digit string, so it must be 0 to 9.
			default: drawSubstring(g, "0123456789", glyph, 1, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * The row of the 14 glyphs in white at the given size, on a transparent ground.
	 */
	public static Image getImage(int size) {
		int kept = cell;
		setSize(size);
		Image row = Image.createImage(14 * size, size);
		Graphics g = row.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 14 * size, size);
		g.setColor(0xFFFFFF);
		for (int glyph = 0; glyph < 14; glyph++) drawGlyph(g, glyph * size, 0, glyph);
		setSize(kept);
		int[] rgb = new int[14 * size * size];
		row.getRGB(rgb, 0, 14 * size, 0, 0, 14 * size, size);
		// Pixels still black after drawing become 0, fully transparent, and every other pixel
		// keeps the alpha getRGB gave it. A size of 10 gives a strip of 140 by 10, or 1400 pixels.
		for (int n = 0; n < rgb.length; n++) if ((rgb[n] & 0xFFFFFF) == 0) rgb[n] = 0;
		return Image.createRGBImage(rgb, 14 * size, size, true);
	}
}
