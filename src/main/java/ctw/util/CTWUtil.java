package ctw.util;

import ctw.elmo.MuppetEngine;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

// ----------------------------------------------------------------------------
//  Utility Class: CTWUtil
//  a collection of helpful functions that can be used by all other application
//  classes to help with servicing the world.
// ----------------------------------------------------------------------------

public class CTWUtil
{
   /**
    * When this is null, debug messages go only to the console.
    */
   public static Applet theirEngine    = null;
   public static boolean theirWantDebugInfo = false;
   private static int theirUpdateCount;

   // ---------------------------------------------------------------------------
   //  Standard Utility Functions
   // ---------------------------------------------------------------------------

   public static void assert_(boolean bIsTrue)
   {
      // Reports a failure and prints a stack trace but never throws, so the caller keeps running
      // past a false condition.
      if (!bIsTrue)
      {
         MuppetEngine.AdvanceGasGauge();
         if (theirWantDebugInfo)
         {
            System.out.println("### ASSERTION FAILED!!!");
            if (theirEngine != null)
               theirEngine.showStatus("### ASSERTION FAILED!!!");
         }
      
         try
         {
            // The exception is thrown and caught only to print the stack trace of this call.
            throw new Exception();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
   }
  
   // advances the gas gauge, and prints the message only if debugging
   public static void dprintf(String s)
   {
      MuppetEngine.AdvanceGasGauge();
      if (theirWantDebugInfo)
      {
         System.out.println(s);
         if (theirEngine != null)
            theirEngine.showStatus(s);
      }     
   }

   // base class version of a Windows Beep
   public static void Beep()
   {
   }

   // -----------------------------------------------------------------------
   //  Static IO Functions
   // -----------------------------------------------------------------------

   public static DataInputStream ReallyReadInData(String filename) throws IOException
   {
      // Resolves filename against the applet's code base, so theirEngine must be set. The whole
      // body is read into memory, sized from the content length. An IOException is passed on to
      // the caller.
      URL url = new URL(theirEngine.getCodeBase(), filename);
      URLConnection urlconn = url.openConnection();

      DataInputStream dis = new DataInputStream(new BufferedInputStream(urlconn.getInputStream()));

      dis = ReallyReadInData(dis, urlconn.getContentLength());

      return new DataInputStream(dis);
   }
   
   /**
    * Reads len bytes in blocks of at most 32768, then closes dis. With len 70000 and full reads,
    * the blocks are 32768, 32768 and 4464. A len of -1, a length the server did not give, reads
    * to the end; a stream that ends before len throws.
    */
   public static DataInputStream ReallyReadInData(DataInputStream dis, int len)
                             throws IOException
   {
      int nTotalCount = 0;
      int nBlockCount = 32768;
      byte [] buffer = len < 0 ? dis.readAllBytes() : new byte[len];
      if (len < 0)
         nTotalCount = len = buffer.length;
      
      MuppetEngine.AdvanceGasGauge();
      if (theirWantDebugInfo)
      {
         String szTmpBuff = "starting to read big data";
         System.out.println(szTmpBuff);
         if (theirEngine != null)
            theirEngine.showStatus(szTmpBuff);
      }
      
      while (nTotalCount < len)
      {
         if (nTotalCount + nBlockCount >= len)
            nBlockCount = len - nTotalCount;
            
         // read may return fewer bytes than asked for, so the loop goes on until the count reaches
         // len.
         int tmpCount = dis.read(buffer, nTotalCount, nBlockCount);
         if (tmpCount < 0)
            throw new IOException("stream ended after " + nTotalCount + " of " + len + " bytes");
         nTotalCount += tmpCount;
         
         MuppetEngine.AdvanceGasGauge();
      }
      
      MuppetEngine.AdvanceGasGauge();
      if (theirWantDebugInfo) 
      {
         String szTmpBuff = "read big data";
         System.out.println(szTmpBuff);
         if (theirEngine != null)
            theirEngine.showStatus(szTmpBuff);
      }
      
      String szTmpBuff = "read " + nTotalCount + " bytes";

      MuppetEngine.AdvanceGasGauge();
      if (theirWantDebugInfo)
      {
         System.out.println(szTmpBuff);
         if (theirEngine != null)
            theirEngine.showStatus(szTmpBuff);
      }
                
      dis.close();
      
      return new DataInputStream(new ByteArrayInputStream(buffer));
   }
   
   // ---------------------------------------------------------------------------
   //  Random Functions
   // ---------------------------------------------------------------------------

   public static int Random(int nMin, int nMax)
   {
      // Both ends are included: Random(1, 6) returns 1 to 6. The clamp keeps the result at most
      // nMax.
      assert_( nMin <= nMax );
      int nRand = nMin + (int)(Math.random() * (nMax - nMin + 1));
      if ( nRand > nMax )
         nRand = nMax;

      return(nRand);
   }

   // returns a random number between 0 and nMax - 1
   public static int Random(int nMax)
   {
      int nRand = 0;
      assert_(nMax > 0);

      nRand = (int)(Math.random() * nMax);
      return nRand;
   }

   /**
    * The array is only ever swapped, so the result is always a permutation of 0..nMax-1 after
    * 2*nMax random swaps. A swap may pair an item with itself. nMax 0 gives an empty array.
    */
   public static int [] RandomInts(int nMax)
   {
      int [] nInts = new int[nMax];
      
      for (int i = 0; i < nMax; i++)
         nInts[i] = i;
         
      for (int i = 0; i < (nMax*2); i++)
      {
         int x = (int)(Math.random() * nMax);
         int y = (int)(Math.random() * nMax);
         int swap = nInts[x];
         nInts[x] = nInts[y];
         nInts[y] = swap;
      }
      
      return nInts;
   }
   
   /**
    * nMustBeFirstInt must lie in 0..nAfterToMix-1 so the permutation holds it. It is swapped into
    * index 0 and the rest keep their shuffled order.
    */
   public static int [] NotSoRandomInts(int nMustBeFirstInt, int nAfterToMix)
   {
      assert_(nMustBeFirstInt < nAfterToMix && nMustBeFirstInt >= 0);

      int [] nInts;
      nInts = RandomInts(nAfterToMix);
      
      for (int i=0; i < nAfterToMix; i++)
      {
         if (nInts[i] == nMustBeFirstInt)
         {
            nInts[i] = nInts[0];
            nInts[0] = nMustBeFirstInt;
            break;
         }
      }
      
      assert_( nInts[0] == nMustBeFirstInt );
      return nInts;
   }

   /**
    * nChoice is 0..99, so 0 is never true and 100 is always true. A chance of 25 is true for 25 of
    * the 100 values.
    */
   public static boolean PercentChance(int nChance)
   {
      assert_(nChance >= 0 && nChance <= 100);

      int nChoice;
      boolean bSuccess = false;
      
      nChoice = (int)(Math.random() * 100);
      if (nChoice < nChance)
         bSuccess = true;
         
      return bSuccess;
   }
   
   // simple functions to make conversion between Boolean and int easy
   
   public static int booleanToInt(boolean b)
   {
      if (b == true)
         return 1;
      return 0;
   }
   
   /**
    * Any nonzero value, including a negative one, is true.
    */
   public static boolean intToBoolean(int n)
   {
      if (n == 0)
         return false;
      return true;
   }

   // we don't really care what chars are actually between the ints
   // so long as it isn't in a string (it is OK if there are other
   // numbers in the string, so long as they don't have any numeric chars
   // BETWEEN each other.  I.e. this works: "anyt^hing123(goes## " 12096 0
   public static int[] GetIntsFromString(String s, int nNumInts)
   {
      // Ints that are not found stay 0. A minus sign is not a digit, so "-4" yields 4. Digits
      // beyond int range throw NumberFormatException. With a"7"b12 x3 and nNumInts 2 the result is
      // 12, 3, since the 7 lies inside quotes.
      int           start = -1;
      int[]         li_int = new int[nNumInts];
      boolean       bInInt = false;
      boolean       bIsInString = false;

      char [] chars = s.toCharArray();
      
      // this can parse an unknown number of ints from a string.  Specify
      // the max number you expect to find though.
      int pos = 0;
      int x;
      // An int running up to the end of the string ends the loop with x past its slot.
      for (x=0; x<nNumInts && !bInInt; x++)
      {
         for (; pos<chars.length; pos++)
         {
            if (chars[pos] == '"')
               bIsInString = (bIsInString == false);
         
            if (!bIsInString && 
                chars[pos] >= '0' && chars[pos] <= '9')
            {
               start = pos;
               bInInt = true;
               break;
            }
         }
         
         for (; pos<chars.length; pos++)
         {
            if (chars[pos] < '0' || chars[pos] > '9')
            {
               li_int[x] = Integer.parseInt(s.substring(start, pos));
               bInInt = false;
               break;
            }
         }
      }
      
      // an int running up to the end of the string is still unparsed
      if (bInInt)
         li_int[x-1] = Integer.parseInt(s.substring(start, pos));
         
      return li_int;
   }
   
   /**
    * Returns the text between the first two quotes, or null when there are fewer than two. a"bc"d
    * gives bc, and a""b gives an empty string.
    */
   public static String GetQuotedStringFromString(String s)
   {
      int start = -1;
      char [] chars = s.toCharArray();
      
      // scan for start of string
      int x;
      for (x=0; x<chars.length; x++)
         if (chars[x] == '"')
         {
            start = x+1;
            break;
         }
       
      // scan for end of string
      for (x++; x<chars.length; x++)
         if (chars[x] == '"')
         {
            return s.substring(start, x);
         }    
         
      return null;
   }

   // Resizes an array
   public static int[] GrowArray(int[] original, int amount)
   {
      // amount is the new total length, not the increase, and must be at least original.length.
      // Extra slots are 0.
      int[] grown = new int[amount];
      for (int i = 0; i < original.length; i++)
         grown[i] = original[i];

      return grown;
   }

   // Converts a Vector of Vectors of Integers to a 2D integer array.
   public static int[][] ConvertTo2DIntVector(Vector v)
   {
      // Rows may differ in length. If an element is not a Vector, or a row item is not an Integer,
      // the failure is reported and null is returned.
      try
      {
         int[][] ret = new int[v.size()][];
         for (int i = 0; i < ret.length; i++)
         {
            Vector input = (Vector) v.elementAt(i);
            ret[i] = new int[input.size()];
            for (int j = 0; j < ret[i].length; j++)
               ret[i][j] = ((Integer) input.elementAt(j)).intValue();
         }

         return ret;
      }
      catch (ClassCastException e)
      {
         String s = "Got bad cast:  " + e.getMessage();
         MuppetEngine.AdvanceGasGauge();
         if (theirWantDebugInfo)
         {
            System.out.println(s);
            if (theirEngine != null)
               theirEngine.showStatus(s);
         }     
                 
         return null;
      }  
   }  

   /**
    * An optional sign is accepted. Values outside int range count as not an int.
    */
   public static boolean IsInt(String s)
   {
      try
      {
         Integer.parseInt(s);
      }
      catch (NumberFormatException fe)
      {
         return false;
      }
      
      return true;
   }
   
   /**
    * Only the first token counts, split on newline, carriage return, tab, comma, space and slash.
    * "12/5" is true and "x 12" is false.
    */
   public static boolean StartsWithInt(String s)
   {
      StringTokenizer st = new StringTokenizer(s, "\n\r\t, /", false);
      if (!st.hasMoreTokens())
         return false;
         
      String res = st.nextToken();      
      if (res == null)
         return false;
      
      try
      {
         Integer.parseInt(res);
      }
      catch (NumberFormatException e)
      {
         return false;
      }
      
      return true;
   }

   // ---------------------------------------------------------------------------
   //  Point Functions
   // ---------------------------------------------------------------------------

   public static int Distance(Point pt1, Point pt2)
   {
      // Euclidean distance truncated toward zero: (0,0) to (3,4) is 5, and (0,0) to (1,1) is 1.
      return ((int)Math.sqrt((pt1.x - pt2.x) * (pt1.x - pt2.x)
                           + (pt1.y - pt2.y) * (pt1.y - pt2.y)));
   }
   
   // ---------------------------------------------------------------------------
   //  int Vector Functions
   // ---------------------------------------------------------------------------
   
   // adds the three arrays and returns one big array.
   public static int[] AddIntVectors(int [] nInts1, int [] nInts2, int [] nInts3)
   {
      // Order is kept: all of nInts1, then nInts2, then nInts3.
      int [] nBigInts = new int[nInts1.length + nInts2.length + nInts3.length];
      
      int nIndex = 0;
      
      for (int i=0; i<nInts1.length; i++)
         nBigInts[nIndex++] = nInts1[i];

      for (int i=0; i<nInts2.length; i++)
         nBigInts[nIndex++] = nInts2[i];

      for (int i=0; i<nInts3.length; i++)
         nBigInts[nIndex++] = nInts3[i];
         
      return nBigInts;
   }
   
   // frame a rect
   public static void FrameRect(Graphics dc, int border, Rectangle rect)
   {
      // TOP
      Rectangle drawRect = new Rectangle(rect.x, rect.y, rect.width, rect.height);
      drawRect.height = border;
      dc.fillRect(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
   
      // BOTTOM
      drawRect = new Rectangle(rect.x, rect.y, rect.width, rect.height);
      // The strips lie inside rect and overlap at the corners. With rect (0,0,10,10) and border 2,
      // the bottom strip covers y 8 and 9, and the right strip covers x 8 and 9.
      drawRect.y += drawRect.height-border;
      drawRect.height = border;
      dc.fillRect(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
   
      // LEFT
      drawRect = new Rectangle(rect.x, rect.y, rect.width, rect.height);
      drawRect.width = border;
      dc.fillRect(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
   
      // RIGHT
      drawRect = new Rectangle(rect.x, rect.y, rect.width, rect.height);
      drawRect.x += drawRect.width-border;
      drawRect.width = border;
      dc.fillRect(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
   }   
}
