/*
 * Builds a merchant window with three tabs: a shop for buying the NPC's wares, an inspire tab that
 * rerolls a mutation on one pact slot, and a pact tab for signing the pact for 100 gold. Nothing
 * is refreshed in place. Each tab switch or state change hides the window and shows a new one with
 * a tab index, so the constructor rebuilds everything from the NPC and hero state. The constructor
 * draws the frame layers at 1x1 plus the header and tabs. One build method then stacks its content
 * down a running y and ends in updateBoardLayout, which sizes the frame to that height. The nested
 * static components draw cards, tabs and buttons from ColorBlocks and place them in layout().
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.DanmakuMerchant;
import com.obletra.shatteredpixeldungeon.effects.particles.PurpleParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.DanmakuBag;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuContract;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuText;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Starts with zero size and a blank chrome. The real size is set only by updateBoardLayout, at the
 * end of whichever tab builder runs.
 */
public class WndDanmakuMerchant extends Window {

	/**
	 * Maximum window widths for portrait and landscape. The constructor also caps them by the UI
	 * camera width.
	 */
	private static final int WIDTH_P = 132;
	private static final int WIDTH_L = 144;

	/**
	 * Inset of the content on every side; contentW is winWidth minus two of these.
	 */
	private static final int PAD = 6;
	private static final int TAB_H = 14;
	private static final int BTN_H = 14;
	/**
	 * Height of each grid card and the gap between cards, tabs and rows in the two-column grids.
	 */
	private static final float CARD_H = 22f;
	private static final float GAP = 2f;

	/**
	 * Palette shared by the window and its nested components. The "frame" colors are drawn as
	 * stacked layers in updateBoardLayout.
	 */
	public static final int COLOR_FRAME_OUTER   = 0xFF0A141E;
	public static final int COLOR_FRAME_LIGHT   = 0xFFE0ECF8;
	public static final int COLOR_FRAME_SHADOW  = 0xFF8A9FB4;
	public static final int COLOR_FRAME_BEZEL   = 0xFFB8CAD8;
	public static final int COLOR_FRAME_GROOVE  = 0xFF6B879E;
	public static final int COLOR_BP_BG         = 0xFFF2F6FA;
	public static final int COLOR_CARD_BG       = 0xFFFFFFFF;
	public static final int COLOR_CARD_BORDER   = 0xFFB8CADA;
	public static final int COLOR_CARD_HOVER    = 0xFFE6F3FB;
	public static final int COLOR_WIRE_ACTIVE   = 0xFF008ACC;
	public static final int COLOR_WIRE_INACTIVE = 0xFFCBD7E2;
	public static final int COLOR_BRASS_CORNER  = 0xFFC9982E;
	public static final int COLOR_BRASS_LIGHT   = 0xFFFFF0D0;
	public static final int COLOR_TEXT_TITLE    = 0xFF12263A;
	public static final int COLOR_TEXT_MAIN     = 0xFF1B3248;
	public static final int COLOR_TEXT_DIM      = 0xFF688298;
	public static final int COLOR_GOLD_TEXT     = 0xFFB87800;

	/**
	 * Read for its wares, prices, purchases, inspired and bagGiven fields, and changed directly by
	 * the click handlers below.
	 */
	private DanmakuMerchant npc;
	private int winWidth;
	private float contentW;
	/**
	 * 0 builds the shop, 1 builds the inspire tab, and any other value builds the pact tab.
	 */
	private int curTab = 0;

	// ── 边框分层，顺序为：外框线 -> 浅色底 -> 阴影线 -> 斜面 -> 凹槽包边 -> 内画布 ──
	private ColorBlock layerOuter;
	private ColorBlock layerLight;
	private ColorBlock layerShadow;
	private ColorBlock layerBezel;
	private ColorBlock layerGroove;
	private ColorBlock layerCanvas;
	
	/**
	 * Holds plate/pin pairs for the four corners in the order they are added, so even indices are
	 * 4x4 plates and odd indices are the 2x2 pins drawn on top of them. updateBoardLayout relies
	 * on this order.
	 */
	private ArrayList<ColorBlock> cornerBrackets = new ArrayList<>();

	/**
	 * Returns a borderless text block. When the custom font setting is on, it swaps in a font
	 * whose pixel size is scaled by the default zoom, for example size 6 at zoom 3 gives 18.
	 */
	public static RenderedTextBlock renderCircuitText(int size) {
		RenderedTextBlock block = PixelScene.renderTextBlock(size);
		block.noBorder = true;
		if (SPDSettings.customFontDanmakuCircuit()) {
			int fontSize = size * PixelScene.defaultZoom;
			block.customFontOverride = Game.platform.getCustomFont("fonts/blue_butterfly_handwriting.ttf", fontSize, true, false);
		}
		return block;
	}

	/**
	 * Opens on the shop tab.
	 */
	public WndDanmakuMerchant(DanmakuMerchant npc) {
		this(npc, 0);
	}

