/*
 * Pixel-art particle effects, drawn in immediate mode onto a PixelCanvas. Each particle stores its
 * spawn time t0, its lifetime and an anchor point, and redraws itself from scratch for any time t
 * passed to draw, so it keeps no per-frame motion state; the only exceptions are the end and
 * release times recorded by Thread and Rest. A caller is expected to call draw, drop the particle
 * once dead(t) is true, and grow a dirty box with bounds. Shapes come from shared static helpers
 * (star, heart bitmaps, sparkle, petal, boomerang, blade) that read colour ramps passed in as int
 * arrays.
 */
package com.obletra.shatteredpixeldungeon.effects.danmakufx;

import com.obletra.shatteredpixeldungeon.effects.skillfx.PixelCanvas;

public final class Dfx {
    private Dfx() {}

    // ---- Palettes ----
    public static final int WHITE = 0xFFFAEC;
    public static final int BLOOD = 0xC81E28, BLOOD_D = 0x78101E;
    /**
     * Four root greens, read by Bloom by fixed index.
     */
    public static final int[] ROOT = {0x8CC460, 0x548C46, 0x305C38, 0x1E3828};
    public static final int SEPAL = 0x96D26E;
    public static final int SEPAL_D = 0x509650;
    public static final int[] DUST = {0xAADCFF, 0xFFAAD2};

    /**
     * Thin delegates so the particle classes can call these without qualifying them.
     */
    static float easeOut(float t){ return PixelCanvas.easeOut(t); }
    static float clamp(float t){ return PixelCanvas.clamp(t); }

    // ---- Particle base ----
    public abstract static class P {
        /**
         * t0 and life use the same time units as the t passed to draw and dead; each draw derives
         * its age as t - t0.
         */
        public float t0, life, x, y, ka = 1f;
        P(float t0, float life, float x, float y){ this.t0=t0; this.life=life; this.x=x; this.y=y; }
        /**
         * For example, t0=1 and life=0.5 make the particle dead from t=1.5 onward.
         */
        public boolean dead(float t){ return t - t0 >= life; }
        /**
         * Default half-size, measured from the spawn point, for shapes that stay near where they
         * started.
         */
        public float radius(){ return 18f; }
        /**
         * b holds {minX, minY, maxX, maxY} and is only widened, so one array can collect the union
         * over many particles.
         */
        public void bounds(float[] b){
            float r = radius();
            b[0]=Math.min(b[0], x-r); b[1]=Math.min(b[1], y-r);
            b[2]=Math.max(b[2], x+r); b[3]=Math.max(b[3], y+r);
        }
        public abstract void draw(PixelCanvas c, float t);
    }

    // ================== Drawing helpers ==================
    public static void star(PixelCanvas c, float cx, float cy, float ang, int[] r, float a, float scale){
        // Ten vertices alternate between outer radius R and inner radius rr, giving five points
        // with the first tip straight up (the -PI/2 offset). The 15-pixel sampling window reaches
        // 7 pixels from the centre, so R=4.6*scale fits only while scale stays near 1.5 or below.
        float R = 4.6f*scale, rr = 2f*scale;
        float[] px = new float[10], py = new float[10];
        for (int i=0;i<10;i++){
            double an = ang + i*Math.PI/5 - Math.PI/2;
            float rad = (i%2==0)?R:rr;
            px[i]=cx+(float)Math.cos(an)*rad; py[i]=cy+(float)Math.sin(an)*rad;
        }
        int x0=(int)Math.floor(cx)-7, y0=(int)Math.floor(cy)-7;
        // The grids are 17 wide so the filled 15x15 area sits one cell in from every edge, and the
        // outline pass can look at neighbours of border pixels.
        boolean[][] in=new boolean[17][17]; int[][] col=new int[17][17];
        for (int j=0;j<15;j++) for (int i=0;i<15;i++){
            float sx=x0+i+.5f, sy=y0+j+.5f;
            if (inside(px,py,sx,sy)){
                float dx=sx-cx, dy=sy-cy;
                // proj grows toward the upper-left, which lightens the colour index, while
                // distance from the centre darkens it. At scale 1.3 (R about 5.98), a pixel offset
                // (-3,-3) gets proj=1 and idx=2-1.6+0.85=1.25, so it uses r[1]. The clamp to 0..4
                // means r needs five entries.
                float proj=(-dx-dy)/6f;
                float idx=2f - proj*1.6f + ((float)Math.hypot(dx,dy)/R)*1.2f;
                in[i+1][j+1]=true; col[i+1][j+1]=r[Math.max(0,Math.min(4,Math.round(idx)))];
            }
        }
        // Outline pass, drawn before the fill: every empty cell that touches a filled cell in a
        // four-neighbour sense gets a dark pixel at 55% alpha.
        for (int j=0;j<17;j++) for (int i=0;i<17;i++){
            if (in[i][j]) continue;
            boolean edge=(i>0&&in[i-1][j])||(i<16&&in[i+1][j])||(j>0&&in[i][j-1])||(j<16&&in[i][j+1]);
            if (edge) c.plot(x0+i-1, y0+j-1, 0x3C1A22, .55f*a);
        }
        for (int j=0;j<17;j++) for (int i=0;i<17;i++) if (in[i][j]) c.plot(x0+i-1, y0+j-1, col[i][j], a);
        // A single highlight pixel in r[0], up and to the left of the centre.
        c.plot(Math.round(cx-1), Math.round(cy-1), r[0], a);
    }
    // even-odd point-in-polygon test
    private static boolean inside(float[] xs,float[] ys,float x,float y){
        // Casts a ray to the right of (x,y). j trails i, so every edge is visited, including the
        // closing edge. Each edge that straddles y and crosses the ray flips the result.
        boolean c=false; for(int i=0,j=xs.length-1;i<xs.length;j=i++){
            if (((ys[i]>y)!=(ys[j]>y)) && (x < (xs[j]-xs[i])*(y-ys[i])/(ys[j]-ys[i]+1e-6f)+xs[i])) c=!c;
        }
        return c;
    }

