/*
 * Elemental adhesion buffs share this base class. Each one keeps an integer layer count and a
 * separate float intensity, and both are saved and restored with the buff. Attaching registers the
 * buff as a damage interceptor on its target and adds one to the target's adhesion counter for the
 * buff's element. Unless buffs are being restored from a save, it then runs each entry of a static
 * reaction table whose elements all have a positive counter on that target. Reactions consume
 * layers, deal damage, seed blobs or attach further buffs. Each act removes one layer, and detach
 * undoes both the registration and the counter increment.
 */
package com.obletra.shatteredpixeldungeon.mechanics.damagedis;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed;
import com.obletra.shatteredpixeldungeon.elemental.ReactionDamage;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

public abstract class DamageInterceptorBuff extends Buff implements DamageInterceptor, com.obletra.shatteredpixeldungeon.elemental.Elements,
		com.obletra.shatteredpixeldungeon.elemental.DamageType {

	/**
	 * Layer count. It is raised by stack and lowered once per act and by consumeLayers; the buff
	 * detaches when it reaches zero or below, so it also serves as the number of turns left.
	 */
	public int  layers    = 1;

	/** 强度值，用于存储与层数分离的特征数据（如反应释放的模拟伤害/燃值等） */
	public float intensity = 1f;

	/** 标记是否已计入目标的元素附着计数 */
	private boolean elementCounted = false;

	/**
	 * Default damage type label for interceptor buffs; a subclass can return its own string by
	 * overriding this.
	 */
	@Override
	public String getDamageType() {
		return "NONE_TYPE";
	}

	/**
	 * Bundle keys used by both storeInBundle and restoreFromBundle; the two must use the same
	 * names for the values to round-trip.
	 */
	private static final String LAYERS = "layers";
	private static final String INTENSITY = "intensity";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( LAYERS, layers );
		bundle.put( INTENSITY, intensity );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		// Layers and intensity are read back separately, so a fractional intensity saved with the
		// buff survives a reload unchanged.
		layers = bundle.getInt( LAYERS );
		intensity = bundle.getFloat( INTENSITY );
	}

	// ─── 覆写 stack()：叠加时层数 +1，强度与层数同步 ─────────────────────────────

	@Override
	public void stack() {
		// Stacking throws away any fractional intensity: 3 layers with intensity 4.5 become 4
		// layers with intensity 4.
		super.stack();
		layers += 1;
		intensity = layers;
	}

	/**
	 * 同步两套系统的铱层数。当不通过 stack() （如反应中直接 affect() 等）增减层数时，调用此方法对齐。
	 *
	 * @param newLayers 同步后的铱层数
	 */
	public void syncLayers( int newLayers ) {
		// Both values are overwritten, so any gap between intensity and layers is lost; unlike
		// consumeLayers, this never detaches, even at zero.
		this.layers = newLayers;
		this.intensity = newLayers;
	}

	/**
	 * 精细同步接口。以强度为准更新，层数取强度的整数部分。
	 */
	public void syncIntensity( float newIntensity ) {
		// Layers become the truncated intensity, so 2.7 gives 2 layers. Anything below 1 gives 0
		// layers without detaching here; act then detaches on its next call.
		this.intensity = newIntensity;
		this.layers = (int) newIntensity;
	}

	// ─── 图标文字：右侧显示层数，左侧显示强度 ─────────────

	@Override
	public String iconTextDisplay() {
		return Integer.toString( layers ) ;
	}

	@Override
	public String iconTextDisplayLeft() {
		// Intensity is truncated for display, so 2.9 shows as 2.
		return Integer.toString( (int) intensity );
	}

	// ─── attachTo / detach：注册和注销拦截器 ─────────────────────────────────────

	@Override
	public boolean attachTo( Char target ) {
		// Everything below runs only when the base attach succeeds, so a refused attach neither
		// registers the interceptor nor changes the counter.
		if (super.attachTo( target )) {
			target.registerInterceptor( this );
			// 独立计数：直接累加目标的元素附着值
			String element = this.getElement();
			float currentVal = target.getElementAhesion(element);
			target.ElementAhesion.put(element, currentVal + 1f);
			// Records that this instance added to the counter, so detach subtracts only what
			// attachTo added.
			elementCounted = true;

			// 恢复存档期间（RESTORING_BUFFS）不触发反应检测
			if (!com.obletra.shatteredpixeldungeon.actors.Char.RESTORING_BUFFS) {
				// Runs after the counter increment, so the element just attached already counts
				// toward the reaction conditions.
				checkReactions(target);
			}
			return true;
		}
		return false;
	}

	@Override
	public void detach() {
		// Without a target there is nothing to unregister or uncount; the base detach still runs
		// afterwards.
		if (target != null) {
			target.unregisterInterceptor( this );
			// 独立计数：仅减去 1 层
			if (elementCounted) {
				String element = this.getElement();
				float currentVal = target.getElementAhesion(element);
				// Clamped at zero so the counter never goes negative.
				target.ElementAhesion.put(element, Math.max(0f, currentVal - 1f));
				elementCounted = false;
			}
		}
		super.detach();
	}

	// ─── 接反应映射表 ────────────────────────────────────────────────────────────
	public interface Reaction {
		/**
		 * A reaction receives only the target. Each reaction below looks up the buffs it needs
		 * itself and handles their absence.
		 */
		void proc(Char target);
	}

	/**
	 * Keys are sets of element names, so the order of elements in a key does not matter. The table
	 * is filled once in the static block below, and as a HashMap it is walked in no defined order.
	 */
	private static final java.util.Map<java.util.Set<String>, Reaction> REACTIONS = new java.util.HashMap<>();

	private void checkReactions(Char target) {
		// Every matching entry fires, not just the first, so one attach can trigger several
		// reactions. A reaction may detach buffs, including this one, before later entries are
		// checked against the updated counters.
		for (java.util.Map.Entry<java.util.Set<String>, Reaction> entry : REACTIONS.entrySet()) {
			boolean allPresent = true;
			for (String requiredElement : entry.getKey()) {
				if (target.getElementAhesion(requiredElement) <= 0f) {
					allPresent = false;
					break;
				}
			}
			if (allPresent) {
				entry.getValue().proc(target);
			}
		}
	}

	private static void logReaction(String key, Char target) {
		// Gdx.app 为 null 时跳过本地化调用
		if (com.badlogic.gdx.Gdx.app == null || target == null) {
			return;
		}
		GLog.w(Messages.get(DamageInterceptorBuff.class, key, target.name()));
	}

	static {
		// 暗耀反应 (触发条件：同时存在 LightAdhesion 和 DarkAdhesion)
		REACTIONS.put(new java.util.HashSet<>(java.util.Arrays.asList("DARK_ELEMENT", "LIGHT_ELEMENT")), target -> {
			// Annihilation example: light 5 and dark 3 layers give m = 3, so light drops to 2 and
			// dark detaches. Damage is (5 + 3) * 3 = 24, using the layer counts read before
			// consumption.
			logReaction("react_annihilation", target);

			com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion lightBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion.class);
			com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion darkBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion.class);

			if (lightBuff != null && darkBuff != null) {
				// 如存在双方铱层：等量削减，并按双方总层数的 3 倍对目标造成物理伤害
				int vLight = lightBuff.layers;
				int vDark = darkBuff.layers;
				int m = Math.min(vLight, vDark);

				consumeLayers(lightBuff, m);
				consumeLayers(darkBuff, m);

				int damage = (vLight + vDark) * 3;
				target.damage(damage, ReactionDamage.PHYSICAL);

			} else {
				// 否则清空目标身上所有元素系 Buff，并按移除数量对目标造成暗属性伤害
				int removedCount = 0;
				// 遍历目标身上所有元素系 Buff，无论正负，一律清空
				for (com.obletra.shatteredpixeldungeon.actors.buffs.Buff b : target.buffs()) {
					// Every DamageInterceptorBuff implements Elements, so this removes all such
					// buffs on the target, plus any other buff whose class name contains the
					// elemental package path.
					if (b instanceof com.obletra.shatteredpixeldungeon.elemental.Elements ||
							b.getClass().getName().contains(".elemental.")) {
						b.detach();
						removedCount++;
					}
				}
				// Integer arithmetic: HT 100 with 4 buffs removed gives 100/10 + 400/20 = 10 + 20
				// = 30 dark damage.
				int totalDmg = target.HT / 10 + (target.HT * removedCount / 20);
				target.damage(totalDmg, ReactionDamage.DARK);
			}
		});

		// 辉烁反应
		REACTIONS.put(new java.util.HashSet<>(java.util.Arrays.asList("LIGHT_ELEMENT", "DISINTEGRATE_ELEMENT")), target -> {
			// Radiant shock reads the intensities before the layers are consumed. It then spreads
			// damage and bleed over the target and every living character within the radius that
			// shares the target's alignment.
			logReaction("react_radiant_shock", target);

			com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion lightBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion.class);
			com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion disBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion.class);

			// These stay zero when either buff is missing, which gives radius 0 and damage equal
			// to the depth, so only the target's own cell is hit and no bleed is applied.
			float lightIntensity = 0f;
			float disIntensity = 0f;

			if (lightBuff != null && disBuff != null) {
				lightIntensity = lightBuff.intensity;
				disIntensity = disBuff.intensity;
				int m = Math.min(lightBuff.layers, disBuff.layers);

				consumeLayers(lightBuff, m);
				consumeLayers(disBuff, m);
			}

			// Example with light intensity 2 and disintegrate intensity 2.5: radius = (int)
			// sqrt(4.5 * 4) = 4, and at depth 5 damage = (int)(5 + 3.75 + 2) = 10.
			int radius = (int)Math.sqrt( (lightIntensity + disIntensity) * 4 );
			// 伤害 = 楼层深度 + 离散强度 * 1.5 + 光强度
			int damage = (int)(Dungeon.depth + disIntensity * 1.5f + lightIntensity);

			// With a sprite on stage, the hits wait behind an animation; otherwise the else branch
			// applies the same hits at once.
			if (target.sprite != null && target.sprite.parent != null) {
				final com.obletra.shatteredpixeldungeon.actors.Char finalVictim = target;
				final int finalCenter = target.pos;
				final int finalRadius = radius;
				final int finalDamage = damage;
				final float finalLightIntensity = lightIntensity;

				final com.watabou.noosa.Group parent = target.sprite.parent;
				// Pixel position of the target's tile. The column and row come from pos modulo and
				// divided by the level width, scaled by the tile size and offset by 8 pixels.
				final com.watabou.utils.PointF p = new com.watabou.utils.PointF(
						(finalCenter % com.obletra.shatteredpixeldungeon.Dungeon.level.width()) * DungeonTilemap.SIZE + 8f,
						(finalCenter / com.obletra.shatteredpixeldungeon.Dungeon.level.width()) * DungeonTilemap.SIZE + 8f
				);

				// The gizmo runs a three-step sequence across frames. Step 0 spawns the wave, step
				// 1 grows and fades it over 0.4 seconds, and step 2 waits another 0.1 seconds,
				// then applies the hits and removes itself.
				parent.add(new com.watabou.noosa.Gizmo() {
					float time = 0;
					int step = 0;
					com.obletra.shatteredpixeldungeon.effects.CircleArc wave;
					@Override
					public void update() {
						super.update();
						time += com.watabou.noosa.Game.elapsed;

						if (step == 0) {
							// 1. 起始：光环向外膨胀 1.5 倍伤害距离后消失
							wave = new com.obletra.shatteredpixeldungeon.effects.CircleArc(64, finalRadius * DungeonTilemap.SIZE * 1.5f);
							wave.color(0xFFFFCC, true);
							wave.point(p);
							parent.add(wave);

							com.obletra.shatteredpixeldungeon.scenes.GameScene.ripple(finalCenter);
							com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/blast.mp3");
							com.watabou.noosa.Camera.main.shake(2, 0.4f);
							step = 1;
							time = 0;
						} else if (step == 1) {
							// 2. 膨胀到 1.5 倍结束后出现一个全屏的白色闪光
							float pTime = time / 0.4f;
							if (pTime >= 1f) {
								wave.kill();
								com.obletra.shatteredpixeldungeon.scenes.GameScene.effect(new com.obletra.shatteredpixeldungeon.effects.Flare(16, 0.5f).color(0xFFFFCC, true).show(finalVictim.sprite, 128));
								com.obletra.shatteredpixeldungeon.scenes.GameScene.flash(-1);
								com.watabou.noosa.Camera.main.shake(4, 0.6f);
								com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/ray.mp3");
								step = 2; // 进入下一阶段
								time = 0;
							} else {
								// Scale rises linearly toward 1 while alpha falls toward 0 over
								// the 0.4 seconds.
								wave.scale.set(pTime + 0f);
								wave.alpha(1f - pTime);
							}
						} else if (step == 2) {
							if (time < 0.1f) return;

							// 3. 对范围内受害者及其同阵营目标造成光伤害并施加 BloomBleed
							for (com.obletra.shatteredpixeldungeon.actors.Char ch : com.obletra.shatteredpixeldungeon.actors.Actor.chars().toArray(new com.obletra.shatteredpixeldungeon.actors.Char[0])) {
								int dist = com.obletra.shatteredpixeldungeon.Dungeon.level.distance(finalCenter, ch.pos);
								if (ch.isAlive() && dist <= finalRadius) {
									if (ch == finalVictim || ch.alignment == finalVictim.alignment) {
										// Damage falls with distance: at radius 4 and distance 2
										// the multiplier is 1 - 2/5 = 0.6, so 10 damage becomes 6,
										// and the result is never below 1.
										float multiplier = 1f - (float)dist / (finalRadius + 1f);
										int actualDamage = Math.max(1, (int)(finalDamage * multiplier));
										ch.damage(actualDamage, com.obletra.shatteredpixeldungeon.elemental.ReactionDamage.LIGHT);

										if (ch.isAlive() && !ch.isImmune(com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed.class)) {
											// Bleed shrinks to zero at the edge of the radius.
											// Light intensity 2, radius 4 and distance 2 give
											// (int)(2 * 0.8 * 1.414 * 2) = 4 stacks, added to any
											// stacks already present.
											int bleedStacks = Math.max(0, (int)(finalLightIntensity * 0.8f * Math.sqrt(2) * (finalRadius - dist)));
											if (bleedStacks > 0) {
												com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed b = com.obletra.shatteredpixeldungeon.actors.buffs.Buff.affect(ch, com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed.class);
												b.stacks += bleedStacks;
											}
										}
									}
								}
							}
							this.kill(); // 移除自身特效 Gizmo
						}
					}
				});
			} else {
				// Applies the same hits as step 2 of the animated path, immediately and around the
				// target's current cell.
				for (com.obletra.shatteredpixeldungeon.actors.Char ch : com.obletra.shatteredpixeldungeon.actors.Actor.chars().toArray(new com.obletra.shatteredpixeldungeon.actors.Char[0])) {
					int dist = com.obletra.shatteredpixeldungeon.Dungeon.level.distance(target.pos, ch.pos);
					if (ch.isAlive() && dist <= radius) {
						if (ch == target || ch.alignment == target.alignment) {
							float multiplier = 1f - (float)dist / (radius + 1f);
							int actualDamage = Math.max(1, (int)(damage * multiplier));
							ch.damage(actualDamage, ReactionDamage.LIGHT);

							if (ch.isAlive() && !ch.isImmune(BloomBleed.class)) {
								int bleedStacks = Math.max(0, (int)(lightIntensity * 0.8f * Math.sqrt(2) * (radius - dist)));
								if (bleedStacks > 0) {
									BloomBleed b = Buff.affect(ch, BloomBleed.class);
									b.stacks += bleedStacks;
								}
							}
						}
					}
				}
			}
		});

		// 爆燃反应
		REACTIONS.put(new java.util.HashSet<>(java.util.Arrays.asList("FIRE_ELEMENT", "CORROSION_ELEMENT")), target -> {
			// Runaway combustion has no fallback: if either buff is missing, only the log message
			// appears.
			logReaction("react_runaway_combustion", target);
			com.obletra.shatteredpixeldungeon.elemental.buffs.Burning fireBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.Burning.class);
			com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion corrosionBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion.class);

			if (fireBuff != null && corrosionBuff != null) {
				// Example with fire 5 and corrosion 4 layers: m = 4, fire loses max(1, 2) = 2 and
				// keeps 3, corrosion loses 4 and detaches, and the new buff starts with power 9
				// taken from the original counts.
				int vFire = fireBuff.layers;
				int vCorrosion = corrosionBuff.layers;
				int m = Math.min(vFire, vCorrosion);

				// 点燃消耗0.5倍
				int fireConsumed = Math.max(1, m / 2);
				consumeLayers(fireBuff, fireConsumed);
				// 腐蚀消耗1倍
				consumeLayers(corrosionBuff, m);

				// 初始强度为两者原层数之和
				float startingPower = vFire + vCorrosion;
				com.obletra.shatteredpixeldungeon.actors.buffs.Buff.affect(target, com.obletra.shatteredpixeldungeon.elemental.buffs.ex.RunawayCombustion.class).set(10f, startingPower);
			}
		});

		// 超导接反应 (冰+电)
		REACTIONS.put(new java.util.HashSet<>(java.util.Arrays.asList("ICE_ELEMENT", "ELECTRICITY_ELEMENT")), target -> {
			// Superconduct: the terrain change at the end runs whether or not both buffs were
			// found.
			logReaction("react_superconduct", target);
			com.obletra.shatteredpixeldungeon.elemental.buffs.Chill iceBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.Chill.class);
			com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion elecBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion.class);

			if (iceBuff != null && elecBuff != null) {
				int vIce = iceBuff.layers;
				int vElec = elecBuff.layers;
				int m = Math.min(vIce, vElec);

				consumeLayers(iceBuff, m);
				consumeLayers(elecBuff, m);

				// 施放连线闪电
				java.util.ArrayList<com.obletra.shatteredpixeldungeon.effects.Lightning.Arc> arcs = new java.util.ArrayList<>();
				for (com.obletra.shatteredpixeldungeon.actors.Char ch : com.obletra.shatteredpixeldungeon.actors.Actor.chars()) {
					// 距离 1 格以内生效
					if (ch.isAlive() && com.obletra.shatteredpixeldungeon.Dungeon.level.distance(target.pos, ch.pos) <= 1) {
						if (ch == target || ch.alignment == target.alignment) { // 目标自身或同阵营单位
							// Example with 3 ice and 5 electric layers: m = 3, so each living
							// character within one tile that is the target or shares its alignment
							// takes 6 electric damage, and Fragile is then applied to the target
							// with 6 passed to Buff.affect.
							ch.damage(m * 2, com.obletra.shatteredpixeldungeon.elemental.ReactionDamage.ELECTRICITY);
							if (target.sprite != null && ch.sprite != null) {
								arcs.add(new com.obletra.shatteredpixeldungeon.effects.Lightning.Arc(target.sprite.center(), ch.sprite.center()));
							}
						}
					}
				}
				if (!arcs.isEmpty() && target.sprite != null && target.sprite.parent != null) {
					target.sprite.parent.addToFront(new com.obletra.shatteredpixeldungeon.effects.Lightning(arcs, null));
					com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/lightning.mp3");
				}

				// 挂载易碎
				com.obletra.shatteredpixeldungeon.actors.buffs.Buff.affect(target, com.obletra.shatteredpixeldungeon.elemental.reactions.Fragile.class, m * 2f);
			} else {
				// 冰或电有一个缺失，只附带默认时长的易碎
				com.obletra.shatteredpixeldungeon.actors.buffs.Buff.affect(target, com.obletra.shatteredpixeldungeon.elemental.reactions.Fragile.class);
			}

			// 导电区：目标所在地形符合条件时转化为导电地形
			if (com.obletra.shatteredpixeldungeon.Dungeon.level != null) {
				// Only plain floor, the grass variants and embers at the target's cell become
				// water; other terrain is left alone, and the map view is refreshed for that one
				// cell.
				int t = com.obletra.shatteredpixeldungeon.Dungeon.level.map[target.pos];
				if (t == Terrain.EMPTY ||
					t == Terrain.EMPTY_DECO ||
					t == Terrain.EMPTY_SP ||
					t == Terrain.GRASS ||
					t == Terrain.HIGH_GRASS ||
					t == Terrain.FURROWED_GRASS ||
					t == Terrain.EMBERS
					) {
					com.obletra.shatteredpixeldungeon.levels.Level.set(target.pos, Terrain.WATER);
					com.obletra.shatteredpixeldungeon.scenes.GameScene.updateMap(target.pos);
				}
			}
		});

		// 腐蚀过度接反应 (电+腐)
		REACTIONS.put(new java.util.HashSet<>(java.util.Arrays.asList("ELECTRICITY_ELEMENT", "CORROSION_ELEMENT")), target -> {
			// Excessive corrosion example with 2 electric and 5 corrosion layers: electricity
			// detaches, corrosion keeps 3 layers and loses 2 intensity, and the new buff is set
			// with 2.
			logReaction("react_excessive_corrosion", target);
			com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion elecBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion.class);
			com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion corrosionBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion.class);

			if (elecBuff != null && corrosionBuff != null) {
				int vElec = elecBuff.layers;
				int vCorrosion = corrosionBuff.layers;
				int m = Math.min(vElec, vCorrosion);

				consumeLayers(elecBuff, m);
				consumeLayers(corrosionBuff, m);

				com.obletra.shatteredpixeldungeon.actors.buffs.Buff.affect(target, com.obletra.shatteredpixeldungeon.elemental.buffs.ex.ExcessiveCorrosion.class).set(m);
			} else {
				// Fallback：施加默认的 ExcessiveCorrosion
				com.obletra.shatteredpixeldungeon.actors.buffs.Buff.affect(target, com.obletra.shatteredpixeldungeon.elemental.buffs.ex.ExcessiveCorrosion.class);
			}
		});

		// 熔毁接反应 (电 + 离散)
		REACTIONS.put(new java.util.HashSet<>(java.util.Arrays.asList("ELECTRICITY_ELEMENT", "DISINTEGRATE_ELEMENT")), target -> {
			logReaction("react_meltdown_arc", target);
			com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion elecBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion.class);
			com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion disBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion.class);

			if (elecBuff != null && disBuff != null) {
				int vElec = elecBuff.layers;
				int vDis = disBuff.layers;
				// Intensities are captured before consumeLayers, which lowers disintegrate
				// intensity together with its layers.
				float iElec = elecBuff.intensity;
				float iDis = disBuff.intensity;
				int m = Math.min(vElec, vDis);

				// 电：消耗 m 层
				consumeLayers(elecBuff, m);

				// 离：消耗 50%
				int disConsumed = Math.max(1, m / 2);
				consumeLayers(disBuff, disConsumed);

				// 对目标造成 2 * [ √(双方总层数) * (双方强度之和) ] 伤害，等量分为火焰与电击伤害
				int totalDmg = (int) (Math.sqrt(vElec + vDis) * (iElec + iDis) * 2d);
				int halfDmg = totalDmg / 2;

				target.damage(halfDmg, com.obletra.shatteredpixeldungeon.elemental.ReactionDamage.FIRE);
				target.damage(halfDmg, com.obletra.shatteredpixeldungeon.elemental.ReactionDamage.ELECTRICITY);
			} else {
				// 缺少任一元素时：按 LastAttacker 的两倍造成火焰伤害
				int extraDmg = target.LastAttacker * 2;
				if (extraDmg > 0) {
					target.damage(extraDmg, com.obletra.shatteredpixeldungeon.elemental.ReactionDamage.FIRE);
				}
			}
		});

		// 冰暴接反应 (冰 + 离散)
		REACTIONS.put(new java.util.HashSet<>(java.util.Arrays.asList("ICE_ELEMENT", "DISINTEGRATE_ELEMENT")), target -> {
			logReaction("react_ice_storm", target);
			com.obletra.shatteredpixeldungeon.elemental.buffs.Chill iceBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.Chill.class);
			com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion disBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion.class);

			// 1. 消耗冰 m 层和离散 m 的 25% (最小为1扣除)
			if (iceBuff != null && disBuff != null) {
				int vIce = iceBuff.layers;
				int vDis = disBuff.layers;
				
				int m = Math.min(vIce, vDis);
				consumeLayers(iceBuff, m);
				
				int disConsumed = Math.max(1, m / 4);
				consumeLayers(disBuff, disConsumed);
										
				// 伤害为 冰层数 * 0.6 * 楼层深度，对范围内同阵营(包括自己)目标造成物理伤害
				int radius = Math.min(3, 1 + (vIce / 2));

				// Example with ice 6 and disintegrate 5 at depth 4: m = 5 leaves ice at 1 and
				// removes 1 disintegrate layer. The radius is min(3, 1 + 3) = 3, damage is
				// round(14.4) = 14, and the storm volume is min(1500, 140) = 140.
				int damage = Math.max(1, Math.round(vIce * 0.6f * com.obletra.shatteredpixeldungeon.Dungeon.depth));
				
				for (com.obletra.shatteredpixeldungeon.actors.Char ch : com.obletra.shatteredpixeldungeon.actors.Actor.chars()) {
					if (ch.isAlive() && (ch == target || ch.alignment == target.alignment) && com.obletra.shatteredpixeldungeon.Dungeon.level.distance(target.pos, ch.pos) <= radius) {
						ch.damage(damage, com.obletra.shatteredpixeldungeon.elemental.ReactionDamage.PHYSICAL);
					}
				}
				// 按伤害产生冰暴（最大 1500）
				int volume = Math.min(1500, damage * 10);
				// The storm is seeded at the target's cell after the hits. The fallback below
				// seeds a fixed 3000, above the 1500 cap used here.
				com.obletra.shatteredpixeldungeon.scenes.GameScene.add(com.obletra.shatteredpixeldungeon.actors.blobs.Blob.seed(target.pos, volume, com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.IcebreakingStorm.class));
			} else {
				// 缺少任一元素时，仅产生冰暴
				com.obletra.shatteredpixeldungeon.scenes.GameScene.add(com.obletra.shatteredpixeldungeon.actors.blobs.Blob.seed(target.pos, 3000, com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.IcebreakingStorm.class));
			}
		});

		// 蒸汽反应 (冰 + 火)
		REACTIONS.put(new java.util.HashSet<>(java.util.Arrays.asList("ICE_ELEMENT", "FIRE_ELEMENT")), target -> {
			// Steam skips consumeLayers and writes layers directly, so the surviving buff keeps
			// its old intensity.
			logReaction("react_steam", target);
			com.obletra.shatteredpixeldungeon.elemental.buffs.Burning fireBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.Burning.class);
			com.obletra.shatteredpixeldungeon.elemental.buffs.Chill iceBuff = target.buff(com.obletra.shatteredpixeldungeon.elemental.buffs.Chill.class);

			int volume = 0;
			if (fireBuff != null && iceBuff != null) {
				int vFire = fireBuff.layers;
				int vIce = iceBuff.layers;
				// The larger side keeps half the difference, rounded up. Fire 7 and ice 2 give
				// vRemain = ceil(2.5) = 3, so fire keeps 3 layers, ice detaches, 4 + 2 layers are
				// consumed, and the volume is 6 * 50 = 300. Equal layers detach both buffs.
				int vRemain = (int) Math.ceil(Math.abs(vFire - vIce) / 2.0);
				
				int consumedFire = 0;
				int consumedIce = 0;
				
				if (vFire > vIce) {
					consumedFire = vFire - vRemain;
					consumedIce = vIce;
					if (vRemain == 0) fireBuff.detach();
					else fireBuff.layers = vRemain;
					iceBuff.detach();
				} else if (vIce > vFire) {
					consumedIce = vIce - vRemain;
					consumedFire = vFire;
					if (vRemain == 0) iceBuff.detach();
					else iceBuff.layers = vRemain;
					fireBuff.detach();
				} else {
					consumedFire = vFire;
					consumedIce = vIce;
					fireBuff.detach();
					iceBuff.detach();
				}
				
				// The volume stays 0 unless both buffs were present, so no steam is seeded
				// otherwise.
				volume = (consumedFire + consumedIce) * 50;
			}

			if (volume > 0) {
				com.obletra.shatteredpixeldungeon.scenes.GameScene.add(com.obletra.shatteredpixeldungeon.actors.blobs.Blob.seed(target.pos, volume, com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam.class));
			}
		});
	}

	// ─── 默认钩子：子类不需要关心 ────────────────────────────────────────────────

	@Override
	public void onBeforeDamage( DamageParcel parcel ) {
		// 子类不需要实现，保持空实现
	}

	// ─── 工具方法 ────────────────────────────────────────────────────────────────

	/**
	 * 安全减少 buff 的层数，如果层数降至 0 则自动 detach。
	 *
	 * @param buff   目标 buff
	 * @param amount 减少的层数
	 */
	public static void consumeLayers( DamageInterceptorBuff buff, int amount ) {
		// A null buff is ignored. Layers may go below zero before the detach check; only Corrosion
		// and DisintegrateAdhesion also lose intensity, while other buffs keep theirs.
		if (buff == null)
			return;
		buff.layers -= amount;
		// 如果是腐蚀或离散，核心强度需要同步跟随等量削减
		if (buff instanceof com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion
			|| buff instanceof com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion) {
			// Example: corrosion with 3 layers and intensity 5 ends at 1 layer and intensity 3
			// after consuming 2; consuming 4 instead ends at -1 layers and intensity 1, and the
			// buff detaches.
			buff.intensity = Math.max(0f, buff.intensity - amount);
		}
		if (buff.layers <= 0) {
			buff.detach();
		}
	}

	// ─── 回合流逝处理 ────────────────────────────────────────────────────────────

	@Override
	public boolean act() {
		// Each act costs one layer and reschedules one TICK later, so a buff with one layer
		// detaches on its first act.
		layers--;
		if (layers <= 0) {
			detach();
		} else {
			spend( TICK );
		}
		return true;
	}
}
