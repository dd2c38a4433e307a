/*
 * Shows a sliding-block puzzle window: a board of 5 columns by 6 rows of room pieces whose state
 * lives in ClockTowerLibraryQuest. Around the board it draws a header with a moves badge, two
 * status pills, a category legend, an inspector card, and undo, reset and descend-or-close
 * buttons. Board taps go from invisible slot buttons in BoardStage to clickBoardCell, which asks
 * the quest for valid moves, slides a piece and starts a slide animation. Each board change then
 * runs refreshAfterBoardMutation, which syncs the level and redraws every component from the
 * shared selectedPiece, inspectedPiece and lastFeedbackText fields. Each component's drawing
 * returns early when Gdx.files is null, so the window can still be built and laid out without
 * assets.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.PageTypesetterTile;
import com.obletra.shatteredpixeldungeon.levels.subfloor.ClockTowerLibraryQuest;
import com.obletra.shatteredpixeldungeon.levels.subfloor.PageLibraryLevel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTileSheet;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.GridBox;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.List;

public class WndPageTypesetter extends SafeWindow {

    /**
     * Seconds a slide animation lasts. update() adds elapsed / 0.13 to tweenProgress each frame,
     * so at the 0.016 s default step the animation needs nine frames to reach 1.
     */
    private static final float SLIDE_DURATION = 0.13f;
    private static final int   BTN_H          = 18;

    // ── Layout ───────────────────────────────────────────────────────────────
    private final boolean landscapeLayout;
    /**
     * Pixel sizes fixed once in the constructor from the screen orientation. boardW and boardH are
     * derived from the cell, gap, pad and rail sizes, so the 5 by 6 slot grid and its two rails
     * fill the board exactly.
     */
    private final int     winW;
    private final int     rightColW;
    private final int     cellSize;
    private final int     cellGap;
    private final int     sidePad;
    private final int     railH;
    private final int     boardW;
    private final int     boardH;

    // ── Interaction state ────────────────────────────────────────────────────
    private ClockTowerLibraryQuest.PieceType selectedPiece   = null;
    /**
     * selectedPiece is the piece waiting for the player to tap a destination, and it is only set
     * when that piece had two or more valid moves. inspectedPiece is the piece whose profile the
     * inspector card and hint colour follow. A tap on a piece, a slide or an undo sets it; reset
     * or a tap on an empty slot clears it.
     */
    private ClockTowerLibraryQuest.PieceType inspectedPiece  = null;
    /**
     * Last message from a tap, undo or reset. computeHintText shows it unless a selection or a
     * fully solved board takes priority, and null lets the route-ready or default hint appear.
     */
    private String                           lastFeedbackText = null;

    // ── UI components ────────────────────────────────────────────────────────
    private HeaderBanner     headerBanner;
    private StatusStrip      statusStrip;
    private CategoryLegend   legendBar;
    private BoardStage       boardStage;
    private RoomInspectorCard inspectorCard;

    /**
     * The buttons hold no puzzle state of their own. syncActionButtonsState re-derives their
     * enabled and highlighted looks from the quest after each change.
     */
    private TypesetterActionButton undoBtn;
    private TypesetterActionButton resetBtn;
    private TypesetterActionButton actionBtn;

    // =========================================================================
    // Construction
    // =========================================================================

    private static boolean isLandscapeScreen() {
        // Without a running Gdx application PixelScene is not asked. Orientation then comes from
        // comparing Game.width with Game.height, so a square screen counts as portrait.
        return Gdx.app != null ? PixelScene.landscape() : (Game.width > Game.height);
    }

    public WndPageTypesetter() {
        super(null);
        // Runs first, so the layout and refresh code that follows finds the quest set up; all of
        // that code reads ClockTowerLibraryQuest.
        ClockTowerLibraryQuest.ensureInitialized();

        landscapeLayout = isLandscapeScreen();
        // Uses a width of 160 when no UI camera exists yet. This width only bounds the side column
        // and the portrait window width.
        int camW = (PixelScene.uiCamera != null) ? PixelScene.uiCamera.width : 160;

        // Landscape puts the board beside a side column. With a 300-wide camera: boardW = 3*2 +
        // 5*23 + 4*2 = 129 and rightColW = clamp(300 - 129 - 28 = 143, 118, 140) = 140. That gives
        // winW = 129 + 6 + 140 + 4 = 279, where 6 is the column gap and 4 the root padding on both
        // sides.
        if (landscapeLayout) {
            cellSize = 23;
            cellGap = 2;
            sidePad = 3;
            railH = 11;
            boardW = sidePad * 2 + 5 * cellSize + 4 * cellGap;
            rightColW = Math.max(118, Math.min(140, camW - boardW - 28));
            winW = boardW + 6 + rightColW + 4;
        } else {
            // Portrait stacks everything in one column and has no side column. With the 160
            // default width: boardW = 3*2 + 5*20 + 4*2 = 114 and winW = max(114 + 4, min(125,
            // 150)) = 125. The window is never narrower than the board plus its padding.
            cellSize = 20;
            cellGap = 2;
            sidePad = 3;
            railH = 10;
            boardW = sidePad * 2 + 5 * cellSize + 4 * cellGap;
            rightColW = 0;
            winW = Math.max(boardW + 4, Math.min(125, camW - 10));
        }
        // Six rows of cells, five gaps between them, and one rail above and one below. Landscape
        // gives 2*11 + 6*23 + 5*2 = 170; portrait gives 2*10 + 6*20 + 5*2 = 150.
        boardH = 2 * railH + 6 * cellSize + 5 * cellGap;
        initLayout(winW, maxScreenHeight(10));
    }

    // =========================================================================
    // Layout construction
    // =========================================================================

    @Override
    protected void buildBody(VBox root) {
        // hasAssets follows Gdx.files and is handed to every component. When it is false each
        // component skips drawing and keeps only its size, so layout still runs.
        boolean hasAssets = Gdx.files != null;
        // Looked up once per build. The result picks the primary button label and is also captured
        // by that button's click handler.
        LevelTransition descendTrans = findDescendTransition(Dungeon.level);

        // ── Create UI components ─────────────────────────────────────────────
        headerBanner  = new HeaderBanner(hasAssets);
        statusStrip   = new StatusStrip(hasAssets);
        legendBar     = new CategoryLegend(hasAssets);
        boardStage    = new BoardStage(hasAssets);
        createActionButtons(hasAssets, descendTrans);

        // Landscape places the board on the left at its exact size. The side column stacks, at
        // rightColW width: header, status strip, legend, inspector card, the undo/reset row and
        // the primary button.
        if (landscapeLayout) {
            root.pad(2f).gap(2f);
            HBox columns = new HBox();
            columns.gap(6f);
            columns.addItem(boardStage, boardW, boardH, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.START);
            VBox side = new VBox();
            side.gap(4f);
            side.addItem(headerBanner, rightColW, 19f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            side.addItem(statusStrip, rightColW, 15f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            side.addItem(legendBar, rightColW, 26f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            // syncAndRefresh runs before addItem, which gets no explicit size, so the card already
            // has its measured height when it is added. Landscape gives the card a 52-pixel
            // minimum.
            inspectorCard = new RoomInspectorCard(hasAssets, rightColW, 52f);
            inspectorCard.syncAndRefresh();
            side.addItem(inspectorCard, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            HBox subBtns = new HBox();
            subBtns.gap(3f);
            subBtns.addFlex(undoBtn, 1f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            subBtns.addFlex(resetBtn, 1f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            side.addItem(subBtns, rightColW, 18f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            side.addItem(actionBtn, rightColW, 20f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            columns.addItem(side, rightColW, -1, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.START);
            root.addItem(columns, winW - 4f, -1, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.CENTER);
        } else {
            // Portrait stacks every part in one column at innerW = winW - 2 (one pixel of padding
            // each side) and centres the board at its exact size. The three buttons share one row,
            // where the primary button gets 1.35 shares of width to 1 each for undo and reset.
            root.pad(1f).gap(2f);
            float innerW = winW - 2f;
            root.addItem(headerBanner, innerW, 17f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            root.addItem(statusStrip, innerW, 13f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            root.addItem(legendBar, innerW, 14f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            root.addItem(boardStage, boardW, boardH, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.CENTER);
            // Portrait uses a 24-pixel minimum for the card, and syncAndRefresh grows it when the
            // text needs more room.
            inspectorCard = new RoomInspectorCard(hasAssets, innerW, 24f);
            inspectorCard.syncAndRefresh();
            root.addItem(inspectorCard, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            HBox actions = new HBox();
            actions.gap(3f);
            actions.addFlex(undoBtn, 1f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            actions.addFlex(resetBtn, 1f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            actions.addFlex(actionBtn, 1.35f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
            root.addItem(actions, innerW, 18f, com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign.STRETCH);
        }

        // Final pass once all parts exist: the button states and each component are drawn from the
        // current quest state. A component with no size yet returns early and draws later from its
        // own layout().
        syncActionButtonsState();
        headerBanner.refresh();
        statusStrip.refresh();
        legendBar.refresh();
        boardStage.refreshVisuals();
        inspectorCard.syncAndRefresh();
    }

    private void createActionButtons(boolean hasAssets, LevelTransition descendTrans) {
        // Anonymous subclasses route clicks to the window's handlers. Undo and reset use the
        // secondary style because primary is false.
        undoBtn = new TypesetterActionButton(hasAssets, uiMsg("btn_undo"), false) {
            @Override protected void onClick() { onUndoClicked(); }
        };

        resetBtn = new TypesetterActionButton(hasAssets, uiMsg("btn_reset"), false) {
            @Override protected void onClick() { onResetClicked(); }
        };

        // Without a matching descend transition the primary button only closes the window, since
        // onPrimaryAction then just hides it.
        String primaryLabel = (descendTrans != null) ? uiMsg("btn_descend") : uiMsg("btn_close");
        actionBtn = new TypesetterActionButton(hasAssets, primaryLabel, true) {
            @Override protected void onClick() { onPrimaryAction(descendTrans); }
        };
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static LevelTransition findDescendTransition(Level level) {
        // Returns the first BRANCH_EXIT transition whose destBranch is 11. It returns null when
        // the level, its transition list or such an entry is missing.
        if (level == null || level.transitions == null) return null;
        for (LevelTransition t : level.transitions) {
            if (t.type == LevelTransition.Type.BRANCH_EXIT && t.destBranch == 11) return t;
        }
        return null;
    }

    private void playSound(String soundId, float pitch) {
        // Sound is skipped without a Gdx application, so the handlers still run their state
        // changes headless.
        if (Gdx.app != null) {
            Sample.INSTANCE.play(soundId, 1f, pitch);
        }
    }

    /** Lean i18n wrapper — returns key as-is when assets are unavailable. */
    private static String uiMsg(String key, Object... args) {
        // Without assets the format arguments are dropped and the raw key comes back; for example,
        // uiMsg("hint_tap_piece", 45) returns "hint_tap_piece".
        return Gdx.files != null ? Messages.get(WndPageTypesetter.class, key, args) : key;
    }

    // =========================================================================
    // Button handlers
    // =========================================================================

    private void onUndoClicked() {
        // Does nothing when the quest reports no undo available. The piece list is copied before
        // undoing, so the restored piece's earlier position can be found and animated to where
        // undo put it.
        if (!ClockTowerLibraryQuest.canUndo()) return;
        selectedPiece = null;
        List<ClockTowerLibraryQuest.PieceState> before = ClockTowerLibraryQuest.snapshotPieces();
        ClockTowerLibraryQuest.PieceState restored = ClockTowerLibraryQuest.undoLastSlide();
        // A null result means nothing was restored, and then no sound, feedback or refresh
        // follows.
        if (restored != null) {
            playSound("sounds/click.mp3", 0.92f);
            inspectedPiece = restored.type;
            // The first entry with the restored type and a different cell starts the tween and
            // ends the search. If the type is found only at the same cell, the piece is drawn in
            // place without animation.
            for (ClockTowerLibraryQuest.PieceState prev : before) {
                if (prev.type == restored.type
                        && (prev.col != restored.col || prev.row != restored.row)) {
                    boardStage.startSlideTween(restored.type, prev.col, prev.row,
                            restored.col, restored.row);
                    break;
                }
            }
            lastFeedbackText = uiMsg("feedback_undone", pieceDisplayName(restored.type));
            refreshAfterBoardMutation();
        }
    }

    private void onResetClicked() {
        // Reset drops the selection, the inspection and any running tween before restoring the
        // initial board. The board then appears at its initial layout without a slide from the old
        // position.
        playSound("sounds/click.mp3", 0.85f);
        selectedPiece = null;
        inspectedPiece = null;
        boardStage.clearTween();
        ClockTowerLibraryQuest.resetBoardToInitial();
        lastFeedbackText = uiMsg("feedback_reset");
        refreshAfterBoardMutation();
    }

    private void onPrimaryAction(LevelTransition descendTrans) {
        playSound("sounds/click.mp3", 1f);
        // The window hides in every case. The descend only goes ahead with a transition, a current
        // level and a living hero.
        hide();
        if (descendTrans != null && Dungeon.level != null
                && Dungeon.hero != null && Dungeon.hero.isAlive()) {
            int targetCell = descendTrans.cell();
            // If the hero stands off the transition cell and outside its area, a LvlTransition
            // action is queued and the hero resumes to walk there. Otherwise the transition is
            // activated at once.
            if (Dungeon.hero.pos != targetCell && !descendTrans.inside(Dungeon.hero.pos)) {
                Dungeon.hero.curAction = new HeroAction.LvlTransition(targetCell);
                Dungeon.hero.resume();
            } else {
                Dungeon.level.activateTransition(Dungeon.hero, descendTrans);
            }
        }
    }

    // =========================================================================
    // Board interaction logic
    // =========================================================================

    public void clickBoardCell(int col, int row) {
        // Ignores taps outside the board, which covers columns 0 to 4 and rows 0 to 5.
        if (col < 0 || row < 0 || col >= 5 || row >= 6) return;

        // ── Phase 1: destination resolution when a piece is already selected ──
        if (selectedPiece != null) {
            // Phase one: each valid move of the selected piece is tested by checking whether the
            // tap falls inside the piece's footprint at that destination. For example, a piece 1
            // wide and 2 tall at column 1, row 2 with a move of dr = 1 lands on rows 3 to 4, so a
            // tap on (1, 4) slides it.
            ClockTowerLibraryQuest.PieceState sel = ClockTowerLibraryQuest.piece(selectedPiece);
            if (sel != null) {
                List<ClockTowerLibraryQuest.Direction> moves =
                        ClockTowerLibraryQuest.validMoves(selectedPiece);
                for (ClockTowerLibraryQuest.Direction d : moves) {
                    int tc = sel.col + d.dc, tr = sel.row + d.dr;
                    if (col >= tc && col < tc + sel.type.w
                            && row >= tr && row < tr + sel.type.h) {
                        // The start cell is saved before slide() changes the piece, because the
                        // tween needs the old position.
                        int fromCol = sel.col, fromRow = sel.row;
                        ClockTowerLibraryQuest.PieceType movedType = selectedPiece;
                        // If slide reports failure, the loop tries the next direction. If none
                        // succeeds, the tap falls through to phase two and is handled as a plain
                        // tap.
                        if (ClockTowerLibraryQuest.slide(movedType, d.dc, d.dr)) {
                            playSound("sounds/click.mp3", 1.08f);
                            selectedPiece  = null;
                            inspectedPiece = movedType;
                            boardStage.startSlideTween(movedType, fromCol, fromRow,
                                    fromCol + d.dc, fromRow + d.dr);
                            lastFeedbackText = formatRoomInspectLine(movedType);
                            refreshAfterBoardMutation();
                            return;
                        }
                    }
                }
            }
        }

        // ── Phase 2: click-to-select / auto-execute / click-to-deselect ──────
        ClockTowerLibraryQuest.PieceState clicked =
                ClockTowerLibraryQuest.pieceAtCell(col, row);
        // Phase two: a tap on an empty slot clears selection, inspection and feedback, so the card
        // returns to the general hint.
        if (clicked == null) {
            selectedPiece    = null;
            inspectedPiece   = null;
            lastFeedbackText = null;
            refreshAfterBoardMutation();
            return;
        }

        inspectedPiece = clicked.type;
        List<ClockTowerLibraryQuest.Direction> moves =
                ClockTowerLibraryQuest.validMoves(clicked.type);

        // A piece with no valid moves is only inspected: a low-pitched click plays, any selection
        // is dropped and the piece's profile line is shown.
        if (moves.isEmpty()) {
            playSound("sounds/click.mp3", 0.72f);
            selectedPiece    = null;
            lastFeedbackText = formatRoomInspectLine(clicked.type);
            refreshAfterBoardMutation();
            return;
        }

        // With exactly one valid move the piece slides at once, with no selection step;
        // inspectedPiece was already set to it above.
        if (moves.size() == 1) {
            ClockTowerLibraryQuest.Direction d = moves.get(0);
            int fromCol = clicked.col, fromRow = clicked.row;
            // If this slide fails, only the inspection changes, and the refresh below still runs.
            if (ClockTowerLibraryQuest.slide(clicked.type, d.dc, d.dr)) {
                playSound("sounds/click.mp3", 1.08f);
                selectedPiece = null;
                boardStage.startSlideTween(clicked.type, fromCol, fromRow,
                        fromCol + d.dc, fromRow + d.dr);
                lastFeedbackText = formatRoomInspectLine(clicked.type);
            }
        } else {
            playSound("sounds/click.mp3", 1f);
            // With two or more moves a tap toggles. Tapping the piece already selected deselects
            // it and shows its profile; tapping any other piece selects it and asks for a
            // direction.
            if (selectedPiece == clicked.type) {
                selectedPiece    = null;
                lastFeedbackText = formatRoomInspectLine(clicked.type);
            } else {
                selectedPiece    = clicked.type;
                lastFeedbackText = uiMsg("hint_choose_dir_room", pieceDisplayName(clicked.type));
            }
        }
        refreshAfterBoardMutation();
    }

    /** Single-line inspector text: category tag + room name + purpose brief. */
    private String formatRoomInspectLine(ClockTowerLibraryQuest.PieceType type) {
        // Keys are built from the category id: an id x reads cat_x and cat_brief_x. inspect_fmt is
        // then filled with tag, name and brief in that order.
        String catTag = uiMsg("cat_" + type.category.id);
        String name   = pieceDisplayName(type);
        String brief  = uiMsg("cat_brief_" + type.category.id);
        return uiMsg("inspect_fmt", catTag, name, brief);
    }

    // =========================================================================
    // Refresh — propagates state changes to every subcomponent
    // =========================================================================

    private void syncActionButtonsState() {
        // Reset and the primary button are always enabled, and only undo depends on the quest
        // history. The primary button switches to its highlighted look when the exit is reachable.
        boolean canUndo  = ClockTowerLibraryQuest.canUndo();
        boolean routeReady = ClockTowerLibraryQuest.isExitReachable();
        if (undoBtn  != null) undoBtn.setEnabledState(canUndo, false);
        if (resetBtn != null) resetBtn.setEnabledState(true, false);
        if (actionBtn != null) actionBtn.setEnabledState(true, routeReady);
    }

    private void refreshAfterBoardMutation() {
        // Only a PageLibraryLevel is synced with the puzzle. The map redraw and field-of-view
        // update also need a running Gdx application.
        if (Dungeon.level instanceof PageLibraryLevel) {
            ((PageLibraryLevel) Dungeon.level).syncWithPuzzleIfNeeded();
            if (Gdx.app != null) {
                GameScene.updateMap();
                Dungeon.observe();
            }
        }
        syncActionButtonsState();
        if (headerBanner != null) headerBanner.refresh();
        if (statusStrip  != null) statusStrip.refresh();
        if (legendBar    != null) legendBar.refresh();
        if (boardStage   != null) boardStage.refreshVisuals();
        if (inspectorCard != null) {
            // The card height is compared before and after its refresh. A change of more than half
            // a pixel triggers relayout so the surrounding layout makes room; smaller differences
            // are ignored.
            float prevH = inspectorCard.height();
            inspectorCard.syncAndRefresh();
            if (Math.abs(inspectorCard.height() - prevH) > 0.5f) relayout();
        }
    }

    // =========================================================================
    // Text and color dispatch helpers
    // =========================================================================

    private String computeHintText() {
        // Picks the hint in priority order: selection prompt, both goals met, route ready with no
        // newer feedback, last feedback, then the default prompt. The bonus flag only chooses
        // between two variants of the goal messages.
        if (selectedPiece != null) {
            return uiMsg("hint_choose_dir_room", pieceDisplayName(selectedPiece));
        }
        boolean bonusOk = ClockTowerLibraryQuest.isParBonusQualified();
        if (ClockTowerLibraryQuest.isExitReachable() && ClockTowerLibraryQuest.isRuneChamberMerged()) {
            return uiMsg(bonusOk ? "hint_all_ready_bonus" : "hint_all_ready");
        }
        if (ClockTowerLibraryQuest.isExitReachable() && lastFeedbackText == null) {
            // 45 is passed as the format value here, the same par the header badge compares the
            // move count against.
            return uiMsg(bonusOk ? "hint_main_ready_bonus" : "hint_main_ready_over", 45);
        }
        if (lastFeedbackText != null) return lastFeedbackText;
        return uiMsg("hint_tap_piece", 45);
    }

    private int computeHintColor() {
        // Follows the order of computeHintText, except that an inspected piece's category colour
        // beats the route-ready colour.
        if (selectedPiece != null) return 0x86EFAC;
        if (ClockTowerLibraryQuest.isExitReachable()
                && ClockTowerLibraryQuest.isRuneChamberMerged()) return 0xFDE047;
        if (inspectedPiece != null) return categoryAccentTextColor(inspectedPiece.category);
        if (ClockTowerLibraryQuest.isExitReachable()) return 0x4ADE80;
        return LibraryThemePalette.current().bodyText;
    }

    /**
     * RGB text colours for hardlight. HALL has its own entry, and any other category, such as
     * BLOCKER, uses the default.
     */
    private static int categoryAccentTextColor(ClockTowerLibraryQuest.RoomCategory cat) {
        switch (cat) {
            case MONSTER: return 0xFCA5A5;
            case ELITE:   return 0xD8B4FE;
            case ITEM:    return 0xFDE68A;
            case TRAP:    return 0xFDBA74;
            case STUDY:   return 0x7DD3FC;
            case HALL:    return 0xE7DEC8;
            default:      return 0xCBD5E1;
        }
    }

    /**
     * ARGB fills with a full-alpha top byte, used for legend dots, the inspector chip and stripe,
     * and the pip on each room block.
     */
    private static int categoryDotColor(ClockTowerLibraryQuest.RoomCategory cat) {
        switch (cat) {
            case MONSTER: return 0xFFDC2626;
            case ELITE:   return 0xFF9333EA;
            case ITEM:    return 0xFFD97706;
            case TRAP:    return 0xFFEA580C;
            case STUDY:   return 0xFF0284C7;
            case HALL:    return 0xFF8C7352;
            default:      return 0xFF64748B;
        }
    }

    private String pieceDisplayName(ClockTowerLibraryQuest.PieceType type) {
        // Looks up piece_ plus the type id; without assets the key itself serves as the name.
        return uiMsg("piece_" + type.id);
    }

    // =========================================================================
    // Public cell button accessor
    // =========================================================================

    public Button cellButton(int col, int row) {
        // Slots are stored row-major, so (col 2, row 3) is index 3*5 + 2 = 17, and (col 4, row 5)
        // is the last index, 29.
        return boardStage.slotButtons[row * 5 + col];
    }

    public Button undoButton() { return undoBtn; }
    public Button resetButton() { return resetBtn; }

    // =========================================================================
    // Shared drawing utilities
    // =========================================================================

    /** Destroys each child from membersSnapshot() before clear(). */
    private static void clearGroupChildren(Group g) {
        for (Gizmo child : g.membersSnapshot()) {
            if (child != null) child.destroy();
        }
        g.clear();
    }

    // =========================================================================
    // Inner classes — UI components
    // =========================================================================

    private final class HeaderBanner extends Component {
        /**
         * Top bar drawn into its own layer: a background with a bottom divider, the window icon
         * and title on the left, and a moves badge pill on the right. It is rebuilt in full on
         * every layout and refresh.
         */
        private final boolean hasAssets;
        private final Group   layer = new Group();

        HeaderBanner(boolean hasAssets) {
            this.hasAssets = hasAssets;
            if (hasAssets) add(layer);
        }

        /**
         * Each layout redraws because every box is placed at an absolute position that includes x
         * and y.
         */
        @Override protected void layout() { super.layout(); refresh(); }

        void refresh() {
            // Clears the layer before drawing, so repeated calls never stack duplicate blocks.
            if (!hasAssets || width <= 0 || height <= 0) return;
            clearGroupChildren(layer);
            LibraryThemePalette pal = LibraryThemePalette.current();

            // Banner background with a 1px divider along the bottom
            addColoredBox(layer, x, y, width, height - 1f, pal.headerBg);
            ColorBlock divider = new ColorBlock(width, 1f, pal.headerDivider);
            divider.x = x;
            divider.y = y + height - 1f;
            layer.add(divider);

            // ── Icon + title ────────────────────────────────────────────────
            float textLeft = x + 3f;
            Image icon = PageTypesetterTile.createIcon();
            if (icon != null) {
                // The icon is scaled down more on the 17-high portrait banner than on the 19-high
                // landscape one. Text starts 3 pixels after the icon, or at x + 3 when no icon is
                // returned.
                icon.scale.set(height <= 17f ? 0.85f : 0.95f);
                icon.x = x + 2.5f;
                icon.y = y + (height - 1f - icon.height()) / 2f;
                PixelScene.align(icon);
                layer.add(icon);
                textLeft = icon.x + icon.width() + 3f;
            }

            RenderedTextBlock title = PixelScene.renderTextBlock(
                    Messages.get(WndPageTypesetter.class, "title"), 7);
            title.hardlight(pal.titleColor);
            title.setPos(textLeft, y + (height - 1f - title.height()) / 2f);
            PixelScene.align(title);
            layer.add(title);

            // ── Moves badge (right aligned pill) ────────────────────────────
            int curMoves      = ClockTowerLibraryQuest.moveCount();
            int parMoves      = 45;
            boolean bonusEarned = ClockTowerLibraryQuest.isParBonusQualified();
            String stepStr = Messages.get(WndPageTypesetter.class, "moves_badge",
                    curMoves, parMoves);
            RenderedTextBlock stepTxt = PixelScene.renderTextBlock(stepStr, 5);

            int stepTxtCol;
            int stepBorderCol;
            int stepBgCol;
            // Badge colour tiers, checked in order: bonus earned, over par (above 45), near par
            // (36 to 45, since 45 - 9 = 36), otherwise the palette accent. For example, 38 moves
            // without the bonus gives the near-par tier, and 46 gives the over-par tier.
            if (bonusEarned) {
                stepTxtCol = 0x86EFAC;
                stepBorderCol = 0xFF22C55E;
                stepBgCol = 0xFF132D1F;
            } else if (curMoves > parMoves) {
                stepTxtCol = 0xFCA5A5;
                stepBorderCol = 0xFF991B1B;
                stepBgCol = 0xFF2A161C;
            } else if (curMoves >= parMoves - 9) {
                stepTxtCol = 0xFDE047;
                stepBorderCol = 0xFFD97706;
                stepBgCol = 0xFF2B2114;
            } else {
                // hardlight takes RGB, so the palette's alpha byte is masked off.
                stepTxtCol = 0xffffff & pal.accentText;
                stepBorderCol = pal.accentBorder;
                stepBgCol = pal.accentFill;
            }
            stepTxt.hardlight(stepTxtCol);

            // The pill is 3 pixels wider than the text on each side and right-aligned 2.5 pixels
            // from the edge. The border box is drawn first, then the fill box 1 pixel inside it.
            float pillW = stepTxt.width() + 6f;
            float pillH = 11f;
            float pillX = x + width - pillW - 2.5f;
            float pillY = y + (height - 1f - pillH) / 2f;
            addColoredBox(layer, pillX,      pillY,      pillW,      pillH,      stepBorderCol);
            addColoredBox(layer, pillX + 1f, pillY + 1f, pillW - 2f, pillH - 2f, stepBgCol);
            stepTxt.setPos(pillX + 3f, pillY + (pillH - stepTxt.height()) / 2f);
            PixelScene.align(stepTxt);
            layer.add(stepTxt);
        }
    }

    /**
     * Two equal pills side by side, one for the exit route and one for the rune chamber. Each pill
     * switches its border, fill, dot, label key and text colour on its own flag.
     */
    private final class StatusStrip extends Component {
        private final boolean hasAssets;
        private final Group   layer = new Group();

        StatusStrip(boolean hasAssets) {
            this.hasAssets = hasAssets;
            if (hasAssets) add(layer);
        }

        @Override protected void layout() { super.layout(); refresh(); }

        void refresh() {
            if (!hasAssets || width <= 0 || height <= 0) return;
            clearGroupChildren(layer);
            LibraryThemePalette pal = LibraryThemePalette.current();
            float gap  = 3f;
            // Splits the width minus a 3-pixel gap in half, so a 120-wide strip gives two pills
            // 58.5 wide.
            float pillW = (width - gap) / 2f;

            boolean routeOk = ClockTowerLibraryQuest.isExitReachable();
            boolean runeOk  = ClockTowerLibraryQuest.isRuneChamberMerged();

            drawStatusPill(x,              y, pillW, height,
                    routeOk ? 0xFF2EA05E : pal.pillIdleBorder,
                    routeOk ? 0xFF142E20 : pal.pillIdleBg,
                    routeOk ? 0xFF4ADE80 : pal.accentBorder,
                    Messages.get(WndPageTypesetter.class,
                            routeOk ? "pill_route_ok" : "pill_route_no"),
                    routeOk ? 0xBBF7D0 : pal.bodyText);

            // The idle dot ORs in a full-alpha byte because mutedText is also used as an RGB text
            // colour.
            drawStatusPill(x + pillW + gap, y, pillW, height,
                    runeOk ? 0xFF38BDF8 : pal.pillIdleBorder,
                    runeOk ? 0xFF102A3A : pal.pillIdleBg,
                    runeOk ? 0xFF7DD3FC : 0xFF000000 | pal.mutedText,
                    Messages.get(WndPageTypesetter.class,
                            runeOk ? "pill_rune_ok" : "pill_rune_no"),
                    runeOk ? 0xBAE6FD : pal.mutedText);
        }

        /**
         * Draws the border, a fill inset by 1 pixel, and a 3 by 3 dot 3 pixels in. The label is
         * then centred in the pw - 8 wide area right of the dot; a label wider than that area
         * starts at px + 7 instead of shifting left.
         */
        private void drawStatusPill(float px, float py, float pw, float ph,
                                    int borderArgb, int bgArgb, int dotArgb,
                                    String label, int textRgb) {
            addColoredBox(layer, px,                        py,                    pw,       ph,      borderArgb);
            addColoredBox(layer, px + 1f,                   py + 1f,               pw - 2f,  ph - 2f, bgArgb);
            addColoredBox(layer, px + 3f,                   py + (ph - 3f) / 2f,   3f,       3f,      dotArgb);
            RenderedTextBlock txt = PixelScene.renderTextBlock(label, 5);
            txt.hardlight(textRgb);
            float availTextW = pw - 8f;
            txt.setPos(px + 7f + Math.max(0f, (availTextW - txt.width()) / 2f),
                    py + (ph - txt.height()) / 2f);
            PixelScene.align(txt);
            layer.add(txt);
        }
    }

    /**
     * Framed card listing five categories, each with a dot and a label; HALL is not listed.
     */
    private final class CategoryLegend extends Component {
        private final boolean hasAssets;
        private final Group   layer = new Group();

        CategoryLegend(boolean hasAssets) {
            this.hasAssets = hasAssets;
            if (hasAssets) add(layer);
        }

        @Override protected void layout() { super.layout(); refresh(); }

        void refresh() {
            if (!hasAssets || width <= 0 || height <= 0) return;
            clearGroupChildren(layer);
            LibraryThemePalette pal = LibraryThemePalette.current();

            // Card frame
            addColoredBox(layer, x,              y,              width,        height,       pal.cardBorder);
            addColoredBox(layer, x + 1f,         y + 1f,         width - 2f,   height - 2f,  pal.cardBg);

            ClockTowerLibraryQuest.RoomCategory[] cats = {
                    ClockTowerLibraryQuest.RoomCategory.MONSTER,
                    ClockTowerLibraryQuest.RoomCategory.ELITE,
                    ClockTowerLibraryQuest.RoomCategory.ITEM,
                    ClockTowerLibraryQuest.RoomCategory.STUDY,
                    ClockTowerLibraryQuest.RoomCategory.TRAP
            };

            // Landscape lays items out three per row in two rows: item i goes to column i % 3, row
            // i / 3, so TRAP (i = 4) sits in column 1 of row 1. Portrait puts all five in one row
            // of equal cells.
            float padX   = landscapeLayout ? 4f : 2.5f;
            float padY   = 1.5f;
            float innerW = width - padX * 2f;
            float innerH = height - padY * 2f;

            if (landscapeLayout) {
                int cols = 3;
                float cellW = innerW / (float) cols;
                float rowH  = innerH / 2f;
                for (int i = 0; i < cats.length; i++) {
                    int c = i % cols;
                    int r = i / cols;
                    drawLegendItem(x + padX + cellW * c, y + padY + rowH * r, rowH, cats[i], 4f);
                }
            } else {
                float cellW = innerW / (float) cats.length;
                for (int i = 0; i < cats.length; i++) {
                    drawLegendItem(x + padX + cellW * i, y + padY, innerH, cats[i], 3.5f);
                }
            }
        }

        /**
         * The dot and label are centred vertically in the row height lh, and the label starts 2
         * pixels after the dot.
         */
        private void drawLegendItem(float lx, float ly, float lh,
                                    ClockTowerLibraryQuest.RoomCategory cat, float dotSz) {
            addColoredBox(layer, lx + 0.5f, ly + (lh - dotSz) / 2f, dotSz, dotSz, categoryDotColor(cat));
            RenderedTextBlock lbl = PixelScene.renderTextBlock(
                    Messages.get(WndPageTypesetter.class, "cat_" + cat.id), 5);
            lbl.hardlight(categoryAccentTextColor(cat));
            lbl.setPos(lx + dotSz + 2f, ly + (lh - lbl.height()) / 2f);
            PixelScene.align(lbl);
            layer.add(lbl);
        }
    }

    /**
     * Card that shows either a structured room profile or a single hint text, and resizes itself
     * to the text it has to hold.
     */
    private final class RoomInspectorCard extends Component {
        private final boolean hasAssets;
        /**
         * cardWidth and minCardHeight are fixed at creation. The height set by syncAndRefresh can
         * grow above minCardHeight but never drops below it.
         */
        private final float   cardWidth;
        private final float   minCardHeight;
        private final Group   layer = new Group();

        RoomInspectorCard(boolean hasAssets, float cardWidth, float minCardHeight) {
            this.hasAssets     = hasAssets;
            this.cardWidth     = cardWidth;
            this.minCardHeight = minCardHeight;
            if (hasAssets) add(layer);
            setSize(cardWidth, minCardHeight);
        }

        /** True when a structured room profile (tag + title + brief) should be shown. */
        private boolean showStructuredRoomCard() {
            // Used both when measuring and when drawing, so the two always take the same branch.
            // The profile is hidden while a piece is selected, when nothing is inspected, and once
            // both goals are met.
            return selectedPiece == null
                    && inspectedPiece != null
                    && (!ClockTowerLibraryQuest.isExitReachable()
                    || !ClockTowerLibraryQuest.isRuneChamberMerged());
        }

        /**
         * Shrink-wrap: measures text with RenderedTextBlock.height() then calls
         * setSize() to fit the card to the height needed (never below minCardHeight).
         */
        void syncAndRefresh() {
            if (!hasAssets) { setSize(cardWidth, minCardHeight); return; }
            // Content width leaves 6 pixels on the left for the border and stripe and 5 on the
            // right, but is never below 54.
            float contentW   = Math.max(54f, cardWidth - 11f);
            // Same font sizes and width caps as rebuildVisuals, so the measured height fits the
            // drawn text.
            int   bodyFontSize = landscapeLayout ? 6 : 5;
            float neededH;
            if (showStructuredRoomCard()) {
                ClockTowerLibraryQuest.RoomCategory cat = inspectedPiece.category;
                RenderedTextBlock pChip = PixelScene.renderTextBlock(uiMsg("cat_" + cat.id), 5);
                float chipW = pChip.width() + 6f;
                RenderedTextBlock pTitle = PixelScene.renderTextBlock(pieceDisplayName(inspectedPiece), 6);
                pTitle.maxWidth((int) Math.max(36f, contentW - chipW - 3f));
                RenderedTextBlock pBrief = PixelScene.renderTextBlock(uiMsg("cat_brief_" + cat.id), bodyFontSize);
                pBrief.maxWidth((int) contentW);
                // Example for the profile: a title 8 high gives headerBottom = 4.5 + max(10, 8) =
                // 14.5. A brief 12 high then gives ceil(14.5 + 2 + 1 + 2 + 12 + 4.5) = 36, which
                // stays 36 in portrait (minimum 24) and becomes 52 in landscape.
                float headerBottom = 4.5f + Math.max(10f, pTitle.height());
                float exactH = (float) Math.ceil(headerBottom + 2f + 1f + 2f + pBrief.height() + 4.5f);
                neededH = Math.max(minCardHeight, exactH);
                // These measuring blocks are never added to the layer and are destroyed right
                // after measuring.
                pChip.destroy(); pTitle.destroy(); pBrief.destroy();
            } else {
                RenderedTextBlock probe = PixelScene.renderTextBlock(computeHintText(), bodyFontSize);
                probe.maxWidth((int) contentW);
                // Hint mode leaves 5 pixels above and below the text, so a hint 20 high gives a
                // card 30 high unless the minimum is larger.
                neededH = Math.max(minCardHeight, (float) Math.ceil(5f + probe.height() + 5f));
                probe.destroy();
            }
            setSize(cardWidth, neededH);
            // Redraws only once the card has a size; layout() redraws again after the parent
            // places the card.
            if (width > 0 && height > 0) rebuildVisuals();
        }

        @Override
        protected void layout() {
            super.layout();
            if (!hasAssets || width <= 0 || height <= 0) return;
            rebuildVisuals();
        }

        /**
         * Does no asset check itself; both callers check hasAssets and size first.
         */
        private void rebuildVisuals() {
            clearGroupChildren(layer);

            LibraryThemePalette pal = LibraryThemePalette.current();
            boolean allReady = ClockTowerLibraryQuest.isExitReachable()
                    && ClockTowerLibraryQuest.isRuneChamberMerged();
            boolean routeOk = ClockTowerLibraryQuest.isExitReachable();

            // ── Colors keyed to current state (priority: selected > all-ready > room inspect > route-ok > idle) ──
            int borderCol;
            int stripeCol;
            // Border and stripe colours follow the order selection, both goals met, room profile,
            // route ready, idle, much like computeHintColor.
            if (selectedPiece != null) {
                borderCol = 0xFF2EA05E;
                stripeCol = 0xFF4ADE80;
            } else if (allReady) {
                borderCol = 0xFFD97706;
                stripeCol = 0xFFFDE047;
            } else if (showStructuredRoomCard()) {
                borderCol = pal.cardBorder;
                stripeCol = categoryDotColor(inspectedPiece.category);
            } else if (routeOk) {
                borderCol = 0xFF2EA05E;
                stripeCol = 0xFF4ADE80;
            } else {
                borderCol = pal.cardBorder;
                stripeCol = pal.accentBorder;
            }

            // ── Card shell ─────────────────────────────────────────────────
            addColoredBox(layer, x,        y,        width,        height,       borderCol);
            addColoredBox(layer, x + 1f,   y + 1f,   width - 2f,   height - 2f,  pal.cardBg);
            // Left accent stripe
            addColoredBox(layer, x + 1f,   y + 1f,   2f,           height - 2f,  stripeCol);

            // Shared layout constants
            float contentX = x + 6f;
            // Content starts 6 pixels in, past the 1-pixel border and the 2-pixel stripe, and uses
            // the same width rule as syncAndRefresh.
            float contentW = Math.max(54f, width - 11f);

            // ── Structured room profile ───────────────────────────────────
            if (showStructuredRoomCard()) {
                ClockTowerLibraryQuest.RoomCategory cat = inspectedPiece.category;

                // Category tag chip at top-right corner
                String tagLabel = uiMsg("cat_" + cat.id);
                RenderedTextBlock chipTxt = PixelScene.renderTextBlock(tagLabel, 5);
                chipTxt.hardlight(categoryAccentTextColor(cat));
                float chipW = chipTxt.width() + 6f;
                float chipH = 10f;
                // The chip sits 4.5 pixels from the top and right edges, and its border uses the
                // category dot colour.
                float chipX = x + width - 4.5f - chipW;
                float chipY = y + 4.5f;
                addColoredBox(layer, chipX,        chipY,        chipW,      chipH,       categoryDotColor(cat));
                addColoredBox(layer, chipX + 1f,   chipY + 1f,   chipW - 2f, chipH - 2f, pal.pillIdleBg);
                chipTxt.setPos(chipX + 3f, chipY + (chipH - chipTxt.height()) / 2f);
                PixelScene.align(chipTxt);
                layer.add(chipTxt);

                // Room title (left aligned, avoids chip area)
                RenderedTextBlock roomTitle = PixelScene.renderTextBlock(
                        pieceDisplayName(inspectedPiece), 6);
                // The title is capped to leave room for the chip plus 3 pixels, but never below 36
                // wide, which matches the measuring rule.
                roomTitle.maxWidth((int) Math.max(36f, contentW - chipW - 3f));
                roomTitle.hardlight(pal.titleColor);
                roomTitle.setPos(contentX, y + 4.5f + Math.max(0f, (chipH - roomTitle.height()) / 2f));
                PixelScene.align(roomTitle);
                layer.add(roomTitle);

                // Divider
                float divY = Math.max(chipY + chipH, roomTitle.bottom()) + 2f;
                addColoredBox(layer, contentX, divY, contentW, 1f, pal.cardDivider);

                // Purpose brief centered in the space below the divider
                RenderedTextBlock briefTxt = PixelScene.renderTextBlock(
                        uiMsg("cat_brief_" + cat.id), landscapeLayout ? 6 : 5);
                briefTxt.maxWidth((int) contentW);
                briefTxt.hardlight(pal.bodyText);
                // availBelow is the space from 2 pixels under the divider to 3 pixels above the
                // card bottom. The brief is centred in that space, or top-aligned when it does not
                // fit.
                float availBelow = y + height - 3f - (divY + 2f);
                briefTxt.setPos(contentX, divY + 2f + Math.max(0f, (availBelow - briefTxt.height()) / 2f));
                PixelScene.align(briefTxt);
                layer.add(briefTxt);

            } else {
                // ── Centered hint text for selection feedback / board hints ────
                RenderedTextBlock txt = PixelScene.renderTextBlock(computeHintText(),
                        landscapeLayout ? 6 : 5);
                txt.maxWidth((int) contentW);
                txt.hardlight(computeHintColor());
                // The hint is centred vertically in the card, which syncAndRefresh has already
                // sized to it.
                txt.setPos(contentX, y + (height - txt.height()) / 2f);
                PixelScene.align(txt);
                layer.add(txt);
            }
        }
    }

    // ── Action button ─────────────────────────────────────────────────────────

    private class TypesetterActionButton extends Button {
        /**
         * Self-drawn bevelled button. primary selects the accent look, and routeHighlighted
         * switches a primary button to its highlighted look.
         */
        private final boolean   hasAssets;
        private final String    label;
        private final boolean   primary;
        private final Group     layer = new Group();
        private       boolean   enabledState      = true;
        private       boolean   routeHighlighted = false;

        TypesetterActionButton(boolean hasAssets, String label, boolean primary) {
            this.hasAssets = hasAssets;
            this.label     = label;
            this.primary   = primary;
            if (hasAssets) add(layer);
        }

        /**
         * Stores both flags, copies enabled into the inherited active flag and redraws at once.
         */
        void setEnabledState(boolean enabled, boolean routeReady) {
            enabledState      = enabled;
            routeHighlighted  = routeReady;
            active            = enabled;
            refreshVisuals();
        }

        @Override protected void layout() { super.layout(); refreshVisuals(); }

        void refreshVisuals() {
            if (!hasAssets || width <= 0 || height <= 0) return;
            clearGroupChildren(layer);

            LibraryThemePalette pal = LibraryThemePalette.current();
            int borderCol, fillCol, topShine, textCol;

            // Style order: disabled first, then primary with route ready, then plain primary, then
            // secondary.
            if (!enabledState) {
                borderCol = pal.btnDisBorder;
                fillCol   = pal.btnDisFill;
                topShine  = 0x12FFFFFF;
                textCol   = pal.btnDisText;
            } else if (primary && routeHighlighted) {
                borderCol = 0xFF34D399;
                fillCol   = 0xFF133A28;
                topShine  = 0x5586EFAC;
                textCol   = 0xDCFCE7;
            } else if (primary) {
                borderCol = pal.accentBorder;
                fillCol   = pal.accentFill;
                topShine  = pal.accentShine;
                textCol   = 0xffffff & pal.accentText;
            } else {
                borderCol = pal.btnSecBorder;
                fillCol   = pal.btnSecFill;
                topShine  = pal.btnSecShine;
                textCol   = pal.btnSecText;
            }

            // Bevel — 3 layers: outer border + inner fill + top shine line
            addColoredBox(layer, x,         y,       width,       height,       borderCol);
            addColoredBox(layer, x + 1f,    y + 1f,  width - 2f,  height - 2f,  fillCol);
            addColoredBox(layer, x + 1f,    y + 1f,  width - 2f,  1f,           topShine);

            // Tries font size 6 first. If the label is wider than the button minus 6 pixels it is
            // re-rendered at size 5, and wrapping is capped at width - 4 with a floor of 20.
            RenderedTextBlock lbl = PixelScene.renderTextBlock(label, 6);
            if (lbl.width() > width - 6f) {
                lbl.destroy();
                lbl = PixelScene.renderTextBlock(label, 5);
            }
            lbl.maxWidth((int) Math.max(20f, width - 4f));
            lbl.hardlight(textCol);
            lbl.setPos(x + (width - lbl.width()) / 2f, y + (height - lbl.height()) / 2f);
            PixelScene.align(lbl);
            layer.add(lbl);
        }
    }

    // ── Board stage: pseudo-3D slab + GridBox hit-testing + slide tween ──────

    private final class BoardStage extends Component {
        /**
         * Board drawn by hand into visualLayer, with a GridBox of 30 invisible buttons for taps.
         * Drawing uses offsets from the stage origin, which addRect turns into absolute positions.
         */
        private final boolean hasAssets;
        private       Group  visualLayer;
        /**
         * Frame cutter for the tile atlas, created on first use and then reused.
         */
        private       TextureFilm libFilm;

        private       GridBox hitGrid;
        /**
         * Row-major storage, index row * 5 + col, filled in the constructor and read by
         * cellButton.
         */
        private final Button[] slotButtons = new Button[30];

        // Slide tween for the most recently moved piece
        private ClockTowerLibraryQuest.PieceType tweenType = null;
        private int   tweenFromCol, tweenFromRow, tweenToCol, tweenToRow;
        /**
         * A value of 1 means no animation is running. startSlideTween sets it to 0, and update()
         * moves it back up to 1.
         */
        private float tweenProgress = 1f;

        BoardStage(boolean hasAssets) {
            this.hasAssets = hasAssets;
            if (hasAssets) {
                visualLayer = new Group();
                add(visualLayer);
            }

            // Invisible slot buttons laid out by a GridBox handle hit-testing
            hitGrid = new GridBox(5);
            // The GridBox uses the same cell size and gap as the drawn slots, so each button lies
            // over its slot.
            hitGrid.gap(cellGap)
                   .cellSize(cellSize, cellSize);

            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 5; c++) {
                    // Final copies let each anonymous button pass its own column and row to
                    // clickBoardCell.
                    final int fc = c, fr = r;
                    Button slot = new Button() {
                        @Override protected void onClick() { clickBoardCell(fc, fr); }
                    };
                    slot.setSize(cellSize, cellSize);
                    slotButtons[r * 5 + c] = slot;
                    hitGrid.addItem(slot);
                }
            }
            hitGrid.pack();
            add(hitGrid);
        }

        // ── Slide tween API ───────────────────────────────────────────────

        void startSlideTween(ClockTowerLibraryQuest.PieceType type,
                             int fromCol, int fromRow, int toCol, int toRow) {
            tweenType     = type;
            tweenFromCol  = fromCol;  tweenFromRow = fromRow;
            tweenToCol    = toCol;    tweenToRow   = toRow;
            tweenProgress = 0f;
        }

        void clearTween() {
            tweenType     = null;
            tweenProgress = 1f;
        }

        @Override
        public void update() {
            super.update();
            // Advances the tween by elapsed time, using 0.016 s when Game.elapsed is zero. It
            // redraws each frame until progress reaches 1, then clears tweenType.
            if (tweenType != null && tweenProgress < 1f) {
                float dt = (Game.elapsed > 0f) ? Game.elapsed : 0.016f;
                tweenProgress = Math.min(1f, tweenProgress + dt / SLIDE_DURATION);
                refreshVisuals();
                if (tweenProgress >= 1f) tweenType = null;
            }
        }

        // ── Layout ────────────────────────────────────────────────────────

        @Override
        protected void layout() {
            super.layout();
            if (hitGrid != null) {
                // Position GridBox in the interior area (between rails, inset by pad)
                hitGrid.setRect(x + sidePad, y + railH, width - sidePad * 2, height - railH * 2);
            }
            refreshVisuals();
        }

        // ── Geometry helpers ──────────────────────────────────────────────

        private float slotLeft(float col) {
            // Takes fractional columns so a tween can place a piece between slots. In landscape,
            // column 2 starts at 3 + 2*25 = 53.
            return sidePad + col * (cellSize + cellGap);
        }

        private float slotTop(float row) {
            return railH + row * (cellSize + cellGap);
        }

        // ── Pixel-dungeon tile atlas integration ──────────────────────────

        /** Cuts one 16px tile out of tiles_library.png, scaled to targetSize. */
        private Image sliceLibraryTile(int tileIndex, float targetSize) {
            // Returns null without a Gdx application, and callers then draw plain rectangles
            // instead. Scale example: a target of 8.5 pixels gives 8.5 / 16 = 0.53125.
            if (Gdx.app == null) return null;
            if (libFilm == null) {
                libFilm = new TextureFilm("environment/tiles_library.png", 16, 16);
            }
            // Each call makes a new atlas Image but reuses the cached film for the frame.
            Image img = new Image("environment/tiles_library.png");
            img.frame(libFilm.get(tileIndex));
            img.scale.set(targetSize / 16f);
            return img;
        }

        // ── Full visual rebuild ───────────────────────────────────────────

        void refreshVisuals() {
            if (!hasAssets || visualLayer == null || width <= 0 || height <= 0) return;
            // Clears and redraws everything on each call. Draw order is shell, rails, empty slots,
            // destination previews, still pieces and then the moving piece, so later layers cover
            // earlier ones.
            clearGroupChildren(visualLayer);

            LibraryThemePalette pal    = LibraryThemePalette.current();
            boolean exitOk    = ClockTowerLibraryQuest.isExitReachable();
            boolean runeMerged = ClockTowerLibraryQuest.isRuneChamberMerged();
            // The reachability grid is indexed [row][col], as the corridor code's reachable[p.row
            // + sr][p.col + sc] also shows.
            boolean[][] reachable = ClockTowerLibraryQuest.computeReachableCells();
            boolean entryOpen = reachable[5][2]; // bottom-center slot, next to the entry

            // ── Outer board shell ──────────────────────────────────────────
            // Shadow base
            addRect(0f, 0f, width, height, pal.boardOuterShadow);
            // Trim bezel
            addRect(1f, 1f, width - 2f, height - 2f, pal.boardTrimBezel);
            // Frame body
            addRect(2f, 2f, width - 4f, height - 4f, pal.boardFrameBody);
            // Inner well behind the slots
            addRect(sidePad - 1, railH - 1, width - (sidePad - 1) * 2, height - (railH - 1) * 2, pal.boardWellBg);

            // 4 corner rivets
            int rivetCol = pal.boardRivet;
            addRect(3f, 3f, 2f, 2f, rivetCol);
            addRect(width - 5f, 3f, 2f, 2f, rivetCol);
            addRect(3f, height - 5f, 2f, 2f, rivetCol);
            addRect(width - 5f, height - 5f, 2f, 2f, rivetCol);

            // ── North rail: exit-door marker ───────────────────────────────
            float exitSlotX = slotLeft(2);
            float exitMidX  = exitSlotX + cellSize / 2f;
            int   exitGateCol = exitOk ? 0xFF22C55E : pal.accentBorder;
            int   exitBgCol   = exitOk ? 0xFF132E1F : pal.pillIdleBg;
            // The gate is an 18-wide border with a 16-wide fill one pixel inside it.
            addRect(exitMidX - 9f, 2f, 18f, railH - 1f, exitGateCol);
            addRect(exitMidX - 8f, 3f, 16f, railH - 2f, exitBgCol);
            // Door tile sprite (open once the exit is reachable)
            Image chamberDoorTile = sliceLibraryTile(exitOk ? DungeonTileSheet.FLAT_DOOR_OPEN
                    : DungeonTileSheet.FLAT_DOOR, railH - 2.5f);
            // Without the atlas a small rectangle is drawn in the door tile's place.
            if (chamberDoorTile != null) {
                chamberDoorTile.x = x + exitMidX - (railH - 2.5f) / 2f;
                chamberDoorTile.y = y + 2f;
                visualLayer.add(chamberDoorTile);
            } else {
                addRect(exitMidX - 3f, 4f, 6f, railH - 4f, exitOk ? 0xFF4ADE80 : pal.boardTrimBezel);
            }
            // "Exit" label
            RenderedTextBlock northLbl = PixelScene.renderTextBlock(
                    Messages.get(WndPageTypesetter.class, "rail_north"), 5);
            northLbl.hardlight(exitOk ? 0x86EFAC : pal.titleColor);
            // The label starts 11 pixels right of the door centre, just past the gate's 9-pixel
            // half width.
            northLbl.setPos(x + exitMidX + 11f,
                    y + (railH - northLbl.height()) / 2f + 0.5f);
            PixelScene.align(northLbl);
            visualLayer.add(northLbl);

            // ── South rail: entry-door marker ──────────────────────────────
            float entrySlotX = slotLeft(2);
            float entryMidX  = entrySlotX + cellSize / 2f;
            float southRailTop = height - railH;
            // The entry gate colour follows the reachability of the bottom-centre slot, not the
            // exit flag.
            int   entryGateCol = entryOpen ? 0xFF22C55E : pal.pillIdleBorder;
            int   entryBgCol   = entryOpen ? 0xFF132E1F : pal.pillIdleBg;
            // Compact pixel archway
            addRect(entryMidX - 9f, southRailTop - 1f, 18f, railH - 1f, entryGateCol);
            addRect(entryMidX - 8f, southRailTop - 1f, 16f, railH - 2f, entryBgCol);
            // Stairs tile sprite
            Image stairTile = sliceLibraryTile(DungeonTileSheet.ENTRANCE, railH - 2.5f);
            if (stairTile != null) {
                stairTile.x = x + entryMidX - (railH - 2.5f) / 2f;
                stairTile.y = y + southRailTop + 0.5f;
                visualLayer.add(stairTile);
            } else {
                // bodyText gets a full-alpha byte because it is stored as an RGB text colour.
                int stepCol = entryOpen ? 0xFF4ADE80 : 0xFF000000 | pal.bodyText;
                addRect(entryMidX - 3f, southRailTop,          6f, 4f,         stepCol);
            }
            // "Entry" label
            RenderedTextBlock southLbl = PixelScene.renderTextBlock(
                    Messages.get(WndPageTypesetter.class, "rail_south"), 5);
            southLbl.hardlight(entryOpen ? 0x86EFAC : pal.bodyText);
            southLbl.setPos(x + entryMidX + 11f,
                    y + southRailTop + (railH - southLbl.height()) / 2f - 0.5f);
            PixelScene.align(southLbl);
            visualLayer.add(southLbl);

            // ── 30 floor slots with pseudo-3D slab treatment ──────────────
            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 5; c++) {
                    // Each slot has four layers: a full-size dark square, a rim 1 pixel in that
                    // leaves the dark edge showing on the top and left, an interior 2 pixels
                    // smaller, and a 2 by 2 centre pin.
                    float cx = slotLeft(c);
                    float cy = slotTop(r);
                    // Dark slot shadow, left visible along the top and left edges
                    addRect(cx, cy, cellSize, cellSize, 0xFF090A10);
                    // Rim
                    addRect(cx + 1f, cy + 1f, cellSize - 1, cellSize - 1, pal.boardSlotRim);
                    // Slot interior well
                    addRect(cx + 1f, cy + 1f, cellSize - 2, cellSize - 2, pal.boardSlotBed);
                    // Connector pin in center
                    addRect(cx + cellSize / 2f - 1f, cy + cellSize / 2f - 1f, 2f, 2f, pal.boardSlotPin);
                }
            }

            // ── Selection preview frames (valid destination highlight) ────
            if (selectedPiece != null) {
                // Each valid destination is outlined at the selected piece's full footprint,
                // placed at its current position plus the move offset.
                ClockTowerLibraryQuest.PieceState sel =
                        ClockTowerLibraryQuest.piece(selectedPiece);
                if (sel != null) {
                    for (ClockTowerLibraryQuest.Direction d :
                            ClockTowerLibraryQuest.validMoves(selectedPiece)) {
                        float tx = slotLeft(sel.col + d.dc);
                        float ty = slotTop(sel.row + d.dr);
                        // A footprint spans w cells and w - 1 gaps, so a piece 2 wide in landscape
                        // is 2*23 + 2 = 48 wide.
                        float tw = sel.type.w * cellSize + (sel.type.w - 1) * cellGap;
                        float th = sel.type.h * cellSize + (sel.type.h - 1) * cellGap;
                        addRect(tx,           ty,           tw,       th,       0xFF34D399);
                        addRect(tx + 1f,      ty + 1f,      tw - 2f,  th - 2f,  0xFF143826);
                        addRect(tx + tw/2 - 2f, ty + th/2 - 2f, 4f,   4f,       0xFF86EFAC);
                    }
                }
            }

            // ── Pieces (with slide tween) ─────────────────────────────────
            List<ClockTowerLibraryQuest.PieceState> pieces =
                    ClockTowerLibraryQuest.snapshotPieces();

            ClockTowerLibraryQuest.PieceState activeTweenPiece = null;
            for (ClockTowerLibraryQuest.PieceState p : pieces) {
                // The moving piece is held back and drawn after the loop, so it covers any still
                // piece it passes over.
                if (tweenType != null && tweenProgress < 1f && p.type == tweenType) {
                    activeTweenPiece = p;
                } else {
                    drawRoomBlock(p, p.col, p.row, reachable, runeMerged);
                }
            }
            // Draw animated piece on top of static pieces
            if (activeTweenPiece != null) {
                // Example: at progress 0.5, ease = 1 - 0.125 = 0.875, so a move from column 1 to
                // column 2 draws at column 1.875.
                float ease   = 1f - (float) Math.pow(1f - tweenProgress, 3.0); // ease-out cubic
                float animCol = tweenFromCol + (tweenToCol - tweenFromCol) * ease;
                float animRow = tweenFromRow + (tweenToRow - tweenFromRow) * ease;
                drawRoomBlock(activeTweenPiece, animCol, animRow, reachable, runeMerged);
            }
        }

        // ── Pseudo-3D room block ──────────────────────────────────────────

        private void drawRoomBlock(ClockTowerLibraryQuest.PieceState p,
                                   float renderCol, float renderRow,
                                   boolean[][] reachable, boolean runeMerged) {
            // renderCol and renderRow may be fractional during a tween, while p.col and p.row stay
            // the logical position used for reachability.
            float px = slotLeft(renderCol);
            float py = slotTop(renderRow);
            float pw = p.type.w * cellSize + (p.type.w - 1) * cellGap;
            float ph = p.type.h * cellSize + (p.type.h - 1) * cellGap;

            boolean isSelected  = (selectedPiece == p.type);
            boolean isInspected = (inspectedPiece == p.type);
            boolean isMovable   = !ClockTowerLibraryQuest.validMoves(p.type).isEmpty();

            // Border priority: selected, then inspected, then movable, then fixed.
            int borderCol   = isSelected  ? 0xFF4ADE80
                    : isInspected ? 0xFFFACC15
                    : isMovable   ? 0xFFB89558 : 0xFF73624A;
            int stackEdgeCol = isSelected  ? 0xFF1F7A46 : 0xFF6E5C45;
            int faceCol = pieceFaceColor(p.type, runeMerged);

            // Outer frame border
            addRect(px, py, pw, ph, borderCol);
            // Shadow bottom stack slab line
            addRect(px + 1f, py + ph - 2f, pw - 2f, 1.5f, stackEdgeCol);
            // Primary floor filling
            addRect(px + 1f, py + 1f, pw - 2f, ph - 3f, faceCol);

            // Special-case: bookshelf art instead of corridors
            if (p.type == ClockTowerLibraryQuest.PieceType.BOOK_WALL_A) {
                // Book walls return right after the face, so they get no pip, corridors, emblem or
                // movable marker.
                drawBookshelfArt(px, py, pw, ph);
                return;
            }

            // Top-right category color pip
            addRect(px + pw - 4f, py + 1f, 3f, 3f, categoryDotColor(p.type.category));

            // Corridor paths: a dark curb under a thinner carpet, from each cell's center
            // toward every opening (bits: 1 = north, 2 = east, 4 = south, 8 = west)
            float faceBottom = py + ph - 2f;
            int   curbW = 5, innerW = 3;
            for (int sr = 0; sr < p.type.h; sr++) {
                for (int sc = 0; sc < p.type.w; sc++) {
                    float subX = slotLeft(renderCol + sc);
                    float subY = slotTop(renderRow + sr);
                    float midX = subX + cellSize / 2f;
                    // The centre lies between the cell top and the lower of the cell bottom and
                    // faceBottom. For a one-row piece in row 0 of the landscape board, subY = 11
                    // and faceBottom = 11 + 23 - 2 = 32, so midY = (11 + 32) / 2 = 21.5.
                    float midY = (subY + Math.min(subY + cellSize, faceBottom)) / 2f;
                    int   mask  = p.type.openingsAt(sc, sr);
                    // Reachable colouring is off while any tween runs and uses the logical cell,
                    // so corridors only turn connected after the piece settles.
                    boolean cellConn = (tweenType == null || tweenProgress >= 1f)
                            && reachable[p.row + sr][p.col + sc];
                    int   curbCol   = cellConn ? 0xFF15803D : 0xFF6E5A44;
                    int   carpetCol = cellConn ? 0xFF4ADE80 : 0xFFD9C7A7;

                    // The 5-wide curb is drawn first and the 3-wide carpet over it, which leaves a
                    // 1-pixel curb edge on each side of the path.
                    addRect(midX - curbW/2f, midY - curbW/2f, curbW, curbW, curbCol);
                    if ((mask & 1) != 0) {
                        // An opening toward another cell of the same piece extends by cellGap + 1
                        // to bridge the gap between sub-cells. An opening on the piece's outer
                        // edge stops inside the cell instead.
                        float extraTop = sr > 0 ? cellGap + 1f : 0f;
                        addRect(midX - curbW/2f, subY + 1f - extraTop, curbW, midY - (subY + 1f - extraTop), curbCol);
                    }
                    if ((mask & 4) != 0) {
                        float sEnd = subY + cellSize - 2f + (sr < p.type.h - 1 ? cellGap + 1f : 0f);
                        addRect(midX - curbW/2f, midY, curbW, sEnd - midY, curbCol);
                    }
                    if ((mask & 8) != 0) {
                        float extraLeft = sc > 0 ? cellGap + 1f : 0f;
                        addRect(subX + 1f - extraLeft, midY - curbW / 2f, midX - (subX + 1f - extraLeft), curbW, curbCol);
                    }
                    if ((mask & 2) != 0) {
                        float extraRight = sc < p.type.w - 1 ? cellGap + 1f : 0f;
                        addRect(midX, midY - curbW / 2f, subX + cellSize - 1f - midX + extraRight, curbW, curbCol);
                    }
                    addRect(midX - innerW/2f, midY - innerW/2f, innerW, innerW, carpetCol);
                    if ((mask & 1) != 0) {
                        float extraTop = sr > 0 ? cellGap + 1f : 0f;
                        addRect(midX - innerW/2f, subY + 1f - extraTop, innerW, midY - (subY + 1f - extraTop), carpetCol);
                    }
                    if ((mask & 4) != 0) {
                        float sEnd = subY + cellSize - 2f + (sr < p.type.h - 1 ? cellGap + 1f : 0f);
                        addRect(midX - innerW/2f, midY, innerW, sEnd - midY, carpetCol);
                    }
                    if ((mask & 8) != 0) {
                        float extraLeft = sc > 0 ? cellGap + 1f : 0f;
                        addRect(subX + 1f - extraLeft, midY - innerW / 2f, midX - (subX + 1f - extraLeft), innerW, carpetCol);
                    }
                    if ((mask & 2) != 0) {
                        float extraRight = sc < p.type.w - 1 ? cellGap + 1f : 0f;
                        addRect(midX, midY - innerW / 2f, subX + cellSize - 1f - midX + extraRight, innerW, carpetCol);
                    }
                }
            }

            // Center mark per room type
            drawRoomEmblem(p, px, py, pw, ph, runeMerged);

            // Movable pips (top-left corner bullet)
            if (isMovable) {
                // Movable pieces get a 2 by 2 marker in the top-left corner, coloured to match the
                // selected border while selected.
                addRect(px + 2f, py + 2f, 2f, 2f, isSelected ? 0xFF4ADE80 : 0xFFFACC15);
            }
        }

        private void drawBookshelfArt(float px, float py, float pw, float ph) {
            // artH is the face height minus the border and slab. The tile is the largest square
            // fitting both pw - 4 and artH, centred in that area.
            float artH = ph - 5f;
            Image shelfImg = sliceLibraryTile(DungeonTileSheet.FLAT_BOOKSHELF, Math.min(pw - 4f, artH));
            if (shelfImg != null) {
                float sz = Math.min(pw - 4f, artH);
                shelfImg.x = x + px + (pw - sz) / 2f;
                shelfImg.y = y + py + 1.5f + (artH - sz) / 2f;
                visualLayer.add(shelfImg);
            } else {
                // Minimal inline bookshelf pixelart if texture atlas missing
                addRect(px + 2f, py + 2f, pw - 4f, artH, 0xFF6E6759);
                for (int r = 0; r < 3; r++) {
                    float sy = py + 3f + r * (artH / 3f);
                    addRect(px + 3f, sy, pw - 6f, (artH / 3f) - 1.5f, 0xFFE6E0CF);
                }
            }
        }

        private void drawRoomEmblem(ClockTowerLibraryQuest.PieceState p,
                                    float px, float py, float pw, float ph, boolean runeMerged) {
            float midX = px + pw / 2f;
            // midY leaves out the 2-pixel slab at the bottom, matching the face area.
            float midY = py + (ph - 2f) / 2f;
            // The two rune halves draw half emblems on opposite edges: RUNE_LEFT on its right edge
            // and RUNE_RIGHT on its left edge. Their colours brighten and an extra core mark
            // appears only when the chamber is merged.
            if (p.type == ClockTowerLibraryQuest.PieceType.RUNE_LEFT) {
                int ringCol = runeMerged ? 0xFF0EA5E9 : 0xFF4B7C99;
                int coreCol = runeMerged ? 0xFFBAE6FD : 0xFF93C5FD;
                addRect(px + pw - 5f, midY - 5f, 4f, 10f, ringCol);
                addRect(px + pw - 3.5f, midY - 3f, 3.5f, 6f, coreCol);
                if (runeMerged) addRect(px + pw - 2f, midY - 1.5f, 2f, 3f, 0xFFFDE047);
            } else if (p.type == ClockTowerLibraryQuest.PieceType.RUNE_RIGHT) {
                int ringCol = runeMerged ? 0xFF0EA5E9 : 0xFF4B7C99;
                int coreCol = runeMerged ? 0xFFBAE6FD : 0xFF93C5FD;
                addRect(px + 1f, midY - 5f, 4f, 10f, ringCol);
                addRect(px, midY - 3f, 3.5f, 6f, coreCol);
                if (runeMerged) addRect(px, midY - 1.5f, 2f, 3f, 0xFFFDE047);
            } else {
                // Other pieces get a nested-square emblem by category. Only TREASURE_CHEST_ROOM
                // and GRAND_READING_HALL have type-specific art, and other HALL pieces and
                // unlisted categories draw none.
                switch (p.type.category) {
                    case MONSTER:
                        addRect(midX - 3.5f, midY - 3.5f, 7f, 7f, 0xFF7F1D1D);
                        addRect(midX - 2.5f, midY - 2.5f, 5f, 5f, 0xFFEF4444);
                        addRect(midX - 0.5f, midY - 2f, 1f, 4f, 0xFFFEE2E2);
                        addRect(midX - 2f, midY - 0.5f, 4f, 1f, 0xFFFEE2E2);
                        break;
                    case ELITE:
                        // Crown
                        addRect(midX - 4f, midY - 4f, 8f, 8f, 0xFF581C87);
                        addRect(midX - 3f, midY - 1f, 6f, 4f, 0xFFA855F7);
                        addRect(midX - 3f, midY - 3f, 1.5f, 2f, 0xFFFACC15);
                        addRect(midX - 0.75f, midY - 3.5f, 1.5f, 2.5f, 0xFFFACC15);
                        addRect(midX + 1.5f, midY - 3f, 1.5f, 2f, 0xFFFACC15);
                        break;
                    case ITEM:
                        // Chest
                        if (p.type == ClockTowerLibraryQuest.PieceType.TREASURE_CHEST_ROOM) {
                            addRect(midX - 4f, midY - 3f, 8f, 6f, 0xFF78350F);
                            addRect(midX - 3f, midY - 2f, 6f, 4f, 0xFFD97706);
                            addRect(midX - 3f, midY - 0.5f, 6f, 1f, 0xFF78350F);
                            addRect(midX - 1f, midY - 1f, 2f, 2f, 0xFFFDE047);
                        } else {
                            addRect(midX - 3.5f, midY - 3.5f, 7f, 7f, 0xFF92400E);
                            addRect(midX - 2.5f, midY - 2.5f, 5f, 5f, 0xFFF59E0B);
                            addRect(midX - 1f, midY - 1f, 2f, 2f, 0xFFFEF3C7);
                        }
                        break;
                    case TRAP:
                        addRect(midX - 3.5f, midY - 3.5f, 7f, 7f, 0xFF7C2D12);
                        addRect(midX - 2.5f, midY - 2.5f, 5f, 5f, 0xFFF97316);
                        addRect(midX - 1f, midY - 1f, 2f, 2f, 0xFF1E1B18);
                        break;
                    case STUDY:
                        addRect(midX - 4f, midY - 4f, 8f, 8f, 0xFF0C4A6E);
                        addRect(midX - 3f, midY - 3f, 6f, 6f, 0xFF38BDF8);
                        addRect(midX - 1.5f, midY - 1.5f, 3f, 3f, 0xFFF8FAFC);
                        break;
                    case HALL:
                        if (p.type == ClockTowerLibraryQuest.PieceType.GRAND_READING_HALL) {
                            addRect(midX - 5f, midY - 5f, 10f, 10f, 0xFF78654B);
                            addRect(midX - 3.5f, midY - 3.5f, 7f, 7f, 0xFFF5EFE0);
                            addRect(midX - 1.5f, midY - 1.5f, 3f, 3f, 0xFF38BDF8);
                        }
                        break;
                    default: break;
                }
            }
        }

        private void addRect(float localX, float localY, float w, float h, int argb) {
            // Skips zero or negative sizes, which occur when a computed width such as pw - 4 drops
            // to zero or below. Otherwise it converts local offsets to absolute positions.
            if (w <= 0 || h <= 0) return;
            ColorBlock cb = new ColorBlock(w, h, argb);
            cb.x = x + localX;
            cb.y = y + localY;
            visualLayer.add(cb);
        }

        private int pieceFaceColor(ClockTowerLibraryQuest.PieceType type, boolean runeMerged) {
            // The rune halves ignore their category colour and change shade when merged. BLOCKER
            // has a face colour here, while the text colour tables use their defaults for it.
            if (type == ClockTowerLibraryQuest.PieceType.RUNE_LEFT
                    || type == ClockTowerLibraryQuest.PieceType.RUNE_RIGHT) {
                return runeMerged ? 0xFFDDF4FC : 0xFFDCEBF2;
            }
            switch (type.category) {
                case MONSTER: return 0xFFEAD7D4;
                case ELITE:   return 0xFFE5D7F2;
                case ITEM:    return 0xFFF5E8C6;
                case TRAP:    return 0xFFE3DDD0;
                case STUDY:   return 0xFFDCEBF2;
                case BLOCKER: return 0xFFD2CBB8;
                default:      return 0xFFEDE7D5;
            }
        }
    }

    // ── Module-level utility ──────────────────────────────────────────────────

    private static void addColoredBox(Group parent, float x, float y, float w, float h, int argb) {
        // Takes absolute coordinates, unlike BoardStage.addRect, and adds a box of any size
        // without checking it.
        ColorBlock cb = new ColorBlock(w, h, argb);
        cb.x = x;
        cb.y = y;
        parent.add(cb);
    }
}
