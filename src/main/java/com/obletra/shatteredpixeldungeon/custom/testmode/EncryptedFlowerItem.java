/*
 * A test item whose name, description and refresh-action label are only ever shown enciphered,
 * each produced by FlowerCipherCodec.encryptSpaced from a fixed plaintext and key. Its sprite is
 * one of 15 glyph cells in the FlowerCipherGraphics texture, picked by glyphIndex and mirrored
 * into image. The refresh action moves to a different glyph, re-enciphers the name and
 * description, then redraws the quickslot. All four values are saved to the bundle, and restoring
 * clamps the glyph and regenerates any missing entry.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.flowercipher.FlowerCipherCodec;
import com.obletra.shatteredpixeldungeon.custom.testmode.flowercipher.FlowerCipherGraphics;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.ui.CustomItemSlotDisplay;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class EncryptedFlowerItem extends TestItem implements CustomItemTexture, CustomItemSlotDisplay {

	public static final String AC_REFRESH = "REFRESH";

	private static final String CIPHER_KEY = "FLOWER_CIPHER_KEY_PLACEHOLDER";
	private static final String PLAIN_NAME = "花";
	private static final String PLAIN_DESC = "我看见你了";
	private static final String PLAIN_BTN = "刷";

	private static final String KEY_GLYPH_INDEX = "cipher_flower_glyph";
	private static final String KEY_ENC_NAME = "cipher_flower_name";
	private static final String KEY_ENC_DESC = "cipher_flower_desc";
	private static final String KEY_ENC_ACTION = "cipher_flower_action";

	private int glyphIndex;
	private String encryptedName;
	private String encryptedDesc;
	private String encryptedAction;

	public EncryptedFlowerItem() {
		defaultAction = null;
		// Random.Int(15) yields 0 to 14, the valid glyph cells, and image reuses that number as
		// the frame in the custom film.
		glyphIndex = Random.Int(15);
		image = glyphIndex;
		encryptedName = FlowerCipherCodec.encryptSpaced(PLAIN_NAME, CIPHER_KEY);
		encryptedDesc = FlowerCipherCodec.encryptSpaced(PLAIN_DESC, CIPHER_KEY);
		encryptedAction = FlowerCipherCodec.encryptSpaced(PLAIN_BTN, CIPHER_KEY);
	}

	public int glyphIndex() {
		return glyphIndex;
	}

	/**
	 * 加权抽取字形格：格 12–14 权重最高，其次格 6、7，其余单字格权重最低。
	 */
	public static int randomWeightedGlyphIndex() {
		// Of 180 outcomes, 0–125 map to cells 12, 13 and 14 (42 each), 126–134 to cell 6 and
		// 135–143 to cell 7 (9 each), and 144–179 to the nine cells in letters (4 each); for
		// example r=100 gives 12+100/42=14, and r=150 gives letters[1]=1.
		int r = Random.Int(180);
		if (r < 126) {
			return 12 + r / 42;
		}
		if (r < 144) {
			return (r < 135) ? 6 : 7;
		}
		int[] letters = {0, 1, 2, 3, 4, 8, 9, 10, 11};
		return letters[(r - 144) / 4];
	}

	/** 与动作「刷」逻辑一致：换 glyph、重新加密名称与描述。 */
	public void refreshCipher() {
		// Adding 1 to 14 before the modulo always gives a different cell within 0–14; for example
		// 14 plus 1 gives 15%15=0.
		glyphIndex = (glyphIndex + 1 + Random.Int(14)) % 15;
		image = glyphIndex;
		encryptedName = FlowerCipherCodec.encryptSpaced(PLAIN_NAME, CIPHER_KEY);
		encryptedDesc = FlowerCipherCodec.encryptSpaced(PLAIN_DESC, CIPHER_KEY);
		// Redraws quickslots so the new glyph and name show at once.
		Item.updateQuickslot();
	}

	@Override
	public Object itemTexture() {
		return FlowerCipherGraphics.itemTexture();
	}

	@Override
	public TextureFilm itemFilm() {
		return FlowerCipherGraphics.itemFilm();
	}

	@Override
	public float itemSpriteScale() {
		return 0.25f;
	}

	@Override
	public boolean slotNeedsSpriteRefresh() {
		return true;
	}

	@Override
	public String name() {
		return encryptedName;
	}

	@Override
	public String desc() {
		return encryptedDesc;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_REFRESH);
		return actions;
	}

	@Override
	public String actionName(String action, Hero hero) {
		if (AC_REFRESH.equals(action)) {
			return encryptedAction;
		}
		return super.actionName(action, hero);
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (AC_REFRESH.equals(action)) {
			refreshCipher();
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(KEY_GLYPH_INDEX, glyphIndex);
		bundle.put(KEY_ENC_NAME, encryptedName);
		bundle.put(KEY_ENC_DESC, encryptedDesc);
		bundle.put(KEY_ENC_ACTION, encryptedAction);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		if (bundle.contains(KEY_GLYPH_INDEX)) {
			// Clamps a saved index into 0–14, so 20 restores as 14 and -3 as 0.
			glyphIndex = Math.max(0, Math.min(14, bundle.getInt(KEY_GLYPH_INDEX)));
		} else {
			glyphIndex = Random.Int(15);
		}
		image = glyphIndex;
		// Missing keys fall back to freshly enciphered text, so bundles saved without these
		// entries still load.
		encryptedName = bundle.contains(KEY_ENC_NAME) ? bundle.getString(KEY_ENC_NAME) : FlowerCipherCodec.encryptSpaced(PLAIN_NAME, CIPHER_KEY);
		encryptedDesc = bundle.contains(KEY_ENC_DESC) ? bundle.getString(KEY_ENC_DESC) : FlowerCipherCodec.encryptSpaced(PLAIN_DESC, CIPHER_KEY);
		encryptedAction = bundle.contains(KEY_ENC_ACTION) ? bundle.getString(KEY_ENC_ACTION) : FlowerCipherCodec.encryptSpaced(PLAIN_BTN, CIPHER_KEY);
	}
}
