/*
 * Redirects a hero's bullet that lands on an interactable cell without hitting a character,
 * sending it on to the nearest reachable enemy within a cone ahead of its flight. onBulletHitCell
 * tests the landing cell, or an impassable neighbour of it, with isInteractableCell. It then
 * scores each enemy within eight cells by the angle between the incoming direction and that
 * enemy's cell, and confirms a clear projectile path. Finally it either animates a missile or
 * resolves the shot at once. The refracting set holds bullets mid-ricochet so a redirected bullet
 * is not redirected again, and it is emptied whenever the hero acts.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class GunKataTrait extends Trait implements FirearmHook, WorldAndDropHook {

    /**
     * Identity-based, so bullets are matched by reference rather than equals, and transient, so it
     * is never saved; an entry is removed once its ricochet resolves, and onHeroAct clears any
     * leftovers.
     */
    private final transient Set<Bullet> refracting = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public void onHeroAct(Hero hero) {
        refracting.clear();
    }

    @Override
    public int icon() { return 3; }

    @Override
    public boolean onBulletHitCell(Hero hero, Bullet bullet, int origCell, Char directHit, Callback completionCallback) {
        if (!isActive() || hero == null || bullet == null || Dungeon.level == null) return false;
        
        // 防堆栈溢出：如果当前这颗子弹已经触发过反弹，绝对不再处理它！
        if (refracting.contains(bullet)) return false;
        
        // 若已直接命中一个敌人，无需进行角点预测
        if (directHit != null && directHit.alignment == Char.Alignment.ENEMY) return false;

        // 命中任何其他角色时也不反弹
        if (directHit != null) return false;

        int hitCell = origCell;

        // 不要依赖“子弹是否真的撞中”；只要落点可交互（物品堆/可交互地形等），就尝试触发跳弹
        boolean interactive = isInteractableCell(hitCell);
        if (!interactive) {
            // 兼容“差一格起爆”：如果落点紧邻一个不可通行的可交互格，也算成功
            for (int i : PathFinder.NEIGHBOURS8) {
                int adj = hitCell + i;
                if (!Dungeon.level.insideMap(adj)) continue;
                // Requiring the neighbour to be impassable means a passable neighbour, such as an
                // item heap on open floor, does not count.
                if (!Dungeon.level.passable[adj] && isInteractableCell(adj)) {
                    interactive = true;
                    break;
                }
            }
        }

        if (!interactive) return false;

        // Compared against the level's integer cell distance, so an enemy exactly 8 cells from the
        // landing cell still qualifies.
        final float RICOCHET_RANGE = 8.0f;

        Point heroP = Dungeon.level.cellToPoint(hero.pos);
        Point hitP = Dungeon.level.cellToPoint(hitCell);
        // Cell centres; prey, the hero's centre, only serves as the start of the incoming
        // direction.
        final PointF prey = new PointF(heroP.x + 0.5f, heroP.y + 0.5f);
        final PointF hit0 = new PointF(hitP.x + 0.5f, hitP.y + 0.5f);

        // 子弹入射角（英雄 -> 落点）
        float incomingAngle = PointF.angle(prey, hit0);

        // An enemy whose closest covered angle deviates more than π/4 from the incoming direction
        // is skipped, giving a 90-degree cone that continues past the landing cell.
        final float maxAngleDeviation = (float) (Math.PI / 4.0);
        int bestDist = Integer.MAX_VALUE;
        Mob bestEnemy = null;

        for (Mob mob : Dungeon.level.mobs) {
            if (mob == null || !mob.isAlive() || mob.alignment != Char.Alignment.ENEMY) continue;

            int d = Dungeon.level.distance(hitCell, mob.pos);
            if (d > RICOCHET_RANGE) continue;

            Point mp = Dungeon.level.cellToPoint(mob.pos);
            float amn = Float.MAX_VALUE;
            float amx = -Float.MAX_VALUE;
            // Takes the angle from the landing centre to each of the enemy cell's four corners,
            // relative to the incoming direction and wrapped into [-π, π]; amn and amx end as the
            // smallest and largest of these and of the centre angle.
            for (int i = 0; i <= 1; i++) {
                for (int j = 0; j <= 1; j++) {
                    PointF p = new PointF(mp.x + i, mp.y + j);
                    float dAng = PointF.angle(hit0, p) - incomingAngle;
                    while (dAng > (float) Math.PI) dAng -= 2f * (float) Math.PI;
                    while (dAng < -(float) Math.PI) dAng += 2f * (float) Math.PI;
                    amn = Math.min(amn, dAng);
                    amx = Math.max(amx, dAng);
                }
            }

            float midAng = PointF.angle(hit0, new PointF(mp.x + 0.5f, mp.y + 0.5f)) - incomingAngle;
            while (midAng > (float) Math.PI) midAng -= 2f * (float) Math.PI;
            while (midAng < -(float) Math.PI) midAng += 2f * (float) Math.PI;
            amn = Math.min(amn, midAng);
            amx = Math.max(amx, midAng);

            float angleBetween;
            // If the span straddles zero and is narrower than π, the incoming line passes through
            // the enemy's cell and the deviation is zero; otherwise it is the nearer edge.
            // Example: edges at -0.2 and 0.3 give 0; edges at 0.9 and 1.2 give 0.9, above π/4 ≈
            // 0.785, so that enemy is skipped.
            if (amn <= 0f && amx >= 0f && (amx - amn) < (float) Math.PI) angleBetween = 0f;
            else angleBetween = Math.min(Math.abs(amn), Math.abs(amx));

            if (angleBetween > maxAngleDeviation) continue;

            // A Ballistica is only built for an enemy closer than the current best, so ties keep
            // the earlier mob; the path must stop exactly on the enemy, so a wall or another
            // character in between rules it out.
            if (d < bestDist) {
                Ballistica verify = new Ballistica(hitCell, mob.pos, Ballistica.PROJECTILE);
                if (verify.collisionPos == mob.pos) {
                    bestDist = d;
                    bestEnemy = mob;
                }
            }
        }

        if (bestEnemy == null) return false;

        final Mob finalEnemy = bestEnemy;
        Splash.at(hitCell, 0xFFCC00, 8);
        Sample.INSTANCE.play("sounds/hit_parry.mp3", 1.2f, 1.2f);
        GLog.p(Messages.get(this, "ricochet", finalEnemy.name()));

        // 注意：把外层的 completionCallback 捕获为 final，便于 finally 调用
        final Callback outerCallback = completionCallback;

        // 标记为跳弹，防止同一颗子弹被重复处理
        refracting.add(bullet);

        try {
            // With a sprite parent, the hit waits until the missile animation from the landing
            // cell reaches the enemy; without one, the hit is resolved immediately within this
            // call.
            if (hero.sprite != null && ((CharSprite)hero.sprite).parent != null) {
                MissileSprite m = (MissileSprite) ((CharSprite)hero.sprite).parent.recycle(MissileSprite.class);
                m.reset(hitCell, finalEnemy.pos, bullet, new Callback() {
                    @Override
                    public void call() {
                        try {
                            // If the target died before the missile arrived, the bullet still
                            // lands on its cell, but with no character hit.
                            if (finalEnemy.isAlive()) {
                                // A missed shot shows a small white splash; onLanding runs either
                                // way, with the enemy passed as the hit character.
                                if (!hero.shoot(finalEnemy, bullet)) {
                                    Splash.at(finalEnemy.pos, 0xFFFFFF, 2);
                                }
                                bullet.onLanding(hero, finalEnemy.pos, finalEnemy);
                            } else {
                                bullet.onLanding(hero, finalEnemy.pos, null);
                            }
                        } catch (Exception e) {
                            ObleTraDungeon.reportException(e);
                        } finally {
                            // 确保移除跟踪
                            refracting.remove(bullet);
                            // 调用外层回调（如果有）
                            if (outerCallback != null) outerCallback.call();
                        }
                    }
                });
                
            } else {
                try {
                    if (finalEnemy.isAlive()) {
                        if (!hero.shoot(finalEnemy, bullet)) {
                            Splash.at(finalEnemy.pos, 0xFFFFFF, 2);
                        }
                        bullet.onLanding(hero, finalEnemy.pos, finalEnemy);
                    } else {
                        bullet.onLanding(hero, finalEnemy.pos, null);
                    }
                } catch (Exception e) {
                    ObleTraDungeon.reportException(e);
                } finally {
                    refracting.remove(bullet);
                    if (outerCallback != null) outerCallback.call();
                }
            }
            return true;
        } catch (Exception e) {
            refracting.remove(bullet);
            if (outerCallback != null) outerCallback.call();
            return true;
        }
    }

    /**
     * True for a non-empty item heap, one of the listed terrain types, or a dark active statue; a
     * missing level or a cell outside the map gives false.
     */
    public static boolean isInteractableCell(int cell) {
        if (Dungeon.level == null || !Dungeon.level.insideMap(cell)) return false;

        Heap heap = Dungeon.level.heaps.get(cell);
        if (heap != null && !heap.isEmpty()) return true;

        // 可交互地形的编号
        int t = Dungeon.level.map[cell];
        if (t == Terrain.STATUE || t == Terrain.STATUE_SP || t == Terrain.ALCHEMY || t == Terrain.BARRICADE || t == Terrain.BOOKSHELF || t == Terrain.PEDESTAL || t == Terrain.WELL || t == Terrain.EMPTY_WELL
                || t == Terrain.DOOR || t == Terrain.LOCKED_DOOR || t == Terrain.CRYSTAL_DOOR || t == Terrain.ENTRANCE || t == Terrain.EXIT || t == Terrain.LOCKED_EXIT || t == Terrain.UNLOCKED_EXIT || t == 23) return true;
        if (Dungeon.level.isDarkActiveStatue(cell)) return true;
        return false;
    }
}
