package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.EiffelZoneFX;
import com.obletra.shatteredpixeldungeon.effects.GravityWaveTerrainPass;
import com.obletra.shatteredpixeldungeon.effects.MissileWaterWake;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuCircuitPreview;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuDeckUI;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuPreviewToggle;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx.DanmakuDirectionLine;
import com.obletra.shatteredpixeldungeon.journal.Journal;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeFeature;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTerrainTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonWallsTilemap;
import com.obletra.shatteredpixeldungeon.tiles.FogOfWar;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.obletra.shatteredpixeldungeon.ui.BossHealthBar;
import com.obletra.shatteredpixeldungeon.ui.CharHealthIndicator;
import com.obletra.shatteredpixeldungeon.ui.FirearmIndicator;
import com.obletra.shatteredpixeldungeon.ui.GameLog;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.StatusPane;
import com.obletra.shatteredpixeldungeon.ui.Toolbar;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.BiomeWeatherTable;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndInfoItem;
import com.obletra.shatteredpixeldungeon.windows.WndInfoMob;
import com.obletra.shatteredpixeldungeon.windows.WndMessage;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.obletra.shatteredpixeldungeon.windows.WndTree;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.PointF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The game screen: the level's tilemaps and visuals, item, mob and hero sprites, gases and
 * effects, the fog of war, and over them the status pane, toolbar and log. Clicks on the map go
 * to the cell selector, whose default listener moves and acts for the hero. Each frame runs the
 * actors' turns.
 */
public class GameScene extends DungeonScene {

	public static GameScene scene;

	public static CellSelector cellSelector;

	/** Set when the tags beside the toolbar must be laid out again. */
	public static boolean updateTags = false;

	/** Weapon-skill buffs added while no game screen was up; their button is made on create. */
	public static final ArrayList<SpecialWeaponBuffs> deferredUIElements = new ArrayList<>();

	public DungeonTilemap tiles;

	private Group terrain;
	/** The pictures of plants and found traps, by cell. */
	private Group features;
	private final HashMap<Integer, Image> featureImages = new HashMap<>();
	private Group customTiles;
	private Group terrainOverlay;
	private Group levelVisuals;
	private Group ripples;
	private Group weatherGround;
	private Group heaps;
	private Group mobs;
	private Group emitters;
	private Group effects;
	private Group gases;
	private Group aboveMobs;
	private Group walls;
	private Group customWalls;
	private Group wallVisuals;
	private Group overFog;
	private Group atmosphere;
	private Group healthIndicators;

	private DungeonWallsTilemap wallTiles;
	private FogOfWar fog;

	private StatusPane pane;
	private Toolbar toolbar;
	private GameLog log;

	private GravityWaveTerrainPass gravityPass;

	/** The wakes flying missiles leave over water. */
	private MissileWaterWake wake;

	private final HashMap<GameHooks.EiffelTowerRect, EiffelZoneFX> eiffelZones = new HashMap<>();

