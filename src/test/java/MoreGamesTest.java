/*
 * Captures the addresses that the MIDlet asks the headless phone to open, by listening to
 * MicroEmulator's message hub. It then starts the game in French with the descriptor's More games
 * properties and checks browsing, the address page, and the dynamic modes that open the address at
 * once or after a closing question. The shared requests Vector is filled by a listener that is
 * added once per class, and openPage clears it before each start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/* Job 11: the More games page as the descriptor's three properties set it. */
public class MoreGamesTest {

	// what the phone was asked to open through the MIDlet's platform request
	static final Vector requests = new Vector();

	@BeforeClass
	public static void listen() {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				// A platform request shows up as a message containing this phrase. Everything from
				// the first "http" onward is stored, so the address must come after the phrase.
				if (text != null && text.indexOf("handle the following URL") >= 0) {
					requests.addElement(text.substring(text.indexOf("http")));
				}
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	/* The main menu in French, with the descriptor's properties, then the More games page. */
	private static void openPage(boolean dynamic, boolean closeApp) throws Exception {
		// Clearing the vector first keeps addresses from earlier tests out of this one's checks.
		requests.removeAllElements();
		Phone.start(true, dynamic, closeApp);
		// Three DOWN presses choose language 3, which is French. FIRE is then repeated while the
		// splash (state 15) shows, the right soft key answers the sound question, and UP wraps to
		// the last entry.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		while (Phone.menuState() == 15) {
			Phone.press(Phone.FIRE);
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMenu(0);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(13, Phone.menuState());
	}

	private static int entry() throws Exception {
		return ((Integer) Phone.field(Phone.controller(), "entryIndex")).intValue();
	}

	/**
	 * The request comes in through the listener, so this polls until the vector has one entry,
	 * failing after Phone.waitFor's 20-second limit.
	 */
	private static void waitForRequest() throws Exception {
		Phone.waitFor(new Phone.Check() {
			public boolean holds() {
				return requests.size() > 0;
			}
		});
	}

	@Test
	public void entriesAreBrowsedAndTheAddressShown() throws Exception {
		openPage(false, false);
		assertEquals(4, ((Integer) Phone.field(Phone.controller(), "entryCount")).intValue());
		assertEquals(3, ((Integer) Phone.field(Phone.controller(), "operatorIndex")).intValue());
		assertTrue(Phone.field(Phone.controller(), "previewImage") != null);
		// Browsing goes RIGHT from 0 to 1, then LEFT to 0 and LEFT again, which wraps to 3, the
		// last of the four entries.
		Phone.press(Phone.RIGHT);
		assertEquals(1, entry());
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals("browsing wraps", 3, entry());
		Phone.press(Phone.RIGHT);
		// In the non-dynamic mode, FIRE shows the address as a text block on page 21 and makes no
		// request.
		Phone.press(Phone.FIRE);
		assertEquals(21, Phone.menuState());
		int block = ((Integer) Phone.field(Phone.controller(), "urlText")).intValue();
		assertTrue(Engine.getInstance().getTextBlockHeight(block) > 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(13, Phone.menuState());
		assertEquals(0, requests.size());
	}

	@Test
	public void dynamicEntryOpensTheAddressAtOnce() throws Exception {
		openPage(true, false);
		Phone.press(Phone.FIRE);
		waitForRequest();
		// Entry 0 gives app1 and entry 1 gives app2. The path ends with the French locale code.
		assertEquals("http://localhost/app1/fr", requests.elementAt(0));
		assertEquals(13, Phone.menuState());
	}

	@Test
	public void dynamicEntryAsksToCloseTheGameFirst() throws Exception {
		openPage(true, true);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		// With close-app set, FIRE first asks in state 22. Confirming both opens the address and
		// shows the same state 25 as the exit.
		assertEquals(22, Phone.menuState());
		Phone.press(Phone.FIRE);
		waitForRequest();
		assertEquals("http://localhost/app2/fr", requests.elementAt(0));
		MenuScreen outro = (MenuScreen) Phone.field(Engine.getInstance(), "menuScreen");
		assertEquals(25, ((Integer) Phone.field(outro, "currentState")).intValue());
	}

	@Test
	public void withoutThePropertyTheMainMenuHasNoMoreGames() throws Exception {
		// The language is left at 0, and More games is off in the descriptor.
		Phone.start(false, false, false);
		Phone.press(Phone.FIRE);
		while (Phone.menuState() == 15) {
			Phone.press(Phone.FIRE);
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMenu(0);
		// With the property off, the main menu creates no widget at that index.
		assertNull(Phone.widget(0, 14));
	}
}
