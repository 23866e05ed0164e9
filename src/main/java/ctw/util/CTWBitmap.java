/*
 * Loads, edits and saves 8-bit palette-indexed BMP images held in memory, treating byte value 255
 * as blank. InitBitmap fills the header fields, a 256-entry palette and pixel rows padded to a
 * multiple of four bytes. The copying constructor makes a blank canvas with the same header and
 * palette, which DrawBitmap and Copy then paste regions into. Trim and CanBeTrimmed crop blank
 * borders, while ComputeOffset and ChecksumScanlines compare edge pixels between bitmaps, the
 * latter leaving its result in itsChecksum. Save writes the fields back in the order InitBitmap
 * read them. Pixel rows are stored bottom-up, so stored row 0 is the bottom of the image, and
 * methods taking top-down coordinates convert them.
 */
package ctw.util;

import ctw.elmo.MuppetEngine;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CTWBitmap
{
    //*******************************************************************
    // FIELDS
    public int bfType;
    /**
     * Together with bfType these hold the 14-byte file header in the order InitBitmap reads and
     * Save writes them; only the copying constructor recomputes bfSize, so after Trim it still
     * describes the untrimmed image.
     */
    public int bfSize;
    public int bfReserved1;
    public int bfReserved2;
    public int bfOffBits;

    /**
     * These hold the 40-byte info header; biWidth and biHeight are the visible pixel size, which
     * Trim shrinks in place, and biClrUsed must end up 256 because the copying constructor and
     * ArePalettesEqual assume 256 palette entries.
     */
    public int biSize;
    public int biWidth;
    public int biHeight;
    public int biPlanes;
    public int biBitCount;
    public int biCompression;
    public int biSizeImage;
    public int biXPelsPerMeter;
    public int biYPelsPerMeter;
    public int biClrUsed;
    public int biClrImportant;

    /**
     * Indexed by pixel byte values; it is 256 long after InitBitmap succeeds or the copying
     * constructor runs.
     */
    public int[] itsPalette;
    /**
     * One byte per pixel, itsAlignedWidth bytes per row, biHeight rows, with row 0 the bottom of
     * the image; byte 255 counts as blank throughout this class, and padding bytes past biWidth
     * are never tested. It stays null when InitBitmap runs with wantData false.
     */
    public byte[] itsData;

    public String itsFilename;

    /**
     * Set to true when InitBitmap or Save hits an IOException; nothing in this class resets it.
     */
    public boolean itsFoundError = false;
    /**
     * biWidth rounded up to a multiple of four and used as the stride between rows in itsData;
     * width 13 gives 16, while width 12 stays 12.
     */
    public int itsAlignedWidth;

    /**
     * Output of ChecksumScanlines: one value per group of scanlines, or null when the bitmap is
     * too small for one full group.
     */
    public int[] itsChecksum;
    /**
     * Stored by InitBitmap and carried over by the copying constructor; no method here reads it.
     */
    public int itsRefNum;

    /**
     * Edge selectors for ComputeOffset and ChecksumScanlines; any other value trips an assertion
     * there.
     */
    public final static int EDGE_top = 0;
    public final static int EDGE_bottom = 1;
    public final static int EDGE_left = 2;
    public final static int EDGE_right = 3;
    public final static int EDGE_numEdges = 4;

    //*******************************************************************
    // METHODS
    public CTWBitmap(String filename, boolean wantData)
    {
        // A refNum of -1 is stored when none is given.
        InitBitmap(filename, wantData, -1);
    }
    public CTWBitmap(String filename, boolean wantData, int refNum)
    {
        InitBitmap(filename, wantData, refNum);
    }
    /**
     * Reads the headers, the palette and, when wantData is true, the pixel rows from filename. Any
     * IOException, such as the file failing to open, leaves the fields read so far set, marks
     * itsFoundError, and reports the filename only when debug output is on.
     */
    public void InitBitmap(String filename, boolean wantData, int refNum)
    {
        try 
        {
            itsFilename = new String(filename);
            itsRefNum = refNum;

            FileInputStream in = new FileInputStream(filename);
            EndianDataInputStream din = new EndianDataInputStream(in);

            bfType = din.readEShort();
            bfSize = din.readEInt();
            bfReserved1 = din.readEShort();
            bfReserved2 = din.readEShort();
            bfOffBits = din.readEInt();

            biSize = din.readEInt();
            biWidth = din.readEInt();
            biHeight = din.readEInt();
            biPlanes = din.readEShort();
            biBitCount = din.readEShort();
            biCompression = din.readEInt();
            biSizeImage = din.readEInt();
            biXPelsPerMeter = din.readEInt();
            biYPelsPerMeter = din.readEInt();
            biClrUsed = din.readEInt();
            biClrImportant = din.readEInt();

            // A zero count in the header means the full 256-color table, so it is normalized
            // before the assertion and before the palette is sized.
            if (biClrUsed == 0)
                biClrUsed = 256;
            if (biClrImportant == 0)
                biClrImportant = 256;

            CTWUtil.assert_(biClrUsed == 256);
            CTWUtil.assert_(biPlanes == 1);

            itsPalette = new int[biClrUsed];
            for(int i = 0; i < biClrUsed; i++)
                itsPalette[i] = din.readInt();

            // Rows are padded to four bytes, so the byte count is the padded width times the
            // height; for a 13 by 10 image that is 16 * 10 = 160.
            itsAlignedWidth = biWidth;
            if ((itsAlignedWidth % 4) != 0)
                itsAlignedWidth += (4 - (itsAlignedWidth % 4));
            int size = itsAlignedWidth * biHeight;
            if (wantData)
            {
                // Pixel bytes are taken straight after the palette; bfOffBits is not consulted.
                itsData = new byte[size];
                din.read(itsData);
            }

            in.close();
        } 
        catch (IOException e) 
        {
            itsFoundError = true;
            String outStr = new StringBuffer("FILE \"").append(
                itsFilename).append("\"NOT OPENED").toString();
            MuppetEngine.AdvanceGasGauge();
            // The message goes to the console, and to the engine's status line when an engine is
            // registered, only while debug info is wanted.
            if (CTWUtil.theirWantDebugInfo)
            {
                System.out.println(outStr);
                if (CTWUtil.theirEngine != null)
                    CTWUtil.theirEngine.showStatus(outStr);
            }
        }
    }


    // Does not copy any pixel data
    public CTWBitmap(CTWBitmap bmp, String filename, int width, int height)
    {
        // Builds a blank width-by-height canvas sharing bmp's header values and palette; every
        // byte, padding included, starts at 255, the blank value.
        CTWUtil.assert_(width >= 0);
        CTWUtil.assert_(height >= 0);

        // Without a name, the new bitmap takes bmp's name behind a fixed prefix, so messages from
        // Trim still point at the source.
        if (filename == null)
            itsFilename = new String(new StringBuffer("__()__").append(
                bmp.itsFilename).toString());
        else
            itsFilename = new String(filename);

        itsRefNum = bmp.itsRefNum;

        bfType = bmp.bfType;
        bfSize = 0;
        bfReserved1 = bmp.bfReserved1;
        bfReserved2 = bmp.bfReserved2;
        bfOffBits = bmp.bfOffBits;

        biSize = bmp.biSize;
        biWidth = width;
        biHeight = height;
        // Forced to one plane and 8 bits per pixel, matching the one-byte-per-pixel layout of
        // itsData.
        biPlanes = 1;
        biBitCount = 8;
        biCompression = bmp.biCompression;
        biXPelsPerMeter = bmp.biXPelsPerMeter;
        biYPelsPerMeter = bmp.biYPelsPerMeter;
        biClrUsed = bmp.biClrUsed;
        biClrImportant = bmp.biClrImportant;

        // Copies exactly 256 entries into a new array, so bmp must have a full palette.
        itsPalette = new int[256];
        for(int i = 0; i < 256; i++)
            itsPalette[i] = bmp.itsPalette[i];

        itsAlignedWidth = biWidth;
        if (itsAlignedWidth % 4 != 0)
            itsAlignedWidth += (4 - (itsAlignedWidth % 4));
        int size = itsAlignedWidth * height;
        itsData = new byte[size];

        for (int i = 0; i < size; i++)
            itsData[i] = (byte)255;

        // The 14-byte file header, plus the 40-byte info header, plus 1024 palette bytes, plus the
        // pixel bytes; width 10 and height 5 give an aligned width of 12 and 14 + 40 + 1024 + 60 =
        // 1138.
        bfSize = 14 + 40 + 256*4 + (itsAlignedWidth * biHeight);
        biSizeImage = size;
    }

    /**
     * Pastes all of src at column 0, with its top row y rows below this bitmap's top. Since rows
     * are stored bottom-up, src's first stored row lands at stored row biHeight - y -
     * src.biHeight: for heights 100 and 20 and y 10 that is row 70, and rows 70 to 89 are top-down
     * rows 29 to 10. No bounds are checked, so src must fit.
     */
    public void DrawBitmap(CTWBitmap src, int y)
    {
        byte[] destArray = this.itsData;
        byte[] sourceArray = src.itsData;

        int sourceIndex = 0;
        int destIndex = ((this.biHeight - y - src.biHeight) * 
            this.itsAlignedWidth);
        for (int i = 0; i < src.biHeight; i++)
        {
            // Copy the stuff in the current row of the background
            for (int j = 0; j < src.biWidth; j++)
                destArray[destIndex+j] = sourceArray[sourceIndex+j];

            // Each bitmap advances by its own stride because the two padded widths can differ;
            // only src.biWidth bytes per row are written.
            sourceIndex += src.itsAlignedWidth;
            destIndex += this.itsAlignedWidth;
        }
    }

    /**
     * Writes every byte, row padding included; Fill((byte)255) blanks the whole image.
     */
    public void Fill(byte val)
    {
        int size = (itsAlignedWidth * biHeight);
        for(int i = 0; i < size; i++)
            itsData[i] = val;
    }

    public void Copy(CTWBitmap srcbmp, Rectangle srcRect, Rectangle dest)
    {
        // Copies a srcRect-sized block from srcbmp into dest, with both rectangles' y measured
        // from the top; these checks require equal sizes and both rectangles inside their bitmaps.
        CTWUtil.assert_(srcRect.width >= 0);
        CTWUtil.assert_(srcRect.height >= 0);
        CTWUtil.assert_(srcRect.width == dest.width);
        CTWUtil.assert_(srcRect.height == dest.height);
        CTWUtil.assert_(srcRect.x >= 0);
        CTWUtil.assert_(srcRect.y >= 0);
        CTWUtil.assert_(dest.x >= 0);
        CTWUtil.assert_(dest.y >= 0);
        CTWUtil.assert_((srcRect.x + srcRect.width) <= srcbmp.biWidth);
        CTWUtil.assert_((srcRect.y + srcRect.height) <= srcbmp.biHeight);
        CTWUtil.assert_((dest.x + dest.width) <= biWidth);
        CTWUtil.assert_((dest.y + dest.height) <= biHeight);

        byte[] destArray = this.itsData;
        byte[] sourceArray = srcbmp.itsData;

        // A rectangle's first stored row is its bottom row, at stored row biHeight - y - height:
        // with biHeight 50, y 10 and height 5 the copy starts at stored row 35, and its five rows
        // are top-down rows 14 to 10.
        int sourceIndex = ((srcbmp.itsAlignedWidth * (srcbmp.biHeight -
            srcRect.y-srcRect.height)) + srcRect.x);
        int destIndex = ((this.itsAlignedWidth * (this.biHeight -
            dest.y-dest.height)) + dest.x);

        for (int i = 0; i < srcRect.height; i++)
        {
            // Copy the stuff in the current row of the background
            for (int j = 0; j < srcRect.width; j++)
                destArray[destIndex+j] = sourceArray[sourceIndex+j];

            sourceIndex += srcbmp.itsAlignedWidth;
            destIndex += this.itsAlignedWidth;
        }
    }
    //************************************************************
    // Trim off any whitespace around the sprite and adjust the
    // bitmap's dimensions accordingly
    //************************************************************
    public Point Trim()
    {
        // Returns the top-left corner of the kept region in the old coordinates, so a caller can
        // shift the sprite by it; (0, 0) means nothing was removed, the bitmap was empty, or it
        // was all blank.
        Rectangle theRect = new Rectangle();

        CTWUtil.assert_(biWidth >= 0);
        CTWUtil.assert_(biHeight >= 0);

        if ((biWidth == 0) || (biHeight == 0))
            return (new Point(0,0));

        // Compute Y and height
        int i = biHeight - 1;               // start in the upper left
        // Scans stored rows from the top down; i stops on the first row holding a non-blank byte,
        // so theRect.y counts the blank rows at the top, or equals biHeight when every row is
        // blank.
        while (i >= 0)
        {
            int j = 0;
            while (j < biWidth)
            {
                if (itsData[i*itsAlignedWidth+j] != (byte)255)
                    break;
                j++;
            }
            if (j != biWidth)
                break;
            i--;
        }
        theRect.y = biHeight - i - 1;

        i = 0;
        // Scans from the bottom up, so i counts the blank rows at the bottom. With biHeight 10,
        // two blank top rows and three blank bottom rows, y is 2 and height is 10 - 3 - 2 = 5; an
        // all-blank image gives a negative height.
        while (i < biHeight)
        {
            int j = 0;
            while (j < biWidth)
            {
                if (itsData[i*itsAlignedWidth+j] != (byte)255)
                    break;
                j++;
            }
            if (j != biWidth)
                break;
            i++;
        }
        theRect.height = biHeight - i - theRect.y;

        // Compute X and width
        i = 0;
        // The column scans work the same way: x counts the blank columns on the left, and the scan
        // from the right stops on the last non-blank column. For width 8 with columns 0, 1 and 7
        // blank, x is 2 and width is 6 - 2 + 1 = 5.
        while (i < biWidth)
        {
            int j = 0;
            while (j < biHeight)
            {
                if (itsData[j*itsAlignedWidth+i] != (byte)255)
                    break;
                j++;
            }
            if (j != biHeight)
                break;
            i++;
        }
        theRect.x = i;

        i = biWidth - 1;
        while (i >= 0)
        {
            int j = 0;
            while (j < biHeight)
            {
                if (itsData[j*itsAlignedWidth+i] != (byte)255)
                    break;
                j++;
            }
            if (j != biHeight)
                break;
            i--;
        }
        theRect.width = i - theRect.x + 1;

        // Negative sizes arise only when every pixel is blank; the bitmap is then left unchanged
        // and the assertion fires.
        if ((theRect.width < 0) || (theRect.height < 0))
        {
            String outStr = new StringBuffer("### WARNING:  Bitmap ").append(
                itsFilename).append(
                "is all whitespace.  NO ACTION TAKEN").toString();
            MuppetEngine.AdvanceGasGauge();
            if (CTWUtil.theirWantDebugInfo)
            {
                System.out.println(outStr);
                if (CTWUtil.theirEngine != null)
                    CTWUtil.theirEngine.showStatus(outStr);
            }

             CTWUtil.assert_(false);
             return (new Point(0,0));
        }

        // Adjust the bitmap
        if ((theRect.x != 0) || (theRect.y != 0) || 
            (theRect.width != biWidth) || (theRect.height != biHeight))
        {
            String outStr = new StringBuffer("!!!!! Trimmed rect for ").append(
                    itsFilename).append(" is ").append(
                        theRect).toString();
            MuppetEngine.AdvanceGasGauge();
            if (CTWUtil.theirWantDebugInfo)
            {
                System.out.println(outStr);
                if (CTWUtil.theirEngine != null)
                    CTWUtil.theirEngine.showStatus(outStr);
            }
            byte[] tempData;

            // The new stride is the trimmed width rounded up to a multiple of four, as in
            // InitBitmap, so code indexing with itsAlignedWidth stays consistent.
            int destWidth = theRect.width;
            if ((destWidth % 4) != 0)
                destWidth += (4 - (destWidth % 4));

            tempData = new byte[destWidth*theRect.height];
        
            //-----------------------------------------------------

            byte[] sourceData = itsData;
            int destInc = destWidth;
            int srcInc = itsAlignedWidth;
            {
                // The source starts at the kept region's bottom row, which sits just above the
                // blank bottom rows: biHeight - y - height stored rows up, 10 - 2 - 5 = 3 in the
                // example above, plus x columns across.
                int srcIndex = ((-theRect.y + (biHeight - theRect.height))*
                    itsAlignedWidth) + theRect.x;
                int destIndex = 0;

                for (i = 0; i < theRect.height; i++)
                {
                    // Copy the stuff in the current row of the background
                    for (int j = 0; j < theRect.width; j++)
                        tempData[destIndex+j] = sourceData[srcIndex+j];
                    srcIndex += srcInc;
                    destIndex += destInc;
                }
            }

            itsData = null;
            itsData = tempData;

            // Width, height, stride and biSizeImage change together; bfSize is not updated.
            itsAlignedWidth = destWidth;
            biHeight = theRect.height;
            biWidth = theRect.width;
            biSizeImage = (itsAlignedWidth * biHeight);
        }
        // After cropping, no border row or column may be fully blank, which CanBeTrimmed confirms.
        CTWUtil.assert_(!CanBeTrimmed());

        return (new Point(theRect.x,theRect.y));
    }

    // See if the bitmap can be trimmed
    public boolean CanBeTrimmed()
    {
        // Returns true when the bottom stored row, top stored row, left column or right column is
        // entirely 255, tested in that order with the first hit returning; a zero-sized bitmap
        // counts as not trimmable.
        if ((biWidth == 0) || (biHeight == 0))
            return (false);

        // Check to see if the first row is all empty
        int offset = 0;
        int i = 0;
        while (i < biWidth)
        {
            // Scan across the current row
            if (itsData[offset + i] != ((byte)255))
                break;
            i++;
        }
        if (i == biWidth)
        {
            return (true);
        }

        // Check to see if the last row is all empty
        offset = (biHeight - 1) * itsAlignedWidth;
        i  = 0;
        while (i < biWidth)
        {
            // Scan across the current row
            if (itsData[offset + i] != ((byte)255))
                break;
            i++;
        }
        if (i == biWidth)
        {
            return (true);
        }

        // See if the left edge is all blank
        offset = 0;
        i = 0;
        while (i < biHeight)
        {
            // Stepping by itsAlignedWidth walks up one column; offset picks the column, 0 here and
            // biWidth - 1 for the right edge.
            if (itsData[offset + (i * itsAlignedWidth)] != ((byte)255))
                break;
            i++;
        }
        if (i == biHeight)
        {
            return (true);
        }

        // See if the right edge is all blank
        offset = biWidth - 1;
        i = 0;
        while (i < biHeight)
        {
            if (itsData[offset + (i * itsAlignedWidth)] != ((byte)255))
                break;
            i++;
        }
        if (i == biHeight)
        {
            return (true);
        }
        return (false);
    }

    //************************************************************
    // Compute the offset between this bitmap and the one passed
    // in along the given edge (one of the EDGE_ constants).
    //
    // For the top and bottom edges the result is the X-direction
    // difference between the first non-blank pixel of that row in
    // the other bitmap and in this one.  For the left and right
    // edges it is the Y-direction difference between the first
    // non-blank pixel of that column in the other bitmap and in
    // this one.
    //************************************************************
    public int ComputeOffset(CTWBitmap otherBmp, int whichEdge)
    {
        // Left and right use the column-based ComputeHOffset, top and bottom the row-based
        // ComputeVOffset; an unknown edge asserts and returns -1.
        switch (whichEdge)
        {
        case CTWBitmap.EDGE_left:
            return (ComputeHOffset(otherBmp, true));
        case CTWBitmap.EDGE_right:
            return (ComputeHOffset(otherBmp, false));
        case CTWBitmap.EDGE_top:
            return (ComputeVOffset(otherBmp, true));
        case CTWBitmap.EDGE_bottom:
            return (ComputeVOffset(otherBmp, false));
       }
       CTWUtil.assert_(false);
       CTWUtil.assert_(false);
       return (-1);
    }

    // The assumption is that the differences between the two images 
    // is almost always going to be at the outer edges. That, and 
    // each isn't massively different in size or shape
    //
    // Returns the Y-direction distance between the current bitmap
    //  and the one passed in as a parameter.
    //  The left parameter dictates which edge is considered.
    private int ComputeHOffset(CTWBitmap otherBmp, boolean left)
    {
        // Walks column 0 from stored row 0, the bottom, so the first hit is the lowest non-blank
        // pixel, and val = biHeight - i is that pixel's top-down row plus one. With biHeight 10
        // and two blank bottom pixels, i is 2 and val is 8.
        if (left)
        {
            int index1, i, val = 0;
            int index2, j, otherVal = 0;

            index1 = 0;
            i = 0;
            for (i = 0; i < biHeight; i++)
            {
                if (itsData[index1] != (byte)255)
                {
                    val = (biHeight - i);
                    break;
                }
                index1 += itsAlignedWidth;
            }
            // If this column is blank the assertion fires and the result is 0; if the other
            // bitmap's column is blank, its assertion fires and otherVal stays 0.
            CTWUtil.assert_(i < biHeight);
            if (i == biHeight)
                return (0);         // A blank bitmap fits anywhere

            index2 = 0;
            j = 0;
            for (j = 0; j < otherBmp.biHeight; j++)
            {
                if (otherBmp.itsData[index2] != (byte)255)
                {
                    otherVal = (otherBmp.biHeight - j);
                    break;
                }
                index2 += otherBmp.itsAlignedWidth;
            }
            CTWUtil.assert_(j < otherBmp.biHeight);
            // The result is positive when the other bitmap's lowest edge pixel sits further down,
            // each measured from its own bitmap's top.
            return (otherVal - val);
        }

        // Right
        int index1, i, val = 0;
        int index2, j, otherVal = 0;

        // Same as the left case, but down column biWidth - 1.
        index1 = biWidth - 1;
        i = 0;
        for (i = 0; i < biHeight; i++)
        {
            if (itsData[index1] != (byte)255)
            {
                val = (biHeight - i);
                break;
            }
            index1 += itsAlignedWidth;
        }
        CTWUtil.assert_(i < biHeight);
        if (i == biHeight)
            return (0);         // A blank bitmap fits anywhere

        index2 = otherBmp.biWidth - 1;
        j = 0;
        for (j = 0; j < otherBmp.biHeight; j++)
        {
            if (otherBmp.itsData[index2] != (byte)255)
            {
                otherVal = (otherBmp.biHeight - j);
                break;
            }
            index2 += otherBmp.itsAlignedWidth;
        }
        CTWUtil.assert_(j < otherBmp.biHeight);
        return (otherVal - val);
    }

    // The assumption is that the differences between the two images 
    // is almost always going to be at the outer edges. That, and 
    // each isn't massively different in size or shape
    //
    // Returns the X-direction distance between the current bitmap
    //  and the one passed in as a parameter.
    //  The top parameter dictates which edge is considered.
    private int ComputeVOffset(CTWBitmap otherBmp, boolean top)
    {
        // Top scans stored row biHeight - 1, the image's top row, from left to right, so val
        // counts the blank pixels before the first non-blank one; bottom scans stored row 0. A
        // blank row leaves its value at 0 once the assertion passes.
        if (top)
        {
            int index1, i, val = 0;
            int index2, j, otherVal = 0;

            index1 = (biHeight - 1) * itsAlignedWidth;
            for (i = 0; i < biWidth; i++)
            {
                if (itsData[index1 + i] != ((byte)255))
                {
                    val = i;
                    break;
                }
            }
            CTWUtil.assert_(i < biWidth);

            index2 = (otherBmp.biHeight - 1) * otherBmp.itsAlignedWidth;
            for (j = 0; j < otherBmp.biWidth; j++)
            {
                if (otherBmp.itsData[index2 + j] != ((byte)255))
                {
                    otherVal = j;
                    break;
                }
            }
            CTWUtil.assert_(j < otherBmp.biWidth);
            // The result is positive when the other bitmap's edge content starts further right.
            return (otherVal - val);
        }
        else
        {
            int index1, i, val = 0;
            int index2, j, otherVal = 0;

            index1 = 0;
            for (i = 0; i < biWidth; i++)
            {
                if (itsData[index1 + i] != ((byte)255))
                {
                    val = i;
                    break;
                }
            }
            CTWUtil.assert_(i < biWidth);

            index2 = 0;
            for (j = 0; j < otherBmp.biWidth; j++)
            {
                if (otherBmp.itsData[index2 + j] != ((byte)255))
                {
                    otherVal = j;
                    break;
                }
            }
            CTWUtil.assert_(j < otherBmp.biWidth);
            return (otherVal - val);
        }
    }

    //************************************************************
    // The width parameter sets how many scanlines go into each
    // checksum value.
    // The goal is to produce an array of checksum values, one per
    // group of scanlines
    //************************************************************
    public void ChecksumScanlines(int width, int whichEdge)
    {
        // Each edge maps to a scan that starts at that edge and moves inward: left scans columns
        // forward and right backward, while top scans stored rows backward, since the top is the
        // last stored row, and bottom forward.
        switch (whichEdge)
        {
        case CTWBitmap.EDGE_left:
            ChecksumScanlines_V(width, true);
            return;
        case CTWBitmap.EDGE_right:
            ChecksumScanlines_V(width, false);
            return;
        case CTWBitmap.EDGE_top:
            ChecksumScanlines_H(width, false);
            return;
        case CTWBitmap.EDGE_bottom:
            ChecksumScanlines_H(width, true);
            return;
       }
       CTWUtil.assert_(false);
    }
    public void ChecksumScanlines_V(int width, boolean forward)
    {
        // Builds one checksum per group of width columns, taken in the order set by forward; width
        // must be positive, because zero with a non-empty bitmap reaches the division and throws
        // ArithmeticException.
        int calcV = 0;
        itsChecksum = null;

        // Too narrow for one full group, or no rows: itsChecksum stays null.
        if ((biWidth < width) || (biHeight == 0))
            return;

        // Rounds up so a partial last group still gets a slot: biWidth 10 and width 4 give 3
        // slots.
        int arrSize = biWidth / width;
        if ((biWidth % width) != 0)
            arrSize++;

        itsChecksum = new int[arrSize];

        int startX, endX, inc;
        if (forward)
        {
            startX = 0;
            endX = biWidth;
            inc = 1;
        }
        else
        {
            startX = biWidth - 1;
            endX = -1;
            inc = -1;
        }

        int M = 1;
        int count = 0;
        for (int x = startX; x != endX; x += inc)
        {
            // Check to see if we need to tick over to a new array slot
            if (count != 0)
            {
                // A group is stored at the start of the column after its last one: with width 4,
                // count 4 fills slot 0 and count 8 fills slot 1. M restarts at 1 per group, so the
                // weights run 1, 3, 9 and onward across every summed pixel of the group's columns.
                if ((count % width) == 0)
                {
                    itsChecksum[((count / width) - 1)] = calcV;
                    calcV = 0;

                    M = 1;
                }
            }
            // Determine Top & Bottom Edge
            int tipIndex = x;
            int tipY = 0;
            // tipY and tailY are the lowest and highest stored rows holding a non-blank byte; a
            // blank column adds nothing, and only the span between them is summed.
            for (tipY = 0; tipY < biHeight; tipY++)
            {
                if (itsData[tipIndex] != (byte)255)
                    break;
                tipIndex += itsAlignedWidth;
            }

            if (tipY != biHeight)
            {
                int tailIndex = x + ((biHeight-1) * itsAlignedWidth);
                int tailY = biHeight - 1;
                for (tailY = biHeight - 1; tailY >= 0; tailY--)
                {
                    if (itsData[tailIndex] != (byte)255)
                        break;
                    tailIndex -= itsAlignedWidth;
                }
                CTWUtil.assert_(tailY >= 0);
                CTWUtil.assert_(tailY >= tipY);
                for (int y = tipY; y <= tailY; y++)
                {
                    // Bytes are signed, from -128 to 127, so adding 129 maps each pixel to 1
                    // through 256 and a blank pixel inside the span still adds 128; M passes int
                    // range after 20 pixels and wraps, as Java int arithmetic does.
                    calcV += M * (itsData[x + (y*itsAlignedWidth)] + 129);
                    M *= 3;
                }
            }
            count++;
        }
        // The final group, full or partial, goes into the last slot after the loop; if its columns
        // are all blank, calcV is 0 and the slot keeps its default 0. With biWidth 10 and width 4
        // this stores columns 8 and 9 in slot 2.
        if (calcV != 0)
            itsChecksum[itsChecksum.length-1] = calcV;
    }
    public void ChecksumScanlines_H(int width, boolean forward)
    {
        // Mirrors ChecksumScanlines_V over rows: groups of width rows, each row adding the bytes
        // between its leftmost and rightmost non-blank pixels, with forward starting at stored row
        // 0, the bottom.
        int calcV = 0;
        itsChecksum = null;

        if ((biHeight < width) || (biWidth == 0))
            return;

        int arrSize = biHeight / width;
        if ((biHeight % width) != 0)
            arrSize++;
        itsChecksum = new int[arrSize];

        int startY, endY, inc;
        if (forward)
        {
            startY = 0;
            endY = biHeight;
            inc = 1;
        }
        else
        {
            startY = biHeight - 1;
            endY = -1;
            inc = -1;
        }

        int M = 1;
        int count = 0;
        for (int y = startY; y != endY; y += inc)
        {
            // Check to see if we need to tick over to a new array slot
            if (count != 0)
            {
                if ((count % width) == 0)
                {
                    itsChecksum[((count / width) - 1)] = calcV;
                    calcV = 0;

                    M = 1;
                }
            }
            // Determine Left & Right Edge
            int tipIndex = y * itsAlignedWidth;
            // Start scanning in at the left
            int tipX = 0;
            for (tipX = 0; tipX < biWidth; tipX++)
            {
                if (itsData[tipIndex] != (byte)255)
                    break;
                tipIndex++;
            }

            if (tipX != biWidth)
            {
                int tailIndex = (y*itsAlignedWidth)+(biWidth-1);
                int tailX = biWidth - 1;
                for (tailX = biWidth - 1; tailX >= 0; tailX--)
                {
                    if (itsData[tailIndex] != (byte)255)
                        break;
                    tailIndex--;
                }
                CTWUtil.assert_(tailX >= 0);
                CTWUtil.assert_(tailX >= tipX);

                for (int x = tipX; x <= tailX; x++)
                {
                    calcV += M * (
                        itsData[(y * itsAlignedWidth) + x] + 129);
                    M *= 3;
                }
            }
            count++;
        }
        if (calcV != 0)
            itsChecksum[itsChecksum.length-1] = calcV;
    }

    //************************************************************
    //************************************************************
    public void Save(String filename)
    {
        // Writes the header fields, palette and itsData in the order InitBitmap reads them, after
        // first renaming the bitmap to filename; an IOException only sets itsFoundError and prints
        // nothing.
        try 
        {
            itsFilename = new String(filename);

            FileOutputStream out = new FileOutputStream(filename);
            EndianDataOutputStream dout = new EndianDataOutputStream(out);

            dout.writeEShort(bfType);
            dout.writeEInt(bfSize);
            dout.writeEShort(bfReserved1);
            dout.writeEShort(bfReserved2);
            dout.writeEInt(bfOffBits);

            dout.writeEInt(biSize);
            dout.writeEInt(biWidth);
            dout.writeEInt(biHeight);
            dout.writeEShort(biPlanes);
            dout.writeEShort(biBitCount);
            dout.writeEInt(biCompression);
            dout.writeEInt(biSizeImage);
            dout.writeEInt(biXPelsPerMeter);
            dout.writeEInt(biYPelsPerMeter);
            dout.writeEInt(biClrUsed);
            dout.writeEInt(biClrImportant);

            CTWUtil.assert_(biClrUsed == 256);
            CTWUtil.assert_(biPlanes == 1);

            for(int i = 0; i < biClrUsed; i++)
                dout.writeInt(itsPalette[i]);

            // Writes itsData whole, padding included, so the file holds itsAlignedWidth * biHeight
            // pixel bytes.
            dout.write(itsData);

            out.close();
        } 
        catch (IOException e) 
        {
            itsFoundError = true;
        }
    }

    public boolean ArePalettesEqual(CTWBitmap otherBmp)
    {
        // Compares 256 entries in order and stops at the first difference, so both palettes need
        // 256 entries.
        for (int i = 0; i < 256; i++)
        {
            if (otherBmp.itsPalette[i] != itsPalette[i])
            {
                return (false);
            }
        }
        return (true);
    }
}
