/**
 * Keeps particles in parallel arrays indexed by slot: alive marks occupied slots and count tracks
 * how many are live. spawnFull fills a dead slot found by scanning from firstFree, and doubles
 * every array once the system is full. kill frees a slot and adjusts firstFree and highestUsed.
 * update and move advance each live particle and count down its lifetime, and targetFor picks a
 * buffer from the remaining lifetime.
 */
public class ParticleSystem {
	public int count;
	public int capacity = 50;

	public float originX, originY, originZ;

	public float[] posX = new float[capacity];
	public float[] posY = new float[capacity];
	public float[] posZ = new float[capacity];
	public float[] sizes = new float[capacity];
	public float[] velX = new float[capacity];
	public float[] velY = new float[capacity];
	public float[] velZ = new float[capacity];
	public int[] lifetimes = new int[capacity];
	public boolean[] alive = new boolean[capacity];

	public float[] cameraX = new float[capacity];
	public float[] cameraY = new float[capacity];
	public float[] cameraZ = new float[capacity];
	public float[] screenX = new float[capacity];
	public float[] screenY = new float[capacity];
	public float[] screenSize = new float[capacity];

	public PixelBuffer[] targets;
	public int firstFree;
	public int highestUsed;
	public boolean enabled = true;
	public int color = 0xffff00;
	public int blendMode = 2;
	public float defaultSize;
	public int defaultLifetime;

	public void update(float gravity) {
		int j = 0;
		// e is captured before the loop, so kills made inside it do not shorten the walk; j skips
		// dead slots until it has visited the count particles that were live at the start.
		for (int i = 0, e = count; i < e; i++) {
			while (!alive[j])
				j += 1;
			// Because of the post-decrement, a particle with lifetime 3 moves on three calls (3,
			// 2, 1) and is killed on the fourth, when it reads 0.
			if ((lifetimes[j]--) == 0) {
				kill(j);
			} else {
				posX[j] += velX[j];
				posY[j] += velY[j];
				posZ[j] += velZ[j];
				// Gravity is applied after the position step, so it first affects movement on the
				// next call.
				velY[j] -= gravity;
			}
			j++;
		}
	}

	public void kill(int i) {
		if (!alive[i])
			return;
		alive[i] = false;
		count--;
		if (i < firstFree)
			firstFree = i;
		// When the top slot dies, highestUsed walks down to the next live slot, and it stops at 0
		// even if slot 0 is dead.
		if (i == highestUsed) {
			while (i > 0 && !alive[i])
				i--;
			highestUsed = i;
		}
	}

	public ParticleSystem(PixelBuffer[] targets, float defaultSize, int defaultLifetime) {
		this.targets = targets;
		this.defaultSize = defaultSize;
		this.defaultLifetime = defaultLifetime;
	}

	public int spawn(float x, float y, float z) {
		return spawnWithVelocity(x, y, z, 0, 0, 0);
	}

	public int spawnWithVelocity(float x, float y, float z, float vx, float vy, float vz) {
		return spawnFull(x, y, z, vx, vy, vz, defaultSize);
	}

	public int spawnFull(float x, float y, float z, float vx, float vy, float vz, float size) {
		// Growth happens before the scan, so the scan below always has a dead slot to land on.
		if (count >= capacity) {
			grow();
		}
		int i = firstFree;
		// Slots below firstFree are taken to be live, so the scan starts there and skips any live
		// slots after it.
		while (alive[i])
			i++;
		posX[i] = x;
		posY[i] = y;
		posZ[i] = z;
		velX[i] = vx;
		velY[i] = vy;
		velZ[i] = vz;
		// Every spawn path starts with defaultLifetime, and the size comes from the caller or,
		// through spawn and spawnWithVelocity, from defaultSize.
		lifetimes[i] = defaultLifetime; // apply default
		sizes[i] = size;
		alive[i] = true;
		count++;

		if (i > highestUsed)
			highestUsed = i;
		return i;
	}

	private void grow() {
		// 50 slots become 100. The camera and screen arrays are replaced with fresh zeroed ones, not
		// copied.
		capacity *= 2;
		float[] x = new float[capacity];
		float[] y = new float[capacity];
		float[] z = new float[capacity];
		float[] s = new float[capacity];
		float[] vx = new float[capacity];
		float[] vy = new float[capacity];
		float[] vz = new float[capacity];
		int[] l = new int[capacity];
		boolean[] isAlive = new boolean[capacity];
		float[] sA = new float[capacity];
		float[] sB = new float[capacity];
		float[] sC = new float[capacity];
		float[] sD = new float[capacity];
		float[] sE = new float[capacity];
		float[] sF = new float[capacity];
		// Only the old length is copied, so the new upper half starts with alive false, which
		// marks those slots free.
		System.arraycopy(posX, 0, x, 0, posX.length);
		System.arraycopy(posY, 0, y, 0, posY.length);
		System.arraycopy(posZ, 0, z, 0, posZ.length);
		System.arraycopy(velX, 0, vx, 0, velX.length);
		System.arraycopy(velY, 0, vy, 0, velY.length);
		System.arraycopy(velZ, 0, vz, 0, velZ.length);
		System.arraycopy(lifetimes, 0, l, 0, lifetimes.length);
		System.arraycopy(alive, 0, isAlive, 0, alive.length);
		System.arraycopy(sizes, 0, s, 0, sizes.length);
		posX = x;
		posY = y;
		posZ = z;
		velX = vx;
		velY = vy;
		velZ = vz;
		lifetimes = l;
		alive = isAlive;
		sizes = s;
		cameraX = sA;
		cameraY = sB;
		cameraZ = sC;
		screenX = sD;
		screenY = sE;
		screenSize = sF;
	}

	public PixelBuffer targetFor(int index) {
		if (targets == null)
			return null;

		// This uses integer division. With 5 targets and defaultLifetime 100, lifetime 100 gives
		// result 4 and targets[0], lifetime 50 gives targets[2], and lifetime 0 gives targets[4],
		// so the choice moves toward the last buffer as the particle ages.
		if (defaultLifetime > 0) {
			int maxIndex = targets.length - 1;
			int result = (maxIndex * lifetimes[index]) / defaultLifetime;
			return targets[maxIndex - result];
		}

		return targets[0];
	}

	/**
	 * Works like update but with no gravity step, so velocities stay constant.
	 */
	public void move() {
		int j = 0;
		for (int i = 0, e = count; i < e; i++) {
			while (!alive[j])
				j += 1;
			if ((lifetimes[j]--) == 0) {
				kill(j);
			} else {
				posX[j] += velX[j];
				posY[j] += velY[j];
				posZ[j] += velZ[j];
			}
			j++;
		}
	}

}
