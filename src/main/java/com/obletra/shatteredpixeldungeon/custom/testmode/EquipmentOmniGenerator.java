package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * Opens the test hub on the equipment tab (weapons, armour, firearms, rings, artifacts, trinkets, relics, danmaku).
 */
public class EquipmentOmniGenerator extends OmniHub {

	{
		image = ItemSpriteSheet.WEAPON_HOLDER;
	}

	@Override
	protected int tab() {
		return WndTestHub.TAB_EQUIP;
	}
}
