/*
 * Lets the equipped hero spend stored charge to turn one visible grass cell into high grass, with
 * a level-based chance to also grow one adjacent visible grass cell. Charge comes only from
 * onDewCollected, one point per dew while equipped, up to MAX_CHARGE, and it persists through the
 * bundle. The ability checks equip state and cost before opening the cell selector, then checks
 * the cost again inside the callback. Terrain changes happen first, then the view refresh, effect,
 * sound, charge deduction and turn cost, in that order.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.LiquidBagFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * 液体囊 — 水囊
 * 主动：消耗充能（至少 2 点）浇灌视野内的一格草地，使其生长
 * 被动：仙露被触碰时 +1 充能（最多 10）
 */
public class LiquidBag extends DynamicTrinket implements WorldAndDropHook {

    /**
     * Cap used by onDewCollected; status() prints 10 as literal text, so the two must be kept in
     * step.
     */
    public static final int MAX_CHARGE = 10;

    /**
     * Current charge, raised only by dew and lowered only by a successful watering.
     */
    public int charge = 0;

    public LiquidBag() {
        image = 2;
    }

    // ==================== 主动技能 ====================

    @Override
    public void executeActiveAbility(Hero hero) {
        if (!isEquipped(hero)) {
            GLog.i(Messages.get(this, "need_to_equip"));
            return;
        }
        // Cost falls with level but never drops below 2: level 0 costs 5, level 1 costs 4, and
        // level 3 or higher costs 2.
        int cost = Math.max(2, 5 - buffedLvl());
        if (charge < cost) {
            GLog.w(Messages.get(this, "no_charge"));
            return;
        }

        // Selection is asynchronous, so no time passes here; a turn is spent only when a cell is
        // actually watered.
        GameScene.selectCell(new CellSelector.Listener() {
            @Override
            public void onSelect(Integer target) {
                // A cancelled selection gives null; out-of-range or unseen cells are ignored
                // silently and cost nothing.
                if (target != null && target >= 0 && target < Dungeon.level.length()
                        && Dungeon.level.heroFOV[target]) {
                    int terr = Dungeon.level.map[target];
                    // 2 与 30 为可浇灌的草地地形
                    if (terr != Terrain.GRASS && terr != Terrain.FURROWED_GRASS) {
                        GLog.w(Messages.get(LiquidBag.class, "need_grass"));
                        return;
                    }
                    // 重新计算消耗（因为 cost 是在回调外计算的，这里用最新值）
                    int currentCost = Math.max(2, 5 - buffedLvl());
                    if (charge < currentCost) {
                        GLog.w(Messages.get(LiquidBag.class, "no_charge"));
                        return;
                    }

                    // 核心：使目标草地生长
                    ArrayList<Integer> grown = new ArrayList<>();
                    // The target becomes HIGH_GRASS, so it no longer counts as grass and cannot be
                    // picked again as a spread candidate below.
                    Level.set(target, Terrain.HIGH_GRASS);
                    grown.add(target);

                    // 2级：25% 使一个相邻草地也生长
                    // 3级及以上：50%
                    float spreadChance = 0f;
                    // Levels 0 and 1 keep a chance of 0, so the spread roll is skipped entirely.
                    if (buffedLvl() == 2) spreadChance = 0.25f;
                    else if (buffedLvl() >= 3) spreadChance = 0.5f;

                    if (spreadChance > 0f && Random.Float() < spreadChance) {
                        ArrayList<Integer> candidates = new ArrayList<>();
                        for (int offset : PathFinder.NEIGHBOURS8) {
                            int nCell = target + offset;
                            // The adjacent() check drops offsets that wrap across a row edge, and
                            // only visible plain or furrowed grass qualifies.
                            if (Dungeon.level.insideMap(nCell)
                                    && Dungeon.level.adjacent(target, nCell)
                                    && Dungeon.level.heroFOV[nCell]) {
                                int nTerr = Dungeon.level.map[nCell];
                                if (nTerr == Terrain.GRASS || nTerr == Terrain.FURROWED_GRASS) {
                                    candidates.add(nCell);
                                }
                            }
                        }
                        if (!candidates.isEmpty()) {
                            // At most one neighbour grows; if no candidate exists, nothing spreads
                            // and the cost stays the same.
                            int nCell = Random.element(candidates);
                            Level.set(nCell, Terrain.HIGH_GRASS);
                            grown.add(nCell);
                        }
                    }

                    // Vision is recomputed because the terrain under the target has just changed.
                    Dungeon.observe();
                    LiquidBagFX.show(hero, target, grown);
                    Sample.INSTANCE.play("sounds/water.mp3");

                    // The deduction cannot go below zero because currentCost was checked against
                    // charge above.
                    charge -= currentCost;
                    hero.spendAndNext(1f);
                }
            }

            @Override
            public String prompt() {
                return Messages.get(LiquidBag.class, "prompt");
            }
        });
    }

    @Override
    public Image activeAbilityIcon() {
        Image img = new Image("fpd/png/trinket_u_d.png");
        img.frame(TrinketUDSpriteSheet.film.get(2));
        return img;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    // ==================== 被动：仙露充能 ====================

    @Override
    public void onDewCollected(Hero hero) {
        // Dew adds nothing once charge reaches the cap or while the trinket is not equipped;
        // updateQuickslot refreshes the shown count.
        if (isEquipped(hero) && charge < MAX_CHARGE) {
            charge++;
            updateQuickslot();
        }
    }

    // ==================== 存档 ====================

    private static final String CHARGE = "charge";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(CHARGE, charge);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // The stored value is taken as is, with no clamp to MAX_CHARGE.
        charge = bundle.getInt(CHARGE);
    }

    @Override
    public String status() {
        return charge + "/10";
    }
}
