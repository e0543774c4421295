import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One record of a table loaded from a resource. Completion and the result panel live in statics,
 * so only one entry's stage is tracked at a time.
 */
public final class Entry
{
	short id;
	private String name;
	private String description;
	private byte kind;
	byte visibility;
	private short cost;
	private byte group;
	private short parentId;

	private short[] conditions = null;
	private int rewardGold;
	private String requirement;
	private short[] stages;
	short stageIndex;
	private int rewardItem;
	
	byte state;
	byte stars = 0;
	
	private short[] progress;
	/**
	 * Shared completion flag for whichever entry is active; reset by startStage and set by the onX
	 * handlers.
	 */
	static boolean done;
	
	byte[] position = new byte[2];
	byte[] target;
	byte extra;
	
	private int textWidth;

	static Entry[] entries;
	
	static int stepCount = 0;
	// Tutorial step of the current task: 0 and 5 start the two tutorial segments.
	static int cursorIndex;
	// Set before the task detail page opens: -1 for tasks past id 2, else 0.
	static int startMode;
	// When set, a stage change marks the stage it enters as done.
	static boolean autoClear;
	// How often the player has left this task's stage through a trigger.
	int visits;
	static int cx = 0;
	static int cy = 0;
	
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
	 * A child whose parent is not in state 2 is forced to state 3. A child in state 3 becomes 0
	 * once its parent reaches 2, and other child states are left alone. findById returns null for
	 * an unknown parent id, which would fail here.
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

	final void refreshState() {
		if (done)
			state = 2;
	}

	/**
	 * Resets the shared progress, timer and step counters for a new stage of e. The counters are
	 * static, so starting another entry discards the current one's progress.
	 */
	static void startStage(Entry e) {
		int i = 0;
		int key;
		int width = 0;
		int numProgress;

		// conditions holds pairs of (key, required count), so the 4 loaded shorts give 2 progress
		// slots. Kind 3 holds plain keys, one slot each, so 4 slots.
		numProgress = e.conditions.length >> 1;

		switch (e.kind) {
		case 3:
			numProgress = e.conditions.length - 0;
			break;
		}

		e.progress = new short[numProgress];

		for (i = 0; i < e.progress.length; i++)
			e.progress[i] = 0;

		m_iX = 60;

		done = false;
		active = true;
		m_iVictoryPanelTimer = 0;
		stepCount = 0;
		cx = 0;
		cy = 0;
		
		e.stageIndex = 0;

		Entry ex;
		int end = 0;
		width = tmpX = Hero.visibleTextWidth(e.description);

		switch ((ex = e).kind) {
		case 0:
			// Measures the width of the condition text for kind 0. Keys are 1-based indexes into
			// levelIds, so a key of 0 would index -1.
			for (i = end = 0; i < ex.conditions.length; i += 2) {
				if ((key = ex.conditions[i]) >= 0) {
					end += GameCore.glyphs[(int) levelIds[key - 1]].length * 18 + 3;
					end = GameCore.drawFraction(GameCore.iconImages[0], ex.progress[0 + i / 2], ex.conditions[i + 1], end + 240, -20, -1, 0, GameCore.screenGraphics, 0);
					end += 10;
				}
			}
			break;
		case 1:
			for (i = end = 0; i < ex.conditions.length; i += 2) {
				if ((key = ex.conditions[i]) >= 0) {
					end += Hero2.findById(key).displayName.length()* GameCore.screenGraphics.getFont().stringWidth("字") + 3;

					end = GameCore.drawFraction(GameCore.iconImages[0], ex.progress[0 + i / 2], ex.conditions[i + 1], end, -20, -1, 0, GameCore.screenGraphics, 0);
					end += 10;
				}
			}
			break;
		}
		// tmpX is the description width plus the width of the condition counters.
		tmpX = width + (end);
		
		if (Achievements.isAtStep((byte)0) == false) {
			GameCore.setFlags(0);
			MapEffect.addIcon();
		}
		
		GameCore.players[0].currentHp = GameCore.players[0].maxHp;
		GameCore.players[0].currentMp = GameCore.players[0].maxMp;
		
		if (e.id == (byte)100)
			Achievements.allyOneJoined = false;
	}

