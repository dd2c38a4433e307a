/*
 * Positive buff that builds aim while the hero stands still with a firearm, plus an overlay that
 * draws the aiming cone. Aiming holds one to three stacks. Each act checks that a Firearm is still
 * equipped. When the hero has left the cell stored in pos, the buff loses a stack, and it detaches
 * at zero. Through FirearmHook it narrows spread by a tenth of the base angle per stack and raises
 * bullet damage by a quarter. AimingLines is a display Group that picks a target cell every frame
 * and draws two spread-edge lines, a dotted centre line and a reticle, each cut short at walls.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.MediumSight;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.TextureCache;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

public class Aiming extends Buff implements FirearmHook
{
    /**
     * Cell the hero stood on at the last check; act compares it with target.pos to detect
     * movement. It is -1 until attachTo sets it.
     */
    public int pos;
    /**
     * Aim level, kept between 1 and 3 by stack() and act; AimingLines also reads it to choose
     * brighter alphas.
     */
    public int stacks;

    private static final String POS = "pos";
    private static final String STACKS = "stacks";

    public Aiming()
    {
        // Starts at stacks 1 and an invalid pos; attachTo overwrites both with live values.
        type = buffType.POSITIVE;
        pos = -1;
        stacks = 1;
    }

    /**
     * Re-attaching always restarts at one stack on the target's current cell.
     */
    @Override
    public boolean attachTo(Char target)
    {
        pos = target.pos;
        stacks = 1;

        return super.attachTo(target);
    }

    /**
     * Caps at 3, so repeated calls past the cap do nothing.
     */
    public void stack()
    {
        if (stacks < 3) stacks++;
    }

    @Override
    public void fx(boolean on)
    {
    }

    /**
     * Detaches when the target is not a Hero or holds no Firearm. Standing still keeps every
     * stack. Moving costs one stack unless a MediumSight in module slot 1 wins a 50% roll.
     */
    @Override
    public boolean act()
    {
        if (target instanceof Hero)
        {
            if ( !(((Hero) target).belongings.weapon() instanceof Firearm))
                detach();
            else
            {
                if (pos != target.pos)
                {
                    // pos is updated before the roll, so one move costs at most one stack, not one
                    // per turn spent on the new cell.
                    pos = target.pos;

                    boolean retain = false;
                    Firearm firearm = (Firearm) ((Hero) target).belongings.weapon();
                    if (firearm.modules.get(1) instanceof MediumSight)
                        if (Random.Float() < 0.5F)
                            retain = true;

                    if ( !retain)
                        stacks--;

                    if (stacks <= 0)
                        detach();
                    else
                        spend(TICK);
                }
                else
                    spend(TICK);
            }
        }
        else
            detach();

        return true;
    }

    /**
     * Subtracts 10% of the weapon's base spread per stack from the running angle. For example, a
     * spreadAngle of 30 with 3 stacks gives 30 × 0.10 × 3 = 9 off the current angle.
     */
    @Override
    public float modifyFirearmSpreadAngle(Hero hero, Firearm firearm, float currentAngle)
    {
        float aimReduction = firearm.spreadAngle * 0.10f * stacks;
        return currentAngle - aimReduction;
    }

    /**
     * The flat 25% bonus does not depend on stacks: 10 damage becomes round(12.5) = 13.
     */
    @Override
    public int modifyFirearmBulletDamage(Hero hero, Firearm firearm, int currentDamage)
    {
        return Math.round(currentDamage * 1.25f);
    }

    @Override
    public int icon()
    {
        return 27;
    }

    @Override
    public void tintIcon(Image icon)
    {
        NewBuffsSpriteSheet.applyIcon(icon, 36);
    }

    @Override
    public String iconTextDisplay()
    {
        return Integer.toString(stacks);
    }

    @Override
    public String name()
    {
        return Messages.get(this, "name");
    }

    @Override
    public String desc()
    {
        // Stays 0 when the target is not a Hero with a Firearm, so the text then shows no
        // reduction.
        float reducedAngle = 0f;
        if (target instanceof Hero) {
            Hero hero = (Hero) target;
            if (hero.belongings.weapon() instanceof Firearm) {
                Firearm firearm = (Firearm) hero.belongings.weapon();
                // Setting stacks to 0 makes this buff's own spread hook subtract nothing during
                // the first hook pass. The value is restored before the second pass, so the
                // difference is the reduction this buff provides.
                int oldStacks = stacks;
                stacks = 0;
                float angleWithoutAim = GameHooks.triggerFirearmSpreadAngle(hero, firearm, firearm.spreadAngle);
                stacks = oldStacks;

                float angleWithAim = GameHooks.triggerFirearmSpreadAngle(hero, firearm, firearm.spreadAngle);
                reducedAngle = angleWithoutAim - angleWithAim;
            }
        }
        return Messages.get(this, "desc", stacks, reducedAngle);
    }

    @Override
    public void storeInBundle(Bundle bundle)
    {
        super.storeInBundle(bundle);
        bundle.put(POS, pos);
        bundle.put(STACKS, stacks);
    }

    /**
     * Bundles without a STACKS entry fall back to one stack.
     */
    @Override
    public void restoreFromBundle(Bundle bundle)
    {
        super.restoreFromBundle(bundle);
        pos = bundle.getInt(POS);
        if (bundle.contains(STACKS))
            stacks = bundle.getInt(STACKS);
        else
            stacks = 1;
    }
    
    /**
     * Draws the overlay from the stored images only and reads game state each frame. Nothing in it
     * is persisted.
     */
    public static class AimingLines extends Group {

        /**
         * Upper bound on dots along the centre line; update fills the first numDots of them and
         * hides the rest.
         */
        private static final int MAX_CENTER_DOTS = 12;

        private final Image leftLine;
        private final Image rightLine;
        private final Image[] centerDots;
        private final Image[] targetCross;
        private final Image targetCenterDot;

        public AimingLines() {
            // 1. 左右实线
            leftLine = createSolidImage();
            add(leftLine);

            rightLine = createSolidImage();
            add(rightLine);

            // 2. 中心准星点阵
            centerDots = new Image[MAX_CENTER_DOTS];
            for (int i = 0; i < MAX_CENTER_DOTS; i++) {
                centerDots[i] = createSolidImage();
                add(centerDots[i]);
            }

            // 3. 目标准星十字
            targetCross = new Image[4];
            for (int i = 0; i < 4; i++) {
                targetCross[i] = createSolidImage();
                add(targetCross[i]);
            }

            targetCenterDot = createSolidImage();
            add(targetCenterDot);

            hideAll();
        }

        /**
         * Every part of the overlay is this same solid image, reshaped by scale, angle and colour
         * in the set* helpers.
         */
        private Image createSolidImage() {
            Image img = new Image(TextureCache.createSolid(0xFFFFFFFF));
            img.visible = false;
            return img;
        }

        /**
         * Places the image at s and rotates it toward e, then stretches it along that direction by
         * the s-to-e length. Segments shorter than 0.1 are hidden instead of drawn.
         */
        private void setLine(Image line, PointF s, PointF e, float thickness, int color, float alpha) {
            float dx = e.x - s.x;
            float dy = e.y - s.y;
            float length = (float)Math.sqrt(dx * dx + dy * dy);
            if (length < 0.1f) {
                line.visible = false;
                return;
            }

            line.origin.set(0f, 0.5f); // 旋转中心在左侧中点，保证线从准星开始
            line.x = s.x;
            line.y = s.y;
            line.angle = (float)(Math.atan2(dy, dx) * 180.0 / Math.PI);

            line.scale.x = length;
            line.scale.y = thickness;
            line.color(color);
            line.alpha(alpha);
            line.visible = true;
        }

        private void setPoint(Image dot, float x, float y, float size, int color, float alpha) {
            dot.origin.set(0.5f, 0.5f);
            dot.x = x;
            dot.y = y;
            dot.angle = 0f;
            dot.scale.set(size, size);
            dot.color(color);
            dot.alpha(alpha);
            dot.visible = true;
        }

        /**
         * Centres the spoke on (x, y) and stretches it to len by thickness. An angle of 90 turns
         * it vertical and 0 keeps it horizontal.
         */
        private void setSpoke(Image spoke, float x, float y, float angleDeg, float len, float thickness, int color, float alpha) {
            spoke.origin.set(0.5f, 0.5f);
            spoke.x = x;
            spoke.y = y;
            spoke.angle = angleDeg;
            spoke.scale.set(len, thickness);
            spoke.color(color);
            spoke.alpha(alpha);
            spoke.visible = true;
        }

        /**
         * Clamps to the level bounds so a ray end beyond the map still maps to a real cell. In a
         * level 32 wide, an end at column 40, row 5 becomes column 31, giving cell 31 + 5 × 32 =
         * 191.
         */
        private int worldToCell(float x, float y) {
            int tx = (int)(x / DungeonTilemap.SIZE);
            int ty = (int)(y / DungeonTilemap.SIZE);
            tx = Math.max(0, Math.min(tx, Dungeon.level.width() - 1));
            ty = Math.max(0, Math.min(ty, Dungeon.level.height() - 1));
            return tx + ty * Dungeon.level.width();
        }

        /**
         * Casts a Ballistica projectile path from the hero toward the cell at maxRange along
         * angleRad. It returns the world distance to where that path stops, never more than
         * maxRange. When the end cell is the hero's own, no ray is cast.
         */
        private float getRayDistance(PointF startPos, float angleRad, float maxRange) {
            Hero hero = Dungeon.hero;
            if (hero == null) return maxRange;

            float endX = startPos.x + (float)Math.cos(angleRad) * maxRange;
            float endY = startPos.y + (float)Math.sin(angleRad) * maxRange;
            int endCell = worldToCell(endX, endY);

            if (endCell != hero.pos) {
                Ballistica ray = new Ballistica(hero.pos, endCell, Ballistica.PROJECTILE);
                PointF coll = DungeonTilemap.tileCenterToWorld(ray.collisionPos);
                return Math.min(PointF.distance(startPos, coll), maxRange);
            }
            return maxRange;
        }

        private void hideAll() {
            leftLine.visible = false;
            rightLine.visible = false;
            for (int i = 0; i < MAX_CENTER_DOTS; i++) centerDots[i].visible = false;
            for (int i = 0; i < 4; i++) targetCross[i].visible = false;
            targetCenterDot.visible = false;
        }

        /**
         * Hides everything and stops if there is no living, placed hero with a Firearm, or if none
         * of the show conditions hold.
         */
        @Override
        public void update() {
            super.update();

            Hero hero = Dungeon.hero;
            if (hero == null || !hero.isAlive() || hero.pos == -1) {
                hideAll();
                return;
            }

            if (!(hero.belongings.weapon() instanceof Firearm)) {
                hideAll();
                return;
            }

            Firearm firearm = (Firearm)hero.belongings.weapon();
            Aiming aimBuff = hero.buff(Aiming.class);
            int aimStacks = aimBuff != null ? aimBuff.stacks : 0;

            // The lines show when any one of these holds: the buff is active, the firearm's
            // emitter is the current cell-selector listener, or the last firearm target is alive
            // and was in view or hit.
            boolean showLines = false;
            if (aimBuff != null) showLines = true;
            else if (GameScene.cellSelector != null && GameScene.cellSelector.listener == firearm.emitter) showLines = true;
            else if (hero.lastActionWasFirearm && hero.getLastFirearmTargetEnemy() != null) {
                Mob lastEnemy = hero.getLastFirearmTargetEnemy();
                if (lastEnemy.isAlive() && (hero.lastFirearmTargetEnemyInFOV || hero.lastFirearmTargetEnemyHit)) showLines = true;
            }
            if (!showLines) { hideAll(); return; }

            // Target cell candidates, tried in order. First comes the hovered tile while a
            // non-default cell selector is active and the pointer is not over UI. Next comes the
            // last firearm target. Last comes the nearest visible enemy.
            int targetCell = -1;
            CellSelector selector = GameScene.cellSelector;
            if (selector != null && selector.listener != null && selector.listener != GameScene.defaultCellListener) {
                PointF mousePos = PointerEvent.currentHoverPos();
                if (mousePos != null && !GameScene.isOverUI(mousePos) && GameScene.scene != null && GameScene.scene.tiles != null) {
                    targetCell = GameScene.scene.tiles.screenToTile((int)mousePos.x, (int)mousePos.y, true);
                }
            }
            if (targetCell == -1 || targetCell == hero.pos) {
                Mob lastTarget = hero.getLastFirearmTargetEnemy();
                if (hero.lastActionWasFirearm && lastTarget != null && lastTarget.isAlive() && (hero.lastFirearmTargetEnemyInFOV || hero.lastFirearmTargetEnemyHit)) {
                    targetCell = lastTarget.pos;
                }
            }
            // Picks the visible enemy with the smallest level distance; on ties the first one
            // iterated wins.
            if (targetCell == -1 || targetCell == hero.pos) {
                Mob nearest = null;
                float minDist = Float.MAX_VALUE;
                for (Mob mob : hero.getVisibleEnemies()) {
                    float dist = Dungeon.level.distance(hero.pos, mob.pos);
                    if (dist < minDist) {
                        minDist = dist;
                        nearest = mob;
                    }
                }
                if (nearest != null) targetCell = nearest.pos;
            }
            // A target on the hero's own cell would give a zero-length direction, so it is treated
            // the same as no target.
            if (targetCell == -1 || targetCell == hero.pos) { hideAll(); return; }

            PointF startPos = DungeonTilemap.tileCenterToWorld(hero.pos);
            PointF corePos = DungeonTilemap.tileCenterToWorld(targetCell);
            float dx = corePos.x - startPos.x;
            float dy = corePos.y - startPos.y;
            float baseAngle = (float)Math.atan2(dy, dx);
            float range = PointF.distance(startPos, corePos);

            Char targetChar = Actor.findChar(targetCell);
            boolean isLockedOnEnemy = targetChar instanceof Mob && targetChar.isAlive();

            // 角度与距离
            float spreadAngleDeg = firearm.getEffectiveSpreadAngle();
            // Converts the full spread in degrees to the half-angle in radians, since each edge
            // line sits half the spread off centre. For example, 20° becomes 10°, about 0.175 rad.
            float spreadHalfRad = (float)(spreadAngleDeg * Math.PI / 360.0);
            float angleLeft = baseAngle - spreadHalfRad;
            float angleRight = baseAngle + spreadHalfRad;

            // All three rays use the hero-to-target distance as the limit, so no line reaches past
            // the target cell.
            float distCenter = getRayDistance(startPos, baseAngle, range);
            float distLeft = getRayDistance(startPos, angleLeft, range);
            float distRight = getRayDistance(startPos, angleRight, range);

            PointF endLeft = new PointF(
                    startPos.x + (float)Math.cos(angleLeft) * distLeft,
                    startPos.y + (float)Math.sin(angleLeft) * distLeft);
            PointF endRight = new PointF(
                    startPos.x + (float)Math.cos(angleRight) * distRight,
                    startPos.y + (float)Math.sin(angleRight) * distRight);
            PointF endCenter = new PointF(
                    startPos.x + (float)Math.cos(baseAngle) * distCenter,
                    startPos.y + (float)Math.sin(baseAngle) * distCenter);

            // 颜色
            int lineColor = 0xFFEF5350;
            int dotColor = 0xFFECEFF1;
            int reticleColor = isLockedOnEnemy ? 0xFFFF5252 : 0xFFCFD8DC;

            // The line and dot alphas rise while the Aiming buff is active. The reticle alpha
            // rises when a living Mob stands on the target cell.
            float lineAlpha = aimStacks > 0 ? 0.35f : 0.22f;
            float dotAlpha = aimStacks > 0 ? 0.3f : 0.18f;
            float reticleAlpha = isLockedOnEnemy ? 0.6f : 0.4f;

            // Hooks may replace any of the default colours and alphas before drawing.
            GameHooks.AimingColors colors = GameHooks.triggerAimingColors(
                    hero, firearm, new GameHooks.AimingColors(lineColor, dotColor, reticleColor, lineAlpha, dotAlpha, reticleAlpha));

            // 1. 左右实线（细一点）
            setLine(leftLine, startPos, endLeft, 0.7f, colors.lineColor, colors.lineAlpha);
            setLine(rightLine, startPos, endRight, 0.7f, colors.lineColor, colors.lineAlpha);

            // 2. 中心点阵
            int numDots = Math.max(2, Math.min(MAX_CENTER_DOTS, (int)(distCenter / 12f)));
            for (int i = 0; i < MAX_CENTER_DOTS; i++) {
                if (i < numDots) {
                    float t = (i + 1f) / (numDots + 1f);
                    // dx and dy span the full range, so scaling them by distCenter / range keeps
                    // the dots inside the unobstructed part of the ray.
                    float px = startPos.x + dx * (distCenter / range) * t;
                    float py = startPos.y + dy * (distCenter / range) * t;
                    setPoint(centerDots[i], px, py, 1.2f, colors.dotColor, colors.dotAlpha);
                } else {
                    centerDots[i].visible = false;
                }
            }

            // 3. 目标准星十字 + 中心点（有空隙）
            float cx = endCenter.x;
            float cy = endCenter.y;
            // Each spoke is centred gap + spokeLen/2 = 3.2 from the reticle centre. It therefore
            // covers 2.0 to 4.4, which leaves an empty ring of radius 2 around the centre dot.
            float gap = 2.0f;
            float spokeLen = 2.4f;
            float spokeThick = 0.6f;

            setSpoke(targetCross[0], cx, cy - gap - spokeLen/2, 90f, spokeLen, spokeThick, colors.reticleColor, colors.reticleAlpha);
            setSpoke(targetCross[1], cx, cy + gap + spokeLen/2, 90f, spokeLen, spokeThick, colors.reticleColor, colors.reticleAlpha);
            setSpoke(targetCross[2], cx - gap - spokeLen/2, cy, 0f, spokeLen, spokeThick, colors.reticleColor, colors.reticleAlpha);
            setSpoke(targetCross[3], cx + gap + spokeLen/2, cy, 0f, spokeLen, spokeThick, colors.reticleColor, colors.reticleAlpha);
            setPoint(targetCenterDot, cx, cy, 1.2f, colors.reticleColor, colors.reticleAlpha * 0.8f);
        }
    }
}
