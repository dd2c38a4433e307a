/*
 * Shows the piercing mutation icon with four parallel streaks of dots crossing it diagonally.
 * animate advances each line's progress lineT and restarts the line once it reaches 1. Each dot
 * trails its line's progress by a fixed step. It is placed along a fixed 225° axis plus a sideways
 * offset, and it is hidden near the box edges or when nearly transparent.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.utils.Random;

// Piercing – 细长贯启微粒线
class PiercingVFX extends MutationVFX {

    private SpriteMutationVFX baseSprite;
    
    private static final int NUM_LINES = 4;
    private static final int DOTS_PER_LINE = 20; 
    private ColorBlock[] dots;
    /**
     * Per-line progress from 0 to 1, the progress gained per time unit, and the line's fixed
     * sideways offset.
     */
    private float[] lineT;
    private float[] lineSpeed;
    private float[] linePerp;

    public PiercingVFX(float w, float h) {
        super(w, h);
        baseSprite = new SpriteMutationVFX(DanmakuPactBuff.MutationType.PIERCING, w, h);
        add(baseSprite);
        
        dots = new ColorBlock[NUM_LINES * DOTS_PER_LINE];
        lineT = new float[NUM_LINES];
        lineSpeed = new float[NUM_LINES];
        linePerp = new float[NUM_LINES];

        int coreColor = 0xFFFFFFFF;
        int trailColor = 0xFF00F3FF;

        for (int i = 0; i < NUM_LINES; i++) {
            for (int d = 0; d < DOTS_PER_LINE; d++) {
                // The first two dots of each line form a white head; the remaining 18 use the
                // trail colour.
                int col = (d < 2) ? coreColor : trailColor; 
                int idx = i * DOTS_PER_LINE + d;
                dots[idx] = new ColorBlock(1, 1, col);
                add(dots[idx]);
            }
            resetLine(i);
            // resetLine zeroes progress, so a random start is set after it to stagger the four
            // lines.
            lineT[i] = Random.Float(); 
        }
    }

    @Override
    public void setBaseSpriteAlpha(float alpha) {
        if (baseSprite != null) {
            // Also hides the sprite outright when its alpha is near zero.
            baseSprite.visible = (alpha > 0.01f);
            baseSprite.setAlpha(alpha);
        }
    }

    private void resetLine(int i) {
        lineT[i] = 0;
        // 0.045–0.07 per time unit, so one pass takes about 14–22 units.
        lineSpeed[i] = 0.045f + Random.Float() * 0.025f; 
        // With four lines this gives offsets −9, −3, 3 and 9 px, symmetric about the axis.
        linePerp[i] = (i - (NUM_LINES - 1) / 2f) * 6f; 
    }

    @Override
    protected void layout() {
        if (baseSprite != null) {
            baseSprite.setPos(x, y);
        }
    }

    @Override
    protected void animate() {
        float centerRelX = baseWidth / 2f;
        float centerRelY = baseHeight / 2f;

        for (int i = 0; i < NUM_LINES; i++) {
            lineT[i] += lineSpeed[i] * Game.timeScale;
            if (lineT[i] >= 1f) {
                resetLine(i);
                continue;
            }

            float t = lineT[i];
            for (int d = 0; d < DOTS_PER_LINE; d++) {
                // Each dot lags 0.008 behind the one before it; dot 19 lags 0.152 and stays hidden
                // until the line's progress passes that.
                float tOffset = d * 0.008f;
                float tVal = t - tOffset;
                int idx = i * DOTS_PER_LINE + d;

                if (tVal < 0 || tVal > 1) {
                    dots[idx].visible = false;
                    continue;
                }

                // 非线性加速：模拟穿透时的极速加速
                float accelT = (float)Math.pow(tVal, 1.3f);
                
                float diagLen = baseWidth * 1.5f; 
                // Spans −0.75 to +0.75 of the box width around the centre.
                float distAlongDiag = (accelT - 0.5f) * diagLen; 

                // Lines drift further outward as they travel
                float sidePush = (float)Math.pow(tVal, 1.2f) * Math.signum(linePerp[i]) * 1.5f;
                float perpTotal = linePerp[i] + sidePush;

                // At 225° the axial direction is (−0.707, +0.707) and the perpendicular is
                // (−0.707, −0.707). A line therefore starts on the +x/−y side of the centre and
                // ends on the −x/+y side.
                float radP = (float)Math.toRadians(225);
                float pAxialX = (float)Math.sin(radP);
                float pAxialY = -(float)Math.cos(radP); 
                float pPerpX = (float)Math.cos(radP);
                float pPerpY = (float)Math.sin(radP);

                float rx = centerRelX + distAlongDiag * pAxialX + perpTotal * pPerpX;
                float ry = centerRelY + distAlongDiag * pAxialY + perpTotal * pPerpY;

                // 越往后越透明
                float alphaMult = (float)Math.pow(1f - (d / (float)DOTS_PER_LINE), 1.2f);
                // Brightest mid-pass: 0.65 at t 0.5 and 0.195 at either end; alphaMult runs from 1
                // at the head to about 0.03 at the last dot.
                float baseAlpha = 0.65f * (0.3f + 0.7f * (float)Math.sin(tVal * Math.PI));
                float alpha = baseAlpha * alphaMult;

                float absX = x + rx;
                float absY = y + ry;

                // Dots within 2 px of any edge of the box are hidden rather than clamped.
                if (absX < x + 2 || absX >= x + baseWidth - 2 || 
                    absY < y + 2 || absY >= y + baseHeight - 2 || alpha <= 0.01f) {
                    dots[idx].visible = false;
                } else {
                    dots[idx].visible = true;
                    dots[idx].x = absX;
                    dots[idx].y = absY;
                    dots[idx].am = alpha;
                }
            }
        }
    }
}
