/*
 * Builds the pact window's blueprint-paper backdrop and its circuit diagram from ColorBlock and
 * GradientBlock pieces, adding each to one of the window's groups. drawBlueprintFrame clears and
 * rebuilds bgGroup and fgMaskGroup on every call, while the trace, plate and arrow helpers only
 * append to circuitGroup and never clear it. The jump traces read slot geometry from the window,
 * and the landscape one also advances its maxBottomY and topJumpCornerY, so the order of those
 * calls decides where each rail lands. The colour helpers turn a tier, a mutation type or a
 * diagonal position into opaque ARGB values for the drawers.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Group;

/**
 * Holds only static drawing and colour helpers; the private constructor keeps it from being
 * instantiated.
 */
public final class DanmakuBlueprintRenderer {

    private DanmakuBlueprintRenderer() {}

    /**
     * A group that is null or already destroyed is skipped on its own, so either layer can be
     * rebuilt without the other. Children are added back to front, so each later block is drawn
     * over the earlier ones.
     */
    public static void drawBlueprintFrame(WndDanmakuPact wnd, int winW, int winH, int headerBottom, int footerH) {
        if (wnd.bgGroup != null && !wnd.bgGroup.isDestroyed()) {
            // Destroying and then clearing the children means repeated calls, such as after a
            // resize, replace the old blocks instead of stacking new copies on top.
            wnd.bgGroup.destroyChildren();
            wnd.bgGroup.clear();
            ColorBlock outerBezel = new ColorBlock(winW, winH, 0xFFCFD6DC);
            outerBezel.x = 0; outerBezel.y = 0; wnd.bgGroup.add(outerBezel);
            ColorBlock blueprintPaper = new ColorBlock(winW - 2, winH - 2, 0xFFF4F6F9);
            blueprintPaper.x = 1; blueprintPaper.y = 1; wnd.bgGroup.add(blueprintPaper);
            // Grid lines sit every 12 px from 6 while below winW - 4; for winW = 176 that gives 14
            // vertical lines, at 6, 18, … 162.
            for (int gx = 6; gx < winW - 4; gx += 12) { ColorBlock vGrid = new ColorBlock(1, winH - 6, 0xFFE2E7ED); vGrid.x = gx; vGrid.y = 3; wnd.bgGroup.add(vGrid); }
            for (int gy = 6; gy < winH - 4; gy += 12) { ColorBlock hGrid = new ColorBlock(winW - 6, 1, 0xFFE2E7ED); hGrid.x = 3; hGrid.y = gy; wnd.bgGroup.add(hGrid); }
        }
        if (wnd.fgMaskGroup != null && !wnd.fgMaskGroup.isDestroyed()) {
            wnd.fgMaskGroup.destroyChildren();
            wnd.fgMaskGroup.clear();
            // Repaints the header band, from y = 1 down to headerBottom, with the same paper
            // colour and grid as bgGroup, so it covers whatever lies beneath this group while
            // still matching the backdrop.
            ColorBlock topMask = new ColorBlock(winW - 2, headerBottom - 1, 0xFFF4F6F9);
            topMask.x = 1; topMask.y = 1; wnd.fgMaskGroup.add(topMask);
            for (int gx = 6; gx < winW - 4; gx += 12) { ColorBlock vGrid = new ColorBlock(1, headerBottom - 4, 0xFFE2E7ED); vGrid.x = gx; vGrid.y = 3; wnd.fgMaskGroup.add(vGrid); }
            // The gy < headerBottom - 2 bound stops a horizontal grid line from being drawn on the
            // header's bottom edge.
            for (int gy = 6; gy < headerBottom - 2; gy += 12) { ColorBlock hGrid = new ColorBlock(winW - 6, 1, 0xFFE2E7ED); hGrid.x = 3; hGrid.y = gy; wnd.fgMaskGroup.add(hGrid); }
            ColorBlock topBezel = new ColorBlock(winW, 1, 0xFFCFD6DC); topBezel.x = 0; topBezel.y = 0; wnd.fgMaskGroup.add(topBezel);
            ColorBlock innerFrameT = new ColorBlock(winW - 8, 1, 0xFF8FA3B0); innerFrameT.x = 4; innerFrameT.y = 4; wnd.fgMaskGroup.add(innerFrameT);
            int footerY = winH - footerH;
            // The footer band is plain paper with no grid, and it reaches the bottom row, which
            // the bottom bezel added next then paints over.
            ColorBlock bottomMask = new ColorBlock(winW - 2, footerH, 0xFFF4F6F9); bottomMask.x = 1; bottomMask.y = footerY; wnd.fgMaskGroup.add(bottomMask);
            ColorBlock bottomBezel = new ColorBlock(winW, 1, 0xFFCFD6DC); bottomBezel.x = 0; bottomBezel.y = winH - 1; wnd.fgMaskGroup.add(bottomBezel);
            ColorBlock innerFrameB = new ColorBlock(winW - 8, 1, 0xFF8FA3B0); innerFrameB.x = 4; innerFrameB.y = winH - 5; wnd.fgMaskGroup.add(innerFrameB);
            ColorBlock leftBezel = new ColorBlock(1, winH, 0xFFCFD6DC); leftBezel.x = 0; leftBezel.y = 0; wnd.fgMaskGroup.add(leftBezel);
            ColorBlock rightBezel = new ColorBlock(1, winH, 0xFFCFD6DC); rightBezel.x = winW - 1; rightBezel.y = 0; wnd.fgMaskGroup.add(rightBezel);
            ColorBlock innerFrameL = new ColorBlock(1, winH - 8, 0xFF8FA3B0); innerFrameL.x = 4; innerFrameL.y = 4; wnd.fgMaskGroup.add(innerFrameL);
            ColorBlock innerFrameR = new ColorBlock(1, winH - 8, 0xFF8FA3B0); innerFrameR.x = winW - 5; innerFrameR.y = 4; wnd.fgMaskGroup.add(innerFrameR);
            // The pins go 5 px in from each corner, with winW - 9 and winH - 9 leaving room for
            // the 4 px pin and its 5 px shadow row inside the inner frame.
            drawBrassPin(wnd.fgMaskGroup, 5, 5);
            drawBrassPin(wnd.fgMaskGroup, winW - 9, 5);
            drawBrassPin(wnd.fgMaskGroup, 5, winH - 9);
            drawBrassPin(wnd.fgMaskGroup, winW - 9, winH - 9);
        }
    }

