package com.obletra.shatteredpixeldungeon.items.trinket_u;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.NPC;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.Camera;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.Compass;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.EiffelTowerModel;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.ElasticMushroom;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LiquidBag;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LittleFishDoll;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LongTelescope;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.WhiteLightMagnifier;
import com.obletra.shatteredpixeldungeon.items.trinket_u.heavytype.YaliX5Key;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.DriedSnake;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FeatherHat;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.LeftMonocle;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.LuckyFourLeafClover;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.MagicEraser;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.OrigamiBoat;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.PlushMouseHairpin;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.RedLeafFlower;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.RightMonocle;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SeedlingArrow;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.ShortTelescope;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SimpleThermalImaging;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.StarHairpins;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.CompositeTagSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.MultiMethodButton;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.Scene;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;
import com.watabou.utils.RectF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Equipable trinket. Implements {@link MultiMethodButton.TriggerMethod}
 * directly: trinkets ARE their own trigger. The composite-slot button surfaces
 * trinkets that opt in via {@link #hasActiveAbility()}; passive-only trinkets
 * stay wearable but render no button of their own.
 */
public abstract class EquipTrinket extends EquipableItem implements MultiMethodButton.TriggerMethod {

    public EquipTrinket(){
        super();
        //trinket items do not bother with being IDed
        levelKnown = true;
        cursedKnown = true;

        unique = true;
    }

    /** All trinket classes used for random generation. */
    private static final Class<?>[] TRINKET_U_CLASSES = {
            StarHairpins.class,
            MagicEraser.class,
            LuckyFourLeafClover.class,
            ShortTelescope.class,
            FeatherHat.class,
            OrigamiBoat.class,
            CrystalNecklace.class,
            SimpleThermalImaging.class,
            LeftMonocle.class,
            RightMonocle.class,
            RedLeafFlower.class,
            DriedSnake.class,
            PlushMouseHairpin.class,
            SeedlingArrow.class,
            LiquidBag.class,
            Compass.class,
            EiffelTowerModel.class,
            LongTelescope.class,
            Camera.class,
            WhiteLightMagnifier.class,
            LittleFishDoll.class,
            ElasticMushroom.class,
            YaliX5Key.class
    };

    /**
     * Copy of the eligible trinket class pool.
     */
    public static Class<?>[] randomPool() {
        // Returns a clone, so callers cannot reorder or overwrite the shared array that
        // randomTrinketU draws from.
        return TRINKET_U_CLASSES.clone();
    }

    /**
     * A new instance of a random trinket class from the pool, or null if
     * it could not be created.
     */
    public static EquipTrinket randomTrinketU() {
        try {
            // Uniform pick. A class without an accessible no-arg constructor, or one that is not
            // an EquipTrinket, makes this return null.
            Class<?> cls = Random.element(TRINKET_U_CLASSES);
            return (EquipTrinket) cls.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whether this char is a hostile, non-NPC enemy that can be targeted.
     */
    public static boolean isHostileTarget(Char ch) {
        // NPCs are excluded even when their alignment is ENEMY.
        return ch != null && ch.alignment == Char.Alignment.ENEMY && !(ch instanceof NPC);
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        return super.actions(hero);
    }

    /**
     * Identity dedupe + kind (getClass) dedupe. Returns a fresh list;
     * never aliases into {@code trinkets}.
     */
    public static ArrayList<EquipTrinket> dedupe(Collection<? extends EquipTrinket> trinkets) {
        // Keeps the source's iteration order, and the first trinket of each exact class wins. A
        // null source, or a toArray that throws, gives an empty list.
        ArrayList<EquipTrinket> out = new ArrayList<>();
        if (trinkets == null) return out;
        // Snapshot upfront so concurrent modification of the source
        // collection can't break the iteration.
        Object[] arr;
        try { arr = trinkets.toArray(); }
        catch (RuntimeException e) { return out; }
        HashSet<Class<?>> kinds = new HashSet<>();
        for (Object o : arr) {
            // Nulls and non-trinket entries are skipped.
            if (!(o instanceof EquipTrinket)) continue;
            EquipTrinket t = (EquipTrinket) o;
            boolean same = false;
            for (EquipTrinket e : out) if (e == t) { same = true; break; }
            if (same) continue;
            if (!kinds.add(t.getClass())) continue;   // already have this kind
            out.add(t);
        }
        return out;
    }

    /**
     * The already-equipped trinket for the same kind (getClass) as this one,
     * or null if none. Used to reject duplicate-kind equips before anything is
     * spent.
     */
    public EquipTrinket equippedSameKind(Hero hero) {
        // With no hero or no belongings there is nothing to conflict with.
        if (hero == null || hero.belongings == null) return null;
        return sameKindIn(hero.belongings.equippedTrinkets, this);
    }

    /**
     * Pure: the trinket in {@code equipped} whose kind (getClass) matches
     * {@code t}'s, skipping identity ({@code t} itself) and nulls.
     * Returns null if none or if either argument is null.
     */
    public static EquipTrinket sameKindIn(Collection<? extends EquipTrinket> equipped, EquipTrinket t) {
        if (equipped == null || t == null) return null;
        // Compares exact classes, so a subclass counts as a different kind. t itself is skipped,
        // so an equipped t is not its own duplicate.
        for (Object o : equipped.toArray()) {
            if (o != t && o != null && o.getClass() == t.getClass()) {
                return (EquipTrinket) o;
            }
        }
        return null;
    }

    /**
     * The trinket that MUST be displaced to equip {@code t} — currently the
     * single HeavyTrinket slot. Returns the existing HeavyTrinket when
     * {@code t} is itself Heavy and one is already equipped; null otherwise.
     */
    public static EquipTrinket forcedReplacement(List<? extends EquipTrinket> equipped, EquipTrinket t) {
        // Only a Heavy t forces a displacement. The first other Heavy in list order is returned.
        if (!(t instanceof HeavyTrinket) || equipped == null) return null;
        for (EquipTrinket e : equipped) {
            if (e != t && e instanceof HeavyTrinket) return e;
        }
        return null;
    }

    /**
     * Pure prediction: does equipping {@code t} onto {@code equipped} (under a
     * cap of {@code cap}) need a choice of which existing trinket to displace?
     * A forced Heavy displacement frees one slot and never prompts. Null-safe.
     */
    public static boolean needsReplaceChoice(List<? extends EquipTrinket> equipped, int cap, EquipTrinket t) {
        // Example with cap 3: three equipped including a Heavy, and t also Heavy, gives 3 - 1 = 2
        // < 3, so no prompt. Without the Heavy, 3 >= 3 prompts. A null list counts as 0.
        int size = equipped == null ? 0 : equipped.size();
        if (forcedReplacement(equipped, t) != null) size--;
        return size >= cap;
    }

    @Override
    public boolean doEquip(Hero hero) {
        // No callback: an equip through the prompt still happens, but nothing is notified.
        return doEquip(hero, null);
    }

    /**
     * Equip onto a hero, prompting for a replacement if the hero is at
     * the trinket slot cap, and invoking {@code onEquipped} only when the
     * equip ultimately succeeds through the prompt.
     *
     * Returns true only when equipping completed synchronously.
     */
    public boolean doEquip(Hero hero, Callback onEquipped){
        // Already equipped counts as success, and no time is spent.
        if (isEquipped(hero)) return true;

        // One trinket of a given kind (getClass) is equippable at a time.
        if (equippedSameKind(hero) != null){
            // Rejected before any time is spent or the backpack is touched.
            GLog.w(Messages.get(EquipTrinket.class, "duplicate"));
            return false;
        }

        // The copy keeps the prompt's options fixed even if the equipped list changes while the
        // dialog is open.
        ArrayList<EquipTrinket> eqCopy = new ArrayList<>(hero.belongings.equippedTrinkets);
        // forced is only used on the synchronous path. equipReplacing recomputes it for the prompt
        // path.
        EquipTrinket forced = forcedReplacement(eqCopy, this);
        if (needsReplaceChoice(eqCopy, hero.belongings.trinketSlotCap(), this)) {
            // At-cap: prompt, then delegate to equipReplacing with the
            // selected option.
            ArrayList<EquipTrinket> choices = new ArrayList<>(eqCopy);
            // Option i names choices.get(i), and onSelect depends on that alignment.
            String[] options = new String[choices.size()];
            for (int i = 0; i < choices.size(); i++) options[i] = choices.get(i).name();
            // Inside the anonymous WndOptions, this refers to the window, so the trinket is
            // captured here.
            EquipTrinket self = this;
            GameScene.show(new WndOptions(
                    Messages.get(EquipTrinket.class, "replace_title"),
                    Messages.get(EquipTrinket.class, "replace_prompt", name()),
                    options) {
                @Override
                protected void onSelect(int index) {
                    // Re-check state, it may have changed while the dialog was open.
                    if (index < 0 || index >= choices.size()) return;
                    Hero h = Dungeon.hero;
                    // Acts on the current Dungeon.hero, not the captured hero, and only while it
                    // is alive and ready.
                    if (h == null || !h.isAlive() || !h.ready) return;
                    EquipTrinket victim = choices.get(index);
                    if (victim.isEquipped(h)   // still equipped, not already swapped
                            && !self.isEquipped(h)) {
                        // onEquipped fires only when equipReplacing succeeds.
                        if (self.equipReplacing(h, victim) && onEquipped != null) {
                            onEquipped.call();
                        }
                    }
                }
            });
            return false;   // async — completion signaled through onEquipped
        } else {
            // Below the cap, or a Heavy swap frees a slot. With forced null, only a full list
            // blocks the equip.
            return equipReplacing(hero, forced);  // sync — equips now
        }
    }

    /**
     * Equip with a known victim, no prompts. Displaces the forced Heavy
     * replacement (if any) and {@code toReplace} (if equipped); if either
     * unequip fails or there is still no room, the trinket goes back into
     * the backpack and false is returned.
     */
    public boolean equipReplacing(Hero hero, EquipTrinket toReplace) {
        if (isEquipped(hero)) return true;

        // Take this trinket out of the backpack while displacing others.
        detach(hero.belongings.backpack);
        // forced displacement first
        EquipTrinket forced = forcedReplacement(hero.belongings.equippedTrinkets, this);
        // Skipped when forced is also the chosen victim, so it is never unequipped twice.
        if (forced != null && forced != toReplace) {
            // Displaced trinkets are collected into the backpack. If this fails, this trinket goes
            // back to the backpack before returning.
            if (!forced.doUnequip(hero, true, false)) {
                collect(hero.belongings.backpack);
                return false;
            }
        }
        // then the caller's victim
        if (toReplace != null && toReplace.isEquipped(hero)) {
            // A victim that is no longer equipped is ignored.
            if (!toReplace.doUnequip(hero, true, false)) {
                collect(hero.belongings.backpack);
                return false;
            }
        }
        // Final room check after displacement. A null victim at the cap ends here, with the
        // trinket back in the backpack.
        if (hero.belongings.equippedTrinkets.size() >= hero.belongings.trinketSlotCap()) {
            collect(hero.belongings.backpack);
            return false;
        }
        // Added before activate and updateTrinketUI run, so isEquipped is already true for both.
        hero.belongings.equippedTrinkets.add(this);
        // Equipping costs timeToEquip and ends the hero's action.
        hero.spendAndNext(timeToEquip(hero));
        activate(hero);
        GameHooks.invalidateListenerCache();
        updateTrinketUI();
        return true;
    }

    /**
     * Per-turn hook. Default no-op; subclasses override to do work each
     * hero turn.
     */
    public void onTrinketTurn(Hero hero) {}

    @Override
    public boolean doUnequip(Hero hero, boolean collect, boolean single){
        // Read before super runs, so the list removal below happens only for a trinket that was
        // equipped at the start.
        boolean wasEquipped = isEquipped(hero);
        if (super.doUnequip(hero, collect, single)){
            if (wasEquipped && hero.belongings.equippedTrinkets.remove(this)){
                // onDetach() runs only when the item actually landed in
                // the backpack.
                if (hero.belongings.backpack.contains(this)) onDetach();
            }
            // Cache and button refresh on every successful unequip, even when this was not
            // equipped.
            GameHooks.invalidateListenerCache();
            updateTrinketUI();
            return true;
        }
        return false;
    }

    @Override
    public boolean isEquipped( Hero hero ) {
        // A null hero is never equipped. Membership uses the list's contains.
        return hero != null && hero.belongings.equippedTrinkets.contains(this);
    }

    // Default no-op for passive trinkets (they stay wearable but never
    // produce a button).

    public boolean hasActiveAbility() { return false; }
    public void executeActiveAbility(Hero hero) { /* no-op */ }
    public Image activeAbilityIcon() { return null; }
    public String activeAbilityName() { return ""; }

    /**
     * One shared button for all trinkets. updateTrinketUI throws it away and rebuilds it from
     * scratch.
     */
    public static MultiMethodButton globalTrinketButton = null;
    /** Remembers which trinket was last selected from the button menu. */
    public static String lastSelectedTrinketId;

    /**
     * Re-adds the trinket button to the current scene if it exists but
     * has no parent.
     */
    public static void ensureButtonInScene() {
        // Nothing to do without a button, or when it already has a parent.
        if (globalTrinketButton == null || globalTrinketButton.parent != null) return;
        Scene s = Game.scene();
        if (s == null || !s.exists) return;
        s.add(globalTrinketButton);
    }

    /**
     * Update the global trinket button after equip/unequip.
     * Collects all equipped trinkets with active abilities into one
     * MultiMethodButton at the right edge of the UI.
     */
    public static void updateTrinketUI() {
        // The old button is always discarded first, so an early return below leaves no button
        // rather than a stale one.
        if (globalTrinketButton != null) {
            if (globalTrinketButton.parent != null) {
                globalTrinketButton.parent.remove(globalTrinketButton);
            }
            globalTrinketButton = null;
        }

        if (Dungeon.hero == null) return;

        java.util.List<MultiMethodButton.TriggerMethod> methods = new java.util.ArrayList<>();
        for (EquipTrinket t : Dungeon.hero.belongings.activeTrinkets()) {
            if (t.hasActiveAbility()) methods.add(t);
        }
        // No equipped trinket has an active ability, so no button is built.
        if (methods.isEmpty()) return;

        RectF frameRect = CompositeTagSpriteSheet.film.get(CompositeTagSpriteSheet.TRINKET_OCCUPIED_BG);

        // lastSelectedTrinketId, a class name from methodId, restores the previous selection
        // across rebuilds.
        globalTrinketButton = MultiMethodButton.create(
                methods,
                lastSelectedTrinketId,
                frameRect,
                new MultiMethodButton.OnSelectListener() {
                    @Override
                    public void onSelect(MultiMethodButton.TriggerMethod method) {
                        // Remembered even when the checks below stop the ability.
                        lastSelectedTrinketId = method.methodId();
                        // Only fire for a trinket that is still equipped,
                        // and before counting the use.
                        Hero h = Dungeon.hero;
                        if (h == null || !h.isAlive() || !h.ready) return;
                        // The cast holds because only EquipTrinkets are added to methods.
                        if (!((EquipTrinket) method).isEquipped(h)) return;
                        // Counted only after every check passes, and before the ability runs.
                        Catalog.countUse(method.getClass());
                        ((EquipTrinket) method).executeActiveAbility(Dungeon.hero);
                    }
                });

        // create may return null, and then no button is shown.
        if (globalTrinketButton != null) {
            globalTrinketButton.setSize(20, 20);
            // Anchor to the right edge; the camera is assigned before setPos.
            globalTrinketButton.camera = GameScene.uiCamera;
            // x = uiCamera.width - 20. On a 200-wide camera, for example, x is 180, at y 65.
            globalTrinketButton.setPos(
                    GameScene.uiCamera.width - globalTrinketButton.width(), 65);
            com.watabou.noosa.Scene scene = Game.scene();
            // Attached only to a live scene. ensureButtonInScene can attach it later.
            if (scene != null && scene.exists) scene.add(globalTrinketButton);
        }
    }

    // --- MultiMethodButton.TriggerMethod: trinkets ARE their own trigger ---

    @Override
    public String methodId()   { return getClass().getName(); }
    /**
     * Only one trinket per class can be equipped, so the class-name methodId is unique among the
     * button's entries.
     */
    @Override
    public String triggerName() { return activeAbilityName(); }
    @Override
    public Image getIcon()     { return activeAbilityIcon(); }
    @Override
    public String getOverlayText() { return status(); }
}
