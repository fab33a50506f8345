/*
 * Draws a sequence diagram held in a SequenceDiagramModel onto an SWT GC and turns mouse gestures
 * into selection, folding and filter changes. A SequenceDiagramAdjuster converts object and
 * sequence indexes to pixel positions and back, and every drawing and hit-test method goes through
 * it. drawDiagram paints lifelines and activation bars, then loop frames, then messages, and
 * rebuilds the SelectableItems hit list from the rectangles it draws; selectElement and
 * processDoubleClick look clicks up in that list, so they act on what the last drawDiagram call
 * painted. drawTopObject paints the object header strip, and drawSequenceOverview paints a
 * thumbnail at 3 by 2 pixels per object and sequence. Selection lives in a SequenceSelectionModel
 * that is rebuilt when the model reports it is changing; the filter and extraction methods change
 * the model's filters or call tree and then call renew.
 */
package bralazo.viewer;

import bralazo.calltree.BlockNode;
import bralazo.calltree.CallNode;
import bralazo.calltree.CallTreeIterator;
import bralazo.calltree.LoopNode;
import bralazo.calltree.MethodMissingLoopNode;
import bralazo.calltree.Node;
import bralazo.calltree.ObjectDifferenceLoopNode;
import bralazo.calltree.SimpleLoopNode;
import bralazo.viewer.elements.Called;
import bralazo.viewer.elements.ISequenceElement;
import bralazo.viewer.elements.SelectableElement;
import bralazo.viewer.elements.Sequence;
import bralazo.viewer.elements.SequenceBlock;
import bralazo.viewer.elements.SequenceDiagramAdjuster;
import bralazo.viewer.elements.SequenceLoop;
import bralazo.viewer.elements.SequenceObject;
import bralazo.viewer.filter.DominanceFilter;
import bralazo.viewer.filter.DominatorUnificationFilter;
import bralazo.viewer.filter.FilterFactory;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * SequenceDiagramDrawer is an engine for drawing a sequence diagram on
 * a SWT control.
 * 
 * <p>
 * Main calls of an object of this class are: 
 * <ul>
 * <li>computeDiagramSize() </li>
 * <li>drawTopObject() </li>
 * <li>drawDiagram() </li>
 * <li>drawSequenceOverview() </li>
 * </ul>
 *
 */
public class SequenceDiagramDrawer implements ModelChangeListener
{

    /** Horizontal rate between overview and original pixels */
    private static final int xOverviewRate = 3;
    /** Vertical rate between overview and original pixels */
    private static final int yOverviewRate = 2;

    /**
     * Only drawLineLabel uses this, to keep a label a few pixels away from a line end or from the
     * edge of the visible width.
     */
    private static final Insets MARGIN = new Insets(5, 5, 5, 5);
       
    /**
     * computeDiagramSize, computeOverviewSize, drawTopObject, drawDiagram and drawSequenceOverview
     * return early when this is null; the selection, filter and extraction methods use it without
     * checking.
     */
    private SequenceDiagramModel model;
    /**
     * Converts between object or sequence indexes and pixel positions; it also supplies the font
     * size, margins, spacings, bar width and arrow size that all drawing uses.
     */
    private SequenceDiagramAdjuster adjuster;
    /**
     * Replaced by changing(), so a reference taken from it can go stale once the model reports a
     * change.
     */
    private SequenceSelectionModel selectionModel;
    /**
     * Hit rectangles of everything the last drawDiagram call painted; until then it is the empty
     * list made in the constructor.
     */
    private SelectableItems selectables;

    /**
     * Registered as selection listener on each selection model this class creates, so it hears
     * every selection change.
     */
    private ViewUpdater updater;
    
    /**
     * Values below are SWT system color ids, turned into colors through Display.getSystemColor at
     * each use.
     */
    private static final int DOMINATOR_COLOR = SWT.COLOR_WIDGET_LIGHT_SHADOW;
    private static final int SELECTION_COLOR = SWT.COLOR_GRAY;
    private static final int BACKGROUND_COLOR = SWT.COLOR_WHITE;
    /**
     * Pixels left free on each side of the header text, so text never touches the header box
     * outline.
     */
    private static final int OBJECT_TEXT_SIDE_MARGIN = 3;
    /**
     * Prefix drawn before the object count when an object's id list does not fit in the header.
     */
    private static final String OBJECTS_OMITTED = "... ";
    /**
     * Constructor.
     * 
     * @param model SequenceDiagramModel object
     * @param updater
     */
    public SequenceDiagramDrawer( SequenceDiagramModel model, ViewUpdater updater ){
        // The model may be null; the selection model is still built from it below.
        this.model = model;
        adjuster = new SequenceDiagramAdjuster();
        
        selectionModel = new SequenceSelectionModel( model );
        selectables = new SelectableItems();
        
        // With no model there is nothing to listen to, so the drawer then receives no changing or
        // changed calls.
        if( this.model != null )
            this.model.addModelChangeListener( this );
        
        this.updater = updater;
        // The updater must be set first because it is also needed later when changing() builds a
        // new selection model.
        selectionModel.addSelectionListener( updater );
                
    // Both drawTopObject and drawDiagram build their Font from this size on every call.
    adjuster.setFontSize( 9 );
    }
    
    /**
     * Compute size of an area enough to draw the whole sequence diagram in the current model. 
     * @return The size enough to draw the diagram
     */
    public Point computeDiagramSize(){
        if( model == null )
            return new Point( -1, -1 );
        
        // Width is the left edge of the object after the last one plus the right margin, and
        // height is the y of the row after the last sequence plus the bottom margin.
        int x, y;
        
        // Both counts are read while holding the model's monitor, so any code that changes the
        // model under the same lock cannot change them between the two reads.
        synchronized( model ){
            x = adjuster.getXPosFromObjectIndex( model.getMaxObjectIndex() ) + adjuster.getMargin().right;
            y = adjuster.getYPosFromSequenceIndex( model.getSequenceNum() ) + adjuster.getMargin().bottom;
        }
        
        return new Point( x, y );
    }

    /**
     * Compute size of an area enough to draw the whole sequence diagram in the current model in an overview. 
     * @return The size enough to draw overview of the diagram
     */
    public Point computeOverviewSize(){
        if( model == null )
            return new Point( -1, -1 );

        // Three pixels per object and two per sequence, matching the rates drawSequenceOverview
        // uses; for example 10 objects and 50 sequences give a 30 by 100 overview.
        return new Point( xOverviewRate * model.getMaxObjectIndex(), yOverviewRate * model.getSequenceNum() );
    }
    
