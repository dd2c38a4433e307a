/*
 * Debug item giver for the danmaku item family: choosing the GIVE action opens a window where the
 * tester picks a category (spell cards, hook cards, effector cards, elemental infusion stones),
 * then an item slot and a quantity, and creates that item for the hero. The category, slot,
 * quantity and multiply choices live in fields of the tool, not the window, so they are saved in
 * the bundle and restored on the next opening. maxIndex and maxCategory set the grid sizes, and
 * getItemInstance turns a (category, slot) pair into a fresh item. Every selection change runs
 * updateText, which relays the window.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BladeSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BoomerangSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BoundaryHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.CCWRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ClockwiseRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.EchoBounceHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ElementalInfusionStone;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.EvenStepHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.FanEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.FlowerSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.HalfTrackHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.HeartSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.LineSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.OddStepHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.PhasingPassEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpearSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpecularRefractionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StarSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StarburstEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StartHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.TailHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.UTurnEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuContract;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

public class DanmakuTestTool extends TestGenerator {
	
	{
		image = ItemSpriteSheet.SCROLL_HOLDER;
	}
	
	/**
	 * Category index, 0 to maxCategory(); the onClick handlers and rebuildItemGrid keep selected
	 * within maxIndex of this category.
	 */
	private int cateSelected = 0;
	private int selected = 0;
	/**
	 * Base stack size chosen on the quantity bar; multiply scales it by ten in createItem.
	 */
	private int item_quantity = 1;
	private boolean multiply = false;
	
	@Override
	public ArrayList<String> actions(Hero hero) {
		return super.actions(hero);
	}
	
	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		
		// curUser and curItem are set before the window opens so that createItem can drop items
		// next to this hero.
		curUser = hero;
		curItem =  this;
		if (action.equals("GIVE")){
			GameScene.show(new SettingsWindow());
		}
	}
	
	/**
	 * Highest valid slot index per category, so the slot count is one more: 8 spell slots (slot 0
	 * is the contract), 7 hooks, 10 effectors and 8 stone slots. These values must match the cases
	 * in the idTo... methods.
	 */
	private int maxIndex(int cate){
		switch (cate){
			case 0:
				return 7;   // spell cards
			case 1:
				return 6;   // hook cards
			case 2:
				return 9;   // effector cards
			case 3:
				return 7;   // elemental stones
			default:
				return 0;
		}
	}
	
	private int maxCategory() {
		return 3;
	}
	
	/**
	 * Slot 0 of the spell category gives a DanmakuContract rather than a card; ids without a case
	 * fall back to a star card.
	 */
	private Item idToDanmakuCard(int id){
		switch (id){
			case 0:
				return new DanmakuContract();
			case 1:
				return new StarSpellCard();
			case 2:
				return new HeartSpellCard();
			case 3:
				return new BoomerangSpellCard();
			case 4:
				return new LineSpellCard();
			case 5:
				return new BladeSpellCard();
			case 6:
				return new FlowerSpellCard();
			case 7:
				return new SpearSpellCard();
			default:
				return new StarSpellCard();
		}
	}
	
	private Item idToHookCard(int id){
		switch (id){
			case 0:
				return new TailHookCard();
			case 1:
				return new HalfTrackHookCard();
			case 2:
				return new StartHookCard();
			case 3:
				return new BoundaryHookCard();
			case 4:
				return new OddStepHookCard();
			case 5:
				return new EvenStepHookCard();
			case 6:
				return new EchoBounceHookCard();
			default:
				return new TailHookCard();
		}
	}
	
	private Item idToEffectorCard(int id){
		switch (id){
			case 0:
				return new ClockwiseRightAngleEffectorCard();
			case 1:
				return new FanEffectorCard();
			case 2:
				return new CCWRightAngleEffectorCard();
			case 3:
				return new UTurnEffectorCard();
			case 4:
				return new StarburstEffectorCard();
			case 5:
				return new SpecularRefractionEffectorCard();
			case 6:
				return new PhasingPassEffectorCard();
			case 7:
				return new JumpEffectorCard();
			case 8:
				return new ConditionEffectorCard();
			case 9:
				return new ContainerEffectorCard();
			default:
				return new FanEffectorCard();
		}
	}
	
	/**
	 * The modulo keeps the index inside ElementType.values(), so slot ids past the last element
	 * type wrap back to the first.
	 */
	private Item idToInfusionStone(int id){
		ElementalInfusionStone s = new ElementalInfusionStone();
		s.elementType = ElementalInfusionStone.ElementType.values()[id % ElementalInfusionStone.ElementType.values().length];
		return s;
	}
	
	/**
	 * Each call builds a new instance, so the grid icons, the label text and createItem never
	 * share an item object.
	 */
	private Item getItemInstance(int cate, int id){
		switch (cate){
			case 0:
				return idToDanmakuCard(id);
			case 1:
				return idToHookCard(id);
			case 2:
				return idToEffectorCard(id);
			case 3:
				return idToInfusionStone(id);
			default:
				return new DanmakuContract();
		}
	}
	
	/**
	 * Stackable items get the full count in one stack: quantity 5 with multiply on gives 5 * 10 =
	 * 50. Non-stackable items are created one at a time, whatever the quantity.
	 */
	private void createItem() {
		Item item = getItemInstance(cateSelected, selected);
		if (item != null) {
			boolean collect = false;
			if (item.stackable){
				int qu = item_quantity * (multiply ? 10 : 1);
				collect = item.quantity(qu).collect();
			} else {
				collect = item.collect();
			}
			// identify runs whether or not collect succeeded, so a dropped item is identified as
			// well.
			item.identify();
			
			if (collect) {
				GLog.i(Messages.get(DanmakuTestTool.class, "collect_success", item.name()));
			} else {
				// When collect returns false, the item is dropped for curUser, or for Dungeon.hero
				// if no user was recorded.
				item.doDrop(curUser != null ? curUser : Dungeon.hero);
			}
		}
	}
	
	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("item_quantity", item_quantity);
		bundle.put("selected", selected);
		bundle.put("multiply", multiply);
		bundle.put("cateSelected", cateSelected);
	}
	
	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		item_quantity = bundle.getInt("item_quantity");
		selected = bundle.getInt("selected");
		multiply = bundle.getBoolean("multiply");
		cateSelected = bundle.getInt("cateSelected");
	}
	
	/**
	 * Icon for each category button: the first card of categories 0 to 2 from the danmaku sheet,
	 * and for stones a shard sprite tinted with the fire element colour.
	 */
	private com.watabou.noosa.Image getCategoryImage(int cate) {
		com.watabou.noosa.Image im;
		switch (cate) {
			case 0:
				im = new com.watabou.noosa.Image("fpd/png/basic_danmaku_projectiles.png");
				im.frame(DanmakuSpriteSheet.film.get(new StarSpellCard().image));
				break;
			case 1:
				im = new com.watabou.noosa.Image("fpd/png/basic_danmaku_projectiles.png");
				im.frame(DanmakuSpriteSheet.film.get(new TailHookCard().image));
				break;
			case 2:
				im = new com.watabou.noosa.Image("fpd/png/basic_danmaku_projectiles.png");
				im.frame(DanmakuSpriteSheet.film.get(new FanEffectorCard().image));
				break;
			case 3:
				im = new com.watabou.noosa.Image("sprites/items.png");
				im.frame(ItemSpriteSheet.film.get(ItemSpriteSheet.SHARD));
				im.tint(ElementalInfusionStone.ElementType.FIRE.color, 0.8f);
				break;
			default:
				im = new com.watabou.noosa.Image("fpd/png/basic_danmaku_projectiles.png");
				im.frame(DanmakuSpriteSheet.film.get(new StarSpellCard().image));
				break;
		}
		return im;
	}
	
	/**
	 * One window instance holds two button rows. Category buttons are built once, one per
	 * category, and slot buttons are built once for the largest category; rebuildItemGrid shows,
	 * hides and re-icons the slot buttons when the category changes.
	 */
	private class SettingsWindow extends Window {
		private TestUi.StepLevelBar qtyBar;
		private RenderedTextBlock t_select;
		private RedButton b_hub;
		private TestUi.ToggleBox c_multiply;
		private RedButton b_create;
		
		private ArrayList<TestUi.SlotBtn> buttonList = new ArrayList<>();
		private ArrayList<TestUi.SlotBtn> cateButtonList = new ArrayList<>();
		
		private static final int BTN_SIZE = 18;
		private static final int GAP = 2;
		
		private final int winW = TestUi.subWidth();
		
		/**
		 * The order of steps matters: updateText ends in layout(), which positions t_select,
		 * qtyBar, b_hub, c_multiply and b_create, so updateText can only run after all of them
		 * exist.
		 */
		public SettingsWindow(){
			createCategoryImage();
			
			// pre-create max slot buttons across all categories
			int cap = 0;
			// The slot pool is the largest slot count over all categories, 10 (effectors), so any
			// category fits without adding buttons later.
			for (int c = 0; c <= maxCategory(); c++) cap = Math.max(cap, maxIndex(c) + 1);
			for (int i = 0; i < cap; i++) {
				final int j = i;
				TestUi.SlotBtn btn = new TestUi.SlotBtn() {
					@Override
					protected void onClick() {
						int max = maxIndex(cateSelected);
						// Hidden buttons are already inactive; this check also stops a click on a
						// slot beyond the current category's range from changing selected.
						if (j > max) {
							return; // out of range, not selectable
						}
						selected = j;
						refreshItemHighlight();
						updateText();
						super.onClick();
					}
				};
				add(btn);
				buttonList.add(btn);
			}
			
			t_select = PixelScene.renderTextBlock("", 6);
			t_select.maxWidth(winW);
			t_select.hardlight(TITLE_COLOR);
			add(t_select);
			
			// The bar starts at the stored quantity, allows 1 to 10 with step presets 1, 3, 5 and
			// 10, and writes each change straight back to item_quantity.
			qtyBar = new TestUi.StepLevelBar(Messages.get(DanmakuTestTool.class, "qty_label"), Messages.get(DanmakuTestTool.class, "qty_title"), item_quantity, 1, 10, new int[]{1,3,5,10}, val -> item_quantity = val);
			add(qtyBar);
			
			b_hub = TestUi.returnHubButton(this);
			add(b_hub);
			
			c_multiply = new TestUi.ToggleBox(Messages.get(this, "multiply"), 6) {
				@Override
				protected void onClick() {
					super.onClick();
					// checked() is read after super.onClick() so that multiply gets the toggled
					// state, not the old one.
					multiply = checked();
				}
			};
			c_multiply.checked(multiply);
			add(c_multiply);
			
			b_create = new RedButton(Messages.get(this, "create_button"), 6) {
				@Override
				protected void onClick() {
					createItem();
					// The label is refreshed after creation, which also relays the window.
					updateText();
				}
			};
			add(b_create);
			
			refreshCategoryHighlight();
			rebuildItemGrid();
			updateText();
		}
		
		private void createCategoryImage() {
			int length = maxCategory() + 1;
			for (int i = 0; i < length; i++) {
				final int j = i;
				TestUi.SlotBtn btn = new TestUi.SlotBtn() {
					@Override
					protected void onClick() {
						// clamp to valid category range
						int next = Math.min(j, maxCategory());
						if (cateSelected != next) {
							cateSelected = next;
							// clamp item selection to new category's max
							if (selected > maxIndex(cateSelected)) selected = maxIndex(cateSelected);
							refreshCategoryHighlight();
							rebuildItemGrid();
							updateText();
						}
						super.onClick();
					}
				};
				// Build category preview icon
				com.watabou.noosa.Image im = getCategoryImage(i);
				im.scale.set(1f);
				btn.icon(im);
				add(btn);
				cateButtonList.add(btn);
			}
		}
		
		private void refreshCategoryHighlight() {
			for (int i = 0; i < cateButtonList.size(); i++) {
				cateButtonList.get(i).setSelected(i == cateSelected);
			}
		}
		
		private void refreshItemHighlight() {
			int length = maxIndex(cateSelected) + 1;
			// The extra size check keeps the loop inside the slot pool even if maxIndex ever
			// exceeds it.
			for (int i = 0; i < length && i < buttonList.size(); i++) {
				buttonList.get(i).setSelected(i == selected);
			}
		}
		
		private void rebuildItemGrid() {
			int length = maxIndex(cateSelected) + 1;
			// clamp selected
			selected = Math.max(0, Math.min(selected, length - 1));
			
			for (int i = 0; i < buttonList.size(); i++) {
				TestUi.SlotBtn btn = buttonList.get(i);
				if (i < length) {
					// enable and decorate
					btn.active = true;
					btn.visible = true;
					Image old = btn.icon();
					Item item = getItemInstance(cateSelected, i);
					com.watabou.noosa.Image im;
					// Spell cards take their frame from the danmaku projectile sheet; all other
					// items take theirs from the standard item sheet, and stones are tinted with
					// their element colour.
					if (item instanceof SpellCard) {
						im = new com.watabou.noosa.Image("fpd/png/basic_danmaku_projectiles.png");
						im.frame(DanmakuSpriteSheet.film.get(item.image));
					} else {
						im = new com.watabou.noosa.Image("sprites/items.png");
						im.frame(ItemSpriteSheet.film.get(item.image));
						if (item instanceof ElementalInfusionStone) {
							im.tint(((ElementalInfusionStone) item).elementType.color, 0.8f);
						}
					}
					im.scale.set(1f);
					btn.icon(im);
					// The old icon is destroyed only after the new one is set, so the button is
					// never left without an icon.
					if (old != null) old.destroy();
					btn.setSelected(i == selected);
				} else {
					// disable and hide
					btn.active = false;
					btn.visible = false;
				}
			}
		}
		
		private void layout() {
			// category row
			int catLen = cateButtonList.size();
			// The category row is centred: four 18-pixel buttons with three 2-pixel gaps make 78
			// pixels, so it starts at (winW - 78) / 2.
			float catStartX = (winW - (catLen * BTN_SIZE + (catLen - 1) * GAP)) / 2f;
			float catTop = GAP;
			for (int i = 0; i < catLen; i++) {
				cateButtonList.get(i).setRect(catStartX + i * (BTN_SIZE + GAP), catTop, BTN_SIZE, BTN_SIZE);
			}
			float top = catTop + BTN_SIZE + 4f;
			
			// item grid
			int length = maxIndex(cateSelected) + 1;
			// At least four slots per row. With a 120-wide window, for example, perRow = 120 / 20
			// = 6, and the 10 effectors take 2 rows.
			int perRow = Math.max(4, winW / (BTN_SIZE + GAP));
			int rows = (length + perRow - 1) / perRow;
			for (int i = 0; i < length && i < buttonList.size(); i++) {
				int r = i / perRow;
				int c = i % perRow;
				// Full rows hold perRow buttons and the last row holds the remainder, and each row
				// is centred on its own: in the example, the second row holds 10 - 6 = 4 buttons,
				// and left = (120 - (4 * 18 + 3 * 2)) / 2 = 21.
				int inRow = (r + 1 < rows) ? perRow : (length - r * perRow);
				float left = (winW - (inRow * BTN_SIZE + (inRow - 1) * GAP)) / 2f;
				buttonList.get(i).setRect(left + c * (BTN_SIZE + GAP), top + r * (BTN_SIZE + GAP), BTN_SIZE, BTN_SIZE);
			}
			
			// selection info
			float y = top + rows * BTN_SIZE + Math.max(0, rows - 1) * GAP + GAP;
			t_select.setPos(0, y);
			y = t_select.bottom() + GAP;
			
			// quantity bar
			qtyBar.setRect(0, y, winW, 14f);
			y = qtyBar.bottom() + GAP + 1;
			
			// action row
			float btnW = (winW - 2 * GAP) / 3f;
			b_hub.setRect(0, y, btnW, 16f);
			c_multiply.setRect(btnW + GAP, y, btnW, 16f);
			b_create.setRect((btnW + GAP) * 2, y, winW - (btnW + GAP) * 2, 16f);
			
			// The window height follows the content, so a category with more rows gives a taller
			// window.
			resize(winW, (int) (b_create.bottom() + GAP));
		}
		
		private void updateText() {
			// A new item is built only to read its name for the label; then layout() runs, since
			// the text height can change.
			Item item = getItemInstance(cateSelected, selected);
			t_select.text(Messages.get(DanmakuTestTool.class, "select", item.name()));
			layout();
		}
	}
}
