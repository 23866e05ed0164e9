/*
 * Runs the applet with many parameters and checks that each one reaches the engine or its screen
 * saver. Debug mode must print status, show the biorhythm frame and the frame rate, and answer the
 * s, g, r and l keys. Iconifying the host window must pause the frame loop and restoring it must
 * resume it. Each test builds its own AppletRun in itsRun, and Close shuts it after each test.
 */
package ctw.elmo;

import static ctw.elmo.AppletRun.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The applet's parameters, its debug mode and its life cycle, through the stand-in host.
 */
public class MuppetEngineTest
{
	private AppletRun itsRun;

	@After
	public void Close()
	{
		if (itsRun != null)
			itsRun.Close();
	}

	@Test
	public void ParametersTakeEffect() throws Exception
	{
		// An empty folder as code base, so the error shows as well.
		itsRun = new AppletRun(Files.createTempDirectory("nodata").toString(),
			"background_color=10, 20, 30", "error_message=Oops", "game_message=Find them",
			"loading_message=Wait ", "score_message=Points ", "startup_message=Hello",
			"countdown_font=Serif", "countdown_size=60", "countdown_rate=250",
			"countdown_offset=3, 4", "message_loc=7 9", "dont_preload_sounds=", "want_debug_info=yes");
		assertTrue(WaitFor(() -> Get(itsRun.itsEngine, "itsScreenSaver") != null, 5000));
		ScreenSaver theSaver = (ScreenSaver)Get(itsRun.itsEngine, "itsScreenSaver");
		assertEquals(new Color(10, 20, 30), itsRun.itsEngine.itsBackgroundColor);
		// The background colour must also be painted, sampled at (420, 10).
		assertEquals(new Color(10, 20, 30).getRGB(), itsRun.Picture().getRGB(420, 10));
		assertEquals("Oops", Get(theSaver, "itsErrorMessage"));
		assertEquals("Find them", Get(theSaver, "itsGameMessage"));
		assertEquals("Wait ", Get(theSaver, "itsLoadMessage"));
		assertEquals("Points ", Get(theSaver, "itsScoreMessage"));
		assertEquals("Hello", Get(theSaver, "itsStartupMessage"));
		Font theFont = (Font)Get(theSaver, "itsCountingFont");
		assertEquals("Serif", theFont.getName());
		assertEquals(60, theFont.getSize());
		// No parameter is passed for the game font, yet its size must be 45.
		assertEquals(45, ((Font)Get(theSaver, "itsGameFont")).getSize());
		assertEquals(250, Get(theSaver, "itsCountdownRate"));
		// Both "3, 4" and "7 9" must parse, with and without a comma.
		assertEquals(new Point(3, 4), Get(theSaver, "itsCountdownOffset"));
		assertEquals(new Point(7, 9), Get(theSaver, "itsMessageLocation"));
		// any value turns preloading off; only "true" turns debug on
		assertFalse(itsRun.itsEngine.itsPreloadSounds);
		assertTrue(WaitFor(() -> (Boolean)Get(theSaver, "itsShowError"), 5000));
		assertFalse(ctw.util.CTWUtil.theirWantDebugInfo);
	}

