/*
 * Builds 256-by-256 PixelBuffer textures from an image under images/ in the applet's code base.
 * The constructor fills each buffer with a grey grid and starts a MediaTracker on the image and,
 * when alpha mapped, its mask. processTextures is then polled. Once loading is done, it copies the
 * image into every buffer and tints the copies using the mask and the colorMask parameter. The
 * static game fields are plain strings that saveData sends as query parameters in one request.
 */
import java.applet.Applet;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

public class TextureLoader {

    public static String a_game_title = "";

    public static String a_portal_id = "";


    public String imageName;

    public PixelBuffer[] textures;

    public Image image, maskImage;

    public MediaTracker tracker;

    public Applet applet;

    public static String a_game_user_id = "";

    public static String a_game_username = "";


    public static String game_score_from_the_applet = "";

    public static String a_game_id = "";


    /**
     * When alphaMapped is set, the name must contain a '.', since the mask name is cut at the
     * last dot; without one, substring throws.
     */
    public TextureLoader(String imageName, Applet applet, boolean alphaMapped) {

        this.imageName = imageName;
        this.applet = applet;
        // An alpha-mapped loader makes four buffers, one per colorMask tint; otherwise it makes
        // one.
        if (alphaMapped)
            textures = new PixelBuffer[4];
        else
            textures = new PixelBuffer[1];
        for (int i = 0; i < textures.length; i++) {
            textures[i] = new PixelBuffer(256, 256);

            textures[i].label = imageName;
            int[] pixels = textures[i].getPixels();

            int counter = 0;
            int col;
            // The grey level comes from the product of the name's character codes, wrapping on
            // overflow, so each name gets a fixed level from 64 to 191. Example: "a" (code 97)
            // gives 97 / 2 + 64 = 112, i.e. 0x707070.
            int n = 1;
            for (int i1 = 0; i1 < imageName.length(); i1++)
                n *= imageName.charAt(i1);
            col = (n & 0xff) / 2 + 64;
            col = col << 16 | col << 8 | col;
            // Placeholder grid shown until the image has loaded
            for (int j2 = 0; j2 < 256; j2++) {
                for (int i2 = 0; i2 < 256; i2++) {
                    // Every tenth row and column is black, starting at 0, so lines fall at 0, 10,
                    // ..., 250.
                    if ((i2 % 10 == 0) || (j2 % 10 == 0)) {
                        pixels[counter++] = 0;
                    } else {
                        pixels[counter++] = col;
                    }
                }
            }
        }

        // Begin loading the image
        tracker = new MediaTracker(applet);


        image = applet.getImage(applet.getCodeBase(), "images/" + this.imageName);
        if (alphaMapped) {
            // The extension is swapped for _a.gif, e.g. wall.png becomes wall_a.gif.
            String alphaImageName = this.imageName.substring(0, this.imageName.lastIndexOf('.')) + "_a.gif";
            maskImage = applet.getImage(applet.getCodeBase(), "images/" + alphaImageName);
            tracker.addImage(maskImage, 0);
        }
        // Both images share ID 0, so checkAll covers them together.
        tracker.addImage(image, 0);

    }

    /**
     * Returns true only on a call after the textures were built, since building clears tracker;
     * the call that builds them still returns false. Load errors are printed, and MediaTracker
     * still counts errored images as done.
     */
    public boolean processTextures() {
        if (tracker == null) {
            return true;
        }
        if (tracker.isErrorAny()) {
            System.err.println("Could not read texture: " + imageName);
        }

        // Once the images are loaded, build the textures from them
        if (tracker.checkAll(true)) {
            tracker = null;

            // This buffer must hold at least 65536 pixels, the length copied into each texture.
            PixelBuffer imageBuffer = new PixelBuffer(this.image, this.applet);


            this.image = null;

            int[] alphamask = null;

            // Determine alphamask (only if > 1 texture is needed)
            if (this.textures.length > 1) {
                alphamask = new PixelBuffer(this.maskImage, this.applet).getPixels();

                // Keep only the lowest color component of the mask
                for (int i = 0; i < alphamask.length; i++) {
                    // Only the lowest byte, the blue channel, decides: 0 means tint, anything else
                    // keeps the image pixel.
                    alphamask[i] = alphamask[i] & 0xff;
                }
                this.maskImage = null;
            }

            // Read before the texture count is checked, so colorMask must be present even for one
            // texture. Tinting takes one hex token per texture, four in all.
            StringTokenizer tokenizer = new StringTokenizer(this.applet.getParameter("colorMask"));

            // Loop over all textures needed and create each one
            for (int counter = 0; counter < this.textures.length; counter++) {
                System.arraycopy(imageBuffer.getPixels(), 0, this.textures[counter].getPixels(), 0, this.textures[counter].getPixels().length);

                // If more than one texture, use the alpha mask and
                // the color from the "colorMask" parameter
                if (this.textures.length > 1) {
                    int[] texturePixels = this.textures[counter].getPixels();
                    int tint = Integer.parseInt(tokenizer.nextToken(), 16);
                    int tintR = tint >> 16 & 0xff;
                    int tintG = tint >> 8 & 0xff;
                    int tintB = tint >> 0 & 0xff;

                    for (int pos = texturePixels.length - 1; pos >= 0; pos--) {
                        // If pixel is black in alphamask then tint the texture
                        // with the mask color
                        if (alphamask[pos] == 0) {
                            // Example: pixel 0x306090 averages to gray 96; with tint FF8000 this
                            // gives r 96, g 96*128/255 = 48 and b 0, so 0x603000.
                            int pixel = texturePixels[pos];
                            int r1 = pixel >> 16 & 0xff;
                            int g1 = pixel >> 8 & 0xff;
                            int b1 = pixel >> 0 & 0xff;

                            // Convert to gray
                            int gray = (r1 + g1 + b1) / 3;

                            // Colorize to texture specified
                            r1 = gray * tintR / 255;
                            g1 = gray * tintG / 255;
                            b1 = gray * tintB / 255;

                            // Combine to single pixel
                            pixel = r1 << 16 | g1 << 8 | b1 << 0;
                            texturePixels[pos] = pixel;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * The score is cleared before connecting, so a failed request still drops it. Any error,
     * including a network failure, is printed and swallowed.
     */
    public static void saveData() {

        String response = "";
        try {
            // Create a URLConnection object for a URL
            URL url = new URL("http://scores.example/servlet/no_add_simple_score"
                    + "?a_game_user_id=" + a_game_user_id
                    + "&game_score_from_the_applet=" + game_score_from_the_applet
                    + "&a_game_username=" + a_game_username
                    + "&a_game_id=" + a_game_id
                    + "&a_game_title=" + a_game_title
                    + "&a_portal_id=" + a_portal_id);
            game_score_from_the_applet = "";


            URLConnection conn = url.openConnection();

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            // Specify the content type
            conn.setRequestProperty("Content-Type", "application/octet-stream");

            // Get the response
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            byte[] b = new byte[1024];
            int bytesRead = 0;
            // bytesRead starts at 0, so the first pass appends nothing before the first read; the
            // loop ends when read returns -1.
            while (bytesRead > -1) {
                response += new String(b, 0, bytesRead);
                bytesRead = bis.read(b);
            }
            bis.close();
        } catch (Throwable t) {
            System.out.println(t.toString());
        }
    }

    /**
     * MediaTracker.checkAll(true) starts loading any images not yet started and returns at once
     * without blocking.
     */
    public void waitForImages() {
        tracker.checkAll(true);
    }

}
