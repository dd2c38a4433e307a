/*
 * Stacks child slots top to bottom inside the box padding, with the box's gap between neighbouring
 * slots. Width is measured as the widest non-spacer slot, and height as the sum of slot heights
 * plus gaps. layout() works in two passes: first it measures every fixed or content-sized slot,
 * then it splits the remaining height among weighted flex slots and places each slot at a
 * horizontal offset set by its alignment. Measuring can resize text blocks and components to the
 * target width before reading their height, so measuring has side effects on the children.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.ui.Component;

/**
 * Lays out children top-to-bottom.
 */
public class VBox extends LayoutBox {

	public VBox addItem( Gizmo child ) {
		// Weight 0 gives the slot its measured height rather than a share of the leftover height;
		// a null align is settled later by resolveAlign.
		addSlot( new Slot( child, null, null, 0f, null, false ) );
		return this;
	}

	public VBox addItem( Gizmo child, float fixedHeight ) {
		addSlot( new Slot( child, null, fixedHeight, 0f, null, false ) );
		return this;
	}

	/** Pass {@code fixedWidth = -1} to keep the child's natural width. */
	public VBox addItem( Gizmo child, float fixedWidth, float fixedHeight, LayoutAlign align ) {
		// Any negative value means natural size, not only -1, and the same rule applies to the
		// height.
		addSlot( new Slot( child,
				fixedWidth >= 0f ? fixedWidth : null,
				fixedHeight >= 0f ? fixedHeight : null,
				0f, align, false ) );
		return this;
	}

	public VBox addItem( Gizmo child, LayoutAlign align ) {
		addSlot( new Slot( child, null, null, 0f, align, false ) );
		return this;
	}

	public VBox addFlex( Component child, float weight ) {
		// Clamping to 0.01 keeps a zero or negative weight counted as flex, because layout only
		// treats slots with weight above 0 as flex; for example, a weight of 0 becomes 0.01.
		addSlot( new Slot( child, null, null, Math.max( 0.01f, weight ), LayoutAlign.STRETCH, false ) );
		return this;
	}

	public VBox addFlex( Component child, float weight, LayoutAlign align ) {
		addSlot( new Slot( child, null, null, Math.max( 0.01f, weight ), align, false ) );
		return this;
	}

	public VBox addSpacer( float height ) {
		// A spacer has no node and a fixed height, and a negative height becomes 0. It is skipped
		// for width and placement, but it still adds a gap on each side it borders.
		addSlot( new Slot( null, 0f, Math.max( 0f, height ), 0f, LayoutAlign.START, true ) );
		return this;
	}

	@Override
	protected float measureContentWidth( float maxContentWidth ) {
		float maxW = 0f;
		for ( Slot s : slots ) {
			if (s.isSpacer) continue;
			float w;
			// Nested boxes without a fixed width may not have been laid out yet,
			// so also consult their preferred width.
			if (s.fixedWidth == null && s.node instanceof LayoutBox) {
				w = Math.max(childWidth(s), ((LayoutBox) s.node).preferredWidth());
			} else {
				w = childWidth(s);
			}
			maxW = Math.max( maxW, w );
		}
		// An infinite limit means the width is unbounded, so the widest child is returned as it
		// is.
		return Float.isFinite( maxContentWidth ) ? Math.min( maxW, maxContentWidth ) : maxW;
	}

	@Override
	protected float measureContentHeight( float maxContentWidth ) {
		if (slots.isEmpty()) return 0f;
		float total = 0f;
		for ( int i = 0; i < slots.size(); i++ ) {
			Slot s = slots.get( i );
			// Gaps go only between slots, so three slots with a gap of 2 add 4.
			if (i > 0) total += gap;
			total += measuredSlotHeight( s, maxContentWidth );
		}
		return total;
	}

