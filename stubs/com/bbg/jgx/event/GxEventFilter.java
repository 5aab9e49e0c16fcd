// Stand-in for the scene-graph library jgx (com.bbg.jgx) of the workflow host, which can't be had: says which events reach a listener.
package com.bbg.jgx.event;

import java.awt.event.MouseEvent;

public class GxEventFilter {

	private final int buttons;
	private boolean acceptsMouseEntered;
	private boolean acceptsMouseExited;
	private boolean acceptsMouseMoved;
	private boolean acceptsMouseWheelRotated;
	private boolean marksAcceptedEventsAsHandled;

	/** _buttons is an AWT button mask: press, drag, release and click pass when their button is in it. */
	public GxEventFilter(int _buttons) {
		buttons = _buttons;
	}

	public void setAcceptsMouseEntered(boolean _accepts) {
		acceptsMouseEntered = _accepts;
	}

	public void setAcceptsMouseExited(boolean _accepts) {
		acceptsMouseExited = _accepts;
	}

	public void setAcceptsMouseMoved(boolean _accepts) {
		acceptsMouseMoved = _accepts;
	}

	public void setAcceptsMouseWheelRotated(boolean _accepts) {
		acceptsMouseWheelRotated = _accepts;
	}

	public void setMarksAcceptedEventsAsHandled(boolean _marks) {
		marksAcceptedEventsAsHandled = _marks;
	}

	/** Whether the event passes; a passed event is marked handled when the filter says so. */
	public boolean accept(GxInputEvent _event) {
		final boolean passes;
		switch (_event.getId()) {
		case MouseEvent.MOUSE_ENTERED:
			passes = acceptsMouseEntered;
			break;
		case MouseEvent.MOUSE_EXITED:
			passes = acceptsMouseExited;
			break;
		case MouseEvent.MOUSE_MOVED:
			passes = acceptsMouseMoved;
			break;
		case MouseEvent.MOUSE_WHEEL:
			passes = acceptsMouseWheelRotated;
			break;
		default:
			passes = (_event.getModifiers() & buttons) != 0;
			break;
		}
		if (passes && marksAcceptedEventsAsHandled) {
			_event.setHandled(true);
		}
		return passes;
	}
}
