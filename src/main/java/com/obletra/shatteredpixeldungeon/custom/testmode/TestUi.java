/*
 * Shared sizing, colors and widgets for the test-mode windows. Window widths and heights are
 * derived from the UI camera size and orientation. Scrolling content goes in a ScrollBody wrapped
 * by a ClickScrollPane: on every layout the pane switches each direct ScrollTarget child to
 * managed mode, which turns off that widget's own pointer area, and the clicks the pane receives
 * are hit-tested against those children by hand. StepLevelBar groups a value button, -/+ and
 * preset buttons into one ScrollTarget, keeps its value clamped to a range and reports changes
 * through an IntConsumer.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.ui.Component;

import java.util.function.IntConsumer;

/** 测试模式 Ui —— 集中工具类 + 布局常量。由 testmode 各处复用 */
public final class TestUi {

	/**
	 * Only static members and nested classes live here, so the class is never instantiated.
	 */
	private TestUi() {}

	// ============================================================
	// 布局 / 通用属性
	// ============================================================

	public static int hubWidth() {
		// Landscape clamps camera width minus 16 into 176..212, portrait clamps width minus 14
		// into 126..138; e.g. landscape width 400 gives 212, and landscape width 150 still gives
		// 176, wider than the camera.
		return PixelScene.landscape()
				? Math.min(212, Math.max(176, PixelScene.uiCamera.width - 16))
				: Math.max(126, Math.min(138, PixelScene.uiCamera.width - 14));
	}

	public static int subWidth() {
		// Same scheme as hubWidth with narrower bands: landscape width minus 20 into 152..180,
		// portrait width minus 14 into 124..136; e.g. landscape width 190 gives 170.
		return PixelScene.landscape()
				? Math.min(180, Math.max(152, PixelScene.uiCamera.width - 20))
				: Math.max(124, Math.min(136, PixelScene.uiCamera.width - 14));
	}

	public static int maxWindowHeight() {
		// Floors at 120, so on a camera shorter than 144 the window can be taller than the space
		// left after the 24 px margin.
		return Math.max(120, PixelScene.uiCamera.height - 24);
	}

	// ============================================================
	// 工具类
	// ============================================================

	public static void setBlock(ColorBlock cb, float bx, float by, float bw, float bh) {
		// Negative sizes are clamped to 0, so a rect that shrank past nothing yields an empty
		// block instead of an inverted one.
		cb.x = bx; cb.y = by; cb.size(Math.max(0, bw), Math.max(0, bh));
	}

	/** 共享的"返回主菜单"按钮；host 透传以便在点击时关闭弹窗。 */
	public static RedButton returnHubButton(Window host) {
		// The host window is hidden before the hub is opened; a null host just skips the hide.
		RedButton btn = new RedButton(Messages.get(TestUi.class, "btn_hub"), 6) {
			@Override
			protected void onClick() {
				if (host != null) host.hide();
				WndTestHub.openLast();
			}
		};
		btn.textColor(COL_CYAN);
		return btn;
	}

	// ============================================================
	// 驱动 ScrollPane 滚动 + 路由 onClick 给内部按钮
	// ============================================================

	/** 可被 ScrollPane 驱动的目标 —— 实现这个接口的 Gizmo 能响应 ScrollPane 转发的点击 */
	public interface ScrollTarget {
		/** 设置为 managed 时禁用自身 hotArea（不再响应引擎 pointer 事件），避免与 ScrollPane 冲突 */
		void setScrollManaged(boolean managed);
		/** 由 ScrollPane 手动触发点击。px/py 是内容坐标 */
		boolean handleScrollClick(float px, float py);
	}

	/** 测试模式弹窗里所有 ScrollPane 共用的内容容器。
	 *  ClickScrollPane 布局时遍历子节点，把所有 ScrollTarget 切换到 managed 模式。 */
	public static class ScrollBody extends Component {
		/**
		 * Only direct members are visited, so a ScrollTarget nested inside another component is
		 * switched only if its parent forwards the call, as StepLevelBar does.
		 */
		void markTargets() {
			for (int i = 0; i < members.size(); i++) {
				Gizmo g = members.get(i);
				if (g instanceof ScrollTarget) ((ScrollTarget) g).setScrollManaged(true);
			}
		}

