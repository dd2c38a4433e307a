/*
 * Provides a test-mode item that lets the player pick any buff from a fixed four-category table
 * and apply it, with a chosen duration and strength, to the hero or to a character on a chosen
 * cell. It can also clear buffs and add or clear extra HP. The selection state (category, index,
 * strength, duration) lives on the item: item actions and the inner picker window both read and
 * write these same fields, and the bundle methods persist them. Both the action path and the
 * window go through getSelectedBuffClass and the static applyBuff. applyBuff attaches the buff,
 * then writes strength and duration into known setters and public fields.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.BlobImmunity;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Charm;
import com.obletra.shatteredpixeldungeon.actors.buffs.Combo;
import com.obletra.shatteredpixeldungeon.actors.buffs.Corruption;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Daze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Degrade;
import com.obletra.shatteredpixeldungeon.actors.buffs.Doom;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Drowsy;
import com.obletra.shatteredpixeldungeon.actors.buffs.EnhancedRings;
import com.obletra.shatteredpixeldungeon.actors.buffs.FireImbue;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Foresight;
import com.obletra.shatteredpixeldungeon.actors.buffs.FrostImbue;
import com.obletra.shatteredpixeldungeon.actors.buffs.Fury;
import com.obletra.shatteredpixeldungeon.actors.buffs.GreaterHaste;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.buffs.Healing;
import com.obletra.shatteredpixeldungeon.actors.buffs.HeroDisguise;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hex;
import com.obletra.shatteredpixeldungeon.actors.buffs.HoldFast;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invulnerability;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.buffs.LifeLink;
import com.obletra.shatteredpixeldungeon.actors.buffs.Light;
import com.obletra.shatteredpixeldungeon.actors.buffs.LockedFloor;
import com.obletra.shatteredpixeldungeon.actors.buffs.LostInventory;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicalSight;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicalSleep;
import com.obletra.shatteredpixeldungeon.actors.buffs.MindVision;
import com.obletra.shatteredpixeldungeon.actors.buffs.Momentum;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.PhysicalEmpower;
import com.obletra.shatteredpixeldungeon.actors.buffs.PinCushion;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.buffs.Preparation;
import com.obletra.shatteredpixeldungeon.actors.buffs.PrismaticGuard;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.actors.buffs.RevealedArea;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.buffs.ScrollEmpower;
import com.obletra.shatteredpixeldungeon.actors.buffs.Shadows;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.SnipersMark;
import com.obletra.shatteredpixeldungeon.actors.buffs.SoulMark;
import com.obletra.shatteredpixeldungeon.actors.buffs.Stamina;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.buffs.ToxicImbue;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vulnerable;
import com.obletra.shatteredpixeldungeon.actors.buffs.WandEmpower;
import com.obletra.shatteredpixeldungeon.actors.buffs.WarmBelly;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.actors.buffs.WellFed;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BindBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DisplacementImmunity;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FlightBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FrostBarrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.IceResistBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.LunarVision;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Madness;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.MovementPenalty;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Parasite;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.RebirthBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ResistBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.SpiritForm;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StarShelter;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StrengthBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StrengthDown;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ThreadEntangle;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.TimeEntangle;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.HighEnergyAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndInfoBuff;
import com.obletra.shatteredpixeldungeon.windows.WndTextInput;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Selection state sits on the item instance, so it survives closing and reopening the picker and
 * is saved with the item.
 */
public class TestBuff extends TestItem {
	/* ========== 实例字段：UI 选择状态 ========== */
	private int category;
    /**
     * Index into BUFFS[category]. Switching tabs resets it to 0, and getSelectedBuffClass also
     * resets it to 0 when it is out of range for the row.
     */
    private int buffIndex;        // 当前选中索引
	/**
	 * The window keeps this in 1..999, while restore only lifts 0 or less to 1. It feeds the
	 * intensity, stacks and layers writes in applyBuff and the extra HP amount.
	 */
	private int testBuffStrength; // 设定的强度值
    /**
     * The window allows 1..999, and restore keeps it within that range. A saved 120 comes back as 120.
     */
    private int testBuffDuration; // 设定的持续时间

	/**
	 * Making "set" the default action means using the item opens the picker. The defaults select
	 * the first buff of the first row (Haste) at strength 1.
	 */
	public TestBuff(){
		image = ItemSpriteSheet.ELIXIR_HOLDER;
		defaultAction = "set";
        // 初始化默认参数
        category = 0;
        buffIndex = 0;
		testBuffStrength = 1;
        testBuffDuration = 10; // 默认给个 10 回合，方便测试
	}

