/*
 * Lets the hero spend a pending trait pick on one of a rolled set of options. The constructor
 * fills the hero's trait offer when it is empty, and readOffer turns the offer's id strings into
 * Trait instances. rebuild lays out the title, the hint, a scrollable stack of cards and the
 * buttons from the state fields selected, tagOpen and selectedTag. Click handlers only change that
 * state and set dirty, and update rebuilds on the next frame. confirm either swaps the tag
 * placeholder for a concrete trait and stays open, or learns the selected trait, uses up a pick
 * and reopens while picks remain.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.traits.TraitPool;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.TraitUi;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

/**
 * 选特质窗口。
 * <p>
 * UI 与交互：
 * <ul>
 * <li>特质卡片竖排堆叠，选中项描边 + 展开详情；卡片区可上下滚动查看完整说明。
 * <li>offer 中含 {@code @tag_select} 时显示折叠占位卡，展开后为每行 3 格的方向面板，确认方向后换成具体特质。
 * <li>{@link TraitPool#overlapNote} 重叠备注以 chip / note 条显示。
 * <li>无任何选项可学时退化为信息态窗口：单个「好」关闭按钮。
 * </ul>
 * 未选择就关闭时，待选次数不消耗。
 */
public class WndChooseTrait extends Window {

	/**
	 * Fixed content width: cards, the scroll pane and the button row all span it, and picksChip is
	 * right-aligned against it.
	 */
	private static final int WIDTH   = 120;

	// 窗口内边距：适度给外侧留白，避免"贴边"观感；卡片之间留出可辨识间距。
	private static final float PAD = 3f;
	private static final float GAP = 2f;   // 卡片间距

	private final Hero hero;
	/**
	 * Same list object as hero.belongings.traitOffer when belongings exist, so confirm's edits to
	 * the placeholder slot go straight into the hero's state; otherwise it is a fresh empty list.
	 */
	private final ArrayList<String> offer;
	/** offer 中实际特质对应的实例（id 已通过 instantiate 校验、且尚未学会）。 */
	private final ArrayList<Trait> choices = new ArrayList<>();
	private boolean hasTagSelect;

	// 选中态：-1 = 未选择；选中后按钮变"学习{特质名}"、告知能力名字。
	private int selected = -1;
	/** tag_select 方向面板的展开态。 */
	private boolean tagOpen = false;
	/**
	 * Only read while tagOpen is true; card clicks, opening the panel and confirm all reset it to
	 * null.
	 */
	private TraitPool.Tag selectedTag = null;

	/**
	 * Click handlers set this instead of rebuilding at once, so the card or cell whose onClick is
	 * running is destroyed only on the following update.
	 */
	private boolean dirty = false;

	/* 静态 chrome：标题、提示 */
	private Image titleIcon;
	private RenderedTextBlock titleTxt;
	private TraitUi.Chip picksChip;
	private RenderedTextBlock hintTxt;

	/* 可滚动区：卡片堆栈 */
	private com.watabou.noosa.ui.Component body;
	private ScrollPane pane;

	/* 底部按钮 */
	private RedButton btnLater;
	private RedButton btnConfirm;

