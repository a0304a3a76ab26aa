package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(Emulator.class)
public class SmokeTest {
    @Test
    public void splashRefuses() throws Exception {
        GameMIDlet midlet = new GameMIDlet();
        try {
            midlet.startApp();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        System.out.println("loader=" + getClass().getClassLoader());
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
