/*
 * Builds a scrollable credits screen: a backdrop and a dimming overlay sit under a full-screen
 * scroll pane, and an exit button sits on top of everything. Each credit is a CreditsBlock that
 * stacks its title, avatar, body, signature, footer and link from the top down and then reports
 * its own height, so the scene can place the next block from the previous block's bottom or right
 * edge. Landscape uses a double-width column with blocks side by side, while portrait stacks them.
 * The developer block also carries a butterfly animation that follows its avatar every frame.
 */
package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.effects.Flare;
import com.obletra.shatteredpixeldungeon.ui.Archs;
import com.obletra.shatteredpixeldungeon.ui.ExitButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.ui.Component;

public class AboutScene extends PixelScene {

	@Override
	public void create() {
		super.create();

		final float COL_WIDTH = 120;
		// In landscape the column is two blocks wide (240) so that pairs of 120-wide blocks fit
		// side by side. In portrait it is a single block wide (120).
		final float COLUMN_WIDTH = landscape() ? COL_WIDTH * 2 : COL_WIDTH;

		int w = Camera.main.width;
		int h = Camera.main.height;

		Archs archs = new Archs();
		archs.setSize(w, h);
		add(archs);

		// Added after the backdrop, so this semi-transparent overlay is drawn over it.
		add( new ColorBlock( w, h, 0x88000000 ));

		// Everything below goes into the pane's content, and the content's final size sets how far
		// the pane can scroll.
		ScrollPane list = new ScrollPane( new Component() );
		add( list );

		Component content = list.content();
		content.clear();

		final int FPD_COLOR = 0x7DD3FC;
		final int SHPX_COLOR = 0x33BB33;
		final int RAIN_COLOR = 0xFAD0D8;

		final int WATA_COLOR = 0x55AAFF;

		final int GDX_COLOR = 0xE44D3C;

		SmartTexture aboutTitleTx = TextureCache.get("interfaces/about_title_signature.png");
		aboutTitleTx.filter(Texture.LINEAR, Texture.LINEAR);
		Image aboutTitle = new Image(aboutTitleTx);
		// Landscape uses 64% of the double column, capped at the screen width minus 16 (for
		// example min(153.6, w-16)). Portrait caps at 134 or w-12. Dividing by the native width
		// gives one uniform scale, so the height keeps the image's aspect ratio.
		float titleTargetW = landscape() ? Math.min(COLUMN_WIDTH * 0.64f, w - 16) : Math.min(134f, w - 12);
		aboutTitle.scale.set(titleTargetW / aboutTitle.width);
		float fpdTop = landscape() ? 8 : 6;
		// width() already includes the scale set above, so the centering has to come after the
		// scaling.
		aboutTitle.x = (w - aboutTitle.width()) / 2f;
		aboutTitle.y = fpdTop;
		align(aboutTitle);
		content.add(aboutTitle);

		float rowTop = aboutTitle.y + aboutTitle.height() + (landscape() ? 5 : 3);

		SmartTexture devAvatarTx = TextureCache.get("interfaces/dev_avatar_fandi.png");
		devAvatarTx.filter(Texture.LINEAR, Texture.LINEAR);
		Image devAvatar = new Image(devAvatarTx);
		devAvatar.scale.set(0.28f);
		SmartTexture devSigTx = TextureCache.get("interfaces/dev_signature_dfan.png");
		devSigTx.filter(Texture.LINEAR, Texture.LINEAR);
		Image devSig = new Image(devSigTx);
		devSig.scale.set(0.15f);
		// horizontal point of the signature that is centered under the block
		float sigFlowerAnchorX = 0.4293478f;
		// Uses the full constructor: no title, an avatar, a body in a handwriting font at size 7,
		// a signature anchored off-centre, and no flare, footer or link.
		CreditsBlock fpd = new CreditsBlock(true, FPD_COLOR,
				null,
				(Image) null,
				devAvatar,
				"Developed by:",
				7,
				"fonts/blue_butterfly_handwriting.ttf",
				devSig,
				sigFlowerAnchorX,
				false,
				null,
				null,
				null);
		Image rainAvatar = Icons.RAINSHOWER.get();
		SmartTexture rainSigTx = TextureCache.get("interfaces/art_signature_rainshower.png");
		rainSigTx.filter(Texture.LINEAR, Texture.LINEAR);
		Image rainSig = new Image(rainSigTx);
		rainSig.scale.set(0.22f);
		// Same shape as the block above, but with the flare on and the signature centred at 0.5.
		CreditsBlock rainshower = new CreditsBlock(true, RAIN_COLOR,
				null,
				(Image) null,
				rainAvatar,
				"_Pixel Art:_",
				6,
				null,
				rainSig,
				0.5f,
				true,
				null,
				null,
				null);

		// Each block is sized with height 0 and grows to fit its content during layout, so
		// height() can be read only after the size or position has been set.
		if (landscape()){
			fpd.setSize( COL_WIDTH, 0 );
			rainshower.setSize( COL_WIDTH, 0 );
			fpd.setPos( (w - COLUMN_WIDTH)/2, rowTop );
			// Vertically centres this block against the developer block. For example, heights of
			// 60 and 40 give an offset of (60-40)*0.5 = 10.
			rainshower.setPos(fpd.right(), rowTop + (fpd.height() - rainshower.height()) * 0.5f);
		} else {
			fpd.setRect( (w - COL_WIDTH)/2, rowTop, COL_WIDTH, 0 );
			rainshower.setRect( (w - COL_WIDTH)/2, fpd.bottom() + 8, COL_WIDTH, 0 );
		}

		// Added after the block's layout, so each update reads the avatar's final position rather
		// than being laid out itself.
		fpd.add(new DeveloperButterflyAura(devAvatar));

		content.add( fpd );
		content.add( rainshower );

		// In landscape the row ends at whichever block is taller. In portrait the second block
		// sits below, so its bottom is the row's bottom.
		float fpdBottom = landscape() ? Math.max(fpd.bottom(), rainshower.bottom()) : rainshower.bottom();

		addLine(fpdBottom + 6, content);

		CreditsBlock shpx = new CreditsBlock(true, SHPX_COLOR,
				"Shattered Pixel Dungeon",
				Icons.SHPX.get(),
				"Developed by: _Jordan Pike_\n" +
				"Based on Pixel Dungeon's open source",
				"studio.example",
				"https://studio.example");

		float shpxTop = fpdBottom + 12;

		if (landscape()){
			// In landscape the block is nudged left by COL_WIDTH/20 (6 units).
			shpx.setRect( (w - COLUMN_WIDTH)/2 - COL_WIDTH/20, shpxTop, COL_WIDTH, 0 );
		} else {
			shpx.setRect( (w - COLUMN_WIDTH)/2, shpxTop, COL_WIDTH, 0 );
		}

		content.add( shpx );

		CreditsBlock alex = new CreditsBlock(false, SHPX_COLOR,
				"Splash Art & Design:",
				Icons.ALEKS.get(),
				"Mira Stone",
				"artist-one.example",
				"https://artist-one.example/");
		alex.setSize(COL_WIDTH/2, 0);
		// In landscape, centring against twice this block's height centres the two half-width rows
		// (this block and its neighbour above, the next one below) against the block on the left.
		if (landscape()) alex.setPos(shpx.right(), shpx.top() + (shpx.height() - alex.height()*2)/2);
		else alex.setPos(w/2f - COL_WIDTH/2, shpx.bottom() + 5);
		content.add(alex);

		CreditsBlock charlie = new CreditsBlock(false, SHPX_COLOR,
				"Sound Effects:",
				Icons.CELESTI.get(),
				"Lena Brook",
				"sfx-artist.example",
				"https://sfx-artist.example");
		// Takes the right half-column beside the block above, sharing its top.
		charlie.setRect(alex.right(), alex.top(), COL_WIDTH/2, 0);
		content.add(charlie);

		CreditsBlock kristjan = new CreditsBlock(false, SHPX_COLOR,
				"Music:",
				Icons.KRISTJAN.get(),
				"Tomas Reed",
				"composer.example",
				"https://composer.example");
		// Shifted right by a quarter column (30 units) so it straddles the two blocks above it.
		kristjan.setRect(alex.right() - COL_WIDTH/4, alex.bottom() + 5, COL_WIDTH/2, 0);
		content.add(kristjan);

		CreditsBlock wata = new CreditsBlock(true, WATA_COLOR,
				"Pixel Dungeon",
				Icons.WATA.get(),
				"Developed by: _Pat Quill_\n" +
				"Inspired by Sam Harlow's Brogue",
				"original-dev.example",
				"https://original-dev.example/");

		if (landscape()){
			wata.setRect( shpx.left(), kristjan.bottom() + 8, COL_WIDTH, 0 );
		} else {
			wata.setRect( shpx.left(), kristjan.bottom() + 8, COL_WIDTH, 0 );
		}

		content.add( wata );

		// Needs the block's laid-out top, so it is added after the setRect call. The line sits 4
		// units above the block.
		addLine(wata.top()-4, content);

		CreditsBlock cube = new CreditsBlock(false, WATA_COLOR,
				"Music:",
				Icons.CUBE_CODE.get(),
				"Nova Tone",
				null, null);
		cube.setSize(COL_WIDTH/2, 0);
		// In landscape it sits a quarter column to the right of the block and is vertically
		// centred against it. In portrait it goes below it.
		if (landscape()) cube.setPos(wata.right() + COL_WIDTH/4, wata.top() + (wata.height() - cube.height())/2);
		else cube.setPos(alex.left() + COL_WIDTH/4, wata.bottom() + 5);
		content.add(cube);

		CreditsBlock gdx = new CreditsBlock(true, GDX_COLOR,
				"libGDX",
				Icons.LIBGDX.get(),
				"ShatteredPD is powered by _libGDX_!",
				"libgdx.com",
				"https://libgdx.com/");

		if (landscape()){
			gdx.setRect(wata.left(), wata.bottom() + 8, COL_WIDTH, 0);
		} else {
			// In portrait the music block sits under the previous block, so this block starts
			// below that one instead.
			gdx.setRect(wata.left(), cube.bottom() + 8, COL_WIDTH, 0);
		}
		content.add(gdx);

		addLine(gdx.top()-4, content);

		CreditsBlock arcnor = new CreditsBlock(false, GDX_COLOR,
				"Pixel Dungeon GDX:",
				Icons.ARCNOR.get(),
				"Ray Colin",
				"social.example/@porter",
				"https://social.example/@porter");
		arcnor.setSize(COL_WIDTH/2, 0);
		// Same pattern: beside the block and centred against it in landscape, below it in
		// portrait.
		if (landscape()) arcnor.setPos(gdx.right(), gdx.top() + (gdx.height() - arcnor.height())/2);
		else arcnor.setPos(alex.left(), gdx.bottom() + 5);
		content.add(arcnor);

		CreditsBlock purigro = new CreditsBlock(false, GDX_COLOR,
				"Shattered GDX Help:",
				Icons.PURIGRO.get(),
				"Dale Fenwick",
				"github.com/gdx-helper",
				"https://github.com/gdx-helper/");
		// Placed 2 units past the neighbour's right edge, at the same top.
		purigro.setRect(arcnor.right() + 2, arcnor.top(), COL_WIDTH/2, 0);
		content.add(purigro);

		CreditsBlock transifex = new CreditsBlock(true, Window.TITLE_COLOR,
				null,
				null,
				"ShatteredPD is community-translated via _Transifex_! Thank you so much to all of Shattered's volunteer translators!",
				"transifex.com/shattered-pixel/...",
				"https://explore.transifex.com/shattered-pixel/shattered-pixel-dungeon/");
		// Centred on the full camera width in both orientations, 12 units below the last row.
		transifex.setRect((Camera.main.width - COL_WIDTH)/2, purigro.bottom() + 12, COL_WIDTH, 0);

		content.add(transifex);

		addLine(transifex.top()-4, content);
		addLine(transifex.bottom()+4, content);

		CreditsBlock freesound = new CreditsBlock(true, Window.TITLE_COLOR, null, null,
				"Shattered Pixel Dungeon uses the following sound samples from _freesound.org_:\n\n" +
				"Creative Commons Attribution License:\n" +
						"_SFX ATTACK SWORD 001.wav_ by _NoiseFox_\n" +
						"_Pack: Slingshots and Longbows_ by _slingmaker_\n" +
						"_Cracking/Crunching, A.wav_ by _EchoLab_\n" +
						"_Extracting a sword.mp3_ by _Rin Sato_\n" +
						"_Pack: Uni Sound Library_ by _sam k42_\n\n" +
				"Creative Commons Zero License:\n" +
						"_Pack: Movie Foley: Swords_ by _Grey Frost_\n" +
						"_machine gun shot 2.flac_ by _clipster_\n" +
						"_m240h machine gun burst 4.flac_ by _clipster_\n" +
						"_Pack: Onomatopoeia_ by _Ben R_\n" +
						"_Pack: Watermelon_ by _fruitfoley_\n" +
						"_metal chain_ by _Chainworks2010_\n" +
						"_Pack: Sword Clashes Pack_ by _MarkHale_\n" +
						"_Pack: Metal Clangs and Pings_ by _clangkid_\n" +
						"_Pack: Stabbing Stomachs & Crushing Skulls_ by _FoleyFrame_\n" +
						"_Sheep bleating_ by _pasturetones_\n" +
						"_Lemon,Juicy,Squeeze,Fruit.wav_ by _Hugo Lima_\n" +
						"_Lemon,Squeeze,Squishy,Fruit.wav_ by _Hugo Lima_",
				"www.freesound.org",
				"https://www.freesound.org");
		// The block is 20 wider than the column and starts 10 further left, so it stays centred on
		// the block above.
		freesound.setRect(transifex.left() - 10, transifex.bottom() + 8, COL_WIDTH + 20, 0);

		content.add(freesound);

		// The content height is the last block's bottom plus a 10-unit margin, which sets the
		// scroll range.
		content.setSize( COLUMN_WIDTH, freesound.bottom() + 10 );

		list.setRect( 0, 0, w, h );
		// Starts the list at its top.
		list.scrollTo( 0, 0 );

		ExitButton btnExit = new ExitButton();
		// Added last, so the button stays in the top-right corner above the scrolling content and
		// never scrolls.
		btnExit.setPos( Camera.main.width - btnExit.width(), 0 );
		add( btnExit );

	}