	/**
	 * The offer is rolled only when it is empty and picks are pending, so reopening the window
	 * with a stored offer shows the same options instead of rolling new ones.
	 */
	public WndChooseTrait(Hero hero) {
		this.hero = hero;
		if (hero != null && hero.belongings != null
				&& hero.belongings.traitOffer.isEmpty() && hero.belongings.pendingTraitPicks > 0) {
			hero.belongings.traitOffer.addAll(TraitPool.rollOffer(hero));
		}
		this.offer = hero == null || hero.belongings == null ? new ArrayList<>() : hero.belongings.traitOffer;
		readOffer();

		titleIcon = TraitUi.icon(0);
		add(titleIcon);
		titleTxt = PixelScene.renderTextBlock(Messages.get(this, "title"), 9);
		titleTxt.hardlight(Window.TITLE_COLOR);
		add(titleTxt);

		// Without a hero or belongings this defaults to 1, so the chip still appears; with zero
		// pending picks no chip is made, and rebuild checks it for null.
		int picks = hero == null || hero.belongings == null ? 1 : hero.belongings.pendingTraitPicks;
		if (picks > 0) {
			picksChip = new TraitUi.Chip(Messages.get(this, "picks_left", picks), false);
			add(picksChip);
		}

		hintTxt = PixelScene.renderTextBlock(6);
		hintTxt.hardlight(0xA8A8A8);
		add(hintTxt);

		body = new com.watabou.noosa.ui.Component();
		pane = new ScrollPane(body);
		add(pane);

		btnLater = new RedButton(Messages.get(this, "btn_later"), 8) {
			@Override
			protected void onClick() {
				hide();
				// 真有可选项时给出稍后提示；信息态无需提示。
				if (!nothingToPick()) {
					GLog.i(Messages.get(WndChooseTrait.class, "later_hint"));
				}
			}
		};
		add(btnLater);
		btnConfirm = new RedButton(Messages.get(this, "btn_learn"), 8) {
			@Override
			protected void onClick() {
				confirm();
			}
		};
		add(btnConfirm);

		// Runs last because it positions every chrome field created above.
		rebuild();
	}

	/** 把 offer 中真正可学的特质实例化进 {@link #choices}，并记录 tag_select 标记。 */
	private void readOffer() {
		// choices is indexed independently of offer. For example, offer ["@tag_select", "X", "Y"]
		// where Y is already owned gives choices [X] and hasTagSelect true, so selected 0 refers
		// to X, not to offer index 0.
		choices.clear();
		hasTagSelect = false;
		for (String c : offer) {
			if ("@tag_select".equals(c)) {
				hasTagSelect = true;
				continue;
			}
			Trait t = TraitPool.instantiate(c);
			// Ids that instantiate cannot resolve are skipped without a message.
			if (t == null) continue;
			// 跳过英雄已经拥有的特质
			if (Trait.getTrait(hero, t.getClass()) != null) continue;
			choices.add(t);
		}
	}

	/** 是否没有任何可选项——走信息态。 */
	private boolean nothingToPick() {
		return choices.isEmpty() && !hasTagSelect;
	}

	@Override
	public void update() {
		super.update();
		// The flag is cleared before rebuilding, so a state change made during rebuild is not
		// lost.
		if (dirty) {
			dirty = false;
			rebuild();
		}
	}

	private void requestRebuild() {
		dirty = true;
	}

