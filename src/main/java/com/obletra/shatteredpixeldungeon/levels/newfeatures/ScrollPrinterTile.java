/*
 * Adds a one-tile scroll printer station that blocks its own cell and opens WndScrollPrinter when
 * the hero clicks it while standing next to it. If the hero is farther away, the click becomes an
 * InteractTile action toward the cell. A 16×16 texture is painted into TextureCache on first use
 * by create or createIcon and reused after that. Bundles hold only the cell index; the texture key
 * and 1×1 size are set again when loading.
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
import com.obletra.shatteredpixeldungeon.windows.WndScrollPrinter;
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
 * 卷轴印刷机（Scroll Printer）地图点：在相邻格点击打开印刷窗口。
 */
public class ScrollPrinterTile extends CustomTilemap implements SolidProp, WorldAndDropHook {

    /**
     * TextureCache key; whenever it is already present, ensureTextureRegistered returns without
     * painting.
     */
    public static final String TEX_KEY = "ScrollPrinter_station_v2";

    /**
     * Cell index of the station, compared against in solidAt and onTileInteract.
     */
    public int cell;

    private static final String CELL = "cell";

    {
        texture = TEX_KEY;
        tileW = 1;
        tileH = 1;
    }

    public ScrollPrinterTile() {
        super();
    }

    /**
     * Column is cell % levelWidth and row is cell / levelWidth: for width 40 and cell 85 the tile
     * lands at (5, 2).
     */
    public ScrollPrinterTile(int cell, int levelWidth) {
        this();
        this.cell = cell;
        pos(cell % levelWidth, cell / levelWidth);
    }

    @Override
    public boolean solidAt(int c) {
        // Only the station's own cell reports as solid.
        return c == cell;
    }

    private static void ensureTextureRegistered() {
        // Without a running libGDX application (Gdx.app null) there is nothing to paint into, and
        // a cached key means the texture already exists.
        if (Gdx.app == null || TextureCache.contains(TEX_KEY)) return;
        SmartTexture tx = TextureCache.create(TEX_KEY, 16, 16);
        // Nearest filtering keeps pixel edges crisp under scaling.
        tx.filter(Texture.NEAREST, Texture.NEAREST);
        Pixmap pm = tx.bitmap;
        // Blending is off so semi-transparent colours overwrite pixels exactly; the fill clears
        // everything to transparent before drawing.
        pm.setBlending(Pixmap.Blending.None);
        pm.setColor(0x00000000);
        pm.fill();

        pm.setColor(0x14111ACC);      // 底座阴影
        pm.fillRectangle(1, 14, 14, 2);

        pm.setColor(0x3D2B22FF);      // 抄本板座
        pm.fillRectangle(1, 11, 14, 4);
        pm.setColor(0x5C4233FF);      // 板座高光
        pm.fillRectangle(2, 11, 12, 2);

        pm.setColor(0x8C6B38FF);      // 支柱暖铜
        pm.fillRectangle(2, 3, 2, 8);
        pm.fillRectangle(12, 3, 2, 8);
        pm.setColor(0xD4AF6AFF);      // 支柱暖亮边
        pm.fillRectangle(2, 3, 1, 7);
        pm.fillRectangle(12, 3, 1, 7);

        pm.setColor(0x9E7B42FF);      // 框体
        pm.fillRectangle(1, 2, 14, 2);

        pm.setColor(0xF3D58DFF);      // 金环顶
        pm.fillRectangle(5, 0, 6, 1);
        pm.fillRectangle(7, 1, 2, 4);

        pm.setColor(0x232733FF);      // 卷轴纸槽
        pm.fillRectangle(4, 5, 8, 4);
        pm.setColor(0x38BDF8FF);      // 纸槽青辉
        pm.fillRectangle(5, 6, 6, 1);

        pm.setColor(0xB89558FF);      // 纸槽下沿
        pm.fillRectangle(4, 8, 8, 1);

        pm.setColor(0xE2D9C5FF);      // 卷轴纸面
        pm.fillRectangle(4, 9, 8, 5);
        pm.setColor(0xFAF6ECFF);      // 纸面亮部
        pm.fillRectangle(5, 9, 6, 4);

        pm.setColor(0xC28E46FF);      // 底托
        pm.fillRectangle(3, 13, 10, 1);

        pm.drawPixel(6, 10, 0x0284C7FF);
        pm.drawPixel(7, 10, 0x0284C7FF);
        pm.drawPixel(9, 10, 0xD97706FF);
        pm.drawPixel(6, 11, 0x64748BFF);
        pm.drawPixel(8, 11, 0x0284C7FF);
        pm.drawPixel(9, 11, 0x64748BFF);

        // Hands the edited pixmap back to the texture after the last pixel is drawn.
        tx.bitmap(pm);
    }

    public static Image createIcon() {
        // Gives null when no application is running, so callers must handle a missing icon.
        if (Gdx.app == null) return null;
        ensureTextureRegistered();
        return new Image(TextureCache.get(TEX_KEY));
    }

    @Override
    public Tilemap create() {
        ensureTextureRegistered();
        texture = TEX_KEY;
        Tilemap v = super.create();
        // One tile showing frame 0 of the texture, raised 4 px.
        v.map(new int[]{0}, 1);
        v.y -= 4f;
        return v;
    }

    @Override
    public boolean onTileInteract(final Hero hero, int clickedCell) {
        // False hands clicks on any other cell, or on the hero's own cell, to other handlers.
        if (clickedCell != cell || clickedCell == hero.pos) return false;
        // An open window swallows the click.
        if (GameScene.showingWindow()) return true;

        // Adjacent clicks play a sound and queue the window on the render thread; anything farther
        // sets an InteractTile action so the hero heads for the station.
        if (Dungeon.level.distance(clickedCell, hero.pos) <= 1) {
            Sample.INSTANCE.play("sounds/click.mp3");
            Game.runOnRenderThread(new Callback() {
                @Override
                public void call() {
                    GameScene.show(new WndScrollPrinter());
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
        // Reapplied after super's restore so a loaded station keeps this texture and its 1×1 size.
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
        return Messages.get(ScrollPrinterTile.class, "name");
    }

    @Override
    public String desc(int tileX, int tileY) {
        return Messages.get(ScrollPrinterTile.class, "desc");
    }
}
