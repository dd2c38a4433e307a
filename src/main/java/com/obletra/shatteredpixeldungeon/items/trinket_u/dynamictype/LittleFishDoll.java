/*
 * Gives the equipped hero a water blast that, while standing on water and off cooldown, throws
 * every hostile character in the eight surrounding cells away from the hero. Each use sets
 * cooldown to cooldownLimit(). The CooldownTracker buff then lowers the cooldown of each equipped
 * doll by one per tick, and it detaches once none is still cooling. activate() reattaches the
 * tracker after loading or re-equipping while cooldown remains, and the cooldown itself is saved
 * in the bundle.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FishDollFX;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;

/**
 * 小鱼玩偶
 *  主动：站在水中时向周围 8 格喷出水波，将敌人击退。
 *        冷却 10 回合，1 级起 8 回合，3 级起 6 回合。
 */
public class LittleFishDoll extends DynamicTrinket {

    /** 基础冷却回合数 */
    public static final int COOLDOWN_LIMIT = 10;

    /** 主动技能冷却倒计时（回合数），0 = 可用 */
    public int cooldown = 0;

    private static final String COOLDOWN_KEY = "cooldown";

    {
        image = 1;
    }

    /** 动态冷却上限 */
    public int cooldownLimit() {
        // Maps level to turns: level 0 gives 10, levels 1 and 2 give 8, and level 3 or higher
        // gives 6.
        int lvl = buffedLvl();
        return lvl >= 3 ? 6 : (lvl >= 1 ? 8 : 10);
    }

    // ================== 主动技能：水波冲击 ==================

    @Override
    public void executeActiveAbility(Hero hero) {
        if (!isEquipped(hero)) {
            GLog.i(Messages.get(Artifact.class, "need_to_equip"));
            return;
        }

        if (cooldown > 0) {
            GLog.w(Messages.get(LittleFishDoll.class, "on_cooldown", cooldown));
            return;
        }

        if (!Dungeon.level.water[hero.pos]) {
            GLog.w(Messages.get(LittleFishDoll.class, "need_water"));
            return;
        }

        int lvl = buffedLvl();
        // Push distance in cells: 2, or 3 from level 2.
        int dist = lvl >= 2 ? 3 : 2;

        // 收集周围 8 格的敌人
        ArrayList<Char> targets = new ArrayList<>();
        for (int step : PathFinder.NEIGHBOURS8) {
            int cell = hero.pos + step;
            // Skips indices outside the level array, e.g. when the hero stands at the map's edge.
            if (cell < 0 || cell >= Dungeon.level.length()) continue;
            Char ch = Actor.findChar(cell);
            if (ch != null && ch != hero && EquipTrinket.isHostileTarget(ch))
                targets.add(ch);
        }

        // The effect and sounds play even when no target was found.
        FishDollFX.show(hero, targets);
        Sample.INSTANCE.play("sounds/water.mp3", 1f, 1f);
        Sample.INSTANCE.play("sounds/blast.mp3", 0.8f, 1.2f);

        boolean hitAny = false;
        for (Char ch : targets) {
            // The first bolt finds where the line from the hero meets the character. The second
            // starts there and runs to the far end of that extended path, so the push direction
            // points away from the hero.
            Ballistica trajectory = new Ballistica(hero.pos, ch.pos, Ballistica.STOP_TARGET);
            trajectory = new Ballistica(trajectory.collisionPos,
                    trajectory.path.get(trajectory.path.size() - 1),
                    Ballistica.PROJECTILE);

            // Throws the character dist cells along the outward trajectory, with the hero as the
            // source.
            WandOfBlastWave.throwChar(ch, trajectory, dist, true, false, hero);
            hitAny = true;
        }

        if (hitAny) {
            GLog.i(Messages.get(LittleFishDoll.class, "wave_push"));
        } else {
            GLog.i(Messages.get(LittleFishDoll.class, "wave_splash"));
        }

        // 设置冷却
        cooldown = cooldownLimit();
        // Buff.affect reuses an existing tracker, so one tracker serves all dolls the hero holds.
        Buff.affect(hero, CooldownTracker.class);

        hero.spendAndNext(1f);
    }

    @Override
    public Image activeAbilityIcon() {
        Image img = new Image("fpd/png/trinket_u_d.png");
        img.frame(TrinketUDSpriteSheet.film.get(1));
        return img;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    @Override
    public String getOverlayText() {
        // Shows "(n)" over the icon while cooling and nothing once the cooldown reaches 0.
        return cooldown > 0 ? "(" + cooldown + ")" : null;
    }

    // ================== 冷却倒计时 ==================

    @Override
    public void activate(Char ch) {
        super.activate(ch);
        // Without this, a cooldown loaded from a save would never count down, because only the
        // tracker lowers it.
        if (ch instanceof Hero && cooldown > 0) {
            Buff.affect(ch, CooldownTracker.class);
        }
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(COOLDOWN_KEY, cooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cooldown = bundle.getInt(COOLDOWN_KEY);
    }

    public static class CooldownTracker extends Buff {
        @Override
        public boolean attachTo(Char target) {
            if (super.attachTo(target)) {
                // On a fresh attach, the first act is delayed one tick, so the turn of use does
                // not count toward the cooldown.
                if (!Char.RESTORING_BUFFS) spend(TICK);
                return true;
            }
            return false;
        }

        @Override
        public boolean act() {
            // Each act lowers every equipped doll with cooldown by one; a doll set to 8 is ready
            // after 8 acts, and the tracker detaches on that last act. Unequipped dolls keep their
            // count, and activate() restarts the tracker when they are equipped again.
            if (target instanceof Hero) {
                Hero hero = (Hero) target;
                boolean hasCooldown = false;
                for (Item item : hero.belongings) {
                    if (item instanceof LittleFishDoll) {
                        LittleFishDoll doll = (LittleFishDoll) item;
                        if (doll.cooldown > 0 && doll.isEquipped(hero)) {
                            doll.cooldown--;
                            if (doll.cooldown > 0) hasCooldown = true;
                        }
                    }
                }
                if (!hasCooldown) {
                    detach();
                    return true;
                }
            }
            // Reached only while some doll is still cooling, or when the target is not a Hero.
            spend(TICK);
            return true;
        }
    }
}
