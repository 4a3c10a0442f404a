/**
 * Integer polygon held as parallel vertex arrays, of which only the first count entries are used,
 * with an even-odd point test. containsPoint first rejects points outside the bounding box. It
 * then casts a ray from the point toward +x and counts the edges it crosses; an odd count means
 * inside. The three-argument constructor keeps the caller's arrays by reference.
 */
public class PolygonTest
{

    public int count;
    public int xs[];
    public int ys[];

    public PolygonTest()
    {
        count = 0;
        xs = new int[4];
        ys = new int[4];
    }

    public PolygonTest(int x[], int y[], int n)
    {
        count = n;
        xs = x;
        ys = y;
    }

    /**
     * Edges with equal end y are skipped, and each edge covers only the half-open range [lower y,
     * upper y), so a ray through a shared vertex counts it once. Example: for the square
     * (0,0),(10,0),(10,10),(0,10) and the point (5,5), only the edge from (10,0) to (10,10) lies
     * right of x = 5, so there is one crossing and the result is true. With count 0 the box test
     * returns false before any array is indexed.
     */
    public boolean containsPoint(int px, int py)
    {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for(int i = 0; i < count; i++)
        {
            if(xs[i] < minX)
                minX = xs[i];
            if(xs[i] > maxX)
                maxX = xs[i];
            if(ys[i] < minY)
                minY = ys[i];
            if(ys[i] > maxY)
                maxY = ys[i];
        }

        if(px < minX || px > maxX || py < minY || py > maxY)
            return false;
        double dx = px;
        double dy = py;
        int crossings = 0;
        int previousX = xs[this.count - 1];
        int previousY = ys[this.count - 1];
        for(int j = 0; j < this.count; j++)
        {
            int x2 = xs[j];
            int y2 = ys[j];
            edge:
            {
                if(y2 != previousY)
                {
                    int edgeMinX;
                    if(x2 < previousX)
                    {
                        if(dx >= previousX)
                            break edge;
                        edgeMinX = x2;
                    } else
                    {
                        if(dx >= x2)
                            break edge;
                        edgeMinX = previousX;
                    }
                    double x1;
                    double y1;
                    if(y2 < previousY)
                    {
                        if(dy < y2 || dy >= previousY)
                            break edge;
                        // The whole edge lies right of the point within its y range, so it is
                        // counted without interpolating.
                        if(dx < edgeMinX)
                        {
                            crossings++;
                            break edge;
                        }
                        x1 = dx - x2;
                        y1 = dy - y2;
                    } else
                    {
                        if(dy < previousY || dy >= y2)
                            break edge;
                        if(dx < edgeMinX)
                        {
                            crossings++;
                            break edge;
                        }
                        x1 = dx - previousX;
                        y1 = dy - previousY;
                    }
                    // Compares the point's x offset with the edge's x at height dy, both measured
                    // from the same endpoint; a smaller offset means the edge lies to the right.
                    if(x1 < (y1 / (previousY - y2)) * (previousX - x2))
                        crossings++;
                }
            }
            previousX = x2;
            previousY = y2;
        }

        if((crossings & 1) == 0)
            return false;
        else
            return true;
    }
}
