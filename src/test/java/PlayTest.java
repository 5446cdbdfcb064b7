/*
 * Plays whole games through the emulator: each test gets a fresh Pinball from Handset.boot, starts
 * a game from the title and drives it with key presses, then checks state fields, score, lives,
 * save bytes and what a paint draws. The game runs on its own thread, so every check after a key
 * event first polls with waitFor until the expected subState or value shows up. Where reaching a
 * situation by play would be slow, a test sets counters or the ball's position between two frames
 * with between or place, then lets the game react.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The jobs of play: a game from the launcher to game over, pause and help. */
public class PlayTest {

    @Test
    public void newGameStartsWithThreeBallsAndScoreZero() throws Exception {
        Handset h = Handset.boot();
        h.newGame();
        assertEquals(3, h.pinball.lives);
        assertEquals(0, h.pinball.score);
        // shows retries until one paint contains these strings in this order, with anything else
        // allowed between them.
        h.shows("image:1", "Pause", "Help");
        // screen does one paint right away, without retrying, so the counts below all come from
        // the same frame.
        java.util.Vector drawn = h.screen();
        int zeros = 0;
        for (int i = 0; i < drawn.size(); i++) {
            zeros += drawn.elementAt(i).equals("image:16") ? 1 : 0;
        }
        // A new game's paint draws image 16 exactly ten times, and images 18 and 112 at least
        // once.
        assertEquals(10, zeros);
        assertTrue(drawn.contains("image:18"));
        assertTrue(drawn.contains("image:112"));
    }

    @Test
    public void holdingEightPullsThePlungerAndReleaseFires() throws Exception {
        Handset h = Handset.boot();
        h.newGame();
        // keyPressed without a release keeps the plunger held, so the pull can be watched: blastY
        // reaches 6 and subState stays 11 while the key is down.
        h.canvas.keyPressed('8');
        Handset.waitFor(() -> h.pinball.blastY == 6);
        assertEquals(11, h.pinball.subState);
        h.canvas.keyReleased('8');
        Handset.waitFor(() -> h.pinball.subState == 100);
        // Positions are fixed point with 8 fraction bits, so >>8 gives pixels; four frames after
        // release the ball has moved above y 86 and left of x 105.
        h.frames(4);
        assertTrue(h.pinball.ballYFixed >> 8 < 86);
        assertTrue(h.pinball.ballXFixed >> 8 < 105);
    }

    @Test
    public void flipperKeysRaiseTheFlippersAndARaisedFlipperSendsTheBallUp() throws Exception {
        Handset h = Handset.boot();
        h.newGame();
        // Each pair is a key code and the flipper image drawn while it is held; releasing draws
        // the image one lower (8 or 12). Keys 4, LEFT and 1 raise the left flipper, and 6, RIGHT
        // and 3 the right one.
        int[][] keys = {{'4', 9}, {h.canvas.getKeyCode(Canvas.LEFT), 9}, {'1', 9},
            {'6', 13}, {h.canvas.getKeyCode(Canvas.RIGHT), 13}, {'3', 13}};
        for (int[] key : keys) {
            h.canvas.keyPressed(key[0]);
            h.shows("image:" + key[1]);
            h.canvas.keyReleased(key[0]);
            h.shows("image:" + (key[1] - 1));
        }
        // Keys 2 and UP raise both flippers together, so both images 9 and 13 appear in one paint.
        for (int both : new int[] {'2', h.canvas.getKeyCode(Canvas.UP)}) {
            h.canvas.keyPressed(both);
            h.shows("image:9", "image:13");
            h.canvas.keyReleased(both);
        }
        h.launch();
        // The ball is dropped at 1 px/frame near the left flipper and the test waits until it is
        // below y 205, where the flipper can reach it.
        h.place(47, 190, 12, 1);
        Handset.waitFor(() -> h.pinball.ballYFixed >> 8 > 205);
        h.shows("image:2");
        h.canvas.keyPressed('4');
        // speedY is fixed point too: below -2560 means moving up faster than 10 px/frame, which
        // only a flipper hit gives here.
        Handset.waitFor(() -> h.pinball.speedY < -10 * 256);
        h.frames(6);
        assertTrue(h.pinball.ballYFixed >> 8 < 170);
        h.canvas.keyReleased('4');
    }

