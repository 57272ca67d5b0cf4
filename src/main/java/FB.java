/*
 * Runs the game as a MIDlet: it holds the shared display, font and command objects, starts a
 * splash thread the first time it is started, and handles every command event. Menu selections are
 * chosen by GameCanvas.menuIndex, and the high-score form is answered through submitCmd or
 * cancelCmd. When a new score ranks, finishGame and restartGame set exitPending or retryPending
 * before showing the form. Cancel or a later confirmCmd then performs that exit or retry. app must
 * be assigned by the constructor before showLowMemoryError or showHighScoreForm use it as the
 * listener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class FB extends MIDlet implements CommandListener {

	public static FB app;

	public static Display display;

	public static GameCanvas game;

	public static Font font;

	public static boolean retryPending;

	public static boolean started;

	public static boolean exitPending;

	public static Command cancelCmd;

	public static Command submitCmd;

	public static Command confirmCmd;

	public static Command exitCmd;

	public static Command okCmd;

	public static Command pauseCmd;

	public static Command selectCmd;

	public static Command scoreCmd;

	public static int pendingScreen;

	public static TextField nameField;

	public static String playerName;

	public static void showLowMemoryError() {
		app.destroyApp(true);

		Form warning = new Form("Funny Balls(TM)");

		warning.append("LOW MEMORY.\nUnable to access data.");
		warning.addCommand(exitCmd);
		warning.setCommandListener(app);

		FB.display.setCurrent(warning);
	}

	public static void showPendingScreen() {
		game.showMenu(pendingScreen);
	}

	public FB() {
		System.gc();

		app = this;
		display = Display.getDisplay(this);

		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		confirmCmd = new Command("OK", Command.OK, 1);
		exitCmd = new Command("EXIT", Command.OK, 1);
		pauseCmd = new Command("PAUSE", Command.SCREEN, 1);
		selectCmd = new Command("SELECT", Command.OK, 1);
		okCmd = new Command("OK", Command.OK, 1);
		cancelCmd = new Command("CANCEL", Command.SCREEN, 2);
		submitCmd = new Command("OK", Command.OK, 1);
		scoreCmd = new Command("OK", Command.OK, 1);
	}

	// Check the new score, if it is a high score, ask for the name.
	// Otherwise show the pending screen.
	public final void checkHighScore() {
		if (HighScores.findScorePosition() >= 0) {
			showHighScoreForm();
		} else {
			showPendingScreen();
		}
	}

	private final void showHighScoreForm() {
		// The rank indexes MenuText.ranks, so callers first check it is not -1; for example, with
		// stored scores 200, 150, 100, 80 and 60, a score of 120 gives rank 2.
		int rank = HighScores.findScorePosition();

		System.gc();

		String message = "Your score is " + GameCanvas.score + ".\nThis is the "
				+ MenuText.ranks[rank] + " score!\n";

		Form highForm = new Form("High Score");
		highForm.append(message + "Enter your name:");

		// A missing or blank previous name is replaced by "Player", so the field always opens with
		// text.
		if (playerName == null) {
			playerName = "Player";
		}

		playerName = playerName.trim();

		if (playerName.length() == 0) {
			playerName = "Player";
		}

		// The field takes at most six characters, the fixed width HighScores uses for each stored
		// name.
		nameField = new TextField(null, playerName, 6, TextField.ANY);

		highForm.append(nameField);
		highForm.addCommand(cancelCmd);
		highForm.addCommand(submitCmd);
		highForm.setCommandListener(app);

		GameCanvas.helpStage = 3;
		display.setCurrent(highForm);
	}

	public final void pauseApp() {
	}

	/**
	 * Exits at once unless the score ranks; otherwise it shows the form and sets exitPending so
	 * that cancel or confirm closes the app afterwards.
	 */
	private final void finishGame() {
		if (HighScores.findScorePosition() >= 0) {
			exitPending = true;

			showHighScoreForm();
		} else {
			destroyApp(true);

			notifyDestroyed();
		}
	}
	
	private final void saveHighScore() {
		// Relies on showHighScoreForm having created nameField.
		playerName = nameField.getString();

		nameField = null;

		// Newlines become spaces so the saved name stays on one line.
		playerName = playerName.replace('\n', ' ');
		playerName = playerName.trim();

		// A name that is empty after trimming reopens the form, which refills it with "Player".
		if (playerName.length() > 0) {
			HighScores.addScore(playerName, GameCanvas.score);

			// Clearing the score stops the same result from ranking again on a later check.
			GameCanvas.score = 0;
			game.showScreen(5);
		} else {
			showHighScoreForm();
		}
	}

	/**
	 * Clearing started lets a later startApp show the splash and build a new game.
	 */
	public final void destroyApp(boolean unconditional) {
		GameCanvas.finished = true;
		game = null;
		started = false;
	}

	public final void startApp() {
		// startApp can be called again after a pause; the splash is only started when no game is
		// running.
		if (!started) {
			started = true;
			new SplashScreen().showSplash(display);
		}
	}

	public final void commandAction(Command command, Displayable disp) {
		if (command == selectCmd) {
			int item = GameCanvas.menuIndex;

			// Menu items 0 to 5 each pick an action; any other index does nothing.
			switch (item) {
			case 0:
				pendingScreen = 0;

				// When state is 7, a restart first offers to record the current score.
				if (GameCanvas.state != 7) {
					game.startGame(0);
				} else {
					restartGame();
				}
				break;

			case 1:
				pendingScreen = item;

				game.showScreen(5);
				break;

			case 2:
				pendingScreen = item;

				game.showScreen(3);
				break;

			case 3:
				pendingScreen = item;

				game.showScreen(2);
				break;

			case 4:
				pendingScreen = item;

				game.showScreen(4);
				break;

			case 5:
				finishGame();
				break;
			}
		} else if (command == pauseCmd) {
			showPendingScreen();
		} else if (command == submitCmd) {
			saveHighScore();
		} else if (command == cancelCmd) {
			skipHighScore();
		} else if (command == scoreCmd) {
			checkHighScore();
		} else if (command == confirmCmd) {
			// A pending exit takes precedence over a pending retry, and both take precedence over
			// returning to the pending screen.
			if (exitPending) {
				destroyApp(true);

				notifyDestroyed();
			} else if (retryPending) {
				retryPending = false;
				game.startGame(1);
			} else {
				showPendingScreen();
			}
		} else if (command == exitCmd) {
			finishGame();
		}
	}

	/**
	 * Starts a new game at once, or shows the high-score form first and sets retryPending so the
	 * game starts after it closes.
	 */
	private final void restartGame() {
		if (HighScores.findScorePosition() >= 0) {
			retryPending = true;

			showHighScoreForm();
		} else {
			retryPending = false;
			game.startGame(1);
		}
	}

	/**
	 * Drops the typed name and the score, then carries out whichever exit or retry was pending.
	 */
	private final void skipHighScore() {
		nameField = null;
		GameCanvas.score = 0;

		if (exitPending) {
			destroyApp(true);

			notifyDestroyed();
		} else if (retryPending) {
			retryPending = false;
			game.startGame(1);
		} else {
			showPendingScreen();
		}
	}
}
