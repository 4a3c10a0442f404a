/*
 * Drives a car mesh over a RoadProfile. Each update applies steering and thrust from the input
 * flags when grounded, then gravity and friction, with extra drag for slip and for wheels off the
 * road. It then pushes wheels back from track limits, derives pitch and roll from the four wheel
 * heights, and transforms the body, shadow, effects and attachment meshes with one shared matrix.
 * collideWith pairs three axial probes of two cars, exchanges momentum, separates them and applies
 * damage. initWheels runs from the constructor and derives wheels, probes, mass and health from
 * the body's bounds.
 */
import plutonium.genesis.Shape3D;

/**
 * Per-frame body motion lives in body.motionX/Y/Z, which update() adds to body.pivotX/Y/Z each
 * frame. The velocityX/Y/Z fields only collect one frame of forces.
 */
public class Vehicle {
	public Mesh body, shadow, effects;
	public RoadProfile terrain;
	public float heading, steerTarget, mass;
	public float velocityX, velocityY, velocityZ, speed, pitch, roll;
	public boolean grounded = true;
	public PixelBuffer texture;
	public int bumps, shownBumps, boostFrames;
	public boolean skipAirBonus, turnLeft, turnRight, boosting, braking, hasJump;
	public int weapon = 0;
	public float jumpCharge, impact, contactX, contactY, contactZ;
	public boolean turbo;
	public int explosionCountdown;
	public float health, maxHealth;
	public int tick, cannonTick, flameAmmo, cannonAmmo;
	public boolean fire;
	public float impactTotal, jumpRecharge, airTime;
	public boolean flameSoundOn;
	public Mesh attachment;
	public float attachmentYaw;
	public int[] wheelIndex = new int[4];
	public float probeX, probeY, probeZ;
	public float[] wheelHeight = new float[4];
	public float[] wheelWorldX = new float[4];
	public float[] wheelWorldY = new float[4];
	public float[] wheelWorldZ = new float[4];
	public float trackWidth, wheelBase;
	public float[] prevWheelHeight = new float[4];
	public float[] prevWheelX = new float[4];
	public float[] prevWheelY = new float[4];
	public float[] prevWheelZ = new float[4];
	public int probeVertex;
	public int[] probePoints;
	/**
	 * Only ROLE_FRONT updates the shadow and effects, counts airTime and registers bumps;
	 * ROLE_BACK adds 0.1 to the road drag.
	 */
	public final int ROLE_FRONT = 0;
	public final int ROLE_BACK = 1;
	public int phase = ROLE_BACK;
	public boolean ramming;
	public boolean wanted;
	public int model;
	public float radius;
	public boolean enabled;
	/**
	 * One Transform reused in update, reset before the body pass and again before the attachment
	 * pass.
	 */
	public Transform matrix;
	public PixelBuffer defaultTexture;
	/**
	 * Incremented every update and zeroed by registerBump, so bumps rises at most once per 31
	 * updates.
	 */
	public int frameTimer;
	public float prevSpeed, speedDelta;
	public boolean initialized = false;
	public float slipAngle;
	
	/**
	 * Sums are applied to body motion by the next update and then cleared. The track-limit push
	 * writes velocityX after that clear, so it carries into the next frame.
	 */
	public void addVelocity(float x, float y, float z) {
		velocityX += x;
		velocityY += y;
		velocityZ += z;
	}
	
	/**
	 * The fields must be assigned before initWheels, which reads terrain for the start height and
	 * texture for the effects material.
	 */
	public Vehicle(Mesh body, RoadProfile terrain, PixelBuffer texture, int model) {
		this.model = model;
		this.body = body;
		this.terrain = terrain;
		this.texture = texture;
		defaultTexture = body.materials[0].texture;
		initWheels();
	}
	
	public PolygonTest hitShape;
	
