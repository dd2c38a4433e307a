/*
 * Picks the hero panel's local colour set from the current UI theme number. current() reads the
 * theme id from SPDSettings, using 0 when Gdx.app is null. It takes the heading colour from
 * UITheme.current() and builds a new instance from one of eight fixed sets of packed colour ints.
 * The fields are final, so a palette does not change after it is built.
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ui.UITheme;

/**
 * 英雄面板局部配色，按当前 UI 主题编号选取。
 */
public final class PasteThemePalette {
    /**
     * headCol is the only colour not fixed per theme; every branch of current() passes the title
     * colour of UITheme.current().
     */
    final int headCol, busCol, traceCol, pinCol;
    final int plateBorderCol, plateBgCol, plateDivCol;
    // 面板内部文字/线色
    final int nameCol, srcCol, zebraBg, slotBorder, slotFill,
              socketBorder, socketBed, crossCol, glyphBay, ledOff;

    /**
     * All parameters are ints and are passed by position; pb, pg and pd fill plateBorderCol,
     * plateBgCol and plateDivCol. The values in each case below must follow this order, or colours
     * land on the wrong element.
     */
    private PasteThemePalette(int headCol, int busCol, int traceCol, int pinCol,
                              int pb, int pg, int pd,
                              int nameCol, int srcCol, int zebraBg,
                              int slotBorder, int slotFill, int socketBorder, int socketBed,
                              int crossCol, int glyphBay, int ledOff) {
        this.headCol=headCol; this.busCol=busCol; this.traceCol=traceCol; this.pinCol=pinCol;
        this.plateBorderCol=pb; this.plateBgCol=pg; this.plateDivCol=pd;
        this.nameCol=nameCol; this.srcCol=srcCol; this.zebraBg=zebraBg;
        this.slotBorder=slotBorder; this.slotFill=slotFill;
        this.socketBorder=socketBorder; this.socketBed=socketBed;
        this.crossCol=crossCol; this.glyphBay=glyphBay; this.ledOff=ledOff;
    }

    /**
     * Builds a new palette on each call instead of caching one, so the result follows the theme
     * setting as it is at that moment.
     */
    public static PasteThemePalette current() {
        // Gdx.app 为 null 时（无 GL 环境）退回默认主题（id=0）配色，避免读取设置出错。
        final int id = (Gdx.app == null) ? 0 : com.obletra.shatteredpixeldungeon.SPDSettings.uiTheme();
        // headCol 取当前 UITheme 的标题色
        final int head = UITheme.current().titleColor;
        // Ids 1 to 7 select their own sets; any other id falls to the default branch.
        switch (id) {
            case 1:
                // After head, the arguments follow constructor order: bus, trace, pin; plate
                // border, background, divider; name, source, zebra; slot border and fill; socket
                // border and bed; cross, glyph bay, LED off.
                return new PasteThemePalette(head,
                        -11902342, -14405054, -3565522,
                        -10582610, -14272177, -14931396,
                        12111076, 14477560, -14733244,
                        -14405054, -16117218,
                        -15326670, -16447470,
                        -14010035, -16315371, -15063500);
            case 2:
                return new PasteThemePalette(head,
                        -9745032, -11519908, -1532216,
                        -7576164, -870049744, -11717536,
                        14205148, 16115444, -2009783738,
                        -9745032, -15134686,
                        -11914666, -15726058,
                        -9745032, -15397602, -12703414);
            case 3:
                return new PasteThemePalette(head,
                        -11903862, -13089172, -7559454,
                        -9929035, -870899395, -13417618,
                        12109540, 15134458, -2010893736,
                        -11903862, -15722450,
                        -13878430, -16117728,
                        -11903862, -15920090, -14141862);
            case 4:
                return new PasteThemePalette(head,
                        -10858360, -12305046, -4675344,
                        -8556363, -870573256, -12765080,
                        13419752, 15657724, -2010437552,
                        -10858360, -15461590,
                        -13225894, -16053478,
                        -10858360, -15724764, -13686192);
            // Cases 5 to 7 use the same argument layout as the others; only the values differ.
            case 5:
                return new PasteThemePalette(head,
                        -2005231944, 1717073046, -861349640,
                        -1432698652, 1427250736, 1720232140,
                        12112620, 15266815, 1144410742,
                        -1434937154, 1712462892,
                        -1723176820, -2012540128,
                        -1721004364, 1712133668, -2010892208);
            case 6:
                return new PasteThemePalette(head,
                        -1718569768, 2003340466, -855638017,
                        -857936129, 1427514426, 1721286370,
                        12901620, 15792127, 1144938632,
                        -1147485978, 1712727612,
                        -1722254430, -2012342232,
                        -1434540854, 1712331564, -2010364832);
            case 7:
                return new PasteThemePalette(head,
                        -2004178720, 1718124216, -858213122,
                        -1194804998, 1427512890, 1722333420,
                        13161718, 15791359, 1144802432,
                        -1197950734, 1712725558,
                        -1721863508, -2012343256,
                        -1434677048, 1712330027, -2010631076);
            default: // 0 及未知编号:默认配色
                return new PasteThemePalette(head,
                        -11908534, -13224394, -6381922,
                        -9934744, -14935012, -13750738,
                        12632256, 15395562, -14277082,
                        -12040120, -15461356,
                        -13487566, -16053493,
                        -11776948, -15724528, -14408668);
        }
    }
}
