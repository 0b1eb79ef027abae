/*
 * Starts the packaged jar in the headless host and checks from the screen alone that the delayed
 * start draws the four starting discs and the cursor. The MIDlet's classes come from a different
 * class loader than the test's, so the game's static fields seen here are not the MIDlet's; only
 * the screen is read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The built suite jar, started from its manifest in the headless host, which rewrites its classes. */
public class StartIT {
    @Test
    public void theJarShowsTheStartingDiscsAndTheCursorAfterTheDelay() throws InterruptedException {
        Headless.main(new String[] {"--rms", "memory", "target/reversi.jar"});
        // The differing class loaders show that the host loaded the jar's own classes.
        assertNotSame(getClass().getClassLoader(), MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        // A cursor step before the delayed start must not stop it.
        Phone.host().keyPressed(Canvas.KEY_NUM6);

        // Cell 2 means the early step was applied and the delayed start still came; d4 White shows
        // the discs are drawn.
        Phone.waitFor(() -> Phone.cursor(Phone.screen()) == 2
                && Phone.cell(Phone.screen(), 3, 3) == Phone.WHITE, 8000);
        BufferedImage screen = Phone.screen();
        assertEquals(Phone.WHITE, Phone.cell(screen, 4, 4));
        assertEquals(Phone.BLACK, Phone.cell(screen, 4, 3));
        assertEquals(Phone.BLACK, Phone.cell(screen, 3, 4));
    }
}
