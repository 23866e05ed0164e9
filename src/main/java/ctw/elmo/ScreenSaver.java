/*
 * Shows a loading screen with a counter, a message and a progress bar, and on the first click
 * switches to a matching game. The constructor reads the applet parameters, builds the fonts and
 * an off-screen buffer, then starts a thread whose run loop bumps itsCount and asks the parent to
 * repaint until Wakeup sets itsTimeToDie. paint and PaintShapes compose each frame in itsMixBuffer
 * and copy it to the screen. In the game, handleEvent lays out four quadrants with InitGame, deals
 * a round with NewGame, toggles quadrants through MouseHit, and scores through CheckWin. itsCount
 * and itsTimeToDie are shared between that thread and the event and paint calls.
 */
package ctw.elmo;

import ctw.util.CTWUtil;

import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.StringTokenizer;


public class ScreenSaver implements Runnable
{
	/**
	 * itsCount values below this are drawn as numbers; from this value on they are drawn as
	 * letters.
	 */
	private final int cMaxCountingNumber = 41;
	private MuppetEngine itsParentApplet = null;
	/**
	 * Volatile because the run thread polls it while Wakeup sets it from another thread.
	 */
	private volatile boolean itsTimeToDie = false;
	private int itsCount = 0;
	private Font itsCountingFont;
	private Font itsGameFont;
	private Font itsTextFont;
	private Font itsPrevFont;
	private Point itsCountdownOffset;
	private Point itsMessageLocation;
	private int itsFontSize;
	private String itsFontName;
	private int itsCountdownRate;
	private String itsStartupMessage;
	private String itsGameMessage;
	private String itsLoadMessage;
	private String itsScoreMessage;
	private boolean itsShowError = false;
	private String itsErrorMessage;
	private int itsGasGaugeCount = 0;
	/**
	 * Gauge count at which the bar fills the full width; the percentage text stops at 99.
	 */
	private int itsGasGaugeLimit = 83;
	private final int cGasHeight = 20;
	/**
	 * Height of the top band that holds the message and score; InitGame keeps the quadrants out of
	 * it, and the constructor sets it.
	 */
	private int cScoreHeight;
	/**
	 * Sized to the parent at construction; every frame is drawn here first and then copied to the
	 * screen in one step.
	 */
	private Image itsMixBuffer;
	private boolean itsPlayingGame = false;
	private boolean itsGameReady = false;
	/**
	 * These four arrays are indexed by quadrant: 0 top-left, 1 top-right, 2 bottom-left, 3
	 * bottom-right.
	 */
	private String [] itsQuadString = new String[4];
	private Color [] itsQuadColor = new Color[4];
	private Rectangle [] itsQuads = new Rectangle[4];
	private boolean [] itsSelected = new boolean[4];
	/**
	 * Indices of the duplicated pair, which NewGame keeps distinct from each other.
	 */
	private int itsMatch1;
	private int itsMatch2;
	private int itsScore;
	Color[] colorArray = { Color.red, Color.green, Color.blue, Color.yellow };


	public void Wakeup()
	{
		// The run loop sees this only after its current sleep ends, so it can run one more pass.
		itsTimeToDie = true;
		itsParentApplet.repaint();
		// Captures itsGasGaugeCount as it stands before the static AdvanceGasGauge call.
		String vDebugMsg = new StringBuffer("Gas gauage count is:  ").append(itsGasGaugeCount).toString();
		MuppetEngine.AdvanceGasGauge();
		if( CTWUtil.theirWantDebugInfo )
		{
			System.out.println( vDebugMsg );
			if( CTWUtil.theirEngine != null )
			{
				CTWUtil.theirEngine.showStatus(vDebugMsg);
			}
		}
	}

