/*
 * Runs a grid puzzle game on a full-screen canvas, 240 by 300 pixels with a 20-pixel soft-key
 * strip below, from one game thread. run() first shows a language picker, then loads the packed
 * images and the saved game, then loops dispatching on gameState to blocking routines for the
 * menu, chapter map, level, story, results and epilogue. Each routine polls keys through
 * consumeKey, sets the screen code and calls repaint with serviceRepaints, so paint draws from
 * shared fields the routine just set. Progress sits in static puzzleState and is written by
 * saveGame to the DC store, with the high score and chapter flags going to HIGHSCORE. Music is one
 * MIDI Player, rebuilt on each selectSong call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so a thread can drive run(); super(false) keeps ordinary key events flowing
 * to keyPressed, which is the only input path the loops read.
 */
final class PuzzleCanvas extends GameCanvas implements Runnable {

	/**
	 * When true, runLevel skips the player-enemy collision test and the menu screen prints
	 * strings[21] under the items.
	 */
	private boolean cheatEnabled = false;
	/**
	 * updateScore raises highScore only while this is true.
	 */
	private boolean trackHighScore = true;
	private byte[] imageData;
	private Main midlet;
	private String softRight = " ";
	private String softLeft = " ";
	/**
	 * Last key code stored by keyPressed on the event thread; 0 means no key. consumeKey reads and
	 * clears it, so only the newest press between two polls is seen.
	 */
	private int keyCode = 0;
	/**
	 * Index of the chosen language, 0 to 4; kept in the LANGUAGE record store and used by
	 * loadLanguageStrings to skip to that language's block.
	 */
	private int languageIndex = 0;
	private String[] languageNames = null;
	/**
	 * Key for the current frame; every loop assigns it once from consumeKey before testing it, so
	 * a press acts on one frame only.
	 */
	private static int lastKey;
	/**
	 * Loading steps done so far, out of 82: one for the offset table and one per sliced image;
	 * drawLoadingBar scales the bar by it.
	 */
	private int loadProgress;
	private int menuY;
	/**
	 * Selects the branch of paint. Values used: -2 picker, -1 loading, 2 menu, 12 level, 20
	 * confirm dialog, 30 stage select, 40 story, 50 ending, 60 results, 70 epilogue, 80 help, 101
	 * map.
	 */
	private int screen;
	/**
	 * overlayTimer counts frames of the level overlay; paint shows sprites[overlayImage] while the
	 * count is between 1 and overlayDuration, and sets it back to 0 once it is past that range.
	 */
	private int overlayTimer;
	private int overlayImage;
	private int overlayDuration;
	/**
	 * Number of chapters open on the world map. runStory recounts it from chapterCleared; runMap
	 * lets the player move only to chapters at or below it, and the story text is strings[33 +
	 * storyStage].
	 */
	private int storyStage;
	/**
	 * Seven flags written to HIGHSCORE; runLevel sets one when the last step of its chapter is
	 * won, which also sets storyPending.
	 */
	private boolean[] chapterCleared = new boolean[7];
	/**
	 * True while a story page must still be shown; runStory returns at once when it is false.
	 * Saved as byte 112 with 0 meaning pending.
	 */
	private boolean storyPending = true;
	private int storyImage = 0;
	private String[] textLines;
	private boolean animatingForward = true;
	private boolean storyShown = false;
	private boolean resultsShown = false;
	private boolean allCleared = false;
	/**
	 * Set when a map step is confirmed so the map's status line stays blank; paint's level branch
	 * clears it on the first level frame.
	 */
	private boolean levelStarting = false;
	/**
	 * Grid column and row of the last puzzle started from stage select, so the cursor returns
	 * there; runMenu zeroes both before opening the grid.
	 */
	private int savedCol;
	private int savedRow;
	private int gemCount;
	/**
	 * Y positions of the epilogue's falling sprite, read as bounceOffsets[frame - 1]; the 24
	 * entries match the 24 frames runEpilogue spends in its first sub-state.
	 */
	private int[] bounceOffsets = {
			-56, -48, -40, -32, -24, -16, -8, 0, 8, 16, 24, 16, 12, 10, 10, 12, 16, 24, 20, 19, 20, 24, 22, 24};
	private boolean playing = true;
	private Player bgmPlayer;
	/**
	 * Indexed by selectSong; entries 0 to 2 loop forever, the others play once.
	 */
	private String[] songs = {
			"/bgm_map.mid", "/bgm_1.mid", "/bgm_2.mid", "/nice.mid", "/start.mid",
			"/fantastic.mid", "/hit.mid", "/dead.mid"};
	private static long lastTimestamp;
	private static Image splashImage;
	private static Font font;
	private static final int lineHeight;
	private static int highScore;
	private static String[] strings;
	private static Graphics screenGraphics;
	private static long lastFrameTime;
	public static Image[] sprites;
	private static int inputMask;
	public static int pendingInput;
	public static Sprite playerSprite;
	public static Sprite[] enemySprites;
	public static Level level;
	public static int currentChapter;
	public static int currentStep;
	public static int currentPuzzle;
	// per puzzle: low byte holds the best move count, the higher bits are progress flags
	public static int[] puzzleState;
	/**
	 * Play time in milliseconds. saveGame stores whole seconds in two bytes; runLevel caps it at
	 * 59,999,999 ms, which is 59,999 s and fits under the 65,535 two bytes can hold.
	 */
	public static int playTime;
	/**
	 * Capped at 255 in runLevel so the single save byte holds it.
	 */
	public static int deathCount;
	/**
	 * Six bytes saved in the DC record; loadGame forces entry 0 to 1 and runResults sets entry
	 * resultChapter.
	 */
	public static int[] chapterVisited;
	public static int savedOption;
	/**
	 * Timestamp of the last play-time sample as an int of currentTimeMillis; runLevel adds only
	 * gaps shorter than one second.
	 */
	public static int lastTick;
	/**
	 * Moves taken in the current attempt, capped at 99 so the low byte of puzzleState can hold it
	 * as the best count.
	 */
	public static int moveCount;
	/**
	 * Drives run()'s dispatch; the blocking routines change it to hand control on. -10 ends the
	 * game loop.
	 */
	public static int gameState;
	private int[] imageOffsets;
	private int dialogChoice = 0;
	private int selectedMenuItem = 0;
	private int currentSong = -1;
	private int score = 0;
	private int textOffset = 0;
	private int titleY;
	private boolean soundEnabled;
	int cursorX;
	int cursorY;
	int scrollX;
	int playerFrame;
	int newGems;
	/**
	 * First puzzle index of each chapter, with 50 closing the last one; chapter c covers
	 * chapterStarts[c] to chapterStarts[c+1] - 1, so chapter 1 is puzzles 3 to 7 and chapter 5 is
	 * puzzles 31 to 44.
	 */
	int[] chapterStarts = {0, 3, 8, 14, 21, 31, 45, 50};
	/**
	 * An x,y pair per chapter in half-scale map units; drawing doubles them with << 1, so chapter
	 * 0 sits at pixel (66, 146).
	 */
	int[] chapterMapCoords = {33, 73, 48, 49, 78, 50, 65, 40, 60, 22, 93, 26, 112, 23};
	/**
	 * Index of each chapter's first point in pathPoints. drawMap draws points 0 to
	 * pathStarts[storyStage] - 1, so only paths leading up to the newest open chapter appear, and
	 * runMap walks between these indices.
	 */
	int[] pathStarts = {0, 9, 17, 20, 22, 29, 32};
	/**
	 * x,y pairs of the dots on the world map paths, in the same half-scale units as
	 * chapterMapCoords.
	 */
	int[] pathPoints = {28, 71, 22, 69, 18, 64, 19, 58, 22, 54, 28, 51, 33, 50, 39, 50, 44, 51, 57, 53, 61, 57, 63, 61,
			68, 65, 73, 67, 78, 67, 81, 63, 82, 58, 81, 46, 79, 42, 74, 42, 66, 36, 63, 31, 70, 26, 74, 28, 78, 32, 81,
			36, 87, 38, 93, 37, 96, 34, 102, 29, 106, 31, 112, 32};
	/**
	 * The eight puzzles that award a gem; winning one within its move limit sets its 0x400 bit
	 * once.
	 */
	int[] gemPuzzles = {11, 16, 19, 24, 28, 34, 39, 43};
	/**
	 * Par move count per puzzle, used by updateScore and the map counter. paint lowers an entry to
	 * the player's best whenever the best is smaller, so the values change at run time and are not
	 * saved.
	 */
	int[] targetMoves = {4, 5, 9, 7, 9, 8, 11, 13, 9, 19, 15, 24, 17, 16, 17, 21, 21, 22, 18, 12, 28, 13, 29, 21, 30,
			16, 30, 18, 38, 31, 22, 34, 21, 28, 26, 32, 38, 17, 20, 28, 30, 40, 45, 30, 37, 22, 21, 35, 20, 44};
	/**
	 * Help paging state: lines that fit on one page, total wrapped lines, and the first line
	 * shown, which moves a whole page at a time.
	 */
	int linesPerPage;
	int totalLines;
	int scrollOffset;
	String[] helpLines;
	/**
	 * Scratch fields shared by runMap and paint with a meaning per map phase; in phase 6 runMap
	 * leaves the current path point in index for paint, while several paint loops overwrite both,
	 * so their values last only until the next repaint.
	 */
	int index;
	int offset;
	/**
	 * Frame counter for the current animation; each routine resets it and advances it once per
	 * loop.
	 */
	int frame;
	int resultChapter = 0;
	int gemsFound = 0;
	int clearedCount = 0;
	/**
	 * Stage-select cell before this frame's key; paint outlines it dark, and runStageSelect
	 * compares it to spot cursor movement.
	 */
	int lastCell = 0;
	/**
	 * Map state: 0 choosing a chapter, 1 chapter panel opening, 2 building stepLayout, 3 choosing
	 * a step, 4 cursor moving between steps, 5 panel closing, 6 walking a path between chapters,
	 * and 10 then 11 returning to 3 after gems were won.
	 */
	int mapPhase = 0;
	int subState = 0;
	/**
	 * In phase 0 the direction pressed, 0 to 3 for up, down, left and right, used as the column of
	 * chapterLinks; in phases 3 and 4 the step the cursor left.
	 */
	int lastMove = 0;
	/**
	 * Set to 1 when a step is confirmed; runMap's next pass returns with gameState 12. Any other
	 * value becomes -1 on each pass.
	 */
	int selectRequest = 0;
	String statusText = "";
	/**
	 * Step kind per puzzle. Each chapter opens with 0 and ends with 5; a 2 is a fork whose next
	 * two puzzles stand one above the other, a 3 is the upper branch and does not move x forward,
	 * and a 4 adds 8 extra units of x.
	 */
	int[] stepTypes = {0, 1, 5, 0, 1, 1, 1, 5, 0, 1, 2, 3, 4, 5, 0, 2, 3, 4, 2, 3, 5, 0, 1, 2, 3, 4, 1, 2, 3, 4, 5, 0,
			1, 2, 3, 4, 1, 1, 2, 3, 4, 1, 2, 3, 5, 0, 1, 1, 1, 5};
	// four neighbours per chapter on the map: up, down, left, right
	int[] chapterLinks = {1, 0, 1, 0, 0, -1, -1, 1, 1, -1, -1, 0, 1, -1, 0, -1, 0, -1, 0, 1, 0, -1, -1, 1, 0, -1, -1,
			0};
	/**
	 * Three ints per step of the open chapter: icon state, x and y. State 0 hides the step and
	 * states 1 to 6 draw sprites[13 + state]. 42 entries hold 14 steps, the size of chapter 5.
	 */
	int[] stepLayout = new int[42];

	static {
		// lineHeight comes from this font and drives most text layout.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// Fixed once, so every layout value derived from lineHeight stays constant for the whole
		// run.
		lineHeight = font.getHeight();
		lastFrameTime = System.currentTimeMillis();
		playerSprite = new Sprite();
		// Slots start null; runLevel and drawLevel use the first level.spriteCount entries, so
		// those need objects before a level runs.
		enemySprites = new Sprite[49];
		// One int per puzzle: low byte the best move count (0 means never finished), 0x100
		// finished within the limit, 0x200 finished, 0x400 gem taken, 0x800 and 0x1000 set when
		// first played from the map; 0x1000 unlocks the puzzle in stage select.
		puzzleState = new int[50];
		chapterVisited = new int[6];
	}

