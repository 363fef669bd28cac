/*
 * Drives one game through the phone helpers: a single new game with music is made before the
 * tests, and the tests run in name order on it, so each must leave the hero on the map for the
 * next. Battle state is read by reflection on the canvas's battle object: command index, hit
 * points, damage figures, attack type and phase. Expected hit points are recomputed from the
 * numbers read just before each exchange. After each test the paid SMS connection is withdrawn,
 * and any printed trace through paint fails the test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battle's rules, its two endings, and the game-over screen with its paid revive. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toMainMenu(true);
		newGame();
	}

	@After
	public void paintNeverThrew() {
		// Runs after every test whatever it did, so each test starts unpaid; test c registers the
		// paid connection again itself.
		unpaid();
		assertPaintNeverThrew();
	}

	private static Battle battle() {
		return canvas.battle;
	}

	private static int command() {
		return number(battle(), "menuIndex");
	}

	private static void choose(final int command) {
		// The command index cycles through 0..3, so four UP steps at most reach any command. Each
		// hold ends as soon as the index has moved by exactly one.
		for (int i = 0; i < 4 && command() != command; i++) {
			final int next = (command() + 1) % 4;
			hold(UP, "the next command", () -> command() == next);
		}
	}

	@Test
	public void a_exchangesFollowTheCycleGuardAndPotions() {
		ambush();
		assertFalse(battle().boss);
		hold(DOWN, "down wraps to the guard", () -> command() == 3);
		hold(UP, "up wraps to the first command", () -> command() == 0);
		// Command m doubles the hero's loss against foe type (m + 1) % 3 and the foe's against (m + 2) % 3.
		for (int m = 0; m < 3; m++) {
			choose(m);
			// Read before the exchange, so the expected values come from the figures the exchange
			// was meant to use.
			int hero = heroHp(), foe = number(battle(), "foeHp");
			int heroLoss = number(battle(), "heroDamage"), foeLoss = number(battle(), "foeDamage");
			exchange();
			int type = number(battle(), "attackType");
			// Example: command 1 against foe type 2 gives (1 + 1) % 3 = 2, a match, so the hero
			// loses twice heroDamage; (1 + 2) % 3 = 0 does not match, so the foe loses foeDamage
			// once.
			heroLoss *= type == (m + 1) % 3 ? 2 : 1;
			foeLoss *= type == (m + 2) % 3 ? 2 : 1;
			// Hit points are floored at zero, never negative.
			assertEquals("command " + m + " against " + type, Math.max(0, hero - heroLoss), heroHp());
			assertEquals("command " + m + " against " + type, Math.max(0, foe - foeLoss), number(battle(), "foeHp"));
		}
		// Guard: below agility 50 one roll in four guards, and then only the foe is hurt, doubly.
		for (int i = 0; i < 4; i++) {
			choose(3);
			int hero = heroHp(), foe = number(battle(), "foeHp");
			int heroLoss = number(battle(), "heroDamage"), foeLoss = number(battle(), "foeDamage");
			exchange();
			// After the guard command, attack type 0 marks a roll that guarded.
			boolean guarded = number(battle(), "attackType") == 0;
			assertEquals(guarded ? hero : hero - heroLoss, heroHp());
			assertEquals(guarded ? Math.max(0, foe - 2 * foeLoss) : foe, number(battle(), "foeHp"));
		}
		// Potions: +10 up to 40, with stars; buying two takes a paid SMS.
		choose(0);
		// Fights with command 0 until the hero is at 30 or less, ten exchanges at most, so one
		// potion's +10 stays under the 40 cap.
		for (int i = 0; i < 10 && heroHp() > 30; i++) {
			exchange();
		}
		int hp = heroHp();
		hold(RIGHT_SOFT, "a potion", () -> heroHp() != hp);
		assertEquals(hp + 10, heroHp());
		assertEquals(0, battle().potions);
		assertTrue((Boolean) field(battle(), "effectActive"));
		// Unpaid, the held key is read and cleared but buys nothing.
		hold(LEFT_SOFT, "the key is read", () -> !MainCanvas.leftSoftHeld);
		assertEquals("unpaid", 0, battle().potions);
		pay();
		// With the test's connection registered, one LEFT_SOFT buys two potions.
		hold(LEFT_SOFT, "two potions", () -> battle().potions == 2);
		hold(RIGHT_SOFT, "a potion", () -> battle().potions == 1);
		// Two potions drunk in all: for hp 25, min(40, 25 + 20) = 40.
		assertEquals(Math.min(40, hp + 20), heroHp());
		// Victory: coins and reputation, capped at 100, then back to the forest.
		MainCanvas.smithSkill = MainCanvas.hunterSkill = MainCanvas.martialSkill = 100;
		// Full skills make the win quick; reputation 99 shows that the win's gain stops at 100.
		MainCanvas.reputation = 99;
		int money = MainCanvas.money;
		winBattle();
		// Read on the result screen, before FIRE leaves the battle and pays out.
		int coins = number(battle(), "coinReward");
		hold(FIRE, "back to the forest", () -> MainCanvas.screenState == 3);
		assertEquals(money + coins, MainCanvas.money);
		assertEquals(100, MainCanvas.reputation);
		leave();
		settle();
	}

	@Test
	public void b_lostBattleEndsTheGameAndOnlyAPaidReviveGoesBackToTheMap() {
		ambush();
		// When both fall in one exchange, the hero is checked first: a defeat.
		set(battle(), "heroHp", 1);
		set(battle(), "foeHp", 1);
		choose(0);
		exchange();
		// Phase 4 is the defeat, the phase winBattle reports as the hero fallen.
		assertEquals(4, phase());
		hold(FIRE, "game over", () -> MainCanvas.screenState == 9);
		// PREFETCHED rather than STARTED: the player has been stopped but not closed.
		assertEquals("the music stops", Player.PREFETCHED, MainCanvas.midiPlayer.getState());
		// Unpaid, neither FIRE nor LEFT_SOFT leaves the game-over screen; these holds only wait
		// for the key flag to be cleared.
		hold(FIRE, "the key is read", () -> !MainCanvas.actionKey);
		hold(LEFT_SOFT, "the key is read", () -> !MainCanvas.actionKey);
		assertEquals("unpaid", 9, MainCanvas.screenState);
		pay();
		hold(FIRE, "the revive", () -> MainCanvas.screenState == 8);
		// The revive sent exactly one SMS through the test's connection.
		assertEquals(1, sent.size());
		assertNotNull(canvas.mapImage);
		settle();
		// A second settle also waits for events that the first one's events queued.
		settle();
	}

	/** From the map: the barracks' paid fight with the general, won, and FIRE on the result. */
	private static void winGeneral() {
		// The barracks take martial 50; test c sets 100 beforehand.
		enter(3);
		press(FIRE);
		closeMessage();
		until("the general's battle", () -> MainCanvas.screenState == 5);
		assertTrue(battle().boss);
		winBattle();
		hold(FIRE, "the battle ends", () -> MainCanvas.screenState != 5);
	}

	@Test
	public void c_onlyTheGeneralWonAbove80EndsTheGameAndRightSoftGoesToTheMenu() {
		// Paid first, so the general's fight can start and winBattle may buy potions.
		pay();
		MainCanvas.smithSkill = MainCanvas.hunterSkill = MainCanvas.martialSkill = 100;
		// Starting from 75, the general's win adds 5 (80 to 85 below) and the ambush's win adds 3,
		// giving 75 + 5 + 3 = 83. At 80 the general does not end the game, because 80 is not above
		// 80.
		MainCanvas.reputation = 75;
		winGeneral();
		assertEquals("back to the barracks", 3, MainCanvas.screenState);
		leave();
		ambush();
		winBattle();
		hold(FIRE, "the battle ends", () -> MainCanvas.screenState != 5);
		assertEquals("back to the forest above 80", 3, MainCanvas.screenState);
		assertEquals(83, MainCanvas.reputation);
		leave();
		MainCanvas.reputation = 80;
		winGeneral();
		assertEquals("game over", 9, MainCanvas.screenState);
		assertEquals(85, MainCanvas.reputation);
		hold(RIGHT_SOFT, "the main menu", () -> MainCanvas.screenState == 1);
	}
}