	/**
	 * The first click outside error mode lays out the quadrants and deals the first round. Later
	 * clicks toggle a quadrant only once a round has been painted, since PaintShapes sets
	 * itsGameReady. Each release checks for a win.
	 */
	public void handleEvent(final Event inEvent)
	{
		switch (inEvent.id)
		{
			case Event.MOUSE_DOWN:
			if( itsShowError )
			{
				return;
			}
			if( ! itsPlayingGame )
			{
				InitGame();
				itsPlayingGame = true;
				NewGame();
			}
			else if( itsGameReady )
			{
				MouseHit( inEvent.x, inEvent.y );
			}
			break;
			
			case Event.MOUSE_UP:
			if( itsPlayingGame && ! itsShowError )
			{
				CheckWin();
			}
			break;
		}
	}
	
	/**
	 * Draws all four values again until no two of them are equal, so the range must hold at least
	 * four distinct values or this never returns.
	 */
	private int [] FourDifferentRandomInts( int inLow, int inHigh )
	{
		int vInts[] = new int[4];
		while( true )
		{
			vInts[0] = CTWUtil.Random(inLow,inHigh);
			vInts[1] = CTWUtil.Random(inLow,inHigh);
			vInts[2] = CTWUtil.Random(inLow,inHigh);
			vInts[3] = CTWUtil.Random(inLow,inHigh);
			if( vInts[0] != vInts[1]
			&& vInts[0] != vInts[2]
			&& vInts[0] != vInts[3]
			&& vInts[1] != vInts[2]
			&& vInts[1] != vInts[3]
			&& vInts[2] != vInts[3] )
			{
				return vInts;
			}
		}
	}


	/**
	 * Example with bounds 0,0,400,300: y becomes 20, height 300-40=260, then each quadrant is
	 * 200x130. Quadrants 1 and 3 shift right to x=200, and quadrants 2 and 3 shift down to y=150.
	 */
	private void InitGame()
	{
		for (int iii=0; iii<4; iii++)
		{
			itsSelected[iii]= false;
			itsQuads[iii] = new Rectangle( itsParentApplet.theirBounds.x, itsParentApplet.theirBounds.y, itsParentApplet.theirBounds.width, itsParentApplet.theirBounds.height );
			itsQuads[iii].y += cScoreHeight;
			itsQuads[iii].height -= (cScoreHeight+cGasHeight);
			itsQuads[iii].width /= 2;
			itsQuads[iii].height /= 2;
			if( iii==1 || iii==3 )
			{
				itsQuads[iii].x += itsQuads[iii].width;
			}
			if( iii==2 || iii==3 )
			{
				itsQuads[iii].y += itsQuads[iii].height;
			}
		}
	}

	private void MouseHit( int inX, int inY )
	{
		for( int iii=0; iii<4; iii++ )
		{
			// The bounds are strict, so a click exactly on an edge between quadrants selects
			// nothing.
			if( itsQuads[iii].x< inX
			&& itsQuads[iii].x+itsQuads[iii].width > inX
			&& itsQuads[iii].y< inY
			&& itsQuads[iii].y+itsQuads[iii].height > inY )
			{
				itsSelected[iii] = ! itsSelected[iii];
				// Only the frame of the one quadrant is redrawn, straight onto the screen, with no
				// full repaint.
				Graphics vGraphics = itsParentApplet.getGraphics();
				Highlight( vGraphics, iii );
				vGraphics.dispose();
				return;
			}
		}
	}

	private void CheckWin()
	{
	    int vSelectedCount=0;
	    for (int iii=0; iii<4; iii++)
	        if ( itsSelected[iii] )
    	        vSelectedCount++;
   	    // A round is won only when exactly the matching pair is selected. Any extra selection
   	    // blocks the win until it is cleared.
   	    if( vSelectedCount==2
   	    &&  itsSelected[itsMatch1]
   	    &&  itsSelected[itsMatch2] )
   	    {
   	    	itsScore++;
   	    	NewGame();
   	    }
	}

