/*
 * Drives the level picker, continue, level 1 played by keys and drags, a fall off the board, a
 * record with name entry, and the end of the last level. Each test starts at the main menu through
 * Phone.toMainMenu(0), and tearDown stops the Phone afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/* Jobs 4, 5 and 7: the level picker, playing a level, a solved level and its record. */
public class LevelTest {

	/**
	 * Level 1's six-move solution. aRecordAsksForTheNameAndIsKept expects these 6 moves in the
	 * records table.
	 */
	static final String LEVEL_ONE = "RRDRRD";

	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	private static int picker() throws Exception {
		return ((Integer) Phone.field(Phone.controller(), "pickerValue")).intValue();
	}

	@Test
	public void pickerOffersLevelsUpToOneAfterTheSolvedOnesAndWraps() throws Exception {
		Engine engine = Phone.toMainMenu(0);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(1);
		// With no level solved yet, the picker holds at 1 whether UP or DOWN is pressed.
		assertEquals(1, picker());
		Phone.press(Phone.UP);
		assertEquals(1, picker());
		Phone.press(Phone.DOWN);
		assertEquals(1, picker());

		Phone.press(Phone.FIRE);
		Phone.play(LEVEL_ONE);
		Phone.waitForMenu(12);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(1);
		// submitScore raised levelCount from 0 to the solved level 1, so the picker now reaches 2.
		assertEquals(1, engine.getLevelCount());
		assertEquals(2, picker());
		assertEquals("2", Phone.text(Phone.widget(1, 23)));
		Phone.press(Phone.UP);
		assertEquals(1, picker());
		Phone.press(Phone.DOWN);
		assertEquals(2, picker());
		// From 2, the highest value on offer, DOWN wraps back to 1.
		Phone.press(Phone.DOWN);
		assertEquals(1, picker());
	}

	@Test
	public void continuePlaysTheFirstUnsolvedLevel() throws Exception {
		Engine engine = Phone.toMainMenu(0);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitIdle();
		// continueGame picks min(levelCount + 1, 60): level 1 while levelCount is 0, then level 2
		// once level 1 is solved.
		assertEquals(1, engine.getLevel());
		Phone.finishLevelOneAsA();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitIdle();
		assertEquals(2, engine.getLevel());
	}

	@Test
	public void levelOneIsPlayedToItsGoal() throws Exception {
		Phone.toMainMenu(0);
		GameScreen level = Phone.startLevel(1);
		assertEquals("L1", Phone.text((ViewItem) Phone.field(level, "levelLabel")));
		int cameraX = Camera.getInstance().getX();
		Phone.play(LEVEL_ONE.substring(0, 3));
		// Each roll adds one to the score, so three moves give 3, and the label shows the same
		// value.
		assertEquals(3, level.score);
		assertEquals("3", Phone.text(level.scoreLabel));
		assertNotEquals(cameraX, Camera.getInstance().getX());
		Phone.play(LEVEL_ONE.substring(3));
		Phone.waitForMenu(12);
	}

	@Test
	public void aDragRollsTheBlockTheLongerWay() throws Exception {
		Phone.toMainMenu(0);
		GameScreen level = Phone.startLevel(1);
		int x = Phone.piece(0).getX(), y = Phone.piece(0).getY();
		// For Engine.pointerReleased this drag is dx 40, dy 10. The x distance is larger and dx is
		// positive, so the direction is 3, right.
		Phone.drag(50, 100, 90, 110);
		Phone.waitIdle();
		assertEquals(x + 1, Phone.piece(0).getX());
		assertEquals(y, Phone.piece(0).getY());
		// Here dx is -5 and dy is 30, so the y distance wins and a positive dy gives direction 1,
		// down.
		Phone.drag(90, 110, 85, 140);
		Phone.waitIdle();
		assertEquals(y + 1, Phone.piece(0).getY());
		// Both distances are 2, under DRAG_DISTANCE 10, so this counts as a tap. The score stays
		// at the 2 moves already made.
		Phone.drag(90, 110, 92, 112);
		Phone.waitIdle();
		assertEquals("a tap is no drag", 2, level.score);
	}

	@Test
	public void fallingOffRestartsTheLevel() throws Exception {
		Phone.toMainMenu(0);
		GameScreen level = Phone.startLevel(1);
		int x = Phone.piece(0).getX(), y = Phone.piece(0).getY();
		Phone.press(Phone.UP);
		Phone.waitFor(new Phone.Check() {
			public boolean holds() throws Exception {
				return Phone.pieceState(0) == 2;
			}
		});
		Phone.waitIdle();
		assertEquals(0, level.score);
		assertEquals(x, Phone.piece(0).getX());
		assertEquals(y, Phone.piece(0).getY());
		assertTrue(Phone.piece(0).isStanding());
	}

	@Test
	public void aRecordAsksForTheNameAndIsKept() throws Exception {
		Engine engine = Phone.toMainMenu(0);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.play(LEVEL_ONE);
		Phone.waitForMenu(12);
		Phone.press(Phone.FIRE);
		// FIRE with no name entered leaves menu 12 open and shows widget 18.
		assertEquals("an empty name is refused", 12, Phone.menuState());
		assertTrue(Phone.widget(5, 18).visible);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals("B", Phone.text(Phone.widget(5, 22)));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		assertEquals("Z", Phone.text(Phone.widget(5, 23)));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("_", Phone.text(Phone.widget(5, 22)));
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(1);
		// The name AB is saved and level 1's record is 6 moves. getRecordsText therefore starts
		// with that row and then level 2's empty row, marked with dashes.
		assertEquals("AB", engine.getPlayerName());
		assertTrue(engine.getRecordsText().startsWith("1 \\t 6 \\t AB \\n 2 \\t - \\t - \\n "));

		// a worse score keeps the record and asks for no name
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Eight moves is more than the record of 6, so submitScore sets no record, and the game
		// goes straight to menu 1 without asking for a name.
		Phone.play("RL" + LEVEL_ONE);
		Phone.waitForMenu(1);
		assertTrue(engine.getRecordsText().startsWith("1 \\t 6 \\t AB \\n "));
	}

	@Test
	public void theLastLevelEndsWithTheOutro() throws Exception {
		Phone.toMainMenu(0);
		Phone.startLevel(60);
		// submitScore passes level == 60 to showResult, which leads to menu 23 after UP and FIRE.
		Phone.play(ElementsTest.solution(60));
		Phone.waitForMenu(12);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(23);
		Phone.press(Phone.FIRE);
		// A FIRE pressed while the text scrolls keeps menu 23 open. Only after scrollDone does
		// FIRE go on to menu 0.
		assertEquals("the first select speeds the text up", 23, Phone.menuState());
		Phone.waitFor(new Phone.Check() {
			public boolean holds() throws Exception {
				return ((Boolean) Phone.field(Phone.controller(), "scrollDone")).booleanValue();
			}
		});
		Phone.press(Phone.FIRE);
		Phone.waitForMenu(0);
	}
}