	@Override
	protected void onBackPressed() {
		ObleTraDungeon.switchScene( TitleScene.class );
	}

	/**
	 * The line keeps x at 0 and spans the whole camera width. Because it is added to the scroll
	 * content, it moves with the blocks.
	 */
	private void addLine(float y, Group content){
		ColorBlock line = new ColorBlock(Camera.main.width, 1, 0xFF333333);
		line.y = y;
		content.add(line);
	}

	/**
	 * Each piece is optional. The constructors decide which pieces exist, and layout() positions
	 * whatever is present.
	 */
	private static class CreditsBlock extends Component {

		/**
		 * Picks between the centred, stacked layout and the compact layout with the avatar beside
		 * the body.
		 */
		boolean large;

		RenderedTextBlock title;
		Image titleImage;
		Image avatar;
		Flare flare;
		RenderedTextBlock body;
		Image signature;
		/**
		 * The fraction of the signature's width that is placed on the block's horizontal centre.
		 */
		float signatureAnchorX = 0.5f;
		RenderedTextBlock footer;
		RenderedTextBlock link;

		//adds an underline
		ColorBlock linkUnderline;

		/**
		 * A hit area with no size until layout() sizes it to cover the link text.
		 */
		PointerArea linkButton;

		/**
		 * Passes no title image, no custom font, no signature and no footer to the full
		 * constructor. The flare is on only for large blocks.
		 */
		private CreditsBlock(boolean large,
							 int highlight,
							 String title,
							 Image avatar,
							 String body,
							 String linkText,
							 String linkUrl){
			this(large, highlight, title, null, avatar, body, large ? 6 : 6, null, null, 0.5f, large, null, linkText, linkUrl);
		}

