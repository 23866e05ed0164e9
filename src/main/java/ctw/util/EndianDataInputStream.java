package ctw.util;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

// ----------------------------------------------------------------------------
//  Utility Class:  EndianDataInputStream
// ----------------------------------------------------------------------------

class EndianDataInputStream extends DataInputStream
{
   EndianDataInputStream(FileInputStream fis)
   {
      super(fis);
   }
   
   /**
    * Bytes come lowest first, so 01 02 00 00 reads as 513. A last byte of 0x80 or more gives a
    * negative int. End of stream throws EOFException.
    */
   public int readEInt() throws IOException
   {
      // read the stored int in character by character
      int ch1 = readUnsignedByte();
      int ch2 = readUnsignedByte();
      int ch3 = readUnsignedByte();
      int ch4 = readUnsignedByte();
      
      // now turn them into the int value they really are
      return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1));
   }
   
   /**
    * Not sign-extended: FF FF reads as 65535, not -1.
    */
   public int readEShort() throws IOException
   {
      // read the stored short in character by character
      int ch1 = readUnsignedByte();
      int ch2 = readUnsignedByte();
      
      // now turn them into the short value they really are
      return ((ch2 << 8) + (ch1));
   }
}
