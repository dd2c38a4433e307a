/*
 * Melee staff that carries an optional Wand. The wand adds a ZAP action that is forwarded to it,
 * its onHit runs after each melee hit by the hero, its status replaces the staff's, and it shapes
 * the particle glow. The wand field is null for an empty staff, and each wand-dependent path here
 * checks for that. The wand is saved and restored with the staff's bundle.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Blunt;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A staff that holds a wand: it zaps with the wand, and its melee hits carry the wand's on-hit
 * effect.
 */
public class MagesStaff extends MeleeWeapon {

	private Wand wand;

	public static final String AC_ZAP = "ZAP";

	{
		image = ItemSpriteSheet.MAGES_STAFF;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1.1f;

		tier = 1;

		defaultAction = AC_ZAP;
		usesTargeting = true;

		unique = true;
		bones = false;

		setDamageTypeId(BLUNT_TYPE);
		addWeaponType(new Blunt());
	}

	public MagesStaff() {
		wand = null;
	}

	/**
	 * Requires a non-null wand, which is identified and uncursed on the way in. this() first runs
	 * the no-wand constructor.
	 */
	public MagesStaff(Wand wand) {
		this();
		wand.identify();
		wand.cursed = false;
		this.wand = wand;
	}

	@Override
	public int max(int lvl) {
		return 4 * (tier + 1) +    //8 base damage, down from 10
				lvl * (tier + 1);   //scaling unaffected
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		if (wand != null) {
			actions.add(AC_ZAP);
		}
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {

		// The superclass handles its own actions first. ZAP is then passed to the wand only when
		// one is held; otherwise it does nothing here.
		super.execute(hero, action);

		if (action.equals(AC_ZAP) && wand != null) {
			wand.execute(hero, Wand.AC_ZAP);
		}
	}

	@Override
	public int proc(Char attacker, Char defender, int damage) {
		damage = super.proc(attacker, defender, damage);
		// The wand's on-hit effect sees the damage after super.proc has changed it, and it runs
		// only for hero attackers.
		if (wand != null && attacker instanceof Hero) {
			wand.onHit(this, attacker, defender, damage);
		}
		return damage;
	}

	public Wand wand() {
		return wand;
	}

	//puts a wand into the staff, replacing the one it held
	public Wand imbueWand(Wand wand) {
		// Returns the previous wand, which is null for an empty staff. The new wand must be
		// non-null. The quickslot is refreshed because status() now reports the new wand.
		Wand old = this.wand;
		this.wand = wand;
		wand.cursed = false;
		updateQuickslot();
		return old;
	}

	@Override
	public String status() {
		if (wand == null) return super.status();
		else return wand.status();
	}

	//the staff glows with particles shaped by its wand
	@Override
	public Emitter emitter() {
		// An empty staff has no glow. Otherwise particles pour at 0.1 intervals from a fixed
		// offset, and dead particles are reused before new ones are added.
		if (wand == null) return null;
		Emitter emitter = new Emitter();
		emitter.pos(12.5f, 3);
		emitter.fillTarget = false;
		emitter.pour(new Emitter.Factory() {
			@Override
			public void emit(Emitter emitter, int index, float x, float y) {
				StaffParticle p = emitter.recycle(StaffParticle.class);
				if (p == null) {
					p = new StaffParticle();
					emitter.add(p);
				}
				// The wand styles the particle before reset(), so reset draws its size from
				// whatever range the wand set.
				wand.staffFx(p);
				p.reset(x, y);
			}
		}, 0.1f);
		return emitter;
	}

	private static final String WAND = "wand";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(WAND, wand);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		wand = (Wand) bundle.get(WAND);
	}

	@Override
	public int value() {
		return 0;
	}

	/** A particle of the staff's glow, shaped by the wand it holds (see Wand.staffFx). */
	public static class StaffParticle extends PixelParticle {

		/**
		 * The size range used by reset(). Both bounds stay 0 until setSize is called.
		 */
		private float minSize;
		private float maxSize;

		public void reset(float x, float y) {
			revive();

			speed.set(0);

			this.x = x;
			this.y = y;

			left = lifespan;
			size = Random.Float(minSize, maxSize);
			size(size);
		}

		public void setSize(float minSize, float maxSize) {
			this.minSize = minSize;
			this.maxSize = maxSize;
		}

		public void setLifespan(float life) {
			lifespan = left = life;
		}

		/**
		 * Each call shifts the particle by up to value on each axis.
		 */
		public void radiateXY(float value) {
			float dx = Random.Float(-value, value);
			float dy = Random.Float(-value, value);
			x += dx;
			y += dy;
		}
	}
}