	/* ========= 选择器数据 ========= */
	private static final Class<? extends Buff>[][] BUFFS = new Class[][]{
			// Buff 正面状态: 32种
			{
					Haste.class,
					Healing.class,
					HeroDisguise.class,
					HoldFast.class,
					Invisibility.class,
					Invulnerability.class,
					Levitation.class,
					Light.class,
					MindVision.class,
					Momentum.class,
					PhysicalEmpower.class,
					Preparation.class,
					PrismaticGuard.class,
					Recharging.class,
					ScrollEmpower.class,
					Shadows.class,
					Stamina.class,
					WandEmpower.class,
					WellFed.class,
					Aiming.class,
					ResistBuff.class,
					StarShelter.class,
					FlightBuff.class,
					SpiritForm.class,
					RebirthBuff.class,
					FrostBarrier.class,
					StrengthBuff.class,
					Madness.class,
					WarmBelly.class,
					DisplacementImmunity.class,
					LunarVision.class,
					IceResistBuff.class
			},

			// Debuff负面状态: 30种
			{
					Blindness.class,
					Charm.class,
					Combo.class,
					Corruption.class,
					Cripple.class,
					Daze.class,
					Degrade.class,
					Doom.class,
					Dread.class,
					Drowsy.class,
					Hex.class,
					Hunger.class,
					Ooze.class,
					Paralysis.class,
					PinCushion.class,
					Poison.class,
					Roots.class,
					Slow.class,
					SnipersMark.class,
					SoulMark.class,
					Terror.class,
					Vertigo.class,
					Vulnerable.class,
					Weakness.class,
					Parasite.class,
					BindBuff.class,
					BloomBleed.class,
					ThreadEntangle.class,
					MovementPenalty.class,
					StrengthDown.class
			},
			// 环境Buff: 16种
			{
					BlobImmunity.class,
					EnhancedRings.class,
					FireImbue.class,
					Foresight.class,
					FrostImbue.class,
					Fury.class,
					GreaterHaste.class,
					LifeLink.class,
					LockedFloor.class,
					LostInventory.class,
					MagicalSight.class,
					MagicalSleep.class,
					MagicImmune.class,
					RevealedArea.class,
					ToxicImbue.class,
					TimeEntangle.class
			},
			// 元素Buff: 8种
			{
					Burning.class,
					Chill.class,
					Corrosion.class,
					DarkAdhesion.class,
					DisintegrateAdhesion.class,
					ElectricalAdhesion.class,
					HighEnergyAdhesion.class,
					LightAdhesion.class,
			},
	};

	/* ===== 显示文字 (国际化) ===== */
	@Override
	public String name() { return Messages.get(this, "name"); }

	@Override
	public String desc() { return Messages.get(this, "desc"); }

	@Override
	public ArrayList<String> actions(Hero hero) {
		// Appends six actions after the inherited ones. Each string must match a branch in
		// actionName and in execute.
		ArrayList<String> actions = super.actions(hero);
		actions.add("set");           // Set Custom Buff
		actions.add("apply_hero");    // Apply to Hero
		actions.add("apply");         // Apply to Selected
		actions.add("clear_hero");    // Clear All Buff State
		actions.add("add_extrahp");   // Add ExtraHP Cushion
		actions.add("clear_extrahp"); // Clear ExtraHP Cushion
		return actions;
	}

	@Override
	public String actionName(String action, Hero hero) {
		// Any action not listed here falls through to the superclass label.
		if ("set".equals(action)) return Messages.get(this, "ac_set");
		if ("apply_hero".equals(action)) return Messages.get(this, "ac_apply_hero");
		if ("apply".equals(action)) return Messages.get(this, "ac_apply");
		if ("clear_hero".equals(action)) return Messages.get(this, "ac_clear_hero");
		if ("add_extrahp".equals(action)) return Messages.get(this, "ac_add_extrahp");
		if ("clear_extrahp".equals(action)) return Messages.get(this, "ac_clear_extrahp");
		return super.actionName(action, hero);
	}