    /**
     * Draw the topside of the diagram, where static object information is to be drawn.
     * 
     * @param display Display object to draw
     * @param gc GC object to draw
     * @param viewRange Visible range.
     * @param yStart The y coordinate of the diagram area's top
     */
    public void drawTopObject( Display display, GC gc, Rectangle viewRange, int yStart ){
        // Skips drawing without a model, GC or range; the font below is only created after this
        // check.
        if( model == null || adjuster == null || gc == null || viewRange == null )
            return;
        
        // A new Font is created on every call and disposed at the end of this method.
        Font font = new Font( display, "", (int)adjuster.getFontSize(), SWT.NONE );
        gc.setFont( font );
        gc.setForeground( display.getSystemColor( SWT.COLOR_BLACK ) );

        // The visible object range is widened by one on each side so headers cut by the view edges
        // are still drawn, then clamped to 1 through getMaxObjectIndex, as object indexes here
        // start at 1.
        int startObjectIndex = adjuster.getObjectIndexFromCursorPos( viewRange.x ) - 1;
        int endObjectIndex   = adjuster.getObjectIndexFromCursorPos( viewRange.x + viewRange.width ) + 1;

        if( startObjectIndex < 1 )
            startObjectIndex = 1;
        if( endObjectIndex > model.getMaxObjectIndex() )
            endObjectIndex = model.getMaxObjectIndex();

        FontMetrics fontMetrics = gc.getFontMetrics();
        int fontHeight = fontMetrics.getHeight();

        // Sequence index just above the top of the visible diagram; for example yStart 200 with a
        // sequence space of 20 gives 9, and isVisible decides from it whether an object gets a
        // header at all.
        int yStartIndex = yStart / adjuster.getSequenceSpace() - 1;
        // Header boxes are at least one object height tall even when the view is shorter than
        // that.
        int height = Math.max( viewRange.height - adjuster.getMargin().bottom - adjuster.getMargin().top, adjuster.getObjectHeight() );
        int rectWidth = adjuster.getObjectWidth() - 2 * OBJECT_TEXT_SIDE_MARGIN;
        // The text area loses the top and bottom margins again, inside the already reduced box
        // height.
        int rectHeight = height - adjuster.getMargin().top - adjuster.getMargin().bottom;

        // The box starts at one top margin, so text starts one more margin below the box top.
        int rectY = adjuster.getMargin().top * 2;
        
        for( int i = startObjectIndex; i <= endObjectIndex; i++ ){
            SequenceObject obj = model.getObject( i );
            // Only the horizontal scroll offset is subtracted; the header strip keeps its vertical
            // position regardless of viewRange.y.
            int rectX = adjuster.getXPosFromObjectIndex( i ) - viewRange.x; 
            Rectangle textAreaRect = new Rectangle( rectX, rectY, rectWidth, rectHeight );

            // Objects that isVisible rejects get no box at all, leaving their column empty in the
            // strip.
            if( obj.isVisible( yStartIndex ) ){
                // Selection shading wins over dominator shading; the background is set back to
                // white afterwards so later fills in this method are not tinted.
                if( selectionModel.isSelectedObject( i ) ){
                    gc.setBackground( display.getSystemColor( SELECTION_COLOR ) );
                    gc.fillRectangle( rectX, adjuster.getMargin().top, adjuster.getObjectWidth(), height );
                    
                    gc.setBackground( display.getSystemColor( BACKGROUND_COLOR ) );
                }
                else if( obj.getIdList().length == 1 ){
                    DominanceFilter filter = model.getFilters().getDominanceFilter();
                    if( filter != null ){
                        DominatorUnificationFilter f = filter.getDominatorFilter( obj );

                        if( f != null && f.getDominator() == obj.getIdList()[ 0 ] ){
                            gc.setBackground( display.getSystemColor( DOMINATOR_COLOR ) );
                            gc.fillRectangle( rectX, adjuster.getMargin().top, adjuster.getObjectWidth(), height );
                            
                            gc.setBackground( display.getSystemColor( BACKGROUND_COLOR ) );
                        }
                    }
                }
                
                // The outline is drawn after any fill so shading never hides it.
                gc.drawRectangle( rectX, adjuster.getMargin().top, adjuster.getObjectWidth(), height );
                
                // Clipping to the text area keeps long names and id lists from spilling into
                // neighbouring headers; it is removed again after the ids are drawn.
                gc.setClipping( textAreaRect );

                String nsStr = obj.getNameSpace();
                // The namespace is drawn with a trailing colon, and the returned line count moves
                // the class name below it.
                int lines = drawClassName( display, gc, nsStr + ":", rectX + OBJECT_TEXT_SIDE_MARGIN, rectY, textAreaRect );

                String classStr = obj.getClassName();
                lines += drawClassName( display, gc, classStr, rectX + OBJECT_TEXT_SIDE_MARGIN, rectY + fontHeight * lines, textAreaRect );

                // Rows still free for ids; for example a 60 pixel text area with 12 pixel font
                // holds 5 rows, and if the names used 2 then 3 remain.
                int remainedLines = rectHeight / fontHeight - lines;
                drawObjectIdString( gc, obj.getObjectCountString(), obj.getObjectIDLabels(), rectX + OBJECT_TEXT_SIDE_MARGIN, rectY + fontHeight * lines, textAreaRect, remainedLines );
                
                gc.setClipping( (Rectangle)null );
            }
        }
        font.dispose();
    }
    
    /**
     * Draws str at (x, y), wrapping within rect.width, and returns the rows used. A string that
     * fits takes one row; otherwise it is cut before each '.' and before each uppercase letter
     * following a lowercase one, and the pieces are placed left to right, starting a new row when
     * a piece would pass the right edge.
     */
    private int drawClassName( Display display, GC gc, String str, int x, int y, Rectangle rect ){
        FontMetrics fm = gc.getFontMetrics();
        
        int strLen = gc.textExtent( str ).x;
        
        if( strLen <= rect.width ){
            gc.drawString( str, x, y, true );
            return 1;
        }
        else{
            List<Integer> cutIndex = new ArrayList<Integer>();

            for( int i = 1; i < str.length(); i++ ){
                // The && binds tighter than ||, so a dot always cuts and an uppercase letter only
                // cuts after a lowercase one; "fooBar.Baz" gives cuts at 3 and 6, and then 10,
                // yielding "foo", "Bar" and ".Baz".
                if( str.charAt( i ) == '.' 
                    || Character.isUpperCase( str.charAt( i ) ) 
                    && Character.isLowerCase( str.charAt( i - 1 ) ) )
                    cutIndex.add( i );
            }

            // The string length closes the last piece, so the final substring reaches the end.
            cutIndex.add( str.length() );
        
            int drawStart = 0;
            int textXPos = x;
            int textYPos = y;
            int lines = 1;

            for( int i = 0; i < cutIndex.size(); i++ ){
                int index = cutIndex.get( i );
                String s = str.substring( drawStart, index );
                int w = gc.textExtent( s ).x;

                // A new row starts only when the row already holds something, so a piece wider
                // than the area stays on its own row and is clipped instead of wrapping again.
                if( x != textXPos && textXPos + w > x + rect.width ){
                    textXPos = x;
                    textYPos += fm.getHeight();
                    lines++;
                }

                gc.drawString( s, textXPos, textYPos, true );

                textXPos += w;
                drawStart = index;
            }
            
            return lines;
        }
    }
    
    /**
     * Draws the id labels in the header's remaining rows. One id is drawn as is; with exactly one
     * free row only the omitted marker and numStr are shown; with more rows the ids are laid out
     * comma separated and wrapped, and numStr follows on its own row. With no free rows and
     * several ids nothing is drawn.
     */
    private void drawObjectIdString( GC gc, String numStr, List<String> idList, int x, int y, Rectangle rect, int lines ){
        int fontHeight = gc.getFontMetrics().getHeight();
        
        if( idList.size() == 1 )
            gc.drawString( idList.get( 0 ), x, y, true );
        else if( lines == 1 ){
            String str = OBJECTS_OMITTED + numStr;
            gc.drawString( str, x, y, true );
        }
        else if( lines > 1 ){
            int textXPos = x;
            int textYPos = y;
            int lineCount = 0;
           
            boolean moreLine = true;
            for( Iterator<String> it = idList.iterator(); it.hasNext(); ){
                String s = it.next();
                if( it.hasNext() )
                    s += ", ";
               
                int w = gc.textExtent( s ).x;
                
                if( x != textXPos && textXPos + w > x + rect.width ){
                    textXPos = x;
                    textYPos += fontHeight;
                    
                    lineCount++;
                    // Reaching the last free row while ids remain puts the marker and count there
                    // instead of more ids; with 3 free rows, ids fill rows 0 and 1 and the marker
                    // takes row 2.
                    if( lineCount == lines - 1 ){
                        String str = OBJECTS_OMITTED + numStr;
                        gc.drawString( str, textXPos, textYPos, true );
                        moreLine = false;
                        break;
                    }
                }

                gc.drawString( s, textXPos, textYPos, true );
               
                textXPos += w;
            }
           
            // When every id fit, the count takes the row after the last id row, which the break
            // above guarantees is still free.
            if( moreLine ){
                assert( lineCount < lines - 1 );
                textXPos = x;
                textYPos += fontHeight;
                lineCount++;
                gc.drawString( numStr, textXPos, textYPos, true );
            }
        }
    }
    
