/*
 * Implements firearm ammunition as a missile item that can't be thrown by hand and is fired only
 * through the Firearm the hero has equipped. shoot turns a Ballistica aim into a final cell by
 * applying the gun's spread, with shortcuts for point-blank and on-target shots. cast then spends
 * one loaded round, starts the shot effects and launches a MissileSprite whose callback detaches a
 * bullet and resolves the hit in onThrow. While a firearm is held, damage, accuracy, sounds, image
 * and trail all defer to it and to GameHooks. switchBullet moves rounds from this stack into the
 * gun's bulletslot.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SmokeParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunShotFx;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.traits.PointBlankShotTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.MivesBeta;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Callback;
import com.watabou.utils.GameMath;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class Bullet extends MissileWeapon implements CustomItemTexture {

	@Override
	public Object itemTexture() { return "fpd/png/itemsfire.png"; }

	@Override
	public TextureFilm itemFilm() { return Firearms.film; }

	@Override
	public float itemMissileScale() { return 0.5f; }

	@Override
	public boolean suppressSlotEmitter() { return true; }

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		// Removing AC_THROW and returning a null default action leave bullets no manual way out of
		// the backpack; they are spent only through a firearm.
		actions.remove(AC_THROW);
			return actions;
	}

	@Override
	public String defaultAction() {
		return null;
	}
	@Override
	public int proc(Char attacker, Char defender, int damage) {
		// The base missile proc runs first, then the equipped firearm's enchantment applies unless
		// the attacker has MagicImmune; non-hero attackers get only the base result.
		damage = super.proc(attacker, defender, damage);
		if (attacker instanceof Hero) {
			Hero hero = (Hero) attacker;
			if (hero.belongings.weapon() instanceof Firearm) {
				Firearm f = (Firearm) hero.belongings.weapon();
				if (f.enchantment != null && attacker.buff(MagicImmune.class) == null) {
					damage = f.enchantment.proc(f, attacker, defender, damage);
				}
			}
		}
		return damage;
	}

	@Override
	public boolean isIdentified() { return true; }

	@Override
	public void throwSound() {
		// Play custom firearm sound on launch, if hero uses a Firearm
    if (Firearm.busyFiring) return;
		// Silent while Firearm.busyFiring is set or no firearm is held; the gun's fireSound, or
		// the spirit bow sound if it has none, goes through GameHooks, which may replace it or
		// return null or empty to mute it.
		if (Dungeon.hero == null || !(Dungeon.hero.belongings.weapon() instanceof Firearm)) return;
		Firearm f = (Firearm) Dungeon.hero.belongings.weapon();
    String base = f.fireSound != null ? f.fireSound : "sounds/atk_spiritbow.mp3";
		String sfx = GameHooks.triggerFirearmSound(Dungeon.hero, f, base);
		if (sfx == null || sfx.isEmpty()) return;
		// Volume lands between about 0.21 and 0.25 (0.85 to 1.0 scaled by 0.25), and pitch varies
		// by up to 10% either way.
		float volume = Random.Float(0.85f, 1f) * 0.25f;
		float pitch = Random.Float(0.9f, 1.1f);
		Sample.INSTANCE.play(sfx, volume, pitch);
	}

	@Override
	public void hitSound(float pitch) {
		if (Dungeon.hero != null && Dungeon.hero.belongings.weapon() instanceof Firearm) {
			Firearm f = (Firearm) Dungeon.hero.belongings.weapon();
			f.hitSound(pitch);
		} else {
			Sample.INSTANCE.play(hitSound, 1, pitch * hitSoundPitch);
		}
	}
    
    {
		// Bullets deal pierce damage, sit at tier 2, and always have their level and curse state
		// known, in line with isIdentified returning true.
		image = ItemSpriteSheet.FISHING_SPEAR;
		setDamageTypeId("PIERCE_TYPE");
		hitSound = "sounds/hit_crush.mp3";
		tier = 2;
		levelKnown = true;
		cursedKnown = true;
	}

	public int color() {
		return 0xFFE6C280;
	}

	public BulletLook look() {
		return BulletLook.basic();
	}
	/**
	 * flightSpeed starts at -1 and is set from GunShotFx on every launched shot; emitter() reads
	 * it to avoid a second trail when a tracer with positive speed is drawn.
	 */
	public transient float flightSpeed = -1f;
	/**
	 * Within this class, only the point-blank path in shoot sets this to true, and every shoot
	 * call first resets it to false.
	 */
	public transient boolean sureHit = false;
	public int switchBullet(Firearm f, int ammunition, int ammunitionMax) {
		//Switch Bullets
		int ammochange = ammunitionMax - ammunition;
		if (ammochange > quantity()){
			ammochange = quantity();

		}
		for (int i = 0; i < ammochange; i++){
			Bullet singleBullet = (Bullet) this.duplicate();
			if (singleBullet != null){
				singleBullet.quantity(1);
				f.bulletslot.add(singleBullet);
			}
		}
		quantity -= ammochange;
		if (quantity == 0){
			this.detachAll(Dungeon.hero.belongings.backpack);
		}
		return ammochange;
	}


	@Override
	public float accuracyFactor(Char owner, Char target) {
		super.accuracyFactor(owner,target);
		if (!(Dungeon.hero.belongings.weapon() instanceof Firearm)) return 1f;
		// With a firearm held, accuracy is the product of each module's positive addAcc, so
		// modules giving 1.2 and 1.5 yield 1.8; no such modules, or no firearm, yield 1.
		float ACC = 1f;
		Firearm f = (Firearm) Dungeon.hero.belongings.weapon();
		for (GunModule M : f.modules) {
			if (M != null && M.addAcc() > 0){
				ACC *= M.addAcc();
			}
		}
		return ACC;
	}
	
    @Override
    public int min(int lvl) {
		// The min and max are equal (4 + 2 per level), so the base roll used without a firearm is
		// fixed; this value also serves as the percent bonus in maxFireDamage.
		return 4 + 2 * lvl;
	}
	
    @Override
    public int max(int lvl) {
		return 4 + 2 * lvl;
	}
	
	@Override
	public int damageRoll(Char owner) {
		if (!(Dungeon.hero.belongings.weapon() instanceof Firearm)) {
			return super.damageRoll(owner);
		}
		Firearm f = (Firearm) Dungeon.hero.belongings.weapon();
		// Records this bullet as the gun's addDamage before rolling, so the gun's damage methods
		// can read the loaded bullet.
		f.addDamage = this;
		return f.getfiredamage();
	}

	@Override
	public void cast(Hero user, int dst) {
		cast(user, dst, null);
	}
	
	public void cast(Hero user, int dst, final Callback onHitCallback) {
		// The refused and out-of-ammo paths still call onHitCallback, so a caller waiting on it
		// carries on.
		if (!(Dungeon.hero.belongings.weapon() instanceof Firearm)) {
			GLog.w(Messages.get(Firearm.class, "equip_first"));
			if (onHitCallback != null) onHitCallback.call();
			return;
		}

		final Firearm f = (Firearm) Dungeon.hero.belongings.weapon();

		if (f.ammunition > 0) {
			f.ammunition -= 1;
			// For MivesBeta, each spent round is counted, and emptying the magazine charges its
			// fireball.
			if(f instanceof MivesBeta){((MivesBeta)f).consumedBullets ++;if(((MivesBeta)f).ammunition == 0){((MivesBeta)f).fireballCharged = true;}}
            Item.updateQuickslot();

			// throwPos may move the destination away from dst; the adjusted cell is used for the
			// effects, the target lookup and the hit.
			final int cell = throwPos( user, dst );
		// Stored before the pellet effect and sprite launch so that emitter() sees this shot's
		// speed.
		flightSpeed = GunShotFx.flightSpeed();
        BulletLook look = look();
        GunShotFx.addPellet(look, cell);
			user.sprite.zap(cell);
			user.busy();

			throwSound();

			// The character is looked up at launch only to decide whether the sprite flies to it
			// or to the bare cell; onThrow looks up the cell again on arrival.
			Char enemy = Actor.findChar( cell );
			QuickSlotButton.target(enemy);

			if (enemy != null) {
				((MissileSprite)((CharSprite)user.sprite).parent.recycle(MissileSprite.class)).
					reset( user.sprite,
						enemy.sprite,
						this,
						new Callback() {
							@Override
							public void call() {
								curUser = user;
								// On arrival, curUser is restored and one bullet is detached from
								// the backpack. onHitCallback is called here only when onThrow
								// does not report the hit handled.
								Item i = Bullet.this.detach(curUser.belongings.backpack);
								boolean handled = false;
								if (i instanceof Bullet) {
									handled = ((Bullet)i).onThrow( cell, onHitCallback );
								}
								if (!handled && onHitCallback != null) {
									onHitCallback.call();
								}
							}
						});
			} else {
				((MissileSprite)((CharSprite)user.sprite).parent.recycle(MissileSprite.class)).
					reset( user.sprite,
						cell,
						this,
						new Callback() {
							@Override
							public void call() {
								curUser = user;
								// Same arrival handling as the branch above, but the sprite flies
								// to the cell rather than to a character.
								Item i = Bullet.this.detach(curUser.belongings.backpack);
								boolean handled = false;
								if (i instanceof Bullet) {
									handled = ((Bullet)i).onThrow( cell, onHitCallback );
								}
								if (!handled && onHitCallback != null) {
									onHitCallback.call();
								}
							}
						});
			}
		} else {
			GLog.w(Messages.get(Firearm.class, "out_of_ammo"));
			if (onHitCallback != null) {
				onHitCallback.call();
			}
		}
	}
	
	@Override
	public int image() {
		if (Dungeon.hero != null && Dungeon.hero.belongings.weapon() instanceof Firearm) {
			Firearm f = (Firearm) Dungeon.hero.belongings.weapon();
			// GameHooks may swap the bullet image for the equipped firearm, starting from the
			// default image.
			return GameHooks.triggerFirearmBulletImage(Dungeon.hero, f, super.image());
		}
		return super.image();
	}
	
	@Override
	public Emitter emitter() {
		if (Dungeon.hero != null && Dungeon.hero.belongings.weapon() instanceof Firearm) {
			Firearm f = (Firearm) Dungeon.hero.belongings.weapon();
			// The hook's trail code defaults to 0. -1 gives no trail, 1 sparks, 2 flames and any
			// other value smoke, except that 0 gives no trail once a tracer has set flightSpeed
			// above zero.
			int trail = GameHooks.triggerFirearmBulletTrail(Dungeon.hero, f, 0);
		if (trail == -1) return null;
	// For pellets with straight tracer (flightSpeed > 0), skip adding another tail
	if (trail == 0 && flightSpeed > 0f) return null;
			
			Emitter e = new Emitter();
			e.pos(5f, 5f);
			e.fillTarget = false;
			if (trail == 1) {
				e.pour(SparkParticle.FACTORY, 0.03f);
			} else if (trail == 2) {
				e.pour(FlameParticle.FACTORY, 0.03f);
			} else {
				// Default: smoke
				e.pour(SmokeParticle.FACTORY, 0.05f);
			}
			return e;
		} else {
			// With no firearm held, the trail is always smoke at the default rate.
			Emitter e = new Emitter();
			e.pos(5f, 5f);
			e.fillTarget = false;
			e.pour(SmokeParticle.FACTORY, 0.05f);
			return e;
		}
	}
	
	public boolean onThrow(int cell, Callback onHitCallback) {
		Char enemy = Actor.findChar( cell );

		// A GameHooks handler can claim the hit; returning true tells the flight callback not to
		// call onHitCallback itself.
		if (curUser != null && GameHooks.triggerBulletHitCell(curUser, this, cell, enemy, onHitCallback)) {
			return true;
		}

		// A character other than the shooter is attacked through curUser.shoot, with a white
		// splash on a miss. An empty cell, or the shooter's own cell, clears parent and splashes
		// there. onLanding runs in both cases, and false means the hit was not claimed.
		if (enemy != null && enemy != curUser) {
			if (!curUser.shoot( enemy, this )) {
				Splash.at(cell, 0xFFFFFF, 1);
			}
			onLanding(curUser, cell, enemy);
		} else {
			parent = null;
			Splash.at( cell, 0xCC99FFFF, 1 );
			onLanding(curUser, cell, null);
		}
		return false;
	}
	@Override
	public void onThrow(int cell) {
		onThrow(cell, null);
	}
	

	/**
	 * An empty hook for subclasses, reached after every unclaimed landing with the defender or
	 * null.
	 */
	public void onLanding(Char attacker, int cell, Char defender){

	}

    /**
     * Shoot from the original hero position toward clicked cell with spread applied at the hero.
     * If spread is small (<=0.01), it casts straight at the clicked cell.
     */
    public void shoot(Hero curUser, Ballistica shot) {
        shoot(curUser, shot, null);
    }

	/** Approximate target radius for tangency checks, based on occupancy. */
	public static float targetRadius(Char ch) {
		// Large characters count as 0.5 cells in radius and others as 0.35, which sets the
		// target's angular width in shoot.
		return (ch != null && ch.properties().contains(Char.Property.LARGE)) ? 0.5f : 0.35f;
	}

	public void shoot(Hero curUser, Ballistica shot, final Callback onHitCallback) {
		// 9 degrees is used only when no firearm is held; otherwise the gun's effective spread
		// applies.
		float spreadDeg = 9f;
		if (Dungeon.hero != null && Dungeon.hero.belongings.weapon() instanceof Firearm) {
			spreadDeg = ((Firearm)Dungeon.hero.belongings.weapon()).getEffectiveSpreadAngle();
		}

		sureHit = false;
    	final int aimCell = shot.collisionPos; // default aim/visual endpoint (cell)
        final int sourcePos = shot.sourcePos;

    	// Determine if there's an actual enemy on the intended target cell
    	Char enemy = Actor.findChar(aimCell);

    	// Point Blank Shot: if adjacent target and trait ready -> guaranteed hit, no spread
    	if (curUser != null && enemy != null && Dungeon.level.adjacent(curUser.pos, enemy.pos) && Trait.hasTrait(curUser, PointBlankShotTrait.class)) {
    		// Point blank needs the aimed-at character adjacent and the trait ready; the shot then
    		// goes straight to the aim cell with sureHit set.
    		PointBlankShotTrait trait = Trait.getTrait(curUser, PointBlankShotTrait.class);
    		if (trait != null && trait.isReady()) {
    			// ensure it never misses: force center target path (no spread change)
    			sureHit = true;
    			cast(curUser, aimCell, onHitCallback);
    			return;
    		}
    	}

       	// If no spread at all, shot exactly at clicked target (cell or char)
       	if (spreadDeg <= 0.01f) {
			cast(curUser, aimCell, onHitCallback);
           return;
       }

       	// Convert to float world space from the source cell
		PointF fromP = new PointF(Dungeon.level.cellToPoint(sourcePos));
		// The 0.5 shifts move both points to cell centres, so the angle is measured centre to
		// centre.
		fromP.x += 0.5f; fromP.y += 0.5f;
		PointF toP = new PointF(Dungeon.level.cellToPoint(aimCell));
		toP.x += 0.5f; toP.y += 0.5f;
		float aimAngle = PointF.angle(fromP, toP);
		// In radians; e.g. a 30 degree spread gives a 15 degree half-spread, about 0.262.
		float halfSpread = (spreadDeg / 2f) * (float)Math.PI / 180f;

		// Sample with a mild bias toward center
		float offset = sampleSpreadOffset(halfSpread);

		    // Gun guidance on enemy: if the sampled offset lies within the enemy's angular width, guide to its cell
		if (enemy != null && enemy != curUser) {
			float dist = PointF.distance(fromP, toP);
			// Angular half-width of the target as seen from the source
			float halfWidth = (float)Math.asin(Math.min(1f, targetRadius(enemy) / Math.max(0.01f, dist)));
			if (Math.abs(offset) <= halfWidth) {
				// We would have hit the enemy along the sampled cone; guide to its cell to ensure hit
				cast(curUser, aimCell, onHitCallback);
				return;
			}
			// Otherwise push the miss outward until the ray no longer passes through the target cell
			float dir = offset >= 0 ? 1f : -1f;
			float step = (float)(Math.PI/360.0); // 0.5deg
			// A miss steps outward half a degree at a time in the offset's direction until the ray
			// past the source no longer contains the aim cell. It stops at 45 degrees beyond the
			// larger of the offset and the half-spread, and the shot goes to that ray's collision
			// cell.
			float limit = Math.max(Math.abs(offset), halfSpread) + (float)(Math.PI/4); // allow up to +45deg overflow
			Ballistica B = rayAt(fromP, sourcePos, aimAngle + offset, shot.collisionProperties);
			while (B.subPath(1, B.dist).contains(aimCell) && Math.abs(offset) < limit) {
				offset += dir * step;
				B = rayAt(fromP, sourcePos, aimAngle + offset, shot.collisionProperties);
			}
			cast(curUser, B.collisionPos, onHitCallback);
			return;
		}

		// Non-target shot with small center-biased noise
		Ballistica B = rayAt(fromP, sourcePos, aimAngle + offset, shot.collisionProperties);
		// With no target on the aim cell, the sampled offset is used as drawn.
		cast(curUser, B.collisionPos, onHitCallback);
	}

	/** Center-biased spread sampling (approx Gaussian), bounded to [-halfSpread, halfSpread]. */
	public static float sampleSpreadOffset(float halfSpread) {
		// sigma is half of halfSpread, so the bound sits at two standard deviations and about 95%
		// of draws are kept; after eight rejections a uniform value is returned.
		float sigma = halfSpread / 2f;
		for (int i = 0; i < 8; i++) {
			// Box-Muller sample
			float u1 = Math.max(1e-6f, Random.Float());
			float u2 = Random.Float();
			float z = (float)(Math.sqrt(-2.0 * Math.log(u1)) * Math.cos(2.0 * Math.PI * u2));
			float o = z * sigma;
			if (Math.abs(o) <= halfSpread) return o;
		}
		// Fallback uniform if rejections
		return Random.Float(-halfSpread, halfSpread);
	}

	private static Ballistica rayAt(PointF fromP, int sourceCell, float angle, int collisionProps) {
		float cosA = (float)Math.cos(angle);
		float sinA = (float)Math.sin(angle);
		// Finds the distance along the angle to the nearest map edge from the source point, so the
		// ray aims as far as the map allows in that direction.
		float maxDist = Float.MAX_VALUE;
		if (cosA > 0) {
			maxDist = Math.min(maxDist, (Dungeon.level.width() - 1 - fromP.x) / cosA);
		} else if (cosA < 0) {
			maxDist = Math.min(maxDist, (-fromP.x) / cosA);
		}
		if (sinA > 0) {
			maxDist = Math.min(maxDist, (Dungeon.level.height() - 1 - fromP.y) / sinA);
		} else if (sinA < 0) {
			maxDist = Math.min(maxDist, (-fromP.y) / sinA);
		}
		// Stepping back half a cell and flooring at 1 keeps the target inside the map; e.g. from x
		// 5.5 on a 32-wide map heading right, the edge is 25.5 away and the target 25.
		float distance = Math.max(1f, maxDist - 0.5f);
		PointF t = new PointF();
		t.polar(angle, distance);
		t.offset(fromP);
		Point ti = new Point(
			(int)GameMath.gate(0, (int)Math.floor(t.x), Dungeon.level.width() - 1),
			(int)GameMath.gate(0, (int)Math.floor(t.y), Dungeon.level.height() - 1)
		);
		// The Ballistica keeps the original shot's collision properties; its collisionPos is where
		// this deflected shot ends up.
		return new Ballistica(sourceCell, Dungeon.level.pointToCell(ti), collisionProps);
	}

}
