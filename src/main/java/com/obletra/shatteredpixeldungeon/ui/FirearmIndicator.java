/*
 * Draws a small square button that is shown only while the living hero holds a firearm and has a
 * living enemy to aim at; it displays the fire mode, the ammo count, optional hook-supplied badges
 * and a predicted hit chance. Each frame update() keeps or replaces the hero's remembered firearm
 * target, switches visibility, recolours the reticle and works out the hit percentage from a
 * Ballistica path and the weapon's spread. layout() places every part relative to x, y, width and
 * height, and mirrors the text when flipped. A click reloads an empty gun, fires at the remembered
 * target, or opens cell selection; a long click toggles auto mode or reloads.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Overheating;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.skillfx.LowAmmoPips;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

import java.util.List;

/**
 * 枪械指示器快速操作按钮
 */
public class FirearmIndicator extends Button {
    
    // ==================== UI 组件 ====================
    
    // 枪口小背景
    private ColorBlock bgBorder;       // 1px 深色边框
    private ColorBlock bgFace;         // 深枪黑正面
    private ColorBlock bgBevelTop;     // 1px 高光
    private ColorBlock bgBevelBottom;  // 1px 阴影

    // 弹膛槽 (枪口内部凹陷)
    private ColorBlock chamberBg;
    private ColorBlock chamberShadow;

    // 小准星
    private ColorBlock[] cornerBrackets;
    private ColorBlock[] crosshairSpokes;
    private ColorBlock reticleCenterDot;

    // 概率显示槽背景 (紧贴按钮正面)
    private ColorBlock probSlotBg;
    private ColorBlock probSlotDivider; // 分割线

    // 文字
    private BitmapText modeBadge;
    private BitmapText ammoText;
    private BitmapText leftBadgeText;
    private BitmapText rightBadgeText;
    public BitmapText probText;

    /**
     * When true, layout() swaps the mode badge, ammo count and side badges between the left and
     * right edges; set through flip(), which lays out again at once.
     */
    protected boolean flipped = false;
    
    // ==================== 指示器颜色常量 ====================
    
    // 背景色
    private static final int COLOR_BORDER = 0xFF14181D;       // 深色描边
    private static final int COLOR_FACE = 0xFF232932;         // 深灰主体
    private static final int COLOR_BEVEL_TOP = 0x2AFFFFFF;    // 半透明白色高光
    private static final int COLOR_BEVEL_BOTTOM = 0x33000000; // 柔和深阴影底
    
    // 弹膛槽
    private static final int COLOR_CHAMBER_BG = 0xFF171B20;
    private static final int COLOR_CHAMBER_SHADOW = 0x44000000;
    
    // 准星 — 灰色基础 / 浅色锁定 / 红色无弹
    private static final int COLOR_RETICLE_NORMAL = 0xFF94A3B8;  // 雾钛灰 (未锁定目标)
    private static final int COLOR_RETICLE_ACTIVE = 0xFFE2E8F0;  // 浅灰白 (已锁定目标)
    private static final int COLOR_RETICLE_EMPTY = 0xFFEF4444;   // 红色 (无弹)
    
    // 概率槽
    private static final int COLOR_SLOT_BG = 0xEE101317;
    private static final int COLOR_SLOT_DIVIDER = 0x2E475569;  // 半透明分割线
    // ==================== 初始化 ====================

    public FirearmIndicator() {
        super();
        
        // The button starts hidden and active stays true, so update() keeps running and can show
        // it once a target appears.
        setSize(Tag.SIZE, Tag.SIZE);
        visible = false;
        active = true;
    }
    