    /** 
     * Draws diagram represented by the current databases. 
     * 
     * @param display A Display object of the control.
     * @param gc A GC object of the control.
     * @param viewRange The visible range in the control
     * @param drawRange The area in the diagram to be drawn.
     */
    public void drawDiagram( Display display, GC gc, Rectangle viewRange, Rectangle drawRange ){
        // The hit list is reset before the null checks, so a paint without a model also leaves
        // nothing clickable, and the list always matches the latest paint.
        selectables = new SelectableItems();
        
        if( model == null || adjuster == null || viewRange == null || drawRange == null || gc == null )
            return;

        Font font = new Font( display, "", (int)adjuster.getFontSize(), SWT.NONE );
        gc.setFont( font );

        // Starting one object space left of the view includes objects just off the left edge whose
        // loop frames and arrows reach into view.
        int startObjectIndex = adjuster.getObjectIndexFromCursorPos( viewRange.x - adjuster.getObjectSpace() );
        
        if( startObjectIndex < 1 )
            startObjectIndex = 1;
        else if( startObjectIndex > model.getMaxObjectIndex() )
            startObjectIndex = model.getMaxObjectIndex();
        
        int endObjectIndex = adjuster.getObjectIndexFromCursorPos( viewRange.x + viewRange.width );

        if( endObjectIndex > model.getMaxObjectIndex() )
            endObjectIndex = model.getMaxObjectIndex();
        
        // The start may be clamped to getSequenceNum itself and the end to one less, so with no
        // sequences the start is 0 and the end is -1 and no row is drawn.
        int startSequenceIndex = adjuster.getSequenceIndexFromCursorPos( viewRange.y );
        
        if( startSequenceIndex < 0 )
            startSequenceIndex = 0;
        else if( startSequenceIndex >= model.getSequenceNum() )
            startSequenceIndex = model.getSequenceNum();

        int endSequenceIndex = adjuster.getSequenceIndexFromCursorPos( viewRange.y + viewRange.height );
        if( endSequenceIndex >= model.getSequenceNum() )
            endSequenceIndex = model.getSequenceNum() - 1;

        // Offsets added to every diagram position from the adjuster, turning diagram coordinates
        // into positions on the control; the hit rectangles use the same offsets.
        int drawX = drawRange.x - viewRange.x;
        int drawY = drawRange.y - viewRange.y;
        
        // Lifelines and activation bars come first, loop frames second and messages last, so
        // arrows and labels are painted over bars and frames.
        selectables.addItems( drawObjectLine( display, gc, startObjectIndex, endObjectIndex, 
                startSequenceIndex, endSequenceIndex, drawX, drawY ) );

        selectables.addItems( drawLoop( display, gc, startObjectIndex, endObjectIndex, 
                startSequenceIndex, endSequenceIndex, drawX, drawY ) );
        
        selectables.addItems( drawSequence( display, gc, startObjectIndex, endObjectIndex, 
                startSequenceIndex, endSequenceIndex, drawX, drawY, drawRange.width ) );
        font.dispose();
    }
    
    /**
     * For each object in range, draws a dashed lifeline above its creation row, a solid one from
     * creation to last use, and its activation bars, and returns a hit rectangle per drawn bar.
     */
    private List<SelectableElement> drawObjectLine( Display display, GC gc, int startObjectIndex, int endObjectIndex, 
            int startSequenceIndex, int endSequenceIndex, int xStart, int yStart ){
        List<SelectableElement> selectableObjects = new LinkedList<SelectableElement>();
        
        for( int i = startObjectIndex; i <= endObjectIndex; i++ ){
            SequenceObject object = model.getObject( i );

            int x = adjuster.getObjectLineXPos( i ) + xStart;  
            int y1 = adjuster.getYPosFromSequenceIndex( startSequenceIndex ) + yStart;
            int y2 = adjuster.getYPosFromSequenceIndex( endSequenceIndex ) + yStart;
            int objY1 = adjuster.getYPosFromSequenceIndex( object.getMadeIndex() ) + yStart;
            int objY2 = adjuster.getYPosFromSequenceIndex( object.getLastUsedIndex() ) + yStart;
            
            int madeIndex = object.getMadeIndex();
            int lastUsedIndex = object.getLastUsedIndex();
            
            gc.setForeground( display.getSystemColor( SWT.COLOR_BLACK ) );
            
            
            // The dashed part is needed only when the view starts above the creation row; it stops
            // at the creation row when that row is in view, otherwise at the bottom of the view.
            if( startSequenceIndex < madeIndex ){
                int endY = y2;
                
                if( endSequenceIndex >= madeIndex )
                    endY = objY1;
                
                drawDottedLine( display, gc, x, y1, x, endY );
            }
            
            // The solid part covers the overlap of the view with creation to last use; for
            // creation 5, last use 20 and a view of rows 0 to 10, dashes run from row 0 to 5 and
            // the solid line from 5 to 10.
            if( startSequenceIndex < lastUsedIndex && endSequenceIndex > madeIndex ){
                int startY = y1;

                if( startSequenceIndex < madeIndex )
                    startY = objY1;

                int endY = y2;
                if( endSequenceIndex >= lastUsedIndex )
                    endY = objY2;

                gc.drawLine( x, startY, x, endY );
            }
                    
            int width = adjuster.getCalledWidth();
            // Bars are centred on the lifeline and each nesting level shifts them right by half a
            // bar width; width 10 at level 2 gives a left edge of x + 5.
            int calledX = x - width / 2;
            
            for( int m = object.getCalledNum() - 1; m >= 0; m-- ){
                Called called = object.getCalled( m );
                
                // Bars lying wholly above or below the visible rows are neither drawn nor made
                // clickable.
                if( called.getStart() > endSequenceIndex 
                        || called.getEnd() < startSequenceIndex )
                    continue;

                int cX = calledX + width * called.getLevel() / 2;
                int cY = adjuster.getYPosFromSequenceIndex( called.getStart() ) + yStart;
                int cHeight = adjuster.getYPosFromSequenceIndex( called.getEnd() ) + yStart - cY;

                // The pen sets only the outline color; the fill uses the current background, so
                // normal bars are white with a black or, when selected, blue outline.
                setPenColor( display, gc, selectionModel.isSelectedCalled( called ) );

                // Bars whose call node is marked behind are filled solid black with no outline;
                // processDoubleClick toggles this flag.
                if( called.getCallSequence().getNode().isBehind() ){
                    gc.setBackground( display.getSystemColor( SWT.COLOR_BLACK ) );
                    gc.fillRectangle( cX, cY, width, cHeight );
                    gc.setBackground( display.getSystemColor( BACKGROUND_COLOR ) );
                }
                else{
                    gc.fillRectangle( cX, cY, width, cHeight );
                    gc.drawRectangle( cX, cY, width, cHeight );
                }
                SelectableElement sElement = 
                	new SelectableElement( new java.awt.Rectangle( cX, cY, width, cHeight ), called, 2 );
                selectableObjects.add( sElement );
            }
        }
        
        return selectableObjects;
    }
    
