/*
 * Holds a triangle mesh in parallel arrays: model-space vertices, per-face vertex index triples,
 * face normals, averaged vertex normals, texture coordinates and per-face material, color and
 * shade. setShape fills everything from a Shape3D and ends with refresh. translate, scale and
 * centerOnBounds edit the model vertices and the bounding box and then refresh too. refresh
 * rebuilds the shared Transform from angleX, angleY and angleZ, writes rotated vertices into the
 * world arrays, and writes rotated normals into the world and transformed normal arrays. Camera
 * and screen arrays are only allocated, resized and copied here, always the same length as the
 * vertex arrays.
 */
import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import plutonium.genesis.Shape3D;

public class Mesh implements Cloneable {

	
	/**
	 * One entry per vertex; like the camera and screen arrays it is reallocated whenever the
	 * vertex count changes.
	 */
	public boolean[] inDepthRange;
	
	/**
	 * Vertex indices of each triangle, one entry per face; each must be a valid position in
	 * vertexX/Y/Z.
	 */
	public int[] faceA, faceB, faceC;

	public float[] vertexX;
	public float[] vertexY;
	public float[] vertexZ;
	
	public boolean[] faceSelected;
	
	/**
	 * Unit face normals in model space, pointing opposite to the cross product formed in
	 * computeFaceNormals.
	 */
	public float[] normalX, normalY, normalZ;

	/**
	 * Face normals after the current rotation, refilled by updateTransform and transformVertices.
	 */
	public float[] worldNormalX, worldNormalY, worldNormalZ;

	/**
	 * Averages of the face normals touching each vertex, not rescaled to unit length.
	 */
	public float[] vertexNormalX, vertexNormalY, vertexNormalZ;
	public float[] transformedNormalX, transformedNormalY, transformedNormalZ;
	/**
	 * Built from bytes, so each value lies in 0 to 255, with V flipped.
	 */
	public float[] textureU, textureV;
	/**
	 * Per-face indices into textureU/V, filled only when the shape supplies textureIndex.
	 */
	public int[] textureIndexA, textureIndexB, textureIndexC;
	public Material materials[];
	/**
	 * setShape sets every shade to 0x808080; setColor overwrites both arrays.
	 */
	public int[] faceColor, faceShade;

	public int vertexCount, faceCount;

	// Rotation/Translation variables
	public float pivotX, pivotY, pivotZ;
	public float motionX, motionY, motionZ;

	/**
	 * Rotation in radians, reapplied by refresh.
	 */
	public float angleX, angleY, angleZ;

	public Transform transform;

	/**
	 * The constructor starts these at the float extremes so the first vertex scanned in setShape
	 * sets both ends of each range.
	 */
	public float maxX, maxY, maxZ, minX, minY, minZ;


	public boolean visible;
	public int screenX[];

	public int screenY[];

	public float[] worldX, worldY, worldZ;

	public float[] cameraX, cameraY, cameraZ;
	
	/**
	 * clone copies fields shallowly. resizeVertices(0) then gives the copy its own vertex,
	 * vertex-normal, world, camera, screen and depth arrays with copied values, plus zeroed
	 * transformed-normal arrays. The face arrays, face normals, colors and the Transform object
	 * stay shared with the original.
	 */
	public Mesh duplicate() {
		Mesh copy = (Mesh) clone();
		copy.resizeVertices(0);
		return copy;
	}
	
	/**
	 * Bounds are set to empty before setShape scans the vertices; rotation angles start at zero.
	 */
	public Mesh(Shape3D shape, Material mat) {
		visible = true;
		transform = new Transform();
		maxX = -3.402823E38F;
		maxY = -3.402823E38F;
		maxZ = -3.402823E38F;
		
		minX = 3.402823E38F;
		minY = 3.402823E38F;
		minZ = 3.402823E38F;

		setShape(shape, mat);
	}

