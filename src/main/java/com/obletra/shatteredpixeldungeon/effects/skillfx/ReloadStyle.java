package com.obletra.shatteredpixeldungeon.effects.skillfx;

/**
 * The per-weapon knobs for the shared reload animation. Start from a factory (magazine / cylinder /
 * shells / clip) and change the public fields as needed; every field has a working default.
 */
public class ReloadStyle implements Cloneable {

    /** Which shape of reload the scene animates. */
    public enum Kind { MAGAZINE, CYLINDER, SHELLS, CLIP }

    public Kind kind = Kind.MAGAZINE;

    // colors (0xRRGGBB)
    public int mag1 = 0x7C828C; // mag body - light
    public int mag2 = 0x4E525E; // mag body - mid
    public int mag3 = 0x282832; // mag body - dark
    public int case1 = 0xF0CC68;  // brass casing / loaded slot
    public int case2 = 0xB88638;
    public int tip = 0xFFECAA; // bullet tip
    public int shell1 = 0xC8382E; // shell hull
    public int shell2 = 0x781E1E;

    // toggles
    public boolean chargingHandle = true; // magazine: extra click after seating the mag
    public boolean pump = true;        // shells: rack the pump when done
    public boolean showBar = true;     // draw the readiness bar (cylinder sets false)

    // counts (the visual count is derived from old and new ammo; these cap/shape it)
    public int cylinder = 6;  // chambers shown in the cylinder
    public int maxInserts = 4;  // shell style: max shells inserted in a single reload
    public int clipRounds = 5;  // clip style: rounds shown in the clip

    // whether the hero sprite plays its operate animation
    public boolean heroOperate = true;

    /**
     * Every field is a primitive or an enum, so the clone shares no state. The catch never runs
     * because the class implements Cloneable.
     */
    public ReloadStyle copy() { try { return (ReloadStyle)clone(); } catch (CloneNotSupportedException e) { return new ReloadStyle(); } }

    // ---- factories ----
    public static ReloadStyle magazine() { return new ReloadStyle(); }
    /**
     * drawCylinder never draws a bar; the lit chambers show the count.
     */
    public static ReloadStyle cylinder() { ReloadStyle s=new ReloadStyle(); s.kind=Kind.CYLINDER; s.showBar=false; return s; }
    public static ReloadStyle shells()    { ReloadStyle s=new ReloadStyle(); s.kind=Kind.SHELLS;    return s; }
    public static ReloadStyle clip() { ReloadStyle s=new ReloadStyle(); s.kind=Kind.CLIP; return s; }

    // ---- rendering hooks the Scene calls ----
    /** Total animation length in seconds for this style given the scene. */
    public float duration(ReloadFx.Scene s) {
        switch (kind) {
            case CYLINDER: return 1.00f;
            // The clip strip drops at 0.33 s and is gone at 1.05 s. The magazine and casings are
            // gone by 0.99 s, inside 1.00.
            case CLIP: return 1.06f;
            // The 0.4 s tail covers the pump and the bar fade-out. Four inserts give 0.96 s.
            case SHELLS: return s.shellsEnd()+0.40f;
            case MAGAZINE: default: return 1.00f;
        }
    }

    /** Draw the animation at scene-time t. Dispatches to the ReloadFx.Scene primitives. */
    public void render(ReloadFx.Scene s, com.obletra.shatteredpixeldungeon.effects.skillfx.PixelCanvas c, float t) {
        switch (kind) {
            case CYLINDER: s.drawCylinder(c,t); break;
            case CLIP: s.drawClip(c,t); break;
            case SHELLS: s.drawShells(c,t); break;
            case MAGAZINE: default: s.drawMagazine(c,t); break;
        }
    }

}
