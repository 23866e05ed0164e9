/*
 * Serves the site folder over HTTP on a free local port, runs the applet against it and checks the
 * screen shown while data loads: the counter and gas gauge, the quadrant matching game, and the
 * error shown when no data can be found. Requests for elmodat.zip block on itsRelease, so the
 * loading screen stays up until a test counts the latch down. Close releases the latch before
 * stopping the server, so a blocked request is not left waiting.
 */
package ctw.elmo;

import static ctw.elmo.AppletRun.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

/**
 * The loading screen, with site/ served over HTTP on this machine and the score held back until
 * the test lets it go.
 */
public class LoadingScreenTest
{
	private AppletRun itsRun;
	private HttpServer itsServer;
	/**
	 * A count of one: the first countDown frees every waiting request, and later calls change
	 * nothing.
	 */
	private CountDownLatch itsRelease = new CountDownLatch(1);

	@After
	public void Close()
	{
		itsRelease.countDown();
		if (itsRun != null)
			itsRun.Close();
		if (itsServer != null)
			itsServer.stop(0);
	}

	private ScreenSaver StartLoading(String... theParameters) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		itsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		itsServer.createContext("/", theExchange -> {
			Path theFile = Paths.get("site", theExchange.getRequestURI().getPath());
			try
			{
				// Path.endsWith compares whole name elements, so only a file named exactly
				// elmodat.zip waits. An interrupt is swallowed and the request goes on.
				if (theFile.endsWith("elmodat.zip"))
					itsRelease.await();
			}
			catch (InterruptedException e) {}
			// Missing files and folders get 404; a length of -1 means no body.
			if (!Files.isRegularFile(theFile))
			{
				theExchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] theBytes = Files.readAllBytes(theFile);
			theExchange.sendResponseHeaders(200, theBytes.length);
			try (OutputStream theOut = theExchange.getResponseBody()) { theOut.write(theBytes); }
		});
		itsServer.start();
		// The trailing slash makes relative names resolve under the server root.
		itsRun = new AppletRun("http://127.0.0.1:" + itsServer.getAddress().getPort() + "/", theParameters);
		assertTrue(WaitFor(() -> Get(itsRun.itsEngine, "itsScreenSaver") != null, 5000));
		return (ScreenSaver)Get(itsRun.itsEngine, "itsScreenSaver");
	}

	private static int Count(ScreenSaver theSaver, String theField)
	{
		// The field must hold an int, or the cast fails.
		return (Integer)Get(theSaver, theField);
	}

	@Test
	public void CountsAndFillsTheGaugeUntilTheCharacterAppears() throws Exception
	{
		ScreenSaver theSaver = StartLoading("countdown_rate=100");
		int theCount = Count(theSaver, "itsCount");
		// The counter must rise by at least three within two seconds while the data is held back.
		assertTrue("counts", WaitFor(() -> Count(theSaver, "itsCount") >= theCount + 3, 2000));
		int theGauge = Count(theSaver, "itsGasGaugeCount");
		assertTrue(theGauge > 0);
		// the red part of the gauge, along the bottom
		assertTrue(WaitFor(() -> itsRun.Picture().getRGB(1, 265) == Color.red.getRGB(), 2000));

		// Only now can the data arrive, so the sprite is asked for after the release.
		itsRelease.countDown();
		ElmoSprite theElmo = itsRun.Sprite();
		// The gauge must be more than ten steps past its value from before the release.
		assertTrue("the gauge advanced with the data", Count(theSaver, "itsGasGaugeCount") > theGauge + 10);
		// a repaint shows the character, not the bare background
		BufferedImage theRepaint = new BufferedImage(430, 270, BufferedImage.TYPE_INT_RGB);
		// Draws the engine into a 430 by 270 image, then samples the centre of the sprite's
		// bounds.
		itsRun.itsEngine.update(theRepaint.getGraphics());
		Rectangle theBounds = theElmo.itsSpriteBounds;
		assertNotEquals(itsRun.itsEngine.itsBackgroundColor.getRGB(),
			theRepaint.getRGB(theBounds.x + theBounds.width / 2, theBounds.y + theBounds.height / 2));
	}

	@Test
	public void FirstClickDealsARoundAndOnlyTheMatchingPairScores() throws Exception
	{
		ScreenSaver theSaver = StartLoading();
		// The first click starts the game, so the test waits for itsGameReady.
		itsRun.Click(200, 100);
		assertTrue(WaitFor(() -> (Boolean)Get(theSaver, "itsGameReady"), 2000));
		String[] theStrings = (String[])Get(theSaver, "itsQuadString");
		Rectangle[] theQuads = (Rectangle[])Get(theSaver, "itsQuads");
		boolean[] theSelected = (boolean[])Get(theSaver, "itsSelected");
		int theMatch1 = -1, theMatch2 = -1, thePairs = 0;
		// Checks all six pairs of the four quadrants, keeping the last equal pair found; for
		// strings A, B, A, C that is 0 and 2.
		for (int i = 0; i < 4; i++)
			for (int j = i + 1; j < 4; j++)
				if (theStrings[i].equals(theStrings[j]))
				{
					thePairs++;
					theMatch1 = i;
					theMatch2 = j;
				}
		assertEquals("exactly two quadrants match", 1, thePairs);

		// a click on a quadrant's edge selects nothing
		itsRun.Click(theQuads[theMatch1].x, theQuads[theMatch1].y + theQuads[theMatch1].height / 2);
		assertFalse(theSelected[theMatch1]);

		// one matching quadrant and a wrong one: no point
		int theWrong = (theMatch1 + 1) % 4 == theMatch2 ? (theMatch2 + 1) % 4 : (theMatch1 + 1) % 4;
		ClickQuad(theQuads[theMatch1]);
		ClickQuad(theQuads[theWrong]);
		assertEquals(0, Count(theSaver, "itsScore"));
		ClickQuad(theQuads[theWrong]);

		// the pair alone scores and deals a new round
		ClickQuad(theQuads[theMatch2]);
		assertEquals(1, Count(theSaver, "itsScore"));
		assertFalse(theSelected[theMatch1] || theSelected[theMatch2]);
	}

	private void ClickQuad(Rectangle theQuad)
	{
		// Clicks the centre, not the edge used above.
		itsRun.Click(theQuad.x + theQuad.width / 2, theQuad.y + theQuad.height / 2);
	}

	@Test
	public void WithoutDataTheErrorShowsAndClicksDoNothing() throws Exception
	{
		Path theEmpty = Files.createTempDirectory("nodata");
		// An empty folder as code base leaves nothing to load, so the error must appear.
		itsRun = new AppletRun(theEmpty.toString(), "countdown_rate=100");
		assertTrue(WaitFor(() -> Get(itsRun.itsEngine, "itsScreenSaver") != null, 5000));
		ScreenSaver theSaver = (ScreenSaver)Get(itsRun.itsEngine, "itsScreenSaver");
		assertTrue(WaitFor(() -> (Boolean)Get(theSaver, "itsShowError"), 5000));
		// The same click that starts the game when data is present.
		itsRun.Click(200, 100);
		assertFalse((Boolean)Get(theSaver, "itsPlayingGame"));
		// the counter is hidden: none of its colours in the middle of the screen
		for (int i = 0; i < 5; i++)
		{
			BufferedImage thePicture = itsRun.Picture();
			for (int x = 150; x < 280; x++)
				for (int y = 80; y < 200; y++)
					for (Color theColor : theSaver.colorArray)
						assertNotEquals(theColor.getRGB(), thePicture.getRGB(x, y));
			Sleep(100);
		}
	}
}