		private CreditsBlock(boolean large,
							 int highlight,
							 String title,
							 Image titleImage,
							 Image avatar,
							 String body,
							 int bodySize,
							 String bodyFontPath,
							 Image signature,
							 float signatureAnchorX,
							 boolean showFlare,
							 String footerText,
							 String linkText,
							 String linkUrl){
			this.large = large;
			this.signatureAnchorX = signatureAnchorX;

			// A title image takes precedence over title text. If both are null, the block has no
			// title.
			if (titleImage != null){
				this.titleImage = titleImage;
				add(this.titleImage);
			} else if (title != null){
				this.title = renderTextBlock(title, large ? 8 : 6);
				// Throughout the constructor, a highlight of -1 means no tinting.
				if (highlight != -1) this.title.hardlight(highlight);
				add(this.title);
			}

			if (avatar != null){
				this.avatar = avatar;
				add(this.avatar);
			}

			// A flare needs the flag, a highlight colour and an avatar. Its radius shrinks from 24
			// to 21 when a signature is present.
			if (showFlare && highlight != -1 && this.avatar != null) {
				float flareRadius = signature != null ? 21f : 24f;
				flare = new Flare(7, flareRadius).color(highlight, true).show(this.avatar, 0f);
				flare.angularSpeed = 20;
			}

			this.body = renderTextBlock( bodySize );
			if (bodyFontPath != null && Game.platform != null) {
				// The custom font is requested at the scaled size, for example size 7 at zoom 3
				// gives 21. Without a platform, the default font stays in use.
				int scaledSize = bodySize * PixelScene.defaultZoom;
				this.body.customFontOverride = Game.platform.getCustomFont(bodyFontPath, scaledSize, true, false);
			}
			this.body.text(body);
			if (highlight != -1) this.body.setHightlighting(true, highlight);
			if (large) this.body.align(RenderedTextBlock.CENTER_ALIGN);
			add( this.body );

			if (signature != null){
				this.signature = signature;
				add(this.signature);
			}

			if (footerText != null){
				footer = renderTextBlock(footerText, 6);
				if (highlight != -1) footer.setHightlighting(true, highlight);
				if (large) footer.align(RenderedTextBlock.CENTER_ALIGN);
				add(footer);
			}

			if (linkText != null && linkUrl != null) {

				int hlColor = -1;
				// Forces the alpha to full on the RGB highlight. With no highlight the colour
				// stays -1, which is all bits set.
				if (highlight != -1) hlColor = 0xFF000000 | highlight;
				linkUnderline = new ColorBlock(1, 1, hlColor);
				add(linkUnderline);

				link = renderTextBlock(linkText, 6);
				if (highlight != -1) link.hardlight(highlight);
				add(link);

				// Has zero size here and gets its real bounds only in layout().
				linkButton = new PointerArea(0, 0, 0, 0) {
					@Override
					protected void onClick(PointerEvent event) {
						ObleTraDungeon.platform.openURI(linkUrl);
					}
				};
				add(linkButton);

			}

		}

