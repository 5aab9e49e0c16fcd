/*
 * Loads an image file from a path with ImageIO and reports its pixel width and height for drawing
 * on the canvas.
 */
package oncore.units.graphics.canvas;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CanvasImage
{
	BufferedImage image;
	
	public CanvasImage(String _src) throws IOException
	{
		image = ImageIO.read(new File(_src));
	}
	
	public int getWidth()
	{
		return image.getWidth();
	}
	
	public int getHeight()
	{
		return image.getHeight();
	}
}