    @Override
    protected void createChildren() {
        // Children are added back to front, so later blocks draw over earlier ones: the face
        // covers all of the border except a 1px rim, and the reticle and text sit on top of the
        // chamber. Every block starts at 1x1 and gets its real size in layout().
        super.createChildren();

        // BG border — 1px 深色边框
        bgBorder = new ColorBlock(1, 1, COLOR_BORDER);
        add(bgBorder);

        // BG face — 深枪黑主体
        bgFace = new ColorBlock(1, 1, COLOR_FACE);
        add(bgFace);

        // 高光 — 1px (顶边)
        bgBevelTop = new ColorBlock(1, 1, COLOR_BEVEL_TOP);
        add(bgBevelTop);

        // 阴影 — 1px (底边)
        bgBevelBottom = new ColorBlock(1, 1, COLOR_BEVEL_BOTTOM);
        add(bgBevelBottom);

        // 弹膛凹陷 (枪口内部)
        chamberBg = new ColorBlock(1, 1, COLOR_CHAMBER_BG);
        add(chamberBg);

        // 弹膛阴影 (上边黑色，模拟凹陷)
        chamberShadow = new ColorBlock(1, 1, COLOR_CHAMBER_SHADOW);
        add(chamberShadow);

        // 小准星
        // 四角括号 (8段)
        cornerBrackets = new ColorBlock[8];
        for (int i = 0; i < 8; i++) {
            cornerBrackets[i] = new ColorBlock(1, 1, COLOR_RETICLE_NORMAL);
            add(cornerBrackets[i]);
        }

        // 十字准线 (4段)
        crosshairSpokes = new ColorBlock[4];
        for (int i = 0; i < 4; i++) {
            crosshairSpokes[i] = new ColorBlock(1, 1, COLOR_RETICLE_NORMAL);
            add(crosshairSpokes[i]);
        }

        // 中心点
        reticleCenterDot = new ColorBlock(1, 1, COLOR_RETICLE_NORMAL);
        add(reticleCenterDot);

        // 概率显示槽
        probSlotBg = new ColorBlock(1, 1, COLOR_SLOT_BG);
        add(probSlotBg);

        probSlotDivider = new ColorBlock(1, 1, COLOR_SLOT_DIVIDER);
        add(probSlotDivider);

        // 射击模式 S/A（单发/连射）
        modeBadge = new BitmapText(PixelScene.pixelFont);
        // Text is drawn at half scale, so layout() multiplies the measured width by scale.x to get
        // the width on screen.
        modeBadge.scale.set(0.5f);
        add(modeBadge);

        // 弹药数量
        ammoText = new BitmapText(PixelScene.pixelFont);
        ammoText.scale.set(0.5f);
        add(ammoText);

        // 左右徽标 — 由 GameHooks 提供
        leftBadgeText = new BitmapText(PixelScene.pixelFont);
        leftBadgeText.scale.set(0.45f);
        // The side badges stay hidden until update() gets text for them from the hook, and
        // layout() positions a badge only while it is visible.
        leftBadgeText.visible = false;
        add(leftBadgeText);

        rightBadgeText = new BitmapText(PixelScene.pixelFont);
        rightBadgeText.scale.set(0.45f);
        rightBadgeText.visible = false;
        add(rightBadgeText);

        // 命中概率百分比
        probText = new BitmapText(PixelScene.pixelFont);
        // The hit chance is hidden until update() finds a cell to aim at.
        probText.scale.set(0.55f);
        probText.hardlight(0xFFFFFFFF);
        probText.visible = false;
    }
    
    // ==================== 辅助方法 ====================
    
    /** 设置所有准星部件的颜色 */
    private void setReticleColor(int color) {
        // Applies one colour to all thirteen reticle parts: eight bracket arms, four spokes and
        // the centre dot.
        for (ColorBlock cb : cornerBrackets) {
            cb.color(color);
        }
        for (ColorBlock cb : crosshairSpokes) {
            cb.color(color);
        }
        reticleCenterDot.color(color);
    }
    
    /** 获取英雄当前装备的枪械 */
    private Firearm getEquippedFirearm() {
        // Returns null when there is no hero, the hero is dead, or the weapon is not a Firearm
        // (instanceof is also false for a null weapon); every caller treats null as "nothing to
        // do".
        if (Dungeon.hero == null || !Dungeon.hero.isAlive()) return null;
        
        Item weapon = Dungeon.hero.belongings.weapon();
        
        if (weapon instanceof Firearm) {
            return (Firearm) weapon;
        }
        return null;
    }
    
