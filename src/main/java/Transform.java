/**
 * Holds a 3x4 affine matrix: rows m0x, m1x and m2x plus the translation column tx, ty, tz, mapping
 * a point p to M·p + t. rotateX, rotateY and rotateZ premultiply by a rotation, mixing two rows
 * and the matching translation entries, so each new rotation acts after everything already in the
 * matrix, translation included. translate adds to t and scale multiplies every entry. reset
 * returns to identity. transformPoints rewrites arrays in place, while transformPointsTo writes to
 * separate outputs and takes a shortcut when the x row and column are untouched.
 */
public class Transform {

	public float m00 = 1, m01 = 0, m02 = 0,
			tx = 0, m10 = 0, m11 = 1, m12 = 0,
			ty = 0, m20 = 0, m21 = 0, m22 = 1,
			tz = 0;

	public Transform() {
	}

	/**
	 * Applies after the existing rotation, because t is added last in M·p + t.
	 */
	public void translate(float dx, float dy, float dz) {
		tx += dx;
		ty += dy;
		tz += dz;
	}


	/**
	 * Example: on an identity matrix, rotateX(π/2) maps (0,1,0) to (0,0,-1).
	 */
	public void rotateX(float theta) {
		// Caluculate rotation matrix
		float ct = (float) Math.cos(theta);
		float st = (float) Math.sin(theta);

		// Rotate the y,z rows
		float mm10 = m10 * ct + m20 * st;
		float mm11 = m11 * ct + m21 * st;
		float mm12 = m12 * ct + m22 * st;
		// Results go to temporaries first, because both new rows read the old ones.
		float tty = ty * ct + tz * st;

		float mm20 = m20 * ct - m10 * st;
		float mm21 = m21 * ct - m11 * st;
		float mm22 = m22 * ct - m12 * st;
		float ttz = tz * ct - ty * st;

		// Copy values back into matrix
		ty = tty;
		m10 = mm10;
		m11 = mm11;
		m12 = mm12;
		tz = ttz;
		m20 = mm20;
		m21 = mm21;
		m22 = mm22;
	}

	/**
	 * Example: on an identity matrix, rotateZ(π/2) maps (1,0,0) to (0,1,0).
	 */
	public void rotateZ(float theta) {
		// Caluculate rotation matrix
		float ct = (float) Math.cos(theta);
		float st = (float) Math.sin(theta);

		// Rotate the x,y rows
		float mm10 = m10 * ct + m00 * st;
		float mm11 = m11 * ct + m01 * st;
		float mm12 = m12 * ct + m02 * st;
		float tty = ty * ct + tx * st;

		float mm00 = m00 * ct - m10 * st;
		float mm01 = m01 * ct - m11 * st;
		float mm02 = m02 * ct - m12 * st;
		float ttx = tx * ct - ty * st;

		// Copy values back into matrix
		ty = tty;
		m10 = mm10;
		m11 = mm11;
		m12 = mm12;
		tx = ttx;
		m00 = mm00;
		m01 = mm01;
		m02 = mm02;

	}

	public void reset() {
		m00 = m11 = m22 = 1;
		m01 = m02 = m10 = m12 = m20 = m21 = 0;
		tx = 0;
		ty = 0;
		tz = 0;
	}

	/**
	 * All three coordinates of a point are read before any is written, so in-place output stays
	 * consistent.
	 */
	public void transformPoints(float[] xi, float[] yi, float[] zi, int count) {
		float mat00 = m00, mat01 = m01, mat02 = m02, mat03 = tx;
		float mat10 = m10, mat11 = m11, mat12 = m12, mat13 = ty;
		float mat20 = m20, mat21 = m21, mat22 = m22, mat23 = tz;

		for (int i = 0; i < count; ++i) {
			float tmpx = xi[i];
			float tmpy = yi[i];
			float tmpz = zi[i];

			xi[i] = tmpx * mat00 + tmpy * mat01 + tmpz * mat02 + mat03;
			yi[i] = tmpx * mat10 + tmpy * mat11 + tmpz * mat12 + mat13;
			zi[i] = tmpx * mat20 + tmpy * mat21 + tmpz * mat22 + mat23;
		}
	}

	public void transformPointsTo(float[] xi,
			float[] yi,
			float[] zi,
			float[] xo,
			float[] yo,
			float[] zo,
			int count) {
		float mat00 = m00, mat01 = m01, mat02 = m02, mat03 = tx;
		float mat10 = m10, mat11 = m11, mat12 = m12, mat13 = ty;
		float mat20 = m20, mat21 = m21, mat22 = m22, mat23 = tz;

		// Holds for any sequence of reset, translate and rotateX calls, where the x output reduces
		// to x plus tx.
		if ((m00 == 1) && (m10 == 0) && (m20 == 0) && (m01 == 0) && (m02 == 0)) {
			// Fast path when the x row and column are untouched
			for (int pos = 0; pos < count; ++pos) {
				float tmpx = xi[pos];
				float tmpy = yi[pos];
				float tmpz = zi[pos];

				xo[pos] = tmpx + mat03;
				yo[pos] = tmpy * mat11 + tmpz * mat12 + mat13;
				zo[pos] = tmpy * mat21 + tmpz * mat22 + mat23;
			}
		} else {
			// Full transformation
			for (int c = 0; c < count; ++c) {
				float tmpx = xi[c];
				float tmpy = yi[c];
				float tmpz = zi[c];

				xo[c] = tmpx * mat00 + tmpy * mat01 + tmpz * mat02 + mat03;
				yo[c] = tmpx * mat10 + tmpy * mat11 + tmpz * mat12 + mat13;
				zo[c] = tmpx * mat20 + tmpy * mat21 + tmpz * mat22 + mat23;
			}
		}
	}

	/**
	 * Example: on an identity matrix, rotateY(π/2) maps (1,0,0) to (0,0,-1).
	 */
	public void rotateY(float theta) {
		// Caluculate rotation matrix
		float ct = (float) Math.cos(theta);
		float st = (float) Math.sin(theta);

		// Rotate the x,z rows
		float mm00 = m00 * ct + m20 * st;
		float mm01 = m01 * ct + m21 * st;
		float mm02 = m02 * ct + m22 * st;
		float ttx = tx * ct + tz * st;

		float mm20 = m20 * ct - m00 * st;
		float mm21 = m21 * ct - m01 * st;
		float mm22 = m22 * ct - m02 * st;
		float ttz = tz * ct - tx * st;

		// Copy values back into matrix
		tx = ttx;
		m00 = mm00;
		m01 = mm01;
		m02 = mm02;
		tz = ttz;
		m20 = mm20;
		m21 = mm21;
		m22 = mm22;
	}

	/**
	 * Scales the translation too, so the whole mapped result is scaled by f.
	 */
	public void scale(float f) {
		m00*=f;
		m01*=f;
		m02*=f;
		tx*=f;
		m10*=f;
		m11*=f;
		m12*=f;
		ty*=f;
		m20*=f;
		m21*=f;
		m22*=f;
		tz*=f;
	}

}
