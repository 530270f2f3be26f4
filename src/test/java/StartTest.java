/*
 * Starts the real MIDlet once in a headless emulator with stdout captured, then checks what
 * startup did, that keys passed through the emulator's key map reach the canvas, that pausing
 * stops the music and that quitting ends the game thread and the MIDlet. All tests share one
 * MIDlet and canvas, and name order puts quitEndsGame last because nothing runs after quit.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The host starts, pauses and ends the real MIDlet; the quit test goes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Everything printed to stdout while the MIDlet started.
     */
    static String printed;
    static MainCanvas canvas;

    @BeforeClass
    public static void start() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "smid"});
        // stdout is restored right after startup so later output is not captured.
        System.setOut(out);
        printed = buffer.toString();
        canvas = (MainCanvas) Display.getDisplay(smid.midlet).getCurrent();
    }

    @Test
    public void appStarts() {
        // Startup asks DeviceControl for light 0 at level 100.
        assertTrue(printed.contains("DeviceControl.setLights(0, 100)"));
        assertTrue(DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode());
        assertEquals(canvas.defaultFont.getHeight(), smid.lineSpacing);
        assertTrue(canvas.thread.isAlive());
        assertEquals(Player.STARTED, canvas.music.getState());
        // Calling startApp a second time, as after a resume, keeps the same canvas current.
        smid.midlet.startApp();
        assertSame(canvas, Display.getDisplay(smid.midlet).getCurrent());
    }

    @Test
    public void keysReachLastKey() throws Exception {
        // Each key goes through the emulator's own key map, as from its window; the emulator
        // hands it on to the canvas from its event thread.
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        int[] keys = {KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_ENTER, KeyEvent.VK_F1, KeyEvent.VK_F2, KeyEvent.VK_5, KeyEvent.VK_MULTIPLY};
        // Expected key codes in the order of the keys above: the arrows give -1 to -4, Enter -5,
        // F1 and F2 -6 and -7, and the 5 and * keys their character codes.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, 53, 42};
        for (int i = 0; i < keys.length; i++) {
            // KeyEvent needs a non-null source component, so a throwaway JLabel serves as one.
            input.buttonPressed(input.getButton(new KeyEvent(new javax.swing.JLabel(), KeyEvent.KEY_PRESSED, 0, 0, keys[i], (char) 0)), (char) 0);
            // 200 ms gives the emulator's event thread time to deliver the key.
            Thread.sleep(200);
            assertEquals(codes[i], canvas.lastKey);
        }
    }

    @Test
    public void pauseStopsMusic() {
        smid.midlet.pauseApp();
        // Pausing stops the player, which leaves it PREFETCHED.
        assertEquals(Player.PREFETCHED, canvas.music.getState());
        // The music is started again so the quit test can check that quitting stops it.
        canvas.restartMusic();
    }

    @Test
    public void quitEndsGame() throws Exception {
        smid.midlet.quit();
        // The game thread ends within one 40 ms sleep after stopThread, so a second is ample.
        canvas.thread.join(1000);
        assertFalse(canvas.thread.isAlive());
        assertNotEquals(Player.STARTED, canvas.music.getState());
        assertNull(MIDletBridge.getMIDletContext(smid.midlet));
    }
}