    /**
     * Shadow first, then the pin body, then the highlight, so the 2x2 highlight sits on top of the
     * 4x4 gold square and the 5x1 shadow shows only along the row below it.
     */
    public static void drawBrassPin(Group parent, float px, float py) {
        ColorBlock shadow = new ColorBlock(5, 1, 0xFFCFD8DC); shadow.x = px; shadow.y = py + 4; parent.add(shadow);
        ColorBlock pin = new ColorBlock(4, 4, 0xFFD4AF37); pin.x = px; pin.y = py; parent.add(pin);
        ColorBlock shine = new ColorBlock(2, 2, 0xFFFFF9C4); shine.x = px + 1; shine.y = py + 1; parent.add(shine);
    }

    /**
     * Tiers 0 to 3 have their own colours; any other value, negative ones included, falls to the
     * default.
     */
    public static int getTierStrokeColor(int tier) {
        switch (tier) {
            case 0: return 0xFF1A365D;
            case 1: return 0xFFC62828;
            case 2: return 0xFF2E7D32;
            case 3: return 0xFF6A1B9A;
            default: return 0xFFD84315;
        }
    }

    /**
     * Lighter companion to getTierStrokeColor, used for the last column or row of a jump-trace
     * arrowhead; it uses the same tier ranges and default.
     */
    public static int getTierSoftColor(int tier) {
        switch (tier) {
            case 0: return 0xFF2B6CB0;
            case 1: return 0xFFE57373;
            case 2: return 0xFF81C784;
            case 3: return 0xFFBA68C8;
            default: return 0xFFFFB74D;
        }
    }

