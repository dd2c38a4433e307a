/*
 * Draws a short pixel-art reload animation beside a character sprite. show() returns early unless
 * the sprite is visible and attached, then builds a Scene from the sprite's position, facing and
 * ammo counts and starts the effect. Each frame, render(t) hands the canvas to Scene.render, which
 * draws the falling props spawned at construction and then lets the ReloadStyle dispatch to the
 * drawing method for its kind. The Scene fixes its counts, hand point and end time once in its
 * constructor, and the effect finishes when t reaches that end time. All timings are hard-coded
 * seconds from the start of the effect.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

import java.util.ArrayList;

/**
 * Reload animation drawn around the hero sprite. The ReloadStyle picks the kind of reload
 * (magazine, cylinder, shells, clip) and its colors; the shared parts are falling spent props,
 * spark clicks and the readiness bar.
 */
public class ReloadFx extends SkillFx {

    //--- palette ---------------------------------------------------------------------
    static final int WHT = 0xFFFCEC;   // hot sparks
    static final int YEL = 0xFFDE78;
    static final int ORG = 0xF6963C;
    static final int INK = 0x16121A;   // outlines - drawn before the fill
    static final int BAR_BG = 0x282832;
    static final int RED = 0xC84628;

    /** A thing falling with gravity + up to 2 floor bounces, drawn as 1px pieces with an outline. */
    public static class Fall {
        /**
         * t0 is the scene time the prop appears, rest is how long after t0 it stays fully opaque,
         * bounce scales the upward speed after each floor hit, and floor is the landing y.
         */
        final float t0, x, y, vx, vy, rest;
        final float bounce, floor;
        final int[][] pix; // {ox,oy,color} in unrotated local px
        final boolean rot; // flip while airborne
        Fall(float t0, float x, float y, float vx, float vy, int[][] pix, float rest, float bounce, boolean rot, float floor) {
            this.t0=t0; this.x=x; this.y=y; this.vx=vx; this.vy=vy;
            this.pix=pix; this.rest=rest; this.bounce=bounce; this.rot=rot; this.floor=floor;
        }
        /** {x, y, bounces} at relative time ft. */
        float[] pos(float ft) {
            // Re-simulates from the start in fixed 5 ms steps on every call under 1100 px/s²
            // gravity, so the cost grows with ft but the result is deterministic for a given ft.
            float px=x, py=y, cvx=vx, cvy=vy, g=1100f;
            int n=0; float dt=0.005f;
            for (float s=0; s<ft; s+=dt) {
                cvy+=g*dt; px+=cvx*dt; py+=cvy*dt;
                // A hit counts only while moving down; it reverses vy scaled by bounce and halves
                // vx, so landing at 100 px/s with bounce 0.35 leaves 35 px/s upward. On the second
                // hit gravity and both velocities are zeroed, so the prop rests on the floor.
                if (py>=floor && cvy>0) { py=floor; cvy=-cvy*bounce; cvx*=0.5f; if (++n>=2){g=0;cvy=0;cvx=0;} }
            }
            return new float[]{px,py,n};
        }
        void draw(PixelCanvas c, float t) {
            // Drawn from t0 until rest+0.3 s after it.
            float ft=t-t0; if (ft<0||ft>rest+0.3f) return;
            float[] q=pos(ft);
            // Opacity stays 1 until rest, then falls linearly to 0 over 0.3 s.
            float fade = 1f-clamp((ft-rest)/0.3f);
            // A rotating prop toggles a 90° turn, mapping (ox,oy) to (oy,-ox), every 35 ms until
            // its second landing.
            boolean flip = rot && q[2]<2 && ((int)(ft/0.035f))%2==1;
            // outline: draw each piece's neighbours in dark
            for (int[] p:pix) {
                int ox=flip?p[1]:p[0], oy=flip?-p[0]:p[1];
                int[][] nb={{1,0},{-1,0},{0,1},{0,-1}};
                for (int[] d:nb) if (!has(flip, ox+d[0], oy+d[1]))
                    c.plot(q[0]+ox+d[0], q[1]+oy+d[1], INK, 0.45f*fade);
            }
            for (int[] p:pix) {
                int ox=flip?p[1]:p[0], oy=flip?-p[0]:p[1];
                c.plot(q[0]+ox, q[1]+oy, p[2], fade);
            }
        }
        /**
         * Linear search over the rotated offsets; props have only a few pieces.
         */
        private boolean has(boolean flip, int x, int y) {
            for (int[] p:pix) { int ox=flip?p[1]:p[0], oy=flip?-p[0]:p[1]; if (ox==x&&oy==y) return true; }
            return false;
        }
    }

