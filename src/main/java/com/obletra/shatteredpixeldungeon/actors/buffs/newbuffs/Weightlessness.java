/*
 * A timed negative buff that lifts its target. Attaching forces flying on any char without
 * IMMOVABLE and removes Roots. Detaching keeps flying only if the char flew before, or still has
 * Levitation, FlightBuff or another Weightlessness. Static helpers let other code use it:
 * applyAreaWave prolongs the buff on living, non-immune chars within a reachable radius. altitude
 * turns intensity into a height, and distance3D and canReach fold that height into map distance.
 * accuracyFactor and evasionFactor return reduced factors while the buff is present. Intensity and
 * the prior flying flag are saved with the buff.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionVfx;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.BArray;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;

public class Weightlessness extends FlavourBuff {

    public static final float DEFAULT_DURATION = 10f;
    public static final float DEFAULT_INTENSITY = 1f;

    /**
     * accuracyFactor and evasionFactor return these values for any char carrying the buff, and 1
     * otherwise.
     */
    public static final float ACCURACY_FACTOR = 0.45f;
    public static final float EVASION_FACTOR  = 0.45f;

    private float intensity = DEFAULT_INTENSITY;
    private boolean wasInnateFlying = false; // 进入前是否原本就飞行（含天生/长久）

    private static final String INTENSITY = "intensity";
    private static final String WAS_INNATE_FLYING = "was_innate_flying";

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    /**
     * Intensity only grows and never drops below 0.5. With 1 stored, set(0.2) keeps 1, and set(2)
     * gives 2.
     */
    public void set(float amount) {
        // 强度取最大
        intensity = Math.max(intensity, Math.max(0.5f, amount));
    }

    public float intensity() {
        return intensity;
    }

    @Override
    public boolean attachTo(Char target) {
        if (super.attachTo(target)) {
            // Flight from Levitation or FlightBuff is not counted as innate. Those buffs are
            // rechecked in detach instead, so they decide whether flying survives.
            wasInnateFlying = target.flying && target.buff(Levitation.class) == null && target.buff(FlightBuff.class) == null;
            // 非不可移动的角色强制飞行
            if (!target.properties().contains(Char.Property.IMMOVABLE)) {
                target.flying = true;
            }
            // 解除已有定身类效果
            Roots.detach(target, Roots.class);
            return true;
        }
        return false;
    }

    @Override
    public void detach() {
        // The char is read before super.detach runs. The loop below still skips this instance in
        // case it remains in the buff list.
        Char t = target;
        super.detach();
        if (t != null) {
            boolean keepFlying = wasInnateFlying;
            if (!keepFlying) {
                for (Buff b : t.buffs()) {
                    if (b == this) continue;
                    // Another Weightlessness also counts, so overlapping instances keep the char
                    // airborne.
                    if (b instanceof Levitation || b instanceof FlightBuff || b instanceof Weightlessness) {
                        keepFlying = true;
                        break;
                    }
                }
            }
            t.flying = keepFlying;

            // 若不再飞行，需要重新占领地图格子，以免出现“不占位”问题
            if (!keepFlying && Game.instance != null && ObleTraDungeon.scene() instanceof GameScene && Dungeon.level != null) {
                if (t.isAlive()) {
                    Dungeon.level.occupyCell(t);
                }
            }
        }
    }



    /**
     * 应用一次失重波。
     *  - 中心 cell；radius 为半径（基于非实体格的可达距离）。
     *  - duration：持续时间；intensity：失重强度。
     *  - 对失重免疫的角色不受影响。
     */
    public static void applyAreaWave(int centerCell, int radius, float duration, float intensity) {
        if (Dungeon.level == null || centerCell < 0 || centerCell >= Dungeon.level.length()) return;

        // 以非实体格为可通行格计算距离图，仅比较 PathFinder.distance[] 判断范围内的格子
        PathFinder.buildDistanceMap(centerCell, BArray.not(Dungeon.level.solid, null), radius);

        for (int i = 0; i < PathFinder.distance.length; i++) {
            // Cells beyond the radius, or not reachable, keep Integer.MAX_VALUE and are skipped.
            if (PathFinder.distance[i] < Integer.MAX_VALUE) {
                Char ch = Actor.findChar(i);
                if (ch == null || !ch.isAlive()) continue;
                if (ch.isImmune(Weightlessness.class)) continue;

                // prolong extends the remaining time to at least duration rather than adding to
                // it, and set keeps the larger intensity. As a result, repeated waves do not
                // stack.
                Weightlessness w = Buff.prolong(ch, Weightlessness.class, duration);
                if (w != null) {
                    w.set(intensity);
                }
            }
        }
    }

    @Override
    public void fx(boolean on) {
        // Without a running app, target or sprite there is nothing to draw, so effects are
        // skipped.
        if (Gdx.app == null || target == null || target.sprite == null) return;
        if (on) {
            EnhancedPotionVfx.attachWeightlessness(target);
        } else {
            EnhancedPotionVfx.detachWeightlessness(target);
        }
    }

    // 计算角色“高度”：将失重强度近似为高度，至少为 1
    public static float altitude(Char c) {
        if (c == null || c.properties().contains(Char.Property.IMMOVABLE)) return 0f;
        Weightlessness w = c.buff(Weightlessness.class);
        // Example: an intensity of 0.5 after a restore still gives altitude 1. An unaffected or
        // IMMOVABLE char is at 0.
        return w != null ? Math.max(1f, w.intensity) : 0f;
    }

    public static double altitudeDiff(Char a, Char b) {
        return Math.abs(altitude(a) - altitude(b));
    }

    // 三维距离（X-Y 为地图距离，Z 为高度差）
    public static double distance3D(Char a, Char b) {
        if (a == null || b == null || Dungeon.level == null) return Double.MAX_VALUE;
        int dxy = Dungeon.level.distance(a.pos, b.pos);
        double dz = altitudeDiff(a, b);
        // Example: a map distance of 3 with a height difference of 1 gives about 3.16; with equal
        // heights it stays 3.
        return dz == 0 ? dxy : Math.hypot(dxy, dz);
    }

    // 统一“是否在攻击范围内”的判定。
    public static boolean canReach(Char attacker, Char defender, int range) {
        if (attacker == null || defender == null || Dungeon.level == null) return false;
        double dz = altitudeDiff(attacker, defender);
        if (dz == 0) {
            return Dungeon.level.distance(attacker.pos, defender.pos) <= range;
        } else {
            // Example: at range 1, an adjacent target with a height difference of 1 is about 1.41
            // away, so it is out of reach. The 1e-4 margin absorbs float error in hypot.
            return distance3D(attacker, defender) <= range + 1e-4;
        }
    }

    // 命中/回避折减的全局钩子。
    public static float accuracyFactor(Char c) {
        return (c != null && c.buff(Weightlessness.class) != null) ? ACCURACY_FACTOR : 1f;
    }
    
    public static float evasionFactor(Char c) {
        return (c != null && c.buff(Weightlessness.class) != null) ? EVASION_FACTOR : 1f;
    }

    @Override
    public int icon() {
        return 1;
    }

    @Override
    public void tintIcon(Image icon) {
        // 使用新增的失重图标样式
        NewBuffsSpriteSheet.applyIcon(icon, 28);
    }

    @Override
    public float iconFadePercent() {
        // The fill uses a fixed 10 turns: 7 turns left gives 0.3. Longer durations clamp to 0
        // until fewer than 10 turns remain.
        return Math.max(0, (10 - visualcooldown()) / 10f);
    }

    @Override
    public String desc() {
        // Shows intensity with up to two decimals, such as 1.5 or 2.
        String strVal = Messages.decimalFormat("#.##", intensity);
        return Messages.get(this, "desc", strVal, dispTurns());
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(INTENSITY, intensity);
        bundle.put(WAS_INNATE_FLYING, wasInnateFlying);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // An absent key leaves the default of 1; a present value is clamped to at least 0.5, as in
        // set.
        if (bundle.contains(INTENSITY)) {
            intensity = Math.max(0.5f, bundle.getFloat(INTENSITY));
        }
        wasInnateFlying = bundle.getBoolean(WAS_INNATE_FLYING);
    }
}