    /**
     * 'X' marks a filled pixel. Width is taken from row 0 only, so every row must be the same
     * length.
     */
    public static final String[] HEART_S={".XX.XX.","XXXXXXX","XXXXXXX",".XXXXX.","..XXX..","...X..."};
    public static final String[] HEART_B={".XXX.XXX.","XXXXXXXXX","XXXXXXXXX","XXXXXXXXX",".XXXXXXX.","..XXXXX..","...XXX...","....X...."};
    public static final String[] MINI={".X.X.","XXXXX",".XXX.","..X.."};

    public static void heartMap(PixelCanvas c, String[] m, float cx, float cy, int[] r, boolean outline, float a){
        int h=m.length, w=m[0].length();
        // Centres the mask on (cx,cy) by rounding its top-left corner.
        int ox=Math.round(cx-w/2f), oy=Math.round(cy-h/2f);
        if (outline) for (int y=0;y<h;y++) for (int x=0;x<w;x++){
            if (m[y].charAt(x)!='X') continue;
            // Right, left, down, up and down-right neighbours. The extra diagonal makes the
            // outline thicker on the lower-right. Outline pixels use r[4], so r needs five entries
            // when outline is true.
            int[][] nb={{1,0},{-1,0},{0,1},{0,-1},{1,1}};
            for (int[] d:nb){
                int nx=x+d[0], ny=y+d[1];
                boolean filled = nx>=0&&ny>=0&&nx<w&&ny<h && m[ny].charAt(nx)=='X';
                if (!filled) c.plot(ox+nx, oy+ny, r[4], .6f*a);
            }
        }
        for (int y=0;y<h;y++) for (int x=0;x<w;x++){
            if (m[y].charAt(x)!='X') continue;
            // Shade grows toward the right and more strongly toward the bottom. In HEART_B (9x8),
            // cell (0,1) gives v=0.225, which selects r[1]; cell (4,7) gives v=0.53+1.58=2.11,
            // which selects r[2].
            float v = x/(float)w*1.2f + (y/(float)h)*1.8f;
            int col = v<1.3f ? r[1] : v<2.3f ? r[2] : r[3];
            c.plot(ox+x, oy+y, col, a);
        }
        // Only HEART_B among these masks is nine wide, so it gets a three-pixel highlight; the
        // narrower masks get one.
        if (w>=9){ c.plot(ox+1,oy+1,r[0],a); c.plot(ox+2,oy+1,r[0],a); c.plot(ox+1,oy+2,r[0],a); }
        else { c.plot(ox+1,oy+1,r[0],a); }
    }

