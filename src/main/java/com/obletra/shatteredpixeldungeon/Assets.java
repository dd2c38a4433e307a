/*
 * Holds the resource paths the game loads, grouped by kind in nested static classes: interface
 * sheets, terrain, effects, the font sheet and sounds. Callers read the constants directly, as
 * Chrome.get does with Interfaces.CHROME. Most sounds are single paths. The sound arrays are built
 * while Sounds is being initialized, each by a call to variants, and each holds three numbered
 * takes of one sound.
 */
package com.obletra.shatteredpixeldungeon;

/**
 * Names of the art and sound files. The files themselves are absent: textures load as blank
 * placeholders and sounds are silent.
 */
public class Assets {

	/**
	 * Sheets under interfaces/. Chrome.get cuts its toast, button, tag, tab and blank frames from
	 * CHROME, but takes the window frame from the current UI theme's sheet instead.
	 */
	public static class Interfaces {
		public static final String CHROME    = "interfaces/chrome.png";
		public static final String ICONS     = "interfaces/icons.png";
		public static final String BADGES    = "interfaces/badges.png";
		public static final String SHADOW    = "interfaces/shadow.png";
	}

	public static class Environment {
		public static final String TERRAIN_FEATURES = "environment/terrain_features.png";
	}

	/**
	 * Sheets and images under effects/. Each constant is a plain path string, and what is cut from
	 * each sheet is decided by the code that loads it.
	 */
	public static class Effects {
		public static final String EFFECTS   = "effects/effects.png";
		public static final String SPECKS    = "effects/specks.png";
		public static final String TEXT_ICONS= "effects/text_icons.png";
		public static final String RIPPLE    = "effects/ripple.png";
	}

	/**
	 * The single glyph sheet for the pixel font, kept under fonts/.
	 */
	public static class Fonts {
		public static final String PIXELFONT_SHEET = "fonts/pixel_font.png";
	}

	/**
	 * Each String constant is one mp3 path under sounds/, while each String[] constant lists
	 * several takes of one sound under sounds/fpd/.
	 */
	public static class Sounds {
		public static final String CLICK = "sounds/click.mp3";
		public static final String HIT_STRONG = "sounds/hit_strong.mp3";
		public static final String HIT_SLASH = "sounds/hit_slash.mp3";
		public static final String HIT_MAGIC = "sounds/hit_magic.mp3";
		public static final String BLAST = "sounds/blast.mp3";
		public static final String GOLD = "sounds/gold.mp3";
		public static final String BURNING = "sounds/burning.mp3";
		public static final String SHATTER = "sounds/shatter.mp3";
		public static final String CHARGEUP = "sounds/chargeup.mp3";
		public static final String CHALLENGE = "sounds/challenge.mp3";
		public static final String ZAP = "sounds/zap.mp3";
		public static final String WATER = "sounds/water.mp3";
		public static final String TELEPORT = "sounds/teleport.mp3";
		public static final String SECRET = "sounds/secret.mp3";
		public static final String PUFF = "sounds/puff.mp3";
		public static final String MELD = "sounds/meld.mp3";
		public static final String LEVELUP = "sounds/levelup.mp3";
		public static final String ITEM = "sounds/item.mp3";
		public static final String HIT_STAB = "sounds/hit_stab.mp3";
		public static final String HIT_CRUSH = "sounds/hit_crush.mp3";
		public static final String HIT = "sounds/hit.mp3";
		public static final String DRINK = "sounds/drink.mp3";
		public static final String CURSED = "sounds/cursed.mp3";
		public static final String CHAINS = "sounds/chains.mp3";
		public static final String BONES = "sounds/bones.mp3";
		public static final String BEACON = "sounds/beacon.mp3";
		public static final String DESCEND = "sounds/descend.mp3";
		public static final String BOSS = "sounds/boss.mp3";

		/**
		 * Each array comes from its own variants call while the class is initialized, so no two
		 * fields share an array. For example, variants("dmk_orbs") yields
		 * "sounds/fpd/dmk_orbs_1.mp3", "sounds/fpd/dmk_orbs_2.mp3" and
		 * "sounds/fpd/dmk_orbs_3.mp3".
		 */
		public static final String[] FPD_FM_FLUFF_PUFFS = variants("fm_fluff_puffs");
		public static final String[] FPD_EIV_VECTOR_INVERTS = variants("eiv_vector_inverts");
		public static final String[] FPD_CT_PEN_STROKES = variants("ct_pen_strokes");
		public static final String[] FPD_CT_PAPER_BLADES = variants("ct_paper_blades");
		public static final String[] FPD_CT_INK_PAPER_CROSSES = variants("ct_ink_paper_crosses");
		public static final String[] FPD_YHQ_TENTACLE_SEALS = variants("yhq_tentacle_seals");
		public static final String[] FPD_FM_SPORE_CLOUDS = variants("fm_spore_clouds");
		public static final String[] FPD_EIV_WATCH_HITS = variants("eiv_watch_hits");
		public static final String[] FPD_DMK_VOLLEYS = variants("dmk_volleys");
		public static final String[] FPD_CT_SKY_NIB_PLUNGES = variants("ct_sky_nib_plunges");
		public static final String[] FPD_CT_PEN_CRESCENTS = variants("ct_pen_crescents");
		public static final String[] FPD_ANA_COIL_TIGHTENS = variants("ana_coil_tightens");
		public static final String[] FPD_YHQ_VINE_WHIPS = variants("yhq_vine_whips");
		public static final String[] FPD_YHQ_FLESH_WALLS = variants("yhq_flesh_walls");
		public static final String[] FPD_EIV_MIRROR_REFLECTS = variants("eiv_mirror_reflects");
		public static final String[] FPD_DMK_WHIRLS = variants("dmk_whirls");
		public static final String[] FPD_DMK_ORBS = variants("dmk_orbs");
		public static final String[] FPD_DMK_BLOOMS = variants("dmk_blooms");
		public static final String[] FPD_DMK_BLADES = variants("dmk_blades");
		public static final String[] FPD_CT_WET_INK_STEPS = variants("ct_wet_ink_steps");
		public static final String[] FPD_CT_PULLEY_CHAIN_SWAPS = variants("ct_pulley_chain_swaps");
		public static final String[] FPD_CT_PAPER_TIDES = variants("ct_paper_tides");
		public static final String[] FPD_CT_DRIFT_PAPER_SLIDES = variants("ct_drift_paper_slides");
		public static final String[] FPD_CT_BOOK_CLAPS = variants("ct_book_claps");
		public static final String[] FPD_ANA_THRASH_MUDS = variants("ana_thrash_muds");
		public static final String[] FPD_ANA_TAIL_SWEEPS = variants("ana_tail_sweeps");
		public static final String[] FPD_ANA_SCALE_BREAKS = variants("ana_scale_breaks");
		public static final String[] FPD_ANA_ROLL_CRUSHES = variants("ana_roll_crushes");

		/** Three takes of one sound, "sounds/fpd/NAME_1.mp3" to "_3". */
		private static String[] variants(String name) {
			// The array length alone sets how many takes every variant array has, so changing 3
			// here changes all of them at once.
			String[] files = new String[3];
			for (int i = 0; i < files.length; i++) {
				// The i + 1 makes the suffixes run from _1 to _3 rather than from _0 to _2: i = 0
				// gives "_1" and i = 2 gives "_3".
				files[i] = "sounds/fpd/" + name + "_" + (i + 1) + ".mp3";
			}
			return files;
		}
	}
}
