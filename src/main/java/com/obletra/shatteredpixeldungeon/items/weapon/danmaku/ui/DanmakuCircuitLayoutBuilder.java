/*
 * Rebuilds the contents of a spell-circuit editor window from the state held on wnd.buff, using a
 * vertical arrangement or a horizontal one depending on the UI camera's shape. Each build empties
 * wnd.circuitGroup first. For every slot it then adds a socket with its card button, mutation glow
 * and number badge. Between each pair of neighbouring slots it adds a hook socket and an effector
 * socket, joined by traces whose active look depends on which cards are filled. Expanded condition
 * and container effectors are laid out by DanmakuNestedBlockBuilder, and jump effectors get a
 * target selector whose lines are queued and drawn last. The deepest y reached, wnd.maxBottomY,
 * then sets the content size, window size, header and scroll pane.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx.MutationVFX;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.ItemButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.NinePatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout builder for the danmaku blueprint circuit UI.
 *
 * <p>Jump traces are queued as {@code Runnable}s and drawn only after all
 * boxes/buttons that define their start and end coordinates are known.</p>
 */
public final class DanmakuCircuitLayoutBuilder {

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private DanmakuCircuitLayoutBuilder() {}

    /**
     * Picks landscape only when the UI camera is strictly wider than tall. A square camera, like a
     * tall one, gets the portrait column.
     */
    public static void buildCircuit(WndDanmakuPact wnd) {
        if (PixelScene.uiCamera.width > PixelScene.uiCamera.height)
            buildCircuitLandscape(wnd);
        else
            buildCircuitPortrait(wnd);
    }

