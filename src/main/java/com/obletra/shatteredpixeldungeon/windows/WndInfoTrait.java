/*
 * Shows a window describing one trait, with two layouts chosen by the UI theme setting. With theme
 * 0, an icon titlebar sits above the description, and the description ends with an active or
 * inactive note. Any other theme builds a header of a TraitBadge beside the name and a state
 * subtitle, then a divider, then tinted description text. Theme 1 also gives the badge celestial
 * decorations. The constructor stores the trait before calling initLayout, and buildBody reads
 * that field when it fills the root VBox.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.UITheme;
import com.obletra.shatteredpixeldungeon.ui.UIThemeColors;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Image;

public class WndInfoTrait extends SafeWindow {
	
	/**
	 * Fixed content width shared by every row. The themed header also subtracts the badge and its
	 * gap from this width.
	 */
	private static final int WIDTH = 120;
	/**
	 * Vertical gap between root rows. The plain layout also uses it as a spacer below the
	 * titlebar.
	 */
	private static final float GAP = 3;
	
	private final Trait trait;
	
	public WndInfoTrait( Trait trait ){
		super();
		this.trait = trait;
		initLayout( WIDTH, maxScreenHeight( 16 ) );
	}
	
	@Override
	protected void buildBody( VBox root ){
		// Bottom padding of 2 keeps the last text row off the window edge, and GAP separates every
		// item added below.
		root.pad( 0, 0, 2, 0 ).gap( GAP );

		int themeId = SPDSettings.uiTheme();
		// Only id 0 takes the plain branch. Any other id gets the themed layout, and celestial
		// decorations appear only when the id is exactly 1.
		if( themeId != 0 ){
			UIThemeColors colors = UIThemeColors.current();
			boolean celestial = (themeId == 1);

			//header: badge + name/state
			TraitBadge badge = new TraitBadge( trait, colors, celestial );
			// 30x24 matches the slot the header gives the badge below, and TraitBadge.layout
			// places its parts inside that box.
			badge.setSize( 30, 24 );

			VBox titleCol = new VBox();
			titleCol.gap( 2 );
			RenderedTextBlock title = PixelScene.renderTextBlock( trait.name(), 9 );
			title.hardlight( UITheme.current().titleColor );
			titleCol.addItem( title, LayoutAlign.STRETCH );
			// The same isActive check picks both the subtitle key and its colour, so the text and
			// its tint always agree.
			String subtitle = Messages.get( this, trait.isActive() ? "sub_active" : "sub_inactive" );
			RenderedTextBlock subTxt = PixelScene.renderTextBlock( subtitle, 6 );
			subTxt.hardlight( trait.isActive() ? colors.traitSubActive : colors.traitSubInactive );
			titleCol.addItem( subTxt, LayoutAlign.STRETCH );

			HBox header = new HBox();
			header.gap( 4 );
			header.addItem( badge, 30, 24, LayoutAlign.CENTER );
			header.addFlex( titleCol, 1f, LayoutAlign.CENTER );
			// 120 − 30 (badge) − 4 (header gap) = 86, the width left for the name and subtitle
			// column.
			titleCol.packToWidth( WIDTH - 34 );
			header.packToWidth( WIDTH );
			root.addItem( header, WIDTH, -1, LayoutAlign.STRETCH );

			// A one-pixel-high divider spanning the full width separates the header from the
			// description.
			root.addItem( new ColorBlock( WIDTH, 1, colors.traitDivider ), WIDTH, 1, LayoutAlign.STRETCH );

			RenderedTextBlock descTxt = PixelScene.renderTextBlock( trait.traitDesc(), 6 );
			descTxt.hardlight( colors.traitBodyText );
			root.addItem( descTxt, LayoutAlign.STRETCH );
		} else {
			IconTitle titlebar = new IconTitle();
			Image traitIcon = new Image( "fpd/png/traits.png" );
			// The trait's icon index selects its frame from the traits sprite sheet. The badge
			// does the same.
			traitIcon.frame( TraitsSpriteSheet.getFilm().get( trait.icon() ) );
			titlebar.icon( traitIcon );
			titlebar.label( trait.name(), TITLE_COLOR );
			titlebar.setRect( 0, 0, WIDTH, 0 );
			root.addItem( titlebar, WIDTH, titlebar.height(), LayoutAlign.STRETCH );
			root.addSpacer( GAP );

			// The plain layout has no subtitle, so the state message is appended to the
			// description after a blank line.
			String fullDesc = trait.traitDesc() + "\n\n" + Messages.get( this, trait.isActive() ? "mono_active" : "mono_inactive" );
			RenderedTextBlock txtInfo = PixelScene.renderTextBlock( fullDesc, 6 );
			root.addItem( txtInfo, LayoutAlign.STRETCH );
		}
	}

	/**
	 * Draws the trait badge. The celestial variant uses a cloud backing from the decoration
	 * texture, and adds wings and a star only when the trait is active. The other variant is a
	 * bordered square. The icon is added last in both cases, so it draws over the backing. Parts
	 * the chosen variant does not create stay null, and layout checks each part before placing it.
	 */
	private static final class TraitBadge extends com.watabou.noosa.ui.Component {
		private final boolean celestial;
		private com.watabou.noosa.Image cloudBg;
		private com.watabou.noosa.Image leftWing;
		private com.watabou.noosa.Image rightWing;
		private com.watabou.noosa.Image starFx;
		private com.watabou.noosa.Image icon;
		private com.watabou.noosa.ColorBlock badgeBorder;
		private com.watabou.noosa.ColorBlock badgeFill;

		TraitBadge( Trait trait, UIThemeColors colors, boolean celestial ){
			this.celestial = celestial;
			if( celestial ){
				// Makes sure the decoration texture is available before the Images below refer to
				// it by cache key.
				com.obletra.shatteredpixeldungeon.Chrome.ensureCelestialDecorationsTexture();
				cloudBg = new com.watabou.noosa.Image( com.obletra.shatteredpixeldungeon.Chrome.CACHE_KEY_CELESTIAL_DECO );
				cloudBg.frame( 0, 0, 26, 14 );
				// An inactive trait shows only a faded cloud, with no wings or star.
				if( !trait.isActive() ) cloudBg.alpha( 0.35f );
				add( cloudBg );
				if( trait.isActive() ){
					leftWing = new com.watabou.noosa.Image( com.obletra.shatteredpixeldungeon.Chrome.CACHE_KEY_CELESTIAL_DECO );
					leftWing.frame( 38, 0, 6, 9 );
					add( leftWing );
					rightWing = new com.watabou.noosa.Image( com.obletra.shatteredpixeldungeon.Chrome.CACHE_KEY_CELESTIAL_DECO );
					rightWing.frame( 45, 0, 6, 9 );
					add( rightWing );
					starFx = new com.watabou.noosa.Image( com.obletra.shatteredpixeldungeon.Chrome.CACHE_KEY_CELESTIAL_DECO );
					starFx.frame( 28, 0, 9, 9 );
					add( starFx );
				}
			} else {
				// The 22x22 border sits under a 20x20 fill. Layout places the fill one pixel right
				// and down, which leaves a one-pixel border visible on each side.
				badgeBorder = new com.watabou.noosa.ColorBlock( 22, 22, colors.traitCardBorder );
				if( !trait.isActive() ) badgeBorder.alpha( 0.45f );
				add( badgeBorder );

				badgeFill = new com.watabou.noosa.ColorBlock( 20, 20, colors.traitCardBg );
				add( badgeFill );
			}

			icon = new com.watabou.noosa.Image( "fpd/png/traits.png" );
			icon.frame( TraitsSpriteSheet.getFilm().get( trait.icon() ) );
			// Inactive traits dim the icon to half opacity in both variants.
			if( !trait.isActive() ) icon.alpha( 0.5f );
			add( icon );
		}

		@Override
		protected void layout(){
			// Offsets are relative to the badge origin, so moving the badge moves every part. For
			// example, the cloud starts at x + 4 and, being 26 wide, ends at x + 30.
			if( celestial ){
				if( cloudBg != null ){ cloudBg.x = x + 4; cloudBg.y = y + 8; }
				if( leftWing != null ){ leftWing.x = x + 3; leftWing.y = y + 7; }
				if( rightWing != null ){ rightWing.x = x + 25; rightWing.y = y + 7; }
				if( starFx != null ){ starFx.x = x + 20; starFx.y = y; }
			} else {
				if( badgeBorder != null ){ badgeBorder.x = x + 4; badgeBorder.y = y + 1; }
				if( badgeFill != null ){ badgeFill.x = x + 5; badgeFill.y = y + 2; }
			}
			// The icon sits 2 pixels further right in the celestial variant.
			if( icon != null ){ icon.x = x + (celestial ? 9 : 7); icon.y = y + 4; }
		}
	}
}
