/**
 * Sprite drawn at its own offset pair, which is set in the constructor and then shifted by each
 * frame's movement passed to translate.
 */
public final class FixedOffsetSprite extends SpriteAnimator {

	public FixedOffsetSprite(AnimationData data, int offsetX, int offsetY) {
		super(data);
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	int offsetX;

	int offsetY;

	public final int getOffsetX() {
		return offsetX;
	}

	public final int getOffsetY() {
		return offsetY;
	}

	public final void translate(int dx, int dy) {
		offsetX += dx;
		offsetY += dy;
	}
}
