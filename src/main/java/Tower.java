/*
 * Runs a player unit one tick at a time: update turns a key code into a pending action, runs the
 * handler for the current state in attrs[5], then counts down the shared status flags and the
 * message queue. draw renders the sprite through SpriteData and stores the returned animation
 * frame in attrs[7], and the state handlers wait on that value to fire hits, use potions or leave
 * a state. Attacks build a box in front of the unit, roll hits against every mob in
 * GameCanvas.mobs, and on a kill grant rewards and may level up. Curse, level-up and message state
 * is static, so every instance shares it.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Player unit; attrs[5] is the state, [6] facing 0-3, [7] animation frame, [1],[2] position,
 * [3],[4] move target.
 */
public final class Tower implements FontConfig {

	/**
	 * Base pixels per step, scaled by getStride. It is static, so a change made when the slow
	 * curse expires reaches every instance.
	 */
	public static byte baseStride = 7;
	public static Random random = new Random();
	/**
	 * Copied in by setAttrs, so the caller's array is never aliased.
	 */
	public int[] attrs;
	/**
	 * Stat block; applyLevel replaces the whole array, so outside references to the old array go
	 * stale after a level-up.
	 */
	public int[] values;

	/**
	 * Action decoded from this tick's key: 0-3 are directions, 6 attack, 8 item, and 10 means
	 * nothing to do.
	 */
	private byte pendingAction;
	private byte actionTicks;
	private byte itemIndex = 0;
	public static boolean blindCurseActive = false, stoneCurseActive = false, slowCurseActive = false, curseFailedActive = false, paused = false, invincibleActive = false;
	/**
	 * Shared by the blind, stone and slow curses; only one of them counts per tick because of the
	 * else-if chain in update.
	 */
	private byte effectTicks = 0;
	private static byte curseFailedDuration = 20;
	private byte curseFailedTicks = 0;
	private static byte invincibleDuration = 60;
	private byte invincibleTicks = 0;
	private int result = 0;
	public static boolean framesFrozen = false;
	private String[] effectLabels = {"盲之诅咒", "石化诅咒", "减速诅咒", "诅咒无效", "升级", "无敌"};
	/**
	 * Queue of short tags ("1" for a money drop, "2" for an item drop); update removes the oldest
	 * one every 16 ticks.
	 */
	public static Vector messages = new Vector();
	public static boolean levelUp;
	public static byte nextLevel;
	public static short dropAmount;
	public static String lastItemName;
	private static byte levelUpDuration = 15;
	private byte levelUpTicks = 0;
	private byte messageTicks = 0;
	public int rangeLeft = 0, rangeTop = 0, rangeRight = 0, rangeBottom = 0;

	public Tower() {
	
	}

	public final void setValues(int[] values) {
		this.values = new int[values.length];
		System.arraycopy(values, 0, this.values, 0, this.values.length);
	}

	public final void setAttrs(int[] attrs) {
		this.attrs = new int[attrs.length];
		System.arraycopy(attrs, 0, this.attrs, 0, this.attrs.length);
	}