    /** The primitives the reload kinds are drawn from - derived from ReloadStyle + ammo counts. */
    public static class Scene {
        public final ReloadStyle style;
        public final float sx, sy, hx, hy, floor;
        public final int face, oldAmmo, newAmmo, maxAmmo;
        public final float endTime;
        final java.util.Random rng;
        final ArrayList<Fall> falls = new ArrayList<>();

        public Scene(ReloadStyle style, float sx, float sy, int face, int oldAmmo, int newAmmo, int maxAmmo, java.util.Random rng) {
            this.style=style; this.sx=sx; this.sy=sy;
            // Facing is reduced to ±1 so it can multiply offsets and velocities directly.
            this.face=face>=0?1:-1;
            // The hand point sits at sx+10 when facing right and at sx+1 when facing left.
            this.hx=this.face>0 ? sx+10 : sx+1; this.hy=sy+9;
            this.floor = sy+14;
            // After this, newAmmo ≥ oldAmmo ≥ 0 and maxAmmo ≥ 1, so the count and fraction helpers
            // never divide by zero and never shrink.
            this.oldAmmo=Math.max(0,oldAmmo); this.newAmmo=Math.max(this.oldAmmo,newAmmo); this.maxAmmo=Math.max(1,maxAmmo);
            this.rng=rng;
            // setup needs the counts, hand point and rng assigned above; endTime comes last
            // because duration reads this scene.
            setup();
            this.endTime=style.duration(this);
        }

        /** Spawns the kind's falling props - once, on construction. */
        private void setup() {
            ReloadStyle s=style;
            switch (s.kind) {
                case MAGAZINE:
                    // One magazine drops at 0.08 s from the hand, drifting backwards at 10 px/s.
                    falls.add(new Fall(0.08f, hx-(face>0?1:0), hy+1, -face*10f, 20f, magPix(), 0.6f, 0.25f, false, floor));
                    break;
                case CYLINDER: {
                    // Spent casings are the chambers not still loaded: a 6-chamber style with 2 of
                    // 6 ammo left keeps 2 and ejects 4. Each gets a jittered start, ±1 px x, a
                    // sideways speed between -20 and 25 px/s times face, and an upward kick of 30
                    // to 90 px/s.
                    int spent = s.cylinder - loadedBefore();
                    for (int i=0;i<spent;i++)
                        falls.add(new Fall(0.07f+rng.nextFloat()*0.02f, hx+(rng.nextFloat()*2-1), hy,
                                (rng.nextFloat()*45-20f)*face, -(30+rng.nextFloat()*60), new int[][]{{0,0,s.case1},{1,0,s.case2}}, 0.6f, 0.35f, true, floor));
                    }
                    break;
                case CLIP: {
                    // The empty clip is a row of clipRounds pixels alternating mag1 and mag2,
                    // thrown up at 0.33 s, the moment of the slap click.
                    int[][] pp=new int[s.clipRounds][];
                    for (int i=0;i<s.clipRounds;i++) pp[i]=new int[]{i,0, i%2==0?s.mag1:s.mag2};
                    falls.add(new Fall(0.33f, hx-2, hy-3, 35f*face, -120f, pp, 0.42f, 0.35f, true, floor));
                    break; }
                default: break;
            }
        }

        int[][] magPix() {
            ReloadStyle s=style;
            return new int[][]{{0,0,s.mag1},{1,0,s.mag2},{0,1,s.mag2},{1,1,s.mag3},{0,2,s.mag2},{1,2,s.mag3},{0,3,s.mag3}};
        }

