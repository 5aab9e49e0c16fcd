// Stand-in for the scene-graph library jgx (com.bbg.jgx) of the workflow host, which can't be had: the canvas that shows the node containers and hands mouse events to their prims.
package com.bbg.jgx.core;

import com.bbg.jgx.event.GxInputEvent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

public class GxCanvas extends JComponent {

	private static final long serialVersionUID = 1L;
	private static final int GAP = 10;

	private final List<GxContainer> containers = new CopyOnWriteArrayList<>();
	private GxGraphics2D pressed;
	private GxGraphics2D hovered;

	public GxCanvas() {
		final MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent _e) {
				pressed = primAt(_e);
				dispatch(pressed, _e, _e.getID());
			}

			@Override
			public void mouseDragged(MouseEvent _e) {
				dispatch(pressed, _e, _e.getID());
			}

			@Override
			public void mouseReleased(MouseEvent _e) {
				dispatch(pressed, _e, _e.getID());
				pressed = null;
			}

			@Override
			public void mouseClicked(MouseEvent _e) {
				dispatch(primAt(_e), _e, _e.getID());
			}

			@Override
			public void mouseMoved(MouseEvent _e) {
				hover(primAt(_e), _e);
				dispatch(hovered, _e, _e.getID());
			}

			@Override
			public void mouseExited(MouseEvent _e) {
				hover(null, _e);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public void addContainer(GxContainer _container) {
		_container.canvas = this;
		containers.add(_container);
		place();
	}

	public void removeContainer(GxContainer _container) {
		containers.remove(_container);
		_container.canvas = null;
		place();
	}

	/** The component that prims repaint. */
	public Component getLayer() {
		return this;
	}

	/** Places the containers left to right; the canvas's preferred size covers them. */
	void place() {
		int x = GAP;
		int height = 0;
		for (GxContainer container : containers) {
			final Dimension size = container.place(x, GAP);
			x += size.width + GAP;
			height = Math.max(height, size.height);
		}
		setPreferredSize(new Dimension(x, height + 2 * GAP));
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics _g) {
		for (GxContainer container : containers) {
			for (GxGraphics2D prim : container.prims) {
				final Rectangle bounds = prim.getBounds();
				_g.drawImage(prim.getImage(), bounds.x, bounds.y, null);
			}
		}
	}

	private GxGraphics2D primAt(MouseEvent _e) {
		for (GxContainer container : containers) {
			for (GxGraphics2D prim : container.prims) {
				if (prim.getBounds().contains(_e.getPoint())) {
					return prim;
				}
			}
		}
		return null;
	}

	/** Tells the prims the mouse leaves and enters when it crosses their bounds. */
	private void hover(GxGraphics2D _prim, MouseEvent _e) {
		if (_prim == hovered) {
			return;
		}
		dispatch(hovered, _e, MouseEvent.MOUSE_EXITED);
		hovered = _prim;
		dispatch(hovered, _e, MouseEvent.MOUSE_ENTERED);
	}

	@SuppressWarnings("deprecation")
	private static void dispatch(GxGraphics2D _prim, MouseEvent _e, int _id) {
		if (_prim != null) {
			_prim.dispatch(new GxInputEvent(_id, _e.getPoint(), _e.getModifiers()));
		}
	}
}