    /**
     * White centre pixel with a plus of arms at 80% alpha; big adds a second ring of arm tips at
     * distance 2 and 40% alpha.
     */
    public static void sparkle(PixelCanvas c, float x, float y, int col, float a, boolean big){
        c.plot(x,y,WHITE,a);
        c.plot(x+1,y,col,a*.8f); c.plot(x-1,y,col,a*.8f); c.plot(x,y+1,col,a*.8f); c.plot(x,y-1,col,a*.8f);
        if (big){ c.plot(x+2,y,col,a*.4f); c.plot(x-2,y,col,a*.4f); c.plot(x,y+2,col,a*.4f); c.plot(x,y-2,col,a*.4f); }
    }
    public static void petal(PixelCanvas c,float x,float y,int[] r,float a,boolean flip){
        // A 2x2 block using r[0..3]. Flip swaps the two columns, so the shading is mirrored left
        // to right.
        int[] k = flip ? new int[]{r[0],r[1],r[3],r[2]} : new int[]{r[1],r[0],r[2],r[3]};
        c.plot(x,y,k[0],a); c.plot(x+1,y,k[1],a); c.plot(x,y+1,k[2],a); c.plot(x+1,y+1,k[3],a);
    }
    public static void boomerang(PixelCanvas c, float x, float y, float ang, int[] r, float a){
        // The arm rotated by 100 degrees is drawn first, so the arm at ang is painted over it
        // where they meet. Each arm is 6 steps long and 2 wide. Shades start from base index 1 or
        // 3, with the second row and the tip one step to either side, so r needs five entries.
        for (int arm=1; arm>=0; arm--){
            double aa = ang + (arm==0?0:Math.toRadians(100));
            int base = arm==0?1:3;
            float cs=(float)Math.cos(aa), sn=(float)Math.sin(aa);
            for (int s=0;s<6;s++) for (int w=0;w<2;w++){
                float px=x+cs*s - sn*w*.9f, py=y+sn*s + cs*w*.9f;
                int col = w==0?r[base]:r[Math.min(4,base+1)];
                if (s==5) col=r[Math.max(0,base-1)];
                // A faint offset shadow is plotted under each pixel before the pixel itself.
                c.plot(px+.6f,py+.6f,0x28181A,.35f*a);
                c.plot(px,py,col,a);
            }
        }
        c.plot(Math.round(x),Math.round(y),r[0],a);
    }
    public static void blade(PixelCanvas c,float x,float y,float dx,float dy,int[] r,float a,boolean ghost){
        // (nx,ny) is (dx,dy) turned a quarter turn. Steps along the blade are multiples of (dx,dy)
        // and are not normalised, so the drawing spacing is the length of that vector.
        float nx=-dy, ny=dx;
        // s from -2 to 4 is the two-wide blade with a single-pixel tip at s=4, s=-3 is a
        // four-pixel crossguard, and s of -4 and -5 is the handle. Ghost mode drops the shadow and
        // the handle and uses the flat r[2] and r[3].
        for (int s=-5;s<=4;s++){
            float bx=x+dx*s, by=y+dy*s;
            if (s>=-2){
                int c1 = ghost ? r[2] : (s==4 ? r[0] : r[1]);
                int c2 = ghost ? r[3] : (s>=3 ? r[3] : r[2]);
                if (!ghost) c.plot(bx+nx*1.6f, by+ny*1.6f, 0x1E1622, .35f*a);
                c.plot(bx,by,c1,a);
                if (s<4) c.plot(bx+nx, by+ny, c2, a);
            } else if (s==-3){
                for (int k=-1;k<=2;k++) c.plot(bx+nx*k, by+ny*k, ghost?r[3]:r[3], a);
            } else if (!ghost){
                c.plot(bx,by,0x56282C,a); c.plot(bx+nx,by+ny,0x96463C,a);
            }
        }
    }