	@Override
	public void execute(Hero hero, String action) {
		// The superclass runs first for every action; one branch below then handles this item's
		// own strings.
		super.execute(hero, action);

		// Only opens the window; no turn is spent here.
		if ("set".equals(action)) {
			// 打开设置窗口
			GameScene.show(new WndSetBuff());

		} else if ("apply_hero".equals(action)) {
			// 快捷对自己生效
			Class<? extends Buff> cls = getSelectedBuffClass();
			// Uses the current selection and settings. The message is logged only when a buff came
			// back and is attached (target not null), and the hero's turn ends either way.
			Buff b = applyBuff(hero, cls, testBuffDuration, testBuffStrength);
			if (b != null && b.target != null) {
				GLog.i(Messages.get(this, "msg_applied_self", b.name()));
			}
			hero.next();

		} else if ("apply".equals(action)) {
			// 选择目标
			GameScene.selectCell(new CellSelector.Listener() {
				@Override
				public void onSelect(Integer cell) {
					// A null cell means the selection was cancelled, so nothing is applied.
					if (cell != null) {
						// Only a character standing on the cell can be targeted; an empty cell
						// logs a warning instead.
						Char ch = Actor.findChar(cell);
						if (ch != null) {
							// The selection is read when the cell is picked, not when the selector
							// was opened.
							Class<? extends Buff> cls = getSelectedBuffClass();
							Buff b = applyBuff(ch, cls, testBuffDuration, testBuffStrength);
							if (b != null && b.target != null) {
								GLog.i(Messages.get(TestBuff.class, "msg_applied_target", b.name()));
							}
						} else {
							GLog.w(Messages.get(TestBuff.class, "err_invalid_target"));
						}
					}
					// Runs for a chosen cell, an empty cell and a cancelled selection alike, so
					// the action always ends.
					curUser.next();
				}
				@Override
				public String prompt() { return Messages.get(TestBuff.class, "prompt_target"); }
			});

		} else if ("clear_hero".equals(action)) {
			// 清除英雄身上的所有Buff
			int count = 0;
			// Detaches from a copy, so the loop never walks the collection that detach changes.
			// Every buff counts, so three buffs log 3.
			for (Buff b : new ArrayList<>(hero.buffs())) {
				b.detach();
				count++;
			}
			GLog.w(Messages.get(this, "msg_cleared_all_buff", count));
			hero.next();

		} else if ("add_extrahp".equals(action)) {
			// 快捷添加ExtraHP
			int toAdd = testBuffStrength > 0 ? testBuffStrength : 20;
			// With strength at its usual floor of 1, the fallback of 20 is not reached. Strength 5
			// adds 5, and the log shows 5 plus the new total.
			hero.addExtraHP(toAdd);
			GLog.p(Messages.get(this, "msg_added_extrahp", toAdd, hero.extraHP()));
			hero.next();
		} else if ("clear_extrahp".equals(action)) {
			// 清除ExtraHP
			int lost = hero.reduceExtraHP(hero.extraHP());
			// Reduces by the full current amount and logs whatever the call reports as removed.
			GLog.w(Messages.get(this, "msg_cleared_extrahp", lost));
			hero.next();
		}
	}

	/**
	 * BUFFS has four rows of 32, 30, 16 and 8 classes, matching the window's four tabs. A category
	 * outside 0..3 becomes 0, then an index outside that row becomes 0, and both are written back.
	 * For example, category 3 with buffIndex 20 yields Burning and leaves buffIndex at 0.
	 */
	private Class<? extends Buff> getSelectedBuffClass() {
		if (category < 0 || category >= BUFFS.length) category = 0;
		if (buffIndex < 0 || buffIndex >= BUFFS[category].length) buffIndex = 0;
		return BUFFS[category][buffIndex];
	}

