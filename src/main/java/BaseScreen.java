/*
 * Holds a board element's tile position, kind, variant and active flag, and draws through an
 * AnchoredSprite anchored on this object. The kind number alone decides the isLaser, isBlock,
 * isBeam and isTile checks. onEvent, onShow and isReady are empty defaults for subclasses.
 */
import javax.microedition.lcdui.Graphics;

public class BaseScreen implements Point
{

	int variant;

	/* tile coordinates of the piece */
	int x, y, kind, row;

	int offsetY;

	/* screen offset */
	public int screenY;
	public int screenX;

	/* runnable */
	boolean active;

	/**
	 * Snapshot of the constructor's active value; restoreActive copies it back.
	 */
	private boolean wasActive;

	/* SpriteAnimator */
	protected SpriteAnimator painter;

	int depth;

	int width, height;

	int elementId;

	public BaseScreen(int kind, int variant, AnimationData sequence, boolean active)
	{
		this.kind = kind;
		this.variant = variant;
		this.active = active;
		wasActive = active;
		painter = new AnchoredSprite(sequence, this);
		screenX = screenY = 0;
		elementId = -1;
	}

	public final boolean isActive()
	{
		return active;
	}

	public void onEvent(int value)
	{
	}

	public void draw(Graphics g)
	{
		painter.drawParts(g);
	}

	/**
	 * The first argument becomes x and the second becomes y.
	 */
	public final void setPosition(int valY, int valX)
	{
		x = valY;
		y = valX;
	}

	public final void setX(int value)
	{
		x = value;
	}

	public final int getX()
	{
		return x;
	}

	public final void setY(int value)
	{
		y = value;
	}

	public final int getY()
	{
		return y;
	}

	public final boolean isLaser()
	{
		return kind == 8;
	}

	public final boolean isBlock()
	{
		return kind == 20 || kind == 18 || kind == 19;
	}

	public final boolean isBeam()
	{
		return kind == 10;
	}

	/**
	 * True for every kind except 8, 10, 18, 19 and 20.
	 */
	public final boolean isTile()
	{
		return !(isBlock() || isLaser() || isBeam());
	}

	public final void setOffsetY(int value)
	{
		offsetY = value;
	}

	public final void setActive(boolean val)
	{
		active = val;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public void restoreActive()
	{
		active = wasActive;
	}

	public final int getVariant()
	{
		return variant;
	}

	public final void setVariant(int set)
	{
		this.variant = set;
	}

	public final void setRow(int value)
	{
		row = value;
	}

	public void onShow()
	{
	}

	public boolean isReady()
	{
		return false;
	}
}
