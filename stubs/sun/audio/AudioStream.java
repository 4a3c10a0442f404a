package sun.audio;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Stand-in for the JDK's removed sun.audio.AudioStream: an .au stream (header, then sound data)
 * that AudioPlayer plays. The header is read by AudioPlayer once it starts, since the writer may
 * not have written the data yet.
 */
public class AudioStream extends FilterInputStream {

    public AudioStream(InputStream in) {
        super(in);
    }
}