    /**
     * The bottom edge is added last in its own colour, so it overwrites the bottom pixel of the
     * left and right borders. Each piece is snapped with PixelScene.align before being added.
     */
    public static void drawSmallSocketPlate(WndDanmakuPact wnd, float x, float y, int sz, int bgColor, int borderColor, int btmColor) {
        ColorBlock plate = new ColorBlock(sz, sz, bgColor); plate.x = x; plate.y = y; PixelScene.align(plate); wnd.circuitGroup.add(plate);
        ColorBlock top = new ColorBlock(sz, 1, borderColor); top.x = x; top.y = y; PixelScene.align(top); wnd.circuitGroup.add(top);
        ColorBlock left = new ColorBlock(1, sz, borderColor); left.x = x; left.y = y; PixelScene.align(left); wnd.circuitGroup.add(left);
        ColorBlock right = new ColorBlock(1, sz, borderColor); right.x = x + sz - 1; right.y = y; PixelScene.align(right); wnd.circuitGroup.add(right);
        ColorBlock btm = new ColorBlock(sz, 1, btmColor); btm.x = x; btm.y = y + sz - 1; PixelScene.align(btm); wnd.circuitGroup.add(btm);
    }

    /**
     * Draws a dashed three-leg path: across at startY to a vertical bus, along the bus to the
     * target slot's centre, then left toward a left-pointing arrowhead at the slot. A target index
     * outside maxSlots or slotCenterY draws nothing.
     */
    public static void drawPortraitJumpTrace(WndDanmakuPact wnd, float startX, float startY, int targetSlot, int tier) {
        if (targetSlot < 0 || targetSlot >= wnd.buff.maxSlots || targetSlot >= wnd.slotCenterY.length) return;
        float tY = wnd.slotCenterY[targetSlot];
        // The window width is worked out again here, not passed in, and only bounds the bus
        // position.
        int winW = Math.min(176, PixelScene.uiCamera.width - 6);
        // The bus shifts 5 px right per tier so different tiers do not overlap; tier 2 gives 114,
        // then it is capped at winW - 12 and raised to at least 102, and the raise wins if the cap
        // falls below 102.
        float busX = Math.max(102, Math.min(winW - 12, 104 + tier * 5));
        float minY = Math.min(startY, tY), maxY = Math.max(startY, tY);
        int inkStroke = getTierStrokeColor(tier);
        int inkSoft = getTierSoftColor(tier);
        // Dashes are step - 1 long with a 1 px gap, so tier 0 gives 3-on-1-off and other tiers
        // 2-on-1-off.
        int step = (tier == 0) ? 4 : 3;
        float minX = Math.min(startX, busX), maxX = Math.max(startX, busX);
        // The last dash is cut to maxX - x + 1 so it ends on maxX; with minX = 40, maxX = 50 and
        // step 3, dashes start at 40, 43, 46 and 49, and the last covers 49 to 50.
        for (float x = minX; x <= maxX; x += step) { float len = Math.min(step - 1, maxX - x + 1); ColorBlock ink = new ColorBlock(len, 1, inkStroke); ink.x = x; ink.y = startY; PixelScene.align(ink); wnd.circuitGroup.add(ink); }
        for (float y = minY; y <= maxY; y += step) { float len = Math.min(step - 1, maxY - y + 1); ColorBlock ink = new ColorBlock(1, len, inkStroke); ink.x = busX; ink.y = y; PixelScene.align(ink); wnd.circuitGroup.add(ink); }
        // The slot's right edge is fixed at x = 31 whatever the target slot; the arrow tip goes
        // there and the incoming leg starts 4 px to the right at 35.
        float tSlotRightEdge = 31; 
        float minInX = Math.min(tSlotRightEdge + 4, busX), maxInX = Math.max(tSlotRightEdge + 4, busX);
        for (float x = minInX; x <= maxInX; x += step) { float len = Math.min(step - 1, maxInX - x + 1); ColorBlock ink = new ColorBlock(len, 1, inkStroke); ink.x = x; ink.y = tY; PixelScene.align(ink); wnd.circuitGroup.add(ink); }
        // The four columns grow 1, 3, 5 px tall and then 3 px in the soft colour, forming a
        // triangle whose tip points left at x = 31.
        ColorBlock p1 = new ColorBlock(1, 1, inkStroke); p1.x = tSlotRightEdge; p1.y = tY; PixelScene.align(p1); wnd.circuitGroup.add(p1);
        ColorBlock p2 = new ColorBlock(1, 3, inkStroke); p2.x = tSlotRightEdge + 1; p2.y = tY - 1; PixelScene.align(p2); wnd.circuitGroup.add(p2);
        ColorBlock p3 = new ColorBlock(1, 5, inkStroke); p3.x = tSlotRightEdge + 2; p3.y = tY - 2; PixelScene.align(p3); wnd.circuitGroup.add(p3);
        ColorBlock p4 = new ColorBlock(1, 3, inkSoft); p4.x = tSlotRightEdge + 3; p4.y = tY - 1; PixelScene.align(p4); wnd.circuitGroup.add(p4);
    }

