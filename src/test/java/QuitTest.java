/*
 * Runs the game in a GameHarness and tests both exits: a WINDOW_DESTROY event on the loader's
 * frame, and two calls to h.select(3), the first of which only sets quitArmed. Each exit must end
 * the game thread, set the loader's status to start with "Finished" and leave its frame no longer
 * displayable.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;

import org.junit.jupiter.api.Test;

/**
 * Both ways out of the game end its loop and tell Loader it has finished.
 */
class QuitTest {

    static void assertFinished(GameHarness h) throws InterruptedException {
        Thread loop = h.game.thread;
        // join gives up after five seconds, so a loop that never ends fails the isAlive check
        // instead of hanging the test.
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertTrue(h.loader.status.startsWith("Finished"), h.loader.status);
        assertFalse(h.loader.frame.isDisplayable());
        h.close();
    }

    @Test
    void closingTheGameWindowEndsTheGame() throws Exception {
        GameHarness h = new GameHarness();
        assertTrue(h.await(60, () -> h.game.state == h.game.stateReady));
        h.loader.frame.handleEvent(new Event(h.loader.frame, Event.WINDOW_DESTROY, null));
        assertFinished(h);
    }

    @Test
    void selectingQuitTwiceWithTheMouseEndsTheGame() throws Exception {
        GameHarness h = new GameHarness();
        assertTrue(h.await(60, () -> h.game.state == h.game.stateReady && h.game.frame > 2));
        h.select(3);
        assertTrue(h.game.quitArmed);
        h.select(3);
        assertFinished(h);
    }
}
