/*
 * Draws the nested condition and container blocks of a pact circuit into the window's
 * circuitGroup. Each block gets a plate, a border, corner nodes, card sockets, an operator or
 * jump-target editor and expand toggles. The landscape builders, drawConditionBlock and
 * drawContainerBlock, call each other for expanded children and return the lowest Y used, so the
 * caller can stack what follows. The portrait builders draw one level under a parent socket and
 * return the Y for the next element. Button handlers change card fields and then call
 * wnd.buildCircuit(), most of them after wnd.saveState(). Jump traces are queued as Runnables in
 * deferredJumpTraces for the caller to run.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.ItemButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.NinePatch;

import java.util.List;

/**
 * 神枢弹幕术数组——嵌套子块动态构建器
 * 负责在 UI 中渲染条件块与容器块的嵌套结构，支持递归
 */
public final class DanmakuNestedBlockBuilder {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private DanmakuNestedBlockBuilder() {}

    // ============================================================
    // 横屏：动态构建条件块 (34px 宽块，居中于 20px 列 → 向下延展)
    // ============================================================
    public static float drawConditionBlock(WndDanmakuPact wnd, ConditionEffectorCard condCard,
                                           float x, float y, int indentLevel, List<Runnable> deferredJumpTraces) {
        boolean isPortrait = PixelScene.uiCamera.width <= PixelScene.uiCamera.height;
        float currentY = y;

        // With no hook fitted, the type stays NONE and the text stays empty, so no parameter row
        // is drawn.
        SpellCard.HookParameterType paramType = SpellCard.HookParameterType.NONE;
        // fixedDisplay is read only by the FIXED branch of the parameter row further down.
        String fixedDisplay = "";
        if (condCard.conditionHook != null) {
            paramType = condCard.conditionHook.getHookParameterType();
            fixedDisplay = condCard.conditionHook.getHookFixedValueDisplay();
        }
        // Only a jump card in the effector socket adds the target editor row and the taller box
        // height.
        boolean hasJump = condCard.nestedEffector instanceof JumpEffectorCard;
        // Any type other than ADJUSTABLE or FIXED, NONE included, counts as having no parameter
        // row.
        boolean hasParam = (paramType == SpellCard.HookParameterType.ADJUSTABLE || paramType == SpellCard.HookParameterType.FIXED);

        // The block is 34px wide but is laid out against a 20px column starting at x, so it
        // overhangs 7px on each side.
        float boxW = 34f;
        // A parameter row sits at boxY + 54 and a jump editor below it at boxY + 60, so the
        // jump-height box holds both.
        float boxH = hasJump ? 68f : (hasParam ? 62f : 54f);
        // Centres the wider box on the column: x + (20 - 34) / 2 = x - 7.
        float boxX = x + (20f - boxW) / 2f;
        // With y = 100 and neither a parameter nor a jump, the box spans 98..152 (boxH 54).
        float boxY = currentY - 2f;

        // 上→下直连线
        ColorBlock lineV = new ColorBlock(1f, 4f, -16615491);
        // The 4px connector runs from y - 4 to y and overlaps the top 2px of the box, which starts
        // at y - 2.
        lineV.x = boxX + boxW / 2f; lineV.y = currentY - 4f; wnd.circuitGroup.add(lineV);

        // 嵌套块背景 + 边框
        ColorBlock bgPlate = new ColorBlock(boxW, boxH, 335706045);
        bgPlate.x = boxX; bgPlate.y = boxY; PixelScene.align(bgPlate); wnd.circuitGroup.add(bgPlate);
        // Borders are added after the plate and the corner nodes last, so each layer draws over
        // the one before it.
        ColorBlock bdrT = new ColorBlock(boxW, 1, -2004757254); bdrT.x = boxX; bdrT.y = boxY; wnd.circuitGroup.add(bdrT);
        // Each bottom and right border is offset by its 1px thickness so it stays inside the
        // plate's bounds.
        ColorBlock bdrB = new ColorBlock(boxW, 1, -2004757254); bdrB.x = boxX; bdrB.y = boxY + boxH - 1; wnd.circuitGroup.add(bdrB);
        ColorBlock bdrL = new ColorBlock(1, boxH, -2004757254); bdrL.x = boxX; bdrL.y = boxY; wnd.circuitGroup.add(bdrL);
        ColorBlock bdrR = new ColorBlock(1, boxH, -2004757254); bdrR.x = boxX + boxW - 1; bdrR.y = boxY; wnd.circuitGroup.add(bdrR);
        // The 2px corner nodes at c2 and c4 are offset by 2 so every node lies inside the box
        // corners.
        ColorBlock c1 = new ColorBlock(2, 2, -8268550); c1.x = boxX; c1.y = boxY; wnd.circuitGroup.add(c1);
        ColorBlock c2 = new ColorBlock(2, 2, -8268550); c2.x = boxX+boxW-2; c2.y = boxY; wnd.circuitGroup.add(c2);
        ColorBlock c3 = new ColorBlock(2, 2, -8268550); c3.x = boxX; c3.y = boxY+boxH-2; wnd.circuitGroup.add(c3);
        ColorBlock c4 = new ColorBlock(2, 2, -8268550); c4.x = boxX+boxW-2; c4.y = boxY+boxH-2; wnd.circuitGroup.add(c4);

        // The 5 passed here is the same size argument used for every circuit label in these
        // builders.
        RenderedTextBlock tag = WndDanmakuPact.renderCircuitText(5);
        tag.hardlight(-16615491); tag.alpha(0.85f);
        tag.text(DanmakuText.get("tag_cond"));
        // The text is set before setPos, because the centring uses tag.width(), which depends on
        // the text.
        tag.setPos(boxX + (boxW - tag.width()) / 2f, boxY + 2f); PixelScene.align(tag); wnd.circuitGroup.add(tag);
        
        // An offset of 9 centres a 16px socket in the 34px box: (34 - 16) / 2 = 9.
        float hookSlotX = boxX + 9f;
        // Placed 8px below the top, the socket clears the tag at +2 and leaves room for its label
        // 4px above.
        float hookSlotY = boxY + 8f;
        // The plate is added before the button, so the button's item draws on top of it.
        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, hookSlotX, hookSlotY, 16, -1823, -8062, -18611);
        RenderedTextBlock hLbl = WndDanmakuPact.renderCircuitText(5);
        hLbl.hardlight(-1683200); hLbl.text(DanmakuText.get("lbl_cond"));
        // The label is centred over the 16px socket with its measured width, and sits between the
        // tag and the socket.
        hLbl.setPos(hookSlotX + (16 - hLbl.width()) / 2f, hookSlotY - 4f); PixelScene.align(hLbl); wnd.circuitGroup.add(hLbl);
        // The handlers capture condCard and wnd and run after the build. An empty socket opens a
        // card choice with index 1 for this hook socket, and the effector socket below uses 2.
        ItemButton btnHook = new ItemButton() {
            @Override
            protected void onClick() {
                // Tapping a filled socket returns its card to the backpack. The socket is cleared,
                // saved and rebuilt only if collect succeeded. Otherwise the card stays and a
                // warning is logged.
                if (condCard.conditionHook != null) {
                    if (condCard.conditionHook.collect(Dungeon.hero.belongings.backpack)) { condCard.conditionHook = null; wnd.saveState(); wnd.buildCircuit(); }
                    else GLog.w(DanmakuText.get("bag_full"));
                } else wnd.selectCardForCondition(condCard, 1);
            }
            @Override
            protected boolean onLongClick() {
                // The card passed on may be null for an empty socket. The window's handler decides
                // the return value.
                return wnd.handleSocketLongClick(condCard.conditionHook);
            }
            // bg() swaps in the BLANK chrome for the button's background, so the socket plate
            // drawn earlier forms the visible frame.
            @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
        };
        // The button covers the same 16x16 area as the plate drawn at hookSlotX, hookSlotY.
        btnHook.setRect(hookSlotX, hookSlotY, 16, 16);
        // An empty socket shows a placeholder sprite instead of an item.
        if (condCard.conditionHook != null) btnHook.item(condCard.conditionHook); else btnHook.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        // The item is set before the button is added. Every rebuild makes a new button, so the
        // shown card reflects the current field.
        wnd.circuitGroup.add(btnHook);

