import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import plutonium.genesis.Shape3D;

/**
 * Per-vertex arrays are indexed 0..vertexCount-1 and per-face arrays 0..faceCount-1. All
 * per-vertex arrays must be resized together.
 */
public class Mesh implements Cloneable {

	
	public boolean[] pointSelected;
	
	public int[] faceA, faceB, faceC;

	public float[] vertexX;
	public float[] vertexY;
	public float[] vertexZ;
	
	public boolean[] faceSelected;
	
	public float[] normalX, normalY, normalZ;

	public float[] worldNormalX, worldNormalY, worldNormalZ;

	public float[] vertexNormalX, vertexNormalY, vertexNormalZ;
	public float[] transformedNormalX, transformedNormalY, transformedNormalZ;
	public float[] textureU, textureV;
	public int[] textureIndexA, textureIndexB, textureIndexC;
	public Material materials[];
	public int[] faceColor, faceShade;

	public int vertexCount, faceCount;

	// Rotation/Translation variables
	public float pivotX, pivotY, pivotZ;
	public float scaleX, scaleY, scaleZ;

	public float offsetX, offsetY, offsetZ;

	public Transform transform;

	public float maxX, maxY, maxZ, minX, minY, minZ;


	public boolean visible;
	public int pointIds[];

	public int pointTags[];

	public float[] worldX, worldY, worldZ;

	public float[] baseX, baseY, baseZ;
	
	/**
	 * clone shares every array with the original. Resizing by 0 gives this copy its own per-vertex
	 * arrays, while face arrays and face normals stay shared.
	 */
	public Mesh duplicate() {
		Mesh meshclone = (Mesh) clone();
		meshclone.resizeVertices(0);
		return meshclone;
	}
	
	public Mesh(Shape3D shape, Material mat) {
		visible = true;
		transform = new Transform();
		// Bounds start inverted near the float limits, so the first vertex replaces them. setShape
		// only widens them, so bounds accumulate across calls.
		maxX = -3.402823E38F;
		maxY = -3.402823E38F;
		maxZ = -3.402823E38F;
		
		minX = 3.402823E38F;
		minY = 3.402823E38F;
		minZ = 3.402823E38F;

		setShape(shape, mat);
	}

	/**
	 * Averages the normals of the faces using each vertex, so computeFaceNormals must run first.
	 * The result is not renormalized: faces with (1,0,0) and (0,1,0) give (0.5,0.5,0). A vertex
	 * used by no face gets 0/0, which is NaN.
	 */
	private void computeVertexNormals() {
		vertexNormalX = new float[vertexCount];
		vertexNormalY = new float[vertexCount];
		vertexNormalZ = new float[vertexCount];
		transformedNormalX = new float[vertexCount];
		transformedNormalY = new float[vertexCount];
		transformedNormalZ = new float[vertexCount];
		float[] divide = new float[vertexCount];
		float[] faceNormalX = normalX;
		float[] faceNormalY = normalY;
		float[] faceNormalZ = normalZ;
		for (int pos = 0; pos < faceCount; pos++) {
			int vertexAIndex = faceA[pos];
			int vertexBIndex = faceB[pos];
			int vertexCIndex = faceC[pos];
			float faceNormalXAtIndex = faceNormalX[pos];
			float faceNormalYAtIndex = faceNormalY[pos];
			float faceNormalZAtIndex = faceNormalZ[pos];

			vertexNormalX[vertexAIndex] += faceNormalXAtIndex;
			vertexNormalY[vertexAIndex] += faceNormalYAtIndex;
			vertexNormalZ[vertexAIndex] += faceNormalZAtIndex;

			vertexNormalX[vertexBIndex] += faceNormalXAtIndex;
			vertexNormalY[vertexBIndex] += faceNormalYAtIndex;
			vertexNormalZ[vertexBIndex] += faceNormalZAtIndex;

			vertexNormalX[vertexCIndex] += faceNormalXAtIndex;
			vertexNormalY[vertexCIndex] += faceNormalYAtIndex;
			vertexNormalZ[vertexCIndex] += faceNormalZAtIndex;

			divide[vertexAIndex] += 1;
			divide[vertexBIndex] += 1;
			divide[vertexCIndex] += 1;
		}

		for (int pos = 0; pos < vertexCount; pos++) {
			vertexNormalX[pos] /= divide[pos];
			vertexNormalY[pos] /= divide[pos];
			vertexNormalZ[pos] /= divide[pos];
		}
	}

