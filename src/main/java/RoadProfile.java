/*
 * Turns a shape's vertices into per-row cross sections: z values are snapped to evenly spaced
 * rows, and each row keeps ten (x, y) points sorted by a key built from the distance to the row's
 * mean x. Queries interpolate linearly between neighbouring rows. The fifth and sixth sorted
 * points, at slots 8 and 10, serve as the lower and upper x boundaries, sampleHeight interpolates
 * height across all ten points, and findLimit tests x against the margin-widened boundaries.
 */
import plutonium.genesis.Shape3D;

public class RoadProfile {
	public Mesh mesh;
	public float[][] samples;
	public int rowCount;
	public float rowSpacing;
	public boolean detailed;
	public float margin = 5f;

	/**
	 * Picks a point a fraction of the way up from the lower boundary. With x0 = 0 and x1 = 30 it
	 * returns 10 when not detailed, 30/2.6 when plus, and 30/5.5 otherwise.
	 */
	public float interpolateX(float z, boolean plus) {
		float x0 = lowerEdgeX(z);
		float x1 = upperEdgeX(z);
		if (detailed) {
			if (plus)
				return x0 + (x1 - x0) / 2.6f;
			else
				return x0 + (x1 - x0) / 5.5f;
		}	
		return x0 + (x1-x0)/3;
	}

	/**
	 * Uses the same fractions as interpolateX, measured down from the upper boundary.
	 */
	public float interpolateXFromTop(float z, boolean plus) {
		float x0 = lowerEdgeX(z);
		float x1 = upperEdgeX(z);
		if (detailed) {
			if (plus)
				return x1 - (x1 - x0) / 2.6f;
			else
				return x1 - (x1 - x0) / 5.5f;
		}
		return x1 - (x1-x0)/3;
	}

	public RoadProfile(Shape3D s, Material baseMaterial, Material innerMaterial, boolean detailed) {
		this.detailed = detailed;
		float[] v = s.vertex;
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (int i = 0; i < v.length; i += 3) {
			float z = v[i + 2];
			if (z < min)
				min = z;
			if (z > max)
				max = z;
		}

		// Each row is taken to span 18 triangles, so 540 indices give 180 triangles and 10 rows.
		// The z range is then split into rowCount - 1 gaps.
		rowCount = s.vertexIndex.length / 3 / 18;
		rowSpacing = (max - min) / (rowCount - 1);
		samples = new float[rowCount][20];
		for (int i = 0; i < rowCount; i++)
			for(int k=0;k<20;k+=2)samples[i][k] = Float.MAX_VALUE;
		for (int i = 0; i < v.length; i += 3) {
			// The z is shifted so the minimum becomes 0 and is snapped to a row. With min -50 and
			// spacing 10, z = -33 becomes 20 and goes to row 2. The snapped z is written back into
			// s.vertex, so the Mesh built below uses it.
			v[i + 2] = Math.round((v[i + 2] - min) / rowSpacing) * rowSpacing;
			float x = v[i], y = v[i+1], z = v[i + 2];
			addSample(Math.round(z / rowSpacing), x, y);
		}
		LongSorter sorter = new LongSorter();
		long[] keys = new long[10];
		for (int i = 0; i < rowCount; i++) {
			int c = 0;
			float meanX = 0;
			for(int k=0;k<20;k+=2)	meanX += samples[i][k];
			meanX/=10;
			// sort key in the high 32 bits, slot index in the low 32 bits
			for(int k=0;k<20;k+=2) {
				// The key is truncated to a long and shifted into the high 32 bits, with the even
				// slot index in the low bits. Signed order sorts negative keys first, and equal
				// keys fall back to slot order.
				keys[c++] = (long) ((samples[i][k] - meanX) * (samples[i][k + 1] + 10000)) << 32 | k;
			}
			sorter.sort(keys);
			float[] sorted = new float[20];
			for (int j = 0; j < keys.length; j++) {
				// The low 32 bits give back the source slot, so each pair is copied in key order.
				int k = (int) (keys[j] & 0xffffffffL);
				sorted[j * 2] = samples[i][k];
				sorted[j * 2 + 1] = samples[i][k + 1];
			}
			samples[i] = sorted;
		}
		innerMaterial.depthMode = 0;
		baseMaterial.depthMode = 0;
		mesh = new Mesh(s, baseMaterial);
		mesh.clearNormals();
		for (int i = 0; i < mesh.faceCount; i++) {
			int a = mesh.faceA[i], b = mesh.faceB[i], c2 = mesh.faceC[i];
			float x = (mesh.vertexX[a] + mesh.vertexX[b] + mesh.vertexX[c2]) / 3f;
			float y = (mesh.vertexY[a] + mesh.vertexY[b] + mesh.vertexY[c2]) / 3f;
			// The boundary tests below need the sorted samples, so materials can only be assigned
			// after the loop above.
			float z = (mesh.vertexZ[a] + mesh.vertexZ[b] + mesh.vertexZ[c2]) / 3f;
			// Faces whose centroid x lies between the two boundaries get innerMaterial; all others keep
			// baseMaterial.
			if (x > lowerEdgeX(z) && x < upperEdgeX(z)) {
				mesh.materials[i] = innerMaterial;
			}
		}
	}

