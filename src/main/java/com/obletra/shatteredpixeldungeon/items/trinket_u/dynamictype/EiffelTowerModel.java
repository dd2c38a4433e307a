/*
 * Places a timed zone on a chosen visible cell by giving the hero an EiffelTowerBuff that records
 * the centre cell, duration, size and the current depth and branch, and by registering the same
 * zone with GameHooks. A new placement first detaches any existing tower buff, so the hero holds a
 * single zone. The 100-turn cooldown counter ticks down in onTrinketTurn, shows as status and is
 * saved in the bundle under "cooldown".
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.EiffelTowerBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

public class EiffelTowerModel extends DynamicTrinket {

    /**
     * The longest cooldown of these trinkets; it starts only after a valid cell has been chosen.
     */
    public static final int COOLDOWN_LIMIT = 100;
    public int cooldown = 0;

    public EiffelTowerModel() {
        image = 4;
    }

    @Override
    public void onTrinketTurn(Hero hero) {
        // Stops at zero; each call with cooldown left also refreshes the quickslot number.
        if (cooldown > 0) {
            cooldown--;
            updateQuickslot();
        }
    }

    @Override
    public void executeActiveAbility(Hero hero) {
        if (!isEquipped(hero)) {
            GLog.i(Messages.get(this, "need_to_equip"));
            return;
        }
        if (cooldown > 0) {
            GLog.w(Messages.get(this, "cooldown", cooldown));
            return;
        }

        // Placement happens in the listener, so cancelling the prompt costs neither time nor
        // cooldown.
        GameScene.selectCell(new CellSelector.Listener() {
            @Override
            public void onSelect(Integer target) {
                if (target == null || target < 0 || target >= Dungeon.level.length()) return;
                // Only cells the hero can currently see are accepted.
                if (!Dungeon.level.heroFOV[target]) return;
                int lvl = buffedLvl();
                // The duration grows by 5 per level, e.g. level 2 gives 10 + 10 = 20.
                int dur = 10 + 5 * lvl;
                EiffelTowerBuff old = hero.buff(EiffelTowerBuff.class);
                // The old buff is removed before the new one is set up, so the new zone replaces
                // the old one rather than stacking with it.
                if (old != null) old.detach();
                EiffelTowerBuff buff = Buff.affect(hero, EiffelTowerBuff.class);
                buff.centerCell = target;
                buff.duration = dur;
                buff.size = 5;
                // Depth and branch record the floor where the cell index was chosen, since the
                // same index names a different place on another level.
                buff.depth = Dungeon.depth;
                buff.branch = Dungeon.branch;
                // GameHooks receives the same cell, duration and size as the buff, so changes to
                // one must be mirrored in the other.
                GameHooks.addEiffelTower(target, dur, buff.size);
                Sample.INSTANCE.play("sounds/plant.mp3");
                // The cooldown is set only after a valid cell has been chosen.
                cooldown = COOLDOWN_LIMIT;
                hero.spendAndNext(1f);
            }

            @Override
            public String prompt() {
                return Messages.get(EiffelTowerModel.class, "prompt");
            }
        });
    }

    @Override
    public Image activeAbilityIcon() {
        Image img = new Image("fpd/png/trinket_u_d.png");
        img.frame(TrinketUDSpriteSheet.film.get(4));
        return img;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("cooldown", cooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cooldown = bundle.getInt("cooldown");
    }

    @Override
    public String status() {
        return cooldown > 0 ? Integer.toString(cooldown) : null;
    }
}