    // ==================== 视图更新 ====================
    
    @Override
    public void update() {
        super.update();
        
        // Called every frame before any visibility decision, so it runs even while the button is
        // hidden.
        LowAmmoPips.ensure();
        
        // 当无目标时：无论弹匣空或非空，一律隐藏。
        // 当有目标时：弹匣空→显示空态(可点击换弹)，弹匣满→显示满态(可点击射击)
        Firearm firearm = getEquippedFirearm();
        
        // 始终尝试获取锁定目标
        Mob target = Dungeon.hero != null ? Dungeon.hero.getLastFirearmTargetEnemy() : null;
        boolean targetVisible = false;
        
        if (firearm != null && Dungeon.hero != null) {
            List<Mob> visibleEnemies = Dungeon.hero.getVisibleEnemies();
            // A new target is chosen when the remembered one is missing, dead or no longer in the
            // visible list. The nearest living visible enemy by level distance wins, and the
            // strict < keeps the first one in list order on a tie: with enemies at distances 3, 2,
            // 2, the first enemy at distance 2 is chosen. The choice is stored on the hero so
            // later frames and onClick use the same target; if every visible enemy is dead, null
            // is stored.
            if (target == null || !target.isAlive() || !visibleEnemies.contains(target)) {
                if (!visibleEnemies.isEmpty()) {
                    Mob best = null;
                    int minDist = Integer.MAX_VALUE;
                    for (Mob m : visibleEnemies) {
                        if (m.isAlive()) {
                            int dist = Dungeon.level.distance(Dungeon.hero.pos, m.pos);
                            if (dist < minDist) {
                                minDist = dist;
                                best = m;
                            }
                        }
                    }
                    target = best;
                    Dungeon.hero.setLastFirearmTargetEnemy(target);
                } else {
                    // With no enemy in view only the local target is cleared; the hero's
                    // remembered target is left as it was.
                    target = null;
                }
            }
            // 目标存活即显示
            targetVisible = (target != null && target.isAlive());
        }
        
        boolean shouldVisible = targetVisible;
        
        // updateTags is raised only when visibility actually changes, so the scene arranges its
        // tag buttons again once per show or hide and not every frame.
        if (shouldVisible != visible) {
            visible = shouldVisible;
            GameScene.updateTags = true;
        }
        
        // Everything below runs only while the button is shown; otherwise just the hit chance is
        // hidden.
        if (visible && firearm != null && Dungeon.hero != null) {
            // S/A 指示 — 天蓝（连射）/ 雾钛灰（单发）
            if (firearm.supportAuto()) {
                modeBadge.text(firearm.isAuto ? "A" : "S");
                modeBadge.hardlight(firearm.isAuto ? 0xFF38BDF8 : 0xFF94A3B8); // 连射=天光蓝, 单发=雾钛灰
                modeBadge.visible = true;
            } else {
                modeBadge.visible = false;
            }

            // The hook is asked every frame; its state supplies optional text and colour for each
            // side badge and an optional reticle colour.
            GameHooks.FirearmIndicatorState indicatorState = GameHooks.triggerFirearmIndicator(Dungeon.hero, firearm);

            if (indicatorState.leftBadgeText != null) {
                leftBadgeText.text(indicatorState.leftBadgeText);
                leftBadgeText.hardlight(indicatorState.leftBadgeColor);
                leftBadgeText.visible = true;
            } else {
                leftBadgeText.visible = false;
            }

            if (indicatorState.rightBadgeText != null) {
                rightBadgeText.text(indicatorState.rightBadgeText);
                rightBadgeText.hardlight(indicatorState.rightBadgeColor);
                rightBadgeText.visible = true;
            } else {
                rightBadgeText.visible = false;
            }
            
            // 弹药数量与准星颜色
            if (firearm.ammunition <= 0) {
                ammoText.text("0");
                ammoText.hardlight(COLOR_RETICLE_EMPTY);
                setReticleColor(COLOR_RETICLE_EMPTY);
            } else {
                ammoText.text(String.valueOf(firearm.ammunition));
                ammoText.hardlight(0xFFF1F5F9); // 云雾白数字
                
                // 准星：优先使用钩子给出的颜色；有目标时点亮，否则雾钛灰
                if (indicatorState.reticleColor != null) {
                    setReticleColor(indicatorState.reticleColor);
                } else {
                    setReticleColor(target != null && target.isAlive() ? COLOR_RETICLE_ACTIVE : COLOR_RETICLE_NORMAL);
                }
            }
            ammoText.visible = true;
            
            // 预测并显示命中概率
            int currentCell = -1;
            CellSelector currentSelector = GameScene.cellSelector;
            if (currentSelector != null && currentSelector.listener != null && 
                currentSelector.listener != GameScene.defaultCellListener) {
                PointF p = PointerEvent.currentHoverPos();
                if (p != null && !GameScene.isOverUI(p) && 
                    GameScene.scene != null && GameScene.scene.tiles != null) {
                    currentCell = GameScene.scene.tiles.screenToTile((int) p.x, (int) p.y, true);
                }
            }
            
            // 只有在未进行手动瞄准定位时，才采用锁定目标计算
            if (currentCell == -1 && target != null && target.isAlive()) {
                currentCell = target.pos;
            }
            
            // No prediction is shown when there is no aim cell or the aim cell is the hero's own
            // tile.
            if (currentCell != -1 && currentCell != Dungeon.hero.pos && Dungeon.level != null) {
                // 直接从英雄位置射线计算，沿途被遮挡即为未命中
                Ballistica ba = new Ballistica(Dungeon.hero.pos, currentCell, Ballistica.PROJECTILE);
                
                // The shot counts as blocked when the projectile path stops before the aim cell,
                // which gives 0%.
                boolean blocked = ba.collisionPos.intValue() != currentCell;
                
                float prob;
                if (blocked) {
                    prob = 0;
                } else {
                    // 目标张角按半格宽计算，命中率 prob = min(1, targetAngle / effectiveSpread)
                    float distTiles = Dungeon.level.distance(Dungeon.hero.pos, currentCell);
                    if (distTiles < 1f) distTiles = 1f;
                    float targetAngle = (float)(2.0 * Math.atan(0.5 / distTiles) * 180.0 / Math.PI);
                    
                    // 散布角取自 getEffectiveSpreadAngle()，再叠加过热后坐力
                    float spreadAngle = firearm.getEffectiveSpreadAngle();
                    
                    // Overheating recoil widens the spread by twice its value, in degrees.
                    Overheating heat = Dungeon.hero.buff(Overheating.class);
                    if (heat != null && heat.currentRecoil > 0) {
                        spreadAngle += heat.currentRecoil * 2.0f;
                    }
                    
                    // A spread of 0.01° or less counts as perfect accuracy, which also avoids
                    // dividing by almost zero; a spread no wider than the target also gives 100%.
                    // Otherwise the ratio is clamped to [0.01, 1], so an unblocked shot never
                    // shows under 1%. Example: at distance 4 with a 20° spread, 14.25 / 20 =
                    // 0.7125, shown as 71% in amber.
                    if (spreadAngle <= 0.01f) {
                        prob = 1.0f;
                    } else if (spreadAngle <= targetAngle) {
                        prob = 1.0f;
                    } else {
                        prob = targetAngle / spreadAngle;
                        prob = Math.max(0.01f, Math.min(1.0f, prob));
                    }
                }
                
                int percentage = Math.max(0, Math.min(100, Math.round(prob * 100)));
                probText.text(percentage + "%");
                
                // The text is measured after its content changes so that width() matches the new
                // string before it is centred.
                probText.measure();
                if (blocked || percentage == 0) {
                    // 0% — 无命中：暗淡灰色
                    probText.hardlight(0xFF94A3B8);
                } else if (percentage >= 90) {
                    // 绿色 — 极高概率
                    probText.hardlight(0xFF4ADE80);
                } else if (percentage >= 60) {
                    // 琥珀黄 — 高概率
                    probText.hardlight(0xFFFBBF24);
                } else if (percentage >= 30) {
                    // 橙色 — 中概率
                    probText.hardlight(0xFFFB923C);
                } else {
                    // 红色 — 低概率
                    probText.hardlight(0xFFF87171);
                }
                // Centres the text across the button and vertically inside the 7.5-high slot that
                // begins at y + 15, using the same formula as layout() so a new value is placed
                // correctly on this frame.
                float safeW = probText.width() * probText.scale.x;
                float safeH = probText.height() * probText.scale.y;
                probText.x = PixelScene.align(x + (width - safeW) / 2f);
                probText.y = PixelScene.align(y + 15 + (7.5f - safeH) / 2f);
                probText.visible = true;
            } else {
                probText.visible = false;
            }
            
        } else {
            probText.visible = false;
        }
    }
    
