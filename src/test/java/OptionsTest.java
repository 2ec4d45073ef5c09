/*
 * Tests the options page (state 2), which is opened from the main menu. It covers the sound cycle,
 * volume steps, the two confirmed resets and changing the language, and checks through
 * Phone.restart that level count, name, records, sound, volume and language survive a restart in
 * the same record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/* Jobs 10 and 14: the options page, and the saved state after a restart of the MIDlet. */
public class OptionsTest {

	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	private static void openOptions() throws Exception {
		// Two UP presses from entry 0 wrap through 6 to entry 5, which opens options.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.menuState());
	}

	/* Selects entry i of the options page. */
	private static void choose(int i) throws Exception {
		// This relies on DOWN wrapping, and i must be a real entry index, or the loop never ends.
		while (Phone.selected() != i) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	@Test
	public void soundSettingCyclesThroughItsThreeValues() throws Exception {
		Engine engine = Phone.toMainMenu(0);
		openOptions();
		// The sound starts at string 34 because toMainMenu answered no. Each selection then moves
		// it on: 34 to 35 (all music), 35 to 33 (menu music only), and 33 back to 34.
		assertEquals(Engine.getString(34), Phone.text(Phone.widget(4, 8)));
		choose(0);
		assertEquals(Engine.getString(35), Phone.text(Phone.widget(4, 8)));
		assertTrue(engine.isAllMusicOn());
		choose(0);
		assertEquals(Engine.getString(33), Phone.text(Phone.widget(4, 8)));
		assertTrue(engine.isMenuMusicOnly());
		choose(0);
		assertEquals(Engine.getString(34), Phone.text(Phone.widget(4, 8)));
	}

	@Test
	public void volumeSteps() throws Exception {
		Phone.toMainMenu(0);
		openOptions();
		// Volume starts at 100%. Each step adds 20 and passes 100 back to 20, so the values run
		// 100, 20, 40, and SoundManager reports the same number.
		assertEquals("100%", Phone.text(Phone.widget(4, 9)));
		choose(1);
		assertEquals("20%", Phone.text(Phone.widget(4, 9)));
		choose(1);
		assertEquals("40%", Phone.text(Phone.widget(4, 9)));
		assertEquals(40, SoundManager.getInstance().getVolume());
	}

	@Test
	public void resetRecordsAndResetGameAskFirst() throws Exception {
		Engine engine = Phone.toMainMenu(0);
		// The first FIRE opens the picker and the second starts level 1.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.finishLevelOneAsA();
		openOptions();

		// Entry 3 asks before resetting records (state 4). Answering no with the right soft key
		// leaves them unchanged, and answering yes with FIRE clears only the records, keeping the
		// count and the name.
		choose(3);
		assertEquals(4, Phone.menuState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.menuState());
		// The records text uses a literal backslash-t and backslash-n as separators, so the first
		// row after a reset reads 1, -, -.
		assertFalse(engine.getRecordsText().startsWith("1 \\t - "));
		choose(3);
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.menuState());
		assertTrue(engine.getRecordsText().startsWith("1 \\t - \\t - \\n "));
		assertEquals(1, engine.getLevelCount());
		assertEquals("A", engine.getPlayerName());

		// Entry 2 asks before resetting the game (state 5), and confirming clears both the level
		// count and the player name.
		choose(2);
		assertEquals(5, Phone.menuState());
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.menuState());
		assertEquals(0, engine.getLevelCount());
		assertEquals("", engine.getPlayerName());
	}

	@Test
	public void languageCanBeChangedLater() throws Exception {
		Engine engine = Phone.toMainMenu(0);
		openOptions();
		// Entry 4 opens the language list (state 19) at entry 0. Two DOWN presses choose entry 2,
		// Spanish, and its strings apply at once.
		choose(4);
		assertEquals(19, Phone.menuState());
		assertEquals(0, Phone.selected());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.menuState());
		assertEquals(2, engine.getLanguage());
		assertEquals("es", Engine.getLocaleCode());
		assertEquals(Engine.getString(45), Phone.text(Phone.widget(4, 12)));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(Engine.getString(0), Phone.text(Phone.widget(0, 8)));
	}

	@Test
	public void savedStateSurvivesARestart() throws Exception {
		// Language 4 is Italian. After one sound step and one volume step, the saved values are
		// all music and 20.
		Engine engine = Phone.toMainMenu(4);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.finishLevelOneAsA();
		openOptions();
		choose(0);
		choose(1);
		String records = engine.getRecordsText();

		engine = Phone.restart();
		assertEquals(4, engine.getLanguage());
		// A restart shows the splash (state 15) rather than the first start's language list (state
		// 18).
		assertEquals(15, Phone.menuState());
		assertTrue(engine.isAllMusicOn());
		assertEquals(20, SoundManager.getInstance().getVolume());
		assertEquals(1, engine.getLevelCount());
		assertEquals("A", engine.getPlayerName());
		assertEquals(records, engine.getRecordsText());
		// The saved records row reads level 1, result 6, name A.
		assertTrue(records.startsWith("1 \\t 6 \\t A \\n "));
	}
}
