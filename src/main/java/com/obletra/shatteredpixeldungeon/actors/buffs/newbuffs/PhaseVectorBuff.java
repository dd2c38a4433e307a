/*
 * A negative, stack-counting buff placed on enemies that can shorten the hero's moves toward or
 * away from them. applyFromPocketWatch grants stacks, but only to a Dust Wanderer hero's target.
 * tryConsumeMoveFactor is given a hero move. It scans living enemies that carry the buff and picks
 * the nearest one the move lines up with, as judged by isMoveAligned. It then spends one stack
 * from that enemy and returns 0.75 or 0.5 in place of 1. Stacks cap at 9 and are saved in the
 * bundle, and the visual effect is attached lazily only when a libGDX file system exists.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivPhaseVectorFx;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class PhaseVectorBuff extends Buff {

    /**
     * Stacks per application; a third point in WANDERER_T3_2 adds one, so each grant is 2 or 3.
     */
    public static final int BASE_STACKS = 2;
    public static final int MAX_STACKS = 9;

    /**
     * Never negative; consumeOneStack detaches the buff when this reaches 0.
     */
    private int stacks = 0;
    /**
     * Not saved; after a load, fx(true) calls ensureFx to rebuild it.
     */
    private transient EivPhaseVectorFx activeFx;

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    private static final String STACKS = "phase_vector_stacks";

    private void ensureFx() {
        // Skips visuals without a libGDX context, without a target, or with no stacks.
        if (Gdx.files == null || target == null || stacks <= 0) return;
        // Reattaches when the previous effect's visual has ended, so a buff that lasts longer than
        // its effect stays visible.
        if (activeFx == null || !activeFx.isVisualAlive()) {
            activeFx = EivPhaseVectorFx.attachToEnemy(target);
        }
    }

    @Override
    public void fx(boolean on) {
        if (Gdx.files == null) return;
        if (on) {
            ensureFx();
        } else if (activeFx != null) {
            activeFx.dismiss();
            activeFx = null;
        }
    }

    public int stacks() {
        return stacks;
    }

    public void addStacks(int amount) {
        if (amount <= 0) {
            return;
        }
        // Extra stacks are discarded at the cap: 8 held plus a grant of 3 gives 9, not 11.
        stacks = Math.min(MAX_STACKS, stacks + amount);
        ensureFx();
        BuffIndicator.refreshHero();
    }

    public boolean consumeOneStack() {
        if (stacks <= 0) {
            return false;
        }
        stacks--;
        if (stacks <= 0) {
            detach();
        }
        return true;
    }

    public static void applyFromPocketWatch(Hero hero, Char enemy) {
        if (hero == null || enemy == null || !enemy.isAlive()) {
            return;
        }
        if (hero.subClass != HeroSubClass.DUST_WANDERER) {
            return;
        }

        // Example: with 3 talent points, grant = 2 + 1 = 3; with 0 to 2 points, grant = 2.
        int grant = BASE_STACKS + (hero.pointsInTalent(Talent.WANDERER_T3_2) >= 3 ? 1 : 0);
        Buff.affect(enemy, PhaseVectorBuff.class).addStacks(grant);
    }

    /**
     * True when the move from fromPos to toPos heads toward the enemy along its ray, or, if
     * allowExtension is set, moves directly away from it; moves that stay still or touch the
     * enemy's cell never count.
     */
    public static boolean isMoveAligned(int fromPos, int toPos, int enemyPos, boolean allowExtension) {
        if (Dungeon.level == null) return false;

        if (fromPos == toPos || fromPos == enemyPos || toPos == enemyPos) return false;

        int w = Dungeon.level.width();
        // Cell indices become x and y through the level width, so the vector tests below work in
        // grid coordinates.
        int fx = fromPos % w;
        int fy = fromPos / w;
        int tx = toPos % w;
        int ty = toPos / w;
        int ex = enemyPos % w;
        int ey = enemyPos / w;

        int stepX = tx - fx;
        int stepY = ty - fy;
        int toEx = ex - fx;
        int toEy = ey - fy;

        // A positive dot means the step has a component toward the enemy, and a cross of zero
        // means the step and the enemy lie on one line. Example: moving from (2,2) to (3,2) with
        // the enemy at (5,2) gives dot 3 and cross 0.
        int dot = stepX * toEx + stepY * toEy;
        int cross = stepX * toEy - stepY * toEx;
        if (cross == 0) {
            if (dot > 0) {
                // On the line and heading toward the enemy, the move only has to reduce the
                // distance, as in the example above, where it goes from 3 to 2.
                return Dungeon.level.distance(toPos, enemyPos) < Dungeon.level.distance(fromPos, enemyPos);
            }
            // On the line but pointing the opposite way counts as moving straight away.
            if (allowExtension && dot < 0) {
                return true;
            }
        }

        // Off the line, the move is accepted only if toPos is the cell right after fromPos on the
        // Ballistica ray to the enemy.
        if (dot > 0) {
            Ballistica towards = new Ballistica(fromPos, enemyPos, Ballistica.WONT_STOP);
            return towards.path.size() >= 2 && towards.path.get(1) == toPos;
        }

        // Perpendicular steps (dot 0) are always rejected, and so is moving away when extension is
        // off.
        if (!allowExtension || dot >= 0) return false;

        // For a move away, the test is reversed: fromPos must be the first step of the ray from
        // toPos to the enemy, so the move retraces that ray backwards.
        Ballistica backRay = new Ballistica(toPos, enemyPos, Ballistica.WONT_STOP);
        return backRay.path.size() >= 2 && backRay.path.get(1) == fromPos;
    }

    public static float tryConsumeMoveFactor(Hero hero, int fromPos, int toPos) {
        if (hero == null || hero.subClass != HeroSubClass.DUST_WANDERER || Dungeon.level == null) {
            return 1f;
        }

        // One point allows moves away from the enemy, two points lower the factor to 0.5, and
        // three points add a stack per grant.
        int pts = hero.pointsInTalent(Talent.WANDERER_T3_2);

        boolean allowExtension = pts >= 1;

        // The candidate closest to fromPos wins; on equal distance, the first found in Actor.chars
        // order is kept.
        PhaseVectorBuff bestBuff = null;
        int bestDist = Integer.MAX_VALUE;

        for (Char ch : Actor.chars()) {
            if (ch == null || ch == hero || !ch.isAlive() || ch.alignment != Char.Alignment.ENEMY) {
                continue;
            }
            PhaseVectorBuff pv = ch.buff(PhaseVectorBuff.class);
            if (pv == null || pv.stacks() <= 0) {
                continue;
            }
            if (!isMoveAligned(fromPos, toPos, ch.pos, allowExtension)) {
                continue;
            }

            int d = Dungeon.level.distance(fromPos, ch.pos);
            if (d < bestDist) {
                bestDist = d;
                bestBuff = pv;
            }
        }

        if (bestBuff == null) {
            return 1f;
        }

        // The enemy is read before consuming, because the last stack detaches the buff.
        Char sourceEnemy = bestBuff.target;
        bestBuff.consumeOneStack();

        if (Gdx.files != null) {
            EivPhaseVectorFx.playDashBurst(hero, fromPos, toPos, sourceEnemy);
        }

        // Example: with 2 or more points a move costs half, and with 0 or 1 point it costs three
        // quarters.
        if (pts >= 2) {
            return 0.5f;
        }

        return 0.75f;
    }

    @Override
    public int icon() {
        return 41;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 74);
    }

    @Override
    public String iconTextDisplay() {
        // The icon shows the remaining stack count.
        return Integer.toString(stacks);
    }

    @Override
    public String toString() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", stacks);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(STACKS, stacks);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // A negative saved count is clamped to 0.
        stacks = Math.max(0, bundle.getInt(STACKS));
    }
}
