/*
 * Builds a notebook-styled window that lists the pact affixes currently offered to the hero. From
 * it the player can sign an affix's next tier (paying max HP and sometimes max focus), reroll the
 * offer for 10 max HP, lock or unlock an affix with a long press, or open the pact detail window.
 * The constructor lays everything out top to bottom with a running currentY, and the total height
 * is only known at the end, so it calls resize last and then builds the paper background behind
 * the content with addToBack. Every action that changes state shows a fresh WndDanmakuDeck and
 * hides this one, because each row's flags and costs are fixed as finals when the window is built.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

import java.util.Map;

public class WndDanmakuDeck extends Window {

	public WndDanmakuDeck() {
		// Starts at zero size with blank chrome; the real width and height are set by resize once
		// every row has been measured.
		super( 0, 0, Chrome.get(Chrome.Type.BLANK) );

		// The drop shadow is hidden because the background draws its own offset paper-stack edge.
		if (shadow != null) {
			shadow.visible = false;
		}

		int camW = PixelScene.uiCamera.width;
		// Width example: in landscape with a 300px camera, min(250, 270) gives 250; in portrait
		// with a 180px camera, min(195, 170) gives 170.
		int winWidth = PixelScene.landscape()
				? Math.min(250, (int)(camW * 0.9f))
				: Math.min(195, camW - 10);

		Hero hero = Dungeon.hero;
		final DanmakuPactBuff pact = hero != null ? hero.buff(DanmakuPactBuff.class) : null;
		// Offered affixes must exist before the row loop reads them. Without the buff, pact stays
		// null and the whole window falls back to zero refreshes, the empty message and no detail
		// button.
		if (pact != null) pact.ensureOfferedAffixes();

		// Layout constants (all relative to paper)
		int spineWidth = 14;
		int textLeft = spineWidth + 6;
		int rightMargin = 8;
		// With a 250px window, the content width is 250 - 20 - 8 = 222.
		int contentW = winWidth - textLeft - rightMargin;
		int currentY = 8;

		// ═══ TITLE — stamped on the paper ═══
		RenderedTextBlock title = renderPactText(9);
		title.hardlight(0xFF1A1A1A);
		title.text(DanmakuText.get("journal"));
		title.setPos(textLeft, currentY);
		add(title);

		// Travel note subtitle (depth and level) — floating on the right like a stamp
		String travelNote = DanmakuText.get("travel_note", Dungeon.depth, hero != null ? hero.lvl : 1);
		RenderedTextBlock subTitle = renderPactText(6);
		subTitle.hardlight(0xFF757575);
		subTitle.text(travelNote);
		// The subtitle's width is measured after its text is set, which right-aligns it against
		// the margin on the title's line.
		subTitle.setPos(winWidth - rightMargin - subTitle.width() - 2, currentY + 2);
		add(subTitle);
		// Only the title's height advances the cursor, since the subtitle shares that line.
		currentY += (int) title.height() + 2;

		// Opening remark — like a handwritten intro on a journal page
		RenderedTextBlock motto = renderPactText(5);
		motto.hardlight(0xFF9E9E9E);
		motto.text(DanmakuText.get("motto"));
		motto.setPos(textLeft, currentY);
		add(motto);

		// Refresh button — hand-drawn box style
		int availRefreshes = pact != null ? pact.getAvailableRefreshes(hero) : 0;
		String refreshLabel = DanmakuText.get("reroll_btn", availRefreshes);
		RenderedTextBlock refreshBtnTxt = renderPactText(5);
		refreshBtnTxt.hardlight(availRefreshes > 0 ? 0xFF00695C : 0xFF9E9E9E);
		refreshBtnTxt.text(refreshLabel);
		// The button is sized from the measured label plus 3px of padding on each side
		// horizontally and 2px vertically.
		int refBtnW = (int)refreshBtnTxt.width() + 6;
		int refBtnH = (int)refreshBtnTxt.height() + 4;
		int refBtnX = winWidth - rightMargin - refBtnW;
		// The button is raised 2px so it sits on the motto's line, right-aligned.
		int refBtnY = currentY - 2;
		ColorBlock refBg = new ColorBlock(refBtnW, refBtnH, availRefreshes > 0 ? 0xFFE0F2F1 : 0xFFEEEEEE);
		refBg.x = refBtnX;
		refBg.y = refBtnY;
		add(refBg);
		final ColorBlock refBgFinal = refBg;
		// The refresh count is captured once, so the click handler judges by the value shown and
		// not by a fresh query.
		final int availRefreshesFinal = availRefreshes;
		Button refreshBtn = new Button() {
			@Override
			protected void onClick() {
				if (pact == null || hero == null) return;
				if (availRefreshesFinal <= 0) {
					GLog.w(DanmakuText.get("reroll_none"));
					return;
				}
				// Refuses when HT is 11 or lower, because a reroll permanently removes 10 from
				// HTBoost.
				if (hero.HT <= 11) {
					GLog.n(DanmakuText.get("reroll_hp"));
					return;
				}
				GameScene.flash(0x44FF8800);
				Sample.INSTANCE.play("sounds/cursed.mp3", 0.92f, Random.Float(0.96f, 1.04f));
				hero.HTBoost -= 10;
				hero.updateHT(false);
				// The used refresh is counted before the reroll, and the rebuilt window then shows
				// both the new offers and the lower refresh count.
				pact.pactRefreshesUsed++;
				pact.rerollOfferedAffixes();
				GLog.w(DanmakuText.get("reroll_done"));
				GameScene.show(new WndDanmakuDeck());
				WndDanmakuDeck.this.hide();
			}

			@Override
			protected void onPointerDown() {
				super.onPointerDown();
				if (availRefreshesFinal > 0) {
					refBgFinal.color(0xFFB2DFDB);
					Sample.INSTANCE.play("sounds/click.mp3");
				}
			}

			@Override
			protected void onPointerUp() {
				super.onPointerUp();
				refBgFinal.color(availRefreshesFinal > 0 ? 0xFFE0F2F1 : 0xFFEEEEEE);
			}
		};
		refreshBtn.setRect(refBtnX, refBtnY, refBtnW, refBtnH);
		refreshBtnTxt.setPos(refBtnX + 3, refBtnY + 2);
		refreshBtn.add(refreshBtnTxt);
		add(refreshBtn);
		currentY += (int) motto.height() + 4;

		// ═══ HAND-DRAWN DIVIDER — pencil line ═══
		ColorBlock headerLine1 = new ColorBlock(contentW, 1f, 0xFFCCCCCC);
		headerLine1.x = textLeft; headerLine1.y = currentY;
		add(headerLine1);
		ColorBlock headerLine2 = new ColorBlock(contentW, 1f, 0xFFEAEAEA);
		headerLine2.x = textLeft; headerLine2.y = currentY + 2;
		add(headerLine2);
		currentY += 5;

		// Start positioning content after margin
		if (pact != null && pact.offeredAffixes != null && !pact.offeredAffixes.isEmpty()) {
			for (int i = 0; i < pact.offeredAffixes.size(); i++) {
				final DanmakuPactAffix affix = pact.offeredAffixes.get(i);
				int curTier = pact.getAffixTier(affix);
				final boolean maxed = curTier >= affix.maxTier;
				// The allowed tier grows by one every 5 hero levels and is capped at maxTier.
				// Example: at level 12 it is 1 + 2 = 3, so with curTier 2 the next sign is
				// allowed. neededLvl = curTier * 5 is the level at which 1 + lvl / 5 first exceeds
				// curTier.
				final int allowedTier = hero != null
						? Math.min(affix.maxTier, 1 + hero.lvl / 5)
						: 1;
				final boolean canSign = !maxed && curTier < allowedTier;
				final int neededLvl = curTier * 5;
				final int curCostHP = hero != null && !maxed ? affix.getHpCost(curTier) : 0;
				final int curFocusCost = !maxed ? affix.getFocusCost(curTier) : 0;
				// Signing needs HT above the cost plus one. With a cost of 8, HT 9 is blocked and
				// HT 10 is allowed.
				final boolean hpLow = hero != null && hero.HT <= curCostHP + 1;
				// The check uses maxFocus, not current focus: signing needs maxFocus strictly
				// above the focus cost.
				final boolean focusLow = curFocusCost > 0 && pact.maxFocus <= curFocusCost;

				// ── Build content ──
				boolean isLocked = pact != null && pact.isAffixLocked(affix);
				String lockTag = isLocked ? DanmakuText.get("lock_prefix") : "";
				String catTag = "[" + affix.category.title() + "] ";
				String titleStr = lockTag + catTag + affix.title();
				if (!maxed) {
					titleStr += DanmakuText.get("cost_hp", curCostHP);
					if (curFocusCost > 0) {
						titleStr += DanmakuText.get("cost_focus", curFocusCost);
					}
				} else {
					titleStr += DanmakuText.get("maxed_tag");
				}

				// ── Sign boxes on the right (smaller, cute) ──
				int boxW = 6, boxGap = 2;
				// Boxes are 6px wide with 2px gaps. For maxTier 3 that gives 3*6 + 2*2 = 22px.
				int totalBoxesW = affix.maxTier * boxW + (affix.maxTier - 1) * boxGap;
				int boxesStartX = winWidth - rightMargin - totalBoxesW;
				// The title wraps before the sign boxes, leaving a 6px gap.
				int maxTitleW = contentW - totalBoxesW - 6;

				// Title — notebook handwriting
				RenderedTextBlock titleBlock = renderPactText(6);
				// Gray for maxed comes first. Red is used only when a sign is possible but would
				// trip the HP or focus guard. Black means signable, and faded means still
				// level-locked.
				int titleColor;
				if (maxed) {
					titleColor = 0xFF888888;
				} else if ((hpLow || focusLow) && canSign) {
					titleColor = 0xFFD32F2F; // red: at risk
				} else if (canSign) {
					titleColor = 0xFF1A1A1A; // dark ink
				} else {
					titleColor = 0xFF9E9E9E; // faded
				}
				titleBlock.hardlight(titleColor);
				titleBlock.maxWidth(maxTitleW);
				titleBlock.text(titleStr);
				titleBlock.setPos(textLeft + 2, currentY + 2);
				PixelScene.align(titleBlock);
				float titleH = titleBlock.height();

				// Description
				String effectDesc = affix.getEffectDescription(maxed ? curTier : curTier + 1);
				RenderedTextBlock descBlock = renderPactText(5);
				descBlock.hardlight(maxed ? 0xFF9E9E9E : (canSign ? 0xFF555555 : 0xFFB0B0B0));
				descBlock.maxWidth(contentW - 6);
				descBlock.text(effectDesc);
				float descY = currentY + 2 + titleH + 2;
				descBlock.setPos(textLeft + 4, descY);
				PixelScene.align(descBlock);
				float descH = descBlock.height();

				// Row height stacks padding, title, gap, description and bottom space. Example: a
				// title of 8 and a description of 12 give 2+8+2+12+4 = 28.
				int rowHeight = (int) Math.ceil(2 + titleH + 2 + descH + 4);

				// ── Row background (subtle notebook paper tint) ──
				if (isLocked) {
					ColorBlock lockBg = new ColorBlock(contentW, rowHeight - 2, 0xFFFFF3E0);
					lockBg.x = textLeft; lockBg.y = currentY + 1;
					add(lockBg);
				}
				// A yellow overlay starts hidden and is shown only while a signable row is
				// pressed.
				ColorBlock hoverHighlight = new ColorBlock(contentW, rowHeight - 2, 0xFFFFF9C4);
				hoverHighlight.x = textLeft; hoverHighlight.y = currentY + 1;
				hoverHighlight.visible = false;
				add(hoverHighlight);
				ColorBlock hoverFinal = hoverHighlight;

				// A tap tries to sign the affix, and a long press toggles its lock and rebuilds
				// the window so the lock tag and tint update.
				Button rowBtn = new Button() {
					@Override
					protected void onClick() {
						handleSign();
					}

					@Override
					protected boolean onLongClick() {
						if (pact == null) return false;
						boolean nowLocked = pact.toggleAffixLock(affix);
						Sample.INSTANCE.play(nowLocked ? "sounds/click.mp3" : "sounds/unlock.mp3");
						GLog.i(nowLocked
								? DanmakuText.get("locked", affix.title())
								: DanmakuText.get("unlocked", affix.title()));
						GameScene.show(new WndDanmakuDeck());
						WndDanmakuDeck.this.hide();
						return true;
					}

					private void handleSign() {
					// The checks run in a fixed order (maxed, level, HP, focus), and the first one
					// that fails logs its message and stops the sign.
					if (pact == null || hero == null) return;
					if (maxed) {
						GLog.w(DanmakuText.get("sign_maxed"));
						return;
					}
					if (!canSign) {
						GLog.w(DanmakuText.get("sign_lvl", neededLvl));
						return;
					}
					if (hpLow) {
						GLog.n(DanmakuText.get("sign_hp"));
						return;
					}
					if (focusLow) {
						GLog.n(DanmakuText.get("sign_focus"));
						return;
					}

					// Sign — stamp impact on paper
					GameScene.flash(0x66FF0000);
					Sample.INSTANCE.play("sounds/cursed.mp3", 1f, Random.Float(0.97f, 1.03f));
					if (curCostHP > 0) {
						// The HP cost is taken from HTBoost, and updateHT then applies the new
						// maximum.
						hero.HTBoost -= curCostHP;
						hero.updateHT(false);
					}
					if (curFocusCost > 0) {
						// Because focusLow already required maxFocus > cost, the subtraction
						// leaves at least 1 here. Current focus is then clamped so it never
						// exceeds the new maximum.
						pact.maxFocus = Math.max(1, pact.maxFocus - curFocusCost);
						if (pact.focus > pact.maxFocus) pact.focus = pact.maxFocus;
					}
					// The new tier comes from the tier captured when the row was built, which the
					// rebuilt window will then read back through getAffixTier.
					int newTier = curTier + 1;
					pact.setAffixTier(affix, newTier);
					if (curFocusCost > 0) {
						GLog.p(DanmakuText.get("signed_hp_focus", curCostHP, curFocusCost, affix.title(), newTier));
					} else {
						GLog.p(DanmakuText.get("signed_hp", curCostHP, affix.title(), newTier));
					}
					GameScene.show(new WndDanmakuDeck());
					WndDanmakuDeck.this.hide();
					}

					@Override
					protected void onPointerDown() {
						super.onPointerDown();
						// Press feedback appears only when the sign would pass every guard.
						if (canSign && !hpLow && !focusLow) {
							hoverFinal.visible = true;
							Sample.INSTANCE.play("sounds/click.mp3");
						}
					}

					@Override
					protected void onPointerUp() {
						super.onPointerUp();
						hoverFinal.visible = false;
					}
				};
				// The title and description become children of the row button, so the tappable
				// rectangle and its drawn text move and render together.
				rowBtn.setRect(textLeft, currentY, contentW, rowHeight);
				rowBtn.add(titleBlock);
				rowBtn.add(descBlock);

				// Draw sign boxes — hand-drawn ink style
				final int boxY = currentY + 3;
				for (int k = 0; k < affix.maxTier; k++) {
					int bx = boxesStartX + k * (boxW + boxGap);
					// Box states: 0 means already signed, 1 means the next tier is signable now,
					// and 2 means empty. Example: with curTier 1, maxTier 3 and canSign true, the
					// states are 0, 1, 2. If canSign is false, the box at curTier is drawn as 2.
					int state = k < curTier ? 0 : (k == curTier && canSign ? 1 : 2);
					drawHandmadeBox(rowBtn, bx, boxY, state, k);
				}

				// Hand-drawn bottom edge — pencil-like line
				ColorBlock ruleLine = new ColorBlock(contentW, 1, 0xFFF0F0F0);
				// The rule line sits on the row's last pixel row, under the highlight's rowHeight
				// - 2 span.
				ruleLine.x = textLeft; ruleLine.y = currentY + rowHeight - 1;
				add(ruleLine);

				// The row button is added after its tint blocks, so its text and boxes draw above
				// them.
				add(rowBtn);
				currentY += rowHeight;
			}
		} else {
			// Nothing left to offer
			RenderedTextBlock emptyBlock = renderPactText(6);
			emptyBlock.hardlight(0xFF757575);
			emptyBlock.text(DanmakuText.get("all_signed"));
			emptyBlock.setPos(textLeft + 2, currentY + 4);
			add(emptyBlock);
			currentY += 20;
		}

		// ═══ NOTEBOOK ENDING ═══
		currentY += 3;
		ColorBlock memoLine = new ColorBlock(contentW, 1, 0xFFE0E0E0);
		memoLine.x = textLeft; memoLine.y = currentY;
		add(memoLine);
		currentY += 3;

		// Contract button on a sticky note
		if (pact != null) {
			int signedCount = 0;
			// Counts every affix with a tier above zero in the pact map, not only the ones on
			// offer.
			for (Map.Entry<DanmakuPactAffix, Integer> entry : pact.affixes.entrySet()) {
				if (entry.getValue() > 0) signedCount++;
			}
			int btnH = 16;
			// Sticky note button with a bottom border
			ColorBlock detailBtnBg = new ColorBlock(contentW, btnH, 0xFFF0F4F8);
			detailBtnBg.x = textLeft; detailBtnBg.y = currentY;
			add(detailBtnBg);
			ColorBlock detailBtnBorder = new ColorBlock(contentW, 1, 0xFFCFD8DC);
			detailBtnBorder.x = textLeft; detailBtnBorder.y = currentY + btnH - 1;
			add(detailBtnBorder);
			ColorBlock detailBtnHover = new ColorBlock(contentW, btnH, 0xFFFFF9C4);
			detailBtnHover.x = textLeft; detailBtnHover.y = currentY;
			detailBtnHover.visible = false;
			add(detailBtnHover);
			final ColorBlock detailHover = detailBtnHover;
			RenderedTextBlock detailTxt = renderPactText(5);
			detailTxt.hardlight(0xFF1976D2);
			detailTxt.text(DanmakuText.get("detail_btn", signedCount, pact.focus, pact.maxFocus));
			// Centers the label inside the 16px sticky-note rectangle.
			detailTxt.setPos(
					textLeft + (contentW - detailTxt.width()) / 2f,
					currentY + (btnH - detailTxt.height()) / 2f);
			PixelScene.align(detailTxt);
			add(detailTxt);
			Button detailBtn = new Button() {
				@Override
				protected void onClick() {
					Sample.INSTANCE.play("sounds/click.mp3");
					GameScene.show(new WndDanmakuPactDetail());
					WndDanmakuDeck.this.hide();
				}
				@Override
				protected void onPointerDown() {
					super.onPointerDown();
					detailHover.visible = true;
				}
				@Override
				protected void onPointerUp() {
					super.onPointerUp();
					detailHover.visible = false;
				}
			};
			detailBtn.setRect(textLeft, currentY, contentW, btnH);
			add(detailBtn);
			currentY += btnH + 4;
		}

		// Note below the contract
		RenderedTextBlock hint = renderPactText(5);
		hint.maxWidth(contentW);
		hint.hardlight(0xFF9E9E9E);
		hint.text(DanmakuText.get("deck_hint"));
		hint.setPos(textLeft + 2, currentY);
		add(hint);

		// The window height is the cursor after the hint plus an 8px bottom margin.
		int winHeight = currentY + (int) hint.height() + 8;
		resize(winWidth, winHeight);

		Group bgGroup = new Group();
		// addToBack places the background group beneath every element added earlier, even though
		// it is built last.
		addToBack(bgGroup);

		// ═══ BACKGROUND: handmade journal paper ═══

		// Layered paper (ink shadow + stacked paper edge)
		ColorBlock paperStackEdge = new ColorBlock(winWidth, winHeight, 0xFFCFCFCF);
		paperStackEdge.x = 2; paperStackEdge.y = 2;
		bgGroup.add(paperStackEdge);
		ColorBlock paperStackLayer = new ColorBlock(winWidth - 2, winHeight - 2, 0xFFEBEBEB);
		paperStackLayer.x = 2; paperStackLayer.y = 2;
		bgGroup.add(paperStackLayer);

		// Main paper surface
		ColorBlock mainPaper = new ColorBlock(winWidth - 3, winHeight - 3, 0xFFFFFFFF);
		mainPaper.x = 1; mainPaper.y = 1;
		bgGroup.add(mainPaper);

		// Left side panel (like attaching tabs on the binder)
		ColorBlock spineArea = new ColorBlock(spineWidth, winHeight - 3, 0xFFF8F8F9);
		spineArea.x = 1; spineArea.y = 1;
		bgGroup.add(spineArea);
		ColorBlock spineDivider = new ColorBlock(1, winHeight - 3, 0xFFEAEAEA);
		spineDivider.x = spineWidth; spineDivider.y = 1;
		bgGroup.add(spineDivider);

		// Margin line (classic red notebook margin)
		ColorBlock redMargin = new ColorBlock(1, winHeight - 12, 0x1AE53935);
		// At x = 18 the margin line sits between the spine divider at 14 and the text column at
		// 20.
		redMargin.x = textLeft - 2; redMargin.y = 6;
		bgGroup.add(redMargin);

		// Faint ring binder holes with ink-like texture
		int ringSpacing = 16;
		// Rings repeat every 16px from y = 10 while ry < winHeight - 10. For a height of 100 this
		// draws rings at 10, 26, 42, 58 and 74.
		for (int ry = 10; ry < winHeight - 10; ry += ringSpacing) {
			// Hole: faint ink blot
			ColorBlock hole = new ColorBlock(4, 5, 0xFFE0E0E0);
			hole.x = 5; hole.y = ry;
			bgGroup.add(hole);
			// Ring: double-stroke ink outline
			ColorBlock ring1 = new ColorBlock(7, 1, 0xFF9E9E9E);
			ring1.x = 2; ring1.y = ry + 1;
			bgGroup.add(ring1);
			// The light segments overdraw the middle of each dark stroke, splitting it into two
			// ends.
			ColorBlock ringRight1 = new ColorBlock(2, 1, 0xFFF5F5F5);
			ringRight1.x = 4; ringRight1.y = ry + 1;
			bgGroup.add(ringRight1);
			ColorBlock ring2 = new ColorBlock(7, 1, 0xFF9E9E9E);
			ring2.x = 2; ring2.y = ry + 3;
			bgGroup.add(ring2);
			ColorBlock ringRight2 = new ColorBlock(2, 1, 0xFFF5F5F5);
			ringRight2.x = 4; ringRight2.y = ry + 3;
			bgGroup.add(ringRight2);
		}

		// Top: washi masking tape
		ColorBlock washiTape = new ColorBlock(28, 4, 0xFFE8F5E9);
		washiTape.x = winWidth - 40; washiTape.y = 0;
		bgGroup.add(washiTape);
		ColorBlock washiTapeEdge = new ColorBlock(28, 1, 0xFFC8E6C9);
		washiTapeEdge.x = winWidth - 40; washiTapeEdge.y = 4;
		bgGroup.add(washiTapeEdge);
	}

	// ═══ Hand-drawn box — pencil checkbox on notebook ═══
	private void drawHandmadeBox(Group parent, int bx, int by, int state, int k) {
		int penColor = 0xFF212121;   // dark pen for the next box to sign
		int pencilColor = 0xFFBDBDBD; // light pencil for empty
		if (state == 0) {
			// signed: gray outline with a check mark
			ColorBlock top = new ColorBlock(6, 1, 0xFF9E9E9E);
			top.x = bx; top.y = by; parent.add(top);
			ColorBlock btm = new ColorBlock(6, 1, 0xFF9E9E9E);
			btm.x = bx; btm.y = by + 5; parent.add(btm);
			ColorBlock lft = new ColorBlock(1, 5, 0xFF9E9E9E);
			lft.x = bx; lft.y = by; parent.add(lft);
			ColorBlock rgt = new ColorBlock(1, 5, 0xFF9E9E9E);
			rgt.x = bx + 5; rgt.y = by; parent.add(rgt);
			// Draw a ✓ with text
			RenderedTextBlock checkTxt = renderPactText(7);
			checkTxt.hardlight(0xFF111111);
			checkTxt.text("√");
			checkTxt.setPos(bx + (5 - checkTxt.width()) / 2f + 1.5f, by + (5 - checkTxt.height()) / 2f + 0.5f);
			parent.add(checkTxt);
		} else if (state == 1) {
			// □ next sign — ink outline with slight wobble
			int overX = (k % 2 == 0) ? 1 : 0;
			int overY = (k % 3 == 0) ? 1 : 0;
			ColorBlock top = new ColorBlock(5 + overX, 1, penColor);
			top.x = bx; top.y = by; parent.add(top);
			ColorBlock btm = new ColorBlock(5, 1, penColor);
			btm.x = bx + (1 - overX); btm.y = by + 5; parent.add(btm);
			ColorBlock lft = new ColorBlock(1, 5, penColor);
			lft.x = bx; lft.y = by + overY; parent.add(lft);
			ColorBlock rgt = new ColorBlock(1, 5 + overY, penColor);
			rgt.x = bx + 5; rgt.y = by; parent.add(rgt);
		} else {
			// · · · empty — just corner dots
			ColorBlock p1 = new ColorBlock(2, 1, pencilColor);
			p1.x = bx; p1.y = by; parent.add(p1);
			ColorBlock p2 = new ColorBlock(2, 1, pencilColor);
			p2.x = bx + 4; p2.y = by; parent.add(p2);
			ColorBlock p3 = new ColorBlock(2, 1, pencilColor);
			p3.x = bx; p3.y = by + 5; parent.add(p3);
			ColorBlock p4 = new ColorBlock(2, 1, pencilColor);
			p4.x = bx + 4; p4.y = by + 5; parent.add(p4);
			ColorBlock p5 = new ColorBlock(1, 2, pencilColor);
			p5.x = bx; p5.y = by + 2; parent.add(p5);
			ColorBlock p6 = new ColorBlock(1, 2, pencilColor);
			p6.x = bx + 5; p6.y = by + 2; parent.add(p6);
		}
	}

	/**
	 * Returns a borderless text block at the given size. A custom font is attached when the
	 * setting allows it; otherwise the override is null.
	 */
	public static RenderedTextBlock renderPactText(int size) {
		RenderedTextBlock block = PixelScene.renderTextBlock(size);
		block.noBorder = true;
		block.customFontOverride = getCustomFont(size);
		return block;
	}

	private static BitmapFont getCustomFont(int size) {
		// With the setting off, the method returns null, which leaves the default font in use.
		if (!SPDSettings.customFontDanmakuPact()) {
			return null;
		}
		// The font is requested at size times the default zoom, so size 6 at zoom 3 asks for 18.
		int scaledSize = size * PixelScene.defaultZoom;
		return Game.platform.getCustomFont("fonts/blue_butterfly_handwriting.ttf", scaledSize, true, false);
	}
}
