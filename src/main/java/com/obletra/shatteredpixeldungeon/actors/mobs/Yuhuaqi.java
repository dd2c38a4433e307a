/*
 * Runs a two-phase forest boss that never strikes in melee and instead hurts the hero with
 * telegraphed vine strikes, closing flesh walls and gas. act drives everything. Once the hero
 * climbs above row 15 it seals the arena and spawns vines. At half health it makes a one-time
 * shift that moves the hero to row 18, shrinks sight to 2 and spawns minions. After that, each act
 * advances the fan-shaped walls, seals rows 15 and 4 as the hero passes them, and casts vine
 * attacks on a cooldown that VineWarningBuff carries out a tick later. damage caps phase 1 at half
 * health and in phase 2 only lets hits land while the hero stands in rows 1 to 3.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.CorrosiveGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Light;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Vine;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.levels.CustomForestBossLevel;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.RotLasherSprite;
import com.obletra.shatteredpixeldungeon.sprites.YuhuaqiSprite;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Image;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.Iterator;

public class Yuhuaqi extends Mob {

	{
		spriteClass = YuhuaqiSprite.class;
		
		// HT / 2 (50 here) is both the floor that damage holds phase 1 at and the threshold that
		// act checks to start phase 2.
		HT = 100;
		HP = HT;
		EXP = 10;
		defenseSkill = 15;
		
		properties.add(Property.BOSS);
		properties.add(Property.IMMOVABLE);
		properties.add(Property.INORGANIC);

		mobDamageType = "BLUNT_TYPE";
		setElementalResistance("BLUNT_TYPE", 0.3f);
		setElementalResistance("CHOP_TYPE", -0.3f);
		setElementalResistance("SLASH_TYPE", -0.2f);
		// The fire and ice entries are replaced by applyPhase2Resistances once phase 2 begins, and
		// again on restore.
		setElementalResistance("FIRE_ELEMENT", -0.5f); //多种火形态统一抗性 
		setElementalResistance("ICE_ELEMENT", -0.2f); //多种冰形态统一抗性
		setElementalResistance("ELECTRICITY_ELEMENT", 0.2f);
		setElementalResistance("CORROSION_ELEMENT", 0.3f);
		setElementalResistance("LIGHT_ELEMENT", -0.3f);
		setElementalResistance("DARK_ELEMENT", 0.3f);
	}
	
	/**
	 * Every flag and counter below except redFilter is written by storeInBundle, so the fight
	 * resumes at the same stage after a reload.
	 */
	private boolean phase2Started = false;
	/**
	 * wallOffset is the fan stage from 0 (no flesh) to 6 (narrowest corridor); wallTickCounter
	 * counts qualifying acts toward the next stage.
	 */
	private int wallOffset = 0;
	private int wallTickCounter = 0;
	/**
	 * Counts down once per qualifying act and casts at 0, then resets to 3. Starting from 3, the
	 * acts go 3→2, 2→1, 1→0, and the fourth act casts.
	 */
	private int attackCooldown = 3; //初始CD为3回合
	/**
	 * Transient, so it is never saved; act rebuilds it whenever it is null or detached from the
	 * scene.
	 */
	transient ColorBlock redFilter;
	/**
	 * Each seal flag is set only once, just before its row is sealed, so a row is never sealed
	 * twice.
	 */
	public boolean sealed15 = false;
	public boolean sealed4 = false;
	private boolean phase1Started = false;
	private static final int PHASE2_VIEW_DISTANCE = 2;

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String description() {
		return Messages.get(this, "desc");
	}

	@Override
	public int damageRoll() {
		// The boss itself deals no melee damage; its harm comes from vine strikes, wall crush and
		// corrosive gas.
		return 0;

	}

	/**
	 * Starts phase 1: drops up to five Vines on random passable cells in the 5x5 square around the
	 * boss, then seals two row-15 cells behind the hero.
	 */
	private void spawnPhase1Vines() {
		int w = Dungeon.level.width();
		int cx = pos % w;
		int cy = pos / w;
		int count = 0;
		java.util.ArrayList<Integer> validCells = new java.util.ArrayList<>();
		for (int y = cy - 2; y <= cy + 2; y++) {
			for (int x = cx - 2; x <= cx + 2; x++) {
				int cell = x + y * w;
				// Only the flat index range is checked, so a window near the left or right edge
				// can spill into the next row.
				if (cell >= 0 && cell < Dungeon.level.length() && Dungeon.level.passable[cell] && cell != pos) {
					validCells.add(cell);
				}
			}
		}
		// Cells are drawn without replacement, so no two vines share a cell; if fewer than five
		// cells qualify, only that many spawn.
		while (count < 5 && !validCells.isEmpty()) {
			int idx = Random.Int(validCells.size());
			int cell = validCells.remove(idx);
			Vine vine = new Vine();
			vine.pos = cell;
			Dungeon.level.mobs.add(vine);
			Actor.add(vine);
			if (GameScene.scene != null) {
				GameScene.addSprite(vine);
			}
			count++;
		}
		// Cells (7,15) and (8,15) become terrain 23; act turns exactly these two back to EMPTY_SP
		// during the phase-2 shift.
		int[] p1Positions = { w * 15 + 7, w * 15 + 8 };
		for (int p : p1Positions) {
			Level.set(p, 23);
			GameScene.updateMap(p);
			int pX = p % w;
			int pY = p / w;
			// Four stacked TentacleWallVisuals per cell, with layer picking the frame and offset
			// in create.
			for (int layer = 0; layer < 4; layer++) {
				TentacleWallVisuals vis = new TentacleWallVisuals(pX, pY, layer);
				Dungeon.level.customWalls.add(vis);
				if (GameScene.scene != null) {  
					GameScene.scene.addCustomWall(vis);
				}
			}
		}
		playBossSfxVariant(Assets.Sounds.FPD_YHQ_TENTACLE_SEALS, 0.96f, 1.0f, 0.05f);
	}

	@Override
	public void die(Object cause) {
		// super.die runs first; the cleanup below then removes the red overlay, the gas, the
		// tentacle seals and the minions before loot and the exit are placed.
		super.die(cause);
		if (redFilter != null) {
			redFilter.killAndErase();
			redFilter = null;
		}

		// 移除可能存在的有毒气体
		Blob gas = Dungeon.level.blobs.get(CorrosiveGas.class);
		// The gas fed each act at full wall stage would otherwise linger after the fight.
		if (gas != null) {
			gas.fullyClear();
		}

		// 清理残留的触手封印
		if (sealed15 || sealed4) {
			// The phase-1 pair on row 15 was already cleared at the phase shift, so only rows
			// sealed in phase 2 can leave tentacles here.
			Iterator<CustomTilemap> it = Dungeon.level.customWalls.iterator();
			while (it.hasNext()) {
				CustomTilemap vis = it.next();
				if (vis instanceof TentacleWallVisuals) {
					it.remove();
					if (GameScene.scene != null)
						((TentacleWallVisuals) vis).removeVis();
					int pos = vis.tileX + vis.tileY * Dungeon.level.width();
					// Only cells still holding terrain 23 are reset, so cells a later wall stage
					// turned into WALL keep their wall.
					if (Dungeon.level.map[pos] == 23) {
						Level.set(pos, Terrain.EMPTY_SP);
						GameScene.updateMap(pos);
					}
				}

			}
		}

		// 清理所有附属野草丛和小野草丛
		for (Mob m : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (m instanceof YuhuaqiRotLasher || m instanceof YuhuaqiVine) {
				m.destroy();
				m.sprite.die();
			}
		}

		// Three independent 10% rolls, so any number of the three items, from none to all, can
		// drop on the boss cell.
		if (Random.Float() < 0.1f) {
			Dungeon.level.drop(new com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.VineUmbrella(),
					pos).sprite.drop();
		}

		if (Random.Float() < 0.10f) {
			com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.RedLeafFlower flower = new com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.RedLeafFlower();
			Dungeon.level.drop(flower, pos).sprite.drop();
		}

		if (Random.Float() < 0.10f) {
			com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SeedlingArrow seedlingArrow = new com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SeedlingArrow();
			Dungeon.level.drop(seedlingArrow, pos).sprite.drop();
		}

		// The boss never moves, so its own cell becomes the exit tile.
		Level.set(pos, Terrain.EXIT);
		GameScene.updateMap(pos);
		GameScene.bossSlain();
		playBossSfx("fpd/mp3/boss/forest/yhq_defeat.mp3", 1f, 1f);
		Dungeon.level.unseal();
		Badges.validateBossSlain();
		restoreViewDistance();
	}

	private static int defaultViewDistance() {
		// Example: with challenge 32 off the base is 8; a DARK feeling gives round(5*8/8) = 5.
		// With the challenge on, 2 becomes round(1.25) = 1.
		int base = (Dungeon.isChallenged(32) ? 2 : 8);
		if (Dungeon.level.feeling == Level.Feeling.DARK) {
			base = Math.round(5 * base / 8f);
		}
		return base;
	}

	private void restoreViewDistance() {
		Dungeon.level.viewDistance = defaultViewDistance();
		if (Dungeon.hero != null) {
			Light light = Dungeon.hero.buff(Light.class);
			// A hero carrying the Light buff sees at least 6 cells, matching the sight given at
			// normal floor entry.
			Dungeon.hero.viewDistance = (light == null ? Dungeon.level.viewDistance : Math.max(6, Dungeon.level.viewDistance));
			Dungeon.observe();
		}
	}

	private void enforcePhase2ViewDistance() {
		// Writes and calls observe only when either value has drifted, so per-act enforcement
		// costs nothing while both already equal 2.
		if (Dungeon.level.viewDistance != PHASE2_VIEW_DISTANCE || (Dungeon.hero != null && Dungeon.hero.viewDistance != PHASE2_VIEW_DISTANCE)) {
			Dungeon.level.viewDistance = PHASE2_VIEW_DISTANCE;
			if (Dungeon.hero != null) {
				Dungeon.hero.viewDistance = PHASE2_VIEW_DISTANCE;
				Dungeon.observe();
			}
		}
	}

	@Override
	public void damage(int dmg, Object src) {
		// Assigning here shows the boss bar even when the first hit lands before act has assigned
		// it.
		if (!com.obletra.shatteredpixeldungeon.ui.BossHealthBar.isAssigned()) {
			com.obletra.shatteredpixeldungeon.ui.BossHealthBar.assignBoss(this);
		}
		// 二阶段无差别火属性伤害衰减 80%（火焰属性类型免疫）
		if (phase2Started && isUntypedFireSource(src)) {
			// Keeps 20%, so a 10-point untyped fire hit becomes 2; fire-typed sources skip this
			// and use the phase-2 resistance instead.
			dmg = Math.round(dmg * 0.2f);
		}
		// 二阶段无敌区域：英雄不在第1-3行时，任何攻击均无效
		if (phase2Started && Dungeon.hero != null) {
			// The check uses the hero's row, not the source, so minion, gas or thrown damage is
			// also cancelled while the hero is outside rows 1 to 3.
			int heroY = Dungeon.hero.pos / Dungeon.level.width();
			if (heroY < 1 || heroY > 3) {
				sprite.showStatus(CharSprite.POSITIVE, Messages.get(this, "invulnerable"));
				return;
			}
		}
		// 一阶段(自身血量>50%时)：HP最多降到 HT/2，多余伤害不扣除
		if (!phase2Started) {
			int phase2HP = HT / 2;
			// Example with HT 100: at HP 60 a 25-point hit is cut to 10, leaving HP at 50. Once HP
			// is 50 or less, phase-1 hits deal 0 until act starts phase 2.
			if (HP > phase2HP && HP - dmg < phase2HP) {
				dmg = HP - phase2HP;
			} else if (HP <= phase2HP) {
				dmg = 0;
			}
		}
		super.damage(dmg, src);
	}

	@Override
	public int attackSkill(Char target) {
		// Zero accuracy backs up damageRoll; the boss is meant to harm only through its scripted
		// attacks.
		return 0;
	}
	
	@Override
	protected boolean act() {
		// Dead bosses defer to Mob.act without running any fight logic.
		if (!isAlive()) {
			return super.act();
		}
	
		// 英雄进入第15行以上（y<15）时才封印场地并召唤野草丛，此前保持等待
		if (!phase1Started) {
			if (Dungeon.hero == null || !Dungeon.hero.isAlive()) {
				return super.act();
			}
			int heroY = Dungeon.hero.pos / Dungeon.level.width();
			if (heroY >= 15) {
				return super.act();
			}
			phase1Started = true;
			Dungeon.level.seal();
			spawnPhase1Vines();
		}

		// Repeated each act because the bar may have been unassigned, for example after a reload.
		if (!com.obletra.shatteredpixeldungeon.ui.BossHealthBar.isAssigned() && (phase1Started || phase2Started)) {
			com.obletra.shatteredpixeldungeon.ui.BossHealthBar.assignBoss(this);
		}

		// 当生命值不高于一半，进入二阶段
		if (HP <= HT / 2) {
			((YuhuaqiSprite) sprite).setPhase2(true);
			// The one-time shift: resistances, debuff purge, removal of phase-1 vines and stumps,
			// lifting of the row-15 seal, hero relocation, grass reshuffle and minion spawn.
			if (!phase2Started) {
				phase2Started = true;
				applyPhase2Resistances();
				wallOffset = 0;
				// 清除身上自己的负面效果
				java.util.HashSet<Buff> buffsToRemove = new java.util.HashSet<>();
				for (Buff buff : buffs()) {
					if (buff.type == Buff.buffType.NEGATIVE) {
						buffsToRemove.add(buff);
					}
				}
				for (Buff buff : buffsToRemove) {
					buff.detach();
				}
				// 把地图上所有的小野草丛全部摧毁
				for (Mob m : Dungeon.level.mobs.toArray(new Mob[0])) {
					if (m instanceof com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Vine) {
						m.destroy();
						m.sprite.die();
					}
				}
				// 清除树墩，并解除一阶段在第15行的触手封印
				int w = Dungeon.level.width();
				clearAllStumps();
				int[] p1Positions = { w * 15 + 7, w * 15 + 8 };
				for (int p : p1Positions) {
					if (Dungeon.level.map[p] == 23) {
						Level.set(p, Terrain.EMPTY_SP);
						GameScene.updateMap(p);
					}
				}
				
				// Only tentacle visuals on (7,15) and (8,15) go; any others stay in customWalls.
				java.util.Iterator<CustomTilemap> it = Dungeon.level.customWalls.iterator();
				while(it.hasNext()) {
					CustomTilemap vis = it.next();
					if (vis instanceof TentacleWallVisuals) {
						if (vis.tileY == 15 && (vis.tileX == 7 || vis.tileX == 8)) {
							it.remove();
							if (GameScene.scene != null) ((TentacleWallVisuals)vis).removeVis();
						}
					}
				}
				// Cell (8,18): column 8, row 18, below the row-15 line that later triggers the
				// next seal.
				int newPos = 8 + 18 * w;
	
				// 封锁场地，并把英雄传送到第18行
				Dungeon.level.seal();
	
				if (Dungeon.hero != null) {
					Dungeon.hero.pos = newPos;
					Dungeon.hero.sprite.place(newPos);
					// 清空所有探索记录，让整个地图重新被迷雾覆盖
					java.util.Arrays.fill(Dungeon.level.visited, false);
					java.util.Arrays.fill(Dungeon.level.mapped, false);
					// 设定视距为2
					Dungeon.level.viewDistance = PHASE2_VIEW_DISTANCE;
					Dungeon.hero.viewDistance = PHASE2_VIEW_DISTANCE;
				}
	
				// 随机让部分空地和草地变为草地或高草，作为氛围
				for (int i = 0; i < Dungeon.level.length(); i++) {
					int terrain = Dungeon.level.map[i];
					if (terrain == Terrain.EMPTY || terrain == Terrain.GRASS) {
						// Each plain EMPTY or GRASS cell has a 1-in-3 chance of becoming GRASS
						// or HIGH_GRASS, with even odds between the two.
						if (Random.Int(3) == 0) {
							int grassType = (Random.Int(2) == 0) ? Terrain.GRASS : Terrain.HIGH_GRASS;
							Level.set(i, grassType);
						}
					}
				}
				
				 // 生成长草丛
                for (int y = 5; y <= 14; y += 2) {
                    // One attempt per odd row 5 to 13, at a random column 3 to 12; a row whose
                    // chosen cell is impassable gets no vine, so up to five spawn.
                    int x = Random.IntRange(3, 12);
                    int cell = x + y * w;
                    if (cell >= 0 && cell < Dungeon.level.length() && Dungeon.level.passable[cell]) {
						YuhuaqiVine vine = new YuhuaqiVine();
						vine.pos = cell;
						Dungeon.level.mobs.add(vine);
						Actor.add(vine);
						if (GameScene.scene != null) GameScene.addSprite(vine);
                    }
                }

                // 在花花气周围 3x3 范围内召唤附属野草丛
                int rCount = 0;
                java.util.ArrayList<Integer> validRots = new java.util.ArrayList<>();
                int bcx = pos % w, bcy = pos / w;
                // The 3x3 ring around the boss offers at most eight cells, of which up to four get
                // a YuhuaqiRotLasher.
                for (int y = bcy - 1; y <= bcy + 1; y++) {
                    for (int x = bcx - 1; x <= bcx + 1; x++) {
                        int cell = x + y * w;
                        if (cell >= 0 && cell < Dungeon.level.length() && Dungeon.level.passable[cell] && cell != pos) {
                            validRots.add(cell);
                        }
                    }
                }
                while (rCount < 4 && !validRots.isEmpty()) {
                    int idx = Random.Int(validRots.size());
                    int cell = validRots.remove(idx);
                    YuhuaqiRotLasher rotLash = new YuhuaqiRotLasher();
                    rotLash.pos = cell;
                    Dungeon.level.mobs.add(rotLash);
                    Actor.add(rotLash);
                    if (GameScene.scene != null) GameScene.addSprite(rotLash);
                    rCount++;
                }
				
                // A single full map refresh covers the many Level.set calls in the grass pass,
                // which made no per-cell updates.
                GameScene.updateMap();
			    Dungeon.observe();
				playBossSfx("fpd/mp3/boss/forest/yhq_phase2_shift.mp3", 1f, 1f);
				PixelScene.shake(3.5f, 0.55f);
			}
			
			// 每回合维持二阶段的视距
			if (phase2Started) { 
				// Reapplied every phase-2 act so anything that widens sight, such as Light, is
				// pulled back to 2.
				enforcePhase2ViewDistance();
			}

			if (Dungeon.hero != null && Dungeon.hero.isAlive()) {
				int heroY = Dungeon.hero.pos / Dungeon.level.width();
				if (phase2Started) {
					// Climbing above row 15 seals it across columns 1 to 14, because fanLeft and
					// fanRight return the full width outside rows 4 to 14.
					if (heroY < 15 && !sealed15) {
						sealed15 = true;
						fireTentacleAndSeal(15);
					}
					// 英雄越过第4行时封印第4行
					if (heroY < 4 && !sealed4) {
						// Row 4 is sealed only between the current walls. The cooldown drops to 2,
						// so with the hero in range a cast comes on the third act.
						sealed4 = true;
						fireTentacleAndSeal(4);
						attackCooldown = 2; //封印后重置技能CD
					}
				}

				
				// While the hero is in the corridor rows 4 to 14 the fan narrows one stage every
				// third such act, so stage 6 is reached after 18 of them.
				if (heroY >= 4 && heroY <= 14) {
					if (wallOffset < 6) {
						wallTickCounter++;
						if (wallTickCounter >= 3) { // 每 3 次 act 推进一次肉墙
							wallTickCounter = 0;
							wallOffset++;
							extendWalls(wallOffset);
						}
					}
				}
			}

					
			// 封印毒气处理
			int heroY = -1;
			if (Dungeon.hero != null && Dungeon.hero.isAlive()) {
				heroY = Dungeon.hero.pos / Dungeon.level.width();
			}

			if (phase2Started) {

				// At full stage, each act the hero spends in the corridor adds 100 corrosive gas
				// at (7,14) and (8,14), the corridor's lower end.
				if (wallOffset == 6) {
					if (heroY >= 4 && heroY <= 14) {
						int w = Dungeon.level.width();
						Blob b1 = Blob.seed(7 + 14 * w, 100, CorrosiveGas.class);
						if (b1 != null)
							GameScene.add(b1);
						Blob b2 = Blob.seed(8 + 14 * w, 100, CorrosiveGas.class);
						if (b2 != null)
							GameScene.add(b2);
					}
				}

				if (wallOffset > 0) {
					// 维护红色滤镜
					if (redFilter == null || redFilter.parent == null) {
						redFilter = new ColorBlock( PixelScene.uiCamera.width,  PixelScene.uiCamera.height, 0xFFFF0000);
						redFilter.camera = PixelScene.uiCamera;
						if (GameScene.scene != null) {
							GameScene.scene.add(redFilter);
						}
					}
					// 随推墙进度逐步变红
					float alphaBase = (wallOffset / 6f) * 0.45f;

					int heroY2 = -1;
					if (Dungeon.hero != null) {
						heroY2 = Dungeon.hero.pos / Dungeon.level.width();
					}
					// 如果在无敌区，半透明红（透明度减半）
					if (heroY2 >= 1 && heroY2 <= 3) {
						alphaBase /= 2f;
					}
					// Example: at stage 3 the alpha is 3/6*0.45 = 0.225, halved to 0.1125 while
					// the hero stands in rows 1 to 3.
					redFilter.alpha(alphaBase);
				}

				// CD攻击判断，保证只能在英雄距离BOSS3格范围内才会丢技能
				if (Dungeon.hero != null && Dungeon.hero.isAlive()) {
					// In phase 2 the cooldown only ticks while the hero is within 3 cells, so
					// staying away never builds toward a cast.
					boolean canAttack = Dungeon.level.distance(pos, Dungeon.hero.pos) <= 3;
					if (canAttack) {
						if (attackCooldown <= 0) {
							attackCooldown = 3;
							// Casting returns early; the unconditional spend at the end is not
							// reached twice.
							castVineAttack();
							spend(Actor.TICK);
							return true;
						} else {
							attackCooldown--;
						}
					}
				}
			}
			spend(Actor.TICK);
			return true;
		}

		// 一阶段：按CD施放藤蔓攻击
		((YuhuaqiSprite) sprite).setPhase2(false);
		// In phase 1 the cooldown ticks every act regardless of distance, as long as the hero is
		// alive.
		if (Dungeon.hero != null && Dungeon.hero.isAlive()) {
			if (attackCooldown <= 0) {
				attackCooldown = 3;
				castVineAttack();
				spend(Actor.TICK);
				return true;
			} else {
				attackCooldown--;
			}
		}

		spend(Actor.TICK);
		return true;
	}

	/**
	 * One 1x1 flesh wall cell whose tilemap shows the single tile index computed by fleshTile.
	 */
	public static class FleshWallVisuals extends CustomTilemap {
		{ texture = "fpd/png/yuhuaqi_flesh_wall.png"; }
		public int tile;
		public FleshWallVisuals(int tileX, int tileY, int tile) {
			this.tileX = tileX; this.tileY = tileY; tileW = 1; tileH = 1; this.tile = tile;
		}
		public FleshWallVisuals() { super(); }
		@Override
		public void storeInBundle(Bundle b) { super.storeInBundle(b); b.put("tile", tile); }
		@Override
		public void restoreFromBundle(Bundle b) {
			super.restoreFromBundle(b);
			// Older saves without a tile key fall back to tile 0; size is forced back to 1x1 on
			// restore.
			tile = b.contains("tile") ? b.getInt("tile") : 0;
			tileW = 1; tileH = 1;
		}
		@Override
		public Tilemap create() {
			Tilemap vis = super.create();
			// Shows the one stored tile index as a 1-wide map.
			vis.map(new int[] { tile }, 1);
			return vis;
		}
	}
	
	// 触手封印视觉
	public static class TentacleWallVisuals extends CustomTilemap {
		{ texture = "fpd/png/yuhuaqi_vine_tentacle.png"; }
		/**
		 * Layer 0 to 3 selects a column via layer % 3 (so layers 0 and 3 share art) and a fixed
		 * pixel offset, giving four overlapping copies per cell.
		 */
		public int layer = 0;
		public TentacleWallVisuals() { super(); }
		public TentacleWallVisuals(int tileX, int tileY, int layer) {
			this.tileX = tileX; this.tileY = tileY; tileW = 1; tileH = 1;
			this.layer = layer;
		}
		
		@Override
		public Tilemap create() {
			Tilemap vis = super.create();
			int col = layer % 3;
			vis.map(mapSimpleImage(col, 0, 48), tileW);
			// 各层错开偏移，形成叠合效果
			if (layer == 1) {
				vis.x -= 3; vis.y += 3;
			} else if (layer == 2) {
				vis.x += 3; vis.y -= 3;
			} else if (layer == 3) {
				vis.y -= 5;
			}
			return vis;
		}
		
		public void removeVis() {
			// vis exists only after create has run, so removal is skipped for seals never drawn.
			if (vis != null) {
				vis.killAndErase();
			}
		}
	}
	// 肉墙扇形：第4-14行之间，随阶段推进两侧肉墙向中间收拢
	private  static final int FAN_TOP = 4;
	/**
	 * The fan covers rows 4 to 14; outside that band no cell is ever flesh.
	 */
	private  static final int FAN_BOTTOM = 14;
	/**
	 * Vine hits a stump needs before it breaks, counted in hitStump.
	 */
	private static final int STUMP_HITS = 2;
	/**
	 * Half-width of the open corridor on row y at a given stage, growing with distance from row 1.
	 * Example: stage 1, row 4 gives dy 3, 3*1.6+0.5 = 5.3, half 5; stage 6, row 4 gives 0.75+0.5,
	 * half 1. The result is clamped to 1..7; stage 0 always returns 7.
	 */
	private static int fanHalf(int stage, int y) {
		if (stage <= 0) return 7;
		float dy = ((y + 0.5f) - 1.5f);
		// 半宽 = dy * tan(θ)
		int half = (int) (dy * FAN_TAN[Math.min(stage, FAN_TAN.length - 1)] + 0.5f);
		return Math.max(1, Math.min(7, half));
	}

	// 各阶段的扇形张角正切值
	private  static final float[] FAN_TAN = { 0.0f, 1.6f, 1.1f, 0.8f, 0.55f, 0.38f, 0.25f };
	/**
	 * The open corridor on a row runs from fanLeft to fanRight inclusive, centred between columns
	 * 7 and 8. With half 5 it is columns 3 to 12; with half 1 it is 7 to 8. Outside the fan rows
	 * the full span 1 to 14 is returned.
	 */
	private static int fanLeft(int stage, int y) {
		if (y < FAN_TOP || y > FAN_BOTTOM) return 1;
		return 8 - fanHalf(stage, y);
	}

	private static int fanRight(int stage, int y) {
		if (y < FAN_TOP || y > FAN_BOTTOM) return 14;
		return 7 + fanHalf(stage, y);
	}

	/**
	 * A cell is flesh only inside the fan rows and columns 1 to 14 and outside the corridor for
	 * that stage; stage 0 gives no flesh at all.
	 */
	private static boolean isFlesh(int stage, int x, int y) {
		if (y < FAN_TOP || y > FAN_BOTTOM) return false;
		if (x < 1 || x > 14) return false;
		return x < fanLeft(stage, y) || x > fanRight(stage, y);
	}
	
	// 播放触手伸出动画后封印该行
	private void fireTentacleAndSeal(int y) {
		// Animates one vine segment per cell of the row's current corridor and then seals it. The
		// animation is skipped when there is no scene or the boss sprite is detached, but the seal
		// always happens.
		int w = Dungeon.level.width();
		int left = fanLeft(wallOffset, y);
		int right = fanRight(wallOffset, y);

		if (GameScene.scene != null && ((CharSprite)sprite).parent != null) {
			float totalDuration = 0.20f;
			int N = right - left + 1;
			for (int i = 0; i < N; i++) {
				int pos = left + i + y * w;
				// Linear stagger across 0.2 s: with 4 cells the delays are 0, 0.05, 0.1 and 0.15
				// s.
				float delay = totalDuration * ((float)i / N); // 均匀延时
				VineSegment segment = new VineSegment(pos, delay, 90f);
				((CharSprite)sprite).parent.add(segment);
			}
		}

		sealRow(y);
	}

	/**
	 * Turns every corridor cell of row y at the current wall stage into terrain 23 with four
	 * tentacle layers each, the same pattern used in phase 1.
	 */
	private void sealRow(int y) {
		int w = Dungeon.level.width();
		int left = fanLeft(wallOffset, y);
		int right = fanRight(wallOffset, y);
		for (int x = left; x <= right; x++) {
			int pos = x + y * w;
			Level.set(pos, 23);
			GameScene.updateMap(pos);
			for (int layer = 0; layer < 4; layer++) {
				TentacleWallVisuals vis = new TentacleWallVisuals(x, y, layer);
				Dungeon.level.customWalls.add(vis);
				if (GameScene.scene != null) {
					GameScene.scene.addCustomWall(vis);
				}
			}
		}
		playBossSfxVariant(Assets.Sounds.FPD_YHQ_TENTACLE_SEALS, 0.98f, 0.96f, 0.05f);
	}

	/** 扇形推进至第 k 阶段：新变为肉墙的格子挤压其中的角色并封死 */
	private void extendWalls(int k) {
		// Advances the fan to stage k. Only cells that are flesh at k but not at k-1 are crushed,
		// stripped of tentacles and turned to WALL, so a cell is never crushed twice.
		int w = Dungeon.level.width();
		for (int y = 4; y <= 14; y++) {
			for (int x = 1; x <= 14; x++) {
				if (isFlesh(k, x, y) && !isFlesh(k - 1, x, y)) {
					int pos = x + y * w;
					// Crush comes before Level.set, so the character still occupies the cell when
					// it is found and pushed aside.
					crush(pos, k);
					removeTentaclesAt(x, y);
					Level.set(pos, Terrain.WALL);
					GameScene.updateMap(pos);
				}
			}
			// 通道内随机长出高草
			for (int x = fanLeft(k, y); x <= fanRight(k, y); x++) {
				// Each EMPTY or GRASS cell left in the corridor has a 1-in-5 chance of turning
				// into HIGH_GRASS per advance.
				int posA = x + y * w;
				int terr = Dungeon.level.map[posA];
				if (terr == Terrain.EMPTY || terr == Terrain.GRASS) {
					if (Random.Int(5) == 0) {
						Level.set(posA, Terrain.HIGH_GRASS);
						GameScene.updateMap(posA);
					}
				}
			}
		}
		// Visuals are rebuilt for the whole stage because newly added cells change the edge tiles
		// of their neighbours.
		rebuildFleshVisuals(k);
		PixelScene.shake(3, 0.5f);
		playBossSfxVariant(Assets.Sounds.FPD_YHQ_FLESH_WALLS, 1.0f, 1.0f, 0.05f);
	}

	/**
	 * Removes tentacle visuals on one cell so a seal swallowed by the wall does not draw over the
	 * flesh.
	 */
	private void removeTentaclesAt(int x, int y) {
		java.util.Iterator<CustomTilemap> it = Dungeon.level.customWalls.iterator();
		while (it.hasNext()) {
			CustomTilemap vis = it.next();
			if (vis instanceof TentacleWallVisuals && vis.tileX == x && vis.tileY == y) {
				it.remove();
				((TentacleWallVisuals) vis).removeVis();
			}
		}
	}

	/**
	 * Builds the tile index: bit 1 if the cell toward the centre is open, bit 2 if the cell below
	 * is open or past row 14, bit 4 if the cell above is open or before row 4. A 4x4 position
	 * pattern (quad) and the side (left block 0, right block 16) choose the row of 8. Example at
	 * stage 1, (1,5): mask 1+2 = 3, quad 1+1*4 = 5, row 5, tile 3+5*8 = 43.
	 */
	private static int fleshTile(int stage, int x, int y) {
		boolean left = x < 8;
		int mask = 0;
		int nx = left ? x + 1 : x - 1;
		if (!isFlesh(stage, nx, y)) mask |= 1;
		if (y + 1 > 14 || !isFlesh(stage, x, y + 1)) mask |= 2;
		if (y - 1 < 4 || !isFlesh(stage, x, y - 1)) mask |= 4;
		int quad = (x & 3) + (y & 3) * 4;
		int row = (left ? 0 : 1) * 16 + quad;
		return mask + row * 8;
	}

	/**
	 * Drops every existing flesh visual, then recreates one per flesh cell for the given stage.
	 */
	private void rebuildFleshVisuals(int stage) {
		java.util.Iterator<CustomTilemap> it = Dungeon.level.customWalls.iterator();
		while (it.hasNext()) {
			CustomTilemap vis = it.next();
			if (vis instanceof FleshWallVisuals) {
				it.remove();
				vis.destroyVisual();
			}
		}
		for (int y = 4; y <= 14; y++) {
			for (int x = 1; x <= 14; x++) {
				if (isFlesh(stage, x, y)) {
					FleshWallVisuals vis = new FleshWallVisuals(x, y, fleshTile(stage, x, y));
					Dungeon.level.customWalls.add(vis);
					if (GameScene.scene != null) {
						GameScene.scene.addCustomWall(vis);
					}
				}
			}
		}
	}

	/** 肉墙挤压：伤害格中角色，英雄会被推向通道一侧并附加淤泥 */
	private void crush(int pos, int stage) {
		// Hurts whoever is on a cell the wall is about to fill; only the hero is also moved and
		// slowed.
		Char ch = Actor.findChar(pos);
		if (ch == null) return;
		// Scales with the victim's maximum HP: at HT 80 it deals round(16 to 24), and never less
		// than 1.
		int crushDmg = Math.max(1, Math.round(ch.HT * Random.Float(0.2f, 0.3f)));
		ch.damage(crushDmg, this);
		if (ch == Dungeon.hero && ch.isAlive()) {
			Dungeon.hero.sprite.operate(pos);
			int w = Dungeon.level.width();
			int hX = pos % w;
			int hY = pos / w;
			// The hero is pushed toward the centre, landing on the first open, passable,
			// unoccupied cell in that row; if none is found the hero stays on the cell that
			// becomes wall.
			int dir = (hX < 8) ? 1 : -1;
			int newPos = pos; // 找不到空位时留在原地
			for (int x = hX + dir; x >= 1 && x <= 14; x += dir) {
				int cell = x + hY * w;
				if (!isFlesh(stage, x, hY) && Dungeon.level.passable[cell] && Actor.findChar(cell) == null) {
					newPos = cell;
					break;
				}
			}
			if (newPos != pos) {
				Dungeon.hero.pos = newPos;
				Dungeon.hero.sprite.move(pos, newPos);
			}
			// Ooze for 3 turns on top of the crush damage.
			Buff.affect(Dungeon.hero, com.obletra.shatteredpixeldungeon.actors.buffs.Ooze.class).set(3f);
			playBossSfx("fpd/mp3/boss/forest/yhq_flesh_crush.mp3", 0.95f, Random.Float(0.95f, 1.05f));
		}
	}
	
	
	/** 树墩被藤蔓命中：累计 2 次后破坏，否则留下烧痕 */
	public static void hitStump(int cell) {
		// Only cells holding a stump decoration count. The first hit tints the stump; the second
		// hit (STUMP_HITS) removes it.
		CustomForestBossLevel.ForestDeco ct = CustomForestBossLevel.decoAt(cell);
		if (ct == null || !ct.stump) return;

		ct.hits++;
		CellEmitter.get(cell).burst(LeafParticle.GENERAL, 6);
		if (ct.hits >= STUMP_HITS) {
			removeStump(ct, cell);
			playBossSfx("fpd/mp3/boss/forest/yhq_stump_break.mp3", 0.95f, Random.Float(0.94f, 1.06f));
		} else {
			playBossSfx("fpd/mp3/boss/forest/yhq_stump_hit.mp3", 0.88f, Random.Float(0.94f, 1.06f));
			// 烧痕：暗红色调
			if (ct.getVisual() != null) ct.getVisual().tint(0.35f, 0.08f, 0.04f, 0.4f);
		}
	}

	/** 移除树墩装饰，并把该格恢复为草地 */
	private static void removeStump(com.obletra.shatteredpixeldungeon.levels.CustomForestBossLevel.ForestDeco ct, int cell) {
		// The stump decoration is taken off the level and the cell becomes GRASS, which leaves it
		// open to later vine paths.
		Dungeon.level.customTiles.remove(ct);
		ct.destroyVisual();
		Level.set(cell, Terrain.GRASS);
		GameScene.updateMap(cell);
		CellEmitter.get(cell).burst(LeafParticle.GENERAL, 14);
	}

	/** 清除场地上的所有树墩 */
	private static void clearAllStumps() {
		int w = Dungeon.level.width();
		// Iterates over a copy because removeStump deletes from customTiles during the loop.
		for (CustomTilemap ct : Dungeon.level.customTiles.toArray(new CustomTilemap[0])) {
			if (ct instanceof com.obletra.shatteredpixeldungeon.levels.CustomForestBossLevel.ForestDeco && ((com.obletra.shatteredpixeldungeon.levels.CustomForestBossLevel.ForestDeco) ct).stump) {
				removeStump((CustomForestBossLevel.ForestDeco) ct, ct.tileX + ct.tileY * w);
			}
		}
	}

	/**
	 * Builds three vine paths aimed at the hero's cell from random edge points of the 1..14 arena
	 * box, then hands them to a one-tick VineWarningBuff so the hero sees leaf warnings before the
	 * strike.
	 */
	private void castVineAttack() {
		int w = Dungeon.level.width();
		int h = Dungeon.level.height();
		int minX = 1;
		int minY = 1;
		int maxX = 14;
		int maxY = 14;

		int targetPos = Dungeon.hero.pos;

		// 从场地边缘随机选 3 个起点，向英雄所在位置延伸藤蔓路径
		java.util.ArrayList<java.util.ArrayList<Integer>> paths = new java.util.ArrayList<>();
		java.util.ArrayList<Integer> chosenStarts = new java.util.ArrayList<>();

		for (int k = 0; k < 3; k++) {
			int startX = 0, startY = 0, startPos = 0;
			for (int tries = 0; tries < 10; tries++) {
				// Two thirds of starts lie on the top or bottom edge, one third on the left or
				// right edge.
				if (Random.Int(3) < 2) {
					// 2/3 概率：上下两侧边
					startX = Random.Int(maxX - minX + 1) + minX;
					startY = (Random.Int(2) == 0) ? minY : maxY;
				} else {
					// 1/3 概率：左右两侧边
					startX = (Random.Int(2) == 0) ? minX : maxX;
					startY = Random.Int(maxY - minY + 1) + minY;
				}
				startPos = startX + startY * w;
				// Up to 10 draws to avoid repeating an earlier start; if all 10 repeat, the last
				// draw is kept as a duplicate.
				if (!chosenStarts.contains(startPos)) {
					break;
				}
			}
			chosenStarts.add(startPos);

			// WONT_STOP lets the line pass through walls, so the filtering below decides where the
			// vine actually runs.
			Ballistica line = new Ballistica(startPos, targetPos, Ballistica.WONT_STOP);

			// 进入可通行区域后遇到障碍即停止，障碍为树墩时将其计入路径
			java.util.ArrayList<Integer> singlePath = new java.util.ArrayList<>();
			boolean enteredOpen = false;
			for (int i : line.path) {
				// Cells outside the level and the boss's own cell are skipped, so a vine passes
				// through the boss harmlessly.
				if (i < 0 || i >= w * h || i == pos) continue;
				int px = i % w;
				int py = i / w;
				// 忽略场地范围之外的格子
				if (px < minX || px > maxX || py < minY || py > maxY) continue;
				boolean solid = !Dungeon.level.passable[i];
				if (!solid) {
					enteredOpen = true;
					if (!singlePath.contains(i)) {
						singlePath.add(i);
					}
				} else if (enteredOpen) {
					if (CustomForestBossLevel.isStump(i)) {
						singlePath.add(i);
					}
					break;
				}
			}
			paths.add(singlePath);
		}

		// append rather than affect, so a second cast while one is pending adds another buff
		// instead of replacing it.
		VineWarningBuff buff = Buff.append(this, VineWarningBuff.class, 1f);
		buff.setup(paths);
	}

	private static void playBossSfx(String asset, float volume, float pitch) {
		// Sound is skipped when no libGDX application is running.
		if (Gdx.app != null) {
			Sample.INSTANCE.play(asset, volume, pitch);
		}
	}

	/** 从多个音效中随机挑选一个，并对音调做随机浮动 */
	private static void playBossSfxVariant(String[] assets, float volume, float basePitch, float variance) {
		// Picks one variant at random and scales the pitch randomly: base 1.0 with variance 0.05
		// gives 0.95 to 1.05.
		if (Gdx.app != null && assets != null && assets.length > 0) {
			Sample.INSTANCE.play(Random.element(assets), volume,
					basePitch * Random.Float(1f - variance, 1f + variance));
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("phase2Started", phase2Started);
		bundle.put("phase1Started", phase1Started);
		bundle.put("wallOffset", wallOffset);
		bundle.put("wallTickCounter", wallTickCounter);
		bundle.put("attackCooldown", attackCooldown);
		bundle.put("sealed15", sealed15);
		bundle.put("sealed4", sealed4);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		phase2Started = bundle.getBoolean("phase2Started");
		phase1Started = bundle.getBoolean("phase1Started");
		wallOffset = bundle.getInt("wallOffset");
		wallTickCounter = bundle.getInt("wallTickCounter");
		attackCooldown = bundle.getInt("attackCooldown");
		sealed15 = bundle.getBoolean("sealed15");
		sealed4 = bundle.getBoolean("sealed4");
		// The initializer reinstalls phase-1 resistances, so phase 2 must reapply its own; the
		// sprite may not exist yet during restore, hence the type check.
		if (phase2Started) {
			applyPhase2Resistances();
			if (sprite instanceof YuhuaqiSprite) {
				((YuhuaqiSprite) sprite).setPhase2(true);
			}
		}
	}
	
	/**
	 * Holds the pending vine paths for one tick, shows leaf emitters on each path cell, then
	 * strikes every cell in its act and detaches.
	 */
	public static class VineWarningBuff extends com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff {
		/**
		 * Each inner list is one path in travel order; element 0 is the edge start and the last is
		 * where the vine stopped.
		 */
		public java.util.ArrayList<java.util.ArrayList<Integer>> paths;
		private java.util.ArrayList<com.watabou.noosa.particles.Emitter> emitters = new java.util.ArrayList<>();

		/**
		 * Must be called right after Buff.append; without it paths stays null and act does nothing
		 * but detach.
		 */
		public void setup(java.util.ArrayList<java.util.ArrayList<Integer>> paths) {
			this.paths = paths;
			for (java.util.ArrayList<Integer> path : paths) {
				for (int pos : path) {
					com.watabou.noosa.particles.Emitter e = com.obletra.shatteredpixeldungeon.effects.CellEmitter.get(pos);
					e.pour(com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle.GENERAL, 0.05f);
					emitters.add(e);
				}
			}
			playBossSfx("fpd/mp3/boss/forest/yhq_vine_warn.mp3", 0.85f, Random.Float(0.94f, 1.06f));
		}

		@Override
		public void fx(boolean on) {
			// Switching the effect off stops the leaf emitters started in setup.
			if (!on) {
				for (com.watabou.noosa.particles.Emitter e : emitters) {
					e.on = false;
				}
				emitters.clear();
			}
		}

		@Override
		public boolean act() {
			// Strikes fire only while the boss is alive; after death the buff just detaches.
			if (target.isAlive() && paths != null) {
				for (java.util.ArrayList<Integer> path : paths) {
					if (path.isEmpty()) continue;
					int startPos = path.get(0);
					int endPos = path.get(path.size() - 1);
					int w = Dungeon.level.width();
					
					float dx = endPos % w - startPos % w;
					float dy = endPos / w - startPos / w;
					// Angle from the first to the last path cell plus 90 degrees, matching the
					// sprite's upright art. Example: a path running straight right gives atan2(0,
					// dx) = 0, so 90.
					float angle = (float)Math.toDegrees(Math.atan2(dy, dx)) + 90f;
					
					int N = path.size();
					float totalDuration = 0.20f; // 所有藤蔓段在 0.2 秒内依次出现
					for (int i = 0; i < N; i++) {
						int pos = path.get(i);
						// 按平方根分布延时
						float delay = totalDuration * (float)Math.sqrt((float)i / N);
						VineSegment segment = new VineSegment(pos, delay, angle);
						((CharSprite)target.sprite).parent.add(segment);

						// 命中树墩时计数，否则压平草丛并伤害格中角色
						if (CustomForestBossLevel.isStump(pos)) {
							hitStump(pos);
						} else {
							// HIGH_GRASS or FURROWED_GRASS on the path is flattened to GRASS.
							if (Dungeon.level.map[pos] == Terrain.HIGH_GRASS || Dungeon.level.map[pos] == Terrain.FURROWED_GRASS) {
								Level.set(pos, Terrain.GRASS);
								GameScene.updateMap(pos);
							}

							Char ch = Actor.findChar(pos);
							// Every character on a path cell except the boss takes 5 to 8 damage,
							// minions included.
							if (ch != null && ch != target) {
								int dmg = Random.NormalIntRange(5, 8);
								ch.damage(dmg, this);
								if (ch == Dungeon.hero) {
									Dungeon.hero.sprite.operate(pos);
								}
							}
						}
					}
				}
				PixelScene.shake(3, 0.5f);
				playBossSfxVariant(Assets.Sounds.FPD_YHQ_VINE_WHIPS, 0.98f, 1.0f, 0.05f);
			}
			// Detaches after one strike, so each buff fires exactly once.
			detach();
			return true;
		}
		
		private static final String PATH_COUNT = "path_count";
		private static final String PATH_PREFIX = "path_";

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			if (paths != null) {
				bundle.put(PATH_COUNT, paths.size());
				for (int i = 0; i < paths.size(); i++) {
					java.util.ArrayList<Integer> path = paths.get(i);
					int[] arr = new int[path.size()];
					for (int j = 0; j < arr.length; j++) {
						arr[j] = path.get(j);
					}
					bundle.put(PATH_PREFIX + i, arr);
				}
			}
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			// A missing array comes back as an empty path, which act skips.
			if (bundle.contains(PATH_COUNT)) {
				int count = bundle.getInt(PATH_COUNT);
				paths = new java.util.ArrayList<>();
				for (int i = 0; i < count; i++) {
					java.util.ArrayList<Integer> path = new java.util.ArrayList<>();
					int[] arr = bundle.getIntArray(PATH_PREFIX + i);
					if (arr != null) {
						for (int c : arr) {
							path.add(c);
						}
					}
					paths.add(path);
				}
			}
		}
	}
	
 	/**
 	 * One animated vine tile: it waits for its delay, grows quadratically over 0.15 s, holds for
 	 * 0.3 s, fades over 0.2 s, then removes itself.
 	 */
 	public static class VineSegment extends Image {
		private float delay;
		private float duration = 0.15f;
		private float time = 0f;
		private boolean started = false;

		public VineSegment(int cell, float delay, float angle) {
			super("fpd/png/yuhuaqi_vine_tentacle.png");
			this.delay = delay;
			// 随机选取贴图中的一帧
			int h = texture.height;
			// The texture is read as a grid of 16-pixel frames, 3 columns wide; a random frame is
			// picked for variety.
			int numRows = Math.max(1, h / 16);
			int row = Random.Int(numRows);
			int col = Random.Int(3);
			frame(col * 16, row * 16, 16, 16);
			int cellX = cell % Dungeon.level.width();
			int cellY = cell / Dungeon.level.width();
			
			x = cellX * DungeonTilemap.SIZE; 
			y = cellY * DungeonTilemap.SIZE - 8; // 向上偏移半格
			// The pivot is the bottom centre of the frame, so rotation and vertical growth start
			// from the cell rather than the frame's middle.
			origin.set(8, 16);
			
			// 按藤蔓方向旋转
			this.angle = angle;
			
			// Starts with zero height and hidden, so nothing shows until the delay runs out.
			scale.set(1f, 0f);
			visible = false;
		}
		
		@Override
		public void update() {
			super.update();
			if (!started) {
				delay -= com.watabou.noosa.Game.elapsed;
				if (delay <= 0) {
					started = true;
					visible = true;
				}
			} else {
				time += com.watabou.noosa.Game.elapsed;
				// Example: halfway through the growth p is 0.25, so the height scale is 0.375 of
				// the full 1.5.
				if (time < duration) {
					// 伸出阶段按平方加速
					float p = time / duration;
					p = p * p;
					scale.set(1.2f, 1.5f * p);
				} else {
					scale.set(1.2f, 1.5f);
					// 停留 0.3 秒后在 0.2 秒内淡出
					if (time > duration + 0.3f) {
						// Example: 0.1 s into the fade the alpha is 0.5; from 0.2 s on the segment
						// is killed, about 0.65 s after it first appeared.
						float fade = 1f - ((time - duration - 0.3f) / 0.2f);
						if (fade <= 0f) {
							killAndErase();
						} else {
							alpha(fade);
						}
					}
				}
			}
		}
	}

	/** 判断是否为非火元素攻击的火焰类伤害来源 */
	private static boolean isUntypedFireSource(Object src) {
		// Returns true for fire-like damage that does not carry the fire element, and false for
		// any fire-typed source.
		if (src == null) return false;
		if (src instanceof com.obletra.shatteredpixeldungeon.elemental.Elements) {
			String elem = ((com.obletra.shatteredpixeldungeon.elemental.Elements) src).getElement();
			// 英雄攻击时按所用武器的元素判断
			if (src == Dungeon.hero && Dungeon.hero != null && Dungeon.hero.belongings != null) {
				com.obletra.shatteredpixeldungeon.items.KindOfWeapon w = Dungeon.hero.belongings.attackingWeapon();
				if (w instanceof com.obletra.shatteredpixeldungeon.elemental.Elements) elem = ((com.obletra.shatteredpixeldungeon.elemental.Elements) w).getElement();
			}
			if ("FIRE_ELEMENT".equals(elem)) return false;
		}
		if (src instanceof com.obletra.shatteredpixeldungeon.actors.blobs.Fire) return true;
		// Any other source whose class simple name contains "Fire" also counts, so damage() cuts
		// it to 20% in phase 2.
		return src.getClass().getSimpleName().contains("Fire");
	}

	/**
	 * Makes the boss strongly resist typed fire in phase 2 while changing its ice value.
	 */
	private void applyPhase2Resistances() {
		setElementalResistance("FIRE_ELEMENT", 0.8f);
		setElementalResistance("ICE_ELEMENT", -0.3f);
	}
	
	/**
	 * Phase-2 vine that grants no experience and sees only one cell.
	 */
	public static class YuhuaqiVine extends Vine {
		public YuhuaqiVine() {
			EXP = 0;
			maxLvl = -2;
			state = WANDERING = new Waiting();
			viewDistance = 1;
		}
		/**
		 * Used as both the starting and the wandering state; on noticing an enemy it calls reveal
		 * and spends a tick before the usual wandering response.
		 */
		private class Waiting extends Mob.Wandering {
			@Override
			protected boolean noticeEnemy() {
				reveal();
				spend(Actor.TICK);
				return super.noticeEnemy();
			}
		}
	}

	/** 二阶段附属野草丛：不能移动，攻击附带残废 */
	public static class YuhuaqiRotLasher extends Mob {

		{
			// Stationary phase-2 minion spawned around the boss; die removes any still alive.
			spriteClass = RotLasherSprite.class;

			HP = HT = 30;
			defenseSkill = 0;

			EXP = 0;
			maxLvl = -2;

			loot = Generator.Category.SEED;
			lootChance = 0.75f;

			state = WANDERING = new Waiting();

			viewDistance = 1;

			properties.add(Property.IMMOVABLE);
			properties.add(Property.MINIBOSS);

			// 野草丛的附属者可以免疫来自有毒气体的破坏
			immunities.add(ToxicGas.class);
		}

		@Override
		public void damage(int dmg, Object src) {
			// Any Burning damage destroys it outright, whatever the amount.
			if (src instanceof Burning) {
				destroy();
				sprite.die();
			} else {
				super.damage(dmg, src);
			}
		}

		@Override
		public int damageRoll() {
			return Random.NormalIntRange(10, 20);
		}

		@Override
		public int attackSkill(Char target) {
			return 25;
		}

		@Override
		public int attackProc(Char enemy, int damage) {
			damage = super.attackProc(enemy, damage);

			// Each landed hit cripples the target for 2 turns.
			Buff.affect(enemy, Cripple.class, 2f);

			return damage;
		}

		@Override
		public int drRoll() {
			return super.drRoll() + Random.NormalIntRange(0, 8);
		}

		@Override
		public boolean reset() {
			// Returning true here tells the caller the reset is handled without this minion doing
			// anything.
			return true;
		}


		@Override
		protected boolean getCloser( int target ) {
			return false;
		}

		@Override
		protected boolean getFurther( int target ) {
			return false;
		}

		/**
		 * Spends a tick when it notices an enemy before the usual wandering response.
		 */
		private class Waiting extends Mob.Wandering {
			@Override
			protected boolean noticeEnemy() {
				spend(Actor.TICK);
				return super.noticeEnemy();
			}
		}
	}
}
