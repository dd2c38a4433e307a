package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTerrainTilemap;
import com.watabou.noosa.Image;

import java.util.List;

/**
 * Liquid bag effect: a drop tossed from the hero's hand to the target cell
 * ({@link LiquidBagRaster}), then the affected cells grow their raised tiles
 * from the bottom up with a brief tinted tip flash, before the map is updated.
 * Cells out of view are updated at once.
 */
public class LiquidBagFX extends RasterFX {

    private int[] cells = new int[0];
    private SpriteClip[] grass = new SpriteClip[0];
    private SpriteClip[] tips = new SpriteClip[0];
    private boolean[] pending = new boolean[0];        // grown tile not yet applied to the map
    private static final int TIP_COLOR = 0xC8FFB0;
    private static final float TIP_ALPHA = 0.7f;

    private LiquidBagFX() {
        super(new LiquidBagRaster());
    }

    public static boolean canShow(Hero hero) {
        return hero != null && hero.sprite != null
                && hero.sprite.parent != null && Dungeon.level != null;
    }

    public static void show(Hero hero, int target, List<Integer> cells) {
        // If the target is out of view, no effect plays and every cell is applied to the map at
        // once below.
        if (canShow(hero) && Dungeon.level.heroFOV[target]) {
            CharSprite hs = hero.sprite;
            // Turns the sprite first so flipHorizontal, read for the hand, matches the toss
            // direction.
            hs.turnTo(hero.pos, target);
            final int w = SpriteClip.frameWidth(hs);
            final int hx = Math.round(hs.x), hy = Math.round(hs.y);
            // hand position, mirrored when the sprite is flipped
            final int hand = hx + (hs.flipHorizontal ? w - 1 - 11 : 11);
            final int lw = Dungeon.level.width();
            final int ts = 16;   // tile size in px

            LiquidBagFX fx = new LiquidBagFX();
            ((LiquidBagRaster) fx.raster).reset(hand, hy + 5,
                    target % lw * ts + ts / 2, target / lw * ts + ts / 2);
            int n = cells.size();
            fx.cells = new int[n];
            fx.pending = new boolean[n];
            fx.grass = new SpriteClip[n];
            fx.tips = new SpriteClip[n];
            for (int i = 0; i < n; i++) {
                int cell = cells.get(i);
                fx.cells[i] = cell;
                // Cells out of view or without a raised tile go straight to the map and leave null
                // clips. onTime and onFinish skip those.
                Image tile = !Dungeon.level.heroFOV[cell] ? null
                        : DungeonTerrainTilemap.raisedTile(cell, 15);
                if (tile == null) {
                    GameScene.updateMap(cell);
                    continue;
                }
                tile.x = cell % lw * ts;
                tile.y = cell / lw * ts;
                fx.pending[i] = true;
                fx.grass[i] = new SpriteClip(tile);
                fx.grass[i].needsParent = false;
                fx.tips[i] = new SpriteClip(tile);
                fx.tips[i].needsParent = false;
                fx.tips[i].tint(TIP_COLOR, 1f);
                fx.tips[i].alpha(TIP_ALPHA);
                GameScene.floorEffect(fx.grass[i]);
                GameScene.floorEffect(fx.tips[i]);
            }
            fx.start();
            return;
        }
        for (int cell : cells) {
            GameScene.updateMap(cell);
        }
    }

    @Override protected double extraDuration() {
        // Covers the later-starting cells: 0.34 + 0.23 = 0.57s with more than one cell, otherwise
        // 0.24 + 0.23 = 0.47s.
        return LiquidBagRaster.grassStart(cells.length > 1 ? 1 : 0)
                + LiquidBagRaster.GRASS_END;
    }

    @Override protected void onTime(float t) {
        for (int i = 0; i < cells.length; i++) {
            if (grass[i] == null) continue;
            double lt = t - LiquidBagRaster.grassStart(i);
            int rows = LiquidBagRaster.grassRows(lt);
            // fully grown: hand over to the map
            if (pending[i] && rows >= 16) {
                pending[i] = false;
                GameScene.updateMap(cells[i]);
            }
            if (pending[i] && rows > 0) {
                // show the bottom rows of the tile
                grass[i].sync(16 - rows, 16, 0, 16);
            } else {
                grass[i].visible = false;
            }
            // Flashes from 0.15s to 0.23s into the cell's timeline, after the tile is already on
            // the map.
            if (LiquidBagRaster.grassTipFlash(lt)) {
                // tinted flash over the top 5 rows
                tips[i].sync(0, 5, 0, 16);
                tips[i].alpha(TIP_ALPHA);
            } else {
                tips[i].visible = false;
            }
        }
    }

    @Override protected void onFinish() {
        for (int i = 0; i < cells.length; i++) {
            // Applies any tile still pending so no cell is left un-updated when the effect ends
            // early.
            if (pending[i]) {
                pending[i] = false;
                GameScene.updateMap(cells[i]);
            }
            if (grass[i] != null) grass[i].killAndErase();
            if (tips[i] != null) tips[i].killAndErase();
        }
    }
}
