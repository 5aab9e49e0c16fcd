// Stand-in for the scene-graph library jgx (com.bbg.jgx) of the workflow host, which can't be had: a node's group of prims on the canvas.
package com.bbg.jgx.core;

import java.awt.Dimension;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GxContainer {

	final List<GxGraphics2D> prims = new CopyOnWriteArrayList<>();
	GxCanvas canvas;

	public void addCustomPrim(GxGraphics2D _prim) {
		prims.add(_prim);
		if (canvas != null) {
			canvas.place();
		}
	}

	public void removeCustomPrim(GxGraphics2D _prim) {
		prims.remove(_prim);
		if (canvas != null) {
			canvas.place();
		}
	}

	/** Places the container's prims at x, y on the canvas and returns the size they take. */
	Dimension place(int _x, int _y) {
		final Dimension size = new Dimension();
		for (GxGraphics2D prim : prims) {
			prim.setLocation(_x, _y);
			size.width = Math.max(size.width, prim.getBounds().width);
			size.height = Math.max(size.height, prim.getBounds().height);
		}
		return size;
	}
}
