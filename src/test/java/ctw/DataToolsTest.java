/*
 * Runs DirectorParse and FilmstripMaker in child JVMs against a fresh temporary copy of the site
 * folder's inputs, then checks the files they leave there. Inputs builds the folder. Run launches
 * a tool with this JVM's class path and that folder as its working directory, and fails on a
 * non-zero exit. The assertions compare zip contents, strip bitmaps and generated table text
 * against the shipped data and against the tables pasted into FilmstripImageLoader. One test first
 * edits the score text to reach cases the shipped data lacks.
 */
package ctw;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The two tools that build the applet's data, run as their users run them: in a folder of inputs,
 * here a copy of the shipped ones.
 */
public class DataToolsTest
{
	/**
	 * JUnit gives each test method a new empty folder and deletes it afterwards, so the tools
	 * never write into the checked-in site folder.
	 */
	@Rule
	public TemporaryFolder itsFolder = new TemporaryFolder();

	/**
	 * Paths such as site are relative to the working directory, so these tests must run from the
	 * project root. listFiles returns null for a missing folder, which makes the copy loop fail.
	 */
	private Path Inputs() throws IOException
	{
		Path theFolder = itsFolder.getRoot().toPath();
		for (String theName : new String[] { "assets", "sounds" })
		{
			Files.createDirectories(theFolder.resolve(theName));
			for (File theFile : Paths.get("site", theName).toFile().listFiles())
				Files.copy(theFile.toPath(), theFolder.resolve(theName).resolve(theFile.getName()));
		}
		Files.copy(Paths.get("site", "elmosounds.txt"), theFolder.resolve("elmosounds.txt"));
		Files.createDirectories(theFolder.resolve("newbmp"));
		return theFolder;
	}

