/*
 * Keeps a telescope vision effect attached to the hero sprite and makes sure at most one is
 * tracked at a time, through the static activeInstance. activate reads the level, move direction
 * and distant targets on the calling thread, then builds a fresh instance on the render thread
 * that starts by unfolding. ensureHeld builds one already in the held phase. deactivate moves the
 * live instance into closing, or builds a close-only one. While the effect runs, onTime re-anchors
 * the raster to the sprite every frame and starts closing when the item stops being equipped and
 * active.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LongTelescope;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;

import java.util.ArrayList;

/**
 * 长筒望远镜 (LONG_TELESCOPE) 视野效果的宿主。
 * <p>本类负责绑定英雄精灵、生命周期、展开/收起切换与方向锚定；全部几何绘制由
 * {@link LongTelescopeRaster} 完成。
 * <p>方向取自 {@code GameHooks.lastMovedDx/lastMovedDy}。
 * <p>{@link #activeInstance} 只在渲染线程上读写：{@code activate}/{@code deactivate} 通过
 * {@code Game.runOnRenderThread} 执行，{@code ensureHeld} 由调用方在渲染线程上调用。
 */
public class LongTelescopeFX extends RasterFX {

    /**
     * ensureHeld compares owner and level to decide whether the live instance can be reused, and
     * onTime uses them to end or close the effect.
     */
    private final LongTelescope owner;
    private final Level level;
    private CharSprite heroSprite;
    /** 最近一次 onTime 读到的 closing 状态。 */
    private boolean wasClosing;

    /** 待机时 time 超过阈值后回绕，让动画连续播放。 */
    private static final float HELD_WRAP_THRESHOLD = 96.0F;
    /**
     * 95.46 is 0.54 less than 96, so once time passes 96 it drops to just above 0.54 (T_BEAM_END);
     * draw stays in the held branch and never replays the unfolding or the beam.
     */
    private static final float HELD_WRAP_SHIFT     = 95.46F;

    /** 当前活跃实例——仅在渲染线程上访问。 */
    private static LongTelescopeFX activeInstance;

    private LongTelescopeFX(LongTelescope owner, Level level, CharSprite heroSprite) {
        super(new LongTelescopeRaster());
        this.owner = owner;
        this.level = level;
        this.heroSprite = heroSprite;
    }

    /**
     * 播放展开——在渲染线程上创建新实例；已有实例会先被移除。
     * <p>targets 是当前可见远处敌人的快照，供锁定标记使用。
     */
    public static void activate(LongTelescope item, Hero hero) {
        if (item == null || hero == null || Dungeon.level == null) return;
        final CharSprite hs = hero.sprite;
        if (hs == null) return;

        final Level lvl = Dungeon.level;
        // Direction and targets are read before the hop to the render thread, so the effect uses
        // the state at the moment of activation.
        final int dx = GameHooks.lastMovedDx, dy = GameHooks.lastMovedDy;
        final int[] targets = collectDistantTargets(hero, lvl);
        // The ray covers the view distance plus six tiles, and is never shorter than 88 pixels.
        final double maxRayPx = Math.max(88.0, (lvl.viewDistance + 6) * DungeonTilemap.SIZE);

        Game.runOnRenderThread(() -> {
            // 楼层已切换、精灵已脱离或场景不存在时放弃。
            if (Dungeon.level != lvl || hs.parent == null || GameScene.scene == null) return;
            // Only one instance is kept: the previous one is removed before the new one takes its
            // place.
            if (activeInstance != null) {
                activeInstance.killAndErase();
                activeInstance = null;
            }
            LongTelescopeFX fx = new LongTelescopeFX(item, lvl, hs);
            ((LongTelescopeRaster) fx.raster).reset(
                    centerX(hs), centerY(hs), dx, dy, maxRayPx,
                    passableTest(lvl), targets);
            activeInstance = fx;
            fx.start();
        });
    }

    /**
     * 播放收起——当前实例存活时让它进入收起段；否则为英雄新建一个只播放收起的实例。
     */
    public static void deactivate(LongTelescope item) {
        final Hero hero = Dungeon.hero;
        final Level lvl = Dungeon.level;
        Game.runOnRenderThread(() -> {
            // A live instance that is still attached closes from its own current time, so the
            // animation carries on instead of restarting; a repeated deactivate changes nothing
            // because beginClose keeps the first time.
            if (activeInstance != null && activeInstance.alive && activeInstance.parent != null) {
                ((LongTelescopeRaster) activeInstance.raster).beginClose(activeInstance.time);
                return;
            }
            // Otherwise a close-only instance is built; if the hero sprite is not in the scene,
            // nothing is shown.
            if (hero == null || hero.sprite == null || hero.sprite.parent == null || lvl == null) return;
            if (GameScene.scene == null) return;
            LongTelescopeFX fx = new LongTelescopeFX(item, lvl, hero.sprite);
            ((LongTelescopeRaster) fx.raster).reset(
                    centerX(hero.sprite), centerY(hero.sprite),
                    GameHooks.lastMovedDx, GameHooks.lastMovedDy, 128.0,
                    passableTest(lvl), null);
            // 从 time=0 开始收起。
            ((LongTelescopeRaster) fx.raster).beginClose(0);
            activeInstance = fx;
            fx.start();
        });
    }

