/*
 * Turns the level's sight arrays into a texture stretched over the map. updateFog hands a
 * rectangle of cells, the hero's centre and the view radius to the field, which works out what
 * each pixel should become. Each frame update lets the field ease toward those targets. upload
 * then copies only the changed pixel rectangle the field reports into the texture's bitmap,
 * reloads it, and clears that rectangle.
 */
package com.obletra.shatteredpixeldungeon.tiles;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

/**
 * The fog over the floor: unseen cells are dark, remembered ones dimmed, mapped ones tinted.
 * The soft edges and their easing come from SoftFogField; this image shows its pixels.
 */
public class FogOfWar extends Image {

	//brightness setting of the fog tint, 0 (darkest) to 2
	private static final int BRIGHTNESS = 1;

	private final SoftFogField field;
	private final SmartTexture fogTexture;

	public FogOfWar( int mapWidth, int mapHeight ) {
		super();
		field = new SoftFogField( mapWidth, mapHeight );
		fogTexture = TextureCache.create( this, field.pW, field.pH );
		texture( fogTexture );
		// Scaled so that SoftFogField.SUB field pixels cover one tile of DungeonTilemap.SIZE world
		// units.
		scale.set( DungeonTilemap.SIZE / (float) SoftFogField.SUB );
		updateFog();
	}

	public void updateFog() {
		updateFog( 0, 0, field.mapW, field.mapH );
	}

	public void updateFog( int left, int top, int width, int height ) {
		Level level = Dungeon.level;
		// Skips the update when no level is loaded or the level's cell count differs from the
		// field's, so the field never reads arrays of another size.
		if (level == null || level.length() != field.mapLen) return;

		boolean hasHero = Dungeon.hero != null;
		// Cell centres, not corners: pos 45 on a width of 20 gives x 5.5 and y 2.5.
		float heroX = hasHero ? Dungeon.hero.pos % level.width() + 0.5f : 0;
		float heroY = hasHero ? Dungeon.hero.pos / level.width() + 0.5f : 0;
		float radius = hasHero ? Dungeon.hero.viewDistance : level.viewDistance;

		// Right and bottom are inclusive, hence the -1: left 0 with width 20 ends at 19.
		field.updateTargets( left, top, left + width - 1, top + height - 1,
				level.heroFOV, level.visited, level.mapped, level.discoverable,
				level.losBlocking, BRIGHTNESS, hasHero, heroX, heroY, radius, false );
		upload();
	}

	@Override
	public void update() {
		super.update();
		// Uploads only on frames where the easing changed something.
		if (field.stepAnimation( Game.elapsed, BRIGHTNESS )) {
			upload();
		}
	}

	private void upload() {
		if (!field.hasPendingUpload()) return;
		int[] rgba = field.getPackedRgba();
		Pixmap bm = fogTexture.bitmap;
		// Both bounds are inclusive, and the pixel array is row-major with a stride of pW.
		for (int y = field.getUploadMinY(); y <= field.getUploadMaxY(); y++) {
			for (int x = field.getUploadMinX(); x <= field.getUploadMaxX(); x++) {
				bm.drawPixel( x, y, rgba[x + y * field.pW] );
			}
		}
		fogTexture.reload();
		// Cleared after the reload, so the next upload starts from an empty range.
		field.clearUploadRange();
	}

	@Override
	public void destroy() {
		super.destroy();
		TextureCache.remove( this );
	}
}