	@Override
	public void create() {

		super.create();

		scene = this;

		Statistics.visitRegion(BiomeWeatherTable.regionFor(Dungeon.depth, Dungeon.branch, Dungeon.bossLevel()));

		Dungeon.level.playLevelMusic();

		terrain = new Group() {
			@Override
			public void draw() {
				//an active gravity wave draws the terrain through its displacement pass
				if (gravityPass != null && gravityPass.isActive()) {
					gravityPass.render(camera(), () -> super.draw());
				} else {
					super.draw();
				}
			}
		};
		add(terrain);

		tiles = new DungeonTerrainTilemap();
		terrain.add(tiles);

		customTiles = new Group();
		terrain.add(customTiles);
		for (CustomTilemap visual : Dungeon.level.customTiles) {
			addCustomTile(visual);
		}

		features = new Group();
		add(features);
		for (int cell = 0; cell < Dungeon.level.length(); cell++) {
			updateFeature(cell);
		}

		levelVisuals = Dungeon.level.addVisuals();
		add(levelVisuals);

		terrainOverlay = new Group();
		add(terrainOverlay);

		ripples = new Group();
		add(ripples);

		wake = new MissileWaterWake();
		add(wake);

		weatherGround = new Group();
		add(weatherGround);

		heaps = new Group();
		add(heaps);
		for (Heap heap : Dungeon.level.heaps.valueList()) {
			addHeapSprite(heap);
		}

		emitters = new Group();
		effects = new Group();
		healthIndicators = new Group();

		mobs = new Group();
		add(mobs);

		//the hero's sprite links itself to the hero
		hero = new HeroSprite();
		mobs.add(hero);

		for (Mob mob : Dungeon.level.mobs) {
			addMobSprite(mob);
		}

		aboveMobs = new Group();
		add(aboveMobs);

		walls = new Group();
		add(walls);

		wallTiles = new DungeonWallsTilemap();
		walls.add(wallTiles);

		customWalls = new Group();
		walls.add(customWalls);
		for (CustomTilemap visual : Dungeon.level.customWalls) {
			addCustomWall(visual);
		}

		wallVisuals = Dungeon.level.addWallVisuals();
		add(wallVisuals);

		add(emitters);
		add(effects);

		//the danmaku aiming line and trace preview, over the map (they show only with a pact)
		add(new DanmakuDirectionLine());
		add(new DanmakuCircuitPreview());

		gases = new Group();
		add(gases);
		for (Blob blob : Dungeon.level.blobs.values()) {
			blob.emitter = null;
			addBlobSprite(blob);
		}

		fog = new FogOfWar(Dungeon.level.width(), Dungeon.level.height());
		add(fog);

		overFog = new Group();
		add(overFog);

		atmosphere = new Group();
		add(atmosphere);

		add(healthIndicators);

		cellSelector = new CellSelector(tiles);
		cellSelector.listener = defaultCellListener;
		add(cellSelector);

		//the interface, on the UI camera

		pane = new StatusPane(landscape());
		pane.camera = uiCamera;
		pane.setRect(0, 0, uiCamera.width, 0);
		add(pane);

		BossHealthBar boss = new BossHealthBar();
		boss.camera = uiCamera;
		boss.setPos((uiCamera.width - boss.width()) / 2f, pane.bottom() + 2);
		add(boss);

		toolbar = new Toolbar();
		toolbar.camera = uiCamera;
		toolbar.setRect(0, uiCamera.height - toolbar.height(), uiCamera.width, toolbar.height());
		add(toolbar);

		//quick-action buttons at the left above the toolbar; each shows only while its weapon
		//or buff is in use
		float left = 2;
		float hudTop = toolbar.top() - 2;

		DanmakuDeckUI deck = new DanmakuDeckUI();
		deck.camera = uiCamera;
		deck.setPos(left, hudTop - deck.height());
		add(deck);

		DanmakuPreviewToggle previewToggle = new DanmakuPreviewToggle();
		previewToggle.camera = uiCamera;
		previewToggle.setPos(deck.right() + 2, deck.bottom() - previewToggle.height());
		add(previewToggle);

		FirearmIndicator firearm = new FirearmIndicator();
		firearm.camera = uiCamera;
		firearm.setPos(left, deck.top() - 2 - firearm.height());
		add(firearm);

		//the menu button, in the style chosen among the supporter tiers: it does what the back key does
		IconButton menu = new IconButton(new Image("private/menu_button_styled.png", 15, 16 * SPDSettings.donationIcon(), 16, 15)) {
			@Override
			protected void onClick() {
				onBackPressed();
			}
		};
		menu.camera = uiCamera;
		menu.setRect(uiCamera.width - 20, 0, 20, 20);
		add(menu);

		log = new GameLog();
		log.camera = uiCamera;
		log.setRect(0, toolbar.top(), uiCamera.width, 0);
		add(log);

		//weapon-skill buttons of buffs that arrived while no game screen was up
		for (SpecialWeaponBuffs buff : new ArrayList<>(deferredUIElements)) {
			buff.setTag();
		}
		deferredUIElements.clear();

		for (GameHooks.EiffelTowerRect rect : new ArrayList<>(GameHooks.activeEiffelTowers)) {
			addEiffelZone(rect, true);
		}

		Camera.main.snapTo(hero.center());

		updateFog();

		WeatherManager.onSceneCreated(this);

		//the shared trinket button is built on equip: a new screen builds it again
		EquipTrinket.updateTrinketUI();

		fadeIn();

		GLog.i(Messages.get(this, "welcome", Dungeon.depth));
		Sample.INSTANCE.play(Assets.Sounds.DESCEND);
	}

	private HeroSprite hero;

	@Override
	public void destroy() {
		WeatherManager.onSceneDestroy();
		//the heap sprites belong to this scene; the heaps stay with the level
		if (Dungeon.level != null) {
			for (Heap heap : Dungeon.level.heaps.valueList()) {
				heap.sprite = null;
			}
		}
		scene = null;
		cellSelector = null;
		super.destroy();
	}

