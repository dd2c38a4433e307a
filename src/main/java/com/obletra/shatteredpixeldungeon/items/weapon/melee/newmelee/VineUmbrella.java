/*
 * Implements a tier-3 umbrella whose kills while closed add random charge. While closed, its
 * action opens it and summons corrupted vines beside the hero, one per 30 charge. While open, each
 * damage roll may switch the reported damage type to pierce, so damageRoll must run before
 * getDamageType for the type to match the hit. Using the action while open closes the umbrella
 * again.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Corruption;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Vine;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class VineUmbrella extends UmbrellaWeapon {

	@Override
	protected int getOpenImage() {
		return NewColdWeapons.VINE_UMBRELLA_OPEN;
	}

	@Override
	protected int getClosedImage() {
		return NewColdWeapons.VINE_UMBRELLA_CLOSED;
	}

	{
		image = NewColdWeapons.VINE_UMBRELLA_CLOSED;
		tier = 3; // T3武器
	}

	public VineUmbrella() {
		super();
		// Starts as blunt so getDamageType has a value before any roll.
		currentVineDamageType = "BLUNT_TYPE"; // default
	}
	
	private String currentVineDamageType;

	@Override
	public int damageRoll(Char owner) {
		// 撑开时约 1/3 概率为穿刺，否则为打击；收起时固定为打击
		if (isOpen) {
			// About one open roll in three becomes pierce.
			if (Random.Float() < 0.33f) {
				currentVineDamageType = "PIERCE_TYPE";
			} else {
				currentVineDamageType = "BLUNT_TYPE";
			}
		} else {
			currentVineDamageType = "BLUNT_TYPE";
		}
		// 固定 10~20 的随机伤害
		return Random.NormalIntRange(10, 20);
	}

	@Override
	public String getDamageType() {
		// 撑开时使用本次伤害掷骰决定的类型
		return isOpen ? currentVineDamageType : "BLUNT_TYPE";
	}

	@Override
	public int proc(Char attacker, Char defender, int damage) {
		int r = super.proc(attacker, defender, damage);
		// A kill counts when the final damage reaches the target's remaining HP; each kill adds
		// 1-10 charge with no upper limit.
		if (!isOpen && defender != null && r >= defender.HP) {  // 打死敌人
			int gained = Random.NormalIntRange(1, 10);
			charge += gained;
			GLog.i(Messages.get(this, "charge_gain", gained));
		}
		return r;
	}

	@Override
	public void onUmbrellaAction(Hero hero) {
		if (!isOpen) {
			// 1. 开伞生成藤蔓
			int numTentacles = charge / 30;
			
			// One vine per full 30 charge: 75 charge gives 2, and under 30 refuses the action
			// without spending a turn.
			if (numTentacles <= 0) {
				GLog.i(Messages.get(this, "low_charge"));
				return;
			}

			ArrayList<Integer> validPositions = new ArrayList<>();
			for (int i : PathFinder.NEIGHBOURS8) {
				int pos = hero.pos + i;
				// A cell qualifies if it is passable, empty and not a pit; with no such neighbour,
				// nothing is spent.
				if (Dungeon.level.passable[pos] && Actor.findChar(pos) == null && !Dungeon.level.pit[pos]) {
					validPositions.add(pos);
				}
			}

			if (validPositions.isEmpty()) {
				GLog.w(Messages.get(this, "no_space"));
				return;
			}

			isOpen = true;
			Item.updateQuickslot();
			if (hero.belongings.weapon == this) {
				((HeroSprite) hero.sprite).updateArmor();
			}

			// Charge drops to its remainder even if fewer cells than vines are free: 95 charge
			// with two free cells spawns 2 vines and leaves 5.
			charge %= 30; // 消耗蓄能
			hero.spendAndNext(hero.attackDelay());
			hero.sprite.operate(hero.pos);

			// Sort positions by the closest distance to any visible enemy in the fov
			final ArrayList<Char> visibleEnemies = new ArrayList<>();
			for (Char enemy : Dungeon.level.mobs) {
				if (Dungeon.level.heroFOV[enemy.pos] && enemy.alignment == Char.Alignment.ENEMY) {
					visibleEnemies.add(enemy);
				}
			}

			// Cells nearest to any visible enemy come first. With no visible enemy, every key is
			// MAX_VALUE and the stable sort keeps the neighbour order.
			java.util.Collections.sort(validPositions, new java.util.Comparator<Integer>() {
				@Override
				public int compare(Integer p1, Integer p2) {
					int minD1 = Integer.MAX_VALUE;
					int minD2 = Integer.MAX_VALUE;
					for (Char e : visibleEnemies) {
						int d1 = Dungeon.level.distance(p1, e.pos);
						if (d1 < minD1) minD1 = d1;
						int d2 = Dungeon.level.distance(p2, e.pos);
						if (d2 < minD2) minD2 = d2;
					}
					return Integer.compare(minD1, minD2);
				}
			});

			int spawned = 0;
			for (int i = 0; i < Math.min(numTentacles, validPositions.size()); i++) {
				int spawnPos = validPositions.get(i);
				Vine tentacle = new Vine();
				// The position is set before the vine is added to the scene and its cell is
				// occupied.
				tentacle.pos = spawnPos;
				GameScene.add(tentacle);
				Dungeon.level.occupyCell(tentacle);
				// The Corruption buff puts each summoned vine on the hero's side, and reveal makes
				// it visible at once.
				Buff.affect(tentacle, Corruption.class);
				tentacle.reveal();
				spawned++;
			}
			if (spawned > 0) {
				GLog.p(Messages.get(this, "summoned", spawned));
			}

		} else {
			// 2. 收伞
			isOpen = false;
			Item.updateQuickslot();
			if (hero.belongings.weapon == this) {
				((HeroSprite) hero.sprite).updateArmor();
			}
			hero.spendAndNext(hero.attackDelay());
			hero.sprite.operate(hero.pos);
		}
	}
}
