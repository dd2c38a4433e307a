/*
 * Deals damage each turn to every character standing in a cell this gas covers, after the base
 * blob update has run. The damage grows with dungeon depth, and characters whose sprite is visible
 * also get a splash and a particle burst. It reports a light element and a pierce damage type
 * through the Elements and DamageType interfaces. As a Hero.Doom, a hero death it causes counts as
 * a gas death and ends the run with this gas as the cause. The static seed helpers hand this class
 * to Blob.seed.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.effects.particles.CrystalStormParticle;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class CrystalStormGas extends Blob implements Hero.Doom, Elements, DamageType {

    @Override
    public String getElement() {
        return "LIGHT_ELEMENT";
    }

    @Override
    public String getDamageType() {
        return "PIERCE_TYPE";
    }

    @Override
    protected void evolve() {
        super.evolve();

        // Integer division by 5 with a floor of 1. For example, depth 3 gives 1, depth 14 gives 2
        // and depth 25 gives 5.
        int damage = Math.max(1, Dungeon.depth / 5);

        // The area bounds are half-open, so x runs from left to right-1 and y from top to
        // bottom-1, and each (x, y) maps to the flat index x + y*width.
        for (int i = area.left; i < area.right; i++) {
            for (int j = area.top; j < area.bottom; j++) {
                int cell = i + j * Dungeon.level.width();
                if (cur[cell] > 0) {
                    Char ch = Actor.findChar(cell);
                    // A character is skipped when it is immune to this exact class, which is taken
                    // from getClass().
                    if (ch != null && !ch.isImmune(getClass())) {
                        ch.damage(damage, this);
                        // The visual effects are only shown when the character has a sprite and it
                        // is visible. The damage itself is dealt either way.
                        if (ch.sprite != null && ((CharSprite) ch.sprite).visible) {
                            Splash.at(ch.sprite.center(), 0x99EEFF, 4);
                            CellEmitter.center(cell).burst(CrystalStormParticle.BURST_FACTORY, 4);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void use(BlobEmitter emitter) {
        super.use(emitter);
        emitter.pour(CrystalStormParticle.FACTORY, 0.22f);
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }

    @Override
    public void onDeath() {
        // Validates the gas-death badge, then fails the run with this gas as the cause and logs
        // the localized death message.
        Badges.validateDeathFromGas();

        Dungeon.fail( this );
        GLog.n( Messages.get(this, "ondeath") );
    }

    public static CrystalStormGas seed(int cell, int amount) {
        return Blob.seed(cell, amount, CrystalStormGas.class);
    }

    /**
     * Works like the other seed, but targets the given level instead of the default one.
     */
    public static CrystalStormGas seed(int cell, int amount, Level level) {
        return Blob.seed(cell, amount, CrystalStormGas.class, level);
    }
}
