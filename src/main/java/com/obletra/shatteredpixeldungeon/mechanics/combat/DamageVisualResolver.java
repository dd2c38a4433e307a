/*
 * Decides the icon and status color of a damage floating text in two calls. resolveBaseVisual runs
 * an ordered chain where later matches overwrite earlier ones, consulting a shared runtime
 * registry of per-class styles. Callers then pass its result to finalizeIconAndResolveColor. That
 * second call overlays any hit/miss icon and turns the default red into the color actually shown.
 */
package com.obletra.shatteredpixeldungeon.mechanics.combat;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Electricity;
import com.obletra.shatteredpixeldungeon.actors.blobs.StormCloud;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.MagneticField;
import com.obletra.shatteredpixeldungeon.actors.buffs.AscensionChallenge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Corruption;
import com.obletra.shatteredpixeldungeon.actors.buffs.Frost;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Parasite;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ShadowWalk;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StarShelter;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.custom.buffs.ConsistBleeding;
import com.obletra.shatteredpixeldungeon.elemental.DamageTypeKind;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Viscosity;
import com.obletra.shatteredpixeldungeon.items.quest.Pickaxe;
import com.obletra.shatteredpixeldungeon.items.traits.BloodfireBurstTrait;
import com.obletra.shatteredpixeldungeon.items.traits.BondEnergyTrait;
import com.obletra.shatteredpixeldungeon.items.traits.BonebreakCrashTrait;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.StarHairpins;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfWarding;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Blazing;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Grim;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Shocking;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.levels.traps.GeyserTrap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** 受伤飘字的图标/颜色决议。 */
public final class DamageVisualResolver {
	private DamageVisualResolver() {}

	/** 飘字图标编号。 */
	public static final int ICON_NO_ICON        = -1;
	public static final int ICON_PHYS_DMG       = 0;
	public static final int ICON_PHYS_DMG_NO_BLOCK = 1;
	public static final int ICON_MAGIC_DMG      = 2;
	public static final int ICON_PICK_DMG       = 3;
	public static final int ICON_HUNGER         = 5;
	public static final int ICON_BURNING        = 6;
	public static final int ICON_SHOCKING       = 7;
	public static final int ICON_FROST          = 8;
	public static final int ICON_WATER          = 9;
	public static final int ICON_BLEEDING       = 10;
	public static final int ICON_TOXIC          = 11;
	public static final int ICON_CORROSION      = 12;
	public static final int ICON_POISON         = 13;
	public static final int ICON_OOZE           = 14;
	public static final int ICON_DEFERRED       = 15;
	public static final int ICON_CORRUPTION     = 16;
	public static final int ICON_AMULET         = 17;
	public static final int ICON_SLASH_TYPE     = 25;
	public static final int ICON_PIERCE_TYPE    = 26;
	public static final int ICON_BLUNT_TYPE     = 27;
	public static final int ICON_CHOP_TYPE      = 32;
	/** 武器命中图标区间的起点（至 ICON_MISS_WEP 之前）。 */
	public static final int ICON_HIT_WEP        = 36;
	/**
	 * Exclusive upper bound of the weapon-hit icon range that starts at ICON_HIT_WEP.
	 */
	public static final int ICON_MISS_WEP       = 72;

	/** 图标 + 状态色。 */
	public static final class VisualStyle {
		/**
		 * Fields are mutable because finalizeIconAndResolveColor rewrites icon in place.
		 */
		public int icon;
		public int statusColor;
		public VisualStyle(int icon, int statusColor) { this.icon = icon; this.statusColor = statusColor; }
	}

	/** 运行期按来源类注册的图标/状态色。 */
	private static final Map<Class<?>, VisualStyle> REGISTERED_CLASS_VISUALS = new ConcurrentHashMap<>();

	/**
	 * Null classes are ignored; registering the same class again replaces its style.
	 */
	public static void registerClassVisual(Class<?> sourceClass, int icon, int statusColor) {
		if (sourceClass != null) {
			REGISTERED_CLASS_VISUALS.put(sourceClass, new VisualStyle(icon, statusColor));
		}
	}

