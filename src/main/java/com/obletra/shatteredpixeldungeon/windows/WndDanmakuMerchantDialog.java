/*
 * Builds the merchant's talk window and its slot-picking sub-window, which both read and write the
 * hero's gold, the hero's pact buff and the merchant's one-shot `inspired` flag. The main dialog
 * offers three options: open the card shop, sign a pact for 100 gold, or open the slot picker.
 * Signing and inspiring are gated on whether the hero already holds the pact buff. The slot picker
 * assigns one random mutation to a chosen pact slot. It can also return to a freshly built main
 * dialog. Both windows share the width rules and the square button class defined here.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.DanmakuMerchant;
import com.obletra.shatteredpixeldungeon.effects.particles.PurpleParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuContract;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuText;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.NewChrome;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Danmaku Merchant interaction dialog.
 * Uses SafeWindow + declarative VBox layout.
 */
public class WndDanmakuMerchantDialog extends SafeWindow {

    /**
     * Width caps for portrait and landscape; the actual width is also limited by the UI camera
     * width in the constructors.
     */
    private static final int WIDTH_P = 136;
    private static final int WIDTH_L = 168;
    
    private static final int MARGIN = 4;
    private static final int BTN_HEIGHT = 22;

    /**
     * The merchant whose sprite, name and `inspired` flag drive the dialog; it is passed on to the
     * shop and slot windows.
     */
    private final DanmakuMerchant npc;

    public WndDanmakuMerchantDialog(DanmakuMerchant npc) {
        super(NewChrome.getDanmakuMerchantWindow());
        
        this.npc = npc;

        // Responsive width: percentage first, fixed max last
        int camW = PixelScene.uiCamera.width;
        // Example: a landscape camera 240 wide gives min(168, 204) = 168; a portrait camera 135
        // wide gives min(136, 119) = 119.
        int width = PixelScene.landscape()
                ? Math.min(WIDTH_L, (int)(camW * 0.85f))
                : Math.min(WIDTH_P, camW - 16);
        // Width must be known before layout, since every row in `buildBody` is sized from
        // `maxLayoutWidth`.
        initLayout(width, maxScreenHeight(16));
    }

