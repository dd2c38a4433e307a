/*
 * Shows an item's info panel, with the hero's current gold and a buy button below it, then resizes
 * the window to fit. Buying checks the gold again, puts the item in the pack or drops it at the
 * hero's feet, takes the price and closes the window. The buy path clears the close callback
 * first, so only onBuySuccess runs. Any other way of closing runs onClose once, through hide.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

/**
 * 商人出售物品确认窗口
 */
public class WndMerchantItemTrade extends WndInfoItem {

    private static final float GAP = 3f;
    private static final int BTN_HEIGHT = 18;

    private Callback onCloseCallback;

    public WndMerchantItemTrade(Item item, int price, Callback onBuySuccess, Callback onClose) {
        super(item); // 使用WndInfoItem显示物品信息，height会自动设置

        this.onCloseCallback = onClose;

        // The parent constructor has already laid out the item info, so its height is where the
        // extra rows start.
        float pos = height; // 基于WndInfoItem设置后的height

        // Affordability is fixed when the window opens: it picks the button label and enabled
        // state, but the click checks the gold again.
        boolean canAfford = Dungeon.gold >= price;

        // 显示当前金币
        RenderedTextBlock goldInfo = PixelScene.renderTextBlock(Messages.get(WndMerchantItemTrade.class, "gold", Dungeon.gold), 6);
        goldInfo.hardlight(0xFFD700);
        goldInfo.setPos((width - goldInfo.width()) / 2, pos + GAP + 1);
        add(goldInfo);

        pos = goldInfo.bottom() + 2;

        // 购买按钮
        String btnText = canAfford ?
                Messages.get(WndMerchantItemTrade.class, "buy", price) :
                Messages.get(WndMerchantItemTrade.class, "no_gold", price);

        RedButton btnBuy = new RedButton(btnText) {
            @Override
            protected void onClick() {
                if (Dungeon.gold < price) {
                    GLog.w(Messages.get(WndMerchantItemTrade.class, "poor"));
                    return;
                }
                // If the pack refuses the item, it lands on the hero's cell instead, and the price
                // is still charged below.
                if (!item.doPickUp(Dungeon.hero)) {
                    Dungeon.level.drop(item, Dungeon.hero.pos).sprite.drop();
                    GLog.w(Messages.get(WndMerchantItemTrade.class, "dropped", item.name()));
                }
                Dungeon.gold -= price;
                Sample.INSTANCE.play("sounds/gold.mp3");
                GLog.i(Messages.get(WndMerchantItemTrade.class, "bought", item.name()));
                // 防止 hide() 再触发 onClose，然后执行 onBuySuccess
                WndMerchantItemTrade.this.onCloseCallback = null;
                WndMerchantItemTrade.this.hide();
                if (onBuySuccess != null) {
                    onBuySuccess.call();
                }
            }
        };
        btnBuy.setRect(0, pos + GAP, width, BTN_HEIGHT);
        btnBuy.icon(new ItemSprite(ItemSpriteSheet.GOLD));
        btnBuy.enable(canAfford);
        add(btnBuy);

        pos = btnBuy.bottom();

        resize(width, (int) pos);
    }

    @Override
    public void hide() {
        super.hide();
        if (onCloseCallback != null) {
            // The callback is cleared before it is called, so a second hide, even one made from
            // inside the callback, cannot run it again.
            Callback cb = onCloseCallback;
            onCloseCallback = null;
            cb.call();
        }
    }
}
