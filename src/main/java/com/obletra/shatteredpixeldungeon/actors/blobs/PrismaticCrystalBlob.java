/*
 * Turns small groups of level cells around the hero into temporary walls, each group kept as a
 * formation with its own countdown, shatter damage, ramp index and eruption delay. spawnAround
 * places formations from fixed offset templates, pushing movable enemies aside, seeds them and
 * marks their cells impassable and solid. evolve then counts every formation down once per act,
 * clears and shatters the expired ones, and rebuilds off and volume from the rest. While
 * formations exist, the combat and field hooks let a hero with talent points take less ranged
 * damage, fire refraction rays at nearby enemies and walk through crystal cells for a shield. The
 * formation list and next id are saved; cooldowns and the effect overlay are not.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PrismaticCrystalFx;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Viscosity;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Prismatic Crystal — a blob whose cells act as solid walls for a number of turns.
 *
 * Design notes:
 * - Crystal cells behave like walls via level flags (passable/solid/avoid).
 * - Formations are tracked explicitly so each shape expires and shatters independently.
 * - Shattering does 3x3 AoE damage + cripple to adjacent enemies.
 */
public class PrismaticCrystalBlob extends Blob implements CombatHook, FieldHook {

	/**
	 * Re-entrancy guard for refraction ray hits: damage dealt by the rays must not
	 * trigger another refraction through the hero-dealt-damage hook.
	 */
	private static boolean refractionGuard = false;

	public PrismaticCrystalBlob(){
		actPriority = 1;
	}

	/**
	 * Starting turn count for wallDuration, which adds 2 per A2 point, so 3 points give 12 + 6 =
	 * 18 turns.
	 */
	public static final int BASE_DURATION = 12;
	/**
	 * Applied through Buff.prolong only to enemies that survive a shatter hit.
	 */
	public static final float SHATTER_CRIPPLE_DURATION = 2f;

	// Active formations, each expiring independently.
	private final ArrayList<Formation> formations = new ArrayList<>();
	/**
	 * Incremented for every formation created, fallback ones included, and saved so a restored
	 * blob keeps issuing new ids.
	 */
	private int nextFormationId = 0;

	// Cooldown timestamps for refraction rays and passage shields.
	private float lastRefractTime = -999f;
	/**
	 * Starting at -999 makes the first "now - last >= 0.99" check pass at once; neither cooldown
	 * is bundled, so after a load both start again from -999.
	 */
	private float lastPassageShieldTime = -999f;

	/**
	 * Not saved; use and attachVisual rebuild it, and each shatter or clear path ends it and sets
	 * it to null.
	 */
	private transient PrismaticCrystalFx activeFx;

	private static final String FORMATIONS = "formations";
	private static final String NEXT_ID = "next_id";

	// ========== Hook implementations ==========

	@Override
	public int modifyDamageTaken( Hero hero, Object src, int damage ) {
		// Returns the damage, reduced when the refraction defence applies, and may fire rays as a
		// side effect.
		return applyRefractionDefense(hero, src, damage);
	}

	@Override
	public void onHeroDealtDamage( Hero hero, Char enemy, int dmg ) {
		if (refractionGuard) return;
		// Misses, self-hits and null targets never refract.
		if (enemy == null || enemy == hero || dmg <= 0) return;
		tryRefractHeroAttack(hero, enemy.pos, dmg);
	}

	@Override
	public boolean canHeroPhaseThroughCell( Hero hero, int cell ) {
		return canHeroPhaseThrough(hero, cell);
	}

	@Override
	public float onHeroPhaseStepCell( Hero hero, int cell, float delay ) {
		// The factor is 1 unless the hero has EIV_T4_A3 points and the cell is crystal; for
		// example a delay of 1 with 2 points becomes 0.6.
		return delay * onHeroPhaseThrough(hero, cell);
	}

	// ========== Types ==========

	public static class Formation implements Bundlable {

		/**
		 * cells are level indices with cells[0] used as the anchor; turnsLeft counts down in
		 * evolve while maxTurns keeps the starting duration; rampIdx and eruptDelay come from the
		 * per-template tables in spawnAround.
		 */
		public int id;
		public int[] cells;
		public int rampIdx;
		public int turnsLeft;
		public int maxTurns;
		public int shatterDamage;
		public float eruptDelay;

		private static final String ID = "id";
		private static final String CELLS = "cells";
		private static final String RAMP = "ramp";
		private static final String TURNS = "turns";
		private static final String MAX_TURNS = "max_turns";
		private static final String DMG = "dmg";
		private static final String DELAY = "delay";

		/**
		 * The empty array lets contains and anchorCell run on an instance before restoreFromBundle
		 * fills it.
		 */
		public Formation(){
			cells = new int[0];
		}

		public Formation(int id, int[] cells, int rampIdx, int duration, int shatterDamage, float eruptDelay){
			this.id = id;
			// The array is kept as given; clear replaces it with a new array when a cell is
			// removed.
			this.cells = cells;
			this.rampIdx = rampIdx;
			this.turnsLeft = duration;
			this.maxTurns = duration;
			this.shatterDamage = shatterDamage;
			this.eruptDelay = eruptDelay;
		}

