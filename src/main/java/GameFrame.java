import java.awt.Event;
import java.awt.Frame;

/**
 * Shows a window around the applet so the code jumps out of the webpage when activated.
 */
public class GameFrame extends Frame {
    public Loader owner;

    public void setOwner(Loader owner) {
	this.owner = owner;
    }

    public GameFrame(Frame frame) {
	super(frame.getTitle());
    }

    public void shutdown() {
	owner.markFinished();
	dispose();
    }

    /**
     * Any action event, such as the close button's, and closing the window both end the game;
     * setOwner must be called before either can happen.
     */
    public boolean handleEvent(Event evt) {
        switch (evt.id) {
	case Event.ACTION_EVENT:
	case Event.WINDOW_DESTROY:
            shutdown();
            return true;
        }
        return super.handleEvent(evt);
    }
}
