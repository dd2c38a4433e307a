/*
 * After a wand cast, grants a three-turn buff that doubles the action time scale of the hero's
 * next melee attack, then removes itself. The buff starts unarmed at the cast and arms on the
 * hero's next act, so the casting action itself cannot use it up. modifyActionTimeScale spends it
 * on the first attack whose weapon is not a MissileWeapon, and the armed flag is saved with the
 * buff.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

public class InstantSpellbladeTrait extends Trait implements WandHook {
	
	@Override
	public int icon() { return 28; }
	
	@Override
	public void onWandCast(Hero hero, Wand wand) {
        if (!isActive() || hero == null) return;
		// 持续 3 回合，仅在这 3 回合内的“第一次攻击行动”触发
                InstantSpellbladeBuff buff = Buff.prolong(hero, InstantSpellbladeBuff.class, 3f);
                // Reset on every cast, including when prolong returns a buff that already exists,
                // so a cast during the buff disarms it until the hero acts again.
                buff.armed = false;
                if (hero.sprite != null) Trait.pop(hero, InstantSpellbladeTrait.class);
	}

	public static class InstantSpellbladeBuff extends FlavourBuff implements MovementHook, WorldAndDropHook {

        @Override
        public int icon() { return 17; }

        @Override
        public void tintIcon(Image icon) { NewBuffsSpriteSheet.applyIcon(icon, 42); }

        public boolean armed = false; // 施法之后英雄的下一次行动起为 true

        @Override
        public void onHeroAct(Hero hero) {
            // Only the buff's own target arms it; calls for any other hero are ignored.
            if (hero == target) {
                armed = true;
            }
        }

        @Override
        public float modifyActionTimeScale(Char character, float timeScale) {
            // timeScale is returned unchanged unless all of these hold: this is the armed target,
            // it is a Hero, it is performing an attack, and it is not using a missile weapon.
            // Example: armed and attacking with a sword, a scale of 1 becomes 2 and the buff is
            // gone.
            if (character != target || !armed || !(character instanceof Hero)) return timeScale;
            Hero hero = (Hero) character;
            if (!(hero.curAction instanceof HeroAction.Attack)) return timeScale;
            // 远程 MissileWeapon 不触发
            if (hero.belongings != null && hero.belongings.attackingWeapon() instanceof MissileWeapon) {
                return timeScale;
            }

            // 消耗效果并给予加速一次
            if (hero.sprite != null) Trait.pop(hero, InstantSpellbladeTrait.class);
            Sample.INSTANCE.play("sounds/hit_slash.mp3");
            // Detaching before returning limits the bonus to this one action.
            detach();
            return timeScale * 2f;
        }

        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            bundle.put("armed", armed);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            armed = bundle.getBoolean("armed");
        }
    }
}
