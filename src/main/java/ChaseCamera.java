public class ChaseCamera {
	public Mesh vehicle;
	public RoadProfile track;
	public Transform rig;
	public float health;
	public float maxHealth;
	public int cooldown = 10; // initial delay before following starts
	public float targetX, targetY, targetZ;
	public float smoothedX;
	public float prevY, prevZ;
	public int shotCount;
	public double phase;

	public boolean contains(float x, float y, float z) {
		// x allows half of maxX on each side; y and z allow the full maxY and maxZ.
		if (z >= vehicle.pivotZ - vehicle.maxZ && z <= vehicle.pivotZ + vehicle.maxZ
				&& y <= vehicle.pivotY + vehicle.maxY && y >= vehicle.pivotY - vehicle.maxY
				&& x >= vehicle.pivotX - vehicle.maxX / 2f && x <= vehicle.pivotX + vehicle.maxX / 2f)
			return true;
		return false;
	}

	public void explode() {
		resetHealth();
		vehicle.pivotX = vehicle.pivotY = vehicle.pivotZ = 0;
		cooldown = 200; // reapply delay
	}

	public void resetHealth() {
		health = maxHealth;
	}
public ChaseCamera(Mesh mesh, RoadProfile track) {
		vehicle = mesh;
		// maxX 6, maxY 3 and maxZ 8 give 144 / 12 = 12.
		maxHealth = vehicle.maxX * vehicle.maxY * vehicle.maxZ / 3f / 4;
		resetHealth();
		this.track = track;
		initialize();
	}

	public void follow(Vehicle car) {
		// follow does nothing until cooldown frames pass: 10 at start, 200 after explode.
		if (cooldown > 0) {
			cooldown--;
			return;
		}

		Mesh carBody = car.body;
		float distanceOffset = 200f;
		float hoverOffset = 10f;

		targetX = car.body.pivotX;
		targetY = car.body.pivotY-car.body.maxY/2;
		targetZ = car.body.pivotZ;


		float smoothing = 0.12f;
		smoothedX = smoothedX + (targetX - smoothedX) * smoothing;
		prevY = targetY;
		prevZ = targetZ;

		// X is based on terrain alignment: car vs camera, inverted and smoothly adjusted
		float rawX = track.interpolateXFromTop(vehicle.pivotZ, false) - (track.interpolateXFromTop(carBody.pivotZ, false) - carBody.pivotX);

		// Y is tied to car height PLUS sine bob
		float minHoverY = carBody.pivotY + hoverOffset;
		float terrainY = track.sampleHeight(vehicle.pivotX, vehicle.pivotZ) + hoverOffset;
		float bobY = terrainY + (float)Math.sin(phase) * 1.5f;
		float rawY = Math.max(minHoverY, bobY);

		// Z is simple: car Z + constant offset
		float rawZ = targetZ + distanceOffset;

		// x and z close 4% of the gap per frame, y 40%.
		float follow = 0.04f;
		float dx = rawX - vehicle.pivotX;
		float dz = rawZ - vehicle.pivotZ;
		float dy = rawY - vehicle.pivotY;

		float lastX = vehicle.pivotX;
		vehicle.pivotX += dx * follow;
		// motionX and motionZ hold this frame's movement and drive the tilt below.
		vehicle.motionX = vehicle.pivotX - lastX;

		float lastZ = vehicle.pivotZ;
		vehicle.pivotZ += dz * follow;
		vehicle.motionZ = vehicle.pivotZ - lastZ;

		vehicle.pivotY += dy * 0.4f;

		// rig is cleared each frame so rotations don't build up.
		rig.reset();

		// Moving 2 units in z gives a pitch of -0.157 rad. angleX and angleZ close 70% of the
		// gap to these angles each frame.
		float targetPitch = (-vehicle.motionZ / 10f) * (float)Math.PI / 4f;
		float targetYaw = (-vehicle.motionX) * (float)Math.PI / 12f;

		vehicle.angleX += (targetPitch - vehicle.angleX) * 0.7f;
		vehicle.angleZ += (targetYaw - vehicle.angleZ) * 0.7f;

		rig.rotateX(vehicle.angleX);
		rig.rotateZ(vehicle.angleZ);
		vehicle.transformVertices(rig);

		// At 0.1 per frame, the bob has a period of about 63 frames and an amplitude of 1.5.
		phase += 0.1D;
	}

	private void initialize() {
		rig = new Transform();
		Material glass = new Material();
		glass.texture = vehicle.materials[0].texture;
		glass.transparent = true;
		glass.shininess = 128;
		Material[] materials = vehicle.materials;
		for (int i = 0; i < materials.length; i++) {
			// Treats materials as one per face. Faces whose first vertex lies within 0.1 of maxY
			// share one transparent material.
			if (vehicle.vertexY[vehicle.faceA[i]] >= vehicle.maxY - .1f) {
				materials[i] = glass;
			}
		}
	}
}
