/*
 * Tests the pause menu over a running level. The pause menu is a MenuScreen kept in the engine's
 * menuScreen field, with its own currentState and a menuShown flag. Each test reaches level 1
 * through Phone.startLevel, pauses with the right soft key or a tap, and checks continue, restart,
 * help, records, options and leaving the level. The last test pauses and resumes the MIDlet
 * through MIDletBridge and checks that the loop stops and the level is kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/* Jobs 8 and 15: the pause menu over a level, and the MIDlet paused and resumed. */
public class PauseMenuTest {

	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	private static MenuScreen pauseMenu() throws Exception {
		return (MenuScreen) Phone.field(Engine.getInstance(), "menuScreen");
	}

	private static int pauseState() throws Exception {
		return ((Integer) Phone.field(pauseMenu(), "currentState")).intValue();
	}

	private static boolean shown() throws Exception {
		return ((Boolean) Phone.field(Engine.getInstance(), "menuShown")).booleanValue();
	}

	/* Level 1 with one move made, then the pause menu. */
	private static GameScreen pausedLevel() throws Exception {
		// One roll makes the score 1, and the right soft key then opens the pause menu in state
		// 10.
		Phone.toMainMenu(0);
		GameScreen level = Phone.startLevel(1);
		Phone.play("R");
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(shown());
		assertEquals(10, pauseState());
		return level;
	}

	@Test
	public void continueReturnsToTheLevelAsItWas() throws Exception {
		GameScreen level = pausedLevel();
		// DOWN then UP returns the highlight to entry 0, which continues the level. The score
		// stays at 1, and the next roll makes it 2.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertFalse(shown());
		assertEquals(1, level.score);
		Phone.play("R");
		assertEquals(2, level.score);
	}

	@Test
	public void restartAsksAndStartsTheLevelAgain() throws Exception {
		GameScreen level = pausedLevel();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Entry 1 asks before restarting (state 14). After answering no, the highlight is still on
		// entry 1, so FIRE asks again and FIRE confirms. waitIdle lets the new GameScreen become
		// ready at score 0.
		assertEquals(14, pauseState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("No keeps the level", 10, pauseState());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertFalse(shown());
		Phone.waitIdle();
		assertTrue(level != Phone.level());
		assertEquals(0, Phone.level().score);
		assertEquals(1, Engine.getInstance().getLevel());
	}

	@Test
	public void helpRecordsAndOptionsOpenFromThePauseMenu() throws Exception {
		pausedLevel();
		// Two DOWN presses open help (state 22). After going back, the highlight stays on 2, so
		// one DOWN reaches the records (state 23).
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(22, pauseState());
		TextScreen help = (TextScreen) Phone.field(pauseMenu(), "helpPanel");
		Phone.press(Phone.DOWN);
		assertTrue(((Integer) Phone.field(help, "scrollOffset")).intValue() < 0);
		Phone.press(Phone.RIGHT_SOFT);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(23, pauseState());
		String[][] cells = (String[][]) Phone.field(Phone.field(pauseMenu(), "recordsPanel"), "cells");
		assertEquals("1", cells[0][0]);
		// Level 1 shows "-" because nothing has been finished in this fresh game. Here FIRE, not
		// the left soft key, turns to the totals.
		assertEquals("-", cells[0][1]);
		Phone.press(Phone.FIRE);
		assertEquals(24, pauseState());
		cells = (String[][]) Phone.field(Phone.field(pauseMenu(), "totalsPanel"), "cells");
		// Phone.startLevel's sequence set the level count to 59, and the first totals row shows
		// that count.
		assertEquals(Engine.getString(31) + " 59", cells[0][0]);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(23, pauseState());
		Phone.press(Phone.RIGHT_SOFT);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(21, pauseState());
		// Group 16 of the pause menu's items holds the options entries. Index 8 is the sound
		// entry, and because it is highlighted first, FIRE changes it from off to all music.
		ViewItem sound = ((ViewItem[][]) Phone.field(pauseMenu(), "items"))[16][8];
		assertEquals(Engine.getString(34), Phone.text(sound));
		Phone.press(Phone.FIRE);
		assertEquals(Engine.getString(35), Phone.text(sound));
		assertTrue(Engine.getInstance().isAllMusicOn());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(10, pauseState());
	}

	@Test
	public void tappingTheMenuPictureOpensThePauseMenu() throws Exception {
		Phone.toMainMenu(0);
		GameScreen level = Phone.startLevel(1);
		// A tap at (10, 100), away from the centre soft key, leaves the pause menu hidden.
		Phone.tap(10, 100);
		assertFalse(shown());
		Phone.tap(level.centerSoftKey);
		assertTrue(shown());
		assertEquals(10, pauseState());
		// Items group 6, index 8 is the first pause entry, continue, so tapping it hides the menu.
		Phone.tap(((ViewItem[][]) Phone.field(pauseMenu(), "items"))[6][8]);
		assertFalse(shown());
	}

	@Test
	public void backAsksToLeaveTheLevelForTheMainMenu() throws Exception {
		GameScreen level = pausedLevel();
		// The right soft key in state 10 asks whether to leave (state 11). No keeps the same
		// GameScreen, while yes drops it and shows the main menu.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(11, pauseState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("No keeps the level", 10, pauseState());
		assertEquals(level, Phone.level());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.FIRE);
		assertFalse(shown());
		assertNull(Phone.level());
		assertEquals(0, Phone.menuState());
	}

	@Test
	public void pausedMidletStopsItsLoopAndPlaysOnWhereItWas() throws Exception {
		Phone.toMainMenu(0);
		GameScreen level = Phone.startLevel(1);
		Phone.play("R");
		int x = Phone.piece(0).getX();
		// pauseApp clears the engine's loop and startApp creates a new one. The level, the piece's
		// x position and the score carry over, so the next roll makes the score 2.
		MIDletBridge.getMIDletAccess(Game.getInstance()).pauseApp();
		assertNull(Phone.field(Engine.getInstance(), "loop"));
		MIDletBridge.getMIDletAccess(Game.getInstance()).startApp();
		assertNotNull(Phone.field(Engine.getInstance(), "loop"));
		assertEquals(level, Phone.level());
		assertEquals(x, Phone.piece(0).getX());
		Phone.play("R");
		assertEquals(2, level.score);
	}
}