		/** 在 ScrollPane 内容坐标系（父容器已处理滚动平移）命中测试，分发给子按钮 */
		boolean dispatchClick(float px, float py) {
			// Walks from the last-added member down, so the child drawn on top gets the first
			// chance; null, invisible or inactive members are skipped and the first target that
			// accepts ends the search.
			for (int i = members.size() - 1; i >= 0; i--) {
				Gizmo g = members.get(i);
				if (g == null || !g.visible || !g.active) continue;
				if (g instanceof ScrollTarget) {
					if (((ScrollTarget) g).handleScrollClick(px, py)) return true;
				}
			}
			return false;
		}
	}

	/** 通用 ScrollPane：拖动滚动 + 点击路由 */
	public static class ClickScrollPane extends ScrollPane {
		public ClickScrollPane( ScrollBody content ) {
			super(content);
		}

		@Override
		protected void layout() {
			// Targets are re-marked after each layout, so children added to the body before the
			// next layout also lose their own pointer handling.
			super.layout();
			if (content instanceof ScrollBody) ((ScrollBody) content).markTargets();
		}

		@Override
		public void onClick( float x, float y ) {
			// Clicks are forwarded to the body's hit test; whether any child accepted is not used
			// here.
			if (content instanceof ScrollBody) {
				((ScrollBody) content).dispatchClick(x, y);
			}
		}
	}

	// ============================================================
	// 颜色常量
	// ============================================================

	public static final int COL_GOLD        = 0xFFFF44;
	/**
	 * Full ARGB value, used for the SlotBtn selected border and the PillBtn accent strip.
	 */
	public static final int COL_GOLD_BORDER = 0xFFFFC93C; // 暖金边框
	public static final int COL_MUTED       = 0xFFB0BEC5;
	public static final int COL_CYAN        = 0xFF66D9EF;

	// ============================================================
	// SlotBtn：等宽槽位（深色底 + 边框，选中时更亮）
	// ============================================================

	public static class SlotBtn extends com.obletra.shatteredpixeldungeon.ui.IconButton
			implements ScrollTarget {
		private ColorBlock border;
		private ColorBlock fill;
		private boolean selected;
		private boolean scrollManaged;

		@Override
		public void setScrollManaged( boolean managed ) {
			// While managed the pointer area is switched off; when unmanaged it is re-enabled only
			// if the button is visible.
			scrollManaged = managed;
			if (hotArea != null) {
				((PointerArea) hotArea).active = !managed && visible;
				hotArea.blockLevel = managed ? 2 : 1;
			}
		}

		@Override
		public void update() {
			super.update();
			// Re-applied after super.update() each frame, so the pointer area stays off while
			// managed even if the base update turns it back on.
			if (scrollManaged && hotArea != null) ((PointerArea) hotArea).active = false;
		}

		@Override
		public boolean handleScrollClick( float px, float py ) {
			if (!visible || !active) return false;
			// Half-open bounds: with x=10 and width=20, px=10 hits and px=30 misses.
			if (px < x || px >= x + width || py < y || py >= y + height) return false;
			// The click sound is played here because the normal pointer path, now disabled, is
			// bypassed and onClick() is called directly.
			com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/click.mp3");
			onClick();
			return true;
		}

		@Override
		protected void createChildren() {
			super.createChildren();
			// Both blocks go behind the existing children; fill is then raised above border, and
			// because that also lifts it over the icon, the icon is raised again.
			border = new ColorBlock(1, 1, 0xFF3A4A5E);
			addToBack(border);
			fill = new ColorBlock(1, 1, 0xFF1E2836);
			addToBack(fill);
			bringToFront(fill);
			if (icon != null) bringToFront(icon);
			applyState();
		}

		public void setSelected( boolean sel ) {
			// Restyles only on an actual change.
			if (selected != sel) { selected = sel; applyState(); }
		}

		public boolean isSelected() { return selected; }

		private void applyState() {
			// Returns early while the blocks do not exist yet; createChildren calls this again
			// once both are made.
			if (border == null || fill == null) return;
			if (selected) {
				border.color(COL_GOLD_BORDER);
				fill.color(0xFF354860);
			} else {
				border.color(0xFF3A4A5E);
				fill.color(0xFF1E2836);
			}
		}

		@Override
		protected void layout() {
			super.layout();
			TestUi.setBlock(border, x, y, width, height);
			// Fill is inset 1 px on each side to leave a 1 px border, e.g. a 20x16 slot gets an
			// 18x14 fill at (x+1, y+1), never below 1x1.
			TestUi.setBlock(fill, x + 1, y + 1, Math.max(1, width - 2), Math.max(1, height - 2));
			if (icon != null) bringToFront(icon);
		}
	}