	/**
	 * 应用方法：
	 * 带 duration 与 strength 参数
	 */
	public static Buff applyBuff(Char target, Class<? extends Buff> cls, int duration, int strength) {
		// Returns null for a null target or class, otherwise whatever the attach call returned,
		// which may itself be null. The buff present before attaching is captured first, so the
		// stacking step below can tell a refresh from a new buff.
		if (target == null || cls == null) return null;

		Buff existing = target.buff(cls);
		Buff b;

		// 1. 尝试通过不同方法应用
		if (FlavourBuff.class.isAssignableFrom(cls)) {
			// FlavourBuff subclasses go through prolong with the duration. RebirthBuff uses the
			// plain affect and gets its time from set below. Every other class tries the duration
			// overload first and falls back to the plain one when that returns null.
			b = Buff.prolong(target, cls, duration);
		}
		else if (cls == RebirthBuff.class) {
			b = Buff.affect(target, cls);
		}
		else {
			b = Buff.affect(target, cls, duration);

			if (b == null) {
				b = Buff.affect(target, cls);
			}
		}
		// 2. 对特殊 Buff 进行属性赋值 (使用 duration)
		if (b != null) {
			// --- BLOOM BEGIN ---
			if (b instanceof Burning) { ((Burning) b).reignite(target, duration); }
			// Worked example of the stacking rule: an existing buff with 2 layers and intensity 2,
			// given strength 3, ends at layers 4 and intensity 5; a new one gets 3 and 3.
			if (b instanceof DamageInterceptorBuff) {
				// 如果是新施加的，直接赋值；如果是刷新的，叠加
				if (existing != null) {
					((DamageInterceptorBuff)b).layers += strength - 1;
					((DamageInterceptorBuff)b).intensity += strength;
				} else {
					((DamageInterceptorBuff)b).layers = strength;
					((DamageInterceptorBuff)b).intensity = strength;
				}
			}
			// Per-class setters route strength into intensity, stacks or shield and duration into
			// each buff's timer. FrostBarrier uses a 20 shield only when strength is 0 or less.
			if (b instanceof BindBuff) {((BindBuff)b).setIntensity(strength); }
			if (b instanceof ThreadEntangle) { ((ThreadEntangle)b).set(strength, duration); } // 直接 Set
			if (b instanceof BloomBleed) { ((BloomBleed)b).stacks = strength; ((BloomBleed)b).duration = duration; }
			if (b instanceof ResistBuff) { ((ResistBuff)b).setStacks(strength); }
			if (b instanceof SpiritForm) { ((SpiritForm)b).setStacks(strength); }
			if (b instanceof RebirthBuff) { ((RebirthBuff)b).set(duration); }
			if (b instanceof FrostBarrier) { ((FrostBarrier)b).setShield(strength > 0 ? strength : 20); }
			if (b instanceof WarmBelly) { ((WarmBelly)b).set(duration); }
			// --- BLOOM END ---
			// --- DYNAMIC FIELD SETTING (Intensity, Stacks, Layers) ---
			try {
				// getField sees only public fields, inherited ones included. A missing or
				// non-public field throws and is ignored. This pass runs after the per-class
				// setters, so any class with a public int intensity, stacks or layers ends with
				// exactly strength. DamageInterceptorBuff keeps its own intensity and layers.
				Field f = cls.getField("intensity");
				if (f.getType() == int.class && !(b instanceof DamageInterceptorBuff)) f.setInt(b, strength);
			} catch (Exception ignored) {}

			try {
				Field f = cls.getField("stacks");
				if (f.getType() == int.class) f.setInt(b, strength);
			} catch (Exception ignored) {}

			try {
				Field f = cls.getField("layers");
				if (f.getType() == int.class && !(b instanceof DamageInterceptorBuff)) f.setInt(b, strength);
			} catch (Exception ignored) {}

			// 注意：如果之前 affect/prolong 已经处理了 duration，这里通常不需要再管
			try {
				// Runs last, so a public float or int duration field ends with exactly the given
				// duration, whatever prolong, affect or the setters left. Fields of other types
				// and missing fields are skipped.
				Field f = cls.getField("duration");
				if (f.getType() == float.class) {
					f.setFloat(b, duration);
				} else if (f.getType() == int.class) {
					f.setInt(b, duration);
				}
			} catch (Exception ignored) {}
		}

		return b;
	}

	/**
	 * Saves the four selection fields under fixed keys that restoreFromBundle reads back.
	 */
	@Override
	public void storeInBundle(Bundle b) {
		super.storeInBundle(b);
		b.put("category", category);
		b.put("buffIndex", buffIndex);
		b.put("testBuffStrength", testBuffStrength);
		b.put("testBuffDuration", testBuffDuration);
	}

	@Override
	public void restoreFromBundle(Bundle b) {
		super.restoreFromBundle(b);
		category = b.getInt("category");
		buffIndex = b.getInt("buffIndex");
		testBuffStrength = b.getInt("testBuffStrength");
		// Strength is only floored: 0 or a negative value becomes 1, and a saved 500 stays 500.
		if (testBuffStrength <= 0) testBuffStrength = 1;
		testBuffDuration = b.getInt("testBuffDuration");
		// Zero or a negative value falls back to 10, the constructor default.
		if (testBuffDuration <= 0) testBuffDuration = 10;
		if (testBuffDuration > 999) testBuffDuration = 999;
	}

	/* ===================================================================== */
	/* ==================== UI: Set (Big Picker Window) ==================== */
	/* ===================================================================== */

	private class WndSetBuff extends Window {

		/**
		 * Window width is 120 px. Icons are 16 px squares with 2 px gaps, at most R_LIMIT (6) per
		 * row.
		 */
		private static final int WIDTH = 120;
		private static final int BTN_SIZE = 16;
		private static final int GAP = 2;
		private static final int R_LIMIT = 6;

		/**
		 * Row count of the current grid. rebuildIconGrid sets it and doLayout reads it to place
		 * everything below the icons, so the grid must be built before layout runs.
		 */
		private int t_row;

		/**
		 * Four tabs, one per BUFFS row, indexed by category.
		 */
		private RedButton[] tabButtons = new RedButton[4];
		private ColorBlock selectionHighlight;
		/**
		 * Holds the current icon buttons so rebuildIconGrid can destroy them and
		 * updateSelectionHighlight can find one by buffIndex.
		 */
		private final ArrayList<IconButton> iconButtonsList = new ArrayList<>();

		private RenderedTextBlock t_name;
		private RenderedTextBlock t_desc;
		private RedButton b_detail;

		// Controls: Duration
		private RenderedTextBlock l_duration;
		private RedButton b_durDec, b_durVal, b_durInc;
		private RedButton b_durP1, b_durP2, b_durP3, b_durP4; // 5, 10, 20, 50