    /**
     * A call is highlighted by its own selection. Other types follow their paired
     * sequence, so selecting a call also highlights its return. Indirect sequences are drawn 2 px
     * wide with a dash-dot-dot line.
     */
    private void setPen( Display display, GC gc, Sequence sequence ){
        // The non-call branch reads the pair sequence, so every non-call sequence passed here must
        // have one.
        if( sequence.getType() == Sequence.CALL )
            setPenColor( display, gc, selectionModel.isSelectedSequence( sequence.getIndex() ) );
        else
            setPenColor( display, gc, selectionModel.isSelectedSequence( sequence.getPairSequence().getIndex() ) );
        
        if( sequence.isIndirect() ){
            gc.setLineWidth( 2 );
            gc.setLineStyle( SWT.LINE_DASHDOTDOT );
        }
        else{
            gc.setLineWidth( 1 );
            gc.setLineStyle( SWT.LINE_SOLID );
        }
    }
    
    /**
     * Puts back the 1 pixel solid line that setPen may have changed; the color is left as it is.
     */
    private void resetPen( Display display, GC gc ){
        gc.setLineWidth( 1 );
        gc.setLineStyle( SWT.LINE_SOLID );
    }
    
    /**
     * Sets only the foreground, blue when selected and black otherwise; fills still use the
     * background color.
     */
    private void setPenColor( Display display, GC gc, boolean isSelected ){
        if( isSelected )
            gc.setForeground( display.getSystemColor( SWT.COLOR_BLUE ) );
        else
            gc.setForeground( display.getSystemColor( SWT.COLOR_BLACK ) );
    }
    
