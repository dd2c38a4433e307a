/*
 * Draws warm lighting over a rectangular room with a tree in it, and shows it only while the hero
 * stands inside the room's interior. The outer object holds the room bounds
 * (tileX/tileY/tileW/tileH) and the tree's tile column, row and width, saves them in bundles, and
 * supplies a fully transparent tilemap as its visual. createEffect builds a LightingGroup that
 * places a tree shadow, a room glow, a crown highlight, three slanted rays and twelve rising
 * motes. Each frame the group eases one shared intensity toward 0 or 1 and multiplies every halo's
 * alpha by it.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Halo;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class OrchardLighting extends CustomTilemap {

    /**
     * Tree position in tiles: treeX is the leftmost column, treeY the row and treeW the width, so
     * the tree's horizontal pixel centre is (treeX + treeW/2) * SIZE.
     */
    public int treeX;
    public int treeY;
    public int treeW;

    public OrchardLighting(){}

    /**
     * The room bounds go into the inherited tile rectangle, but the lighting uses only the
     * interior, one tile in from each edge.
     */
    public OrchardLighting(int roomX, int roomY, int roomW, int roomH,
                           int treeX, int treeY, int treeW) {
        tileX = roomX;
        tileY = roomY;
        tileW = roomW;
        tileH = roomH;
        this.treeX = treeX;
        this.treeY = treeY;
        this.treeW = treeW;
    }

    private static final String TREE_X = "treeX";
    private static final String TREE_Y = "treeY";
    private static final String TREE_W = "treeW";

    @Override
    public void storeInBundle(Bundle bundle) {
        // Super runs first so the room rectangle is saved along with the tree fields; these keys
        // must match the ones read in restoreFromBundle.
        super.storeInBundle(bundle);
        bundle.put(TREE_X, treeX);
        bundle.put(TREE_Y, treeY);
        bundle.put(TREE_W, treeW);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        treeX = bundle.getInt(TREE_X);
        treeY = bundle.getInt(TREE_Y);
        treeW = bundle.getInt(TREE_W);
    }

    @Override
    public Tilemap create() {
        // Removes any earlier visual so that calling create again does not leave a second one
        // alive in the scene.
        if (vis != null && vis.alive) {
            vis.killAndErase();
        }
        // 全透明地图，只占位不渲染地板，光由 LightingGroup 每帧绘制
        vis = new Tilemap(
                TextureCache.createSolid(0x00000000),
                new TextureFilm(TextureCache.createSolid(0x00000000), 1, 1));
        return vis;
    }

    /**
     * The group keeps a reference to this object. Ray anchors and the room check read its fields
     * every frame, while halo placement and mote bounds are fixed when the group is built, so the
     * fields must be set first.
     */
    public LightingGroup createEffect(){
        return new LightingGroup(this);
    }

    // ==================== LightingGroup ====================
    public static class LightingGroup extends Group {

        private final OrchardLighting lighting;  // 引用果园数据

        // 暖色光晕
        private Halo shadow;
        private Halo ambient;
        private Halo crown;
        private Halo[] rays;
        private Halo[] motes;

        // 动画累计时间
        private float time = 0;

        // ==================== 动态生效（靠近果园才显示） ====================
        private float intensity = 0;  // 整体生效强度 0~1
        /**
         * Pixel box the motes move in, set in the constructor 6 px in from the interior's sides
         * and 4 px in from its top and bottom.
         */
        private float moteMinX, moteMaxX, moteMinY, moteMaxY;

        private float[] moteBaseAlpha;   // 每个光点的基础亮度（生成时随机）
        private float[] moteX;           // 光点当前 x 坐标（左右轻微摇晃）
        private float[] moteY;           // 光点当前 y 坐标（自下向上漂移）
        private float[] moteVy;          // 每个光点的上升速度
        private float[] motePhase;       // 左右摆动相位偏移
        private float[] moteWob;         // 左右摆动频率
    
        public LightingGroup(OrchardLighting lighting) {
            this.lighting = lighting;

            // Interior in pixels, one tile in from the walls: for tileX = 10 and tileW = 8 it runs
            // from 11 * SIZE to 17 * SIZE, six tiles wide.
            float innerMinX = (lighting.tileX + 1) * DungeonTilemap.SIZE;
            float innerMaxX = (lighting.tileX + lighting.tileW - 1) * DungeonTilemap.SIZE;
            float innerMinY = (lighting.tileY + 1) * DungeonTilemap.SIZE;
            float innerMaxY = (lighting.tileY + lighting.tileH - 1) * DungeonTilemap.SIZE;
            float innerW = innerMaxX - innerMinX;
            float innerH = innerMaxY - innerMinY;
            float innerCX = (innerMinX + innerMaxX) / 2f;
            float innerCY = (innerMinY + innerMaxY) / 2f;

            // Tree anchors: the centre of its treeW tiles, the bottom edge of its row, and a point
            // 2 px above the top of its row for the crown.
            float treeCX = (lighting.treeX + lighting.treeW / 2f) * DungeonTilemap.SIZE;
            float treeBotY = (lighting.treeY + 1) * DungeonTilemap.SIZE;        
            float treeTopY = lighting.treeY * DungeonTilemap.SIZE - 2;
        
            // ========== 飘浮光点区域（缩窄防撞墙） ==========
            moteMinX = innerMinX + 6;
            moteMaxX = innerMaxX - 6;
            moteMinY = innerMinY + 4;
            moteMaxY = innerMaxY - 4;
        
            // 1. 树影
            shadow = new Halo(18, 0, 0f) {
                @Override
                public void draw() {
                    Blending.setNormalMode();
                    super.draw();
                    Blending.setNormalMode();
                }
            };
            // A black halo in normal blending, squashed to 1.25 by 0.42 into a flat ellipse that
            // sits one pixel above the tree's base.
            shadow.scale.set(1.25f, 0.42f);
            shadow.point(treeCX, treeBotY - 1);
            add(shadow);
        
            // 2. 果园光（光效：使叶子亮、阴影偏暖）
            ambient = new Halo(innerW * 0.4f, 0xFFE4A4, 0f) {
                @Override
                public void draw() {
                    Blending.setLightMode();
                    super.draw();
                    Blending.setNormalMode();
                }
            };
            // The vertical factor is the interior's height/width ratio capped at 1, so a 6×4-tile
            // interior gets a glow about 0.67 as tall as it is wide, and a tall room stays round.
            ambient.scale.set(1.0f, Math.min(1.0f, innerH / innerW));
            ambient.point(innerCX, innerCY);
            add(ambient);

            // 3. 树冠高光要区
            crown = new Halo(24, 0xFFDE77, 0f) {
                @Override
                public void draw() {
                    Blending.setLightMode();
                    super.draw();
                    Blending.setNormalMode();
                }
            };
            // Centred on the tree horizontally, just above its row.
            crown.point(treeCX, treeTopY);
            add(crown);
        
            // 4. 参考 Sunlight：光束从上往下斜射入果园
            float rayLen = (innerH * 0.90f) / 256f;
            // Rays are centred 48% of the way down the interior; rayLen is 0.9 of the interior
            // height divided by 256.
            float rayY = innerMinY + innerH * 0.48f;
        
            // The arrays below are read in parallel by ray index, and update recomputes the same X
            // positions and alpha levels, so any change has to be made in both places.
            rays = new Halo[3];
            // rayX：第一束以树为准，第二束在中部偏左，第三束在中部偏右
            float[] rayX = new float[]{
                treeCX,
                innerMinX + innerW * 0.28f,
                innerMaxX - innerW * 0.28f
            };
            // sx：第一束为“主要一束”，更宽更明显；其余细一点
            float[] raySX = new float[]{ 0.13f, 0.10f, 0.11f };
            // 参考 Sunlight 的 am：基础透明度，便于做明暗对比
            float[] rayAlpha = new float[]{ 0.28f, 0.20f, 0.22f };
            // 第一束为白色更耀眼
            int[] rayColor = new int[]{ 0xFFFAF0, 0xFFF4D2, 0xFFF4D2 };

            for (int i = 0; i < 3; i++) {
                final int idx = i;
                rays[i] = new Halo(128, rayColor[i], 0f) {
                    @Override
                    public void draw() {
                        // 参考 Sunlight 的 lightMode，增强透光通透感、去掉块状感
                        Blending.setLightMode();
                        super.draw();
                        Blending.setNormalMode();
                    }
                };
                // 第一束给更高缩放，更显“主要”
                float heightScale = (idx == 0) ? 1f : (0.88f + idx * 0.04f);
                // heightScale is 1 for the first ray, 0.92 for the second and 0.96 for the third
                // (0.88 + idx * 0.04), so the main ray is the tallest.
                rays[i].scale.set(raySX[i], rayLen * heightScale);
                // All three rays share a 14 degree tilt.
                rays[i].angle = 14f;
                rays[i].point(rayX[i], rayY);
                add(rays[i]);
            }
        
        // 5. 飘浮光点初始化（站在光里才可见，用于 light mode 放大效果）
        int moteCount = 12;
        Integer[] moteColors = new Integer[]{
            0xFFF4B8, 0xFFFFFF, 0xE4FFB0  // 暖金、奶白、淡黄绿
        };

        // The mote arrays are parallel, all sized moteCount and indexed by mote.
        motes = new Halo[moteCount];
        moteBaseAlpha = new float[moteCount];
        moteX = new float[moteCount];
        moteY = new float[moteCount];
        moteVy = new float[moteCount];
        motePhase = new float[moteCount];
        moteWob = new float[moteCount];

        for (int i = 0; i < moteCount; i++) {
            // The base alpha of 0.4 to 0.65 is the most a mote reaches, at mid-height with full
            // breathing and full intensity.
            moteBaseAlpha[i] = Random.Float(0.4f, 0.65f);

            motes[i] = new Halo(128, Random.element(moteColors), 0f) {
                @Override
                public void draw() {
                    // 放到 lightMode 里，更像暖色空气光点
                    Blending.setLightMode();
                    super.draw();
                    Blending.setNormalMode();
                }
            };

                // Equal x and y scale of 0.016 to 0.025 keeps each mote a small round dot.
                float s = Random.Float(0.016f, 0.025f);
                motes[i].scale.set(s, s);

                // 独立随机 x 坐标，左右分散不排队
                moteX[i] = moteMinX + Random.Float(moteMaxX - moteMinX);

                // y 从不同高度开始，不排队（从底到顶随机分散）
                moteY[i] = moteMinY + Random.Float(moteMaxY - moteMinY);

                // 慢速上升，不同光点速度不同增加立体感
                moteVy[i] = Random.Float(3.5f, 6.5f);

                // 每个光点独立的左右摆动参数
                motePhase[i] = Random.Float(6.28f);
                // motePhase spans about one full cycle (2π), so motes swing out of step; moteWob
                // is the swing rate in radians per second.
                moteWob[i] = Random.Float(1.2f, 2.2f);

                motes[i].point(moteX[i], moteY[i]);
                add(motes[i]);
            }
    }

    /**
     * Each frame advances time, eases intensity from the hero's position, then either blanks every
     * halo or animates them all, and finally updates the children.
     */
    @Override
        public void update() {
            time += Game.elapsed;

            // ---------------- 站在果园内才显示光效 ----------------
            boolean inRoom = false;
            // The hero's cell is split into column and row using the level width; if either global
            // is null the hero counts as outside and the lights fade out.
            if (Dungeon.hero != null && Dungeon.level != null) {
                int pos = Dungeon.hero.pos;
                int w = Dungeon.level.width();
                int hx = pos % w;
                int hy = pos / w;

                // Same interior as the constructor uses: columns tileX+1 through tileX+tileW-2, so
                // a hero on the wall ring is outside. For tileX = 10 and tileW = 8, only columns
                // 11 to 16 count.
                inRoom = hx >= lighting.tileX + 1 && hx < lighting.tileX + lighting.tileW - 1
                        && hy >= lighting.tileY + 1 && hy < lighting.tileY + lighting.tileH - 1;
            }

            float targetIntensity = inRoom ? 1f : 0f;

            // Fades in at 2.5 per second (0 to 1 in 0.4 s) and out at 3 per second (about 0.33 s);
            // min and max stop it overshooting the target.
            if (intensity < targetIntensity) {
                intensity = Math.min(targetIntensity, intensity + Game.elapsed * 2.5f);
            } else if (intensity > targetIntensity) {
                intensity = Math.max(targetIntensity, intensity - Game.elapsed * 3.0f);
            }

            // 不在房间内 -> 全部透明
            if (intensity <= 0.004f) {
                // Below the tiny threshold every halo is zeroed and the method returns before
                // super.update, so the children are not updated while hidden.
                shadow.am = 0;
                ambient.am = 0;
                crown.am = 0;
                for (Halo r : rays) r.am = 0;
                for (Halo m : motes) m.am = 0;
                return;
            }

            // ================= 光效动画 =================
            float pulse = (float) Math.sin(time * 1.5f);

            // 暖光随强度渐显
            shadow.am = (0.40f) * intensity;
            // pulse swings between -1 and 1 over about 4.2 s, so at full intensity the glow ranges
            // from 0.085 to 0.115 and the crown from 0.246 to 0.354.
            ambient.am = (0.10f + pulse * 0.015f) * intensity;
            crown.am = (0.30f + pulse * 0.054f) * intensity;

            // 4. 锥形光束
            float[] pulseSpeed = {1.0f, 1.2f, 1.1f};
            // The per-ray phases keep the rays' brightness and sway out of step with each other.
            float[] pulsePhase = {0f, 1.8f, 3.4f};
            float[] swaySpeed = {0.5f, 0.6f, 0.55f};
            // 与 rays 创建时一致
            float[] rayX = {
                    (lighting.treeX + lighting.treeW / 2f) * DungeonTilemap.SIZE,
                    (lighting.tileX + 1) * DungeonTilemap.SIZE + (lighting.tileW - 2) * DungeonTilemap.SIZE * 0.28f,
                    (lighting.tileX + lighting.tileW - 1) * DungeonTilemap.SIZE - (lighting.tileW - 2) * DungeonTilemap.SIZE * 0.28f
            };
            // Recomputed from the lighting fields each frame; it equals the constructor's rayX and
            // rayY because (tileW - 2) * SIZE is the interior width.
            float rayY = (lighting.tileY + 1) * DungeonTilemap.SIZE + (lighting.tileH - 2) * DungeonTilemap.SIZE * 0.48f;
            // Same values as rayAlpha in the constructor.
            float[] maxAlpha = {0.28f, 0.20f, 0.22f};

            for (int i = 0; i < 3; i++) {
                // Alpha stays within ±20% of maxAlpha (0.224 to 0.336 for the first ray at full
                // intensity), and the anchor sways ±2.5 px sideways.
                float p = (float)Math.sin(time * pulseSpeed[i] + pulsePhase[i]);

                // 渐变值参考 Sunlight，只做亮度微动、不闪烁，透明度乘上 intensity
                rays[i].am = (maxAlpha[i] + maxAlpha[i] * 0.20f * p) * intensity;
                float curX = rayX[i] + (float)Math.sin(time * swaySpeed[i] + pulsePhase[i]) * 2.5f;
                rays[i].point(curX, rayY);
            }

            // Screen y grows downward, so subtracting moteVy * elapsed lifts each mote. Because x
            // is driven by a sine velocity, it swings back and forth by about 3.5/moteWob px
            // instead of drifting away.
            for (int i = 0; i < motes.length; i++) {
                // 速度缓慢上升
                moteY[i] -= moteVy[i] * Game.elapsed;

                // 独立左右轻微摇晃
                moteX[i] += (float)Math.sin(time * moteWob[i] + motePhase[i]) * 3.5f * Game.elapsed;

                // progress is 0 at the bottom of the box and 1 at the top; it is clamped because a
                // mote can pass moteMinY in the frame before it wraps.
                float progress = (moteMaxY - moteY[i]) / (moteMaxY - moteMinY);
                progress = Math.max(0, Math.min(1, progress));

                // sin(π·progress) is 0 at both ends and 1 halfway up, so motes appear and vanish
                // gently; breathe ranges from 0.2 to 1.0.
                float fade = (float)Math.sin(Math.PI * progress);
                float breathe = 0.6f + 0.4f * (float)Math.sin(time * 3f + motePhase[i]);

                // 透明度动画也乘上整体可见强度
                motes[i].am = moteBaseAlpha[i] * fade * breathe * intensity;

                // 到头了回到底部，不排队
                if (moteY[i] < moteMinY) {
                    // The mote wraps to within 4 px of the bottom with a fresh random x, which
                    // also drops any sway it has built up.
                    moteY[i] = moteMaxY - Random.Float(4);
                    moteX[i] = moteMinX + Random.Float(moteMaxX - moteMinX);
                }

                motes[i].point(moteX[i], moteY[i]);
            }

            // Children update last, once this frame's alphas and positions are set.
            super.update();
        }
    }
}
