/*
 * Lays out and draws a centered, scrollable text panel whose frame is made of animation-frame
 * pieces. setText splits marked-up text into a grid of lines by columns, wrapping words by font
 * width, then sizes the panel with layoutRows, positions every piece in panel-local coordinates
 * and derives the clip rectangle and scroll limit. scrollUp and scrollDown move scrollOffset
 * between scrollMin and 0 and toggle the arrow buttons, and paint tiles the frame, fills the cells
 * and draws the grid inside the clip, adding originX and originY to each item only while it is
 * drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class TextScreen {
    
    // Text grid: up to 300 lines by columnCount columns
    private int maxLines = 300;
    private int columnCount = GameConfig.textColumnCount;
    private int columnIndex;
    private int lineCount;
    // Dimensions
    private int visibleCols;
    private int visibleRows;
    private int[] imageIds;
    private int imageCount;
    /**
     * cells[line][column]; a cell holds joined words, the image marker, or null when nothing is
     * drawn there.
     */
    private String[][] cells;
    // Scroll state
    private int[] clipRect;
    /**
     * Vertical text shift in pixels, kept between scrollMin and 0; negative values move the text
     * up.
     */
    private int scrollOffset;
    private int scrollMin;
    int contentWidth;
    int contentHeight;
    int originX;
    int originY;
    // Renderers
    private TextRenderer font;
    private TextRenderer smallFont;
    // UI chrome items
    private ViewItem headerIcon;
    private ViewItem headerBar;
    private ViewItem titleItem;
    ViewItem rightMarker;
    private ViewItem pageLabel;
    ViewItem rightFrame;
    private ViewItem footerBar;
    private ViewItem leftMarker;
    private ViewItem cellTemplate;
    private ViewItem upButton;
    private ViewItem downButton;
    private ViewItem hintText;
    private boolean atTop;
    private boolean isScrollable;
    
    private int[][] columnStyles;

    /**
     * Per column, [0] is where the column starts inside the panel and [1] the indent added when
     * drawing; one extra row holds the total width in [columnCount][0].
     */
    private int[][] rowOffsets;

    public TextScreen() {
        cells = new String[maxLines][columnCount];
        clipRect = new int[4];
        imageIds = new int[20];

        columnStyles = GameConfig.textColumns;
        rowOffsets = new int[columnCount + 1][2];

        // getFont only returns what ResourceLoader already holds for the id, so these resources
        // must be loaded before this constructor runs.
        font = ResourceLoader.instance.getFont(51);
        smallFont = ResourceLoader.instance.getFont(50);

        AnimationData chromeAnims = ResourceLoader.instance.getFrameSet(42);
        AnimationData buttonAnims = ResourceLoader.instance.getFrameSet(33);

        headerIcon = ViewItem.createFrame(chromeAnims, 0, 0, 0);
        headerBar = ViewItem.createFrame(chromeAnims, 1, 0, 0);
        titleItem = ViewItem.createFrame(chromeAnims, 2, 0, 0);
        rightMarker = ViewItem.createFrame(chromeAnims, 3, 0, 0);
        pageLabel = ViewItem.createFrame(chromeAnims, 4, 0, 0);
        rightFrame = ViewItem.createFrame(chromeAnims, 5, 0, 0);
        footerBar = ViewItem.createFrame(chromeAnims, 6, 0, 0);
        leftMarker = ViewItem.createFrame(chromeAnims, 7, 0, 0);
        cellTemplate = ViewItem.createFrame(chromeAnims, 8, 0, 0);
        upButton = ViewItem.createFrame(buttonAnims, 2, 0, 0);
        downButton = ViewItem.createFrame(buttonAnims, 3, 0, 0);
        hintText = ViewItem.createText("", smallFont, 0, 0, 17);

        // Column count = (content width minus markers) / cell width
        visibleCols = (140
                - (leftMarker.getBounds()[2] + rightMarker.getBounds()[2]))
                / cellTemplate.getBounds()[2];
        // Cells plus both side borders
        contentWidth = (visibleCols * cellTemplate.getBounds()[2])
                + (leftMarker.getBounds()[2] + rightMarker.getBounds()[2]);

        // Width is now fixed: with 10 px markers and 20 px cells, (140 - 20) / 20 gives 6 columns
        // and a content width of 6 * 20 + 20 = 140. The height starts at the 166 cap until setText
        // resizes it.
        layoutRows(166);
        computeRowOffsets();
    }

    public final void addImage(int id) {
        // At most 20 ids, matched in order to image markers during paint; setText resets
        // imageCount and scrollMin, so images must be added after setText.
        imageIds[imageCount++] = id;
        // Each image takes extra room in the scrollable text
        scrollMin -= (Engine.getImageHeight(id) + font.height);
    }

    public final void setLayout(int[][] styles, int columns) {
        columnStyles = styles;
        columnCount = columns;
        // Reallocating the grid drops any text, so setText must run again after a layout change.
        rowOffsets = new int[columnCount + 1][2];
        cells = new String[maxLines][columnCount];
        computeRowOffsets();
    }

    private void computeRowOffsets() {
        int row;
        try {
            rowOffsets[0][0] = 0;
            row = 1;
            while (row < rowOffsets.length) {
                // Each column starts where the previous one ended, plus its percent of
                // contentWidth: with width 140 and percents 50 and 50 the starts are 0, 70 and
                // 140.
                rowOffsets[row][0] = rowOffsets[row - 1][0]
                        + (contentWidth * columnStyles[row - 1][0]) / 100;
                // Style 20 leaves text at the column's left edge; any other style indents by half
                // the column width, 35 px in the example above.
                if (columnStyles[row - 1][1] == 20) {
                    rowOffsets[row - 1][1] = 0;
                } else {
                    rowOffsets[row - 1][1] = (contentWidth * columnStyles[row - 1][0]) / 100 / 2;
                }
                row++;
            }
        } catch (Exception ignored) {
            // If columnStyles has fewer rows than there are columns, indexing throws and the
            // remaining offsets keep their earlier values.
            return;
        }
    }

    public final void setText(String text) {
        // Clears the grid and scroll state; scrollMin is recomputed further down.
        lineCount = 0;
        columnIndex = 0;
        imageCount = 0;
        scrollOffset = 0;
        
        // Wipe all grid cells
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                cells[r][c] = null;
            }
        }

        // Words wrap 10 px short of the full width of the cell area.
        int wrapWidth = (cellTemplate.getBounds()[2] * visibleCols) - 10;
        String[] words = Utilities.splitWords(text);
        
        // The text must fit in 300 lines and stay within columnCount columns per line, or indexing
        // cells throws.
        for (int i = 0; i < words.length; i++) {
            String token = words[i];
            // Tokens are literal backslash sequences, not control characters: a backslash and n
            // start a new line, a backslash and t move to the next column, and a backslash and i
            // reserve a line for an image.
            if (token.equals("\\n")) {
                lineCount++;
                columnIndex = 0;
            } else if (token.equals("\\t")) {
                columnIndex++;
            } else if (token.equals("\\i")) {
                // The marker gets a line of its own, with a step before and after, so the next
                // word starts on a fresh line at column 0.
                lineCount++;
                cells[lineCount][columnIndex] = token;
                lineCount++;
                columnIndex = 0;
            } else if (cells[lineCount][columnIndex] == null) {
                cells[lineCount][columnIndex] = token;
            } else if (font.getStringWidth(cells[lineCount][columnIndex] + " " + token) < wrapWidth) {
                // Words are appended while the joined text stays narrower than wrapWidth;
                // otherwise the word wraps to column 0 of the next line, even when it was in a
                // later column.
                cells[lineCount][columnIndex] += " " + token;
            } else {
                lineCount++;
                columnIndex = 0;
                cells[lineCount][columnIndex] = token;
            }
        }
        
        // Counts the last, still open line; a text ending in a break plus a space has already
        // advanced, so that extra line is taken back.
        lineCount++;
        if (text.endsWith("\\n ")) {
            lineCount--;
        }
        
        // Height taken by the borders, hint and scroll buttons
        int chromeHeight = headerBar.getBounds()[3] + 10
                + hintText.getBounds()[3] + 10
                + upButton.getBounds()[3] + 5
                + (rightFrame.getBounds()[3] + 5 + downButton.getBounds()[3] + 5);

        // Total pixel height of needed text rows
        int neededHeight = lineCount * font.height;
        
        atTop = false;
        isScrollable = false;
        
        // Asks for room for all text rows plus the frame, which layoutRows caps at 166.
        layoutRows(neededHeight + chromeHeight);
        
        // Centers the panel on the screen; every position set below is relative to this origin.
        originX = (Engine.getInstance().getWidth() - contentWidth) / 2;
        originY = (Engine.getInstance().getHeight() - contentHeight) / 2;
        
        headerIcon.setPosition(0, 0);
        headerBar.setY(0);
        titleItem.setPosition(headerIcon.getRight() + visibleCols * cellTemplate.getBounds()[2], 0);
        
        leftMarker.setX(0);
        rightMarker.setX(titleItem.x);
        
        footerBar.setPosition(0, contentHeight - footerBar.getBounds()[3]);
        rightFrame.setY(footerBar.getBounds()[1]);
        pageLabel.setPosition(titleItem.getBounds()[0], footerBar.getBounds()[1]);
        
        // Hint centered between the side markers
        hintText.setX((rightMarker.getBounds()[0] - leftMarker.getRight()) / 2);
        hintText.setY(headerBar.getBottom() + 10);
        
        upButton.setX(headerIcon.getBounds()[0] + contentWidth / 2);
        // Subtracting the button's own vertical offset puts its top edge 10 px below the hint.
        upButton.setY(hintText.getBottom() + 10 - upButton.bounds[1]);
        
        downButton.setX(upButton.x);
        downButton.setY(rightFrame.getBounds()[1] - 5 - downButton.bounds[3] + downButton.bounds[1]);
        
        // The text clip lies inside the side markers and between the two arrow buttons.
        clipRect[0] = headerIcon.getRight() + 5;
        clipRect[1] = upButton.getBottom() + 5;
        clipRect[2] = contentWidth - (10 + leftMarker.getBounds()[2] + rightMarker.getBounds()[2]);
        clipRect[3] = downButton.getBounds()[1] - upButton.getBottom() - 10;
        
        // Rounded down to whole text rows: 95 px with a 12 px font becomes 84, seven rows.
        clipRect[3] = (clipRect[3] / font.height) * font.height;
        // The most negative offset: 120 px of text in an 84 px clip gives -36, three rows of
        // scrolling; text that fits gives 0, so it cannot scroll.
        scrollMin = Math.min(clipRect[3] - neededHeight, 0);
        
        upButton.visible = atTop;
        downButton.visible = isScrollable;
        
        // Button visibility is settled here from scrollOffset 0 and the new scrollMin.
        updateScrollState();
    }

    public final void setHintText(String hint) {
        hintText.setTextValue(hint);
    }

    public final void scrollUp() {
        scrollOffset += font.height;
        // Offset 0 shows the first line, so scrolling up stops there.
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
        updateScrollState();
    }

    public final void scrollDown() {
        scrollOffset -= font.height;
        if (scrollOffset < scrollMin) {
            scrollOffset = scrollMin;
        }
        updateScrollState();
    }

    private void updateScrollState() {
        // The up arrow shows once the text has moved off the top, the down arrow while more text
        // lies below.
        atTop = scrollOffset < 0;
        isScrollable = scrollOffset > scrollMin;
        upButton.visible = atTop;
        downButton.visible = isScrollable;
    }

    public final void paint(Graphics g) {

        // Paint header, title, footer, and page
        // 0=headericon, 1=headerbar, 2=title, 3=rightMarker, 4=pageLabel, 5=rightFrame, 6=footerbar, 7=leftmarker, 8=cellTemplate
        drawItem(g, headerIcon);
        drawItem(g, titleItem);
        drawItem(g, footerBar);
        drawItem(g, pageLabel);

        // top header bar and footer bar
        for (int col = 0; col < visibleCols; col++) {
            // headerBar and rightFrame are single items moved along to tile the top and bottom
            // strips, one piece per column.
            headerBar.setX(headerIcon.getRight() + col * headerBar.getBounds()[2]);
            rightFrame.setX(headerBar.x);
            drawItem(g, headerBar);
            drawItem(g, rightFrame);
        }

        // left and right marker
        for (int row = 0; row < visibleRows; row++) {
            // The same marker items are moved down to stack one piece per visible row on each
            // side.
            leftMarker.setY(headerIcon.getBottom() + row * leftMarker.getBounds()[3]);
            rightMarker.setY(leftMarker.y);
            drawItem(g, leftMarker);
            drawItem(g, rightMarker);
        }

        // The cell template
        for (int row = 0; row < visibleRows; row++) {
            // fillRect uses whatever color g already has as the cell background.
            cellTemplate.setY(headerIcon.getBottom() + row * cellTemplate.getBounds()[3]);
            for (int col = 0; col < visibleCols; col++) {
                cellTemplate.setX(headerIcon.getRight() + col * cellTemplate.getBounds()[2]);
                g.fillRect(
                        cellTemplate.x + originX,
                        cellTemplate.y + originY,
                        cellTemplate.getBounds()[2],
                        cellTemplate.getBounds()[3]);
            }
        }
        drawItem(g, upButton);
        drawItem(g, downButton);

        // scrollable text area: render each cell at its column offset
        // clipped to clipRect, scrolling by scrollOffset
        int saveX = g.getClipX();
        int saveY = g.getClipY();
        int saveW = g.getClipWidth();
        int saveH = g.getClipHeight();
        // The clip saved just above is restored after the text, so this clip does not affect later
        // drawing.
        g.setClip(clipRect[0] + originX,
                clipRect[1] + originY,
                clipRect[2], clipRect[3]);
        int imgPtr = 0;
        for (int col = 0; col < columnCount; col++) {
            int colX = clipRect[0] + originX + rowOffsets[col][0] + rowOffsets[col][1];
            // Each column restarts at the top of the clip, shifted by scrollOffset.
            int lineY = clipRect[1] + scrollOffset + originY;
            for (int line = 0; line < lineCount; line++) {
                if (cells[line][col] != null) {
                    if (cells[line][col].equals("\\i")) {
                        // imgPtr is shared across columns, so images pair with markers in drawing
                        // order; an id of 0 or less draws nothing and advances neither imgPtr nor
                        // lineY.
                        if (imageIds[imgPtr] > 0) {
                            lineY += font.height;
                            Engine.drawImage(g, imageIds[imgPtr], colX, lineY, 20);
                            lineY += (Engine.getImageHeight(imageIds[imgPtr]) + font.height);
                            imgPtr++;
                        }
                        // Image lines add their own height instead of a text line
                        continue;
                    } else {
                        font.drawText(g, cells[line][col], colX, lineY, columnStyles[col][1]);
                    }
                }
                lineY += font.height;
            }
        }
        g.setClip(saveX, saveY, saveW, saveH);

        if (hintText != null) {
            drawItem(g, hintText);
        }
    }

    private void drawItem(Graphics g, ViewItem item) {
        // Positions stay panel-local: the origin is added only for this paint and removed
        // afterwards, and setX and setY also move a sprite's frame offset.
        item.setX(item.x + originX);
        item.setY(item.y + originY);
        item.paint(g);
        item.setX(item.x - originX);
        item.setY(item.y - originY);
    }

    /*
     * getUpButtonBounds() - Get screen position of the up arrow button
     * Returns bbox with originX/Y offset applied {x, y, w, h}
     */
    public final int[] getUpButtonBounds() {
        // getBounds hands back the item's shared array, so this result changes on the button's
        // next getBounds call; copy it to keep it.
        int[] bbox = upButton.getBounds();
        bbox[0] += originX;
        bbox[1] += originY;
        return bbox;
    }

    /*
     * getDownButtonBounds() - Get screen position of the down arrow button
     * Returns bbox with originX/Y offset applied {x, y, w, h}
     */
    public final int[] getDownButtonBounds() {
        int[] bbox = downButton.getBounds();
        bbox[0] += originX;
        bbox[1] += originY;
        return bbox;
    }

    /*
     * layoutRows() - Calculate how many rows fit vertically, capped at 166
     * pixels (the cap marks the text as scrollable). Adds one more row when
     * it still fits.
     * Input: maxHeight target height in pixels
     */
    private void layoutRows(int maxHeight) {
        if (maxHeight > 166) {
            maxHeight = 166;
            isScrollable = true;
        }
        // How many rows fit within maxHeight
        visibleRows = (maxHeight
                - (headerBar.getBounds()[3] + rightFrame.getBounds()[3]))
                / cellTemplate.getBounds()[3];
        contentHeight = (visibleRows * cellTemplate.getBounds()[3])
                + headerBar.getBounds()[3] + rightFrame.getBounds()[3];
        // Pad contentHeight if extra space available
        if (contentHeight < maxHeight && contentHeight < 166
                && (contentHeight + cellTemplate.getBounds()[3]) <= 166) {
            // Example: bars 10 px each, cells 20 px, maxHeight 95 gives (95 - 20) / 20 = 3 rows
            // and a height of 80, short of 95, so a fourth row makes it 100; at maxHeight 100 it
            // is exactly 4 rows with no padding.
            contentHeight += cellTemplate.getBounds()[3];
            visibleRows++;
        }
    }
}
