/**
 * Mutable corner record whose colour starts at 255 per channel, other fields zero.
 */
public class Brush
{

    public float x;
    public float y;
    public float red;
    public float green;
    public float blue;
    public float u;
    public float v;
    public float w;

    public Brush()
    {
        red = 255F;
        green = 255F;
        blue = 255F;
    }
}