		public boolean contains(int cell){
			if (cells == null) return false;
			// Linear scan, which is cheap for formations of one to four cells.
			for (int c : cells) if (c == cell) return true;
			return false;
		}

		public int anchorCell(){
			// Returns -1 for a formation with no cells.
			return (cells != null && cells.length > 0) ? cells[0] : -1;
		}

		@Override
		public void storeInBundle(Bundle bundle) {
			bundle.put(ID, id);
			bundle.put(CELLS, cells);
			bundle.put(RAMP, rampIdx);
			bundle.put(TURNS, turnsLeft);
			bundle.put(MAX_TURNS, maxTurns);
			bundle.put(DMG, shatterDamage);
			bundle.put(DELAY, eruptDelay);
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			id = bundle.getInt(ID);
			cells = bundle.getIntArray(CELLS);
			// A missing array restores as empty so every loop over cells still runs.
			if (cells == null) cells = new int[0];

			rampIdx = bundle.getInt(RAMP);
			turnsLeft = bundle.getInt(TURNS);
			// Clamped so a missing or zero value restores as 1.
			maxTurns = Math.max(1, bundle.getInt(MAX_TURNS));
			shatterDamage = bundle.getInt(DMG);
			eruptDelay = bundle.getFloat(DELAY);
		}
	}

	public List<Formation> getFormations(){
		// Returns the live list, so changes made by a caller act on this blob directly.
		return formations;
	}

	public boolean hasActiveFormations(){
		return !formations.isEmpty();
	}

	public static PrismaticCrystalBlob activeOn(Level level){
		// Null when the level has no blob map or no crystal blob registered.
		if (level == null || level.blobs == null) return null;
		Blob b = level.blobs.get(PrismaticCrystalBlob.class);
		return (b instanceof PrismaticCrystalBlob) ? (PrismaticCrystalBlob) b : null;
	}

	public static boolean isCrystalCell(Level level, int cell){
		PrismaticCrystalBlob blob = activeOn(level);
		// A cell counts as crystal only while its cur amount is positive; expiry, detonation and
		// clear all set it back to 0.
		if (blob == null || blob.cur == null || cell < 0 || cell >= blob.cur.length) return false;
		return blob.cur[cell] > 0;
	}

	public static int wallDuration(int a2Points){
		return BASE_DURATION + Math.max(0, a2Points) * 2;
	}

	/**
	 * Example: hero level 10 with 2 A2 points gives base 25 and multiplier 1.4, so 35; level 0 is
	 * treated as 1, giving round(11.5) = 12, so the floor of 6 is never reached with these inputs.
	 */
	public static int shatterDamageFor(int heroLvl, int a2Points){
		// Scales with hero level and A2 points, with a floor of 6.
		float base = 10f + 1.5f * Math.max(1, heroLvl);
		float mult = 1f + 0.20f * Math.max(0, a2Points); // +20% per point
		return Math.max(6, Math.round(base * mult));
	}

	// ========== Ranged penalty + refraction ray ==========

	public static float rangedDamageMultiplier(int a1Points){
		// Points are clamped to 0..4, so 7 points act as 4 and negatives fall to the default of no
		// change.
		switch (Math.max(0, Math.min(4, a1Points))) {
			case 1: return 0.88f;
			case 2: return 0.78f;
			case 3: return 0.68f;
			case 4: return 0.60f;
			default:
				return 1.00f;
		}
	}

	// Ray count is 0..3 depending on A1 points.
	public static int refractionRayCount(int a1Points){
		// Three points keep two rays, while refractionDamageRatio still rises from 0.35 to 0.50.
		switch (Math.max(0, Math.min(4, a1Points))) {
			case 1: return 1;
			case 2: return 2;
			case 3: return 2;
			case 4: return 3;
			default:
				return 0;
		}
	}

	public static float refractionDamageRatio(int a1Points){
		// Grow with A1 points, but keep bounded.
		switch (Math.max(0, Math.min(4, a1Points))) {
			// The ratio is applied to refBaseDmg in fireRefractionRays, where each ray deals at
			// least 3.
			case 1: return 0.20f;
			case 2: return 0.35f;
			case 3: return 0.50f;
			case 4: return 0.65f;
			default:
				return 0f;
		}
	}

	// A3: shield gained per crystal step, capped by talent points.
	public static int passageShieldGain(int a3Points){
		// Example: 3 points give 6 shield per step toward a cap of 6 + 18 = 24.
		return Math.max(0, a3Points) * 2;
	}

	public static int passageShieldCap(int a3Points){
		if (a3Points <= 0) return 0;
		// Zero or negative points give no cap, so no shield can be added.
		return 6 + a3Points * 6;
	}