    @Override
    protected void layout() {
        // Inset scheme: the border fills the whole button, the face and bevels are inset by 1, and
        // the chamber is inset by 2. The chamber runs from y + 2 to y + 14.5, and the hit-chance
        // slot starts just below it at y + 15.
        super.layout();

        if (bgBorder != null) {
            bgBorder.x = x;
            bgBorder.y = y;
            bgBorder.size(width, height);
        }

        if (bgFace != null) {
            bgFace.x = x + 1;
            bgFace.y = y + 1;
            bgFace.size(width - 2, height - 2);
        }

        if (bgBevelTop != null) {
            bgBevelTop.x = x + 1;
            bgBevelTop.y = y + 1;
            bgBevelTop.size(width - 2, 1);
        }

        if (bgBevelBottom != null) {
            bgBevelBottom.x = x + 1;
            // The bottom bevel sits at height − 2, one pixel above the bottom row of the border.
            bgBevelBottom.y = y + height - 2;
            bgBevelBottom.size(width - 2, 1);
        }

        // 弹膛凹陷区
        if (chamberBg != null) {
            chamberBg.x = x + 2;
            chamberBg.y = y + 2;
            chamberBg.size(width - 4, 12.5f);
        }

        // 弹膛上边阴影 (凹陷感)
        if (chamberShadow != null) {
            chamberShadow.x = x + 2;
            chamberShadow.y = y + 2;
            chamberShadow.size(width - 4, 1);
        }

        // 准星 — 居中于枪口内
        float cx = x + width / 2f;
        // 8.25 is the middle of the chamber: its top at 2 plus half its 12.5 height.
        float cy = y + 8.25f;

        // The arms outline a box from cx − 5.5 to cx + 5.5 across (3 + 2.5 = 5.5 and 4.7 + 0.8 =
        // 5.5) and from cy − 4.5 to cy + 4.5 down (3.7 + 0.8 = 4.5 and 2 + 2.5 = 4.5).
        if (cornerBrackets != null && cornerBrackets.length >= 8) {
            // 左上
            cornerBrackets[0].x = cx - 5.5f; cornerBrackets[0].y = cy - 4.5f; cornerBrackets[0].size(2.5f, 0.8f);
            cornerBrackets[1].x = cx - 5.5f; cornerBrackets[1].y = cy - 4.5f; cornerBrackets[1].size(0.8f, 2.5f);
            // 右上
            cornerBrackets[2].x = cx + 3f;   cornerBrackets[2].y = cy - 4.5f; cornerBrackets[2].size(2.5f, 0.8f);
            cornerBrackets[3].x = cx + 4.7f; cornerBrackets[3].y = cy - 4.5f; cornerBrackets[3].size(0.8f, 2.5f);
            // 左下
            cornerBrackets[4].x = cx - 5.5f; cornerBrackets[4].y = cy + 3.7f; cornerBrackets[4].size(2.5f, 0.8f);
            cornerBrackets[5].x = cx - 5.5f; cornerBrackets[5].y = cy + 2.f;  cornerBrackets[5].size(0.8f, 2.5f);
            // 右下
            cornerBrackets[6].x = cx + 3f;   cornerBrackets[6].y = cy + 3.7f; cornerBrackets[6].size(2.5f, 0.8f);
            cornerBrackets[7].x = cx + 4.7f; cornerBrackets[7].y = cy + 2.f;  cornerBrackets[7].size(0.8f, 2.5f);
        }

        // Each spoke is 1.8 long and starts 1.4 from the centre, so the top spoke spans cy − 3.2
        // to cy − 1.4 and leaves a gap around the 1x1 centre dot.
        if (crosshairSpokes != null && crosshairSpokes.length >= 4) {
            // 上
            crosshairSpokes[0].x = cx - 0.4f; crosshairSpokes[0].y = cy - 3.2f; crosshairSpokes[0].size(0.8f, 1.8f);
            // 下
            crosshairSpokes[1].x = cx - 0.4f; crosshairSpokes[1].y = cy + 1.4f; crosshairSpokes[1].size(0.8f, 1.8f);
            // 左
            crosshairSpokes[2].x = cx - 3.2f; crosshairSpokes[2].y = cy - 0.4f; crosshairSpokes[2].size(1.8f, 0.8f);
            // 右
            crosshairSpokes[3].x = cx + 1.4f; crosshairSpokes[3].y = cy - 0.4f; crosshairSpokes[3].size(1.8f, 0.8f);
        }

        if (reticleCenterDot != null) {
            reticleCenterDot.x = cx - 0.5f;
            reticleCenterDot.y = cy - 0.5f;
            reticleCenterDot.size(1, 1);
        }

        // 模式标识 — 靠左上
        if (modeBadge != null) {
            // The mode badge sits 3 from the left edge, or at width − 6 when flipped; the ammo
            // count mirrors it on the other side.
            modeBadge.x = PixelScene.align(x + (flipped ? width - 6 : 3));
            modeBadge.y = PixelScene.align(y + 2.5f);
        }

        // 弹匣数字 — 靠右上
        if (ammoText != null) {
            // The ammo count is measured first so that its right edge can sit 3 from the border
            // using its scaled width.
            ammoText.measure();
            ammoText.x = PixelScene.align(x + (flipped ? 3 : width - ammoText.width() * ammoText.scale.x - 3));
            ammoText.y = PixelScene.align(y + 2.5f);
        }

        // Each side badge is centred vertically on the reticle line at cy and kept 2.5 from its
        // edge; the two badges swap sides when flipped.
        if (leftBadgeText != null && leftBadgeText.visible) {
            leftBadgeText.measure();
            leftBadgeText.x = PixelScene.align(x + (flipped ? width - leftBadgeText.width() * leftBadgeText.scale.x - 2.5f : 2.5f));
            leftBadgeText.y = PixelScene.align(cy - leftBadgeText.height() * leftBadgeText.scale.y / 2f);
        }

        if (rightBadgeText != null && rightBadgeText.visible) {
            rightBadgeText.measure();
            rightBadgeText.x = PixelScene.align(x + (flipped ? 2.5f : width - rightBadgeText.width() * rightBadgeText.scale.x - 2.5f));
            rightBadgeText.y = PixelScene.align(cy - rightBadgeText.height() * rightBadgeText.scale.y / 2f);
        }

        // 概率显示槽
        if (probSlotBg != null) {
            // The slot runs from y + 15 to y + 22.5 and is inset by 1.5 on each side; the divider
            // is a 0.7-high line along its top edge.
            probSlotBg.x = x + 1.5f;
            probSlotBg.y = y + 15;
            probSlotBg.size(width - 3, 7.5f);
        }

        if (probSlotDivider != null) {
            probSlotDivider.x = x + 2;
            probSlotDivider.y = y + 15;
            probSlotDivider.size(width - 4, 0.7f);
        }

        if (probText != null && probText.visible) {
            float safeW = probText.width() * probText.scale.x;
            float safeH = probText.height() * probText.scale.y;
            probText.x = PixelScene.align(x + (width - safeW) / 2f);
            probText.y = PixelScene.align(y + 15 + (7.5f - safeH) / 2f);
        }
    }
    
