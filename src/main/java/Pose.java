/**
 * Position, intensity, color and visibility; a new instance is white and visible.
 */
public class Pose {
    public float posX, posY, posZ;
    public float intensity = -1.0f;
    public float red = 1.0f, green = 1.0f, blue = 1.0f;
    public boolean visible = true;
}
