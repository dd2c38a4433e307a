package com.obletra.shatteredpixeldungeon.items.wands.newwands;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.MagneticField;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.VectorField;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.GravityWaveEffect;
import com.obletra.shatteredpixeldungeon.effects.MagneticBoltEffect;
import com.obletra.shatteredpixeldungeon.effects.MagneticFieldModel;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.levels.traps.TenguDartTrap;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Group;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Magnetic-field wands: a zap consumes all charges. With more than one charge
 * it seeds a magnetic field at the target; with a single charge it releases a
 * short-range wave instead. Two kinds: Repulsion (pushes outward) and
 * Gravity (pulls inward).
 */
public abstract class MagneticWand extends Wand implements CustomItemTexture {

    public static final int WAVE_RANGE = 3;

    {
        collisionProperties = Ballistica.PROJECTILE;
    }

    public abstract MagneticFieldModel.Kind kind();

    protected abstract Class<? extends MagneticField> fieldClass();

    @Override
    public Object itemTexture() {
        return "fpd/png/new_items.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return NewItemsSpriteSheet.film;
    }

    @Override
    protected int chargesPerCast() {
        // A zap spends every current charge, and at least one even when the wand shows none.
        return Math.max(1, curCharges);
    }

    /** The magnetic-field release size is the charge level itself (minimum 1). */
    private int releasing() {
        return Math.max(1, curCharges);
    }

    /** Wave push range in tiles. */
    public int waveRange() {
        // Integer division: levels 0-2 give 3 tiles, 3-5 give 4, 6-8 give 5.
        return 3 + buffedLvl() / 3;
    }

    @Override
    public void fx(Ballistica bolt, Callback callback) {
        PointF from = curUser.sprite.center();
        PointF to = DungeonTilemap.raisedTileCenterToWorld(bolt.collisionPos);
        MagneticBoltEffect.cast(kind(), from, to, callback);
        Sample.INSTANCE.play("sounds/zap.mp3");
    }

    @Override
    public void onZap(Ballistica bolt) {
        int cell = bolt.collisionPos;
        // Fields and waves must start on open floor.
        if (Dungeon.level.solid[cell]) {
            // Field lands on open floor: fall back one tile (or the nearest
            // open neighbour if the bolt never got off the hero's cell).
            if (bolt.dist <= 0) {
                // Takes the first open neighbour in NEIGHBOURS8 order. If every neighbour is solid
                // or off the map, the cell stays solid.
                for (int n : PathFinder.NEIGHBOURS8) {
                    int c = cell + n;
                    if (c >= 0 && c < Dungeon.level.length() && !Dungeon.level.solid[c]) {
                        cell = c;
                        break;
                    }
                }
            } else {
                // The last path cell before the collision, which the bolt passed through.
                cell = bolt.path.get(bolt.dist - 1);
            }
        }
        int amount = releasing();
        // A single charge never seeds a field. Two or more always do.
        if (amount <= 1) {
            // A single charge → short-range wave at the collision.
            wave(cell, bolt);
            return;
        }
        GameScene.add(Blob.seed(cell, amount, fieldClass()));
        // Runs after the new field is added to the scene, so the new field is part of the check.
        MagneticField.checkCollapse(Dungeon.level);
    }

