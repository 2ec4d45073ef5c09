/*
 * Tests the first start: the language list (state 18) with five names in group 13, widgets 8 to
 * 12, and nothing at 13. Choosing German leads through the splash (15) and the sound question (16)
 * to the main menu. A restart then skips the list and keeps the language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/* Jobs 1 and 2: the first start, the language, the way to the main menu. */
public class StartTest {

	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	@Test
	public void firstStartShowsTheFiveLanguages() throws Exception {
		Phone.start();
		assertEquals(18, Phone.menuState());
		String[] names = { "English", "Deutsch", "Español", "Français", "Italiano" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], Phone.text(Phone.widget(13, 8 + i)));
		}
		assertEquals(null, Phone.widget(13, 13));
	}

	@Test
	public void aChosenLanguageLeadsThroughSplashAndSoundQuestionToItsMainMenu() throws Exception {
		Engine engine = Phone.start();
		// One DOWN press chooses German, and Engine.getString already gives German strings while
		// the splash shows.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(15, Phone.menuState());
		assertEquals("Spielen", Engine.getString(0));
		Phone.waitForMenu(16);
		assertEquals(Engine.getString(14), Phone.text(Phone.widget(11, 18)));
		// FIRE answers yes to the sound question, which turns all music on.
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(0);
		assertTrue(engine.isAllMusicOn());
		assertEquals("Spielen", Phone.text(Phone.widget(0, 8)));
		assertEquals("Weiterspielen", Phone.text(Phone.widget(0, 9)));

		engine = Phone.restart();
		assertEquals(15, Phone.menuState());
		assertEquals(1, engine.getLanguage());
	}

	@Test
	public void soundQuestionAnsweredNoTurnsTheMusicOff() throws Exception {
		// toMainMenu answers the sound question with the right soft key, meaning no, so both music
		// settings are off, and language 3 gives the French labels.
		Engine engine = Phone.toMainMenu(3);
		assertFalse(engine.isAllMusicOn());
		assertFalse(engine.isMenuMusicOnly());
		assertEquals("Jouer", Phone.text(Phone.widget(0, 8)));
	}
}
