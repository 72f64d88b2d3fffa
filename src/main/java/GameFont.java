/*
 * Wraps an lcdui Font with a fixed colour so text can be drawn without disturbing the caller's
 * Graphics state. drawString swaps the font and colour in, draws, then restores both. It accepts
 * VCENTER by moving y up half the font height and drawing with TOP. It also adds TOP and LEFT when
 * the anchor lacks a vertical or horizontal part.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * HUD and menu font: an lcdui Font drawn in a fixed colour.
 * drawString also takes Graphics.VCENTER, which lcdui drawString does not.
 */
public class GameFont {

    private Font m_Font;
    private int m_Color;

    public GameFont(int lcduiFace, int lcduiStyle, int lcduiSize, int color) {
        m_Font = Font.getFont(lcduiFace, lcduiStyle, lcduiSize);
        m_Color = color;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // For example, a 16-pixel font at y 150 draws its top at 142.
            y -= m_Font.getHeight() >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        g.setFont(m_Font);
        g.setColor(m_Color);
        g.drawString(s, x, y, anchor);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    public int stringWidth(String s) {
        return m_Font.stringWidth(s);
    }

    public int getHeight() {
        return m_Font.getHeight();
    }
}