	/**
	 * Rejects by the body's Z and Y extent around the pivot, then tests (x, z) against the wheel
	 * quadrilateral in the XZ plane. Wheels are taken in the order 0, 1, 3, 2 so the outline goes
	 * around the car instead of crossing itself. All coordinates are truncated to int.
	 */
	public boolean hitTest(float x, float y, float z) {
		if (z<body.pivotZ-body.maxZ || z>body.pivotZ+body.maxZ || y>body.pivotY+body.maxY || y<body.pivotY - body.maxY) {
			return false;
		}
		hitShape.xs[0]=(int)wheelWorldX[0];
		hitShape.ys[0]=(int)wheelWorldZ[0];
		hitShape.xs[1]=(int)wheelWorldX[1];
		hitShape.ys[1]=(int)wheelWorldZ[1];
		hitShape.xs[2]=(int)wheelWorldX[3];
		hitShape.ys[2]=(int)wheelWorldZ[3];
		hitShape.xs[3]=(int)wheelWorldX[2];
		hitShape.ys[3]=(int)wheelWorldZ[2];
		return hitShape.containsPoint((int) x, (int) z);
	}
	
	/**
	 * Tries all nine probe pairings; each one tests independently and can apply its own impulse in
	 * the same frame.
	 */
	public void collideWith(Vehicle car) {
		collideCorner(car, 0, 0);
		collideCorner(car, 0, 1);
		collideCorner(car, 0, 2);
		collideCorner(car, 1, 0);
		collideCorner(car, 1, 1);
		collideCorner(car, 1, 2);
		collideCorner(car, 2, 0);
		collideCorner(car, 2, 1);
		collideCorner(car, 2, 2);
	}
	
	public void collideCorner(Vehicle car, int ownProbe, int otherProbe) {
		float deltaX, deltaZ;
		float x1 = (body.worldX[probePoints[ownProbe]] + body.pivotX);
		float x2 = (car.body.worldX[car.probePoints[otherProbe]] + car.body.pivotX);
		float radiusSum = (radius + car.radius);
		// Per-axis rejection before the squared distance test; deltaX and deltaZ are kept for the
		// normal.
		if (radiusSum < Math.abs(deltaX = (x1 - x2))) {
			return;
		}
		float z1 = (body.worldZ[probePoints[ownProbe]] + body.pivotZ);
		float z2 = (car.body.worldZ[car.probePoints[otherProbe]] + car.body.pivotZ);
		if (radiusSum < Math.abs(deltaZ = (z1 - z2))) {
			return;
		}
		float yA = (body.worldY[probePoints[ownProbe]] + body.pivotY);
		float yB = (car.body.worldY[car.probePoints[otherProbe]] + car.body.pivotY);
		// A vertical miss against the other car's height ends the test, and the front-role car
		// also counts airTime.
		if (yA < (yB - car.body.maxY) || yA > (yB + car.body.maxY)) {
			if (phase == ROLE_FRONT) {
				airTime++;
			}
			return;
		}
		float distanceSq = ((deltaX * deltaX) + (deltaZ * deltaZ));
		if (!(distanceSq <= radiusSum * radiusSum)) {
			return;
		}
		// only react when the two bodies are moving towards each other
		float dot = (deltaX * (car.body.motionX-body.motionX) + deltaZ * (car.body.motionZ-body.motionZ));
		if (!(dot > 0.0f)) {
			return;
		}
		// distanceSq now holds the distance itself, e.g. deltas 3 and 4 give 5 and a unit normal
		// of (0.6, 0.8) pointing from the other car to this one.
		distanceSq = (float) Math.sqrt(distanceSq);
		deltaX = deltaX / distanceSq;
		deltaZ = deltaZ / distanceSq;
		float reducedMass = (car.mass * mass / (car.mass + mass));
		// Impulse is the reduced mass times -2 times the normal closing speed times 0.4. For
		// masses 2 and 2 closing at 1, the reduced mass is 1, the impulse is 0.8, and each car's
		// motion changes by 0.4 in opposite directions.
		dot = (reducedMass * (-2.0f * (((body.motionX-car.body.motionX) * deltaX) + ((body.motionZ-car.body.motionZ) * deltaZ)) * 0.4f));
		float baseVelX = (deltaX * dot) / mass;
		float baseVelZ = ((deltaZ * dot) / mass);
		body.motionX += baseVelX;
		body.motionZ += baseVelZ;
		car.body.motionX -= (deltaX * dot) / car.mass;
		car.body.motionZ -= (deltaZ * dot) / car.mass;
		// Ten times this car's X plus Z velocity change, e.g. 0.4 gives impact 4 and damage 4.4;
		// changes of 0.1 or less accumulate without damage.
		float impact = (Math.abs(baseVelX) +Math.abs(baseVelZ)) * 10;
		this.impact += impact;
		if (impact > 1.0f) {
			damage ((impact*1.1f));
		}
		// Contact point is the probes' midpoint, set 0.4 above this pivot.
		contactX = x1 + (x2 - x1) / 2;
		contactY = body.pivotY + 0.4f;
		contactZ = z1 + (z2 - z1) / 2;
		if (phase==ROLE_FRONT && car.ramming && car.health>0) {
			registerBump();
		}

		// push the bodies apart in proportion to the other's mass
		float totalMass = (mass + car.mass);
	    // Each car moves by the overlap times the other's mass over the total, so the moves sum to
	    // the overlap. For overlap 1 with masses 1 and 3, this car moves 0.75 and the other 0.25.
	    float separateForce = (radiusSum - distanceSq) / totalMass;
	    body.pivotX += deltaX * separateForce * car.mass;
	    body.pivotZ += deltaZ * separateForce * car.mass;
	    car.body.pivotX -= deltaX * separateForce * mass;
	    car.body.pivotZ -= deltaZ * separateForce * mass;
	}

