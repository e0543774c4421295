/**
 * Build and device constants, plus the option switches that GameCore resets at start-up.
 */
public final class Config {
    /**
     * Height of the camera view in pixels: the full 240x320 screen.
     */
    static int viewHeight = 320;

    /**
     * Build/channel switch: when set, the main menu's second entry requests the link and ends the
     * game, and leaving the game goes through the extra exit screen (state 134) instead of exiting
     * at once.
     */
    static boolean enabled = true;

    /**
     * Pixels taken off x + width and y + height when a corner is anchored right or bottom; 1 on
     * devices that draw one pixel too far.
     */
    static int edgeOffset = 0;

    /**
     * Shrinks framed panels by one pixel in width and height, for the same devices.
     */
    static boolean shrinkRects = false;

    static boolean optionSound;
    static boolean optionVibration;
    static boolean optionHints;
    static boolean optionAutoSave;
    static boolean optionSpeed;
}
