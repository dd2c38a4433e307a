/*
 * Toggles a debug view that audits the current scene's layout, logs the result and draws a
 * translucent box over each flagged node. The static enabled flag and activeOverlay track the one
 * overlay. toggle attaches a fresh overlay when turning on and detaches it when turning off.
 * Destroying the active overlay any other way clears both fields, so the flag cannot stay on
 * without an overlay.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Scene;
import com.watabou.noosa.Visual;
import com.watabou.noosa.ui.Component;

import java.util.List;

public final class UIDebugOverlay extends Group {

    private static UIDebugOverlay activeOverlay;
    private static boolean enabled = false;

    private UIDebugOverlay() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean toggle() {
        enabled = !enabled;
        if (enabled) {
            List<UILayoutAuditor.Issue> issues = auditCurrentScene();
            attachToCurrentScene(issues);
            if (issues.isEmpty()) {
                GLog.p(Messages.get(UIDebugOverlay.class, "audit_clean"));
            } else {
                GLog.w(Messages.get(UIDebugOverlay.class, "audit_found", issues.size()));
                // After the count, only the first six issues are logged.
                int shown = Math.min(6, issues.size());
                for (int i = 0; i < shown; i++) {
                    GLog.w("  - %s", issues.get(i).toString());
                }
            }
        } else {
            detachActive();
            GLog.i(Messages.get(UIDebugOverlay.class, "audit_closed"));
        }
        return enabled;
    }

    public static List<UILayoutAuditor.Issue> auditCurrentScene() {
        Scene scene = Game.scene();
        return UILayoutAuditor.audit(scene);
    }

    private static void attachToCurrentScene(List<UILayoutAuditor.Issue> issues) {
        // Any earlier overlay is removed first, so at most one exists; with no application or no
        // scene nothing is attached, though the issues are still logged.
        detachActive();
        if (Gdx.app == null) return;
        Scene scene = Game.scene();
        if (scene == null) return;

        UIDebugOverlay overlay = new UIDebugOverlay();
        overlay.rebuildBoxes(issues);
        scene.addToFront(overlay);
        activeOverlay = overlay;
    }

    private static void detachActive() {
        // activeOverlay is cleared before destroy runs, so destroy's own check does not switch
        // enabled off while toggle is turning it on.
        UIDebugOverlay old = activeOverlay;
        activeOverlay = null;
        if (old != null) {
            if (old.parent != null) {
                old.parent.remove(old);
            }
            old.destroy();
        }
    }

    private void rebuildBoxes(List<UILayoutAuditor.Issue> issues) {
        clear();
        if (issues == null || Gdx.app == null) return;

        for (UILayoutAuditor.Issue issue : issues) {
            if (issue == null || issue.node == null) continue;
            // Nodes that are neither Component nor Visual get an 8x8 box at the origin; the others
            // get their own bounds, at least 4 on each side.
            float x = 0, y = 0, w = 8, h = 8;
            if (issue.node instanceof Component c) {
                x = c.left();
                y = c.top();
                w = Math.max(4, c.width());
                h = Math.max(4, c.height());
            } else if (issue.node instanceof Visual v) {
                x = v.x;
                y = v.y;
                w = Math.max(4, v.width());
                h = Math.max(4, v.height());
            }

            // The switch expression has to cover every Kind, so adding a Kind needs a new color
            // here.
            int color = switch (issue.kind) {
                case OUT_OF_BOUNDS -> 0x5500CCFF;
                case ORIGIN_PILEUP -> 0x55FFAA00;
                case STALE_CAMERA -> 0x55AA44FF;
                case ZERO_SIZE_INTERACTIVE -> 0x55FF2244;
            };
            ColorBlock box = new ColorBlock(w, h, color);
            box.x = x;
            box.y = y;
            // Drawing with the node's camera lines the box up with nodes shown through a scroll
            // camera.
            Camera cam = issue.node.camera();
            if (cam != null) box.camera = cam;
            add(box);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (activeOverlay == this) {
            activeOverlay = null;
            enabled = false;
        }
    }
}
