/*
 * Shows a pact buff's spell-card slots as a blueprint-style circuit and lets the player fill,
 * empty and zoom it. The window stacks three layers: a background group at the back, a scroll pane
 * wrapping the circuit group in the middle, and a foreground group holding the title, zoom
 * controls and header lines. DanmakuCircuitLayoutBuilder.buildCircuit receives this window and
 * fills the layers from the buff's card arrays. It runs at construction and again after every
 * insertion or removal. Socket clicks either take a card out of the buff or open a bag selector
 * that detaches a card from the backpack into the buff. Each change only marks the circuit dirty,
 * and the game is saved once when the window hides.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.effects.ShadowBox;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.bags.DanmakuBag;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndInfoItem;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.ui.Component;

import java.io.IOException;

/**
 * 符卡契约面板 - 电路蓝图风格
 * Danmaku Pact Panel - Circuit Blueprint Style
 * <p>
 * 颜色系统 Color system (COLOR_* 常量):
 *   BP_BG          0xF4F6F9   蓝图背景 blueprint background
 *   BP_GRID        0xE2E7ED   细线网格 faint grid lines
 *   BP_BORDER      0x8FA3B0   边框主线 border primary
 *   BP_BORDER_DARK 0xCFD6DC   边框深色 border dark
 *   PIN_BRASS      0xD4AF37   铜引脚 brass pin
 *   PIN_HIGHLIGHT  0xFFF9C4   金属高光 metal highlight
 *   WIRE_INACTIVE  0xB0BEC5   未激活电线 inactive wire
 *   WIRE_ACTIVE    0x0091EA   激活电线 active wire
 */
public class WndDanmakuPact extends Window {
    
    // ==================== 电路板风格配色 Circuit Board Colors ====================
    
    // 蓝图背景和网格 Blueprint background and grid
    static final int COLOR_BP_BG          = 0xFFF4F6F9; // 蓝图背景 blueprint background
    /**
     * Each value here has an opaque 0xFF alpha byte in front of the RGB listed in the class
     * comment.
     */
    static final int COLOR_BP_GRID        = 0xFFE2E7ED; // 细线网格 faint grid lines

    
    // 边框（蓝图风格）Border (blueprint style)
    static final int COLOR_BP_BORDER      = 0xFF8FA3B0; // 边框主线 border primary
    static final int COLOR_BP_BORDER_DARK = 0xFFCFD6DC; // 边框深色 border dark
    
    // 特殊色（蓝图风格）Special colors (blueprint style)
    static final int COLOR_PIN_BRASS      = 0xFFD4AF37; // 铜引脚 brass pin
    static final int COLOR_PIN_HIGHLIGHT  = 0xFFFFF9C4; // 金属高光 metal highlight

    static final int COLOR_WIRE_INACTIVE  = 0xFFB0BEC5; // 未激活电线 inactive wire
    static final int COLOR_WIRE_ACTIVE    = 0xFF0091EA; // 激活电线 active wire

    
    // 焊点 Solder joint
    static final int COLOR_SOLDER_JOINT   = 0xFFD4AF37; // 焊点铜色 solder copper
    
    // ==================== 引用 References ====================
    
    PublicGroup circuitGroup;
    /**
     * bgGroup goes behind everything and fgGroup above the scroll pane. fgMaskGroup lives inside
     * fgGroup, so it draws with the foreground.
     */
    PublicGroup bgGroup;
    PublicGroup fgGroup;
    PublicGroup fgMaskGroup;
    
    /**
     * Clicks and selectors read and write the slots, hooks and effectors arrays held here.
     */
    DanmakuPactBuff buff;
    float maxBottomY;
    float topJumpCornerY;
    float centerY = 60;
    
    // 流动动画 Flow animation
    private float flowTime = 0;
    
    /**
     * These start as empty arrays, not null, so a read of their length before any layout build
     * sees zero.
     */
    float[] slotCenterY = new float[0];
    int[] slotBulletX = new int[0];
    
    // ==================== 辅助函数 Helper Functions ====================
    
