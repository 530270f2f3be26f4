/*
 * Runs the game's display and timing: startGame builds a looping MIDI player from the "/music.mid"
 * resource, starts a thread that loops every 40 ms, and calls dispatchMode to start the music.
 * Each pass of the loop lets smid.updateState handle the screen list while one is open, then
 * repaints only when keyPressed or dispatchMode has set needsRepaint. paint clears to black and
 * draws the progress bar while loading, else the first screen title, then both softkeys.
 * togglePause and stopThread stop the music; stopThread also ends the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MainCanvas extends Canvas implements Runnable {
    public int screenWidth;
    public int screenHeight;
    public Font defaultFont;
    public byte mode;
    // 123456789 is smid's "no key".
    public int lastKey = 123456789;
    public boolean hidden;
    public boolean needsRepaint;
    public boolean paused;
    public boolean loading;
    public long startTime;
    public int progress;
    public String leftSoftkey;
    public String rightSoftkey;
    Thread thread;
    Player music;
    /**
     * Read by the loop in run and set only by stopThread; once true the thread finishes within one
     * 40 ms sleep.
     */
    private boolean stopped;

    public MainCanvas(Display display) {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        defaultFont = Font.getDefaultFont();
        // drawMenu and drawWrappedText lay out their rows by lineSpacing.
        smid.lineSpacing = defaultFont.getHeight();
    }

    public void startGame() {
        try {
            // If the resource or the MIDI player cannot be made, the exception is printed and
            // music stays null, which stopMusic and restartMusic check before each call.
            music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
            // A loop count of -1 makes the player repeat without end, so stopping it is left to
            // stopMusic.
            music.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        thread = new Thread(this);
        thread.start();
        // Runs after the thread starts, so the repaint it flags is picked up by the first loop
        // pass.
        dispatchMode();
    }

    public void run() {
        while (!stopped) {
            // updateState handles the advance and cancel keys of the screen list.
            if (smid.screenTitles != null) {
                smid.updateState();
            }
            if (needsRepaint) {
                // The flag is cleared before painting, so a key pressed during the paint flags
                // another repaint instead of being lost.
                needsRepaint = false;
                repaint();
                // Blocks until paint has run, so each loop pass finishes its frame before
                // sleeping.
                serviceRepaints();
            }
            try {
                // 40 ms per pass gives about 25 passes a second.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        needsRepaint = true;
    }

    protected void paint(Graphics g) {
        // smid measures text with defaultFont, so it is drawn with it too.
        g.setFont(defaultFont);
        // Clip and clear cover the whole screen, so nothing from an earlier frame shows through.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        String[] titles = smid.screenTitles;
        if (loading) {
            // The bar is 10 pixels high, centred vertically, with 10 pixels of margin on each
            // side, and shows progress out of 100; on a 240-pixel-wide screen it spans x 10 to
            // 230.
            smid.drawBar(g, 10, (screenHeight >> 1) - 5, screenWidth - 20, 10, progress, 100, 16777215, -1);
        } else if (titles != null) {
            // drawWrappedText draws its text black, so the box is light.
            smid.drawWrappedText(titles[0], g, 16777215, 8421504, screenWidth >> 1, screenHeight >> 1, 0, 0, Graphics.HCENTER | Graphics.VCENTER, Graphics.HCENTER);
        }
        // Softkey labels sit on the bottom edge, inset by one pixel from the left and right
        // corners.
        smid.drawText(leftSoftkey, 1, screenHeight, g, 16777215, Graphics.BOTTOM | Graphics.LEFT);
        smid.drawText(rightSoftkey, screenWidth - 1, screenHeight, g, 16777215, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void togglePause() {
        paused = !paused;
        // On unpausing, updateState itself calls restartMusic or dispatchMode.
        if (paused) {
            stopMusic();
        }
    }

    public void dispatchMode() {
        // startTime is stamped on every dispatch, so callers can time the current mode from it.
        startTime = System.currentTimeMillis();
        needsRepaint = true;
        restartMusic();
    }

    public void stopMusic() {
        try {
            if (music != null) {
                music.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restartMusic() {
        try {
            if (music != null) {
                music.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopThread() {
        // destroyApp calls only this, so the music stops here too.
        stopped = true;
        stopMusic();
    }
}
