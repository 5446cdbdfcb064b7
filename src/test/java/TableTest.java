/*
 * Sends the ball at each kind of table element in a running game and checks the element's effect.
 * inPlay boots a fresh game and launches the ball; each test then uses place to set the ball at
 * pixel coordinates with a direction index and a speed, and waits for whatever the collision code
 * changes: the sign of dirX or dirY, the score, a physicsFlags bit, a timer or a lamp read through
 * Handset.lit. Direction 4 moves straight up and 8 straight left, by the unit vectors RulesTest
 * checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The table's rules: each element of datafile.dat met by a ball in the running game. */
public class TableTest {

    static Handset inPlay() throws Exception {
        Handset h = Handset.boot();
        h.newGame();
        h.launch();
        return h;
    }

    @Test
    public void wallsBounceAFastBallAndLetASlowOneRoll() throws Exception {
        Handset h = inPlay();
        Pinball p = h.pinball;
        // A ball sent left at 6 px/frame bounces off the left wall, so dirX turns positive and x
        // stays at 2 or more.
        h.place(12, 170, 8, 6);
        Handset.waitFor(() -> p.dirX > 0);
        assertTrue(p.ballXFixed >> 8 >= 2);
        h.place(20, 190, 12, 8);
        Handset.waitFor(() -> p.speedY < 0);
        assertTrue(p.ballYFixed >> 8 < 207);
        // At 1 px/frame the ball sets physicsFlags bit 1 instead of bouncing, and ten frames later
        // it has moved right and down along the wall.
        h.place(10, 200, 12, 1);
        Handset.waitFor(() -> (p.physicsFlags & 1) != 0);
        h.frames(10);
        assertTrue(p.ballXFixed >> 8 > 12);
        assertTrue(p.speedX > 0 && p.speedY > 0);
    }

    @Test
    public void bumperDeflectsAndScoresTenOrDoubleUnderDoubleScore() throws Exception {
        Handset h = inPlay();
        Pinball p = h.pinball;
        h.place(40, 30, 12, 3);
        // The first bumper hit scores 10 and sends the ball up; with timer 9 running the second
        // hit scores 20, bringing the total to 30.
        Handset.waitFor(() -> p.score == 10);
        assertTrue(p.dirY < 0);
        h.between(() -> p.timers[9] = 100);
        h.place(40, 30, 12, 3);
        Handset.waitFor(() -> p.score == 30);
    }

    @Test
    public void kickerHoldsTheBallThenShootsIt() throws Exception {
        Handset h = inPlay();
        Pinball p = h.pinball;
        h.place(12, 119, 12, 2);
        // While physicsFlags bit 4 is set the kicker holds the ball at (12, 125); after release it
        // moves right and up within two frames.
        Handset.waitFor(() -> (p.physicsFlags & 4) != 0);
        assertEquals(12, p.ballXFixed >> 8);
        assertEquals(125, p.ballYFixed >> 8);
        Handset.waitFor(() -> (p.physicsFlags & 4) == 0);
        h.frames(2);
        assertTrue(p.ballXFixed >> 8 > 12 && p.ballYFixed >> 8 < 125);
    }

    @Test
    public void boxReflectsAndTheLitBoxOnlyWhileItsLampIsLit() throws Exception {
        Handset h = inPlay();
        Pinball p = h.pinball;
        h.place(60, 120, 12, 3);
        // A ball dropped at (60, 120) bounces back up above y 127.
        Handset.waitFor(() -> p.dirY < 0);
        assertTrue(p.ballYFixed >> 8 < 127);
        // Three drops at x 48, 60 and 72 onto the reels bring the sum of reelHits to 6 and light
        // lamp 53.
        for (int x = 48; x <= 72; x += 12) {
            h.place(x, 64, 12, 2);
            Handset.waitFor(() -> p.ballYFixed >> 8 > 72);
        }
        assertEquals(2, p.reelHits[0] + p.reelHits[1] + p.reelHits[2] - 4);
        assertTrue(h.lit(53));
        // With lamp 53 lit the ball dropped at (60, 216) bounces back up and play goes on at
        // subState 100.
        h.place(60, 216, 12, 3);
        Handset.waitFor(() -> p.dirY < 0);
        assertEquals(100, p.subState);
    }