	/**
	 * Returns the new index. Its base, world and normal entries start at zero.
	 */
	public int addVertex(float p_vx, float p_vy, float p_vz) {

		// Create larger array to hold new points
		resizeVertices(1);

		vertexX[vertexCount - 1] = p_vx;
		vertexY[vertexCount - 1] = p_vy;
		vertexZ[vertexCount - 1] = p_vz;

		return vertexCount - 1;
	}

	private void resizeVertices(int valuetoadd) {
		vertexCount = vertexCount + valuetoadd;

		// Create larger array to hold new points

		float[] v_clone = new float[vertexCount];
		float[] v_world_clone = new float[vertexCount];
		float[] v_base_clone = new float[vertexCount];
		float[] clonevertexdeltaX = new float[vertexCount];

		float[] clonevertexdeltaY = new float[vertexCount];

		float[] clonevertexdeltaZ = new float[vertexCount];

		float[] clone = new float[vertexCount];

		float[] cloneworldY = new float[vertexCount];
		float[] cloneworldZ = new float[vertexCount];

		int[] clonepointid = new int[vertexCount];
		int[] clonepointtag = new int[vertexCount];
		boolean[] clonepointhighlightintag = new boolean[vertexCount];

		//Copy previous points into new arrays
		System.arraycopy(this.vertexX, 0, v_clone, 0, this.vertexX.length);
		// The clone names do not follow the axes, but each array is assigned back to its own field
		// below.
		System.arraycopy(this.vertexY, 0, clonevertexdeltaX, 0, this.vertexY.length);
		System.arraycopy(this.vertexZ, 0, clonevertexdeltaY, 0, this.vertexZ.length);

		System.arraycopy(this.baseX, 0, v_base_clone, 0, this.baseX.length);
		System.arraycopy(this.baseY, 0, clonevertexdeltaZ, 0, this.baseY.length);
		System.arraycopy(this.baseZ, 0, clone, 0, this.baseZ.length);

		System.arraycopy(this.worldX, 0, v_world_clone, 0, this.worldX.length);
		System.arraycopy(this.worldY, 0, cloneworldY, 0, this.worldY.length);
		System.arraycopy(this.worldZ, 0, cloneworldZ, 0, this.worldZ.length);

		System.arraycopy(this.pointIds, 0, clonepointid, 0, this.pointIds.length);
		System.arraycopy(this.pointTags, 0, clonepointtag, 0, this.pointTags.length);
		System.arraycopy(this.pointSelected, 0, clonepointhighlightintag, 0, this.pointSelected.length);

		// If vertexNormal is specified then copy these arrays too
		if (this.vertexNormalX != null) {
			float[] clonevertexnormalX = new float[vertexCount];

			float[] clonevertexnormalY = new float[vertexCount];

			float[] clonevertexnormalZ = new float[vertexCount];

			float[] clonetransformednormalsX = new float[vertexCount];

			float[] clonetransformednormalsY = new float[vertexCount];

			float[] clonetransformednormalsZ = new float[vertexCount];
			System.arraycopy(this.vertexNormalX, 0, clonevertexnormalX, 0, this.vertexNormalX.length);
			System.arraycopy(this.vertexNormalY, 0, clonevertexnormalY, 0, this.vertexNormalY.length);
			System.arraycopy(this.vertexNormalZ, 0, clonevertexnormalZ, 0, this.vertexNormalZ.length);
			this.vertexNormalX = clonevertexnormalX;
			this.vertexNormalY = clonevertexnormalY;
			this.vertexNormalZ = clonevertexnormalZ;
			// Transformed normals are only reallocated, not copied, so they stay zero until the
			// next transform.
			this.transformedNormalX = clonetransformednormalsX;
			this.transformedNormalY = clonetransformednormalsY;
			this.transformedNormalZ = clonetransformednormalsZ;
		}

		// Remap previous arrays with new ones
		this.vertexX = v_clone;
		this.vertexY = clonevertexdeltaX;
		this.vertexZ = clonevertexdeltaY;

		this.baseX = v_base_clone;
		this.baseY = clonevertexdeltaZ;
		this.baseZ = clone;

		this.worldX = v_world_clone;

		this.worldY = cloneworldY;
		this.worldZ = cloneworldZ;

		this.pointIds = clonepointid;
		this.pointTags = clonepointtag;
		this.pointSelected = clonepointhighlightintag;
	}

