/*
 * Holds JavaScript source in a string input port, mirrors it into a project asset, and parses it
 * with Rhino to find identifiers whose prefixes (such as "ib_" or "os_") declare typed input and
 * output ports; it then removes, retypes, adds and reorders dynamic ports to match. startUp
 * creates a single-thread executor, enters a Rhino Context on it and builds a base scope, plus a
 * per-unit scope whose prototype is that base scope. Each execute runs on that thread: it
 * evaluates the script lazily, calls startup after each successful evaluation, copies inputs into
 * scope variables, calls execute, reads outputs back and copies "g_" variables to the base scope.
 * shutDown calls shutdown and exits the Context on the same executor thread.
 */
package oncore.units.javascript;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Asset;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.ProjectWorkflowVariables;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitInspectorAction;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.VariableType;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.DoublePort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.TriggerPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.scripting.JavaScriptShell;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.IRFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;

/**
 * Port layout is driven by the script text, so the same unit type can expose a different set of
 * dynamic ports per instance.
 */
@UnitPluginImpl(
		name = "JavaScript",
		version = "1.0",
		uid = 8459786062886852494L,
		defaultInputTriggerUid = "tin_",
		defaultOutputTriggerUid = "tout")
@UnitDoc(doc = "A unit that executes the given JavaScript code. Project variables need to embedded within $ characters (eg $myVar$).")
public class JavaScriptUnit extends UnitPlugin {

	static final long serialVersionUID = 8459786062886852494L;
	
	/**
	 * Marks legacy "i_"/"o_" names; checkForPortNode turns this type into STRING and strips only
	 * two prefix characters.
	 */
	private static final long VARTYPE_UNTYPED = VariableType.varTypeFromFourCC("????");
	
	/**
	 * Direction is decided by the first character alone: every typed input prefix starts with "i"
	 * and every output prefix with "o".
	 */
	private static final String INPUT_VAR_PREFIX = "i";
	
	/**
	 * Only its length (2) is used, both as the minimum name length and as the strip length for
	 * legacy names.
	 */
	private static final String OLD_VAR_PREFIX = "X_";
	private static final String OLD_INPUT_VAR_PREFIX = "i_";
	private static final String OLD_OUTPUT_VAR_PREFIX = "o_";
	
	/**
	 * Only its length (3) is used; every typed prefix in prefix2TypeMap has exactly three
	 * characters.
	 */
	private static final String GENERIC_VAR_PREFIX = "XX_";
	
	private static final String BOOLEAN_INPUT_VAR_PREFIX = "ib_";
	private static final String BOOLEAN_OUTPUT_VAR_PREFIX = "ob_";
	
	private static final String INTEGER_INPUT_VAR_PREFIX = "ii_";
	private static final String INTEGER_OUTPUT_VAR_PREFIX = "oi_";

	private static final String LONG_INPUT_VAR_PREFIX = "il_";
	private static final String LONG_OUTPUT_VAR_PREFIX = "ol_";

	private static final String DOUBLE_INPUT_VAR_PREFIX = "id_";
	private static final String DOUBLE_OUTPUT_VAR_PREFIX = "od_";

	private static final String STRING_INPUT_VAR_PREFIX = "is_";
	private static final String STRING_OUTPUT_VAR_PREFIX = "os_";
	
	private static final String TRIGGER_OUTPUT_VAR_PREFIX = "ot_";
	private static final String TRIGGER_INPUT_VAR_PREFIX = "it_";
	
	private static final String STARTUP_FUNC_NAME = "startup";
	private static final String EXECUTE_FUNC_NAME = "execute";
	private static final String SHUTDOWN_FUNC_NAME = "shutdown";

	/**
	 * Each input/output prefix pair maps to the same type, so the map gives the type and
	 * isInputVariable gives the direction.
	 */
	private static final Map<String, Long> prefix2TypeMap;
	
