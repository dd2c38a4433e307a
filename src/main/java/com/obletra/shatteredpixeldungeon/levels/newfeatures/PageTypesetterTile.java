/*
 * Places a one-tile page typesetter station that blocks its cell and opens WndPageTypesetter when
 * the hero clicks it from an adjacent cell. A click from farther away gives the hero an
 * InteractTile action toward the cell instead. Its 16×16 texture is painted into TextureCache on
 * the first call to create or createIcon. Only the cell index is bundled; the texture and size are
 * set again on restore.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.windows.WndPageTypesetter;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

/**
 * 文章排版机（Page Typesetter）地图点：在相邻格点击打开排版窗口。
 */
public class PageTypesetterTile extends CustomTilemap implements SolidProp, WorldAndDropHook {

    /**
     * Cache key for the painted texture; painting is skipped whenever this key is already in the
     * cache.
     */
    public static final String TEX_KEY = "PageTypesetter_station_v1";

    /**
     * Level cell index the station stands on; solidAt and onTileInteract match against it.
     */
    public int cell;

    private static final String CELL = "cell";

    {
        texture = TEX_KEY;
        tileW = 1;
        tileH = 1;
    }

    public PageTypesetterTile() {
        super();
    }

    /**
     * Splits the cell index into column and row by level width: for width 32 and cell 70 the tile
     * goes to (6, 2).
     */
    public PageTypesetterTile(int cell, int levelWidth) {
        this();
        this.cell = cell;
        pos(cell % levelWidth, cell / levelWidth);
    }

    @Override
    public boolean solidAt(int c) {
        return c == cell;
    }

    private static void ensureTextureRegistered() {
        // Gdx.app is null when no libGDX application is running, so there is nothing to paint
        // into; a key already in the cache means the texture was painted earlier.
        if (Gdx.app == null || TextureCache.contains(TEX_KEY)) return;
        SmartTexture tx = TextureCache.create(TEX_KEY, 16, 16);
        // Nearest filtering keeps the pixel art sharp when it is scaled.
        tx.filter(Texture.NEAREST, Texture.NEAREST);
        Pixmap pm = tx.bitmap;
        // With blending off, each colour, partly transparent ones included, replaces the pixels
        // under it instead of mixing; the fill first clears the whole canvas to transparent.
        pm.setBlending(Pixmap.Blending.None);
        pm.setColor(0x00000000);
        pm.fill();

        pm.setColor(0x1E1922CC); // 底座阴影
        pm.fillRectangle(2, 13, 12, 2);
        pm.setColor(0x4E3B29FF); // 支座
        pm.fillRectangle(3, 9, 2, 5);
        pm.fillRectangle(11, 9, 2, 5);
        pm.fillRectangle(4, 10, 8, 3);
        pm.setColor(0xB9934EFF); // 侧面把手
        pm.fillRectangle(1, 7, 2, 3);
        pm.fillRectangle(13, 7, 2, 3);
        pm.drawPixel(6, 11, 0xD9B468FF);
        pm.drawPixel(9, 11, 0xD9B468FF);

        pm.setColor(0x785B37FF); // 主体机身
        pm.fillRectangle(2, 2, 12, 9);
        pm.setColor(0xCFA85CFF);
        pm.drawRectangle(2, 2, 12, 9);
        pm.setColor(0x231D24FF); // 机身内层
        pm.fillRectangle(3, 3, 10, 7);
        pm.setColor(0xEAE5D5FF); // 排版页面
        pm.fillRectangle(3, 3, 3, 2);
        pm.fillRectangle(7, 3, 5, 2);
        pm.fillRectangle(3, 6, 4, 3);
        pm.fillRectangle(10, 6, 3, 3);
        pm.setColor(0x9E9683FF); // 排版文字行
        pm.fillRectangle(7, 5, 5, 1);
        pm.fillRectangle(3, 9, 4, 1);

        pm.drawPixel(4, 4, 0x38BDF8FF);
        pm.drawPixel(8, 4, 0x4ADE80FF);
        pm.drawPixel(9, 4, 0x4ADE80FF);
        pm.drawPixel(10, 4, 0x4ADE80FF);
        pm.drawPixel(5, 7, 0x4ADE80FF);
        pm.drawPixel(11, 7, 0x38BDF8FF);

        // Passes the finished pixmap back to the texture once all drawing is done.
        tx.bitmap(pm);
    }

    public static Image createIcon() {
        // Returns null when no application is running, so callers must cope with a missing icon.
        if (Gdx.app == null) return null;
        ensureTextureRegistered();
        return new Image(TextureCache.get(TEX_KEY));
    }

    @Override
    public Tilemap create() {
        ensureTextureRegistered();
        texture = TEX_KEY;
        Tilemap v = super.create();
        // A single tile using frame 0 of the texture, shifted up 4 px.
        v.map(new int[]{0}, 1);
        v.y -= 4f;
        return v;
    }

    @Override
    public boolean onTileInteract(final Hero hero, int clickedCell) {
        // Returning false leaves clicks on other cells, or on the hero's own cell, to other
        // handlers.
        if (clickedCell != cell || clickedCell == hero.pos) return false;
        // While a window is open the click is consumed and nothing happens.
        if (GameScene.showingWindow()) return true;

        // At distance 1 the window is opened through the render thread; otherwise the hero is
        // given an action to go and interact with the cell.
        if (Dungeon.level.distance(clickedCell, hero.pos) <= 1) {
            Sample.INSTANCE.play("sounds/click.mp3");
            Game.runOnRenderThread(new Callback() {
                @Override
                public void call() {
                    GameScene.show(new WndPageTypesetter());
                }
            });
        } else {
            hero.curAction = new HeroAction.InteractTile(clickedCell);
        }
        return true;
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cell = bundle.getInt(CELL);
        // Texture and 1×1 size are set again after loading, so the station keeps its own look
        // whatever the super call restored.
        texture = TEX_KEY;
        tileW = 1;
        tileH = 1;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(CELL, cell);
    }

    @Override
    public String name(int tileX, int tileY) {
        return Messages.get(PageTypesetterTile.class, "name");
    }

    @Override
    public String desc(int tileX, int tileY) {
        return Messages.get(PageTypesetterTile.class, "desc");
    }
}