	private void rebuild() {
		// 保留旧滚动偏移，避免点击卡片后回到顶部。
		float scrollY = body.camera != null ? body.camera.scroll.y : 0f;
		// Old cards are destroyed from a snapshot and the list is then cleared, so each rebuild
		// starts from an empty body.
		for (Gizmo g : body.membersSnapshot()) {
			if (g != null) g.destroy();
		}
		body.clear();

		// —— 标题区图标 + 标题 + 余额 chip ——
		titleIcon.x = 0;
		titleIcon.y = 0;
		PixelScene.align(titleIcon);
		titleTxt.setPos(titleIcon.width() + PAD, (titleIcon.height() - titleTxt.height()) / 2f);
		PixelScene.align(titleTxt);
		if (picksChip != null) {
			picksChip.setRect(WIDTH - picksChip.reqWidth(),
					(titleIcon.height() - picksChip.reqHeight()) / 2f,
					picksChip.reqWidth(), picksChip.reqHeight());
		}

		// —— 提示文案 ——
		String hint;
		if (nothingToPick()) {
			hint = Messages.get(this, "hint_empty");
		} else if (hasTagSelect) {
			hint = Messages.get(this, "hint_tag_select");
		} else {
			hint = Messages.get(this, "hint_normal");
		}
		hintTxt.text(hint, WIDTH);
		hintTxt.setPos(0, titleIcon.height() + GAP);
		PixelScene.align(hintTxt);

		// Pane top sits one pixel below the usual gap under the hint.
		float bodyTop = hintTxt.bottom() + GAP + 1f;

		// —— 卡片堆栈 ——
		float pos = 0;
		for (int i = 0; i < choices.size(); i++) {
			final int idx = i;
			TraitCard card = new TraitCard(choices.get(i), i == selected) {
				@Override
				protected void onClick() {
					selected = (selected == idx) ? -1 : idx;   // 再次点击 = 取消选中
					tagOpen = false;
					selectedTag = null;
					requestRebuild();
				}
			};
			body.add(card);
			// A height of 0 is passed because each card's layout works out its own height; pos
			// then reads card.bottom() after setRect.
			card.setRect(0, pos, WIDTH, 0);
			pos = card.bottom() + GAP;
		}
		if (hasTagSelect) {
			if (!tagOpen) {
				TagSelectCollapsed c = new TagSelectCollapsed() {
					@Override
					protected void onClick() {
						tagOpen = true;
						selected = -1;
						requestRebuild();
					}
				};
				body.add(c);
				c.setRect(0, pos, WIDTH, 14);
				pos = c.bottom() + GAP;
			} else {
				TagPanel p = new TagPanel();
				body.add(p);
				p.setRect(0, pos, WIDTH, 0);
				pos = p.bottom() + GAP;
			}
		}

		// 卡片堆栈总高度。
		float bodyH = Math.max(0, pos - GAP);
		body.setSize(WIDTH, bodyH);

		// —— 底部按钮 ——
		float btnH = 16f;
		float maxH = PixelScene.uiCamera.height - chrome.marginVer() - 8;
		// The pane shows the whole stack when it fits, otherwise the room left above the buttons,
		// and never less than 20. bodyH 52 with 100 free gives 52; bodyH 300 gives 100 and the
		// pane scrolls.
		float paneH = Math.max(20f, Math.min(bodyH, maxH - bodyTop - GAP - btnH - GAP));
		// An empty stack hides the pane entirely; setRect still gets height 1, and the buttons
		// move up to bodyTop with no PAD.
		if (bodyH == 0) paneH = 0;
		pane.visible = pane.active = paneH > 0;
		pane.setRect(0, bodyTop, WIDTH, Math.max(1, paneH));

		float btnY = bodyTop + paneH + (paneH > 0 ? PAD : 0);
		if (nothingToPick()) {
			// 信息态：单个"好"关闭按钮占整行。
			btnLater.text(Messages.get(this, "btn_ok"));
			btnLater.setRect(0, btnY, WIDTH, btnH);
			btnConfirm.visible = btnConfirm.active = false;
		} else {
			// Fixed-width later button; confirm takes the rest, 120 - 34 - 2 = 84.
			float later = 34;
			btnLater.setRect(0, btnY, later, btnH);
			btnConfirm.visible = btnConfirm.active = true;
			btnConfirm.setRect(later + GAP, btnY, WIDTH - later - GAP, btnH);
			// 已选中 → 标签显示选中特质，启用；未选中 → 提示，禁用。
			boolean enabled = true;
			String txt;
			// Direction confirmation takes priority; in practice selected is already -1 here,
			// because opening the panel clears it.
			if (tagOpen && selectedTag != null) {
				txt = Messages.get(this, "btn_confirm_dir", selectedTag.title());
			} else if (selected >= 0 && selected < choices.size()) {
				txt = Messages.get(this, "btn_learn_named", choices.get(selected).name());
			} else {
				// With nothing chosen the button only prompts: it reads "pick a direction" while
				// the panel is open and the plain learn text otherwise, and it is disabled.
				txt = Messages.get(this, tagOpen ? "btn_pick_dir" : "btn_learn");
				enabled = false;
			}
			btnConfirm.text(txt);
			btnConfirm.enable(enabled);
			// 按状态直接定亮/灰。
			btnConfirm.textColor(enabled ? TITLE_COLOR : 0x808080);
		}

		// Window height is the bottom of the button row, rounded up to whole pixels.
		resize(WIDTH, (int) Math.ceil(btnY + btnH));
		pane.scrollTo(0, scrollY);
	}