	/**
	 * Picks one of four kinds of round: digits, letters, a mix of both with shapes, or shapes
	 * only. Shapes are encoded as "*" followed by a digit, which DrawAShape reads back from
	 * charAt(1). Each category's values differ across quadrants, so the strings start out
	 * distinct.
	 */
	public void NewGame()
	{
		for (int iii=0; iii<4; iii++)
		itsSelected[iii]= false;

		CTWUtil.assert_(true);
		int vRandOuter = (int)( Math.random()*4 );
		switch( vRandOuter )
		{
			case 0:
			{
				int vRandInner[] = FourDifferentRandomInts(0,9);
				for (int iii=0; iii<4; iii++)
				{
					itsQuadString[iii] = new Integer(vRandInner[iii]).toString();
					CTWUtil.assert_(colorArray.length > 0);
					itsQuadColor[iii] = colorArray[ (int)(Math.random()*colorArray.length) ];
				}
			}
			break;

			case 1:
			{
				int vRandInner[] = FourDifferentRandomInts('A','Z');
				for (int iii=0; iii<4; iii++)
				{
					itsQuadString[iii] = new Character((char)vRandInner[iii]).toString();
					CTWUtil.assert_(colorArray.length > 0);
					itsQuadColor[iii] = colorArray[ (int)(Math.random()*colorArray.length) ];
				}
			}
			break;

			case 2:
			{
				int vRandLetter[] = FourDifferentRandomInts('A','Z');
				int vRandNumber[] = FourDifferentRandomInts(0,9);
				// Shape codes drawn here must match the cases '0' to '4' in DrawAShape.
				int vRandStar[] = FourDifferentRandomInts(0,4);
				for (int iii=0; iii<4; iii++)
				{
					CTWUtil.assert_(true);
					// Each quadrant uses index iii of one category's array, so two quadrants can
					// never get the same string from the same category.
					int vInnerChoice = (int)( Math.random()*3 );
					switch( vInnerChoice )
					{
						case 0:
						{
							itsQuadString[iii] = new Character((char)vRandLetter[iii]).toString();
						}
						break;

						case 1:
						{
							itsQuadString[iii] = new Integer(vRandNumber[iii]).toString();
						}
						break;

						case 2:
						{
							itsQuadString[iii] = new StringBuffer("*").append( vRandStar[iii] ).toString();
						}
						break;
					}
					CTWUtil.assert_(colorArray.length > 0);
					itsQuadColor[iii] = colorArray[ (int)(Math.random()*colorArray.length) ];
				}
			}
			break;

			case 3:
			{
				int vRandStar[] = FourDifferentRandomInts(0,4);
				for (int iii=0; iii<4; iii++)
				{
					itsQuadString[iii] = new StringBuffer("*").append( vRandStar[iii] ).toString();
					CTWUtil.assert_(colorArray.length > 0);
					itsQuadColor[iii] = colorArray[ (int)(Math.random()*colorArray.length) ];
				}
			}
			break;
		}

		CTWUtil.assert_(true);
		// Picks two distinct quadrants and copies the text and color of one onto the other, which
		// gives the single matching pair CheckWin looks for.
		itsMatch1 = (int)( Math.random()*4 );
		while(true)
		{
			CTWUtil.assert_(true);
			itsMatch2 = (int)( Math.random()*4 );
			if( itsMatch1 != itsMatch2 ){ break; };
		}
		itsQuadString[itsMatch1] = new String( itsQuadString[itsMatch2] );
		itsQuadColor[itsMatch1] = itsQuadColor[itsMatch2];
		// Null makes PaintShapes fetch and later dispose the parent's own Graphics.
		PaintShapes(null);
	}

