/*
 * Tracks wetness as up to three layers sharing one 20-turn timer. Attaching or adding a layer
 * removes any Dry buff and spends layers to shorten or end Burning, seeding steam at the
 * character's cell. Standing in water without flying keeps the timer full; elsewhere each expiry
 * removes one layer until the buff detaches. Temperature checks for its presence to strengthen
 * rain cooling, and accuracyFactor() gives a per-layer accuracy multiplier.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

/**
 * Wetness reduces accuracy and puts out burning, one layer per burning turn.
 * Stacks up to {@link #MAX_LAYERS} layers.
 */
public class Wet extends Buff {

    public static final int MAX_LAYERS = 3;
    public static final float DURATION_PER_LAYER = 20f;

    /**
     * A new buff starts with one layer and a full timer; left times only the current top layer,
     * not all layers together.
     */
    public int layers = 1;
    public float left = DURATION_PER_LAYER;

    private static final String LAYERS = "wet_layers";
    private static final String LEFT   = "wet_left";

    {
        type = buffType.NEGATIVE;
        announced = false;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(LAYERS, layers);
        bundle.put(LEFT, left);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        layers = bundle.getInt(LAYERS);
        left   = bundle.getFloat(LEFT);

        // Keeps a restored count between one and MAX_LAYERS, so the buff never loads with zero
        // layers.
        if (layers <= 0) layers = 1;
        if (layers > MAX_LAYERS) layers = MAX_LAYERS;
    }

    @Override
    public boolean attachTo(Char target) {
        // Mutually exclusive with Dry.
        Dry dry = target.buff(Dry.class);
        // Dry is removed before attaching so the two never coexist on one target.
        if (dry != null) dry.detach();

        boolean attached = super.attachTo(target);
        // Skipped while buffs are restored from a save, so loading a wet, burning character does
        // not spend layers or spawn steam again.
        if (attached && !Char.RESTORING_BUFFS) {
            Burning burning = target.buff(Burning.class);
            if (burning != null) {
                absorbBurning(burning);
            }
        }
        return attached;
    }

    public void addLayer() {
        // Mutually exclusive with Dry: if you get rained on, you're not "towel-dry" anymore.
        if (target != null) {
            Dry dry = target.buff(Dry.class);
            if (dry != null) dry.detach();
        }

        // At the cap the count stays at 3 but the timer still resets to a full 20 turns.
        if (layers < MAX_LAYERS) layers++;
        left = DURATION_PER_LAYER;

        if(target != null) {
            Burning burning = target.buff(Burning.class);
            if(burning != null)  {
                absorbBurning(burning);
            }
        }

    }

    public boolean absorbBurning(Burning burning) {
        if(burning == null || layers <= 0) return false;
        float burnTurns = burning.getLeft();
        // Each layer removes one burning turn and at least one layer is spent. Example: 2.4
        // burning turns with 3 layers consumes 3, leaves -0.6 so Burning detaches, seeds 105 steam
        // and 18 puffs, and Wet detaches; 5 turns with 2 layers cuts Burning to 3.
        int turnsNeeded = (int)Math.ceil(burnTurns);
        int consumed = Math.min(layers, Math.max(1, turnsNeeded));
        if(consumed <= 0) return false;

        layers -= consumed;

        float newLeft = burnTurns - (float)consumed;

        if(newLeft <= 0f) {
            burning.detach();
        } else {
            burning.setLeft(newLeft);
        }

        // Evaporation: steam blob plus particles
        int volume = 35 * consumed;
        if(target != null && Dungeon.level != null) {
            GameScene.add(Blob.seed(target.pos, volume, Steam.class));

            // Speck type 13: steam puffs
            CellEmitter.bottom(target.pos).burst(Speck.factory(13), 6 * consumed);

        }

        if( target instanceof Hero) {
            GLog.w(Messages.get(Wet.class, "evaporate", consumed));
        }

        // Running out of layers ends the buff; otherwise the remaining layers keep the current
        // timer.
        if(layers <= 0) detach();
        return true;
    }

    @Override
    public boolean act() {
        if (target == null || !target.isAlive()) {
            detach();
            return true;
        }

        // Hold the clock if actually in water
        if (Dungeon.level != null
                && Dungeon.level.water[target.pos]
                && !target.flying) {
            // Flying characters are excluded, so only those actually in water stay at 20 turns and
            // lose no layers.
            left = DURATION_PER_LAYER;
            spend(TICK);
            return true;
        }

        // Otherwise, count down and evaporate
        spend(TICK);
        left -= TICK;
        // Each layer gets its own full 20 turns, so three layers dry off 60 turns after leaving
        // water.
        if (left <= 0f) {
            layers--;
            if (layers <= 0) {
                detach();
            } else {
                left = DURATION_PER_LAYER;
            }
        }
        return true;
    }

    // ---- Accessors used by other Buffs ----

    public float accuracyFactor() {
        // Light penalty; multiplies into accuracy rolls.
        return 1f - 0.05f * layers;
    }

    // ---- UI ----

    @Override
    public int icon() {
        // Base frost icon, retinted below.
        return BuffIndicator.FROST;
    }

    @Override
    public void tintIcon(Image icon) {
        // Use the dedicated wet droplet icon for readability.
        NewBuffsSpriteSheet.applyIcon(icon, 22);
    }

    @Override
    public String iconTextDisplay() {
        return String.valueOf(layers);
    }

    @Override
    public String name() {
        return Messages.get(Wet.class, "name");
    }

    @Override
    public String desc() {
        // Matches accuracyFactor(): 5 percent per layer, so 3 layers show 15 and a factor of 0.85.
        int penalty = (int) (5 * layers);
        return Messages.get(Wet.class, "desc", layers, MAX_LAYERS, penalty);
    }
}
