/*
 * A one-tile map prop at a level cell that the hero can open when next to it or standing on it. A
 * stocked shelf holds a random list of items and opens a window bound to itself; an unstocked one
 * opens a plain shelf window. `items`, `itemsX` and `itemsBoard` are parallel lists where index i
 * of the latter two describes `items[i]`. The constructor and `restoreFromBundle` keep the three
 * lists the same length. `storeInBundle` persists them. `create` and `updateVisual` draw a frame
 * chosen from neighbouring walls and the stocked flag.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.ChapuRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.DoubleDiceGun;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HenryRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HuntingRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.LightSMG;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.MivesBeta;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Revolver;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.SniperRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.WeissRifle;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTileSheet;
import com.obletra.shatteredpixeldungeon.windows.WndShelf;
import com.obletra.shatteredpixeldungeon.windows.WndStockedShelf;
import com.watabou.noosa.Game;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collection;

// ============================================================================================================================================================
//              货架
// ============================================================================================================================================================
public class Shelf extends CustomTilemap implements WorldAndDropHook
{
	// 贴图位置
	public static final String TexturePath = "fpd/png/interactive_props_16.png";

	/**
	 * Linear index into the level map; the tile position is derived from it as column `cell %
	 * width` and row `cell / width`.
	 */
	public int cell;
	public boolean stocked;

	public ArrayList<Item> items = new ArrayList<>();//货架上的物品
	/**
	 * Horizontal offsets, each drawn as 20 + Random.Int(180), so in the range 20..199.
	 */
	public ArrayList<Integer> itemsX = new ArrayList<>();
	/**
	 * Board index for each item, in the range 0..2.
	 */
	public ArrayList<Integer> itemsBoard = new ArrayList<>();
	private static final String CELL="cell";
	private static final String STOCKED="stocked";

	/**
	 * Leaves fields at their defaults so `restoreFromBundle` can fill them in.
	 */
	public Shelf(){}

	public Shelf( int Cell, int levelWidth){
		this(Cell, levelWidth, false);
	}

	public Shelf(int Cell, int levelWidth, boolean stocked)
	{
		cell = Cell;
		this.stocked = stocked;
		texture = TexturePath;
		tileH = 1;
		tileW = 1;
		// For example, cell 130 on a 32-wide level gives x = 2, y = 4.
		pos( cell % levelWidth, cell / levelWidth);

		if (stocked) {
			// Starts at one item and adds another with 45% chance per roll, up to nine, so a
			// single item comes out 55% of the time.
			int count = 1;
			while (count < 9 && Random.Float() < 0.45f) {
				count++;
			}
			for (int i = 0; i < count; i++) {
				Item item = generateRandomShelfItem();
				// Null results are skipped before anything is added, so the three parallel lists
				// grow together.
				if (item != null) {
					items.add(item);
					// Computed after the add, so the first item gets board 1, the second 2, and
					// the third 0.
					itemsBoard.add(items.size() % 3);
					itemsX.add(20 + Random.Int(180));
				}
			}
		}
	}

	public static Item generateRandomShelfItem() {
		// Random.Int(7) yields 0..6, so each of the seven categories below has equal chance.
		switch (Random.Int(7)) {
			case 0: //Type.POTION
				return Generator.random(Generator.Category.POTION);
			case 1: //type.SCROLL
				return Generator.random(Generator.Category.SCROLL);
			case 2: //type.TRINKET
				// A trinket class is picked uniformly from the pool, instantiated by reflection,
				// and then passed through `random()`.
				Class<?>[] trinketClasses = com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket.randomPool();
				Class<? extends com.obletra.shatteredpixeldungeon.items.Item> trinketCls = 
					(Class<? extends com.obletra.shatteredpixeldungeon.items.Item>) trinketClasses[Random.Int(trinketClasses.length)];
				return ((com.obletra.shatteredpixeldungeon.items.Item)com.watabou.utils.Reflection.newInstance(trinketCls)).random();
			case 3: //type.FIREARM
				// One of nine firearm classes is picked uniformly and randomised in the same
				// reflective way.
				Class<? extends com.obletra.shatteredpixeldungeon.items.Item>[] classArray = (Class<? extends com.obletra.shatteredpixeldungeon.items.Item>[]) new Class[]{Revolver.class,LightSMG.class, HenryRifle.class,HuntingRifle.class, SniperRifle.class, ChapuRifle.class, WeissRifle.class, MivesBeta.class, DoubleDiceGun.class};
				Class<? extends com.obletra.shatteredpixeldungeon.items.Item> cls = classArray[Random.Int(classArray.length)];
				return ((com.obletra.shatteredpixeldungeon.items.Item)com.watabou.utils.Reflection.newInstance(cls)).random();
			case 4: //type.FOOD
				return Generator.random(Generator.Category.FOOD);
			case 5: //type.MISSILES
				return Generator.random(Generator.Category.MISSILE);
			case 6: //type.ALCHEMY
				// 35 brews, elixirs, spells and bombs, so each has a 1/7 × 1/35 chance per roll.
				Class<? extends com.obletra.shatteredpixeldungeon.items.Item>[] cArr = (Class<? extends com.obletra.shatteredpixeldungeon.items.Item>[])new Class[]{
					com.obletra.shatteredpixeldungeon.items.potions.brews.AquaBrew.class,
					com.obletra.shatteredpixeldungeon.items.potions.brews.BlizzardBrew.class,
					com.obletra.shatteredpixeldungeon.items.potions.brews.CausticBrew.class,
					com.obletra.shatteredpixeldungeon.items.potions.brews.InfernalBrew.class,
					com.obletra.shatteredpixeldungeon.items.potions.brews.ShockingBrew.class,
					com.obletra.shatteredpixeldungeon.items.potions.brews.UnstableBrew.class,
					com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfAquaticRejuvenation.class,
					com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfArcaneArmor.class,
					com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfDragonsBlood.class,
					com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfFeatherFall.class,
					com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfHoneyedHealing.class,
					com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfIcyTouch.class,
					com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfMight.class,
					com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfToxicEssence.class,
					com.obletra.shatteredpixeldungeon.items.spells.Alchemize.class,
					com.obletra.shatteredpixeldungeon.items.spells.BeaconOfReturning.class,
					com.obletra.shatteredpixeldungeon.items.spells.CurseInfusion.class,
					com.obletra.shatteredpixeldungeon.items.spells.MagicalInfusion.class,
					com.obletra.shatteredpixeldungeon.items.spells.PhaseShift.class,
					com.obletra.shatteredpixeldungeon.items.spells.ReclaimTrap.class,
					com.obletra.shatteredpixeldungeon.items.spells.Recycle.class,
					com.obletra.shatteredpixeldungeon.items.spells.SummonElemental.class,
					com.obletra.shatteredpixeldungeon.items.spells.TelekineticGrab.class,
					com.obletra.shatteredpixeldungeon.items.spells.UnstableSpell.class,
					com.obletra.shatteredpixeldungeon.items.spells.WildEnergy.class,
					com.obletra.shatteredpixeldungeon.items.bombs.Firebomb.class,
					com.obletra.shatteredpixeldungeon.items.bombs.FrostBomb.class,
					com.obletra.shatteredpixeldungeon.items.bombs.SmokeBomb.class,
					com.obletra.shatteredpixeldungeon.items.bombs.FlashBangBomb.class,
					com.obletra.shatteredpixeldungeon.items.bombs.ArcaneBomb.class,
					com.obletra.shatteredpixeldungeon.items.bombs.HolyBomb.class,
					com.obletra.shatteredpixeldungeon.items.bombs.Noisemaker.class,
					com.obletra.shatteredpixeldungeon.items.bombs.RegrowthBomb.class,
					com.obletra.shatteredpixeldungeon.items.bombs.ShrapnelBomb.class,
					com.obletra.shatteredpixeldungeon.items.bombs.WoollyBomb.class
				};
				Class<? extends com.obletra.shatteredpixeldungeon.items.Item> c = cArr[Random.Int(cArr.length)];
				return ((com.obletra.shatteredpixeldungeon.items.Item)com.watabou.utils.Reflection.newInstance(c)).random();
			default:
				return null;
		}
	}

	public Tilemap create(){
		Tilemap visual = super.create();

		// The map is one cell wide holding just the frame for this shelf's orientation and stock
		// state.
		visual.map(new int[]{frameIndex()}, 1);

		return visual;
	}

	@Override
	public boolean onTileInteract( Hero hero, int tile ) {

		// Only this shelf's own cell is handled; any other tile returns false.
		if (tile == cell) {
			// A distance of 1 or less means the hero is adjacent or on the cell, so the window
			// opens at once on the render thread.
			if (Dungeon.level.distance(tile, hero.pos) <= 1) {
				Game.runOnRenderThread(new Callback() {
					@Override
					public void call() {
						// The stocked window gets this shelf so it can work with its item lists.
						if (stocked)
							GameScene.show(new WndStockedShelf(Shelf.this));
						else
							GameScene.show(new WndShelf());
					}
				});
			} else {
				// When too far away, the interaction is stored as the hero's current action
				// instead of opening the window.
				hero.curAction = new HeroAction.InteractTile(tile);
			}

			return true;
		}

		return false;


	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		cell = bundle.getInt(CELL);
		stocked = bundle.getBoolean(STOCKED);
		// The texture is not bundled, so it is reset on every restore.
		texture = TexturePath;

		Collection<Bundlable> list = bundle.getCollection("items");
		items = new ArrayList<>();
		// Each stored entry is cast to Item; a missing collection leaves the shelf empty.
		if (list != null) for (Bundlable b : list) items.add((Item)b);

		itemsX = new ArrayList<>();
		int[] xArr = bundle.getIntArray("itemsX");
		if (xArr != null) for (int val : xArr) itemsX.add(val);

		itemsBoard = new ArrayList<>();
		int[] boardArr = bundle.getIntArray("itemsBoard");
		if (boardArr != null) for (int val : boardArr) itemsBoard.add(val);

		// If the saved array sizes are out of sync, regenerate sensible values
		if (itemsX.size() != items.size() || itemsBoard.size() != items.size()) {
			// Items are kept and only the layout is rebuilt, with boards 0,1,2,0… by index and
			// fresh random offsets.
			itemsX.clear();
			itemsBoard.clear();
			for (int i = 0; i < items.size(); i++) {
				itemsBoard.add(i % 3);
				itemsX.add(20 + Random.Int(180));
			}
		}
	}

	public void storeInBundle(Bundle bundle){
		super.storeInBundle(bundle);
		bundle.put( CELL , cell );
		bundle.put( STOCKED , stocked);

		// Items go in as a bundlable collection, while the Integer lists are copied into int
		// arrays for storage.
		bundle.put( "items" , items );

		int[] xArr = new int[itemsX.size()];
		for (int i = 0; i < itemsX.size(); i++) xArr[i] = itemsX.get(i);
		bundle.put("itemsX", xArr);

		int[] boardArr = new int[itemsBoard.size()];
		for (int i = 0; i < itemsBoard.size(); i++) boardArr[i] = itemsBoard.get(i);
		bundle.put("itemsBoard", boardArr);
	}

	/** Returns which frame sheet to use based on adjacent walls.
	 *  0 = wall above, 2 = wall left, 4 = wall right, 6 = wall below, 0 = fallback.
	 */
	private int orientation() {
		if (Dungeon.level == null) return 0;
		int w = Dungeon.level.width();
		int[] map = Dungeon.level.map;
		// Checks run top, left, right, bottom, and the first wall found wins. The column guards
		// stop a left or right check from wrapping onto the neighbouring row. `wallAt`'s range
		// check covers cells above the first row or below the last.
		if (wallAt(map, cell - w))   return 0; // top
		if (cell % w > 0      && wallAt(map, cell - 1)) return 2; // left
		if (cell % w < w - 1  && wallAt(map, cell + 1)) return 4; // right
		if (wallAt(map, cell + w))   return 6; // bottom
		return 0; // fallback
	}

	private static boolean wallAt(int[] map, int c) {
		// Out-of-range indices count as no wall rather than reading past the map.
		return c >= 0 && c < map.length && DungeonTileSheet.wallStitcheable(map[c]);
	}

	/** Returns the frame for the given orientation index and stocked state.
	 *  Frames: 0=top-stocked, 1=top-unstocked, 2=left-stocked, 3=left-unstocked,
	 *          4=right-stocked, 5=right-unstocked, 6=bottom-stocked, 7=bottom-unstocked. */
	private int frameIndex() {
		// Adds 1 for unstocked, e.g. a wall on the left of an unstocked shelf gives 2 + 1 = 3.
		return orientation() + (stocked ? 0 : 1);
	}

	public void updateVisual(){
		Game.runOnRenderThread(new Callback() {
			@Override
			public void call() {
				// `vis` is null until `create` has run, so the remap is skipped then; call this
				// after changing `stocked` to refresh the frame.
				if (vis != null) vis.map(new int[]{frameIndex()}, 1);
			}
		});
	}
}
