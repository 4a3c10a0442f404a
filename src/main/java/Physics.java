/**
 * Shared physics properties.
 */
public class Physics {
    /**
     * Subtracted from vertical speed on each tick, so it is in units per tick squared.
     */
    public static float gravity = 0.12f;
}
