/*
 * Keeps ints in a growable array where each push inserts at index 0, shifting older items up,
 * while pop and peek read the top index, so values leave in the order they arrived. Two stacks
 * save a read position and a repeat count, letting checkPtrForLooping rewind itsDataPtr and replay
 * popped values, since pop only moves the pointer and leaves the slots filled.
 */
package ctw.util;

import java.util.Stack;

// ----------------------------------------------------------------------------
//  Utility Class:  CTWQueue
//  A dynamically sizable stack of integers
// ----------------------------------------------------------------------------

public class CTWQueue
{
   String itsDebugName;
   
   /**
    * Index of the next value out; -1 means empty, and remaining() returns itsDataPtr + 1.
    */
   int itsDataPtr = -1;
   int itsDataSize;
   int itsGrowAmt;
   int[] itsData;
   
   /**
    * Each save pushes onto both stacks and each check pops the count, so the two stay in lockstep.
    */
   Stack itsSavedLoopPtr;
   Stack itsSavedLoopCount;
   
   // data size is how much info you start with
   // grow amt is how much more you get each time you run out
   
   public CTWQueue(int dataSize, int growAmt)
   {
      init(dataSize, growAmt);
   }

   public CTWQueue()
   {
      init(100, 100);
   }

   private void init(int dataSize, int growAmt)
   {
      CTWUtil.assert_(dataSize > 0);
      CTWUtil.assert_(growAmt > 0);

      itsDataPtr = -1;
      itsDataSize = dataSize;
      itsData = new int[itsDataSize];
      itsGrowAmt = growAmt;
      
      itsSavedLoopPtr = new Stack();
      itsSavedLoopCount = new Stack();
   }
   
   public void savePtrForLooping(int count)
   {
      CTWUtil.assert_(count > 0); 
      itsSavedLoopPtr.push(new Integer(itsDataPtr));
      itsSavedLoopCount.push(new Integer(count));
   }
   
   /**
    * With count 2, the first two calls rewind to the saved pointer and the third drops it, so the
    * saved stretch is read three times in all.
    */
   public void checkPtrForLooping()
   {
      int count = ((Integer) itsSavedLoopCount.pop()).intValue();
      if (count > 0)
      {
         itsSavedLoopCount.push(new Integer(count - 1));
         itsDataPtr = ((Integer) itsSavedLoopPtr.peek()).intValue();
      }
      else // don't loop any more
         itsSavedLoopPtr.pop();
   }
   
   public int pop()
   {
      // CTWUtil.assert_ only logs, so popping when empty goes on to index -1 and throws
      // ArrayIndexOutOfBoundsException.
      CTWUtil.assert_(itsDataPtr >= 0);
      CTWUtil.assert_(itsDataPtr < itsDataSize);
      return itsData[itsDataPtr--];
   }
   
   public int peek()
   {
      CTWUtil.assert_(itsDataPtr >= 0);
      CTWUtil.assert_(itsDataPtr < itsDataSize);
      return itsData[itsDataPtr];
   }
   
   public void push(int data)
   {
      CTWUtil.assert_(itsDataSize > itsDataPtr);
      shift(1);
      itsData[0] = data;
   }

   public void push(int data1, int data2)
   {
      CTWUtil.assert_(itsDataSize > itsDataPtr);
      shift(2);
      itsData[0] = data2;
      itsData[1] = data1;
   }
   
   public void push(int data1, int data2, int data3)
   {
      CTWUtil.assert_(itsDataSize > itsDataPtr);
      shift(3);
      itsData[0] = data3;
      itsData[1] = data2;
      itsData[2] = data1;
   }
   
   /**
    * Either order pops from min toward max: pushRange(3,5) stores [5,4,3] and pops 3,4,5, while
    * pushRange(5,3) stores [3,4,5] and pops 5,4,3.
    */
   public void pushRange(int min, int max)
   {
      if (max >= min)
      {
         int len = max - min + 1;
         CTWUtil.assert_(len > 0);
         CTWUtil.assert_(itsDataSize > itsDataPtr);
         shift(len);
         for (int i=0; i<len; i++)
            itsData[i] = max - i;
      }
      else
      {
         int len = min - max + 1;
         CTWUtil.assert_(len > 0);
         CTWUtil.assert_(itsDataSize > itsDataPtr);
         shift(len);
         for (int i=0; i<len; i++)
            itsData[i] = max + i;
      }
   }      
   
   public void push(int[] data)
   {
      push(data, data.length);
   }

   /**
    * Stored reversed so data[0] sits highest and pops first; only the first count elements are
    * used.
    */
   public void push(int[] data, int count)
   {
      CTWUtil.assert_(itsDataSize > itsDataPtr);
      shift(count);
      for (int i=0; i<count; i++)
         itsData[i] = data[count-i-1];
   }
   
   public void empty()
   {
      itsDataPtr = -1;
   }
   
   public int remaining()
   {
      return itsDataPtr + 1;
   }

   private void grow(int amount)
   {
      // first copy the data to a temp area
      int copy[] = new int[itsDataPtr+1];
      for (int i=0; i<=itsDataPtr; i++)
         copy[i] = itsData[i];
      // then make the extra space for it
      itsDataSize += amount;
      itsData = new int[itsDataSize];
      // finally copy the data back from the temp area
      for (int i=0; i<=itsDataPtr; i++)
         itsData[i] = copy[i];
   }
   
   /**
    * At size 100 with 100 items, shift(1) finds 100 <= 100 and grows by 1 + itsGrowAmt; moving
    * items back to front avoids overwriting any before it is copied.
    */
   private void shift(int amount)
   {
      if (itsDataSize <= (itsDataPtr + amount))
         grow(amount + itsGrowAmt);
      CTWUtil.assert_(itsDataSize > (itsDataPtr + amount));
      
      // first shift each item over, from back to front
      for (int i=itsDataPtr; i>=0; i--)
         itsData[i+amount] = itsData[i];
         
      // then update the data ptr
      itsDataPtr += amount;
   }
   

}
