/*
 * Short-lived screen overlays: sprites that float up from an actor, notices that slide in from the
 * left, centred message panels and paged speech bubbles. The static add methods build an item with
 * a kind code and append it to GameCore.overlays. Each paint call draws the item according to its
 * kind, then ages it: lifetime drops toward 0 and scrollOffset doubles up to scrollLimit.
 * isFinished reports when lifetime has reached 0. Text widths throughout assume 12 pixels per
 * character.
 */
import javax.microedition.lcdui.Graphics;

public final class OverlayItem {
	private short x;
	private short y;
	/**
	 * The default of -1 is kept by the kinds 7, 8, 10 and 11 constructors that never set a
	 * lifetime (10 and 11 do set it). For kinds 7 and 8, paint decrements -1 to -2 and the clamp
	 * sets it to 0, so isFinished is true after their first paint.
	 */
	private short lifetime = -1;
	private short scrollOffset = 0;
	private short scrollLimit;
	private byte[][] textLines;
	private int mode;
	byte kind;
	private int wrapFlag;
	static void addLevelItem(Equipment eq) {
		OverlayItem item = new OverlayItem(0, 73, eq, (byte) 0);
		GameCore.overlays.addElement(item);
	}

	static void addTypeFifteen() {
		OverlayItem item = new OverlayItem((short) 120, (short) 160, 15);
		GameCore.overlays.addElement(item);
	}

	static void addTypeEighteen() {
		OverlayItem item = new OverlayItem((short) 120, (short) 160, 18);
		GameCore.overlays.addElement(item);
	}

	static void addTypeTwenty() {
		OverlayItem item = new OverlayItem((short) 120, (short) 160, 20);
		GameCore.overlays.addElement(item);
	}

	static void addCentered(Actor actor, boolean critical, byte itemKind, int frameArg) {
		actor.activate(0, Actor.boundsBuffer);
		// Shift binds looser than minus, so this is left plus half the width: the midpoint of the
		// bounds that activate wrote into boundsBuffer.
		int cx = Actor.boundsBuffer[0] + (Actor.boundsBuffer[2] - Actor.boundsBuffer[0] >> 1);
		int cy = Actor.boundsBuffer[1] + (Actor.boundsBuffer[3] - Actor.boundsBuffer[1] >> 1);
		if( critical ) {
			itemKind = 1;
		}
		OverlayItem item = new OverlayItem(cx, cy, itemKind, frameArg);
		GameCore.overlays.addElement(item);
	}

	static void addMessage(int x, int y, int textIndex) {
		OverlayItem item = new OverlayItem(120, 160, textIndex);
		GameCore.overlays.addElement(item);
	}

	private OverlayItem(int x, int y, byte kind, int frameArg) {
		this.x = (short) x;
		this.y = (short) y;
		this.kind = kind;
		this.frameArg = frameArg;
		// setSpan reads kind, so kind must be assigned first. Kind 1 rises 80 pixels and the
		// others rise 60.
		setSpan();
		this.y += RandomUtil.range(0, 10);
		lifetime = 6;
		// With offsets 5, 10, 20, 40 and then the 60 limit, the sprite rises over about four
		// paints and holds for the rest of its 6-frame lifetime.
		scrollOffset = 5;
	}

	private OverlayItem(int x, int y, Equipment eq, byte kind) {
		this.x = 0;
		this.y = 73;
		this.kind = 5;
		setSpan();
		this.textLines = eq.getNameText();
		int size = textLines.length * 12;
		// The item starts fully left of x = 0 by its text width. Since scrollLimit equals that
		// width, the doubling offset slides it in until it lands at 0. For example, a 4-character
		// name gives size 48 and offsets 5, 10, 20, 40, 48.
		this.x -= size;
		lifetime = 12;
		scrollLimit = (short) size;
		scrollOffset = 5;
	}

	OverlayItem(int x, int y, Equipment eq) {
		this.x = 0;
		this.y = 73;
		this.kind = 9;
		setSpan();
		this.textLines = eq.getNameText();
		int size = textLines.length * 12;
		this.x -= size;
		lifetime = 12;
		scrollLimit = (short) size;
		scrollOffset = 5;
	}

