/*
 * Base class for layout boxes that hold an ordered list of slots. Each slot pairs a child with an
 * optional fixed width and height, a flex weight, an alignment and a spacer flag. Subclasses
 * supply content measurement and layout(). This class provides padding, gaps, reading child sizes,
 * placing children by type, alignment offsets, and preferred-size and packing helpers that add
 * padding around the subclass measurement. addSlot attaches the child and records its slot, and
 * slot order is layout order.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.Visual;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class LayoutBox extends Component {

	protected static final class Slot {
		final Gizmo node;
		/**
		 * A null fixed width or height means the child's own size is used on that axis.
		 */
		Float fixedWidth;
		Float fixedHeight;
		float weight;
		LayoutAlign align;
		final boolean isSpacer;

		Slot(Gizmo node, Float fixedWidth, Float fixedHeight, float weight, LayoutAlign align, boolean isSpacer) {
			this.node = node;
			this.fixedWidth = fixedWidth;
			this.fixedHeight = fixedHeight;
			// Weight is clamped to zero or more; HBox treats a positive weight as a flex slot.
			this.weight = Math.max(0f, weight);
			this.align = align;
			this.isSpacer = isSpacer;
		}
	}

	protected final ArrayList<Slot> slots = new ArrayList<>();
	protected float padTop;
	protected float padRight;
	protected float padBottom;
	protected float padLeft;
	protected float gap;

	/**
	 * Used for any slot whose own alignment is null; GridBox changes it to STRETCH.
	 */
	protected LayoutAlign defaultAlign = LayoutAlign.START;

	public LayoutBox pad(float all) {
		return pad(all, all, all, all);
	}

	public LayoutBox pad(float horizontal, float vertical) {
		// Maps horizontal and vertical values onto the top, right, bottom, left parameter order.
		return pad(vertical, horizontal, vertical, horizontal);
	}

	public LayoutBox pad(float top, float right, float bottom, float left) {
		padTop = Math.max(0f, top);
		padRight = Math.max(0f, right);
		padBottom = Math.max(0f, bottom);
		padLeft = Math.max(0f, left);
		return this;
	}

	public LayoutBox gap(float gap) {
		this.gap = Math.max(0f, gap);
		return this;
	}

	public LayoutBox align(LayoutAlign align) {
		this.defaultAlign = align != null ? align : LayoutAlign.START;
		return this;
	}

	public float padTop() {
		return padTop;
	}

	public float padRight() {
		return padRight;
	}

	public float padBottom() {
		return padBottom;
	}

	public float padLeft() {
		return padLeft;
	}

	public float gap() {
		return gap;
	}

	/**
	 * Non-spacer child {@link Gizmo}s in layout order (shallow; not recursive).
	 */
	public List<Gizmo> childrenInOrder() {
		ArrayList<Gizmo> out = new ArrayList<>(slots.size());
		for (Slot s : slots) {
			if (!s.isSpacer && s.node != null) {
				out.add(s.node);
			}
		}
		// Returns a read-only copy, so slots added later do not appear in it.
		return Collections.unmodifiableList(out);
	}

	/**
	 * Detach every child {@link Gizmo} from this box, destroy it, and
	 * drop all slots, then lay out again.
	 */
	public void clearItems() {
		for (Slot s : slots) {
			if (!s.isSpacer && s.node != null) {
				// Only nodes still parented to this box are detached, and only unparented nodes
				// are destroyed, so a child moved to another parent survives.
				if (s.node.parent == this) {
					remove(s.node);
				}
				if (s.node.parent == null) {
					s.node.destroy();
				}
			}
		}
		slots.clear();
		/* Children added directly via add(Gizmo), not through addSlot(Slot),
		 * are still members; detach and destroy them too so a rebuild does
		 * not leave orphan widgets behind. */
		for (Gizmo g : membersSnapshot()) {
			if (g == null) {
				continue;
			}
			remove(g);
			g.destroy();
		}
		// Re-runs layout on the now-empty box; every subclass layout shown returns early when
		// there are no slots.
		layout();
	}

	protected void addSlot(Slot slot) {
		if (!slot.isSpacer && slot.node != null) {
			add(slot.node);
		}
		// Spacers and null nodes are recorded as slots but never added as children.
		slots.add(slot);
	}

	/** Removes children from the list without destroying Gizmos (default Group behavior). */
	@Override
	public synchronized void clear() {
		// Slots are dropped along with the members, so layout never references detached nodes.
		slots.clear();
		super.clear();
	}

	/** Destroys all child Gizmos and empties this layout box. */
	public synchronized void clearAndDestroy() {
		for (Slot s : slots) {
			if (!s.isSpacer && s.node != null) {
				s.node.destroy();
			}
		}
		slots.clear();
		super.clear();
	}

	protected float childWidth(Slot slot) {
		// Priority order: fixed width, then component width, then visual width, then 0. Negative
		// values are clamped to 0.
		if (slot.fixedWidth != null) {
			return Math.max(0f, slot.fixedWidth);
		}
		if (slot.node instanceof Component) {
			return Math.max(0f, ((Component) slot.node).width());
		}
		if (slot.node instanceof Visual) {
			return Math.max(0f, ((Visual) slot.node).width());
		}
		return 0f;
	}

	protected float childHeight(Slot slot) {
		if (slot.fixedHeight != null) {
			return Math.max(0f, slot.fixedHeight);
		}
		if (slot.node instanceof Component) {
			return Math.max(0f, ((Component) slot.node).height());
		}
		if (slot.node instanceof Visual) {
			return Math.max(0f, ((Visual) slot.node).height());
		}
		return 0f;
	}

	protected void placeSlot(Slot slot, float absX, float absY, float w, float h) {
		if (slot.isSpacer || slot.node == null) {
			return;
		}
		if (slot.node instanceof Component) {
			((Component) slot.node).setRect(absX, absY, Math.max(0f, w), Math.max(0f, h));
			return;
		}
		if (slot.node instanceof NinePatch) {
			NinePatch np = (NinePatch) slot.node;
			np.x = absX;
			np.y = absY;
			// Nine-patches and colour blocks are resized only when both sizes are positive;
			// otherwise they are just moved.
			if (w > 0f && h > 0f) {
				np.size(w, h);
			}
			return;
		}
		if (slot.node instanceof ColorBlock) {
			ColorBlock cb = (ColorBlock) slot.node;
			cb.x = absX;
			cb.y = absY;
			if (w > 0f && h > 0f) {
				cb.size(w, h);
			}
			return;
		}
		// Other visuals are only moved; their size is never changed.
		if (slot.node instanceof Visual) {
			Visual v = (Visual) slot.node;
			v.x = absX;
			v.y = absY;
		}
	}

	protected LayoutAlign resolveAlign(Slot slot) {
		return slot.align != null ? slot.align : defaultAlign;
	}

	protected float alignOffset(float availSpan, float itemSpan, LayoutAlign align) {
		return switch (align) {
			case START, STRETCH -> 0f;
			// For example, with 100 available and a 40-wide item, CENTER gives 30 and END gives
			// 60. An item larger than the space gives a negative offset.
			case CENTER -> (availSpan - itemSpan) / 2f;
			case END -> availSpan - itemSpan;
		};
	}

	protected abstract float measureContentWidth(float maxContentWidth);

	protected abstract float measureContentHeight(float maxContentWidth);

	/**
	 * Content-based preferred width (padding included).
	 */
	public float preferredWidth() {
		// Measured without a width bound: HBox sums its children's widths and GridBox uses its
		// widest child per column.
		return padLeft + padRight + measureContentWidth(Float.POSITIVE_INFINITY);
	}

	public float preferredHeight() {
		/* A zero width means no bound yet, so content is measured at its natural width. */
		float contentW = width > 0f ? Math.max(0f, width - padLeft - padRight) : Float.POSITIVE_INFINITY;
		return padTop + padBottom + measureContentHeight(contentW);
	}

	/**
	 * Height at a hypothetical total width (padding included), independent of the
	 * box's current width.
	 */
	public float preferredHeightForWidth(float totalWidth) {
		// For example, a total width of 100 with left and right padding of 5 measures content at
		// 90.
		float contentW = Math.max(0f, totalWidth - padLeft - padRight);
		return padTop + padBottom + measureContentHeight(contentW);
	}

	public LayoutBox pack() {
		// The height is measured at the preferred width, so wrapped content gets a height that
		// matches the width it is given.
		setSize(preferredWidth(), preferredHeightForWidth(preferredWidth()));
		return this;
	}

	public LayoutBox packToWidth(float totalWidth) {
		// Keeps the caller's width and measures the matching height, which is what wrapping
		// content needs.
		setSize(totalWidth, preferredHeightForWidth(totalWidth));
		return this;
	}
}