    /**
     * Lays the button out again at once so the mirrored positions take effect without waiting for
     * a resize.
     */
    public void flip(boolean value) {
        flipped = value;
        layout();
    }
    
    // ==================== 交互事件 ====================
    
    @Override
    protected void onPointerDown() {
        super.onPointerDown();
        // The pressed tint is put back to COLOR_FACE in onPointerUp().
        if (bgFace != null) bgFace.color(0xFF333B47); // 点击时微微点亮
        Sample.INSTANCE.play("sounds/click.mp3");
    }
    
    @Override
    protected void onPointerUp() {
        super.onPointerUp();
        if (bgFace != null) bgFace.color(COLOR_FACE);
    }
    
    @Override
    protected void onClick() {
        super.onClick();
        
        // GameScene.cancel() runs on every click that gets past the hero checks, and when it
        // returns true the click ends there.
        if (Dungeon.hero == null || !Dungeon.hero.ready || GameScene.cancel()) {
            return;
        }
        
        Firearm firearm = getEquippedFirearm();
        if (firearm != null) {
            // A gun reloads when it has no ammunition or its bullet slot is empty. Otherwise it
            // fires at the remembered target (the one update() kept or chose) if that target is
            // alive and its cell is in the hero's field of view; if not, cell selection opens with
            // the firearm's emitter as the listener.
            if (firearm.ammunition <= 0 || firearm.bulletslot.isEmpty()) {
                firearm.doLoad();
            } else {
                Mob lastTarget = Dungeon.hero.getLastFirearmTargetEnemy();
                if (lastTarget != null && lastTarget.isAlive() && Dungeon.level != null && Dungeon.level.heroFOV[lastTarget.pos]) {
                    firearm.shootAt(lastTarget.pos);
                } else {
                    GameScene.selectCell(firearm.emitter);
                }
            }
        }
    }
    
