/*
 * Hosts a JavaScript-driven 2D canvas unit: compiling the script looks up optional update, render
 * and mouse functions and sets script globals such as PI and a browser-like document. The visual
 * node built by getUnitNode calls callUpdate, callRender and callMouse, which forward to whichever
 * script functions exist. callMouse also stores the pointer position and event type in fields that
 * updateGlobals writes into the script scope. Scripts reach the drawing surface through
 * document.getElementById("canvas").getContext("2d"), which depends on the node having been
 * created first.
 */
package oncore.units.graphics;

import com.bbg.jgx.event.GxInputEvent;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.lib.Order;
import com.toolsonair.core.workflow.model.IUnitVisualizer;
import com.toolsonair.core.workflow.model.IWorkflowVisualizer;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.ui.workflow.VisualWorkflow;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import oncore.units.graphics.canvas.CanvasContext;
import oncore.units.javascript.JavaScriptUnit;
import oncore.units.javascript.JavaScriptable;
import oncore.units.javascript.JavaScriptableFunctions;

import org.apache.commons.lang3.mutable.MutableDouble;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

@UnitDoc(doc = "2D canvas powered by JavaScript.")
@UnitPluginImpl(name = "Graphics2D", uid = 8849579219332691163L, version = "1.0", //
    defaultInputTriggerUid = "tin_", defaultOutputTriggerUid = "tout")
public class Graphics2DUnit
  extends JavaScriptUnit
{
  /**
   * Kept equal to the uid in the plugin annotation above.
   */
  protected static final long serialVersionUID = 8849579219332691163L;

  static final String UPDATE_FUNC_NAME = "update";
  static final String RENDER_FUNC_NAME = "render";
  static final String MOUSE_FUNC_NAME = "mouse";

  @Order(2)
  @PortDoc(doc = "Width (px)")
  @IntegerPortParam(isInput = true, name = "Width", uid = "widt", value = 320)
  public IntegerPort inputWidth;

  @Order(2)
  @PortDoc(doc = "Height (px)")
  @IntegerPortParam(isInput = true, name = "Height", uid = "heig", value = 240)
  public IntegerPort inputHeight;

  @Order(2)
  @PortDoc(doc = "Frame rate")
  @IntegerPortParam(isInput = true, name = "Frame rate", uid = "frfa", value = 30)
  public IntegerPort inputFrameRate;

  Function updateFunc;
  Function renderFunc;
  Function mouseFunc;

  /**
   * Holders are put into the scope by reference, and callMouse changes their values in place
   * instead of replacing them.
   */
  MutableDouble mouseX = new MutableDouble();
  MutableDouble mouseY = new MutableDouble();
  MouseEventType mouseType;

  Graphics2DUnitNode g2dNode;
  CanvasContext context;
  Document document = new Document();

  /**
   * Clamps amt into [low, high]; for example constrain(5, 0, 3) gives 3 and constrain(-1, 0, 3)
   * gives 0. If low exceeds high, any amt below low returns low.
   */
  public static final double constrain(final double amt, final double low, final double high)
  { return ( amt < low ) ? low : ( ( amt > high ) ? high : amt ); }

  @Override public UnitCategory[] getCategories()
  { return new UnitCategory[] { UnitCategory.IMAGE }; }

  @Override public void setupPorts()
  {
    super.setupPorts();
  }

  /**
   * Appends stub update and render functions to the inherited skeleton; the stub update returns
   * true.
   */
  @Override protected String createSkeletonCode()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append( super.createSkeletonCode() );
    sb.append( "\n" );
    sb.append( "function update(_delta) {\n" );
    sb.append( "    return true;\n}\n\n" );
    sb.append( "function render(_g2d, _w, _h) {\n" );
    sb.append( "}\n" );
    return sb.toString();
  }

  /**
   * Drops every function reference so the call methods do nothing until a later successful compile
   * looks them up again.
   */
  @Override public void onCompileReset( final boolean _error )
  {
    this.updateFunc = null;
    this.renderFunc = null;
    this.mouseFunc = null;
  }

  @Override protected JavaScriptableFunctions bindScriptableFunctions()
    throws NoSuchMethodException, SecurityException
  {
    super.bindScriptableFunctions();
    // The returned set exposes the math helpers below to scripts under their method names.
    return new Graphics2DScriptables( this.getScope() );
  }

  @Override public void updateGlobals()
  {
    final Scriptable scope = this.getScope();
    scope.put( "mouseX", scope, this.mouseX );
    scope.put( "mouseY", scope, this.mouseY );
    scope.put( "mouseType", scope, this.mouseType );
  }

  /**
   * Any of the three lookups may come back null, for example when the script has no mouse
   * function; each call method checks before invoking.
   */
  @Override public void onCompileSuccess()
  {
    this.updateFunc = this.findFunction( UPDATE_FUNC_NAME );
    this.renderFunc = this.findFunction( RENDER_FUNC_NAME );
    this.mouseFunc = this.findFunction( MOUSE_FUNC_NAME );

    // Add global variables:
    final Scriptable scope = this.getScope();
    scope.put( "PI", scope, Math.PI );
    scope.put( "TWO_PI", scope, 2.0 * Math.PI );
    // Gives scripts a single document object whose canvas is the only element it knows.
    scope.put( "document", scope, this.document );
  }