    /** Short-range instantaneous push/pull wave at {@code center}. */
    private void wave(int center, Ballistica bolt) {
        boolean grav = kind() == MagneticFieldModel.Kind.GRAVITY;
        int range = waveRange();
        Camera.main.shake(2, 0.2f);

        // Press every cell in the blast zone, except Tengu dart traps.
        for (int dy = -range; dy <= range; dy++) {
            for (int dx = -range; dx <= range; dx++) {
                // Walks the bounding square of the blast. The distance check below trims it to the
                // level's own distance measure.
                int c = center + dx + dy * Dungeon.level.width();
                if (c < 0 || c >= Dungeon.level.length()) continue;
                if (Dungeon.level.distance(center, c) > range) continue;
                // Tengu dart traps in the zone stay untriggered. Every other cell is pressed.
                if (Dungeon.level.traps.get(c) instanceof TenguDartTrap) continue;
                Dungeon.level.pressCell(c);
            }
        }

        // Gather targets: everything in the blast radius (only push if visible).
        ArrayList<Char> hit = new ArrayList<>();
        int w = Dungeon.level.width();
        for (Char ch : Actor.chars()) {
            // Dead and immovable characters are never moved or proc'd.
            if (!ch.isAlive() || Char.hasProp(ch, Char.Property.IMMOVABLE)) continue;
            int dist = Dungeon.level.distance(ch.pos, center);
            if (dist > range) continue;
            // When the hero zaps, a target is skipped only if neither it nor the impact cell is in
            // view.
            if (!Dungeon.level.heroFOV[ch.pos] && !Dungeon.level.heroFOV[center]
                    && curUser instanceof Hero) continue;
            hit.add(ch);
        }

        // Wave effect over the blast zone.
        PointF wc = DungeonTilemap.tileCenterToWorld(center);
        // The list of hit characters is gathered before any of them move, so the effect and the
        // throws use the same targets.
        GameScene.effectGroup(new GravityWaveEffect(wc, center, range, !grav,
                true, hit, 0, this));

        // The magnetic field itself, drawn on the tiles during the wave.
        emitFieldParticles(center, grav);

        for (Char ch : hit) {
            // Wand procs on every target before it is moved.
            wandProc(ch, 1);
            int dist = Dungeon.level.distance(ch.pos, center);
            if (grav) {
                // Pull: everything yanks toward the impact point.
                if (ch.pos == center) {
                    // A char at the impact point takes damage instead of being pulled.
                    ch.damage(Hero.heroDamageIntRange(1 + buffedLvl(), 3 + buffedLvl() * 2), this);
                } else {
                    // Pull strength equals the distance, capped at the range. A target 2 tiles out
                    // is pulled 2 tiles, so it ends up next to or on the impact point.
                    int power = Math.max(1, Math.min(range, dist));
                    Ballistica path = new Ballistica(ch.pos, center, Ballistica.MAGIC_BOLT);
                    WandOfBlastWave.throwChar(ch, path, power, false, true, this, null, 0.18f, 0f);
                }
            } else {
                // Push: the target at the impact cell flies outward along the bolt
                // path; everything else blasts straight away.
                int power = 1 + Math.round(buffedLvl() / 2f);
                Ballistica path;
                if (ch.pos == center) {
                    // Prefers the bolt's next path cell beyond the collision. Otherwise it steps
                    // directly away from the zapper, or to the next cell index if there is no
                    // zapper or the zapper stands on this cell.
                    int pushDir = (bolt != null && bolt.path.size() > bolt.dist + 1)
                            ? bolt.path.get(bolt.dist + 1)
                            : ch.pos + (curUser != null && curUser.pos != ch.pos ? ch.pos - curUser.pos : 1);
                    path = new Ballistica(ch.pos, pushDir, Ballistica.MAGIC_BOLT);
                } else {
                    // Column and row offsets from the impact point. The width modulo assumes
                    // row-major cells.
                    int dx = (ch.pos % w) - (center % w);
                    int dy = (ch.pos / w) - (center / w);
                    // The path runs on to the edge of the map, so one step of the offset sets its
                    // direction. The aim point is kept on the map, so it never wraps to another row.
                    int tx = Math.max(0, Math.min(w - 1, ch.pos % w + dx));
                    int ty = Math.max(0, Math.min(Dungeon.level.height() - 1, ch.pos / w + dy));
                    path = new Ballistica(ch.pos, tx + ty * w, Ballistica.MAGIC_BOLT);
                }
                WandOfBlastWave.throwChar(ch, path, power, false, true, this, null, 0.18f, 0f);
            }
        }
    }