        // --- counts ---------------------------------------------------------------
        public int loadedBefore() { return Math.min(style.cylinder, Math.round((float)(style.cylinder*oldAmmo)/maxAmmo)); }
        /**
         * Loaded chambers after the reload: at least one more than before whenever ammo grew,
         * capped at the chamber count. With 6 chambers, max 30, old 0 and new 2, round(12/30)=0 is
         * raised to 1.
         */
        public int loadedAfter() { return Math.min(style.cylinder, Math.max(loadedBefore()+(newAmmo>oldAmmo?1:0), Math.round((float)(style.cylinder*newAmmo)/maxAmmo))); }
        /**
         * Shells shown is the ammo gained, clamped to 1..maxInserts: old 1 and new 8 with 4 max
         * inserts gives 4, and no gain still shows 1.
         */
        public int inserts() { return Math.max(1, Math.min(style.maxInserts, newAmmo-oldAmmo)); }

        // --- draw -----------------------------------------------------------------
        public void render(PixelCanvas c, float t) {
            // Falling props are plotted first and the kind's drawing after them.
            for (Fall f:falls) f.draw(c,t);
            style.render(this, c, t);
        }

        /** Spark flash at x,y plus two flying sparks; big widens the flash. */
        public void click(PixelCanvas c, float t, float t0, float x, float y, boolean big) {
            float ft=t-t0;
            // A white cross of radius 1, or 2 when big, flashes for the first 30 ms.
            if (ft>=0&&ft<0.03f) {
                int r=big?2:1;
                c.plot(x,y,WHT);
                for (int i=1;i<=r;i++){c.plot(x+i,y,WHT,0.9f);c.plot(x-i,y,WHT,0.9f);c.plot(x,y-i,WHT,0.9f);c.plot(x,y+i,WHT,0.7f);}
            }
            // Two sparks fly 140 ms on parabolas, one ahead of the facing and one behind, fading
            // linearly.
            if (ft>=0&&ft<0.14f){
                float f=ft/0.14f;
                c.plot(x+face*(1+6*f), y-2-5*f+9*f*f, YEL, 1-f);
                c.plot(x-face*(1+4*f), y-1-6*f+9*f*f, ORG, 1-f);
            }
        }

        /** The readiness bar - fill is a FRACTION so each kind decides its motion. */
        public void bar(PixelCanvas c, float t, float fill, float pulseAt) {
            if (!style.showBar) return;
            // Fades in between 0.04 and 0.10 s and out over the last 0.2 s before endTime.
            float show = clamp((t-0.04f)/0.06f) * (1 - clamp((t-(endTime-0.2f))/0.2f));
            if (show<=0) return;
            float x0=sx+1, y0=sy-4;
            // Ten cells; a fill of 0.55 lights round(5.5) = 6.
            int f=Math.round(clamp(fill)*10);
            // For 60 ms from pulseAt, the lit cells flash white.
            boolean pulse = t>=pulseAt && t<pulseAt+0.06f;
            for (int i=0;i<10;i++){
                c.plot(x0+i,y0-1,INK,0.55f*show); c.plot(x0+i,y0+1,INK,0.55f*show);
                boolean on=i<f;
                c.plot(x0+i,y0, on?(pulse?WHT:style.case1):BAR_BG, show*(on?1f:0.8f));
            }
            c.plot(x0-1,y0,INK,0.55f*show); c.plot(x0+10,y0,INK,0.55f*show);
        }

        /**
         * Ammo as a fraction of capacity; maxAmmo is at least 1.
         */
        float frac(int a) { return (float)a/maxAmmo; }

        // --- built-ins, dispatched by ReloadStyle.render --------------------------
        public void drawMagazine(PixelCanvas c, float t) {
            float p0=0.3f;
            // insert at p0..+0.08 -> click -> handle -> bar wipe
            float ft=t-p0, mx=hx-(face>0?1:0);
            // The magazine rises 6 px into the hand over 80 ms from 0.3 s, eased out.
            if (ft>=0&&ft<0.08f){ float y=hy+6-6*eo(ft/0.08f);
                for (int[] u:magPix()) c.plot(mx+u[0], y+u[1], u[2]);
                c.plot(mx,y+4,style.mag1,0.4f); c.plot(mx+1,y+5,style.mag1,0.25f);
            }
            click(c, t, p0+0.08f, hx, hy, true); // seat
            float hpulse = 0.47f;
            if (style.chargingHandle) click(c, t, 0.47f, hx-2*face, hy-2, false);
            // The bar drains from the old fraction to zero in the first 80 ms, stays empty until
            // the seat click at 0.38 s, then fills to the new fraction over 90 ms.
            float fill = t<p0+0.08f ? frac(oldAmmo)*(1-clamp(t/0.08f)) : frac(newAmmo)*eo((t-(p0+0.08f))/0.09f);
            bar(c, t, fill, hpulse);
        }

