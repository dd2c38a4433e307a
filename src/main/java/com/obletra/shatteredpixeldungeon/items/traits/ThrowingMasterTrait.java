/*
 * Makes certain thrown weapons fly back after a short delay. After a throw, handleCircleBack
 * checks for a hero holding the trait and a rotating missile other than HeavyBoomerang. It then
 * appends a MissileCircleBack buff recording the weapon, the landing cell, the hero's cell at
 * throw time, and the depth and branch. The buff counts down only while the game is on that depth
 * and branch. When it runs out, it animates the weapon back to the return cell, where it is picked
 * up, shot at whoever stands there, or dropped.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Bolas;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ForceCube;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.HeavyBoomerang;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Shuriken;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingClub;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingHammer;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingStone;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Tomahawk;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.watabou.noosa.tweeners.AlphaTweener;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

/**
 * 投擲使い（ThrowingMaster）系のトレイト。
 *
 * <p>回転する投擲武器を、投げてから一定ターン後に投げた位置へ戻ってこさせる。
 */
public class ThrowingMasterTrait extends Trait {

	@Override
	public int icon() {
		return 7;
	}

	/**
	 * 回転して戻ってくる投擲武器かどうかを判定する。
	 * （HeavyBoomerang, Shuriken, Bolas, Tomahawk, ThrowingClub, ThrowingHammer,
	 *  ThrowingStone, ForceCube が対象）
	 */
	public static boolean isRotatingMissile(MissileWeapon weapon) {
		// Null gives false; subclasses of the listed types also match, because instanceof is used.
		if (weapon == null) return false;
		return weapon instanceof HeavyBoomerang
				|| weapon instanceof Shuriken
				|| weapon instanceof Bolas
				|| weapon instanceof Tomahawk
				|| weapon instanceof ThrowingClub
				|| weapon instanceof ThrowingHammer
				|| weapon instanceof ThrowingStone
				|| weapon instanceof ForceCube;
	}
	
	/**
	 * 条件を満たす場合、投擲武器が戻ってくるバフを付与する。
	 * 付与した場合は true を返す。
	 */
	public static boolean handleCircleBack(Hero hero, MissileWeapon weapon, int thrownPos) {
		if (hero == null || weapon == null) return false;
		// ブーメランは通常通り一度だけ往復する仕様なので、特別処理は行わない。
		if (weapon instanceof com.obletra.shatteredpixeldungeon.items.weapon.missiles.HeavyBoomerang) {
			// isRotatingMissile still lists this type, so this check must stay before it or
			// boomerangs would gain a second return.
			return false;
		}
		
		// 投擲使いトレイトを持っているかチェック
		if (!hasTrait(hero, com.obletra.shatteredpixeldungeon.items.traits.ThrowingMasterTrait.class)) {
			return false;
		}
		
		// 回転して戻ってくる武器かどうかをチェック（isRotatingMissile メソッドを使用）
		if (!isRotatingMissile(weapon)) {
			return false;
		}
		
		// MissileCircleBack バフを付与
		Buff.append(hero, MissileCircleBack.class).setup(weapon, thrownPos, hero.pos, Dungeon.depth, Dungeon.branch);
		return true;
	}

	/**
	 * 投擲物が戻ってくる効果を管理するバフクラス
	 * 
	 * このクラスは、投擲武器が一定ターン後に投げた位置へ戻ってくる処理を担当する。
	 */
	public static class MissileCircleBack extends Buff {

		private MissileWeapon weapon;
		private int thrownPos;
		private int returnPos;
		/**
		 * Depth and branch let act pause the countdown while the game is on another level.
		 */
		private int returnDepth;
		private int returnBranch;
		/**
		 * Turns left before the return fires; both the constructor and setup start it at 2.
		 */
		private int left;

		private static final String WEAPON = "weapon";
		private static final String THROWN_POS = "thrown_pos";
		private static final String RETURN_POS = "return_pos";
		private static final String RETURN_DEPTH = "return_depth";
		private static final String RETURN_BRANCH = "return_branch";
		private static final String LEFT = "left";

		{
			revivePersists = true;
		}

		public MissileCircleBack() {
			super();
			left = 2;
		}

		// setupメソッド: 戻ってくる投擲武器の情報を設定
		// weapon: 戻ってくる投擲武器
		// thrownPos: 投擲武器を投げた位置
		// returnPos: 武器が戻ってくる位置（ヒーローの現在位置）
		// returnDepth: 武器が戻ってくる階層
		// returnBranch: 武器が戻ってくる分岐
		public void setup(MissileWeapon weapon, int thrownPos, int returnPos, int returnDepth, int returnBranch) {
			// 各種パラメータを設定
			this.weapon = weapon;
			this.thrownPos = thrownPos;
			this.returnPos = returnPos;
			this.returnDepth = returnDepth;
			this.returnBranch = returnBranch;
			// Example: act lowers this to 1 on the first turn on the throw's level and to 0 on the
			// second, which fires the return.
			left = 2; // 2ターン後に処理を実行
		}

