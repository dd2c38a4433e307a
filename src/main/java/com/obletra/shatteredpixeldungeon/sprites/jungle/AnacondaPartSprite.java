/*
 * Sprite for one anaconda part that mostly keeps animation timers. Every clip shows frame 0 of a
 * 16x16 portrait built at runtime, and draw() renders only while no character is attached.
 * attack(), startRoll() and flash() start the lunge, roll and hit-flash timers. update() advances
 * those timers by Game.elapsed and clears each one when it runs out, and the getters expose
 * offsets, roll endpoints and timers to other code. Parts that MudAnaconda reports hidden from the
 * hero ignore flashes, status text and pointer hits.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.sprites.MobSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.nio.ByteBuffer;

public class AnacondaPartSprite extends MobSprite {

    /**
     * The lunge lasts 0.25 s and reaches LUNGE_PX pixels; the hit flash counts down from 0.12 s.
     */
    public static final float LUNGE_TIME = 0.25f;
    public static final float HIT_FLASH  = 0.12f;
    public static final float LUNGE_PX   = 6f;

    /**
     * -1 when idle, otherwise seconds since attack(); rollT works the same way and runs until
     * AnacondaRollFx.fxEnd().
     */
    private float lungeT = -1f;
    private float lungeDX, lungeDY;
    private float hitFlash = 0f;

    private float rollT = -1f;
    private float rollFX, rollFY, rollTX, rollTY;
    /**
     * Incremented by every startRoll(), so a reader can tell a new roll from one it has already
     * seen.
     */
    private int   rollSerial = 0;
    private boolean dashing = false;

    // When set, the next status text is swallowed if it is "0"; the flag is
    // cleared by that next status call either way. Other text is never suppressed.
    public boolean suppressNextZero = false;

    public AnacondaPartSprite() {
        perspectiveRaise = 3f / 16f;
        renderShadow = false;
        texture(portraitTexture());
        TextureFilm frames = new TextureFilm(texture, 16, 16);
        idle = new MovieClip.Animation(1, true);
        idle.frames(frames, 0);
        run = new MovieClip.Animation(10, true);
        run.frames(frames, 0);
        attack = new MovieClip.Animation(12, false);
        attack.frames(frames, 0, 0, 0);
        die = new MovieClip.Animation(10, false);
        die.frames(frames, 0);
        play(idle);
    }

    private static final String PORTRAIT_KEY = "fpd_anaconda_portrait";

    private static SmartTexture portraitTexture() {
        // Built once and cached under PORTRAIT_KEY; every later sprite shares the same texture.
        if (TextureCache.contains(PORTRAIT_KEY)) return TextureCache.get(PORTRAIT_KEY);
        SmartTexture t = TextureCache.create(PORTRAIT_KEY, 16, 16);
        t.filter(Texture.NEAREST, Texture.NEAREST);
        final String[] rows = {
                "................",
                "....oooooooo....",
                "..ooDDDDDDDDoo..",
                ".oDDMMLLLLMMDDo.",
                ".oDMLSSSSSSLMDo.",
                "oDMLSOOSSOOSLMDo",
                "oDMLSOYSSYOSLMDo",
                "oDDMSSSSSSSSMDDo",
                "oDDMMMMMMMMMMDDo",
                ".oDDMMDDDDMMDDoo",
                ".oDDBBMMMMBBDDo.",
                "..ooBBBBBBBBoo..",
                "...ooBBRRBBoo...",
                ".....ooRRoo.....",
                "......oRRoo.....",
                ".......o..o.....",
        };
        // Rows fill the pixmap top to bottom, 16 characters each, at four bytes per pixel with the
        // red byte first.
        ByteBuffer bb = t.bitmap.getPixels(); bb.position(0);
        for (int y = 0; y < 16; y++) {
            String r = rows[y];
            for (int x = 0; x < 16; x++) {
                // RGBA8888 colour for each pixel character; '.' is transparent
                int c;
                switch (r.charAt(x)) {
                    case 'B': c = 0x8A7852FF; break;
                    case 'D': c = 0x26382AFF; break;
                    case 'L': c = 0x5C7846FF; break;
                    case 'M': c = 0x3E5838FF; break;
                    case 'O': c = 0x1A1810FF; break;
                    case 'R': c = 0xC83E3EFF; break;
                    case 'S': c = 0x768E52FF; break;
                    case 'Y': c = 0xF2B832FF; break;
                    case 'o': c = 0x101614FF; break;
                    default:  c = 0;          break;
                }
                bb.put((byte)(c >>> 24)).put((byte)(c >>> 16)).put((byte)(c >>> 8)).put((byte)c);
            }
        }
        bb.position(0);
        t.bitmap(t.bitmap);
        return t;
    }

    public float cellCenterX() { return bodyX() + bodyWidth() / 2f; }
    /**
     * Bottom of the body, raised by perspectiveRaise tiles, minus 8 pixels.
     */
    public float cellCenterY() { return bodyY() + bodyHeight() + perspectiveRaise * DungeonTilemap.SIZE - 8f; }

    @Override
    public synchronized void attack(int cell, Callback callback) {
        PointF to = worldToCamera(cell);
        // The lunge vector runs from the sprite's current position to the camera point of the
        // target cell.
        lungeDX = to.x - x;
        lungeDY = to.y - y;
        lungeT  = 0f;
        super.attack(cell, callback);
    }

    public void startRoll(float fx, float fy, float tx, float ty) {
        x = fx; y = fy;
        // Roll endpoints are in cell-centre space: the start is the centre after moving to (fx,
        // fy), and the end adds the same offset (tx - fx, ty - fy).
        rollFX = cellCenterX(); rollFY = cellCenterY();
        rollTX = rollFX + (tx - fx); rollTY = rollFY + (ty - fy);
        rollT  = 0f;
        rollSerial++;
    }

    public void setDashing(boolean d) { dashing = d; }
    public boolean dashing()          { return dashing; }

    public float rollTime()   { return rollT; }
    public int   rollSerial() { return rollSerial; }
    public float rollFromX()  { return rollFX; }
    public float rollFromY()  { return rollFY; }
    public float rollToX()    { return rollTX; }
    public float rollToY()    { return rollTY; }

    @Override
    public void flash() {
        // A hidden part gets no hit flash.
        if (hiddenNow()) return;
        hitFlash = HIT_FLASH;
    }

    private boolean hiddenNow() {
        return ch != null && MudAnaconda.hiddenFromHero(ch);
    }

    @Override
    public void showStatusWithIcon(int color, String text, int icon, Object... args) {
        if (hiddenNow()) return;
        super.showStatusWithIcon(color, text, icon, args);
    }

    // Hidden parts show no status; a pending suppressNextZero drops one "0".
    @Override
    public void showStatusWithIconColor(int color, String text, int icon, int iconColor, Object... args) {
        if (hiddenNow()) {
            suppressNextZero = false;
            return;
        }
        if (suppressNextZero) {
            suppressNextZero = false;
            if ("0".equals(text)) return;
        }
        super.showStatusWithIconColor(color, text, icon, iconColor, args);
    }

    @Override
    public void update() {
        super.update();
        if (lungeT >= 0) {
            lungeT += Game.elapsed;
            if (lungeT >= LUNGE_TIME) lungeT = -1f;
        }
        if (rollT >= 0) {
            rollT += Game.elapsed;
            // A roll stays live for fxEnd() seconds, 0.408 + 0.36 = 0.768.
            if (rollT >= AnacondaRollFx.fxEnd()) rollT = -1f;
        }
        // Counts down to 0 and never goes below it.
        if (hitFlash > 0) hitFlash = Math.max(0f, hitFlash - Game.elapsed);
    }

    /**
     * Offset along the lunge vector in pixels, rising and falling on a sine wave that peaks at 6
     * px when u = 0.3125 (1.6u = 0.5). From u = 0.62 on, it returns 0, where sin(pi * 0.992) is
     * already about 0.025.
     */
    public float lunge() {
        if (lungeT < 0) return 0f;
        float u = lungeT / LUNGE_TIME;
        if (u >= 0.62f) return 0f;
        return (float)(LUNGE_PX * Math.sin(Math.PI * Math.min(1.0, u * 1.6)));
    }

    public float lungeDX()    { return lungeDX; }
    public float lungeDY()    { return lungeDY; }
    public float hitFlash()   { return hitFlash; }

    @Override
    public boolean overlapsPoint( float px, float py ) {
        // Invisible or hidden parts never claim a click.
        if (!visible || hiddenNow()) return false;
        return super.overlapsPoint(px, py);
    }

    @Override public void drawShadowOnly(long passId) { /* no shadow */ }

    @Override
    public void draw() {

        // Draws only when no character is attached.
        if (ch == null) super.draw();
    }
}