	public WndDanmakuMerchant(DanmakuMerchant npc, int initialTab) {
		// Size 0x0 is only a placeholder until updateBoardLayout calls resize.
		super(0, 0, Chrome.get(Chrome.Type.BLANK));

		this.npc = npc;
		this.curTab = initialTab;

		boolean landscape = PixelScene.landscape();
		int camW = PixelScene.uiCamera.width;
		
		// 横屏与竖屏使用不同的最大宽度，内容区左右各留 PAD 边距
		winWidth = landscape ? Math.min(WIDTH_L, (int) (camW * 0.85f)) : Math.min(WIDTH_P, camW - 12);
		// Worked example: portrait with a 135-wide camera gives min(132, 123) = 123 and contentW
		// 111. Landscape with a 200-wide camera gives min(144, 170) = 144 and contentW 132.
		contentW = winWidth - PAD * 2;

		// 先创建 1x1 的 ColorBlock，尺寸在 updateBoardLayout 中设定
		// 绘制由底层到顶层：
		layerOuter = new ColorBlock(1, 1, COLOR_FRAME_OUTER);
		add(layerOuter);
		
		layerLight = new ColorBlock(1, 1, COLOR_FRAME_LIGHT);
		add(layerLight);
		
		layerShadow = new ColorBlock(1, 1, COLOR_FRAME_SHADOW);
		add(layerShadow);
		
		layerBezel = new ColorBlock(1, 1, COLOR_FRAME_BEZEL);
		add(layerBezel);
		
		layerGroove = new ColorBlock(1, 1, COLOR_FRAME_GROOVE);
		add(layerGroove);
		
		layerCanvas = new ColorBlock(1, 1, COLOR_BP_BG);
		add(layerCanvas);
		
		// One brass plate and a lighter pin per corner. Each pin is added after its plate so it
		// draws above it; positions come later in updateBoardLayout.
		for (int i = 0; i < 4; i++) {
			ColorBlock plate = new ColorBlock(4, 4, COLOR_BRASS_CORNER);
			add(plate);
			cornerBrackets.add(plate);
			
			ColorBlock pin = new ColorBlock(2, 2, COLOR_BRASS_LIGHT);
			add(pin);
			cornerBrackets.add(pin);
		}

		// The header height below assumes this sprite is 16 pixels tall. The name text starts at
		// PAD + 19 to clear it.
		CharSprite avatar = npc.sprite();
		avatar.x = PAD + 1;
		avatar.y = PAD;
		add(avatar);

		RenderedTextBlock nameText = renderCircuitText(8);
		nameText.text(DanmakuText.get("m_title"));
		nameText.hardlight(COLOR_TEXT_TITLE);
		nameText.setPos(PAD + 19, PAD + 2);
		add(nameText);

		RenderedTextBlock gold = renderCircuitText(6);
		gold.text(DanmakuText.get("m_gold_fmt", Dungeon.gold));
		gold.hardlight(COLOR_GOLD_TEXT);
		// Right-aligned against the frame. The gold value is read once here, so spending only
		// shows up when a new window is shown, as every handler in this class does.
		gold.setPos(winWidth - PAD - gold.width() - 2, PAD + 3);
		add(gold);

		// The divider goes 2 pixels below whichever is lower: the 16-pixel avatar or the name
		// text.
		float headerBottom = Math.max(avatar.y + 16, nameText.bottom()) + 2f;

		ColorBlock div = new ColorBlock(contentW, 1, COLOR_FRAME_GROOVE);
		div.x = PAD;
		div.y = headerBottom;
		add(div);
		
		// 分隔线中段的主总线及两端接头
		ColorBlock bus = new ColorBlock(contentW * 0.6f, 1, COLOR_WIRE_ACTIVE);
		bus.x = PAD + contentW * 0.2f;
		bus.y = headerBottom;
		add(bus);
		
		// The 2x2 pins are shifted 1 left and half a pixel up so they center on the bus ends (at
		// 20% and 80% of contentW) and on the 1-pixel line.
		ColorBlock busPinL = new ColorBlock(2, 2, COLOR_BRASS_CORNER);
		busPinL.x = PAD + contentW * 0.2f - 1f;
		busPinL.y = headerBottom - 0.5f;
		add(busPinL);

		ColorBlock busPinR = new ColorBlock(2, 2, COLOR_BRASS_CORNER);
		busPinR.x = PAD + contentW * 0.8f - 1f;
		busPinR.y = headerBottom - 0.5f;
		add(busPinR);

		float tabY = headerBottom + 3;
		// Three tabs share the width minus two gaps, for example (132 - 4) / 3 ≈ 42.7 each.
		float tabW = (contentW - GAP * 2) / 3;

		// Clicking the tab already shown does nothing. Any other tab closes this window and opens
		// a fresh one on that tab.
		BlueprintTabButton tabShop = new BlueprintTabButton(DanmakuText.get("m_tab_shop"), curTab == 0, tabW, TAB_H) {
			@Override protected void onClick() {
				if (curTab != 0) {
					hide();
					GameScene.show(new WndDanmakuMerchant(npc, 0));
				}
			}
		};
		tabShop.setRect(PAD, tabY, tabW, TAB_H);
		add(tabShop);

		BlueprintTabButton tabInspire = new BlueprintTabButton(DanmakuText.get("m_tab_inspire"), curTab == 1, tabW, TAB_H) {
			@Override protected void onClick() {
				if (curTab != 1) {
					hide();
					GameScene.show(new WndDanmakuMerchant(npc, 1));
				}
			}
		};
		tabInspire.setRect(PAD + tabW + GAP, tabY, tabW, TAB_H);
		add(tabInspire);

		BlueprintTabButton tabPact = new BlueprintTabButton(DanmakuText.get("m_tab_pact"), curTab == 2, tabW, TAB_H) {
			@Override protected void onClick() {
				if (curTab != 2) {
					hide();
					GameScene.show(new WndDanmakuMerchant(npc, 2));
				}
			}
		};
		tabPact.setRect(PAD + tabW * 2 + GAP * 2, tabY, tabW, TAB_H);
		add(tabPact);

		// Every tab builder starts 3 pixels below the tab row.
		float contentY = tabY + TAB_H + 3;

		// Only one tab's content is built per window instance.
		if (curTab == 0) {
			buildShopTab(contentY);
		} else if (curTab == 1) {
			buildInspireTab(contentY);
		} else {
			buildPactTab(contentY);
		}
	}

