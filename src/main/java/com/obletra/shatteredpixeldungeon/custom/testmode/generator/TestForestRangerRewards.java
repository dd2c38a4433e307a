/*
 * A debug item whose GIVE action opens an eight-option menu, and each choice runs one static
 * helper. The helpers hand out a ring, the whistle or a throwing reward, add a trait, age the
 * crystals the hero carries, or reset the Forest Ranger quest state and reopen its reward window.
 * Every helper reports its outcome through the game log.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRangerRewards;
import com.obletra.shatteredpixeldungeon.items.ForestWhistle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.crystal.CrystalCraft;
import com.obletra.shatteredpixeldungeon.items.rings.CrystalRings;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.traits.WildHarvestTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WoodlandStrideTrait;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ranger.MycotoxinKnife;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ranger.ThornJavelin;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndForestRangerReward;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;

/**
 * Test item: gives Forest Ranger rewards and whistle, grants traits,
 * ages crystals and reopens the quest reward window.
 */
public class TestForestRangerRewards extends TestGenerator {

    /**
     * The amount taken off each crystal's creation value per use; it is cast to int for the
     * messages, so it shows as 500.
     */
    private static final float AGE_STEP = 500f;

    {
        image = ItemSpriteSheet.RING_EMERALD;
    }

    private static String rMsg( String key, Object... args ){
        return Messages.get(TestForestRangerRewards.class, key, args );
    }

    @Override
    public String name() {
        return rMsg( "name" );
    }

    @Override
    public String desc() {
        return rMsg( "desc" );
    }

    @Override
    public String actionName(String action, Hero hero) {
        if (action.equals( "GIVE" )) {
            return rMsg( "ac_open" );
        }
        return super.actionName(action, hero);
    }

    @Override
    public void execute(Hero hero, String action) {
        // The parent handles every action first, and only GIVE goes on to open the menu.
        super.execute(hero, action);

        if (!action.equals( "GIVE" )) {
            return;
        }

        GameScene.show(new WndOptions(rMsg( "name" ), rMsg( "prompt" ),
                rMsg( "opt_ring" ),
                rMsg( "opt_whistle" ),
                rMsg( "opt_stride" ),
                rMsg( "opt_harvest" ),
                rMsg( "opt_age", (int) AGE_STEP ),
                rMsg( "opt_reroll" ),
                rMsg( "opt_knife" ),
                rMsg( "opt_javelin" )) {
            @Override
            protected void onSelect(int index) {
                // Each index matches the position of its label in the constructor above. Any other
                // index does nothing.
                switch (index) {
                    case 0: give( CrystalRings.create() ); break;
                    case 1: give( new ForestWhistle() ); break;
                    case 2: trait( hero, new WoodlandStrideTrait() ); break;
                    case 3: trait( hero, new WildHarvestTrait() ); break;
                    case 4: age( hero ); break;
                    case 5: reroll(); break;
                    // The weapon passes through throwingReward, so the hero gets whatever that
                    // method returns, not the bare weapon.
                    case 6: give( ForestRangerRewards.throwingReward( new MycotoxinKnife() ) ); break;
                    case 7: give( ForestRangerRewards.throwingReward( new ThornJavelin() ) ); break;
                    default: break;
                }
            }
        });
    }

    private static void give( Item item ){
        // When collect returns false, a bag-full warning is logged instead of the gain message.
        if (!item.collect()) {
            GLog.w( rMsg( "msg_bag_full", item.name() ) );
        } else {
            GLog.p( rMsg( "msg_gained", item.name() ) );
        }
    }

    private static void trait( Hero hero, Trait trait ){
        // A false result from addTrait is reported as a trait the hero already owns.
        if (Trait.addTrait( hero, trait )) {
            GLog.p( rMsg( "msg_trait_gained", trait.name() ) );
        } else {
            GLog.w( rMsg( "msg_trait_owned", trait.name() ) );
        }
    }

    private static void age( Hero hero ){
        int count = 0;
        for (Item item : hero.belongings) {
            CrystalCraft crystal = CrystalCraft.of( item );
            // Items with no crystal, where of returns null, and dormant crystals are skipped and
            // not counted.
            if (crystal == null || crystal.dormant()) continue;
            // Moves the creation value back by 500; for example, 1200 becomes 700.
            crystal.setCreated( crystal.created() - AGE_STEP );
            count++;
        }
        // Runs once after the loop, not once per crystal.
        Item.updateQuickslot();
        // The count covers only the crystals that were changed, and it can be zero.
        GLog.i( rMsg( "msg_aged", count, (int) AGE_STEP ) );
    }

    private static void reroll(){
        // quest type 0 is replaced by type 1 before offering rewards
        if (ForestRanger.Quest.type == 0) {
            ForestRanger.Quest.type = 1;
        }
        // Marks the quest as processed but not rewarded, and empties the old offer, before the
        // reward window opens with a null argument.
        ForestRanger.Quest.processed = true;
        ForestRanger.Quest.rewarded = false;
        ForestRanger.Quest.rewardOffer.clear();
        GameScene.show(new WndForestRangerReward( null ));
    }
}
