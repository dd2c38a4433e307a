/*
 * Turns one call into a layered visual effect. The slash methods draw a coloured arc with
 * SlashArc, then call the matching burst at the same point. The bursts and the trail helper place
 * their visuals in the group that holds the hero's sprite, and return early when there is no hero,
 * sprite or parent group. The particle specs are static finals, so every burst that names one
 * shares the same configured instance.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Group;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;

/**
 * 1行で豪華なエフェクトを出すためのプリセットファクトリ。
 * アビリティ固有の見せ場を量産するときは、ここに1行追加するだけ。
 *
 *   VFXPresets.inkSlash(heroCenter, angle, cell.size * 1.5f);
 *
 * FX layer は sheet の parent を辿って取得する。
 * parent が取れなかった場合は no-op でサイレント skip（nil-guard）。
 */
public class VFXPresets {

    // ----- particle specs -----------------------------------------------------

    public static final ParticleSpec SINKING_INK_SPEC = new ParticleSpec()
            .lifetime(0.45f, 0.7f)
            .speed(80, 160).damping(5.5f)
            .omniDirectional()
            .size(6, 1).sizeCurve(Easing.BURST_PULSE)
            .gradient(ColorGradient.INK_SINKING)
            .blend(ParticleSpec.BlendMode.LIGHT)
            .turbulence(12, 25);

    /**
     * Its positive vertical gravity has the opposite sign to the ember spec's, so these particles
     * and embers are pulled in opposite vertical directions.
     */
    public static final ParticleSpec BLEED_BURST_SPEC = new ParticleSpec()
            .lifetime(0.35f, 0.55f)
            .speed(90, 210).damping(3.8f)
            .gravity(0, 180)
            .size(5, 0.5f).sizeCurve(Easing.EASE_OUT_QUAD)
            .gradient(ColorGradient.BLEED_CRIMSON)
            .blend(ParticleSpec.BlendMode.SCREEN);

    /**
     * Negative vertical gravity, an end size of 0 and a random spin make this spec's particles
     * rise, shrink away and tumble.
     */
    public static final ParticleSpec FIRE_EMBER_SPEC = new ParticleSpec()
            .lifetime(0.5f, 0.85f)
            .speed(50, 120).damping(2.2f)
            .gravity(0, -60)
            .size(4, 0).sizeCurve(Easing.EASE_OUT_CUBIC)
            .gradient(ColorGradient.FIRE_RAMP)
            .blend(ParticleSpec.BlendMode.LIGHT)
            .rotation(0, 360, -120, 120);

    /** FX layer を取得。sheet の parent を辿る（nil-guard 付き、失敗で null）。 */
    private static Group getFXLayer() {
        // Null here tells every caller to skip its work, so a missing hero or sprite never throws.
        if (Dungeon.hero == null || Dungeon.hero.sprite == null) return null;
        CharSprite sheet = Dungeon.hero.sprite;
        // A sprite not yet added to any group has no parent to host effects.
        if (sheet.parent == null) return null;
        return sheet.parent;
    }

    // ----- high-level接口 --------------------------------------------------------

    /** インクスラッシュ：沈むインクの弧 + 飛沫 + 地面シェルウェーブ */
    public static void inkSlash(PointF worldPos, float angleDeg, float radius) {
        // The arc is drawn whether or not sinkBurst then finds a layer, since only the burst
        // checks for one.
        SlashArc.slash(worldPos, angleDeg, radius, ColorGradient.INK_SINKING);
        // Ink uses 16 particles, while bleedSlash uses 20.
        sinkBurst(worldPos.x, worldPos.y, 16);
    }

    /** ブリードスラッシュ：赤い三日月 + 放射ブラッドバースト + 地面赤リング */
    public static void bleedSlash(PointF worldPos, float angleDeg, float radius) {
        SlashArc.slash(worldPos, angleDeg, radius, ColorGradient.BLEED_CRIMSON);
        bleedBurst(worldPos.x, worldPos.y, 20);
    }

    /** 沈むインクバースト：中心吸引式で粒子が集まる */
    public static void sinkBurst(float x, float y, int count) {
        Group fx = getFXLayer();
        if (fx == null) return;
        // 着弾地点インパクトリング
        ShockwaveRing.at(new PointF(x, y), 28, ColorGradient.INK_SINKING);
        // recycle can hand back an idle emitter already in the layer, and the cast is needed
        // because it returns a general group member.
        ModernEmitter emitter = (ModernEmitter) fx.recycle(ModernEmitter.class);
        // Moving the emitter to the front draws its particles above the layer's other members,
        // sprites included.
        fx.bringToFront(emitter);
        // The attractor is placed at the burst origin, so the particles fired outward are drawn
        // back toward that point.
        emitter.addAttractor(x, y, 90, 36);
        emitter.burst(x, y, SINKING_INK_SPEC, count);
    }

    /** ブラッドバースト：重力 + シェイク連動で重量感 */
    public static void bleedBurst(float x, float y, int count) {
        Group fx = getFXLayer();
        if (fx == null) return;
        ShockwaveRing.at(new PointF(x, y), 32, ColorGradient.BLEED_CRIMSON);
        ModernEmitter emitter = (ModernEmitter) fx.recycle(ModernEmitter.class);
        fx.bringToFront(emitter);
        emitter.burst(x, y, BLEED_BURST_SPEC, count);
        // The shake runs after the burst, so the impact is seen and felt in the same frame.
        PixelScene.shake(0.8f, 0.05f);
    }

    /** 地面シェルウェーブリング（汎用） */
    public static void groundShockwave(PointF worldPos, float radius, ColorGradient gradient) {
        ShockwaveRing.at(worldPos, radius, gradient);
    }

    /**
     * 任意の Visual にトレイルをアタッチする。entity ごとに独立した TrailRenderer を生成し、
     * Dungeon.hero.sprite の親レイヤに追加する。レイヤが取れない場合は null を返す。
     */
    public static TrailRenderer attachPrismaticTrail(Visual target) {
        // Callers must handle null, because then no trail is created.
        Group fx = getFXLayer();
        if (fx == null) return null;
        // Each call builds a new trail instead of recycling one, so every attached visual gets its
        // own.
        TrailRenderer trail = new TrailRenderer();
        trail.gradient(ColorGradient.ELECTRIC_CYAN)
             .width(7, 0)
             .lifetime(0.28f)
             .blend(ParticleSpec.BlendMode.LIGHT)
             .attachTo(target);
        // The caller keeps the returned reference; the layer only draws it.
        fx.add(trail);
        return trail;
    }

    /** クロスクリーヴエフェクトを生成 */
    public static CrossCleaveEffect crossSlash(PointF worldPos) {
        // Unlike the bursts, this path does not check for a layer first.
        return CrossCleaveEffect.at(worldPos);
    }
}