		// Controls: Strength
		private RenderedTextBlock l_strength;
		private RedButton b_strDec, b_strVal, b_strInc;
		private RedButton b_strP1, b_strP2, b_strP3, b_strP4;

		private RedButton b_applyHero, b_applyTarget;
		private RedButton b_clearCurrent, b_clearAll;

		private RedButton b_hub;

		/**
		 * Creates every widget first and positions them last. The closing calls sync tab colours
		 * and stepper texts, and updateText ends in doLayout, which places everything and sizes
		 * the window.
		 */
		public WndSetBuff() {
			// Four tabs share the width minus three 2 px gaps: (120 - 6) / 4 = 28.5 px each, so
			// tab i starts at i * 30.5.
			final float tabW = (WIDTH - GAP * 3) / 4f;

			for (int i = 0; i < 4; i++) {
				final int cat = i;
				tabButtons[i] = new RedButton(Messages.get(TestBuff.class, "tab_" + i), 6) {
					@Override protected void onClick() {
						// Clicking the active tab does nothing. A new tab resets buffIndex to 0 so
						// it is valid for the new row, then restyles, rebuilds the grid and
						// refreshes text and layout.
						if (category != cat) {
							category = cat;
							buffIndex = 0;
							Sample.INSTANCE.play("sounds/click.mp3");
							refreshTabStyles();
							rebuildIconGrid();
							updateText();
						}
					}
				};
				tabButtons[i].setRect(i * (tabW + GAP), 2, tabW, 13);
				add(tabButtons[i]);
			}

			// Added before the icon buttons, so they are drawn over it and only its 1 px rim
			// shows. updateSelectionHighlight moves and resizes it.
			selectionHighlight = new ColorBlock(18, 18, 0xFFFFCC00);
			add(selectionHighlight);

			rebuildIconGrid();

			t_name = PixelScene.renderTextBlock("", 7);
			t_name.maxWidth(WIDTH - 28);
			t_name.hardlight(TITLE_COLOR);
			add(t_name);

			// Shows info for a fresh, unattached instance of the selected class, not for the buff
			// currently on the hero.
			b_detail = new RedButton(Messages.get(TestBuff.class, "btn_detail"), 6) {
				@Override protected void onClick() {
					Buff temp = getSelectedBuffInstance();
					if (temp != null) GameScene.show(new WndInfoBuff(temp));
				}
			};
			add(b_detail);

			t_desc = PixelScene.renderTextBlock("", 5);
			t_desc.maxWidth(WIDTH - 4);
			add(t_desc);

			l_duration = PixelScene.renderTextBlock(Messages.get(TestBuff.class, "lbl_dur"), 6);
			add(l_duration);

			// Steppers clamp to 1..999, then refresh the value text and preset colours.
			b_durDec = new RedButton("-", 6) { @Override protected void onClick() { testBuffDuration = Math.max(1, testBuffDuration - 1); updateSteppers(); } };
			add(b_durDec);
			b_durVal = new RedButton(String.valueOf(testBuffDuration), 6) {
				@Override protected void onClick() {
					GameScene.show(new WndTextInput(Messages.get(TestBuff.class, "dlg_dur_title"),
					                                Messages.get(TestBuff.class, "dlg_dur_body"),
					                                String.valueOf(testBuffDuration), 4, false,
					                                Messages.get(TestBuff.class, "btn_ok"),
					                                Messages.get(TestBuff.class, "btn_cancel")) {
						@Override public void onSelect(boolean positive, String text) {
							// Cancel or blank input leaves the value unchanged, and non-numeric
							// text is caught and ignored. Numbers are clamped, so 0 gives 1 and
							// 5000 gives 999.
							if (positive && text != null && !text.trim().isEmpty()) {
								try {
									testBuffDuration = Math.max(1, Math.min(999, Integer.parseInt(text.trim())));
									updateSteppers();
								} catch (Exception ignored) {}
							}
							// The superclass handler runs for both buttons, whatever the text.
							super.onSelect(positive, text);
						}
					});
				}
			};
			add(b_durVal);
			b_durInc = new RedButton("+", 6) { @Override protected void onClick() { testBuffDuration = Math.min(999, testBuffDuration + 1); updateSteppers(); } };
			add(b_durInc);

			// Presets set the value directly; updateSteppers then highlights the one that matches.
			b_durP1 = new RedButton("5", 6) { @Override protected void onClick() { testBuffDuration = 5; updateSteppers(); } };
			b_durP2 = new RedButton("10", 6) { @Override protected void onClick() { testBuffDuration = 10; updateSteppers(); } };
			b_durP3 = new RedButton("20", 6) { @Override protected void onClick() { testBuffDuration = 20; updateSteppers(); } };
			b_durP4 = new RedButton("50", 6) { @Override protected void onClick() { testBuffDuration = 50; updateSteppers(); } };
			add(b_durP1); add(b_durP2); add(b_durP3); add(b_durP4);

			l_strength = PixelScene.renderTextBlock(Messages.get(TestBuff.class, "lbl_str"), 6);
			add(l_strength);

			b_strDec = new RedButton("-", 6) { @Override protected void onClick() { testBuffStrength = Math.max(1, testBuffStrength - 1); updateSteppers(); } };
			add(b_strDec);
			b_strVal = new RedButton(String.valueOf(testBuffStrength), 6) {
				@Override protected void onClick() {
					GameScene.show(new WndTextInput(Messages.get(TestBuff.class, "dlg_str_title"),
					                                Messages.get(TestBuff.class, "dlg_str_body"),
					                                String.valueOf(testBuffStrength), 4, false,
					                                Messages.get(TestBuff.class, "btn_ok"),
					                                Messages.get(TestBuff.class, "btn_cancel")) {
						@Override public void onSelect(boolean positive, String text) {
							// Same parsing and 1..999 clamp as the duration input.
							if (positive && text != null && !text.trim().isEmpty()) {
								try {
									testBuffStrength = Math.max(1, Math.min(999, Integer.parseInt(text.trim())));
									updateSteppers();
								} catch (Exception ignored) {}
							}
							super.onSelect(positive, text);
						}
					});
				}
			};
			add(b_strVal);
			b_strInc = new RedButton("+", 6) { @Override protected void onClick() { testBuffStrength = Math.min(999, testBuffStrength + 1); updateSteppers(); } };
			add(b_strInc);

			b_strP1 = new RedButton("1", 6) { @Override protected void onClick() { testBuffStrength = 1; updateSteppers(); } };
			b_strP2 = new RedButton("3", 6) { @Override protected void onClick() { testBuffStrength = 3; updateSteppers(); } };
			b_strP3 = new RedButton("5", 6) { @Override protected void onClick() { testBuffStrength = 5; updateSteppers(); } };
			b_strP4 = new RedButton("10", 6) { @Override protected void onClick() { testBuffStrength = 10; updateSteppers(); } };
			add(b_strP1); add(b_strP2); add(b_strP3); add(b_strP4);

			b_applyHero = new RedButton(Messages.get(TestBuff.class, "ac_apply_hero"), 6) {
				@Override protected void onClick() {
					Hero hero = Dungeon.hero;
					if (hero != null) {
						Class<? extends Buff> cls = getSelectedBuffClass();
						// Applies without closing the window and without calling hero.next, unlike
						// the apply_hero action, so several buffs can be added in one sitting.
						Buff b = applyBuff(hero, cls, testBuffDuration, testBuffStrength);
						if (b != null && b.target != null) {
							GLog.i(Messages.get(TestBuff.class, "msg_applied_self_short", b.name()));
							Sample.INSTANCE.play("sounds/click.mp3");
						}
					}
				}
			};
			add(b_applyHero);

			b_applyTarget = new RedButton(Messages.get(TestBuff.class, "btn_apply_target"), 6) {
				@Override protected void onClick() {
					// Hides the window before the cell selector opens; the item's apply branch
					// then handles selection and ends the turn.
					WndSetBuff.this.hide();
					TestBuff.this.execute(Dungeon.hero, "apply");
				}
			};
			add(b_applyTarget);

			b_clearCurrent = new RedButton(Messages.get(TestBuff.class, "btn_clear_cur"), 6) {
				@Override protected void onClick() {
					Hero hero = Dungeon.hero;
					if (hero != null) {
						Class<? extends Buff> cls = getSelectedBuffClass();
						// Looks up only the hero's buff of exactly the selected class. The name is
						// read after detach for the log.
						Buff b = hero.buff(cls);
						if (b != null) {
							b.detach();
							GLog.w(Messages.get(TestBuff.class, "msg_cleared_one", b.name()));
						} else {
							GLog.w(Messages.get(TestBuff.class, "err_no_buff"));
						}
					}
				}
			};
			add(b_clearCurrent);

			b_clearAll = new RedButton(Messages.get(TestBuff.class, "btn_clear_all"), 6) {
				@Override protected void onClick() {
					Hero hero = Dungeon.hero;
					if (hero != null) {
						int count = 0;
						// Same copy-then-detach pass as the clear_hero action, but it does not end
						// the turn.
						for (Buff b : new ArrayList<>(hero.buffs())) {
							b.detach();
							count++;
						}
						GLog.w(Messages.get(TestBuff.class, "msg_cleared_all_state", count));
					}
				}
			};
			add(b_clearAll);

			b_hub = TestUi.returnHubButton(this);
			add(b_hub);

			refreshTabStyles();
			updateSteppers();
			updateText();
		}