    // ================== Particle types ==================
    public static class Burst extends P {
        /**
         * HEART sends a mini heart outward; SPARK sends a sparkle that falls.
         */
        public static final int HEART=0, SPARK=1;
        final int kind; final int[] r; final float ang,spd; final int col;
        public Burst(float t0,float life,float x,float y,int kind,int[] r,int col,float ang,float spd){
            super(t0,life,x,y); this.kind=kind;this.r=r;this.col=col;this.ang=ang;this.spd=spd;}
        /**
         * Covers travel of spd for the heart or spd*life for the spark, plus a margin for the mini
         * heart.
         */
        public float radius(){ return spd*(kind==HEART ? Math.max(life,1f) : life)+6; }
        /**
         * For a HEART, spd is the total distance, eased out and squashed to 80% vertically while
         * the heart rises 6*p; the heart is hidden after 70% of life. For a SPARK, spd is a speed
         * plus a 20*age^2 drop: spd=30 at age 0.2 gives 6 px out and 0.8 px down.
         */
        public void draw(PixelCanvas c,float t){
            float p=(t-t0)/life;
            if (kind==HEART){
                float d=spd*easeOut(p);
                if (p<0.7f) heartMap(c,MINI,x+(float)Math.cos(ang)*d, y+(float)Math.sin(ang)*d*0.8f - 6*p, r,false,1-p);
            } else {
                sparkle(c, x+(float)Math.cos(ang)*spd*(t-t0), y+(float)Math.sin(ang)*spd*(t-t0)+20*(t-t0)*(t-t0), col, 1-p, p<0.4f);
            }
        }
    }
    public static class Ring extends P {
        final float r0,r1,squash,whiteFor,peak; final int col; final boolean core;
        public Ring(float t0,float life,float x,float y,float r0,float r1,float squash,int col,float whiteFor,float peak,boolean core){
            super(t0,life,x,y); this.r0=r0;this.r1=r1;this.squash=squash;this.col=col;this.whiteFor=whiteFor;this.peak=peak;this.core=core;}
        public float radius(){ return r1+2; }
        /**
         * The radius eases from r0 to r1. The dot count scales with the radius so the circle stays
         * dense: r=10 gives 26 dots, with a floor of 12. squash scales y to make an ellipse.
         */
        public void draw(PixelCanvas c,float t){
            float age=t-t0, p=age/life;
            float r=r0+(r1-r0)*easeOut(p);
            int n=Math.max(12, Math.round(r*2.6f));
            // The ring is WHITE for its first whiteFor of age, then col; alpha falls linearly from
            // peak.
            int k = age<whiteFor ? WHITE : col;
            for (int i=0;i<n;i++){ double a=i*Math.PI*2/n;
                c.plot(x+(float)Math.cos(a)*r, y+(float)Math.sin(a)*r*squash, k, peak*(1-p));
            }
            // The 2x2 white core shows only during the first 0.04 of age.
            if (core && age<0.04f){ c.plot(x,y,WHITE,1); c.plot(x+1,y,WHITE,1); c.plot(x,y+1,WHITE,1); c.plot(x+1,y+1,WHITE,1); }
        }
    }
    public static class Spray extends P {
        final float ang,spd,g; final int c1,c2; final boolean tail;
        public Spray(float t0,float life,float x,float y,float ang,float spd,float g,int c1,int c2,boolean tail){
            super(t0,life,x,y); this.ang=ang;this.spd=spd;this.g=g;this.c1=c1;this.c2=c2;this.tail=tail;}
        public float radius(){ return spd*life+4; }
        public void draw(PixelCanvas c,float t){
            float age=t-t0, p=age/life;
            // Moves in a straight line at spd plus a g*age^2 drop (not half g, unlike Mote). The
            // colour changes from c1 to c2 at 35% of life.
            float px=x+(float)Math.cos(ang)*spd*age, py=y+(float)Math.sin(ang)*spd*age+g*age*age;
            int col = p<0.35f?c1:c2;
            c.plot(px,py,col,1-p);
            // The tail pixel sits one unit behind along the heading, at half alpha.
            if (tail) c.plot(px-(float)Math.cos(ang),py-(float)Math.sin(ang), col, .5f*(1-p));
        }
    }
    public static class Rays extends P {
        final int col; final float sc,rot;
        public Rays(float t0,float x,float y,int col,float sc,float rot){
            // Fixed lifetime of 0.32.
            super(t0,0.32f,x,y); this.col=col;this.sc=sc;this.rot=rot;}
        public float radius(){ return 22; }
        public void draw(PixelCanvas c,float t){
            float p=(t-t0)/life;
            for (int i=0;i<5;i++){
                double a=i*Math.PI*2/5 - Math.PI/2 + rot;
                // Five spokes, the first pointing up and turned by rot. Both ends move out as p
                // eases, so at sc=1 a spoke spans 3..5 at the start and 13..19 at the end. Alpha
                // falls to 40% toward the outer end of each spoke.
                float r0=(3+10*easeOut(p))*sc, r1=(5+14*easeOut(p))*sc;
                for (float s=r0;s<r1;s+=1)
                    c.plot(x+(float)Math.cos(a)*s, y+(float)Math.sin(a)*s, p<0.3f?WHITE:col, (1-p)*(1-0.6f*(s-r0)/Math.max(1,r1-r0)));
            }
        }
    }
    public static class Flash extends P {
        public static final int STAR=0, HEART=1;
        final int kind; final int[] r; final float ang,a;
        public Flash(float t0,float life,float x,float y,int kind,int[] r,float ang,float a){
            super(t0,life,x,y); this.kind=kind;this.r=r;this.ang=ang;this.a=a;}
        /**
         * Draws the same shape at the fixed alpha a on every frame, with no fade; it disappears
         * only when its life ends. The HEART kind draws the outlined big heart, so r needs five
         * colours.
         */
        public void draw(PixelCanvas c,float t){
            if (kind==STAR) star(c,x,y,ang,r,a,1.3f);
            else heartMap(c,HEART_B,x,y,r,true,a);
        }
    }
    public static class Mote extends P {
        final int col,col2; final float vx,vy,g;
        public Mote(float t0,float life,float x,float y,float vx,float vy,float g,int col,int col2){
            super(t0,life,x,y); this.vx=vx;this.vy=vy;this.g=g;this.col=col;this.col2=col2;}
        public void draw(PixelCanvas c,float t){
            float age=t-t0, p=age/life;
            // True ballistic motion: velocity (vx,vy) plus half g times age squared. The colour
            // changes at 40% of life.
            float px=x+vx*age, py=y+vy*age+0.5f*g*age*age;
            c.plot(px,py,p<0.4f?col:col2,1-p);
        }
    }
    public static class Sparkle extends P {
        final int col; final float ph;
        public Sparkle(float t0,float x,float y,int col,float ph){ super(t0,0.45f,x,y); this.col=col;this.ph=ph;}
        public void draw(PixelCanvas c,float t){
            float age=t-t0, p=age/life;
            // The twinkle uses absolute t plus ph, so sparkles spawned together with different ph
            // flicker out of step. Alpha is capped at 1, and the sparkle drifts down 10 units per
            // time unit.
            float tw=0.5f+0.5f*(float)Math.sin((t+ph)*40f);
            sparkle(c,x,y+10*age, col, Math.min(1,(1-p)*(0.75f+tw*0.5f)), p<0.4f);
        }
    }
    public static class Puff extends P {
        final int col;
        public Puff(float t0,float x,float y,int col){ super(t0,0.5f,x,y); this.col=col;}
        public void draw(PixelCanvas c,float t){
            // Four dots about a quarter turn apart spread from radius 1 to 3 while rising 6 units
            // per time unit.
            float age=t-t0, p=age/life, s=1+2*p;
            for (int i=0;i<4;i++){ float a=i*1.57f+0.4f;
                c.plot(x+(float)Math.cos(a)*s, y-6*age+(float)Math.sin(a)*s, col, (1-p)*0.6f); }
        }
    }
    public static class Flames extends P {
        final int[] r; final float sc;
        public Flames(float t0,float x,float y,int[] r,float sc){ super(t0,0.45f,x,y); this.r=r;this.sc=sc;}
        public void draw(PixelCanvas c,float t){
            float age=t-t0, p=age/life;
            // Four flame columns at fixed x offsets.
            int[] ox={-5,-1,3,6};
            for (int i=0;i<4;i++){
                // Height flickers between 1 and 7, times (1-p)*sc. With h=5, rows 0-1 use r[3],
                // row 2 uses r[2] and rows 3-5 use r[1]. Every third row (counted with i) shifts
                // right by one for a ragged edge.
                float h=(4+3*(float)Math.sin(age*30+i*2))*(1-p)*sc;
                for (int k=0;k<=(int)h;k++){ int col=k>h*0.6f?r[1]:k>h*0.3f?r[2]:r[3];
                    c.plot(x+ox[i]+((k+i)%3==0?1:0), y+6-k, col, 0.95f);
                }
                // The tip pixel above each column uses r[0] and is the only part that fades.
                c.plot(x+ox[i], y+6-(int)h-1, r[0], 0.8f*(1-p));
            }
        }
    }
    public static class Icicles extends P {
        final int[] r; final float sc;
        public Icicles(float t0,float x,float y,int[] r,float sc){ super(t0,0.5f,x,y); this.r=r;this.sc=sc;}
        public void draw(PixelCanvas c,float t){
            float age=t-t0, p=age/life;
            for (int i=0;i<6;i++){
                double a=i*Math.PI*2/6+0.25;
                // Spike length eases from 3 to 7 (times sc) over the first third of life, then
                // holds. Spikes start 3 px out, and the last pixel of each spike uses r[0].
                float L=(3+4*easeOut(Math.min(1,p*3)))*sc;
                for (int s=0;s<(int)L;s++)
                    c.plot(x+(float)Math.cos(a)*(3+s), y+(float)Math.sin(a)*(3+s), s==(int)L-1?r[0]:r[2], 1-p);
            }
        }
    }
    public static class Arc extends P {
        final int[] r; final int seed;
        public Arc(float t0,float x,float y,int[] r,int seed){ super(t0,0.3f,x,y); this.r=r;this.seed=seed;}
        public void draw(PixelCanvas c,float t){
            float age=t-t0, p=age/life;
            // The frame index changes 30 times per time unit. The hash inputs depend only on seed
            // and frame, so the bolt shape holds within a frame step and jumps at the next.
            int frame=(int)(age*30);
            for (int k=0;k<3;k++){
                float px=x, py=y;
                double a=PixelCanvas.hash(seed+k,frame)*Math.PI*2;
                for (int s=0;s<4;s++){
                    // Each of the three branches makes four 3-pixel segments, turning by a hashed
                    // amount at every step; the first segment is WHITE.
                    a += (PixelCanvas.hash(seed+k*7+s,frame)-0.5f)*1.6f;
                    float nx=px+(float)Math.cos(a)*3, ny=py+(float)Math.sin(a)*3;
                    c.line(px,py,nx,ny, s==0?WHITE:r[1], 1-p);
                    px=nx; py=ny;
                }
            }
        }
    }
    public static class XSlash extends P {
        final int[] r; final float sc;
        public XSlash(float t0,float x,float y,int[] r,float sc){ super(t0,0.3f,x,y); this.r=r;this.sc=sc;}
        public void draw(PixelCanvas c,float t){
            float it=t-t0, p=it/life;
            // L=8*sc is half the length of each diagonal.
            float L=8*sc;
            for (int d=0;d<2;d++){
                float sy=d==0?1:-1;
                // Each stroke grows over 0.05 and the second starts 0.03 after the first. With
                // sc=1 at it=0.025, the first stroke has dp=0.5 and covers s from -8 to 0.
                float dp=clamp((it-0.03f*d)/0.05f);
                for (float s=-L;s<-L+2*L*dp;s+=1){
                    c.plot(x+s, y+s*sy*0.9f, p<0.45f?WHITE:r[1], 1-p);
                    c.plot(x+s+1, y+s*sy*0.9f, r[2], (1-p)*.5f);
                }
            }
        }
    }
    public static class Clack extends P {
        final int[] r; final float sc, ang;
        public Clack(float t0,float x,float y,int[] r,float sc,float ang){ super(t0,0.55f,x,y); this.r=r;this.sc=sc;this.ang=ang;}
        public void draw(PixelCanvas c,float t){
            float it=t-t0;
            // Only the first 0.2 of the 0.55 lifetime draws anything: four diagonal spokes pushed
            // outward, offset 2 px right of x.
            if (it<0.2f){
                float p=it/0.2f;
                for (int i=0;i<4;i++){
                    double a=i*Math.PI/2+Math.PI/4;
                    for (float s=3+p*4*sc; s<5+p*6*sc; s+=1)
                        c.plot(x+2+(float)Math.cos(a)*s, y+(float)Math.sin(a)*s, p<0.4f?WHITE:r[1], 1-p);
                }
            }
        }
    }

