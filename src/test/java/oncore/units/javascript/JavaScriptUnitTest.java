/*
 * Runs JavaScriptUnit in a workflow of a fresh Project. Setting inputSourceCode compiles the
 * script at once, reports the result on outputCompilerOutput and stores the code in a project
 * asset. It also rebuilds the unit's dynamic ports from prefixed variable names: the first letter
 * gives input or output, the second int, double or string. A listener on the port with FourCC
 * "tout" counts firings; one successful execute is expected to fire it once.
 */
package oncore.units.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Project;
import com.toolsonair.core.workflow.model.UnitInspectorAction;
import com.toolsonair.core.workflow.model.VariableType;
import com.toolsonair.core.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class JavaScriptUnitTest {

	private final Project project = new Project();
	private final Workflow workflow = new Workflow(project);
	private final JavaScriptUnit unit = new JavaScriptUnit();
	private final AtomicInteger triggered = new AtomicInteger();

	public JavaScriptUnitTest() {
		workflow.addUnit(unit);
		// Registered in the constructor, so each test instance counts only its own firings.
		unit.setValueChangeListener(unit.findPortByUID(VariableType.varTypeFromFourCC("tout")), _v -> triggered.incrementAndGet());
	}

	@After
	public void stop() {
		if (workflow.isExecuting()) {
			workflow.stop();
		}
	}

	/**
	 * Gives null when no port has the name; it serves both input and output lists.
	 */
	static Port<?> port(List<Port<?>> _ports, String _name) {
		for (Port<?> port : _ports) {
			if (port.getName().equals(_name)) {
				return port;
			}
		}
		return null;
	}

	/**
	 * Keeps only dynamic ports, in list order, so the fixed ports drop out and the order
	 * assertions check the script's declaration order.
	 */
	static List<String> scriptedNames(List<Port<?>> _ports) {
		final List<String> names = new ArrayList<>();
		for (Port<?> port : _ports) {
			if (port.isDynamic()) {
				names.add(port.getName());
			}
		}
		return names;
	}

	@Test
	public void scriptComputesOutputFromInput() {
		final String code = "var ii_a = 0;\nvar oi_b = 0;\nfunction execute() {\n  oi_b = ii_a * 2 + 1;\n}\n";
		unit.inputSourceCode.set(code);
		assertEquals("OK", unit.outputCompilerOutput.get());
		assertEquals(code, project.getAssetWithName(unit.assetName.get()).getContent());
		final Port<?> a = port(unit.getInputPorts(), "a");
		final Port<?> b = port(unit.getOutputPorts(), "b");
		assertEquals(VariableType.INTEGER, a.getType());
		assertEquals(VariableType.INTEGER, b.getType());

		workflow.start();
		// "20" is converted for the INTEGER port, so the script computes 20 * 2 + 1 = 41.
		a.setStringValue("20");
		unit.execute(workflow);
		assertEquals(41, b.get());
		assertEquals(1, triggered.get());
	}

	@Test
	public void portsFollowTheCode() {
		final AtomicInteger rebuilt = new AtomicInteger();
		unit.addObserver((_unit, _type, _arg) -> rebuilt.incrementAndGet());
		unit.inputSourceCode.set("var ii_a = 0, ii_b = 0, oi_c = 0;");
		final Port<?> a = port(unit.getInputPorts(), "a");
		final Port<?> b = port(unit.getInputPorts(), "b");
		assertEquals(List.of("a", "b"), scriptedNames(unit.getInputPorts()));
		assertEquals(List.of("c"), scriptedNames(unit.getOutputPorts()));
		// One observer notification for the one rebuild of the ports.
		assertEquals(1, rebuilt.get());

		unit.inputSourceCode.set("var id_b = 0, ii_a = 0, is_e = '';");
		assertEquals(List.of("b", "a", "e"), scriptedNames(unit.getInputPorts()));
		assertEquals(List.of(), scriptedNames(unit.getOutputPorts()));
		// a keeps its name and type, so the same port object stays; b changes from int to double,
		// so it is replaced. c disappears and e is added, and the order follows the new
		// declarations.
		assertSame(a, port(unit.getInputPorts(), "a"));
		assertNotSame(b, port(unit.getInputPorts(), "b"));
		assertEquals(VariableType.DOUBLE, port(unit.getInputPorts(), "b").getType());
		assertEquals(VariableType.STRING, port(unit.getInputPorts(), "e").getType());
		assertEquals(2, rebuilt.get());
	}

	@Test
	public void syntaxErrorIsReportedAndNothingRuns() {
		unit.inputSourceCode.set("var oi_b = 0;\nfunction execute() {\n  oi_b = (1;\n}\n");
		// The compiler's message reaches the output port word for word.
		assertEquals("missing ) in parenthetical", unit.outputCompilerOutput.get());

		workflow.start();
		unit.execute(workflow);
		// With the script broken, execute runs nothing and the trigger never fires.
		assertEquals(0, triggered.get());
	}

	@Test
	public void projectVariablesAreTakenAndUpdateCodeRebuilds() {
		project.getVariables().put("port", "first");
		project.getVariables().put("who", "World");
		// $port$ and $who$ are replaced by project variable values, both in variable names and
		// inside strings.
		unit.inputSourceCode.set("var os_$port$ = '';\nfunction execute() {\n  os_$port$ = 'Hello $who$';\n}\n");
		assertEquals(List.of("first"), scriptedNames(unit.getOutputPorts()));

		project.getVariables().put("port", "second");
		// Changing the project variable is followed by the "Update Code" action, after which the
		// port is renamed to the new value.
		for (UnitInspectorAction action : unit.getInspectorActions()) {
			if (action.getName().equals("Update Code")) {
				action.perform(unit);
			}
		}
		assertEquals(List.of("second"), scriptedNames(unit.getOutputPorts()));
		workflow.start();
		unit.execute(workflow);
		assertEquals("Hello World", port(unit.getOutputPorts(), "second").get());
	}

	@Test
	public void startupRunsFirstAndShutdownOnStop() {
		// Cleared first, so a value left by an earlier run cannot spoil the null check.
		System.clearProperty("jsunit.shutdown");
		unit.inputSourceCode.set("var os_log = '';\n"
				+ "function startup() { os_log += 'startup;'; }\n"
				+ "function execute() { os_log += 'execute;'; }\n"
				+ "function shutdown() { java.lang.System.setProperty('jsunit.shutdown', os_log); }\n");
		workflow.start();
		unit.execute(workflow);
		unit.execute(workflow);
		// startup runs once, before the first execute only.
		assertEquals("startup;execute;execute;", port(unit.getOutputPorts(), "log").get());
		assertNull(System.getProperty("jsunit.shutdown"));
		workflow.stop();
		// shutdown runs at workflow.stop and sees the log as it stood then; a system property
		// carries the value out of the script.
		assertEquals("startup;execute;execute;", System.getProperty("jsunit.shutdown"));
	}
}
