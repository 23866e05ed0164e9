/*
 * Loads short sounds and plays them through the sun.audio player, in two ways. The static Init
 * reads a zip archive, builds one clip from each entry whose name matches the name list, and
 * stores it at that name's index. Play and Stop then work by index and keep a record of the last
 * seven indexes played. A clip built from a file name starts a loader thread, which fetches the
 * data relative to the applet's code base and then notifies the observer. The play() method starts
 * another thread that waits on the same volatile fields until that load finishes or fails.
 */
package ctw.util;

import ctw.elmo.MuppetEngine;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import sun.audio.AudioData;
import sun.audio.AudioDataStream;
import sun.audio.AudioPlayer;
import sun.audio.AudioStream;
import sun.audio.ContinuousAudioDataStream;

public class CTWAudioClip
    implements Runnable, AudioClip
{

    /**
     * Must run before Play or Stop, which read the two static arrays it creates. Each clip goes at
     * the index of its name in theSoundFileNames, so every matched index must be below
     * theNumSounds. Names with no archive entry leave null slots, and Play skips those.
     */
    public static void Init(Applet theParentApplet, int theNumSounds, String theSoundFileNames[]) throws IOException
    {
        // A value of -1 marks an empty slot, and Stop skips any negative entry.
        theirSoundPlayHistory = new int[cSoundPlayHistorySize];
        for(int i = 0; i < cSoundPlayHistorySize; i++)
            theirSoundPlayHistory[i] = -1;

        DataInputStream aDataInputStream = CTWUtil.ReallyReadInData("elmosnd.zip");
        ZipInputStream aZipStream = new ZipInputStream(aDataInputStream);
        theirSoundData = new CTWAudioClip[theNumSounds];
        try
        {
            do
            {
                // The loop ends only when getNextEntry returns null at the end of the archive or
                // throws, which lands in the catch below.
                ZipEntry aZipEntry = aZipStream.getNextEntry();
                if(aZipEntry == null)
                    break;
                // The break at the end stops at the first matching name, so a later duplicate name
                // in the list keeps a null slot. A repeated archive entry replaces the earlier
                // clip.
                for(int i = 0; i < theSoundFileNames.length; i++)
                    if(theSoundFileNames[i] != null && theSoundFileNames[i].compareTo(aZipEntry.getName()) == 0)
                    {
                        // The buffer is sized from the entry's declared uncompressed size.
                        byte aFileData[] = new byte[(int)aZipEntry.getSize()];
                        // a zip stream may return fewer bytes per read than asked for
                        int aTotalRead = 0;
                        while(aTotalRead < aFileData.length)
                        {
                            int aRead = aZipStream.read(aFileData, aTotalRead, aFileData.length - aTotalRead);
                            // A read of -1 means the entry ended early, and any unfilled bytes
                            // stay zero.
                            if(aRead < 0)
                                break;
                            aTotalRead += aRead;
                        }
                        theirSoundData[i] = new CTWAudioClip(aFileData);
                        aFileData = null;
                        break;
                    }

            } while(true);
        }
        catch(IOException anIOException)
        {
            MuppetEngine.AdvanceGasGauge();
            if(CTWUtil.theirWantDebugInfo)
            {
                System.out.println("done loading sounds");
                if(CTWUtil.theirEngine != null)
                    CTWUtil.theirEngine.showStatus("done loading sounds");
            }
        }
    }

    /**
     * Builds a clip directly from bytes and starts no thread. If parsing fails, itsAudioData stays
     * null, so IsLoaded is false and Play skips this slot.
     */
    public CTWAudioClip(byte theFileData[])
    {
        // the data is at hand: there is nothing for a thread to load
        itsNeedToLoadSound.set(false);
        try
        {
            InputStream tempStream = new ByteArrayInputStream(theFileData, 0, theFileData.length);
            AudioStream temp = new AudioStream(tempStream);
            itsAudioData = temp.getData();
        }
        catch(IOException anIOException)
        {
            itsError = true;
            MuppetEngine.AdvanceGasGauge();
            if(CTWUtil.theirWantDebugInfo)
            {
                System.out.println("error loading sound");
                if(CTWUtil.theirEngine != null)
                    CTWUtil.theirEngine.showStatus("error loading sound");
            }
        }
    }

    /**
     * Each call wraps the shared data in a new stream, so the same sound can overlap itself, but
     * only the newest stream is kept for stopping. The history shifts left: [-1,…,-1,3] followed
     * by Play(5) gives [-1,…,3,5], and after seven plays the oldest index drops out.
     */
    public static void Play(int theSoundIndex)
    {
        if(theirSoundData[theSoundIndex] == null || theirSoundData[theSoundIndex].itsAudioData == null)
            return;
        theirSoundData[theSoundIndex].itsCurrentlyPlaying = new AudioDataStream(theirSoundData[theSoundIndex].itsAudioData);
        AudioPlayer.player.start(theirSoundData[theSoundIndex].itsCurrentlyPlaying);
        for(int i = 1; i < cSoundPlayHistorySize; i++)
            theirSoundPlayHistory[i - 1] = theirSoundPlayHistory[i];

        theirSoundPlayHistory[cSoundPlayHistorySize - 1] = theSoundIndex;
    }

    /**
     * Clears every history slot and stops the newest stream of each listed sound. A sound listed
     * twice is stopped twice through its single stream field.
     */
    public static void Stop()
    {
        for(int i = 0; i < cSoundPlayHistorySize; i++)
        {
            int aNumber = theirSoundPlayHistory[i];
            theirSoundPlayHistory[i] = -1;
            if(aNumber >= 0 && theirSoundData[aNumber].itsCurrentlyPlaying != null)
                AudioPlayer.player.stop(theirSoundData[aNumber].itsCurrentlyPlaying);
        }
    }

    /**
     * itsNeedToLoadSound starts true, so the started thread takes the load branch of run.
     */
    public CTWAudioClip(Applet theParentApplet, String theFileName, ImageObserver theImageObserver)
    {
        itsParentApplet = theParentApplet;
        itsFileName = new String(theFileName);
        itsImageObserver = theImageObserver;
        (new Thread(this, "Sound Loader")).start();
    }

    /**
     * Stays false while loading and after a failure, and turns true once data is stored by either
     * constructor.
     */
    public boolean IsLoaded()
    {
        return itsAudioData != null;
    }

    public boolean IsError()
    {
        return itsError;
    }

    public void play()
    {
        Thread aSoundThread = new Thread(this, "Sound Player");
        // The flag is set before start(), so the new thread sees it in run. Its load flag is
        // already cleared, so it only plays.
        itsNeedToPlaySound.set(true);
        aSoundThread.start();
    }

    /**
     * Halts the most recent play and loop streams of this clip only.
     */
    public void stop()
    {
        if(itsCurrentlyPlaying != null)
            AudioPlayer.player.stop(itsCurrentlyPlaying);
        if(itsCurrentlyLooping != null)
            AudioPlayer.player.stop(itsCurrentlyLooping);
    }

    public void loop()
    {
        MuppetEngine.AdvanceGasGauge();
        if(CTWUtil.theirWantDebugInfo)
        {
            System.out.println("NOT YET TESTED!!!!!!!!");
            if(CTWUtil.theirEngine != null)
                CTWUtil.theirEngine.showStatus("NOT YET TESTED!!!!!!!!");
        }
        if(itsAudioData == null)
        {
            itsNeedToPlaySound.set(true);
            return;
        } else
        {
            // A continuous stream repeats the data until stop() halts it.
            itsCurrentlyLooping = new ContinuousAudioDataStream(itsAudioData);
            AudioPlayer.player.start(itsCurrentlyLooping);
            return;
        }
    }

    /**
     * One method serves both the loader and player threads, picked by the two flags; each flag is
     * taken by one thread alone. The play branch runs first, so a player thread waits here until
     * another thread has stored itsAudioData or failed to.
     */
    public void run()
    {
        if(itsNeedToPlaySound.getAndSet(false))
        {
            // wait until the loader thread has the sound data, or has given up on it
            while(itsAudioData == null && !itsError) ;
            // If the data is still null after the wait, itsError was set, so nothing is played.
            if(itsAudioData != null)
            {
                itsCurrentlyPlaying = new AudioDataStream(itsAudioData);
                AudioPlayer.player.start(itsCurrentlyPlaying);
            }
        }
        if(itsNeedToLoadSound.getAndSet(false))
        {
            try
            {
                // The file name is resolved against the applet's code base, so a bare "a.au" is
                // fetched from beside the applet's classes.
                URL aURL = new URL(itsParentApplet.getCodeBase(), itsFileName);
                URLConnection aURLConnection = aURL.openConnection();
                DataInputStream aDataInputStream = new DataInputStream(new BufferedInputStream(aURLConnection.getInputStream()));
                // The content length is passed along, so the helper can read the whole body before
                // AudioStream parses it.
                aDataInputStream = CTWUtil.ReallyReadInData(aDataInputStream, aURLConnection.getContentLength());
                AudioStream aAudioStream = new AudioStream(new BufferedInputStream(aDataInputStream));
                // This volatile store releases any player thread spinning above and makes IsLoaded
                // true.
                itsAudioData = aAudioStream.getData();
            }
            catch(FileNotFoundException aFileNotFoundException)
            {
                MuppetEngine.AdvanceGasGauge();
                if(CTWUtil.theirWantDebugInfo)
                {
                    System.out.println("CTWAudioClip:  File not found");
                    if(CTWUtil.theirEngine != null)
                        CTWUtil.theirEngine.showStatus("CTWAudioClip:  File not found");
                }
                itsError = true;
            }
            catch(IOException anIOException)
            {
                MuppetEngine.AdvanceGasGauge();
                if(CTWUtil.theirWantDebugInfo)
                {
                    System.out.println("CTWAudioClip:  IOException");
                    if(CTWUtil.theirEngine != null)
                        CTWUtil.theirEngine.showStatus("CTWAudioClip:  IOException");
                }
                itsError = true;
            }
            // The observer is notified after both success and failure. Callers use IsError() to
            // tell the two apart.
            if(itsImageObserver != null)
                itsImageObserver.imageUpdate(null, ImageObserver.ALLBITS, 0, 0, 0, 0);
        }
    }

    Applet itsParentApplet;
    String itsFileName;
    /**
     * The byte-array constructor clears this flag, so only URL-built clips load in a thread.
     */
    AtomicBoolean itsNeedToLoadSound = new AtomicBoolean(true);
    /**
     * Volatile, so the spinning player thread sees the loader's store.
     */
    volatile AudioData itsAudioData;
    AudioDataStream itsCurrentlyPlaying;
    ContinuousAudioDataStream itsCurrentlyLooping;
    ImageObserver itsImageObserver;
    /**
     * Starts false and is set only by play() and loop().
     */
    AtomicBoolean itsNeedToPlaySound = new AtomicBoolean();
    volatile boolean itsError = false;
    /**
     * Indexed in the same way as the name list given to Init.
     */
    static CTWAudioClip theirSoundData[];
    /**
     * The number of recent plays that Stop can reach.
     */
    static final int cSoundPlayHistorySize = 7;
    static int theirSoundPlayHistory[];
}