	PuzzleCanvas(Main midlet) {
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);
		// The same Graphics is fetched again at the top of run(); the white fill covers only the
		// 240 by 300 play area.
		screenGraphics = getGraphics();
		screenGraphics.setFont(font);
		screenGraphics.setColor(255, 255, 255);
		screenGraphics.fillRect(0, 0, 240, 300);
		pendingInput = 0;
	}

	/**
	 * Closes any previous player first, so at most one exists. The player is realized before
	 * setVolume because its controls are read from a realized player, and prefetched so playLoop
	 * can start it. Failures are ignored and the game simply plays without music.
	 */
	private void loadSong(String resource) {
		if (bgmPlayer != null) {
			unloadSound();
		}

		try {
			bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
			bgmPlayer.realize();
			setVolume(100);
			bgmPlayer.prefetch();
			bgmPlayer.getControl("MIDIControl");
		} catch (Exception e) {
		}
	}

	/**
	 * Playback is started only from the PREFETCHED state.
	 */
	private boolean isPrefetched() {
		// Throws if bgmPlayer is null; playLoop checks for null before calling.
		return bgmPlayer.getState() == Player.PREFETCHED;
	}

	/**
	 * A loop count of -1 repeats without end. start is called only from PREFETCHED, so a player
	 * that is already STARTED keeps playing as it is.
	 */
	private void playLoop(int loopCount) {
		if (bgmPlayer == null) {
			return;
		}

		try {
			bgmPlayer.setLoopCount(loopCount);
			if (isPrefetched()) {
				bgmPlayer.start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only a STARTED player is stopped; stop returns it to PREFETCHED, from which playLoop can
	 * start it again.
	 */
	private void stopSound() {
		if (bgmPlayer == null) {
			return;
		}

		if (bgmPlayer.getState() == Player.STARTED) {
			try {
				bgmPlayer.stop();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops the player, spins until it has left STARTED, then closes it and clears the field so
	 * loadSong and playLoop see no player.
	 */
	private void unloadSound() {
		try {
			if (bgmPlayer != null) {
				stopSound();
				while (bgmPlayer.getState() == Player.STARTED) {
				}

				bgmPlayer.close();
				bgmPlayer = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Expects a realized player, since its controls are read here; loadSong calls it right after
	 * realize.
	 */
	private void setVolume(int volume) {
		VolumeControl vc = (VolumeControl) bgmPlayer.getControl("VolumeControl");
		vc.setLevel(volume);
	}

	/**
	 * A song from 0 to 7 is recorded in currentSong even while sound is off, so turning sound back
	 * on with selectSong(currentSong) resumes it. -1 keeps currentSong and only stops playback.
	 * Example: selectSong(1) loads "/bgm_1.mid" and loops it; selectSong(5) plays its file once.
	 */
	private void selectSong(int song) {
		if (song > -1 && song < 8) {
			currentSong = song;
		}

		if (!soundEnabled) {
			return;
		}

		try {
			for (int i = 0; i < 8; ++i) {
				stopSound();
			}

			if (song > -1) {
				loadSong(songs[song]);
				// Songs 0 to 2 repeat without end; every other song plays once.
				if (song == 0 || song == 1 || song == 2) {
					playLoop(-1);
					return;
				}
				playLoop(1);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 82 steps in all: one for the offset table and one per image, matching the total of 82 that
	 * paint passes to drawLoadingBar. Each step repaints at once so the bar moves during the
	 * blocking load.
	 */
	private void loadImages() throws Exception {
		loadProgress = 0;
		repaint();
		serviceRepaints();
		imageOffsets = new int[82];
		loadImageData(imageOffsets, 81);
		++loadProgress;
		repaint();
		serviceRepaints();
		sprites = new Image[81];

		for (int i = 0; i < 81; ++i) {
			sprites[i] = sliceImage(i);
			++loadProgress;
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * The img resource starts with 81 int offsets followed by the image bytes. Image i spans
	 * offsets[i] to offsets[i+1], and the last image ends at the fixed 125077. imageData holds bytes
	 * from offsets[0] on, which is why sliceImage subtracts offsets[0].
	 */
	private void loadImageData(int[] offsets, int count) throws Exception {
		// Exceptions while reading are swallowed, so a short or missing resource leaves later
		// offsets and bytes at zero.
		DataInputStream stream = null;

		try {
			stream = new DataInputStream(getClass().getResourceAsStream("img"));

			for (int i = 0; i < count; ++i) {
				offsets[i] = stream.readInt();
			}

			offsets[81] = 125077;
			int size = 125077 - offsets[0];
			imageData = new byte[size];

			for (int i = 0; i < size; ++i) {
				imageData[i] = stream.readByte();
			}
		} catch (Exception e) {
		}

		// Runs whether or not the reads failed; when the resource could not be opened, stream is
		// null and the resulting exception is ignored.
		try {
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Slices image i out of imageData. Example: with offsets 324, 1000 and 1500, image 0 starts at
	 * byte 0 and is 676 bytes long, image 1 starts at byte 676 and is 500 bytes long. A decode
	 * failure yields null, and the garbage collector runs after every slice to limit peak memory
	 * while 81 images load.
	 */
	private Image sliceImage(int index) {
		try {
			return Image.createImage(imageData, imageOffsets[index] - imageOffsets[0],
					imageOffsets[index + 1] - imageOffsets[index]);
		} catch (Exception e) {
			return null;
		} finally {
			System.gc();
		}
	}

	/**
	 * Returns the stored code and zeroes it in one step, so the next poll sees 0 unless a new key
	 * arrives.
	 */
	private int consumeKey() {
		try {
			return this.keyCode;
		} finally {
			this.keyCode = 0;
		}
	}

	/**
	 * Runs on the event thread and only stores the code; all reactions happen when the game thread
	 * next polls.
	 */
	public final void keyPressed(int code) {
		this.keyCode = code;
	}

	/**
	 * Side 0 is the left label, anything else the right; a null label is not drawn at all.
	 */
	private void setSoft(int side, String text) {
		if (side == 0) {
			this.softLeft = text;
		} else {
			this.softRight = text;
		}
	}

	/**
	 * Reads the 200-byte DC record: bytes 0 to 99 are fifty big-endian puzzle states, 100 and 101
	 * play seconds, 102 deaths, 103 savedOption, 104 to 109 chapterVisited, 110 sound (0 is on),
	 * 111 storyStage, 112 story pending (0 is pending). With no record every byte stays 0, giving
	 * sound on, storyStage 0 and a pending story.
	 */
	private void loadGame() {
		// A fresh Level is created before any saved data is read; the other routines only use this
		// shared static instance.
		level = new Level(240, 300);
		currentChapter = 0;
		currentStep = 0;
		currentPuzzle = 0;
		cursorX = 0;
		cursorY = 0;
		scrollX = 0;

		byte[] data = new byte[200];
		loadRecord(data, 200);

		int i;
		for (i = 0; i < 50; ++i) {
			puzzleState[i] = (data[i * 2 + 0] & 0xff) * 256 + (data[i * 2 + 1] & 0xff);
		}

		// Seconds back to milliseconds; bytes 0x01 and 0x2C give 300 s, so playTime becomes
		// 300,000.
		playTime = ((data[i * 2 + 0] & 0xff) * 256 + (data[i * 2 + 1] & 0xff)) * 1000;
		deathCount = data[i * 2 + 2] & 0xff;
		savedOption = data[i * 2 + 3] & 0xff;

		int j;
		for (j = 4; j < 10; ++j) {
			chapterVisited[j - 4] = data[i * 2 + j] & 0xff;
		}

		soundEnabled = data[i * 2 + j] == 0;
		// Read as a signed byte; saved values are 0 to 6, so no sign issue arises.
		storyStage = data[i * 2 + j + 1];
		storyPending = data[i * 2 + j + 2] == 0;
		lastTick = 0;
		newGems = 0;
		chapterVisited[0] = 1;
		// Runs after the DC record so chapterCleared, resultsShown, allCleared and gemCount come
		// from HIGHSCORE.
		loadHighScore();
	}

	/**
	 * Paces a loop to about 83 ms per pass, measured from the previous call. Example: 30 ms since
	 * the last call gives delay -53, so the thread sleeps 53 ms. A pass that already took longer
	 * does not sleep.
	 */
	private static void waitFrame() {
		long delay;
		if ((delay = System.currentTimeMillis() - lastTimestamp - 83L) < 0L) {
			try {
				Thread.sleep(-delay);
			} catch (Exception e) {
			}
		}

		lastTimestamp = System.currentTimeMillis();
	}

	/**
	 * Each pass polls a key, paints, waits a frame and dispatches on gameState; most cases call
	 * routines that run their own loops and return after changing gameState.
	 */
	public final void run() {
		screenGraphics = getGraphics();
		RecordStore store = null;

		try {
			try {
				// A missing store or record throws inside the inner try, leaving languageIndex at
				// 0.
				store = RecordStore.openRecordStore("LANGUAGE", true);
				byte[] data = store.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				this.languageIndex = dis.readInt();
				dis.close();
			} catch (Exception e) {
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
		}

		// The language picker is the first screen on every start, with the stored language
		// highlighted.
		gameState = -2;
		lastTimestamp = System.currentTimeMillis();

		while (playing) {
			try {
				lastKey = consumeKey();
				repaint();
				serviceRepaints();
				waitFrame();
				switch (gameState) {
				case -10:
					playing = false;
					break;
				case -2: {
					// Both loaders run on every frame of the picker. loadLanguageNames must come
					// first, because it overwrites strings, which loadLanguageStrings then
					// replaces with the highlighted language.
					languageNames = loadLanguageNames();
					loadLanguageStrings(languageIndex);
					screen = -2;
					// Up and down wrap through the five languages: moving up from 0 goes to 4.
					if (lastKey == '2' || lastKey == -1) {
						languageIndex = languageIndex == 0 ? 4 : languageIndex - 1;
					}

					if (lastKey == '8' || lastKey == -2) {
						languageIndex = languageIndex == 4 ? 0 : languageIndex + 1;
					}

					// Confirming reloads the strings for the choice, then rewrites the LANGUAGE
					// store. Deleting the store first means the new record gets id 1, the id run
					// reads back with getRecord(1).
					if (lastKey == '5' || lastKey == -5) {
						loadLanguageStrings(languageIndex);
						setSoft(0, "");
						setSoft(1, strings[0]);
						RecordStore languageStore = null;

						try {
							try {
								RecordStore.deleteRecordStore("LANGUAGE");
								languageStore = RecordStore.openRecordStore("LANGUAGE", true);
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(bos);
								dos.writeInt(languageIndex);
								byte[] data = bos.toByteArray();
								languageStore.addRecord(data, 0, data.length);
							} finally {
								if (languageStore != null) {
									languageStore.closeRecordStore();
								}
							}
						} catch (Exception e) {
							System.out.println("save language exception: " + e);
						}

						// Next pass shows the loading screen and loads images and the save.
						gameState = -1;
					}
					break;
				}
				case -1:
					screen = -1;

					try {
						// Any failure while loading quits the application instead of entering the
						// menu.
						loadImages();
						loadGame();
						gameState = 2;
					} catch (Exception e) {
						midlet.quit();
					}
					break;
				// 13 enters the menu with the stage-select item preselected; runMenu returns the
				// next state.
				case 2:
				case 13:
					gameState = runMenu();
					break;
				// 5 plays a puzzle picked in stage select, 12 a step picked on the map; runLevel
				// returns once gameState leaves these two values.
				case 5:
				case 12:
					runLevel();
					break;
				// After the story the map opens in the same pass, unless runStory chose the
				// results screen by setting 14.
				case 10:
					runStory();
					if (gameState == 14) {
						break;
					}
					// falls through
				case 11:
					runMap();
					break;
				case 14:
					runResults();
					break;
				case 15:
					runEpilogue();
					break;
				case 16:
					runStageSelect();
					break;
				case 80:
					runHelp();
					break;
				default:
					break;
				}

				repaint();
				maintainFrame(true);
			} catch (Throwable e) {
				System.out.println(e);
			}
		}

		// Queues this Runnable on the display thread, then the midlet quits.
		Display.getDisplay(midlet).callSerially(this);
		midlet.quit();
	}

	private void runHelp() {
		// Rewraps the help text on every pass. With a lineHeight of 20, a page holds (300 - 55) /
		// 20 = 12 lines.
		helpLines = wrapText(strings[23], 236);
		totalLines = helpLines.length;
		linesPerPage = (300 - (lineHeight + 35)) / lineHeight;
		screen = 80;
		setSoft(0, null);
		setSoft(1, strings[1]);
		// Pages move forward only while lines remain past the current page, and back only while a
		// whole previous page exists.
		if (scrollOffset + linesPerPage < totalLines && (lastKey == '8' || lastKey == -2)) {
			scrollOffset += linesPerPage;
		}

		if (scrollOffset - linesPerPage >= 0 && (lastKey == '2' || lastKey == -1)) {
			scrollOffset -= linesPerPage;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
		}

		if (lastKey == -7) {
			gameState = 2;
			screen = 2;
		}
	}

	private void drawHelp(Graphics g) {
		// Text starts below the title box drawn by drawHelpFrame. Anchor 20 is TOP|LEFT, as in
		// every drawString and drawImage with that value.
		int y = lineHeight + 26;
		drawHelpFrame(g);
		g.setColor(255, 255, 255);
		drawShadowText(g, strings[22], (240 - font.stringWidth(strings[22])) / 2, 3);
		g.setColor(255, 255, 255);
		if (helpLines != null && scrollOffset < totalLines) {
			for (int line = scrollOffset; line < scrollOffset + linesPerPage; ++line) {
				if (line < helpLines.length) {
					g.drawString(helpLines[line], 4, y, 20);
					y += lineHeight;
				}
			}
		}

		// Down arrow at the bottom while more pages follow; up arrow under the title while earlier
		// pages exist.
		if (scrollOffset + linesPerPage < totalLines) {
			g.drawLine(120, 292, 120, 297);
			g.drawLine(120, 297, 118, 295);
			g.drawLine(120, 297, 122, 295);
		}

		if (scrollOffset - linesPerPage >= 0) {
			g.drawLine(120, lineHeight + 16, 120, lineHeight + 11);
			g.drawLine(120, lineHeight + 11, 118, lineHeight + 13);
			g.drawLine(120, lineHeight + 11, 122, lineHeight + 13);
		}
	}

	private static void drawHelpFrame(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 300);
		g.setColor(255, 255, 255);
		g.drawRect(2, 2, 236, lineHeight + 4);
	}

	/**
	 * The white copy is offset one pixel down and right so the red text on top gets a shadow.
	 */
	private static void drawShadowText(Graphics g, String text, int x, int y) {
		g.setColor(255, 255, 255);
		g.drawString(text, x + 1, y + 1, 20);
		g.setColor(255, 0, 0);
		g.drawString(text, x, y, 20);
	}

	/**
	 * Blocks until a choice leads elsewhere and returns the next gameState. Left and right cycle
	 * five items; item 0 is skipped while storyStage is 0 and a story is still pending, which is
	 * the state of a fresh save.
	 */
	private int runMenu() {
		screen = 2;
		selectedMenuItem = 0;
		if (gameState == 13) {
			selectedMenuItem = 2;
		}

		if (storyStage == 0 && storyPending && selectedMenuItem == 0) {
			selectedMenuItem = 1;
		}

		selectSong(-1);
		byte[] flags = new byte[1];
		flags[0] = 1;

		while (true) {
			maintainFrame(true);
			lastKey = consumeKey();
			repaint();
			serviceRepaints();
			if (lastKey == -3 || lastKey == '4') {
				// Adding 4 modulo 5 steps back with wrap: from item 1, (1 + 4) % 5 = 0, and if
				// item 0 is skipped the cursor lands on 4.
				selectedMenuItem = (selectedMenuItem + 4) % 5;
				if (storyStage == 0 && storyPending && selectedMenuItem == 0) {
					selectedMenuItem = 4;
				}
				continue;
			}

			if (lastKey == -4 || lastKey == '6') {
				selectedMenuItem = (selectedMenuItem + 1) % 5;
				if (storyStage == 0 && storyPending && selectedMenuItem == 0) {
					selectedMenuItem = 1;
				}
				continue;
			}

			if (lastKey == -5 || lastKey == '5') {
				switch (selectedMenuItem) {
				case 0:
					break;
				case 1:
					// When some progress exists, the confirm dialog decides; declining redraws the
					// menu and keeps the save.
					if (storyStage != 0 && !showDialog()) {
						screen = 2;
						continue;
					}

					for (int i = 0; i < 7; ++i) {
						chapterCleared[i] = false;
					}

					storyShown = false;
					resultsShown = false;
					allCleared = false;
					gemCount = 0;
					clearedCount = 0;
					storyStage = 0;
					textOffset = 0;
					storyPending = true;
					for (int i = 0; i < 50; ++i) {
						// Clearing progress keeps only 0x1000 and 0x200, so puzzles stay open in
						// stage select while best counts, the limit, gem and 0x800 flags are
						// dropped.
						puzzleState[i] &= 0x1200;
					}

					deathCount = 0;
					playTime = 0;
					savedOption = 0;
					// Reaches the story below after writing the cleared save.
					saveGame();
					break;
				case 2:
					// Stage select opens at puzzle 0; runStageSelect blocks and leaves gameState
					// at 5 when a puzzle is picked or 2 when backing out.
					if (gameState != 13) {
						savedCol = 0;
						savedRow = 0;
						runStageSelect();
					}

					if (gameState == 5) {
						return 5;
					}
					continue;
				case 3:
					// The toggle is saved at once as byte 110 of the DC record.
					soundEnabled = !soundEnabled;
					saveGame();
					continue;
				case 4:
					scrollOffset = 0;
					return 80;
				default:
					continue;
				}

				// Items 0 and 1 both start from chapter 0, step 0 through the story, and the map
				// opens after it.
				currentChapter = 0;
				currentStep = 0;
				gameState = 10;
				return 10;
			}

			// Saves before quitting; returning -10 ends run()'s loop.
			if (lastKey == -7) {
				saveGame();
				midlet.quit();
				return -10;
			}
		}
	}

	/**
	 * Blocks until confirm is pressed and returns true when the first choice, strings[17], is
	 * selected. Up and down both move between the two choices with wrap. The loop has no wait of
	 * its own; paint's dialog branch calls maintainFrame, which holds each pass to at least 90 ms.
	 */
	private boolean showDialog() {
		screen = 20;
		dialogChoice = 0;
		setSoft(0, null);
		setSoft(1, null);
		inputMask = 0;

		do {
			repaint();
			serviceRepaints();
			lastKey = consumeKey();
			if (lastKey == -1 || lastKey == '2') {
				++dialogChoice;
			}

			if (lastKey == -2 || lastKey == '8') {
				--dialogChoice;
			}

			if (dialogChoice > 1) {
				dialogChoice = 0;
			}

			if (dialogChoice < 0) {
				dialogChoice = 1;
			}
		} while (lastKey != '5' && lastKey != -5);

		return dialogChoice == 0;
	}

	/**
	 * Shows story pages three lines at a time. textLines is filled by paint during
	 * serviceRepaints, so each check on it below uses the text drawn this pass.
	 */
	private void runStory() {
		textOffset = 0;

		while (true) {
			lastKey = consumeKey();
			// Once results were shown or everything was cleared, storyStage is left as set
			// elsewhere; otherwise it is the number of cleared chapters among the first six.
			if (!resultsShown && !allCleared) {
				storyStage = 0;

				for (int i = 0; i < 6; ++i) {
					if (chapterCleared[i]) {
						++storyStage;
					}
				}
			}

			// storyImage 0 makes paint use the map background sprites[6]. At stage 6 the picture
			// changes after offset 5, that is from the third page on (offsets 0, 3, 6).
			switch (storyStage) {
			case 0:
				storyImage = 1;
				break;
			case 1:
				storyImage = 0;
				break;
			case 2:
				storyImage = 2;
				break;
			case 3:
				storyImage = 0;
				break;
			case 4:
				storyImage = 3;
				break;
			case 5:
				storyImage = 0;
				break;
			case 6:
				if (textOffset <= 5) {
					storyImage = 4;
				} else {
					storyImage = 5;
				}
				break;
			default:
				break;
			}

			if (!storyPending) {
				return;
			}

			screen = 40;
			repaint();
			serviceRepaints();
			stopSound();
			setSoft(0, null);
			setSoft(1, null);
			if (lastKey != -5 && lastKey != '5') {
				continue;
			}

			// Pages advance three lines until the page shown contains the last line. Example: with
			// 7 lines the offset goes 0, then 3, then 6, and at 6 the test 10 > 7 ends the story.
			if (textOffset + 4 > textLines.length) {
				break;
			}

			textOffset += 3;
			menuY = 0;
		}

		saveGame();
		storyPending = false;
		// The final story seen before the epilogue is followed by the results screen, and
		// storyStage drops back to 5 so the map keeps six chapters open.
		if (!allCleared && storyStage == 6) {
			storyStage = 5;
			gameState = 14;
		}
	}

	/**
	 * Counts limit clears among puzzles 0 to 44 and gems among the eight gem puzzles, then
	 * animates the tally: paint adds one gem per frame after frame 10, and confirm is accepted
	 * only after frame 20.
	 */
	private void runResults() {
		frame = 0;
		subState = 0;
		resultChapter = 0;
		gemsFound = 0;
		clearedCount = 0;
		int[] thresholds = {7, 15, 20, 25, 30};
		setSoft(0, null);
		setSoft(1, null);
		selectSong(-1);

		for (int i = 0; i < 45; ++i) {
			if ((puzzleState[i] & 0x100) != 0) {
				++clearedCount;
			}
		}

		for (int i = 0; i < 8; ++i) {
			if ((puzzleState[gemPuzzles[i]] & 0x400) != 0) {
				++gemsFound;
			}
		}

		screen = 60;
		resultsShown = true;

		while (true) {
			waitFrame();
			repaint();
			serviceRepaints();
			lastKey = consumeKey();
			++frame;
			switch (subState) {
			case 0:
				subState++;
				break;
			case 1:
				if (frame > 20) {
					// resultChapter is 0 here, so this marks entry 0 and saves on every frame past
					// 20.
					chapterVisited[resultChapter] = 1;
					saveGame();

					if (lastKey == -5 || lastKey == '5') {
						// Seven or more gems lead to the epilogue; fewer return to the menu.
						gameState = gemsFound >= 7 ? 15 : 2;
						frame = 0;
						return;
					}
				}
				break;
			default:
				break;
			}
			maintainFrame(true);
		}
	}

	/**
	 * Returns at once when allCleared is already true. Sub-state 0 shows 24 bounce frames,
	 * sub-state 1 waits 5 more, and sub-state 2 pages strings[32] like the story, three lines per
	 * confirm.
	 */
	private void runEpilogue() {
		frame = 0;
		subState = 0;
		menuY = 0;
		inputMask = 0;
		textOffset = 0;

		while (!allCleared) {
			lastKey = consumeKey();
			++frame;
			screen = 70;
			repaint();
			serviceRepaints();
			switch (subState) {
			case 0:
				if (frame == 24) {
					frame = 0;
					subState++;
				}
				break;
			case 1:
				if (frame != 5) {
					break;
				}
				subState++;
				// falls through
			case 2:
				inputMask = 0;
				if (lastKey == -5 || lastKey == '5') {
					// Finishing the text marks everything cleared and opens the map straight into
					// the chapter panel.
					if (textOffset + 4 > textLines.length) {
						allCleared = true;
						storyStage = 6;
						gameState = 11;
						return;
					}
					textOffset += 3;
				}
				break;
			default:
				break;
			}

			maintainFrame(true);
		}
	}

	/**
	 * Shows the 50 puzzles as a 10 by 5 grid, cell = row * 10 + column, and returns after a puzzle
	 * is chosen (gameState 5) or on key -6 (gameState 2). Only cells with bit 0x1000 can be
	 * chosen.
	 */
	private void runStageSelect() {
		screen = 30;
		stopSound();
		cursorX = savedCol;
		cursorY = savedRow;
		repaint();
		serviceRepaints();
		frame = 0;
		setSoft(0, strings[2]);
		setSoft(1, null);
		// Coming back with 13 puts the cursor on the puzzle just played; any state but 16 starts
		// the chapter title at 0.
		if (gameState == 13) {
			gameState = 2;
			cursorX = currentPuzzle % 10;
			cursorY = currentPuzzle / 10;
		} else if (gameState != 16) {
			currentChapter = 0;
		}

		while (true) {
			lastKey = consumeKey();
			repaint();
			serviceRepaints();

			if ((puzzleState[cursorY * 10 + cursorX] & 0x1000) != 0) {
				level.load(cursorY * 10 + cursorX);
			}

			maintainFrame(true);
			// Recorded before the key is handled so the check at the bottom can tell whether the
			// cursor moved this pass.
			lastCell = cursorY * 10 + cursorX;
			if (lastKey == -3 || lastKey == '4') {
				// Adding 9 modulo 10 moves left with wrap: column 0 goes to 9. Rows use 4 modulo 5
				// the same way.
				cursorX = (cursorX + 9) % 10;
			} else if (lastKey == -4 || lastKey == '6') {
				cursorX = (cursorX + 1) % 10;
			} else if (lastKey == -1 || lastKey == '2') {
				cursorY = (cursorY + 4) % 5;
			} else if (lastKey == -2 || lastKey == '8') {
				cursorY = (cursorY + 1) % 5;
			} else if (lastKey == -5 || lastKey == '5') {
				if ((puzzleState[cursorY * 10 + cursorX] & 0x1000) != 0) {
					currentPuzzle = cursorY * 10 + cursorX;
					savedCol = cursorX;
					savedRow = cursorY;
					gameState = 5;
					return;
				}
			} else if (lastKey == -6) {
				gameState = 2;
				screen = 2;
				return;
			}

			// After a move, the title chapter becomes the last one whose first puzzle is not past
			// the cell; cell 10 gives chapter 2, since chapter 2 starts at 8 and chapter 3 at 14.
			if (lastCell != cursorY * 10 + cursorX) {
				for (index = 0; index < 7; ++index) {
					if (cursorY * 10 + cursorX >= chapterStarts[index]) {
						currentChapter = index;
					}
				}
			}
		}
	}

	/**
	 * Runs the world map and the chapter panel as a state machine on mapPhase. It returns with
	 * gameState 12 when a step is confirmed and 2 on key -6 in phase 0.
	 */
	private void runMap() {
		repaint();
		serviceRepaints();
		frame = 0;
		mapPhase = 0;
		lastMove = 0;
		selectRequest = 0;
		statusText = "";
		// Coming from a level (11) opens the chapter panel at frame 7, so the opening animation
		// shows only its last frames; otherwise the cursor starts on the newest open chapter.
		if (gameState == 11) {
			mapPhase = 1;
			frame = 7;
			setSoft(0, strings[2]);
		} else if (storyStage < 6) {
			currentChapter = storyStage;
		}

		selectSong(0);
		lastTimestamp = System.currentTimeMillis();
		inputMask = 0;

		while (true) {
			waitFrame();
			lastKey = consumeKey();
			++frame;
			screen = 101;
			repaint();
			serviceRepaints();
			if (mapPhase == 1 && frame == 9) {
				mapPhase++;
			}

			if (mapPhase == 5 && frame == 9) {
				mapPhase = 0;
			}

			if (mapPhase == 1) {
				index = 0;
				offset = (32 - chapterMapCoords[currentChapter * 2 + 1]) * (frame - 1) / 7;
			} else if (mapPhase == 2) {
				// Builds stepLayout for the current chapter. Step 0 always shows as state 3; each
				// finished step reveals the one after it. Example for chapter 0, types 0, 1, 5: x
				// is 14, 34 and 54 and y is 73 for all three.
				int x = 14;
				stepLayout[0] = 3;

				for (index = 1; index < 42; ++index) {
					stepLayout[index] = 0;
				}

				offset = 0;

				for (index = chapterStarts[currentChapter]; index < chapterStarts[currentChapter + 1]; ++index) {
					stepLayout[offset * 3 + 1] = x;

					// A step after a fork sits at y 65, the step after an upper branch at y 82,
					// the rest at 73; so a fork's two following steps share one x, one above and
					// one below the line.
					if (index > 0 && stepTypes[index - 1] == 2) {
						stepLayout[offset * 3 + 2] = 65;
					} else if (index > 0 && stepTypes[index - 1] == 3) {
						stepLayout[offset * 3 + 2] = 82;
					} else {
						stepLayout[offset * 3 + 2] = 73;
					}

					if (stepTypes[index] != 3) {
						x += 20;
					}

					if (stepTypes[index] == 4) {
						x += 8;
					}

					if ((puzzleState[index] & 0xff) != 0) {
						if ((puzzleState[index] & 0x100) != 0) {
							// A step cleared within the limit shows state 4, or 6 when it already
							// had state 5 from being revealed as an upper branch.
							if (stepLayout[offset * 3] == 5) {
								++stepLayout[offset * 3];
							} else {
								stepLayout[offset * 3] = 4;
							}
						}

						// A chapter's last step reveals nothing, since the next puzzle index
						// belongs to the next chapter.
						if (stepTypes[index] != 5) {
							switch (stepTypes[index + 1]) {
							case 0:
							case 1:
							case 4:
								stepLayout[(offset + 1) * 3] = 3;
								break;
							case 2:
								stepLayout[(offset + 1) * 3] = 2;
								break;
							// The upper branch shows only when this fork was cleared within the
							// limit; the lower branch is revealed either way, as state 1 when it
							// is the chapter's last step.
							case 3:
								if ((puzzleState[index] & 0x100) != 0) {
									stepLayout[(offset + 1) * 3] = 5;
								}

								if (stepTypes[index + 2] != 5) {
									stepLayout[(offset + 2) * 3] = 3;
								} else {
									stepLayout[(offset + 2) * 3] = 1;
								}
								break;
							case 5:
								stepLayout[(offset + 1) * 3] = 1;
								break;
							default:
								break;
							}
						}
					}

					++offset;
				}

				++mapPhase;
			}

			if (mapPhase == 4) {
				// Leaving a fork for a branch: y jumps on frame 1 and x eases, so the cursor moves
				// in an L shape instead of a diagonal.
				if (stepTypes[chapterStarts[currentChapter] + lastMove] == 2
						&& stepTypes[chapterStarts[currentChapter] + currentStep] >= 3) {
					if (frame != 1) {
						cursorX += (stepLayout[currentStep * 3 + 1] - cursorX) / (4 - frame);
					} else {
						cursorY = stepLayout[currentStep * 3 + 2];
					}
				} else if (stepTypes[chapterStarts[currentChapter] + currentStep] == 2
						&& stepTypes[chapterStarts[currentChapter] + lastMove] >= 3) {
					if (frame != 3) {
						cursorX += (stepLayout[currentStep * 3 + 1] - cursorX) / (3 - frame);
					} else {
						cursorY = stepLayout[currentStep * 3 + 2];
					}
				} else {
					// Each frame covers 1 / (4 - frame) of the remaining distance. Example from x
					// 14 to 34: frame 1 adds 20 / 3 = 6, reaching 20; frame 2 adds 14 / 2 = 7,
					// reaching 27; frame 3 adds the last 7, reaching 34.
					cursorX += (stepLayout[currentStep * 3 + 1] - cursorX) / (4 - frame);
					cursorY += (stepLayout[currentStep * 3 + 2] - cursorY) / (4 - frame);
				}

				if (frame == 3) {
					--mapPhase;
				}

				// Keeps the target step between 40 and 80 units from the panel's left edge,
				// scrolling 8 units per frame.
				if (stepLayout[currentStep * 3 + 1] - scrollX > 80) {
					scrollX += 8;
				}

				if (stepLayout[currentStep * 3 + 1] - scrollX < 40 && scrollX > 0) {
					scrollX -= 8;
				}
			} else if (mapPhase == 5) {
				index = 0;
				offset = (32 - chapterMapCoords[currentChapter * 2 + 1]) * (8 - frame) / 7;
			} else if (mapPhase == 6) {
				// Walks the path from this chapter toward the neighbour. Backward moves start one
				// point earlier. Paths longer than 4 points skip every other point: from chapter 0
				// upward the points shown are 0, 2, 4, 6 and 8, and at frame 10 index reaches 9,
				// the target's start.
				index = pathStarts[currentChapter] + (frame - 1) * chapterLinks[currentChapter * 4 + lastMove];
				offset = pathStarts[currentChapter + chapterLinks[currentChapter * 4 + lastMove]];
				if (chapterLinks[currentChapter * 4 + lastMove] < 0) {
					--index;
					--offset;
					if (pathStarts[currentChapter - 1] - pathStarts[currentChapter] < -4 && index - 1 != offset) {
						++frame;
					}
				} else if (pathStarts[currentChapter + 1] - pathStarts[currentChapter] > 4 && index + 1 != offset) {
					++frame;
				}

				// Reaching the target point ends the walk; only here does currentChapter change,
				// and the map returns to phase 0.
				if (index != offset) {
					animatingForward = true;
				} else {
					animatingForward = false;
					currentChapter += chapterLinks[currentChapter * 4 + lastMove];
					mapPhase = 0;
				}
			} else if (mapPhase == 10) {
				mapPhase = 11;
			}

			// Kept up to date every pass so paint's status line uses the step under the cursor.
			currentPuzzle = chapterStarts[currentChapter] + currentStep;

			// Acts as an if: a confirm from the previous pass returns here to start that level,
			// before this pass's keys are read.
			while (selectRequest != -1) {
				if (selectRequest > 0) {
					currentPuzzle = chapterStarts[currentChapter] + currentStep;
					gameState = 12;
					return;
				}

				selectRequest = -1;
			}

			// Gems won in the level just played interrupt step selection once; phases 10 and 11
			// bring the map back to phase 3.
			if (newGems != 0 && mapPhase == 3) {
				frame = 0;
				mapPhase = 10;
				newGems = 0;
				inputMask = 0;
			}

			if (mapPhase == 0) {
				inputMask = 0;
				index = currentChapter;
				lastMove = -1;
				if (lastKey == -1 || lastKey == '2') {
					lastMove = 0;
				} else if (lastKey == -2 || lastKey == '8') {
					lastMove = 1;
				} else if (lastKey == -3 || lastKey == '4') {
					lastMove = 2;
				} else if (lastKey == -4 || lastKey == '6') {
					lastMove = 3;
				}

				if (lastMove >= 0 && chapterLinks[currentChapter * 4 + lastMove] != 0) {
					// The move only tests whether the target chapter is already open (not past
					// storyStage). currentChapter is then restored, and phase 6 applies the change
					// when the walk ends.
					currentChapter += chapterLinks[currentChapter * 4 + lastMove];
					if (currentChapter <= storyStage) {
						mapPhase = 6;
						frame = 0;
					}

					currentChapter = index;
				}

				// Opening a chapter puts the cursor on step 0 at (14, 73), the position phase 2
				// gives the first step.
				if (lastKey == -5 || lastKey == '5') {
					currentStep = 0;
					cursorX = 14;
					cursorY = 73;
					scrollX = 0;
					frame = 0;
					++mapPhase;
					setSoft(0, strings[2]);
				} else if (lastKey == -6) {
					repaint();
					serviceRepaints();
					setSoft(0, null);
					gameState = 2;
					updateScore();
					return;
				} else if (lastKey == -7) {
					if (soundEnabled) {
						soundEnabled = false;
						selectSong(-1);
						stopSound();
					} else {
						soundEnabled = true;
						selectSong(currentSong);
					}

					saveGame();
					setSoft(1, strings[soundEnabled ? 20 : 19]);
					selectRequest = 0;
				}
			} else if (mapPhase == 3) {
				inputMask = 0;
				index = 0;
				// From a fork, up goes to the upper branch (+1) and down or right to the lower one
				// (+2).
				if (lastKey == -1 || lastKey == '2') {
					if (stepTypes[chapterStarts[currentChapter] + currentStep] == 2) {
						index = 1;
					}
				} else if (lastKey == -2 || lastKey == '8') {
					if (stepTypes[chapterStarts[currentChapter] + currentStep] == 2) {
						index = 2;
					}
				} else if (lastKey == -3 || lastKey == '4') {
					// Left from a lower branch, or from a last step that comes two after a fork,
					// jumps 2 back to the fork; left from any other step except the first goes
					// back 1. An upper branch offers no move to the right.
					if (stepTypes[chapterStarts[currentChapter] + currentStep] == 4) {
						index = -2;
					} else if (stepTypes[chapterStarts[currentChapter] + currentStep] == 5
							&& stepTypes[chapterStarts[currentChapter] + currentStep - 2] == 2) {
						index = -2;
					} else if (stepTypes[chapterStarts[currentChapter] + currentStep] != 0) {
						index = -1;
					}
				} else if (lastKey == -4 || lastKey == '6') {
					if (stepTypes[chapterStarts[currentChapter] + currentStep] == 0
							|| stepTypes[chapterStarts[currentChapter] + currentStep] == 1) {
						index = 1;
					} else if (stepTypes[chapterStarts[currentChapter] + currentStep] == 2) {
						index = 2;
					} else if (stepTypes[chapterStarts[currentChapter] + currentStep] == 4) {
						index = 1;
					}
				}

				// The move happens only when the target step is revealed in stepLayout.
				if (index != 0 && stepLayout[(currentStep + index) * 3] != 0) {
					lastMove = currentStep;
					currentStep += index;
					++mapPhase;
					frame = 0;
				} else if (lastKey == -5 || lastKey == '5') {
					levelStarting = true;
					selectRequest = 1;
				} else if (lastKey == -6) {
					mapPhase = 5;
					currentStep = 0;
					frame = 0;
				} else if (lastKey == -7) {
					if (soundEnabled) {
						soundEnabled = false;
						selectSong(-1);
						stopSound();
					} else {
						soundEnabled = true;
						selectSong(currentSong);
					}

					saveGame();
					setSoft(1, strings[soundEnabled ? 20 : 19]);
					subState = 11;
				}
			}

			if (mapPhase == 11) {
				// Phase 11 always falls back to phase 3 within the same pass.
				if (selectRequest == 3) {
					selectRequest = 0;
					inputMask = 1048608;
				}

				mapPhase = 3;
			}

			maintainFrame(true);
		}
	}

	/**
	 * Sums points over all 50 puzzles: 100 at or under par in the low-byte sense of over = best -
	 * par, minus 10 per extra move, nothing beyond 10 extra. Example: best 12 against par 9 gives
	 * over 3 and 70 points. Unfinished puzzles have best 0, so over is negative and they score
	 * nothing.
	 */
	private void updateScore() {
		score = 0;

		for (int i = 0; i < 50; ++i) {
			int over;
			int points;
			if ((over = (puzzleState[i] & 0xff) - targetMoves[i]) >= 0 && over <= 10
					&& (points = 100 - over * 10) >= 0) {
				score += points;
			}
		}

		// A new record is saved at once; saveGame also writes the HIGHSCORE store.
		if (score > highScore && trackHighScore) {
			highScore = score;
			saveGame();
		}
	}

	/**
	 * Enforces at least 90 ms between calls. Each throttled call moves lastFrameTime. Passing false
	 * zeroes it, so neither this call nor the next throttled one sleeps.
	 */
	private static void maintainFrame(boolean throttle) {
		if (!throttle) {
			lastFrameTime = 0L;
		}

		long now;
		if ((now = System.currentTimeMillis()) < lastFrameTime + 90L) {
			try {
				Thread.sleep(lastFrameTime + 90L - now);
			} catch (Exception e) {
			}
		}

		if (throttle) {
			lastFrameTime = System.currentTimeMillis();
		}

		// A nonzero pendingInput is consumed here by clearing inputMask.
		if (pendingInput != 0) {
			inputMask = 0;
			pendingInput = 0;
		}
	}

	/**
	 * Plays one puzzle as a state machine on subState: 0 loads it, 9 waits 4 frames, 7 and 8 show
	 * the start overlay, 1 and 2 read a move, 3 animates it, 4 checks the landing cell, 5 shows
	 * the loss overlay and 6 the win overlay. Started from stage select (gameState 5), no time,
	 * deaths or results are recorded.
	 */
	private void runLevel() {
		subState = 0;
		int ticks = 0;
		int pendingSave = 0;
		int walkFrame = 0;
		int collected = 0;
		setSoft(0, strings[2]);

		if (soundEnabled) {
			setSoft(1, strings[20]);
		} else {
			setSoft(1, strings[19]);
		}

		if (gameState != 5) {
			// From the map the puzzle gains 0x800 and 0x1000 and is saved, so it opens in stage
			// select from now on.
			puzzleState[currentPuzzle] |= 0x1800;
			saveGame();
		}

		lastTick = (int) System.currentTimeMillis();
		lastTimestamp = System.currentTimeMillis();

		while (true) {
			lastKey = consumeKey();
			repaint();
			serviceRepaints();
			waitFrame();
			++ticks;
			int keepInput = 1;
			if (subState != 5 && subState != 6 && lastKey == -7) {
				if (soundEnabled) {
					soundEnabled = false;
					selectSong(-1);
					stopSound();
				} else {
					soundEnabled = true;
					selectSong(currentSong);
				}

				saveGame();
				setSoft(1, strings[soundEnabled ? 20 : 19]);
			}

			if (gameState != 5) {
				int now = (int) System.currentTimeMillis();
				// Only gaps between 0 and 1 second count, so a suspended or stalled game adds
				// nothing; a 5-second gap adds 0 ms.
				if (lastTick < now && lastTick > now - 1000) {
					playTime += now - lastTick;
				}

				lastTick = now;
				if (playTime > 60000000) {
					playTime = 59999999;
				}
			}

			switch (subState) {
			case 0:
				level.load(currentPuzzle);
				moveCount = 0;
				collected = 0;
				keepInput = 0;
				ticks = 0;
				subState = 9;
				inputMask = 0;
				playerFrame = 2;
				setSoft(0, strings[2]);
				if (soundEnabled) {
					setSoft(1, strings[20]);
				} else {
					setSoft(1, strings[19]);
				}

				screen = 12;
				// pendingSave makes the loss or win branch write its result once per attempt, and
				// only for map play.
				if (gameState != 5) {
					pendingSave = 1;
				}
				break;
			case 1:
				subState++;
				// falls through
			case 2: {
				keepInput = 1;
				inputMask = 0;
				int dx = 0;
				int dy = 0;

				// Bounds are in pixels with 32 per cell; a move off the grid leaves direction
				// unchanged and nothing happens.
				if (lastKey == -1 || lastKey == '2') {
					if (playerSprite.y > 0) {
						playerSprite.direction = Sprite.UP;
						playerFrame = 0;
						dy = -1;
					}
				} else if (lastKey == -2 || lastKey == '8') {
					if (playerSprite.y < (level.rows - 1) * 32) {
						playerSprite.direction = Sprite.DOWN;
						playerFrame = 2;
						dy = 1;
					}
				} else if (lastKey == -3 || lastKey == '4') {
					if (playerSprite.x > 0) {
						playerSprite.direction = Sprite.LEFT;
						playerFrame = 4;
						dx = -1;
					}
				} else if ((lastKey == -4 || lastKey == '6') && playerSprite.x < (level.cols - 1) * 32) {
					playerSprite.direction = Sprite.RIGHT;
					playerFrame = 6;
					dx = 1;
				}

				// A value from 11 to 16 for the target cell cancels the move by zeroing direction.
				int solidity = level.tileAt(playerSprite, dx, dy);
				if (solidity >= 11 && solidity <= 16) {
					playerSprite.direction = 0;
				}

				if (playerSprite.direction == 0) {
					break;
				}

				++moveCount;
				if (moveCount > 99) {
					moveCount = 99;
				}
				subState++;
				keepInput = 0;
				// walkFrame alternates 0 and 1, adding the second frame of the facing pose: frames
				// 0 and 1 up, 2 and 3 down, 4 and 5 left, 6 and 7 right.
				walkFrame = (walkFrame + 1) % 2;
				playerFrame += walkFrame;
			}
				// falls through
			case 3:
				// Enemies advance once for each frame the player is moving; a true result from the
				// player's advance ends the move and sets up the landing check.
				for (int i = 0; i < level.spriteCount; ++i) {
					enemySprites[i].advance();
				}

				if (playerSprite.advance()) {
					playerSprite.direction = 0;
					subState++;
				}

				if (!cheatEnabled) {
					for (int i = 0; i < level.spriteCount; ++i) {
						// A loss needs exact equality of pixel positions, checked on every moving
						// frame.
						if (playerSprite.x == enemySprites[i].x && playerSprite.y == enemySprites[i].y) {
							subState = 5;
							ticks = 0;
							playerFrame = 8;
							walkFrame = 0;
						}
					}
				}
				break;
			case 4: {
				subState = 1;
				int collisionFlags = level.tileAt(playerSprite, 0, 0);

				if ((collisionFlags & 0x20) != 0) {
					// tiles has seven entries per row. The XOR clears the collectable bit, so
					// each collectable counts once.
					level.tiles[playerSprite.x / 32 + playerSprite.y / 32 * 7] ^= 0x20;
					++collected;
				}

				// Bit 0x40 ends the puzzle only after every one of the level's level.flagCount
				// collectables has been taken this attempt.
				if ((collisionFlags & 0x40) != 0 && collected == level.flagCount) {
					subState = 6;
					ticks = 0;
				}
				// Skips the back-key test, input reset, frame wait and exit check, so the landing
				// check costs no extra frame before input is read again.
				continue;
			}
			case 5:
				keepInput = 1;
				// Map play adds one death, capped at 255, and saves once.
				if (pendingSave != 0) {
					deathCount++;
					if (deathCount > 255) {
						deathCount = 255;
					}

					saveGame();
					pendingSave = 0;
				}

				++overlayTimer;
				overlayDuration = 80;
				overlayImage = 71;
				setSoft(0, null);
				setSoft(1, null);
				// Song 6 starts on frame 1 and song 7 on frame 15.
				if (overlayTimer == 1) {
					selectSong(6);
				}

				if (overlayTimer == 15) {
					selectSong(7);
				}

				// maintainFrame(false) zeroes its timer, so the call at the end of the pass does
				// not sleep either; the overlay runs at waitFrame's 83 ms pace, about 6.6 s for 80
				// frames.
				maintainFrame(false);
				if (overlayTimer > overlayDuration) {
					// The level restarts from its loading step. overlayTimer is not zeroed here;
					// paint zeroes it once it is past the duration, before sub-state 8 counts it
					// up again.
					subState = 0;
					keepInput = 0;
				}
				break;
			case 6:
				keepInput = 1;
				playerFrame = 10;
				walkFrame = 0;
				if (pendingSave != 0) {
					// The best count in the low byte is replaced when this one is lower or none
					// was stored, keeping the flag bits above it.
					if (moveCount < (puzzleState[currentPuzzle] & 0xff) || (puzzleState[currentPuzzle] & 0xff) == 0) {
						puzzleState[currentPuzzle] = puzzleState[currentPuzzle] & 0xff00 | moveCount;
					}

					// Meeting the limit sets 0x100, and on a gem puzzle the gem once; newGems
					// makes the map show the gem notice.
					if (moveCount <= level.timeLimit) {
						puzzleState[currentPuzzle] |= 0x100;

						for (int i = 0; i < 8; ++i) {
							if (gemPuzzles[i] == currentPuzzle && (puzzleState[currentPuzzle] & 0x400) == 0) {
								puzzleState[currentPuzzle] |= 0x400;
								newGems++;
								gemCount++;
							}
						}
					}

					puzzleState[currentPuzzle] |= 0x200;
					saveGame();
					pendingSave = 0;
				}

				if (gameState != 5) {
					updateScore();
				}

				// A result within the limit that matches or beats the best shows image 73 for 70
				// frames with song 5; any other win shows image 72 for 40 frames with song 3.
				if (moveCount <= level.timeLimit && (moveCount <= (puzzleState[currentPuzzle] & 0xff)
						|| (puzzleState[currentPuzzle] & 0xff) == 0)) {
					++overlayTimer;
					overlayImage = 73;
					overlayDuration = 70;
					if (overlayTimer == 1) {
						selectSong(5);
					}
				} else {
					++overlayTimer;
					overlayImage = 72;
					overlayDuration = 40;
					if (overlayTimer == 1) {
						selectSong(3);
					}
				}

				setSoft(0, null);
				setSoft(1, null);
				maintainFrame(false);
				if (overlayTimer > overlayDuration) {
					overlayTimer = 0;
					// Stage-select play returns to stage select; map play goes to the story after
					// a chapter's last step, else back to the map panel.
					if (gameState == 5) {
						gameState = 16;
					} else if (chapterStarts[currentChapter + 1] == chapterStarts[currentChapter] + currentStep + 1) {
						gameState = 10;
						// Each listed step is the last of chapters 0 to 4, so finishing a chapter
						// the first time marks it cleared and queues its story.
						if ((currentChapter == 0 && currentStep == 2 || currentChapter == 1 && currentStep == 4
								|| currentChapter == 2 && currentStep == 5 || currentChapter == 3 && currentStep == 6
								|| currentChapter == 4 && currentStep == 9) && !chapterCleared[currentChapter]) {
							chapterCleared[currentChapter] = true;
							storyPending = true;
						}

						saveGame();
						if (currentChapter == 5 && currentStep == 13 && !chapterCleared[5]) {
							chapterCleared[5] = true;
							storyPending = true;
						}

						// The last step of chapter 6 shows the ending once and then returns to the
						// menu.
						if (currentChapter == 6 && currentStep == 4) {
							if (!storyShown) {
								showEnding();
							}

							gameState = 2;
							return;
						}
					} else {
						gameState = 11;
					}

					// Collecting the eighth gem before everything is cleared runs the epilogue
					// straight from here.
					if (!allCleared && gemCount == 8) {
						storyStage = 6;
						runEpilogue();
						return;
					}

					keepInput = 0;
				}
				break;
			case 7:
				ticks = 0;
				subState++;
				break;
			case 8:
				++overlayTimer;
				overlayImage = 70;
				overlayDuration = 15;
				if (overlayTimer == 1) {
					selectSong(4);
				}

				if (overlayTimer > overlayDuration) {
					subState = 1;
					// After the start overlay, chapters 5 and 6 use song 2 and the others song 1.
					if (currentChapter > 4) {
						selectSong(2);
					} else {
						selectSong(1);
					}
				}
				break;
			case 9:
				if (ticks == 4) {
					subState = 7;
					ticks = 0;
					repaint();
					serviceRepaints();
				}
				break;
			default:
				break;
			}

			// Key -6 leaves during play, before the overlays: back to stage select (16) or to the
			// map (11).
			if (subState < 5 && lastKey == -6) {
				gameState = gameState == 5 ? 16 : 11;
				if (pendingSave != 0) {
					saveGame();
				}
			}

			if (keepInput == 0) {
				inputMask = 0;
			}

			maintainFrame(true);
			// Returns as soon as any branch above has moved gameState away from the two level
			// states.
			if (gameState != 5 && gameState != 12) {
				return;
			}
		}
	}

	/**
	 * Blocks on the ending screen until confirm or key -6; storyShown stops it from appearing
	 * again.
	 */
	private void showEnding() {
		setSoft(0, strings[1]);
		setSoft(1, null);
		screen = 50;

		do {
			repaint();
			serviceRepaints();
			lastKey = consumeKey();
			maintainFrame(true);
		} while (lastKey != -5 && lastKey != '5' && lastKey != -6);

		storyShown = true;
	}

	private void drawLevel(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 300);
		level.drawTiles(g);

		for (int i = 0; i < level.spriteCount; ++i) {
			enemySprites[i].draw(g);
		}

		g.setColor(255, 0, 0);
		// Five sprite indices per chapter: edge tile, then top-left, top-right, bottom-left and
		// bottom-right corners; all seven chapters give 35 entries.
		int[] borderTiles = {
				56, 61, 61, 56, 56, 56, 61, 61, 56, 56, 57, 62, 62, 57, 57, 57, 62,
				62, 57, 57, 58, 63, 64, 65, 66, 59, 67, 67, 59, 59, 60, 60, 60, 60, 60};

		// Edge tiles are 16 pixels, two per 32-pixel cell, drawn above and below the grid.
		for (int i = 0; i < level.cols * 2; ++i) {
			g.drawImage(sprites[borderTiles[currentChapter * 5]], level.offsetX + i * 16,
					level.offsetY - 22, 20);
			g.drawImage(sprites[borderTiles[currentChapter * 5]], level.offsetX + i * 16,
					level.offsetY + level.rows * 32, 20);
		}

		g.drawImage(sprites[borderTiles[currentChapter * 5 + 1]], level.offsetX - 16,
				level.offsetY - 22, 20);
		g.drawImage(sprites[borderTiles[currentChapter * 5 + 2]], level.offsetX + level.cols
				* 32, level.offsetY - 22, 20);

		int i;
		for (i = 0; i < level.rows * 2; ++i) {
			g.drawImage(sprites[borderTiles[currentChapter * 5]], level.offsetX - 16,
					level.offsetY + i * 16, 20);
			g.drawImage(sprites[borderTiles[currentChapter * 5]], level.offsetX + level.cols
					* 32, level.offsetY + i * 16, 20);
		}

		g.drawImage(sprites[borderTiles[currentChapter * 5 + 3]], level.offsetX - 16, level.offsetY
				+ i * 16, 20);
		g.drawImage(sprites[borderTiles[currentChapter * 5 + 4]], level.offsetX + level.cols * 32,
				level.offsetY + i * 16, 20);
		// The player sprite is 20 + playerFrame, drawn 4 pixels higher than its cell.
		g.drawImage(sprites[20 + playerFrame], playerSprite.x + level.offsetX,
				playerSprite.y + level.offsetY - 4, 20);
	}

	/**
	 * Mode 0 draws the world map with every open chapter and path dot; mode 1 draws only the
	 * current chapter's marker. Both reset the soft labels.
	 */
	private void drawMap(int mode, Graphics g) {
		setSoft(0, strings[2]);
		if (soundEnabled) {
			setSoft(1, strings[20]);
		} else {
			setSoft(1, strings[19]);
		}

		if (mode == 0) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 300);
		}

		g.drawImage(sprites[6], 0, 0, 20);

		if (mode == 0) {
			for (int i = 0; i < storyStage + 1; ++i) {
				g.drawImage(sprites[75], chapterMapCoords[i * 2] << 1, chapterMapCoords[i * 2 + 1] << 1, 20);
			}

			for (int i = 0; i < pathStarts[storyStage]; ++i) {
				g.drawImage(sprites[78], pathPoints[i * 2 + 0] << 1, pathPoints[i * 2 + 1] << 1, 20);
			}
		} else {
			g.drawImage(sprites[75], chapterMapCoords[currentChapter * 2] << 1,
					chapterMapCoords[currentChapter * 2 + 1] << 1, 20);
		}

		g.drawImage(sprites[76], 18, 2, 20);
		// Sprite 77 moves one pixel left for every 5 minutes (300,000 ms) of play time and repeats
		// every 16 steps, that is every 80 minutes.
		g.drawImage(sprites[77], 26 - playTime / 300000 % 16, 2, 20);
	}

	private void drawHeader(String title, Graphics g) {
		// Draw header background strip
		g.setColor(91, 4, 20);
		g.fillRect(0, 7, 240, lineHeight + 2);

		// Draw border
		g.setColor(173, 123, 21);
		g.drawRect(0, 7, 239, lineHeight + 2 - 1);

		// Draw title text
		g.setColor(255, 255, 255);
		g.drawString(title, 10, 8 + titleY, 20);

		// Draw decorative borders
		g.setColor(0, 0, 0);
		g.drawRect(0, 0, 239, 299);

		g.setColor(199, 159, 108);
		g.drawRect(2, 2, 235, 295);

		g.setColor(249, 244, 215);
		g.drawRect(1, 1, 237, 297);
	}

	/**
	 * Writes the same 200-byte layout loadGame reads, puzzle states as high then low byte, and
	 * then writes the HIGHSCORE record as well.
	 */
	private void saveGame() {
		byte[] data = new byte[200];

		int i;
		for (i = 0; i < 50; ++i) {
			data[i * 2 + 0] = (byte) (puzzleState[i] / 256);
			data[i * 2 + 1] = (byte) (puzzleState[i] % 256);
		}

		// Whole seconds in two bytes; the play-time cap keeps this below 65,536.
		int seconds = playTime / 1000;
		data[i * 2 + 0] = (byte) (seconds / 256);
		data[i * 2 + 1] = (byte) (seconds % 256);
		data[i * 2 + 2] = (byte) deathCount;
		data[i * 2 + 3] = (byte) savedOption;

		int j;
		for (j = 4; j < 10; ++j) {
			data[i * 2 + j] = (byte) chapterVisited[j - 4];
		}

		data[i * 2 + j] = (byte) (soundEnabled ? 0 : 1);
		data[i * 2 + j + 1] = (byte) storyStage;
		data[i * 2 + j + 2] = (byte) (storyPending ? 0 : 1);
		saveRecord(data, 0, 200);
		saveHighScore();
	}

	/**
	 * Resets any translation, centres the splash on a 320-pixel height and fills the bar in
	 * proportion: 41 of 82 steps gives 218 * 41 / 82 = 109 pixels.
	 */
	private static void drawLoadingBar(Graphics g, int progress, int total) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 300);
		g.drawImage(splashImage, (240 - splashImage.getWidth()) / 2,
				(320 - splashImage.getHeight()) / 2, 20);
		int barY = 160 + splashImage.getHeight();
		g.setColor(255, 255, 255);
		g.drawRect(10, barY, 220, 4);
		g.fillRect(12, barY + 2, 218 * progress / total, 1);
	}

	/**
	 * Draws the screen chosen by screen from fields the game thread set just before repainting;
	 * some branches also change fields (soft labels, textLines, overlayTimer, targetMoves) that
	 * the loops then read.
	 */
	public final void paint(Graphics g) {
		g.setFont(font);

		switch (screen) {
		case -2:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 320);

			for (int i = 0; i < 5; ++i) {
				g.setColor(255, 255, 255);
				if (languageIndex == i) {
					g.setColor(255, 255, 0);
				}

				g.drawString(languageNames[i], (240 - font.stringWidth(languageNames[i])) / 2, 60 * i + 20, 20);
			}
			break;
		case -1:
			try {
				// The splash is loaded again on every loading repaint; a failure leaves the screen
				// as it was.
				splashImage = Image.createImage("/logo.png");
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 240, 320);
				drawLoadingBar(g, loadProgress, 82);
			} catch (Exception e) {
			}
			break;
		case 2:
			setSoft(0, null);
			setSoft(1, strings[0]);
			g.setFont(font);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 300);
			g.drawImage(sprites[0], 2, 0, 20);
			g.drawImage(sprites[10], 20, 270, 20);
			menuY = 137;
			g.setColor(255, 255, 255);
			if (highScore != -1) {
				g.drawString(Integer.toString(highScore),
						(240 - font.stringWidth(Integer.toString(highScore))) / 2, menuY + 2, 20);
			}

			// Only the highlighted item's label is drawn, between the arrow sprites 7 and 8; item
			// 3 shows a different label depending on soundEnabled.
			switch (selectedMenuItem) {
			case 0:
				g.drawString(trimText(strings[8], 200, 12),
						(240 - font.stringWidth(strings[8])) / 2, menuY + lineHeight + 9, 20);
				break;
			case 1:
				g.drawString(trimText(strings[9], 200, 12),
						(240 - font.stringWidth(strings[9])) / 2, menuY + lineHeight + 9, 20);
				break;
			case 2:
				g.drawString(trimText(strings[10], 200, 12),
						(240 - font.stringWidth(strings[10])) / 2, menuY + lineHeight + 9, 20);
				break;
			case 3:
				if (soundEnabled) {
					g.drawString(trimText(strings[12], 200, 12),
							(240 - font.stringWidth(strings[12])) / 2, menuY + lineHeight + 9, 20);
				} else {
					g.drawString(trimText(strings[13], 200, 12),
							(240 - font.stringWidth(strings[13])) / 2, menuY + lineHeight + 9, 20);
				}
				break;
			case 4:
				g.drawString(trimText(strings[22], 200, 12),
						(240 - font.stringWidth(strings[22])) / 2, menuY + lineHeight + 9, 20);
				break;
			default:
				break;
			}

			g.drawImage(sprites[7], 4, menuY + (lineHeight * 2 + 3) - 16, 20);
			g.drawImage(sprites[8], 220, menuY + (lineHeight * 2 + 3) - 16, 20);

			if (cheatEnabled) {
				g.setColor(255, 255, 255);
				g.drawString(strings[21], (240 - font.stringWidth(strings[21])) / 2,
						menuY + lineHeight * 3 + 9, 20);
			}
			break;
		case 12:
			// Clearing levelStarting here lets the map status line show again after the level.
			levelStarting = false;
			switch (subState) {
			case 1:
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
				drawLevel(g);

				if (overlayTimer > 0 && overlayTimer <= overlayDuration) {
					// Loss overlay 71 also draws sprite 32 over the player's cell.
					if (overlayImage == 71) {
						g.drawImage(sprites[32], playerSprite.x + level.offsetX,
								playerSprite.y + level.offsetY, 20);
					}

					g.drawImage(sprites[overlayImage], (240 - sprites[overlayImage].getWidth()) / 2,
							(300 - sprites[overlayImage].getHeight()) / 2, 20);

					// The score line is drawn in black at three one-pixel offsets and then in
					// white on top, giving an outline; it is left out for the start overlay and in
					// stage-select play.
					if (gameState != 5 && overlayImage != 70) {
						g.setColor(0, 0, 0);
						g.drawString(strings[41] + " " + score,
								(240 - font.stringWidth(strings[41] + " " + score)) / 2,
								(300 - sprites[overlayImage].getHeight()) / 2 + sprites[overlayImage].getHeight()
										+ 10 + 1, 20);
						g.drawString(strings[41] + " " + score,
								(240 - font.stringWidth(strings[41] + " " + score)) / 2,
								(300 - sprites[overlayImage].getHeight()) / 2 + sprites[overlayImage].getHeight()
										+ 10 - 1, 20);
						g.drawString(strings[41] + " " + score,
								(240 - font.stringWidth(strings[41] + " " + score)) / 2 - 1,
								(300 - sprites[overlayImage].getHeight()) / 2 + sprites[overlayImage].getHeight()
										+ 10 - 1, 20);
						g.setColor(255, 255, 255);
						g.drawString(strings[41] + " " + score,
								(240 - font.stringWidth(strings[41] + " " + score)) / 2,
								(300 - sprites[overlayImage].getHeight()) / 2 + sprites[overlayImage].getHeight()
										+ 10, 20);
					}
					break;
				}

				overlayTimer = 0;
				break;
			default:
				break;
			}
			break;
		case 20: {
			int y = 10;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 300);
			g.setColor(255, 255, 255);
			// This throttle is the only delay in showDialog's loop.
			maintainFrame(true);
			textLines = wrapText(strings[6], 230);

			for (int i = 0; i < textLines.length; ++i) {
				g.drawString(textLines[i], (240 - font.stringWidth(textLines[i])) / 2, y + 5, 20);
				y += lineHeight;
			}

			g.drawString(strings[17], (240 - font.stringWidth(strings[17])) / 2, 225, 20);
			g.drawString(strings[18], (240 - font.stringWidth(strings[18])) / 2, 225 + lineHeight + 4, 20);
			if (dialogChoice == 0) {
				g.drawImage(sprites[8], 10, 233, 20);
			} else {
				g.drawImage(sprites[8], 10, 225 + lineHeight + 4 + 8, 20);
			}
			break;
		}
		case 30:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 300);
			drawHeader(strings[10], g);
			g.setColor(249, 244, 215);
			g.drawRect(3, 110, 233, 186);

			for (int i = 0; i < 50; ++i) {
				if ((puzzleState[i] & 0x1000) != 0) {
					g.setColor(255, 255, 255);
				} else {
					g.setColor(128, 128, 128);
				}

				// Puzzle i sits at column i % 10 and row i / 10; puzzle 23 is drawn at (76, 182),
				// white when unlocked and grey when not.
				g.fillRect(10 + 22 * (i % 10), 116 + 33 * (i / 10), 18, 18);
			}

			g.setColor(32, 32, 32);
			g.drawRect(8 + 22 * (lastCell % 10), 114 + 33 * (lastCell / 10), 21, 21);
			g.setColor(255, 0, 0);
			g.drawRect(8 + 22 * cursorX, 114 + 33 * cursorY, 21, 21);
			g.setColor(0, 0, 0);
			g.fillRect(4, lineHeight + 14, 85, 30);
			if ((puzzleState[cursorY * 10 + cursorX] & 0x1000) != 0) {
				g.setColor(255, 255, 255);
				g.drawString(strings[25 + currentChapter], 6, lineHeight + 16 + titleY, 20);
				g.setColor(0, 0, 0);
				g.fillRect(170, 43, 59, 59);
				// The preview loads the selected puzzle into the shared level on every repaint and
				// draws its cells in the 60-pixel box.
				level.load(cursorY * 10 + cursorX);
				level.drawCells(g);
			} else {
				g.setColor(128, 128, 128);
				g.fillRect(170, 43, 60, 60);
				g.drawString(strings[45], 6, lineHeight + 16 + titleY, 20);
			}

			g.setColor(255, 255, 255);
			g.drawRect(169, 42, 61, 61);
			break;
		case 40:
			if (storyPending) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 240, 300);
				if (storyImage != 0) {
					g.drawImage(sprites[storyImage], 0, 0, 20);
				} else {
					g.drawImage(sprites[6], 0, 0, 20);
				}

				g.setColor(0, 3, 93);
				g.fillRect(0, 160 + lineHeight * 2 - 5, 240, 300 - (160 + lineHeight * 2 - 5));
				g.setColor(255, 255, 255);
				g.drawRect(2, 160 + lineHeight * 2 - 5 + 2, 236, 300 - (160 + lineHeight * 2 - 5) - 4);
				int y = 0;
				if (storyStage == 6) {
					// Stage 6 joins two strings; other stages use strings[33 + storyStage].
					// runStory's page checks read the textLines set here.
					textLines = wrapText(strings[39] + strings[40], 234);
				} else {
					textLines = wrapText(strings[33 + storyStage], 234);
				}

				if (textLines != null) {
					for (int i = textOffset; i < textOffset + 3; ++i) {
						if (i < textLines.length) {
							g.drawString(textLines[i], 4, 160 + lineHeight * 2 + y - 2, 20);
							y += lineHeight + 2;
						}
					}
				}
			}
			break;
		case 50: {
			int y = 240;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 300);

			// Eleven bands widen outward from the middle, each a brighter shade, above and below
			// the ending picture.
			for (index = 0; index < 11; ++index) {
				g.setColor(1 + 9 * index, index / 2, 2 * index);
				g.fillRect(0, 110 - 5 * index, 240, 5);
				g.fillRect(0, 150 + 5 * index, 240, 5);
			}

			g.setColor(255, 255, 255);
			g.drawString(trimText(strings[43], 238, 15), (240 - font.stringWidth(strings[43])) / 2, 5, 20);
			g.setColor(253, 108, 2);
			g.drawLine(0, 89, 240, 89);
			g.drawImage(sprites[73], 68, 73, 20);
			g.drawImage(sprites[30], 105, 132, 20);
			g.drawImage(sprites[9], 105, 114, 20);
			g.setColor(255, 255, 255);
			textLines = wrapText(strings[42], 238);
			if (textLines != null) {
				for (int i = 0; i < textLines.length; ++i) {
					g.drawString(textLines[i], (240 - font.stringWidth(textLines[i])) / 2, y + 5, 20);
					y += lineHeight;
				}
			}
			break;
		}
		case 60:
			g.setColor(74, 108, 41);
			g.fillRect(0, 0, 240, 5);
			g.fillRect(0, 295, 240, 5);
			g.setColor(200, 200, 150);
			g.fillRect(0, 5, 240, 290);
			g.drawImage(sprites[74], 66, 8, 20);
			g.setColor(0, 0, 0);
			g.drawString(strings[41], 120 - font.stringWidth(strings[41]), 41, 20);
			g.drawString(" " + highScore, 120, 41, 20);
			g.drawString(trimText(strings[44], 120, 15), 120 - font.stringWidth(strings[44]), 41 + lineHeight, 20);

			for (index = 0; index < 8; ++index) {
				g.drawImage(sprites[80], 120 + index % 4 * 8 + 5, 41 + lineHeight + index / 4 * 8, 20);
			}

			switch (subState) {
			case 1:
				if (frame > 10) {
					// Gems appear one per frame from frame 11 to 20, then all are drawn; at frame
					// 15 up to 5 are shown. Slots form a 4 by 2 grid, 8 pixels apart.
					for (index = 0; index < frame - 10 && index < gemsFound; ++index) {
						g.drawImage(sprites[79], 120 + index % 4 * 8 + 5, 41 + lineHeight + index / 4 * 8, 20);
					}
				}

				if (frame > 20) {
					for (index = 0; index < gemsFound; ++index) {
						g.drawImage(sprites[79], 120 + index % 4 * 8 + 5, 41 + lineHeight + index / 4 * 8, 20);
					}

					// Seven or more gems show sprite 68, fewer show sprite 69.
					if (gemsFound >= 7) {
						g.drawImage(sprites[68], 72, 41 + lineHeight * 3, 20);
					} else {
						g.drawImage(sprites[69], 72, 41 + lineHeight * 3, 20);
					}

					String[] lines = wrapText(strings[24], 238);
					int y = 41 + lineHeight * 3 + 32 + lineHeight;
					for (int i = 0; i < lines.length; ++i) {
						g.drawString(lines[i], (240 - font.stringWidth(lines[i])) / 2, y + 1, 20);
						y += lineHeight;
					}
				}
				break;
			default:
				break;
			}
			break;
		case 70:
			switch (subState) {
			case 0:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 240, 300);
				g.setColor(128, 128, 128);
				// frame runs from 1 to 24 while runEpilogue is in sub-state 0, so frame - 1 stays
				// within the 24 offsets.
				g.drawLine(120, 0, 120, bounceOffsets[frame - 1]);
				g.drawImage(sprites[29], 93, bounceOffsets[frame - 1], 20);
				break;
			case 2: {
				g.setColor(0, 3, 93);
				g.fillRect(0, 160 + lineHeight * 2 - 5, 240, 300 - (160 + lineHeight * 2 - 5));
				g.setColor(255, 255, 255);
				g.drawRect(2, 160 + lineHeight * 2 - 5 + 2, 236, 300 - (160 + lineHeight * 2 - 5) - 4);
				int y = 0;
				textLines = wrapText(strings[32], 236);
				for (int i = textOffset; i < textOffset + 3; ++i) {
					if (i < textLines.length) {
						g.drawString(textLines[i], 4, 160 + lineHeight * 2 + y - 2, 20);
						y += lineHeight + 2;
					}
				}
				break;
			}
			case 3:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 240, 300);
				g.setColor(128, 128, 128);
				g.drawLine(120, 0, 120, 24 - frame * 8);
				g.drawImage(sprites[29], 93, 96 - frame * 8, 20);
				break;
			default:
				break;
			}
			break;
		case 80:
			drawHelp(g);
			break;
		case 101: {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 300);

			// Map drawing uses half-scale units doubled with << 1; the red double frame marks the
			// selected chapter.
			if (mapPhase == 0) {
				drawMap(0, g);
				g.setColor(128, 128, 128);
				g.drawRect(0, 300 - lineHeight * 2 - 1, 239, lineHeight * 2 - 1);
				g.setColor(255, 255, 255);
				g.drawRect(2, 300 - lineHeight * 2 + 1, 235, lineHeight * 2 - 4);
				g.setColor(255, 0, 0);
				g.drawRect(chapterMapCoords[currentChapter * 2] - 2 << 1, chapterMapCoords[currentChapter * 2 + 1] - 2 << 1,
						23, 23);
				g.drawRect((chapterMapCoords[currentChapter * 2] - 2 << 1) + 1,
						(chapterMapCoords[currentChapter * 2 + 1] - 2 << 1) + 1, 21, 21);
				g.setColor(160, 0, 0);
				g.drawRect(chapterMapCoords[currentChapter * 2] - 3 << 1, chapterMapCoords[currentChapter * 2 + 1] - 3 << 1,
						27, 27);
				g.drawRect((chapterMapCoords[currentChapter * 2] - 3 << 1) + 1,
						(chapterMapCoords[currentChapter * 2 + 1] - 3 << 1) + 1, 25, 25);
			} else if (mapPhase == 1) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 240, 300);
				drawMap(1, g);
				g.setColor(255, 255, 255);

				for (index = 0; index < 9; ++index) {
					if (index == 4) {
						index++;
					}
					g.drawString(strings[25 + currentChapter], 8 + index % 3 - 1, 4 + index / 3 - 1 + titleY, 20);
				}

				// The title fades to black as the panel opens: frame 1 gives grey 224 and frame 8
				// gives 0; frame 0 would give 256 and is skipped.
				if (256 - 32 * frame >= 0 && 256 - 32 * frame <= 255) {
					g.setColor(256 - 32 * frame, 256 - 32 * frame, 256 - 32 * frame);
				}

				g.drawString(strings[25 + currentChapter], 8, 4 + titleY, 20);
				g.setColor(74, 108, 41);
				// The panel grows from the left, frame * 19 - 6 pixels wide.
				g.fillRect(frame - 8 + 5, 168, frame * 19 - 6, 71);
				g.setColor(200, 200, 150);
				g.fillRect(frame - 8 + 5, 171, frame * 19 - 6, 65);
				g.drawImage(sprites[12], frame - 8, 164, 20);
				g.drawImage(sprites[13], frame * 19 - 10, 156, 20);
				g.setColor(128, 128, 128);
				g.drawRect(0, 300 - lineHeight * 2 - 1, 239, lineHeight * 2 - 1);
				g.setColor(255, 255, 255);
				g.drawRect(2, 300 - lineHeight * 2 + 1, 235, lineHeight * 2 - 4);
			}

			if (mapPhase == 4) {
				g.setColor(74, 108, 41);
				g.fillRect(5, 168, 216, 71);
				g.setColor(200, 200, 150);
				g.fillRect(5, 171, 216, 65);
			} else if (mapPhase == 5) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 240, 300);
				drawMap(1, g);
				offset = 9 - frame;
				g.setColor(74, 108, 41);
				g.fillRect(offset - 8 + 5, 168, offset * 19 - 6, 71);
				g.setColor(200, 200, 150);
				g.fillRect(offset - 8 + 5, 171, offset * 19 - 6, 65);
				g.drawImage(sprites[12], offset - 8, 164, 20);
				g.drawImage(sprites[13], offset * 19 - 10, 156, 20);
				g.setColor(128, 128, 128);
				g.drawRect(0, 300 - lineHeight * 2 - 1, 239, lineHeight * 2 - 1);
				g.setColor(255, 255, 255);
				g.drawRect(2, 300 - lineHeight * 2 + 1, 235, lineHeight * 2 - 4);
			} else if (mapPhase == 6) {
				drawMap(0, g);
				if (animatingForward) {
					g.setColor(255, 0, 0);
					g.drawRect(pathPoints[index * 2] - 6 << 1, pathPoints[index * 2 + 1] - 6 << 1, 23, 23);
					g.drawRect((pathPoints[index * 2] - 6 << 1) + 1, (pathPoints[index * 2 + 1] - 6 << 1) + 1, 21, 21);
					g.setColor(160, 0, 0);
					g.drawRect(pathPoints[index * 2] - 7 << 1, pathPoints[index * 2 + 1] - 7 << 1, 27, 27);
					g.drawRect((pathPoints[index * 2] - 7 << 1) + 1, (pathPoints[index * 2 + 1] - 7 << 1) + 1, 25, 25);
				} else {
					g.setColor(255, 0, 0);
					g.drawRect(chapterMapCoords[currentChapter * 2] - 2 << 1,
							chapterMapCoords[currentChapter * 2 + 1] - 2 << 1, 23, 23);
					g.drawRect((chapterMapCoords[currentChapter * 2] - 2 << 1) + 1,
							(chapterMapCoords[currentChapter * 2 + 1] - 2 << 1) + 1, 21, 21);
					g.setColor(160, 0, 0);
					g.drawRect(chapterMapCoords[currentChapter * 2] - 3 << 1,
							chapterMapCoords[currentChapter * 2 + 1] - 3 << 1, 27, 27);
					g.drawRect((chapterMapCoords[currentChapter * 2] - 3 << 1) + 1,
							(chapterMapCoords[currentChapter * 2 + 1] - 3 << 1) + 1, 25, 25);
				}

				g.setColor(128, 128, 128);
				g.drawRect(0, 300 - lineHeight * 2 - 1, 239, lineHeight * 2 - 1);
				g.setColor(255, 255, 255);
				g.drawRect(2, 300 - lineHeight * 2 + 1, 235, lineHeight * 2 - 4);
			}

			if (mapPhase == 3 || mapPhase == 4) {
				drawMap(1, g);
				g.setColor(255, 255, 255);

				for (index = 0; index < 9; ++index) {
					if (index == 4) {
						index++;
					}
					g.drawString(strings[25 + currentChapter], 8 + index % 3 - 1, 4 + index / 3 - 1 + titleY, 20);
				}

				g.setColor(0, 0, 0);
				g.drawString(strings[25 + currentChapter], 8, 4 + titleY, 20);
				g.setColor(74, 108, 41);
				g.fillRect(5, 168, 216, 71);
				g.setColor(200, 200, 150);
				g.fillRect(5, 171, 216, 65);
				g.setColor(128, 128, 128);
				g.drawRect(0, 300 - lineHeight * 2 - 1, 239, lineHeight * 2 - 1);
				g.setColor(255, 255, 255);
				g.drawRect(2, 300 - lineHeight * 2 + 1, 235, lineHeight * 2 - 4);

				// Draws up to 14 revealed steps. translate(0, 52) shifts panel y into screen
				// space, and the matching translate(0, -52) restores it before the panel's end
				// pieces are drawn.
				for (index = 0; index < 14; ++index) {
					if (stepLayout[index * 3] != 0) {
						offset = stepLayout[index * 3 + 1] - scrollX;
						g.translate(0, 52);
						// Connectors are drawn only after finished steps that lie within the
						// panel's visible range; each line is drawn four times, one pixel apart,
						// to make it two pixels thick at double scale.
						if ((puzzleState[chapterStarts[currentChapter] + index] & 0xff) != 0 && offset + 28 > 0
								&& offset + 5 < 150) {
							g.setColor(128, 128, 128);
							switch (stepTypes[chapterStarts[currentChapter] + index]) {
							case 0:
							case 1:
								g.drawLine((offset + 12) * 2, (stepLayout[index * 3 + 2] + 4) * 2,
										(offset + 20) * 2, (stepLayout[index * 3 + 2] + 4) * 2);
								g.drawLine((offset + 12) * 2 + 1, (stepLayout[index * 3 + 2] + 4) * 2,
										(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] + 4) * 2);
								g.drawLine((offset + 12) * 2, (stepLayout[index * 3 + 2] + 4) * 2 + 1,
										(offset + 20) * 2, (stepLayout[index * 3 + 2] + 4) * 2 + 1);
								g.drawLine((offset + 12) * 2 + 1, (stepLayout[index * 3 + 2] + 4) * 2 + 1,
										(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] + 4) * 2 + 1);
								g.setColor(175, 171, 124);
								g.drawLine((offset + 12) * 2, (stepLayout[index * 3 + 2] + 3) * 2,
										(offset + 20) * 2, (stepLayout[index * 3 + 2] + 3) * 2);
								g.drawLine((offset + 12) * 2 + 1, (stepLayout[index * 3 + 2] + 3) * 2,
										(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] + 3) * 2);
								g.drawLine((offset + 12) * 2, (stepLayout[index * 3 + 2] + 3) * 2 + 1,
										(offset + 20) * 2, (stepLayout[index * 3 + 2] + 3) * 2 + 1);
								g.drawLine((offset + 12) * 2 + 1, (stepLayout[index * 3 + 2] + 3) * 2 + 1,
										(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] + 3) * 2 + 1);
								break;
							case 2:
								if ((puzzleState[chapterStarts[currentChapter] + index] & 0x100) != 0) {
									g.drawLine((offset + 5) * 2, stepLayout[index * 3 + 2] * 2,
											(offset + 5) * 2, (stepLayout[index * 3 + 2] - 5) * 2);
									g.drawLine((offset + 5) * 2 + 1, stepLayout[index * 3 + 2] * 2,
											(offset + 5) * 2 + 1, (stepLayout[index * 3 + 2] - 5) * 2);
									g.drawLine((offset + 5) * 2, stepLayout[index * 3 + 2] * 2 + 1,
											(offset + 5) * 2, (stepLayout[index * 3 + 2] - 5) * 2 + 1);
									g.drawLine((offset + 5) * 2 + 1, stepLayout[index * 3 + 2] * 2 + 1,
											(offset + 5) * 2 + 1, (stepLayout[index * 3 + 2] - 5) * 2 + 1);
									g.drawLine((offset + 6) * 2, (stepLayout[index * 3 + 2] - 4) * 2,
											(offset + 20) * 2, (stepLayout[index * 3 + 2] - 4) * 2);
									g.drawLine((offset + 6) * 2 + 1, (stepLayout[index * 3 + 2] - 4) * 2,
											(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] - 4) * 2);
									g.drawLine((offset + 6) * 2, (stepLayout[index * 3 + 2] - 4) * 2 + 1,
											(offset + 20) * 2, (stepLayout[index * 3 + 2] - 4) * 2 + 1);
									g.drawLine((offset + 6) * 2 + 1, (stepLayout[index * 3 + 2] - 4) * 2 + 1,
											(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] - 4) * 2 + 1);
									g.setColor(175, 171, 124);
									g.drawLine((offset + 5) * 2, stepLayout[index * 3 + 2] * 2,
											(offset + 5) * 2, (stepLayout[index * 3 + 2] - 5) * 2);
									g.drawLine((offset + 5) * 2 + 1, stepLayout[index * 3 + 2] * 2,
											(offset + 5) * 2 + 1, (stepLayout[index * 3 + 2] - 5) * 2);
									g.drawLine((offset + 5) * 2, stepLayout[index * 3 + 2] * 2 + 1,
											(offset + 5) * 2, (stepLayout[index * 3 + 2] - 5) * 2 + 1);
									g.drawLine((offset + 5) * 2 + 1, stepLayout[index * 3 + 2] * 2 + 1,
											(offset + 5) * 2 + 1, (stepLayout[index * 3 + 2] - 5) * 2 + 1);
									g.drawLine((offset + 6) * 2, (stepLayout[index * 3 + 2] - 5) * 2,
											(offset + 20) * 2, (stepLayout[index * 3 + 2] - 5) * 2);
									g.drawLine((offset + 6) * 2 + 1, (stepLayout[index * 3 + 2] - 5) * 2,
											(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] - 5) * 2);
									g.drawLine((offset + 6) * 2, (stepLayout[index * 3 + 2] - 5) * 2 + 1,
											(offset + 20) * 2, (stepLayout[index * 3 + 2] - 5) * 2 + 1);
									g.drawLine((offset + 6) * 2 + 1, (stepLayout[index * 3 + 2] - 5) * 2 + 1,
											(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] - 5) * 2 + 1);
								}

								g.setColor(128, 128, 128);
								g.drawLine((offset + 6) * 2, (stepLayout[index * 3 + 2] + 7) * 2,
										(offset + 6) * 2, (stepLayout[index * 3 + 2] + 12) * 2);
								g.drawLine((offset + 6) * 2 + 1, (stepLayout[index * 3 + 2] + 7) * 2,
										(offset + 6) * 2 + 1, (stepLayout[index * 3 + 2] + 12) * 2);
								g.drawLine((offset + 6) * 2, (stepLayout[index * 3 + 2] + 7) * 2 + 1,
										(offset + 6) * 2, (stepLayout[index * 3 + 2] + 12) * 2 + 1);
								g.drawLine((offset + 6) * 2 + 1, (stepLayout[index * 3 + 2] + 7) * 2 + 1,
										(offset + 6) * 2 + 1, (stepLayout[index * 3 + 2] + 12) * 2 + 1);
								g.drawLine((offset + 5) * 2, (stepLayout[index * 3 + 2] + 13) * 2,
										(offset + 20) * 2, (stepLayout[index * 3 + 2] + 13) * 2);
								g.drawLine((offset + 5) * 2 + 1, (stepLayout[index * 3 + 2] + 13) * 2,
										(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] + 13) * 2);
								g.drawLine((offset + 5) * 2, (stepLayout[index * 3 + 2] + 13) * 2 + 1,
										(offset + 20) * 2, (stepLayout[index * 3 + 2] + 13) * 2 + 1);
								g.drawLine((offset + 5) * 2 + 1, (stepLayout[index * 3 + 2] + 13) * 2 + 1,
										(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] + 13) * 2 + 1);
								g.setColor(175, 171, 124);
								g.drawLine((offset + 5) * 2, (stepLayout[index * 3 + 2] + 7) * 2,
										(offset + 5) * 2, (stepLayout[index * 3 + 2] + 12) * 2);
								g.drawLine((offset + 5) * 2 + 1, (stepLayout[index * 3 + 2] + 7) * 2,
										(offset + 5) * 2 + 1, (stepLayout[index * 3 + 2] + 12) * 2);
								g.drawLine((offset + 5) * 2, (stepLayout[index * 3 + 2] + 7) * 2 + 1,
										(offset + 5) * 2, (stepLayout[index * 3 + 2] + 12) * 2 + 1);
								g.drawLine((offset + 5) * 2 + 1, (stepLayout[index * 3 + 2] + 7) * 2 + 1,
										(offset + 5) * 2 + 1, (stepLayout[index * 3 + 2] + 12) * 2 + 1);
								g.drawLine((offset + 6) * 2, (stepLayout[index * 3 + 2] + 12) * 2,
										(offset + 20) * 2, (stepLayout[index * 3 + 2] + 12) * 2);
								g.drawLine((offset + 6) * 2 + 1, (stepLayout[index * 3 + 2] + 12) * 2,
										(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] + 12) * 2);
								g.drawLine((offset + 6) * 2, (stepLayout[index * 3 + 2] + 12) * 2 + 1,
										(offset + 20) * 2, (stepLayout[index * 3 + 2] + 12) * 2 + 1);
								g.drawLine((offset + 6) * 2 + 1, (stepLayout[index * 3 + 2] + 12) * 2 + 1,
										(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] + 12) * 2 + 1);
								break;
							case 4:
								g.drawLine((offset + 12) * 2, (stepLayout[index * 3 + 2] + 4) * 2,
										(offset + 20) * 2, (stepLayout[index * 3 + 2] + 4) * 2);
								g.drawLine((offset + 12) * 2 + 1, (stepLayout[index * 3 + 2] + 4) * 2,
										(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] + 4) * 2);
								g.drawLine((offset + 12) * 2, (stepLayout[index * 3 + 2] + 4) * 2 + 1,
										(offset + 20) * 2, (stepLayout[index * 3 + 2] + 4) * 2 + 1);
								g.drawLine((offset + 12) * 2 + 1, (stepLayout[index * 3 + 2] + 4) * 2 + 1,
										(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] + 4) * 2 + 1);
								g.drawLine((offset + 20) * 2, (stepLayout[index * 3 + 2] + 3) * 2,
										(offset + 20) * 2, (stepLayout[index * 3 + 2] - 6) * 2);
								g.drawLine((offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] + 3) * 2,
										(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] - 6) * 2);
								g.drawLine((offset + 20) * 2, (stepLayout[index * 3 + 2] + 3) * 2 + 1,
										(offset + 20) * 2, (stepLayout[index * 3 + 2] - 6) * 2 + 1);
								g.drawLine((offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] + 3) * 2 + 1,
										(offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] - 6) * 2 + 1);
								g.drawLine((offset + 20) * 2, (stepLayout[index * 3 + 2] - 5) * 2,
										(offset + 28) * 2, (stepLayout[index * 3 + 2] - 5) * 2);
								g.drawLine((offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] - 5) * 2,
										(offset + 28) * 2 + 1, (stepLayout[index * 3 + 2] - 5) * 2);
								g.drawLine((offset + 20) * 2, (stepLayout[index * 3 + 2] - 5) * 2 + 1,
										(offset + 28) * 2, (stepLayout[index * 3 + 2] - 5) * 2 + 1);
								g.drawLine((offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] - 5) * 2 + 1,
										(offset + 28) * 2 + 1, (stepLayout[index * 3 + 2] - 5) * 2 + 1);
								g.setColor(175, 171, 124);
								g.drawLine((offset + 12) * 2, (stepLayout[index * 3 + 2] + 3) * 2,
										(offset + 19) * 2, (stepLayout[index * 3 + 2] + 3) * 2);
								g.drawLine((offset + 12) * 2 + 1, (stepLayout[index * 3 + 2] + 3) * 2,
										(offset + 19) * 2 + 1, (stepLayout[index * 3 + 2] + 3) * 2);
								g.drawLine((offset + 12) * 2, (stepLayout[index * 3 + 2] + 3) * 2 + 1,
										(offset + 19) * 2, (stepLayout[index * 3 + 2] + 3) * 2 + 1);
								g.drawLine((offset + 12) * 2 + 1, (stepLayout[index * 3 + 2] + 3) * 2 + 1,
										(offset + 19) * 2 + 1, (stepLayout[index * 3 + 2] + 3) * 2 + 1);
								g.drawLine((offset + 19) * 2, (stepLayout[index * 3 + 2] + 3) * 2,
										(offset + 19) * 2, (stepLayout[index * 3 + 2] - 6) * 2);
								g.drawLine((offset + 19) * 2 + 1, (stepLayout[index * 3 + 2] + 3) * 2,
										(offset + 19) * 2 + 1, (stepLayout[index * 3 + 2] - 6) * 2);
								g.drawLine((offset + 19) * 2, (stepLayout[index * 3 + 2] + 3) * 2 + 1,
										(offset + 19) * 2, (stepLayout[index * 3 + 2] - 6) * 2 + 1);
								g.drawLine((offset + 19) * 2 + 1, (stepLayout[index * 3 + 2] + 3) * 2 + 1,
										(offset + 19) * 2 + 1, (stepLayout[index * 3 + 2] - 6) * 2 + 1);
								g.drawLine((offset + 20) * 2, (stepLayout[index * 3 + 2] - 6) * 2,
										(offset + 28) * 2, (stepLayout[index * 3 + 2] - 6) * 2);
								g.drawLine((offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] - 6) * 2,
										(offset + 28) * 2 + 1, (stepLayout[index * 3 + 2] - 6) * 2);
								g.drawLine((offset + 20) * 2, (stepLayout[index * 3 + 2] - 6) * 2 + 1,
										(offset + 28) * 2, (stepLayout[index * 3 + 2] - 6) * 2 + 1);
								g.drawLine((offset + 20) * 2 + 1, (stepLayout[index * 3 + 2] - 6) * 2 + 1,
										(offset + 28) * 2 + 1, (stepLayout[index * 3 + 2] - 6) * 2 + 1);
								break;
							default:
								break;
							}
						}

						offset = stepLayout[index * 3 + 1] - scrollX;
						if (offset > -19 && offset < 230) {
							// Upper branches and chapter-end icons (state 1) are drawn one unit
							// higher than other steps.
							if (stepTypes[chapterStarts[currentChapter] + index] == 3) {
								g.drawImage(sprites[13 + stepLayout[index * 3]], offset << 1,
										stepLayout[index * 3 + 2] - 1 << 1, 20);
							} else if (stepLayout[index * 3] == 1) {
								g.drawImage(sprites[13 + stepLayout[index * 3]], offset << 1,
										stepLayout[index * 3 + 2] - 1 << 1, 20);
							} else {
								g.drawImage(sprites[13 + stepLayout[index * 3]], offset << 1,
										stepLayout[index * 3 + 2] << 1, 20);
							}
						}

						g.translate(0, -52);
						g.drawImage(sprites[12], 0, 164, 20);
						g.drawImage(sprites[13], 216, 156, 20);
					}
				}

				g.translate(0, 52);
				g.setColor(255, 0, 0);
				// On the upper branch row (y 65) in phase 3 the cursor box is wider than
				// elsewhere.
				if (cursorY == 65 && mapPhase == 3) {
					g.drawRect(cursorX - scrollX - 2 << 1, cursorY - 1 << 1, 45, 19);
					g.drawRect((cursorX - scrollX - 2 << 1) + 1, (cursorY - 1 << 1) + 1, 43, 17);
					g.setColor(160, 0, 0);
					g.drawRect(cursorX - scrollX - 3 << 1, cursorY - 2 << 1, 49, 23);
					g.drawRect((cursorX - scrollX - 3 << 1) + 1, (cursorY - 2 << 1) + 1, 47, 21);
				} else {
					g.drawRect(cursorX - scrollX - 2 << 1, cursorY - 1 << 1, 31, 19);
					g.drawRect((cursorX - scrollX - 2 << 1) + 1, (cursorY - 1 << 1) + 1, 29, 17);
					g.setColor(160, 0, 0);
					g.drawRect(cursorX - scrollX - 3 << 1, cursorY - 2 << 1, 35, 23);
					g.drawRect((cursorX - scrollX - 3 << 1) + 1, (cursorY - 2 << 1) + 1, 33, 21);
				}

				g.translate(0, -52);
			}

			g.setColor(64, 64, 64);
			g.fillRect(3, 300 - lineHeight * 2 + 2, 234, lineHeight * 2 - 5);
			String counter = "";
			// The map and closing phases show the chapter name. Phase 3 and phases above 10 show
			// the best/par counter for finished steps, and a label chosen by bit 0x800 for
			// unfinished ones unless a level is starting.
			if (mapPhase != 0 && mapPhase != 5) {
				if (mapPhase != 3 && mapPhase <= 10) {
					statusText = "";
				} else if ((puzzleState[chapterStarts[currentChapter] + currentStep] & 0xff) != 0) {
					statusText = strings[48];
					index = chapterStarts[currentChapter] + currentStep;
					// Numbers under 10 get a leading space: best 7 and par 9 give " 7/ 9".
					if ((puzzleState[index] & 0xff) < 10) {
						counter = counter + " ";
					}

					String moves = counter + (puzzleState[index] & 0xff) + "/";
					// When the best beats par, par becomes the best; updateScore then scores that
					// puzzle against the lowered par.
					if ((puzzleState[index] & 0xff) < targetMoves[index]) {
						targetMoves[index] = puzzleState[index] & 0xff;
					}

					if (targetMoves[index] < 10) {
						moves = moves + " ";
					}

					counter = moves + targetMoves[index];
				} else if (!levelStarting) {
					if ((puzzleState[chapterStarts[currentChapter] + currentStep] & 0x800) != 0) {
						statusText = strings[46];
					} else {
						statusText = strings[47];
					}
				}
			} else {
				statusText = strings[25 + currentChapter];
			}

			g.setColor(128, 128, 128);
			g.drawString(counter, 240 - font.stringWidth(counter) - 3, 265, 20);
			g.drawString(counter, 240 - font.stringWidth(counter) - 2, 264, 20);
			g.drawString(counter, 240 - font.stringWidth(counter) - 2, 265, 20);
			g.setColor(255, 255, 255);
			g.drawString(counter, 240 - font.stringWidth(counter) - 3, 264, 20);
			// counter still holds the empty literal unless a count was built, so this picks a
			// left-aligned label next to the count or a centred label alone.
			int textX = counter != "" ? 8 : (240 - font.stringWidth(statusText)) / 2;
			g.setColor(128, 128, 128);
			g.drawString(trimText(statusText, 240 - font.stringWidth(counter) - 6, 14), textX, 265, 20);
			g.drawString(trimText(statusText, 240 - font.stringWidth(counter) - 6, 14), textX + 1, 264, 20);
			g.drawString(trimText(statusText, 240 - font.stringWidth(counter) - 6, 14), textX + 1, 265, 20);
			g.setColor(255, 255, 255);
			g.drawString(trimText(statusText, 240 - font.stringWidth(counter) - 6, 14), textX, 264, 20);
			break;
		}
		default:
			break;
		}

		// The soft-key strip below y 300 is drawn on every screen except the picker and loader;
		// anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
		if (gameState != -1 && gameState != -2) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 300, 240, 20);
			g.setColor(0, 0, 0);
			if (softLeft != null) {
				g.drawString(softLeft, 1, 300 + 22, 36);
			}

			if (softRight != null) {
				g.drawString(softRight, 240, 300 + 22, 40);
			}
		}
	}

	/**
	 * Text wider than maxWidth is cut to its first maxChars - 2 characters plus "..", so with 12
	 * it keeps 10 characters; such text needs at least maxChars - 2 characters.
	 */
	private static String trimText(String srcText, int maxWidth, int maxChars) {
		StringBuffer buffer = new StringBuffer();
		if (font.stringWidth(srcText) > maxWidth) {
			for (int i = 0; i < maxChars - 2; ++i) {
				buffer.append(srcText.charAt(i));
			}

			buffer.append('.');
			buffer.append('.');
			return buffer.toString();
		}

		return srcText;
	}

	/**
	 * Splits at spaces and newlines: when the text since lineStart reaches maxWidth at a break,
	 * the line ends at the previous break; a newline ends a line at once. Up to 50 lines are kept,
	 * and the text has to be non-empty because of the length - 1 below.
	 */
	private static String[] wrapText(String srcText, int maxWidth) {
		int lastBreak = 0;
		int lineStart = 0;
		int lineCount = 0;
		String[] lines = new String[50];

		for (int i = 0; i < srcText.length(); ++i) {
			if (srcText.charAt(i) == ' ' || srcText.charAt(i) == '\n') {
				if (font.stringWidth(srcText.substring(lineStart, i)) >= maxWidth) {
					lines[lineCount++] = srcText.substring(lineStart, lastBreak);
					lineStart = lastBreak + 1;
				} else if (srcText.charAt(i) == '\n') {
					lines[lineCount++] = srcText.substring(lineStart, i);
					lineStart = i + 1;
				}

				lastBreak = i;
			}
		}

		if (font.stringWidth(srcText.substring(lineStart, srcText.length() - 1)) >= maxWidth) {
			lines[lineCount++] = srcText.substring(lineStart, lastBreak);
			lineStart = lastBreak;
		}

		lines[lineCount++] = srcText.substring(lineStart);
		String[] result = new String[lineCount];
		System.arraycopy(lines, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Reads the first five strings of all.txt and returns the same array it stores in strings.
	 */
	private final String[] loadLanguageNames() {
		DataInputStream in = null;
		strings = new String[5];

		try {
			in = new DataInputStream(getClass().getResourceAsStream("all.txt"));

			for (int i = 0; i < 5; ++i) {
				strings[i] = in.readUTF();
			}
		} catch (Throwable e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

		return strings;
	}

	private final void loadLanguageStrings(int language) {
		DataInputStream in = null;
		int count = 0;
		strings = new String[49];
		// the file starts with the five language names, then 49 strings per language
		int skip = language * 49 + 5;

		try {
			in = new DataInputStream(getClass().getResourceAsStream("all.txt"));

			for (int i = 0; i < skip; ++i) {
				in.readUTF();
			}

			String s;
			// The loop ends on the first exception: end of stream, or a 50th string that no longer
			// fits the 49 slots; the catch keeps whatever was read.
			while ((s = in.readUTF()) != null) {
				strings[count] = s;
				count++;
			}
		} catch (Throwable e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Record layout: an int high score, seven booleans for chapterCleared, then resultsShown,
	 * allCleared and an int gemCount. loadHighScore reads the fields in this order.
	 */
	private void saveHighScore() {
		RecordStore store = null;

		try {
			try {
				RecordStore.deleteRecordStore("HIGHSCORE");
				store = RecordStore.openRecordStore("HIGHSCORE", true);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeInt(highScore);

				for (int i = 0; i < 7; ++i) {
					dos.writeBoolean(chapterCleared[i]);
				}

				dos.writeBoolean(resultsShown);
				dos.writeBoolean(allCleared);
				dos.writeInt(gemCount);
				byte[] data = bos.toByteArray();
				store.addRecord(data, 0, data.length);
				dos.close();
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads fields in the order saveHighScore writes them; a missing record keeps the current
	 * values, since the exception skips the rest.
	 */
	private void loadHighScore() {
		RecordStore store = null;

		try {
			try {
				store = RecordStore.openRecordStore("HIGHSCORE", true);
				byte[] record = store.getRecord(1);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				highScore = in.readInt();

				for (int i = 0; i < 7; ++i) {
					chapterCleared[i] = in.readBoolean();
				}

				resultsShown = in.readBoolean();
				allCleared = in.readBoolean();
				gemCount = in.readInt();
				in.close();
			} catch (Exception e) {
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deleting the store first makes the new record id 1, the id loadRecord reads back.
	 */
	private static void saveRecord(byte[] array, int offset, int len) {
		RecordStore store = null;

		try {
			try {
				RecordStore.deleteRecordStore("DC");
				store = RecordStore.openRecordStore("DC", true);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.write(array, offset, len);
				byte[] data = bos.toByteArray();
				store.addRecord(data, 0, data.length);
				dos.close();
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A shorter or missing record leaves the rest of the caller's zeroed array untouched.
	 */
	private static void loadRecord(byte[] array, int len) {
		RecordStore store = null;

		try {
			try {
				store = RecordStore.openRecordStore("DC", true);
				byte[] record = store.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
				dis.read(array, 0, len);
				dis.close();
			} catch (Exception e) {
				System.out.println("load Exception: " + e);
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	protected final void hideNotify() {
		// Music stops whenever the canvas is hidden.
		stopSound();
	}

	protected final void showNotify() {
		// Music resumes on return except on the menu, picker and loading screens, where the game
		// keeps it off.
		if (gameState != 2 && gameState != 13 && gameState != -1 && gameState != -2) {
			selectSong(currentSong);
		}
	}
}