	static {
		final Map<String, Long> map = new HashMap<String, Long>();
		map.put(BOOLEAN_INPUT_VAR_PREFIX, VariableType.BOOLEAN);
		map.put(BOOLEAN_OUTPUT_VAR_PREFIX, VariableType.BOOLEAN);
		map.put(INTEGER_INPUT_VAR_PREFIX, VariableType.INTEGER);
		map.put(INTEGER_OUTPUT_VAR_PREFIX, VariableType.INTEGER);
		map.put(LONG_INPUT_VAR_PREFIX, VariableType.LONG);
		map.put(LONG_OUTPUT_VAR_PREFIX, VariableType.LONG);
		map.put(DOUBLE_INPUT_VAR_PREFIX, VariableType.DOUBLE);
		map.put(DOUBLE_OUTPUT_VAR_PREFIX, VariableType.DOUBLE);
		map.put(STRING_INPUT_VAR_PREFIX, VariableType.STRING);
		map.put(STRING_OUTPUT_VAR_PREFIX, VariableType.STRING);
		map.put(TRIGGER_OUTPUT_VAR_PREFIX, VariableType.TRIGGER);
		map.put(TRIGGER_INPUT_VAR_PREFIX, VariableType.TRIGGER);
		prefix2TypeMap = Collections.unmodifiableMap(map);
	}
	
