/*
 * Walks a display tree depth-first and collects layout problems as Issue records, without changing
 * the tree. auditGroup checks each non-null child's camera and interactive size, checks bounds and
 * origin pile-ups on visible Components, and recurses into child groups. Each recursion passes on
 * the camera the child should inherit and whether it lies inside scrolled content. Issues are
 * added in visiting order, and a group's pile-up issue comes after those of its descendants.
 */
package com.obletra.shatteredpixeldungeon.ui.layout;

import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.Visual;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;
import java.util.List;

public final class UILayoutAuditor {

    /**
     * Overshoot of up to one unit on any side is not reported.
     */
    private static final float BOUNDS_TOLERANCE = 1f;

    public enum Kind {
        ZERO_SIZE_INTERACTIVE,
        ORIGIN_PILEUP,
        STALE_CAMERA,
        OUT_OF_BOUNDS
    }

    public static final class Issue {
        public final Kind kind;
        public final Gizmo node;
        public final String message;

        public Issue(Kind kind, Gizmo node, String message) {
            this.kind = kind;
            this.node = node;
            this.message = message;
        }

        @Override
        public String toString() {
            return kind + ": " + message;
        }
    }

    private UILayoutAuditor() {
    }

    public static List<Issue> audit(Group root) {
        ArrayList<Issue> issues = new ArrayList<>();
        if (root == null) return issues;
        auditGroup(root, null, false, issues);
        return issues;
    }

    private static void auditGroup(Group group, Camera expectedCamera, boolean insideScrollContent, List<Issue> issues) {
        // A group with its own camera sets the expected camera for its subtree; otherwise the
        // inherited one carries on.
        Camera nextExpected = group.camera != null ? group.camera : expectedCamera;
        List<Gizmo> children = group.membersSnapshot();
        int originPileCount = 0;
        Component firstOriginComp = null;

        for (Gizmo g : children) {
            if (g == null) continue;

            checkStaleCamera(g, nextExpected, issues);
            checkInteractiveSize(g, issues);

            if (g instanceof Component c && c.isTreeVisible()) {
                // Bounds are not checked for direct children of a ScrollPane or ScrollView, or for
                // anything inside their content, since scrolled content can extend past the
                // visible rectangle.
                if (group instanceof Component parentComp && !insideScrollContent && !(group instanceof ScrollPane) && !(group instanceof ScrollView)) {
                    checkBounds(parentComp, c, issues);
                }

                // Children filling the parent to within one unit are treated as overlays and not
                // counted; two or more other children at (0, 0) in one group raise a single issue
                // pointing at the first of them.
                if (c.width() > 0 && c.height() > 0 && c.left() == 0 && c.top() == 0) {
                    boolean isFullOverlay = (group instanceof Component pc && 
                        Math.abs(c.width() - pc.width()) <= 1f && Math.abs(c.height() - pc.height()) <= 1f);
                    
                    if (!isFullOverlay) {
                        originPileCount++;
                        if (firstOriginComp == null) firstOriginComp = c;
                    }
                }
            }

            if (g instanceof Group childGroup) {
                // Becomes true at the content of a ScrollPane or ScrollView and then stays true
                // for all descendants.
                boolean childScrollContent = insideScrollContent
                        || (group instanceof ScrollPane sp && childGroup == sp.content())
                        || (group instanceof ScrollView sv && childGroup == sv.content());
                auditGroup(childGroup, nextExpected, childScrollContent, issues);
            }
        }

        if (originPileCount >= 2) {
            issues.add(new Issue(Kind.ORIGIN_PILEUP, firstOriginComp, 
                group.getClass().getSimpleName() + " has " + originPileCount + " visible components piled at (0, 0)"));
        }
    }

    private static void checkStaleCamera(Gizmo g, Camera expectedCamera, List<Issue> issues) {
        // Only nodes with no camera of their own are checked: the camera they report through
        // camera() has to match the nearest camera set on an ancestor.
        if (expectedCamera == null || g.camera != null) return;
        Camera resolved = g.camera();
        if (resolved != null && resolved != expectedCamera) {
            issues.add(new Issue(Kind.STALE_CAMERA, g,
                    g.getClass().getSimpleName() + " cached stale camera " + resolved + " instead of " + expectedCamera));
        }
    }

    private static void checkInteractiveSize(Gizmo g, List<Issue> issues) {
        // Nodes that don't exist or aren't active are skipped.
        if (!g.exists || !g.isActive()) return;

        if (g instanceof Button b && b.isTreeVisible()) {
            PointerArea ha = b.hotArea();
            // A Button is flagged if its own size, or its hot area's size, is zero or negative.
            if (b.width() <= 0 || b.height() <= 0
                    || (ha != null && (ha.width <= 0 || ha.height <= 0))) {
                issues.add(new Issue(Kind.ZERO_SIZE_INTERACTIVE, b,
                        b.getClass().getSimpleName() + " has zero interactive area"));
            }
        } else if (g instanceof PointerArea pa) {
            // A PointerArea with no parent, or with a visible parent, is checked by its own size
            // if it targets itself, or by the target's size if it targets another Visual.
            boolean parentVisible = pa.parent == null || pa.parent.isTreeVisible();
            if (parentVisible && pa.target == pa && (pa.width <= 0 || pa.height <= 0)) {
                issues.add(new Issue(Kind.ZERO_SIZE_INTERACTIVE, pa,
                        pa.getClass().getSimpleName() + " has zero hit area"));
            } else if (parentVisible && pa.target != null && pa.target != pa) {
                Visual t = pa.target;
                if (t.width <= 0 || t.height <= 0) {
                    issues.add(new Issue(Kind.ZERO_SIZE_INTERACTIVE, pa,
                            pa.getClass().getSimpleName() + " target has zero hit area"));
                }
            }
        }
    }

    private static void checkBounds(Component parent, Component child, List<Issue> issues) {
        // A LayoutBox collapsed to zero size while holding a visible sized child is reported and
        // its overflow check skipped; other zero-size parents are not checked. For a parent
        // spanning 0 to 100, a child reaching 101 passes and one reaching 101.5 is flagged.
        if (parent instanceof LayoutBox && (parent.width() <= 0 || parent.height() <= 0) && child.width() > 0 && child.height() > 0) {
            issues.add(new Issue(Kind.OUT_OF_BOUNDS, child,
                    parent.getClass().getSimpleName() + " collapsed to [" +
                            parent.width() + "x" + parent.height() + "] while containing visible " + child.getClass().getSimpleName()));
            return;
        }
        if (parent.width() <= 0 || parent.height() <= 0) return;
        if (child.left() < parent.left() - BOUNDS_TOLERANCE
                || child.top() < parent.top() - BOUNDS_TOLERANCE
                || child.right() > parent.right() + BOUNDS_TOLERANCE
                || child.bottom() > parent.bottom() + BOUNDS_TOLERANCE) {
            issues.add(new Issue(Kind.OUT_OF_BOUNDS, child,
                    child.getClass().getSimpleName() + " [" +
                            child.left() + "," + child.top() + "," + child.right() + "," + child.bottom() +
                            "] exceeds " + parent.getClass().getSimpleName() + " [" +
                            parent.left() + "," + parent.top() + "," + parent.right() + "," + parent.bottom() + "]"));
        }
    }
}
