/*
 * Stand-in for the JDK-internal sun.audio.AudioData, gone since Java 9: a sound's format and its
 * sample bytes, as AudioStream read them.
 */
package sun.audio;

import javax.sound.sampled.AudioFormat;

public class AudioData
{
	AudioFormat itsFormat;
	byte[] itsBytes;

	AudioData(AudioFormat theFormat, byte[] theBytes)
	{
		itsFormat = theFormat;
		itsBytes = theBytes;
	}
}
