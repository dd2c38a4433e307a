/*
 * Defines a tier-4 whip that picks blunt or slash handling on each hit according to distance, and
 * carries a single pending kill bonus from one hit to the next. A kill raises the bonus flag,
 * whether it comes through onHeroKill or through proc finding that the hit's damage is at least
 * the target's remaining HP. The next hit spends the flag for a level-scaled chance to plant a
 * weighted random seed at or beside the target. The flag drives the item glow and is saved with
 * the item; proc, onHeroKill, glowing and the bundle methods all share it. The duelist ability
 * strikes every visible enemy the hero can attack in one action.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Blunt;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.WhipType;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Blindweed;
import com.obletra.shatteredpixeldungeon.plants.Earthroot;
import com.obletra.shatteredpixeldungeon.plants.Fadeleaf;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.plants.Icecap;
import com.obletra.shatteredpixeldungeon.plants.Mageroyal;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.plants.Sorrowmoss;
import com.obletra.shatteredpixeldungeon.plants.Starflower;
import com.obletra.shatteredpixeldungeon.plants.Stormvine;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;
import com.obletra.shatteredpixeldungeon.plants.Swiftthistle;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * 再生鞭 (Regrowth Whip)
 * - 距离不小于触及范围时命中为钝击，否则为斩击；
 * - 击杀后获得击杀奖励，下一次命中有几率在目标处长出随机植物。
 */
public class RegrowthWhip extends MeleeWeapon implements CustomItemTexture, CombatHook {

	{
		image = NewColdWeapons.REGROWTH_WHIP;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1.1f;

		DLY = 1f;
		tier = 4;          // T4 武器
		// A reach of 3 feeds reachFactor, which proc compares against the distance to choose the
		// blunt or slash branch.
		RCH = 3;           // 鞭类武器触及范围
		addWeaponType(new WhipType());
		// This id matches the default of currentDamageType, so both agree before the first hit.
		setDamageTypeId("SLASH_TYPE");
	}

	@Override
	public Object itemTexture() {
		return "fpd/png/new_melee_weapons.png";
	}

	@Override
	public com.watabou.noosa.TextureFilm itemFilm() {
		return NewColdWeapons.film;
	}

	/** 再生鞭专用种子池（不含 Dreamweed/Worldroot） */
	private static final Class<?>[] SEED_CLASSES = {
			Sungrass.Seed.class,      // 日光仙掌草
			Fadeleaf.Seed.class,      // 明光索草
			Icecap.Seed.class,        // 冰蓝花
			Firebloom.Seed.class,     // 火焰花
			Sorrowmoss.Seed.class,    // 悲叹草
			Swiftthistle.Seed.class,  // 守望蓟
			Blindweed.Seed.class,     // 盲目草
			Stormvine.Seed.class,     // 暴风藤
			Earthroot.Seed.class,     // 大地苔
			Mageroyal.Seed.class,     // 魔法菇
			Starflower.Seed.class,    // 星光花
	};

	/** 各种子权重：Sungrass 2/3、Starflower 1、其余 2 */
	private static final float[] SEED_WEIGHTS = {
			2f/3f, 2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f, 1f
	};

	/** 按权重随机抽取一种种子，返回新建的种子实例 */
	public static Plant.Seed randomWhipSeed() {
		// SEED_WEIGHTS is indexed in parallel with SEED_CLASSES, so both arrays must keep the same
		// order and length 11. The weights sum to about 19.67, which gives each weight-2 seed
		// about 10.2%, Starflower about 5.1% and Sungrass about 3.4%.
		int index = Random.chances(SEED_WEIGHTS);
		// An index outside the pool falls back to the generator's default seed pick, so a seed is
		// still produced.
		if (index < 0 || index >= SEED_CLASSES.length) {
			return (Plant.Seed) Generator.randomUsingDefaults(Generator.Category.SEED);
		}
		// Each call builds a fresh seed instance by reflection from the chosen class.
		return (Plant.Seed) Reflection.newInstance(SEED_CLASSES[index]);
	}


