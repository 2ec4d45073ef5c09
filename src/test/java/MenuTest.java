/*
 * Tests the main menu by driving it through Phone, which sends key and pointer events into the
 * Engine and waits for the frame that handles them. The tests then read the controller's fields by
 * reflection to check the highlighted entry, the menu state and the contents of each panel. Each
 * test begins at the main menu through Phone.toMainMenu. tearDown destroys the MIDlet, and
 * Phone.start stops any running one, so every test starts on a fresh memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/* Jobs 3, 9, 12 and 13: the menus' keys and touches, help, about and records, the exit, the key sequences. */
public class MenuTest {

	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	@Test
	public void keysMoveTheHighlightAndSelect() throws Exception {
		// Language 0 needs no DOWN presses, and toMainMenu answers the sound question with the
		// right soft key.
		Phone.toMainMenu(0);
		assertEquals(0, Phone.selected());
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.selected());
		// Number keys act as arrows. KEY_NUM8 moves the highlight from 1 to 2, then KEY_NUM2 and
		// UP take it from 2 to 1 and then to 0.
		Phone.press(Canvas.KEY_NUM8);
		assertEquals(2, Phone.selected());
		Phone.press(Canvas.KEY_NUM2);
		Phone.press(Phone.UP);
		assertEquals(0, Phone.selected());
		Phone.press(Phone.UP);
		// Wrapping from 0 to 6 shows that the last main menu entry has index 6 in this setup.
		assertEquals("the highlight wraps", 6, Phone.selected());

