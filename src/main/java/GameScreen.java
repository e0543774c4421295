/*
 * Runs the intro: a logo while loading, a prompt asking whether to turn on music, then a scripted
 * logo animation, after which control passes to GameCore. run() drives the timing on its own
 * thread and calls repaint, paint() draws from the static state, and onKeyPressed answers the
 * prompt by clearing paused, which lets run() leave its polling loop. Each row of scriptFrames is
 * painted once and then held for the delay in its last column. When run() ends for any reason, it
 * switches GameCore to state 19, frees the images and the player, and sets finished. A second
 * screen, shown with paintLast, offers a confirm or exit choice that can start a platform request.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {

    // 等待玩家选择是否开启音乐
    private static boolean paused = false;
    private static boolean loaded = true;
    /**
     * Stays -1 until the constructor moves it to stateLoading; 0 shows the logo, 1 the sound
     * prompt, and 2 the animation.
     */
    private static int state = -1;
    private static int stateLoading = 0;
    private static int stateAskSound = 1;
    private static boolean soundOn = false;
    /**
     * run() keeps stepping frames only while this is true, and paint draws animation frames only
     * while it is true.
     */
    private static boolean animating = true;

    //游戏资源
    private Image logoImage = null;
    private Image hXinImage = null;
    private Image rXinImage = null;
    private Image bImage = null;
    private Image bgImage = null;
    /**
     * Folder prefix for every image and sound resource this class loads.
     */
    private String prefix = "/g";

    /**
     * Static, so the two-second logo wait and the prompt happen once per process, even if a new
     * GameScreen is built.
     */
    private static boolean firstRun = true;
    private Image soundAskImage = null;
    private Player musicPlayer;

    private MIDlet midlet;

    private int screenWidth;
    private int screenHeight;
    private boolean imagesLoaded;

    /**
     * Both codes are 0 until setKeyCodes runs.
     */
    private int yesKeyCode;
    private int noKeyCode;

    public GameScreen(MIDlet midlet, int width, int height) {
        // 每行: 三组(图片编号, 纵向偏移), 最后是停留毫秒数; 编号 -1 表示不画
        scriptFrames = new int[][]{
                {2, yOffsets[6], 0, yOffsets[6], 1, yOffsets[6], 500},
                {2, yOffsets[2], 0, yOffsets[2], 1, yOffsets[2], minFrameDelay},
                {2, yOffsets[1], 0, yOffsets[1], 1, yOffsets[1], minFrameDelay},
                {2, yOffsets[0], 0, yOffsets[0], 1, yOffsets[0], minFrameDelay, 2},
                {-1, pieceCodes[0], -1, pieceCodes[0], -1, pieceCodes[0], minFrameDelay},
                {-1, pieceCodes[0], 5, pieceCodes[0], -1, pieceCodes[0], minFrameDelay},
                {-1, pieceCodes[0], 5, pieceCodes[1], -1, pieceCodes[0], minFrameDelay},
                {-1, pieceCodes[0], 5, pieceCodes[2], -1, pieceCodes[0], minFrameDelay},
                {-1, pieceCodes[0], 5, pieceCodes[3], -1, pieceCodes[0], minFrameDelay},
                {-1, pieceCodes[0], 5, pieceCodes[0], -1, pieceCodes[0], minFrameDelay},
                {-1, pieceCodes[0], 5, pieceCodes[1], 5, pieceCodes[0], minFrameDelay, 1},
                {-1, pieceCodes[0], 5, pieceCodes[2], 5, pieceCodes[1], minFrameDelay},
                {5, pieceCodes[0], 5, pieceCodes[3], 5, pieceCodes[2], minFrameDelay},
                {5, pieceCodes[1], 5, pieceCodes[0], 5, pieceCodes[3], minFrameDelay},
                {5, pieceCodes[2], 5, pieceCodes[1], 5, pieceCodes[0], minFrameDelay},
                {5, pieceCodes[3], 5, pieceCodes[2], 5, pieceCodes[1], minFrameDelay},
                {5, pieceCodes[0], 5, pieceCodes[3], 5, pieceCodes[2], minFrameDelay},
                {5, pieceCodes[1], 5, pieceCodes[0], 5, pieceCodes[3], minFrameDelay},
                {5, pieceCodes[2], 2, yOffsets[0], 5, pieceCodes[0], minFrameDelay},
                {5, pieceCodes[3], 2, yOffsets[1], 5, pieceCodes[1], minFrameDelay},
                {5, pieceCodes[0], 2, yOffsets[2], 5, pieceCodes[2], minFrameDelay},
                {5, pieceCodes[1], 2, yOffsets[3], 5, pieceCodes[3], minFrameDelay},
                {5, pieceCodes[2], 2, yOffsets[4], 5, pieceCodes[0], minFrameDelay},
                {5, pieceCodes[3], 2, yOffsets[5], 5, pieceCodes[1], minFrameDelay},
                {3, yOffsets[0], 2, yOffsets[6], 5, pieceCodes[2], minFrameDelay},
                {3, yOffsets[1], 2, yOffsets[6], 5, pieceCodes[3], minFrameDelay},
                {3, yOffsets[2], 2, yOffsets[6], 5, pieceCodes[0], minFrameDelay},
                {3, yOffsets[3], 2, yOffsets[6], 5, pieceCodes[1], minFrameDelay},
                {3, yOffsets[4], 2, yOffsets[6], 5, pieceCodes[2], minFrameDelay},
                {3, yOffsets[5], 2, yOffsets[6], 5, pieceCodes[3], minFrameDelay},
                {4, yOffsets[0], 2, yOffsets[6], 3, yOffsets[6], minFrameDelay},
                {4, yOffsets[1], 2, yOffsets[6], 3, yOffsets[6], minFrameDelay},
                {4, yOffsets[2], 2, yOffsets[6], 3, yOffsets[6], minFrameDelay},
                {4, yOffsets[6], 2, yOffsets[6], 3, yOffsets[6], 1000}
        };
        // scriptFrames refers to yOffsets, pieceCodes and minFrameDelay, which are set up when
        // their declarations run before this body, so the table gets real values.
        this.linkPending = false;
        this.midlet = midlet;
        this.screenWidth = 240;
        this.screenHeight = 320;
        try {
            // Sound is optional; if the player cannot be created, musicPlayer stays null and the
            // intro carries on silently.
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(prefix + "/sound1.mid"), "audio/midi");
            musicPlayer.realize();
            // Plays the tune once rather than looping it.
            musicPlayer.setLoopCount(1);
        } catch (Exception e) {
        }
        frameCounter = 0;
        nextState(stateLoading);
    }

    /**
     * Keys matter only while the prompt is waiting. Either answer restarts animation, moves to
     * state 2 and drops the splash images, and other keys are ignored.
     */
    public final void onKeyPressed(int key) {
        if (paused) {
            if (key == yesKeyCode) {
                soundOn = true;
                animating = true;
                paused = false;
            } else if (key == noKeyCode) {
                soundOn = false;
                animating = true;
                paused = false;
            }

            if (key == yesKeyCode || key == noKeyCode) {
                nextState(2);
                logoImage = null;
                hXinImage = null;
                rXinImage = null;
                bImage = null;
                soundAskImage = null;
            }
        }
    }

    public final void setKeyCodes(int f1, int f2) {
        // Both codes are fixed; onKeyPressed and onSoftKeyReleased compare against them.
        yesKeyCode = -6;
        noKeyCode = -7;
    }

    private static void nextState(int newState) {
        if (state != newState) {
            state = newState;
        }
    }

    static int getState() {
        return state;
    }

    /**
     * Images already loaded are kept. One IOException clears all four and sets imagesLoaded false,
     * and paint then skips the logo and goes straight to the prompt.
     */
    public final void loadImages() {
        imagesLoaded = true;
        try {
            if (logoImage == null) {
                logoImage = Image.createImage(prefix
                        + "/logo.png");
            }
            if (hXinImage == null) {
                hXinImage = Image.createImage(prefix + "/h_xin.png");
            }
            if (rXinImage == null) {
                rXinImage = Image.createImage(prefix + "/r_xin.png");
            }
            if (bImage == null) {
                bImage = Image.createImage(prefix
                        + "/b.png");
            }
        } catch (IOException e) {
            logoImage = null;
            hXinImage = null;
            rXinImage = null;
            bImage = null;
            System.out.println("asd" + e);
            imagesLoaded = false;
        }

    }

    /**
     * Retried on every paint while loading fails; paint then draws a text prompt instead.
     */
    private boolean loadSoundAskImage() {
        try {
            if (soundAskImage == null) {
                soundAskImage = Image.createImage(prefix + "/soundAsk.png");
            }
            return true;
        } catch (IOException e) {
            soundAskImage = null;
        }
        return false;
    }

    public final void paint(Graphics g) {
        //清屏
        g.setColor(0x00000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        switch (state) {
            case 0:
            case 1:
                if (imagesLoaded) {
                    // The logo's bottom edge sits 5 px above the centre. Example: height 320 and a
                    // 60 px logo give a top of 160 - 60 - 5 = 95.
                    g.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, screenHeight / 2 - logoImage.getHeight() - 5, 0);
                    // b.png is pushed down by its own height only for screen heights 129 to 176;
                    // at the fixed 320 it starts at the centre line.
                    g.drawImage(bImage, screenWidth / 2, screenHeight / 2 + ((screenHeight > 128 && screenHeight <= 176) ? bImage.getHeight() : 0), Graphics.TOP | Graphics.HCENTER);
                } else {
                    nextState(stateAskSound);
                }
                frameCounter++;
                if (!loaded && frameCounter > 15) {
                    soundOn = false;
                    animating = true;
                    paused = false;
                    Entry.loadAll("/TaskList.bin");
                    Hero2.loadItems("/PropsList.bin");

                    GameCore.loadStrings("/mapimglist.bin");
                    Achievements.loadDramas("/DramaList.bin");

                    nextState(2);
                    hXinImage = null;
                    rXinImage = null;
                    return;
                }
                // In state 0 only the logo is drawn; the prompt appears only in state 1.
                if (state != stateAskSound) {
                    break;
                }
                if (loadSoundAskImage()) {
                    g.drawImage(soundAskImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.setColor(255, 255, 255);
                    // Text fallback asks "Enable music?", with "Yes" at bottom left and "No" at
                    // bottom right.
                    g.drawString("是否开启音乐", screenWidth / 2, screenHeight - 25, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString("是", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("否", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;
            case 2:
                // If the images cannot be loaded, clearing animating ends run()'s loop, so its
                // finally block hands over to GameCore.
                if (!loadGameImages()) {
                    animating = false;
                    return;
                }
                if (animating) {
                    g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                    g.drawImage(bgImage, 0, 0, 0);
                    // Three columns per row; column i reads the image number at 2i and its offset
                    // at 2i+1.
                    for (int i = 0; i < 3; i++) {
                        if (scriptFrames[frameIndex][i << 1] != -1) {
                            int x = screenWidth < 240 ? xPositionsNarrow[i] : xPositionsWide[i];
                            // Images 3 and 4 take the outer columns' x. In the last rows, column 0
                            // holds image 4 and is drawn at the right (x 191 wide), while column 2
                            // holds image 3 and is drawn at the left (x 48).
                            if (scriptFrames[frameIndex][i << 1] == 3) {
                                x = screenWidth < 240 ? xPositionsNarrow[0] : xPositionsWide[0];
                            } else if (scriptFrames[frameIndex][i << 1] == 4) {
                                x = screenWidth < 240 ? xPositionsNarrow[2] : xPositionsWide[2];
                            }
                            // Image 5 is a logo piece chosen by the offset column: pieceCodes[0]
                            // draws logo51, [1] draws logoImages[5], [2] draws logo52, and [3] (0)
                            // draws nothing, which makes it blink.
                            if (scriptFrames[frameIndex][i << 1] == 5) {
                                // The logo pieces in columns 1 and 2 move one pixel left.
                                int[] pieceShiftX = {0, -1, -1};

                                if (scriptFrames[frameIndex][(i << 1) + 1] == pieceCodes[0]) {
                                    g.drawImage(logo51Image, x + pieceShiftX[i], 107, Graphics.TOP | Graphics.HCENTER);
                                } else if (scriptFrames[frameIndex][(i << 1) + 1] == pieceCodes[1]) {
                                    // This piece is drawn as logoImages[5], centred at y 134.
                                    g.drawImage(logoImages[scriptFrames[frameIndex][(i << 1)]], x, 25 + 109, Graphics.VCENTER | Graphics.HCENTER);
                                } else if (scriptFrames[frameIndex][(i << 1) + 1] == pieceCodes[2]) {
                                    g.drawImage(logo52Image, x + pieceShiftX[i], 106, Graphics.TOP | Graphics.HCENTER);
                                }
                            } else {
                                // Example: image 2 with offset yOffsets[0]=16 is centred at y =
                                // 16+134 = 150.
                                g.drawImage(logoImages[scriptFrames[frameIndex][(i << 1)]], x, scriptFrames[frameIndex][(i << 1) + 1] + 100 + 34, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private synchronized void flushFrames() {
    }

    private int[] xPositionsNarrow = {35, 88, 140};
    private int[] xPositionsWide = {48, 119, 191};
    /**
     * Vertical offsets used in scriptFrames.
     */
    private int[] yOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
    private int[] pieceCodes = new int[]{18, 15, -2, 0};

    public final void run() {
        try {
            // The first call shows the logo for two seconds and then raises the prompt; later
            // calls go straight to any pending wait or to the animation.
            if (firstRun) {
                Main.screen.repaint();
                Main.screen.serviceRepaints();
                Thread.sleep(2000);
                nextState(stateAskSound);
                firstRun = false;
                paused = true;
            }
            // Polls every 200 ms until onKeyPressed clears paused.
            while (paused) {
                Main.screen.repaint();
                Main.screen.serviceRepaints();
                Thread.sleep(200);
            }

            while (animating) {
                // Sound is decided once, on the first frame. Turning it off closes the player for
                // good, and if musicPlayer is already null the exception is swallowed.
                if (frameIndex == 0) {
                    try {
                        if (soundOn) {
                            if (musicPlayer != null) {
                                musicPlayer.start();
                            }
                        } else {
                            musicPlayer.close();
                            musicPlayer = null;
                        }
                    } catch (Exception e) {
                    }
                }
                Main.screen.repaint();
                Main.screen.serviceRepaints();
                // Holds the row for its delay column: 500 ms for the first row, 1000 ms for the
                // last, and minFrameDelay (40 ms) for the others.
                Thread.sleep(scriptFrames[frameIndex][6]);

                frameIndex++;
                // lastFrameTime is 0 on the first pass, so the extra wait is skipped then. After
                // that it keeps at least 40 ms between the ends of frames.
                if (lastFrameTime != 0) {
                    long currentTime = System.currentTimeMillis();
                    long elapsedTime = currentTime - lastFrameTime;

                    if (elapsedTime < minFrameDelay) {
                        Thread.sleep(minFrameDelay - elapsedTime);
                    }
                }
                lastFrameTime = System.currentTimeMillis();

                // Animation stops after the last of the 34 rows has been shown.
                if (frameIndex >= scriptFrames.length) {
                    animating = false;
                }
            }
        } catch (Exception ex) {
        } finally {
            // The finally block also runs when a sleep is interrupted or a load throws, so the
            // hand-off to state 19 and the release of resources happen on every exit path.
            flushFrames();
            GameCore.changeState(19);
            System.out.println("999999999999");
            releaseImages();
            // Static flag that others can poll once the intro has handed over.
            finished = true;
        }
    }
    private long lastFrameTime = 0;
    private static int frameCounter = 0;
    public static boolean finished = false;
    /**
     * 1000 / 25 = 40 ms, which is 25 frames a second.
     */
    private static int minFrameDelay = 1000 / 25;
    /**
     * Static, so the row position is shared across instances.
     */
    private static int frameIndex = 0;

    /**
     * Loads lazily and caches, so paint can call it every frame. Any failure returns false.
     */
    private boolean loadGameImages() {
        try {
            if (bgImage == null) {
                bgImage = Image.createImage(prefix + "/bg.png");
            }
            if (logoImages == null) {
                logoImages = new Image[6];
                for (int i = 0; i < 6; i++) {
                    logoImages[i] = Image.createImage(prefix + "/logo" + i + ".png");
                }
            }
            if (logo51Image == null) {
                logo51Image = Image.createImage(prefix + "/logo51.png");
            }
            if (logo52Image == null) {
                logo52Image = Image.createImage(prefix + "/logo52.png");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    private Image logo51Image = null;
    private Image logo52Image = null;

    private void releaseImages() {
        soundAskImage = null;
        bgImage = null;
        logo51Image = null;
        logo52Image = null;
        // logoImages is still null when loadGameImages() never ran or failed before creating it.
        for (byte i = 0; logoImages != null && i < logoImages.length; i++) {
            logoImages[i] = null;
        }
        if (musicPlayer != null) {
            // The player is deallocated before it is closed, then the reference is dropped.
            musicPlayer.deallocate();
            musicPlayer.close();
        }
        musicPlayer = null;
    }

    public final void markDone(boolean done) {
        // pendingExit is set to true only here.
        pendingExit = true;
    }

    private Image[] logoImages;
    private int[][] scriptFrames;
    boolean pendingExit;

    private Image lastImage;

    /**
     * On failure, lastImage keeps its previous value and the stack trace is printed.
     */
    final void loadLastImage() {
        try {
            this.lastImage = Image.createImage(prefix + "/last.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears to black, centres last.png (at 120, 160 on 240 × 320), and labels the soft keys
     * "Confirm" on the left and "Exit" on the right.
     */
    final void paintLast(Graphics g) {
        //清屏
        g.setColor(0x00000000);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.lastImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0x00FFFFFF);
        g.drawString("确认", 1, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("退出", this.screenWidth - 1, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    final void onSoftKeyReleased(int keyCode) {
        // The yes key arms the request and the no key disarms it; other keys leave it unchanged.
        if (keyCode == yesKeyCode) {
            this.linkPending = true;
            return;
        }
        if (keyCode == noKeyCode) {
            this.linkPending = false;
        }
    }
    private boolean linkPending;

    /**
     * Acts only when armed. The finally block disarms it even if platformRequest throws, so each
     * arming gives at most one request.
     */
    final void openUrl() {
        if (this.linkPending) {
            String url = linkUrl;
            try {
                this.midlet.platformRequest(url);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.linkPending = false;
            }
        }
    }
    private static String linkUrl = "  ";
}
