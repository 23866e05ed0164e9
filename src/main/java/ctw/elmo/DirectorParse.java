/*
 * Turns a text dump of an animation score into the binary data file and the sound archive the
 * player loads. Load parses the header, the cast library listing, each frame's markers, sound and
 * script indexes and per-channel sprites, and then the scripts, filling the frame and cast tables
 * inherited from DirectorData. It then runs Compact, Factor, VerifyCompact and WriteDataToFile in
 * that order, because Factor inserts sprites into packed channels and the writer serializes the
 * final tables. main calls Load before BuildSoundGlop, since the sound pass reads the cast types,
 * sound names and cast count that Load leaves behind, and then wraps both output files in zip
 * archives.
 */
package ctw.elmo;

import ctw.util.CTWBitmap;
import ctw.util.CTWBufferedReader;
import ctw.util.CTWUtil;
import ctw.util.FilmstripMaker;
import ctw.util.IntVector;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class DirectorParse extends DirectorData
{

/**
 * Holds each frame's raw marker text, including prefix characters such as '*' or '!'. The entry is
 * null where the score gave "0", and at index 0, which the frame loop never fills.
 */
private String [] itsMarkerName;  //[1..itsMaxFrameNum]
/**
 * Each scanline checksum covers this many rows or columns, so a match of k checksum blocks becomes
 * k*10 pixels when Factor computes strip sizes.
 */
private final int itsScanlineChecksumHeight=10;
/**
 * Group codes for the second word of each line in elmosounds.txt; a line that names any other
 * group gets -1 and is dropped.
 */
private static final int STORAGE_primary=0;
private static final int STORAGE_group1=1;
private static final int STORAGE_group2=2;
private static final int STORAGE_secondary=3;

// prints a progress message to the console and the engine status line
private static void PrintMesg(String inMesg)
{
	// Nothing is printed unless the debug flag is set, which main does before any work; the status
	// line is used only when an engine exists.
	if(CTWUtil.theirWantDebugInfo)
	{
		System.out.println(inMesg);
		if(CTWUtil.theirEngine!=null)
			CTWUtil.theirEngine.showStatus(inMesg);
	}
}
	
/**
 * Drops as many leading characters as inMatch has, without checking that they match, and also
 * drops the final character. For inMatch "sound " and "sound hi.wav)" the result is "hi.wav". A
 * string shorter than inMatch plus one character makes substring throw.
 */
private String ExtractStringFromString(String inString, String inMatch)
{
	String buffer=inString;
	buffer=buffer.substring(inMatch.length(),buffer.length()-1);	//discard the prefix and the last character
	return buffer;
}

static void PutInNumber(int[] in)
{
  int[]tempData=new int[10];

  tempData[0]=44;
}

/**
 * Parses the score and builds both data files, then zips them as the applet reads them. Any
 * IOException ends the run with a failure message.
 */
public static void main(String args[])
{
  // Turns on the progress messages that PrintMesg prints for the whole run.
  CTWUtil.theirWantDebugInfo=true;
  DirectorParse ds=new DirectorParse();
  MuppetEngine.AdvanceGasGauge();
  PrintMesg("**********************************");
  MuppetEngine.AdvanceGasGauge();
  PrintMesg("Builds 'Elmodat.dat' and 'Elmosnd.dat' ");
  MuppetEngine.AdvanceGasGauge();
  PrintMesg("Cant build one without the other");
  MuppetEngine.AdvanceGasGauge();
  PrintMesg("By Jordan Vale -- 1998");
  MuppetEngine.AdvanceGasGauge();
  PrintMesg("**********************************");

  try
  {
    // Load writes elmodat.dat and leaves the cast tables filled. BuildSoundGlop must follow it,
    // because it sizes its table from itsNumCastMembers and reads itsCastType and
    // itsCastSoundName.
    ds.Load("assets/ElmoScript.txt");
    ds.BuildSoundGlop();

    // The whole data file is read into one buffer and written back as the single compressed entry
    // of elmodat.zip.
    File filey=new File("elmodat.dat");
    FileInputStream fis=new FileInputStream(filey);
    byte[]x=new byte[(int)filey.length()];
    fis.read(x);
    fis.close();
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream("elmodat.zip"));
    zos.putNextEntry(new ZipEntry("elmodat.dat"));
    zos.write(x);
    zos.close();

    // one stored entry per sound, named as the cast names it: stored entries carry the size that
    // CTWAudioClip.Init reads
    DataInputStream fis2=new DataInputStream(new FileInputStream("elmosnd.dat"));
    // The first itsNumCastMembers ints of elmosnd.dat are the size table that BuildSoundGlop
    // wrote, with -1 where a member has no sound. Using the same count here keeps these reads
    // aligned with the writer.
    int[]soundLengths=new int[ds.itsNumCastMembers];
    for(int i=0;i<soundLengths.length;i++)
      soundLengths[i]=fis2.readInt();
    ZipOutputStream zos2 = new ZipOutputStream(new FileOutputStream("elmosnd.zip"));
    // A stored entry must have its size and CRC set before putNextEntry, so each sound gets its
    // own CRC32 pass over its bytes.
    zos2.setMethod(ZipOutputStream.STORED);
    // Sound bytes follow the table in cast order with no separators, so readFully takes each one
    // in turn by its table size. Members marked -1 consume nothing.
    for(int i=0;i<soundLengths.length;i++)
      if(soundLengths[i]>=0)
      {
        byte[]x2=new byte[soundLengths[i]];
        fis2.readFully(x2);
        CRC32 crc=new CRC32();
        crc.update(x2);
        ZipEntry entry=new ZipEntry(ds.itsCastSoundName[i]);
        entry.setSize(x2.length);
        entry.setCrc(crc.getValue());
        zos2.putNextEntry(entry);
        zos2.write(x2);
      }
    fis2.close();
    zos2.close();
  }
  catch(IOException e)
  {
		MuppetEngine.AdvanceGasGauge();
		PrintMesg("PARSE FAILED!!!");
  }
}

/**
 * Returns how far a strip cut on inSide may extend. For top or bottom edges this is the smaller
 * height, and for left or right the smaller width. The result is also capped by inCurFullHeight
 * unless that is 0, which means no limit yet. Example: for EDGE_top with 0 and heights 120 and 90
 * the result is 90; a later call with 90 and heights 120 and 60 gives 60. Any other side asserts
 * and yields -1.
 */
private int GetFullHeight(int inCurFullHeight, CTWBitmap inBitmap1, CTWBitmap inBitmap2, int inSide)
{
	int result;
	
	switch(inSide)
	{
	case CTWBitmap.EDGE_top:
	case CTWBitmap.EDGE_bottom:
		if(inCurFullHeight==0)
		{
			result=Math.min(inBitmap1.biHeight,inBitmap2.biHeight);
		}
		else
		{
			result=Math.min(Math.min(inCurFullHeight,inBitmap1.biHeight),inBitmap2.biHeight);
		}
		break;
	case CTWBitmap.EDGE_left:
	case CTWBitmap.EDGE_right:
		if(inCurFullHeight==0)
		{
			result=Math.min(inBitmap1.biWidth,inBitmap2.biWidth);
		}
		else
		{
			result=Math.min(Math.min(inCurFullHeight,inBitmap1.biWidth),inBitmap2.biWidth);
		}
		break;
	default:
		CTWUtil.assert_(false);
		CTWUtil.assert_(false);
		result=-1;
		break;
	}
		
	return result;
}

/**
 * Finds bitmaps that share an identical strip along one edge and cuts that strip once into a new
 * bitmap. Each member shrinks to the rest, and the score is rewritten so every frame draws the
 * remainder plus the new piece in the next channel. Edges are tried top first and then in order:
 * an edge repeats while a pass finds groups, and the next edge starts after a pass finds none.
 * After the last edge, the bitmaps and their cast numbers go to FilmstripMaker.
 */
