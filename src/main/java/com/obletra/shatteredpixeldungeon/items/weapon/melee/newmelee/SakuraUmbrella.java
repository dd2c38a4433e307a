/*
 * Implements a tier-3 umbrella whose closed hits build charge. While closed, its umbrella action
 * opens it and spends charge on a petal volley at the nearest visible mob. Opening knocks the hero
 * back one cell and throws the target up to three cells away from the hero, then fires one petal
 * per 20 charge, each dealing damage scaled by depth. The shared isOpen field also switches the
 * reported damage type and element, and using the action again while open simply closes the
 * umbrella.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.SakuraMissile;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class SakuraUmbrella extends UmbrellaWeapon {

	@Override
	protected int getOpenImage() {
		return NewColdWeapons.SAKURA_UMBRELLA_OPEN;
	}

	@Override
	protected int getClosedImage() {
		return NewColdWeapons.SAKURA_UMBRELLA_CLOSED;
	}

	{
		image = NewColdWeapons.SAKURA_UMBRELLA_CLOSED;
		tier = 3; // T3武器
	}

	/**
	 * Rolls 10-20 regardless of owner or upgrade level.
	 */
	@Override
	public int damageRoll(Char owner) {
		// 固定 10~20 的随机伤害
		return Random.NormalIntRange(10, 20);
	}

	@Override
	public String getDamageType() {
		// 撑开状态：技能，无攻击属性
		// 收伞状态：斩击
		return isOpen ? "NONE_TYPE" : "SLASH_TYPE";
	}

	@Override
	public String getElement() {
		// 撑开状态：高能物理
		// 收伞状态：物理
		return isOpen ? "HIGH_ENERGY_ELEMENT" : "PHYSICAL_ELEMENT";
	}

	@Override
	public int proc(Char attacker, Char defender, int damage) {
		// Charge grows by the damage passed in, not by super.proc's result, and only while closed.
		// It is capped at 100, enough for five petals.
		int r = super.proc(attacker, defender, damage);
		if (!isOpen) {
			charge += damage;
			if (charge > 100) charge = 100; // 上限100
		}
		return r;
	}

	@Override
	public void onUmbrellaAction(Hero hero) {
		if (!isOpen) {
			// 1. 开伞发射花瓣 (选取视野内最近的敌人)
			Char closest = null;
			int minDist = Integer.MAX_VALUE;
			// Any mob in the hero's view is a candidate, with no alignment filter; on ties the
			// first mob found is kept.
			for (com.obletra.shatteredpixeldungeon.actors.mobs.Mob mob : Dungeon.level.mobs) {
				if (Dungeon.level.heroFOV[mob.pos]) {
					int dist = Dungeon.level.distance(hero.pos, mob.pos);
					if (dist < minDist) {
						minDist = dist;
						closest = mob;
					}
				}
			}

			if (closest == null) {
				GLog.i(Messages.get(this, "no_target"));
				return;
			}

			// One petal per full 20 charge: 45 charge gives 2 petals, and under 20 refuses the
			// action without spending a turn.
			int petals = charge / 20;

			if (petals <= 0) {
				GLog.i(Messages.get(this, "low_charge"));
				return;
			}

			isOpen = true;
			Splash.at(hero.sprite.center(), 0xFF66B2, 8); // 粉色爆发

			com.obletra.shatteredpixeldungeon.items.Item.updateQuickslot();
			if (hero.belongings.weapon == this) {
				((HeroSprite) hero.sprite).updateArmor();
			}
			hero.spend(hero.attackDelay());
			hero.sprite.operate(hero.pos);
			hero.busy();

			// 开伞后坐力：英雄向远离目标的方向后退一格
			Ballistica pullTraj = new Ballistica(closest.pos, hero.pos, Ballistica.PROJECTILE);
			// The recoil cell is the one just past the hero on the line from the target; if the
			// line ends at the hero, there is no knockback.
			if (pullTraj.path.size() > pullTraj.dist + 1) {
				Ballistica heroExtended = new Ballistica(hero.pos, pullTraj.path.get(pullTraj.dist + 1), Ballistica.PROJECTILE);
				WandOfBlastWave.throwChar(hero, heroExtended, 1, false, false, this);
			}

			// Only whole 20s are spent, so 45 charge leaves 5.
			charge %= 20; // 消耗蓄能

			int dmg = Dungeon.depth / 5; // 10层2点伤害，30层6点
			// Depths below 5 would give 0, so damage is floored at 1.
			if (dmg < 1) dmg = 1;

			final int dmgPerPetal = dmg;
			final int petalsToFire = petals;
			final Char targetEnemy = closest;

			Callback firePetalsCallback = new Callback() {
				@Override
				public void call() {
					// 安全验证
					if (!targetEnemy.isAlive()) {
						return;
					}
					// 朝敌人发射花瓣
					for (int i = 0; i < petalsToFire; i++) {
						firePetal(hero, targetEnemy, dmgPerPetal);
					}
				}
			};

			// 将目标向远离英雄的方向击飞
			Ballistica pushTraj = new Ballistica(hero.pos, closest.pos, Ballistica.PROJECTILE);
			// The target is thrown up to three cells along the line from the hero, and the volley
			// callback is handed to the throw; when nothing lies past the target, the petals fire
			// at once.
			if (pushTraj.path.size() > pushTraj.dist + 1) {
				Ballistica extended = new Ballistica(closest.pos, pushTraj.path.get(pushTraj.dist + 1), Ballistica.PROJECTILE);
				WandOfBlastWave.throwChar(closest, extended, 3, false, true, this, firePetalsCallback);
			} else {
				// 无法击飞时直接发射
				firePetalsCallback.call();
			}

		} else {
			// 收伞 (再次使用主动释放切换)
			isOpen = false;
			com.obletra.shatteredpixeldungeon.items.Item.updateQuickslot();
			if (hero.belongings.weapon == this) {
				((HeroSprite) hero.sprite).updateArmor();
			}
			// Closing costs one attack delay and ends the turn at once, whereas opening only marks
			// the hero busy.
			hero.spendAndNext(hero.attackDelay());
			hero.sprite.operate(hero.pos);
		}
	}

	private void firePetal(Hero hero, Char enemy, int damage) {
		// 有可用的显示层时发射花瓣飞弹，命中后结算伤害；否则直接结算
		if (((CharSprite) hero.sprite).parent != null) {
			SakuraMissile.fire(((CharSprite) hero.sprite).parent, hero.sprite.center(), enemy.sprite.center(), new Callback() {
				@Override
				public void call() {
					enemy.damage(damage, hero);
					Splash.at(enemy.sprite.center(), 0xFF66B2, 2); // 命中爆发特效
				}
			});
		} else {
			enemy.damage(damage, hero);
		}
	}
}
