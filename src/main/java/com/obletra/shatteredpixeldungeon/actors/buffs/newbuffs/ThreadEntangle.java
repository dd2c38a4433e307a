/*
 * A negative buff that holds an intensity count and a duration, takes one from intensity on each
 * act, and detaches once intensity or duration is at or below zero or the target is gone or dead.
 * When it detaches from a dead character it seeds a ThreadSpool.ThreadGas blob of amount 30 on
 * that character's cell. While it is on, fx hangs a ThreadOrbitEffect in the sprite's parent
 * group; each frame that effect draws up to eight red strands around the target from a fixed pool
 * of ColorBlocks, and buff intensity sets the strand count. Intensity and duration are saved to
 * and restored from the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.ThreadSpool;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.PointF;

import java.util.ArrayList;

public class ThreadEntangle extends Buff {

    /**
     * Stack count: shown as the left icon text, lowered by one per act, and used (clamped to 1..8)
     * as the number of drawn strands.
     */
    public int intensity = 0;
    /**
     * Shown rounded up on the icon; act only reads it, detaching once it is at or below zero.
     */
    public float duration = 0f;
    /**
     * The orbit visual now attached, or null; fx(false) and the effect's own update both clear it.
     */
    public ThreadOrbitEffect effect;

    private static final String INTENSITY_KEY = "intensity";
    private static final String DURATION_KEY = "duration";

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    /**
     * Adds stacks and, if duration is at or below zero, gives it 1 so the next act does not detach
     * for duration alone; a fresh buff given 3 ends with intensity 3 and duration 1.
     */
    public void addIntensity(int amt) {
        intensity += amt;
        if (duration <= 0f) {
            duration = 1f;
        }
    }

    /**
     * Adds to both values with no floor, so negative arguments lower them.
     */
    public void add(int i, float d) {
        intensity += i;
        duration += d;
    }

    public void set(int i, float d) {
        intensity = i;
        duration = d;
    }

    @Override
    public int icon() {
        return 54;
    }

    @Override
    public String iconTextDisplayLeft() {
        return intensity > 0 ? Integer.toString(intensity) : "";
    }

    @Override
    public String iconTextDisplay() {
        // Rounded up so a duration of 0.3 shows "1"; blank at zero or below.
        return duration > 0 ? Integer.toString((int) Math.ceil(duration)) : "";
    }

    @Override
    public void tintIcon(Image icon) {
        // 图标取自 newbuffs.png
        icon.texture("fpd/png/newbuffs.png");
        // Replaces the texture and frame with frame 2 of the newbuffs sheet, so the index from
        // icon() is not what is drawn here.
        icon.frame(NewBuffsSpriteSheet.getFilm().get(2));

        // Small BuffIcons are scaled to 0.4375; large ones and any other Image stay at full size.
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(0.4375f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public void fx(boolean on) {
        if (on) {
            // At most one effect at a time; if the sprite is not yet in a group nothing is made,
            // and only a later fx(true) can add it.
            if (effect == null && target != null && target.sprite != null && ((CharSprite) target.sprite).parent != null) {
                effect = new ThreadOrbitEffect(target, this);
                ((CharSprite) target.sprite).parent.add(effect);
            }
        } else {
            if (effect != null) {
                effect.killAndErase();
                effect = null;
            }
        }
    }

    @Override
    public void detach() {
        // Captured before super.detach() so the cell and life check below use the character the
        // buff was on.
        Char owner = target;
        super.detach();

        // Gas appears only for a dead owner; running out of intensity on a living target spawns
        // nothing.
        if (owner != null && !owner.isAlive()) {
            GameScene.add(Blob.seed(owner.pos, 30, ThreadSpool.ThreadGas.class));
        }
    }

    @Override
    public boolean act() {
        if (target == null || !target.isAlive()) {
            detach();
            return true;
        }

        // Intensity 3 becomes 2 and then 1 on the first two acts, and the third act reaches 0 and
        // detaches.
        intensity--;

        if (intensity <= 0 || duration <= 0f) {
            detach();
            return true;
        }

        spend(TICK);
        return true;
    }

    @Override
    public void storeInBundle(Bundle b) {
        super.storeInBundle(b);
        b.put(INTENSITY_KEY, intensity);
        b.put(DURATION_KEY, duration);
    }

    @Override
    public void restoreFromBundle(Bundle b) {
        super.restoreFromBundle(b);
        intensity = b.getInt(INTENSITY_KEY);
        duration = b.getFloat(DURATION_KEY);
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", intensity, dispTurns(duration));
    }

    /**
     * Per-frame drawing of the entangling strands: each strand is a 36-point tail sliding along a
     * rotated 3D spiral that shrinks into a box at the sprite's centre, and each segment of it is
     * drawn as three stacked ColorBlocks.
     */
    public static class ThreadOrbitEffect extends Group {

        private final Char target;
        private final ThreadEntangle buff;

        /**
         * Strand cap; with 36 points each strand has 35 segments, giving the pool size below.
         */
        private static final int MAX_THREADS = 8;
        private static final int TAIL_NODES = 36;

        // 3层独立系统，总计8线程 × 35段 = 280片段
        private static final int TOTAL_SEGS = (TAIL_NODES - 1) * MAX_THREADS;

        // ColorBlock 三层光丝
        private final ArrayList<ColorBlock> haloBlocks = new ArrayList<>();
        private final ArrayList<ColorBlock> auraBlocks = new ArrayList<>();
        private final ArrayList<ColorBlock> coreBlocks = new ArrayList<>();

        /**
         * Fills each layer with 280 hidden 1x1 blocks, 840 in all; per segment they are added
         * halo, aura, then core, so the core is drawn on top.
         */
        public ThreadOrbitEffect(Char target, ThreadEntangle buff) {
            this.target = target;
            this.buff = buff;

            // 预分配三层色块池
            for (int k = 0; k < TOTAL_SEGS; k++) {
                // 1. 最外层光晕 (Halo)
                ColorBlock hLb = new ColorBlock(1f, 1f, 0xFFFFFFFF);
                hLb.visible = false;
                add(hLb);
                haloBlocks.add(hLb);

                // 2. 中层辉光 (Aura)
                ColorBlock aLb = new ColorBlock(1f, 1f, 0xFFFFFFFF);
                aLb.visible = false;
                add(aLb);
                auraBlocks.add(aLb);

                // 3. 内核层 (Core)
                ColorBlock cLb = new ColorBlock(1f, 1f, 0xFFFFFFFF);
                cLb.visible = false;
                add(cLb);
                coreBlocks.add(cLb);
            }
        }

        @Override
        public void update() {
            super.update();

            // The effect removes itself once the target dies or loses its sprite, and hides while
            // the sprite is invisible.
            if (target == null || !target.isAlive() || target.sprite == null || buff == null) {
                // Clears the buff's reference only if it still points here, so a later fx(true)
                // can build a new effect.
                if (buff != null && buff.effect == this) buff.effect = null;
                killAndErase();
                return;
            }

            // Hides with the sprite and skips all layout work while hidden.
            visible = ((CharSprite) target.sprite).visible;
            if (!visible) return;

            render();
        }

        private void render() {
            PointF center = target.sprite.center();
            if (center == null) return;

            float cx = center.x;
            float cy = center.y - 2f;

            // 内缩区半径（精灵尺寸的 0.25 倍）
            float halfW = Math.max(3f, target.sprite.width() * 0.25f);
            float halfH = Math.max(4f, target.sprite.height() * 0.25f);

            // 环绕半径（精灵宽度的 1.95 倍，至少 27）
            float baseRadius = Math.max(27f, target.sprite.width() * 1.95f);
            float radiusX = baseRadius * 0.6666667f; // 宽:高 = 2:3
            float radiusY = baseRadius * 1.0f;
            float time = Game.timeTotal;

            // 光丝股数随层数增加，1 到最多 8 股
            int threadCount = Math.min(MAX_THREADS, Math.max(1, buff.intensity));

            int lineIdx = 0;
            int pureRedColor = 0xE53935;
            int haloRedColor = 0x8E0000;
            int coreRedColor = 0xFF8A80;

            // 每个生物独特的相位与速度
            int mobHash = (target.id() * 1664525 + 1013904223) & 0x7fffffff;
            float mobPhase = (mobHash % 1000) / 1000f;
            float mobSpeedMult = 0.85f + ((mobHash / 1000) % 500) / 1000f;

            // 渲染每一股缠绕光丝
            for (int tIdx = 0; tIdx < threadCount; tIdx++) {
                float speed = 0.22f * mobSpeedMult;
                // Strands are spread evenly along the cycle: with four strands the offsets are 0,
                // 0.25, 0.5 and 0.75.
                float phase = mobPhase + (float) tIdx / threadCount;

                float angleOffset = mobHash % 360;
                float pitch = (float) Math.toRadians(15 + tIdx * 43 + angleOffset);
                float yaw = (float) Math.toRadians(30 + tIdx * 67 + (mobHash / 7) % 360);
                float roll = (float) Math.toRadians(10 - tIdx * 31 + (mobHash / 13) % 360);

                float cP = (float) Math.cos(pitch); float sP = (float) Math.sin(pitch);
                float cY = (float) Math.cos(yaw); float sY = (float) Math.sin(yaw);
                float cR = (float) Math.cos(roll); float sR = (float) Math.sin(roll);

                // The modulo is taken before the multiply, giving 0.6, 1.0 or 1.4 turns per cycle.
                float turns = 0.6f + (tIdx + (mobHash % 5)) % 3 * 0.4f;
                // Cycle position in 0..1; with mobSpeedMult 1 the head loops about every 4.5
                // seconds.
                float head = (time * speed + phase) % 1f;

                // 第一阶段：计算出中心点 3D 旋转与甩动后的位置 (px,py,pz)，及应用呼吸渐隐包络后的 Opacity 透明度
                float[] px = new float[TAIL_NODES];
                float[] py = new float[TAIL_NODES];
                float[] pz = new float[TAIL_NODES];
                float[] nf = new float[TAIL_NODES];

                for (int j = 0; j < TAIL_NODES; j++) {
                    // Nodes trail the head by 0.005 each, so a strand covers 0.175 of the cycle,
                    // wrapping past 0 to the end.
                    float p = head - j * 0.005f; // 尾巴跟随头部
                    if (p < 0) p += 1f;

                    float theta = p * turns * (float) Math.PI * 2f;
                    // The radius narrows linearly from full at p=0 to 1 (x) and 1.5 (y) at p=1.
                    float rX = radiusX * (1 - p) + 1.0f * p; // 半径随 p 向中心收缩
                    float rY = radiusY * (1 - p) + 1.5f * p;

                    // 3D 曲线
                    float x0 = (float) (rX * Math.cos(theta));
                    float y0 = (float) (rY * Math.sin(theta));
                    float z0 = (float) (5f * (1 - p) * Math.sin(p * Math.PI * 2.0) + 1.2f * Math.sin(theta * 1.5f));

                    // 几何轴旋转
                    float x1 = x0 * cY - z0 * sY;
                    float z1 = x0 * sY + z0 * cY;

                    float y2 = y0 * cP - z1 * sP;
                    float z2 = y0 * sP + z1 * cP;

                    float x3 = x1 * cR - y2 * sR;
                    float y3 = x1 * sR + y2 * cR;

                    // 外圈轨道位置（纵向压缩到 0.82）
                    float wx = cx + x3;
                    float wy = cy + y3 * 0.82f;

                    // 夹到中心内缩区内的位置
                    float rx = cx + Math.max(-halfW, Math.min(halfW, x3));
                    float ry = cy + Math.max(-halfH, Math.min(halfH, y3 * 0.82f));

                    // p 为 0 时在外圈轨道，p 为 1 时收入中心
                    float bl = p * p;

                    px[j] = (1 - bl) * wx + bl * rx;
                    py[j] = (1 - bl) * wy + bl * ry;
                    pz[j] = z2;

                    // 三段式渐显与渐隐 (Breathing cycle forming/dissolving)
                    float ap;
                    // Fades in over the first 0.1 of the cycle, holds full, then falls from p=0.62
                    // to zero at p=1; at p=0.81 the value is 0.5^1.6, about 0.33.
                    if (p < 0.1f) {
                        ap = (float) Math.sin((p / 0.1f) * Math.PI * 0.5f);
                    } else if (p > 0.62f) {
                        ap = (float) Math.pow(1f - ((p - 0.62f) / 0.38f), 1.6f);
                    } else {
                        ap = 1f;
                    }

                    // s runs from 0 at the head to 1 at the tail; both ends taper over their last
                    // 10%.
                    float s = (float) j / (TAIL_NODES - 1);
                    float strandEnvelope = 1f;
                    if (s < 0.1f) strandEnvelope = (float) Math.sin((s / 0.1f) * Math.PI * 0.5f);
                    else if (s > 0.9f) strandEnvelope = (float) Math.sin(((1f - s) / 0.1f) * Math.PI * 0.5f);

                    nf[j] = Math.max(0f, ap * strandEnvelope);
                }

                // 第二阶段：将每一条独立线段组装并分配 ColorBlock 及 深度色阶
                for (int j = 0; j < TAIL_NODES - 1; j++) {
                    float xA = px[j], yA = py[j], zA = pz[j];
                    float xB = px[j + 1], yB = py[j + 1], zB = pz[j + 1];

                    float dx = xB - xA;
                    float dy = yB - yA;
                    float dist = (float) Math.hypot(dx, dy);

                    // Near-zero segments and, below, nearly invisible ones are skipped without
                    // using a pool slot.
                    if (dist < 0.05f) continue;

                    // Converted to degrees for the block's rotation.
                    float angle = (float) (Math.atan2(dy, dx) * 180.0 / Math.PI);

                    // 按深度决定前景或后景
                    float avgZ = (zA + zB) / 2f;
                    float fade = (nf[j] + nf[j + 1]) / 2f;

                    if (fade <= 0.005f) continue;

                    boolean front = avgZ >= 0;
                    // Depth scaled by baseRadius into -1..1; front segments get alpha 0.82..1.0,
                    // back ones 0.55..0.75, then the fade scales both.
                    float zR = Math.min(1f, Math.max(-1f, avgZ / baseRadius));
                    float finalAlpha = front ? (0.82f + 0.18f * zR) : (0.55f + 0.20f * (1f + zR));
                    finalAlpha *= fade;

                    // Always true: at most 8 strands of 35 segments fill the 280-slot pool
                    // exactly.
                    if (lineIdx < haloBlocks.size()) {
                        ColorBlock hLb = haloBlocks.get(lineIdx);
                        ColorBlock aLb = auraBlocks.get(lineIdx);
                        ColorBlock cLb = coreBlocks.get(lineIdx);

                        if (front) {
                            // 前景：三层混合（光晕 + 辉光 + 亮红芯）
                            hLb.size(dist + 0.12f, 0.55f);
                            hLb.x = xA; hLb.y = yA; hLb.angle = angle;
                            hLb.hardlight(haloRedColor);
                            hLb.alpha(finalAlpha * 0.30f);
                            hLb.visible = true;

                            aLb.size(dist + 0.12f, 0.35f);
                            aLb.x = xA; aLb.y = yA; aLb.angle = angle;
                            aLb.hardlight(pureRedColor);
                            aLb.alpha(finalAlpha * 0.95f);
                            aLb.visible = true;

                            cLb.size(dist + 0.12f, 0.15f);
                            cLb.x = xA; cLb.y = yA; cLb.angle = angle;
                            cLb.hardlight(coreRedColor);
                            cLb.alpha(finalAlpha * 0.85f);
                            cLb.visible = true;
                        } else {
                            // 后景：更细更暗的色调
                            hLb.size(dist + 0.12f, 0.45f);
                            hLb.x = xA; hLb.y = yA; hLb.angle = angle;
                            hLb.hardlight(0x660000);
                            hLb.alpha(finalAlpha * 0.25f);
                            hLb.visible = true;

                            aLb.size(dist + 0.12f, 0.30f);
                            aLb.x = xA; aLb.y = yA; aLb.angle = angle;
                            aLb.hardlight(0xB71C1C);
                            aLb.alpha(finalAlpha * 0.85f);
                            aLb.visible = true;

                            cLb.size(dist + 0.12f, 0.10f);
                            cLb.x = xA; cLb.y = yA; cLb.angle = angle;
                            cLb.hardlight(0xD32F2F);
                            cLb.alpha(finalAlpha * 0.60f);
                            cLb.visible = true;
                        }
                        lineIdx++;
                    }
                }
            }

            // 隐藏本帧未用到的色块
            for (int k = lineIdx; k < haloBlocks.size(); k++) {
                haloBlocks.get(k).visible = false;
                auraBlocks.get(k).visible = false;
                coreBlocks.get(k).visible = false;
            }
        }
    }
}