	/**
	 * Null is ignored; removal makes that class fall back to the built-in chain.
	 */
	public static void unregisterClassVisual(Class<?> sourceClass) {
		if (sourceClass != null) REGISTERED_CLASS_VISUALS.remove(sourceClass);
	}

	/**
	 * 按优先级链决议图标与状态色（命中/闪避的叠加留给调用方用 {@link #finalizeIconAndResolveColor}）。
	 *
	 * @param target     受击者（狙击手判定的相邻性参照）
	 * @param src        原始来源对象
	 * @param srcClass   来源类
	 * @param damageType 来源的伤害类型名
	 * @param noArmorPhysicalSources 显示为无护甲物理伤的来源类集合
	 */
	public static VisualStyle resolveBaseVisual(Char target, Object src, Class<?> srcClass,
												String damageType, Set<Class> noArmorPhysicalSources) {
		// 0xFF0000 doubles as the default marker that finalizeIconAndResolveColor recognizes.
		int icon = ICON_PHYS_DMG;
		int statusColor = 0xFF0000;

		// 逐条判定，后面的覆盖前面的
		if (noArmorPhysicalSources != null && srcClass != null && noArmorPhysicalSources.contains(srcClass)) {
			icon = ICON_PHYS_DMG_NO_BLOCK;
		}
		// Anti-magic resisted classes, wands and wards all count as magic damage.
		if ((srcClass != null && AntiMagic.RESISTS.contains(srcClass)) ||
				src instanceof Wand ||
				src instanceof WandOfWarding.Ward) {
			icon = ICON_MAGIC_DMG;
		}
		if (src instanceof Pickaxe) {
			icon = ICON_PICK_DMG;
		}
		// 狙击手非相邻的投掷武器攻击显示为无护甲物理伤
		if (target != null && src == Dungeon.hero && Dungeon.hero != null
				&& Dungeon.hero.subClass == HeroSubClass.SNIPER
				&& Dungeon.level != null && !Dungeon.level.adjacent(Dungeon.hero.pos, target.pos)
				&& Dungeon.hero.belongings != null
				&& Dungeon.hero.belongings.attackingWeapon() instanceof MissileWeapon) {
			// Requires the hero as source, the sniper subclass, a non-adjacent target and a
			// missile weapon in hand; every reference is null-checked first.
			icon = ICON_PHYS_DMG_NO_BLOCK;
		}

		// 按来源类型定图标
		if (src instanceof Hunger) icon = ICON_HUNGER;
		// These single-type checks can each overwrite the ones above, so order decides when a
		// source matches several.
		if (src instanceof Burning) icon = ICON_BURNING;
		if (src instanceof Chill || src instanceof Frost) icon = ICON_FROST;
		if (src instanceof GeyserTrap || src instanceof StormCloud) icon = ICON_WATER;
		if (src instanceof Electricity) icon = ICON_SHOCKING;
		if (src instanceof Bleeding) icon = ICON_BLEEDING;
		if (src instanceof ToxicGas) icon = ICON_TOXIC;
		if (src instanceof Corrosion) icon = ICON_CORROSION;
		if (src instanceof Poison) icon = ICON_POISON;
		if (src instanceof Ooze) icon = ICON_OOZE;
		if (src instanceof Viscosity.DeferedDamage) icon = ICON_DEFERRED;
		if (src instanceof Corruption) icon = ICON_CORRUPTION;
		if (src instanceof AscensionChallenge) icon = ICON_AMULET;
		// 特定来源同时指定图标与状态色
		if (src instanceof Blazing || src instanceof BloodfireBurstTrait || src == Burning.class) {
			// Comparisons such as src == Burning.class match callers that pass the class object
			// itself as the source.
			icon = ICON_BURNING;
			statusColor = 0xFF4422;
		} else if (src instanceof Shocking || src instanceof MagneticField || src == MagneticField.class) {
			icon = ICON_SHOCKING;
			statusColor = 0xFFFF44;
		} else if (src instanceof BloomBleed || src instanceof ConsistBleeding || src instanceof Parasite || src == Bleeding.class) {
			// Bleeding-like sources change only the icon and keep the default red.
			icon = ICON_BLEEDING;
		} else if (src instanceof BonebreakCrashTrait) {
			icon = ICON_BLUNT_TYPE;
		} else if (src instanceof BondEnergyTrait || src instanceof ShadowWalk || src instanceof WandOfBlastWave.Knockback) {
			icon = ICON_PHYS_DMG_NO_BLOCK;
		} else if (src instanceof Grim || src == Grim.class) {
			icon = ICON_CORRUPTION;
			statusColor = 0xAA44FF;
		} else if (src instanceof StarHairpins || src == StarHairpins.class
				|| src instanceof StarShelter) {
			icon = ICON_MAGIC_DMG;
			statusColor = 0xFFCC66;
		}

		// 来源自定义或按类注册的样式优先
		if (src instanceof DamageVisualSource) {
			// A self-describing source replaces both icon and color from every rule above.
			DamageVisualSource dvs = (DamageVisualSource) src;
			icon = dvs.damageFloatingIcon();
			statusColor = dvs.damageStatusColor();
		} else if (srcClass != null) {
			// The registry is consulted only for sources that do not describe themselves.
			VisualStyle registered = REGISTERED_CLASS_VISUALS.get(srcClass);
			if (registered != null) {
				icon = registered.icon;
				statusColor = registered.statusColor;
			}
		}

		// 元素伤害类型图标——类型名解析后按 DamageTypeKind 出图标编号
		if (src instanceof Elements && damageType != null
				&& !damageType.equals("NONE_TYPE") && !(src instanceof Wand)) {
			DamageTypeKind typeKind = DamageTypeKind.fromKey(damageType);
			// An element damage type can still replace the icon but keeps the color chosen
			// earlier; wands and NONE_TYPE are excluded, and a negative floatingIcon means no
			// replacement.
			if (typeKind != null && typeKind.floatingIcon() >= 0) {
				icon = typeKind.floatingIcon();
			}
		}

		// Returns a fresh style, so callers may modify it safely in finalize.
		return new VisualStyle(icon, statusColor);
	}

