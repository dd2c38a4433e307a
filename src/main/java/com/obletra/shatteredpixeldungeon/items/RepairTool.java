/*
 * An item with two actions, repair and recycle, each of which stores the hero in curUser and opens
 * a bag selector whose onSelect callback then reads curUser. Repair picks a material class and a
 * restore share from the armor's class or tier, consumes that material from the backpack and
 * raises an inner armor's durability. Recycle destroys the chosen armor, gives back any attached
 * seal and passes material counts to grantMaterials. For inner armor those counts are first scaled
 * by remaining durability through calculateDrop.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.ClothArmor;
import com.obletra.shatteredpixeldungeon.items.armor.LeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.MailArmor;
import com.obletra.shatteredpixeldungeon.items.armor.PlateArmor;
import com.obletra.shatteredpixeldungeon.items.armor.ScaleArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.BoiledLeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.FullPlateArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.LamellarArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.QuiltedArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.RattanArmor;
import com.obletra.shatteredpixeldungeon.items.armor.RivetedMailArmor;
import com.obletra.shatteredpixeldungeon.items.materials.ClothMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.materials.LeatherMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.MaterialItem;
import com.obletra.shatteredpixeldungeon.items.materials.VineMaterial;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class RepairTool extends Item implements CustomItemTexture {

    {
        // image 0 is an index into the custom sheet returned by itemTexture and itemFilm, not into
        // the default item sprites.
        image = 0;
        stackable = false;
        defaultAction = AC_REPAIR;
    }

    public static final String AC_REPAIR = "repair";
    public static final String AC_RECYCLE = "recycle";

    @Override
    public Object itemTexture() {
        return "fpd/png/new_items.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return NewItemsSpriteSheet.film;
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        actions.add(AC_REPAIR);
        actions.add(AC_RECYCLE);
        return actions;
    }

    @Override
    public boolean isIdentified() {
        return true;
    }

    @Override
    public void execute( Hero hero, String action ) {
        super.execute( hero, action );

        if (action.equals(AC_REPAIR)) {
            // curUser must be set before the selector opens because both onSelect callbacks use
            // it, not the hero argument, to find belongings, sprite and position.
            curUser = hero;
            GameScene.selectItem(repairSelector);
        } else if (action.equals(AC_RECYCLE)) {
            curUser = hero;
            GameScene.selectItem(recycleSelector);
        }
    }

    private final WndBag.ItemSelector repairSelector = new WndBag.ItemSelector() {
        @Override
        public String textPrompt() { return Messages.get(RepairTool.class, "repair_prompt"); }
        @Override public boolean itemSelectable(Item item) {
            return item instanceof InnerArmor && ((InnerArmor) item).isRepairable();
        }
        @Override
        public void onSelect(Item item) {
            // The selectable filter is checked again here; a null item fails the instanceof test
            // and returns without doing anything.
            if (!(item instanceof InnerArmor) || !((InnerArmor)item).isRepairable()) return;
            InnerArmor ia = (InnerArmor) item;
            if (ia.durability >= ia.maxDurability) {
                GLog.w(Messages.get(RepairTool.class, "durability_full"));
                return;
            }

            Class<?extends MaterialItem> requiredMatClass;
            float restorePercent = 1.0f;

            //material consumed and share of max durability restored depend on the armor type
            if (ia instanceof QuiltedArmor || ia.tier == 1) {
                requiredMatClass = ClothMaterial.class;
            } else if (ia instanceof RattanArmor ) {
                requiredMatClass = VineMaterial.class;
            } else if (ia instanceof BoiledLeatherArmor || ia.tier == 2) {
                requiredMatClass = LeatherMaterial.class;
            } else if (ia instanceof RivetedMailArmor || ia.tier == 3) {
                requiredMatClass = IronChunk.class;
            } else if (ia instanceof LamellarArmor || ia.tier == 4) {
                requiredMatClass = IronChunk.class;
                restorePercent = 0.65f;
            } else if (ia instanceof FullPlateArmor || ia.tier == 5) {
                requiredMatClass = IronChunk.class;
                restorePercent = 0.40f;
            } else {
                requiredMatClass = IronChunk.class;
            }

            // The material is instantiated only to read its display name for messages; if
            // reflection fails, an IronChunk supplies the name instead.
            MaterialItem sampleMat;
            try {
                sampleMat = requiredMatClass.newInstance();
            } catch (Exception e) {
                sampleMat = new IronChunk();
            }
            String matName = sampleMat.name();

            // The material is removed before durability changes, so a repair never happens without
            // its cost.
            Item patch = curUser.belongings.getItem(requiredMatClass);
            if (patch == null || patch.quantity() <= 0) {
                GLog.w(Messages.get(RepairTool.class, "no_patch", matName));
                return;
            }

            patch.detach(curUser.belongings.backpack);
            float restoreAmount = ia.maxDurability * restorePercent;
            // The min clamps the result: durability 80 of 100 plus 65 would be 145 and is stored
            // as 100.
            ia.durability = Math.min(ia.maxDurability, ia.durability + restoreAmount);

            curUser.sprite.operate(curUser.pos);
            com.watabou.noosa.audio.Sample.INSTANCE.play( "sounds/sturdy.mp3" );
            curUser.sprite.emitter().start(Speck.factory(2), 0.1f, 10);

            GLog.p(Messages.get(RepairTool.class, "repaired", matName, ia.name()));
            Catalog.countUse(RepairTool.class);
            Catalog.countUse(requiredMatClass);
            updateQuickslot();
        }
    };

    private final WndBag.ItemSelector recycleSelector = new WndBag.ItemSelector() {
        @Override public String textPrompt() { return Messages.get(RepairTool.class, "recycle_prompt"); }
        @Override public boolean itemSelectable(Item item) {
            // Every Armor can be selected, but an InnerArmor only when isRecyclable is true.
            return item instanceof Armor || (item instanceof InnerArmor && ((InnerArmor) item).isRecyclable());
        }
        @Override
        public void onSelect(Item item) {
            if (item == null) return;

            // InnerArmor is tested first, so an item matching it always takes the
            // durability-scaled path rather than the fixed outer-armor yields.
            if (item instanceof InnerArmor) {
                if (!((InnerArmor) item).isRecyclable()) return;
                recycleInnerArmor((InnerArmor) item);
            } else if (item instanceof Armor) {
                recycleOuterArmor((Armor) item);
            }
        }
    };

    /**
     * Equipped items are matched by reference and their slot is cleared directly. Anything else is
     * removed from the backpack with detachAll, so the whole stack goes.
     */
    private static void consumeFromHero(Hero hero, Item item) {
        if (item == null) return;
        if (hero.belongings.armor == item) {
            hero.belongings.armor = null;
        } else if (hero.belongings.innerArmor == item) {
            hero.belongings.innerArmor = null;
        } else {
            item.detachAll(hero.belongings.backpack);
        }
    }

    private void recycleOuterArmor(Armor outerArmor) {
        int clothCount = 0;
        int leatherCount = 0;
        int ironCount = 0;
        // The first matching branch sets exactly one counter, so outer armor yields one piece of a
        // single material, except tier 5 or PlateArmor, which yields two iron.
        if (outerArmor instanceof ClothArmor || outerArmor.tier == 1) {
            clothCount = 1;
        } else if (outerArmor instanceof LeatherArmor || outerArmor.tier == 2) {
            leatherCount = 1;
        } else if (outerArmor instanceof MailArmor || outerArmor.tier == 3) {
            ironCount = 1;
        } else if (outerArmor instanceof ScaleArmor || outerArmor.tier == 4) {
            ironCount = 1;
        } else if (outerArmor instanceof PlateArmor || outerArmor.tier == 5) {
            ironCount = 2;
        } else {
            ironCount = 1;
        }
        //an attached seal is given back to the hero before the armor is destroyed
        if(outerArmor.checkSeal() != null){
            BrokenSeal seal = outerArmor.checkSeal();
            // The warrior shield buff is unlinked from the armor first so it does not keep
            // pointing at an item that is about to be destroyed.
            if(curUser.buff(BrokenSeal.WarriorShield.class) != null){
                curUser.buff(BrokenSeal.WarriorShield.class).setArmor(null);
            }
            // The glyph stays on the seal only if canTransferGlyph allows it; otherwise it is
            // cleared before the seal is returned.
            if (!seal.canTransferGlyph()) seal.setGlyph(null);
            GLog.i( Messages.get(Armor.class,"detach_seal"));
            // If the seal cannot be collected into the backpack, it is dropped on the hero's tile,
            // so it is never lost with the armor.
            if (!seal.collect( curUser.belongings.backpack )) {
                Dungeon.level.drop( seal, curUser.pos ).sprite.drop();
            }
        }

        // The armor is removed before grantMaterials runs, so the new materials are picked up
        // after the old item is gone.
        consumeFromHero(curUser, outerArmor);
        grantMaterials(clothCount, leatherCount, ironCount, outerArmor.name());
    }

    private void recycleInnerArmor(InnerArmor innerArmor) {
        int clothDropCount = 0;
        int leatherDropCount = 0;
        int ironDropCount = 0;

        // durRatio gives the share of durability left, and it scales every base count below.
        float percent = innerArmor.durRatio();
        int baseCloth = 0, baseLeather = 0, baseIron = 0;

        // These branches mirror the outer-armor table. RattanArmor has no class branch, so it
        // falls through to the tier checks or the single-iron default.
        if (innerArmor instanceof QuiltedArmor || innerArmor.tier == 1) {
            baseCloth = 1;
        } else if (innerArmor instanceof BoiledLeatherArmor || innerArmor.tier == 2) {
            baseLeather = 1;
        } else if (innerArmor instanceof RivetedMailArmor || innerArmor.tier == 3) {
            baseIron = 1;
        } else if (innerArmor instanceof LamellarArmor || innerArmor.tier == 4) {
            baseIron = 1;
        } else if (innerArmor instanceof FullPlateArmor || innerArmor.tier == 5) {
            baseIron = 2;
        } else {
            baseIron = 1;
        }

        // Only one base count is non-zero, so at most one material is granted.
        clothDropCount = calculateDrop(baseCloth, percent);
        leatherDropCount = calculateDrop(baseLeather, percent);
        ironDropCount = calculateDrop(baseIron, percent);

        consumeFromHero(curUser, innerArmor);
        grantMaterials(clothDropCount, leatherDropCount, ironDropCount, innerArmor.name());
    }

    //yield scales with remaining durability; the fractional part is the chance of one extra piece
    private int calculateDrop(int baseCount, float percent) {
        // A zero base or no durability left gives nothing, with no random roll.
        if (baseCount <= 0 || percent <= 0f) return 0;
        // Example: base 2 at ratio 0.75 gives expected 1.5, so 1 piece is guaranteed and a roll
        // below 0.5 adds a second. Base 1 at full durability gives exactly 1.
        float expected = (float)baseCount * percent;
        int guaranteed = (int) Math.floor(expected);
        float chance = expected - guaranteed;
        // When chance is 0 the comparison with Random.Float() fails and no extra piece is added.
        int extra = (Random.Float() < chance) ? 1 : 0;
        return guaranteed + extra;
    }

    /**
     * Runs the use animation and sound even when every count is zero, then reports success or an
     * empty result.
     */
    private void grantMaterials(int cloth, int leather, int iron, String targetName) {
        curUser.sprite.operate(curUser.pos);
        com.watabou.noosa.audio.Sample.INSTANCE.play( "sounds/sturdy.mp3" );

        StringBuilder sb = new StringBuilder();
        boolean dropped = false;

        if (cloth > 0) {
            ClothMaterial mat = new ClothMaterial();
            mat.quantity(cloth);
            // Each stack goes into the hero's inventory if doPickUp accepts it; otherwise it is
            // dropped on the hero's tile.
            if (!mat.doPickUp(curUser)) Dungeon.level.drop(mat, curUser.pos).sprite.drop();
            // The summary reads like "2x name " per material, and trim removes the trailing space
            // before it is put into the message.
            sb.append(cloth).append("x ").append(mat.name()).append(" ");
            dropped = true;
        }
        if (leather > 0) {
            LeatherMaterial mat = new LeatherMaterial();
            mat.quantity(leather);
            if (!mat.doPickUp(curUser)) Dungeon.level.drop(mat, curUser.pos).sprite.drop();
            sb.append(leather).append("x ").append(mat.name()).append(" ");
            dropped = true;
        }
        if (iron > 0) {
            IronChunk mat = new IronChunk();
            mat.quantity(iron);
            if (!mat.doPickUp(curUser)) Dungeon.level.drop(mat, curUser.pos).sprite.drop();
            sb.append(iron).append("x ").append(mat.name()).append(" ");
            dropped = true;
        }

        // dropped is true when any count was positive, choosing the success message; otherwise a
        // warning names the destroyed armor with nothing gained.
        if (dropped) {
            GLog.p(Messages.get(RepairTool.class, "recycled_fmt", targetName, sb.toString().trim()));
        } else {
            GLog.w(Messages.get(RepairTool.class, "recycled_empty", targetName));
        }
        updateQuickslot();
    }
}
