public abstract class GameConfig
{
	public static final int barSize = Utilities.toFixed(72);

	public static final int tileSizeSmall = Utilities.toFixed(48);

	public static final int tileSizeLarge = Utilities.toFixed(12);

	public static final int tileStep = Utilities.toFixed(8);

	public static final int maxDelay = (int) Utilities.fixedDivide(5000000L, 2000000L);

	public static final int[] levelRows = new int[]
	{ 15, 15, 15, 15, 15, 15, 16, 5, 6, 7, 15, 15, 15 };

	public static final int[] pathOne;

	public static final int[] pathTwo;
	static
	{
		(pathOne = new int[5])[0] = 1;
		((GameConfig) null).pathOne[3] = 2;
		((GameConfig) null).pathOne[4] = 3;
		((GameConfig) null).pathOne[1] = 4;
		((GameConfig) null).pathOne[2] = 5;

		(pathTwo = new int[5])[0] = 6;
		((GameConfig) null).pathTwo[3] = 2;
		((GameConfig) null).pathTwo[4] = 4;
		((GameConfig) null).pathTwo[1] = 3;
		((GameConfig) null).pathTwo[2] = 5;
	}

	public static final int[] pathThree = new int[]
	{ 139 };

	public static final int[] pathFour = new int[]
	{ 138, 18, -1, -1, -1 };

	public static final int[] pathFive = new int[]
	{ 139, 47, 0, 1, 6, 2, 4, 3, 5 };

	public static final int[] pathSix = new int[]
	{ 47, -1, -1, 49, 50 };

	public static final int[] pathSeven = new int[]
	{ 139, 47, 48, 28, -1, -1, -1, 19, 9, 8, 7, 13, 10, 12, 14, 11, 6, 2, 4, 3, 5, 42, 33, 136, 49, 50, 51 };

	public static final int[] pathEight = new int[]
	{ 28, -1, -1, -1, 19, 9, 8, 7, 13, 10, 12, 14, 11, 42, 33, 49, 50, 51, -1, -1, -1, 21, 22, 20, 23, -1, -1, 24, 27,
			46, 15, 17, 16, 25, 26, 29, 30, 31, 34, 35, 36, 37, -1, 38, 41, 39, 40, 43, 44, 45, 32, 52, 135, 137, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	public static final int[] pathNine = new int[]
	{ 135, 137 };
	public static int counter = 99999;
	public static final int[] pathTen;
	public static final int pathCount;

	static
	{
		pathTen = new int[]
		{ 0, 1, 47 };
		pathCount = pathTen.length;
	}

	public static final int[][] gridShape =
	{
	{ 100, 20 } };
	public static final int[][] gridSizes =
	{
	{ 20, 17 },
	{ 20, 17 },
	{ 60, 17 } };
	public static final int gridRows = gridShape.length;
	public static final int gridCols = gridSizes.length;

	public static final int[] spriteSteps =
	{ 9, 8, 7, 13, 10, 12, 14, 11 };

	public static final int[] spriteDelays =
	{ 8, 16, 32, 64, 8, 16, 32, 64 };

	public static final int[] spriteOffsets =
	{ 64, 32, 16, 8, 64, 32, 16, 8 };

	public static final int[] frameDurations =
	{ 32, 32, 32, 64, 64, 64, 32, 32, 32, 64, 64, 64 };

}
