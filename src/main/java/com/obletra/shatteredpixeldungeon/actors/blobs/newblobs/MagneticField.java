package com.obletra.shatteredpixeldungeon.actors.blobs.newblobs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.VectorField;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.MagneticCollapseEffect;
import com.obletra.shatteredpixeldungeon.effects.MagneticFieldEffect;
import com.obletra.shatteredpixeldungeon.effects.MagneticFieldModel;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Two magnetism effects as blobs: Repulse (pushes outward) and Gravity (pulls inward).
 * The push/pull force decays linearly with distance -
 * {@code a(d) = (R + 1 - d) / (R + 1)} at distance {@code d <= R} from a field cell -
 * and is applied to chars each turn; every field cell loses one point per turn.
 *
 * <p>When a live Gravity cell and a live Repulse cell reach each other, a Magnetic Collapse
 * fires: both cells are removed and an area-of-effect explosion deals damage
 * {@code 3 * (Rg + Rr)} at the centre, falling linearly with distance out to
 * {@code max(Rg, Rr) + 1}, hitting every char whose {@code alignment != ALLY} and
 * flinging survivors away from the blast.</p>
 *
 * <p>Both fields show their cells through {@link MagneticFieldEffect}.</p>
 */
public abstract class MagneticField extends Blob {

    /** The radial force at {@code distance} tiles from a field source: linear falloff
     *  toward {@code R + 1}; 0 beyond {@code R}. */
    public static float forceAt(int amount, float distance) {
        int r = MagneticFieldModel.radiusTiles(amount);
        // Example with r = 3: distance 0 gives 1.0, distance 3 gives 0.25, and distance 3.5 gives
        // 0.
        if (r <= 0 || distance > r) {
            return 0f;
        }
        return (r + 1 - distance) / (r + 1f);
    }

    /** True when two field blobs of these doses, centres {@code centerDistance} tiles apart,
     *  have reached each other's edges. */
    public static boolean meets(int amountA, int amountB, float centerDistance) {
        // Compares the distance with the sum of the raw doses. For example, doses 2 and 3 meet at
        // a distance of 5 or less.
        return amountA > 0 && amountB > 0 && centerDistance <= amountA + amountB;
    }

    /** @return the collapse's area-of-effect radius, tiles. */
    public static int collapseRadius(int gravityAmount, int repulseAmount) {
        // Example: doses 2 and 5 give radius 6.
        return Math.max(gravityAmount, repulseAmount) + 1;
    }

    /** {@code 3 * (Rg + Rr)} at the centre, falling linearly with distance; 0 beyond
     *  {@link #collapseRadius}. */
    public static int collapseDamage(int gravityAmount, int repulseAmount, float distance) {
        int r = collapseRadius(gravityAmount, repulseAmount);
        if (distance > r) {
            return 0;
        }
        int source = 3 * (gravityAmount + repulseAmount);
        // Example with doses 2 and 5: radius 6, source 21. Distance 0 gives 21, distance 3 gives
        // round(21 * 4 / 7) = 12, distance 6 gives 3, and distance 6.5 gives 0.
        return Math.round(source * (r + 1 - distance) / (r + 1f));
    }

    /**
     * Keyed by cell index. Not saved; use rebuilds it.
     */
    private transient Map<Integer, MagneticFieldEffect> visuals = new HashMap<>();

    public static class Repulse extends MagneticField {
        @Override public MagneticFieldModel.Kind kind() { return MagneticFieldModel.Kind.REPULSE; }
    }

    public static class Gravity extends MagneticField {
        @Override public MagneticFieldModel.Kind kind() { return MagneticFieldModel.Kind.GRAVITY; }
    }

    public abstract MagneticFieldModel.Kind kind();

    @Override
    protected void evolve() {
        Level level = Dungeon.level;
        int w = level.width();
        // Forces use this turn's doses, before the decay below.
        applyForces(level);
        for (int i = area.left; i < area.right; i++) {
            for (int j = area.top; j < area.bottom; j++) {
                int cell = i + j * w;
                // No spreading: each cell drops by one, so a dose of 1 is gone next turn.
                int v = cur[cell] > 0 ? cur[cell] - 1 : 0;
                off[cell] = v;
                volume += v;
            }
        }
    }