    // ----- Body thread -----
    public static class Thread extends P {
        final DanmakuFxLayer.Body body; final int[] r;
        /**
         * (x,y) is the fixed tail and (hx,hy) the head. endAt stays -1 while the thread is live.
         */
        float endAt = -1; float hx,hy;
        public Thread(float t0, DanmakuFxLayer.Body body, float sx, float sy, int[] r){
            // The huge lifetime is not used for removal, because dead is overridden.
            super(t0, 1e6f, sx, sy); this.body=body; this.r=r; hx=sx; hy=sy; }
        /**
         * Dies 0.24 after endAt. endAt is set only inside draw, so the thread is not dead until
         * draw has run once after the body detaches.
         */
        public boolean dead(float t){ return endAt>=0 && t-endAt > 0.24f; }
        public void bounds(float[] b){
            b[0]=Math.min(b[0], Math.min(x,hx)-3); b[1]=Math.min(b[1], Math.min(y,hy)-3);
            b[2]=Math.max(b[2], Math.max(x,hx)+3); b[3]=Math.max(b[3], Math.max(y,hy)+3);
        }
        public void draw(PixelCanvas c, float t){
            // The head follows the body only while the body is alive and still points back at this
            // thread. The first draw after either stops records endAt and freezes the head.
            if (endAt<0 && body.thread==this && body.alive){ hx=body.x; hy=body.y; }
            else if (endAt<0){ endAt=t; }
            // once ended, the tail is pulled toward the head
            float tx=x, ty=y;
            // Over 0.22 after ending, the tail eases toward the head until L drops below 1 and
            // nothing is drawn.
            if (endAt>=0){ float k=easeOut(Math.min(1,(t-endAt)/0.22f)); tx=x+(hx-x)*k; ty=y+(hy-y)*k; }
            float dx=hx-tx, dy=hy-ty, L=(float)Math.hypot(dx,dy);
            if (L<1) return;
            float ux=dx/L, uy=dy/L;
            for (float s=0; s<L-2; s+=1){
                float px=tx+ux*s, py=ty+uy*s;
                // Alpha is 0.85 near the head and drops by up to 60% with distance: d=100 gives
                // 0.85*0.5=0.425, and the floor of 0.34 is reached from d=120.
                float d=L-s; float a=0.85f*(1-Math.min(0.6f,d/200f));
                // Beads repeat every 9 px and scroll toward the head at 160 units per time unit.
                // Adding (tx-x) keeps them in place while the tail slides, and the +9 then %9
                // keeps the result non-negative for negative inputs.
                boolean bead=((s + (tx-x) - t*160f)%9f+9f)%9f < 1.5f;
                c.plot(px,py, bead?r[1]:r[2], a);
                if (bead){ c.plot(px-uy,py+ux,r[2],a*.5f); c.plot(px+uy,py-ux,r[2],a*.5f); }
            }
        }
    }