private void Factor() throws IOException
{
	// Sizes isReferencedBitmap below; before factoring, no cast number above this value is a
	// bitmap.
	int tempMaxCastType=0;
	int itsPassNum=0;
	int itsCurEdge;

	// highest cast index holding a bitmap
	for(int i=0;i<itsCastType.length;i++)
		if(itsCastType[i]==CAST_bitmap)
			tempMaxCastType=i;

	// newly built bitmaps get cast indexes starting here
	int itsMaxCastType=itsNumCastMembers+10;
	// Kept so that after each pass every index from here up to the running counter can be typed as
	// a bitmap. Indexes between itsNumCastMembers and this value are not assigned here.
	int firstNewCard=itsMaxCastType;

// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
// count the entries pointing to bitmaps
// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	int numReferencedBitmaps=0;
	// Indexed by cast number. Channel value 0 means an empty channel, which the test below skips,
	// and each bitmap is counted once however many frames use it.
	boolean [] isReferencedBitmap=new boolean[tempMaxCastType+1];
	for(int i=0;i<=itsMaxFrameNum;i++)
		for(int j=0;j<itsNumChannels;j++)
			if(itsCastMember[i][j]>0)
				if(itsCastType[itsCastMember[i][j]]==CAST_bitmap)
					if(isReferencedBitmap[itsCastMember[i][j]]==false )
					{
						isReferencedBitmap[itsCastMember[i][j]]=true;
						numReferencedBitmaps++;
					}
	// Maps a position in the bitmap list to its cast number, in ascending order.
	// vectorToAddIntoFilmStrip holds the bitmap at the same position, and the two lists grow
	// together when pieces are appended. Example: if casts 3 and 7 are used, position 0 holds 3
	// and position 1 holds 7.
	IntVector	indexOfReferencedBitmaps=new IntVector(numReferencedBitmaps);
	indexOfReferencedBitmaps.setSize(numReferencedBitmaps);
	int counter=0;
	for(int i=0;i<=tempMaxCastType;i++)
	{
		if(isReferencedBitmap[i])
		{
			indexOfReferencedBitmaps.setIntAt(i, counter);
			counter++;
		}
	}

	int temp2;

	//load bitmaps
	MuppetEngine.AdvanceGasGauge();
	PrintMesg("computing checksums");

	Vector vectorToAddIntoFilmStrip=new Vector(indexOfReferencedBitmaps.size());
	for(int i=0;i<indexOfReferencedBitmaps.size();i++)
	{
		temp2=indexOfReferencedBitmaps.intAt(i);
		// The source image is found by cast number, so cast 7 loads assets/frm1_7.bmp.
		String filename=new String("assets/frm1_"+(temp2)+".bmp");

		vectorToAddIntoFilmStrip.addElement(new CTWBitmap(filename, true,temp2));

	}

	MuppetEngine.AdvanceGasGauge();
	PrintMesg("done computing checksums");

	// stays true when a pass finds no groups; then the next edge is tried
	boolean factorStillHasUnprocessedBitmaps=false;
	// itsCurEdge advances by one after a pass with no groups, and reaching CTWBitmap.EDGE_numEdges
	// ends the loop.
	itsCurEdge=CTWBitmap.EDGE_top;

	do
	{
		// Assume this pass finds nothing. Creating any group sets this back to false, which runs
		// another pass on the same edge.
		factorStillHasUnprocessedBitmaps=true;

		itsPassNum++;

		MuppetEngine.AdvanceGasGauge();
		PrintMesg("*************** F A C T O R I N G  P A S S :  "+itsPassNum);


		MuppetEngine.AdvanceGasGauge();
		PrintMesg("adding new bitmaps at index:  "+itsMaxCastType);


		// >> compute all checksums
		for(int i=0;i<indexOfReferencedBitmaps.size();i++)
		{
			CTWBitmap b=(CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(i));
			// Checksums are recomputed every pass because members were cropped in the previous
			// pass and the edge may have changed. Newly cut pieces in the list are compared too.
			b.ChecksumScanlines(itsScanlineChecksumHeight, itsCurEdge);
		}


		// -------------------------------------------------------


  // >> find groups of matches
  boolean isInUnique[]=new boolean[indexOfReferencedBitmaps.size()];
  // unique[i] lists the positions of the group led by position i. isInUnique keeps each bitmap in
  // at most one group per pass, and curMinCardSize[i] accumulates the strip size in pixels for
  // group i.
  IntVector [] unique=new IntVector[indexOfReferencedBitmaps.size()];
	int [] curMinCardSize=new int[indexOfReferencedBitmaps.size()];

  // The leader is the lowest position, and other bitmaps join only by matching the leader's first
  // checksum block. Example: if positions 0, 2 and 5 share block 0, unique[0] becomes {0, 2, 5},
  // and positions 2 and 5 cannot lead groups later in this pass. Bitmaps without checksums are
  // left out.
  for(int i=0;i<indexOfReferencedBitmaps.size()-1;i++)
  {
	  if(((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(i))).itsChecksum != null)
	  {
		  if(isInUnique[i]==false)
		  {
			  for(int j=i+1;j<indexOfReferencedBitmaps.size();j++)
			  {
				  //bitmaps whose first edge checksum matches belong to the same group
				  if(((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(j))).itsChecksum != null && isInUnique[j]==false && ((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(i))).itsChecksum[(0)] == ((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(j))).itsChecksum[(0)] )
				  {
					  isInUnique[i]=true;
					  isInUnique[j]=true;
					  if(unique[i]==null)
					  {
						  unique[i]=new IntVector(100);
						  unique[i].addInt(i);
						  factorStillHasUnprocessedBitmaps=false;
					  }
					  unique[i].addInt(j);
				  }
			  }
		  }
	  }
  }
	
  // >> find how far each group matches
  for(int i=0;i<unique.length;i++)
  {
    // Each member is compared with the leader starting at block 1, since block 0 already matched.
    // The strip ends at the first differing block or at the smaller full extent. Example: heights
    // 200 and 150 with the first difference at block 4 give min(150, 4*10) = 40 pixels; with no
    // difference the strip stays 150.
    if(unique[i]!=null)
    {
			CTWBitmap b2=(CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(0)));
      CTWUtil.assert_(b2.itsChecksum.length>0);
      for(int j=1;j!=unique[i].size();j++)
      {
				CTWBitmap b1=(CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j)));
        int minLength=Math.min(b1.itsChecksum.length,b2.itsChecksum.length);
        // Passing the running value back in makes the limit the smallest extent over all members
        // seen so far, not just this pair.
        curMinCardSize[i]=GetFullHeight(curMinCardSize[i],b1,b2,itsCurEdge);
				int maxLength=minLength;
				
				
        for(int k=1;k<minLength;k++)
        {
          if(b2.itsChecksum[k]!=b1.itsChecksum[k])
          {
            maxLength=k;

						String temp=new String();
						temp+="checksum of "+(indexOfReferencedBitmaps.elementAt(unique[i].intAt(0)))+" and "+(indexOfReferencedBitmaps.elementAt(unique[i].intAt(j)))+" is:  "+(maxLength) ;
						MuppetEngine.AdvanceGasGauge();
						PrintMesg(temp);

						if(curMinCardSize[i] > maxLength*itsScanlineChecksumHeight) curMinCardSize[i] = maxLength*itsScanlineChecksumHeight;
						break;
          }
        }
				
      }
    }
  }