    /**
     * Draws each visible sequence row by type and returns hit rectangles for call arrows and their
     * labels only; returns and blocks are drawn but not clickable here, and other types only get
     * their pen set.
     */
    private List<SelectableElement> drawSequence( Display display, GC gc, int startObjectIndex, int endObjectIndex, 
            int startSequenceIndex, int endSequenceIndex, int xStart, int yStart, int visibleWidth ){
        int objectWidth = adjuster.getObjectWidth();
        int objectSpace = adjuster.getObjectSpace();
        int sequenceSpace = adjuster.getSequenceSpace();
        int calledWidth = adjuster.getCalledWidth();
        int arrowPointSize = adjuster.getArrowPointSize(); 

        FontMetrics fontMetrics = gc.getFontMetrics();
        int fontHeight = fontMetrics.getHeight();
        
        List<SelectableElement> selectables = new LinkedList<SelectableElement>();
        
        for( int i = startSequenceIndex; i <= endSequenceIndex; i++ ){
            Sequence sequence = model.getSequence( i );
            int x1, x2, y;
            
            y = adjuster.getYPosFromSequenceIndex( i ) + yStart;
            setPen( display, gc, sequence );
            
            // A BLOCK draws a box labelled with the node's method name, and a RETURN_BLOCK draws a
            // short line with an arrowhead.
            if( sequence.getType() == Sequence.CALL ){
                // The call label is drawn above the arrow, and its width is needed for placement
                // and for the label hit rectangle.
                String str = sequence.getCallLabel();
                int strWidth = gc.textExtent( str ).x;

                // When the two ends differ, a straight arrow runs between the object lines at
                // getStartIndex and getEndIndex.
                if( sequence.getStart() != sequence.getEnd() ){
                    x1 = adjuster.getObjectLineXPos( sequence.getStartIndex() ) + xStart;
                    x2 = adjuster.getObjectLineXPos( sequence.getEndIndex() ) + xStart;

                    int strPos;
                    int arrow[];

                    // For a leftward call the tip moves to the right edge of the target bar,
                    // (level + 1) half widths right of the lifeline; with a bar width of 10 at
                    // level 0 that is 5 pixels right.
                    if( x1 > x2 ){
                        x1 += sequence.getStartLevel() * adjuster.getCalledWidth() / 2;
                        x2 += ( sequence.getEndLevel() + 1 ) * adjuster.getCalledWidth() / 2;

                        // Filled triangle with its tip at x2 and its base arrowPointSize to the
                        // right, so it points left.
                        arrow = new int[] {
                            x2, y,
                            x2 + arrowPointSize, y - arrowPointSize, 
                            x2 + arrowPointSize, y + arrowPointSize,
                            x2, y
                        };

                        // The label is passed as left end x2 and right end x1, left aligned, so it
                        // sits near the arrowhead; the rightward case right aligns it near its
                        // tip.
                        strPos = drawLineLabel( gc, x2, x1, y - arrowPointSize - fontHeight, str, 
                                strWidth, false, visibleWidth );
                    }
                    else{
                        x1 += sequence.getStartLevel() * calledWidth / 2;
                        x2 += sequence.getEndLevel() * calledWidth / 2;

                        arrow = new int[] {
                                x2, y,
                                x2 - arrowPointSize, y + arrowPointSize, 
                                x2 - arrowPointSize, y - arrowPointSize,
                                x2, y
                        };
                        
                        strPos = drawLineLabel( gc, x1, x2, y - arrowPointSize - fontHeight, str, 
                                strWidth, true, visibleWidth );
                    }
                    
                    gc.drawLine( x1, y, x2, y );
                    
                    // fillPolygon paints with the background color, so the background briefly
                    // takes the pen color to make the arrowhead match the line, including the blue
                    // of a selection.
                    gc.setBackground( gc.getForeground() );
                    gc.fillPolygon( arrow );
                    gc.setBackground( display.getSystemColor( BACKGROUND_COLOR ) );

                    // One rectangle covers the line with arrowPointSize above and below it, the
                    // other the label where drawLineLabel placed it.
                    selectables.add( new SelectableElement( new java.awt.Rectangle( x1, y - arrowPointSize, x2 - x1, arrowPointSize * 2 ), sequence, 1 ) );
                    selectables.add( new SelectableElement( new java.awt.Rectangle( strPos, y - arrowPointSize - fontHeight, strWidth, fontHeight ), sequence, 1 ) );
                    
                    // 分岐呼び出しを描画
                    if( sequence.isBranch() ){
                        int pairIndex = sequence.getPairSequence().getIndex();
                        // A branch call gets a bracket reaching down to its pair's row; for a pair
                        // 6 rows below with a sequence space of 20 it spans 120 pixels in three 40
                        // pixel parts.
                        int branchSpace = ( pairIndex - i ) * adjuster.getSequenceSpace();
                        int threeDivisionSpace = branchSpace / 3;
                        // The bracket bulges right by a third of the object pitch, out diagonally,
                        // down, then back in diagonally.
                        int rightSpace = ( objectWidth + objectSpace ) / 3;
                        gc.drawLine( x1, y, x1 + rightSpace, y + threeDivisionSpace );
                        gc.drawLine( x1 + rightSpace, y + threeDivisionSpace, 
                                x1 + rightSpace, y + threeDivisionSpace * 2 );
                        gc.drawLine( x1 + rightSpace, y + threeDivisionSpace * 2, x1, y + branchSpace );
                    }
                }
                else{ // callerとcalledが同一の場合
                    // The hook runs right from x1, down to arrowPointSize below the row, then back
                    // left to half a bar width, where two strokes form the arrowhead; the outward
                    // run is arrowPointSize times half the bar width, 20 pixels for sizes 4 and
                    // 10.
                    x1 = adjuster.getObjectLineXPos( sequence.getStartIndex() ) + xStart;
                    x1 += sequence.getStartLevel() * calledWidth / 2;
                    
                    gc.drawLine( x1, y - sequenceSpace / 3, 
                            x1 + arrowPointSize * calledWidth / 2, 
                            y - sequenceSpace / 3 );
                    gc.drawLine( x1 + arrowPointSize * calledWidth / 2, 
                            y - sequenceSpace / 3, 
                            x1 + arrowPointSize * calledWidth / 2, 
                            y + arrowPointSize );
                    gc.drawLine( x1 + arrowPointSize * calledWidth / 2, 
                            y + arrowPointSize, 
                            x1 + calledWidth / 2, 
                            y + arrowPointSize );
                    
                    gc.drawLine( x1 + calledWidth / 2 + arrowPointSize, 
                            y + arrowPointSize * 2, 
                            x1 + calledWidth / 2, 
                            y + arrowPointSize );
                    gc.drawLine( x1 + calledWidth / 2 + arrowPointSize, 
                            y, 
                            x1 + calledWidth / 2, 
                            y + arrowPointSize );
                    // The label sits above the hook's top edge, and the two hit rectangles cover
                    // the hook and the label.
                    gc.drawString( str, 
                            x1 + arrowPointSize * 2, 
                            y - sequenceSpace / 3 - arrowPointSize - fontHeight, true );

                    selectables.add( new SelectableElement( 
                    		new java.awt.Rectangle( x1, y - sequenceSpace / 3, 
                            calledWidth * 3 / 2, sequenceSpace / 3 + arrowPointSize ), sequence, 1 ) );
                    selectables.add( new SelectableElement(
                    		new java.awt.Rectangle( x1 + arrowPointSize * 2, 
                    				y - sequenceSpace / 3 - arrowPointSize - fontHeight, 
                    				strWidth, fontHeight ), 
                    				sequence, 1 ) );
                }
            }
            else if( sequence.getType() == Sequence.RETURN || sequence.getType() == Sequence.RETURN_EXCEPTION ){
                // A return whose ends are the same is skipped entirely, so self-call returns leave
                // no mark.
                if( sequence.getStart() == sequence.getEnd() )
                    continue;

                x1 = adjuster.getObjectLineXPos( sequence.getStartIndex() ) + xStart;
                x2 = adjuster.getObjectLineXPos( sequence.getEndIndex() ) + xStart;
                
                String retName;
                
                // Normal returns are labelled with the return type name, exception returns with
                // the exception name.
                if( sequence.getType() == Sequence.RETURN )
                    retName = sequence.getNode().getReturnTypeName();
                else
                    retName = sequence.getNode().getExceptionName();
                int retNameWidth = gc.textExtent( retName ).x;

                // Leftward returns end at the caller's side with level offsets, and like rightward
                // ones are dashed with an open two-stroke arrowhead instead of the filled one used
                // for calls.
                if( x1 > x2 ){
                    x1 += ( sequence.getStartLevel() - 1 ) * calledWidth / 2;
                    x2 += sequence.getEndLevel() * calledWidth / 2;

                    drawDottedLine( display, gc, x1, y, x2, y );
                    gc.drawLine( x2 + arrowPointSize, y + arrowPointSize, x2, y );
                    gc.drawLine( x2 + arrowPointSize, y - arrowPointSize, x2, y );

                    drawLineLabel( gc, x2, x1, y - arrowPointSize - fontHeight, retName, 
                            retNameWidth, false, visibleWidth );
                }
                else{
                    x1 += sequence.getStartLevel() * calledWidth / 2;
                    x2 += sequence.getEndLevel() * calledWidth / 2;

                    drawDottedLine( display, gc, x1, y, x2, y );
                    gc.drawLine( x2 - arrowPointSize, y + arrowPointSize, x2, y );
                    gc.drawLine( x2 - arrowPointSize, y - arrowPointSize, x2, y );

                    drawLineLabel( gc, x1, x2, y - arrowPointSize - fontHeight, retName, 
                            retNameWidth, true, visibleWidth );
                }
            }
            else if( sequence.getType() == Sequence.BLOCK ){
                // Draws an arrow a quarter of the object pitch long into a box half the pitch
                // wide, reaching a tenth of a row above y and 1.2 rows tall; for pitch 100 and row
                // space 20 the box starts at xPos + 25, is 50 wide and 24 tall, and the name is
                // centred at xPos + 50.
                int xPos = adjuster.getObjectLineXPos( sequence.getStartIndex() ) + xStart;
                xPos += sequence.getStartLevel() * calledWidth / 2;
                int objectWidthAndSpace = objectWidth + objectSpace;
                
                // Blocks are always black; the selection color set by setPen is overridden.
                gc.setForeground( display.getSystemColor( SWT.COLOR_BLACK ) );
                gc.drawLine( xPos, y, 
                        xPos + objectWidthAndSpace / 4,
                        y );
                int points[] = { 
                        xPos + objectWidthAndSpace / 4, y, 
                        xPos + objectWidthAndSpace / 4 - arrowPointSize, y + arrowPointSize, 
                        xPos + objectWidthAndSpace / 4 - arrowPointSize, y - arrowPointSize, 
                        xPos, y
                };
                gc.setBackground( gc.getForeground() );
                gc.fillPolygon( points );
                gc.setBackground( display.getSystemColor( BACKGROUND_COLOR ) );
                gc.drawRectangle( xPos + objectWidthAndSpace / 4, 
                        y - sequenceSpace / 10, 
                        objectWidthAndSpace / 2, 
                        (int)( sequenceSpace * 1.2 ) );
                String blockName = sequence.getNode().getMethodName();
                int blockNameWidth = gc.textExtent( blockName ).x;
                gc.drawString( blockName, xPos + objectWidthAndSpace / 4 + objectWidthAndSpace / 4 - blockNameWidth / 2, 
                        y + sequenceSpace / 2 - gc.getFontMetrics().getHeight() / 2 );
            }
            else if( sequence.getType() == Sequence.RETURN_BLOCK ){
                int objectWidthAndSpace = objectWidth + objectSpace;
                // Uses the end level for the offset and draws a quarter pitch line with an open
                // arrowhead at xPos pointing left, back toward the lifeline.
                int xPos = adjuster.getObjectLineXPos( sequence.getStartIndex() ) + xStart;
                xPos += sequence.getEndLevel() * calledWidth / 2;
                
                gc.setForeground( display.getSystemColor( SWT.COLOR_BLACK ) );
                gc.drawLine( xPos, y, 
                        xPos + objectWidthAndSpace / 4, y );
                gc.drawLine( xPos, y, 
                        xPos + arrowPointSize, y - arrowPointSize );
                gc.drawLine( xPos, y, 
                        xPos + arrowPointSize, y + arrowPointSize );
            }
        }
        
        // Leaves the GC with 1 pixel solid lines after indirect sequences may have changed them.
        resetPen( display, gc );
        
        return selectables;
    }
    
