package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;

import java.util.ArrayList;

/**
 * Left monocle effect: gold motes rising off the struck enemy on the side
 * facing the hero, drawn by {@link LeftMonocleRaster}.
 */
public class LeftMonocleFX extends RasterFX {

    /**
     * show reads and changes this list only inside the render-thread callback.
     */
    private static final ArrayList<LeftMonocleFX> ACTIVE = new ArrayList<>();

    // per-trigger seed generator
    private static long seeds = 0x1EF70C1E;

    private CharSprite enemy;

    private LeftMonocleFX() {
        super(new LeftMonocleRaster());
    }

    /**
     * The static seed is advanced under a lock, so concurrent callers never get the same step.
     */
    private static synchronized long nextSeed() {
        // 64-bit linear congruential step
        seeds = seeds * 6364136223846793005L + 1442695040888963407L;
        // Keeps 31 bits taken from above the low bits, which cycle with short periods in this
        // generator.
        return (seeds >>> 17) & 0x7FFFFFFFL;
    }

    /**
     * Shows the motes for a hit that earned {@code gold}; nothing is shown for
     * a non-positive amount.
     */
    public static void show(Hero hero, Char enemy, int gold, boolean kill) {
        if (hero == null || enemy == null || gold <= 0) {
            return;
        }
        CharSprite hs = hero.sprite;
        CharSprite es = enemy.sprite;
        if (hs == null || es == null) {
            return;
        }
        // The seed is drawn on the calling thread, before the hand-off.
        long seed = nextSeed();
        Game.runOnRenderThread(() -> {
            if (hs.parent == null || es.parent == null || !es.visible) {
                return;
            }
            // one effect per enemy: a new hit replaces the old one; finished
            // entries are pruned here
            for (int i = ACTIVE.size() - 1; i >= 0; i--) {
                LeftMonocleFX old = ACTIVE.get(i);
                if (old.enemy == es) {
                    old.killAndErase();
                } else if (old.parent == null) {
                    ACTIVE.remove(i);
                }
            }
            // side facing the hero, by the sprites' centers with 1px tolerance;
            // otherwise by the enemy's facing
            float ecx = es.bodyX() + es.bodyWidth() / 2f;
            float hcx = hs.bodyX() + hs.bodyWidth() / 2f;
            // For example, a hero center 3px left of the enemy gives -1. Within 1px the enemy's
            // facing decides.
            int toHero = Math.abs(hcx - ecx) >= 1f
                    ? (hcx < ecx ? -1 : 1)
                    : (es.flipHorizontal ? -1 : 1);

            LeftMonocleFX fx = new LeftMonocleFX();
            fx.enemy = es;
            ((LeftMonocleRaster) fx.raster).reset(seed,
                    LeftMonocleRaster.hitX(es.bodyX(), es.bodyWidth(), toHero),
                    LeftMonocleRaster.hitY(es.bodyY(), es.bodyHeight()),
                    toHero, gold, kill);
            ACTIVE.add(fx);
            fx.start();
        });
    }

    @Override protected void onFinish() {
        ACTIVE.remove(this);
        enemy = null;
    }
}
