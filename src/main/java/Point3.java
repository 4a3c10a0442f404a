/**
 * Plain mutable three-float point; Renderer reuses one as projectPoint's result.
 */
public class Point3
{

    public float x;
    public float y;
    public float z;
}
