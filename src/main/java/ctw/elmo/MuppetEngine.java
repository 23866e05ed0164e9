/*
 * An applet whose single worker thread loads the sprite behind a loading screen, then updates and
 * draws it in a loop paced to about 100 ms per frame. AWT events reach handleEvent, which records
 * mouse position, press state and, in debug mode, the last key. Each frame, run copies the current
 * mouse position and press state into 20-slot histories, which IsMouseMoving and GetMaxMouseMove
 * read. The static theirPrivateEngine lets AdvanceGasGauge reach the loading screen from anywhere
 * while it exists. start launches the thread and stop sets itsTimeToDie, which the loop checks
 * once per frame.
 */
package ctw.elmo;

import ctw.util.CTWUtil;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.StringTokenizer;

public class MuppetEngine extends Applet implements Runnable
{
	/**
	 * Written by start and stop on the applet's thread and read by the loop thread, so it is
	 * volatile.
	 */
	volatile boolean itsTimeToDie;

	boolean itsFirstTime = true;
	ElmoSprite itsMuppetSprite;
	private boolean itsMousePressed = false;
	private boolean itsMouseBeenPressed = false;

	private Point itsMouseLocation;
	private Point itsMouseBeenPressedLoc;
	
	public Point itsPrevMouseLoc[];
	public boolean itsPrevMousePressed[];
	Color itsBackgroundColor = Color.lightGray;

	public static final int cMouseHistorySize = 20;
	
	/**
	 * Stays null until run's first pass sets it to the applet's size; the constructor resets it
	 * for each new engine.
	 */
	public static Rectangle theirBounds;

	private ScreenSaver itsScreenSaver;

	public boolean itsPreloadSounds;

	private Thread itsThread;

	public FilmstripImageLoader itsFilmstripImageLoader;

	// are we an applet or are we an app?
	public static MuppetEngine theirPrivateEngine;
	public static boolean theirIsApplet = true;
	public static boolean theirIsJava11;

	// event stuff
	public int itsKeyPressed;

	private boolean itsSingleStep = false;
	
	private long itsPrevSleepTime;
	private long itsPrevEndTime;
	private int itsFrameRate;
	private int itsFrameRateCount;
	private int itsFrameRateAccumulation;

	public String getParameter(String name, String dflt)
	{
		String val = getParameter(name);
		if ( val == null )
		{
			return dflt;
		}
		else
		{
			return val;
		}
	}

	protected void beep()
	{
	}

	public MuppetEngine()
	{
		System.out.println("constructing");
		theirPrivateEngine = this;

		theirBounds = null;
		itsFirstTime = true;
		itsMouseLocation = new Point(0,0);
		itsMouseBeenPressedLoc = new Point(0,0);
		
		itsPrevMouseLoc = new Point [cMouseHistorySize];
		itsPrevMousePressed = new boolean [cMouseHistorySize];
		for ( int i=0; i<cMouseHistorySize; ++i )
		{
			itsPrevMouseLoc[i] = new Point(0,0);
			itsPrevMousePressed[i] = false;
		}
	}
	
	// do this a lot
	public static void AdvanceGasGauge()
	{
		// Does nothing before an engine is built and after run has dropped the loading screen, so
		// callers need no checks of their own.
		if ( theirPrivateEngine != null &&
		     theirPrivateEngine.itsScreenSaver != null )
		{
			theirPrivateEngine.itsScreenSaver.AdvanceGasGauge();
		}
	}

	private void DoFirstTimeStuff() throws IOException
	{
		CTWUtil.theirEngine = this;
		theirIsJava11 = true;

		// lets see if we are in debug mode
		String wantDebug = getParameter("want_debug_info","falze");
		// Only the exact text "true" turns debug mode on; the default never matches.
		CTWUtil.theirWantDebugInfo = wantDebug != null && wantDebug.equals("true");
		System.out.println("want debug info is: " + CTWUtil.theirWantDebugInfo);
		// opened before the sprite is built, so that all its biorhythms register with it
		if ( CTWUtil.theirWantDebugInfo )
		{
			Biorhythm.theirFrame = new BiorhythmFrame();
		}

		// determine whether we want to predownload sounds
		String dontPreloadSounds = getParameter("dont_preload_sounds", null);
		// Preloading is off whenever the parameter is present, whatever its value.
		itsPreloadSounds = dontPreloadSounds == null;

		AdvanceGasGauge();
		AdvanceGasGauge();
		AdvanceGasGauge();
		itsFilmstripImageLoader = new FilmstripImageLoader(this);
		
		// busy wait
		int busy = (int)System.currentTimeMillis() % 300;
		while ( busy > 0 )
		{
			busy--;
			double ignore = Math.random();
		}

		try
		{
			itsMuppetSprite = new ElmoSprite(this);
		}
		catch(IOException e)
		{
			throw(e);
		}

	}

