/*
 * Drives one game through the phone emulator, starting the MIDlet once for the whole class. The
 * tests run in name order, and each one starts on the screen the previous test left. They check
 * the zgSet record store, the static MainCanvas fields for screen, menu entry and help scroll, and
 * GameMidlet.soundEnabled. After each test the class checks that painting never threw. The last
 * test ends the MIDlet and launches a new one to prove the saved sound setting is read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import src.GameMidlet;

/** Start, splash, sound question, main menu, info pages, exit; one game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@After
	public void paintNeverThrew() {
		assertPaintNeverThrew();
	}

	@Test
	public void a_firstStartWritesSoundOnAndAKeySkipsTheSplash() throws Exception {
		// The false argument opens zgSet only if it already exists; on a first start it holds one
		// record whose first byte is 1, matching sound on.
		RecordStore store = RecordStore.openRecordStore("zgSet", false);
		assertEquals(1, store.getNumRecords());
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();
		assertTrue(GameMidlet.soundEnabled);
		assertEquals(0, MainCanvas.screenState);
		until("the splash image", () -> canvas.splashImage != null);
		// A key before frame 50 jumps the counter to 50 at once.
		int before = MainCanvas.stateCounter;
		keys().keyPressed(FIRE);
		settle();
		until("the key is read", () -> !MainCanvas.anyKeyPressed);
		int after = MainCanvas.stateCounter;
		keys().keyReleased(FIRE);
		// Requiring the start below 45 makes sure the key arrives well before frame 50, so the
		// jump is visible; the result may land anywhere from 50 to 54 because a few frames can
		// pass before the counter is read.
		assertTrue("started at " + before, before < 45);
		assertTrue("skipped to " + after, after >= 50 && after < 55);
		// A key before frame 80 never leaves the splash; one after it shows the sound question.
		assertEquals(0, MainCanvas.screenState);
		until("frame 80", () -> MainCanvas.stateCounter >= 80);
		// FIRE stays held until screen 7 appears, since a press read before frame 80 is ignored.
		hold(FIRE, "the sound question", () -> MainCanvas.screenState == 7);
	}

	@Test
	public void b_leftSoftOnTheSoundQuestionTurnsMusicOn() {
		// Clearing the flag first means the assertion shows that LEFT_SOFT sets it, not that it
		// was left on by the first test.
		GameMidlet.soundEnabled = false;
		press(LEFT_SOFT);
		assertEquals(1, MainCanvas.screenState);
		assertTrue(GameMidlet.soundEnabled);
	}

	@Test
	public void c_mainMenuWrapsBothWaysAndLeftSoftActs() {
		assertEquals(0, MainCanvas.menuIndex);
		// The menu has six entries, 0 to 5, so LEFT from 0 wraps to 5 and RIGHT from 5 wraps back
		// to 0.
		press(LEFT);
		assertEquals(5, MainCanvas.menuIndex);
		press(RIGHT);
		assertEquals(0, MainCanvas.menuIndex);
		for (int i = 0; i < 4; i++) {
			press(RIGHT);
		}
		// Four RIGHT presses from 0 reach entry 4; LEFT_SOFT opens it as screen 2 with the entry
		// kept, and FIRE returns to screen 1.
		press(LEFT_SOFT);
		assertEquals(2, MainCanvas.screenState);
		assertEquals(4, MainCanvas.menuIndex);
		press(FIRE);
		assertEquals(1, MainCanvas.screenState);
	}

	@Test
	public void d_musicPageTogglesAndHelpScrollsWithinItsLines() {
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		assertEquals(2, MainCanvas.screenState);
		// On this page FIRE toggles the sound, turning it off here.
		press(FIRE);
		assertFalse(GameMidlet.soundEnabled);
		press(RIGHT_SOFT);
		assertEquals(1, MainCanvas.screenState);
		for (int i = 0; i < 3; i++) {
			press(RIGHT);
		}
		press(FIRE);
		assertEquals(3, MainCanvas.menuIndex);
		// UP at the top leaves the scroll at 0, and ten DOWN presses stop at 8, so the help scroll
		// clamps to its lines rather than wrapping.
		press(UP);
		assertEquals(0, MainCanvas.helpScroll);
		for (int i = 0; i < 10; i++) {
			press(DOWN);
		}
		assertEquals(8, MainCanvas.helpScroll);
		press(UP);
		assertEquals(7, MainCanvas.helpScroll);
		// Leaving help with LEFT_SOFT also resets the selection to entry 0.
		press(LEFT_SOFT);
		assertEquals(1, MainCanvas.screenState);
		assertEquals(0, MainCanvas.menuIndex);
	}

	@Test
	public void e_exitSavesTheSoundSettingAndTheNextStartReadsIt() throws Exception {
		press(LEFT);
		assertEquals(5, MainCanvas.menuIndex);
		// The key is pressed and not released, because the MIDlet ends on it.
		keys().keyPressed(FIRE);
		until("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		RecordStore store = RecordStore.openRecordStore("zgSet", false);
		assertEquals(1, store.getNumRecords());
		// The fourth test turned the sound off, so exiting stores 0.
		assertEquals(0, store.getRecord(1)[0]);
		store.closeRecordStore();
		// Setting the flag true before the restart makes the later false prove that the new start
		// loaded the stored 0.
		GameMidlet.soundEnabled = true;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		until("the next start", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
		// The relaunch creates a new GameMidlet instance rather than reusing the old one.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertFalse(GameMidlet.soundEnabled);
		assertNotNull(MIDletBridge.getCurrentMIDlet());
	}
}