	/** 确认方向（换成具体特质）或学习选中特质并关闭窗口。 */
	private void confirm() {
		if (hero == null) return;
		if (tagOpen && selectedTag != null) {
			// The resolved trait id replaces the placeholder in place, keeping offer order, or the
			// slot is removed when nothing resolves; the window then stays open with the new trait
			// preselected.
			String picked = TraitPool.resolveTagSelect(hero, offer, selectedTag);
			int slot = offer.indexOf("@tag_select");
			if (slot >= 0) {
				if (picked != null) offer.set(slot, picked);
				else offer.remove(slot);
			}
			// Recomputes choices from the edited offer; it also clears hasTagSelect once the
			// marker is gone, which removes the tag panel.
			readOffer();
			tagOpen = false;
			selectedTag = null;
			selected = -1;
			if (picked != null) {
				for (int i = 0; i < choices.size(); i++) {
					// Matching is by class name; if no choice's class name equals picked, selected
					// stays -1 and the confirm button comes back disabled.
					if (choices.get(i).getClass().getName().equals(picked)) selected = i;
				}
			}
			requestRebuild();
			return;
		}
		// parent is null once the window has been hidden, so a repeated click after closing does
		// nothing.
		if (selected < 0 || selected >= choices.size() || parent == null) return;
		Trait trait = choices.get(selected);
		// The window is hidden before learning. On failure the offer is cleared, so the new window
		// rolls fresh options if picks are pending, or shows the information state if none are.
		hide();
		if (!Trait.addTrait(hero, trait)) {
			// 学习失败：清空 offer 并重开窗口，重新生成选项。
			if (hero.belongings != null) hero.belongings.traitOffer.clear();
			GLog.w(Messages.get(this, "learn_failed"));
			GameScene.show(new WndChooseTrait(hero));
			return;
		}
		if (hero.belongings != null) {
			hero.belongings.traitOffer.clear();
			// The decrement is guarded, so pending picks never drop below zero.
			if (hero.belongings.pendingTraitPicks > 0) hero.belongings.pendingTraitPicks--;
		}
		GLog.p(Messages.get(this, "learned", trait.name()));
		Sample.INSTANCE.play("sounds/badge.mp3");
		if (hero.sprite != null) {
			hero.sprite.emitter().burst(Speck.factory(1), 12);
		}
		// Each remaining pick opens another window, which rolls a new offer because the one above
		// was just cleared.
		if (hero.belongings != null && hero.belongings.pendingTraitPicks > 0) {
			GameScene.show(new WndChooseTrait(hero));
		}
	}

	// ---------- 内部组件 ----------

	/**
	 * 一张特质卡：标题行 + 标签 chip + summary 摘要，
	 * 另加重叠备注 chip，以及选中后才出现的 trait_desc / 推荐原因 / 重叠备注条。
	 */
	private class TraitCard extends Button {
		private final Trait trait;
		private final boolean open;

		private NinePatch bg;
		private TraitUi.Outline outline;
		private Image icon;
		private RenderedTextBlock name;
		private TraitUi.Chip source;
		private TraitUi.Chip overlapChip;
		private RenderedTextBlock summary;
		/* 仅选中态 */
		private ColorBlock divider;
		private RenderedTextBlock desc;
		private RenderedTextBlock reason;
		private ColorBlock noteBand;
		private ColorBlock noteBar;
		private RenderedTextBlock note;