    /**
     * Places and draws str on the segment from x1 (left) to x2 (right) and returns its x, which
     * callers use for the label hit rectangle. A segment narrower than the text starts it at x1.
     * Otherwise a right aligned label ends a margin before x2, or, when x2 is past visibleWidth,
     * at the visible right edge but not left of x1; a left aligned label starts a margin after x1,
     * or, when x1 is not above 0, at the left margin but not right of x2.
     */
    private int drawLineLabel( GC gc, int x1, int x2, int y, String str, 
            int strWidth, boolean isRightAlign, int visibleWidth ){
        int strPos;

        if( x2 - x1 < strWidth ){
            strPos = x1;
        }
        else{
            boolean canDrawLeft = x1 > 0;
            boolean canDrawRight = x2 < visibleWidth;
            
            if( isRightAlign ){
                if( canDrawRight ){
                    strPos = x2 - strWidth - MARGIN.right;
                }
                else{
                    strPos = visibleWidth - strWidth - MARGIN.right;
                    if( strPos < x1 )
                        strPos = x1;
                }
            }
            else{
                if( canDrawLeft ){
                    strPos = x1 + MARGIN.left;
                }
                else{
                    // For example x1 = -200, x2 = 100 left aligned gives 5, keeping the label in
                    // view while the line starts off screen.
                    strPos = MARGIN.left;
                    if( strPos > x2 )
                        strPos = x2;
                }
            }
        }
        
        // This drawString form fills the text box with the background color, so the label hides
        // the line under it.
        gc.drawString( str, strPos, y );
        return strPos;
    }
    
    /**
     * The previous line style is restored, so an indirect sequence's dash-dot-dot style set by
     * setPen survives a dashed return.
     */
    private void drawDottedLine( Display display, GC gc, int x1, int y1, int x2, int y2 ){
        int oldStyle = gc.getLineStyle();
        gc.setLineStyle( SWT.LINE_DASH );
        gc.drawLine( x1, y1, x2, y2 );
        gc.setLineStyle( oldStyle );
    }

    /**
     * Draws a frame for each loop that overlaps the visible rows and whose parent object is in
     * range, and returns the frame rectangles as hit targets.
     */
    private List<SelectableElement> drawLoop( Display display, GC gc, int startObjectIndex, int endObjectIndex, 
            int startSequenceIndex, int endSequenceIndex, int xStart, int yStart ){
        
        List<SelectableElement> selectables = new LinkedList<SelectableElement>();
        int arrowPointSize = adjuster.getArrowPointSize();
        int fontHeight = gc.getFontMetrics().getHeight();
        
        int loopDepth = model.getMaxLoopDepth();
        int objectSpace = adjuster.getObjectSpace();
        
        for( int i = model.getLoopNum() - 1; i >= 0; i-- ){
            SequenceLoop loop = model.getLoop( i );

            if( loop.getStart() > endSequenceIndex
                || loop.getEnd() < startSequenceIndex )
                continue;

            SequenceObject parentObject = loop.getParentObject();
            
            // Loops without a parent object are not drawn here, though the overview still draws
            // them at its first column.
            if( parentObject == null )
                continue;
            
            int parentObjIndex = parentObject.getIndex();
            
            if( parentObjIndex < startObjectIndex
                || parentObjIndex > endObjectIndex )
                continue;
            
            // The frame runs from half an object space left of the object's slot to just left of
            // its activation bar.
            int x1 = adjuster.getXPosFromObjectIndex( parentObjIndex ) - objectSpace / 2 + xStart; 
            int x2 = adjuster.getObjectLineXPos( parentObjIndex ) - adjuster.getCalledWidth() / 2 + xStart;
            
            // Deeper loops start further right, by depth over (max depth + 1) of the width; x1
            // 100, x2 160, max depth 2 and depth 1 give x1 = 120.
            x1 += loop.getDepth() * ( x2 - x1 ) / ( loopDepth + 1 );

            // The frame extends arrowPointSize above its first row and below its last, so it
            // clears the arrows on those rows.
            int y1 = adjuster.getYPosFromSequenceIndex( loop.getStart() ) + yStart - arrowPointSize;
            int y2 = adjuster.getYPosFromSequenceIndex( loop.getEnd() ) + yStart + arrowPointSize;

            LoopNode loopNode = loop.getNode();
            
            // Selected loops are filled cyan before the outline, and the background is restored
            // afterwards.
            if( selectionModel.getSelectedLoops().contains( loop ) ){
                gc.setBackground( display.getSystemColor( SWT.COLOR_CYAN ) );
                gc.fillRectangle( x1, y1, x2 - x1, y2 - y1 );
                gc.setBackground( display.getSystemColor( BACKGROUND_COLOR ) );
            }
            
            // Simple and unknown loop kinds are black, object-difference loops blue and
            // method-missing loops red.
            if( loopNode instanceof SimpleLoopNode )
                gc.setForeground( display.getSystemColor( SWT.COLOR_BLACK ) );
            else if( loopNode instanceof ObjectDifferenceLoopNode )
                gc.setForeground( display.getSystemColor( SWT.COLOR_BLUE ) );
            else if( loopNode instanceof MethodMissingLoopNode )
                gc.setForeground( display.getSystemColor( SWT.COLOR_RED ) );
            else
                gc.setForeground( display.getSystemColor( SWT.COLOR_BLACK ) );
            
            // Only top, left and bottom are drawn; the right side stays open toward the lifeline.
            gc.drawLine( x1, y1, x2, y1 );
            gc.drawLine( x1, y1, x1, y2 );
            gc.drawLine( x1, y2, x2, y2 );
            
            int stringX = x1 + arrowPointSize / 2;
            int stringY = ( y2 + y1 - fontHeight ) / 2;
            
            // An unfolded loop shows "1"; a folded one shows its first and last loop numbers, for
            // example "2-7" for 2, 5 and 7, or the single number when there is only one.
            if( !loopNode.isFold() )
                gc.drawString( "1", stringX, stringY );
            else if( loopNode.getLoopNums().size() > 1 )
                gc.drawString( loopNode.getLoopNum( 0 ) + "-" + loopNode.getLoopNum( loopNode.getLoopNums().size() - 1 ), 
                    stringX, stringY );
            else
                gc.drawString( loopNode.getLoopNum( 0 ) + "", stringX, stringY );

            java.awt.Rectangle rect = new java.awt.Rectangle( x1, y1, x2 - x1, y2 - y1 );
            SelectableElement element = new SelectableElement( rect, loop, 3 );
            selectables.add( element );
        }

        return selectables;
    }
    
