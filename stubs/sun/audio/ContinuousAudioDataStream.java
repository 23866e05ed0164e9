/*
 * Stand-in for the JDK-internal sun.audio.ContinuousAudioDataStream, gone since Java 9: reads the
 * bytes of an AudioData over and over, without end.
 */
package sun.audio;

public class ContinuousAudioDataStream extends AudioDataStream
{
	public ContinuousAudioDataStream(AudioData theData)
	{
		super(theData);
	}

	public synchronized int read(byte[] theBuffer, int theOffset, int theLength)
	{
		if (pos >= count && count > 0)
			pos = 0;
		return super.read(theBuffer, theOffset, theLength);
	}
}
