/*
 * Runs the game's display and input layer on a full-screen canvas. A loop thread polls keys, calls
 * pinball.update and paces repaints. paint draws a background chosen by screenId, then a fixed
 * pool of 80 sprite slots packed into spriteAttrs. Text and rectangle sprites point into the
 * textInfo/textChars and rectInfo side tables. Loading is incremental: openResource and readChunk
 * fill fileBuffer, which loadLevelData and loadImage decode, while loadSound builds tones from
 * soundData. Sounds are queued by priority during a frame and started by the loop, and two
 * XOR-checksummed records are kept in the "PB" record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class PinballCanvas extends FullCanvas implements Runnable
{
	/**
	 * state is the handshake between run and paint: 0 means idle, 1 means a repaint was requested,
	 * and 2 means paint is running. height excludes the command bar line.
	 */
	int state,width,height;
	private Pinball pinball;
	boolean finished;
	/**
	 * waitMillis is the minimum gap in milliseconds between frames while pinball.state is 20.
	 * loopMillis is copied into frameDelay, which counts loop passes skipped before the next
	 * repaint.
	 */
	short waitMillis,loopMillis,frameDelay;
	
	Random random=new Random();

	Font font;
	
	/**
	 * Filled one entry per loadSound call, with the same index as soundData.
	 */
	private Sound[] sounds=new Sound[25];
	private Sound currentSound;
	int soundLoops,soundPriority;
	/**
	 * pendingSound of -1 means nothing is queued for the current frame.
	 */
	int pendingSound=-1,pendingSoundArg,pendingSoundPriority;
	/**
	 * Slots from spriteTop to 79 form the top region, and slots below spriteTop the bottom region.
	 * spriteCount is the high-water mark of bottom slots, which the text and rectangle pass in
	 * paint scans.
	 */
	int spriteTop,spriteCount,prevKeys;
	int screenId;
	int originX,originY;
	/**
	 * Scratch counters shared between methods: parseHeader callers, checksum, initScreen and
	 * setAllFlags all overwrite them, so no caller may keep a value in them across another call.
	 */
	int tempIndex,tempIndex2,tempIndex3,tempCounter;
	int imageIndex,helpScroll,helpMaxScroll;
	long startTime;

	String[] helpLines=new String[]
	{
"%CENTER%--How to play--"," ",
"Use the flippers at the bottom of the screen to keep the ball in play as long as possible. Hit the targets to score points."," ",
"%CENTER%--Controls--",
"Sound:","%INDENT%%INDENT%Press the [*] key to toggle ON / OFF.",
"1. Title Screen",
"%INDENT%%INDENT%Start Game:","%INDENT%%INDENT%%INDENT%%INDENT%Press [5].  If saved game data exists, the \"Continue / New Game\" menu will be displayed.  Use the navigation keys to select \"Continue\" or \"New Game.\"",
"%INDENT%%INDENT%Help:","%INDENT%%INDENT%%INDENT%%INDENT%Press the right soft key.",
"%INDENT%%INDENT%Quit:","%INDENT%%INDENT%%INDENT%%INDENT%Press the left soft key.",
"2. Game Play",
"%INDENT%%INDENT%Launch ball:","%INDENT%%INDENT%%INDENT%%INDENT%Press [8].",
"%INDENT%%INDENT%Left Flipper:","%INDENT%%INDENT%%INDENT%%INDENT%Press the left navigation key or [4].",
"%INDENT%%INDENT%Right Flipper:","%INDENT%%INDENT%%INDENT%%INDENT%Press the right navigation key or [6].",
"%INDENT%%INDENT%Both Flippers:","%INDENT%%INDENT%%INDENT%%INDENT%Press the up navigation key or [2].",
"%INDENT%%INDENT%TILT:","%INDENT%%INDENT%%INDENT%%INDENT%Press [5].",
"%INDENT%%INDENT%Pause Game:","%INDENT%%INDENT%%INDENT%%INDENT%Press the left soft key.",
"%INDENT%%INDENT%Help:","%INDENT%%INDENT%%INDENT%%INDENT%Press the right soft key.",
"3. Pause Screen",
"%INDENT%%INDENT%Resume Game:","%INDENT%%INDENT%%INDENT%%INDENT%Press the left soft key.",
"%INDENT%%INDENT%Title:","%INDENT%%INDENT%%INDENT%%INDENT%Press the right soft key."," ",
"%CENTER%--Play Tips--"," ",
"1. Control of Flippers:","%INDENT%Balls will easily drop if you flip both right and left flippers at the same time since the gap is widened. Try "
			+" to flip them seperately."," ",
"2. TILT:","%INDENT%Use the 'TILT' feature to rock the board, and prevent the ball from dropping even when it is out of the flippers' reach."
			+"  'TILT' cannot be performed repeatedly, so perfect timing is needed for this advanced technique."," "
	};
	/**
	 * Two ints per slot, addressed by handle = slot*2. The even word holds bit 31 active, bit 30
	 * top-region marker, bit 29 hidden, bit 28 visible, bits 24-27 layer, bit 20 free-after-draw,
	 * bits 16-19 kind (0x20000 text, 0x40000 rect) and the low 13 bits image, text or rect index.
	 * The odd word is x<<16 | y&0xffff.
	 */
	private int[] spriteAttrs=new int[160];
	/**
	 * Indexed like the spriteData records. Entries 1 and 2 are the alternate background images
	 * swapped by paint.
	 */
	Image[] images=new Image[144];

	/**
	 * Seven shorts per image index: the first two are added to a sprite's position when drawn, and
	 * a zero sixth value makes loadImage skip that index.
	 */
	static final short[] spriteData=new short[]
	{
		-3, -3, 0, 88, 0, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 71, 9,
		-3, -3, 0, 104, 0, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3, -2, 0, 96, 0, 8, 8, -3, 2, 0, 0, 48,
		16, 9, -3, -3, 0, 16, 48, 14, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12, 2, 0, 0, 64, 16, 9, -10,
		-3, 0, 16, 64, 14, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 8, 0, 0, 0, 8, 0, 4, 8,
		0, 0, 0, 16, 0, 4, 8, 0, 0, 0, 24, 0, 4, 8, 0, 0, 0, 32, 0, 4, 8, 0, 0, 0, 40, 0, 4, 8, 0, 0, 0, 48, 0, 4,
		8, 0, 0, 0, 56, 0, 4, 8, 0, 0, 0, 64, 0, 4, 8, 0, 0, 0, 72, 0, 4, 8, 0, 0, 0, 0, 0, 0, 0, -7, -7, 0, 112, 0,
		16, 16, 0, 0, 0, 0, 0, 0, 0, -7, -7, 0, 64, 16, 16, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		136, 152, 16, 16, 0, 0, 0, 152, 152, 16, 16, 0, 0, 0, 136, 168, 16, 16, 0, 0, 0, 152, 168, 16, 16, 0, 0, 0,
		104, 72, 16, 16, 0, 0, 0, 120, 72, 16, 16, 0, 0, 0, 136, 72, 16, 16, 0, 0, 0, 152, 72, 16, 16, -1, 0, 0, 96,
		8, 10, 6, 2, 2, 0, 112, 24, 4, 4, 1, 1, 0, 120, 24, 6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 80, 0, 8, 8, 1, 4,
		0, 0, 16, 14, 8, 2, 2, 0, 16, 16, 12, 12, 2, 3, 0, 32, 16, 12, 12, 0, 0, 0, 48, 16, 7, 8, 0, 0, 0, 56, 16,
		7, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 80, 16, 7, 8, 0, 0, 0, 88, 16, 7, 8, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 48, 24, 7, 8, 0, 0, 0, 56, 24, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 80, 24, 7, 8, 0, 0, 0, 88, 24, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 112,
		16, 7, 8, 0, 0, 0, 120, 16, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -20, 0, 0, 128, 0, 40, 64, 3, 2, 0, 72, 8, 5, 5, 2, 2, 0, 80, 8, 6, 5, 1, 2,
		0, 88, 8, 7, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 32, 8, 8, 0, 0, 0, 8, 32, 8, 8, 0, 0, 0, 16, 32, 8, 8, 0, 0, 0, 24, 32, 8, 8, 0, 0,
		0, 32, 32, 8, 8, 0, -1, 0, 40, 32, 8, 8, 0, -1, 0, 48, 32, 8, 8, 0, -1, 0, 56, 32, 8, 8, 0, 0, 0, 64, 32, 8,
		8, 0, 0, 0, 72, 32, 8, 8, 0, 0, 0, 80, 32, 8, 8, 0, 0, 0, 88, 32, 8, 8, 1, 1, 0, 0, 40, 6, 6, 1, 1, 0, 8,
		40, 6, 6, 2, 1, 0, 16, 40, 5, 7, 1, 1, 0, 24, 40, 5, 7, 1, 1, 0, 32, 40, 6, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		48, 40, 8, 1, -3, 0, 0, 104, 32, 19, 32, 0, 5, 0, 56, 40, 8, 6, 0, 5, 0, 64, 40, 8, 6, 2, 0, 0, 72, 40, 4,
		8, 0, 0, 0, 80, 40, 8, 6, 2, 0, 0, 88, 40, 4, 8, 0, 0, 0, 96, 40, 8, 6, 0, 0, 0, 0, 0, 0, 0, -14, 0, 0, 104,
		184, 28, 7, 3, 4, 0, 72, 48, 8, 12, 0, 0, 0, 0, 0, 0, 0, -10, 4, 0, 80, 48, 8, 12, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 40, 48, 24, 32, 1, 0, 0, 64, 48, 6, 8, -35, 0, 0, 0, 80, 68, 7, -43, 0, 0, 0, 88, 0, 0, -43, 0, 0, 0,
		96, 0, 0, -35, 0, 0, 0, 104, 68, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -35, 0, 0, 0, 128, 72, 7, -19,
		0, 0, 0, 136, 35, 7, -33, 0, 0, 0, 144, 68, 7, -33, 0, 0, 0, 152, 68, 7, -43, 0, 0, 0, 160, 86, 7, -51, 0,
		0, 0, 184, 104, 7, -25, 0, 0, 0, 176, 58, 7, -43, 0, 0, 0, 168, 88, 8, -14, 0, 0, 88, 88, 28, 7, -16, 0, 0,
		88, 96, 34, 7, -17, 0, 0, 88, 104, 35, 7, -17, 0, 0, 88, 112, 35, 7, -17, 0, 0, 88, 120, 35, 7, -17, 0, 0,
		88, 128, 35, 7, -20, 0, 0, 88, 136, 41, 7, -20, 0, 0, 88, 144, 41, 7, -20, 0, 0, 88, 152, 41, 7, -21, 0, 0,
		88, 160, 42, 7, -21, 0, 0, 88, 168, 42, 7, -21, 0, 0, 88, 176, 42, 7, -7, 0, 0, 136, 88, 15, 7, -7, 0, 0,
		136, 96, 15, 7, -7, 0, 0, 152, 88, 15, 7, -7, 0, 0, 152, 96, 15, 7
	};

	/**
	 * keysCurrent is the snapshot taken for this frame; keysTriggered holds only bits newly set
	 * since the previous frame.
	 */
	int keysCurrent,keysTriggered;
	Command helpCommand=new Command("Help",Command.SCREEN,2);
	Command backCommand=new Command("Back",Command.SCREEN,2);
	Command pauseCommand=new Command("Pause",Command.SCREEN,2);
	Command resumeCommand=new Command("Resume",Command.SCREEN,2);
	Command quitCommand=new Command("Quit",Command.SCREEN,2);
	Command titleCommand=new Command("Title",Command.SCREEN,2);
	Command emptyCommand=new Command(" ",Command.SCREEN,2);
	/**
	 * Holds a soft-key command latched by keyPressed until something clears it back to null.
	 */
	Command firedCommand;

	/**
	 * Kept locally rather than given to the platform. The first element is drawn and fired as the
	 * left soft key and the last as the right one.
	 */
	private Vector commands=new Vector(5,1);
	/**
	 * Up to 25 text slots of at most 20 characters each; a longer string makes setText throw.
	 */
	private char[][] textChars=new char[25][20];
	/**
	 * Per text slot, (color<<8)|length, where color itself packs palette index<<8 | anchor; -1
	 * marks a free slot.
	 */
	private int[] textInfo=new int[25];
	private final int[] palette=new int[]{0xFFFFFF,0,0x555555,0xFFFF00,0xFF00};
	/**
	 * Ten rectangles, each stored as width<<16|height followed by an RGB colour.
	 */
	private int[] rectInfo=new int[20];
	/**
	 * When set, paint redraws the background and command bar; otherwise only sprites are drawn
	 * over the previous frame.
	 */
	boolean dirty;
	/**
	 * shakeStep is added to shakeX on the next background paint and then zeroed.
	 */
	short shakeStep;
	int shakeX,shakeY,imageSet;
	private byte[] recordBuffer=new byte[8];
	private boolean soundMuted;
	InputStream resourceStream;
	int loadIndex;
	int bufferPos;
	byte[] fileBuffer;
	
	/**
	 * Tone sequences handed unchanged to Sound with FORMAT_TONE, one per sound id.
	 */
	private final byte[][] soundData=new byte[][]{{2, 74, 58, 64, 4, 0, 11, 28, -125, 20, 73, 58, 0, 0},
		{2, 74, 58, 64, 4, 0, 11, 28, -126, 84, 73, 42, 0, 0},
		{2, 74, 58, 64, 4, 0, 13, 34, -126, -43, 73, 106, -102, -88, 0},
		{2, 74, 58, 64, 4, 0, 19, 36, -125, 84, 73, 90, 24, -95, -54, 24, -95, 90, 0, 0},
		{2, 74, 58, 64, 4, 0, 11, 28, -125, -108, 73, 26, 0, 0},
		{2, 74, 58, 64, 4, 0, 119, 34, 97, -122, 24, 97, -122, 32, 98, 5, -40, 93, -123, -40, 93, -122, 40, 102,
		-122, 40, 94, -123, -88, 86, -123, -24, 98, -123, -24, 90, -123, 104, 82, -123, -88, 94, -123, -88, 86,
		-123, 40, 78, -123, 104, 90, -123, 104, 82, -124, -24, 74, -123, 40, 86, -123, 40, 78, -124, -88, 70, -124,
		-24, 82, -124, -24, 74, -124, 104, -125, -108, 73, 42, 19, -95, 42, 17, -94, 14, 49, 36, 88, 65, -118, 34,
		-64, 0}, {2, 74, 58, 64, 4, 0, 19, 34, -126, 53, 43, 83, 21, 47, 83, 117, 73, 42, -128, 0},
		{2, 74, 58, 64, 4, 0, 17, 32, -126, 53, 49, 82, -75, 35, 83, 21, 43, 80, 0},
		{2, 74, 58, 64, 4, 0, 9, 28, -125, 52, 55, 64, 0},
		{2, 74, 58, 64, 4, 0, 57, 36, -125, 84, 73, 42, 22, -95, -118, 32, -43, 14, 81, 36, -88, 82, -123, -88, 114,
		-118, 41, 67, 84, 57, 69, -110, -95, 74, 22, -95, -118, 26, -95, 26, 20, -95, 122, 0, 0},
		{2, 74, 58, 125, -75, -67, -71, -51, -47, -107, -55, 125, -107, -123, -48, -4, -4, -4, -4, 4, 0, 57, 36,
		-122, 80, 53, 114, 87, 45, 115, 23, 53, 115, -105, 37, 114, -105, 45, 115, 87, 57, 114, 87, 41, 114, -41,
		53, 115, -105, 37, 114, -105, 45, 115, 23, 53, 114, 55, 41, 114, -9, 0, 0, 0, 0},
		{2, 74, 58, 64, 4, 0, 49, 34, -126, -44, 47, 67, 20, 51, 67, 84, 55, 67, -108, 73, 26, 18, -95, 58, 18, -95,
		26, 32, -27, 13, -48, -43, 12, -48, -59, 11, -48, -75, 10, -48, 0},
		{2, 74, 58, 64, 4, 0, -121, 30, 98, -122, 104, 98, -123, -24, 90, -123, 104, 94, -122, 40, 94, -123, -88,
		86, -123, 40, 90, -123, -24, 90, -123, 104, 82, -124, -24, 86, -123, -88, 86, -123, 40, 78, -124, -88, 78,
		-123, 104, 82, -124, -24, 74, -124, 104, 78, -123, 40, 78, -124, -88, 70, -120, 57, 68, -110, -95, 58, 18,
		-95, 26, 32, -27, 13, -48, -75, 13, 81, 36, -88, 90, -122, -88, -94, 84, 45, 67, 84, 65, 106, 26, -94, 73,
		80, -75, 13, 81, 68, -88, 90, -122, -88, 0},
		{2, 74, 58, 64, 4, 0, 41, 34, -126, -76, 45, 67, 20, 53, 67, -108, 45, 67, 20, 53, 67, -108, 73, 26, 32,
		-59, 13, 80, -27, 18, 70, -124, -24, 0}, {2, 74, 58, 64, 4, 0, 13, 28, -126, 52, 43, 67, 20, 55, 0, 0},
		{2, 74, 58, 64, 4, 0, 19, 28, 70, -120, 57, 67, 116, 53, 67, 116, 53, 67, 116, 0},
		{2, 74, 58, 64, 4, 0, 29, 28, -125, 84, 57, 67, 116, 73, 26, 32, -27, 13, 81, 36, 104, -125, 116, 0},
		{2, 74, 58, 64, 4, 0, 13, 28, -125, 21, 51, 83, 85, 55, 80, 0},
		{2, 74, 58, 64, 4, 0, 9, 28, -126, -76, 47, 64, 0},
		{2, 74, 58, 64, 4, 0, 15, 28, -126, 52, 73, 26, 40, -115, 0, 0},
		{2, 74, 58, 64, 4, 0, 15, 34, -126, 52, 73, 26, 32, -115, 0, 0},
		{2, 74, 58, 64, 4, 0, 9, 30, 74, -120, 37, 64, 0},
		{2, 74, 58, 64, 4, 0, 13, 32, -126, -75, 51, 83, 85, 57, 80, 0},
		{2, 74, 58, 64, 4, 0, 15, 32, -126, -76, 55, 67, 20, 73, 26, 0, 0},
		{2, 74, 58, 64, 4, 0, 35, 32, -125, -108, 73, 26, 19, -95, 90, 24, -87, 10, 16, -94, -120, -44, -123, 18,
		98, -86, 43, 80, 0}};
	
	/**
	 * Bitmask written by the key callbacks on the event thread and sampled once per frame by run.
	 */
	int keyState;
	
	public PinballCanvas(Pinball pinball)
	{
		// The drawable height leaves one font line at the bottom for the command bar that
		// drawCommandBar paints.
		font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		width=getWidth();
		height=getHeight()-font.getHeight();
		// Both values come from application properties; a missing or non-numeric property makes
		// parseShort throw here.
		waitMillis=Short.parseShort(pinball.getAppProperty("NAMCO-WAIT"));
		loopMillis=Short.parseShort(pinball.getAppProperty("NAMCO-LOOP"));
		// screenId 0x10000000 has a top byte other than 0 or 0x02, so paint hands it to
		// pinball.drawScreen.
		setScreen(0x10000000,true);
		// Centres the 120x120 play area; for example a 128-pixel width gives originX =
		// (128-120)>>1 = 4.
		originX=width-120>>1;originY=height-120>>1;
		this.pinball=pinball;
	}
	
	
	public void run()
	{
		// This thread is never started; it only serves as an empty Runnable for callSerially,
		// which runs it after pending paints.
		Thread notifyThread=new Thread();
		long currentTime=System.currentTimeMillis();
		while(!finished)
		{ try
		{
			if(isShown())
			{
				keysCurrent=keyState;
				// The operators group as keyState ^ (prevKeys & keyState), which leaves only newly
				// pressed bits. For example keyState 0110 and prevKeys 0011 give 0110 ^ 0010 =
				// 0100.
				keysTriggered=keyState^prevKeys&keyState;
				prevKeys=keyState;
				pinball.update();
				// While nothing is dirty, a repaint is skipped for frameDelay passes. The continue
				// also leaves currentTime unchanged, so the wait below still measures from the
				// last drawn frame.
				if(!dirty && frameDelay>0){frameDelay--;continue;}
				// A repaint is already pending, so the loop forces it through synchronously with
				// serviceRepaints.
				if(state==1)
				{
					repaint();
					serviceRepaints();
				}
				else
					if(state==0){state=1;repaint();pinball.display.callSerially(notifyThread);}
				// Game state 20 starts the sound queued during update. It then yields until paint
				// has returned state to 0 and at least waitMillis have passed since the previous
				// frame.
				if(pinball.state==20)
				{
					if(pendingSound!=-1)
						playSound(pendingSound,pendingSoundArg,pendingSoundPriority);
					pendingSound=-1;pendingSoundPriority=0;
					while(state>=1 || System.currentTimeMillis()-currentTime<waitMillis)
						Thread.yield();
				}
				currentTime=System.currentTimeMillis();
				frameDelay=loopMillis;
			}
			else
			{
				// While hidden, all key bits are dropped so no key seems held when the canvas
				// returns.
				keysCurrent=0;
				keysTriggered=0;
				prevKeys=0;
				keyState=0;
				// pushPending is raised once per hide during state 20, except in sub-states 20 to
				// 22, and the next frame is held back by 3+loopMillis passes.
				if(!pinball.pushPending && pinball.state==20 &&
					pinball.subState!=20 && pinball.subState!=21 && pinball.subState!=22)
				{
					pinball.pushPending=true;
					frameDelay=(short)(3+loopMillis);
				} 
				dirty=true;
				Thread.yield();
			}
		}catch(Exception e){}
		}
		// Reached only after finished is set; an exception inside an iteration is swallowed and
		// the loop simply continues.
		pinball.notifyDestroyed();
	}

	protected void paint(Graphics g)
	{
		try
		{
		// Marks painting in progress; the finally block resets state to 0 however paint exits,
		// which releases the wait in run.
		state=2;
		g.setClip(0,0,width,height);
		g.setFont(font);
		// The top byte of screenId picks the mode: 0 fills the screen with the RGB in the low 24
		// bits, 0x02000000 draws the play-field background, and anything else is drawn by
		// pinball.drawScreen.
		switch(screenId&~0xFFFFFF){
		case 0:
			g.setColor(screenId);
			g.fillRect(0,0,width,height);
			break;
		case 0x2000000:
			shakeX+=shakeStep;
			shakeStep=0;
			// imageSet 0 uses images[1] and imageSet 1 uses images[2]. Only one is kept loaded:
			// the other is dropped and garbage-collected before the needed PNG is decoded.
			Image image=images[1+imageSet];
			if(image==null)
			{ int dst,src;
				if(imageSet==0){dst=2;src=1;}
				else{dst=1;src=2;}
				images[dst]=null;
				System.gc();
				image=Image.createImage("/data/"+src+".png"); 
				images[src]=image;
			}
			// On a full redraw the black bands around the image are filled, so stale pixels
			// outside the 120x120 area are cleared.
			if(dirty)
			{
				int w=image.getWidth(),h=image.getHeight();
				g.setColor(0);
				g.fillRect(0,0,width,originY);
				g.fillRect(0,originY+h,width,height-(originY+h));
				
				g.fillRect(0,originY,originX,h);
				g.fillRect(originX+w,originY,width-(originX+w),h);
				g.drawImage(image,originX-shakeX,originY,20);
			}
			else g.drawImage(image,originX-shakeX,originY,20);
			break;
		default:
			if(dirty)pinball.drawScreen(screenId,this,g,images);
			break;
		}
		if(dirty)
		{
			drawCommandBar(g);
			g.setClip(0,0,width,height);
		}
		dirty=false;
		//drawing sprites 
		int i,handle;
		// First pass: visible rectangle and text sprites in bottom slots below spriteCount. Their
		// x is the upper half of the position word and y the unsigned lower half.
		i=0;
		while(i<spriteCount)
		{
			handle=i<<1;
			if((spriteAttrs[handle]&0x10000000)!=0)
			{ 
				int k=spriteAttrs[handle]&0x1fff;
				switch(spriteAttrs[handle]&0xf0000)
				{
				case 0x40000:
					int j=k<<1;
					g.setColor(rectInfo[j+1]);
					g.fillRect(originX+(spriteAttrs[handle+1]>>16),originY+(spriteAttrs[handle+1]&0xffff),rectInfo[j]>>16
							,rectInfo[j]&0x1fff);
					break;
				case 0x20000:
					g.setColor(palette[textInfo[k]>>16]);
					// For example, a setText color of 0x0314 stores 0x0314xx, giving palette index
					// 3 and anchor 0x14 (TOP|LEFT).
					g.drawString(new String(textChars[k],0,textInfo[k]&0xff)
							,originX+(spriteAttrs[handle+1]>>16),originY+(spriteAttrs[handle+1]&0xffff),textInfo[k]>>8&0xff);
					break;
				}
				if((spriteAttrs[handle]&0x100000)!=0)freeSprite(handle);
			}
			i++;
		}
		// Second pass: image sprites in the top region, drawn by layer from 15 down to 1. A
		// layer-0 sprite is never drawn, and within a layer higher slots are drawn first.
		handle=spriteTop<<1;
		Image img;
		for(int prio=0xf000000;prio>=0x1000000;prio-=0x1000000)
			for(i=158;i>=handle;i-=2)
			{ // painting sprites based their z-order 
				// The slot is skipped if it is hidden, if it is not both active and visible, or if
				// it is on a different layer.
				if((spriteAttrs[i]&0x20000000)!=0  || (spriteAttrs[i]&0x90000000)!=0x90000000
						|| (spriteAttrs[i]&0xf000000)!=prio)continue;
				int k=spriteAttrs[i]&0x1fff;
				int j=k*7;
				int xx=originX+(spriteAttrs[i+1]>>16)+spriteData[j++];
				// <<16>>16 sign-extends y, so a negative y such as 0xFFFE draws at -2.
				int yy=originY+(spriteAttrs[i+1]<<16>>16)+spriteData[j];
				img=images[k];
				// A missing image abandons the rest of this frame's sprites instead of throwing.
				if(img==null){state=0;return;}
				// Kind 0x60000 sprites move with the board shake, so they shift by shakeX and
				// shakeY.
				if((spriteAttrs[i]&0xf0000)==0x60000)
					{
						xx-=shakeX;yy-=shakeY;
					}
				g.drawImage(img,xx,yy,20);
				
				if((spriteAttrs[i]&0x100000)!=0)freeSprite(i);
			}

		}catch(Exception e){state=0;}
				finally{state=0;}
	}
	
	/**
	 * Replaces the platform command handling: commands only go into the local list drawn by
	 * drawCommandBar and fired by keyPressed.
	 */
	public void addCommand(Command c)
	{
		commands.addElement(c);
	}


	public void removeCommand(Command c)
	{
		commands.removeElement(c);
	}


	private void drawCommandBar(Graphics g)
	{
		// Uses the full canvas height, since the bar lies below the height field reserved in the
		// constructor.
		int h=getHeight();
		g.setClip(0,0,width,h);
		g.setColor(0xFFFFFF);
		g.fillRect(0,height+1,width,h-height);
		int countCmd=commands.size();
		if(countCmd>0)
		{
			int y=height+2;
			g.setColor(0);

			g.drawString(((Command)commands.firstElement()).getLabel(),1,y,20);

			// With a single command only the left label is drawn, and keyPressed likewise maps
			// only the left soft key.
			if(countCmd>1)
			{
				String s=((Command)commands.lastElement()).getLabel();
				g.drawString(s,width-(font.stringWidth(s)+1),y,20);
			}
		}
	}


	/**
	 * Clears every slot and reserves the top region. For example, z = 9 gives spriteTop = 70, so
	 * slots 70 to 79 are marked with bit 30. Every text slot is then freed.
	 */
	void initScreen(int screenId,int z)
	{
		this.screenId=screenId;
		spriteTop=79-z;
		spriteCount=0;
		tempIndex=158;
		while(tempIndex>=0){spriteAttrs[tempIndex]=0;tempIndex--;}
		tempIndex=79;while(tempIndex>=spriteTop){spriteAttrs[tempIndex<<1]=0x40000000; tempIndex--;} // set bit 30 on the upper slots
		tempIndex=textInfo.length-1;
		while(tempIndex>=0){ textInfo[tempIndex]=-1;tempIndex--;}
	}


	/**
	 * Takes the highest free text slot. When none is free it returns 0 without writing anything,
	 * so slot 0 keeps its old text.
	 */
	int allocText(String s,int color)
	{
		int i=textInfo.length-1;
		while(i>=0)
		{
			if(textInfo[i]==-1){setText(i,s,color);return i;}
			i--;
		}
		return 0;
	}


	void setText(int n,String s,int color)
	{
		// The length sits in the low byte, so paint draws at most 255 characters; the 20-character
		// row limit applies first.
		textInfo[n]=color<<8|s.length();
		s.getChars(0,s.length(),textChars[n],0);
	}


	void setRect(int n,int width,int height,int color)
	{
		int j=n<<1;
		// paint reads only the low 13 bits of height, and x, y and width come from the upper
		// halves.
		rectInfo[j]=width<<16|height;
		rectInfo[j+1]=color;
	}


	void setScreen(int id,boolean prepared)
	{
		screenId=id;
		if(prepared){shakeY=0;shakeX=0;}
		dirty=true;
	}


	/**
	 * Returns a handle (slot*2) into spriteAttrs. prio carries the kind, layer and flag bits to be
	 * ORed into the attribute word.
	 */
	int allocSprite(int prio,int image,int x,int y)
	{
		int handle=-1;
		// types 0x10000 and 0x60000 take slots from the top, all others from the bottom
		if((prio&~0x700000)!=0x10000 && (prio&~0x700000)!=0x60000)
		{
			tempIndex2=0;
			while(tempIndex2<spriteTop)
			{ handle=tempIndex2<<1;if((spriteAttrs[handle]&0x80000000)==0)break;tempIndex2++;}
			if(tempIndex2>=spriteCount)spriteCount++;
		}
		else
		{
			// Top allocation needs bits 31 and 30 both clear. Slots that initScreen marked never
			// qualify, so the region grows down by one slot, and slots freed later can be reused.
			tempIndex2=79;
			while(tempIndex2>=spriteTop)
			{ handle=tempIndex2<<1;if((spriteAttrs[handle]&0xc0000000)==0)break;tempIndex2--;}
			if(tempIndex2<spriteTop){spriteTop--;handle=spriteTop<<1;}
		}
		setSprite(handle,prio,image,x,y);
		return handle;
	}


	void setSprite(int n,int prio,int image,int x,int y)
	{
		// Keeps only the top-region marker, then sets active, visible and layer 6. The layer ORs
		// with any layer bits already in prio.
		spriteAttrs[n]=(spriteAttrs[n]&0x40000000)|0x80000000|prio|0x10000000|0x6000000|image;
		spriteAttrs[n+1]=x<<16|y&0xffff;
	}


	/**
	 * A text sprite also returns its text slot to the free pool; every bit except the top-region
	 * marker is cleared.
	 */
	void freeSprite(int n)
	{
		if((spriteAttrs[n]&0xf0000)==0x20000)textInfo[spriteAttrs[n]&0xff]=-1;
		spriteAttrs[n]&=0x40000000;
	}


	void moveSprite(int n,int dx,int dy)
	{
		// Moves to the position word of the pair.
		n++;
		spriteAttrs[n]+=dx<<16;
		// y is recomputed within the low half so a carry or borrow cannot reach x. For example
		// 0x000A0005 with dx=2, dy=-3 becomes 0x000C0005 and then 0x000C0002.
		spriteAttrs[n]=spriteAttrs[n]&0xffff0000|(spriteAttrs[n]+dy)&0xffff;
	}
	

	void setSpritePos(int n,int x,int y)
	{
		spriteAttrs[n+1]=x<<16|y&0xffff;
	}


	/**
	 * A flag of -1 toggles visibility; any other value clears the visible bit before ORing flag
	 * in.
	 */
	void setSpriteFlag(int n,int flag)
	{
		if(flag==-1)spriteAttrs[n]^=0x10000000;
		else spriteAttrs[n]=spriteAttrs[n]&0xefffffff|flag;
	}


	/**
	 * Clears bit 29 and ORs flag into every array entry from 158 down to 0, so one call hides or
	 * shows all sprites at once.
	 */
	void setAllFlags(int flag)
	{
		tempIndex=158;
		while(tempIndex>=0){spriteAttrs[tempIndex]=spriteAttrs[tempIndex]&0xdfffffff|flag;tempIndex--;}
	}


	/**
	 * The sentinels 0x10000 and 0x20000 step to the previous or next frame; any other value is
	 * taken as the frame number.
	 */
	void setSpriteFrame(int n,int frame)
	{
		if(frame==0x10000) frame=(spriteAttrs[n]&0x1fff)-1;
		else if(frame==0x20000) frame=(spriteAttrs[n]&0x1fff)+1;
		spriteAttrs[n]=spriteAttrs[n]&~0x1fff|frame;
	}


	/**
	 * Returns the old layer still shifted into bits 24-27, so it can be passed back after >>24.
	 */
	int setSpriteLayer(int n,int layer)
	{
		tempIndex=spriteAttrs[n]&0xf000000;
		spriteAttrs[n]=spriteAttrs[n]&0xf0ffffff|layer<<24;
		return tempIndex;
	}


	boolean isSpriteActive(int n)
	{
		return (spriteAttrs[n]&0x80000000)!=0;
	}


	/**
	 * axis 0 gives the signed x; any other axis gives y as an unsigned 16-bit value.
	 */
	int getSpritePos(int n,int axis)
	{
		return axis==0?spriteAttrs[n+1]>>16:spriteAttrs[n+1]&0xffff;
	}
	
	void playSoundById(int id){applySoundEvent(id,-1);} 
	
	/**
	 * Ids 0, 1 and 7 stop the current sound and clear the queue and priority, id 4 does the same
	 * and mutes, and id 5 unmutes and restarts the current sound when soundLoops is 0. Any other
	 * id changes nothing.
	 */
	void applySoundEvent(int id, int par)
	{try{
		if(id==0)
		{
			soundMuted=false;
			if(currentSound!=null)currentSound.stop();
			pendingSound=-1;pendingSoundPriority=0;soundPriority=0;
		}
		if(id==1)
		{
			soundMuted=false;
			if(currentSound!=null)currentSound.stop();
			pendingSound=-1;pendingSoundPriority=0;soundPriority=0;
		}
		if(id==4)
		{
			soundMuted=true;
			if(currentSound!=null)currentSound.stop();
			pendingSound=-1;pendingSoundPriority=0;soundPriority=0;
		}
		if(id==5)
		{
			soundMuted=false;
			if(currentSound!=null)if(soundLoops==0)try{currentSound.play(soundLoops);}catch(Exception e){}
		}        
		if(id==7)
		{
			soundMuted=false;
			if(currentSound!=null)currentSound.stop();
			pendingSound=-1;pendingSoundPriority=0;soundPriority=0;
		}
		}catch(Exception e){}
	}

	
	/**
	 * For id 0 the test is only whether sounds[n] itself is playing; for other ids it is whether
	 * any sound is playing.
	 */
	boolean canPlaySound(int id,int n)
	{
		if(id==0)return currentSound==null || currentSound!=sounds[n] ||
				currentSound.getState()!=Sound.SOUND_PLAYING;
		else return currentSound==null || currentSound.getState()!=Sound.SOUND_PLAYING;
	}


	/**
	 * Within one frame the highest priority wins, and at equal priority the later request replaces
	 * the earlier one.
	 */
	void queueSound(int id,int par,int priority)
	{
		if(priority>=pendingSoundPriority)
		{
			pendingSound=id;
			pendingSoundArg=par;
			pendingSoundPriority=priority;
		}
	}


	void playSound(int id,int par,int priority)
	{
		// Plays only when the saved sound setting (saveData[3]) is on and sound is not muted.
		if(!(pinball.saveData[3]!=0 && !soundMuted)) return;
		
		
		// A new sound interrupts a playing one only when its priority is at least that of the
		// current sound.
		if((currentSound==null || currentSound.getState()!=Sound.SOUND_PLAYING || priority>=soundPriority))
		{

			if(currentSound!=null)try{currentSound.stop();}catch(Exception e){}
			currentSound=sounds[id];
			soundPriority=priority;
			soundLoops=par;
			try{currentSound.play(soundLoops);}catch(Exception e){}
		}

	}


	/**
	 * Resets the read cursors. A size of 0 or less keeps the previous fileBuffer, which the caller
	 * must have sized large enough.
	 */
	void openResource(String name,int size)throws Exception
	{
		resourceStream=getClass().getResourceAsStream("/data/"+name);
		loadIndex=0;
		bufferPos=0;
		if(size>0)fileBuffer=new byte[size];
	}


	void closeResource()throws Exception
	{
		resourceStream.close();
		resourceStream=null;
	}


	/**
	 * Appends up to 512 bytes per call at bufferPos and returns the count read, or -1 at the end
	 * of the stream. Callers repeat it until it returns -1.
	 */
	int readChunk()throws Exception
	{
		byte[] data=new byte[512];
		int len=resourceStream.read(data);
		if(len>0)
			for(int i=0;i<len;i++){fileBuffer[bufferPos]=data[i];bufferPos++;}
		return len;
	}


