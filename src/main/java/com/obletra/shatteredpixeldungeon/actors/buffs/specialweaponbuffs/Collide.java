/*
 * Gives the hero a weapon ability that leaps toward a chosen target and strikes it, with a
 * cooldown that depends on strength. doAction opens a cell selector unless the ability is cooling
 * down. The listener then picks a landing cell within jump range and weapon reach, plays the jump,
 * and calls strike. On a hit, strike calls knock, which throws the enemy back through onHit. The
 * cooldown field is shared by the listener, act, the overlay and the bundle, and it drops by one
 * on every act.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vulnerable;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.skillfx.CollideFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SkillFx;
import com.obletra.shatteredpixeldungeon.elemental.reactions.Fragile;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.Door;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

public class Collide extends SpecialWeaponBuffs {

    /**
     * Throw duration passed to WandOfBlastWave.throwChar when the enemy is knocked back.
     */
    private static final float KNOCK_DURATION = 0.26f;

    private final CellSelector.Listener collide;
    /**
     * Turns remaining before the ability can be used again; zero or below means ready.
     */
    public float cooldown;

    {
        iconNum = 1;
        cooldown = 0;
    }

    public Collide() {
        super();

        collide =  new CellSelector.Listener() {
            @Override
            public void onSelect(Integer cell ) {

                if (cell == null){
                    return;
                }

                Char enemy = Actor.findChar( cell );

                // Only visible cells are rejected for having no valid enemy, so a cell out of view
                // passes and the jump goes ahead with enemy possibly null.
                if (Dungeon.level.heroFOV[cell]
                        && (enemy == null || enemy == Dungeon.hero || Dungeon.hero.isCharmedBy( enemy ))) {

                    GLog.w( Messages.get("ability_no_target") );
                    return;
                }

                Weapon weapon = (Weapon) Dungeon.hero.belongings.weapon();
                // Strength above the weapon's requirement; with no weapon it counts as zero.
                int extraStr = weapon != null ? Dungeon.hero.STR() - weapon.STRReq() : 0;
                int reachFactor = weapon != null? weapon.reachFactor(Dungeon.hero) : 1;

                //excess strength extends the jump range
                int maxJumpDist = 1;
                int sum = 0;
                // Each extra jump cell costs an increasing amount of spare strength (2, then 3,
                // then 4, and so on). For example, extraStr 0 or 1 gives 1, 2 to 4 gives 2, 5 to 8
                // gives 3, and 9 gives 4. A negative surplus stays at 1.
                for (int k = 2; extraStr >= (sum += k); k++)
                    maxJumpDist = k;
                // A rooted hero cannot move, so only a strike from the current cell is possible.
                if (Dungeon.hero.rooted) maxJumpDist = 0;

                //find the cell closest to the target that is within jump range and reach
                int bestDest = -1;
                int bestJumpDist = -1;
                // Scans every cell of the level; among cells that tie on both distance measures,
                // the lowest index found first is kept.
                for (int c = 0; c < Dungeon.level.length(); c++){
                    //get ideal jump distance
                    int jumpDist = Dungeon.level.distance(Dungeon.hero.pos, c);
                    if (jumpDist > maxJumpDist) continue;

                    //the target must be within reach from the destination
                    int distToEnemy = Dungeon.level.distance(c, cell);
                    if (distToEnemy > reachFactor) continue;

                    //they should be able to get there
                    if (c != Dungeon.hero.pos) {
                        // The hero's own cell is exempt from these checks; any other landing cell
                        // must be unoccupied, and passable unless the hero is flying over a cell
                        // marked avoid.
                        if (Actor.findChar(c) != null) continue;
                        if (!Dungeon.level.passable[c] && !(Dungeon.level.avoid[c] && Dungeon.hero.flying)) continue;
                    }

                    if (bestDest == -1){
                        bestDest = c;
                        bestJumpDist = jumpDist;
                    } else {
                        // Closeness to the target uses trueDistance, while jump and reach limits
                        // use the grid distance.
                        float newTrueDist = Dungeon.level.trueDistance(c, cell);
                        float oldTrueDist = Dungeon.level.trueDistance(bestDest, cell);
                        if (newTrueDist < oldTrueDist){
                            bestDest = c;
                            bestJumpDist = jumpDist;
                        } else if (newTrueDist == oldTrueDist){
                            //tie break by closest to hero
                            if (jumpDist < bestJumpDist){
                                bestDest = c;
                                bestJumpDist = jumpDist;
                            }
                        }
                    }
                }

                // No cell met both the jump limit and the reach limit.
                if (bestDest == -1){
                    GLog.w(Messages.get( "ability_target_range" ));
                    if (Dungeon.hero.rooted) PixelScene.shake( 1 , 1f );
                    return;
                }

                // Recomputed from the chosen cell; this drives the strike's self-debuff, the speck
                // count and the screen shake.
                int jumpDist = Dungeon.level.distance(Dungeon.hero.pos, bestDest);

                // Marks the hero busy; every path below ends in spendAndNext, which uses up the
                // turn.
                Dungeon.hero.busy();

                boolean showFx = Dungeon.hero.sprite != null && (enemy == null || enemy.sprite != null);
                final int dest = bestDest;
                // A one-element holder, so the doJump lambda, written before the effect exists,
                // can still read the CollideFx that is created afterwards with doJump as its
                // callback.
                final CollideFx[] fx = new CollideFx[1];

                // The best cell is the hero's own cell, so the hero strikes in place without
                // jumping; if it cannot attack from there, it still spends an attack's time.
                if (jumpDist == 0){
                    if (enemy != null && Dungeon.hero.canAttack(enemy)){
                        if (showFx) {
                            fx[0] = new CollideFx(Dungeon.hero, enemy, dest, false, null );
                            fx[0].play();
                        }
                        Dungeon.hero.sprite.attack(enemy.pos, () -> {
                            Dungeon.hero.sprite.idle();
                            strike(enemy, 0, fx[0]);
                        });
                    } else {
                        Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay());
                    }
                } else {
                    Callback doJump = () -> {
                        if (fx[0] != null) fx[0].dash();
                        Sample.INSTANCE.play("sounds/miss.mp3");
                        if (enemy != null) {
                            SkillFx.attackAnim( Dungeon.hero, enemy.pos );
                        }
                        Dungeon.hero.sprite.jump(Dungeon.hero.pos, dest, 0, 0.1f, new Callback() {
                            @Override
                            public void call() {
                                //leaving an open door tile
                                if (Dungeon.level.map[Dungeon.hero.pos] == Terrain.OPEN_DOOR) {
                                    Door.leave(Dungeon.hero.pos);
                                }
                                Dungeon.hero.pos = dest;
                                Dungeon.level.occupyCell(Dungeon.hero);
                                Dungeon.observe();

                                // Speck count grows with distance; a 2-cell jump bursts 2 + 2*3 =
                                // 8 specks.
                                CellEmitter.get(dest).burst(Speck.factory(8), 2 + jumpDist*3);

                                // The attack is checked only after landing, so a jump that ends
                                // out of reach just shakes the screen and costs the turn.
                                if (enemy != null && Dungeon.hero.canAttack(enemy)) {
                                    strike(enemy, jumpDist, fx[0]);
                                } else {
                                    if (fx[0] != null) fx[0].end();
                                    PixelScene.shake( jumpDist, 0.1f * jumpDist );
                                    Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay());
                                }
                            }
                        });
                    };

                    if (showFx){
                        fx[0] = new CollideFx(Dungeon.hero, enemy, dest, true, doJump);
                        fx[0].play();
                    } else {
                        // Without sprites, the jump runs at once with no leading effect.
                        doJump.call();
                    }
                }
            }

            private void strike(Char enemy, int jumpDist, CollideFx fx) {
                AttackIndicator.target(enemy);
                int armorBonus = Dungeon.hero.drRoll();
                // Damage multiplier rises 10% per point of strength above 15, for example 1.3 at
                // 18 STR and 0.7 at 12 STR; the attack always hits, and the hero's armor roll is
                // passed as a bonus.
                boolean hit = Dungeon.hero.attack(enemy, 1f + 0.1f * (Dungeon.hero.STR() - 15), armorBonus, Char.INFINITE_ACCURACY);
                Invisibility.dispel();
                // The cooldown starts whether the attack hits or misses.
                cooldown = getCooldownTurns();
                if (!hit){
                    if (fx != null) fx.end();
                    Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay());
                } else {
                    // On a hit the hero takes a self-debuff: Vulnerable for 1 turn after a strike
                    // in place, or Fragile for 3 turns after a jump, with one extra layer per cell
                    // beyond the first (a 3-cell jump adds 2).
                    if (jumpDist == 0){
                        Buff.affect(Dungeon.hero, Vulnerable.class, 1f);
                    } else {
                        Fragile f = Buff.affect(Dungeon.hero, Fragile.class, 3f);
                        if (jumpDist > 1){
                            f.layers += jumpDist - 1;
                        }
                    }
                    Sample.INSTANCE.play("sounds/hit_strong.mp3");
                    // While the effect is still running, the knockback waits for its impact
                    // moment; otherwise it happens at once with a small shake.
                    if (fx != null && !fx.ended()) {
                        fx.impact(() -> knock(enemy));
                    } else {
                        PixelScene.shake( 2 , 0.1f );
                        knock(enemy);
                    }
                }
            }

            private void knock(Char enemy) {
                // Only a living enemy is thrown; the turn is spent either way.
                if (enemy.isAlive()) {
                    onHit(Dungeon.hero, enemy, 0);
                }
                Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay());
            }

            @Override
            public String prompt() {
                return Messages.get(Collide.class, "prompt");
            }

            public void onHit(Char attacker, Char defender, int damage) {
                // The first ray runs from the attacker through the defender. The second restarts
                // from that ray's collision cell toward its final cell as a projectile line, so
                // the defender is thrown 2 cells away from the attacker.
                Ballistica trajectory = new Ballistica(attacker.pos, defender.pos, Ballistica.STOP_TARGET);
                trajectory = new Ballistica(trajectory.collisionPos, trajectory.path.get(trajectory.path.size() - 1), Ballistica.PROJECTILE);
                WandOfBlastWave.throwChar(defender, trajectory, 2, true, true, this, null, KNOCK_DURATION);
            }
        };
    }

    @Override
    public boolean act() {
        if (cooldown > 0) {
            cooldown -= 1f;
            // The weapon-buff UI is refreshed so the countdown overlay follows the new value.
            updateWeaponBuffUI();
        }
        return super.act();
    }

    @Override
    public String actionName() {
        return Messages.get(this, "action_name");
    }

    @Override
    public String getOverlayText() {
        // Shows whole turns left, rounded up, and shows nothing once ready.
        return cooldown > 0 ? String.valueOf((int) Math.ceil(cooldown)) : "";
    }

    public int getCooldownTurns() {
        if (Dungeon.hero == null) return 5; // Fallback
        // Cooldown shrinks by one turn per point of strength, with a floor of 3. For example, 15
        // STR gives 10 turns, and 22 STR or more gives 3.
        return Math.max(3, 25 - Dungeon.hero.STR());
    }


    @Override
    public void doAction() {
        if (cooldown > 0) {
            GLog.w(Messages.get(this, "cooldown", (int)Math.ceil(cooldown)));
            return;
        }
        // Targeting is only offered once the cooldown has reached zero.
        GameScene.selectCell(collide);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put( "cooldown", cooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Restores the saved cooldown, so an ability still cooling down stays unavailable after
        // loading.
        cooldown = bundle.getFloat( "cooldown" );
    }
}
