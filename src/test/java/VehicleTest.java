/*
 * Tests Vehicle on the flat road FLAT, with box cars built by car() and two cars set on a
 * collision course by crash(). Each test drives a car through update(), damage, bumps, weapon
 * cycling, collisions, boosting, the track limit or hitTest, then checks the resulting fields. The
 * expected numbers in the crash tests follow from masses 4.5 and 8, which match w * l of the two
 * boxes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import plutonium.genesis.Shape3D;

/**
 * Rules of a car: damage, bumps, weapons, collisions, driving on the road and hit tests.
 */
class VehicleTest {
    /**
     * grow 0 and height 0 give edges at x -8 and 8 for every z, with the ground at y 0.
     */
    static final RoadProfile FLAT = RoadProfileTest.profile(0, (x, z) -> 0);

    /** A box car of half-sizes w, 1, l at (x, z) on the flat road (edges -8, 8), after one update. */
    static Vehicle car(float w, float l, float x, float z) {
	Shape3D s = new Shape3D();
	s.vertex = new float[24];
	for (int i = 0; i < 8; i++) {
	    // Bits 0, 1 and 2 of the corner index pick the sign of x, y and z, so the eight vertices
	    // are the corners of a 2w by 2 by 2l box.
	    s.vertex[i * 3] = (i & 1) == 0 ? -w : w;
	    s.vertex[i * 3 + 1] = (i & 2) == 0 ? -1 : 1;
	    s.vertex[i * 3 + 2] = (i & 4) == 0 ? -l : l;
	}
	s.vertexIndex = new short[] { 0, 1, 2, 3, 4, 5, 5, 6, 7 };
	Vehicle v = new Vehicle(new Mesh(s, new Material()), FLAT, null, 0);
	v.body.pivotX = x;
	v.body.pivotZ = z;
	v.update();
	return v;
    }

    @Test
    void onlyTheDamageThatEndsHealthArmsTheShield() {
	Vehicle v = car(1.5f, 3, 0, 30); // mass 4.5, health 45
	assertFalse(v.damage(10));
	assertTrue(v.skipAirBonus);
	// 10 + 35 uses up the 45 exactly, so this is the only hit that returns true, and it starts the
	// countdown at 4. A later hit on the spent car returns false, even with the countdown cleared.
	assertTrue(v.damage(35));
	assertEquals(4, v.explosionCountdown);
	v.explosionCountdown = 0;
	assertFalse(v.damage(1));
    }

    @Test
    void bumpsCountAtMostOncePer31Updates() {
	Vehicle v = car(1.5f, 3, 0, 30);
	v.frameTimer = 0;
	// With frameTimer starting at 0 and a bump after every update, bumps goes up only at updates
	// 31 and 62, which is i / 31 in integer division.
	for (int i = 1; i <= 62; i++) {
	    v.update();
	    v.registerBump();
	    assertEquals(i / 31, v.bumps, "update " + i);
	}
    }

    @Test
    void cycleWeaponSkipsWeaponsWithoutAmmo() {
	Vehicle v = car(1.5f, 3, 0, 30);
	String seen = "";
	for (int ammo : new int[] { 1, 1, 3, 3, 2, 2 }) { // bit 0 cannon, bit 1 flame
	    v.cannonAmmo = ammo & 1;
	    v.flameAmmo = ammo >> 1;
	    v.cycleWeapon();
	    seen += v.weapon;
	}
	// Weapon 0 needs no ammo: the sequence 1, 0, 1, 2, 0, 2 cycles 0 → 1 → 2 → 0 and passes over 1
	// (cannon) or 2 (flame) when its ammo is 0.
	assertEquals("101202", seen);
    }

    /** Car a (mass 4.5, radius 1.5) at x 0 meets b (mass 8, radius 2) at x 2.5, closing at 2 * speed. */
    static Vehicle[] crash(float speed, int phase, boolean ramming, float raise, boolean all) {
	Vehicle a = car(1.5f, 3, 0, 30), b = car(2, 4, 2.5f, 30);
	a.phase = phase;
	// frameTimer 31 is the count at which the bump test got its first bump, so this crash can
	// register one.
	a.frameTimer = 31;
	b.ramming = ramming;
	a.body.motionX = speed;
	b.body.motionX = -speed;
	b.body.pivotY += raise;
	if (all)
	    a.collideWith(b);
	else // only the centre probes: the push apart leaves the others just touching
	    a.collideCorner(b, 1, 1);
	return new Vehicle[] { a, b };
    }

