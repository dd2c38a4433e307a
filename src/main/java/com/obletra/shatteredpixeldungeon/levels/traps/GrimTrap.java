/*
 * A trap that, once triggered, queues a one-shot actor which strikes either the character standing
 * on the trap or the nearest living character it has a clear line to, dealing damage halfway
 * between the target's maximum and current health. When the trap cell or the target is in the
 * hero's view, the damage waits until a shadow missile lands, and the actor returns false so that
 * turn order only continues once the missile's callback calls next().
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.effects.particles.ShadowParticle;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

public class GrimTrap extends Trap {
	
	{
		color = 7;
		shape = 6;
		
		canBeHidden = false;
		avoidsHallways = true;
	}
	
	@Override
	public void activate() {
		Actor.add(new Actor() {
			{
				actPriority = 100;
			}
			
			@Override
			protected boolean act() {
				// Removing itself first means the actor acts only once.
				Actor.remove(this);
				
				Char target = Actor.findChar( pos );
				int range = Math.max(6, Dungeon.level.viewDistance);
				
				if (target == null) {
					float closestDist = Float.MAX_VALUE;
					for (Char ch : Actor.chars()) {
						if (!ch.isAlive()) {
							continue;
						}
						// An empty trap cell falls back to searching all characters.
						float curDist = Dungeon.level.trueDistance(pos, ch.pos);
						// Invisible chars count as at least range away, so they are out of reach.
						if (ch.invisible > 0) curDist = Math.max(curDist, range);
						// A character counts only if a projectile from the trap stops exactly on
						// its cell, so walls or other characters in between rule it out.
						if (new Ballistica(pos, ch.pos, Ballistica.PROJECTILE).collisionPos == ch.pos){
							// On a distance tie, the new character replaces the current target
							// only when that target is the hero.
							if (curDist < closestDist
									|| (curDist == closestDist && target instanceof Hero)) {
								target = ch;
								closestDist = curDist;
							}
						}
					}
					// Only chars nearer than range are hit.
					if (closestDist >= range){
						target = null;
					}
				}
				
				if (target != null) {
					//half-way between max hp and current hp
					int damage = Math.round(target.HT/2f + target.HP/2f);
					//hero is capped at 90% of max health
					if (target == Dungeon.hero){
						// For example, HT 100 and HP 100 gives round(50 + 50) = 100, which this
						// cap lowers to 90; with HP 40 the damage is round(50 + 20) = 70, under
						// the cap.
						damage = (int)Math.min(damage, target.HT * 0.9f);
					}
					
					//need final vars to use inside the callback below
					final int finalDmg = damage;
					final Char finalTarget = target;

					if (!Dungeon.level.heroFOV[pos] && !Dungeon.level.heroFOV[target.pos]){
						// Unseen hits apply at once, with no missile, sound or hero death
						// handling.
						target.damage(finalDmg, GrimTrap.this);
					} else {
						MagicMissile missile = ((CharSprite) finalTarget.sprite).parent.recycle(MagicMissile.class);
						missile.reset(MagicMissile.SHADOW,
								DungeonTilemap.tileCenterToWorld(pos),
								finalTarget.sprite.center(),
								new Callback() {
									@Override
									public void call() {
										finalTarget.damage(finalDmg, GrimTrap.this);
										
										if (finalTarget == Dungeon.hero) {
											Sample.INSTANCE.play(Assets.Sounds.CURSED);
											if (!finalTarget.isAlive()) {
												Badges.validateDeathFromGrimOrDisintTrap();
												Dungeon.fail(GrimTrap.this);
												GLog.n(Messages.get(GrimTrap.class, "ondeath"));
												if (reclaimed) {
													Badges.validateDeathFromFriendlyMagic();
												}
											}

										} else {
											Sample.INSTANCE.play(Assets.Sounds.BURNING);
										}

										finalTarget.sprite.emitter().burst(ShadowParticle.UP, 10);
										
										// Resumes the turn order that the false return below
										// paused.
										next();
									}
								});
						return false;
					}
				} else {
					// With no target, the effect plays on the trap cell instead.
					CellEmitter.get( pos ).burst( ShadowParticle.UP, 10 );
					Sample.INSTANCE.play( Assets.Sounds.BURNING );
				}

				return true;
			}
			
		});
	}
		

}