//##################################################################
			// cut the shared edge out of each group into a new bitmap
                        
			for(int i=0;i<unique.length;i++)
			{
				if(unique[i]!=null)
				{
					Rectangle rf1=new Rectangle(), rf2=new Rectangle();

					//compute a new bitmap
					int minLength=curMinCardSize[i];
					// GetFullHeight returns a positive extent for nonzero bitmaps, and a mismatch
					// gives at least one block, so every group yields a strip of at least one row
					// or column.
					CTWUtil.assert_(minLength>0);
										
					CTWBitmap b=((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(0))));
					CTWUtil.assert_(b.biWidth!=0 && b.biHeight!=0);
					
					// rf1 is the strip's place inside the leader, and rf2 is its place at the
					// origin of the new bitmap. Example: for EDGE_bottom, with a leader 100 rows
					// high and a 30 row strip, rows 70 to 99 are copied to rows 0 to 29.
					switch(itsCurEdge)
					{
					case CTWBitmap.EDGE_top:	//top edge -- can simply crop the bitmap measured from the top
						rf1=new Rectangle(0,0,b.biWidth,minLength);
						rf2=new Rectangle(0,0,b.biWidth,minLength);
						break;

					case CTWBitmap.EDGE_bottom:
						rf1=new Rectangle(0,b.biHeight-minLength,b.biWidth,minLength);
						rf2=new Rectangle(0,0,b.biWidth,minLength);
						break;
					case CTWBitmap.EDGE_left:
						rf1=new Rectangle(0,0,minLength,b.biHeight);
						rf2=new Rectangle(0,0,minLength,b.biHeight);
						break;
					case CTWBitmap.EDGE_right:
						rf1=new Rectangle(b.biWidth-minLength,0,minLength,b.biHeight);
						rf2=new Rectangle(0,0,minLength,b.biHeight);
						break;
					default:
						CTWUtil.assert_(false);
						break;
					}
					String s="newbmp/temp"+(itsMaxCastType)+".bmp";
					CTWBitmap bb=new CTWBitmap(b,s,rf1.width,rf1.height);
					
					bb.itsRefNum=itsMaxCastType;
					bb.Copy(b,rf1,rf2);
					CTWUtil.assert_(bb.biWidth!=0 && bb.biHeight!=0);
					// The cut piece may trim further, and member offsets are later measured
					// against this trimmed piece through ComputeOffset.
					bb.Trim();
					CTWUtil.assert_(bb.biWidth!=0 && bb.biHeight!=0);
					bb.Save(s);

					// replace all references to the group members in itsCastMember
					// with the index for the new bitmap
					indexOfReferencedBitmaps.addInt(itsMaxCastType++);
					vectorToAddIntoFilmStrip.addElement(bb);

					MuppetEngine.AdvanceGasGauge();
					PrintMesg("Group "+i+" contains the following");

					// Every member, the leader included, loses the strip and has its placements
					// rewritten. ComputeOffset is called on the unchanged member before
					// setElementAt swaps in the cropped copy.
					for(int j=0;j<unique[i].size();j++)
					{

						MuppetEngine.AdvanceGasGauge();
						PrintMesg("   contains:  "+(indexOfReferencedBitmaps.elementAt(unique[i].intAt(j))));

						CTWBitmap bTemp=null;
						switch(itsCurEdge)
						{
						case CTWBitmap.EDGE_top:
							bTemp=((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j))));
							// The remainder keeps the rows below the strip. ReplaceInScripts then
							// moves the old sprite down by minLength and places the piece at the
							// old position, shifted left by the offset. Example: a sprite at
							// (10,20) with a 30 row strip and offset 2 leaves the remainder at
							// (10,50) and the piece at (8,20).
							bTemp=new CTWBitmap(bTemp,null,bTemp.biWidth,bTemp.biHeight-minLength);
							int topOffset=((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j)))).ComputeOffset(bb,itsCurEdge);
							bTemp.Copy(((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j)))),new Rectangle(0,minLength,bTemp.biWidth,bTemp.biHeight),new Rectangle(0,0,bTemp.biWidth,bTemp.biHeight));
							vectorToAddIntoFilmStrip.setElementAt(bTemp, unique[i].intAt(j));
							ReplaceInScripts(indexOfReferencedBitmaps.intAt(unique[i].intAt(j)),itsMaxCastType-1,-topOffset,minLength,itsCurEdge);
							break;

						case CTWBitmap.EDGE_bottom:
							bTemp=((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j))));
							bTemp=new CTWBitmap(bTemp,null,bTemp.biWidth,bTemp.biHeight-minLength);
							// The remainder keeps the top rows in place, and the piece goes
							// directly below it at a y bias equal to the remainder's height.
							// Example: 100 rows with a 30 row strip leave 70, so the piece is
							// drawn 70 rows below the sprite, shifted left by the offset.
							int bottomOffset=((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j)))).ComputeOffset(bb,itsCurEdge);
							rf1=new Rectangle(0,0,bTemp.biWidth,bTemp.biHeight);
							bTemp.Copy(((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j)))),rf1,rf1);
							vectorToAddIntoFilmStrip.setElementAt(bTemp, unique[i].intAt(j));
							ReplaceInScripts(indexOfReferencedBitmaps.intAt(unique[i].intAt(j)),itsMaxCastType-1,-bottomOffset,bTemp.biHeight,itsCurEdge);
							break;

						case CTWBitmap.EDGE_left:
							bTemp=((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j))));
							bTemp=new CTWBitmap(bTemp,null,bTemp.biWidth-minLength,bTemp.biHeight);
							// The remainder starts minLength columns in, so the old sprite moves
							// right by minLength and the piece stays at the old x, shifted up by
							// the offset.
							int leftOffset=((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j)))).ComputeOffset(bb,itsCurEdge);
							MuppetEngine.AdvanceGasGauge();
							PrintMesg("offset between \""+((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j)))).itsFilename+"\" and \""+bb.itsFilename+"\" is:  "+(leftOffset));
							CTWUtil.assert_(((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j)))).biWidth>=minLength);

							bTemp.Copy(((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j)))),new Rectangle(minLength,0,bTemp.biWidth,bTemp.biHeight),new Rectangle(0,0,bTemp.biWidth,bTemp.biHeight));
							vectorToAddIntoFilmStrip.setElementAt(bTemp, unique[i].intAt(j));
							ReplaceInScripts(indexOfReferencedBitmaps.intAt(unique[i].intAt(j)),itsMaxCastType-1,minLength,-leftOffset,itsCurEdge);
							break;

						case CTWBitmap.EDGE_right:
							bTemp=((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j))));
							bTemp=new CTWBitmap(bTemp,null,bTemp.biWidth-minLength,bTemp.biHeight);
							// The remainder keeps the left columns in place, and the piece is
							// drawn right after them at an x bias equal to the remainder's width,
							// shifted up by the offset.
							int rightOffset=((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j)))).ComputeOffset(bb,itsCurEdge);
							rf1=new Rectangle(0,0,bTemp.biWidth,bTemp.biHeight);
							bTemp.Copy(((CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(unique[i].intAt(j)))),rf1,rf1);
							vectorToAddIntoFilmStrip.setElementAt(bTemp, unique[i].intAt(j));
							ReplaceInScripts(indexOfReferencedBitmaps.intAt(unique[i].intAt(j)),itsMaxCastType-1,bTemp.biWidth,-rightOffset,itsCurEdge);
							break;
						default:
							CTWUtil.assert_(false);
							break;
						}
						// Trim reports how far the content moved. Adding that amount to every
						// placement of the member keeps the drawn pixels where they were.
						Point xy=bTemp.Trim();
						OffsetCastMember(indexOfReferencedBitmaps.intAt(unique[i].intAt(j)),xy);
						CTWUtil.assert_(!bTemp.CanBeTrimmed());

					}
				}
			}

			// Grows the type table so the new cast numbers are valid indexes, then marks each of
			// them as a bitmap.
			itsCastType=CTWUtil.GrowArray(itsCastType,itsMaxCastType);
			for(int i=firstNewCard;i<itsMaxCastType;i++)			//the new cast members are bitmaps
				itsCastType[i]=CAST_bitmap;
			itsNumCastMembers=itsMaxCastType;
      // A pass that found no groups moves to the next edge. After the last edge the flag stays
      // true and the do-while ends; otherwise it is cleared so the new edge runs.
      if(factorStillHasUnprocessedBitmaps)
      {
        factorStillHasUnprocessedBitmaps=false;
        itsCurEdge++;
				if(itsCurEdge==CTWBitmap.EDGE_numEdges) factorStillHasUnprocessedBitmaps=true;
 
				if(!factorStillHasUnprocessedBitmaps)
				{
					MuppetEngine.AdvanceGasGauge();
					PrintMesg("()()()()()()()()()()()()()()()()()()()()()()()()()()()()");
					MuppetEngine.AdvanceGasGauge();
					PrintMesg("T R I M M I N G  E D G E # "+itsCurEdge);
					MuppetEngine.AdvanceGasGauge();
					PrintMesg("()()()()()()()()()()()()()()()()()()()()()()()()()()()()");
				}
      }
  } while(factorStillHasUnprocessedBitmaps==false);