	@Override
	public synchronized void onPause() {
		save();
	}

	/** Saves the run; a failure is reported and the game goes on. */
	private static void save() {
		try {
			Dungeon.saveAll();
		} catch (IOException e) {
			ObleTraDungeon.reportException(e);
		}
		Badges.saveGlobal();
		Journal.saveGlobal();
	}

	@Override
	public synchronized void update() {
		if (Dungeon.hero == null || scene == null) {
			return;
		}

		super.update();

		//the turns run until an actor waits for input (the hero, for the player)
		if (Dungeon.hero.isAlive()) {
			Actor.process();
		}

		syncEiffelZones();

		WeatherManager.update(Game.elapsed);

		if (updateTags) {
			updateTags = false;
			toolbar.setRect(toolbar.left(), toolbar.top(), toolbar.width(), toolbar.height());
		}

		//each time the hero waits for input again, the attack tag looks for enemies
		if (Dungeon.hero.ready && !heroWasReady) {
			AttackIndicator.updateState();
		}
		heroWasReady = Dungeon.hero.ready;

		cellSelector.enable(Dungeon.hero.ready);
	}

	private boolean heroWasReady = false;

	@Override
	protected void onBackPressed() {
		if (!cancel()) {
			save();
			ObleTraDungeon.switchNoFade(TitleScene.class);
		}
	}

	// ---- sprites of the level's things ----

	private void addHeapSprite(Heap heap) {
		ItemSprite sprite = heap.sprite = new ItemSprite();
		heaps.add(sprite);
		sprite.view(heap).place(heap.pos);
	}

	private void addBlobSprite(final Blob gas) {
		if (gas.emitter == null) {
			gases.add(new BlobEmitter(gas));
		}
	}

	private void addMobSprite(Mob mob) {
		CharSprite sprite = mob.sprite();
		sprite.visible = Dungeon.level.heroFOV[mob.pos];
		mobs.add(sprite);
		sprite.link(mob);
		sortMobSprites();
	}

	/** Shows the plant or found trap of a cell (or nothing), as the level holds it now. */
	private void updateFeature(int cell) {
		Image old = featureImages.remove(cell);
		if (old != null) old.killAndErase();

		Image img = null;
		Plant plant = Dungeon.level.plants.get(cell);
		Trap trap = Dungeon.level.traps.get(cell);
		if (plant != null && plant.hasCustomVisual()) {
			img = plant.customVisual();
		} else if (plant != null) {
			img = new Image(Assets.Environment.TERRAIN_FEATURES);
			img.frame(featureFilm().get(PLANT_ROW * FEATURE_COLS + plant.image));
		} else if (trap != null && trap.visible) {
			img = new Image(Assets.Environment.TERRAIN_FEATURES);
			img.frame(featureFilm().get(trap.active ? trap.color + trap.shape * FEATURE_COLS : INACTIVE_TRAP));
		}

		if (img != null) {
			PointF p = DungeonTilemap.tileToWorld(cell);
			img.x = p.x;
			img.y = p.y;
			featureImages.put(cell, img);
			features.add(img);
		}
	}

	private static final int FEATURE_COLS = 16;
	private static final int PLANT_ROW = 12;
	private static final int INACTIVE_TRAP = 15;
	private static TextureFilm featureFilm;

	private static TextureFilm featureFilm() {
		if (featureFilm == null) {
			featureFilm = new TextureFilm(Assets.Environment.TERRAIN_FEATURES, DungeonTilemap.SIZE, DungeonTilemap.SIZE);
		}
		return featureFilm;
	}

	private void addCustomTile(CustomTilemap visual) {
		Tilemap vis = visual.create();
		if (vis != null) customTiles.add(vis);
	}

	/** Adds a tilemap drawn over the walls (such as wall decorations of a boss). */
	public void addCustomWall(CustomTilemap visual) {
		Tilemap vis = visual.create();
		if (vis != null) customWalls.add(vis);
	}

	private void addEiffelZone(GameHooks.EiffelTowerRect rect, boolean built) {
		EiffelZoneFX fx = new EiffelZoneFX(rect, built);
		eiffelZones.put(rect, fx);
		aboveMobs.add(fx);
	}

