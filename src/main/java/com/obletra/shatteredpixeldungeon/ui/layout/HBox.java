/*
 * Lays children out left to right in one row. Fixed-width and intrinsic slots take their measured
 * width, spacers reserve empty width, and flex slots share the leftover width in proportion to
 * their weights. Each child's height is measured at the width it will actually receive, so wrapped
 * text and titles report correct heights. measureContentHeight repeats the same width split as
 * layout, so preferred heights match what gets placed.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.windows.IconTitle;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.ui.Component;

public class HBox extends LayoutBox {

	public HBox addItem(Gizmo child) {
		addSlot(new Slot(child, null, null, 0f, null, false));
		return this;
	}

	public HBox addItem(Gizmo child, float fixedWidth) {
		addSlot(new Slot(child, fixedWidth, null, 0f, null, false));
		return this;
	}

	public HBox addItem(Gizmo child, float fixedWidth, float fixedHeight, LayoutAlign align) {
		// A negative fixed size means "no fixed size" on that axis.
		addSlot(new Slot(child, fixedWidth >= 0f ? fixedWidth : null, fixedHeight >= 0f ? fixedHeight : null, 0f,
				align, false));
		return this;
	}

	public HBox addItem(Gizmo child, LayoutAlign align) {
		addSlot(new Slot(child, null, null, 0f, align, false));
		return this;
	}

	public HBox addFlex(Component child, float weight) {
		// The weight floor of 0.01 keeps a zero or negative weight from turning the slot back into
		// a non-flex slot.
		addSlot(new Slot(child, null, null, Math.max(0.01f, weight), LayoutAlign.STRETCH, false));
		return this;
	}

	public HBox addFlex(Component child, float weight, LayoutAlign align) {
		addSlot(new Slot(child, null, null, Math.max(0.01f, weight), align, false));
		return this;
	}

	public HBox addSpacer(float width) {
		// Spacers have no node and a fixed width, and they are skipped for height, so they only
		// push later slots right.
		addSlot(new Slot(null, Math.max(0f, width), 0f, 0f, LayoutAlign.START, true));
		return this;
	}

	private float measuredSlotWidth(Slot s) {
		// Nested boxes with no fixed width report at least their content width, even if they have
		// not been sized yet.
		if (s.isSpacer || s.fixedWidth != null || !(s.node instanceof LayoutBox box)) {
			return childWidth(s);
		}
		return Math.max(childWidth(s), box.preferredWidth());
	}

	/**
	 * Height of a slot when laid out at the given width. Text and title children
	 * are wrapped or sized to that width before their height is read.
	 */
	private float measuredSlotHeight(Slot s, float slotW) {
		if (s.fixedHeight != null) {
			return Math.max(0f, s.fixedHeight);
		}
		if (s.node instanceof LayoutBox box && slotW > 0f) {
			/* Measure at the slot width rather than the box's current width. */
			return box.preferredHeightForWidth(slotW);
		}
		if (s.node instanceof RenderedTextBlock && slotW > 0f) {
			RenderedTextBlock rtb = (RenderedTextBlock) s.node;
			/* Wrap at the slot width for flex or fixed-width slots, or when the
			 * current wrap width is wider than the slot. */
			if (s.weight > 0f || s.fixedWidth != null || rtb.maxWidth() > slotW) {
				rtb.maxWidth(Math.max(1, (int) slotW));
			}
			return rtb.height();
		}
		if (s.node instanceof IconTitle && slotW > 0f) {
			/* Size the title to the slot width so its height reflects the wrapped text. */
			IconTitle it = (IconTitle) s.node;
			it.setSize(slotW, Math.max(0f, it.height()));
			return it.height();
		}
		if (s.node instanceof Component) {
			Component c = (Component) s.node;
			// A component with no height yet is given the slot width and asked for its height
			// again after resizing.
			if (slotW > 0f && c.height() <= 0f) {
				c.setSize(slotW, 0f);
				return c.height();
			}
		}
		return childHeight(s);
	}

	@Override
	protected float measureContentWidth(float maxContentWidth) {
		if (slots.isEmpty()) {
			return 0f;
		}
		// Flex slots count here at their current width, not at any share of leftover space.
		float total = 0f;
		for (int i = 0; i < slots.size(); i++) {
			if (i > 0) {
				total += gap;
			}
			total += measuredSlotWidth(slots.get(i));
		}
		return total;
	}

	@Override
	protected float measureContentHeight(float maxContentWidth) {
		if (slots.isEmpty()) {
			return 0f;
		}

		/* If a width cap is provided, resolve fixed/spacer widths first and
		 * distribute any flex leftover before taking the max child height. */
		if (Float.isFinite(maxContentWidth) && maxContentWidth > 0f) {
			float fixedSum = 0f;
			float totalWeight = 0f;
			float[] baseWidths = new float[slots.size()];
			for (int i = 0; i < slots.size(); i++) {
				Slot s = slots.get(i);
				if (i > 0) {
					fixedSum += gap;
				}
				if (s.weight > 0f && s.fixedWidth == null && !s.isSpacer) {
					totalWeight += s.weight;
					baseWidths[i] = 0f;
				} else {
					float w = measuredSlotWidth(s);
					baseWidths[i] = w;
					fixedSum += w;
				}
			}
			// If fixed widths plus gaps already exceed the cap, leftover is 0 and flex slots are
			// measured at zero width.
			float leftover = Math.max(0f, maxContentWidth - fixedSum);

			float maxH = 0f;
			for (int i = 0; i < slots.size(); i++) {
				Slot s = slots.get(i);
				if (s.isSpacer) {
					continue;
				}
				float slotW = (s.weight > 0f && s.fixedWidth == null && totalWeight > 0f)
						? leftover * (s.weight / totalWeight)
						: baseWidths[i];
				maxH = Math.max(maxH, measuredSlotHeight(s, slotW));
			}
			return maxH;
		}

		/* Fallback for callers that need intrinsic height without width cap. */
		float maxH = 0f;
		for (Slot s : slots) {
			if (s.isSpacer) {
				continue;
			}
			float h;
			if (s.fixedHeight == null && s.node instanceof LayoutBox box) {
				h = Math.max(childHeight(s), box.preferredHeight());
			} else {
				h = childHeight(s);
			}
			maxH = Math.max(maxH, h);
		}
		return maxH;
	}

	@Override
	protected void layout() {
		// Padding is taken off the current bounds; children are placed inside the resulting inner
		// area.
		float innerX = x + padLeft;
		float innerY = y + padTop;
		float availW = Math.max(0f, width - padLeft - padRight);
		float availH = Math.max(0f, height - padTop - padBottom);
		if (slots.isEmpty()) {
			return;
		}

		float fixedSum = 0f;
		float totalWeight = 0f;
		float[] baseWidths = new float[slots.size()];
		for (int i = 0; i < slots.size(); i++) {
			Slot s = slots.get(i);
			if (i > 0) {
				fixedSum += gap;
			}
			// This mirrors the width pass in measureContentHeight; both must change together, or
			// measured heights will drift from placed ones.
			if (s.weight > 0f && s.fixedWidth == null && !s.isSpacer) {
				totalWeight += s.weight;
				baseWidths[i] = 0f;
			} else {
				float w = measuredSlotWidth(s);
				baseWidths[i] = w;
				fixedSum += w;
			}
		}

		// For example, 120 available, one fixed 24-wide slot and two gaps of 3 give leftover 90;
		// flex weights 1 and 2 then get 30 and 60.
		float leftover = Math.max(0f, availW - fixedSum);
		float cursorX = innerX;
		for (int i = 0; i < slots.size(); i++) {
			Slot s = slots.get(i);
			if (i > 0) {
				cursorX += gap;
			}
			float slotW = (s.weight > 0f && s.fixedWidth == null && !s.isSpacer && totalWeight > 0f)
					? leftover * (s.weight / totalWeight)
					: baseWidths[i];
			if (!s.isSpacer && s.node != null) {
				LayoutAlign align = resolveAlign(s);
				float rawH = measuredSlotHeight(s, slotW);
				// Stretched children take the full inner height; others keep their measured
				// height, capped at it, and are offset by their alignment.
				float slotH = (align == LayoutAlign.STRETCH && s.fixedHeight == null)
						? availH
						: Math.min(availH, rawH);
				float offsetY = alignOffset(availH, slotH, align);
				placeSlot(s, cursorX, innerY + offsetY, slotW, slotH);
			}
			// The cursor advances for spacers and null nodes too, so their width still separates
			// neighbours.
			cursorX += slotW;
		}
	}
}
