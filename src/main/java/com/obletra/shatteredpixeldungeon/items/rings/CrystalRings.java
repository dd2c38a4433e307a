package com.obletra.shatteredpixeldungeon.items.rings;

import com.obletra.shatteredpixeldungeon.Challenges;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.crystal.CrystalCraft;
import com.watabou.utils.Random;

/**
 * Helper for creating crystal rings.
 */
public final class CrystalRings {

    /** Lifespan assigned to crystal rings. */
    public static final float LIFESPAN = 1500f;

    private CrystalRings() {
    }

    /** Weights for levels 1..N (level L is at index L-1). Higher weight = more common. */
    public static final float[] LEVEL_WEIGHTS = { 60f, 30f, 10f };
    /** Minimum level present in LEVEL_WEIGHTS. Higher levels are rarer. */
    public static final int MIN_LEVEL = 1;

    /** Whether newly-created Crystal rings are always identified. */
    public static final boolean IDENTIFY_ON_CREATE = true;

    /**
     * Maps a roll in [0,1) onto LEVEL_WEIGHTS by cumulative weight. With weights 60/30/10, a roll
     * of 0.59 gives target 59, which is level 1, and a roll of 0.95 gives target 95, which is
     * level 3.
     */
    public static int levelForRoll(float roll) {
        float total = 0f;
        for (float w : LEVEL_WEIGHTS) total += w;
        float target = roll * total;
        float acc = 0f;
        for (int i = 0; i < LEVEL_WEIGHTS.length; i++) {
            acc += LEVEL_WEIGHTS[i];
            if (target < acc) return MIN_LEVEL + i;
        }
        // Reached only when the target reaches the weight total, as with a roll of 1.0. It clamps
        // to the highest level.
        return MIN_LEVEL + LEVEL_WEIGHTS.length - 1;
    }

    public static int rollLevel() {
        return levelForRoll(Random.Float());
    }

    public static Ring create() {
        Ring r;
        // Redraws until the challenges allow the ring, so a blocked ring is never returned.
        do {
            r = (Ring) Generator.randomUsingDefaults(Generator.Category.RING);
        } while (Challenges.isItemBlocked(r));
        return convert(r, rollLevel());
    }

    public static Ring convert(Ring r, int level) {
        r.level(level);
        r.cursed = false;
        r.cursedKnown = true;
        r.levelKnown = true;
        r.makeCrystal(new CrystalCraft(LIFESPAN));
        r.bones = false;
        r.identify(false);
        return r;
    }
}