    @Override
    protected void buildBody(VBox root) {
        int w = maxLayoutWidth;

        root.gap(MARGIN);

        // Header with icon - use IconTitle for consistency
        IconTitle titlebar = new IconTitle(npc.sprite(), Messages.titleCase(npc.name()));
        titlebar.setRect(0, 0, w, 0);

        // Gold display
        RenderedTextBlock goldText = PixelScene.renderTextBlock(
                DanmakuText.get("d_gold", Dungeon.gold), 7);
        goldText.hardlight(0xFFD700);

        // Use HBox for header: titlebar + gold
        HBox header = new HBox();
        header.gap(2);
        // The title flexes to fill whatever width the gold label leaves, so a long gold number
        // narrows the title rather than overflowing.
        header.addFlex(titlebar, 1, LayoutAlign.CENTER);
        header.addItem(goldText, goldText.width(), goldText.height(), LayoutAlign.CENTER);
        header.packToWidth(w);
        root.addItem(header, w, -1, LayoutAlign.STRETCH);

        // Dialog text
        boolean hasPact = Dungeon.hero != null
                && Dungeon.hero.buff(DanmakuPactBuff.class) != null;
        // `hasPact` is sampled once while the window is built, and it decides the greeting, the
        // sign subtitle and colour, and the inspire button state. The click handlers re-check the
        // live buff instead of trusting this snapshot.
        String speechText = !hasPact
                ? DanmakuText.get("d_hello")
                : DanmakuText.get("d_hello_pact");

        RenderedTextBlock speech = PixelScene.renderTextBlock(6);
        speech.text(speechText, w);
        root.addItem(speech, LayoutAlign.STRETCH);

        root.addSpacer(2);

        // Option buttons
        // 1. 卡商
        DialogOptionButton btnBuy = new DialogOptionButton(
                DanmakuText.get("d_buy"),
                DanmakuText.get("d_buy_sub")) {
            @Override
            protected void onClick() {
                // The dialog closes before the shop opens, so only one merchant window is on
                // screen at a time.
                hide();
                GameScene.show(new WndDanmakuMerchant(npc));
            }
        };
        root.addItem(btnBuy, w, BTN_HEIGHT, LayoutAlign.STRETCH);

        // 2. 签契
        String signSubText = hasPact
                ? DanmakuText.get("d_signed_sub")
                : DanmakuText.get("d_sign_sub");
        DialogOptionButton btnSign = new DialogOptionButton(
                DanmakuText.get("d_sign"), signSubText) {
            @Override
            protected void onClick() {
                // Checks run in order: no hero, existing pact, then too little gold. Each failure
                // returns before any state changes.
                if (Dungeon.hero == null) return;
                if (Dungeon.hero.buff(DanmakuPactBuff.class) != null) {
                    GLog.w(DanmakuText.get("d_already"));
                    return;
                }
                if (Dungeon.gold < 100) {
                    GLog.w(DanmakuText.get("d_no_gold"));
                    return;
                }
                // Gold is taken only after every check has passed, and the pact buff is applied
                // right after.
                Dungeon.gold -= 100;
                Buff.affect(Dungeon.hero, DanmakuPactBuff.class);
                // A contract item is given only if the hero doesn't already carry one. If pickup
                // fails, it is dropped on the hero's tile instead.
                if (Dungeon.hero.belongings.getItem(DanmakuContract.class) == null) {
                    DanmakuContract contract = new DanmakuContract();
                    if (!contract.doPickUp(Dungeon.hero)) {
                        // 背包满:落到脚下
                        Dungeon.level.drop(contract, Dungeon.hero.pos).sprite.drop();
                    }
                }
                Sample.INSTANCE.play("sounds/cursed.mp3", 1f, Random.Float(0.97f, 1.03f));
                if (Dungeon.hero.sprite != null) {
                    Dungeon.hero.sprite.operate(Dungeon.hero.pos);
                    Dungeon.hero.sprite.centerEmitter().start(PurpleParticle.BURST, 0.05f, 10);
                }
                GLog.p(DanmakuText.get("d_signed"));
                // The window closes instead of refreshing; reopening it shows the signed state.
                hide();
            }
        };
        // Already signed disables the button; otherwise the subtitle is red when gold is under 100
        // and yellow when the price can be paid.
        if (hasPact) {
            btnSign.enable(false);
        } else if (Dungeon.gold < 100) {
            btnSign.setSubTextColor(0xFF6666);
        } else {
            btnSign.setSubTextColor(0xFFFF88);
        }
        root.addItem(btnSign, w, BTN_HEIGHT, LayoutAlign.STRETCH);

        // 3. 灵感 - 仅在已签契且尚未授予灵感时可点击
        String inspireSubText;
        // Three subtitle cases: no pact yet, inspiration already used on this merchant, or
        // available.
        if (!hasPact) {
            inspireSubText = DanmakuText.get("d_insp_need");
        } else if (npc.inspired) {
            inspireSubText = DanmakuText.get("d_insp_done");
        } else {
            inspireSubText = DanmakuText.get("d_insp_sub");
        }
        DialogOptionButton btnInspire = new DialogOptionButton(
                DanmakuText.get("m_tab_inspire"), inspireSubText) {
            @Override
            protected void onClick() {
                if (Dungeon.hero == null) return;
                DanmakuPactBuff pact = Dungeon.hero.buff(DanmakuPactBuff.class);
                // The buff is fetched again here and handed to the slot window, which edits that
                // buff's slot mutations directly.
                if (pact == null) {
                    GLog.w(DanmakuText.get("d_insp_nopact"));
                    return;
                }
                hide();
                GameScene.show(new WndInspireSlot(npc, pact));
            }
        };
        // Clickable only with a pact and before this merchant's inspiration has been spent.
        if (!hasPact || npc.inspired) {
            btnInspire.enable(false);
        }
        root.addItem(btnInspire, w, BTN_HEIGHT, LayoutAlign.STRETCH);
    }

    // ── 方形按钮组件 ────────────────────────────────────────────────

    /**
     * Selection button with square grey border style.
     * Uses i18n text with title and subtitle.
     */
    public static class DialogOptionButton extends Button {

        private NinePatch bg;
        private RenderedTextBlock titleText;
        private RenderedTextBlock subText;
        /**
         * Tracked separately from `active` so the press and release handlers can skip their
         * highlight and sound when disabled.
         */
        private boolean enabled = true;

