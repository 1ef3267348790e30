/*
 * Runs one enemy's state machine and draws it. Each updateAi call dispatches on attrs[5]: state 0
 * watches for the hero, 1 chases or roams, 2 plays an attack and strikes on one animation frame, 3
 * pauses while the damage number shows, and 4 waits and then reports 1. Moves first write a
 * proposed spot to attrs[3..4], then commit it to attrs[1..2] or revert it, clearing and rewriting
 * the mob's byte in the GameCanvas object grid. Only draw advances the frame counter attrs[7],
 * which attack and checkDone read, so those states time themselves by draw calls.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Mob
implements FontConfig {

    /**
     * Indices: 0 sprite type, 1 and 2 committed position, 3 and 4 proposed position, 5 state, 6
     * facing (0 moves -x, 1 +x, 2 -y, 3 +y), 7 animation frame counter.
     */
    public int[] attrs;
    /**
     * Indices: 0 byte stored in the object grid, 3 step size, 4 and 6 start equal and 4 is
     * compared with half of 6, 8 and 9 percent chances, 10 attack base, 14 and 15 sight
     * half-extents, 21 and 22 attack width and depth.
     */
    public int[] stats;
    public static Random random;
    /**
     * When set, draw still renders but keeps the frame counter, so frame-driven attacks and state
     * endings stall for every mob.
     */
    public static boolean framesFrozen;
    public int damageShown;
    /**
     * Counts draws of the damage text, 0 to 15, and drives its drift.
     */
    public int damageTimer;
    /**
     * Written on each inRange call: the sight box around the mob.
     */
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    /**
     * Written on each inAttackRange call: the strike box in front of the mob.
     */
    public int rectLeft;
    public int rectTop;
    public int rectRight;
    public int rectBottom;
    /**
     * Reset by changeState and setDirection; read by pursue, move, rest and checkDone.
     */
    private int ticks;
    /**
     * Step size per type, indexed by attrs[0] - 8, so only types 8 to 11 fit.
     */
    private static final byte[] stepSizes;

    /**
     * attrs and stats stay null until setAttrs and setStats run; updateAi and draw need both.
     */
    public Mob() {
        this.damageShown = 0;
        this.damageTimer = 0;
        this.rectLeft = this.rectTop = this.rectRight = this.rectBottom = 0;
    }

    /**
     * Copies the array, so later changes to the caller's array do not reach this mob.
     */
    public final void setStats(int[] stats) {
        this.stats = new int[stats.length];
        System.arraycopy(stats, 0, this.stats, 0, this.stats.length);
    }

    public final void setAttrs(int[] attrs) {
        this.attrs = new int[attrs.length];
        System.arraycopy(attrs, 0, this.attrs, 0, this.attrs.length);
    }

    /**
     * Only state 4 can return non-zero; states 5, 6 and any other value do nothing here and return
     * 0.
     */
    public final int updateAi() {
        int result = 0;
        switch (this.attrs[5]) {
            case 0: {
                this.wander();
                break;
            }
            case 1: {
                this.pursue();
                break;
            }
            case 2: {
                this.attack();
                break;
            }
            case 3: {
                this.rest();
                break;
            }
            case 4: {
                result = this.checkDone();
            }
        }
        return result;
    }

    private void wander() {
        // The roll accepts remainders 0 and 1, about 2 calls in 1000.
        if (this.inRange() || Math.abs(random.nextInt()) % 1000 <= 1) {
            this.changeState(1, 0);
        }
    }

    private void pursue() {
        ++this.ticks;
        if (this.inRange()) {
            this.approach();
        } else if (Math.abs(random.nextInt()) % 1000 <= 50) {
            this.changeState(0, 0);
        } else {
            this.move(0);
        }
    }

    private void attack() {
        // Strikes only on the type's hit frame, so one attack cycle lands one blow.
        if (this.canAttack(this.attrs[7])) {
            this.attackPlayer();
        }
        // A counter back at 0 means the animation wrapped; it also reads 0 right after changeState
        // until draw runs.
        if (this.attrs[7] == 0) {
            this.changeState(0, 0);
        }
    }

    private void rest() {
        ++this.ticks;
        // Waits three updates before leaving the pause.
        if (this.ticks > 2) {
            if (this.stats[7] == 0) {
                this.changeState(1, 0);
                return;
            }
            this.changeState(this.inAttackRange() && Math.abs(random.nextInt()) % 1000 <= 10 ? 2 : 0, 0);
        }
    }

    private int checkDone() {
        ++this.ticks;
        if (this.ticks > 2 && this.attrs[7] == 0) {
            return 1;
        }
        return 0;
    }

    private boolean canAttack(int frame) {
        // Types 8, 10 and 11 hit on frame 2, type 9 on frame 3; any other type never hits.
        int typeIndex = this.attrs[0] - 8;
        if (typeIndex == 0 && frame == 2) {
            return true;
        }
        if (typeIndex == 1 && frame == 3) {
            return true;
        }
        if (typeIndex == 2 && frame == 2) {
            return true;
        }
        if (typeIndex == 3 && frame == 2) {
            return true;
        }
        return false;
    }

    private void attackPlayer() {
        // The hero is left alone in states 3 to 7 or while invincibleActive is set.
        if (GameCanvas.hero.attrs[5] == 3 || GameCanvas.hero.attrs[5] == 5 || GameCanvas.hero.attrs[5] == 6 || GameCanvas.hero.attrs[5] == 7 || GameCanvas.hero.attrs[5] == 4 || Tower.invincibleActive) {
            return;
        }
        // Only a stats[1] == 1 mob with stats[4] under half of stats[6] may curse, about 21 times
        // in 100; a curse attempt replaces the damage roll.
        if (this.stats[1] == 1 && this.stats[4] < this.stats[6] / 2 && Math.abs(random.nextInt()) % 100 <= 20) {
            // A curse is applied only when none of the three is active. Otherwise curseFailedActive
            // is set, unless paused.
            if (Tower.paused || Tower.blindCurseActive || Tower.stoneCurseActive || Tower.slowCurseActive) {
                if (!Tower.paused) {
                    Tower.curseFailedActive = true;
                }
            } else {
                int curse = Math.abs(random.nextInt()) % 3;
                if (curse == 0) {
                    GameCanvas.hero.values[8] = GameCanvas.hero.values[8] / 2;
                    Tower.blindCurseActive = true;
                } else if (curse == 1) {
                    GameCanvas.hero.values[11] = GameCanvas.hero.values[11] * 2;
                    GameCanvas.hero.setState(0);
                    Tower.stoneCurseActive = true;
                } else if (curse == 2) {
                    // The slow curse lowers a shared stride, not a hero field.
                    Tower.baseStride -= 2;
                    Tower.slowCurseActive = true;
                }
            }
        } else if (Math.abs(random.nextInt()) % 100 <= this.stats[8]) {
            // Example: stats[10] = 20, roll 95 gives 20 * 95 / 100 = 19; no critical and
            // hero.values[11] = 5 leave 14, a critical gives 38 - 5 = 33.
            int damage = this.stats[10] * (Math.abs(random.nextInt()) % 20 + 90) / 100 * (Math.abs(random.nextInt()) % 100 <= this.stats[9] ? 2 : 1) - GameCanvas.hero.values[11];
            if (damage <= 0) {
                damage = 4;
            }
            GameCanvas.hero.values[4] = GameCanvas.hero.values[4] - damage;
        }
        // Runs after curses and misses too, so the hero is knocked into state 3 even when no
        // damage landed.
        if (GameCanvas.hero.values[4] <= 0) {
            GameCanvas.hero.setState(5);
        } else {
            // Turns the hero to the opposite facing: 0 to 1, 1 to 0, 2 to 3, 3 to 2; other values
            // give 0.
            int direction = this.attrs[6];
            GameCanvas.hero.setFacing(direction == 0 || direction == 2 ? ++direction : (direction == 1 || direction == 3 ? --direction : 0));
            GameCanvas.hero.setState(3);
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.attrs[5] == 5) {
            return;
        }
        int state = this.attrs[5];
        // State 6 reuses the state 0 animation.
        if (this.attrs[5] == 6) {
            state = 0;
        }
        int frame = SpriteData.getFrameIndex(this.attrs[0], state, this.attrs[6], 0);
        if (framesFrozen) {
            SpriteData.drawAnimFrame(g, this.attrs[0], frame, x, y, this.attrs[7]);
        } else {
            this.attrs[7] = SpriteData.drawAnimFrame(g, this.attrs[0], frame, x, y, this.attrs[7]);
        }
        if (this.damageShown != 0) {
            this.drawDamage(g, x, y);
        }
    }

    /**
     * Resets ticks and frame. Only state 3 keeps damage as the number to show.
     */
    public final void changeState(int state, int damage) {
        this.ticks = 0;
        this.attrs[5] = state;
        this.attrs[7] = 0;
        this.damageShown = 0;
        if (state == 3) {
            this.damageShown = damage;
            this.damageTimer = 0;
        }
    }

    public final void setDirection(int direction) {
        // Restarts the tick count, which move uses to time its next random turn.
        this.ticks = 0;
        this.attrs[6] = direction;
    }

    private void stepPosition(int direction) {
        // Moves the proposed spot by stats[3] only while it stays strictly inside the map;
        // otherwise it stays put.
        switch (direction) {
            case 0: {
                if (this.attrs[3] > this.stats[3]) {
                    this.attrs[3] = this.attrs[3] - this.stats[3];
                    break;
                }
                return;
            }
            case 1: {
                if (this.attrs[3] < GameCanvas.mapPixelWidth - this.stats[3]) {
                    this.attrs[3] = this.attrs[3] + this.stats[3];
                    break;
                }
                return;
            }
            case 2: {
                if (this.attrs[4] > this.stats[3]) {
                    this.attrs[4] = this.attrs[4] - this.stats[3];
                    break;
                }
                return;
            }
            case 3: {
                if (this.attrs[4] < GameCanvas.mapPixelHeight - this.stats[3]) {
                    this.attrs[4] = this.attrs[4] + this.stats[3];
                }
            }
        }
    }

    private void move(int mode) {
        // Picks a new random facing once more than 20 ticks pass; setDirection then restarts the
        // count.
        if (mode == 0 && this.ticks > 20) {
            this.setDirection(Math.abs(random.nextInt()) % 4);
        }
        // The mob's old cell is cleared before moving and its byte written at the resulting cell
        // afterwards, so the grid holds it once.
        GameCanvas.setObjectAt(this.attrs[1], this.attrs[2], (byte) 0);
        this.stepPosition(this.attrs[6]);
        // A blocked spot resets the proposal to the committed position; both branches leave
        // attrs[3..4] equal to attrs[1..2].
        if (GameCanvas.isBlocked(this.attrs[3], this.attrs[4])) {
            this.setTarget(this.attrs[1], this.attrs[2]);
        } else {
            this.setPosition(this.attrs[3], this.attrs[4]);
        }
        GameCanvas.setObjectAt(this.attrs[1], this.attrs[2], (byte) this.stats[0]);
    }

    private void approach() {
        GameCanvas.setObjectAt(this.attrs[1], this.attrs[2], (byte) 0);
        // First match wins: with the hero to the left and not below, face 0. Facing stays only
        // when the mob stands on the hero's exact spot.
        if (this.attrs[1] > GameCanvas.hero.attrs[1] && this.attrs[2] >= GameCanvas.hero.attrs[2]) {
            this.setDirection(0);
        } else if (this.attrs[1] < GameCanvas.hero.attrs[1] && this.attrs[2] <= GameCanvas.hero.attrs[2]) {
            this.setDirection(1);
        } else if (this.attrs[1] <= GameCanvas.hero.attrs[1] && this.attrs[2] > GameCanvas.hero.attrs[2]) {
            this.setDirection(2);
        } else if (this.attrs[1] >= GameCanvas.hero.attrs[1] && this.attrs[2] < GameCanvas.hero.attrs[2]) {
            this.setDirection(3);
        }
        // Within strike reach the mob does not step: about 11 in 100 times it attacks, otherwise
        // it drops back to state 0.
        if (this.inAttackRange()) {
            this.changeState(Math.abs(random.nextInt()) % 100 <= 10 ? 2 : 0, 0);
        } else {
            this.stepPosition(this.attrs[6]);
        }
        // Commits after any revert, so the position is either the new step or unchanged.
        if (GameCanvas.isBlocked(this.attrs[3], this.attrs[4])) {
            this.setTarget(this.attrs[1], this.attrs[2]);
        }
        this.setPosition(this.attrs[3], this.attrs[4]);
        GameCanvas.setObjectAt(this.attrs[1], this.attrs[2], (byte) this.stats[0]);
    }

    public final void setPosition(int x, int y) {
        this.attrs[1] = x;
        this.attrs[2] = y;
    }

    public final void setTarget(int x, int y) {
        this.attrs[3] = x;
        this.attrs[4] = y;
    }

    private void drawDamage(Graphics g, int x, int y) {
        // A frame entry of length 2 points to another entry whose index 4 gives the height;
        // otherwise index 4 is read directly.
        int height = SpriteData.spriteRects[GameCanvas.animFrames[this.attrs[0]][0][0][0]].length == 2 ? SpriteData.spriteRects[SpriteData.spriteRects[GameCanvas.animFrames[this.attrs[0]][0][0][0]][0]][4] : SpriteData.spriteRects[GameCanvas.animFrames[this.attrs[0]][0][0][0]][4];
        int textY = y - height - this.damageTimer;
        // Facing 0 drifts the text +x and facing 1 drifts it -x, one more pixel per draw.
        if (this.attrs[6] == 0) {
            x += this.damageTimer + 1;
        }
        if (this.attrs[6] == 1) {
            x -= this.damageTimer + 1;
        }
        ++this.damageTimer;
        g.setColor(267386880);
        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM.
        g.drawString("-" + this.damageShown, x, textY, 33);
        // The text shows for 16 draws, timer 0 to 15, then clears.
        if (this.damageTimer == 16) {
            this.damageTimer = 0;
            this.damageShown = 0;
        }
    }

    private boolean inRange() {
        // Box reaches stats[14] left and right and stats[15] up and down from the committed
        // position.
        this.boundLeft = this.attrs[1] - this.stats[14];
        this.boundTop = this.attrs[2] - this.stats[15];
        this.boundRight = this.attrs[1] + this.stats[14];
        this.boundBottom = this.attrs[2] + this.stats[15];
        return SpriteData.isInsideRect(GameCanvas.hero.attrs[1], GameCanvas.hero.attrs[2], this.boundLeft, this.boundTop, this.boundRight, this.boundBottom);
    }

    private boolean inAttackRange() {
        // Example: mob at (100, 100), stats[21] = 20, stats[22] = 30; facing 1 gives (100, 90) to
        // (130, 110), facing 0 gives (70, 90) to (100, 110).
        switch (this.attrs[6]) {
            case 0: {
                this.rectLeft = this.attrs[1] - this.stats[22];
                this.rectTop = this.attrs[2] - (this.stats[21] >> 1);
                this.rectRight = this.rectLeft + this.stats[22];
                this.rectBottom = this.rectTop + this.stats[21];
                break;
            }
            case 1: {
                this.rectLeft = this.attrs[1];
                this.rectTop = this.attrs[2] - (this.stats[21] >> 1);
                this.rectRight = this.rectLeft + this.stats[22];
                this.rectBottom = this.rectTop + this.stats[21];
                break;
            }
            case 2: {
                this.rectLeft = this.attrs[1] - (this.stats[21] >> 1);
                this.rectTop = this.attrs[2] - this.stats[22];
                this.rectRight = this.rectLeft + this.stats[21];
                this.rectBottom = this.rectTop + this.stats[22];
                // Types 22 and 23 halve the box's reach when facing 2 or 3.
                if (this.attrs[0] != 22 && this.attrs[0] != 23) break;
                this.rectTop = this.rectTop + (this.stats[22] >> 1);
                break;
            }
            case 3: {
                this.rectLeft = this.attrs[1] - (this.stats[21] >> 1);
                this.rectTop = this.attrs[2];
                this.rectRight = this.rectLeft + this.stats[21];
                this.rectBottom = this.rectTop + this.stats[22];
                if (this.attrs[0] != 22 && this.attrs[0] != 23) break;
                this.rectBottom = this.rectBottom - (this.stats[22] >> 1);
            }
        }
        return SpriteData.isInsideRect(GameCanvas.hero.attrs[1], GameCanvas.hero.attrs[2], this.rectLeft, this.rectTop, this.rectRight, this.rectBottom);
    }

    /**
     * Example: level 10 gives base 33. With stats[1]==0 that makes hpBase 16 and mpBase 3, so
     * stats[4] = 60 + 32 = 92.
     */
    public final boolean initFromLevel(int level) {
        // Example with stats[1] == 1 at level 10: base 33 gives hpBase 9 and mpBase 13, so
        // stats[4] = 78 and stats[5] = 39.
        int base = level * level / 5 + level + 3;
        int hpBase = base * (this.stats[1] == 0 ? 50 : 30) / 100;
        int mpBase = base * (this.stats[1] == 0 ? 10 : 40) / 100;
        // Keeps indices 0, 1, 14, 15, 21 and 22, and starts 4 and 5 equal to 6 and 7. Indices 17
        // and 19 use integer division by hero.values[1], which must be non-zero, and are 0 while
        // level is below it.
        this.setStats(new int[]{this.stats[0], this.stats[1], level, stepSizes[this.attrs[0] - 8], 60 + hpBase * 2, mpBase * 3, 60 + hpBase * 2, mpBase * 3, 70 + level / 6, 5 + level / 5, hpBase, hpBase / 2, mpBase * 9 / 4, mpBase * 9 / 4, this.stats[14], this.stats[15], level * level / 4 + 4, 40 * (level / GameCanvas.hero.values[1]), level * 10, 3 * (level / GameCanvas.hero.values[1]), (level + 9) / 10, this.stats[21], this.stats[22]});
        return false;
    }

    static {
        // One Random shared by every mob.
        random = new Random();
        framesFrozen = false;
        stepSizes = new byte[]{3, 4, 5, 3};
    }
}
