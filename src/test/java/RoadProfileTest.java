/*
 * Builds a road Shape3D of ten cross-section rows and tests the RoadProfile made from it: how rows
 * and spacing are found and z is snapped, edge interpolation, sampled heights, x interpolation,
 * track limits and which faces get the surface material. VehicleTest takes its flat road from
 * profile() here.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.function.DoubleBinaryOperator;

import org.junit.jupiter.api.Test;

import plutonium.genesis.Shape3D;

/**
 * Rules of the road profile: rows, the road edges, heights, track limits and surface material.
 */
class RoadProfileTest {
    /**
     * Ten x positions per row, symmetric about 0; the inner pair -8 and 8 is where the edge and
     * limit tests find the road edges.
     */
    static final float[] X = { -60, -40, -25, -15, -8, 8, 15, 25, 40, 60 };

    /** Vertex of row r and the k-th x, stored out of x order. */
    static int at(int r, int k) {
	// Because 3 and 10 share no factor, k * 3 % 10 takes each value 0..9 once (k 1, 2 and 4 go to
	// 3, 6 and 2), so each row keeps its ten vertices but out of x order.
	return r * 10 + k * 3 % 10;
    }

    /** Ten rows of X, 10 apart along z from z0, x moved out by grow * row^2, y = y(x, z - z0). */
    static Shape3D road(float z0, float grow, DoubleBinaryOperator y) {
	Shape3D s = new Shape3D();
	s.vertex = new float[300];
	s.vertexIndex = new short[540];
	for (int r = 0, f = 0; r < 10; r++)
	    for (int k = 0; k < 10; k++) {
		// n is the next row, or row 8 for the last row, so every row adds two triangles per gap
		// between neighbouring x: 10 rows * 9 gaps * 2 = 180 triangles, the 540 indices.
		int v = at(r, k), n = r < 9 ? r + 1 : r - 1;
		// With grow 1, row 3's ±8 is pushed out by 9 to ±17.
		float x = X[k] + Math.signum(X[k]) * grow * r * r;
		s.vertex[v * 3] = x;
		s.vertex[v * 3 + 1] = (float) y.applyAsDouble(x, r * 10);
		s.vertex[v * 3 + 2] = z0 + r * 10;
		if (k < 9)
		    for (int t : new int[] { at(r, k), at(r, k + 1), at(n, k), at(r, k + 1), at(n, k + 1), at(n, k) })
			s.vertexIndex[f++] = (short) t;
	    }
	return s;
    }

    static RoadProfile profile(float grow, DoubleBinaryOperator y) {
	return new RoadProfile(road(0, grow, y), new Material(), new Material(), false);
    }

    @Test
    void rowsComeFromTheTriangleCountAndZIsSnappedOntoThemFromTheLowestZ() {
	Shape3D s = road(100, 0, (x, z) -> 0);
	// Two vertices knocked off their row's z by 2.4 and -3 must still snap onto it; z is counted
	// from the lowest z, 100, so row r lands on 10 * r.
	s.vertex[15 * 3 + 2] += 2.4f;
	s.vertex[57 * 3 + 2] -= 3;
	RoadProfile p = new RoadProfile(s, new Material(), new Material(), false);
	assertEquals(10, p.rowCount);
	assertEquals(10, p.rowSpacing);
	for (int v = 0; v < 100; v++)
	    assertEquals(v / 10 * 10, p.mesh.vertexZ[v], "vertex " + v);
	// All z below 0 and falling, so the first vertex alone holds the highest.
	for (int v = 0; v < 100; v++)
	    s.vertex[v * 3 + 2] = -10 - v / 10 * 10 - (v > 0 && v < 10 ? .4f : 0);
	// Now the rows run down from -10 to -100; counted from -100, row r snaps to 90 - 10 * r, and
	// row 0's vertices that are 0.4 off still land on 90.
	p = new RoadProfile(s, new Material(), new Material(), false);
	assertEquals(10, p.rowSpacing);
	for (int v = 0; v < 100; v++)
	    assertEquals(90 - v / 10 * 10, p.mesh.vertexZ[v], "vertex " + v);
    }