    @Test
    void approachingCarsTradeMomentumTakeImpactAndArePushedApart() {
	Vehicle[] c = crash(.5f, 1, true, 0, false);
	// reduced mass 2.88 * 0.8 * closing speed 1 = 2.304; the overlap 1 is split by mass
	assertEquals(.5f - 2.304f / 4.5f, c[0].body.motionX, 1e-5f);
	assertEquals(-.5f + 2.304f / 8, c[1].body.motionX, 1e-5f);
	// a's speed changes by 2.304 / 4.5 = 0.512, and the impact is ten times that, 5.12; health
	// falls by 5.632, which is 1.1 times the impact. The overlap of 1 (radii 3.5, centres 2.5
	// apart) moves a by 8/12.5 = 0.64 and b by 4.5/12.5 = 0.36.
	assertEquals(5.12f, c[0].impact, 1e-4f);
	assertEquals(45 - 5.632f, c[0].health, 1e-4f);
	assertEquals(-.64f, c[0].body.pivotX, 1e-5f);
	assertEquals(2.86f, c[1].body.pivotX, 1e-5f);
	assertEquals(0, c[0].bumps);
	// At a tenth of the speed the impact is a tenth, 0.512; health stays at 45 and this crash
	// counts one bump, while the crash with ramming off counts none.
	c = crash(.05f, 0, true, 0, false);
	assertEquals(.512f, c[0].impact, 1e-5f);
	assertEquals(45, c[0].health);
	assertEquals(1, c[0].bumps);
	assertEquals(0, crash(.5f, 0, false, 0, false)[0].bumps);
    }

    @Test
    void carsMissingInHeightOrMovingApartAreLeftAlone() {
	// b lifted by 5 is missed in height: a's motion stays, and a gets airTime 9 only when its
	// phase is 0.
	Vehicle[] c = crash(.5f, 0, true, 5, true);
	assertEquals(9, c[0].airTime);
	assertEquals(.5f, c[0].body.motionX);
	assertEquals(0, crash(.5f, 1, true, 5, true)[0].airTime);
	// At speed -0.5 the cars are moving apart, so a's position, motion and impact stay as set.
	c = crash(-.5f, 0, true, 0, true);
	assertEquals(-.5f, c[0].body.motionX);
	assertEquals(0, c[0].body.pivotX);
	assertEquals(0, c[0].impact);
    }

    @Test
    void boostingDrivesAlongTheHeadingOnTheGround() {
	Vehicle v = car(1.5f, 3, 0, 30);
	v.heading = v.steerTarget = .3f;
	v.boosting = true;
	for (int i = 0; i < 8; i++) {
	    v.update();
	    assertTrue(Float.isFinite(v.body.pivotX) && Float.isFinite(v.body.pivotZ), "frame " + i);
	}
	// The displacement from (0, 30) has x over z equal to tan 0.3, so the car went along its
	// heading; pivotY 1 is the box's half height above the flat road.
	assertTrue(v.body.pivotZ > 35);
	assertEquals(Math.tan(.3), v.body.pivotX / (v.body.pivotZ - 30), 1e-3);
	assertEquals(1, v.body.pivotY, 1e-4f);
	assertTrue(v.grounded);
    }

    @Test
    void aWheelCrossingTheTrackLimitIsPushedBackInside() {
	Vehicle v = car(1.5f, 3, -11, 30);
	v.body.motionX = -2; // left wheels to -14.5, past the limit -8 - margin 5
	v.update();
	// -12.8 is the limit -13 plus the 0.2 that findLimit steps back inside; both wheels must also
	// end less than -11, and the sideways motion is zeroed.
	for (int i : new int[] { 0, 2 })
	    assertTrue(v.wheelWorldX[i] >= -12.8f - 1e-4f && v.wheelWorldX[i] < -11, "wheel " + i);
	assertEquals(0, v.body.motionX);
    }

    @Test
    void hitTestUsesTheQuadOfTheWheels() {
	Vehicle v = car(4, 6, 0, 30);
	// The 8 by 12 car is hit at x -2 but not at x 5, past its half-width 4, nor at y 3, above its
	// top at 2.
	assertTrue(v.hitTest(-2, 1, 30));
	assertFalse(v.hitTest(5, 1, 30));
	assertFalse(v.hitTest(0, 3, 30));
    }
}
