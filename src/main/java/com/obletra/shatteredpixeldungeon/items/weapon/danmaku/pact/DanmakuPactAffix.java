package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuText;

import java.util.Locale;

/**
 * The clauses a danmaku pact can be signed with. Each clause has tiers up to maxTier; signing the
 * next tier costs maximum HP (growing with the tier) and, for some clauses, maximum focus.
 */
public enum DanmakuPactAffix {

	//aiming
	AIM_FINE_COMPASS(Category.AIM, 1, 3, 0),
	AIM_FAST_CALIBRATION(Category.AIM, 3, 2, 0),
	AIM_READY_FIRE(Category.AIM, 1, 3, 1),

	//damage
	DMG_RANGE_CORRECTION(Category.DMG, 1, 4, 0),
	DMG_BRUTE_FORCE(Category.DMG, 3, 3, 0),
	DMG_POINT_BLANK(Category.DMG, 3, 3, 0),
	DMG_SNIPER(Category.DMG, 3, 3, 0),
	DMG_EXECUTE(Category.DMG, 3, 3, 0),
	DMG_AMBUSH(Category.DMG, 3, 3, 0),
	DMG_POTENTIAL_RESONANCE(Category.DMG, 3, 4, 0),

	//defence
	DEF_EMERGENCY_BARRIER(Category.DEF, 3, 2, 0),
	DEF_BARRAGE_FIELD(Category.DEF, 3, 3, 0),
	DEF_GRAZE_ADRENALINE(Category.DEF, 3, 2, 0),
	DEF_GRAZE_MOMENTUM(Category.DEF, 3, 3, 0),
	DEF_NIMBLE_STEP(Category.DEF, 3, 3, 0),

	//focus
	FOC_RESTORE_PROB(Category.FOC, 3, 2, 0),
	FOC_OVERFLOW_SHIELD(Category.FOC, 3, 2, 0),
	FOC_ARCANE_OVERFLOW(Category.FOC, 3, 3, 0),
	FOC_CALM_MIND(Category.FOC, 3, 3, 1),
	FOC_LAST_STAND(Category.FOC, 3, 4, 1),

	//elements
	ELEM_ATTUNEMENT(Category.ELEM, 3, 3, 0),
	ELEM_MANA_DRAIN(Category.ELEM, 3, 3, 0),
	ELEM_SURGE(Category.ELEM, 3, 4, 0),

	//pursuit shots
	PURSUIT_MELEE(Category.PURSUIT, 3, 3, 0),
	PURSUIT_MISSILE(Category.PURSUIT, 3, 3, 0),
	PURSUIT_WAND(Category.PURSUIT, 3, 3, 0),
	PURSUIT_DEBUFF(Category.PURSUIT, 3, 3, 0),
	PURSUIT_COMBO(Category.PURSUIT, 3, 4, 0),

	//rounds
	ROUND_LIGHT_FRAME(Category.ROUND, 3, 3, 0),
	ROUND_OVERLOAD(Category.ROUND, 3, 4, 1),
	ROUND_RHYTHM(Category.ROUND, 3, 3, 0),

	//while levitating
	BUFF_LEVITATION_SPEED(Category.BUFF, 3, 2, 0),
	BUFF_LEVITATION_FIRERATE(Category.BUFF, 3, 3, 0),
	BUFF_LEVITATION_DMG(Category.BUFF, 3, 3, 0);

	/** The group a clause belongs to, with the colour its cards are shown in. */
	public enum Category {
		AIM(0x66CCFF),
		DMG(0xFF6644),
		DEF(0x66FF66),
		FOC(0xCC88FF),
		ELEM(0xFFCC44),
		PURSUIT(0xFF88CC),
		ROUND(0xFFFFFF),
		BUFF(0x88FFFF);

		public final int color;

		Category(int color) {
			this.color = color;
		}

		public String title() {
			return DanmakuText.get("cat_" + name().toLowerCase(Locale.ENGLISH));
		}
	}

	public final Category category;
	public final int maxTier;

	//max HP given up for the first tier; each further tier costs as much again
	private final int baseHpCost;
	//max focus given up for each tier
	private final int focusCost;

	DanmakuPactAffix(Category category, int maxTier, int baseHpCost, int focusCost) {
		this.category = category;
		this.maxTier = maxTier;
		this.baseHpCost = baseHpCost;
		this.focusCost = focusCost;
	}

	public String title() {
		return DanmakuText.get("affix_" + name().toLowerCase(Locale.ENGLISH));
	}

	//what the clause does at the given tier
	public String getEffectDescription(int tier) {
		return DanmakuText.get("affix_" + name().toLowerCase(Locale.ENGLISH) + "_effect", tier);
	}

	//cost of signing the tier after curTier
	public int getHpCost(int curTier) {
		return baseHpCost * (curTier + 1);
	}

	public int getFocusCost(int curTier) {
		return focusCost;
	}

	//everything given up to reach the given tier
	public int getTotalHpCost(int tier) {
		int total = 0;
		for (int t = 0; t < tier; t++) {
			total += getHpCost(t);
		}
		return total;
	}

	public int getTotalFocusCost(int tier) {
		int total = 0;
		for (int t = 0; t < tier; t++) {
			total += getFocusCost(t);
		}
		return total;
	}
}