	/**
	 * Reverse of the output prefixes: a DOUBLE port with key "gain" reads the scope variable
	 * "od_gain"; any other port type yields null.
	 */
	private static String getOutputVariableName(Port<?> port, String _key) {
		if (port.getType() == VariableType.BOOLEAN) {
			return BOOLEAN_OUTPUT_VAR_PREFIX+_key;
		}
		if (port.getType() == VariableType.INTEGER) {
			return INTEGER_OUTPUT_VAR_PREFIX+_key;
		}
		if (port.getType() == VariableType.LONG) {
			return LONG_OUTPUT_VAR_PREFIX+_key;
		}
		if (port.getType() == VariableType.DOUBLE) {
			return DOUBLE_OUTPUT_VAR_PREFIX+_key;
		}
		if (port.getType() == VariableType.STRING) {
			return STRING_OUTPUT_VAR_PREFIX+_key;
		}
		if (port.getType() == VariableType.TRIGGER) {
			return TRIGGER_OUTPUT_VAR_PREFIX+_key;
		}
		return null;
	}

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.CORE };
	}

	/**
	 * Keyed by the name after the prefix (e.g. "count" for "ii_count"); the values are the dynamic
	 * ports that this unit added.
	 */
	private final LinkedHashMap<String, Port<?>> scriptedInputPorts = new LinkedHashMap<>();
	
	private final LinkedHashMap<String, Port<?>> scriptedOutputPorts = new LinkedHashMap<>();

	@PortDoc(doc = "Asset Name")
	@StringPortParam(isInput = true, name = "Asset Name", uid = "assn")
	public StringPort assetName;
	
	
	@PortDoc(doc = "Script Source Code")
	@StringPortParam(isInput = true, name = "Script Code", uid = "ssrc")
	public StringPort inputSourceCode;
	
	
	@PortDoc(doc = "Compiler Output")
	@StringPortParam(isOutput = true, name = "Compiler Output", uid = "cout")
	public StringPort outputCompilerOutput;
	
	/**
	 * Set by compileSuccess and cleared by onCompileReset; execute calls it only while it is
	 * non-null.
	 */
	private Function executeFunc;
	
	/**
	 * isCompilable means the last parse succeeded and gates execute; isCompiled means the script
	 * has been evaluated into unitScope.
	 */
	private boolean isCompilable;
	private boolean isCompiled;

	/**
	 * Created once in startUp and cleared in shutDown; the script's top-level variables and
	 * functions live here.
	 */
	private Scriptable unitScope;
	
	/**
	 * Inspector button that reparses the current code and rebuilds ports without waiting for a
	 * value change.
	 */
	private final UnitInspectorAction saveCodeAction = new UnitInspectorAction("Update Code", "Saves and recompiles code") {
		@Override
		public boolean perform(Unit _unit) {
			((JavaScriptUnit) _unit).codeChanged();
			return true;
		}
	};
	
	/**
	 * Result of bindScriptableFunctions; in this class the hook returns null.
	 */
	private JavaScriptableFunctions scriptableFunctions;
	
	/**
	 * Cleared when evaluation fails, so compileIfNeeded stops retrying on every execute until
	 * codeChanged or startUp sets it again.
	 */
	private boolean canCompile;
	
	@Override
	protected void setupPorts() {
		//
		// assetName
		//
		assetName.setIsInspectorVisible(false);
		assetName.setIsWorkflowVisible(false);
		// A random name such as "JS_<uuid>.js" gives each unit instance its own code asset in the
		// project.
		assetName.set("JS_"+UUID.randomUUID()+".js");
		//
		// inputSourceCode
		//
		inputSourceCode.setIsScriptCode(true, 1);
		inputSourceCode.setIsWorkflowVisible(false);
		inputSourceCode.set(createSkeletonCode());
		// Routes every input change through onValueChanged, which handles source edits and live
		// input updates.
		setInputValueChangeListener((_port) -> onValueChanged(_port));
	}
	
	/**
	 * The skeleton declares the three functions that the unit later looks up by name in the unit
	 * scope.
	 */
	protected String createSkeletonCode() {
		final StringBuilder sb = new StringBuilder();
		sb.append("importPackage(java.lang);\n");
		sb.append("importPackage(java.awt);\n\n");
		sb.append("function " + STARTUP_FUNC_NAME + "() {\n}\n\n");
		sb.append("function " + SHUTDOWN_FUNC_NAME + "() {\n}\n\n");
		sb.append("function " + EXECUTE_FUNC_NAME + "() {\n}\n");
		return sb.toString();
	}
	
	/**
	 * A source edit writes the text into the code asset (creating it when absent) and reparses.
	 * Any other scripted input, once compiled, is pushed into the scope at once instead of waiting
	 * for the next execute.
	 */
	private void onValueChanged(Variable<?> _port) {
		if (_port == assetName) {
			return;
		}
		if (_port == inputSourceCode) {
			final Asset<String> src = getCodeAsset();
			if (src != null) {
				src.setContent(inputSourceCode.get());
			} else {
				final Asset<String> src_ass = new Asset<String>(assetName.get(), null, Asset.STRING, inputSourceCode.get());
				getWorkflow().getProject().addAsset(src_ass);
			}
			codeChanged();
		} else if (isCompiled) {
			if (scriptedInputPorts.containsValue(_port)) {
				updatedScriptedInput((Port<?>) _port);
			}
		}
	}
	
	/**
	 * Returns null when there is no workflow, no asset with this unit's name, or an asset whose
	 * content is null.
	 */
	private Asset<String> getCodeAsset() {
		if (getWorkflow() == null) {
			return null;
		}
		final Asset<?> src = getWorkflow().getProject().getAssetWithName(assetName.get());
		if (src == null || src.getContent() == null) {
			return null;
		}
		return (Asset<String>) src;
	}
	
	/**
	 * Only parses; evaluation happens later in compileIfNeeded on the executor thread.
	 * compileReset clears isCompiled so the next execute re-evaluates the new code. Steps: collect
	 * prefixed names, drop ports no longer referenced, add new or retyped ports, reorder, then
	 * notify.
	 */
	private void codeChanged() {
	    isCompilable = false;
	    compileReset(false);
		try {
			final LinkedHashMap<String, Port<?>> scripted_inputs = new LinkedHashMap<>();
			final LinkedHashMap<String, Long> input_types = new LinkedHashMap<>();
			final LinkedHashMap<String, Port<?>> scripted_outputs = new LinkedHashMap<>();
			final LinkedHashMap<String, Long> output_types = new LinkedHashMap<>();
			// getCode substitutes project variables before parsing, so the names found are those
			// of the final source text.
			final AstRoot ast = parse(getCode(), 1);
			ast.visit(new NodeVisitor() { 
				@Override
				public boolean visit(AstNode node) {
					// Only Name nodes are checked, so prefixed text inside strings or comments
					// does not create ports.
					if (node.getType() == Token.NAME) {
						checkForPortNode((Name) node, scripted_inputs, input_types, scripted_outputs, output_types);
					}
					return true;
				}
			});
			outputCompilerOutput.set("OK");
			isCompilable = true;
			// Re-enabled here so a script whose earlier evaluation failed is evaluated again after
			// an edit.
			canCompile = true;
			//
			// remove any orphaned inputs and outputs so we know where
			// to start matching scripted ports with unit ports
			//
			final int i_removed = removeNonExistingPorts(scripted_inputs, scriptedInputPorts);

			final int o_removed = removeNonExistingPorts(scripted_outputs, scriptedOutputPorts);
			
			//
			// now add any new inputs that are referenced in the script
			//
			int i_added = 0;
			int o_added = 0;
			for (String key : scripted_inputs.keySet()) {
				// A port whose type changed is removed inside portExistsOrNeedsMorphing and then
				// recreated below with the new type.
				if (!portExistsOrNeedsMorphing(scriptedInputPorts, key, input_types.get(key), true)) {
					Port<?> port = null;
					final long type = input_types.get(key);
					// The uid starts at the key's hash and steps up until free: if the hash is 100
					// and uids 100 and 101 are taken, the port gets 102.
					long uid = key.hashCode();
					while (findPortByUID(uid) != null) {
						uid += 1;
					}
					if (type == VariableType.BOOLEAN) {
						port = new BooleanPort(this, key, uid);
					} else if (type == VariableType.INTEGER) {
						port = new IntegerPort(this, key, uid);
					} else if (type == VariableType.LONG) {
						port = new LongPort(this, key, uid);
					} else if (type == VariableType.DOUBLE) {
						port = new DoublePort(this, key, uid);
					} else if (type == VariableType.STRING) {
						port = new StringPort(this, key, uid);
					} else if (type == VariableType.TRIGGER) {
						port = new TriggerPort(this, key, uid);
					} else {
						// checkForPortNode only yields types from prefix2TypeMap or STRING, and
						// every one of those is handled above.
						fatal("illegal port type: "+type);
					}
					if (port != null) {
						addDynamicInput(port);
						scriptedInputPorts.put(key, port);
						// The placeholder null is replaced by the port so sortPorts can place it.
						scripted_inputs.put(key, port);
						i_added++;
					}
					continue;
				}
				// An existing port of matching type is reused, keeping its uid.
				scripted_inputs.put(key, scriptedInputPorts.get(key));
			}
			//
			// now add any new outputs that are referenced in the script
			//
			for (String key : scripted_outputs.keySet()) {
				if (!portExistsOrNeedsMorphing(scriptedOutputPorts, key, output_types.get(key), false)) {
					Port<?> port = null;
					final long type = output_types.get(key);
					long uid = key.hashCode();
					while (findPortByUID(uid) != null) {
						uid += 1;
					}
					if (type == VariableType.BOOLEAN) {
						port = new BooleanPort(this, key, uid);
					} else if (type == VariableType.INTEGER) {
						port = new IntegerPort(this, key, uid);
					} else if (type == VariableType.LONG) {
						port = new LongPort(this, key, uid);
					} else if (type == VariableType.DOUBLE) {
						port = new DoublePort(this, key, uid);
					} else if (type == VariableType.STRING) {
						port = new StringPort(this, key, uid);
					} else if (type == VariableType.TRIGGER) {
						port = new TriggerPort(this, key, uid);
					} else {
						fatal("illegal port type: "+type);
					}
					if (port != null) {
						addDynamicOutput(port);
						scriptedOutputPorts.put(key, port);
						scripted_outputs.put(key, port);
						o_added++;
					}
					continue;
				}
				scripted_outputs.put(key, scriptedOutputPorts.get(key));
			}
			//
			// sort port order
			//
			final boolean ipo_changed = sortPorts(scripted_inputs, getInputPorts());
			final boolean opo_changed = sortPorts(scripted_outputs, getOutputPorts());
			// Observers are told only when ports were added, removed or reordered.
			if (ipo_changed || opo_changed || ((i_removed + o_removed + i_added + o_added) > 0)) {
				broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
			}
			//
			// done recompiling
			//
		} catch (Exception e) {
			// Parse failures and port-building errors both end here, leaving isCompilable false so
			// execute does nothing.
			compilerError(e.getMessage());
		}
	}
		
	/**
	 * True means the existing port can be kept. False means either no port exists, or one with a
	 * different type existed and has just been removed from the unit and the map.
	 */
	private boolean portExistsOrNeedsMorphing(
			LinkedHashMap<String, Port<?>> _scriptedPorts, 
			String _key, 
			long _type,
			boolean _isInput) {
		if (!_scriptedPorts.containsKey(_key)) {
			return false;
		}
		final Port<?> port = _scriptedPorts.get(_key);
		if (port.getType() != _type) {
			if (_isInput) {
				removeInput(port);
			} else {
				removeOutput(port);
			}
			_scriptedPorts.remove(_key);
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the port value into its prefixed scope variable, e.g. an INTEGER port "count" into
	 * "ii_count". The variable must already exist as an own property of unitScope, otherwise only
	 * an error is logged.
	 */
	private void updatedScriptedInput(Port<?> _port) {
		final String var_name = getInputVariableName(_port, _port.getName());
		final Object x = unitScope.get(var_name, unitScope);
		if (x == Scriptable.NOT_FOUND) {
			error("unable to access input port variable: "+_port.getName());
		} else {
			unitScope.put(var_name, unitScope, _port.getValue());
		}
	}
	
	private void compileReset(boolean _error) {
	    isCompiled = false;
	    onCompileReset(_error);
	}
		
	/**
	 * Error recovery, debug info and comment recording are enabled; the tree is only walked for
	 * names, never executed.
	 */
	private static AstRoot parse(final String src, final int startLineNum) throws Exception {
		final CompilerEnvirons env = new CompilerEnvirons();
        env.setRecoverFromErrors(true);
        env.setGenerateDebugInfo(true);
        env.setRecordingComments(true);
		final StringReader strReader = new StringReader(src);
        final IRFactory factory = new IRFactory(env);
		return factory.parse(strReader, null, startLineNum);
	}
	
	private String getCode() {
		return ProjectWorkflowVariables.replaceVariables(getWorkflow(), inputSourceCode.get(), true);
	}

	/**
	 * Classifies one identifier and records it under its unprefixed name the first time only. For
	 * example "os_title" becomes STRING output "title", and legacy "i_name" becomes STRING input
	 * "name" after a two-character strip. The same name may be both an input and an output.
	 */
	private void checkForPortNode(final Name _nameNode, 
			final HashMap<String, Port<?>> scriptedInputs,
			final LinkedHashMap<String, Long> inputTypes,
			final HashMap<String, Port<?>> scriptedOutputs,
			final LinkedHashMap<String, Long> outputTypes) {
		final String id = _nameNode.getIdentifier();
		long type = getVariableType(id);
		if (type == 0) {
			return;
		}
		int var_prefix_length = GENERIC_VAR_PREFIX.length();
		if (type == VARTYPE_UNTYPED) {
			var_prefix_length = OLD_VAR_PREFIX.length();
			type = VariableType.STRING;
		}
		if (isInputVariable(id)) {
			final String var_name = id.substring(var_prefix_length, id.length());
			if (scriptedInputs.containsKey(var_name)) {
				return;
			}
			scriptedInputs.put(var_name, null);
			inputTypes.put(var_name, type);
		} else {
			final String var_name = id.substring(var_prefix_length, id.length());
			if (scriptedOutputs.containsKey(var_name)) {
				return;
			}
			scriptedOutputs.put(var_name, null);
			outputTypes.put(var_name, type);
		}
	}
	
	/**
	 * Removes any non-existing ports from the current port map and returns the
	 * number of removed ports.
	 */
	private int removeNonExistingPorts(HashMap<String, Port<?>> _newMap, HashMap<String, Port<?>> _curMap) {
		// Removals are collected first because removing from _curMap while iterating its key set
		// would throw ConcurrentModificationException.
		final HashMap<String, Port<?>> remove_map = new HashMap<>();
		for (String key : _curMap.keySet()) {
			if (!_newMap.containsKey(key)) {
				remove_map.put(key, _curMap.get(key));
			}
		}
		if (!remove_map.isEmpty()) {
			for (String key : remove_map.keySet()) {
				// Identity with the field decides whether the unit's input or output list is
				// changed.
				if (_curMap == scriptedInputPorts) {
					removeInput(remove_map.get(key));
				} else {
					removeOutput(remove_map.get(key));
				}
				_curMap.remove(key);
			}
		}
		return remove_map.size();
	}
	
	/**
	 * Skips the leading non-dynamic ports, then overwrites the following slots in script order.
	 * With three fixed inputs and scripted [a, b], slots 3 and 4 become a and b. It relies on
	 * dynamic ports sitting after all fixed ones, and it returns true if any slot differed.
	 */
	private boolean sortPorts(LinkedHashMap<String, Port<?>> _scriptedPorts, ArrayList<Port<?>> _unitPorts) {
		int i = 0;
		int changed = 0;
		for (Port<?> port : _unitPorts) {
			if (!port.isDynamic()) {
				i++;
				continue;
			}
			break;
		}
		for (String key : _scriptedPorts.keySet()) {
			final Port<?> port = _scriptedPorts.get(key);
			if (_unitPorts.get(i) != port) {
				_unitPorts.set(i, port);
				changed++;
			}
			i++;
		}
		return changed > 0;		
	}
	
	/**
	 * Resets with the error flag, shows the message (or "unknown error") on the compiler output
	 * port and logs it.
	 */
	private void compilerError(final String _msg) {
		compileReset(true);
		outputCompilerOutput.set((_msg != null) ? _msg : "unknown error");
		error("JavaScript compiler error: "+_msg);
	}
	
	/**
	 * Only meaningful after getVariableType has accepted the name; "it_go" counts as input because
	 * it starts with "i".
	 */
	private static boolean isInputVariable(String _varName) {
		return _varName.startsWith(INPUT_VAR_PREFIX);	
	}
	
	/**
	 * Returns 0 for names that are not port variables. Names of two characters or fewer are
	 * rejected, legacy prefixes are checked first, then the first three characters are looked up:
	 * "ib_flag" gives BOOLEAN and "index" ("ind") gives 0.
	 */
	private static long getVariableType(String _varName) {
		if (_varName.length() <= OLD_VAR_PREFIX.length()) {
			return 0;
		}
		if (_varName.startsWith(OLD_INPUT_VAR_PREFIX) || _varName.startsWith(OLD_OUTPUT_VAR_PREFIX)) {
			return VARTYPE_UNTYPED;
		}
		final Long type = prefix2TypeMap.get(_varName.substring(0, GENERIC_VAR_PREFIX.length()));
		if (type != null) {
			return type;
		}
		return 0;
	}
	
	/**
	 * Mirror of getOutputVariableName for the input prefixes; unknown port types yield null.
	 */
	private static String getInputVariableName(Port<?> port, String _key) {
		if (port.getType() == VariableType.BOOLEAN) {
			return BOOLEAN_INPUT_VAR_PREFIX+_key;
		}
		if (port.getType() == VariableType.INTEGER) {
			return INTEGER_INPUT_VAR_PREFIX+_key;
		}
		if (port.getType() == VariableType.LONG) {
			return LONG_INPUT_VAR_PREFIX+_key;
		}
		if (port.getType() == VariableType.DOUBLE) {
			return DOUBLE_INPUT_VAR_PREFIX+_key;
		}
		if (port.getType() == VariableType.STRING) {
			return STRING_INPUT_VAR_PREFIX+_key;
		}
		if (port.getType() == VariableType.TRIGGER) {
			return TRIGGER_INPUT_VAR_PREFIX+_key;
		}
		return null;
	}
	
	/**
	 * Public hook that subclasses may override; this version drops the cached execute function.
	 */
	public void onCompileReset(boolean _error) {
	    executeFunc = null;
	}

	/**
	 * Hook called after evaluation, once executeFunc has been looked up.
	 */
	public void onCompileSuccess() {
	}
	
	/**
	 * Hook called on each execute after inputs are pushed and before the script's execute function
	 * runs.
	 */
	public void updateGlobals() {
	}
	
	/**
	 * A Rhino Context is bound to the thread that entered it, so entering, evaluating and
	 * executing all go through this single-thread executor.
	 */
	private ExecutorService executor;
	private Context jsContext;
	private Scriptable jsScope;
	
	@Override
	public boolean startUp(Workflow _workflow, long _delay) {
		executor = Executors.newFixedThreadPool(1);
		// this should establish a context
		try {
			// Blocks on get so the Context and base scope exist before the unit scope is built; an
			// existing Context is kept as is.
			executor.submit(() -> {
				if (jsContext != null) {
					return true;
				}
				try {
					jsContext = Context.enter();
					jsScope = new JavaScriptShell(jsContext);
				} catch (Exception _e) {
					Logging.logException("failed to initialize script engine: ", _e);
					return false;
				}
				return true;
			}).get();
		} catch (InterruptedException | ExecutionException _e) {
			Logging.logException(_e);
		}
		// The prototype link lets the script resolve names defined in the base scope, such as
		// those from the shell and shared "g_" values.
		if (unitScope == null) {
			unitScope = getJSContext().newObject(getJSScope());
			unitScope.setPrototype(getJSScope());
			try {
				scriptableFunctions = bindScriptableFunctions();
			} catch (Exception e) {
				fatal(e.getMessage());
			}
		}
		// Reparsing at startup makes the ports match the current code before the first execute.
		canCompile = true;
		codeChanged();
		return true;
	}

	@Override
	public boolean shutDown(Workflow _workflow) {
		// shutdown must be called before compileReset, because findFunction returns null once
		// isCompiled is false.
		callFunction(SHUTDOWN_FUNC_NAME);
		compileReset(false);
		if (executor != null) {
			try {
				// Context.exit must run on the executor thread, where the Context was entered.
				executor.submit(() -> {
					if (jsContext != null) {
						try {
							Context.exit();
						} catch (Exception _e) {
							Logging.logException("Context.exit() returned an error: ", _e);
						}
					}
					unitScope = null;
					jsScope = null;
					jsContext = null;
				}).get();
			} catch (InterruptedException _e) {
				debug("shutdown interrupted");
				if (jsContext != null) {
					debug("context still exists...");
				}
			} catch (ExecutionException _e) {
				Logging.logException(_e);
			} finally {
				// Whatever happened above, the executor is stopped and cleared; the next startUp
				// creates a new one.
				executor.shutdown();
				executor = null;
			}
		}
		return true;
	}
	
	private Context getJSContext() {
		return jsContext;
	}
	
	private Scriptable getJSScope() {
		return jsScope;
	}
	
	/**
	 * Subclass hook; an exception thrown here is passed to fatal during startUp.
	 */
	protected JavaScriptableFunctions bindScriptableFunctions() throws NoSuchMethodException, SecurityException  {
		return null;
	}
	
	/**
	 * Returns at once if the last parse failed. Otherwise it blocks while the executor compiles if
	 * needed, pushes inputs, calls updateGlobals, runs execute, reads outputs, shares "g_"
	 * variables and fires the default output trigger. Without an execute function neither the
	 * outputs nor the trigger are updated, and exceptions arrive through get and are logged.
	 */
	@Override
	public void execute(Workflow _workflow) {
		if (!isCompilable) {
			return;
		}
		try {
			executor.submit(() -> {
				compileIfNeeded();
				if (isCompiled) {
					updateAllScriptedInputs();
					updateGlobals();
					if (executeFunc != null) {
						callFunction(executeFunc);
						updateScriptedOutputs();
						updateSharedGlobals();
						setDefaultOutputTrigger();
					}
				}
			}).get();
		} catch (InterruptedException e) {
			// ignore
		} catch (Exception _e) {
			Logging.logException(_e);
		}
	}

	@Override
	public UnitInspectorAction[] getInspectorActions() {
		return new UnitInspectorAction[] { saveCodeAction };
	}
	
	protected Scriptable getScope() {
        return unitScope;
    }
	
	/**
	 * Looks only at the unit scope's own properties and returns null before compilation or when
	 * the name is absent.
	 */
	protected Function findFunction(String _name) {
		if (isCompiled && unitScope != null) {
			final Object func = unitScope.get(_name, unitScope);
			if (func != UniqueTag.NOT_FOUND) {
				return (Function) func;
			}
			return null;
		}
        return null;
    }
	
	private Object callFunction(String _name) {
        return callFunction(_name, null);
    }

	private Object callFunction(String _name, Object[] _args) {
        final Function func = findFunction(_name);
        if (func != null) {
            return callFunction(func, _args);
        }
        return null;
    }

    private Object callFunction(Function _func) {
        return callFunction(_func, null);
    }

    /**
     * Failures are rethrown as RuntimeException carrying only the message, or a generic text
     * naming the function when there is none.
     */
    protected Object callFunction(Function _func, Object[] _args) {
    	// enter a Context on the calling thread: the canvas, mouse and shutdown call from threads that hold none
    	final Context cx = Context.enter();
    	try {
    		return _func.call(cx, unitScope, getJSScope(), _args);
    	} catch (Exception e) {
    		if (e.getMessage() == null) {
    			throw new RuntimeException("unknown error calling "+_func);
    		} else {
    			throw new RuntimeException(e.getMessage());
    		}
    	} finally {
    		Context.exit();
    	}
    }
	
	/**
	 * Evaluating the whole script defines its functions and top-level variables in unitScope;
	 * startup then runs. If startup throws, compilerError undoes the isCompiled flag that
	 * compileSuccess set. After any failure canCompile is cleared and the exception is rethrown to
	 * execute.
	 */
	private void compileIfNeeded() {
		if (!isCompiled && canCompile) {
			try {
				getJSContext().evaluateString(unitScope, getCode(), assetName.get(), 1, null);
				compileSuccess();
				callFunction(STARTUP_FUNC_NAME);
			} catch (Exception e) {
				compilerError(e.getMessage());
				canCompile = false;
				throw(e);
			}
		}
	}
	
	/**
	 * Marks the unit compiled and caches execute so each run skips the lookup.
	 */
	private void compileSuccess() {
		isCompiled = true;
		executeFunc = findFunction(EXECUTE_FUNC_NAME);
		onCompileSuccess();
	}
    
	/**
	 * Reads each output's prefixed variable and converts it with Rhino's rules. INTEGER, LONG and
	 * DOUBLE all go through setDoubleValue, so od_gain = "2.5" gives 2.5, and TRIGGER ports take
	 * the boolean value of their variable.
	 */
	private void updateScriptedOutputs() {
		for (String key : this.scriptedOutputPorts.keySet()) {
			final Port<?> port = this.scriptedOutputPorts.get(key);
			final String var_name = getOutputVariableName(port, key);
			final Object x = unitScope.get(var_name, unitScope);
			if (x == Scriptable.NOT_FOUND) {
				error("unable to access output port variable: "+key);
			} else {
				if (port.getType() == VariableType.BOOLEAN) {
					port.setBooleanValue(Context.toBoolean(x));
				} else if (port.getType() == VariableType.INTEGER) {
					port.setDoubleValue(Context.toNumber(x));
				} else if (port.getType() == VariableType.LONG) {
					port.setDoubleValue(Context.toNumber(x));
				} else if (port.getType() == VariableType.DOUBLE) {
					port.setDoubleValue(Context.toNumber(x));
				} else if (port.getType() == VariableType.TRIGGER) {
					port.setBooleanValue(Context.toBoolean(x));
				} else {
					port.setStringValue(Context.toString(x));
				}
			}
		}
	}
	
	/**
	 * Runs after each execute so values the script assigned to "g_" names are copied into the base
	 * scope, which is this unit scope's prototype.
	 */
	private void updateSharedGlobals() {
		if (unitScope == null) {
			return;
		}
		Object[] local_ids = unitScope.getIds();
		for (Object id : local_ids) {
			final String var_name = (String) id;
			// variables prefixed with "g_" are shared through the global scope
			if (var_name.startsWith("g_")) {
				getJSScope().put(var_name, getJSScope(), unitScope.get(var_name, unitScope));
			}
		}
	}
	
	/**
	 * Pushes every input before each execute, because onValueChanged only forwards changes made
	 * while the script is compiled.
	 */
	private void updateAllScriptedInputs() {
		for (Port<?> port : scriptedInputPorts.values()) {
			updatedScriptedInput(port);
		}
	}
}