    // ----- Bloom -----
    public static class Bloom extends P {
        final int[] r; final float sc;
        public Bloom(float t0,float x,float y,int[] r,float sc){ super(t0,0.75f,x,y); this.r=r;this.sc=sc;}
        public void draw(PixelCanvas c,float t){
            float it=t-t0;
            // blossom
            if (it<0.5f){
                // The petal ring radius reaches 7*sc within 0.12, while the whole ring turns 0.6
                // rad over the 0.5-long blossom. Alpha is 1-p*p, so the ring fades late.
                float p=it/0.5f, rad=(2+5*easeOut(Math.min(1,it/0.12f)))*sc;
                for (int i=0;i<5;i++){
                    double a=i*Math.PI*2/5 - Math.PI/2 + p*0.6f;
                    petal(c, x+(float)Math.cos(a)*rad-1, y+(float)Math.sin(a)*rad*.85f-1, r, 1-p*p, i%2==0);
                }
                // The two-pixel centre is shown only for the first 60% of the blossom.
                if (p<0.6f){ c.plot(x,y,0xFFE278,1-p); c.plot(x+1,y,0xF6B23E,1-p); }
            }
            // roots
            float fy=y+8, grow=easeOut(Math.min(1,it/0.18f));
            // Roots start 8 px below and grow fully within 0.18. The fade starts at 0.55 and
            // reaches 0 at 0.75, the lifetime.
            float fade=it<0.55f?1:1-(it-0.55f)/0.2f;
            float[][] tend={{-5,1},{0,-0.7f},{5,-1}};
            for (int i=0;i<3;i++){
                // The middle tendril is two steps longer: fully grown lengths are 6, 8 and 6.
                int L=Math.round((6+(i==1?2:0))*grow);
                for (int s=0;s<=L;s++){
                    float px=x+tend[i][0]+tend[i][1]*s*0.6f+(float)Math.sin(s*0.9f+i)*0.8f;
                    float py=fy-s;
                    // The lower 70% of each root uses ROOT[1] and the tip uses ROOT[0], with a
                    // ROOT[3] pixel to the right and ROOT[2] dots at the base.
                    int col = s<L*0.7f?ROOT[1]:ROOT[0];
                    c.plot(px,py,col, fade);
                    c.plot(px+1,py,ROOT[3],fade*.5f);
                }
                c.plot(x+tend[i][0]-1,fy,ROOT[2],fade); c.plot(x+tend[i][0]+1,fy,ROOT[2],fade);
            }
        }
    }