    /**
     * Like drawPortraitJumpTrace without the bus: the vertical leg runs at startX itself, then a
     * leg along tY runs from startX to x = 35, ending in the same arrowhead.
     */
    public static void drawPortraitDirectDownJumpTrace(WndDanmakuPact wnd, float startX, float startY, int targetSlot, int tier) {
        if (targetSlot < 0 || targetSlot >= wnd.buff.maxSlots || targetSlot >= wnd.slotCenterY.length) return;
        float tY = wnd.slotCenterY[targetSlot];
        int inkStroke = getTierStrokeColor(tier);
        int inkSoft = getTierSoftColor(tier);
        int step = (tier == 0) ? 4 : 3;
        float minY = Math.min(startY, tY), maxY = Math.max(startY, tY);
        for (float y = minY; y <= maxY; y += step) { float len = Math.min(step - 1, maxY - y + 1); ColorBlock ink = new ColorBlock(1, len, inkStroke); ink.x = startX; ink.y = y; PixelScene.align(ink); wnd.circuitGroup.add(ink); }
        float tSlotRightEdge = 31;
        float minInX = Math.min(tSlotRightEdge + 4, startX), maxInX = Math.max(tSlotRightEdge + 4, startX);
        for (float x = minInX; x <= maxInX; x += step) { float len = Math.min(step - 1, maxInX - x + 1); ColorBlock ink = new ColorBlock(len, 1, inkStroke); ink.x = x; ink.y = tY; PixelScene.align(ink); wnd.circuitGroup.add(ink); }
        ColorBlock p1 = new ColorBlock(1, 1, inkStroke); p1.x = tSlotRightEdge; p1.y = tY; PixelScene.align(p1); wnd.circuitGroup.add(p1);
        ColorBlock p2 = new ColorBlock(1, 3, inkStroke); p2.x = tSlotRightEdge + 1; p2.y = tY - 1; PixelScene.align(p2); wnd.circuitGroup.add(p2);
        ColorBlock p3 = new ColorBlock(1, 5, inkStroke); p3.x = tSlotRightEdge + 2; p3.y = tY - 2; PixelScene.align(p3); wnd.circuitGroup.add(p3);
        ColorBlock p4 = new ColorBlock(1, 3, inkSoft); p4.x = tSlotRightEdge + 3; p4.y = tY - 1; PixelScene.align(p4); wnd.circuitGroup.add(p4);
    }

    /**
     * Draws a dashed vertical detour at downX from fromY to toY, then hands off to
     * drawPortraitJumpTrace starting at (downX, toY). This method does no slot check of its own,
     * so the detour is drawn even when the later call rejects targetSlot.
     */
    public static void drawPortraitBypassJumpTrace(WndDanmakuPact wnd, float downX, float fromY, float toY, int targetSlot, int tier) {
        int inkStroke = getTierStrokeColor(tier);
        int step = (tier == 0) ? 4 : 3;
        float minY = Math.min(fromY, toY), maxY = Math.max(fromY, toY);
        for (float y = minY; y <= maxY; y += step) { float len = Math.min(step - 1, maxY - y + 1); ColorBlock ink = new ColorBlock(1, len, inkStroke); ink.x = downX; ink.y = y; PixelScene.align(ink); wnd.circuitGroup.add(ink); }
        drawPortraitJumpTrace(wnd, downX, toY, targetSlot, tier);
    }

