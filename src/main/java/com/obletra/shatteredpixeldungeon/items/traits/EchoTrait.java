/*
 * Counts wand casts and, after six, arms an echo so the next cast repeats once and costs only one
 * charge. The trait holds the state (wandHits, echoReady, justEchoed). EchoBuff holds none and
 * reads it back through Trait.getTrait to draw a coloured, fading counter icon. For an echo,
 * modifyWandChargesPerCast caps the cost at 1, onWandEcho reports readiness, and onAfterWandEcho
 * clears the charge and sets justEchoed. The next onWandCast then consumes that flag instead of
 * counting. Several hooks call updateBuff to re-create the buff if it has gone missing.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

/**
 * Echo — 振弦共鸣（功能性性状）
 *
 * 目前实现：每 6 次使用法杖后，下一次使用法杖会打出两道。
 */
public class EchoTrait extends Trait implements MovementHook, WandHook {

	/**
	 * Counts up toward 6; reaching 6 resets it to 0 and arms the echo, so it sits in 0..5 between
	 * counted casts.
	 */
	private int wandHits = 0;          // 自上次回声以来的释放次数
	/** 下一次释放是否为回声额外释放 */
	private boolean echoReady = false;
	/**
	 * Left out of storeInBundle, so after a load it starts as false.
	 */
	private transient boolean justEchoed = false;

	/**
	 * These keys are read back in restoreFromBundle, so renaming one loses that value from
	 * existing saves.
	 */
	private static final String WAND_HITS  = "wand_hits";
    private static final String ECHO_READY = "echo_ready";

	@Override
	public int icon() {
		return 13;
	}

	@Override
	public String traitDesc() {
		String status = echoReady
				? Messages.get(this, "status_ready")
				: Messages.get(this, "status_charging", wandHits);
		return Messages.get(this, "desc", status);
	}

  /**
   * 更新"功能性性状 - 回声"性状提供的buff状态
   */
	public void updateBuff(Hero hero) {
		if (hero == null) return;
		// When active, attaches EchoBuff if it is missing and refreshes the buff bar so the colour
		// and count redraw; when inactive, detaches any existing buff.
		if (isActive()) {
			EchoBuff buff = hero.buff(EchoBuff.class);
			if (buff == null) {
				Buff.affect(hero, EchoBuff.class);
			}
			BuffIndicator.refreshHero();
		} else {
			EchoBuff buff = hero.buff(EchoBuff.class);
			if (buff != null) {
				buff.detach();
			}
		}
	}

    @Override
    public void onTraitAdded(Hero hero) {
        updateBuff(hero);
    }

    @Override
    public void onTraitRemoved(Hero hero) {
        if (hero == null) return;
        EchoBuff buff = hero.buff(EchoBuff.class);
        if (buff != null) {
            buff.detach();
        }
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // setActive receives no hero, so the buff is synced against Dungeon.hero when one exists.
        if (Dungeon.hero != null) updateBuff(Dungeon.hero);
    }

    @Override
    public boolean onStep(Hero hero) {
        if (hero != null && isActive()) {
            // buff 丢失时补上
            if (hero.buff(EchoBuff.class) == null) updateBuff(hero);
        }
        return false;
    }

    @Override
    public void onWandCast(Hero hero, Wand wand) {
        // The cast right after an echo is skipped, so the echo is not counted toward the next
        // cycle.
        if (justEchoed) {
            justEchoed = false;
            return;
        }

		// While armed, casts do not advance the counter, which stays at 0 until the echo fires.
		if (!echoReady) {
			wandHits++;
			// On the sixth counted cast, wandHits goes from 5 to 6, is reset to 0, and echoReady
			// becomes true.
			if (wandHits >= 6) {
				wandHits = 0;
				echoReady = true;
			}
            updateBuff(hero);
		}
	}

    @Override
    public int modifyWandChargesPerCast(Hero hero, Wand wand, int currentCharges) {
        if (hero != null && hero.buff(EchoBuff.class) == null) {
            updateBuff(hero);
        }
        // Overrides the wand's normal cost both while armed and on the echo cast; for example, a
        // cost of 3 becomes 1.
        if (echoReady || justEchoed) return 1;
        return currentCharges;
    }

    @Override
    public boolean onWandEcho(Hero hero, Wand wand, Ballistica shot) {
        // True only while an echo is armed.
        return echoReady;
    }