	/**
	 * Only the step from positive to non-positive health sets explosionCountdown. It returns true
	 * while explosionCountdown is above 0.
	 */
	public boolean damage(float amount) {
		if (health>0 && health-amount<=0) {
			explosionCountdown=(int)mass;
		}
		health-=amount;
		// Any call, even with zero amount, sets skipAirBonus.
		skipAirBonus=true;
		if (explosionCountdown>0) {
			return true;
		}
		return false;
	}
	
	public void registerBump() {
		if (frameTimer > 30) {
			bumps++;
			frameTimer=0;
		}
	}

	public void update()  {
		frameTimer++;
		if (grounded) {
			float thrust = 0.0f;
			// Steering rate grows with speed and is capped at 0.1, e.g. speed 1.5 gives 0.05 per
			// frame.
			float turnRate = Math.min(Math.abs(speed)/30.0f, 0.1f);
			if (health>0) {
				if (turnLeft) {
					steerTarget-=turnRate;
				}
				else if (turnRight) {
					steerTarget+=turnRate;
				}
				if (boostFrames >0) {
					boostFrames--;
					thrust = 0.1f;
				}
				// Boost frames give 0.1 and boosting adds 0.21, plus 0.07 with turbo, for at most
				// 0.38; braking then replaces all of it with -0.15.
				if (boosting) {
					thrust +=0.21f;
					if (turbo) {
						thrust +=0.07f;
					}
				}
				if (braking) {
					thrust = -0.15f;
				}
			}
			// Heading eases 40% of the remaining gap each frame, e.g. target 1 from 0 gives 0.4,
			// then 0.64.
			heading=(steerTarget-heading) * 0.4f + heading;
			// Heading 0 thrusts along +Z, with sin feeding X.
			float deltaX = ((float)Math.sin (heading) * thrust);
			float deltaZ = ((float)Math.cos (heading) * thrust);
			addVelocity(deltaX, 0, deltaZ);
			
		}
		setEffectsVisible(speed >= 0 && braking);
		velocityY -= Physics.gravity;
		body.motionX += velocityX;
		body.motionY += velocityY;
		body.motionZ += velocityZ;
		body.pivotX += body.motionX;
		body.pivotY += body.motionY;
		body.pivotZ += body.motionZ;
		// Friction divides horizontal motion each frame. The baseline 1.01 removes about 1%, and
		// visible effects add 0.05.
		float friction = 1.01f;
		if (effects.visible) {
	        friction = (float) (friction + 0.05);
	    }
		// angleOf(z, x) measures motion from +Z toward +X, the same way heading does, so the
		// difference is the slip.
		slipAngle = ((float) angleOf(body.motionZ, body.motionX) - heading);
		if (grounded) {
			float roadConstraintFactor = 0.0f;
		    if (phase == ROLE_BACK) {
		        roadConstraintFactor += 0.1f;
		    }
		    // extra drag for every wheel outside the road edges
		    for (int i = 0; i < 4; i++) {
		        float driftPenalty = terrain.lowerEdgeX(wheelWorldZ[i])-wheelWorldX[i];
		        if (driftPenalty>0) { 
		         // Each unit a wheel lies outside either road edge at its Z adds 1/60, e.g. 6
		         // units adds 0.1.
		         roadConstraintFactor +=driftPenalty/60.0f;
		        }
		        driftPenalty=wheelWorldX[i]-terrain.upperEdgeX(wheelWorldZ[i]);
		        if (driftPenalty>0) { 
		         roadConstraintFactor +=driftPenalty/60.0f;
		        }
		    }
			// Sideways slip adds up to 0.1 more, and being grounded adds a flat 0.02.
			friction +=(float) Math.abs(Math.sin(slipAngle)) * 0.1f + 0.02f + roadConstraintFactor;
		}
		body.motionX /=friction;
		body.motionZ /=friction;
		prevSpeed=Math.abs(speed);
		speed= (float) Math.sqrt(body.motionX*body.motionX + body.motionZ*body.motionZ);
		speedDelta= speed-prevSpeed;
		// sin(slip + pi/2) is cos(slip), so speed turns negative when motion points more than 90
		// degrees from heading.
		if (Math.sin(slipAngle + Math.PI/2) < 0) { 
			speed=-speed;
		}
		velocityZ=0;velocityY=0;velocityX=0;
		// Provisional wheel positions rotate local vertices by heading only, ignoring tilt; they
		// feed the limit check and are recomputed after the full transform.
		float sin = (float)Math.sin(-heading);
		float cos = (float)Math.cos(-heading);
		for (int i = 0; i < 4; i++) {
			prevWheelX[i]=wheelWorldX[i];
			prevWheelY[i]=wheelWorldY[i];
			prevWheelZ[i]=wheelWorldZ[i];
			prevWheelHeight[i]=wheelHeight[i];
			int index = wheelIndex[i];
			float localX = body.vertexX[index];
			float localZ = body.vertexZ[index];
			wheelWorldX[i] = localX * cos - localZ * sin + body.pivotX;
			wheelWorldZ[i] = localX * sin + localZ * cos + body.pivotZ;
			wheelHeight[i] = terrain.sampleHeight(wheelWorldX[i],  wheelWorldZ[i]);
		}
		// The first update skips the limit test because the previous positions are still at their
		// zero defaults.
		if (initialized) {
			// push the car back when a wheel crosses a track limit
			for (int i = 0; i < 4; i++) {
				float point = terrain.findLimit(prevWheelX[i], prevWheelZ[i], wheelWorldX[i], wheelWorldZ[i]);
				// Float.MAX_VALUE means no limit was crossed. Otherwise the body shifts in X to
				// the limit, X motion is zeroed, and half the shift is queued in velocityX.
				if (point != Float.MAX_VALUE) {
					float wheelDelta = point-wheelWorldX[i];
					velocityX = wheelDelta/2;
					body.motionX = 0;
					body.pivotX += wheelDelta;
					wheelWorldX[i]+=wheelDelta;
					wheelHeight[i] = terrain.sampleHeight(wheelWorldX[i],  wheelWorldZ[i]);
				}
			}
		}
		else {
			initialized=true;
		}
		if (grounded) {
			// Wheels 0,1 are front (z > 0) and 2,3 rear. wheelBase is the Z gap of wheels 0 and 2,
			// so this is the front-to-rear slope. trackWidth is the X gap, giving side slope.
			pitch = (float)Math.atan((((wheelHeight[0]+wheelHeight[1]) - (wheelHeight[2]+wheelHeight[3])) / 2) / (wheelBase));
			// Roll compares wheels 1 and 3, with x > 0, against 0 and 2; e.g. sums 2 and 0 over
			// trackWidth 2 give atan(0.5).
			roll = (float)Math.atan((((wheelHeight[        1]+wheelHeight[3]) - (wheelHeight[0]+wheelHeight[2])) / 2) / (trackWidth ));
		}
		else {
			// Airborne pitch and roll decay 10% per frame toward level.
			pitch *=0.9f;
			roll  *=0.9f;
		}
        matrix.reset();
        // Displayed tilt eases 25% toward the target each frame. Rotation applies roll, then
        // pitch, then heading.
        body.angleX=(pitch - body.angleX) * 0.25f + body.angleX;
		body.angleZ=(roll -  body.angleZ) * 0.25f + body.angleZ;
 		matrix.rotateZ(body.angleZ);
		matrix.rotateX(body.angleX);
		matrix.rotateY( heading);
		body.transformVertices(matrix);
	    probeX = body.worldX[probeVertex];
	    probeY = body.worldY[probeVertex];
	    probeZ = body.worldZ[probeVertex];
	    float minimumY = terrain.sampleHeight(body.pivotX, body.pivotZ);
	    float heightClearance =body.pivotY-body.maxY-minimumY;
	    if (heightClearance<=0) {
	    	// Penetration becomes an upward velocity for the next frame, e.g. clearance -0.3 adds
	    	// 0.3, and pivotY is clamped so the body's bottom sits on the terrain at its pivot.
	    	velocityY-=heightClearance;
	    	grounded=true;
	    }
	    else {
	    	grounded=false;
	    }
	    body.pivotY = Math.max( minimumY+body.maxY,  body.pivotY);
	    for (int i = 0; i < 4; i++) {
	    	int index = wheelIndex[i];
	        // Wheels are recomputed from the fully transformed vertices, so they include pitch and
	        // roll.
	        wheelWorldX[i] = body.worldX[index] + body.pivotX;
	        wheelWorldY[i] = body.worldY[index] + body.pivotY;
	        wheelWorldZ[i] = body.worldZ[index] + body.pivotZ;
	        wheelHeight[i] = terrain.sampleHeight(wheelWorldX[i],  wheelWorldZ[i]);
	    }
		if (phase == ROLE_FRONT) {
		    int i = 0;
		    do {
		        // Shadow corners follow the same order as the wheels (minX/maxZ first), placed at
		        // ground height under each wheel.
		        shadow.worldX[i] = wheelWorldX[i];
		        shadow.worldY[i] = wheelHeight[i];
		        shadow.worldZ[i] = wheelWorldZ[i];
		    } while (++i < 4);
		    effects.pivotX = body.pivotX;
		    effects.pivotY = body.pivotY;
		    effects.pivotZ = body.pivotZ;
		    effects.transformVertices(matrix);
		}
	    // Keeps pivotZ no lower than the body's maxZ.
	    body.pivotZ=Math.max(body.pivotZ, body.maxZ);
	    if (attachment!=null) {
	    	matrix.reset();
	        // The attachment sits on top of the body, 0.2 above their combined heights. It is
	        // yawed by attachmentYaw and then tilted and headed like the body.
	        matrix.translate(0, body.maxY + attachment.maxY + 0.2f, 0);
	        matrix.rotateY(attachmentYaw);
	        matrix.rotateZ(body.angleZ);
	        matrix.rotateX(body.angleX);
	        matrix.rotateY(heading);
	        attachment.pivotX = body.pivotX;
	        attachment.pivotY = body.pivotY;
	        attachment.pivotZ = body.pivotZ;
	        attachment.transformVertices(matrix);
	    }
	}
	
