/*
 * Stand-in for the JDK-internal sun.audio.AudioDataStream, gone since Java 9: reads the bytes of
 * an AudioData once.
 */
package sun.audio;

import java.io.ByteArrayInputStream;

public class AudioDataStream extends ByteArrayInputStream
{
	AudioData itsData;

	public AudioDataStream(AudioData theData)
	{
		super(theData.itsBytes);
		itsData = theData;
	}
}
