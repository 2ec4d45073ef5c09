/*
 * Draws text in one font and colour with an optional one-pixel outline, and emulates vertical
 * centring on top of MIDP drawString anchors. It also holds a static loader that parses a binary
 * animation resource, section by section, into flat arrays on a new AnimationData, adding one
 * colour-table entry per polygon. Any load failure, checked or not, closes the stream and reaches
 * the caller unchanged through rethrow.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    int height;
    private Font font;
    private int color;
    private int shadowColor;

    /**
     * A negative shadowColor turns the outline off. height caches the font height for centring.
     */
    public TextRenderer(int color, int face, int style, int size, int shadowColor) {
        this.font = Font.getFont(face, style, size);
        this.color = color;
        this.shadowColor = shadowColor;
        this.height = this.font.getHeight();
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {

        // Bit 1 is Graphics.VCENTER, which drawString rejects for text, so it is rewritten to a
        // TOP anchor and y moves up half a line. LEFT (bit 2) wins over HCENTER (bit 0), and RIGHT
        // is used when neither is set. Example: with height 14, y 100 and VCENTER|LEFT, the text
        // is drawn TOP|LEFT at y 93.
        if ((anchor & (1<<1)) != 0) {
            if ((anchor & (1<<2)) != 0) {
                anchor = Graphics.TOP | Graphics.LEFT;
            } else if ((anchor & (1<<0)) != 0) {
                anchor = Graphics.TOP | Graphics.HCENTER;
            } else {
                anchor = Graphics.TOP | Graphics.RIGHT;
            }

            y -= this.height / 2;
        }
        g.setFont(this.font);
        // The outline is four copies shifted one pixel left, right, up and down; the main text is
        // drawn last so it sits on top.
        if (this.shadowColor >= 0) {
            g.setColor(this.shadowColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }

        g.setColor(this.color);
        g.drawString(text, x, y, anchor);
    }

    public final int getStringWidth(String text) {
        return this.font.stringWidth(text);
    }

    public final int getHeight() {
        return this.height;
    }

    public TextRenderer() {

    }   

    /**
     * Sections are read strictly in this order. Counts read with readByte are signed, so a value
     * above 127 comes back negative and fails the array allocation.
     */
    public static AnimationData loadAnimation(String file, int imageId) {
        try {
            AnimationData data = new AnimationData();
            DataInputStream in =
                new DataInputStream(data.getClass().getResourceAsStream(file));

            short frameCount;
            short sequenceCount;
            short partSequenceCount;
            short vertexCount;
            short polyCount;
            int outLineCount;
            int fillShapeCount;
            int bgShapeCount;
            int nRoundRects;
            int textLayerCount;

            short [] sequenceRanges;
            short [] frameIndexes;
            short [] commandRanges;
            short [] commandStream;
            short [] vertices;
            int [] outLines;
            int [] fillShapes;
            int [] bgShapes;
            int [] roundRects;
            short [] textLayers;

            try {
                // header, unused
                in.readShort();
                in.readUTF();


                sequenceCount = in.readByte(); // 1 byte
                sequenceRanges = new short[sequenceCount << 1];
                for (int i = 0; i < sequenceCount; ++i) {
                    sequenceRanges[i<<1] = in.readShort();
                    sequenceRanges[(i<<1)+1] = in.readShort();
                }

                frameCount = in.readShort(); // 2 bytes
                // Each frame takes four slots: a short, a byte widened to a short, and two shorts.
                frameIndexes = new short[frameCount << 2];
                for (int i = 0; i < frameCount; ++i) {
                    frameIndexes[i<<2] = in.readShort();
                    frameIndexes[(i<<2)+1] = (short) in.readByte();
                    frameIndexes[(i<<2)+2] = in.readShort();
                    frameIndexes[(i<<2)+3] = in.readShort();
                }

                // The total slot count of the command stream comes first, and every group must fit
                // within it.
                commandStream = new short[in.readShort()];
                partSequenceCount = in.readShort();// 2 Bytes
                commandRanges = new short[partSequenceCount << 1];
                short k = 0;
                for(int i = 0; i < partSequenceCount; ++i) {
                    // commandRanges keeps each group's first and last slot in commandStream, and
                    // each command takes four slots. Example: a first group of two commands gives
                    // 0 and 7, and an empty group after it stores 8 and 7. k is a short, so the
                    // stream must stay within 32767 slots.
                    commandRanges[i << 1] = k;
                    short commandCount = in.readShort();
                    for(int j = 0; j < commandCount; ++j) {
                        commandStream[k++] = in.readShort();
                        commandStream[k++] = in.readShort();
                        commandStream[k++] = in.readShort();
                        commandStream[k++] = (short) in.readByte();
                    }
                    commandRanges[(i << 1) +1 ] = (short) (k-1);
                }

                vertexCount = in.readShort(); // 2 Bytes
                polyCount = in.readByte(); // 1 Byte
                // Each vertex takes four shorts, laid out polygon after polygon, and the
                // per-polygon counts must add up to at most vertexCount.
                vertices = new short[vertexCount << 2];
                k = 0;
                short [] topColorOffset = new short[polyCount];
                short vertexOffset = 0;
                for ( short i = 0; i < polyCount; ++i) {
                    topColorOffset[i] = vertexOffset;
                    short numTopFaceVertex = in.readShort();
                    for ( int j = 0; j < numTopFaceVertex; ++j) {
                        vertices[k++] = in.readShort();
                        vertices[k++] = in.readShort();
                        vertices[k++] = in.readShort();
                        vertices[k++] = in.readShort();
                    }
                    vertexOffset += numTopFaceVertex;
                    // Each polygon adds one colour entry holding imageId, with the other two
                    // values set to -1.
                    data.colorTable.addElement(
                                    new int[] { imageId, -1, -1 });
                }

                outLineCount = in.readShort(); // 2 Bytes
                // Each entry is four shorts and then an int, widened into five int slots; the
                // round-rect section below uses the same layout.
                outLines = new int[outLineCount * 5];
                for (int i = 0; i < outLineCount; ++i) {
                    outLines[i * 5] = in.readShort();
                    outLines[i * 5 + 1] = in.readShort();
                    outLines[i * 5 + 2] = in.readShort();
                    outLines[i * 5 + 3] = in.readShort();
                    outLines[i * 5 + 4] = in.readInt();
                }

                fillShapeCount = in.readShort();
                // The fill and background sections each store two shorts and then an int, in three
                // slots per entry.
                fillShapes = new int[fillShapeCount * 3];
                for (int i = 0; i < fillShapeCount; ++i) {
                    fillShapes[i*3] = in.readShort();
                    fillShapes[i*3+1] = in.readShort();
                    fillShapes[i*3+2] = in.readInt();
                }

                bgShapeCount = in.readShort();
                bgShapes = new int[bgShapeCount * 3];
                for (int i = 0; i < bgShapeCount; ++i) {
                    bgShapes[i*3] = in.readShort();
                    bgShapes[i*3+1] = in.readShort();
                    bgShapes[i*3+2] = in.readInt();
                }

                nRoundRects = in.readShort();
                roundRects = new int[nRoundRects * 5];
                for (int i = 0; i < nRoundRects; ++i) {
                    roundRects[i * 5] = in.readShort();
                    roundRects[i * 5 + 1] = in.readShort();
                    roundRects[i * 5 + 2] = in.readShort();
                    roundRects[i * 5 + 3] = in.readShort();
                    roundRects[i * 5 + 4] = in.readInt();
                }

                textLayerCount = in.readShort();
                textLayers = new short[textLayerCount<<1];
                for (int i = 0; i < textLayerCount; ++i) {
                    textLayers[i<<1] = in.readShort();
                    textLayers[(i<<1)+1] = in.readShort();
                }


            } catch (Exception e) {
                throw e;
            } finally {
                // Closing in finally releases the stream whether parsing finishes or throws.
                in.close();
            }

            // Each section goes into AnimationData's own field, e.g. vertices into rectData and
            // outLines into arcData.
            data.sequenceRanges = sequenceRanges;
            data.frameIndexes = frameIndexes;
            data.commandRanges = commandRanges;
            data.commandStream = commandStream;
            data.rectData = vertices;
            data.arcData = outLines;
            data.lineColors = fillShapes;
            data.rectColors = bgShapes;
            data.roundRectData = roundRects;
            data.shapeIndexes = textLayers;
            return data;
        } catch (Throwable thrown) {
            // rethrow never returns, and writing throw shows the compiler that this path ends.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is, without wrapping,
        // even when it is checked.
        throw (T) thrown;
    }
}
