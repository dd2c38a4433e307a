/*
 * Draws a spell card's icon inside an inventory button and animates it each frame in a way chosen
 * by the mutation type given to the constructor. createChildren installs a custom ItemSlot whose
 * update() does this work. In OVERCLOCK and PIERCING the normal sprite is hidden and sixteen
 * horizontal strips cut from the card's frame are drawn in its place. IMPACT shakes and squashes
 * the sprite, HOMING fades it in and out, and the other modes centre it. The slot passes clicks
 * back to the outer button, and most modes keep the public vfx overlay one pixel above and left of
 * the background.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx.MutationVFX;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.ItemButton;
import com.obletra.shatteredpixeldungeon.ui.ItemSlot;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;
import com.watabou.utils.RectF;

/**
 * An ItemButton whose slot icon is animated according to a pact mutation type.
 * 根据契约变异类型为图标添加动画效果的 ItemButton。
 */
class GlitchedItemButton extends ItemButton {
    /**
     * The slot built in createChildren reads mut and card on each update, not when it is built. So
     * these assignments take effect even though they run after the superclass constructor.
     */
    public GlitchedItemButton(DanmakuPactBuff.MutationType mut, SpellCard card) {
        this.mut = mut;
        this.card = card;
    }

    /**
     * A null card means an empty slot: the strips are hidden and most modes also hide the sprite.
     */
    private SpellCard card;
    private DanmakuPactBuff.MutationType mut;
    /**
     * Public so other code can attach the overlay; every use below checks it for null first.
     */
    public MutationVFX vfx;

    /**
     * Gives the anonymous slot a way to reach this button's onClick. Inside the slot, a plain
     * onClick() call would resolve to the slot's own override and call itself.
     */
    public void triggerClick() {
        onClick();
    }

    public boolean triggerLongClick() {
        return onLongClick();
    }

    /**
     * The overlay sits one pixel outside the button's top-left corner, so it frames the whole
     * button.
     */
    @Override
    protected void layout() {
        super.layout();
        if (vfx != null) {
            vfx.setPos(x - 1, y - 1);
        }
    }