        public DialogOptionButton(String title, String sub) {
            bg = Chrome.get(Chrome.Type.GREY_BUTTON_TR);
            add(bg);

            titleText = PixelScene.renderTextBlock(title, 8);
            titleText.hardlight(0xFFE4B5);
            add(titleText);

            if (sub != null && !sub.isEmpty()) {
                subText = PixelScene.renderTextBlock(sub, 6);
                subText.hardlight(0xBBBBBB);
                add(subText);
            }
        }

        /**
         * Has no effect on buttons built without a subtitle.
         */
        public void setSubTextColor(int color) {
            if (subText != null) {
                subText.hardlight(color);
            }
        }

        public void enable(boolean value) {
            enabled = value;
            active = value;
            // Disabled buttons are dimmed to 40% opacity on every part that exists.
            float alpha = value ? 1.0f : 0.4f;
            if (bg != null) bg.alpha(alpha);
            if (titleText != null) titleText.alpha(alpha);
            if (subText != null) subText.alpha(alpha);
        }

        @Override
        protected void layout() {
            super.layout();

            if (bg != null) {
                bg.x = x;
                bg.y = y;
                bg.size(width, height);
            }

            if (titleText != null) {
                if (subText != null) {
                    // Title and subtitle are stacked with a 1px gap and centred vertically. For
                    // example, heights 9 and 7 in a 22-high button give totalH 17 and start 2.5
                    // below the top.
                    float totalH = titleText.height() + subText.height() + 1;
                    float startY = y + (height - totalH) / 2;
                    titleText.setPos(x + 8, startY);
                    subText.setPos(x + 8, titleText.bottom() + 1);
                    PixelScene.align(titleText);
                    PixelScene.align(subText);
                } else {
                    // Without a subtitle, the title is centred on both axes.
                    titleText.setPos(
                            x + (width - titleText.width()) / 2,
                            y + (height - titleText.height()) / 2);
                    PixelScene.align(titleText);
                }
            }
        }

        @Override
        protected void onPointerDown() {
            // A disabled button gives no click sound, no brightening and no title highlight.
            if (!enabled) return;
            super.onPointerDown();
            if (bg != null) bg.brightness(1.3f);
            if (titleText != null) titleText.hardlight(0xFFFFFF);
            Sample.INSTANCE.play("sounds/click.mp3");
        }

        @Override
        protected void onPointerUp() {
            if (!enabled) return;
            super.onPointerUp();
            if (bg != null) bg.resetColor();
            // Restores the background colour and the title tint set in the constructor, undoing
            // the press highlight.
            if (titleText != null) titleText.hardlight(0xFFE4B5);
        }
    }

    // ── 灵感槽位选择子窗口 ──────────────────────────────────

    /**
     * Inspire slot selection sub-panel using the merchant background.
     * Uses SafeWindow + declarative VBox layout.
     */
    public static class WndInspireSlot extends SafeWindow {

        private final DanmakuMerchant npc;
        /**
         * The pact buff whose `slots`, `maxSlots` and `mutatedSlots` the picker reads and
         * modifies.
         */
        private final DanmakuPactBuff buff;

        public WndInspireSlot(DanmakuMerchant npc, DanmakuPactBuff buff) {
            super(NewChrome.getDanmakuMerchantWindow());
            
            this.npc = npc;
            this.buff = buff;

            // Responsive width: percentage first, fixed max last
            int camW = PixelScene.uiCamera.width;
            int width = PixelScene.landscape()
                    ? Math.min(WIDTH_L, (int)(camW * 0.85f))
                    : Math.min(WIDTH_P, camW - 16);
            initLayout(width, maxScreenHeight(16));
        }

