package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ui.Component;

/**
 * Draws every value as a fraction of its width. Children are stacked in add order: background,
 * shield, HP, extra segment, and the DOT overlay drawn last on top.
 */
public class HealthBar extends Component {

    private static final int COLOR_BG		= 0xFFCC0000;
    private static final int COLOR_HP		= 0xFF00EE00;
    private static final int COLOR_SHLD     = 0xFF66CCFF;
    private static final int COLOR_EXTRA	= 0xFFE07812;
    private static final int COLOR_DOT      = 0x66000000;

    private static final int HEIGHT    = 2;
    protected ColorBlock Bg;
    protected ColorBlock Shld;
    protected ColorBlock Hp;
    protected ColorBlock Extra;
    protected ColorBlock Dot;

    private float health;
    private float shield;
    private float extra;

    // width of the base HP bar (HT) relative to the total bar; the extra segment starts after it
    private float baseMaxRatio = 1f;

    private float incomingDOT;

    @Override
    protected void createChildren() {

        Bg = new ColorBlock( 1, 1, COLOR_BG );
        add( Bg );

        Shld = new ColorBlock(1, 1, COLOR_SHLD);
        add(Shld);

        Hp = new ColorBlock( 1, 1, COLOR_HP );
        add( Hp );

        // segmento extra pintado a la derecha del HP base cuando extra > 0
        Extra = new ColorBlock( 1, 1, COLOR_EXTRA );
        Extra.visible = false;
        add( Extra );

        Dot = new ColorBlock(1, 1, COLOR_DOT);
        add(Dot);

        height = HEIGHT;
    }

    @Override
    protected void layout() {
        Dot.x = Shld.x = Hp.x = Bg.x = x;
        Dot.y = Shld.y = Hp.y = Bg.y = y;

        Bg.size( width, height );

        // quantise to whole screen pixels so adjacent segments abut with no gap
        float scale = width;
        if (camera() != null){
            scale *= camera().zoom;
        }
        // Example: width 16 at zoom 2 gives scale 32, so health 0.51 becomes ceil(16.32)/32, which
        // is 17 screen pixels. Shld takes the (HP + shield) fraction and lies under Hp, so only
        // the part beyond HP shows.
        Shld.size( width * (float)Math.ceil(shield * scale) / scale, height);
        Hp.size( width * (float)Math.ceil(health * scale) / scale, height );

        // segmento extra DESPUÉS de la base HP (baseMaxRatio = HT/total)
        if (extra > 0 && Extra != null){
            Extra.visible = true;
            // The extra segment starts where a full HT bar would end, not where the current HP
            // ends.
            float hpW = width * (float)Math.ceil(baseMaxRatio * scale) / scale;
            float off = hpW;
            Extra.x = x + off;
            Extra.y = y;
            Extra.size( width * (float)Math.ceil(extra * scale) / scale, height );
        } else if (Extra != null) {
            Extra.visible = false;
        }

        if (Dot != null){
            Dot.size( width * (float)Math.ceil(incomingDOT * scale) / scale, height );
            // farX is the right end of the filled bar, which is the shield end or, when shown, the
            // extra segment end.
            float farX = Shld.width();
            // DOT hasta el fin de la barra visible (base + extra a la derecha)
            if (extra > 0 && Extra != null && Extra.visible){
                farX = Math.max(farX, (Extra.x + Extra.width()) - x);
            }
            // The block was made 1x1, so scale.x is its drawn width. Clamping keeps the overlay
            // inside the fill, and right-aligning it at farX makes it cover the last part of the
            // bar.
            Dot.scale.x = Math.min(Dot.scale.x, farX);
            Dot.x = x + farX - Dot.width();
            Dot.visible = incomingDOT > 0 && Dot.scale.x > 0;
        }

    }

    public void level( float value ) {
        level( value, 0, 0);
    }

    public void level( float value, float shield ) {
        level( value, shield, 0);
    }

    public void level( float value, float shield, float DOT ) {
        // Without extra HP the base bar spans the whole width (ratio 1).
        level( value, shield, 0 , 1, DOT);
    }

    public void level( float value, float shield, float extra, float baseMaxRatio ) {
        level(value, shield, extra, baseMaxRatio, 0);
    }

    /**
     * All arguments are fractions of the full bar width. Layout runs immediately.
     */
    public void level( float value, float shield, float extra, float baseMaxRatio, float DOT ) {
        this.health = value;
        this.shield = shield;
        this.extra = extra;
        this.baseMaxRatio = baseMaxRatio;
        this.incomingDOT = DOT;
        layout();
    }

    public void level ( Char c ){
        float HP = c.HP;
        float shld = c.shielding();
        float extraHP = c.extraHP();
        float DOT = c.incomingDOT();

        // max includes extraHP so the extra segment renders beyond the base bar
        float max = Math.max(HP + shld + extraHP, c.HT + extraHP);

        if (extraHP > 0) {
            // base HP bar covers HT; the extra segment follows it
            float baseMaxRatio = c.HT / max;
            level( (HP) / max, (HP + shld) / max, extraHP / max, baseMaxRatio, DOT / max);
        } else {
            level( (HP) / max, (HP + shld) / max, 0, 1, DOT / max);
        }
    }
}
