package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

/**
 * Directional vector force buff.
 * Each call to add() accumulates a float vector; once it is large enough
 * the buff pushes the target one cell in that direction and reduces the vector.
 * If no force was added since the last action, the buff detaches.
 */
public class VectorField extends Buff {

    /**
     * Applied after every act. For example, vx 3.4 becomes 2 and vy -2.5 becomes -2.
     */
    public static final float CAP = 2f; // absolute per-axis cap

    public float vx = 0f;
    public float vy = 0f;

    /**
     * Saved with the buff, so a force added before a save still counts after loading.
     */
    private boolean touched = false; // true if vector was incremented since last action

    private static final String VX = "vx";
    private static final String VY = "vy";
    private static final String TOUCHED = "touched";

    {
        type = buffType.NEUTRAL;
        actPriority = -30; // act after most buffs
    }

    /**
     * Forces accumulate without limit here; the clamp to CAP happens only in act.
     */
    public void add(float dx, float dy) {
        vx += dx;
        vy += dy;
        touched = true;
    }

    // helper for signs
    public static int stepOf(float v) {
        // Gives ±1 only at a magnitude of 1 or more. For example, 0.9 gives 0.
        return v >= 1f ? 1 : (v <= -1f ? -1 : 0);
    }

    // compute 0..7 sector index where 0=East,1=SE,2=S,... 7=NE; -1 if no direction
    public static int directionSector(float vx, float vy) {
        float len2 = vx * vx + vy * vy;
        if (len2 < 0.0001f) return -1;
        // Positive vy is South in the sector order below. Example: (1,1) is 45°, which is sector 1
        // (SE). An angle of 350° rounds to 8, and 8 % 8 gives 0 (East).
        float deg = (float) Math.toDegrees(Math.atan2(vy, vx)); // -180..180
        if (deg < 0) deg += 360f;
        int sector = Math.round(deg / 45f) % 8; // puts East at 0
        return sector;
    }

    public static String directionName(float vx, float vy) {
        int sector = directionSector(vx, vy);
        // Without a running app, fixed English names are used instead of Messages.
        if (Gdx.app == null) {
            switch (sector) {
                case 0: return "East (→)";
                case 1: return "Southeast (↘)";
                case 2: return "South (↓)";
                case 3: return "Southwest (↙)";
                case 4: return "West (←)";
                case 5: return "Northwest (↖)";
                case 6: return "North (↑)";
                case 7: return "Northeast (↗)";
                default: return "None";
            }
        }
        if (sector < 0 || sector > 7) return Messages.get(VectorField.class, "dir_none");
        return Messages.get(VectorField.class, "dir_" + sector);
    }

