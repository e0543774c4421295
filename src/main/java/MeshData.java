/*
 * Loads a sprite description from a binary stream into flat arrays and draws one frame of it by
 * copying rectangles from the atlas image to the screen. load has to run and atlas has to be
 * assigned before drawFrame is used. Each frame is a run of four-byte parts in partData, found
 * through frameStarts and frameLengths, and each part names a rectangle in frameRects, an x and y
 * offset and two mirroring bits. drawFrame walks those parts, applies optional mirroring, clips
 * each copy to the 240 by 320 screen and restores the full-screen clip after it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MeshData {
    private boolean initialized;

    /**
     * Four shorts per rectangle: source x, y, width and height in the atlas.
     */
    private short[] frameRects;
    /**
     * Twelve bytes per frame holding up to three four-byte boxes; absent boxes stay zero.
     */
    public byte[] frameBoxes;
    private byte[] frameLengths;
    private short[] frameStarts;
    /**
     * Four bytes per part: rectangle index, flags in the top two bits of the second byte, signed x
     * offset, signed y offset.
     */
    private byte[] partData;

    public byte[] sequenceLengths;
    public byte[][] sequences;
    public byte[] offsets;
    public short[] positions;

    public Image atlas;
    public static int[] frameTotals;
    public static long[] masks;
    public int frameTotal;

    /**
     * Sections are read in a fixed order and must match the file layout exactly: rectangles,
     * frames with parts, track sequences, then positions.
     */
    public final void load(DataInputStream stream) {
        frameTotal = GameCore.readInt(stream);

        // value read and discarded
        GameCore.readUnsignedShort(stream);

        int rectCount = GameCore.readUnsignedShort(stream);
        // Four shorts are reserved per rectangle, so 10 rectangles take 40 entries.
        frameRects = new short[rectCount << 2];
        initialized = false;
        for (int r = 0; r < rectCount; r++) {
            for (int c = 0; c < 4; c++) {
                frameRects[(r << 2) + c] = GameCore.readShort(stream);
            }
        }

        int frameCount = GameCore.readUnsignedShort(stream);
        frameBoxes = new byte[frameCount * 12];
        frameLengths = new byte[frameCount];
        frameStarts = new short[frameCount];
        short start = 0;

        int partTotal = GameCore.readUnsignedShort(stream);
        // partTotal has to cover the sum of all frame lengths, because each frame's parts are
        // copied from start * 4 and start keeps accumulating.
        partData = new byte[partTotal << 2];

        for (int frame = 0; frame < frameCount; frame++) {
            byte flags = GameCore.readByte(stream);
            byte length = GameCore.readByte(stream);

            frameLengths[frame] = length;
            frameStarts[frame] = start;

            // Example: frames of length 3 then 2 get starts 0 and 3, so the second frame's bytes
            // begin at index 12.
            int p = start << 2;
            start += length;

            int count = length << 2;
            while (--count >= 0) {
                partData[p++] = GameCore.readUnsignedByte(stream);
            }

            // Each flag bit selects one box in the frame's 12-byte slot; flags 0xA0 fill bytes 0-3
            // and 8-11 and leave 4-7 zero, and absent boxes take no bytes in the stream.
            if ((flags & 0x80) != 0) {
                frameBoxes[frame * 12] = GameCore.readUnsignedByte(stream);
                frameBoxes[frame * 12 + 1] = GameCore.readUnsignedByte(stream);
                frameBoxes[frame * 12 + 2] = GameCore.readUnsignedByte(stream);
                frameBoxes[frame * 12 + 3] = GameCore.readUnsignedByte(stream);
            }
            if ((flags & 0x40) != 0) {
                frameBoxes[frame * 12 + 4] = GameCore.readUnsignedByte(stream);
                frameBoxes[frame * 12 + 5] = GameCore.readUnsignedByte(stream);
                frameBoxes[frame * 12 + 6] = GameCore.readUnsignedByte(stream);
                frameBoxes[frame * 12 + 7] = GameCore.readUnsignedByte(stream);
            }
            if ((flags & 0x20) != 0) {
                frameBoxes[frame * 12 + 8] = GameCore.readUnsignedByte(stream);
                frameBoxes[frame * 12 + 9] = GameCore.readUnsignedByte(stream);
                frameBoxes[frame * 12 + 10] = GameCore.readUnsignedByte(stream);
                frameBoxes[frame * 12 + 11] = GameCore.readUnsignedByte(stream);
            }
        }

        int groupCount = GameCore.readUnsignedShort(stream);
        sequenceLengths = new byte[groupCount];
        sequences = new byte[groupCount][];
        offsets = new byte[groupCount];
        for (int g = 0; g < groupCount; g++) {
            byte size = GameCore.readByte(stream);
            sequenceLengths[g] = size;
            // Each group holds size pairs of bytes, so size 5 reads 10 bytes.
            sequences[g] = new byte[size << 1];
            GameCore.readBytes(stream, sequences[g], 0, size << 1);
            offsets[g] = GameCore.readByte(stream);
        }

        int positionCount = GameCore.readByte(stream);
        // The stored count is one less than the number of entries: a count byte of 0 still reads
        // one entry of four shorts.
        positionCount++;
        positions = new short[positionCount << 2];
        for (int p = 0; p < positionCount; p++) {
            positions[p << 2] = GameCore.readShort(stream);
            positions[(p << 2) + 1] = GameCore.readShort(stream);
            positions[(p << 2) + 2] = GameCore.readShort(stream);
            positions[(p << 2) + 3] = GameCore.readShort(stream);
        }
    }

    public final void drawFrame(int paletteIndex, int frame, int x, int y, boolean flipX, boolean flipY) {
        byte[] parts = partData;
        int start = frameStarts[frame] << 2;
        int end = start + (frameLengths[frame] << 2);

        for (int p = start; p < end; p += 4) {
            // Bit value 2 marks horizontal mirroring and 1 vertical; the pair is passed to
            // drawRegion as its transform argument.
            int flags = (parts[p + 1] & 0xFF) >> 6;
            int rect = (parts[p] & 0xFF) << 2;
            short srcX = frameRects[rect];
            short srcY = frameRects[rect + 1];
            short srcW = frameRects[rect + 2];
            short srcH = frameRects[rect + 3];

            int dx;
            // Mirroring negates the offset and toggles the matching bit, and a set bit then shifts
            // the part back by its width. Example: x 100, offset 10, width 30, flipX with the bit
            // clear gives dx 90 and a set bit, then dx 60, covering 60 to 90 as the mirror of 110
            // to 140.
            if (flipX) {
                dx = x - parts[p + 2];
                flags ^= 2;
            } else {
                dx = x + parts[p + 2];
            }

            int dy;
            if (flipY) {
                dy = y - parts[p + 3];
                flags ^= 1;
            } else {
                dy = y + parts[p + 3];
            }

            if ((flags & 2) != 0) {
                dx -= srcW;
            }
            if ((flags & 1) != 0) {
                dy -= srcH;
            }

            int x0 = dx;
            int y0 = dy;
            int x1 = dx + srcW;
            int y1 = dy + srcH;

            // Only the right and bottom edges are cut to the screen; a part wholly off the left or
            // top has x1 or y1 at most 0, one past the right or bottom has a non-positive span,
            // and either is skipped.
            if (x1 > 240) {
                x1 = 240;
            }
            if (y1 > 320) {
                y1 = 320;
            }

            if (x1 > 0 && y1 > 0 && x1 - x0 > 0 && y1 - y0 > 0) {
                GameCore.screenGraphics.setClip(x0, y0, x1 - x0, y1 - y0);
                try {
                    // 20 is Graphics.TOP | Graphics.LEFT. An exception from drawRegion is ignored
                    // and the loop goes on with the next part.
                    GameCore.drawRegion(atlas, srcX, srcY, srcW, srcH, flags, dx, dy, 20);
                } catch (Exception ex) {
                }
                // Restores the full-screen clip after every part so later drawing is not cut to
                // this one.
                GameCore.screenGraphics.setClip(0, 0, 240, 320);
            }
        }
    }
}
