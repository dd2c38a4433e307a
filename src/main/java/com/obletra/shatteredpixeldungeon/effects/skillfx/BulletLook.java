/*
 * Describes a projectile's appearance as four flight colors, a hit palette, a trail style and an
 * impact style, and turns these into particles pushed into a GunShotFx.Emit. The static factories
 * build preset looks using the chaining setters trail and impact. emitTrail runs during flight and
 * emitImpact at the hit, both drawing from the caller's Random.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import java.util.Random;

/**
 * 子弹外观：飞行四色 + 飞行痕迹 + 命中效果。
 */
public class BulletLook {

    /** 飞行中的痕迹 */
    public enum Trail { NONE, EMBER, DRIP, MIST }
    /** 命中效果 */
    public enum Impact { SPARK, BLAST, SPLAT, MIST, MOTE }

    public int core, mid, tail, vapor;     // 飞行四色：芯 / 核 / 紧后 / 松后
    public int[] palette;                  // 命中颗粒调色盘
    public Trail trail = Trail.NONE;
    public Impact impact = Impact.SPARK;
    public float trailDensity = 0.3f;      // 痕迹密度

    public BulletLook(int core, int mid, int tail, int vapor, int[] palette) {
        this.core = core; this.mid = mid; this.tail = tail; this.vapor = vapor;
        this.palette = palette;
    }

    /**
     * Both setters return this, so presets can chain them after the constructor.
     */
    public BulletLook trail(Trail t){ this.trail = t; return this; }
    public BulletLook impact(Impact i){ this.impact = i; return this; }

    // 基础弹药调色
    private static final int WHT = 0xFFFEEC, YEL = 0xFFDE78, ORG = 0xF6963C, RED = 0xC84628;

    public static BulletLook basic() {
        return new BulletLook(WHT, YEL, ORG, 0xC4C0BA,
                new int[]{WHT, YEL, ORG, RED});
    }
    public static BulletLook explosive() {
        return new BulletLook(0xFFF0C8, ORG, RED, 0x96786E,
                new int[]{WHT, YEL, ORG, RED})
                .trail(Trail.EMBER).impact(Impact.BLAST);
    }
    public static BulletLook goo() {
        return new BulletLook(0xE2FFB0, 0x8CD646, 0x408428, 0x78A05A,
                new int[]{0xE2FFB0, 0x8CD646, 0x5AAA32, 0x366E24})
                .trail(Trail.DRIP).impact(Impact.SPLAT);
    }
    public static BulletLook viscous() {
        return new BulletLook(0xFFF0B4, 0xE6B450, 0x9C6E28, 0xB49A6E,
                new int[]{0xFFF0B4, 0xE6B450, 0xB4823A, 0x7A5222})
                .trail(Trail.DRIP).impact(Impact.SPLAT);
    }
    public static BulletLook night() {
        BulletLook l = new BulletLook(0xD6C4FF, 0x7E56C4, 0x382260, 0x463264,
                new int[]{0xD6C4FF, 0x966EDC, 0x603CA0, 0x321E5A})
                .trail(Trail.MIST).impact(Impact.MIST);
        l.trailDensity = 0.3f;
        return l;
    }
    public static BulletLook fel() {
        return new BulletLook(0xD8FFC8, 0x5CE07A, 0x1E8C46, 0x5A9070,
                new int[]{0xD8FFC8, 0x5CE07A, 0x30B05A, 0x1E6E3C})
                .impact(Impact.MOTE);
    }
    public static BulletLook catalyst() {
        return new BulletLook(0xE8FFFF, 0x78D8F0, 0x3C78B4, 0x8CB4C8,
                new int[]{0xE8FFFF, 0x78D8F0, 0x4AA0DC, 0x2C5A96});
    }

    /** 飞行中随机发一点痕迹。 */
    public void emitTrail(GunShotFx.Emit out, Random r, float tx, float ty, float t) {
        // Each call adds at most one particle, with a per-call chance of 55%, 35% or 45% depending
        // on style; NONE adds nothing.
        switch (trail) {
            case EMBER:
                if (r.nextFloat() < 0.55f)
                    out.add(new GunShotFx.Particle(0, t, tx, ty, r.nextFloat()*20-10, r.nextFloat()*30-20,
                            0.09f + r.nextFloat()*0.15f, 500, palette));
                break;
            case DRIP:
                if (r.nextFloat() < 0.35f)
                    out.add(new GunShotFx.Particle(1, t, tx, ty + 1, 0, 0, 0.22f + r.nextFloat()*0.12f, 600, palette));
                break;
            case MIST:
                // MIST trails use the mid flight color rather than the hit palette.
                if (r.nextFloat() < 0.45f)
                    out.add(GunShotFx.Particle.puff(t, tx, ty, r.nextFloat()*6-3, -6,
                            0.35f + r.nextFloat()*0.2f, mid));
                break;
            default: break;
        }
    }

