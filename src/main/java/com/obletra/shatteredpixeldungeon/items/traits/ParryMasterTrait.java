/*
 * Lets the hero fully parry a hit from an adjacent, living attacker when the damage does not
 * exceed a summed defense total, and reflects half of it back. The total adds the armor's DRMax
 * and the inner armor's maxDR. It also adds the weapon's defenseFactor unless the hero is fighting
 * unarmed. Each parry applies a 10-turn ParryCooldown, which blocks further parries until it
 * expires.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfForce;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

public class ParryMasterTrait extends Trait implements CombatHook {

    /**
     * Cooldown buff whose icon fade tracks the remaining duration out of 10 turns. With 4 turns
     * left it returns (10 - 4) / 10 = 0.6, and it is clamped at 0 if more than 10 remain.
     */
    public static class ParryCooldown extends FlavourBuff {

        {
            type = buffType.NEUTRAL;
        }

        @Override
        public int icon() {
            return 7;
        }

        @Override
        public void tintIcon(Image icon) {
            NewBuffsSpriteSheet.applyIcon(icon, 44);
        }

        @Override
        public float iconFadePercent() {
            return Math.max(0, (10f - visualcooldown()) / 10f);
        }
    }

    @Override
    public int icon() {
        return 8;
    }

    @Override
    public int onHeroDefend(Hero hero, Char attacker, int damage) {
        // Non-positive damage, missing or dead attackers, non-adjacent attackers and an active
        // cooldown all let the damage through unchanged.
        if (damage <= 0 || attacker == null || !attacker.isAlive()) return damage;
        if (!Dungeon.level.adjacent(attacker.pos, hero.pos)) return damage;
        if (hero.buff(ParryCooldown.class) != null) return damage;

        int maxDR = 0;
        if (hero.belongings != null) {
            if (hero.belongings.armor() != null) {
                maxDR += hero.belongings.armor().DRMax();
            }
            if (hero.belongings.innerArmor() != null) {
                maxDR += hero.belongings.innerArmor().maxDR;
            }
            if (hero.belongings.weapon() != null && !RingOfForce.fightingUnarmed(hero)) {
                maxDR += hero.belongings.weapon().defenseFactor(hero);
            }
        }
        // Only hits at or below the total are parried. For example, armor 6 plus inner armor 2
        // plus weapon 3 gives 11, so 11 damage is parried but 12 is taken in full.
        if (damage > maxDR) return damage;

        if (hero.sprite != null) {
            pop(hero);
            Sample.INSTANCE.play("sounds/hit_parry.mp3");
        }
        Buff.affect(hero, ParryCooldown.class, 10f);

        // Half the parried damage, rounded. A 1-damage hit gives 0.5, which rounds up to 1.
        int reflectDmg = Math.round(damage * 0.50f);
        if (reflectDmg > 0) {
            attacker.damage(reflectDmg, hero);
        }

        // Returning 0 cancels the whole hit on the hero.
        return 0;
    }
}