    @Override
    protected boolean onLongClick() {
        // On guns that support auto fire, a long click toggles the mode and logs the burst count
        // when switching to auto; other guns reload. It returns true only while a firearm is held.
        Firearm firearm = getEquippedFirearm();
        if (firearm != null) {
            if (firearm.supportAuto()) {
                firearm.isAuto = !firearm.isAuto;
                if (firearm.isAuto) {
                    GLog.i(Messages.get(FirearmIndicator.class, "switched_auto", firearm.getAutoBurstCount()));
                } else {
                    GLog.i(Messages.get(FirearmIndicator.class, "switched_single"));
                }
            } else {
                firearm.doLoad();
            }
            return true;
        }
        return false;
    }
    
    @Override
    protected String hoverText() {
        // The hover text follows what a click would do: the empty-gun text when a reload would
        // happen, otherwise a text for the current mode or for reloading; with no firearm it
        // returns null.
        Firearm firearm = getEquippedFirearm();
        if (firearm != null) {
            if (firearm.ammunition <= 0 || firearm.bulletslot.isEmpty()) {
                return Messages.get(FirearmIndicator.class, "hover_empty");
            } else {
                if (firearm.supportAuto()) {
                    return firearm.isAuto ? Messages.get(FirearmIndicator.class, "hover_auto", firearm.getAutoBurstCount())
                            : Messages.get(FirearmIndicator.class, "hover_single_toggle");
                } else {
                    return Messages.get(FirearmIndicator.class, "hover_single_reload");
                }
            }
        }
        return null;
    }
}
