/*
 * Plays the martial hall's minefield with keys and checks its rules by reading the canvas's grids
 * through reflection. board holds the layout, cover what is opened (-1 still covered), and flags
 * and questionMarks hold the marks. Each board is started with startBoard, which pays and picks
 * the mini game; the first FIRE lays the mines. finish takes the result back to the map. Tests run
 * in name order on one game, and the paid connection is withdrawn after each.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Phone.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The paid minefield of the martial hall. Column c, row r is board[c][r]; 0 is a mine, 9 an empty cell. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toMainMenu(false);
		newGame();
	}

	@After
	public void paintNeverThrew() {
		unpaid();
		assertPaintNeverThrew();
	}

	private static int[][] grid(String name) {
		return (int[][]) field(canvas, name);
	}

	/** From the map: into the martial hall and through the paid mode choice to a fresh board. */
	private static void startBoard(int martial) {
		// The cast to byte keeps every value used here, up to 99.
		MainCanvas.martialSkill = (byte) martial;
		// Paid so that LEFT_SOFT on the mode choice is accepted and sends the one SMS checked
		// below.
		pay();
		enter(4);
		closeMessage();
		press(LEFT_SOFT);
		assertEquals(1, sent.size());
		assertEquals(2, MainCanvas.miniGameState);
		assertEquals(8 + martial / 8, number(canvas, "minesLeft"));
	}

	private static void moveTo(int col, int row) {
		// Only RIGHT and DOWN are pressed, at most eight times each. Reaching a smaller column or
		// row relies on the cursor wrapping at the edge, and the asserts below fail otherwise.
		for (int i = 0; i < 8 && canvas.cursorCol != col; i++) {
			press(RIGHT);
		}
		for (int i = 0; i < 8 && canvas.cursorRow != row; i++) {
			press(DOWN);
		}
		assertEquals(col, canvas.cursorCol);
		assertEquals(row, canvas.cursorRow);
	}

	private static void open(int col, int row) {
		moveTo(col, row);
		press(FIRE);
	}

	private static void mark(int col, int row) {
		moveTo(col, row);
		press(POUND);
	}

	private static int mines() {
		int count = 0;
		for (int[] column : grid("board")) {
			for (int cell : column) {
				count += cell == 0 ? 1 : 0;
			}
		}
		return count;
	}

	private static boolean near(int c, int r, int col, int row) {
		// True for the eight cells around (col, row) but not the cell itself. Example: (4, 5) is
		// near (3, 4), but (5, 4) is not.
		return Math.abs(c - col) <= 1 && Math.abs(r - row) <= 1 && (c != col || r != row);
	}

	/** FIRE on the result board: the message, then the map. */
	private static void finish() {
		press(FIRE);
		assertFalse(MainCanvas.inMiniGame);
		assertNotNull(canvas.mapImage);
		closeMessage();
		leave();
	}

	private static void runOutOfTime() throws Exception {
		Field timeLeft = MainCanvas.class.getDeclaredField("timeLeft");
		timeLeft.setAccessible(true);
		// Set directly so the board ends as a loss, gameResult 1, without waiting out the clock.
		timeLeft.setInt(canvas, 3);
		until("the timer runs out", () -> MainCanvas.gameResult == 1);
	}

	@Test
	public void a_firstFireMakesTheBoardAroundTheCursorAndAMineLoses() {
		startBoard(40);
		open(3, 4);
		int[][] board = grid("board"), cover = grid("cover");
		assertEquals(13, mines());
		// The first opened cell is never a mine and is already uncovered.
		assertNotEquals("never a mine under the first cell", 0, board[3][4]);
		assertEquals(board[3][4], cover[3][4]);
		// Opens the first cell, row-major through k, that is empty and still covered. This lets
		// the test see whether an empty cell opens as 9.
		for (int k = 0; k < 64; k++) {
			if (board[k / 8][k % 8] == 9 && cover[k / 8][k % 8] == -1) {
				open(k / 8, k % 8);
				assertEquals(9, cover[k / 8][k % 8]);
				break;
			}
		}
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				int around = 0;
				for (int i = 0; i < 8; i++) {
					for (int j = 0; j < 8; j++) {
						around += near(i, j, c, r) && board[i][j] == 0 ? 1 : 0;
					}
				}
				if (board[c][r] != 0) {
					// Each safe cell holds its count of adjacent mines, and 9 when there are none;
					// a cell touching two mines holds 2.
					assertEquals("cell " + c + "," + r, around == 0 ? 9 : around, board[c][r]);
				}
				// An opened empty cell opens all its neighbours; no mine is ever opened.
				for (int i = 0; i < 8; i++) {
					for (int j = 0; j < 8; j++) {
						if (cover[c][r] == 9 && near(i, j, c, r)) {
							assertEquals(board[i][j], cover[i][j]);
						}
					}
				}
				// Mines are never uncovered.
				assertTrue(board[c][r] != 0 || cover[c][r] == -1);
			}
		}
		// '#' on a covered cell: flag, question mark, none.
		int col = 0, row = 0;
		// Walks row-major: the column advances, and the row steps after the column wraps to 0.
		while (cover[col][row] != -1) {
			col = (col + 1) % 8;
			row = col == 0 ? row + 1 : row;
		}
		mark(col, row);
		// Flag is 1 in flags; the next '#' sets flags back to 9 and questionMarks to 1, and a
		// third clears the question mark.
		assertEquals(1, grid("flags")[col][row]);
		press(POUND);
		assertEquals(9, grid("flags")[col][row]);
		assertEquals(1, grid("questionMarks")[col][row]);
		press(POUND);
		assertEquals(9, grid("flags")[col][row]);
		assertNotEquals(1, grid("questionMarks")[col][row]);
		// '*' pauses into the system menu; resuming goes back to the board.
		press(STAR);
		// Screen 4 is the system menu; RIGHT_SOFT resumes into the scene, screen 3, with the board
		// still undecided.
		assertEquals(4, MainCanvas.screenState);
		press(RIGHT_SOFT);
		assertEquals(3, MainCanvas.screenState);
		assertEquals(0, MainCanvas.gameResult);
		// Finds the first mine, row-major.
		for (col = 0, row = 0; board[col][row] != 0; col = (col + 1) % 8, row = col == 0 ? row + 1 : row) {
		}
		open(col, row);
		assertEquals(1, MainCanvas.gameResult);
		finish();
		// A loss leaves martial unchanged.
		assertEquals(40, MainCanvas.martialSkill);
	}

	@Test
	public void b_fireOnANumberOpensTheRestOnlyWhenItsMinesAreFlagged() throws Exception {
		// Martial 0 gives 8 mines, and a board may offer no opened number with two covered safe
		// neighbours, so up to 20 boards are tried.
		for (int tries = 0; tries < 20; tries++) {
			startBoard(0);
			open(0, 0);
			int[][] board = grid("board"), cover = grid("cover");
			// An opened number with two covered safe neighbours, w and v.
			for (int c = 0; c < 8; c++) {
				for (int r = 0; r < 8; r++) {
					int w = -1, v = -1;
					for (int k = 0; k < 64; k++) {
						// w keeps the last matching neighbour found, and v the one before it.
						if (cover[c][r] > 0 && cover[c][r] < 9 && near(k / 8, k % 8, c, r) && board[k / 8][k % 8] != 0 && cover[k / 8][k % 8] == -1) {
							v = w;
							w = k;
						}
					}
					// Fewer than two such neighbours: this number is skipped.
					if (v < 0) {
						continue;
					}
					// A wrong flag does not count: one mine left unflagged, the chord stays shut.
					int last = -1;
					// Flags every adjacent mine but the last one found, which is left in last.
					for (int k = 0; k < 64; k++) {
						if (near(k / 8, k % 8, c, r) && board[k / 8][k % 8] == 0) {
							if (last >= 0) {
								mark(last / 8, last % 8);
							}
							last = k;
						}
					}
					// The wrong flag on w makes the flag count equal the number, yet one mine is
					// unflagged, so the chord must leave v covered.
					mark(w / 8, w % 8);
					open(c, r);
					assertEquals(-1, cover[v / 8][v % 8]);
					// '#' twice more on w turns its flag into a question mark and then clears it,
					// so only true mines are flagged.
					mark(w / 8, w % 8);
					press(POUND);
					mark(last / 8, last % 8);
					open(c, r);
					for (int k = 0; k < 64; k++) {
						if (near(k / 8, k % 8, c, r)) {
							// Now every safe neighbour shows its value, and every mine stays
							// covered at -1.
							assertEquals(board[k / 8][k % 8] == 0 ? -1 : board[k / 8][k % 8], cover[k / 8][k % 8]);
						}
					}
					assertEquals(0, MainCanvas.gameResult);
					// Ends the undecided board as a loss so finish can return to the map.
					runOutOfTime();
					finish();
					return;
				}
			}
			runOutOfTime();
			finish();
		}
		fail("no board with a number to open around");
	}

	@Test
	public void c_flaggingEveryMineWinsMartialCappedAt100() {
		for (int martial : new int[] { 48, 99 }) {
			startBoard(martial);
			// The first FIRE lays the board, so the mines are read after it.
			open(5, 5);
			int[][] board = grid("board");
			int left = mines();
			for (int k = 0; k < 64; k++) {
				if (board[k / 8][k % 8] == 0) {
					// The board is still undecided until the last mine is flagged.
					assertEquals(0, MainCanvas.gameResult);
					mark(k / 8, k % 8);
					left--;
				}
			}
			assertEquals(0, left);
			assertEquals(2, MainCanvas.gameResult);
			finish();
			// A win adds 4 below 50 and is capped at 100: 48 becomes 52, and 99 becomes 100 rather
			// than 103.
			assertEquals(martial < 50 ? martial + 4 : 100, MainCanvas.martialSkill);
		}
	}
}