	/**
	 * typeCodes maps a 1-based condition key to an actor kind. For example, key 1 gives 8 and key
	 * 6 gives 0; typeCodeOf does the reverse lookup.
	 */
	private static final int[] typeCodes = {8, 5, 6, 4, 3, 0, 1, 2};
	private static final int[] typeIndices = {0, 1, 2};

	private static int[] levelIds = {135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149};

	static int indexOfType(int typeCode) {
		for (byte a = 0; a < typeIndices.length; a++) {
			if (typeCode == typeIndices[a])
				return a;
		}
		return -1;
	}

	/**
	 * Returns the 1-based position of code in typeCodes, or -1 when code is absent. For example, 4
	 * gives 4.
	 */
	static short typeCodeOf(int code) {
		for (byte j = 0; j < typeCodes.length; j++) {
			if (typeCodes[j] == code)
				return (short) (j + 1);
		}
		return -1;
	}

	private static int loadIndex = 0;

	/**
	 * Resource layout: an unsigned short count, then for each record an unsigned short that is
	 * read and discarded, then the record body. On an error, the remaining slots of entries stay
	 * null.
	 */
	static void loadAll(String path) {
		DataInputStream stream = null;
		int count;

		try {
			stream = new DataInputStream(path.getClass().getResourceAsStream(
					path));
			count = stream.readUnsignedShort();

			entries = new Entry[count];

			// loadIndex keeps the last fully read index, so the error message shows where parsing
			// stopped.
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
	 * Field order must match the resource exactly; the unnamed reads skip fields that are not
	 * kept. After an IOException the fields read so far are kept and the rest stay at their
	 * defaults.
	 */
	private Entry(DataInputStream stream) {

		try {
			this.id = stream.readShort();

			this.name = stream.readUTF();

			this.description = stream.readUTF();

			this.kind = stream.readByte();

			this.visibility = stream.readByte();

			stream.readByte();

			this.cost = stream.readShort();

			stream.readInt();

			this.group = stream.readByte();

			this.parentId = stream.readShort();

			this.conditions = new short[4];

			for (byte j = 0; j < this.conditions.length; j++) {
				this.conditions[j] = stream.readShort();
			}

			this.rewardGold = stream.readInt();
			this.requirement = stream.readUTF();
			String stageStr = stream.readUTF();

			Entry e = this;

			this.stages = RandomUtil.parseShorts(stageStr);

			this.rewardItem = stream.readInt();

			this.position[0] = stream.readByte();
			this.position[1] = stream.readByte();
			this.target = null;
			// A first byte of -1 means no target, and playStageSound then falls back to group and
			// stages.
			byte p6 = stream.readByte();
			byte p7 = stream.readByte();
			
			if (p6 != -1) {
				this.target = new byte[2];
				this.target[0] = p6;
				this.target[1] = p7;
			}
			
			this.extra = stream.readByte();

		} catch (IOException e) {
			e.printStackTrace();
		}

		this.state = 0;

		this.textWidth = Hero.visibleTextWidth(this.name);
	}

	/**
	 * Stage numbers in the data are 1-based and are passed on 0-based, so a stage value of 0 plays
	 * nothing.
	 */
	static void playStageSound(Entry e) {
		int temp;
		
		if (e.target != null) {
			GameCore.enterLevel(e.target[0], e.target[1] - 1);
		} else {
			if ((temp = e.stages[e.stageIndex] - 1) >= 0)
				GameCore.enterLevel(e.group, temp);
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
	 * Returns 1 once done or when on the first stage, 3 when there is no stage or only one, 2 on
	 * the last stage, and 0 in between.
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

	static void onItemUsed(Entry e, Actor actor) {
		byte b = 0;
		int typeCode = actor.typeId;
		Entry entry = e;
		int itemTypeCode = typeCode;
		boolean flag = false;

		// The first pass checks whether this actor kind counts toward any condition at all.
		// Without it, unrelated actors would still run the completion check below.
		if (entry != null && entry.kind == 0) {
			for (b = 0; b < entry.conditions.length; b += 2) {
				int i3;
				if ((i3 = entry.conditions[b]) >= 0
						&& itemTypeCode == typeCodes[i3 - 1]) {
					flag = true;
					break;
				}
			}
		}

		if (flag) {
			switch (e.kind) {
			case 0:
				boolean flag1 = true;
				for (b = 0; b < e.conditions.length; b += 2) {
					int i1;
					if ((i1 = e.conditions[b]) >= 0) {
						if (actor.typeId == typeCodes[i1 - 1])
							e.progress[0 + b / 2]++;
					}

					// Progress is clamped to the required count, so it never goes past the target.
					// Done only when every pair with a count of at least 0 has been met.
					if ((i1 = e.conditions[b + 1]) >= 0) {
						if (e.progress[0 + b / 2] < i1)
							flag1 = false;
						else
							e.progress[0 + b / 2] = e.conditions[b + 1];
					}
				}
				done = flag1;

				e.refreshState();
				break;
			}
		}
	}

	final void onTrigger(Hero2 hero) {
		switch (this.kind) {
		case 1:
			boolean flag = true;

			// Kind 1 compares the hero typeId directly with the key, with no typeCodes mapping as
			// in kind 0.
			for (byte i = 0; i < this.conditions.length; i += 2) {
				int value;
				if ((value = this.conditions[i]) >= 0) {
					if (hero.typeId == this.conditions[i]) {
						this.progress[0 + i / 2]++;
					}
				}
				if ((value = this.conditions[i + 1]) >= 0) {
					if (this.progress[0 + i / 2] < value) {
						flag = false;
					} else {
						this.progress[0 + i / 2] = this.conditions[i + 1];
					}
				}
			}

			done = flag;
			refreshState();
			break;
		}
	}

	final void drawLabel(Graphics g, int x, int y, int anchor) {
		if (this.textWidth <= anchor)
			Hero.drawColoredText(g, 16777215, this.name, x, y, anchor, 0);
	}

	static void drawText(Graphics g, String text, int x, int y, int width,
			int height, int showArrows) {
		MenuRenderer.drawScrollingText(g, text, x, 92, width, 20, 0, showArrows);
	}

	final void drawDescription(Graphics graphics, int x, int y, int width,
			int height, int yA, int iA, int iB) {
		boolean flag = false;
		String s = null;
		String s2 = null;
		short ai[] = null;
		if (this.requirement != null && !this.requirement.equals("")
				&& (ai = RandomUtil.parseShorts(this.requirement)) != null) {
			for (short k = 0; k < ai.length; k++)
				if (Hero2.findById(ai[k]) == null)
					flag = true;
				else {
					if (k == 0)
						s = Hero2.findById(ai[0]).getDisplayName();
					if (k == 1)
						s2 = Hero2.findById(ai[1]).getDisplayName();
				}

		}

		if (!flag) {
			if (this.description != null)
				MenuRenderer.drawTwoLineText(graphics, s, s2, this.description,
						110, 128, 92, height, 1, iB);
		} else if (this.description != null)
			MenuRenderer.drawScrollingText(graphics, this.description, 110, 128,
					92, height, 1, iB);
	}

	final void drawIconA(Graphics g, Image img, int x, int y, int anchor) {
		GameCore.drawNumber(img, this.rewardGold, x, y, 1, 0, g);
	}

	final void drawIconB(Graphics g, Image img, int x, int y, int anchor) {
		GameCore.drawNumber(img, this.rewardItem, x, y, 1, 0, g);
	}

	final void drawRequirements(Graphics g, int x, int y) {
		if (this.requirement == null)
			return;

		if (this.requirement.equals(""))
			return;

		short[] ai;
		if ((ai = RandomUtil.parseShorts(this.requirement)) == null)
			return;

		for (short j = 0; j < ai.length; j++) {
			if (Hero2.findById(ai[j]) == null)
				return;

			Hero2.findById(ai[j]).drawIcon(g, x + j * 21, y);
		}
	}

	/**
	 * Kind 2 is done once a condition pair matches the current stage (levelIndex plus 1) and this
	 * actor's type code.
	 */
	final void onEvent(Actor a) {
		switch (this.kind) {
		case 2:
			int level = GameCore.levelIndex + 1;

			int count = 0;

			for (byte i = 0; i < this.conditions.length; i += 2) {
				int value;

				if ((value = this.conditions[i]) >= 0) {
					if (value == level
							&& typeCodeOf(a.typeId) == this.conditions[i + 1]) {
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

	private static int tmpX;

	private static boolean active = false;
	private static int m_iVictoryPanelTimer = 0;

	/**
	 * Kind 3 treats each of the 4 conditions as an item id, with -1 meaning an unused slot. It is
	 * done when the number of collected slots equals the number of used ones.
	 */
	final void onCollect(int h) {
		byte i = 0;
		int k = 0;

		switch (this.kind) {
		case 3:
			k = 0;
			for (i = 0; i < this.conditions.length; i++) {
				if (this.conditions[i] != -1) {
					k++;

					if (this.conditions[i] == h) {
						this.progress[i] = 1;
					}
				}
			}
			int k2 = 0;
			for (i = 0; i < this.progress.length; i++) {
				if (this.progress[i] == 1)
					k2++;
			}
			if (k2 == k) {
				done = true;
			}

			refreshState();
		}
	}

	final boolean hasTrigger(Hero2 dataId) {
		for (byte i = 0; i < this.conditions.length; i += 2) {
			if (this.conditions[i] == dataId.typeId)
				return true;
		}
		return false;
	}

	/**
	 * Spawns a drop only while the matching pair is still short of its count, so no drops appear
	 * after the target is reached.
	 */
	final boolean tryTrigger(Actor actor, Hero2 dataId) {
		for (byte i = 0; i < this.conditions.length; i += 2) {
			if (this.conditions[i] == dataId.typeId) {
				if (this.progress[0 + i / 2] < this.conditions[i + 1]) {
					Actor.spawnItem(actor, dataId);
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

	final short getCost() {
		return this.cost;
	}

	/**
	 * Rewards go to the main actor's hero when one exists, and to hero 0 otherwise. requirement
	 * lists hero ids to add to the party.
	 */
	final void applyReward() {
		Hero target;

		if (Actor.leadActor != null)
			target = Actor.leadActor.animator;
		else
			target = GameCore.players[0];

		if (target != null) {
			if (this.rewardGold > 0)
				target.addGold(this.rewardGold);

			if ((this.requirement != null) && (!this.requirement.equals(""))) {
				short[] requirements = RandomUtil
						.parseShorts(this.requirement);
				for (short i = 0; i < requirements.length; i++)
					GameCore.addItemAndNotify(Hero2.findById(requirements[i]));
			}

			if (this.rewardItem > 0)
				target.addExperience(this.rewardItem);
		}
		
		System.out.println(" m_Id: " + this.id);

		if (this.id == (byte)1) {
			Achievements.allyTwoJoined = true;
			
			short lev = GameCore.players[0].level;
			
			GameCore.players[2] = null;
			GameCore.players[2] = new Hero(lev, (byte)2);
			GameCore.players[2].applyItem(Hero2.findById(22));
			GameCore.players[2].setCosts(GameCore.getProperty(22));
		} else if (this.id == (byte)0) {
			Achievements.allyOneJoined = true;
			
			short lev = GameCore.players[0].level;
			
			GameCore.players[1] = null;
			GameCore.players[1] = new Hero(lev, (byte)1);
			GameCore.players[1].applyItem(Hero2.findById(21));
			GameCore.players[1].setCosts(GameCore.getProperty(21));
		} else if (this.id == (byte)100) {
			Achievements.allyOneJoined = true;
		} else if (this.id == (byte)2) {
			if (Achievements.isAtStep((byte)1))
				Achievements.setStep((byte)10);
		} else if (this.id == (byte)3) {
			if (Achievements.isAtStep((byte)15))
				Achievements.setStep((byte)20);
		} else if (this.id == (byte)4) {
			if (Achievements.isAtStep((byte)25))
				Achievements.setStep((byte)30);
		}
	}

	final void playBonus() {
		GameCore.enterLevel(this.position[0], this.position[1] - 1);
	}

	private static short m_iX = 0;

	/**
	 * m_iX is set to 60 at stage start and is cleared only when the full result panel is rendered,
	 * so acting waits until the panel has been shown once.
	 */
	static boolean canAct() {
		if (GameCore.currentPage != null) {
			if (done == true) {
				if (m_iX <= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * While the stage is not done, each call adds one frame to the timer. The timer stops counting
	 * once the full panel has been drawn.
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

			Entry e = this;

			m_iX = 0;

			graphics.drawImage(GameCore.taskOverImages[0], 120, 56, 17);

			GameCore.drawPanel(graphics, 49, 102, 142, 103, 0);
			GameCore.drawPanel(graphics, 54, 131, 56, 11, 2);
			GameCore.drawPanel(graphics, 54, 147, 56, 11, 2);
			GameCore.drawPanel(graphics, 54, 163, 56, 11, 2);
			GameCore.drawPanel(graphics, 58, 181, 18, 18, 2);
			GameCore.drawPanel(graphics, 79, 181, 18, 18, 2);

			GameCore.drawSlot(53, 108, 0);
			GameCore.drawSlot(54, 130, 1);
			graphics.drawImage(GameCore.plusImage, 75, 134, 20);

			GameCore.drawSlot(54, 145, 2);
			graphics.drawImage(GameCore.plusImage, 75, 149, 20);

			GameCore.drawSlot(54, 162, 3);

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

			GameCore.drawBar(graphics, 100, 183, stars);

			e.drawIconA(graphics, GameCore.iconImages[0], 80, 133, 0);

			e.drawIconB(graphics, GameCore.iconImages[0], 80, 148, 0);

			e.drawRequirements(graphics, 58, 180);

			active = false;
		}
	}

	/**
	 * The timer is divided by 12 to get seconds, assuming 12 frames per call. The step score is
	 * 300, 500 or 1000. Up to 90 seconds the time scores the top 2000, and the time score counts
	 * twice: 30 seconds and 5 steps give 2000+300+2000=4300, which is 5 stars.
	 */
	final void computeStars() {
		int a = m_iVictoryPanelTimer / 12;
		int b = stepCount;
		int c = 0;
		int star = 0;

		if (b > 15) {
			c = 1000;
		} else {
			if (b > 10) {
				c = 500;
			} else {
				c = 300;
			}
		}

		if (a > 180) {
			a = 200;
		} else {
			if (a > 150) {
				a = 500;
			} else {
				if (a > 120) {
					a = 1000;
				} else {
					if (a > 90) {
						a = 1500;
					} else {
						a = 2000;
					}
				}
			}
		}

		int total = a + c + a;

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
	 * Formats the time as hh:mm:ss. For example, 3725 gives 01:02:05. Each separator is placed at
	 * digitX, which drawDigits leaves just past the previous group.
	 */
	static void drawTime(Graphics g, int x, int y, int time, Image fnt,
			Image cFnt) {
		String m_strm;
		String m_strs;
		String strs;
		int s = 0;
		int m = 0;

		s = time % 60;
		m = time / 60;

		int m_h = m / 60;
		m = m % 60;

		if (m_h > 9)
			m_strm = m_h + "";
		else
			m_strm = "0" + m_h;

		if (m > 9)
			m_strs = m + "";
		else
			m_strs = "0" + m;

		if (s > 9)
			strs = s + "";
		else
			strs = "0" + s;

		drawDigits(fnt, m_strm + "", x, y, 0, 0, g);

		g.drawImage(cFnt, digitX + 1, y + 1, 20);
		digitX += 5;

		drawDigits(fnt, m_strs + "", digitX, y, 0, 0, g);

		g.drawImage(cFnt, digitX + 1, y + 1, 20);
		digitX += 5;

		drawDigits(fnt, strs + "", digitX, y, 0, 0, g);
	}

	// x just past the last digit drawn by drawDigits
	static int digitX;

	/**
	 * The image is a strip of 10 equal digit cells, 0 to 9. Clipping shows one cell per character,
	 * and the clip is restored to a 240x320 screen at the end.
	 */
	static void drawDigits(Image digitImage, String valueText, int x, int y,
			int actA, int actB, Graphics g) {

		int digitWidth = digitImage.getWidth() / 10;
		int digitHeight = digitImage.getHeight();

		String m_StrDigit = valueText;

		int _x = x;
		int d, i;
		for (i = 0; i < m_StrDigit.length(); i++) {
			d = m_StrDigit.charAt(i) - 48;

			g.setClip(_x, y, digitWidth, digitHeight);
			g.drawImage(digitImage, _x + -d * digitWidth, y, 0);
			_x += digitWidth;
		}
		digitX = _x;

		g.setClip(0, 0, 240, 320);
	}
}