    @Override
    public boolean act() {
        boolean res = super.act();
        // Runs after the blob's own act. Both field kinds call this, so a turn can see more than
        // one collapse.
        checkCollapse(Dungeon.level);
        syncVisualsLater();
        return res;
    }

    /** Push (Repulse) or pull (Gravity) every live, movable char within reach of a field cell
     *  by adding to its VectorField buff; strength grows with the falloff and is halved for
     *  bosses. */
    private void applyForces(Level level) {
        int w = level.width();
        boolean gravity = kind() == MagneticFieldModel.Kind.GRAVITY;
        for (int i = area.left; i < area.right; i++) {
            for (int j = area.top; j < area.bottom; j++) {
                int c = i + j * w;
                int amount = cur[c];
                if (amount <= 0) continue;
                int r = MagneticFieldModel.radiusTiles(amount);
                if (r <= 0) continue;
                // Every char is tested against every live cell, so a char in reach of several
                // cells collects several summed pushes.
                for (Char ch : Actor.chars()) {
                    if (ch == null || !ch.isAlive() || Char.hasProp(ch, Char.Property.IMMOVABLE)) continue;
                    int dx = ch.pos % w - i;
                    int dy = ch.pos / w - j;
                    float d = (float) Math.sqrt(dx * dx + dy * dy);
                    float base = forceAt(amount, d);
                    if (base <= 0) continue;
                    float ux, uy;
                    // A char on the source cell is pushed in a random direction in [0, 2π) by
                    // Repulse and is left alone by Gravity.
                    if (d < 0.001f) {
                        if (gravity) continue; // already on the source: nothing to pull toward
                        float angle = Random.Float(6.2831853f);
                        ux = (float) Math.cos(angle);
                        uy = (float) Math.sin(angle);
                    } else {
                        // Unit vector from source to char, reversed for Gravity so it points at
                        // the source.
                        ux = dx / d;
                        uy = dy / d;
                        if (gravity) {
                            ux = -ux;
                            uy = -uy;
                        }
                    }
                    // Strength runs from 1.0 at the edge of reach to 1.5 on the source, halved for
                    // bosses (0.5 to 0.75).
                    float s = 1f + base * 0.5f;
                    if (Char.hasProp(ch, Char.Property.BOSS)) s *= 0.5f;
                    Buff.affect(ch, VectorField.class).add(ux * s, uy * s);
                }
            }
        }
    }

    @Override
    public void seed(Level level, int cell, int amount) {
        super.seed(level, cell, amount);
        // Pushes at once on seeding. This scans the whole area, so cells already present push
        // again too.
        applyForces(level);
        syncVisualsLater();
    }

    @Override
    public void clear(int cell) {
        super.clear(cell)   ;
        syncVisualsLater();
    }

    @Override
    public void fullyClear() {
        super.fullyClear();
        syncVisualsLater();
    }

    public static void checkCollapse(Level level) {
        if (level == null) {
            return;
        }
        Blob gravityBlob = level.blobs.get(Gravity.class);
        Blob repulseBlob = level.blobs.get(Repulse.class);
        // The instanceof tests also reject a missing blob.
        if (!(gravityBlob instanceof MagneticField) || !(repulseBlob instanceof MagneticField)
                || gravityBlob.volume <= 0 || repulseBlob.volume <= 0) {
            return;
        }
        // Stops at the first meeting pair in cell order, so at most one collapse happens per call.
        for (int gc = 0; gc < gravityBlob.cur.length; gc++) {
            int ga = gravityBlob.cur[gc];
            if (ga <= 0) continue;
            for (int rc = 0; rc < repulseBlob.cur.length; rc++) {
                int ra = repulseBlob.cur[rc];
                if (ra <= 0) continue;
                float d = level.trueDistance(gc, rc);
                if (meets(ga, ra, d)) {
                    collapse(level, (MagneticField) gravityBlob, gc, ga, (MagneticField) repulseBlob, rc, ra);
                    return;
                }
            }
        }
    }

