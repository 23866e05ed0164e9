/*
 * Loads the score and cast tables from the first entry of the zip archive elmodat.zip into the
 * arrays below. Each section in the stream starts with a short label string that is read and
 * discarded, then its data in one of the CTWDataInputStream encodings, so the reads must stay in
 * exactly this order. Between sections the loader advances MuppetEngine's gas gauge and, with
 * debug info on, prints and shows a step message. Load is the entry point.
 */
package ctw.elmo;

import ctw.util.CTWUtil;

import java.applet.Applet;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

public class DirectorData implements Cloneable
{
	int				itsNumChannels;
	int				itsMaxFrameNum;
	int				itsNumCastMembers;
	Rectangle[]		itsBounds;
	int[]			itsSoundIndex1;
	int[]			itsSoundIndex2;
	int[]			itsScriptIndex;
	/**
	 * Indexed [frame][channel], frames 0..itsMaxFrameNum.
	 */
	int[][]			itsCastMember;
	/**
	 * Indexed [frame][channel] with sizes taken from the stream; null where a run stored a null
	 * point.
	 */
	Point[][]		itsCastBounds;
	int[]			itsCastType;
	String[]		itsCastSoundName;
	/**
	 * One array per script; null where the stored length was zero.
	 */
	int[][]			itsCastScript;
	/**
	 * Animation entries with the flag bit removed; itsCanBeTransition holds that bit for the same
	 * index.
	 */
	int[]			itsRawAnimList;
	boolean			itsCanBeTransition[];
	
	static final int CAST_empty		= 0;
	static final int CAST_bitmap	= 1;
	static final int CAST_text		= 2;
	static final int CAST_sound		= 3;
	static final int CAST_script	= 4;

