import javax.microedition.lcdui.Graphics;

public final class OptionItem extends BaseScreen {
	private int kind2;

	public OptionItem(AnimationData spriteData, int renderMode, int kind, boolean startActive) {
		super(10, renderMode, spriteData, startActive);
		kind2 = kind;
		if (kind2 == 0) {
			painter.setSequence(1);
		} else if (kind2 == 1) {
			painter.setSequence(2);
		}
	}

	public final void draw(Graphics g) {
		if (active)
			painter.drawParts(g);
	}
}
