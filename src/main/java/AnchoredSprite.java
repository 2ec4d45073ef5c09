/**
 * Offsets are read from the anchor on every call, so moving the anchor moves the sprite.
 */
public final class AnchoredSprite extends SpriteAnimator {

	private Point anchor;

	public AnchoredSprite(AnimationData data, Point point) {
		super(data);
		this.anchor = point;
	}

	public final int getOffsetX() {
		return anchor.getWidth();
	}

	public final int getOffsetY() {
		return anchor.getHeight();
	}

	// position comes from the anchor, so frame offsets are ignored
	public final void translate(int dx, int dy) {
	}
}
