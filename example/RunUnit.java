// Example start: plays the workflow host's part (project, workflow, ports, canvas window) so that a person can try a unit.

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Project;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.ui.workflow.VisualWorkflow;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import oncore.units.graphics.Graphics2DUnit;
import oncore.units.javascript.JavaScriptUnit;

public class RunUnit {

	/**
	 * Arguments are the unit kind, the script path, then any mix of name=value input settings and
	 * $name=value project variables; bad usage exits with status 2.
	 */
	public static void main(String[] _args) throws Exception {
		if (_args.length < 2 || !(_args[0].equals("JavaScript") || _args[0].equals("Graphics2D"))) {
			System.err.println("usage: RunUnit JavaScript|Graphics2D <script file> [name=value | $name=value ...]");
			System.exit(2);
		}
		// A Graphics2DUnit is handled as a JavaScriptUnit, so the setup, execution and output
		// printing below serve both kinds.
		final boolean graphics = _args[0].equals("Graphics2D");
		final Project project = new Project();
		final Workflow workflow = new Workflow(project);
		final JavaScriptUnit unit = graphics ? new Graphics2DUnit() : new JavaScriptUnit();
		workflow.addUnit(unit);
		// project variables first: the code takes them when it is set
		for (int i = 2; i < _args.length; i++) {
			if (_args[i].startsWith("$") && _args[i].contains("=")) {
				// For "$w=640" the key is "w" and the value "640"; only the first '=' splits, so
				// the value may itself contain '='.
				project.getVariables().put(_args[i].substring(1, _args[i].indexOf('=')), _args[i].substring(_args[i].indexOf('=') + 1));
			}
		}
		unit.inputSourceCode.set(new String(Files.readAllBytes(Paths.get(_args[1])), StandardCharsets.UTF_8));
		// Input ports are set only after the source code is in place, and "$" arguments are
		// skipped because the first pass already used them.
		for (int i = 2; i < _args.length; i++) {
			if (!_args[i].startsWith("$")) {
				setInput(unit, _args[i]);
			}
		}
		if (graphics) {
			final VisualWorkflow visual = new VisualWorkflow(workflow);
			// invokeAndWait builds the window on the Swing event thread and blocks until that is
			// done, so the canvas exists before the workflow starts.
			SwingUtilities.invokeAndWait(() -> {
				final JFrame frame = new JFrame("Graphics2D");
				// Closing is left to the listener, which stops the workflow and disposes the view
				// before the process exits.
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent _e) {
						workflow.stop();
						visual.dispose();
						System.exit(0);
					}
				});
				frame.add(visual.getCanvas());
				frame.pack();
				frame.setVisible(true);
			});
		}
		workflow.start();
		// The unit runs once; its output ports are then printed by name and current value.
		unit.execute(workflow);
		for (Port<?> port : unit.getOutputPorts()) {
			System.out.println(port.getName() + " = " + port.get());
		}
		// In Graphics2D mode the workflow is left running, so the window stays live until the user
		// closes it.
		if (!graphics) {
			workflow.stop();
		}
	}

	/**
	 * The first input port whose name matches gets the text after the first '=', e.g. "count=3"
	 * sets port "count" to "3"; an argument without '=' never matches and is reported as skipped,
	 * like an unknown name.
	 */
	private static void setInput(JavaScriptUnit _unit, String _arg) {
		final int eq = _arg.indexOf('=');
		final String name = (eq < 0) ? _arg : _arg.substring(0, eq);
		for (Port<?> port : _unit.getInputPorts()) {
			if (eq >= 0 && port.getName().equals(name)) {
				port.setStringValue(_arg.substring(eq + 1));
				return;
			}
		}
		System.err.println("no input port " + name + " (skipped)");
	}
}