	// ============================================================
	// PillBtn：低调按钮（淡色 -> 选中亮色，类似 Tab）
	// ============================================================

	public static class PillBtn extends StyledButton implements ScrollTarget {
		private ColorBlock accent; // 选中态底部一条 accent
		private boolean selected;
		/**
		 * Text tints for the unselected and selected states; setColors replaces both.
		 */
		private int normalTextCol = COL_MUTED;
		private int activeTextCol = COL_GOLD;
		private boolean scrollManaged;

		public PillBtn( String label ) {
			this(label, 6);
		}

		public PillBtn( String label, int size ) {
			super(Chrome.Type.GREY_BUTTON_TR, label, size);
			// The accent is added after the StyledButton children, so it draws over the
			// background.
			accent = new ColorBlock(1, 1, COL_GOLD_BORDER);
			add(accent);
			applyStyle();
		}

		@Override
		public void setScrollManaged( boolean managed ) {
			scrollManaged = managed;
			if (hotArea != null) {
				((PointerArea) hotArea).active = !managed && visible;
				hotArea.blockLevel = managed ? 2 : 1;
			}
		}

		@Override
		public void update() {
			super.update();
			if (scrollManaged && hotArea != null) ((PointerArea) hotArea).active = false;
		}

		@Override
		public boolean handleScrollClick( float px, float py ) {
			if (!visible || !active) return false;
			if (px < x || px >= x + width || py < y || py >= y + height) return false;
			com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/click.mp3");
			onClick();
			return true;
		}

		public void setColors( int normalCol, int activeCol ) {
			normalTextCol = normalCol;
			activeTextCol = activeCol;
			applyStyle();
		}

		/**
		 * Unlike SlotBtn, this restyles even when the state is unchanged.
		 */
		public void setSelected( boolean sel ) {
			selected = sel;
			applyStyle();
		}

		public boolean isSelected() { return selected; }

		protected void applyStyle() {
			// Skipped until the background, text and accent all exist.
			if (bg == null || text == null || accent == null) return;
			if (selected) {
				// Both branches reset the background color first, so the selected brightness boost
				// does not linger after deselection; unselected drops alpha to 0.65 and hides the
				// accent.
				bg.resetColor();
				bg.brightness(1.15f);
				bg.alpha(1f);
				text.hardlight(activeTextCol);
				accent.visible = true;
			} else {
				bg.resetColor();
				bg.alpha(0.65f);
				text.hardlight(normalTextCol);
				accent.visible = false;
			}
		}

		@Override
		protected void onPointerUp() {
			super.onPointerUp();
			applyStyle(); // super 会重置颜色
		}

		@Override
		protected void layout() {
			super.layout();
			// A 1.5 px strip along the bottom edge, inset 2 px on each side: a 30-wide pill gets a
			// 26-wide strip at (x+2, y+height-1.5).
			if (accent != null) {
				// 选中时底部一道金色点缀
				TestUi.setBlock(accent, x + 2, y + height - 1.5f, Math.max(1, width - 4), 1.5f);
			}
		}
	}

	// ============================================================
	// ActionBtn：RedButton 外观的操作按钮
	// ============================================================

