package sun.audio;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for the JDK's removed sun.audio.AudioPlayer: plays each started .au stream on a thread
 * of its own through javax.sound.sampled. Without an audio line the stream is read at its own
 * rate and dropped, so its writer keeps pace.
 */
public class AudioPlayer {

    public static final AudioPlayer player = new AudioPlayer();

    private final Map<InputStream, Thread> playing = new HashMap<>();

    public synchronized void start(InputStream stream) {
        Thread thread = new Thread(() -> play(stream), "AudioPlayer");
        thread.setDaemon(true);
        playing.put(stream, thread);
        thread.start();
    }

    /** Ends the stream's playback; null or a stream not playing is ignored. */
    public synchronized void stop(InputStream stream) {
        Thread thread = playing.remove(stream);
        if (thread != null)
            thread.interrupt();
    }

    private void play(InputStream stream) {
        SourceDataLine line = null;
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
            AudioFormat format = in.getFormat();
            // Bytes a second of the stream as stored, 8012 for 8-bit mono at 8012 Hz.
            int rate = Math.round(format.getFrameRate()) * format.getFrameSize();
            try {
                AudioInputStream pcm = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, in);
                line = AudioSystem.getSourceDataLine(pcm.getFormat());
                line.open(pcm.getFormat());
                line.start();
                in = pcm;
            } catch (Exception e) {
                line = null;
            }
            // A tenth of a second as stored (800 bytes), a whole number of 16-bit frames.
            byte[] buffer = new byte[rate / 10 & ~3];
            Thread self = Thread.currentThread();
            long due = System.nanoTime();
            for (int n; !self.isInterrupted() && (n = in.read(buffer)) > 0; ) {
                if (line != null)
                    line.write(buffer, 0, n);
                else {
                    // Waits until the bytes read so far are due, so overshoots do not add up; a
                    // reader held up for long by its writer catches up at most a tenth of a second.
                    due = Math.max(due, System.nanoTime() - 100_000_000L) + n * 1_000_000_000L / rate;
                    LockSupport.parkNanos(due - System.nanoTime());
                }
            }
        } catch (Exception e) {
            // Interrupted by stop, or the stream ended or was not an .au stream.
        } finally {
            if (line != null)
                line.close();
        }
    }
}
