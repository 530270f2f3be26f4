import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * In a JVM of its own: only the emulator's own MIDlet class loader finds the MIDlet's
 * resources through smid's call, so smid is reached on the class that the emulator loaded.
 */
public class ResourceTest {
    @Test
    public void resource() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "smid"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        byte[] data = (byte[]) midlet.getClass().getMethod("loadResource", String.class).invoke(null, "/music.mid");
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/music.mid")), data);
        Object canvas = Display.getDisplay(midlet).getCurrent();
        assertEquals(100, canvas.getClass().getField("progress").getInt(canvas));
        assertFalse(canvas.getClass().getField("loading").getBoolean(canvas));
    }
}
