// Stand-in for the scene-graph library jgx (com.bbg.jgx) of the workflow host, which can't be had: turns press, drag and release into startDrag, drag and endDrag.
package com.bbg.jgx.event;

public class GxMouseDragger implements GxInputEventListener {

	private GxEventFilter eventFilter;
	private boolean pressed;
	private boolean dragging;

	public GxMouseDragger() {
	}

	public void setEventFilter(GxEventFilter _eventFilter) {
		eventFilter = _eventFilter;
	}

	@Override
	public GxEventFilter getEventFilter() {
		return eventFilter;
	}

	@Override
	public void mousePressed(GxInputEvent _event) {
		pressed = true;
	}

	@Override
	public void mouseDragged(GxInputEvent _event) {
		if (!pressed) {
			return;
		}
		if (!dragging) {
			dragging = true;
			startDrag(_event);
		}
		drag(_event);
	}

	@Override
	public void mouseReleased(GxInputEvent _event) {
		if (dragging) {
			endDrag(_event);
		}
		pressed = false;
		dragging = false;
	}

	@Override
	public void mouseClicked(GxInputEvent _event) {
	}

	@Override
	public void mouseEntered(GxInputEvent _event) {
	}

	@Override
	public void mouseExited(GxInputEvent _event) {
	}

	@Override
	public void mouseMoved(GxInputEvent _event) {
	}

	protected void startDrag(GxInputEvent _event) {
	}

	protected void drag(GxInputEvent _event) {
	}

	protected void endDrag(GxInputEvent _event) {
	}
}