    @Test
    public void tiltShakesAndPushesTheBallOnlyOnceIn17Frames() throws Exception {
        Handset h = Handset.boot();
        h.newGame();
        h.launch();
        h.place(60, 40, 12, 1);
        h.canvas.keyPressed('5');
        // Pressing 5 during play starts timer 7 and shakes the canvas; the push turns the ball's
        // dirX negative.
        Handset.waitFor(() -> h.pinball.timers[7] > 0);
        h.canvas.keyReleased('5');
        assertTrue(h.pinball.dirX < 0);
        assertTrue(h.canvas.shakeX != 0 || h.canvas.shakeStep != 0);
        int speedX = h.pinball.speedX;
        // A second press while timer 7 still runs must leave speedX unchanged, so the push is
        // given once per timer run.
        h.press('5');
        assertTrue(h.pinball.timers[7] > 0);
        assertEquals(speedX, h.pinball.speedX);
        Handset.waitFor(() -> h.pinball.timers[7] == 0 && h.canvas.shakeX == 0);
    }

    @Test
    public void bonusRoundStopsTheReelsAndPaysAMatch() throws Exception {
        Handset h = Handset.boot();
        h.newGame();
        h.launch();
        // A ball dropped at (30, 84) at 3 px/frame starts the bonus round, subState 111.
        h.place(30, 84, 12, 3);
        Handset.waitFor(() -> h.pinball.subState == 111);
        // symbolCount is forced to 1 between frames so that stopping the reels with two presses of
        // 5 gives a match, paying 5000 and showing the matched symbol image 112 + spriteIds[58].
        h.between(() -> h.pinball.symbolCount = 1);
        int score = h.pinball.score;
        h.press('5');
        h.press('5');
        Handset.waitFor(() -> h.pinball.subState == 113);
        assertEquals(score + 5000, h.pinball.score);
        h.shows("image:" + (112 + h.pinball.spriteIds[58]));
        Handset.waitFor(() -> h.pinball.subState == 100);
    }

    @Test
    public void titleFromAPausedBonusRoundLeavesNoFrameOnTheStack() throws Exception {
        Handset h = Handset.boot();
        h.newGame();
        h.launch();
        h.place(30, 84, 12, 3);
        Handset.waitFor(() -> h.pinball.subState == 111);
        // Pausing the bonus round (LEFT_SOFT, subState 21) and then choosing Title (RIGHT_SOFT)
        // must unwind every pushed frame, leaving stackDepth 0.
        h.press(Handset.LEFT_SOFT);
        Handset.waitFor(() -> h.pinball.subState == 21);
        h.press(Handset.RIGHT_SOFT);
        h.awaitTitle();
        assertEquals(0, h.pinball.stackDepth);
    }

    @Test
    public void lostBallsCountTheBonusContinueAndEndTheGame() throws Exception {
        Handset h = Handset.boot();
        h.newGame();
        h.launch();
        // With rampCount 3 the lost-ball bonus is 300; lives drop to 2 and save bytes 10 and 11
        // record the game in progress as 1 and 2.
        h.between(() -> h.pinball.rampCount = 3);
        int score = h.pinball.score;
        h.drain();
        Handset.waitFor(() -> h.pinball.subState == 31);
        h.shows("Continue");
        assertEquals(score + 300, h.pinball.score);
        assertEquals(2, h.pinball.lives);
        assertEquals(1, h.pinball.saveData[10]);
        assertEquals(2, h.pinball.saveData[11]);
        // At subState 31, pressing 5 continues with the next ball, back in the launcher at
        // subState 10.
        h.press('5');
        Handset.waitFor(() -> h.pinball.subState == 10);

        h.launch();
        // rampCount 50 raises the second bonus by 5000, so the total gain over the starting score
        // reaches 5300.
        h.between(() -> h.pinball.rampCount = 50);
        h.drain();
        Handset.waitFor(() -> h.pinball.subState == 31);
        // Key -8 at subState 31 moves on to subState 42.
        h.canvas.keyPressed(-8);
        Handset.waitFor(() -> h.pinball.subState == 42);
        h.canvas.keyReleased(-8);
        assertEquals(score + 5300, h.pinball.score);
        h.press('5');
        Handset.waitFor(() -> h.pinball.subState == 10);

        h.launch();
        h.between(() -> h.pinball.score = 123456);
        h.drain();
        // The third lost ball ends the game at subState 51; back at the title save byte 10 is 0
        // and the high score 123456 survives a restart, since restart keeps the record store.
        Handset.waitFor(() -> h.pinball.subState == 51);
        h.shows("GAME OVER");
        h.awaitTitle();
        assertEquals(0, h.pinball.saveData[10]);
        h.shows("HIGH SCORE:123456");
        Handset again = h.restart();
        again.awaitTitle();
        again.shows("HIGH SCORE:123456");
    }

