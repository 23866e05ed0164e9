/*
 * Stand-in for the JDK-internal sun.audio.AudioStream, gone since Java 9: reads a whole sound file
 * (Sun .au here, or any other type javax.sound.sampled reads) into an AudioData.
 */
package sun.audio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioStream
{
	private AudioData itsData;

	public AudioStream(InputStream theStream) throws IOException
	{
		try
		{
			AudioInputStream theAudio = AudioSystem.getAudioInputStream(
				theStream.markSupported() ? theStream : new BufferedInputStream(theStream));
			itsData = new AudioData(theAudio.getFormat(), theAudio.readAllBytes());
		}
		catch (UnsupportedAudioFileException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	public AudioData getData()
	{
		return itsData;
	}
}
