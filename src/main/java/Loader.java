import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;

/**
 * Bootstrap applet that instantiates the real game inside a window frame.
 */
public class Loader extends Applet {

    // -- Fields -----------------------------------------------------------------------------------------------------

    public final boolean debugMode = false;

    public final String title = "Burning Metal 3D";

    public String status = "Initializing...";
    public BurningMetalApplet game;

    public GameFrame frame;

    public String domainName = "";


    // -- Painting ---------------------------------------------------------------------------------------------------

    public @Override void update(Graphics g) {
	// Paints straight over the old frame without clearing, so the full-area black fill in paint is
	// what erases the previous text.
	paint(g);
    }

    /**
     * Needs game to be set, so it only works after init got past the host check.
     */
    public void markFinished() {
	status = "Finished. Please close this window to free all allocated game resources";
	game.quitting = true;
	repaint();
    }

    /**
     * Paints the loading screen and brings the game window back to the front.
     */
    public @Override void paint(Graphics g) {
	if (g == null) return;


	// Hiding and showing the frame on every repaint raises the game window back above the browser
	// page.
	if(frame != null && frame.isValid()) {
	    frame.hide();
	    frame.show();
	    game.show();
	}


	g.setFont(new Font("", Font.BOLD, 12));
	FontMetrics fm = g.getFontMetrics();
	g.setColor(Color.black);
	g.fillRect(0, 0, size().width, size().height);
	g.setColor(Color.white);
	String s = "Burning Metal 3D - " + status;
	// Centered both ways; the baseline sits one ascent below the top of the vertically centered
	// text box.
	g.drawString(s,
	  (size().width - fm.stringWidth(s)) / 2,
	  ((size().height - fm.getHeight()) / 2) + fm.getAscent());
    }


    // -- Callbacks --------------------------------------------------------------------------------------------------

    public void init() {
	// Allowed installation hosts for the game client.
	String as = "/www.alpha.example/www.beta.example/www.gamma.example/www.delta.example/www.epsilon.example/www.zeta.example/";
	// Skip the 7-character scheme prefix and keep the host part.
	String dom = getDocumentBase().toString();
	dom = dom.substring(7, dom.length());
	int index = dom.indexOf("/");
	dom = dom.substring(0, index);
	// The slashes around the host make only whole list entries match, never part of a longer host.
	dom = "/" + dom + "/";

	// An unlisted host returns here with frame and game left null; paint then skips the window
	// code.
	if(as.indexOf(dom) == -1) return;


	frame = new GameFrame(new Frame(title));
	frame.setOwner(this);
	frame.setLayout(null);
	game = new BurningMetalApplet(this);
	game.gameFrame = frame;
	Dimension ss = getToolkit().getScreenSize();
	game.setBounds(0, 0, ss.width, ss.height);
	repaint();
	game.init();

	int w = ss.width;
	int h = ss.height;
	game.setBounds(0, 0, w, h);
	Button close = new Button("X");
	close.setFont(new Font("", Font.BOLD, 12));
	frame.add(close);
	// A 16x14 button 4 pixels in from the top-right corner; on a 1024-wide screen its x is 1004.
	close.setBounds(w-16-4, 4, 16, 14);
	frame.add(game);
	// The game's first frame draws on the game itself, so it starts once it is in the window.
	game.start();
	status = "Running. Minimize all windows to play, or close this window to quit...";
    }
}
