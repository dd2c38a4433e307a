/*
 * Runs the jungle alchemist's dialogue, building its text and buttons from the static
 * JungleAlchemist.Quest state. Buttons start brewing, drink or refuse the taste, or list reward
 * offers. Each offer button opens a RewardWindow on top of this window. Confirming there calls
 * selectReward, which takes and gives the item, then opens a fresh WndJungleAlchemist so the new
 * Quest state decides what is shown.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.JungleAlchemist;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.JungleAlchemistSprite;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Reflection;

public class WndJungleAlchemist extends SafeWindow {

	private static final int WIDTH     = 120;
	private static final int BTN_HEIGHT = 18;
	private static final int REWARD_BTN_HEIGHT = 22;
	private static final int GAP        = 4;

	private final JungleAlchemist npc;

	public WndJungleAlchemist(JungleAlchemist npc){
		this.npc = npc;
		initLayout( WIDTH, maxScreenHeight( 16 ) );
	}

	@Override
	protected void buildBody( VBox root ){
		root.gap( GAP );

		IconTitle titlebar = new IconTitle();
		titlebar.icon( new JungleAlchemistSprite() );
		titlebar.label( Messages.titleCase( Messages.get(JungleAlchemist.class, "name") ) );
		titlebar.setRect( 0, 0, WIDTH, 0 );
		root.addItem( titlebar, WIDTH, titlebar.height(), LayoutAlign.STRETCH );

		String msg;
		// The checks run in order: not given, then active, then not yet rewarded, then rewarded.
		// The first match picks the message.
		if (!JungleAlchemist.Quest.given){
			msg = Messages.get(WndJungleAlchemist.class, "intro", 30);
		} else if (JungleAlchemist.Quest.active()){
			msg = Messages.get(WndJungleAlchemist.class, "progress", JungleAlchemist.Quest.turnsLeft());
		} else if (!JungleAlchemist.Quest.rewarded){
			// picksLeft of 2 or more takes priority over the perfect flag.
			if (JungleAlchemist.Quest.picksLeft >= 2)      msg = Messages.get(WndJungleAlchemist.class, "reward_perfect");
			else if (JungleAlchemist.Quest.perfect)        msg = Messages.get(WndJungleAlchemist.class, "reward_second");
			else                                           msg = Messages.get(WndJungleAlchemist.class, "reward");
		} else {
			msg = Messages.get(WndJungleAlchemist.class, "taste", 5, 2);
		}

		RenderedTextBlock text = PixelScene.renderTextBlock( msg, 6 );
		root.addItem( text, LayoutAlign.STRETCH );

		// Buttons follow their own checks on completed and rewarded. Any state matching none of
		// them, such as a quest that is given but not completed, gets only the ok button.
		if( !JungleAlchemist.Quest.given ){
			RedButton accept = new RedButton( Messages.get(WndJungleAlchemist.class, "accept") ){
				@Override
				protected void onClick(){
					hide();
					npc.startBrewing();
				}
			};
			root.addItem( accept, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH );
			RedButton later = new RedButton( Messages.get(WndJungleAlchemist.class, "later") ){
				@Override
				protected void onClick(){ hide(); }
			};
			root.addItem( later, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH );

		} else if( JungleAlchemist.Quest.completed && JungleAlchemist.Quest.rewarded && !JungleAlchemist.Quest.tasted ){
			RedButton drink = new RedButton( Messages.get(WndJungleAlchemist.class, "drink") ){
				@Override
				protected void onClick(){
					hide();
					JungleAlchemist.Quest.taste(Dungeon.hero);
					npc.leave("farewell");
				}
			};
			root.addItem( drink, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH );
			RedButton refuse = new RedButton( Messages.get(WndJungleAlchemist.class, "refuse") ){
				@Override
				protected void onClick(){
					hide();
					JungleAlchemist.Quest.tasted = true;
					npc.leave("farewell");
				}
			};
			root.addItem( refuse, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH );

		} else if( JungleAlchemist.Quest.completed && !JungleAlchemist.Quest.rewarded ){
			for (Item it : JungleAlchemist.Quest.offer){
				// Button labels and icons come from a fresh instance of each offer's class, with
				// potions anonymized. The real offered item is only passed on to RewardWindow.
				Item shown = Reflection.newInstance(it.getClass());
				if (shown instanceof Potion) ((Potion) shown).anonymize();
				RedButton b = new RedButton( Messages.titleCase( shown.name() ), 7 ){
					@Override
					protected void onClick(){
						// This window stays open under the RewardWindow, so cancelling returns to
						// the list.
						GameScene.show(new RewardWindow( shown, it ));
					}
				};
				b.leftJustify = true;
				b.multiline = true;
				b.icon( new ItemSprite( shown ) );
				root.addItem( b, WIDTH, REWARD_BTN_HEIGHT, LayoutAlign.STRETCH );
			}

		} else {
			RedButton ok = new RedButton( Messages.get(WndJungleAlchemist.class, "ok") ){
				@Override
				protected void onClick(){ hide(); }
			};
			root.addItem( ok, WIDTH, BTN_HEIGHT, LayoutAlign.STRETCH );
		}
	}

	/**
	 * Hides this window, removes the chosen item from the offers, identifies it and gives it.
	 * Reopening the window rebuilds the dialogue from the updated Quest flags.
	 */
	private void selectReward( Item reward ){
		hide();
		JungleAlchemist.Quest.takeOffer(reward);
		reward.identify();
		give(reward);
		GameScene.show(new WndJungleAlchemist(npc));
	}

	private void give( Item item ){
		// If collect fails, the item is dropped at the NPC's position and plays its drop animation
		// instead of being picked up.
		if (item.collect()) {
			GameScene.pickUp(item, npc.pos);
			Sample.INSTANCE.play("sounds/item.mp3");
			GLog.i( Messages.capitalize(Messages.get(Dungeon.hero, "you_now_have", item.name())) );
		} else {
			Dungeon.level.drop(item, npc.pos).sprite.drop();
		}
	}

	/**
	 * Adds confirm and cancel buttons below the item info window, using WndSadGhost's message keys
	 * for their labels.
	 */
	private class RewardWindow extends WndInfoItem {
		public RewardWindow(Item shown, Item item) {
			super(shown);

			RedButton confirm = new RedButton( Messages.get(WndSadGhost.class, "confirm") ){
				@Override
				protected void onClick(){
					// Closes this info window first, and selectReward then hides the outer
					// WndJungleAlchemist.
					RewardWindow.this.hide();
					selectReward(item);
				}
			};
			// The buttons split the width with a 2-pixel gap. For example, width 120 gives confirm
			// 0–59 and cancel 61–120.
			confirm.setRect( 0, height + 2, width/2 - 1, 16 );
			add( confirm );

			RedButton cancel = new RedButton( Messages.get(WndSadGhost.class, "cancel") ){
				@Override
				protected void onClick(){ RewardWindow.this.hide(); }
			};
			cancel.setRect( confirm.right() + 2, height + 2, confirm.width(), 16 );
			add( cancel );

			// The window grows to the cancel button's bottom, which is 18 pixels taller: a 2-pixel
			// gap plus the 16-pixel button.
			resize( width, (int) cancel.bottom() );
		}
	}
}