        public void drawCylinder(PixelCanvas c, float t) {
            int n=style.cylinder, b=loadedBefore(), a=loadedAfter();
            float cx=sx+6, cy=sy-6, show=clamp((t-0.04f)/0.06f)*(1-clamp((t-(endTime-0.2f))/0.2f));
            // New chamber i lights at 0.2+0.05·(i-b), so full is one step after the last one; the
            // cylinder then waits 20 ms and eases through a third of a turn over 0.14 s, in the
            // direction of face.
            float full = 0.2f + (a-b)*0.05f;
            float spin = t<full+0.02f ? 0 : eo((t-full-0.02f)/0.14f)*(float)(Math.PI*2/3);
            // More than six chambers get a wider ring.
            float R = n>6 ? 3.8f : 3.2f;
            if (show>0) for (int i=0;i<n;i++){
                // Chamber 0 starts at the top.
                double ang=-Math.PI/2+i*Math.PI*2/n+spin*face;
                float gx=cx+R*(float)Math.cos(ang), gy=cy+R*(float)Math.sin(ang);
                c.plot(gx,gy,INK,0.5f*show);
                // Chambers loaded before the reload are always lit; each new one lights at its own
                // time, white for its first 40 ms.
                float lt=0.2f+(i-b)*0.05f; boolean loaded=i<b||(i<a&&t>=lt);
                if (loaded){ float fl=t-lt; c.plot(gx,gy, i>=b&&fl<0.04f?WHT:style.case1, show); }
                else c.plot(gx,gy,style.mag2,0.8f*show);
            }
            if (show>0) c.plot(cx,cy, style.mag3, 0.8f*show);
            // Each incoming round starts 40 ms before its chamber lights, so it reaches the hand
            // just as the slot turns on.
            for (int i=b;i<a;i++){ float lt=0.16f+(i-b)*0.05f, ft=t-lt;
                if (ft>=0&&ft<0.04f){ float fe=ft/0.04f;
                    // each new round arcs from low beside the hero up to the hand
                    float gx0=sx+(face>0?4:7), gy0=sy+12;
                    c.plot(gx0+(hx-gx0)*fe, gy0-4*fe-3*(float)Math.sin(fe*Math.PI), style.case1);
                }
            }
            // Clicks when the spin ends: 0.02 s wait plus 0.14 s turn.
            click(c, t, full+0.16f, hx, hy, true);
        }

        /**
         * Three inserts end at 0.12+3·0.11 = 0.45 s; the shells duration adds 0.4 s.
         */
        public float shellsEnd() { return 0.12f+inserts()*0.11f; } // end of the last shell insert

        public void drawShells(PixelCanvas c, float t) {
            int k=inserts(); float x0=sx+(face>0?3:8), y0=sy+12;
            for (int i=0;i<k;i++){
                // Shell i leaves at 0.12+0.11·i, arcs to the hand in 70 ms and clicks on arrival.
                float p0=0.12f+i*0.11f, ft=t-p0;
                if (ft>=0&&ft<0.07f){
                    float fe=eo(ft/0.07f);
                    float gx=x0+(hx-face-x0)*fe, gy=y0+(hy+1-y0)*fe-3*(float)Math.sin(fe*Math.PI);
                    c.plot(gx,gy,style.shell1); c.plot(gx+face,gy,style.shell2); c.plot(gx+2*face,gy,style.case1);
                }
                click(c, t, p0+0.07f, hx+face, hy+1, false);
            }
            // The pump racks 10 ms after the last insert.
            float pumpAt=shellsEnd()+0.01f;
            if (style.pump) {
                float ft=t-pumpAt;
                if (ft>=0&&ft<0.12f){ float p=ft/0.12f, off=-3*(float)Math.sin(p*Math.PI);
                    for (int s=0;s<3;s++) c.plot(hx+face*(2+off+s), hy+1, p<0.5f?WHT:YEL, 1-p);
                }
                click(c, t, pumpAt+0.07f, hx+3*face, hy, true);
            }
            // The bar steps up evenly as each shell arrives; k is at least 1, so the division is
            // defined.
            int done=0; for (int i=0;i<k;i++) if (t>=0.12f+i*0.11f+0.07f) done++;
            float fill=frac(oldAmmo)+(frac(newAmmo)-frac(oldAmmo))*done/k;
            bar(c, t, fill, style.pump ? pumpAt+0.07f : shellsEnd());
        }

