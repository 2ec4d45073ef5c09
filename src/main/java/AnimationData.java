/*
 * Holds the tables a SpriteAnimator reads: sequence ranges, frame records, drawing commands, shape
 * parameters and per-group image id arrays.
 */
import java.util.Vector;

public final class AnimationData {

	public short[] sequenceRanges;

	public short[] frameIndexes;

	public short[] commandStream;

	public short[] rectData;

	public short[] shapeIndexes;

	public int[] arcData;

	public int[] lineColors;

	public int[] rectColors;

	public int[] roundRectData;
	short[] commandRanges;

	Vector colorTable;

	protected AnimationData() {
		colorTable = new Vector();
	}
}