	@Override
	public void onAfterWandEcho(Hero hero, Wand wand, Ballistica shot) {
		// Resets the cycle and sets justEchoed so the following onWandCast is skipped.
		if (echoReady) {
			echoReady    = false;
			wandHits     = 0;
			justEchoed   = true;
			pop(hero);
            updateBuff(hero);
		}
	}

	// ================================================================
	// Save
	// ================================================================

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(WAND_HITS,  wandHits);
		bundle.put(ECHO_READY, echoReady);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
        wandHits = bundle.getInt(WAND_HITS);
        echoReady = bundle.getBoolean(ECHO_READY);
        // The buff is re-synced with the restored state when a hero is present.
        if (Dungeon.hero != null) updateBuff(Dungeon.hero);
	}

	/**
	 * Shows the trait's progress on the buff bar; every display method looks up the hero's
	 * EchoTrait on each call.
	 */
	public static class EchoBuff extends Buff {
		{
			type = buffType.POSITIVE;
            // Not announced on gain, and kept through revival.
            announced = false;
            revivePersists = true;
		}

		@Override
		public int icon() {
			return 1;
		}

        @Override
		public void tintIcon(Image icon) {
			icon.texture("fpd/png/traits.png");
			// Uses frame 13 of the traits sheet, the same index as EchoTrait.icon(), scaled to
			// 7/16 for the small bar icon.
			icon.frame(TraitsSpriteSheet.getFilm().get(13));
			if (icon instanceof BuffIcon && !((BuffIcon)icon).isLarge()) {
				icon.scale.set(7f / 16f);
			}
			icon.hardlight(getHardlightColor());
		}

        public int getHardlightColor() {
            // Grey 0x4E555C without a trait, gold when ready, otherwise a linear blend from grey
            // toward cyan.
            EchoTrait trait = (target instanceof Hero) ? Trait.getTrait((Hero) target, EchoTrait.class) : null;
            if (trait == null) return 0x4E555C;

            if (trait.echoReady) return 0xFFD700; // 金黄色，表示准备就绪

            // 灰色到青色的渐变
            float t = Math.min(5, Math.max(0, trait.wandHits)) / 5f;
            // 基色: 4E555C (R:78, G:85, B:92)
            // 终点色: 00E5FF (R:0, G:229, B:255)
            int r = (int)(78 + t * (0 - 78));
            // Example: wandHits 3 gives t = 0.6, so r = 31, g = 171 and b = 189, which is
            // 0x1FABBD. t is clamped at 5, so the colour peaks at five hits.
            int g = (int)(85 + t * (229 - 85));
            int b = (int)(92 + t * (255 - 92));
            return (r << 16) | (g << 8) | b;
        }

		@Override
		public float iconFadePercent() {
			EchoTrait trait = (target instanceof Hero) ? Trait.getTrait((Hero) target, EchoTrait.class) : null;
			if (trait != null && !trait.echoReady) {
				// wandHits 0 gives 1.0 and wandHits 4 gives about 0.33; when ready, or when there
				// is no trait, the value is 0.
				return (6f - trait.wandHits) / 6f;
			}
			return 0;
		}

		@Override
		public String iconTextDisplay() {
			EchoTrait trait = (target instanceof Hero) ? Trait.getTrait((Hero) target, EchoTrait.class) : null;
			if (trait != null && !trait.echoReady) {
				// Shows casts left, so wandHits 2 displays "4"; when ready, the text is empty.
				return Integer.toString(6 - trait.wandHits);
			}
			return "";
		}

		@Override
		public int iconTextColor() {
			return getHardlightColor();
		}

		@Override
		public String desc() {
			EchoTrait trait = (target instanceof Hero) ? Trait.getTrait((Hero) target, EchoTrait.class) : null;
			boolean ready = (trait != null && trait.echoReady);
			int hits = (trait != null) ? trait.wandHits : 0;
			// remaining is 6 - hits while charging and 0 when ready.
			int remaining = ready ? 0 : (6 - hits);
			if (ready) {
				return Messages.get(this, "desc_ready");
			} else {
				return Messages.get(this, "desc_charging", hits, remaining);
			}
		}

		@Override
		public boolean act() {
			// 如果英雄已经不再拥有该性状（或被禁用），自动移除 Buff
			if (target instanceof Hero) {
				EchoTrait trait = Trait.getTrait((Hero) target, EchoTrait.class);
				// Detaches itself once the hero no longer holds an active EchoTrait; otherwise it
				// waits one tick and checks again.
				if (trait == null || !trait.isActive()) {
					detach();
					return true;
				}
			}
			spend(TICK);
			return true;
		}
	}
}