	public boolean handleEvent(Event evt)
	{
		// While the loading screen exists, every event goes to it and none updates the mouse or
		// key state below.
		if ( theirIsApplet && itsScreenSaver != null )
		{
			itsScreenSaver.handleEvent(evt);
			return super.handleEvent(evt);
		}
		switch ( evt.id )
		{
			case Event.KEY_PRESS:
				if ( CTWUtil.theirWantDebugInfo )
				{
					itsKeyPressed = evt.key;
				}
				break;
			case Event.KEY_RELEASE:
				itsKeyPressed = 0;
				break;
			case Event.MOUSE_DOWN:
				itsMousePressed = true;
				itsMouseBeenPressed = true;
				// The press is stored at the event's own coordinates, which a drag leaves apart
				// from the last MOUSE_MOVE position.
				itsMouseBeenPressedLoc.x = evt.x;
				itsMouseBeenPressedLoc.y = evt.y;
	 			break;
			case Event.MOUSE_UP:
				itsMousePressed = false;
	 			break;
			case Event.MOUSE_MOVE:
				itsMouseLocation.x = evt.x;
				itsMouseLocation.y = evt.y;
				break;
		}
		return super.handleEvent(evt);
	}

	public void update(Graphics g)
	{
		if ( itsScreenSaver == null )
		{
			g.setColor(itsBackgroundColor);
			g.fillRect(0,0,size().width,size().height);
			super.update(g);
		}
		else
		{
			itsScreenSaver.paint(g);
		}
		// Keeps keyboard focus on the applet so key events, including the debug keys, keep
		// arriving.
		requestFocus();
	}

	private void DoError()
	{
		if ( itsScreenSaver != null )
		{
			itsScreenSaver.ShowError();
		}
	}

