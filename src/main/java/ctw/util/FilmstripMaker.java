package ctw.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads a cast list of bitmap IDs, where each run of consecutive numbered lines is one group, and
 * writes per-ID lookup tables to a text file as Java array declarations.
 */
public class FilmstripMaker
//==========================
{
    public static void main ( String[] theArguments ) throws IOException
    //-----------------------------------------------
    { new FilmstripMaker( theArguments ); }

    /**
     * All four arrays are indexed by bitmap ID and sized to the largest ID plus one; a lookup
     * entry of -1 marks an ID that no strip holds.
     */
    int[] itsFilmstripLookup, itsFilmstripItemWidth, itsFilmstripItemHeight, itsFilmstripYOffset;

    public FilmstripMaker ( String[] theArguments ) throws IOException
    //---------------------------------------------
    {
        // Default input filename
        String aCastlistFileName = new String( "castlist.txt" );

        // Default output filename
        String aStripsFileName = new String( "strips.txt" );

        // Parse the argument list to see if the user specified something different
        if ( theArguments.length > 0 )
            aCastlistFileName = new String( theArguments[ 0 ] );

        if ( theArguments.length > 1 )
            aStripsFileName = new String( theArguments[ 1 ] );

        // Arguments beyond the second never change the file names; they only produce the notice
        // below.
        if ( theArguments.length > 2 )
        {
            // The gauge advances on every message; printing happens only with debug info on, and
            // the status line is set only when an engine exists.
            ctw.elmo.MuppetEngine.AdvanceGasGauge();
            if ( ctw.util.CTWUtil.theirWantDebugInfo )
            {
                System.out.println( "More than 2 args -- remainder IGNORED" );
                if ( ctw.util.CTWUtil.theirEngine != null )
                    ctw.util.CTWUtil.theirEngine.showStatus( "More than 2 args -- remainder IGNORED" );
            }
        }

        String aMessage = new StringBuffer( "Opening filmstrip definintion file:  " ).
                         append( aCastlistFileName ).toString();
        ctw.elmo.MuppetEngine.AdvanceGasGauge();
        if ( ctw.util.CTWUtil.theirWantDebugInfo )
        {
            System.out.println( aMessage );
            if ( ctw.util.CTWUtil.theirEngine != null )
                ctw.util.CTWUtil.theirEngine.showStatus( aMessage );
        }

        BufferedReader aBufferedReader = new BufferedReader( new FileReader( aCastlistFileName ) );
        String aLine;

        // Skip to the first line that has a number
        do
        {
            // Header and comment lines before the first numbered line are skipped.
            aLine = aBufferedReader.readLine();
        } while ( aLine != null && ! CTWUtil.StartsWithInt( aLine ) );

        Vector aBitmapIDs = new Vector();
        // a list with no numbered line makes no strips
        if ( aLine != null )
        do
        {
            Vector aCurrentBitmapIDs = new Vector();

            // Each run of consecutive numbered lines makes up one filmstrip
            do
            {
                // Read the next line
                System.out.println( new StringBuffer( "Reading line:  " ).append( aLine ).toString() );
                // Comma and backslash count as separators, so a line like "12, hero" yields
                // "12"; only the first token is used.
                String aWhitespace = "\n\r\t, \\"; // defaults to: " \t\n\r\f"

                // A first token that is not a decimal integer throws NumberFormatException.
                StringTokenizer aStringTokenizer = new StringTokenizer( aLine, aWhitespace, false );

                // Read in the first token, which is the bitmap ID
                String anInteger = aStringTokenizer.nextToken();

                // Add it to the list
                aCurrentBitmapIDs.addElement( new Integer( anInteger ) );

                // Read the next line
                aLine = aBufferedReader.readLine();
            } while ( ( aLine != null ) && ( CTWUtil.StartsWithInt( aLine ) ) );

            // Add to the list of Vector lists
            aBitmapIDs.addElement( aCurrentBitmapIDs );

            // Skip to the first line that has a number
            do
            {
                // The line that ended the run is not numbered, so reading on skips any number
                // of separator lines; at end of file readLine keeps returning null.
                aLine = aBufferedReader.readLine();
            } while ( ( aLine != null ) && ! CTWUtil.StartsWithInt( aLine ) );
        } while ( aLine != null );
        aBufferedReader.close();

        // Starts at 0, so the arrays always get at least one slot and negative IDs never set the
        // size.
        int aMaxID = 0;

        int[][] aFilmstrips = CTWUtil.ConvertTo2DIntVector( aBitmapIDs );

        for ( int i = 0; i < aFilmstrips.length; i++ )
            for ( int j = 0; j < aFilmstrips[ i ].length; j++ )
                if ( aFilmstrips[ i ][ j ] > aMaxID )
                    aMaxID = aFilmstrips[ i ][ j ];

        // Plus one makes the largest ID a valid index: IDs 3, 7, 5 give arrays of length 8.
        aMaxID++;

        itsFilmstripLookup     = new int[ aMaxID ];
        itsFilmstripItemWidth  = new int[ aMaxID ];
        itsFilmstripItemHeight = new int[ aMaxID ];
        itsFilmstripYOffset    = new int[ aMaxID ];

        // Initialize to an illegal invalid value as error detection
        for ( int i = 0; i < aMaxID; i++ )
            itsFilmstripLookup[ i ] = -1;

        for ( int i = 0; i < aFilmstrips.length; i++ )
        {
            // Each listed bitmap is loaded as DirectorParse loads it, carrying its ID
            CTWBitmap[] aBitmaps = new CTWBitmap[ aFilmstrips[ i ].length ];
            for ( int j = 0; j < aBitmaps.length; j++ )
                aBitmaps[ j ] = new CTWBitmap( "assets/frm1_" + aFilmstrips[ i ][ j ] + ".bmp", true, aFilmstrips[ i ][ j ] );
            MakeFilmstrip( "strip", aFilmstrips[ i ], 0, aFilmstrips[ i ].length, -1, true, aBitmaps );
        }

        ctw.elmo.MuppetEngine.AdvanceGasGauge();
        if ( ctw.util.CTWUtil.theirWantDebugInfo )
        {
            System.out.println( "all done" );
            if ( ctw.util.CTWUtil.theirEngine != null )
                ctw.util.CTWUtil.theirEngine.showStatus( "all done" );
        }

        PrintWriter anOutputWriter =
            new PrintWriter( new FileWriter( aStripsFileName ), true );

        // The emitted types are byte and char, so for the generated source to compile, lookup
        // values must stay within -128..127 and sizes and offsets within 0..65535.
        WriteArray( anOutputWriter, itsFilmstripLookup   , "byte theirFilmstripLookup"    );
        WriteArray( anOutputWriter, itsFilmstripItemWidth, "char theirFilmstripItemWidth" );
        WriteArray( anOutputWriter, itsFilmstripItemHeight,"char theirFilmstripItemHeight");
        WriteArray( anOutputWriter, itsFilmstripYOffset,"char theirFilmstripYOffset");
        anOutputWriter.close();
        if ( anOutputWriter.checkError() )
            throw new IOException( "could not write " + aStripsFileName );
    }

    // Constructor that builds the filmstrips from bitmaps already in memory

    public FilmstripMaker ( int[] theBitmapIDs, CTWBitmap[] theBitmapsToMake ) throws IOException
    //------------------------------------------------------------------------
    {
        // Takes the last ID as the largest, so theBitmapIDs must arrive sorted ascending and
        // non-empty; IDs 2, 4, 9 give arrays of length 10.
        int aMaxID = theBitmapIDs[ theBitmapIDs.length - 1 ] + 1;

        itsFilmstripLookup     = new int[ aMaxID ];
        itsFilmstripItemWidth  = new int[ aMaxID ];
        itsFilmstripItemHeight = new int[ aMaxID ];
        itsFilmstripYOffset    = new int[ aMaxID ];

        // Initialize to an illegal invalid value as error detection
        for ( int i = 0; i < aMaxID; i++ )
            itsFilmstripLookup[ i ] = -1;

        // MakeFilmstrip reorders both arrays in place, so the caller sees them sorted by bitmap
        // width afterwards.
        MakeFilmstrip( "strip", theBitmapIDs, 0, theBitmapIDs.length, -1, true, theBitmapsToMake );

        // This constructor always writes to strips.txt in the working directory.
        PrintWriter anOutputWriter = new PrintWriter( new FileWriter( "strips.txt" ), true );

        WriteArray( anOutputWriter, itsFilmstripLookup   , "byte theirFilmstripLookup"    );
        WriteArray( anOutputWriter, itsFilmstripItemWidth, "char theirFilmstripItemWidth" );
        WriteArray( anOutputWriter, itsFilmstripItemHeight,"char theirFilmstripItemHeight");
        WriteArray( anOutputWriter, itsFilmstripYOffset,"char theirFilmstripYOffset");
        anOutputWriter.close();
        if ( anOutputWriter.checkError() )
            throw new IOException( "could not write strips.txt" );
    }

    /**
     * Emits one declaration; for {5, -1} and "byte x" it writes "static public byte x[] = {", then
     * "5 ,-1 ," on its own indented line, then "};". Java accepts the trailing comma.
     */
    void WriteArray ( PrintWriter theOutputWriter, int[] theArray, String theStaticDeclaration )
    //-------------------------------------------------------------------------------------------
    {
        theOutputWriter.print( new StringBuffer( "    static public " ).append( theStaticDeclaration ).append( "[] = {" ).toString() );

        for ( int i = 0; i < theArray.length; i++ )
        {
            // True at i = 0 as well, so the first value already starts on a fresh indented line; a
            // break follows every 20 values.
            if ( i % 20 == 0 )
            {
                theOutputWriter.println( "        " );
                theOutputWriter.print( "        " );
            }

            theOutputWriter.print( new StringBuffer( String.valueOf( theArray[ i ] ) ).append( " ," ).toString() );
        }

        theOutputWriter.println( "    };" );
        theOutputWriter.println( "" );
    }

    /**
     * Expects bitmaps sorted by width, narrowest first, over a non-empty range. A cut at i puts
     * bitmaps up to i in an upper strip as wide as bitmap i and the rest in a lower strip as wide
     * as the last bitmap; the cost is the sum of the two areas. Heights 10, 10, 10 with widths 2,
     * 4, 8 cost 180, 160 and 240, so the cut is at 1. A cut is returned as the index of the first
     * bitmap below it, here 2, as MakeFilmstrip and the recursion take it.
     */
    int[] CalculateOptimalPartition (
        CTWBitmap[] theBitmapsToMake,   // IN  -- the bitmaps
        int         theLowerLim,        // IN  -- the lower index limit
        int         theUpperLim,        // IN  -- the upper index limit
        int         aNumLevelsLeft      // IN  -- the # of levels to partition
    )
    // Return an array containing all the partitions (i.e. cut line indexes) over the range
    // theLowerLim to theUpperLim, in the first aNumLevelsLeft levels
    //-------------------------------------------------------------------------------------
    {
        // total height of all bitmaps;
        int aTotalHeight = 0;

        // current total height on or above a particular index
        int aCurrentHeight = 0;

        // the cut line that minimizes the formula below, as the index of the first bitmap below it;
        // an empty range is cut at its start
        int aMinIndex = theLowerLim;

        // the optimal partition line minimizes the following formula:
        //   aCurrentHeight * theBitmapsToMake[ i ].biWidth + ( aTotalHeight - aCurrentHeight ) * aLastWidth

        // initialize this to the largest int so that the first partition is bound to be smaller
        int aMinSize = Integer.MAX_VALUE;

        // the width of the last bitmap -- handy for doing the calcuations
        int aLastWidth = theBitmapsToMake[ theUpperLim - 1 ].biWidth;

        // Calculate the total height
        for ( int i = theLowerLim; i < theUpperLim; i++ )
            aTotalHeight += theBitmapsToMake[ i ].biHeight;

        // For each horizontal cut line, calculate the "size" of the upper and bottom halves
        // and find the minimum set by the line

        for ( int i = theLowerLim; i < theUpperLim; i++ )
        {
            // if the cut line is below this bitmap
            aCurrentHeight += theBitmapsToMake[ i ].biHeight;

            // the combined size of the upper and bottom halves for this cut line
            int aNewSize =
                ( aCurrentHeight ) * theBitmapsToMake[ i ].biWidth
              + ( aTotalHeight - aCurrentHeight ) * aLastWidth;

            // Strict less-than keeps the earliest index on ties. Total height times the widest
            // width must stay below Integer.MAX_VALUE for these int sums to hold.
            if ( aNewSize < aMinSize )
            {
                // save the index of the line, just below bitmap i
                aMinIndex = i + 1;

                // save the size of the minimal partition
                aMinSize = aNewSize;
            }
        }

        String aMessage = new StringBuffer( "################# minIndex = " ).
                          append( aMinIndex ).append( ", minSize = " ).append( aMinSize ).toString();
        ctw.elmo.MuppetEngine.AdvanceGasGauge();
        if ( ctw.util.CTWUtil.theirWantDebugInfo )
        {
            System.out.println( aMessage );
            if ( ctw.util.CTWUtil.theirEngine != null )
                ctw.util.CTWUtil.theirEngine.showStatus( aMessage );
        }

        IntVector theCutLines;

        // aNumLevelsLeft must be zero or positive for the recursion to reach this case; a call
        // with n levels returns 2^(n+1) - 1 cuts, so one level gives 3.
        if ( aNumLevelsLeft == 0 )
        {
            // no levels left -- don't split the range any further

            theCutLines = new IntVector( 1 );

                theCutLines.addInt( aMinIndex );
            return theCutLines.getInts();
        }

        theCutLines = new IntVector( 100 );

        // Now partition the upper and bottom halves
        int[] anUpperPartition = CalculateOptimalPartition( theBitmapsToMake, theLowerLim, aMinIndex, aNumLevelsLeft - 1 );
        // The upper range stops before aMinIndex and the lower range starts at it, so the two
        // sub-searches cover the range without overlap.
        int[] aLowerPartition  = CalculateOptimalPartition( theBitmapsToMake, aMinIndex, theUpperLim, aNumLevelsLeft - 1 );

        theCutLines.addInts( anUpperPartition );

            // Upper cuts, then this cut, then lower cuts, so the list comes out in non-decreasing
            // index order.
            theCutLines.addInt( aMinIndex );
        theCutLines.addInts( aLowerPartition  );

        return theCutLines.getInts();
    }

    /**
     * Sorts the bitmaps, splits them into groups with one level of cuts, stacks each group
     * vertically into one bitmap saved as theFileName plus the group index plus ".bmp", and
     * records each ID's strip, size and Y offset.
     */
    void MakeFilmstrip (
        String        theFileName,
        int[]         theBitmapIDs,
        int           theLowerLim,
        int           theUpperLim,
        int           aNumLevelsLeft,
        boolean       isFirstLevelOfTreeRecursion,
        CTWBitmap[] theBitmapsToMake
    )
    //-----------------------------------------------------------
    {
        // Total height of the filmstrip bitmap itself
        int aTotalHeight = 0;

        // Total width of the filmstrip bitmap -- this is simply the width of the largest bitmap
        int aTotalWidth = 0;

        CTWBitmap aFilmstrip, aBitmap = null;

        // The two arrays run in step: entry i of the IDs names bitmap i.
        CTWUtil.assert_( theBitmapsToMake.length == theBitmapIDs.length );

        // Sort by width, narrowest first, keeping the IDs in step with the bitmaps

        for ( int i = 0; i < theBitmapsToMake.length - 1; i++ )
        {
            // Bubble sort; strict greater-than keeps equal widths in their original order, and
            // each ID swap mirrors its bitmap swap.
            for ( int j = 0; j < theBitmapsToMake.length - 1; j++ )
            {
                if ( theBitmapsToMake[ j ].biWidth > theBitmapsToMake[ j + 1 ].biWidth )
                {
                    CTWBitmap aTmpBitmap = theBitmapsToMake[ j     ];
                                             theBitmapsToMake[ j     ] = theBitmapsToMake[ j + 1 ];
                                                                         theBitmapsToMake[ j + 1 ] = aTmpBitmap;

                    int anID = theBitmapIDs    [ j     ];
                                             theBitmapIDs    [ j     ] = theBitmapIDs[ j + 1 ];
                                                                         theBitmapIDs[ j + 1 ] = anID;
                }
            }
        }

        // One level yields three cuts and so four strips.
        int[] theCutLines = CalculateOptimalPartition( theBitmapsToMake, 0, theBitmapsToMake.length, 1 );
        String aPartitionListMessage = new StringBuffer( "partition list is:  " ).append( Arrays.toString( theCutLines ) ).toString();
        ctw.elmo.MuppetEngine.AdvanceGasGauge();
        if ( ctw.util.CTWUtil.theirWantDebugInfo )
        {
            System.out.println( aPartitionListMessage );
            if ( ctw.util.CTWUtil.theirEngine != null )
                ctw.util.CTWUtil.theirEngine.showStatus( aPartitionListMessage );
        }

        // Make one filmstrip (named 0, 1, 2, etc.) per group of bitmaps

        // The Optimal partition indices index the first element of the next group

        int aLowerLim = 0;
        int anUpperLim;

        // Runs one more time than there are cuts; each cut is the exclusive end of one group and
        // the start of the next, so cuts 1, 2, 4 over six bitmaps give groups 0..0, 1..1, 2..3 and
        // 4..5.
        for ( int aCurrentPartitionGroupListIndex = 0; aCurrentPartitionGroupListIndex <= theCutLines.length; aCurrentPartitionGroupListIndex++ )
        {
            // The last group runs to the end of the list
            if ( theCutLines.length == aCurrentPartitionGroupListIndex )
                anUpperLim = theBitmapIDs.length;
            else
                anUpperLim = theCutLines[ aCurrentPartitionGroupListIndex ];

            String aSavingBitmapTelemetryMessage =
                new StringBuffer( "SAVING:  lower lim = " ).append( aLowerLim ).append( ", upperLim = " ).append( anUpperLim ).toString();
            ctw.elmo.MuppetEngine.AdvanceGasGauge();
            if ( ctw.util.CTWUtil.theirWantDebugInfo )
            {
                System.out.println( aSavingBitmapTelemetryMessage );
                if ( ctw.util.CTWUtil.theirEngine != null )
                    ctw.util.CTWUtil.theirEngine.showStatus( aSavingBitmapTelemetryMessage );
            }

            // Calculate the size of the current filmstrip
            aTotalHeight = 0;
            aTotalWidth  = 0;

            for ( int i = aLowerLim; i < anUpperLim; i++ )
            {
                // Widths rise through the group, so the strip width ends up as the last bitmap's.
                // After this loop aBitmap holds that last bitmap, which templates the strip; an
                // empty group leaves it at the previous group's last, or null for the first group.
                aBitmap = theBitmapsToMake[ i ];

                if ( aTotalWidth < aBitmap.biWidth )
                    aTotalWidth = aBitmap.biWidth;

                // HACK -- only add bitmap height if there is something to be drawn
                // ie empty bitmaps just add to the id's, they should not add to the height
                if ( aBitmap.biWidth > 0 )
                    aTotalHeight += aBitmap.biHeight;
            }

            // Make the new filmstrip bitmap using the last bitmap of the group as the template
            aFilmstrip =
                new CTWBitmap( aBitmap, null, aTotalWidth, aTotalHeight );

            // Now draw each bitmap onto the filmstrip, and chart the Y offset of each bitmap
            int aCurrentY = 0;

            for ( int i = aLowerLim; i < anUpperLim; i++ )
            {
                aBitmap = theBitmapsToMake[ i ];

                // Zero-width bitmaps are drawn at the current Y without advancing it, so heights
                // 10, zero-width, 15 get offsets 0, 10, 10.
                aFilmstrip.DrawBitmap( aBitmap, aCurrentY );

                // Chart the strip, size and Y offset of each bitmap
                itsFilmstripLookup    [ theBitmapIDs[ i ] ] = aCurrentPartitionGroupListIndex;

                itsFilmstripItemWidth [ theBitmapIDs[ i ] ] = aBitmap.biWidth;
                itsFilmstripItemHeight[ theBitmapIDs[ i ] ] = aBitmap.biHeight;
                itsFilmstripYOffset   [ theBitmapIDs[ i ] ] = aCurrentY;

                // Must use the same rule as the height sum above, or offsets would run past the
                // strip's height.
                if ( aBitmap.biWidth > 0 )
                    aCurrentY += aBitmap.biHeight;

            }

            // For the name "strip" and group 2 the file is strip2.bmp; another call with the same
            // name overwrites earlier files.
            String aSavingToMessage = new StringBuffer( "Saving to:  " ).
                    append( theFileName ).append( aCurrentPartitionGroupListIndex ).append( ".bmp" ).toString();
            ctw.elmo.MuppetEngine.AdvanceGasGauge();
            if ( ctw.util.CTWUtil.theirWantDebugInfo )
            {
                System.out.println( aSavingToMessage );
                if ( ctw.util.CTWUtil.theirEngine != null )
                    ctw.util.CTWUtil.theirEngine.showStatus( aSavingToMessage );
            }

            // Add a number to each strip and save it to disk
            aFilmstrip.Save( new StringBuffer( String.valueOf( theFileName ) ).
                                    append( aCurrentPartitionGroupListIndex ).append( ".bmp" ).toString() );

            // The next group begins where this one ended.
            aLowerLim = anUpperLim;
        }
    }
}