	public void translate(float xoffset, float yoffset, float zoffset) {
		for (int pos = vertexCount - 1; pos >= 0; pos--) {
			vertexX[pos] += xoffset;
			vertexY[pos] += yoffset;
			vertexZ[pos] += zoffset;
		}

		// Bounds shift with the vertices, so no rescan is needed.
		minX += xoffset;
		maxX += xoffset;
		minY += yoffset;
		maxY += yoffset;
		minZ += zoffset;
		maxZ += zoffset;

		refresh();
	}

	public void refresh() {
		setOffset(offsetX, offsetY, offsetZ);
	}

	public void clearNormals() {
		normalX =
		normalY =
		normalZ =
		vertexNormalX =
		vertexNormalY =
		vertexNormalZ =
		worldNormalX =
		worldNormalY =
		worldNormalZ =
		transformedNormalX =
		transformedNormalY =
		transformedNormalZ = null;
	}

	public void scale(float sx, float sy, float sz) {
		for (int pos = vertexCount - 1; pos >= 0; pos--) {
			vertexX[pos] *= sx;
			vertexY[pos] *= sy;
			vertexZ[pos] *= sz;
		}

		// A negative factor leaves min above max on that axis.
		minX *= sx;
		maxX *= sx;
		minY *= sy;
		maxY *= sy;
		minZ *= sz;
		maxZ *= sz;

		refresh();
	}

	/**
	 * The offsets are rotation angles in radians: x turns about X, y is passed to rotateZ and z to
	 * rotateY.
	 */
	public void setOffset(float x, float y, float z) {
		offsetX = x;
		offsetY = y;
		offsetZ = z;

		updateTransform();
	}

	public void setColor(int i) {
		for (int pos = 0; pos < faceCount; pos++) {
			faceColor[pos] = i;
			faceShade[pos] = i;
		}
	}

	//	***
	//	Center meshes on their bounding box
	public void computeBounds() {
		//	Determine Axis position
		float cx = minX + (maxX - minX) / 2;
		// Example: min -2 and max 6 give a center of 2, and the range becomes -4..4.
		float cy = minY + (maxY - minY) / 2;
		float cz = minZ + (maxZ - minZ) / 2;

		//	Center objects
		for (int c = 0; c < vertexCount; c++) {
			vertexX[c] -= cx;
			vertexY[c] -= cy;
			vertexZ[c] -= cz;
		}

		//	Center bounding box
		minX -= cx;
		maxX -= cx;
		minY -= cy;
		maxY -= cy;
		minZ -= cz;
		maxZ -= cz;

		//	Update object
		refresh();
	}


