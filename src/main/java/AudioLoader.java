/*
 * Loads audio on a separate lowest-priority thread, fetching each named file from the "audio/"
 * folder under the applet's code base into arrays sized in the constructor. run loads the first
 * sample, then every clip, then the remaining samples. Other threads can poll progress through the
 * two percent methods, which count filled slots, and through the done flag, which is set after
 * every name has been tried.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.io.BufferedInputStream;
import java.net.URL;

public class AudioLoader extends Thread
{

    public Applet applet;
    public String sampleNames[];
    public String clipNames[];
    public AudioSample samples[];
    public AudioClip clips[];
    public boolean done;

    /**
     * Rounded percent of sample slots that are filled: 3 of 4 gives 75. A failed load leaves its
     * slot null, so it never counts. An empty name array gives 0, because Math.round turns 0/0
     * into 0.
     */
    public int samplesLoadedPercent()
    {
        if(sampleNames == null)
            return 0;
        int loaded = 0;
        for(int i = 0; i < samples.length; i++)
            if(samples[i] != null)
                loaded++;

        return (int)Math.round((loaded * 100D) / sampleNames.length);
    }

    public int clipsLoadedPercent()
    {
        if(clipNames == null)
            return 0;
        int loaded = 0;
        for(int i = 0; i < clips.length; i++)
            if(clips[i] != null)
                loaded++;

        return (int)Math.round((loaded * 100D) / clipNames.length);
    }

    private AudioClip loadClip(String filename)
    {
        AudioClip clip = applet.getAudioClip(applet.getCodeBase(), "audio/" + filename);
        clip.play();
        clip.stop();
        return clip;
    }

    /**
     * Returns null after printing a message when the URL, the stream or the AudioSample
     * construction throws, so the samples array can hold null slots.
     */
    private AudioSample loadSample(String filename)
    {
        AudioSample sample = null;
        try
        {
            URL url = new URL(applet.getCodeBase(), "audio/" + filename);
            sample = new AudioSample(new BufferedInputStream(url.openStream()));
        }
        catch(Exception exception)
        {
            System.err.println("Could not load " + filename);
        }
        return sample;
    }

    public void run()
    {
        if(sampleNames != null)
            samples[0] = loadSample(sampleNames[0]);
        if(clipNames != null)
        {
            for(int i = 0; i < clipNames.length; i++)
                clips[i] = loadClip(clipNames[i]);

        }
        if(sampleNames != null)
        {
            for(int i = 1; i < sampleNames.length; i++)
                samples[i] = loadSample(sampleNames[i]);

        }
        done = true;
        Thread.currentThread().stop();
    }

    public AudioLoader(String sampleNames[], String clipNames[], Applet applet)
    {
        this.applet = applet;
        this.sampleNames = sampleNames;
        this.clipNames = clipNames;
        if(sampleNames != null)
            samples = new AudioSample[sampleNames.length];
        if(clipNames != null)
            clips = new AudioClip[clipNames.length];
        setPriority(Thread.MIN_PRIORITY);
    }
}
