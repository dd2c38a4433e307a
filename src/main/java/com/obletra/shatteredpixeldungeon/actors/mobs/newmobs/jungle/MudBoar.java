/*
 * A boar mob that builds up layers of mud in wet conditions, which soak up direct damage, and that
 * charges in straight lines while hunting. Each turn, act() updates the mud and the charge
 * cooldown and cancels a wind-up that no longer holds. The inner Hunting state then does one of
 * four things: fires a stored charge, starts a wind-up through tryPrepareCharge, steps onto a lane
 * through laneStep, or hunts normally. A wind-up stores a direction and an origin cell; on the
 * next turn charge() uses them, moves the boar and calls impact on whatever blocked it. Mud, the
 * dry timer, the cooldown and the charge state are saved in the bundle, so a wind-up survives a
 * save and load.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.PersistentTargetedCell;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfFireblast;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.jungle.MudBoarSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class MudBoar extends Mob {
    { properties.add(Property.BEAST); }

    {
        spriteClass = MudBoarSprite.class;

        HT = 45;
        HP = 45;
        defenseSkill = 10;

        EXP = 6;
        maxLvl = 13;

        mobDamageType = "BLUNT_TYPE";

        setElementalResistance("BLUNT_TYPE", 0.2f);
        setElementalResistance("PIERCE_TYPE", -0.2f);
        setElementalResistance("CHOP_TYPE", -0.2f);
        setElementalResistance("SLASH_TYPE", 0.3f);
        setElementalResistance("FIRE_ELEMENT", -0.3f);
        setElementalResistance("ICE_ELEMENT", -0.2f);
        setElementalResistance("ELECTRICITY_ELEMENT", 0.2f);
        setElementalResistance("CORROSION_ELEMENT", -0.4f);
    }

    /**
     * Upper bound for mud; setMud clamps every change to 0..MAX_MUD.
     */
    public static final int  MAX_MUD        = 2;
    public static final int  CHARGE_COOLDOWN = 6;
    public static final int  CHARGE_RANGE   = 6;
    public static final float WALL_DAMAGE    = 2f;
    public static final float WALL_STUN      = 2f;

    /**
     * Current mud layers, 0..MAX_MUD. Change it through setMud so the sprite stays in step.
     */
    public int  mud;
    /**
     * Counts consecutive dry turns; it is reset by any damp or burning turn.
     */
    private int dryTimer;
    /**
     * Turns left before another charge can be wound up; set to CHARGE_COOLDOWN when a charge
     * fires.
     */
    private int chargeCooldown;
    /**
     * Index into DIRS_X/DIRS_Y for a pending charge, or -1 when none is wound up.
     */
    private int chargeDir;
    /**
     * Cell where the wind-up began. If the boar is moved off it, act() cancels the charge.
     */
    private int chargeOrigin;

    public MudBoar() {
        this.loot = MysteryMeat.class;
        this.lootChance = 1 / 4f;

        mud = 0;
        dryTimer = 0;
        chargeCooldown = 0;
        chargeDir = -1;
        chargeOrigin = -1;

        // Replaces the default hunting state so the charge logic runs.
        HUNTING = new Hunting();
    }

    protected int knockback() {
        return 1;
    }

    protected int armorMax() {
        return 5;
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange( 5, 12 );
    }

    @Override
    public int attackSkill( Char target ) {
        return 15;
    }

    @Override
    public int drRoll() {
        // Adds 0 to armorMax() (5) on top of the base roll.
        return super.drRoll() + Random.NormalIntRange(0, armorMax());
    }

    @Override
    public void damage(int dmg, Object src) {
        // Fire sources strip all mud and then apply the full damage. Other direct hits lose 2 per
        // layer: with 2 mud, a 7-damage hit becomes 3 and a 3-damage hit becomes 0. Damage from
        // any Buff source skips the reduction.
        if (src instanceof Burning || src instanceof Fire
                || src instanceof WandOfFireblast) {
            setMud(0); // flames dry the mud
        } else if (mud > 0 && dmg > 0 && !(src instanceof Buff)) {
            // each layer of mud absorbs 2 damage from direct hits
            dmg = Math.max(0, dmg - 2 * mud);
        }
        super.damage(dmg, src);
    }

    @Override
    public String description() {
        String base = super.description();
        if (mud > 0) {
            // Passes the current layers, the maximum and the damage soaked per hit (2 per layer).
            base += "\n\n" + Messages.get(MudBoar.class, "mud_status", mud, MAX_MUD, 2 * mud);
        }
        return base;
    }

    // Cap on how much mud the boar rolls up: 2 when soaked or in heavy rain,
    // 1 in light rain, 0 when dry.
    private int dampCap() {
        if (JungleMobs.soaked(this)) return 2;
        if (!JungleMobs.raining()) return 0;
        // For example, a rainFactor of 0.3 while not soaked caps mud at 1.
        return JungleMobs.rainFactor() >= 0.5f ? 2 : 1;
    }

    private void setMud(int m) {
        // Clamping lets callers pass mud + 1 or mud - 1 without range checks.
        mud = Math.max(0, Math.min(MAX_MUD, m));
        if (sprite instanceof MudBoarSprite) {
            ((MudBoarSprite) sprite).setMud(mud);
        }
    }

    @Override
    protected boolean act() {
        // Gains a layer of mud each damp turn up to the cap; dries one layer every 3 dry turns.
        if (buff(Burning.class) != null) {
            setMud(0);
            dryTimer = 0;
        } else if (JungleMobs.isDamp(this) && mud < dampCap()) {
            setMud(mud + 1);
            dryTimer = 0;
        } else if (JungleMobs.isDamp(this) && mud == dampCap()) {
            // already at the cap; the dry-off clock stays reset
            dryTimer = 0;
        } else if (mud > 0 && ++dryTimer >= 3) {
            dryTimer = 0;
            setMud(mud - 1);
        }
        // The cooldown ticks down on every act, whatever the state.
        if (chargeCooldown > 0) chargeCooldown--;

        // A pending charge is dropped if the boar is paralysed, rooted, out of the hunting state,
        // pushed off its origin, or charmed by its enemy. The warning cells test chargeDir and the
        // origin, so they lapse along with it.
        if (chargeDir != -1 && (paralysed > 0 || rooted || state != HUNTING
                || (chargeOrigin != -1 && pos != chargeOrigin)
                || (enemy != null && isCharmedBy(enemy)))) {
            chargeDir = -1;
            chargeOrigin = -1;
            if (sprite != null) sprite.idle();
        }
        return super.act();
    }

    // Winds up a charge when the target is on a straight or diagonal line 3 to 5 cells away with
    // a clear (passable, char-free) path between. Returns whether the wind-up started.
    private boolean tryPrepareCharge() {
        // The same blockers as the cancel check in act(), so a wind-up never starts only to be
        // dropped at once.
        if (chargeCooldown > 0 || enemy == null || rooted || isCharmedBy(enemy)) return false;
        Level l = Dungeon.level;
        int w = l.width();
        // Column and row offsets. With width 32, pos 100 (x 4, y 3) and the enemy at 196 (x 4, y
        // 6): dx 0, dy 3, a straight line at distance 3.
        int dx = enemy.pos % w - pos % w;
        int dy = enemy.pos / w - pos / w;
        // Accepts only straight lines or exact diagonals; any other offset cannot be reached by a
        // charge.
        if (dx != 0 && dy != 0 && Math.abs(dx) != Math.abs(dy)) return false;
        int dist = Math.max(Math.abs(dx), Math.abs(dy));
        if (dist < 3 || dist > 5) return false;
        int sx = Integer.signum(dx), sy = Integer.signum(dy);
        for (int i = 1; i < dist; i++) {
            // Checks only the cells strictly between the boar and the enemy; the enemy's own cell
            // is the impact point.
            int c = pos + (sx + sy * w) * i;
            if (!l.passable[c] || l.solid[c] || Actor.findChar(c) != null) return false;
        }
        // sx and sy are each -1, 0 or 1 and not both 0 (distance is at least 3), so exactly one
        // direction index matches.
        for (int d = 0; d < 8; d++) {
            if (DIRS_X[d] == sx && DIRS_Y[d] == sy) {
                chargeDir = d;
            }
        }
        chargeOrigin = pos;
        if (sprite instanceof MudBoarSprite) {
            ((MudBoarSprite) sprite).windup(enemy.pos);
        }
        showChargeWarning();
        if (sprite != null) {
            sprite.showAlert();
            if (l.heroFOV[pos]) {
                sprite.showStatus(0xFF8800, Messages.get(this, "paw"));
                Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_boar_charge.mp3", 0.95f, Random.Float(0.95f, 1.05f));
            }
        }
        // The wind-up costs the turn; on the next Hunting.act the stored chargeDir makes the boar
        // charge.
        spend(1f);
        return true;
    }

    public boolean windingUp() {
        return chargeDir != -1;
    }

    public int chargeFacingCell() {
        if (chargeDir == -1) {
            return -1;
        }
        // The cell one step ahead in the charge direction, or -1 when no charge is pending.
        return pos + DIRS_X[chargeDir] + DIRS_Y[chargeDir] * Dungeon.level.width();
    }

    /**
     * Marks up to CHARGE_RANGE cells ahead along the pending charge, stopping at a wall or the
     * edge of the map. A character other than the enemy has its cell marked and then ends the
     * line, because the charge would hit it. Each mark stays only while the boar lives, keeps the
     * same direction and stays on its origin.
     */
    public void showChargeWarning() {
        if (chargeDir == -1 || sprite == null || sprite.parent == null) {
            return;
        }

        Level level = Dungeon.level;
        if (level == null || level.heroFOV == null) {
            return;
        }

        // Fills in the origin when a charge was restored without one, so the marks' condition has
        // a cell to compare against.
        if (chargeOrigin == -1) {
            chargeOrigin = pos;
        }

        final int dir = chargeDir;
        final int origin = chargeOrigin;
        final int step = DIRS_X[dir] + DIRS_Y[dir] * level.width();
        int cell = pos;

        for (int i = 0; i < CHARGE_RANGE; i++) {
            cell += step;

            if (cell < 0
                    || cell >= level.length()
                    || !level.passable[cell]
                    || level.solid[cell]) {
                break;
            }

            Char ch = Actor.findChar(cell);

            sprite.parent.add(new PersistentTargetedCell(
                    cell,
                    0xFF4020,
                    () -> isAlive()
                            && chargeDir == dir
                            && pos == origin));

            if (ch != null && ch != enemy) {
                break;
            }
        }
    }

    // A neighbouring cell that doesn't move away from the target and opens a clear charge lane
    // to it, preferring the farthest such cell. Returns -1 if there is none.
    private int laneStep() {
        // Uses level.distance for the 3..6 window, while clearLane then needs a straight or
        // diagonal line of 3..5.
        if (chargeCooldown > 0 || enemy == null || rooted || isCharmedBy(enemy)) return -1;
        Level l = Dungeon.level;
        int w = l.width();
        int d0 = l.distance(pos, enemy.pos);
        if (d0 < 3 || d0 > 6) return -1; // too close to set up, too far to matter
        int best = -1;
        for (int i = 0; i < 8; i++) {
            int n = pos + DIRS_X[i] + DIRS_Y[i] * w;
            // A column jump of more than 1 means the offset wrapped across a row edge, so the cell
            // is not a true neighbour.
            if (n < 0 || n >= l.length() || Math.abs(n % w - pos % w) > 1) continue;
            if (!l.passable[n] || l.solid[n] || l.avoid[n] || Actor.findChar(n) != null) continue;
            // Only cells no farther from the enemy qualify, and the farthest of them wins. From
            // distance 4, a neighbour giving a clear lane at 4 beats one at 3, which keeps the
            // charge run longer.
            if (l.distance(n, enemy.pos) <= d0 && clearLane(n, enemy.pos)
                    && (best == -1 || l.distance(n, enemy.pos) > l.distance(best, enemy.pos))) {
                best = n;
            }
        }
        return best;
    }

    private boolean clearLane(int from, int to) {
        Level l = Dungeon.level;
        int w = l.width();
        int dx = to % w - from % w;
        int dy = to / w - from / w;
        if (dx != 0 && dy != 0 && Math.abs(dx) != Math.abs(dy)) return false;
        int dist = Math.max(Math.abs(dx), Math.abs(dy));
        if (dist < 3 || dist > 5) return false;
        int sx = Integer.signum(dx), sy = Integer.signum(dy);
        for (int i = 1; i < dist; i++) {
            int c = from + (sx + sy * w) * i;
            // The boar's current cell is ignored because it will have moved off it before charging
            // from the lane cell.
            if (!l.passable[c] || l.solid[c] || (c != pos && Actor.findChar(c) != null)) return false;
        }
        return true;
    }

    private static final int[] DIRS_X = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DIRS_Y = {-1, -1, 0, 1, 1, 1, 0, -1};

    private static final String MUD = "mud";
    private static final String DRY = "dry_timer";
    private static final String CD  = "charge_cd";
    private static final String DIR = "charge_dir";
    private static final String ORIGIN = "charge_origin";

    // Runs the charge along the stored direction, stopping before the first obstacle or
    // character, then rams whoever blocked the way.
    private boolean charge() {
        Level l = Dungeon.level;
        int w = l.width();
        // The step is read before chargeDir is cleared below; the cooldown starts even if the
        // charge ends up going nowhere.
        int step = DIRS_X[chargeDir] + DIRS_Y[chargeDir] * w;
        chargeDir = -1;
        chargeOrigin = -1;
        chargeCooldown = CHARGE_COOLDOWN;

        int cur = pos;
        Char target = null;
        // The run goes up to 6 cells. An enemy 4 cells ahead stops it after 3 moves, with the
        // enemy directly in front as the target; a wall 2 cells ahead stops it after 1 move with
        // no target.
        for (int i = 0; i < CHARGE_RANGE; i++) {
            int next = cur + step;
            if (next < 0 || next >= l.length() || !l.passable[next] || l.solid[next]) break;
            Char c = Actor.findChar(next);
            if (c != null) {
                target = c;
                break;
            }
            cur = next;
        }

        int old = pos;
        final Char t = target;
        if (cur != pos) {
            move(cur, false);
        }
        // Always costs an attack delay, whether or not the boar moved or hit anything.
        spend(attackDelay());

        // Only animate the dash when part of it is visible to the hero.
        boolean animate = sprite instanceof MudBoarSprite && sprite.parent != null
                && cur != old && (l.heroFOV[old] || l.heroFOV[cur]
                || (t != null && l.heroFOV[t.pos]));
        // On the animated path, act returns false and the callback applies the impact and calls
        // next() once the dash finishes. The path below applies it at once and returns true.
        if (animate) {
            ((MudBoarSprite) sprite).dash(old, cur, new Callback() {
                @Override
                public void call() {
                    impact(t, step);
                    next();
                }
            });
            return false;
        }

        if (sprite != null) {
            if (cur != old) {
                sprite.turnTo(old, cur);
                sprite.place(cur);
            }
            if (sprite instanceof MudBoarSprite && sprite.visible) {
                ((MudBoarSprite) sprite).charge();
            }
        }

        impact(t, step);
        return true;
    }

    // The ram lands on a living target in the cell just ahead. If a wall is behind the target it is
    // pinned: extra damage plus a short paralysis. Otherwise it is knocked back.
    private void impact(Char target, int step) {
        Level l = Dungeon.level;
        // Hits only if the target still sits directly ahead of the boar's final cell and both are
        // alive. A charge stopped by a wall has no target.
        if (target == null || !target.isAlive() || !isAlive() || target.pos != pos + step) return;
        int behind = target.pos + step;
        // Pits count as open ground, so a target with a pit behind it is knocked in rather than
        // pinned.
        boolean wall = behind < 0 || behind >= l.length() || l.solid[behind]
                || (!l.passable[behind] && !l.pit[behind]);
        // Visibility is read before the knockback can move the target.
        boolean seen = l.heroFOV[target.pos];
        // A pinned target takes WALL_DAMAGE (2x) damage; otherwise the multiplier is 1.
        if (attack(target, wall ? WALL_DAMAGE : 1f, 0, Char.INFINITE_ACCURACY)) {
            if (target.isAlive()) {
                if (wall) {
                    Buff.prolong(target, Paralysis.class, WALL_STUN);
                    if (l.heroFOV[target.pos]) {
                        CellEmitter.center(target.pos).burst(Speck.factory(Speck.STAR), 4);
                    }
                } else if (!Char.hasProp(target, Property.IMMOVABLE)) {
                    Ballistica traj = new Ballistica(target.pos, behind, Ballistica.MAGIC_BOLT);
                    // Pushes the target knockback() cells (1) away along the charge line.
                    WandOfBlastWave.throwChar(target, traj, knockback(), false, false, this);
                }
            }
            if (seen) {
                Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_boar_slam.mp3", wall ? 1f : 0.88f,
                        wall ? Random.Float(0.94f, 1.02f) : Random.Float(0.98f, 1.06f));
            }
        }
    }

    private class Hunting extends Mob.Hunting {
        @Override
        public boolean act(boolean enemyInFOV, boolean justAlerted) {
            // A stored charge fires even if the enemy is no longer in view.
            if (chargeDir != -1) {
                enemySeen = enemyInFOV;
                return charge();
            }
            // An adjacent enemy is left to normal melee; a charge needs a gap of at least 3.
            if (enemyInFOV && enemy != null && !isCharmedBy(enemy) && !Dungeon.level.adjacent(pos, enemy.pos)
                    && tryPrepareCharge()) {
                enemySeen = true;
                target = enemy.pos;
                return true;
            }
            if (enemyInFOV && enemy != null && !isCharmedBy(enemy)) {
                int lane = laneStep();
                if (lane != -1) {
                    enemySeen = true;
                    target = enemy.pos;
                    int old = pos;
                    move(lane);
                    // Spends one move's time; moveSprite's result tells the actor loop whether to
                    // continue without waiting for an animation.
                    spend(1 / speed());
                    return moveSprite(old, pos);
                }
            }
            return super.act(enemyInFOV, justAlerted);
        }
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(MUD, mud);
        bundle.put(DRY, dryTimer);
        bundle.put(CD, chargeCooldown);
        bundle.put(DIR, chargeDir);
        bundle.put(ORIGIN, chargeOrigin);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        mud = bundle.getInt(MUD);
        dryTimer = bundle.getInt(DRY);
        chargeCooldown = bundle.getInt(CD);
        // Saves without charge keys load with no pending charge. A pending charge without an
        // origin takes the current position as its origin.
        chargeDir = bundle.contains(DIR)
                ? bundle.getInt(DIR)
                : -1;
        chargeOrigin = bundle.contains(ORIGIN)
                ? bundle.getInt(ORIGIN)
                : (chargeDir != -1 ? pos : -1);
    }
}
