/*
 * A neutral, announced buff that counts down by one each tick and kills its target, naming
 * DeathCounter as the cause, once the count runs out. Until then it shows the remaining count in
 * red above the target's sprite.
 */
package com.obletra.shatteredpixeldungeon.custom.buffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.CounterBuff;
import com.obletra.shatteredpixeldungeon.custom.messages.M;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

public class DeathCounter extends CounterBuff {

    {
        type = Buff.buffType.NEUTRAL;
        announced = true;
    }

    @Override
    public int icon() {
        return 7;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 50);
    }

    @Override
    public boolean act() {
        countDown(1f);
        // Example: with a count of 3, the first act leaves 2 and shows "2", the second shows "1",
        // and the third reaches 0, then detaches and kills. A count already at or below 0 kills on
        // the first act.
        if (count() <= 0) {
            detach();
            target.die(DeathCounter.class);
        } else {
            target.sprite.showStatus(0xFF0000, String.valueOf(count()));
        }

        spend(TICK);
        return true;
    }

    @Override
    public String desc() {
        // The description is formatted with the remaining count, so it changes as the timer falls.
        return M.L(this, "desc", count());
    }

    @Override
    public String toString() {
        return Messages.get(this, "name");
    }
}
