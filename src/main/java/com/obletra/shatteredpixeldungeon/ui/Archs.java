/*
 * Fills its bounds with one solid-white quad that is drawn by a cloud-sky shader. The shader's
 * uniforms are set in draw every frame, just before the quad renders. createChildren picks a
 * colour palette from the UI theme setting once, and layout keeps the backdrop matched to this
 * component's position and size. update advances a static time counter shared by every instance,
 * running forward or backward and wrapped into [0, 2600).
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.ui.Component;

public class Archs extends Component {

    @Override
    protected void createChildren() {
        // The theme is read only here, so a later theme change shows up only in Archs built after
        // it.
        palette = CloudPalette.forTheme(SPDSettings.uiTheme());
        backdrop = new CloudBackdrop();
        add(backdrop);
    }

    @Override
    protected void layout() {
        super.layout();
        backdrop.x = x;
        backdrop.y = y;
        // resize is needed as well as the x/y copy, because the quad's vertices must be rebuilt
        // for the new size.
        backdrop.resize(width, height);
    }

    @Override
    public void update() {
        super.update();
        // When reversed, time runs backward, and each step is wrapped back into range. Forward:
        // 2599.9 + 0.2 gives 2600.1, which wraps to 0.1. Backward: 0.1 - 0.2 gives -0.1, which
        // wraps to 2599.9.
        float dir = reversed ? -Game.elapsed : Game.elapsed;
        cloudTime += dir;

        if (cloudTime >= CLOUD_TIME_WRAP) {
            cloudTime -= CLOUD_TIME_WRAP;
        } else if (cloudTime < 0) {
            cloudTime += CLOUD_TIME_WRAP;
        }
    }

    /**
     * Title tint colour of the current UI theme.
     */
    public static int titleTintColor() {
        // Looks up the palette for the current setting on every call, independent of any
        // instance's stored palette.
        return CloudPalette.forTheme(SPDSettings.uiTheme()).titleTint;
    }

    // Backdrop Image whose shader sets up the cloud-sky uniforms right before
    // it draws itself.
    private class CloudBackdrop extends Image {

        CloudBackdrop() {
            // The texture only supplies full-white texels for the quad; all colour comes from the
            // uniforms set in draw.
            super(TextureCache.createSolid(0xFFFFFFFF));
        }

        void resize(float w, float h) {
            this.width = w;
            this.height = h;
            // updateVertices pushes the new width and height into the quad geometry; without it
            // the old size would still be drawn.
            updateVertices();
        }

        @Override
        protected NoosaScript script() {
            // Makes Image render with the cloud shader instead of its default script, so the
            // uniforms set in draw apply to this quad.
            return CloudSkyScript.active();
        }

        @Override
        public void draw() {
            // Skips empty or negative sizes, which also keeps the aspect division below from
            // dividing by zero.
            if (width <= 0 || height <= 0) return;
            CloudSkyScript sky = CloudSkyScript.active();
            sky.uTime.value1f(cloudTime);
            // For example, a 320×180 backdrop sends 1.78.
            sky.uAspect.value1f(width / height);
            sky.uDarkness.value1f(0.62f);
            sky.applyLunarPhase();
            palette.apply(sky);
            // At full alpha (0.999 or more), blending is switched off so the sky simply overwrites
            // what is beneath. It is switched back on afterwards so later draws blend as usual.
            boolean opaque = am >= 0.999f;
            if (opaque) Blending.disable();
            super.draw();
            if (opaque) Blending.enable();
        }
    }

    private static final float CLOUD_TIME_WRAP = 2600f;
    /**
     * Being static, the counter survives when an Archs is replaced, so the clouds continue instead
     * of restarting.
     */
    private static float cloudTime = 0f; //在当前session中累计的全局时间
    public boolean reversed = false;

    // --- 云层配色配置 ---
    private CloudPalette palette;
    private CloudBackdrop backdrop;

    private static final class CloudPalette {
        final int skyTop, skyMid, skyHor;
        final int cloudFar, cloudDark, cloudMid, cloudRim;
        final int cirrusCol;
        final int starCol;
        final int titleTint;

        private CloudPalette(int skyTop, int skyMid, int skyHor,
                             int cloudFar, int cloudDark, int cloudMid, int cloudRim,
                             int cirrusCol, int starCol, int titleTint) {
            this.skyTop = skyTop;
            this.skyMid = skyMid;
            this.skyHor = skyHor;
            this.cloudFar = cloudFar;
            this.cloudDark = cloudDark;
            this.cloudMid = cloudMid;
            this.cloudRim = cloudRim;
            this.cirrusCol = cirrusCol;
            this.starCol = starCol;
            this.titleTint = titleTint;
        }

        /**
         * titleTint is not sent to the shader; it is only exposed through titleTintColor.
         */
        void apply(CloudSkyScript sky) {
            setRgb(sky.uSkyTop, skyTop);
            setRgb(sky.uSkyMid, skyMid);
            setRgb(sky.uSkyHor, skyHor);
            setRgb(sky.uCloudFar, cloudFar);
            setRgb(sky.uCloudDark, cloudDark);
            setRgb(sky.uCloudMid, cloudMid);
            setRgb(sky.uCloudRim, cloudRim);
            setRgb(sky.uCirrusCol, cirrusCol);
            setRgb(sky.uStarCol, starCol);
        }

        /**
         * Splits 0xRRGGBB into channels in 0..1 with alpha fixed at 1; any top byte is ignored.
         * For example, 0x252B38 becomes about (0.145, 0.169, 0.220, 1).
         */
        private static void setRgb(Uniform u, int rgb) {
            u.value4f(((rgb >> 16) & 0xFF) / 255f,
                    ((rgb >> 8) & 0xFF) / 255f,
                    (rgb & 0xFF) / 255f,
                    1f);
        }

        /**
         * Ids 1 to 7 select a named palette; 0 and any other value fall back to MONOCHROME.
         */
        static CloudPalette forTheme(int themeId) {
            switch (themeId) {
                case 1: return CELESTIAL;
                case 2: return CAIFEN;
                case 3: return BAILAN;
                case 4: return FENLAN;
                case 5: return FROST_SMOKED;
                case 6: return FROST_ICE;
                case 7: return FROST_PRISM;
                default: return MONOCHROME;
            }
        }

        private static final CloudPalette MONOCHROME = new CloudPalette(
                0x0D0F15, 0x181C26, 0x252B38,   // sky
                0x4A5264, 0x1D212B, 0x576075, 0xDCE3EE, // clouds
                0xB8C2D4, 0xF1F5F9,              // cirrus, stars
                0xF4F7FB);                       // title tint

        private static final CloudPalette CELESTIAL = new CloudPalette(
                0x090E22, 0x131F46, 0x21356B,
                0x3E609A, 0x18264C, 0x4368A6, 0xD6F1FE,
                0x8ED6FC, 0xFDE68A,
                0xFFF5D6);

        private static final CloudPalette CAIFEN = new CloudPalette(
                0x1A1128, 0x301E44, 0x4B2E62,
                0x7A4E8E, 0x352048, 0x8C5EA0, 0xFFE6F4,
                0xF5C8E4, 0xFFF0F8,
                0xFFE8F5);

        private static final CloudPalette BAILAN = new CloudPalette(
                0x0E1428, 0x1C2748, 0x2F406E,
                0x5A6FA2, 0x222E50, 0x677CB0, 0xEEF2FC,
                0xC8D4F2, 0xF4F7FF,
                0xF2F5FF);

        private static final CloudPalette FENLAN = new CloudPalette(
                0x131530, 0x252754, 0x3A3872,
                0x5F5896, 0x2B2954, 0x6E64A2, 0xF2DCF6,
                0xDCC8F5, 0xF5EBFF,
                0xF4ECFF);

        private static final CloudPalette FROST_SMOKED = new CloudPalette(
                0x0B101A, 0x162033, 0x283A58,   // sky
                0x526A8E, 0x182334, 0x5E7AA0, 0xE4F0FC, // clouds
                0xA8C2E2, 0xF0F6FF,              // cirrus, stars
                0xEEF5FF);                       // title tint

        private static final CloudPalette FROST_ICE = new CloudPalette(
                0x182842, 0x2E4870, 0x5A7EA8,   // sky
                0x88A9CF, 0x3B557D, 0x98B8DC, 0xF6FAFF, // clouds
                0xD4E6FA, 0xFFFFFF,              // cirrus, stars
                0xFFFFFF);

        private static final CloudPalette FROST_PRISM = new CloudPalette(
                0x0F1326, 0x1C2444, 0x324274,   // sky
                0x5E72AB, 0x212A4A, 0x687FB8, 0xE8F5FF, // clouds
                0xB4DCFC, 0xF8FAFF,              // cirrus, stars
                0xF4F8FF);                       // title tint
    }
}
