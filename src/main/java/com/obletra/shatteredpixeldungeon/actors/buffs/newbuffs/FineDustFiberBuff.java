/*
 * A negative debuff applied by DustFiberBuff.spreadToTarget, which then calls triggerSpreadFx with
 * the attacker. On that call the visual either attaches fresh, tied to the source, or, if it is
 * already showing, plays a lash from that source. The static helpers let other code test any Char
 * without holding a buff reference, and blocksNaturalRegen also counts a carrier's own
 * DustFiberBuff.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivCrochetBuffFx;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.Image;

/**
 * 细尘丝缕。
 *
 * 由 {@link DustFiberBuff} 的持有者造成伤害时施加，持续 5 回合。被感染者：
 *  - 治疗倍率被置为 0
 *  - 无法自然回复
 */
public class FineDustFiberBuff extends FlavourBuff implements WorldAndDropHook, StatProvider {
    private transient EivCrochetBuffFx.EnemyFiberFx activeFx;

    public static final float DURATION = 5;

    public FineDustFiberBuff() {
        type = buffType.NEGATIVE;
		announced = true;
    }

    private void ensureFx(Char source) {
        if (Gdx.files == null || target == null) {
            return;
        }
        if (activeFx == null || !activeFx.isVisualAlive()) {
            activeFx = EivCrochetBuffFx.EnemyFiberFx.attachTo(target, source);
        }
    }

	public void triggerSpreadFx(Char source) {
		if (Gdx.files == null || target == null) {
			return;
		}

		// Captured before ensureFx, because ensureFx may replace the effect. A newly attached
		// effect is already tied to the source, so only an effect that was already alive gets the
		// extra lash.
		boolean wasNull = activeFx == null || !activeFx.isVisualAlive();
		ensureFx(source);

		if (!wasNull && activeFx != null) {
			activeFx.triggerSpreadLash(source);
		}
	}

	@Override
	public void fx(boolean on) {
		if (Gdx.files == null) {
			return;
		}
		if (on) {
			// No source is known here, so null is passed.
			ensureFx(null);
		} else if (activeFx != null) {
			activeFx.dismiss();
			activeFx = null;
		}
	}

	@Override
	public void contributeStats(Char ch, StatType type, StatAccumulator out) {
		if (type == StatType.HEALING_MULTIPLIER && ch == target) {
			// Only queries about the holder itself are affected; for any other char this provider
			// contributes nothing.
			out.setOverride(this, "FineDustFiber", 0f);
		}
	}

    @Override
    public boolean canNaturalRegen(Hero hero) {
        return target != hero;
    }

    /** 检查某角色是否处于细尘丝缕状态。 */
    public static boolean blocksHealing(Char ch) {
        return ch != null && ch.buff(FineDustFiberBuff.class) != null;
    }

    /**
     * True for a carrier as well as an infected char, unlike blocksHealing, which checks only this
     * debuff.
     */
    public static boolean blocksNaturalRegen(Char ch) {
        return ch != null
                && (ch.buff(FineDustFiberBuff.class) != null
                || ch.buff(DustFiberBuff.class) != null);
    }

    @Override
	public int icon() {
		return 36;
	}

	@Override
	public void tintIcon(Image icon){
		icon.hardlight(0.75f, 0.78f, 0.88f);
	}

	@Override
	public float iconFadePercent() {
		// Fades over five turns: with 2 turns left, (5 - 2) / 5 = 0.6.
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
