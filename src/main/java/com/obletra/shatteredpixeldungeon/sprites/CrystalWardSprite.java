/*
 * Draws a crystal ward whose size follows the linked ward's growth level and whose zap is a fan of
 * coloured beams. draw uploads vertices, optionally draws a flattened shadow, then renders the
 * body through PrismaticWaveScript with elapsed time and sprite size as extra inputs; while a
 * flash is active it defers to the parent draw. playZapEffects aims at the character on the target
 * cell or the raised tile centre, and fireFanOfBeams spreads 3 to 5 beams around that line with
 * one palette per volley.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.SpiritForm;
import com.obletra.shatteredpixeldungeon.effects.PrismaticLance;
import com.obletra.shatteredpixeldungeon.effects.PrismaticStar;
import com.obletra.shatteredpixeldungeon.items.wands.newwands.CrystalSentryStaff;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Game;
import com.watabou.noosa.NoosaScript;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

public class CrystalWardSprite extends WardSprite {

    public CrystalWardSprite() {
        super();
        // 初始为最小成长等级的尺寸
        updateGrowth(0);
    }

    /**
     * Scratch matrix reused for the shadow so the sprite's own matrix stays untouched for the main
     * draw.
     */
    private final float[] myShadowMatrix = new float[16];

    @Override
    public void draw() {
        if (texture != null && (dirty || buffer != null)) {
            // During a flash the parent draw is used, so the wave shader is skipped for that time.
            if (flashTime > 0f) {
                super.draw();
                return;
            }

            // Vertices are uploaded only when changed; the buffer is created on first use and
            // updated afterward.
            if (dirty) {
                verticesBuffer.position(0);
                verticesBuffer.put(vertices);
                if (buffer == null)
                    buffer = new Vertexbuffer(verticesBuffer);
                else
                    buffer.updateVertices(verticesBuffer);

                dirty = false;
            }

            // draw shadow
            if (renderShadow) {
                NoosaScript script = NoosaScript.get();
                texture.bind();
                script.camera(camera());

                updateMatrix();
                Matrix.copy(matrix, myShadowMatrix);
                // The shadow quad is shrunk to shadowWidth and shadowHeight, centred horizontally
                // and moved to the bottom edge plus shadowOffset.
                Matrix.translate(myShadowMatrix, width * (1 - shadowWidth) / 2, height * (1 - shadowHeight) + shadowOffset);
                Matrix.scale(myShadowMatrix, shadowWidth, shadowHeight);
                script.uModel.valueM4( myShadowMatrix );
                // do not set overall sprite brightness for shadow
                script.lighting(
                        0, 0, 0, am * 0.6f,
                        0, 0, 0, aa * 0.6f );
                script.drawQuad( buffer );
            }

            // main sprite draw
            PrismaticWaveScript script = PrismaticWaveScript.get();
            texture.bind();
            script.camera(camera());

            // The matrix is rebuilt here because the shadow branch may not have run.
            updateMatrix();

            script.uModel.valueM4( matrix );
            script.lighting(
                    rm, gm, bm, am,
                    ra, ga, ba, aa );
            // Elapsed game time times 1.6 sets the speed of the wave effect.
            script.uTime.value1f(Game.timeTotal*1.6f);
            script.uSize.value2f(width, height);
            script.drawQuad( buffer );
        }
    }

    // 3 组 5 色循环调色盘
    public static final int[][] RAINBOW_VOLLEY_THEMES = new int[][]{
        // 0: 冷光系
        {0x7AC1EA, 0x5FE0FF, 0xD1EFD6, 0x8CF1D8, 0x9E84E0},
        // 1: 梦幻紫
        {0x9E84E0, 0xBC93EA, 0xF2ADF2, 0xE66BFF, 0x7AC1EA},
        // 2: 晨曦暖粉
        {0xFF70A6, 0xFFD166, 0xF2ADF2, 0xFF9E80, 0xBC93EA}
    };

    private void fireFanOfBeams(PointF targetCenter, int numBeams, boolean playSound) {
        // The 0.75 scale matches growth level 0, and 8 by 15 is used while width or height is
        // still 0.
        float currentScale = scale != null ? scale.y : 0.75f;
        float w = width > 0 ? width : 8f;
        float h = height > 0 ? height : 15f;

        // 光束起点随缩放位于水晶尖端
        float tipY = this.y + h / 2f + (h / 2f - 2f) * currentScale;
        PointF originPos = new PointF(this.x + w / 2f, tipY);

        float dx = targetCenter.x - originPos.x;
        float dy = targetCenter.y - originPos.y;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // A target at the origin would give zero length; clamping to 1 keeps the beams visible.
        if (dist < 1f) dist = 1f;

        float baseAngle = (float) Math.atan2(dy, dx);

        // 每次开火随机选一组调色盘, 整个扇形共享同一组颜色
        int[] theme = RAINBOW_VOLLEY_THEMES[Random.Int(RAINBOW_VOLLEY_THEMES.length)];

        float angleStep = (float) Math.toRadians(Random.Float(7.5f, 9.5f)); // 相邻光束的夹角
        // Beams are centred on the aim line: 5 beams with an 8 degree step sit at -16, -8, 0, 8
        // and 16 degrees.
        float startAngle = baseAngle - ((numBeams - 1) / 2f) * angleStep;

        for (int i = 0; i < numBeams; i++) {
            float angle = startAngle + i * angleStep;

            // 越靠外侧的光束越长，并带少量随机浮动
            float depthFrac = Math.abs(i - (numBeams - 1) / 2f);
            // For 5 beams depthFrac is 2, 1, 0, 1, 2, so the outer beams reach about 16 percent
            // further, plus up to 3 percent either way.
            float beamDist = dist * (1f + (depthFrac * 0.08f) + Random.Float(-0.03f, 0.03f));

            PointF end = new PointF(
                    originPos.x + (float) Math.cos(angle) * beamDist,
                    originPos.y + (float) Math.sin(angle) * beamDist
            );

            int beamColor = theme[i % theme.length];

            // 打击射线，只有第一道播放音效
            parent.add(new PrismaticLance(originPos, end, beamColor, playSound && i == 0));

            // 命中点星花
            parent.add(new PrismaticStar(end, beamColor));
        }
    }

    @Override
    protected void playZapEffects(int pos) {
        // When no character stands on the cell, the beams aim at the raised tile centre.
        PointF baseEnd = Actor.findChar(pos) != null
                ? Actor.findChar(pos).sprite.center()
                : DungeonTilemap.raisedTileCenterToWorld(pos);

        int numBeams = Random.IntRange(3, 5);
        fireFanOfBeams(baseEnd, numBeams, true);
    }

    @Override
    protected void onDieEffects() {
        // 死亡时不产生特效
    }

    @Override
    public void linkVisuals(Char ch) {
        super.linkVisuals(ch);

        // Only a ward carries a growth level; other characters keep the current scale, and an
        // existing spirit form reapplies its alpha after the link.
        if (ch instanceof CrystalSentryStaff.CrystalWard) {
            // 按成长等级同步缩放
            updateGrowth(((CrystalSentryStaff.CrystalWard) ch).growthLevel);

            // 同步灵体形态的透明度
            SpiritForm sf = ch.buff(SpiritForm.class);
            if (sf != null) {
                sf.updateVisualAlpha();
            }
        }
    }

    // 根据成长等级设置缩放
    public void updateGrowth(int level) {
        float w = width > 0 ? width : 8f;
        float h = height > 0 ? height : 15f;
        // Setting the origin before scaling keeps growth centred.
        origin.set(w / 2f, h / 2f); // 以中心为缩放原点

        float s;
        // Level 0 gives 0.75, level 1 gives 1.0, and any other value, negatives included, gives
        // 1.25.
        switch (level) {
            case 0: s = 0.75f; break;
            case 1: s = 1.00f; break;
            default: s = 1.25f; break;
        }
        scale.set(s);
    }

    @Override
    public int blood() {
        return -1;
    }

}