// The cast number list and the bitmap list must still match one-to-one before they are copied into
// the filmstrip arrays.
CTWUtil.assert_(indexOfReferencedBitmaps.size()==vectorToAddIntoFilmStrip.size());
	int [] tempFilmstripNumbers=new int[indexOfReferencedBitmaps.size()];
	CTWBitmap [] tempFilmstripBitmaps=new CTWBitmap[vectorToAddIntoFilmStrip.size()];
	for(int i=0;i<tempFilmstripBitmaps.length;i++)
	{
		tempFilmstripBitmaps[i]=(CTWBitmap)(vectorToAddIntoFilmStrip.elementAt(i));
		tempFilmstripNumbers[i]=indexOfReferencedBitmaps.intAt(i);
	}

// All the work happens in the constructor; the object itself is not kept.
new FilmstripMaker(tempFilmstripNumbers,tempFilmstripBitmaps);

}

/**
 * Adds the offset to every placement of the member in every frame, frame 0 included.
 */
private void OffsetCastMember(int inCastMemberToChange, Point inNewXYOffset)
{
  for(int i=0;i<=itsMaxFrameNum;i++)
  {
    for(int j=0;j<itsNumChannels;j++)
    {
      if(itsCastMember[i][j]==inCastMemberToChange)
      {
        itsCastBounds[i][j].x+=inNewXYOffset.x;
        itsCastBounds[i][j].y+=inNewXYOffset.y;
      }
    }
  }
}

/**
 * For each frame and channel that holds inOldCastMember, inserts inNewCastMember in the next
 * channel and shifts later channels up by one. The inserted piece sits where the loop looks next,
 * and since its number differs from the old one it is not matched again. The bias pair and the
 * edge decide how the new and old positions are set.
 */
private void ReplaceInScripts(int inOldCastMember, int inNewCastMember, int inNewXBias, int inNewYBias, int inDirectionOfShift)
{
	for(int i=0;i<=itsMaxFrameNum;i++)
	{
		for(int j=0;j<itsNumChannels;j++)
		{
			if(itsCastMember[i][j]==inOldCastMember)
			{
				// The shift drops whatever is in the last channel, so a full last channel forces
				// AddChannel first. The assertion then guarantees that channel j+1 exists.
				if(itsCastMember[i][itsNumChannels-1]!=0)
				{
					MuppetEngine.AdvanceGasGauge();
					PrintMesg("#### ERROR:  All channels full!!!  Frame:  "+(i));

					AddChannel();

					MuppetEngine.AdvanceGasGauge();
					PrintMesg("we now have "+(itsNumChannels)+" channels");
				}
				CTWUtil.assert_(j<itsNumChannels-1);
				
				//shift all channels up by one and write in the new card info
				for(int k=itsNumChannels-1;k>j+1;k--)
				{
					// Copying references is enough here, because channel j+1 receives a fresh
					// Point below rather than being changed in place.
					itsCastMember[i][k]=itsCastMember[i][k-1];
					itsCastBounds[i][k]=itsCastBounds[i][k-1];
				}
				itsCastMember[i][j+1]=inNewCastMember;
				
				// adjust the X or Y offset based on "inDirectionOfShift"
				switch(inDirectionOfShift)
				{
				// For top and left, the old sprite moves by the bias along the cut axis and the
				// piece is placed using the other bias. For bottom and right, the old sprite stays
				// put and the piece goes at the old position plus both biases.
				case CTWBitmap.EDGE_top:
					itsCastBounds[i][j+1]=new Point(itsCastBounds[i][j].x+inNewXBias,itsCastBounds[i][j].y);
					itsCastBounds[i][j].y+=inNewYBias;
					break;
				case CTWBitmap.EDGE_bottom:
					itsCastBounds[i][j+1]=new Point(itsCastBounds[i][j].x+inNewXBias,itsCastBounds[i][j].y+inNewYBias);
					//don't move the bottom one
					break;
				case CTWBitmap.EDGE_left:
					itsCastBounds[i][j+1]=new Point(itsCastBounds[i][j].x,itsCastBounds[i][j].y+inNewYBias);
					itsCastBounds[i][j].x+=inNewXBias;	//move the old back some
					break;
				case CTWBitmap.EDGE_right:
					itsCastBounds[i][j+1]=new Point(itsCastBounds[i][j].x+inNewXBias,itsCastBounds[i][j].y+inNewYBias);
					//don't move the right one
					break;
				default:
					CTWUtil.assert_(false);
					break;
				}
				
			}
		}
	}
}


/**
 * Rebuilds both frame tables one channel wider, copying each Point, and leaves the new last
 * channel empty with cast 0 and no bounds. The assertions require that the tables match
 * itsMaxFrameNum and itsNumChannels beforehand.
 */
private void AddChannel()
{
  CTWUtil.assert_(itsCastMember.length==itsMaxFrameNum+1);
  CTWUtil.assert_(itsCastMember[0].length==itsNumChannels);
  CTWUtil.assert_(itsCastBounds.length==itsMaxFrameNum+1);
  CTWUtil.assert_(itsCastBounds[0].length==itsNumChannels);

  int [][]tempX=new int[itsCastMember.length][itsCastMember[0].length];
  Point [][]tempY=new Point[itsCastMember.length][itsCastMember[0].length];

  // save
  for(int i=0;i<=itsMaxFrameNum;i++)
  {
    for(int j=0;j<itsNumChannels;j++)
    {
      tempX[i][j]=itsCastMember[i][j];
			tempY[i][j]=itsCastBounds[i][j]==null ? null : new Point(itsCastBounds[i][j]);
    }
  }

  // transfer
  itsCastMember=new int[itsMaxFrameNum+1][itsNumChannels+1];
  itsCastBounds=new Point[itsMaxFrameNum+1][itsNumChannels+1];

  for(int i=0;i<=itsMaxFrameNum;i++)
  {
    int j=0;
    for(j=0;j<itsNumChannels;j++)
    {
      itsCastMember[i][j]=tempX[i][j];
			itsCastBounds[i][j]=tempY[i][j]==null ? null : new Point(tempY[i][j]);
    }
    itsCastMember[i][j]=0;
		// A newly allocated object array holds null, so the new channel has no bounds without an
		// explicit assignment.
		CTWUtil.assert_(itsCastBounds[i][j]==null);
  }
  itsNumChannels++;
}

/**
 * Marks every cast number that either sound column names in any frame, then reports sound members
 * that were never marked. Sound index 0, meaning no sound, only marks slot 0; an index at or past
 * itsCastType.length would throw.
 */
private void CheckSoundUse()
{
	// warn about sounds that no frame uses
	boolean [] usedSounds=new boolean[itsCastType.length];

	for(int i=0;i<=itsMaxFrameNum;i++)
	{
		usedSounds[itsSoundIndex1[i]]=true;
		usedSounds[itsSoundIndex2[i]]=true;
	}

	for(int i=0;i<itsCastType.length;i++)
	{
		if(itsCastType[i]==CAST_sound && usedSounds[i]==false)
		{
			MuppetEngine.AdvanceGasGauge();
			PrintMesg("### WARNING:  Sound "+itsCastSoundName[i]+", index = "+i+" is not used in any script");
		}
	}
}