    @Test
    void edgesInterpolateBetweenRowsAndExtrapolatePastTheLast() {
	RoadProfile p = profile(1, (x, z) -> 0);
	// Edges sit at ±(8 + r²): z 25 is halfway between row 2 (±12) and row 3 (±17), giving ±14.5; z
	// 95 lies past row 9 (89), where the slope from row 8 (72), 1.7 per unit of z, carries the
	// edge to -97.5.
	assertEquals(-14.5f, p.lowerEdgeX(25), 1e-4f);
	assertEquals(14.5f, p.upperEdgeX(25), 1e-4f);
	assertEquals(89, p.upperEdgeX(90), 1e-4f);
	assertEquals(-97.5f, p.lowerEdgeX(95), 1e-4f);
    }

    @Test
    void sampleHeightInterpolatesInsideThePairsAndAveragesTheEndPairsOutside() {
	RoadProfile p = profile(0, (x, z) -> .01 * x * x + .1 * x + .1 * z);
	// Inside the x range the height is interpolated both ways: at x 18 between x 15 (3.75) and x
	// 25 (8.75) it is 5.25, plus 0.1 * 22 = 2.2 for z, giving 7.45. Outside the range, the
	// outermost vertex heights of the two rows are averaged with no z weighting: -60 gives 30 + (2
	// + 3) / 2 = 32.5, and 60 gives 42 + 2.5 = 44.5.
	assertEquals(7.45f, p.sampleHeight(18, 22), 1e-3f);
	assertEquals(32.5f, p.sampleHeight(-70, 22), 1e-3f);
	assertEquals(44.5f, p.sampleHeight(70, 28), 1e-3f);
    }

    @Test
    void interpolateXTakesItsFractionFromEitherEdge() {
	RoadProfile p = profile(0, (x, z) -> 0);
	for (int i = 0; i < 4; i++) {
	    p.detailed = i > 1;
	    boolean plus = i % 2 == 0;
	    float f = i < 2 ? 3 : plus ? 2.6f : 5.5f;
	    // Both methods step a fraction 1/f across the 16-wide road, interpolateX from -8 and
	    // interpolateXFromTop from 8; f is 3 when not detailed and, when detailed, 2.6 or 5.5 by
	    // the flag, e.g. -8 + 16/3 ≈ -2.67.
	    assertEquals(-8 + 16 / f, p.interpolateX(35, plus), 1e-4f, "case " + i);
	    assertEquals(8 - 16 / f, p.interpolateXFromTop(35, plus), 1e-4f, "case " + i);
	}
    }

    @Test
    void findLimitGivesAPointJustInsideTheCrossedMargin() {
	// Row 2 (z 20) spans x -12..12, row 3 -17..17, so at z 28 the edges are at -16 and 16.
	RoadProfile p = profile(1, (x, z) -> 0);
	// The limit is the edge at z 28 (±16) widened by the margin, 5 by default as the margin-10
	// checks confirm. Targets at 0 or -20.5 stay inside -21 and give Float.MAX_VALUE, while -30
	// crosses and gives a point 0.2 back inside, -20.8.
	assertEquals(Float.MAX_VALUE, p.findLimit(0, 25, 0, 28));
	assertEquals(Float.MAX_VALUE, p.findLimit(0, 25, -20.5f, 28));
	assertEquals(-20.8f, p.findLimit(0, 25, -30, 28), 1e-4f);
	assertEquals(20.8f, p.findLimit(0, 25, 30, 28), 1e-4f);
	p.margin = 10;
	assertEquals(-25.8f, p.findLimit(0, 25, -30, 28), 1e-4f);
	assertEquals(25.8f, p.findLimit(0, 25, 30, 28), 1e-4f);
    }

    @Test
    void facesBetweenTheEdgesGetTheSecondMaterial() {
	Material side = new Material(), surface = new Material();
	RoadProfile p = new RoadProfile(road(0, 0, (x, z) -> 0), side, surface, false);
	for (int i = 0; i < 180; i++)
	    assertSame(i / 2 % 9 == 4 ? surface : side, p.mesh.materials[i], "face " + i);
    }
}
