package com.obletra.shatteredpixeldungeon.levels.jungle;

import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.JungleCroc;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.RainNewt;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.StranglerFig;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteMound;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteWorker;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.AlchemistCauldron;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.JungleAlchemist;
import com.obletra.shatteredpixeldungeon.levels.RegularLevel;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.StandardRoom;
import com.obletra.shatteredpixeldungeon.levels.traps.AlarmTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ConfusionTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.FlockTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GatewayTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.GrippingTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.SummoningTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.TeleportationTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.ToxicTrap;
import com.obletra.shatteredpixeldungeon.levels.traps.WornDartTrap;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.jungle.BurntMoundVisual;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Music;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.HashSet;

public class JungleLevel extends RegularLevel {

	// cells where a burnt termite mound has been left behind.
	public final HashSet<Integer> burntMounds = new HashSet<>();

	private static final String BURNT_MOUNDS = "burnt_mounds";

	{
		color1 = 0x3f6a3a;
		color2 = 0x6f9a48;
	}

	// records a burnt mound and shows it at once if the level's visuals are already on screen.
	public void addBurntMound( int cell ){
		// A duplicate cell makes add return false, so the same mound never gets a second visual.
		if (!burntMounds.add(cell))
			return;
		// Before the scene is built, visuals is null or detached; addVisuals later draws every
		// recorded cell, so adding here too would show the mound twice.
		if (visuals != null && visuals.parent != null) {
			visuals.add(new BurntMoundVisual(cell));
		}
	}

	@Override
	public Group addVisuals() {
		super.addVisuals();
		visuals.add(new JungleAtmosphereVisual.WaterLayer());
		// Covers mounds recorded before the visuals existed, including ones restored from a
		// bundle.
		for (int cell : burntMounds) {
			visuals.add(new BurntMoundVisual(cell));
		}
		return visuals;
	}

	@Override
	public Group addWallVisuals() {
		super.addWallVisuals();
		wallVisuals.add(new JungleAtmosphereVisual.CanopyLayer());
		return wallVisuals;
	}

	@Override
	public void storeInBundle( Bundle bundle ){
		super.storeInBundle( bundle );
		// The set is flattened to an int array for the bundle; element order is arbitrary and
		// nothing depends on it.
		int[] a = new int[burntMounds.size()];
		int i = 0;
		for (int cell : burntMounds)
			a[i++] = cell;
		bundle.put(BURNT_MOUNDS, a);
	}

	@Override
	public void restoreFromBundle( Bundle bundle ){
		super.restoreFromBundle( bundle );
		// Cleared first so a reused instance keeps no stale cells; a bundle without the key leaves
		// the set empty.
		burntMounds.clear();
		if (bundle.contains(BURNT_MOUNDS))
			for (int cell : bundle.getIntArray(BURNT_MOUNDS))
				burntMounds.add(cell);
	}

	public static final String[] JUNGLE_TRACK_LIST = { "music/jungle_1.ogg", "music/jungle_2.ogg" };
	public static final float[] JUNGLE_TRACK_CHANCES = { 1f, 1f };
	
	@Override
	public void playLevelMusic(){
		if (Statistics.amuletObtained)
			Music.INSTANCE.play("music/prison_tense.ogg", true);
		else
			Music.INSTANCE.playTracks(JUNGLE_TRACK_LIST, JUNGLE_TRACK_CHANCES, false);
	}

	@Override
	protected int standardRooms(boolean forceMax) {
		//5-7 rooms, favoring 6
		if (forceMax) return 7;
		// chances returns index 0..2 weighted 1:3:1, giving 5, 6 or 7 rooms; 6 comes up 3 times in
		// 5.
		return 5+Random.chances(new float[]{1, 3, 1});
	}
	
	@Override
	protected int specialRooms(boolean forceMax) {
		//1-2 special rooms
		if (forceMax) return 2;
		// Index 0 or 1 weighted 1:4, so two special rooms 4 times in 5.
		return 1+Random.chances(new float[]{1, 4});
	}
	
	@Override
	protected Painter painter() {
		// The water and grass feelings raise their fractions (water 0.30 to 0.85, grass 0.35 to
		// 0.80).
		return new JunglePainter()
				.setWater(feeling == Feeling.WATER ? 0.85f : 0.30f, 5)
				.setGrass(feeling == Feeling.GRASS ? 0.80f : 0.35f, 4)
				.setTraps(nTraps(), trapClasses(), trapChances());
	}
	
	@Override
	public String tilesTex() {
		return "environment/tiles_jungle.png";
	}

	@Override
	public String waterTex() {
		return "environment/water_jungle.png";
	}