    /**
     * Stacks the slots top to bottom in a column about 176 px wide. Each slot except the last is
     * followed by its hook/effector connector row. The running y cursor currentY decides where
     * everything goes, and nested blocks can push it further down.
     */
    public static void buildCircuitPortrait(WndDanmakuPact wnd) {
        // The method is also called from button callbacks that rebuild the layout. If there is no
        // live group to fill, it does nothing.
        if (wnd.circuitGroup == null || wnd.circuitGroup.isDestroyed()) return;
        // Runs before any drawing, so the preparedIndex compared against each slot below has
        // already passed the buff's own check.
        wnd.buff.validatePreparedIndex();

        
        // Every rebuild starts from an empty group. Without this step, blocks and buttons from the
        // previous build would stay underneath the new ones.
        wnd.circuitGroup.destroyChildren();
        wnd.circuitGroup.clear();
        
        
        // The buff's arrays slots, hooks and effectors are indexed by slot number. hooks and
        // effectors are read only for indices 0..max-2, because each links slot k to slot k+1.
        int max = wnd.buff.maxSlots;
        // Keeps a 3 px margin on each side of narrow screens. For example, a 150 px wide camera
        // gives winW = 144, and any camera 182 px or wider gives 176.
        int winW = Math.min(176, PixelScene.uiCamera.width - 6);
        
        int padL = 8;
        
        
        int bulletSz = 22;
        int smallSz = 16;
        
        
        // These are the fixed column x positions. The wire runs down the slot centre at 8 + 11 =
        // 19. The hook socket spans 36..52 and the effector socket spans 60..76, which leaves 3 px
        // before the expand or jump controls at 79.
        int bulletSlotX = padL;
        int wireX = padL + bulletSz / 2;
        int hookSlotX = 36;
        int effSlotX = 60;
        int expandBtnX = 79;
        
        // This is the y cursor for the next slot's top edge. It only grows, and it is also copied
        // into wnd.maxBottomY so the window can be sized afterwards.
        float currentY = 8;
        
        // These shared fields are reset on every build. slotCenterY gets one entry per slot and is
        // filled as the loop goes. slotBulletX is emptied because portrait uses a single x column.
        wnd.maxBottomY = currentY;
        wnd.topJumpCornerY = 0;
        wnd.slotCenterY = new float[max];
        wnd.slotBulletX = new int[0];

        // Jump lines need slotCenterY for slots that may not be placed yet, so they are collected
        // here and run after the slot loop. The list is also handed to the nested block builders
        // so their jump lines join the same pass.
        List<Runnable> deferredJumpTraces = new ArrayList<>();

        
        for (int k = 0; k < max; k++) {
            final int idx = k;
            final SpellCard card = wnd.buff.slots[idx];
            // Slots with no entry in mutatedSlots are treated as MutationType.NONE, so mut is
            // never null below.
            final DanmakuPactBuff.MutationType mut = wnd.buff.mutatedSlots.containsKey(idx) ? wnd.buff.mutatedSlots.get(idx) : DanmakuPactBuff.MutationType.NONE;
            
            // For example, with the first slot at y 8, the centre stored for jump lines is 8 + 11
            // = 19.
            float slotMidY = currentY + bulletSz / 2f;
            wnd.slotCenterY[k] = slotMidY;
            
            
            // The socket is a 22 px plate with a 1 px border on each edge and 2 px corner pads.
            // The blocks are added before the button so the button draws above them.
            ColorBlock socketPlate = new ColorBlock(bulletSz, bulletSz, 0xFFE8EDF2);
            socketPlate.x = bulletSlotX;
            socketPlate.y = currentY;
            wnd.circuitGroup.add(socketPlate);
            
            
            ColorBlock bdrT = new ColorBlock(bulletSz, 1, 0xFF90A4AE); bdrT.x = bulletSlotX; bdrT.y = currentY; wnd.circuitGroup.add(bdrT);
            ColorBlock bdrB = new ColorBlock(bulletSz, 1, 0xFF90A4AE); bdrB.x = bulletSlotX; bdrB.y = currentY + bulletSz - 1; wnd.circuitGroup.add(bdrB);
            ColorBlock bdrL = new ColorBlock(1, bulletSz, 0xFF90A4AE); bdrL.x = bulletSlotX; bdrL.y = currentY; wnd.circuitGroup.add(bdrL);
            ColorBlock bdrR = new ColorBlock(1, bulletSz, 0xFF90A4AE); bdrR.x = bulletSlotX + bulletSz - 1; bdrR.y = currentY; wnd.circuitGroup.add(bdrR);
            
            // 四角焊盘
            ColorBlock padTL = new ColorBlock(2, 2, 0xFFD4AF37); padTL.x = bulletSlotX; padTL.y = currentY; wnd.circuitGroup.add(padTL);
            ColorBlock padTR = new ColorBlock(2, 2, 0xFFD4AF37); padTR.x = bulletSlotX+bulletSz-2; padTR.y = currentY; wnd.circuitGroup.add(padTR);
            ColorBlock padBL = new ColorBlock(2, 2, 0xFFD4AF37); padBL.x = bulletSlotX; padBL.y = currentY+bulletSz-2; wnd.circuitGroup.add(padBL);
            ColorBlock padBR = new ColorBlock(2, 2, 0xFFD4AF37); padBR.x = bulletSlotX+bulletSz-2; padBR.y = currentY+bulletSz-2; wnd.circuitGroup.add(padBR);
            
            // Socket clicks are encoded as three codes per slot index: 3k for the slot card, 3k+1
            // for its hook and 3k+2 for its effector. For example, slot 2 sends 6, and its hook
            // and effector send 7 and 8.
            GlitchedItemButton btn = new GlitchedItemButton(mut, card) {
                @Override protected void onClick() { wnd.handleSocketClick(idx * 3); }
                @Override protected boolean onLongClick() { return wnd.handleSocketLongClick(card); }
                @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
            };
            // The button covers the plate exactly. PixelScene.align snaps it to whole pixels so it
            // lines up with the ColorBlocks.
            btn.setRect(bulletSlotX, currentY, bulletSz, bulletSz); 
            PixelScene.align(btn);
            
            MutationVFX mutGlow = null;
            if (mut != DanmakuPactBuff.MutationType.NONE) {
                // The glow is 2 px larger than the button in each dimension and is placed 1 px up
                // and left, so it frames the socket with a 1 px overhang on every side.
                float glowW = btn.width() + 2;
                float glowH = btn.height() + 2;
                // Acceleration uses two layers. The base layer is added now, underneath the
                // button. The second layer is kept in mutGlow and added after the button by the
                // check further down.
                if (mut == DanmakuPactBuff.MutationType.ACCELERATION) {
                    MutationVFX glowBase = MutationVFX.createAcceleration(glowW, glowH, false);
                    glowBase.setPos(btn.left() - 1, btn.top() - 1);
                    wnd.circuitGroup.add(glowBase); 
                    mutGlow = MutationVFX.createAcceleration(glowW, glowH, true);
                    mutGlow.setPos(btn.left() - 1, btn.top() - 1);
                } else { 
                    // For the types not listed in this condition, the glow is added here, before
                    // the button, so it draws behind the card. The listed types are held back and
                    // added above the button further down.
                    mutGlow = MutationVFX.create(mut, glowW, glowH, card);
                    mutGlow.setPos(btn.left() - 1, btn.top() - 1);
                    // 对“覆盖整张符卡”的变异（如过载，导致本该单独一个余晖但放不进去）不在此处加入，改为游离挂载
                    if (mut != DanmakuPactBuff.MutationType.OVERCLOCK &&
                        mut != DanmakuPactBuff.MutationType.IMPACT &&
                        mut != DanmakuPactBuff.MutationType.ECHO &&
                        mut != DanmakuPactBuff.MutationType.PIERCING && 
                        mut != DanmakuPactBuff.MutationType.HOMING &&
                        mut != DanmakuPactBuff.MutationType.ELEMENTAL &&
                        mut != DanmakuPactBuff.MutationType.CHAOS) {
                        wnd.circuitGroup.add(mutGlow);
                    }
                }
            }
            // The button keeps a reference to its glow, which is null for unmutated slots.
            btn.vfx = mutGlow; 
            wnd.circuitGroup.add(btn);
            
            // 垂直变异的余晖游离到卡片顶层渲染
            if (mutGlow != null && (mut == DanmakuPactBuff.MutationType.OVERCLOCK || 
                                    mut == DanmakuPactBuff.MutationType.IMPACT || 
                                    mut == DanmakuPactBuff.MutationType.ACCELERATION ||
                                    mut == DanmakuPactBuff.MutationType.ECHO || 
                                    mut == DanmakuPactBuff.MutationType.PIERCING || 
                                    mut == DanmakuPactBuff.MutationType.HOMING ||
                                    mut == DanmakuPactBuff.MutationType.ELEMENTAL ||
                                    mut == DanmakuPactBuff.MutationType.CHAOS)) {
                // For ACCELERATION and the seven types skipped earlier, the glow is added after
                // the button. Because the group draws children in the order added, it appears on
                // top of the card image. Each glow is added exactly once, either here or in the
                // earlier branch.
                wnd.circuitGroup.add(mutGlow);
            }
            
            // 已经准备的符卡增加四角边框提示
            if (idx == wnd.buff.preparedIndex) {
                // The prepared slot gets four L-shaped brackets, each 6 px long and 2 px thick,
                // placed 2 px outside the 22 px socket. For a socket at x 8, the top-left pieces
                // start at x 6, y currentY - 2.
                int bColor = 0xFF0091EA; // 鲜亮的青蓝色
                // 左上边框
                ColorBlock tlH = new ColorBlock(6, 2, bColor); tlH.x=bulletSlotX-2; tlH.y=currentY-2; wnd.circuitGroup.add(tlH);
                ColorBlock tlV = new ColorBlock(2, 6, bColor); tlV.x=bulletSlotX-2; tlV.y=currentY-2; wnd.circuitGroup.add(tlV);
                // 右上边框
                ColorBlock trH = new ColorBlock(6, 2, bColor); trH.x=bulletSlotX+bulletSz-4; trH.y=currentY-2; wnd.circuitGroup.add(trH);
                ColorBlock trV = new ColorBlock(2, 6, bColor); trV.x=bulletSlotX+bulletSz; trV.y=currentY-2; wnd.circuitGroup.add(trV);
                // 左下边框
                ColorBlock blH = new ColorBlock(6, 2, bColor); blH.x=bulletSlotX-2; blH.y=currentY+bulletSz; wnd.circuitGroup.add(blH);
                ColorBlock blV = new ColorBlock(2, 6, bColor); blV.x=bulletSlotX-2; blV.y=currentY+bulletSz-4; wnd.circuitGroup.add(blV);
                // 右下边框
                ColorBlock brH = new ColorBlock(6, 2, bColor); brH.x=bulletSlotX+bulletSz-4; brH.y=currentY+bulletSz; wnd.circuitGroup.add(brH);
                ColorBlock brV = new ColorBlock(2, 6, bColor); brV.x=bulletSlotX+bulletSz; brV.y=currentY+bulletSz-4; wnd.circuitGroup.add(brV);
            }

            // Empty slots show a placeholder sprite, so every socket has an item to draw. The
            // long-click handler still receives the null card.
            if (card != null) btn.item(card); else btn.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
            
            // 槽号与变异名称整合至标签，附带背景色彩
            String badgeStr = mut == DanmakuPactBuff.MutationType.NONE ? "#" + (idx + 1) : "#" + (idx + 1) + " " + mut.title();
            // This label is never added to the group. It is only used to measure how wide the
            // badge text renders at size 5.
            RenderedTextBlock tempLbl = WndDanmakuPact.renderCircuitText(5);
            tempLbl.text(badgeStr);
            // The width is the text width plus 4 px of padding, with a 12 px minimum. Short labels
            // such as "#1" still get a badge at least 12 px wide.
            int badgeW = Math.max(12, (int)tempLbl.width() + 4);
            int badgeH = 8;
            // The badge sits 2 px right of the socket at x 32, and its top is at slotMidY - 9,
            // which is currentY + 2. The 8 px tall badge therefore covers the upper half of the
            // socket's height. Clicking it does nothing.
            SlotBadgeButton badgeBtn = new SlotBadgeButton(badgeStr, DanmakuBlueprintRenderer.getMutationBadgeBg(mut), 
                                                 DanmakuBlueprintRenderer.getMutationBadgeBorder(mut), DanmakuBlueprintRenderer.getMutationBadgeText(mut)) {
                @Override protected void onClick() { }
            };
            // 将标签固定放在槽位的右方中部处 (即 #N 指示灯正右侧)
            badgeBtn.setRect(bulletSlotX + bulletSz + 2, slotMidY - 9, badgeW, badgeH);
            PixelScene.align(badgeBtn);
            wnd.circuitGroup.add(badgeBtn);
            
            // The cursor moves to just below the socket. The connector row, or the 8 px tail for
            // the last slot, is laid out from here.
            currentY += bulletSz;

            // 连接链：当前槽位的输出 -> 下一槽位的输入
            if (k < max - 1) {
                final int hidx = k;
                final SpellCard hookCard = wnd.buff.hooks[hidx];
                final SpellCard effCard = wnd.buff.effectors[hidx];
                
                // The trace segments light up in stages. The first leg is active when the slot
                // holds a card, and the leg past the hook is active when the hook is also filled.
                boolean slotActive = wnd.buff.slots[k] != null;
                boolean hookActive = slotActive && hookCard != null;
                // The link to the next slot counts only when both slots, the hook and the effector
                // are filled and effectorNeedsParameter(effCard, 0) holds. If any of these is
                // null, the traces are drawn in the unconnected style.
                boolean connectsToNext = slotActive && wnd.buff.slots[k+1] != null && hookCard != null && effCard != null && DanmakuPactBuff.effectorNeedsParameter(effCard, 0);

                // With nothing expanded, the row spans 24 px, from 2 px below the socket to 26 px
                // below it. The hook and effector are centred 12 px down. For a socket ending at y
                // 30, that gives top 32, mid 44 and bottom 56.
                float connectorTopY = currentY + 2;
                float connectorMidY = connectorTopY + 12;
                float connectorBotY = connectorTopY + 24;
                
                // 如果是单体条件的钩子，由于它内部渲染了一整个递归积木，需要推开下方的连线，且必须在条件内部的指向性子钩子（如果有的话）绘制完毕后再拉线
                if (effCard instanceof ConditionEffectorCard) {
                    ConditionEffectorCard cc = (ConditionEffectorCard)effCard;
                    if (cc.expanded) {
                        // An expanded condition is drawn below the effector, starting at its
                        // centre x (68) and at its bottom edge (connectorMidY + 8). The returned
                        // bottom y replaces connectorBotY, which lengthens the wire and pushes the
                        // next slot down.
                        connectorBotY = DanmakuNestedBlockBuilder.drawSubConditionBlockBelowPortrait(wnd, cc, effSlotX + smallSz/2f, connectorMidY + smallSz/2f, deferredJumpTraces);
                    }
                } else if (effCard instanceof ContainerEffectorCard) {
                    ContainerEffectorCard containerCard = (ContainerEffectorCard)effCard;
                    if (containerCard.expanded) {
                        connectorBotY = DanmakuNestedBlockBuilder.drawSubContainerBlockBelowPortrait(wnd, containerCard, effSlotX + smallSz/2f, connectorMidY + smallSz/2f, deferredJumpTraces);
                    }
                }
                
                // The main wire runs from the connector top to its possibly stretched bottom. The
                // height is truncated to whole pixels by the int cast.
                DanmakuBlueprintRenderer.drawVerticalTrace(wnd, wireX, connectorTopY, (int)(connectorBotY - connectorTopY), slotActive, connectsToNext);

                // 横向线 -> 槽位
                DanmakuBlueprintRenderer.drawHorizontalTrace(wnd, wireX, connectorMidY, hookSlotX - wireX, slotActive, connectsToNext);

                // 钓钩插槽
                DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, hookSlotX, connectorMidY - smallSz/2f, smallSz, 0xFFFFF8E1, 0xFFFFE082, 0xFFFFB74D); // 接线插口用特殊的淡黄纸色泽
                // The hook label is centred over the 16 px socket and raised 5 px above it.
                RenderedTextBlock hLbl = WndDanmakuPact.renderCircuitText(5); hLbl.hardlight(0xFFE65100); hLbl.text(DanmakuText.get("lbl_hook")); hLbl.setPos(hookSlotX + (smallSz - hLbl.width())/2f, connectorMidY - smallSz/2f - 5); PixelScene.align(hLbl); wnd.circuitGroup.add(hLbl);
                ItemButton btnHook = new ItemButton() {
                    // Hook clicks use code 3k+1 for the slot index this row belongs to.
                    @Override protected void onClick() { wnd.handleSocketClick(hidx*3+1); }
                    @Override protected boolean onLongClick() { return wnd.handleSocketLongClick(hookCard); }
                    @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
                };
                btnHook.setRect(hookSlotX, connectorMidY - smallSz/2f, smallSz, smallSz); PixelScene.align(btnHook); wnd.circuitGroup.add(btnHook);
                if (hookCard != null) btnHook.item(hookCard); else btnHook.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));