		/**
		 * Moves a cursor, topY, down from the block's top, placing each present piece and
		 * advancing by its height plus padding. The order is title, avatar and body, signature,
		 * footer, then link.
		 */
		@Override
		protected void layout() {
			super.layout();

			float topY = top();

			if (titleImage != null){
				titleImage.x = x + (width() - titleImage.width()) / 2f;
				titleImage.y = topY;
				align(titleImage);
				// Advances from the aligned y, so any rounding by align() carries into the next
				// piece.
				topY = titleImage.y + titleImage.height() + (large ? 3 : 1);
			} else if (title != null) {
				title.maxWidth((int)width());
				title.setPos( x + (width() - title.width()) / 2f, topY);
				topY += title.height() + (large ? 2 : 1);
			}

			if (large){
				if (avatar != null) {
					avatar.x = x + (width() - avatar.width()) / 2f;
					avatar.y = topY;
					align(avatar);
					if (flare != null) {
						// The flare is re-pointed at the avatar's centre on every layout, so it
						// follows the block when it moves.
						flare.point(avatar.center());
					}
					topY = avatar.y + avatar.height() + 2;
				}

				body.maxWidth((int)width());
				body.setPos(x + (width() - body.width()) / 2f, topY);
				topY += body.height() + 2;

			} else {
				if (avatar != null){
					// The body wraps in the width left after the avatar and a 2-unit gap, and the
					// pair is then centred together.
					body.maxWidth((int)(width() - avatar.width - 2));

					float pairW = avatar.width() + 2 + body.width();
					avatar.x = x + Math.max(0, (width() - pairW)/2);
					// The avatar row is at least 16 tall. Whichever is taller, that row or the
					// body, sets the row height, and the shorter one is centred in it. For
					// example, with a 16-tall avatar and a 30-tall body, the else branch runs and
					// the avatar goes at topY+7.
					float fullAvHeight = Math.max(avatar.height(), 16);
					if (fullAvHeight > body.height()){
						avatar.y = topY + (fullAvHeight - avatar.height())/2;
						align(avatar);
						body.setPos(avatar.x + avatar.width() + 2, topY + (fullAvHeight - body.height())/2);
						topY += fullAvHeight + 1;
					} else {
						avatar.y = topY + (body.height() - fullAvHeight)/2;
						align(avatar);
						body.setPos(avatar.x + avatar.width() + 2, topY);
						topY += body.height() + 2;
					}
				} else {
					// With no avatar, the body is left-aligned after a 1-unit gap.
					topY += 1;
					body.maxWidth((int)width());
					body.setPos(x, topY);
					topY += body.height() + 2;
				}
			}

			if (signature != null){
				// For example, with a width of 120, a 92-wide signature and an anchor of 0.5, the
				// signature starts at x+14. An anchor of 0.4293478 instead puts the point about
				// 39.5 units into the signature on the centre.
				signature.x = x + width()/2f - signature.width()*signatureAnchorX;
				signature.y = topY;
				align(signature);
				topY = signature.y + signature.height() + 2;
			}

			if (footer != null){
				footer.maxWidth((int)width());
				footer.setPos(x + (width() - footer.width()) / 2f, topY);
				align(footer);
				topY += footer.height() + 2;
			}

			if (link != null){

				// Large blocks get one extra unit of gap before the link.
				if (large) topY += 1;

				link.maxWidth((int)width());
				link.setPos( x + (width() - link.width()) / 2f, topY);
				topY += link.height() + 2;

				// The hit area reaches 1 unit past the text on every side, which makes the link
				// easier to hit.
				linkButton.x = link.left() - 1;
				linkButton.y = link.top() - 1;
				linkButton.width = link.width() + 2;
				linkButton.height = link.height() + 2;

				// The underline matches the link's width and sits 1 unit below the text. Its
				// thickness is 0.49 passed through align().
				linkUnderline.size(link.width(), align(0.49f));
				linkUnderline.x = link.left();
				linkUnderline.y = link.bottom() + 1;
			}

			topY -= 2; //drop the trailing padding of the last element
			// Height can only grow. With a height of 0 passed in, the block ends up exactly as
			// tall as its content, while a larger height given earlier is kept.
			height = Math.max(height, topY - top());
		}

	}

