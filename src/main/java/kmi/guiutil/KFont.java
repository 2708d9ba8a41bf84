package kmi.guiutil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

/**
 * Draws text on a KImage in a monospaced font of a given height in pixels,
 * whose characters are 7/12 of that height wide (7 by 12 pixels as callers
 * lay text out).
 * The alignment code tells where (x, y) lies on the text:
 * 0 bottom-left, 1 bottom-right, 2 bottom-centre,
 * 3 top-left, 4 top-right, 5 top-centre,
 * 9, 10, 11 the same as 3, 4, 5 on text turned a quarter turn to read
 * upward, as a vertical axis title: x is then its top edge and the text
 * starts at y (9), ends at y (10) or is centred on y (11).
 */
public class KFont
{
	private KImage _image;
	private Font _font;
	private int _align;
	private int _color = 0;

	/**
	 * @param style a java.awt.Font style, 0 for plain
	 */
	public KFont(KImage image, int style, int height, int align)
	{
		_image = image;
		_font = new Font(Font.MONOSPACED, style, height);
		float charWidth = image.getGraphics().getFontMetrics(_font).charWidth('M');
		if (charWidth > height * 7 / 12.0f) {
			_font = _font.deriveFont(height * height * 7 / 12.0f / charWidth);
		}
		_align = align;
	}

	public void setColor(int color)
	{
		_color = color;
	}

	public void setAlign(int align)
	{
		_align = align;
	}

	public void render(int x, int y, String text)
	{
		Graphics2D g = (Graphics2D) _image.getGraphics().create();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(_font);
		g.setColor(new Color(_color));
		FontMetrics fm = g.getFontMetrics();

		g.translate(x, y);
		if (_align >= 9) {
			g.transform(AffineTransform.getQuadrantRotateInstance(-1));
		}

		int width = fm.stringWidth(text);
		int dx = 0;
		switch (_align % 3) {
			case 1:
				dx = -width;
				break;
			case 2:
				dx = -width / 2;
				break;
		}
		// baseline below the top edge, or above the bottom edge
		int dy = (_align < 3) ? -fm.getDescent() : fm.getAscent();
		g.drawString(text, dx, dy);
		g.dispose();
	}
}
