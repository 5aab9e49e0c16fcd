/*
 * Wraps an image as a tiling AWT paint, one tile per image size from the origin; any repetition
 * other than "repeat" is only logged, and tiling still happens.
 */
package oncore.units.graphics.canvas;

import com.toolsonair.core.lib.Logging;

import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;

public class CanvasPattern
{
	Paint paint;
	
	CanvasPattern(CanvasImage _image, String _rep)
	{
		if( !"repeat".equals(_rep) )
			Logging.error("Unsupported CanvasPattern repetition: " + _rep);
		Rectangle2D rect = new Rectangle2D.Float(0, 0, _image.getWidth(), _image.getHeight());
		paint = new TexturePaint(_image.image, rect);
	}
}
