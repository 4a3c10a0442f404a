/*
 * Tests TextureLoader.saveData() against a local ScoreServer: proxyTo points the JDK's HTTP proxy
 * properties at a loopback port, so the request sent to the score servlet's URL arrives there. The
 * first test sets the six static fields and compares the recorded path and query. The second
 * points at a closed port and expects a ConnectException to be printed to System.out rather than
 * thrown. Both the properties and the fields are static, so reset clears them after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * TextureLoader.saveData() against the stand-in of the portal's score servlet, reached through
 * the http.proxyHost/http.proxyPort settings.
 */
class ScoreSubmissionTest {

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    @AfterEach
    void reset() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        TextureLoader.a_game_user_id = TextureLoader.a_game_username = TextureLoader.a_game_id = "";
        TextureLoader.a_game_title = TextureLoader.a_portal_id = TextureLoader.game_score_from_the_applet = "";
    }

    @Test
    void saveDataSendsTheFieldsToTheScoreServlet() throws Exception {
        // Port 0 takes a free port, which port() reads back for the proxy setting.
        ScoreServer server = new ScoreServer(0);
        try {
            proxyTo(server.port());
            TextureLoader.a_game_user_id = "17";
            TextureLoader.a_game_username = "ann";
            TextureLoader.a_game_id = "5";
            TextureLoader.a_game_title = "Race";
            TextureLoader.a_portal_id = "3";
            TextureLoader.game_score_from_the_applet = "9999";
            TextureLoader.saveData();
        } finally {
            // Stopping in finally frees the port even if saveData throws; the recorded query stays
            // readable after stop.
            server.stop();
        }
        // The string comparison also fixes the parameter order: user id, score, username, game id,
        // title, portal id.
        assertEquals("/servlet/no_add_simple_score?a_game_user_id=17&game_score_from_the_applet=9999"
                + "&a_game_username=ann&a_game_id=5&a_game_title=Race&a_portal_id=3", server.lastQuery());
    }

    @Test
    void saveDataOnlyPrintsTheFailureWhenNothingListens() throws Exception {
        int port;
        // Binding port 0 and closing the socket right away gives a port that was just free, so the
        // proxy connection is expected to be refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        proxyTo(port);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so the printed failure can
        // be checked and later tests print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            TextureLoader.saveData();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("ConnectException"), printed.toString());
    }
}
