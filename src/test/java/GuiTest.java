/*
 * Tests smid's static menu, text box, bar, record, string and screen routines against the canvas
 * of one headless emulator started once for the class. Drawing tests paint into fresh mutable
 * images and sample single pixels, using the font and lineSpacing the canvas set up to predict box
 * sizes. The screen and progress tests go through the live game thread and paint, so pressed keys
 * need time to be handled. smid's menus, highlight range and screen list are static and outlive
 * each test, so each test allocates its own menus or resets what it changes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Game code calls smid's routines on the running MIDlet.
 */
public class GuiTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void start() {
        // The system class loader makes the emulator run the same MainCanvas and smid classes as
        // the test, so the static fields read here are the ones the game uses.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "smid"});
        canvas = (MainCanvas) Display.getDisplay(smid.midlet).getCurrent();
    }

    static Image image() {
        // A new mutable MIDP image starts all white, so undrawn pixels read 16777215.
        return Image.createImage(canvas.screenWidth, canvas.screenHeight);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so results compare with plain RGB values.
        return rgb[0] & 16777215;
    }

    // The game thread handles the key within a few frames.
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        // 300 ms covers several 40 ms passes of the game loop.
        Thread.sleep(300);
    }

    @Test
    public void menus() {
        smid.allocateMenus(2);
        smid.setVerticalItems(0, new Object[]{"a", "b", "c"});
        smid.setHorizontalItems(1, new Object[]{"x", "y"});
        smid.setItem(0, 2, "C");
        smid.setItem(1, 0, "X");
        assertEquals("C", smid.getItem(0, 2));
        assertEquals("X", smid.getItem(1, 0));
        assertEquals(3, smid.getItemCount(0));
        assertEquals(2, smid.getItemCount(1));
        // The selection of menu 0 is set through selectedIndex and that of menu 1 through
        // cursorIndex; both reads and the write by setSelectedItem then use index 1.
        smid.selectedIndex[0] = 1;
        smid.cursorIndex[1] = 1;
        assertEquals(1, smid.getSelectedIndex(0));
        assertEquals("b", smid.getSelectedItem(0));
        smid.setSelectedItem(1, "Y");
        assertEquals("Y", smid.getItem(1, 1));
        assertEquals(1, smid.getSelectedIndex(1));
        smid.allocateMenus(0);
        // Allocating zero menus drops the item table to null.
        assertNull(smid.items);
    }

    @Test
    public void menuWithNoLayout() {
        smid.allocateMenus(1);
        // stderr is captured only around getItem and restored before the asserts, so the logged
        // stack trace can be checked without leaving output redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        Object item = smid.getItem(0, 0);
        System.setErr(err);
        assertNull(item);
        assertTrue(buffer.toString().contains("at smid.logError"));
        assertEquals(-1, smid.getSelectedIndex(0));
        // A menu that was allocated but never given items reports -1 both for its selection and
        // for its count.
        assertEquals(-1, smid.getItemCount(0));
    }

    @Test
    public void menuKeys() {
        smid.allocateMenus(1);
        smid.setHorizontalItems(0, new Object[]{"x", "y", "z"});
        canvas.keyPressed(-2);
        // Key -2 moves the cursor of the three-item menu from 0 to 1; the result carries the flag
        // 256 in its high bits and the position in its low bits.
        assertEquals(256 | 1, smid.processKey(0));
        canvas.keyPressed(-5);
        assertEquals(1, smid.processKey(0));
        // The same fire key read a second time yields the position with the bits 67109888 set.
        assertEquals(67109888 | 1, smid.processKey(0));
    }

    @Test
    public void menuKeysWrapAndSkipNullCells() {
        smid.allocateMenus(2);
        smid.setVerticalItems(0, new Object[]{"a", null, "c"});
        canvas.keyPressed(-4);
        // Key -4 moves from 0 past the null cell to 2, returned shifted left by 16 with the flag
        // 16777216.
        assertEquals(16777216 | (2 << 16), smid.processKey(0));
        canvas.keyPressed(-4);
        // A second -4 wraps from 2 back to 0, leaving only the flag.
        assertEquals(16777216, smid.processKey(0));
        canvas.keyPressed(-3);
        assertEquals(8388608 | (2 << 16), smid.processKey(0));
        // A vertical menu ignores up and down, a horizontal one left and right.
        canvas.keyPressed(-1);
        assertEquals(128 | (2 << 16), smid.processKey(0));
        smid.setHorizontalItems(1, new Object[]{"x", "y"});
        canvas.keyPressed(-1);
        assertEquals(128 | 1, smid.processKey(1));
        canvas.keyPressed(-4);
        assertEquals(16777216 | 1, smid.processKey(1));
    }

    @Test
    public void menuBox() {
        // "c" is narrower than "a" by a pixel or two, so the box must grow to the second entry.
        smid.allocateMenus(1);
        smid.setHorizontalItems(0, new Object[]{"c", "a", "b", "d"});
        int width = canvas.defaultFont.stringWidth("a") + 2;
        // Four rows of lineSpacing plus one, plus one more pixel, for the closing border.
        int height = (smid.lineSpacing + 1) * 4 + 1;
        Image image = image();
        // Zero width and height let the box size itself to its entries; 255 fills it, 16711680
        // borders it and 16776960 marks the cursor row, here the first.
        smid.drawMenu(0, image.getGraphics(), 255, 16711680, 16776960, 10, 10, 0, 0, 0, 0);
        assertEquals(16711680, pixel(image, 10 + width, 12));
        assertEquals(16711680, pixel(image, 12, 10 + height));
        assertEquals(16776960, pixel(image, 9 + width, 10));
        assertEquals(255, pixel(image, 9 + width, 10 + height - 2));
        // Anchored at its bottom right, with the cursor on the last row of a box two rows high.
        smid.cursorIndex[0] = 3;
        image = image();
        // With width 30 anchored at x 100, the box spans x 69 to 100, so both borders are sampled
        // at y 90.
        smid.drawMenu(0, image.getGraphics(), 255, 16711680, 16776960, 100, 100, 30, (smid.lineSpacing + 1) * 2 + 1, Graphics.BOTTOM | Graphics.RIGHT, 0);
        assertEquals(16711680, pixel(image, 100, 90));
        assertEquals(16711680, pixel(image, 69, 90));
        assertEquals(16776960, pixel(image, 99, 98));
        boolean white = false;
        for (int x = 70; x < 100; x++) {
            white |= pixel(image, x, 100 - smid.lineSpacing / 2) == 16777215;
        }
        assertTrue(white);
    }

    @Test
    public void textBox() {
        // A trailing separator adds no empty line, while leading or repeated ones do; an empty
        // string gives no lines.
        assertArrayEquals(new String[]{"ab", "cd"}, smid.splitLines("ab~cd~", '~'));
        assertArrayEquals(new String[]{"", "Hello"}, smid.splitLines("~Hello", '~'));
        assertArrayEquals(new String[]{"", ""}, smid.splitLines("~~", '~'));
        assertEquals(0, smid.splitLines("", '~').length);
        Image image = image();
        // The text box draws each line black on a 16777215 fill with a 16711680 border, sized to
        // "abc" and two rows.
        smid.drawWrappedText("abc~de", image.getGraphics(), 16777215, 16711680, 10, 10, 0, 0, 0, 0);
        int width = canvas.defaultFont.stringWidth("abc") + 1;
        int height = (smid.lineSpacing + 1) * 2 + 1;
        assertEquals(16711680, pixel(image, 10 + width, 12));
        assertEquals(16711680, pixel(image, 12, 10 + height));
        // Bit 0 is clear only when some black text pixel lies in the row band of that line.
        assertEquals(0, lineColors(image, 10, 10 + width, 10) & 1);
        assertEquals(0, lineColors(image, 10, 10 + width, 11 + smid.lineSpacing) & 1);
    }

    // Bit 0 is clear when the row band of a line holds a black pixel between x0 and x1; bit 1 is
    // set when it holds a greenColor pixel.
    static int lineColors(Image image, int x0, int x1, int y) {
        int found = 1;
        for (int x = x0; x < x1; x++) {
            for (int j = y; j < y + smid.lineSpacing; j++) {
                int rgb = pixel(image, x, j);
                found = rgb == 0 ? found & 2 : found;
                found |= rgb == smid.greenColor ? 2 : 0;
            }
        }
        return found;
    }

    @Test
    public void textBoxHighlight() {
        Image image = image();
        smid.drawWrappedText("abcd~efgh", image.getGraphics(), 16777215, -1, 0, 0, 0, 0, 0, 0);
        // With no highlight set, neither line holds a greenColor pixel.
        assertEquals(0, lineColors(image, 0, canvas.screenWidth, 0) & 2);
        assertEquals(0, lineColors(image, 0, canvas.screenWidth, smid.lineSpacing + 1) & 2);
        // "cd" of the first line and "e" of the second.
        smid.highlightStart = 2;
        // Positions count the letters of both lines in order with the separator left out, and the
        // end is inclusive, so 2 to 4 covers c, d and e.
        smid.highlightEnd = 4;
        image = image();
        smid.drawWrappedText("abcd~efgh", image.getGraphics(), 16777215, -1, 0, 0, 0, 0, 0, 0);
        // The range is reset at once, since it is static and paint later draws screen titles
        // through the same routine.
        smid.highlightStart = -1;
        smid.highlightEnd = -1;
        int ab = 1 + canvas.defaultFont.stringWidth("ab");
        int abcd = 1 + canvas.defaultFont.stringWidth("abcd");
        int e = 1 + canvas.defaultFont.stringWidth("e");
        int second = smid.lineSpacing + 1;
        assertEquals(0, lineColors(image, 0, ab, 0) & 2);
        assertEquals(2, lineColors(image, ab, abcd, 0) & 2);
        assertEquals(0, lineColors(image, abcd, canvas.screenWidth, 0) & 2);
        assertEquals(2, lineColors(image, 0, e, second) & 2);
        assertEquals(0, lineColors(image, e, canvas.screenWidth, second) & 2);
    }

    @Test
    public void bar() {
        // One value in each quarter of 8, then one above max.
        int[] values = {1, 3, 5, 7, 9};
        int[] colors = {4235263, 4259743, 10485568, 16752448, 13369378};
        for (int i = 0; i < values.length; i++) {
            Image image = image();
            // The fill colour comes from value out of 8 when the last argument is -1; a value of 3
            // on a width of 80 fills 30 pixels.
            smid.drawBar(image.getGraphics(), 0, 0, 80, 10, values[i], 8, 16777215, -1);
            assertEquals(colors[i], pixel(image, 5, 5));
            assertEquals(16777215, pixel(image, 80, 5));
            // For 9, above the maximum of 8, 10 times 9 plus 1 is capped at 81, so the fill stops
            // at the bar width.
            assertEquals(16777215, pixel(image, Math.min(10 * values[i] + 1, 81), 5));
        }
        Image image = image();
        // A last argument other than -1 is used as the fill colour: 4 of 8 fills x 0 to 39.
        smid.drawBar(image.getGraphics(), 0, 0, 80, 10, 4, 8, 16777215, 1193046);
        assertEquals(1193046, pixel(image, 39, 5));
        assertEquals(16777215, pixel(image, 41, 5));
    }

    @Test
    public void records() {
        smid.saveRecord("save", new byte[]{1, 2, 3}, 0, 3);
        assertArrayEquals(new byte[]{1, 2, 3}, smid.loadRecord("save"));
        // The offset and length pick bytes 1 and 2 of the array, and the new record replaces the
        // old one.
        smid.saveRecord("save", new byte[]{9, 4, 5}, 1, 2);
        assertArrayEquals(new byte[]{4, 5}, smid.loadRecord("save"));
        smid.deleteRecord("save");
        assertNull(smid.loadRecord("save"));
    }

    /**
     * Replacing "a" with a string that contains "a" would never end if the search restarted at
     * each insertion; the timeout turns that into a failure.
     */
    @Test(timeout = 5000)
    public void replace() {
        String[] strings = {"a-b-a", "xax"};
        smid.replaceAll(strings, new String[]{"-", "a"}, new String[]{"+", "ab"});
        assertArrayEquals(new String[]{"ab+b+ab", "xabx"}, strings);
        canvas.progress = -1;
        smid.replaceAll(new String[19], new String[0], new String[0]);
        // An array of 19 leaves progress unchanged at -1, while one of 40 ends at 50 with loading
        // off.
        assertEquals(-1, canvas.progress);
        smid.replaceAll(new String[40], new String[0], new String[0]);
        assertEquals(50, canvas.progress);
        assertFalse(canvas.loading);
    }

    @Test
    public void screens() throws Exception {
        // Mode 3 is set first so the return from the screens can be checked against it.
        canvas.mode = 3;
        smid.pushScreen("First", (byte) -1, (byte) -1);
        smid.pushScreen("Second", (byte) -1, (byte) -1);
        // Pushing screens switches to mode 12 and stops the music, which leaves the player
        // PREFETCHED.
        assertEquals(12, canvas.mode);
        assertEquals(Player.PREFETCHED, canvas.music.getState());
        // The box of the first title, bordered in grey, is as wide as "First".
        Image image = image();
        canvas.paint(image.getGraphics());
        // The box is centred on the screen and is one pixel wider than "First", so its left edge
        // is half that width left of centre.
        int x = (canvas.screenWidth >> 1) - ((canvas.defaultFont.stringWidth("First") + 1) >> 1);
        assertEquals(8421504, pixel(image, x - 1, canvas.screenHeight >> 1));
        assertEquals(16777215, pixel(image, x, canvas.screenHeight >> 1));
        press(-5);
        assertArrayEquals(new String[]{"Second"}, smid.screenTitles);
        // Key 53 also advances, and closing the last screen returns to mode 3, unpauses and
        // restarts the music.
        press(53);
        assertNull(smid.screenTitles);
        assertEquals(3, canvas.mode);
        assertFalse(canvas.paused);
        assertEquals(Player.STARTED, canvas.music.getState());
    }

    @Test
    public void screenBranches() throws Exception {
        canvas.mode = 3;
        long before = System.currentTimeMillis();
        smid.pushScreen("a", (byte) 7, (byte) 7);
        // insertScreen puts its title ahead of those already pushed.
        smid.insertScreen("front");
        assertArrayEquals(new String[]{"front", "a"}, smid.screenTitles);
        // Key -6 advances here, since only "a" is left at the next check.
        press(-6);
        // Mode 13 ignores the advance keys until stateLocked is set.
        canvas.mode = 13;
        press(-5);
        assertArrayEquals(new String[]{"a"}, smid.screenTitles);
        smid.stateLocked = true;
        press(-5);
        smid.stateLocked = false;
        assertNull(smid.screenTitles);
        // Both mode bytes of "a" are 7, and leaving the last screen dispatches that mode, which
        // restamps startTime.
        assertEquals(7, canvas.mode);
        assertTrue(canvas.startTime >= before);
        // Cancel returns to the pending mode.
        smid.pushScreen("b", (byte) -1, (byte) 9);
        // Key 42 cancels the screen.
        press(42);
        assertNull(smid.screenTitles);
        assertEquals(9, canvas.mode);
        assertFalse(canvas.paused);
    }

    @Test
    public void progress() {
        // Showing progress blanks both softkey labels and draws the bar on the next paint.
        smid.showProgress(50);
        assertEquals("", canvas.leftSoftkey);
        assertEquals("", canvas.rightSoftkey);
        Image image = image();
        canvas.paint(image.getGraphics());
        int y = canvas.screenHeight >> 1;
        assertEquals(4259648, pixel(image, 11, y));
        // The part of the bar past 50 stays unfilled, showing the black screen clear.
        assertEquals(0, pixel(image, canvas.screenWidth - 20, y));
        // hideProgress removes the bar, so the next paint leaves the sampled pixel black.
        smid.hideProgress(0);
        image = image();
        canvas.paint(image.getGraphics());
        assertEquals(0, pixel(image, 11, y));
    }
}
