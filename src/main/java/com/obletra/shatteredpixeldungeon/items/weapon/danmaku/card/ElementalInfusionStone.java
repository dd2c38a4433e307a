/*
 * Stamps one of eight element types onto a danmaku spell card, one stone per use. The infuse
 * action, which is also the default action, records the hero in curUser and opens a bag window.
 * That window enables only spell cards whose isDanmaku check passes. On selection, onSelect takes
 * the card out of the backpack, writes the stone's element onto it and puts it back, dropping it
 * at the hero's cell if it will not fit, then detaches the stone and charges a turn. The stone's
 * own elementType also drives its glow colour, name, description, save data and which stones stack
 * together.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.particles.PurpleParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Elemental Infusion Stone - An item used to infuse danmaku cards with elemental properties.
 */
public class ElementalInfusionStone extends Item {

    /**
     * Each constant pairs a resource string with the RGB colour used for the stone's glow. The
     * constant's name(), not elementStr, is what title() looks up and what the bundle stores.
     */
    public static enum ElementType {
        FIRE("FIRE_ELEMENT", 0xFF4422),
        FROST("ICE_ELEMENT", 0x66CCFF),
        LIGHTNING("ELECTRICITY_ELEMENT", 0xFFFF44),
        ACID("CORROSION_ELEMENT", 0x886622),
        LIGHT("LIGHT_ELEMENT", 0xFFFFCC),
        DARK("DARK_ELEMENT", 0x444444),
        DISINTEGRATE("DISINTEGRATE_ELEMENT", 0x6600FF),
        HIGH_ENERGY("HIGH_ENERGY_ELEMENT", 0xFF66CC);

        public final String elementStr;
        public final int color;

        private ElementType(String elementStr, int color) {
            this.elementStr = elementStr;
            this.color = color;
        }

        /**
         * Localised label keyed by the constant name under the enum class, so FIRE looks up the
         * key "FIRE".
         */
        public String title() {
            return Messages.get(ElementType.class, name());
        }
    }

    /**
     * Read by onSelect at the moment a card is chosen, so this stone's element at that time is
     * what the card receives.
     */
    public ElementType elementType;

    /**
     * Once anonymize() sets it, name() and info() show catalog text with no element. The
     * storeInBundle below does not write this flag.
     */
    private boolean anonymous = false;
    public void anonymize() { anonymous = true; }

    {
        image = ItemSpriteSheet.SHARD;
        stackable = true;
        defaultAction = AC_INFUSE;
        // values()[0] is FIRE, so a stone that never goes through random() or a restore is a fire
        // stone.
        elementType = ElementType.values()[0];
    }

    {
        // Together with isIdentified() returning true, the stone never shows as unidentified.
        levelKnown = true;
        cursedKnown = true;
    }

    @Override
    public Item random() {
        // Random.Int(n) yields 0..n-1, so each of the eight elements is equally likely. Returning
        // this lets the caller use the same instance.
        elementType = ElementType.values()[Random.Int(ElementType.values().length)];
        return this;
    }

    @Override
    public ItemSprite.Glowing glowing() {
        // The glow colour comes straight from the element, e.g. FIRE glows 0xFF4422, with a 1.5
        // period.
        return new ItemSprite.Glowing(elementType.color, 1.5f);
    }

    /**
     * As a compile-time string constant, this is already set when the instance initializer above
     * assigns it to defaultAction.
     */
    private static final String AC_INFUSE = "INFUSE";

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        actions.add(AC_INFUSE);
        return actions;
    }

    @Override
    public void execute(Hero hero, String action) {
        // The base actions are handled first. curUser must be set before the window opens, because
        // onSelect reads it later to reach the backpack, position and sprite.
        super.execute(hero, action);
        if (action.equals(AC_INFUSE)) {
            curUser = hero;
            // Selection happens later in onSelect. No turn is spent until a card is actually
            // chosen.
            GameScene.selectItem(itemSelector);
        }
    }

    @Override
    public String name() {
        if (anonymous) {
            return Messages.get(this, "catalog_name");
        }
        return Messages.get(this, "name", elementType.title());
    }

    @Override
    public String info() {
        if (anonymous) {
            return Messages.get(this, "catalog_desc");
        }
        return Messages.get(this, "desc", elementType.title());
    }

    @Override
    public boolean isUpgradable() {
        return false;
    }

    @Override
    public boolean isIdentified() {
        return true;
    }

    private static final String ELEMENT_KEY = "infusion_element";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(ELEMENT_KEY, elementType.name());
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // A bundle without the key keeps the initializer's FIRE. A stored name that matches no
        // constant makes valueOf throw, and the catch also falls back to FIRE.
        if (bundle.contains(ELEMENT_KEY)) {
            try {
                elementType = ElementType.valueOf(bundle.getString(ELEMENT_KEY));
            } catch (Exception e) {
                elementType = ElementType.FIRE;
            }
        }
    }

    /**
     * Kept as an instance field so its callbacks can read this stone's elementType and detach this
     * stone through ElementalInfusionStone.this.
     */
    private final WndBag.ItemSelector itemSelector = new WndBag.ItemSelector() {

        @Override
        public String textPrompt() {
            return Messages.get(ElementalInfusionStone.class, "prompt");
        }

        @Override
        public Class<? extends Bag> preferredBag() {
            return Belongings.Backpack.class;
        }

        @Override
        public boolean itemSelectable(Item item) {
            // Only danmaku spell cards are selectable in the bag window. Everything else is greyed
            // out.
            return item instanceof SpellCard && ((SpellCard) item).isDanmaku();
        }

        @Override
        public void onSelect(Item item) {
            // A null item means the window closed without a choice. Returning here keeps the stone
            // and spends no time.
            if (item == null || !(item instanceof SpellCard)) return;

            SpellCard card = (SpellCard) item;
            // The element is written on the instance that detach returns, and that same instance
            // is the one collected or dropped below.
            card = (SpellCard) card.detach(curUser.belongings.backpack);
            card.element = elementType;

            Catalog.countUse(ElementalInfusionStone.class);

            // If collect fails, for example because the backpack is full, the card is dropped on
            // the hero's cell and its sprite plays the drop animation.
            if (!card.collect(curUser.belongings.backpack)) {
                Dungeon.level.drop(card, curUser.pos).sprite.drop();
            }

            // The stone is removed only after the card has been re-stored, so the card is back
            // with the hero before the stone goes.
            ElementalInfusionStone.this.detach(curUser.belongings.backpack);

            // card.name() is read after the element was set, so the message reflects the infused
            // card.
            GLog.p(Messages.get(ElementalInfusionStone.class, "infused", elementType.title(), card.name()));

            curUser.sprite.operate(curUser.pos);
            curUser.sprite.centerEmitter().start(PurpleParticle.BURST, 0.05f, 10);
            Sample.INSTANCE.play("fpd/mp3/danmaku/dmk_infuse.mp3", 1, Random.Float(0.97f, 1.03f));

            // One turn is charged for infusing, then the hero is marked busy.
            curUser.spend(1f);
            curUser.busy();
        }
    };

    @Override
    public boolean isSimilar(Item item) {
        // Two stones are similar only if the base check passes and their elements match, so a fire
        // stone and a frost stone stay in separate stacks. Any non-stone gives false.
        if (item instanceof ElementalInfusionStone) {
            ElementalInfusionStone other = (ElementalInfusionStone) item;
            return super.isSimilar(item) && elementType == other.elementType;
        }
        return false;
    }
}