	public void run()
	{
		System.out.println("runningzz");

		new Rectangle(0, 0, 10, 10);
		System.out.println("made rect");
		// The flag is cleared before loading, so a restart after stop skips loading even if it
		// failed.
		if ( itsFirstTime )
		{
			theirBounds = new Rectangle(0,0,size().width,size().height);

			itsScreenSaver = new ScreenSaver(this);
			
			itsFirstTime = false;
			try
			{
				DoFirstTimeStuff();
			}
			catch(IOException e)
			{
				// Both failures show the error on the loading screen and end the thread without
				// entering the frame loop.
				DoError();
				itsTimeToDie = true;
				return;
			}
			catch(Throwable t)
			{
				DoError();
				itsTimeToDie = true;
				return;
			}

			// Polls every 500 ms with no time limit until source 0 reports ready.
			while( !itsFilmstripImageLoader.IsSourceReady(0) )
			{
				AdvanceGasGauge();
				if ( CTWUtil.theirWantDebugInfo )
				{
					System.out.println("waiting for GIF to ready itself");
					if ( CTWUtil.theirEngine != null )
					{
						CTWUtil.theirEngine.showStatus("waiting for GIF to ready itself");
					}
				}
				sleep(500);
           	}

			itsScreenSaver.Wakeup();
			// Once this is null, paint, update and handleEvent use the engine's own handling
			// instead of the loading screen.
			itsScreenSaver = null;
		}

		while( !itsTimeToDie )
		{
			long nowTime = System.currentTimeMillis();
			
			// update mouse info
			for ( int move=cMouseHistorySize-1; move>0; --move )
			{
				itsPrevMouseLoc[move] = itsPrevMouseLoc[move-1];
				itsPrevMousePressed[move] = itsPrevMousePressed[move-1];
			}
			// A new Point, so history slots do not share the live itsMouseLocation that
			// handleEvent keeps changing.
			itsPrevMouseLoc[0] = new Point(itsMouseLocation.x,itsMouseLocation.y);
			itsPrevMousePressed[0] = itsMousePressed;

			boolean doTheUpdate = true;
			if ( CTWUtil.theirWantDebugInfo )
			{
				// 's' toggles single-step mode; while it is on, holding 'g' runs one update per
				// frame until KEY_RELEASE zeroes the key.
				if ( itsKeyPressed == 's' )
				{
					itsSingleStep = !itsSingleStep;
					// once for each press, however long the key is held
					itsKeyPressed = 0;
				}
				if ( itsSingleStep )
				{
					Graphics theMarker = getGraphics();
					theMarker.setColor(Color.blue);
					theMarker.drawRect(0, theirBounds.height - 20, 20, 20);
					theMarker.dispose();
					if ( itsKeyPressed == 'g' )
					{
						doTheUpdate = true;
					}
					else
					{
						doTheUpdate = false;
					}
				}
			}

			if ( doTheUpdate )
			{
				// update the sprite
				itsMuppetSprite.Update();
				// and draw it
				Graphics theGraphics = getGraphics();
				itsMuppetSprite.DrawFrame(theGraphics,false);
				theGraphics.dispose();
			}

			UpdateFrameRateMonitor();

			long doneTime = System.currentTimeMillis();
			// Sleeps for the rest of a 100 ms frame: if the work took 30 ms it sleeps 70, and if
			// it took 150 ms it sleeps 0; the upper clamp covers a clock that steps back.
			long sleepTime = 100 - ( doneTime - nowTime );
			if ( sleepTime < 0 ) sleepTime = 0;
			if ( sleepTime > 100 ) sleepTime = 100;
			sleep((int)sleepTime);			
		}
	}

	/**
	 * Paces against the time the previous call woke, not the start of the frame, and asserts the
	 * clock has not gone back.
	 */
	private void SmartSleep()
 	{
		long nowTime = System.currentTimeMillis();

		CTWUtil.assert_(nowTime >= itsPrevSleepTime);
 		long sleepTime = 100 - ( nowTime - itsPrevSleepTime );
		if ( sleepTime > 100 )
		{
			sleepTime = 100;
		}
		else if ( sleepTime < 0 )
		{
			sleepTime = 0;
		}
		sleep((int)sleepTime);
		itsPrevSleepTime = System.currentTimeMillis();
	}

	/**
	 * Averages frame intervals over five frames, so itsFrameRate holds milliseconds per frame, not
	 * frames per second. The very first interval counts as 0 because itsPrevEndTime starts at 0:
	 * with later intervals of 100 ms, the first average is (0+100+100+100+100)/5 = 80.
	 */
	private void UpdateFrameRateMonitor()
	{
		final int cAvgCells = 5;
		long endTime = System.currentTimeMillis();
		long interval = 0;

		if ( itsPrevEndTime != 0 )
		{
			interval = endTime - itsPrevEndTime;
		}
		itsPrevEndTime = endTime;
		
		itsFrameRateAccumulation += interval;
		itsFrameRateCount++;
		if ( itsFrameRateCount >= cAvgCells )
		{
			itsFrameRateCount = 0;
			itsFrameRate = itsFrameRateAccumulation / cAvgCells;
			itsFrameRateAccumulation = 0;
		}
	}

	public int CheckFrameRate()
	{
		// Returns 0 until five frames have run.
		return( itsFrameRate );
	}

	public void sleep(int millis)
	{
		try	{ Thread.sleep(millis);	}
		catch(InterruptedException e) {}
	}

	public void init()
	{
		System.out.println("initing");
		setLayout(null);
		resize(430,270);
	}