	/**
	 * Reads a gzip-compressed serialized Shape3D relative to the code base. Returns null on any
	 * failure.
	 */
	public static Shape3D loadShape(String path, Applet applet) {
		Shape3D ballShape = null;
		try {
			URL url = new URL(applet.getCodeBase(), path);

			// Open URL and data stream
			InputStream in = url.openStream();

			// Uncompress it
			GZIPInputStream zipIn = new GZIPInputStream(in);

			// Read shape, accepting only the classes a shape is made of
			ObjectInputStream shapeIn = new ObjectInputStream(zipIn) {
				// Rejecting a class here stops it from being loaded or instantiated at all.
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!isShapeClass(name)) {
						throw new InvalidClassException(name, "Unexpected class in shape data");
					}
					return super.resolveClass(desc);
				}
			};
			ballShape = (Shape3D) shapeIn.readObject();
			shapeIn.close();
		} catch (Exception e) {
			System.out.println(e);
		}

		return ballShape;
	}

	private static boolean isShapeClass(String name) {
		// The prefix keeps the trailing dot, so only Shape3D's package and its subpackages match.
		// Two-character names are primitive arrays such as "[S" or "[F"; object arrays are longer
		// and refused.
		String shapePackage = Shape3D.class.getName().substring(0, Shape3D.class.getName().lastIndexOf('.') + 1);
		return name.startsWith(shapePackage)
				|| (name.length() == 2 && name.charAt(0) == '[')
				|| name.equals("java.lang.String");
	}


	/**
	 * Writes into the world arrays, replacing what updateTransform put there until the next
	 * refresh.
	 */
	public void transformVertices(Transform t) {
		t.transformPointsTo(vertexX,
												vertexY,
												vertexZ,
												worldX,
												worldY,
												worldZ,
												vertexCount);
		if (normalX != null) {
			t.transformPointsTo(normalX, normalY, normalZ, worldNormalX, worldNormalY, worldNormalZ, faceCount);
		}
		if (vertexNormalX != null) {
			t.transformPointsTo(vertexNormalX,
													vertexNormalY,
													vertexNormalZ,
													transformedNormalX,
													transformedNormalY,
													transformedNormalZ,
													vertexCount);
		}
	}

	// Set shape
	public void setShape(Shape3D shape, Material mat) {
		// Take data from shape object
		short[] v = shape.vertexIndex;
		byte[] txt = shape.textureUV;
		float[] vertex = shape.vertex;
		short[] txti = shape.textureIndex;
		int[] color = shape.color;
		short[] colori = shape.colorIndex;

		// Create default material if none specified
		if (mat == null) {
			mat = new Material();
		}

		// Copy the triangle index array
		faceCount = v.length / 3;
		faceA = new int[faceCount];
		faceB = new int[faceCount];
		faceC = new int[faceCount];
		for (int pos = 0; pos < faceCount; pos++) {
			int offset = pos * 3;
			this.faceA[pos] = v[offset + 0];
			this.faceB[pos] = v[offset + 1];
			this.faceC[pos] = v[offset + 2];
		}

		// Copy the texture coordinate array
		if (txt != null) {
			int size = txt.length;
			textureU = new float[size / 2];
			textureV = new float[size / 2];
			for (int pos = 0; pos < size; pos += 2) {
				textureU[pos / 2] = (txt[pos] & 0xFF);
				// Bytes are read unsigned, and V is flipped: byte 0 gives V 255 and byte 0xFF
				// gives U 255.
				textureV[pos / 2] = 255 - (txt[pos + 1] & 0xFF);
			}
		}

		// If texture index is specified
		if (txti != null) {
			textureIndexA = new int[faceCount];
			textureIndexB = new int[faceCount];
			textureIndexC = new int[faceCount];
			for (int pos = 0; pos < faceCount; pos++) {
				int offset = pos * 3;
				this.textureIndexA[pos] = txti[offset + 0];
				this.textureIndexB[pos] = txti[offset + 1];
				this.textureIndexC[pos] = txti[offset + 2];
			}
		}

		// Copy the vertex array
		vertexCount = vertex.length / 3;
		vertexX = new float[vertexCount];
		vertexY = new float[vertexCount];
		vertexZ = new float[vertexCount];
		for (int pos = 0; pos < vertexCount; pos++) {
			int offset = pos * 3;
			this.vertexX[pos] = vertex[offset + 0];
			this.vertexY[pos] = vertex[offset + 1];
			this.vertexZ[pos] = vertex[offset + 2];
		}

		// Create world array's for transformed vertices
		worldX = new float[vertexCount];
		worldY = new float[vertexCount];
		worldZ = new float[vertexCount];
		baseX = new float[vertexCount];
		baseY = new float[vertexCount];
		baseZ = new float[vertexCount];
		pointTags = new int[vertexCount];
		pointIds = new int[vertexCount];
		pointSelected = new boolean[vertexCount];
		faceSelected = new boolean[faceCount];

		// Copy material reference and
		// color array
		materials = new Material[faceCount];
		faceColor = new int[faceCount];
		faceShade = new int[faceCount];
		for (int pos = 0; pos < faceCount; pos++) {
			this.materials[pos] = mat;
			// 8421504 is 0x808080. The per-face color needs both color and colori, indexed per
			// face.
			this.faceShade[pos] = 8421504;
			if ((color != null) && (colori != null)) {
				this.faceColor[pos] = color[colori[pos]];
			} else {
				this.faceColor[pos] = 8421504;
			}
		}

		//Determine min and max axis for this object
		for (int pos = 0; pos < vertexCount; pos++) {
			if (vertexX[pos] < minX) {
				minX = vertexX[pos];
			}
			if (vertexY[pos] < minY) {
				minY = vertexY[pos];
			}
			if (vertexZ[pos] < minZ) {
				minZ = vertexZ[pos];
			}

			if (vertexX[pos] > maxX) {
				maxX = vertexX[pos];
			}
			if (vertexY[pos] > maxY) {
				maxY = vertexY[pos];
			}
			if (vertexZ[pos] > maxZ) {
				maxZ = vertexZ[pos];
			}
		}

		//Calculate face and vertex normals
		computeFaceNormals();
		computeVertexNormals();

		refresh();
	}

	public void setMaterial(Material mat) {
		for (int pos = 0; pos < faceCount; pos++) {
			// Every face gets the same Material instance.
			materials[pos] = mat;
		}
	}

	public void scaleUniform(float s) {
		scale(s, s, s);
	}

	// Calculate normals for each face
	private void computeFaceNormals() {
		//	Create array's for face normals
		normalX = new float[faceCount];
		normalY = new float[faceCount];
		normalZ = new float[faceCount];
		worldNormalX = new float[faceCount];
		worldNormalY = new float[faceCount];
		worldNormalZ = new float[faceCount];
		float[] vx = vertexX;
		float[] vy = vertexY;
		float[] vz = vertexZ;
		for (int pos = 0; pos < faceCount; pos++) {
			//	Get *indexed* points in 3DSpace
			//	(for easy calculation)
			int faceA1 = faceA[pos];
			int faceB1 = faceB[pos];
			int faceC1 = faceC[pos];

			// Compute cross product vectors (from 3 points)
			float x1 = vx[faceA1];
			float y1 = vy[faceA1];
			float z1 = vz[faceA1];
			float x2 = vx[faceB1];
			float y2 = vy[faceB1];
			float z2 = vz[faceB1];
			float x3 = vx[faceC1];
			float y3 = vy[faceC1];
			float z3 = vz[faceC1];

			// Get vectors
			float ax = x1 - x2;
			float ay = y1 - y2;
			float az = z1 - z2;
			float bx = x1 - x3;
			float by = y1 - y3;
			float bz = z1 - z3;

			// Cross them
			float ux = (ay * bz) - (by * az);
			float uy = (az * bx) - (bz * ax);
			float uz = (ax * by) - (bx * ay);

			// Normalize to length 1 and flip the direction
			float normalize_translateX = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);

			// The direction is flipped. Example: A(0,0,0), B(1,0,0), C(0,1,0) give (0,0,1), which
			// is stored as (0,0,-1). A face with collinear points has length 0, which gives NaN.
			normalize_translateX = -1 / normalize_translateX;
			ux *= normalize_translateX;
			uy *= normalize_translateX;
			uz *= normalize_translateX;
			// Set normal arrays
			this.normalX[pos] = ux;
			this.normalY[pos] = uy;
			this.normalZ[pos] = uz;
		}
	}

	private void updateTransform() {
		// Rebuild the matrix:
		// a) rotate around x-axis
		// b) rotate around z-axis
		// c) rotate around y-axis

		// 1) Reset the matrix
		transform.reset();

		// 2) Rotate around (0,0,0)
		transform.rotateX(offsetX);
		// Each rotate premultiplies, so points turn about X first, then Z, then Y. The reset means
		// no translation is kept.
		transform.rotateZ(offsetY);
		transform.rotateY(offsetZ);

		// Transform the vertices into the world arrays
		transform.transformPointsTo(vertexX, vertexY, vertexZ, worldX, worldY, worldZ, vertexCount);

		//	Face normals (only if they are defined)
		if (normalX != null) {
			transform.transformPointsTo(normalX, normalY, normalZ, worldNormalX, worldNormalY, worldNormalZ, faceCount);
		}

		// Vertex normals (only if they are defined)
		if (vertexNormalX != null) {
			transform.transformPointsTo(vertexNormalX,
													vertexNormalY,
													vertexNormalZ,
													transformedNormalX,
													transformedNormalY,
													transformedNormalZ,
													vertexCount);
		}
	}

	public Object clone() {
		Mesh meshclone = null;
		try {
			meshclone = (Mesh) super.clone();
		} catch (CloneNotSupportedException e) {
		}

		// Needs at least one face. All faces of the clone then share one new Material built from
		// face 0, with other settings back to defaults.
		Material m = meshclone.materials[0];
		Material mnew = new Material(m.shininess,
		 		m.texture);

		meshclone.materials = new Material[meshclone.materials.length];
		meshclone.setMaterial(mnew);

		return meshclone;
	}
}
