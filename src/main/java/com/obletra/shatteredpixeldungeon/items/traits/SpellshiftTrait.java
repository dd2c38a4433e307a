/*
 * Speeds up alternating between different wands. Each zap goes through modifyWandZapTime, which
 * compares the wand's class with the previously recorded one. Switching to a different class while
 * a SpellshiftBuff is still on the hero halves the zap time and marks the hero as shifted. The
 * trait and its buff each keep a copy of the shifted flag and wand name: the trait's copy drives
 * the switch test and description, the buff's drives icon, tint and text. When the buff acts at
 * the end of its window it clears the trait's record, and disabling or removing the trait clears
 * both.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class SpellshiftTrait extends Trait implements WandHook {

	/**
	 * Compared by fully qualified class name, so two wands of the same type count as the same wand
	 * whatever their level or instance.
	 */
	private String lastWandClassName = null; // 最後に使用した杖のクラスを記録
	private String lastWandName = null; // 最後に使用した杖の名前を記録
	private boolean isTransformed = false; // 現在変身しているかどうか

	private static final String LAST_WAND = "last_wand_class";
	private static final String LAST_WAND_NAME = "last_wand_name";
	private static final String IS_TRANSFORMED = "is_transformed";

	@Override
	public String traitDesc() {
		String status;
		if (lastWandClassName == null) {
			status = Messages.get(this, "status_inactive");
		} else {
			if (lastWandName != null) {
				if (isTransformed) {
					status = Messages.get(this, "status_shifted_wand", lastWandName);
				} else {
					status = Messages.get(this, "status_primed_wand", lastWandName);
				}
			} else {
				status = Messages.get(this, isTransformed ? "status_shifted" : "status_primed");
			}
		}
		return Messages.get(this, "desc", status);
	}

	@Override
	public int icon() {
		return 0;
	}

	/**
	 * 杖使用速度を変更（瞬間持ち替え検出）
	 */
	@Override
	public float modifyWandZapTime(Hero hero, Wand wand, float currentZapTime) {
		if (!isActive() || wand == null || hero == null) {
			return currentZapTime;
		}

		String currentClassName = wand.getClass().getName();
		SpellshiftBuff buff = hero.buff(SpellshiftBuff.class);
		// Both a live buff and a recorded class are needed; once the buff has expired the record
		// is reset, so the next zap counts as a first use.
		boolean hasPreviousWand = buff != null && lastWandClassName != null;

		// 直前の杖と異なる杖を使用した場合（瞬間持ち替え発動）
		if (hasPreviousWand && !lastWandClassName.equals(currentClassName)) {
			// ZapTime（持ち替え速度）を50%短縮
			currentZapTime *= 0.5f;
			// Example: a zap time of 1 becomes 0.5, and the buff is then refreshed for 3 + 0.5 =
			// 3.5 turns.
			isTransformed = true;

			// ポップアップ表示
			pop(hero);
		} else {
			// 同じ杖を使用したか、初回使用の場合は通常の持ち替え速度
			isTransformed = false;
		}

		// 使用した杖のクラスと名前を記録
		lastWandClassName = currentClassName;
		lastWandName = wand.name(); // 現在の杖の名前を記録

		// ヒロインに持ち替え時間管理バフを付与/更新
		if (buff == null) {
			// A new buff is created only on the first zap or after the previous one expired or was
			// detached.
			buff = Buff.affect(hero, SpellshiftBuff.class);
		}

		if (buff != null) {
			// 変身状態と杖の名前を記録
			buff.refresh(3 + currentZapTime, isTransformed, lastWandName);

			// バフアイコンを更新
			BuffIndicator.refreshHero();
		}

		return currentZapTime;
	}

	/**
	 * 杖の瞬間持ち替え記録をリセット（バフの時間切れ、トレイトの削除や無効化時に呼び出す）
	 */
	public void resetShift() {
		// Leaves any SpellshiftBuff attached; callers that want it gone detach it themselves.
		lastWandClassName = null;
		lastWandName = null;
		isTransformed = false;
	}

	/**
	 * トレイトが装備から外された時に呼び出される
	 */
	@Override
	public void onTraitRemoved(Hero hero) {
		// トレイトが削除された時、記録をリセット
		resetShift();
		// ヒロインからもバフを削除
		if (hero != null) {
			// Detaching also stops the buff's later act from running.
			SpellshiftBuff buff = hero.buff(SpellshiftBuff.class);
			if (buff != null) {
				buff.detach();
			}
		}
	}

	/**
	 * トレイトの有効/無効状態を設定
	 */
	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		// 無効化された場合は記録をリセット
		if (!active) {
			resetShift();
			// ヒロインからもバフを削除
			if (Dungeon.hero != null) {
				// Dungeon.hero is used because this method gets no hero argument; with no hero,
				// only the record is cleared.
				SpellshiftBuff buff = Dungeon.hero.buff(SpellshiftBuff.class);
				if (buff != null) {
					buff.detach();
				}
			}
		}
	}

	// シリアライズ関連
	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		// Null fields are left out of the bundle, and restoreFromBundle maps a missing key back to
		// null.
		if (lastWandClassName != null) {
			bundle.put(LAST_WAND, lastWandClassName); // 最後に使用した杖のクラスを保存
		}
		if (lastWandName != null) {
			bundle.put(LAST_WAND_NAME, lastWandName); // 最後に使用した杖の名前を保存
		}
		bundle.put(IS_TRANSFORMED, isTransformed); // 変身状態を保存
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		if (bundle.contains(LAST_WAND)) {
			lastWandClassName = bundle.getString(LAST_WAND); // 最後に使用した杖のクラスを復元
		} else {
			lastWandClassName = null;
		}
		if (bundle.contains(LAST_WAND_NAME)) {
			lastWandName = bundle.getString(LAST_WAND_NAME); // 最後に使用した杖の名前を復元
		} else {
			lastWandName = null;
		}
		isTransformed = bundle.getBoolean(IS_TRANSFORMED); // 変身状態を復元
	}

	/**
	 * 杖の瞬間持ち替え時間を記録するバフ
	 */
	public static class SpellshiftBuff extends Buff {

		/**
		 * Only scales the icon fade; the real lifetime is what refresh spends, 3 plus the zap
		 * time, so the fade stays at 0 for the first part of a longer window.
		 */
		private static final float DURATION = 3f;
		public boolean isTransformed = false; // 変身状態を記録
		public String lastWandName = null; // 最後に使用した杖の名前を記録

		private static final String BUFF_TRANSFORMED = "buff_transformed";
		private static final String BUFF_WAND_NAME = "buff_wand_name";

		{
			type = buffType.POSITIVE; // アイコンが表示されるようにPOSITIVEに
			announced = false;
			revivePersists = true;
		}

		public SpellshiftBuff() {
			super();
		}

		/**
		 * timeToNow moves the buff's clock to the current time before spend, so each refresh
		 * restarts the window from now instead of adding to what was left.
		 */
		public void refresh(float duration, boolean transformed, String wandName) {
			// 持ち替え時間を更新
			isTransformed = transformed; // 変身状態を記録
			lastWandName = wandName; // 杖の名前を記録
			timeToNow();
			spend(duration);
		}

		/**
		 * ハードライト色を取得（変身状態に応じて色を変える）
		 */
		public int getHardlightColor() {
			// 変身状態に応じて色を変える
			if (isTransformed) {
				// 変身時は黄色/オレンジ色
				return 0xFFD700; // 黄色
			} else {
				// 通常時は明るい青色
				return 0x00E5FF; // 明るいシアン色
			}
		}

		@Override
		public int icon() {
			return 1;
		}

		@Override
		public void tintIcon(Image icon) {
			// traits.pngシートのフィルムアイコン（フレーム0）を使用
			icon.texture("fpd/png/traits.png");
			icon.frame(TraitsSpriteSheet.getFilm().get(0));
			// Small icons are scaled to 7/16 of the frame; large BuffIcon instances keep the full
			// frame.
			if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
				icon.scale.set(7f / 16f);
			}
			icon.hardlight(getHardlightColor());
		}

		@Override
		public float iconFadePercent() {
			// 持ち替え時間の進行度を表示（0の時が満タン、時間(DURATION)経過で消滅するように逆転）
			float remaining = Math.max(0, cooldown());
			// Example: with 1.5 turns left, (3 - 1.5) / 3 = 0.5. Right after a 3.5-turn refresh
			// the raw value is negative and clamps to 0.
			return Math.max(0, Math.min(1, (DURATION - remaining) / DURATION));
		}

		@Override
		public String iconTextDisplay() {
			// 残り持ち替え時間（ターン数）を表示
			int displayTime = (int) Math.ceil(cooldown());
			// Rounded up and floored at 1, so the counter never shows 0 while the buff is
			// attached; 0.4 turns left shows 1.
			if (displayTime < 1)
				displayTime = 1;
			return Integer.toString(displayTime);
		}

		@Override
		public int iconTextColor() {
			return getHardlightColor(); // テキスト色もハードライト色に合わせる
		}

		@Override
		public String name() {
			return Messages.get(this, isTransformed ? "name_shifted" : "name_primed");
		}

		@Override
		public String desc() {
			int turns = (int) Math.ceil(cooldown());
			if (turns < 1)
				turns = 1;
			String wandNameDisplay = lastWandName != null ? lastWandName : Messages.get(this, "wand_unknown");
			return Messages.get(this, isTransformed ? "desc_shifted" : "desc_primed", wandNameDisplay, turns);
		}

		@Override
		public boolean act() {
			// 持ち替え時間が経過したらバフを削除し、トレイトの記録もリセット
			if (target instanceof Hero) {
				Hero hero = (Hero) target;
				// ヒロインが所持しているトレイトを取得してリセット
				SpellshiftTrait trait = Trait.getTrait(hero, SpellshiftTrait.class);
				// If the hero no longer holds the trait, only the buff is removed.
				if (trait != null) {
					trait.resetShift();
				}
			}
			detach();
			return true;
		}

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put(BUFF_TRANSFORMED, isTransformed);
			if (lastWandName != null) {
				bundle.put(BUFF_WAND_NAME, lastWandName);
			}
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			isTransformed = bundle.getBoolean(BUFF_TRANSFORMED);
			// Without the key, the name keeps its default null.
			if (bundle.contains(BUFF_WAND_NAME)) {
				lastWandName = bundle.getString(BUFF_WAND_NAME);
			}
		}
	}
}