// ----------------------------------------------------------------------------
//
// Node Creation
// ----------------------------------------------------------------------------
// ============================================================================
  public IUnitVisualizer getUnitNode( final IWorkflowVisualizer _workflow, final Unit _unit )
  {
    // The node is also kept in g2dNode, because getContext and the scriptable helpers read the
    // drawing surface through it.
    return this.g2dNode = new Graphics2DUnitNode( (VisualWorkflow) _workflow, _unit );
  }

// ----------------------------------------------------------------------------
//
// JavaScript Interface/Helpers
// ----------------------------------------------------------------------------
// ============================================================================
  public boolean callUpdate( final double _delta )
  {
    if( this.updateFunc == null )
      return false;

    // Only a Boolean true from the script yields true; a number, undefined or missing function all
    // yield false, so returning 1 counts as false.
    final Object result = this.callFunction( this.updateFunc, new Object[] { _delta } );
    if( result instanceof Boolean )
      return ( (Boolean) result ).booleanValue();

    return false;
  }

  // ============================================================================
  public void callRender( final Graphics2D _g2d, final int _x, final int _y, final int _w, final int _h )
  {
    if( this.renderFunc != null )
      this.callFunction( this.renderFunc, new Object[] { _g2d, _w, _h } );
  }

  public void callMouse( final MouseEventType _type, final Point2D _pos, final GxInputEvent _event )
  {
    // The globals are refreshed before the null check, so scripts without a mouse function can
    // still poll mouseX, mouseY and mouseType.
    this.mouseX.setValue( _pos.getX() );
    this.mouseY.setValue( _pos.getY() );
    this.mouseType = _type;

    if( this.mouseFunc != null )
      this.callFunction( this.mouseFunc, new Object[] { _type, _pos, _event } );
  }

// ----------------------------------------------------------------------------
//
// Inner Classes
// ----------------------------------------------------------------------------
  public enum MouseEventType
  {
    /**
     * Set by the node's mouse handler, one constant for each drag, click, enter, exit or move
     * callback it overrides.
     */
    ENTERED,
    EXITED,
    DRAG_START,
    DRAGGING,
    DRAG_END,
    CLICKED,
    MOVED
  }

  // ============================================================================
  class Graphics2DScriptables
    extends JavaScriptableFunctions
  {
    public Graphics2DScriptables( final Scriptable _scope )
      throws NoSuchMethodException, SecurityException
    {
      super( _scope );
    }

    private Graphics2D g2d()
    { return Graphics2DUnit.this.g2dNode.graphics2d.getGraphics2D(); }

    @JavaScriptable
    public final Double constrain( final Double amt, final Double low, final Double high )
    { return Graphics2DUnit.constrain( amt, low, high ); }

    @JavaScriptable
    public Double degrees( final Double _radians )
    { return Math.toDegrees( _radians.doubleValue() ); }

    @JavaScriptable
    public Double radians( final Double _degrees )
    { return Math.toRadians( _degrees.doubleValue() ); }

    @JavaScriptable
    public Double sin( final Double _value )
    { return Math.sin( _value.doubleValue() ); }

    @JavaScriptable
    public Double cos( final Double _value )
    { return Math.cos( _value.doubleValue() ); }
  }

  // ============================================================================
  public class Canvas
  {
    public int getWidth()
    { return Graphics2DUnit.this.inputWidth.get(); }

    public int getHeight()
    { return Graphics2DUnit.this.inputHeight.get(); }

    public CanvasContext getContext( final String _id )
    {
      // matches treats its argument as a regular expression, so only the exact string "2d" is
      // accepted; a null id throws.
      if( _id.matches( "2d" ) ) {
        if( Graphics2DUnit.this.context == null )
          Graphics2DUnit.this.context = new CanvasContext( Graphics2DUnit.this.g2dNode.graphics2d );
        return Graphics2DUnit.this.context;
      }

      // Any other id logs an error, and the script gets null back.
      Logging.error( "Canvas.getContext(); unknown id " + _id );
      return null;
    }
  }

  // ============================================================================
  public class Document
  {
    Canvas canvas = new Canvas();

    public Canvas getElementById( final String _id )
    {
      // Whole-string match, as in getContext; every call returns the same Canvas instance.
      if( _id.matches( "canvas" ) )
        return this.canvas;

      Logging.error( "document.getElementById(); unknown id " + _id );
      return null;
    }
  }
}
