package talradex;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class runs one phone (surefire gives it its own JVM): started before its tests, ended after them. */
public abstract class PhoneTest {
    @BeforeClass
    public static void startPhone() {
        // Blocks until the game canvas shows, up to 30 s for the MIDlet and 30 s for the canvas.
        Phone.start(); // through the two splash logos to the game canvas
    }

    @AfterClass
    public static void stopPhone() {
        // This also does nothing harmful when the game ended itself.
        Phone.stop();
    }
}