	@Override
	protected Class<?>[] trapClasses() {
		// Parallel to trapChances: both arrays must keep the same length and order.
		return new Class[]{ GrippingTrap.class, ToxicTrap.class, WornDartTrap.class, AlarmTrap.class, FlockTrap.class,
				ConfusionTrap.class, SummoningTrap.class, TeleportationTrap.class, GatewayTrap.class };
	}

	@Override
	protected float[] trapChances() {
		// Weights sum to 18, so a gripping trap is picked 4 times in 18.
		return new float[]{ 4, 3, 3, 2, 2, 1, 1, 1, 1 };
	}

	@Override
	public String tileName( int tile ) {
		switch (tile) {
			case Terrain.WATER:
				return Messages.get(JungleLevel.class, "water_name");
			case Terrain.STATUE:
				return Messages.get(JungleLevel.class, "statue_name");
			case Terrain.STATUE_SP:
				return Messages.get(JungleLevel.class, "statue_sp_name");
			case Terrain.EMPTY_SP:
				return Messages.get(JungleLevel.class, "empty_sp_name");
			case Terrain.BOOKSHELF:
				return Messages.get(JungleLevel.class, "bookshelf_name");
			case Terrain.REGION_DECO:
				return Messages.get(JungleLevel.class, "region_deco_name");
			case Terrain.REGION_DECO_ALT:
				return Messages.get(JungleLevel.class, "region_deco_alt_name");
			default:
				return super.tileName( tile );
		}
	}
	
	@Override
	public String tileDesc(int tile) {
		switch (tile) {
			case Terrain.EMPTY_DECO:
				return Messages.get(JungleLevel.class, "empty_deco_desc");
			case Terrain.STATUE:
				return Messages.get(JungleLevel.class, "statue_desc");
			case Terrain.STATUE_SP:
				return Messages.get(JungleLevel.class, "statue_sp_desc");
			case Terrain.EMPTY_SP:
				return Messages.get(JungleLevel.class, "empty_sp_desc");
			case Terrain.BOOKSHELF:
				return Messages.get(JungleLevel.class, "bookshelf_desc");
			case Terrain.REGION_DECO:
				return Messages.get(JungleLevel.class, "region_deco_desc");
			case Terrain.REGION_DECO_ALT:
				return Messages.get(JungleLevel.class, "region_deco_alt_desc");
			default:
				return super.tileDesc( tile );
		}
	}
	
	@Override
	protected void createMobs() {

		// placeTermiteColony later searches mobs for a JungleAlchemist to keep its room free of a
		// colony.
		JungleAlchemist.Quest.spawn(this, rooms, roomEntrance);

		super.createMobs();
		// crocs only belong in water, strangler figs only beside solid cells: relocate any
		// that landed elsewhere. A croc with no valid water cell is replaced by a rain newt.
		for (Mob m : mobs.toArray(new Mob[0])) {
			if (m instanceof JungleCroc && !water[m.pos]) {
				int c = randomCellFor(m);
				if (c != -1) {
					m.pos = c;
				} else {
					RainNewt n = new RainNewt();
					// The newt keeps the croc's non-water cell.
					n.pos = m.pos;
					mobs.remove(m);
					mobs.add(n);
				}
			} else if (m instanceof StranglerFig && !besideSolid(m.pos)) {
				int c = randomCellFor(m);
				// With no valid cell, a fig stays where it spawned.
				if (c != -1) m.pos = c;
			}
		}

		// not every jungle floor hosts a termite colony - a coin flip keeps them rare.
		if (Random.Int(2) == 0){
			placeTermiteColony();
		}
	}

	@Override
	public Mob createMob() {
		Mob m = super.createMob();
		// the base table may roll a croc; on a floor without lake water it becomes a rain newt.
		if (m instanceof JungleCroc && !hasLakeWater()) {
			RainNewt n = new RainNewt();
			// The newt gets its own champion roll.
			ChampionEnemy.rollForChampion(n);
			return n;
		}
		return m;
	}

	// true if rainfall has flooded this cell.
	private boolean flooded(int c) {
		FloorWeather fw = weather();
		return fw != null && fw.isCellFlooded(c);
	}

	// true if there is any real (unflooded) lake water on this floor.
	private boolean hasLakeWater() {
		for (int c = 0; c < length(); c++) {
			// Flooded cells are also set in water[], so rainfall puddles must be excluded
			// explicitly.
			if (water[c] && !flooded(c)) return true;
		}
		return false;
	}

	@Override
	public int randomRespawnCell(Char ch) {
		//crocs and figs respawn only on cells that suit them
		if (ch instanceof JungleCroc || ch instanceof StranglerFig) {
			// Returns -1 when no cell qualifies.
			return randomCellFor(ch);
		}
		return super.randomRespawnCell(ch);
	}