    /**
     * 获取自定义字体（如果启用了手写体）
     * Get custom font (if handwriting font is enabled)
     * @param size 字号 font size
     * @return BitmapFont 自定义字体，未启用时返回 null / Custom font or null
     */
    private static BitmapFont getCustomFont(int size) {
        // When the setting is off, null is returned, and renderCircuitText stores that null as the
        // block's font override.
        if (!SPDSettings.customFontDanmakuCircuit()) {
            return null;
        }
        // 字号按 defaultZoom 放大
        // Scale font size by defaultZoom
        int scaledSize = size * PixelScene.defaultZoom;
        // The requested size is multiplied by the scene zoom, so size 9 at a defaultZoom of 3
        // loads the face at 27.
        return Game.platform.getCustomFont("fonts/blue_butterfly_handwriting.ttf", scaledSize, true, false);
    }
    
    /**
     * 创建电路组件风格的文字块 Create circuit component style text block
     * @param size 字号 font size
     * @return RenderedTextBlock 文字块 text block
     */
    public static RenderedTextBlock renderCircuitText(int size) {
        RenderedTextBlock block = PixelScene.renderTextBlock(size);
        // Every circuit label is built borderless, and the handwriting override is applied only
        // when the setting enables it.
        block.noBorder = true;
        block.customFontOverride = getCustomFont(size);
        return block;
    }
    
    @Override
    public void update() {
        super.update();
        
        // flowTime grows by 60 units per second of elapsed time, so half a second adds 30.
        flowTime += Game.elapsed * 60f;
        
        // 更新所有蓝图着色的渐变方格颜色
        // Update colors for all blueprint-colored gradient blocks
        if (circuitGroup != null && !circuitGroup.isDestroyed()) {
            // Only GradientBlock children are recoloured; other gizmos in the circuit group keep
            // their colour.
            int len = circuitGroup.count();
            for (int i = 0; i < len; i++) {
                Gizmo g = circuitGroup.getChild(i);
                if (g instanceof GradientBlock) {
                    GradientBlock gb = (GradientBlock) g;
                    // The colour depends on the block's stored px/py position and the running
                    // time, which animates the gradient. Core blocks get a lightened variant of
                    // the same base colour.
                    int baseColor = DanmakuBlueprintRenderer.getGradientColorForTime(gb.px, gb.py, flowTime);
                    int color = gb.isCore ? DanmakuBlueprintRenderer.getLightenedColor(baseColor) : baseColor;
                    gb.color(color);
                }
            }
        }
    }

    // ==================== 手动缩放系统 Manual Zoom ====================

    /** 当前手动缩放比例 Current manual zoom scale (1.0 = 无缩放 no zoom) */
    static float blueprintZoom = 1.0f;
    /** 可选缩放档位 Available zoom level steps */
    private static final float[] ZOOM_LEVELS = {0.70f, 0.85f, 1.0f, 1.15f, 1.30f, 1.50f};
    /** 画布手动缩放滚动面板 Canvas scroll pane for manual zoom */
    BlueprintScrollPane scrollPane;
    /** 缩放容器 Container for scaled content */
    Component circuitContainer;

    RenderedTextBlock title;
    RenderedTextBlock subTitle;
    
    ArrowButton btnZoomOut;
    ArrowButton btnZoomIn;
    RenderedTextBlock txtZoom;

    ColorBlock headerLine1;
    ColorBlock headerLine2;