		/**
		 * The active tab's text is yellow (0xFFFF44); the others are white.
		 */
		private void refreshTabStyles() {
			for (int i = 0; i < 4; i++) {
				int color = (category == i) ? 0xFFFF44 : 0xFFFFFF;
				tabButtons[i].textColor(color);
			}
		}

		/**
		 * Re-syncs both value buttons with the fields. A preset turns yellow only on an exact
		 * match, so duration 12 lights none.
		 */
		private void updateSteppers() {
			b_durVal.text(String.valueOf(testBuffDuration));
			b_strVal.text(String.valueOf(testBuffStrength));
			b_durP1.textColor(testBuffDuration == 5 ? 0xFFFF44 : 0xFFFFFF);
			b_durP2.textColor(testBuffDuration == 10 ? 0xFFFF44 : 0xFFFFFF);
			b_durP3.textColor(testBuffDuration == 20 ? 0xFFFF44 : 0xFFFFFF);
			b_durP4.textColor(testBuffDuration == 50 ? 0xFFFF44 : 0xFFFFFF);
			b_strP1.textColor(testBuffStrength == 1 ? 0xFFFF44 : 0xFFFFFF);
			b_strP2.textColor(testBuffStrength == 3 ? 0xFFFF44 : 0xFFFFFF);
			b_strP3.textColor(testBuffStrength == 5 ? 0xFFFF44 : 0xFFFFFF);
			b_strP4.textColor(testBuffStrength == 10 ? 0xFFFF44 : 0xFFFFFF);
		}