	/** Starts the zone of each new tower and ends the zones of towers that are gone. */
	private void syncEiffelZones() {
		ArrayList<GameHooks.EiffelTowerRect> active;
		synchronized (GameHooks.activeEiffelTowers) {
			active = new ArrayList<>(GameHooks.activeEiffelTowers);
		}
		for (GameHooks.EiffelTowerRect rect : active) {
			if (!eiffelZones.containsKey(rect)) addEiffelZone(rect, false);
		}
		for (GameHooks.EiffelTowerRect rect : new ArrayList<>(eiffelZones.keySet())) {
			if (!active.contains(rect)) {
				eiffelZones.remove(rect).end();
			}
		}
	}

	// ---- the content's entries ----

	public static void add(Blob gas) {
		Actor.add(gas);
		if (scene != null) {
			scene.addBlobSprite(gas);
		}
	}

	public static void add(Heap heap) {
		if (scene != null) {
			scene.addHeapSprite(heap);
		}
	}

	public static void add(Mob mob) {
		Dungeon.level.mobs.add(mob);
		if (scene != null) {
			scene.addMobSprite(mob);
		}
		Actor.add(mob);
	}

	public static void add(Mob mob, float delay) {
		Dungeon.level.mobs.add(mob);
		if (scene != null) {
			scene.addMobSprite(mob);
		}
		Actor.addDelayed(mob, delay);
	}

	/** Shows a custom tilemap the level already holds, over the walls or under the sprites. */
	public static void add(CustomTilemap t, boolean wall) {
		if (scene != null) {
			if (wall) {
				scene.addCustomWall(t);
			} else {
				scene.addCustomTile(t);
			}
		}
	}

	public static void add(CharHealthIndicator indicator) {
		if (scene != null) scene.healthIndicators.add(indicator);
	}

	/** Shows the sprite of a mob that is already on the level and in the actor queue. */
	public static void addSprite(Mob mob) {
		if (scene != null) scene.addMobSprite(mob);
	}

	/** Keeps the sprites in draw order: rows further down are drawn later. */
	public static void sortMobSprites() {
		if (scene == null) return;
		scene.mobs.sort((a, b) -> {
			if (!(a instanceof Visual) || !(b instanceof Visual)) return 0;
			return Float.compare(((Visual) a).y + ((Visual) a).height(), ((Visual) b).y + ((Visual) b).height());
		});
	}

	public static void addTerrainVisual(Visual v) {
		if (scene != null) scene.levelVisuals.add(v);
	}

	public static void addTerrainOverlayVisual(Visual v) {
		if (scene != null) scene.terrainOverlay.add(v);
	}

	public static void addWallVisual(Visual v) {
		if (scene != null) scene.wallVisuals.add(v);
	}

	public static void addOverFogVisual(Visual v) {
		if (scene != null) scene.overFog.add(v);
	}

	public static void addWeatherGroundVisual(Visual v) {
		if (scene != null) scene.weatherGround.add(v);
	}

	public static void addAtmosphereVisual(Visual v) {
		if (scene != null) scene.atmosphere.add(v);
	}

	/** Moves a custom visual between the layer under the sprites and the one over them. */
	public static void updateCustomVisualLayer(Visual v, boolean aboveMobs) {
		if (scene == null || v == null) return;
		Group target = aboveMobs ? scene.aboveMobs : scene.customTiles;
		if (v.parent != target) {
			target.add(v);
		}
	}

	public static void effect(Visual effect) {
		if (scene != null) scene.effects.add(effect);
	}

	/** Adds any effect object (groups, particle systems) to the effect layer. */
	public static void effectGroup(Gizmo effect) {
		if (scene != null) scene.effects.add(effect);
	}

	/** Effects on the floor, drawn under the sprites. */
	public static void floorEffect(Visual effect) {
		if (scene != null) scene.terrainOverlay.add(effect);
	}

	public static Emitter emitter() {
		if (scene != null) {
			Emitter emitter = scene.emitters.recycle(Emitter.class);
			emitter.revive();
			return emitter;
		} else {
			return null;
		}
	}

	/** Colours the whole screen briefly; light mode adds the colour instead of covering. */
	public static void flash(int color) {
		flash(color, false);
	}

	public static void flash(int color, boolean lightMode) {
		if (scene != null) {
			scene.fadeIn(0xFF000000 | color, lightMode);
		}
	}

	/** The shared layer of missile wakes over water; null when no game screen is up. */
	public static MissileWaterWake waterWake() {
		return scene != null ? scene.wake : null;
	}