	// A3: move delay through crystals is multiplied by this factor (smaller is faster).
	public static float passageMoveDelayFactor(int a3Points){
		switch (Math.max(0, Math.min(4, a3Points))) {
			// Also clamped to 0..4; with 4 points a crystal step costs 30% of the normal delay.
			case 1: return 0.75f;
			case 2: return 0.60f;
			case 3: return 0.45f;
			case 4: return 0.30f;
			default:
				return 1.0f;
		}
	}

	// ========== Spawn / Seed ==========

	/**
	 * Spawn crystal formations around the hero's cell inside level bounds.
	 *
	 * <p>Formations are placed from fixed templates; the hero's cell, transitions and
	 * special terrain are never covered.</p>
	 */
	public static PrismaticCrystalBlob spawnAround( Level level, Hero hero, int duration, int a2Points ){
		// Returns null and changes nothing without a level or a hero.
		if (level == null || hero == null) return null;

		PrismaticCrystalBlob blob = activeOn(level);
		if (blob == null) {
			blob = new PrismaticCrystalBlob();
			// Spending a turn up front means the first evolve, and so the first countdown, comes
			// after the cast turn.
			blob.spend(1f);
			level.blobs.put(PrismaticCrystalBlob.class, blob);

			// May run before an actor loop exists.
			if (Actor.all() != null && !Actor.all().contains(blob)) {
				Actor.add(blob);
			}
			// Skip scene work when running without libgdx Files (headless).
			if (Gdx.files != null) {
				GameScene.add(blob);
			}
		} else if (!blob.formations.isEmpty()) {
			// Recasting shatters the existing formations first.
			blob.detonateAll(level, true);
		}

		// cur and off must match the level size before seed writes into them, which covers a new
		// blob and one kept from a level of another size.
		if (blob.cur == null || blob.cur.length != level.length()) {
			blob.cur = new int[level.length()];
			blob.off = new int[level.length()];
			blob.setupArea();
		}

		final int w = level.width();
		final int h = level.height();

		// Cells are row-major, cell = x + y * w, so x and y come back from modulo and division.
		final int hx = hero.pos % w;
		final int hy = hero.pos / w;

		// Every formation of one cast shares this shatter damage.
		final int shatterDmg = shatterDamageFor(hero.lvl, a2Points);

		// A2 = wall quantity. A2 1 adds 1 formation, A2 2-3 add 2, A2 4 adds 3.
		int extraFormations = Math.max(0, a2Points >= 4 ? 3 : (a2Points >= 2 ? 2 : a2Points));

		// Each template is a set of cell offsets relative to the hero.
		final int[][][] templates = new int[][][]{
			new int[][]{{-3,-2},{-2,-2},{-3,-1},{-2,-1}},
			new int[][]{{0,-2},{1,-2}},
			new int[][]{{3,-2},{3,-1}},
			new int[][]{{2,1},{3,1}},
			new int[][]{{-3,1},{-3,2}},
			new int[][]{{-1,2}},
			new int[][]{{1,2}},
			new int[][]{{2,-3},{3,-3}},
			new int[][]{{-4,-2},{-4,-1}},
			new int[][]{{-1,3},{0,3}},
		};

		// Per-template ramp index and eruption delay.
		final int[] rampOrder = new int[]{5, 0, 1, 4, 3, 2, 0, 3, 2, 5};
		// Entry ti of rampOrder and delayOrder belongs to template ti; the modulo at use keeps the
		// index in range.
		final float[] delayOrder = new float[]{0.06f, 0.09f, 0.13f, 0.18f, 0.21f, 0.25f, 0.27f, 0.30f, 0.32f, 0.34f};

		// Seven templates plus the extras, capped at the ten defined: 0 points give 7, 1 gives 8,
		// 2 or 3 give 9, 4 or more give 10.
		final int maxTemplates = Math.min(templates.length, 7 + extraFormations);

		Set<Integer> used = new HashSet<>();
		// Marking the hero cell as used keeps every template and the fallback from covering it.
		used.add(hero.pos);

		// Templates run in order, so an earlier template claims shared or adjacent cells before a
		// later one.
		for (int ti = 0; ti < maxTemplates; ti++) {
			int[][] shape = templates[ti];

			ArrayList<Integer> placed = tryFitShape(level, hero, hx, hy, shape, used);

			// If base placement fails, try a few small shifts.
			if (placed.isEmpty()) {
				// Each shift moves the whole shape by one cell; the first shift that yields any
				// cell wins.
				int[][] shifts = new int[][]{{0,1},{0,-1},{1,0},{-1,0},{1,1},{-1,-1}};
				for (int[] sh : shifts) {
					placed = tryFitShape(level, hero, hx + sh[0], hy + sh[1], shape, used);
					if (!placed.isEmpty()) break;
				}
			}

			// A template that fits nowhere is skipped and takes no id.
			if (placed.isEmpty()) continue;

			int[] cellArr = new int[placed.size()];
			for (int i = 0; i < placed.size(); i++) {
				int c = placed.get(i);
				cellArr[i] = c;
				used.add(c);
				// The cell is seeded with the duration as its amount, which also sets the wall
				// flags on the spot.
				blob.seed(level, c, duration);
			}

			int fid = blob.nextFormationId++;
			int ramp = rampOrder[ti % rampOrder.length];
			float delay = delayOrder[ti % delayOrder.length];
			blob.formations.add(new Formation(fid, cellArr, ramp, duration, shatterDmg, delay));
		}

		// Fallback: if nothing fits, seed up to three single cells nearby.
		if (blob.formations.isEmpty()) {
			// Scans the 5x5 box row by row and skips the centre and its four orthogonal
			// neighbours, so cells such as dx=1, dy=1 still qualify; the three cells get ramps 0,
			// 1, 2 and delays 0.06, 0.11, 0.16.
			int fallbackCount = 0;
			for (int dy = -2; dy <= 2 && fallbackCount < 3; dy++) {
				for (int dx = -2; dx <= 2 && fallbackCount < 3; dx++) {
					if (Math.abs(dx) + Math.abs(dy) < 2) continue;
					int tx = hx + dx;
					int ty = hy + dy;
					// Border rows and columns are excluded here as in tryFitShape.
					if (tx <= 0 || ty <= 0 || tx >= w - 1 || ty >= h - 1) continue;
					int c = tx + ty * w;
					if (used.contains(c)) continue;
					if (!isValidCrystalSpot(level, hero, c)) continue;
					used.add(c);
					blob.seed(level, c, duration);
					blob.formations.add(new Formation(blob.nextFormationId++, new int[]{c}, fallbackCount % 6, duration, shatterDmg, 0.06f + fallbackCount * 0.05f));
					fallbackCount++;
				}
			}
		}

		// Flags are rebuilt from the level, and this blob's cells are reapplied directly when it
		// is not the one registered on the level.
		blob.applyAllFlags(level);
		// The hook listener cache is reset whenever the formation set changes, as every path that
		// adds or removes formations here does.
		GameHooks.invalidateListenerCache();

		// Refresh vision and show the eruption effect.
		if (Gdx.files != null) {
			Dungeon.observe();
			// True plays the eruption animation for the fresh formations.
			blob.attachVisual(true);
		}

		return blob;
	}

