/*
 * Runs a tunnel-digging arcade game as a MIDlet. One GameCanvas thread loops: it reads keys, calls
 * paintFrame and waits out the frame time. paintGame then picks the menu, loading or game work
 * from the screen phase in gameVars[16]. updatePhase steps the round state in gameVars[17] and
 * moves the player, enemies and rocks, and drawGameWorld renders them from the same arrays. Nearly
 * all state is shared through the static gameVars slots and the tileMap, enemies and rocks arrays,
 * so a handler acts by writing a slot that a later frame reads. Image loading runs between frames:
 * a step sets phase 14 or 15, and the run loop loads or frees images before it restores the phase
 * saved in gameVars[5].
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class digdug extends MIDlet {
	Strings strings;
	/**
	 * Created once by startApp. Its stopped flag is the only exit from the run loop.
	 */
	GameCanvas gameCanvas = null;
	
	Random random;
	
	/**
	 * gameClock is game time in milliseconds, advanced by the run loop. phaseStart, stateStart,
	 * bonusStart and levelStart are gameClock stamps that timers subtract from. prevTime and
	 * lastFrameTime hold wall-clock readings.
	 */
	long lastFrameTime, phaseStart, stateStart, gameClock, prevTime, now, bonusStart, levelStart;	
	/**
	 * Set by digTile or isDiggableTile when dirt (tile 13) is cut. It is cleared before each
	 * player move, so digAtPlayer can tell whether that frame's dig scored.
	 */
	boolean dirtDug;
	/**
	 * tileCol and tileRow are the output of updatePlayerTile. screenHeight excludes the soft-key
	 * bar. offsetX and offsetY are the top-left corner of the 176x179 playfield on the canvas.
	 */
	int tileCol, tileRow, screenWidth, screenHeight, offsetX, offsetY;
	
	/**
	 * pressedCommand holds the last soft-key command from handleCommand. paintGame reads it on a
	 * later frame and sets it back to null once acted on.
	 */
	Command startCommand, selectCommand, backCommand, exitCommand, blankCommand, pressedCommand;

	Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	Font hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	
	RecordStore recordStore = null;
	/**
	 * Record layout: [0] sound on/off, [1..4] high score big-endian, [5..6] round of that score,
	 * [7] chosen language index, [8] graphics style (0 or 1).
	 */
	byte[] saveData = new byte[9];

	SoundPlayer player;
	/**
	 * Passed as the second argument of the digging-sound play calls and cleared right after.
	 * Resets, the ready pose, resuming and the last-enemy alert set it again.
	 */
	boolean redrawNeeded = true;
	
	// shared game state, addressed by slot number (input, phases, player, round and clip values)
	static int[] gameVars = new int[68];	
	
	/**
	 * Indexed [column][row] over 8-pixel cells. 13 is dirt and 12 fully open; 0/1 are vertical
	 * pieces and 2/3 horizontal pieces; 4-11 are tunnel caps, as digTunnel writes them.
	 */
	int[][] tileMap = new int[20][22];
	/**
	 * Eight slots of 17 ints. [0],[1] are x,y in field pixels, [2] the direction and [3] the state
	 * (0 empty, 1 waiting, 2 walking, 3 ghost, 4-6 inflated, 7 popped, 8 under a rock, 9 showing
	 * score). [4] is the base sprite, [5] the kind (1 runs fire scripts), [6] a timer and [7] the
	 * fire-script step. [8] is a frame offset and [14] the fire range.
	 */
	int[][] enemies = new int[8][17];
	/**
	 * Five slots: [0],[1] position, [2] state (0 gone, 1 resting, 2 wobbling, 3 falling, 4
	 * crumbling with no catch, 5 showing a crush score), [3] timer, [4] enemies caught, [5] sprite
	 * number.
	 */
	int[][] rocks = new int[5][6];
	
	/**
	 * Indexed by saveData[8] * 3 + gameVars[22] in loadStageAssets, so each style has three
	 * background-set colours.
	 */
	static int[] levelColors = {
		0xFF371E01, 0xFF1F1E1B, 0xFF371E01,
		0xFF000000, 0xFF000000, 0xFF000000
	};
	
	Image namcoLogo;
	Image titleLogo;
	/**
	 * stageImage is the sheet for sprites 2-129, drawn scaled by 3/2. titleLogo serves the other
	 * sprite numbers unscaled.
	 */
	Image stageImage;
	/**
	 * stageBuffer is the tile-piece source for setTile. backBuffer is the composed 176x179 field
	 * that drawStage blits each frame.
	 */
	Image stageBuffer;
	Graphics stageGraphics;
	Image backBuffer;
	Graphics backGraphics;
	
	/**
	 * Filled by loadData from /data.dat in declaration order. spriteRects holds four shorts (x, y,
	 * width, height) per sprite number.
	 */
	static byte[][] levelLayouts, enemyStarts, rockStarts, enemyScripts, tileDrawCommands;
	static short[][] enemySpeeds;
	static byte[] dirDx, dirDy, probe1Dx, probe1Dy, probe2Dx, probe2Dy, probe1Tile, probe2Tile, rockFallLeftTiles, rockFallRightTiles, enemyInitialModes, fireChances, enemyKinds, enemyCooldowns, fruitFrames, scoreSprites, crushSprites, fruitScoreSprites, bonusThresholds;
	static short[] monsterScores, crushScores, fruitScores, spriteRects;
	
	/**
	 * Picks a language before the canvas exists. It uses the device locale only when the
	 * runtime-localise property starts with 'Y' and the locale's two-letter prefix appears in the
	 * available list; otherwise it takes the default property. With no default, strings stays null
	 * and selectLanguage later shows a chooser.
	 */
	public digdug() {
		MenuScreen.init(6);
		String lang = null;
		String sysLang = getAppProperty("NAMCO-RUNTIME-LOCALIZE");
		if (sysLang != null && sysLang.charAt(0) == 'Y') lang = System.getProperty("microedition.locale");
		if (lang == null || getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(lang.substring(0, 2)) == -1) lang = getAppProperty("NAMCO-DEFAULT-LANGUAGE");
		if (lang != null) strings = new Strings(lang);
	}

	public void startApp() {
		// showNotify calls startApp again on every resume, so this guard keeps to one canvas and
		// one game thread.
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(gameCanvas);
			(new Thread(gameCanvas)).start();
		}
		// Slot 59 asks drawGameWorld to clear the whole canvas on its next call, which wipes
		// anything the platform drew meanwhile.
		gameVars[59] = 1;
	}

	public void pauseApp() {
		// During play (phase 8) the sound pauses and selectCommand is queued, so the next frame
		// opens the pause menu. The case then falls into 9 to force a full redraw.
		switch (gameVars[16]) {
			case 8: player.pause(); pressedCommand = selectCommand;
			case 9: gameVars[59] = 1; break;
		}
	}

	public void destroyApp(boolean unconditional) {
		// Only raises the flag. The run loop finishes its current frame, leaves, and calls
		// notifyDestroyed itself.
		gameCanvas.stopped = true;
	}



	/**
	 * Owns the game thread and every per-frame routine. Soft-key commands are kept in its own
	 * Vector and drawn by drawSoftKeys, not added through the platform.
	 */
	class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
		public boolean stopped;

		public void hideNotify() {
			pauseApp();
		}

		public void showNotify() {
			startApp();
		}

		private Vector commands = new Vector(5, 1);
		Graphics canvasGraphics;
		boolean painting;
		int loadProgress;

		public GameCanvas() {
			// false keeps key events flowing to keyPressed and keyReleased, which the soft keys
			// and the FIRE latch rely on.
			super(false);
			setFullScreenMode(true);
			canvasGraphics = getGraphics();
			// Frame period in milliseconds, read from an application property. The run loop waits
			// until this much wall time has passed since the last frame.
			gameVars[51] = Integer.parseInt(getAppProperty("NAMCO-WTIME"));
			random = new Random();
		}

		public void run() {
			TextRenderer.init(new int[]{8}, 8);
			while ((screenHeight = getHeight()) <= 194) Thread.yield();
			// Reserves one text cell at the bottom for the soft-key labels drawn by drawSoftKeys.
			screenHeight -= TextRenderer.cellSize();
			screenWidth = getWidth();
			// Centres the field. For example, a 240-wide canvas gives offsetX 32; with
			// screenHeight 312, offsetY = ((312 - 193) >> 1) + 14 = 73, leaving the 14-pixel HUD
			// strip above.
			offsetX = (screenWidth - 176) / 2;
			offsetY = (((screenHeight - 179) - 14) >> 1) + 14;
			
			try {
				recordStore = RecordStore.openRecordStore("DIGDUG", true);
				// First run: a default record is written with sound on, the current high score at
				// bytes 1-4 and its round in byte 6, then it is read back below like any other
				// run.
				if (recordStore.getNumRecords() == 0) {
					recordStore.closeRecordStore();
					saveData[0] = 1;
					storeInt(1, gameVars[3]);
					saveData[6] = (byte) gameVars[4];
					recordStore = RecordStore.openRecordStore("DIGDUG", true);
					recordStore.addRecord(saveData, 0, 9);
				}
				recordStore.closeRecordStore();
				recordStore = RecordStore.openRecordStore("DIGDUG", true);
				recordStore.getRecord(1, saveData, 0);
				recordStore.closeRecordStore();
			} catch (RecordStoreException ex) {}
			
			// Restores the saved graphics style; the title screen toggles this slot and phase 14
			// persists it.
			gameVars[65] = saveData[8];

			MenuScreen.setCursor(TextRenderer.getImage(8), 104, 0, 8, 8);
			InfoScreen.textColor = 0xFF298CFF;
			MenuScreen.titleColor = 0xFF298CFF;
			MenuScreen.itemColor = 0xFFDDDD00;
			MenuScreen.disabledColor = 0xFF777700;
			MenuScreen.selectedColor = 0xFFFFFF00;
			MenuScreen.frameColor = 0xFFDB6D00;
			// Must run before the commands are built, because their labels come from strings,
			// which may only exist after the player picks a language.
			selectLanguage();
			startCommand = new Command(strings.startLabel, Command.SCREEN, 1);
			selectCommand = new Command(strings.selectLabel, Command.SCREEN, 1);
			backCommand = new Command(strings.backLabel, Command.SCREEN, 1);
			exitCommand = new Command(strings.exitLabel, Command.SCREEN, 2);
			blankCommand = new Command(" ", Command.SCREEN, 2);

			InfoScreen.pages[1] = new String[] {"%C%" + getAppProperty("MIDlet-Name"),
																			"%C%" + getAppProperty("MIDlet-Vendor"),
																			"%C%VERSION " + getAppProperty("MIDlet-Version")};
			
			InfoScreen.layout(largeFont, screenWidth, screenHeight);
			MenuScreen.layout(font, screenWidth, screenHeight);
			
			if (!stopped) {
				gameVars[3] = readInt(1);
				// Rebuilds the 16-bit round from bytes 5 and 6. A stored score below the
				// configured minimum is raised to it, with the round reset to 1.
				gameVars[4] = ((saveData[5] & 0xFF) << 8) | (saveData[6] & 0xFF);
				gameVars[44] = Integer.parseInt(getAppProperty("NAMCO-HIGHSCORE-MIN"));
				if (gameVars[3] < gameVars[44]) {
					gameVars[3] = gameVars[44];
					gameVars[4] = 1;
				}

				// Phase 1 shows the loading bar during loadData, then phase 2 shows the splash for
				// two seconds before its image is dropped.
				gameVars[16] = 1;
				loadData();
				gameVars[16] = 2;
				paintFrame();
				try { Thread.sleep(2000); } catch (InterruptedException ex) {}
				namcoLogo = null;
				System.gc();
				
				// Target phase 3 (title) is reached through phase 15, which loads the title sheet
				// and adds the start and exit commands.
				gameVars[5] = 3;
				gameVars[16] = 15;
				gameVars[19] = 0;
				gameVars[20] = 0;
				prevTime = System.currentTimeMillis();
				lastFrameTime = prevTime;
				gameVars[11] = 0;
				getKeyStates();
			}

			while (!stopped) {
				// The first read drops keys latched since the last frame, so the second reflects
				// keys held now. FIRE taps survive through gameVars[11].
				getKeyStates();
				gameVars[13] = getKeyStates() | gameVars[11];
				gameVars[12] = gameVars[13];
				// Keeps only keys newly down this frame. For example, previous bits 0b0100 and
				// current 0b0110 give 0b0010.
				gameVars[15] = (gameVars[12] ^ gameVars[14]) & gameVars[12];
				gameVars[14] = gameVars[12];
				paintFrame();

				// Busy-waits with yields until the frame period in slot 51 has passed since the
				// previous frame started.
				do {
					Thread.yield();
				} while (System.currentTimeMillis() - lastFrameTime < gameVars[51]);
				
				now = lastFrameTime = System.currentTimeMillis();
				// Gaps of two seconds or more (such as after a suspend) and time spent in the
				// pause menu (phase 9) do not advance gameClock, so round timers do not jump.
				if (now - prevTime < 2000 && gameVars[16] != 9) gameClock += now - prevTime;
				prevTime = now;
				
				// Phase 14 loads in two passes. With no sprite sheet it loads stageImage for the
				// chosen style; with one already loaded it rebuilds the field buffers for
				// background set gameVars[22]. Either pass then returns to the phase saved in slot
				// 5.
				if (gameVars[16] == 14) {
					titleLogo = null;
					System.gc();
					if (stageImage == null) {
						loadProgress = 0;
						paintFrame();
						loadStageImage(gameVars[65]);
						loadProgress = 10;
						paintFrame();
						// The style is saved only when it differs from the stored byte, which
						// avoids a record write on every game start.
						if (gameVars[65] != saveData[8]) {
							saveData[8] = (byte) gameVars[65];
							saveRecord();
						}
					} else {
						releaseImages();
						loadProgress = 20;
						paintFrame();
						loadStageAssets(gameVars[22]);
						loadProgress = 100;
						paintFrame();
					}
					gameVars[16] = gameVars[5];
					addCommand(selectCommand);
					gameVars[59] = 1;
				} else if (gameVars[16] == 15) {
					stageImage = null;
					releaseImages();
					try { titleLogo = Image.createImage("/title_logo_highscore.png"); } catch (Exception ex) {}
					gameVars[16] = gameVars[5];
					if (gameVars[5] == 3) {
						addCommand(startCommand);
						addCommand(exitCommand);
					}
				}
			}
			notifyDestroyed();
		}

		/**
		 * Drops the field buffers and their Graphics so the collector can reclaim them before
		 * large images are decoded.
		 */
		private void releaseImages() {
			stageBuffer = null;
			stageGraphics = null;
			backBuffer = null;
			backGraphics = null;
			System.gc();
		}

		/**
		 * /data.dat holds two groups. Each group stores all of its table headers first, then all
		 * of the bodies. Multi-byte values are big-endian and read through readBigEndian.
		 */
		private void loadData() {
			loadProgress = 0;
			paintFrame();
			try {
				byte[] buf2 = new byte[2];
				InputStream is = getClass().getResourceAsStream("/data.dat");
				Object[] tables = new Object[6];

				// Header pass: each table has a 2-byte row count, then one byte per row giving
				// that row's length. The first five tables hold bytes and the sixth holds shorts.
				for (int i = 0; i < tables.length; i++) {
					is.read(buf2);
					int count = readBigEndian(buf2, 0, 2);
					
					if (i < 5) {
						tables[i] = new byte[count][];
						for (int j = 0; j < count; j++) {
							((byte[][]) tables[i])[j] = new byte[is.read()];
						}
					} else {
						tables[i] = new short[count][];
						for (int j = 0; j < count; j++) {
							((short[][]) tables[i])[j] = new short[is.read()];
						}
					}
				}

				// Body pass: the rows are filled in the same order the headers sized them, so the
				// header loop must finish first.
				for (int i = 0; i < tables.length; i++) {
					if (i < 5) {
						int n = ((byte[][]) tables[i]).length;
						for (int j = 0; j < n; j++) {
							byte[] b = ((byte[][]) tables[i])[j];
							for (int k = 0; k < b.length; k++) b[k] = (byte) is.read();
						}
					} else {
						int n = ((short[][]) tables[i]).length;
						for (int j = 0; j < n; j++) {
							short[] b = ((short[][]) tables[i])[j];
							for (int k = 0; k < b.length; k++) {
								is.read(buf2);
								b[k] = (short) readBigEndian(buf2, 0, 2);
							}
						}
					}
				}
				
				levelLayouts = (byte[][]) tables[0];
				enemyStarts = (byte[][]) tables[1];
				rockStarts = (byte[][]) tables[2];
				enemyScripts = (byte[][]) tables[3];
				tileDrawCommands = (byte[][]) tables[4];
				enemySpeeds = (short[][]) tables[5];
				
				// Second group: 23 flat arrays, 19 of bytes and then 4 of 16-bit values, again
				// with every 2-byte count before any data.
				tables = new Object[23];

				for (int i = 0; i < tables.length; i++) {
					is.read(buf2);
					int count = readBigEndian(buf2, 0, 2);
					
					if (i < 19) tables[i] = new byte[count];
					else tables[i] = new short[count];
				}

				for (int i = 0; i < tables.length; i++) {
					if (i < 19) {
						byte[] b = (byte[]) tables[i];
						for (int j = 0; j < b.length; j++) b[j] = (byte) is.read();
					} else {
						short[] b = (short[]) tables[i];
						for (int j = 0; j < b.length; j++) {
							is.read(buf2);
							b[j] = (short) readBigEndian(buf2, 0, 2);
						}
					}
				}
				
				dirDx = (byte[]) tables[0];
				dirDy = (byte[]) tables[1];
				probe1Dx = (byte[]) tables[2];
				probe1Dy = (byte[]) tables[3];
				probe2Dx = (byte[]) tables[4];
				probe2Dy = (byte[]) tables[5];
				probe1Tile = (byte[]) tables[6];
				probe2Tile = (byte[]) tables[7];
				rockFallLeftTiles = (byte[]) tables[8];
				rockFallRightTiles = (byte[]) tables[9];
				enemyInitialModes = (byte[]) tables[10];
				fireChances = (byte[]) tables[11];
				enemyKinds = (byte[]) tables[12];
				enemyCooldowns = (byte[]) tables[13];
				fruitFrames = (byte[]) tables[14];
				scoreSprites = (byte[]) tables[15];
				crushSprites = (byte[]) tables[16];
				fruitScoreSprites = (byte[]) tables[17];
				bonusThresholds = (byte[]) tables[18];
				monsterScores = (short[]) tables[19];
				crushScores = (short[]) tables[20];
				fruitScores = (short[]) tables[21];
				spriteRects = (short[]) tables[22];
				
				tables = null;
				is.close();
				
				// The bar jumps to 25 and 65 to mark the finished table load, then advances while
				// the logo and sounds load.
				loadProgress = 25;
				paintFrame();
				loadProgress = 65;
				paintFrame();
				namcoLogo = Image.createImage("/namco.png");
				loadProgress = 85;
				paintFrame();
				player = new SoundPlayer();
				String[] sounds = new String[20];
				
				// Names slots 1-17 except 2, 10 and 12. The "dig0" prefix pads single digits, so
				// slot 1 becomes dig01.wav and slot 11 becomes dig11.wav; slots 0, 2, 10, 12, 18
				// and 19 stay null.
				String digPrefix = "dig0";
				for (int i = 1; i < 18; i++) {
					if (i == 10) digPrefix = "dig";
					if (i == 2 || i == 10 || i == 12) continue;
					sounds[i] = digPrefix + i + ".wav";
				}
				
				int[] volumes  = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				int[] loops    = {1, 1, 1, 1, 1, 2, 2, 1, 2, 1, 1, 1, 1, 2, 2, 2, 2, 2, 0, 0};
				int[] priority = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};
				player.load(sounds, volumes, loops, priority);
				// keep loading sounds, retrying after a failure, until none are left
				while (true) {
					try {
						while (player.loadNext() != 0) {
							// Each loaded sound bumps the bar by one point, capped at 100.
							if (loadProgress < 100) {
								loadProgress++;
								paintFrame();
							}
						}
						break;
					} catch (Exception ex) {}
				}
				// Applies the stored sound switch; keyPressed flips the same byte with the star
				// key.
				if (saveData[0] != 0) player.enable(); else player.disable();
				loadProgress = 100;
				paintFrame();
			} catch (Exception ex2) {}
		}

		/**
		 * Writes the whole 9-byte buffer over record 1. Failures are ignored, so the in-memory
		 * values stay in use.
		 */
		private void saveRecord() {
			try {
				recordStore = RecordStore.openRecordStore("DIGDUG", true);
				recordStore.setRecord(1, saveData, 0, 9);
				recordStore.closeRecordStore();
			} catch (RecordStoreException ex) {}
		}

		/**
		 * i is a byte offset into saveData, so storeInt(1, n) fills bytes 1-4.
		 */
		private void storeInt(int i, int n) {
			writeBigEndian(n, saveData, i, 4);
		}

		private int readInt(int i) {
			return readBigEndian(saveData, i, 4);
		}


		public void paintFrame() {
			// The painting flag stops re-entry when a paint is triggered from inside a running
			// one, for example from loaders or selectLanguage. flushGraphics always runs, even
			// after a swallowed exception.
			if (painting) return;
			painting = true;
			try {
				paintGame(canvasGraphics);
			} catch (Exception ex) {
			} finally {
				flushGraphics();
				painting = false;
			}
		}

		public void paintGame(Graphics g) {
			// Slots 56, 57, 58 and 66 mirror the current clip rectangle, so drawGameWorld can
			// restore it after clipping the harpoon.
			gameVars[56] = 0;
			gameVars[57] = 0;
			gameVars[58] = screenWidth;
			gameVars[66] = screenHeight;
			g.setClip(0, 0, screenWidth, screenHeight);

			g.setFont(font);
			// only the in-game phases (8 and 9) go on to the world drawing below
			screens: {
				// Each case is one screen phase. Phases 8 and 9 reach the world drawing below;
				// every other case leaves through break screens.
				switch (gameVars[16]) {
					case 16: g.setColor(0x000000); g.fillRect(0, 0, screenWidth, screenHeight); g.setColor(0xFFFFFF); break screens;
					case 0: MenuScreen.paint(g, font, screenWidth, screenHeight, false); break screens;
					case 2: drawSplash(g); break screens;
					case 1: case 14: drawLoadingBar(g); break screens;
					case 3: 
						// The exit soft key opens menu 5 (phase 5, whose item 0 saves and quits).
						// The other opens menu 1 (phase 4).
						if (pressedCommand == exitCommand) {
							clearCommands();
							MenuScreen.selected = 0;
							MenuScreen.menuId = 5;
							gameVars[16] = 5;
							pressedCommand = null;
						}
						if (pressedCommand == startCommand) {
							clearCommands();
							MenuScreen.selected = 0;
							MenuScreen.menuId = 1;
							gameVars[16] = 4;
							addCommand(backCommand);
							pressedCommand = null;
						} else if ((gameVars[15] & FIRE_PRESSED) != 0) {
							clearCommands();
							gameVars[17] = 0;
							gameVars[20] = 0;
							gameVars[59] = 1;
							gameVars[16] = 14;
							gameVars[5] = 8;
						} else if ((gameVars[15] & (UP_PRESSED | DOWN_PRESSED)) != 0) {
							gameVars[65] ^= 1;
						}
						drawTitle(g);
						break screens;
					case 4:
						drawTitle(g);				
						if( pressedCommand == backCommand ) {
							clearCommands();	
							gameVars[16] = 3;
							addCommand(startCommand);
							addCommand(exitCommand);		
							pressedCommand = null;
						} else {
							MenuScreen.paint(g, font, screenWidth, screenHeight, true);
							if (MenuScreen.handleKeys(gameVars[15])) {
								// Item 0 opens help, item 1 info page 0, and item 2 info page 1,
								// the name, vendor and version page built in run.
								switch (MenuScreen.selected) {
									case 0: gameVars[16] = 6; break;
									case 1: InfoScreen.page = 0; gameVars[16] = 7; break;
									case 2: InfoScreen.page = 1; gameVars[16] = 7; break;
								}
							}
						}
						break screens;
					// Help is shared by the main menu (6) and the pause submenu (11); back returns
					// to whichever menu opened it.
					case 6: case 11:
						if (pressedCommand == backCommand) {
							if (gameVars[16] == 6) {
								MenuScreen.menuId = 1;
								gameVars[16] = 4;
							} else {
								MenuScreen.menuId = 2;
								gameVars[16] = 10;
							}
							pressedCommand = null;
						} else drawMenu(g);
						break screens;
					// Info pages are likewise shared between phases 7 and 12. The scroll position
					// resets on leaving, so the page reopens at its top.
					case 7: case 12:
						if (pressedCommand == backCommand) {
							if (gameVars[16] == 7) gameVars[16] = 4;
							else gameVars[16] = 10;
							InfoScreen.scrollPos = 0;
							pressedCommand = null;
						} else {
							InfoScreen.handleKeys(gameVars[12]);
							InfoScreen.paint(g, screenWidth, screenHeight);
						}
						break screens;
					case 5:
						drawTitle(g);
						// Item 0 saves the record and ends the game thread; item 1 returns to the
						// title with its commands.
						if (MenuScreen.handleKeys(gameVars[15])) {						
							switch (MenuScreen.selected) {						
								case 0: saveRecord(); destroyApp(true); break;
								case 1: 
									gameVars[16] = 3;								
									addCommand(startCommand);
									addCommand(exitCommand);
								break;								
							}
						} else MenuScreen.paint(g, font, screenWidth, screenHeight, true);
						break screens;
					case 13:
						// Confirm-quit from the pause submenu. Yes stops all sounds and reloads
						// the title through phase 15 with target 3; no returns to submenu item 2.
						if (MenuScreen.handleKeys(gameVars[15])) {
							if (MenuScreen.selected == 0) {
								player.stopAll();
								gameVars[5] = 3;
								gameVars[16] = 15;
							} else {
								gameVars[16] = 10;
								MenuScreen.menuId = 2;
								MenuScreen.selected = 2;
								addCommand(backCommand);
							}
						} else MenuScreen.paint(g, font, screenWidth, screenHeight, false);
						break screens;
					case 10:
						// Back returns to the pause menu (menu 3). Its items open help (11), the
						// info page (12), or the quit confirmation (13, menu 4).
						if (pressedCommand == backCommand) {
							clearCommands();
							MenuScreen.menuId = 3;
							MenuScreen.selected = 0;
							gameVars[16] = 9;
							gameVars[59] = 1;
							pressedCommand = null;
						} else if (MenuScreen.handleKeys(gameVars[15])) {
							switch (MenuScreen.selected) {
								case 0: gameVars[16] = 11; break;
								case 1: InfoScreen.page = 0; gameVars[16] = 12; break;
								case 2:
									clearCommands();
									MenuScreen.menuId = 4;
									MenuScreen.selected = 0;
									gameVars[16] = 13;
								break;
							}
						} else MenuScreen.paint(g, font, screenWidth, screenHeight, false);
						break screens;
					case 8:
						// Select pauses the sound and opens the pause menu; otherwise one game
						// step runs. The case then falls into 9, whose plain break leads on to the
						// pause handling and world drawing.
						if (pressedCommand == selectCommand) {
							player.pause();
							clearCommands();
							MenuScreen.menuId = 3;
							MenuScreen.selected = 0;
							gameVars[16] = 9;
							gameVars[59] = 1;
							pressedCommand = null;
						} else updatePhase(g);
					case 9:
						break;
					default:
						break screens;
				}
				// Resume clears the FIRE latch and rereads keys so presses made in the menu do not
				// act in the game, and re-adds the select command. Any other item opens the pause
				// submenu.
				if (gameVars[16] == 9 && MenuScreen.handleKeys(gameVars[15])) {
					if (MenuScreen.selected == 0) {
						gameVars[11] = 0;
						getKeyStates();
						player.resume();
						redrawNeeded = true;
						gameVars[16] = 8;
						gameVars[59] = 1;
						addCommand(selectCommand);
					} else {
						MenuScreen.selected = 0;
						MenuScreen.menuId = 2;
						gameVars[16] = 10;
						addCommand(backCommand);
					}
				}
				

				// Round state 7 is the new-high-score screen. It is repainted only every eighth
				// frame, and the digits blink in 8-frame halves until the last second of the 12.5
				// s delay.
				if(gameVars[17] == 7) {
					int frameCount = gameVars[19];
					if ((frameCount & 7) == 0) {
						g.setColor(0x000000);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.setColor(0xFF0000);
						TextRenderer.setSize(8);
						int cursorY = (screenHeight - 41) >> 1;
						TextRenderer.drawString(g, strings.newHighScore, screenWidth >> 1, cursorY, Graphics.HCENTER | Graphics.TOP);
						cursorY += 20;
						if(((frameCount & 8) == 0) || gameClock - phaseStart >= gameVars[20] - 1000) {
							int num = gameVars[3];
							int numLen = Integer.toString(num).length();
							int cellSpace = 25;
							// Right-aligns the digits, drawn from the last one leftwards. With
							// width 240 and the score 20000, (240 + 125) >> 1 = 182 and the first
							// digit goes at 158, then each 25 pixels left.
							int digitX = screenWidth + numLen * cellSpace >> 1;
							digitX -= 24;
							while( num != 0 ) {
								drawSprite(g, 132 + (num % 10), digitX, cursorY, false);
								num = num / 10;
								digitX -= cellSpace;
							}
						}
					}
				} else {
					// The world is skipped in the pause submenu and in states 1, 2 and 8, when the
					// round's images are being built or released.
					if (gameVars[16] != 10 && gameVars[17] != 8 && gameVars[17] != 1 && gameVars[17] != 2) drawGameWorld(g);
				}

				if (gameVars[16] == 9) MenuScreen.paint(g, font, screenWidth, screenHeight, true);
			}
			
			// Drawn only while sound is on: sprite 121 from the game sheet or 145 from the title
			// sheet, moved into the field's HUD row during play.
			if (saveData[0] != 0) {
				int logoSpriteNum = -1;
				if (stageImage != null) logoSpriteNum = 121;
				else if (titleLogo != null) logoSpriteNum = 145;
				if (logoSpriteNum > 0) drawSprite(g, logoSpriteNum, gameVars[16] == 8 || gameVars[16] == 9 ? offsetX + 1 : 1, offsetY - 14, false);
			}

			drawSoftKeys(g);
			// Frame counter that the blink and animation tests mask, for example & 7 or & 31.
			gameVars[19]++;
		}
		
		void drawTitle(Graphics g) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			
			int centerX = screenWidth >> 1;
			int fontHeight = TextRenderer.cellSize();
			
			// spriteRects[sizePair * 2] and the next entry read a width and height. With sizePair
			// 3 that is indexes 6 and 7, sprite 1's size; sizePair 1 later reads sprite 0's.
			int sizePair = 3;
			int startX = centerX - (spriteRects[sizePair * 2] >> 1);
			int startY = screenHeight - 14 - spriteRects[sizePair * 2 + 1];
			drawSprite(g, 1, startX, startY, false);
			startY -= 8;
			g.setColor(0xFFFFFF);
			TextRenderer.drawString(g, "\u00a91982-2006 EXAMPLE GAMES.", centerX, startY, Graphics.HCENTER | Graphics.BASELINE);
			startY -= (fontHeight + 1 + 14) + ((fontHeight << 1) + 4);
			
			int maxTextLen = strings.styleName0.length() * TextRenderer.cellSize();
			int len2 = strings.styleName1.length() * TextRenderer.cellSize();
			if (len2 > maxTextLen) maxTextLen = len2;
			int styleBoxWidth = maxTextLen + 36;
			startX = screenWidth - styleBoxWidth >> 1;
			
			// Index 520 is sprite 130's source x, so the icon moves 16 pixels across the title
			// sheet with the chosen style.
			spriteRects[520] = (short) (titleLogo.getWidth() - 32 + gameVars[65] * 16);
			drawSprite(g, 130, startX + styleBoxWidth - 16, startY + ((fontHeight << 1) + 4 - 16 >> 1), false);
			
			startX += 12;
			g.setColor(gameVars[65] == 0 ? MenuScreen.selectedColor : MenuScreen.itemColor);
			TextRenderer.drawString(g, strings.styleName0, startX, startY, Graphics.LEFT | Graphics.TOP);
			g.setColor(gameVars[65] == 0 ? MenuScreen.itemColor : MenuScreen.selectedColor);
			TextRenderer.drawString(g, strings.styleName1, startX, startY + (fontHeight + 4), Graphics.LEFT | Graphics.TOP);
			
			startX -= 12;
			g.setColor(0xFFFFFF);
			// The arrow beside the selected style shows for 24 of every 32 title frames and only
			// on the title phase itself.
			if(gameVars[16] == 3 && (++gameVars[67] & 31) < 24) 
				TextRenderer.drawGlyph(g, startX, (startY + (gameVars[65] == 0 ? 0 : fontHeight + 4) + (fontHeight - 8 >> 1)), TextRenderer.ARROW_RIGHT);
			
			sizePair = 1;
			startX = centerX - (spriteRects[sizePair * 2] >> 1);
			startY = ((startY - spriteRects[sizePair * 2 + 1] - 2*fontHeight - 8 - 1) >> 1);
			drawSprite(g, 0, startX, startY, false);
						
			startY += spriteRects[sizePair * 2 + 1] + 8;
			TextRenderer.drawString(g, strings.highScoreLabel + " " + gameVars[3], centerX, startY, Graphics.HCENTER | Graphics.TOP);
			TextRenderer.drawString(g, strings.pressStart, centerX, startY + (fontHeight + 1), Graphics.HCENTER | Graphics.TOP);
		}


		void drawMenu(Graphics g) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int fontHeight = TextRenderer.cellSize();
			// Total help height: six text lines plus fixed gaps of 48, 16 and 42 pixels, used to
			// centre the page vertically.
			int textTitleHeight = fontHeight * 6 + 48 + 16 + 42;
			int startY = screenHeight - textTitleHeight >> 1;
			
			g.setColor(0xFF298CFF);
			TextRenderer.drawString(g, (String) MenuScreen.items[1][0], screenWidth >> 1, startY, Graphics.HCENTER | Graphics.TOP);
			startY += fontHeight + 6;
			
			g.setColor(0xFFFFFF);
			TextRenderer.setSize(8);
			int totalW = strings.helpText3.length() * TextRenderer.cellSize() + 48;
			if (totalW > screenWidth) totalW = screenWidth;
			int startX = screenWidth - totalW >> 1;
			
			TextRenderer.drawString(g, strings.helpHeading1, startX, startY, Graphics.LEFT | Graphics.TOP);
			startY += fontHeight + 6;
			startX += 20;
			
			g.setColor(0xFF44FF33);
			TextRenderer.drawGlyph(g, startX - 4, startY, TextRenderer.ARROW_UP);
			g.setColor(0xFFFF3600);
			TextRenderer.drawGlyph(g, startX - 4, startY + 8 + 24, TextRenderer.ARROW_DOWN);
			g.setColor(0xFFFFAAFF);
			startY += 16;
			TextRenderer.drawGlyph(g, startX - 20, startY, TextRenderer.ARROW_LEFT);
			g.setColor(0xFF33DDEE);
			TextRenderer.drawGlyph(g, startX + 12, startY, TextRenderer.ARROW_RIGHT);
			startY -= 16;
			
			// Help is reachable from the title, where only the title sheet is loaded, and from the
			// pause menu, so each picture has a sprite number in both sheets.
			drawSprite(g, stageImage != null ? 32 : 142, startX - 12, startY + 8, false);
			startX += 28;
			
			g.setColor(0xFF44FF33);
			startY += 4;
			TextRenderer.drawString(g, strings.helpLines[0], startX, startY, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xFFFFAAFF);
			TextRenderer.drawString(g, strings.helpLines[1], startX, startY + 8, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xFF33DDEE);
			TextRenderer.drawString(g, strings.helpLines[2], startX, startY + 16, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xFFFF3600);
			TextRenderer.drawString(g, strings.helpLines[3], startX, startY + 24, Graphics.LEFT | Graphics.TOP);
			startY -= 5;
			startY += 48;
			
			g.setColor(0xFFFFFF);
			startX = screenWidth - totalW >> 1;
			TextRenderer.drawString(g, strings.helpHeading2, startX, startY, Graphics.LEFT | Graphics.TOP);
			startY += fontHeight + 6;
			startX += 20;
			
			int spriteNum = stageImage != null ? 30 : 143;
			// The second picture switches to its next frame for 3 of every 32 frames.
			if ((gameVars[19] & 31) < 3) spriteNum++;
			drawSprite(g, spriteNum, startX - 12, startY, false);
			startX += 28;
			startY += 8;
			g.setColor(0xFFFFDD40);
			TextRenderer.drawString(g, strings.helpText2, startX, startY, Graphics.LEFT | Graphics.TOP);
			startY -= 8;
			startY += 30;
			
			startX = screenWidth - totalW >> 1;
			g.setColor(0xFFFFFFFF);
			TextRenderer.drawString(g, strings.helpHeading3, startX, startY, Graphics.LEFT | Graphics.TOP);
			startY += fontHeight + 6;
			startX += 48;
			// Pulls the line left when it would overflow the screen edge.
			if (startX + strings.helpText3.length() * TextRenderer.cellSize() > screenWidth) startX = (screenWidth - strings.helpText3.length() * TextRenderer.cellSize()) - 1;
			
			g.setColor(0xFFBB77EE);
			TextRenderer.drawString(g, strings.helpText3, startX, startY, Graphics.LEFT | Graphics.TOP);
			startY += fontHeight + 6;
			startX = screenWidth - totalW >> 1;
			
			g.setColor(0xFFFFFFFF);
			// The footer's last three characters are drawn separately in cyan right after the
			// rest.
			TextRenderer.drawSubstring(g, strings.helpFooter, 0, strings.helpFooter.length() - 3, startX, startY, Graphics.LEFT | Graphics.TOP);
			
			g.setColor(0xFF00FFFF);
			TextRenderer.drawSubstring(g, strings.helpFooter, strings.helpFooter.length() - 3, 3, startX + (strings.helpFooter.length() - 3) * TextRenderer.cellSize(), startY, Graphics.LEFT | Graphics.TOP);
		}

		/**
		 * Loads the style's sprite sheet and sets the depth boundaries, in tiles, that pumpEnemy
		 * uses for scoring. Style 0 gives 48, 88 and 128 pixels.
		 */
		void loadStageImage(int stage) {
			stageImage = null;
			System.gc();
			try {
				stageImage = Image.createImage("/s" + stage + ".png");
			} catch (IOException ex) {}
			
			if (stage == 0) {
				gameVars[62] = 6;
				gameVars[63] = 11;
				gameVars[64] = 16;
			} else {
				gameVars[62] = 5;
				gameVars[63] = 11;
				gameVars[64] = 17;
			}
		}

		/**
		 * Places the player and, when resetEnemies is set, restocks enemies and rocks from the
		 * round's start tables. A lost life passes false, so survivors and fallen rocks stay as
		 * they are.
		 */
		public void resetLevel(boolean resetEnemies) {
			int i;
			// Slot 18 = 0 is the game's opening walk-in from the surface at x 88, facing left. The
			// tile cell is computed without the +6 rounding, as updatePlayerTile does for a
			// left-facing player.
			if (gameVars[18] == 0) {
				gameVars[24] = 88;
				gameVars[25] = 0;
				gameVars[26] = 2;
				gameVars[31] = gameVars[24] >> 3;
				gameVars[32] = gameVars[25] >> 3;
				gameVars[33] = gameVars[26];
				gameVars[28] = 28;
			} else {
				gameVars[24] = 64;
				gameVars[25] = 72;
				gameVars[26] = 0;
				gameVars[31] = gameVars[24] + 6 >> 3;
				gameVars[32] = gameVars[25] + 6 >> 3;
				gameVars[33] = gameVars[26];
				gameVars[28] = 2;
			}
			
			gameVars[27] = 2;
			gameVars[30] = 0;
			gameVars[35] = 0;
			
			if (resetEnemies) {
				// Each enemy start is a triple (column, row, kind), so the enemy count is a third
				// of the row. Slots beyond it are marked empty.
				gameVars[49] = enemyStarts[gameVars[43]].length / 3;
				for (i = 0; i < gameVars[49]; i++) {
					enemies[i][5] = enemyStarts[gameVars[43]][3 * i + 2];
					enemies[i][3] = 1;
				}
				for (i = gameVars[49]; i < 8; i++) {
					enemies[i][3] = 0;
				}
				for (i = 0; i < 5; i++) {
					rocks[i][2] = 0;
					rocks[i][5] = 54;
				}
				// Rock starts are (column, row) pairs scaled to pixels; unused rock slots keep
				// state 0.
				for (i = rockStarts[gameVars[43]].length / 2 - 1; i >= 0; --i) {
					rocks[i][2] = 1;
					rocks[i][0] = 8 * rockStarts[gameVars[43]][i << 1];
					rocks[i][1] = 8 * rockStarts[gameVars[43]][(i << 1) + 1];
				}
			}
			gameVars[54] = 0;
			int[] enemy;
			// Every live enemy goes back to its start in state 1 (waiting), facing left. The ready
			// phase later switches them to walking.
			for (i = 0; i < 8; i++) {
				enemy = enemies[i];
				if (enemy[3] == 0) continue;
				if (enemy[5] == 0) enemy[4] = 59;
				else enemy[4] = 75;
				enemy[3] = 1;
				enemy[8] = 0;
				enemy[2] = 2;
				enemy[15] = 2;
				enemy[10] = 0;
				enemy[7] = -1;
				enemy[0] = 8 * enemyStarts[gameVars[43]][i * 3];
				enemy[1] = 8 * enemyStarts[gameVars[43]][i * 3 + 1];
				// Rounds 1-19 take their start modes from the first eight entries and rounds 20-31
				// from the next eight; later rounds use mode 2 for all.
				if(gameVars[40] < 20) enemy[9] = enemyInitialModes[i];
				else if(gameVars[40] < 32) enemy[9] = enemyInitialModes[8 + i];
				else enemy[9] = 2;
			}
			gameVars[47] = 0;
			// Restarts the round timer that raises enemy urgency, and clears the urgency level and
			// the rock-falling flag.
			levelStart = gameClock;
			gameVars[48] = 0;
			redrawNeeded = true;
		}

		/**
		 * Runs one game step per frame. States: 0 new game, 1 next round, 2 build the field, 3
		 * restart after a lost life, 4 play, 6 round cleared, 7 high-score screen, 8 game over. A
		 * delay in slot 20 switches to the state in slot 21 when it runs out.
		 */
		public void updatePhase(Graphics g) {
			// a pending delay holds the phase until it has run out
			if (gameVars[20] != 0) {
				if (gameClock - phaseStart >= gameVars[20]) {
					gameVars[20] = 0;
					gameVars[17] = gameVars[21];
				}
				return;
			}
			switch (gameVars[17]) {
				// A new game sets two spare lives, round 0, score 0, no extra lives yet, the
				// walk-in intro, left as the scripted input and music not yet started. It then
				// falls into state 1.
				case 0:
					gameVars[23] = 2;
					gameVars[40] = 0;
					gameVars[39] = 0;
					gameVars[45] = 0;
					gameVars[18] = 0;
					gameVars[55] = 4;
					gameVars[60] = 0;
				case 1: {
					gameVars[40]++;
					// Later rounds use intro state 4, so state 2 cuts the central shaft before the
					// ready pause.
					if (gameVars[18] > 0) gameVars[18] = 4;
					stateStart = gameClock;
					gameVars[41] = gameVars[40];
					if (gameVars[41] > 15) gameVars[41] = 15;
					gameVars[42] = gameVars[41];
					gameVars[43] = gameVars[40];
					// Rounds 1-15 use layouts 0-14; later rounds cycle layouts 11-14. For example,
					// round 17 gives (17 & 3) + 12 - 1 = 12.
					if (gameVars[43] >= 16) gameVars[43] = (gameVars[43] & 3) + 12;
					gameVars[43]--;
					int round = gameVars[40] - 1;
					if (round > 17) round = 17;
					// Fruit frames 0-5 sit in the column at x 136 and frames 6 and up in the
					// column at x 152. Slots 232/233 are sprite 58's source and 449 is sprite
					// 112's y.
					byte frame = fruitFrames[round];
					int srcX;
					int srcY;
					if (frame >= 6) {
						srcX = 152;
						srcY = (frame - 6) * 16;
					} else {
						srcX = 136;
						srcY = frame * 16;
					}
					spriteRects[232] = (short) srcX;
					spriteRects[233] = (short) srcY;
					spriteRects[449] = (short) (24 + fruitScoreSprites[round] * 8);
					// Rounds 1-4 use background set 0, 5-8 set 1, 9-12 set 2, then it repeats.
					gameVars[22] = (gameVars[40] - 1 >> 2) % 3;
					gameVars[17] = 2;
					gameVars[5] = 8;
					clearCommands();
					// The round's field buffers are built by phase 14 in the run loop, which then
					// returns to phase 8 in state 2.
					gameVars[16] = 14;
					break;
				}
				case 2: {
					gameVars[29] = 0;
					gameVars[50] = 0;
					// Row 0 is open sky and row 1 the tunnel bottom edge; rows 2-20 are dirt. The
					// central horizontal tunnel is then cut at column 6, row 9.
					for (int row = 0; row < 21; row++) {
						int tile;
						if (row == 0) tile = 12;
						else if (row == 1) tile = 3;
						else tile = 13;
						for (int col = 0; col < 20; col++) tileMap[col][row] = tile;
					}
					digTunnel(6, 9, 2);
					int layout = gameVars[43];
					int count = levelLayouts[layout].length / 3;
					for (int n = 0; n < count; n++) {
						digTunnel(levelLayouts[layout][n * 3], levelLayouts[layout][n * 3 + 1], levelLayouts[layout][n * 3 + 2]);
					}
					// For rounds after the first, a two-column shaft is cut down columns 8-9 from
					// row 1 to row 9. Cells that are already open become fully open (12), and dirt
					// becomes vertical tunnel pieces.
					if (gameVars[18] == 4) {
						for (int row = 1; row <= 9; row++) {
							if (tileMap[8][row] != 13) {
								setTile(8, row, 12);
								setTile(9, row, 12);
							} else {
								setTile(8, row, 1);
								setTile(9, row, 0);
							}
						}
						gameVars[18] = 1;
					}
					drawStage(g);
					resetLevel(true);
					// The round music starts once per game; slot 60 stays 1 until the next new
					// game.
					if (gameVars[60] == 0) player.play(1, true);
					gameVars[60] = 1;
					gameVars[17] = 4;
					break;
				}
				case 3:
					// After a lost life, positions reset without restocking and the round goes
					// straight to the ready pause with a fresh timestamp.
					resetLevel(false);
					gameVars[18] = 1;
					gameVars[17] = 4;
					stateStart = gameClock;
					break;
				case 4: {
					if (gameVars[18] == 0) {
						// opening walk into the field
						if (gameVars[24] == 64 && gameVars[25] == 0) {
							// Scripted input: 4 is LEFT_PRESSED in the key-state bits, until the
							// player reaches x 64 on the surface, where 64 (DOWN_PRESSED) takes
							// over. Reaching (64, 72) ends the walk-in.
							gameVars[55] = 64;
						} else if (gameVars[24] == 64 && gameVars[25] == 72) {
							gameVars[18] = 1;
							gameVars[55] = 0;
							stateStart = gameClock;
						}
						gameVars[12] = gameVars[55];
						gameVars[15] = 0;
					} else if (gameVars[18] == 1) {
						// During the ready pause the player faces right in the idle sprite and
						// input is ignored. After two seconds play begins and every waiting enemy
						// starts walking.
						gameVars[26] = 0;
						gameVars[31] = gameVars[24] + 6 >> 3;
						gameVars[32] = gameVars[25] + 6 >> 3;
						gameVars[33] = gameVars[26];
						gameVars[28] = 2;
						gameVars[29] = 0;
						redrawNeeded = true;
						gameVars[12] = 0;
						gameVars[15] = 0;
						if (gameClock - stateStart >= 2000L) {
							gameVars[59] = 1;
							gameVars[18] = 3;
							for (int n = 0; n < 8; n++) {
								if (enemies[n][3] != 0) enemies[n][3] = 2;
							}
						}
					}
					// The dig sound plays only while a direction is held, during play and in
					// walking mode. Track 19 replaces 18 once the round urgency reaches 5.
					if ((gameVars[13] & (UP_PRESSED | LEFT_PRESSED | RIGHT_PRESSED | DOWN_PRESSED)) != 0 && gameVars[18] >= 3) {
						if (gameVars[17] != 6 && gameVars[27] == 2) {
							if (gameVars[47] >= 5) player.play(19, redrawNeeded);
							else player.play(18, redrawNeeded);
							redrawNeeded = false;
						}
					} else {
						player.pauseSound(18);
						player.pauseSound(19);
					}
					// FIRE launches the harpoon only from walking mode, starting at length 0.
					if ((gameVars[15] & FIRE_PRESSED) != 0 && gameVars[27] == 2) {
						gameVars[27] = 3;
						gameVars[34] = 0;
						player.play(2, true);
					}
					boolean moving = false;
					boolean onRow = false;
					boolean inDirt = false;
					dirtDug = false;
					updatePlayerTile(gameVars[26]);
					if (tileMap[tileCol][tileRow] == 13 || tileMap[tileCol + 1][tileRow] == 13 || tileMap[tileCol][tileRow + 1] == 13
							|| tileMap[tileCol + 1][tileRow + 1] == 13) {
						inDirt = true;
					}
					switch (gameVars[27]) {
						case 2: {
							// Turns are allowed only at grid points: x a multiple of 16, and y
							// either 0 or 16k + 8 from 24 on. Between points only a reversal
							// changes direction. For example, moving down at y 30, pressing left
							// keeps direction 1.
							boolean onColumn = (gameVars[24] & 0xf) == 0;
							if (gameVars[25] == 0) onRow = true;
							else if (gameVars[25] >= 24) onRow = (gameVars[25] + 8 & 0xf) == 0;
							if ((gameVars[12] & LEFT_PRESSED) != 0) {
								moving = true;
								if (onRow || gameVars[26] == 0) gameVars[26] = 2;
							} else if ((gameVars[12] & RIGHT_PRESSED) != 0) {
								moving = true;
								if (onRow || gameVars[26] == 2) gameVars[26] = 0;
							} else if ((gameVars[12] & UP_PRESSED) != 0) {
								// On the surface up cannot move. It only turns an up-facing player
								// to the right.
								if (gameVars[25] == 0) {
									if (gameVars[26] == 3) gameVars[26] = 0;
								} else {
									moving = true;
									if (onColumn || gameVars[26] == 1) gameVars[26] = 3;
								}
							} else if ((gameVars[12] & DOWN_PRESSED) != 0) {
								moving = true;
								if (onColumn || gameVars[26] == 3) gameVars[26] = 1;
							}
							boolean canMove = moving;
							if (moving) {
								// rocks block the way
								for (int r = 0; r < 5; r++) {
									if (rocks[r][2] != 0 && rocks[r][2] != 5) {
										switch (gameVars[26]) {
											case 0:
												if (gameVars[25] == rocks[r][1] && gameVars[24] == rocks[r][0] - 16) canMove = false;
												break;
											case 1:
												if (gameVars[24] == rocks[r][0] && gameVars[25] == rocks[r][1] - 16) canMove = false;
												break;
											case 2:
												if (gameVars[25] == rocks[r][1] && gameVars[24] == rocks[r][0] + 16) canMove = false;
												break;
											case 3:
												if (gameVars[24] == rocks[r][0] && gameVars[25] == rocks[r][1] + 16) canMove = false;
												break;
										}
									}
								}
							}
							if (canMove) {
								// Speed accumulator: 64 per frame in dirt steps 4 pixels every 4th
								// frame. 80 per frame in open tunnel carries over, so steps come
								// at frames 4, 7, 10 and so on.
								if (inDirt) gameVars[30] += 64;
								else gameVars[30] += 80;
								if ((gameVars[30] & 0x100) != 0) {
									gameVars[30] &= 0xff;
									if (gameVars[26] == gameVars[33]) {
										gameVars[24] += dirDx[gameVars[26]] * 4;
										gameVars[25] += dirDy[gameVars[26]] * 4;
										if (gameVars[24] < 0) gameVars[24] = 0;
										if (gameVars[25] < 0) gameVars[25] = 0;
										if (gameVars[24] >= 144) gameVars[24] = 144;
										if (gameVars[25] >= 152) gameVars[25] = 152;
									} else {
										// On a turn frame the player does not step. 254 makes the
										// next frame's addition cross 0x100, so the first step in
										// the new direction comes at once.
										gameVars[30] = 254;
									}
								}
							}
							if (gameVars[27] != 6) digAtPlayer();
							// Walking sprites run 13 per direction: offset 0 while digging, 4 in
							// open tunnel, with the next frame shown for two of every four game
							// frames while moving.
							if (inDirt) gameVars[28] = 2 + gameVars[26] * 13;
							else gameVars[28] = 2 + gameVars[26] * 13 + 4;
							if (moving && (gameVars[19] & 2) == 0) gameVars[28]++;
							gameVars[33] = gameVars[26];
							break;
						}
						case 3: {
							// harpoon flying out
							gameVars[28] = 8 + gameVars[26] * 13;
							gameVars[34] += 4;
							updatePumpTip();
							if (gameVars[34] > 36) gameVars[27] = 2;
							// The tip must stay inside the field (x 0-159, y 8-167); leaving it
							// retracts the harpoon.
							if (gameVars[37] >= 0 && gameVars[37] < 160 && gameVars[38] >= 8 && gameVars[38] < 168) {
								if ((gameVars[26] & 1) == 0) {
									int upper = tileMap[gameVars[37] >> 3][gameVars[25] >> 3];
									int lower = tileMap[gameVars[37] >> 3][(gameVars[25] >> 3) + 1];
									// Within the first 6 pixels any dirt at the tip retracts it.
									// Later, either row under the tip must be an open tunnel piece
									// along the harpoon's axis or fully open, or it retracts.
									if (gameVars[34] < 6) {
										if (upper == 13 || lower == 13) gameVars[27] = 2;
									} else if (upper != 2 && upper != 3 && upper != 12 || lower != 2 && lower != 3 && lower != 12) {
										gameVars[27] = 2;
									}
								} else {
									int left = tileMap[gameVars[24] >> 3][gameVars[38] >> 3];
									int right = tileMap[(gameVars[24] >> 3) + 1][gameVars[38] >> 3];
									if (gameVars[34] < 6) {
										if (left == 13 || right == 13) gameVars[27] = 2;
									} else if (left != 1 && left != 0 && left != 12 || right != 1 && right != 0 && right != 12) {
										gameVars[27] = 2;
									}
								}
							} else {
								gameVars[27] = 2;
							}
							for (int n = 0; n < 8; n++) {
								// enemyKinds maps the enemy's state to a hitbox. Kind 0 is inset 2
								// pixels on a 16-pixel body; kind 1 reaches 1 pixel beyond it.
								byte kind = enemyKinds[enemies[n][3]];
								boolean hit = false;
								if (kind == 0 && gameVars[37] >= enemies[n][0] + 2
										&& gameVars[37] <= enemies[n][0] + 14 && gameVars[38] >= enemies[n][1] + 2
										&& gameVars[38] <= enemies[n][1] + 14) {
									hit = true;
								}
								if (kind == 1 && gameVars[37] >= enemies[n][0] - 1
										&& gameVars[37] <= enemies[n][0] + 16 && gameVars[38] >= enemies[n][1] - 1
										&& gameVars[38] <= enemies[n][1] + 16) {
									hit = true;
								}
								if (hit) {
									gameVars[61] = n;
									gameVars[27] = 4;
									// Pump counter starts at -3 and counts up without FIRE until
									// 0, so the next pump needs FIRE held through at least 6
									// frames.
									gameVars[36] = -3;
									gameVars[52] = n;
									gameVars[34] += 4;
									updatePumpTip();
									pumpEnemy(n);
									break;
								}
							}
							break;
						}
						case 4:
							// pumping a caught enemy
							if ((gameVars[12] & FIRE_PRESSED) != 0 || gameVars[36] != 0) gameVars[36]++;
							// Holding FIRE pumps once every 15 frames (at count 3). Releasing
							// after count 12 resets the cycle.
							if (gameVars[36] >= 12 && (gameVars[12] & FIRE_PRESSED) == 0) gameVars[36] = 0;
							if (gameVars[36] == 15) gameVars[36] = 0;
							if (gameVars[36] == 3) pumpEnemy(gameVars[52]);
							if (gameVars[36] >= 3 && gameVars[36] <= 6) gameVars[28] = 2 + gameVars[26] * 13 + 3;
							else gameVars[28] = 2 + gameVars[26] * 13 + 2;
							if ((gameVars[12] & (UP_PRESSED | LEFT_PRESSED | RIGHT_PRESSED | DOWN_PRESSED)) != 0) gameVars[27] = 2;
							break;
						case 5:
							// dying
							if (gameVars[34] < 16) gameVars[28] = 2 + 13 * gameVars[26] + 9 + gameVars[34] / 4;
							else gameVars[28] = -1;
							// At step 26 a player with no spare life gets a one-second hold, and
							// the next step (27) shows game over. Otherwise a life is spent and
							// the round restarts, or ends through slot 35 = 2 when no enemies
							// remain.
							if (gameVars[34] == 26) {
								if (gameVars[23] == 0) {
									phaseStart = gameClock;
									gameVars[20] = 1000;
									gameVars[21] = gameVars[17];
								} else {
									gameVars[23]--;
									if (gameVars[49] == 0) gameVars[35] = 2;
									else gameVars[17] = 3;
								}
							}
							if (gameVars[34] == 27) {
								player.play(14, true);
								gameVars[18] = -1;
								phaseStart = gameClock;
								gameVars[20] = 4000;
								gameVars[21] = 8;
							}
							gameVars[34]++;
							break;
					}
					// A hit player (slot 35) starts the death animation 1.5 s after killPlayer,
					// and never while a rock is active. Any fruit on screen is removed.
					if (gameVars[27] != 5 && gameVars[27] != 6 && gameVars[35] != 0 && gameVars[48] == 0
							&& gameClock - stateStart >= 1500L) {
						gameVars[27] = 5;
						if (gameVars[50] > 1) gameVars[50] = 4;
						player.play(6, true);
						gameVars[34] = 0;
					}
					for (int n = 0; n < 8; n++) {
						int[] enemy = enemies[n];
						// After the player is hit only popped enemies (states 7 and 9) keep
						// updating, so their score display still finishes.
						if (gameVars[35] == 0 || enemy[3] == 7 || enemy[3] == 9) {
							switch (enemy[3]) {
								case 2: {
									// walking through the tunnels
									int speedRow = 1 + (gameVars[47] & 3);
									if (enemy[5] == 1) speedRow += 3;
									if (enemy[1] == 0) speedRow = 0;
									int speed = enemySpeeds[speedRow][gameVars[42] - 1];
									if (enemy[5] == 1 && enemy[1] == 0) speed += 10;
									if (enemy[1] == 1 && gameVars[40] >= 4) speed += 30;
									if (speed > 170) speed = 170;
									enemy[10] += speed;
									boolean onColumn = (enemy[0] & 0xf) == 0;
									boolean onTileRow;
									if (enemy[1] >= 24) onTileRow = (enemy[1] + 8 & 0xf) == 0;
									else onTileRow = enemy[1] == 0;
									// A walker that is off both grid lines turns into a ghost.
									if (!onColumn && !onTileRow) makeGhost(n);
									if ((enemy[10] & 0x100) != 0) {
										enemy[10] &= 0xff;
										if (onColumn && onTileRow) {
											int dir = -1;
											if (enemy[5] == 1) {
												if (enemy[7] < 0) {
													// The fire chance is quadrupled when the player is
													// within 60 pixels on both axes. It is then compared
													// with a random byte, so a chance of 8 becomes 32 in
													// 256 nearby.
													int chance = fireChances[gameVars[41] - 1];
													if (Math.abs(gameVars[24] - enemy[0]) < 60 && Math.abs(gameVars[25] - enemy[1]) < 60) chance *= 4;
													if ((enemy[2] & 1) == 0 && chance > (random.nextInt() & 0xff) && enemy[0] >= 16 && enemy[2] <= 128) {
														measureFireRange(n);
														if (enemy[14] >= 0) enemy[7] = 0;
													}
												}
												if (enemy[7] >= 0) {
													// run the fire-breathing script
													switch (enemyScripts[enemy[14]][enemy[7]]) {
														case 2:
															measureFireRange(n);
														case 1:
															enemy[8] |= 4;
															break;
														case 3:
															enemy[8] &= ~4;
															break;
														case 4:
															checkFireHit(n, 1);
															break;
														case 5:
															checkFireHit(n, 2);
															break;
														case 6:
															checkFireHit(n, 3);
															break;
														case 7:
															enemy[7] = -2;
															break;
													}
													if (enemy[7] == 9) player.play(12, true);
													enemy[7]++;
													checkPlayerHit(n);
													break;
												}
											}
											// Picks a random axis first and steps toward the
											// target on it, never reversing. If that is blocked or
											// pointless, it tries the other axis.
											int axis = random.nextInt() & 1;
											int targetX = gameVars[24];
											int targetY = gameVars[25];
											// With one enemy left, a kind-0 enemy heads for the
											// exit off the top-left corner instead of the player.
											if (gameVars[49] == 1 && enemy[5] == 0) {
												targetX = -16;
												targetY = 0;
											}
											boolean moved = false;
											for (int attempt = 0; attempt < 2; attempt++) {
												if (axis == 0) {
													if (enemy[0] != targetX || enemy[5] == 1) {
														if (enemy[0] <= targetX) dir = 0;
														else dir = 2;
														if ((dir + 2 & 3) != enemy[2]) moved = canEnemyMove(enemy[0], enemy[1], dir);
													}
												} else if (enemy[1] != targetY || enemy[5] == 1) {
													if (enemy[1] <= targetY) dir = 1;
													else dir = 3;
													if ((dir + 2 & 3) != enemy[2]) moved = canEnemyMove(enemy[0], enemy[1], dir);
												}
												if (moved) break;
												axis ^= 1;
											}
											if (!moved) {
												dir = enemy[2];
												boolean free = canEnemyMove(enemy[0], enemy[1], dir);
												// Blocked straight ahead: 10 in 16 times it tries
												// the side turn (dir + 3, e.g. 0 to 3), then the
												// opposite side. It reverses only if both fail, and
												// becomes a ghost if even that is blocked or slot 9
												// reaches 6.
												if (!free && (random.nextInt() & 0xf) < 10) {
													dir = dir + 3 & 3;
													free = canEnemyMove(enemy[0], enemy[1], dir);
													if (free) {
														enemy[9] = 3;
													} else {
														dir = dir + 2 & 3;
														free = canEnemyMove(enemy[0], enemy[1], dir);
														if (free) enemy[9]++;
													}
												}
												if (!free) {
													dir = enemy[2] + 2 & 3;
													if (canEnemyMove(enemy[0], enemy[1], dir)) enemy[9]++;
													else makeGhost(n);
												}
												if (enemy[9] == 6) makeGhost(n);
											}
											enemy[2] = dir;
											if ((dir & 1) == 0) enemy[15] = dir;
										}
										// The last enemy, once on the surface, always heads left
										// toward the exit.
										if (gameVars[49] == 1 && enemy[1] == 0) {
											enemy[2] = 2;
											enemy[15] = 2;
										}
										enemy[0] += dirDx[enemy[2]] * 2;
										enemy[1] += dirDy[enemy[2]] * 2;
										// While a rock is wobbling, an enemy that just moved up is
										// turned to face down.
										if (gameVars[48] == 1 && enemy[2] == 3) enemy[2] = 1;
										if (gameVars[49] == 1 && enemy[2] == 1) makeGhost(n);
										// An enemy that leaves past x -16 has escaped. The count
										// drops to 0, which ends the round below.
										if (enemy[0] <= -16) {
											gameVars[49] = 0;
											enemy[3] = 0;
										}
									}
									checkPlayerHit(n);
									if (enemy[5] == 0) {
										if (enemy[15] == 2) enemy[4] = 66;
										else enemy[4] = 59;
										if ((gameVars[19] & 0xf) >= 4) enemy[8] = 1;
										else enemy[8] = 0;
										break;
									}
									if (enemy[7] < 0) {
										if (enemy[15] == 2) enemy[4] = 84;
										else enemy[4] = 75;
										if ((gameVars[19] & 7) >= 4) enemy[8] = 1;
										else enemy[8] = 0;
									}
									break;
								}
								case 3: {
									// ghost drifting through the dirt
									if (enemy[6] != 0) enemy[6]--;
									// Ghost speed uses row 0, plus one per round beyond 30, capped
									// at 255.
									int speed = enemySpeeds[0][gameVars[42] - 1];
									if (gameVars[40] >= 30) speed += gameVars[40] - 30;
									if (speed > 255) speed = 255;
									enemy[10] += speed;
									if ((enemy[10] & 0x100) != 0) {
										enemy[10] &= 0xff;
										// A ghost chases the player until it comes within 32
										// pixels. It then keeps that target until the last-enemy
										// alert unlocks it; a last enemy aims at (16, 0) instead.
										if (enemy[11] == 0) {
											if (gameVars[49] == 1) {
												enemy[12] = 16;
												enemy[13] = 0;
											} else {
												enemy[12] = gameVars[24];
												enemy[13] = gameVars[25];
												if (Math.abs(enemy[0] - gameVars[24]) <= 32 && Math.abs(enemy[1] - gameVars[25]) <= 32) enemy[11] = 1;
											}
										}
										int axis = 0;
										if ((random.nextInt() & 1) == 0) {
											if (enemy[12] > enemy[0]) enemy[0] += 2;
											else if (enemy[12] < enemy[0]) enemy[0] -= 2;
										} else if (enemy[13] > enemy[1]) {
											enemy[1] += 2;
											axis = 1;
										} else if (enemy[13] < enemy[1]) {
											enemy[1] -= 2;
											axis = 1;
										}
										// Once its 40-frame ghost timer has run out, a ghost
										// becomes a walker again at the first grid point with no
										// dirt under its 2x2 cells.
										if (enemy[6] == 0) {
											// turn solid again once a free tunnel spot is reached
											for (int attempt = 0; attempt < 2; attempt++) {
												if ((axis & 1) == 0) {
													if ((enemy[0] & 0xf) == 0 && isClearOfDirt(enemy[0], enemy[1])) {
														if (enemy[1] < 14) {
															enemy[1] = 0;
														} else if (enemy[1] < 24) {
															// Snaps y to the nearest 16k + 8. For example, 45
															// gives 40 and 53 gives 56.
															enemy[1] = (enemy[1] & 0x1f0) + 16;
														} else {
															enemy[1] -= 8;
															enemy[1] = (enemy[1] & 0x1f0) + ((enemy[1] & 0xf) + 8 & 0x10);
															enemy[1] += 8;
														}
														enemy[3] = 2;
														break;
													}
												} else {
													boolean onTileRow;
													if (enemy[1] >= 24) onTileRow = (enemy[1] & 0xf) == 8;
													else onTileRow = enemy[1] == 0;
													if (onTileRow && isClearOfDirt(enemy[0], enemy[1])) {
														// Snaps x to the nearest multiple of 16. For
														// example, 37 gives 32 and 41 gives 48.
														enemy[0] = (enemy[0] & 0x1f0) + ((enemy[0] & 0xf) + 8 & 0x10);
														enemy[3] = 2;
														break;
													}
												}
												axis ^= 1;
											}
										}
									}
									if (checkPlayerHit(n)) {
										resetEnemySprite(n);
										break;
									}
									if (enemy[3] == 2) {
										resetEnemySprite(n);
										break;
									}
									if (enemy[5] == 0) {
										enemy[4] = 73;
										if ((gameVars[19] & 0xf) >= 8) enemy[8] = 1;
										else enemy[8] = 0;
										break;
									}
									enemy[4] = 93;
									if ((gameVars[19] & 0xf) >= 8) enemy[8] = 1;
									else enemy[8] = 0;
									break;
								}
								// Inflation stage 1 runs down its timer and then returns to the
								// state saved before pumping. It also frees the player if this was
								// the pumped enemy.
								case 4:
									enemy[8] = 0;
									enemy[6]--;
									if (enemy[6] == 0) {
										enemy[3] = enemy[16];
										if (gameVars[27] == 4 && gameVars[61] == n) gameVars[27] = 2;
										resetEnemySprite(n);
									}
									break;
								// Stages 2 and 3 deflate one step when their timer runs out,
								// restarting the cooldown.
								case 5:
									enemy[6]--;
									if (enemy[6] == 0) {
										setInflated1(n);
										setEnemyCooldown(n);
									}
									break;
								case 6:
									enemy[6]--;
									if (enemy[6] == 0) {
										setInflated2(n);
										setEnemyCooldown(n);
									}
									break;
								// After its pop frames (6 from pumpEnemy) the enemy shows its
								// score sprite for 20 frames, then leaves the count.
								case 7:
									enemy[6]--;
									if (enemy[6] == 0) {
										enemy[3] = 9;
										enemy[6] = 20;
										enemy[4] = 113;
									}
									break;
								case 9:
									enemy[6]--;
									if (enemy[6] == 0) {
										gameVars[49]--;
										enemy[3] = 0;
									}
									break;
							}
						}
					}
					// Rocks are frozen during the ready pause, and after the player is hit unless
					// one is already moving.
					if (gameVars[18] != 1 && (gameVars[35] == 0 || gameVars[48] != 0)) {
						for (int r = 0; r < 5; r++) {
							int[] rock = rocks[r];
							switch (rock[2]) {
								case 1:
									// A resting rock starts a 24-frame wobble once both cells
									// under it are open; slot 48 marks a rock as active.
									if (rockCanFall(r, false)) {
										rock[3] = 24;
										rock[2] = 2;
										gameVars[48] = 1;
									}
									break;
								case 2: {
									// wobbling before the fall
									int timer = rock[3];
									// The sprite alternates between 55 and 54 every six frames.
									// Sound 9 plays just before the drop.
									if (timer == 24 || timer == 12) rock[5] = 55;
									if (timer == 18 || timer == 6) rock[5] = 54;
									if (timer == 20) gameVars[48] = 1;
									if (timer == 1) player.play(9, true);
									if (timer == 0) {
										rock[4] = 0;
										rock[2] = 3;
										break;
									}
									rock[3] = timer - 1;
									break;
								}
								case 3: {
									// On landing, slot 48 becomes 2 and the rock either crumbles
									// (nothing caught) or shows the crush score.
									if (!rockCanFall(r, true)) {
										rock[3] = 0;
										gameVars[48] = 2;
										player.play(11, true);
										if (rock[4] == 0) rock[2] = 4;
										else rock[2] = 5;
										break;
									}
									// The player is caught within 6 pixels sideways and 0-17 below
									// the rock's top. They are turned to the squashed pose, lifted
									// 8 pixels, then carried down 4 pixels a frame.
									int below = gameVars[25] - rock[1];
									if (gameVars[27] != 6) {
										if (Math.abs(gameVars[24] - rock[0]) <= 6 && below >= 0 && below <= 17) {
											gameVars[27] = 6;
											player.stopSound(18);
											player.stopSound(19);
											player.play(10, true);
											if (gameVars[26] == 2) gameVars[26] = 0;
											else if (gameVars[26] == 1) gameVars[26] = 3;
											if (gameVars[35] == 0) gameVars[28] = 2 + gameVars[26] * 13 + 8;
											gameVars[25] -= 8;
										}
									} else {
										gameVars[25] += 4;
									}
									for (int n = 0; n < 8; n++) {
										int[] enemy = enemies[n];
										if (enemyKinds[enemy[3]] >= 0) {
											// Enemies are caught within 11 pixels sideways, or 14
											// for hitbox kind 1, and 0-11 below. A caught enemy
											// stops any fire script and rides down with the rock.
											int reach = 11;
											if (enemyKinds[enemy[3]] == 1) reach = 14;
											int enemyBelow = enemy[1] - rock[1];
											if (Math.abs(enemy[0] - rock[0]) <= reach && enemyBelow >= 0 && enemyBelow <= 11) {
												if (gameVars[27] == 4 && gameVars[61] == n) gameVars[27] = 2;
												enemy[3] = 8;
												player.play(10, true);
												if (enemy[5] == 0) {
													if (enemy[15] == 2) enemy[4] = 68;
													else enemy[4] = 61;
												} else {
													if (enemy[15] == 2) enemy[4] = 86;
													else enemy[4] = 77;
													enemy[7] = -1;
												}
												enemy[8] = 0;
												enemy[1] -= 2;
												rock[4]++;
											}
										}
									}
									rock[1] += 4;
									for (int n = 0; n < 8; n++) {
										if (enemies[n][3] == 8) enemies[n][1] += 4;
									}
									break;
								}
								case 4:
									// Crumbling shows sprites 56 and 57 for 8 frames each. The
									// player is then killed if crushed, and the fruit counter
									// advances.
									rock[5] = 56 + (rock[3] >> 3);
									rock[3]++;
									if (rock[3] >= 16) {
										rock[2] = 0;
										gameVars[48] = 0;
										if (gameVars[27] == 6) killPlayer(0);
										advanceBonus();
									}
									break;
								case 5:
									rock[3]++;
									if (rock[3] == 16) {
										// Index 457 is sprite 114's y, so the score shown matches
										// the catch count. Two enemies use crushSprites[1] and
										// crushScores[1].
										spriteRects[457] = (short) (24 + crushSprites[rock[4] - 1] * 8);
										addScore(crushScores[rock[4] - 1]);
										for (int n = 0; n < 8; n++) {
											if (enemies[n][3] == 8) enemies[n][3] = 0;
										}
										rock[5] = 114;
									}
									if (rock[3] >= 32) {
										// The enemies removed at frame 16 leave the count only
										// now, so the round cannot end before the score display
										// finishes.
										gameVars[49] -= rock[4];
										rock[2] = 0;
										gameVars[48] = 0;
										if (gameVars[27] == 6) killPlayer(0);
										advanceBonus();
									}
									break;
							}
						}
					}
					// The fruit appears after two rocks have finished. Reaching its spot (64, 72)
					// within 10 s scores fruitScores for the round (rounds past 18 use the last
					// entry) and shows the value for 3 s.
					if (gameVars[50] == 2) {
						if (gameVars[24] == 64 && gameVars[25] == 72) {
							gameVars[50] = 3;
							int round = gameVars[40] - 1;
							if (round > 17) round = 17;
							addScore(fruitScores[round]);
							bonusStart = gameClock;
							player.play(7, true);
						}
						if (gameClock - bonusStart >= 10000L) gameVars[50] = 4;
					} else if (gameVars[50] == 3 && gameClock - bonusStart >= 3000L) {
						gameVars[50] = 4;
					}
					if (gameVars[35] == 0) {
						// Urgency rises after 30 s to level 1, at 67.5 s to 5 (with a warning
						// sound unless the last-enemy alert played), and at 70 s to 6. Speed rows
						// use the low two bits, so 1, 5 and 6 give rows 2, 2 and 3.
						int elapsed = (int) (gameClock - levelStart);
						if (elapsed >= 30000 && gameVars[47] == 0) {
							gameVars[47] = 1;
						} else if (elapsed >= 67500 && gameVars[47] < 4) {
							gameVars[47] = 5;
							if (gameVars[54] != 1) player.play(13, true);
						} else if (elapsed >= 70000 && gameVars[47] >= 4) {
							gameVars[47] = 6;
						}
						byte threshold = 10;
						if (gameVars[40] < 24) threshold = bonusThresholds[gameVars[40] - 1];
						// When the enemy count falls to the round's threshold, the timer is moved
						// forward to 65.7 s, so the 67.5 s urgency comes 1.8 s later. Rounds from
						// 24 use a threshold of 10.
						if (gameVars[49] <= threshold && elapsed < 65700) levelStart = gameClock - 65700L;
						// The last-enemy alert plays once, and any ghost locked on a target is
						// released to head for the exit.
						if (gameVars[54] == 0 && gameVars[49] == 1) {
							player.play(15, true);
							redrawNeeded = true;
							gameVars[54] = 1;
							for (int n = 0; n < 8; n++) {
								if (enemies[n][3] == 3 && enemies[n][11] == 1) enemies[n][11] = 0;
							}
						}
					}
					// With no enemies left, the player alive and not under a rock, the round ends
					// after 3.2 s by way of state 6.
					if (gameVars[49] == 0 && gameVars[35] != 1 && gameVars[27] != 6) {
						phaseStart = gameClock;
						gameVars[20] = 3200;
						gameVars[21] = 6;
						player.play(16, true);
					}
					break;
				}
				case 6:
					gameVars[17] = 1;
					break;
				case 8:
					clearCommands();
					// The first game-over step swaps back to the title sheet through phase 15,
					// which returns here with the game sheet gone.
					if (stageImage != null) {
						gameVars[5] = 8;
						gameVars[16] = 15;
						break;
					}
					// A new high score is saved with its round and shown for 12.5 s. The delay
					// then returns here, where the equal score falls through to the title.
					if (gameVars[39] > gameVars[3]) {
						gameVars[3] = gameVars[39];
						gameVars[4] = gameVars[40];
						storeInt(1, gameVars[3]);
						saveData[5] = (byte) (gameVars[4] >> 8);
						saveData[6] = (byte) gameVars[4];
						saveRecord();
						gameVars[17] = 7;
						phaseStart = gameClock;
						gameVars[20] = 12500;
						gameVars[21] = 8;
						player.play(17, true);
						break;
					}
					gameVars[16] = 3;
					player.stopAll();
					addCommand(startCommand);
					addCommand(exitCommand);
					break;
			}
		}

		/**
		 * Grants at most one extra life per call. The thresholds are 20000, then 60000 times the
		 * number already earned: 60000, 120000 and so on.
		 */
		public void addScore(int points) {
			int nextExtraLife = 20000;
			gameVars[39] += points;
			if (gameVars[45] != 0) nextExtraLife = 60000 * gameVars[45];
			if (gameVars[39] >= nextExtraLife) {
				gameVars[23]++;
				gameVars[45]++;
				player.play(8, true);
			}
		}

		/**
		 * Counts finished rock falls up to 2. Reaching 2 starts the fruit's 10-second window.
		 */
		public void advanceBonus() {
			if (gameVars[50] < 2) gameVars[50]++;
			if (gameVars[50] == 2) bonusStart = gameClock;
		}

		/**
		 * Each pump moves a walking or ghost enemy one inflation stage further, saving its prior
		 * state for deflation. A fourth pump pops it, scores it, and releases the harpoon.
		 */
		public void pumpEnemy(int n) {
			switch (enemies[n][3]) {
				case 2:
				case 3:
					enemies[n][16] = enemies[n][3];
					setInflated1(n);
					setEnemyCooldown(n);
					player.play(3, true);
					break;
				case 4:
					setInflated2(n);
					setEnemyCooldown(n);
					player.play(3, true);
					break;
				case 5:
					setInflated3(n);
					setEnemyCooldown(n);
					player.play(3, true);
					break;
				case 6: {
					player.play(4, true);
					gameVars[27] = 2;
					// score depends on the depth layer the enemy was popped in
					int layer;
					// With style 0's boundaries at 48, 88 and 128 pixels, an enemy at y 100 falls
					// in layer 2. A kind-1 enemy popped while the player faces sideways uses
					// layers 4-7 and raises the difficulty up to 10.
					if (enemies[n][1] < gameVars[62] * 8) layer = 0;
					else if (enemies[n][1] < gameVars[63] * 8) layer = 1;
					else if (enemies[n][1] < gameVars[64] * 8) layer = 2;
					else layer = 3;
					if (enemies[n][5] == 1) {
						if ((gameVars[26] & 1) == 0) layer += 4;
						if (gameVars[42] <= 9) gameVars[42]++;
					}
					addScore(monsterScores[layer]);
					setPopped(n);
					enemies[n][6] = 6;
					// Index 453 is sprite 113's y, the score sprite shown in state 9.
					spriteRects[453] = (short) (24 + scoreSprites[layer] * 8);
					break;
				}
			}
		}

		/**
		 * Places the tip at the harpoon's end for each facing. Right: x + 15 + length, y + 11;
		 * left: x + 1 - length. Up and down mirror this on y.
		 */
		public void updatePumpTip() {
			switch (gameVars[26]) {
				case 0:
					gameVars[37] = gameVars[24] + 15 + gameVars[34];
					gameVars[38] = gameVars[25] + 11;
					break;
				case 1:
					gameVars[37] = gameVars[24] + 11;
					gameVars[38] = gameVars[25] + 15 + gameVars[34];
					break;
				case 2:
					gameVars[37] = gameVars[24] + 1 - gameVars[34];
					gameVars[38] = gameVars[25] + 11;
					break;
				case 3:
					gameVars[37] = gameVars[24] + 11;
					gameVars[38] = gameVars[25] + 1 - gameVars[34];
					break;
			}
		}

		public void setEnemyCooldown(int n) {
			// The inflated stage lasts a number of frames from enemyCooldowns at the current
			// difficulty.
			enemies[n][6] = enemyCooldowns[gameVars[42] - 1];
		}

		public void makeGhost(int n) {
			// Ghost mode: slot 6 = 40 frames before it may turn solid again, and the target lock
			// is cleared.
			enemies[n][9] = 3;
			enemies[n][3] = 3;
			enemies[n][6] = 40;
			enemies[n][11] = 0;
		}

		/**
		 * The sprite is chosen by kind and by left or right facing. A fire-kind enemy stops its
		 * script once past step 9.
		 */
		public void setInflated1(int n) {
			if (enemies[n][5] == 0) {
				if (enemies[n][15] == 2) enemies[n][4] = 69;
				else enemies[n][4] = 62;
			} else {
				if (enemies[n][15] == 2) enemies[n][4] = 87;
				else enemies[n][4] = 78;
				if (enemies[n][7] >= 9) enemies[n][7] = -1;
			}
			enemies[n][3] = 4;
		}

		public void setInflated2(int n) {
			if (enemies[n][5] == 0) {
				if (enemies[n][15] == 2) enemies[n][4] = 70;
				else enemies[n][4] = 63;
			} else if (enemies[n][15] == 2) {
				enemies[n][4] = 90;
			} else {
				enemies[n][4] = 81;
			}
			enemies[n][3] = 5;
		}

		public void setInflated3(int n) {
			if (enemies[n][5] == 0) {
				if (enemies[n][15] == 2) enemies[n][4] = 71;
				else enemies[n][4] = 64;
			} else if (enemies[n][15] == 2) {
				enemies[n][4] = 91;
			} else {
				enemies[n][4] = 82;
			}
			enemies[n][3] = 6;
		}

		public void setPopped(int n) {
			if (enemies[n][5] == 0) {
				if (enemies[n][15] == 2) enemies[n][4] = 72;
				else enemies[n][4] = 65;
			} else if (enemies[n][15] == 2) {
				enemies[n][4] = 92;
			} else {
				enemies[n][4] = 83;
			}
			enemies[n][3] = 7;
		}

		public void resetEnemySprite(int n) {
			if (enemies[n][5] == 0) {
				if (enemies[n][15] == 2) enemies[n][4] = 66;
				else enemies[n][4] = 59;
			} else if (enemies[n][15] == 2) {
				enemies[n][4] = 84;
			} else {
				enemies[n][4] = 75;
			}
		}

		/**
		 * A touch is a Manhattan distance of 9 pixels or less. A player already under a rock
		 * cannot be hit again.
		 */
		public boolean checkPlayerHit(int n) {
			if (gameVars[27] != 6 && Math.abs(gameVars[24] - enemies[n][0]) + Math.abs(gameVars[25] - enemies[n][1]) <= 9) {
				killPlayer(1);
				return true;
			}
			return false;
		}

		public void checkFireHit(int n, int length) {
			if (gameVars[27] != 6) {
				// The flame centre is length × 16 pixels ahead of the enemy. Facing left from x 80
				// with length 2 puts it at 48, and the player dies within 10 pixels of it on both
				// axes.
				int reach = length * 16;
				int fireX;
				if (enemies[n][2] == 2) fireX = enemies[n][0] - reach;
				else fireX = enemies[n][0] + reach;
				if (Math.abs(gameVars[24] - fireX) <= 10 && Math.abs(gameVars[25] - enemies[n][1]) <= 10) killPlayer(1);
			}
		}

		public void killPlayer(int cause) {
			player.stopSound(18);
			player.stopSound(19);
			// An enemy hit plays the death sound and shows the hit pose. It redigs the player's
			// cell once as if facing the other way, then restores the facing.
			if (cause == 1) {
				player.play(5, true);
				gameVars[28] = 2 + gameVars[26] * 13 + 7;
				int facing = gameVars[26];
				gameVars[33] = gameVars[26];
				gameVars[26] = facing + 2 & 3;
				digAtPlayer();
				gameVars[26] = facing;
			}
			// Action 1 freezes the player; slot 35 and the timestamp start the 1.5 s wait before
			// the death animation.
			gameVars[27] = 1;
			gameVars[35] = 1;
			stateStart = gameClock;
		}

		public void digTunnel(int col, int row, int dir) {
			// A horizontal tunnel fills six columns across two rows: caps 8/9, four middle pairs
			// 2/3, then caps 10/11. A vertical one fills six rows down two columns with 5/4, 1/0
			// pairs and 7/6.
			if ((dir & 1) == 0) {
				int length = 4;
				setTile(col, row, 8);
				setTile(col++, row + 1, 9);
				for (int n = 0; n < length; n++) {
					setTile(col, row, 2);
					setTile(col++, row + 1, 3);
				}
				setTile(col, row, 10);
				setTile(col++, row + 1, 11);
			} else {
				int length = 4;
				setTile(col, row, 5);
				setTile(col + 1, row++, 4);
				for (int n = 0; n < length; n++) {
					setTile(col, row, 1);
					setTile(col + 1, row++, 0);
				}
				setTile(col, row, 7);
				setTile(col + 1, row++, 6);
			}
		}

		/**
		 * From dirt only tile 13 counts, and it marks dirtDug. Otherwise the cap tiles 4-9 or dirt
		 * may be replaced.
		 */
		public boolean isDiggableTile(int tile, boolean fromDirt) {
			boolean diggable = false;
			if (fromDirt) {
				if (tile == 13) {
					dirtDug = true;
					diggable = true;
				}
			} else if (tile >= 4 && tile <= 9 || tile == 13) {
				diggable = true;
			}
			return diggable;
		}

		/**
		 * Right and down add 6 before dividing by 8, so those directions round up. For example, x
		 * 70 gives column 9 facing right and column 8 facing left.
		 */
		public void updatePlayerTile(int dir) {
			tileCol = gameVars[24];
			tileRow = gameVars[25];
			if (dir < 2) {
				tileCol += 6;
				tileRow += 6;
			}
			tileCol /= 8;
			tileRow /= 8;
		}

		/**
		 * Tests the 2x2 cells one tile ahead. Horizontal moves need 2, 3 or 12 and vertical moves
		 * need 1, 0 or 12; cells outside the grid are ignored.
		 */
		public boolean canEnemyMove(int x, int y, int dir) {
			boolean free = true;
			int col = x >> 3;
			int row = y >> 3;
			if (dir >= 0) {
				col += dirDx[dir];
				row += dirDy[dir];
			}
			if ((dir & 1) == 0) {
				for (int n = 0; n < 4; n++) {
					int c = col + (n & 1);
					int r = row + (n & 2) / 2;
					if (c >= 0 && c < 20 && r >= 0 && r < 22) {
						int tile = tileMap[c][r];
						if (tile != 2 && tile != 3 && tile != 12) free = false;
					}
				}
			} else {
				for (int n = 0; n < 4; n++) {
					int c = col + (n & 1);
					int r = row + (n & 2) / 2;
					if (c >= 0 && c < 20 && r >= 0 && r < 22) {
						int tile = tileMap[c][r];
						if (tile != 1 && tile != 0 && tile != 12) free = false;
					}
				}
			}
			// Surface rules: no going up at y 0, no going right at x 144. Going left at x 0 is
			// allowed only to the last enemy, which may exit. The last enemy may not go down.
			if (y == 0 && dir == 3) free = false;
			if (y == 0 && x == 144 && dir == 0) free = false;
			if (y == 0 && x == 0 && dir == 2 && gameVars[49] > 1) free = false;
			if (gameVars[49] == 1 && dir == 1) free = false;
			return free;
		}

		/**
		 * Clear means none of the 2x2 cells at the position is dirt; cells outside the grid count
		 * as clear.
		 */
		public boolean isClearOfDirt(int x, int y) {
			boolean clear = true;
			int col = x >> 3;
			int row = y >> 3;
			for (int n = 0; n < 4; n++) {
				int c = col + (n & 1);
				int r = row + (n & 2) / 2;
				if (c >= 0 && c < 20 && r >= 0 && r < 22 && tileMap[c][r] == 13) clear = false;
			}
			return clear;
		}

		public boolean isTunnelAt(int col, int row) {
			boolean tunnel = false;
			if (col >= 0 && col < 20 && (tileMap[col][row] == 12 || tileMap[col][row] <= 3)
					&& (tileMap[col][row + 1] == 12 || tileMap[col][row + 1] <= 3)) {
				tunnel = true;
			}
			return tunnel;
		}

		/**
		 * Counts open 2-column steps beside the enemy, up to three. The range becomes -1 when the
		 * first step is blocked, and 0-2 otherwise.
		 */
		public void measureFireRange(int n) {
			int col = enemies[n][0] >> 3;
			int row = enemies[n][1] >> 3;
			enemies[n][14] = -1;
			if (enemies[n][2] == 2) {
				col--;
				for (int step = 0; step < 3 && isTunnelAt(col - step * 2, row); step++) enemies[n][14]++;
			} else {
				col += 2;
				for (int step = 0; step < 3 && isTunnelAt(col + step * 2, row); step++) enemies[n][14]++;
			}
		}

		public void setTile(int col, int row, int tile) {
			tileMap[col][row] = tile;
			// Cells are 8 logical pixels and 12 drawn pixels. Each four-byte piece (dx, dy, w, h)
			// is copied from the same spot in stageBuffer, 24 pixels higher.
			int x = col * 12;
			int y = row * 12 + 24;
			byte[] parts = tileDrawCommands[tile];
			// copy the tile's pieces from the stage sheet into the back buffer
			for (int n = 0; n < parts.length; n += 4) {
				byte dx = parts[n];
				byte dy = parts[n + 1];
				backGraphics.drawRegion(stageBuffer, x + dx, y + dy - 24, parts[n + 2], parts[n + 3], Sprite.TRANS_NONE, x + dx, y + dy, Graphics.LEFT | Graphics.TOP);
			}
		}

		/**
		 * Called each walking frame. On entering a new cell it opens the two cells the player now
		 * covers, and trims tunnel caps when in dirt or after turning. Every second dirt-cutting
		 * call scores 10.
		 */
		public void digAtPlayer() {
			boolean inDirt = false;
			boolean changedCell = false;
			updatePlayerTile(gameVars[26]);
			if (gameVars[31] != tileCol || gameVars[32] != tileRow) changedCell = true;
			if (tileMap[tileCol][tileRow] == 13 || tileMap[tileCol + 1][tileRow] == 13 || tileMap[tileCol][tileRow + 1] == 13 || tileMap[tileCol + 1][tileRow + 1] == 13) {
				inDirt = true;
			}
			gameVars[31] = tileCol;
			gameVars[32] = tileRow;
			if (changedCell) {
				int col = tileCol;
				int row = tileRow;
				// Moving left adds one to the column, so the covered column opened is the right
				// half of the 2-tile player.
				if ((gameVars[26] & 1) == 0) {
					if (gameVars[26] == 2) col++;
					digTile(col, row, 0, 1, 2);
					digTile(col, row + 1, 0, 1, 3);
				} else {
					if (gameVars[26] == 3) row++;
					digTile(col, row, 2, 3, 1);
					digTile(col + 1, row, 2, 3, 0);
				}
			}
			if (inDirt || gameVars[26] != gameVars[33]) {
				int dir = gameVars[26];
				updatePlayerTile(gameVars[33]);
				// Cap probes use offsets for the new direction around the cell computed with the
				// old one. A reversal is treated like digging from dirt, so only dirt is replaced.
				boolean fromDirt = inDirt || gameVars[33] == (dir + 2 & 3);
				if (isDiggableTile(tileMap[tileCol + probe1Dx[dir]][tileRow + probe1Dy[dir]], fromDirt)) {
					setTile(tileCol + probe1Dx[dir], tileRow + probe1Dy[dir], probe1Tile[dir]);
				}
				if (isDiggableTile(tileMap[tileCol + probe2Dx[dir]][tileRow + probe2Dy[dir]], fromDirt)) {
					setTile(tileCol + probe2Dx[dir], tileRow + probe2Dy[dir], probe2Tile[dir]);
				}
			}
			// digging through dirt scores 10 points every second step
			if (dirtDug && gameVars[18] > 0) {
				gameVars[29]++;
				if (gameVars[29] == 2) {
					addScore(10);
					gameVars[29] = 0;
				}
			}
		}

		/**
		 * A tile already open on this axis becomes fully open (12). Dirt or another tile becomes
		 * the given edge tile, and dirt sets dirtDug.
		 */
		public void digTile(int col, int row, int openTile1, int openTile2, int edgeTile) {
			int tile = tileMap[col][row];
			if (tile != openTile1 && tile != openTile2) {
				if (tile == 13) {
					dirtDug = true;
					tile = edgeTile;
				} else if (tile != 12) {
					tile = edgeTile;
				}
			} else {
				tile = 12;
			}
			setTile(col, row, tile);
		}

		public boolean rockCanFall(int r, boolean falling) {
			boolean leftFree = false;
			boolean rightFree = false;
			int col = rocks[r][0] >> 3;
			int row = rocks[r][1] >> 3;
			// A rock at row 20 or lower has nothing under it and never falls.
			if (row >= 20) return false;
			for (int n = 0; n < 8; n++) {
				// Each cell below the rock must match one of eight allowed tiles in its side's
				// table for the rock to fall.
				if (tileMap[col][row + 2] == rockFallLeftTiles[n]) leftFree = true;
				if (tileMap[col + 1][row + 2] == rockFallRightTiles[n]) rightFree = true;
			}
			if (falling && leftFree && rightFree) {
				// open up the tunnel the rock leaves behind
				if (tileMap[col][row] != 13) {
					if (tileMap[col][row + 1] != 2 && tileMap[col][row + 1] != 3) {
						if (tileMap[col][row + 1] == 5 || tileMap[col][row + 1] == 7 || tileMap[col][row + 1] == 8 || tileMap[col][row + 1] == 9) {
							setTile(col, row + 1, 1);
						}
					} else {
						setTile(col, row + 1, 12);
					}
				}
				if (tileMap[col + 1][row] != 13) {
					if (tileMap[col + 1][row + 1] != 2 && tileMap[col + 1][row + 1] != 3) {
						if (tileMap[col + 1][row + 1] == 4 || tileMap[col + 1][row + 1] == 6 || tileMap[col + 1][row + 1] == 10
								|| tileMap[col + 1][row + 1] == 11) {
							setTile(col + 1, row + 1, 0);
						}
					} else {
						setTile(col + 1, row + 1, 12);
					}
				}
			}
			return leftFree && rightFree;
		}

		int readBigEndian(byte[] data, int offset, int length) {
			// Reads length bytes big-endian. For example, 0x01 0x2C gives 300.
			int value = 0;
			for (; length > 0; length--) {
				value = value << 8 | 0xff & data[offset++];
			}
			return value;
		}

		void writeBigEndian(int value, byte[] data, int offset, int length) {
			// Writes the low length bytes of value big-endian. writeBigEndian(300, data, 1, 4)
			// stores 00 00 01 2C in data[1..4].
			int pos = offset + length;
			for (; length > 0; length--) {
				pos--;
				data[pos] = (byte) value;
				value >>>= 8;
			}
		}

		public void drawStage(Graphics g) {
			// Copies the composed field from backBuffer onto the canvas at the centring offsets.
			g.drawRegion(backBuffer, 0, 0, 176, 179, Sprite.TRANS_NONE, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
		}

		public void drawGameWorld(Graphics g) {
			// A full clear happens only when slot 59 asks for it, after a menu or load; otherwise
			// the field blit covers the old frame.
			if (gameVars[59] != 0) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			gameVars[56] = offsetX;
			gameVars[57] = 0;
			gameVars[58] = 176;
			gameVars[66] = screenHeight;
			g.setClip(offsetX, 0, 176, screenHeight);
			drawStage(g);
			gameVars[59] = 0;
			if (gameVars[50] == 2) {
				// The fruit spot (64, 72) is drawn at 96, 108, its position times 3/2.
				drawSprite(g, 58, 96, 108, true);
			} else if (gameVars[50] == 3) {
				drawSprite(g, 112, 96, 108, true);
			}
			int x = gameVars[24] * 3 >> 1;
			int y = gameVars[25] * 3 >> 1;
			switch (gameVars[27]) {
				case 3:
				case 4:
					if (gameVars[34] > 0) {
						// harpoon line, clipped to its reach
						int reach = gameVars[34] * 3 >> 1;
						switch (gameVars[26]) {
							case 0:
								y += 14;
								g.setClip(x + 24 + offsetX, y + (offsetY + 24), 72, 12);
								drawSprite(g, 126, x + reach, y, true);
								reach -= 24;
								for (; reach > 0; reach -= 24) drawSprite(g, 122, x + reach, y, true);
								y -= 14;
								break;
							case 1:
								x += 14;
								g.setClip(x + offsetX, y + 24 + (offsetY + 24), 12, 72);
								drawSprite(g, 127, x, y + reach, true);
								reach -= 24;
								for (; reach > 0; reach -= 24) drawSprite(g, 123, x, y + reach, true);
								x -= 14;
								break;
							case 2:
								y += 14;
								g.setClip(x - 72 + offsetX, y + (offsetY + 24), 72, 12);
								drawSprite(g, 128, x - reach, y, true);
								reach -= 24;
								for (; reach > 0; reach -= 24) drawSprite(g, 124, x - reach, y, true);
								y -= 14;
								break;
							case 3:
								x += 14;
								g.setClip(x + offsetX, y - 72 + (offsetY + 24), 12, 72);
								drawSprite(g, 129, x, y - reach, true);
								reach -= 24;
								for (; reach > 0; reach -= 24) drawSprite(g, 125, x, y - reach, true);
								x -= 14;
								break;
						}
						g.setClip(gameVars[56], gameVars[57], gameVars[58], gameVars[66]);
					}
				// Harpoon modes fall through so the player sprite is drawn over the line; sprite
				// -1 hides the player after the death animation.
				case 1:
				case 2:
				case 5:
				case 6:
					if (gameVars[28] >= 0) drawSprite(g, gameVars[28], x, y, true);
					break;
			}
			for (int r = 0; r < 5; r++) {
				if (rocks[r][2] != 0) drawSprite(g, rocks[r][5], rocks[r][0] * 3 >> 1, rocks[r][1] * 3 >> 1, true);
			}
			for (int n = 0; n < 8; n++) {
				int state = enemies[n][3];
				// Enemies are hidden during the death animation. Waiting, walking and ghost states
				// add the animation offset in slot 8.
				if (state != 0 && gameVars[27] != 5) {
					if (state != 2 && state != 1 && state != 3) {
						drawSprite(g, enemies[n][4], enemies[n][0] * 3 >> 1, enemies[n][1] * 3 >> 1, true);
					} else {
						drawSprite(g, enemies[n][4] + enemies[n][8], enemies[n][0] * 3 >> 1, enemies[n][1] * 3 >> 1, true);
					}
					if (enemies[n][7] >= 0) {
						byte action = enemyScripts[enemies[n][14]][enemies[n][7]];
						// Flame actions 4-6 draw sprite 95 + range facing right or 98 + range
						// facing left. A left flame starts (range + 1) × 16 pixels back, so it
						// ends at the enemy.
						if (action >= 4 && action <= 6) {
							int fireDx;
							if (enemies[n][2] == 0) fireDx = 16;
							else fireDx = -(enemies[n][14] + 1) * 16;
							drawSprite(g, 95 + enemies[n][2] * 3 / 2 + enemies[n][14], (enemies[n][0] + fireDx) * 3 >> 1,
									enemies[n][1] * 3 >> 1, true);
						}
					}
				}
			}
			// round markers
			int bigFlagY = offsetY + 24 + 24 - 36;
			// Round 12, for example, draws one large flag and then two small ones, each 23 pixels
			// further left from the field's right edge.
			int tens = gameVars[40] / 10;
			int markerX = offsetX + 176 - 1;
			for (int n = 0; n < tens; n++) {
				markerX -= 23;
				if ((n & 1) == 0) drawSprite(g, 118, markerX, bigFlagY, false);
				else drawSprite(g, 119, markerX, bigFlagY, false);
			}
			int smallFlagY = offsetY + 24 + 24 - 24;
			int ones = gameVars[40] % 10;
			for (int n = 0; n < ones; n++) {
				markerX -= 23;
				drawSprite(g, 117, markerX, smallFlagY, false);
			}
			int livesX = offsetX + 10 + 2;
			g.setColor(0);
			int hudY = offsetY - 14;
			g.fillRect(offsetX, hudY, 176, 14);
			// Icons show spare lives only, 13 pixels apart, on a black strip above the field.
			for (int n = 0; n < gameVars[23]; n++) drawSprite(g, 120, livesX + n * 13, hudY, false);
			int scoreX = offsetX + 176 - 8 - 2;
			int scoreY = offsetY - 11;
			int score = gameVars[39];
			g.setColor(0xFFFFFF);
			TextRenderer.setSize(8);
			// Digits are drawn right to left, 8 pixels apart. The do-while still draws a single 0
			// for a zero score.
			do {
				int digit = score % 10;
				score /= 10;
				TextRenderer.drawGlyph(g, scoreX, scoreY, digit);
				scoreX -= 8;
			} while (score != 0);
			TextRenderer.setSize(8);
			if (gameVars[18] == 1) {
				// Style 0 puts a black box behind the ready and game-over text.
				if (saveData[8] == 0) {
					g.setColor(0);
					int textW = strings.readyText.length() * 8;
					g.fillRect(offsetX + 108 - (textW >> 1), offsetY + 24 + 134 + 1, textW + 1, 9);
					g.fillRect(offsetX + 108 - (textW >> 1) - 1, offsetY + 24 + 134 + 1 + 1, 1, 7);
					g.fillRect(offsetX + 108 + (textW >> 1) + 1, offsetY + 24 + 134 + 1 + 1, 1, 7);
					g.setColor(0xFFFFFF);
				}
				TextRenderer.drawString(g, strings.readyText, offsetX + 108, offsetY + 24 + 134 + 1, Graphics.HCENTER | Graphics.TOP);
			}
			if (gameVars[18] == -1) {
				if (saveData[8] == 0) {
					g.setColor(0);
					int textW = strings.gameOverText.length() * 8;
					g.fillRect(offsetX + 108 - (textW >> 1), offsetY + 24 + 134 + 1, textW + 1, 9);
					g.fillRect(offsetX + 108 - (textW >> 1) - 1, offsetY + 24 + 134 + 1 + 1, 1, 7);
					g.fillRect(offsetX + 108 + (textW >> 1) + 1, offsetY + 24 + 134 + 1 + 1, 1, 7);
					g.setColor(0xFFFFFF);
				}
				TextRenderer.drawString(g, strings.gameOverText, offsetX + 108, offsetY + 24 + 134 + 1, Graphics.HCENTER | Graphics.TOP);
			}
			gameVars[56] = 0;
			gameVars[57] = 0;
			gameVars[58] = screenWidth;
			gameVars[66] = screenHeight;
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		public void drawSprite(Graphics g, int spriteNum, int x, int y, boolean inStage) {
			int dx = 0;
			int dy = 0;
			Image sheet = titleLogo;
			// Sprite numbers 2-129 come from the game sheet, and their rectangles are scaled by
			// 3/2 like the field; the rest come from the title sheet as stored.
			if (spriteNum > 1 && spriteNum < 130) sheet = stageImage;
			int rectIndex = spriteNum << 2;
			int srcX = spriteRects[rectIndex++];
			int srcY = spriteRects[rectIndex++];
			int srcW = spriteRects[rectIndex++];
			int srcH = spriteRects[rectIndex];
			if (sheet == stageImage) {
				srcX = srcX * 3 >> 1;
				srcY = srcY * 3 >> 1;
				srcW = srcW * 3 >> 1;
				srcH = srcH * 3 >> 1;
			}
			
			// Inflated, popped and score sprites are larger than a body and are shifted up and
			// left. For example, dx -6 becomes -9 drawn pixels.
			switch (spriteNum) {
				case 81: dx = -2; dy = -2; break;
				case 82: case 83: dx = -2; dy = -4; break;
				case 90: dx = -6; dy = -2; break;
				case 91: case 92: dx = -5; dy = -4; break;
				case 70: dx = -6; dy = -1; break;
				case 71: case 72: dx = -5; dy = -4; break;
				case 114: dx = -2; dy = 4; break;
				case 112: case 113: dx = -4; dy = 4; break;
				case 63: dx = -1; dy = -1; break;
				case 64: case 65: dx = -1; dy = -4; break;
			}
			
			int drawX = x + (dx * 3 >> 1);
			int drawY = y + (dy * 3 >> 1);
			
			// Stage coordinates skip the 24-pixel strip at the field's top, so field y 0 lands 24
			// pixels into the field.
			if (inStage) {
				drawX += offsetX;
				drawY += offsetY + 24;
			}
			
			g.drawRegion(sheet, srcX, srcY, srcW, srcH, Sprite.TRANS_NONE, drawX, drawY, Graphics.LEFT | Graphics.TOP);
		}

		private void drawLoadingBar(Graphics g) {
			// The fill runs to 176 pixels at 100 percent; 50 percent gives 88.
			int fillW = (loadProgress * 176) / 100;
			int fontHeight = TextRenderer.cellSize();
			g.setFont(largeFont);
			int startY = screenHeight - 20 - 6 - fontHeight >> 1;
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFFFF);
			if(strings != null) TextRenderer.drawString(g, strings.loadingText, screenWidth >> 1, startY, Graphics.HCENTER | Graphics.TOP);
			startY += fontHeight + 6;
			int startX = screenWidth - 180 >> 1;
			g.drawRect(startX, startY, 180, 20);
			g.setColor(0xffff0000);
			startX += 2;
			startY += 2;
			g.fillRect(startX, startY, fillW, 20 - 3);
		}

		private void drawSplash(Graphics g) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// A white 26-pixel band runs behind the centred logo.
			int startY = screenHeight - namcoLogo.getHeight() >> 1;
			g.setColor(0xFFFFFF);			
			g.fillRect(0, startY - 2, screenWidth, 26);
			g.drawImage(namcoLogo, (screenWidth >> 1) + 8, startY, Graphics.HCENTER | Graphics.TOP);
		}

		public void keyPressed(int keyCode) {

			Command cmd;
			try {
				cmd = null;
				// left soft key
				if(keyCode == -6 || keyCode == 21)
					cmd = (Command) commands.firstElement();
				else if (commands.size() > 1) {
					// right soft key
					if(keyCode == -7 || keyCode == 22)
						cmd = (Command) commands.lastElement();
				}
				// blankCommand acts as an inert placeholder label. With no commands, firstElement
				// throws and the key falls through to game handling.
				if (cmd != null && cmd != blankCommand) {
					handleCommand(cmd, null);
					return;
				}
			} catch (NoSuchElementException ex) {}
			// Bit 256 is the FIRE bit of the key state. It stays set until keyReleased, so a press
			// that starts and ends between two frames is still seen by the loop.
			int gameActionKey = 0;
			try { gameActionKey = getGameAction(keyCode); } catch (IllegalArgumentException ex) {}

			// FIRE presses the pump button, '*' toggles the sound
			if (gameActionKey == FIRE) gameVars[11] |= FIRE_PRESSED;
			else if (keyCode == KEY_STAR && (gameVars[16] >= 3 && gameVars[16] != 16)) {
				saveData[0] ^= 1;				
			
				if (saveData[0] != 0) player.enable();
				else player.disable();
			} 
		}

		public void keyReleased(int keyCode) {
			int gameActionKey = 0;
			try { gameActionKey = getGameAction(keyCode); } catch (IllegalArgumentException ex) {}
			// Clears the FIRE latch that keyPressed set, so a held FIRE counts until release.
			if (gameActionKey == FIRE) gameVars[11] &= ~FIRE_PRESSED;
		}

		public void handleCommand(Command cmd, Displayable screen) {
			// Only records the command; the next paintGame acts on it.
			pressedCommand = cmd;
		}

		/**
		 * Resource layout: a 4-byte buffer size, counts of strip and overlay images, 4-byte sizes
		 * for each, the base image size, then the encoded images in that order.
		 */
		void loadStageAssets(int level) {
			int layerY = 276;
			int overlayY = 252;
			backBuffer = Image.createImage(176, 179);
			backGraphics = backBuffer.getGraphics();
			loadProgress = 30;
			paintFrame();
			String path = "/" + saveData[8] + "_" + level + ".dat";
			try {
				InputStream is = getClass().getResourceAsStream(path);
				// The one shared buffer is sized by the file's own header and reused for every
				// image.
				byte[] buf = new byte[is.read() << 24 | is.read() << 16 | is.read() << 8 | is.read()];
				int[] layerSizes = new int[is.read()];
				int[] overlaySizes = new int[is.read()];
				for (int n = 0; n < layerSizes.length; n++) {
					is.read(buf, 0, 4);
					layerSizes[n] = readBigEndian(buf, 0, 4);
				}
				for (int n = 0; n < overlaySizes.length; n++) {
					is.read(buf, 0, 4);
					overlaySizes[n] = readBigEndian(buf, 0, 4);
				}
				is.read(buf, 0, 4);
				int baseSize = readBigEndian(buf, 0, 4);
				loadProgress = 40;
				paintFrame();
				// background strips are stacked upwards from the bottom
				for (int n = 0; n < layerSizes.length; n++) {
					is.read(buf, 0, layerSizes[n]);
					Image part = Image.createImage(buf, 0, layerSizes[n]);
					layerY -= part.getHeight();
					backGraphics.drawImage(part, 0, layerY, Graphics.LEFT | Graphics.TOP);
					System.gc();
					loadProgress += 7;
					paintFrame();
				}
				is.read(buf, 0, baseSize);
				Image base = Image.createImage(buf, 0, baseSize);
				// The base image fills the top of the field down to where the strips begin.
				backGraphics.drawRegion(base, 0, 0, 176, layerY, Sprite.TRANS_NONE, 0, 0, Graphics.LEFT | Graphics.TOP);
				// Without overlays, the base image is used as the tile-piece source.
				if (overlaySizes.length == 0) {
					stageBuffer = base;
				} else {
					System.gc();
					// With overlays, a 240 by 252 source is built. The overlays are stacked upward
					// from y 252, then the composed field's top is copied 24 pixels higher to
					// match setTile's offset.
					stageBuffer = Image.createImage(240, 252);
					stageGraphics = stageBuffer.getGraphics();
					stageGraphics.fillRect(0, 0, 176, 164);
					for (int n = 0; n < overlaySizes.length; n++) {
						is.read(buf, 0, overlaySizes[n]);
						Image part = Image.createImage(buf, 0, overlaySizes[n]);
						overlayY -= part.getHeight();
						stageGraphics.drawImage(part, 0, overlayY, Graphics.LEFT | Graphics.TOP);
						System.gc();
						loadProgress += 7;
						paintFrame();
					}
					stageGraphics.drawRegion(backBuffer, 0, 0, 176, layerY, Sprite.TRANS_NONE, 0, -24, Graphics.LEFT | Graphics.TOP);
				}
				is.close();
				// The back buffer's colour is left set from levelColors for this style and
				// background set.
				backGraphics.setColor(levelColors[saveData[8] * 3 + gameVars[22]]);
			} catch (IOException ex) {}
		}


		/**
		 * Draws the bar below the playfield and widens the clip to include it, keeping the clip
		 * slots in step.
		 */
		private void drawSoftKeys(Graphics g) {
			Command cmd;
			int barH;
			int commandCount = commands.size();
			barH = TextRenderer.cellSize();
			g.setFont(hudFont);
			gameVars[56] = 0;
			gameVars[57] = 0;
			gameVars[58] = screenWidth;
			gameVars[66] = screenHeight + barH;
			g.setClip(0, 0, screenWidth, screenHeight + barH);
			g.setColor(0);
			g.fillRect(0, screenHeight, screenWidth, barH + 1);
			if (commandCount > 0) {
				int barY = screenHeight;
				g.setColor( 0xFF298CFF );
				cmd = (Command) commands.firstElement();

				TextRenderer.drawString(g, cmd.getLabel(), 1, barY, Graphics.LEFT | Graphics.TOP);
				if (commandCount > 1) {
					String text = ((Command) commands.lastElement()).getLabel();
					TextRenderer.drawString(g, text, screenWidth - (text.length() * TextRenderer.cellSize() + 1), barY, Graphics.LEFT | Graphics.TOP);
				}
			}
		}

		/**
		 * Runs only when the constructor found no language. It builds a menu of language names and
		 * keeps its own input and paint loop until one is chosen; the index is kept in
		 * saveData[7].
		 */
		void selectLanguage() {
			if (strings == null) {
				String availableLangs = getAppProperty("NAMCO-AVAILABLE-LANGUAGES");

				if (availableLangs == null) strings = new Strings("en");
				else {
					// language code followed by its display name
					String[] langTable = {"en", "ENGLISH", "de", "DEUTSCH", "es", "ESPA\u00d1OL", "fr", "FRAN\u00c7AIS", "it",
							"ITALIANO", "nl", "NEDERLANDS", "da", "DANSK", "zh", "\u4e2d\u6587", "ja",
							"\u65e5\u672c\u8a9e"};
					int langIndex = 0;
					int tableIndex = 0;
					// The available list is read as 3-character entries, two-letter codes each
					// followed by one separator. "en,de,fr" has length 8 and gives 8 / 3 + 1 = 3
					// codes.
					String[] codes = new String[availableLangs.length() / 3 + 1];
					MenuScreen.items[0] = new String[codes.length];
					for (langIndex = 0; langIndex < codes.length; langIndex++) {
						codes[langIndex] = availableLangs.substring(langIndex * 3, 2 + langIndex * 3);
						// Steps through code/name pairs until the code matches, then shows the
						// paired display name.
						for (tableIndex = 0; !langTable[tableIndex].equals(codes[langIndex]);) tableIndex += 2;
						MenuScreen.items[0][langIndex] = langTable[tableIndex + 1];
					}
					if (saveData[7] < codes.length) MenuScreen.selected = saveData[7];
					// Same edge-detect input as the main loop, because the main loop has not
					// started yet.
					while (strings == null) {
						gameVars[13] = getKeyStates() | gameVars[11];
						gameVars[12] = gameVars[13];
						gameVars[15] = (gameVars[12] ^ gameVars[14]) & gameVars[12];
						gameVars[14] = gameVars[12];
						if (MenuScreen.handleKeys(gameVars[15])) {
							if (saveData[7] != MenuScreen.selected) saveData[7] = (byte) MenuScreen.selected;
							strings = new Strings(codes[MenuScreen.selected]);
						}
						paintFrame();
					}
					MenuScreen.items[0] = null;
				}
			}
		}

		public void addCommand(Command cmd) {
			commands.addElement(cmd);
		}

		public void removeCommand(Command cmd) {
			commands.removeElement(cmd);
		}

		/**
		 * Removes all five commands, leaving the soft-key bar empty until a phase adds its own.
		 */
		public void clearCommands() {
			removeCommand(startCommand);
			removeCommand(selectCommand);
			removeCommand(backCommand);
			removeCommand(exitCommand);
			removeCommand(blankCommand);
		}
	}

}
