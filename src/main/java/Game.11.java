/*
 * Loads the game's packed resources and keeps everything in static fields shared by the whole
 * canvas. The sprite table comes from /a.bin and the string table from /s.bin. Level data is one
 * chunk of /c.bin, picked by chunkIndex: loadChunkData reads it and parseRecords then splits it
 * into records and groups. Framed UI pieces are built from corner images plus filled rectangles,
 * so the matching loadImages group must be loaded before they are drawn. Key events become bit
 * masks, and snapshots of the current mask are pushed into a small ring buffer for later reading.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {

	/**
	 * One entry per sprite index; an entry flagged as shared points to the same MeshData object as
	 * an earlier index.
	 */
	static MeshData[] sprites;
	static byte[] chunkData;
	/**
	 * Start offset of each record inside chunkData, filled by parseRecords.
	 */
	static int[] recordOffsets;
	/**
	 * Four shorts per record, at indices i*4 to i*4+3, read from bytes 14 to 21 of record i.
	 */
	static short[] recordRects;
	private static int spriteCount;
	private static int groupCount;
	/**
	 * Group arrays are indexed by group, then by entry. They are replaced only when a chunk has a
	 * nonzero group count, so a chunk with no groups leaves the previous chunk's groups in place.
	 */
	private static short[] groupKeys;
	private static byte[] groupSizes;
	private static short[][] entryKeys;
	/**
	 * Raw entry bytes, 9 bytes per item.
	 */
	static byte[][][] mapData;
	static int stage;
	private static int recordCount;
	static int[] counters;
	static boolean bossActive;
	static int subMode;
	static int counter2;
	static short[] dataShorts;
	static Image background;
	static Image panelImage;
	static byte bossState;
	static byte bossFrame;
	static short bulletX;
	static short bulletY;
	static Image enemyImage;
	static Image enemyImage2;
	static Image animImage;
	static byte enemyState;
	static byte enemyFrame;
	static Image bgImage;
	static int frameIndex;
	private static Image logoImage;
	private static Image[] menuBackImages;
	private static byte menuBackWidth;
	private static byte menuBackHeight;
	private static Image[] buttonCorners;
	private static Image[] tabImages;
	static Image[] numberImages;
	private static Image[] panelCorners;
	private static byte panelCornerWidth;
	private static byte panelCornerHeight;
	private static Image[] barImages;
	static Image colonImage;
	private static Image[] tipImages;
	private static byte tipBackWidth;
	private static byte tipBackHeight;
	/**
	 * Bit masks use the values produced by keyCodeToMask and are tested by isPressed, isHeld and
	 * isReleased.
	 */
	private static int pressedKeys;
	private static int heldKeys;
	private static int lineHeight;
	private static int charSpacing;
	private static int pressTicks;
	/**
	 * Current set of keys that are down, updated on every press and release event.
	 */
	private static int keyMask;
	private static int releasedKeys;
	private static int[] keyQueue; /* 6-slot ring buffer of key masks */
	/**
	 * Write index of keyQueue; queueTail is the read index, and the queue is empty when the two
	 * are equal.
	 */
	private static int queueHead;
	private static int queueTail;
	/**
	 * Last touch point tested by the hitButton methods; set to -3,-3 after a hit.
	 */
	private static int touchX;
	private static int touchY;
	/**
	 * Each row holds x, y, width and height for one touch area.
	 */
	private static int[][] hitBoxes;
	/**
	 * Selects which chunk of /c.bin loadChunkData reads; it must be set before that call.
	 */
	private static int chunkIndex;
	/**
	 * Four big-endian bytes per chunk, kept from the most recent openChunk call.
	 */
	private static byte[] offsetTable;
	private static int chunkCount;
	private static String[] stringTable;
	/**
	 * Bit 7 marks a shared sprite, and the low 7 bits give the index it shares.
	 */
	private static byte[] spriteFlags;
	private static DataInputStream resourceStream;
	private static Image bannerBack;
	private static Image saveArrowImage;
	private static Image musicIconImage;

	/**
	 * Any exception is logged and ends loading early, so loadStrings and loadLoadingText run only
	 * if the whole sprite table was read.
	 */
	private static void loadLogo() {
		try {
			logoImage = loadImage("/logoMegafun.img");

			resourceStream = new DataInputStream("/a.bin"
					.getClass().getResourceAsStream("/a.bin"));
			// The file starts with an unsigned 16-bit count, then one flag byte and one 8-byte
			// mask per sprite, all before any sprite body.
			spriteFlags = new byte[spriteCount = resourceStream.readUnsignedShort()];
			MeshData.masks = new long[spriteCount];
			for (int i = 0;i< spriteCount;i++){
				spriteFlags[i] = resourceStream.readByte(); 
				MeshData.masks[i] = resourceStream.readLong(); 
			}
			sprites = new MeshData[spriteCount];
			MeshData.colors = new int[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				// High bit set: entry shares the sprite at the index in the low 7 bits
				if ((spriteFlags[i] & 0x80) != 0) {
					// Sprites are filled in index order, so the shared index must be lower than i
					// or this copies null; it can only reach indices 0 to 127.
					sprites[i] = sprites[spriteFlags[i] & 0x7F];
					MeshData.colors[i] = resourceStream.readInt();
				} else {
					// A 16-bit value sits before each full sprite body and is skipped.
					resourceStream.readUnsignedShort();
					MeshData data = new MeshData();
					sprites[i] = data;
					data.load(resourceStream);
					MeshData.colors[i] = data.frameTotal;
				}
			}
			resourceStream.close();
			resourceStream = null;
			loadStrings();
			loadLoadingText();
		} catch (Exception ex) {
			logException("CGame LoadingLogoRes", ex);
		}
	}
	
	/**
	 * Each call loads only the images for one group id. Slots that are already filled are kept, so
	 * calling again is cheap, except for group 65's tip images, which are reloaded each time;
	 * group 70 loads nothing.
	 */
	private static void loadImages(int group) {
		if (group == 50) {
			if (menuBackImages == null) {
				menuBackImages = new Image[4];
			}
			
			for (byte index = 0; index < menuBackImages.length; index++) {
				if (menuBackImages[index] == null) {
					menuBackImages[index] = loadImage("/MenubigBack_" 
					+ (index + 1) + ".img");
				}
			}
			// Sizes are stored as bytes, so images must stay under 128 pixels to keep their value.
			menuBackWidth = (byte) menuBackImages[0].getWidth();
			menuBackHeight = (byte) menuBackImages[0].getHeight();
		} else {
			if (group == 60) {
				if (numberImages == null) {
					numberImages = new Image[6];
				}
				
				for (byte index = 0; index < numberImages.length; index++) {
					if (numberImages[index] == null) {
						if (index == 0) {
							numberImages[index] = loadImage("/Num_1.img");
						} else {
							// Index 0 loads Num_1; indices 1 to 5 load Num_5 to Num_9, for example
							// index 2 gives 2+5-1 = 6.
							numberImages[index] = loadImage("/Num_" 
					        + (index + 5 - 1) + ".img");
						}
					}
				}
			} else {
				if (group == 65) {
					if (colonImage == null) {
						colonImage = loadImage("/maohao.img");
					}
					
					if (musicIconImage == null) {
						musicIconImage = loadImage("/musicShakeIcon.img");
					}
					
					if (tipImages == null) {
						tipImages = new Image[2];
					}
					tipImages[0] = loadImage("/TipAngle.img");
					tipImages[1] = loadImage("/TipBack.img");
					tipBackWidth = (byte) tipImages[1].getWidth();
					tipBackHeight = (byte) tipImages[1].getHeight();
				} else {
					if (group != 70) {
						if (group == 75) {
							if (saveArrowImage == null) {
								saveArrowImage = loadImage("/saveArrow.img");
							}
						} else {
							if (group == 80
									&& Game.bannerBack == null) {
								Game.bannerBack = loadImage("/systemStr_01.img");
							}
						}
					}
				}
			}
		}
	}
	
	private static void clearArray(Object[] array) {
		if (array == null) {
			return;
		}
		for (byte index = 0; index < array.length; index++) {
			array[index] = null;
		}
	}
	
	// The box always spans x 32..208; drawX and drawWidth are not used.
	private static void drawMenuBack(Graphics graphics, int drawX, int drawY, int drawWidth, int drawHeight) {
		// Nothing is drawn unless the two corners fit in the 176-pixel span and the height holds
		// two corner heights.
		if (176 < menuBackWidth << 1 || drawHeight < menuBackHeight << 1) {
			return;
		}
		graphics.setColor(16764779);
		// The inner area is filled first so the corner images and the border strips are drawn over
		// it.
		graphics.fillRect(36, drawY + 4, 168, drawHeight - 8);
		graphics.drawImage(menuBackImages[0], 32, drawY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(menuBackImages[1], 208 - Config.edgeOffset, drawY, Graphics.TOP | Graphics.RIGHT);
		graphics.drawImage(menuBackImages[2], 32, drawY + drawHeight - Config.edgeOffset,
				Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(menuBackImages[3], 208 - Config.edgeOffset, drawY + drawHeight - Config.edgeOffset,
				Graphics.BOTTOM | Graphics.RIGHT);
		graphics.setColor(0);
		// Each side gets a 2-pixel black outer strip, then a 2-pixel inner strip in one color on
		// the top and left and another color on the right and bottom.
		graphics.fillRect(32 + menuBackWidth, drawY, 176 - (menuBackWidth << 1), 2);
		graphics.fillRect(32, drawY + menuBackHeight, 2, drawHeight - (menuBackHeight << 1));
		graphics.fillRect(206, drawY + menuBackHeight, 2, drawHeight - (menuBackHeight << 1));
		graphics.fillRect(32 + menuBackWidth, drawY + drawHeight - 2, 176 - (menuBackWidth << 1), 2);
		graphics.setColor(16775101);
		graphics.fillRect(32 + menuBackWidth, drawY + 2, 176 - (menuBackWidth << 1), 2);
		graphics.fillRect(34, drawY + menuBackHeight, 2, drawHeight - (menuBackHeight << 1));
		graphics.setColor(15707738);
		graphics.fillRect(204, drawY + menuBackHeight, 2, drawHeight - (menuBackHeight << 1));
		graphics.fillRect(32 + menuBackWidth, drawY + drawHeight - 2 - 2, 176 - (menuBackWidth << 1), 2);
	}
	
	/**
	 * Buttons smaller than 12 by 12 are skipped. style selects both the bottom corner image and
	 * the bottom strip color, so buttonCorners must have an entry at that index.
	 */
	private static void drawButton(Graphics graphics, int drawX, int drawY, int drawWidth, int drawHeight, int style) {
		if (drawWidth < 12 || drawHeight < 12) {
			return;
		}
		if (Config.shrinkRects) {
			drawWidth--;
			drawHeight--;
		}
		graphics.drawImage(buttonCorners[0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
		// The right-hand corners reuse the left images through drawRegion with transform 2, so
		// only left corners are stored.
		drawRegion(buttonCorners[0], 0, 0, 4, 4, 2, drawX + drawWidth - Config.edgeOffset, drawY,
				Graphics.TOP | Graphics.RIGHT);
		
		graphics.drawImage(buttonCorners[style], drawX, drawY + drawHeight - Config.edgeOffset,
				Graphics.BOTTOM | Graphics.LEFT);
		drawRegion(buttonCorners[style], 0, 0, 6, 6, 2, drawX + drawWidth - Config.edgeOffset,
				drawY + drawHeight - Config.edgeOffset, Graphics.BOTTOM | Graphics.RIGHT);

		graphics.setColor(10243336);
		graphics.fillRect(drawX + 4, drawY, drawWidth - 8, drawHeight - 2);
		graphics.fillRect(drawX, drawY + 4, 4, drawHeight - 8);
		graphics.fillRect(drawX + drawWidth - 4, drawY + 4, 4, drawHeight - 8);
		if (style == 1) {
			graphics.setColor(13532473);
		} else {
			graphics.setColor(6241829);
		}
		graphics.fillRect(drawX + 6, drawY + drawHeight - 2, drawWidth - 12, 2);
	}
	
	/**
	 * The corner image of the given mode is drawn at all four corners with transforms 0, 2, 1 and
	 * 3. Four edge strips and the center are then filled in one color; a mode other than 0, 1 or 2
	 * keeps whatever color the Graphics already has.
	 */
	static void drawPanel(Graphics graphics, int x, int y, int width, int height, int mode) {
		if (width < panelCornerWidth << 1 || height < panelCornerHeight << 1) {
			return;
		}
		if (Config.shrinkRects) {
			width--;
			height--;
		}
		graphics.drawImage(panelCorners[mode], x, y, Graphics.TOP | Graphics.LEFT);
		drawRegion(panelCorners[mode], 0, 0, panelCornerWidth, panelCornerHeight, 2,
				x + width - Config.edgeOffset, y, Graphics.TOP | Graphics.RIGHT);
		drawRegion(panelCorners[mode], 0, 0, panelCornerWidth, panelCornerHeight, 1,
				x, y + height - Config.edgeOffset, Graphics.BOTTOM | Graphics.LEFT);
		drawRegion(panelCorners[mode], 0, 0, panelCornerWidth, panelCornerHeight, 3,
				x + width - Config.edgeOffset, y + height - Config.edgeOffset, Graphics.BOTTOM | Graphics.RIGHT);
		if (mode == 0) {
			graphics.setColor(13532729);
		} else {
			if (mode == 1) {
				graphics.setColor(10243336);
			} else {
				if (mode == 2) {
					graphics.setColor(4793353);
				}
			}
		}
		graphics.fillRect(x + panelCornerWidth, y, width - (panelCornerHeight << 1), panelCornerHeight);
		graphics.fillRect(x, y + panelCornerWidth, panelCornerWidth, height - (panelCornerHeight << 1));
		graphics.fillRect(x + width - panelCornerWidth, y + panelCornerWidth, panelCornerWidth,
				height - (panelCornerHeight << 1));
		graphics.fillRect(x + panelCornerWidth, y + height - panelCornerHeight,
				width - (panelCornerHeight << 1), panelCornerHeight);
		graphics.fillRect(x + panelCornerWidth, y + panelCornerHeight, width - (panelCornerWidth << 1),
				height - (panelCornerHeight << 1));
	}
	
	/**
	 * A vertical bar of the given total height: the top cap image, a middle fill of height minus
	 * two cap heights, and the cap again through drawRegion with transform 3 at the bottom. A
	 * style other than 0 or 1 draws only the caps.
	 */
	private static void drawBar(Graphics graphics, int x, int y, int height, int style) {
		graphics.drawImage(barImages[style], x, y, Graphics.TOP | Graphics.LEFT);
		int imageWidth = barImages[style].getWidth();
		int imageHeight = barImages[style].getHeight();
		if (style == 0) {
			graphics.setColor(4858888);
			graphics.fillRect(x, y + imageHeight, imageWidth, height - (imageHeight << 1));
		} else {
			if (style == 1) {
				graphics.setColor(0);
				graphics.fillRect(x, y + imageHeight, imageWidth, height - (imageHeight << 1));
				graphics.setColor(16756281);
				// Style 1 leaves a 1-pixel black edge on each side of the colored middle.
				graphics.fillRect(x + 1, y + imageHeight, imageWidth - 2,
						height - (imageHeight << 1));
			}
		}
		drawRegion(barImages[style], 0, 0, imageWidth, imageHeight, 3, x, y + height
				- imageHeight, Graphics.TOP | Graphics.LEFT);
	}
	
	// Draws a scroll track and a thumb placed by position out of total.
	private static void drawSelectedText(Graphics graphics, int x, int y, int height, int total, int position, int pageSize, int thumbLength) {
		// The shift binds after the subtraction. With total 10 and pageSize 4, (10-4)>>1 = 3,
		// which is under 10, so the thumb gets 3 pixels shorter.
		if (total - pageSize >> 1 < 10) {
			thumbLength -= total - pageSize >> 1;
		}
		// Prevents the division by total below.
		if (total <= 0) {
			return;
		}
		int trackLength = height - thumbLength;
		// Scaling by 100 keeps integer precision. With height 100, thumbLength 20 and total 40,
		// the track is 80, the step is 200, and position 10 gives y+20.
		int drawY = y + position * (trackLength * 100 / total) / 100;
		// Rounding can stop short of the end. Track 70 over total 30 gives a step of 233, and
		// 30*233/100 = 69, so the last position is pinned to the end of the track.
		if (position == total) {
			drawY = y + trackLength;
		}
		
		drawBar(graphics, x, y, trackLength + thumbLength, 0);
		drawBar(graphics, x - 1, drawY, thumbLength, 1);
	}
	
	/**
	 * Drawing is skipped when the width cannot hold both end images. The middle is filled with a
	 * per-style color, and style 3 adds two more strips over its fill.
	 */
	private static void drawTab(Graphics graphics, byte style, int drawX, int drawY, int drawWidth) {
		if (drawWidth < tabImages[style].getWidth() << 1) {
			return;
		}
		if (Config.shrinkRects) {
			drawWidth--;
		}
		
		graphics.drawImage(tabImages[style], drawX, drawY, Graphics.TOP | Graphics.LEFT);
		drawRegion(tabImages[style], 0, 0, tabImages[style].getWidth(),
				tabImages[style].getHeight(), 2, drawX
						+ drawWidth - Config.edgeOffset, drawY, Graphics.TOP | Graphics.RIGHT);
		
		int color = 4858888;
		if (style == 1) {
			color = 10243336;
		} else if (style == 2) {
			color = 11867931;
		} else if (style == 3) {
			color = 565100;
		}else if (style == 4) {
			color = 2691848;
		}
		graphics.setColor(color);
		graphics.fillRect(drawX + tabImages[style].getWidth(), drawY, drawWidth
						- (tabImages[style].getWidth() << 1),
				tabImages[style].getHeight());
		
		if (style == 3) {
			graphics.setColor( 577371);
			graphics.fillRect(drawX + tabImages[style].getWidth(),
					drawY + 1, drawWidth
							- (tabImages[style].getWidth() << 1),
					tabImages[style].getHeight() - 3);

			graphics.setColor(565100);
			graphics.fillRect(drawX + tabImages[style].getWidth(),
					drawY + 6, drawWidth
							- (tabImages[style].getWidth() << 1), 7);
		}
	}
	
	// Always drawn at x 40, y 233; x and y are not used.
	private static void drawImageRow(Graphics graphics, Image image, int x, int y, int width) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		if (Config.shrinkRects) {
			width--;
		}
		graphics.drawImage(image, 40, 233, Graphics.TOP | Graphics.LEFT);
		// The right cap comes from the same image through drawRegion with transform 2.
		drawRegion(image, 0, 0, imageWidth, imageHeight, 2,
				width + 40 - imageWidth - Config.edgeOffset, 233, Graphics.TOP | Graphics.LEFT);
		int endX = imageWidth + 40;
		int fillWidth = width - (imageWidth << 1);
		// Stretch the middle by repeating the image's last pixel column
		for (short xOffset = 0; xOffset < fillWidth; xOffset++) {
			drawRegion(image, imageWidth - 1, 0, 1, imageHeight, 0, endX + xOffset, 233,
					Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Clears every input mask and counter and empties the key queue; lineHeight and charSpacing
	 * are reset here too.
	 */
	private static void resetKeys() {
		Game.pressedKeys = 0;
		Game.heldKeys = 0;
		Game.lineHeight = 0;
		Game.charSpacing = 0;
		Game.pressTicks = 0;
		Game.keyMask = 0;
		Game.releasedKeys = 0;
		for (int i = 0; i < 6; i++) {
			keyQueue[i] = 0;
		}
		Game.queueTail = 0;
		Game.queueHead = 0;
	}
	
	private static boolean queueKey(int key) {
		// One slot always stays empty so that a full queue can be told apart from an empty one.
		// The queue therefore holds at most 5 snapshots, and when it is full the new one is
		// dropped.
		if ((queueHead + 1) % 6 == queueTail) {
			return false;
		}
		keyQueue[queueHead] = key;
		queueHead = (queueHead + 1) % 6;
		return true;
	}
	
	static boolean isPressed(int mask) {
		if ((pressedKeys & mask) != 0) {
			return true;
		}
		return false;
	}
	
	private static boolean isReleased(int mask) {
		if ((releasedKeys & mask) != 0) {
			return true;
		}
		return false;
	}
	
	static boolean isHeld(int mask) {
		if ((heldKeys & mask) != 0) {
			return true;
		}
		return false;
	}
	
	protected final void keyPressed(int keyCode) {
		int mask = keyCodeToMask(keyCode);
		keyMask |= mask;
		// The whole current mask is queued, not just the one key. If the queue is full this
		// snapshot is lost, but keyMask still changes, so the next snapshot carries the state; an
		// unmapped key queues an unchanged copy.
		queueKey(keyMask);
	}
	
	protected final void keyReleased(int keyCode) {
		int mask = keyCodeToMask(keyCode);
		keyMask &= ~mask;
		queueKey(keyMask);
	}
	
	/**
	 * Both pointer handlers are empty, so touchX and touchY are never changed by pointer events
	 * here.
	 */
	public final void pointerPressed(int x, int y) {
	}
	
	public final void pointerReleased(int x, int y) {
	}
	
	private static boolean hitTest(int touchX, int touchY, int itemX, int itemY, int w, int h) {
		// Edges count as inside: with itemX 10 and w 20, any x from 10 to 30 inclusive hits.
		if (touchX < itemX || touchX > itemX + w || touchY < itemY || touchY > itemY + h) {
			return false;
		}
		return true;
	}
	
	private static boolean hitButton0() {
		if (hitTest(touchX, touchY, hitBoxes[0][0], hitBoxes[0][1], hitBoxes[0][2],
				hitBoxes[0][3])) {
			// Moving the touch point to -3,-3 after a hit keeps the same touch from matching
			// again, as long as no box includes that point.
			touchY = -3;
			touchX = -3;
			return true;
		}
		return false;
	}
	
	private static boolean hitButton1() {
		if (hitTest(touchX, touchY, hitBoxes[1][0], hitBoxes[1][1], hitBoxes[1][2],
				hitBoxes[1][3])) {
			touchY = -3;
			touchX = -3;
			return true;
		}
		return false;
	}
	
	private static boolean hitButton3() {
		if (hitTest(touchX, touchY, hitBoxes[3][0], hitBoxes[3][1], hitBoxes[3][2],
				hitBoxes[3][3])) {
			touchY = -3;
			touchX = -3;
			return true;
		}
		return false;
	}
	
	private static boolean hitButton4() {
		if (hitTest(touchX, touchY, hitBoxes[4][0], hitBoxes[4][1], hitBoxes[4][2],
				hitBoxes[4][3])) {
			touchY = -3;
			touchX = -3;
			return true;
		}
		return false;
	}
	
	private static boolean hitButton5() {
		if (hitTest(touchX, touchY, hitBoxes[5][0], hitBoxes[5][1], hitBoxes[5][2],
				hitBoxes[5][3])) {
			touchY = -3;
			touchX = -3;
			return true;
		}
		return false;
	}
	
	private static boolean hitButton6() {
		if (hitTest(touchX, touchY, hitBoxes[6][0], hitBoxes[6][1], hitBoxes[6][2],
				hitBoxes[6][3])) {
			touchY = -3;
			touchX = -3;
			return true;
		}
		return false;
	}
	
	// Maps a device key code to the game's key bit mask; 0 for unmapped keys.
	private static int keyCodeToMask(int keyCode) {
		// The paired cases map a negative code and a small positive code to the same bit. The
		// codes 48 to 57 are the ASCII digits '0' to '9' and map to bits 16 to 8192, doubling each
		// time; 35 is '#' and 42 is '*'.
		switch (keyCode) {
		case -7:
		case 22:
			return 131072;
		case -6:
		case 21:
			return 65536;
		case -5:
		case 20:
			return 1048576;
		case -4:
		case 5:
			return 8;
		case -3:
		case 2:
			return 4;
		case -2:
		case 6:
			return 2;
		case -1:
		case 1:
			return 1;
		case 35:
			return 32768;
		case 42:
			return 16384;
		case 48:
			return 16;
		case 49:
			return 32;
		case 50:
			return 64;
		case 51:
			return 128;
		case 52:
			return 256;
		case 53:
			return 512;
		case 54:
			return 1024;
		case 55:
			return 2048;
		case 56:
			return 4096;
		case 57:
			return 8192;
		default:
			return 0;
		}
	}
	
	private static void loadChunkData() throws IOException
	{
		// The stream comes back already placed at the start of the chunk.
		DataInputStream cStream = Game.openChunk("/c.bin", chunkIndex);
		int length;
		// The old chunkData array is replaced, not reused; the gc call afterwards lets its memory
		// be reclaimed.
		Game.chunkData = new byte[length=Game.chunkLength(Game.chunkIndex)];
		cStream.readFully(Game.chunkData, 0, length);
		cStream.close();
		System.gc();
	}

	// Parses the records of the loaded chunk, then its optional table of groups.
	private static void parseRecords() {
		// The chunk starts with a 16-bit record count. Each record begins with a 2-byte length L
		// and spans 6+L bytes, so a record at offset 2 with L = 20 is followed by one at 28.
		recordOffsets = new int[recordCount = readBigEndianInt(chunkData, 0, 2)];
		int offset = 2;
		recordRects = new short[recordCount << 2];

		counters = new int[recordCount];
		for (int i = 0; i < recordCount; i++) {
			recordOffsets[i] = offset;
			// The 4-byte value is cut to 16 bits and sign-extended before it is stored.
			counters[i] = (short) readBigEndianInt(chunkData, offset + 4, 4);
			recordRects[i << 2] = (short) readBigEndianInt(chunkData, offset + 10 + 3 + 1, 2);
			recordRects[(i << 2) + 1] = (short) readBigEndianInt(chunkData, offset + 12 + 3 + 1, 2);
			recordRects[(i << 2) + 2] = (short) readBigEndianInt(chunkData, offset + 14 + 3 + 1, 2);
			recordRects[(i << 2) + 3] = (short) readBigEndianInt(chunkData, offset + 16 + 3 + 1, 2);
			offset += 6 + readBigEndianInt(chunkData, offset, 2);
		}
		int pos = offset;
		// After the last record comes one count byte, read as signed, so counts above 127 turn
		// negative. When it is 0 the group arrays are left untouched.
		if ((groupCount = chunkData[pos]) != 0) {
			pos++;
			groupKeys = new short[groupCount];
			groupSizes = new byte[groupCount];
			entryKeys = new short[groupCount][];
			mapData = new byte[groupCount][][];

			for (int i = 0; i < groupCount; i++) {
				groupKeys[i] = readShort(chunkData, pos);
				pos += 2;
				byte size = chunkData[pos];
				pos++;

				groupSizes[i] = size;
				entryKeys[i] = new short[size];
				mapData[i] = new byte[size][];
				
				// Each entry is a 2-byte key, a 1-byte item count, and count*9 data bytes; pos
				// advances past all of them.
				for (int c = 0; c < size; c++) {
					entryKeys[i][c] = readShort(chunkData, pos);
					pos += 2;
					byte entrySize = chunkData[pos];
					pos++;
					// Each entry holds entrySize items of 9 bytes
					mapData[i][c] = new byte[entrySize * 9];
					copyBytes(chunkData, pos, mapData[i][c]);
					pos += mapData[i][c].length;
				}
			}
		}
	}
	
	/**
	 * Copies exactly result.length bytes starting at start, and returns the same array that was
	 * passed in.
	 */
	private static byte[] copyBytes(byte[] source, int start, byte[] result) {
		System.arraycopy(source, start, result, 0, result.length);
		return result;
	}

	private static short readShort(byte[] data, int offset) {
		// Reads a big-endian signed 16-bit value; the high byte carries the sign, so 0xFF 0x10
		// gives -256+16 = -240.
		return (short) ((data[offset] << 8) + (data[offset + 1] & 255));
	}
	
	// Opens the file, reads its table of chunk offsets and skips to the requested chunk.
	private static DataInputStream openChunk(String path, int bufferId) throws IOException {
		DataInputStream sis = new DataInputStream(path.getClass().getResourceAsStream(path));
		// The header is a 16-bit chunk count followed by one 4-byte offset per chunk. Offsets are
		// measured from the end of that table.
		chunkCount = sis.readUnsignedShort();
		offsetTable = new byte[chunkCount << 2];
		sis.readFully(offsetTable, 0, chunkCount << 2);
		int skipBytes = 0;
		if (bufferId > 0) {
			// Chunk 0 starts right after the table. Chunk k reads offset entry k-1, so bufferId 3
			// uses table bytes 8 to 11.
			skipBytes = readBigEndianInt(offsetTable, bufferId - 1 << 2, 4);
		}
		sis.skip(skipBytes);
		return sis;
	}
	
	private static void loadStrings() {
		try {
			DataInputStream reader = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
			// A 16-bit count, then that many strings in readUTF format. On an error the trace is
			// printed and any entries not yet read stay null.
			stringTable = new String[reader.readUnsignedShort()];
			
			for (int i = 0;i< stringTable.length;i++){
				stringTable[i] = reader.readUTF(); 
			}
			reader.close();
		} catch (Exception e) {e.printStackTrace();}
	}
}
