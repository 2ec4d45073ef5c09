/*
 * Screen element toggled by onShow, which only sets a pending activate or deactivate flag. The
 * next onEvent applies it: it switches the painter between sequence 21 and sequence 0, sets the
 * active flags, and has the game screen handle event 24, refresh targets and update links. Mode 4
 * keeps sequence 21 and never advances frames.
 */
import javax.microedition.lcdui.Graphics;

public final class SubMenu extends BaseScreen {
	private boolean openPending;
	public OptionItem[] items = new OptionItem[100];
	public int beamCount;
	private boolean closePending;
	int mode;

	public SubMenu(AnimationData data, int renderMode, int mode, boolean startActive) {
		super(8, renderMode, data, startActive);
		this.mode = mode;
		if (mode == 4) {
			painter.setSequence(21);
		} else {
			if (!active)
				painter.setSequence(0);
			else
				painter.setSequence(21);
		}
	}

	public final void draw(Graphics graphics) {
		painter.drawParts(graphics);
	}

	public final void onEvent(int deltaMs) {
		if (mode != 4)
			painter.advanceFrame();
		if (openPending) {

			active = true;
			if (painter.frameSet != 21)
				painter.setSequence(21);
			Engine.getInstance().getGameScreen().handleEvent(24, 0);
			Engine.getInstance().getGameScreen().refreshTargets();
			Engine.getInstance().getGameScreen().updateLinks(this, items, beamCount);
			openPending = false;
		}
		if (closePending) {
			active = false;
			// Only the first beamCount items are deactivated.
			for (int i = 0; i < beamCount; i++) {
				items[i].active = false;
			}

			if (painter.frameSet != 0 && mode != 4)
				painter.setSequence(0);
			Engine.getInstance().getGameScreen().handleEvent(24, 0);
			Engine.getInstance().getGameScreen().refreshTargets();
			Engine.getInstance().getGameScreen().updateLinks(this, items, beamCount);

			closePending = false;
		}
	}

	public final void onShow() {
		if (active)
			closePending = true;
		else
			openPending = true;
	}

	/**
	 * True only between onShow on an inactive menu and the next onEvent.
	 */
	public final boolean isReady() {
		return openPending;
	}

	/**
	 * Brings the painter sequence back in line with active after the base class restores it.
	 */
	public final void restoreActive() {
		super.restoreActive();
		if (active) {
			if (painter.frameSet != 21)
				painter.setSequence(21);
		} else if (painter.frameSet != 0 && mode != 4)
			painter.setSequence(0);
	}
}
