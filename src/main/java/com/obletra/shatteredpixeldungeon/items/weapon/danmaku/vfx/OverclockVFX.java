/*
 * Draws the overclock mutation effect: the mutation icon at 0.6 alpha, with short-lived glitch
 * bars spawned over it. animate counts spawnTimer down by Game.timeScale and adds a new RectBar
 * each time it runs out. Each bar picks its texture crop, size, colours and position once in its
 * constructor. Its update then fades it in and out over its lifetime and erases it at the end.
 * Bars read card, baseWidth and baseHeight from the enclosing effect.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.Random;
import com.watabou.utils.RectF;

// Overclock – glitch rectangles
class OverclockVFX extends MutationVFX {

    /**
     * May be null; bars then always crop from the fallback icon cell.
     */
    private SpellCard card;
    private SpriteMutationVFX baseSprite;

    /**
     * One glitch bar is six horizontal texture slices, each drawn as a core plus two coloured
     * smears, with a 1-pixel highlight line, a 1-pixel shadow line and two noise pixels. Parts are
     * placed at the bar's own x, y offset by relX, relY inside the effect's box.
     */
    private class RectBar extends Group {
        Image[] cores = new Image[NUM_SLICES]; 
        Image[] smears1 = new Image[NUM_SLICES]; 
        Image[] smears2 = new Image[NUM_SLICES]; 
        private static final int NUM_SLICES = 6;
        
        ColorBlock highlight;
        ColorBlock shadow;
        ColorBlock noise1;
        ColorBlock noise2;

        /**
         * life grows by Game.timeScale on each update; maxLife is 15–30 of those units.
         */
        float life = 0;
        float maxLife;
        float relX, relY;
        
        float baseBarW;
        float baseBarH;
        float mainA;

        float phase;
        float noiseX1, noiseY1, noiseX2, noiseY2;

        /**
         * Pixel size of one slice frame, used to turn target sizes into scale factors.
         */
        float cropW, cropH;

        public RectBar() {
            maxLife = 15f + Random.Float() * 15f;
            
            // When a card is present, about half of the bars crop its sprite; a card image with no
            // film rect falls back to the icon cell.
            boolean useCard = (card != null) && (Random.Int(2) == 0); 
            Object texAsset = "fpd/png/basic_danmaku_projectiles.png"; 
            RectF subRect = new RectF();

            if (useCard) {
                RectF rect = DanmakuSpriteSheet.film.get(card.image()); 
                if (rect != null) {
                    float uW = rect.right - rect.left;
                    float vH = rect.bottom - rect.top;
                    // Crop 15%–85% of the card frame on each axis, at a random offset that keeps
                    // the crop inside the frame.
                    float subW = uW * (0.15f + Random.Float() * 0.7f);
                    float subH = vH * (0.15f + Random.Float() * 0.7f);
                    float subLeft = rect.left + Random.Float() * (uW - subW);
                    float subTop = rect.top + Random.Float() * (vH - subH);
                    subRect.set(subLeft, subTop, subLeft + subW, subTop + subH);
                } else {
                    useCard = false; 
                }
            }
            
            if (!useCard) {
                texAsset = "fpd/png/basic_danmaku_projectiles.png";
                // The fallback crops from the mutation's 22×24 icon cell at y 74, in column
                // ordinal minus one. Crop sides are 2–17 px, and the offset range 0..(22 − crop)
                // keeps the crop inside the cell; for example, a 17 px crop starts 0–5 px in.
                int iconIdx = DanmakuPactBuff.MutationType.OVERCLOCK.ordinal() - 1;
                float tCropW = 2 + Random.Int(16);
                float tCropH = 2 + Random.Int(16);
                float cx = iconIdx * 22 + Random.Int(22 - (int) tCropW + 1);
                float cy = 74 + Random.Int(24 - (int) tCropH + 1);
                SmartTexture tex = TextureCache.get("fpd/png/basic_danmaku_projectiles.png");
                float tw = tex.width; float th = tex.height;
                // Pixel bounds are divided by the texture size to get the same 0–1 texture
                // coordinates the film rect uses.
                subRect.set(cx / tw, cy / th, (cx + tCropW) / tw, (cy + tCropH) / th);
            }

            // 60% of bars are long and thin (12–26 × 3–5), 30% are short (6–16 × 5–8) and 10% are
            // large blocks (15–28 × 8–14).
            int sizeRoll = Random.Int(10);
            if (sizeRoll < 6) {
                baseBarW = 12f + Random.Float() * 14f; 
                baseBarH = 3f + Random.Float() * 2f;   
            } else if (sizeRoll < 9) {
                baseBarW = 6f + Random.Float() * 10f;
                baseBarH = 5f + Random.Float() * 3f;
            } else {
                baseBarW = 15f + Random.Float() * 13f; 
                baseBarH = 8f + Random.Float() * 6f;   
            }

            // One t blends the core colour between two fixed RGB values and its alpha from 0.545
            // to 0.501 together; t = 0 gives exactly the first colour at 0.545.
            float t = Random.Float();
            int r = (int)(0xBA + (0x9D - 0xBA) * t); 
            int g = (int)(0xBD + (0x7C - 0xBD) * t); 
            int b = (int)(0xF5 + (0xE4 - 0xF5) * t); 
            int mainC = (r << 16) | (g << 8) | b;
            mainA = 0.545f + (0.501f - 0.545f) * t;

            int[] glitchColors = {0xFFFF0055, 0xFF00F3FF, 0xFF39FF14, 0xFF9D00FF, 0xFFFFE600, 0xFFFF5E00};
            int c1 = glitchColors[Random.Int(glitchColors.length)];
            int c2 = glitchColors[Random.Int(glitchColors.length)];

            // The crop is cut into six equal horizontal strips, so each strip can be stretched and
            // stacked separately in update.
            float stepV = (subRect.bottom - subRect.top) / (float) NUM_SLICES;
            for (int i = 0; i < NUM_SLICES; i++) {
                cores[i] = new Image(texAsset);
                smears1[i] = new Image(texAsset);
                smears2[i] = new Image(texAsset);

                RectF sliceRect = new RectF(subRect.left, 
                                             subRect.top + i * stepV, 
                                             subRect.right, 
                                             subRect.top + (i+1) * stepV);

                cores[i].frame(sliceRect);
                smears1[i].frame(sliceRect);
                smears2[i].frame(sliceRect);

                cores[i].origin.set(0, 0);
                smears1[i].origin.set(0, 0);
                smears2[i].origin.set(0, 0);

                cores[i].color(mainC);
                smears1[i].color(c1);
                smears2[i].color(c2);

                // Smears are added before the core, so the core draws on top of them.
                add(smears1[i]);
                add(smears2[i]);
                add(cores[i]);
            }
            
            cropW = cores[0].width;
            cropH = cores[0].height;

            highlight = new ColorBlock(1, 1, 0xFFFFFFFF);
            shadow = new ColorBlock(1, 1, 0xFF000000);
            
            int noiseC1 = glitchColors[Random.Int(glitchColors.length)];
            int noiseC2 = glitchColors[Random.Int(glitchColors.length)];
            noise1 = new ColorBlock(1 + Random.Int(2), 1, noiseC1);
            noise2 = new ColorBlock(1, 1 + Random.Int(2), noiseC2);
            
            add(highlight);
            add(shadow);
            add(noise1);
            add(noise2);

            // Horizontal room is reserved for 1.5 × the bar width. When the box is narrower than
            // that, or shorter than the bar, the offset is clamped to 0.
            float maxW = baseBarW * 1.5f; 
            float maxX = baseWidth - maxW; if (maxX < 0) maxX = 0;
            relX = Random.Float() * maxX;

            float maxY = baseHeight - baseBarH; if (maxY < 0) maxY = 0;
            relY = Random.Float() * maxY;

            noiseX1 = (Random.Float() - 0.5f) * 8f;
            noiseY1 = (Random.Float() - 0.5f) * 4f;
            noiseX2 = (Random.Float() - 0.5f) * 8f;
            noiseY2 = (Random.Float() - 0.5f) * 4f;
            
            phase = Random.Float() * (float)Math.PI * 2f;

            // Highlight, shadow and noise start invisible until update gives them alpha.
            highlight.am = 0f;
            shadow.am = 0f;
            noise1.am = 0f;
            noise2.am = 0f;

            // Running update once places every part before the first frame is drawn; resetting
            // life undoes the Game.timeScale step it added.
            update();
            life = 0;
        }

        @Override
        public void update() {
            super.update();
            life += Game.timeScale;

            float half = maxLife / 2f;
            // Triangle envelope: with maxLife 20, life 5 and life 15 both give 0.5, and life 10
            // gives 1.
            float progress = (life < half) ? (life / half) : (1f - (life - half) / half);

            float coreW = baseBarW;
            float coreH = baseBarH;
            float sliceH = coreH / NUM_SLICES;

            // Smears are centred on the core and are wider but shorter: 1.25× wide by 0.8× tall,
            // and 1.45× wide by 0.6× tall.
            float s1W = baseBarW * 1.25f; 
            float s1H = baseBarH * 0.8f;
            float s1SliceH = s1H / NUM_SLICES;

            float s2W = baseBarW * 1.45f; 
            float s2H = baseBarH * 0.6f;
            float s2SliceH = s2H / NUM_SLICES;

            float cx = x + relX;
            float cy = y + relY;

            // Rolled once per frame and shared by every part, so the whole bar flickers together.
            float flicker = 0.7f + Random.Float() * 0.3f;

            float alphaCore = progress * mainA * flicker;
            float alphaSmear1 = progress * 0.6f * flicker;
            float alphaSmear2 = progress * 0.4f * flicker;

            for (int i = 0; i < NUM_SLICES; i++) {
                Image core = cores[i];
                // Each slice frame is stretched to the target slice size, and slices stack
                // downward one slice height apart.
                core.scale.set(coreW / cropW, sliceH / cropH);
                core.x = cx;
                core.y = cy + i * sliceH;
                core.am = alphaCore;

                Image s1 = smears1[i];
                s1.scale.set(s1W / cropW, s1SliceH / cropH);
                s1.x = cx + (coreW - s1W) / 2f;
                s1.y = cy + (coreH - s1H) / 2f + i * s1SliceH;
                s1.am = alphaSmear1;

                Image s2 = smears2[i];
                s2.scale.set(s2W / cropW, s2SliceH / cropH);
                s2.x = cx + (coreW - s2W) / 2f;
                s2.y = cy + (coreH - s2H) / 2f + i * s2SliceH;
                s2.am = alphaSmear2;
            }

            // A white line along the top edge and a black line along the bottom edge, both as wide
            // as the core.
            highlight.size(coreW, 1f);
            highlight.x = cx; highlight.y = cy;
            highlight.am = progress * 0.8f * flicker;
            
            shadow.size(coreW, 1f);
            shadow.x = cx; shadow.y = cy + coreH - 1f;
            shadow.am = progress * 0.4f * flicker;

            // 焦外 Noise 越出边界夹取
            float n1x = relX + coreW / 2f + noiseX1;
            // Noise pixels sit at the bar centre plus the fixed offsets rolled in the constructor:
            // up to ±4 px across and ±2 px down.
            float n1y = relY + coreH / 2f + noiseY1;
            float n2x = relX + coreW / 2f + noiseX2;
            float n2y = relY + coreH / 2f + noiseY2;

            if (n1x < 0) n1x = 0; if (n1x + noise1.width() > baseWidth) n1x = baseWidth - noise1.width();
            if (n1y < 0) n1y = 0; if (n1y + noise1.height() > baseHeight) n1y = baseHeight - noise1.height();
            if (n2x < 0) n2x = 0; if (n2x + noise2.width() > baseWidth) n2x = baseWidth - noise2.width();
            if (n2y < 0) n2y = 0; if (n2y + noise2.height() > baseHeight) n2y = baseHeight - noise2.height();

            noise1.x = x + n1x;
            noise1.y = y + n1y;
            noise2.x = x + n2x;
            noise2.y = y + n2y;

            // Each noise pixel shows on about 70% of frames, rolled independently.
            noise1.am = progress * 0.7f * (Random.Float() > 0.3f ? 1f : 0f);
            noise2.am = progress * 0.7f * (Random.Float() > 0.3f ? 1f : 0f);

            // By this point progress has fallen back to about zero, so the bar is removed once it
            // has faded.
            if (life >= maxLife) killAndErase();
        }
    }

    /**
     * The first bar appears 15 time units after creation; later bars follow every 3–9 units.
     */
    private float spawnTimer = 15f; 

    public OverclockVFX(float w, float h, SpellCard card) {
        super(w, h);
        this.card = card;
        baseSprite = new SpriteMutationVFX(DanmakuPactBuff.MutationType.OVERCLOCK, w, h);
        baseSprite.setAlpha(0.6f);
        add(baseSprite);
    }

    @Override
    protected void layout() {
        if (baseSprite != null) baseSprite.setPos(x, y);
    }

    @Override
    protected void animate() {
        // Counting down with Game.timeScale keeps spawn rate tied to game speed rather than frame
        // count.
        spawnTimer -= Game.timeScale;
        if (spawnTimer <= 0) {
            spawnTimer = 3f + Random.Float() * 6f; 
            RectBar bar = new RectBar();
            add(bar);
        }
    }
}
