/*
 * Paints a small locked room whose loot is mostly firearms. paint walls the room, floors the
 * interior, locks the entrance door and queues an iron key for this depth. It then dots the top
 * wall with decorations, sets a pedestal at the center and marks interior corners that are not
 * beside the door as shelves. Loot follows depth: the depth picks a row of tier weights, the tier
 * picks a gun class, and that gun lands on the center. A possible second gun, a bullet stack and
 * one to three modules go to free interior cells found by getAvailableLootCell.
 */
package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.ChapuRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.DoubleDiceGun;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HenryRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HuntingRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.LightSMG;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Revolver;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.SniperRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.WeissRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.BasicBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Choke;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.LongBarrel;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Silencer;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.ErgonomicGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.HeavyGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.RibbonGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines.ExtendedMag;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.AmmoPouch;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.BalancedStock;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.HeavyStock;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.Pad;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.AuxiliarySight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.MediumSight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.OpticalSight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.ChromaDice;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.LaserSight;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.watabou.utils.GameMath;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class BunkerRoom extends SpecialRoom {
    
    /**
     * Outer sizes include the walls, so the interior is 3 to 5 cells wide and 3 to 4 tall.
     */
    @Override
    public int minWidth() {
        return 5;
    }
    
    @Override
    public int maxWidth() {
        return 7;
    }
    
    @Override
    public int minHeight() {
        return 5;
    }
    
    @Override
    public int maxHeight() {
        return 6;
    }
    
    @Override
    public void paint(Level level) {
        // Base Walls
        Painter.fill(level, this, Terrain.WALL);
        // Inset 1 leaves the outer ring as wall and fills the rest with EMPTY_SP, the terrain
        // getAvailableLootCell later looks for.
        Painter.fill(level, this, 1, Terrain.EMPTY_SP);
        
        // Locked Iron Door
        Room.Door door = entrance();
        if (door != null) {
            door.set(Room.Door.Type.LOCKED);
        }
        // The key is added to the level's spawn list whether or not an entrance door was found.
        level.addItemToSpawn(new IronKey(Dungeon.depth));
        
        // Lamps
        for (int x = left + 1; x < right; x++) {
            // Walks the top wall between its corners and skips the door cell when the door sits on
            // that wall; each other cell gets decoration with 1 in 3 odds.
            if (top == door.y && x == door.x) continue;
            if (Random.Int(3) == 0) {
                Painter.set(level, x, top, Terrain.WALL_DECO);
            }
        }
        
        // Center Safe
        Point c = center();
        // The center cell receives the main gun and is excluded from the free-cell search.
        int centerCell = level.pointToCell(c);
        Painter.set(level, c, Terrain.PEDESTAL);
        
        // Wall Shelves
        ArrayList<Point> shelfCandidates = new ArrayList<>();
        // Candidates are the four interior corners: with left 0, right 4, top 0 and bottom 4 they
        // are (1,1), (3,1), (1,3) and (3,3).
        shelfCandidates.add(new Point(left + 1, top + 1));
        shelfCandidates.add(new Point(right - 1, top + 1));
        shelfCandidates.add(new Point(left + 1, bottom - 1));
        shelfCandidates.add(new Point(right - 1, bottom - 1));
        
        ArrayList<Integer> validShelfCells = new ArrayList<>();
        for (Point p : shelfCandidates) {
            // Skips the center and any corner within one tile of the door on both axes; for
            // example, a door at (2,0) rules out (1,1) and (3,1).
            if (p.equals(c)) continue;
            if (isAdjacentToDoor(p, door)) continue;
            
            // shelf terrain
            Painter.set(level, p, 99);
            validShelfCells.add(level.pointToCell(p));
        }
        
        // Loot System
        Class<?>[][] gunTiers = new Class[][]{
            {},
            {Revolver.class, LightSMG.class},
            {HenryRifle.class, HuntingRifle.class, DoubleDiceGun.class},
            {ChapuRifle.class},
            {SniperRifle.class, WeissRifle.class}
        };
        
        // Rows are indexed by floorSet and columns by gun tier, and each row sums to 100; column 0
        // is 0 in every row, matching the empty tier-0 list.
        float[][] floorSetTierProbs = new float[][]{
            new float[]{0,  75, 20, 4,  1},
            new float[]{0,  25, 50, 20, 5},
            new float[]{0,  0,  40, 50, 10},
            new float[]{0,  0,  20, 40, 40},
            new float[]{0,  0,  0,  20, 80}
        };
        
        Class[] moduleClasses = new Class[]{
            Choke.class, LongBarrel.class, Silencer.class,
            ErgonomicGrip.class, HeavyGrip.class, RibbonGrip.class,
            ExtendedMag.class, AmmoPouch.class, BalancedStock.class, HeavyStock.class, Pad.class,
            AuxiliarySight.class, MediumSight.class, OpticalSight.class,
            LaserSight.class, ChromaDice.class
        };
        
        // --- Center Safe Loot: Main firearm ---
        int floorSet = (int) GameMath.gate(0, Dungeon.depth / 5, floorSetTierProbs.length - 1);
        try {
            // floorSet is depth / 5 clamped to 0..4: depth 12 gives row 2, so tier 2 at 40%, tier
            // 3 at 50% and tier 4 at 10%.
            int selectedTier = Random.chances(floorSetTierProbs[floorSet]);
            // Maps a 0 result to tier 1 so the empty tier-0 list is never indexed.
            if (selectedTier == 0) selectedTier = 1;
            Class<?>[] availableGuns = gunTiers[selectedTier];
            Class<?> selectedGunClass = availableGuns[Random.Int(availableGuns.length)];
            // Class.newInstance needs a public no-argument constructor; any failure is caught
            // below and loses only this gun, while the rest of the loot still spawns.
            Item mainGun = (Item) selectedGunClass.newInstance();
            
            // The item returned by random() is what lands on the pedestal cell.
            level.drop(mainGun.random(), centerCell);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // --- Extra Loot: 1/3 chance to spawn an additional random gun ---
        if (Random.Int(3) == 0) {
            try {
                int selectedTier = Random.chances(floorSetTierProbs[floorSet]);
                if (selectedTier == 0) selectedTier = 1;
                Class<?>[] availableGuns = gunTiers[selectedTier];
                Class<?> selectedGunClass = availableGuns[Random.Int(availableGuns.length)];
                Item subGun = (Item) selectedGunClass.newInstance();
                
                level.drop(subGun.random(), getAvailableLootCell(level, centerCell));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        try {
            Item bullet = new BasicBullet();
            // Stack size between 30 and 200.
            bullet.quantity(Random.NormalIntRange(30, 200));
            level.drop(bullet, getAvailableLootCell(level, centerCell));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // One to three modules, each class picked independently, so the same module can appear
        // more than once.
        int numModules = Random.NormalIntRange(1, 3);
        for (int i = 0; i < numModules; i++) {
            try {
                Class<?> selectedModuleClass = moduleClasses[Random.Int(moduleClasses.length)];
                Item module = (Item) selectedModuleClass.newInstance();
                
                level.drop(module, getAvailableLootCell(level, centerCell)); 
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private boolean isAdjacentToDoor(Point p, Room.Door door) {
        if (door == null) return false;
        return Math.abs(p.x - door.x) <= 1 && Math.abs(p.y - door.y) <= 1;
    }
    
    /**
     * Collects interior cells that still hold EMPTY_SP, have no heap and are not excludeCell; each
     * drop adds a heap, so successive calls spread loot over distinct cells while any remain.
     */
    private int getAvailableLootCell(Level level, int excludeCell) {
        ArrayList<Integer> validCells = new ArrayList<>();
        
        for (int x = left + 1; x < right; x++) {
            for (int y = top + 1; y < bottom; y++) {
                int cell = y * level.width() + x;
                if (cell == excludeCell) continue;
                if (level.map[cell] == Terrain.EMPTY_SP && level.heaps.get(cell) == null) {
                    validCells.add(cell);
                }
            }
        }
        
        if (!validCells.isEmpty()) {
            return validCells.get(Random.Int(validCells.size()));
        } else {
            // When no such cell is left, falls back to any interior cell, which may already hold
            // loot or be the center.
            return randomWalkableCell(level);
        }
    }
    
    private int randomWalkableCell(Level level) {
        // x covers width() - 2 values starting at left + 1, and y covers height() - 2 values
        // starting at top + 1; the pair is turned into a flat index with the level width.
        int rx = left + 1 + Random.Int(width() - 2);
        int ry = top + 1 + Random.Int(height() - 2);
        return ry * level.width() + rx;
    }
}