/**
 * Returns every entry of a table file as its own array; an entry whose size is 0 stays null.
 */
private byte[][] readTable(byte[] buf,int size)throws Exception
{
	int[] sizes=new int[257];
	tempIndex=parseHeader(sizes,buf,size);
	byte[][] result=new byte[tempIndex][];
	// Data starts just after the header, terminator included. For example 16-bit sizes 4, 2 and
	// the 0xFFFF terminator give count 2 and data at byte 6: entry 0 spans bytes 6-9 and entry 1
	// bytes 10-11.
	int k=(tempIndex+1)*size;
	tempCounter=0;while(tempCounter<tempIndex){if(sizes[tempCounter]!=0){result[tempCounter]=new byte[sizes[tempCounter]];tempIndex3=0;while(tempIndex3<result[tempCounter].length){result[tempCounter][tempIndex3]=buf[k];tempIndex3++;k++;}}tempCounter++;}
	return result;
}


/**
 * Finds one entry by summing the sizes before it, and returns null when index is at or beyond the
 * entry count.
 */
private byte[] readEntry(byte[] buf,int size,int index)throws Exception
{
	int[] sizes=new int[257];
	tempIndex=parseHeader(sizes,buf,size);
	if(tempIndex<=index)return null;
	tempIndex2=(tempIndex+1)*size;
	tempIndex=0;while(tempIndex<index){if(sizes[tempIndex]!=0)tempIndex2+=sizes[tempIndex];tempIndex++;}
	byte[] b=new byte[sizes[index]];
	tempIndex=0;while(tempIndex<b.length){b[tempIndex]=buf[tempIndex2+tempIndex];tempIndex++;}
	return b;
}


