import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Boots the real MIDlet in MicroEmulator, in-process, and drives it through the canvas's keys. */
class Handset {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    Pinball pinball;
    PinballCanvas canvas;

    private static Handset running;

    /**
     * A new Pinball with an empty record store; the emulator (its record store held in memory) is
     * booted once and then kept for the tests that follow.
     */
    static Handset boot() throws Exception {
        if (running == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/main/resources/Pinball.jad", "Pinball"});
            return running = started(null);
        }
        running.stop();
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("PB");
        }
        return running.start();
    }

    /** Quits the running MIDlet and starts a new one in the same emulator, keeping its record store. */
    Handset restart() throws Exception {
        stop();
        return start();
    }

    private void stop() throws Exception {
        canvas.finished = true;
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != pinball);
    }

    private Handset start() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return running = started(pinball);
    }

    private static Handset started(Pinball old) throws Exception {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Pinball && MIDletBridge.getCurrentMIDlet() != old);
        Handset h = new Handset();
        h.pinball = (Pinball) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> h.pinball.display != null && h.pinball.display.getCurrent() != null);
        h.canvas = (PinballCanvas) h.pinball.display.getCurrent();
        return h;
    }

    void awaitTitle() throws Exception {
        waitFor(() -> pinball.state == 10 && pinball.subState == 1);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                Object m = MIDletBridge.getCurrentMIDlet();
                throw new AssertionError("timed out" + (m instanceof Pinball
                    ? " in state " + ((Pinball) m).state + "/" + ((Pinball) m).subState : ""));
            }
            Thread.sleep(5);
        }
    }

    /** From the title: [5] starts a new game; returns once the ball waits in the launcher. */
    void newGame() throws Exception {
        awaitTitle();
        press('5');
        waitFor(() -> pinball.state == 20 && pinball.subState == 10);
    }

    /** Pulls the plunger with 8 and lets it go; returns once the ball is in play. */
    void launch() throws Exception {
        hold('8', 300);
        waitFor(() -> pinball.subState == 100);
    }

    /** Waits for n more game frames. */
    void frames(int n) throws Exception {
        int end = pinball.frameCount + n;
        waitFor(() -> pinball.frameCount >= end);
    }

    /** Makes a change to the game between two frames, while the game thread waits for the next. */
    void between(Runnable change) throws Exception {
        frames(1);
        Thread.sleep(5);
        change.run();
    }

    /** Puts the ball in free flight at (x, y), moving in direction k at speed px/frame. */
    void place(int x, int y, int k, int speed) throws Exception {
        between(() -> {
            pinball.physicsFlags = 0;
            pinball.hitSegment = -1;
            pinball.dirX = pinball.unitVectors[2 * k];
            pinball.dirY = pinball.unitVectors[2 * k + 1];
            pinball.speedX = pinball.dirX * speed;
            pinball.speedY = pinball.dirY * speed;
            pinball.ballXFixed = x << 8;
            pinball.ballYFixed = y << 8;
        });
    }

    /** Switches both ball savers off and drops the ball into the drain. */
    void drain() throws Exception {
        between(() -> pinball.stageFlags &= ~3);
        place(60, 230, 12, 3);
    }

    boolean lit(int lamp) {
        return canvas.isSpriteActive(79 - (pinball.spriteTable[lamp << 2] & 0xFF) << 1);
    }

    /** Holds a key for a few frames, then lets it go. */
    void press(int key) throws Exception {
        hold(key, 150);
    }

    void hold(int key, long millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(100);
    }

    /** What one full paint of the canvas draws: strings in order, then the images as "image:n". */
    Vector screen() {
        Recorder g = new Recorder();
        canvas.dirty = true;
        canvas.paint(g);
        return g.drawn;
    }

    /** Waits until one paint draws all these, in this order. */
    void shows(String... expected) throws Exception {
        waitFor(() -> {
            Vector drawn = screen();
            int at = 0;
            for (int i = 0; i < drawn.size() && at < expected.length; i++) {
                if (drawn.elementAt(i).equals(expected[at])) {
                    at++;
                }
            }
            return at == expected.length;
        });
    }

    /** A Graphics that records what is drawn on it. */
    class Recorder extends Graphics {
        final Vector drawn = new Vector();

        public void drawString(String s, int x, int y, int anchor) {
            drawn.addElement(s);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            for (int i = 0; i < canvas.images.length; i++) {
                if (canvas.images[i] == img) {
                    drawn.addElement("image:" + i);
                }
            }
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }
    }
}
