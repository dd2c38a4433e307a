/*
 * Lets the equipped hero set fire to a visible cell: a Burning buff on an enemy standing there, or
 * a fire blob on an empty cell. Use requires zero cooldown, a target in view, and a projectile
 * path that reaches the cell. The hero is then made busy, an optional focusing effect plays, and
 * its callback ignites the cell, sets the cooldown and spends two turns. onTrinketTurn lowers the
 * cooldown by one per call, status() shows it, and the bundle keeps it.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.MagnifierFX;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

/**
 * 白色放大镜 — 主动技能
 * 主动：聚焦视野内一个敌人或空地，使其起火。
 * 冷却：18 回合，每回合 -1，归零后可再次使用。
 */
public class WhiteLightMagnifier extends DynamicTrinket {

    /**
     * Value the cooldown is reset to after each ignition; 18 onTrinketTurn calls make the ability
     * ready again.
     */
    public static final int COOLDOWN_LIMIT = 18;

    public int cooldown = 0;
    private static final String COOLDOWN_KEY = "cooldown";

    {
        image = 0;
    }

    // ================== 被动：冷却倒计时 ==================

    @Override
    public void onTrinketTurn(Hero hero) {
        // Stops at 0; updateQuickslot refreshes the shown count.
        if (cooldown > 0) {
            cooldown--;
            updateQuickslot();
        }
    }

    public static boolean isValidTarget(Char ch) {
        // null means an empty cell and is accepted; otherwise only ENEMY-aligned characters
        // qualify.
        return ch == null || ch.alignment == Char.Alignment.ENEMY;
    }

    // ================== 主动技能 ==================

    @Override
    public void executeActiveAbility(Hero hero) {
        if (!isEquipped(hero)) {
            GLog.i(Messages.get(Artifact.class, "need_to_equip"));
            return;
        }

        if (cooldown > 0) {
            GLog.w(Messages.get(WhiteLightMagnifier.class, "cooldown", cooldown));
            return;
        }

        GameScene.selectCell(new CellSelector.Listener() {
            @Override
            public void onSelect(Integer target) {
                // Each failed check returns without a message or any time spent.
                if (target == null || target == hero.pos) return;
                if (target < 0 || target >= Dungeon.level.length()) return;
                if (!Dungeon.level.heroFOV[target]) return;
                // Checked again because state may have changed while the selector was open;
                // hero.ready also blocks a second use while one is in progress.
                if (!isEquipped(hero) || cooldown > 0 || !hero.ready) return;

                Char ch = Actor.findChar(target);
                if (!isValidTarget(ch)) {
                    GLog.w(Messages.get(WhiteLightMagnifier.class, "invalid_target"));
                    return;
                }

                Ballistica bolt = new Ballistica(hero.pos, target, Ballistica.PROJECTILE);
                // If the target lies on the path, the bolt must stop no earlier than its index, or
                // one cell earlier for an impassable target. For example, a passable target at
                // index 4 fails when bolt.dist is 2, while an impassable target at index 4 passes
                // with bolt.dist 3. If the target is not on the path, the bolt must collide
                // exactly on it.
                int targetIndex = bolt.path.indexOf(target);
                if (targetIndex < 0) {
                    if (bolt.collisionPos != target) {
                        GLog.w(Messages.get(WhiteLightMagnifier.class, "obstructed"));
                        return;
                    }
                } else {
                    int maxAllowedDist = targetIndex - (Dungeon.level.passable[target] ? 0 : 1);
                    if (bolt.dist < maxAllowedDist) {
                        GLog.w(Messages.get(WhiteLightMagnifier.class, "obstructed"));
                        return;
                    }
                }

                // Blocks input until the callback calls spendAndNext.
                hero.busy();

                Callback ignite = new Callback() {
                    @Override
                    public void call() {
                        Sample.INSTANCE.play("sounds/burning.mp3");
                        // The character is looked up again because it may have moved while the
                        // effect played.
                        Char ch = Actor.findChar(target);
                        if (ch != null) {
                            // Burns for 1 to 3 turns, both ends inclusive.
                            int duration = Random.IntRange(1, 3);
                            Buff.affect(ch, Burning.class).reignite(ch, duration);
                            GLog.i(Messages.get(WhiteLightMagnifier.class, "ignite_char", ch.name()));
                        } else {
                            GameScene.add(Blob.seed(target, 1, Fire.class));
                            GLog.i(Messages.get(WhiteLightMagnifier.class, "ignite_ground"));
                        }
                        // Cooldown is set only here, so a rejected target does not use it up.
                        cooldown = COOLDOWN_LIMIT;
                        Item.updateQuickslot();
                        hero.spendAndNext(2f);
                    }
                };

                // 能显示聚光特效时先播放特效，结束后再点燃
                if (MagnifierFX.canShow(hero, target)) {
                    MagnifierFX.show(hero, target, Actor.findChar(target), ignite);
                } else {
                    ignite.call();
                }
            }

            @Override
            public String prompt() {
                return Messages.get(WhiteLightMagnifier.class, "prompt");
            }
        });
    }

    // ================== 图标 ==================

    @Override
    public Image activeAbilityIcon() {
        Image img = new Image("fpd/png/trinket_u_d.png");
        img.frame(TrinketUDSpriteSheet.film.get(0));
        return img;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    // ================== 状态显示 ==================

    @Override
    public String status() {
        // Returns null while ready, so no status is shown.
        return cooldown > 0 ? Integer.toString(cooldown) : null;
    }

    // ================== 存档 ==================

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(COOLDOWN_KEY, cooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // The stored value is taken as is, with no clamp to COOLDOWN_LIMIT.
        cooldown = bundle.getInt(COOLDOWN_KEY);
    }
}