		/**
		 * Rebuilds the grid for the current category. t_row = (length - 1) / 6 + 1, so 32 buffs
		 * give 6 rows, 30 give 5, 16 give 3 and 8 give 2. If creating an instance or its icon
		 * fails, the button stays blank but clickable.
		 */
		private void rebuildIconGrid() {
			for (IconButton ib : iconButtonsList) ib.destroy();
			iconButtonsList.clear();

			int length = BUFFS[category].length;
			t_row = (length - 1) / R_LIMIT + 1;
			// Tabs end at y 15 (2 + 13), so the icons start at y 18.
			float gridTop = tabButtons[0].bottom() + GAP + 1;

			for (int i = 0; i < length; i++) {
				final int index = i;
				IconButton btn = new IconButton() {
					// Selecting an icon only moves the highlight and updates the text; the grid is
					// not rebuilt.
					@Override protected void onClick() {
						buffIndex = index;
						updateSelectionHighlight();
						updateText();
						super.onClick();
					}
				};

				Buff temp = null;
				try {
					temp = Reflection.newInstance(BUFFS[category][i]);
					// The instance is never attached. Its target is set only so icon and text code
					// that reads it has a character.
					if (temp != null && temp.target == null) temp.target = Dungeon.hero;
				} catch (Throwable ignored) {}

				if (temp != null) {
					try {
						BuffIcon im = new BuffIcon(temp, true);
						btn.icon(im);
					} catch (Throwable ignored) {}
				}

				int row = i / R_LIMIT;
				int col = i % R_LIMIT;
				// A partial last row holds length % 6 icons and is centred. For 32 buffs it has 2,
				// so rowLeft = (120 - (2*16 + 2)) / 2 = 43, while full rows start at (120 - 106) /
				// 2 = 7.
				int itemsInThisRow = (row == t_row - 1 && length % R_LIMIT != 0) ? length % R_LIMIT : R_LIMIT;
				float rowLeft = (WIDTH - (itemsInThisRow * BTN_SIZE + (itemsInThisRow - 1) * GAP)) / 2f;

				btn.setRect(rowLeft + col * (BTN_SIZE + GAP), gridTop + row * (BTN_SIZE + GAP), BTN_SIZE, BTN_SIZE);
				add(btn);
				iconButtonsList.add(btn);
			}
			// Called after the new buttons exist, so the highlight lands on the button at the
			// current buffIndex.
			updateSelectionHighlight();
		}

		private void updateSelectionHighlight() {
			// Hidden when buffIndex matches no button. Otherwise it becomes an 18x18 frame one
			// pixel outside the 16x16 button.
			if (buffIndex >= 0 && buffIndex < iconButtonsList.size()) {
				IconButton b = iconButtonsList.get(buffIndex);
				selectionHighlight.visible = true;
				selectionHighlight.x = b.left() - 1;
				selectionHighlight.y = b.top() - 1;
				selectionHighlight.size(b.width() + 2, b.height() + 2);
			} else {
				selectionHighlight.visible = false;
			}
		}

		/**
		 * Returns a new instance on each call, or null for an invalid index or a failed
		 * construction. Callers use it only for display.
		 */
		private Buff getSelectedBuffInstance() {
			if (BUFFS[category].length == 0 || buffIndex < 0 || buffIndex >= BUFFS[category].length) return null;
			Buff temp = null;
			try {
				temp = Reflection.newInstance(BUFFS[category][buffIndex]);
				if (temp != null && temp.target == null) temp.target = Dungeon.hero;
			} catch (Throwable ignored) {}
			return temp;
		}

