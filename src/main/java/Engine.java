import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/* The full-screen canvas: the frame loop, the keys and touches, the resources,
   the saved game and the screens (menus, the level, the pause menu). */
public final class Engine extends BaseCanvas implements Runnable {

	private static final int FRAME_MS = 40;

	// a touch that moves less than this is a tap, else a drag
	private static final int DRAG_DISTANCE = 10;

	private static final String SAVE_NAME = "save";

	private static final String[] localeCodes = { "en", "de", "es", "fr", "it" };

	// level file id of a laser standing on a cell: the cell's id plus this
	private static final int LASER_ID = 8192;

	private static Engine instance;

	private ScreenController controller;

	private MenuScreen menuScreen;

	private GameScreen gameScreen;

	private boolean menuShown;

	private boolean initialized;

	private Thread loop;

	private final Object frameLock = new Object();

	private int phase;

	// keys: bits of the key masks
	private int keysDown;

	private int pendingPressed;

	private int keysPressed;

	// touch: a tap at (tapX, tapY) or a drag in a direction, once a frame
	private int pressX, pressY;

	private int pendingX, pendingY, tapX, tapY;

	private boolean pendingTap, tapped;

	private int pendingDirection = -1;

	private int direction = -1;

	private int[][] touchKeys = new int[27][];

	// saved state
	private RecordWriter save = new RecordWriter();

	private int language = -1;

	// 0: all music (text 35), 1: menu music only (33), 2: off (34)
	private int soundOption;

	private int levelCount;

	private int[] bestMoves = new int[60];

	private String[] bestNames = new String[60];

	private String playerName = "";

	private int level;

	private int recordLevel = -1;

	private int music = -1;

	private IntObjectMap textBlocks = new IntObjectMap();

	private int textBlockCount;

	public Engine() {
		instance = this;
		clearRecords();
	}

	public static Engine getInstance() {
		return instance;
	}

	// ---------------------------------------------------------------------
	// MIDlet life

	public final boolean isInitialized() {
		return initialized;
	}

	public final void initialize() {
		ResourceLoader.instance = new ResourceLoader(GameResources.levelLayouts, GameResources.resourcePaths);
		SoundManager.instance = new SoundManager(ResourceLoader.instance);
		try {
			readSave();
		} catch (Exception e) {
		}
		load(GameConfig.commonTexts);
		load(GameConfig.backgroundAndFonts);
		load(GameConfig.introResources);
		controller = new ScreenController();
		if (language < 0) {
			controller.openIntro();
		} else {
			controller.openCredits();
			load(GameConfig.languageResources);
			controller.onLanguageLoaded();
		}
		initialized = true;
		resume();
	}

	// leaves the pause menu and plays on; also the MIDlet coming back
	public final void resume() {
		menuShown = false;
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
		updateMusic();
	}

	public final void pauseApp() {
		loop = null;
		SoundManager.instance.stopSound(music);
	}

	// the MIDlet ends: stop, drop the screens (nothing is painted after this) and save
	public final void shutdown() {
		synchronized (frameLock) {
			pauseApp();
			controller = null;
			gameScreen = null;
			menuShown = false;
		}
		writeSave();
	}

	public final void closeGame() {
		Game.getInstance().destroyApp(true);
	}