/**
 * Reads elmosounds.txt into name and group lists, then writes elmosnd.dat. The file starts with
 * one int per cast member, giving its sound length or -1, followed by the raw bytes of each found
 * sound in cast order. This is the layout main reads back when it builds elmosnd.zip.
 */
private void BuildSoundGlop() throws IOException
{

	// read the sounds text file
	Vector soundNames=new Vector();		//list of all sounds in file
	Vector soundGroup=new Vector();
	int tempLength;

	// load "elmosounds.txt"
	BufferedReader soundReference = new CTWBufferedReader(new FileReader("elmosounds.txt"));
	String line;
	do
	{
		line=soundReference.readLine();
		if(line!=null)
		{
			StringTokenizer tok=new StringTokenizer(line);
			// Lines with fewer than two words are skipped without a message.
			if(tok.countTokens()>1)
			{
				String tempString=tok.nextToken();
				String tempGroup=tok.nextToken();
				int tempGroupIndex=-1;
				if(tempGroup.equals("primary"))
					tempGroupIndex=STORAGE_primary;
				else if(tempGroup.equals("group1"))
					tempGroupIndex=STORAGE_group1;
				else if(tempGroup.equals("group2"))
					tempGroupIndex=STORAGE_group2;
				else if(tempGroup.equals("secondary"))
					tempGroupIndex=STORAGE_secondary;
				else
				{
					MuppetEngine.AdvanceGasGauge();
					PrintMesg("Ignoring line:  "+line);
					tempGroupIndex=-1;
				}

				// keep lines that name a known group
				if(tempGroupIndex>=0)
				{
					soundNames.addElement(tempString);
					soundGroup.addElement(new Integer(tempGroupIndex));
					
					//debug
					MuppetEngine.AdvanceGasGauge();
					PrintMesg("Adding \""+soundNames.lastElement()+"\" is group "+tempGroupIndex);						
				}
			}
		}
	}while(line!=null);
	soundReference.close();

  CheckSoundUse();
	
  DataOutputStream io=new DataOutputStream(new FileOutputStream("elmosnd.dat"));
	
  CheckSoundUse();
	
	// -1 marks cast members without a sound
	int [] soundLengths = new int[itsNumCastMembers];
	// The entry stays -1 for members that are not sounds or whose file is missing or empty, which
	// tells main to skip them.
	for(int i=0;i<itsNumCastMembers;i++)
		soundLengths[i]=-1;

	// if the length of the sound is '0' then the sound does not exist!
  for(int i=0;i<itsNumCastMembers;i++)
  {
    if(itsCastType[i]==CAST_sound)
    {
			String soundFileName=new String("sounds/"+itsCastSoundName[i]);
			
			MuppetEngine.AdvanceGasGauge();
			PrintMesg("adding sound:  "+(soundFileName));
      File tempSoundFile=new File(soundFileName);

      //length
      tempLength=(int)(tempSoundFile.length());

			// File.length returns 0 for a file that does not exist, so a missing file and an empty
			// one are treated alike.
			if(tempLength==0)
			{
				MuppetEngine.AdvanceGasGauge();
				PrintMesg("SOUND NOT FOUND!!!!");

			}
			else
			{
				soundLengths[i]=tempLength;
				MuppetEngine.AdvanceGasGauge();
				PrintMesg("length is "+(tempLength));
			}
    }
  }

	// save the table of sound sizes
  for(int i=0;i<itsNumCastMembers;i++)
  {
		io.writeInt(soundLengths[i]);
	}
	// save the sounds
  for(int i=0;i<itsNumCastMembers;i++)
  {
    // The second loop repeats the same length test, so bytes are written for exactly the members
    // whose table entry is a length, provided the files do not change between the two loops.
    if(itsCastType[i]==CAST_sound)
    {
			String soundFileName=new String("sounds/"+itsCastSoundName[i]);
			MuppetEngine.AdvanceGasGauge();
			PrintMesg("STEP2:  adding sound:  "+(soundFileName));
      File tempSoundFile=new File(soundFileName);

      //length
      tempLength=(int)(tempSoundFile.length());

			if(tempLength==0)
			{
				MuppetEngine.AdvanceGasGauge();
				PrintMesg("STEP2:  SOUND NOT FOUND!!!!");

			}
			else
			{
				MuppetEngine.AdvanceGasGauge();
				PrintMesg("STEP2:  length is "+(tempLength));
				
				byte howMuch [] = new byte[tempLength];

        BufferedInputStream soundFile = new BufferedInputStream(new FileInputStream(tempSoundFile),tempLength);
        soundFile.read(howMuch,0,tempLength);
        io.write(howMuch,0,tempLength);
        soundFile.close();

			}
    }
  }
  io.close();
}


/**
 * Serializes the tables into elmodat.dat. The file starts with a header of channel count, last
 * frame and cast count, followed by sections that each begin with a "******" tag string, in the
 * order the reader must expect them.
 */
private	void WriteDataToFile() throws IOException
{
  ByteArrayOutputStream binaryData=new ByteArrayOutputStream();
  CTWDataOutputStream ctwDOS=new CTWDataOutputStream(binaryData);
	
  // Simple header stuff
  {
    ctwDOS.writeChar((char)itsNumChannels);
    ctwDOS.writeChar((char)itsMaxFrameNum);
    ctwDOS.writeChar((char)itsNumCastMembers);
  }
  {
    ctwDOS.writeShortString("******itsBounds");
    ctwDOS.writeRLERectArray(itsBounds);
  }


  // - - - - - - - - - -
  {
    ctwDOS.writeShortString("******itsMarker");
		ctwDOS.writeChar(itsRawAnimList.length);

    // the high bit flags frames that can be transitions
    for(int i=0;i<itsRawAnimList.length;i++)
		{
			// The marker list stores frame numbers, with 0x8000 added for a transition frame, so
			// frame 12 becomes 0x800C. Frame numbers must stay below 0x8000 for the flag to stay
			// readable.
			if(itsCanBeTransition[i])
				ctwDOS.writeShort(itsRawAnimList[i] | 0x8000);
			else
				ctwDOS.writeShort(itsRawAnimList[i]);
		}
  }
  // - - - - - - - - - -
  {
    ctwDOS.writeShortString("******itsSoundIndex1");
    ctwDOS.writeSparseShortArray(itsSoundIndex1);
  }
  {
    ctwDOS.writeShortString("******itsSoundIndex2");
    ctwDOS.writeSparseShortArray(itsSoundIndex2);
  }
  {
    ctwDOS.writeShortString("******itsScriptIndex");
    ctwDOS.writeSparseShortArray(itsScriptIndex);
  }
  {
    ctwDOS.writeShortString("******itsCastType");
    ctwDOS.writeRLEShortArray(itsCastType);
  }
  {
    ctwDOS.writeShortString("******itsCastMember");

    int [] tempData=new int[itsMaxFrameNum+1];

    // Cast members are written one channel at a time, each as itsMaxFrameNum+1 values including
    // frame 0, so runs of the same member across frames compress.
    for(int j=0;j<itsNumChannels;j++)		//do corresponding channels
    {
      for(int i=0;i<itsMaxFrameNum+1;i++)
        tempData[i]=itsCastMember[i][j];

      // Write out the data one 'column' at a time
      ctwDOS.writeRLEShortArray(tempData);
    }
  }

  {
	CTWUtil.assert_(itsCastBounds.length==itsMaxFrameNum+1);
	CTWUtil.assert_(itsCastBounds[0].length==itsNumChannels);
    ctwDOS.writeShortString("******itsCastBounds");
	  ctwDOS.writeChar(itsCastBounds.length);
		ctwDOS.writeChar(itsCastBounds[0].length);

    // Each channel is written as runs: a count of consecutive frames followed by their shared
    // position. Non-bitmap members count as having no position, so they join runs of empty frames.
    // Example: positions (5,5), (5,5), none, none over four frames give 2 then (5,5), then 2 then
    // none.
    int min=0;
    for(int j=0;j<itsNumChannels;j++)		//do corresponding channels
    {
      Point lastCBounds=null;
      int i=0;		//write out RLE of 2d array
      while(i<itsMaxFrameNum+1)
      {
				lastCBounds=itsCastBounds[i][j];
				if(itsCastType[itsCastMember[i][j]]!=CAST_bitmap)	//only bitmaps keep a position
					lastCBounds=null;

        min=i;
				i++;

				for(;i<itsMaxFrameNum+1;i++)
        {
					Point curCBounds=itsCastBounds[i][j];
					if(itsCastType[itsCastMember[i][j]]!=CAST_bitmap)	//only bitmaps keep a position
						curCBounds=null;

					if((lastCBounds==null)!=(curCBounds==null))
						break;
					else if(lastCBounds!=null)
					{
						if(!curCBounds.equals(lastCBounds))
							break;
					}
				}
				// Reaching the end only prints a message; the last run is still written below.
				if(i==itsMaxFrameNum+1)
				{
					MuppetEngine.AdvanceGasGauge();
					PrintMesg("at end of channel "+j);
				}
        ctwDOS.writeChar(i-min);			//indicates how many there are until the next value
        ctwDOS.writePoint(lastCBounds);		// is written here.
      }
    }
  }

  {
    ctwDOS.writeShortString("******itsCastSoundName");
		ctwDOS.writeChar(itsCastSoundName.length);

    for(int i=0;i<itsCastSoundName.length;i++){ctwDOS.writeShortString(itsCastSoundName[i]);}
  }
  {
    ctwDOS.writeShortString("******itsCastScript");
		ctwDOS.writeChar(itsCastScript.length);

    // Each script is written as its length followed by its codes, and a member without a script is
    // written as length 0.
    for(int i=0;i<itsCastScript.length;i++)
		{
			if((itsCastScript[i])!=null)
			{
				ctwDOS.writeChar(itsCastScript[i].length);
				for(int j=0;j<itsCastScript[i].length;j++)
					ctwDOS.writeShort(itsCastScript[i][j]);
			}
			else
				ctwDOS.writeChar(0);
		}
  }

  FileOutputStream writer=new FileOutputStream("elmodat.dat");
  writer.write(binaryData.toByteArray());

writer.close();
}  //end