	/** A ring spreading over the water at a cell. */
	public static void ripple(int pos) {
		if (scene != null) {
			scene.ripples.add(new Ripple(pos));
		}
	}

	/** A hero step inside an Eiffel tower zone. */
	public static void eiffelStep(int from, int to) {
		if (scene == null) return;
		for (EiffelZoneFX fx : scene.eiffelZones.values()) {
			if (fx.rect.contains(from) && fx.rect.contains(to)) {
				fx.step(from, to);
			}
		}
	}

	public static void setGravityWavePass(GravityWaveTerrainPass pass) {
		if (scene != null) scene.gravityPass = pass;
	}

	public static GravityWaveTerrainPass getGravityWavePass() {
		return scene != null ? scene.gravityPass : null;
	}

	public static void clearGravityWavePass() {
		if (scene != null) scene.gravityPass = null;
	}

	/** Clears the pass only if it is still the one in use. */
	public static void clearGravityWavePass(GravityWaveTerrainPass pass) {
		if (scene != null && scene.gravityPass == pass) scene.gravityPass = null;
	}

	/** A weapon-skill buff was added: its button is made now, or when the next game screen opens. */
	public static void addUIElementFromBuff(SpecialWeaponBuffs buff) {
		if (scene == null) {
			if (!deferredUIElements.contains(buff)) deferredUIElements.add(buff);
		}
	}

	public static void updateMap() {
		if (scene != null) {
			for (int cell = 0; cell < Dungeon.level.length(); cell++) {
				scene.updateFeature(cell);
			}
			scene.tiles.updateMap();
			scene.wallTiles.updateMap();
			updateFog();
		}
	}

	public static void updateMap(int cell) {
		if (scene != null) {
			scene.updateFeature(cell);
			scene.tiles.updateMapCell(cell);
			scene.wallTiles.updateMapCell(cell);
			updateFog(cell % Dungeon.level.width() - 1, cell / Dungeon.level.width() - 1, 3, 3);
		}
	}

	public static void updateFog() {
		if (scene != null) {
			scene.fog.updateFog();
			scene.showVisibleSprites();
		}
	}

	public static void updateFog(int x, int y, int w, int h) {
		if (scene != null) {
			scene.fog.updateFog(x, y, w, h);
			scene.showVisibleSprites();
		}
	}

	/** Mob and heap sprites show only where the hero sees. */
	private void showVisibleSprites() {
		for (Mob mob : Dungeon.level.mobs) {
			if (mob.sprite != null) {
				mob.sprite.visible = Dungeon.level.heroFOV[mob.pos];
			}
		}
		for (Heap heap : Dungeon.level.heaps.valueList()) {
			if (heap.sprite != null) {
				heap.sprite.visible = heap.seen || Dungeon.level.heroFOV[heap.pos];
			}
		}
	}

	// ---- windows and selection ----

	public static void show(Window wnd) {
		if (scene != null) {
			cancel();
			scene.addToFront(wnd);
		} else if (Game.scene() != null) {
			Game.scene().addToFront(wnd);
		}
	}

	public static boolean showingWindow() {
		if (scene == null) return false;
		for (Gizmo g : scene.membersSnapshot()) {
			if (g instanceof Window && g.exists) return true;
		}
		return false;
	}

	/** Whether a screen point lies over the interface rather than the map. */
	public static boolean isOverUI(PointF p) {
		if (scene == null) return false;
		int y = (int) (p.y / uiCamera.zoom);
		return y < scene.pane.bottom() || y >= scene.toolbar.top() || showingWindow();
	}

	public static void selectCell(CellSelector.Listener listener) {
		if (cellSelector != null) {
			cellSelector.listener = listener;
			if (listener.prompt() != null) {
				GLog.i(listener.prompt());
			}
		}
	}

	public static WndBag selectItem(WndBag.ItemSelector listener) {
		cancel();
		if (scene != null) {
			WndBag wnd = WndBag.getBag(listener);
			show(wnd);
			return wnd;
		}
		return null;
	}

	/** Drops a pending cell selection; true if there was one. */
	public static boolean cancel() {
		if (cellSelector != null && Dungeon.hero != null && cellSelector.listener != defaultCellListener) {
			cellSelector.resetKeyHold();
			CellSelector.Listener old = cellSelector.listener;
			cellSelector.listener = defaultCellListener;
			old.onSelect(null);
			return true;
		}
		return false;
	}