	public final void run() {
		Thread self = Thread.currentThread();
		long last = System.currentTimeMillis();
		while (loop == self) {
			long now = System.currentTimeMillis();
			synchronized (frameLock) {
				if (loop != self) {
					return;
				}
				update((int) (now - last));
			}
			last = now;
			if (loop != self) {
				return;
			}
			repaint();
			serviceRepaints();
			long rest = FRAME_MS - (System.currentTimeMillis() - now);
			if (phase != 1 && rest > 0) {
				try {
					Thread.sleep(rest);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void update(int delta) {
		synchronized (this) {
			keysPressed = pendingPressed;
			pendingPressed = 0;
			tapped = pendingTap;
			pendingTap = false;
			tapX = pendingX;
			tapY = pendingY;
			direction = pendingDirection;
			pendingDirection = -1;
		}
		if (menuShown) {
			menuScreen.update(delta);
		} else if (gameScreen != null) {
			gameScreen.handleInput(delta);
		} else {
			controller.handleInput(delta);
		}
	}

	protected final void paint(Graphics g) {
		synchronized (frameLock) {
			if (gameScreen != null) {
				gameScreen.paint(g);
			} else if (controller != null) {
				controller.paintScreen(g);
			}
			if (menuShown) {
				menuScreen.render(g);
			}
		}
	}

	// ScreenController's loading screen: 1 while the menus load (the loop does not wait), 2 after
	public final void setPhase(int phase) {
		this.phase = phase;
	}

	// ---------------------------------------------------------------------
	// Keys and touches

	private int keyMask(int keyCode) {
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM1 + 7);
		}
		if (keyCode == -6) {
			return 1;
		}
		if (keyCode == -7) {
			return 2;
		}
		switch (getGameAction(keyCode)) {
		case FIRE:
			return 4;
		case UP:
			return 8;
		case DOWN:
			return 16;
		case LEFT:
			return 32;
		case RIGHT:
			return 64;
		}
		return 0;
	}

	protected final void keyPressed(int keyCode) {
		int mask = keyMask(keyCode);
		synchronized (this) {
			pendingPressed |= mask;
			keysDown |= mask;
		}
	}

	protected final void keyReleased(int keyCode) {
		int mask = keyMask(keyCode);
		synchronized (this) {
			keysDown &= ~mask;
		}
	}

	protected final void pointerPressed(int x, int y) {
		pressX = x;
		pressY = y;
	}

	protected final void pointerReleased(int x, int y) {
		int dx = x - pressX;
		int dy = y - pressY;
		synchronized (this) {
			if (Math.abs(dx) < DRAG_DISTANCE && Math.abs(dy) < DRAG_DISTANCE) {
				pendingTap = true;
				pendingX = x;
				pendingY = y;
			} else if (Math.abs(dx) > Math.abs(dy)) {
				pendingDirection = dx < 0 ? 2 : 3;
			} else {
				pendingDirection = dy < 0 ? 0 : 1;
			}
		}
	}

	// a key of the mask went down this frame
	public final boolean isPressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	public final boolean isHeld(int mask) {
		return (keysDown & mask) != 0;
	}

	// the screen was tapped this frame
	public final boolean isTapped() {
		return tapped;
	}

	// this frame's tap lies in on-screen key i
	public final boolean isKeyTapped(int i) {
		return tapped && touchKeys[i] != null && Utilities.rectContains(tapX, tapY, touchKeys[i]);
	}

	public final boolean hasDirection() {
		return direction >= 0;
	}

	// the direction of this frame's drag: 0 up, 1 down, 2 left, 3 right
	public final int getDirection() {
		return direction;
	}

	public final void clearTouchKeys() {
		for (int i = 0; i < touchKeys.length; i++) {
			touchKeys[i] = null;
		}
	}

	public final void setTouchKey(int i, int[] rect) {
		touchKeys[i] = new int[] { rect[0], rect[1], rect[2], rect[3] };
	}

	// ---------------------------------------------------------------------
	// Resources

	private void load(int[] ids) {
		ResourceLoader.instance.start(ids, getLanguage());
		while (!ResourceLoader.instance.isDone()) {
			ResourceLoader.instance.step();
		}
	}

	// string id of string resource res
	public static String getString(int res, int id) {
		return ((String[]) ResourceLoader.instance.loaded[res])[id];
	}

	public static String getString(int id) {
		return getString(138, id);
	}

	// the common texts: 0 OK, then the language names
	public static String getLabel(int id) {
		return getString(139, id);
	}

	public static int[] getLanguageIds() {
		return GameResources.identityIndices;
	}

	public static String getLocaleCode() {
		return localeCodes[instance.language];
	}

	public static void drawImage(Graphics g, int id, int x, int y, int anchor) {
		g.drawImage(ResourceLoader.instance.getImage(id), x, y, anchor);
	}

	public static int getImageWidth(int id) {
		return ResourceLoader.instance.getImage(id).getWidth();
	}

	public static int getImageHeight(int id) {
		return ResourceLoader.instance.getImage(id).getHeight();
	}

	// the pictures of the pause menu's two records pages
	public final int getIconId() {
		return 9;
	}

	public final int getImageId() {
		return 8;
	}

	public static void openUrl(String url) {
		try {
			Game.getInstance().platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		}
	}

	// ---------------------------------------------------------------------
	// Wrapped text blocks

	public final int layoutText(String text, TextRenderer font, int width, String separator) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf(separator, start);
			String[] wrapped = Utilities.wrapText(text.substring(start, end < 0 ? text.length() : end), width, font);
			for (int i = 0; i < wrapped.length; i++) {
				lines.addElement(wrapped[i]);
			}
			if (end < 0) {
				break;
			}
			start = end + separator.length();
		}
		String[] block = new String[lines.size()];
		lines.copyInto(block);
		textBlocks.put(++textBlockCount, new Object[] { block, font });
		return textBlockCount;
	}

