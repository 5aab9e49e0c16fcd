// Stand-in for the scene-graph library jgx (com.bbg.jgx) of the workflow host, which can't be had: receives a prim's input events.
package com.bbg.jgx.event;

public interface GxInputEventListener {
	void mousePressed(GxInputEvent _event);

	void mouseReleased(GxInputEvent _event);

	void mouseDragged(GxInputEvent _event);

	void mouseMoved(GxInputEvent _event);

	void mouseClicked(GxInputEvent _event);

	void mouseEntered(GxInputEvent _event);

	void mouseExited(GxInputEvent _event);

	/** The filter the prim checks before handing this listener an event; null passes all. */
	GxEventFilter getEventFilter();
}
