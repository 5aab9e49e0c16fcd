/*
 * Runs Graphics2DUnit inside a real Workflow and checks what its script can do. Each test sets
 * script source on inputSourceCode. Where pixels or mouse input matter, it builds a VisualWorkflow
 * so the unit's node and canvas exist. It then starts the workflow, calls execute, and reads
 * either pixels from the node's image or script values from output ports found by name. JUnit
 * makes a new instance for each test, so every test gets its own workflow and unit. stop() tears
 * both down afterwards.
 */
package oncore.units.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbg.jgx.core.GxCanvas;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Project;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.ui.workflow.VisualWorkflow;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class Graphics2DUnitTest {

	private final Workflow workflow = new Workflow(new Project());
	private final Graphics2DUnit unit = new Graphics2DUnit();
	/**
	 * Stays null in tests that never need the canvas, which is why stop() checks it before
	 * disposing.
	 */
	private VisualWorkflow visual;

	public Graphics2DUnitTest() {
		workflow.addUnit(unit);
	}

	@After
	public void stop() {
		// A test that fails before calling start() leaves the workflow idle, so stop is only
		// called on a running one.
		if (workflow.isExecuting()) {
			workflow.stop();
		}
		if (visual != null) {
			visual.dispose();
		}
	}

	/**
	 * Sets the source first, then builds the visual, then starts and executes once, the same order
	 * the other tests follow by hand.
	 */
	private void showAndRun(String _code) {
		unit.inputSourceCode.set(_code);
		visual = new VisualWorkflow(workflow);
		workflow.start();
		unit.execute(workflow);
	}

	/**
	 * Gives null when no output port has the name, so a missing script variable fails the
	 * assertion instead of throwing; the cast assumes a string port such as one declared with os_.
	 */
	private String output(String _name) {
		for (Port<?> port : unit.getOutputPorts()) {
			if (port.getName().equals(_name)) {
				return (String) port.get();
			}
		}
		return null;
	}

	/**
	 * Looks the image up anew on every call, so a test sees the replacement image after the size
	 * ports change.
	 */
	private BufferedImage image() {
		return unit.g2dNode.graphics2d.getImage();
	}

	@Test
	public void renderFillsTheNodeImageOnceExecuting() throws Exception {
		unit.inputFrameRate.set(100);
		unit.inputSourceCode.set("function update(_delta) { return true; }\n"
				+ "function render(_g2d, _w, _h) { _g2d.setColor(java.awt.Color.BLUE); _g2d.fillRect(0, 0, _w, _h); }\n");
		visual = new VisualWorkflow(workflow);
		// Before the workflow starts, the pixel checked at (319, 239) is expected to still be 0,
		// fully transparent, after 200 ms.
		Thread.sleep(200);
		assertEquals(0, image().getRGB(319, 239));

		workflow.start();
		unit.execute(workflow);
		// Rendering happens asynchronously, so the test polls every 10 ms for up to 5 s until the
		// pixel turns opaque blue, 0xFF0000FF as ARGB, which is Color.BLUE.
		final long end = System.currentTimeMillis() + 5000;
		while (image().getRGB(319, 239) != 0xFF0000FF && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(0xFF0000FF, image().getRGB(319, 239));
	}

	@Test
	public void sizePortsRecreateTheCanvasAndItsContext() {
		showAndRun("function execute() { document.getElementById('canvas').getContext('2d').fillRect(0, 0, 5, 5); }\n");
		// Setting the size ports alone is expected to replace the image, without another execute.
		unit.inputWidth.set(100);
		unit.inputHeight.set(50);
		assertEquals(100, image().getWidth());
		assertEquals(50, image().getHeight());
		// Executing again draws on the new context; the 5x5 fill with its default style gives
		// opaque black at (2, 2), showing the context was recreated as well.
		unit.execute(workflow);
		assertEquals(0xFF000000, image().getRGB(2, 2));
		// A height of 0 falls back to the node's default height.
		unit.inputHeight.set(0);
		assertEquals(Graphics2DUnitNode.DEFAULT_HEIGHT, image().getHeight());
	}

	/**
	 * Positions are canvas coordinates, so callers add the node's bounds; dispatchEvent hands the
	 * event to the canvas listeners on the calling thread.
	 */
	private static void send(GxCanvas _canvas, int _id, int _modifiers, int _button, int _x, int _y) {
		_canvas.dispatchEvent(new MouseEvent(_canvas, _id, 0L, _modifiers, _x, _y, 1, false, _button));
	}

	@Test
	public void mouseEventsReachTheScript() {
		showAndRun("var os_log = '';\n"
				+ "function mouse(type, pos, e) { os_log += String(type) + ' ' + pos.getX() + ',' + pos.getY() + ' ' + mouseX + ',' + mouseY + ';'; }\n"
				+ "function execute() {}\n");
		final GxCanvas canvas = visual.getCanvas();
		final Rectangle b = unit.g2dNode.graphics2d.getBounds();
		send(canvas, MouseEvent.MOUSE_MOVED, 0, MouseEvent.NOBUTTON, b.x + 5, b.y + 6);
		// the node listens to the left button only
		send(canvas, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, b.x + 5, b.y + 6);
		send(canvas, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.NOBUTTON, b.x + 6, b.y + 6);
		send(canvas, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON3, b.x + 6, b.y + 6);
		send(canvas, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, b.x + 5, b.y + 6);
		send(canvas, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON, b.x + 7, b.y + 8);
		send(canvas, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1, b.x + 7, b.y + 8);
		send(canvas, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON1, b.x + 7, b.y + 8);
		send(canvas, MouseEvent.MOUSE_MOVED, 0, MouseEvent.NOBUTTON, b.x - 2, b.y + 8);
		unit.execute(workflow);
		// Positions reach the script relative to the node, e.g. b.x + 7 gives 7. The first move
		// yields ENTERED and then MOVED at 5,6. The right-button sequence yields nothing. The left
		// drag to 7,8 yields DRAG_START and DRAGGING at 7,8. The final move to b.x - 2 leaves the
		// bounds, which gives only EXITED at -2,8. mouseX and mouseY always match pos.
		assertEquals("ENTERED 5,6 5,6;MOVED 5,6 5,6;DRAG_START 7,8 7,8;DRAGGING 7,8 7,8;DRAG_END 7,8 7,8;CLICKED 7,8 7,8;EXITED -2,8 -2,8;",
				output("log"));
	}

	@Test
	public void scriptHelpersAndGlobals() {
		// No VisualWorkflow is built, so the math helpers and constants must work without a
		// canvas.
		unit.inputSourceCode.set("var os_r = '';\n"
				+ "function execute() { os_r = [constrain(5, 0, 3), constrain(-1, 0, 3), degrees(PI), radians(180), sin(0), cos(0), TWO_PI].join(); }\n");
		workflow.start();
		unit.execute(workflow);
		// constrain clamps 5 to 3 and -1 to 0, degrees(PI) is 180, and radians(180) is PI; join
		// writes PI and 2*PI with the same digits as Java's double formatting.
		assertEquals("3,0,180," + Math.PI + ",0,1," + 2 * Math.PI, output("r"));
	}

	@Test
	public void contextFillsStrokesArcsAndClears() {
		showAndRun("function execute() {\n"
				+ "  var ctx = document.getElementById('canvas').getContext('2d');\n"
				+ "  ctx.fillStyle = '#00ff00'; ctx.fillRect(0, 0, 10, 10);\n"
				+ "  ctx.fillStyle = 'rgba(255,0,0,0.5)'; ctx.beginPath(); ctx.arc(30, 10, 8, 0, PI); ctx.fill();\n"
				+ "  ctx.strokeStyle = 'blue'; ctx.lineWidth = 4; ctx.beginPath(); ctx.moveTo(50, 0); ctx.lineTo(50, 20); ctx.stroke();\n"
				+ "  ctx.fillRect(60, 0, 10, 10); ctx.clearRect(60, 0, 10, 10);\n"
				+ "}\n");
		assertEquals(0xFF00FF00, image().getRGB(5, 5));
		// half a disc, clockwise from 0 to PI: below the centre only
		assertEquals(0x80FF0000, image().getRGB(30, 14));
		// (30, 6) lies above the centre (30, 10), so the half disc leaves it transparent.
		assertEquals(0, image().getRGB(30, 6));
		// A 4-pixel-wide line on x = 50 covers x 48 to 52, so both 48 and 51 are blue.
		assertEquals(0xFF0000FF, image().getRGB(48, 10));
		assertEquals(0xFF0000FF, image().getRGB(51, 10));
		// clearRect makes pixels fully transparent (0) rather than painting any colour.
		assertEquals(0, image().getRGB(65, 5));
	}

	@Test
	public void patternAndDrawImage() throws Exception {
		// A 2x1 tile, red then blue, written to a temporary PNG that is removed when the JVM
		// exits.
		final BufferedImage tile = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		tile.setRGB(0, 0, 0xFFFF0000);
		tile.setRGB(1, 0, 0xFF0000FF);
		final File file = File.createTempFile("tile", ".png");
		file.deleteOnExit();
		ImageIO.write(tile, "png", file);
		// Declaring is_file makes a string input port named "file", which the loop below fills
		// with the PNG path.
		unit.inputSourceCode.set("var is_file = '';\n"
				+ "function execute() {\n"
				+ "  var ctx = document.getElementById('canvas').getContext('2d');\n"
				+ "  var img = new Packages.oncore.units.graphics.canvas.CanvasImage(is_file);\n"
				+ "  ctx.fillStyle = ctx.createPattern(img, 'repeat'); ctx.fillRect(0, 0, 4, 1);\n"
				+ "  ctx.drawImage(img, 11, 10);\n"
				+ "}\n");
		for (Port<?> port : unit.getInputPorts()) {
			if (port.getName().equals("file")) {
				port.setStringValue(file.getPath());
			}
		}
		visual = new VisualWorkflow(workflow);
		workflow.start();
		unit.execute(workflow);
		// The 4x1 pattern fill repeats the tile from x = 0, so x 2 is red and x 3 is blue;
		// drawImage at (11, 10) puts red at x 11 and blue at x 12.
		assertEquals(0xFFFF0000, image().getRGB(2, 0));
		assertEquals(0xFF0000FF, image().getRGB(3, 0));
		assertEquals(0xFFFF0000, image().getRGB(11, 10));
		assertEquals(0xFF0000FF, image().getRGB(12, 10));
	}

	@Test
	public void unknownElementAndContextGiveNull() {
		// System.err is captured with autoflush to read the unit's error log, and restored in
		// finally even when execute throws.
		final PrintStream err = System.err;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			unit.inputSourceCode.set("var os_r = '';\n"
					+ "function execute() { os_r = [document.getElementById('nope') === null, document.getElementById('canvas').getContext('3d') === null].join(); }\n");
			workflow.start();
			unit.execute(workflow);
		} finally {
			System.setErr(err);
		}
		assertEquals("true,true", output("r"));
		// The unknown element id and the unknown context type are both expected to be logged as
		// "unknown id" followed by the argument.
		assertTrue(log.toString().contains("unknown id nope"));
		assertTrue(log.toString().contains("unknown id 3d"));
	}
}