	public void start()
	{
		System.out.println("starting");
		// Expects three integers separated by commas or spaces; fewer tokens or non-numeric text
		// throws, and so does any value outside 0 to 255, when Color is built.
		StringTokenizer tok = new StringTokenizer(
			getParameter("background_color", "255, 255, 255"),
			", ", false);
		itsBackgroundColor = new Color(
			new Integer(tok.nextToken()).intValue(),
			new Integer(tok.nextToken()).intValue(),
			new Integer(tok.nextToken()).intValue());
		// Reset so that a restart after stop runs a new loop, or keeps the old one going where
		// it has not ended yet.
		itsTimeToDie = false;
		if ( itsThread == null || !itsThread.isAlive() )
		{
			itsThread = new Thread(this);
			itsThread.setPriority(Thread.MAX_PRIORITY);
			itsThread.start();
		}
	}

	public void stop()
	{
		System.out.println("stopping");
		itsTimeToDie = true;
	}

	public void paint(Graphics g)
	{
		// The loading screen draws over the whole applet while it exists.
		if ( itsScreenSaver != null )
		{
			itsScreenSaver.paint(g);
			return;
		}
		g.setColor(itsBackgroundColor);
		g.fillRect(0,0,size().width,size().height);
		if ( itsMuppetSprite != null )
		{
			// The true argument marks a full repaint, unlike the per-frame draw in run, which
			// passes false.
			itsMuppetSprite.DrawFrame(g, true);
		}
	}

	/*---------------------------------------------------------------------
	 * Function: HasMouseBeenPressed
	 *
	 * asks whether any mouse button has been hit since the flag
	 * was cleared.
	 */
	public boolean HasMouseBeenPressed()
	{
		return itsMouseBeenPressed;
	}

	/*---------------------------------------------------------------------
	 * Function: ClearMouseBeenPressed
	 *
	 * clears the mouse been pressed flag
	 */
	public void ClearMouseBeenPressed()
	{
		itsMouseBeenPressed = false;
	}

	/*---------------------------------------------------------------------
	 * Function: MouseBeenPressedLoc
	 *
	 * retrieves the location of the last mouse button hit.
	 */
	public Point MouseBeenPressedLoc()
	{
		// Returns the live Point, which later presses overwrite in place.
		return itsMouseBeenPressedLoc;
	}
	
	/*---------------------------------------------------------------------
	 * Function: IsMousePressed
	 *
	 * asks whether any mouse button is held down
	 */
	public boolean IsMousePressed()
	{
		return itsMousePressed;
	}

	/*---------------------------------------------------------------------
	 * Function: GetMouseLocation
	 *
	 * retrieves the current mouse location
	 */
	public Point GetMouseLocation()
	{
		return itsMouseLocation;
	}

	/*---------------------------------------------------------------------
	 * Function: GetKeyPressed
	 *
	 * retrieves the key pressed
	 * (only returns a value in debug mode)
	 */
	public int GetKeyPressed()
	{
		return itsKeyPressed;
	}
	
	public boolean IsMouseMoving()
	{
		Point origin = new Point(0,0);
		// Only the five newest slots are checked.
		int history = 5;
		if ( history > cMouseHistorySize ) history = cMouseHistorySize;
		for ( int i=1; i<history; ++i )
		{
			// A step counts only if it changed and neither end is (0,0), the value history slots
			// start with. For example, (0,0) then (40,12) is ignored, while (40,12) then (41,12)
			// counts as moving.
			if ( !itsPrevMouseLoc[i].equals(itsPrevMouseLoc[i-1]) &&
				 !itsPrevMouseLoc[i].equals(origin) &&
				 !itsPrevMouseLoc[i-1].equals(origin) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Scans all 20 slots with the same (0,0) exclusion and returns the largest single-frame step,
	 * or 0 if there is none.
	 */
	public int GetMaxMouseMove()
	{
		int maxMove = 0;
		Point origin = new Point(0,0);
		for ( int i=1; i<cMouseHistorySize; ++i )
		{
			if ( !itsPrevMouseLoc[i].equals(itsPrevMouseLoc[i-1]) &&
				 !itsPrevMouseLoc[i].equals(origin) &&
				 !itsPrevMouseLoc[i-1].equals(origin) )
			{
				int dist = CTWUtil.Distance(itsPrevMouseLoc[i],itsPrevMouseLoc[i-1]);
				if ( dist > maxMove ) maxMove = dist;
			}
		}
		return maxMove;
	}
}