    private static void collapse(Level level, MagneticField gravityField, int gravityCell, int gravityAmount,
                                 MagneticField repulseField, int repulseCell, int repulseAmount) {
        int w = level.width();
        // Centre on the point between the two cells, weighted toward the stronger field. If that
        // tile is blocked, use the gravity cell, else the repulse cell; if both are solid, take an
        // open neighbour of the weighted point, falling back to the gravity cell.
        float lerpTowardRepulse = repulseAmount / (float) (gravityAmount + repulseAmount);
        // Example: gravity at (2,5) with dose 1 and repulse at (8,5) with dose 2 give lerp 2/3 and
        // centre (6,5).
        int approxX = Math.round(gravityCell % w + (repulseCell % w - gravityCell % w) * lerpTowardRepulse);
        int approxY = Math.round(gravityCell / w + (repulseCell / w - gravityCell / w) * lerpTowardRepulse);
        int center = approxX + approxY * w;
        if (center < 0 || center >= level.length() || level.solid[center]) {
            if (!level.solid[gravityCell]) {
                center = gravityCell;
            } else if (level.solid[repulseCell]) {
                int best = -1;
                for (int offset : PathFinder.NEIGHBOURS8) {
                    // Neighbours are taken around the weighted point, and only the first open one
                    // in NEIGHBOURS8 order is used.
                    int test = approxX + approxY * w + offset;
                    if (test >= 0 && test < level.length() && !level.solid[test]) {
                        best = test;
                        break;
                    }
                }
                center = best >= 0 ? best : gravityCell;
            } else {
                center = repulseCell;
            }
        }

        // Detach both visual effects so the collapse animation owns them after the cells clear.
        MagneticFieldEffect gravityFx = gravityField.takeOrCreateVisual(gravityCell, gravityAmount);
        MagneticFieldEffect repulseFx = repulseField.takeOrCreateVisual(repulseCell, repulseAmount);

        // Cells are zeroed directly with volume adjusted by hand. Their visuals were already taken
        // out of the map above, so syncVisuals will not dissipate them.
        gravityField.volume -= gravityField.cur[gravityCell];
        gravityField.cur[gravityCell] = 0;
        repulseField.volume -= repulseField.cur[repulseCell];
        repulseField.cur[repulseCell] = 0;

        // Parallel lists. Damage is fixed from positions now but dealt later, possibly after the
        // animation.
        ArrayList<Char> victims = new ArrayList<>();
        ArrayList<Integer> damages = new ArrayList<>();
        for (Char ch : Actor.chars()) {
            if (ch == null || !ch.isAlive() || ch.alignment == Char.Alignment.ALLY) continue;
            float d = level.trueDistance(ch.pos, center);
            int dmg = collapseDamage(gravityAmount, repulseAmount, d);
            if (dmg > 0) {
                victims.add(ch);
                damages.add(dmg);
            }
        }

        // Effectively final copies for the lambda.
        int finalCenter = center;
        int finalGCell = gravityCell;
        int finalRCell = repulseCell;
        Runnable impactEffects = () -> {
            for (int i = 0; i < victims.size(); i++) {
                Char ch = victims.get(i);
                // A char that died before impact is skipped.
                if (!ch.isAlive()) continue;
                ch.damage(damages.get(i), MagneticField.class);
                if (!ch.isAlive() || Char.hasProp(ch, Char.Property.IMMOVABLE)) continue;
                int dx = ch.pos % w - finalCenter % w;
                int dy = ch.pos / w - finalCenter / w;
                // A char on the centre gets a random step. At least one of cos and sin has
                // magnitude 0.707 or more, so the step is never (0,0).
                if (dx == 0 && dy == 0) {
                    float angle = Random.Float(6.2831853f);
                    dx = Math.round((float) Math.cos(angle));
                    dy = Math.round((float) Math.sin(angle));
                }
                // The aim is four times the raw offset and is not normalised, kept inside the map.
                // For example, dx 2 and dy 1 aim 8 columns and 4 rows away.
                int targetX = Math.max(0, Math.min(w - 1, ch.pos % w + dx * 4));
                int targetY = Math.max(0, Math.min(level.height() - 1, ch.pos / w + dy * 4));
                Ballistica trajectory = new Ballistica(ch.pos, targetX + targetY * w, Ballistica.MAGIC_BOLT);
                if (trajectory.dist.intValue() > 0) {
                    WandOfBlastWave.throwChar(
                            ch, trajectory, 2, false, true, MagneticField.class, null, 0.2f);
                }
            }
        };

        // Shown when a GameScene is up and the centre or either field cell is in the hero's view.
        boolean visible = Game.scene() instanceof GameScene
                && level.heroFOV != null
                && (level.heroFOV[finalCenter]
                || (finalGCell >= 0 && level.heroFOV[finalGCell])
                || (finalRCell >= 0 && level.heroFOV[finalRCell]));
        if (visible) {
            // Damage and knockback run from the animation through impactEffects.
            MagneticCollapseEffect.cast(Dungeon.hero, finalCenter, repulseCell, gravityCell, repulseFx, gravityFx, impactEffects, null, null);
        } else {
            // Unseen collapses skip the animation: the effects are killed, and the sound and
            // impact happen at once.
            if (gravityFx != null) gravityFx.killImmediately();
            if (repulseFx != null) repulseFx.killImmediately();
            Sample.INSTANCE.play(Assets.Sounds.BLAST);
            impactEffects.run();
        }
    }

