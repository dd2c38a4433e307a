package com.obletra.shatteredpixeldungeon.ui;

/**
 * Optional visual overrides for item slots.
 */
public interface CustomItemSlotDisplay {
	/** Status colour of the slot; {@code null} keeps the default. */
	default Integer slotStatusColor() {
		return null;
	}

	/** Time-dependent status colour of the slot; {@code null} keeps the default. */
	default Integer slotDynamicStatusColor(long timeMillis) {
		return null;
	}

	/** Whether the slot sprite should be refreshed. */
	default boolean slotNeedsSpriteRefresh() {
		return false;
	}

	/** Magazine-style pips (0 disables). */
	default int slotAmmoPipMax() {
		return 0;
	}

	/**
	 * Only read as meaningful when slotAmmoPipMax() is above 0.
	 */
	default int slotAmmoPipCurrent() {
		return 0;
	}

	/** Optional strength requirement; {@code null} means follow default logic. */
	default Integer slotStrengthReq() {
		return null;
	}

	/**
	 * Default false keeps the normal top-label layout.
	 */
	default boolean slotCompactTopLabels() {
		return false;
	}
}
