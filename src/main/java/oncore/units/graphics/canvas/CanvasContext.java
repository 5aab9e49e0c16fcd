/*
 * Draws onto the Graphics2D of a GxGraphics2D through calls shaped like an HTML canvas 2D context.
 * The fill style, stroke style and line width are stored here and applied to the Graphics2D at
 * each draw call, so a drawing uses whatever was set last before it. moveTo, lineTo, arc and
 * closePath grow one shared Path2D that fill() and stroke() draw but do not clear; only beginPath
 * starts a new one. The rectangle methods and fillText draw directly and leave the path untouched.
 */
package oncore.units.graphics.canvas;

import com.bbg.jgx.core.GxGraphics2D;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import oncore.units.graphics.canvas.css.CssValue;

/**
 * The "2d" context of the Graphics2D unit's canvas, drawing like an HTML
 * canvas's CanvasRenderingContext2D on the node's image.
 */
public class CanvasContext
{
	/**
	 * The Graphics2D is fetched from this on every draw call rather than kept.
	 */
	GxGraphics2D graphics2d;
	Paint fillStyle = Color.BLACK;
	Paint strokeStyle = Color.BLACK;
	double lineWidth = 1;
	Path2D path = new Path2D.Double();
	
	public CanvasContext(GxGraphics2D _graphics2d)
	{
		graphics2d = _graphics2d;
	}
	
	/**
	 * A pattern supplies its own paint; any other value is turned into a string and parsed as a
	 * CSS color, and the resulting int is read as ARGB so its alpha is kept.
	 */
	static Paint toPaint(Object _style)
	{
		if( _style instanceof CanvasPattern )
			return ((CanvasPattern) _style).paint;
		return new Color(new CssValue(String.valueOf(_style)).getColor(), true);
	}
	
	public void setFillStyle(Object _style)
	{
		fillStyle = toPaint(_style);
	}
	
	public void setStrokeStyle(Object _style)
	{
		strokeStyle = toPaint(_style);
	}
	
	public void setLineWidth(double _width)
	{
		lineWidth = _width;
	}
	
	void fill(Shape _shape)
	{
		Graphics2D g = graphics2d.getGraphics2D();
		g.setPaint(fillStyle);
		g.fill(_shape);
	}
	
	void stroke(Shape _shape)
	{
		Graphics2D g = graphics2d.getGraphics2D();
		g.setPaint(strokeStyle);
		// A new BasicStroke is made per call from the current width, with default caps and joins.
		g.setStroke(new BasicStroke((float) lineWidth));
		g.draw(_shape);
	}
	
	public void fillRect(double _x, double _y, double _w, double _h)
	{
		fill(new Rectangle2D.Double(_x, _y, _w, _h));
	}
	
	public void strokeRect(double _x, double _y, double _w, double _h)
	{
		stroke(new Rectangle2D.Double(_x, _y, _w, _h));
	}
	
	/**
	 * The Clear composite makes the covered pixels fully transparent; the previous composite is
	 * restored so later fills blend as before.
	 */
	public void clearRect(double _x, double _y, double _w, double _h)
	{
		Graphics2D g = graphics2d.getGraphics2D();
		Composite composite = g.getComposite();
		g.setComposite(AlphaComposite.Clear);
		g.fill(new Rectangle2D.Double(_x, _y, _w, _h));
		g.setComposite(composite);
	}
	
	public void beginPath()
	{
		path = new Path2D.Double();
	}
	
	public void moveTo(double _x, double _y)
	{
		path.moveTo(_x, _y);
	}
	
	public void lineTo(double _x, double _y)
	{
		path.lineTo(_x, _y);
	}
	
	/**
	 * With start 0 and end π/2 the Arc2D gets start 0° and extent -90°, running from 3 o'clock to
	 * 6 o'clock on screen as a canvas does; appending with connect true joins it to the current
	 * point by a line.
	 */
	public void arc(double _x, double _y, double _radius, double _startAngle, double _endAngle)
	{
		// the canvas turns clockwise on the screen, Arc2D counter-clockwise
		path.append(new Arc2D.Double(_x - _radius, _y - _radius, 2 * _radius, 2 * _radius,
				-Math.toDegrees(_startAngle), -Math.toDegrees(_endAngle - _startAngle), Arc2D.OPEN), true);
	}
	
	public void closePath()
	{
		path.closePath();
	}
	
	public void fill()
	{
		fill(path);
	}
	
	public void stroke()
	{
		stroke(path);
	}
	
	public void fillText(String _text, double _x, double _y)
	{
		Graphics2D g = graphics2d.getGraphics2D();
		g.setPaint(fillStyle);
		// As with Graphics2D.drawString, y is the baseline of the text, not its top.
		g.drawString(_text, (float) _x, (float) _y);
	}
	
	public void drawImage(CanvasImage _image, double _x, double _y)
	{
		// Coordinates are truncated to whole pixels and no image observer is given.
		graphics2d.getGraphics2D().drawImage(_image.image, (int) _x, (int) _y, null);
	}
	
	public CanvasPattern createPattern(CanvasImage _image, String _repetition)
	{
		return new CanvasPattern(_image, _repetition);
	}
}
