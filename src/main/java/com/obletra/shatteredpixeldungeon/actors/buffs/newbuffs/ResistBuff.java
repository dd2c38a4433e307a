/*
 * A positive buff that holds charges, each of which cancels one incoming negative buff on its own
 * target. Through the WorldAndDropHook callbacks onBuffAdd and onBuffAffect, it filters debuffs
 * with shouldBlock and spends a charge in block. block shows status text, particles, a sound and a
 * log line, returns true to report the debuff as resisted, and detaches the buff when charges run
 * out. intensity is set equal to stacks after every change and is saved as a fallback. The buff
 * has no timed behaviour.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.AllyBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.LostInventory;
import com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

public class ResistBuff extends Buff implements WorldAndDropHook {

    {
        type = buffType.POSITIVE;
        announced = true;
    }

    /**
     * Starts at 1, so a freshly applied buff holds one charge.
     */
    public int stacks = 1;
    // Mirrors stacks; also read as a fallback when restoring.
    public int intensity = stacks;

    private static final String STACKS = "stacks";
    private static final String INTENSITY = "intensity";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(STACKS, stacks);
        bundle.put(INTENSITY, intensity);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Restore tries stacks, then intensity, then 1, so a save holding 0 in both still comes
        // back with one charge.
        stacks = bundle.getInt(STACKS);
        if (stacks <= 0) {
            stacks = bundle.getInt(INTENSITY);
        }
        if (stacks <= 0) {
            stacks = 1;
        }
        intensity = stacks;
    }

    @Override
    public boolean act() {
        // Takes the buff out of the turn schedule; charges change only through the hooks and the
        // stack methods.
        diactivate();
        return true;
    }

    @Override
    public void stack() {
        // 再次获得时增加一层 / Each reapplication adds one stack
        stacks++;
        intensity = stacks;
        BuffIndicator.refreshHero();
    }

    public void setStacks(int count) {
        // Counts below zero clamp to 0, and reaching 0 removes the buff.
        stacks = Math.max(0, count);
        intensity = stacks;
        if (stacks <= 0) {
            detach();
        }
        BuffIndicator.refreshHero();
    }

    public void addStacks(int count) {
        // A negative count removes charges through the same clamp.
        setStacks(stacks + count);
    }

    /**
     * Only negative buffs are blocked; AllyBuff and LostInventory are let through even though they
     * count as negative.
     */
    public boolean shouldBlock(Buff buff) {
        if (stacks <= 0) return false;
        if (buff == null) return false;
        if (buff.type != Buff.buffType.NEGATIVE) return false;
        if (buff instanceof AllyBuff) return false;
        if (buff instanceof LostInventory) return false;
        return true;
    }

    @Override
    public boolean onBuffAdd(Char target, Buff buff) {
        // The hooks can be called for any character, so buffs aimed at another target are ignored.
        if (target != this.target) return false;
        if (!shouldBlock(buff)) return false;

        return block(buff);
    }

    @Override
    public boolean onBuffAffect(Char target, Buff existingBuff) {
        if (target != this.target) return false;
        if (!shouldBlock(existingBuff)) return false;

        return block(existingBuff);
    }

    public boolean block(Buff debuff) {
        // With no charges left, the buff removes itself and the debuff is not blocked.
        if (stacks <= 0) {
            detach();
            return false;
        }

        stacks--;
        intensity = stacks;

        if (target != null) {
            if (target.sprite != null) {
                target.sprite.showStatus(0x00FF00, Messages.get(this, "status_resist"));
                target.sprite.centerEmitter().burst(SparkParticle.FACTORY, 6);
            }

            Sample.INSTANCE.play("sounds/hit_parry.mp3");

            String debuffName = debuff != null ? debuff.name() : Messages.get(this, "default_debuff");
            // The hero's message reports the charges left after this block; for other characters,
            // a line is logged only when their cell is inside the hero's field of view, with
            // bounds checked first.
            if (target == Dungeon.hero) {
                GLog.p(Messages.get(this, "resisted_hero", debuffName, stacks));
            } else if (Dungeon.level != null
                    && Dungeon.level.heroFOV != null
                    && target.pos >= 0
                    && target.pos < Dungeon.level.heroFOV.length
                    && Dungeon.level.heroFOV[target.pos]) {
                GLog.i(Messages.get(this, "resisted_mob", target.name(), debuffName));
            }
        }

        // A block that spends the last charge removes the buff.
        if (stacks <= 0) {
            detach();
        }
        BuffIndicator.refreshHero();
        return true; // 该 debuff 被抵抗 / Debuff resisted
    }

    public static ResistBuff gain(Char target, int count) {
        ResistBuff resist = Buff.affect(target, ResistBuff.class);
        // A new buff already holds one charge, so only count - 1 are added. Example: gain(target,
        // 3) on a clean target gives 1 + 2 = 3. A count of 1 or less adds nothing beyond what
        // affect gives.
        if (resist != null && count > 1) {
            resist.addStacks(count - 1);
        }
        return resist;
    }

    @Override
    public int icon() {
        return 20;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/newbuffs.png");
        icon.frame(NewBuffsSpriteSheet.getFilm().get(8));
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(0.4375f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        // At zero charges the icon shows no number.
        return (stacks > 0) ? String.valueOf(stacks) : "";
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", stacks);
    }
}