	/**
	 * Keeps cells in bounds, off the border, not used, not the hero cell and valid for crystal,
	 * then drops multi-cell shapes with fewer than two such cells, then moves enemies standing on
	 * kept cells.
	 */
	private static ArrayList<Integer> tryFitShape(Level level, Hero hero, int originX, int originY, int[][] shape, Set<Integer> used) {
		final int w = level.width();
		final int h = level.height();

		ArrayList<Integer> valid = new ArrayList<>();
		for (int[] off : shape) {
			int tx = originX + off[0];
			int ty = originY + off[1];
			// The outer ring of the map is never covered.
			if (tx <= 0 || ty <= 0 || tx >= w - 1 || ty >= h - 1) continue;

			int cell = tx + ty * w;
			if (used.contains(cell)) continue;
			if (cell == hero.pos) continue;
			if (!isValidCrystalSpot(level, hero, cell)) continue;
			valid.add(cell);
		}

		// Multi-cell shapes need at least two valid cells.
		if (shape.length >= 2 && valid.size() < 2) {
			// An offset shape reduced to a single cell is rejected, so its shifted tries in
			// spawnAround run instead.
			valid.clear();
		}

		// Enemies on a cell are pushed outward; cells where that is not possible are skipped.
		ArrayList<Integer> finalCells = new ArrayList<>();
		for (int cell : valid) {
			Char ch = Actor.findChar(cell);
			if (ch == null) {
				finalCells.add(cell);
				continue;
			}

			if (ch == hero || ch.alignment != Char.Alignment.ENEMY
				|| Char.hasProp(ch, Char.Property.BOSS)
				|| Char.hasProp(ch, Char.Property.MINIBOSS)
				|| Char.hasProp(ch, Char.Property.IMMOVABLE)) {
				// Cells held by the hero, non-enemies or unmovable enemies are skipped.
				continue;
			}

			// Passing the pending cells keeps an enemy from being pushed onto a cell about to
			// crystallise in this same shape.
			int pushCell = findOutwardPushCell(level, hero.pos, cell, used, valid);
			if (pushCell == -1) {
				continue;
			}

			// The position is changed before occupyCell so the level records the new cell, and the
			// sprite is placed there directly.
			ch.pos = pushCell;
			if (ch.sprite != null) {
				ch.sprite.place(pushCell);
			}
			level.occupyCell(ch);
			finalCells.add(cell);
		}

		return finalCells;
	}

