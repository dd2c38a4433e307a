/*
 * Gives the hero a whip bind that roots an enemy at range and holds it for a few turns. doAction
 * releases an active bind, refuses while on cooldown, or opens a cell selector whose listener
 * checks the target, then roots and strikes it and binds it if it survives. act runs each turn: it
 * counts the cooldown down, and while bound it ends the bind when the hero leaves the start cell,
 * the enemy dies or drifts out of reach, or bindTurns runs out. Every release clears the bind
 * fields, removes the enemy's Roots and sets a 6-turn cooldown; fx is the visible tether the bind
 * shares across these methods.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SkillFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.TightenFx;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

public class Tighten extends SpecialWeaponBuffs {

    /**
     * The enemy currently held; non-null means a bind is active. It is not written to the bundle.
     */
    public Char boundEnemy = null;
    /**
     * Cell the hero stood on when the bind began, or -1 when there is no bind; stepping off it
     * ends the bind.
     */
    public int startHeroPos = -1;
    /**
     * Bind turns left; each release, detach and new bind resets it to 3, so a bind is released on
     * the third act (3 to 2 pulse, 2 to 1 pulse, 1 to 0 expire).
     */
    public float bindTurns = 3f;
    /**
     * Turns before the ability can be used again; act lowers it by 1, so a 6-turn cooldown clears
     * after six acts.
     */
    public float cooldown = 0f;
    private transient TightenFx fx = null;

    public Tighten() {
        iconNum = 4;
    }

    /**
     * True only when the hero carries this buff and its bound enemy is still alive; a null hero
     * gives false.
     */
    public static boolean isWhipBound(Hero hero) {
        if (hero == null) return false;
        Tighten t = hero.buff(Tighten.class);
        return t != null && t.boundEnemy != null && t.boundEnemy.isAlive();
    }

    @Override
    public boolean act() {
        super.act();

        if (Dungeon.hero == null) {
            detach();
            return true;
        }

        // The bound target is not saved, so a bind that was under way when the game was saved
        // ends on load like a release.
        if (boundEnemy == null && startHeroPos != -1) {
            release(6f);
            return true;
        }

        if (cooldown > 0f) {
            cooldown -= 1f;
            SpecialWeaponBuffs.updateWeaponBuffUI();
        }

        if (boundEnemy != null) {
            if (startHeroPos != -1 && Dungeon.hero.pos != startHeroPos) {
                GLog.i(Messages.get(this, "moved_release"));
                release(6f);
                return true;
            }

            // Without a weapon, reach falls back to 3, matching the listener's default.
            int reach = Dungeon.hero.belongings.weapon != null
                    ? Dungeon.hero.belongings.weapon.reachFactor(Dungeon.hero) : 3;
            // The bind holds one tile beyond the binding reach, e.g. with reach 3 an enemy at
            // distance 4 stays bound.
            if (boundEnemy.isAlive() && Dungeon.level.distance(Dungeon.hero.pos, boundEnemy.pos) <= reach + 1) {
                bindTurns -= 1f;
                if (bindTurns <= 0f) {
                    GLog.i(Messages.get(this, "expired"));
                    release(6f);
                } else {
                    // Redraws the tether if it ended or is fading out, then pulses it; bf can be
                    // null when no sprites or game scene exist.
                    TightenFx bf = showBound(reach);
                    if (bf != null) bf.pulse();
                }
                return true;
            }

            // Reached when the enemy is dead or has moved beyond reach + 1.
            GLog.i(Messages.get(this, "released"));
            release(6f);
            return true;
        }

        return true;
    }

    /**
     * Reuses the live tether and builds a new one only if both sprites exist and the game scene is
     * showing.
     */
    private TightenFx showBound(int reach) {
        if (fx == null || fx.ended() || fx.releasing()) {
            if (boundEnemy != null && Dungeon.hero.sprite != null && boundEnemy.sprite != null
                    && ObleTraDungeon.scene() instanceof GameScene) {
                fx = new TightenFx(Dungeon.hero, boundEnemy, reach, null, true);
                fx.play();
            }
        }
        return fx;
    }

    /**
     * Nulling fx makes the next showBound build a fresh tether instead of reusing a released one.
     */
    private void releaseFx() {
        if (fx != null) {
            fx.release();
            fx = null;
        }
    }

    /**
     * Detaches whatever Roots buff the enemy has and starts the cooldown.
     */
    private void release(float cooldownTurns) {
        releaseFx();
        if (boundEnemy != null && boundEnemy.buff(Roots.class) != null) {
            boundEnemy.buff(Roots.class).detach();
        }
        boundEnemy = null;
        startHeroPos = -1;
        bindTurns = 3f;
        startCooldown(cooldownTurns);
    }

    private void startCooldown(float turns) {
        cooldown = turns;
        SpecialWeaponBuffs.updateWeaponBuffUI();
    }

    @Override
    public String actionName() {
        return Messages.get(this, boundEnemy != null ? "action_release" : "action_bind");
    }

    @Override
    public String getOverlayText() {
        // The overlay shows the cooldown rounded up, e.g. 2.5 shows "3".
        if (cooldown > 0) return String.valueOf((int) Math.ceil(cooldown));
        return super.getOverlayText();
    }

    @Override
    public void doAction() {
        if (cooldown > 0) {
            GLog.w(Messages.get(this, "cooldown", (int) Math.ceil(cooldown)));
            return;
        }

        if (boundEnemy != null) {
            GLog.i(Messages.get(this, "manual_release"));
            release(6f);
            return;
        }

        GameScene.selectCell(tightenListener);
    }

    @Override
    public void detach() {
        // Clears the bind like release but starts no cooldown.
        releaseFx();
        if (boundEnemy != null && boundEnemy.buff(Roots.class) != null) {
            boundEnemy.buff(Roots.class).detach();
        }
        boundEnemy = null;
        startHeroPos = -1;
        bindTurns = 3f;
        super.detach();
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // Saving startHeroPos without the enemy lets act spot an interrupted bind after loading.
        bundle.put("startHeroPos", startHeroPos);
        bundle.put("bindTurns", bindTurns);
        bundle.put("cooldown", cooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        startHeroPos = bundle.getInt("startHeroPos");
        bindTurns = bundle.getFloat("bindTurns");
        cooldown = bundle.getFloat("cooldown");
    }

    private final CellSelector.Listener tightenListener = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer cell) {
            if (cell == null) return;

            Char enemy = Actor.findChar(cell);
            // Only a visible character other than the hero can be bound.
            if (enemy == null || enemy == Dungeon.hero || !Dungeon.level.heroFOV[cell]) {
                GLog.w(Messages.get(SpecialWeaponBuffs.class, "bad_target"));
                return;
            }

            Weapon wep = (Weapon) Dungeon.hero.belongings.weapon;
            int reach = wep != null ? wep.reachFactor(Dungeon.hero) : 3;
            int dist = Dungeon.level.distance(Dungeon.hero.pos, cell);
            // Adjacent targets are refused; with reach 3 only distances 2 and 3 pass.
            if (dist < 2 || dist > reach) {
                GLog.w(Messages.get(Tighten.class, "range_req", reach));
                return;
            }

            // The hero stays busy until strike spends the turn.
            Dungeon.hero.busy();
            Callback strike = () -> {
                // Roots go on before the hit so the bind holds from the moment of the strike.
                Buff.affect(enemy, Roots.class, 3f);
                Dungeon.hero.attack(enemy, 1f, 0, Char.INFINITE_ACCURACY);
                // A bind forms only if the enemy survives; a killed enemy just drops the tether.
                if (enemy.isAlive()) {
                    boundEnemy = enemy;
                    startHeroPos = Dungeon.hero.pos;
                    bindTurns = 3f;
                    GLog.i(Messages.get(Tighten.class, "bound"));
                } else {
                    releaseFx();
                }
                Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay());
                SpecialWeaponBuffs.updateWeaponBuffUI();
            };

            // Without both sprites or a visible enemy, the plain attack animation runs strike;
            // otherwise the tether effect plays and calls strike itself, and fx keeps it for
            // showBound to reuse.
            if (Dungeon.hero.sprite == null || enemy.sprite == null || !((CharSprite) enemy.sprite).visible) {
                Dungeon.hero.sprite.attack(enemy.pos, strike);
            } else {
                SkillFx.attackAnim(Dungeon.hero, enemy.pos);
                fx = new TightenFx(Dungeon.hero, enemy, reach, strike);
                fx.play();
            }
        }

        @Override
        public String prompt() {
            return Messages.get(Tighten.class, "prompt");
        }
    };
}
