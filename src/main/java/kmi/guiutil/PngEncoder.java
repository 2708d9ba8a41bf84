package kmi.guiutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes a KImage as a PNG file, with the JDK's PNG writer.
 */
public class PngEncoder
{
	private KImage _image;
	private int _compression;

	/**
	 * @param filter the row filter asked for; the JDK's writer chooses its
	 * own filter for each row
	 * @param compression the deflate level, 0 (none) to 9 (best)
	 */
	public PngEncoder(KImage image, int filter, int compression)
	{
		_image = image;
		_compression = compression;
	}

	/**
	 * @return the whole PNG file, or null if it can't be made
	 */
	public byte[] pngEncode()
	{
		if (_image == null || _image.getImage() == null) {
			return null;
		}

		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
		if (!writers.hasNext()) {
			return null;
		}
		ImageWriter writer = writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(1.0f - Math.max(0, Math.min(9, _compression)) / 9.0f);

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
			writer.setOutput(out);
			writer.write(null, new IIOImage(_image.getImage(), null, null), param);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			writer.dispose();
		}
	}
}
