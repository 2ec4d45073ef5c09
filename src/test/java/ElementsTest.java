/*
 * Plays levels 2 to 8 and 23 by feeding roll moves through Phone, then checks tiles, blocks and
 * each level's score, and finally loads all 60 level files. Each test starts from the main menu
 * through play, and tearDown stops the Phone so the next test starts fresh. solution supplies the
 * move strings, and solve plays whatever part of a solution is still left before waiting for menu
 * 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/* Job 6: the level elements, each in the level that brings it in, and every level file. */
public class ElementsTest {

	// shortest solutions of the levels the tests play: U D L R roll, S swaps blocks
	static String solution(int n) {
		switch (n) {
		case 2:
			return "DRRRRRRRDRUULDRD";
		case 3:
			return "RDRRRDRRULDRLURDLDDD";
		case 4:
			return "RDLURDRRRDDR";
		case 5:
			return "RULDRRDRDLDRUURD";
		case 6:
			return "DRRUDRULDRULDDDLDR";
		case 7:
			return "DRRURSDLLURRRRRR";
		case 8:
			return "DDRRRRDRULDDRURD";
		case 60:
			return "DRRULDDRULDULDRULLLDRURRDRULLLUDRRRDLULLDDDDRRDLULURDRDDLURDRLULDDUURDDLURRDRDRRRDDLDRULLD";
		}
		// A level without a case, level 1 included, gets LevelTest's level-one moves.
		return LevelTest.LEVEL_ONE;
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	private static GameScreen play(int level, String moves) throws Exception {
		Phone.toMainMenu(0);
		GameScreen screen = Phone.startLevel(level);
		Phone.play(moves);
		return screen;
	}

	private static void solve(int level, String played) throws Exception {
		// The played moves must be a prefix of the solution. For example, solve(6, "DRRUDRULDRU")
		// resumes at index 11 with "LDDDLDR".
		Phone.play(solution(level).substring(played.length()));
		Phone.waitForMenu(12);
	}

	private static Command tile(int x, int y, int layer) {
		return Phone.level().findActorAt(x, y, layer);
	}

	private static void assertAt(int piece, int x, int y, int layer) {
		PlayScreen block = Phone.piece(piece);
		// Joining x, y and the layer into one string makes a failure show all three at once. The
		// layer is read from getVariant.
		assertEquals(x + "," + y + "," + layer, block.getX() + "," + block.getY() + "," + block.getVariant());
	}

	@Test
	public void fragileTilesBreakUnderAStandingBlock() throws Exception {
		String played = "DRRRRRRRDRUUL";
		GameScreen level = play(2, played);
		assertTrue(tile(6, 2, 0).isActive());
		Phone.play("L");
		assertTrue("a lying block rests on fragile tiles", tile(6, 2, 0).isActive());
		Phone.press(Phone.LEFT);
		// Waits until the fragile tile at (5, 2) has broken and piece 0 has reached state 2.
		// fallingOffRestartsTheLevel also waits for state 2 after a fall.
		Phone.waitFor(new Phone.Check() {
			public boolean holds() throws Exception {
				return !tile(5, 2, 0).isActive() && Phone.pieceState(0) == 2;
			}
		});
		Phone.waitIdle();
		assertEquals("the level starts again", 0, level.score);
		assertTrue(tile(5, 2, 0).isActive());
		// The fall restarted the level at score 0, so the whole solution is played from its first
		// move.
		solve(2, "");
	}

	@Test
	public void switchesToggleBridgesAndTheCameraShowsThem() throws Exception {
		GameScreen level = play(3, "");
		assertFalse(tile(4, 2, 0).isActive());
		Phone.press(Phone.RIGHT);
		Phone.waitFor(new Phone.Check() {
			public boolean holds() throws Exception {
				return Phone.field(Camera.getInstance(), "target") == tile(5, 2, 0);
			}
		});
		Phone.waitIdle();
		assertTrue("a soft switch answers a lying block", tile(4, 2, 0).isActive());
		assertTrue(tile(6, 2, 0).isActive());
		Phone.play("DRRRDRR");
		assertFalse("a heavy switch needs the block standing", tile(8, 5, 0).isActive());
		Phone.play("ULDR");
		assertTrue(tile(8, 5, 0).isActive());
		solve(3, "RDRRRDRRULDR");
		// The score counts moves. Here 20 is the length of solution(3): 12 moves played before
		// solve, then 8 more.
		assertEquals(20, level.score);
	}

	@Test
	public void laserBeamsStopTheMainBlockUntilASwitchTurnsThemOff() throws Exception {
		GameScreen level = play(4, "RR");
		SubMenu laser = (SubMenu) tile(6, 0, 0).target;
		assertTrue(laser.isActive());
		Phone.play("R");
		// Two moves count, and the third, refused by the beam, does not.
		assertEquals("the beam refuses the move", 2, level.score);
		assertAt(0, 4, 3, 0);
		// LL rolls the block back to the start, then the first six solution moves, RDLURD, reach
		// the switch.
		Phone.play("LL" + solution(4).substring(0, 6));
		assertFalse(laser.isActive());
		assertNull("no beam on the tile", tile(6, 4, 0).target);
		Phone.play(solution(4).substring(6));
		Phone.waitForMenu(12);
	}

	@Test
	public void teleportsMoveAStandingBlock() throws Exception {
		String played = "RULDRRD";
		play(5, played);
		assertAt(0, 8, 5, 0);
		assertTrue(Phone.piece(0).isStanding());
		solve(5, played);
	}

	@Test
	public void theMirrorBlockMovesWithTheMainOne() throws Exception {
		play(6, "DRR");
		assertFalse(Phone.piece(1).isActive());
		Phone.play("U");
		assertTrue(Phone.piece(1).isActive());
		assertAt(1, 8, 0, 0);
		Phone.play("D");
		assertAt(1, 8, 1, 0);
		assertTrue(Phone.piece(1).isLyingAlongY());
		Phone.play("RULDR");
		assertTrue("the mirror block pressed the heavy switch", tile(2, 4, 0).isActive());
		Phone.play("U");
		assertFalse("the mirror block fell off, the level goes on", Phone.piece(1).isActive());
		solve(6, "DRRUDRULDRU");
	}

	@Test
	public void theGhostBlockPassesBeamsAndTakesTurnsWithTheMainBlock() throws Exception {
		GameScreen level = play(7, "RRR");
		assertEquals("the beam stops the main block", 2, level.score);
		Phone.play("LL" + "DRRU");
		assertTrue(Phone.piece(2).isActive());
		assertEquals(2, level.selectedIndex);
		assertAt(2, 5, 1, 0);
		assertTrue(level.leftSoftKey.visible);
		Phone.play("R");
		assertAt(2, 6, 1, 0);
		assertNull("the ghost cuts the beam", tile(6, 5, 0).target);
		Phone.play("S");
		assertEquals(0, level.selectedIndex);
		assertTrue(level.rightSoftKey.visible);
		Phone.play("SS");
		assertEquals(0, level.selectedIndex);
		// RR and LL cancel out, the refused R adds nothing, and SS swaps twice. The state
		// therefore matches the first six moves, DRRURS, and the rest of the solution finishes the
		// level.
		Phone.play(solution(7).substring(6));
		Phone.waitForMenu(12);
	}

	@Test
	public void teleportsJoinTheTwoLayers() throws Exception {
		play(8, "DD");
		assertAt(0, 1, 1, 1);
		assertEquals(2, Phone.level().layerSizes.length);
		solve(8, "DD");
	}

	@Test
	public void aBlockTouchesOnlyTheTilesOfItsOwnLayer() throws Exception {
		GameScreen level = play(23, "DRRULDRLURDLULULDRU");
		assertAt(0, 6, 0, 0);
		// Engine.readLevel gives tiles their kind from the index in "SG#F", so kind 1 is the goal
		// tile G.
		assertEquals("the goal above, on the other layer, is not reached", 1, level.findActorAt(6, 0, 1).kind);
		assertEquals(level, Phone.level());
		assertNull(level.findActorAt(6, 0, 1).target);
	}

	@Test
	public void everyLevelFileLoads() throws Exception {
		Engine engine = Phone.toMainMenu(0);
		// Engine's run and paint both work under frameLock. Holding it keeps the frame loop from
		// updating or painting while levels are swapped.
		synchronized (Phone.field(engine, "frameLock")) {
			for (int n = 1; n <= 60; n++) {
				// selectLevel reads the level file and throws a RuntimeException naming the level
				// if the file does not parse.
				engine.selectLevel(n);
				BaseScreen[] actors = (BaseScreen[]) Phone.field(engine.getGameScreen(), "actors");
				int goals = 0;
				// Actors fill the array from the front, so the first null ends the list.
				for (int i = 0; i < actors.length && actors[i] != null; i++) {
					if (actors[i].isTile() && actors[i].kind == 1) {
						goals++;
					}
				}
				assertEquals("level " + n, 1, goals);
				// Piece 0 must start on a tile of kind 0, the start tile S, on layer 0.
				assertEquals(0, ((Command) Phone.level().findActorAt(Phone.piece(0).getX(), Phone.piece(0).getY(), 0)).kind);
				// leaveLevel releases the level resources through endLevel before the next
				// selectLevel loads them again.
				engine.leaveLevel();
			}
		}
	}
}
