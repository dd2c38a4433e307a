package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndBag;

/**
 * The inventory shown on screen. Here the inventory is the bag window; refresh() rebuilds it
 * when it is open, so changes (such as to relics) show at once.
 */
public class InventoryPane {

	public static void refresh() {
		WndBag open = WndBag.INSTANCE;
		if (open != null && open.parent != null && Dungeon.hero != null) {
			WndBag.ItemSelector selector = open.selector();
			open.hide();
			GameScene.show(selector != null
					? WndBag.getBag(selector)
					: new WndBag(Dungeon.hero.belongings.backpack));
		}
	}
}