    public static class Rest extends P {
        final int[] r; final float ang0;
        float releasedAt=-1;
        public Rest(float t0,float x,float y,int[] r,float ang0){ super(t0,1e6f,x,y); this.r=r;this.ang0=ang0;}
        /**
         * Only the first release counts.
         */
        public void release(float t){ if (releasedAt<0) releasedAt=t; }
        /**
         * Dead from the release time itself, so it disappears as soon as release has been called
         * with the current time.
         */
        public boolean dead(float t){ return releasedAt>=0 && t>=releasedAt; }
        public void draw(PixelCanvas c,float t){
            float it=t-t0;
            float bob= it<0.18f? -2*(float)Math.sin(it/0.18f*Math.PI) : 0;
            // A fast spin for 0.55 whose extra term decays to zero, then a slower steady spin. At
            // it=0.55 both branches give ang0+2.2, so the angle is continuous.
            float ang= it<0.55f ? ang0 + 4*it + 6*it*(1-it/0.55f)
                                : ang0 + 2.2f + 2.5f*(it-0.55f);
            // A 2 px hop during the first 0.18, still until 0.55, then a gentle sway of ±0.6.
            if (it>=0.55f) bob=(float)Math.sin((it-0.55f)*3)*0.6f;
            boomerang(c, x, y+bob, ang, r, 0.95f);
        }
    }