/**
 * Reads up to 256 sizes of one byte or two little-endian bytes each, stopping at an all-ones
 * terminator, and returns how many came before it.
 */
private int parseHeader(int[] sizes,byte[] buf,int size)
{
	int count,k=0;
	for(count=0;count<256;count++)
	{
		if(size==1)
		{
			sizes[count]=buf[k++];
			if((sizes[count]&0xff)==255)break;
		}
		if(size==2)
		{
			sizes[count]=(buf[k++]&0xff);
			sizes[count]|=((buf[k++]&0xff)<<8);
			if((sizes[count]&0xffff)==65535)break;
		}
	}
	return count;
}


	int loadLevelData()throws Exception
	{
		// Tables in order: 0 tangents, 1 sines, 2 unit vectors, 3 mixed layout data, 4 cell
		// events, 5 cell contents, 6 sprite ids. Shorts are little-endian, with the low byte
		// masked and the high byte sign-extended; for example bytes 0x34,0x12 give 0x1234.
		byte[][] tables=readTable(fileBuffer,2);
		for(tempIndex=0;tempIndex<tables[1].length;tempIndex+=2)Pinball.sinTable[tempIndex>>1]=(short)((tables[1][tempIndex+1]<<8)|(tables[1][tempIndex]&0xff));
		for(tempIndex=0;tempIndex<tables[0].length;tempIndex+=2)Pinball.tanTable[tempIndex>>1]=(short)((tables[0][tempIndex+1]<<8)|(tables[0][tempIndex]&0xff));
		for(tempIndex=0;tempIndex<tables[2].length;tempIndex+=2)pinball.unitVectors[tempIndex>>1]=(short)((tables[2][tempIndex+1]<<8)|(tables[2][tempIndex]&0xff));
		// In tables 5 and 4 the first byte of each cell is that cell's length, so the short values
		// start at the cell count. Arrays are allocated only when null, so a later load reuses the
		// earlier sizes.
		tempCounter=pinball.cellTable.length;
		for(tempIndex=0;tempIndex<pinball.cellTable.length;tempIndex++)
		{
			if(pinball.cellTable[tempIndex]==null)pinball.cellTable[tempIndex]=new short[tables[5][tempIndex]&0xff];
			for(tempIndex3=0;tempIndex3<pinball.cellTable[tempIndex].length;tempIndex3++)
			{
				pinball.cellTable[tempIndex][tempIndex3]=(short)((tables[5][tempCounter+1]<<8)|(tables[5][tempCounter]&0xff));
				tempCounter+=2;
			}
		}
		tempCounter=pinball.cellEvents.length;
		for(tempIndex=0;tempIndex<pinball.cellEvents.length;tempIndex++)
		{
			// A zero length in table 4 gives the cell no event list.
			if(tables[4][tempIndex]==0)pinball.cellEvents[tempIndex]=null;
			else
			{
				if(pinball.cellEvents[tempIndex]==null)pinball.cellEvents[tempIndex]=new short[tables[4][tempIndex]&0xff];
				for(tempIndex3=0;tempIndex3<pinball.cellEvents[tempIndex].length;tempIndex3++)
				{
					pinball.cellEvents[tempIndex][tempIndex3]=(short)((tables[4][tempCounter+1]<<8)|(tables[4][tempCounter]&0xff));
					tempCounter+=2;
				}
			}
		}
		tempCounter=0;
		// Table 3 is read as a sequence of count-prefixed blocks in this order: start positions,
		// geometry bytes, path lengths, then path bytes, and finally a sprite count times four
		// bytes.
		if(pinball.startPos==null)pinball.startPos=new short[tables[3][tempCounter]];tempCounter++;
		for(tempIndex=0;tempIndex<pinball.startPos.length;tempIndex++)
		{
			pinball.startPos[tempIndex]=(short)((tables[3][tempCounter+1]<<8)|(tables[3][tempCounter]&0xff));
			tempCounter+=2;
		}
		if(pinball.geomData==null)pinball.geomData=new byte[tables[3][tempCounter]];tempCounter++;
		for(tempIndex=0;tempIndex<pinball.geomData.length;tempIndex++)pinball.geomData[tempIndex]=tables[3][tempCounter++];
		if(pinball.paths==null)pinball.paths=new short[tables[3][tempCounter]][];
		tempIndex2=tempCounter+1;tempCounter+=1+pinball.paths.length;
		for(tempIndex=0;tempIndex<pinball.paths.length;tempIndex++)
		{
			pinball.paths[tempIndex]=new short[tables[3][tempIndex2+tempIndex]];
			for(tempIndex3=0;tempIndex3<pinball.paths[tempIndex].length;tempIndex3++)
			{
				// Path values are unsigned bytes widened to short.
				pinball.paths[tempIndex][tempIndex3]=(short)(tables[3][tempCounter]&0xff);
				tempCounter++;
			}
		}
		if(pinball.spriteTable==null)pinball.spriteTable=
			new byte[(tables[3][tempCounter]&0xff)<<2];tempCounter++;
		for(tempIndex=0;tempIndex<pinball.spriteTable.length;tempIndex++)pinball.spriteTable[tempIndex]=tables[3][tempCounter++];
		pinball.spriteIds=tables[6];
		return -1;
	}


	/**
	 * Builds one Sound per call so loading can advance in steps. It returns 100 while sounds
	 * remain and -1 once all 25 exist.
	 */
	int loadSound()throws Exception
	{
		int count=-1;
		if(loadIndex<25)
		{
			sounds[loadIndex]=new Sound(soundData[loadIndex],Sound.FORMAT_TONE);
			loadIndex++;
			count=100;
		}
		return count;
	}



	/**
	 * Decodes one PNG entry per call into the next image index that has image data. It returns the
	 * entry's byte length, or -1 and releases fileBuffer when the entries run out.
	 */
	int loadImage()throws Exception
	{
		int[] sizes=new int[257]; 
		// Index 0 restarts the image numbering; the header count read here is not used.
		if(loadIndex==0){imageIndex=0;parseHeader(sizes,fileBuffer,2);}
		byte[] data=readEntry(fileBuffer,2,loadIndex);
		if(data==null){fileBuffer=null;return-1;}
		// skip entries without an image (zero width)
		while(spriteData[imageIndex*7+5]==0)imageIndex++;
		tempIndex=data.length;
		images[imageIndex]=Image.createImage(data,0,tempIndex);
		loadIndex++;
		imageIndex++;
		return tempIndex;
	}


	/**
	 * Record 1 holds four big-endian ints in bytes 0-15 and an XOR checksum in byte 16. recordData
	 * must hold at least 20 bytes because it is cleared and then written as 20. The method returns
	 * 0 after writing and -1 on any store error.
	 */
	int saveRecord(byte[] recordData)
	{	
		int[] values=new int[4];
		int currentTime=(int)(System.currentTimeMillis()/1000);
		boolean expired=false;
		int status=-1;
		Object b=null;
		tempIndex=3;while(tempIndex>=0){values[tempIndex]=0;tempIndex--;}
		tempIndex=recordData.length-1;while(tempIndex>=0){recordData[tempIndex]=0;tempIndex--;}
		try
		{ 
			RecordStore rs=RecordStore.openRecordStore("PB",true);
			int result;
			if(rs.getNumRecords()==0)
			{ 
				rs.addRecord(recordData,0,20);
				values[1]=currentTime;
				result=1;
			}
			else
			{
				rs.getRecord(1,recordData,0);
				tempIndex2=0;
				tempIndex=0;
				while(tempIndex<16){tempIndex2^=recordData[tempIndex];tempIndex++;}
				// A checksum mismatch discards the stored values and starts again from zeros with
				// the current time in slot 1.
				if(tempIndex2!=recordData[16]){tempIndex=19;while(tempIndex>=0){recordData[tempIndex]=0;tempIndex--;}values[1]=currentTime;result=1;}
				else
				{
					tempIndex=0;
					while(tempIndex<4){
						values[tempIndex]=(recordData[tempIndex<<2]&0xff)<<24|(recordData[(tempIndex<<2)+1]&0xff)<<16|(recordData[(tempIndex<<2)+2]&0xff)<<8
								|recordData[(tempIndex<<2)+3]&0xff;
						tempIndex++;
					}
					if(values[2]>=30)expired=true;
					if(values[0]>=currentTime)expired=true;
					if(currentTime-values[1]>=31*24*3600)expired=true;
					if(!expired){values[2]++;result=0;}
				}
			}
			result=0;
			if(result==0||result==1)
			{
				// Slot 0 always receives the current time in seconds before the record is
				// rewritten.
				values[0]=currentTime;
				tempIndex=0;
				while(tempIndex<4){
					recordData[tempIndex<<2]=(byte)(values[tempIndex]>>24&0xff);
					recordData[(tempIndex<<2)+1]=(byte)(values[tempIndex]>>16&0xff);
					recordData[(tempIndex<<2)+2]=(byte)(values[tempIndex]>>8&0xff);
					recordData[(tempIndex<<2)+3]=(byte)(values[tempIndex]&0xff);
					tempIndex++;
				}
				recordData[16]=0;
				tempIndex=0;
				while(tempIndex<16){recordData[16]^=recordData[tempIndex];tempIndex++;}
				rs.setRecord(1,recordData,0,20);
			}
			rs.closeRecordStore();
			return result;
		}
		catch(Exception e)
		{
			return -1;
		}
	}