		/**
		 * open decides whether the detail widgets exist at all; layout tests note and outline for
		 * null to tell which were built.
		 */
		TraitCard(Trait trait, boolean open) {
			this.trait = trait;
			this.open = open;

			bg = Chrome.get(Chrome.Type.RED_BUTTON);
			addToBack(bg);

			icon = TraitUi.icon(trait.icon());
			add(icon);

			name = PixelScene.renderTextBlock(trait.name(), 7);
			if (open) name.hardlight(Window.TITLE_COLOR);
			add(name);

			source = new TraitUi.Chip(TraitPool.tagOf(trait.getClass()).title(), false);
			add(source);

			// Computed once and used both for the header chip and, when open, for the full note
			// band.
			String overlap = TraitPool.overlapNote(hero, trait.getClass());
			if (overlap != null) {
				overlapChip = new TraitUi.Chip(Messages.get(WndChooseTrait.class, "overlap_chip"), true);
				add(overlapChip);
			}

			summary = PixelScene.renderTextBlock(trait.summary(), 5);
			summary.hardlight(0xA8A8A8);
			add(summary);

			if (open) {
				// OR-ing in the alpha byte turns TITLE_COLOR into an opaque colour.
				outline = new TraitUi.Outline(0xFF000000 | Window.TITLE_COLOR);
				add(outline);
				divider = new ColorBlock(1, 1, 0x40FFFFFF);
				add(divider);
				desc = PixelScene.renderTextBlock(trait.traitDesc(), 6);
				add(desc);
				reason = PixelScene.renderTextBlock(TraitPool.offerReason(hero, offer, trait.getClass()), 5);
				reason.hardlight(0xA8A8A8);
				add(reason);
				if (overlap != null) {
					noteBand = new ColorBlock(1, 1, 0x30000000);
					add(noteBand);
					noteBar = new ColorBlock(1, 1, 0xFF000000 | Window.TITLE_COLOR);
					add(noteBar);
					note = PixelScene.renderTextBlock(overlap, 5);
					note.hardlight(Window.TITLE_COLOR);
					add(note);
				}
			}
		}

		@Override
		protected void layout() {
			super.layout();

			// The icon column is 16 wide. At x = 0 and width 120: x0 = 3, txtX = 22, innerW = 120
			// - 22 - 3 = 95.
			final float x0 = x + PAD;
			final float txtX = x0 + 16f + PAD;
			final float innerW = width - (txtX - x) - PAD;

			// 标题行：图标 + 名称，右侧 chip 区。
			icon.x = x0;
			icon.y = y + PAD;
			PixelScene.align(icon);

			// Chips are placed from the right edge inward; the name wraps within what remains
			// after the source chip, with at least 10 px.
			float right = x + width - PAD;
			if (overlapChip != null) {
				overlapChip.setRect(right - overlapChip.reqWidth(), y + PAD,
						overlapChip.reqWidth(), overlapChip.reqHeight());
				right = overlapChip.left() - GAP;
			}
			name.maxWidth((int) Math.max(10, right - txtX - source.reqWidth() - PAD));
			name.setPos(txtX, y + PAD);
			PixelScene.align(name);
			source.setRect(name.right() + PAD, name.top() + (name.height() - source.reqHeight()) / 2f,
					source.reqWidth(), source.reqHeight());

			// 摘要
			summary.maxWidth((int) innerW);
			summary.setPos(txtX, name.bottom() + GAP);
			PixelScene.align(summary);

			// Body height is set by whichever is lower, the icon or the summary, so a one-line
			// summary still clears the icon.
			float cur = Math.max(icon.y + icon.height(), summary.bottom()) + PAD;

			if (open) {
				// 展开详情：缩进一格，与重叠备注同一左边。
				float detX = x + PAD + 1f;
				float detW = width - PAD * 2 - 2f;
				TraitUi.place(divider, detX, cur, detW, 1);
				desc.maxWidth((int) detW);
				desc.setPos(detX, cur + PAD);
				PixelScene.align(desc);
				cur = desc.bottom() + PAD;
				reason.maxWidth((int) detW);
				reason.setPos(detX, cur);
				PixelScene.align(reason);
				cur = reason.bottom() + GAP;
				if (note != null) {
					// 重叠备注：标题色竖条 + 半透明暗底。
					note.maxWidth((int) (detW - 5));
					float noteH = note.height() + 4;
					TraitUi.place(noteBand, detX, cur, detW, noteH);
					TraitUi.place(noteBar, detX, cur, 1, noteH);
					note.setPos(detX + 4, cur + 2);
					PixelScene.align(note);
					cur += noteH + 1;
				}
				cur += GAP;
			}

			// The card's height comes from its content; the background, outline and touch area are
			// then stretched to it, so the whole card responds to clicks.
			height = cur - y;
			bg.x = x;
			bg.y = y;
			bg.size(width, height);
			if (outline != null) outline.setRect(x, y, width, height);
			if (hotArea != null) {
				hotArea.x = x;
				hotArea.y = y;
				hotArea.width = width;
				hotArea.height = height;
			}
		}

