/*
 * Draws a beam from a start point to an end point, stretched across the span and rotated toward
 * the end point. It fades out over 0.28 seconds while its width swells and thins, and then removes
 * itself.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

/**
 * Beam blit. Scale.x stretches the beam across the span; a short
 * bell on Scale.y reads as energy focusing and dispersing.
 */
public class PrismaticLance extends Image {

    private float timeLeft;
    private float duration;

    public PrismaticLance(PointF start, PointF end, int color, boolean playSound) {
        super("fpd/png/prismatic_beam.png");
        frame(0, 0, 64, 16);
        // The pivot is the frame's left edge at its vertical middle, so the rotation and the
        // stretch both hang on the start point.
        origin.set(0, 8);

        x = start.x - origin.x;
        y = start.y - origin.y;

        float dx = end.x - start.x;
        float dy = end.y - start.y;
        angle = (float) (Math.atan2(dy, dx) * DEGREES_PER_RADIAN);
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Dividing by the 64-pixel frame width makes the drawn length equal the span; a 128-pixel
        // span gives scale.x 2.
        scale.x = length / 64f;
        scale.y = 1f;

        hardlight(color);
        if (playSound) {
            Sample.INSTANCE.play("sounds/ray.mp3", 0.85f);
        }

        timeLeft = 0.28f;
        duration = 0.28f;
    }

    private static final double DEGREES_PER_RADIAN = 180.0 / Math.PI;

    @Override
    public void update() {
        super.update();
        // p falls from 1 to 0, so sin(p·π) makes the beam thin at both ends and 1.15 thick at its
        // midpoint.
        float p = timeLeft / duration;
        alpha(p);
        scale.y = 1.15f * (float) Math.sin(p * Math.PI);
        if ((timeLeft -= Game.elapsed) <= 0f) killAndErase();
    }

    @Override
    public void draw() {
        Blending.setLightMode();
        super.draw();
        Blending.setNormalMode();
    }
}
