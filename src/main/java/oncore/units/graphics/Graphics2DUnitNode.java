/*
 * Shows the unit's script output as a GxGraphics2D primitive inside the node, sized from the
 * unit's width and height inputs and refreshed continuously at its frame rate. Changing any of
 * those three inputs tears the primitive down and builds a new one, along with a fresh mouse
 * handler. The primitive calls back into update, render and mouse, and these forward to the unit
 * only while the workflow is executing. The mouse handler converts its drag, click, enter, exit
 * and move callbacks into MouseEventType values. unitDispose releases the primitive before the
 * base class disposes the node.
 */
package oncore.units.graphics;

import com.bbg.jgx.core.GxGraphics2D;
import com.bbg.jgx.event.GxEventFilter;
import com.bbg.jgx.event.GxInputEvent;
import com.bbg.jgx.event.GxMouseDragger;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.ui.workflow.UnitNode;
import com.toolsonair.ui.workflow.VisualWorkflow;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;

public class Graphics2DUnitNode
  extends UnitNode
  implements GxGraphics2D.Renderer
{
  /**
   * Fallbacks that recreateGraphics2D uses when an input is zero or negative.
   */
  public static final int DEFAULT_WIDTH = 320;
  public static final int DEFAULT_HEIGHT = 240;
  public static final int DEFAULT_FRAMERATE = 30;

  GxGraphics2D graphics2d;
  GxGraphics2DMouseHandler handler;

  // ============================================================================
  public Graphics2DUnitNode( final VisualWorkflow _visualProcess, final Unit _unit )
  {
    super( _visualProcess, _unit );

    final Graphics2DUnit unit = (Graphics2DUnit) this.getUnit();
    this.recreateGraphics2D(
      unit.inputWidth.get(),
      unit.inputHeight.get(),
      unit.inputFrameRate.get()
    );

    // Each listener rebuilds using all three current port values, not just the one that changed.
    unit.setValueChangeListener( unit.inputWidth, _var -> {
      this.recreateGraphics2D(
        unit.inputWidth.get(),
        unit.inputHeight.get(),
        unit.inputFrameRate.get()
      );
    } );

    unit.setValueChangeListener( unit.inputHeight, _var -> {
      this.recreateGraphics2D(
        unit.inputWidth.get(),
        unit.inputHeight.get(),
        unit.inputFrameRate.get()
      );
    } );

    unit.setValueChangeListener( unit.inputFrameRate, _var -> {
      this.recreateGraphics2D(
        unit.inputWidth.get(),
        unit.inputHeight.get(),
        unit.inputFrameRate.get()
      );
    } );
  }

// ----------------------------------------------------------------------------
//
// Creation & Setup
// ----------------------------------------------------------------------------
// ============================================================================
  private void recreateGraphics2D( final int _width, final int _height, final int _frameRate )
  {
    // Tearing down first ensures the old primitive's updates, listener and container entry are
    // gone before a replacement is added.
    this.disposeGraphics2D();

    int w = _width;
    int h = _height;
    int f = _frameRate;

    // A non-positive value is logged and replaced, so a width of 0 becomes 320 and a frame rate of
    // -5 becomes 30.
    if( w <= 0 ) {
      Logging.error( "bad width: " + w );
      w = DEFAULT_WIDTH;
    }

    if( h <= 0 ) {
      Logging.error( "bad height: " + h );
      h = DEFAULT_HEIGHT;
    }

    if( f <= 0 ) {
      Logging.error( "bad framerate: " + f );
      f = DEFAULT_FRAMERATE;
    }

    this.graphics2d = new GxGraphics2D( true, w, h, this );
    this.nodeContainer.addCustomPrim( this.graphics2d );

    // The last argument is 1000 / f in integer milliseconds; 30 fps gives 33 and 7 fps gives 142.
    this.graphics2d.startContinuousUpdates(
      this.getVisualWorkflow().getCanvas().getLayer(),
      -1L,
      1000 / f );

    // Needed on every rebuild, since disposeGraphics2D detached the previous handler from the old
    // primitive.
    this.initMouseHandler();
  }

  // ============================================================================
  private void disposeGraphics2D()
  {
    // Does nothing when no primitive exists, so it can run both before the first build and again
    // at unit disposal.
    if( this.graphics2d != null ) {
      this.graphics2d.removeInputEventListener( this.handler );
      this.graphics2d.stopContinuousUpdates();
      this.nodeContainer.removeCustomPrim( this.graphics2d );
      this.graphics2d.dispose();
      this.graphics2d = null;
      ( (Graphics2DUnit) this.getUnit() ).context = null;
    }
  }

  // ============================================================================
  private void initMouseHandler()
  {
    this.handler = new GxGraphics2DMouseHandler();
    // Only events matching the left-button mask pass the filter, and accepted events are marked
    // handled.
    this.handler.setEventFilter( new GxEventFilter( InputEvent.BUTTON1_MASK ) );
    this.handler.getEventFilter().setMarksAcceptedEventsAsHandled( true );
    this.handler.getEventFilter().setAcceptsMouseEntered( true );
    this.handler.getEventFilter().setAcceptsMouseExited( true );
    this.handler.getEventFilter().setAcceptsMouseMoved( true );
    // Enter, exit and move events are accepted so they reach the script, while wheel rotation is
    // rejected.
    this.handler.getEventFilter().setAcceptsMouseWheelRotated( false );

    this.graphics2d.addInputEventListener( this.handler );
  }

  // ============================================================================
  @Override public void unitDispose( final Unit _unit )
  {
    // Stops updates and detaches the primitive before the base node cleans up.
    this.disposeGraphics2D();
    super.unitDispose( _unit );
  }

  // ============================================================================
  public void init()
  {
  }

  // ============================================================================
  public void free()
  {
  }

  // ============================================================================
  public boolean update( final GxGraphics2D _prim, final double _delta )
  {
    // While the workflow is idle, the script is not called and false is returned.
    if( this.getUnit().getWorkflow().isExecuting() == false )
      return false;

    final Graphics2DUnit unit = (Graphics2DUnit) this.getUnit();
    return unit.callUpdate( _delta );
  }

  // ============================================================================
  public void render( final GxGraphics2D _prim, final Graphics2D _g2d,
    final int _x, final int _y, final int _w, final int _h )
  {
    if( this.getUnit().getWorkflow().isExecuting() == false )
      return;

    final Graphics2DUnit unit = (Graphics2DUnit) this.getUnit();
    unit.callRender( _g2d, _x, _y, _w, _h );
  }

  // ============================================================================
  public void mouse( final Graphics2DUnit.MouseEventType _type, final GxInputEvent _event )
  {
    if( this.getUnit().getWorkflow().isExecuting() == false )
      return;

    final Graphics2DUnit unit = (Graphics2DUnit) this.getUnit();
    // The position is taken relative to the primitive, so the script sees canvas-local
    // coordinates.
    unit.callMouse( _type, _event.getPositionRelativeTo( this.graphics2d ), _event );
  }

// ----------------------------------------------------------------------------
//
// Mouse Input Handling
// ----------------------------------------------------------------------------
// ============================================================================
  class GxGraphics2DMouseHandler
    extends GxMouseDragger
  {
    public GxGraphics2DMouseHandler()
    { super(); }

    @Override protected void startDrag( final GxInputEvent event )
    {
      // Each override calls the superclass first so the dragger keeps its own state, and then
      // forwards the matching event type.
      super.startDrag( event );
      Graphics2DUnitNode.this.mouse( Graphics2DUnit.MouseEventType.DRAG_START, event );
    }

    @Override protected void drag( final GxInputEvent event )
    {
      super.drag( event );
      Graphics2DUnitNode.this.mouse( Graphics2DUnit.MouseEventType.DRAGGING, event );
    }

    @Override protected void endDrag( final GxInputEvent event )
    {
      super.endDrag( event );
      Graphics2DUnitNode.this.mouse( Graphics2DUnit.MouseEventType.DRAG_END, event );
    }

    @Override public void mouseClicked( final GxInputEvent event )
    {
      super.mouseClicked( event );
      Graphics2DUnitNode.this.mouse( Graphics2DUnit.MouseEventType.CLICKED, event );
    }

    @Override public void mouseEntered( final GxInputEvent event )
    {
      super.mouseEntered( event );
      Graphics2DUnitNode.this.mouse( Graphics2DUnit.MouseEventType.ENTERED, event );
    }

    @Override public void mouseExited( final GxInputEvent event )
    {
      super.mouseExited( event );
      Graphics2DUnitNode.this.mouse( Graphics2DUnit.MouseEventType.EXITED, event );
    }

    @Override public void mouseMoved( final GxInputEvent event )
    {
      super.mouseMoved( event );
      Graphics2DUnitNode.this.mouse( Graphics2DUnit.MouseEventType.MOVED, event );
    }
  }
}
