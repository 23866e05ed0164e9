/*
 * Stand-in for the JDK-internal sun.audio.AudioPlayer, gone since Java 9: plays each started
 * stream on a line of its own, in the background, until the stream ends or is stopped. Where the
 * machine has no sound device, start plays nothing.
 */
package sun.audio;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer
{
	public static final AudioPlayer player = new AudioPlayer();

	private final Set<InputStream> itsPlaying = Collections.synchronizedSet(new HashSet<InputStream>());

	public void start(final InputStream theStream)
	{
		itsPlaying.add(theStream);
		new Thread("Audio Player")
		{
			public void run()
			{
				Play(theStream);
				itsPlaying.remove(theStream);
			}
		}.start();
	}

	public void stop(InputStream theStream)
	{
		itsPlaying.remove(theStream);
	}

	private void Play(InputStream theStream)
	{
		try
		{
			AudioData theData = ((AudioDataStream)theStream).itsData;
			SourceDataLine theLine = AudioSystem.getSourceDataLine(theData.itsFormat);
			theLine.open(theData.itsFormat);
			theLine.start();
			byte[] theBuffer = new byte[1024];
			int theCount;
			while (itsPlaying.contains(theStream) && (theCount = theStream.read(theBuffer)) > 0)
				theLine.write(theBuffer, 0, theCount);
			if (itsPlaying.contains(theStream))
				theLine.drain();
			theLine.close();
		}
		catch (Exception e)
		{
			// no sound device, or a format it cannot play: the sound is not heard
		}
	}
}