	public static class ActionBtn extends RedButton implements ScrollTarget {
		private boolean scrollManaged;

		public ActionBtn( String label, int size ) {
			super(label, size);
		}

		@Override
		public void setScrollManaged( boolean managed ) {
			// Same managed-mode switch as SlotBtn: the pointer area is off while managed and
			// re-enabled only when visible.
			scrollManaged = managed;
			if (hotArea != null) {
				((PointerArea) hotArea).active = !managed && visible;
				hotArea.blockLevel = managed ? 2 : 1;
			}
		}

		@Override
		public void update() {
			super.update();
			if (scrollManaged && hotArea != null) ((PointerArea) hotArea).active = false;
		}

		@Override
		public boolean handleScrollClick( float px, float py ) {
			// Same half-open hit test and direct onClick() as SlotBtn.
			if (!visible || !active) return false;
			if (px < x || px >= x + width || py < y || py >= y + height) return false;
			com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/click.mp3");
			onClick();
			return true;
		}
	}

	// ============================================================
	// ToggleBox：自绘复选框（RedButton + icon）
	// checked 状态：icon 用 CHECKED / UNCHECKED 切换。
	// ============================================================

	public static class ToggleBox extends RedButton implements ScrollTarget {
		private boolean checked = false;
		private boolean scrollManaged;

		public ToggleBox( String label ) {
			this(label, 6);
		}

		public ToggleBox( String label, int size ) {
			super(label, size);
			// Starts unchecked to match the checked field's initial false.
			icon(com.obletra.shatteredpixeldungeon.ui.Icons.get(
					com.obletra.shatteredpixeldungeon.ui.Icons.UNCHECKED));
		}

		public boolean checked() { return checked; }

		public void checked( boolean value ) {
			// Setting the current value is a no-op; otherwise the existing icon copies the new
			// frame in place, so its position from the last layout is kept.
			if (checked == value) return;
			checked = value;
			icon.copy(com.obletra.shatteredpixeldungeon.ui.Icons.get(
					checked ? com.obletra.shatteredpixeldungeon.ui.Icons.CHECKED
							: com.obletra.shatteredpixeldungeon.ui.Icons.UNCHECKED));
		}

		// 把文字锁定到左边、icon 锁定到右边。
		@Override
		protected void layout() {
			super.layout();
			if (icon == null) return;
			float textW = text.width();
			float iconW = icon.width();
			float avail = width - textW - iconW - 4;
			// The text margin is 3 when the text and icon leave spare width and 2 otherwise, e.g.
			// width 60, text 30, icon 8 gives avail 18 and margin 3.
			float textMargin = Math.max(2, avail > 0 ? 3 : 2);
			text.setPos(x + textMargin, y + (height - text.height()) / 2f);
			PixelScene.align(text);
			float iconMargin = (height - icon.height()) / 2f;
			// Right-aligned with the vertical centering offset as right margin, at least 2: height
			// 16 and an 8x8 icon put it at x+48 in a 60-wide box.
			icon.x = x + width - Math.max(2, iconMargin) - iconW;
			icon.y = y + iconMargin;
			PixelScene.align(icon);
		}

		@Override
		protected void onClick() {
			// Toggling happens here, so a click routed through handleScrollClick flips the box
			// too.
			super.onClick();
			checked(!checked);
		}

		// 滚动期间禁用自身 hotArea
		@Override
		public void setScrollManaged( boolean managed ) {
			// Same managed-mode switch as SlotBtn: the pointer area is off while managed and
			// re-enabled only when visible.
			scrollManaged = managed;
			if (hotArea != null) {
				((PointerArea) hotArea).active = !managed && visible;
				hotArea.blockLevel = managed ? 2 : 1;
			}
		}

		@Override
		public void update() {
			super.update();
			if (scrollManaged && hotArea != null) ((PointerArea) hotArea).active = false;
		}

		@Override
		public boolean handleScrollClick( float px, float py ) {
			// Same half-open hit test and direct onClick() as SlotBtn.
			if (!visible || !active) return false;
			if (px < x || px >= x + width || py < y || py >= y + height) return false;
			com.watabou.noosa.audio.Sample.INSTANCE.play("sounds/click.mp3");
			onClick();
			return true;
		}
	}

