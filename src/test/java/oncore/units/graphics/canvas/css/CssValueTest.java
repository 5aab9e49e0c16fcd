/*
 * Checks that CssValue turns colour strings into ARGB ints and splits font shorthand into a chain
 * of tokens linked by next.
 */
package oncore.units.graphics.canvas.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CssValueTest {

	private static int color(String _css) {
		return new CssValue(_css).getColor();
	}

	@Test
	public void colors() {
		assertEquals(0xFFFFA500, color("orange"));
		assertEquals(0xFFFFFF00, color("yellow"));
		assertEquals(0xFF008080, color("teal"));
		// An unknown colour name gives opaque white.
		assertEquals(0xFFFFFFFF, color("nocolor"));
		// Short forms double each digit, #1AF becoming 11AAFF; with four or eight digits the alpha
		// comes first, so #81AF gives alpha 0x88.
		assertEquals(0xFF11AAFF, color("#1AF"));
		assertEquals(0x8811AAFF, color("#81AF"));
		assertEquals(0xFF12AB34, color("#12ab34"));
		assertEquals(0x80FF0000, color("#80FF0000"));
		assertEquals(0xFF0000FF, color("#FF0000FF"));
		assertEquals(0xFF0A141E, color("rgb(10, 20, 30)"));
		// Alpha 0.25 * 255 = 63.75 rounds to 0x40.
		assertEquals(0x400A141E, color("rgba(10,20,30,0.25)"));
	}

	@Test
	public void fontValues() {
		final CssValue bold = new CssValue("bold 12px \"Times New Roman\"");
		// Numbers print as doubles and the quotes around the family name are dropped.
		assertEquals("bold 12.0px Times New Roman", bold.toString());
		assertEquals("bold", bold.getValue());
		assertNull(bold.getUnit());
		final CssValue size = bold.next;
		assertEquals(12.0, size.getNumValue(), 0);
		assertEquals("px", size.getUnit());
		assertEquals("Times New Roman", size.next.getValue());
		assertNull(size.next.next);
		assertEquals("Arial, Helvetica, sans-serif", new CssValue("Arial, Helvetica, sans-serif").toString());
		final CssValue lineHeight = new CssValue("12px/1.5");
		// The slash becomes a token of its own, so 1.5 sits two steps down the chain.
		assertEquals("12.0px / 1.5", lineHeight.toString());
		assertEquals(1.5, lineHeight.next.next.getNumValue(), 0);
	}
}
