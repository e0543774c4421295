/*
 * Loads stage records from a binary resource into the static stages array and tracks the goal of
 * the stage in play. start resets the shared counters and measures the scrolling goal banner.
 * onKill, onItemGained, checkPair and onSelect each advance progress for one goalType and set the
 * static done flag, which updateState turns into state 2. paint either scrolls the goal banner
 * while counting ticks, or draws the result panel once done; computeStars turns tick and moves
 * into 1 to 5 stars. Much of the play state is static, so it is shared by every Stage object and
 * reset by start.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {
	/**
	 * Filled by load in file order; findStage looks entries up by stageId, not by index.
	 */
	static Stage[] stages;

	short stageId;

	/**
	 * Layout rows of 18 bytes each; the row count times 12 gives size.
	 */
	private byte[][] tiles;

	/**
	 * Rows shown in the goal banner and previews; start uses their count times 12 as the banner's
	 * starting scroll width.
	 */
	private byte[][] previewTiles;

	/**
	 * 0 counts actors by type code, 1 counts items, 2 matches an index and a code, 3 tracks group
	 * selections; other values leave progress untouched.
	 */
	private byte goalType;

	private byte mode;

	private short limit;

	private byte group;

	private short parentId;

	/**
	 * Four shorts from the file. Goal types 0 to 2 read them as two pairs (id, count), or (index,
	 * code) for type 2, with a negative id marking an unused pair; goal type 3 reads all four as
	 * group ids, with -1 unused.
	 */
	private short[] conditions = null;

	private int bonus;

	/**
	 * Comma-style id list parsed by RandomUtil.parseIds; an empty string means no item rewards.
	 */
	private String rewardItems;

	/**
	 * Each entry minus one is the value passed to placeItem as step moves; an entry of 0 places
	 * nothing in enterStage.
	 */
	private short[] steps;

	/**
	 * Kept within 0 to steps.length - 1 by prevStep and nextStep.
	 */
	short step;

	private int rewardExp;

	/**
	 * 0 after loading, 2 once done, 3 while refreshStates finds the parent not at state 2.
	 */
	byte state;

	/**
	 * Allocated by start: one counter per pair for goal types 0 to 2, one per condition for goal
	 * type 3.
	 */
	private short[] progress;

	static boolean done;

	byte stars = 0;

	private byte[] hintCell = new byte[2];

	/**
	 * Null when the file's first start byte is -1; otherwise enterStage uses it instead of steps.
	 */
	private byte[] startCell;

	byte sound;

	private int size;

	/**
	 * Incremented once per banner paint while timing; paint and computeStars read tick / 12 as
	 * seconds.
	 */
	private static int tick = 0;

	/**
	 * Reset to zero by start; moves also feeds computeStars and the result panel.
	 */
	static int moves = 0;

	static int hintsUsed = 0;

	static int undoCount = 0;

	/**
	 * Banner length in pixels: preview rows times 12 plus the goal counter width measured in
	 * start.
	 */
	private static int scrollWidth;

	/**
	 * Banner offset: start sets -120, paint adds 5 per frame and wraps to 0 past scrollWidth +
	 * 240.
	 */
	private static int scrollX = 0;

	/**
	 * Set to 60 by start and zeroed when the result panel paints; isCleared needs it at or below
	 * zero.
	 */
	private static short cooldown = 0;

	private static boolean timing = false;

	/**
	 * Indexed by condition id minus one to choose a GameCore.tileSprites entry for goal type 0.
	 */
	private static int[] conditionGlyphIds = { 135, 136, 137, 138, 139, 140, 141, 142,
			143, 144, 145, 146, 147, 148, 149 };

	/**
	 * Code c stands for typeId codeTable[c - 1]; for example code 2 is typeId 10. codeOf is the
	 * reverse lookup.
	 */
	private static int[] codeTable = { 14, 10, 11, 9, 6, 7, 0, 1, 3, 2, 8, 5,
			4, 12 };

	static Image[] faceImages;

	private static int[] faceIds = { 0, 1, 2, 3, 5, 8 };

	/**
	 * Linear scan returning the first stage with that id, or null.
	 */
	static Stage findStage(int m_id) {

		for (short i = 0; i < stages.length; i++) {
			if (stages[i].stageId == m_id)
				return stages[i];
		}

		return null;
	}

	/**
	 * Locks each stage whose parent is not at state 2 and turns locked stages (3) back to 0 when
	 * the parent is; a completed child keeps state 2. Negative parentIds are skipped, and every
	 * other parentId must name a loaded stage.
	 */
	static void refreshStates() {
		for (short i = 0; i < stages.length; i++) {
			short parentId = 0;
			if ((parentId = stages[i].parentId) >= 0) {
				Stage parent = Stage.findStage(parentId);
				if (parent.state == 2) {
					if (stages[i].state == 3)
						stages[i].state = 0;
				} else
					stages[i].state = 3;
			}
		}
	}

	/**
	 * Position of idx in faceIds, or -1; for example 5 gives 4.
	 */
	static int indexOfFace(int idx) {
		for (byte b = 0; b < faceIds.length; b = (byte) (b + 1)) {
			if (idx == faceIds[b])
				return b;
		}

		return -1;
	}

	/**
	 * Fills missing entries lazily; files are numbered by position from 1, not by faceIds values.
	 */
	static void loadFaces() {
		if (faceImages == null)
			faceImages = new Image[faceIds.length];
		for (byte b = 0; b < faceImages.length; b = (byte) (b + 1)) {
			if (faceImages[b] == null)
				faceImages[b] = GameCore.loadImage("/MonsetFace_" + (b + 1)
						+ ".img");
		}
	}

	/**
	 * Returns position + 1 or -1; for example typeId 14 gives 1 and typeId 12 gives 14.
	 */
	static short codeOf(int typeId) {
		for (byte b = 0; b < codeTable.length; b = (byte) (b + 1)) {
			if (codeTable[b] == typeId) {
				return (short) (b + 1);
			}
		}
		return -1;
	}

	/**
	 * Reads a count, then for each record a length short that is skipped before the constructor
	 * reads the fields. An exception is printed, and entries not yet read stay null.
	 */
	static void load(String url) {
		try {
			DataInputStream dis = new DataInputStream(url.getClass()
					.getResourceAsStream(url));
			int count = dis.readUnsignedShort();
			stages = new Stage[count];
			for (int i = 0; i < count; i++) {
				// record length, not needed
				dis.readUnsignedShort();
				stages[i] = new Stage(dis);
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final int getSize() {
		return this.size;
	}

	/**
	 * Reads in file order: id, tiles, preview tiles, goal type, mode, a skipped byte, limit, a
	 * skipped int, group, parent id, four conditions, bonus, reward ids, step ids, reward exp,
	 * hint cell, start cell and sound. On IOException the fields not yet read keep their defaults.
	 */
	private Stage(DataInputStream dis) {
		try {
			this.stageId = dis.readShort();
			// Each row is 18 bytes wide, and the row count comes from the file.
			this.tiles = new byte[dis.readByte()][18];
			for (int i = 0; i < this.tiles.length; i++) {
				dis.readFully(this.tiles[i], 0, 18);
			}
			this.previewTiles = new byte[dis.readByte()][18];
			for (int i = 0; i < this.previewTiles.length; i++) {
				dis.readFully(this.previewTiles[i], 0, 18);
			}
			this.goalType = dis.readByte();
			this.mode = dis.readByte();
			dis.readByte();
			this.limit = dis.readShort();
			dis.readInt();

			this.group = dis.readByte();
			this.parentId = dis.readShort();
			this.conditions = new short[4];
			for (byte i = 0; i < this.conditions.length; i = (byte) (i + 1)) {
				this.conditions[i] = dis.readShort();
			}
			this.bonus = dis.readInt();

			this.rewardItems = dis.readUTF();

			this.steps = RandomUtil.parseIds(dis.readUTF());

			this.rewardExp = dis.readInt();

			this.hintCell[0] = dis.readByte();
			this.hintCell[1] = dis.readByte();

			this.startCell = null;
			byte startX = dis.readByte();
			byte startY = dis.readByte();
			// The second start byte is consumed even when the first is -1.
			if (startX != -1) {
				this.startCell = new byte[] { startX, startY };
			}
			this.sound = dis.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.state = 0;

		// Twelve pixels per row; drawStage draws only when this fits the given width.
		this.size = (this.tiles.length * 12);
	}

	final boolean isFree() {
		if (this.mode == 0)
			return true;
		return false;
	}

	final byte[][] getTiles() {
		return this.tiles;
	}

	final void updateState() {
		if (done)
			this.state = 2;
	}

	static void start(Stage level) {
		// Goal types other than 3 need one counter per pair, so four conditions give two; goal
		// type 3 needs one per condition.
		int toClear = level.conditions.length >> 1;
		switch (level.goalType) {
			case 3 :
				toClear = level.conditions.length;
				break;
		}

		level.progress = new short[toClear];
		for (byte i = 0; i < level.progress.length; i = (byte) (i + 1)) {
			level.progress[i] = 0;
		}
		cooldown = 60;
		done = false;
		timing = true;
		tick = 0;
		moves = 0;
		hintsUsed = 0;
		undoCount = 0;

		level.step = 0;

		// For goal types 0 and 1, the loops below add the width each goal icon and counter takes.
		scrollWidth = level.previewTiles.length * 12;
		switch (level.goalType) {
			case 0 :
				int dspx = 0;
				for (byte i = 0; i < level.conditions.length; i = (byte) (i + 2)) {
					int tileID = 0;
					if ((tileID = level.conditions[i]) >= 0) {
						// Condition ids are 1-based, so id 1 uses conditionGlyphIds[0].
						int dspIconW = GameCore.tileSprites[conditionGlyphIds[tileID - 1]].length
								* 12 + 3;
						// Icon width is rows times 12 plus 3; drawNumber's returned x becomes the
						// next position, followed by a 10 pixel gap.
						dspx = GameCore.drawNumber(GameCore.digitImages[0],
								level.progress[(i / 2)], level.conditions[(i + 1)],
								dspx + dspIconW, -20, -1, 0,
								GameCore.backBuffer, 0);

						dspx += 10;
					}
				}
				scrollWidth += dspx;
				break;
			case 1 :
				int dspx_1 = 0;
				for (byte i = 0; i < level.conditions.length; i = (byte) (i + 2)) {
					int eiid = 0;
					if ((eiid = level.conditions[i]) >= 0) {
						// Goal type 1 measures the item's frames instead of a condition glyph.
						int dspIconW = Equipment.get(eiid).frames.length * 12
								+ 3;
						dspx_1 = GameCore.drawNumber(GameCore.digitImages[0],
								level.progress[(i / 2)], level.conditions[(i + 1)],
								dspx_1 + dspIconW, -20, -1, 0,
								GameCore.backBuffer, 0);

						dspx_1 += 10;
					}
				}
				scrollWidth += dspx_1;
		}

		// With paint drawing at 240 - scrollX, the first banner frame starts at x 360.
		scrollX = -120;
		if (!Milestones.isReached((byte) 0)) {
			GameCore.selectSlot(0);
			OverlayItem.addTypeFifteen();
		}
		// The lead player's hp and mp are refilled at each stage start.
		GameCore.players[0].hp = GameCore.players[0].maxHp;
		GameCore.players[0].mp = GameCore.players[0].maxMp;
		if (level.stageId == 100)
			Milestones.flagA = false;
	}

	/**
	 * A stored start cell wins, with its second value decremented; otherwise the current step's id
	 * minus one is placed in the stage's group, so steps must be non-empty when there is no start
	 * cell.
	 */
	static void enterStage(Stage m) {
		if (m.startCell != null) {
			GameCore.placeItem(m.startCell[0], m.startCell[1] - 1);
		} else {
			int initIconID = 0;
			if ((initIconID = m.steps[m.step] - 1) >= 0)
				GameCore.placeItem(m.group, initIconID);
		}
	}

	/**
	 * At the first step the index stays 0 and nothing is placed.
	 */
	final void prevStep() {
		this.step = (short) (this.step - 1);
		if (this.step < 0) {
			this.step = 0;
			return;
		}

		GameCore.placeItem(this.group, this.steps[this.step] - 1);
	}

	/**
	 * Past the last step the index is clamped and nothing new is placed, but the log line still
	 * prints.
	 */
	final void nextStep() {
		this.step = (short) (this.step + 1);
		if (this.step > this.steps.length - 1)
			this.step = (short) (this.steps.length - 1);
		else {
			GameCore.placeItem(this.group, this.steps[this.step] - 1);
		}

		System.out.println("OOOOO:" + this.group + "wwww:"
				+ (int) (this.steps[this.step] - 1));
	}

	/**
	 * Returns 1 once done or on step 0, 3 with no steps or a single step at 0, 2 on the last step,
	 * else 0. With three steps: step 0 gives 1, step 1 gives 0, step 2 gives 2.
	 */
	final byte getStepKind() {
		if (done) {
			return 1;
		}

		if ((this.steps == null) || (this.steps.length < 1)
				|| ((this.step == 0) && (this.steps.length == 1)))
			return 3;

		if (this.step == 0)
			return 1;

		if (this.step == this.steps.length - 1)
			return 2;

		return 0;
	}

	/**
	 * Acts only for goal type 0 when the actor's typeId equals codeTable[id - 1] for some pair; a
	 * null level does nothing.
	 */
	static void onKill(Stage level, Actor trigger) {
		int m_selTypeID = trigger.typeId;
		boolean ok = false;
		if ((level != null) && (level.goalType == 0)) {
			for (byte i = 0; i < level.conditions.length; i = (byte) (i + 2)) {
				int liIconID = 0;
				if (((liIconID = level.conditions[i]) < 0)
						|| (m_selTypeID != codeTable[(liIconID - 1)]))
					continue;
				ok = true;
				break;
			}

		}

		if (ok) {
			switch (level.goalType) {
				case 0 :
					// done starts true and any pair still below its count clears it; reached
					// counts are clamped to the target. Example: conditions {2, 3, -1, -1}; each
					// kill of typeId 10 raises progress[0], the third sets done, and the unused
					// pair is ignored.
					done = true;
					for (byte i = 0; i < level.conditions.length; i = (byte) (i + 2)) {
						int m_liIconID = 0;
						if (((m_liIconID = level.conditions[i]) >= 0)
								&& (trigger.typeId == codeTable[(m_liIconID - 1)]))
							level.progress[(i / 2)] = (short) (level.progress[(i / 2)] + 1);
						int m_liTagetCount = 0;
						if ((m_liTagetCount = level.conditions[(i + 1)]) >= 0) {
							if (level.progress[(i / 2)] < m_liTagetCount)
								done = false;
							else {
								level.progress[(i / 2)] = level.conditions[(i + 1)];
							}
						}
					}
					level.updateState();
			}

		}
	}

	/**
	 * Same tally as onKill for goal type 1, matching the item's itemId against each pair's id.
	 */
	final void onItemGained(Equipment pair) {
		switch (this.goalType) {
			case 1 :
				done = true;
				for (byte i = 0; i < this.conditions.length; i = (byte) (i + 2)) {
					int m_liIconID = 0;
					if (((m_liIconID = this.conditions[i]) >= 0)
							&& (pair.itemId == this.conditions[i]))
						this.progress[(i / 2)] = (short) (this.progress[(i / 2)] + 1);
					int m_liTagetCount = 0;
					if ((m_liTagetCount = this.conditions[(i + 1)]) >= 0) {
						if (this.progress[(i / 2)] < m_liTagetCount)
							done = false;
						else {
							this.progress[(i / 2)] = this.conditions[(i + 1)];
						}
					}
				}

				updateState();
		}
	}

	final void drawStage(Graphics g, int x, int y, int width) {
		if (this.size <= width) {
			Player.drawMap(g, 16777215, this.tiles, x, y, width);
		}
	}

	static void drawGrid(Graphics g, byte[][] tiles, int x, int y, int width,
			int height, int transform) {
		TileRenderer.render(g, tiles, x, 99, width, 20, 0, transform);
	}

	/**
	 * Renders previewTiles at a fixed place, taking only y and transform from the arguments.
	 */
	final void drawPreview(Graphics g, int repeat, int dy, int size, int y,
			int mask, int bg, int transform) {
		if (this.previewTiles != null)
			TileRenderer.render(g, this.previewTiles, 47, 210, 153, y, 1,
					transform);
	}

	/**
	 * Uses the layouts of the first two reward items as extra layers; if any reward id has no
	 * Equipment, the preview is drawn alone, and with fewer than two rewards a layer stays null.
	 */
	final void drawPair(Graphics g, int r, int dy, int pcount, int y, int mask,
			int bg, int t) {
		byte[][] layer1 = (byte[][]) null;
		byte[][] layer2 = (byte[][]) null;
		boolean hasNull = false;
		short[] equipIds = (short[]) null;
		if ((this.rewardItems != null) && (!this.rewardItems.equals(""))
				&& ((equipIds = RandomUtil.parseIds(this.rewardItems)) != null)) {
			for (short i = 0; i < equipIds.length; i = (short) (i + 1)) {
				Equipment pair = Equipment.get(equipIds[i]);
				if (pair == null) {
					hasNull = true;
				} else {
					if (i == 0)
						layer1 = pair.getLayout();
					if (i == 1)
						layer2 = Equipment.get(equipIds[1]).getLayout();
				}
			}
		}
		if (!hasNull) {
			if (this.previewTiles != null)
				TileRenderer.render(g, layer1, layer2, this.previewTiles, 110,
						128, 92, y, 1, t);
		} else if (this.previewTiles != null) {
			TileRenderer.render(g, this.previewTiles, 110, 128, 92, y, 1, t);
		}
	}

	final void drawRewardGold(Graphics g, Image digit, int x, int y, int spacing) {
		GameCore.drawNumber(digit, this.bonus, x, y, 1, 0, g);
	}

	final void drawRewardExp(Graphics g, Image digit, int x, int y, int spacing) {
		GameCore.drawNumber(digit, this.rewardExp, x, y, 1, 0, g);
	}

	/**
	 * Items sit 21 pixels apart from x; the first id without Equipment ends the row.
	 */
	final void drawRewardItems(Graphics g, int x, int y) {
		if ((this.rewardItems == null) || (this.rewardItems.equals("")))
			return;
		short[] equipIds = RandomUtil.parseIds(this.rewardItems);
		if (equipIds == null)
			return;

		for (short i = 0; i < equipIds.length; i = (short) (i + 1)) {
			if (Equipment.get(equipIds[i]) == null) {
				break;
			}

			Equipment.get(equipIds[i]).draw(g, x + i * 21, y);
		}
	}

	/**
	 * A pair matches when its first value equals GameCore.currentIndex + 1 and its second equals
	 * codeOf of the attacker. Example: pair (3, 2) matches at currentIndex 2 with an attacker of
	 * typeId 10. progress is not changed.
	 */
	final void checkPair(Actor attacker) {
		switch (this.goalType) {
			case 2 :
				int m_liCount = 0;

				for (byte i = 0; i < this.conditions.length; i = (byte) (i + 2)) {
					int idx = 0;
					if (((idx = this.conditions[i]) >= 0)
							&& (idx == GameCore.currentIndex + 1)
							&& (codeOf(attacker.typeId) == this.conditions[(i + 1)])) {
						m_liCount++;
					}
				}

				// The stage completes once a condition pair matches the current index and the
				// attacker's code.
				if (m_liCount >= 1) {
					done = true;
				}

				updateState();
		}
	}

	/**
	 * Marks each condition equal to m_group as met; done once the met count equals the count of
	 * conditions not -1. Example: {5, 7, -1, -1} is done after groups 5 and 7 are selected, in
	 * either order.
	 */
	final void onSelect(int m_group) {
		switch (this.goalType) {
			case 3 :
				int count = 0;

				for (byte i = 0; i < this.conditions.length; i = (byte) (i + 1)) {
					if (this.conditions[i] == -1)
						continue;
					count++;

					if (this.conditions[i] == m_group) {
						this.progress[i] = 1;
					}

				}

				int complete = 0;

				for (byte i = 0; i < this.progress.length; i = (byte) (i + 1)) {
					if (this.progress[i] == 1) {
						complete++;
					}
				}

				if (complete == count) {
					done = true;
				}

				updateState();
		}
	}

	/**
	 * True when the item's id equals any pair's id, whatever the goal type or progress.
	 */
	final boolean needsItem(Equipment equip) {
		for (byte i = 0; i < this.conditions.length; i = (byte) (i + 2)) {
			if (this.conditions[i] == equip.itemId)
				return true;
		}

		return false;
	}

	/**
	 * The first pair with this item's id decides: below its count the item is spawned and true
	 * returned, otherwise false. progress must exist, so start must have run.
	 */
	final boolean tryDropItem(Actor actor, Equipment equip) {
		for (byte i = 0; i < this.conditions.length; i = (byte) (i + 2)) {
			if (this.conditions[i] == equip.itemId) {
				if (this.progress[(i / 2)] < this.conditions[(i + 1)]) {
					Actor.spawnItem(actor, equip);
					return true;
				}
				return false;
			}
		}

		return false;
	}

	static boolean isDone() {
		return done;
	}

	final short getLimit() {
		return this.limit;
	}

	/**
	 * Rewards go to the lead actor's stats, or players[0] without a lead actor. Stages 0 and 1
	 * rebuild players[1] or players[2] at players[0]'s level, and stages 2 to 4 reach a milestone
	 * only when an earlier one is already reached.
	 */
	final void enter() {
		Player player = null;
		if (Actor.leadActor != null) {
			player = Actor.leadActor.stats;
		} else {
			player = GameCore.players[0];
		}
		if (player != null) {
			if (this.bonus > 0)
				player.addGold(this.bonus);
			if ((this.rewardItems != null) && (!this.rewardItems.equals(""))) {
				short[] equipIds = RandomUtil.parseIds(this.rewardItems);
				for (short i = 0; i < equipIds.length; i = (short) (i + 1))
					GameCore.equip(Equipment.get(equipIds[i]));
			}
			if (this.rewardExp > 0) {
				player.addExp(this.rewardExp);
			}
		}

		System.out.println(" m_Id: " + this.stageId);
		if (this.stageId == 1) {
			Milestones.flagB = true;
			short playerLevel = GameCore.players[0].level;
			GameCore.players[2] = null;
			GameCore.players[2] = new Player(playerLevel, (byte) 2);
			GameCore.players[2].loadTemplates(GameCore.getString(22));
		} else if (this.stageId == 0) {
			Milestones.flagA = true;
			short playerLevel = GameCore.players[0].level;
			GameCore.players[1] = null;
			GameCore.players[1] = new Player(playerLevel, (byte) 1);
			GameCore.players[1].loadTemplates(GameCore.getString(21));

		} else if (this.stageId == 100) {
			Milestones.flagA = true;
		} else if (this.stageId == 2) {
			if (Milestones.isReached((byte) 1)) {
				Milestones.reach((byte) 10);
			}
		} else if (this.stageId == 3) {
			if (Milestones.isReached((byte) 15)) {
				Milestones.reach((byte) 20);
			}
		} else if ((this.stageId == 4) && (Milestones.isReached((byte) 25))) {
			Milestones.reach((byte) 30);
		}
	}

	/**
	 * The second value is decremented as in enterStage.
	 */
	final void focusHint() {
		GameCore.placeItem(this.hintCell[0], this.hintCell[1] - 1);
	}

	/**
	 * Also needs a non-null dataSource; paint zeroes cooldown once it shows the result panel.
	 */
	static boolean isCleared() {
		if ((GameCore.dataSource != null) && (done) && (cooldown <= 0))
			return true;
		return false;
	}

	/**
	 * Anchor 17 is Graphics.TOP | HCENTER, so x 120 is the image's horizontal center; with isGoal
	 * false a finished stage draws only that one image.
	 */
	final void paint(Graphics g, boolean isGoal) {
		if (done) {
			if (isGoal == false)
				g.drawImage(GameCore.hudImages[0], 120, 56, 17);
			else {
				GameCore.blit(GameCore.backBuffer, GameCore.headerImage, 0, 0,
						240, 320);
				cooldown = 0;
				g.drawImage(GameCore.frameImage, 120, 66, 17);
				g.drawImage(GameCore.hudImages[0], 120, 56, 17);
				GameCore.drawBox(g, 49, 102, 142, 103, 0);

				GameCore.drawBox(g, 54, 131, 56, 11, 2);
				GameCore.drawBox(g, 54, 147, 56, 11, 2);
				GameCore.drawBox(g, 54, 163, 56, 11, 2);

				GameCore.drawBox(g, 58, 181, 18, 18, 2);
				GameCore.drawBox(g, 79, 181, 18, 18, 2);

				GameCore.drawLabel(53, 108, 0);
				GameCore.drawLabel(54, 130, 1);
				g.drawImage(GameCore.coinImage, 75, 134, 20);

				GameCore.drawLabel(54, 145, 2);
				g.drawImage(GameCore.coinImage, 75, 149, 20);

				GameCore.drawLabel(54, 162, 3);

				GameCore.blit(GameCore.hudImages[1], 0, 0,
						GameCore.hudImages[1].getWidth(), 14, 0, 122, 107, 20);

				// Example: tick 1500 gives 125 seconds, drawn as 00:02:05.
				drawTime(g, 120, 125, tick / 12, GameCore.digitImages[2],
						GameCore.timeIcon);

				GameCore.blit(GameCore.hudImages[1], 0, 14,
						GameCore.hudImages[1].getWidth(), 14, 0, 122, 137, 20);

				GameCore.drawNumber(GameCore.digitImages[2], moves, 146, 155, 0,
						2, g);

				GameCore.blit(GameCore.hudImages[1], 0, 28,
						GameCore.hudImages[1].getWidth(), 14, 0, 122, 167, 20);

				GameCore.drawStars(g, 100, 183, 5, this.stars);
				drawRewardGold(g, GameCore.digitImages[0], 80, 133, 0);
				drawRewardExp(g, GameCore.digitImages[0], 80, 148, 0);
				drawRewardItems(g, 58, 180);
				// Stops tick from counting once the result panel has been drawn.
				timing = false;
			}
		} else {
			if (timing)
				tick += 1;

			int margin = 240;
			int dspx = 0;
			GameCore.blit(g, GameCore.headerImage, 0, 0, 240, 18);

			// Raising scrollX moves the banner left, since it is drawn at 240 - scrollX.
			GameCore.drawTiles(this.previewTiles, g, 240 - scrollX, 3,
					scrollWidth, 0, 16777215);

			dspx = margin - scrollX + this.previewTiles.length * 12;
			dspx += 10;

			int oldX = dspx;
			switch (this.goalType) {
				case 0 :
					g.setColor(16776960);
					for (byte i = 0; i < this.conditions.length; i = (byte) (i + 2)) {
						int eiID = 0;
						if ((eiID = this.conditions[i]) >= 0) {
							GameCore.drawTiles(
									GameCore.tileSprites[conditionGlyphIds[(eiID - 1)]],
									g, dspx, 1, 100, 0, 16711680);

							// counters are laid out from the start of the goal text
							dspx = oldX
									+ GameCore.tileSprites[conditionGlyphIds[(eiID - 1)]].length
									* 12 + 3;

							// With i stepping by 2, the second pair's counter is shifted i times
							// 35, which is 70 pixels.
							dspx = GameCore.drawNumber(GameCore.digitImages[0],
									this.progress[(i / 2)],
									this.conditions[(i + 1)], dspx + i * 35, 4,
									-1, 0, g, 0);

							dspx += 10;
						}
					}
					break;
				case 1 :
					g.setColor(16776960);
					for (byte i = 0; i < this.conditions.length; i = (byte) (i + 2)) {
						int ID = 0;
						if ((ID = this.conditions[i]) >= 0) {
							Equipment e = Equipment.get(ID);
							GameCore.drawTiles(e.frames, g, dspx, 1, 100, 0,
									16711680);

							// Unlike goal type 0, the x advances from the current position, so
							// items follow one another.
							dspx += e.frames.length * 12 + 3;

							dspx = GameCore.drawNumber(GameCore.digitImages[0],
									this.progress[(i / 2)],
									this.conditions[(i + 1)], dspx, 4, -1, 0, g,
									0);

							dspx += 10;
						}
					}
					break;
				case 2 :
					g.setColor(16776960);
			}

			// Past scrollWidth + 240 the offset wraps to 0, so the banner enters again from x 240.
			scrollX += 5;
			if (scrollX >= scrollWidth + margin)
				scrollX = 0;
		}
	}

	/**
	 * Example: tick 1200 is 100 seconds, giving 1500; 12 moves give 500; score 1500 + 500 + 1500 =
	 * 3500, which is 4 stars. Scores run from 700 (1 star) to 5000 (5 stars).
	 */
	final void computeStars() {
		int count = 0;
		int timePoints = 0;

		count = tick / 12;

		if (moves > 15)
			timePoints = 1000;
		else if (moves > 10) {
			timePoints = 500;
		} else {
			timePoints = 300;
		}

		// Longer times earn fewer points. At 90 seconds or under, the value is the top 2000.
		if (count > 180)
			count = 200;
		else if (count > 150)
			count = 500;
		else if (count > 120)
			count = 1000;
		else if (count > 90)
			count = 1500;
		else {
			count = 2000;
		}
		// The time value is counted twice.
		int score = count + timePoints + count;

		int star = 1;
		if (score > 4000)
			star = 5;
		else if (score > 3000)
			star = 4;
		else if (score > 2000)
			star = 3;
		else if (score > 1000)
			star = 2;
		else {
			star = 1;
		}
		this.stars = (byte) star;
	}

	/**
	 * Formats count seconds as HH:MM:SS, padding each field to two digits; hours above 99 take
	 * more digits. Each group starts where drawDigits left digitX, with the colon 1 pixel after it
	 * and the next group 5 pixels after it.
	 */
	static void drawTime(Graphics g, int x, int y, int count, Image digits,
			Image colon) {
		int minutesTotal = count / 60;
		int secondsRemainder = count % 60;
		int hours = minutesTotal / 60;
		int minutesRemainder = minutesTotal % 60;

		String hourStr = hours > 9 ? hours + "" : "0" + hours;
		String minuteStr = minutesRemainder > 9 ? minutesRemainder + ""
				: "0" + minutesRemainder;
		String secondStr = secondsRemainder > 9 ? secondsRemainder + ""
				: "0" + secondsRemainder;
		drawDigits(digits, hourStr + "", x, y, 0, 0, g);
		g.drawImage(colon, digitX + 1, y + 1, 20);
		digitX += 5;
		drawDigits(digits, minuteStr + "", digitX, y, 0, 0, g);
		g.drawImage(colon, digitX + 1, y + 1, 20);
		digitX += 5;
		drawDigits(digits, secondStr + "", digitX, y, 0, 0, g);
	}

	/**
	 * Set by drawDigits to the x after its last glyph; drawTime reads it between groups.
	 */
	static int digitX = 0;

	// the digit image is a strip of ten glyphs, 0 to 9
	static void drawDigits(Image digits, String digitStr, int x, int y,
			int gapX, int gapY, Graphics g) {
		// Clips to one glyph cell and shifts the strip left by digit times width so only that
		// glyph shows; with a 100 pixel strip, '7' draws the strip at x - 70.
		int digitW = digits.getWidth() / 10;
		int digitH = digits.getHeight();
		for (int i = 0; i < digitStr.length(); i++) {
			int digit = digitStr.charAt(i) - '0';
			g.setClip(x, y, digitW, digitH);
			g.drawImage(digits, x + -digit * digitW, y, 0);
			x += digitW;
		}

		digitX = x;
		// The clip becomes the full 240 by 320 area, not whatever clip the caller had.
		g.setClip(0, 0, 240, 320);
	}
}