	/**
	 * Returns 1 only from the exit state once its animation is back at frame 0, and 0 otherwise.
	 */
	public final int update(int key) {
		this.result = 0;
		this.readInput(key);
		switch (this.attrs[5]) {
			case 0:
				this.handleIdle();
				break;
			case 1:
				this.handleMove();
				break;
			case 2:
				this.handleAttack();
				break;
			case 3:
				this.handleWait();
				break;
			case 4:
				this.handleItem();
				break;
			case 5:
				this.handleExit();
				break;
			case 6:
				this.handleReturn();
				break;
		}
		if (Tower.blindCurseActive) {
			// effect expired: restore hit chance
			this.effectTicks++;
			if (this.effectTicks > 60) {
				this.effectTicks = 0;
				Tower.blindCurseActive = false;
				// The curse ends on the 61st tick after it starts to count.
				this.values[8] *= 2;
			}
			
		} else if (Tower.stoneCurseActive) {
			// effect expired: restore values[11]
			this.effectTicks++;
			if (this.effectTicks > 20) {
				this.effectTicks = 0;
				Tower.stoneCurseActive = false;
				this.values[11] /= 2;
			}
		
		} else if (Tower.slowCurseActive) {
			// effect expired: restore movement stride
			this.effectTicks++;
			if (this.effectTicks > 60) {
				this.effectTicks = 0;
				Tower.slowCurseActive = false;
				Tower.baseStride += 2;
			}
		}
		if (Tower.curseFailedActive) {
			this.curseFailedTicks++;
			if (this.curseFailedTicks > curseFailedDuration) {
				this.curseFailedTicks = 0;
				Tower.curseFailedActive = false;
			}
		}
		if (Tower.invincibleActive) {
			this.invincibleTicks++;
			if (this.invincibleTicks > invincibleDuration) {
				this.invincibleTicks = 0;
				Tower.invincibleActive = false;
			}
		}
		if (Tower.levelUp) {
			this.levelUpTicks++;
			if (this.levelUpTicks > levelUpDuration) {
				this.levelUpTicks = 0;
				Tower.levelUp = false;
			}
		}
		// 清理消息
		if (Tower.messages.size() != 0) {
			this.messageTicks++;
			if (this.messageTicks > levelUpDuration) {
				this.messageTicks = 0;
				Tower.messages.removeElementAt(0);
			}
		}
		// Idle, move and item ticks raise values[5] by one, so it is capped at values[7] here.
		if (this.values[5] > this.values[7]) {
			this.values[5] = this.values[7];
		}
		return this.result;
	}

	public final void draw(Graphics g, int x, int y) {
		int state = this.attrs[5];
		// State 6 reuses the frames of state 4.
		switch (this.attrs[5]) {
			case 6:
				state = 4;
				break;
		}
		int frame = SpriteData.getFrameIndex(this.attrs[0], state, this.attrs[6], 0);
		// The returned frame is discarded, so the animation holds still while frames are frozen.
		if (Tower.framesFrozen) {
			SpriteData.drawAnimFrame(g, this.attrs[0], frame, x, y, this.attrs[7]);
		} else {
			this.attrs[7] = SpriteData.drawAnimFrame(g, this.attrs[0], frame, x, y, this.attrs[7]);
		}
		// Only one label is drawn, chosen in this priority order, 30 pixels above the sprite;
		// anchor 33 is Graphics.HCENTER | Graphics.BOTTOM.
		if (Tower.blindCurseActive || Tower.stoneCurseActive || Tower.slowCurseActive || Tower.curseFailedActive || Tower.levelUp || Tower.invincibleActive) {
			y -= 30;
			g.setColor(0xFFFFFF);
			if (Tower.blindCurseActive) {
				g.drawString(this.effectLabels[0], x, y, 33);
			} else if (Tower.stoneCurseActive) {
				g.drawString(this.effectLabels[1], x, y, 33);
			} else if (Tower.slowCurseActive) {
				g.drawString(this.effectLabels[2], x, y, 33);
			} else if (Tower.curseFailedActive) {
				g.drawString(this.effectLabels[3], x, y, 33);
			} else if (Tower.levelUp) {
				g.drawString(this.effectLabels[4], x, y, 33);
			} else if (Tower.invincibleActive) {
				g.drawString(this.effectLabels[5], x, y, 33);
			}
		}
	}

	private void handleIdle() {// idle
		this.values[5]++;
		switch (this.pendingAction) {
			case 0:
			case 1:
			case 2:
			case 3:
				// A direction key only turns the unit and enters state 1 this tick; the step
				// itself happens on the next tick in handleMove.
				if (this.attrs[6] != this.pendingAction) {
					this.attrs[6] = this.pendingAction;
				}
				this.setState(1);
				break;
			case 6:
				this.setState(2);
				break;
			case 8:
				this.setState(4);
				break;
			case 10:
				this.setState(0);
				break;
		}
	}

