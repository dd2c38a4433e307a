/*
 * A test-mode item whose GIVE action opens a window showing every relic class as a grid of icons,
 * with actions to gain, remove, drop or offer relics. The selected grid index is a field of the
 * item, so it is shared with the inner window and saved in the bundle. Most buttons that change
 * state call reopen, which closes the window and builds a new one, so the layout reflects the
 * hero's current relics. Ownership is checked by exact class match against the hero's relic list.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.ValueSlider;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.relics.Relic;
import com.obletra.shatteredpixeldungeon.items.relics.RelicOffer;
import com.obletra.shatteredpixeldungeon.items.relics.RelicPool;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.RelicSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.InventoryPane;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndChooseRelic;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.List;

/*
 * Test-Mode tool for relics.
 * Pick any relic directly and gain, remove, drop or offer it.
 */
public class TestRelic extends TestGenerator implements CustomItemTexture {

	{
		image = 0;
	}

	/**
	 * Index into the list from RelicPool.allIncludingSpecial(). It is kept on the item rather than
	 * the window so it survives each reopen and each save.
	 */
	private int selected;

	@Override
	public Object itemTexture() {
		return "fpd/png/relics.png";
	}

	@Override
	public TextureFilm itemFilm() {
		return RelicSpriteSheet.film;
	}

	private static String relMsg(String key, Object... args) {
		return Messages.get(TestRelic.class, key, args);
	}

	@Override
	public String name() {
		return relMsg("name");
	}

	@Override
	public String desc() {
		return relMsg("desc");
	}

	@Override
	public String actionName(String action, Hero hero) {
		// The inherited GIVE action is relabelled and, in execute, opens the relic window after
		// the superclass has handled the action.
		if (action.equals("GIVE")) return relMsg("ac_open");
		return super.actionName(action, hero);
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (!action.equals("GIVE")) return;
		GameScene.show(new WndRelicTest());
	}

	/**
	 * Compares classes with ==, so an instance of a subclass of c does not count as owned. Returns
	 * the first match, or null.
	 */
	private static Relic owned(Hero hero, Class<? extends Relic> c) {
		for (Relic r : hero.belongings.relics) {
			if (r.getClass() == c) return r;
		}
		return null;
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("relic_selected", selected);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// A restored value is not checked here; the window clamps it to the list size when it
		// opens.
		selected = bundle.getInt("relic_selected");
	}

	// ---------------------------------------------------------------- window

	private class WndRelicTest extends Window {

		/**
		 * WIDTH equals COLS * CELL (8 * 17 = 136), so a full row of icons fills the window
		 * exactly.
		 */
		private static final int WIDTH = 136;
		private static final int CELL  = 17; // 16px icon + 1px gap
		private static final int COLS  = 8;
		private static final int BTN_H = 16;
		private static final int GAP   = 2;

