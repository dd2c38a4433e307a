package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRangerRewards;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ForestRangerSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * The ranger's reward picker. The offers come from {@link ForestRanger.Quest#offer()}; granting one
 * marks the quest rewarded ({@link ForestRanger.Quest#markRewarded()}) and calls
 * {@link ForestRanger#onRewarded()}.
 *
 * Two kinds of pick:
 * <ul>
 *   <li><b>Trait</b> offers are added to the hero via {@link Trait#addTrait}.</li>
 *   <li><b>Item</b> offers are collected like any pickup; if the pack is full the item drops at the
 *       hero's feet.</li>
 * </ul>
 *
 * A trait the hero already owns ({@link Trait#getTrait}) is shown but disabled. If there are no offers
 * at all, the window only shows a message and a close button. Each pick leads with the reward's
 * category title, then its name; the info button opens the pick's info window.
 */
public class WndForestRangerReward extends SafeWindow {

    private static final int WIDTH = 120;
    private static final int BTN_HEIGHT = 22;
    private static final int INFO_SIZE = 18;
    private static final int GAP = 2;

    private final ForestRanger ranger;

    /**
     * The layout is built once, here; buildBody reads this.ranger, so the field must be set first.
     */
    public WndForestRangerReward( ForestRanger ranger ) {
        this.ranger = ranger;

        initLayout( WIDTH, maxScreenHeight(16) );
    }

    protected void buildBody( VBox root ) {
        root.gap( GAP );

        IconTitle titlebar = new IconTitle();
        titlebar.icon( new ForestRangerSprite() );
        titlebar.label( Messages.get(WndForestRangerReward.class, "title") );
        titlebar.setRect( 0, 0, WIDTH, 0 );
        root.addItem( titlebar, WIDTH, titlebar.height(), LayoutAlign.STRETCH );

        root.addSpacer( GAP );
        RenderedTextBlock message = PixelScene.renderTextBlock( Messages.get(WndForestRangerReward.class, "message"), 6 );
        root.addItem( message, LayoutAlign.STRETCH );

        root.addSpacer( GAP * 2 );

        // One list per window. Each row's callbacks capture their own offer, so the pick that is
        // granted is always the row that was clicked.
        ArrayList<ForestRangerRewards.Offer> offered = ForestRanger.Quest.offer();

        if (offered.isEmpty()) {
            // nothing to offer: show a message and a close button instead of picks.
            RenderedTextBlock none = PixelScene.renderTextBlock( Messages.get(WndForestRangerReward.class, "empty"), 6 );
            root.addItem( none, LayoutAlign.STRETCH );
            root.addSpacer( GAP * 2 );
            RedButton close = new RedButton( Messages.get(WndForestRangerReward.class, "close" ) ) {
                @Override
                protected void onClick() {
                    // nothing to grant, but the quest still counts as rewarded.
                    ForestRanger.Quest.markRewarded();
                    hide();
                }
            };
            root.addItem( close, WIDTH, INFO_SIZE, LayoutAlign.STRETCH );
            return;
        }

        for (ForestRangerRewards.Offer offer : offered) {
            Item pick = offer.item;
            // The button text is two lines, category title then name. That is why the button is
            // set multiline below.
            RedButton btn = new RedButton( offer.category.title() + "\n" + Messages.titleCase( pick.name() ), 6 ) {
                @Override
                protected void onClick() {
                    confirm( offer );
                }
            };
            btn.icon( iconFor( pick ) );
            // the hero already has this trait: show it, but disabled.
            if (pick instanceof Trait && Trait.getTrait( Dungeon.hero, ((Trait) pick).getClass() ) != null) {
                btn.enable( false );
            }
            // category label + name -> two lines, left-justified.
            btn.leftJustify = true;
            btn.multiline = true;

            IconButton info = new IconButton( Icons.get(Icons.INFO) ) {
                @Override
                protected void onClick() {
                    showInfo( pick );
                }
            };

            HBox row = new HBox();
            row.gap( GAP );
            // The pick button takes all width left after the fixed INFO_SIZE square and the GAP.
            row.addFlex( btn, 1.0f, LayoutAlign.STRETCH );
            row.addItem( info, INFO_SIZE, INFO_SIZE, LayoutAlign.CENTER );

            root.addItem( row, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH );
        }
    }

    /** A reward's icon: its frame from the trait sheet for a trait, the item sprite for anything else. */
    public static Image iconFor( Item item ) {
        if (item instanceof Trait) {
            Image icon = new Image( "fpd/png/traits.png" );
            // The frame index comes from the trait's icon() into the shared trait sheet film.
            icon.frame( TraitsSpriteSheet.getFilm().get( ((Trait) item).icon() ) );
            return icon;
        }
        return new ItemSprite( item );
    }

    /** The pick's info window - the trait's for a trait, the item's for anything else. */
    private static void showInfo( Item item ) {
        if (item instanceof Trait) {
            GameScene.show( new WndInfoTrait( (Trait) item ) );
        } else {
            GameScene.show( new WndInfoItem( item ) );
        }
    }

    /**
     * WndOptions lists "take" as index 0 and "back" as index 1. Only index 0 grants.
     */
    private void confirm( ForestRangerRewards.Offer offer ) {
        Item pick = offer.item;
        GameScene.show( new WndOptions(
            iconFor( pick ),
            Messages.titleCase( pick.name() ),
            Messages.get(WndForestRangerReward.class, "confirm", pick.name() ),
            Messages.get(WndForestRangerReward.class, "take"),
            Messages.get(WndForestRangerReward.class, "back") ) {
            @Override
            protected void onSelect( int index ) {
                // A null parent means this window is already closed, for example after an earlier
                // confirm was taken. This check stops a second confirm dialog from granting again.
                // The window is hidden before grant so it cannot be clicked during the grant.
                if (index == 0 && WndForestRangerReward.this.parent != null) {
                    WndForestRangerReward.this.hide();
                    grant( Dungeon.hero, ranger, offer );
                }
            }
        } );
    }

    /** Grants the chosen reward and marks the quest rewarded. Does nothing once the quest is rewarded. */
    public static void grant( Hero hero, ForestRanger ranger, ForestRangerRewards.Offer offer ) {
        if (hero == null || ForestRanger.Quest.rewarded) return;

        Item pick = offer.item;

        // mark the quest rewarded first, so nothing can grant twice.
        ForestRanger.Quest.markRewarded();

        if (pick instanceof Trait) {
            Trait.addTrait( hero, (Trait) pick );
            GLog.p( Messages.get(WndForestRangerReward.class, "got_trait", pick.name() ) );
        } else {
            // into the pack, or at the hero's feet if it won't fit.
            GLog.p( Messages.get(WndForestRangerReward.class, "got_item", pick.name() ) );
            // collect() returning false means the pack had no room. The "got_item" line has
            // already been logged, and the pack_full warning follows the drop.
            if (!pick.collect()) {
                Heap h = Dungeon.level.drop( pick, hero.pos );
                // The heap may have no sprite yet; the drop animation only plays when one exists.
                if (h.sprite != null) h.sprite.drop();
                GLog.w( Messages.get(WndForestRangerReward.class, "pack_full", pick.name() ) );
            }
        }

        Sample.INSTANCE.play( "sounds/badge.mp3" );
        if (hero.sprite != null) {
            hero.sprite.emitter().burst( Speck.factory( 1 ), 10 );
        }

        // A null ranger still gets the reward; only the ranger callback is skipped.
        if (ranger != null) ranger.onRewarded();
    }
}
