/*
 * Defines a rooted ranged mob that lobs a bomb at an enemy two to six cells away. On landing, the
 * projectile's callback drops a marker item on the target cell and schedules a DandelionBomb actor
 * one tick later, which hits characters within one step and removes the marker. A cooldown counter
 * is set by doAttack, lowered in act, checked in canAttack and saved with the mob, and it spaces
 * the throws. On death, clearBombs strips markers and pending bombs from the level.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.TargetedCell;
import com.obletra.shatteredpixeldungeon.effects.particles.DandelionFluffParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.DandelionSprite;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.BArray;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

public class Dandelion extends Mob {

	/**
	 * Acts left before canAttack allows another throw; doAttack sets 2, and act lowers it by one
	 * but never below 0.
	 */
	private int cooldown = 0;

	public Dandelion(){

		setElementalResistance("FIRE_ELEMENT", -1.5f);
		setElementalResistance("ICE_ELEMENT", -0.5f);
		setElementalResistance("CORROSION_ELEMENT", -0.3f);
		setElementalResistance("LIGHT_ELEMENT", 0.5f);
		setElementalResistance("CHOP_TYPE", -0.3f);

		mobDamageType = "BLUNT_TYPE";

		spriteClass = DandelionSprite.class;

		HT = 20;
		HP = 20;
		defenseSkill = 5;
		EXP = 4;
		maxLvl = 9;

		// With getCloser and getFurther returning false, IMMOVABLE keeps the mob where it stands,
		// so it fights only through canAttack and doAttack.
		properties.add(Property.IMMOVABLE);
	}

	private static final String COOLDOWN = "cooldown";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(COOLDOWN, cooldown);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		cooldown = bundle.getInt(COOLDOWN);
	}

	@Override
	protected boolean act() {
		// The decrement runs before super.act, so the AI sees the new value in the same act. After
		// a throw sets 2, the next act drops it to 1 and still blocks, and the act after reaches 0
		// and allows a throw.
		if (cooldown > 0) cooldown--;
		return super.act();
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(1,4);
	}

	@Override
	public int attackSkill( Char target ) {
		return 8;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 3);
	}

	@Override
	protected boolean getCloser(int target) {
		return false;
	}

	@Override
	protected boolean getFurther(int target) {
		return false;
	}

	public static class FluffParticle extends PixelParticle {

		public static final Emitter.Factory FACTORY = new Emitter.Factory() {
			@Override
			public void emit(Emitter emitter, int index, float x, float y) {
				((FluffParticle)emitter.recycle( FluffParticle.class )).reset(x, y);
			}
			@Override
			public boolean lightMode() {
				return true;
			}
		};

		public FluffParticle() {
			super();
			color(0xFFFFFF);
			lifespan = 1f;
		}

		public void reset(float x, float y) {
			revive();
			this.x = x + Random.Float(-2, 2);
			this.y = y + Random.Float(-2, 2);
			speed.set(Random.Float(-15, 15), Random.Float(-15, 15));
			left = lifespan;
		}

		@Override
		public void update() {
			super.update();
			float p = left / lifespan;
			// p falls from 1 to 0 over the lifespan, so alpha climbs from 0 to 0.5 at the midpoint
			// and back to 0; the 1.5 factor lifts the peak to 0.75.
			am = p < 0.5f ? p : 1f - p;
			am *= 1.5f;
			speed.x *= 0.9f;
			speed.y *= 0.9f;
		}
	}

	@Override
	public void die( Object cause ) {
		super.die( cause );
		clearBombs();
	}

	/**
	 * Removes every DandelionBombItem from every heap, whichever mob dropped it, then every
	 * DandelionBomb actor, with a puff where the hero can see. It returns at once if no level is
	 * loaded.
	 */
	public void clearBombs() {
		if (Dungeon.level == null) return;
		// Heaps and item lists are copied because items are removed and heaps destroyed while
		// looping.
		for (Heap h : new java.util.ArrayList<>(Dungeon.level.heaps.valueList())) {
			boolean removed = false;
			for (Item it : h.items.toArray(new Item[0])) {
				if (it instanceof DandelionBombItem) { h.items.remove(it); removed = true; }
			}
			if (removed) {
				// An emptied heap is destroyed; one that still holds items has its sprite
				// re-viewed and re-placed to show what is left.
				if (h.isEmpty()) h.destroy(); else if (h.sprite != null) { h.sprite.view(h).place(h.pos); }
			}
		}
		for (Actor a : Actor.all().toArray(new Actor[0])) {
			if (a instanceof DandelionBomb) {
				DandelionBomb b = (DandelionBomb)a;
				if (Dungeon.level.heroFOV[b.pos]) {
					CellEmitter.center(b.pos).burst(DandelionFluffParticle.BURST_FACTORY, 4);
				}
				Actor.remove(b);
			}
		}
	}

	/**
	 * Floor marker for a landed bomb: it shows frame 0 of a 16x16 TextureFilm cut from its own
	 * texture, built on first use and shared through the static FILM. It answers false to every
	 * pickup attempt.
	 */
	public static class DandelionBombItem extends com.obletra.shatteredpixeldungeon.items.Item implements com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture {
		private static final String TEX = "fpd/png/mob_projectiles.png";
		public static com.watabou.noosa.TextureFilm FILM;
		public DandelionBombItem(){ image = 0; stackable = false; }
		@Override public Object itemTexture(){ return TEX; }
		@Override public com.watabou.noosa.TextureFilm itemFilm(){ if (FILM == null) FILM = new com.watabou.noosa.TextureFilm(com.watabou.gltextures.TextureCache.get(TEX), 16, 16); return FILM; }
		@Override public String name(){ return "Dandelion Bomb"; }
		@Override public boolean doPickUp(com.obletra.shatteredpixeldungeon.actors.hero.Hero hero, int pos){ return false; }
	}

	public static class DandelionBomb extends Actor
			implements Elements,
			DamageType {

		public int pos;
		/**
		 * Acts left before explode; with the default 1, the first act lowers it to 0 and explodes
		 * at once.
		 */
		public int timer = 1;

		public DandelionBomb(int pos) {
			this.pos = pos;
		}

		@Override
		public String getElement() {
			return "PHYSICAL_ELEMENT";
		}

		@Override
		public String getDamageType() {
			return "BLUNT_TYPE";
		}


		@Override
		public boolean act() {
			timer--;
			// Reached only when timer started above 1. Each extra act shows the count as floating
			// text, plus a highlight, puff and sound if the hero sees the cell, then waits one
			// turn.
			if (timer > 0) {
				// визуальный отсчёт (между 1 и 0)
				com.watabou.utils.PointF p = com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap.raisedTileCenterToWorld(pos);
				com.obletra.shatteredpixeldungeon.effects.FloatingText.show(p.x, p.y, pos, String.valueOf(timer) + "...", 0xFF8800);
				if (Dungeon.level.heroFOV[pos]) {
					com.obletra.shatteredpixeldungeon.scenes.GameScene.effect(new com.obletra.shatteredpixeldungeon.effects.TargetedCell(pos, 0xFFE57F));
					com.obletra.shatteredpixeldungeon.effects.CellEmitter.get(pos).burst(DandelionFluffParticle.FACTORY, 2);
					com.watabou.noosa.audio.Sample.INSTANCE.play(com.watabou.utils.Random.element(com.obletra.shatteredpixeldungeon.Assets.Sounds.FPD_FM_FLUFF_PUFFS), 0.85f, com.watabou.utils.Random.Float(0.96f,1.06f));
				}
				this.spend(1f);
				return true;
			}
			// взрыв
			explode();
			return true;
		}

		private void explode() {
			com.watabou.noosa.audio.Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_fluff_burst.mp3", 0.95f, Random.Float(0.96f, 1.04f));

			if (Dungeon.level.heroFOV[pos]) {
				// сильные визуальные эффекты
				CellEmitter.center(pos).burst(DandelionFluffParticle.BURST_FACTORY, 8);
				CellEmitter.center(pos).burst(LeafParticle.GENERAL, 4);
				CellEmitter.center(pos).burst(Speck.factory(2), 4);
				com.watabou.noosa.Camera.main.shake(2, 0.25f);
			}

			// радиус 1 (эффект распространения) — неразрушающий
			PathFinder.buildDistanceMap(pos, BArray.not(Dungeon.level.solid, null), 1);
			for (int i = 0; i < PathFinder.distance.length; i++) {
				if (PathFinder.distance[i] < Integer.MAX_VALUE) {
					Char ch = Actor.findChar(i);
					if (ch != null) {
						int dmg = Random.NormalIntRange(5, 10);
						// Armor comes off a 5–10 roll: a roll of 7 against a drRoll of 3 deals 4,
						// and against 8 it deals nothing.
						dmg -= ch.drRoll();
						if (dmg > 0) ch.damage(dmg, this);
					}
				}
			}

			// убрать item с пола
			Heap h = (Dungeon.level != null ? Dungeon.level.heaps.get(pos) : null);
			if (h != null) {
				boolean removed = false;
				for (com.obletra.shatteredpixeldungeon.items.Item i : h.items.toArray(new com.obletra.shatteredpixeldungeon.items.Item[0])) {
					if (i instanceof DandelionBombItem) { h.items.remove(i); removed = true; }
				}
				if (removed) {
					if (h.isEmpty()) h.destroy(); else if (h.sprite != null) { h.sprite.view(h).place(h.pos); }
				}
			}

			Actor.remove(this);
		}
	}

	@Override
	protected boolean canAttack(Char enemy) {
		if (cooldown > 0) return false;
		int dist = Dungeon.level.distance(pos, enemy.pos);
		// An enemy closer than 2 or farther than 6 is out of range, so this mob never attacks an
		// adjacent enemy.
		if (dist < 2 || dist > 6) return false; // стрелять на 2–6 клеток
		com.obletra.shatteredpixeldungeon.mechanics.Ballistica bullet =
				new com.obletra.shatteredpixeldungeon.mechanics.Ballistica(pos, enemy.pos, 7);
		// Passes only if the trajectory stops on the enemy's cell, so anything in between blocks
		// the throw.
		return bullet.collisionPos == enemy.pos;
	}

	@Override
	protected boolean doAttack(Char enemy) {
		cooldown = 2; // перезарядка
		// The cell is fixed at throw time, and the bomb lands there even if the enemy moves.
		final int targetCell = enemy.pos;
		sprite.zap(targetCell);

		// снаряд с эффектом полета и колбэком на приземление
		final Dandelion.DandelionBombItem item = new Dandelion.DandelionBombItem();
		((Dandelion.DandelionMissileSprite)((CharSprite)sprite).parent
				.recycle(Dandelion.DandelionMissileSprite.class))
				.reset(sprite, targetCell, item, new Callback() {
					@Override
					public void call() {
						// If the dandelion died during the flight, the landing only puffs, with no
						// marker and no bomb.
						if (!isAlive()) {
							if (Dungeon.level != null && Dungeon.level.heroFOV[targetCell]) {
								CellEmitter.center(targetCell).burst(DandelionFluffParticle.BURST_FACTORY, 4);
								Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_FLUFF_PUFFS), 0.9f, Random.Float(0.95f, 1.05f));
							}
							return;
						}
						Heap h = Dungeon.level.drop(item, targetCell);
						if (h != null) h.sprite.drop();
						if (Dungeon.level.heroFOV[targetCell]) {
							GameScene.effect(new TargetedCell(targetCell, 0xFFE57F));
							CellEmitter.center(targetCell).burst(DandelionFluffParticle.FACTORY, 2);
							Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_FLUFF_PUFFS), 0.9f, Random.Float(0.95f, 1.05f));
						}
						Actor.addDelayed(new Dandelion.DandelionBomb(targetCell), 1f);
						next();
					}
				});
		spend( attackDelay() );
		return true;
	}

	/**
	 * Update spawns one DandelionFluffParticle at the missile's centre every 0.08 s of frame time,
	 * about every 5 frames at 60 fps (5 × 0.0167 ≈ 0.083 s). The timer resets to 0, dropping any
	 * overshoot, and nothing spawns without a parent.
	 */
	public static class DandelionMissileSprite extends MissileSprite {
		private float fluffTimer = 0f;
		@Override
		public void update() {
			super.update();
			if (parent != null) {
				fluffTimer += Game.elapsed;
				if (fluffTimer >= 0.08f) {
					fluffTimer = 0f;
					DandelionFluffParticle p = ((DandelionFluffParticle)parent.recycle(DandelionFluffParticle.class));
					p.reset(x + width()/2f, y + height()/2f);
					parent.add(p);
				}
			}
		}
	}
}
