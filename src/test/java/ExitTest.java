/*
 * Sends the Exit command through the host and waits until the host's current MIDlet is no longer
 * the game's.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws InterruptedException {
        Phone.start();
        Phone.host().commandAction(OthelloMidlet.view.exitCommand, OthelloMidlet.view);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != ReversiCanvas.midlet, 5000);
    }
}