    /**
     * 确保当前楼层存在属于该物品的存活实例；没有则新建一个直接处于待机段的实例。
     * 需在渲染线程上调用。
     */
    public static void ensureHeld(LongTelescope item, Hero hero, CharSprite sprite) {
        if (item == null || hero == null || sprite == null
                || sprite.parent == null
                || Dungeon.level == null) {
            return;
        }
        // 已有属于该物品、同楼层的存活实例。
        if (activeInstance != null && activeInstance.alive && activeInstance.parent != null &&
                activeInstance.level == Dungeon.level &&
                activeInstance.owner == item) {
            return;
        }
        // Reached when no live instance belongs to this item on this level; the replacement has no
        // targets and a 128-pixel ray.
        LongTelescopeFX fx = new LongTelescopeFX(item, Dungeon.level, sprite);
        ((LongTelescopeRaster) fx.raster).reset(
                centerX(sprite), centerY(sprite),
                GameHooks.lastMovedDx, GameHooks.lastMovedDy, 128.0,
                passableTest(Dungeon.level), null);
        activeInstance = fx;
        // Time is set to 0.54, equal to T_BEAM_END, after start, so the first draw already falls
        // past both the unfolding and beam branches.
        fx.start();
        // 跳过展开段，直接从待机段开始。
        fx.time = 0.54F;
    }

    /** 按地块的 losBlocking 判定像素点能否被视线穿过；地图外视为不可穿过。 */
    private static LongTelescopeRaster.PassableTest passableTest(Level lvl) {
        final int w = lvl.width(), h = lvl.height();
        // 16 is the pixel size of one tile here; floorDiv keeps negative pixels on negative tiles,
        // e.g. px = -1 gives tile -1 and counts as blocked, where plain division would give tile
        // 0.
        final int ts = 16;
        return (px, py) -> {
            int tx = Math.floorDiv(px, ts), ty = Math.floorDiv(py, ts);
            if (tx < 0 || ty < 0 || tx >= w || ty >= h) return false;
            return !lvl.losBlocking[tx + ty * w];
        };
    }

    /** 收集英雄视野内、距离至少 4 格的敌对目标的像素中心坐标（x、y 交替）。 */
    private static int[] collectDistantTargets(Hero hero, Level lvl) {
        int w = lvl.width();
        int ts = 16;
        ArrayList<Integer> pts = new ArrayList<>();
        for (Char ch : Actor.chars()) {
            if (ch == hero) continue;
            if (!ch.isAlive()) continue;
            if (ch.invisible != 0) continue;
            if (!EquipTrinket.isHostileTarget(ch)) continue;
            // Out-of-range positions are skipped before heroFOV is indexed.
            if (ch.pos < 0 || ch.pos >= lvl.length()) continue;
            if (!lvl.heroFOV[ch.pos]) continue;
            if (lvl.distance(hero.pos, ch.pos) < 4) continue;
            // Tile index to pixel centre: with width 32, pos 70 gives x = 6*16+8 = 104 and y =
            // 2*16+8 = 40.
            pts.add(ch.pos % w * ts + ts / 2);
            pts.add(ch.pos / w * ts + ts / 2);
        }
        int[] arr = new int[pts.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = pts.get(i);
        return arr;
    }

    private static double centerX(CharSprite s) { return s.x + s.width()  / 2.0; }
    private static double centerY(CharSprite s) { return s.y + 10.5; }

    @Override
    protected void onTime(float t) {
        // Changing level or losing the sprite removes the effect at once, with no closing
        // animation.
        if (!(Dungeon.level == level && heroSprite != null && heroSprite.parent != null)) {
            killAndErase();
            return;
        }
        LongTelescopeRaster r = (LongTelescopeRaster) raster;
        // Follows the hero sprite's visibility, so the effect hides whenever the hero does.
        visible = heroSprite.visible;

        // Closing starts at the current time t; the isClosing check limits this to the first frame
        // that finds the item unequipped or inactive.
        Hero hero = Dungeon.hero;
        // 物品被卸下或关闭时进入收起段，而不是直接移除。
        if (!r.isClosing() && !(hero != null && owner != null && owner.isEquipped(hero) && owner.active)) {
            r.beginClose(t);
        }

        wasClosing = r.isClosing();
        // In the closing branch, passing 0,0 leaves the heading unchanged, because setDirection
        // ignores zero vectors.
        if (!wasClosing) {
            // 待机：跟随英雄位置与移动方向，time 超过阈值后回绕。
            r.anchor(centerX(heroSprite), centerY(heroSprite),
                    GameHooks.lastMovedDx, GameHooks.lastMovedDy);
            if (time > HELD_WRAP_THRESHOLD) time -= HELD_WRAP_SHIFT;
        } else {
            // 收起中：只跟随英雄位置，方向保持不变。
            r.anchor(centerX(heroSprite), centerY(heroSprite), 0, 0);
        }
    }

    @Override
    protected void onFinish() {
        // The shared reference is cleared only while it still points here, so an older instance
        // finishing cannot drop a newer one.
        if (activeInstance == this) activeInstance = null;
    }
}
