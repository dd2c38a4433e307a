/*
 * Maps class names stored in older saved games onto the classes that now exist, so restoring old
 * save data creates current types. register fills Bundle's alias table and a local lookup map the
 * first time either is needed. resolveAlias and registeredAliases both call register before they
 * answer, and the static initializer hands register to Bundle as its alias initializer, so
 * registration runs whichever side is reached first. Two placeholder classes take in data from
 * removed features: a room that paints nothing but can reopen a door it left locked, and a mob
 * that deletes itself on its first turn.
 */
package com.obletra.shatteredpixeldungeon;

import com.obletra.shatteredpixeldungeon.actors.buffs.Invulnerability;
import com.obletra.shatteredpixeldungeon.actors.mobs.MobSpawner;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClocktowerWraith;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.NPC;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.DanmakuTestTool;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestFirearm;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestTrait;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestTrinket;
import com.obletra.shatteredpixeldungeon.elemental.ReactionDamage;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.HighEnergyAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ex.ExcessiveCorrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ex.RunawayCombustion;
import com.obletra.shatteredpixeldungeon.elemental.reactions.Fragile;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.BoiledLeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.LamellarArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.QuiltedArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.RattanArmor;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.items.bombs.FlashBangBomb;
import com.obletra.shatteredpixeldungeon.items.bombs.SmokeBomb;
import com.obletra.shatteredpixeldungeon.items.potions.brews.AquaBrew;
import com.obletra.shatteredpixeldungeon.items.potions.brews.UnstableBrew;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfFeatherFall;
import com.obletra.shatteredpixeldungeon.items.spells.UnstableSpell;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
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
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuContract;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.BlacksmithRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.MassGraveRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.RitualSiteRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.RotGardenRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance.EntranceRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.exit.ExitRoom;
import com.obletra.shatteredpixeldungeon.sprites.RatSprite;
import com.obletra.shatteredpixeldungeon.weather.event.ForcedWeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.event.SteamFogEvent;
import com.obletra.shatteredpixeldungeon.weather.event.WeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherLayer;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowFootprintManager;
import com.watabou.utils.Bundle;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns every legacy-class-name → current-class mapping used when restoring
 * saved games. Registration is deferred until first needed (see {@link #register()}).
 *
 * <p>The registration is idempotent: the flag flips once on first entry and
 * makes subsequent calls no-ops, so it is safe to call from every save/load entry
 * point, and the static initializer wires {@link #register()}
 * into {@link com.watabou.utils.Bundle#setAliasInitializer}.
 *
 * <p>{@link #register()} is {@code synchronized} so concurrent callers
 * wait for full initialization instead of bypassing it.
 *
 * <p>Tombstone inner classes are kept here so that saved data of removed
 * features still loads into a harmless placeholder.
 */
public final class SaveAliases {

	/**
	 * Every member is static, so the private constructor leaves no reason to create an instance.
	 */
	private SaveAliases() {} // no instances

	/**
	 * Starts false and is set to true once, at the top of register; nothing sets it back. It is
	 * read and written only inside that synchronized method.
	 */
	private static volatile boolean registered = false;

	/** Maps legacy class-name alias → current runtime class name. */
	private static final Map<String, String> ALIASES = new ConcurrentHashMap<>();

	/**
	 * Single registration choke-point: writes the alias into both the
	 * {@link Bundle} alias map and the local alias map reported by
	 * {@link #registeredAliases()}.
	 */
	private static void registerAlias(Class<?> currentClass, String legacyClassName) {
		// Bundle's table is written first and the local map second, so both hold the same pairs
		// after each call. The local map is keyed by legacy name: registering the same legacy name
		// again replaces its target, while two legacy names for one class stay as two separate
		// keys.
		Bundle.addAlias(currentClass, legacyClassName);
		ALIASES.put(legacyClassName, currentClass.getName());
	}

	/** Resolves a legacy class-name alias to the current class name, if one exists. */
	public static String resolveAlias(String className) {
		// A null name returns null before registration is triggered, so a null lookup never starts
		// the alias setup.
		if (className == null) return null;
		// Registration has to finish before the lookup, because Bundle's table is empty until
		// register has run.
		register();
		// The answer comes from Bundle's alias table, not from ALIASES, so this gives the same
		// result the loader itself uses.
		return Bundle.resolveAlias(className);
	}

	/** Returns all registered legacy class-name aliases. */
	public static Set<String> registeredAliases() {
		// Calling register first means the returned set is already complete. ALIASES only grows
		// inside register, so after this call the set holds every pair.
		register();
		// The wrapper blocks callers from changing the map through the returned set, but it is a
		// view over the live key set rather than a copy.
		return Collections.unmodifiableSet(ALIASES.keySet());
	}

	// -------- Tombstone classes removed with deleted features --------

	/**
	 * Placeholder room that stands in for a removed special room when an
	 * older save is loaded.
	 */
	public static class RemovedSpecialRoom extends SpecialRoom {
		/**
		 * Set to -1 when the save has no door position. onLevelLoad treats -1 as "no door",
		 * because its check needs a position of zero or more.
		 */
		private int legacyDoorPos = -1;
		private boolean legacyActive = false;

		/**
		 * Painting nothing means the placeholder adds no terrain of its own when a level is built.
		 */
		@Override
		public void paint(Level level) {
			// Intentionally blank: this stub only keeps old saves loadable.
		}

		/**
		 * Reads the two values that the room under its old name stored, so the door fix-up in
		 * onLevelLoad can run later.
		 */
		@Override
		public void restoreFromBundle(Bundle bundle) {
			// The base class restores the room's shared state first. This method only adds the two
			// legacy fields on top of it.
			super.restoreFromBundle(bundle);
			// The key check keeps the -1 default for saves that never stored a door position,
			// instead of reading a value that is not there.
			legacyDoorPos = bundle.contains("door_pos") ? bundle.getInt("door_pos") : -1;
			legacyActive = bundle.getBoolean("active");
		}

		@Override
		public void onLevelLoad(Level level) {
			// Reopen the door tile that the removed room may have left closed.
			super.onLevelLoad(level);
			// The door is reopened only if the old room was active, the position is inside the map
			// array, and the tile still holds LOCKED_DOOR. A door_pos of -1 or an out-of-range position
			// leaves the map untouched.
			if (legacyActive
					&& legacyDoorPos >= 0
					&& legacyDoorPos < level.length()
					&& level.map[legacyDoorPos] == Terrain.LOCKED_DOOR) {
				// Worked example: with door_pos 57, the room active, a level length of 1024 and
				// map[57] equal to LOCKED_DOOR, tile 57 becomes DOOR. With the same values but
				// map[57] already DOOR, nothing changes.
				level.map[legacyDoorPos] = Terrain.DOOR;
				// Clearing the flag makes any later onLevelLoad call on this object skip the
				// block, so the tile is rewritten at most once per restored room.
				legacyActive = false;
			}
		}
	}

	/**
	 * Stands in for mobs of a removed feature. The initializer gives it a rat sprite and the
	 * PASSIVE state, so it can be drawn and left idle until its first turn.
	 */
	public static class RemovedMob extends NPC {
		{
			spriteClass = RatSprite.class;
			state = PASSIVE;
		}

		@Override
		protected boolean act() {
			// On its first turn the mob destroys itself, so placeholder mobs from old saves leave
			// the level as soon as they get to act.
			destroy();
			// The sprite can be null if the mob acts before any visual has been attached. Only an
			// existing sprite is killed and erased.
			if (sprite != null) sprite.killAndErase();
			return true;
		}
	}

	// -------- Lazy registration entry point --------

	/**
	 * Ensures legacy-class aliases are registered. Safe to call multiple
	 * times; the work runs once under a synchronized guard so concurrent
	 * callers wait for full initialization instead of bypassing it.
	 */
	public static synchronized void register() {
		// Set the flag before doing the work. The synchronized lock is reentrant, so a nested call
		// on the same thread gets past it; with the flag already true, that call returns at once
		// instead of running the whole list again.
		if (registered) return;
		registered = true;

		// internal class cleanups
		registerAlias(FlashBangBomb.class, "com.obletra.shatteredpixeldungeon.items.bombs.ShockBomb");
		registerAlias(SmokeBomb.class, "com.obletra.shatteredpixeldungeon.items.bombs.Flashbang");
		registerAlias(MobSpawner.class, "com.obletra.shatteredpixeldungeon.levels.Level$Respawner");
		registerAlias(Invulnerability.class, "com.obletra.shatteredpixeldungeon.actors.buffs.AnkhInvulnerability");
		registerAlias(UnstableBrew.class, "com.obletra.shatteredpixeldungeon.items.potions.AlchemicalCatalyst");
		registerAlias(UnstableSpell.class, "com.obletra.shatteredpixeldungeon.items.spells.ArcaneCatalyst");
		registerAlias(ElixirOfFeatherFall.class, "com.obletra.shatteredpixeldungeon.items.spells.FeatherFall");
		// Nested classes are registered under their binary names with a '$' separator. That is the
		// form Class.getName produces, so the legacy string has to follow the same form.
		registerAlias(ElixirOfFeatherFall.FeatherBuff.class, "com.obletra.shatteredpixeldungeon.items.spells.FeatherFall$FeatherBuff");
		registerAlias(AquaBrew.class, "com.obletra.shatteredpixeldungeon.items.spells.AquaBlast");
		// Only the package changed for these rooms; the simple class name stays the same on both
		// sides of the alias.
		registerAlias(EntranceRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.standard.EntranceRoom");
		registerAlias(ExitRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.standard.ExitRoom");
		registerAlias(Bomb.ConjuredBomb.class, "com.obletra.shatteredpixeldungeon.items.bombs.Bomb$MagicalBomb");
		registerAlias(BlacksmithRoom.QuestEntrance.class, "com.obletra.shatteredpixeldungeon.levels.rooms.standard.BlacksmithRoom$QuestEntrance");
		registerAlias(BlacksmithRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.standard.BlacksmithRoom");

		// quests cleanups
		registerAlias(MassGraveRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.special.MassGraveRoom");
		registerAlias(MassGraveRoom.Bones.class, "com.obletra.shatteredpixeldungeon.levels.rooms.special.MassGraveRoom$Bones");
		registerAlias(RitualSiteRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.standard.RitualSiteRoom");
		registerAlias(RitualSiteRoom.RitualMarker.class, "com.obletra.shatteredpixeldungeon.levels.rooms.standard.RitualSiteRoom$RitualMarker");
		registerAlias(RotGardenRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.special.RotGardenRoom");

		// inner armor cleanups
		registerAlias(BoiledLeatherArmor.class, "com.obletra.shatteredpixeldungeon.items.armor.BoiledLeatherArmor");
		registerAlias(LamellarArmor.class, "com.obletra.shatteredpixeldungeon.items.armor.LamellarArmor");
		registerAlias(QuiltedArmor.class, "com.obletra.shatteredpixeldungeon.items.armor.QuiltedArmor");
		registerAlias(RattanArmor.class, "com.obletra.shatteredpixeldungeon.items.armor.RattanArmor");

		// elementld related cleanups
		registerAlias(Burning.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.Burning");
		registerAlias(Chill.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.Chill");
		registerAlias(Corrosion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.Corrosion");
		// The legacy string is used exactly as written as a map key. Spelling it to match the
		// current class name would create a different key, and saves stored under the old string
		// would no longer resolve.
		registerAlias(DarkAdhesion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.DarkAhesion");
		registerAlias(DisintegrateAdhesion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.DisintegrateAdhesion");
		registerAlias(ElectricalAdhesion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.ElectricalAhesion");
		registerAlias(HighEnergyAdhesion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.HighEnergyAdhesion");
		registerAlias(LightAdhesion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.LightAdhesion");
		registerAlias(ExcessiveCorrosion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.elementldbuffs_ex.ExcessiveCorrosion");
		registerAlias(RunawayCombustion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.elementldbuffs_ex.RunawayCombustion");
		registerAlias(Fragile.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.elementalreactions.Fragile");
		registerAlias(ReactionDamage.class, "com.obletra.shatteredpixeldungeon.elementld.ReactionDamage");

		// mobs cleanups
		registerAlias(ClocktowerWraith.class, "com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.Wraith");

		// trinket cleanups
		registerAlias(EquipTrinket.class, "com.obletra.shatteredpixeldungeon.items.trinket_u.Trinket");

		// weather cleanups
		registerAlias(FloorWeather.class, "com.obletra.shatteredpixeldungeon.weather.FloorWeather");
		registerAlias(WeatherLayer.class, "com.obletra.shatteredpixeldungeon.weather.WeatherLayer");
		registerAlias(WeatherEvent.class, "com.obletra.shatteredpixeldungeon.weather.WeatherEvent");
		registerAlias(ForcedWeatherEvent.class, "com.obletra.shatteredpixeldungeon.weather.ForcedWeatherEvent");
		registerAlias(SteamFogEvent.class, "com.obletra.shatteredpixeldungeon.weather.SteamFogEvent");
		registerAlias(SnowFootprintManager.Footprint.class, "com.obletra.shatteredpixeldungeon.weather.SnowFootprintManager$Footprint");

		// danmaku cleanups
		final String oldDm = "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.";
		registerAlias(SpellCard.class, oldDm + "SpellCard");
		registerAlias(BladeSpellCard.class, oldDm + "BladeSpellCard");
		registerAlias(BoomerangSpellCard.class, oldDm + "BoomerangSpellCard");
		// Nested classes of a card are added as separate entries. An alias for the outer class
		// does not cover names built with '$'.
		registerAlias(BoomerangSpellCard.ReturningBoomerang.class, oldDm + "BoomerangSpellCard$ReturningBoomerang");
		registerAlias(BoomerangSpellCard.BoomerangCatchBuff.class, oldDm + "BoomerangSpellCard$BoomerangCatchBuff");
		registerAlias(FlowerSpellCard.class, oldDm + "FlowerSpellCard");
		registerAlias(HeartSpellCard.class, oldDm + "HeartSpellCard");
		registerAlias(LineSpellCard.class, oldDm + "LineSpellCard");
		registerAlias(SpearSpellCard.class, oldDm + "SpearSpellCard");
		registerAlias(StarSpellCard.class, oldDm + "StarSpellCard");
		registerAlias(BoundaryHookCard.class, oldDm + "BoundaryHookCard");
		registerAlias(EchoBounceHookCard.class, oldDm + "EchoBounceHookCard");
		registerAlias(EvenStepHookCard.class, oldDm + "EvenStepHookCard");
		registerAlias(HalfTrackHookCard.class, oldDm + "HalfTrackHookCard");
		registerAlias(OddStepHookCard.class, oldDm + "OddStepHookCard");
		registerAlias(StartHookCard.class, oldDm + "StartHookCard");
		registerAlias(TailHookCard.class, oldDm + "TailHookCard");
		registerAlias(CCWRightAngleEffectorCard.class, oldDm + "CCWRightAngleEffectorCard");
		registerAlias(ClockwiseRightAngleEffectorCard.class, oldDm + "ClockwiseRightAngleEffectorCard");
		registerAlias(ConditionEffectorCard.class, oldDm + "ConditionEffectorCard");
		registerAlias(ContainerEffectorCard.class, oldDm + "ContainerEffectorCard");
		registerAlias(FanEffectorCard.class, oldDm + "FanEffectorCard");
		registerAlias(JumpEffectorCard.class, oldDm + "JumpEffectorCard");
		registerAlias(PhasingPassEffectorCard.class, oldDm + "PhasingPassEffectorCard");
		registerAlias(SpecularRefractionEffectorCard.class, oldDm + "SpecularRefractionEffectorCard");
		registerAlias(StarburstEffectorCard.class, oldDm + "StarburstEffectorCard");
		registerAlias(UTurnEffectorCard.class, oldDm + "UTurnEffectorCard");
		registerAlias(ElementalInfusionStone.class, oldDm + "ElementalInfusionStone");
		// Classes in the pact and engine subpackages share the same old flat prefix as the cards.
		registerAlias(DanmakuContract.class, oldDm + "DanmakuContract");
		registerAlias(DanmakuPactBuff.class, oldDm + "DanmakuPactBuff");
		registerAlias(DanmakuProjectile.class, oldDm + "DanmakuProjectile");

		// customfpd cleanups
		registerAlias(DanmakuTestTool.class, "com.obletra.shatteredpixeldungeon.custom.testmode.DanmakuTestTool");
		registerAlias(TestFirearm.class, "com.obletra.shatteredpixeldungeon.customfpd.TestFirearm");
		registerAlias(TestTrait.class, "com.obletra.shatteredpixeldungeon.customfpd.TestTrait");
		registerAlias(TestTrinket.class, "com.obletra.shatteredpixeldungeon.customfpd.TestTrinket");
		// Saved rooms of the removed shooting range load as RemovedSpecialRoom. That is how the
		// door_pos and active values it stored reach the placeholder.
		registerAlias(RemovedSpecialRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.special.ShootingRangeRoom");
		// Two different legacy names, this one and the next, both resolve to RemovedMob. ALIASES
		// therefore keeps two separate keys with the same target.
		registerAlias(RemovedMob.class, "com.obletra.shatteredpixeldungeon.levels.rooms.special.ShootingRangeRoom$TargetMob");
		registerAlias(RemovedMob.class, "com.obletra.shatteredpixeldungeon.levels.rooms.special.ShootingRangeRoom$RangeManager");
	}

	// Wire the lazy registration into Bundle's alias initializer hook so
	// the aliases are registered before Bundle first needs them.
	static {
		// ALIASES and registered are declared above this block, so both exist before the hook is
		// handed to Bundle. Loading this class is enough to connect the two, even if no method
		// here has been called yet.
		Bundle.setAliasInitializer(SaveAliases::register);
	}
}