    @Override
    protected void createChildren() {
        // Builds bg and slot itself without calling the superclass version, so the slot is this
        // animated subclass.
        bg = bg();
        add(bg);

        slot = new ItemSlot() {
            // Created on first use and reused afterwards. lastImageIdx starts at -1 so the first
            // call always cuts the frame, and time is the animation phase that OVERCLOCK, IMPACT
            // and PIERCING advance.
            private Image[] slices;
            private int lastImageIdx = -1;
            private float time = 0;

            // Cuts the card's frame into sixteen strips of equal height that share the sprite's
            // texture. For example, if the frame spans 0.25 to 0.5 vertically, stepV is 0.015625
            // and strip 3 covers 0.296875 to 0.3125.
            private void updateSlices() {
                // With no card the strips are only hidden; their cached frames are kept for when a
                // card returns.
                if (card == null) {
                    if (slices != null) {
                        for (Image slice : slices) {
                            slice.visible = false;
                        }
                    }
                    return;
                }
                int imageIdx = card.image();
                if (slices == null) {
                    slices = new Image[16];
                    for (int i = 0; i < 16; i++) {
                        slices[i] = new Image();
                        add(slices[i]);
                    }
                }
                // Recuts when the card image changes, and also when the strips still have no
                // texture but the sprite now has one. That covers a first call made before the
                // texture was ready.
                if (imageIdx != lastImageIdx || (slices != null && slices[0].texture == null && sprite.texture != null)) {
                    TextureFilm film = DanmakuSpriteSheet.film;
                    RectF rect = film.get(imageIdx);
                    // If the frame or texture is missing, lastImageIdx is left unchanged, so the
                    // next frame tries again.
                    if (rect != null && sprite.texture != null) {
                        float stepV = (rect.bottom - rect.top) / 16;
                        for (int i = 0; i < 16; i++) {
                            slices[i].texture = sprite.texture;
                            slices[i].frame(new RectF(rect.left, rect.top + i * stepV, rect.right, rect.top + (i + 1) * stepV));
                            // A top-left origin makes the scale and position set in update measure
                            // from each strip's corner.
                            slices[i].origin.set(0, 0);
                        }
                        lastImageIdx = imageIdx;
                    }
                }
            }

            @Override
            protected void onPointerDown() {
                // Pressing brightens the background and plays a click; releasing restores its
                // colour.
                bg.brightness(1.2f);
                Sample.INSTANCE.play("sounds/click.mp3");
            }

            @Override
            protected void onPointerUp() {
                bg.resetColor();
            }

            @Override
            protected void onClick() {
                triggerClick();
            }

            @Override
            protected boolean onLongClick() {
                return triggerLongClick();
            }

            @Override
            public void update() {
                // The base update runs first, and each mode below then overrides the positions it
                // set.
                super.update();

                // Each frame advances the phase by 0.05 per unit of timeScale.
                if (mut == DanmakuPactBuff.MutationType.OVERCLOCK) {
                    time += Game.timeScale * 0.05f;

                    // The real sprite stays hidden but is still used for its size; its scale is
                    // reset so that size is unscaled.
                    if (sprite != null) {
                        // 重置图标缩放
                        sprite.scale.set(1, 1);
                        ((ItemSprite)sprite).visible = false;
                    }

                    updateSlices();

                    if (slices != null && card != null) {
                        float sprW = sprite.width();
                        float sprH = sprite.height();

                        // Centres the strips, then moves them 4 px right and 1 px down.
                        float baseSprX = this.x + (this.width - sprW * sprite.scale.x) / 2f + 4f;
                        float baseSprY = this.y + (this.height - sprH * sprite.scale.y) / 2f + 1f;

                        for (int i = 0; i < 16; i++) {
                            Image slice = slices[i];
                            slice.visible = true;

                            // Three sine waves with different spatial and time frequencies add up
                            // to at most ±3.7 px of sideways sway. At time 0, strip 0 gets 0 from
                            // all three.
                            float waveOffsetX = (float)Math.sin(i * 0.27f - time * 1.3f) * 2.2f;
                            waveOffsetX += (float)Math.sin(i * 0.73f + time * 2.9f) * 1.0f;
                            waveOffsetX += (float)Math.sin(i * 1.49f - time * 4.7f) * 0.5f;

                            // Steady jitter is ±0.6 px. About 4% of strips per frame also get a
                            // tear of up to ±3 px.
                            float noiseX = (Random.Float() - 0.5f) * 1.2f;
                            float tearX = 0f;
                            if (Random.Float() > 0.96f) {
                                tearX = (Random.Float() - 0.5f) * 6.0f;
                            }
                            float finalOffsetX = waveOffsetX + noiseX + tearX;

                            // Vertical sway is at most ±2.2 px, plus ±0.4 px of noise.
                            float waveOffsetY = (float)Math.sin(i * 0.31f + time * 1.5f) * 1.5f;
                            waveOffsetY += (float)Math.sin(i * 0.67f - time * 2.3f) * 0.7f;
                            float noiseY = (Random.Float() - 0.5f) * 0.8f;
                            float finalOffsetY = waveOffsetY + noiseY;

                            slice.scale.set(sprite.scale.x, sprite.scale.y);
                            slice.x = baseSprX + finalOffsetX * sprite.scale.x;
                            // Strip i sits i sixteenths of the sprite height below the base, so
                            // the strips rebuild the icon when all offsets are zero.
                            slice.y = baseSprY + i * (sprH / 16f) * sprite.scale.y + finalOffsetY * sprite.scale.y;

                            // Alpha ripples between 0.5 and 0.8 along the strips.
                            slice.am = 0.65f + (float)Math.sin(time + i * 0.18f) * 0.15f;
                        }
                    }

                    // The background drifts up to 0.8 px on slow sines, and its alpha flickers
                    // around 0.7 by ±0.025.
                    if (bg != null) {
                        float bgJitterX = (float)Math.sin(time * 2.2f) * 0.8f;
                        float bgJitterY = (float)Math.cos(time * 1.4f) * 0.8f;
                        bg.x = this.x + bgJitterX;
                        bg.y = this.y + bgJitterY;
                        bg.am = 0.7f + (Random.Float() - 0.5f) * 0.05f;
                        if (vfx != null) {
                            vfx.setPos(this.x - 1, this.y - 1);
                        }
                    }

                    // The level text sways up to 1 px sideways from its bottom-right spot.
                    if (level != null && level.visible) {
                        level.x = this.x + this.width - level.width() - 2 + (float)Math.sin(time * 3f) * 1.0f;
                        level.y = this.y + this.height - level.height() - 2;
                        level.am = 0.7f;
                    }
                    // Returning here skips all the other modes for this frame.
                    return;
                }

                // Every mode below starts with the strips hidden; only PIERCING shows them again.
                if (slices != null) {
                    for (Image slice : slices) {
                        slice.visible = false;
                    }
                }
                // The sprite is shown only when there is a card and the mode is not ECHO. Later
                // branches may set this again.
                if (sprite != null) {
                    ((ItemSprite)sprite).visible = card != null && mut != DanmakuPactBuff.MutationType.ECHO;
                }

                // The phase wraps at 2π, so one cycle lasts about 140 frames at timeScale 1 (6.283
                // / 0.045). After t = 1.2 the sprite is at rest until the cycle wraps.
                if (mut == DanmakuPactBuff.MutationType.IMPACT) {
                    time += Game.timeScale * 0.045f;
                    if (time > (float)Math.PI * 2f) time -= (float)Math.PI * 2f;

                    float t = time;
                    float squash = 0;
                    float stretch = 0;
                    float shake = 0;

                    // In the first 0.3 the squash grows to 0.45 and the stretch to 0.35 while the
                    // shake fades from 3.5 px. At t = 0.15, p is 0.5, the scale is (1.175, 0.775)
                    // and the shake is 1.75 px.
                    if (t < 0.3f) {
                        float p = t / 0.3f;
                        squash = p * 0.45f;
                        stretch = p * 0.35f;
                        shake = (1f - p) * 3.5f;
                    } else if (t < 1.2f) {
                        // From t = 0.3 to 1.2 there is a damped wobble of one and a half sine
                        // cycles. By p = 1 the decay has fallen to exp(-3.5), about 0.03.
                        float p = (t - 0.3f) / 0.9f;
                        float angle = p * (float)Math.PI * 3f;
                        float decay = (float)Math.exp(-p * 3.5f);
                        squash = (float)Math.sin(angle) * 0.15f * decay;
                        stretch = -(float)Math.sin(angle) * 0.12f * decay;
                        shake = (float)Math.sin(p * 20f) * 1.0f * decay;
                    }

                    if (sprite != null) {
                        sprite.scale.set(1.0f + stretch, 1.0f - squash);
                        float sprW = sprite.width();
                        float sprH = sprite.height();
                        // Centring uses the scaled size, so the squash is applied about the
                        // button's centre rather than its corner.
                        float baseSprX = this.x + (this.width - sprW * sprite.scale.x) / 2f;
                        float baseSprY = this.y + (this.height - sprH * sprite.scale.y) / 2f;
                        float dx = (Random.Float() - 0.5f) * shake;
                        float dy = (Random.Float() - 0.5f) * shake;
                        sprite.x = baseSprX + dx;
                        sprite.y = baseSprY + dy;
                    }

                    if (bg != null) {
                        // The background shakes 1.2 times as far as the sprite, and the level text
                        // below shakes 0.8 times as far.
                        float dx = (Random.Float() - 0.5f) * shake * 1.2f;
                        float dy = (Random.Float() - 0.5f) * shake * 1.2f;
                        bg.x = this.x + dx;
                        bg.y = this.y + dy;
                        bg.size(this.width, this.height);
                        bg.am = 1.0f;
                        if (vfx != null) {
                            vfx.setPos(bg.x - 1, bg.y - 1);
                        }
                    }

                    if (level != null && level.visible) {
                        float dx = (Random.Float() - 0.5f) * shake * 0.8f;
                        float dy = (Random.Float() - 0.5f) * shake * 0.8f;
                        level.x = this.x + this.width - level.width() - 2 + dx;
                        level.y = this.y + this.height - level.height() - 2 + dy;
                    }
                    return;
                } else if (mut == DanmakuPactBuff.MutationType.PIERCING) {
                    // PIERCING draws the strips as a rotated column, and the phase advances by
                    // 0.025 per frame.
                    updateSlices();
                    time += Game.timeScale * 0.025f;

                    if (sprite != null) {
                        ((ItemSprite)sprite).visible = false;
                    }
                    // With a card, the overlay's base sprite is dimmed to 0.45 so the strips stand
                    // out; without one it stays fully opaque.
                    if (vfx != null) {
                        vfx.setBaseSpriteAlpha(card == null ? 1f : 0.45f);
                    }

                    if (slices != null && slices.length == 16) {
                        // A 16×16 size is assumed when there is no card, though the strips are
                        // then hidden.
                        float sprW = 16f;
                        float sprH = 16f;
                        if (card != null && sprite != null) {
                            sprW = sprite.width();
                            sprH = sprite.height();
                        }

                        float scaleX = 1;
                        float scaleY = 1;
                        // The column's centre is 15 px left of the button's centre.
                        float centerX = this.x + this.width / 2f - 15f;
                        float centerY = this.y + this.height / 2f;

                        // 子弹飞行角度，以正上方为 0 度
                        float angleDeg = 205f;
                        // At 205°, the axis works out to about (-0.423, 0.906) and the normal to
                        // about (-0.906, -0.423). The strips therefore step down and to the left.
                        float rad = (float)Math.toRadians(angleDeg);
                        // 轴向（贯穿方向）：angle=0 指上
                        float axialX = (float)Math.sin(rad);
                        float axialY = -(float)Math.cos(rad);
                        // 法向：轴向 +90°
                        float perpX = (float)Math.cos(rad);
                        float perpY = (float)Math.sin(rad);

                        for (int i = 0; i < 16; i++) {
                            Image slice = slices[i];
                            slice.visible = card != null;
                            slice.am = 1f;

                            // 1. 沿轴向的切片间距，自然形成贯穿
                            float sliceCenterDist = (i - 7.5f) * (sprH / 16f) * scaleY;
                            float sliceAxialDx = sliceCenterDist * axialX;
                            float sliceAxialDy = sliceCenterDist * axialY;

                            // 2. 抖动——发射端加强，末端收窄
                            float normI = 1f - i / 15f;  // 1（发射端）→ 0（末端）
                            // 锥形收缩：发射端最宽，末端收窄
                            float coneFactor = 0.85f + normI * 0.4f;
                            // 抖动幅度：远端消散
                            float amp = (float)Math.pow(normI, 1.8f);
                            // 每帧更新相位
                            float glitchX = (float)Math.sin(i * 1.8f + time * 4f) * 3.5f;
                            // 叠加抖动，并计算出横移距离
                            float perpShift = glitchX * amp;
                            float slicePerpDx = perpShift * perpX;
                            float slicePerpDy = perpShift * perpY;


                            slice.scale.set(scaleX * coneFactor, scaleY);

                            // A centred origin makes the rotation by angleDeg turn each strip
                            // about its own middle.
                            slice.origin.set(slice.width() / 2f, slice.height() / 2f);
                            slice.x = centerX + sliceAxialDx + slicePerpDx;
                            slice.y = centerY + sliceAxialDy + slicePerpDy;
                            slice.angle = angleDeg;
                        }
                    }

                    if (bg != null) {
                        bg.x = this.x;
                        bg.y = this.y;
                        bg.size(this.width, this.height);
                        bg.am = 1.0f;
                        if (vfx != null) {
                            vfx.setPos(bg.x - 1, bg.y - 1);
                        }
                    }
                    return;
                } else if (mut == DanmakuPactBuff.MutationType.HOMING) {
                    // HOMING keeps the whole sprite and only fades its alpha.
                    if (slices != null) {
                        for (Image slice : slices) {
                            slice.visible = false;
                        }
                    }

                    // 使用 VFX 的 time 来做图标呼吸
                    float vfxTime = vfx != null ? vfx.time : 0f;
                    // 以 180 为一个完整周期
                    float cycleT = (vfxTime % 180f) / 180f;

                    // 不透明度在 min_pulse 与 1 之间呼吸
                    float min_pulse = 0.15f;
                    float pulse;
                    if (cycleT < 0.5f) {
                        // 前半周期：淡入
                        pulse = min_pulse + (1f - min_pulse) * (float)Math.sin((cycleT / 0.5f) * Math.PI * 0.5);
                    } else {
                        // 后半周期：淡出
                        pulse = min_pulse + (1f - min_pulse) * (float)Math.cos(((cycleT - 0.5f) / 0.5f) * Math.PI * 0.5);
                    }

                    if (vfx != null) {
                        vfx.setBaseSpriteAlpha(card == null ? 1f : 0.45f);
                    }

                    if (sprite != null) {
                        float sprW = sprite.width();
                        float sprH = sprite.height();

                        // Sets a neutral transform before centring, so only the alpha changes in
                        // this mode.
                        sprite.scale.set(1f, 1f);
                        ((ItemSprite)sprite).angle = 0f;
                        sprite.origin.set(0f, 0f);

                        // 没有卡牌时隐藏图标
                        ((ItemSprite)sprite).visible = card != null;

                        if (card != null) {
                            sprite.x = this.x + (this.width - sprW) / 2f;
                            sprite.y = this.y + (this.height - sprH) / 2f;
                            sprite.am = pulse;
                        }
                    }

                    if (bg != null) {
                        bg.x = this.x;
                        bg.y = this.y;
                        bg.size(this.width, this.height);
                        bg.am = 1.0f;
                        if (vfx != null) {
                            vfx.setPos(bg.x - 1, bg.y - 1);
                        }
                    }
                    return;

                }  else if (mut == DanmakuPactBuff.MutationType.ACCELERATION) {
                    // ACCELERATION only centres the sprite and background and does not move the
                    // overlay, which stays where layout placed it.
                    if (sprite != null) {
                        float sprW = sprite.width();
                        float sprH = sprite.height();
                        sprite.scale.set(1f, 1f);
                        sprite.x = this.x + (this.width - sprW) / 2f;
                        sprite.y = this.y + (this.height - sprH) / 2f;
                    }
                    if (bg != null) {
                        bg.x = this.x;
                        bg.y = this.y;
                        bg.size(this.width, this.height);
                        bg.am = 1.0f;
                    }
                    return;
                } else if (mut == DanmakuPactBuff.MutationType.ELEMENTAL) {
                    // ELEMENTAL and CHAOS draw the same way: the overlay's base sprite is dimmed
                    // while the card icon stays fully opaque and centred.
                    if (vfx != null) {
                        vfx.setBaseSpriteAlpha(card == null ? 1f : 0.45f);
                    }

                    if (sprite != null) {
                        float sprW = sprite.width();
                        float sprH = sprite.height();

                        sprite.scale.set(1f, 1f);
                        ((ItemSprite)sprite).angle = 0f;
                        sprite.origin.set(0f, 0f);
                        ((ItemSprite)sprite).visible = card != null;

                        if (card != null) {
                            sprite.x = this.x + (this.width - sprW) / 2f;
                            sprite.y = this.y + (this.height - sprH) / 2f;
                            sprite.am = 1f;
                        }
                    }

                    if (bg != null) {
                        bg.x = this.x;
                        bg.y = this.y;
                        bg.size(this.width, this.height);
                        bg.am = 1.0f;
                        if (vfx != null) {
                            vfx.setPos(bg.x - 1, bg.y - 1);
                        }
                    }
                    return;
                } else if (mut == DanmakuPactBuff.MutationType.CHAOS) {
                    if (vfx != null) {
                        vfx.setBaseSpriteAlpha(card == null ? 1f : 0.45f);
                    }

                    if (sprite != null) {
                        float sprW = sprite.width();
                        float sprH = sprite.height();

                        sprite.scale.set(1f, 1f);
                        ((ItemSprite)sprite).angle = 0f;
                        sprite.origin.set(0f, 0f);
                        ((ItemSprite)sprite).visible = card != null;

                        if (card != null) {
                            sprite.x = this.x + (this.width - sprW) / 2f;
                            sprite.y = this.y + (this.height - sprH) / 2f;
                            sprite.am = 1f;
                        }
                    }

                    if (bg != null) {
                        bg.x = this.x;
                        bg.y = this.y;
                        bg.size(this.width, this.height);
                        bg.am = 1.0f;
                        if (vfx != null) {
                            vfx.setPos(bg.x - 1, bg.y - 1);
                        }
                    }
                    return;
                } else {
                    // Any other mutation, ECHO included, is centred with a neutral transform; its
                    // visibility comes from the check above.
                    if (sprite != null) {
                        float sprW = sprite.width();
                        float sprH = sprite.height();
                        sprite.scale.set(1f, 1f);
                        ((ItemSprite)sprite).angle = 0f;
                        sprite.origin.set(0f, 0f);
                        sprite.origin.set(0f, 0f);
                        sprite.x = this.x + (this.width - sprW) / 2f;
                        sprite.y = this.y + (this.height - sprH) / 2f;
                    }
                    if (bg != null) {
                        bg.x = this.x;
                        bg.y = this.y;
                        bg.size(this.width, this.height);
                        bg.am = 1.0f;
                    }
                    return;
                }
            }
        };
        // The slot is enabled so that it receives the presses and clicks forwarded above.
        slot.enable(true);
        add(slot);
    }
}