	/**
	 * dx and dy are the signs, -1, 0 or 1, of the step from the hero toward the cell; for hero
	 * (5,5) and cell (7,4) they are 1 and -1, giving candidates (8,3), (8,4) and (7,3).
	 */
	private static int findOutwardPushCell( Level level, int heroPos, int cell, Set<Integer> used, List<Integer> pending ){
		final int w = level.width();
		final int hx = heroPos % w;
		final int hy = heroPos / w;
		final int cx = cell % w;
		final int cy = cell / w;

		int dx = Integer.compare(cx, hx);
		int dy = Integer.compare(cy, hy);

		// Prefer diagonal outward, then straight outward.
		int[] candidates = new int[]{
			cx + dx + (cy + dy) * w,
			cx + dx + (cy) * w,
			cx + (cy + dy) * w,
		};

		for (int cand : candidates) {
			// On a shared row or column one candidate equals the cell itself and is skipped below.
			if (cand < 0 || cand >= level.length()) continue;
			if (cand == cell) continue;
			if (used.contains(cand)) continue;
			if (pending.contains(cand)) continue;
			// The target must be open, non-solid floor without a pit and without another
			// character.
			if (!level.passable[cand] || level.solid[cand] || level.pit[cand]) continue;
			if (Actor.findChar(cand) != null) continue;
			return cand;
		}

		return -1;
	}

	private static boolean isValidCrystalSpot(Level level, Hero hero, int cell){
		if (cell < 0 || cell >= level.length()) return false;
		// Only open floor that is passable, non-solid and has no pit can hold crystal.
		if (!level.passable[cell] || level.solid[cell] || level.pit[cell]) return false;

		// Exclude special terrain types.
		int terr = level.map[cell];
		if (terr == Terrain.ENTRANCE
			|| terr == Terrain.EXIT
			|| terr == Terrain.LOCKED_EXIT
			|| terr == Terrain.UNLOCKED_EXIT
			|| terr == Terrain.DOOR
			|| terr == Terrain.OPEN_DOOR
			|| terr == Terrain.LOCKED_DOOR
			|| terr == Terrain.CRYSTAL_DOOR
			|| terr == Terrain.PEDESTAL
			|| terr == Terrain.ALCHEMY
			|| terr == Terrain.WELL) {
			return false;
		}

		// Cells with a level transition are excluded even when their terrain type is not listed
		// above.
		if (level.transitions != null && level.getTransition(cell) != null) return false;

		// Cells out of the hero's view are only allowed within distance 3.
		if (hero.fieldOfView != null && cell < hero.fieldOfView.length && !hero.fieldOfView[cell]) {
			// Cells the hero can see are allowed at any distance; unseen ones only within distance
			// 3.
			if (level.distance(hero.pos, cell) > 3) return false;
		}

		return true;
	}

	// ========== Evolve / durability / eruption ==========

	@Override
	protected void evolve() {
		// Without a current level nothing counts down.
		Level l = Dungeon.level;
		if (l == null) return;

		ArrayList<Formation> expired = new ArrayList<>();
		for (Formation f : formations) {
			// A formation of duration 12 reaches 0 on its twelfth evolve and expires then.
			f.turnsLeft--;
			if (f.turnsLeft <= 0) expired.add(f);
		}

		if (!expired.isEmpty()) {
			// Removing them first keeps onBuildFlagMaps from marking their cells again.
			formations.removeAll(expired);

			// Remove tiles immediately.
			for (Formation f : expired) {
				for (int c : f.cells) {
					if (cur != null && c >= 0 && c < cur.length) cur[c] = 0;
					if (off != null && c >= 0 && c < off.length) off[c] = 0;
				}
			}

			// Flags are rebuilt before the shatters, so the cells are open when damage and vision
			// updates run.
			applyAllFlags(l);
			GameHooks.invalidateListenerCache();

			// Shatter each expired formation.
			for (Formation f : expired) {
				detonateFormation(l, f, true);
			}
		}

		// Recompute volume + off turns from remaining formations.
		volume = 0;
		// off is refilled with each surviving cell's turnsLeft and volume is their sum; a two-cell
		// formation with 5 left and a one-cell one with 3 give volume 13.
		Arrays.fill(off, 0);
		for (Formation f : formations) {
			for (int c : f.cells) {
				if (c < 0 || c >= off.length) continue;
				off[c] = f.turnsLeft;
				volume += f.turnsLeft;
			}
		}

		// Rebuilt again so only surviving formations stay solid.
		applyAllFlags(l);

		// When the last formation goes, the overlay plays its shatter once and is dropped, and
		// vision is refreshed.
		if (formations.isEmpty()) {
			GameHooks.invalidateListenerCache();
			if (activeFx != null) {
				activeFx.triggerShatter();
				activeFx = null;
			}
			if (Gdx.files != null) {
				Dungeon.observe();
			}
		}
	}