	/**
	 * When inGraphics is null, a Graphics is taken from the parent and disposed here; a Graphics
	 * passed in is left to the caller. The caption shows the game instructions until the first
	 * point, and the score after that.
	 */
	public void PaintShapes( Graphics inGraphics )
	{

		Graphics vGraphics = itsMixBuffer.getGraphics();

		vGraphics.setColor(Color.white);
		vGraphics.fillRect(itsParentApplet.theirBounds.x,
							itsParentApplet.theirBounds.y,
							itsParentApplet.theirBounds.width,
							itsParentApplet.theirBounds.height);

		Graphics vOnScreen;
		if( inGraphics!=null )
		{
			vOnScreen = inGraphics;
		}
		else
		{
			vOnScreen = itsParentApplet.getGraphics();
		}

		for (int iii=0; iii<4; iii++)
		{
			DrawAShape( vGraphics, iii, itsQuadString[iii], itsQuadColor[iii] );
		}

		vGraphics.setColor(Color.black);
		if( itsScore==0 )
		{
			vGraphics.setFont( itsPrevFont );
			vGraphics.drawString( itsGameMessage, itsMessageLocation.x, itsMessageLocation.y );
		}
		else
		{
			vGraphics.setFont( itsTextFont );
			vGraphics.drawString( new StringBuffer(String.valueOf(itsScoreMessage)).append(itsScore).toString(),
			                       itsMessageLocation.x, itsMessageLocation.y );
		}
		DrawGasGauge( vGraphics );
		vOnScreen.drawImage( itsMixBuffer,0,0,null );
		vGraphics.dispose();
		if( inGraphics==null )
		{
			vOnScreen.dispose();
		}

		// Until this first paint, handleEvent ignores clicks that would toggle quadrants.
		itsGameReady = true;
	}

	private void DrawAShape( Graphics inGraphics, int inQuad, String inShapeString, Color inColor )
	{
	    Rectangle vRect = new Rectangle( itsQuads[inQuad].x,
							  itsQuads[inQuad].y,
							  itsQuads[inQuad].width,
							  itsQuads[inQuad].height );

	    inGraphics.setFont(itsGameFont);
	    FontMetrics fm = inGraphics.getFontMetrics();
	    int vStringWidth = fm.stringWidth( inShapeString );
	    int vAscent = fm.getAscent();

		inGraphics.setColor(inColor);

	    if( inShapeString.charAt(0) == '*' )
	    {
	    	int vThetaMax = 7;
			// The square's side is the quadrant height less 42, rounded up to even. For example, a
			// height of 130 gives 88, centred in the quadrant.
			int vSize = (( vRect.height - (4*vThetaMax +10 +4)));

			// keep the shape size even
			if( vSize %2 !=0  ){  vSize++;  }
			Rectangle vShapeRect = new Rectangle( 0 ,0, vSize, vSize );

			vShapeRect.x += vRect.x + ( ( vRect.width - vShapeRect.width ) / 2 );
			vShapeRect.y += vRect.y + ( ( vRect.height - vShapeRect.height ) / 2 );

		    switch( inShapeString.charAt(1) )
		    {
				case '0':
				{
					// Case 0 is a square inset by 2 pixels on each side.
					inGraphics.fillRect( vShapeRect.x + 2, vShapeRect.y + 2, vShapeRect.width - 4, vShapeRect.height - 4 );
				}
				break;

				case '1':
				{
					inGraphics.fillOval( vShapeRect.x, vShapeRect.y, vShapeRect.width, vShapeRect.height );
				}
				break;

				case '2':
				{
					// Triangle with its apex at top centre. Its points are built 2 pixels larger,
					// but it is placed using the unenlarged size.
					vSize = vSize + 2;
					int [] vXPoints = { vSize/2, vSize, 0, vSize/2 };
					int [] vYPoints = { 0, vSize, vSize, 0 };
					vSize = vSize - 2;
					for( int iii=0; iii<vXPoints.length; iii++ )
					{
						vXPoints[iii] += vRect.x + ( ( vRect.width - vSize ) / 2 );
						vYPoints[iii] += vRect.y + ( ( vRect.height - vSize ) / 2 );
					}
					inGraphics.fillPolygon( vXPoints, vYPoints, vXPoints.length );
				}
				break;

				case '3':
				{
					// Diamond whose points touch the midpoints of a square 12 pixels larger than
					// the base size, centred on the quadrant.
					vSize = vSize + 12;
					int [] vXPoints = { vSize/2, vSize, vSize/2, 0, vSize/2 };
					int [] vYPoints = { 0, vSize/2, vSize, vSize/2, 0 };
					for( int iii=0; iii<vXPoints.length; iii++ )
					{
						vXPoints[iii] += vRect.x + ( ( vRect.width - vSize ) / 2 );
						vYPoints[iii] += vRect.y + ( ( vRect.height - vSize ) / 2 );
					}
					inGraphics.fillPolygon( vXPoints, vYPoints, vXPoints.length );
				}
				break;

				case '4':
				{
					// Hexagon: a base size of 88 gives a half-size of 50 and vSideLength 43, for a
					// shape 100 wide and 86 tall, centred using those totals.
					vSize = vSize / 2;
					vSize += 6;
					int vSideLength = (int)((vSize * Math.sqrt(3))/2);
					int [] vXPoints = { 0+(vSize/2) , 0+(vSize/2) + vSize , 2 * vSize, 0+(vSize/2) + vSize, 0+(vSize/2) , 0 };
					int [] vYPoints = { 0, 0, vSideLength, vSideLength+vSideLength, 2*vSideLength, vSideLength   };
					vSize *= 2;
					for( int iii=0; iii<vXPoints.length; iii++ )
					{
						vXPoints[iii] += vRect.x + ( ( vRect.width - vSize ) / 2 );
						vYPoints[iii] += vRect.y + ( ( vRect.height - 2*vSideLength ) / 2 );
					}
					inGraphics.fillPolygon( vXPoints, vYPoints, vXPoints.length );
				}
				break;

				default:
				CTWUtil.assert_(false);
				break;
			}

		}
		else
		{
	        // Text is centred horizontally by its width and vertically by its ascent, as a
	        // baseline.
	        inGraphics.drawString(inShapeString,
			vRect.x + ( (vRect.width-vStringWidth)/2 ),
			vRect.y + ( (vRect.height+vAscent)/2 ) );

		}
		Highlight( inGraphics, inQuad );
		// Leaves itsPrevFont set, which the message and gauge drawing rely on.
		inGraphics.setFont(itsPrevFont);
	}


