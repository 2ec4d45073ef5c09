import javax.microedition.lcdui.Graphics;

/**
 * Drawable placed at (x, y). bounds[0] and bounds[1] hold the offset from that position and
 * bounds[2] and bounds[3] the size. kind selects which mode fields are used.
 */
public final class ViewItem {
    // Display modes
    private static final int MODE_TILE = 0;
    private static final int MODE_SPRITE = 1;
    private static final int MODE_TEXT = 2;
    private static final int MODE_TEXTLINES = 3;
    private static final int MODE_TEXTSCREEN = 4;
    // Component references (one set used per item based on mode)
    private int kind;
    TextRenderer font;
    int[] bounds = new int[4];
    private int[] _boundsOut = new int[4];
    boolean visible;
    // Tile mode fields
    private int tileId;
    private int repeatX;
    private int repeatY;
    FixedOffsetSprite frame;// Sprite mode renderer
    
    private String text;
    private String[] lines;
    private int align;
    private TextScreen textScreen;
    int x;
    int y;

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        TextRenderer r;
        switch (kind) {
            case MODE_TILE: {
                // Tiles repeat from the top-left corner until they cover the bounds; with repeat
                // counts of 1 that is a single draw.
                int tileW = getBounds()[2] / repeatX;
                int tileH = getBounds()[3] / repeatY;
                int cy = getBounds()[1];
                while (cy < getBottom()) {
                    int cx = getBounds()[0];
                    while (cx < getRight()) {
                        Engine.drawImage(g, tileId, cx, cy, 20);
                        cx += tileW;
                    }
                    cy += tileH;
                }
                break;
            }
            case MODE_SPRITE:
                frame.drawParts(g);
                break;
            case MODE_TEXT: {
                font.drawText(g, text, x, y, align);
                break;
            }
            case MODE_TEXTLINES: {
                r = font;
                int py = y;
                // Lines are stacked one font height apart starting at y, each with the same
                // anchor.
                for (int i = 0; i < lines.length; i++) {
                    r.drawText(g, lines[i], x, py, align);
                    py += r.height;
                }
                break;
            }
            case MODE_TEXTSCREEN:
                textScreen.paint(g);
                break;
        }
    }

    /*
     * update() - Advance animation. Only applies to MODE_SPRITE.
     */
    public final void update() {
        // Only sprites animate; the other modes ignore updates.
        switch (kind) {
            case MODE_TILE:
                break;
            case MODE_SPRITE:
                frame.advanceFrame();
                break;
            case MODE_TEXT:
                break;
            case MODE_TEXTLINES:
                break;
        }
    }

    /*
     * setFont(TextRenderer renderer) - Change the font and re-layout. Meant
     * for MODE_TEXT.
     */
    public final void setFont(TextRenderer renderer) {
        font = renderer;
        // Re-measures the current text, so the text must be set first.
        bounds[2] = font.getStringWidth(text);
        bounds[3] = font.height;
        applyAlign();
    }

    /* setTileId(int id) - Change the displayed tile. Only applies to MODE_TILE. */
    public final void setTileId(int id) {
        tileId = id;
        bounds[2] = Engine.getImageWidth(tileId);
        bounds[3] = Engine.getImageHeight(tileId);
        applyAlign();
    }

    /*
     * setVisible(boolean show) - Toggle visibility. Invisible items skip
     * paint.
     */
    public final void setVisible(boolean show) {
        visible = show;
    }

    /*
     * getBounds() - Get bbox in world space. Applies stored offset + origin.
     * Returns {x, y, w, h}.
     */
    public final int[] getBounds() {
        // Returns one shared array that every call overwrites, so read its values before calling
        // again.
        _boundsOut[0] = x + bounds[0];
        _boundsOut[1] = y + bounds[1];
        _boundsOut[2] = bounds[2];
        _boundsOut[3] = bounds[3];
        return _boundsOut;
    }

    // Static Factories
    /*
     * createText(String str, TextRenderer renderer, int ox, int oy, int alignFlags) -
     * Single-line text. Bounds = rendered string width x font height, then
     * re-positioned by alignment flags.
     */
    public static ViewItem createText(String str, TextRenderer renderer, int ox, int oy,
            int alignFlags) {
        ViewItem item = new ViewItem(MODE_TEXT, ox, oy);
        item.font = renderer;
        item.text = str;
        item.align = alignFlags;
        item.bounds[2] = renderer.getStringWidth(str);
        item.bounds[3] = renderer.height;
        item.applyAlign();
        return item;
    }

    /*
     * createTextLines(String[] lines, TextRenderer renderer, int ox, int oy,
     * int alignFlags) - Multi-line text. Bounds = widest line x (lines x
     * height).
     */
    public static ViewItem createTextLines(String[] inputLines, TextRenderer renderer, int ox,
            int oy, int alignFlags) {
        ViewItem item = new ViewItem(MODE_TEXTLINES, ox, oy);
        item.lines = inputLines;
        item.font = renderer;
        item.align = alignFlags;
        item.measureLines();
        item.applyAlign();
        return item;
    }

    /*
     * createTile(int id, int ox, int oy, int alignFlags) - Single static tile.
     * Bounds = tile size from Engine.
     */
    public static ViewItem createTile(int id, int ox, int oy, int alignFlags) {
        ViewItem item = new ViewItem(MODE_TILE, ox, oy);
        item.tileId = id;
        item.align = alignFlags;
        item.repeatY = 1;
        item.repeatX = 1;
        item.bounds[2] = Engine.getImageWidth(id);
        item.bounds[3] = Engine.getImageHeight(id);
        item.applyAlign();
        return item;
    }

    /*
     * createFrame(AnimationData animData, int frameIdx, int ox, int oy) - Animated
     * sprite part. When the selected sequence holds parts of type 15, the
     * bounds are taken from the box part.
     */
    public static ViewItem createFrame(AnimationData animData, int frameIdx, int ox, int oy) {
        ViewItem item = new ViewItem(MODE_SPRITE, ox, oy);
        item.frame = new FixedOffsetSprite(animData, ox, ox);
        item.frame.offsetX = ox;
        item.frame.offsetY = oy;
        if (frameIdx >= 0) {
            item.frame.setSequence(frameIdx);
        }
        SpriteAnimator animator = item.frame;
        int count = 0;
        // commandRanges holds a start/end pair per part. Each command is three bytes followed by a
        // type byte. Commands of type 15 make the bounds come from the box part; otherwise the
        // bounds stay zero.
        int cs = animator.data.commandRanges[animator.partIndex << 1];
        int ce = animator.data.commandRanges[(animator.partIndex << 1) + 1];
        int p = cs;
        while (p < ce) {
            p += 3;
            if ((byte) animator.data.commandStream[p++] == 15) {
                count++;
            }
        }
        if (count > 0) {
            item.bounds[0] = item.frame.findBoxPart()[0];
            item.bounds[1] = item.frame.findBoxPart()[1];
            item.bounds[2] = item.frame.findBoxPart()[2];
            item.bounds[3] = item.frame.findBoxPart()[3];
        }
        return item;
    }

    /*
     * createTextScreen(TextScreen screen) - TextScreen area. Origin set to content
     * origin, bounds to content bbox.
     */
    public static ViewItem createTextScreen(TextScreen screen) {
        // Bounds are copied from the screen here and do not follow its later setText layouts.
        ViewItem item = new ViewItem(MODE_TEXTSCREEN, screen.originX, screen.originY);
        item.textScreen = screen;
        item.bounds[2] = screen.contentWidth;
        item.bounds[3] = screen.contentHeight;
        return item;
    }

    // Core
    /* ctor(int mode, int ox, int oy) - Master constructor. */
    private ViewItem(int mode, int ox, int oy) {
        kind = mode;
        visible = true;
        x = ox;
        y = oy;
    }

    /* setX(int px) - Set X position. Syncs backing renderer offset. */
    public final void setX(int px) {
        // Sprites and text screens draw from their own offset or origin, so these must follow x;
        // the other modes read x directly.
        x = px;
        if (kind == MODE_SPRITE) {
            frame.offsetX = px;
        } else {
            if (kind == MODE_TEXTSCREEN) {
                textScreen.originX = px;
            }
        }
    }

    /* setY(int py) - Set Y position. Syncs backing renderer offset. */
    public final void setY(int py) {
        y = py;
        if (kind == MODE_SPRITE) {
            frame.offsetY = py;
        } else {
            if (kind == MODE_TEXTSCREEN) {
                textScreen.originY = py;
            }
        }
    }

    public final void alignBottomLeft() {
        // 33 combines bottom (32) with horizontal center (1).
        align = 33;
        applyAlign();
    }

    /**
     * Only the width is re-measured; the height from the font stays.
     */
    public final void setTextValue(String s) {
        text = s;
        bounds[2] = font.getStringWidth(text);
        applyAlign();
    }

    public final void setLines(String[] newLines) {
        lines = newLines;
        measureLines();
        applyAlign();
    }

    public final void setPosition(int px, int py) {
        setX(px);
        setY(py);
    }

    public final int getRight() {
        return getBounds()[0] + getBounds()[2];
    }

    public final int getBottom() {
        return getBounds()[1] + getBounds()[3];
    }

    public final int getX() {
        return x;
    }

    public final int getExtent() {
        return extent;
    }

    int extent;

    /**
     * Anchor flags as in MIDP Graphics: 1 centers and 8 right-aligns horizontally, while 2 centers
     * and 32 bottom-aligns vertically. Each shifts the offset so that (x, y) becomes that anchor,
     * e.g. a width of 40 with flag 1 gives an offset of -20. Offsets are written only for set
     * flags, so one left by earlier flags stays.
     */
    private void applyAlign() {
        if ((align & 1) != 0) {
            bounds[0] = -bounds[2] / 2;
        } else if ((align & 8) != 0) {
            bounds[0] = -bounds[2];
        }
        if ((align & 2) != 0) {
            bounds[1] = -bounds[3] / 2;
        } else {
            if ((align & 32) != 0) {
                bounds[1] = -bounds[3];
            }
        }
    }

    /**
     * Width is the widest line and height one font line per line, e.g. three lines at height 12
     * give 36.
     */
    private void measureLines() {
        bounds[2] = 0;
        for (int i = 0; i < lines.length; i++) {
            int lw = font.getStringWidth(lines[i]);
            if (lw > bounds[2]) {
                bounds[2] = lw;
            }
        }
        bounds[3] = lines.length * font.height;
    }
}
