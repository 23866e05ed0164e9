package ctw.util;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class CTWBufferedReader extends BufferedReader
{
    public CTWBufferedReader(Reader rdr)
    {
        super(rdr);
    }

    // Returns the text starting three characters past the first colon,
    //  without the last character of the line, or null if there is no colon.
    public String ReadStringInLine() throws IOException
    {
        String str = readLine();

        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] == ':')
                return (str.substring(i + 3, chars.length-1));
        }
        return (null);
    }
    public int ReadIntInLine() throws IOException
    {
        String str = readLine();

        char[] chars = str.toCharArray();
        int i;
        for (i = 0; i < chars.length; i++)
        {
            if ((chars[i] >= '0') && (chars[i] <= '9'))
                break;
        }
        if (i == chars.length)
            return (-1);

        // Parsing runs from the first digit to just before the last character, so "Count: 42;"
        // gives 42. A minus sign is skipped. Anything after the number other than one final
        // character makes parseInt throw.
        return (Integer.parseInt(str.substring(i, chars.length-1)));
    }
    public int ReadIntInLine(int ch) throws IOException
    {
        String str = readLine();

        char[] chars = str.toCharArray();
        int i;
        for (i = 0; i < chars.length; i++)
        {
            if (chars[i] == ch)
                break;
        }
        // Digits are searched for only from the first ch onward. Without ch the result is -1.
        for (; i < chars.length; i++)
        {
            if ((chars[i] >= '0') && (chars[i] <= '9'))
                break;
        }
        if (i == chars.length)
            return (-1);

        return (Integer.parseInt(str.substring(i, chars.length-1)));
    }

    // Reads a rectangle written somewhere in the line as
    //  (left, top, right, bottom), each value followed by a comma and a
    //  space except the last, which is followed by a right parenthesis.
    public Rectangle ReadRectInLine() throws IOException
    {
        String line;
        String rect = null;
        int i, j;
        Rectangle theRect = new Rectangle();

        line = readLine();
        char[] rectCharArray = line.toCharArray();
        for (int z = 0; z < rectCharArray.length; z++)
        {
            if (rectCharArray[z] == '(')
            {
                // The line's last character is dropped, so at least one character must follow ')'.
                rect = line.substring(z, line.length()-1);
                break;
            }
        }
        if (rect == null)
            return (null);

        i = rect.indexOf('(');
        j = rect.indexOf(',');
        theRect.x = Integer.parseInt(rect.substring(i+1, j));

        i = j;
        i += 2;
        j = rect.indexOf(',', i);
        theRect.y = Integer.parseInt(rect.substring(i, j));

        i = j;
        i += 2;
        j = rect.indexOf(',', i);
        // The line holds corners, so width and height are differences. (10, 20, 50, 80) gives
        // width 40 and height 60.
        theRect.width = Integer.parseInt(rect.substring(i, j)) - theRect.x;

        i = j;
        i += 2;
        j = rect.indexOf(')', i);
        theRect.height = Integer.parseInt(rect.substring(i, j)) - theRect.y;

        return (theRect);
    }
}