	@Override
	public int min(int lvl) {
		// Base damage is 3-15 at level 0; each level adds 1 to min and 3 to max, so level 3 gives
		// 6-24.
		return 3 + lvl;
	}

	@Override
	public int max(int lvl) {
		return 15 + lvl * 3;
	}

	@Override
	public String getDamageType() {
		// Reports the type chosen by the most recent hit, so between hits it reflects the last
		// distance case rather than a fixed value.
		return currentDamageType;
	}

	private String currentDamageType = "SLASH_TYPE";

	// 状态效果标志
	private boolean hasKillBonus = false;   // 击杀奖励

	// 状态光效颜色（青绿色）
	private static final ItemSprite.Glowing VITALITY_GLOW = new ItemSprite.Glowing(0x34D399, 0.8f);

	private static final String VITALITY = "vitality";
	private static final String KILL_BONUS = "kill_bonus";

	@Override
	public ItemSprite.Glowing glowing() {
		// The glow stays on exactly while a kill bonus is waiting to be spent.
		if (hasKillBonus) {
			return VITALITY_GLOW;
		}
		return super.glowing();
	}

	@Override
	public void onHeroKill(Hero hero, Char victim) {
		// Only the equipped instance gains the bonus, and a bonus that is already pending is
		// neither stacked nor announced again.
		if (hero != null && hero.belongings.weapon() == this && !hasKillBonus) {
			hasKillBonus = true;
			GLog.i(Messages.get(this, VITALITY));
			com.obletra.shatteredpixeldungeon.items.Item.updateQuickslot();
		}
	}

	// 每次命中时调用
	@Override
	public int proc(Char attacker, Char defender, int damage) {
		if (attacker != null && defender != null) {
			int dist = attacker.distance(defender);
			// The attack delay becomes half the distance: an adjacent target gives 0.5 and one
			// three tiles away gives 1.5. The value stays on the weapon until the next hit
			// overwrites it.
			DLY = dist / 2f;

			int reach = reachFactor(attacker);
			// A target at or beyond reach counts as far: with reach 3, distance 3 takes the blunt
			// branch and distance 2 takes the slash branch.
			if (dist >= reach) {
				// 远距离：钝击
				currentDamageType = "BLUNT_TYPE";
				setDamageTypeId("BLUNT_TYPE");
				hitSound = "sounds/hit_crush.mp3";
				hitSoundPitch = 1.0f;
				// The blunt effect fires before super.proc and uses the damage passed in, not the
				// final result.
				new Blunt().triggerEffect(attacker, defender, damage);
			} else {
				// 近距离：斩击
				currentDamageType = "SLASH_TYPE";
				setDamageTypeId("SLASH_TYPE");
				hitSound = "sounds/hit.mp3";
				hitSoundPitch = 1.1f;
			}

			// 击杀奖励：繁茂之击 — 种子爆破 (Kill Bonus: Seed Burst)
			if (hasKillBonus) {
				// The bonus is cleared before the roll, so it is spent whether or not a plant
				// grows.
				hasKillBonus = false;
				// The chance is (level+1)*10 clamped to 20..100: level 0 gives 20, level 4 gives
				// 50, and level 9 or higher gives 100.
				int chance = Math.min(100, Math.max(20, (level() + 1) * 10));
				if (Random.Int(100) < chance) {
					int plantPos = defender.pos;
					if (Dungeon.level != null) {
						// A blocked target cell (solid, pit or alchemy) moves the plant to the
						// first of the eight neighbours that is inside the map and neither solid
						// nor pit; if none qualifies, the original cell is kept.
						if (Dungeon.level.solid[plantPos] || Dungeon.level.pit[plantPos] || Dungeon.level.map[plantPos] == Terrain.ALCHEMY) {
							for (int n : PathFinder.NEIGHBOURS8) {
								int c = plantPos + n;
								if (Dungeon.level.insideMap(c) && !Dungeon.level.solid[c] && !Dungeon.level.pit[c]) {
									plantPos = c;
									break;
								}
							}
						}
						Plant.Seed seed = randomWhipSeed();
						if (seed != null) {
							Dungeon.level.plant(seed, plantPos);
							CellEmitter.get(plantPos).burst(
									LeafParticle.GENERAL, 6);
							Sample.INSTANCE.play("sounds/plant.mp3");
							if (attacker instanceof Hero) {
								GLog.p(Messages.get(this, "sprouted"));
							}
						}
					}
				}
				// Refreshes the quickslot so the glow disappears once the bonus is spent.
				com.obletra.shatteredpixeldungeon.items.Item.updateQuickslot();
			}

			// Base processing runs after the type switch and the seed burst, and the kill check
			// below uses its returned damage.
			int result = super.proc(attacker, defender, damage);

			// 在普通攻击之后检测，目标是否会死亡，而不仅仅是检测 defender.isAlive()
			if (defender != null && result >= defender.HP && !hasKillBonus) {
				hasKillBonus = true;
				if (attacker instanceof Hero) {
					GLog.i(Messages.get(this, VITALITY));
				}
				com.obletra.shatteredpixeldungeon.items.Item.updateQuickslot();
			}

			return result;
		}
		// Without both characters, no type switch or bonus logic runs.
		return super.proc(attacker, defender, damage);
	}