    @Test
    public void pathsCarryTheBallAndTheRampGateOpensAfterBothRamps() throws Exception {
        Handset h = inPlay();
        Pinball p = h.pinball;
        // Physics flag bit 2 marks the ball riding a path: it is set on entry and cleared at the
        // end, which lights lamp 11 and sets pathStep to 1.
        h.place(9, 146, 4, 6);
        Handset.waitFor(() -> (p.physicsFlags & 2) != 0);
        Handset.waitFor(() -> (p.physicsFlags & 2) == 0);
        assertTrue(h.lit(11));
        assertEquals(1, p.pathStep);

        // Before the other lamps are lit, the ramp at (110, 166) throws the ball back down without
        // carrying it.
        h.place(110, 166, 4, 8);
        Handset.waitFor(() -> p.dirY > 0);
        assertEquals(0, p.physicsFlags & 2);
        h.place(20, 34, 4, 4);
        Handset.waitFor(() -> h.lit(49));
        h.place(100, 46, 4, 4);
        Handset.waitFor(() -> h.lit(50));
        // Lighting lamps 49, 50 and 33 opens the ramp gate, so the same shot is then carried along
        // the path, setting timer 22 to 1 and scoring at least 5000.
        h.place(40, 126, 4, 5);
        Handset.waitFor(() -> h.lit(33));
        int score = p.score;
        h.place(110, 166, 4, 8);
        Handset.waitFor(() -> (p.physicsFlags & 2) != 0);
        Handset.waitFor(() -> (p.physicsFlags & 2) == 0);
        assertEquals(1, p.timers[22]);
        assertTrue(p.score >= score + 5000);
    }

    @Test
    public void threeGateLanesRaiseTheStageLevel() throws Exception {
        Handset h = inPlay();
        Pinball p = h.pinball;
        // Balls dropped through the three lanes at x 40, 60 and 80 light lamps 30 to 32, which
        // raises stageLevel to 2 and activates sprite 30.
        for (int x = 40; x <= 80; x += 20) {
            h.place(x, 14, 12, 3);
            Handset.waitFor(() -> p.ballYFixed >> 8 > 26);
        }
        assertTrue(h.lit(30) && h.lit(31) && h.lit(32));
        Handset.waitFor(() -> p.stageLevel == 2);
        assertTrue(h.canvas.isSpriteActive(30));
    }

    @Test
    public void laneAndWindowOpenTheRandomAward() throws Exception {
        Handset h = inPlay();
        Pinball p = h.pinball;
        // The lane at (25, 168) scores 100 and lights lamps 37 and 44.
        h.place(25, 168, 12, 3);
        Handset.waitFor(() -> p.score == 100);
        assertTrue(h.lit(37) && h.lit(44));
        // The shot at (90, 146) lights lamp 34 only; the one at (25, 156) lights 46 and starts
        // timer 10, which the hole at (111, 160) needs.
        h.place(90, 146, 4, 6);
        Handset.waitFor(() -> h.lit(34));
        assertFalse(h.lit(46));
        h.place(25, 156, 4, 6);
        Handset.waitFor(() -> h.lit(46));
        assertTrue(p.timers[10] > 0);
        h.place(111, 160, 12, 3);
        // The hole catches the ball with physicsFlags bit 0x10, holding it at (114, 162), clears
        // timer 10 and activates sprite 30.
        Handset.waitFor(() -> (p.physicsFlags & 0x10) != 0);
        assertEquals(114, p.ballXFixed >> 8);
        assertEquals(162, p.ballYFixed >> 8);
        assertEquals(0, p.timers[10]);
        assertTrue(h.canvas.isSpriteActive(30));
    }

    @Test
    public void saverLinePopsTheBallOnceThenTheDrainEndsIt() throws Exception {
        Handset h = inPlay();
        Pinball p = h.pinball;
        // The first pass over the saver line pops the ball back up and spends the saver: lamp 51
        // goes out and stageFlags bit 1 is cleared.
        h.place(30, 226, 12, 3);
        Handset.waitFor(() -> p.dirY < 0);
        assertFalse(h.lit(51));
        assertEquals(0, p.stageFlags & 1);
        assertEquals(100, p.subState);
        // A second pass drains the ball, moving subState to 30 or above but below 100, out of
        // play.
        h.place(30, 226, 12, 3);
        Handset.waitFor(() -> p.subState >= 30 && p.subState < 100);
    }

