/*
 * A debug item whose default action opens a window for inspecting and changing the attic sub-floor
 * and its entrance. The window reads Dungeon.level when it is built. Inside an AtticLevel it shows
 * the relic chest, the state of its offer and the count of unrummaged crates, with buttons to
 * locate, teleport, mark, reset and climb back. On any other level it shows whether this depth and
 * branch can generate an attic and where any entrance is, with buttons to locate, reveal,
 * force-generate, reroll, teleport to or enter it. Buttons that change level data close and
 * rebuild the window so its text and enabled states follow the new data.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CheckedCell;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.RegularLevel;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.subfloor.AtticLevel;
import com.obletra.shatteredpixeldungeon.levels.subfloor.SubFloors;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Camera;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;

/**
 * 调试：亚楼层（阁楼）及其入口。
 *
 * <p>同时覆盖“父楼内找阁楼入口”与“阁楼里整理物品/返回”两半。
 * 读写委托给 {@link SubFloors} 与 {@link AtticLevel}。</p>
 */
public class SubFloorTool extends TestItem {

    {
        image = ItemSpriteSheet.CHEST;
        // With AC_OPEN as the default action, a plain tap on the item opens the window without
        // going through the action menu.
        defaultAction = AC_OPEN;
    }

    public static final String AC_OPEN = "open";

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        // Adds the open action to whatever the inherited list already holds.
        actions.add(AC_OPEN);
        return actions;
    }

    @Override
    public String actionName(String action, Hero hero) {
        if (action.equals(AC_OPEN)) return Messages.get(this, "ac_open");
        return super.actionName(action, hero);
    }

    @Override
    public void execute(Hero hero, String action) {
        // The inherited handling runs first, so actions from the superclass still work, and only
        // AC_OPEN shows the window.
        super.execute(hero, action);
        if (action.equals(AC_OPEN)) {
            GameScene.show(new WndSubFloor());
        }
    }

    // ── 共用小工具 ──────────────────────────────────────────────────────

    /** "(x, y)" 格式的坐标文本，便于玩家定位。 */
    private static String xy(int cell) {
        // Uses the current level's width, so the cell must belong to Dungeon.level. For example,
        // with width 32, cell 70 gives 70 % 32 = 6 and 70 / 32 = 2, so "(6, 2)".
        int w = Dungeon.level.width();
        return "(" + (cell % w) + ", " + (cell / w) + ")";
    }

    /** 视野平移到目标格并高亮 CheckedCell。 */
    private static void focus(int cell) {
        // Camera.main can be null; the pan is then skipped, but the cell is still highlighted.
        if (Camera.main != null) {
            Camera.main.panTo(DungeonTilemap.tileCenterToWorld(cell), 4f);
        }
        flash(cell);
    }

    /** 仅高亮目标格，不平移镜头。 */
    private static void flash(int cell) {
        Hero hero = Dungeon.hero;
        // The highlight is added to the hero sprite's parent group; if the hero, its sprite or
        // that group is missing, nothing is drawn and no error is raised.
        if (hero != null && hero.sprite != null && hero.sprite.parent != null) {
            hero.sprite.parent.add(new CheckedCell(cell));
        }
    }

    /**
     * 把格子标为已探索并刷新迷雾/小地图。
     */
    private static void markMapped(Level level, int... cells) {
        for (int c : cells) {
            // Cells outside the map, such as -1 for a missing front cell, are skipped silently.
            // The fog is refreshed once after all cells are marked, not once per cell.
            if (c >= 0 && c < level.length()) {
                level.mapped[c] = true;
                level.visited[c] = true;
                GameScene.updateMap(c);
            }
        }
        GameScene.updateFog();
    }

    /**
     * 给出一个可站立的格子：优先给定格，否则找周围第一个可站立格。
     * 找不到返回 -1。
     */
    private static int standCell(Level level, int around) {
        // The given cell wins when it is usable. Otherwise the eight neighbours are tried in
        // PathFinder.NEIGHBOURS8 order and the first usable one is returned. For example, if a
        // monster stands on the given cell, the first free, passable, non-avoided neighbour is
        // returned instead.
        if (canStand(level, around)) {
            return around;
        }
        for (int o : PathFinder.NEIGHBOURS8) {
            int n = around + o;
            if (canStand(level, n)) return n;
        }
        return -1;
    }

    /**
     * The bounds check comes first so that -1 and out-of-map neighbour offsets never index the
     * arrays. Any cell occupied by a character other than the hero is rejected.
     */
    private static boolean canStand(Level level, int c) {
        return c >= 0 && c < level.length()
                && level.passable[c]
                && !level.avoid[c]
                && (c == Dungeon.hero.pos || Actor.findChar(c) == null);
    }

    private static void teleport(Hero hero, int dest) {
        // standCell can return the hero's own cell because canStand accepts it. That case only
        // logs a message, so the hero is never teleported onto the tile it already occupies.
        if (dest == -1) {
            GLog.w(Messages.get(SubFloorTool.class, "no_stand_cell"));
        } else if (dest == hero.pos) {
            GLog.i(Messages.get(SubFloorTool.class, "already_there"));
        } else {
            LevelTeleporter.teleportToLocation(hero, dest);
        }
    }

    // ── 总览弹窗：按所处楼层自动切换内容 ───────────────────────────────

    public static class WndSubFloor extends Window {

        /**
         * Width of the window content. Half-width buttons are (136 - 2) / 2 = 67 wide, with the
         * right column starting at x = 69.
         */
        private static final int WIDTH = 136;
        private static final int BTN_H = 16;
        private static final int GAP   = 2;

        /**
         * Y position where the next widget goes. Each widget pushes it down, and the constructor
         * uses its final value to size the window.
         */
        private float pos;
        private int col; // 当前行已放下的半宽按钮数（0/1）

        public WndSubFloor() {
            Level level = Dungeon.level;

            RenderedTextBlock title = PixelScene.renderTextBlock(
                    Messages.get(SubFloorTool.class, "name"), 9);
            title.hardlight(TITLE_COLOR);
            title.setPos((WIDTH - title.width()) / 2f, 0);
            add(title);
            // Content starts one pixel more than a normal gap below the title.
            pos = title.bottom() + GAP + 1;

            // Only the concrete level type decides which half is built. Every level that is not an
            // attic, regular or not, gets the parent-floor view.
            if (level instanceof AtticLevel) {
                buildAttic((AtticLevel) level);
            } else {
                buildParent(level);
            }

            // A lone left-column button leaves its row open, so pos is moved past it here. The
            // resize then drops the trailing gap added after the last row.
            if (col == 1) pos += BTN_H + GAP; // 收尾：把未满的一行结束
            resize(WIDTH, (int) (pos - GAP));
        }

        // ── 通用构件 ────────────────────────────────────────────────────

        /** 信息标签（按最大宽度自动换行）。 */
        private void info(String text) {
            RenderedTextBlock t = PixelScene.renderTextBlock(text, 6);
            t.maxWidth(WIDTH);
            t.setPos(0, pos);
            add(t);
            pos = t.bottom() + GAP + 2;
        }

        /**
         * 放一个按钮。{@code full=true} 独占一整行；否则两列并排（右列自动换行）。
         * 返回按钮以便 {@code enable} 置灰。
         */
        private RedButton button(String label, boolean full, final Runnable action) {
            // The Runnable is run on each click. Actions that change state usually end with
            // reopen, while lookup actions hide the window first.
            RedButton b = new RedButton(label, 8) {
                @Override
                protected void onClick() {
                    action.run();
                }
            };
            // Two half-width buttons share a row. pos only moves down after the right-hand one, so
            // the left one of a pair is placed at the same y.
            float colW = (WIDTH - GAP) / 2f;
            if (full) {
                // A full-width button placed after an unpaired left button first closes that row,
                // so the two do not overlap.
                if (col == 1) { pos += BTN_H + GAP; col = 0; } // 先收掉半行
                b.setRect(0, pos, WIDTH, BTN_H);
                pos += BTN_H + GAP;
                col = 0;
            } else {
                b.setRect(col * (colW + GAP), pos, colW, BTN_H);
                if (col == 1) { pos += BTN_H + GAP; col = 0; } else { col = 1; }
            }
            add(b);
            return b;
        }

        /** 关闭后重新打开本弹窗 —— 让刷新/重置后显示最新状态。 */
        private void reopen() {
            // The new window's constructor reads the level again, so labels and enabled states
            // show the result of the action just taken.
            hide();
            GameScene.show(new WndSubFloor());
        }

        // ── 父楼内：找阁楼入口 ──────────────────────────────────────────

        private void buildParent(final Level level) {
            final Hero hero = Dungeon.hero;
            final boolean regular = level instanceof RegularLevel;
            // eligible only feeds the header text. The generate button depends on whether the
            // level is a RegularLevel and already has an entrance, not on this flag.
            final boolean eligible = SubFloors.eligible(Dungeon.depth, Dungeon.branch);
            // subEntrance is -1 when the level has no entrance, and every entrance button below is
            // disabled in that case.
            final int shelf = level.subEntrance;
            final boolean has = shelf != -1;

            StringBuilder sb = new StringBuilder();
            sb.append(Messages.get(SubFloorTool.class, "parent_header",
                    Dungeon.depth, Dungeon.branch,
                    Messages.get(SubFloorTool.class, eligible ? "can_gen" : "cannot_gen")));
            if (!regular) {
                sb.append(Messages.get(SubFloorTool.class, "not_regular"));
            }
            sb.append("。\n");
            if (has) {
                // 分支 10 为阁楼
                String branchStr = level.subBranch == 10
                        ? Messages.get(SubFloorTool.class, "branch_attic")
                        : Messages.get(SubFloorTool.class, "branch_fmt", level.subBranch);
                sb.append(Messages.get(SubFloorTool.class, "entrance_info",
                        branchStr,
                        xy(shelf),
                        Messages.get(SubFloorTool.class,
                                level.subEntranceFound ? "state_found" : "state_hidden")));
            } else {
                sb.append(Messages.get(SubFloorTool.class, "no_entrance"));
            }
            info(sb.toString());

            RedButton locate = button(Messages.get(SubFloorTool.class, "btn_locate_ent"), false, new Runnable() {
                @Override
                public void run() {
                    // The window closes before the camera pans so the target can be seen. Locating
                    // marks the shelf and its front cell as mapped but does not discover the
                    // entrance, so the message says whether it is still hidden.
                    hide();
                    markMapped(level, shelf, SubFloors.frontCell(level, shelf));
                    focus(shelf);
                    GLog.i(Messages.get(SubFloorTool.class, "msg_locate_ent",
                            xy(shelf),
                            Messages.get(SubFloorTool.class,
                                    level.subEntranceFound ? "state_found_paren" : "state_still_hidden_paren")));
                }
            });
            locate.enable(has);

            RedButton reveal = button(Messages.get(SubFloorTool.class, "btn_reveal_ent"), false, new Runnable() {
                @Override
                public void run() {
                    // Discovering comes before marking and redrawing so the tile is drawn as
                    // found. The rebuilt window then greys out this button, which is only enabled
                    // while the entrance is hidden.
                    level.discover(shelf);
                    markMapped(level, shelf, SubFloors.frontCell(level, shelf));
                    GameScene.updateMap(shelf);
                    flash(shelf);
                    reopen();
                }
            });
            reveal.enable(has && !level.subEntranceFound);

            RedButton gen = button(Messages.get(SubFloorTool.class, "btn_gen_ent"), false, new Runnable() {
                @Override
                public void run() {
                    // forceAttic returns -1 when no entrance could be placed. The window then
                    // stays open and nothing is redrawn.
                    int cell = SubFloors.forceAttic(level);
                    if (cell == -1) {
                        GLog.w(Messages.get(SubFloorTool.class, "msg_gen_fail"));
                        return;
                    }
                    GameScene.updateMap(cell);
                    GameScene.updateFog();
                    flash(cell);
                    GLog.p(Messages.get(SubFloorTool.class, "msg_gen_ok", xy(cell)));
                    reopen();
                }
            });
            gen.enable(!has && regular);

            RedButton reroll = button(Messages.get(SubFloorTool.class, "btn_reroll"), false, new Runnable() {
                @Override
                public void run() {
                    // The old entrance is read before the reroll, so its tile can be redrawn and
                    // its coordinates shown next to the new ones in the success message.
                    int old = level.subEntrance;
                    int cell = SubFloors.rerollAttic(level);
                    GameScene.updateMap(old); // 刷新旧入口画面
                    if (cell == -1) {
                        GLog.w(Messages.get(SubFloorTool.class, "msg_reroll_none"));
                        // When the reroll gives no new cell, the level's current entrance tile is
                        // redrawn and the window is rebuilt, so it shows whatever entrance is
                        // left.
                        GameScene.updateMap(level.subEntrance);
                        reopen();
                        return;
                    }
                    GameScene.updateMap(cell);
                    markMapped(level, cell, SubFloors.frontCell(level, cell));
                    focus(cell);
                    GLog.p(Messages.get(SubFloorTool.class, "msg_reroll_ok", xy(old), xy(cell)));
                    reopen();
                }
            });
            reroll.enable(has && regular);

            RedButton tp = button(Messages.get(SubFloorTool.class, "btn_tp_ent"), false, new Runnable() {
                @Override
                public void run() {
                    hide();
                    // The target is the cell in front of the shelf, or a free neighbour of it. If
                    // neither can be stood on, teleport only logs a warning.
                    teleport(hero, standCell(level, SubFloors.frontCell(level, shelf)));
                }
            });
            tp.enable(has);

            RedButton enter = button(Messages.get(SubFloorTool.class, "btn_enter_attic"), false, new Runnable() {
                @Override
                public void run() {
                    // A hidden entrance is discovered before the transition is looked up, so using
                    // this button also leaves the entrance found.
                    if (!level.subEntranceFound) {
                        level.discover(shelf);
                    }
                    LevelTransition t = SubFloors.entranceTransition(level);
                    if (t == null) {
                        GLog.w(Messages.get(SubFloorTool.class, "msg_no_transition"));
                        return;
                    }
                    // The window closes only once a transition exists. If activateTransition
                    // refuses, a locked-floor warning is logged and the hero stays on this level.
                    hide();
                    if (!level.activateTransition(hero, t)) {
                        GLog.w(Messages.get(SubFloorTool.class, "msg_floor_locked"));
                    }
                }
            });
            enter.enable(has);
        }

        // ── 阁楼内：整理物品 / 还原 / 返回 ──────────────────────────────

        private void buildAttic(final AtticLevel attic) {
            final Hero hero = Dungeon.hero;
            // chest is -1 when the attic has no relic chest. crates is read once here and reused
            // by the mark button, so it reflects the attic as it was when the window was built.
            final int chest = attic.relicChest;
            final ArrayList<Integer> crates = attic.unrummagedCrates();

            StringBuilder sb = new StringBuilder();
            sb.append(Messages.get(SubFloorTool.class, "attic_header", Dungeon.depth));
            if (chest == -1) {
                sb.append(Messages.get(SubFloorTool.class, "chest_none"));
            } else {
                String offerStr;
                // The offer has three states: none, already taken, or still available. The null
                // check must come first because taken is read from the object.
                if (attic.relicOffer == null) {
                    offerStr = Messages.get(SubFloorTool.class, "offer_none");
                } else if (attic.relicOffer.taken) {
                    offerStr = Messages.get(SubFloorTool.class, "offer_taken");
                } else {
                    offerStr = Messages.get(SubFloorTool.class, "offer_avail");
                }
                sb.append(Messages.get(SubFloorTool.class, "chest_info", xy(chest), offerStr));
            }
            sb.append(Messages.get(SubFloorTool.class, "crates_info", crates.size()));
            info(sb.toString());

            RedButton locate = button(Messages.get(SubFloorTool.class, "btn_locate_chest"), false, new Runnable() {
                @Override
                public void run() {
                    hide();
                    markMapped(attic, chest);
                    focus(chest);
                }
            });
            locate.enable(chest != -1);

            RedButton tp = button(Messages.get(SubFloorTool.class, "btn_tp_chest"), false, new Runnable() {
                @Override
                public void run() {
                    hide();
                    teleport(hero, standCell(attic, chest));
                }
            });
            tp.enable(chest != -1);

            RedButton mark = button(Messages.get(SubFloorTool.class, "btn_mark_crates"), false, new Runnable() {
                @Override
                public void run() {
                    hide();
                    // Marks exactly the crates counted in the header. Unlike markMapped, this loop
                    // does no bounds check and does not redraw each cell, and the fog is refreshed
                    // once at the end.
                    for (int c : crates) {
                        attic.mapped[c] = true;
                        attic.visited[c] = true;
                        flash(c);
                    }
                    GameScene.updateFog();
                    GLog.i(Messages.get(SubFloorTool.class, "msg_crates_count", crates.size()));
                }
            });
            mark.enable(!crates.isEmpty());

            button(Messages.get(SubFloorTool.class, "btn_reset_crates"), false, new Runnable() {
                @Override
                public void run() {
                    // The window is rebuilt afterwards so the crate count and the mark button show
                    // the reset crates.
                    attic.resetCrates();
                    GLog.p(Messages.get(SubFloorTool.class, "msg_crates_reset"));
                    reopen();
                }
            });

            button(Messages.get(SubFloorTool.class, "btn_reset_chest"), false, new Runnable() {
                @Override
                public void run() {
                    // resetRelicChest returns the new chest cell, or -1 when there is nowhere to
                    // put it. On -1 the window stays open and nothing is redrawn.
                    int cell = attic.resetRelicChest(hero);
                    if (cell == -1) {
                        GLog.w(Messages.get(SubFloorTool.class, "msg_no_chest_spot"));
                        return;
                    }
                    GameScene.updateMap(cell);
                    flash(cell);
                    GLog.p(Messages.get(SubFloorTool.class, "msg_chest_reset"));
                    reopen();
                }
            });

            RedButton back = button(Messages.get(SubFloorTool.class, "btn_back_parent"), false, new Runnable() {
                @Override
                public void run() {
                    // The hatch is checked again when clicked, so a missing transition gives a
                    // warning instead of a null being passed on.
                    LevelTransition t = attic.hatchTransition();
                    if (t == null) {
                        GLog.w(Messages.get(SubFloorTool.class, "msg_no_hatch"));
                        return;
                    }
                    hide();
                    attic.activateTransition(hero, t);
                }
            });
            // 用 hatchTransition() 是否为 null 来判断返回按钮是否可用。
            back.enable(attic.hatchTransition() != null);
        }
    }
}
