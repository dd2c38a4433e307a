/*
 * Lets the hero ride a vehicle: while riding, hero speed is doubled through the stat system, a
 * vehicle image is drawn behind the hero sprite, an engine sound plays at most once every two
 * seconds of steps, and each move drains 10 charge until it runs out. While not riding, charge
 * refills by 1 per trinket turn up to 100. The active ability starts riding if charge is above 20;
 * while riding, it offers to put the vehicle away or to launch it along the hero's row, where it
 * explodes in a 3x3 area with damage scaled by the charge spent. The active flag and charge are
 * the shared state behind every hook, and both are saved in the bundle.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.heavytype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.YaliBlastFX;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.HeavyTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.SpriteRenderHook;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUHSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.VehicleSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

import java.util.ArrayList;

public class YaliX5Key extends HeavyTrinket implements MovementHook, SpriteRenderHook, StatProvider {
    {
        image = 0;
    }

    /**
     * The active flag and charge are read by every hook; charge stays between 0 and 100.
     */
    public boolean active = false;
    public float charge = 100;
    /**
     * Starting from 100, ten moves empty the charge, and drainStep ends riding on the tenth.
     */
    public static final float CHARGE_PER_STEP = 10f;

    /**
     * Rebuilt by onSpriteUpdate and cleared from several paths, including a callback posted to the
     * render thread.
     */
    private volatile Image vehicleSprite;
    /**
     * Wall-clock milliseconds of the last engine sound; it is not saved, so it starts at zero
     * after loading.
     */
    private long lastEngineSoundTime = 0;

    /**
     * Removes the image from its group before destroying it, so the group never holds a destroyed
     * image; setting it to null makes onSpriteUpdate build a fresh one.
     */
    private void destroyVehicleSprite() {
        if (vehicleSprite != null) {
            if (vehicleSprite.parent != null) {
                vehicleSprite.parent.remove(vehicleSprite);
            }
            vehicleSprite.destroy();
            vehicleSprite = null;
        }
    }

    /**
     * Repeats the placement done in onSpriteUpdate on every draw, so the vehicle stays aligned
     * with the hero sprite between updates.
     */
    private static class VehicleSprite extends Image {
        public HeroSprite heroSprite;

        public VehicleSprite(HeroSprite heroSprite) {
            super("fpd/png/vehicle.png");
            this.heroSprite = heroSprite;
            frame(VehicleSpriteSheet.film.get(VehicleSpriteSheet.YALI_X5));
        }

        @Override
        public void draw() {
            if (heroSprite != null) {
                visible = heroSprite.visible;

                // The vehicle is flipped opposite to the hero sprite; setting the current frame
                // again rebuilds it so the new flip takes effect.
                boolean targetFlip = !heroSprite.flipHorizontal;
                if (flipHorizontal != targetFlip) {
                    flipHorizontal = targetFlip;
                    frame(frame());
                }

                // Facing left puts the vehicle 14 px left of the hero sprite, facing right 6 px
                // left, and both 3 px higher.
                x = heroSprite.flipHorizontal ? heroSprite.x - 14f : heroSprite.x - 6f;
                y = heroSprite.y - 3f;

                scale.set(heroSprite.scale);
                camera = heroSprite.camera();
            }

            super.draw();
        }
    }

    @Override
    public void onSpriteUpdate(HeroSprite sprite) {
        // A new image is built when there is none or when it follows a different hero sprite
        // object; it is added to the back of the hero's group so it draws beneath the hero.
        if (isEquipped(Dungeon.hero) && active) {
            if (vehicleSprite == null || !(vehicleSprite instanceof VehicleSprite) ||
                    ((VehicleSprite) vehicleSprite).heroSprite != sprite) {

                destroyVehicleSprite();

                vehicleSprite = new VehicleSprite(sprite);
            }

            // Moves the image into the hero sprite's current group whenever the hero sprite
            // changes groups.
            if (vehicleSprite.parent != sprite.parent) {
                if (vehicleSprite.parent != null) {
                    vehicleSprite.parent.remove(vehicleSprite);
                }
                if (sprite.parent != null) {
                    sprite.parent.addToBack(vehicleSprite);
                }
            }

            if (vehicleSprite.parent != null) {
                vehicleSprite.visible = sprite.visible;

                boolean targetFlip = !sprite.flipHorizontal;
                if (vehicleSprite.flipHorizontal != targetFlip) {
                    vehicleSprite.flipHorizontal = targetFlip;
                    vehicleSprite.frame(vehicleSprite.frame());
                }

                vehicleSprite.x = sprite.flipHorizontal ? sprite.x - 14f : sprite.x - 6f;
                vehicleSprite.y = sprite.y - 3f;

                vehicleSprite.scale.set(sprite.scale);
                vehicleSprite.camera = sprite.camera();
            }

        } else {
            // Unequipping or no longer riding removes the image on the next sprite update.
            destroyVehicleSprite();
        }
    }

    @Override
    public boolean onStep(Hero hero) {
        // Returns true only while riding; the sound is throttled by real time, not by game turns.
        if (isEquipped(hero) && active) {
            long now = System.currentTimeMillis();
            if (now - lastEngineSoundTime >= 2000) {
                Sample.INSTANCE.play("fpd/mp3/yali_engine.mp3", 0.4f);
                lastEngineSoundTime = now;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onHeroMoved(Hero hero) {
        if (isEquipped(hero) && active) {
            // When the charge runs out, removing the image and refreshing the trinket UI are
            // queued on the render thread. Otherwise only the quickslot is refreshed so the new
            // percentage shows.
            if (drainStep()) {
                Game.runOnRenderThread(new Callback() {
                    @Override
                    public void call() {
                        destroyVehicleSprite();
                        EquipTrinket.updateTrinketUI();
                    }
                });
                GLog.w(Messages.get(this, "out_of_charge"));
            } else {
                updateQuickslot();
            }
        }
    }

    /**
     * Clamps the charge at 0, ends riding, and returns true only on the step that empties it.
     */
    public boolean drainStep() {
        charge -= CHARGE_PER_STEP;
        if (charge <= 0) {
            charge = 0;
            active = false;
            return true;
        }
        return false;
    }

    @Override
    public void onTrinketTurn(Hero hero) {
        // Refills only while not riding. For example, going from 0 back to 21, the lowest value
        // that allows riding again, takes 21 calls.
        if (isEquipped(hero) && !active && charge < 100) {
            charge += 1f;
            if (charge > 100) charge = 100;
            updateQuickslot();
        }
    }

    @Override
    public void contributeStats(Char ch, StatType type, StatAccumulator out) {
        // Applies a 2x multiplier to SPEED, and only for the hero while riding.
        if (type == StatType.SPEED && ch instanceof Hero) {
            Hero hero = (Hero) ch;

            if (isEquipped(hero) && active) {
                out.addMultiplier(this, "YaliX5Key", 2.0f);
            }
        }
    }

    @Override
    public void activate(Char ch) {}

    @Override
    public void executeActiveAbility(Hero hero) {
        // While riding, shows a choice: index 0 puts the vehicle away and costs one turn, and
        // index 1 launches it. Any other index changes nothing and spends no time.
        if (active) {
            GameScene.show(new WndOptions(
                    Messages.get(this, "action_title"),
                    Messages.get(this, "action_prompt"),
                    Messages.get(this, "action_retract"),
                    Messages.get(this, "action_launch")
            ) {
                @Override
                protected void onSelect(int index) {
                    if (index == 0) {
                        retractVehicle();
                        hero.spendAndNext(1f);
                    } else if (index == 1) {
                        igniteAndLaunch(hero);
                    }
                }
            });
        } else {
            // The check is strict, so exactly 20 charge is refused. Starting to ride costs one
            // turn.
            if (charge > 20) {
                active = true;
                updateTrinketUI();
                Sample.INSTANCE.play("fpd/mp3/yali_make_money.mp3", 0.4f);
                hero.spendAndNext(1f);
            } else {
                GLog.w(Messages.get(this, "low_charge"));
            }
        }
    }

    /**
     * Keeps the remaining charge, unlike a launch.
     */
    private void retractVehicle() {
        active = false;
        destroyVehicleSprite();
        updateTrinketUI();
    }

    private void igniteAndLaunch(Hero hero) {
        // Without a hero sprite it returns early, leaving riding and charge as they were.
        if (hero.sprite == null) {
            return;
        }
        Sample.INSTANCE.play("fpd/mp3/yali_burn_core.mp3", 0.4f);

        // The charge is captured before it is zeroed, so the explosion scales with what was spent.
        final float currentCharge = charge;
        charge = 0;

        float startX;
        float startY;
        boolean flip;
        // Starts from the live vehicle image if there is one, otherwise from the same offsets the
        // image would have used.
        if (vehicleSprite != null) {
            startX = vehicleSprite.x;
            startY = vehicleSprite.y;
            flip = vehicleSprite.flipHorizontal;
        } else {
            startX = hero.sprite.flipHorizontal ? hero.sprite.x - 14f : hero.sprite.x - 6f;
            startY = hero.sprite.y - 3f;
            flip = !hero.sprite.flipHorizontal;
        }

        // The hero stays busy during the animation; the turn is spent later in onArrive.
        hero.busy();
        // Travel follows the hero's facing: -1 for left, +1 for right.
        int dx = hero.sprite.flipHorizontal ? -1 : 1;

        active = false;
        updateTrinketUI();
        destroyVehicleSprite();

        // scan along the row until a wall, a character, the row edge or the range limit
        int collisionCell = hero.pos;
        // steps counts only the empty cells passed. A blocking cell becomes the explosion cell
        // itself, while a row edge leaves it on the last cell reached. The check comes after each
        // increment, so up to 26 empty cells can be crossed. For example, with width 32, a hero at
        // 31 moving right gives next 32, which is a new row, so the scan stops at 31.
        int steps = 0;
        int width = Dungeon.level.width();
        do {
            int nextPos = collisionCell + dx;
            if (nextPos < 0 || nextPos >= Dungeon.level.length() ||
                    (collisionCell / width) != (nextPos / width)) {
                break;
            }
            if (Dungeon.level.solid[nextPos] || Actor.findChar(nextPos) != null) {
                collisionCell = nextPos;
                break;
            }
            collisionCell = nextPos;
            steps++;
        } while (steps <= 25);

        final int finalCollisionCell = collisionCell;
        // The image moves steps tiles. With an obstacle three cells to the right, steps is 2, the
        // image travels two tiles, and the blast lands on the obstacle cell.
        final float targetX = startX + dx * steps * DungeonTilemap.SIZE;

        Runnable onArrive = new Runnable() {
            // Guards against the explosion and the turn spend running twice.
            private boolean done = false;

            @Override
            public void run() {
                if (done) {
                    return;
                }
                done = true;
                explodeMotorcycle(finalCollisionCell, currentCharge, dx);
                // The hero may die in their own blast; only a living hero spends the turn.
                if (hero.isAlive()) {
                    hero.spendAndNext(1f);
                }
            }
        };

        // Without a group to animate in, the explosion happens at once.
        if (hero.sprite.parent != null) {
            MovingMotorcycle moving = new MovingMotorcycle(startX, startY, targetX, startY, flip, onArrive);
            hero.sprite.parent.add(moving);
        } else {
            onArrive.run();
        }
    }

    /**
     * Covers the 3x3 block around the cell, clipped to the map. Flammable tiles are destroyed and
     * redrawn, and visibility is recomputed once afterwards. Characters are collected before any
     * damage is dealt.
     */
    private void explodeMotorcycle(int cell, float explodeCharge, int travelDir) {
        int width = Dungeon.level.width();
        int height = Dungeon.level.height();
        Sample.INSTANCE.playDelayed("fpd/mp3/yali_cyber_mount.mp3",2f,0.4f);

        ArrayList<Char> affected = new ArrayList<>();
        int x0 = cell % width;
        int y0 = cell / width;
        boolean terrainAffected = false;

        for (int dy = -1; dy <= 1; dy++) {
            for (int ddx = -1; ddx <= 1; ddx++) {
                int cx = x0 + ddx;
                int cy = y0 + dy;
                if (cx < 0 || cx >= width || cy < 0 || cy >= height) continue;
                int c = cy * width + cx;

                if (Dungeon.level.flamable[c]) {
                    Dungeon.level.destroy(c);
                    GameScene.updateMap(c);
                    terrainAffected = true;
                }

                Char ch = Actor.findChar(c);
                if (ch != null && ch.isAlive()) {
                    affected.add(ch);
                }
            }
        }

        if (terrainAffected) {
            Dungeon.observe();
        }

        YaliBlastFX.show(cell, travelDir, affected);

        int baseDamage = 2 * Dungeon.depth;
        // At depth 5 the base is 10, so a full charge of 100 gives 10*2 + 5 = 25, and a charge of
        // 21 gives round(4.2 + 5) = 9.
        int damage = Math.round(baseDamage * (explodeCharge / 50f) + baseDamage * 0.5f);

        for (Char ch : affected) {
            ch.damage(damage, this);
            Buff.affect(ch, Burning.class).reignite(ch, 3f);
            // Launching next to an obstacle puts the hero inside the blast; if this kills the
            // hero, the trinket is recorded as the cause of death.
            if (ch == Dungeon.hero && !ch.isAlive()) {
                GLog.n(Messages.get(this, "killed_by_self"));
                Dungeon.fail(this);
            }
        }
    }

    /**
     * Moves in a straight line at 300 px per second, so the duration is distance / 300. If steps
     * was 0, the distance is 0 and the first update arrives at once.
     */
    public static class MovingMotorcycle extends Image {
        private float targetX, targetY;
        private float speedX, speedY;
        private float duration, elapsed;
        private Runnable onArrive;
        private boolean exhaustAdded = false;

        public MovingMotorcycle(float startX, float startY, float targetX, float targetY, boolean flipHorizontal, Runnable onArrive) {
            super("fpd/png/vehicle.png");
            frame(VehicleSpriteSheet.film.get(VehicleSpriteSheet.YALI_X5));
            this.flipHorizontal = flipHorizontal;
            frame(frame());
            this.x = startX;
            this.y = startY;
            this.targetX = targetX;
            this.targetY = targetY;
            this.onArrive = onArrive;

            float distance = (float) Math.hypot(targetX - startX, targetY - startY);
            float speed = 300f;
            if (distance > 0) {
                duration = distance / speed;
                speedX = (targetX - startX) / duration;
                speedY = (targetY - startY) / duration;
            } else {
                duration = 0;
                speedX = 0;
                speedY = 0;
            }
            elapsed = 0;
        }

        @Override
        public void update() {
            super.update();

            // The exhaust effect is attached only once, on the first update after the image joins
            // a group.
            if (!exhaustAdded && parent != null) {
                exhaustAdded = true;
                parent.add(YaliBlastFX.exhaust(this, x, y, speedX));
            }

            float dt = Game.elapsed;
            elapsed += dt;
            // Snaps to the target, removes itself, then runs the callback.
            if (elapsed >= duration) {
                x = targetX;
                y = targetY;
                if (parent != null) {
                    parent.remove(this);
                }
                if (onArrive != null) {
                    onArrive.run();
                }
            } else {
                x += speedX * dt;
                y += speedY * dt;
            }
        }
    }

    @Override
    public Image activeAbilityIcon() {
        Image img = new Image("fpd/png/trinket_u_h.png");
        img.frame(TrinketUHSpriteSheet.film.get(0));
        return img;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public String status() {
        // Rounds the charge for display, for example 45.5 shows as 46%.
        return Math.round(charge) + "%";
    }

    @Override
    protected void onDetach() {
        active = false;
        destroyVehicleSprite();
        super.onDetach();
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("active", active);
        bundle.put("charge", charge);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        active = bundle.getBoolean("active");
        charge = bundle.getFloat("charge");
    }
}