                // 线 -> 影响器
                DanmakuBlueprintRenderer.drawHorizontalTrace(wnd, hookSlotX + smallSz, connectorMidY, effSlotX - (hookSlotX + smallSz), hookActive, connectsToNext);
                // The arrowhead points into the effector socket's left edge at x 60. It uses the
                // same active and connected flags as the leg before it.
                DanmakuBlueprintRenderer.drawArrowhead(wnd, effSlotX, connectorMidY, hookActive, connectsToNext);

                // 影响器槽位
                DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, effSlotX, connectorMidY - smallSz/2f, smallSz, 0xFFE1F5FE, 0xFF81D4FA, 0xFF4FC3F7); // 淡蓝色标记效应组件
                RenderedTextBlock eLbl = WndDanmakuPact.renderCircuitText(5); eLbl.hardlight(0xFF0277BD); eLbl.text(DanmakuText.get("lbl_eff")); eLbl.setPos(effSlotX + (smallSz - eLbl.width())/2f, connectorMidY - smallSz/2f - 5); PixelScene.align(eLbl); wnd.circuitGroup.add(eLbl);
                ItemButton btnEff = new ItemButton() {
                    // Effector clicks use code 3k+2.
                    @Override protected void onClick() { wnd.handleSocketClick(hidx*3+2); }
                    @Override protected boolean onLongClick() { return wnd.handleSocketLongClick(effCard); }
                    @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
                };
                btnEff.setRect(effSlotX, connectorMidY - smallSz/2f, smallSz, smallSz); PixelScene.align(btnEff); wnd.circuitGroup.add(btnEff);
                if (effCard != null) btnEff.item(effCard); else btnEff.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));

                // 右侧展开/折叠按钮
                if (effCard instanceof ConditionEffectorCard) {
                    final ConditionEffectorCard c = (ConditionEffectorCard)effCard;
                    // The + / - button flips the card's own expanded flag and rebuilds the whole
                    // layout, so the nested block appears or disappears. The flag lives on the
                    // card object, not on this layout.
                    ArrowButton t = new ArrowButton(c.expanded ? "-" : "+", 7) { @Override protected void onClick() { c.expanded = !c.expanded; wnd.buildCircuit(); } };
                    t.setRect(expandBtnX, connectorMidY - 4, 8, 8); PixelScene.align(t); wnd.circuitGroup.add(t);
                } else if (effCard instanceof ContainerEffectorCard) {
                    final ContainerEffectorCard c = (ContainerEffectorCard)effCard;
                    ArrowButton t = new ArrowButton(c.expanded ? "-" : "+", 7) { @Override protected void onClick() { c.expanded = !c.expanded; wnd.buildCircuit(); } };
                    t.setRect(expandBtnX, connectorMidY - 4, 8, 8); PixelScene.align(t); wnd.circuitGroup.add(t);
                }

                // 跳转条件
                if (effCard instanceof JumpEffectorCard) {
                    final JumpEffectorCard jec = (JumpEffectorCard)effCard;
                    // The target cycles backwards with wrap-around, and the state is saved before
                    // the rebuild. With max = 5 and target 0, (0 + 5 - 1) % 5 = 4. Adding max
                    // first keeps the modulo operand from going negative.
                    ArrowButton jL = new ArrowButton("<", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot + max - 1) % max; wnd.saveState(); wnd.buildCircuit(); } };
                    jL.setRect(expandBtnX, connectorMidY - 4, 5, 8); PixelScene.align(jL); wnd.circuitGroup.add(jL);
                    RenderedTextBlock jTgt = WndDanmakuPact.renderCircuitText(5); jTgt.hardlight(0xFF1A365D); jTgt.text(String.valueOf(jec.targetSlot + 1)); jTgt.setPos(expandBtnX + 6, connectorMidY - 3); PixelScene.align(jTgt); wnd.circuitGroup.add(jTgt);
                    // The target cycles forwards. With max = 5, target 4 becomes (4 + 1) % 5 = 0.
                    ArrowButton jR = new ArrowButton(">", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot + 1) % max; wnd.saveState(); wnd.buildCircuit(); } };
                    jR.setRect(expandBtnX + 13, connectorMidY - 4, 5, 8); PixelScene.align(jR); wnd.circuitGroup.add(jR);
                    
                    // The jump line starts 1 px past the ">" button, which spans 92..97, at x 99
                    // on the effector's centre row.
                    final float jStartX = expandBtnX + 20;
                    final float jStartY = connectorMidY;
                    // The target is captured when this row is built. Changing it later goes
                    // through a rebuild, which queues a new runnable.
                    final int[] tRef = {jec.targetSlot};
                    deferredJumpTraces.add(new Runnable() {
                        @Override
                        public void run() {
                            // This runs after the slot loop, so slotCenterY is filled for every
                            // slot. A target outside the array gives 0.
                            float targetSlotY = (tRef[0] >= 0 && tRef[0] < wnd.slotCenterY.length) ? wnd.slotCenterY[tRef[0]] : 0f;
                            // A target centred above the start needs the routed trace. That
                            // includes an out-of-range target, because 0 is below any
                            // connectorMidY, which is always at least 14 px down. A target at or
                            // below the start gets the direct downward trace.
                            if (targetSlotY < jStartY) {
                                DanmakuBlueprintRenderer.drawPortraitJumpTrace(wnd, jStartX, jStartY, tRef[0], 0);
                            } else {
                                DanmakuBlueprintRenderer.drawPortraitDirectDownJumpTrace(wnd, jStartX, jStartY, tRef[0], 0);
                            }
                        }
                    });
                }

                // The next socket starts 4 px below the connector bottom. With nothing expanded,
                // each non-final slot takes 22 + 2 + 24 + 4 = 52 px, so slot 1 starts at y 60 when
                // slot 0 starts at y 8.
                currentY = connectorBotY + 4;
            } else {
                // The last slot has no connector and only leaves an 8 px gap.
                currentY += 8;
            }
            
            // This keeps the deepest cursor position. Nested blocks do not write here directly,
            // because their depth reaches this value through connectorBotY.
            if (currentY > wnd.maxBottomY) wnd.maxBottomY = currentY;
        }

        // At this point every slot centre is known. The lines are drawn after all sockets, so they
        // appear above them.
        for (Runnable r : deferredJumpTraces) r.run();

        wnd.maxBottomY += 4;
        
        // 符卡本按钮 (居左即可)
        JournalBookButton btnDeck = new JournalBookButton();
        // The deck button is placed at the left margin, 4 px below the deepest content.
        btnDeck.setRect(padL, wnd.maxBottomY, 68, 16); 
        PixelScene.align(btnDeck); wnd.circuitGroup.add(btnDeck);
        
        // The content height adds the deck button's 16 px plus 6 px of bottom space.
        int contentHeight = (int)wnd.maxBottomY + 22;
        wnd.circuitContainer.setSize(winW, contentHeight);
        // The window height is capped at 220 px and at 85% of the camera height. For example, a
        // 200 px tall camera gives min(220, 170) = 170, and taller content scrolls.
        int maxAllowedHeight = Math.min(220, (int)(PixelScene.uiCamera.height * 0.85f));
        int winHeight = Math.min(contentHeight + 24, maxAllowedHeight);
        // The 24 px added to the content height makes room for the header and footer around the
        // scroll pane.
        wnd.resizeWindow(winW, winHeight); 
        
        int headerY = 6;
        if (wnd.title != null) { wnd.title.setPos(padL, headerY); PixelScene.align(wnd.title); }
        // The subtitle is shown only when the window is at least 152 px wide. When shown, it is
        // right-aligned so it ends 54 px from the right edge, to the left of the zoom controls.
        if (wnd.subTitle != null) { ((RenderedTextBlock)wnd.subTitle).visible = winW >= 152; if (((RenderedTextBlock)wnd.subTitle).visible) { wnd.subTitle.setPos(winW - 54 - wnd.subTitle.width(), headerY + 2); PixelScene.align(wnd.subTitle); } }
        // The zoom controls are anchored from the right edge. At winW = 176, zoom-out sits at x
        // 130, the percentage is centred in 139..161, and zoom-in sits at x 162.
        if (wnd.btnZoomOut != null) { wnd.btnZoomOut.setRect(winW - 46, headerY + 1, 7, 8); PixelScene.align(wnd.btnZoomOut); }
        // The zoom factor is shown as a whole percentage and truncated. For example, 1.5 shows
        // "150%" and 0.755 shows "75%".
        if (wnd.txtZoom != null) { wnd.txtZoom.text((int)(WndDanmakuPact.blueprintZoom * 100) + "%"); wnd.txtZoom.setPos(winW - 37 + (22-wnd.txtZoom.width())/2f, headerY + 2); PixelScene.align(wnd.txtZoom); }
        if (wnd.btnZoomIn != null) { wnd.btnZoomIn.setRect(winW - 14, headerY + 1, 7, 8); PixelScene.align(wnd.btnZoomIn); }
        
        // The rules go 2 px under the title. If there is no title, 12 px is assumed, so the first
        // rule sits at y 18.
        int lineY = headerY + (wnd.title != null ? (int)wnd.title.height() + 2 : 12);
        if (wnd.headerLine1 != null) { wnd.headerLine1.size(winW - 16, 1); wnd.headerLine1.x = 8; wnd.headerLine1.y = lineY; PixelScene.align(wnd.headerLine1); }
        if (wnd.headerLine2 != null) { wnd.headerLine2.size(winW - 16, 1); wnd.headerLine2.x = 8; wnd.headerLine2.y = lineY + 2; PixelScene.align(wnd.headerLine2); }
        
        int headerBottom = lineY + 4; int footerH = 8;
        // The scroll pane fills the area between the two header rules and an 8 px footer.
        wnd.scrollPane.setRect(0, headerBottom, winW, winHeight - headerBottom - footerH);
        
        // Draw updated grid
        DanmakuBlueprintRenderer.drawBlueprintFrame(wnd, winW, winHeight, headerBottom, footerH);
    }

    /**
     * Lays the slots out left to right along the row wnd.centerY, 74 px apart. Each gap holds a
     * hook socket above the row and an effector socket below it, and expanded blocks and jump
     * selectors hang underneath.
     */
    public static void buildCircuitLandscape(WndDanmakuPact wnd) {
        if (wnd.circuitGroup == null || wnd.circuitGroup.isDestroyed()) return;
        wnd.buff.validatePreparedIndex();
        
        // The group is emptied in the same way as in portrait, so each rebuild starts from
        // nothing.
        wnd.circuitGroup.destroyChildren(); wnd.circuitGroup.clear();
        
        // The bottom starts 46 px below the row, which is already below the 20 px effector sockets
        // that reach centerY + 28.
        wnd.maxBottomY = wnd.centerY + 46;
        wnd.topJumpCornerY = wnd.centerY + 34;
        
        List<Runnable> deferredJumpTraces = new ArrayList<>();

        int max = wnd.buff.maxSlots;
        // The landscape sockets are larger than the portrait ones, 26 px for slots and 20 px for
        // hooks and effectors.
        int bulletSz = 26;
        int smallSz = 20; 
        int spacing = 74;
        
        int[] bulletX = new int[max];
        // Slot k's left edge is at 16 + 74k. For example, 16, 90 and 164 for the first three
        // slots.
        for (int k=0; k<max; k++){ bulletX[k] = 16 + k * spacing; }
        // The x positions are stored on wnd, in the same way that portrait fills slotCenterY.
        wnd.slotBulletX = bulletX;
        wnd.slotCenterY = new float[max];
        
        // 画子弹 (Bullet Slots)
        for (int k = 0; k < max; k++) {
            final int idx = k;
            final SpellCard card = wnd.buff.slots[idx];
            final DanmakuPactBuff.MutationType mut = wnd.buff.mutatedSlots.containsKey(idx) ? wnd.buff.mutatedSlots.get(idx) : DanmakuPactBuff.MutationType.NONE;
            
            // 细节边画
            ColorBlock socketPlate = new ColorBlock(bulletSz, bulletSz, 0xFFE8EDF2); socketPlate.x = bulletX[k]; socketPlate.y = wnd.centerY - bulletSz/2f; wnd.circuitGroup.add(socketPlate);
            // Each slot is centred vertically on centerY, spanning 13 px above and below it, with
            // the same border and corner-pad scheme as in portrait.
            ColorBlock bdrT = new ColorBlock(bulletSz, 1, 0xFF90A4AE); bdrT.x = bulletX[k]; bdrT.y = wnd.centerY - bulletSz/2f; wnd.circuitGroup.add(bdrT);
            ColorBlock bdrB = new ColorBlock(bulletSz, 1, 0xFF90A4AE); bdrB.x = bulletX[k]; bdrB.y = wnd.centerY + bulletSz/2f - 1; wnd.circuitGroup.add(bdrB);
            ColorBlock bdrL = new ColorBlock(1, bulletSz, 0xFF90A4AE); bdrL.x = bulletX[k]; bdrL.y = wnd.centerY - bulletSz/2f; wnd.circuitGroup.add(bdrL);
            ColorBlock bdrR = new ColorBlock(1, bulletSz, 0xFF90A4AE); bdrR.x = bulletX[k] + bulletSz - 1; bdrR.y = wnd.centerY - bulletSz/2f; wnd.circuitGroup.add(bdrR);
            
            ColorBlock padTL = new ColorBlock(2, 2, 0xFFD4AF37); padTL.x = bulletX[k]; padTL.y = wnd.centerY - bulletSz/2f; wnd.circuitGroup.add(padTL);
            ColorBlock padTR = new ColorBlock(2, 2, 0xFFD4AF37); padTR.x = bulletX[k]+bulletSz-2; padTR.y = wnd.centerY - bulletSz/2f; wnd.circuitGroup.add(padTR);
            ColorBlock padBL = new ColorBlock(2, 2, 0xFFD4AF37); padBL.x = bulletX[k]; padBL.y = wnd.centerY + bulletSz/2f - 2; wnd.circuitGroup.add(padBL);
            ColorBlock padBR = new ColorBlock(2, 2, 0xFFD4AF37); padBR.x = bulletX[k]+bulletSz-2; padBR.y = wnd.centerY + bulletSz/2f - 2; wnd.circuitGroup.add(padBR);
            
            GlitchedItemButton btn = new GlitchedItemButton(mut, card) {
                // The same 3k click code as in portrait.
                @Override protected void onClick() { wnd.handleSocketClick(idx * 3); }
                @Override protected boolean onLongClick() { return wnd.handleSocketLongClick(card); }
                @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
            };
            // The button again covers the plate exactly.
            btn.setRect(bulletX[k], wnd.centerY - bulletSz/2f, bulletSz, bulletSz); PixelScene.align(btn);
            
            MutationVFX mutGlow = null;
            if (mut != DanmakuPactBuff.MutationType.NONE) {
                float glowW = btn.width() + 2; float glowH = btn.height() + 2;
                if (mut == DanmakuPactBuff.MutationType.ACCELERATION) {
                    // The glow uses the same two-layer and layering rules as in portrait: the base
                    // layer goes below the button and the top layer is added after it.
                    MutationVFX glowBase = MutationVFX.createAcceleration(glowW, glowH, false); glowBase.setPos(btn.left()-1, btn.top()-1); wnd.circuitGroup.add(glowBase); mutGlow = MutationVFX.createAcceleration(glowW, glowH, true); mutGlow.setPos(btn.left()-1, btn.top()-1);
                } else { 
                    mutGlow = MutationVFX.create(mut, glowW, glowH, card); mutGlow.setPos(btn.left()-1, btn.top()-1); 
                    if (mut != DanmakuPactBuff.MutationType.OVERCLOCK && mut != DanmakuPactBuff.MutationType.IMPACT && mut != DanmakuPactBuff.MutationType.ECHO && mut != DanmakuPactBuff.MutationType.PIERCING && mut != DanmakuPactBuff.MutationType.HOMING && mut != DanmakuPactBuff.MutationType.ELEMENTAL && mut != DanmakuPactBuff.MutationType.CHAOS) { wnd.circuitGroup.add(mutGlow); } 
                }
            }
            btn.vfx = mutGlow; wnd.circuitGroup.add(btn);
            // The deferred glow types are added here, after the button, so they draw over the
            // card.
            if (mutGlow != null && (mut == DanmakuPactBuff.MutationType.OVERCLOCK || 
                                    mut == DanmakuPactBuff.MutationType.IMPACT || 
                                    mut == DanmakuPactBuff.MutationType.ACCELERATION ||
                                    mut == DanmakuPactBuff.MutationType.ECHO || 
                                    mut == DanmakuPactBuff.MutationType.PIERCING || 
                                    mut == DanmakuPactBuff.MutationType.HOMING ||
                                    mut == DanmakuPactBuff.MutationType.ELEMENTAL ||
                                    mut == DanmakuPactBuff.MutationType.CHAOS)) {
                wnd.circuitGroup.add(mutGlow);
            }
            
            // The bracket arms are 5 px here instead of 6, still 2 px thick and 2 px outside the
            // socket.
            if (idx == wnd.buff.preparedIndex) {
                int bColor = 0xFF0091EA; // 亮镭青蓝
                // 左上边框
                ColorBlock tlH = new ColorBlock(5, 2, bColor); tlH.x=bulletX[k]-2; tlH.y=wnd.centerY-bulletSz/2f-2; wnd.circuitGroup.add(tlH);
                ColorBlock tlV = new ColorBlock(2, 5, bColor); tlV.x=bulletX[k]-2; tlV.y=wnd.centerY-bulletSz/2f-2; wnd.circuitGroup.add(tlV);
                // 右上边框
                ColorBlock trH = new ColorBlock(5, 2, bColor); trH.x=bulletX[k]+bulletSz-3; trH.y=wnd.centerY-bulletSz/2f-2; wnd.circuitGroup.add(trH);
                ColorBlock trV = new ColorBlock(2, 5, bColor); trV.x=bulletX[k]+bulletSz; trV.y=wnd.centerY-bulletSz/2f-2; wnd.circuitGroup.add(trV);
                // 左下边框
                ColorBlock blH = new ColorBlock(5, 2, bColor); blH.x=bulletX[k]-2; blH.y=wnd.centerY+bulletSz/2f; wnd.circuitGroup.add(blH);
                ColorBlock blV = new ColorBlock(2, 5, bColor); blV.x=bulletX[k]-2; blV.y=wnd.centerY+bulletSz/2f-3; wnd.circuitGroup.add(blV);
                // 右下边框
                ColorBlock brH = new ColorBlock(5, 2, bColor); brH.x=bulletX[k]+bulletSz-3; brH.y=wnd.centerY+bulletSz/2f; wnd.circuitGroup.add(brH);
                ColorBlock brV = new ColorBlock(2, 5, bColor); brV.x=bulletX[k]+bulletSz; brV.y=wnd.centerY+bulletSz/2f-3; wnd.circuitGroup.add(brV);
            }

            if (card != null) btn.item(card); else btn.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
            
            // 主体横向的徽标
            String badgeStr = mut == DanmakuPactBuff.MutationType.NONE ? "#" + (idx + 1) : "#" + (idx + 1) + " " + mut.title();
            // The label is used only to measure width and is not added to the group.
            RenderedTextBlock tempLbl = WndDanmakuPact.renderCircuitText(5);
            tempLbl.text(badgeStr);
            int badgeW = Math.max(12, (int)tempLbl.width() + 4);
            int badgeH = 8;
            // The badge is centred over the socket and placed 10 px above its top. A badge wider
            // than 26 px extends equally past both sides.
            SlotBadgeButton badgeBtn = new SlotBadgeButton(badgeStr, DanmakuBlueprintRenderer.getMutationBadgeBg(mut), 
                                                 DanmakuBlueprintRenderer.getMutationBadgeBorder(mut), DanmakuBlueprintRenderer.getMutationBadgeText(mut)) {
                @Override protected void onClick() { }
            };
            // 放在正上方
            badgeBtn.setRect(bulletX[k] + (bulletSz - badgeW)/2f, wnd.centerY - bulletSz/2f - 10, badgeW, badgeH);
            PixelScene.align(badgeBtn);
            wnd.circuitGroup.add(badgeBtn);
        }
        
        // 各个钩子与符效插槽的横坐标
        int[] hookX = new int[max-1];
        // Hook k is at 46 + 74k, which is 4 px past slot k's right edge (42 + 74k) and well before
        // slot k+1 at 90 + 74k.
        for (int k=0; k<max-1; k++){ hookX[k] = 46 + k * spacing; }

        // 抽出渲染钩子与符效
        for (int k=0; k<max-1; k++) {
            final int idx = k;
            final SpellCard hookCard = wnd.buff.hooks[idx];
            final SpellCard effectorCard = wnd.buff.effectors[idx];
            
            // For gap 0, the trace starts at 42, the hook and effector centre line is at 56, and
            // the next slot begins at 90.
            int hX = hookX[k];
            int startX = bulletX[k] + bulletSz;
            int midX = hX + smallSz / 2; // 图标正中线，用于连接
            int endX = bulletX[k+1];
            
            // 左右延伸与衔接 (上左的横线与中间锚定的横线联通)
            boolean connectsToNext = wnd.buff.slots[idx] != null && wnd.buff.slots[idx+1] != null && hookCard != null && effectorCard != null && DanmakuPactBuff.effectorNeedsParameter(effectorCard, 0);
            
            // The first leg, from the slot to the centre line, is active whenever the slot holds a
            // card.
            boolean isTraceLeftActive = wnd.buff.slots[idx] != null;
            DanmakuBlueprintRenderer.drawHorizontalTrace(wnd, startX, wnd.centerY, midX - startX, isTraceLeftActive, connectsToNext);
            // Two 4 px stubs leave the row at the centre line, one going up and one going down.
            // The lower stub is active only when the hook is also filled.
            DanmakuBlueprintRenderer.drawVerticalTrace(wnd, midX, wnd.centerY - 4, 4, wnd.buff.slots[idx] != null, connectsToNext);
            DanmakuBlueprintRenderer.drawVerticalTrace(wnd, midX, wnd.centerY + 1, 4, wnd.buff.slots[idx] != null && hookCard != null, connectsToNext);
            
            // 顶部钩子图标
            DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, hX, wnd.centerY - 28, smallSz, 0xFFFFF8E1, 0xFFFFE082, 0xFFFFB74D);
            RenderedTextBlock hLbl = WndDanmakuPact.renderCircuitText(5); hLbl.hardlight(0xFFE65100); hLbl.text(DanmakuText.get("lbl_hook")); hLbl.setPos(hX + (smallSz - hLbl.width())/2f, wnd.centerY - 28 - 5); PixelScene.align(hLbl); wnd.circuitGroup.add(hLbl);
            ItemButton btnHook = new ItemButton() {
                @Override protected void onClick() { wnd.handleSocketClick(idx*3+1); }
                @Override protected boolean onLongClick() { return wnd.handleSocketLongClick(hookCard); }
                @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
            };
            // The hook socket spans centerY - 28 to centerY - 8, and its label sits 5 px above it.
            btnHook.setRect(hX, wnd.centerY - 28, smallSz, smallSz); PixelScene.align(btnHook); wnd.circuitGroup.add(btnHook);
            if (hookCard != null) btnHook.item(hookCard); else btnHook.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
            
            // 底部效应器图标
            DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, hX, wnd.centerY + 8, smallSz, 0xFFE1F5FE, 0xFF81D4FA, 0xFF4FC3F7);
            RenderedTextBlock eLbl = WndDanmakuPact.renderCircuitText(5); eLbl.hardlight(0xFF0277BD); eLbl.text(DanmakuText.get("lbl_eff")); eLbl.setPos(hX + (smallSz - eLbl.width())/2f, wnd.centerY + 8 - 5); PixelScene.align(eLbl); wnd.circuitGroup.add(eLbl);
            ItemButton btnEffector = new ItemButton() {
                @Override protected void onClick() { wnd.handleSocketClick(idx*3+2); }
                @Override protected boolean onLongClick() { return wnd.handleSocketLongClick(effectorCard); }
                @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
            };
            // The effector socket spans centerY + 8 to centerY + 28. Its label sits 5 px above, so
            // it fits in the gap below the row.
            btnEffector.setRect(hX, wnd.centerY + 8, smallSz, smallSz); PixelScene.align(btnEffector); wnd.circuitGroup.add(btnEffector);
            if (effectorCard != null) btnEffector.item(effectorCard); else btnEffector.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
            
            // 紧接着在下方显示：针对跳转的左右轮转功能
            if (effectorCard instanceof JumpEffectorCard) {
                final JumpEffectorCard jec = (JumpEffectorCard)effectorCard;
                // The target selector sits 2 px under the effector socket.
                float selY = wnd.centerY + 30; 
                // The same wrap-around target cycling as in portrait, with the state saved before
                // the rebuild.
                ArrowButton bL = new ArrowButton("<", 6) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot + max - 1) % max; wnd.saveState(); wnd.buildCircuit(); } }; 
                bL.setRect(hX, selY, 6, 8); PixelScene.align(bL); wnd.circuitGroup.add(bL);
                RenderedTextBlock jTgt = WndDanmakuPact.renderCircuitText(6); jTgt.hardlight(0xFF1A365D); jTgt.text(String.valueOf(jec.targetSlot + 1)); jTgt.setPos(hX + 8, selY + 2); PixelScene.align(jTgt); wnd.circuitGroup.add(jTgt);
                ArrowButton bR = new ArrowButton(">", 6) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot + 1) % max; wnd.saveState(); wnd.buildCircuit(); } }; 
                bR.setRect(hX + 15, selY, 6, 8); PixelScene.align(bR); wnd.circuitGroup.add(bR);
                
                // The line starts at the socket's centre x, 10 px below the selector.
                float jStartX = hX + 10;
                float jStartY = selY + 10;
                final int[] tRef = {jec.targetSlot};
                deferredJumpTraces.add(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike portrait, there is no up/down choice here. Every target goes
                        // through the landscape trace, drawn after all gaps are built.
                        DanmakuBlueprintRenderer.drawLandscapeJumpTrace(wnd, jStartX, jStartY, tRef[0], 0);
                    }
                });
                
                // The bottom is raised to cover the selector if it reaches further than the
                // current bottom.
                if (selY + 14 > wnd.maxBottomY) wnd.maxBottomY = selY + 14;
            }
                    
            // 条件的用法 (辅助区)
            if (effectorCard instanceof ConditionEffectorCard) {
                final ConditionEffectorCard c = (ConditionEffectorCard)effectorCard;
                // The toggle shares the selector's row, 5 px in from the socket, and rebuilds on
                // click.
                ArrowButton t = new ArrowButton(c.expanded ? "-" : "+") { @Override protected void onClick() { c.expanded = !c.expanded; wnd.buildCircuit(); } };
                t.setRect(hX + 5, wnd.centerY + 30, 10, 10); PixelScene.align(t); wnd.circuitGroup.add(t);
                if (c.expanded) {
                    // The nested block starts 12 px below the toggle at depth 1. The 16 px margin
                    // below its returned bottom is added before comparing it with the running
                    // maximum.
                    float b = DanmakuNestedBlockBuilder.drawConditionBlock(wnd, c, hX, wnd.centerY + 42, 1, deferredJumpTraces);
                    if (b + 16 > wnd.maxBottomY) wnd.maxBottomY = b + 16;
                }
            } else if (effectorCard instanceof ContainerEffectorCard) {
                final ContainerEffectorCard c = (ContainerEffectorCard)effectorCard;
                ArrowButton t = new ArrowButton(c.expanded ? "-" : "+") { 
                    @Override protected void onClick() { c.expanded = !c.expanded; wnd.buildCircuit(); } 
                };
                t.setRect(hX + 5, wnd.centerY + 30, 10, 10); PixelScene.align(t); wnd.circuitGroup.add(t);
                if (c.expanded) {
                    float b = DanmakuNestedBlockBuilder.drawContainerBlock(wnd, c, hX, wnd.centerY + 42, 1, deferredJumpTraces);
                    if (b + 16 > wnd.maxBottomY) wnd.maxBottomY = b + 16;
                }
            }
            
            // 和下一个子弹的横连线
            boolean isTraceRightActive = effectorCard != null && DanmakuPactBuff.effectorNeedsParameter(effectorCard, 0) && wnd.buff.slots[idx] != null && hookCard != null && wnd.buff.slots[idx+1] != null;
            // The right leg runs from just past the centre line to slot k+1's left edge, 33 px for
            // gap 0. It is active under the same conditions as connectsToNext.
            DanmakuBlueprintRenderer.drawHorizontalTrace(wnd, midX + 1, wnd.centerY, endX - (midX+1), isTraceRightActive, connectsToNext);
            // 在直接插入后级子弹前给一个箭头
            DanmakuBlueprintRenderer.drawArrowhead(wnd, endX, wnd.centerY, isTraceRightActive, connectsToNext);
        }

        // 用于抵充越过上方的绕路占地：上方拉线结束后继续下移
        wnd.maxBottomY += 8;

        // 延迟渲染所有长跳转线，绘制在所有实体组件之上
        for (Runnable t : deferredJumpTraces) {
            // The 8 px added just before leaves room for lines routed below the blocks. Running
            // them last puts them above every socket and block.
            t.run();
        }
        
        // 底座锚点: 产卡和操作 (置于左下)
        JournalBookButton btnDeck = new JournalBookButton();
        // The deck button is placed at the left margin below everything, including the jump
        // routing room.
        btnDeck.setRect(12, wnd.maxBottomY, 68, 16); PixelScene.align(btnDeck); wnd.circuitGroup.add(btnDeck); 
        
        // 为下部显示留出位置
        int contentHeight = (int)wnd.maxBottomY + 24;
        // The content spans 16 px margins plus 74 px per slot. With 5 slots that is 402 px, and
        // the scroll pane handles overflow.
        int contentWidth = 16 + max * spacing + 16;
        wnd.circuitContainer.setSize(contentWidth, contentHeight);
        int maxAllowedWidth = (int)(PixelScene.uiCamera.width * 0.9f);
        // The window is limited to 90% of the camera width, so wide circuits scroll sideways.
        int winWidth = Math.min(contentWidth, maxAllowedWidth);
        // The height is the content plus 24 px for the header and footer, capped 4 px short of the
        // camera height.
        int winHeight = Math.min(contentHeight + 24, PixelScene.uiCamera.height - 4);
        wnd.resizeWindow(winWidth, winHeight); 
        
        int headerY = 6;
        if (wnd.title != null) { wnd.title.setPos(12, headerY); PixelScene.align(wnd.title); }
        // In landscape the subtitle is always shown, right-aligned 54 px from the edge.
        if (wnd.subTitle != null) {
            ((RenderedTextBlock)wnd.subTitle).visible = true;
            wnd.subTitle.setPos(winWidth - 54 - wnd.subTitle.width(), headerY + 2);
            PixelScene.align(wnd.subTitle);
        }
        // Same right-anchored zoom cluster as in portrait, measured from winWidth.
        if (wnd.btnZoomOut != null) { wnd.btnZoomOut.setRect(winWidth - 46, headerY + 1, 7, 8); PixelScene.align(wnd.btnZoomOut); }
        if (wnd.txtZoom != null) { wnd.txtZoom.text((int)(WndDanmakuPact.blueprintZoom * 100) + "%"); wnd.txtZoom.setPos(winWidth - 37 + (22-wnd.txtZoom.width())/2f, headerY + 2); PixelScene.align(wnd.txtZoom); }
        if (wnd.btnZoomIn != null) { wnd.btnZoomIn.setRect(winWidth - 14, headerY + 1, 7, 8); PixelScene.align(wnd.btnZoomIn); }
        
        // The rule position is the same as in portrait, but the rules are inset 12 px on each side
        // instead of 8.
        int lineY = headerY + (wnd.title != null ? (int)wnd.title.height() + 2 : 12);
        if (wnd.headerLine1 != null) { wnd.headerLine1.size(winWidth - 24, 1); wnd.headerLine1.x = 12; wnd.headerLine1.y = lineY; PixelScene.align(wnd.headerLine1); }
        if (wnd.headerLine2 != null) { wnd.headerLine2.size(winWidth - 24, 1); wnd.headerLine2.x = 12; wnd.headerLine2.y = lineY + 2; PixelScene.align(wnd.headerLine2); }
        
        int headerBottom = lineY + 4; int footerH = 8;
        // The scroll pane fills the space between the header rules and the 8 px footer, and the
        // frame is then redrawn to the new window size.
        wnd.scrollPane.setRect(0, headerBottom, winWidth, winHeight - headerBottom - footerH);
        
        // Draw updated grid
        DanmakuBlueprintRenderer.drawBlueprintFrame(wnd, winWidth, winHeight, headerBottom, footerH);
    }

}
