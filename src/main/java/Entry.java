/*
 * Loads a table of task records from a binary resource and tracks the progress of the task being
 * played, then draws its result panel. loadAll fills the static entries array, and findById and
 * updateStates work over it, unlocking a child task only while its parent is in state 2.
 * startStage has to run before any progress callback, because it allocates progress and resets the
 * shared counters, frame timer, cooldown and done flag. onKill, onItemGained, onEvent and
 * onCollect each advance one task kind and set the static done flag, which refreshState turns into
 * state 2. render, computeStars and applyReward then show, score and pay out the finished task.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one task record, while the static fields (done, the counters, the timer,
 * cooldown) are shared by every entry, so they describe whichever task startStage last began.
 */
public final class Entry
{
	/**
	 * Matched by findById; applyReward gives ids 0, 1, 2, 3, 4 and 100 extra effects.
	 */
	short id;
	private String name;
	private String description;
	/**
	 * Selects the callback that advances this task: 0 counts kills, 1 counts items, 2 waits for an
	 * event in a given stage, 3 collects sub-levels.
	 */
	private byte kind;
	/**
	 * isVisible is true only for 0.
	 */
	byte visibility;
	private short enemyLevel;
	private byte group;
	/**
	 * A negative value means no parent; otherwise updateStates keys this task's state on that
	 * parent's.
	 */
	private short parentId;

	/**
	 * Always 4 shorts once loaded. Kinds 0 to 2 read them as two (key, value) pairs, and kind 3
	 * reads them as four single slots.
	 */
	private short[] conditions = null;
	private int rewardGold;
	/**
	 * Text that RandomUtil.parseShorts turns into item ids, used for reward drawing and payout.
	 */
	private String rewardItems;
	/**
	 * 1-based sub-level numbers inside group, walked by stageIndex.
	 */
	private short[] stages;
	short stageIndex;
	private int rewardExp;
	
	/**
	 * Set to 0 at load, 2 once done, and 3 while the parent task is not in state 2.
	 */
	byte state;
	byte stars = 0;
	
	/**
	 * One counter per condition pair, or one per slot for kind 3. It is allocated only by
	 * startStage, so the progress callbacks require startStage first.
	 */
	private short[] progress;
	/**
	 * Static, so one completion flag is shared by all entries; startStage clears it.
	 */
	static boolean done;
	
	/**
	 * Level and 1-based sub-level used by enterReturnTarget.
	 */
	byte[] returnTarget = new byte[2];
	byte[] target;
	byte menuGroup;
	
	private int textWidth;

	static Entry[] entries;
	
	/**
	 * Reset by startStage and shown by render, and it sets the step score in computeStars.
	 */
	static int stepCount = 0;
	// Tutorial step of the current task: 0 and 5 start the two tutorial segments.
	static int cursorIndex;
	// Set before the task detail page opens: -1 for tasks past id 2, else 0.
	static int startMode;
	// When set, a stage change marks the stage it enters as done.
	static boolean autoClear;
	// How often the player has left this task's stage through a trigger.
	int visits;
	/**
	 * Reset to 0 by startStage together with enemyKills.
	 */
	static int bossKills = 0;
	static int enemyKills = 0;
	
	/**
	 * Linear scan that returns null when no id matches. updateStates relies on every parentId
	 * naming a loaded entry.
	 */
	static Entry findById(int id) {
		for (short j = 0; j < entries.length; j++) {
			if (entries[j].id == id)
				return entries[j];
		}

		return null;
	}

	final int getTextWidth() {
		return textWidth;
	}

	/**
	 * For each entry that has a parent: if the parent is in state 2, a child in state 3 drops back
	 * to 0 and any other child state is kept; otherwise the child is forced to 3.
	 */
	static void updateStates() {
		for (short j = 0; j < entries.length; j++) {
			short parentId;
			
			if ((parentId = entries[j].parentId) >= 0) {
				Entry parent = findById(parentId);
				
				if (parent.state == 2) {
					if (entries[j].state == 3)
						entries[j].state = 0;
				} else
					entries[j].state = 3;
			}
		}
	}

	final boolean isVisible() {
		if (this.visibility == 0)
			return true;

		return false;
	}

	final String getName() {
		return name;
	}

	/**
	 * Only ever moves state to 2 and never clears it, so a finished task stays at 2.
	 */
	final void refreshState() {
		if (done)
			state = 2;
	}