	/**
	 * Three butterflies, each with a trailing dust speck, rise and drift around the avatar's
	 * centre on a repeating cycle. Each one uses its own entry from the parallel arrays below.
	 */
	private static class DeveloperButterflyAura extends Group {
		private static final float CYCLE_SEC = 12f;
		/**
		 * Each butterfly is shown only in the first 56% of its 12-second cycle, which is 6.72
		 * seconds.
		 */
		private static final float ACTIVE_FRAC = 0.56f;
		private static final int[] SPRITE_IDX = new int[]{0, 1, 2};
		/**
		 * The phases stagger the three butterflies so they appear at different times.
		 */
		private static final float[] PHASES = new float[]{0f, 0.36f, 0.70f};
		private static final float[] START_X = new float[]{-24, 17, -19};
		private static final float[] DRIFT_X = new float[]{10, 10, -8};
		private static final float[] CURVE_X = new float[]{-7, 6, -5};
		private static final float[] START_Y = new float[]{13, 12, 16};
		private static final float[] DRIFT_Y = new float[]{-22, -21, -20};
		private static final float[] SCALES = new float[]{0.17f, 0.145f, 0.135f};
		private static final float[] PEAK_ALPHA = new float[]{0.78f, 0.72f, 0.66f};
		private static final float[] FLAP_HZ = new float[]{2.1f, 2.4f, 2.6f};
		private static final float[] BASE_DEG = new float[]{22, 18, -18};
		private static final int[] DUST_COLORS = new int[]{0x9BE0FF, 0xC8D8FF, 0xFFE6A8};