		WndRelicTest() {
			Hero hero = Dungeon.hero;
			// List every relic, including ones that are not in the pool.
			List<Class<? extends Relic>> all = RelicPool.allIncludingSpecial();
			// An empty list yields a tiny blank window and returns before the clamp below, which
			// would otherwise call all.get on an empty list.
			if (all.isEmpty()) { resize(WIDTH, 10); return; }
			// Clamps a stale index, for example 40 with 30 relics becomes 29.
			selected = Math.max(0, Math.min(all.size() - 1, selected));

			RenderedTextBlock title = PixelScene.renderTextBlock(relMsg("name"), 9);
			title.hardlight(TITLE_COLOR);
			title.setPos((WIDTH - title.width()) / 2f, 0);
			add(title);
			float top = title.bottom() + 3;

			// Ceiling division: 19 relics with 8 columns gives (19 + 7) / 8 = 3 rows.
			int rows = (all.size() + COLS - 1) / COLS;
			for (int i = 0; i < all.size(); i++) {
				final int idx = i;
				Class<? extends Relic> c = all.get(i);
				Relic temp = Reflection.newInstance(c);
				// Only the last row can be short and is centred on its own. With 19 relics the
				// last row holds 19 - 16 = 3 icons and starts at (136 - 51) / 2 = 42.5.
				int rowCount = (i / COLS) < rows - 1 ? COLS : all.size() - (rows - 1) * COLS;
				float left = (WIDTH - rowCount * CELL) / 2f + (i % COLS) * CELL;
				float y = top + (i / COLS) * CELL;

				if (i == selected) {
					// Keeps the RGB of the title colour and sets alpha 0x66. It is added before
					// the button, so it is drawn behind the selected icon.
					ColorBlock bg = new ColorBlock(16, 16, 0x66000000 | (TITLE_COLOR & 0xFFFFFF));
					bg.x = left; bg.y = y;
					add(bg);
				}
				// If a relic cannot be instantiated, its cell shows an empty image but stays
				// clickable.
				IconButton btn = new IconButton(temp == null ? new Image() : new ItemSprite(temp)) {
					@Override protected void onClick() { selected = idx; reopen(); }
				};
				btn.setRect(left, y, 16, 16);
				add(btn);

				if (owned(hero, c) != null) {
					Image ok = Icons.get(Icons.CHECKED);
					ok.scale.set(0.5f);
					// Puts the half-size check mark in the bottom-right corner of the 17px cell,
					// 1px in from its edge.
					ok.x = left + 17 - 1 - ok.width();
					ok.y = y + 17 - 1 - ok.height();
					add(ok);
				}
			}
			float pos = top + rows * CELL + GAP;

			Class<? extends Relic> sel = all.get(selected);
			Relic have = owned(hero, sel);
			// Uses the hero's own instance when owned, so the name, description and tags reflect
			// live state. Otherwise a throwaway instance is shown.
			Relic shown = have != null ? have : Reflection.newInstance(sel);

			StringBuilder sb = new StringBuilder();
			sb.append("_").append(shown == null ? sel.getSimpleName() : shown.name()).append("_");
			sb.append(have != null ? relMsg("tag_owned") : relMsg("tag_unowned"));
			if (!RelicPool.pooled(sel)) sb.append(relMsg("tag_unpooled"));
			if (shown != null && !shown.keepAfterObtain()) sb.append(relMsg("tag_oneshot"));
			if (shown != null) sb.append("\n").append(shown.desc());

			RenderedTextBlock text = PixelScene.renderTextBlock(sb.toString(), 6);
			text.maxWidth(WIDTH);
			text.setPos(0, pos);
			add(text);
			pos = text.bottom() + 4;

			// The slider writes straight into the owned instance and refreshes the inventory pane
			// on every change.
			if (have != null && have.maxCharges() > 0) {
				final Relic h = have;
				ValueSlider s = new ValueSlider(relMsg("slider_charges"), "0", String.valueOf(have.maxCharges()),
						0, have.maxCharges()) {
					@Override protected void onChange() { h.charges = getSelectedValue(); InventoryPane.refresh(); }
				};
				// Clamps the current charges into the slider's 0..maxCharges range before showing
				// them.
				s.setSelectedValue(Math.max(0, Math.min(have.maxCharges(), have.charges)));
				s.setRect(0, pos, WIDTH, 24);
				add(s);
				pos = s.bottom() + GAP;
			}

			if (have != null && have.hasLevelState()) {
				final Relic h = have;
				RedButton rs = new RedButton(relMsg("btn_reset_lvl",
						(have.levelStateUsed() ? relMsg("lvl_used") : relMsg("lvl_unused"))), 7) {
					@Override protected void onClick() {
						// The boolean from resetLevelState picks between the cleared and the
						// nothing-to-clear message.
						GLog.i(h.resetLevelState() ? relMsg("msg_lvl_cleared") : relMsg("msg_lvl_empty"));
						reopen();
					}
				};
				rs.setRect(0, pos, WIDTH, 16);
				add(rs);
				pos += BTN_H + GAP;
			}

			// Two columns with a GAP between them: (136 - 2) / 2 = 67px each.
			float colW = (WIDTH - GAP) / 2f;

			RedButton give = new RedButton(relMsg("btn_gain"), 8) {
				@Override protected void onClick() {
					Relic r = Reflection.newInstance(sel);
					// A null instance or a refused obtain both log the already-owned warning.
					if (r == null || !r.obtain(hero)) GLog.w(relMsg("msg_already_owned"));
					reopen();
				}
			};
			// have is captured when the window is built, so gain is enabled only for an unowned
			// relic and remove only for an owned one. Reopening rebuilds both buttons.
			give.enable(have == null);
			give.setRect(0, pos, colW, BTN_H);
			add(give);

			RedButton remove = new RedButton(relMsg("btn_remove"), 8) {
				@Override protected void onClick() {
					if (have != null) have.remove(hero);
					reopen();
				}
			};
			remove.enable(have != null);
			remove.setRect(colW + GAP, pos, colW, BTN_H);
			add(remove);
			pos += BTN_H + GAP;

			// Drop a fresh copy of the selected relic at the hero's position.
			RedButton drop = new RedButton(relMsg("btn_drop"), 8) {
				@Override protected void onClick() {
					Relic r = Reflection.newInstance(sel);
					if (r == null) return;
					// Always drops a new instance and leaves any owned copy in place. Afterwards
					// the window closes instead of reopening.
					Heap h = Dungeon.level.drop(r, hero.pos);
					if (h != null && h.sprite != null) {
						h.sprite.drop();
					}
					GLog.i(have != null ? relMsg("msg_dropped_owned") : relMsg("msg_dropped"));
					WndRelicTest.this.hide();
				}
			};
			drop.setRect(0, pos, colW, BTN_H);
			add(drop);

			RedButton offer = new RedButton(relMsg("btn_offer"), 8) {
				@Override protected void onClick() {
					// The window is hidden before the offer is rolled. An empty choice list ends
					// with a warning and no chooser.
					WndRelicTest.this.hide();
					RelicOffer o = RelicOffer.roll("attic", 2, hero);
					if (o.choices.isEmpty()) {
						GLog.w(relMsg("msg_pool_exhausted"));
						return;
					}
					GameScene.show(new WndChooseRelic(o, null));
				}
			};
			offer.setRect(colW + GAP, pos, colW, BTN_H);
			add(offer);
			pos += BTN_H + GAP;

			RedButton giveAll = new RedButton(relMsg("btn_gain_all"), 8) {
				@Override protected void onClick() {
					int n = 0;
					for (Class<? extends Relic> c : all) {
						// Skips relics the hero already has, and relics whose keepAfterObtain is
						// false. Only successful obtain(hero, false) calls are counted in n.
						if (Relic.has(hero, c)) continue;
						Relic r = Reflection.newInstance(c);
						if (r != null && r.keepAfterObtain() && r.obtain(hero, false)) n++;
					}
					GLog.p(relMsg("msg_gained_all", n));
					reopen();
				}
			};
			giveAll.setRect(0, pos, colW, BTN_H);
			add(giveAll);

			// Remove every relic; relics that refuse removal are kept and counted.
			RedButton clear = new RedButton(relMsg("btn_clear"), 8) {
				@Override protected void onClick() {
					int blocked = 0;
					// Iterates over a copy so that removals from the hero's relic list during the
					// loop do not disturb the iteration.
					for (Relic r : new ArrayList<>(hero.belongings.relics)) {
						if (!r.remove(hero)) blocked++;
					}
					InventoryPane.refresh();
					if (blocked > 0) GLog.w(relMsg("msg_clear_blocked", blocked));
					else             GLog.i(relMsg("msg_cleared"));
					reopen();
				}
			};
			// Disabled when the hero holds no relics.
			clear.enable(!hero.belongings.relics.isEmpty());
			clear.setRect(colW + GAP, pos, colW, BTN_H);
			add(clear);
			pos += BTN_H;

			// pos has reached the bottom of the last button row and becomes the window height.
			resize(WIDTH, (int) pos);
		}

		/**
		 * The constructor reads selected and the hero's current relics, so a fresh window picks up
		 * every change made before this call.
		 */
		private void reopen() {
			hide();
			GameScene.show(new WndRelicTest());
		}
	}
}