	/**
	 * wares and prices are parallel lists: entry i of prices is the cost of entry i of wares.
	 */
	private void buildShopTab(float startY) {
		int n = npc.wares.size();
		float cy = startY;

		// With no wares, a centered sold-out notice takes the place of the grid, but the progress
		// bar and leave button are still built.
		if (n == 0) {
			RenderedTextBlock msg = renderCircuitText(6);
			msg.text(DanmakuText.get("m_soldout"));
			msg.hardlight(COLOR_TEXT_DIM);
			msg.setPos(PAD + (contentW - msg.width()) / 2, cy + 8);
			add(msg);
			cy = msg.bottom() + 10;
		} else {
			// Two columns. Index i goes to column i % 2 and row i / 2, so i = 3 lands at column 1,
			// row 1.
			float cardW = (contentW - GAP) / 2;
			for (int i = 0; i < n; i++) {
				final Item item = npc.wares.get(i);
				final int price = npc.prices.get(i);
				// The purchase callback removes by this captured index. This assumes the lists are
				// unchanged between building this card and the callback; every path out of the
				// trade window shows a freshly built shop.
				final int index = i;
				int col = i % 2;
				int row = i / 2;
				float cx = PAD + col * (cardW + GAP);
				float cyRow = cy + row * (CARD_H + GAP);

				BlueprintWareCard card = new BlueprintWareCard(item, price, cardW, CARD_H) {
					@Override protected void onClick() {
						// This window is hidden before the trade window opens. Both callbacks
						// reopen the shop tab as a new window.
						hide();
						GameScene.show(new WndMerchantItemTrade(item, price,
							new Callback() {
								@Override public void call() {
									npc.wares.remove(index);
									npc.prices.remove(index);
									npc.purchases++;
									// On the first purchase, and only if the hero holds no pact
									// buff, a contract is given. If collect fails, it is dropped
									// at the hero's tile instead.
									if (npc.purchases == 1 && Dungeon.hero != null && Dungeon.hero.buff(DanmakuPactBuff.class) == null) {
										DanmakuContract contract = new DanmakuContract();
										if (contract.collect()) {
											GLog.p(DanmakuText.get("m_gift_contract"));
										} else {
											Dungeon.level.drop(contract, Dungeon.hero.pos).sprite.drop();
											GLog.p(DanmakuText.get("m_gift_contract_drop"));
										}
									}
									// The bagGiven flag makes the bag a one-time gift, even though
									// purchases keeps rising past 4.
									if (npc.purchases >= 4 && !npc.bagGiven) {
										npc.bagGiven = true;
										DanmakuBag bag = new DanmakuBag();
										if (bag.collect()) {
											GLog.p(DanmakuText.get("m_gift_bag"));
										} else {
											Dungeon.level.drop(bag, Dungeon.hero.pos).sprite.drop();
											GLog.p(DanmakuText.get("m_gift_bag_drop"));
										}
									}
									GameScene.show(new WndDanmakuMerchant(npc, 0));
								}
							},
							new Callback() {
								@Override public void call() {
									// The second callback changes nothing and only brings the shop
									// back.
									GameScene.show(new WndDanmakuMerchant(npc, 0));
								}
							}
						));
					}
				};
				card.setRect(cx, cyRow, cardW, CARD_H);
				add(card);
			}

			// Rounds the row count up, so 5 wares take 3 rows.
			int rows = (n + 1) / 2;
			cy += rows * (CARD_H + GAP);
		}

		// The max of 4 matches the bag threshold above. Once purchases exceeds 4, the text reads
		// like "5/4" and all four pads stay lit.
		BlueprintBusProgressBar progressBar = new BlueprintBusProgressBar(DanmakuText.get("m_bus"), npc.purchases, 4, contentW, 10f);
		progressBar.setRect(PAD, cy + 1, contentW, 10f);
		add(progressBar);
		cy = progressBar.bottom() + 3;

		BlueprintButton btnLeave = new BlueprintButton(DanmakuText.get("m_leave"), contentW, BTN_H) {
			@Override protected void onClick() { hide(); }
		};
		btnLeave.setRect(PAD, cy, contentW, BTN_H);
		add(btnLeave);
		cy = btnLeave.bottom();

		// The height is truncated to an int and the bottom PAD is added. The same ending is used
		// by all three tabs.
		updateBoardLayout(winWidth, (int) cy + PAD);
	}

