/*
 * Picks the font and colour for a font index before each draw, so text takes its colour from
 * colors and not from whatever colour the caller set. init must run before any other method, since
 * fonts stays null until it does.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the game's three fonts: 0 normal, 1 highlighted, 2 small. Each font has its own
 * colour, so text shows over whatever fill the caller left.
 */
public final class MemoryUtil {
    private static Font[] fonts;
    /**
     * Kept in step with fonts: entry i is the colour of font i.
     */
    private static final int[] colors = {0x102060, 0xC00000, 0x000000};

    public static final void init() {
        fonts = new Font[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
        };
    }

    public static final void drawText(Graphics g, String text, int x, int y, byte font) {
        // font must be 0, 1 or 2; any other index throws ArrayIndexOutOfBoundsException, here and
        // in the other methods.
        g.setFont(fonts[font]);
        g.setColor(colors[font]);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, byte font) {
        g.setFont(fonts[font]);
        g.setColor(colors[font]);
        g.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final int textWidth(String text, byte font) {
        return fonts[font].stringWidth(text);
    }

    /**
     * Takes an int where the other methods take a byte; the same three indices are valid.
     */
    public static final int lineHeight(int font) {
        return fonts[font].getHeight();
    }
}