	/**
	 * Sums each face normal into its three vertices, then divides by how many faces use that
	 * vertex. Example: a vertex on faces with normals (0,0,-1) and (-1,0,0) gets (-0.5,0,-0.5),
	 * length about 0.71. A vertex used by no face divides 0 by 0 and becomes NaN.
	 * computeFaceNormals must run first.
	 */
	private void computeVertexNormals() {
		vertexNormalX = new float[vertexCount];
		vertexNormalY = new float[vertexCount];
		vertexNormalZ = new float[vertexCount];
		// Transformed arrays start zeroed and are filled by the next updateTransform.
		transformedNormalX = new float[vertexCount];
		transformedNormalY = new float[vertexCount];
		transformedNormalZ = new float[vertexCount];
		float[] useCount = new float[vertexCount];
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

			useCount[vertexAIndex] += 1;
			useCount[vertexBIndex] += 1;
			useCount[vertexCIndex] += 1;
		}

		for (int pos = 0; pos < vertexCount; pos++) {
			vertexNormalX[pos] /= useCount[pos];
			vertexNormalY[pos] /= useCount[pos];
			vertexNormalZ[pos] /= useCount[pos];
		}
	}

	/**
	 * Returns the new index. Its camera, world and normal entries start at zero.
	 */
	public int addVertex(float x, float y, float z) {

		// Create larger array to hold new points
		resizeVertices(1);

		// resizeVertices has already grown vertexCount, so the last slot is the new vertex. The
		// bounding box is not widened.
		vertexX[vertexCount - 1] = x;
		vertexY[vertexCount - 1] = y;
		vertexZ[vertexCount - 1] = z;

		return vertexCount - 1;
	}

	/**
	 * Grows every per-vertex array by added and copies the old values to the front; new slots are
	 * zero or false. With added 0 it only swaps in fresh copies, which duplicate relies on. Face
	 * arrays and face normals are left alone. The arrays must already exist, as they do after
	 * setShape.
	 */
	private void resizeVertices(int added) {
		vertexCount = vertexCount + added;

		// Create larger array to hold new points

		float[] newVertexX = new float[vertexCount];
		float[] newWorldX = new float[vertexCount];
		float[] newCameraX = new float[vertexCount];
		float[] newVertexY = new float[vertexCount];

		float[] newVertexZ = new float[vertexCount];

		float[] newCameraY = new float[vertexCount];

		float[] newCameraZ = new float[vertexCount];

		float[] newWorldY = new float[vertexCount];
		float[] newWorldZ = new float[vertexCount];

		int[] newScreenX = new int[vertexCount];
		int[] newScreenY = new int[vertexCount];
		boolean[] newInDepthRange = new boolean[vertexCount];

		//Copy previous points into new arrays
		System.arraycopy(this.vertexX, 0, newVertexX, 0, this.vertexX.length);
		System.arraycopy(this.vertexY, 0, newVertexY, 0, this.vertexY.length);
		System.arraycopy(this.vertexZ, 0, newVertexZ, 0, this.vertexZ.length);

		System.arraycopy(this.cameraX, 0, newCameraX, 0, this.cameraX.length);
		System.arraycopy(this.cameraY, 0, newCameraY, 0, this.cameraY.length);
		System.arraycopy(this.cameraZ, 0, newCameraZ, 0, this.cameraZ.length);

		System.arraycopy(this.worldX, 0, newWorldX, 0, this.worldX.length);
		System.arraycopy(this.worldY, 0, newWorldY, 0, this.worldY.length);
		System.arraycopy(this.worldZ, 0, newWorldZ, 0, this.worldZ.length);

		System.arraycopy(this.screenX, 0, newScreenX, 0, this.screenX.length);
		System.arraycopy(this.screenY, 0, newScreenY, 0, this.screenY.length);
		System.arraycopy(this.inDepthRange, 0, newInDepthRange, 0, this.inDepthRange.length);

		// If vertexNormal is specified then copy these arrays too
		if (this.vertexNormalX != null) {
			float[] newVertexNormalX = new float[vertexCount];

			float[] newVertexNormalY = new float[vertexCount];

			float[] newVertexNormalZ = new float[vertexCount];

			// Transformed normals are not copied; they stay zero until the next updateTransform.
			float[] newTransformedNormalX = new float[vertexCount];

			float[] newTransformedNormalY = new float[vertexCount];

			float[] newTransformedNormalZ = new float[vertexCount];
			System.arraycopy(this.vertexNormalX, 0, newVertexNormalX, 0, this.vertexNormalX.length);
			System.arraycopy(this.vertexNormalY, 0, newVertexNormalY, 0, this.vertexNormalY.length);
			System.arraycopy(this.vertexNormalZ, 0, newVertexNormalZ, 0, this.vertexNormalZ.length);
			this.vertexNormalX = newVertexNormalX;
			this.vertexNormalY = newVertexNormalY;
			this.vertexNormalZ = newVertexNormalZ;
			this.transformedNormalX = newTransformedNormalX;
			this.transformedNormalY = newTransformedNormalY;
			this.transformedNormalZ = newTransformedNormalZ;
		}

		// Remap previous arrays with new ones
		this.vertexX = newVertexX;
		this.vertexY = newVertexY;
		this.vertexZ = newVertexZ;

		this.cameraX = newCameraX;
		this.cameraY = newCameraY;
		this.cameraZ = newCameraZ;

		this.worldX = newWorldX;

		this.worldY = newWorldY;
		this.worldZ = newWorldZ;

		this.screenX = newScreenX;
		this.screenY = newScreenY;
		this.inDepthRange = newInDepthRange;
	}

	/**
	 * Moves the model vertices rather than the transform, so the shift is rotated about the origin
	 * along with them. Example: with angleZ at π/2, translate(1,0,0) puts a vertex from the origin
	 * at world (0,1,0).
	 */
	public void translate(float xoffset, float yoffset, float zoffset) {
		for (int pos = vertexCount - 1; pos >= 0; pos--) {
			vertexX[pos] += xoffset;
			vertexY[pos] += yoffset;
			vertexZ[pos] += zoffset;
		}

		// Shifts the bounds by the same offsets instead of rescanning the vertices.
		minX += xoffset;
		maxX += xoffset;
		minY += yoffset;
		maxY += yoffset;
		minZ += zoffset;
		maxZ += zoffset;

		refresh();
	}

	/**
	 * Recomputes world data from the stored angles; needed after editing vertex arrays directly.
	 */
	public void refresh() {
		setRotation(angleX, angleY, angleZ);
	}

	/**
	 * With these arrays null, updateTransform, transformVertices and resizeVertices skip all
	 * normal work; setShape rebuilds them.
	 */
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

	/**
	 * Scales about the model origin, before rotation, and scales the bounds by the same factors.
	 */
	public void scale(float sx, float sy, float sz) {
		for (int pos = vertexCount - 1; pos >= 0; pos--) {
			vertexX[pos] *= sx;
			vertexY[pos] *= sy;
			vertexZ[pos] *= sz;
		}

		minX *= sx;
		maxX *= sx;
		minY *= sy;
		maxY *= sy;
		minZ *= sz;
		maxZ *= sz;

		refresh();
	}

	/**
	 * The angles are in radians about X, Y and Z.
	 */
	public void setRotation(float x, float y, float z) {
		angleX = x;
		angleY = y;
		angleZ = z;

		updateTransform();
	}

	public void setColor(int rgb) {
		for (int pos = 0; pos < faceCount; pos++) {
			faceColor[pos] = rgb;
			faceShade[pos] = rgb;
		}
	}

	//	***
	//	Center meshes on their bounding box
	public void centerOnBounds() {
		//	Determine Axis position
		float cx = minX + (maxX - minX) / 2;
		float cy = minY + (maxY - minY) / 2;
		float cz = minZ + (maxZ - minZ) / 2;

		//	Center objects
		for (int c = 0; c < vertexCount; c++) {
			// Example: an X range of 2 to 6 gives cx 4, moving vertices and bounds to -2 to 2.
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
	 * Resolves path against the applet's code base and reads a gzip-compressed, serialized
	 * Shape3D. Any failure, including a rejected class or data that is not gzip, is printed and
	 * yields null, so callers must check the result.
	 */
	public static Shape3D loadShape(String path, Applet applet) {
		Shape3D shape = null;
		try {
			URL url = new URL(applet.getCodeBase(), path);

			// Open URL and data stream
			InputStream in = url.openStream();

			// Uncompress it
			GZIPInputStream zipIn = new GZIPInputStream(in);

			// Read shape, accepting only the classes a shape is made of
			ObjectInputStream shapeIn = new ObjectInputStream(zipIn) {
				// Runs for each class descriptor before that class is loaded; refusing a name
				// aborts readObject with InvalidClassException.
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!isShapeClass(name)) {
						throw new InvalidClassException(name, "Unexpected class in shape data");
					}
					return super.resolveClass(desc);
				}
			};
			shape = (Shape3D) shapeIn.readObject();
			shapeIn.close();
		} catch (Exception e) {
			System.out.println(e);
		}

		return shape;
	}

	private static boolean isShapeClass(String name) {
		// Package prefix with its trailing dot, e.g. "plutonium.genesis." for
		// plutonium.genesis.Shape3D, so only classes in that package match.
		String shapePackage = Shape3D.class.getName().substring(0, Shape3D.class.getName().lastIndexOf('.') + 1);
		// A two-character name starting with '[' is a one-dimensional primitive array such as "[S"
		// or "[F"; object arrays like "[Ljava.lang.String;" are longer and do not match.
		return name.startsWith(shapePackage)
				|| (name.length() == 2 && name.charAt(0) == '[')
				|| name.equals("java.lang.String");
	}


	/**
	 * Writes into the world arrays, replacing what updateTransform put there until the next
	 * refresh.
	 */
	public void transformVertices(Transform t) {
		// Uses the caller's transform and leaves the stored angles and transform unchanged. Normal
		// arrays are transformed only when present.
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
		short[] vertexIndex = shape.vertexIndex;
		byte[] textureUV = shape.textureUV;
		float[] vertex = shape.vertex;
		short[] textureIndex = shape.textureIndex;
		int[] color = shape.color;
		short[] colorIndex = shape.colorIndex;

		// Create default material if none specified
		if (mat == null) {
			// Every face then shares this single default Material instance.
			mat = new Material();
		}

		// Copy the triangle index array
		faceCount = vertexIndex.length / 3;
		// faceCount is a third of the index array, rounded down, so a 10-entry array gives 3 faces
		// and ignores the last entry.
		faceA = new int[faceCount];
		faceB = new int[faceCount];
		faceC = new int[faceCount];
		for (int pos = 0; pos < faceCount; pos++) {
			int offset = pos * 3;
			this.faceA[pos] = vertexIndex[offset + 0];
			this.faceB[pos] = vertexIndex[offset + 1];
			this.faceC[pos] = vertexIndex[offset + 2];
		}

		// Copy the texture coordinate array
		if (textureUV != null) {
			// Bytes are masked to 0..255. Example: the pair (10, -1) gives U 10 and V 0, since -1
			// masks to 255 and V is 255 minus that.
			int size = textureUV.length;
			textureU = new float[size / 2];
			textureV = new float[size / 2];
			for (int pos = 0; pos < size; pos += 2) {
				textureU[pos / 2] = (textureUV[pos] & 0xFF);
				textureV[pos / 2] = 255 - (textureUV[pos + 1] & 0xFF);
			}
		}

		// If texture index is specified
		if (textureIndex != null) {
			// textureIndex needs at least 3 entries per face, laid out like vertexIndex.
			textureIndexA = new int[faceCount];
			textureIndexB = new int[faceCount];
			textureIndexC = new int[faceCount];
			for (int pos = 0; pos < faceCount; pos++) {
				int offset = pos * 3;
				this.textureIndexA[pos] = textureIndex[offset + 0];
				this.textureIndexB[pos] = textureIndex[offset + 1];
				this.textureIndexC[pos] = textureIndex[offset + 2];
			}
		}

		// Copy the vertex array
		vertexCount = vertex.length / 3;
		// Coordinates come as x,y,z triples; trailing values that do not fill a triple are
		// ignored.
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
		cameraX = new float[vertexCount];
		cameraY = new float[vertexCount];
		cameraZ = new float[vertexCount];
		screenY = new int[vertexCount];
		screenX = new int[vertexCount];
		inDepthRange = new boolean[vertexCount];
		faceSelected = new boolean[faceCount];

		// Copy material reference and
		// color array
		materials = new Material[faceCount];
		faceColor = new int[faceCount];
		faceShade = new int[faceCount];
		for (int pos = 0; pos < faceCount; pos++) {
			this.materials[pos] = mat;
			// 8421504 is 0x808080. The per-face color needs both color and colorIndex, indexed per
			// face.
			this.faceShade[pos] = 8421504;
			if ((color != null) && (colorIndex != null)) {
				// colorIndex is read by face position, so it needs at least faceCount entries,
				// each a valid index into color.
				this.faceColor[pos] = color[colorIndex[pos]];
			} else {
				this.faceColor[pos] = 8421504;
			}
		}

		//Determine min and max axis for this object
		for (int pos = 0; pos < vertexCount; pos++) {
			// Bounds only widen from their current values, so a second setShape on the same mesh
			// keeps the earlier shape's extent.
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
		// Reads the face normals just computed; refresh then fills the world and normal outputs.
		computeVertexNormals();

		refresh();
	}

	/**
	 * Stores the same instance in every face slot, so later edits to mat affect all faces.
	 */
	public void setMaterial(Material mat) {
		for (int pos = 0; pos < faceCount; pos++) {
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
		// World face normals are only allocated here and filled by updateTransform.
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
			float norm = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);

			// Example: A (0,0,0), B (1,0,0), C (0,1,0) gives a (-1,0,0), b (0,-1,0), cross (0,0,1)
			// and norm 1, so the stored normal is (0,0,-1). A triangle with zero area has norm 0
			// and yields non-finite values.
			norm = -1 / norm;
			ux *= norm;
			uy *= norm;
			uz *= norm;
			// Set normal arrays
			this.normalX[pos] = ux;
			this.normalY[pos] = uy;
			this.normalZ[pos] = uz;
		}
	}

	/**
	 * Output arrays must already match vertexCount and faceCount, as setShape and resizeVertices
	 * ensure.
	 */
	private void updateTransform() {
		// Rebuild the matrix:
		// a) rotate around x-axis
		// b) rotate around y-axis
		// c) rotate around z-axis

		// 1) Reset the matrix
		transform.reset();

		// 2) Rotate around (0,0,0)
		transform.rotateX(angleX);
		// Each rotate premultiplies, so points turn about X first, then Y, then Z. The reset means
		// no translation is kept.
		transform.rotateY(angleY);
		transform.rotateZ(angleZ);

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

	/**
	 * Shallow copy with a new Material array. Every face gets one fresh Material carrying only the
	 * first face's shininess and texture, even if faces had different materials. Blend texture,
	 * smoothness, transparency and depth mode go back to defaults. The catch cannot be reached,
	 * because Mesh implements Cloneable.
	 */
	public Object clone() {
		Mesh copy = null;
		try {
			copy = (Mesh) super.clone();
		} catch (CloneNotSupportedException e) {
		}

		Material m = copy.materials[0];
		Material newMaterial = new Material(m.shininess,
		 		m.texture);

		copy.materials = new Material[copy.materials.length];
		copy.setMaterial(newMaterial);

		return copy;
	}
}