	private void buildInspireTab(float startY) {
		float cy = startY;
		// A pact buff on the hero is required to show slots. Without a hero, the tab behaves as if
		// there is no pact.
		DanmakuPactBuff pact = Dungeon.hero != null ? Dungeon.hero.buff(DanmakuPactBuff.class) : null;

		if (pact == null) {
			RenderedTextBlock notice = renderCircuitText(6);
			notice.text(DanmakuText.get("m_no_pact"));
			notice.hardlight(COLOR_TEXT_DIM);
			notice.setPos(PAD + (contentW - notice.width()) / 2, cy + 6);
			add(notice);
			cy = notice.bottom() + 8;

			// Sends the player to the pact tab, where the pact can be signed.
			BlueprintButton btnGoPact = new BlueprintButton(DanmakuText.get("m_go_pact"), contentW, BTN_H) {
				@Override protected void onClick() {
					hide();
					GameScene.show(new WndDanmakuMerchant(npc, 2));
				}
			};
			btnGoPact.setRect(PAD, cy, contentW, BTN_H);
			add(btnGoPact);
			cy = btnGoPact.bottom() + 4;
		} else {
			float cardW = (contentW - GAP) / 2;
			// One card per pact slot, laid out in the same two-column grid as the shop.
			for (int i = 0; i < pact.maxSlots; i++) {
				final int slotIdx = i;
				SpellCard card = pact.slots[slotIdx];
				DanmakuPactBuff.MutationType curMut = pact.mutatedSlots.containsKey(slotIdx) ? pact.mutatedSlots.get(slotIdx) : DanmakuPactBuff.MutationType.NONE;

				String mutName = (curMut != null && curMut != DanmakuPactBuff.MutationType.NONE) ? curMut.title() : DanmakuPactBuff.MutationType.NONE.title();
				String cardName = card != null ? card.name() : DanmakuText.get("empty_slot");

				int col = i % 2;
				int row = i / 2;
				float cx = PAD + col * (cardW + GAP);
				float cyRow = cy + row * (CARD_H + GAP);

				BlueprintSlotCard sCard = new BlueprintSlotCard(slotIdx + 1, cardName, mutName, cardW, CARD_H) {
					@Override protected void onClick() {
						// npc.inspired allows one reroll per merchant. It is set before the
						// mutation is applied, and a second click only logs a warning.
						if (npc.inspired) {
							GLog.w(DanmakuText.get("m_already_compiled"));
							return;
						}
						npc.inspired = true;
						// The eight candidates do not include NONE. The current mutation is
						// removed from the pool, so a reroll never keeps the same mutation.
						DanmakuPactBuff.MutationType[] allM = {
							DanmakuPactBuff.MutationType.OVERCLOCK,
							DanmakuPactBuff.MutationType.IMPACT,
							DanmakuPactBuff.MutationType.ACCELERATION,
							DanmakuPactBuff.MutationType.ECHO,
							DanmakuPactBuff.MutationType.PIERCING,
							DanmakuPactBuff.MutationType.HOMING,
							DanmakuPactBuff.MutationType.ELEMENTAL,
							DanmakuPactBuff.MutationType.CHAOS
						};
						ArrayList<DanmakuPactBuff.MutationType> pool = new ArrayList<>();
						for (DanmakuPactBuff.MutationType m : allM) {
							if (m != curMut) pool.add(m);
						}
						if (pool.isEmpty()) pool.add(allM[Random.Int(allM.length)]);
						DanmakuPactBuff.MutationType next = pool.get(Random.Int(pool.size()));
						// Overwrites any earlier mutation on this slot in the pact's map.
						pact.mutatedSlots.put(slotIdx, next);

						// The pitch varies randomly between 0.97 and 1.03 so repeated plays sound
						// less uniform.
						Sample.INSTANCE.play("fpd/mp3/danmaku/dmk_infuse.mp3", 0.95f, Random.Float(0.97f, 1.03f));
						if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
							Dungeon.hero.sprite.operate(Dungeon.hero.pos);
							Dungeon.hero.sprite.emitter().burst(SparkParticle.FACTORY, 8);
						}
						// Slot numbers shown to the player are 1-based, matching the slot card
						// labels.
						GLog.p(DanmakuText.get("m_compiled", slotIdx + 1, next.desc()));
						hide();
						GameScene.show(new WndDanmakuMerchant(npc, 1));
					}
				};
				sCard.setRect(cx, cyRow, cardW, CARD_H);
				add(sCard);
			}

			// Rows are rounded up as in the shop, with 2 extra pixels before the leave button.
			int rows = (pact.maxSlots + 1) / 2;
			cy += rows * (CARD_H + GAP) + 2;
		}

		BlueprintButton btnLeave = new BlueprintButton(DanmakuText.get("m_leave"), contentW, BTN_H) {
			@Override protected void onClick() { hide(); }
		};
		btnLeave.setRect(PAD, cy, contentW, BTN_H);
		add(btnLeave);
		cy = btnLeave.bottom();

