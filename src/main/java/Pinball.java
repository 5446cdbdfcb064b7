/*
 * Runs a pinball game as a MIDP MIDlet whose update method advances a state machine one step per
 * call: boot, save-record check, default save data, resource loading, splash, title menu, gameplay
 * with launcher, bonus reels and ball physics, help, and timed messages. state and subState pick
 * the step, and a screen that interrupts another pushes (state << 16) | subState onto stateStack
 * and pops it to return. PinballCanvas supplies input masks, fired commands, sprites, sounds and
 * record storage, while drawScreen paints the non-sprite screens chosen through canvas.setScreen.
 * Ball physics keeps positions and speeds in 8-bit fixed point, splits the table into 60-pixel
 * cells of wall and event records, and tests motion as short rays against line segments.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Pinball extends MIDlet {
    private Thread gameThread;
    private PinballCanvas canvas = null;
    boolean pushPending = false;

    /**
     * Indexed by fileIndex in loading state 100 and paired with recordSizes at the same index;
     * index 0 is decoded by loadImage, 1 by loadLevelData and 2 by loadSound.
     */
    static final String[] dataFiles = {"png.dat", "datafile.dat", ""};

    /**
     * Sizes passed to openResource and summed into the progress bar total; entry 0 is counted a
     * second time, less 290, because the decode step for file 0 also adds to loadProgress.
     */
    private static final int[] recordSizes = {15479, 3040, 2500};

    /**
     * Return frames packed as (state << 16) | subState; for example gameplay with the ball in play
     * is (20 << 16) | 100 = 1310820. stackDepth is the next free slot, and a pop reads the state
     * from the high 16 bits and the step from the low 16.
     */
    int[] stateStack = new int[5];
    int stackDepth;
    /**
     * Top-level screen: 0 boot, 1 record check, 2 defaults, 3 splash, 5 resume, 10 title, 20 game,
     * 30 help, 100 loading, 200 message; subState is the step inside it.
     */
    int state;
    int subState;
    int frameCount;
    /**
     * Frame counter shared by several waits: the two-frame launch delay, the game-over delay and
     * the bonus result display.
     */
    int counter;
    int phase;
    /**
     * timeout and lastY are shared scratch fields: during play they hold the ball's fixed-point
     * position from before this frame's move, on the splash timeout is a millisecond deadline, in
     * state 2 it is the record-store result, and on the pause screen both hold the two pause
     * sprite handles.
     */
    int timeout;
    int lastY;
    int subIndex;
    /**
     * Usually the dot product of the reversed direction with a unit normal, in 65536 scale until
     * shifted right by 8; a positive value means the ball moves against that normal.
     */
    int dotProduct;
    /**
     * Lead of each collision ray, the direction times 2, which is 2 px ahead in fixed point.
     */
    int offsetX;
    int offsetY;
    int prevFlipperPos;
    int bounceIndex;
    int index;
    int flipBase;
    int segBase;
    int hitBase;
    /**
     * One bit per flipper (flipper index / 4), set by type-0 event records in the ball's cell; a
     * flipper is tested for collision only when its bit is set.
     */
    int hitMask;
    /**
     * Shared scratch: the plunger pull depth, the flipper edge or side hit, the ball's cell index
     * during event tests, and the bonus still to count at the end of a ball.
     */
    int hitSide;
    int hitFlag;
    int highScore;
    int hiScoreProp;
    int waitTime;
    int loadProgress;
    int loadTotal;
    int fileIndex;
    int pauseDelay;
    int holdDelay;
    /**
     * Title continue box choice: 0 Continue, 1 New game.
     */
    int menuChoice;
    /**
     * loadProgress at the start of the current file, restored when subState 4 restarts the read.
     */
    int savedProgress;
    /**
     * Bit 1 blocks a new nudge until the shake ends; a kicker also sets it until its hold
     * releases.
     */
    int ballFlags;
    int lives;
    int score;
    /**
     * Table progress bits: 0 and 1 set at each ball start, 4..7 bonus-round reel stop requested
     * (16 << reel) and stopped (64 << reel), 12..14 gate lamps, 15 + n, 17 + n and 19 + n lit
     * banks, 25 award window open, 27 sweeper running, 28 flipper scoring.
     */
    int stageFlags;
    /**
     * Motion mode bits: 1 rolling on the lineX1..lineY2 line, 2 following a path, 4 held by a
     * kicker, 8 held just after launch, 0x10 held by launchBall, 0x20 wedged between a flipper and
     * a line, 0x40 and 0x80 held by a box until timers 11 and 12 end. Gravity and movement run
     * only while none of 2, 4, 8, 0x10 or 0xE0 is set.
     */
    int physicsFlags;
    /**
     * Ball centre in pixels << 8; sprite 24 is drawn at ballXFixed >> 8, ballYFixed >> 8.
     */
    int ballXFixed;
    int ballYFixed;
    /**
     * Unit direction scaled to length 256, with y pointing down; speedX and speedY are velocity in
     * pixels << 8 per frame, so dirX 256 times 18 gives 4608, which is 18 px per frame.
     */
    int dirX;
    int dirY;
    int speedX;
    int speedY;
    /**
     * Flipper index, a multiple of 4, that the ball is rolling on, or -1.
     */
    int hitSegment;
    /**
     * Line the ball rolls on while physicsFlags bit 1 is set, in pixels and already moved 2 px off
     * the surface along its normal; the ball's y is recomputed from it each frame.
     */
    int lineX1;
    int lineY1;
    int lineX2;
    int lineY2;
    /**
     * Path being followed while physicsFlags bit 2 is set; pathIndex points at the next x in
     * paths[pathId], which holds x,y pairs in pixels.
     */
    int pathId;
    int pathIndex;
    /**
     * Flipper left out of collision tests for the 4 frames of timers[15] after it struck the ball,
     * so the same strike is not applied twice.
     */
    int ignoreSeg;
    /**
     * Key bit masks set when a game starts: even flipper types follow keyMaskA, odd types
     * keyMaskB, and launchKey nudges the table.
     */
    int keyMaskA;
    int keyMaskB;
    int launchKey;
    /**
     * A message waiting for the current one to expire, packed kind << 16 | id << 8 | value.
     */
    int pendingMessage;
    /**
     * Slot of timers 0..3 whose bonus window upgradeTimer closed last, or -1; that slot does not
     * pay or reopen until another window pays.
     */
    int lastBonus;
    /**
     * Per-frame countdowns: entries 0..19 drop by one and floor at 0 on each ball-in-play frame,
     * while entries 20..23 are never ticked and serve as level counters for upgradeTimer. Uses
     * here: 0..3 bonus windows, 4 lamp refresh, 5 motion hold, 6 shake, 7 nudge cooldown, 8 reel
     * time limit, 9 double score, 10 award window, 11 and 12 box holds, 13 target bonus, 14
     * lastHit, 15 ignoreSeg, 16 message, 17 gate blink, 18 flipper scoring, 19 sound-key lockout.
     */
    short[] timers = new short[24];
    /**
     * In the bonus round, the number of stop presses so far, 0..2; symbolCount is the reel symbol
     * count, 7 or 8.
     */
    short targetHits;
    short symbolCount;
    short[] reelPos = new short[2];
    /**
     * Debounce id of the last rollover, toggle or bonus entry hit, cell << 5 | record number, or
     * -1.
     */
    short lastHit;
    short hitCount;
    short animPhase;
    short pathStep;
    short rollCount;
    short hitBonus;
    short animFlip;
    short targetsHit;
    short tier;
    short eventCount;
    short bumperCount;
    short rampCount;
    short dropCount;
    short extraBalls;
    short[] reelSymbols = new short[6];
    /**
     * State of each of three spinners, cycling 0, 1, 2; each spinner at 2 raises the collectBonus
     * multiplier, and all three at 2 light lamp 53.
     */
    short[] reelHits = new short[3];
    short stageLevel;
    short segmentCount;
    short lineCount;
    short frameIndex;
    short blastY;
    short bonusStep;

    Display display;
    /**
     * Passed to canvas.saveRecord in the record check; this class does not read its content.
     */
    private byte[] saveBuffer = new byte[20];
    /**
     * Save record: bytes 0..2 fixed values, 3 sound flag in bit 0, 4 extra balls, 5 new-high-score
     * flag, 6..9 high score, 10 game in progress, 11 lives, 12..15 score, 16 checksum over bytes
     * 0..15; ints are big-endian.
     */
    byte[] saveData = new byte[17];

    private static Random random = new Random();

    short[][] paths;
    /**
     * Wall records per 60-px cell, two columns and five rows, index row * 2 + column; six shorts
     * each: [0] low byte speed factor in 16ths and high byte lamp number + 1 (0 for none), [1..4]
     * segment ends in pixels, [5] normal number into unitVectors.
     */
    short[][] cellTable = new short[10][];
    /**
     * Event records per cell, six shorts each: [0] type in the high byte (a multiple of 256) and a
     * lamp or parameter in the low byte, [1] parameter in the low byte and a normal number in bits
     * 8..11, [2..5] a line, a box (centre, half width, half height) or a circle (centre, radius).
     * A cell with no events holds null.
     */
    short[][] cellEvents = new short[10][];
    /**
     * Entries 7 and 8 give the ball's start in pixels; from entry 9 comes the flipper list read by
     * loadTrack.
     */
    short[] startPos;

    private short[] cellCurrent;
    /**
     * Output of segmentsIntersect and toCell: an x,y in pixels, a cell column and row, or -10000,
     * -10000 when the two lines are parallel.
     */
    private int[] hitPoint = new int[2];
    /**
     * Direction vectors as x,y pairs scaled to 256, looked up by normal number * 2.
     */
    short[] unitVectors = new short[32];
    /**
     * 12 ints per flipper half, two halves per flipper (0 rest, 1 raised), four flippers: [0..3]
     * upper edge, [4..7] lower edge, [8] and [9] their normal numbers, [10] and [11] the pivot. A
     * half starts at (flipper * 2 + position) * 12.
     */
    private int[] segData = new int[96];
    /**
     * Four ints per flipper: sprite handle, type, position (0 rest, 1 raised) and the key state
     * bits kept by updateFlipper; loops step through it by 4.
     */
    private int[] flipperData = new int[16];
    /**
     * Ten bytes per half of each flipper type, 20 per type: four edge points as offsets from the
     * pivot and two normal numbers.
     */
    byte[] geomData;
    /**
     * Four bytes per lamp: sprite slot (-1 asks for a newly allocated sprite), frame, x, y.
     * Throughout the code a slot s is turned into sprite id (79 - s) << 1, e.g. slot 5 gives 148.
     */
    byte[] spriteTable;
    /**
     * Byte lookup for flipper base frames, lamp numbers, reel sprites and message frames; entries
     * at 68 + normal give a rolling direction for that surface, or -1 when the ball cannot roll on
     * it.
     */
    byte[] spriteIds;

    /**
     * Fixed-point offsets, 2 px, of the ball's two sides perpendicular to its direction; each side
     * offset starts one collision ray, so the ball is tested as a body 4 px wide.
     */
    int[] flipOffsets = new int[4];
    int tempDist;
    int tempValue;

    /**
     * Sine over a 256-step turn; entry a + 64 is a quarter turn ahead and gives the cosine, so 320
     * entries cover both. Directions are built as dirX = sinTable[a + 64], dirY = -sinTable[a], so
     * angle 64 points up the screen.
     */
    static short[] sinTable = new short[320];
    /**
     * Ratio thresholds searched by computeAngle, indexed by angle in degrees; the binary search
     * needs them in ascending order.
     */
    static short[] tanTable = new short[64];

    /**
     * The first call gets the display and starts the canvas's Runnable on a new thread; a later
     * call, after pauseApp, only clears input state and asks for a redraw.
     */
    public void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        display.setCurrent(canvas);
        if (gameThread == null) {
            gameThread = new Thread(canvas);
            gameThread.start();
        } else {
            // Resume from pause: clear input buffers and force redraw
            canvas.keysCurrent = 0;
            canvas.keysTriggered = 0;
            canvas.keyState = 0;
            canvas.prevKeys = 0;
            canvas.dirty = true;
        }
    }

    /**
     * During gameplay, except on the pause screen steps 20..22, pushPending makes the end of the
     * next update push the current frame and enter state 5, which reopens play as the pause
     * screen. The input fields are cleared before notifyPaused so no key reads as held on return.
     */
    public void pauseApp() {
        if (state == 20 && subState != 20 && subState != 21 && subState != 22) {
            pushPending = true;
        }
        canvas.frameDelay = (short)(3 + canvas.loopMillis);
        // Reset key input state
        canvas.keysCurrent = 0;
        canvas.keysTriggered = 0;
        canvas.keyState = 0;
        canvas.prevKeys = 0;
        notifyPaused();
    }

    /**
     * Only sets the canvas's finished flag; the title Quit command calls it too.
     */
    public void destroyApp(boolean arg) {
        canvas.finished = true;
    }

    /**
     * hiScoreProp, read from the HI-SCORE application property, becomes the default high score in
     * state 2; Integer.parseInt throws NumberFormatException if the property is missing or not a
     * number.
     */
    public Pinball() {
        canvas = new PinballCanvas(this);
        state = 0;
        subState = 0;
        hiScoreProp = Integer.parseInt(getAppProperty("HI-SCORE"));
    }

    /**
     * One step: read the keys pressed this step, run the branch for state and subState, count
     * frameCount, and apply a pending pause push. The throws clause covers Image.createImage in
     * the title state.
     */
    void update() throws Exception {
        // These flags test canvas.keysTriggered; checks for a key being held read
        // canvas.keysCurrent instead.
        boolean keyUp = (canvas.keysTriggered & 0x1000) != 0;
        boolean keyDown = (canvas.keysTriggered & 0x8000) != 0;
        boolean keyLeft = (canvas.keysTriggered & 0x2000) != 0;
        boolean keyRight = (canvas.keysTriggered & 0x4000) != 0;
        boolean keyFire = (canvas.keysTriggered & 0x10020) != 0;
        boolean keyBack = (canvas.keysTriggered & 0x20000) != 0;

        mainSwitch:
        switch (state) {
            // state 0: boot
            case 0:
                state = 1;
                subState = 0;
                break;

            // state 1: save record check
            case 1:
                switch (subState) {
                    case 0:
                        subState++;
                        break;

                    case 1:
                        {
                            // saveRecord's result picks the path: -3 and -2 each show a message
                            // and move to subState 2, which has no case, so the game stays on that
                            // message; 1 shows a two-line notice and still continues; any other
                            // value goes straight to state 2.
                            int saveResult = canvas.saveRecord(saveBuffer);
                            System.gc();
                            if (saveResult == -3) {
                                canvas.initScreen(0, 0);
                                canvas.allocSprite(131072,
                                    canvas.allocText("\u4f1a\u54e1\u767b\u9332\u3057\u3066\u4e0b\u3055\u3044", 17), 60,
                                    120 - canvas.font.getHeight() >> 1);
                                subState = 2;
                                break;
                            }
                            if (saveResult == -2) {
                                canvas.initScreen(0, 0);
                                canvas.allocSprite(131072,
                                    canvas.allocText("\uff88\uff6f\uff84\u306b\u63a5\u7d9a\u3057\u3066\u4e0b\u3055\u3044", 17), 60,
                                    120 - canvas.font.getHeight() >> 1);
                                subState = 2;
                                break;
                            }
                            if (saveResult == 1) {
                                canvas.initScreen(0, 0);
                                canvas.allocSprite(131072,
                                    canvas.allocText("新しいバージョンが", 20), 6, 48);
                                canvas.allocSprite(131072,
                                    canvas.allocText("あります", 20), 6, 49 + canvas.font.getHeight());
                            }
                            state = 2;
                            subState = 0;
                            break;
                        }
                }
                break;

            // state 2: build default save data, then load resources
            case 2:
                switch (subState) {
                    case 0:
                        {
                            // Builds the default record: all zero, fixed bytes 0..2, sound on in
                            // byte 3, the HI-SCORE property as high score in bytes 6..9 and the
                            // checksum in byte 16.
                            for (int idx = saveData.length - 1; idx >= 0; idx--) {
                                saveData[idx] = 0;
                            }
                            saveData[0] = 4;
                            saveData[1] = 6;
                            saveData[2] = 5;
                            saveData[3] = 1;
                            writeInt(hiScoreProp, saveData, 6);
                            saveData[16] = canvas.checksum(saveData, 16);
                            timeout = 1;
                            // The record store works on a copy so that a failed read leaves the
                            // defaults in saveData; only a result of 0 copies the bytes back.
                            byte[] copy = new byte[17];
                            for (int idx = copy.length - 1; idx >= 0; idx--) {
                                copy[idx] = saveData[idx];
                            }
                            // Pushes the splash as the frame to return to after loading: 196608 is
                            // (3 << 16) | 0, state 3, subState 0.
                            stateStack[stackDepth] = 196608;
                            stackDepth++;
                            waitTime = 100;
                            state = 100;
                            subState = 0;
                            timeout = canvas.recordStoreOp(1, copy);
                            // A positive result shows the corruption text in state 200 with (100,
                            // 0) pushed above the splash frame, so the chain runs message, then
                            // loading, then splash.
                            if (timeout > 0) {
                                canvas.initScreen(0, 0);
                                canvas.allocSprite(131072,
                                    canvas.allocText("Using default data", 20),
                                    24, 36);
                                canvas.allocSprite(131072,
                                    canvas.allocText("due to save data", 20),
                                    24, 48);
                                canvas.allocSprite(131072,
                                    canvas.allocText("corruption", 20),
                                    24, 60);
                                stateStack[stackDepth] = (state << 16) | subState;
                                stackDepth++;
                                // State 200 waits 10 frames, then 30 more, then for back or fire
                                // before popping.
                                pauseDelay = 10;
                                holdDelay = 30;
                                state = 200;
                            } else if (timeout == 0) {
                                for (int idx = 16; idx >= 0; idx--) {
                                    saveData[idx] = copy[idx];
                                }
                            }
                            System.gc();
                            break;
                        }
                }
                break;

            // state 3: splash screen
            case 3:
                switch (subState) {
                    case 0:
                        // Shows screen 318767104, which drawScreen paints from images[3], and sets
                        // a 2000 ms deadline; subState 1 only waits for it.
                        canvas.setScreen(318767104, true);
                        lastY = 0;
                        timeout = (int)System.currentTimeMillis() + 2000;
                        subState++;
                        break;
                    case 1:
                        break;
                    default:
                        break mainSwitch;
                }
                if ((int)System.currentTimeMillis() > timeout) {
                    state = 10;
                    subState = 0;
                }
                canvas.dirty = true;
                break;

            // state 5: return from pause
            case 5:
                // Pops the frame pushed at the end of update. A gameplay frame at subState 100 or
                // above (ball in play or bonus round) is pushed again and play opens on the pause
                // screen with Resume and Title commands; a loading frame in the middle of a read,
                // (100, 2), goes to subState 4, which restarts the current file.
                canvas.playSoundById(1);
                stackDepth--;
                state = (stateStack[stackDepth] >> 16) & 0xFFFF;
                subState = stateStack[stackDepth] & 0xFFFF;
                if (state == 20 && subState >= 100) {
                    canvas.removeCommand(canvas.pauseCommand);
                    canvas.removeCommand(canvas.helpCommand);
                    canvas.addCommand(canvas.resumeCommand);
                    canvas.addCommand(canvas.titleCommand);
                    stateStack[stackDepth] = (state << 16) | subState;
                    stackDepth++;
                    subState = 20;
                } else if (state == 100 && subState == 2) {
                    state = 100;
                    subState = 4;
                }
                phase = 0;
                canvas.dirty = true;
                System.gc();
                break;

            // state 10: title menu
            case 10:
                // The sound key flips bit 0 of saveData[3] and plays sound 2 + that bit; the same
                // bit chooses the title's SOUND (ON) or (OFF) text.
                if (timers[19] == 0 && (canvas.keysTriggered & 0x400) != 0) {
                    saveData[3] ^= 1;
                    canvas.playSoundById(2 + saveData[3]);
                }
                if (canvas.firedCommand == canvas.quitCommand) {
                    destroyApp(true);
                    canvas.firedCommand = null;
                }
                // Help pushes the title frame; when state 30 pops back to state 10 it adds Quit
                // and Help again.
                if (canvas.firedCommand == canvas.helpCommand) {
                    canvas.removeCommand(canvas.quitCommand);
                    canvas.removeCommand(canvas.helpCommand);
                    stateStack[stackDepth] = (state << 16) | subState;
                    stackDepth++;
                    state = 30;
                    subState = 0;
                    canvas.firedCommand = null;
                    break;
                }
                switch (subState) {
                    // load title image and stored high score
                    case 0:
                        // Frees images 1 and 2 before loading the title image into slot 5, then
                        // reads the stored high score from bytes 6..9; case 2 joins here without
                        // the reload.
                        canvas.images[1] = null;
                        canvas.images[2] = null;
                        System.gc();
                        canvas.images[5] = Image.createImage("/data/5.png");
                        highScore = readInt(saveData, 6);
                    // fall through
                    case 2:
                        canvas.initScreen(0, 1);
                        canvas.setScreen(301989888, true);
                        canvas.addCommand(canvas.quitCommand);
                        canvas.addCommand(canvas.helpCommand);
                        canvas.playSoundById(2 + saveData[3]);
                        subState = 1;
                        break;
                    case 1:
                        // Fire queues sound 2 and removes the menu commands; a saved game in
                        // progress (saveData[10], set when a ball is lost with lives left and
                        // cleared at game over) opens the continue box with Continue chosen,
                        // otherwise a new game is started.
                        if (keyFire) {
                            canvas.queueSound(2, 1, 3);
                            canvas.removeCommand(canvas.quitCommand);
                            canvas.removeCommand(canvas.helpCommand);
                            if (saveData[10] != 0) {
                                menuChoice = 0;
                                subState = 30;
                                break;
                            } else {
                                menuChoice = 1;
                                subState = 100;
                            }
                        }
                        break;
                    // continue/new game choice
                    case 30:
                        // menuChoice cycles between 0 and 1 in either direction; drawScreen
                        // highlights the chosen line.
                        if (keyUp) {
                            menuChoice--;
                            if (menuChoice < 0) {
                                menuChoice = 1;
                            }
                            break;
                        } else if (keyDown) {
                            menuChoice = (menuChoice + 1) % 2;
                            break;
                        } else if (keyFire) {
                            subState = 100;
                            break;
                        }
                        break;
                    // start the game once the start sound is done
                    case 100:
                        // Waits until canvas.canPlaySound(0, 2) is true, then enters gameplay at
                        // subState 2, which restores lives, extra balls and score from saveData,
                        // or at 0 for a fresh game.
                        if (canvas.canPlaySound(0, 2)) {
                            if (menuChoice == 0) {
                                state = 20;
                                subState = 2;
                            } else {
                                state = 20;
                                subState = 0;
                            }
                            canvas.images[5] = null;
                            System.gc();
                            canvas.addCommand(canvas.pauseCommand);
                            canvas.addCommand(canvas.helpCommand);
                        }
                        break;
                }
                canvas.dirty = true;
                break;

            // state 20: gameplay
            case 20:
                {
                    if (timers[19] == 0 && (canvas.keysTriggered & 0x400) != 0) {
                        saveData[3] ^= 1;
                        canvas.playSoundById(2 + saveData[3]);
                    }
                    // Pause pushes the play frame and switches to the pause screen at subState 20;
                    // Resume in subState 21 pops that frame.
                    if (canvas.firedCommand == canvas.pauseCommand) {
                        canvas.removeCommand(canvas.pauseCommand);
                        canvas.removeCommand(canvas.helpCommand);
                        canvas.addCommand(canvas.resumeCommand);
                        canvas.addCommand(canvas.titleCommand);
                        stateStack[stackDepth] = (state << 16) | subState;
                        stackDepth++;
                        subState = 20;
                        canvas.firedCommand = null;
                        break;
                    }
                    // Help pushes the play frame; when state 30 pops it, it opens the pause screen
                    // instead of returning straight into play.
                    if (canvas.firedCommand == canvas.helpCommand) {
                        canvas.setAllFlags(536870912);
                        canvas.playSoundById(4);
                        canvas.removeCommand(canvas.pauseCommand);
                        canvas.removeCommand(canvas.helpCommand);
                        stateStack[stackDepth] = (state << 16) | subState;
                        stackDepth++;
                        state = 30;
                        subState = 0;
                        canvas.firedCommand = null;
                        break;
                    }
                    // flippers can move while the ball waits in the launcher
                    if (10 <= subState && subState <= 13) {
                        for (int offset = 0; offset < lineCount; offset += 4) {
                            updateFlipper(offset);
                        }
                    }
                    // Only subStates 0, 1 and 2 leave this switch with a plain break, which runs
                    // the table setup after it; every other case ends with break mainSwitch and
                    // skips the setup, and case 15 falls through into case 100 in the same frame.
                    switch (subState) {
                        // new game (lives=3, score=0) / restore from save
                        case 0:
                        case 2:
                            // A fresh game gets 3 lives and score 0; a restored one reads lives
                            // from byte 11, extra balls from byte 4 and the score from bytes
                            // 12..15.
                            if (subState == 0) {
                                lives = 3;
                                extraBalls = 0;
                                score = 0;
                            } else {
                                lives = saveData[11];
                                extraBalls = saveData[4];
                                score = readInt(saveData, 12);
                            }
                            keyMaskA = 12310;
                            keyMaskB = 20556;
                            launchKey = 65568;
                            break;
                        // set up the next ball
                        case 1:
                            // Keeps lives and score and only runs the setup below for the next
                            // ball; subState 42 leads here.
                            break;
                        // launcher wait
                        case 10:
                            // Waits until a launch key (keysCurrent & 0x18101) is held; the
                            // flippers already respond through the loop above.
                            if ((canvas.keysCurrent & 0x18101) != 0) {
                                canvas.queueSound(17, 0, 1);
                                subState++;
                            }
                            break mainSwitch;
                        // pull the plunger while the key is held
                        case 11:
                            // Each held frame deepens the pull by one, up to 6, and moves the
                            // plunger sprite down; blastY grows before release is checked, so the
                            // pull saved in hitSide is 1..6.
                            if (blastY < 6) {
                                blastY++;
                                canvas.setSpritePos(79 - (spriteTable[124] & 0xFF) << 1, 102, 92 + blastY);
                            }
                            if ((canvas.keysCurrent & 0x18101) == 0) {
                                canvas.playSoundById(0);
                                hitSide = blastY;
                                subState++;
                            }
                            break mainSwitch;
                        // release the plunger
                        case 12:
                            // Resets the plunger sprite and lifts the ball sprite 3 px.
                            blastY = 0;
                            canvas.moveSprite(24, 0, -3);
                            canvas.setSpritePos(79 - (spriteTable[124] & 0xFF) << 1, 102, 92 + blastY);
                            canvas.queueSound(18, 1, 1);
                            subState = 13;
                            break mainSwitch;
                        // remove launcher sprites, set initial ball velocity
                        case 13:
                            canvas.freeSprite(79 - (spriteTable[120] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[124] & 0xFF) << 1);
                            canvas.freeSprite(24);
                            // The launch angle is 94 of 256, just past straight up (64) toward -x;
                            // speed is 6 px per frame per pull step, e.g. pull 3 gives 18, and
                            // pulls 4..6 are cut back to 18 by the speed clamp on the first
                            // in-play frame.
                            dirX = sinTable[158];
                            dirY = -sinTable[94];
                            speedX = dirX * (6 * hitSide);
                            speedY = dirY * (6 * hitSide);
                            // counter 3 gives two waiting frames in subState 15; play starts on
                            // the third.
                            counter = 3;
                            subState = 15;
                            break mainSwitch;
                        // short delay, then put the ball into play
                        case 15:
                            {
                                if (--counter > 0) {
                                    break mainSwitch;
                                }
                                subState = 100;
                                // Bit 8 with timers[5] = 5 holds the ball for one tick: in this
                                // same frame the tick brings timers[5] to 4, the hold test (at
                                // most 4) clears the bit, and movement starts on the next frame.
                                physicsFlags = 8;
                                timers[5] = 5;
                                canvas.setSprite(24, 393216, 0, ballXFixed >> 8, ballYFixed >> 8);
                                canvas.setSpriteLayer(24, 3);
                            }
                        // ball in play
                        case 100:
                            // At or below y 115 the view offset shakeY becomes 120 (lower half),
                            // above it 0. imageSet records the current half, whose board image
                            // paint shows, so a redraw is requested only on a change.
                            if (ballYFixed >> 8 < 115) {
                                if (canvas.imageSet != 0) {
                                    canvas.shakeY = 0;
                                    canvas.imageSet = 0;
                                    canvas.dirty = true;
                                }
                            } else if (canvas.imageSet == 0) {
                                canvas.shakeY = 120;
                                canvas.imageSet = 1;
                                canvas.dirty = true;
                            }
                            // tick timers 0..19
                            for (int idx = 19; idx >= 0; idx--) {
                                // Flooring at 0 lets later checks treat 0 as expired; timers
                                // 20..23 lie outside this loop and keep their values.
                                if (--timers[idx] < 0) {
                                    timers[idx] = 0;
                                }
                            }
                            // message sprites expire
                            if (timers[16] == 0) {
                                canvas.freeSprite(30);
                                canvas.freeSprite(28);
                                canvas.freeSprite(26);
                                // A message that showMessage queued while another was showing
                                // appears now, unpacked as id from bits 8..15, value from bits
                                // 0..7 and kind from bits 16..23.
                                if (pendingMessage != 0) {
                                    showMessage((pendingMessage >> 8) & 0xFF, pendingMessage & 0xFF, (pendingMessage >> 16) & 0xFF);
                                    pendingMessage = 0;
                                }
                            }
                            // screen shake
                            if (timers[6] == 0) {
                                // When the shake timer ends, shakeStep is set to minus shakeX;
                                // once shakeX is 0, ballFlags bit 1 clears and a new nudge is
                                // allowed.
                                canvas.shakeStep = (short)(-canvas.shakeX);
                                if (canvas.shakeX == 0) {
                                    ballFlags &= ~1;
                                } else {
                                    canvas.dirty = true;
                                }
                            } else {
                                canvas.shakeStep++;
                                canvas.dirty = true;
                            }
                            // nudge the table
                            if ((canvas.keysTriggered & launchKey) != 0 && (ballFlags & 0x1) == 0 && timers[7] == 0 && (physicsFlags & 0xE1) == 0) {
                                speedX -= 256;
                                normalize(speedX, speedY);
                                timers[6] = 2;
                                timers[7] = 17;
                                ballFlags |= 1;
                            }
                            // animPhase and animFlip toggle whenever canvas.frameDelay is 0 and
                            // drive the two-frame lamp and spinner animations below.
                            if (canvas.frameDelay == 0) {
                                animPhase ^= 1;
                                animFlip ^= 1;
                            }
                            // When timers[4] runs out and the ball is not on a path, lamps 3..7
                            // are shown at frame offset 0.
                            if (timers[4] == 0 && (physicsFlags & 2) == 0) {
                                for (int idx = 7; idx >= 3; idx--) {
                                    showLamp(idx, 0);
                                }
                            }
                            // lastHit and ignoreSeg hold off repeat hits; they reset when timers
                            // 14 and 15 run out.
                            if (timers[14] == 0) {
                                lastHit = -1;
                            }
                            if (timers[15] == 0) {
                                ignoreSeg = -1;
                            }
                            // timers 11 and 12 end the box holds (physicsFlags 0x40 and 0x80) and
                            // remove their lamps; during their last 20 frames the lamp's sprite
                            // flag is set to -1 on each frame.
                            if (timers[11] == 0) {
                                canvas.freeSprite(79 - (spriteTable[212] & 0xFF) << 1);
                                physicsFlags &= ~0x40;
                            } else if (timers[11] <= 20) {
                                canvas.setSpriteFlag(79 - (spriteTable[212] & 0xFF) << 1, -1);
                            }
                            if (timers[12] == 0) {
                                canvas.freeSprite(79 - (spriteTable[216] & 0xFF) << 1);
                                physicsFlags &= ~0x80;
                            } else if (timers[12] <= 20) {
                                canvas.setSpriteFlag(79 - (spriteTable[216] & 0xFF) << 1, -1);
                            }
                            // double-score ball blinks before it expires
                            if (timers[9] == 0) {
                                canvas.setSpriteFrame(24, 0);
                            } else if (timers[9] < 20) {
                                if (timers[9] % 2 == 0) {
                                    canvas.setSpriteFrame(24, 0);
                                } else {
                                    canvas.setSpriteFrame(24, 4);
                                }
                            }
                            // The end of timers[18] clears bit 28, the flipper scoring set by reel
                            // prize 7.
                            if (timers[18] == 0) {
                                stageFlags &= 0xefffffff;
                            }
                            // all three gate lamps lit: blink, then reset
                            if ((stageFlags & 0x7000) == 28672 && timers[17] % 2 == 0) {
                                canvas.setSpriteFlag(79 - (spriteTable[120] & 0xFF) << 1, -1);
                                canvas.setSpriteFlag(79 - (spriteTable[124] & 0xFF) << 1, -1);
                                canvas.setSpriteFlag(79 - (spriteTable[128] & 0xFF) << 1, -1);
                                // The blink runs on even timers[17] values; the stage raise
                                // further down sets timers[17] to 10, and when it reaches 0 the
                                // three gate lamps are removed and bits 12..14 clear.
                                if (timers[17] == 0) {
                                    canvas.freeSprite(79 - (spriteTable[120] & 0xFF) << 1);
                                    canvas.freeSprite(79 - (spriteTable[124] & 0xFF) << 1);
                                    canvas.freeSprite(79 - (spriteTable[128] & 0xFF) << 1);
                                    stageFlags &= ~0x7000;
                                }
                            }
                            // After the third target, timers[13] is the bumper bonus window;
                            // during its last 20 frames sprite 72 alternates frames 88 and 99, and
                            // at 0 the target lamps go and the count restarts.
                            if (targetsHit == 3) {
                                if (timers[13] == 0) {
                                    for (int idx = 0; idx < 3; idx++) {
                                        canvas.freeSprite(79 - (spriteTable[19 + idx << 2] & 0xFF) << 1);
                                    }
                                    canvas.setSpriteFrame(79 - (spriteTable[72] & 0xFF) << 1, 88);
                                    targetsHit = 0;
                                } else if (timers[13] < 20) {
                                    canvas.setSpriteFrame(79 - (spriteTable[72] & 0xFF) << 1, 88 + 11 * (timers[13] % 2));
                                }
                            }
                            // When the award window in timers[10] ends, the mask 0xfdfe7fff clears
                            // bits 15, 16 and 25 and their lamps reset.
                            if ((stageFlags & 0x2000000) != 0 && timers[10] == 0) {
                                stageFlags &= 0xfdfe7fff;
                                showLamp(35, 0);
                                showLamp(36, 0);
                                canvas.freeSprite(79 - (spriteTable[176] & 0xFF) << 1);
                                canvas.freeSprite(79 - (spriteTable[180] & 0xFF) << 1);
                                canvas.freeSprite(79 - (spriteTable[184] & 0xFF) << 1);
                            }
                            // Each bonus window timers[0..3] removes its lamp, whose number is
                            // spriteIds[2 + slot], while it is at 0.
                            for (int idx = 3; idx >= 0; idx--) {
                                if (timers[idx] == 0) {
                                    canvas.freeSprite(79 - (spriteTable[spriteIds[2 + idx] << 2] & 0xFF) << 1);
                                }
                            }
                            // save old position for collision tests
                            timeout = ballXFixed;
                            lastY = ballYFixed;
                            // speed clamp
                            if (isqrt((speedX >> 8) * (speedX >> 8) + (speedY >> 8) * (speedY >> 8) << 8) > 4608) {
                                speedX = dirX * 18;
                                speedY = dirY * 18;
                            }
                            if ((physicsFlags & 2) != 0) {
                                // ball follows a fixed path
                                ballXFixed += speedX;
                                ballYFixed += speedY;
                                // resetSegment set timers[5] to the frames needed to reach the
                                // next point; when it runs out the ball snaps exactly onto that
                                // point, so rounding in the steps does not build up. After the
                                // last point the path bit clears.
                                if (timers[5] <= 0) {
                                    ballXFixed = paths[pathId][pathIndex] << 8;
                                    ballYFixed = paths[pathId][pathIndex + 1] << 8;
                                    pathIndex += 2;
                                    if (paths[pathId].length > pathIndex) {
                                        resetSegment();
                                    } else {
                                        physicsFlags &= ~2;
                                        // Finishing path 0 lights lamp 11 + pathStep, lamp 2 from
                                        // the fourth run, restarts the lamp refresh timer, counts
                                        // dropCount up to 255, pays through upgradeTimer(0, 20)
                                        // and reopens window 0 for 50 frames unless it was just
                                        // closed; other paths feed windows 2 and 3.
                                        if (pathId == 0) {
                                            if (pathStep >= 0) {
                                                showLamp(11 + pathStep, 0);
                                            }
                                            if (++pathStep >= 4) {
                                                showLamp(2, 0);
                                            }
                                            timers[4] = 20;
                                            if (dropCount < 255) {
                                                dropCount++;
                                            }
                                            upgradeTimer(0, 20);
                                            if (lastBonus != 0) {
                                                timers[0] = 50;
                                            }
                                        } else {
                                            upgradeTimer(2, 22);
                                            upgradeTimer(3, 23);
                                        }
                                    }
                                }
                            } else if ((physicsFlags & 0xC) != 0) {
                                if (timers[5] <= 4) {
                                    if ((physicsFlags & 4) != 0) {
                                        canvas.queueSound(21, 1, 1);
                                    }
                                    physicsFlags &= ~0xC;
                                    ballFlags &= ~1;
                                }
                            } else if ((physicsFlags & 0x10) != 0) {
                                if (timers[5] == 10) {
                                    canvas.setSpriteFlag(24, 268435456);
                                } else if (timers[5] == 0) {
                                    physicsFlags &= ~0x10;
                                    canvas.queueSound(21, 1, 1);
                                }
                            } else if ((physicsFlags & 0xE0) == 0) {
                                // When timers[5] is 0, bits 16..23 of physicsFlags clear before
                                // the move.
                                if (timers[5] <= 0) {
                                    physicsFlags &= ~0xFF0000;
                                }
                                ballXFixed += speedX;
                                if ((physicsFlags & 1) == 0) {
                                    // free flight with gravity
                                    ballYFixed += speedY;
                                    // Gravity adds 240, about 0.94 px per frame, to the downward
                                    // speed each frame, and normalize rebuilds dirX, dirY from the
                                    // new velocity.
                                    speedY += 240;
                                    normalize(speedX, speedY);
                                } else {
                                    // rolling along a line
                                    ballYFixed = -((lineY1 - lineY2) * (lineX1 - (ballXFixed >> 8))) / (lineX1 - lineX2) + lineY1 << 8;
                                    speedX += 65 * dirX >> 8;
                                    speedY += 65 * dirY >> 8;
                                    tempDist = ballXFixed - offsetX >> 8;
                                    boolean outOfWall = false;
                                    if (dirX < 0) {
                                        if (tempDist < lineX1) {
                                            outOfWall = true;
                                        }
                                    } else if (lineX2 < tempDist) {
                                        outOfWall = true;
                                    }
                                    if (outOfWall) {
                                        physicsFlags &= ~1;
                                        hitSegment = -1;
                                    }
                                }
                            }
                            // flipper collision
                            hitFlag = 0;
                            index = 0;
                            while (index < lineCount) {
                                // prevFlipperPos keeps the position from before updateFlipper, so a
                                // difference from flipperData[index + 2] afterwards means the
                                // flipper moved this frame.
                                prevFlipperPos = flipperData[index + 2];
                                hitFlag |= updateFlipper(index);
                                // A flipper is tested only when the ball's cell enabled it in
                                // hitMask, which is rebuilt further down so this reads the
                                // previous frame's mask, and not during the launch delay (subState
                                // 15), with physicsFlags 0x10000 set, or right after it struck the
                                // ball.
                                if ((hitMask & 1 << index / 4) != 0 && subState != 15 && (physicsFlags & 0x10000) == 0 && ignoreSeg != index) {
                                    // flipBase picks the flipper's current half, rest or raised,
                                    // in segData; segBase below picks the half it had before this
                                    // frame.
                                    flipBase = (index / 4 * 2 + flipperData[index + 2]) * 12;
                                    int angle = computeAngle(dirX, dirY);
                                    // ball edge offsets perpendicular to the direction of travel
                                    flipOffsets[0] = sinTable[((angle + 64) & 0xFF) + 64] * 2;
                                    flipOffsets[1] = -sinTable[(angle + 64) & 0xFF] * 2;
                                    flipOffsets[2] = sinTable[((angle + 192) & 0xFF) + 64] * 2;
                                    flipOffsets[3] = -sinTable[(angle + 192) & 0xFF] * 2;
                                    // offsetX and offsetY put each ray end 2 px ahead of the ball;
                                    // a ray runs from the old position plus a side offset to the
                                    // new position plus the same side offset and that lead.
                                    // subIndex takes only 0 and 2, so there is one ray per side.
                                    offsetX = dirX * 2;
                                    offsetY = dirY * 2;
                                    hitSide = 0;
                                    if (prevFlipperPos != flipperData[index + 2]) {
                                        // flipper moved this frame
                                        if (hitSegment == index) {
                                            physicsFlags &= ~0xE1;
                                            hitSegment = -1;
                                        }
                                        segBase = (index / 4 * 2 + prevFlipperPos) * 12;
                                        subIndex = 0;
                                        // Keeps searching while the ball is on the swept side, at
                                        // either its old or its new position. A rising flipper
                                        // (prevFlipperPos 0) is tested against the rest half's lower
                                        // edge (points 4..7). A falling one is tested against the
                                        // raised half's upper edge (points 0..3).
                                        while (subIndex < 3 && (prevFlipperPos == 0
                                                ? (segData[segBase + 6] - segData[segBase + 4]) * ((lastY >> 8) - segData[segBase + 5])
                                                - (segData[segBase + 7] - segData[segBase + 5]) * ((timeout >> 8) - segData[segBase + 4]) < 0
                                                || (segData[segBase + 6] - segData[segBase + 4]) * ((ballYFixed >> 8) - segData[segBase + 5])
                                                - (segData[segBase + 7] - segData[segBase + 5]) * ((ballXFixed >> 8) - segData[segBase + 4]) < 0
                                                : (segData[segBase + 2] - segData[segBase + 0]) * ((lastY >> 8) - segData[segBase + 1])
                                                - (segData[segBase + 3] - segData[segBase + 1]) * ((timeout >> 8) - segData[segBase + 0]) >= 0
                                                || (segData[segBase + 2] - segData[segBase + 0]) * ((ballYFixed >> 8) - segData[segBase + 1])
                                                - (segData[segBase + 3] - segData[segBase + 1]) * ((ballXFixed >> 8) - segData[segBase + 0]) >= 0)) {
                                            // tempDist is the strike speed, 4608 or 18 px per
                                            // frame, lowered to 1024 (4 px) near the pivot further
                                            // on.
                                            int hitKind = 0;
                                            tempDist = 4608;
                                            // A rising flipper counts a ball already sitting on it
                                            // as hit kind 3 when its x is at or past point 0 (even
                                            // types) or at or before point 2 (odd types) and it
                                            // lies within 1920/256 = 7.5 px of the upper edge
                                            // line, measured with the edge's unit normal; the
                                            // absolute value lets either side count.
                                            if (prevFlipperPos == 0) {
                                                boolean edgeInRange = false;
                                                if ((flipperData[index + 1] & 0x1) == 0) {
                                                    if (segData[segBase + 0] <= ballXFixed >> 8) {
                                                        edgeInRange = true;
                                                    }
                                                } else if (ballXFixed >> 8 <= segData[segBase + 2]) {
                                                    edgeInRange = true;
                                                }
                                                if (edgeInRange) {
                                                    int dx = (ballXFixed >> 8) - segData[segBase + 0];
                                                    int dy = (ballYFixed >> 8) - segData[segBase + 1];
                                                    dotProduct = dx * unitVectors[segData[segBase + 8] << 1] + dy * unitVectors[(segData[segBase + 8] << 1) + 1];
                                                    if (dotProduct < 0) {
                                                        dotProduct = -dotProduct;
                                                    }
                                                    if (dotProduct <= 1920) {
                                                        hitKind = 3;
                                                        hitBase = segBase;
                                                    }
                                                }
                                            }
                                            if (hitKind == 0) {
                                                int sx = timeout + flipOffsets[subIndex];
                                                int sy = lastY + flipOffsets[subIndex + 1];
                                                // check both flipper positions: 1=upper edge, 2=lower edge
                                                hitBase = segBase;
                                                for (int pass = 2; pass > 0; pass--) {
                                                    // A ball that started on the non-negative side of
                                                    // the upper edge tests only that edge; otherwise the
                                                    // upper edge needs motion against normal 8 and the
                                                    // lower edge motion against normal 9. The first
                                                    // crossing ends the two passes.
                                                    if ((segData[hitBase + 2] - segData[hitBase + 0]) * ((lastY >> 8) - segData[hitBase + 1]) - (segData[hitBase + 3] - segData[hitBase + 1]) * ((timeout >> 8) - segData[hitBase + 0]) >= 0) {
                                                        dotProduct = -dirX * unitVectors[segData[hitBase + 8] << 1] + -dirY * unitVectors[(segData[hitBase + 8] << 1) + 1];
                                                        if (segmentsIntersect(sx, sy, sx + (ballXFixed - timeout) + offsetX, sy + (ballYFixed - lastY) + offsetY, segData[hitBase + 0], segData[hitBase + 1], segData[hitBase + 2], segData[hitBase + 3], hitPoint)) {
                                                            hitKind = 1;
                                                            break;
                                                        }
                                                    } else {
                                                        dotProduct = -dirX * unitVectors[segData[hitBase + 8] << 1] + -dirY * unitVectors[(segData[hitBase + 8] << 1) + 1];
                                                        if (dotProduct > 0) {
                                                            if (segmentsIntersect(sx, sy, sx + (ballXFixed - timeout) + offsetX, sy + (ballYFixed - lastY) + offsetY, segData[hitBase + 0], segData[hitBase + 1], segData[hitBase + 2], segData[hitBase + 3], hitPoint)) {
                                                                hitKind = 1;
                                                                break;
                                                            }
                                                        } else {
                                                            dotProduct = -dirX * unitVectors[segData[hitBase + 9] << 1] + -dirY * unitVectors[(segData[hitBase + 9] << 1) + 1];
                                                            if (dotProduct > 0 && segmentsIntersect(sx, sy, sx + (ballXFixed - timeout) + offsetX, sy + (ballYFixed - lastY) + offsetY, segData[hitBase + 4], segData[hitBase + 5], segData[hitBase + 6], segData[hitBase + 7], hitPoint)) {
                                                                hitKind = 2;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    hitBase = flipBase;
                                                }
                                            }
                                            // bounce response
                                            if (hitKind != 0) {
                                                // Kind 3 sets the ball 2 px above the current upper
                                                // edge in y and launches it at an angle from its
                                                // distance to point 0 of the old half: 64 (straight
                                                // up) minus the distance for even types, plus it for
                                                // odd. Example: distance 10 on an even type gives
                                                // 54, tilted toward +x; distance 20 gives 44, then
                                                // 48 after the 110% step.
                                                if (hitKind == 3) {
                                                    ballYFixed = (segData[flipBase + 3] - segData[flipBase + 1]) * ((ballXFixed >> 8) - segData[flipBase + 0]) / (segData[flipBase + 2] - segData[flipBase + 0]) + segData[flipBase + 1] - 2 << 8;
                                                    // isqrt of a squared pixel distance is 16 times the
                                                    // distance, so >> 4 leaves whole pixels.
                                                    int dist = isqrt(((ballXFixed >> 8) - segData[segBase + 0]) * ((ballXFixed >> 8) - segData[segBase + 0]) + ((ballYFixed >> 8) - segData[segBase + 1]) * ((ballYFixed >> 8) - segData[segBase + 1])) >> 4;
                                                    // launch angle depends on where the ball sits on the flipper
                                                    if ((flipperData[index + 1] & 0x1) == 0) {
                                                        tempValue = 64 - dist;
                                                    } else {
                                                        tempValue = 64 + dist;
                                                    }
                                                    if (dist > 17) {
                                                        tempValue = tempValue * 110 / 100;
                                                    }
                                                    dirX = sinTable[(tempValue & 0xFF) + 64];
                                                    dirY = -sinTable[tempValue & 0xFF];
                                                } else {
                                                    // Kinds 1 and 2 move the ball back to the crossing
                                                    // point less its ray offset, or to its old position
                                                    // if the lines were parallel; the new direction is
                                                    // perpendicular to the pivot-to-ball angle, a
                                                    // quarter turn on for even types and three quarters
                                                    // for odd.
                                                    if (hitPoint[0] != -10000) {
                                                        ballXFixed = (hitPoint[0] << 8) - (flipOffsets[subIndex] + offsetX);
                                                        ballYFixed = (hitPoint[1] << 8) - (flipOffsets[subIndex + 1] + offsetY);
                                                    } else {
                                                        ballXFixed = timeout;
                                                        ballYFixed = lastY;
                                                    }
                                                    int pivotAngle = computeAngle((ballXFixed >> 8) - segData[hitBase + 10], (ballYFixed >> 8) - segData[hitBase + 11]);
                                                    if ((flipperData[index + 1] & 0x1) == 0) {
                                                        dirX = sinTable[((pivotAngle + 64) & 0xFF) + 64];
                                                        dirY = -sinTable[(pivotAngle + 64) & 0xFF];
                                                        // near the pivot: use a vertical direction
                                                        if (pivotAngle < 98) {
                                                            dirX = 0;
                                                            dirY = (hitKind == 1) ? -256 : 256;
                                                        }
                                                    } else {
                                                        dirX = sinTable[((pivotAngle + 192) & 0xFF) + 64];
                                                        dirY = -sinTable[(pivotAngle + 192) & 0xFF];
                                                        // near the pivot: use a vertical direction
                                                        if (pivotAngle < 30) {
                                                            dirX = 0;
                                                            dirY = (hitKind == 1) ? -256 : 256;
                                                        }
                                                    }
                                                }
                                                // weaker bounce close to the pivot
                                                tempValue = ((ballXFixed >> 8) - segData[hitBase + 10]) * ((ballXFixed >> 8) - segData[hitBase + 10]) + ((ballYFixed >> 8) - segData[hitBase + 11]) * ((ballYFixed >> 8) - segData[hitBase + 11]);
                                                // tempValue is the squared pixel distance to the
                                                // pivot, so under 50 means within about 7 px.
                                                if (tempValue < 50) {
                                                    tempDist = 1024;
                                                }
                                            }
                                            // Any ray hit above ends the search with hitSide set
                                            // to the hit kind.
                                            if (hitKind > 0) {
                                                hitSide = hitKind;
                                                break;
                                            }
                                            // No ray crossed an edge, so the ball's side point is
                                            // checked against the wedge the flipper swept this
                                            // frame, bounded by one half's upper edge and the
                                            // other's lower edge, swapped when it falls. Outside
                                            // the wedge the next ray is tried; inside, the ball is
                                            // put back on the edge that pushed it.
                                            int flipA = flipBase;
                                            int segA = segBase;
                                            if (prevFlipperPos > flipperData[index + 2]) {
                                                flipA = segBase;
                                                segA = flipBase;
                                            }
                                            int sx = timeout + flipOffsets[subIndex];
                                            int sy = lastY + flipOffsets[subIndex + 1];
                                            // is the ball inside the area swept by the flipper?
                                            if (!isBetweenEdges(sx + (ballXFixed - timeout), sy + (ballYFixed - lastY), segData[flipA + 0], segData[flipA + 1], segData[flipA + 2], segData[flipA + 3], segData[segA + 4], segData[segA + 5], segData[segA + 6], segData[segA + 7])) {
                                                subIndex += 2;
                                                continue;
                                            }
                                            // Rising: a ball that began on the negative side of
                                            // the old upper edge goes onto the new upper edge
                                            // (side 1), otherwise onto the old lower edge (side
                                            // 2); falling mirrors this with the old lower edge.
                                            // Side 1 sets y 2 px less than the edge and takes
                                            // normal 8, side 2 sets it 2 px more and takes normal
                                            // 9.
                                            if (prevFlipperPos < flipperData[index + 2]) {
                                                if ((segData[segBase + 2] - segData[segBase + 0]) * ((lastY >> 8) - segData[segBase + 1]) - (segData[segBase + 3] - segData[segBase + 1]) * ((timeout >> 8) - segData[segBase + 0]) < 0) {
                                                    hitSide = 1;
                                                    hitBase = flipBase;
                                                } else {
                                                    hitSide = 2;
                                                    hitBase = segBase;
                                                }
                                            } else if ((segData[segBase + 6] - segData[segBase + 4]) * ((lastY >> 8) - segData[segBase + 5]) - (segData[segBase + 7] - segData[segBase + 5]) * ((timeout >> 8) - segData[segBase + 4]) >= 0) {
                                                hitSide = 2;
                                                hitBase = flipBase;
                                            } else {
                                                hitSide = 1;
                                                hitBase = segBase;
                                            }
                                            if (hitSide == 1) {
                                                ballYFixed = (segData[hitBase + 3] - segData[hitBase + 1]) * ((ballXFixed >> 8) - segData[hitBase + 0]) / (segData[hitBase + 2] - segData[hitBase + 0]) + segData[hitBase + 1] - 2 << 8;
                                                hitBase += 8;
                                            } else {
                                                ballYFixed = (segData[hitBase + 7] - segData[hitBase + 5]) * ((ballXFixed >> 8) - segData[hitBase + 4]) / (segData[hitBase + 6] - segData[hitBase + 4]) + segData[hitBase + 5] + 2 << 8;
                                                hitBase += 9;
                                            }
                                            dirX = unitVectors[segData[hitBase] << 1];
                                            dirY = unitVectors[(segData[hitBase] << 1) + 1];
                                            break;
                                        }
                                        // apply bounce impulse
                                        if (hitSide != 0) {
                                            // A rising flipper strikes with side 1 or 3 and a
                                            // falling one with side 2: the ball gets tempDist
                                            // speed along the new direction, a sound, and
                                            // ignoreSeg for 4 frames. The other pairs only carry
                                            // it along at 3 px per frame.
                                            boolean pass = false;
                                            if (prevFlipperPos < flipperData[index + 2]) {
                                                if (hitSide % 2 == 0) {
                                                    pass = true;
                                                }
                                            } else if (hitSide % 2 != 0) {
                                                pass = true;
                                            }
                                            if (!pass) {
                                                speedX = tempDist * dirX >> 8;
                                                speedY = tempDist * dirY >> 8;
                                                physicsFlags &= ~1;
                                                canvas.queueSound(1, 1, 0);
                                                ignoreSeg = index;
                                                timers[15] = 4;
                                            } else {
                                                speedX = dirX * 3;
                                                speedY = dirY * 3;
                                            }
                                            physicsFlags &= ~1;
                                        }
                                    } else {
                                        // flipper at rest: test its edges as walls
                                        bounceIndex = 2;
                                        // bounceIndex 2 tests the lower edge (points 4..7, normal
                                        // slot 9) and 0 the upper edge (points 0..3, normal slot
                                        // 8), each only when the ball moves against that normal;
                                        // dotProduct is then cut to 256 scale for the reflection.
                                        while (bounceIndex >= 0 && hitSide == 0) {
                                            int normalSlot = 8 + (bounceIndex >> 1);
                                            dotProduct = -dirX * unitVectors[segData[flipBase + normalSlot] << 1] + -dirY * unitVectors[(segData[flipBase + normalSlot] << 1) + 1];
                                            if (dotProduct > 0) {
                                                dotProduct >>= 8;
                                                subIndex = 0;
                                                while (subIndex < 3) {
                                                    int sx = timeout + flipOffsets[subIndex];
                                                    int sy = lastY + flipOffsets[subIndex + 1];
                                                    if (segmentsIntersect(sx, sy, sx + (ballXFixed - timeout) + offsetX, sy + (ballYFixed - lastY) + offsetY, segData[flipBase + (bounceIndex << 1) + 0], segData[flipBase + (bounceIndex << 1) + 1], segData[flipBase + (bounceIndex << 1) + 2], segData[flipBase + (bounceIndex << 1) + 3], hitPoint)) {
                                                        if (hitPoint[0] != -10000) {
                                                            ballXFixed = (hitPoint[0] << 8) - (flipOffsets[subIndex] + offsetX);
                                                            ballYFixed = (hitPoint[1] << 8) - (flipOffsets[subIndex + 1] + offsetY);
                                                        } else {
                                                            ballXFixed = timeout;
                                                            ballYFixed = lastY;
                                                        }
                                                        // The bounce keeps 112/256, about 44%, of the speed;
                                                        // isqrt here gives 256 times the speed in pixels, so
                                                        // hitScale ≤ 360 means under about 1.4 px per frame.
                                                        int hitScale = isqrt((speedX >> 8) * (speedX >> 8) + (speedY >> 8) * (speedY >> 8) << 8) * 112 >> 8;
                                                        byte bounceDir = spriteIds[68 + segData[flipBase + normalSlot]];
                                                        // A slow ball on an edge with a rolling direction is
                                                        // caught: if the flipper is raised and the ball
                                                        // already rolls on a line, it is wedged where that
                                                        // line crosses this edge moved 2 px out (bit 0x20);
                                                        // otherwise it starts rolling on the edge moved 2 px
                                                        // out. Either way it then moves at 1 px per frame.
                                                        if (hitScale <= 360 && bounceDir != -1) {
                                                            // slow ball: start rolling along the flipper
                                                            if (flipperData[index + 2] != 0 && (physicsFlags & 0x1) != 0) {
                                                                int nx = unitVectors[segData[flipBase + 8] << 1] * 2 >> 8;
                                                                tempValue = unitVectors[(segData[flipBase + 8] << 1) + 1] * 2 >> 8;
                                                                segmentsIntersect(segData[flipBase + 0] + nx << 8, segData[flipBase + 1] + tempValue << 8,
                                                                        segData[flipBase + 2] + nx << 8,
                                                                        segData[flipBase + 3] + tempValue << 8, lineX1, lineY1, lineX2, lineY2, hitPoint);
                                                                ballXFixed = hitPoint[0] << 8;
                                                                ballYFixed = hitPoint[1] << 8;
                                                                physicsFlags |= 0x20;
                                                            } else {
                                                                dirX = unitVectors[bounceDir << 1];
                                                                dirY = unitVectors[(bounceDir << 1) + 1];
                                                                physicsFlags |= 1;
                                                                int nx = unitVectors[segData[flipBase + 8] << 1] * 2 >> 8;
                                                                tempValue = unitVectors[(segData[flipBase + 8] << 1) + 1] * 2 >> 8;
                                                                lineX1 = segData[flipBase + 0] + nx;
                                                                lineY1 = segData[flipBase + 1] + tempValue;
                                                                lineX2 = segData[flipBase + 2] + nx;
                                                                lineY2 = segData[flipBase + 3] + tempValue;
                                                                ballYFixed = -((lineY1 - lineY2) * (lineX1 - (ballXFixed >> 8))) / (lineX1 - lineX2) + lineY1
                                                                        << 8;
                                                            }
                                                            hitSegment = index;
                                                            hitScale = 256;
                                                        } else {
                                                            // Reflection: dotProduct is -d·n in 256 scale, so n
                                                            // * dot >> 7 adds 2(-d·n)n to d. Example: d (0, 256)
                                                            // against n (0, -256) gives dot 256, term -512 and
                                                            // result (0, -256), straight back.
                                                            normalize((unitVectors[segData[flipBase + normalSlot] << 1] * dotProduct >> 7) + dirX,
                                                                    (unitVectors[(segData[flipBase + normalSlot] << 1) + 1] * dotProduct >> 7) + dirY);
                                                            // Sides 7 and 8 only mark a hit on a resting flipper
                                                            // so the flipper loop stops.
                                                            hitSide = 7 + (bounceIndex >> 1);
                                                            physicsFlags &= ~1;
                                                        }
                                                        speedX = dirX * hitScale >> 8;
                                                        speedY = dirY * hitScale >> 8;
                                                        break;
                                                    }
                                                    subIndex += 2;
                                                }
                                            }
                                            bounceIndex -= 2;
                                        }
                                    }
                                    if (hitSide != 0) {
                                        break;
                                    }
                                }
                                index += 4;
                            }
                            // With bit 28 set by reel prize 7, any flipper moving this frame pays
                            // 500 points.
                            if (hitFlag != 0 && (stageFlags & 0x10000000) != 0) {
                                addScore(500);
                            }
                            // table wall collision
                            if ((physicsFlags & 2) == 0) {
                                int angle = computeAngle(dirX, dirY);
                                flipOffsets[0] = sinTable[((angle + 64) & 0xFF) + 64] * 2;
                                flipOffsets[1] = -sinTable[(angle + 64) & 0xFF] * 2;
                                flipOffsets[2] = sinTable[((angle + 192) & 0xFF) + 64] * 2;
                                flipOffsets[3] = -sinTable[(angle + 192) & 0xFF] * 2;
                                offsetX = dirX * 2;
                                offsetY = dirY * 2;
                                subIndex = 0;
                                while (subIndex < 3) {
                                    int sx = timeout + flipOffsets[subIndex];
                                    int sy = lastY + flipOffsets[subIndex + 1];
                                    toCell(hitPoint, ballXFixed + flipOffsets[subIndex] + offsetX >> 8, ballYFixed + flipOffsets[subIndex + 1] + offsetY >> 8);
                                    cellCurrent = cellTable[(hitPoint[1] << 1) + hitPoint[0]];
                                    // Records are six shorts; cellIdx walks back from the last
                                    // record in the cell.
                                    int cellIdx = cellCurrent.length - 6;
                                    while (cellIdx >= 0) {
                                        dotProduct = -dirX * unitVectors[cellCurrent[cellIdx + 5] << 1] + -dirY * unitVectors[(cellCurrent[cellIdx + 5] << 1) + 1];
                                        if (dotProduct <= 0 || !segmentsIntersect(sx, sy, sx + (ballXFixed - timeout) + offsetX, sy + (ballYFixed - lastY) + offsetY, cellCurrent[cellIdx + 1],
                                                cellCurrent[cellIdx + 2], cellCurrent[cellIdx + 3], cellCurrent[cellIdx + 4], hitPoint)) {
                                            cellIdx -= 6;
                                            continue;
                                        }
                                        // The bounce speed is the old speed times the wall's
                                        // factor over 16, e.g. a factor of 12 keeps 75%.
                                        int hitScale = isqrt((speedX >> 8) * (speedX >> 8) + (speedY >> 8) * (speedY >> 8) << 8) * (cellCurrent[cellIdx + 0] & 0xFF)
                                                >> 4;
                                        if (hitPoint[0] != -10000) {
                                            ballXFixed = (hitPoint[0] << 8) - (flipOffsets[subIndex] + offsetX);
                                            ballYFixed = (hitPoint[1] << 8) - (flipOffsets[subIndex + 1] + offsetY);
                                        } else {
                                            ballXFixed = timeout;
                                            ballYFixed = lastY;
                                        }
                                        // A ball rolling on a flipper that meets a wall is wedged
                                        // where the wall, moved 2 px along its normal, crosses the
                                        // rolling line, and held there by bit 0x20.
                                        if (hitSegment != -1) {
                                            int nx = unitVectors[cellCurrent[cellIdx + 5] << 1] * 2 >> 8;
                                            tempValue = unitVectors[(cellCurrent[cellIdx + 5] << 1) + 1] * 2 >> 8;
                                            segmentsIntersect(cellCurrent[cellIdx + 1] + nx << 8, cellCurrent[cellIdx + 2] + tempValue << 8, cellCurrent[cellIdx + 3] + nx << 8,
                                                    cellCurrent[cellIdx + 4] + tempValue << 8, lineX1, lineY1, lineX2, lineY2, hitPoint);
                                            ballXFixed = hitPoint[0] << 8;
                                            ballYFixed = hitPoint[1] << 8;
                                            physicsFlags |= 0x20;
                                        } else {
                                            byte bounceDir = spriteIds[68 + cellCurrent[cellIdx + 5]];
                                            // A ball under 360 (about 1.4 px per frame) on a wall
                                            // with a rolling direction starts rolling along the
                                            // wall moved 2 px out, at 1 px per frame; faster balls
                                            // reflect about the normal.
                                            if (hitScale < 360 && bounceDir != -1) {
                                                // slow ball: start rolling along the wall
                                                dirX = unitVectors[bounceDir << 1];
                                                dirY = unitVectors[(bounceDir << 1) + 1];
                                                physicsFlags |= 1;
                                                int nx = unitVectors[cellCurrent[cellIdx + 5] << 1] * 2 >> 8;
                                                tempValue = unitVectors[(cellCurrent[cellIdx + 5] << 1) + 1] * 2 >> 8;
                                                lineX1 = cellCurrent[cellIdx + 1] + nx;
                                                lineY1 = cellCurrent[cellIdx + 2] + tempValue;
                                                lineX2 = cellCurrent[cellIdx + 3] + nx;
                                                lineY2 = cellCurrent[cellIdx + 4] + tempValue;
                                                ballYFixed = -(lineY1 - lineY2) * (lineX1 - (ballXFixed >> 8)) / (lineX1 - lineX2) + lineY1 << 8;
                                                hitScale = 256;
                                            } else {
                                                dotProduct >>= 8;
                                                normalize((unitVectors[cellCurrent[cellIdx + 5] << 1] * dotProduct >> 7) + dirX,
                                                        (unitVectors[(cellCurrent[cellIdx + 5] << 1) + 1] * dotProduct >> 7) + dirY);
                                            }
                                        }
                                        speedX = dirX * hitScale >> 8;
                                        speedY = dirY * hitScale >> 8;
                                        // A high byte in the wall's first short names a lamp, its
                                        // value minus 1, shown on impact with a sound.
                                        if ((cellCurrent[cellIdx] & 0xFF00) != 0) {
                                            showLamp((cellCurrent[cellIdx] >> 8 & 0xFF) - 1, 0);
                                            canvas.queueSound(1, 1, 1);
                                        }
                                        // One wall hit per frame: subIndex 3 ends the ray loop,
                                        // and ignoreSeg clears so flippers are tested again.
                                        ignoreSeg = -1;
                                        subIndex = 3;
                                        break;
                                    }
                                    subIndex += 2;
                                }
                            }
                            // table events in the ball's cell
                            hitMask = 0;
                            toCell(hitPoint, ballXFixed >> 8, ballYFixed >> 8);
                            hitSide = (hitPoint[1] << 1) + hitPoint[0];
                            cellCurrent = cellEvents[hitSide];
                            if (cellCurrent != null) {
                                for (int idx = cellCurrent.length - 6; idx >= 0; idx -= 6) {
                                    int hit = 0;
                                    // The cases rely on fall-through: the default, for any type
                                    // not listed, first needs motion against the normal in [1]
                                    // bits 8..11 and then shares the plain line test, while 3328
                                    // and 3584 skip a repeated hit and then share the near-end
                                    // test of 2048.
                                    switch (cellCurrent[idx] & 0xFF00) {
                                        // flipper zone: enables flipper collision
                                        case 0:
                                            hitMask |= 1 << cellCurrent[idx + 1];
                                            break;
                                        default:
                                            dotProduct = -dirX * unitVectors[(cellCurrent[idx + 1] & 0xF00) >> 8 << 1]
                                                    + -dirY * unitVectors[((cellCurrent[idx + 1] & 0xF00) >> 8 << 1) + 1];
                                            if (dotProduct <= 0) {
                                                break;
                                            }
                                        case 512:
                                        case 2560:
                                        case 2816:
                                        case 4096:
                                        case 4352:
                                            if (segmentsIntersect(timeout, lastY, ballXFixed, ballYFixed, cellCurrent[idx + 2], cellCurrent[idx + 3], cellCurrent[idx + 4], cellCurrent[idx + 5], hitPoint)) {
                                                hit = 1;
                                            }
                                            break;
                                        // box: vertical sides, then horizontal sides
                                        case 768:
                                        case 5120:
                                            {
                                                // A 5120 box exists only while its lamp sprite is
                                                // active.
                                                if ((cellCurrent[idx] & 0xFF00) == 5120 && !canvas.isSpriteActive(79
                                                        - (spriteTable[53 + (cellCurrent[idx + 1] >> 8 & 0xFF) << 2] & 0xFF) << 1)) {
                                                    break;
                                                }
                                                // Boxes use [2], [3] as centre, [4] as half width
                                                // and [5] as half height. The side facing the motion
                                                // is tested with the ray stretched 2 px (512) at
                                                // each end; tempValue records the side (8 left, 0
                                                // right, 4 top, 12 bottom) for the reflection below,
                                                // and hit 2 means a vertical side.
                                                int offA;
                                                int offB;
                                                if (dirX > 0) {
                                                    offA = -cellCurrent[idx + 4];
                                                    offB = -512;
                                                    tempValue = 8;
                                                } else {
                                                    offA = cellCurrent[idx + 4];
                                                    offB = 512;
                                                    tempValue = 0;
                                                }
                                                if (segmentsIntersect(timeout + offB, lastY, ballXFixed - offB, ballYFixed, cellCurrent[idx + 2] + offA,
                                                        cellCurrent[idx + 3] - cellCurrent[idx + 5], cellCurrent[idx + 2] + offA, cellCurrent[idx + 3] + cellCurrent[idx + 5],
                                                        hitPoint)) {
                                                    hit = 2;
                                                    break;
                                                }
                                                int offC;
                                                int offD;
                                                if (dirY >= 0) {
                                                    offC = -cellCurrent[idx + 5];
                                                    offD = -512;
                                                    tempValue = 4;
                                                } else {
                                                    offC = cellCurrent[idx + 5];
                                                    offD = 512;
                                                    tempValue = 12;
                                                }
                                                if (segmentsIntersect(timeout, lastY + offD, ballXFixed, ballYFixed - offD, cellCurrent[idx + 2] - cellCurrent[idx + 4],
                                                        cellCurrent[idx + 3] + offC, cellCurrent[idx + 2] + cellCurrent[idx + 4], cellCurrent[idx + 3] + offC, hitPoint)) {
                                                    hit = 1;
                                                }
                                                break;
                                            }
                                        // round bumper
                                        case 1024:
                                            // Bumper: a hit when the centre distance in 256ths
                                            // (isqrt gives 256 times pixels) is at most radius + 2
                                            // px; tempValue keeps that distance for the push-out
                                            // below.
                                            tempValue = isqrt(((ballXFixed >> 8) - cellCurrent[idx + 2]) * ((ballXFixed >> 8) - cellCurrent[idx + 2])
                                                    + ((ballYFixed >> 8) - cellCurrent[idx + 3]) * ((ballYFixed >> 8) - cellCurrent[idx + 3]) << 8);
                                            if (tempValue <= 512 + (cellCurrent[idx + 4] << 8)) {
                                                hit = 1;
                                            }
                                            break;
                                        case 3328:
                                        case 3584:
                                            // A rollover or bonus entry already hit, the same cell
                                            // and record in lastHit, is ignored until timers[14]
                                            // clears lastHit.
                                            if (lastHit == (short)(hitSide << 5 | idx / 6)) {
                                                break;
                                            }
                                        // line whose ends also count as hits within 4 pixels
                                        case 2048:
                                        case 4608:
                                        case 5888:
                                            // More than 4 px (squared 16 or more) from both ends
                                            // uses the line crossing; within 4 px of an end it
                                            // counts as a hit at the ball's own position, with
                                            // dotProduct taken from the record's normal.
                                            if (((ballXFixed >> 8) - cellCurrent[idx + 2]) * ((ballXFixed >> 8) - cellCurrent[idx + 2])
                                                    + ((ballYFixed >> 8) - cellCurrent[idx + 3]) * ((ballYFixed >> 8) - cellCurrent[idx + 3]) >= 16
                                                    && ((ballXFixed >> 8) - cellCurrent[idx + 4]) * ((ballXFixed >> 8) - cellCurrent[idx + 4])
                                                    + ((ballYFixed >> 8) - cellCurrent[idx + 5]) * ((ballYFixed >> 8) - cellCurrent[idx + 5]) >= 16) {
                                                if (segmentsIntersect(timeout, lastY, ballXFixed, ballYFixed, cellCurrent[idx + 2], cellCurrent[idx + 3], cellCurrent[idx + 4], cellCurrent[idx + 5], hitPoint)) {
                                                    hit = 1;
                                                }
                                                break;
                                            }
                                            dotProduct = -dirX * unitVectors[(cellCurrent[idx + 1] & 0xF00) >> 8 << 1]
                                                    + -dirY * unitVectors[((cellCurrent[idx + 1] & 0xF00) >> 8 << 1) + 1];
                                            hitPoint[0] = ballXFixed >> 8;
                                            hitPoint[1] = ballYFixed >> 8;
                                            hit = 1;
                                            break;
                                        // line that only exists while its stage flag is set
                                        case 3072:
                                            // The gate line exists only while stageFlags has the
                                            // bit named in [1]'s low byte.
                                            if ((stageFlags & 1 << (cellCurrent[idx + 1] & 0xFF)) != 0 && segmentsIntersect(timeout, lastY, ballXFixed, ballYFixed, cellCurrent[idx + 2],
                                                    cellCurrent[idx + 3], cellCurrent[idx + 4], cellCurrent[idx + 5], hitPoint)) {
                                                hit = 1;
                                            }
                                            break;
                                        // line tested from two steps back
                                        case 3840:
                                            // This ray starts 2 px behind the old position along
                                            // the direction.
                                            if (segmentsIntersect(timeout - (dirX << 1), lastY - (dirY << 1), ballXFixed, ballYFixed, cellCurrent[idx + 2], cellCurrent[idx + 3],
                                                    cellCurrent[idx + 4], cellCurrent[idx + 5], hitPoint)) {
                                                hit = 1;
                                            }
                                            break;
                                    }
                                    if (hit != 0) {
                                        // dotProduct goes to 256 scale for the reflection helpers,
                                        // and eventType selects the response.
                                        dotProduct >>= 8;
                                        int eventType = cellCurrent[idx] & 0xFF00;
                                        if (eventType == 256) {
                                            // enter a path
                                            if ((physicsFlags & 0x2) == 0) {
                                                pathId = cellCurrent[idx + 1] & 0xF;
                                                pathIndex = 0;
                                                resetSegment();
                                                if (pathId == 1) {
                                                    canvas.queueSound(24, 1, 1);
                                                }
                                                physicsFlags |= 2;
                                            }
                                        } else if (eventType == 512) {
                                            // kicker
                                            if (timers[5] == 0) {
                                                timers[5] = 24;
                                                ballXFixed = cellCurrent[idx + 2] + cellCurrent[idx + 4] >> 1 << 8;
                                                ballYFixed = cellCurrent[idx + 3] + cellCurrent[idx + 5] >> 1 << 8;
                                                dirX = unitVectors[(cellCurrent[idx + 1] >> 8 & 0xF) << 1];
                                                dirY = unitVectors[((cellCurrent[idx + 1] >> 8 & 0xF) << 1) + 1];
                                                speedX = dirX * (cellCurrent[idx + 1] & 0xFF) >> 4;
                                                speedY = dirY * (cellCurrent[idx + 1] & 0xFF) >> 4;
                                                physicsFlags |= 4;
                                                ballFlags |= 1;
                                                canvas.queueSound(7, 1, 1);
                                            }
                                        } else if (eventType != 768 && eventType != 5120) {
                                            if (eventType == 1024) {
                                                // push the ball out of the bumper, then deflect it
                                                int push = ((cellCurrent[idx + 4] + 2 << 8) - tempValue << 8) / isqrt(speedX * speedX + speedY * speedY >> 8);
                                                ballXFixed -= speedX * push >> 8;
                                                ballYFixed -= speedY * push >> 8;
                                                // Angles go from 256ths of a turn to degrees by × 14
                                                // / 10; the test below is -cos(contact − move) > 0,
                                                // so only a ball moving into the bumper is
                                                // deflected.
                                                int contactAngle = computeAngle((ballXFixed >> 8) - cellCurrent[idx + 2], (ballYFixed >> 8) - cellCurrent[idx + 3]) * 14 / 10;
                                                int moveAngle = computeAngle(dirX, dirY) * 14 / 10;
                                                if (-sinTable[((contactAngle << 8) / 360 & 0xFF) + 64]
                                                        * sinTable[((moveAngle << 8) / 360 & 0xFF) + 64]
                                                        + -(-sinTable[(contactAngle << 8) / 360 & 0xFF]) * -sinTable[(moveAngle << 8) / 360 & 0xFF]
                                                        > 0) {
                                                    // The 804/180 factors map degrees onto a scale where
                                                    // 804 is half a turn, so the sum is half a turn + 2
                                                    // × contact − move, the mirror of the motion about
                                                    // the contact normal; it is turned back into 256ths,
                                                    // with 256 added to keep it positive.
                                                    int bounceAngle = ((804 + (contactAngle * 804 / 180 << 1) - moveAngle * 804 / 180) * 180
                                                            / 804 << 8) / 360 + 256;
                                                    // A result of exactly 64, straight up, gets a random
                                                    // shift of -4..4 from nextInt() % 5.
                                                    if ((bounceAngle & 0xFF) == 64) {
                                                        bounceAngle += canvas.random.nextInt() % 5;
                                                    }
                                                    dirX = sinTable[(bounceAngle & 0xFF) + 64];
                                                    dirY = -sinTable[bounceAngle & 0xFF];
                                                    // The new speed is the old times [1]'s low byte over
                                                    // 16; the hit pays hitBonus × 1000 during the target
                                                    // bonus window, else 10, and the flash sprite uses
                                                    // frame 29 or 27 to match.
                                                    int bumperSpeed = isqrt((speedX >> 8) * (speedX >> 8) + (speedY >> 8) * (speedY >> 8) << 8)
                                                            * (cellCurrent[idx + 1] & 0xFF) >> 4;
                                                    speedX = dirX * bumperSpeed >> 8;
                                                    speedY = dirY * bumperSpeed >> 8;
                                                    if (timers[13] > 0) {
                                                        addScore(hitBonus * 1000);
                                                    } else {
                                                        addScore(10);
                                                    }
                                                    canvas.queueSound(0, 1, 1);
                                                    tempValue = timers[13] > 0 ? 29 : 27;
                                                    int flashSprite = canvas.allocSprite(1441792, tempValue, cellCurrent[idx + 2], cellCurrent[idx + 3]);
                                                    canvas.setSpriteLayer(flashSprite, 15);
                                                }
                                            } else if (eventType == 1536) {
                                                // drain
                                                subState = 30;
                                                canvas.playSoundById(0);
                                                canvas.queueSound(12, 1, 1);
                                            } else if (eventType == 1792) {
                                                // Toggles the stage bit named by [1]: a lit lamp is
                                                // removed and an unlit one shown. lastHit and
                                                // timers[14] stop a repeat for 10 frames, and
                                                // nothing toggles while the gate blink in timers[17]
                                                // runs.
                                                if (lastHit != (short)(hitSide << 5 | idx / 6) && timers[17] == 0) {
                                                    lastHit = (short)(hitSide << 5 | idx / 6);
                                                    timers[14] = 10;
                                                    int bit = 1 << (cellCurrent[idx + 1] & 0xFF);
                                                    if ((stageFlags & bit) != 0) {
                                                        canvas.freeSprite(79 - (spriteTable[(cellCurrent[idx] & 0xFF) << 2] & 0xFF) << 1);
                                                    } else {
                                                        showLamp(cellCurrent[idx] & 0xFF, 0);
                                                    }
                                                    stageFlags ^= bit;
                                                    canvas.queueSound(23, 1, 1);
                                                }
                                            } else if (eventType == 3072) {
                                                // One-way gate: the ball is centred on the line and
                                                // sent along its normal at [0]'s low byte in px per
                                                // frame, then the gate closes by clearing its stage
                                                // bit and lamp.
                                                int dir = (cellCurrent[idx + 1] & 0xF00) >> 8;
                                                ballXFixed = cellCurrent[idx + 2] + cellCurrent[idx + 4] >> 1 << 8;
                                                ballYFixed = cellCurrent[idx + 3] + cellCurrent[idx + 5] >> 1 << 8;
                                                dirX = unitVectors[dir << 1];
                                                dirY = unitVectors[(dir << 1) + 1];
                                                speedX = dirX * (cellCurrent[idx + 0] & 0xFF);
                                                speedY = dirY * (cellCurrent[idx + 0] & 0xFF);
                                                physicsFlags &= ~1;
                                                stageFlags &= ~(1 << (cellCurrent[idx + 1] & 0xFF));
                                                canvas.freeSprite(79 - (spriteTable[51 + (cellCurrent[idx + 1] & 0xFF) << 2] & 0xFF) << 1);
                                                canvas.queueSound(8, 1, 1);
                                            } else if (eventType == 3328) {
                                                // Rollover: 500 points and up to four lamps, 26..29
                                                // with frame offset 4 × count; past four it pays
                                                // another 1000. It also feeds window 1 through
                                                // upgradeTimer and reopens it unless it was just
                                                // closed.
                                                lastHit = (short)(hitSide << 5 | idx / 6);
                                                timers[14] = 10;
                                                addScore(500);
                                                if (hitCount < 4) {
                                                    showLamp(26 + hitCount, hitCount << 2);
                                                    hitCount++;
                                                } else {
                                                    addScore(1000);
                                                }
                                                upgradeTimer(1, 21);
                                                if (lastBonus != 1) {
                                                    showLamp(9, 0);
                                                    timers[1] = 50;
                                                }
                                                canvas.queueSound(20, 1, 1);
                                            } else if (eventType == 3584) {
                                                // enter the bonus round
                                                lastHit = (short)(hitSide << 5 | idx / 6);
                                                timers[14] = 10;
                                                // Pushes the play frame; subState 110 sets up the
                                                // bonus reels and 113 pops back to it.
                                                stateStack[stackDepth] = (state << 16) | subState;
                                                stackDepth++;
                                                subState = 110;
                                            } else if (eventType == 3840) {
                                                if (canvas.isSpriteActive(79 - (spriteTable[cellCurrent[idx + 1] << 2] & 0xFF) << 1)) {
                                                    addScore(10);
                                                    canvas.applySoundEvent(7, 3);
                                                    canvas.queueSound(3, 1, 1);
                                                    canvas.freeSprite(79 - (spriteTable[cellCurrent[idx + 1] << 2] & 0xFF) << 1);
                                                }
                                            } else if (eventType == 4096) {
                                                if (canvas.isSpriteActive(79 - (spriteTable[cellCurrent[idx + 1] << 2] & 0xFF) << 1)) {
                                                    addScore(50);
                                                    canvas.freeSprite(79 - (spriteTable[cellCurrent[idx + 1] << 2] & 0xFF) << 1);
                                                    // Starts the sweeper at x 83; each later
                                                    // ball-in-play frame it moves 2 px left and collects
                                                    // lit lamps 26..29 whose x it passes, paying 200,
                                                    // 400, 800, 1600 (200 << bonusStep), until it
                                                    // reaches x 29.
                                                    blastY = 83;
                                                    frameIndex = 0;
                                                    pathStep = -1;
                                                    bonusStep = 0;
                                                    stageFlags |= 0x8000000;
                                                    canvas.setSprite(79 - (spriteTable[232] & 0xFF) << 1, 393216, spriteIds[6], blastY, 75);
                                                    canvas.freeSprite(79 - (spriteTable[44] & 0xFF) << 1);
                                                    canvas.freeSprite(79 - (spriteTable[48] & 0xFF) << 1);
                                                    canvas.freeSprite(79 - (spriteTable[52] & 0xFF) << 1);
                                                    canvas.freeSprite(79 - (spriteTable[56] & 0xFF) << 1);
                                                    canvas.queueSound(11, 0, 3);
                                                    canvas.queueSound(13, 1, 2);
                                                }
                                            } else if (eventType == 2048) {
                                                int bank = cellCurrent[idx + 1] & 0xFF;
                                                // The first hit of bank n sets bit 15 + n, pays 100
                                                // and shows lamps 37 + n and 44 + n.
                                                if ((stageFlags & 32768 << bank) == 0) {
                                                    addScore(100);
                                                    stageFlags |= 32768 << bank;
                                                    showLamp(37 + bank, 0);
                                                    showLamp(44 + bank, 0);
                                                    canvas.queueSound(19, 1, 1);
                                                }
                                            } else if (eventType == 2304) {
                                                int bank = cellCurrent[idx + 1] & 0xFF;
                                                // Bank 1 also opens window 3 for 50 frames unless it
                                                // was just closed. A lit bank opens the award window
                                                // (timers[10] and bit 25) and counts bumperCount up
                                                // to 255.
                                                if (bank == 1 && lastBonus != 3) {
                                                    showLamp(34, 0);
                                                    timers[3] = 50;
                                                }
                                                if ((stageFlags & 32768 << bank) != 0) {
                                                    showLamp(46, 0);
                                                    if (bumperCount < 255) {
                                                        bumperCount++;
                                                    }
                                                    timers[10] = 50;
                                                    stageFlags |= 0x2000000;
                                                    canvas.queueSound(6, 1, 1);
                                                }
                                            } else if (eventType == 2560) {
                                                // random award
                                                if (timers[10] != 0) {
                                                    int roll = (canvas.random.nextInt() & 0xFF) % 9;
                                                    int messageKind = 0;
                                                    if (roll == 0) {
                                                        stageFlags |= 3;
                                                        showLamp(51, 0);
                                                        showLamp(52, 0);
                                                    } else if (roll == 5) {
                                                        if (extraBalls < 2) {
                                                            extraBalls++;
                                                            lives++;
                                                        } else {
                                                            addScore(50000);
                                                            roll = 9;
                                                            messageKind = 1;
                                                        }
                                                    } else if (roll == 6) {
                                                        if (collectBonus()) {
                                                            addScore(50000);
                                                            roll = 1;
                                                            messageKind = 1;
                                                        }
                                                    } else if (roll == 7) {
                                                        for (messageKind = 0; messageKind < 3; messageKind++) {
                                                            if ((stageFlags & 4096 << messageKind) == 0) {
                                                                showLamp(30 + messageKind, 0);
                                                                stageFlags |= 4096 << messageKind;
                                                                break;
                                                            }
                                                        }
                                                        if (messageKind == 3) {
                                                            addScore(50000);
                                                            roll = 1;
                                                            messageKind = 1;
                                                        }
                                                    } else {
                                                        addScore(50000 * roll);
                                                        messageKind = 1;
                                                    }
                                                    showMessage(115, 112 + spriteIds[42 + roll], messageKind);
                                                }
                                                timers[10] = 0;
                                                launchBall(114, 162, 7, 9);
                                            } else if (eventType == 4352) {
                                                collectBonus();
                                                launchBall(100, 124, 12, 5);
                                            } else if (eventType == 4608) {
                                                // The first hit of each ramp bank sets bit 17 + n,
                                                // counts rampCount up to 255 and deflects the ball
                                                // keeping 6/16 of its speed.
                                                int bank = cellCurrent[idx + 1] & 0xFF;
                                                if ((stageFlags & 131072 << bank) == 0) {
                                                    stageFlags |= 131072 << bank;
                                                    showLamp(49 + bank, 0);
                                                    if (rampCount < 255) {
                                                        rampCount++;
                                                    }
                                                    bounceBall((cellCurrent[idx + 1] & 0xF00) >> 8, 6, dotProduct, hitPoint[0], hitPoint[1]);
                                                    canvas.queueSound(19, 1, 1);
                                                }
                                            } else if (eventType == 4864) {
                                                // Deflects unless both bits 17 and 18 (0x60000) are
                                                // set; 5632 below does the same for bits 19 and 20.
                                                if ((stageFlags & 0x60000) != 393216) {
                                                    bounceBall((cellCurrent[idx + 1] & 0xF00) >> 8, 6, dotProduct, hitPoint[0], hitPoint[1]);
                                                }
                                            } else if (eventType == 2816) {
                                                short reel = cellCurrent[idx + 1];
                                                canvas.queueSound(22, 1, 1);
                                                // Each hit cycles the spinner 0, 1, 2, 0, shown as
                                                // frames 44..46. With all three at 2, lamp 53 lights
                                                // for 200 frames, or 50000 is paid if it is already
                                                // lit.
                                                reelHits[reel] = (short)((reelHits[reel] + 1) % 3);
                                                canvas.setSpriteFrame(79 - (spriteTable[55 + cellCurrent[idx + 1] << 2] & 0xFF) << 1, 44 + reelHits[reel]);
                                                int reelIdx;
                                                for (reelIdx = 2; reelIdx >= 0 && reelHits[reelIdx] == 2; reelIdx--) {
                                                }
                                                if (reelIdx < 0) {
                                                    if (canvas.isSpriteActive(79 - (spriteTable[212] & 0xFF) << 1)) {
                                                        addScore(50000);
                                                    } else {
                                                        showLamp(53, 0);
                                                        timers[11] = 200;
                                                    }
                                                }
                                            } else if (eventType == 5376) {
                                                // Each target lights lamp 18 + count up to three.
                                                // The third opens the bumper bonus for (rollCount +
                                                // 1) × 50 frames, e.g. two bonus lamps give 150,
                                                // raises tier up to 12 and clears the bonus lamps;
                                                // then bits 17 and 18 reset and the ball is thrown
                                                // out.
                                                if (targetsHit < 3) {
                                                    targetsHit++;
                                                    showLamp(18 + targetsHit, 0);
                                                    if (targetsHit == 3) {
                                                        timers[13] = (short)((rollCount + 1) * 50);
                                                        if (tier < 12) {
                                                            tier++;
                                                        }
                                                        rollCount = 0;
                                                        for (int lampIdx = 0; lampIdx < 5; lampIdx++) {
                                                            canvas.freeSprite(79 - (spriteTable[39 + lampIdx << 2] & 0xFF) << 1);
                                                        }
                                                        canvas.setSpriteFrame(79 - (spriteTable[72] & 0xFF) << 1, 99);
                                                        canvas.freeSprite(79 - (spriteTable[76] & 0xFF) << 1);
                                                        canvas.freeSprite(79 - (spriteTable[80] & 0xFF) << 1);
                                                        canvas.freeSprite(79 - (spriteTable[84] & 0xFF) << 1);
                                                    }
                                                }
                                                stageFlags &= ~0x60000;
                                                showLamp(47, 0);
                                                showLamp(48, 0);
                                                launchBall(108, 13, 11, 6);
                                            } else if (eventType == 5632) {
                                                if ((stageFlags & 0x180000) != 1572864) {
                                                    bounceBall((cellCurrent[idx + 1] & 0xF00) >> 8, 6, dotProduct, hitPoint[0], hitPoint[1]);
                                                }
                                            } else if (eventType == 5888) {
                                                // The first hit sets bit 19 + n, deflects the ball
                                                // and removes lamp 15 + n; with both bits set, lamp
                                                // 17 lights and eventCount counts up to 255.
                                                int bank = cellCurrent[idx + 1] & 0xFF;
                                                if ((stageFlags & 524288 << bank) == 0) {
                                                    canvas.queueSound(19, 1, 1);
                                                    stageFlags |= 524288 << bank;
                                                    bounceBall((cellCurrent[idx + 1] & 0xF00) >> 8, 6, dotProduct, hitPoint[0], hitPoint[1]);
                                                    canvas.freeSprite(79 - (spriteTable[15 + bank << 2] & 0xFF) << 1);
                                                    if ((stageFlags & 0x180000) == 1572864) {
                                                        canvas.queueSound(6, 1, 1);
                                                        showLamp(17, 0);
                                                        if (eventCount < 255) {
                                                            eventCount++;
                                                        }
                                                    }
                                                }
                                            } else if (eventType == 6400 && lastBonus != 2) {
                                                showLamp(33, 0);
                                                timers[2] = 50;
                                            }
                                        } else {
                                            // box reflection
                                            int wallSpeed = isqrt((speedX >> 8) * (speedX >> 8) + (speedY >> 8) * (speedY >> 8) << 8)
                                                    * (cellCurrent[idx + 1] & 0xFF) >> 4;
                                            // A rolling ball that reaches a 5120 box is held:
                                            // placed 2 px before the hit along its direction and
                                            // on its rolling line, with bit 0x40 << ([1] bits
                                            // 8..11) until timers 11 or 12 release it.
                                            if ((physicsFlags & 1) != 0 && eventType == 5120) {
                                                ballXFixed = (hitPoint[0] << 8) - dirX * 2;
                                                ballYFixed = -((lineY1 - lineY2) * (lineX1 - (ballXFixed >> 8))) / (lineX1 - lineX2) + lineY1 << 8;
                                                physicsFlags |= 64 << (cellCurrent[idx + 1] >> 8 & 0xF);
                                            } else if (hit == 2) {
                                                // A vertical side flips x and sets the ball 2 px
                                                // outside it, +2 for the right side and -2 for the
                                                // left.
                                                dirX = -dirX;
                                                ballXFixed = hitPoint[0] + (tempValue == 0 ? 2 : -2) << 8;
                                                ballYFixed = hitPoint[1] << 8;
                                            } else {
                                                // A horizontal side flips y; a ball under 256 (1 px
                                                // per frame) is pushed off diagonally with (±228,
                                                // ±116), about unit length, at speed 300. The ball
                                                // is set 2 px outside, +2 for the bottom side and -2
                                                // for the top.
                                                if (wallSpeed < 256) {
                                                    // slow ball: push it off the top or bottom side
                                                    dirX = ballXFixed >> 8 < cellCurrent[idx + 2] ? -228 : 228;
                                                    dirY = dirY < 0 ? 116 : -116;
                                                    wallSpeed = 300;
                                                } else {
                                                    dirY = -dirY;
                                                }
                                                ballXFixed = hitPoint[0] << 8;
                                                ballYFixed = (hitPoint[1] << 8) + (tempValue == 12 ? 512 : -512);
                                            }
                                            speedX = dirX * wallSpeed >> 8;
                                            speedY = dirY * wallSpeed >> 8;
                                        }
                                    }
                                }
                            }
                            // Only while still in play this frame, not after a drain or bonus
                            // entry: animates lit rollover lamps and spinners at state 2.
                            if (subState == 100) {
                                for (int idx = 3; idx >= 0; idx--) {
                                    if (canvas.isSpriteActive(79 - (spriteTable[26 + idx << 2] & 0xFF) << 1)) {
                                        canvas.setSpriteFrame(79 - (spriteTable[26 + idx << 2] & 0xFF) << 1, 48 + (idx << 2) + animPhase);
                                    }
                                }
                                for (int idx = 2; idx >= 0; idx--) {
                                    if (reelHits[idx] == 2) {
                                        canvas.setSpriteFrame(79 - (spriteTable[55 + idx << 2] & 0xFF) << 1, 46 + animFlip);
                                    }
                                }
                                // sweeper moving across the lamps
                                if ((stageFlags & 0x8000000) != 0) {
                                    canvas.setSpriteFrame(79 - (spriteTable[232] & 0xFF) << 1, spriteIds[6 + frameIndex]);
                                    frameIndex = (short)((frameIndex + 1) % 5);
                                    short savedBlastY = blastY;
                                    blastY -= 2;
                                    canvas.setSpritePos(79 - (spriteTable[232] & 0xFF) << 1, blastY, 75);
                                    // Each lit lamp's x is checked against the span just swept,
                                    // blastY to savedBlastY, so a lamp is caught even though the
                                    // sweeper moves 2 px per frame.
                                    if ((frameCount & 2) == 0) {
                                        animPhase ^= 1;
                                    }
                                    for (int idx = 3; idx >= 0; idx--) {
                                        tempDist = 79 - (spriteTable[26 + idx << 2] & 0xFF) << 1;
                                        if (canvas.isSpriteActive(tempDist)) {
                                            canvas.setSpriteFrame(tempDist, 64 + animPhase);
                                            int pos = canvas.getSpritePos(tempDist, 0);
                                            if (blastY <= pos && pos <= savedBlastY) {
                                                canvas.freeSprite(tempDist);
                                                addScore(200 << bonusStep);
                                                canvas.queueSound(10, 1, 3);
                                                bonusStep++;
                                            }
                                        }
                                    }
                                    // At x 29 or less the sweep ends, resets the rollover count
                                    // and removes the sweeper.
                                    if (blastY <= 29) {
                                        hitCount = 0;
                                        stageFlags &= 0xf7ffffff;
                                        canvas.freeSprite(79 - (spriteTable[232] & 0xFF) << 1);
                                        canvas.applySoundEvent(7, 11);
                                    }
                                }
                            }
                            // all gate lamps lit: raise the stage level
                            if ((stageFlags & 0x7000) == 28672 && timers[17] == 0) {
                                // stageLevel stops at 5 and multiplies the end-of-ball bonus; past
                                // 5 each completion pays 10000 instead. timers[17] = 10 drives the
                                // gate blink above, whose end clears the bits.
                                if (stageLevel < 5) {
                                    stageLevel++;
                                    showMessage(120, 138 + stageLevel, 0);
                                } else {
                                    addScore(10000);
                                    showMessage(121, 129, 1);
                                }
                                timers[17] = 10;
                            }
                            drawScore();
                            // The lives sprite shows frame 15 + lives.
                            canvas.setSpriteFrame(138, 16 + lives - 1);
                            canvas.setSpritePos(24, ballXFixed >> 8, ballYFixed >> 8);
                            break mainSwitch;
                        // pause screen
                        case 20:
                            {
                                canvas.setAllFlags(536870912);
                                canvas.playSoundById(4);
                                // Draws a box 4 px larger than the Pause text, centred in 120 px,
                                // e.g. text 30 px wide starts at x 45; the two sprite handles go
                                // into timeout and lastY so the resume and title paths can free
                                // them.
                                int stringWidth = canvas.font.stringWidth("Pause");
                                int height = canvas.font.getHeight();
                                int x1 = 120 - stringWidth >> 1;
                                int y1 = 120 - height >> 1;
                                canvas.setRect(1, stringWidth + 4, height + 4, 0);
                                canvas.setSpriteLayer(timeout = canvas.allocSprite(262144, 1, x1 - 2, y1 - 2), 1);
                                canvas.setSpriteLayer(lastY = canvas.allocSprite(131072, canvas.allocText("Pause", 20), x1, y1), 1);
                                canvas.dirty = true;
                                subState++;
                                break mainSwitch;
                            }
                        // wait for resume or return to title
                        case 21:
                            // Resume pops the frame pushed when pausing, frees the two pause
                            // sprites and puts Pause and Help back.
                            if (canvas.firedCommand == canvas.resumeCommand) {
                                stackDepth--;
                                state = (stateStack[stackDepth] >> 16) & 0xFFFF;
                                subState = stateStack[stackDepth] & 0xFFFF;
                                canvas.freeSprite(timeout);
                                canvas.freeSprite(lastY);
                                canvas.setAllFlags(0);
                                canvas.playSoundById(2 + saveData[3]);
                                canvas.playSoundById(5);
                                canvas.removeCommand(canvas.resumeCommand);
                                canvas.removeCommand(canvas.titleCommand);
                                canvas.addCommand(canvas.pauseCommand);
                                canvas.addCommand(canvas.helpCommand);
                                canvas.firedCommand = null;
                                canvas.dirty = true;
                            }
                            if (canvas.firedCommand == canvas.titleCommand) {
                                // The title drops every frame the game pushed (the pause frame
                                // and, in the bonus round, the play frame under it).
                                stackDepth = 0;
                                state = (stateStack[stackDepth] >> 16) & 0xFFFF;
                                subState = stateStack[stackDepth] & 0xFFFF;
                                canvas.freeSprite(timeout);
                                canvas.freeSprite(lastY);
                                canvas.playSoundById(2 + saveData[3]);
                                canvas.playSoundById(0);
                                canvas.removeCommand(canvas.resumeCommand);
                                canvas.removeCommand(canvas.titleCommand);
                                state = 10;
                                subState = 0;
                                canvas.firedCommand = null;
                            }
                            break mainSwitch;
                        // ball lost: compute end-of-ball bonus
                        case 30:
                            // The end-of-ball bonus goes into hitSide. Example: hitBonus 2,
                            // targetsHit 1, eventCount 0, bumperCount 3, rampCount 1, dropCount 2
                            // at level 2 give (200 + 300 + 0 + 150 + 100 + 100) × 2 = 1700.
                            hitSide = (hitBonus * 100 + targetsHit * 300 + eventCount * 200 + bumperCount * 50 + rampCount * 100 + dropCount * 50) * stageLevel;
                            subState++;
                            break mainSwitch;
                        // count the bonus into the score, 50 per frame
                        case 31:
                            // The bonus moves 50 per frame; once canPlaySound(0, 12) is true and
                            // either back is pressed or under 50 remains, the whole remainder is
                            // added at once.
                            if (canvas.canPlaySound(0, 12) && (keyBack || hitSide < 50)) {
                                score += hitSide;
                                subState = 40;
                            } else if (hitSide >= 50) {
                                score += 50;
                                hitSide -= 50;
                            }
                            drawScore();
                            break mainSwitch;
                        // remove ball-related sprites, then continue or game over
                        case 40:
                            canvas.freeSprite(79 - (spriteTable[156] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[160] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[164] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[168] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[172] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[148] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[152] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[184] & 0xFF) << 1);
                            // With lives left the Continue step follows; with none, game over.
                            if (--lives > 0) {
                                subState = 41;
                                break mainSwitch;
                            }
                            subState = 50;
                            break mainSwitch;
                        // show continue message and save progress
                        case 41:
                            {
                                int stringWidth = canvas.font.stringWidth("Continue");
                                int height = canvas.font.getHeight();
                                int x1 = 120 - stringWidth >> 1;
                                int y1 = 120 - height >> 1;
                                canvas.setRect(0, stringWidth + 4, height + 4, 0);
                                canvas.setSpriteLayer(canvas.allocSprite(262144, 0, x1 - 2, y1 - 2), 1);
                                canvas.setSpriteLayer(canvas.allocSprite(131072, canvas.allocText("Continue", 20), x1, y1), 1);
                                // Saves the game in progress: flag in byte 10, lives in 11, extra
                                // balls in 4, score in 12..15, written with record operation 0;
                                // the title offers to continue while byte 10 is set.
                                saveData[10] = 1;
                                saveData[11] = (byte)lives;
                                saveData[4] = (byte)extraBalls;
                                writeInt(score, saveData, 12);
                                canvas.recordStoreOp(0, saveData);
                                subState++;
                                break mainSwitch;
                            }
                        // wait for fire to serve the next ball
                        case 42:
                            // Fire goes to subState 1, whose plain break runs the next-ball setup.
                            if (keyFire) {
                                subState = 1;
                            }
                            break mainSwitch;
                        // show game over
                        case 50:
                            {
                                int stringWidth = canvas.font.stringWidth("GAME OVER");
                                int height = canvas.font.getHeight();
                                int x1 = 120 - stringWidth >> 1;
                                int y1 = 120 - height >> 1;
                                canvas.setRect(0, stringWidth + 4, height + 4, 0);
                                canvas.setSpriteLayer(canvas.allocSprite(262144, 0, x1 - 2, y1 - 2), 1);
                                canvas.setSpriteLayer(canvas.allocSprite(131072, canvas.allocText("GAME OVER", 20), x1, y1), 1);
                                canvas.removeCommand(canvas.pauseCommand);
                                canvas.removeCommand(canvas.helpCommand);
                                canvas.playSoundById(0);
                                canvas.queueSound(5, 1, 1);
                                // Clears the continue flag; subState 60 writes the record.
                                saveData[10] = 0;
                                counter = 10;
                                subState++;
                                break mainSwitch;
                            }
                        // wait for the game over sound and a short delay
                        case 51:
                            // counter only counts down once canPlaySound(0, 5) is true, so the
                            // wait is that plus 10 frames.
                            if (canvas.canPlaySound(0, 5) && --counter <= 0) {
                                subState = 60;
                            }
                            break mainSwitch;
                        // save high score
                        case 60:
                            {
                                // Byte 5 marks a new high score; the record is written whether or
                                // not the score beat it.
                                if (highScore < score) {
                                    highScore = score;
                                    saveData[5] = 1;
                                    writeInt(highScore, saveData, 6);
                                }
                                canvas.recordStoreOp(0, saveData);
                                System.gc();
                                state = 10;
                                subState = 0;
                                break mainSwitch;
                            }
                        // bonus round init
                        case 110:
                            {
                                // Clears the reel bits 4..7, gives 200 frames to press and uses 8
                                // symbols once the score is over 500000. The two reels start on
                                // different symbols.
                                stageFlags &= ~0xF0;
                                targetHits = 0;
                                timers[8] = 200;
                                symbolCount = 7;
                                if (score > 500000) {
                                    symbolCount = 8;
                                }
                                canvas.queueSound(16, 0, 3);
                                canvas.freeSprite(79 - (spriteTable[120] & 0xFF) << 1);
                                canvas.freeSprite(79 - (spriteTable[124] & 0xFF) << 1);
                                canvas.freeSprite(79 - (spriteTable[128] & 0xFF) << 1);
                                canvas.freeSprite(79 - (spriteTable[156] & 0xFF) << 1);
                                canvas.freeSprite(79 - (spriteTable[160] & 0xFF) << 1);
                                canvas.freeSprite(79 - (spriteTable[164] & 0xFF) << 1);
                                canvas.freeSprite(79 - (spriteTable[168] & 0xFF) << 1);
                                canvas.freeSprite(79 - (spriteTable[172] & 0xFF) << 1);
                                canvas.freeSprite(79 - (spriteTable[204] & 0xFF) << 1);
                                canvas.setRect(0, 48, 64, 0);
                                canvas.allocSprite(1310720, 0, 40, 8);
                                // (nextInt & 0xF) % 7 gives 0..6; on a match the second reel moves
                                // to the next symbol.
                                short reelA = (short)((canvas.random.nextInt() & 0xF) % 7);
                                short reelB = (short)((canvas.random.nextInt() & 0xF) % 7);
                                if (reelA == reelB) {
                                    reelB = (short)((reelB + 1) % 7);
                                }
                                showReels(0, 8, reelA);
                                showReels(1, 8, reelB);
                                canvas.setSprite(79 - (spriteTable[168] & 0xFF) << 1, 65536, 71, 64, 8);
                                subState++;
                                break mainSwitch;
                            }
                        // spin the reels; each key press stops one reel
                        case 111:
                            if (canvas.firedCommand == canvas.pauseCommand) {
                                canvas.removeCommand(canvas.pauseCommand);
                                canvas.removeCommand(canvas.helpCommand);
                                canvas.addCommand(canvas.resumeCommand);
                                canvas.addCommand(canvas.titleCommand);
                                stateStack[stackDepth] = (state << 16) | subState;
                                stackDepth++;
                                subState = 20;
                                canvas.firedCommand = null;
                                break mainSwitch;
                            }
                            // Each reel not yet stopped moves its three sprites down 8 px. When
                            // its top sprite reaches y 56 or more, showReels sets it back with the
                            // next symbol; a requested stop takes effect when that sprite is at
                            // 48, so reels stop aligned.
                            for (int idx = 0; idx < 2; idx++) {
                                if ((stageFlags & 64 << idx) == 0) {
                                    canvas.moveSprite(79 - (spriteTable[spriteIds[52 + (idx * 3 + 0)] << 2] & 0xFF) << 1, 0, 8);
                                    canvas.moveSprite(79 - (spriteTable[spriteIds[52 + (idx * 3 + 1)] << 2] & 0xFF) << 1, 0, 8);
                                    canvas.moveSprite(79 - (spriteTable[spriteIds[52 + (idx * 3 + 2)] << 2] & 0xFF) << 1, 0, 8);
                                    int pos = canvas.getSpritePos(79 - (spriteTable[spriteIds[52 + (idx * 3 + 0)] << 2] & 0xFF) << 1, 1);
                                    if (pos >= 56) {
                                        showReels(idx, 0, (reelPos[idx] + 1) % symbolCount);
                                    } else if ((stageFlags & 16 << idx) != 0 && pos == 48) {
                                        stageFlags |= 64 << idx;
                                    }
                                }
                            }
                            // Each key in 0x1F3FF requests a stop for the next reel, the first
                            // press reel 0 and the second reel 1; targetHits counts these presses.
                            if ((canvas.keysTriggered & 0x1F3FF) != 0 && targetHits < 2) {
                                stageFlags |= 16 << targetHits;
                                targetHits++;
                            }
                            // When timers[8] runs out, both stops are requested without raising
                            // targetHits, so reels stopped by time never pay in subState 112.
                            if (--timers[8] <= 0 && (stageFlags & 0xC0) != 192) {
                                stageFlags |= 0x30;
                            }
                            if ((stageFlags & 0xC0) == 192) {
                                canvas.applySoundEvent(7, 16);
                                subState++;
                            }
                            System.gc();
                            break mainSwitch;
                        // evaluate the reels
                        case 112:
                            {
                                // The result is the symbol after reelPos on each reel; a prize
                                // needs both stops pressed and equal symbols. 0 or 1 pays 5000 +
                                // 5000 × symbol; 2 and 3 light lamp 54 for 200 or 400 frames; 4
                                // and 5 double scoring for 150 or 300; 6 an extra ball (at most 2,
                                // else 50000); 7, possible only with 8 symbols, doubles scoring
                                // and turns on flipper scoring for 300 frames. reelA becomes 8 or
                                // 9 to pick other message frames.
                                int reelA = (reelPos[0] + 1) % symbolCount;
                                int reelB = (reelPos[1] + 1) % symbolCount;
                                tempDist = 0;
                                if (targetHits == 2 && reelA == reelB) {
                                    if (reelA == 2) {
                                        timers[12] = 200;
                                        showLamp(54, 0);
                                    } else if (reelA == 3) {
                                        timers[12] = 400;
                                        showLamp(54, 0);
                                    } else if (reelA == 4) {
                                        timers[9] = 150;
                                        canvas.setSpriteFrame(24, 4);
                                    } else if (reelA == 5) {
                                        timers[9] = 300;
                                        canvas.setSpriteFrame(24, 4);
                                    } else if (reelA == 6) {
                                        if (extraBalls < 2) {
                                            extraBalls++;
                                            lives++;
                                        } else {
                                            addScore(50000);
                                            reelA = 8;
                                            tempDist = 1;
                                        }
                                    } else if (reelA == 7) {
                                        timers[9] = 300;
                                        canvas.setSpriteFrame(24, 4);
                                        timers[18] = 300;
                                        stageFlags |= 0x10000000;
                                    } else {
                                        addScore(5000 + 5000 * reelA);
                                        tempDist = 1;
                                    }
                                    canvas.queueSound(14, 1, 3);
                                } else {
                                    canvas.queueSound(15, 1, 3);
                                    reelA = 9;
                                }
                                canvas.setSprite(79 - (spriteTable[172] & 0xFF) << 1, 65536, 112 + spriteIds[58 + reelA], 60, 94);
                                canvas.setSpriteLayer(79 - (spriteTable[172] & 0xFF) << 1, 1);
                                // tempDist 1 marks a points prize; with double scoring active a
                                // badge, frame 140, shows under the message.
                                if (tempDist == 1 && timers[9] > 0) {
                                    canvas.setSprite(79 - (spriteTable[204] & 0xFF) << 1, 65536, 140, 60, 102);
                                    canvas.setSpriteLayer(79 - (spriteTable[204] & 0xFF) << 1, 1);
                                }
                                // counter 20 is the display time counted down in subState 113.
                                counter = 20;
                                subState++;
                                break mainSwitch;
                            }
                        // wait, then clean up the bonus round
                        case 113:
                            // Moves on only when canPlaySound reports true for sound 14 or 15 and
                            // counter has then reached 0; the countdown runs only while one of
                            // them is true.
                            if (!canvas.canPlaySound(0, 14) && !canvas.canPlaySound(0, 15) || --counter > 0) {
                                break mainSwitch;
                            }
                            canvas.freeSprite(79 - (spriteTable[120] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[124] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[128] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[156] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[160] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[164] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[168] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[172] & 0xFF) << 1);
                            canvas.freeSprite(79 - (spriteTable[204] & 0xFF) << 1);
                            // Restores lamps hidden for the reels: lit gate lamps, bonus lamps up
                            // to rollCount and lamp 51 when bit 0 is set; then pops the play frame
                            // pushed on entry.
                            for (int idx = 0; idx < 3; idx++) {
                                if ((stageFlags & 4096 << idx) != 0) {
                                    showLamp(30 + idx, 0);
                                }
                            }
                            for (int idx = 0; idx < rollCount; idx++) {
                                showLamp(39 + idx, 0);
                            }
                            if ((stageFlags & 1) != 0) {
                                showLamp(51, 0);
                            }
                            canvas.dirty = true;
                            stackDepth--;
                            state = (stateStack[stackDepth] >> 16) & 0xFFFF;
                            subState = stateStack[stackDepth] & 0xFFFF;
                            break mainSwitch;
                        default:
                            break mainSwitch;
                    }
                    // set up the table for the next ball
                    lastBonus = -1;
                    // stageLevel restarts at 1 and every timer, the level counters 20..23
                    // included, returns to 0; reelHits start at 1, so each spinner needs one hit
                    // to reach 2.
                    ballFlags = 0;
                    stageLevel = 1;
                    for (int idx = timers.length - 1; idx >= 0; idx--) {
                        timers[idx] = 0;
                    }
                    reelPos[0] = 0;
                    reelPos[1] = 0;
                    targetHits = 0;
                    symbolCount = 0;
                    lastHit = 0;
                    hitCount = 0;
                    animPhase = 0;
                    pathStep = 0;
                    rollCount = 0;
                    hitBonus = 0;
                    animFlip = 0;
                    targetsHit = 0;
                    tier = 0;
                    eventCount = 0;
                    bumperCount = 0;
                    rampCount = 0;
                    dropCount = 0;
                    reelHits[2] = 1;
                    reelHits[1] = 1;
                    reelHits[0] = 1;
                    // initScreen and setScreen(33554432) reset the board, and imageSet 0 starts on
                    // the upper half.
                    canvas.initScreen(0, 69);
                    canvas.setScreen(33554432, true);
                    canvas.imageSet = 0;
                    // The ball starts at startPos[7], [8]; loadTrack reads the flipper list from
                    // startPos[9] and allocates their sprites.
                    ballXFixed = startPos[7] << 8;
                    ballYFixed = startPos[8] << 8;
                    hitSegment = -1;
                    ignoreSeg = -1;
                    stageFlags = 0;
                    lastHit = -1;
                    loadTrack(startPos, 9);
                    int digit = 0;
                    // Ten score digit sprites, ids (79 - digit) << 1 from 158 down to 140, show
                    // frame 16 + digit value with digit 0 as the billions place; their y is 1, or
                    // -originY when the origin is negative.
                    for (int place = 1000000000; place > 0; place /= 10) {
                        canvas.setSprite(79 - digit << 1, 65536, 16 + score / place % 10, 1 + 4 * digit, canvas.originY >= 0 ? 1 : -canvas.originY);
                        canvas.setSpriteLayer(79 - digit << 1, 3);
                        digit++;
                    }
                    // Shows the lamps listed in spriteIds[11..27].
                    for (int place = 27; place >= 11; place--) {
                        showLamp(spriteIds[place], 0);
                    }
                    canvas.setSprite(24, 65536, 0, 105, 86);
                    canvas.setSpriteLayer(24, 3);
                    canvas.setSprite(79 - (spriteTable[120] & 0xFF) << 1, 65536, 112, 94, 76);
                    canvas.setSprite(79 - (spriteTable[124] & 0xFF) << 1, 65536, 113, 102, 92);
                    // Sprite 22 and the lives sprite sit at fixed y on screens at least 120 px
                    // tall, otherwise near the bottom edge adjusted by originY.
                    canvas.setSprite(22, 65536, 7, 108, canvas.height >= 120 ? 114 : canvas.height - 6 - canvas.originY);
                    canvas.setSpriteLayer(22, 3);
                    canvas.setSprite(138, 65536, 16 + lives - 1, 113, canvas.height >= 120 ? 112 : canvas.height - 8 - canvas.originY);
                    canvas.setSpriteLayer(138, 3);
                    // Bits 0 and 1 with lamps 51 and 52 are on at the start of every ball;
                    // subState 10 then waits at the launcher.
                    stageFlags |= 3;
                    showLamp(51, 0);
                    showLamp(52, 0);
                    blastY = 0;
                    subState = 10;
                    break;
                }

            // state 30: help screen
            case 30:
                {
                    switch (subState) {
                        // Entry adds Back and an empty command, resets the scroll and shows screen
                        // 469762048, which drawScreen fills from canvas.helpLines.
                        case 0:
                            canvas.addCommand(canvas.backCommand);
                            canvas.addCommand(canvas.emptyCommand);
                            canvas.helpScroll = 0;
                            canvas.setScreen(469762048, false);
                            subState++;
                            break;
                        case 1:
                            break;
                        default:
                            break mainSwitch;
                    }
                    // Back pops the frame that opened help. Returning to the title adds its
                    // commands again; returning to play pushes the play frame again and opens the
                    // pause screen, so play resumes only through Resume.
                    if (canvas.firedCommand == canvas.backCommand) {
                        canvas.removeCommand(canvas.emptyCommand);
                        canvas.removeCommand(canvas.backCommand);
                        stackDepth--;
                        state = (stateStack[stackDepth] >> 16) & 0xFFFF;
                        subState = stateStack[stackDepth] & 0xFFFF;
                        if (state == 10) {
                            canvas.addCommand(canvas.quitCommand);
                            canvas.addCommand(canvas.helpCommand);
                            canvas.setScreen(301989888, false);
                        } else {
                            canvas.removeCommand(canvas.pauseCommand);
                            canvas.removeCommand(canvas.helpCommand);
                            canvas.addCommand(canvas.resumeCommand);
                            canvas.addCommand(canvas.titleCommand);
                            stateStack[stackDepth] = (state << 16) | subState;
                            stackDepth++;
                            subState = 20;
                            canvas.setScreen(33554432, false);
                        }
                        canvas.firedCommand = null;
                        break;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // scroll up
                    if (canvas.helpScroll > 0) {
                        if (keyUp) {
                            canvas.helpScroll--;
                            canvas.startTime = currentTimeMillis;
                        } else if ((canvas.keysCurrent & 0x1024) != 0) {
                            if (currentTimeMillis - canvas.startTime >= 250L) {
                                canvas.startTime = currentTimeMillis;
                                canvas.helpScroll--;
                            }
                        }
                    }
                    // scroll down
                    if (canvas.helpScroll < canvas.helpMaxScroll) {
                        if (keyDown) {
                            canvas.helpScroll++;
                            canvas.startTime = currentTimeMillis;
                        } else if ((canvas.keysCurrent & 0x8101) != 0) {
                            if (currentTimeMillis - canvas.startTime >= 250L) {
                                canvas.startTime = currentTimeMillis;
                                canvas.helpScroll++;
                            }
                        }
                    }
                    canvas.dirty = true;
                    break;
                }
            // state 100: load resource files
            case 100:
                switch (subState) {
                    // compute the total size for the progress bar
                    case 0:
                        // loadTotal is 15479 + 3040 + 2500 plus 15479 − 290 for the decode of file
                        // 0, 36208 in all.
                        canvas.initScreen(0, 0);
                        System.gc();
                        fileIndex = 0;
                        loadTotal = 0;
                        for (int idx = 0; idx < 3; idx++) {
                            loadTotal += recordSizes[idx];
                            if (idx == 0) {
                                loadTotal += recordSizes[idx] - 290;
                            }
                        }
                        if (loadTotal == 0) {
                            break;
                        }
                        loadProgress = 0;
                        canvas.setScreen(285212672, true);
                        subState++;
                        System.gc();
                        break;
                    // open the next data file
                    case 1:
                        // Entry 2 is never opened; its decode works from bufferPos 0.
                        if (fileIndex != 2) {
                            // savedProgress remembers the bar at the file's start for subState 4.
                            canvas.openResource(dataFiles[fileIndex], recordSizes[fileIndex]);
                            savedProgress = loadProgress;
                        }
                        subState = 2;
                        break;
                    // read chunks
                    case 2:
                        if (fileIndex != 2) {
                            // readChunk returns the size read, which is added to progress, or a
                            // negative value at the end; the resource is then closed and decoding
                            // starts.
                            lastY = canvas.readChunk();
                        } else {
                            canvas.bufferPos = 0;
                            lastY = -1;
                        }
                        if (lastY < 0) {
                            subState = 3;
                            subIndex = -1;
                            if (fileIndex != 2) {
                                canvas.closeResource();
                                System.gc();
                            }
                        } else {
                            loadProgress += lastY;
                        }
                        canvas.dirty = true;
                        break;
                    // decode the loaded file
                    case 3:
                        // The decoder for the current file is called once per update until it
                        // returns a negative value; steps for files 0 and 2 add their result to
                        // progress. fileIndex then moves on, and after the third file subState 10
                        // finishes.
                        lastY = -1;
                        if (fileIndex == 1) {
                            lastY = canvas.loadLevelData();
                        }
                        if (fileIndex == 2) {
                            lastY = canvas.loadSound();
                        }
                        if (fileIndex == 0) {
                            lastY = canvas.loadImage();
                        }
                        if (lastY < 0) {
                            subState = 1;
                            if (++fileIndex >= 3 || fileIndex == -1) {
                                subState = 10;
                            }
                            canvas.fileBuffer = null;
                        } else if (fileIndex == 2) {
                            loadProgress += lastY;
                        } else if (fileIndex == 0) {
                            loadProgress += lastY;
                        }
                        canvas.dirty = true;
                        System.gc();
                        break;
                    // restart the current file after a pause
                    case 4:
                        // After an interrupted read, progress goes back to the file's start and
                        // subState 1 reopens it.
                        loadProgress = savedProgress;
                        canvas.closeResource();
                        subState = 1;
                        System.gc();
                        break;
                    // loading done
                    case 10:
                        // Wraps the help text into lines and pops the frame pushed before loading,
                        // the splash at boot.
                        canvas.wrapHelpText();
                        stackDepth--;
                        state = (stateStack[stackDepth] >> 16) & 0xFFFF;
                        subState = stateStack[stackDepth] & 0xFFFF;
                        System.gc();
                        break;
                }
                break;

            // state 200: show a message, then return
            case 200:
                // Counts pauseDelay frames, then holdDelay frames, ignoring keys, then waits for
                // back or fire to pop.
                if (pauseDelay > 0) {
                    pauseDelay--;
                } else if (holdDelay > 0) {
                    holdDelay--;
                } else if (!keyBack && !keyFire) {
                    break;
                } else {
                    stackDepth--;
                    state = (stateStack[stackDepth] >> 16) & 0xFFFF;
                    subState = stateStack[stackDepth] & 0xFFFF;
                }
                break;
        }
        // frameCount is masked to stay non-negative. The pause push happens here, after the
        // frame's work, so state 5 pops exactly the frame that was running.
        frameCount = frameCount + 1 & 0x7FFFFFFF;
        canvas.playSoundById(6);
        if (pushPending) {
            stateStack[stackDepth] = (state << 16) | subState;
            stackDepth++;
            state = 5;
            subState = 0;
            pushPending = false;
        }
    }

    /**
     * Converts the fixed-point point to pixels and requires x within x3..x4, the non-positive side
     * of the line through (x1, y1)-(x2, y2) and the non-negative side of the line through (x3,
     * y3)-(x4, y4). The flipper code passes one half's upper edge and the other half's lower edge,
     * so true means the ball lies in the wedge swept this frame.
     */
    private boolean isBetweenEdges(int x, int y, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int px = x >> 8;
        int py = y >> 8;
        if (x3 <= px && px <= x4 && (x1 - x2) * (py - y1) + (y1 - y2) * (x1 - px) <= 0
                && (x3 - x4) * (py - y3) + (y3 - y4) * (x3 - px) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Paints the screens chosen through canvas.setScreen that are not made of sprites: loading,
     * splash, title with its continue box, and help; other ids draw nothing here. Anchor 17
     * centres text horizontally at the top point and 20 places it top-left; colours are RGB.
     */
    void drawScreen(int screen, PinballCanvas canvas, Graphics graphics, Image[] images) {
        if (screen == 268435456 || screen == 285212672) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, canvas.width, canvas.height);
            graphics.setColor(16777215);
            // pct is the whole percent, 0..100, and fills that many pixels inside the 2-px margin
            // of the 104-px frame; e.g. 18104 of 36208 fills 50 px. A zero total shows an empty
            // bar.
            int pct = loadTotal != 0 ? 100 * loadProgress / loadTotal * 100 / 100 : 0;
            int height = canvas.font.getHeight();
            int centerX = canvas.width >> 1;
            // Centres a block made of the 12-px bar, 15 px of gaps and four text rows.
            int baseY = canvas.height - 12 - 15 - height * 4 >> 1;
            graphics.drawString("Loading", centerX, baseY, 17);
            int barY = baseY + (height + 3);
            int barX = canvas.width - 104 >> 1;
            graphics.drawRect(barX, barY, 104, 12);
            graphics.setColor(16711680);
            barY += 2;
            barX += 2;
            graphics.fillRect(barX, barY, pct, 9);
            barY += 18;
            graphics.setColor(16777215);
            graphics.drawString("\u00a92003 EXAMPLE GAMES", centerX, barY, 17);
            int rowY = barY + (height + 3);
            graphics.drawString("ALL RIGHTS", centerX, rowY, 17);
            graphics.drawString("RESERVED", centerX, rowY + (height + 3), 17);
        }
        if (screen == 318767104) {
            Image image = canvas.images[3];
            graphics.setColor(0);
            graphics.fillRect(0, 0, canvas.width, canvas.height);
            graphics.setColor(16777215);
            int imgX = canvas.width - image.getWidth() >> 1;
            int imgY = canvas.height - image.getHeight() >> 1;
            // An 11-px white band spans the width from one pixel above the image.
            graphics.fillRect(0, imgY - 1, canvas.width, 11);
            graphics.drawImage(image, imgX, imgY, 20);
        }
        if (screen == 301989888) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, canvas.width, canvas.height);
            graphics.setColor(16777215);
            int centerX = canvas.width >> 1;
            int height = canvas.font.getHeight();
            int topY = 3;
            graphics.drawImage(images[5], centerX, topY, 17);
            int soundY = topY + (images[5].getHeight() + 3);
            graphics.setColor(16776960);
            graphics.drawString((saveData[3] & 1) != 0 ? "[*] SOUND (ON)" : "[*] SOUND (OFF)", centerX, soundY, 17);
            int scoreY = soundY + (height + 1);
            graphics.setColor(65280);
            graphics.drawString(new StringBuffer().append("HIGH SCORE:").append(highScore).toString(), centerX, scoreY, 17);
            int pressY = scoreY + (height + 3);
            // The start prompt shows for 3200 of every 4000 ms and is hidden while the continue
            // box is open.
            if (subState != 30 && System.currentTimeMillis() % 4000L < 3200L) {
                graphics.setColor(16711680);
                graphics.drawString("Press [5] to Start", centerX, pressY, 17);
            }
            int footY = canvas.height - (images[3].getHeight() + 3);
            graphics.drawImage(images[3], centerX, footY, 17);
            if (subState == 30) {
                // The box is as wide as the widest of its four strings plus 16 and five rows plus
                // 12 tall; the chosen option is white and the other grey.
                int stringWidth = canvas.font.stringWidth("Continue");
                stringWidth = Math.max(stringWidth, canvas.font.stringWidth("previous"));
                stringWidth = Math.max(stringWidth, canvas.font.stringWidth("game?"));
                stringWidth = Math.max(stringWidth, canvas.font.stringWidth("New game"));
                stringWidth += 16;
                int boxH = canvas.font.getHeight() * 5 + 9 + 3;
                graphics.setColor(0);
                int boxX = canvas.width - stringWidth >> 1;
                int boxY = canvas.height - boxH >> 1;
                graphics.fillRect(boxX, boxY, stringWidth, boxH);
                int textX = canvas.width >> 1;
                boxY += 3;
                graphics.setColor(16777215);
                graphics.drawString("Continue", textX, boxY, 17);
                int y2 = boxY + (1 + height);
                graphics.drawString("previous", textX, y2, 17);
                int y3 = y2 + (1 + height);
                graphics.drawString("game?", textX, y3, 17);
                int y4 = y3 + (3 + height);
                graphics.setColor(menuChoice == 0 ? 16777215 : 5592405);
                graphics.drawString("Continue", textX, y4, 17);
                int y5 = y4 + (1 + height);
                graphics.setColor(menuChoice == 0 ? 5592405 : 16777215);
                graphics.drawString("New game", textX, y5, 17);
            }
        }
        if (screen == 469762048) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, canvas.width, canvas.height);
            graphics.setColor(16777215);
            // Rows that fit at line height + 2. helpLines must hold helpScroll + rows entries.
            int rows = canvas.height / (canvas.font.getHeight() + 2);
            for (int row = 0; row < rows; row++) {
                String line = canvas.helpLines[canvas.helpScroll + row];
                // Lines starting with %CENTER% drop the marker and are centred; other lines start
                // 2 px from the left.
                if (line.indexOf("%CENTER%") != 0) {
                    graphics.drawString(line, 2, 2 + row * (canvas.font.getHeight() + 2), 20);
                } else {
                    graphics.drawString(line.substring("%CENTER%".length()), canvas.width >> 1, 2 + row * (canvas.font.getHeight() + 2),
                            17);
                }
            }
        }
    }

    /**
     * Sets dirX, dirY to (x, y) scaled to length 256: isqrt((x² + y²) >> 4) is about 4 × the
     * length, so (x << 10) / len is 256 x / length. Example: (3072, -4096) has length 5120, len
     * 20480, giving (153, -204). A zero vector throws ArithmeticException.
     */
    private void normalize(int x, int y) {
        int len = isqrt(x * x + y * y >> 4);
        dirX = (x << 10) / len;
        dirY = (y << 10) / len;
    }

    /**
     * Reads ss[i] as the flipper count, then for each flipper a type and a pivot x, y. For both
     * halves of that type it stores the four geomData edge points moved to the pivot, the two
     * normal numbers and the pivot, 12 ints per half, then allocates the flipper sprite at the
     * pivot with frame spriteIds[type]. lineCount becomes count × 4, the bound of index loops over
     * flipperData.
     */
    private void loadTrack(short[] ss, int i) {
        int seg = 0;
        segmentCount = ss[i++];
        lineCount = (short) (segmentCount * 4);
        for (int flipper = 0; flipper < segmentCount; flipper++) {
            short s = ss[i++];
            int g = s * 2 * 10;
            for (int half = 0; half < 2; half++) {
                segData[seg + 0] = ss[i] + geomData[g + 0];
                segData[seg + 1] = ss[i + 1] + geomData[g + 1];
                segData[seg + 2] = ss[i] + geomData[g + 2];
                segData[seg + 3] = ss[i + 1] + geomData[g + 3];
                segData[seg + 4] = ss[i] + geomData[g + 4];
                segData[seg + 5] = ss[i + 1] + geomData[g + 5];
                segData[seg + 6] = ss[i] + geomData[g + 6];
                segData[seg + 7] = ss[i + 1] + geomData[g + 7];
                segData[seg + 8] = geomData[g + 8];
                segData[seg + 9] = geomData[g + 9];
                segData[seg + 10] = ss[i];
                segData[seg + 11] = ss[i + 1];
                g += 10;
                seg += 12;
            }
            int fi = flipper * 4;
            flipperData[fi] = canvas.allocSprite(393216, spriteIds[s], ss[i], ss[i + 1]);
            flipperData[fi + 1] = s;
            flipperData[fi + 2] = 0;
            flipperData[fi + 3] = 0;
            i += 2;
        }
    }

    /**
     * Moves one flipper from its key: bit 0x10000 asks to raise, 0x20000 to lower, 0x100000 marks
     * raised. Example: pressing on a resting flipper sets 0x10000, which in the same call sets
     * position 1 and 0x100000; holding changes nothing; releasing sets 0x20000, which lowers it.
     * Returns 1 when the position changed and always sets the sprite frame to spriteIds[type] +
     * position.
     */
    private int updateFlipper(int index) {
        int hit = 0;
        int key = ((flipperData[index + 1] & 0x1) == 0) ? keyMaskA : keyMaskB;
        if ((flipperData[index + 3] & 0x130000) == 0) {
            if ((canvas.keysCurrent & key) != 0) {
                flipperData[index + 3] |= 0x10000;
            }
        } else if (flipperData[index + 2] != 0) {
            if ((canvas.keysCurrent & key) == 0) {
                flipperData[index + 3] = (flipperData[index + 3] & ~0x130000) | 0x20000;
            }
        } else {
            flipperData[index + 3] &= ~0x130000;
        }
        if ((flipperData[index + 3] & 0x10000) != 0) {
            flipperData[index + 2] = 1;
            flipperData[index + 3] = (flipperData[index + 3] & ~0x10000) | 0x100000;
            hit = 1;
        }
        if ((flipperData[index + 3] & 0x20000) != 0) {
            flipperData[index + 3] &= ~0x20000;
            flipperData[index + 2] = 0;
            hit = 1;
        }
        canvas.setSpriteFrame(flipperData[index], spriteIds[flipperData[index + 1]] + flipperData[index + 2]);
        return hit;
    }

    /**
     * Shows lamp number lamp, four bytes at lamp × 4 in spriteTable, at its frame plus frameOffset
     * and stored x, y: a slot of -1 allocates a new sprite, any other slot s reuses sprite (79 -
     * s) << 1.
     */
    private void showLamp(int lamp, int frameOffset) {
        int base = lamp << 2;
        if (spriteTable[base] == -1) {
            canvas.allocSprite(1441792, (spriteTable[base + 1] & 0xFF) + frameOffset, spriteTable[base + 2] & 0xFF, spriteTable[base + 3] & 0xFF);
        } else {
            canvas.setSprite(79 - (spriteTable[base] & 0xFF) << 1, 393216, (spriteTable[base + 1] & 0xFF) + frameOffset, spriteTable[base + 2] & 0xFF, spriteTable[base + 3] & 0xFF);
        }
    }

    /**
     * Every award counts twice while timers[9] > 0; drawScore is where the total is capped.
     */
    private void addScore(int points) {
        score += points;
        if (timers[9] > 0) {
            score += points;
        }
    }

    /**
     * Aims the ball at paths[pathId][pathIndex] at 7 px per frame and sets timers[5] to the frames
     * needed, rounded up by adding speed − 1 before dividing (speed + 1 for negative speeds); x is
     * used unless the x speed is 0. Example: 20 px (5120) at speedX 1792 gives (5120 + 1791) /
     * 1792 = 3 frames.
     */
    private void resetSegment() {
        int dx = (paths[pathId][pathIndex] << 8) - ballXFixed;
        int dy = (paths[pathId][pathIndex + 1] << 8) - ballYFixed;
        normalize(dx, dy);
        speedX = dirX * 7;
        speedY = dirY * 7;
        if (speedX != 0) {
            timers[5] = (short) ((dx + (speedX < 0 ? (speedX + 1) : (speedX - 1))) / speedX);
        } else {
            timers[5] = (short) ((dy + (speedY < 0 ? (speedY + 1) : (speedY - 1))) / speedY);
        }
        if (timers[5] < 0) {
            timers[5] = (short) (-timers[5]);
        }
    }

    /**
     * Places the ball at pixel (x, y) aimed along unitVectors[direction] at speed px per frame,
     * holds it with bit 0x10 and timers[5] = 15, stops any rolling and resets the ball sprite's
     * flag to 0.
     */
    private void launchBall(int x, int y, int direction, int speed) {
        timers[5] = 15;
        physicsFlags |= 0x10;
        canvas.setSpriteFlag(24, 0);
        dirX = unitVectors[direction << 1];
        dirY = unitVectors[(direction << 1) + 1];
        speedX = dirX * speed;
        speedY = dirY * speed;
        ballXFixed = x << 8;
        ballYFixed = y << 8;
        physicsFlags &= ~1;
        canvas.queueSound(7, 1, 1);
    }

    /**
     * Reflects the direction about unitVectors[normal] using impulse (-d·n in 256 scale, as in the
     * wall code), places the ball about 1 px along the new direction from pixel (x, y) and keeps
     * speedScale/16 of the speed, 37.5% for 6.
     */
    private void bounceBall(int normal, int speedScale, int impulse, int x, int y) {
        int scale = isqrt((speedX >> 8) * (speedX >> 8) + (speedY >> 8) * (speedY >> 8) << 8) * speedScale >> 4;
        normalize((unitVectors[normal << 1] * impulse >> 7) + dirX, (unitVectors[(normal << 1) + 1] * impulse >> 7) + dirY);
        ballXFixed = (x << 8) + dirX;
        ballYFixed = (y << 8) + dirY;
        speedX = dirX * scale >> 8;
        speedY = dirY * scale >> 8;
    }

    /**
     * Lights the next of five bonus lamps (39..43) and pays 1000 × (1 + spinners at state 2),
     * doubled under timers[9]; e.g. two spinners at 2 pay 3000. Once five are lit it does nothing
     * and returns true, and the award roll pays 50000 instead.
     */
    private boolean collectBonus() {
        if (rollCount >= 5) {
            return true;
        }
        showLamp(39 + rollCount, 0);
        int mult = 1;
        for (int idx = 2; idx >= 0; idx--) {
            if (reelHits[idx] == 2) {
                mult++;
            }
        }
        addScore(mult * 1000);
        rollCount++;
        hitBonus++;
        return false;
    }

    /**
     * Shows a message on sprites 30 (id, y 60) and 28 (value, y 72) for 20 frames; a value of -1
     * leaves out the second row, and kind 1 adds a double-score badge on sprite 26 while timers[9]
     * runs. While a message is up, the new one is stored in pendingMessage, replacing any earlier
     * pending one.
     */
    private void showMessage(int id, int value, int kind) {
        if (timers[16] != 0) {
            pendingMessage = (kind << 16) | (id << 8) | (value & 0xFF);
            return;
        }
        canvas.setSprite(30, 65536, id, 60, 60);
        canvas.setSpriteLayer(30, 1);
        if (value != -1) {
            canvas.setSprite(28, 65536, value, 60, 72);
            canvas.setSpriteLayer(28, 1);
            if (kind == 1 && timers[9] > 0) {
                canvas.setSprite(26, 65536, 140, 60, 80);
                canvas.setSpriteLayer(26, 1);
            }
        }
        timers[16] = 20;
    }

    /**
     * Pays when bonus window slot is open and was not the last one closed: 5000 << timers[level],
     * e.g. level 2 pays 20000, with a message. The level rises to 5; a payment at 5 closes the
     * window and records slot in lastBonus, which blocks it until another window pays.
     */
    private void upgradeTimer(int slot, int level) {
        if (timers[slot] != 0 && lastBonus != slot) {
            addScore(5000 << timers[level]);
            showMessage(114, 128 + spriteIds[36 + timers[level]], 1);
            lastBonus = -1;
            if (timers[level] < 5) {
                timers[level]++;
            } else {
                timers[slot] = 0;
                lastBonus = slot;
            }
        }
    }

    /**
     * Sets a reel's three symbol sprites to value and the next two symbols modulo symbolCount, at
     * x 45 + 22 × reel and y from reelSymbols[0..2], which offset shifts by 8 (40, 24, 8 or 48,
     * 32, 16); reelPos keeps value.
     */
    private void showReels(int reel, int offset, int value) {
        reelSymbols[reel * 3] = (short)(40 + offset);
        reelSymbols[reel * 3 + 1] = (short)(24 + offset);
        reelSymbols[reel * 3 + 2] = (short)(8 + offset);
        reelPos[reel] = (short)value;
        canvas.setSprite(79 - (spriteTable[spriteIds[52 + (reel * 3 + 0)] << 2] & 0xFF) << 1, 65536, 32 + value, 45 + reel * 22, reelSymbols[0]);
        canvas.setSprite(79 - (spriteTable[spriteIds[52 + (reel * 3 + 1)] << 2] & 0xFF) << 1, 65536, 32 + (value + 1) % symbolCount, 45 + reel * 22, reelSymbols[1]);
        canvas.setSprite(79 - (spriteTable[spriteIds[52 + (reel * 3 + 2)] << 2] & 0xFF) << 1, 65536, 32 + (value + 2) % symbolCount, 45 + reel * 22, reelSymbols[2]);
    }

    /**
     * Maps a pixel to a 60-px cell: the column is clamped to 0..1 and the row only below, so the
     * 10-entry cell tables need y under 300. Example: (75, 130) gives column 1, row 2, table index
     * 5.
     */
    private void toCell(int[] cell, int x, int y) {
        cell[0] = x / 60;
        cell[1] = y / 60;
        if (cell[1] < 0) {
            cell[1] = 0;
        }
        if (cell[0] < 0) {
            cell[0] = 0;
        }
        if (cell[0] >= 2) {
            cell[0] = 1;
        }
    }

    /**
     * Caps the score at 2000000000 so it fits ten digits and sets each digit sprite, place values
     * 10^9 down to 1; e.g. 12345 puts 1 in the 10000 digit (12345 / 10000 % 10).
     */
    private void drawScore() {
        if (score > 2000000000) {
            score = 2000000000;
        }
        int digit = 0;
        for (int place = 1000000000; place > 0; place /= 10) {
            canvas.setSpriteFrame(79 - digit << 1, 16 + score / place % 10);
            digit++;
        }
    }

    /**
     * Returns the angle of (x, y) in 256ths of a turn from +x, with y pointing down so up is 64.
     * It folds the vector into the first octant, binary-searches tanTable for the degree bin where
     * tanTable[bin] ≤ 256·|y|/|x| < tanTable[bin + 1], unfolds to 0..360 degrees and converts with
     * × 256 / 360. x = 0 returns 64 or 192 at once.
     */
    static int computeAngle(int x, int y) {
        int folded = 0;
        int swap = 0;
        int neg = 0;
        if (x == 0) {
            return y < 0 ? 64 : 192;
        }
        int upY = -y;
        if (x < 0) {
            swap = 1;
            x = -x;
        }
        if (upY < 0) {
            neg = 1;
            upY = -upY;
        }
        if (x < upY) {
            folded = 1;
            int tmp = x;
            x = upY;
            upY = tmp;
        }
        int ratio = (upY << 8) / x;
        int bin;
        if (ratio < tanTable[0]) {
            bin = 0;
        } else {
            // The search starts at 32 and moves by 16, 8, 4, 2, 1, so it can end on bins 1..63; a
            // ratio under tanTable[0] gives 0.
            bin = 32;
            int step = bin >> 1;
            do {
                if (ratio >= tanTable[bin]) {
                    if (ratio < tanTable[bin + 1]) {
                        break;
                    }
                    bin += step;
                } else {
                    bin -= step;
                }
            } while ((step >>= 1) != 0);
        }
        // The swapped octant becomes 90 − bin; negative upward y gives 180 + bin with negative x
        // or 360 − bin without, and negative x alone gives 180 − bin. 180 degrees becomes 128.
        if (folded != 0) {
            bin = 90 - bin;
        }
        if (neg != 0) {
            if (swap != 0) {
                bin = 180 + bin;
            } else {
                bin = 360 - bin;
            }
        } else if (swap != 0) {
            bin = 180 - bin;
        }
        return (bin << 8) / 360;
    }

    /**
     * Returns about 16 × sqrt(v), the square root of v << 8, so a squared pixel length shifted
     * left by 8 gives 256 times the length. Small inputs are scaled up by 2^16 for precision and
     * rounded back by >> 8; a first guess from the magnitude is refined by two Newton steps and a
     * +1 check. Example: isqrt(1) = 16; v ≤ 0 returns v << 8.
     */
    static int isqrt(int v) {
        int sq = v << 8;
        int root = sq;
        int scaled = 0;
        if (root > 0) {
            if (root < 32768) {
                root <<= 16;
                sq = root;
                scaled = 1;
            }
            int hi = root >> 8;
            int shift = 8;
            for (int limit = 4194304; hi < limit; limit >>= 2) {
                shift--;
            }
            int guess = 88 << shift;
            int delta = hi * 22 >> shift + 5;
            int den = guess + delta;
            int first = sq / den + den >> 1;
            root = sq / first + first >> 1;
            if (sq > (root + 1) * root) {
                root++;
            }
            if (scaled != 0) {
                root = root + 127 >> 8;
            }
        }
        return root;
    }

    /**
     * Tests a ray given in fixed point, shifted to pixels, against a segment in pixels: bounding
     * boxes first, then each segment's ends must not lie strictly on the same side of the other's
     * line, and a ray ending exactly on the segment's line does not count. The crossing in pixels
     * goes into out unless out is null, with -10000, -10000 when the determinant is 0.
     */
    boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int[] out) {
        int ax = x1 >> 8;
        int ay = y1 >> 8;
        int bx = x2 >> 8;
        int by = y2 >> 8;
        if (ax >= bx) {
            // The box test orders the ray ends by x, and by y below, before comparing them with
            // both segment ends.
            if ((ax < x3 && ax < x4) || (bx > x3 && bx > x4)) {
                return false;
            }
        } else if ((bx < x3 && bx < x4) || (ax > x3 && ax > x4)) {
            return false;
        }
        if (ay >= by) {
            if ((ay < y3 && ay < y4) || (by > y3 && by > y4)) {
                return false;
            }
        } else if ((by < y3 && by < y4) || (ay > y3 && ay > y4)) {
            return false;
        }
        if (((ax - bx) * (y3 - ay) + (ay - by) * (ax - x3)) * ((ax - bx) * (y4 - ay) + (ay - by) * (ax - x4)) > 0) {
            return false;
        }
        if (((x3 - x4) * (ay - y3) + (y3 - y4) * (x3 - ax)) * ((x3 - x4) * (by - y3) + (y3 - y4) * (x3 - bx)) > 0) {
            return false;
        }
        if ((x3 - x4) * (by - y3) + (y3 - y4) * (x3 - bx) == 0) {
            return false;
        }
        if (out != null) {
            int dxAB = bx - ax;
            int dxCD = x4 - x3;
            int dyAB = by - ay;
            int dyCD = y4 - y3;
            // A vertical ray takes y from the segment's slope, in 8-bit fixed point, at x = ax; a
            // vertical segment takes y from the ray's slope at x = x3.
            if (dxAB == 0) {
                out[0] = ax;
                out[1] = ((dyCD << 8) / dxCD * (ax - x3) >> 8) + y3;
            } else if (dxCD == 0) {
                out[0] = x3;
                out[1] = ((dyAB << 8) / dxAB * (x3 - ax) >> 8) + ay;
            } else {
                int den = (ax - bx) * (y4 - y3) - (x3 - x4) * (by - ay);
                if (den == 0) {
                    out[1] = -10000;
                    out[0] = -10000;
                } else {
                    out[0] = (((bx * ay - ax * by) * (x3 - x4)) - ((x4 * y3 - x3 * y4) * (ax - bx))) / den;
                    out[1] = (((by - ay) * (x4 * y3 - x3 * y4)) - ((y4 - y3) * (bx * ay - ax * by))) / den;
                }
            }
        }
        return true;
    }

    /**
     * Big-endian: bs[i] is the top byte, so bytes 00 00 30 39 read as 12345.
     */
    private int readInt(byte[] bs, int i) {
        return ((bs[i] & 0xFF) << 24) | ((bs[i + 1] & 0xFF) << 16) | ((bs[i + 2] & 0xFF) << 8) | (bs[i + 3] & 0xFF);
    }

    /**
     * Writes value big-endian into bs[i..i + 3], the layout readInt expects.
     */
    private void writeInt(int value, byte[] bs, int i) {
        bs[i] = (byte)(value >> 24 & 0xFF);
        bs[i + 1] = (byte)(value >> 16 & 0xFF);
        bs[i + 2] = (byte)(value >> 8 & 0xFF);
        bs[i + 3] = (byte)(value & 0xFF);
    }
}