	static void startStage(Entry e) {
		int i = 0;
		int key;
		int width = 0;
		int numProgress;

		// With 4 conditions this gives 2 counters for the pair-based kinds, while kind 3 below
		// gets one per slot.
		numProgress = e.conditions.length >> 1;

		switch (e.kind) {
		case 3:
			numProgress = e.conditions.length - 0;
			break;
		}

		e.progress = new short[numProgress];

		for (i = 0; i < e.progress.length; i++)
			e.progress[i] = 0;

		// canAct stays false until render clears this while the full result panel is drawn.
		cooldown = 60;

		done = false;
		active = true;
		m_iVictoryPanelTimer = 0;
		stepCount = 0;
		bossKills = 0;
		enemyKills = 0;
		
		e.stageIndex = 0;

		int end = 0;
		// Starts the scroll width from the visible width of the description; the counters add to
		// it below.
		width = scrollWidth = Hero.visibleTextWidth(e.description);

		switch (e.kind) {
		case 0:
			// Measures the width of the condition text for kind 0. Keys are 1-based indexes into
			// conditionGlyphIds, so a key of 0 would index -1.
			for (i = end = 0; i < e.conditions.length; i += 2) {
				if ((key = e.conditions[i]) >= 0) {
					// Each used key adds its glyph count times 18 plus 3, then drawFraction's
					// return value replaces end, and 10 more pixels separate the entries.
					end += GameCore.glyphs[conditionGlyphIds[key - 1]].length * 18 + 3;
					end = GameCore.drawFraction(GameCore.iconImages[0], e.progress[0 + i / 2], e.conditions[i + 1], end + 240, -20, -1, 0, GameCore.screenGraphics, 0);
					end += 10;
				}
			}
			break;
		case 1:
			for (i = end = 0; i < e.conditions.length; i += 2) {
				if ((key = e.conditions[i]) >= 0) {
					// Kind 1 sizes the label as the item name's length times the width of one wide
					// character.
					end += Hero2.findById(key).displayName.length()* GameCore.screenGraphics.getFont().stringWidth("字") + 3;

					end = GameCore.drawFraction(GameCore.iconImages[0], e.progress[0 + i / 2], e.conditions[i + 1], end, -20, -1, 0, GameCore.screenGraphics, 0);
					end += 10;
				}
			}
			break;
		}
		// scrollWidth is the description width plus the width of the condition counters.
		scrollWidth = width + (end);
		
		if (Achievements.isAtStep((byte)0) == false) {
			GameCore.setFlags(0);
			MapEffect.addIcon();
		}
		
		// Each new stage starts player 0 with full HP and MP.
		GameCore.players[0].currentHp = GameCore.players[0].maxHp;
		GameCore.players[0].currentMp = GameCore.players[0].maxMp;
		
		if (e.id == 100)
			Achievements.allyOneJoined = false;
	}

	/**
	 * A kind 0 key k matches an actor whose typeId is typeCodes[k - 1], and typeCodeOf maps back
	 * the other way.
	 */
	private static final int[] typeCodes = {8, 5, 6, 4, 3, 0, 1, 2};
	/**
	 * With the values 0, 1 and 2 in order, indexOfType returns the code itself for 0 to 2 and -1
	 * for anything else.
	 */
	private static final int[] typeIndices = {0, 1, 2};

	private static int[] conditionGlyphIds = {135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149};

	static int indexOfType(int typeCode) {
		for (byte a = 0; a < typeIndices.length; a++) {
			if (typeCode == typeIndices[a])
				return a;
		}
		return -1;
	}

	/**
	 * Returns the 1-based position of code in typeCodes, or -1. For example, typeId 3 sits at
	 * index 4, so it returns 5.
	 */
	static short typeCodeOf(int code) {
		for (byte j = 0; j < typeCodes.length; j++) {
			if (typeCodes[j] == code)
				return (short) (j + 1);
		}
		return -1;
	}

	/**
	 * Index of the last record that finished loading, printed when loading fails.
	 */
	private static int loadIndex = 0;