		// Four UP presses take the highlight from 6 to 2, which is the Help entry.
		// helpScrollsWithItsEightPictures reaches the same entry with two DOWN presses.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals("Help", 8, Phone.menuState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.menuState());
		// The back key keeps the highlight on entry 2, so KEY_NUM5 reopens help, acting like FIRE.
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(8, Phone.menuState());
		Phone.press(Phone.RIGHT_SOFT);
		// After going back, DOWN moves the highlight to entry 3, and the left soft key selects it
		// just as FIRE would.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("About", 9, Phone.menuState());
	}

	@Test
	public void aHeldKeyRepeats() throws Exception {
		Phone.toMainMenu(0);
		// One press moves the highlight one step. Reaching at least 3 while the key is held for
		// 1300 ms shows that the engine repeats the key until it is released.
		Phone.hold(Phone.DOWN, 1300);
		assertTrue(Phone.selected() >= 3);
	}

	@Test
	public void menuEntriesAndSoftKeysAnswerTouches() throws Exception {
		Phone.toMainMenu(0);
		// The first tap on an entry only moves the highlight to it, here entry 2. A second tap on
		// the highlighted entry opens it.
		Phone.tap(Phone.widget(0, 10));
		assertEquals(2, Phone.selected());
		assertEquals(0, Phone.menuState());
		Phone.tap(Phone.widget(0, 10));
		assertEquals(8, Phone.menuState());
		// Group 2 holds the help page's widgets, and its index 3 is the back soft key. Index 3 of
		// group 0 is the main menu's right soft key, which leads to state 3, as the next test also
		// shows.
		Phone.tap(Phone.widget(2, 3));
		assertEquals(0, Phone.menuState());
		Phone.tap(Phone.widget(0, 3));
		assertEquals(3, Phone.menuState());
	}

	@Test
	public void softKeyLabelsMatchWhatTheKeysDo() throws Exception {
		Phone.toMainMenu(0);
		// Labels are compared with Engine.getString, so the check holds for whichever language was
		// chosen. In these groups, index 2 is the left label and index 3 the right label.
		assertEquals(Engine.getString(11), Phone.text(Phone.widget(0, 2)));
		assertEquals(Engine.getString(39), Phone.text(Phone.widget(0, 3)));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, Phone.menuState());
		assertEquals(Engine.getString(9), Phone.text(Phone.widget(8, 2)));
		assertEquals(Engine.getString(10), Phone.text(Phone.widget(8, 3)));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.menuState());
	}

	@Test
	public void helpScrollsWithItsEightPictures() throws Exception {
		Phone.toMainMenu(0);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(8, Phone.menuState());
		// The help panel belongs to the controller, and scrollOffset turns negative as the text
		// scrolls down.
		TextScreen help = (TextScreen) Phone.field(Phone.controller(), "helpPanel");
		assertEquals(8, ((Integer) Phone.field(help, "imageCount")).intValue());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		int offset = ((Integer) Phone.field(help, "scrollOffset")).intValue();
		assertTrue(offset < 0);
		Phone.press(Phone.UP);
		assertTrue(((Integer) Phone.field(help, "scrollOffset")).intValue() > offset);
	}

	@Test
	public void aboutShowsItsTextAndVersion() throws Exception {
		Phone.toMainMenu(0);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(9, Phone.menuState());
		// The version shown matches the MIDlet-Version that Phone.start writes into the
		// descriptor.
		assertEquals("1.0.16", Phone.text(Phone.widget(3, 22)));
		String[][] cells = (String[][]) Phone.field(Phone.field(Phone.controller(), "aboutPanel"), "cells");
		assertEquals("Roll", cells[0][0].substring(0, 4));
	}

	@Test
	public void recordsShowTheTableAndASecondPage() throws Exception {
		Phone.toMainMenu(0);
		// FIRE on entry 0 opens the level picker in state 1, and the second FIRE starts level 1,
		// which finishLevelOneAsA then plays.
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(1);
		Phone.press(Phone.FIRE);
		Phone.finishLevelOneAsA();
		// Three UP presses from 0 wrap through 6 and 5 to entry 4, which opens the records table.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(6, Phone.menuState());
		String[][] cells = (String[][]) Phone.field(Phone.field(Phone.controller(), "recordsPanel"), "cells");
		// Row 0 is level 1 with its result 6. Row 1, which has not been played, shows "-", and the
		// table runs to row 59, numbered "60".
		assertEquals("1", cells[0][0]);
		assertEquals("6", cells[0][1]);
		assertEquals("-", cells[1][1]);
		assertEquals("60", cells[59][0]);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(7, Phone.menuState());
		cells = (String[][]) Phone.field(Phone.field(Phone.controller(), "totalsPanel"), "cells");
		// Each totals row is a localized label followed by a number. After one finished level
		// scored 6, the rows read 1 and 6.
		assertEquals(Engine.getString(31) + " 1", cells[0][0]);
		assertEquals(Engine.getString(32) + " 6", cells[1][0]);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(6, Phone.menuState());
	}

	@Test
	public void exitAsksThenShowsTheOutroPictureAndEnds() throws Exception {
		Phone.toMainMenu(0);
		// Confirming the exit question swaps in a MenuScreen in state 25 showing picture 48, while
		// the MIDlet is not yet destroyed. One more FIRE ends it and clears the engine's loop.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.FIRE);
		MenuScreen outro = (MenuScreen) Phone.field(Engine.getInstance(), "menuScreen");
		assertNotNull(outro);
		assertEquals(25, ((Integer) Phone.field(outro, "currentState")).intValue());
		assertEquals(48, ((Integer) Phone.field(outro, "pictureId")).intValue());
		assertFalse(((Boolean) Phone.field(Game.getInstance(), "destroyed")).booleanValue());
		Phone.press(Phone.FIRE);
		assertTrue(((Boolean) Phone.field(Game.getInstance(), "destroyed")).booleanValue());
		assertEquals(null, Phone.field(Engine.getInstance(), "loop"));
	}

	@Test
	public void keySequencesChangeTheLevelProgress() throws Exception {
		Engine engine = Phone.toMainMenu(0);
		// The open sequence is the one Phone.startLevel uses. On a fresh game, oneMore raises the
		// level count from 0 to 1, open raises it to 59, and lock sets it back to 0.
		int[] open = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT };
		int[] oneMore = { Phone.RIGHT, Phone.LEFT, Phone.DOWN, Phone.UP, Phone.RIGHT, Phone.LEFT, Phone.DOWN, Phone.UP };
		int[] lock = { Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT,
				Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT };
		pressAll(oneMore);
		assertEquals(1, engine.getLevelCount());
		Phone.press(Phone.LEFT);
		pressAll(open);
		assertEquals(59, engine.getLevelCount());
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(1);
		// The picker offers one level past the count: a count of 59 shows "60", and a count of 0
		// shows "1".
		assertEquals("60", Phone.text(Phone.widget(1, 23)));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMenu(0);
		pressAll(lock);
		assertEquals(0, engine.getLevelCount());
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(1);
		assertEquals("1", Phone.text(Phone.widget(1, 23)));
	}

	/**
	 * Each key waits for its frame inside Phone.press, so the sequence arrives in order.
	 */
	private static void pressAll(int[] keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
		}
	}
}
