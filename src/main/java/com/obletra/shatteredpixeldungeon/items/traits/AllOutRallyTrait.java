/*
 * A hero kill from any source other than OTHER, or a hero crit, gives every living ally mob on the
 * level AllOutRallyBuff for 3 turns. While this trait is active, any character carrying that buff
 * gets a 1.4 multiplier on its action-time-scale stat. The pop and the sound play only if at least
 * one ally was rallied.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

public class AllOutRallyTrait extends Trait implements CombatHook, StatProvider {

    @Override public int icon() { return 38; }

    private void triggerRally() {
        if (Dungeon.level == null) return;

        boolean rallied = false;
        for (Mob m : Dungeon.level.mobs) {
            if (m == null || !m.isAlive()) continue;
            if (m.alignment != Char.Alignment.ALLY) continue;

            // prolong refreshes the duration to 3 rather than adding to it, so rapid kills and
            // crits do not stack longer buffs.
            Buff.prolong(m, AllOutRallyBuff.class, 3f);
            if (m.sprite != null) {
                m.sprite.showStatus(0x00ff00, Messages.get(this, "rally_status"));
                m.sprite.emitter().burst(FlameParticle.FACTORY, 4);
            }
            rallied = true;
        }

        if (rallied) {
            pop(Dungeon.hero);
            Sample.INSTANCE.play(Assets.Sounds.CHALLENGE);
        }
    }

    @Override
    public void onEnemyKilled(Hero hero, Char victim, Object cause, GameHooks.KillSource source) {
        // Kills credited to KillSource.OTHER do not rally.
        if (!isActive() || source == GameHooks.KillSource.OTHER) return;
        triggerRally();
    }

    @Override
    public void onHeroCrit(Hero hero, Char victim) {
        if (!isActive()) return;
        triggerRally();
    }

    @Override
    public void contributeStats(Char ch, StatType type, StatAccumulator out) {
        // Only action-time-scale queries are answered; every other stat type passes through
        // untouched.
        if (type != StatType.ACTION_TIME_SCALE) return;
        if (!isActive() || ch == null) return;

        // The buff instance is the source of the multiplier, and it applies to whichever character
        // holds the buff, but only while this trait is active.
        AllOutRallyBuff rally = ch.buff(AllOutRallyBuff.class);
        if (rally != null) {
            out.addMultiplier(rally, "AllOutRally", 1.4f);
        }
    }

    /**
     * A timed buff with no behaviour of its own; it marks rallied allies and draws icon 40 from
     * the new buff sheet.
     */
    public static class AllOutRallyBuff extends FlavourBuff {
        @Override public int icon() { return 40; }
        @Override
        public void tintIcon(Image icon) {
            NewBuffsSpriteSheet.applyIcon(icon, 40);
        }
    }
}