		private void updateText() {
			// With no valid selection, the texts are blanked and the detail button hidden, but
			// layout still runs.
			if (BUFFS[category].length == 0 || buffIndex < 0 || buffIndex >= BUFFS[category].length) {
				t_name.text("");
				t_desc.text("");
				b_detail.visible = false;
				doLayout();
				return;
			}

			Buff temp = getSelectedBuffInstance();
			String name = null;
			if (temp != null) {
				try { name = temp.name(); } catch (Throwable ignored) {}
			}
			// Falls back to the class's simple name when name() throws, returns null, or is empty.
			if (name == null || name.isEmpty()) name = BUFFS[category][buffIndex].getSimpleName();

			String desc = "";
			if (temp != null) {
				try { desc = temp.desc(); } catch (Throwable ignored) {}
			}

			// The title shows the localized category label in brackets before the name.
			t_name.text("[" + Messages.get(TestBuff.class, "cat_" + category) + "] " + name);
			t_desc.text((desc != null) ? desc : "");
			b_detail.visible = true;
			doLayout();
		}

		private void doLayout() {
			// Must match the grid math in rebuildIconGrid: 18 + t_row * 18 - 2. For example, 6
			// rows end at y 124, so the text block starts just below.
			float gridBottom = (tabButtons[0].bottom() + GAP + 1) + t_row * (BTN_SIZE + GAP) - GAP;
			float y = gridBottom + GAP;
			float curY = y + 1;

			t_name.setPos(2, curY);
			// The detail button sits at x 96. t_name is capped at 92 px from x 2, so it ends by 94
			// and does not overlap it.
			b_detail.setRect(WIDTH - 24, y, 22, 12);

			// Empty text blocks add no height, so the next row moves up instead of leaving a gap.
			curY = t_name.height() > 0 ? t_name.bottom() + 1 : curY;
			t_desc.setPos(2, curY);
			curY = t_desc.height() > 0 ? t_desc.bottom() + 2 : curY + 2;

			curY += 1;

			l_duration.setPos(2, curY + 2);
			float cx = 20;

			// The row starts at x 20: minus at 20..32, value at 33..51, plus at 52..64, then
			// presets at 68, 80, 93 and 106. It ends at 118, inside the 120 px width.
			b_durDec.setRect(cx, curY, 12, 12); cx += 13;
			b_durVal.setRect(cx, curY, 18, 12); cx += 19;

			b_durInc.setRect(cx, curY, 12, 12); cx += 16;

			// 预设按钮之间留 1px 间距
			float presetGap = 1f;
			b_durP1.setRect(cx, curY, 11, 12); cx += 11 + presetGap;
			b_durP2.setRect(cx, curY, 12, 12); cx += 12 + presetGap;
			b_durP3.setRect(cx, curY, 12, 12); cx += 12 + presetGap;
			b_durP4.setRect(cx, curY, 12, 12);

			curY += 12 + 2; // 严格保持行间隔 2px

			l_strength.setPos(2, curY + 2);
			cx = 20;
			b_strDec.setRect(cx, curY, 12, 12); cx += 13;
			b_strVal.setRect(cx, curY, 18, 12); cx += 19;
			b_strInc.setRect(cx, curY, 12, 12); cx += 16;
			b_strP1.setRect(cx, curY, 11, 12); cx += 11 + presetGap;
			b_strP2.setRect(cx, curY, 12, 12); cx += 12 + presetGap;
			b_strP3.setRect(cx, curY, 12, 12); cx += 12 + presetGap;
			b_strP4.setRect(cx, curY, 12, 12);

			curY += 12 + 2;

			float actionY = curY + 1;
			float btnW = 59;

			// Two 59 px action buttons with a 2 px gap fill the 120 px width.
			b_applyHero.setRect(0, actionY, btnW, 14);
			b_applyTarget.setRect(btnW + 2, actionY, btnW, 14);

			actionY = b_applyHero.bottom() + 2;
			float hubW = 34;
			// Bottom row: a 34 px hub button, then two buttons of (120 - 34 - 4) / 2 = 41 px at x
			// 36 and 79.
			float utilW = (WIDTH - hubW - 4) / 2f;

			b_hub.setRect(0, actionY, hubW, 15);
			b_clearCurrent.setRect(hubW + 2, actionY, utilW, 15);
			b_clearAll.setRect(hubW + 2 + utilW + 2, actionY, utilW, 15);

			// The window height follows the content, so a longer description makes the window
			// taller.
			resize(WIDTH, (int)(b_clearAll.bottom() + 2));
		}
	}
}
