/*
 * Screen element that takes sequence 1 for orientation 0 or sequence 2 for orientation 1, and
 * draws its painter's current frame only while active.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionItem extends BaseScreen {
	private int orientation;

	public OptionItem(AnimationData spriteData, int renderMode, int orientation, boolean startActive) {
		super(10, renderMode, spriteData, startActive);
		this.orientation = orientation;
		if (orientation == 0) {
			painter.setSequence(1);
		} else if (orientation == 1) {
			painter.setSequence(2);
		}
	}

	public final void draw(Graphics g) {
		if (active)
			painter.drawParts(g);
	}
}
