package kmi.guiutil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * An RGB image to draw plots on. Colours are 0xRRGGBB ints; whatever falls
 * outside the image is clipped at its edges.
 */
public class KImage
{
	private BufferedImage _image = null;
	private Graphics2D _graphics = null;

	/**
	 * Makes a new black image of w by h pixels.
	 */
	public void setSize(int w, int h)
	{
		if (_graphics != null) {
			_graphics.dispose();
		}
		_image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		_graphics = _image.createGraphics();
	}

	/**
	 * Fills the w by h pixels from (x, y).
	 */
	public void fill(int x, int y, int w, int h, int color)
	{
		_graphics.setColor(new Color(color));
		_graphics.fillRect(x, y, w, h);
	}

	/**
	 * The outline of the w by h pixels from (x, y): its edges are x, x+w-1,
	 * y and y+h-1.
	 */
	public void rectangle(int x, int y, int w, int h, int color)
	{
		_graphics.setColor(new Color(color));
		_graphics.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * A one pixel line from (x1, y1) to (x2, y2), both end points included.
	 */
	public void line(int x1, int y1, int x2, int y2, int color)
	{
		_graphics.setColor(new Color(color));
		_graphics.drawLine(x1, y1, x2, y2);
	}

	BufferedImage getImage()
	{
		return _image;
	}

	Graphics2D getGraphics()
	{
		return _graphics;
	}
}