	/** Tells what is at a cell: the mob there, the top item of a heap, a tree (with its harvest and chop buttons), or the terrain (as a custom tile over it names it). */
	public static void examineCell(Integer cell) {
		if (cell == null || cell < 0 || cell >= Dungeon.level.length()
				|| (!Dungeon.level.visited[cell] && !Dungeon.level.mapped[cell])) {
			return;
		}

		Char ch = Actor.findChar(cell);
		if (ch instanceof Mob && Dungeon.level.heroFOV[cell] && ch != Dungeon.hero) {
			show(new WndInfoMob((Mob) ch));
			return;
		}

		Heap heap = Dungeon.level.heaps.get(cell);
		if (heap != null && !heap.isEmpty()) {
			show(new WndInfoItem(heap));
			return;
		}

		TreeFeature tree = TreeFeature.findAt(Dungeon.level, cell);
		if (tree != null) {
			show(new WndTree(tree));
			return;
		}

		String name = Dungeon.level.tileName(Dungeon.level.map[cell]);
		String desc = Dungeon.level.tileDesc(Dungeon.level.map[cell]);
		//a custom tile over the cell (those over the walls first) may name and describe it itself
		int x = cell % Dungeon.level.width();
		int y = cell / Dungeon.level.width();
		ArrayList<CustomTilemap> custom = new ArrayList<>(Dungeon.level.customWalls);
		custom.addAll(Dungeon.level.customTiles);
		for (CustomTilemap t : custom) {
			if (x >= t.tileX && x < t.tileX + t.tileW && y >= t.tileY && y < t.tileY + t.tileH
					&& t.name(x - t.tileX, y - t.tileY) != null) {
				name = t.name(x - t.tileX, y - t.tileY);
				String own = t.desc(x - t.tileX, y - t.tileY);
				if (own != null) desc = own;
				break;
			}
		}
		show(new WndMessage(Messages.titleCase(name) + (desc.isEmpty() ? "" : "\n\n" + desc)));
	}

	/** The listener of the examine button: the next selected cell is examined. */
	public static final CellSelector.Listener examiner = new CellSelector.Listener() {
		@Override
		public void onSelect(Integer cell) {
			examineCell(cell);
		}

		@Override
		public String prompt() {
			return Messages.get(GameScene.class, "examine_prompt");
		}
	};

	/** An item flies from a cell to the hero's inventory. */
	public static void pickUp(Item item, int pos) {
		if (scene != null && scene.toolbar != null) {
			scene.toolbar.pickup(item, pos);
		}
	}

	/** The run is over: a window tells it, and leads back to the title. */
	public static void gameOver() {
		if (scene == null) return;
		Badges.saveGlobal();
		Journal.saveGlobal();
		show(new WndOptions(Icons.get(Icons.WARNING),
				Messages.get(GameScene.class, "game_over"),
				Messages.get(GameScene.class, "game_over_desc"),
				Messages.get(GameScene.class, "to_title")) {
			@Override
			protected void onSelect(int index) {
				ObleTraDungeon.switchScene(TitleScene.class);
			}

			@Override
			public void onBackPressed() {
				//the window stays until the run is left
			}
		});
	}

	public static void bossSlain() {
		if (Dungeon.hero != null && Dungeon.hero.isAlive()) {
			GLog.h(Messages.get(GameScene.class, "boss_slain"));
			Sample.INSTANCE.play(Assets.Sounds.BOSS);
		}
	}

	/** Clicks on the map, when nothing else wants a cell, act for the hero. */
	public static final CellSelector.Listener defaultCellListener = new CellSelector.Listener() {
		@Override
		public void onSelect(Integer cell) {
			if (cell != null && Dungeon.hero.handle(cell)) {
				Actor.next();
			}
		}

		@Override
		public String prompt() {
			return null;
		}
	};

	/** A ring over a water cell that widens and fades. */
	private static class Ripple extends Image {

		private static final float TIME_TO_FADE = 0.5f;

		private float time;

		Ripple(int pos) {
			super(Assets.Effects.RIPPLE);
			PointF p = DungeonTilemap.tileToWorld(pos);
			x = p.x;
			y = p.y;
			origin.set(width / 2, height / 2);
			scale.set(0);
			time = TIME_TO_FADE;
		}

		@Override
		public void update() {
			super.update();
			if ((time -= Game.elapsed) <= 0) {
				killAndErase();
			} else {
				float p = time / TIME_TO_FADE;
				scale.set(1 - p);
				alpha(p);
			}
		}
	}
}
