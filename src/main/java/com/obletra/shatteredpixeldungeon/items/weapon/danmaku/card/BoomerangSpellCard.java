package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuFxLayer;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuLook;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.Dfx;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.DanmakuMissileSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

public class BoomerangSpellCard extends SpellCard {
	{
		image = 2;
	}
	@Override
	public String desc() {
		return danmakuDesc("1.0", 5, txt("effect"));
	}

	// A returning blade: when the forward flight ends, it waits a turn and then
	// flies back toward the hero as a separate pass.
	// Base 2 / 10, scaling with card level.
	@Override
	public int minDamage() {
		// At level 2 the range is 4 to 14. The return pass rolls within this same range.
		return 2 + level();
	}

	@Override
	public int maxDamage() {
		return 10 + 2 * level();
	}

	@Override
	public DanmakuShotStyle shotStyle() {
		return DanmakuShotStyle.BOOMERANG;
	}

	@Override
	public int range() {
		return 5;
	}

	@Override
	public boolean rotateProjectile() {
		return true;
	}

	@Override
	public void onProjectileEnd(Char attacker, int collisionCell, int damage) {
		// The return pass gets the card's damage range, not the forward hit's damage, and rolls
		// its own amount. The color is null when the card has no element.
		ReturningBoomerang.launch(collisionCell, minDamage(), maxDamage(),
				element != null ? element.color : null);
	}

	@Override
	public void styleProjectile(DanmakuProjectile projectile) {
		projectile.rotate = true;
		projectile.trail = false;
	}

	@Override
	public SpellAction getAction() {
		return new SpellAction() {
			@Override
			public void execute(CastContext ctx) {
				ctx.totalDelay += 1.0f;
			}
		};
	}

	// Rests at the turnaround cell, then flies back toward the hero and strikes
	// whatever it meets.
	public static class ReturningBoomerang extends Buff {

		private int startCell;
		private int minDmg;
		private int maxDmg;
		private int depth;

		// The boomerang hangs there between the throw and the return, so it gets a
		// drawn presence rather than simply disappearing. Not saved.
		private transient Dfx.Rest rest;
		/**
		 * Neither rest nor elementColor is bundled, so after a reload the return flight resolves
		 * its look with a null color and draws no resting blade.
		 */
		private transient Integer elementColor;

		private static final String START  = "start";
		private static final String MIN    = "min";
		private static final String MAX    = "max";
		private static final String DEPTH  = "depth";

		public static void launch( int startCell, int minDmg, int maxDmg, Integer elementColor ){
			if (Dungeon.hero == null) return;

			// append, not affect, so each boomerang still in flight keeps its own buff and its own
			// return.
			ReturningBoomerang rb = Buff.append( Dungeon.hero, ReturningBoomerang.class );
			rb.startCell = startCell;
			rb.minDmg = minDmg;
			rb.maxDmg = maxDmg;
			rb.depth = Dungeon.depth;
			rb.elementColor = elementColor;
			// This makes the blade rest for one turn before act sends it back.
			rb.postpone( 1f );

			// Where the boomerang comes to rest is the last open cell before whatever
			// stopped the flight, not the impact cell — striking a wall does not place
			// the blade inside it.
			DanmakuFxLayer fx = DanmakuFxLayer.get();
			// The resting blade is drawn only when its cell is in the hero's view.
			if (fx != null && Dungeon.level != null
					&& Dungeon.level.heroFOV[rb.restCell()]) {
				PointF p = DungeonTilemap.tileCenterToWorld( rb.restCell() );
				int[] ramp = DanmakuLook.resolve( DanmakuShotStyle.BOOMERANG,
								elementColor, true ).ramp;
				rb.rest = new Dfx.Rest( fx.time(), p.x, p.y, ramp, fx.time() * 22f );
				fx.add( rb.rest );
			}
		}

		// If the start cell is solid, the cell just before it on the line from the
		// hero; otherwise the start cell itself.
		private int restCell(){
			if (Dungeon.level == null) return startCell;
			if (!Dungeon.level.solid[startCell] || Dungeon.hero == null) return startCell;

			// The landing cell is taken from the hero's line to the start cell. If the start cell
			// is missing from that path or is its first cell, startCell is used as is.
			Ballistica landing = new Ballistica( Dungeon.hero.pos, startCell, Ballistica.PROJECTILE );
			int idx = landing.path.indexOf( startCell );
			return idx > 0 ? landing.path.get( idx - 1 ) : startCell;
		}

