/*
 * Short positive buff that stops its target from falling below 1 HP while it lasts. Through
 * CombatHook, modifyMinHP raises the minimum HP for its own target only. A blood-lock effect is
 * attached lazily by ensureFx, re-created if its visual has ended, played by triggerLethalSaveFx
 * and dismissed when fx turns off. Each visual step returns early when libGDX file access is
 * unavailable.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivCrochetBuffFx;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.Image;

public class CrochetBloodLock extends FlavourBuff implements CombatHook {

    {
        type = buffType.POSITIVE;
        announced = true;
    }

    /**
     * Base length in turns. It also scales the icon fade, so longer stays set through setDuration
     * fade against this 1-turn figure.
     */
    public static final float DURATION = 1f;
    /**
     * Transient, so the effect is never saved; fx(true) or ensureFx rebuilds it when needed.
     */
    private transient EivCrochetBuffFx.BloodLockFx activeFx;

    public CrochetBloodLock() {
        super();
    }

    /**
     * Replaces the effect only when there is none or its visual has ended, so repeated calls do
     * not stack effects.
     */
    private void ensureFx() {
        if (Gdx.files == null || target == null) return;

        if (activeFx == null || !activeFx.isVisualAlive()) {
            activeFx = EivCrochetBuffFx.BloodLockFx.attachTo(target);
        }
    }

    public void triggerLethalSaveFx() {
        if (Gdx.files == null) return;

        ensureFx();
        if (activeFx != null) {
            activeFx.triggerLethalSave();
        }
    }

    // keeps the target from dropping below 1 HP while active
    @Override
    public int modifyMinHP(Char ch, int currentMinHP) {
        // Other characters that pass through the hook keep their minimum unchanged.
        return ch == target ? Math.max(currentMinHP, 1) : currentMinHP;
    }

    public void setDuration(float turns) {
        // Uses postpone, so the remaining time is raised to the given turns and not added to it.
        postpone(turns);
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

    @Override
    public int icon() {
        return 20;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.hardlight(1f, 0.45f, 0.55f);
    }

    @Override
    public float iconFadePercent() {
        // With a remaining cooldown of 0.25 the fade is 0.75. Any remaining time above DURATION
        // would go negative, so it is clamped to 0.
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
