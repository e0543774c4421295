/*
 * Plays a frame sequence from a shared MeshData sprite. setTrack picks a track and loads its first
 * entry; each draw paints the current frame at a pixel position and then steps the timer, so the
 * frame painted is always the one chosen before that step. tick, sequenceIndex, frameId and
 * frameLength carry the playback position between calls, and readFrame reads the current frame's
 * box at the position of the last draw.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
    /**
     * Position in fixed point with 8 fractional bits: draw stores x << 8, so pixel 10 becomes
     * 2560.
     */
    int xFixed;
    int yFixed;
    private MeshData data;
    private int tick;
    private int frameId;
    private int frameLength;
    boolean ended;
    int trackIndex;
    private int spriteIndex;
    private int sequenceIndex;
    private int offsetX;
    private int offsetY;

    /**
     * Each sequence entry takes two bytes. Example: bytes 0x01, 0x23 give value 291, so frameId is
     * 9 and frameLength is 3.
     */
    private void loadFrameInfo() {
        // 高 11 位为帧号, 低 5 位为持续时长
        int value = (this.data.sequences[this.trackIndex][this.sequenceIndex << 1] << 8) + (this.data.sequences[this.trackIndex][(this.sequenceIndex << 1) + 1] & 255);
        this.frameId = value >> 5;
        this.frameLength = value & 31;
    }

    final void setTrack(int track, boolean force) {
        if (track != this.trackIndex || force) {
            this.ended = false;
            this.trackIndex = track;
            this.sequenceIndex = 0;
            this.tick = 0;
            this.loadFrameInfo();

            // positions holds four values per offset record; only slots 0 and 2 of the record are
            // read.
            byte offsetIndex = this.data.offsets[this.trackIndex];
            this.offsetX = 0;
            this.offsetY = 0;
            this.offsetX = this.data.positions[offsetIndex << 2];
            this.offsetY = this.data.positions[(offsetIndex << 2) + 2];
        }

    }

    private static byte fixedShift = 8;
    static short[] rectBuffer;
    private boolean flipY;
    /**
     * Scratch buffer for readFrame that every instance shares.
     */
    private static byte[] frameBytes;

    static {
        rectBuffer = new short[4];
        frameBytes = new byte[4];
    }

    AnimationPlayer(int spriteIndex, int track, boolean flag) {
        this.spriteIndex = spriteIndex;
        this.data = GameCore.sprites[this.spriteIndex];
        this.flipY = false;
        // force is needed because trackIndex starts at 0, so setTrack(0, false) would skip loading
        // the first entry.
        this.setTrack(track, true);
        if (this.spriteIndex < GameCore.gliCount) {
            this.data.atlas = GameCore.images[this.spriteIndex];
        }

    }

    /**
     * Copies the first four of the frame's twelve record bytes as signed values, then shifts them
     * by the pixel position. If the copy throws, out is returned with whatever it held before.
     */
    final short[] readFrame(int reserved, short[] out) {
        int frameOffset = this.frameId * 12;

        try {
            System.arraycopy(this.data.frameBoxes, frameOffset, frameBytes, 0, 4);
            out[0] = frameBytes[0];
            out[1] = frameBytes[1];
            out[2] = frameBytes[2];
            out[3] = frameBytes[3];
            RandomUtil.translate(out, this.xFixed >> fixedShift, this.yFixed >> fixedShift);
        } catch (Exception e) {
        }

        return out;
    }

    private int nextFrame() {
        // Example with frameLength 3: tick goes 1, 2, 3 over three draws, so the frame is drawn
        // three times; with frameLength 0 it is drawn once.
        if (this.tick >= 0) {
            ++this.tick;
        }

        if (this.tick < this.frameLength) {
            return this.frameId;
        }

        ++this.sequenceIndex;

        try {
            // At the track's end, ended is set and the last frame shows once more; -1 then makes
            // the next tick start the track again from entry 0, and ended stays until setTrack.
            if (this.sequenceIndex >= this.data.sequenceLengths[this.trackIndex]) {
                this.sequenceIndex = -1;
                this.ended = true;
                return 0;
            }
        } catch (Exception e) {
        }

        this.tick = 0;
        this.loadFrameInfo();
        return this.frameId;
    }

    final void draw(Graphics g, int x, int y) {
        this.xFixed = x << 8;
        this.yFixed = y << 8;
        // Attaches the atlas lazily, in case GameCore.images was filled after construction.
        if (this.spriteIndex < GameCore.gliCount && this.data.atlas == null) {
            this.data.atlas = GameCore.images[this.spriteIndex];
        }

        // Draws before advancing, so a newly loaded frame is shown on the next draw.
        this.data.drawFrame(0, this.frameId, this.xFixed >> 8,
                this.yFixed >> 8, false, this.flipY);
        this.nextFrame();
    }
}