    public WndDanmakuPact(DanmakuPactBuff buff) {
        // The window starts at zero size with blank chrome; resizeWindow sets the real size later.
        super(0, 0, Chrome.get(Chrome.Type.BLANK));
        
        this.buff = buff;
        // The shadow is hidden so the blueprint canvas has no drop shadow around it.
        if (shadow != null) ((ShadowBox) shadow).visible = false;
        
        // 背景层 (Canvas背景 + 网格)
        bgGroup = new PublicGroup();
        // addToBack keeps the canvas background beneath the scroll pane and foreground.
        addToBack(bgGroup);
        
        // 内容容器 — 被缩放面板包裹
        circuitContainer = new Component();
        circuitGroup = new PublicGroup();
        // The circuit group sits inside the container, so scrolling and zooming by the pane move
        // and scale all circuit parts together.
        circuitContainer.add(circuitGroup);
        
        // 手动缩放滚动面板
        scrollPane = new BlueprintScrollPane(circuitContainer);
        // blueprintZoom is static, so a newly opened window starts at the zoom chosen in the
        // previous one.
        scrollPane.zoomScale = blueprintZoom;
        add(scrollPane);
        
        fgGroup = new PublicGroup();
        // The foreground is added after the scroll pane, so the title, zoom buttons and header
        // lines draw over the circuit and are not scaled with it.
        add(fgGroup);
        
        fgMaskGroup = new PublicGroup();
        fgGroup.add(fgMaskGroup);

        // 标题
        title = renderCircuitText(9);
        title.hardlight(0xFF1A365D); // 深蓝色 dark blue
        title.text(DanmakuText.get("circuit_title"));
        fgGroup.add(title);

        // 副标题
        subTitle = renderCircuitText(6);
        subTitle.hardlight(0xFF546E7A); // 灰蓝色 blue grey
        // The current dungeon depth is passed into the subtitle text.
        subTitle.text(DanmakuText.get("circuit_subtitle", Dungeon.depth));
        fgGroup.add(subTitle);

        // 缩放控件
        btnZoomOut = new ArrowButton("-", 5) {
            @Override
            protected void onClick() { changeZoom(-1); }
        };
        fgGroup.add(btnZoomOut);

        txtZoom = renderCircuitText(5);
        txtZoom.hardlight(0xFF1A365D);
        // The label shows the zoom as a whole percentage, for example 1.5 shown as 150%.
        txtZoom.text((int)(blueprintZoom * 100) + "%");
        fgGroup.add(txtZoom);

        btnZoomIn = new ArrowButton("+", 5) {
            @Override
            protected void onClick() { changeZoom(1); }
        };
        fgGroup.add(btnZoomIn);

        // 分隔线
        headerLine1 = new ColorBlock(1, 1, 0xFF90A4AE);
        fgGroup.add(headerLine1);
        headerLine2 = new ColorBlock(1, 1, 0xFFCFD8DC);
        fgGroup.add(headerLine2);

        // The first layout is built only after every layer exists, because the builder adds into
        // them.
        DanmakuCircuitLayoutBuilder.buildCircuit(this);
    }

    private void changeZoom(int delta) {
        // Index 2 is the 1.0 level, used when the stored zoom matches none of the steps.
        int curIdx = 2; // 默认 1.0
        for (int i = 0; i < ZOOM_LEVELS.length; i++) {
            // The levels are floats, so a match is any value within 0.02 rather than exact
            // equality.
            if (Math.abs(ZOOM_LEVELS[i] - blueprintZoom) < 0.02f) { curIdx = i; break; }
        }
        // The new index is clamped to the array bounds. At 0.70 (index 0), zooming out stays at
        // 0.70, while at 1.30 (index 4), zooming in moves to 1.50.
        int newIdx = Math.max(0, Math.min(ZOOM_LEVELS.length - 1, curIdx + delta));
        blueprintZoom = ZOOM_LEVELS[newIdx];
        if (scrollPane != null) scrollPane.setZoom(blueprintZoom);
        if (txtZoom != null) txtZoom.text((int)(blueprintZoom * 100) + "%");
    }
    
    /**
     * Every change calls this so the whole circuit is laid out again from the buff's current
     * arrays.
     */
    void buildCircuit() {
        DanmakuCircuitLayoutBuilder.buildCircuit(this);
    }
    
    /**
     * This exposes Window.resize so the layout builder can size the window to the circuit it drew.
     */
    void resizeWindow(int w, int h) {
        resize(w, h);
    }
    
    // 点击逻辑 / Click logic
    
    boolean handleSocketLongClick(SpellCard card) {
        // A null card yields false, so the caller can tell an empty socket from a handled long
        // click.
        if (card != null) {
            GameScene.show(new WndInfoItem(card));
            return true;
        }
        return false;
    }
    
    /**
     * Set by any change to the circuit and cleared by hide, so a window closed without edits does
     * no save.
     */
    private boolean circuitDirty = false;