    /**
     * Routes a jump below the slots: down from the start to a horizontal rail, along it to the
     * target column, then up to an upward arrow under the slot.
     */
    public static void drawLandscapeJumpTrace(WndDanmakuPact wnd, float startX, float startY, int targetSlot, int tier) {
        if (targetSlot < 0 || targetSlot >= wnd.buff.maxSlots || targetSlot >= wnd.slotBulletX.length) return;
        // The target column is 16 px right of the slot's bullet x.
        float targetX = wnd.slotBulletX[targetSlot] + 16;
        // The rail goes 4 px below the lowest drawn content or at the next free rail row,
        // whichever is lower. Writing both fields back spaces out later rails; with maxBottomY =
        // 100 and topJumpCornerY = 0, the first rail is at 104 and leaves the values 120 and 110,
        // so the next rail goes at 124.
        float railY = Math.max(wnd.maxBottomY + 4, wnd.topJumpCornerY);
        wnd.topJumpCornerY = railY + 6;
        if (railY + 16 > wnd.maxBottomY) wnd.maxBottomY = railY + 16;
        int inkStroke = getTierStrokeColor(tier);
        int inkSoft = getTierSoftColor(tier);
        int step = (tier == 0) ? 4 : 3;
        float minYD = Math.min(startY, railY), maxYD = Math.max(startY, railY);
        for (float y = minYD; y <= maxYD; y += step) { float len = Math.min(step - 1, maxYD - y + 1); ColorBlock ink = new ColorBlock(1, len, inkStroke); ink.x = startX; ink.y = y; PixelScene.align(ink); wnd.circuitGroup.add(ink); }
        float minX = Math.min(startX, targetX), maxX = Math.max(startX, targetX);
        for (float x = minX; x <= maxX; x += step) { float len = Math.min(step - 1, maxX - x + 1); ColorBlock ink = new ColorBlock(len, 1, inkStroke); ink.x = x; ink.y = railY; PixelScene.align(ink); wnd.circuitGroup.add(ink); }
        // Every slot's bottom is taken as the shared centerY plus 16, not from the target slot.
        float targetSlotBottom = wnd.centerY + 16; 
        // This leg only runs downward from 4 px under the slot; if the rail is higher than that,
        // no segment is drawn.
        for (float y = targetSlotBottom + 4; y <= railY; y += step) { float len = Math.min(step - 1, railY - y + 1); ColorBlock ink = new ColorBlock(1, len, inkStroke); ink.x = targetX; ink.y = y; PixelScene.align(ink); wnd.circuitGroup.add(ink); }
        // Rows 1, 3, 5 and then 3 px wide, centred on targetX, make an arrow whose tip points up
        // at the slot bottom.
        ColorBlock p1 = new ColorBlock(1, 1, inkStroke); p1.x = targetX; p1.y = targetSlotBottom; PixelScene.align(p1); wnd.circuitGroup.add(p1);
        ColorBlock p2 = new ColorBlock(3, 1, inkStroke); p2.x = targetX - 1; p2.y = targetSlotBottom + 1; PixelScene.align(p2); wnd.circuitGroup.add(p2);
        ColorBlock p3 = new ColorBlock(5, 1, inkStroke); p3.x = targetX - 2; p3.y = targetSlotBottom + 2; PixelScene.align(p3); wnd.circuitGroup.add(p3);
        ColorBlock p4 = new ColorBlock(3, 1, inkSoft); p4.x = targetX - 1; p4.y = targetSlotBottom + 3; PixelScene.align(p4); wnd.circuitGroup.add(p4);
    }

    /**
     * The static gradient, with zero time offset.
     */
    public static int getGradientColor(float x, float y) {
        return getGradientColorForTime(x, y, 0f);
    }