    /** 命中效果：通用飞溅 + 按风格追加的主效果，倍率越大效果越厚。 */
    public void emitImpact(GunShotFx.Emit out, Random r, float ex, float ey, float t,
                           float dx, float dy, boolean hitChar, float scale, float tx, float ty) {
        // 通用飞溅（按倍率加厚）
        int n = Math.max(2, Math.round((hitChar ? 9 : 5) * scale));
        // n is at least 2: a character hit at scale 1 gives 9, while a wall hit at scale 0.2
        // rounds to 1 and is raised to 2. Scales above 1 also raise the splash speed from 80 to
        // 108.
        float sp = 80f * (scale > 1 ? 1.35f : 1f);
        // back points opposite the (dx, dy) direction, and each splash angle spreads up to 1.4
        // radians either side of it.
        float back = (float)Math.atan2(-dy, -dx);
        for (int i = 0; i < n; i++) {
            // Each speed lies between half and all of sp, and 30 is subtracted from the vertical
            // part to throw the splash upward on screen.
            float a = back + (r.nextFloat()*2-1)*1.4f, v = sp*(0.5f+0.5f*r.nextFloat());
            // SPLAT impacts switch the splash to particle kind 1, the same kind that DRIP trails
            // use.
            int kind = (impact == Impact.SPLAT) ? 1 : 0;
            out.add(new GunShotFx.Particle(kind, t, ex, ey, v*(float)Math.cos(a),
                    v*(float)Math.sin(a) - 30, 0.12f + r.nextFloat()*0.12f, 700, palette));
        }
        // 风格主效果
        switch (impact) {
            case BLAST:
                // The ring sits 2 units along (dx, dy) from the hit point, and the four smoke
                // puffs start 0.03–0.09 s after it.
                out.add(new GunShotFx.Ring(t, ex + dx*2, ey + dy*2, 0.2f));
                for (int i = 0; i < 4; i++)
                    out.add(GunShotFx.Particle.puff(t + 0.03f + r.nextFloat()*0.06f,
                            ex + r.nextFloat()*6 - 3, ey + r.nextFloat()*4 - 3, r.nextFloat()*10 - 4, -10,
                            0.5f + r.nextFloat()*0.3f, 0x6E6460));
                break;
            case MIST:
                // E.g. scale 1 gives 8 mist puffs and scale 0.5 gives 5.
                int m = Math.round(6 * scale) + 2;
                for (int i = 0; i < m; i++)
                    out.add(GunShotFx.Particle.puff(t + r.nextFloat()*0.08f,
                            ex + dx*4 + r.nextFloat()*8 - 4, ey - 4 + r.nextFloat()*6 - 3,
                            r.nextFloat()*8 - 4, -3, 0.5f + r.nextFloat()*0.3f, tail));
                break;
            case SPLAT:
                if (hitChar) {
                    // Extra drops appear only on character hits; scale 1 gives 5.
                    int p = Math.round(4 * scale) + 1;
                    for (int i = 0; i < p; i++)
                        out.add(new GunShotFx.Particle(1, t + 0.02f,
                                ex + dx*(1 + r.nextFloat()*5), ey + r.nextFloat()*6 - 3, 0, 0,
                                0.4f + r.nextFloat()*0.2f, 300, palette));
                }
                break;
            case MOTE:
                if (hitChar)
                    for (int i = 0; i < 4; i++) {
                        // The four motes start 0.04 s apart, carry the target point tx, ty and
                        // alternate between core and mid colors.
                        GunShotFx.Particle eat = new GunShotFx.Particle(3, t + 0.05f + i*0.04f,
                                ex, ey, 0, 0, 0.45f, 0, palette);
                        eat.tx = tx; eat.ty = ty;
                        eat.col = (i % 2 == 0) ? core : mid;
                        out.add(eat);
                    }
                break;
            // SPARK relies on the common splash alone.
            case SPARK: default: break;
        }
    }
}
