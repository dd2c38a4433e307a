/*
 * Turns one hit of elemental damage into adhesion buffs on the target and fills in the
 * floating-text icon and status color for that element. It starts with two multipliers, one for
 * intensity and one for layers, shaped by a matching wand, the hero's conversion hooks and the
 * weather. A switch on the element type then derives base amounts from damage and dungeon depth.
 * Each case either stacks onto the buff already on the target or attaches a new one. Damage whose
 * source is a Buff or a ReactionDamage gets only the visuals and never adds layers. Afterwards the
 * hero's ElementalBladeTrait may fire once for the hit.
 */
package com.obletra.shatteredpixeldungeon.mechanics.combat;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.WarmBelly;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StickyBuff;
import com.obletra.shatteredpixeldungeon.elemental.ElementType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.elemental.ReactionDamage;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.HighEnergyAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.items.traits.ElementalBladeTrait;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;

public final class ElementalAdhesionService {

	private ElementalAdhesionService() {
	}

	/**
	 * dmg feeds the base amounts. style is written for every handled element, so it must be
	 * non-null whenever the key maps to one of them. A null target, a null key or the physical
	 * element returns before anything changes.
	 */
	public static void applyAdhesionAndUpdateVisual(Char target, Object src, int dmg, String elementKey, DamageVisualResolver.VisualStyle style) {
		if (target == null || elementKey == null || "PHYSICAL_ELEMENT".equals(elementKey)) {
			return;
		}
		ElementType type = ElementType.fromKey(elementKey);
		if (type == null || type == ElementType.PHYSICAL) {
			return;
		}
		float intensityMultiplier = 1.0f;
		float layerMultiplier = 1.0f;
		// A wand whose own element matches the hit doubles intensity but not layers.
		if (src instanceof Wand) {
			String wandElement = ((Elements) src).getElement();
			if (elementKey.equals(wandElement)) {
				intensityMultiplier *= 2.0f;
			}
		}
		// Each hook receives the running multiplier and returns its replacement, so the wand
		// doubling is passed in rather than applied again afterwards.
		if (Dungeon.hero != null) {
			intensityMultiplier = GameHooks.triggerElementIntensityConversion(
				Dungeon.hero, elementKey, src, intensityMultiplier);
			layerMultiplier = GameHooks.triggerElementLayerConversion(
				Dungeon.hero, elementKey, src, layerMultiplier);
		}
		// One weather factor scales both multipliers alike.
		float weatherLayerMult = WeatherManager.getElementalLayerMultiplier(elementKey);
		layerMultiplier *= weatherLayerMult;
		intensityMultiplier *= weatherLayerMult;
		// ReactionDamage / Buff 来源的伤害不叠加元素 BUFF
		boolean canAttach = !(src instanceof Buff) && !(src instanceof ReactionDamage);
		// Clamped to at least 1 so depth 0 never divides by zero. As a float it makes the
		// divisions below real-valued, e.g. dmg 7 at depth 2 gives 7/5 = 1.4 for fire.
		float depth = Math.max(1, Dungeon.depth);
		switch (type) {
			case FIRE:
				style.icon = type.floatingIcon();
				// Fire strips StickyBuff even when canAttach is false and nothing is attached.
				StickyBuff sticky = target.buff(StickyBuff.class);
				if (sticky != null) sticky.detach();
				if (canAttach) {
					// Worked example: dmg 50 at depth 4 gives base 50/10 = 5, so with both
					// multipliers at 1 it adds 5 layers and 5 intensity. A weaker hit still gets
					// base 1.
					float base = Math.max(dmg / (depth * 2.5f), 1.0f);
					int addLayers = (int) (base * layerMultiplier);
					float addIntensity = base * intensityMultiplier;
					// With base at least 1, this fails only when the intensity multiplier is not
					// positive and the layers truncate to zero.
					if (addLayers > 0 || addIntensity > 0) {
						Burning b = target.buff(Burning.class);
						if (b != null) {
							b.intensity += addIntensity;
							b.layers += addLayers;
							// An existing burn is reignited with its remaining duration plus the
							// added layers.
							b.reignite(target, b.getLeft() + addLayers);
						} else {
							b = new Burning();
							b.intensity += addIntensity;
							b.layers = addLayers;
							b.attachTo(target);
							b.reignite(target, addLayers);
						}
					}
				}
				style.statusColor = type.statusColor();
				break;
			case ICE:
				style.icon = type.floatingIcon();
				if (canAttach) {
					float base = Math.max(dmg / (depth * 2.5f), 1.0f);
					int addLayers = (int) (base * layerMultiplier);
					float addIntensity = base * intensityMultiplier;
					// WarmBelly may soak up some ice layers, and intensity shrinks by the same
					// fraction, e.g. 4 layers cut to 1 keep a quarter of the intensity. If no
					// whole layer was added, intensity becomes zero, so nothing attaches.
					WarmBelly warm = target.buff(WarmBelly.class);
					if (warm != null) {
						if (addLayers > 0) {
							int origLayers = addLayers;
							addLayers = warm.absorbIceLayers(addLayers);
							addIntensity *= (float) addLayers / origLayers;
						} else {
							addIntensity = 0;
						}
					}
					if (addLayers > 0 || addIntensity > 0) {
						Chill b = target.buff(Chill.class);
						if (b != null) {
							b.layers += addLayers;
							b.intensity += addIntensity;
						} else {
							b = new Chill();
							b.layers = addLayers;
							b.intensity = addIntensity;
							b.attachTo(target);
							// A newly attached adhesion buff spends 1 time unit right after
							// attaching. Stacking onto an existing one leaves its timing alone.
							b.spend(1f);
						}
					}
				}
				style.statusColor = type.statusColor();
				break;
			case ELECTRICITY:
				style.icon = type.floatingIcon();
				if (canAttach) {
					// Electricity uses a larger divisor (depth × 10). Its layers come only from
					// the multiplier, at least 1 even when that is below 1, and the total is
					// capped at 2.
					float base = Math.max(dmg / (depth * 10f), 1.0f);
					float addIntensity = base * intensityMultiplier;
					int addLayersElec = Math.max(1, (int) layerMultiplier);
					ElectricalAdhesion ea = target.buff(ElectricalAdhesion.class);
					if (ea != null) {
						ea.intensity += addIntensity;
						ea.layers = Math.min(2, ea.layers + addLayersElec);
					} else {
						ea = new ElectricalAdhesion();
						ea.intensity = addIntensity;
						ea.layers = Math.min(2, addLayersElec);
						ea.attachTo(target);
						ea.spend(1f);
					}
				}
				style.statusColor = type.statusColor();
				break;
				case CORROSION:
					style.icon = type.floatingIcon();
					if (canAttach) {
					// Corrosion's duration grows by the added layers. Its second argument is the
					// accumulated intensity truncated to int, e.g. 3.8 becomes 3.
					float base = Math.max(dmg / (depth * 5f), 1.0f);
					float addIntensity = base * intensityMultiplier;
					int addLayers = Math.max(1, (int) layerMultiplier);
					Corrosion corrBuff = target.buff(Corrosion.class);
					if (corrBuff != null) {
						corrBuff.intensity += addIntensity;
						corrBuff.layers += addLayers;
						corrBuff.set(corrBuff.getLeft() + addLayers, (int)corrBuff.intensity);
					} else {
						corrBuff = new Corrosion();
						corrBuff.intensity += addIntensity;
						corrBuff.layers = addLayers;
						corrBuff.attachTo(target);
						corrBuff.set(addLayers, (int)corrBuff.intensity);
					}
				}
				style.statusColor = type.statusColor();
				break;
			case LIGHT:
				style.icon = type.floatingIcon();
				if (canAttach) {
					// Light, like dark below, shares corrosion's depth × 5 base. It adds at least
					// 1 layer per hit with no cap on layers.
					float base = Math.max(dmg / (depth * 5f), 1.0f);
					float addIntensity = base * intensityMultiplier;
					int addLayersLight = Math.max(1, (int) layerMultiplier);
					LightAdhesion la = target.buff(LightAdhesion.class);
					if (la != null) {
						la.intensity += addIntensity;
						la.layers += addLayersLight;
					} else {
						la = new LightAdhesion();
						la.intensity = addIntensity;
						la.layers = addLayersLight;
						la.attachTo(target);
						la.spend(1f);
					}
				}
				style.statusColor = type.statusColor();
				break;
			case DARK:
				style.icon = type.floatingIcon();
				if (canAttach) {
					float base = Math.max(dmg / (depth * 5f), 1.0f);
					float addIntensity = base * intensityMultiplier;
					int addLayersDark = Math.max(1, (int) layerMultiplier);
					DarkAdhesion da = target.buff(DarkAdhesion.class);
					if (da != null) {
						da.intensity += addIntensity;
						da.layers += addLayersDark;
					} else {
						da = new DarkAdhesion();
						da.intensity = addIntensity;
						da.layers = addLayersDark;
						da.attachTo(target);
						da.spend(1f);
					}
				}
				style.statusColor = type.statusColor();
				break;
				case DISINTEGRATE:
				style.icon = type.floatingIcon();
				if (canAttach) {
					// Disintegrate ignores damage and depth. Each hit adds at least 1 layer and at
					// least 1 intensity, and more only when the multipliers exceed 1.
					int addLayersDis = Math.max(1, (int) layerMultiplier);
					float addIntensityDis = Math.max(1.0f, intensityMultiplier);
					DisintegrateAdhesion dia = target.buff(DisintegrateAdhesion.class);
					if (dia != null) {
						dia.intensity += addIntensityDis;
						dia.layers += addLayersDis;
					} else {
						dia = new DisintegrateAdhesion();
						dia.intensity = addIntensityDis;
						dia.layers = addLayersDis;
						dia.attachTo(target);
						dia.spend(1f);
					}
				}
				style.statusColor = type.statusColor();
				break;
			case HIGH_ENERGY:
				style.icon = type.floatingIcon();
				if (canAttach) {
					// High energy splits the bases: intensity divides by depth × 2.5 and layers by
					// depth alone. For example, dmg 20 at depth 4 gives intensity 2 and 5 layers
					// before multipliers.
					float baseInt = Math.max(dmg / (depth * 2.5f), 1.0f);
					float addIntensity = baseInt * intensityMultiplier;
					float baseLayers = Math.max(dmg / (depth), 1.0f);
					int addLayers = (int) (baseLayers * layerMultiplier);
					if (addLayers > 0 || addIntensity > 0) {
						HighEnergyAdhesion ha = target.buff(HighEnergyAdhesion.class);
						if (ha != null) {
							ha.intensity += addIntensity;
							ha.layers += addLayers;
						} else {
							ha = new HighEnergyAdhesion();
							ha.intensity = addIntensity;
							ha.layers = addLayers;
							ha.attachTo(target);
							ha.spend(1f);
						}
					}
				}
				style.statusColor = type.statusColor();
				break;
			default:
				break;
		}
		// Reached for every non-physical element, even when canAttach was false. It fires only on
		// targets other than the hero and when GameHooks counts src as the hero's.
		if (Dungeon.hero != null
				&& Trait.hasTrait(Dungeon.hero, ElementalBladeTrait.class)
				&& target != Dungeon.hero
				&& GameHooks.isHeroSource(src)) {
			ElementalBladeTrait.triggerAdhesionOnce(target, src, dmg);
		}
	}
}