	// picks a cell this mob is allowed on, used for respawn and for
	// relocating any mob that spawned somewhere invalid.
	private int randomCellFor(Char ch) {
		boolean croc = ch instanceof JungleCroc;
		ArrayList<Integer> cands = new ArrayList<>();
		int ent = entrance();
		for (int c = 0; c < length(); c++) {
			if (!passable[c] || solid[c] || pit[c]) continue;
			if (Actor.findChar(c) != null || findMob(c) != null) continue; //no stacking onto a mob
			if (c == exit() || c == ent) continue;
			if (traps.get(c) != null || plants.get(c) != null) continue;
			// heroFOV may be null, for example during generation; the on-screen check is then
			// skipped.
			if (heroFOV != null && heroFOV[c]) continue; //never pop in on screen
			// Uses distance(); with no entrance (ent < 0) this filter is skipped.
			if (ent >= 0 && distance(c, ent) < 8) continue; //never pop in close to the entrance
			if (croc) {
				//crocs only go into lake water, never onto a rainfall puddle
				if (!water[c] || flooded(c)) continue;
			} else {
				//strangler figs stay out of water and beside a solid cell
				if (water[c] || !besideSolid(c)) continue;
			}
			cands.add(c);
		}
		// -1 means no candidate; callers must check before using it as a cell.
		return cands.isEmpty() ? -1 : Random.element(cands);
	}

	// true if any 4-neighbour of the cell is solid.
	private boolean besideSolid(int cell) {
		for (int o : PathFinder.NEIGHBOURS4) {
			int c = cell + o;
			if (c >= 0 && c < length() && solid[c]) return true;
		}
		return false;
	}

	@Override
	public boolean noFloodCell(int cell) {
		if (super.noFloodCell(cell)) return true;
		// rainfall never lays water on a burnt mound, a termite mound, the alchemist or his cauldron.
		if (burntMounds.contains(cell)) return true;
		Char ch = Actor.findChar(cell);
		// Falls back to the level's mob list when no actor is found at the cell.
		if (ch == null) ch = findMob(cell);
		return ch instanceof TermiteMound
				|| ch instanceof JungleAlchemist
				|| ch instanceof AlchemistCauldron;
	}

	/**
	 * Seeds a termite colony in one large standard room: two or three mounds
	 * close together, each with up to two workers beside it.
	 */
	private void placeTermiteColony() {
		// keep the colony out of the alchemist's room.
		Room alchemistRoom = null;
		for (Mob m : mobs) {
			if (m instanceof JungleAlchemist) { alchemistRoom = room(m.pos); break; }
		}
		// large standard rooms only - leave the entrance, exit and special rooms free of a hive.
		ArrayList<Room> big = new ArrayList<>();
		for (Room r : rooms) {
			if (r instanceof StandardRoom
					&& r != roomEntrance && r != roomExit && r != alchemistRoom
					&& r.width() >= 7 && r.height() >= 7) big.add(r);
		}
		if (big.isEmpty()) return;
		Room room = Random.element(big);

		// a handful of mounds, spread through the camp but never crowded together.
		int want = Random.IntRange(2, 3);
		ArrayList<Integer> mounds = new ArrayList<>();
		// At most 80 samples, so fewer than the wanted mounds may be found.
		for (int tries = 0; tries < 80 && mounds.size() < want; tries++){
			Point p = room.random(1);
			int c = pointToCell(p);
			if (!colonyCellOk(c)) continue;
			// tight clusters only: every mound keeps a snug neighbour or two, with a
			// narrow band it must stay out of (no lone outliers, no scattering).
			boolean ok = mounds.isEmpty();
			for (int m : mounds){
				int d = distance(c, m);
				if (d < 3) { ok = false; break; }
				if (d <= 5) ok = true;
			}
			if (ok) mounds.add(c);
		}
		// All or nothing: with under two mounds, no colony mob is added.
		if (mounds.size() < 2) return; //a lone mound isn't worth placing

		for (int m : mounds){
			TermiteMound mound = new TermiteMound();
			mound.pos = m;
			mobs.add(mound);
		}
		// up to two workers placed around each mound.
		for (int m : mounds){
			int placedWorkers = 0;
			// Takes the first two free neighbours in NEIGHBOURS8 order, not a random pair.
			for (int o : PathFinder.NEIGHBOURS8){
				if (placedWorkers >= 2) break;
				int w = m + o;
				if (colonyCellOk(w)){
					TermiteWorker worker = new TermiteWorker();
					worker.pos = w;
					mobs.add(worker);
					placedWorkers++;
				}
			}
		}

	}

	private boolean colonyCellOk(int c){
		return c >= 0 && c < length()
				&& passable[c] && !solid[c] && !water[c] && !pit[c]
				&& findMob(c) == null
				&& c != entrance() && c != exit()
				&& traps.get(c) == null && plants.get(c) == null;
	}

}