	private static String Run(Path theFolder, String... theCommand) throws Exception
	{
		// Three slots come before the tool's own arguments: the java launcher of the running JVM,
		// -cp, and this JVM's class path, so the child finds the same compiled classes.
		String[] theLine = new String[theCommand.length + 3];
		theLine[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		theLine[1] = "-cp";
		theLine[2] = System.getProperty("java.class.path");
		System.arraycopy(theCommand, 0, theLine, 3, theCommand.length);
		// Merging stderr into stdout puts any printed stack trace into the returned text, which
		// the tests search for Exception.
		Process theProcess = new ProcessBuilder(theLine).directory(theFolder.toFile()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe. The
		// bytes are decoded in the platform charset.
		String theOutput = new String(theProcess.getInputStream().readAllBytes());
		// The output becomes the failure message when the exit code is not 0.
		assertEquals(theOutput, 0, theProcess.waitFor());
		return theOutput;
	}

	/**
	 * Only the first entry's uncompressed bytes are returned, so zip timestamps and compression
	 * settings do not affect the comparison.
	 */
	private static byte[] FirstEntry(Path theZip) throws IOException
	{
		try (ZipInputStream theStream = new ZipInputStream(Files.newInputStream(theZip)))
		{
			theStream.getNextEntry();
			return theStream.readAllBytes();
		}
	}

	/**
	 * The strip tables as FilmstripImageLoader holds them, pasted from strips.txt.
	 */
	private static void AssertTablesAreTheLoaders(Path theStrips) throws IOException
	{
		// ISO-8859-1 maps every byte to one char, so any file turns into a string without decoding
		// errors and the match below is byte for byte.
		String theLoader = new String(Files.readAllBytes(Paths.get("src/main/java/ctw/elmo/FilmstripImageLoader.java")),
			StandardCharsets.ISO_8859_1);
		// The generated text must appear verbatim, spacing included, inside the loader source, so
		// the pasted tables cannot be reformatted.
		assertTrue(theLoader.contains(new String(Files.readAllBytes(theStrips), StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void DirectorParseWritesTheDataTheAppletReads() throws Exception
	{
		Path theFolder = Inputs();
		String theOutput = Run(theFolder, "ctw.elmo.DirectorParse");
		assertFalse(theOutput, theOutput.contains("FAILED") || theOutput.contains("Exception"));

		// The first entry of the newly written elmodat.zip must match the shipped one byte for
		// byte.
		assertArrayEquals(FirstEntry(Paths.get("site", "elmodat.zip")), FirstEntry(theFolder.resolve("elmodat.zip")));
		// one entry per sound, under the cast's name, with its size up front for CTWAudioClip.Init
		int theSounds = 0;
		try (ZipInputStream theStream = new ZipInputStream(Files.newInputStream(theFolder.resolve("elmosnd.zip"))))
		{
			for (ZipEntry theEntry; (theEntry = theStream.getNextEntry()) != null; theSounds++)
			{
				byte[] theSound = Files.readAllBytes(theFolder.resolve("sounds").resolve(theEntry.getName()));
				assertEquals(theSound.length, theEntry.getSize());
				assertArrayEquals(theSound, theStream.readAllBytes());
			}
		}
		// The loop counts one per entry, so exactly 8 sound entries must be present.
		assertEquals(8, theSounds);
		// strip0.bmp through strip3.bmp must all exist.
		for (int i = 0; i < 4; i++)
			assertTrue(Files.isRegularFile(theFolder.resolve("strip" + i + ".bmp")));
		AssertTablesAreTheLoaders(theFolder.resolve("strips.txt"));
	}

	/**
	 * The score's last frame holds a bitmap placed nowhere else and a marker a script loops to;
	 * one sound is an ole member named as a .wav.
	 */
	@Test
	public void DirectorParseReadsTheLastFrameAndOleSounds() throws Exception
	{
		Path theFolder = Inputs();
		// Cast 48 gets a bitmap file with the same size and first 1078 bytes as frm1_60.bmp, and
		// every later byte set to 24.
		byte[] theBox = Files.readAllBytes(theFolder.resolve("assets/frm1_60.bmp"));
		Arrays.fill(theBox, 1078, theBox.length, (byte)24);
		Files.write(theFolder.resolve("assets/frm1_48.bmp"), theBox);
		Path theScore = theFolder.resolve("assets/ElmoScript.txt");
		// String.replace changes nothing when its target is absent, so each pattern must match the
		// shipped score exactly, newlines included. Frame 1034 gains the marker end and member 48
		// at rect (10, 0, 30, 10), and script 427 is appended at the end.
		String theText = new String(Files.readAllBytes(theScore), StandardCharsets.ISO_8859_1)
			.replace("cast48 empty\n", "cast48 bitmap\n")
			.replace("cast427 empty\n", "cast427 script\n")
			.replace("cast428 sound boing.wav.", "cast428 ole boing.wav.")
			.replace("frame 1034;\nmarker: \"0\"\nsound 0;\nsound 0;\nscript 0;\nchannel;\nmember 0;\nlib 1;\nrect;",
				"frame 1034;\nmarker: \"end\"\nsound 0;\nsound 0;\nscript 0;\nchannel;\nmember 48;\nlib 1;\nrect (10, 0, 30, 10);")
			+ "script 427;\nlines 4;\n--  on exitFrame\n  LoopMarker \"end\", 1, 2\nend exitFrame\n\n-----*\n";
		// The score is written back in ISO-8859-1, so every other byte stays as it was read.
		Files.write(theScore, theText.getBytes(StandardCharsets.ISO_8859_1));

		String theOutput = Run(theFolder, "ctw.elmo.DirectorParse");
		assertFalse(theOutput, theOutput.contains("FAILED") || theOutput.contains("not found"));
		List<String> theSounds = new ArrayList<String>();
		try (ZipInputStream theStream = new ZipInputStream(Files.newInputStream(theFolder.resolve("elmosnd.zip"))))
		{
			for (ZipEntry theEntry; (theEntry = theStream.getNextEntry()) != null; )
				theSounds.add(theEntry.getName());
		}
		// The ole member named boing.wav must be stored in the zip as boing.au.
		assertTrue(theSounds.toString(), theSounds.contains("boing.au"));
		String theTables = new String(Files.readAllBytes(theFolder.resolve("strips.txt")), StandardCharsets.ISO_8859_1);
		// Takes the text between the first pair of braces, which is the first table in strips.txt,
		// and splits it on commas; each token keeps its padding, hence the trim. Entry 48
		// differing from -1 means the bitmap placed only in the last frame got a strip.
		String[] theLookup = theTables.substring(theTables.indexOf('{') + 1, theTables.indexOf('}')).split(",");
		assertNotEquals("-1", theLookup[48].trim());
	}

	@Test
	public void FilmstripMakerCutsTheListedBitmaps() throws Exception
	{
		Path theFolder = Inputs();
		// listed in ascending order, as DirectorParse hands them on
		List<Integer> theIDs = new ArrayList<Integer>();
		// Bitmap files are named frm1_N.bmp, so removing the prefix and suffix leaves N.
		for (String theName : theFolder.resolve("assets").toFile().list())
			if (theName.endsWith(".bmp"))
				theIDs.add(Integer.valueOf(theName.replaceAll("frm1_|\\.bmp", "")));
		Collections.sort(theIDs);
		// The first line is a header, and each ID then follows on its own line.
		StringBuilder theList = new StringBuilder("bitmaps of the placeholder score\n");
		for (int theID : theIDs)
			theList.append(theID).append('\n');
		Files.write(theFolder.resolve("castlist.txt"), theList.toString().getBytes());

		// The arguments are the list file and the name of the table file to write.
		Run(theFolder, "ctw.util.FilmstripMaker", "castlist.txt", "tables.txt");
		for (int i = 0; i < 4; i++)
			assertTrue(Files.isRegularFile(theFolder.resolve("strip" + i + ".bmp")));
		AssertTablesAreTheLoaders(theFolder.resolve("tables.txt"));

		// a single bitmap makes a strip of its own
		Files.write(theFolder.resolve("one.txt"), "one bitmap\n40\n".getBytes());
		Run(theFolder, "ctw.util.FilmstripMaker", "one.txt", "one-table.txt");
		String theTable = new String(Files.readAllBytes(theFolder.resolve("one-table.txt")));
		// With 40 as the only listed bitmap, entry 40 of the lookup must name strip 0.
		assertEquals("0", theTable.substring(theTable.indexOf('{') + 1, theTable.indexOf('}')).split(",")[40].trim());
	}
}