	// ============================================================
	// StepLevelBar：label / - / preset / + 步进条
	// 数字框点击弹 WndTextInput 直接输入；-/+ 单步；preset 跳绝对值。
	// ============================================================

	public static class StepLevelBar extends Component implements ScrollTarget {

		private final String    prefix;       // 例如 "Lv+"
		private final String    inputTitle;
		private final String    inputPrompt;
		private final boolean   showPlusOnPresets;
		private final int       minLevel;
		private final int       maxLevel;
		/**
		 * Stored as given; presetBtns is sized from its length at construction, and refresh
		 * compares presets[i] against the level.
		 */
		private final int[]     presets;
		private final IntConsumer onChange;

		/**
		 * Always within minLevel..maxLevel because the constructor and setLevel both clamp; if
		 * minLevel exceeds maxLevel the clamp yields minLevel.
		 */
		private int level;
		private ActionBtn lblBtn;
		private PillBtn decBtn, incBtn;
		private PillBtn[] presetBtns;

		@Override
		public void setScrollManaged( boolean managed ) {
			// The bar has no pointer area of its own; it passes the flag on because ScrollBody
			// only marks its direct members, not these inner buttons.
			lblBtn.setScrollManaged(managed);
			decBtn.setScrollManaged(managed);
			incBtn.setScrollManaged(managed);
			for (PillBtn pb : presetBtns) pb.setScrollManaged(managed);
		}

		@Override
		public boolean handleScrollClick( float px, float py ) {
			if (!visible || !active) return false;
			// The bar's own bounds are checked first, then the inner buttons left to right; the
			// first that accepts wins.
			if (px < x || px >= x + width || py < y || py >= y + height) return false;
			// 子按钮从左往右测试
			if (lblBtn.handleScrollClick(px, py)) return true;
			if (decBtn.handleScrollClick(px, py)) return true;
			for (PillBtn pb : presetBtns) {
				if (pb.handleScrollClick(px, py)) return true;
			}
			if (incBtn.handleScrollClick(px, py)) return true;
			return false;
		}

		public StepLevelBar( int initial, int minLevel, int maxLevel, int[] presets, IntConsumer onChange ) {
			// Uses the "Lv+" prefix and the level prompt, and shows positive presets with a plus
			// sign.
			this("Lv+",
					Messages.get(TestUi.class, "lvl_title"),
					Messages.get(TestUi.class, "lvl_prompt"),
					true,
					initial, minLevel, maxLevel, presets, onChange);
		}

		public StepLevelBar( String prefix, String inputTitle, int initial, int minLevel, int maxLevel,
							int[] presets, IntConsumer onChange ) {
			// Uses the generic value prompt and shows presets as plain numbers.
			this(prefix, inputTitle,
					Messages.get(TestUi.class, "val_prompt"),
					false,
					initial, minLevel, maxLevel, presets, onChange);
		}