	/**
	 * Returns the counterclockwise angle of (x, y) from +x in [0, 2pi), with (0, 0) giving 0; e.g.
	 * (-1, 1) gives pi - atan(1) = 3pi/4.
	 */
	public double angleOf(double x, double y) {
		if (x == 0 && y == 0) {
			return 0;
		}
		double angle=0;
		if (x != 0) {
			if (x >= 0 && y >= 0) {
				angle = Math.atan(y / x);
			}
			if (x < 0 && y >= 0) {
				angle = Math.PI - Math.atan(y / -x);
			}
			if (x < 0 && y < 0) {
				angle = Math.PI + Math.atan(-y / -x);
			}
			if (x >= 0 && y < 0) {
				angle = (6.2831853071795862) - Math.atan(-y / x);
			}
		}
		else  {
			if (y >= 0) {
				angle = Math.PI/2;
			}
			else  {
				angle = Math.PI * 3 / 2;
			}
		}
		return angle;
	}
	
	public void setEffectsVisible(boolean visible) {
		if (effects!=null) {
			effects.visible=visible;
		}
	}

	public void attach(Mesh attachment, int type) {
		this.attachment=attachment;
		this.weapon=type;
	}
	
	/**
	 * Weapon 2 always falls back to 0 on the next call.
	 */
	public void cycleWeapon() {
		// From 0 the cannon is preferred over the flame, and with no ammo of either kind it stays
		// 0. From 1 it moves to 2 only with flame ammo.
		switch(weapon) {
			case 0:
				if (cannonAmmo > 0) {
					weapon = 1;
				} 
				else if (flameAmmo > 0) {
					weapon = 2;
				}
				break;
			case 1:
				if (flameAmmo > 0) {
					weapon = 2;
				} 
				else {
					weapon = 0;
				}
				break;
			case 2:
				weapon = 0;
				break;
		}
	}
	