	/**
	 * Float.MAX_VALUE means no limit. prevZ picks the row and needs row + 1 inside samples; z is the
	 * position interpolated along.
	 */
	public float findLimit(float prevX, float prevZ, float x, float z) {
		float offset = 0.2f;
		// Example: with lower bounds (after margin) of 10 on this row and 14 on the next, spacing
		// 10, row 0 and z 5, limitX is 12. Then x = 11 returns 12.2, while x = 12.5 returns
		// Float.MAX_VALUE.
		int row = (int) (prevZ / rowSpacing);
		int plusRow = row + 1;
		float minX0 = samples[row][8] - margin;
		float minX1 = samples[plusRow][8] - margin;
		float maxX0 = samples[row][10] + margin;
		float maxX1 = samples[plusRow][10] + margin;
		if (x <= minX0 || x <= minX1) {
			float rowZ = row * rowSpacing;
			float zRatio = (minX1 - minX0) / rowSpacing;
			float limitX = minX0 + (z - rowZ) * zRatio;
			return (x >= limitX) ? Float.MAX_VALUE : limitX + offset;
		}
		if (x >= maxX0 || x >= maxX1) {
			float rowZ = row * rowSpacing;
			float zRatio = (maxX1 - maxX0) / rowSpacing;
			float limitX = maxX0 + (z - rowZ) * zRatio;
			return (x <= limitX) ? Float.MAX_VALUE : limitX - offset;
		}
		return Float.MAX_VALUE;
	}

	/**
	 * Interpolates the x of the sixth sorted pair between the two rows around z. Past the last row
	 * it extrapolates from the last two rows.
	 */
	public float upperEdgeX(float z) {
		int row = (int) (z / rowSpacing);
		if (row >= samples.length - 1)
			row = samples.length - 2;
		int plusRow = row + 1;
		float x0 = samples[row][10];
		float x1 = samples[plusRow][10];
		float rowZ = row * rowSpacing;
		float zRatio = (x1 - x0) / rowSpacing;
		return x0 + zRatio * (z - rowZ);
	}

	/**
	 * Works like upperEdgeX on slot 8. With slot-8 values of 4 and 8, spacing 10, and z 2.5 past
	 * the row, it returns 5.
	 */
	public float lowerEdgeX(float z) {
		int row = (int) (z / rowSpacing);
		if (row >= samples.length - 1)
			row = samples.length - 2;
		int plusRow = row + 1;
		float x0 = samples[row][8];
		float x1 = samples[plusRow][8];
		float rowZ = row * rowSpacing;
		float zRatio = (x1 - x0) / rowSpacing;
		return x0 + zRatio * (z - rowZ);
	}

	/**
	 * Each scan stops at the first point whose x is at least x. If x is at or below the first
	 * point of either row, the result is the average of the first heights. If x is past every
	 * point, it is the average of the last heights.
	 */
	public float sampleHeight(float x, float z) {
		int row = (int) (z / rowSpacing);

		if (row >= samples.length - 1)
			row = samples.length - 2;
		int nextRow = row + 1;
		int i0 = 0, i1 = 0;
		while (i0 < 20 && x > samples[row][i0])
			i0 += 2;
		while (i1 < 20 && x > samples[nextRow][i1])
			i1 += 2;

		if (i0 == 0 || i1 == 0)
			return (samples[row][1] + samples[nextRow][1]) / 2f;
		if (i0 == 20 || i1 == 20)
			return (samples[row][19] + samples[nextRow][19]) / 2f;
		float x0 = samples[row][i0 - 2], x1 = samples[row][i0];
		float y0 = samples[row][i0 - 2 + 1], y1 = samples[row][i0 + 1];
		float x00 = samples[nextRow][i1 - 2], x11 = samples[nextRow][i1];
		float y00 = samples[nextRow][i1 - 2 + 1], y11 = samples[nextRow][i1 + 1];

		float xDelta0 = x1 - x0, xDelta1 = x11 - x00;
		float yDelta0 = y1 - y0, yDelta1 = y11 - y00;

		// Linear interpolation within the row: between (0, 0) and (10, 5), x = 4 gives 2. The two
		// row heights are then blended along z.
		float rowY0 = yDelta0 / xDelta0 * (x - x0) + y0;
		float rowY1 = yDelta1 / xDelta1 * (x - x00) + y00;
		float zRatio = (rowY1 - rowY0) / rowSpacing;

		return zRatio * (z - row * rowSpacing) + rowY0;
	}

	// stores the point in the first free slot of the row
	private void addSample(int row, float x, float y) {
		// Together with the i += 1 below, each pass moves i by 2, so only x slots are tested. When
		// a row is full, the point is dropped.
		for(int i=0;i<20;i++) {
			if(samples[row][i] == Float.MAX_VALUE) {
				samples[row][i] = x;
				samples[row][i+1] = y;
				return;
			}
			i+=1;
		}
	}
}