    /**
     * Maps the diagonal x + y, shifted back by time, onto one 220-unit cycle between 80 and 300,
     * so colour bands run along diagonals and move as time grows.
     */
    public static int getGradientColorForTime(float x, float y, float time) {
        float d = x + y - time;
        float minD = 80;
        float maxD = 300;
        float range = maxD - minD;
        // Java's % keeps the sign of d - minD, so values below 80 come out negative and are
        // shifted up by range; d = 0 gives -80, which becomes 140, so t = 140 / 220.
        float t = (d - minD) % range;
        if (t < 0) t += range;
        t = t / range;
        
        int r, g, b;
        // The first half of the cycle blends blue into cyan and the second half cyan into dark
        // cyan. For x = 60, y = 75, time 0: d = 135, t = 0.25, factor = 0.5, so g = 166 (truncated
        // from 166.5) and b = 223.
        if (t < 0.5f) {
            float factor = t * 2f;
            
            // 蓝(0091EA) -> 青(00BCD4)
            r = 0;
            g = (int)(145 * (1 - factor) + 188 * factor);
            b = (int)(234 * (1 - factor) + 212 * factor);
        } else {
            float factor = (t - 0.5f) * 2f;
            
            // 青(00BCD4) -> 深青(00838F)
            r = 0;
            g = (int)(188 * (1 - factor) + 131 * factor);
            b = (int)(212 * (1 - factor) + 143 * factor);
        }
        
        // Red is always zero here; alpha is forced fully opaque.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Moves each channel 40% of the way toward 255 and ignores the input's alpha; 0x0091EA becomes
     * r = 102, g = 189, b = 242.
     */
    public static int getLightenedColor(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        float factor = 0.4f; // 40% 提亮
        r = (int)(r + (255 - r) * factor);
        g = (int)(g + (255 - g) * factor);
        b = (int)(b + (255 - b) * factor);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Active traces are built one pixel column at a time, with a half-alpha 3 px tall glow centred
     * on y and a 1 px core at 0.9 alpha, so a length of 100 adds 200 blocks. The loop runs while i
     * < w, so a fractional w such as 2.5 gives three columns. Inactive traces are a single flat
     * grey bar.
     */
    public static void drawHorizontalTrace(WndDanmakuPact wnd, float x, float y, float w, boolean active, boolean isDynamic) {
        if (active) {
            for (int i = 0; i < w; i++) {
                float px = x + i;
                // Dynamic traces sample the gradient at each pixel, and the core uses the
                // lightened colour of its own glow; static traces use fixed gold colours.
                int color = isDynamic ? getGradientColor(px, y) : 0xFFDDAA00;
                GradientBlock glow = new GradientBlock(1, 3, px, y, false, isDynamic, color);
                glow.x = px; glow.y = y - 1; glow.am = 0.5f; PixelScene.align(glow); wnd.circuitGroup.add(glow);
                int coreColor = isDynamic ? getLightenedColor(color) : 0xFFFFEE77;
                GradientBlock core = new GradientBlock(1, 1, px, y, true, isDynamic, coreColor);
                core.x = px; core.y = y; core.am = 0.9f; PixelScene.align(core); wnd.circuitGroup.add(core);
            }
        } else {
            ColorBlock inactive = new ColorBlock(w, 1, 0xFFB0BEC5);
            inactive.x = x; inactive.y = y; PixelScene.align(inactive); wnd.circuitGroup.add(inactive);
        }
    }

    /**
     * Vertical mirror of drawHorizontalTrace: one 3 px wide glow row and a 1 px core per pixel
     * row, or one grey bar when inactive.
     */
    public static void drawVerticalTrace(WndDanmakuPact wnd, float x, float y, float h, boolean active, boolean isDynamic) {
        if (active) {
            for (int i = 0; i < h; i++) {
                float py = y + i;
                int color = isDynamic ? getGradientColor(x, py) : 0xFFDDAA00;
                GradientBlock glow = new GradientBlock(3, 1, x, py, false, isDynamic, color);
                glow.x = x - 1; glow.y = py; glow.am = 0.5f; PixelScene.align(glow); wnd.circuitGroup.add(glow);
                int coreColor = isDynamic ? getLightenedColor(color) : 0xFFFFEE77;
                GradientBlock core = new GradientBlock(1, 1, x, py, true, isDynamic, coreColor);
                core.x = x; core.y = py; core.am = 0.9f; PixelScene.align(core); wnd.circuitGroup.add(core);
            }
        } else {
            ColorBlock inactive = new ColorBlock(1, h, 0xFFB0BEC5);
            inactive.x = x; inactive.y = y; PixelScene.align(inactive); wnd.circuitGroup.add(inactive);
        }
    }

    /**
     * Draws a right-pointing arrowhead whose tip is at endX - 1 and centred on centerY. Active:
     * glow columns 5, 5, 3 and 1 px tall from endX - 4, with a smaller core on top. Inactive: only
     * the core shape, in grey.
     */
    public static void drawArrowhead(WndDanmakuPact wnd, float endX, float centerY, boolean active, boolean isDynamic) {
        if (active) {
            // The colour is sampled once at (endX, centerY) and used for every piece, even though
            // each block gets its own x.
            int color = isDynamic ? getGradientColor(endX, centerY) : 0xFFDDAA00;
            int coreColor = isDynamic ? getLightenedColor(color) : 0xFFFFEE77;
            
            GradientBlock g1 = new GradientBlock(1, 5, endX - 4, centerY, false, isDynamic, color); g1.x = endX - 4; g1.y = centerY - 2; g1.am = 0.5f; PixelScene.align(g1); wnd.circuitGroup.add(g1);
            GradientBlock g2 = new GradientBlock(1, 5, endX - 3, centerY, false, isDynamic, color); g2.x = endX - 3; g2.y = centerY - 2; g2.am = 0.5f; PixelScene.align(g2); wnd.circuitGroup.add(g2);
            GradientBlock g3 = new GradientBlock(1, 3, endX - 2, centerY, false, isDynamic, color); g3.x = endX - 2; g3.y = centerY - 1; g3.am = 0.5f; PixelScene.align(g3); wnd.circuitGroup.add(g3);
            GradientBlock g4 = new GradientBlock(1, 1, endX - 1, centerY, false, isDynamic, color); g4.x = endX - 1; g4.y = centerY; g4.am = 0.5f; PixelScene.align(g4); wnd.circuitGroup.add(g4);
            
            GradientBlock c1 = new GradientBlock(1, 3, endX - 3, centerY, true, isDynamic, coreColor); c1.x = endX - 3; c1.y = centerY - 1; c1.am = 0.9f; PixelScene.align(c1); wnd.circuitGroup.add(c1);
            GradientBlock c2 = new GradientBlock(1, 1, endX - 2, centerY, true, isDynamic, coreColor); c2.x = endX - 2; c2.y = centerY; c2.am = 0.9f; PixelScene.align(c2); wnd.circuitGroup.add(c2);
        } else {
            ColorBlock c1 = new ColorBlock(1, 3, 0xFFB0BEC5); c1.x = endX - 3; c1.y = centerY - 1; PixelScene.align(c1); wnd.circuitGroup.add(c1);
            ColorBlock c2 = new ColorBlock(1, 1, 0xFFB0BEC5); c2.x = endX - 2; c2.y = centerY; PixelScene.align(c2); wnd.circuitGroup.add(c2);
        }
    }

    /**
     * The null check has to come before the switch, because switching on a null enum throws a
     * NullPointerException. Null and NONE share the teal default, and any constant not listed gets
     * the PIERCING colour.
     */
    public static int getMutationBadgeBg(DanmakuPactBuff.MutationType m) {
        if (m == null || m == DanmakuPactBuff.MutationType.NONE) return 0xFFE0F2F1;
        switch (m) {
            case OVERCLOCK:    return 0xFFFFEBEE;
            case PIERCING:     return 0xFFE0F7FA;
            case ECHO:         return 0xFFF3E5F5;
            case CHAOS:        return 0xFFFCE4EC;
            case ACCELERATION: return 0xFFFFFDE7;
            case IMPACT:       return 0xFFFFF3E0;
            case ELEMENTAL:    return 0xFFE8F5E9;
            case HOMING:       return 0xFFF1F8E9;
            default:           return 0xFFE0F7FA;
        }
    }

    /**
     * Border colour matching getMutationBadgeBg, with the same null, NONE and default handling.
     */
    public static int getMutationBadgeBorder(DanmakuPactBuff.MutationType m) {
        if (m == null || m == DanmakuPactBuff.MutationType.NONE) return 0xFF80CBC4;
        switch (m) {
            case OVERCLOCK:    return 0xFFEF5350;
            case PIERCING:     return 0xFF26C6DA;
            case ECHO:         return 0xFFAB47BC;
            case CHAOS:        return 0xFFEC407A;
            case ACCELERATION: return 0xFFFFD54F;
            case IMPACT:       return 0xFFFFA726;
            case ELEMENTAL:    return 0xFF66BB6A;
            case HOMING:       return 0xFF9CCC65;
            default:           return 0xFF26C6DA;
        }
    }

    /**
     * Text colour for the badge, with the same fallbacks as the background and border helpers.
     */
    public static int getMutationBadgeText(DanmakuPactBuff.MutationType m) {
        if (m == null || m == DanmakuPactBuff.MutationType.NONE) return 0xFF00695C;
        switch (m) {
            case OVERCLOCK:    return 0xFFC62828;
            case PIERCING:     return 0xFF00838F;
            case ECHO:         return 0xFF6A1B9A;
            case CHAOS:        return 0xFFAD1457;
            case ACCELERATION: return 0xFFF57F17;
            case IMPACT:       return 0xFFE65100;
            case ELEMENTAL:    return 0xFF2E7D32;
            case HOMING:       return 0xFF558B2F;
            default:           return 0xFF00838F;
        }
    }
}
