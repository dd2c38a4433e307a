/*
 * Shows the forest ranger's quest window, whose title, text and buttons are chosen from the static
 * quest state. `Quest.type` selects the variant: 2 is moles, 3 is dandelion, and any other value
 * falls back to mushroom. The `given` and `processed` flags pick one of three stages: intro with
 * an accept button, progress with an OK button, or completion with farewell and, while a reward is
 * pending, a button that opens the reward window. The only state this window changes itself is
 * `given`, on accept.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.GiantDandelionSprite;
import com.obletra.shatteredpixeldungeon.sprites.GiantMushroomSprite;
import com.obletra.shatteredpixeldungeon.sprites.MoleMinerSprite;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;

/**
 * Forest Ranger quest dialog.
 */
public class WndForestRanger extends SafeWindow {

    /**
     * The window and every row use this fixed width, unlike the camera-scaled merchant windows.
     */
    private static final int WIDTH = 120;
    private static final int BTN_HEIGHT = 18;
    private static final int GAP = 4;

    private final ForestRanger ranger;

    public WndForestRanger(ForestRanger ranger) {
        this.ranger = ranger;
        initLayout(WIDTH, maxScreenHeight(16));
    }

    @Override
    protected void buildBody(VBox root) {
        root.gap(GAP);

        // 标题区域：Icon + Title
        // 任务类型：2 = 鼹鼠，3 = 蒲公英，其他 = 蘑菇
        IconTitle titlebar = new IconTitle();
        // The same type-to-variant mapping is repeated in every switch below, so a new quest type
        // needs a case in each to avoid the mushroom fallback.
        switch (ForestRanger.Quest.type) {
            case 2:
                titlebar.icon(new MoleMinerSprite());
                titlebar.label(Messages.get(this, "moles_title"));
                break;
            case 3:
                titlebar.icon(new GiantDandelionSprite());
                titlebar.label(Messages.get(this, "dandelion_title"));
                break;
            default:
                titlebar.icon(new GiantMushroomSprite());
                titlebar.label(Messages.get(this, "mushroom_title"));
                break;
        }
        titlebar.setRect(0, 0, WIDTH, 0);
        root.addItem(titlebar, WIDTH, titlebar.height(), LayoutAlign.STRETCH);

        // 内容区域：根据任务进度显示不同内容
        String msgText;
        // Stage order is not given, then given but not processed, then processed.
        if (!ForestRanger.Quest.given) {
            // 未接任务：显示任务介绍
            switch (ForestRanger.Quest.type) {
                case 2:
                    msgText = Messages.get(this, "intro_moles");
                    break;
                case 3:
                    msgText = Messages.get(this, "intro_dandelion");
                    break;
                default:
                    msgText = Messages.get(this, "intro_mushroom");
                    break;
            }
        } else if (!ForestRanger.Quest.processed) {
            // 任务进行中：显示进度
            switch (ForestRanger.Quest.type) {
                case 2:
                    int molesKilled = ForestRanger.Quest.molesKilled;
                    // The required count is fixed here for display only; the kill count itself
                    // comes from quest state.
                    int molesNeeded = 3;
                    msgText = Messages.get(this, "progress_moles", molesKilled, molesNeeded);
                    break;
                case 3:
                    msgText = Messages.get(this, "progress_dandelion");
                    break;
                default:
                    msgText = Messages.get(this, "progress_mushroom");
                    break;
            }
        } else {
            // 任务完成：显示完成信息
            switch (ForestRanger.Quest.type) {
                case 2:
                    msgText = Messages.get(this, "completed_moles");
                    break;
                case 3:
                    msgText = Messages.get(this, "completed_dandelion");
                    break;
                default:
                    msgText = Messages.get(this, "completed_mushroom");
                    break;
            }
        }
        RenderedTextBlock message = PixelScene.renderTextBlock(msgText, 6);
        root.addItem(message, LayoutAlign.STRETCH);

        root.addSpacer(GAP);

        // 选项区域：根据状态显示不同选项
        if (!ForestRanger.Quest.given) {
            // 未接任务：接受任务按钮
            RedButton btnAccept = new RedButton(Messages.get(this, "accept")) {
                @Override
                protected void onClick() {
                    // Accepting only sets the flag and closes; the next opening shows the progress
                    // stage.
                    ForestRanger.Quest.given = true;
                    hide();
                }
            };
            root.addItem(btnAccept, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH);
        } else if (!ForestRanger.Quest.processed) {
            // 任务进行中：确认按钮
            RedButton btnComplete = new RedButton(Messages.get(this, "ok")) {
                @Override
                protected void onClick() {
                    hide();
                }
            };
            root.addItem(btnComplete, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH);
        } else {
            // 任务完成：如果尚未领取奖励，显示酬谢按钮（打开专属奖励窗口）

            if (ForestRanger.Quest.rewardPending()) {
                RedButton btnReward = new RedButton(Messages.get(this, "reward")) {
                    @Override
                    protected void onClick() {
                        hide();
                        GameScene.show(new WndForestRangerReward(ranger));
                    }
                };
                btnReward.textColor(TITLE_COLOR);
                root.addItem(btnReward, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH);
            }

            // 关闭按钮
            RedButton btnFarewell = new RedButton(Messages.get(this, "farewell")) {
                @Override
                protected void onClick() {
                    hide();
                }
            };
            root.addItem(btnFarewell, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH);
        }
    }
}