	private OverlayItem(int x, int y, int textIndex) {
		this.x = (short) x;
		this.y = (short) y;
		this.kind = 7;
		this.textIndex = textIndex;
	}

	private int frameArg;

	/**
	 * Pages of the last paragraph overlay, shared across the class. Building a new paragraph
	 * overlay replaces the pages that any earlier one paints from.
	 */
	public static byte[][][] multis;

	private int textIndex = 0; 

	int pageIndex = 0;

	OverlayItem(byte[][] paragraph, byte mode, int x, int y, boolean color) {
		this.pageIndex = 0;
		multis = null;
		this.mode = mode;
		this.wrapFlag = color ? 2 : 0;
		splitPages(paragraph, 158, 46);
		if( mode == 0 ) {
			this.x = 120;
			this.y = 160;
		} else {
			this.x = (short) x;
			// Lifts the anchor by the tail image height, so the tail drawn in paint ends at the
			// given point.
			this.y = (short) (y - GameCore.bubbleImages[0].getHeight());
		}
		this.kind = 8;
	}

	private OverlayItem(short x, short y, int pageIndex) {
		this.x = 120;
		this.y = 160;
		lifetime = 12;
		this.pageIndex = pageIndex;
		this.kind = 10;
	}

	OverlayItem(short x, short y) {
		this.x = 120;
		this.y = 160;
		lifetime = 12;
		this.kind = 11;
	}

