/**
 * Indexed by table position: one phrase per rank, best first.
 */
public class MenuText {

	// Ranks 0 to 4 of the high score table, as said in the high score form.
	public static String ranks[] = new String[]{"best", "second best",
			"third best", "fourth best", "fifth best"};
}
