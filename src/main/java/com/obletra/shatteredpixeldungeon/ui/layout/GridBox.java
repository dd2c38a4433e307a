/*
 * Places children in a grid of a set number of columns, filled row by row in insertion order.
 * Every cell shares one width. Each row is as tall as its tallest cell, unless a fixed cell size
 * overrides it. Measurement and layout both go through resolveCellWidth and resolveRowHeight, so
 * the preferred size matches where children are actually placed.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.Gizmo;

public class GridBox extends LayoutBox {

	private final int columns;
	private float gapX;
	private float gapY;
	private float cellWidth;
	private float cellHeight;

	public GridBox(int columns) {
		// Clamping to at least one column keeps the row count and index arithmetic from dividing
		// by zero.
		this.columns = Math.max(1, columns);
		defaultAlign = LayoutAlign.STRETCH;
	}

	/**
	 * Sets the shared base gap and both axis gaps at once; gaps() can then set the two axes
	 * separately.
	 */
	@Override
	public GridBox gap(float gap) {
		float g = Math.max(0f, gap);
		this.gap = g;
		this.gapX = g;
		this.gapY = g;
		return this;
	}

	public GridBox gaps(float gapX, float gapY) {
		this.gapX = Math.max(0f, gapX);
		this.gapY = Math.max(0f, gapY);
		return this;
	}

	/**
	 * A value of 0 in either dimension means "measure automatically" on that axis.
	 */
	public GridBox cellSize(float width, float height) {
		this.cellWidth = Math.max(0f, width);
		this.cellHeight = Math.max(0f, height);
		return this;
	}

	public GridBox addItem(Gizmo child) {
		addSlot(new Slot(child, null, null, 0f, null, false));
		return this;
	}

	public GridBox addItem(Gizmo child, LayoutAlign align) {
		addSlot(new Slot(child, null, null, 0f, align, false));
		return this;
	}

	/**
	 * An explicit cell width wins. Next, a finite available width is split across the used columns
	 * after removing the gaps; for example, 100 wide with 3 columns, 5 slots and gapX 4 gives (100
	 * - 8) / 3 ≈ 30.67. With no bound, the widest child is used.
	 */
	private float resolveCellWidth(float availW) {
		if (cellWidth > 0f) {
			return cellWidth;
		}
		if (Float.isFinite(availW) && availW > 0f) {
			// When there are fewer slots than columns, only the occupied columns share the width:
			// 2 slots with gapX 4 at 100 wide gives 48 each.
			int usedCols = Math.max(1, Math.min(columns, slots.size()));
			return Math.max(0f, (availW - gapX * (usedCols - 1)) / usedCols);
		}
		float maxW = 0f;
		for (Slot s : slots) {
			if (s.isSpacer) {
				continue;
			}
			/* Nested layout boxes report at least their content-based preferred width,
			 * even if their current width is still 0. */
			float w;
			if (s.fixedWidth == null && s.node instanceof LayoutBox box) {
				w = Math.max(childWidth(s), box.preferredWidth());
			} else {
				w = childWidth(s);
			}
			maxW = Math.max(maxW, w);
		}
		return maxW;
	}

	/** Cell height for one slot. Text is wrapped to the target width;
	 * a LayoutBox is measured via {@link LayoutBox#preferredHeightForWidth};
	 * other components use their current height. */
	private float measuredCellHeight(Slot s, float cw) {
		if (s.fixedHeight != null) {
			return Math.max(0f, s.fixedHeight);
		}
		float targetW = s.fixedWidth != null ? Math.max(0f, s.fixedWidth) : cw;
		if (!s.isSpacer && Float.isFinite(targetW) && targetW > 0f) {
			if (s.node instanceof LayoutBox box) {
				return Math.max(0f, box.preferredHeightForWidth(targetW));
			}
			if (s.node instanceof RenderedTextBlock rtb) {
				// Text is rewrapped only when it has a fixed width, stretches, or currently wraps
				// wider than the target, so a narrower wrap the caller chose is kept. This changes
				// the text block's wrap width as a side effect.
				if (s.fixedWidth != null || resolveAlign(s) == LayoutAlign.STRETCH || rtb.maxWidth() > targetW) {
					rtb.maxWidth(Math.max(1, (int) targetW));
				}
				return Math.max(0f, rtb.height());
			}
		} else if (!s.isSpacer && s.node instanceof LayoutBox box) {
			return Math.max(0f, box.preferredHeight());
		}
		return childHeight(s);
	}

	private float resolveRowHeight(int row, float cw) {
		if (cellHeight > 0f) {
			return cellHeight;
		}
		int start = row * columns;
		// The last row may be partial, so the end index is capped at the slot count.
		int end = Math.min(slots.size(), start + columns);
		float maxH = 0f;
		for (int i = start; i < end; i++) {
			maxH = Math.max(maxH, measuredCellHeight(slots.get(i), cw));
		}
		return maxH;
	}

	@Override
	protected float measureContentWidth(float maxContentWidth) {
		if (slots.isEmpty()) {
			return 0f;
		}
		int usedCols = Math.min(columns, slots.size());
		float cw = resolveCellWidth(maxContentWidth);
		return usedCols * cw + Math.max(0, usedCols - 1) * gapX;
	}

	@Override
	protected float measureContentHeight(float maxContentWidth) {
		if (slots.isEmpty()) {
			return 0f;
		}
		float cw = resolveCellWidth(maxContentWidth);
		// Ceiling division: 5 slots in 3 columns gives 2 rows.
		int rows = (slots.size() + columns - 1) / columns;
		float total = 0f;
		for (int r = 0; r < rows; r++) {
			if (r > 0) {
				total += gapY;
			}
			total += resolveRowHeight(r, cw);
		}
		return total;
	}

	@Override
	protected void layout() {
		if (slots.isEmpty()) {
			return;
		}
		float innerX = x + padLeft;
		float innerY = y + padTop;
		float availW = Math.max(0f, width - padLeft - padRight);
		float cw = resolveCellWidth(availW);

		int rows = (slots.size() + columns - 1) / columns;
		float cursorY = innerY;
		for (int r = 0; r < rows; r++) {
			if (r > 0) {
				cursorY += gapY;
			}
			float rh = resolveRowHeight(r, cw);
			for (int c = 0; c < columns; c++) {
				int idx = r * columns + c;
				if (idx >= slots.size()) {
					break;
				}
				Slot s = slots.get(idx);
				// A slot with no node still occupies its cell; it simply is not placed.
				if (s.node == null) {
					continue;
				}
				float cellX = innerX + c * (cw + gapX);
				LayoutAlign align = resolveAlign(s);
				float rawW = (s.fixedWidth == null && s.node instanceof LayoutBox box)
						? Math.max(childWidth(s), box.preferredWidth())
						: childWidth(s);
				// Stretched items fill the cell width unless they have a fixed width; other items
				// keep their own width, capped at the cell.
				float itemW = (align == LayoutAlign.STRETCH && s.fixedWidth == null)
						? cw
						: Math.min(cw, rawW);
				/* itemH is measured at the resolved itemW rather than the full cell width,
				 * so text is measured at the width it is drawn at. */
				float rawH = measuredCellHeight(s, itemW);
				float itemH = (align == LayoutAlign.STRETCH && s.fixedHeight == null)
						? rh
						: Math.min(rh, rawH);
				float offX = alignOffset(cw, itemW, align);
				// The same alignment is applied on both axes, so CENTER centres an item both
				// horizontally and vertically in its cell.
				float offY = alignOffset(rh, itemH, align);
				placeSlot(s, cellX + offX, cursorY + offY, itemW, itemH);
			}
			cursorY += rh;
		}
	}
}