	/**
	 * Draws the overview of the current sequence.<br>
	 * 
	 * @param display A Display object of the control.
	 * @param gc A GC object of the control.
	 * @param drawView Visible area of the overview
	 * @param diagramView Visible area of the diagram, marked in the overview
	 */
    public void drawSequenceOverview( Display display, GC gc, Rectangle drawView, Rectangle diagramView ){
        if(model == null) 
        	return;
        
        // Overview positions are shifted by the scroll offset of the overview view.
        final int xGap = -drawView.x;
        final int yGap = -drawView.y;
        gc.setForeground( display.getSystemColor( SWT.COLOR_BLACK ) );

        // Blockを描画
        for( int i = 0; i < model.getBlockNum(); i++ ){
            SequenceBlock block = model.getBlock( i );

            // Start from extreme values so the first sequence taken sets both bounds.
            int xStart = Integer.MAX_VALUE;
            int xEnd = Integer.MIN_VALUE;
            int yStart = block.getStartIndex();
            int yEnd = block.getEndIndex();

            // An empty block is skipped before subList, which would otherwise get an end of -1.
            if( block.getSequenceList().size() == 0 )
                continue;

        	// The block's last sequence and all NULL sequences are left out of the horizontal
        	// extent.
        	for( Sequence seq : block.getSequenceList().subList( 0, block.getSequenceList().size() - 1 ) ){
        		if( seq.getType() == Sequence.NULL )
        			continue;

        		xStart = Math.min( seq.getStartIndex(), xStart );
        		xStart = Math.min( seq.getEndIndex(), xStart );

        		xEnd   = Math.max( seq.getStartIndex(), xEnd );
        		xEnd   = Math.max( seq.getEndIndex(), xEnd );
        	}

        	// xStart, xEndに左右の端、yStart, yEndに上下の端が入っているので、
        	// それらを用いてBlockの長方形を描画する。
            gc.drawRectangle( xGap + xStart * xOverviewRate, yGap + yStart * yOverviewRate, 
                    ( xEnd - xStart + 1 ) * xOverviewRate, 
                    ( yEnd - yStart + 1 ) * yOverviewRate );
        }
        
        // Only sequences in the visible overview rows are drawn; drawView.y 100 and height 60 give
        // rows 50 up to but not including 81, clamped to the sequence count.
        int startSequence = drawView.y / yOverviewRate;
        int endSequence   = 1 + ( drawView.y + drawView.height ) / yOverviewRate;

        if( endSequence > model.getSequenceNum() )
            endSequence = model.getSequenceNum();

        // メッセージを描画
        for( int i = startSequence; i < endSequence; i++ ){
            Sequence sequence = model.getSequence( i );
            // A message is highlighted when it or its pair is selected; the pair is read before
            // the NULL check, so every sequence in range must have one.
            boolean select = selectionModel.isSelectedSequence( i ) 
                    || selectionModel.isSelectedSequence( sequence.getPairSequence().getIndex() );
            
            if( sequence.getType() == Sequence.NULL )
                continue;

            int start = sequence.getStartIndex();
            int end = sequence.getEndIndex();
            
            // Messages whose ends are the same object leave no line; others are drawn one row
            // below their index.
            if( start != end ){
                setPenColor( display, gc, select );
                gc.drawLine( xGap + start * xOverviewRate, yGap + ( i + 1 ) * yOverviewRate, 
                        xGap + end * xOverviewRate, yGap + ( i + 1 ) * yOverviewRate );
            }
        }

        // Every loop is drawn, whatever the visible rows, as a vertical line from its start to its
        // end row.
        for( int i = 0; i < model.getLoopNum(); i++ ){
            SequenceLoop loop = model.getLoop( i );
            
            int start = loop.getStart();
            int end = loop.getEnd();
            
            SequenceObject obj = loop.getParentObject();
            
            int objIndex;
            
            // objIndex is the parent's index minus one, or 0 without a parent; each depth level
            // beyond 1 shifts the line one pixel right.
            if( obj != null )
                objIndex = obj.getIndex() - 1;
            else
                objIndex = 0;
            
            LoopNode node = loop.getNode();
            
            if( node instanceof ObjectDifferenceLoopNode )
                gc.setForeground( display.getSystemColor( SWT.COLOR_BLUE ) );
            else if( node instanceof MethodMissingLoopNode )
                gc.setForeground( display.getSystemColor( SWT.COLOR_RED ) );
            else
                gc.setForeground( display.getSystemColor( SWT.COLOR_BLACK ) );
            
            gc.drawLine( xGap + objIndex * xOverviewRate + loop.getDepth() - 1, yGap + start * yOverviewRate, 
                    xGap + objIndex * xOverviewRate + loop.getDepth() - 1, yGap + end * yOverviewRate );
        }

        // ダイアグラムの表示範囲を示す矩形を描画
        if( adjuster != null ){
            gc.setForeground( display.getSystemColor( SWT.COLOR_RED ) );
            Rectangle overviewRange = translateDiagramCoordinatesToMap( diagramView );
            gc.drawRectangle( xGap + overviewRange.x, yGap + overviewRange.y, overviewRange.width, overviewRange.height );
        }
    }

    private Rectangle translateDiagramCoordinatesToMap( Rectangle diagramCoordinates ) {
        // Pixels are divided by the object pitch or sequence space and multiplied by the rate,
        // with integer truncation; with space 40 and width 60, x 250 maps to 7, and with a
        // sequence space of 20, y 400 maps to 40.
        int x = diagramCoordinates.x * xOverviewRate / ( adjuster.getObjectSpace() + adjuster.getObjectWidth() );
        int y = diagramCoordinates.y * yOverviewRate / adjuster.getSequenceSpace();
        int width = diagramCoordinates.width * xOverviewRate / ( adjuster.getObjectSpace() + adjuster.getObjectWidth() );
        int height = diagramCoordinates.height * yOverviewRate / adjuster.getSequenceSpace();
        
        return new Rectangle( x, y, width, height );
    }

    /**
     * Converts a position in the overview to the position in the sequence diagram.
     * 
     * @param x x coordinate
     * @param y y coordinate
     * @return The position
     */
    public Point getPositionFromOverview( int x, int y ){
        // The division happens first, so results snap to the start of an object column or sequence
        // row; overview x 7 gives 2 times a pitch of 100, which is 200, and y 41 gives 20 times a
        // space of 20, which is 400.
        return new Point( x / xOverviewRate * ( adjuster.getObjectSpace() + adjuster.getObjectWidth() ), 
        				  y / yOverviewRate * adjuster.getSequenceSpace() );
    }
    
    public void changing( SequenceDiagramModel model ){
        // Any previous selection is dropped with the old selection model; only the selection model
        // is rebuilt, and the drawer keeps its model field.
        selectionModel = new SequenceSelectionModel( model );
        
        selectionModel.addSelectionListener( updater );
    }
    
    /**
     * Nothing happens here; the next drawDiagram call reads the model again and rebuilds the hit
     * list.
     */
    public void changed( SequenceDiagramModel model ){
    
    }

    /**
     * Selects the element in the location.
     * 
     * @param x x coordinate
     * @param y y coordinate
     * @param clickedButton SWT code of the mouse button clicked.
     */
    public void selectElement( int x, int y, int clickedButton ){
        // Coordinates must be in the space of the last drawDiagram call's hit rectangles; a click
        // that hits nothing clears all selection.
        ISequenceElement e = selectables.findElement( x, y );
        
        if( e != null )
            selectionModel.selectElement( e );
        else
            selectionModel.clearAllSelection();
    }

    /**
     * Selects specified sequence.
     * 
     * @param seqIndex Sequence number.
     */
    public void selectSequenceByIndex( int seqIndex ){
        selectionModel.selectElement( model.getSequence( seqIndex ) );
    }

    /**
     * Get selected object.
     * 
     * @return The object
     */
    public SequenceObject getSelectedObject(){
        // Returns the object only when exactly one is selected; none or several give null.
        int selectedObject[] = selectionModel.getSelectedObjects();
        
        if( selectedObject.length == 1 )
            return model.getObject( selectedObject[ 0 ] );
        else
            return null;
    }
    
    /**
     * Handle mouse double click.
     * 
     * @param x x coordinate
     * @param y y coordinate
     * @param clickedButton Code of the clicked mouse button.
     */
    public void processDoubleClick( int x, int y, int clickedButton ){
        // Only button 1 double clicks do anything.
        if( clickedButton != 1 )
            return;

        ISequenceElement e = selectables.findElement( x, y );
        
        if( e instanceof SequenceLoop ){
            SequenceLoop loop = (SequenceLoop)e;
            // Folding a loop only flips the node's flag, while the call and block cases below also
            // fire a data change on the call tree.
            loop.getNode().setFold( !loop.getNode().isFold() );
        }
        else if( e instanceof Called ){
            Called called = (Called)e;
            called.getCallSequence().getNode().setBehind( 
                    !called.getCallSequence().getNode().isBehind() );
            
            called.getCallSequence().getNode().getCallTree().fireDataChange();
        }
        else if( e instanceof SequenceBlock ){
            SequenceBlock block = (SequenceBlock)e;
            block.getBlockNode().setBehind( 
                    !block.getBlockNode().isBehind() );
            
            block.getBlockNode().getCallTree().fireDataChange();
        }
    }
    