        public void drawClip(PixelCanvas c, float t) {
            int n=style.clipRounds; float p0=0.12f, ft=t-p0;
            // The clip rises 8 px as ins eases over 90 ms, then press pushes it 6 px back down
            // between 0.12 and 0.19 s after p0. gy goes from hy+2 to hy-6 and back to hy, and rows
            // are hidden while gy is below hy+1.
            if (ft>=0&&ft<0.21f){ float ins=eo(ft/0.09f), press=clamp((ft-0.12f)/0.07f);
                float gy=hy-8*ins+6*press*press + 2;
                // Centred on the hand point.
                float xl=hx-n/2f;
                for (int i=0;i<n;i++){ if (gy>hy+1) continue;
                    c.plot(xl+i,gy-1,style.mag1); c.plot(xl+i,gy,style.tip); c.plot(xl+i,gy+1,style.case1); c.plot(xl+i,gy+2,style.case2);
                }
            }
            click(c, t, 0.33f, hx, hy, true); // slap
            float adv=0.47f;
            // The bolt slides 6 px toward the facing from 0.47 s over 90 ms, ending at the 0.56 s
            // click.
            float ft2=t-adv; if (ft2>=0&&ft2<0.09f){ float p=eo(ft2/0.09f);
                c.plot(hx+face*(-3+6*p), hy-1, WHT, 1-0.5f*p); c.plot(hx+face*(-4+6*p), hy-1, YEL, 0.5f*(1-p));
            }
            click(c, t, 0.56f, hx+3*face, hy-1, false);
            // Holds the old fraction until 0.29 s, then rises to the new one over 50 ms.
            float fill=t<0.29f ? frac(oldAmmo) : frac(oldAmmo)+(frac(newAmmo)-frac(oldAmmo))*eo((t-0.29f)/0.05f);
            bar(c, t, fill, 0.56f);
        }
    }

    static float clamp(float v) { return v<0?0:(v>1?1:v); }
    /**
     * Cubic ease-out on a clamped input: eo(0.5) = 1-0.125 = 0.875.
     */
    static float eo(float t) { t=clamp(t); return 1-(1-t)*(1-t)*(1-t); }

    private ReloadFx(Char hero, Scene scene) {
        super(68, 34, false);
        this.hero = hero;
        this.scene = scene;
        // Offsets the 68×34 canvas so the sprite's corner sits 28 px in and 14 px down.
        this.front.origin(scene.sx - PAD_X, scene.sy - PAD_TOP);
    }

    private static final int PAD_X = 28, PAD_TOP = 14, W = 68, H = 34;
    private final Char hero;
    private final Scene scene;

    /**
     * Show a reload. oldAmmo -> newAmmo: the counts before and after the weapon's reload;
     * partial reloads work. maxAmmo = the weapon's capacity.
     */
    public static void show(Char hero, ReloadStyle style, int oldAmmo, int newAmmo, int maxAmmo) {
        // Returns silently when there is no hero, no style, or no visible attached sprite in a
        // live scene.
        if (hero == null || style == null || hero.sprite == null || !hero.sprite.visible
                || hero.sprite.parent == null || GameScene.scene == null) return;
        CharSprite sp = hero.sprite;
        // A horizontally flipped sprite faces left, so face is -1.
        Scene scene = new Scene(style, sp.x, sp.y, sp.flipHorizontal ? -1 : 1,
                oldAmmo, newAmmo, maxAmmo, new java.util.Random());
        ReloadFx fx = new ReloadFx(hero, scene);
        // Plays the sprite's operate animation, then returns it to idle.
        if (style.heroOperate) sp.operate(hero.pos, sp::idle);
        fx.redraw();
        fx.play();
    }

    @Override
    protected void render(float t) {
        // Scene time t is passed through unchanged, so all Scene timings are relative to the start
        // of the effect.
        scene.render(front, t);
    }

    @Override
    protected boolean finished(float t) { return t >= scene.endTime; }
}
