// Stand-in for the scene-graph library jgx (com.bbg.jgx) of the workflow host, which can't be had: a prim that a Renderer draws into an offscreen image.
package com.bbg.jgx.core;

import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.event.GxInputEventListener;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

public class GxGraphics2D {

	public interface Renderer {
		void init();

		void free();

		/** Returns true when the prim needs rendering. */
		boolean update(GxGraphics2D _prim, double _deltaSeconds);

		void render(GxGraphics2D _prim, Graphics2D _g2d, int _x, int _y, int _w, int _h);
	}

	private final BufferedImage image;
	private final Graphics2D graphics;
	private final Renderer renderer;
	private final Rectangle bounds;
	private final List<GxInputEventListener> listeners = new CopyOnWriteArrayList<>();
	private Timer timer;

	public GxGraphics2D(boolean _transparent, int _width, int _height, Renderer _renderer) {
		image = new BufferedImage(_width, _height, _transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		graphics = image.createGraphics();
		renderer = _renderer;
		bounds = new Rectangle(_width, _height);
	}

	public Graphics2D getGraphics2D() {
		return graphics;
	}

	public BufferedImage getImage() {
		return image;
	}

	/** The prim's place and size on the canvas. */
	public Rectangle getBounds() {
		return new Rectangle(bounds);
	}

	void setLocation(int _x, int _y) {
		bounds.setLocation(_x, _y);
	}

	/**
	 * Calls init(), then every _periodMs on the Swing event thread update() and,
	 * when it asks for it, render() and a repaint of _layer; a _durationMs of -1
	 * runs until stopped.
	 */
	public void startContinuousUpdates(Component _layer, long _durationMs, int _periodMs) {
		stopContinuousUpdates();
		renderer.init();
		final long start = System.nanoTime();
		final long[] last = { start };
		timer = new Timer(_periodMs, e -> {
			final long now = System.nanoTime();
			final double delta = (now - last[0]) / 1e9;
			last[0] = now;
			if (renderer.update(this, delta)) {
				renderer.render(this, graphics, 0, 0, bounds.width, bounds.height);
				_layer.repaint();
			}
			if (_durationMs >= 0 && now - start >= _durationMs * 1000000L) {
				stopContinuousUpdates();
			}
		});
		timer.start();
	}

	public void stopContinuousUpdates() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}

	public void addInputEventListener(GxInputEventListener _listener) {
		listeners.add(_listener);
	}

	public void removeInputEventListener(GxInputEventListener _listener) {
		listeners.remove(_listener);
	}

	/** Hands the event to each listener whose filter passes it, until one marks it handled. */
	void dispatch(GxInputEvent _event) {
		for (GxInputEventListener listener : listeners) {
			if (listener.getEventFilter() == null || listener.getEventFilter().accept(_event)) {
				switch (_event.getId()) {
				case MouseEvent.MOUSE_PRESSED:
					listener.mousePressed(_event);
					break;
				case MouseEvent.MOUSE_RELEASED:
					listener.mouseReleased(_event);
					break;
				case MouseEvent.MOUSE_DRAGGED:
					listener.mouseDragged(_event);
					break;
				case MouseEvent.MOUSE_MOVED:
					listener.mouseMoved(_event);
					break;
				case MouseEvent.MOUSE_CLICKED:
					listener.mouseClicked(_event);
					break;
				case MouseEvent.MOUSE_ENTERED:
					listener.mouseEntered(_event);
					break;
				case MouseEvent.MOUSE_EXITED:
					listener.mouseExited(_event);
					break;
				default:
					break;
				}
			}
			if (_event.isHandled()) {
				break;
			}
		}
	}

	public void dispose() {
		stopContinuousUpdates();
		renderer.free();
		graphics.dispose();
	}
}
