/*
 * A negative buff that keeps a mob on a stored set of line cells: as a FieldHook it takes over
 * that mob's moves, stepping only to an adjacent line cell that strictly improves its distance to
 * the goal, else blocking the move. The static canStepTo and chooseRestrictedStep apply the same
 * rule to any character. The buff stays only while the hero has a CrochetStriderBuff with an
 * active wire on the current level, and saves its cells in the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class ThreadRailBuff extends Buff implements FieldHook {

    /**
     * The setter and getter copy the array; a bundle restore keeps the loaded array as is.
     */
    private int[] lineCells = new int[0];

    private static final String LINE_CELLS = "thread_rail_cells";

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    @Override
    public GameHooks.MoveOverride onOverrideMobMove(Mob mob, int targetCell, boolean closer) {
        // The hook is offered every mob; only the buff's own target is steered.
        if (mob != target) {
            return GameHooks.MoveOverride.PASS;
        }

        int railStep = chooseRestrictedStep(mob, targetCell, closer);
        if (railStep != -1) {
            mob.move(railStep);
            return GameHooks.MoveOverride.MOVED;
        }

        // With no usable line cell the move is refused outright, not left to normal pathing.
        return GameHooks.MoveOverride.BLOCKED;
    }

    public void setLineCells(int[] cells) {
        lineCells = cells == null ? new int[0] : cells.clone();
    }

    public boolean allowsCell(int cell) {
        for (int c : lineCells) {
            if (c == cell) {
                return true;
            }
        }
        return false;
    }

    public int[] lineCells() {
        return lineCells.clone();
    }

    /**
     * A null character or one without this buff may step anywhere.
     */
    public static boolean canStepTo(Char ch, int nextCell) {
        if (ch == null) {
            return true;
        }
        ThreadRailBuff rail = ch.buff(ThreadRailBuff.class);
        if (rail == null) {
            return true;
        }
        return rail.allowsCell(nextCell);
    }

    /**
     * Returns -1 with no level, no buff, or no strictly better step; a mob 4 away with closer=true
     * and free line neighbours at 3 and 5 takes the 3, while neighbours at 4 or more give -1.
     */
    public static int chooseRestrictedStep(Char ch, int targetCell, boolean closer) {
        if (ch == null || Dungeon.level == null) {
            return -1;
        }

        ThreadRailBuff rail = ch.buff(ThreadRailBuff.class);
        if (rail == null) {
            return -1;
        }

        int curDist = Dungeon.level.distance(ch.pos, targetCell);
        int best = -1;
        int bestDist = curDist;

        for (int c : rail.lineCells) {
            if (c == ch.pos) {
                continue;
            }
            if (!Dungeon.level.adjacent(ch.pos, c)) {
                continue;
            }
            // The cell must be passable, or an avoid cell for a flyer; LARGE characters also need
            // open space, and occupied cells are skipped.
            if (Dungeon.level.passable[c] || (ch.flying && Dungeon.level.avoid[c])) {
                if (Char.hasProp(ch, Char.Property.LARGE) && !Dungeon.level.openSpace[c]) {
                    continue;
                }
                if (Actor.findChar(c) != null) {
                    continue;
                }

                int d = Dungeon.level.distance(c, targetCell);
                // Strict comparison: a later cell with equal distance never replaces the first one
                // found.
                if (closer ? (d < bestDist) : (d > bestDist)) {
                    bestDist = d;
                    best = c;
                }
            }
        }

        return best;
    }

    @Override
    public boolean act() {
        if (Dungeon.hero == null) {
            detach();
            return true;
        }

        // Lasts only while the hero's strider wire is active on this level; otherwise it detaches
        // on its next act.
        CrochetStriderBuff strider = Dungeon.hero.buff(CrochetStriderBuff.class);
        if (strider != null && strider.hasActiveWireOnCurrentLevel()) {
            spend(TICK);
            return true;
        }

        detach();
        return true;
    }

    @Override
    public int icon() {
        return 23;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.hardlight(0.72f, 0.88f, 1.0f);
    }

    @Override
    public String toString() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(LINE_CELLS, lineCells);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        int[] saved = bundle.getIntArray(LINE_CELLS);
        lineCells = saved != null ? saved : new int[0];
    }
}
