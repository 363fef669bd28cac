/*
 * Checks each map location's action, the checks that refuse it, and the message box, on one game
 * without music with tests in name order. Skills, energy and money are set directly on
 * MainCanvas's static fields before a scene is entered. One action is then run with FIRE, its
 * message is closed, and the fields are compared. No test pays, so any SMS goes through the host's
 * own connection. The @After step leaves a scene still open with no message, so the next test
 * starts from the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The scenes' actions, the checks that refuse them, and the message box. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toMainMenu(false);
		newGame();
	}

	@After
	public void backOnTheMap() {
		// Only in a scene with no message up; leave would otherwise press into the message box.
		if (MainCanvas.screenState == 3 && !MainCanvas.messageActive) {
			leave();
		}
		assertPaintNeverThrew();
	}

	private static void act() {
		press(FIRE);
		closeMessage();
	}

	@Test
	public void a_smithingCostsEnergyRaisesStrengthAndPaysUntilEnergyRunsOut() {
		MainCanvas.energy = 100;
		MainCanvas.smithSkill = 48;
		MainCanvas.money = 0;
		enter(0);
		act();
		// A forge costs 40 energy. Strength gains 2 below 50 (48 to 50) and 1 from 50 (50 to 51);
		// the pay is under 30, then under 50.
		assertEquals(60, MainCanvas.energy);
		assertEquals(50, MainCanvas.smithSkill);
		assertTrue(MainCanvas.money >= 0 && MainCanvas.money < 30);
		int money = MainCanvas.money;
		act();
		assertEquals(20, MainCanvas.energy);
		assertEquals(51, MainCanvas.smithSkill);
		assertTrue(MainCanvas.money - money >= 0 && MainCanvas.money - money < 50);
		money = MainCanvas.money;
		// With 20 energy left, below the 40 a forge takes, nothing changes.
		act();
		assertEquals("not enough energy", 20, MainCanvas.energy);
		assertEquals(51, MainCanvas.smithSkill);
		assertEquals(money, MainCanvas.money);
		MainCanvas.energy = 100;
		MainCanvas.smithSkill = 100;
		// Strength is capped at 100.
		act();
		assertEquals(100, MainCanvas.smithSkill);
		// DOWN and UP move between the action and the leave entry; FIRE on the leave entry returns
		// to the map.
		press(DOWN);
		assertEquals(1, MainCanvas.menuIndex);
		press(UP);
		assertEquals(0, MainCanvas.menuIndex);
		press(DOWN);
		press(FIRE);
		assertEquals(8, MainCanvas.screenState);
	}

	@Test
	public void b_huntingCostsEnergyRaisesAgilityAndPays() {
		// High strength and martial end an ambush quickly, should one come up on the way in.
		MainCanvas.smithSkill = 100;
		MainCanvas.martialSkill = 100;
		enter(1);
		if (MainCanvas.messageActive) {
			closeMessage();
			until("the ambush", () -> MainCanvas.screenState == 5);
			winBattle();
			// After the win, FIRE on the result screen returns to the forest scene.
			hold(FIRE, "the forest again", () -> MainCanvas.screenState == 3);
		}
		MainCanvas.energy = 100;
		MainCanvas.hunterSkill = 48;
		MainCanvas.money = 0;
		act();
		// A hunt costs 30 energy, and agility gains 2 below 50 and 1 from 50.
		assertEquals(70, MainCanvas.energy);
		assertEquals(50, MainCanvas.hunterSkill);
		assertTrue(MainCanvas.money >= 0 && MainCanvas.money < 20);
		int money = MainCanvas.money;
		act();
		assertEquals(40, MainCanvas.energy);
		assertEquals(51, MainCanvas.hunterSkill);
		assertTrue(MainCanvas.money - money >= 0 && MainCanvas.money - money < 40);
		// 30 is refused although a hunt takes 30, so the check wants more than the cost.
		MainCanvas.energy = 30;
		act();
		assertEquals("not enough energy", 30, MainCanvas.energy);
		assertEquals(51, MainCanvas.hunterSkill);
		assertEquals("closing a hunting message starts no battle", 3, MainCanvas.screenState);
	}

	@Test
	public void c_restingAtHomeRefillsEnergy() {
		MainCanvas.energy = 10;
		enter(2);
		act();
		// Resting fills energy to 100 from any level.
		assertEquals(100, MainCanvas.energy);
	}

	@Test
	public void d_barracksRefusesBelowMartial50AndStaysUnpaid() {
		MainCanvas.martialSkill = 49;
		enter(3);
		// Below martial 50 the barracks refuse, and no battle starts.
		act();
		assertEquals(3, MainCanvas.screenState);
		MainCanvas.martialSkill = 50;
		// At 50 the fight needs an SMS; unpaid, the scene stays and no battle starts.
		act();
		assertEquals("the host's SMS connection answers unpaid", 3, MainCanvas.screenState);
	}

	@Test
	public void e_martialHallOffersTheModesThenPlainTrainingCostsMoney() {
		MainCanvas.energy = 100;
		MainCanvas.money = 30;
		MainCanvas.martialSkill = 48;
		enter(4);
		// Entering the hall shows the mode message before any choice.
		assertTrue(MainCanvas.inMiniGame);
		closeMessage();
		assertEquals(1, MainCanvas.miniGameState);
		press(LEFT_SOFT);
		assertEquals("the mini game stays locked unpaid", 1, MainCanvas.miniGameState);
		// RIGHT_SOFT picks plain training and leaves the mini game.
		press(RIGHT_SOFT);
		assertFalse(MainCanvas.inMiniGame);
		act();
		// Below 50, training costs 30 money and gives 2, taking martial from 48 to 50.
		assertEquals(50, MainCanvas.martialSkill);
		assertEquals(0, MainCanvas.money);
		// From martial 50 the cost is 45, so 44 is refused.
		MainCanvas.money = 44;
		act();
		assertEquals("not enough money from martial 50", 50, MainCanvas.martialSkill);
		MainCanvas.money = 45;
		act();
		assertEquals(51, MainCanvas.martialSkill);
		assertEquals(0, MainCanvas.money);
		MainCanvas.martialSkill = 100;
		MainCanvas.money = 45;
		act();
		assertEquals(100, MainCanvas.martialSkill);
		MainCanvas.martialSkill = 10;
		// Below 50 the cost is 30, so 29 is refused.
		MainCanvas.money = 29;
		act();
		assertEquals("not enough money", 10, MainCanvas.martialSkill);
		MainCanvas.money = 100;
		// Too little energy refuses even with money, and no money is taken.
		MainCanvas.energy = 50;
		act();
		assertEquals("not enough energy", 10, MainCanvas.martialSkill);
		assertEquals(100, MainCanvas.money);
	}

	@Test
	public void f_casinoNeeds50AndPaysByTheDie() {
		MainCanvas.money = 49;
		enter(5);
		// Below 50 money the table is refused, and no dice are rolled.
		act();
		assertFalse(MainCanvas.diceReady);
		assertEquals(49, MainCanvas.money);
		for (int bet : new int[] { LEFT_SOFT, RIGHT_SOFT }) {
			MainCanvas.money = 100;
			press(FIRE);
			assertTrue(MainCanvas.diceReady);
			press(DOWN);
			assertEquals("only the soft keys act while betting", 0, MainCanvas.menuIndex);
			press(bet);
			// A roll above 2 counts as big, and LEFT_SOFT bets on big. From 100, a winning bet
			// leaves 140 and a losing one 50.
			boolean big = MainCanvas.randomValue > 2;
			assertEquals(big == (bet == LEFT_SOFT) ? 140 : 50, MainCanvas.money);
			closeMessage();
		}
	}

	@Test
	public void g_messageBoxTypesTwoLinesAPageAndRunsItsFollowUp() {
		// The phone's font fits 13 characters a line; the mode message then takes six lines, three pages.
		byte perLine = MainCanvas.charsPerLine;
		// Restored in the finally block, so later code sees the game's own width.
		MainCanvas.charsPerLine = 13;
		try {
			goTo(4);
			press(FIRE);
			// A key the moment the message appears is held off until two lines are typed.
			until("the mode message", () -> MainCanvas.messageActive);
			keys().keyPressed(FIRE);
			keys().keyReleased(FIRE);
			assertEquals(6, MainCanvas.lineCount);
			until("two lines typed", () -> MainCanvas.textPos > 0 && !MainCanvas.textTyping);
			assertEquals(0, MainCanvas.pageIndex);
			// 26 characters = two lines of 13.
			assertEquals(26, MainCanvas.textPos);
			// pageIndex counts lines, two to a page, so the second page is index 2 and the third
			// is index 4.
			hold(FIRE, "page two", () -> MainCanvas.pageIndex == 2);
			until("two more lines", () -> MainCanvas.textPos > 26 && !MainCanvas.textTyping);
			assertEquals(52, MainCanvas.textPos);
			// LEFT_SOFT turns pages as FIRE does.
			hold(LEFT_SOFT, "page three", () -> MainCanvas.pageIndex == 4);
			// The follow-up, the mode choice at miniGameState 1, runs only when the last page
			// closes.
			assertEquals(0, MainCanvas.miniGameState);
			hold(FIRE, "the last page closes", () -> !MainCanvas.messageActive);
			assertEquals(1, MainCanvas.miniGameState);
		} finally {
			MainCanvas.charsPerLine = perLine;
		}
		// Declines the mini game as in test e, so the @After step finds the scene and leaves it.
		press(RIGHT_SOFT);
	}
}
