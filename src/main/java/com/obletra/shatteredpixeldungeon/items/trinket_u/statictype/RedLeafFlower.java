/*
 * Equipped trinket with linked mechanics sharing the charge and primed state. Damage the hero
 * deals raises charge toward 1. Each trinket turn while unprimed drains it toward -1, where it
 * inflicts bleeding and resets to -0.5. Reaching 1 primes the flower, shown by an idle sprite
 * effect: the next damaging hit heals the hero and clears the prime. Separately, a hero death
 * while equipped is cancelled once: HP is restored to 40%, most negative buffs are removed, and
 * the trinket unequips itself on the render thread.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.AllyBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.LostInventory;
import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.RedLeafFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.SpriteRenderHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

import java.util.ArrayList;

public class RedLeafFlower extends StaticTrinket implements RedLeafFX.PrimedState, CombatHook, SpriteRenderHook {

    private static final String CHARGE_KEY = "flower_charge";
    private static final String PRIMED_KEY = "flower_primed";

    public float charge = 0f; // -1.0 to 1.0
    public boolean primed = false;

    /**
     * Set when the death save fires, so it cannot fire twice and the primed visual stops. Volatile
     * makes the write visible to the render thread that runs the revive callback. Being transient,
     * it starts false again on a reloaded copy.
     */
    private transient volatile boolean consumed = false;
    /**
     * Idle effect currently attached to the hero sprite. It is rebuilt whenever it has died or the
     * sprite has changed.
     */
    private transient RedLeafFX.Idle idleFx;

    public RedLeafFlower() {
        image = 11;
    }

    @Override
    public void activate(Char ch) {}

    @Override
    public String desc() {
        // Charge shown as a signed percentage, e.g. -0.37 becomes -37. The second argument is the
        // same depth divisor used for charge gain.
        int chargePct = Math.round(charge * 100);
        return Messages.get(this, "desc",
                chargePct,
                Math.max(10, Dungeon.depth),
                primed ? "\n" + Messages.get(this, "desc_primed") : "");
    }

    // --- PrimedState ---

    @Override
    public boolean showPrimed() {
        return primed && !consumed;
    }

    // --- Visual feedback: idle effect while primed ---

    @Override
    public void onSpriteUpdate(HeroSprite sprite) {
        if (!showPrimed() || sprite == null || sprite.parent == null || sprite.ch != Dungeon.hero || GameScene.scene == null) return;

        // Keep one idle attached to the current hero sprite.
        if (idleFx == null || !idleFx.alive || idleFx.sprite() != sprite) {
            // A live effect tied to an older sprite is removed before a new one is attached, so
            // only one idle effect runs.
            if (idleFx != null && idleFx.alive) idleFx.killAndErase();
            idleFx = RedLeafFX.Idle.attach(sprite, this);
        }
        idleFx.ping();
    }

    // --- Charge decay and charging on damage dealt ---

    @Override
    public void onTrinketTurn(Hero hero) {
        if (!isEquipped(hero)) return;

        // Once primed, charge no longer decays.
        if (primed) return;

        // Charge decays each turn; reaching -1 triggers a bleeding backlash.
        charge = Math.max(-1f, charge - 0.01f);
        // Starting from 0, 100 turns of decay reach -1. After the reset to -0.5, the next backlash
        // comes 50 turns later.
        if (charge <= -1f) {
            // Bleed level is a tenth of max HP, e.g. HT 50 gives 5.
            float bleedLevel = hero.HT * 0.30f / 3f;
            Buff.affect(hero, Bleeding.class).set(bleedLevel);
            GLog.w(Messages.get(this, "backlash"));
            charge = -0.5f;
        }
    }

    @Override
    public void onHeroDealtDamage(Hero hero, Char enemy, int dmg) {
        if (!isEquipped(hero) || enemy == null || dmg <= 0) return;

        if (primed) {
            // Consume prime and heal instead of charging.
            float baseHeal = dmg / 3f;
            // The heal is dmg/3, halved above 75% HP and doubled at or below 50%. For example, 12
            // damage at 20/50 HP (ratio 0.4) heals 4*2 = 8. At least 1 HP is healed, and HP is
            // capped at HT.
            float hpRatio = (float) hero.HP / hero.HT;

            if (hpRatio > 0.75f) {
                baseHeal *= 0.5f;
            } else if (hpRatio <= 0.5f) {
                baseHeal *= 2f;
            }

            int healAmount = Math.max(1, Math.round(baseHeal));
            hero.HP = Math.min(hero.HT, hero.HP + healAmount);

            if (hero.sprite != null && ((CharSprite) hero.sprite).visible) {
                // Flag a killing blow (or overkill) for the effect.
                boolean kill = dmg >= (enemy.HP + enemy.shielding());
                RedLeafFX.Lifesteal.show(hero, enemy, kill);
            }
            GLog.i(Messages.get(this, "lifesteal", healAmount));

            // The prime is spent and charge restarts from 0 rather than keeping its full value.
            charge = 0f;
            primed = false;
            updateQuickslot();
            return;
        }

        float scaleFactor = Math.max(10, Dungeon.depth);
        // The divisor is the depth, but never less than 10. For example, 20 damage at depth 5 uses
        // divisor 10 and adds 0.2, so five such hits from 0 prime the flower. The same hit at
        // depth 20 adds only 0.1.
        float gain = (dmg / scaleFactor) * 0.10f;

        charge = Math.min(1f, charge + gain);

        if (charge >= 1f) {
            charge = 1f;
            primed = true;
            GLog.p(Messages.get(this, "primed"));
            updateQuickslot();
        }
    }

    // --- Death interception ---

    @Override
    public boolean onCharDie(Char ch, Object cause) {
        if (!(ch instanceof Hero)) return false;
        Hero hero = (Hero) ch;
        // consumed makes this a single save for this loaded trinket. Returning false leaves the
        // death to proceed.
        if (consumed || !isEquipped(hero)) return false;

        consumed = true;

        // Trinket stays equipped for the revive effect, then removes itself.
        hero.interrupt();
        // 40% of max HP rounded, e.g. HT 50 gives 20. The max keeps at least 1 HP when HT is tiny.
        hero.HP = Math.max(1, Math.round(hero.HT * 0.40f));

        // Clear negative buffs, keep positive ones
        ArrayList<Buff> toRemove = new ArrayList<>();
        // Negative buffs are collected first and detached in a separate loop, so the scan itself
        // removes nothing. Ally, lost-inventory and temperature buffs are kept even though
        // negative.
        for (Buff b : hero.buffs()) {
            if (b.type != Buff.buffType.NEGATIVE) continue;
            if (b instanceof AllyBuff) continue;
            if (b instanceof LostInventory) continue;
            if (b instanceof Temperature) continue;
            toRemove.add(b);
		}
		for (Buff b : toRemove) b.detach();

        final Object deathCause = cause;

        GLog.p(Messages.get(this, "revive"));

        final Hero fHero = hero;
        final RedLeafFlower self = this;
        // The effect and the unequip are deferred to the render thread. The method returns true
        // without waiting for them, and consumed blocks a second interception in the meantime.
        Game.runOnRenderThread(new Callback() {
            @Override
            public void call() {
                RedLeafFX.Revive.play(fHero, deathCause);

                // Remove ourselves and refresh hook listeners after the effect starts.
                if (fHero.belongings.equippedTrinkets != null) {
                    fHero.belongings.equippedTrinkets.remove(self);
                }
                // The quickslot entry is cleared as well, so no slot keeps pointing at the removed
                // trinket.
                Dungeon.quickslot.clearItem(self);
                self.onDetach();
                GameHooks.invalidateListenerCache();
                EquipTrinket.updateTrinketUI();
            }
        });

        return true; // Death prevented
    }

    // --- Bundling ---

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(CHARGE_KEY, charge);
        bundle.put(PRIMED_KEY, primed);
        // consumed is not persisted.
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // primed is restored as saved, so a primed flower stays primed across a reload, and its
        // decay stays paused.
        charge = bundle.getFloat(CHARGE_KEY);
        primed = bundle.getBoolean(PRIMED_KEY);
    }
}
