/**
 * Holds a camera's position, orientation angles and target values. lookAt aims the camera at a
 * world point: yaw comes from the horizontal offset, and pitch from the height over the horizontal
 * distance. setPosition moves the camera and sets its target to the same place. Renderer reads the
 * position, pitch, yaw and roll to build its view.
 */
public class Camera
{

    public float posX;
    public float posY;
    public float posZ;
    public float velX;
    public float velY;
    public float velZ;
    public float pitch;
    public float yaw;
    public float roll;
    public float targetX;
    public float targetY;
    public float targetZ;
    public float targetPitch;
    public float targetYaw;

    /**
     * Roll is left unchanged. A target straight above or below gives dist 0 and a pitch of ±π/2; a
     * target at the camera's own position gives a NaN pitch.
     */
    public void lookAt(float tx, float ty, float tz)
    {
        float dx = tx - posX;
        float dy = ty - posY;
        float dz = tz - posZ;
        float dist = (float)Math.sqrt(dx * dx + dz * dz);
        yaw = (float)heading(dz, dx);
        pitch = (float)Math.atan(dy / dist);
    }

    // Angle of (z, x) in the range [0, 2*PI), by quadrant
    private double heading(double z, double x)
    {
        if(z == 0.0D && x == 0.0D)
            return 0.0D;
        double angle = 0.0D;
        if(z != 0.0D)
        {
            if(z >= 0.0D && x >= 0.0D)
                angle = Math.atan(x / z);
            if(z < 0.0D && x >= 0.0D)
                angle = Math.PI - Math.atan(x / -z);
            if(z < 0.0D && x < 0.0D)
                angle = Math.PI + Math.atan(-x / -z);
            if(z >= 0.0D && x < 0.0D)
                angle = 6.283185307179586D - Math.atan(-x / z);
        } else
        if(x >= 0.0D)
            angle = 1.5707963267948966D;
        else
            angle = 4.71238898038469D;
        return angle;
    }

    /**
     * Also sets the target to the position, so the camera rests where it is put.
     */
    public void setPosition(float x, float y, float z)
    {
        posX = x;
        posY = y;
        posZ = z;
        targetX = x;
        targetY = y;
        targetZ = z;
    }
}