        // 操作符按钮
        String opText = "==";
        // operatorType 0..5 maps to ==, !=, >, <, >=, <=. Any other value is shown as "==".
        switch (condCard.operatorType) { case 0: opText="=="; break; case 1: opText="!="; break; case 2: opText=">"; break; case 3: opText="<"; break; case 4: opText=">="; break; case 5: opText="<="; break; }
        // opText comes from the switch above. An out-of-range operatorType shows "==", and the
        // first tap still moves it by (operatorType + 1) % 6.
        ArrowButton btnOp = new ArrowButton(opText, 5) {
            // Cycles through the six operators, wrapping from 5 back to 0.
            @Override protected void onClick() { condCard.operatorType = (condCard.operatorType + 1) % 6; wnd.saveState(); wnd.buildCircuit(); }
        };
        // A 14px wide button at +10 is centred in 34px, (34 - 14) / 2 = 10. It sits at +26..+34,
        // between the hook socket (+8..+24) and the effector socket (+36..+52).
        btnOp.setRect(boxX + 10, boxY + 26, 14, 8); PixelScene.align(btnOp); wnd.circuitGroup.add(btnOp);

        // 效果卡槽带底板
        float effSlotX = boxX + 9f;
        // At +36..+52 the effector socket sits under the operator button. Without a jump or
        // parameter row the 54px box ends 2px below it.
        float effSlotY = boxY + 36f;
        // This plate gets its own three colour values, so the effector socket is drawn differently
        // from the hook socket.
        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, effSlotX, effSlotY, 16, -1968642, -8268550, -11549705);
        RenderedTextBlock eLbl = WndDanmakuPact.renderCircuitText(5);
        eLbl.hardlight(-16615491); eLbl.text(DanmakuText.get("lbl_eff"));
        eLbl.setPos(effSlotX + (16 - eLbl.width()) / 2f, effSlotY - 4f); PixelScene.align(eLbl); wnd.circuitGroup.add(eLbl);
        // This follows the hook socket's pattern, but it acts on nestedEffector and asks for a
        // card with index 2.
        ItemButton btnEffector = new ItemButton() {
            @Override
            protected void onClick() {
                if (condCard.nestedEffector != null) {
                    // Clearing nestedEffector also removes any jump editor or child subtree once
                    // the circuit is rebuilt, since both are drawn only from this field.
                    if (condCard.nestedEffector.collect(Dungeon.hero.belongings.backpack)) { condCard.nestedEffector = null; wnd.saveState(); wnd.buildCircuit(); }
                    else GLog.w(DanmakuText.get("bag_full"));
                } else wnd.selectCardForCondition(condCard, 2);
            }
            @Override
            protected boolean onLongClick() {
                return wnd.handleSocketLongClick(condCard.nestedEffector);
            }
            @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
        };
        // The effector button matches its plate at effSlotX, effSlotY.
        btnEffector.setRect(effSlotX, effSlotY, 16, 16);
        if (condCard.nestedEffector != null) btnEffector.item(condCard.nestedEffector); else btnEffector.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        // The button is added before the jump editor, parameter row and child toggle, which all
        // lie lower in the box or below it.
        wnd.circuitGroup.add(btnEffector);

        // 跳转指令编辑器内嵌 (横屏条件块)
        if (condCard.nestedEffector instanceof JumpEffectorCard) {
            // Both the buttons and the deferred trace hold on to this card instance and read its
            // targetSlot field when they run.
            JumpEffectorCard jec = (JumpEffectorCard) condCard.nestedEffector;
            // startX is boxX + 17 = x + 10, the centre of the 20px column.
            final float startX = boxX + boxW / 2f;
            // The trace starts 2px below the bottom edge of the block.
            final float effBtnBottom = boxY + boxH + 2f;
            // Adding maxSlots keeps the result non-negative. With 5 slots, slot 0 wraps to (0 - 1
            // + 5) % 5 = 4. maxSlots must be above 0, since integer % 0 throws.
            ArrowButton btnDec = new ArrowButton("<", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot - 1 + wnd.buff.maxSlots) % wnd.buff.maxSlots; wnd.saveState(); wnd.buildCircuit(); } };
            // The row is three 5px-wide controls at +7, +14 and +22, spanning 7..27 and so centred
            // in 34px. At +60..+66, below the parameter row, it fits inside the 68px jump-height box.
            btnDec.setRect(boxX + 7, boxY + 60, 5, 6); PixelScene.align(btnDec); wnd.circuitGroup.add(btnDec);
            // Between the two arrow buttons, the label gives the current target as a number.
            RenderedTextBlock tgtLbl = WndDanmakuPact.renderCircuitText(5);
            // targetSlot is zero-based and shown one-based.
            tgtLbl.hardlight(DanmakuBlueprintRenderer.getTierStrokeColor(indentLevel)); tgtLbl.text(String.valueOf(jec.targetSlot + 1));
            // The label starts at +14 on the jump row, to the right of the "<" button at +7..+12.
            tgtLbl.setPos(boxX + 14, boxY + 60); PixelScene.align(tgtLbl); wnd.circuitGroup.add(tgtLbl);
            // Incrementing wraps at the slot count. With 5 slots, target 4 becomes (4 + 1) % 5 =
            // 0.
            ArrowButton btnInc = new ArrowButton(">", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot + 1) % wnd.buff.maxSlots; wnd.saveState(); wnd.buildCircuit(); } };
            btnInc.setRect(boxX + 22, boxY + 60, 5, 6); PixelScene.align(btnInc); wnd.circuitGroup.add(btnInc);
            // The runnable reads jec.targetSlot when it runs, not when it is queued.
            deferredJumpTraces.add(new Runnable() { @Override public void run() { DanmakuBlueprintRenderer.drawLandscapeJumpTrace(wnd, startX, effBtnBottom, jec.targetSlot, indentLevel); } });
        }

        // The parameter row at +54 draws only for ADJUSTABLE (minus, value, plus) or FIXED (text).
        // NONE draws nothing here.
        if (paramType == SpellCard.HookParameterType.ADJUSTABLE) {
            // targetValue has no bounds here. Repeated taps can take it below zero or past any
            // hook range.
            ArrowButton btnMinus = new ArrowButton("-", 5) { @Override protected void onClick() { condCard.targetValue--; wnd.buildCircuit(); } };
            // The minus button spans +7..+12 horizontally and +54..+60 vertically, ending where
            // the jump row starts.
            btnMinus.setRect(boxX + 7, boxY + 54, 5, 6); PixelScene.align(btnMinus); wnd.circuitGroup.add(btnMinus);
            RenderedTextBlock txtVal = WndDanmakuPact.renderCircuitText(5);
            // targetValue is shown as stored, with no one-based offset unlike the jump target.
            txtVal.hardlight(-15059363); txtVal.text(String.valueOf(condCard.targetValue));
            txtVal.setPos(boxX + 14, boxY + 54); PixelScene.align(txtVal); wnd.circuitGroup.add(txtVal);
            // Plus and minus call buildCircuit without saveState, unlike the operator and jump
            // buttons, which call both.
            ArrowButton btnPlus = new ArrowButton("+", 5) { @Override protected void onClick() { condCard.targetValue++; wnd.buildCircuit(); } };
            btnPlus.setRect(boxX + 22, boxY + 54, 5, 6); PixelScene.align(btnPlus); wnd.circuitGroup.add(btnPlus);
        } else if (paramType == SpellCard.HookParameterType.FIXED) {
            RenderedTextBlock txtFixed = WndDanmakuPact.renderCircuitText(5);
            // fixedDisplay comes from the hook's getHookFixedValueDisplay, read at the top of this
            // method.
            txtFixed.hardlight(-10929); txtFixed.text(fixedDisplay);
            // The fixed value text is centred horizontally, unlike the left-aligned adjustable
            // row.
            txtFixed.setPos(boxX + (boxW - txtFixed.width()) / 2f, boxY + 54); PixelScene.align(txtFixed); wnd.circuitGroup.add(txtFixed);
        }

        // Children hang below the box. The toggle spans bottomY + 2..+10. The child is passed y =
        // bottomY + 12, so its connector starts at bottomY + 8 and its box at bottomY + 10.
        float bottomY = boxY + boxH;
        // Only condition and container effectors get a toggle and a subtree. A jump or any other
        // effector leaves bottomY at the box bottom.
        if (condCard.nestedEffector instanceof ConditionEffectorCard) {
            // The expanded flag lives on the child card, so it survives the rebuild that each
            // toggle triggers.
            ConditionEffectorCard nestedCond = (ConditionEffectorCard) condCard.nestedEffector;
            // The toggle is shown whether or not the child is expanded. A collapsed child adds
            // nothing below it.
            ArrowButton btnToggle = new ArrowButton(nestedCond.expanded ? "-" : "+", 6) { @Override protected void onClick() { nestedCond.expanded = !nestedCond.expanded; wnd.buildCircuit(); } };
            // The 8px toggle is centred on the box: (34 - 8) / 2 = 13 from boxX. It sits 2px below
            // the bottom edge.
            btnToggle.setRect(boxX + (boxW - 8) / 2f, bottomY + 2, 8, 8); wnd.circuitGroup.add(btnToggle);
            // The child uses the same x, so nested blocks stack in one column. Only indentLevel,
            // and with it the jump label colour, changes with depth.
            if (nestedCond.expanded) bottomY = drawConditionBlock(wnd, nestedCond, x, bottomY + 12f, indentLevel + 1, deferredJumpTraces);
        } else if (condCard.nestedEffector instanceof ContainerEffectorCard) {
            // A container child follows the condition branch's layout but recurses into
            // drawContainerBlock.
            ContainerEffectorCard nestedCont = (ContainerEffectorCard) condCard.nestedEffector;
            ArrowButton btnToggle = new ArrowButton(nestedCont.expanded ? "-" : "+", 6) { @Override protected void onClick() { nestedCont.expanded = !nestedCont.expanded; wnd.buildCircuit(); } };
            btnToggle.setRect(boxX + (boxW - 8) / 2f, bottomY + 2, 8, 8); wnd.circuitGroup.add(btnToggle);
            // Its subtree returns the Y below its own descendants, and that value becomes this
            // block's result.
            if (nestedCont.expanded) bottomY = drawContainerBlock(wnd, nestedCont, x, bottomY + 12f, indentLevel + 1, deferredJumpTraces);
        }

        // With y = 100, no parameter, no jump and no expanded child, the result is 98 + 54 = 152.
        // An expanded child replaces it with the child's own bottom.
        return bottomY;
    }

    // ============================================================
    // 竖屏：动态构建容器块下方接的子容器块 (16px 方槽，总宽58px)
    // ============================================================
    public static float drawSubContainerBlockBelowPortrait(WndDanmakuPact wnd,
                                                           ContainerEffectorCard container,
                                                           float effCenterX, float topY,
                                                           List<Runnable> deferredJumpTraces) {
        // Container sub-sockets are 16px, 2px larger than the condition sub-block's 14px sockets.
        float subSz = 16f;
        float boxW = 58f;
        // The 58px box is centred on the parent socket's centre, reaching 29px to each side of
        // effCenterX.
        float boxX = effCenterX - boxW / 2f;
        // The box starts 14px below topY, and the connector below fills exactly that gap.
        float boxY = topY + 14f;

        boolean hasJump = (container.nestedEffector1 instanceof JumpEffectorCard)
                       || (container.nestedEffector2 instanceof JumpEffectorCard);
        // A jump in either slot adds a control row at slot bottom +1..+7, that is +25..+31, which
        // the 35px height holds. Otherwise the box is 26px.
        float boxH = hasJump ? 35f : 26f;

        // 连接线：父块下方直连
        ColorBlock lineV = new ColorBlock(1, (int)(boxY - topY), -8497214);
        // The connector height is (int)(boxY - topY) = 14. It runs from topY down to the box top
        // at effCenterX.
        lineV.x = effCenterX; lineV.y = topY; wnd.circuitGroup.add(lineV);

        // 子容器块背景 + 边框
        ColorBlock bgPlate = new ColorBlock(boxW, boxH, 343824322);
        // Plate, borders and corners use the container colours, shared with the landscape
        // container block.
        bgPlate.x = boxX; bgPlate.y = boxY; PixelScene.align(bgPlate); wnd.circuitGroup.add(bgPlate);
        ColorBlock bdrT = new ColorBlock(boxW, 1, -2001494565); bdrT.x = boxX; bdrT.y = boxY; wnd.circuitGroup.add(bdrT);
        ColorBlock bdrB = new ColorBlock(boxW, 1, -2001494565); bdrB.x = boxX; bdrB.y = boxY + boxH - 1; wnd.circuitGroup.add(bdrB);
        ColorBlock bdrL = new ColorBlock(1, boxH, -2001494565); bdrL.x = boxX; bdrL.y = boxY; wnd.circuitGroup.add(bdrL);
        ColorBlock bdrR = new ColorBlock(1, boxH, -2001494565); bdrR.x = boxX + boxW - 1; bdrR.y = boxY; wnd.circuitGroup.add(bdrR);

        // 四角总线节点
        ColorBlock c1 = new ColorBlock(2, 2, -3029783); c1.x = boxX; c1.y = boxY; wnd.circuitGroup.add(c1);
        // The remaining corner nodes are offset by 2 on the right and bottom, as in the other
        // blocks.
        ColorBlock c2 = new ColorBlock(2, 2, -3029783); c2.x = boxX+boxW-2; c2.y = boxY; wnd.circuitGroup.add(c2);
        ColorBlock c3 = new ColorBlock(2, 2, -3029783); c3.x = boxX; c3.y = boxY+boxH-2; wnd.circuitGroup.add(c3);
        ColorBlock c4 = new ColorBlock(2, 2, -3029783); c4.x = boxX+boxW-2; c4.y = boxY+boxH-2; wnd.circuitGroup.add(c4);

        // "容器"标识
        RenderedTextBlock tag = WndDanmakuPact.renderCircuitText(5);
        tag.hardlight(-8497214); tag.alpha(0.85f);
        tag.text(DanmakuText.get("tag_cont"));
        // The tag sits 1.5px below the top here, slightly higher than the 2px used by the
        // landscape blocks.
        tag.setPos(boxX + (boxW - tag.width()) / 2f, boxY + 1.5f); PixelScene.align(tag); wnd.circuitGroup.add(tag);

        // The slots span 8..24 and 34..50 of the 58px width. That leaves a 10px gap, which the
        // trace between them fills.
        float slot1X = boxX + 8f;
        // Both slots share the +8 row, so the link between them is a single horizontal trace at
        // mid-height.
        float slot1Y = boxY + 8f;
        float slot2X = boxX + 34f;
        float slot2Y = boxY + 8f;

        // 容器内条槽带底板 1
        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, slot1X, slot1Y, (int)subSz, -1185802, -3029783, -8497214);
        // The one-based slot label sits 4px above the socket.
        RenderedTextBlock l1 = WndDanmakuPact.renderCircuitText(5); l1.hardlight(-8497214); l1.text("1"); l1.setPos(slot1X + (subSz - l1.width()) / 2f, slot1Y - 4f); PixelScene.align(l1); wnd.circuitGroup.add(l1);
        // Clicks on a filled slot return its card to the backpack. An empty slot 1 opens a card
        // choice for this container with index 1.
        ItemButton btnSlot1 = new ItemButton() {
            @Override protected void onClick() {
                if (container.nestedEffector1 != null) { if (container.nestedEffector1.collect(Dungeon.hero.belongings.backpack)) { container.nestedEffector1 = null; wnd.saveState(); wnd.buildCircuit(); } else GLog.w(DanmakuText.get("bag_full")); }
                else wnd.selectCardForContainer(container, 1);
            }
            // The long click passes nestedEffector1, which may be null, to the window.
            @Override protected boolean onLongClick() { return wnd.handleSocketLongClick(container.nestedEffector1); }
            @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
        };
        // The 16x16 button covers the plate drawn at slot1X, slot1Y.
        btnSlot1.setRect(slot1X, slot1Y, subSz, subSz);
        // An empty slot shows a placeholder sprite in place of an item.
        if (container.nestedEffector1 != null) btnSlot1.item(container.nestedEffector1); else btnSlot1.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        wnd.circuitGroup.add(btnSlot1);

        // ★跳转指令编辑器内嵌 (子容器卡槽1)
        if (container.nestedEffector1 instanceof JumpEffectorCard) {
            // The cast is safe here because the enclosing instanceof test just passed.
            JumpEffectorCard jec = (JumpEffectorCard) container.nestedEffector1;
            // downX is the slot's horizontal centre, slot1X + 8.
            final float downX = slot1X + subSz / 2f;
            // fromY is 7px below the slot bottom, just past the jump control row at +1..+7, so a
            // downward trace clears the buttons.
            final float fromY = slot1Y + subSz + 7f;
            // toY, 2px below the box, is where the bypass route drops to before turning.
            final float toY = boxY + boxH + 2f;
            // max is captured now. Taps wrap within the slot count as it was when the block was
            // built.
            final int max = wnd.buff.maxSlots;

            // Adding max before subtracting keeps the left operand of % non-negative. With max 5,
            // target 0 becomes (0 + 5 - 1) % 5 = 4. max must be above 0.
            ArrowButton jL = new ArrowButton("<", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot + max - 1) % max; wnd.saveState(); wnd.buildCircuit(); } };
            // The row is "<" at -1..+4, the label at +5 and ">" at +12..+17. It spans the slot
            // with 1px overhang on each side.
            jL.setRect(slot1X - 1, slot1Y + subSz + 1, 5, 6); PixelScene.align(jL); wnd.circuitGroup.add(jL);
            RenderedTextBlock jTgt = WndDanmakuPact.renderCircuitText(5);
            // Portrait sub-blocks always use tier 1 for the label and trace colour, whatever the
            // parent's depth.
            jTgt.hardlight(DanmakuBlueprintRenderer.getTierStrokeColor(1)); jTgt.text(String.valueOf(jec.targetSlot + 1));
            // The target is shown one-based, so stored 0 reads "1".
            jTgt.setPos(slot1X + 5, slot1Y + subSz + 1); PixelScene.align(jTgt); wnd.circuitGroup.add(jTgt);
            ArrowButton jR = new ArrowButton(">", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot + 1) % max; wnd.saveState(); wnd.buildCircuit(); } };
            // Both arrows save and rebuild, so the label and the queued trace come from the new
            // target on the next build.
            jR.setRect(slot1X + 12, slot1Y + subSz + 1, 5, 6); PixelScene.align(jR); wnd.circuitGroup.add(jR);

            // Snapshot of the target at build time. The runnable uses this value even if
            // targetSlot changes before it runs. Every change triggers a rebuild, which queues a
            // fresh snapshot.
            final int[] tRef = { jec.targetSlot };
            // The runnable reads wnd.slotCenterY when it runs, not when it is queued. The slot
            // positions it compares against are the ones current at run time.
            deferredJumpTraces.add(new Runnable() { @Override public void run() {
                // A target index outside slotCenterY gives Y 0. The upward route is then taken
                // whenever boxY is above 0.
                float targetSlotY = (tRef[0] >= 0 && tRef[0] < wnd.slotCenterY.length) ? wnd.slotCenterY[tRef[0]] : 0f;
                // A target above this block is reached by the bypass route, which first drops to
                // just below the box at toY. Otherwise the trace goes straight down from under the
                // jump controls.
                if (targetSlotY < boxY) DanmakuBlueprintRenderer.drawPortraitBypassJumpTrace(wnd, downX, fromY, toY, tRef[0], 1);
                else DanmakuBlueprintRenderer.drawPortraitDirectDownJumpTrace(wnd, downX, fromY, tRef[0], 1);
            }});
        }

        // 子容器内连线
        DanmakuBlueprintRenderer.drawHorizontalTrace(wnd, slot1X + subSz, slot1Y + subSz/2f, slot2X-(slot1X+subSz), true, false);
        // The arrowhead at slot2X, at mid-height slot1Y + 8, ends the 10px trace drawn from slot
        // 1's right edge into slot 2.
        DanmakuBlueprintRenderer.drawArrowhead(wnd, slot2X, slot1Y + subSz/2f, true, false);

        // 容器内条槽带底板 2
        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, slot2X, slot2Y, (int)subSz, -1185802, -3029783, -8497214);
        // Slot 2 repeats slot 1's label, plate and button layout 26px to the right.
        RenderedTextBlock l2 = WndDanmakuPact.renderCircuitText(5); l2.hardlight(-8497214); l2.text("2"); l2.setPos(slot2X + (subSz - l2.width()) / 2f, slot2Y - 4f); PixelScene.align(l2); wnd.circuitGroup.add(l2);
        // An empty slot 2 opens a card choice with index 2.
        ItemButton btnSlot2 = new ItemButton() {
            @Override protected void onClick() {
                if (container.nestedEffector2 != null) { if (container.nestedEffector2.collect(Dungeon.hero.belongings.backpack)) { container.nestedEffector2 = null; wnd.saveState(); wnd.buildCircuit(); } else GLog.w(DanmakuText.get("bag_full")); }
                else wnd.selectCardForContainer(container, 2);
            }
            // The long click forwards nestedEffector2, possibly null.
            @Override protected boolean onLongClick() { return wnd.handleSocketLongClick(container.nestedEffector2); }
            @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
        };
        // The button covers slot 2's plate.
        btnSlot2.setRect(slot2X, slot2Y, subSz, subSz);
        if (container.nestedEffector2 != null) btnSlot2.item(container.nestedEffector2); else btnSlot2.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        // Slot 2's button is added after the link trace and arrowhead, so it draws over their
        // ends.
        wnd.circuitGroup.add(btnSlot2);

        // ★跳转指令编辑器内嵌 (子容器卡槽2)
        if (container.nestedEffector2 instanceof JumpEffectorCard) {
            // The cast is valid after the instanceof test above.
            JumpEffectorCard jec = (JumpEffectorCard) container.nestedEffector2;
            final float downX = slot2X + subSz / 2f;
            final float fromY = slot2Y + subSz + 7f;
            final float toY = boxY + boxH + 2f;
            // exitRightX, exitRightY is the midpoint of slot 2's right edge, the start of the
            // upward route.
            final float exitRightX = slot2X + subSz;
            final float exitRightY = slot2Y + subSz / 2f;
            // As in slot 1, max is read once at build time and shared by both arrow handlers.
            final int max = wnd.buff.maxSlots;

            // With max 3 and target 0, a tap on "<" gives (0 + 3 - 1) % 3 = 2.
            ArrowButton jL = new ArrowButton("<", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot + max - 1) % max; wnd.saveState(); wnd.buildCircuit(); } };
            // The control row is laid out as in slot 1, offset to slot2X.
            jL.setRect(slot2X - 1, slot2Y + subSz + 1, 5, 6); PixelScene.align(jL); wnd.circuitGroup.add(jL);
            RenderedTextBlock jTgt = WndDanmakuPact.renderCircuitText(5);
            jTgt.hardlight(DanmakuBlueprintRenderer.getTierStrokeColor(1)); jTgt.text(String.valueOf(jec.targetSlot + 1));
            jTgt.setPos(slot2X + 5, slot2Y + subSz + 1); PixelScene.align(jTgt); wnd.circuitGroup.add(jTgt);
            ArrowButton jR = new ArrowButton(">", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot + 1) % max; wnd.saveState(); wnd.buildCircuit(); } };
            jR.setRect(slot2X + 12, slot2Y + subSz + 1, 5, 6); PixelScene.align(jR); wnd.circuitGroup.add(jR);

            // The snapshot is held in a one-element final array, so the anonymous Runnable can
            // capture it.
            final int[] tRef = { jec.targetSlot };
            // The bounds check on tRef[0] keeps an out-of-range target from indexing past
            // wnd.slotCenterY.
            deferredJumpTraces.add(new Runnable() { @Override public void run() {
                float targetSlotY = (tRef[0] >= 0 && tRef[0] < wnd.slotCenterY.length) ? wnd.slotCenterY[tRef[0]] : 0f;
                // Unlike slot 1, slot 2 leaves from its right edge when the target is above, since
                // it is the rightmost slot.
                if (targetSlotY < boxY) DanmakuBlueprintRenderer.drawPortraitJumpTrace(wnd, exitRightX, exitRightY, tRef[0], 1);
                else DanmakuBlueprintRenderer.drawPortraitDirectDownJumpTrace(wnd, downX, fromY, tRef[0], 1);
            }});
        }

        // The 4px gap keeps the next element clear of the bottom border.
        return boxY + boxH + 4f;
    }

    // ============================================================
    // 竖屏：动态构建条件块下方接的子条件块 (14px 方槽，总宽58px)
    // ============================================================
    public static float drawSubConditionBlockBelowPortrait(WndDanmakuPact wnd, ConditionEffectorCard condCard,
                                                           float effCenterX, float topY, List<Runnable> deferredJumpTraces) {
        // The 14px sockets make the hook, operator and effector fit in one 58px row: 5 + 14 + 3 +
        // 14 + 3 + 14 + 5 = 58.
        float subSz = 14f;
        float boxW = 58f;
        float boxX = effCenterX - boxW / 2f;
        // The box starts 14px below topY, as in the container sub-block, so both portrait
        // sub-blocks hang the same way.
        float boxY = topY + 14f;

        // A condition has one effector socket, so only that socket can hold a jump.
        boolean hasJump = (condCard.nestedEffector instanceof JumpEffectorCard);
        // A jump adds a control row at effector bottom +1..+7, that is +23..+29, inside the 35px
        // box. Otherwise the box is 26px.
        float boxH = hasJump ? 35f : 26f;

        // 上→下直连线
        ColorBlock lineV = new ColorBlock(1, (int)(boxY - topY), -16615491);
        // The 14px connector from topY uses the condition colour, as in the landscape condition
        // block.
        lineV.x = effCenterX; lineV.y = topY; wnd.circuitGroup.add(lineV);

        // 子条件块背景 + 边框
        ColorBlock bgPlate = new ColorBlock(boxW, boxH, 335706045);
        // The plate and border values match the landscape condition block, so both forms look
        // alike.
        bgPlate.x = boxX; bgPlate.y = boxY; PixelScene.align(bgPlate); wnd.circuitGroup.add(bgPlate);
        ColorBlock bdrT = new ColorBlock(boxW, 1, -2004757254); bdrT.x = boxX; bdrT.y = boxY; wnd.circuitGroup.add(bdrT);
        ColorBlock bdrB = new ColorBlock(boxW, 1, -2004757254); bdrB.x = boxX; bdrB.y = boxY + boxH - 1; wnd.circuitGroup.add(bdrB);
        ColorBlock bdrL = new ColorBlock(1, boxH, -2004757254); bdrL.x = boxX; bdrL.y = boxY; wnd.circuitGroup.add(bdrL);
        ColorBlock bdrR = new ColorBlock(1, boxH, -2004757254); bdrR.x = boxX + boxW - 1; bdrR.y = boxY; wnd.circuitGroup.add(bdrR);

        // 四角总线节点
        ColorBlock c1 = new ColorBlock(2, 2, -8268550); c1.x = boxX; c1.y = boxY; wnd.circuitGroup.add(c1);
        // The other three corner nodes sit inside the box, offset by 2.
        ColorBlock c2 = new ColorBlock(2, 2, -8268550); c2.x = boxX+boxW-2; c2.y = boxY; wnd.circuitGroup.add(c2);
        ColorBlock c3 = new ColorBlock(2, 2, -8268550); c3.x = boxX; c3.y = boxY+boxH-2; wnd.circuitGroup.add(c3);
        ColorBlock c4 = new ColorBlock(2, 2, -8268550); c4.x = boxX+boxW-2; c4.y = boxY+boxH-2; wnd.circuitGroup.add(c4);

        // "条件"标识
        RenderedTextBlock tag = WndDanmakuPact.renderCircuitText(5);
        tag.hardlight(-16615491); tag.alpha(0.85f);
        tag.text(DanmakuText.get("tag_cond"));
        // The tag is centred on 58px with its measured width, 1.5px below the top.
        tag.setPos(boxX + (boxW - tag.width()) / 2f, boxY + 1.5f); PixelScene.align(tag); wnd.circuitGroup.add(tag);

        // Row layout across 58px: hook at 5..19, operator at 22..36, effector at 39..53.
        float hookX = boxX + 5f;
        // Hook and effector share the +8 row, leaving 4px above for their labels.
        float hookY = boxY + 8f;
        float effX = boxX + 39f;
        // effX at +39 ends at +53, mirroring the hook's 5px left margin with a 5px right margin.
        float effY = boxY + 8f;

        // 子条件块钩子带底板
        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, hookX, hookY, (int)subSz, -1823, -8062, -18611);
        // The label is centred over the 14px hook socket and sits 4px above it.
        RenderedTextBlock hLbl = WndDanmakuPact.renderCircuitText(5); hLbl.hardlight(-1683200); hLbl.text(DanmakuText.get("lbl_cond")); hLbl.setPos(hookX + (subSz - hLbl.width()) / 2f, hookY - 4f); PixelScene.align(hLbl); wnd.circuitGroup.add(hLbl);
        // A filled hook is returned to the backpack and cleared on success. An empty one opens a
        // card choice with index 1.
        ItemButton btnHook = new ItemButton() {
            @Override protected void onClick() {
                if (condCard.conditionHook != null) { if (condCard.conditionHook.collect(Dungeon.hero.belongings.backpack)) { condCard.conditionHook = null; wnd.saveState(); wnd.buildCircuit(); } else GLog.w(DanmakuText.get("bag_full")); }
                else wnd.selectCardForCondition(condCard, 1);
            }
            // The long click passes conditionHook, possibly null, to the window.
            @Override protected boolean onLongClick() { return wnd.handleSocketLongClick(condCard.conditionHook); }
            @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
        };
        // The button uses the 14px socket size to cover its plate.
        btnHook.setRect(hookX, hookY, subSz, subSz);
        if (condCard.conditionHook != null) btnHook.item(condCard.conditionHook); else btnHook.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        // An empty hook shows the placeholder sprite.
        wnd.circuitGroup.add(btnHook);

        // 操作符按钮
        String opText = "=="; switch (condCard.operatorType) { case 0: opText="=="; break; case 1: opText="!="; break; case 2: opText=">"; break; case 3: opText="<"; break; case 4: opText=">="; break; case 5: opText="<="; break; }
        // This is the same six-value cycle as the landscape block. With operatorType 5 a tap gives
        // (5 + 1) % 6 = 0.
        ArrowButton btnOp = new ArrowButton(opText, 5) { @Override protected void onClick() { condCard.operatorType = (condCard.operatorType + 1) % 6; wnd.saveState(); wnd.buildCircuit(); } };
        // The 8px operator button at +11..+19 is centred vertically on the 14px sockets at
        // +8..+22.
        btnOp.setRect(boxX + 22, boxY + 11, 14, 8); PixelScene.align(btnOp); wnd.circuitGroup.add(btnOp);

        // 效果槽带底板
        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, effX, effY, (int)subSz, -1968642, -8268550, -11549705);
        // The effector label is centred over its 14px socket.
        RenderedTextBlock eLbl = WndDanmakuPact.renderCircuitText(5); eLbl.hardlight(-16615491); eLbl.text(DanmakuText.get("lbl_eff")); eLbl.setPos(effX + (subSz - eLbl.width()) / 2f, effY - 4f); PixelScene.align(eLbl); wnd.circuitGroup.add(eLbl);
        // An empty effector socket opens a card choice with index 2.
        ItemButton btnEff = new ItemButton() {
            @Override protected void onClick() {
                if (condCard.nestedEffector != null) { if (condCard.nestedEffector.collect(Dungeon.hero.belongings.backpack)) { condCard.nestedEffector = null; wnd.saveState(); wnd.buildCircuit(); } else GLog.w(DanmakuText.get("bag_full")); }
                else wnd.selectCardForCondition(condCard, 2);
            }
            // The long click forwards nestedEffector, possibly null.
            @Override protected boolean onLongClick() { return wnd.handleSocketLongClick(condCard.nestedEffector); }
            @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
        };
        // The button covers the effector plate at effX, effY.
        btnEff.setRect(effX, effY, subSz, subSz);
        if (condCard.nestedEffector != null) btnEff.item(condCard.nestedEffector); else btnEff.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        // No child toggle or recursion follows here. A nested condition or container in this
        // socket is drawn only as a card.
        wnd.circuitGroup.add(btnEff);

        // ★跳转指令编辑器内嵌 (子条件块效果槽)
        if (condCard.nestedEffector instanceof JumpEffectorCard) {
            // The cast follows the instanceof test above.
            JumpEffectorCard jec = (JumpEffectorCard) condCard.nestedEffector;
            // downX is the effector's centre, effX + 7.
            final float downX = effX + subSz / 2f;
            // fromY is 7px below the effector bottom, past the control row.
            final float fromY = effY + subSz + 7f;
            // toY is set 2px below the box, though both routes below start from fromY or the right
            // edge.
            final float toY = boxY + boxH + 2f;
            // exitRightX, exitRightY is the midpoint of the effector's right edge, used for a
            // target above the block.
            final float exitRightX = effX + subSz;
            final float exitRightY = effY + subSz / 2f;
            // max is read once at build time and shared by both arrows.
            final int max = wnd.buff.maxSlots;

            // Decrementing wraps like the container sub-block. With max 4, target 0 becomes 3.
            ArrowButton jL = new ArrowButton("<", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot + max - 1) % max; wnd.saveState(); wnd.buildCircuit(); } };
            // The row spans effX - 1 to effX + 17, 1px wider than the 14px socket on each side
            // plus the wider arrow reach.
            jL.setRect(effX - 1, effY + subSz + 1, 5, 6); PixelScene.align(jL); wnd.circuitGroup.add(jL);
            RenderedTextBlock jTgt = WndDanmakuPact.renderCircuitText(5);
            jTgt.hardlight(DanmakuBlueprintRenderer.getTierStrokeColor(1)); jTgt.text(String.valueOf(jec.targetSlot + 1));
            // The target label is at effX + 5, between the arrows.
            jTgt.setPos(effX + 5, effY + subSz + 1); PixelScene.align(jTgt); wnd.circuitGroup.add(jTgt);
            ArrowButton jR = new ArrowButton(">", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot + 1) % max; wnd.saveState(); wnd.buildCircuit(); } };
            jR.setRect(effX + 12, effY + subSz + 1, 5, 6); PixelScene.align(jR); wnd.circuitGroup.add(jR);

            // This snapshot of targetSlot is taken at build time and used by the trace runnable.
            final int[] tRef = { jec.targetSlot };
            // slotCenterY is read when the runnable runs.
            deferredJumpTraces.add(new Runnable() { @Override public void run() {
                float targetSlotY = (tRef[0] >= 0 && tRef[0] < wnd.slotCenterY.length) ? wnd.slotCenterY[tRef[0]] : 0f;
                // A target above this block is reached from the effector's right edge, and any
                // other target straight down.
                if (targetSlotY < boxY) DanmakuBlueprintRenderer.drawPortraitJumpTrace(wnd, exitRightX, exitRightY, tRef[0], 1);
                else DanmakuBlueprintRenderer.drawPortraitDirectDownJumpTrace(wnd, downX, fromY, tRef[0], 1);
            }});
        }

        // The result is 4px below the box. With topY 200 and no jump, that is 200 + 14 + 26 + 4 =
        // 244.
        return boxY + boxH + 4f;
    }

    // ============================================================
    // 横屏：动态构建容器块 (34px 窄块 → 向下延展)
    // ============================================================
    public static float drawContainerBlock(WndDanmakuPact wnd, ContainerEffectorCard container,
                                           float x, float y, int indentLevel, List<Runnable> deferredJumpTraces) {
        // currentY only supplies the connector and box positions. Children are placed from bottomY
        // further down.
        float currentY = y;
        // It has the same 34px width as the landscape condition block, so both nest in the same
        // 20px column.
        float boxW = 34f;
        // 58px fits the jump controls at +46..+52 below slot 2. When both slots hold jumps, slot
        // 2's controls go below slot 1's at +52..+58 and the box grows to 64px. Without them the
        // box is 46px.
        boolean bothJump = container.nestedEffector1 instanceof JumpEffectorCard && container.nestedEffector2 instanceof JumpEffectorCard;
        // With one jump, the 58px height holds its controls at +46..+52. With no jump, the box
        // ends at 46, 2px below slot 2's bottom at +44.
        float boxH = bothJump ? 64f : (container.nestedEffector1 instanceof JumpEffectorCard || container.nestedEffector2 instanceof JumpEffectorCard) ? 58f : 46f;
        // boxX = x - 7 centres 34px on the 20px column.
        float boxX = x + (20f - boxW) / 2f;
        // With y = 100 the box top is 98, and the connector runs from 96 to 100.
        float boxY = currentY - 2f;

        // 上→下直连线
        ColorBlock lineV = new ColorBlock(1, 4, -8497214);
        // The connector is centred at boxX + 17, the column centre x + 10.
        lineV.x = boxX + boxW / 2f; lineV.y = currentY - 4f; wnd.circuitGroup.add(lineV);

        // 容器块背景 + 边框
        ColorBlock bgPlate = new ColorBlock(boxW, boxH, 343824322);
        // The plate is aligned to the pixel grid before the borders are laid on it.
        bgPlate.x = boxX; bgPlate.y = boxY; PixelScene.align(bgPlate); wnd.circuitGroup.add(bgPlate);
        ColorBlock bdrT = new ColorBlock(boxW, 1, -2001494565); bdrT.x = boxX; bdrT.y = boxY; wnd.circuitGroup.add(bdrT);
        ColorBlock bdrB = new ColorBlock(boxW, 1, -2001494565); bdrB.x = boxX; bdrB.y = boxY + boxH - 1; wnd.circuitGroup.add(bdrB);
        ColorBlock bdrL = new ColorBlock(1, boxH, -2001494565); bdrL.x = boxX; bdrL.y = boxY; wnd.circuitGroup.add(bdrL);
        ColorBlock bdrR = new ColorBlock(1, boxH, -2001494565); bdrR.x = boxX + boxW - 1; bdrR.y = boxY; wnd.circuitGroup.add(bdrR);

        // 容器四角总线节点
        ColorBlock c1 = new ColorBlock(2, 2, -3029783); c1.x = boxX; c1.y = boxY; wnd.circuitGroup.add(c1);
        // Corner nodes on the right and bottom are offset by their 2px size.
        ColorBlock c2 = new ColorBlock(2, 2, -3029783); c2.x = boxX+boxW-2; c2.y = boxY; wnd.circuitGroup.add(c2);
        ColorBlock c3 = new ColorBlock(2, 2, -3029783); c3.x = boxX; c3.y = boxY+boxH-2; wnd.circuitGroup.add(c3);
        ColorBlock c4 = new ColorBlock(2, 2, -3029783); c4.x = boxX+boxW-2; c4.y = boxY+boxH-2; wnd.circuitGroup.add(c4);

        RenderedTextBlock tag = WndDanmakuPact.renderCircuitText(5);
        tag.hardlight(-8497214); tag.alpha(0.85f);
        tag.text(DanmakuText.get("tag_cont"));
        // The tag is centred on the 34px width, 2px below the top.
        tag.setPos(boxX + (boxW - tag.width()) / 2f, boxY + 2f); PixelScene.align(tag); wnd.circuitGroup.add(tag);

        // Slot 1 is centred horizontally: (34 - 16) / 2 = 9.
        float slot1X = boxX + 9f;
        // Slot 1 spans +8..+24 vertically, under the tag and its label.
        float slot1Y = boxY + 8f;

        // 竖向容器内条槽带底板 1
        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, slot1X, slot1Y, 16, -1185802, -3029783, -8497214);
        // Slot labels "1" and "2" are fixed text, not localised keys.
        RenderedTextBlock l1 = WndDanmakuPact.renderCircuitText(5); l1.hardlight(-8497214); l1.text("1"); l1.setPos(slot1X + (16 - l1.width()) / 2f, slot1Y - 4f); PixelScene.align(l1); wnd.circuitGroup.add(l1);
        // A filled slot 1 is collected into the backpack and cleared on success. An empty one
        // opens a card choice with index 1.
        ItemButton btnSlot1 = new ItemButton() {
            @Override protected void onClick() {
                if (container.nestedEffector1 != null) { if (container.nestedEffector1.collect(Dungeon.hero.belongings.backpack)) { container.nestedEffector1 = null; wnd.saveState(); wnd.buildCircuit(); } else GLog.w(DanmakuText.get("bag_full")); }
                else wnd.selectCardForContainer(container, 1);
            }
            // The long click passes nestedEffector1, possibly null.
            @Override protected boolean onLongClick() { return wnd.handleSocketLongClick(container.nestedEffector1); }
            @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
        };
        // The button covers slot 1's 16px plate.
        btnSlot1.setRect(slot1X, slot1Y, 16, 16);
        if (container.nestedEffector1 != null) btnSlot1.item(container.nestedEffector1); else btnSlot1.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        // The button is added before the linking trace, which starts at its bottom edge.
        wnd.circuitGroup.add(btnSlot1);

        // Slot 1 ends at +24. A 4px trace reaches slot 2 at +28.
        DanmakuBlueprintRenderer.drawVerticalTrace(wnd, boxX + boxW / 2f, slot1Y + 16, 4, true, false);

        // Slot 2 shares slot 1's x, so the two are stacked vertically.
        float slot2X = boxX + 9f;
        // Slot 2 spans +28..+44, leaving 2px to the 46px box bottom when no jump row is present.
        float slot2Y = boxY + 28f;

        // 竖向容器内条槽带底板 2
        DanmakuBlueprintRenderer.drawSmallSocketPlate(wnd, slot2X, slot2Y, 16, -1185802, -3029783, -8497214);
        // Slot 2's label is 4px above it, at +24, just under the trace from slot 1.
        RenderedTextBlock l2 = WndDanmakuPact.renderCircuitText(5); l2.hardlight(-8497214); l2.text("2"); l2.setPos(slot2X + (16 - l2.width()) / 2f, slot2Y - 4f); PixelScene.align(l2); wnd.circuitGroup.add(l2);
        // An empty slot 2 opens a card choice with index 2.
        ItemButton btnSlot2 = new ItemButton() {
            @Override protected void onClick() {
                if (container.nestedEffector2 != null) { if (container.nestedEffector2.collect(Dungeon.hero.belongings.backpack)) { container.nestedEffector2 = null; wnd.saveState(); wnd.buildCircuit(); } else GLog.w(DanmakuText.get("bag_full")); }
                else wnd.selectCardForContainer(container, 2);
            }
            // The long click passes nestedEffector2, possibly null.
            @Override protected boolean onLongClick() { return wnd.handleSocketLongClick(container.nestedEffector2); }
            @Override protected NinePatch bg() { return Chrome.get(Chrome.Type.BLANK); }
        };
        // The button covers slot 2's plate.
        btnSlot2.setRect(slot2X, slot2Y, 16, 16);
        if (container.nestedEffector2 != null) btnSlot2.item(container.nestedEffector2); else btnSlot2.item(new WndBag.Placeholder(ItemSpriteSheet.SPELL_HOLDER));
        // Slot 2's button is added before the jump rows, which lie below it.
        wnd.circuitGroup.add(btnSlot2);

        // ★跳转指令编辑器内嵌 (竖向容器卡槽1)
        if (container.nestedEffector1 instanceof JumpEffectorCard) {
            // The cast follows the instanceof test.
            JumpEffectorCard jec = (JumpEffectorCard) container.nestedEffector1;
            // Slot 1's trace starts at the box's centre line.
            final float startX = boxX + boxW / 2f;
            // Both slots' traces start 2px below the box, wherever their controls sit.
            final float btnBottom = boxY + boxH + 2f;

            // Unlike the portrait editors, this reads wnd.buff.maxSlots at click time. With
            // maxSlots 5, target 0 becomes 4.
            ArrowButton btnDec = new ArrowButton("<", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot - 1 + wnd.buff.maxSlots) % wnd.buff.maxSlots; wnd.saveState(); wnd.buildCircuit(); } };
            // Slot 1's controls always sit at +46..+52, the row just below slot 2.
            btnDec.setRect(boxX + 7, boxY + 46, 5, 6); PixelScene.align(btnDec); wnd.circuitGroup.add(btnDec);
            RenderedTextBlock tgtLbl = WndDanmakuPact.renderCircuitText(5);
            // The label colour comes from indentLevel, so it varies with nesting depth.
            tgtLbl.hardlight(DanmakuBlueprintRenderer.getTierStrokeColor(indentLevel)); tgtLbl.text(String.valueOf(jec.targetSlot + 1));
            // The label at +14 sits between the arrows at +7 and +22.
            tgtLbl.setPos(boxX + 14, boxY + 46); PixelScene.align(tgtLbl); wnd.circuitGroup.add(tgtLbl);
            // The increment wraps with the current maxSlots. With 5 slots, 4 becomes 0.
            ArrowButton btnInc = new ArrowButton(">", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot + 1) % wnd.buff.maxSlots; wnd.saveState(); wnd.buildCircuit(); } };
            btnInc.setRect(boxX + 22, boxY + 46, 5, 6); PixelScene.align(btnInc); wnd.circuitGroup.add(btnInc);
            
            // jec.targetSlot is read when the trace runs, as in the landscape condition block.
            deferredJumpTraces.add(new Runnable() { @Override public void run() { DanmakuBlueprintRenderer.drawLandscapeJumpTrace(wnd, startX, btnBottom, jec.targetSlot, indentLevel); } });
        }

        // ★跳转指令编辑器内嵌 (竖向容器卡槽2)
        if (container.nestedEffector2 instanceof JumpEffectorCard) {
            // The cast follows the instanceof test.
            JumpEffectorCard jec = (JumpEffectorCard) container.nestedEffector2;
            // Beside slot 1's trace, this one starts 4px right of the centre.
            final float startX = boxX + boxW / 2f + (bothJump ? 4f : 0f);
            // The trace starts at the same Y as slot 1's, 2px below the box.
            final float btnBottom = boxY + boxH + 2f;

            // The controls sit 12px above the bottom: at +46 alone, or at +52 under slot 1's.
            ArrowButton btnDec = new ArrowButton("<", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot - 1 + wnd.buff.maxSlots) % wnd.buff.maxSlots; wnd.saveState(); wnd.buildCircuit(); } };
            // With only slot 2 holding a jump, boxH is 58 and the row is at 46. With both, boxH is
            // 64 and it is at 52.
            btnDec.setRect(boxX + 7, boxY + boxH - 12, 5, 6); PixelScene.align(btnDec); wnd.circuitGroup.add(btnDec);
            RenderedTextBlock tgtLbl = WndDanmakuPact.renderCircuitText(5);
            // The colour follows indentLevel, as for slot 1.
            tgtLbl.hardlight(DanmakuBlueprintRenderer.getTierStrokeColor(indentLevel)); tgtLbl.text(String.valueOf(jec.targetSlot + 1));
            tgtLbl.setPos(boxX + 14, boxY + boxH - 12); PixelScene.align(tgtLbl); wnd.circuitGroup.add(tgtLbl);
            ArrowButton btnInc = new ArrowButton(">", 5) { @Override protected void onClick() { jec.targetSlot = (jec.targetSlot + 1) % wnd.buff.maxSlots; wnd.saveState(); wnd.buildCircuit(); } };
            // The ">" button shares the computed row, boxY + boxH - 12.
            btnInc.setRect(boxX + 22, boxY + boxH - 12, 5, 6); PixelScene.align(btnInc); wnd.circuitGroup.add(btnInc);
            
            // targetSlot is read at run time, and startX is already shifted when both slots jump.
            deferredJumpTraces.add(new Runnable() { @Override public void run() { DanmakuBlueprintRenderer.drawLandscapeJumpTrace(wnd, startX, btnBottom, jec.targetSlot, indentLevel); } });
        }

        // bottomY is threaded through both slots. Slot 2's toggle and subtree go below slot 1's
        // expanded subtree, if there is one.
        float bottomY = boxY + boxH;

        // 递归卡槽1
        if (container.nestedEffector1 instanceof ConditionEffectorCard) {
            // The expanded flag is stored on the child card itself.
            ConditionEffectorCard nestedCond = (ConditionEffectorCard) container.nestedEffector1;
            ArrowButton btnToggle = new ArrowButton(nestedCond.expanded ? "-" : "+", 6) { @Override protected void onClick() { nestedCond.expanded = !nestedCond.expanded; wnd.buildCircuit(); } };
            // The toggle is centred 13px in from boxX and spans bottomY + 2..+10.
            btnToggle.setRect(boxX + (boxW - 8) / 2f, bottomY + 2, 8, 8); wnd.circuitGroup.add(btnToggle);
            // The child is drawn at y = bottomY + 12 with indentLevel one deeper. Its return
            // replaces bottomY only when expanded.
            if (nestedCond.expanded) bottomY = drawConditionBlock(wnd, nestedCond, x, bottomY + 12f, indentLevel + 1, deferredJumpTraces);
        } else if (container.nestedEffector1 instanceof ContainerEffectorCard) {
            // A container in slot 1 recurses into this same method.
            ContainerEffectorCard nestedCont = (ContainerEffectorCard) container.nestedEffector1;
            ArrowButton btnToggle = new ArrowButton(nestedCont.expanded ? "-" : "+", 6) { @Override protected void onClick() { nestedCont.expanded = !nestedCont.expanded; wnd.buildCircuit(); } };
            btnToggle.setRect(boxX + (boxW - 8) / 2f, bottomY + 2, 8, 8); wnd.circuitGroup.add(btnToggle);
            // The nested container's result becomes the new bottomY for slot 2's placement.
            if (nestedCont.expanded) bottomY = drawContainerBlock(wnd, nestedCont, x, bottomY + 12f, indentLevel + 1, deferredJumpTraces);
        }

        // 递归卡槽2
        if (container.nestedEffector2 instanceof ConditionEffectorCard) {
            // Example: y = 100 with no jumps gives bottomY 144. An expanded 54px condition in slot
            // 1 drawn at 156 returns 208, so this toggle goes at 210..218.
            ConditionEffectorCard nestedCond = (ConditionEffectorCard) container.nestedEffector2;
            ArrowButton btnToggle = new ArrowButton(nestedCond.expanded ? "-" : "+", 6) { @Override protected void onClick() { nestedCond.expanded = !nestedCond.expanded; wnd.buildCircuit(); } };
            btnToggle.setRect(boxX + (boxW - 8) / 2f, bottomY + 2, 8, 8); wnd.circuitGroup.add(btnToggle);
            // The child is placed at bottomY + 12 from the updated bottomY, which may already
            // include slot 1's subtree.
            if (nestedCond.expanded) bottomY = drawConditionBlock(wnd, nestedCond, x, bottomY + 12f, indentLevel + 1, deferredJumpTraces);
        } else if (container.nestedEffector2 instanceof ContainerEffectorCard) {
            // A container in slot 2 recurses the same way.
            ContainerEffectorCard nestedCont = (ContainerEffectorCard) container.nestedEffector2;
            ArrowButton btnToggle = new ArrowButton(nestedCont.expanded ? "-" : "+", 6) { @Override protected void onClick() { nestedCont.expanded = !nestedCont.expanded; wnd.buildCircuit(); } };
            btnToggle.setRect(boxX + (boxW - 8) / 2f, bottomY + 2, 8, 8); wnd.circuitGroup.add(btnToggle);
            // If expanded, the nested container's bottom becomes the result.
            if (nestedCont.expanded) bottomY = drawContainerBlock(wnd, nestedCont, x, bottomY + 12f, indentLevel + 1, deferredJumpTraces);
        }

        // The result is the box bottom when no child is expanded. Otherwise it is the bottom of
        // the last expanded subtree.
        return bottomY;
    }

}
