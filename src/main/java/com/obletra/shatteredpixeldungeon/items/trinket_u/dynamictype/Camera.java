/*
 * Equippable trinket whose active ability lets the hero pick a visible cell, then blinds every
 * living ENEMY-aligned character in the 3x3 square around it and makes mobs drop their aggro.
 * executeActiveAbility checks that the trinket is equipped and off cooldown, then hands off to a
 * cell selector whose listener applies the effect, starts the cooldown and spends the hero's turn.
 * onTrinketTurn lowers the shared cooldown counter by one per call, status shows the remaining
 * count, and the bundle saves and restores it under "cooldown".
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CameraFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

public class Camera extends DynamicTrinket {

    /**
     * Set after each use; since each onTrinketTurn call subtracts one, the ability is ready again
     * after 10 calls.
     */
    public static final int COOLDOWN_LIMIT = 10;

    /**
     * Zero means ready; any positive value blocks the ability and is shown as the status text.
     */
    public int cooldown = 0;

    public Camera() {
        image = 6;
    }

    @Override
    public void onTrinketTurn(Hero hero) {
        // The guard keeps the counter from going below zero and skips quickslot refreshes once it
        // is ready.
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
        // Checked before the cell prompt opens, so a cooling camera never asks for a target.
        if (cooldown > 0) {
            GLog.w(Messages.get(this, "cooldown", cooldown));
            return;
        }
        // The effect runs later, when the player picks a cell; this method itself returns without
        // spending time.
        GameScene.selectCell(new CellSelector.Listener() {
            @Override
            public void onSelect(Integer target) {
                // A null (cancelled) or out-of-range target abandons the use, with no cooldown
                // started and no turn spent.
                if (target == null || target < 0 || target >= Dungeon.level.length()) return;
                if (!Dungeon.level.heroFOV[target]) return;

                int w = Dungeon.level.width();
                int h = Dungeon.level.height();
                // Cells are stored row by row, e.g. width 32 and cell 70 give cx 6, cy 2.
                int cx = target % w;
                int cy = target / w;

                ArrayList<Char> photographed = new ArrayList<>();
                for (int x = cx - 1; x <= cx + 1; x++) for (int y = cy - 1; y <= cy + 1; y++) {
                    // Edge clipping: a target in a map corner only checks 4 of the 9 cells.
                    if (x < 0 || x >= w || y < 0 || y >= h) continue;
                    int cell = x + y * w;
                    Char ch = Actor.findChar(cell);
                    // Neutral and allied characters are ignored, even when they stand in the
                    // square.
                    if (ch != null && ch != hero && ch.isAlive() && ch.alignment == Char.Alignment.ENEMY) {
                        Buff.affect(ch, Blindness.class, 5f);
                        // Only Mob subclasses have aggro to clear; other characters still get the
                        // blindness.
                        if (ch instanceof Mob) ((Mob) ch).removeAggro();
                        photographed.add(ch);
                    }
                }

                // 拍照特效
                CameraFX.show(target, photographed);
                Sample.INSTANCE.play("sounds/click.mp3");
                // Cooldown starts even when no one was photographed.
                cooldown = COOLDOWN_LIMIT;
                hero.spendAndNext(1f);
            }

            @Override
            public String prompt() {
                return Messages.get(Camera.class, "prompt");
            }
        });
    }

    @Override
    public Image activeAbilityIcon() {
        Image img = new Image("fpd/png/trinket_u_d.png");
        img.frame(TrinketUDSpriteSheet.film.get(6));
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
