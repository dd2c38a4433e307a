/*
 * A RainNewt variant tied to fire. It is immune to Fire and Burning, has fixed elemental
 * resistances, and uses 3 to 8 damage. It regenerates only while on fire or embers, and it
 * retreats toward the nearest cell that passes that same test. Its attack proc also sets its own
 * cell alight when it stands on grass.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.jungle.FireNewtSprite;
import com.watabou.utils.Random;

/** RainNewt with fire immunity; regenerates in and retreats toward fire. */
public class FireNewt extends RainNewt {
    @Override
    public String getElement() { return "FIRE_ELEMENT"; }

    {
        spriteClass = FireNewtSprite.class; HT = HP = 32; EXP = 7; maxLvl = 13; lootChance = 0.5f;
        properties.add(Property.FIERY); immunities.add(Fire.class); immunities.add(Burning.class);
        // These per-element values replace whatever the RainNewt initializer set for the same
        // elements.
        setElementalResistance("FIRE_ELEMENT", 1.0f);
        setElementalResistance("ICE_ELEMENT", -1.0f);
        setElementalResistance("ELECTRICITY_ELEMENT", 0.0f);
        setElementalResistance("LIGHT_ELEMENT", 0.2f);
        setElementalResistance("DARK_ELEMENT", -0.2f);
    }
    @Override public int damageRoll() { return Random.NormalIntRange(3, 8); }
    @Override protected boolean canRegen() {
        // Regenerates only while standing in fire or on embers.
        return Blob.volumeAt(pos, Fire.class) > 0 || Dungeon.level.map[pos] == Terrain.EMBERS;
    }
    @Override protected int retreatCell() {
        // The predicate is the same test canRegen uses, so a retreat heads for a cell where
        // regeneration works.
        return JungleMobs.nearestCell(pos, 12, c -> Blob.volumeAt(c, Fire.class) > 0 || Dungeon.level.map[c] == Terrain.EMBERS);
    }
    @Override public int attackProc( Char enemy, int damage ) {
        // The parent proc runs first, and its result is what gets returned.
        damage = super.attackProc(enemy, damage);
        int t = Dungeon.level.map[pos];
        // After the parent proc, it seeds fire of volume 3 on its own cell when standing on
        // GRASS, HIGH_GRASS or FURROWED_GRASS.
        if (t == Terrain.GRASS || t == Terrain.HIGH_GRASS || t == Terrain.FURROWED_GRASS) GameScene.add(Blob.seed(pos, 3, Fire.class));
        return damage;
    }
}