		public StepLevelBar( String prefix, String inputTitle, String inputPrompt, boolean showPlusOnPresets,
							int initial, int minLevel, int maxLevel, int[] presets, IntConsumer onChange ) {
			this.prefix = prefix;
			this.inputTitle = inputTitle;
			this.inputPrompt = inputPrompt;
			this.showPlusOnPresets = showPlusOnPresets;
			// Clamps with the parameters because the bound fields are not assigned yet.
			this.level = Math.max(minLevel, Math.min(maxLevel, initial));
			this.minLevel = minLevel;
			this.maxLevel = maxLevel;
			this.presets = presets;
			this.onChange = onChange;

			// 数字按钮：点击弹 WndTextInput 输入具体值
			lblBtn = new ActionBtn(formatLbl(), 6) {
				@Override
				protected void onClick() {
					// Opens a text input prefilled with the current level; the prompt shows the
					// range, e.g. "(0-10):" for bounds 0 and 10.
					com.obletra.shatteredpixeldungeon.scenes.GameScene.show(
							new com.obletra.shatteredpixeldungeon.windows.WndTextInput(
									StepLevelBar.this.inputTitle,
									StepLevelBar.this.inputPrompt + " (" + StepLevelBar.this.minLevel
											+ "-" + StepLevelBar.this.maxLevel + "):",
									String.valueOf(StepLevelBar.this.level),
									3, false,
									Messages.get(TestUi.class, "btn_ok"),
									Messages.get(TestUi.class, "btn_cancel")) {
								@Override
								public void onSelect( boolean positive, String text ) {
									// Cancel or blank input changes nothing; a parsed value goes
									// through setLevel, so typing 25 with a maximum of 10 sets and
									// reports 10, and non-numeric text is caught and ignored.
									if (positive && text != null && !text.trim().isEmpty()) {
										try {
											int v = Integer.parseInt(text.trim());
											setLevel(v, true);
										} catch (NumberFormatException e) {
											// 输入非法，忽略
										}
									}
									super.onSelect(positive, text);
								}
							});
				}
			};
			lblBtn.textColor(COL_GOLD);
			add(lblBtn);

			decBtn = new PillBtn("-", 6) {
				@Override
				protected void onClick() { setLevel(level - 1, true); }
			};
			decBtn.setColors(0xFFE2E8F0, COL_GOLD);
			add(decBtn);

			presetBtns = new PillBtn[presets.length];
			for (int i = 0; i < presets.length; ++i) {
				final int p = presets[i];
				// With showPlusOnPresets, 3 shows as "+3" while 0 and negatives stay plain.
				String t = showPlusOnPresets && p > 0 ? "+" + p : String.valueOf(p);
				PillBtn pb = new PillBtn(t, 6) {
					@Override
					protected void onClick() { setLevel(p, true); }
				};
				pb.setColors(0xFFD0DCE8, COL_GOLD);
				presetBtns[i] = pb;
				add(pb);
			}

			incBtn = new PillBtn("+", 6) {
				@Override
				protected void onClick() { setLevel(level + 1, true); }
			};
			incBtn.setColors(0xFFE2E8F0, COL_GOLD);
			add(incBtn);

			// Highlights any preset that equals the clamped initial level.
			refresh();
		}

		private String formatLbl() {
			return prefix + level;
		}

		public int getLevel() { return level; }

		public void setLevel( int value, boolean notify ) {
			int clamped = Math.max(minLevel, Math.min(maxLevel, value));
			// onChange fires only when the clamped value differs, so clicking the already-selected
			// preset or + at maxLevel reports nothing; notify=false updates silently.
			boolean changed = (clamped != level);
			level = clamped;
			refresh();
			if (notify && changed && onChange != null) onChange.accept(level);
		}

		private void refresh() {
			lblBtn.text(formatLbl());
			for (int i = 0; i < presets.length; ++i) {
				// Every preset equal to the level is highlighted, so duplicate presets light up
				// together.
				presetBtns[i].setSelected(level == presets[i]);
			}
		}

		@Override
		protected void layout() {
			super.layout();
			float gap = 1.5f;
			// The label takes 22% of the width within 24..34; the rest is split equally among -,
			// presets and +, with 1.5 gaps. For width 140 and three presets: lblW 30.8, remW
			// 107.7, five slots of 20.34.
			float lblW = Math.min(34, Math.max(24, width * 0.22f));
			lblBtn.setRect(x, y, lblW, height);
			float remW = Math.max(40, width - lblW - gap);
			int slots = 2 + presets.length;
			float unitW = (remW - gap * (slots - 1)) / slots;
			float curX = x + lblW + gap;
			decBtn.setRect(curX, y, unitW, height);
			curX += unitW + gap;
			for (PillBtn pb : presetBtns) {
				pb.setRect(curX, y, unitW, height);
				curX += unitW + gap;
			}
			// The + button fills whatever remains up to the right edge, at least 10, absorbing
			// rounding.
			incBtn.setRect(curX, y, Math.max(10, x + width - curX), height);
		}
	}
}
