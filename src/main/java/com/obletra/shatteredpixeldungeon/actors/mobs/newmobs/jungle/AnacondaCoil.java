/*
 * Defines a rooting buff that counts struggles against a required total, shows that progress as an
 * icon label and fade, and saves both counters.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundle;

/**
 * 缠绕状态：基于 {@link Roots} 的定身，记录已挣扎次数与挣脱所需次数。
 */
public class AnacondaCoil extends Roots {

    {
        announced = false;
    }

    /** 缠绕持续时间。 */
    public static final float DURATION = 30f;

    /** 已挣扎次数。 */
    public int struggles = 0;
    /** 挣脱所需次数。 */
    public int needed = 3;

    private static final String STRUGGLES = "struggles";
    private static final String NEEDED = "needed";

    public AnacondaCoil() { super(); }

    @Override
    public String iconTextDisplay() { return struggles + "/" + needed; }

    /** 图标按挣扎进度淡出。 */
    @Override
    public float iconFadePercent() {
        // The check on needed prevents division by zero and gives no fade. Otherwise the ratio is
        // capped at 1, so 2 of 3 gives about 0.67 and 5 of 3 gives 1.
        return needed <= 0 ? 0f : Math.min(1f, struggles / (float) needed);
    }

    @Override
    public String name()  { return Messages.get(this, "name");  }
    @Override
    public String desc()  { return Messages.get(this, "desc", struggles, needed); }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(STRUGGLES, struggles);
        bundle.put(NEEDED, needed);
    }
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        struggles = bundle.getInt(STRUGGLES);
        // Bundles without the needed key fall back to 3, the field's default.
        needed = bundle.contains(NEEDED) ? bundle.getInt(NEEDED) : 3;
    }
}