	@Override
	protected void duelistAbility(Hero hero, Integer target) {
		// Targets are enemies in view that are not charming the hero and that the hero can attack;
		// the closest one, measured by true distance, only aims the animations.
		ArrayList<Char> targets = new ArrayList<>();
		Char closest = null;
		// abilityWeapon stays set through both callbacks and is cleared on each exit path before
		// hero.next().
		hero.belongings.abilityWeapon = this;
		for (Char ch : Actor.chars()) {
			if (ch.alignment == Char.Alignment.ENEMY && !hero.isCharmedBy(ch) && Dungeon.level.heroFOV[ch.pos] && hero.canAttack(ch)) {
				targets.add(ch);
				if (closest == null || Dungeon.level.trueDistance(hero.pos, closest.pos) > Dungeon.level.trueDistance(hero.pos, ch.pos)) {
					closest = ch;
				}
			}
		}

		final Char finalClosest = closest; // 定义final变量用于回调
		hero.sprite.zap(closest != null ? closest.pos : hero.pos, new Callback() { // 朝最近攻击有效的目标播放 zap
			@Override
			public void call() {
				Invisibility.dispel();
				// A full tick is spent even when no target was found.
				hero.spend(Actor.TICK);
				hero.busy();
				if (targets.isEmpty()) {
					hero.sprite.idle();
					hero.belongings.abilityWeapon = null;
					hero.next();
					return;
				}
				hero.sprite.attack(finalClosest != null ? finalClosest.pos : hero.pos, new Callback() {
					@Override
					public void call() {
						// Every collected target is attacked in turn, and the sound plays only for
						// attacks that land.
						for (Char target : targets) {
							if (hero.attack(target)) {
								Sample.INSTANCE.play("sounds/hit.mp3", 1.0f, 1.2f);
							}
						}
						hero.sprite.idle();
						hero.belongings.abilityWeapon = null;
						hero.next();
					}
				});
			}
		});
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		// Saving the flag keeps a pending bonus, and its glow, across save and load.
		bundle.put(KILL_BONUS, hasKillBonus);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		hasKillBonus = bundle.getBoolean(KILL_BONUS);
	}

	@Override
	public String abilityInfo() {
		if (levelKnown) {
			// With a known level, the text shows this item's own range scaled by its augment;
			// otherwise it shows the unscaled level-0 range of 3-15.
			return Messages.get(this, "ability_desc", augment.damageFactor(min()), augment.damageFactor(max()));
		} else {
			return Messages.get(this, "typical_ability_desc", min(0), max(0));
		}
	}

	@Override
	public String upgradeAbilityStat(int level) {
		// For level 2, this formats the augmented values of 5 and 21.
		return augment.damageFactor(min(level)) + "-" + augment.damageFactor(max(level));
	}
}