	@Test
	public void DebugModeShowsBiorhythmsFrameRateAndTakesKeys() throws Exception
	{
		ByteArrayOutputStream theConsole = new ByteArrayOutputStream();
		PrintStream theOut = System.out;
		// The host's showStatus prints "status: " lines to System.out, so output is captured,
		// flushing on each write, and restored in the finally block even when the sprite never
		// comes.
		System.setOut(new PrintStream(theConsole, true));
		ElmoSprite theElmo;
		try
		{
			itsRun = new AppletRun("site", "want_debug_info=true");
			theElmo = itsRun.Sprite();
			// Keeps capturing a second longer, so status printed after the sprite appears is
			// caught.
			Sleep(1000);
		}
		finally
		{
			System.setOut(theOut);
		}
		assertTrue(theConsole.toString().contains("status: Done Loading"));

		BiorhythmFrame theFrame = Biorhythm.theirFrame;
		assertTrue(theFrame.isShowing());
		Vector theShown = (Vector)Get(theFrame, "itsBiorhythms");
		assertTrue(theShown.contains(theElmo.itsTickledness));
		assertTrue(theShown.contains(theElmo.itsUserAwareness));
		assertTrue(theShown.contains(theElmo.itsEnergy));

		// the frame rate is written on the stage, in black
		assertTrue(itsRun.itsEngine.CheckFrameRate() > 0);
		BufferedImage thePicture = itsRun.Picture();
		boolean theText = false;
		// Looks for any black pixel in a 50 by 14 area; once found, the |= keeps theText true.
		for (int x = 50; x < 100; x++)
			for (int y = 28; y < 42; y++)
				theText |= thePicture.getRGB(x, y) == Color.black.getRGB();
		assertTrue(theText);

		// s: single step, where g steps a frame
		assertTrue(Tap('s', () -> (Boolean)Get(itsRun.itsEngine, "itsSingleStep")));
		// While single stepping, the frame index must stay put for 500 ms.
		int theFrameIndex = theElmo.itsCurFrameIndex;
		Sleep(500);
		assertEquals(theFrameIndex, theElmo.itsCurFrameIndex);
		assertTrue(Tap('g', () -> theElmo.itsCurFrameIndex != theFrameIndex));
		// A second s turns single stepping off.
		assertTrue(Tap('s', () -> !(Boolean)Get(itsRun.itsEngine, "itsSingleStep")));

		// r and l cartwheel
		assertTrue(Tap('r', () -> theElmo.GetCurAnim() == ElmoSprite.cartwheel1));
		assertTrue(Tap('l', () -> theElmo.GetCurAnim() == ElmoSprite.r_cartwheel));
	}

	/**
	 * Holds the key down until the condition holds, then lets it go.
	 */
	private boolean Tap(char theKey, java.util.function.BooleanSupplier theCondition)
	{
		// The key is sent straight to the engine without needing focus. The condition is polled
		// for up to five seconds while the key is down. The release is always sent, so the next
		// Tap starts with the key up; the result is whether the condition held.
		int theCode = KeyEvent.getExtendedKeyCodeForChar(theKey);
		MuppetEngine theEngine = itsRun.itsEngine;
		theEngine.dispatchEvent(new KeyEvent(theEngine, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, theCode, theKey));
		boolean theResult = WaitFor(theCondition, 5000);
		theEngine.dispatchEvent(new KeyEvent(theEngine, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, theCode, theKey));
		return theResult;
	}

	@Test
	public void StopEndsTheFrameLoopAndStartRunsItAgain() throws Exception
	{
		itsRun = new AppletRun("site");
		ElmoSprite theElmo = itsRun.Sprite();
		// iconifying the host's window stops the applet, as leaving the page did
		itsRun.itsHost.dispatchEvent(new WindowEvent(itsRun.itsHost, WindowEvent.WINDOW_ICONIFIED));
		// Gives the loop time to finish its current frame before the index is read.
		Sleep(300);
		int theFrameIndex = theElmo.itsCurFrameIndex;
		int theX = theElmo.itsNewSpriteBounds.x;
		Sleep(1000);
		assertEquals(theFrameIndex, theElmo.itsCurFrameIndex);

		itsRun.itsHost.dispatchEvent(new WindowEvent(itsRun.itsHost, WindowEvent.WINDOW_DEICONIFIED));
		// Checked right after the restore, before a frame can move the sprite: its position
		// survives stop and start.
		assertEquals(theX, theElmo.itsNewSpriteBounds.x);
		assertTrue(WaitFor(() -> theElmo.itsCurFrameIndex != theFrameIndex, 3000));

		// stopped and started again within a frame: one frame loop goes on
		itsRun.itsEngine.stop();
		itsRun.itsEngine.start();
		Sleep(500);
		int theLoops = 0;
		// Counts MuppetEngine.run frames on every thread's stack; one means no second loop is
		// running beside the first.
		for (StackTraceElement[] theStack : Thread.getAllStackTraces().values())
			for (StackTraceElement theCall : theStack)
				if (theCall.getClassName().equals(MuppetEngine.class.getName()) && theCall.getMethodName().equals("run"))
					theLoops++;
		assertEquals(1, theLoops);
	}
}