	private void handleMove() {// moving
		this.values[5]++;
		switch (this.pendingAction) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (this.attrs[6] != this.pendingAction) {
					this.attrs[6] = this.pendingAction;
				}
				this.move(this.pendingAction);
				break;
			case 6:
				this.setState(2);
				break;
			case 8:
				this.setState(4);
				break;
			case 10:
				this.setState(0);
				break;
		}
	}

	private void handleAttack() {// attacking
		this.actionTicks++;
		this.updateRange();
		// Hits land on animation frames 3, 5 and 7, and each one costs 2 of values[5], floored at
		// 0.
		if (this.attrs[7] == 3 || this.attrs[7] == 5 || this.attrs[7] == 7) {
			this.attackEnemies();
			this.values[5] -= 2;
			if (this.values[5] < 0) {
				this.values[5] = 0;
			}
		}
		// Frame 0 means the animation has wrapped; a pending level-up sends the unit to state 6
		// instead of idle.
		if (this.attrs[7] == 0) {
			if (Tower.levelUp) {
				this.setState(6);
			} else {
				this.setState(0);
			}
		}
	}

	private void handleWait() {// waiting
		if (this.attrs[7] == 0) {
			this.setState(0);
		}
	}

	private void handleExit() {// exiting
		if (this.attrs[7] == 0) {
			this.result = 1;
		}
	}

	private void handleReturn() {// returning
		if (this.attrs[7] == 0) {
			this.setState(0);
		}
	}

	/**
	 * The potion chosen by readInput is used on frame 3, and the unit goes back to idle when the
	 * animation wraps.
	 */
	private void handleItem() {// item use
		this.values[5]++;
		if (this.attrs[7] == 3) {
			this.usePotion(this.itemIndex);
		}
		if (this.attrs[7] == 0) {
			this.setState(0);
		}
	}

	/**
	 * Clears the unit's map cell first so its own mark cannot block it, moves the target one
	 * stride, and if the target is blocked snaps it back to the current position before the cell
	 * is marked again with -1.
	 */
	private void move(int direction) {
		GameCanvas.setObjectAt(this.attrs[1], this.attrs[2], (byte) 0);
		this.step(direction);
		if (GameCanvas.isBlocked(this.attrs[3], this.attrs[4])) {
			this.setTarget(this.attrs[1], this.attrs[2]);
		} else {
			this.setPosition(this.attrs[3], this.attrs[4]);
		}
		GameCanvas.setObjectAt(this.attrs[1], this.attrs[2], (byte) -1);
	}

	private void step(int direction) {
		int stride = this.getStride();
		switch (direction) {
			case 0:
				// Moves only when the stride fits strictly: x=8 with stride 7 gives 1, but x=7
				// stays put.
				if (this.attrs[3] > stride) {
					this.attrs[3] -= stride;
				}
				break;
			case 1:
				if (this.attrs[3] < GameCanvas.mapPixelWidth - stride) {
					this.attrs[3] += stride;
				}
				break;
			case 2:
				if (this.attrs[4] > stride) {
					this.attrs[4] -= stride;
				}
				break;
			case 3:
				if (this.attrs[4] < GameCanvas.mapPixelHeight - stride) {
					this.attrs[4] += stride;
				}
				break;
		}
	}

	public final void setFacing(int direction) {
		this.actionTicks = 0;
		this.attrs[6] = direction;
	}

	public final void setPosition(int x, int y) {
		this.attrs[1] = x;
		this.attrs[2] = y;
	}

	public final void setTarget(int x, int y) {
		this.attrs[3] = x;
		this.attrs[4] = y;
	}

	/**
	 * Resets the frame to 0 so the new state's animation and frame checks start from the
	 * beginning.
	 */
	public final void setState(int state) {
		this.actionTicks = 0;
		this.attrs[7] = 0;
		this.attrs[5] = state;
	}

	private void readInput(int key) {
		// Defaults to 10, so an unknown key or no key sends the idle and move handlers back to
		// state 0.
		this.pendingAction = 10;
		switch (key) {
			case -1:
			case Canvas.KEY_NUM2:
				this.pendingAction = 2;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				this.pendingAction = 3;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				this.pendingAction = 0;
				break;
			case -4:
			case Canvas.KEY_NUM6:
				this.pendingAction = 1;
				break;
			case -5:
			case Canvas.KEY_NUM5:
				// The attack key is ignored while values[5] is 0, so the cost in handleAttack can
				// always be paid at least once.
				if (this.values[5] > 0) {
					this.pendingAction = 6;
				}
				break;
			case Canvas.KEY_NUM7:
				this.pendingAction = 8;
				// Potion type 0 is preferred; if neither type is in stock the key counts as no
				// input.
				if (SpriteData.potionCounts[0] > 0) {
					this.itemIndex = 0;
				} else if (SpriteData.potionCounts[1] > 0) {
					this.itemIndex = 1;
				} else {
					this.pendingAction = 10;
				}
				break;
			case Canvas.KEY_NUM1:
				this.pendingAction = 7;
				break;
		}
		// The stone curse overrides every key, so the unit stays idle until the curse ends.
		if (Tower.stoneCurseActive) {
			this.pendingAction = 10;
		}
	}

	private void updateRange() {
		// Builds a box in front of the facing: 0 reaches 34 px toward -x, 1 reaches 34 px toward
		// +x, 2 reaches 40 px up, and 3 covers from 8 above to 24 below.
		switch (this.attrs[6]) {
			case 0:
				this.rangeLeft = this.attrs[1] - 34;
				this.rangeTop = this.attrs[2] - 24;
				this.rangeRight = this.attrs[1];
				this.rangeBottom = this.attrs[2] + 12;
				break;
			case 1:
				this.rangeLeft = this.attrs[1];
				this.rangeTop = this.attrs[2] - 24;
				this.rangeRight = this.attrs[1] + 34;
				this.rangeBottom = this.attrs[2] + 12;
				break;
			case 2:
				this.rangeLeft = this.attrs[1] - 24;
				this.rangeTop = this.attrs[2] - 40;
				this.rangeRight = this.attrs[1] + 24;
				this.rangeBottom = this.attrs[2];
				break;
			case 3:
				this.rangeLeft = this.attrs[1] - 24;
				this.rangeTop = this.attrs[2] - 8;
				this.rangeRight = this.attrs[1] + 24;
				this.rangeBottom = this.attrs[2] + 24;
				break;
		}
	}

	private void attackEnemies() {
		Enumeration e = GameCanvas.mobs.keys();
		while (e.hasMoreElements()) {
			Mob enemy = (Mob) GameCanvas.mobs.get(e.nextElement());
			// Only mobs in states 0-3 or 6 can be hit.
			switch (enemy.attrs[5]) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 6:
					if (SpriteData.isInsideRect(enemy.attrs[1], enemy.attrs[2], this.rangeLeft, this.rangeTop, this.rangeRight, this.rangeBottom)) {
						boolean hit = true;
						int damage = 0;
						// The roll gives 0-99, so values[8]=80 hits on 81 of 100 outcomes.
						if (Math.abs(Tower.random.nextInt()) % 100 <= this.values[8]) {
							// Roll 95% of values[10]=20 gives 1900/100=19, a critical hit doubles
							// it to 38, and stats[11]=5 leaves 33; results at or below zero become
							// 1.
							damage = this.values[10] * (Math.abs(Tower.random.nextInt()) % 20 + 90) / 100 * (Math.abs(Tower.random.nextInt()) % 100 <= this.values[9] ? 2 : 1) - enemy.stats[11];
						} else {
							hit = false;
						}
						if (damage <= 0) {
							damage = 1;
						}
						if (hit) {
							this.damageEnemy(enemy, damage);
						}
					}
					break;
			}
		}
	}

	private void damageEnemy(Mob enemy, int damage) {
		if (damage <= 0) {
			return;
		}
		enemy.stats[4] -= damage;
		if (enemy.stats[4] <= 0) {
			enemy.stats[4] = 0;
			enemy.changeState(4, 0);
			// Mobs with attrs[0] 27 die without giving any reward.
			if (enemy.attrs[0] != 27) {
				this.values[14] += enemy.stats[16];// exp
				this.values[15] -= enemy.stats[16];
				this.values[20] += enemy.stats[2];
				// Example: values[20]=190 plus 25 gives 215, over 200, so it wraps to 15 and
				// values[19] rises by one, up to 3. Reaching exactly values[21] does not wrap.
				if (this.values[20] > this.values[21]) {
					this.values[20] = this.values[20] % this.values[21];
					this.values[19]++;
					if (this.values[19] > 3) {
						this.values[19] = 3;
					}
				}
				this.checkLevelUp();
				// Drop chances are out of 1000: stats[17]=50 succeeds on 51 of the 1000 outcomes.
				if (Math.abs(Tower.random.nextInt()) % 1000 <= enemy.stats[17]) {
					Tower.messages.addElement("1");
					Tower.dropAmount = (short) enemy.stats[18];
					this.values[3] += Tower.dropAmount;// money
				}
				if (Math.abs(Tower.random.nextInt()) % 1000 <= enemy.stats[19]) {
					Tower.messages.addElement("2");
					this.giveItem(Math.abs(Tower.random.nextInt()) % 2);
				}
			}
		} else {
			// A surviving mob is turned along the same axis: facing 0 gives 1, 1 gives 0, 2 gives
			// 3, 3 gives 2.
			int direction = this.attrs[6];
			switch (direction) {
				case 0:
				case 2:
					direction++;
					break;
				case 1:
				case 3:
					direction--;
					break;
				default:
					direction = 0;
					break;
			}
			enemy.setDirection(direction);
			enemy.changeState(3, damage);
		}
	}

	private void giveItem(int index) {
		Tower.lastItemName = SpriteData.itemInfo[index][0];
		Tower.addPotion(index, 1);
	}

	public static void addPotion(int type, int count) {
		SpriteData.potionCounts[type] += count;
	}

	/**
	 * A potion restores 20 for type 0 or 40 for type 1, capped at values[6]; with none left the
	 * unit returns to idle.
	 */
	public final void usePotion(int type) {
		if (SpriteData.potionCounts[type] > 0) {
			int recovery = 20;
			if (type == 1) {
				recovery = 40;
			}
			this.values[4] += recovery;
			if (this.values[4] > this.values[6]) {
				this.values[4] = this.values[6];
			}
			if (this.values[5] > this.values[7]) {
				this.values[5] = this.values[7];
			}
			SpriteData.potionCounts[type]--;
		} else {
			this.setState(0);
		}
	}

	private void checkLevelUp() {
		// values[15] counts down as kills grant experience; each kill checks it once, so one kill
		// raises the level by at most one.
		if (this.values[15] <= 0) {
			Tower.nextLevel = (byte) (this.values[1] + 1);
			this.applyLevel(Tower.nextLevel);
			Tower.levelUp = true;
		}
	}

	private void applyLevel(int level) {
		// Level 5 gives base 5+25/5+7=17, so hp 8, attack 6 and defense 2; values[4] and values[6]
		// become 46, values[15] becomes 75, and indices 0, 3, 14 and 16-20 are carried over.
		int base = level + level * level / 5 + 7;
		int hp = base * 50 / 100;
		int attack = base * 40 / 100;
		int defense = base * 15 / 100;
		this.setValues(new int[]{this.values[0], level, attack, this.values[3], hp * 2 + 30, defense * 4, hp * 2 + 30, defense * 4, level / 6 + 80, level / 5 + 8, hp, hp / 2, defense * 4, defense * 4, this.values[14], 3 * level * level, this.values[16], this.values[17], this.values[18], this.values[19], this.values[20], 200});
	}

	private int getBonus() {
		return this.values[2];
	}

	private int getStride() {
		// Example: values[2]=-50 gives 7*50/100=3. The result is clamped to between 1 and 7, so a
		// positive bonus never goes past 7.
		int stride = baseStride * (100 + this.getBonus()) / 100;
		if (stride > 7) {
			stride = 7;
		}
		if (stride <= 0) {
			stride = 1;
		}
		return stride;
	}

}
