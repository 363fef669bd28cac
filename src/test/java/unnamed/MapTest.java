/*
 * Checks map navigation on a fresh game started without music, and the two soft-key screens
 * reached from the map. Each arrow moves the cursor along a fixed neighbour table between six
 * locations. move presses one key and compares the location with the cursor's pixel position, so a
 * key with no neighbour must leave all three unchanged. Tests run in name order on the shared
 * game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map and the stats screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toMainMenu(false);
		newGame();
	}

	@After
	public void paintNeverThrew() {
		assertPaintNeverThrew();
	}

	private static void move(int key, int location, int x, int y) {
		press(key);
		assertEquals(location, MainCanvas.locationType);
		assertEquals(x, MainCanvas.cursorX);
		assertEquals(y, MainCanvas.cursorY);
	}

	@Test
	public void a_arrowsFollowTheFixedNeighboursAndFireGoesIn() {
		// A new game starts at home, location 2.
		assertEquals(2, MainCanvas.locationType);
		move(LEFT, 2, 17, 166);
		// Home has no DOWN neighbour, so nothing moves.
		move(DOWN, 2, 17, 166);
		move(UP, 1, 11, 22);
		move(UP, 1, 11, 22);
		move(RIGHT, 5, 68, 59);
		move(RIGHT, 4, 123, 22);
		move(RIGHT, 4, 123, 22);
		move(DOWN, 0, 123, 95);
		move(DOWN, 3, 81, 183);
		move(DOWN, 3, 81, 183);
		move(UP, 0, 123, 95);
		move(UP, 4, 123, 22);
		move(LEFT, 1, 11, 22);
		move(DOWN, 2, 17, 166);
		move(RIGHT, 3, 81, 183);
		move(LEFT, 2, 17, 166);
		press(FIRE);
		until("the fade into the scene", () -> MainCanvas.screenState == 3);
		assertEquals(2, MainCanvas.locationType);
		leave();
		// After leave the hero is on the map, where LEFT_SOFT opens screen 4 and RIGHT_SOFT
		// returns to the map.
		press(LEFT_SOFT);
		assertEquals(4, MainCanvas.screenState);
		press(RIGHT_SOFT);
		assertEquals(8, MainCanvas.screenState);
	}

	@Test
	public void b_statsOpenWithRightSoftAndGoBackToTheMap() {
		press(RIGHT_SOFT);
		assertEquals(6, MainCanvas.screenState);
		// Lets the stats screen paint, so the @After check covers it.
		settle();
		press(RIGHT_SOFT);
		assertEquals(8, MainCanvas.screenState);
	}
}