	/**
	 * The frame is inset 25 pixels from the left and right and 2 pixels from the top and bottom.
	 * It is drawn black when selected and white when not, so deselecting erases the black frame on
	 * the white background.
	 */
	private final void Highlight( Graphics inGraphics, int inQuad )
	{
	    Rectangle vHighlightRect = new Rectangle( itsQuads[inQuad].x,
							  itsQuads[inQuad].y,
							  itsQuads[inQuad].width,
							  itsQuads[inQuad].height );
       	vHighlightRect.x += 25;
       	vHighlightRect.y += 2;
       	vHighlightRect.width -= 50;
       	vHighlightRect.height -= 4;

		if( itsSelected[inQuad]  )
			inGraphics.setColor(Color.black);
	   	else
       		inGraphics.setColor(Color.white);
	    CTWUtil.FrameRect( inGraphics, 5, vHighlightRect );
	}


	/**
	 * Each parameter falls back to the given default. The two point parameters need two integer
	 * tokens separated by commas or spaces; otherwise the tokenizer or the Integer parse throws.
	 * The game font is three quarters of the countdown size, so 120 gives 90. The thread starts
	 * last, after every field it reads has been set.
	 */
	public ScreenSaver( MuppetEngine inParentApplet )
	{
		Graphics vGraphics = inParentApplet.getGraphics();
		itsParentApplet = inParentApplet;
	    itsErrorMessage  = itsParentApplet.getParameter(  "error_message", "We're sorry, there has been an error loading Elmo's World." );
		if( itsErrorMessage == null )
		{
			itsErrorMessage = new String( "We're sorry, there has been an error loading Elmo.  Please try again later." );
		}
		itsGameMessage   = itsParentApplet.getParameter(  "game_message", "Two items are the same.  Click on them." );
		itsLoadMessage   = itsParentApplet.getParameter(  "loading_message", "Loading Elmo's World ... " );
		itsScoreMessage  = itsParentApplet.getParameter(  "score_message", "Score:  " );
		itsStartupMessage = itsParentApplet.getParameter(  "startup_message", "Loading Elmo's World ... " );
		itsFontName = itsParentApplet.getParameter( "countdown_font", "Times New Roman" );
		itsFontSize = new Integer( itsParentApplet.getParameter( "countdown_size", "120" ) );
		itsCountdownRate = new Integer( itsParentApplet.getParameter( "countdown_rate", "1000" ) );

		String vTemp = itsParentApplet.getParameter( "countdown_offset", "0, -14" );
		StringTokenizer vStrTok = new StringTokenizer( vTemp, ", ", false );
		itsCountdownOffset = new Point( new Integer( vStrTok.nextToken() ).intValue(),
								   new Integer( vStrTok.nextToken() ).intValue() );
		vTemp = itsParentApplet.getParameter( "message_loc", "10 20" );
		vStrTok = new StringTokenizer( vTemp, ", ", false );
		itsMessageLocation = new Point( new Integer( vStrTok.nextToken() ).intValue(),
								   new Integer( vStrTok.nextToken() ).intValue() );
		itsCountingFont = new Font( itsFontName, Font.BOLD, itsFontSize );
		itsGameFont = new Font( itsFontName, Font.BOLD, (itsFontSize*3)/4 );

		// The parent's current font becomes the base for all message text and for the doubled
		// score font.
		itsPrevFont = vGraphics.getFont();
		cScoreHeight = 20;
		itsTextFont = new Font( itsPrevFont.getName(), Font.PLAIN, itsPrevFont.getSize() * 2 );

		itsMixBuffer = inParentApplet.createImage(
						 inParentApplet.size().width, inParentApplet.size().height  );
		(new Thread( this )).start();
	}


