/*
 * Each test builds a ParticleSystem, spawns particles, then reads its parallel arrays (posX, posY,
 * lifetimes, sizes, alive) and counters (count, firstFree, highestUsed). As
 * growingPast50KeepsTheLiveParticles shows, the constructor's second argument becomes each
 * particle's size and its third the starting lifetime.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * Rules of the particle slots: spawning, killing, lifetimes, growth and the frame picked by life.
 */
class ParticleSystemTest {

    @Test
    void spawnTakesTheFirstFreeSlotAndKillFreesIt() {
	ParticleSystem ps = new ParticleSystem(null, 1, 5);
	for (int i = 0; i < 3; i++)
	    assertEquals(i, ps.spawn(i, 0, 0));
	// firstFree is set by hand past the three used slots, so the kill below must bring it back
	// down to 1.
	ps.firstFree = 3;
	ps.kill(1);
	// A second kill of the same slot must not lower count again, so count stays at 2.
	ps.kill(1);
	assertEquals(1, ps.firstFree);
	assertEquals(2, ps.count);
	ps.kill(2);
	assertEquals(0, ps.highestUsed);
	// spawn reuses the freed slot 1 rather than slot 3, and highestUsed rises back to 1.
	assertEquals(1, ps.spawn(0, 0, 0));
	assertEquals(1, ps.highestUsed);
	assertEquals(2, ps.count);
    }

    @Test
    void lifetimeCountsDownAndGravityActsAfterTheMove() {
	ParticleSystem ps = new ParticleSystem(null, 1, 0);
	ps.spawn(0, 0, 0); // killed on the first update
	ps.defaultLifetime = 3;
	int i = ps.spawnWithVelocity(0, 0, 0, 1, 2, 0);
	for (int n = 1; n <= 4; n++) {
	    // update(.5f) moves first and then takes .5 off the y velocity, so the y steps are 2, 1.5
	    // and 1. The fourth update finds the lifetime spent and kills the particle, leaving x at 3
	    // after three moves.
	    ps.update(.5f);
	    assertEquals(n < 4, ps.alive[i], "update " + n);
	}
	assertEquals(0, ps.count);
	assertEquals(3, ps.posX[i]);
	assertEquals(2 + 1.5f + 1, ps.posY[i]);
	// move() adds no gravity but still spends lifetime: with defaultLifetime 3 the particle climbs
	// 2 per call for three calls, to 6, and is gone after the fourth.
	i = ps.spawnWithVelocity(0, 0, 0, 0, 2, 0);
	for (int n = 0; n < 4; n++)
	    ps.move();
	assertEquals(6, ps.posY[i]);
	assertEquals(0, ps.count);
    }

    @Test
    void growingPast50KeepsTheLiveParticles() {
	ParticleSystem ps = new ParticleSystem(null, 2, 7);
	for (int i = 0; i < 51; i++)
	    ps.spawnWithVelocity(i, 0, 0, 1, 0, 0);
	// The 51st spawn grows the arrays to 100; after one move each particle still has its own x,
	// lifetime 7 - 1 = 6 and size 2.
	assertEquals(100, ps.posX.length);
	ps.move();
	for (int i = 0; i < 51; i++) {
	    assertEquals(i + 1, ps.posX[i]);
	    assertEquals(6, ps.lifetimes[i]);
	    assertEquals(2, ps.sizes[i]);
	}
	assertEquals(51, ps.count);
    }

    @Test
    void targetForPicksTheFrameByRemainingLife() {
	PixelBuffer[] t = new PixelBuffer[5];
	for (int i = 0; i < 5; i++)
	    t[i] = new PixelBuffer(1, 1);
	ParticleSystem ps = new ParticleSystem(t, 1, 100);
	ps.spawn(0, 0, 0);
	// Pairs of remaining life and expected frame index among five targets, with a starting
	// lifetime of 100.
	int[] expect = { 100, 0, 50, 2, 24, 4, 0, 4 };
	for (int i = 0; i < expect.length; i += 2) {
	    ps.lifetimes[0] = expect[i];
	    assertSame(t[expect[i + 1]], ps.targetFor(0), "life " + expect[i]);
	}
	// With a starting lifetime of -1 or 0, the first frame is expected.
	for (int life : new int[] { -1, 0 }) {
	    ps.defaultLifetime = life;
	    assertSame(t[0], ps.targetFor(0));
	}
	assertNull(new ParticleSystem(null, 1, 1).targetFor(0));
    }
}