	/**
	 * 基底决议后的命中/闪避图标叠加 + 最终状态色裁决。
	 *
	 * @param style           基底图标/状态色（就地改）
	 * @param pendingHitMissIcon 待用的命中/闪避图标：-1 表示无
	 * @return 最终状态色：-1 = 不着色，否则为要显示的文字颜色
	 */
	public static int finalizeIconAndResolveColor(VisualStyle style, int pendingHitMissIcon) {
		// 物理图标换成命中/闪避图标，无护甲物理伤偏移 18
		if ((style.icon == ICON_PHYS_DMG || style.icon == ICON_PHYS_DMG_NO_BLOCK)
				&& pendingHitMissIcon != -1) {
			int adjusted = pendingHitMissIcon;
			// Example: pending icon 40 on no-armor physical damage becomes 58.
			if (style.icon == ICON_PHYS_DMG_NO_BLOCK) adjusted += 18;
			style.icon = adjusted;
		}

		// 默认红色时按图标类别定颜色
		boolean isPhysicalIcon = style.icon == ICON_PHYS_DMG
				|| style.icon == ICON_PHYS_DMG_NO_BLOCK
				|| style.icon == ICON_BLUNT_TYPE
				|| style.icon == ICON_CHOP_TYPE
				|| style.icon == ICON_PIERCE_TYPE
				|| style.icon == ICON_SLASH_TYPE
				|| (style.icon >= ICON_HIT_WEP && style.icon < ICON_MISS_WEP);
		// Default red maps by category. Weapon hit icons return -1, meaning no tint. Other
		// physical icons such as ICON_CHOP_TYPE get 0xFFD7B5. Everything else, including miss
		// icons at 72 and above, gets white.
		if (style.statusColor == 0xFF0000) {
			return isPhysicalIcon
					? (style.icon >= ICON_HIT_WEP ? -1 : 0xFFD7B5)
					: 0xFFFFFF;
		}
		// 冰冻与酸蚀图标用白色
		if (style.icon == ICON_FROST || style.icon == ICON_CORROSION) return 0xFFFFFF;
		// Any non-red color set earlier passes through unchanged.
		return style.statusColor;
	}
}
