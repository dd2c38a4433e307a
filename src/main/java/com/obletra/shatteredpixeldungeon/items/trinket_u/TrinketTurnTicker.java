package com.obletra.shatteredpixeldungeon.items.trinket_u;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;

/**
 * Per-hero buff that drives trinket per-turn effects. Spends 1.0 turn per
 * act, so every active trinket's {@link EquipTrinket#onTrinketTurn} runs
 * once per hero turn.
 */
public class TrinketTurnTicker extends Buff {

    {
        type = buffType.NEUTRAL;
        announced = false;
        // Keep ticking after the hero is revived.
        revivePersists = true;
    }

    @Override
    public boolean act() {
        // A dead hero skips the hooks, but a tick is still spent, so the buff stays scheduled.
        if (target instanceof Hero && target.isAlive()) {
            tick((Hero) target);
        }
        spend(TICK);
        return true;
    }

    /**
     * Does nothing for a null hero or null belongings. It can also be called directly, without the
     * buff.
     */
    public static void tick(Hero hero) {
        if (hero == null || hero.belongings == null) return;
        // Every active trinket gets its per-turn hook this turn.
        for (EquipTrinket t : hero.belongings.activeTrinkets()) {
            t.onTrinketTurn(hero);
        }
    }

}