	private boolean ReadDataFromFile(Applet theEngine) throws IOException
	{
		DataInputStream		theZippedInputStream;
		ZipInputStream		theZipWrapper;
		
		theZippedInputStream = CTWUtil.ReallyReadInData("elmodat.zip");

		theZipWrapper = new ZipInputStream(theZippedInputStream);
		// Only the first archive entry is read.
		theZipWrapper.getNextEntry();

		BufferedInputStream theInputStream = new BufferedInputStream(theZipWrapper, 32 * 1024);
		MuppetEngine.AdvanceGasGauge();
		if (CTWUtil.theirWantDebugInfo) 
		{
			System.out.println( "Using buffer!!!  Yeah!!  Yeahh!!");
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus( "Using buffer!!!  Yeah!!  Yeahh!!");
		}
			
		CTWDataInputStream theDataStream = new CTWDataInputStream(theInputStream);
		itsNumChannels = theDataStream.readShort();
		itsMaxFrameNum = theDataStream.readShort();
		itsNumCastMembers = theDataStream.readShort();
			
		MuppetEngine.AdvanceGasGauge();
		if (CTWUtil.theirWantDebugInfo) 
		{
			System.out.println( "Stepz 1");
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus( "Stepz 1");
		}
		
		// Section labels are read only to keep the stream in step.
		theDataStream.readShortString();
		itsBounds = theDataStream.readRLERectArray();

		MuppetEngine.AdvanceGasGauge();
		if (CTWUtil.theirWantDebugInfo) 
		{
			System.out.println( "Step 2");
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus( "Step 2");
		}
			
		theDataStream.readShortString();
		// Count of animation entries in the next section.
		short theVal = theDataStream.readShort();
		String val2 = new String("vals are "+theVal);
		MuppetEngine.AdvanceGasGauge();
		if (CTWUtil.theirWantDebugInfo) 
		{
			System.out.println( val2);
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus(val2);
		}
		
		itsCanBeTransition = new boolean[theVal];
		itsRawAnimList = new int[theVal];
		

		// the high bit of each entry flags whether the animation can be a transition
		for (int theCount = 0; theCount < itsRawAnimList.length; theCount++ )
		{
			// A stored 0x8005 reads as a negative short, sets the flag, and leaves 5 after the
			// mask.
			itsRawAnimList[theCount] = theDataStream.readShort();
			itsCanBeTransition[theCount] = ((itsRawAnimList[theCount] & 0x8000) != 0);
			itsRawAnimList[theCount] &= 0x7FFF;
		}
		MuppetEngine.AdvanceGasGauge();
		if (CTWUtil.theirWantDebugInfo) 
		{
			System.out.println( "Step 3");
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus( "Step 3");
		}
			
		theDataStream.readShortString();
		itsSoundIndex1 = theDataStream.readSparseShortArray();
		
		MuppetEngine.AdvanceGasGauge();
		if (CTWUtil.theirWantDebugInfo) 
		{
			System.out.println( "Step 3a");
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus( "Step 3a");
		}
			
		theDataStream.readShortString();
		itsSoundIndex2 = theDataStream.readSparseShortArray();
		
		MuppetEngine.AdvanceGasGauge();
		if (CTWUtil.theirWantDebugInfo) 
		{
			System.out.println( "Step 4");
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus( "Step 4");
		}
			
		theDataStream.readShortString();
		itsScriptIndex = theDataStream.readSparseShortArray();
			
		MuppetEngine.AdvanceGasGauge();
		if (CTWUtil.theirWantDebugInfo) 
		{
			System.out.println( "Step 5");
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus( "Step 5");
		}
			
		theDataStream.readShortString();
		itsCastType = theDataStream.readRLEShortArray();
			
		MuppetEngine.AdvanceGasGauge();
		if (CTWUtil.theirWantDebugInfo) 
		{
			System.out.println( "Step 6");
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus( "Step 6");
		}
			
		theDataStream.readShortString();	
		// Each channel is stored as one run-length row over frames and copied into
		// [frame][channel]; each row must hold at least itsMaxFrameNum + 1 entries.
		itsCastMember = new int[itsMaxFrameNum + 1][itsNumChannels];
		for (int theChan = 0; theChan < itsNumChannels; theChan++)
		{
			int row[] = theDataStream.readRLEShortArray();
			for (int theCol = 0; theCol <= itsMaxFrameNum; theCol++)
				itsCastMember[theCol][theChan] = row[theCol];
		}

		MuppetEngine.AdvanceGasGauge();
		if (CTWUtil.theirWantDebugInfo) 
		{
			System.out.println( "Step 7");
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus( "Step 7");
		}
			
		theDataStream.readShortString();
		// The first short sizes the frame index and the second the channel index, since Java
		// evaluates them left to right.
		itsCastBounds = new Point[theDataStream.readShort()][theDataStream.readShort()];

		for (int theChan=0;theChan < itsNumChannels; theChan++)
			for (int theRLECounter = 0; theRLECounter < itsMaxFrameNum + 1; theRLECounter++)
			{
				// Unlike readRLEShortArray, run lengths here are plain shorts with no offset, and
				// each slot gets its own Point copy.
				int theFillLength = theDataStream.readShort();
				Point theSpecialPoint = theDataStream.readPoint();
				for (int theFiller = theRLECounter; theFiller < theRLECounter + theFillLength; theFiller++)
					if (theSpecialPoint != null)
						itsCastBounds[theFiller][theChan] = new Point(theSpecialPoint.x, theSpecialPoint.y);
					else
						itsCastBounds[theFiller][theChan] = null;
				theRLECounter = theRLECounter + theFillLength - 1;
			}

		MuppetEngine.AdvanceGasGauge();
		if (CTWUtil.theirWantDebugInfo)
		{
			System.out.println( "Step 8");
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus( "Step 8");
		}
			
		theDataStream.readShortString();
		itsCastSoundName = new String[theDataStream.readShort()];
		for (int theNameBuilder = 0; theNameBuilder < itsCastSoundName.length; theNameBuilder++)
			itsCastSoundName[theNameBuilder] = theDataStream.readShortString();
	
		MuppetEngine.AdvanceGasGauge();
		if (CTWUtil.theirWantDebugInfo)
		{
			System.out.println( "Step 9");
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus( "Step 9");
		}
			
		theDataStream.readShortString();
		// Script count, then for each script a length and that many shorts.
		itsCastScript = new int[theDataStream.readShort()][];
		for (int theScriptMaker = 0; theScriptMaker < itsCastScript.length; theScriptMaker++)
		{
			int theScriptLength = theDataStream.readShort();
			if (theScriptLength > 0)
			{
				itsCastScript[theScriptMaker] = new int[theScriptLength];
				for (int theLineMaker = 0; theLineMaker < itsCastScript[theScriptMaker].length; theLineMaker++)
					itsCastScript[theScriptMaker][theLineMaker] = theDataStream.readShort();
			}
		}
		MuppetEngine.AdvanceGasGauge();
		if (CTWUtil.theirWantDebugInfo)
		{
			System.out.println( "Done Loading");
			if (CTWUtil.theirEngine != null)
				CTWUtil.theirEngine.showStatus( "Done Loading");
		}
		// Closing the data stream also closes the buffered and zip streams beneath it.
		theDataStream.close();
		return true;
	}

	/**
	 * Reads every section through ReadDataFromFile; an IOException or early end of stream leaves
	 * the fields filled only up to that section.
	 */
	public void Load(String theFileName, Applet theEngine) throws IOException
	{
		ReadDataFromFile(theEngine);
	}

}