	/**
	 * In the game, counting stops, but an error restarts it. An interrupt ends the loop as Wakeup
	 * does.
	 */
	public void run()
	{
		while( ! itsTimeToDie )
		{
			if( ! itsPlayingGame
			  ||  itsShowError )
			{
				itsCount++;
				itsParentApplet.repaint();
			}
			try
			{
				Thread.sleep( itsCountdownRate );
			}
			catch (InterruptedException ex)
			{
				itsTimeToDie = true;
			}
		}
	}

	/**
	 * Draws straight onto the parent without the off-screen buffer, and can be called between full
	 * repaints.
	 */
	public void AdvanceGasGauge()
	{
		itsGasGaugeCount++;
		Graphics vGraphics = itsParentApplet.getGraphics( );
		DrawGasGauge( vGraphics );
		vGraphics.dispose();
	}

	/**
	 * Example: width 400, limit 83, count 40 gives a red bar of 192 pixels and "48%". Past the
	 * limit, even counts blank the last 5 pixels so the end blinks. In error mode the strip is
	 * only cleared.
	 */
	private void DrawGasGauge( Graphics inGraphics )
	{
		if( itsShowError )
		{
			inGraphics.setColor( Color.white );
			inGraphics.fillRect( 0, MuppetEngine.theirBounds.height-cGasHeight,
								 MuppetEngine.theirBounds.width, MuppetEngine.theirBounds.height );
			return;
		}

		int vArea = ( itsGasGaugeCount * MuppetEngine.theirBounds.width ) / itsGasGaugeLimit;

		inGraphics.setColor( Color.red );
		inGraphics.fillRect( 0, MuppetEngine.theirBounds.height-cGasHeight,
							 vArea, MuppetEngine.theirBounds.height );

		inGraphics.setColor( Color.white );
		inGraphics.fillRect( vArea, MuppetEngine.theirBounds.height-cGasHeight,
							 MuppetEngine.theirBounds.width, MuppetEngine.theirBounds.height );

		if( itsGasGaugeCount>itsGasGaugeLimit )
		{
		    if( itsGasGaugeCount % 2 == 0 )
		    {
				inGraphics.fillRect( MuppetEngine.theirBounds.width-5, MuppetEngine.theirBounds.height-cGasHeight,
								 MuppetEngine.theirBounds.width, MuppetEngine.theirBounds.height );
		    }
		}
		int vPercent = ( itsGasGaugeCount * 100 ) / itsGasGaugeLimit;
		if( vPercent>99 )
			vPercent = 99;
		inGraphics.setColor( Color.black );
		inGraphics.setFont( itsPrevFont );
		inGraphics.drawString( new StringBuffer( String.valueOf( itsLoadMessage ) ).append( vPercent ).append( "%" ).toString(),
				10, MuppetEngine.theirBounds.height - 4 );
	}

