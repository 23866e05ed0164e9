/*
 * Writes ints and shorts low byte first, the order that EndianDataInputStream's readEInt and
 * readEShort read back.
 */
package ctw.util;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// ----------------------------------------------------------------------------
//  Utility Class:  EndianDataOutputStream
// ----------------------------------------------------------------------------

class EndianDataOutputStream extends DataOutputStream
{
   EndianDataOutputStream(FileOutputStream fos)
   {
      super(fos);
   }
   
   public void writeEInt(int value) throws IOException
   {
      // write the int with the lowest byte first (little-endian order)
      int ch1 = value & 0x000000ff;
      // For 0x01020304 the bytes go out as 0x04, 0x03, 0x02, 0x01.
      int ch2 = (value >> 8) & 0x000000ff;
      int ch3 = (value >> 16) & 0x000000ff;
      int ch4 = (value >> 24) & 0x000000ff;
      
      writeByte(ch1);
      writeByte(ch2);
      writeByte(ch3);
      writeByte(ch4);
   }
   
   /**
    * Only the low 16 bits are kept, so 0x12345 is written as 0x45 then 0x23.
    */
   public void writeEShort(int value) throws IOException
   {
      int ch1 = value & 0x000000ff;
      int ch2 = (value >> 8) & 0x000000ff;
      
      writeByte(ch1);
      writeByte(ch2);
   }
}
