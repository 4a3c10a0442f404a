/**
 * Position, per-axis scale and visibility; a new instance is unscaled and visible.
 */
public class Pose {
    public float posX, posY, posZ;
    public float sign = -1.0f;
    public float scaleX = 1.0f, scaleY = 1.0f, scaleZ = 1.0f;
    public boolean visible = true;
}
