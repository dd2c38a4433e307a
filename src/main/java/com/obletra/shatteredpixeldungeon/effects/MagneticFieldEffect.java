/*
 * Holds the animation state of one lasting magnetic field centred on a map cell, while
 * MagneticFieldModel supplies the particle geometry. update advances time, eases the scale and the
 * strong-field blend toward the current amount, and removes the field once dissipation has
 * drained. The overridden draw does nothing; drawParticles renders the pixels and skips walls and
 * cells the hero cannot see. setAmount grows or shrinks the set of active lines by giving each
 * line its own start and stop time. Handoff lets outside code offset and fade the field.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.utils.PointF;

import java.util.Arrays;

public class MagneticFieldEffect extends Group {

    /**
     * Settling time, in seconds, for scale and strongAmp after the amount changes.
     */
    private static final float EASE = 0.5f;

    private final MagneticFieldModel model;
    public final int cell;
    private final float cx, cy;

    private float time = 0f;
    /**
     * Time at which dissipate was called; infinity means the field is still live.
     */
    private float stopAt = Float.POSITIVE_INFINITY;
    private boolean dead = false;

    /**
     * Once handoff starts, amplitude reports 0, and setHandoff supplies the offset and the alpha.
     */
    private boolean handoff = false;
    private float handoffAlpha = 1f;
    private float offX = 0f, offY = 0f;

    private int amount = 0;
    private int active = 0;
    private float scale;
    private float strongAmp; // 0 слабое … 1 сильное (анимированно)

    // Силовые линии: каждая «живёт» своё окно времени, чтобы при сдвиге радиуса
    // одни появлялись, другие гасли — поле перестраивалось.
    private final float[] startAt = new float[MagneticFieldModel.MAX_PARTICLES];
    /**
     * Per-line stop time; infinity means the line keeps cycling.
     */
    private final float[] stopI   = new float[MagneticFieldModel.MAX_PARTICLES];

    // Переиспользуемые объекты — никаких аллокаций в отрисовке.
    private final MagneticFieldModel.Particle p = new MagneticFieldModel.Particle();
    private final ColorBlock dot = new ColorBlock( 1, 1, 0xFFFFFFFF );

    public static MagneticFieldEffect show( int cell, MagneticFieldModel.Kind kind, int amount ) {
        MagneticFieldEffect fx = new MagneticFieldEffect( cell, kind, amount );
        GameScene.effectGroup( fx );
        return fx;
    }

    public MagneticFieldEffect( int cell, MagneticFieldModel.Kind kind, int amount ) {
        this.cell = cell;
        PointF c = DungeonTilemap.tileCenterToWorld( cell );
        cx = c.x;
        cy = c.y;
        // The seed depends on the cell and the kind, so a field at a given cell always looks the
        // same.
        model = new MagneticFieldModel( kind, 753331L + cell * 7919L + kind.ordinal() );
        Arrays.fill( stopI, Float.POSITIVE_INFINITY );
        scale = MagneticFieldModel.scale( amount );
        // Starts at the final strength; later changes are animated in update.
        strongAmp = MagneticFieldModel.strengthOf( amount ) == MagneticFieldModel.Strength.STRONG ? 1f : 0f;
        setAmount( amount );
        dot.camera = Camera.main;
        MagneticFieldPass.register( this );
        MagneticCollapseEffect.preload();
    }

    /**
     * Задать целевой размер поля. Линии сверх нового числа получают время стопа —
     * и плавно растворяются; новые начинают свой цикл с текущего момента.
     */
    public void setAmount( int amount ) {
        amount = Math.max( 0, amount );
        this.amount = amount;
        int target = MagneticFieldModel.particleCount( amount );
        for ( int i = active; i < target; i++ ) { startAt[i] = time; stopI[i] = Float.POSITIVE_INFINITY; }
        // Math.min keeps an earlier stop time if the line was already stopping.
        for ( int i = target; i < active; i++ ) { stopI[i] = Math.min( stopI[i], time ); }
        active = target;
    }

    public int amount() { return amount; }
    public MagneticFieldModel model() { return model; }
    public float centerX() { return cx + offX; }
    public float centerY() { return cy + offY; }
    public float amplitude() { return handoff ? 0f : MagneticFieldModel.amplitude( time, stopAt ); }

    /** Радиус одной силовой линии в мировых пикселях (от центра до наибольшего удаления). */
    public float particleRadius() {
        return MagneticFieldModel.particleRadius(
                MagneticFieldModel.strengthOf( amount ) == MagneticFieldModel.Strength.STRONG, scale );
    }

    public void beginHandoff() { handoff = true; }

    public void setHandoff( float dx, float dy, float alpha ) {
        offX = dx;
        offY = dy;
        handoffAlpha = Math.max( 0f, Math.min( 1f, alpha ) );
    }

    /** Фаза цикла силовых линий 0..1. */
    public float loopPhase() {
        return (time % MagneticFieldModel.LOOP) / MagneticFieldModel.LOOP;
    }
    public float scale() { return scale; }
    public float strongAmp() { return strongAmp; }
    /**
     * Only the first call counts, so repeated calls do not restart the fade.
     */
    public void dissipate() { if ( stopAt == Float.POSITIVE_INFINITY ) stopAt = time; }
    public void killImmediately() { dead = true; MagneticFieldPass.unregister( this ); if ( parent != null ) parent.remove( this ); }

    @Override
    public void update() {
        super.update();
        if ( dead ) return;
        float dt = Game.elapsed;
        time += dt;

        // Exponential approach: at dt ≈ 1/60 s, k = 0.1, so each frame closes 10% of the remaining
        // gap.
        float k = Math.min( 1f, dt * 3f / EASE );
        // Math.max(1, ...) keeps the target at a one-tile field when the amount drops to 0.
        scale   += (MagneticFieldModel.scale( Math.max( 1, amount ) ) - scale) * k;
        float st = MagneticFieldModel.strengthOf( amount ) == MagneticFieldModel.Strength.STRONG ? 1f : 0f;
        // Linear ramp at 1/EASE per second, capped at the remaining distance so it never
        // overshoots.
        strongAmp += Math.signum( st - strongAmp ) * Math.min( Math.abs( st - strongAmp ), dt / EASE );

        // Allows at least 0.55 s, the model's fade-out time, after dissipation before removal.
        if ( time > stopAt + Math.max( 0.55f, model.drainTime() ) ) killImmediately();
    }

    @Override
    public void draw() {
    }

    @Override
    public void destroy() { dead = true; MagneticFieldPass.unregister( this ); super.destroy(); }

    /** Отрисовка частиц поля — для {@link MagneticFieldPass}. */
    void drawParticles() {
        if ( dead || Dungeon.level == null || handoffAlpha <= 0f ) return;
        int[] pal = (model.kind == MagneticFieldModel.Kind.GRAVITY)
                ? MagneticFieldModel.PAL_GRAVITY : MagneticFieldModel.PAL_REPULSE;
        boolean strong = MagneticFieldModel.strengthOf( amount ) == MagneticFieldModel.Strength.STRONG;
        float rMax = MagneticFieldModel.particleRadius( strong, scale );
        // Also covers stopped lines above active that are still draining.
        int n = Math.max( active, lastActive() );
        for ( int i = 0; i < n; i++ ) {
            // A line stops at its own stop time or at the whole field's stop time, whichever is
            // earlier.
            model.particle( i, time, startAt[i], Math.min( stopAt, stopI[i] ), rMax, p );
            if ( !p.visible ) continue;
            float x = (float) Math.floor( cx + offX + p.x );
            float y = (float) Math.floor( cy + offY + p.y );
            if ( !floorAt( x, y ) ) continue; // не рисуем точки, упавшие на стену
            int head = pal[p.tone];
            // Bright heads get a mid-tone tail; other heads get the outline colour.
            int tail = p.tone == 2 ? pal[1] : pal[0];
            for ( int k = 1; k <= p.trail; k++ ) {
                float x2 = (float) Math.floor( x + p.tx * k );
                float y2 = (float) Math.floor( y + p.ty * k );
                if ( !floorAt( x2, y2 ) ) continue;
                pixel( x2, y2, 1, tail, 0.6f * handoffAlpha );
            }
            // Big particles are drawn as 2x2 squares.
            pixel( x, y, p.big ? 2 : 1, head, handoffAlpha );
        }
        // Искра-ядро в центре напряжённого поля.
        if ( amplitude() > 0.5f )
            pixel( (float) Math.floor( cx ), (float) Math.floor( cy ), 1, pal[3], 1f );
    }

    /** Индекс, выше которого все линии уже целиком ушли — можно отсечь цикл. */
    private int lastActive() {
        int n = active;
        float drain = model.drainTime();
        // Scans down from the top index and stops at the highest stopped line still inside its
        // drain time.
        for ( int i = MagneticFieldModel.MAX_PARTICLES - 1; i >= active; i-- ) {
            if ( stopI[i] != Float.POSITIVE_INFINITY && time - stopI[i] < drain ) { n = i + 1; break; }
        }
        return n;
    }

    private void pixel( float x, float y, int size, int argb, float alpha ) {
        dot.size( size, size );
        dot.x = x;
        dot.y = y;
        dot.color( argb & 0xFFFFFF );
        dot.alpha( alpha );
        dot.draw();
    }

    private static boolean floorAt( float wx, float wy ) {
        // World pixels to tile coordinates; anything outside the map counts as not floor.
        int tx = (int) Math.floor( wx / DungeonTilemap.SIZE );
        int ty = (int) Math.floor( wy / DungeonTilemap.SIZE );
        if ( tx < 0 || ty < 0 || tx >= Dungeon.level.width() || ty >= Dungeon.level.height() ) return false;
        int c = tx + ty * Dungeon.level.width();
        if ( Dungeon.level.solid[c] ) return false;
        // Не показываем поле в зоне, которую герой сейчас не видит.
        return Dungeon.level.heroFOV == null || Dungeon.level.heroFOV[c];
    }

}
