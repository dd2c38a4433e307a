/*
 * Grants flight to a character: it marks the target as flying, removes Roots, and while active
 * applies the effects of the cell the character passes or stands on. These effects are that water
 * douses Burning and Ooze, a well cell triggers WellWater, and the hero picks up loose items. When
 * the timer runs out, act() does not end flight at once for the hero. It opens a one-turn gliding
 * phase, lists the landing cells within distance 3 that the hero can glide to, and marks them with
 * feathers (or the EI_V effect). A tap on one of them, routed through onTileInteract, calls
 * glideTo; any other move or the next act() ends the glide in place, or with a safe fall when over
 * a pit. Mobs resolve their landing immediately. The flags glidingPhase, landingResolved and
 * glideStartPos are saved and drive every exit path, and the static activeIndicators list is
 * shared by all instances and only changed on the render thread.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.WellWater;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.particles.FlightParticle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivFlightFx;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Dewdrop;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.artifacts.DriedRose;
import com.obletra.shatteredpixeldungeon.items.artifacts.TimekeepersHourglass;
import com.obletra.shatteredpixeldungeon.items.journal.Guidebook;
import com.obletra.shatteredpixeldungeon.items.keys.Key;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfFeatherFall;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Swiftthistle;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FlightBuff extends FlavourBuff implements MovementHook, WorldAndDropHook {

	/**
	 * Reference length for iconFadePercent only; with 2 turns left the icon fade is (20 - 2) / 20
	 * = 0.9.
	 */
	public static final float DURATION = 20f;

	// True while the buff has run out and is searching for a valid landing cell.
	public boolean glidingPhase = false;
	// True once the landing sequence has resolved; detach() then skips any further relocation.
	public boolean landingResolved = false;
	// Cell position when gliding began; any deviation without an explicit glide
	// to a landing cell triggers a safe fall (Chasm) or stationary detach.
	public int glideStartPos = -1;
	/**
	 * Not stored in the bundle; onTileInteract only accepts taps on cells in this list, and it is
	 * rebuilt when gliding starts and whenever fx(true) runs during gliding.
	 */
	public ArrayList<Integer> validLandings = new ArrayList<>();
	/**
	 * Visual handles are transient, so they are not saved and are recreated by fx(true) and
	 * ensureEivFx.
	 */
	private transient Emitter flightEmitter = null;
	private transient EivFlightFx eivFlightFx = null;

	private static final String GLIDING_PHASE   = "gliding_phase";
	private static final String LANDING_RESOLVED = "landing_resolved";
	private static final String GLIDE_START_POS = "glide_start_pos";

	public FlightBuff() {
		type = buffType.POSITIVE;
		announced = true;
	}

	/**
	 * EI_V heroes use EivFlightFx instead of the particle emitter and feather indicators.
	 */
	private static boolean isEiv( Char ch ) {
		return ch instanceof Hero && ((Hero) ch).heroClass == HeroClass.EI_V;
	}

	/**
	 * Returns null when running without Gdx.files or for any other target, so callers must
	 * null-check; a new effect is attached if the previous one is missing or its visual has died.
	 */
	private EivFlightFx ensureEivFx() {
		if (Gdx.files == null || !isEiv(target)) return null;
		if (eivFlightFx == null || !eivFlightFx.isVisualAlive()) {
			eivFlightFx = EivFlightFx.attachToHero((Hero) target);
		}
		return eivFlightFx;
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle(bundle);
		bundle.put(GLIDING_PHASE, glidingPhase);
		bundle.put(LANDING_RESOLVED, landingResolved);
		bundle.put(GLIDE_START_POS, glideStartPos);
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle(bundle);
		glidingPhase    = bundle.getBoolean(GLIDING_PHASE);
		landingResolved = bundle.getBoolean(LANDING_RESOLVED);
		glideStartPos   = bundle.getInt(GLIDE_START_POS);
	}

	@Override
	public boolean attachTo( Char target ) {
		if (super.attachTo(target)) {
			target.flying = true;
			Roots.detach(target, Roots.class);
			fx(true);
			checkTileInteractions(target.pos);
			return true;
		}
		return false;
	}

	@Override
	public void detach() {
		if (landingResolved) {
			super.detach();
			return;
		}

		if (glidingPhase) {
			endGlidingPhaseWithoutGlide();
			return;
		}

		finishDetach();
		
		if (Game.instance != null && ObleTraDungeon.scene() instanceof GameScene && target != null && Dungeon.level != null) {
			Dungeon.level.occupyCell(target);
		}
	}

	// Clears flight state, skips relocation, calls super.detach().
	private void finishDetach() {
		clearLandingIndicators();
		landingResolved = true;
		glidingPhase    = false;
		glideStartPos   = -1;

		boolean stillFlying = false;
		if (target != null) {
			for (Buff b : target.buffs()) {
				if (b != this && (b instanceof Levitation || b instanceof FlightBuff)) {
					stillFlying = true;
					break;
				}
			}
			target.flying = stillFlying;
			if (isEiv(target)){
				if ( !stillFlying && eivFlightFx != null){
					eivFlightFx.triggerTouchdown();
					eivFlightFx = null;
				}
			} else {
				fx(stillFlying);
			}
		}
		super.detach();
		diactivate();
	}

	@Override
	public boolean act() {
		if (landingResolved) {
			finishDetach();
			return true;
		}

		if (!glidingPhase) {
			if (target == null || !target.isAlive() || Dungeon.level == null
					|| Game.instance == null || !(ObleTraDungeon.scene() instanceof GameScene)) {
				finishDetach();
				return true;
			}

			validLandings = getValidLandingCells(target.pos, 3);
			// Integer.valueOf makes this remove the value target.pos rather than the element at
			// that index; the own cell can qualify as a landing cell and must be dropped so a
			// landing means moving.
			validLandings.remove(Integer.valueOf(target.pos));

			// Over a pit with no reachable ground the fall cannot be avoided; any non-hero target
			// is handled as a Mob here.
			if (Dungeon.level.pit[target.pos] && validLandings.isEmpty()) {
				if (target instanceof Hero hero) {
					safeFall(hero);
				} else {
					finishDetach();
					Chasm.mobFall((Mob) target);
				}
				return true;
			}

			// A mob over a pit glides to index 0, which is the nearest cell because the list is
			// sorted by distance; a mob on solid ground just loses flight.
			if (target instanceof Mob mob) {
				if (Dungeon.level.pit[mob.pos]) {
					if (!validLandings.isEmpty()) {
						glideTo(mob, validLandings.get(0));
					} else {
						finishDetach();
						Chasm.mobFall(mob);
					}
				} else {
					finishDetach(); 
				}
				return true;
			}

			// glideStartPos lets onCharMove tell a real move apart from a move event on the same
			// cell.
			glidingPhase  = true;
			glideStartPos = target.pos;

			// Interrupting stops queued hero actions so the player gets the gliding turn to pick a
			// landing cell.
			if (target instanceof Hero) {
				((Hero) target).interrupt();
			}
			if (isEiv(target)){
				EivFlightFx fx = ensureEivFx();
				if (fx != null) {
					fx.setLandingCells(validLandings);
				}
			} else {
				showLandingFeathers(validLandings);
				if (target.sprite != null) {
					target.sprite.emitter().burst(FlightParticle.BURST_FACTORY, 16);
				}
			}
			Sample.INSTANCE.play("sounds/step.mp3");
			GLog.w(Messages.get(this, "ending_warn"));
			// Gives the hero one turn to tap a landing cell before the next act() ends the glide.
			spend(1f);
			return true;
		}

		endGlidingPhaseWithoutGlide();
		return true;
	}

	/**
	 * The landingResolved guard stops a second resolution when detach(), act() and onCharMove all
	 * reach this method. A hero over a pit falls safely; otherwise flight ends on the current
	 * cell.
	 */
	private void endGlidingPhaseWithoutGlide() {
		if (landingResolved) return;

		landingResolved = true;
		glidingPhase    = false;
		clearLandingIndicators();

		if (target instanceof Hero hero && Dungeon.level != null && Dungeon.level.pit[target.pos]) {
			safeFall(hero);
		} else {
			finishDetach();
			if (target instanceof Hero) {
				GLog.i(Messages.get(this, "landed_expire"));
			}
			if (target != null && Dungeon.level != null) {
				Dungeon.level.occupyCell(target);
			}
		}
	}

	/**
	 * Returns false while a time bubble or time freeze is on the target; otherwise it compares the
	 * remaining timer, e.g. 0.5 left with delay 1 gives true.
	 */
	public boolean detachesWithinDelay( float delay ) {
		if (target != null) {
			if (target.buff(Swiftthistle.TimeBubble.class) != null)
				return false;
			if (target.buff(TimekeepersHourglass.timeFreeze.class) != null)
				return false;
		}
		return cooldown() < delay;
	}

	@Override
	protected void postpone( float time ) {
		if (glidingPhase && !landingResolved) {
			glidingPhase  = false;
			glideStartPos = -1;
			clearLandingIndicators();
			if (eivFlightFx != null) {
				eivFlightFx.clearLandingCells();
			}
		}
		super.postpone(time);
	}

	/**
	 * Two or more talent points give 5 turns, one point gives 2; without the talent, or with a
	 * null hero, nothing is applied and null is returned.
	 */
	public static FlightBuff grantDustStepFlight( Hero hero ) {
		if (hero != null && hero.hasTalent(Talent.DUST_STEP)) {
			float duration = hero.pointsInTalent(Talent.DUST_STEP) >= 2 ? 5f : 2f;
			return Buff.prolong(hero, FlightBuff.class, duration);
		}
		return null;
	}

	@Override
	public void fx(boolean on) {
		if (isEiv(target)){
			if (on ){
				EivFlightFx fx = ensureEivFx();
				if (fx != null && glidingPhase) {
					validLandings = getValidLandingCells(target.pos, 3);
					validLandings.remove(Integer.valueOf(target.pos));
					fx.setLandingCells(validLandings);
				}
			} else {
				if (eivFlightFx != null){
					eivFlightFx.triggerTouchdown();
					eivFlightFx = null;
				}
				clearLandingIndicators();
			}
			return;
		}
		if (target == null || target.sprite == null) return;
		if (on) {
			// The sprite's emitter is kept so fx(false) can switch off the same emitter later.
			if (flightEmitter == null) {
				flightEmitter = target.sprite.emitter();
			}
			flightEmitter.pour(FlightParticle.FACTORY, 0.1f);

			if (glidingPhase) {
				validLandings = getValidLandingCells(target.pos, 3);
				validLandings.remove(Integer.valueOf(target.pos));
				showLandingFeathers(validLandings);
			}
		} else {
			if (flightEmitter != null) {
				flightEmitter.on = false;
				flightEmitter = null;
			}
			clearLandingIndicators();
		}
	}

	/**
	 * Water counts when either the water flag is set or the tile is plain WATER. Only an ordinary
	 * HEAP-type heap is picked up, so chests and other heap types are left alone.
	 */
	public void checkTileInteractions( int cell ) {
		if (target == null || Dungeon.level == null) return;

		if (Dungeon.level.water[cell] || Dungeon.level.map[cell] == Terrain.WATER) {
			Burning burning = target.buff(Burning.class);
			if (burning != null) {
				burning.detach();
				Sample.INSTANCE.play("sounds/water.mp3");
			}
			Ooze ooze = target.buff(Ooze.class);
			if (ooze != null) {
				ooze.detach();
			}
		}

		if (Dungeon.level.map[cell] == Terrain.WELL) {
			WellWater.affectCell(cell);
		}

		if (target instanceof Hero hero) {
			Heap heap = Dungeon.level.heaps.get(cell);
			if (heap != null && heap.type == Heap.Type.HEAP) {
				// Only the top item is taken per call; a heap of several items needs several
				// visits or actions.
				Item item = heap.peek();
				if (item != null && item.doPickUp(hero)) {
					heap.pickUp();

					// The pickup message is skipped for dewdrops, sand bags, rose petals, keys and
					// the guidebook.
					if (!(item instanceof Dewdrop)
							&& !(item instanceof TimekeepersHourglass.sandBag)
							&& !(item instanceof DriedRose.Petal)
							&& !(item instanceof Key)
							&& !(item instanceof Guidebook)) {
						GLog.i(Messages.capitalize(Messages.get(hero, "you_now_have", item.name())));
					}
				}
			}
		}
	}

	@Override
	public void onCharMove( Char ch, int cell ) {
		if (ch != target) return;
		checkTileInteractions(cell);

		if (isEiv(ch) && eivFlightFx != null && cell != glideStartPos) {
			PointF p = DungeonTilemap.tileCenterToWorld(cell);
			// The wake starts 6 pixels left of the new cell's center and ends at the center.
			eivFlightFx.triggerGlideWake(p.x - 6f, p.y, p.x, p.y);
		}

		if (glidingPhase && cell != glideStartPos) {
			endGlidingPhaseWithoutGlide();
		}
	}

	@Override
	public void onHeroAct( Hero hero ) {
		if (hero != target) return;
		checkTileInteractions(hero.pos);
	}

	@Override
	public boolean onBuffAdd( Char tgt, Buff buff ) {
		if (tgt != target) return false;
		if (buff instanceof Roots) return true;
		if (buff instanceof Burning || buff instanceof Ooze) {
			if (Dungeon.level != null
					&& (Dungeon.level.water[tgt.pos] || Dungeon.level.map[tgt.pos] == Terrain.WATER)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onBuffAffect( Char tgt, Buff existingBuff ) {
		if (tgt != target) return false;
		if (Dungeon.level == null) return false;
		if (existingBuff instanceof Burning || existingBuff instanceof Ooze) {
			if (Dungeon.level.water[tgt.pos] || Dungeon.level.map[tgt.pos] == Terrain.WATER) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTileInteract( Hero hero, int cell ) {
		if (hero == target && glidingPhase && validLandings.contains(cell)) {
			glidingPhase    = false;
			landingResolved = true;
			clearLandingIndicators();
			glideTo(hero, cell);
			return true;
		}
		return false;
	}

	/**
	 * Static and shared by every FlightBuff instance, so showing a new set removes the markers of
	 * any earlier set.
	 */
	public static final ArrayList<LandingFeatherIndicator> activeIndicators = new ArrayList<>();

	/**
	 * Does nothing without a running app. Old markers are removed at once here, unlike
	 * clearLandingIndicators, which lets them fade out.
	 */
	public static void showLandingFeathers( ArrayList<Integer> cells ) {
		if (Gdx.app == null) {
			return;
		}
		Game.runOnRenderThread(new Callback() {
			@Override
			public void call() {
				for (LandingFeatherIndicator ind : activeIndicators) {
					ind.killAndErase();
				}
				activeIndicators.clear();

				for (int c : cells) {
					LandingFeatherIndicator ind = new LandingFeatherIndicator(c);
					activeIndicators.add(ind);
					GameScene.effectGroup(ind);
				}
			}
		});
	}

	/**
	 * Without a running app there is nothing on screen, so the list is just emptied; otherwise
	 * each marker fades over its fadeTime before it is removed.
	 */
	public static void clearLandingIndicators() {
		if (Gdx.app == null) {
			activeIndicators.clear();
			return;
		}

		Game.runOnRenderThread(new Callback() {
			@Override
			public void call() {
				for (LandingFeatherIndicator ind : activeIndicators) {
					ind.dismiss();
				}
				activeIndicators.clear();
			}
		});
	}

	/**
	 * Marks one landing cell with feathers poured from an emitter inset 2 pixels from each tile
	 * edge.
	 */
	public static class LandingFeatherIndicator extends Group {

		private final int cell;
		private final Emitter emitter;
		private boolean fadingOut = false;
		private float   fadeTime  = 0.25f;

		public LandingFeatherIndicator( int cell ) {
			super();
			this.cell = cell;

			PointF p  = DungeonTilemap.tileToWorld(cell);
			float  x  = p.x;
			float  y  = p.y;
			float  size = DungeonTilemap.SIZE;

			emitter = new Emitter();
			emitter.autoKill = false;
			emitter.pos(x + 2f, y + 2f, size - 4f, size - 4f);
			emitter.pour(LandingFeatherParticle.FACTORY, 0.16f);

			// Two feathers are emitted at fixed spots right away, so the marker is visible before
			// the first timed pour at 0.16 s.
			LandingFeatherParticle.FACTORY.emit(emitter, 0, x + size * 0.35f, y + size * 0.65f);
			LandingFeatherParticle.FACTORY.emit(emitter, 1, x + size * 0.65f, y + size * 0.45f);

			add(emitter);
		}

		@Override
		public void update() {
			super.update();

			// Removes itself once the level or scene is gone, so leftover markers cannot outlive
			// the game scene.
			if (Dungeon.level == null || Game.instance == null || ObleTraDungeon.scene() == null) {
				killAndErase();
				return;
			}

			if (fadingOut) {
				if (emitter != null) {
					emitter.on = false;
				}
				// With fadeTime 0.25 at 60 frames per second, the marker is removed after about 15
				// frames.
				fadeTime -= Game.elapsed;
				if (fadeTime <= 0f) {
					killAndErase();
				}
			}
		}

		public void dismiss() {
			fadingOut = true;
			if (emitter != null) {
				emitter.on = false;
			}
		}

		/**
		 * Stops and removes the emitter before removing and destroying the group itself.
		 */
		@Override
		public void killAndErase() {
			if (emitter != null) {
				emitter.on = false;
				emitter.killAndErase();
			}
			super.killAndErase();
			destroy();
		}
	}

	public static class LandingFeatherParticle extends Image {

		/**
		 * Recycles particles from the emitter instead of allocating a new one per feather.
		 */
		public static final Emitter.Factory FACTORY = new Emitter.Factory() {
			@Override
			public void emit( Emitter emitter, int index, float x, float y ) {
				((LandingFeatherParticle) emitter.recycle(LandingFeatherParticle.class)).reset(x, y);
			}

			@Override
			public boolean lightMode() {
				return false;
			}
		};

		/**
		 * Shared 16x16 frame film, built from the texture by the first particle created.
		 */
		private static TextureFilm film;

		private float lifespan;
		private float left;
		private float baseScale;
		private float phase;
		private float swayFreq;
		private float swayAmp;
		private float driftSpeedY;

		public LandingFeatherParticle() {
			super("fpd/png/flight_particle.png");
			if (film == null) {
				film = new TextureFilm(texture, 16, 16);
			}
			origin.set(8f, 8f);
		}

		/**
		 * Each feather gets one of four frames, is centered on (x, y), lives 0.8 to 1.3 s, starts
		 * invisible at 40 % of its random base scale, and gets a random sway phase within a full
		 * turn.
		 */
		public void reset( float x, float y ) {
			revive();
			frame(film.get(Random.Int(4)));

			this.x = x - origin.x;
			this.y = y - origin.y;

			lifespan  = left = Random.Float(0.8f, 1.3f);
			baseScale = Random.Float(0.4f, 0.6f);
			scale.set(baseScale * 0.4f);
			phase         = Random.Float(6.283185f);
			swayFreq      = Random.Float(3f, 4.8f);
			swayAmp       = Random.Float(1.5f, 3.5f);
			driftSpeedY   = Random.Float(-7f, -13f);
			hardlight(0x88EEFF);
			am    = 0f;
			angle = Random.Float(-25f, 25f);
		}

		@Override
		public void update() {
			super.update();
			left -= Game.elapsed;

			if (left <= 0f) {
				kill();
				return;
			}

			// p runs from 0 at spawn to 1 at death. At p = 0.125 the fade-in gives norm 0.5, alpha
			// 0.45 and scale base × 0.7. At p = 0.825 the fade-out gives norm 0.5, alpha 0.45 and
			// scale base × 0.65.
			float p = 1f - (left / lifespan);

			if (p < 0.25f) {
				float norm = p / 0.25f;
				am = norm * 0.9f;
				scale.set(baseScale * (0.4f + 0.6f * norm));
			} else if (p > 0.65f) {
				float norm = (1f - p) / 0.35f;
				am = norm * 0.9f;
				scale.set(baseScale * (0.3f + 0.7f * norm));
			} else {
				am = 0.9f;
				scale.set(baseScale);
			}

			y += driftSpeedY * Game.elapsed;

			// Sideways speed is the sine sway times 4 pixels per second, and the tilt follows the
			// same sine up to ±15 degrees.
			float sway = (float) Math.sin(phase + p * swayFreq * Math.PI) * swayAmp;
			x += sway * Game.elapsed * 4f;
			angle = (float) Math.sin(phase + p * swayFreq * Math.PI) * 15f;
		}
	}

	/**
	 * Line-of-sight for gliding. The Ballistica path must reach the destination, only {@code solid[]}
	 * cells block, and dense ray samples plus a corner check catch diagonals that clip walls.
	 * Both the direct segment and the Ballistica path must be clear.
	 */
	public static boolean canGlideBetween( int from, int to ) {
		if (from == to) return true;
		if (Dungeon.level == null) return false;

		final int w = Dungeon.level.width();
		final int h = Dungeon.level.height();
		if (to < 0 || to >= Dungeon.level.length() || !Dungeon.level.insideMap(to)) {
			return false;
		}

		if (Dungeon.level.solid[to]) {
			return false;
		}

		Ballistica route = new Ballistica(from, to, Ballistica.STOP_TARGET | Ballistica.STOP_SOLID);
		// With STOP_SOLID, the path ends before to when a solid cell is in the way.
		if (route.collisionPos.intValue() != to) {
			return false;
		}

		// Uses cell centers in tile units; with width 32, cell 33 maps to (1.5, 1.5).
		final float x0 = from % w + 0.5f;
		final float y0 = from / w + 0.5f;
		final float x1 = to % w + 0.5f;
		final float y1 = to / w + 0.5f;
		final float dx = x1 - x0;
		final float dy = y1 - y0;
		final float dist = (float) Math.sqrt(dx * dx + dy * dy);
		// Dense samples: orthogonal rays need few; diagonals need higher density to catch corner slips.
		final int samples = Math.max(12, (int) (dist * 12f));

		for (int s = 1; s < samples; s++) {
			float t = s / (float) samples;
			int tx = (int) Math.floor(x0 + t * dx);
			int ty = (int) Math.floor(y0 + t * dy);
			if (tx < 0 || tx >= w || ty < 0 || ty >= h) {
				return false;
			}
			int cell = tx + ty * w;
			if (cell == from || cell == to) {
				continue;
			}
			if (Dungeon.level.solid[cell] || !Dungeon.level.insideMap(cell)) {
				return false;
			}
		}

		// Blocks a diagonal step only when both cells beside it are solid. For example, a step
		// from (2,2) to (3,3) checks (2,3) and (3,2).
		int prev = from;
		for (int cell : route.path) {
			if (cell == from) {
				continue;
			}

			int px = prev % w,  py = prev / w;
			int cx = cell % w,  cy = cell / w;
			if (px != cx && py != cy) {
				int corner1 = px + cy * w;
				int corner2 = cx + py * w;
				if (corner1 >= 0 && corner1 < Dungeon.level.length()
						&& corner2 >= 0 && corner2 < Dungeon.level.length()) {
					if (Dungeon.level.solid[corner1] && Dungeon.level.solid[corner2]) {
						return false;
					}
				}
			}

			if (cell == to) {
				break;
			}
			prev = cell;
		}
		return true;
	}

	/**
	 * Scans the square around center and keeps cells within the level's distance that are
	 * passable, not pit, not solid, unoccupied (center excepted) and reachable by canGlideBetween.
	 * Returns an empty list when no level is loaded.
	 */
	public static ArrayList<Integer> getValidLandingCells( int center, int radius ) {
		ArrayList<Integer> cells = new ArrayList<>();
		if (Dungeon.level == null) return cells;

		final int w = Dungeon.level.width();
		final int cx = center % w;
		final int cy = center / w;

		for (int y = cy - radius; y <= cy + radius; y++) {
			for (int x = cx - radius; x <= cx + radius; x++) {
				if (x < 0 || x >= w || y < 0 || y >= Dungeon.level.height()) {
					continue;
				}
				int c = x + y * w;

				if (Dungeon.level.distance(center, c) > radius) {
					continue;
				}
				if (!Dungeon.level.passable[c]) {
					continue;
				}
				if (Dungeon.level.pit[c]) {
					continue;
				}
				if (Dungeon.level.solid[c]) {
					continue;
				}
				if (Actor.findChar(c) != null && c != center) {
					continue;
				}

				if (!canGlideBetween(center, c)) {
					continue;
				}

				cells.add(c);
			}
		}

		// Collections.sort is stable, so cells at equal distance keep their row-by-row scan order.
		Collections.sort(cells, new Comparator<Integer>() {
			@Override
			public int compare( Integer a, Integer b ) {
				return Integer.compare(Dungeon.level.distance(center, a), Dungeon.level.distance(center, b));
			}
		});

		return cells;
	}

	/**
	 * The resolved flags are set before any animation, so a detach() or act() that runs mid-jump
	 * goes straight to a plain detach instead of starting a second landing.
	 */
	private void glideTo( Char ch, int cell ) {
		clearLandingIndicators();

		if (eivFlightFx != null) {
			eivFlightFx.clearLandingCells();
		}

		landingResolved = true;
		glidingPhase    = false;
		final int oldPos = ch.pos;

		if (ch.sprite != null) {
			if (ch instanceof Hero) {
				((Hero) ch).busy();
			}
			if (isEiv(ch)){
				EivFlightFx fx = ensureEivFx();
				if (fx != null) {
					PointF fromP = DungeonTilemap.tileCenterToWorld(oldPos);
					PointF toP   = DungeonTilemap.tileCenterToWorld(cell);
					fx.triggerGlideWake(fromP.x, fromP.y, toP.x, toP.y);
				}
			} else {
				ch.sprite.emitter().burst(FlightParticle.BURST_FACTORY, 16);
			}
			// The jump rises 6 units over 0.35 s; ch.pos keeps the old cell until the callback
			// runs.
			ch.sprite.jump(oldPos, cell, 6f, 0.35f, new Callback() {
				@Override
				public void call() {
					ch.pos = cell;
					if (eivFlightFx != null) {
						PointF toP = DungeonTilemap.tileCenterToWorld(cell);
						eivFlightFx.triggerTouchdownAt(toP.x, toP.y + 2f);
						eivFlightFx = null;
					}
					finishDetach();
					if (Dungeon.level != null) {
						Dungeon.level.occupyCell(ch);
					}
					Sample.INSTANCE.play("sounds/step.mp3");
					if (!isEiv(ch) && ch.sprite != null)
						ch.sprite.emitter().burst(FlightParticle.BURST_FACTORY, 12);

					if (ch instanceof Hero) {
						Hero hero = (Hero) ch;
						Dungeon.observe();
						GameScene.updateFog();
						GLog.p(Messages.get(FlightBuff.this, "landed_glide"));
						// The landing costs the hero one turn, and spendAndNext hands control to
						// the next actor.
						hero.spendAndNext(1f);
					} else {
						ch.spend(1f);
					}
				}
			});
		} else {
			// Without a sprite there is nothing to animate, so the move and the landing steps run
			// at once.
			ch.pos = cell;
			finishDetach();
			if (Dungeon.level != null) {
				Dungeon.level.occupyCell(ch);
			}

			if (ch instanceof Hero) {
				Hero hero = (Hero) ch;
				Dungeon.observe();
				GameScene.updateFog();
				GLog.p(Messages.get(this, "landed_glide"));
				hero.spendAndNext(1f);
			} else {
				ch.spend(1f);
			}
		}
	}

	/**
	 * The FeatherFall buff is applied before the fall. finishDetach runs before heroFall, so
	 * target.flying reflects only the other flight sources still attached.
	 */
	private void safeFall( Hero hero ) {
		clearLandingIndicators();

		landingResolved = true;
		glidingPhase    = false;

		hero.busy();
		if (hero.sprite != null) {
			hero.sprite.emitter().burst(FlightParticle.DIVE_FACTORY, 24);
		}
		Sample.INSTANCE.play("sounds/falling.mp3");
		hero.spend(1f);

		Buff.affect(hero, ElixirOfFeatherFall.FeatherBuff.class, 5f);

		finishDetach();

		GLog.w(Messages.get(this, "safe_fall"));
		Chasm.heroFall(hero.pos);
	}

	@Override
	public int icon() {
		return 1;
	}

	/**
	 * Small icons scale the 16-pixel frame by 0.4375 to 7 pixels; large icons use it at full size.
	 */
	@Override
	public void tintIcon( Image icon ) {
		icon.texture("fpd/png/newbuffs.png");
		icon.frame(NewBuffsSpriteSheet.getFilm().get(11));
		if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
			icon.scale.set(0.4375f);
		} else {
			icon.scale.set(1f);
		}
	}

	@Override
	public float iconFadePercent() {
		// Shows full fade while gliding; otherwise 15 turns left gives 0.25, and anything above 20
		// turns is clamped to 0.
		if (glidingPhase) {
			return 1f;
		}
		return Math.max(0, (DURATION - visualcooldown()) / DURATION);
	}

	@Override
	public String iconTextDisplay() {
		// Shows "!" while gliding, because the turn count no longer applies.
		if (glidingPhase) return "!";
		return Integer.toString((int) visualcooldown());
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
		// Uses a separate gliding description instead of the turn count while a landing is
		// pending.
		if (glidingPhase) {
			return Messages.get(this, "desc_gliding");
		}
		return Messages.get(this, "desc", dispTurns());
	}
}