	private float measuredSlotHeight( Slot s, float availW ) {
		// A fixed height wins outright and the child is never resized.
		if (s.fixedHeight != null) return Math.max( 0f, s.fixedHeight );
		float targetW = s.fixedWidth != null ? Math.max( 0f, s.fixedWidth ) : availW;
		// Reflowing to a width happens only when that width is finite and positive.
		if (!s.isSpacer && Float.isFinite( targetW ) && targetW > 0f) {
			if (s.node instanceof LayoutBox) {
				return Math.max( 0f, ((LayoutBox) s.node).preferredHeightForWidth( targetW ) );
			} else if (s.node instanceof RenderedTextBlock) {
				RenderedTextBlock rtb = (RenderedTextBlock) s.node;
				// The text is narrowed when the slot has a fixed width, stretches, or its current
				// max width is larger than the target; for example, a max width of 200 with a
				// target of 120 becomes 120. The value is truncated to an int and is at least 1.
				if (s.fixedWidth != null || resolveAlign( s ) == LayoutAlign.STRETCH || rtb.maxWidth() > targetW) {
					rtb.maxWidth( Math.max( 1, (int) targetW ) );
				}
			} else if (s.node instanceof Component
					&& (s.fixedWidth != null || resolveAlign( s ) == LayoutAlign.STRETCH)
					&& (((Component) s.node).width() != targetW || ((Component) s.node).height() <= 0f)) {
				((Component) s.node).setSize( targetW, Math.max( 0f, ((Component) s.node).height() ) );
			}
		} else if (!s.isSpacer && s.node instanceof LayoutBox) {
			// With no usable width, a nested box reports its unconstrained preferred height.
			return Math.max( 0f, ((LayoutBox) s.node).preferredHeight() );
		}
		// Any resize above has already been applied, so this reads the child's height as it now
		// stands.
		return childHeight( s );
	}

	@Override
	protected void layout() {
		float innerX = x + padLeft;
		float innerY = y + padTop;
		float availW = Math.max( 0f, width - padLeft - padRight );
		float availH = Math.max( 0f, height - padTop - padBottom );

		// The available sizes above clamp to 0 when the padding is larger than the box.
		if (slots.isEmpty()) return;

		// Pass 1: sum fixed/content heights, collect total weight.
		float fixedSum = 0f;
		float totalWeight = 0f;
		float[] baseHeights = new float[ slots.size() ];
		for ( int i = 0; i < slots.size(); i++ ) {
			Slot s = slots.get( i );
			if (i > 0) fixedSum += gap;
			// A weighted slot that also has a fixed height counts as fixed, not flex.
			if (s.weight > 0f && s.fixedHeight == null && !s.isSpacer) {
				totalWeight += s.weight;
				baseHeights[i] = 0f;
			} else {
				float h = measuredSlotHeight( s, availW );
				baseHeights[i] = h;
				fixedSum += h;
			}
		}
		// Clamping to 0 means that when fixed content overflows, flex slots shrink to zero height,
		// while fixed slots keep their heights and can run past the bottom.
		float leftover = Math.max( 0f, availH - fixedSum );

		// Pass 2: distribute leftover by weight, then place.
		float cursorY = innerY;
		for ( int i = 0; i < slots.size(); i++ ) {
			Slot s = slots.get( i );
			if (i > 0) cursorY += gap;
			float slotH;
			if (s.weight > 0f && s.fixedHeight == null && !s.isSpacer && totalWeight > 0f) {
				// For example, with availH 100, fixedSum 40 and weights 1 and 3, the slots get 15
				// and 45.
				slotH = leftover * (s.weight / totalWeight);
			} else {
				slotH = baseHeights[ i ];
			}

			if (!s.isSpacer && s.node != null) {
				LayoutAlign align = resolveAlign( s );
				// This uses the same preferred-width fallback for nested boxes as
				// measureContentWidth.
				float rawW = (s.fixedWidth == null && s.node instanceof LayoutBox)
						? Math.max(childWidth(s), ((LayoutBox) s.node).preferredWidth())
						: childWidth( s );
				// Stretch fills the column only when there is no fixed width; otherwise the width
				// is capped at availW.
				float slotW = (align == LayoutAlign.STRETCH && s.fixedWidth == null)
						? availW
						: Math.min( availW, rawW );
				float offsetX = alignOffset( availW, slotW, align );
				placeSlot( s, innerX + offsetX, cursorY, slotW, slotH );
			}
			// The cursor advances for spacers too, so spacers take up vertical space.
			cursorY += slotH;
		}
	}
}