    /**
     * Compute the object index from given coordinates,
     * then call select object.
     */
    public void selectObject( int xPos, int yPos, int objectAreaHeight, int yStart, int yEnd, boolean shiftState, boolean ctrlState, boolean clickedRightButton ){
        // The click must lie vertically within the header strip, from the top margin to the larger
        // of one object height below it and the area height less both margins.
        int yStartPos = adjuster.getMargin().top;
        int yEndPos = Math.max( adjuster.getMargin().top + adjuster.getObjectHeight(), 
                                 objectAreaHeight - ( adjuster.getMargin().top + adjuster.getMargin().bottom ) );

        if( yStartPos <= yPos && yPos <= yEndPos ){
            // A click counts as on an object only when xPos and xPos plus one object space give
            // the same index, which must also lie within 1 through getMaxObjectIndex.
            int objectIndex1 = adjuster.getObjectIndexFromCursorPos( xPos );
            int objectIndex2 = adjuster.getObjectIndexFromCursorPos( xPos + adjuster.getObjectSpace() );
            
            if( objectIndex1 == objectIndex2 && objectIndex1 > 0 && model.getMaxObjectIndex() >= objectIndex1 ){
                SequenceObject selectedObject = model.getObject( objectIndex1 );

                // A right click on an object that is already selected leaves the selection as it
                // is.
                if( clickedRightButton && selectionModel.isSelectedObject( objectIndex1 ) )
                    return;
                
                // Uses the same visibility rule as drawTopObject, so objects without a header box
                // cannot be selected and clicking there clears the selection.
                int visibleSequenceIndexStart = yStart / adjuster.getSequenceSpace() - 1;
                
                if( selectedObject.isVisible( visibleSequenceIndexStart ) )
                    selectionModel.selectObject( objectIndex1, shiftState, ctrlState );
                else
                    selectionModel.clearAllSelection();
            }
            else if( shiftState == false && ctrlState == false && clickedRightButton == false )
                selectionModel.clearAllSelection();
        }
    }
    
    /**
     * Selects specified object.
     * 
     * @param objectNum Object Number.
     */
    public void selectObjectByIndex( int objectNum ){
        selectionModel.selectObject( objectNum, false, false );
    }

    /**
     * 選択中のオブジェクトに対して、オブジェクト非表示フィルタを追加する。
     */
    public void createObjectHideFilter(){
        createObjectFilter( SequenceObject.STATE_HIDDEN );
    }

    /**
     * 選択中のオブジェクトに対して、オブジェクト削除フィルタを追加する。
     */
    public void createObjectDeleteFilter(){
        createObjectFilter( SequenceObject.STATE_DELETED );
    }
    
    /**
     * The filter type is the state the objects get, as the public wrappers show. The model is
     * renewed once after all filters are inserted.
     */
    private void createObjectFilter( int filterType ){
        // One filter is built per selected object, and renew runs only after all of them are
        // inserted.
        int selectedObjectIndexes[] = selectionModel.getSelectedObjects();
        
        for( int i = 0; i < selectedObjectIndexes.length; i++ ){
            createObjectFilter( filterType, model.getObject( selectedObjectIndexes[ i ] ) );
        }
        
        model.renew();
    }
    
    private void createObjectFilter( int filterType, SequenceObject object ){
        // A unified object first gets filters for its static members, by namespace and class name,
        // and then one filter by its own id labels; a static object is filtered by namespace and
        // class name, any other object by its id labels.
        if( object.isUnified() ){
            for( SequenceObject sobj : object.getUnifiedObjects() ){
                if( sobj.isStaticObject() )
                    createObjectFilter( filterType, sobj );
            }
            
            List<String> idList = object.getObjectIDLabels();
            model.getFilters().insertHeadObjectFilter( FilterFactory.createObjectFilter( filterType, idList ) );
        }
        else if( object.isStaticObject() ){
            model.getFilters().insertHeadObjectFilter( FilterFactory.createStaticObjectFilter( 
                    filterType, object.getNameSpace(), object.getClassName() ) );
        }
        else{
            List<String> idList = object.getObjectIDLabels();
            model.getFilters().insertHeadObjectFilter( FilterFactory.createObjectFilter( filterType, idList ) );
        }
    }
    
    /**
     * Extract the block as a new model, indicated by the selected elements.
     * If the selected objects can not be made into a block, return null. 
     * @return Extracted model.
     */
    public SequenceDiagramModel extractSelectedModel(){
        Set<Integer> selectedSequence = selectionModel.getSelectedSequenceIndex();
        Set<Called> selectedCalled = selectionModel.getSelectedCalled();

        BlockNode block = null;
        CallTreeIterator it;
        
        // A single selected sequence takes precedence; then a single selected activation bar is
        // used; any other selection returns null.
        if( selectedSequence.size() == 1 ){
            Sequence sequence = model.getSequence( selectedSequence.iterator().next() );
            Node node = sequence.getNode();
            Node parent = node.getParent();
            
            if( parent == null )
                it = node.getCallTree().getTopNodeList().nodeIterator();
            else
                it = parent.nodeIterator();
            
            // Advancing until the node is returned puts the iterator on its position, so the set
            // call below puts the new block in that slot.
            while( it.hasNext() ){
                if( it.next() == node )
                    break;
            }
            
            // The block is named after the method when the node is a call node, and the node
            // becomes its only child.
            block = new BlockNode( node.getCallTree() );
            
            if( node instanceof CallNode )
                block.setBlockName( ( (CallNode)node ).getMethodName() );
            
            it.set( block );
            block.addChild( node );
        }
        else if( selectedCalled.size() == 1 ){
            Called called = selectedCalled.iterator().next();
            Node node = called.getCallSequence().getNode();
            
            // A call without children gives nothing to extract, so null is returned.
            if( !node.hasChildren() ) return null;
            
            it = node.nodeIterator();
            block = new BlockNode( node.getCallTree() );
            // The first child's slot is replaced by the block, and each following child is
            // appended to the block in order.
            Node child = it.nextNode();
            it.set( block );
            block.addChild( child );
            
            if( child instanceof CallNode )
                block.setBlockName( ( (CallNode)child ).getMethodName() );
            
            while( it.hasNext() ){
                child = it.nextNode();
                block.addChild( child );
            }
        }
        else
            return null;
        
        // The new model shares the current log, is built from the block's extracted subtree and
        // gets its own filters from getFilters().copy(); the current model is renewed because its
        // call tree now holds the block.
        SequenceDiagramModel newModel = new SequenceDiagramModel( 
                model.getLog(), block.extractSubtree(), model.getFilters().copy() );
        model.renew();
        
        return newModel;
    }
    
    /**
     * Get position of specific object in the sequence diagram.
     * 
     * @param objectNum Object Number.
     * @return The position as SWT coordination.
     */
    public int getObjectPosition( int objectNum ){
        // Returns the diagram x position from the adjuster, without the view offsets that drawing
        // adds.
        return adjuster.getXPosFromObjectIndex( objectNum );
    }
    
    /**
     * Get position of specific sequence in the sequence diagram.
     * 
     * @param sequenceNum Sequence Number.
     * @return The position as SWT coordination.
     */
    public int getSequenceY( int sequenceNum ){
        // Returns the diagram y position from the adjuster, without the view offsets that drawing
        // adds.
        return adjuster.getYPosFromSequenceIndex( sequenceNum );
    }
}