	private void initWheels() {
		matrix = new Transform();
		hitShape = new PolygonTest(new int[4],new int[4],4);
		radius = body.maxX;
		// Mass is the product of the half-extents and health is ten times that, e.g. maxX 1, maxY
		// 0.5, maxZ 2 gives mass 1 and health 10.
		mass = body.maxX * body.maxY * body.maxZ;
		health = mass * 10.0f;
		maxHealth = health;
		// A unit point along +Z whose transformed position is copied to probeX/Y/Z each update.
		probeVertex = body.addVertex(0, 0, 1);
		// front, centre and rear collision probes along the body's axis
		probePoints = new int[3];
		// Front and rear probes are inset by radius, so a probe circle stays within the body's Z
		// extent.
		probePoints[0] = body.addVertex(0, 0, body.maxZ - radius);
		probePoints[1] = body.addVertex(0, 0, 0);
		probePoints[2] = body.addVertex(0, 0, -(body.maxZ - radius));
		// the lowest, outermost vertex of each quadrant becomes a wheel
		float bestFL = 0, bestFR = 0, bestRL = 0, bestRR = 0;
		int wFL = 0, wFR = 0, wRL = 0, wRR = 0;
		for (int i = 0; i < body.vertexCount; i++) {
			float x = body.vertexX[i];
			float y = body.vertexY[i];
			float z = body.vertexZ[i];
			// Only vertices below the origin score above zero. Vertices on either axis are
			// skipped, and a quadrant with no candidate keeps vertex 0.
			float score = (x*x + z*z) * -y;
			if (x < 0 && z > 0 && score > bestFL) {
				wFL = i;
				bestFL = score;
			} 
			else if (x > 0 && z > 0 && score > bestFR) {
				wFR = i;
				bestFR= score;
			} 
			else if (x < 0 && z < 0 && score > bestRL) {
				wRL = i; 
				bestRL= score;
			}
			else if (x > 0 && z < 0 && score > bestRR) {
				wRR = i;		
				bestRR= score;
			}
		}
	  	wheelIndex[0] = wFL;
	  	wheelIndex[1] = wFR;
	  	wheelIndex[2] = wRL;
	  	wheelIndex[3] = wRR;
	  	// Track width is the X gap of wheels 0 and 1 and wheel base the Z gap of 0 and 2; update
	  	// divides by both.
	  	trackWidth = Math.abs(body.vertexX[wheelIndex[0]] - body.vertexX[wheelIndex[1]]);
	  	wheelBase =  Math.abs(body.vertexZ[wheelIndex[0]] - body.vertexZ[wheelIndex[2]]);
	  	Material material = new Material(4096);
	  	material.depthMode=2;
		Shape3D shape = new Shape3D();
		{
	  	// The shadow is a flat quad at y = 0 spanning the body's XZ bounds, drawn as two
	  	// triangles.
	  	shape.vertex = new float[]{
	  			body.minX,0, body.maxZ,
	  			body.maxX,0, body.maxZ,
	  			body.minX,0, body.minZ, 
	  			body.maxX,0, body.minZ,
	  			};
	  	shape.vertexIndex = new short[]{
	  			0,2,3, 
	  			0,3,1 
	  			};
	  	shape.color = new int[]{ 0x00000000 };
	  	shape.colorIndex = new short[] { 0,0 };
	  	shadow = new Mesh(shape, material);
	  	shadow.setColor((byte)0);
	  	shadow.clearNormals();
		}
		{
			// The effects are two half-size quads on the rear face at minZ, shifted left and right
			// by cornerOffset and raised by 0.1, both mapped to the same texture corner.
			float cornerOffset = (body.maxX - body.minX) / 2.6f;
			float scale = 1/2f;
			float buffer = 0.1f;
		  	shape.vertex = new float[]{
	    	 		body.minX*scale-cornerOffset, body.maxY*scale+buffer, body.minZ,
		  			body.maxX*scale-cornerOffset, body.maxY*scale+buffer, body.minZ,
		  			body.minX*scale-cornerOffset, body.minY *scale+buffer, body.minZ,
		  			body.maxX*scale-cornerOffset, body.minY *scale+buffer, body.minZ,
	    	 		body.minX*scale+cornerOffset, body.maxY*scale+buffer, body.minZ,
		  			body.maxX*scale+cornerOffset, body.maxY*scale+buffer, body.minZ,
		  			body.minX*scale+cornerOffset, body.minY *scale+buffer, body.minZ,
		  			body.maxX*scale+cornerOffset, body.minY *scale+buffer, body.minZ,
		  			};
		  	shape.vertexIndex = new short[]{
		  			0,2,3, 
		  			0,3,1, 
		  		
		  			4,6,7, 
		  			4,7,5 
		  			};
		  	// The same Shape3D object is refilled after the shadow was built from it, so its color
		  	// arrays are cleared here.
		  	shape.color = null;
		  	shape.colorIndex = null;
		  	shape.textureUV = new byte[] {
	    		0,(byte)255,
	    		31,(byte)255,
	    		0,(byte)224,
	    		31,(byte)224
	    		};
		  	shape.textureIndex = new short[]{
		  			0,2,3, 0,3,1, 0,2,3, 0,3,1 };
		  	shape.textureName = "effectsTexture.jpg";
		  	material = new Material(128);
		  	material.texture = texture;
			material.depthMode=1;
		  	effects = new Mesh(shape, material);
		  	effects.visible=false;
		  	effects.clearNormals();
		}
	  	// The body starts resting on the terrain under its pivot.
	  	body.pivotY = terrain.sampleHeight(body.pivotX, body.pivotZ) + body.maxY;
	}
	
	public void setTexture(PixelBuffer texture){
		body.materials[0].texture=texture;
	}
	
	public void restoreTexture(){
		// Undoes setTexture using the material texture captured in the constructor.
		body.materials[0].texture=defaultTexture;
	}
	
}