	// the height of a text block in pixels
	public final int getTextBlockHeight(int handle) {
		Object[] block = (Object[]) textBlocks.get(handle);
		return ((String[]) block[0]).length * ((TextRenderer) block[1]).getHeight();
	}

	public final void drawTextBlock(Graphics g, int handle, int x, int y, int anchor) {
		Object[] block = (Object[]) textBlocks.get(handle);
		String[] lines = (String[]) block[0];
		TextRenderer font = (TextRenderer) block[1];
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lines.length * font.getHeight() / 2;
		}
		for (int i = 0; i < lines.length; i++) {
			font.drawText(g, lines[i], x, y, (anchor & ~Graphics.VCENTER) | Graphics.TOP);
			y += font.getHeight();
		}
	}

	// frees a text block; -1 is none
	public final void freeTextBlock(int handle) {
		if (handle != -1) {
			textBlocks.put(handle, null);
		}
	}

	// ---------------------------------------------------------------------
	// Languages

	// the chosen language, English before the first choice
	public final int getLanguage() {
		return language < 0 ? 0 : language;
	}

	public final void setLanguage(int i) {
		if (language >= 0) {
			ResourceLoader.instance.release(GameConfig.languageResources, language);
		}
		language = i;
		writeSave();
		load(GameConfig.languageResources);
		controller.onLanguageLoaded();
	}

	// ---------------------------------------------------------------------
	// Sound

	// the answer to the start question "sound?"
	public final void setSoundOn(boolean on) {
		soundOption = on ? 0 : 2;
		writeSave();
	}

	// the next value of the options page's sound setting
	public final void nextSoundOption() {
		soundOption = (soundOption + 1) % 3;
		writeSave();
		updateMusic();
	}

	public final boolean isAllMusicOn() {
		return soundOption == 0;
	}

	public final boolean isMenuMusicOnly() {
		return soundOption == 1;
	}

	// the next volume step
	public static void nextVolume() {
		SoundManager.instance.setVolume(SoundManager.instance.volume % 100 + 20);
		instance.writeSave();
	}

	// plays music resource id, looping
	public final void playMusic(int id) {
		if (id != music) {
			SoundManager.instance.stopSound(music);
			music = id;
		}
		updateMusic();
	}

	private void updateMusic() {
		SoundManager sounds = SoundManager.instance;
		if (music < 0 || soundOption == 2 || soundOption == 1 && music != 136) {
			sounds.stopSound(music);
			return;
		}
		for (int i = 0; i < sounds.players.length; i++) {
			if (sounds.soundIds[i] == music && sounds.players[i] != null
					&& sounds.players[i].getState() == Player.STARTED) {
				return;
			}
		}
		sounds.playSound(music, 1, 0, false);
	}

	// ---------------------------------------------------------------------
	// Screens

	public final GameScreen getGameScreen() {
		return gameScreen;
	}

	// the pause menu over the level
	public final void showPauseMenu() {
		menuShown = true;
		menuScreen.show();
	}

	// the exit: the outro picture, whose OK ends the MIDlet
	public final void showOutro() {
		menuScreen = new MenuScreen();
		menuShown = true;
		menuScreen.showPicture(48);
	}

	// leaves the level for the main menu
	public final void leaveLevel() {
		endLevel();
		controller.showResult(true, false, false);
	}

	// restarts the level
	public final void restartLevel() {
		endLevel();
		selectLevel(level);
	}

	// "No" to leaving the level: the level stays as it is and the pause menu comes back
	public final void stayInLevel() {
	}

	private void endLevel() {
		ResourceLoader.instance.release(GameConfig.levelResources, language);
		gameScreen = null;
		menuShown = false;
	}

	// ---------------------------------------------------------------------
	// Levels

	public final int getLevelCount() {
		return levelCount;
	}

	public final int getLevel() {
		return level;
	}

	// plays the first unsolved level
	public final void continueGame() {
		selectLevel(Math.min(levelCount + 1, 60));
	}

	public final void selectLevel(int n) {
		level = n;
		load(GameConfig.levelResources);
		menuScreen = new MenuScreen();
		gameScreen = new GameScreen();
		try {
			readLevel(n);
		} catch (Exception e) {
			throw new RuntimeException("level " + n + ": " + e);
		}
		gameScreen.handleEvent(8, 0);
	}

	/*
	 * A level file: the number of layers; for each layer "columns rows" and a
	 * row of characters per tile row ('.' none, '#' floor, 'S' start, 'G' goal,
	 * 'F' fragile, 'B'/'b' bridge shown/hidden, 'H'/'O' heavy/soft switch,
	 * 'T' teleport, 'M'/'X' mirror/ghost spawner); then a line per element:
	 * "H|O x y layer (tx ty tl)..." the cells a switch toggles, "T x y layer tx ty tl",
	 * "M|X x y layer tx ty tl" the target cells, "L x y layer mode on|off" a laser.
	 */
	private void readLevel(int n) throws Exception {
		String path = GameResources.resourcePaths[GameResources.levelLayouts[53 + n][5][1]];
		InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
		int layers = Integer.parseInt(Utilities.readLine(in).trim());
		gameScreen.layerSizes = new int[layers][2];
		String[][] rows = new String[layers][];
		for (int l = 0; l < layers; l++) {
			String[] size = Utilities.splitWords(Utilities.readLine(in));
			gameScreen.layerSizes[l][0] = Integer.parseInt(size[0]);
			gameScreen.layerSizes[l][1] = Integer.parseInt(size[1]);
			rows[l] = new String[gameScreen.layerSizes[l][1]];
			for (int y = 0; y < rows[l].length; y++) {
				rows[l][y] = Utilities.readLine(in);
			}
		}
		Vector elements = new Vector();
		String line;
		while ((line = Utilities.readLine(in)) != null) {
			if (line.trim().length() > 0) {
				elements.addElement(Utilities.splitWords(line));
			}
		}
		in.close();

		AnimationData tiles = ResourceLoader.instance.getFrameSet(37);
		for (int l = 0; l < layers; l++) {
			for (int y = 0; y < rows[l].length; y++) {
				for (int x = 0; x < rows[l][y].length(); x++) {
					char c = rows[l][y].charAt(x);
					if (c == '.') {
						continue;
					}
					String[] e = findElement(elements, c, x, y, l);
					Command tile;
					if (c == 'S' || c == 'G' || c == '#' || c == 'F') {
						tile = Command.spawn(tiles, "SG#F".indexOf(c), l);
					} else if (c == 'B' || c == 'b') {
						tile = Command.spawnBridge(tiles, l, c == 'B');
					} else if (c == 'H' || c == 'O') {
						short[] ids = new short[(e.length - 4) / 3];
						for (int i = 0; i < ids.length; i++) {
							ids[i] = (short) elementId(elements, number(e, 4 + 3 * i), number(e, 5 + 3 * i), number(e, 6 + 3 * i));
						}
						tile = Command.spawnSwitch(tiles, l, c == 'H' ? 0 : 1, ids, true);
					} else if (c == 'T') {
						tile = Command.spawnTeleport(tiles, l, targetCell(e), (byte) number(e, 6), true);
					} else {
						tile = Command.spawnSpawner(tiles, l, c == 'M' ? 0 : 1, targetCell(e), (byte) number(e, 6), true);
					}
					tile.setPosition(x, y);
					tile.elementId = elementId(null, x, y, l);
					gameScreen.addActor(tile);
				}
			}
		}
		for (int i = 0; i < elements.size(); i++) {
			String[] e = (String[]) elements.elementAt(i);
			if (e[0].equals("L")) {
				int x = number(e, 1), y = number(e, 2), l = number(e, 3);
				SubMenu laser = new SubMenu(tiles, l, number(e, 4), e[5].equals("on"));
				laser.setPosition(x, y);
				laser.elementId = elementId(elements, x, y, l);
				gameScreen.addActor(laser);
				gameScreen.findActorAt(x, y, l).target = laser;
			}
		}
	}

	private static String[] findElement(Vector elements, char kind, int x, int y, int layer) {
		for (int i = 0; i < elements.size(); i++) {
			String[] e = (String[]) elements.elementAt(i);
			if (e[0].charAt(0) == kind && number(e, 1) == x && number(e, 2) == y && number(e, 3) == layer) {
				return e;
			}
		}
		return null;
	}

	// the id of the element on a cell: the laser standing there, else the tile
	private static int elementId(Vector elements, int x, int y, int layer) {
		int id = layer * 4096 + y * 64 + x;
		if (elements != null && findElement(elements, 'L', x, y, layer) != null) {
			id += LASER_ID;
		}
		return id;
	}

	private int targetCell(String[] e) {
		return number(e, 5) * gameScreen.layerSizes[number(e, 6)][0] + number(e, 4);
	}

	private static int number(String[] e, int i) {
		return Integer.parseInt(e[i]);
	}

	// ---------------------------------------------------------------------
	// Progress and records

	// reads the saved game from the record store
	public final void readSave() throws Exception {
		save.recordStore = RecordStore.openRecordStore(SAVE_NAME, true);
		try {
			if (save.recordStore.getNumRecords() == 0) {
				return;
			}
			save.inBuffer = new ByteArrayInputStream(save.recordStore.getRecord(1));
			save.dataIn = new DataInputStream(save.inBuffer);
			language = save.dataIn.readInt();
			soundOption = save.dataIn.readInt();
			SoundManager.instance.setVolume(save.dataIn.readInt());
			levelCount = save.dataIn.readInt();
			playerName = save.dataIn.readUTF();
			for (int i = 0; i < bestMoves.length; i++) {
				bestMoves[i] = save.dataIn.readInt();
				bestNames[i] = save.dataIn.readUTF();
			}
		} finally {
			save.recordStore.closeRecordStore();
		}
	}

	private void writeSave() {
		try {
			DataOutputStream out = save.getDataOutput();
			save.buffer.reset();
			out.writeInt(language);
			out.writeInt(soundOption);
			out.writeInt(SoundManager.instance.volume);
			out.writeInt(levelCount);
			out.writeUTF(playerName);
			for (int i = 0; i < bestMoves.length; i++) {
				out.writeInt(bestMoves[i]);
				out.writeUTF(bestNames[i]);
			}
			byte[] data = save.buffer.toByteArray();
			save.recordStore = RecordStore.openRecordStore(SAVE_NAME, true);
			try {
				if (save.recordStore.getNumRecords() == 0) {
					save.recordStore.addRecord(data, 0, data.length);
				} else {
					save.recordStore.setRecord(1, data, 0, data.length);
				}
			} finally {
				save.recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private void clearRecords() {
		for (int i = 0; i < bestMoves.length; i++) {
			bestMoves[i] = GameConfig.noRecord;
			bestNames[i] = "";
		}
	}

	// the level is solved in the given moves
	public final void submitScore(int moves) {
		endLevel();
		boolean record = moves < bestMoves[level - 1];
		if (record) {
			bestMoves[level - 1] = moves;
			bestNames[level - 1] = playerName;
			recordLevel = level - 1;
		}
		if (level > levelCount) {
			levelCount = level;
		}
		writeSave();
		controller.showResult(false, record, level == 60);
	}

	public final String getPlayerName() {
		return playerName;
	}

	public final void saveName(String name) {
		playerName = name;
		if (recordLevel >= 0) {
			bestNames[recordLevel] = name;
			recordLevel = -1;
		}
		writeSave();
	}

	// the records table: level, moves, name
	public final String getRecordsText() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < bestMoves.length; i++) {
			text.append(i + 1).append(" \\t ");
			if (bestMoves[i] == GameConfig.noRecord) {
				text.append("- \\t -");
			} else {
				text.append(bestMoves[i]).append(" \\t ").append(bestNames[i]);
			}
			text.append(" \\n ");
		}
		return text.toString();
	}

	// the second records page: levels solved and their moves
	public final String getTotalsText() {
		int total = 0;
		for (int i = 0; i < bestMoves.length; i++) {
			if (bestMoves[i] != GameConfig.noRecord) {
				total += bestMoves[i];
			}
		}
		return getString(31) + " " + levelCount + " \\n " + getString(32) + " " + total;
	}

	// resets the records
	public final void resetRecords() {
		clearRecords();
		writeSave();
	}

	// resets the whole game: progress, records and name
	public final void resetGame() {
		clearRecords();
		levelCount = 0;
		playerName = "";
		writeSave();
	}

	// the key sequences: every level open, one more, back to the first
	public final void unlockAllLevels() {
		levelCount = Math.max(levelCount, 59);
		writeSave();
	}

	public final void unlockNextLevel() {
		levelCount = Math.min(levelCount + 1, 60);
		writeSave();
	}

	public final void lockLevels() {
		levelCount = 0;
		writeSave();
	}
}
