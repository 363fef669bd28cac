package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** A new game from the main menu through the intro, the portrait and the ten points to the map. */
public class NewGameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toMainMenu(true);
	}

	@After
	public void paintNeverThrew() {
		assertPaintNeverThrew();
	}

	/** The smallest step scrollX takes over half a second. */
	private static int scrollStep() {
		int step = 1000, last = MainCanvas.scrollX;
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			MainCanvas.sleep(1);
			int now = MainCanvas.scrollX;
			if (now != last) {
				step = Math.min(step, now - last);
				last = now;
			}
		}
		return step;
	}

	@Test
	public void a_newGameGoesThroughIntroPortraitAndPointsToTheMap() {
		press(FIRE);
		until("the intro", () -> MainCanvas.screenState == 11);
		until("the scroll", () -> MainCanvas.scrollX > 0);
		assertEquals(2, scrollStep());
		keys().keyPressed(FIRE);
		settle();
		assertEquals("a held key doubles the speed", 4, scrollStep());
		keys().keyReleased(FIRE);
		assertEquals(0, MainCanvas.subState);
		hold(FIRE, "a key at the end", () -> MainCanvas.subState == 1);

		// Portraits: LEFT / RIGHT jump by three, UP / DOWN switch to stepping within the row.
		press(RIGHT);
		assertEquals(3, MainCanvas.menuIndex);
		press(UP);
		assertTrue(MainCanvas.hairMode);
		press(RIGHT);
		press(RIGHT);
		assertEquals(5, MainCanvas.menuIndex);
		press(RIGHT);
		assertEquals(3, MainCanvas.menuIndex);
		press(RIGHT);
		press(FIRE);
		assertEquals(2, MainCanvas.subState);
		assertEquals(4, MainCanvas.faceType);

		// Ten points; face 4 is an agility face (4 % 3 == 1), so agility takes 2 a point.
		press(FIRE);
		assertEquals("continuing is refused with points left", 2, MainCanvas.subState);
		press(RIGHT);
		assertEquals(1, MainCanvas.smithSkill);
		press(DOWN);
		press(RIGHT);
		assertEquals(2, MainCanvas.hunterSkill);
		assertEquals(8, MainCanvas.freePoints);
		press(LEFT);
		assertEquals(0, MainCanvas.hunterSkill);
		assertEquals(9, MainCanvas.freePoints);
		press(DOWN);
		for (int i = 0; i < 10; i++) {
			press(RIGHT);
		}
		assertEquals(9, MainCanvas.martialSkill);
		assertEquals(0, MainCanvas.freePoints);
		press(UP);
		press(UP);
		press(LEFT);
		press(FIRE);
		assertEquals("a point taken back must be spent again", 11, MainCanvas.screenState);
		press(DOWN);
		press(RIGHT);
		press(FIRE);
		assertEquals(8, MainCanvas.screenState);
		assertEquals(2, MainCanvas.hunterSkill);
		assertEquals(Player.STARTED, MainCanvas.midiPlayer.getState());
		assertFalse(MainCanvas.transitioning);
	}
}
