import static org.junit.Assert.*;

import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs FB in MicroEmulator once, as the phone does; the tests follow the jobs of JOBS.md in name
 * order, each leaving the game where the next one picks it up, and Exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FunnyBallsTest {

	static final int SOFT = -7;

	// A field with no line of three and no move that makes one.
	static final String[] NO_MOVE = {"123456", "456712", "712345", "345671", "671234", "234567", "567123"};

	@BeforeClass
	public static void start() {
		Headless.main(new String[] {"--usesystemclassloader", "FB"});
		await(() -> FB.game != null && GameCanvas.screen == 1);
		shown();
	}

	/** Waits until MicroEmulator shows the game's canvas, as a player would before the next key. */
	static void shown() {
		await(() -> FB.display.getCurrent() == FB.game && GameCanvas.visible);
	}

	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	static void key(int code) {
		FB.game.keyPressed(code);
	}

	static int arrow(int gameAction) {
		return FB.game.getKeyCode(gameAction);
	}

	static void choose(int item) {
		assertEquals(1, GameCanvas.screen);
		while (GameCanvas.menuIndex != item) {
			key(arrow(Canvas.DOWN));
		}
		key(SOFT);
	}

	/** Continues the game or starts a new one, past its help messages. */
	static void play() {
		if (GameCanvas.helpStage == 3) {
			key(Canvas.KEY_NUM5);
		}
		if (GameCanvas.screen != 0) {
			choose(0);
		}
		await(() -> GameCanvas.state == 0);
		while (GameCanvas.helpStage != 0) {
			key(Canvas.KEY_NUM5);
		}
	}

	static Form form() {
		await(() -> FB.display.getCurrent() instanceof Form);
		return (Form) FB.display.getCurrent();
	}

	static void setField(String... rows) {
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 6; x++) {
				GameCanvas.board[x + 3][y + 3] = rows[y].charAt(x) - '0';
			}
		}
	}

	static String field() {
		String text = "";
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 6; x++) {
				text += GameCanvas.board[x + 3][y + 3];
			}
			text += y < 6 ? "," : "";
		}
		return text;
	}

	static boolean hasLine() {
		int[][] b = GameCanvas.board;
		for (int x = 3; x < 9; x++) {
			for (int y = 3; y < 10; y++) {
				if (b[x][y] != 0 && (b[x][y] == b[x + 1][y] && b[x][y] == b[x + 2][y]
						|| b[x][y] == b[x][y + 1] && b[x][y] == b[x][y + 2])) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean hasMove() {
		int[][] b = GameCanvas.board;
		for (int x = 3; x < 9; x++) {
			for (int y = 3; y < 10; y++) {
				for (int d = 0; d < 2; d++) {
					int x2 = x + 1 - d, y2 = y + d, t = b[x][y];
					if (b[x2][y2] == 0) {
						continue;
					}
					b[x][y] = b[x2][y2];
					b[x2][y2] = t;
					boolean line = hasLine();
					b[x2][y2] = b[x][y];
					b[x][y] = t;
					if (line) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Switches the last two balls of the cursor into a line of three in the second row: the row
	 * above falls, the refill makes a second line in the top row, and the next refill leaves no
	 * move, so the game ends with 10 points more than the given score.
	 */
	static void lastMove(int score) {
		GameCanvas.score = score;
		setField("123456", "442712", "714345", "345671", "671234", "234567", "567123");
		GameCanvas.random = new Random() {
			int[] next = {5, 5, 5, 4, 5, 6};
			int i;

			public int nextInt() {
				return i < next.length ? next[i++] : super.nextInt();
			}
		};
		GameCanvas.cursorCol = 2;
		GameCanvas.cursorRow = 1;
		GameCanvas.cursorVertical = 1;
		key(Canvas.KEY_NUM5);
		await(() -> GameCanvas.state == 7);
	}

	static void assertTable(String names, String scores) {
		String n = "", s = "";
		for (int i = 0; i < 5; i++) {
			n += HighScores.names[i].trim() + " ";
			s += HighScores.scores[i] + " ";
		}
		assertEquals(names, n.trim());
		assertEquals(scores, s.trim());
	}

	@Test
	public void job01_startLoadsDataAndShowsMenu() {
		assertEquals(1, GameCanvas.screen);
		assertEquals(0, GameCanvas.menuIndex);
		assertEquals(7, GameCanvas.state);
		for (int i = 0; i < 5; i++) {
			assertNotNull(ImageCache.getImage(i));
		}
		assertEquals("New Game,High Scores,Credits,About,Help,Exit,Continue", String.join(",", MenuItems.labels));
		assertTable("Alice Bill Carla David Eva", "200 150 100 80 60");
	}

	@Test
	public void job02_menuWrapsAndSoftKeyChooses() {
		key(arrow(Canvas.UP));
		assertEquals(5, GameCanvas.menuIndex);
		key(arrow(Canvas.DOWN));
		assertEquals(0, GameCanvas.menuIndex);
		key(Canvas.KEY_NUM2);
		assertEquals(5, GameCanvas.menuIndex);
		key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM8);
		assertEquals(1, GameCanvas.menuIndex);
		key(SOFT);
		assertEquals(5, GameCanvas.screen);
		key(SOFT);
		assertEquals(1, GameCanvas.screen);
	}

	@Test
	public void job03_textPagesScrollWithinTheirEnds() {
		String[] titles = {"Credits", "About", "Help"};
		int[] screens = {3, 2, 4};
		for (int i = 0; i < 3; i++) {
			choose(i + 2);
			assertEquals(screens[i], GameCanvas.screen);
			TextPager page = i == 0 ? GameCanvas.creditsDialog : i == 1 ? GameCanvas.aboutDialog
					: GameCanvas.helpDialog;
			assertEquals(titles[i], page.title);
			int last = Math.max(0, page.lines.length - page.visibleLines);
			for (int k = 0; k <= page.lines.length; k++) {
				key(arrow(Canvas.DOWN));
			}
			assertEquals(last, page.firstLine);
			key(Canvas.KEY_NUM2);
			assertEquals(Math.max(0, last - 1), page.firstLine);
			for (int k = 0; k <= page.lines.length; k++) {
				key(arrow(Canvas.UP));
			}
			assertEquals(0, page.firstLine);
			key(SOFT);
			assertEquals(1, GameCanvas.screen);
			assertEquals(i + 2, GameCanvas.menuIndex);
		}
		assertTrue(GameCanvas.helpDialog.visibleLines < GameCanvas.helpDialog.lines.length);
	}

	@Test
	public void job04_highScoresShowTheTable() {
		choose(1);
		assertEquals(5, GameCanvas.screen);
		assertArrayEquals(new String[] {"Alice\u0001200", "Bill\u0001150", "Carla\u0001100", "David\u000180",
				"Eva\u000160"}, GameCanvas.highScoresDialog.lines);
		key(SOFT);
		assertEquals(1, GameCanvas.screen);
		assertEquals(1, GameCanvas.menuIndex);
	}

	@Test
	public void job05_newGameLaysPlayableBoard() {
		GameCanvas.score = 40;
		choose(0);
		await(() -> GameCanvas.state == 0);
		assertEquals(0, GameCanvas.screen);
		assertEquals(0, GameCanvas.score);
		String kinds = field().replace(",", "");
		assertEquals(42, kinds.length());
		assertTrue(kinds, kinds.matches("[1-7]+"));
		assertFalse(hasLine());
		assertTrue(hasMove());
		assertEquals(1, GameCanvas.helpStage);
		key(Canvas.KEY_NUM5);
		assertEquals(2, GameCanvas.helpStage);
		key(SOFT);
		assertEquals(0, GameCanvas.helpStage);
		assertEquals(0, GameCanvas.screen);
	}

	@Test
	public void job06_cursorMovesWrapsAndTurns() {
		play();
		GameCanvas.cursorCol = 0;
		GameCanvas.cursorRow = 0;
		GameCanvas.cursorVertical = 0;
		key(arrow(Canvas.LEFT));
		assertEquals(4, GameCanvas.cursorCol);
		key(Canvas.KEY_NUM6);
		assertEquals(0, GameCanvas.cursorCol);
		key(Canvas.KEY_NUM2);
		assertEquals(6, GameCanvas.cursorRow);
		key(Canvas.KEY_NUM1);
		assertEquals(1, GameCanvas.cursorVertical);
		assertEquals(5, GameCanvas.cursorRow);
		key(arrow(Canvas.DOWN));
		assertEquals(0, GameCanvas.cursorRow);
		key(arrow(Canvas.UP));
		assertEquals(5, GameCanvas.cursorRow);
		key(Canvas.KEY_NUM4);
		assertEquals(5, GameCanvas.cursorCol);
		key(Canvas.KEY_NUM9);
		assertEquals(0, GameCanvas.cursorVertical);
		assertEquals(4, GameCanvas.cursorCol);
		key(arrow(Canvas.RIGHT));
		assertEquals(0, GameCanvas.cursorCol);
	}

	@Test
	public void job07_switchBurstsLinesDropsAndRefillsAgainWhileLinesForm() {
		play();
		lastMove(0);
		assertEquals("567456,123712,712345,345671,671234,234567,567123", field());
		assertEquals(10, GameCanvas.score);
	}

	@Test
	public void job07_switchWithoutLineSwitchesBack() {
		play();
		setField(NO_MOVE);
		GameCanvas.score = 30;
		key(Canvas.KEY_NUM5);
		assertEquals(0, GameCanvas.state);
		assertEquals(String.join(",", NO_MOVE), field());
		assertEquals(30, GameCanvas.score);
	}

	@Test
	public void job08_pauseAndContinueKeepBoardAndScore() {
		play();
		String before = field();
		int score = GameCanvas.score;
		key(SOFT);
		assertEquals(1, GameCanvas.screen);
		assertEquals(0, GameCanvas.menuIndex);
		assertNotEquals(7, GameCanvas.state);
		key(SOFT);
		assertEquals(0, GameCanvas.screen);
		assertEquals(0, GameCanvas.state);
		assertEquals(before, field());
		assertEquals(score, GameCanvas.score);
	}

	@Test
	public void job09_gameOverThenScoreIsChecked() {
		play();
		lastMove(50);
		assertEquals(3, GameCanvas.helpStage);
		key(Canvas.KEY_NUM5);
		// 60 only ties the lowest entry, so no name is asked for.
		assertEquals(1, GameCanvas.screen);
		assertEquals(7, GameCanvas.state);
	}

	@Test
	public void job10_highScoreIsNamedStoredAndLoaded() throws Exception {
		play();
		lastMove(170);
		key(SOFT);
		assertEquals("High Score", form().getTitle());
		assertEquals("Player", FB.nameField.getString());
		FB.nameField.setString("Ann");
		FB.app.commandAction(FB.submitCmd, FB.display.getCurrent());
		assertEquals(5, GameCanvas.screen);
		shown();
		assertTable("Alice Ann Bill Carla David", "200 180 150 100 80");
		RecordStore store = RecordStore.openRecordStore("bestgame", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		HighScores.scores = new int[6];
		HighScores.loadScores();
		assertTable("Alice Ann Bill Carla David", "200 180 150 100 80");
		key(SOFT);
		assertEquals(1, GameCanvas.screen);
	}

	@Test
	public void job10_nameAskedAgainWhenEmptyAndCancelDropsScore() {
		play();
		lastMove(90);
		key(SOFT);
		Form first = form();
		assertEquals("Ann", FB.nameField.getString());
		FB.nameField.setString(" ");
		FB.app.commandAction(FB.submitCmd, first);
		await(() -> FB.display.getCurrent() instanceof Form && FB.display.getCurrent() != first);
		assertEquals(100, GameCanvas.score);
		FB.app.commandAction(FB.cancelCmd, FB.display.getCurrent());
		assertEquals(0, GameCanvas.score);
		assertTable("Alice Ann Bill Carla David", "200 180 150 100 80");
		shown();
		assertEquals(1, GameCanvas.screen);
	}

	@Test
	public void job11_newGameAfterGameOverStartsFresh() {
		assertEquals(7, GameCanvas.state);
		String over = field();
		GameCanvas.score = 40;
		choose(0);
		await(() -> GameCanvas.state == 0);
		assertEquals(0, GameCanvas.score);
		assertEquals(1, GameCanvas.helpStage);
		assertNotEquals(over, field());
	}

	@Test
	public void job12_exitAsksForTheNameThenEnds() {
		play();
		key(SOFT);
		GameCanvas.score = 10000;
		choose(5);
		form();
		// Wider than a line of the table, with no space to wrap at.
		FB.nameField.setString("mmmmmm");
		FB.app.commandAction(FB.submitCmd, FB.display.getCurrent());
		assertEquals("mmmmmm\u000110000", GameCanvas.highScoresDialog.lines[0]);
		shown();
		assertSame(FB.app, MIDletBridge.getCurrentMIDlet());
		key(SOFT);
		assertNotSame(FB.app, MIDletBridge.getCurrentMIDlet());
	}
}