		private void releaseRest(){
			if (rest != null){
				DanmakuFxLayer fx = DanmakuFxLayer.get();
				rest.release( fx != null ? fx.time() : 0f );
				rest = null;
			}
		}

		@Override
		public void detach() {
			// However the boomerang leaves the world — caught, missed, or gone with a
			// different depth — it stops hanging there.
			releaseRest();
			super.detach();
		}

		@Override
		public boolean act() {
			Char hero = target;
			// The return is dropped without a flight if the hero changed depth, died, or stands on
			// the start cell, or if there is no sprite parent to draw in.
			if (depth != Dungeon.depth || hero == null || !hero.isAlive()
					|| startCell == hero.pos || hero.sprite == null
					|| ((CharSprite) hero.sprite).parent == null){
				detach();
				return true;
			}

			// The path runs from the impact cell toward the hero. Its collision cell can stop
			// short of the hero, so the victim is whoever stands there now.
			Ballistica ball = new Ballistica( startCell, hero.pos, Ballistica.PROJECTILE );
			final int destCell = ball.collisionPos;
			final int lo = minDmg;
			final int hi = maxDmg;
			final int fromCell = restCell();

			final Char victim = Actor.findChar( destCell );
			final Integer elem = elementColor;

			// Detach first so the rest visual is released before the flight starts. act returns
			// false, so the actor queue waits until the callback calls next().
			detach();

			DanmakuProjectile proj = new DanmakuProjectile( 9 );
			proj.rotate = true;
			proj.look = DanmakuLook.resolve( DanmakuShotStyle.BOOMERANG, elem, true );
			proj.look.returning = true;

			final Actor self = this;
			// A one-slot array lets the callback reach the sprite, which is obtained only after
			// the callback is built.
			final DanmakuMissileSprite[] msRef = new DanmakuMissileSprite[1];
			final DanmakuProjectile projF = proj;
			Callback onReturnHit = new Callback() {
				public void call() {
					// The victim was chosen at launch, so it is rechecked for life on arrival. The
					// hero is never damaged; reaching the hero counts as a catch.
					if (victim != null && victim != Dungeon.hero && victim.isAlive()){
						DanmakuFxLayer.onHit( msRef[0], projF, victim, 0, 1 );
						int dmg = Random.IntRange( lo, hi );
						DamageType chopSource = new DamageType() {
									public String getDamageType() { return "CHOP_TYPE"; }
								};
						// The hook sees the rolled amount before the damage is applied.
						GameHooks.triggerHeroDealtDamage( Dungeon.hero, victim, dmg );
						victim.damage( dmg, chopSource );
						if (victim.sprite != null){
							victim.sprite.showStatus( 0xFF0000, Integer.toString( dmg ));
						}
					} else if (victim == Dungeon.hero){
						Buff.affect( Dungeon.hero, BoomerangCatchBuff.class );
						Dungeon.hero.sprite.showStatus(0x00FF00,
								Messages.get(BoomerangSpellCard.class, "caught"));
					}
					// This runs on every branch, including a miss, or the actor queue would stall.
					self.next();
				}
			};

			DanmakuMissileSprite ms = DanmakuMissileSprite.obtain(
					((CharSprite)hero.sprite).parent );
			msRef[0] = ms;
			// Homing needs a live sprite. Without one, the blade flies to the fixed cell.
			if (victim != null && victim != hero && victim.sprite != null){
				// Home on the victim so a mob that ducks off the return path is still
				// struck.
				ms.reset( fromCell, victim.sprite, proj, onReturnHit );
			} else {
				ms.reset( fromCell, destCell, proj, onReturnHit );
			}
			return false;
		}

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			// elementColor is not saved here.
			bundle.put( START, startCell );
			bundle.put( MIN, minDmg );
			bundle.put( MAX, maxDmg );
			bundle.put( DEPTH, depth );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			startCell = bundle.getInt( START );
			minDmg    = bundle.getInt( MIN );
			maxDmg    = bundle.getInt( MAX );
			depth     = bundle.getInt( DEPTH );
		}
	}

	// Given to the hero when the returning boomerang is caught.
	public static class BoomerangCatchBuff extends Buff {
		@Override public int icon() {
			return 0;
		}
		@Override
		public void tintIcon(Image icon) {
			NewBuffsSpriteSheet.applyIcon(icon, 39);
		}
		@Override public String toString() {
			return Messages.get( this, "name" );
		}
	}
}