/**
 * Reads the score dump line by line, with every read assuming the exact layout, so one missing or
 * extra line shifts all later reads. A wrong version line or an unknown cast type throws
 * IOException, which is reported and rethrown after the reader is closed.
 */
public void Load(String fileName) throws IOException
{
  Rectangle spriteRect=new Rectangle();
  Vector tempRawAnimList=new Vector();

  boolean itsMarkerIsHeld=false;

  CTWBufferedReader lin = null;   //input file stream

  MuppetEngine.AdvanceGasGauge();
	PrintMesg("Opening file:  "+(fileName));

  try
  {
	  File fileToReadScriptFrom=new File(fileName);
    lin = new CTWBufferedReader(new FileReader(fileToReadScriptFrom));

    int scanInt;

  //Parse the beast
  {
	if(lin.readLine().compareTo("-- \"Director Output - version 102\"")!=0)
	{
		MuppetEngine.AdvanceGasGauge();
		PrintMesg("Incorrect scrtip -- ABORTING");
		throw new IOException();
	}

    // The four lines after the version line carry nothing this parser uses.
    lin.readLine();
    lin.readLine();
    lin.readLine();
    lin.readLine();
  }
  itsNumChannels=lin.ReadIntInLine();
	
	MuppetEngine.AdvanceGasGauge();
	PrintMesg("Number of channels:  "+(itsNumChannels));

  itsMaxFrameNum=lin.ReadIntInLine();
  
	MuppetEngine.AdvanceGasGauge();
	PrintMesg("Max Frame Num:  "+(itsMaxFrameNum));

  lin.readLine();
	
	int itsNumCastLibs=lin.ReadIntInLine();
	
	MuppetEngine.AdvanceGasGauge();
	PrintMesg("Number of cast libs is:  "+(itsNumCastLibs));

	int [] itsNumCastFromLib=new int[itsNumCastLibs];
	int [] castLibStart=new int[itsNumCastLibs];
  itsNumCastMembers=0;
	// Libraries are numbered consecutively into one global cast range, so castLibStart[i] is the
	// number of members in earlier libraries.
	for(int i=0;i<itsNumCastFromLib.length;i++)
	{
		itsNumCastFromLib[i]=lin.ReadIntInLine(':');
		castLibStart[i]=itsNumCastMembers;
		itsNumCastMembers+=itsNumCastFromLib[i];
	}

	MuppetEngine.AdvanceGasGauge();
	PrintMesg("TOTAL Number of castMembers"+(itsNumCastMembers));
	//
	itsCastType=new int[itsNumCastMembers+1];
	// The cast arrays are one larger because cast numbers start at 1; slot 0 keeps its default.
	itsCastSoundName=new String[itsNumCastMembers+1];
	itsCastScript=new int[itsNumCastMembers+1][];
  lin.readLine();
  //Parse out what kind of cast member each is

	int castBase=0;
	for(int i=0;i<itsNumCastFromLib.length;i++)
	{
	    lin.readLine();  //cast library header
		scanInt=lin.ReadIntInLine();
		CTWUtil.assert_(i==scanInt-1);
		int j;
		for(j=1;j<=itsNumCastFromLib[i];j++)
		{
		  // Skips five characters plus the digits of the member number (7 characters for member
		  // 12), leaving the type word at the start.
		  String castMemberStatusLine=lin.readLine().substring(5+(new Integer(j).toString().length()));

			if(castMemberStatusLine.startsWith("empty"))
			{
				itsCastType[castBase+j]=CAST_empty;
			}
			else if(castMemberStatusLine.startsWith("script"))
			{
				itsCastType[castBase+j]=CAST_script;
			}
			else if(castMemberStatusLine.startsWith("bitmap"))
			{
				itsCastType[castBase+j]=CAST_bitmap;
			}
			else if(castMemberStatusLine.startsWith("richText"))
			{
				itsCastType[castBase+j]=CAST_text;
			}
			else if(castMemberStatusLine.startsWith("ole")) 
			{
				itsCastType[castBase+j]=CAST_sound;
				itsCastSoundName[castBase+j]=ExtractStringFromString(castMemberStatusLine,"ole ");
				itsCastSoundName[castBase+j]=itsCastSoundName[castBase+j].trim();
				// The name is normalized to .au, so "hi.wav" and "hi.au" on an ole line both
				// become "hi.au".
				if(itsCastSoundName[castBase+j].endsWith(".au"))
					itsCastSoundName[castBase+j]=itsCastSoundName[castBase+j].substring(0,itsCastSoundName[castBase+j].length()-3);
				else if(itsCastSoundName[castBase+j].endsWith(".wav"))
					itsCastSoundName[castBase+j]=itsCastSoundName[castBase+j].substring(0,itsCastSoundName[castBase+j].length()-4);
				itsCastSoundName[castBase+j]=itsCastSoundName[castBase+j].concat(".au");
			}
			else if(castMemberStatusLine.startsWith("sound")) 
			{
				itsCastType[castBase+j]=CAST_sound;
				itsCastSoundName[castBase+j]=ExtractStringFromString(castMemberStatusLine,"sound ");
				itsCastSoundName[castBase+j]=itsCastSoundName[castBase+j].trim();
				// Sound lines only lose a .wav suffix before .au is appended, so "hi.wav" becomes
				// "hi.au".
				if(itsCastSoundName[castBase+j].endsWith(".wav"))
					itsCastSoundName[castBase+j]=itsCastSoundName[castBase+j].substring(0,itsCastSoundName[castBase+j].length()-4);
				itsCastSoundName[castBase+j]=itsCastSoundName[castBase+j].concat(".au");
			}
			else {
				String temp=new String();
				temp+="ERROR:  "+castMemberStatusLine+"Type not found" ;
				MuppetEngine.AdvanceGasGauge();
				PrintMesg(temp);
				throw new IOException();
			}
	    }
		// j-1 is this library's member count. castBase is the number of members in earlier
		// libraries, so castBase+j is the 1-based global cast index.
		castBase += j-1;
	}

  // Two lines between the cast listing and the frames are skipped.
  lin.readLine();
  lin.readLine();

 	MuppetEngine.AdvanceGasGauge();
	PrintMesg("There are "+(itsMaxFrameNum)+" frames");

  //------------------------------------------------------
	itsMarkerName=new String[itsMaxFrameNum+1];
  // Frame tables are indexed by frame number from 1; frame 0 is allocated but the loop below never
  // fills it.
  itsSoundIndex1=new int[itsMaxFrameNum+1];
  itsSoundIndex2=new int[itsMaxFrameNum+1];
  itsScriptIndex=new int[itsMaxFrameNum+1];
	itsBounds=new Rectangle[itsMaxFrameNum+1];

  itsCastMember=new int[itsMaxFrameNum+1][itsNumChannels];  //itsCastMember[script #][sprite ch #]
  itsCastBounds=new Point[itsMaxFrameNum+1][itsNumChannels];

  for(int i=1;i<=itsMaxFrameNum;i++)
  {
    CTWUtil.assert_(lin.ReadIntInLine()==i) ;	//frame index
    //- - - - - - - - - - - - - - - - - 
    itsMarkerName[i]=lin.ReadStringInLine() ;			//string holding marker ie "SlamIt".. or "0"
		if(itsMarkerName[i].equals("0")) itsMarkerName[i]=null;
		else
		{
			// The held flag changes only on a frame that has a marker, so it stays on for each
			// following frame until the next marker.
			itsMarkerIsHeld=itsMarkerName[i].startsWith("*");
			tempRawAnimList.addElement(new Integer(i));
			MuppetEngine.AdvanceGasGauge();
			PrintMesg("parsing:  "+(itsMarkerName[i])+" frame: "+(i)+"(index = "+(tempRawAnimList.size())+")");
		} // Else there was a label
    //- - - - - - - - - - - - - - - - - 
    itsSoundIndex1[i]=lin.ReadIntInLine( ) ;

    itsSoundIndex2[i]=lin.ReadIntInLine( ) ;

    itsScriptIndex[i]=lin.ReadIntInLine( ) ;
    
		//- - - - - - - - - - - - - - - - - 
    for(int j=0;j<itsNumChannels;j++)
    {
			
      lin.readLine();
				 itsCastMember[i][j]=lin.ReadIntInLine(  ) ;
	  
				// cast library number of the sprite
				int castLib=lin.ReadIntInLine(  ) ;
				
				// Zeroing happens before the sprite line is read, so a held frame's sprite line is
				// skipped with readLine instead of parsed; either branch consumes one line.
				if(itsMarkerIsHeld) itsCastMember[i][j]=0;		// frames under a held ('*') marker show no sprites
				//if there is a valid bitmap, then save its position
				if(itsCastMember[i][j]>0 && itsCastType[itsCastMember[i][j]]==CAST_bitmap)
				{
					spriteRect=lin.ReadRectInLine();
					itsCastBounds[i][j]=new Point(spriteRect.x, spriteRect.y);
				}
				else
				{
					lin.readLine();
				}
				CTWUtil.assert_(castLib<=itsNumCastFromLib.length);
				if(itsCastMember[i][j]>0 && itsCastType[itsCastMember[i][j]]==CAST_bitmap)
				{
					// itsBounds[i] becomes the union of the frame's bitmap sprite rectangles, or
					// stays null when the frame has none.
					if(itsBounds[i]==null)
					{
						itsBounds[i]=new Rectangle(spriteRect.x, spriteRect.y, spriteRect.width, spriteRect.height);
					}
					else
						itsBounds[i]=itsBounds[i].union(spriteRect);
					CTWUtil.assert_(itsBounds[i].x<=spriteRect.x);
					CTWUtil.assert_(itsBounds[i].y<=spriteRect.y);
					CTWUtil.assert_(itsBounds[i].width>=spriteRect.width);
					CTWUtil.assert_(itsBounds[i].height>=spriteRect.height);
				}
    }  //end for each channel
    
	  //- - - - - - - - - - - - - - - - - 
    CTWUtil.assert_(lin.readLine().charAt(5)=='+') ;			//frame separator line
  }

  castBase=0;
  // The scripts follow the frames in cast order, and only script members consume lines here; each
  // ParseThisScript call reads exactly one script's lines.
  for(int i=0;i<itsNumCastFromLib.length;i++)
  {
	  lin.readLine();  //cast library header
		scanInt=lin.ReadIntInLine()-1;
		CTWUtil.assert_(scanInt==i);
	  int j;
	  for(j=1;j<=itsNumCastFromLib[i];j++)
	  {
	    if(itsCastType[castBase+j]==CAST_script)			//parse the script
			{
				itsCastScript[castBase+j]=ParseThisScript(lin);
			}
		}
		castBase += j-1;
	}
  }
  catch (IOException e)
  {
    MuppetEngine.AdvanceGasGauge();
		PrintMesg("Coudn't open ElmoScript.txt");
    throw e;
  }
  finally
  {
    if(lin!=null) lin.close();
  }

  // The animation list holds the frames that carry markers, in frame order. A marker starting with
  // '!' marks its frame as a possible transition.
  itsRawAnimList=new int[tempRawAnimList.size()];
  itsCanBeTransition=new boolean[tempRawAnimList.size()];
  for(int i=0;i<tempRawAnimList.size();i++)
  {
    itsRawAnimList[i]=((Integer)(tempRawAnimList.elementAt(i))).intValue();
	  itsCanBeTransition[i]=itsMarkerName[itsRawAnimList[i]].startsWith("!");
  }
  
  //keep only the first frame of each run of frames with a sound
  for(int i=1;i<=itsMaxFrameNum;i++)
  {
  	// A run starts only at a nonzero value that follows a 0, and every nonzero value after it is
  	// cleared, whatever sound it names. Example: frames 3 to 6 holding 7, 7, 9, 7 after a 0 keep
  	// only the 7 at frame 3.
  	if(itsSoundIndex1[i]>0)
	  if(itsSoundIndex1[i-1]==0)
	  {
	    i++;
		while(i<=itsMaxFrameNum && itsSoundIndex1[i]>0)
		{
			itsSoundIndex1[i]=0;
			i++;
		}
	  }
  }

  for(int i=1;i<=itsMaxFrameNum;i++)
  {
  	if(itsSoundIndex2[i]>0)
	  if(itsSoundIndex2[i-1]==0)
	  {
	    i++;
		while(i<=itsMaxFrameNum && itsSoundIndex2[i]>0)
		{
			itsSoundIndex2[i]=0;
			i++;
		}
	  }
  }

	// Compact packs each frame's sprites into the low channels before Factor inserts pieces beside
	// them. VerifyCompact then checks that the packing still holds before the data is written.
	Compact();
	
	Factor();
	
	VerifyCompact();

	WriteDataToFile();
	
	
}

