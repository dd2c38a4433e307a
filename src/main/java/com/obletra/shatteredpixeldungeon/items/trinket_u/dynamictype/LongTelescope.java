/*
 * Toggles a directional view for the equipped hero. The first use asks for a cell and writes the
 * hero-to-cell offset into the shared GameHooks direction, and the next use switches it off. While
 * active and equipped, modifyViewDistance adds 5 to sight, and postProcessHeroFOV hides every
 * visible cell outside the sector around that direction. The direction is saved from GameHooks
 * into the bundle and written back into GameHooks once in activate() after loading. onSpriteUpdate
 * keeps the held effect shown, and onDetach turns the mode off.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.LongTelescopeFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.SpriteRenderHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

/**
 * 长茫远镜——主动切换战术视角
 * 开启后朝选定方向获得 +5 视线范围，视野限制在该方向的扇形内
 */
public class LongTelescope extends DynamicTrinket implements MovementHook, SpriteRenderHook {

    /**
     * Read by both view hooks and the sprite hook, and saved with the item.
     */
    public boolean active = false;
    /**
     * Direction read from a save, waiting to be pushed into GameHooks; it defaults to (0, 1) until
     * a save supplies one.
     */
    private int savedDx = 0;
    private int savedDy = 1;
    /**
     * True only between a restore that found direction keys and the next activate() on a Hero.
     */
    private boolean hasSavedDir = false;

    {
        image = 5;
    }

    @Override
    public void executeActiveAbility(Hero hero) {
        if (!isEquipped(hero)) {
            GLog.i(Messages.get(this, "need_to_equip"));
            return;
        }

        if (active) {
            active = false;
            GLog.i(Messages.get(this, "deactivated"));
            Sample.INSTANCE.play("sounds/dewdrop.mp3");
            Dungeon.observe();
            GameScene.updateFog();
            LongTelescopeFX.deactivate(this);
            // Turning off costs 0.2 of a turn; observe and updateFog run first, so the full view
            // returns at once.
            hero.spendAndNext(0.2f);
        } else {
            GameScene.selectCell(new CellSelector.Listener() {
                @Override
                public void onSelect(Integer target) {
                    // Cancelling or choosing the hero's own cell leaves the mode off and spends no
                    // time.
                    if (target != null && target != hero.pos) {
                        active = true;
                        // Converts cell indices to columns and rows; with width 32, index 70 is
                        // column 6, row 2.
                        int w = Dungeon.level.width();
                        int hx = hero.pos % w;
                        int hy = hero.pos / w;
                        int tx = target % w;
                        int ty = target / w;
                        // The raw offset is stored without normalising: a target 5 columns right
                        // and 1 row down gives (5, 1).
                        GameHooks.lastMovedDx = tx - hx;
                        GameHooks.lastMovedDy = ty - hy;
                        GLog.i(Messages.get(LongTelescope.class, "activated"));
                        Sample.INSTANCE.play("sounds/dewdrop.mp3");
                        // Recomputing the view right away applies the new distance bonus and
                        // sector mask before the turn ends.
                        Dungeon.observe();
                        GameScene.updateFog();
                        LongTelescopeFX.activate(LongTelescope.this, hero);
                        hero.spendAndNext(0.2f);
                    }
                }

                @Override
                public String prompt() {
                    return Messages.get(LongTelescope.class, "prompt");
                }
            });
        }
    }

    @Override
    public Image activeAbilityIcon() {
        Image img = new Image("fpd/png/trinket_u_d.png");
        img.frame(TrinketUDSpriteSheet.film.get(5));
        return img;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    // ==================== 存档 ====================

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("active", active);
        // Saves the current global direction, not savedDx/savedDy.
        bundle.put("dir_dx", GameHooks.lastMovedDx);
        bundle.put("dir_dy", GameHooks.lastMovedDy);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        active = bundle.getBoolean("active");
        // Saves without the direction keys leave the defaults in place, and activate() then
        // changes nothing.
        if (bundle.contains("dir_dx") && bundle.contains("dir_dy")) {
            savedDx = bundle.getInt("dir_dx");
            savedDy = bundle.getInt("dir_dy");
            hasSavedDir = true;
        }
    }

    @Override
    public void activate(Char ch) {
        super.activate(ch);
        if (ch instanceof Hero && hasSavedDir) {
            hasSavedDir = false;
            // A zero vector is not applied, so it cannot overwrite a usable direction in
            // GameHooks.
            if (savedDx != 0 || savedDy != 0) {
                GameHooks.lastMovedDx = savedDx;
                GameHooks.lastMovedDy = savedDy;
            }
        }
    }

    @Override
    public void onSpriteUpdate(HeroSprite sprite) {
        // Called on each hero sprite update while the mode is on, so the effect stays attached to
        // the sprite.
        if (active && Dungeon.hero != null && isEquipped(Dungeon.hero)) {
            LongTelescopeFX.ensureHeld(this, Dungeon.hero, sprite);
        }
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        // Clears the mode and recomputes the view, so a narrowed view does not outlast the item's
        // removal.
        active = false;
        LongTelescopeFX.deactivate(this);
        Dungeon.observe();
        GameScene.updateFog();
    }

    // ==================== 钩子 ====================
    // active = false 时直接返回，不做坐标计算

    @Override
    public int hookPriority() { return 100; }

    @Override
    public int modifyViewDistance(Hero hero, int currentDistance) {
        if (!isEquipped(hero) || !active) return currentDistance;
        // For example, a base distance of 8 becomes 13.
        return currentDistance + 5;
    }

    @Override
    public void postProcessHeroFOV(Hero hero, boolean[] fieldOfView,
                                   boolean[] blocking, int baseViewDist,
                                   int senseRadius, int lastMovedDx, int lastMovedDy) {
        if (!active || hero == null || Dungeon.level == null || !isEquipped(hero))
            return;

        final int w = Dungeon.level.width();
        final int cx = hero.pos % w;
        final int cy = hero.pos / w;

        // Only removes cells from the view and never adds any; the hero's own cell is always kept.
        for (int i = 0; i < fieldOfView.length; i++) {
            if (fieldOfView[i] && i != hero.pos) {
                final int tx = i % w;
                final int ty = i / w;
                if (!GameHooks.isInSector(cx, cy, tx, ty, lastMovedDx, lastMovedDy)) {
                    fieldOfView[i] = false;
                }
            }
        }
    }

    // ==================== 状态显示 ====================

    @Override
    public String status() {
        return active ? "ON" : "OFF";
    }
}
