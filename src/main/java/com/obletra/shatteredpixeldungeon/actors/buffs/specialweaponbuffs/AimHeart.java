/*
 * A rapier skill that counts stacks and, at 5 or more, lets the hero strike a chosen enemy that
 * cannot be missed. doAction opens a cell selector. onSelect requires a char within the reach of
 * the equipped rapier, then hands off to doAimHeartAttack. That method plays the strike through
 * AimHeartFx or the plain attack animation. The finish callback spends the attack delay, resets
 * stacks to 0 and refreshes the weapon buff UI. Stacks persist through the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.AimHeartFx;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.RapierType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

public class AimHeart extends SpecialWeaponBuffs {
    
    /**
     * Public so other code can add stacks; 5 or more marks the skill as ready and displays as MAX.
     */
    public int stacks = 0;
    
    @Override
    public boolean act() {
        return super.act();
    }
    
    /**
     * 获取当前装备的细剑（优先主手）
     */
    private Weapon getEquippedRapier() {
        if (Dungeon.hero == null) return null;
        
        // The main hand is checked first, so a rapier there decides reach even if the second
        // weapon is also a rapier.
        if (Dungeon.hero.belongings.weapon instanceof Weapon) {
            Weapon w = (Weapon) Dungeon.hero.belongings.weapon;
            if (w instanceof MeleeWeapon && ((MeleeWeapon) w).hasWeaponType(RapierType.class)) {
                return w;
            }
        }
        if (Dungeon.hero.belongings.secondWep instanceof Weapon) {
            Weapon w = (Weapon) Dungeon.hero.belongings.secondWep;
            if (w instanceof MeleeWeapon && ((MeleeWeapon) w).hasWeaponType(RapierType.class)) {
                return w;
            }
        }
        return null;
    }

    @Override
    public void doAction() {
        if (stacks >= 5) {
            GameScene.selectCell(new CellSelector.Listener() {
                @Override
                public void onSelect(Integer target) {
                    // Cancelling (null) or picking the hero's own cell does nothing and shows no
                    // message.
                    if (target != null && target != Dungeon.hero.pos) {
                        Char enemy = Actor.findChar(target);
                        if (enemy != null) {
                            Weapon wep = getEquippedRapier();
                            // With no rapier equipped, reach falls back to 1; doAimHeartAttack
                            // then looks the rapier up again and returns without acting if none is
                            // found.
                            int reach = (wep != null) ? wep.reachFactor(Dungeon.hero) : 1;
                            
                            if (Dungeon.level.distance(Dungeon.hero.pos, target) <= reach) {
                                doAimHeartAttack(enemy);
                            } else {
                                GLog.w(Messages.get(SpecialWeaponBuffs.class, "out_of_range"));
                            }
                        } else {
                            GLog.w(Messages.get(AimHeart.class, "need_enemy"));
                        }
                    }
                }
                
                @Override
                public String prompt() {
                    return Messages.get(AimHeart.class, "prompt");
                }
            });
        } else {
            GLog.w(Messages.get(AimHeart.class, "not_ready"));
        }
    }
    
    private void doAimHeartAttack(Char enemy) {
        Weapon wep = getEquippedRapier();
        if (wep == null) return;
        
        // busy() holds the hero while the strike plays. The turn ends only when finish calls
        // spendAndNext.
        Dungeon.hero.busy();
        if (Dungeon.hero.sprite != null) {
            Dungeon.hero.sprite.showStatus(0x00FF00, Messages.get(this, "status"));
        }
        
        final Hero hero = Dungeon.hero;
        
        Callback strike = () -> {
            // The strike uses a 1.6 multiplier and INFINITE_ACCURACY.
            hero.attack(enemy, 1.6f, 0f, Char.INFINITE_ACCURACY);
        };
        
        Callback finish = () -> {
            hero.spendAndNext(hero.attackDelay());
            // Stacks reset only here, after the strike, so a rejected target or a missing rapier
            // leaves them intact.
            stacks = 0;
            updateWeaponBuffUI();
        };
        
        // The special effect plays only when both sprites exist and the enemy's sprite is visible.
        // Otherwise the ordinary attack animation calls strike and then finish, in that order.
        if (hero.sprite != null && enemy.sprite != null && ((CharSprite)enemy.sprite).visible) {
            new AimHeartFx(hero, enemy, strike, finish).play();
        } else {
            hero.sprite.attack(enemy.pos, () -> {
                strike.call();
                finish.call();
            });
        }
    }
    
    @Override
    public int icon() {
        return BuffIndicator.NONE;
    }
    
    @Override
    public String actionName() {
        
        return Messages.get(this, "action_name");
    }
    
    @Override
    public String getOverlayText() {
        // Any count of 5 or more shows MAX.
        return (stacks >= 5) ? "MAX" : String.valueOf(stacks);
    }
    
    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("stacks", stacks);
    }
    
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        stacks = bundle.getInt("stacks");
    }
}