    public static class Tick extends P {
        final float nx,ny,len; final int col;
        public Tick(float t0,float life,float x,float y,float nx,float ny,float len,int col){
            super(t0,life,x,y); this.nx=nx;this.ny=ny;this.len=len;this.col=col;}
        public void draw(PixelCanvas c,float t){
            float age=t-t0,p=age/life;
            // The half-length reaches len within 0.04. The tick is centred on (x,y) along (nx,ny),
            // tapers toward its ends, and is WHITE for the first 30% of life.
            float L=len*easeOut(Math.min(1,age/0.04f));
            for (int s=-Math.round(L);s<=Math.round(L);s++)
                c.plot(x+nx*s, y+ny*s, p<0.3f?WHITE:col, (1-p)*(1-Math.abs(s)/(L+1)));
        }
    }
    public static class Shard extends P {
        final int[] r; final float ph;
        public Shard(float t0,float x,float y,int[] r,float ph){ super(t0,0.6f,x,y); this.r=r;this.ph=ph;}
        public void draw(PixelCanvas c,float t){
            float age=t-t0,p=age/life;
            // Falls 9 units per time unit with a sideways drift set by ph. It twinkles to r[0] on
            // every third 1/20 time step, and an extra r[2] pixel is added when ph > 0.5.
            float px=x+(float)Math.sin(ph*5)*2*age, py=y+9*age;
            boolean tw=(int)((age+ph)*20)%3==0;
            c.plot(px,py, tw?r[0]:r[1], 1-p);
            if (ph>0.5f) c.plot(px+1,py-1,r[2],(1-p)*0.7f);
        }
    }
    public static class MiniHeart extends P {
        final int[] r; final float ph;
        public MiniHeart(float t0,float x,float y,int[] r,float ph){ super(t0,0.55f,x,y); this.r=r;this.ph=ph;}
        public void draw(PixelCanvas c,float t){
            float age=t-t0,p=age/life;
            // Rises 20 units per time unit with a wobble phased by ph, and is hidden after 75% of
            // life.
            if (p<0.75f) heartMap(c,MINI,x+(float)Math.sin(age*12+ph*9)*1.2f, y-20*age, r,false,(1-p)*0.85f);
        }
    }
    public static class Ember extends P {
        final int[] r; final float ph;
        public Ember(float t0,float x,float y,int[] r,float ph){ super(t0,0.5f,x,y); this.r=r;this.ph=ph;}
        public void draw(PixelCanvas c,float t){
            float age=t-t0,p=age/life;
            // Steps through r[0..3] at 25%, 50% and 80% of life. Alpha only falls to 0.4.
            int col = p<0.25f?r[0]:p<0.5f?r[1]:p<0.8f?r[2]:r[3];
            c.plot(x+(float)Math.sin(age*25+ph*7)*1.2f, y-18*age, col, 1-p*0.6f);
        }
    }
    public static class Petal extends P {
        final int[] r; final float ph;
        public Petal(float t0,float x,float y,int[] r,float ph){ super(t0,0.8f,x,y); this.r=r;this.ph=ph;}
        public void draw(PixelCanvas c,float t){
            float age=t-t0,p=age/life;
            // Drifts left 6 and down 14 units per time unit with a sway of 3. The flip alternates
            // every 1/12 time step so the petal seems to tumble, and it is hidden after 85% of
            // life.
            if (p<0.85f) petal(c, x+(float)Math.sin(age*9+ph*6)*3 - 6*age, y+14*age, r, 1-p, ((int)(age*12+ph*4))%2==0);
        }
    }

}