		@Override
		protected void onPointerDown() {
			bg.brightness(1.2f);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		protected void onPointerUp() {
			bg.resetColor();
		}
	}

	/** 折叠的 tag_select 占位卡：虚线框 + 提示，点击打开方向面板。 */
	private class TagSelectCollapsed extends Button {
		private TraitUi.DashedBox box = new TraitUi.DashedBox(0xFFA8A8A8);
		private RenderedTextBlock txt;

		TagSelectCollapsed() {
			add(box);
			txt = PixelScene.renderTextBlock(Messages.get(WndChooseTrait.class, "tag_collapsed"), 6);
			txt.hardlight(0xA8A8A8);
			add(txt);
		}

		@Override
		protected void layout() {
			super.layout();
			box.setRect(x, y, width, height);
			// Leaves room for the 5 px left indent and a small right margin inside the dashed box.
			txt.maxWidth((int) width - 8);
			txt.setPos(x + 5, y + (height - txt.height()) / 2f);
			PixelScene.align(txt);
		}

		@Override
		protected void onPointerDown() {
			txt.hardlight(Window.TITLE_COLOR);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		protected void onPointerUp() {
			txt.hardlight(0xA8A8A8);
		}
	}

	/** 方向面板：标题 + 每行 3 格的标签格网 + 底部说明。 */
	private class TagPanel extends com.watabou.noosa.ui.Component {
		private NinePatch bg;
		private TraitUi.Outline outline;
		private RenderedTextBlock title;
		private RenderedTextBlock sub;
		private RenderedTextBlock foot;
		private final ArrayList<TagCell> cells = new ArrayList<>();

		TagPanel() {
			bg = Chrome.get(Chrome.Type.RED_BUTTON);
			add(bg);
			outline = new TraitUi.Outline(0xFF000000 | Window.TITLE_COLOR);
			add(outline);

			title = PixelScene.renderTextBlock(Messages.get(WndChooseTrait.class, "tag_title"), 7);
			title.hardlight(Window.TITLE_COLOR);
			add(title);
			sub = PixelScene.renderTextBlock(Messages.get(WndChooseTrait.class, "tag_sub"), 5);
			sub.hardlight(0xA8A8A8);
			add(sub);

			// Only directions that still have traits are listed; each cell shows how many traits
			// TraitPool.available returns for it.
			ArrayList<TraitPool.Tag> tags = TraitPool.tagsWithTraits(hero, TraitPool.classes(offer));
			for (TraitPool.Tag t : tags) {
				// 该方向下可选特质数
				int n = TraitPool.available(hero, t, TraitPool.classes(offer)).size();
				TagCell c = new TagCell(t, n);
				cells.add(c);
				add(c);
			}

			String f = Messages.get(WndChooseTrait.class, "tag_foot");
			// The extra line names the direction already chosen, matching the confirm button's
			// text.
			if (selectedTag != null) {
				f += "\n" + Messages.get(WndChooseTrait.class, "tag_selected", selectedTag.title());
			}
			foot = PixelScene.renderTextBlock(f, 5);
			foot.hardlight(0xA8A8A8);
			add(foot);
		}