/**
 * For each frame, finds the first empty channel with a used channel after it, shifts all later
 * channels down by one, and restarts the scan from channel 0. Example: [0,5,0,8] becomes [5,0,8,0]
 * and then [5,8,0,0].
 */
private void Compact()
{
	int curChannel,nextChannel,allowedFrame;
	
	String temp=new String();
	temp+="compacting ...  itsMaxFrameNum = "+itsMaxFrameNum+" itsNumChannels = "+itsNumChannels ;
	MuppetEngine.AdvanceGasGauge();
	PrintMesg(temp);
	
	// move all used channels of a frame in front of the empty ones
	for(int i=0;i<=itsMaxFrameNum;i++)
	{
		for(curChannel=0;curChannel<itsNumChannels;curChannel++)
		{
			if(itsCastMember[i][curChannel]==0)
			{
				for(nextChannel=curChannel;nextChannel<itsNumChannels;nextChannel++)
				{
					if(itsCastMember[i][nextChannel]!=0)
						break;
				}
				if(nextChannel!=itsNumChannels)
				{
					for(allowedFrame=curChannel;allowedFrame<itsNumChannels-1;allowedFrame++)
					{
						itsCastMember[i][allowedFrame]=itsCastMember[i][allowedFrame+1];
						itsCastBounds[i][allowedFrame]=itsCastBounds[i][allowedFrame+1]==null ? null : new Point(itsCastBounds[i][allowedFrame+1]);
					}
					itsCastMember[i][allowedFrame]=0;

					itsCastBounds[i][allowedFrame]=null;
					
					// Set to -1 so that the loop increment restarts the scan at channel 0.
					curChannel=-1;
				}
			}
		}
	}

	VerifyCompact();

	MuppetEngine.AdvanceGasGauge();
	PrintMesg("Done compacting and checking work");
}

