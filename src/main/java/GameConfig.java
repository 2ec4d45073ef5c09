/**
 * Static game tables: camera speeds converted to fixed point through Utilities, and integer id
 * lists for resources, music, splash and help images, flags and language names, plus column sizes
 * and three input sequences. Being abstract with only static members, it is used through its
 * fields and cannot be instantiated directly. Two static blocks fill the language and flag tables
 * and derive splashCount.
 */
public abstract class GameConfig
{
	public static final int cameraSpeedX = Utilities.toFixed(72);

	public static final int cameraSpeedY = Utilities.toFixed(48);

	public static final int minCameraSpeedX = Utilities.toFixed(12);

	public static final int minCameraSpeedY = Utilities.toFixed(8);

	/**
	 * Evaluated once at class load as a long fixed-point quotient, then narrowed to int.
	 */
	public static final int cameraSpeedFactor = (int) Utilities.fixedDivide(5000000L, 2000000L);

	public static final int[] floorSequences = new int[]
	{ 15, 15, 15, 15, 15, 15, 16, 5, 6, 7, 15, 15, 15 };

	public static final int[] languageNameIds;

	public static final int[] flagImageIds;
	/**
	 * Each array gets five slots, filled at indices 0, 3, 4, 1, 2; the parenthesised assignment
	 * creates the array and sets slot 0 in one expression.
	 */
	static
	{
		(languageNameIds = new int[5])[0] = 1;
		languageNameIds[3] = 2;
		languageNameIds[4] = 3;
		languageNameIds[1] = 4;
		languageNameIds[2] = 5;

		(flagImageIds = new int[5])[0] = 6;
		flagImageIds[3] = 2;
		flagImageIds[4] = 4;
		flagImageIds[1] = 3;
		flagImageIds[2] = 5;
	}

	public static final int[] commonTexts = new int[]
	{ 139 };

	public static final int[] languageResources = new int[]
	{ 138, 18, -1, -1, -1 };

	public static final int[] introResources = new int[]
	{ 139, 47, 0, 1, 6, 2, 4, 3, 5 };

	public static final int[] backgroundAndFonts = new int[]
	{ 47, -1, -1, 49, 50 };

	public static final int[] menuResources = new int[]
	{ 139, 47, 48, 28, -1, -1, -1, 19, 9, 8, 7, 13, 10, 12, 14, 11, 6, 2, 4, 3, 5, 42, 33, 136, 49, 50, 51 };

	public static final int[] levelResources = new int[]
	{ 28, -1, -1, -1, 19, 9, 8, 7, 13, 10, 12, 14, 11, 42, 33, 49, 50, 51, -1, -1, -1, 21, 22, 20, 23, -1, -1, 24, 27,
			46, 15, 17, 16, 25, 26, 29, 30, 31, 34, 35, 36, 37, -1, 38, 41, 39, 40, 43, 44, 45, 32, 52, 135, 137, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	public static final int[] levelMusic = new int[]
	{ 135, 137 };
	/**
	 * Unlike the other fields this is not final, so it can be reassigned at run time.
	 */
	public static int noRecord = 99999;
	public static final int[] splashImages;
	public static final int splashCount;

	static
	{
		splashImages = new int[]
		{ 0, 1, 47 };
		// Follows the list's length, which is 3 here.
		splashCount = splashImages.length;
	}

	public static final int[][] textColumns =
	{
	{ 100, 20 } };
	public static final int[][] recordColumns =
	{
	{ 20, 17 },
	{ 20, 17 },
	{ 60, 17 } };
	/**
	 * Row counts of the two tables above: 1 and 3.
	 */
	public static final int textColumnCount = textColumns.length;
	public static final int recordColumnCount = recordColumns.length;

	public static final int[] helpImages =
	{ 9, 8, 7, 13, 10, 12, 14, 11 };

	/**
	 * The two unlock sequences hold the same four values in opposite orders, eight entries each;
	 * the lock sequence has twelve.
	 */
	public static final int[] unlockAllSequence =
	{ 8, 16, 32, 64, 8, 16, 32, 64 };

	public static final int[] unlockNextSequence =
	{ 64, 32, 16, 8, 64, 32, 16, 8 };

	public static final int[] lockAllSequence =
	{ 32, 32, 32, 64, 64, 64, 32, 32, 32, 64, 64, 64 };

}