    void saveState() {
        // 只标记脏数据，退出时统一存档
        // Just mark dirty, defer save to window close
        circuitDirty = true;
    }

    @Override
    public void hide() {
        // The flag is cleared before the save attempt, so a failed save is only reported and is
        // not retried on a later hide.
        super.hide();
        if (circuitDirty) {
            circuitDirty = false;
            try {
                Dungeon.saveAll();
            } catch (IOException e) {
                // A save failure only logs a warning with the exception message; the window still
                // closes.
                GLog.w(DanmakuText.get("save_fail", e.getMessage()));
            }
        }
    }
    
    void handleSocketClick(int type) {
        // type packs the socket as index times 3 plus kind, with kind 0 a danmaku slot, 1 a hook
        // and 2 an effector. For example, 7 gives kind 1 and index 2, the third hook.
        int kind = type % 3;
        int idx = type / 3;
        
        if (kind == 0) {
            SpellCard current = buff.slots[idx];
            // A filled socket is emptied, while an empty one opens a selector. When removal
            // reports failure, a bag-full warning is logged and nothing is saved or rebuilt.
            if (current != null) {
                if (buff.removeSlotCard(idx)) {
                    GLog.i(DanmakuText.get("took_danmaku"));
                    saveState();
                    buildCircuit();
                } else {
                    GLog.w(DanmakuText.get("bag_full"));
                }
            } else {
                selectCardForSlot(idx, 0);
            }
        } else if (kind == 1) {
            SpellCard current = buff.hooks[idx];
            if (current != null) {
                if (buff.removeHookCard(idx)) {
                    GLog.i(DanmakuText.get("took_hook"));
                    saveState();
                    buildCircuit();
                } else {
                    GLog.w(DanmakuText.get("bag_full"));
                }
            } else {
                selectCardForSlot(idx, 1);
            }
        } else if (kind == 2) {
            SpellCard current = buff.effectors[idx];
            if (current != null) {
                if (buff.removeEffectorCard(idx)) {
                    GLog.i(DanmakuText.get("took_eff"));
                    saveState();
                    buildCircuit();
                } else {
                    GLog.w(DanmakuText.get("bag_full"));
                }
            } else {
                selectCardForSlot(idx, 2);
            }
        }
    }
    
    private void selectCardForSlot(int slotIdx, int type) {
        // The same type codes as handleSocketClick decide the prompt text, which cards may be
        // picked and which buff array receives the card.
        GameScene.selectItem(new WndBag.ItemSelector() {
            @Override
            public String textPrompt() {
                switch (type) {
                    case 0:
                        // Sockets are numbered from one in the prompt, so index 0 reads as slot 1.
                        return DanmakuText.get("pick_danmaku", slotIdx + 1);
                    case 1:
                        return DanmakuText.get("pick_hook", slotIdx + 1);
                    case 2:
                        return DanmakuText.get("pick_eff", slotIdx + 1);
                    default:
                        return DanmakuText.get("pick_card");
                }
            }
            
            @Override
            public Class<? extends Bag> preferredBag() {
                // The selector opens on the danmaku bag first.
                return DanmakuBag.class;
            }
            
            @Override
            public boolean itemSelectable(Item item) {
                // Only spell cards of the matching role can be picked: danmaku for slots, hooks
                // for hooks and effectors for effectors.
                if (!(item instanceof SpellCard)) return false;
                SpellCard card = (SpellCard) item;
                switch (type) {
                    case 0:
                        return card.isDanmaku();
                    case 1:
                        return card.isHook();
                    case 2:
                        return card.isEffector();
                    default:
                        return false;
                }
            }
            
            @Override
            public void onSelect(Item item) {
                if (item instanceof SpellCard) {
                    // The picked card is detached from the hero's backpack before it is stored, so
                    // it leaves the inventory as it enters the circuit.
                    SpellCard detachedCard = (SpellCard) item.detach(Dungeon.hero.belongings.backpack);
                    if (detachedCard != null) {
                        switch (type) {
                            case 0:
                                // This writes into the socket without checking it; the click
                                // handler only opens this selector for an empty socket.
                                buff.slots[slotIdx] = detachedCard;
                                break;
                            case 1:
                                buff.hooks[slotIdx] = detachedCard;
                                break;
                            case 2:
                                buff.effectors[slotIdx] = detachedCard;
                                break;
                        }
                        GLog.i(DanmakuText.get("equipped", detachedCard.name()));
                    }
                    // The save mark and rebuild run even when detach returned null and nothing was
                    // stored.
                    saveState();
                    buildCircuit();
                }
            }
        });
    }
    