    @Override
    public void use(BlobEmitter emitter) {
        super.use(emitter);
        // A new emitter starts with a fresh set of visuals.
        visuals = new HashMap<>();
        syncVisuals();
    }

    /** Defers the visual sync to the render thread. */
    private void syncVisualsLater() {
        // act runs off the render thread, so visual changes are queued onto it.
        Game.runOnRenderThread(this::syncVisuals);
    }

    private void syncVisuals() {
        if (visuals == null) visuals = new HashMap<>();
        if (emitter == null || Dungeon.level == null || cur == null) return;
        // Dissipate cells the decay (or a collapse) dropped.
        Iterator<Map.Entry<Integer, MagneticFieldEffect>> it = visuals.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, MagneticFieldEffect> e = it.next();
            int c = e.getKey();
            // The length check covers entries whose cell no longer fits the current array.
            if (c >= cur.length || cur[c] <= 0) {
                e.getValue().dissipate();
                it.remove();
            }
        }
        // Show new cells; existing cells are only updated when their dose changed.
        for (int c = 0; c < cur.length; c++) {
            if (cur[c] <= 0) continue;
            MagneticFieldEffect fx = visuals.get(c);
            if (fx == null) {
                visuals.put(c, MagneticFieldEffect.show(c, kind(), cur[c]));
            } else if (fx.amount() != cur[c]) {
                fx.setAmount(cur[c]);
            }
        }
    }

    /** Detach the visual effect for {@code cell} (creating one if missing) so a collapse can take it over. */
    private MagneticFieldEffect takeOrCreateVisual(int cell, int amount) {
        // Removing the entry keeps syncVisuals from dissipating an effect the collapse now owns.
        MagneticFieldEffect fx = visuals != null ? visuals.remove(cell) : null;
        if (fx == null && amount > 0 && Dungeon.level != null && cell >= 0 && cell < Dungeon.level.length()) {
            fx = MagneticFieldEffect.show(cell, kind(), amount);
        }
        if (fx != null) {
            fx.beginHandoff();
        }
        return fx;
    }

    /** Immediately stop and remove the visual for {@code cell}. */
    private void dropVisual(int cell) {
        if (visuals == null) return;
        MagneticFieldEffect fx = visuals.remove(cell);
        if (fx != null) {
            fx.killImmediately();
        }
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }
}