		private final Image targetAvatar;
		private final Image[] butterflies = new Image[SPRITE_IDX.length];
		private final ColorBlock[] dustSpecks = new ColorBlock[SPRITE_IDX.length];
		/**
		 * Starting at 1.6 means butterfly 0 is already in flight on the first frame: c = 1.6/12 ≈
		 * 0.133, so u ≈ 0.238.
		 */
		private float animTime = 1.6f;

		DeveloperButterflyAura(Image targetAvatar) {
			this.targetAvatar = targetAvatar;

			SmartTexture sheet = TextureCache.get("interfaces/dev_butterflies.png");
			sheet.filter(Texture.LINEAR, Texture.LINEAR);

			for (int i = 0; i < SPRITE_IDX.length; i++) {
				ColorBlock dust = new ColorBlock(1, 1, 0xFF000000 | DUST_COLORS[i]);
				dust.visible = false;
				add(dust);
				dustSpecks[i] = dust;

				Image b = new Image(sheet);
				// The sheet holds 48×48 cells in a row, and index i picks cell i. A centred origin
				// makes scaling and rotation happen about the sprite's middle.
				b.frame(sheet.uvRectBySize(SPRITE_IDX[i] * 48, 0, 48, 48));
				b.origin.set(24, 24);
				b.visible = false;
				add(b);
				butterflies[i] = b;
			}
		}