    /** Applies a push/pull vector field to the struck target. */
    @Override
    public void onHit(MagesStaff staff, Char attacker, Char defender, int damage) {
        // Knockback goes on the defender only when it is alive and movable.
        if (!defender.isAlive() || Char.hasProp(defender, Char.Property.IMMOVABLE)) return;
        int w = Dungeon.level.width();
        float dx = (defender.pos % w) - (attacker.pos % w);
        float dy = (defender.pos / w) - (attacker.pos / w);
        // The floor on the length avoids division by zero when attacker and defender share a cell.
        float d = (float) Math.max(0.001, Math.hypot(dx, dy));
        // The buff gets a unit vector from attacker to defender scaled by 0.5. Gravity flips the
        // sign, so it points back toward the attacker.
        float s = kind() == MagneticFieldModel.Kind.GRAVITY ? -0.5f : 0.5f; // wave push/pull strength
        Buff.affect(defender, VectorField.class)
                .add(dx / d * s, dy / d * s);
    }

    /** Field-colored staff particles. */
    @Override
    public void staffFx(MagesStaff.StaffParticle particle) {
        int[] pal = kind() == MagneticFieldModel.Kind.GRAVITY
                ? MagneticFieldModel.PAL_GRAVITY : MagneticFieldModel.PAL_REPULSE;
        // Uses only the first three palette entries. The mask drops the alpha byte.
        particle.color(pal[Random.Int(3)] & 0xFFFFFF);
        particle.am = 0.7f;
        particle.setLifespan(1.2f);
        // A random angle in a full circle. Negative speed makes gravity motes move inward.
        particle.speed.polar(Random.Float(6.283185f),
                kind() == MagneticFieldModel.Kind.GRAVITY ? -2f : 2f);
        particle.setSize(0.5f, 1.5f);
        particle.radiateXY(kind() == MagneticFieldModel.Kind.GRAVITY ? 3f : 0.5f);
    }

    /** Flowing field particles drawn onto tiles during the wave. */
    private void emitFieldParticles(int center, boolean grav) {
        PointF p = DungeonTilemap.tileCenterToWorld(center);
        // The particles are added to the hero sprite's parent group. If there is no hero sprite,
        // nothing is drawn.
        Group parent = Dungeon.hero != null
                && Dungeon.hero.sprite != null
                ? ((CharSprite) Dungeon.hero.sprite).parent : null;
        if (parent == null) return;
        int[] pal = grav ? MagneticFieldModel.PAL_GRAVITY : MagneticFieldModel.PAL_REPULSE;
        // Between 6 and 9 motes per wave.
        int count = 6 + Random.Int(4);
        for (int i = 0; i < count; i++) {
            FieldParticle fp = (FieldParticle) parent.recycle(FieldParticle.class);
            parent.bringToFront(fp);
            int color = pal[Random.Int(pal.length)];
            fp.reset(p.x + Random.Float(-3, 3), p.y + Random.Float(-3, 3), color, grav);
        }
    }

    /** A drifting field mote: moves inward for gravity, outward for repulsion. */
    public static class FieldParticle extends PixelParticle.Shrinking {

        public void reset(float x, float y, int color, boolean grav) {
            revive();
            this.x = x;
            this.y = y;
            color(color & 0xFFFFFF);
            size(Random.Float(1f, 2f));
            // Setting left equal to lifespan starts the mote at full size.
            lifespan = left = Random.Float(0.35f, 0.55f);
            float a = Random.Float(6.283185f);
            float s = Random.Float(20f, 40f);
            if (grav) {
                // Start on the surface, drift inward.
                speed.polar(a, -s);
                // Moves the start point back by one lifespan of travel, so an inward mote ends at
                // the given point instead of starting there.
                this.x = x - speed.x * lifespan;
                this.y = y - speed.y * lifespan;
            } else {
                speed.polar(a, s);
            }
        }
    }
}