    @Override
    public boolean act() {
        // detach once the target is gone or no new force was added
        if (target == null || !target.isAlive() || !touched) {
            detach();
            return true;
        }

        touched = false; // consumed

        // we will handle each axis only if >= 1
        int w = Dungeon.level.width();
        int to;
        int sx = 0, sy = 0;

        float magSq = vx*vx + vy*vy;

        // Determine direction: prefer a diagonal when both axes are sufficient
        if (Math.abs(vx) >= 1f && Math.abs(vy) >= 1f) {
            // true diagonal: take full unit steps on both axes
            sx = stepOf(vx);
            sy = stepOf(vy);
        } else if (Math.abs(vx) >= 1f) {
            sx = stepOf(vx);
            sy = 0;
        } else if (Math.abs(vy) >= 1f) {
            sx = 0;
            sy = stepOf(vy);
        } else {
            // both < 1 but total magnitude >= 1 -> consider diagonal
            if (magSq >= 1f) {
                 // require both components to be sufficiently large (>=0.55) to form a diagonal
                 if (Math.abs(vx) >= 0.55f && Math.abs(vy) >= 0.55f) {
                     sx = vx > 0 ? 1 : -1;
                     sy = vy > 0 ? 1 : -1;
                 } else {
                     // choose dominant axis only
                     if (Math.abs(vx) > Math.abs(vy)) { sx = vx > 0 ? 1 : -1; sy = 0; }
                     else { sx = 0; sy = vy > 0 ? 1 : -1; }
                 }
            }
        }

        // if we have a directional intention (sx/sy non-zero) and path is free, we can throw now
        int finalTo = -1;
        com.obletra.shatteredpixeldungeon.mechanics.Ballistica path = null;
        boolean canThrow = false;
        if (sx != 0 || sy != 0) {
            // The target is one cell away. For example, at width 32 a southeast step is pos + 33.
            to = target.pos + (sx + sy * w);
            path = new com.obletra.shatteredpixeldungeon.mechanics.Ballistica(target.pos, to, com.obletra.shatteredpixeldungeon.mechanics.Ballistica.MAGIC_BOLT);
            // The move needs the bolt to reach exactly `to` and the cell to be free of chars.
            // Otherwise the vector is kept.
            if (path.dist.intValue() >= 1 && path.collisionPos.intValue() == to && Actor.findChar(to) == null) {
                finalTo = to;
                canThrow = true;
            }
        }

        // If primary intention blocked and it was diagonal, try a primary-axis fallback instead of giving up immediately
        if (!canThrow && (sx != 0 && sy != 0)) {
            // choose dominant axis
               if (Math.abs(vx) >= Math.abs(vy)) {
                   int fsx = sx; int fsy = 0; int toPrime = target.pos + (fsx + fsy * w);
                   Ballistica pPrime = new Ballistica(target.pos, toPrime, Ballistica.MAGIC_BOLT);
                   if (pPrime.dist.intValue() >= 1 && pPrime.collisionPos.intValue() == toPrime && Actor.findChar(toPrime) == null) {
                       sx = fsx; sy = fsy; finalTo = toPrime; path = pPrime; canThrow = true;
                   } else {
                       // try secondary primary axis
                       fsx = 0; fsy = sy; toPrime = target.pos + (fsx + fsy * w);
                       pPrime = new Ballistica(target.pos, toPrime, Ballistica.MAGIC_BOLT);
                       if (pPrime.dist.intValue() >= 1 && pPrime.collisionPos.intValue() == toPrime && Actor.findChar(toPrime) == null) {
                           sx = fsx; sy = fsy; finalTo = toPrime; path = pPrime; canThrow = true;
                       }
                   }
               } else {
                   // prefer y first
                   int fsx = 0; int fsy = sy; int toPrime = target.pos + (fsx + fsy * w);
                   Ballistica pPrime = new Ballistica(target.pos, toPrime, Ballistica.MAGIC_BOLT);
                   if (pPrime.dist.intValue() >= 1 && pPrime.collisionPos.intValue() == toPrime && Actor.findChar(toPrime) == null) {
                       sx = fsx; sy = fsy; finalTo = toPrime; path = pPrime; canThrow = true;
                   } else {
                       // try secondary axis
                       fsx = sx; fsy = 0; toPrime = target.pos + (fsx + fsy * w);
                       pPrime = new Ballistica(target.pos, toPrime, Ballistica.MAGIC_BOLT);
                       if (pPrime.dist.intValue() >= 1 && pPrime.collisionPos.intValue() == toPrime && Actor.findChar(toPrime) == null) {
                           sx = fsx; sy = fsy; finalTo = toPrime; path = pPrime; canThrow = true;
                       }
                   }
               }
        }

        // If we can throw now, first consume full steps and then throw once. If not, don't alter vector.
        if (canThrow) {
            // diagonal throw
            if (sx != 0 && sy != 0) {
                // fast path: if both axes were big, subtract full steps
                float consume = 0.7071f; // approximate one diagonal-equivalent
                if (Math.abs(vx) >= 1f && Math.abs(vy) >= 1f) {
                    vx -= sx;
                    vy -= sy;
                } else {
                    // subtract approximations based on angle: assume each axis contributes up to 1 unit across the diagonal
                    vx -= sx * consume;
                    vy -= sy * consume;
                    if (sx > 0 && vx < 0) vx = 0; if (sx < 0 && vx > 0) vx = 0;
                    if (sy > 0 && vy < 0) vy = 0; if (sy < 0 && vy > 0) vy = 0;
                }
            } else if (sx != 0) {
                // purely horizontal throw
                vx -= sx;
                if (sx > 0 && vx < 0) vx = 0;
                if (sx < 0 && vx > 0) vx = 0;
            } else if (sy != 0) {
                vy -= sy;
                if (sy > 0 && vy < 0) vy = 0;
                if (sy < 0 && vy > 0) vy = 0;
            }

            if (target instanceof Hero) ((Hero) target).interrupt();
            int force = 1; // single-step throw
            // Single-cell push using the chosen path; this buff is passed to throwChar as the last
            // argument.
            WandOfBlastWave.throwChar(target, path, force, false, false, this);
        }

        // clamp to caps
        vx = Math.max(-CAP, Math.min(CAP, vx));
        vy = Math.max(-CAP, Math.min(CAP, vy));

        // Next tick
        spend(Actor.TICK);
        return true;
    }

    @Override
    public int icon() {
        return 46;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 25);
        // rotate icon image so its arrow follows the vector angle
        float len2 = vx * vx + vy * vy;
        // Below this length the icon is left unrotated.
        if (len2 > 0.0001f) {
            icon.origin.set(icon.width() / 2f, icon.height() / 2f);
            float deg = (float) Math.toDegrees(Math.atan2(vy, vx)); // -180..180
            icon.angle = deg; // 0 = East
        } else {
            icon.origin.set(0, 0);
            icon.angle = 0;
        }
    }

    // icon fades out as the vector magnitude approaches 1
    @Override
    public float iconFadePercent() {
        // Example: magnitude 0.5 gives 0.5, and a magnitude of 1 or more gives 0.
        float mag = (float) Math.sqrt(vx*vx + vy*vy);
        // clamp
        return 1f - Math.min(1f, mag);
    }

    @Override
    public String iconTextDisplay() {
        return ""; // do not display a number
    }

    @Override
    public String name() {
        if (Gdx.app == null) return "Vector Field";
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        float mag = (float) Math.sqrt(vx*vx + vy*vy);
        // The percentage is capped at 100 even when the magnitude exceeds 1.
        int pct = Math.round(Math.min(1f, mag) * 100f);
        if (Gdx.app == null) return "Vector Field (" + directionName(vx, vy) + ", " + pct + "%)";
        return Messages.get(this, "desc", directionName(vx, vy), pct);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(VX, vx);
        bundle.put(VY, vy);
        bundle.put(TOUCHED, touched);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        vx = bundle.getFloat(VX);
        vy = bundle.getFloat(VY);
        touched = bundle.getBoolean(TOUCHED);
    }
}
