/*
 * Writes the compact binary forms that CTWDataInputStream reads back: run-length short and
 * rectangle arrays, sparse short arrays, nullable rectangles and points, and byte-length strings.
 * Runs are capped at 255 so their lengths fit one byte offset by 128, and null rectangles and
 * points become an x of 0x8000. Rectangles wider or taller than 255 are cut down and reported
 * before writing.
 */
package ctw.elmo;

import ctw.util.CTWUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class CTWDataOutputStream extends DataOutputStream
{
    CTWDataOutputStream(OutputStream out)
    {
        super(out);
    }

    /**
     * Runs of equal values become a length byte (length + 128) and a short value; the j < i + 0xFF
     * bound caps runs at 255 so the length fits. {7, 7, 7, 2} is written as 4, (3, 7), (1, 2).
     */
    public void writeRLEShortArray(int[] anArray) throws IOException
    {
        writeShort(anArray.length);
        for (int i = 0; i < anArray.length; i++)
        {
            int theFillLength = 1,
                    theFillValue = anArray[i];
            for (int j = i + 1;
                 j < anArray.length && (j < i + 0xFF) && anArray[j] == theFillValue;
                 j++)
            {
                theFillLength++;
            }
            i = i + theFillLength - 1;
            writeByte(theFillLength - (byte) 0x80);
            writeShort(theFillValue);
        }
    }

    public void writeRLERectArray(Rectangle[] aRectArray) throws IOException
    {
        writeShort(aRectArray.length);
        for (int i = 0; i < aRectArray.length; i++)
        {
            int theFillLength = 1;
            Rectangle theSpecialRect = aRectArray[i];
            for (int j = i + 1; j < aRectArray.length && (j < i + 0xFF); j++)
            {
                Rectangle theSpecialRect2 = aRectArray[j];
                // Null-aware match: two nulls extend a run, a null next to a rectangle ends it,
                // and two rectangles match when equals finds the same position and size.
                if ((theSpecialRect2 == null || theSpecialRect == null) ?
                        theSpecialRect2 != theSpecialRect :
                        !aRectArray[j].equals(theSpecialRect))
                    break;
                theFillLength++;
            }

            i = i + theFillLength - 1;
            writeByte(theFillLength - (byte) 0x80);
            writeRect(theSpecialRect);
        }
    }

    /**
     * Uses element 0 as the fill value, so the array must not be empty; {5, 5, 9, 5} becomes 4, 5,
     * (2, 9), -1, with only entries that differ from element 0 written.
     */
    public void writeSparseShortArray(int[] anArray) throws IOException
    {
        int theFillValue = anArray[0];
        writeShort(anArray.length);
        writeShort(theFillValue);

        for (int i = 0; i < anArray.length; i++)
        {
            if (anArray[i] != theFillValue)
            {
                writeShort(i);
                writeShort(anArray[i]);
            }
        }
        writeShort(-1);
    }

    public void writeSparseStringArray(String[] aStringArray) throws IOException
    {
    }

    /**
     * A null rectangle is written as x 0x8000, the flag readRect treats as null; x 0 is a place on
     * the stage.
     */
    public void writeRect(Rectangle aRect) throws IOException
    {
        if (aRect == null)
        {
            writeChar(0x8000);
            return;
        }

        CTWUtil.assert_(aRect.width >= 0 && aRect.height < 0x100);

        // Sizes over 255 are cut to 255 on the caller's own Rectangle before writing, and with
        // debug info on the message is printed and shown.
        if (aRect.width > 0xFF)
        {
            aRect.width = 0xFF;
            String theMessage = "Rect too wide:  " + aRect.toString();
            MuppetEngine.AdvanceGasGauge();
            if (CTWUtil.theirWantDebugInfo)
            {
                System.out.println(theMessage);
                if (CTWUtil.theirEngine != null)
                    CTWUtil.theirEngine.showStatus(theMessage);
            }
        }
        if (aRect.height > 0xFF)
        {
            aRect.height = 0xFF;
            String theMessage = "Rect too hight:  " + aRect.toString();
            MuppetEngine.AdvanceGasGauge();
            if (CTWUtil.theirWantDebugInfo)
            {
                System.out.println(theMessage);
                if (CTWUtil.theirEngine != null)
                    CTWUtil.theirEngine.showStatus(theMessage);
            }
        }
        // writeChar keeps the low 16 bits, which readShort reads back as a signed value.
        writeChar(aRect.x);
        writeChar(aRect.y);
        writeByte(aRect.width - (byte) 0x80);
        writeByte(aRect.height - (byte) 0x80);
    }

    public void writePoint(Point aPoint) throws IOException
    {
        if (aPoint == null)
        {
            writeChar(0x8000);
            return;
        }
        writeChar(aPoint.x);
        writeChar(aPoint.y);
    }

    public void writeShortString(String aString) throws IOException
    {
        if (aString == null)
        {
            writeByte(0);
            return;
        }

        // A one-byte length, then only the low eight bits of each char.
        writeByte(aString.length());
        for (int i = 0; i < aString.length(); i++)
            writeByte(aString.charAt(i));
    }
}
