/*
 * Gives the hero a reaping weapon ability: a strong slash at one chosen enemy within reach, plus
 * weaker sweeping hits on enemies standing next to the hero. doAction opens the cell selector
 * unless the ability is cooling down. The listener checks the target and calls doHarvestAttack,
 * which runs the whole attack inside the hero's attack animation callback and then starts a fixed
 * 6-turn cooldown. act counts the cooldown down by one each turn, and the bundle keeps it across
 * saves.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.BladeArc;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.PointF;

import java.util.ArrayList;

public class Harvest extends SpecialWeaponBuffs {

    /**
     * Turns left before the ability can be used again; set to 6 only after an attack resolves.
     */
    private float cooldown;
    private final CellSelector.Listener HarvestListener;

    private static final String COOLDOWN = "cooldown";

    {
        iconNum = 6;
        cooldown = 0;
    }

    public Harvest() {
        super();

        HarvestListener = new CellSelector.Listener() {
            @Override
            public void onSelect(Integer cell ) {
                if (cell == null) return;

                Char enemy = Actor.findChar( cell );

                // Rejects empty cells, the hero itself and cells the hero cannot see.
                if (enemy == null || enemy == Dungeon.hero || !Dungeon.level.heroFOV[cell] ) {
                    GLog.w(Messages.get(SpecialWeaponBuffs.class, "bad_target"));
                    return;
                } else {
                    // Verify the target is within the weapon's reach
                    int reach = Dungeon.hero.belongings.weapon != null ? Dungeon.hero.belongings.weapon.reachFactor(Dungeon.hero) : 1;
                    if (Dungeon.level.distance(Dungeon.hero.pos, enemy.pos) > reach) {
                        GLog.w(Messages.get(SpecialWeaponBuffs.class, "out_of_range"));
                        return;
                    }
                }
                doHarvestAttack(enemy);
            }

            @Override
            public String prompt() {
                return Messages.get(Harvest.class, "prompt");
            }
        };
    }

    @Override
    public boolean act() {
        if (cooldown > 0) {
            cooldown -= 1f;
            updateWeaponBuffUI();
        }
        return super.act();
    }

    @Override
    public String getOverlayText() {
        // Shows whole turns left, rounded up; when ready it defers to the parent's overlay text.
        if (cooldown > 0) return String.valueOf((int) Math.ceil(cooldown));
        return super.getOverlayText();
    }

    @Override
    public String actionName() {
        return Messages.get(this, "action_name");
    }

    @Override
    public void doAction() {
        if (cooldown > 0) {
            GLog.w(Messages.get(this, "cooldown", (int)Math.ceil(cooldown)));
            return;
        }
        GameScene.selectCell(HarvestListener);
    }

    private void doHarvestAttack(Char primaryEnemy) {
        // The target may have died between selection and this call; nothing is spent in that case.
        if (primaryEnemy == null || !primaryEnemy.isAlive()) return;

        AttackIndicator.target(primaryEnemy);
        Dungeon.hero.busy();
        Dungeon.hero.sprite.attack(primaryEnemy.pos, () -> {
            // VFX: red blade arc
            PointF pHero = DungeonTilemap.tileCenterToWorld(Dungeon.hero.pos);
            PointF pTarget = DungeonTilemap.tileCenterToWorld(primaryEnemy.pos);
            
            // Primary Slash
            float baseDir = (float)Math.atan2(pTarget.y - pHero.y, pTarget.x - pHero.x);
            Sample.INSTANCE.play("sounds/hit_slash.mp3", 1.2f, 1f);
            BladeArc.slashPathGradient(pHero, pTarget, baseDir + 1.5707964f,
                                      1.0f, 0.1f, 0.1f, // Red
                                      1.0f, 0.75f, 0.1f); // Yellow
            
            // Blood VFX on Target
            if (primaryEnemy.sprite != null) {
                primaryEnemy.sprite.bloodBurstA(primaryEnemy.sprite.center(), 14);
            }
            
            // Bonus logic for Primary (Execution Bonus)
            boolean isExecute = primaryEnemy.HP * 2 <= primaryEnemy.HT || 
                               primaryEnemy.buff(Bleeding.class) != null;
            
            float damageFactor = isExecute ? 1.5f : 1.15f;
            
            if (isExecute) {
                GLog.p(Messages.get(this, "execute"));
            } else {
                GLog.i(Messages.get(this, "sweep"));
            }

            // Primary Attack
            Dungeon.hero.attack(primaryEnemy, damageFactor, 0f, Char.INFINITE_ACCURACY);

            // Apply Bleeding to primary AFTER attack if alive
            if (primaryEnemy.isAlive()) {
                Weapon wep = Dungeon.hero.belongings.weapon instanceof Weapon ? (Weapon)Dungeon.hero.belongings.weapon : null;
                // Bleeding is half the weapon's maximum damage, rounded, with a floor of 4. For
                // example, max 15 gives round(7.5) = 8, and 8 is also used when the main slot
                // holds no Weapon.
                int bleedVal = wep != null ? Math.max(4, Math.round(wep.max() * 0.5f)) : 8;
                Buff.affect(primaryEnemy, Bleeding.class).set(bleedVal);
            }
            
            // Secondary Sweep Attacks
            ArrayList<Char> sweepTargets = new ArrayList<>();
            // Adjacent cells are found by adding offsets to the hero's index; only the level's
            // array bounds are checked.
            for (int i = 0; i < PathFinder.NEIGHBOURS8.length; i++) {
                int adjCell = Dungeon.hero.pos + PathFinder.NEIGHBOURS8[i];
                if (adjCell >= 0 && adjCell < Dungeon.level.length()) {
                    Char ch = Actor.findChar(adjCell);
                    // Only enemy-aligned characters that are not charming the hero are swept, and
                    // the primary target is excluded because it has already been hit.
                    if (ch != null && ch != primaryEnemy && ch.alignment == Char.Alignment.ENEMY && !Dungeon.hero.isCharmedBy(ch)) {
                        sweepTargets.add(ch);
                    }
                }
            }
            
            // Weaker hits on adjacent enemies
            for (Char sec : sweepTargets) {
                if (sec.isAlive()) {
                    // Visual slash for secondary targets
                    PointF pSec = DungeonTilemap.tileCenterToWorld(sec.pos);
                    float secDir = (float)Math.atan2(pSec.y - pHero.y, pSec.x - pHero.x) + 1.5707964f;
                    
                    // Secondary: slightly more orange palette for sweeping
                    BladeArc.slashPathGradient(pHero, pSec, secDir,
                                              1.0f, 0.2f, 0.1f,
                                              1.0f, 0.6f, 0.2f);
                    
                    if (sec.sprite != null) {
                        sec.sprite.bloodBurstA(sec.sprite.center(), 8);
                    }
                    // Secondary hits deal 65% damage and always hit.
                    Dungeon.hero.attack(sec, 0.65f, 0f, Char.INFINITE_ACCURACY);
                }
            }
            
            // The cooldown is a flat 6 turns regardless of strength, and it is set after all hits
            // so the overlay updates below.
            cooldown = 6;
            Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay());
            updateWeaponBuffUI();
        });
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(COOLDOWN, cooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cooldown = bundle.getFloat(COOLDOWN);
    }
}
