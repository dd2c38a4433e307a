/*
 * Draws an anvil crafting window with four tabs: decomposing an item, repairing inner armor with a
 * material, and two scrollable recipe lists. Each tab switch, selection or action calls rebuild,
 * which throws away the content group and any scroll pane and builds them again from the hero's
 * current inventory, energy and the static selection fields. The selections live in static fields
 * so that item-selector callbacks and rebuilds share them. destroy clears the selections, while
 * the energy toggle and the last open tab carry over to the next window.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.crafting.AnvilRecipes;
import com.obletra.shatteredpixeldungeon.crafting.CraftingRecipe;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.BoiledLeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.QuiltedArmor;
import com.obletra.shatteredpixeldungeon.items.materials.ClothMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.materials.LeatherMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.MaterialItem;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.List;

public class WndAnvil extends WndTabbed {
	/**
	 * Window width in portrait and landscape; M is the common margin and ROW_H the side of the
	 * square item slots.
	 */
	private static final int WIDTH_P = 160;
	private static final int WIDTH_L = 200;
	private static final int M = 4;
	private static final int ROW_H = 26;
	private static final int LIST_ROWS = 4;

	/**
	 * Energy toggle state, flipped by the energy button on the decompose tab and passed to
	 * AnvilRecipes.decompose; the shown bonus also needs at least 2 energy.
	 */
	public static boolean useAlchemyEnergy = false;
	/**
	 * Repair selections, checked again on every repair-tab rebuild and dropped once the hero no
	 * longer holds them or the patch stack is used up.
	 */
	public static InnerArmor selectedEquip = null;
	public static Item selectedPatch = null;
	public static Item selectedDecompose = null;  // 选中的待分解物品
	public static AnvilRecipes.DecomposeItemOption selectedDecomposeOption = null;  // 缓存选中的分解配方

	/**
	 * Static, so a newly opened window starts on the tab used last.
	 */
	private static int lastTab = 0;

	/**
	 * Fixed at construction from the screen orientation, so an open window keeps its width.
	 */
	private final int winW = CraftUI.winWidth(PixelScene.landscape() ? WIDTH_L : WIDTH_P);

	private Group content;
	private ScrollPane pane;
	/**
	 * Filled in by buildList and applied at the end of rebuild, after the window has been resized
	 * and the tabs laid out.
	 */
	private float paneY, paneH;

	public WndAnvil() {
		super();

		String[] labels = {
				Messages.get(this, "tab_decompose"),
				Messages.get(this, "tab_repair"),
				Messages.get(this, "tab_armor"),
				Messages.get(this, "tab_material")
		};
		// Tab order must match the indices in the switch in rebuild: 0 decompose, 1 repair, 2
		// armor, 3 materials.
		for (String label : labels) add(new LabeledTab(label));

		// rebuild builds the content for lastTab first, so select(lastTab) finds the same index
		// and does not build it a second time.
		rebuild();
		select(lastTab);
	}

	@Override
	public void select(Tab tab) {
		super.select(tab);
		// An index of -1 (a tab not in the list) or the tab already shown causes no rebuild, so
		// clicking the current tab keeps its content.
		int idx = tabs.indexOf(tab);
		if (idx >= 0 && idx != lastTab) {
			lastTab = idx;
			rebuild();
		}
	}

	private void rebuild() {
		// The pane is set to null so that tabs without a list do not reposition a stale pane at
		// the end of rebuild.
		if (pane != null) { pane.destroy(); remove(pane); pane = null; }
		if (content != null) { content.destroy(); remove(content); }
		content = new Group();
		add(content);

		float y = CraftUI.header(content, 0, Messages.get(this, "title"));
		int energy = Dungeon.energy;
		// The energy count is tagged yellow at 2 or more and red below that, matching the
		// threshold for the energy bonus.
		CraftUI.textRight(content, CraftUI.icons(Messages.get(this, "energy", CraftUI.tag(energy >= 2 ? "y" : "r", energy))),
				6, winW - M, 7);

		switch (lastTab) {
			case 0: y = buildDecompose(y); break;
			case 1: y = buildRepair(y); break;
			case 2: y = buildList(y, AnvilRecipes.getArmorRecipes()); break;
			default: y = buildList(y, AnvilRecipes.getMaterialRecipes()); break;
		}
		// The window height follows the bottom of the built content plus one margin, rounded up.
		resize(winW, (int) Math.ceil(y + M));
		layoutTabs();
		if (pane != null) pane.setRect(0, paneY, winW, paneH);
	}

	// ==================== 分解面板 ====================

	private float buildDecompose(float y) {
		List<AnvilRecipes.DecomposeItemOption> opts = AnvilRecipes.getDecomposableItems(Dungeon.hero);
		// The cached option is looked up again by reference in a fresh list; if the item was
		// consumed or is no longer decomposable, both selections are cleared.
		if (selectedDecompose != null) {
			selectedDecomposeOption = null;
			for (AnvilRecipes.DecomposeItemOption o : opts) {
				if (o.targetItem == selectedDecompose) { selectedDecomposeOption = o; break; }
			}
			if (selectedDecomposeOption == null) selectedDecompose = null;
		}
		boolean canDecomp = selectedDecomposeOption != null;

		boolean enoughEnergy = Dungeon.energy >= 2;
		boolean energyOn = useAlchemyEnergy && enoughEnergy;
		int baseRate = Math.round(AnvilRecipes.decomposeSuccessRate * 100);
		// The energy bonus adds 30 points, capped at 100: a 0.55 rate shows 85%, and a 0.8 rate
		// gives 80 + 30 = 110, shown as 100%.
		int finalRate = energyOn ? Math.min(100, baseRate + 30) : baseRate;

		final int rowH = ROW_H;
		CraftUI.Slot slot = new CraftUI.Slot() {
			@Override protected void onClick() { openDecomposeItemSelector(); }
			@Override protected boolean onLongClick() {
				if (item != null) { GameScene.show(new WndInfoItem(item)); return true; }
				return false;
			}
		};
		slot.item(selectedDecompose);
		slot.setRect(M, y, rowH, rowH);
		content.add(slot);

		// The text column starts right of the slot at x = 4 + 26 + 4 = 34 and is winW - 38 wide.
		float tx = M + rowH + M, ty = y;
		int tw = (int) (winW - tx - M);
		if (canDecomp) {
			ty += CraftUI.text(content, selectedDecompose.name(), 7, tx, ty, tw, TITLE_COLOR).height() + 2;
			ty += CraftUI.text(content, CraftUI.icons(Messages.get(this, "recover",
					selectedDecomposeOption.info.matSummary())),
					6, tx, ty, tw, -1).height() + 2;
			String rate = energyOn
					? Messages.get(this, "rate_bonus", CraftUI.pct(finalRate), baseRate + "%")
					: Messages.get(this, "rate", CraftUI.pct(finalRate));
			ty += CraftUI.text(content, rate, 5, tx, ty, tw, 0xBBBBBB).height();
		} else {
			ty += CraftUI.text(content, Messages.get(this, "pick_hint"), 6, tx, ty, tw, -1).height() + 2;
			ty += CraftUI.text(content, opts.isEmpty() ? Messages.get(this, "count_none")
					: Messages.get(this, "count", opts.size()), 5, tx, ty, tw, 0xBBBBBB).height() + 1;
			String rate = energyOn
					? Messages.get(this, "base_rate_bonus", CraftUI.pct(finalRate), baseRate + "%")
					: Messages.get(this, "base_rate", CraftUI.pct(finalRate));
			ty += CraftUI.text(content, rate, 5, tx, ty, tw, 0xBBBBBB).height();
		}
		// The next row starts below whichever is taller, the slot or the text column.
		y = Math.max(y + rowH, ty) + M + 1;

		RenderedTextBlock rules = CraftUI.text(content,
				Messages.get(this, "rule_success") + "\n"
						+ Messages.get(this, canDecomp ? "rule_fail" : "rule_fail_short"),
				5, M, y, winW - M * 2, 0xBBBBBB);
		y += rules.height() + M;

		RenderedTextBlock energyInfo = CraftUI.text(content,
				CraftUI.icons(enoughEnergy
						? Messages.get(this, "energy_toggle")
						: Messages.get(this, "energy_low", Dungeon.energy)),
				5, M, y, winW - M * 2, 0xBBBBBB);
		y += energyInfo.height() + M / 2f;

		RedButton energyBox = new RedButton(Messages.get(this, "energy_box")) {
			// The flag is set to the opposite of what is shown, so with too little energy the flag
			// can differ from the display; the button is disabled in that case anyway.
			@Override protected void onClick() { useAlchemyEnergy = !energyOn; rebuild(); }
		};
		energyBox.icon(CraftUI.energyToggleIcon(energyOn));
		energyBox.enable(enoughEnergy);
		energyBox.setRect(M, y, winW - M * 2, 18);
		content.add(energyBox);
		// An 18-pixel button plus a 2-pixel gap.
		y += 20;

		RedButton go = new RedButton(Messages.get(this, canDecomp ? "decompose" : "pick")) {
			@Override protected void onClick() {
				if (selectedDecomposeOption != null) {
					// The option is copied and the selection cleared before decomposing, because
					// the target item is consumed; rebuild then shows the new inventory and
					// energy.
					AnvilRecipes.DecomposeItemOption opt = selectedDecomposeOption;
					selectedDecompose = null;
					selectedDecomposeOption = null;
					AnvilRecipes.decompose(Dungeon.hero, opt, useAlchemyEnergy);
					rebuild();
				} else {
					openDecomposeItemSelector();
				}
			}
		};
		// The button stays usable to open the picker when nothing is selected but some item can be
		// decomposed.
		go.enable(canDecomp || !opts.isEmpty());
		go.setRect(M, y, winW - M * 2, 20);
		content.add(go);
		return y + 20;
	}

	private void openDecomposeItemSelector() {
		// The options are captured once when the picker opens, and both itemSelectable and
		// onSelect match items by reference against that list.
		List<AnvilRecipes.DecomposeItemOption> allOpts = AnvilRecipes.getDecomposableItems(Dungeon.hero);
		GameScene.selectItem(new WndBag.ItemSelector() {
			@Override public String textPrompt() { return Messages.get(WndAnvil.class, "prompt_decompose"); }
			@Override public boolean itemSelectable(Item item) {
				for (AnvilRecipes.DecomposeItemOption o : allOpts) if (o.targetItem == item) return true;
				return false;
			}
			@Override public void onSelect(Item item) {
				// A null item leaves the current selection unchanged.
				if (item == null) return;
				for (AnvilRecipes.DecomposeItemOption o : allOpts) {
					if (o.targetItem == item) {
						selectedDecompose = item; selectedDecomposeOption = o; rebuild(); return;
					}
				}
			}
		});
	}

	// ==================== 修复面板 ====================

	private float buildRepair(float y) {
		// Stale selections are dropped before drawing: armor no longer in belongings, or a patch
		// whose stack is empty or gone.
		if (selectedEquip != null && Dungeon.hero != null && !Dungeon.hero.belongings.contains(selectedEquip)) {
			selectedEquip = null;
		}
		if (selectedPatch != null && (selectedPatch.quantity() <= 0
				|| (Dungeon.hero != null && !Dungeon.hero.belongings.contains(selectedPatch)))) {
			selectedPatch = null;
		}

		final int rowH = ROW_H;
		CraftUI.Slot equipSlot = new CraftUI.Slot() {
			@Override protected void onClick() { openRepairEquipSelector(); }
			@Override protected boolean onLongClick() {
				if (item != null) { GameScene.show(new WndInfoItem(item)); return true; }
				return false;
			}
		};
		equipSlot.item(selectedEquip);
		equipSlot.setRect(M, y, rowH, rowH);
		content.add(equipSlot);

		RenderedTextBlock plus = PixelScene.renderTextBlock("+", 9);
		plus.hardlight(0xBBBBBB);
		// The plus sign is centred in the 14-pixel gap between the two slots, at x = M + rowH + 7.
		plus.setPos(M + rowH + 7 - plus.width()/2f, y + (rowH - plus.height())/2f);
		PixelScene.align(plus);
		content.add(plus);

		CraftUI.Slot patchSlot = new CraftUI.Slot() {
			@Override protected void onClick() { openPatchMaterialSelector(); }
			@Override protected boolean onLongClick() {
				if (item != null) { GameScene.show(new WndInfoItem(item)); return true; }
				return false;
			}
		};
		patchSlot.item(selectedPatch);
		patchSlot.setRect(M + rowH + 14, y, rowH, rowH);
		content.add(patchSlot);

		// The text starts after both slots and the gap: 4 + 52 + 14 + 4 = 74.
		float tx = M + rowH * 2 + 14 + M, ty = y;
		int tw = (int) (winW - tx - M);
		boolean canRepair = false, full = false;
		Class<? extends MaterialItem> reqMat = null;
		if (selectedEquip != null) {
			ty += CraftUI.text(content, selectedEquip.name() + " · " + Item.tierName(selectedEquip.tier),
					6, tx, ty, tw, TITLE_COLOR).height() + 2;
			int cur = (int) selectedEquip.durability, max = (int) selectedEquip.maxDurability;
			// A zero max durability gives 0% rather than dividing by zero; for example 30 of 80
			// rounds to 38%, which is tagged "o".
			int pct = max > 0 ? Math.round(100f * cur / max) : 0;
			ty += CraftUI.text(content, Messages.get(this, "durability",
					"<" + (pct >= 75 ? "g" : pct >= 50 ? "y" : pct >= 25 ? "o" : "r") + ">" + cur + "</>", max),
					5, tx, ty, tw, -1).height() + 2;
			// Below 25% the bar uses a fixed red instead of pctColor.
			CraftUI.bar(content, tx, ty, tw, max > 0 ? (float) cur / max : 0,
					pct >= 25 ? CraftUI.pctColor(pct) : 0xFF5544);
			ty += 3;

			// 预计算状态（与 performRepair 条件一致）
			reqMat = getRequiredMatClass(selectedEquip);
			full = selectedEquip.durability >= selectedEquip.maxDurability;
			// canRepair mirrors the checks in performRepair, so a ready button does not fail its
			// own checks.
			canRepair = !full && selectedPatch != null && reqMat.isInstance(selectedPatch)
					&& selectedPatch.quantity() > 0;
		} else {
			ty += CraftUI.text(content, Messages.get(this, "repair_hint"), 6, tx, ty, tw, -1).height() + 2;
			ty += CraftUI.text(content, CraftUI.icons(Messages.get(this, "repair_mats")), 5, tx, ty, tw, 0xBBBBBB).height();
		}
		y = Math.max(y + rowH, ty) + M + 1;

		if (selectedEquip != null) {
			// --- 条件块 1：需要消耗的材料及恢复量 ---
			float restore = getRestorePercent(selectedEquip);
			String reqName = getMaterialName(reqMat);
			// The restored amount is truncated: max durability 50 at tier 4 gives 50 * 0.65 =
			// 32.5, shown as +32.
			int amt = (int) (selectedEquip.maxDurability * restore);
			RenderedTextBlock need = CraftUI.text(content, CraftUI.icons(Messages.get(this, "need_mat",
					CraftUI.tag("y", reqName),
					CraftUI.tag("g", Math.round(restore * 100) + "%"),
					CraftUI.tag("g", "+" + amt))), 5, M, y, winW - M * 2, 0xBBBBBB);
			y += need.height() + 3;

			// --- 条件块 2：材料情况 ---
			String status;
			// Statuses are checked in order: full first, then missing material, then wrong
			// material type.
			if (full) status = Messages.get(this, "status_full");
			else if (selectedPatch == null) status = Messages.get(this, "status_no_mat", CraftUI.tag("y", reqName));
			else if (!reqMat.isInstance(selectedPatch)) status = Messages.get(this, "status_wrong_mat", CraftUI.tag("y", reqName));
			else status = Messages.get(this, "status_ok");
			RenderedTextBlock st = CraftUI.text(content, CraftUI.icons(status), 6, M, y, winW - M * 2, -1);
			y += st.height() + M + 1;
		} else {
			// 未选装备时显示操作步骤说明
			RenderedTextBlock steps = CraftUI.text(content, Messages.get(this, "repair_steps"), 5, M, y, winW - M * 2, 0xBBBBBB);
			y += steps.height() + M + 1;
		}

		final boolean ready = canRepair;
		// When the repair is not ready, the label points to the missing step; a full piece still
		// reads "repair", but the button is disabled.
		String label = ready ? Messages.get(this, "repair") :
				selectedEquip == null ? Messages.get(this, "pick_armor") :
				full ? Messages.get(this, "repair") : Messages.get(this, "pick_mat");

		RedButton go = new RedButton(label) {
			@Override protected void onClick() {
				if (ready) {
					if (performRepair(Dungeon.hero, selectedEquip, selectedPatch)) {
						// 材料耗尽则置空（performRepair 已消耗一个）
						if (selectedPatch != null && selectedPatch.quantity() <= 0) {
							selectedPatch = null;
						}
						// 材料用完后自动选取所需材料
						if (selectedEquip != null && selectedPatch == null) {
							autoSelectMaterialForEquip();
						}
						rebuild();
					}
				} else if (selectedEquip == null) {
					openRepairEquipSelector();
				} else {
					openPatchMaterialSelector();
				}
			}
		};
		// 耐久已满时禁用按钮
		go.enable(!full);
		go.setRect(M, y, winW - M * 2, 20);
		content.add(go);
		return y + 20;
	}

	private void openRepairEquipSelector() {
		GameScene.selectItem(new WndBag.ItemSelector() {
			@Override public String textPrompt() { return Messages.get(WndAnvil.class, "prompt_armor"); }
			@Override public boolean itemSelectable(Item item) {
				// Only repairable inner armor can be picked; picking one also tries to fill the
				// material slot, and if no matching stack is found any earlier patch stays
				// selected.
				return item instanceof InnerArmor && ((InnerArmor) item).isRepairable();
			}
			@Override public void onSelect(Item item) {
				if (item instanceof InnerArmor && ((InnerArmor) item).isRepairable()) {
					selectedEquip = (InnerArmor) item;
					autoSelectMaterialForEquip();
					rebuild();
				}
			}
		});
	}

	private void openPatchMaterialSelector() {
		GameScene.selectItem(new WndBag.ItemSelector() {
			@Override public String textPrompt() { return Messages.get(WndAnvil.class, "prompt_mat"); }
			// Any material may be picked; a wrong type is reported by the status line rather than
			// blocked here.
			@Override public boolean itemSelectable(Item item) { return item instanceof MaterialItem; }
			@Override public void onSelect(Item item) { if (item instanceof MaterialItem) { selectedPatch = item; rebuild(); } }
		});
	}

	// ==================== 配方列表 ====================

	private float buildList(float y, List<CraftingRecipe> recipes) {
		// An empty list shows a note and creates no pane, so pane stays null and rebuild skips
		// setRect.
		if (recipes.isEmpty()) {
			RenderedTextBlock t = CraftUI.text(content, Messages.get(this, "no_recipes"),
					6, M, y + 6, winW - M * 2, 0xBBBBBB);
			return y + 6 + t.height() + 6;
		}
		Component list = new Component();
		pane = new ScrollPane(list);
		// The pane is added to the window, not to content, which is why rebuild removes it on its
		// own.
		add(pane);
		float ry = 0;
		for (CraftingRecipe r : recipes) {
			RecipeRow row = new RecipeRow(r, winW);
			row.setRect(0, ry, winW, row.rowH);
			list.add(row);
			ry += row.rowH;
		}
		list.setSize(winW, ry);
		paneY = y;
		// The pane height is capped at 117; longer lists scroll inside it.
		paneH = Math.min(ry, 117);
		return y + paneH;
	}

	private class RecipeRow extends Component {
		private final CraftUI.Slot slot;
		private final RenderedTextBlock name, req;
		private final RedButton btn;
		final float rowH;

		RecipeRow(CraftingRecipe recipe, float w) {
			// Craftability is read once per row; rows are refreshed only through rebuild, which
			// runs after each successful craft.
			boolean can = Dungeon.hero != null && recipe.canCraft(Dungeon.hero);
			Item sample = recipe.createSampleOutput();
			slot = new CraftUI.Slot(sample, false) {
				@Override protected void onClick() { if (sample != null) GameScene.show(new WndInfoItem(sample)); }
			};
			slot.iconOnly(true);
			add(slot);

			name = PixelScene.renderTextBlock(recipe.getName(), 6);
			if (can) name.hardlight(TITLE_COLOR); else name.alpha(0.6f);
			add(name);

			req = PixelScene.renderTextBlock(5);
			req.text(CraftUI.icons(Messages.get(WndAnvil.class, "requires",
					CraftUI.tag(can ? "g" : "r", String.join(", ", recipe.getIngredientNames())))));
			req.hardlight(0xBBBBBB);
			add(req);

			btn = new RedButton(Messages.get(WndAnvil.class, can ? "forge" : "missing"), 6) {
				@Override protected void onClick() { if (recipe.craft(Dungeon.hero)) rebuild(); }
			};
			btn.enable(can);
			add(btn);

			// Text width is the window minus both margins, 24 for the slot column, 30 for the
			// button and a 2-pixel gap.
			int tw = winW - M * 2 - 24 - 30 - 2;
			name.maxWidth(tw); req.maxWidth(tw);
			// Rows are at least 24 tall; otherwise 3 padding + name + 1 + requirements + 3
			// padding.
			rowH = Math.max(24, 3 + name.height() + 1 + req.height() + 3);
		}

		@Override
		protected void layout() {
			super.layout();
			float tx = x + M + 24, bw = 30;
			name.setPos(tx, y + 3); PixelScene.align(name);
			req.setPos(tx, name.bottom() + 1); PixelScene.align(req);
			// The 20×20 slot and the 30×16 button are vertically centred in the row, the button
			// flush to the right margin.
			slot.setRect(x + M, y + (height - 20) / 2, 20, 20);
			btn.setRect(x + width - M - bw, y + (height - 16) / 2, bw, 16);
			PixelScene.align(btn);
		}
	}

	// ==================== 工具方法 ====================

	private Class<? extends MaterialItem> getRequiredMatClass(InnerArmor innerArmor) {
		// Type checks come before tier checks, so a QuiltedArmor always needs cloth whatever its
		// tier; tier 1 takes cloth, tier 2 leather, and any other tier iron.
		if (innerArmor instanceof QuiltedArmor || innerArmor.tier == 1) return ClothMaterial.class;
		if (innerArmor instanceof BoiledLeatherArmor || innerArmor.tier == 2) return LeatherMaterial.class;
		return IronChunk.class;
	}

	private float getRestorePercent(InnerArmor innerArmor) {
		// Tiers 4 and 5 restore only part of max durability; every other tier restores it fully.
		if (innerArmor.tier == 4) return 0.65f;
		if (innerArmor.tier == 5) return 0.40f;
		return 1.0f;
	}

	private String getMaterialName(Class<? extends MaterialItem> mc) {
		// A material is created only to read its display name; if creation fails, a localized
		// fallback name is used.
		try { return mc.newInstance().name(); } catch (Exception e) { return Messages.get(this, "repair_mat_fallback"); }
	}

	private void autoSelectMaterialForEquip() {
		if (selectedEquip == null || Dungeon.hero == null) return;
		Class<? extends MaterialItem> reqMat = getRequiredMatClass(selectedEquip);
		// Only a stack with a positive quantity replaces the current patch.
		Item patch = Dungeon.hero.belongings.getItem(reqMat);
		if (patch != null && patch.quantity() > 0) selectedPatch = patch;
	}

	private boolean performRepair(Hero hero, InnerArmor innerArmor, Item patch) {
		// The checks fail in order and warn the player where a message applies; nothing is
		// consumed unless all of them pass.
		if (hero == null || innerArmor == null || patch == null) return false;
		if (!innerArmor.isRepairable()) return false;
		if (innerArmor.durability >= innerArmor.maxDurability) {
			GLog.w(Messages.get(this, "repair_already_full")); return false;
		}
		Class<? extends MaterialItem> reqMat = getRequiredMatClass(innerArmor);
		if (!reqMat.isInstance(patch)) { GLog.w(Messages.get(this, "repair_need_mat", getMaterialName(reqMat))); return false; }
		if (patch.quantity() <= 0) { GLog.w(Messages.get(this, "repair_no_mat")); return false; }

		patch.detach(hero.belongings.backpack);
		float restore = getRestorePercent(innerArmor);
		// Durability is clamped to max: with max 40, durability 30 and a tier-5 restore of 16, the
		// result is 46, clamped to 40.
		innerArmor.durability = Math.min(innerArmor.maxDurability,
				innerArmor.durability + innerArmor.maxDurability * restore);
		hero.sprite.operate(hero.pos);
		Sample.INSTANCE.play("sounds/sturdy.mp3");
		hero.sprite.emitter().start(Speck.factory(2), 0.1f, 10);
		GLog.p(Messages.get(this, "repaired", patch.name(), innerArmor.name()));
		return true;
	}

	@Override
	public void destroy() {
		// Only the item selections are cleared; useAlchemyEnergy and lastTab persist into the next
		// window.
		selectedEquip = null;
		selectedPatch = null;
		selectedDecompose = null;
		selectedDecomposeOption = null;
		super.destroy();
	}
}
