/*
 * Drives one shared game session through loading, key mapping, a first level, driving and firing,
 * sounds and music, the level-end bonus, game over, training and a later level. Each test starts
 * where the previous one left off, so the order annotations are needed. The harness runs the game
 * while the tests look on: every check goes through h.await, which holds the game's lock between
 * frames, and each direct change to game state sits in synchronized (g) for the same reason.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of one game session, in the order a player meets them, behind Loader's host check.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameJobsTest {
    /**
     * Shared by every test and created once in start; the harness starts the game as soon as it is
     * built.
     */
    static GameHarness h;
    static BurningMetalApplet g;

    @BeforeAll
    static void start() throws Exception {
        h = new GameHarness();
        g = h.game;
    }

    @AfterAll
    static void stop() {
        h.close();
    }

    /**
     * Counts the distinct colour values, a cheap sign that a scene rather than a single clear
     * colour was drawn.
     */
    static long colours(int[] pixels) {
        return Arrays.stream(pixels).distinct().count();
    }

    static void startFromMenu(int item) throws InterruptedException {
        // Waiting for frame > 2 lets the new state run a few frames before the menu is used.
        assertTrue(h.await(30, () -> g.state == g.stateReady && g.frame > 2));
        h.select(item);
        assertTrue(h.await(10, () -> g.state == g.statePlay && g.frame > 2));
    }

    /** Moves the player past the start, the two checkpoints and the finish, one frame apart. */
    static void passTheMarkers() throws InterruptedException {
        // Stops early once the game leaves play, and waits two frames after each move so that the
        // game sees the player beyond the finish.
        for (int i = 0; i < 5 && g.state == g.statePlay; i++) {
            synchronized (g) {
                g.player.body.pivotZ = g.finishMarker.pivotZ + 1;
            }
            h.frames(2);
        }
    }

    @Test
    @Order(1)
    void loadingReachesTheReadyScreenWithEveryShapeAndTextureAndTheScores() throws Exception {
        assertTrue(h.await(60, () -> g.state == g.stateReady && g.ready));
        for (int i = 0; i < g.shapeLoader.names.length; i++)
            assertNotNull(g.shapeLoader.shapes[i], g.shapeLoader.names[i]);
        assertTrue(h.await(30, GameJobsTest::allTexturesBuilt));
        // The best score is drawn in red at the top right, outside the view.
        Robot robot = new Robot();
        assertTrue(h.await(5, () -> {
            // Robot reads the real screen, so this needs a display with the game window in front;
            // the region is 180 by 20 pixels, starting 200 pixels from the right edge at y 18.
            BufferedImage top = robot.createScreenCapture(new Rectangle(g.screenW - 200, 18, 180, 20));
            int red = 0;
            for (int x = 0; x < top.getWidth(); x++)
                for (int y = 0; y < top.getHeight(); y++)
                    if ((top.getRGB(x, y) & 0xffffff) == 0xff0000)
                        red++;
            // More than 20 pure red pixels count as the score having been drawn.
            return red > 20;
        }), "best score not shown");
    }

    /** Every shape's texture has a loader that has built it from its image. */
    static boolean allTexturesBuilt() {
        // Counts each pair of shape and loader whose names match and whose tracker has been
        // cleared; the count must equal the number of shapes.
        int built = 0;
        for (int i = 0; i < g.shapeLoader.shapes.length; i++)
            for (int j = 0; j < g.textureLoaders.size(); j++) {
                TextureLoader loader = (TextureLoader) g.textureLoaders.elements[j];
                if (loader.imageName.equals(g.shapeLoader.shapes[i].textureName) && loader.tracker == null)
                    built++;
            }
        return built == g.shapeLoader.shapes.length;
    }

    @Test
    @Order(2)
    void customizingControlsTakesNewKeysAndIgnoresAKeyTaken() throws Exception {
        // Saved so that the default keys can be put back at the end for the tests that follow.
        char[] before = g.keys.clone();
        // Menu item 2 starts key mapping.
        h.select(2);
        assertTrue(g.keyMapping);
        // Each frame takes one key; 'a' again is ignored, so 'b' goes to Right.
        for (char c : "aabcdefg".toCharArray()) {
            h.press(c);
            h.frames(2);
        }
        assertFalse(g.keyMapping);
        // The eight presses filled the key array in order with seven keys.
        assertEquals("abcdefg", new String(g.keys));
        System.arraycopy(before, 0, g.keys, 0, before.length);
    }

    @Test
    @Order(3)
    void newGameBuildsTheLevelAndDrawsIt() throws Exception {
        // Menu item 0 starts a normal game.
        startFromMenu(0);
        assertEquals(1, g.level);
        assertEquals(g.player, g.vehicles.elements[0]);
        assertEquals(300, g.road.rowCount);
        assertTrue(g.renderer.meshes.indexOf(g.road.mesh) >= 0);
        // The view is drawn every frame, and made anew when its size adapts to the frame rate.
        assertTrue(h.await(5, () -> colours(g.canvas.getBuffer().getPixels()) > 20));
    }

    @Test
    @Order(4)
    void drivingMovesTurnsAndPaysAndFiringDamagesACarInFront() throws Exception {
        float z = g.player.body.pivotZ, score = g.score;
        h.press(g.keys[g.keyAccel]);
        // The car must move more than 60 units forward, and the score must rise by at least 100 on
        // the way.
        assertTrue(h.await(10, () -> g.player.body.pivotZ > z + 60));
        assertTrue(g.score >= score + 100);
        h.press(g.keys[g.keyRight]);
        assertTrue(h.await(10, () -> g.player.heading > .1f));
        h.release(g.keys[g.keyRight]);
        h.release(g.keys[g.keyAccel]);
        Vehicle target;
        synchronized (g) {
            // A truck with 1000 health is placed 25 units straight ahead of the player, whose
            // heading is zeroed so shots go along the road; all of this happens inside the lock so
            // the game never sees it half set up.
            target = new Vehicle(g.models[g.modelTruck].duplicate(), g.road, g.effectsTex, g.modelTruck);
            target.health = target.maxHealth = 1000;
            Mesh body = g.player.body;
            g.player.heading = g.player.steerTarget = 0;
            target.body.pivotX = body.pivotX;
            target.body.pivotZ = body.pivotZ + 25;
            g.vehicles.add(target);
            g.renderer.addMesh(target.body);
        }
        h.press(g.keys[g.keyFire]);
        assertTrue(h.await(10, () -> target.health < 1000));
        h.release(g.keys[g.keyFire]);
        // A flame over the car, in the slot after a dead one, burns it and goes out.
        float health = target.health;
        synchronized (g) {
            // Clears every flame slot, from the highest one in use downward.
            for (int i = g.flames.highestUsed; i >= 0; i--)
                g.flames.kill(i);
            // The far-off flame is spawned first and killed afterwards, so slot 0 is dead while
            // the car's flame stays live.
            g.flames.spawn(0, -1000, 0);
            g.flames.spawn(target.body.pivotX, target.body.pivotY, target.body.pivotZ);
            g.flames.kill(0);
        }
        h.frames(2);
        assertFalse(g.flames.alive[1]);
        assertTrue(target.health < health);
    }

    @Test
    @Order(5)
    void soundClipsAndMusicPlayThroughTheHost() throws Exception {
        // The horn is checked only once every clip has loaded.
        assertTrue(h.await(30, () -> g.audioLoader.clipsLoadedPercent() == 100));
        h.sounds.clear();
        h.press('h');
        // There is no wait here: the host records the play call while keyDown runs.
        assertTrue(h.sounds.contains("play horn.au"), h.sounds.toString());
        // Music has started once the mod player has its thread.
        assertTrue(h.await(30, () -> g.modPlayer != null && g.modPlayer.playerThread != null));
        // Four bumps call the helicopter; its sound loops once it has begun to follow.
        synchronized (g) {
            g.player.bumps = 4;
        }
        assertTrue(h.await(10, () -> h.sounds.contains("loop chopper.au")), h.sounds.toString());
    }

    @Test
    @Order(6)
    void passingTheFinishTalliesTheBonusAndStartsLevel2() throws Exception {
        synchronized (g) {
            // Clears the bumps set in the previous test.
            g.player.bumps = 0;
        }
        passTheMarkers();
        // The bonus screen must tally a positive total before level 2 begins.
        assertTrue(h.await(5, () -> g.state == g.stateBonus && g.bonusTotal > 0));
        assertTrue(h.await(30, () -> g.state == g.statePlay && g.level == 2));
    }

    @Test
    @Order(7)
    void escapeShowsGameOverAndReturnsToTheReadyScreen() throws Exception {
        h.frames(2);
        // Key 27 is Escape, sent here as a key release.
        h.release(27);
        // Waiting for frame > 60 gives the fade time to reach the picture checked below.
        assertTrue(h.await(5, () -> g.state == g.stateGameOver && g.frame > 60));
        // The view fades to a grey picture with the red GAME OVER in it.
        int[] target = g.blurBuffer.getPixels();
        // Some pixel has more red than green, which comes from the red text.
        assertTrue(Arrays.stream(target).anyMatch(c -> (c >> 16 & 255) > (c >> 8 & 255)));
        // Over nine tenths of the pixels have equal red and blue, the grey of the faded view.
        assertTrue(Arrays.stream(target).filter(c -> (c >> 16 & 255) == (c & 255)).count() > target.length * 9 / 10);
        // A click leaves game over for the ready screen.
        g.mouseDown(null, 0, 0);
        assertTrue(h.await(5, () -> g.state == g.stateReady));
    }

    @Test
    @Order(8)
    void trainingSpawnsNoTrafficAndEndsWithTrainingComplete() throws Exception {
        // Menu item 1 starts training.
        startFromMenu(1);
        assertTrue(g.trainingMode);
        h.press(g.keys[g.keyAccel]);
        assertTrue(h.await(20, () -> g.player.body.pivotZ > 600));
        // After 600 units of driving, the vehicle list holds only the player, so no traffic was
        // spawned.
        assertEquals(1, g.vehicles.size());
        passTheMarkers();
        assertTrue(h.await(5, () -> g.state == g.stateBonus));
        // After its bonus, training returns to the ready screen instead of going on to level 2.
        assertTrue(h.await(10, () -> g.state == g.stateReady));
    }

    @Test
    @Order(9)
    void aReversedLevelDrawsItsRoad() throws Exception {
        // The host's startlevel parameter makes the new game begin at level 3.
        h.host.params.put("startlevel", "3");
        startFromMenu(0);
        // The lower half of the view shows the road and its sides, not the black clear colour.
        assertTrue(h.await(5, () -> {
            int[] pixels = g.canvas.getBuffer().getPixels();
            // The count of pure black pixels in the lower half must stay under pixels.length / 20,
            // one tenth of that half.
            return Arrays.stream(pixels, pixels.length / 2, pixels.length).filter(c -> (c & 0xffffff) == 0).count() < pixels.length / 20;
        }));
    }
}
