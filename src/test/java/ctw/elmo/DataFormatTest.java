/*
 * Checks, without starting the applet, four things: the helpers that read score lines, the
 * download reader, the round trip of each encoding CTWDataOutputStream writes and
 * CTWDataInputStream reads, and how CenteringBiorhythm steps and clamps.
 */
package ctw.elmo;

import static org.junit.Assert.*;

import ctw.util.CTWBufferedReader;
import ctw.util.CTWUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the data rests on: the score text DirectorParse reads, and the binary format it writes
 * for DirectorData.
 */
public class DataFormatTest
{
	@Test
	public void ScoreLinesParseAsTheToolReadsThem() throws Exception
	{
		CTWBufferedReader theReader = new CTWBufferedReader(new StringReader(
			"frame 12;\nmarker: \"giggle\"\nrect (10, 20, 50, 80);\nlib: 440;\nno number\n"));
		// The calls take the input lines in order, one line per call.
		assertEquals(12, theReader.ReadIntInLine());
		assertEquals("giggle", theReader.ReadStringInLine());
		// The rect is given as left, top, right, bottom and becomes x 10, y 20, width 50-10=40,
		// height 80-20=60.
		assertEquals(new Rectangle(10, 20, 40, 60), theReader.ReadRectInLine());
		// With ':' given, the number is read after the colon.
		assertEquals(440, theReader.ReadIntInLine(':'));
		// A line that holds no number yields -1.
		assertEquals(-1, theReader.ReadIntInLine());
		// a script line with fewer numbers than asked for fills the first slots
		assertArrayEquals(new int[] { 4, 0 }, CTWUtil.GetIntsFromString("repeat 4", 2));
	}

	/**
	 * The timeout turns a hang in the short-stream case into a test failure.
	 */
	@Test(timeout = 5000)
	public void DownloadsAreReadWholeOrRefused() throws Exception
	{
		byte[] theData = { 1, 2, 3, 4, 5 };
		// no length from the server: read to the end
		DataInputStream theRead = CTWUtil.ReallyReadInData(new DataInputStream(new ByteArrayInputStream(theData)), -1);
		assertArrayEquals(theData, theRead.readAllBytes());
		// a stream that ends before its length: an error, not a hang
		assertThrows(IOException.class,
			() -> CTWUtil.ReallyReadInData(new DataInputStream(new ByteArrayInputStream(theData)), 10));
	}

	@Test
	public void WhatTheToolWritesReadsBackTheSame() throws Exception
	{
		// 299 sevens followed by a 2, so the data is one long run and then a change of value.
		int[] theLong = new int[300];
		Arrays.fill(theLong, 7);
		theLong[299] = 2;
		// Covers leading nulls, two equal rectangles in a row, and a distinct last one.
		Rectangle[] theRects = { null, null, new Rectangle(5, 6, 70, 80), new Rectangle(5, 6, 70, 80), new Rectangle(0, 2, 3, 4) };
		int[] theSparse = { 0, 0, 5, 0, -3 };

		ByteArrayOutputStream theBytes = new ByteArrayOutputStream();
		CTWDataOutputStream theOut = new CTWDataOutputStream(theBytes);
		theOut.writeRLEShortArray(theLong);
		theOut.writeRLERectArray(theRects);
		theOut.writeSparseShortArray(theSparse);
		theOut.writeShortString("giggle.au");
		theOut.writeShortString(null);
		// An x of 300 lies outside the byte range, and the null point must read back as null.
		theOut.writePoint(new Point(300, 4));
		theOut.writePoint(new Point(0, 5));
		theOut.writePoint(null);

		CTWDataInputStream theIn = new CTWDataInputStream(new ByteArrayInputStream(theBytes.toByteArray()));
		assertArrayEquals(theLong, theIn.readRLEShortArray());
		assertArrayEquals(theRects, theIn.readRLERectArray());
		assertArrayEquals(theSparse, theIn.readSparseShortArray());
		assertEquals("giggle.au", theIn.readShortString());
		assertNull(theIn.readShortString());
		assertEquals(new Point(300, 4), theIn.readPoint());
		assertEquals(new Point(0, 5), theIn.readPoint());
		assertNull(theIn.readPoint());
	}

	@Test
	public void BiorhythmsStayInRangeAndDrift() throws Exception
	{
		CenteringBiorhythm theBiorhythm = new CenteringBiorhythm("Test", 40, 50, 3);
		for (int i = 0; i < 3; i++)
			theBiorhythm.Update();
		// Three updates moved the value from its starting 40 to 41.
		assertEquals(41, theBiorhythm.GetVal());
		// fractions add up to whole steps
		for (int i = 0; i < 3; i++)
			theBiorhythm.Increment(0.4);
		// Three steps of 0.4 add up to 1.2, so the value rises by one whole step to 42.
		assertEquals(42, theBiorhythm.GetVal());
		// and so do negative ones
		for (int i = 0; i < 3; i++)
			theBiorhythm.Increment(-0.5);
		assertEquals(41, theBiorhythm.GetVal());
		theBiorhythm.Increment(200);
		// Increments past either end clamp the value to 99 and to 0.
		assertEquals(99, theBiorhythm.GetVal());
		theBiorhythm.Increment(-200);
		assertEquals(0, theBiorhythm.GetVal());
	}
}