	/**
	 * The file holds an unsigned short count, then each record behind an unsigned short that is
	 * read and discarded. If an exception escapes, the loop stops and the slots after the failing
	 * record stay null.
	 */
	static void loadAll(String path) {
		DataInputStream stream = null;
		int count;

		try {
			stream = new DataInputStream(path.getClass().getResourceAsStream(
					path));
			count = stream.readUnsignedShort();

			entries = new Entry[count];

			for (int i = 0; i < count; i++) {
				stream.readUnsignedShort();
				entries[i] = new Entry(stream);

				loadIndex = i;
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("yyy:" + loadIndex);
		}
	}

	/**
	 * Reads one record in a fixed field order, with the bytes at the two ignored reads skipped. An
	 * IOException is caught here, so a truncated record still yields an entry that keeps the
	 * fields read so far, with state 0 and its name width.
	 */
	private Entry(DataInputStream stream) {

		try {
			this.id = stream.readShort();

			this.name = stream.readUTF();

			this.description = stream.readUTF();

			this.kind = stream.readByte();

			this.visibility = stream.readByte();

			stream.readByte();

			this.enemyLevel = stream.readShort();

			stream.readInt();

			this.group = stream.readByte();

			this.parentId = stream.readShort();

			this.conditions = new short[4];

			for (byte j = 0; j < this.conditions.length; j++) {
				this.conditions[j] = stream.readShort();
			}

			this.rewardGold = stream.readInt();
			this.rewardItems = stream.readUTF();
			this.stages = RandomUtil.parseShorts(stream.readUTF());

			this.rewardExp = stream.readInt();

			this.returnTarget[0] = stream.readByte();
			this.returnTarget[1] = stream.readByte();
			this.target = null;
			// A first byte of -1 means no target, and enterStage then falls back to group and
			// stages.
			byte targetLevel = stream.readByte();
			byte targetSubLevel = stream.readByte();
			
			if (targetLevel != -1) {
				this.target = new byte[2];
				this.target[0] = targetLevel;
				this.target[1] = targetSubLevel;
			}
			
			this.menuGroup = stream.readByte();

		} catch (IOException e) {
			e.printStackTrace();
		}

		this.state = 0;

		this.textWidth = Hero.visibleTextWidth(this.name);
	}

	/**
	 * A stored target takes precedence. Otherwise the current stage number minus 1 is entered, and
	 * a stage number of 0 or less enters nothing. Without a target, stages must be non-null.
	 */
	static void enterStage(Entry e) {
		int subLevel;
		
		if (e.target != null) {
			GameCore.enterLevel(e.target[0], e.target[1] - 1);
		} else {
			if ((subLevel = e.stages[e.stageIndex] - 1) >= 0)
				GameCore.enterLevel(e.group, subLevel);
		}
	}

	/**
	 * Stops at the first stage without calling enterLevel again.
	 */
	final void previousStage() {
		this.stageIndex--;
		if (this.stageIndex < 0) {
			this.stageIndex = 0;
			return;
		}
		GameCore.enterLevel(this.group, this.stages[this.stageIndex] - 1);
	}

	/**
	 * Stops at the last stage and then skips enterLevel, but the log line still prints.
	 */
	final void nextStage() {
		this.stageIndex++;
		if (this.stageIndex > this.stages.length - 1) {
			this.stageIndex = (short) (this.stages.length - 1);
		} else {
			GameCore.enterLevel(this.group, this.stages[this.stageIndex] - 1);
		}

		System.out.println("OOOOO:" + this.group + "wwww:" + (this.stages[this.stageIndex] - 1));
	}

	/**
	 * Returns 1 when done, 3 when there are no stages or only a single stage, and otherwise 1, 2
	 * or 0 for the first, last or a middle stage. With 3 stages, indexes 0, 1 and 2 give 1, 0 and
	 * 2.
	 */
	final byte getStageKind() {
		if (done)
			return 1;

		if ((this.stages == null) || (this.stages.length < 1)
				|| ((this.stageIndex == 0) && (this.stages.length == 1)))
			return 3;

		if (this.stageIndex == 0)
			return 1;
		else if (this.stageIndex == this.stages.length - 1)
			return 2;
		else
			return 0;
	}

	/**
	 * The first loop makes sure the actor matches some kind 0 key before any progress changes. The
	 * second loop then counts the kill and clamps each counter at its target. With conditions {2,
	 * 3, -1, -1}, only typeId typeCodes[1] = 5 counts, and the third such kill makes done true
	 * because the unused pair is skipped.
	 */
	static void onKill(Entry e, Actor actor) {
		byte i = 0;
		int typeCode = actor.typeId;
		boolean counts = false;

		if (e != null && e.kind == 0) {
			for (i = 0; i < e.conditions.length; i += 2) {
				int key;
				if ((key = e.conditions[i]) >= 0
						&& typeCode == typeCodes[key - 1]) {
					counts = true;
					break;
				}
			}
		}

		if (counts) {
			switch (e.kind) {
			case 0:
				boolean allMet = true;
				for (i = 0; i < e.conditions.length; i += 2) {
					int value;
					if ((value = e.conditions[i]) >= 0) {
						if (actor.typeId == typeCodes[value - 1])
							e.progress[0 + i / 2]++;
					}

					if ((value = e.conditions[i + 1]) >= 0) {
						if (e.progress[0 + i / 2] < value)
							allMet = false;
						else
							e.progress[0 + i / 2] = e.conditions[i + 1];
					}
				}
				// The flag is assigned rather than only set, so an unmet pair leaves done false.
				done = allMet;

				e.refreshState();
				break;
			}
		}
	}

	/**
	 * Only kind 1 reacts. Unlike onKill there is no match check first, so every item gained
	 * re-evaluates all pairs and rewrites done.
	 */
	final void onItemGained(Hero2 item) {
		switch (this.kind) {
		case 1:
			boolean allMet = true;

			// Kind 1 compares the item typeId directly with the key, with no typeCodes mapping as
			// in kind 0.
			for (byte i = 0; i < this.conditions.length; i += 2) {
				int value;
				if ((value = this.conditions[i]) >= 0) {
					if (item.typeId == this.conditions[i]) {
						this.progress[0 + i / 2]++;
					}
				}
				if ((value = this.conditions[i + 1]) >= 0) {
					if (this.progress[0 + i / 2] < value) {
						allMet = false;
					} else {
						this.progress[0 + i / 2] = this.conditions[i + 1];
					}
				}
			}

			done = allMet;
			refreshState();
			break;
		}
	}

	/**
	 * Draws nothing unless the whole name fits within maxWidth.
	 */
	final void drawLabel(Graphics g, int x, int y, int maxWidth) {
		if (this.textWidth <= maxWidth)
			Hero.drawColoredText(g, 16777215, this.name, x, y, maxWidth, 0);
	}

	/**
	 * The y and height arguments are not read: the text always goes at y 92 with height 20.
	 */
	static void drawText(Graphics g, String text, int x, int y, int width,
			int height, int color) {
		MenuRenderer.drawScrollingText(g, text, x, 92, width, 20, 0, color);
	}

	/**
	 * Each reward id is looked up; if all are known, the first two item names go to the two-line
	 * layout, else the description just scrolls. The position is fixed at 110, 128 with width 92
	 * rather than taken from the x, y and width arguments.
	 */
	final void drawDescription(Graphics graphics, int x, int y, int width,
			int height, int unusedA, int unusedB, int color) {
		boolean missingItem = false;
		String firstName = null;
		String secondName = null;
		short itemIds[] = null;
		if (this.rewardItems != null && !this.rewardItems.equals("")
				&& (itemIds = RandomUtil.parseShorts(this.rewardItems)) != null) {
			for (short k = 0; k < itemIds.length; k++)
				if (Hero2.findById(itemIds[k]) == null)
					missingItem = true;
				else {
					if (k == 0)
						firstName = Hero2.findById(itemIds[0]).getDisplayName();
					if (k == 1)
						secondName = Hero2.findById(itemIds[1]).getDisplayName();
				}

		}

		if (!missingItem) {
			if (this.description != null)
				MenuRenderer.drawTwoLineText(graphics, firstName, secondName, this.description,
						110, 128, 92, height, 1, color);
		} else if (this.description != null)
			MenuRenderer.drawScrollingText(graphics, this.description, 110, 128,
					92, height, 1, color);
	}

	/**
	 * The anchor argument is not read; the amount is drawn with the digits image.
	 */
	final void drawRewardGold(Graphics g, Image img, int x, int y, int anchor) {
		GameCore.drawNumber(img, this.rewardGold, x, y, 1, 0, g);
	}

	final void drawRewardExp(Graphics g, Image img, int x, int y, int anchor) {
		GameCore.drawNumber(img, this.rewardExp, x, y, 1, 0, g);
	}

	/**
	 * Icons are placed 21 pixels apart, and drawing stops at the first unknown id, so later items
	 * are not shown.
	 */
	final void drawRewardItems(Graphics g, int x, int y) {
		if (this.rewardItems == null)
			return;

		if (this.rewardItems.equals(""))
			return;

		short[] itemIds;
		if ((itemIds = RandomUtil.parseShorts(this.rewardItems)) == null)
			return;

		for (short j = 0; j < itemIds.length; j++) {
			if (Hero2.findById(itemIds[j]) == null)
				return;

			Hero2.findById(itemIds[j]).drawIcon(g, x + j * 21, y);
		}
	}

	/**
	 * Kind 2 is done once a condition pair matches the current stage (levelIndex plus 1) and this
	 * actor's type code.
	 */
	final void onEvent(Actor actor) {
		switch (this.kind) {
		case 2:
			int level = GameCore.levelIndex + 1;

			int count = 0;

			for (byte i = 0; i < this.conditions.length; i += 2) {
				int value;

				if ((value = this.conditions[i]) >= 0) {
					if (value == level
							&& typeCodeOf(actor.typeId) == this.conditions[i + 1]) {
						count++;
					}
				}
			}
			if (count >= 1) {
				done = true;
			}

			refreshState();
			break;
		}
	}

	private static int scrollWidth;

	/**
	 * True from startStage until the full result panel is drawn. While it is true and the task is
	 * not done, render counts frames.
	 */
	private static boolean active = false;
	/**
	 * Frame count that render accumulates; drawTime and computeStars divide it by 12.
	 */
	private static int m_iVictoryPanelTimer = 0;

	/**
	 * Kind 3 treats each of the 4 conditions as a 1-based sub-level number whose area is cleared,
	 * with -1 meaning an unused slot. It is done when the number of collected slots equals the
	 * number of used ones.
	 */
	final void onCollect(int subLevel) {
		byte i = 0;
		int used = 0;

		switch (this.kind) {
		case 3:
			used = 0;
			for (i = 0; i < this.conditions.length; i++) {
				if (this.conditions[i] != -1) {
					used++;

					if (this.conditions[i] == subLevel) {
						this.progress[i] = 1;
					}
				}
			}
			int collected = 0;
			for (i = 0; i < this.progress.length; i++) {
				if (this.progress[i] == 1)
					collected++;
			}
			// With conditions {3, -1, 5, -1}, used is 2: onCollect(3) sets progress[0] and
			// onCollect(5) sets progress[2], making done true. If all four slots are -1, used and
			// collected are both 0, so the first call completes the task.
			if (collected == used) {
				done = true;
			}

			refreshState();
		}
	}

	/**
	 * Looks only at the even-indexed keys and ignores progress.
	 */
	final boolean needsItem(Hero2 item) {
		for (byte i = 0; i < this.conditions.length; i += 2) {
			if (this.conditions[i] == item.typeId)
				return true;
		}
		return false;
	}

	/**
	 * The first pair whose key matches decides the result: the item spawns, and true is returned,
	 * only while that counter is below its target.
	 */
	final boolean tryDropItem(Actor actor, Hero2 item) {
		for (byte i = 0; i < this.conditions.length; i += 2) {
			if (this.conditions[i] == item.typeId) {
				if (this.progress[0 + i / 2] < this.conditions[i + 1]) {
					Actor.spawnItem(actor, item);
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

	final short getEnemyLevel() {
		return this.enemyLevel;
	}

	/**
	 * Rewards go to the main actor's hero when one exists, and to hero 0 otherwise. rewardItems
	 * lists the ids of the items added to the bag.
	 */
	final void applyReward() {
		Hero target;

		if (Actor.leadActor != null)
			target = Actor.leadActor.stats;
		else
			target = GameCore.players[0];

		if (target != null) {
			if (this.rewardGold > 0)
				target.addGold(this.rewardGold);

			if ((this.rewardItems != null) && (!this.rewardItems.equals(""))) {
				short[] itemIds = RandomUtil
						.parseShorts(this.rewardItems);
				for (short i = 0; i < itemIds.length; i++)
					GameCore.addItemAndNotify(Hero2.findById(itemIds[i]));
			}

			if (this.rewardExp > 0)
				target.addExperience(this.rewardExp);
		}
		
		System.out.println(" m_Id: " + this.id);

		// Ids 0 and 1 put a new ally hero at player 0's level into slot 1 or 2, replacing what was
		// there. Ids 2, 3 and 4 advance the achievement step only from one exact earlier step.
		if (this.id == 1) {
			Achievements.allyTwoJoined = true;
			
			short lev = GameCore.players[0].level;
			
			GameCore.players[2] = null;
			GameCore.players[2] = new Hero(lev, (byte)2);
			GameCore.players[2].applyItem(Hero2.findById(22));
			GameCore.players[2].setCosts(GameCore.getProperty(22));
		} else if (this.id == 0) {
			Achievements.allyOneJoined = true;
			
			short lev = GameCore.players[0].level;
			
			GameCore.players[1] = null;
			GameCore.players[1] = new Hero(lev, (byte)1);
			GameCore.players[1].applyItem(Hero2.findById(21));
			GameCore.players[1].setCosts(GameCore.getProperty(21));
		} else if (this.id == 100) {
			Achievements.allyOneJoined = true;
		} else if (this.id == 2) {
			if (Achievements.isAtStep((byte)1))
				Achievements.setStep((byte)10);
		} else if (this.id == 3) {
			if (Achievements.isAtStep((byte)15))
				Achievements.setStep((byte)20);
		} else if (this.id == 4) {
			if (Achievements.isAtStep((byte)25))
				Achievements.setStep((byte)30);
		}
	}

	/**
	 * The second byte is 1-based, like the stage numbers.
	 */
	final void enterReturnTarget() {
		GameCore.enterLevel(this.returnTarget[0], this.returnTarget[1] - 1);
	}

	private static short cooldown = 0;

	/**
	 * cooldown is set to 60 at stage start and is cleared only when the full result panel is
	 * rendered, so acting waits until the panel has been shown once.
	 */
	static boolean canAct() {
		if (GameCore.currentPage != null) {
			if (done == true) {
				if (cooldown <= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * While the task is unfinished, each call with active set adds one frame and returns, so the
	 * timer runs from startStage until done. Once done, without a prompt only the header image is
	 * drawn.
	 */
	final void render(Graphics graphics, boolean showPrompt) {
		if (!done) {
			if (active == true)
				m_iVictoryPanelTimer++;

			return;
		}

		if (!showPrompt) {
			graphics.drawImage(GameCore.taskOverImages[0], 120, 56, 17);
		} else {
			GameCore.applyFont(GameCore.screenGraphics);

			// Clearing cooldown here is what lets canAct return true.
			cooldown = 0;

			graphics.drawImage(GameCore.taskOverImages[0], 120, 56, 17);

			GameCore.drawPanel(graphics, 49, 102, 142, 103, 0);
			GameCore.drawPanel(graphics, 54, 131, 56, 11, 2);
			GameCore.drawPanel(graphics, 54, 147, 56, 11, 2);
			GameCore.drawPanel(graphics, 54, 163, 56, 11, 2);
			GameCore.drawPanel(graphics, 58, 181, 18, 18, 2);
			GameCore.drawPanel(graphics, 79, 181, 18, 18, 2);

			GameCore.drawTaskLabel(53, 108, 0);
			GameCore.drawTaskLabel(54, 130, 1);
			graphics.drawImage(GameCore.plusImage, 75, 134, 20);

			GameCore.drawTaskLabel(54, 145, 2);
			graphics.drawImage(GameCore.plusImage, 75, 149, 20);

			GameCore.drawTaskLabel(54, 162, 3);

			GameCore.drawRegion(GameCore.taskOverImages[1], 0, 0, GameCore.taskOverImages[1]
					.getWidth(), 14, 0, 122, 107, 20);

			drawTime(graphics, 120, 125, m_iVictoryPanelTimer / 12,
					GameCore.iconImages[2], GameCore.colonImage);

			GameCore.drawRegion(GameCore.taskOverImages[1], 0, 14, GameCore.taskOverImages[1]
					.getWidth(), 14, 0, 122, 137, 20);

			GameCore.drawNumber(GameCore.iconImages[2], stepCount, 146, 155, 0, 2,
					graphics);

			GameCore.drawRegion(GameCore.taskOverImages[1], 0, 28,
					GameCore.taskOverImages[1].getWidth(), 14, 0, 122, 167, 20);

			GameCore.drawStars(graphics, 100, 183, stars);

			this.drawRewardGold(graphics, GameCore.iconImages[0], 80, 133, 0);

			this.drawRewardExp(graphics, GameCore.iconImages[0], 80, 148, 0);

			this.drawRewardItems(graphics, 58, 180);

			// Stops the frame timer for any later calls.
			active = false;
		}
	}

	/**
	 * The timer is divided by 12 to get seconds, assuming 12 frames per call. The step score is
	 * 300, 500 or 1000. Up to 90 seconds the time scores the top 2000, and the time score counts
	 * twice: 30 seconds and 5 steps give 2000+300+2000=4300, which is 5 stars.
	 */
	final void computeStars() {
		int time = m_iVictoryPanelTimer / 12;
		int steps = stepCount;
		int stepScore = 0;
		int star = 0;

		if (steps > 15) {
			stepScore = 1000;
		} else {
			if (steps > 10) {
				stepScore = 500;
			} else {
				stepScore = 300;
			}
		}

		// Times over 180, 150, 120 and 90 seconds score 200, 500, 1000 and 1500, and anything
		// faster scores 2000. For example, 100 seconds and 12 steps give 1500 + 500 + 1500 = 3500,
		// which is 4 stars.
		if (time > 180) {
			time = 200;
		} else {
			if (time > 150) {
				time = 500;
			} else {
				if (time > 120) {
					time = 1000;
				} else {
					if (time > 90) {
						time = 1500;
					} else {
						time = 2000;
					}
				}
			}
		}

		int total = time + stepScore + time;

		if (total > 4000)
			star = 5;
		else if (total > 3000)
			star = 4;
		else if (total > 2000)
			star = 3;
		else if (total > 1000)
			star = 2;
		else
			star = 1;

		stars = (byte) star;
	}

	/**
	 * Splits a number of seconds into zero-padded hours, minutes and seconds, so 3725 shows as
	 * 01:02:05. Hours above 99 use more digits. Each colon is placed from digitX, which drawDigits
	 * leaves just past the last digit, and it takes 5 pixels.
	 */
	static void drawTime(Graphics g, int x, int y, int time, Image digits,
			Image colon) {
		String hourText;
		String minuteText;
		String secondText;
		int seconds = 0;
		int minutes = 0;

		seconds = time % 60;
		minutes = time / 60;

		int hours = minutes / 60;
		minutes = minutes % 60;

		if (hours > 9)
			hourText = hours + "";
		else
			hourText = "0" + hours;

		if (minutes > 9)
			minuteText = minutes + "";
		else
			minuteText = "0" + minutes;

		if (seconds > 9)
			secondText = seconds + "";
		else
			secondText = "0" + seconds;

		drawDigits(digits, hourText + "", x, y, 0, 0, g);

		g.drawImage(colon, digitX + 1, y + 1, 20);
		digitX += 5;

		drawDigits(digits, minuteText + "", digitX, y, 0, 0, g);

		g.drawImage(colon, digitX + 1, y + 1, 20);
		digitX += 5;

		drawDigits(digits, secondText + "", digitX, y, 0, 0, g);
	}

	// x just past the last digit drawn by drawDigits
	static int digitX;

	/**
	 * The image is a strip of 10 equal digit cells. Each character minus '0' picks a cell, and the
	 * clip shows one cell while the strip shifts left by digit times the cell width. With a
	 * 60-pixel strip, '3' is drawn at drawX - 18. Only the characters 0 to 9 map to cells, and
	 * actA and actB are not read.
	 */
	static void drawDigits(Image digitImage, String valueText, int x, int y,
			int actA, int actB, Graphics g) {

		int digitWidth = digitImage.getWidth() / 10;
		int digitHeight = digitImage.getHeight();

		int drawX = x;
		int digit, i;
		for (i = 0; i < valueText.length(); i++) {
			digit = valueText.charAt(i) - 48;

			g.setClip(drawX, y, digitWidth, digitHeight);
			g.drawImage(digitImage, drawX + -digit * digitWidth, y, 0);
			drawX += digitWidth;
		}
		digitX = drawX;

		// Restores a clip of 240 by 320 after the per-digit clipping.
		g.setClip(0, 0, 240, 320);
	}
}