    @Test
    public void continueRestoresLivesAndScoreAfterARestart() throws Exception {
        Handset h = Handset.boot();
        h.newGame();
        h.launch();
        // Score 4200 is set before the drain; the save made by subState 42 is what the restarted
        // MIDlet offers to continue.
        h.between(() -> h.pinball.score = 4200);
        h.drain();
        Handset.waitFor(() -> h.pinball.subState == 42);
        Handset r = h.restart();
        r.awaitTitle();
        r.press('5');
        Handset.waitFor(() -> r.pinball.subState == 30);
        r.shows("Continue", "previous", "game?", "Continue", "New game");
        // DOWN moves menuChoice to 1 (New game) and UP back to 0; FIRE then picks Continue,
        // restoring 2 lives and a score of at least 4200, as play may already have scored more.
        r.press(r.canvas.getKeyCode(Canvas.DOWN));
        assertEquals(1, r.pinball.menuChoice);
        r.press(r.canvas.getKeyCode(Canvas.UP));
        assertEquals(0, r.pinball.menuChoice);
        r.press(r.canvas.getKeyCode(Canvas.FIRE));
        Handset.waitFor(() -> r.pinball.state == 20 && r.pinball.subState >= 10);
        assertEquals(2, r.pinball.lives);
        assertTrue(r.pinball.score >= 4200);
    }

    @Test
    public void pauseResumesOrReturnsToTheTitleAndHidingPauses() throws Exception {
        Handset h = Handset.boot();
        h.newGame();
        h.launch();
        h.press(Handset.LEFT_SOFT);
        Handset.waitFor(() -> h.pinball.subState == 21);
        h.shows("Resume", "Title", "Pause");
        // While paused (subState 21) the ball's position must not change over five frames.
        int x = h.pinball.ballXFixed;
        h.frames(5);
        assertEquals(x, h.pinball.ballXFixed);
        h.press(Handset.LEFT_SOFT);
        Handset.waitFor(() -> h.pinball.subState == 100);
        h.shows("Pause", "Help");

        // pauseApp followed by startApp, as when the MIDlet is hidden and shown again, leaves the
        // game in the pause screen rather than in play.
        h.pinball.pauseApp();
        h.pinball.startApp();
        Handset.waitFor(() -> h.pinball.subState == 21);
        h.press(Handset.RIGHT_SOFT);
        h.awaitTitle();
        // Title after a fresh boot shows the default high score 10000, since boot clears the
        // record store.
        h.shows("HIGH SCORE:10000", "Quit", "Help");
    }

    @Test
    public void helpDuringPlayReturnsToThePauseScreen() throws Exception {
        Handset h = Handset.boot();
        h.newGame();
        h.launch();
        // Help from play opens state 30; Back returns to the pause screen (state 20, subState 21),
        // not straight into play, so one more LEFT_SOFT is needed to resume.
        h.press(Handset.RIGHT_SOFT);
        Handset.waitFor(() -> h.pinball.state == 30 && h.pinball.subState == 1);
        h.shows("--How to play--", "Back");
        h.press(Handset.LEFT_SOFT);
        Handset.waitFor(() -> h.pinball.state == 20 && h.pinball.subState == 21);
        h.shows("Resume", "Title", "Pause");
        h.press(Handset.LEFT_SOFT);
        Handset.waitFor(() -> h.pinball.subState == 100);
    }
}
