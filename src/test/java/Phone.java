import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/* Runs the game in MicroEmulator's headless phone, in this JVM, and plays it through its keys and touches. */
final class Phone {

	/**
	 * Raw key codes handed to Engine.keyPressed. MIDP's Canvas has no constants for the two soft
	 * keys, so all seven are written out here.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private Phone() {
	}

	/* Starts the MIDlet with a fresh memory record store and the descriptor's More games properties. */
	static Engine start(boolean moreGames, boolean dynamic, boolean closeApp) throws Exception {
		// A MIDlet left running by an earlier test is destroyed first, so only the new one can
		// meet the wait below.
		stop();
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// MIDlet-Version is what the about page shows; MenuTest expects "1.0.16".
		out.write("MIDlet-1: Roll the Block, /icon.png, Game\nMIDlet-Name: Roll the Block\nMIDlet-Version: 1.0.16\n"
				+ "MoreGames-Enabled: " + moreGames + "\nMoreGames-Dynamic: " + dynamic
				+ "\nMoreGames-CloseAppAfterOpeningBrowser: " + closeApp + "\n");
		out.close();
		// "--rms memory" gives each start an empty record store. "--usesystemclassloader" loads
		// the game in this class loader, so the static Engine and Game read here are the running
		// ones.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(), "Game" });
		// Both conditions are needed: input sent before the loop exists is never consumed, and
		// frameDone would time out.
		waitFor(new Check() {
			public boolean holds() throws Exception {
				return Engine.getInstance().isInitialized() && field(Engine.getInstance(), "loop") != null;
			}
		});
		return Engine.getInstance();
	}

	static Engine start() throws Exception {
		return start(true, false, false);
	}

	/* Ends the MIDlet and starts it again in the same phone (same record store). */
	static Engine restart() throws Exception {
		// The same emulator is kept, so the memory record store and what the game saved in it
		// survive.
		Game.getInstance().destroyApp(true);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor(new Check() {
			public boolean holds() throws Exception {
				return Engine.getInstance().isInitialized() && field(Engine.getInstance(), "loop") != null;
			}
		});
		return Engine.getInstance();
	}

	static void stop() throws Exception {
		// Skipped once the game has set its destroyed flag, as happens after the exit tests.
		if (Game.getInstance() != null && !((Boolean) field(Game.getInstance(), "destroyed")).booleanValue()) {
			Game.getInstance().destroyApp(true);
		}
	}

	/* From the first start to the main menu in the given language (0 en .. 4 it), sound off. */
	static Engine toMainMenu(int language) throws Exception {
		Engine engine = start();
		// The language list opens on entry 0, so n DOWN presses pick language n.
		for (int i = 0; i < language; i++) {
			press(DOWN);
		}
		press(FIRE);
		// State 15 is the splash, and FIRE is repeated until it gives way. The right soft key then
		// answers the sound question with No, so the music stays off.
		while (menuState() == 15) {
			press(FIRE);
		}
		press(RIGHT_SOFT);
		waitForMenu(0);
		return engine;
	}

	static void press(int key) throws Exception {
		call("keyPressed", key);
		call("keyReleased", key);
		frameDone();
	}

	static void hold(int key, int millis) throws Exception {
		// The sleep keeps the key down across many frames, which is what the key-repeat test
		// relies on.
		call("keyPressed", key);
		Thread.sleep(millis);
		call("keyReleased", key);
		frameDone();
	}

	static void tap(int x, int y) throws Exception {
		drag(x, y, x, y);
	}

	static void drag(int x, int y, int toX, int toY) throws Exception {
		// getDeclaredMethod finds only methods that Engine declares itself, so Engine must
		// override these two, and keyPressed and keyReleased as well.
		Method pressed = Engine.class.getDeclaredMethod("pointerPressed", new Class[] { int.class, int.class });
		Method released = Engine.class.getDeclaredMethod("pointerReleased", new Class[] { int.class, int.class });
		pressed.invoke(Engine.getInstance(), new Object[] { Integer.valueOf(x), Integer.valueOf(y) });
		released.invoke(Engine.getInstance(), new Object[] { Integer.valueOf(toX), Integer.valueOf(toY) });
		frameDone();
	}

	/* Taps the middle of a ViewItem. */
	static void tap(ViewItem item) throws Exception {
		// Bounds are x, y, width, height: {10, 20, 40, 16} is tapped at (30, 28).
		int[] r = item.getBounds();
		tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
	}

