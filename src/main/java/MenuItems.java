/**
 * Menu positions index these labels, so their order fixes each item's text.
 */
public class MenuItems {

	// Items 0 to 5 of the main menu; item 0 reads the last label while a game is under way.
	public static String labels[] = new String[]{"New Game", "High Scores",
			"Credits", "About", "Help", "Exit", "Continue"};
}