    /**
     * type 1 picks a hook for the condition; any other value picks an effector for the nested
     * slot.
     */
    void selectCardForCondition(ConditionEffectorCard parent, int type) {
        GameScene.selectItem(new WndBag.ItemSelector() {
            @Override
            public String textPrompt() {
                return type == 1 ? DanmakuText.get("pick_cond") : DanmakuText.get("pick_nested");
            }
            
            @Override
            public Class<? extends Bag> preferredBag() {
                return DanmakuBag.class;
            }
            
            @Override
            public boolean itemSelectable(Item item) {
                if (!(item instanceof SpellCard)) return false;
                SpellCard card = (SpellCard) item;
                // The filter follows the same split as the prompt: hooks when type is 1, effectors
                // otherwise.
                return type == 1 ? card.isHook() : card.isEffector();
            }
            
            @Override
            public void onSelect(Item item) {
                if (item instanceof SpellCard) {
                    SpellCard detachedCard = (SpellCard) item.detach(Dungeon.hero.belongings.backpack);
                    if (detachedCard != null) {
                        if (type == 1) {
                            // Attaching the detached card to the parent card's field makes it part
                            // of that effector rather than a top-level socket.
                            parent.conditionHook = detachedCard;
                        } else {
                            parent.nestedEffector = detachedCard;
                        }
                        GLog.i(DanmakuText.get("equipped_nested", detachedCard.name()));
                    }
                    saveState();
                    buildCircuit();
                }
            }
        });
    }
    
    /**
     * slotIndex 1 fills nestedEffector1, and any other value fills nestedEffector2.
     */
    void selectCardForContainer(ContainerEffectorCard parent, int slotIndex) {
        GameScene.selectItem(new WndBag.ItemSelector() {
                @Override
                public String textPrompt() { 
                    return DanmakuText.get("pick_carried");
                }
                
                @Override
                public Class<? extends Bag> preferredBag() { 
                    return DanmakuBag.class; 
                }
                
                @Override
                public boolean itemSelectable(Item item) {
                    if (!(item instanceof SpellCard)) return false;
                    SpellCard card = (SpellCard) item;
                    // Only effector cards may be carried by a container.
                    if (!card.isEffector()) return false;
                    
                    boolean isJump = card instanceof JumpEffectorCard;
                    // A jump effector is refused when the container's other slot already holds
                    // one. For example, picking for slot 1 while slot 2 has a JumpEffectorCard
                    // makes it unselectable.
                    if (isJump) {
                        // 两个槽位不能同时放跳跃效果器
                        // Both slots cannot hold jump effectors at the same time
                        if (slotIndex == 1 && parent.nestedEffector2 instanceof JumpEffectorCard) return false;
                        if (slotIndex == 2 && parent.nestedEffector1 instanceof JumpEffectorCard) return false;
                    }
                    return true;
                }
                
                @Override
                public void onSelect(Item item) {
                    if (item instanceof SpellCard) {
                        SpellCard detachedCard = (SpellCard) item.detach(Dungeon.hero.belongings.backpack);
                        if (detachedCard != null) {
                            if (slotIndex == 1) {
                                // Whatever was in the chosen container slot is replaced by the
                                // detached card.
                                parent.nestedEffector1 = detachedCard;
                            } else {
                                parent.nestedEffector2 = detachedCard;
                            }
                            GLog.i(DanmakuText.get("equipped_nested", detachedCard.name()));
                        }
                        // As in the other selectors, the circuit is marked dirty and rebuilt so
                        // the new nested card appears.
                        saveState();
                        buildCircuit();
                    }
                }
            });
    }
    
}