		@Override
		protected void layout() {
			super.layout();
			final float ix = x + PAD + 1;
			final float iw = width - PAD * 2 - 2;

			title.setPos(ix, y + PAD + 1);
			PixelScene.align(title);
			sub.maxWidth((int) (iw - title.width() - 4));
			sub.setPos(title.right() + 4, title.top() + (title.height() - sub.height()) / 2f);
			PixelScene.align(sub);

			float gy = title.bottom() + PAD;
			int cols = 3;
			// Three equal columns share the inner width. At width 120: iw = 112 and cw = (112 - 4)
			// / 3 = 36.
			float cw = (iw - (cols - 1) * GAP) / cols;
			float ch = 12;
			for (int i = 0; i < cells.size(); i++) {
				int col = i % cols;
				int row = i / cols;
				cells.get(i).setRect(ix + col * (cw + GAP), gy + row * (ch + GAP), cw, ch);
			}
			// Rounds up, so 4 cells give 2 rows; with no cells rows is 0 and the footer sits right
			// under the title.
			int rows = (cells.size() + cols - 1) / cols;
			float fy = gy + rows * (ch + GAP) + 1;
			foot.maxWidth((int) iw);
			foot.setPos(ix, fy);
			PixelScene.align(foot);

			// The panel height follows the footer, with the same padding and one-pixel inset used
			// at the top.
			height = (foot.bottom() + PAD + 1) - y;

			bg.x = x;
			bg.y = y;
			bg.size(width, height);
			outline.setRect(x, y, width, height);
		}
	}

	/** 方向格（可点击的小矩形）。 */
	private class TagCell extends Button {
		private final TraitPool.Tag tag;
		private NinePatch bg;
		private TraitUi.Outline outline;
		private RenderedTextBlock label;
		/** 该方向下还可选的特质数。 */
		private RenderedTextBlock count;

		TagCell(TraitPool.Tag tag, int n) {
			this.tag = tag;
			bg = Chrome.get(Chrome.Type.GREY_BUTTON);
			addToBack(bg);
			// Compared by reference against the window's selected tag; only the selected cell gets
			// the highlight and the outline.
			boolean sel = tag == selectedTag;
			label = PixelScene.renderTextBlock(tag.title(), 6);
			if (sel) label.hardlight(Window.TITLE_COLOR);
			add(label);
			count = PixelScene.renderTextBlock(Integer.toString(n), 6);
			count.hardlight(sel ? Window.TITLE_COLOR : 0xA8A8A8);
			add(count);
			if (sel) {
				outline = new TraitUi.Outline(0xFF000000 | Window.TITLE_COLOR);
				add(outline);
			}
		}

		@Override
		protected void layout() {
			super.layout();
			bg.x = x;
			bg.y = y;
			bg.size(width, height);
			// The count is right-aligned and the label left-aligned, each 3 px in from the edge
			// and centred vertically.
			count.setPos(x + width - 3 - count.width(), y + (height - count.height()) / 2f);
			PixelScene.align(count);
			label.setPos(x + 3, y + (height - label.height()) / 2f);
			PixelScene.align(label);
			if (outline != null) outline.setRect(x, y, width, height);
		}

		@Override
		protected void onPointerDown() {
			bg.brightness(1.2f);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		protected void onPointerUp() {
			bg.resetColor();
		}

		@Override
		protected void onClick() {
			// Clicking the selected cell again clears the choice, which disables confirm.
			selectedTag = (selectedTag == tag) ? null : tag;
			requestRebuild();
		}
	}
}
