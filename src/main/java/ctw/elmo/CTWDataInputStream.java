/*
 * Reads back the compact binary forms that CTWDataOutputStream writes: sparse and run-length short
 * arrays, run-length rectangle arrays, nullable rectangles and points, and byte-length strings.
 * Run lengths, widths and heights are single bytes offset by 128, and an x of 0x8000 marks null.
 * Each call consumes exactly one encoded item, so callers read items in the same order they were
 * written.
 */
package ctw.elmo;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class CTWDataInputStream extends DataInputStream
{
    CTWDataInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * Format is count, fill value, then index/value pairs ending at index -1; count 4, fill 0 and
     * the pair (2, 9) give {0, 0, 9, 0}.
     */
    public int[] readSparseShortArray() throws IOException
    {
        int theNumElements = readShort();
        int theFillValue = readShort();
        int[] anArray = new int[theNumElements];
        for (int i = 0; i < theNumElements; i++)
            anArray[i] = theFillValue;
        int theCurElement;
        while ((theCurElement = readShort()) != -1)
        {
            anArray[theCurElement] = readShort();
        }
        return anArray;
    }

    public int[] readRLEShortArray() throws IOException
    {
        int theNumElements = readShort();
        int[] anArray = new int[theNumElements];
        // Each run is a length byte then a short value; a length byte of -125 reads as 3 and fills
        // three slots, and the loop index then jumps past them.
        for (int i = 0; i < anArray.length; i++)
        {
            // run lengths are stored as signed bytes offset by -128
            int theFillLength = readByte() - (byte) 0x80;
            int theFillValue = readShort();
            for (int j = i; j < i + theFillLength; j++)
            {
                anArray[j] = theFillValue;
            }
            i = i + theFillLength - 1;
        }
        return anArray;
    }

    public Rectangle[] readRLERectArray() throws IOException
    {
        int theNumElements = readShort();
        Rectangle[] aRectArray = new Rectangle[theNumElements];

        for (int i = 0; i < aRectArray.length; i++)
        {
            int theFillLength = readByte() - (byte) 0x80;
            // Every slot in a run gets its own Rectangle copy, so changing one entry later leaves
            // the rest of its run alone.
            Rectangle theSpecialRect = readRect();
            for (int j = i; j < i + theFillLength; j++)
            {
                if (theSpecialRect == null)
                    aRectArray[j] = null;
                else
                    aRectArray[j] = new Rectangle(theSpecialRect.x, theSpecialRect.y, theSpecialRect.width, theSpecialRect.height);
            }
            i = i + theFillLength - 1;
        }
        return aRectArray;
    }

    public Rectangle readRect() throws IOException
    {
        Rectangle aNewRect;
        int theLeftOrFlag;
        // An x of 0x8000 marks null, so a rectangle at x 0 reads back as itself.
        if ((theLeftOrFlag = readShort()) == (short) 0x8000)
        {
            return null;
        }
        else
        {
            aNewRect = new Rectangle();
            aNewRect.x = theLeftOrFlag;
            aNewRect.y = readShort();
            // Width and height come back in 0..255: a stored byte of -128 is 0 and 127 is 255.
            aNewRect.width = readByte() - (byte) 0x80;
            aNewRect.height = readByte() - (byte) 0x80;
            return aNewRect;
        }
    }

    public Point readPoint() throws IOException
    {
        Point aNewPoint;
        int theXOrFlag;
        if ((theXOrFlag = readShort()) == (short) 0x8000)
        {
            return null;
        }
        aNewPoint = new Point(0, 0);
        aNewPoint.x = theXOrFlag;
        aNewPoint.y = readShort();
        return aNewPoint;
    }

    /**
     * Length byte then one byte per char; a zero length, which the writer uses for both null and
     * empty strings, returns null.
     */
    public String readShortString() throws IOException
    {
        byte theStrLen = readByte();

        if (theStrLen == 0)
            return null;

        byte[] aTempString = new byte[theStrLen];
        for (int i = 0; i < aTempString.length; i++)
            aTempString[i] = readByte();
        // This constructor turns each byte into one char with a high byte of 0.
        return new String(aTempString, 0);
    }
}