		@Override
		public void update() {
			super.update();
			if (targetAvatar == null) return;

			animTime += Game.elapsed;
			// The avatar's centre is recomputed every frame, so the aura follows the avatar if its
			// block moves.
			float acx = targetAvatar.x + targetAvatar.width() * 0.5f;
			float acy = targetAvatar.y + targetAvatar.height() * 0.5f;

			for (int i = 0; i < butterflies.length; i++) {
				// This is the position within the cycle, from 0 to 1. For example, at animTime 6
				// butterfly 1 has 0.5+0.36 = 0.86, which is at least 0.56, so it is hidden.
				float c = ((animTime / CYCLE_SEC) + PHASES[i]) % 1f;
				Image b = butterflies[i];
				ColorBlock dust = dustSpecks[i];

				if (c >= ACTIVE_FRAC) {
					b.visible = false;
					dust.visible = false;
					continue;
				}

				// u maps the active window onto 0 to 1. fade is sin(uπ)^0.9, which peaks at u =
				// 0.5 and hides the sprite near either end.
				float u = c / ACTIVE_FRAC;
				float fade = (float)Math.pow(Math.sin(u * Math.PI), 0.9);
				if (fade < 0.03f) {
					b.visible = false;
					dust.visible = false;
					continue;
				}

				// The butterfly drifts in a straight line, plus a sideways bulge that is largest
				// mid-flight.
				float bx = acx + START_X[i] + DRIFT_X[i] * u + (float)Math.sin(u * Math.PI) * CURVE_X[i];
				float by = acy + START_Y[i] + DRIFT_Y[i] * u;
				// The flap factor swings between 0.36 and 1.0 at each butterfly's own rate, offset
				// by 1.7 rad per index. Only the x scale uses it, so the wings appear to fold.
				float flap = 0.36f + 0.64f * (0.5f + 0.5f * (float)Math.sin(animTime * FLAP_HZ[i] * (float)(Math.PI * 2) + i * 1.7f));

				b.visible = true;
				b.scale.set(SCALES[i] * flap, SCALES[i]);
				// The tilt swings by up to 12 degrees either way across the flight, and the
				// direction follows the sign of CURVE_X.
				b.angle = BASE_DEG[i] + (float)Math.cos(u * Math.PI) * (CURVE_X[i] >= 0 ? 12f : -12f);
				b.alpha(PEAK_ALPHA[i] * fade);
				// Subtracting half of the 48-unit cell puts the sprite's centre on (bx, by).
				b.x = bx - 24f;
				b.y = by - 24f;

				// The dust follows the same path 0.07 behind in u, 2 units lower, with its alpha
				// capped at 0.38.
				float du = Math.max(0f, u - 0.07f);
				float dFade = (float)Math.sin(du * Math.PI) * 0.38f;
				if (du > 0.02f && dFade > 0.03f) {
					dust.visible = true;
					dust.x = acx + START_X[i] + DRIFT_X[i] * du + (float)Math.sin(du * Math.PI) * CURVE_X[i];
					dust.y = acy + START_Y[i] + DRIFT_Y[i] * du + 2f;
					dust.alpha(dFade);
				} else {
					dust.visible = false;
				}
			}
		}
	}

}
