/*
 * MIDlet entry point that creates the main canvas on first start and offers static helpers the
 * canvas code calls: text menus, wrapped text with a green highlight range, a colour-graded bar,
 * single-record storage, resource loading with a progress display, bulk string replacement, and a
 * list of titled overlay screens that switches canvas.mode. Menus live in the shared arrays items,
 * selectedIndex, cursorIndex and menuModes, so allocateMenus must run before any other menu call.
 * drawText reads the highlight fields that drawWrappedText shifts for each line. pushScreen,
 * insertScreen and updateState share screenTitles, screenFlags and the saved and pending modes.
 * Nearly every helper uses the canvas, so startApp must have built it first.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class smid extends MIDlet {
    /**
     * Set by the constructor to the running instance.
     */
    public static smid midlet;
    private static MainCanvas canvas;
    // GUI resources
    public static int[] selectedIndex;
    /**
     * Per-menu column index into items; a horizontal menu's selection lives here.
     */
    public static int[] cursorIndex;
    /**
     * Indexed as items[menu][row][column]; vertical menus hold one column per row and horizontal
     * menus hold a single row.
     */
    public static Object[][][] items;
    /**
     * Inclusive character offsets of the range drawText paints in greenColor; -1 disables it,
     * because drawText requires highlightEnd >= 0.
     */
    public static int highlightStart = -1;
    public static int highlightEnd = -1;
    /**
     * 65280 is 0x00FF00, pure green.
     */
    public static int greenColor = 65280;
    /**
     * Passed to drawText as a colour: 0 gives black text.
     */
    public static byte normalStyle = 0;
    /**
     * As a colour, -1 keeps only its low 24 bits in setColor, giving white text on the highlight
     * bar.
     */
    public static byte selectedStyle = -1;
    /**
     * Line break marker that splitLines cuts text at.
     */
    public static char separator = '~';
    public static int count;
    /**
     * Each text row occupies lineSpacing + 1 pixels.
     */
    public static int lineSpacing;
    public static byte stateFlag = 0;
    /**
     * 0 horizontal, 1 vertical, 2 a grid whose indexes are packed into one int, -1 not set up.
     */
    private static byte[] menuModes;
    /**
     * Overlay titles; pushScreen appends, insertScreen puts a title first, and updateState
     * dismisses from index 0.
     */
    public static String[] screenTitles;
    /**
     * Parallel to screenTitles; true when pushScreen got differing from and to states, which lets
     * the back keys dismiss that entry in mode 12.
     */
    public static boolean[] screenFlags;
    /**
     * True when savedState came from an explicit pushScreen argument; updateState then calls
     * dispatchMode instead of restartMusic.
     */
    public static boolean fromStack;
    public static boolean returnFlag;
    /**
     * Mode restored when the last overlay is closed with a confirm key; pendingState is the one
     * restored by the back keys.
     */
    public static byte savedState;
    public static byte pendingState;
    /**
     * While false, confirm keys are ignored in mode 13.
     */
    public static boolean stateLocked;

    public smid() {
        midlet = this;
        canvas = null;
        // Nokia DeviceControl: light 0 is the display backlight, set to level 100.
        DeviceControl.setLights(0, 100);
    }

    public void startApp() {
        // The null test keeps a resume after pauseApp from building a second canvas; a failure is
        // only printed.
        if (canvas == null) {
            try {
                canvas = new MainCanvas(Display.getDisplay(this));
                Display.getDisplay(this).setCurrent(canvas);
                canvas.startGame();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void pauseApp() {
        // suspend any activity
        canvas.stopMusic();
    }

    public void destroyApp(boolean forced) {
        // the application is being closed
        canvas.stopThread();
        // The canvas thread is stopped before the platform is told the MIDlet has ended.
        notifyDestroyed();
    }

    public void quit() {
        canvas.stopMusic();
        destroyApp(true);
    }


    /**
    * Text Menu Routines
    */

    public static void allocateMenus(int n) {
        // Zero or a negative count releases every menu array instead.
        if (n > 0) {
            selectedIndex = new int[n];
            cursorIndex = new int[n];
            items = new Object[n][][];
            menuModes = new byte[n];
            for (int i = 0; i < n; i++) {
                selectedIndex[i] = 0;
                cursorIndex[i] = 0;
                // Mode -1 makes getItem and setItem reject the menu until a set call runs.
                menuModes[i] = -1;
            }
            return;
        }
        selectedIndex = null;
        cursorIndex = null;
        items = null;
        menuModes = null;
    }

    public static void setVerticalItems(int menu, Object[] menuItems) {
        // Both indexes reset, so the old selection never points past the new list.
        selectedIndex[menu] = 0;
        cursorIndex[menu] = 0;
        // n rows by one column; for example, three entries give items[menu] of size 3 × 1.
        items[menu] = new Object[menuItems.length][1];
        for (int i = 0; i < menuItems.length; i++) {
            items[menu][i][0] = menuItems[i];
        }
        menuModes[menu] = 1;
    }

    public static void setHorizontalItems(int menu, Object[] menuItems) {
        selectedIndex[menu] = 0;
        cursorIndex[menu] = 0;
        // One row of n columns, the transpose of setVerticalItems.
        items[menu] = new Object[1][menuItems.length];
        for (int i = 0; i < menuItems.length; i++) {
            items[menu][0][i] = menuItems[i];
        }
        menuModes[menu] = 0;
    }

    public static Object getSelectedItem(int menu) {
        // Works for every mode because a one-row or one-column menu keeps the unused index at 0.
        return items[menu][selectedIndex[menu]][cursorIndex[menu]];
    }

    public static void setSelectedItem(int menu, Object value) {
        items[menu][selectedIndex[menu]][cursorIndex[menu]] = value;
    }

    public static Object getItem(int menu, int index) {
        switch (menuModes[menu]) {
            case 0:
                return items[menu][0][index];
            case 1:
                return items[menu][index][0];
            default:
                logError("GUI::getItem(int)->Incorrect menu mode.");
                return null;
        }
    }

    public static void setItem(int menu, int index, Object value) {
        switch (menuModes[menu]) {
            case 0:
                items[menu][0][index] = value;
                return;
            case 1:
                items[menu][index][0] = value;
                return;
            default:
                System.out.println("GUI::setItem(int)->Incorrect menu mode.");
                return;
        }
    }

    /**
     * Mode 2 packs row << 16 plus column; for example, row 2, column 3 gives 131075. An unset menu
     * gives -1.
     */
    public static int getSelectedIndex(int menu) {
        if (menuModes[menu] == 0) {
            return cursorIndex[menu];
        }
        if (menuModes[menu] == 1) {
            return selectedIndex[menu];
        }
        if (menuModes[menu] == 2) {
            return (selectedIndex[menu] << 16) + cursorIndex[menu];
        }
        return -1;
    }

    /**
     * Mode 0 counts the columns of the selected row, mode 1 counts rows, and mode 2 packs both
     * like getSelectedIndex.
     */
    public static int getItemCount(int menu) {
        if (menuModes[menu] == 0) {
            return items[menu][selectedIndex[menu]].length;
        }
        if (menuModes[menu] == 1) {
            return items[menu].length;
        }
        if (menuModes[menu] == 2) {
            return (items[menu].length << 16) + items[menu][selectedIndex[menu]].length;
        }
        return -1;
    }

    /**
     * Draws the entries of the selected row as stacked lines and highlights the cursor column;
     * every entry must be a String because of the casts. Anchor bits follow Graphics: 1 HCENTER, 2
     * VCENTER, 8 RIGHT, 32 BOTTOM.
     */
    public static void drawMenu(int menu, Graphics graphics, int backgroundColor, int borderColor, int highlightColor, int x, int y, int width, int height, int anchor, int align) {
        // Auto width is the widest entry plus 2 pixels.
        if (width <= 0) {
            width = 0;
            for (int i = 0; i < items[menu][selectedIndex[menu]].length; i++) {
                if (canvas.defaultFont.stringWidth((String) items[menu][selectedIndex[menu]][i]) + 2 > width) {
                    width = 2 + canvas.defaultFont.stringWidth((String) items[menu][selectedIndex[menu]][i]);
                }
            }
        }
        if ((anchor & 8) != 0) {
            x -= width;
        }
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        }
        if (height <= 0) {
            // Auto height fits every row; for example, lineSpacing 14 and 4 entries give 15 × 4 +
            // 1 = 61.
            height = ((lineSpacing + 1) * items[menu][selectedIndex[menu]].length) + 1;
        }
        if ((anchor & 2) != 0) {
            y -= height >> 1;
        }
        if ((anchor & 32) != 0) {
            y -= height;
        }
        graphics.setColor(backgroundColor);
        graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
        // scroll so that the cursor row stays visible
        int start = 0;
        // A row fits while its offset plus 6 stays under the height. With lineSpacing 14, height
        // 61 and cursor 5, 81 >= 61, so start = (6 − 61) / 15 + 5 = 2 and rows 2 to 5 show, with
        // the cursor last.
        if ((cursorIndex[menu] * lineSpacing) + cursorIndex[menu] + 6 >= height) {
            start = ((6 - height) / (lineSpacing + 1)) + cursorIndex[menu];
        }
        int len = items[menu][selectedIndex[menu]].length;
        Object[] lst = items[menu][selectedIndex[menu]];
        int i = start;
        while (i < len) {
            int step = i - start;
            if ((step * lineSpacing) + step + 6 < height) {
                byte type;
                // Rows sit lineSpacing + 1 apart, starting one pixel above the box top.
                int rowY = (y + (step * lineSpacing)) + step - 1;
                if (cursorIndex[menu] == i) {
                    graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                    graphics.setColor(highlightColor);
                    graphics.fillRect(x, rowY + 1, width, lineSpacing + 1);
                    type = selectedStyle;
                } else {
                    type = normalStyle;
                }
                if (align == 1) {
                    // 17 is HCENTER|TOP, 24 is RIGHT|TOP, and 20 is LEFT|TOP.
                    drawText((String) lst[i], x + (width >> 1), rowY, graphics, type, 17);
                } else if (align == 8) {
                    drawText((String) lst[i], (x + width) - 1, rowY, graphics, type, 24);
                } else {
                    drawText((String) lst[i], x + 1, rowY, graphics, type, 20);
                }
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * Applies the last key to the menu and returns a key-specific constant ORed with (row << 16) +
     * column. For example, with no recognised key at row 1, column 2, it returns 67109888 | 65538
     * = 67175426. The select group returns the packed position alone.
     */
    public static int processKey(int menu) {
        int result = 67109888;
        int columns = items[menu][selectedIndex[menu]].length;
        int rows = items[menu].length;
        switch (canvas.lastKey) {
            case -11:
            case -7:
            // '*' and the negative codes grouped with it form the back group; the '5' group
            // selects.
            case 42:
                result = 33554944;
                break;
            case -6:
            case -5:
            case 53:
                result = 0;
                break;
            case -4:
            case 54:
                if (menuModes[menu] != 0) {
                    // Wraps the row forward and skips null cells; the current column must hold a
                    // non-null entry somewhere, or this never ends.
                    do {
                        selectedIndex[menu]++;
                        selectedIndex[menu] %= rows;
                    } while (items[menu][selectedIndex[menu]][cursorIndex[menu]] == null);
                }
                result = 16777216;
                break;
            case -3:
            case 52:
                if (menuModes[menu] != 0) {
                    do {
                        // Adding rows − 1 modulo rows steps back without going negative; for
                        // example, with 3 rows, index 0 goes to 2.
                        selectedIndex[menu] += rows - 1;
                        selectedIndex[menu] %= rows;
                    } while (items[menu][selectedIndex[menu]][cursorIndex[menu]] == null);
                }
                result = 8388608;
                break;
            case -2:
            case 56:
                if (menuModes[menu] != 1) {
                    do {
                        // The '8' group moves the column cursor forward with wraparound, except in
                        // vertical menus.
                        cursorIndex[menu]++;
                        cursorIndex[menu] %= columns;
                    } while (items[menu][selectedIndex[menu]][cursorIndex[menu]] == null);
                }
                result = 256;
                break;
            case -1:
            case 50:
                if (menuModes[menu] != 1) {
                    do {
                        cursorIndex[menu] += columns - 1;
                        cursorIndex[menu] %= columns;
                    } while (items[menu][selectedIndex[menu]][cursorIndex[menu]] == null);
                }
                result = 128;
                break;
            default:
                break;
        }
        // Marks the key as consumed so the next call does not repeat it.
        canvas.lastKey = 123456789;
        return result | ((selectedIndex[menu] << 16) + cursorIndex[menu]);
    }

    /**
    * Text Routines
    */

    public static void drawWrappedText(String text, Graphics graphics, int backgroundColor, int borderColor, int x, int y, int width, int height, int anchor, int align) {
        int savedStart;
        String[] lines = splitLines(text, separator);
        int textWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            if (textWidth < canvas.defaultFont.stringWidth(lines[i])) {
                textWidth = canvas.defaultFont.stringWidth(lines[i]);
            }
        }
        int xf = x;
        int yf = y;
        int wf = width;
        int hf = height;
        // The auto width is capped by room on screen: the full width when centred, left of x for
        // RIGHT, right of x otherwise.
        if (wf <= 0 && (anchor & 1) != 0) {
            wf = Math.min(textWidth + 1, canvas.screenWidth - 2);
        } else if (wf <= 0 && (anchor & 8) != 0) {
            wf = Math.min(textWidth + 1, xf - 1);
        } else if (wf <= 0) {
            wf = Math.min(textWidth + 1, (canvas.screenWidth - xf) - 1);
        }
        if (hf <= 0 && (anchor & 2) != 0) {
            // When vertically centred, the box is capped at twice the smaller gap above or below
            // y; with BOTTOM there is no cap.
            hf = Math.min((lineSpacing + 1) * lines.length + 1, Math.min((canvas.screenHeight - yf) - lineSpacing, yf - lineSpacing) << 1);
        } else if (hf <= 0 && (anchor & 32) != 0) {
            hf = ((lineSpacing + 1) * lines.length) + 1;
        } else if (hf <= 0) {
            hf = Math.min((lineSpacing + 1) * lines.length + 1, (canvas.screenHeight - yf) - lineSpacing);
        }
        if ((anchor & 1) != 0) {
            xf -= wf >> 1;
        }
        if ((anchor & 2) != 0) {
            yf -= hf >> 1;
        }
        if ((anchor & 32) != 0) {
            yf -= hf;
        }
        if ((anchor & 8) != 0) {
            xf -= wf;
        }
        graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        graphics.setColor(backgroundColor);
        // setColor has already taken the colour, but a negative value skips the fill.
        if (backgroundColor >= 0) {
            graphics.fillRect(xf, yf, wf, hf);
        }
        if (borderColor >= 0) {
            graphics.setColor(borderColor);
            graphics.drawRect(xf - 1, yf - 1, wf + 1, hf + 1);
        }
        int lineStart = 0;
        int savedEnd = 0;
        int i = 0;
        while (true) {
            if (i >= lines.length) {
                break;
            } else if ((i * lineSpacing) + i + 6 >= hf) {
                break;
            } else {
                // shift the highlight range into the coordinates of the current line
                if (lineStart > highlightEnd || lines[i].length() + lineStart <= highlightStart) {
                    savedStart = highlightStart;
                    savedEnd = highlightEnd;
                    highlightStart = -1;
                    highlightEnd = -1;
                } else {
                    if (highlightStart < lines[i].length() + lineStart) {
                        savedStart = highlightStart;
                        savedEnd = highlightEnd;
                        // A range that started on an earlier line goes negative here, which
                        // drawText clamps to 0.
                        highlightStart -= lineStart;
                        highlightEnd -= lineStart;
                    } else {
                        savedStart = highlightStart;
                        savedEnd = highlightEnd;
                        highlightStart = -1;
                        highlightEnd = -1;
                    }
                }
                if (align == 1) {
                    // Lines are always drawn with colour 0.
                    drawText(lines[i], xf + (wf >> 1) + 1, (yf + (i * lineSpacing)) + i - 1, graphics, 0, 17);
                } else if (align == 8) {
                    drawText(lines[i], (xf + wf) - 1, (yf + (i * lineSpacing)) + i - 1, graphics, 0, 24);
                } else {
                    drawText(lines[i], xf + 1, (yf + (i * lineSpacing)) + i - 1, graphics, 0, 20);
                }
                lineStart += lines[i].length();
                // Restores the absolute range so the next line shifts from the original values.
                highlightStart = savedStart;
                highlightEnd = savedEnd;
                i++;
            }
        }
    }

    /**
     * A null text draws nothing; color is an RGB value passed straight to setColor.
     */
    public static void drawText(String text, int x, int y, Graphics graphics, int color, int anchor) {
        if (text != null) {
            graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            graphics.setColor(color);
            graphics.drawString(text, x, y, anchor);
            // The characters from highlightStart to highlightEnd, both inclusive, are drawn again
            // in greenColor at their own x; a range that began on an earlier line starts at 0.
            int start = Math.max(highlightStart, 0);
            int end = Math.min(highlightEnd + 1, text.length());
            if (highlightEnd >= 0 && start < end) {
                Font font = graphics.getFont();
                // Finds the left edge of the whole string from its anchor, then moves right by the
                // width of the unhighlighted prefix.
                x += font.substringWidth(text, 0, start);
                if ((anchor & 1) != 0) {
                    x -= font.stringWidth(text) >> 1;
                } else if ((anchor & 8) != 0) {
                    x -= font.stringWidth(text);
                }
                graphics.setColor(greenColor);
                // 112 keeps the vertical anchor bits, and 4 is LEFT.
                graphics.drawSubstring(text, start, end - start, x, y, (anchor & 112) | 4);
            }
        }
    }

    /**
     * Gives one entry per separator plus one, drops a trailing separator, and keeps empty lines
     * between doubled separators. For example, "a~b~" gives "a" and "b", and an empty text gives
     * no lines, since its last index −1 equals the not-found result.
     */
    public static String[] splitLines(String text, char separator) {
        int start = 0;
        int end = 0;
        int pos = -1;
        int n = 0;
        do {
            n++;
            pos = text.indexOf(separator, pos + 1);
            if (pos == text.length() - 1) {
                n--;
            }
        } while (pos != -1);
        String[] lines = new String[n];
        for (int i = 0; i < n; i++) {
            start = end;
            end = text.indexOf(separator, start);
            if (end == -1) {
                end = text.length();
            }
            lines[i] = text.substring(start, end);
            // Skips the separator itself.
            end++;
        }
        return lines;
    }

    /**
     * Fills value/max of the width in a colour that runs blue, cyan, green, yellow, then red as
     * the ratio rises. max must be positive, since max2 divides the fill width.
     */
    public static void drawBar(Graphics graphics, int x, int y, int width, int height, int value, int max, int borderColor, int backgroundColor) {
        // Scaling by 10 keeps precision in the integer divisions.
        int max2 = max * 10;
        value = Math.max(value * 10, 0);
        int lowLevel = Math.max(max2 >> 2, 1);
        int mediumLevel = Math.max(max2 >> 1, 1);
        int highLevel = Math.max((max2 >> 2) + (max2 >> 1), 1);
        if (backgroundColor >= 0) {
            graphics.setColor(backgroundColor);
        } else if (value < lowLevel) {
            // For example, with max 100 and value 30: max2 is 1000 and 300 falls in the second
            // band, giving blue 64 + 200 × 191 / 250 = 216.
            graphics.setColor(64, 64 + ((value * 191) / lowLevel), 255);
        } else if (value < mediumLevel) {
            graphics.setColor(64, 255, 64 + (((mediumLevel - value) * 191) / lowLevel));
        } else if (value < highLevel) {
            graphics.setColor(64 + (((value - mediumLevel) * 191) / lowLevel), 255, 64);
        } else if (value <= max2) {
            graphics.setColor(255, 64 + (((max2 - value) * 191) / lowLevel), 64);
        } else {
            // Values past max get this fixed colour, and the clip stops the fill at the frame.
            graphics.setColor(13369378);
        }
        // The clip is one pixel larger than the box so drawRect's right and bottom edges show.
        graphics.setClip(x, y, width + 1, height + 1);
        graphics.fillRect(x, y, (value * width) / max2, height);
        if (borderColor >= 0) {
            graphics.setColor(borderColor);
            graphics.drawRect(x, y, width, height);
        }
    }

    /**
    * I/O Routines
    */

    public static synchronized void saveRecord(String recordName, byte[] data, int offset, int length) {
        RecordStore rs = null;
        try {
            String[] stores = RecordStore.listRecordStores();
            boolean newRecord = true;
            if (stores != null) {
                for (int i = 0; i < stores.length; i++) {
                    // Store names are compared for exact equality.
                    if (stores[i].compareTo(recordName) == 0) {
                        newRecord = false;
                        break;
                    }
                }
            }
            if (newRecord) {
                rs = RecordStore.openRecordStore(recordName, true);
                rs.addRecord(data, offset, length);
                rs.closeRecordStore();
                rs = null;
                return;
            }
            rs = RecordStore.openRecordStore(recordName, false);
            rs.setRecord(1, data, offset, length);
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A failed write leaves rs open; an open store can not be deleted.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns record 1 of the store, or null when the store is missing or the read fails.
     */
    public static synchronized byte[] loadRecord(String recordName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            rs = null;
            System.gc();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // A store left empty by a failed first save has no record 1.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static synchronized void deleteRecord(String recordName) {
        try {
            // A missing store or failed delete is only printed.
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a resource fully into memory in 1 KB chunks and shows progress meanwhile. A missing
     * resource returns null without any progress display.
     */
    public static byte[] loadResource(String filePath) {
        byte[] data = null;
        int total = 0;
        ByteArrayOutputStream baos = null;
        // The path is resolved by getResourceAsStream of the current thread's class.
        InputStream is = Thread.currentThread().getClass().getResourceAsStream(filePath);
        int oldMode = canvas.mode;
        if (is != null) {
            data = new byte[1024];
            try {
                // Progress assumes 10000 bytes, so larger files pass 100; for example, 5000 bytes
                // read show 50.
                int fileSize = 10000;
                showProgress(0);
                baos = new ByteArrayOutputStream();
                while (true) {
                    int c = is.read(data);
                    if (c <= 0) {
                        break;
                    }
                    total += c;
                    baos.write(data, 0, c);
                    showProgress((total * 100) / fileSize);
                }
                data = baos.toByteArray();
                showProgress(100);
            } catch (IOException e) {
                e.printStackTrace();
                // The finally block still closes the streams and hides progress before null is
                // returned.
                return null;
            } finally {
                try {
                    is.close();
                    baos.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                hideProgress(oldMode);
            }
        }
        return data;
    }

    /**
     * Replaces every occurrence of each decrypts entry with the matching encrypts entry in every
     * string. For example, "aXa" with "a" → "bb" becomes "bbXbb". Progress shows only for 20 or
     * more strings.
     */
    public static void replaceAll(String[] strings, String[] decrypts, String[] encrypts) {
        int pos = -1;
        int oldMode = canvas.mode;
        if (strings.length >= 20) {
            showProgress(0);
        }
        for (int i = 0; i < strings.length; i++) {
            for (int l = 0; l < decrypts.length; l++) {
                pos = 0;
                while (true) {
                    // The search resumes after the inserted text. decrypts[l] must not be empty,
                    // or this loop never ends. encrypts needs at least as many entries as
                    // decrypts. The array is changed in place.
                    pos = strings[i].indexOf(decrypts[l], pos);
                    if (pos < 0) {
                        break;
                    }
                    StringBuffer sb = new StringBuffer(strings[i]);
                    sb.delete(pos, pos + decrypts[l].length());
                    sb.insert(pos, encrypts[l]);
                    strings[i] = new String(sb);
                    pos += encrypts[l].length();
                }
            }
            // Progress updates on every 20th string.
            if (strings.length >= 20 && i % 20 == 0) {
                showProgress((i * 100) / strings.length);
            }
        }
        hideProgress(oldMode);
    }

    /**
    * Error Routine
    */

    public static void logError(String msg) {
        try {
            throw new Exception("printStackTrace():" + msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles keys while overlays are up: the confirm group (-6, '5', -5) and the back group (-7,
     * '*', -11) each dismiss the front title. When the last title closes, the canvas unpauses and
     * returns to savedState or pendingState respectively.
     */
    public static void updateState() {
        if (canvas.lastKey == -6 || canvas.lastKey == 53 || canvas.lastKey == -5) {
            if ((canvas.mode == 13 && !stateLocked) || canvas.mode == 22) {
                return;
            }
            if (canvas.mode == 22) {
                canvas.hidden = false;
            }
            // From mode 13 the confirm key restarts it with a fresh start time and retargets both
            // modes to 5. Closing the last title then switches to mode 5 through dispatchMode.
            if (savedState == 13) {
                canvas.mode = 13;
                canvas.startTime = System.currentTimeMillis();
                savedState = 5;
                pendingState = 5;
                fromStack = true;
                returnFlag = true;
            }
            canvas.lastKey = 123456789;
            // Only the front title is dropped while more remain, and the mode stays as it is.
            if (screenTitles.length > 1) {
                String[] temp1 = screenTitles;
                boolean[] temp2 = screenFlags;
                screenTitles = new String[(screenTitles.length - 1)];
                screenFlags = new boolean[(screenFlags.length - 1)];
                for (int l = 1; l < temp1.length; l++) {
                    screenTitles[l - 1] = temp1[l];
                    screenFlags[l - 1] = temp2[l];
                }
                return;
            }
            canvas.togglePause();
            screenTitles = null;
            screenFlags = null;
            // fromStack decides between dispatchMode for an explicit state and restartMusic for a
            // return to the captured mode.
            canvas.mode = savedState;
            if (fromStack) {
                canvas.dispatchMode();
            } else {
                canvas.restartMusic();
            }
        } else if (canvas.lastKey == -7 || canvas.lastKey == 42 || canvas.lastKey == -11) {
            canvas.lastKey = 123456789;
            // screenFlags must be non-null here, as its first entry is read first. In mode 12 the
            // back keys do nothing unless the front entry's flag is set.
            if (screenFlags[0] || canvas.mode != 12) {
                if (screenTitles.length <= 1 || canvas.mode != 12) {
                    screenTitles = null;
                    screenFlags = null;
                    canvas.togglePause();
                    canvas.mode = pendingState;
                    if (returnFlag) {
                        canvas.dispatchMode();
                    } else {
                        canvas.restartMusic();
                    }
                } else {
                    String[] temp3 = screenTitles;
                    boolean[] temp4 = screenFlags;
                    screenTitles = new String[(screenTitles.length - 1)];
                    screenFlags = new boolean[(screenFlags.length - 1)];
                    for (int l2 = 1; l2 < temp3.length; l2++) {
                        screenTitles[l2 - 1] = temp3[l2];
                        screenFlags[l2 - 1] = temp4[l2];
                    }
                }
            }
        }
    }

    /**
     * Opens an overlay in mode 12, pausing the canvas and appending the title if it is not null.
     * The from and to states say which modes the confirm and back keys restore; -1 captures the
     * current mode instead.
     */
    public static void pushScreen(String title, byte fromState, byte toState) {
        canvas.lastKey = 123456789;
        canvas.needsRepaint = true;
        if (!canvas.paused) {
            canvas.togglePause();
        }
        String[] temp1 = screenTitles;
        boolean[] temp2 = screenFlags;
        if (title != null) {
            int l;
            screenTitles = new String[(screenTitles != null ? screenTitles.length + 1 : 1)];
            screenFlags = new boolean[(screenFlags != null ? screenFlags.length + 1 : 1)];
            if (temp1 != null) {
                for (l = 0; l < temp1.length; l++) {
                    screenTitles[l] = temp1[l];
                }
            }
            if (temp2 != null) {
                for (l = 0; l < temp2.length; l++) {
                    screenFlags[l] = temp2[l];
                }
            }
            screenTitles[screenTitles.length - 1] = title;
            // Back can close this entry in mode 12 only when the two target states differ.
            screenFlags[screenFlags.length - 1] = fromState != toState;
        }
        if (fromState != -1) {
            savedState = fromState;
            fromStack = true;
        } else if (canvas.mode != 12) {
            savedState = canvas.mode;
            fromStack = false;
        } else {
            fromStack = false;
        }
        if (toState != -1) {
            pendingState = toState;
            returnFlag = true;
        } else if (canvas.mode != 12) {
            pendingState = canvas.mode;
            returnFlag = false;
        } else {
            returnFlag = false;
        }
        canvas.mode = 12;
    }

    /**
     * Only in modes 12, 13, 14 or 22, puts a title first with a cleared flag, so updateState
     * dismisses it before the rest. The title arrays must already exist.
     */
    public static void insertScreen(String title) {
        if (canvas.mode == 14 || canvas.mode == 12 || canvas.mode == 13 || canvas.mode == 22) {
            int l;
            String[] temp1 = screenTitles;
            boolean[] temp2 = screenFlags;
            screenTitles = new String[(screenTitles.length + 1)];
            screenFlags = new boolean[(screenFlags.length + 1)];
            screenTitles[0] = title;
            screenFlags[0] = false;
            for (l = 1; l < screenFlags.length; l++) {
                screenTitles[l] = temp1[l - 1];
                screenFlags[l] = temp2[l - 1];
            }
            canvas.needsRepaint = true;
        }
    }

    /**
     * Sets the loading state and progress with blank softkeys, then forces an immediate paint so
     * the value shows during blocking work on the calling thread.
     */
    public static void showProgress(int progress) {
        canvas.loading = true;
        canvas.progress = progress;
        canvas.leftSoftkey = "";
        canvas.rightSoftkey = "";
        canvas.needsRepaint = true;
        canvas.repaint(0, 0, canvas.screenWidth, canvas.screenHeight);
        canvas.serviceRepaints();
    }

    /**
     * newMode is not used; loading ends and a repaint is requested but not serviced.
     */
    public static void hideProgress(int newMode) {
        canvas.loading = false;
        canvas.needsRepaint = true;
    }

}
