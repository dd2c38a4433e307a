/*
 * Marks its holder as a fiber carrier: while it lasts, every hit the hero deals for positive
 * damage gives the victim FineDustFiberBuff, and the holder cannot regenerate naturally. Other
 * code can call the static spreadToTarget from any Char. It reads the source's own buff rather
 * than this instance, so it does nothing unless the source actually holds one. The visual lives
 * only in the transient activeFx. fx(true) creates it and fx(false) drops it, and all visual work
 * is skipped when Gdx.files is null.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivCrochetBuffFx;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.Image;

public class DustFiberBuff extends FlavourBuff implements CombatHook, WorldAndDropHook {
    /**
     * Transient, so it is never saved. ensureFx rebuilds it whenever it is missing or its visual
     * has ended.
     */
    private transient EivCrochetBuffFx.HeroFiberFx activeFx;

    public static final float DURATION = 1;

    public DustFiberBuff() {
        type = buffType.POSITIVE;
        announced = true;
    }

    private void ensureFx() {
        if (Gdx.files == null || target == null) {
            return;
        }
        if (activeFx == null || !activeFx.isVisualAlive()) {
            activeFx = EivCrochetBuffFx.HeroFiberFx.attachTo(target);
        }
    }

    @Override
    public void fx(boolean on) {
        if (Gdx.files == null) {
            return;
        }
        if (on) {
            ensureFx();
        } else if (activeFx != null) {
            activeFx.dismiss();
            activeFx = null;
        }
    }

    @Override
    public void onHeroDealtDamage(Hero hero, Char enemy, int dmg) {
        // Hits for zero or negative damage spread nothing.
        if (dmg > 0) {
            spreadToTarget(hero, enemy);
        }
    }

    @Override
    public boolean canNaturalRegen(Hero hero) {
        // Natural regen is refused only when the char being asked about is this buff's holder.
        return target != hero;
    }

    public void setDuration(float turns) {
        postpone(turns);
    }

    public static void spreadToTarget(Char source, Char victim) {
        // Self-hits, a missing char and a dead victim all end here, so the debuff never lands on a
        // dead target.
        if (source == null || victim == null || source == victim || !victim.isAlive()) {
            return;
        }

        DustFiberBuff sourceBuff = source.buff(DustFiberBuff.class);
        if (sourceBuff == null) {
            return;
        }

        FineDustFiberBuff fdf = Buff.prolong(victim, FineDustFiberBuff.class, FineDustFiberBuff.DURATION);
        // The spread effect plays only when a buff instance came back from prolong.
        if (fdf != null) {
            fdf.triggerSpreadFx(source);
        }
    }

    @Override
    public int icon() {
        return 28;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.hardlight(0.80f, 0.88f, 1.00f);
    }

    @Override
    public float iconFadePercent() {
        // Fades linearly over the one-turn duration: with 0.25 turns left, (1 - 0.25) / 1 = 0.75.
        // The max keeps it from going negative when the remaining time exceeds the duration, as it
        // can after setDuration.
        return Math.max(0, (DURATION - visualcooldown()) / DURATION);
    }

    @Override
    public String toString() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", dispTurns());
    }
}