	/**
	 * Shatters every formation at once; spawnAround calls it with true on recast.
	 */
	public void detonateAll( Level level, boolean playVfx ){
		if (level == null) return;
		if (formations.isEmpty()) return;

		// The copy is detonated after the list is cleared, so rebuilt flags no longer mark any of
		// these cells.
		ArrayList<Formation> copy = new ArrayList<>(formations);
		formations.clear();

		// Clear tiles before the formations shatter.
		if (cur != null) Arrays.fill(cur, 0);
		if (off != null) Arrays.fill(off, 0);
		volume = 0;
		applyAllFlags(level);
		GameHooks.invalidateListenerCache();

		for (Formation f : copy) {
			detonateFormation(level, f, playVfx);
		}

		// Ensure no stale flags remain after the detonations.
		applyAllFlags(level);

		// With effects on the overlay shatters, otherwise it just ends; either way it is released.
		if (playVfx && activeFx != null) {
			activeFx.triggerShatter();
			activeFx = null;
		} else if (activeFx != null) {
			activeFx.end();
			activeFx = null;
		}

		// Vision is refreshed only when the detonated level is the current one.
		if (Gdx.files != null && level == Dungeon.level) {
			Dungeon.observe();
		}
	}

	private void detonateFormation(Level level, Formation f, boolean playVfx){
		// A set so an enemy next to several cells of one formation is hit once per formation.
		Set<Char> hitTargets = new HashSet<>();

		for (int c : f.cells) {
			// Remove tile immediately.
			if (cur != null && c >= 0 && c < cur.length) cur[c] = 0;
			if (off != null && c >= 0 && c < off.length) off[c] = 0;

			// NEIGHBOURS9 includes the cell itself, so an enemy standing on it is also hit.
			for (int n : PathFinder.NEIGHBOURS9) {
				int adj = c + n;
				if (adj < 0 || adj >= level.length()) continue;
				Char ch = Actor.findChar(adj);
				if (ch == null || !ch.isAlive() || ch.alignment != Char.Alignment.ENEMY) continue;
				hitTargets.add(ch);
			}
		}

		for (Char enemy : hitTargets) {
			// At least 1 damage even if a restored formation stored 0; the blob itself is the
			// source, which applyRefractionDefense ignores.
			int dmg = Math.max(1, f.shatterDamage);
			enemy.damage(dmg, this);
			if (enemy.isAlive()) {
				// Cripple is only added to enemies still alive after the hit.
				Buff.prolong(enemy, Cripple.class, SHATTER_CRIPPLE_DURATION);
			}
		}

		if (playVfx && Gdx.files != null) {
			// One shatter sound per formation, with slight pitch variation.
			Sample.INSTANCE.play("fpd/mp3/eiv/eiv_crystal_shatter.mp3", 0.95f, Random.Float(0.95f, 1.05f));
		}
	}

	/**
	 * Rebuilds level flags, then reapplies this blob's cells when the level's registered crystal
	 * blob is a different object or absent.
	 */
	private void applyAllFlags(Level level){
		if (level == null) return;

		level.buildFlagMaps();

		// Re-apply our formation flags if this blob is not the one registered on the level.
		if (level.blobs == null || level.blobs.get(PrismaticCrystalBlob.class) != this) {
			onBuildFlagMaps(level);
		}
	}

	// ========== Blob hooks ==========

	@Override
	public void seed(Level level, int cell, int amount) {
		// The base seed runs first; wall flags are then set at once so later placement and pathing
		// see the wall before any full rebuild.
		super.seed(level, cell, amount);
		if (level == null || cell < 0 || cell >= level.length() || amount <= 0) return;
		// Apply wall flags immediately.
		level.passable[cell] = false;
		level.solid[cell] = true;
		level.avoid[cell] = true;
	}

	@Override
	public void clear(int cell) {
		// Removes the cell from every formation holding it, dropping a formation left empty;
		// clearing b from {a, b, c} leaves {a, c}.
		super.clear(cell);
		if (off != null && cell >= 0 && cell < off.length) off[cell] = 0;

		// Remove this cell from any formations it belongs to.
		boolean changed = false;
		for (int i = formations.size() - 1; i >= 0; i--) {
			Formation f = formations.get(i);
			if (!f.contains(cell)) continue;
			changed = true;
			if (f.cells.length <= 1) {
				formations.remove(i);
			} else {
				int[] remaining = new int[f.cells.length - 1];
				int idx = 0;
				for (int c : f.cells) {
					if (c == cell) continue;
					if (idx < remaining.length) remaining[idx++] = c;
				}
				f.cells = (idx == remaining.length) ? remaining : Arrays.copyOf(remaining, idx);
				if (f.cells.length == 0) formations.remove(i);
			}
		}

		// Flags are rebuilt on the current level, not on a passed-in one.
		if (Dungeon.level != null) {
			// Apply manually so vision/pathing update in the same turn.
			Dungeon.level.buildFlagMaps();
			if (Gdx.files != null) Dungeon.observe();
		}

		if (changed) {
			GameHooks.invalidateListenerCache();
		}
	}

	@Override
	public void fullyClear() {
		// Drops every formation and the overlay, then rebuilds flags so the cells reopen at once.
		super.fullyClear();
		formations.clear();
		if (activeFx != null) {
			activeFx.end();
			activeFx = null;
		}

		// Apply manually so vision/pathing update in the same turn.
		if (Dungeon.level != null) {
			Dungeon.level.buildFlagMaps();
			if (Gdx.files != null) Dungeon.observe();
		}

		GameHooks.invalidateListenerCache();
	}