	public void ShowError()
	{
		itsShowError = true;
	}


	public void paint( Graphics inGraphics )
	{
		// Nothing is drawn until the parent has a background color.
		if( itsParentApplet.itsBackgroundColor  == null )
		{
			return;
		}

		if( itsPlayingGame
		&& ! itsShowError )
		{
			PaintShapes( inGraphics );
			return;
		}

		Graphics vGraphics = itsMixBuffer.getGraphics();

		if( MuppetEngine.theirIsApplet  )
		{
			if( itsCount % 2 == 0 )
			{
				vGraphics.setColor(itsParentApplet.itsBackgroundColor);
				vGraphics.fillRect(0,0,1000,1000);
				vGraphics.setColor(Color.black);
			}
			else
			{
				vGraphics.setColor(itsParentApplet.itsBackgroundColor);
				vGraphics.fillRect(0,0,1000,1000);
				vGraphics.setColor(Color.white);
			}

			vGraphics.setColor(Color.black);
			if( itsShowError )
			{
				vGraphics.setFont(itsPrevFont);
				vGraphics.drawString( itsErrorMessage, itsMessageLocation.x, itsMessageLocation.y );
			}
			else
			{
				vGraphics.setFont(itsPrevFont);
				vGraphics.drawString( itsStartupMessage, itsMessageLocation.x, itsMessageLocation.y );
			}
			{
				// The color cycles through colorArray with itsCount.
				vGraphics.setColor( colorArray[itsCount%colorArray.length] );

				vGraphics.setFont(itsCountingFont);

				FontMetrics fm = vGraphics.getFontMetrics();
				String s;
				// 0 to 40 show as numbers and 41 to 66 as 'A' to 'Z'. At 67 the counter resets to
				// 0 and shows 'Z' for that frame.
				if( itsCount<cMaxCountingNumber )
					s = new Integer(itsCount).toString();
				else
				{
					char [] vArray = { 'A' };
					if( itsCount>= cMaxCountingNumber+26 )
					{
						itsCount=0;
						vArray[0] = 'Z';
					}
					else
					{
						vArray[0] += itsCount-cMaxCountingNumber;
					}
					s = new String( vArray );
				}
				int stringWidth = fm.stringWidth(s);
				int ascent = fm.getAscent();
				// In error mode the counter still advances but is not drawn.
				if( ! itsShowError )
				{
					vGraphics.drawString( s,
						 (MuppetEngine.theirBounds.width - stringWidth)/2 + itsCountdownOffset.x,
						 (MuppetEngine.theirBounds.height+ascent)/2 + itsCountdownOffset.y );
				}
				vGraphics.setFont(itsPrevFont);
			}
		}

		DrawGasGauge( vGraphics );

		inGraphics.drawImage( itsMixBuffer, 0, 0, null );
		vGraphics.dispose();
	}
}