	private static void drawFrame(Graphics g, int x, int y, int width, int height) {
		// Each corner image covers 11 by 11 pixels, so anything smaller than two corners is
		// skipped.
		if( width < 22 || height < 22 )
			return;
		g.setColor(0xFFFFFF);
		g.fillRect(x + 11, y + 11, width - 22, height - 22);

		g.drawImage(GameCore.bubbleImages[1], x, y, Graphics.TOP | Graphics.LEFT);
		GameCore.drawRegion(GameCore.bubbleImages[1], 0, 0, 11, 11, 2, x + width, y, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(GameCore.bubbleImages[2], x, y + height, Graphics.BOTTOM | Graphics.LEFT);
		GameCore.drawRegion(GameCore.bubbleImages[2], 0, 0, 11, 11, 2, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);

		g.setColor(0x000000);
		//TOP
		g.fillRect(x + 11, y, width - 22, 2);
		g.setColor(0xFFFFFF);
		g.fillRect(x + 11, y + 2, width - 22, 9);
		g.setColor(0x000000);
		//LEFT
		g.fillRect(x, y + 11, 2, height - 22);
		g.setColor(0xDEE7DE);
		g.fillRect(x + 2, y + 11, 2, height - 22);
		g.setColor(0xFFFFFF);
		g.fillRect(x + 4, y + 11, 7, height - 22);
		g.setColor(0x000000);
		//RIGHT
		g.fillRect(x + width - 2, y + 11, 2, height - 22);
		g.setColor(0xDEE7DE);
		g.fillRect(x + width - 4, y + 11, 2, height - 22);
		g.setColor(0xFFFFFF);
		g.fillRect(x + width - 11, y + 11, 7, height - 22);
		//BOT
		g.setColor(0x000000);
		g.fillRect(x + 11, y + height - 2, width - 22, 2);
		g.setColor(0xDEE7DE);
		g.fillRect(x + 11, y + height - 4, width - 22, 2);
		g.setColor(0xFFFFFF);
		g.fillRect(x + 11, y + height - 11, width - 22, 7);
	}

	// splits the text into pages of up to 39 characters (3 rows of 13)
	private static void splitPages(byte[][] paragraph, int pagewid, int pagehei) {
		multis = null;
		// houses counts 13-character rows, rounded up, with a minimum of one. For 50 characters
		// this is 3 full rows plus a partial one, so 4 rows, which makes 2 pages of 39 and 11
		// entries.
		int houses = (paragraph.length / 13);
		if( (paragraph.length % 13) != 0 || houses == 0 ) {
			++houses;
		}
		int caravanPristine = (houses / 3) + ((houses % 3) == 0 ? 0 : 1);
		multis = new byte[caravanPristine][][];
		int offset = 0;
		for( byte x = 0; x < caravanPristine; ++x ) {
			int avail = 13 * 3;
			if( x == caravanPristine - 1 ) {
				avail = paragraph.length % (13 * 3);
				// When the length is an exact multiple of 39, the remainder is 0, but the last
				// page is full. An empty paragraph still gets one empty page.
				if( avail == 0 && paragraph.length != 0 ) {
					avail = (13 * 3);
				}
			}
			multis[x] = new byte[avail][];
			System.arraycopy(paragraph, offset, multis[x], 0, avail);
			offset += (13 * 3);
		}
	}
	
	private void setSpan() {
		if( kind == 1 ) {
			scrollLimit = 80;
		} else {
			scrollLimit = 60;
		}
	}

	public final void paint(Graphics g) {
		switch( this.kind ) {
		case 0:
			if( GameCore.sleepSprite != null ) {
				GameCore.drawSprite(GameCore.sleepSprite, frameArg, this.x - GameCore.cameraX, y - GameCore.cameraY - scrollOffset, 0,
						2, g);
			}
			break;
		case 1:
			if( GameCore.sighSprite != null ) {
				GameCore.drawSprite(GameCore.sighSprite, frameArg, this.x - GameCore.cameraX, y - GameCore.cameraY - scrollOffset, 0,
						2, g);
			}
			break;
		case 2:
			if( GameCore.alertSprite != null ) {
				GameCore.drawSprite(GameCore.alertSprite, frameArg, this.x - GameCore.cameraX, y - GameCore.cameraY - scrollOffset, 0,
						2, g);
			}
			break;
		case 3:
			GameCore.drawText(GameCore.messageTexts[0], g, this.x - GameCore.cameraX, y - GameCore.cameraY - scrollOffset, 240,
					0, 0xFFFFFF);
			break;
		case 4:
			int temp = this.x - GameCore.cameraX;
			GameCore.drawText(GameCore.messageTexts[1], g, this.x - GameCore.cameraX, y - GameCore.cameraY - scrollOffset, 240,
					0, 0xFF0000);
			temp = temp + GameCore.messageTexts[1].length * 12;
			GameCore.drawSprite(GameCore.iconSprites[0], frameArg, temp, y - GameCore.cameraY - scrollOffset, -1,
					0, g);

			break;
		case 5:
			if( GameCore.noticeMode != 0 ) {
				temp = this.x + scrollOffset;
				GameCore.drawText(GameCore.labelTexts[40], g, temp, y, 240, 0, 0xFFFFFF);
				temp += GameCore.labelTexts[40].length * 12;
				Player.drawMap(g, 0xFFF68C, textLines, temp, y, 240);
			}
			break;
			
		case 6:
			g.drawImage(GameCore.loadingImage, this.x - GameCore.cameraX, y - GameCore.cameraY - scrollOffset, Graphics.TOP | Graphics.LEFT);
			break;
			
		case 7:
			drawTextBox(g, GameCore.messageTexts[textIndex], this.x, this.y);
			break;
		case 8:
			int wid, hei, pags;
			wid = 166;
			// Counts rows of 158 pixels, rounded up, with a minimum of one. For 39 characters, 468
			// / 158 gives 2 with a remainder, so 3 rows and a height of 50. A single row shrinks
			// the box to the text width plus 8.
			pags = ((multis[pageIndex].length * 12) / 158);
			if( (((multis[pageIndex].length * 12) % 158)) != 0 || pags == 0) {
				++pags;
			}
			
			if( pags == 1 ) {
				wid = multis[pageIndex].length * 12 + 8;
			}
			
			int pushofs;
			
			
			pushofs = 24;
			
			// keep the box inside the 240 pixel wide screen
			if( (this.x - GameCore.cameraX + wid) > 240 ) {
				// Moves the box left so that its right edge sits at 224 on screen. By default the
				// box starts 24 pixels left of the anchor.
				pushofs = this.x - GameCore.cameraX + wid - 240 + 5 + 11;
			}
			
			hei = pags * 14 + 8;
			if( this.mode == 0 ) {
				// Mode 0 pins the box to screen position (120,120), ignoring the camera. The frame
				// runs from -11 with width 262, so its side edges fall off screen. Text starts 83
				// pixels left of centre, or is centred when it fits on one row.
				this.x = 120;
				this.y = 120;
				pushofs = 83;
				this.drawFrame(g, 0 - 11, this.y, 240 - -22, hei);

				if (pags == 1) {
					pushofs = (multis[pageIndex].length*12) >> 1;
				}
				
				Player.drawMap(g, 0, multis[pageIndex], this.x - pushofs + 4, this.y + 4, wid - 8);
				break;
			}
			this.drawFrame(g, this.x - pushofs - GameCore.cameraX, y - hei + 2 - GameCore.cameraY, wid, hei);
			temp = this.x - GameCore.cameraX;
			// The tail image is centred under the anchor. wrapFlag (2 when the colour argument was
			// true) is passed as the drawRegion transform.
			GameCore.drawRegion(GameCore.bubbleImages[0], 0, 0, GameCore.bubbleImages[0].getWidth(), GameCore.bubbleImages[0].getHeight(), this.wrapFlag, temp, y - 2 - GameCore.cameraY, Graphics.TOP | Graphics.HCENTER);
			Player.drawMap(g, 0, multis[pageIndex], this.x + 4 - pushofs - GameCore.cameraX, (y + 4) - hei + 2 - GameCore.cameraY, wid - 8);

			break;
			
		case 9:
			int texoff = this.x + scrollOffset;
			Player.drawMap(g, 0xFFFFFF, textLines, texoff, y, 240);
			texoff += textLines.length * 12;
			GameCore.drawText(GameCore.labelTexts[39], g, texoff, y, 240, 0, 0xFF0000);
			break;
			
		case 10:
			temp = GameCore.messageTexts[pageIndex].length * 12;
			// The panel is 6 pixels wider than the text, centred on x, and starts 3 pixels above
			// y.
			GameCore.drawPanel(g, this.x - (temp + 6 >> 1), y - 3, temp + 6, 20);
			GameCore.drawText(GameCore.messageTexts[pageIndex], g, this.x, y, 240, 2, 0xFFFFFF);
			break;
		case 11:
			temp = GameCore.messageTexts[17].length * 12;
			GameCore.drawPanel(g, this.x - (temp + 6 >> 1), y - 3, temp + 6, 20);
			GameCore.drawText(GameCore.messageTexts[17], g, this.x, y, 240, 2, 0xFFFFFF);
			break;
		default:
			break;
		}
		OverlayItem theOverlay = this;
		--lifetime;
		if( lifetime <= 0 ) {
			lifetime = 0;
		}
		// Doubling only moves items whose offset starts above 0, so kinds 7, 8, 10 and 11 stay
		// still.
		theOverlay.scrollOffset += scrollOffset;
		if( scrollOffset >= scrollLimit ) {
			scrollOffset = scrollLimit;
		}
	}

	/**
	 * Centres a 166-pixel panel on (x, y). drawMapLayer is called first only to learn where the
	 * text would end, and that result sizes the panel before the text is drawn on top.
	 */
	static void drawTextBox(Graphics g, byte[][] paragraph, int x, int y) {
		x -= 83;
		int bottom;
		bottom = Player.drawMapLayer(g, 0xFFFFFF, paragraph, x, y, 158);
		// Half the text block height, used to centre the panel vertically on y.
		int temp = (bottom + (g.getFont().getHeight() - y)) >> 1;
		GameCore.drawPanel(g, x, y - temp, 166, bottom + g.getFont().getHeight() - y + 8);
		int push = x;
		//helps me align text
		if (bottom == y) {
			// When the text ends on its first row, it is centred horizontally: push becomes the
			// original x plus 5 minus half the text width.
			push += 83 + 5 - (paragraph.length * 12 >> 1); 
		}
		Player.drawMap(g, 0xFFFFFF, paragraph, push + 4 , y - temp + 4 + 3, 158);
	}

	public final boolean isFinished() {
		if( lifetime == 0 )
			return true;
		return false;
	}
}