	@Override
	public void onBuildFlagMaps(Level l) {
		if (l == null) return;
		for (Formation f : formations) {
			for (int c : f.cells) {
				if (c < 0 || c >= l.length()) continue;
				l.passable[c] = false;
				l.solid[c] = true;
				l.avoid[c] = true;
			}
		}
	}

	// ========== Rendering ==========

	@Override
	public void use( BlobEmitter emitter ){
		// After the base emitter setup, the overlay is reattached without the eruption animation.
		super.use(emitter);

		if (!hasActiveFormations()) return;
		if (Gdx.files == null) return;

		attachVisual(false);
	}

	/**
	 * Any old overlay is ended first; the effect is anchored on the hero or, without one, on the
	 * first formation's anchor cell.
	 */
	public void attachVisual(boolean playEruption){
		if (!hasActiveFormations()) return;
		if (activeFx != null) {
			activeFx.end();
			activeFx = null;
		}
		// Replaces any previous overlay.
		activeFx = PrismaticCrystalFx.show(
			this,
			Dungeon.level,
			Dungeon.hero != null ? Dungeon.hero.pos : formations.get(0).anchorCell(),
			playEruption
		);
	}

	@Override
	public String tileDesc() {
		return Messages.get(this, "desc");
	}

	// ========== Prismatic passage (through-crystal movement) ==========

	public static boolean canHeroPhaseThrough( Hero hero, int cell ){
		if (hero == null || Dungeon.level == null) return false;
		// Needs at least one EIV_T4_A3 point and a live crystal cell.
		if (hero.pointsInTalent(Talent.EIV_T4_A3) <= 0) return false;
		return isCrystalCell(Dungeon.level, cell);
	}

	/**
	 * Returns the move delay factor and, at most once per turn, adds shield toward the cap.
	 */
	public static float onHeroPhaseThrough( Hero hero, int stepCell ){
		if (!canHeroPhaseThrough(hero, stepCell)) return 1f;
		int pts = hero.pointsInTalent(Talent.EIV_T4_A3);

		PrismaticCrystalBlob blob = activeOn(Dungeon.level);
		if (blob != null) {
			// At most one shield gain per turn.
			float now = Actor.now();
			// The 0.99 margin lets a step exactly one turn later count as a new turn.
			if (now - blob.lastPassageShieldTime >= 0.99f) {
				blob.lastPassageShieldTime = now;

				int gain = passageShieldGain(pts);
				int cap = passageShieldCap(pts);

				// Creates the Barrier if absent; with 2 points, cap 18 and gain 4, a barrier of 16
				// gets +2 and one of 18 gets +0.
				Barrier barrier = Buff.affect(hero, Barrier.class);
				int cur = barrier.shielding();
				int added = 0;
				if (cur < cap) {
					added = Math.min(gain, cap - cur);
					barrier.incShield(added);
				}

				if (Gdx.files != null && hero.sprite != null) {
					Sample.INSTANCE.play("fpd/mp3/eiv/eiv_crystal_refract.mp3", 0.78f, Random.Float(1.02f, 1.10f));
					// The status shows the amount actually added, which can be 0.
					hero.sprite.showStatus(0x00FF00, "+" + added);
				}
			}
		}

		return passageMoveDelayFactor(pts);
	}

	// ========== Ranged penalty + refraction core ==========

	public static int applyRefractionDefense( Hero hero, Object src, int dmg ){
		// Needs EIV_T4_A1 points and at least one formation; otherwise the damage passes
		// unchanged.
		if (hero == null || dmg <= 0 || Dungeon.level == null) return dmg;
		int pts = hero.pointsInTalent(Talent.EIV_T4_A1);
		if (pts <= 0) return dmg;

		PrismaticCrystalBlob blob = activeOn(Dungeon.level);
		if (blob == null || !blob.hasActiveFormations()) return dmg;

		boolean isRangedOrMagic = false;

		if (src instanceof Char) {
			Char attacker = (Char) src;
			// Self-damage and adjacent melee should not trigger the anti-ranged logic.
			if (attacker == hero) return dmg;
			// An attacker more than one tile away counts as ranged; adjacent melee returns
			// unchanged at the check below.
			if (Dungeon.level.distance(attacker.pos, hero.pos) > 1) isRangedOrMagic = true;
		} else {
			// Environment and buff damage are not ranged/magic and should not
			// hit the anti-ranged penalty gate.
			if (src == null) return dmg;
			if (src instanceof Buff) return dmg;
			if (src instanceof Class && Buff.class.isAssignableFrom((Class<?>) src)) return dmg;
			if (src instanceof Chasm || src == Chasm.class) return dmg;
			if (src instanceof Hunger) return dmg;
			if (src instanceof Viscosity.DeferedDamage) return dmg;
			if (src instanceof PrismaticCrystalBlob) return dmg;

			// Default: treat any other source as spell/ranged.
			isRangedOrMagic = true;
		}

		if (!isRangedOrMagic) return dmg;

		// A crystal within 3 tiles of the hero is required for both the reduction and the rays.
		int crystalCell = blob.findNearestCrystalCell(Dungeon.level, hero.pos, 3);
		if (crystalCell == -1) return dmg;

		// Example: 20 damage with 2 points becomes round(15.6) = 16, never below 1.
		int reduced = Math.max(1, Math.round(dmg * rangedDamageMultiplier(pts)));

		// The base uses the unreduced damage but at least 8 + 2 per level; at level 10 with 20
		// damage it is 28, so 2-point rays deal 10 each. The reduction applies even when the ray
		// cooldown blocks the rays.
		int refBase = Math.max(dmg, 8 + hero.lvl * 2);
		blob.fireRefractionRays(hero, crystalCell, pts, refBase);

		return reduced;
	}

