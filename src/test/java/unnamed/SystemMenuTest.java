/*
 * Drives one sound-on game through the system menu, screen 4, with tests run in name order, each
 * continuing from the state the last one left. systemMenu opens that menu when needed and steps
 * DOWN to an entry. pause hides the canvas behind a Form. continueGame goes back to the main menu
 * and loads the save. Music checks read the MIDI player's state, where STARTED means playing and
 * PREFETCHED means stopped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import src.GameMidlet;

/** With the sound on: system menu, save and continue, music, pause, exit; one game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toMainMenu(true);
	}

	@After
	public void paintNeverThrew() {
		assertPaintNeverThrew();
	}

	private static int music() {
		return MainCanvas.midiPlayer.getState();
	}

	/** From the map or a game screen: the system menu's entry. */
	private static void systemMenu(int entry) {
		// Outside screen 4, LEFT_SOFT opens the system menu first.
		if (MainCanvas.screenState != 4) {
			press(LEFT_SOFT);
		}
		// Six presses at most cover one full cycle of the six entries, so an unreachable entry
		// fails the assert instead of looping forever.
		for (int i = 0; i < 6 && MainCanvas.menuIndex != entry; i++) {
			press(DOWN);
		}
		assertEquals(entry, MainCanvas.menuIndex);
		press(FIRE);
	}

	/** Another displayable takes the screen for a moment, as an incoming call would. */
	private static void pause() {
		// Showing another displayable makes the game pause into the system menu; the test waits
		// for screen 4, then puts the canvas back.
		display.setCurrent(new Form("pause"));
		until("the pause", () -> MainCanvas.screenState == 4);
		display.setCurrent(canvas);
		settle();
	}

	private static void continueGame() {
		// Entry 4 returns to the main menu, and RIGHT then FIRE picks continue; the wait skips
		// screens 1 and 10 until the loaded screen appears.
		systemMenu(4);
		assertEquals(1, MainCanvas.screenState);
		press(RIGHT);
		press(FIRE);
		until("the saved screen", () -> MainCanvas.screenState != 10 && MainCanvas.screenState != 1);
		settle();
	}

	@Test
	public void a_systemMenuStopsTheMusicAndActsOnItsSixEntries() {
		newGame();
		assertEquals(Player.STARTED, music());
		press(LEFT_SOFT);
		assertEquals(4, MainCanvas.screenState);
		// Opening the system menu stops the music but leaves the player prefetched.
		assertEquals(Player.PREFETCHED, music());
		press(UP);
		assertEquals(5, MainCanvas.menuIndex);
		press(DOWN);
		assertEquals(0, MainCanvas.menuIndex);
		// Entry 2 opens the help page, which reports entry 3 just as the main menu's help does.
		systemMenu(2);
		assertEquals("help", 3, MainCanvas.menuIndex);
		press(DOWN);
		assertEquals(1, MainCanvas.helpScroll);
		press(RIGHT_SOFT);
		assertEquals("help goes back to the system menu", 4, MainCanvas.screenState);
		// Firing entry 3 turns the sound off here, and FIRE on the page that follows turns it back
		// on.
		systemMenu(3);
		assertFalse(GameMidlet.soundEnabled);
		press(FIRE);
		assertTrue(GameMidlet.soundEnabled);
		// Entry 0 resumes the map, screen 8, with the music playing again.
		systemMenu(0);
		assertEquals(8, MainCanvas.screenState);
		assertEquals(Player.STARTED, music());
		// Opening the system menu and closing it with RIGHT_SOFT returns to the map with the music
		// still playing.
		press(LEFT_SOFT);
		press(RIGHT_SOFT);
		assertEquals(8, MainCanvas.screenState);
		assertEquals(Player.STARTED, music());
		systemMenu(4);
		assertEquals(1, MainCanvas.screenState);
	}

	@Test
	public void b_saveAndContinueRestoreStatsPlacePotionsAndScreen() throws Exception {
		// With no zgGame save yet, continue starts a new game, so a character must be created.
		press(RIGHT);
		press(FIRE);
		// No save yet: continue starts a new game.
		createCharacter();
		// Each field gets its own nonzero value, so a field saved or loaded in the wrong place
		// would fail a check below.
		MainCanvas.money = 300;
		MainCanvas.smithSkill = 21;
		MainCanvas.hunterSkill = 22;
		MainCanvas.martialSkill = 23;
		MainCanvas.energy = 44;
		MainCanvas.reputation = 25;
		canvas.battle.potions = 3;
		goTo(5);
		systemMenu(1);
		assertEquals(8, MainCanvas.screenState);
		RecordStore store = RecordStore.openRecordStore("zgGame", false);
		// The saved game is a single 15-byte record.
		assertEquals(15, store.getRecord(1).length);
		store.closeRecordStore();
		// Clearing the fields and moving to location 2 makes every value checked below come from
		// the save.
		MainCanvas.money = 0;
		MainCanvas.smithSkill = MainCanvas.hunterSkill = MainCanvas.martialSkill = MainCanvas.energy = MainCanvas.reputation = 0;
		canvas.battle.potions = 1;
		goTo(2);
		continueGame();
		assertEquals(8, MainCanvas.screenState);
		assertEquals(300, MainCanvas.money);
		assertEquals(21, MainCanvas.smithSkill);
		assertEquals(22, MainCanvas.hunterSkill);
		assertEquals(23, MainCanvas.martialSkill);
		assertEquals(44, MainCanvas.energy);
		assertEquals(25, MainCanvas.reputation);
		assertEquals(5, MainCanvas.locationType);
		assertEquals(68, MainCanvas.cursorX);
		assertEquals(59, MainCanvas.cursorY);
		assertEquals(3, canvas.battle.potions);
		assertEquals(Player.STARTED, music());
		// A negative balance must also survive a save and a load.
		MainCanvas.money = -50;
		systemMenu(1);
		MainCanvas.money = 0;
		continueGame();
		assertEquals(-50, MainCanvas.money);
		// A save made in a battle resumes the battle.
		MainCanvas.smithSkill = MainCanvas.hunterSkill = MainCanvas.martialSkill = 100;
		ambush();
		// Pausing during the battle opens the system menu, and saving from there keeps the battle
		// screen 5.
		pause();
		systemMenu(1);
		assertEquals(5, MainCanvas.screenState);
		pause();
		continueGame();
		assertEquals(5, MainCanvas.screenState);
		// The battle resumes at phase 0 and is not a boss fight.
		assertEquals(0, phase());
		assertFalse(canvas.battle.boss);
		winBattle();
		hold(FIRE, "back to the forest", () -> MainCanvas.screenState == 3);
		leave();
	}

	@Test
	public void c_musicLoopsWhileSoundIsOn() {
		assertEquals(Player.STARTED, music());
		// 1.mid lasts three seconds; the looping player starts it again.
		MainCanvas.sleep(4000);
		assertEquals(Player.STARTED, music());
		systemMenu(3);
		assertFalse(GameMidlet.soundEnabled);
		press(RIGHT_SOFT);
		assertEquals("no music with the sound off", Player.PREFETCHED, music());
		// Firing entry 3 again turns the sound back on before entry 0 resumes the map.
		systemMenu(3);
		systemMenu(0);
		assertEquals(Player.STARTED, music());
	}

	@Test
	public void d_hidingTheGameOnTheMapPausesIntoTheSystemMenu() {
		pause();
		// The pause remembers the map as the screen to return to, and RIGHT_SOFT goes back to it
		// with the music.
		assertEquals(8, MainCanvas.prevScreenState);
		assertEquals(Player.PREFETCHED, music());
		press(RIGHT_SOFT);
		assertEquals(8, MainCanvas.screenState);
		assertEquals(Player.STARTED, music());
	}

	@Test
	public void e_systemMenuExitSavesTheSoundSetting() throws Exception {
		press(LEFT_SOFT);
		// UP from entry 0 wraps to exit, entry 5; the sound is on again after the third test, so
		// the stored byte is 1.
		press(UP);
		assertEquals(5, MainCanvas.menuIndex);
		keys().keyPressed(FIRE);
		until("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		RecordStore store = RecordStore.openRecordStore("zgSet", false);
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();
	}
}
