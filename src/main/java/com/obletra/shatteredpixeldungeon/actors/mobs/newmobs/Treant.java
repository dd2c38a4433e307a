/*
 * Defines a forest mob that, once per life, roots a hunting target within six cells and otherwise
 * hunts and melees normally. The inner Hunting state checks buffUsed and the distance, then calls
 * entangle. entangle spends the attack time and either fires a bolt whose callback applies Roots
 * and calls next(), or applies Roots at once. buffUsed goes into the bundle so the single use
 * survives a reload. On death it may drop a random weapon or an Earthroot seed.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.effects.particles.EarthParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Earthroot;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.TreantSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class Treant extends Mob {

	/**
	 * Set by entangle and cleared nowhere except by restoring a saved false, so each Treant roots
	 * at most once.
	 */
	private boolean buffUsed = false;
	private static final String BUFF_USED = "buff_used";

	public Treant() {
		setElementalResistance("FIRE_ELEMENT", -1f);
		setElementalResistance("ELECTRICITY_ELEMENT", 0.5f);
		setElementalResistance("CORROSION_ELEMENT", -0.3f);
		setElementalResistance("LIGHT_ELEMENT", 0.5f);
		setElementalResistance("BLUNT_TYPE", 0.5f);
		setElementalResistance("CHOP_TYPE", -0.5f);
		spriteClass = TreantSprite.class;

		HT = 25;
		HP = HT;
		defenseSkill = 4;
		EXP = 4;
		maxLvl = 9;
		// Swaps in the inner Hunting state, which adds the entangle check before normal hunting.
		HUNTING = new Hunting();
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 1, 8 );
	}

	@Override
	public int attackSkill(Char target) {
		return 12;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 5);
	}

	/**
	 * Marks the ability used first, then always returns true. The caller uses sprite visibility to
	 * decide whether the turn ends now or after the bolt.
	 */
	private boolean entangle(Char target) {
		buffUsed = true;
		spend(attackDelay());
		if (sprite != null && ((CharSprite)sprite).visible) {
			sprite.zap(target.pos);
		}

		// The bolt is drawn only when a sprite is on screen. Its callback applies Roots and then
		// calls next(), so the turn stays open until the bolt lands.
		if (sprite != null && ((CharSprite) sprite).parent != null &&
				(((CharSprite) sprite).visible || ((CharSprite)target.sprite).visible)) {
			MagicMissile.boltFromChar(((CharSprite) sprite).parent,
					4,
					sprite,
					target.pos,
					new Callback() {
						@Override
						public void call() {
							applyEntangle(target);
							next();
						}
					});
			return true;
		} else {
			// With nothing to animate, Roots lands immediately in the same turn.
			applyEntangle(target);
			return true;
		}
	}

	private void applyEntangle(Char target) {
		// Uses prolong rather than affect, so Roots is set to a 2-turn duration instead of being
		// added to.
		Buff.prolong(target, Roots.class, 2f);
		if (target.sprite != null) {
			target.sprite.showStatus(CharSprite.NEGATIVE, Messages.get(this, "entangled"));
		}
		// Particles and sound play only when the hero can see the rooted cell.
		if (Dungeon.level.heroFOV[target.pos]) {
			CellEmitter.bottom(target.pos).burst(EarthParticle.FACTORY, 12);
			CellEmitter.bottom(target.pos).burst(LeafParticle.GENERAL, 8);
			Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_treant_root.mp3", 0.95f, Random.Float(0.95f, 1.05f));
		}
	}

	// 每只树人仅会使用一次缠绕，距离目标 6 格以内时触发
	private class Hunting extends Mob.Hunting {
		/**
		 * Range uses level distance, so an enemy 6 cells away qualifies and one 7 away does not.
		 * Returns false while a sprite is visible, which waits for the bolt callback. Returns true
		 * when the effect resolved instantly.
		 */
		@Override
		public boolean act(boolean enemyInFOV, boolean justAlerted) {
			enemySeen = enemyInFOV;
			if (!buffUsed && enemyInFOV && enemy != null && enemy.isAlive() &&
					!isCharmedBy(enemy) &&
					Dungeon.level.distance(pos, enemy.pos) <= 6) {
				if (entangle(enemy)) {
					return !((CharSprite) sprite).visible && !((CharSprite) enemy.sprite).visible;
				}
			}
			return super.act(enemyInFOV, justAlerted);
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(BUFF_USED, buffUsed);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		buffUsed = bundle.getBoolean(BUFF_USED);
	}

	@Override
	public void die(Object cause) {
		super.die(cause);
		// Drops on 33% of deaths, split evenly by Random.Int(2): about 16.5% a random weapon and
		// 16.5% an Earthroot seed.
		if (Random.Float() < 0.33f) {
			if (Random.Int(2) == 0) {
				Item weapon = Generator.random(Generator.Category.WEAPON);
				if (weapon != null) {
					Dungeon.level.drop(weapon, pos).sprite.drop();
				}
			} else {
				Dungeon.level.drop(new Earthroot.Seed(), pos).sprite.drop();
			}
		}
	}
}