	/**
	 * Needs a crystal within 2 tiles of the target; returns the number of enemies hit, 0 on any
	 * early exit.
	 */
	public static int tryRefractHeroAttack( Hero hero, int targetCell, int baseDmg ){
		if (hero == null || Dungeon.level == null || baseDmg <= 0) return 0;
		int pts = hero.pointsInTalent(Talent.EIV_T4_A1);
		if (pts <= 0) return 0;

		PrismaticCrystalBlob blob = activeOn(Dungeon.level);
		if (blob == null || !blob.hasActiveFormations()) return 0;

		int crystalCell = blob.findNearestCrystalCell(Dungeon.level, targetCell, 2);
		if (crystalCell == -1) return 0;

		return blob.fireRefractionRays(hero, crystalCell, pts, baseDmg);
	}

	public int findNearestCrystalCell( Level level, int origin, int maxDist ){
		int best = -1;
		// Ties keep the first cell found in formation order, since only a strictly smaller
		// distance replaces it; -1 when none is within maxDist.
		int bestDist = maxDist + 1;
		for (Formation f : formations) {
			for (int c : f.cells) {
				int d = level.distance(origin, c);
				if (d <= maxDist && d < bestDist) {
					bestDist = d;
					best = c;
				}
			}
		}
		return best;
	}

	private int fireRefractionRays( Hero hero, int crystalCell, int a1Points, int refBaseDmg ){
		float now = Actor.now();
		// One cooldown serves the defence and attack paths alike.
		if (now - lastRefractTime < 0.99f) return 0;

		Level level = Dungeon.level;
		if (level == null) return 0;

		int rayCount = refractionRayCount(a1Points);
		float ratio = refractionDamageRatio(a1Points);
		int rayDmg = Math.max(3, Math.round(refBaseDmg * ratio));

		ArrayList<Char> targets = new ArrayList<>();
		for (Char ch : Actor.chars()) {
			if (ch == null || !ch.isAlive()) continue;
			if (ch.alignment != Char.Alignment.ENEMY) continue;
			// Only enemies within 4 tiles of the crystal are targeted.
			if (level.distance(crystalCell, ch.pos) > 4) continue;
			targets.add(ch);
		}

		if (targets.isEmpty()) return 0;

		// The cooldown is taken only when there is a target, so a call with no enemies in range
		// leaves it free.
		lastRefractTime = now;

		// Nearest enemies first.
		targets.sort((a, b) -> Integer.compare(level.distance(crystalCell, a.pos), level.distance(crystalCell, b.pos)));

		ArrayList<Integer> hitCells = new ArrayList<>();
		// Example: 3 rays with two enemies in range hit both, once each.
		int hits = Math.min(rayCount, targets.size());

		// The finally block clears the guard even if a damage call throws.
		refractionGuard = true;
		try {
			for (int i = 0; i < hits; i++) {
				Char enemy = targets.get(i);
				hitCells.add(enemy.pos);
				enemy.damage(rayDmg, this);
			}
		} finally {
			refractionGuard = false;
		}

		if (Gdx.files != null) {
			Sample.INSTANCE.play("fpd/mp3/eiv/eiv_crystal_refract.mp3", 0.92f, Random.Float(0.96f, 1.04f));
			if (activeFx != null) {
				activeFx.triggerRefractionFlash(crystalCell, hitCells);
			}
		}

		// Returns how many enemies were hit.
		return hits;
	}

	// ========== Bundle ==========

	@Override
	public void storeInBundle(Bundle bundle) {
		// Only the formations and next id are added to the base data.
		super.storeInBundle(bundle);
		bundle.put(FORMATIONS, formations);
		bundle.put(NEXT_ID, nextFormationId);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);

		// Cleared first so restoring into a used blob does not mix old and loaded formations;
		// entries that are not formations are skipped.
		formations.clear();
		Collection<Bundlable> list = bundle.getCollection(FORMATIONS);
		if (list != null) {
			for (Bundlable b : list) {
				if (b instanceof Formation) formations.add((Formation) b);
			}
		}
		nextFormationId = bundle.getInt(NEXT_ID);
	}
}