        @Override
        protected void buildBody(VBox root) {
            int w = maxLayoutWidth;

            root.gap(MARGIN);

            // Title
            IconTitle titlebar = new IconTitle(npc.sprite(), DanmakuText.get("d_insp_title"));
            titlebar.setRect(0, 0, w, 0);
            root.addItem(titlebar, w, titlebar.height(), LayoutAlign.STRETCH);

            // Prompt text
            RenderedTextBlock prompt = PixelScene.renderTextBlock(
                    DanmakuText.get("d_insp_prompt"), 6);
            root.addItem(prompt, LayoutAlign.STRETCH);

            root.addSpacer(2);

            // Slot buttons
            for (int i = 0; i < buff.maxSlots; i++) {
                // A final copy of the loop index is needed so the anonymous click handler can
                // capture it.
                final int slotIdx = i;
                SpellCard card = buff.slots[slotIdx];

                // A slot with no map entry counts as NONE; a null stored value also falls back to
                // the NONE title and text below.
                DanmakuPactBuff.MutationType curMut = buff.mutatedSlots.containsKey(slotIdx)
                        ? buff.mutatedSlots.get(slotIdx)
                        : DanmakuPactBuff.MutationType.NONE;
                String mutName = (curMut != null && curMut != DanmakuPactBuff.MutationType.NONE)
                        ? curMut.title()
                        : DanmakuPactBuff.MutationType.NONE.title();

                String cardName = card != null
                        ? card.name()
                        : DanmakuText.get("no_card");

                // Slot numbers are shown 1-based, so the first slot reads as slot 1.
                String titleStr = DanmakuText.get("d_slot_title", slotIdx + 1, mutName);
                String subStr = cardName + " · "
                        + ((curMut != null && curMut != DanmakuPactBuff.MutationType.NONE)
                        ? curMut.desc()
                        : DanmakuText.get("d_tap_compile"));

                DialogOptionButton btnSlot = new DialogOptionButton(titleStr, subStr) {
                    @Override
                    protected void onClick() {
                        // NPC 的灵感只能使用一次，用于给槽位染上变异
                        if (npc.inspired) { hide(); return; }
                        // The flag is set before the roll, so any slot tap uses up this merchant's
                        // single inspiration.
                        npc.inspired = true;
                        // 随机一个变异
                        DanmakuPactBuff.MutationType[] pool = {
                                DanmakuPactBuff.MutationType.OVERCLOCK,
                                DanmakuPactBuff.MutationType.IMPACT,
                                DanmakuPactBuff.MutationType.ACCELERATION,
                                DanmakuPactBuff.MutationType.ECHO,
                                DanmakuPactBuff.MutationType.PIERCING,
                                DanmakuPactBuff.MutationType.HOMING,
                                DanmakuPactBuff.MutationType.ELEMENTAL,
                                DanmakuPactBuff.MutationType.CHAOS };
                        ArrayList<DanmakuPactBuff.MutationType> candidates
                                = new ArrayList<>();
                        // The slot's current mutation is left out, so the roll always changes it.
                        // NONE is not in the pool, so an unmutated slot can get any of the eight.
                        for (DanmakuPactBuff.MutationType m : pool) {
                            if (m != curMut) candidates.add(m);
                        }
                        if (candidates.isEmpty()) candidates.add(pool[Random.Int(pool.length)]);
                        DanmakuPactBuff.MutationType chosen
                                = candidates.get(Random.Int(candidates.size()));
                        // Replaces any mutation the slot already had.
                        buff.mutatedSlots.put(slotIdx, chosen);
                        Sample.INSTANCE.play("fpd/mp3/danmaku/dmk_infuse.mp3", 0.95f,
                                Random.Float(0.97f, 1.03f));
                        if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
                            Dungeon.hero.sprite.operate(Dungeon.hero.pos);
                            Dungeon.hero.sprite.emitter().burst(SparkParticle.FACTORY, 8);
                        }
                        GLog.p(DanmakuText.get("d_inspired", slotIdx + 1, chosen.desc()));
                        hide();
                    }
                };
                root.addItem(btnSlot, w, BTN_HEIGHT, LayoutAlign.STRETCH);
            }

            // Back button
            DialogOptionButton btnBack = new DialogOptionButton(DanmakuText.get("d_back"), null) {
                @Override
                protected void onClick() {
                    hide();
                    // A new main dialog is built, so it re-reads the pact and `inspired` state.
                    GameScene.show(new WndDanmakuMerchantDialog(npc));
                }
            };
            // The back button is 4px shorter than the slot buttons.
            root.addItem(btnBack, w, BTN_HEIGHT - 4, LayoutAlign.STRETCH);
        }
    }
}
