/*
 * Covers what the player does before a game: start-up screens, sound, help, quit and save data.
 * Each test boots the MIDlet with an empty record store, drives the title through key presses and
 * checks state fields and what one paint draws. The save-data test edits record 2 of the PB store
 * between restarts, and restart keeps that store, so each new MIDlet reads what the test wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** The jobs of the title side: start, sound, help, quit and the save data. */
public class TitleTest {

    @Test
    public void startShowsLoadingThenSplashThenTitle() throws Exception {
        Handset h = Handset.boot();
        // Start-up passes through two screen ids in turn, the Loading screen and then the splash
        // with image 3, before the title.
        Handset.waitFor(() -> h.canvas.screenId == 285212672);
        h.shows("Loading");
        Handset.waitFor(() -> h.canvas.screenId == 318767104);
        h.shows("image:3");
        h.awaitTitle();
        h.shows("image:5", "[*] SOUND (ON)", "HIGH SCORE:10000", "Press [5] to Start", "image:3", "Quit", "Help");
    }

    @Test
    public void starTogglesTheSoundFlag() throws Exception {
        Handset h = Handset.boot();
        h.awaitTitle();
        // Pressing * flips saveData[3] from 1 to 0, shown as SOUND (OFF), and a second press sets
        // it back to 1.
        h.press('*');
        assertEquals(0, h.pinball.saveData[3]);
        h.shows("[*] SOUND (OFF)");
        h.press('*');
        assertEquals(1, h.pinball.saveData[3]);
    }

    @Test
    public void helpScrollsAndBackReturnsToTheTitle() throws Exception {
        Handset h = Handset.boot();
        h.awaitTitle();
        h.press(Handset.RIGHT_SOFT);
        Handset.waitFor(() -> h.pinball.state == 30 && h.pinball.subState == 1);
        h.shows("--How to play--", "Back");
        h.press(h.canvas.getKeyCode(PinballCanvas.DOWN));
        assertEquals(1, h.canvas.helpScroll);
        h.shows(h.canvas.helpLines[1], h.canvas.helpLines[2]);
        h.hold('8', 700);
        assertTrue(h.canvas.helpScroll >= 3);
        h.hold('2', 1200);
        assertEquals(0, h.canvas.helpScroll);
        h.press(Handset.LEFT_SOFT);
        h.awaitTitle();
        h.shows("HIGH SCORE:10000");
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Handset h = Handset.boot();
        h.awaitTitle();
        // LEFT_SOFT at the title quits: the canvas's finished flag is set and the emulator drops
        // this MIDlet.
        h.press(Handset.LEFT_SOFT);
        Handset.waitFor(() -> MIDletBridge.getCurrentMIDlet() != h.pinball);
        assertTrue(h.canvas.finished);
    }

    @Test
    public void saveDataIsWrittenReadBackAndCheckedOnStart() throws Exception {
        Handset h = Handset.boot();
        h.awaitTitle();
        RecordStore store = RecordStore.openRecordStore("PB", false);
        assertArrayEquals(h.pinball.saveData, store.getRecord(2));
        byte[] saved = store.getRecord(2);
        // Raising byte 9 and recomputing the byte-16 checksum is read as valid, and the high score
        // shows 10001.
        saved[9]++;
        saved[16] = h.canvas.checksum(saved, 16);
        store.setRecord(2, saved, 0, 17);
        h = h.restart();
        h.awaitTitle();
        h.shows("HIGH SCORE:10001");

        // With the checksum off by its low bit, the restart goes to state 200 with a corruption
        // notice; 5 then returns to the title with the default high score.
        saved[16] ^= 1;
        store = RecordStore.openRecordStore("PB", false);
        store.setRecord(2, saved, 0, 17);
        Handset corrupt = h.restart();
        Handset.waitFor(() -> corrupt.pinball.state == 200 && corrupt.pinball.holdDelay == 0);
        corrupt.shows("Using default data", "due to save data", "corruption");
        corrupt.press('5');
        corrupt.awaitTitle();
        corrupt.shows("HIGH SCORE:10000");

        // With the checksum off by bit 0x80 instead, the restart reaches the title with no notice
        // frame pushed and still uses the default high score.
        saved[16] = (byte) (h.canvas.checksum(saved, 16) ^ 0x80);
        store = RecordStore.openRecordStore("PB", false);
        store.setRecord(2, saved, 0, 17);
        Handset silent = corrupt.restart();
        silent.awaitTitle();
        assertFalse(silent.pinball.stackDepth > 0);
        silent.shows("HIGH SCORE:10000");
    }
}
