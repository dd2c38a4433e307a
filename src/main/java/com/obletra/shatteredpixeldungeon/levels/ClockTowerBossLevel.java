/*
 * Runs a fixed-layout boss arena in which the hero climbs north from the entrance along a bridge
 * over chasm to face two boss spirits. The arena is built from the LAYOUT text grid. Hero steps
 * reported through occupyCell move it through entrance stages: first a shadow cue, then an ambush
 * that spawns both spirits and locks the gates, after which each step is handed to the shared
 * ClockTowerBossEncounter. Falls into the chasm and items dropped there are sent back to the
 * nearest bridge cell. The encounter, the gate state and the stage are saved in the bundle, while
 * the director, the ticker and the cached spirits are rebuilt after loading.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.Bones;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClockTowerBossEncounter;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DraftPaperSpirit;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.PenNibSpirit;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockTowerBossDirector;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockTowerBossGroundVisual;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockTowerBossOverVisual;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.ui.BossHealthBar;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Music;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class ClockTowerBossLevel extends Level {

	/**
	 * The map is 23 columns by 34 rows, and these must match the length of each LAYOUT row and the
	 * number of rows. Cell index = x + y*WIDTH, with y growing toward the south.
	 */
	public static final int WIDTH = 23;
	public static final int HEIGHT= 34;

	public static final int CENTER_X = 11;
	public static final int CENTER_Y = 16;

	public static final int NORTH_GATE_ROW = CENTER_Y - 11; // 5
	public static final int BRIDGE_TOP     = CENTER_Y - 10; // 6
	public static final int BRIDGE_BOTTOM  = CENTER_Y + 11; // 27
	public static final int SOUTH_GATE_ROW = CENTER_Y + 12; // 28

	public static final int BRIDGE_LEFT  = CENTER_X - 2; // 9
	public static final int BRIDGE_RIGHT = CENTER_X + 2; // 13

	/**
	 * Bounds of the central statue-ringed platform, rows 13..19 and columns 8..14, around the
	 * pedestal at column 11, row 16.
	 */
	public static final int PLATFORM_TOP    = CENTER_Y - 3;
	public static final int PLATFORM_BOTTOM = CENTER_Y + 3;
	public static final int PLATFORM_LEFT   = CENTER_X - 3;
	public static final int PLATFORM_RIGHT  = CENTER_X + 3;

	/**
	 * Works out to cell 126 for the north gate, 655 for the south gate and 379 for the pedestal.
	 * These match the N, D and P characters in LAYOUT.
	 */
	public static final int NORTH_GATE_CELL    = CENTER_X + NORTH_GATE_ROW*WIDTH;
	public static final int SOUTH_GATE_CELL    = CENTER_X + SOUTH_GATE_ROW*WIDTH;
	public static final int CENTER_PEDESTAL_CELL = CENTER_X + CENTER_Y*WIDTH;

	/**
	 * The hero enters from the south, so reaching a row at or below these values means having
	 * walked that far north: stage 1 at row 25, stage 2 at the center row 16.
	 */
	public static final int STAGE1_TRIGGER_ROW = SOUTH_GATE_ROW - 3;
	public static final int STAGE2_TRIGGER_ROW = CENTER_Y;

	/**
	 * The values are ordered, because stage checks compare with < and >=.
	 */
	public static final int STAGE_NONE      = 0;
	public static final int STAGE_SHADOWS   = 1;
	public static final int STAGE_AMBUSHED  = 2;

	/**
	 * Row 15, columns 6 and 16. Both are chasm cells in LAYOUT, one on each side of the bridge.
	 */
	public static final int DEFAULT_LEFT_SPIRIT_SPAWN  = (CENTER_Y - 1) * WIDTH + (CENTER_X - 5);
	public static final int DEFAULT_RIGHT_SPIRIT_SPAWN = (CENTER_Y - 1) * WIDTH + (CENTER_X + 5);

	static final String[] LAYOUT = {
		"#######################",
		"#########W#W#W#########",
		"########...X...########",
		"########S.....S########",
		"########,.....,########",
		"####W##W#W#N#W#W##W####",
		"##       .....       ##",
		"##       S...S       ##",
		"#  ##    ,.,.,    ##  #",
		"#  ##    .....    ##  #",
		"#        G.=.G        #",
		"#        ..=..        #",
		"#        ,.,.,        #",
		"#       S.....S       #",
		"#       .......       #",
		"#  ##   .......   ##  #",
		"#  ##   ...P...   ##  #",
		"#       .......       #",
		"#       .......       #",
		"#       S.....S       #",
		"#        ,.,.,        #",
		"#        ..=..        #",
		"#  ##    G.=.G    ##  #",
		"#  ##    .....    ##  #",
		"#        ,.,.,        #",
		"#        S...S        #",
		"##       .....       ##",
		"##       .....       ##",
		"#########W#D#W#########",
		"########.......########",
		"########S.....S########",
		"########,..E..,########",
		"########.G...G.########",
		"#######################"
	};

	/**
	 * Filled in by build() from the X cell, and kept at -1 if the layout had none.
	 */
	private int exitCell;
	private boolean bossDefeated;
	private boolean southDoorSealed;
	private int entranceStage;
	private ClockTowerBossEncounter encounter;
	private transient ClockTowerBossDirector director;
	private transient ClockTowerBossEncounter.EncounterTicker encounterTicker;

	/**
	 * Volatile caches of the two spirits, set by spawnTwinBosses and refreshCachedTwinSpirits. The
	 * getters return null once the cached spirit has died.
	 */
	private transient volatile DraftPaperSpirit cachedPaperSpirit;

	private transient volatile PenNibSpirit cachedPenSpirit;

	public DraftPaperSpirit getCachedPaperSpirit() {
		DraftPaperSpirit p = cachedPaperSpirit;
		return p != null && p.isAlive() ? p : null;
	}

	public PenNibSpirit getCachedPenSpirit() {
		PenNibSpirit p = cachedPenSpirit;
		return p != null && p.isAlive() ? p : null;
	}

	/**
	 * Rescans mobs after a load. If several living spirits of one kind exist, the last one in
	 * iteration order is kept.
	 */
	private void refreshCachedTwinSpirits() {
		DraftPaperSpirit foundPaper = null;
		PenNibSpirit foundPen = null;
		if (mobs != null) {
			for (Mob m : mobs) {
				if (m instanceof DraftPaperSpirit && m.isAlive()) {
					foundPaper = (DraftPaperSpirit) m;
				} else if (m instanceof PenNibSpirit && m.isAlive()) {
					foundPen = (PenNibSpirit) m;
				}
			}
		}
		cachedPaperSpirit = foundPaper;
		cachedPenSpirit = foundPen;
	}

	private static final String EXIT_CELL         = "clocktower_boss_exit";
	private static final String DEFEATED          = "clocktower_boss_defeated";
	private static final String SOUTH_DOOR_SEALED = "clocktower_boss_south_sealed";
	private static final String ENTRANCE_STAGE    = "clocktower_boss_entrance_stage";
	private static final String ENCOUNTER         = "clocktower_boss_encounter";

	/**
	 * The encounter is created eagerly so that build() and saving never see it null.
	 */
	public ClockTowerBossLevel() {
		color1 = 0x5C5E68;
		color2 = 0xB5B7C2;
		exitCell = -1;
		bossDefeated = false;
		southDoorSealed = false;
		entranceStage = STAGE_NONE;
		encounter = new ClockTowerBossEncounter();
	}

	/**
	 * Lazily creates the encounter, and re-attaches this level on every call so a restored or new
	 * encounter always points back here.
	 */
	public ClockTowerBossEncounter getEncounter() {
		if (encounter == null) {
			encounter = new ClockTowerBossEncounter();
		}
		encounter.attachLevel(this);
		return encounter;
	}

	/**
	 * The director is transient and created on first use, so it is rebuilt after a load.
	 */
	public ClockTowerBossDirector getDirector() {
		if (director == null) {
			director = new ClockTowerBossDirector(this);
		}
		return director;
	}

	public int getEntranceStage() {
		return entranceStage;
	}

	@Override
	public String tilesTex() {
		return "fpd/png/clocktower_tiles/tiles_clocktower_upper.png";
	}

	@Override
	public String waterTex() {
		return "fpd/png/clocktower_tiles/water_clocktower_upper.png";
	}

	@Override
	protected boolean build() {
		// Each LAYOUT character maps to one terrain. Any character not listed, such as '.',
		// becomes EMPTY. A row of the wrong width aborts the build rather than shifting every
		// later cell.
		setSize(WIDTH, HEIGHT);

		for (int y = 0; y < HEIGHT; y++) {
			String row = LAYOUT[y];
			if (row.length() != WIDTH) {
				throw new IllegalStateException("ClockTowerBossLevel layout row " + y + " has length " + row.length());
			}
			for (int x = 0; x < WIDTH; x++) {
				int cell = x + y * WIDTH;
				switch (row.charAt(x)) {
					case ' ': map[cell] = Terrain.CHASM; break;
					case '#': map[cell] = Terrain.WALL; break;
					case ',': map[cell] = Terrain.EMPTY_DECO; break;
					case '=': map[cell] = Terrain.EMPTY_SP; break;
					case 'S': map[cell] = Terrain.STATUE; break;
					case 'W': map[cell] = Terrain.WALL_DECO; break;
					case 'G': map[cell] = Terrain.REGION_DECO; break;
					case 'N': map[cell] = Terrain.LOCKED_DOOR; break;
					case 'D': map[cell] = Terrain.DOOR; break;
					case 'P': map[cell] = Terrain.PEDESTAL; break;
					case 'X':
						map[cell] = Terrain.EXIT;
						exitCell = cell;
						break;
					case 'E':
						map[cell] = Terrain.ENTRANCE;
						entrance = cell;
						break;
					default:
						map[cell] = Terrain.EMPTY;
				}
			}
		}

		// One arena overlay tilemap covers the whole map from the origin.
		CustomArenaTiles vis = new CustomArenaTiles();
		vis.pos(0, 0);
		customTiles.add(vis);

		transitions.add(new LevelTransition(this, entrance, LevelTransition.Type.REGULAR_ENTRANCE));
		transitions.add(new LevelTransition(this, exitCell, LevelTransition.Type.REGULAR_EXIT));

		// Makes sure the encounter exists and is attached before the level is first used.
		getEncounter();

		return true;
	}

	@Override
	public void buildFlagMaps() {
		// Cells with a positive origamiWallTurns count are made to block movement and sight. The
		// limit guards against an encounter array that is shorter than the map.
		super.buildFlagMaps();
		if (encounter != null) {
			int limit = Math.min(length(), encounter.origamiWallTurns.length);
			for (int c = 0; c < limit; c++) {
				if (encounter.origamiWallTurns[c] > 0) {
					passable[c] = false;
					solid[c] = true;
					openSpace[c] = false;
				}
			}
		}
	}

	/**
	 * Call after origami walls change so that the flag maps are rebuilt. Field of view is only
	 * refreshed when this is the active level with a hero.
	 */
	public void syncDynamicArenaFlags() {
		buildFlagMaps();
		if (Dungeon.level == this && Dungeon.hero != null) {
			Dungeon.observe();
		}
	}

	public boolean hasOrigamiWall(int cell) {
		return insideMap(cell) && getEncounter().origamiWallTurns[cell] > 0;
	}

	public boolean chopOrigamiWallImmediate(Hero hero, int cell) {
		return getEncounter().chopOrigamiWall(hero, cell);
	}

	@Override
	protected void createMobs() {}

	@Override
	protected void createItems() {
		// Skipped when no file system is available, where Bones.get could not run.
		if (com.badlogic.gdx.Gdx.files == null) return;

		// Bones randomness runs on its own pushed generator so it does not shift the level's main
		// random sequence. The generator is popped afterwards.
		Random.pushGenerator(Random.Long());
		java.util.ArrayList<Item> bonesItems = Bones.get();
		if (bonesItems != null) {
			// One row north of the entrance, which is the floor cell at column 11, row 30.
			int pos = entrance - WIDTH;
			for (Item i : bonesItems) {
				drop(i, pos).setHauntedIfCursed().type = Heap.Type.REMAINS;
			}
		}
		Random.popGenerator();
	}

	@Override
	public Group addVisuals() {
		Group visuals = super.addVisuals();
		visuals.add(new ClockTowerBossGroundVisual(this));
		return visuals;
	}

	@Override
	public Group addWallVisuals() {
		Group wallVisuals = super.addWallVisuals();
		wallVisuals.add(new ClockTowerBossOverVisual(this));
		return wallVisuals;
	}

	@Override
	public Actor addRespawner() {
		// The ticker is created once per load and re-added to the actor queue on each call.
		if (encounterTicker == null) {
			encounterTicker = (ClockTowerBossEncounter.EncounterTicker) getEncounter().createTicker();
		}
		Actor.add(encounterTicker);
		return encounterTicker;
	}

	/**
	 * True if any living mob carries the BOSS property. spawnTwinBosses uses it to avoid a second
	 * spawn.
	 */
	public boolean hasLivingBoss() {
		for (Mob m : mobs) {
			if (m != null && m.isAlive() && m.properties().contains(Char.Property.BOSS)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts only walkable, non-pit, non-solid cells in the bridge rows 6..27.
	 */
	public boolean isBridgeCell(int cell) {
		if (!insideMap(cell)) return false;
		int y = cell / width();
		if (y < BRIDGE_TOP || y > BRIDGE_BOTTOM) return false;
		return !pit[cell] && !solid[cell] && passable[cell];
	}

	/**
	 * Airspace is a pit cell in the bridge rows, strictly left or right of column 11, so the
	 * center column is never airspace.
	 */
	public boolean isLeftAirspace(int cell) {
		if (!insideMap(cell)) return false;
		int x = cell % width();
		int y = cell / width();
		return y >= BRIDGE_TOP && y <= BRIDGE_BOTTOM && x < CENTER_X && pit[cell] && !solid[cell];
	}

	public boolean isRightAirspace(int cell) {
		if (!insideMap(cell)) return false;
		int x = cell % width();
		int y = cell / width();
		return y >= BRIDGE_TOP && y <= BRIDGE_BOTTOM && x > CENTER_X && pit[cell] && !solid[cell];
	}

	public boolean isAirspace(int cell) {
		return isLeftAirspace(cell) || isRightAirspace(cell);
	}

	/**
	 * Scans the bridge rows for the walkable cell closest to origin. Distances within 0.001 count
	 * as a tie, and the cell nearer column 11 wins. On an exact tie of both, the first cell
	 * scanned wins because the comparison is strict, with rows top to bottom and then columns left
	 * to right. If requireEmpty finds nothing, the search is repeated allowing occupied cells. If
	 * nothing is found at all, it falls back to the entrance.
	 */
	public int nearestBridgeCell(int origin, boolean requireEmpty) {
		int best = -1;
		float bestDist = Float.MAX_VALUE;
		int bestCenterOffset = Integer.MAX_VALUE;
		for (int y = BRIDGE_TOP; y <= BRIDGE_BOTTOM; y++) {
			for (int x = 1; x < width() - 1; x++) {
				int c = x + y * width();
				if (!passable[c] || solid[c] || pit[c]) continue;
				if (isSolidPropCell(c)) continue;
				if (requireEmpty && Actor.findChar(c) != null) continue;
				float d = trueDistance(origin, c);
				int centerOff = Math.abs(x - CENTER_X);
				if (d < bestDist - 0.001f || Math.abs(d - bestDist) <= 0.001f && centerOff < bestCenterOffset) {
					bestDist = d;
					bestCenterOffset = centerOff;
					best = c;
				}
			}
		}
		if (best != -1) return best;
		if (requireEmpty) {
			return nearestBridgeCell(origin, false);
		}
		return entrance;
	}

	@Override
	public boolean interceptHeroChasmStep(Hero hero, int cell) {
		if (hero == null) return true;
		if (com.badlogic.gdx.Gdx.app != null) {
			if (hero.flying) {
				com.obletra.shatteredpixeldungeon.utils.GLog.w(
						Messages.get(ClockTowerBossLevel.class, "chasm_levitation_ending")
				);
			} else {
				com.obletra.shatteredpixeldungeon.utils.GLog.w(
						Messages.get(ClockTowerBossLevel.class, "chasm_no_jump")
				);
			}
		}
		return true;
	}

	@Override
	public boolean interceptHeroChasmFall(Hero hero, int pos) {
		// Always returns true, so the hero never leaves the level through the chasm. Instead the
		// hero is moved to the nearest free bridge cell.
		if (hero == null || !hero.isAlive()) return true;

		int landing = nearestBridgeCell(pos, true);

		com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfFeatherFall.FeatherBuff featherBuff =
				hero.buff(com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfFeatherFall.FeatherBuff.class);
		// A feather-fall buff gives a landing with no damage. processFall lets the buff account
		// for the fall.
		if (featherBuff != null) {
			moveHeroToBridge(hero, landing);
			if (hero.sprite != null) {
				hero.sprite.emitter().burst(
						com.obletra.shatteredpixeldungeon.effects.Speck.factory(106),
						16
				);
			}
			featherBuff.processFall();
			if (com.badlogic.gdx.Gdx.app != null) {
				com.obletra.shatteredpixeldungeon.utils.GLog.i(
						Messages.get(ClockTowerBossLevel.class, "chasm_feather_save")
				);
			}
			if (com.obletra.shatteredpixeldungeon.Dungeon.level == this
					&& com.obletra.shatteredpixeldungeon.Dungeon.hero == hero) {
				com.obletra.shatteredpixeldungeon.Dungeon.observe();
			}
			return true;
		}

		boolean featherHat = com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FeatherHat.equipped(hero);

		if (com.badlogic.gdx.Gdx.app != null) {
			Sample.INSTANCE.play("sounds/falling.mp3");
			com.obletra.shatteredpixeldungeon.scenes.PixelScene.shake(featherHat ? 1f : 2.5f, featherHat ? 0.2f : 0.45f);
		}

		moveHeroToBridge(hero, landing);
		if (featherHat && com.badlogic.gdx.Gdx.app != null) {
			com.obletra.shatteredpixeldungeon.effects.trinketfx.FeatherHatFX.show(hero);
		}

		// Damage falls between HT/5 and HT/3, each at least 1. For example, HT 100 gives a range
		// of 20..33. With the feather hat a roll of 25 becomes round(5.0) = 5. HT 3 gives min =
		// max = 1.
		int minDmg = Math.max(1, hero.HT / 5);
		int maxDmg = Math.max(minDmg, hero.HT / 3);
		int dmg = Random.NormalIntRange(minDmg, maxDmg);
		if (featherHat) dmg = Math.max(1, Math.round(dmg * 0.2f));

		// Cripple is applied before the damage so it is in place even if the hit is handled first
		// by other effects. The duration is passed through the hat check.
		Buff.prolong(hero, com.obletra.shatteredpixeldungeon.actors.buffs.Cripple.class,
				com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FeatherHat.crippleDuration(3f, featherHat));
		hero.damage(dmg, new Chasm());

		// The pull-back message and view refresh only run if the hero survived the damage.
		if (hero.isAlive()) {
			if (com.badlogic.gdx.Gdx.app != null) {
				com.obletra.shatteredpixeldungeon.utils.GLog.w(
						Messages.get(ClockTowerBossLevel.class, "chasm_pullback", dmg)
				);
			}
			if (com.obletra.shatteredpixeldungeon.Dungeon.level == this
					&& com.obletra.shatteredpixeldungeon.Dungeon.hero == hero) {
				com.obletra.shatteredpixeldungeon.Dungeon.observe();
			}
		}

		return true;
	}

	/**
	 * Ignores out-of-range cells. The hero's position is set directly and the current action is
	 * interrupted, so any queued path toward the chasm is dropped.
	 */
	private void moveHeroToBridge(Hero hero, int landing) {
		if (landing < 0 || landing >= length()) return;
		hero.pos = landing;
		hero.interrupt();
		if (hero.sprite != null) {
			hero.sprite.place(landing);
			if (com.badlogic.gdx.Gdx.app != null) {
				com.obletra.shatteredpixeldungeon.effects.CellEmitter.get(landing).burst(
						com.obletra.shatteredpixeldungeon.effects.Speck.factory(110),
						8
				);
			}
		}
	}

	@Override
	public Heap drop(Item item, int cell) {
		// Items landing on chasm or pit are moved to the nearest bridge cell, which may be
		// occupied, instead of falling out of the arena.
		if (item != null && insideMap(cell) && (map[cell] == Terrain.CHASM || pit[cell])) {
			int land = nearestBridgeCell(cell, false);
			if (land != -1 && land != cell) {
				return super.drop(item, land);
			}
		}
		return super.drop(item, cell);
	}

	@Override
	public boolean invalidHeroPos(int tile) {
		// While the north gate is locked, rows 0..5, the gate row and everything beyond it, are
		// not valid hero positions.
		if (map[NORTH_GATE_CELL] == Terrain.LOCKED_DOOR && tile / width() <= NORTH_GATE_ROW) {
			return true;
		}
		return super.invalidHeroPos(tile);
	}

	@Override
	public void occupyCell(Char ch) {
		super.occupyCell(ch);

		// Only the hero's own steps advance the stages, and only inside the bridge rows before the
		// boss is defeated.
		if (ch != Dungeon.hero || bossDefeated) return;

		int row = ch.pos / width();
		if (row < BRIDGE_TOP || row > BRIDGE_BOTTOM) return;

		// One step can trigger both stages, if the hero reaches row 16 while still at STAGE_NONE.
		if (entranceStage == STAGE_NONE && row <= STAGE1_TRIGGER_ROW) {
			triggerStage1Shadows();
		}

		// On the step that triggers the ambush, the else branch is skipped, and seal() inside the
		// ambush handles the south door. Encounter step handling starts on later steps.
		if (entranceStage < STAGE_AMBUSHED && row <= STAGE2_TRIGGER_ROW) {
			triggerStage2Ambush((Hero) ch);
		} else {
			if (locked && !southDoorSealed) {
				sealSouthDoor();
			}
			if (entranceStage >= STAGE_AMBUSHED) {
				getEncounter().onHeroStepOnCell((Hero) ch);
			}
		}
	}

	public void triggerStage1Shadows() {
		// Runs once per level. The visual cue is posted to the render thread and skipped when
		// there is no app.
		if (entranceStage >= STAGE_SHADOWS) return;
		entranceStage = STAGE_SHADOWS;
		if (com.badlogic.gdx.Gdx.app != null) {
			com.watabou.noosa.Game.runOnRenderThread(() -> getDirector().startStage1Shadows());
		}
	}

	public void triggerStage2Ambush(Hero hero) {
		if (entranceStage >= STAGE_AMBUSHED || bossDefeated) return;
		entranceStage = STAGE_AMBUSHED;

		// Stops the hero's current action so the ambush starts on a fresh turn.
		if (hero != null) hero.interrupt();

		boolean hasGraphics = com.badlogic.gdx.Gdx.app != null
				&& com.obletra.shatteredpixeldungeon.scenes.GameScene.scene != null;

		// The spirits are spawned under cinematic control only when a scene exists to play the
		// director's sequence.
		spawnTwinBosses(hasGraphics);

		seal();
		if (hasGraphics) {
			com.watabou.noosa.Game.runOnRenderThread(() -> getDirector().startStage2Ambush());
		} else {
			// Headless path: with no cinematic to release them, each living boss is woken
			// directly. It is beckoned to the hero when it has a sprite, and otherwise set to
			// hunting.
			for (Mob m : mobs) {
				if (m == null || !m.isAlive() || !m.properties().contains(Char.Property.BOSS)) continue;
				if (hero != null && m.sprite != null) {
					m.beckon(hero.pos);
				} else {
					m.state = m.HUNTING;
				}
			}
		}
	}

	private void spawnTwinBosses(boolean cinematicStart) {
		// Does nothing if a boss is already alive, so a reload or repeated trigger cannot double
		// the spirits.
		if (hasLivingBoss()) return;

		DraftPaperSpirit paper = new DraftPaperSpirit();
		paper.pos = DEFAULT_LEFT_SPIRIT_SPAWN;
		paper.state = paper.HUNTING;
		paper.setCinematicControlled(cinematicStart);

		PenNibSpirit pen = new PenNibSpirit();
		pen.pos = DEFAULT_RIGHT_SPIRIT_SPAWN;
		pen.state = pen.HUNTING;
		pen.setCinematicControlled(cinematicStart);

		cachedPaperSpirit = paper;
		cachedPenSpirit = pen;

		// Without a scene, the spirits are registered in mobs and the actor queue by hand, which
		// GameScene.add would otherwise do.
		if (com.obletra.shatteredpixeldungeon.scenes.GameScene.scene != null) {
			com.obletra.shatteredpixeldungeon.scenes.GameScene.add(paper);
			com.obletra.shatteredpixeldungeon.scenes.GameScene.add(pen);
		} else {
			mobs.add(paper);
			mobs.add(pen);
			Actor.add(paper);
			Actor.add(pen);
		}

		// Starts the encounter ticker alongside the spirits.
		addRespawner();
	}

	/**
	 * Guarded by the flag so the terrain change and the view refresh happen once per seal.
	 */
	private void sealSouthDoor() {
		if (southDoorSealed) return;
		southDoorSealed = true;
		set(SOUTH_GATE_CELL, Terrain.LOCKED_DOOR, this);
		updateGateVisual(SOUTH_GATE_CELL);
	}

	private void unsealSouthDoor() {
		if (!southDoorSealed) return;
		southDoorSealed = false;
		set(SOUTH_GATE_CELL, Terrain.DOOR, this);
		updateGateVisual(SOUTH_GATE_CELL);
	}

	/**
	 * Redraws the changed tile only when an app is running. The view refresh follows the same
	 * current-level check as syncDynamicArenaFlags.
	 */
	private void updateGateVisual(int cell) {
		if (com.badlogic.gdx.Gdx.app != null) {
			com.obletra.shatteredpixeldungeon.scenes.GameScene.updateMap(cell);
		}
		if (Dungeon.level == this && Dungeon.hero != null) {
			Dungeon.observe();
		}
	}

	@Override
	public void seal() {
		// Base sealing, the badge flag, the north gate lock and the boss music happen only on the
		// first seal.
		if (!locked) {
			super.seal();
			com.obletra.shatteredpixeldungeon.Statistics.qualifiedForBossChallengeBadge = true;
			set(NORTH_GATE_CELL, Terrain.LOCKED_DOOR, this);
			updateGateVisual(NORTH_GATE_CELL);

			if (com.badlogic.gdx.Gdx.app != null) {
				com.watabou.noosa.Game.runOnRenderThread(() -> Music.INSTANCE.play("music/clocktower_boss.ogg", true));
			}
		}

		// The south door is locked only when the hero is at row 27 or further north, so it is
		// never closed while the hero stands on the gate row or in the entrance room.
		if (Dungeon.hero == null || Dungeon.hero.pos / width() <= BRIDGE_BOTTOM) {
			sealSouthDoor();
		}
	}

	@Override
	public void unseal() {
		super.unseal();
		unsealSouthDoor();
	}

	/**
	 * Reopens the north gate as a plain door before unsealing, so invalidHeroPos no longer blocks
	 * the rows past it.
	 */
	public void onBossDefeated() {
		bossDefeated = true;
		set(NORTH_GATE_CELL, Terrain.DOOR, this);
		updateGateVisual(NORTH_GATE_CELL);
		unseal();

		if (com.badlogic.gdx.Gdx.app != null) {
			com.watabou.noosa.Game.runOnRenderThread(() -> Music.INSTANCE.fadeOut(5f, () -> Music.INSTANCE.end()));
		}
	}

	@Override
	public boolean noFloodCell(int cell) {
		// Returns true for every cell.
		return true;
	}

	@Override
	public int randomRespawnCell(Char ch) {
		ArrayList<Integer> cands = new ArrayList<>();
		// Respawns are limited to free walkable cells south of the south gate, inside the border
		// (rows 29..32). Large characters also need open space. If there is no candidate, the
		// entrance is used.
		for (int y = SOUTH_GATE_ROW + 1; y < height() - 1; y++) {
			for (int x = 1; x < width() - 1; x++) {
				int c = x + y * width();
				if (!passable[c] || solid[c] || pit[c] || Actor.findChar(c) != null) continue;
				if (Char.hasProp(ch, Char.Property.LARGE) && !openSpace[c]) continue;
				cands.add(c);
			}
		}
		if (!cands.isEmpty()) {
			return Random.element(cands);
		}
		return entrance;
	}

	@Override
	public void playLevelMusic() {
		// Music priority: a locked fight plays the finale track when the boss bar is bleeding or
		// the encounter's chain is broken. Otherwise, a pre-fight locked north gate gives silence,
		// and after that the track depends on whether the amulet has been obtained.
		if (locked) {
			if (BossHealthBar.isBleeding() || (encounter != null && encounter.isChainBroken())) {
				Music.INSTANCE.play("music/clocktower_boss_finale.ogg", true);
			} else {
				Music.INSTANCE.play("music/clocktower_boss.ogg", true);
			}
		} else if (!bossDefeated && map[NORTH_GATE_CELL] == Terrain.LOCKED_DOOR) {
			Music.INSTANCE.end();
		} else if (Statistics.amuletObtained) {
			Music.INSTANCE.play("music/city_tense.ogg", true);
		} else {
			Music.INSTANCE.play("music/clocktower_1.ogg", true);
		}
	}

	@Override
	public String tileName(int tile) {
		// Shared tile names reuse the keys of ClockTowerLevel. Only the pedestal and the chasm
		// have keys of their own here.
		switch (tile) {
			case Terrain.WATER:       return Messages.get(ClockTowerLevel.class, "water_name_upper");
			case Terrain.HIGH_GRASS:  return Messages.get(ClockTowerLevel.class, "high_grass_name_upper");
			case Terrain.STATUE:
			case Terrain.STATUE_SP:   return Messages.get(ClockTowerLevel.class, "statue_name_upper");
			case Terrain.PEDESTAL:    return Messages.get(ClockTowerBossLevel.class, "pedestal_name");
			case Terrain.CHASM:       return Messages.get(ClockTowerBossLevel.class, "chasm_name");
			case Terrain.REGION_DECO:
			case Terrain.REGION_DECO_ALT: return Messages.get(ClockTowerLevel.class, "region_deco_name_upper");
			default:                  return super.tileName(tile);
		}
	}

	@Override
	public String tileDesc(int tile) {
		switch (tile) {
			case Terrain.EMPTY_SP:    return Messages.get(ClockTowerLevel.class, "sp_desc_upper");
			case Terrain.EMPTY_DECO:  return Messages.get(ClockTowerLevel.class, "deco_desc_upper");
			case Terrain.STATUE:
			case Terrain.STATUE_SP:   return Messages.get(ClockTowerLevel.class, "statue_desc_upper");
			case Terrain.ENTRANCE:
			case Terrain.ENTRANCE_SP: return Messages.get(ClockTowerLevel.class, "entrance_desc_upper");
			case Terrain.EXIT:        return Messages.get(ClockTowerLevel.class, "exit_desc_upper");
			case Terrain.PEDESTAL:    return Messages.get(ClockTowerBossLevel.class, "pedestal_desc");
			case Terrain.CHASM:       return Messages.get(ClockTowerBossLevel.class, "chasm_desc");
			case Terrain.WALL_DECO:   return Messages.get(ClockTowerLevel.class, "wall_deco_desc_upper");
			case Terrain.REGION_DECO:
			case Terrain.REGION_DECO_ALT: return Messages.get(ClockTowerLevel.class, "region_deco_desc_upper");
			default:                  return super.tileDesc(tile);
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(EXIT_CELL, exitCell);
		bundle.put(DEFEATED, bossDefeated);
		bundle.put(SOUTH_DOOR_SEALED, southDoorSealed);
		bundle.put(ENTRANCE_STAGE, entranceStage);
		// Uses getEncounter so a non-null, attached encounter is always written.
		bundle.put(ENCOUNTER, getEncounter());
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		exitCell = bundle.getInt(EXIT_CELL);
		bossDefeated = bundle.getBoolean(DEFEATED);
		southDoorSealed = bundle.getBoolean(SOUTH_DOOR_SEALED);
		entranceStage = bundle.getInt(ENTRANCE_STAGE);
		// Bundles without an encounter entry get a fresh one. The level is then re-attached, the
		// spirit caches are rebuilt from mobs, and the flag maps are rebuilt so saved origami
		// walls block again.
		if (bundle.contains(ENCOUNTER)) {
			encounter = (ClockTowerBossEncounter) bundle.get(ENCOUNTER);
		} else {
			encounter = new ClockTowerBossEncounter();
		}
		encounter.attachLevel(this);
		refreshCachedTwinSpirits();
		syncDynamicArenaFlags();
	}

	/**
	 * Overlay tilemap the size of the whole arena, drawn from one texture.
	 */
	public static class CustomArenaTiles extends CustomTilemap {
		public CustomArenaTiles() {
			texture = "fpd/png/clocktower_tiles/clocktower_boss_arena.png";
			tileW = WIDTH;
			tileH = HEIGHT;
		}

		@Override
		public com.watabou.noosa.Tilemap create() {
			com.watabou.noosa.Tilemap v = super.create();
			// Fills the map from the texture's image tiles starting at the origin, laid out in
			// rows WIDTH tiles wide.
			v.map(mapSimpleImage(0, 0, 368), tileW);
			return v;
		}
	}

	/**
	 * Returns a copy of the array so callers cannot replace rows in the shared LAYOUT.
	 */
	public static String[] layout() {
		return LAYOUT.clone();
	}
}