/**
 * Asserts that in each frame no used channel follows an empty one, and that a bitmap channel has a
 * position exactly when its cast number is nonzero.
 */
private void VerifyCompact()
{
	boolean shouldBeEmpty;
	
	// test
	for(int i=0;i<=itsMaxFrameNum;i++)
	{
		shouldBeEmpty=false;
		for(int j=0;j<itsNumChannels;j++)
		{
			if(itsCastMember[i][j]==0)
				shouldBeEmpty=true;
		
			CTWUtil.assert_(itsCastMember[i][j] == 0 || shouldBeEmpty == false);
			CTWUtil.assert_(((itsCastMember[i][j] != 0) == (itsCastBounds[i][j] != null)) || itsCastType[itsCastMember[i][j]] != CAST_bitmap);
		}
	}

}

/**
 * Reads one script block: an ignored number, the line count, the lines, and a terminator whose
 * sixth character is '*'. Scripts that start with one of three header comments are consumed and
 * return null. Otherwise only the lines between "on exitFrame" and "end exitFrame" are compiled
 * into a flat list of verb codes, each followed by its arguments.
 */
private int [] ParseThisScript(CTWBufferedReader inCastScriptLines) throws IOException
{
  inCastScriptLines.ReadIntInLine();
  int numLines=inCastScriptLines.ReadIntInLine();

  String tempString = inCastScriptLines.readLine();

	// The first script line carries a four character prefix that is removed here, and this line
	// enters the loop below untrimmed.
	tempString=tempString.substring(4);
	
	// these scripts are skipped
	if(tempString.startsWith("-- Output Director script") || tempString.startsWith("-- Utility functions script") || tempString.startsWith("-- Put at last frame!!!"))
	{
		// Consumes the remaining numLines-1 lines so the reader lands on the terminator.
		for(int i=1;i<numLines;i++)
		{
		  tempString=inCastScriptLines.readLine();
		}
		CTWUtil.assert_(inCastScriptLines.readLine().charAt(5)=='*');
		return null;
	}
	
	//parse;
	boolean insideOn=false;
	int [] temp1;
	String temp2;
	IntVector finalOutput=new IntVector(100);

  int[] labelArgs;
	String labelName;
	int labelFrame;

	for(int i=1;i<numLines;i++)
	{
	  // the first line is the one read above and is not trimmed
	  if(i>1) tempString = inCastScriptLines.readLine().trim();
		if(tempString.startsWith("on exitFrame"))
			insideOn=true;
		else if(tempString.startsWith("end exitFrame"))
			insideOn=false;
		else
		{
			if(insideOn)
			{
				// The counts passed to CTWUtil.GetIntsFromString match each verb: 2 for HoldFrame,
				// repeat and LoopMarker, and 3 for LoopMarkerChance.
				if(tempString.startsWith("HoldFrame"))
				{
					temp1 = CTWUtil.GetIntsFromString(tempString,2);
					finalOutput.addInt(ScriptVerbs.HoldFrame2);
					finalOutput.addInts(temp1);
				}
				else if(tempString.startsWith("repeat"))
				{
					temp1 = CTWUtil.GetIntsFromString(tempString,2);
					finalOutput.addInt(ScriptVerbs.Repeat2);
					finalOutput.addInts(temp1);
				}
				else if(tempString.startsWith("LoopMarkerChance"))
				{
					// LoopMarkerChance must be tested before LoopMarker, because
					// "LoopMarkerChance" also starts with "LoopMarker". An unknown marker is
					// asserted and reported, and -1 is still written as its frame.
					labelName=CTWUtil.GetQuotedStringFromString(tempString);
					labelArgs = CTWUtil.GetIntsFromString(tempString,3);
					labelFrame=MarkerNameToFrame(labelName);
					if(labelFrame<0)
					{
						MuppetEngine.AdvanceGasGauge();
						PrintMesg("Couldn't find label "+labelName);
					}
					CTWUtil.assert_(labelFrame>=0);
					if(labelFrame<0)
					{
						MuppetEngine.AdvanceGasGauge();
						PrintMesg("label '"+labelName+"' not found");

					}
					finalOutput.addInt(ScriptVerbs.LoopMarkerChance4);
					finalOutput.addInt(labelFrame);
					finalOutput.addInts(labelArgs);
				}
				else if(tempString.startsWith("LoopMarker"))
				{
					labelName=CTWUtil.GetQuotedStringFromString(tempString);
					labelArgs = CTWUtil.GetIntsFromString(tempString,2);
					labelFrame=MarkerNameToFrame(labelName);
					CTWUtil.assert_(labelFrame>=0);
					if(labelFrame<0)
					{
						MuppetEngine.AdvanceGasGauge();
						PrintMesg("label '"+labelName+"' not found");
					}
					finalOutput.addInt(ScriptVerbs.LoopMarker3);
					finalOutput.addInt(labelFrame);
					finalOutput.addInts(labelArgs);
				}
				else if(tempString.startsWith("end repeat"))
				{
					finalOutput.addInt(ScriptVerbs.EndRepeat0);
				}
				else if(tempString.startsWith("EndScript") || tempString.startsWith("StartScript"))
				{
				}
				else if(tempString.startsWith("--") ||tempString.length()==0)
				{
					//comments and blank lines are ignored
				}
				else
				{
					// Unrecognized lines inside exitFrame are reported and dropped, and compiling
					// continues.
					temp2="ERROR:  Couldn't parse token:  ";
					temp2+=tempString;
					MuppetEngine.AdvanceGasGauge();
					PrintMesg(temp2);
				}
			}
		}
	}
	
	if(numLines>1) inCastScriptLines.readLine();
  tempString=inCastScriptLines.readLine();
	CTWUtil.assert_(tempString.charAt(5)=='*');
	
	int[] dat=new int[finalOutput.size()];
	for(int i=0;i<dat.length;i++)
	{
		dat[i]=finalOutput.intAt(i);
	}
	return dat;
}

/**
 * Returns the first frame whose stored marker equals the name exactly, prefix characters included,
 * or -1 when no frame matches.
 */
private int MarkerNameToFrame(String inMarkerName)
{
	for(int j=0;j<=itsMaxFrameNum;j++)
	{
		if(itsMarkerName[j]!=null)
			if(itsMarkerName[j].equals(inMarkerName))
				return j;
	}
	return -1;
}


}  //end class