/**
 * Works on record 2, which holds 16 data bytes plus an XOR checksum. opCode 0 writes it and
 * returns 1. Otherwise, when only record 1 exists, record 2 is created and -1 returned; else it is
 * read and 0 returned if the checksum matches.
 */
int recordStoreOp(int opCode,byte[] recordData)throws Exception
{
	RecordStore rs=RecordStore.openRecordStore("PB",true);
	int result=1;
	try{
	if(opCode==0)
	{
		recordData[16]=0;
		tempIndex2=0;
		while(tempIndex2<16){recordData[16]^=recordData[tempIndex2];tempIndex2++;}
		rs.setRecord(2,recordData,0,recordData.length);
	}
	else if(rs.getNumRecords()==1)
	{
		rs.addRecord(recordData,0,17);
		result=-1;
	}
	else
	{
		rs.getRecord(2,recordData,0);
		// The stored checksum XOR the recomputed one is 0 exactly when they agree.
		result=recordData[16]^checksum(recordData,16);
	}
	}finally{rs.closeRecordStore();}
	return result;
}


/**
 * XOR of the first len bytes; it uses the shared tempIndex2 as its counter.
 */
byte checksum(byte[] recordData,int len)
{
	int checksum=0;
	for(tempIndex2=0;tempIndex2<len;tempIndex2++)checksum^=recordData[tempIndex2];
	return (byte)checksum;
}

	
	/**
	 * Rewrites helpLines in place, so it should run only once. A leading %CENTER% is kept on every
	 * wrapped piece, and each %INDENT% becomes one space that is repeated on continuation lines.
	 */
	public void wrapHelpText()
	{
		Vector lines=new Vector(0,1);
		int maxWidth=getWidth()-4;
		// The usable width is 9 pixels narrower than the canvas.
		maxWidth-=5;
		for(int i=0;i<helpLines.length;i++)
		{
			boolean done=false;
			String line=helpLines[i].indexOf("%CENTER%")==0
					?helpLines[i].substring("%CENTER%".length()):helpLines[i];
			line=line.trim();
			String preSpace="";
			while(line.indexOf("%INDENT%")==0)
			{
				line=line.substring("%INDENT%".length());
				preSpace+=" ";
			}
			line=preSpace+line;
			// The break falls at the last space before the text gets too wide. For "aa bb cc"
			// where "aa bb" fits, the spaces at 2 and 5 fit, the next search finds none, and the
			// line splits into "aa bb" and "cc".
			while(!done)
			{
				int wrapIndex=-1;
				if(font.stringWidth(line)>maxWidth)
				{
					boolean scanning=false;
					int k=0,l=0;
					if(line.indexOf(" ",0)!=-1)
					{
						while(!scanning)
						{
							l=k-1;
							k=line.indexOf(" ",k);
							if(k==-1 || font.stringWidth(line.substring(0,k))>maxWidth)
							{
								scanning=true;
								// If even the first word is too wide, the break falls at the first
								// space; a too-wide line with no spaces is kept whole.
								wrapIndex=(l!=-1?l:k);
							}
							else k++;
						}
					}
				}
				if(wrapIndex==-1)
				{
					done=true;
					lines.addElement(
							(helpLines[i].indexOf("%CENTER%")!=0?"":"%CENTER%")+line);
				}
				else
				{
					lines.addElement((helpLines[i].indexOf("%CENTER%")!=0?"":"%CENTER%")+line.substring(0,wrapIndex));
					line=preSpace+line.substring(wrapIndex+1);
				}
			}
		}
		helpLines=new String[lines.size()];
		for(int i=0;i<lines.size();i++)helpLines[i]=(String)lines.elementAt(i);
		// Scroll range is the line count minus the visible rows of font height + 2. For example
		// 100 lines with height 160 and font height 12 give 100 - 11 = 89.
		helpMaxScroll=helpLines.length-height/(font.getHeight()+2);
	}

	public void keyPressed(int key)
	{
		// A key code of 0 is ignored.
		if(key==0)return;
		try
			{
			// A new soft key is latched only when no command is pending. The left soft key (-6)
			// maps to the first command, and the right one (-7) to the last if there are two or
			// more; the blank placeholder command is never latched.
			if(firedCommand==null)
			{	if(key==-6)firedCommand=(Command)commands.firstElement();
				else if(commands.size()>1 && key==-7)
					firedCommand=(Command)commands.lastElement();
				if(firedCommand==emptyCommand)firedCommand=null;
			}
			}
			catch(NoSuchElementException e){firedCommand=null;}
		// Digits use bits 0..9, * uses bit 10 and the clear key (-8) 0x20000, back; game actions use
		// 0x1000 up, 0x2000 left, 0x4000 right, 0x8000 down and 0x10000 fire.
		if(key>='0' && key<='9')keyState|=1<<(key-'0');
		else if(key=='*')keyState|=0x400;
		else if(key==-8)keyState|=0x20000;
		else{
		int action=getGameAction(key);
		if(action==RIGHT)keyState|=0x4000;
		else if(action==UP){keyState|=0x1000; }
		else if(action==FIRE)keyState|=0x10000;
		else if(action==LEFT)keyState|=0x2000;
		    else if(action==DOWN)keyState|=0x8000;
			}
	}


	/**
	 * Repeats are ignored; a held key stays set in keyState until keyReleased clears it.
	 */
	public void keyRepeated(int key)
	{
	}


	/**
	 * Clears the same bits keyPressed sets, using the same key-to-bit mapping.
	 */
	public void keyReleased(int key)
	{
		if(key==0)return;
		if(key>='0' && key<='9')keyState&=~(1<<(key-'0'));
		else if(key=='*')keyState&=~0x400;
		else if(key==-8)keyState&=~0x20000;
		else{
		int action=getGameAction(key);
		if(action==RIGHT)keyState&=~0x4000;
		else if(action==UP)keyState&=~0x1000;
		else if(action==FIRE)keyState&=~0x10000;
		else if(action==LEFT)keyState&=~0x2000;
		    else if(action==DOWN)keyState&=~0x8000;
			
		}
	}
}