	private static void call(String name, int key) throws Exception {
		Method m = Engine.class.getDeclaredMethod(name, new Class[] { int.class });
		m.invoke(Engine.getInstance(), new Object[] { Integer.valueOf(key) });
	}

	/* Waits until the loop has taken this input and finished the frame that used it. */
	private static void frameDone() throws Exception {
		waitFor(new Check() {
			public boolean holds() throws Exception {
				Engine e = Engine.getInstance();
				return ((Integer) field(e, "pendingPressed")).intValue() == 0
						&& !((Boolean) field(e, "pendingTap")).booleanValue()
						&& ((Integer) field(e, "pendingDirection")).intValue() == -1;
			}
		});
		synchronized (field(Engine.getInstance(), "frameLock")) {
		}
	}

	static ScreenController controller() throws Exception {
		return (ScreenController) field(Engine.getInstance(), "controller");
	}

	static int menuState() throws Exception {
		return ((Integer) field(controller(), "state")).intValue();
	}

	/**
	 * A level that is still open does not count, even if the state already matches. The empty lock
	 * block then lets the current frame end.
	 */
	static void waitForMenu(final int state) throws Exception {
		waitFor(new Check() {
			public boolean holds() throws Exception {
				return menuState() == state && Engine.getInstance().getGameScreen() == null;
			}
		});
		synchronized (field(Engine.getInstance(), "frameLock")) {
		}
	}

	static ViewItem widget(int group, int i) throws Exception {
		return ((ViewItem[][]) field(controller(), "widgets"))[group][i];
	}

	static String text(ViewItem item) throws Exception {
		return (String) field(item, "text");
	}

	/* The selected entry of the active menu. */
	static int selected() throws Exception {
		return ((Integer) field(controller(), "selectedIndex")).intValue();
	}

	// ------------------------------------------------------------------ levels

	static GameScreen level() {
		return Engine.getInstance().getGameScreen();
	}

	static PlayScreen piece(int i) {
		return level().pieces[i];
	}

	static int pieceState(int i) throws Exception {
		return ((Integer) field(piece(i), "state")).intValue();
	}

	/* Waits until the level is ready for the next key (or has ended), seen between two frames. */
	static void waitIdle() throws Exception {
		waitFor(new Check() {
			public boolean holds() throws Exception {
				// Read under frameLock so that every field comes from the same frame. Piece 1 is
				// checked only while it is active.
				synchronized (field(Engine.getInstance(), "frameLock")) {
					GameScreen g = level();
					return g == null || g.state == 1 && !g.swapPending && g.levelDepth == 0
							&& pieceState(g.selectedIndex) == 0 && (!piece(1).isActive() || pieceState(1) == 0);
				}
			}
		});
	}

	/* Plays keys U D L R (roll) and S (swap blocks), each once the level is ready for it. */
	static void play(String moves) throws Exception {
		for (int i = 0; i < moves.length(); i++) {
			waitIdle();
			// A letter outside "UDLRS" gives index -1 and throws ArrayIndexOutOfBoundsException.
			press(new int[] { UP, DOWN, LEFT, RIGHT, LEFT_SOFT }["UDLRS".indexOf(moves.charAt(i))]);
		}
		waitIdle();
	}

	/* In level 1: played to its goal, the record named "A", then back to the main menu. */
	static void finishLevelOneAsA() throws Exception {
		play(LevelTest.LEVEL_ONE);
		waitForMenu(12);
		press(UP);
		press(FIRE);
		waitForMenu(1);
		press(RIGHT_SOFT);
		waitForMenu(0);
	}

	/* From the main menu: the key sequence that opens every level, then level n from the level picker. */
	static GameScreen startLevel(int n) throws Exception {
		// This is the sequence that MenuTest shows raising the level count to 59.
		int[] sequence = { UP, DOWN, LEFT, RIGHT, UP, DOWN, LEFT, RIGHT };
		for (int i = 0; i < sequence.length; i++) {
			press(sequence[i]);
		}
		press(FIRE);
		waitForMenu(1);
		while (((Integer) field(controller(), "pickerValue")).intValue() != n) {
			press(UP);
		}
		press(FIRE);
		waitIdle();
		return level();
	}

	// ------------------------------------------------------------------ plumbing

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(Check check) throws Exception {
		// Gives up after 20 seconds, polling every 5 ms; the AssertionError fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(5);
		}
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees one class only, so superclasses are searched too. A subclass field
		// hides one of the same name higher up.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