		// actメソッド: バフの毎ターン処理を実装
		// 戻ってくる処理のロジックは以下の通り：
		// 1. 投げた階層以外ではカウントダウンせずに待機する
		// 2. カウントダウン（left）が0になると武器を戻す処理を開始
		// 3. 投げたキャラが戻り位置にいるならば、そのキャラに自動的に拾わせる
		// 4. 戻り位置に別のキャラがいる場合は、そのキャラへ投げる
		// 5. それ以外の場合は武器を戻り位置に落とすのみ
		@Override
		public boolean act() {
			// 投げた階層かどうかの判定
			if (returnDepth == Dungeon.depth && returnBranch == Dungeon.branch) {
				// カウントダウン
				left--;
				// Using <= also fires for a restored count that is already zero or negative.
				if (left <= 0) {
					// 戻り位置にいるキャラ
					final Char returnTarget = Actor.findChar(returnPos);
					// 投げたキャラ
					final Char target = this.target;
					// スプライトが存在する場合は演出付きで戻す
					if (Dungeon.hero != null && Dungeon.hero.sprite != null
							&& ((CharSprite) Dungeon.hero.sprite).parent != null) {
						// fx演出を作成
						MissileSprite visual = (MissileSprite) (
								(CharSprite) Dungeon.hero.sprite).parent.recycle(MissileSprite.class);
						// The callback runs when the flight animation ends, after this buff has
						// already detached below, so the weapon is placed later than this act
						// returns.
						visual.reset(thrownPos, returnPos, weapon, new Callback() {
							@Override
							public void call() {
								// 投げたキャラが戻り位置にいるなら、そのキャラに自動的に拾わせる。
								if (returnTarget == target) {
									// A successful pickup gives the hero back one unit of time
									// through spend(-1f); a failed pickup drops the weapon at
									// returnPos.
									if (target instanceof Hero
											&& weapon.doPickUp((Hero) target)) {
										((Hero) target).spend(-1f);
									} else {
										Dungeon.level.drop(weapon, returnPos).sprite.drop();
									}
								} else if (returnTarget != null && target instanceof Hero) {
									// 戻り位置に別のキャラがいる場合は、そのキャラへ投げる。
									if (((Hero) target).shoot(returnTarget, weapon)) {
										weapon.consumeDurability();
									}
									// A weapon whose durability the shot used up is not dropped.
									if (weapon.durabilityLeft() > 0)
										Dungeon.level.drop(weapon, returnPos).sprite.drop();
								} else {
									Dungeon.level.drop(weapon, returnPos).sprite.drop();
								}
								// Pairs with act returning false once the animation has started.
								MissileCircleBack.this.next();
							}
						});
						// Starts invisible and fades in over the flight; trueDistance 10 gives a
						// 0.5-second fade and flight.
						visual.alpha(0);
						// 戻り速度は、移動距離から計算する（約20タイル / 秒）。
						float duration = Dungeon.level.trueDistance(thrownPos, returnPos) / 20f;
						((CharSprite) this.target.sprite).parent.add(new com.watabou.noosa.tweeners.AlphaTweener(
								visual, 1, duration));
					} else {
						// Without a hero sprite in a parent group no animation runs: the weapon is
						// dropped at once and act returns true.
						Dungeon.level.drop(weapon, returnPos).sprite.drop();
						detach();
						return true;
					}
					detach();
					return false;
				}
			}
			// Reached on every turn the countdown has not finished, including turns on another
			// depth or branch, where left is unchanged.
			spend(1);
			return true;
		}

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put(WEAPON, weapon);
			bundle.put(THROWN_POS, thrownPos);
			bundle.put(RETURN_POS, returnPos);
			bundle.put(RETURN_DEPTH, returnDepth);
			bundle.put(RETURN_BRANCH, returnBranch);
			bundle.put(LEFT, left);
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			weapon = (MissileWeapon) bundle.get(WEAPON);
			thrownPos = bundle.getInt(THROWN_POS);
			returnPos = bundle.getInt(RETURN_POS);
			returnDepth = bundle.getInt(RETURN_DEPTH);
			// Bundles without a branch key fall back to branch 0.
			returnBranch = bundle.contains(RETURN_BRANCH) ? bundle.getInt(RETURN_BRANCH) : 0;
			left = bundle.getInt(LEFT);
		}
	}
}
