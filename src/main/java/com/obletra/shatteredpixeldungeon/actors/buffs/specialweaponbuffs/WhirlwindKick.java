/*
 * One-use kick ability for the hero. doAction opens a cell selector; the listener rejects bad or
 * out-of-reach targets, leaving the buff in place, then plays the attack animation. When it lands
 * it plays sound, shake and a splash aimed from hero to enemy, deals a sure 1.5x hit, applies
 * Vulnerable and Weakness for 2 turns, ends the hero's turn and detaches the buff, so each grant
 * gives exactly one kick.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vulnerable;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

public class WhirlwindKick extends SpecialWeaponBuffs {

    public WhirlwindKick(){
        iconNum = 2;
    }

    @Override
    public String actionName() {
        return Messages.get(this, "action_name");
    }

    @Override
    public void doAction() {
        GameScene.selectCell(kickListener);
    }

    private final CellSelector.Listener kickListener = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer cell) {
            if (cell == null) return;

            Char enemy = Actor.findChar(cell);
            // Besides non-visible or empty cells, the character that has charmed the hero is
            // refused.
            if (enemy == null || enemy == Dungeon.hero || Dungeon.hero.isCharmedBy(enemy) || !Dungeon.level.heroFOV[cell]) {
                GLog.w(Messages.get(SpecialWeaponBuffs.class, "bad_target"));
                return;
            }

            Weapon wep = (Weapon) Dungeon.hero.belongings.weapon;
            // With no weapon reach is 1, so only adjacent enemies can be kicked; there is no
            // minimum distance.
            int reach = wep != null ? wep.reachFactor(Dungeon.hero) : 1;

            if (Dungeon.level.distance(Dungeon.hero.pos, cell) > reach) {
                GLog.w(Messages.get(SpecialWeaponBuffs.class, "out_of_range"));
                return;
            }

            AttackIndicator.target(enemy);
            // The hero waits until the animation callback spends the turn.
            Dungeon.hero.busy();

            if (Dungeon.hero.sprite != null) {
                Dungeon.hero.sprite.showStatus(0xFF8800, Messages.get(WhirlwindKick.class, "status"));
            }

            Dungeon.hero.sprite.attack(enemy.pos, () -> {
                Sample.INSTANCE.play( "sounds/hit_strong.mp3", 1.2f, 0.9f );
                PixelScene.shake(2, 0.15f);

                PointF pAttacker = DungeonTilemap.tileCenterToWorld( Dungeon.hero.pos );
                PointF pDefender = DungeonTilemap.tileCenterToWorld( enemy.pos   );
                // Angle of the hit in world space, e.g. an enemy straight along +x gives 0 and one
                // straight along +y gives π/2; the splash fans π/3 around it with 10 particles.
                float hitDir = (float) Math.atan2(pDefender.y - pAttacker.y, pDefender.x - pAttacker.x);

                if (enemy.sprite != null) {
                    Splash.at(enemy.sprite.center(), hitDir, (float) (Math.PI / 3), 0xFFA500, 10);
                    enemy.sprite.flash();
                }

                // Damage multiplier 1.5 with infinite accuracy, so the kick cannot miss.
                Dungeon.hero.attack(enemy, 1.5f, 0, Char.INFINITE_ACCURACY);
                Buff.affect(enemy, Vulnerable.class, 2f);
                Buff.affect(enemy, Weakness.class, 2f);

                // Spending before detach ends the turn first; detach then consumes the ability.
                Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay());
                detach();
            });
        }

        @Override
        public String prompt() {
            return Messages.get(WhirlwindKick.class, "prompt");
        }
    };
}
