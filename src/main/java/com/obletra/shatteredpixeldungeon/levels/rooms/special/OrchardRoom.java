/*
 * Paints a locked orchard around one central tree, in either a wide variant (empty floor with
 * scattered grass and a shadow tile) or a narrow one (grass floor seeded with Foliage). The wide
 * flag is chosen at construction and drives the size limits. setSizeWithLimit can clear it before
 * painting, it picks the paint layout, and it is saved in the bundle so a reloaded room keeps it.
 * paint locks the entrance, lays the floor, marks the trunk cells, adds the tree tile and then
 * tries to drop one bonus fruit.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.special;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Foliage;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeFeature;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeShadow;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.TreeType;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class OrchardRoom extends SpecialRoom {

	public boolean wide = false;

	public OrchardRoom(){
		this(Random.Int(10) == 0); //1 in 10 chance for the room to be wide
	}

	public OrchardRoom( boolean wide ){
		this.wide = wide;
	}

	@Override
	public int minWidth() {
		return wide ? 8 : 5;
	}

	@Override
	public int maxWidth() {
		return wide ? 10 : 7;
	}

	@Override
	public int minHeight() {
		return 5;
	}

	@Override
	public int maxHeight() {
		return wide ? 6 : 7;
	}

	@Override
	public boolean setSizeWithLimit(int w, int h) {
		if (wide && w < 8){
			//too narrow for the wide layout, fall back to the normal one
			wide = false;
		}
		return super.setSizeWithLimit(w, h);
	}

	@Override
	public void paint(Level level) {

		Painter.fill( level, this, Terrain.WALL );

		Room.Door entrance = entrance();

		if (entrance != null){
			entrance.set( Room.Door.Type.LOCKED );
			level.addItemToSpawn( new IronKey(Dungeon.depth) );
		}

		if (wide){
			//If wide, empty floor with scattered grass
			Painter.fill( level, this, 1, Terrain.EMPTY );

			for (int i = top + 1; i < bottom; i++) {
				for (int j = left + 1; j < right; j++) {
					// Each interior cell independently turns to grass with probability 0.22.
					if (Random.Float() < 0.22f){
						level.map[j + i*level.width()] = Terrain.GRASS;
					}
				}
			}

			if (entrance != null){
				Painter.drawInside(level, this, entrance, 1, Terrain.EMPTY);
			}
			
		} else {
			//If narrow, grass floor seeded with Foliage
			Painter.fill( level, this, 1, Terrain.GRASS );

			if (width() >= 6 && height() >= 6) {
				//ring of high grass around a grass center
				Painter.fill(level, this, 1, Terrain.HIGH_GRASS);
				Painter.fill(level, this, 2, Terrain.GRASS);
			}

			if (entrance != null){
				Painter.drawInside(level, this, entrance, 1, Terrain.GRASS);
			}

			// An existing Foliage blob on the level is reused and extended rather than replaced;
			// it is put back after seeding in case it was newly created.
			Foliage light = (Foliage) level.blobs.get(Foliage.class);
			if (light == null) {
				light = new Foliage();
			}
			for (int i = top + 1; i < bottom; i++) {
				for (int j = left + 1; j < right; j++) {
					light.seed(level, j + level.width() * i, 1);
				}
			}
			level.blobs.put(Foliage.class, light);
		}
		
		TreeType treeType = Random.element(TreeType.values());
		// Example with left 0 and right 6: cx is 3, so a two-wide trunk covers columns 3 and 4
		// when the entrance is on the left wall and columns 2 and 3 when it is on the right.
		// Otherwise it also covers 2 and 3, since column 2 is inside the walls.
		int cx = (left + right) / 2;
		int cy = (top + bottom) / 2;
		int rootX = cx;
		int rootY = cy;
		if (treeType.width == 2) {
			if (entrance != null && entrance.x == left) {
				rootX = cx;
			} else if (entrance != null && entrance.x == right) {
				rootX = cx - 1;
			} else {
				rootX = cx - 1 >= left + 1 ? cx - 1 : cx;
			}
		}

		//mark the trunk cells with the custom tree terrain
		int rootCell = rootX + rootY * level.width();
		// Trunk cells run rightward from rootCell along row rootY, and 101 is the value the
		// fruit-drop loop later avoids.
		for (int dx = 0; dx < treeType.width; dx++) {
			int cell = rootCell + dx;
			level.map[cell] = 101;
		}

		if (wide) {
			// The shadow is centered horizontally on the trunk and one row below it; for example,
			// rootX 4 with a two-wide tree gives 5.0.
			float treeCX = rootX + treeType.width / 2f;
			float treeCY = rootY + 1f;
			TreeShadow shadow = new TreeShadow(left, top, width(), height(), treeCX, treeCY, treeType.width, 2.5f);
			level.customTiles.add(shadow);
			// The tile is added to the running scene only when a scene exists and this level is
			// the current one.
			if (GameScene.scene != null && Dungeon.level == level) {
				GameScene.add(shadow, false);
			}
		}

		TreeFeature tree = new TreeFeature(treeType, rootCell, level.width());
		tree.hasFruit = true;
		// Records the floor the trunk cells replaced, matching the floor laid for this layout.
		tree.originalTerrain = wide ? Terrain.EMPTY : Terrain.GRASS;
		level.customTiles.add(tree);
		if (GameScene.scene != null && Dungeon.level == level) {
			GameScene.add(tree, false);
		}

		Item bonusFruit = treeType.createFruit();
		if (bonusFruit != null) {
			// Up to 30 random cells are tried to avoid trunk cells and existing heaps; if the last
			// try still hits one, the fruit is not dropped at all.
			int attempts = 0;
			int dropPos;
			do {
				dropPos = level.pointToCell(random());
				attempts++;
			} while ((level.map[dropPos] == 101 || level.heaps.get(dropPos) != null) && attempts < 30);
			if (level.map[dropPos] != 101 && level.heaps.get(dropPos) == null) {
				level.drop(bonusFruit, dropPos);
			}
		}
	}
	
	private static final String WIDE = "wide";
	
	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle(bundle);
		bundle.put( WIDE, wide );
	}
	
	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle(bundle);
		
		// Bundles without the key leave the value set at construction.
		if (bundle.contains(WIDE)) wide = bundle.getBoolean(WIDE);
	}
}