    @Test
    public void sensorBankTargetsAndTheSweeper() throws Exception {
        Handset h = inPlay();
        Pinball p = h.pinball;
        h.place(60, 94, 12, 3);
        // The bank hit at (60, 94) scores 500, lights lamps 26 and 9 and sets timer 1 to about 50,
        // within 2 frames either way.
        Handset.waitFor(() -> p.score == 500);
        assertTrue(h.lit(26) && h.lit(9));
        assertEquals(50, p.timers[1], 2);
        // The left sensor clears lamp 15 with lamp 17 still off, the right one clears 16 and
        // lights 17, and the shot at (25, 54) then clears 17 and 26 and sets bonusStep to 1.
        h.place(12, 44, 8, 4);
        Handset.waitFor(() -> !h.lit(15));
        assertFalse(h.lit(17));
        h.place(107, 44, 0, 4);
        Handset.waitFor(() -> !h.lit(16));
        assertTrue(h.lit(17));
        h.place(25, 54, 12, 3);
        Handset.waitFor(() -> !h.lit(17));
        Handset.waitFor(() -> !h.lit(26));
        assertEquals(1, p.bonusStep);
    }

    @Test
    public void targetScoresOnlyWhileItsLampIsLitAndAWallRelightsIt() throws Exception {
        Handset h = inPlay();
        Pinball p = h.pinball;
        // A lit target scores 10 and puts out lamp 0; hit again while dark it only bounces the
        // ball, with the score still 10.
        h.place(12, 105, 8, 4);
        Handset.waitFor(() -> p.score == 10);
        assertFalse(h.lit(0));
        h.place(12, 105, 8, 4);
        Handset.waitFor(() -> p.dirX > 0);
        assertEquals(10, p.score);
        // The shot at (14, 18) relights lamp 0.
        h.place(14, 18, 6, 5);
        Handset.waitFor(() -> h.lit(0));
    }

    @Test
    public void collectHoleAndTargetBankRelaunchTheBall() throws Exception {
        Handset h = inPlay();
        Pinball p = h.pinball;
        // The collect hole scores 1000, lights lamp 39 and relaunches the ball at x 100; with
        // reelHits[0] at 2 the next visit pays 2000 more and lights lamp 40.
        h.place(90, 114, 0, 4);
        Handset.waitFor(() -> h.lit(39));
        assertEquals(1000, p.score);
        assertEquals(100, p.ballXFixed >> 8);
        h.between(() -> p.reelHits[0] = 2);
        h.place(90, 114, 0, 4);
        Handset.waitFor(() -> h.lit(40));
        assertEquals(3000, p.score);

        // The target bank at (94, 24) only bounces the ball until stageFlags bits 0x180000 are
        // set; then hits light lamps 19 and 20 in turn, relaunching the ball at x 108 each time.
        h.place(94, 24, 4, 6);
        Handset.waitFor(() -> p.dirY > 0);
        assertFalse(h.lit(19));
        h.between(() -> p.stageFlags |= 0x180000);
        for (int hits = 1; hits <= 2; hits++) {
            h.place(94, 24, 4, 6);
            final int lamp = 18 + hits;
            Handset.waitFor(() -> h.lit(lamp));
            assertEquals(108, p.ballXFixed >> 8);
        }
        // The third bank hit starts timer 13, clears lamps 19 to 21 and 39 and draws image 99;
        // while it runs, a bumper hit pays 1000 × hitBonus.
        h.place(94, 24, 4, 6);
        Handset.waitFor(() -> p.timers[13] > 0);
        assertFalse(h.lit(19) || h.lit(20) || h.lit(21));
        assertFalse(h.lit(39));
        h.shows("image:99");
        int score = p.score;
        h.place(40, 30, 12, 3);
        Handset.waitFor(() -> p.score > score);
        assertEquals(score + 1000 * p.hitBonus, p.score);
    }

    @Test
    public void facingLineLightsLamp33UntilItsTimerRunsOut() throws Exception {
        Handset h = inPlay();
        Pinball p = h.pinball;
        // Crossing the line at (40, 126) upward lights lamp 33 and sets timer 2 above 40; the lamp
        // goes out when the timer reaches 0.
        h.place(40, 126, 4, 5);
        Handset.waitFor(() -> h.lit(33));
        assertTrue(p.timers[2] > 40);
        Handset.waitFor(() -> !h.lit(33));
        assertEquals(0, p.timers[2]);
    }
}
