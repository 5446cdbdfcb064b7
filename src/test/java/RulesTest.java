/*
 * Checks the MIDlet's math helpers, loaded tables and record helpers against known values. One
 * Handset is booted before all tests and left at the title, so the tests share that MIDlet and its
 * record store. The trig tables, isqrt and computeAngle are static and called directly;
 * segmentsIntersect, the table reload and the record helpers run on the live instances.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the title-side jobs rest on, run on the tables the MIDlet loaded. */
public class RulesTest {
    static Handset h;

    @BeforeClass
    public static void start() throws Exception {
        h = Handset.boot();
        h.awaitTitle();
    }

    @Test
    public void tableReaderLoadsTheTrigonometry() {
        // sinTable uses 256 steps per turn and 8 fraction bits: index 64 is a quarter turn, giving
        // 256, and index 192 gives -256.
        assertEquals(256, Pinball.sinTable[64]);
        assertEquals(-256, Pinball.sinTable[192]);
        assertEquals(256, Pinball.tanTable[45]);
        // unitVectors holds x,y pairs per direction, so index 9 is the y of direction 4 (-256,
        // straight up) and index 16 the x of direction 8 (-256, pointing left).
        assertEquals(-256, h.pinball.unitVectors[9]);
        assertEquals(-256, h.pinball.unitVectors[16]);
        assertEquals(10, h.pinball.cellTable.length);
        assertTrue(h.pinball.spriteIds.length >= 84);
    }

    @Test
    public void tableReaderLoadsTheTableAgainIntoTheSameArrays() throws Exception {
        // Copies are taken first; the reload runs inside between so the game thread is not
        // mid-frame, and checked exceptions are wrapped since Runnable cannot throw them. A second
        // load must fill the same arrays with equal contents.
        short[] start = h.pinball.startPos.clone();
        byte[] geometry = h.pinball.geomData.clone();
        byte[] lamps = h.pinball.spriteTable.clone();
        h.between(() -> {
            try {
                h.canvas.openResource("datafile.dat", 3040);
                while (h.canvas.readChunk() >= 0) {
                }
                h.canvas.closeResource();
                h.canvas.loadLevelData();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertArrayEquals(start, h.pinball.startPos);
        assertArrayEquals(geometry, h.pinball.geomData);
        assertArrayEquals(lamps, h.pinball.spriteTable);
    }

    @Test
    public void isqrtGivesSixteenTimesTheRoot() {
        // isqrt returns 16 times the root: isqrt(1) is 16, and 324 << 8 = 82944 = 288², so the
        // result is 288 × 16 = 4608. An argument of -1 gives -256.
        assertEquals(256, Pinball.isqrt(256));
        assertEquals(16, Pinball.isqrt(1));
        assertEquals(4608, Pinball.isqrt(324 << 8));
        assertEquals(0, Pinball.isqrt(0));
        assertEquals(-256, Pinball.isqrt(-1));
    }

    @Test
    public void computeAngleCoversEveryOctant() {
        // Angles use 256 steps per turn with negative y meaning up: (128, -222) is 60 degrees, 60
        // × 256 / 360 ≈ 42.7, rounded to 43; (222, 128) is 330 degrees ≈ 234.7, giving 235. 181 is
        // 256 divided by the square root of 2, so (-181, -181) lands on 96.
        assertEquals(0, Pinball.computeAngle(256, 0));
        assertEquals(64, Pinball.computeAngle(0, -256));
        assertEquals(96, Pinball.computeAngle(-181, -181));
        assertEquals(192, Pinball.computeAngle(0, 256));
        assertEquals(32, Pinball.computeAngle(181, -181));
        assertEquals(160, Pinball.computeAngle(-181, 181));
        assertEquals(43, Pinball.computeAngle(128, -222));
        assertEquals(235, Pinball.computeAngle(222, 128));
    }

    @Test
    public void segmentsIntersectFindsTheCrossing() {
        int[] out = new int[2];
        // The first segment's ends are fixed point (<<8) and the second's are pixels; out gets the
        // crossing in pixels, here (10, 10).
        assertTrue(h.pinball.segmentsIntersect(0, 0, 20 << 8, 20 << 8, 0, 20, 20, 0, out));
        assertArrayEquals(new int[] {10, 10}, out);
        assertTrue(h.pinball.segmentsIntersect(5 << 8, 0, 5 << 8, 20 << 8, 0, 10, 20, 10, out));
        assertArrayEquals(new int[] {5, 10}, out);
        // Parallel segments give false, and so does a segment that only reaches the other at its
        // own end point (10, 10).
        assertFalse(h.pinball.segmentsIntersect(0, 0, 20 << 8, 0, 0, 5, 20, 5, out));
        assertFalse(h.pinball.segmentsIntersect(0, 0, 10 << 8, 10 << 8, 0, 20, 20, 0, out));
        // A null out is accepted when the segments do not meet.
        assertFalse(h.pinball.segmentsIntersect(30 << 8, 0, 40 << 8, 20 << 8, 0, 20, 20, 0, null));
    }

    @Test
    public void recordChecksumsGuardBothRecords() throws Exception {
        // saveRecord fills the 20-byte record and puts the checksum of its first 16 bytes in byte
        // 16.
        byte[] record = new byte[20];
        assertEquals(0, h.canvas.saveRecord(record));
        assertEquals(h.canvas.checksum(record, 16), record[16]);
        RecordStore store = RecordStore.openRecordStore("PB", false);
        byte[] stored = store.getRecord(1);
        // After one bit of stored record 1 is flipped, reading it still returns 0 but bytes 8 to
        // 11 come back zero.
        stored[3] ^= 1;
        store.setRecord(1, stored, 0, 20);
        assertEquals(0, h.canvas.saveRecord(record));
        assertEquals(0, record[8] | record[9] | record[10] | record[11]);

        // recordStoreOp 0 writes record 2 and sets byte 16 to the checksum, which is 7 when only
        // byte 5 holds 7; op 1 reads the same 17 bytes back.
        byte[] save = new byte[17];
        save[5] = 7;
        h.canvas.recordStoreOp(0, save);
        assertEquals(7, save[16]);
        byte[] read = new byte[17];
        assertEquals(0, h.canvas.recordStoreOp(1, read));
        assertArrayEquals(save, read);
    }

    @Test
    public void wrapHelpTextFitsTheScreen() {
        // Each help line, with any %CENTER% prefix removed, must fit the screen width less 9
        // pixels and hold no %INDENT% marker.
        String[] lines = h.canvas.helpLines;
        int width = h.canvas.getWidth() - 9;
        for (int i = 0; i < lines.length; i++) {
            String shown = lines[i].startsWith("%CENTER%") ? lines[i].substring(8) : lines[i];
            assertTrue(lines[i], h.canvas.font.stringWidth(shown) <= width);
            assertFalse(lines[i], shown.indexOf("%INDENT%") >= 0);
        }
        assertEquals("%CENTER%--How to play--", lines[0]);
        // A row is the font height plus 2 pixels, so the scroll limit is the line count minus the
        // rows that fit on screen.
        int rows = h.canvas.height / (h.canvas.font.getHeight() + 2);
        assertEquals(lines.length - rows, h.canvas.helpMaxScroll);
        int start = java.util.Arrays.asList(lines).indexOf("    Press [5].  If saved game data exists, the");
        // When that indented paragraph is wrapped, its next line keeps the four-space indent.
        assertTrue(start < 0 || lines[start + 1].startsWith("    "));
    }
}