		updateBoardLayout(winWidth, (int) cy + PAD);
	}

	private void buildPactTab(float startY) {
		float cy = startY;
		// This flag decides both the status card text and whether the sign button appears.
		boolean hasPact = (Dungeon.hero != null && Dungeon.hero.buff(DanmakuPactBuff.class) != null);

		BlueprintPactCard pactCard = new BlueprintPactCard(hasPact, contentW, 28f);
		pactCard.setRect(PAD, cy, contentW, 28f);
		add(pactCard);
		cy = pactCard.bottom() + GAP + 2;

		if (!hasPact) {
			// Signing costs 100 gold. With less gold, the button gets a different label and is
			// disabled, and onClick checks the gold again before charging.
			boolean hasGold = Dungeon.gold >= 100;
			String btnLabel = hasGold ? DanmakuText.get("m_sign_btn") : DanmakuText.get("m_no_gold_btn");
			BlueprintButton sign = new BlueprintButton(btnLabel, contentW, 16) {
				@Override protected void onClick() {
					if (Dungeon.gold < 100) { GLog.w(DanmakuText.get("m_no_gold")); return; }
					Dungeon.gold -= 100;
					// Gold is deducted first, then the pact buff is applied to the hero. A
					// contract is added only if the hero does not already carry one, and it is
					// dropped on the hero's tile if pickup fails.
					Buff.affect(Dungeon.hero, DanmakuPactBuff.class);
					if (Dungeon.hero.belongings.getItem(DanmakuContract.class) == null) {
						DanmakuContract contract = new DanmakuContract();
						if (!contract.doPickUp(Dungeon.hero)) {
							Dungeon.level.drop(contract, Dungeon.hero.pos).sprite.drop();
						}
					}
					Sample.INSTANCE.play("sounds/cursed.mp3", 1, Random.Float(0.97f, 1.03f));
					if (Dungeon.hero.sprite != null) {
						Dungeon.hero.sprite.operate(Dungeon.hero.pos);
						Dungeon.hero.sprite.centerEmitter().start(PurpleParticle.BURST, 0.05f, 10);
					}
					GLog.p(DanmakuText.get("m_signed"));
					hide();
					// The rebuilt pact tab now sees the buff, so it shows the active status and no
					// sign button.
					GameScene.show(new WndDanmakuMerchant(npc, 2));
				}
			};
			sign.setRect(PAD, cy, contentW, 16);
			// Disabling greys the button and makes BlueprintButton skip its press and release
			// handling. The gold check inside onClick is kept either way.
			sign.enable(hasGold);
			add(sign);
			cy = sign.bottom() + 4;
		}

		BlueprintButton btnLeave = new BlueprintButton(DanmakuText.get("m_leave"), contentW, BTN_H) {
			@Override protected void onClick() { hide(); }
		};
		btnLeave.setRect(PAD, cy, contentW, BTN_H);
		add(btnLeave);
		cy = btnLeave.bottom();

		updateBoardLayout(winWidth, (int) cy + PAD);
	}

	/**
	 * Stacks six rectangles, each inset from the last, so only thin edges of the lower ones show.
	 * For w = 144: light fills 1..143, shadow fills 2..143 and bezel fills 2..142. That leaves a
	 * 1-pixel light edge on the top and left and a 1-pixel shadow edge on the right and bottom.
	 * The groove covers 5..139 and the canvas covers 6..138, using contentW = w - 12, so a 1-pixel
	 * groove rim surrounds the canvas.
	 */
	private void updateBoardLayout(int w, int h) {
		if (layerOuter != null) {
			layerOuter.x = 0; layerOuter.y = 0; layerOuter.size(w, h);
		}
		if (layerLight != null) {
			layerLight.x = 1; layerLight.y = 1; layerLight.size(w - 2, h - 2);
		}
		if (layerShadow != null) {
			layerShadow.x = 2; layerShadow.y = 2; layerShadow.size(w - 3, h - 3);
		}
		if (layerBezel != null) {
			layerBezel.x = 2; layerBezel.y = 2; layerBezel.size(w - 4, h - 4);
		}
		if (layerGroove != null) {
			layerGroove.x = 5; layerGroove.y = 5; layerGroove.size(w - 10, h - 10);
		}
		if (layerCanvas != null) {
			layerCanvas.x = 6; layerCanvas.y = 6; layerCanvas.size(contentW, h - 12);
		}

		// 四角各放一块铜片和一个亮点
		if (cornerBrackets.size() >= 8) {
			// Each plate sits 1 pixel in from the outer corner (at 1 or w - 5 / h - 5) and is 4
			// wide. Its pin sits 1 further in, which centers the 2x2 pin on the plate. The pairs
			// are top-left, top-right, bottom-left, bottom-right.
			cornerBrackets.get(0).x = 1; cornerBrackets.get(0).y = 1;
			cornerBrackets.get(1).x = 2; cornerBrackets.get(1).y = 2;
			
			cornerBrackets.get(2).x = w - 5; cornerBrackets.get(2).y = 1;
			cornerBrackets.get(3).x = w - 4; cornerBrackets.get(3).y = 2;
			
			cornerBrackets.get(4).x = 1; cornerBrackets.get(4).y = h - 5;
			cornerBrackets.get(5).x = 2; cornerBrackets.get(5).y = h - 4;
			
			cornerBrackets.get(6).x = w - 5; cornerBrackets.get(6).y = h - 5;
			cornerBrackets.get(7).x = w - 4; cornerBrackets.get(7).y = h - 4;
		}

		// Applies the final window size computed by the tab builder.
		resize(w, h);
	}

	/**
	 * A clickable ware tile with a wire stripe, an icon socket, the item name and a price pill.
	 * The price colors are chosen once, at construction, by comparing the price with the current
	 * gold.
	 */
	public static class BlueprintWareCard extends Button {
		private ColorBlock border;
		private ColorBlock fill;
		private ColorBlock pinTL, pinTR, pinBL, pinBR;
		private ColorBlock manaWire;
		private ColorBlock pinTeeth1, pinTeeth2, pinTeeth3;
		private ColorBlock socketBorder;
		private ColorBlock socketFill;
		private ItemSprite icon;
		private RenderedTextBlock nameText;
		private ColorBlock pricePill;
		private RenderedTextBlock priceText;

		/**
		 * Parts are created at their own size here. layout() later places them at absolute
		 * positions from x and y once setRect is called.
		 */
		public BlueprintWareCard(Item item, int price, float w, float h) {
			width = w;
			height = h;

			border = new ColorBlock(w, h, COLOR_CARD_BORDER);
			add(border);

			fill = new ColorBlock(w - 2, h - 2, COLOR_CARD_BG);
			add(fill);

			pinTL = new ColorBlock(1, 1, COLOR_BRASS_CORNER); add(pinTL);
			pinTR = new ColorBlock(1, 1, COLOR_BRASS_CORNER); add(pinTR);
			pinBL = new ColorBlock(1, 1, COLOR_BRASS_CORNER); add(pinBL);
			pinBR = new ColorBlock(1, 1, COLOR_BRASS_CORNER); add(pinBR);

			manaWire = new ColorBlock(2, h - 4, COLOR_WIRE_ACTIVE);
			add(manaWire);

			// 卡片顶边右侧的三只铜脚
			pinTeeth1 = new ColorBlock(2, 1, COLOR_BRASS_CORNER); add(pinTeeth1);
			pinTeeth2 = new ColorBlock(2, 1, COLOR_BRASS_CORNER); add(pinTeeth2);
			pinTeeth3 = new ColorBlock(2, 1, COLOR_BRASS_CORNER); add(pinTeeth3);

			// 物品图标插槽
			float socketSize = h - 4;
			socketBorder = new ColorBlock(socketSize + 2, socketSize + 2, COLOR_CARD_BORDER);
			add(socketBorder);
			socketFill = new ColorBlock(socketSize, socketSize, 0xFFEBF1F7);
			add(socketFill);

			icon = new ItemSprite();
			icon.view(item);
			add(icon);

			nameText = renderCircuitText(6);
			nameText.text(item.name());
			nameText.hardlight(COLOR_TEXT_MAIN);
			add(nameText);

			// 售价标签，金币不足时显示为红色
			pricePill = new ColorBlock(1, 1, (Dungeon.gold < price) ? 0xFFFFEBEE : COLOR_CARD_HOVER);
			add(pricePill);

			priceText = renderCircuitText(5);
			priceText.text(DanmakuText.get("m_price_fmt", price));
			priceText.hardlight((Dungeon.gold < price) ? 0xFFC62828 : COLOR_WIRE_ACTIVE);
			add(priceText);
		}

		@Override
		protected void layout() {
			super.layout();
			if (border != null) { border.x = x; border.y = y; border.size(width, height); }
			if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }

			if (pinTL != null) { pinTL.x = x + 1; pinTL.y = y + 1; }
			if (pinTR != null) { pinTR.x = x + width - 2; pinTR.y = y + 1; }
			if (pinBL != null) { pinBL.x = x + 1; pinBL.y = y + height - 2; }
			if (pinBR != null) { pinBR.x = x + width - 2; pinBR.y = y + height - 2; }

			if (manaWire != null) {
				manaWire.x = x + 1;
				manaWire.y = y + 2;
				manaWire.size(2.0f, height - 4.0f);
			}
			
			// Three 2-wide teeth at 9, 6 and 3 pixels from the right edge, leaving 1-pixel gaps
			// between them.
			if (pinTeeth1 != null) { pinTeeth1.x = x + width - 9; pinTeeth1.y = y; }
			if (pinTeeth2 != null) { pinTeeth2.x = x + width - 6; pinTeeth2.y = y; }
			if (pinTeeth3 != null) { pinTeeth3.x = x + width - 3; pinTeeth3.y = y; }

			float socketSize = height - 4;
			if (socketBorder != null) {
				socketBorder.x = x + 3;
				socketBorder.y = y + 1;
				socketBorder.size(socketSize + 2, socketSize + 2);
			}
			if (socketFill != null) {
				socketFill.x = x + 4;
				socketFill.y = y + 2;
				socketFill.size(socketSize, socketSize);
			}

			if (icon != null) {
				// Centers a 16-pixel sprite in the socket. With socketSize 18, the icon is offset
				// 1 pixel each way.
				icon.x = x + 4 + (socketSize - 16) / 2f;
				icon.y = y + 2 + (socketSize - 16) / 2f;
				PixelScene.align(icon);
			}

			// The socket border ends at x + socketSize + 5, so the text starts 1 pixel to its
			// right. The width limit also keeps 2 pixels clear of the right edge.
			float textX = x + socketSize + 6;
			float maxTextW = width - (socketSize + 6) - 2;

			if (nameText != null) {
				nameText.maxWidth((int) maxTextW);
				nameText.setPos(textX, y + 1);
				PixelScene.align(nameText);
			}

			if (priceText != null && pricePill != null) {
				// The pill is sized to the price text plus padding and sits 2 pixels above the
				// card's bottom edge. The text is inset by half a pixel more than the pill.
				float pillW = priceText.width() + 3;
				float pillH = priceText.height() + 1;
				pricePill.x = textX;
				pricePill.y = y + height - pillH - 2;
				pricePill.size(pillW, pillH);
				priceText.setPos(textX + 1.5f, y + height - pillH - 1.5f);
				PixelScene.align(priceText);
			}
		}

		@Override
		protected void onPointerDown() {
			super.onPointerDown();
			if (fill != null) fill.color(COLOR_CARD_HOVER);
			if (border != null) border.color(COLOR_WIRE_ACTIVE);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		protected void onPointerUp() {
			super.onPointerUp();
			if (fill != null) fill.color(COLOR_CARD_BG);
			if (border != null) border.color(COLOR_CARD_BORDER);
		}
	}

	/**
	 * A tab header. The active tab gets an active-colored border, white fill and an underline
	 * wire. busWire stays null on inactive tabs, which layout() allows for.
	 */
	public static class BlueprintTabButton extends Button {
		private ColorBlock border;
		private ColorBlock fill;
		private ColorBlock busWire;
		private ColorBlock pinL, pinR;
		private RenderedTextBlock label;
		private boolean active;

		public BlueprintTabButton(String text, boolean active, float w, float h) {
			width = w;
			height = h;
			this.active = active;

			border = new ColorBlock(w, h, active ? COLOR_WIRE_ACTIVE : COLOR_CARD_BORDER);
			add(border);

			fill = new ColorBlock(w - 2, h - 2, active ? COLOR_CARD_BG : 0xFFE5EDF4);
			add(fill);

			if (active) {
				busWire = new ColorBlock(w - 2, 2, COLOR_WIRE_ACTIVE);
				add(busWire);
			}

			pinL = new ColorBlock(1, 1, COLOR_BRASS_CORNER); add(pinL);
			pinR = new ColorBlock(1, 1, COLOR_BRASS_CORNER); add(pinR);

			label = renderCircuitText(6);
			label.text(text);
			label.hardlight(active ? COLOR_WIRE_ACTIVE : COLOR_TEXT_DIM);
			add(label);
		}

		@Override
		protected void layout() {
			super.layout();
			if (border != null) { border.x = x; border.y = y; border.size(width, height); }
			if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }
			// The underline is 2 pixels tall and sits just above the bottom border.
			if (busWire != null) { busWire.x = x + 1; busWire.y = y + height - 3; busWire.size(width - 2, 2); }
			if (pinL != null) { pinL.x = x + 2; pinL.y = y + 2; }
			if (pinR != null) { pinR.x = x + width - 3; pinR.y = y + 2; }

			if (label != null) {
				label.setPos(x + (width - label.width()) / 2, y + (height - label.height()) / 2);
				PixelScene.align(label);
			}
		}

		@Override
		protected void onPointerDown() {
			super.onPointerDown();
			if (fill != null) fill.color(COLOR_CARD_HOVER);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		protected void onPointerUp() {
			super.onPointerUp();
			// On release, the fill goes back to the resting color for this tab's state rather than
			// always to white.
			if (fill != null) fill.color(active ? COLOR_CARD_BG : 0xFFE5EDF4);
		}
	}

	/**
	 * Shows a label on the left, "val/max" text on the right and a track between them carrying max
	 * terminal pads. The first val pads are lit.
	 */
	public static class BlueprintBusProgressBar extends Component {
		private RenderedTextBlock label;
		private RenderedTextBlock valText;
		private ColorBlock busTrack;
		private ArrayList<ColorBlock> terminalPads = new ArrayList<>();

		public BlueprintBusProgressBar(String labelStr, int val, int max, float w, float h) {
			width = w;
			height = h;

			label = renderCircuitText(5);
			label.text(labelStr);
			label.hardlight(COLOR_TEXT_DIM);
			add(label);

			valText = renderCircuitText(5);
			valText.text(val + "/" + max);
			valText.hardlight(COLOR_WIRE_ACTIVE);
			add(valText);

			busTrack = new ColorBlock(1, 1, COLOR_WIRE_INACTIVE);
			add(busTrack);

			// Each pad is a 4x4 rim followed by a 2x2 hole in terminalPads, so pad i is at indices
			// 2i and 2i + 1.
			for (int i = 0; i < max; i++) {
				boolean active = i < val;
				int padColor = active ? COLOR_BRASS_CORNER : COLOR_CARD_BORDER;
				int coreColor = active ? COLOR_WIRE_ACTIVE : 0xFFE2E8EE;

				ColorBlock padRim = new ColorBlock(4, 4, padColor);
				add(padRim);
				terminalPads.add(padRim);

				ColorBlock padHole = new ColorBlock(2, 2, coreColor);
				add(padHole);
				terminalPads.add(padHole);
			}
		}

		@Override
		protected void layout() {
			super.layout();
			if (label != null) {
				label.setPos(x, y + (height - label.height()) / 2);
				PixelScene.align(label);
			}
			if (valText != null) {
				valText.setPos(x + width - valText.width(), y + (height - valText.height()) / 2);
				PixelScene.align(valText);
			}

			// The track spans the space between the label and the value text, with 5 pixels of
			// margin on each side.
			float trackLeft = x + (label != null ? label.width() + 5 : 0);
			float trackRight = x + width - (valText != null ? valText.width() + 5 : 0);
			float trackW = trackRight - trackLeft;
			float midY = y + height / 2;

			if (busTrack != null) {
				busTrack.x = trackLeft;
				busTrack.y = midY;
				busTrack.size(trackW, 1);
			}

			// Pads are spaced evenly at the centers of equal segments. For trackW 80 and 4 pads,
			// the centers are at 10, 30, 50 and 70, minus 2 to place each 4-wide rim. With max 0,
			// the loop does not run.
			int dots = terminalPads.size() / 2;
			for (int i = 0; i < dots; i++) {
				float centerOffset = (i + 0.5f) * (trackW / dots);
				float cx = trackLeft + centerOffset - 2;

				ColorBlock padRim = terminalPads.get(i * 2);
				ColorBlock padHole = terminalPads.get(i * 2 + 1);

				padRim.x = cx;
				padRim.y = midY - 2;
				padRim.size(4, 4);

				padHole.x = cx + 1;
				padHole.y = midY - 1;
				padHole.size(2, 2);
			}
		}
	}

	/**
	 * A clickable pact slot tile: a colored tag with the slot number, the card name, and a pill
	 * naming the slot's mutation.
	 */
	public static class BlueprintSlotCard extends Button {
		private ColorBlock border;
		private ColorBlock fill;
		private ColorBlock chTag;
		private RenderedTextBlock chNum;
		private RenderedTextBlock nameText;
		private ColorBlock mutPill;
		private RenderedTextBlock mutText;

		/**
		 * slotIndex is printed exactly as given. The inspire tab passes a 1-based number.
		 */
		public BlueprintSlotCard(int slotIndex, String cardName, String mutation, float w, float h) {
			width = w;
			height = h;

			border = new ColorBlock(w, h, COLOR_CARD_BORDER);
			add(border);

			fill = new ColorBlock(w - 2, h - 2, COLOR_CARD_BG);
			add(fill);

			chTag = new ColorBlock(10, h - 2, COLOR_WIRE_ACTIVE);
			add(chTag);

			chNum = renderCircuitText(5);
			chNum.text(String.valueOf(slotIndex));
			chNum.hardlight(0xFFFFFFFF);
			add(chNum);

			nameText = renderCircuitText(6);
			nameText.text(cardName);
			nameText.hardlight(COLOR_TEXT_MAIN);
			add(nameText);

			mutPill = new ColorBlock(1, 1, COLOR_CARD_HOVER);
			add(mutPill);

			mutText = renderCircuitText(5);
			mutText.text(mutation);
			mutText.hardlight(COLOR_WIRE_ACTIVE);
			add(mutText);
		}

		@Override
		protected void layout() {
			super.layout();
			if (border != null) { border.x = x; border.y = y; border.size(width, height); }
			if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }
			if (chTag != null) { chTag.x = x + 1; chTag.y = y + 1; chTag.size(10, height - 2); }

			if (chNum != null) {
				// Centers the number inside the 10-wide tag that starts at x + 1.
				chNum.setPos(x + 1 + (10 - chNum.width()) / 2, y + (height - chNum.height()) / 2);
				PixelScene.align(chNum);
			}

			// The tag covers x + 1 to x + 11, so the text starts 2 pixels past it. The width limit
			// keeps 2 pixels clear of the right edge.
			float textX = x + 13;
			float maxTextW = width - 15;

			if (nameText != null) {
				nameText.maxWidth((int) maxTextW);
				nameText.setPos(textX, y + 1);
				PixelScene.align(nameText);
			}

			if (mutText != null && mutPill != null) {
				float badgeW = mutText.width() + 3;
				float badgeH = mutText.height() + 1;
				mutPill.x = textX;
				mutPill.y = y + height - badgeH - 2;
				mutPill.size(badgeW, badgeH);
				mutText.setPos(textX + 1.5f, y + height - badgeH - 1.5f);
				PixelScene.align(mutText);
			}
		}

		@Override
		protected void onPointerDown() {
			super.onPointerDown();
			if (fill != null) fill.color(COLOR_CARD_HOVER);
			if (border != null) border.color(COLOR_WIRE_ACTIVE);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		protected void onPointerUp() {
			super.onPointerUp();
			if (fill != null) fill.color(COLOR_CARD_BG);
			if (border != null) border.color(COLOR_CARD_BORDER);
		}
	}

	/**
	 * A non-clickable status panel. The pill color, status text and info text all depend only on
	 * hasPact.
	 */
	public static class BlueprintPactCard extends Component {
		private ColorBlock border;
		private ColorBlock fill;
		private ColorBlock statusPill;
		private RenderedTextBlock statusLabel;
		private RenderedTextBlock infoLabel;

		public BlueprintPactCard(boolean hasPact, float w, float h) {
			width = w;
			height = h;

			border = new ColorBlock(w, h, COLOR_CARD_BORDER);
			add(border);

			fill = new ColorBlock(w - 2, h - 2, COLOR_CARD_BG);
			add(fill);

			int sColor = hasPact ? 0xFF2E7B34 : COLOR_GOLD_TEXT;
			statusPill = new ColorBlock(1, 1, sColor);
			add(statusPill);

			statusLabel = renderCircuitText(5);
			statusLabel.text(hasPact ? DanmakuText.get("m_bus_on") : DanmakuText.get("m_bus_off"));
			statusLabel.hardlight(0xFFFFFFFF);
			add(statusLabel);

			infoLabel = renderCircuitText(5);
			infoLabel.text(hasPact ? DanmakuText.get("m_info_on") : DanmakuText.get("m_info_off"));
			infoLabel.hardlight(COLOR_TEXT_DIM);
			add(infoLabel);
		}

		@Override
		protected void layout() {
			super.layout();
			if (border != null) { border.x = x; border.y = y; border.size(width, height); }
			if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }

			if (statusLabel != null && statusPill != null) {
				// The pill wraps the status text with 2 pixels each side horizontally. The text is
				// offset by 2 pixels and half a pixel from the pill's corner.
				float pillW = statusLabel.width() + 4;
				float pillH = statusLabel.height() + 1;
				statusPill.x = x + 3;
				statusPill.y = y + 3;
				statusPill.size(pillW, pillH);
				statusLabel.setPos(x + 5, y + 3.5f);
				PixelScene.align(statusLabel);
			}

			if (infoLabel != null) {
				infoLabel.setPos(x + 4, y + height - infoLabel.height() - 3);
				PixelScene.align(infoLabel);
			}
		}
	}

	/**
	 * The general action button used by all three tabs. enable() switches both its colors and
	 * whether press and release feedback runs.
	 */
	public static class BlueprintButton extends Button {
		private ColorBlock border;
		private ColorBlock fill;
		private ColorBlock wireBar;
		private RenderedTextBlock label;
		private boolean isEnabled = true;

		public BlueprintButton(String text, float w, float h) {
			width = w;
			height = h;

			border = new ColorBlock(w, h, COLOR_WIRE_ACTIVE);
			add(border);

			fill = new ColorBlock(w - 2, h - 2, COLOR_CARD_BG);
			add(fill);

			wireBar = new ColorBlock(2, h - 2, COLOR_BRASS_CORNER);
			add(wireBar);

			label = renderCircuitText(6);
			label.text(text);
			label.hardlight(COLOR_WIRE_ACTIVE);
			add(label);
		}

		/**
		 * Also called to re-enable the button, which restores the same colors the constructor set.
		 */
		public void enable(boolean val) {
			isEnabled = val;
			if (!val) {
				if (fill != null) fill.color(0xFFE8EEF4);
				if (border != null) border.color(COLOR_CARD_BORDER);
				if (label != null) label.hardlight(COLOR_TEXT_DIM);
			} else {
				if (fill != null) fill.color(COLOR_CARD_BG);
				if (border != null) border.color(COLOR_WIRE_ACTIVE);
				if (label != null) label.hardlight(COLOR_WIRE_ACTIVE);
			}
		}

		@Override
		protected void layout() {
			super.layout();
			if (border != null) { border.x = x; border.y = y; border.size(width, height); }
			if (fill != null) { fill.x = x + 1; fill.y = y + 1; fill.size(width - 2, height - 2); }
			if (wireBar != null) { wireBar.x = x + 1; wireBar.y = y + 1; wireBar.size(2, height - 2); }
			if (label != null) {
				label.setPos(x + (width - label.width()) / 2, y + (height - label.height()) / 2);
				PixelScene.align(label);
			}
		}

		@Override
		protected void onPointerDown() {
			// When disabled, the press is ignored before the superclass sees it, so the button
			// shows no highlight and plays no sound.
			if (!isEnabled) return;
			super.onPointerDown();
			if (fill != null) fill.color(COLOR_CARD_HOVER);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		protected void onPointerUp() {
			if (!isEnabled) return;
			super.onPointerUp();
			if (fill != null) fill.color(COLOR_CARD_BG);
		}
	}

}
