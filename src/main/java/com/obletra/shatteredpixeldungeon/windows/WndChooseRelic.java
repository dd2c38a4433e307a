/*
 * Dialog in which the hero picks one relic from an offer. Only candidates that the offer reports
 * as available to the hero are shown, as a row of slots. Clicking a slot selects it; that fills in
 * the name and description below, lays the window out again and moves a highlight frame behind the
 * chosen slot. The take button passes the selection to the offer, and only when the offer accepts
 * does the window close and notify the listener.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.items.relics.RelicOffer;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.InventorySlot;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.ColorBlock;

import java.util.ArrayList;

/**
 * 遗物拾取对话框: 从 {@link RelicOffer} 给出的候选里选一个.
 *
 * 布局: 标题 / 引导 / 候选格 (点格选中) / 所选名称 / 所选描述 / [取走].
 * 取走由 {@link RelicOffer#take} 完成, 对话框无取消按钮.
 */
public class WndChooseRelic extends SafeWindow {

	private static final int WIDTH_P = 120;
	private static final int WIDTH_L = 150;

	private static final int SLOT = 24;   // 候选格边长
	private static final int SLOT_GAP = 8;
	private static final int GAP = 2;
	private static final int BTN_H = 18;

	/** 选择结果监听: 拿走时回调被拾取的遗物. */
	public interface Listener {
		void onTaken(Relic relic);
	}

	private final RelicOffer offer;
	private final Listener listener;
	private final ArrayList<Relic> choices;
	private final int winWidth;

	private final ArrayList<InventorySlot> slots = new ArrayList<>();
	private ColorBlock frame;             // 选中态高亮框, select 时重定位
	private RenderedTextBlock name;
	private RenderedTextBlock desc;

	/**
	 * Index into both choices and slots, which are built in the same order.
	 */
	private int selected = 0;

	public WndChooseRelic(RelicOffer offer, Listener listener) {

		this.offer = offer;
		this.listener = listener;
		// 只展示可拾取的候选
		this.choices = offer.available(Dungeon.hero);
		winWidth = PixelScene.landscape() ? WIDTH_L : WIDTH_P;
		initLayout(winWidth, maxScreenHeight(16));

		// 有候选时默认选中第一个
		if (!choices.isEmpty()) select(0);
	}

	@Override
	protected void buildBody(VBox root) {

		root.gap(4);

		IconTitle title = new IconTitle(new ItemSprite(ItemSpriteSheet.CHEST, null),
				Messages.get(WndChooseRelic.class, "title"));
		title.setRect(0, 0, winWidth, 0);
		root.addItem(title, winWidth, title.height(), LayoutAlign.STRETCH);

		RenderedTextBlock msg = PixelScene.renderTextBlock(
				Messages.get(WndChooseRelic.class, "message"), 6);
		root.addItem(msg, LayoutAlign.STRETCH);

		int n = choices.size();
		// With no candidates only the message is shown: there is no take button, and frame, name
		// and desc stay null.
		if (n == 0) {
			RenderedTextBlock empty = PixelScene.renderTextBlock(
					Messages.get(WndChooseRelic.class, "empty"), 6);
			root.addItem(empty, LayoutAlign.STRETCH);
			return;
		}

		final HBox row;
		// 候选行 + 选中态高亮框
		frame = new ColorBlock(SLOT + 2, SLOT + 2, 0xFF000000 | TITLE_COLOR);

		row = new HBox();
		row.gap(SLOT_GAP);
		for (int i = 0; i < n; i++) {
			final int idx = i;
			// Both a click and a long press only select the candidate; taking it always goes
			// through the button.
			InventorySlot s = new InventorySlot(choices.get(i)) {
				@Override
				protected void onClick() { WndChooseRelic.this.select(idx); }
				@Override
				protected boolean onLongClick() {
					WndChooseRelic.this.select(idx);
					return true;
				}
			};
			slots.add(s);
			row.addItem(s, SLOT, SLOT, LayoutAlign.CENTER);
		}
		row.pack();
		final HBox rowRef = row;

		VBox holder = new VBox() {
			@Override
			protected void layout() {
				super.layout();
				rowRef.setRect(x + 1, y + 1, rowRef.width(), SLOT);

				if (selected >= 0 && selected < slots.size() && frame != null) {
					InventorySlot s = WndChooseRelic.this.slots.get(selected);
					frame.x = s.left() - 1;
					frame.y = s.top() - 1;
				}
			}
		};
		holder.addItem(row, row.width(), SLOT, LayoutAlign.CENTER);
		holder.pad(1);
		holder.pack();
		// Adding the frame to the back draws it behind the slots, so only its one-pixel border
		// shows.
		holder.addToBack(frame);
		root.addItem(holder, holder.width(), holder.height(), LayoutAlign.CENTER);

		name = PixelScene.renderTextBlock("", 8);
		name.hardlight(TITLE_COLOR);
		root.addItem(name, LayoutAlign.CENTER);

		desc = PixelScene.renderTextBlock("", 6);
		root.addItem(desc, LayoutAlign.STRETCH);

		RedButton take = new RedButton(Messages.get(WndChooseRelic.class, "take")) {
			@Override
			protected void onClick() { confirm(); }
		};
		root.addItem(take, winWidth, BTN_H, LayoutAlign.STRETCH);
	}

	/** 选中候选并刷新名称/描述; 描述变化会改变布局高度, 因此重排. */
	private void select(int idx) {
		// selected is set before relayout, so the holder's layout already places the frame on the
		// new slot.
		selected = idx;
		Relic r = choices.get(idx);
		name.text(Messages.titleCase(r.name()));
		desc.text(r.desc(), winWidth);
		relayout();
		// The frame is placed again after relayout, using the slot positions that the new
		// description height produced.
		if (idx >= 0 && idx < slots.size() && frame != null) {
			InventorySlot s = slots.get(idx);
			frame.x = s.left() - 1;
			frame.y = s.top() - 1;
		}
	}

	private void confirm() {
		// Guards against having no selection, as when there are no candidates.
		if (selected < 0 || selected >= choices.size()) return;
		Relic r = choices.get(selected);
		// The window closes before the listener runs, and only if take reports success.
		if (offer.take(Dungeon.hero, r)) {
			hide();
			if (listener != null) listener.onTaken(r);
		}
		// take 失败则保持打开
	}
}
