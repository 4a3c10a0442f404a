/**
 * Defaults are shininess 16, depth mode 2 (average), smooth, opaque, and no texture or blend texture.
 */
public class Material {

    /**
     * Held by reference; the two-argument constructor stores whatever buffer it is given.
     */
    public PixelBuffer texture;

    public int shininess, depthMode;


    public PixelBuffer blendTexture;


    public boolean smooth;

    public boolean transparent;


    public Material() {
        transparent = false;
        this.blendTexture = null;
        smooth = true;


        texture = null;

        this.shininess = 16;
        this.depthMode = 2;
    }

    /**
     * Same defaults as the no-argument constructor except for shininess.
     */
    public Material(int shininess) {
        transparent = false;
        this.blendTexture = null;
        smooth = true;
        this.texture = null;
        this.shininess = shininess;
        this.depthMode = 2;
    }

    /**
     * Both given values are stored; every other field keeps the defaults of the other
     * constructors.
     */
    public Material(int shininess, PixelBuffer texture) {
        transparent = false;
        this.blendTexture = null;
        smooth = true;


        this.texture = texture;

        this.shininess = shininess;
        this.depthMode = 2;

    }

}  // Material
