// Stand-in for the scene-graph library jgx (com.bbg.jgx) of the workflow host, which can't be had: a mouse event on the canvas, handed to a prim's listeners.
package com.bbg.jgx.event;

import com.bbg.jgx.core.GxGraphics2D;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class GxInputEvent {

	private final int id;
	private final Point2D position;
	private final int modifiers;
	private boolean handled;

	/** _id is the AWT event id, _modifiers the AWT modifiers (button masks such as InputEvent.BUTTON1_MASK). */
	public GxInputEvent(int _id, Point2D _position, int _modifiers) {
		id = _id;
		position = _position;
		modifiers = _modifiers;
	}

	public int getId() {
		return id;
	}

	public int getModifiers() {
		return modifiers;
	}

	/** The position from the prim's top-left corner. */
	public Point2D getPositionRelativeTo(GxGraphics2D _prim) {
		final Rectangle bounds = _prim.getBounds();
		return new Point2D.Double(position.getX() - bounds.x, position.getY() - bounds.y);
	}

	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean _handled) {
		handled = _handled;
	}
}
