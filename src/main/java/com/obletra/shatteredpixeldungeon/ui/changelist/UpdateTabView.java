/*
 * Renders the update tab: local version, the update check status, download progress and a set of
 * action buttons chosen from the check status and downloader state, plus the update notes. The
 * constructor may start a check or a cache probe, then rebuildContent builds every child and
 * records a snapshot of check status, download state and a version/endpoint key. Each frame
 * update() compares live state with that snapshot and rebuilds on any difference; otherwise, while
 * downloading or verifying, it only refreshes the progress widgets. Button handlers call the
 * static update services and rebuild at once, and each layout change runs onContentResized so the
 * container can re-measure.
 */
package com.obletra.shatteredpixeldungeon.ui.changelist;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.ChangesScene;
import com.obletra.shatteredpixeldungeon.services.updates.AvailableUpdateData;
import com.obletra.shatteredpixeldungeon.services.updates.R2UpdateConfig;
import com.obletra.shatteredpixeldungeon.services.updates.UpdatePackageDownloader;
import com.obletra.shatteredpixeldungeon.services.updates.Updates;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.obletra.shatteredpixeldungeon.windows.IconTitle;
import com.obletra.shatteredpixeldungeon.windows.WndTextInput;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.ui.Component;

import java.util.Locale;
import java.util.Objects;

/**
 * 版本更新 tab：{@code inlineChangelog} 为 true 时更新状态与更新说明都内联在本组件里，
 * 否则只显示更新状态/按钮，更新说明通过 {@link DetailSink} 推给外层。
 * <p>
 * 内容是根据更新运行时状态（检查 / 下载 / 待安装）动态构建的，由 {@link #rebuildContent()} 渲染。
 * {@link #update()} 每帧把当前状态与"最后一次渲染时的快照"比对，状态变化才重建 —
 * 下载 / 校验中的进度条在同一实例内刷新即可，免得每帧重建打爆 GC。
 * <p>
 * 弹性高度：本组件提供 {@link #preferredHeightForWidth(float)}，由 {@link VBox} 自动撑开区域高度。
 */
public class UpdateTabView extends Component {

	/** 接收更新说明标题与正文的外层回调。 */
	public interface DetailSink {
		/** 把当前的更新说明（或无更新时的指南）推给外层。 */
		void onUpdateNotesChanged(String title, String notes);
	}


	// 按钮统一高度：主操作用 BTN_H（18px，带图标的主按钮再加 2px）；次级操作 / 工具行按钮
	// （重新检查、切换源、在文件夹中显示、重新下载等）用 SUB_BTN_H（16px）保持视觉主次区别 + 让底部更紧凑。
	private static final int BTN_H  = 18;
	private static final int SUB_BTN_H = 16;

	/**
	 * When true, a separator, the notes title and the notes body are appended after the tool row;
	 * the sink is still called either way.
	 */
	private final boolean inlineChangelog;
	/**
	 * May be null, in which case rebuildContent skips the callback.
	 */
	private final DetailSink detailSink;
	/**
	 * Run only after a layout pass with a positive width, from rebuildContent and
	 * updateProgressVisuals; may be null.
	 */
	private final Runnable onContentResized;

	/**
	 * rebuildContent dereferences this without a null check, so it must already exist when the
	 * constructor body calls it.
	 */
	private VBox rootBox;

	// 当前"渲染过的"状态快照；update() 发现任何一项变化就触发 rebuild
	private Updates.CheckStatus   renderedCheckStatus = null;
	/**
	 * Set from the snapshot taken at the start of each rebuildContent.
	 */
	private UpdatePackageDownloader.State renderedDlState = null;
	/**
	 * Built as versionName + "#" + versionCode + "|" + manifest URL, or just "|" + URL with no
	 * update data; for example "1.2#12|u". A change of endpoint alone therefore forces a rebuild.
	 */
	private String                renderedVerKey      = null;

	// 下载 / 校验进度条子节点；rebuild 时新建，update() 只刷新其 setProgress。
	private ProgressBar progressBar;
	/**
	 * Non-null only when the downloader state was not IDLE at the last rebuild; progressBar
	 * follows the same rule.
	 */
	private com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock progressLabel;

	// 节流 ~0.1s 刷新进度
	private float progressRefreshAccum = 0f;

	public UpdateTabView(boolean inlineChangelog, DetailSink detailSink, Runnable onContentResized) {
		this.inlineChangelog = inlineChangelog;
		this.detailSink = detailSink;
		this.onContentResized = onContentResized;

		// 首次打开：若还没检查过且配置有效，主动触发一次检查；
		// 已 UPDATE_AVAILABLE 则直接拉起一次 cache 检测更新已下载进度。
		if (Updates.checkStatus() == Updates.CheckStatus.IDLE && R2UpdateConfig.isConfigured()) {
			// The callback is null, so the result is picked up by update() when it sees the check
			// status change.
			Updates.checkForUpdateNow(null);
		} else if (Updates.updateAvailable()) {
			// Also without a callback; a resulting downloader state change reaches the view
			// through the per-frame comparison.
			UpdatePackageDownloader.checkCachedReady(Updates.updateData(), null);
		}

		// Width is still 0 here, so the header is measured at the fallback width of 128 and no
		// layout or resize callback runs.
		rebuildContent();
	}

	@Override
	protected void createChildren() {
		rootBox = new VBox();
		// 4 px between stacked items.
		rootBox.gap(4);
		rootBox.pad(2, 1, 4, 1);
		add(rootBox);
	}

	/**
	 * Returns 0 before children exist; VBox uses this to size the area.
	 */
	public float preferredHeightForWidth(float w) {
		return rootBox != null ? rootBox.preferredHeightForWidth(w) : 0;
	}

	@Override
	protected void layout() {
		super.layout();
		// Height is overwritten with the preferred height for the current width, so the component
		// grows or shrinks with its content. This is skipped until a width has been assigned.
		if (rootBox != null && width > 0) {
			float reqH = rootBox.preferredHeightForWidth(width);
			height = reqH;
			rootBox.setRect(x, y, width, reqH);
		}
	}

	@Override
	public void update() {
		super.update();

		Updates.CheckStatus curCheck = Updates.checkStatus();
		UpdatePackageDownloader.Snapshot snap = UpdatePackageDownloader.snapshot();
		AvailableUpdateData upd = Updates.updateData();
		// Must match the key built in rebuildContent exactly; any difference would make every
		// frame rebuild.
		String verKey = (upd != null ? (upd.versionName + "#" + upd.versionCode) : "") +
				"|" + R2UpdateConfig.resolveManifestUrl();

		// 状态 / 下载状态 / 版本 / endpoint 任一变化 → 重建
		if (curCheck != renderedCheckStatus
				|| snap.state != renderedDlState
				|| !Objects.equals(verKey, renderedVerKey)) {
			// The rebuild already drew progress from a fresh snapshot, so the throttled refresh is
			// skipped this frame.
			rebuildContent();
			return;
		}

		// 下载/校验中：仅节流刷新进度条 & 标签，不重建按钮
		if ((snap.state == UpdatePackageDownloader.State.DOWNLOADING
				|| snap.state == UpdatePackageDownloader.State.VERIFYING) && progressBar != null && progressLabel != null) {
			// The accumulator advances only in these two states and is not cleared on rebuild. At
			// 0.016 s per frame, a refresh happens about every 7 frames (0.112 s).
			progressRefreshAccum += Game.elapsed;
			if (progressRefreshAccum >= 0.1f) {
				progressRefreshAccum = 0f;
				// This also re-runs layout and the resize callback, because the label text may
				// wrap to a different height.
				updateProgressVisuals(snap);
			}
		}
	}

	private void rebuildContent() {
		// The snapshot is stored before anything is built, so update() compares against exactly
		// the state being drawn.
		renderedCheckStatus = Updates.checkStatus();
		UpdatePackageDownloader.Snapshot snap = UpdatePackageDownloader.snapshot();
		renderedDlState = snap.state;
		AvailableUpdateData upd = Updates.updateData();
		renderedVerKey = (upd != null ? (upd.versionName + "#" + upd.versionCode) : "") +
				"|" + R2UpdateConfig.resolveManifestUrl();

		// 清空旧内容（不 destroy 自身，但要 destroy 子节点让重新 add 时尺寸干净）
		rootBox.clearAndDestroy();
		// Cleared so update() and updateProgressVisuals do not touch destroyed nodes when the new
		// state has no progress widgets.
		progressBar = null;
		progressLabel = null;

		// Used only to measure the header before it is inserted.
		float targetW = (width > 0) ? (width - 2) : 128;

		// 头部：图标 + 标题
		IconTitle header = new IconTitle(Icons.get(Icons.CHANGES), Messages.get(ChangesScene.class, "update_tab_title"));
		header.setRect(0, 0, targetW, 0);
		// The row height is the header's measured height, but never less than 14.
		rootBox.addItem(header, -1, Math.max(14, header.height()), LayoutAlign.STRETCH);

		// 当前版本号 / 平台提示
		String localVer = (Game.version != null ? Game.version : "?");
		// Falls back to "DESKTOP" when no platform is set.
		String platKey = (Game.platform != null ? Game.platform.getPlatformUpdateKey().toUpperCase(Locale.ROOT) : "DESKTOP");
		com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock curInfo =
				com.obletra.shatteredpixeldungeon.scenes.PixelScene.renderTextBlock(
						Messages.get(ChangesScene.class, "update_current_info", localVer, Game.versionCode, platKey), 6);
		curInfo.hardlight(0xCCCCCC);
		rootBox.addItem(curInfo, LayoutAlign.STRETCH);

		ColorBlock divider = new ColorBlock(1, 1, 0xFF444444);
		rootBox.addItem(divider, -1, 1, LayoutAlign.STRETCH);

		// 状态说明
		com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock statusBlock =
				com.obletra.shatteredpixeldungeon.scenes.PixelScene.renderTextBlock(6);
		// For UPDATE_AVAILABLE with null data, the block is left without text but is still added.
		switch (renderedCheckStatus) {
			case UNCONFIGURED:
				statusBlock.text(Messages.get(ChangesScene.class, "update_status_unconfigured"));
				statusBlock.hardlight(0xFFCC66);
				break;
			case CHECKING:
				statusBlock.text(Messages.get(ChangesScene.class, "update_status_checking"));
				statusBlock.hardlight(0x88DDFF);
				break;
			case UP_TO_DATE:
				statusBlock.text(Messages.get(ChangesScene.class, "update_status_latest"));
				statusBlock.hardlight(0x66EE88);
				break;
			case CONNECTION_FAILED:
				statusBlock.text(Messages.get(ChangesScene.class, "update_status_failed"));
				statusBlock.hardlight(0xFF7766);
				break;
			case UPDATE_AVAILABLE: {
				if (upd != null) {
					// 显示首选包（直挂或 alt）的大小
					long dispBytes = upd.sizeBytes > 0 ? upd.sizeBytes : upd.altSizeBytes;
					String sizeInfo = dispBytes > 0 ? UpdatePackageDownloader.formatBytes(dispBytes)
							: Messages.get(ChangesScene.class, "update_size_unknown");
					// sameVersion: 服务器版本号与本地一致但仍可拉取，使用独立文案避免误导。
					String statusKey = upd.sameVersion ? "update_status_same_version" : "update_status_available";
					String msg = Messages.get(ChangesScene.class, statusKey,
							upd.versionName, upd.versionCode > 0 ? String.valueOf(upd.versionCode) : "-", sizeInfo);
					if (upd.publishedAt != null && !upd.publishedAt.isEmpty()) {
						msg += "\n" + Messages.get(ChangesScene.class, "update_published_at", upd.publishedAt);
					}
					statusBlock.text(msg);
					statusBlock.hardlight(0x33BB33);
				}
				break;
			}
			case IDLE:
			default:
				statusBlock.text(Messages.get(ChangesScene.class, "update_status_idle"));
				statusBlock.hardlight(0xBBBBBB);
				break;
		}
		rootBox.addItem(statusBlock, LayoutAlign.STRETCH);

		// 下载进度条（仅 DL/VERIFY/READY/FAILED/CANCELLED 显示，即非 IDLE 时）
		if (snap.state != UpdatePackageDownloader.State.IDLE) {
			progressBar = new ProgressBar();
			rootBox.addItem(progressBar, -1, 7, LayoutAlign.STRETCH);
			progressLabel = com.obletra.shatteredpixeldungeon.scenes.PixelScene.renderTextBlock(6);
			rootBox.addItem(progressLabel, LayoutAlign.STRETCH);
			// Filled immediately so the first frame already shows the current values.
			updateProgressVisuals(snap);
		}

		// 操作区：按状态动态呈现不同的按钮
		if (snap.state == UpdatePackageDownloader.State.DOWNLOADING
				|| snap.state == UpdatePackageDownloader.State.VERIFYING) {
			RedButton btnCancel = new RedButton(Messages.get(ChangesScene.class, "update_btn_cancel")) {
				@Override
				protected void onClick() {
					UpdatePackageDownloader.cancel();
					// Rebuilds at once instead of waiting for the next update() comparison.
					rebuildContent();
				}
			};
			rootBox.addItem(btnCancel, -1, BTN_H, LayoutAlign.STRETCH);
		} else if (snap.state == UpdatePackageDownloader.State.READY && snap.readyFile != null) {
			// 交给平台启动安装器
			RedButton btnInstall = new RedButton(Messages.get(ChangesScene.class, "update_btn_install")) {
				@Override
				protected void onClick() {
					if (Game.platform != null) {
						// Uses the file from the build-time snapshot. Any state change rebuilds
						// the view, so this button only exists while that file is still the ready
						// one.
						Game.platform.installUpdatePackage(snap.readyFile);
					}
				}
			};
			btnInstall.icon(Icons.get(Icons.CHANGES));
			btnInstall.textColor(0x33BB33);
			rootBox.addItem(btnInstall, -1, BTN_H + 2, LayoutAlign.STRETCH);

			// 仅平台支持时显示"在文件夹中显示"。
			if (Game.platform != null && Game.platform.supportsRevealUpdatePackage()) {
				RedButton btnFolder = new RedButton(Messages.get(ChangesScene.class, "update_btn_reveal")) {
					@Override
					protected void onClick() {
						Game.platform.revealUpdatePackage(snap.readyFile);
					}
				};
				rootBox.addItem(btnFolder, -1, SUB_BTN_H, LayoutAlign.STRETCH);
			}

			// 重新下载：优先直挂包，否则 Alt 包。按钮略矮以示区分。
			if (upd != null && (upd.hasDirectPackage() || upd.hasAltPackage())) {
				// The package is fixed at build time, with the direct package preferred over the
				// alt one.
				AvailableUpdateData redownloadPkg = upd.hasDirectPackage() ? upd : upd.asAltPackageData();
				RedButton btnRedownload = new RedButton(Messages.get(ChangesScene.class, "update_btn_redownload")) {
					@Override
					protected void onClick() {
						// The download starts only from the confirm callback of the confirmation
						// window.
						ObleTraDungeon.scene().addToFront(new WndConfirmUpdate(redownloadPkg, () -> {
							UpdatePackageDownloader.startDownload(redownloadPkg, null, true, null);
							rebuildContent();
						}));
					}
				};
				rootBox.addItem(btnRedownload, -1, SUB_BTN_H, LayoutAlign.STRETCH);
			}
		} else if (renderedCheckStatus == Updates.CheckStatus.UPDATE_AVAILABLE && upd != null) {
			// 有直挂包：显示下载按钮。没有直挂包时显示 Alt 包按钮和/或浏览器打开发布页。
			// sameVersion: 版本号与本地一致；按钮文案换一套避免"升级到同版本"的歧义。
			if (upd.hasDirectPackage()) {
				String pullLabel = upd.sameVersion
						? Messages.get(ChangesScene.class, "update_btn_pull_same")
						: Messages.get(ChangesScene.class, "update_btn_pull");
				RedButton btnPull = new RedButton(pullLabel) {
					@Override
					protected void onClick() {
						ObleTraDungeon.scene().addToFront(new WndConfirmUpdate(upd, () -> {
							// The third argument follows sameVersion here, while the redownload
							// and alt-package paths pass true.
							UpdatePackageDownloader.startDownload(upd, null, upd.sameVersion, null);
							rebuildContent();
						}));
					}
				};
				btnPull.icon(Icons.get(Icons.CHANGES));
				btnPull.textColor(Window.TITLE_COLOR);
				rootBox.addItem(btnPull, -1, BTN_H + 2, LayoutAlign.STRETCH);
			} else {
				// Alt 通道：sideload APK 按钮，同样先经 WndConfirmUpdate 确认
				if (upd.hasAltPackage()) {
					final AvailableUpdateData altPkg = upd.asAltPackageData();
					RedButton btnPullApk =
							new RedButton(Messages.get(ChangesScene.class, "update_btn_pull_apk")) {
								@Override
								protected void onClick() {
									ObleTraDungeon.scene().addToFront(new WndConfirmUpdate(altPkg, () -> {
										UpdatePackageDownloader.startDownload(altPkg, null, true, null);
										rebuildContent();
									}));
								}
							};
					btnPullApk.icon(Icons.get(Icons.CHANGES));
					btnPullApk.textColor(Window.TITLE_COLOR);
					rootBox.addItem(btnPullApk, -1, BTN_H + 2, LayoutAlign.STRETCH);
				}
				// Without a direct package, this branch may show the alt button, the browser
				// button, both, or neither.
				if (upd.URL != null && !upd.URL.isEmpty()) {
					RedButton btnOpenWeb = new RedButton(Messages.get(ChangesScene.class, "update_btn_browser")) {
						@Override
						protected void onClick() {
							if (Game.platform != null) Game.platform.openURI(upd.URL);
						}
					};
					// 有 Alt 包按钮时它是次级操作；只在它是唯一主操作时保留强调色
					if (!upd.hasAltPackage()) btnOpenWeb.textColor(Window.TITLE_COLOR);
					// When an alt button is also present, this one is secondary and uses the
					// shorter height.
					rootBox.addItem(btnOpenWeb, -1, upd.hasAltPackage() ? SUB_BTN_H : BTN_H, LayoutAlign.STRETCH);
				}
			}
		}

		// "重新检查" + "切换源"工具行：HBox 等分两个 RedButton，省一行高度。次级按钮统一 SUB_BTN_H。
		com.obletra.shatteredpixeldungeon.ui.layout.HBox toolRow =
				new com.obletra.shatteredpixeldungeon.ui.layout.HBox();
		// Both buttons get flex weight 1, so they split the row width evenly.
		toolRow.gap(3);
		RedButton btnCheck = new RedButton(Messages.get(ChangesScene.class, "update_btn_recheck")) {
			@Override
			protected void onClick() {
				// 非下载/校验中时，重新检查也复位下载状态，免得 CANCELLED/FAILED 卡在原样。
				UpdatePackageDownloader.Snapshot s = UpdatePackageDownloader.snapshot();
				// During an active download or verification, a recheck leaves the download running
				// and only re-queries.
				if (s.state != UpdatePackageDownloader.State.DOWNLOADING
						&& s.state != UpdatePackageDownloader.State.VERIFYING) {
					UpdatePackageDownloader.reset();
				}
				Updates.checkForUpdateNow(null);
				rebuildContent();
			}
		};
		// Disabled while CHECKING; a status change triggers a rebuild, which re-enables it when
		// the check ends.
		btnCheck.enable(renderedCheckStatus != Updates.CheckStatus.CHECKING);
		RedButton btnSource = new RedButton(Messages.get(ChangesScene.class, "update_btn_source")) {
			@Override
			protected void onClick() {
				openEndpointDialog();
			}
		};
		toolRow.addFlex(btnCheck, 1f, LayoutAlign.STRETCH);
		toolRow.addFlex(btnSource, 1f, LayoutAlign.STRETCH);
		rootBox.addItem(toolRow, -1, SUB_BTN_H, LayoutAlign.STRETCH);

		// 把"更新说明"推给外层：rebuild 时推送一次
		String detailTitle;
		String detailBody;
		// With update data, the notes are the release description if it is not blank, otherwise a
		// placeholder. Without data, a guide naming the active endpoint, or a "none" message when
		// the endpoint is empty.
		if (upd != null) {
			detailTitle = Messages.get(ChangesScene.class, "update_notes_title", upd.versionName);
			detailBody = (upd.desc != null && !upd.desc.trim().isEmpty())
					? upd.desc
					: Messages.get(ChangesScene.class, "update_notes_empty");
		} else {
			detailTitle = Messages.get(ChangesScene.class, "update_guide_title");
			String activeEndpoint = R2UpdateConfig.resolveManifestUrl();
			String endpointDisp = activeEndpoint.isEmpty()
					? Messages.get(ChangesScene.class, "update_endpoint_none")
					: activeEndpoint;
			detailBody = Messages.get(ChangesScene.class, "update_guide_body", endpointDisp);
		}
		// Called on every rebuild, in inline mode too, so the outer view always holds the notes
		// for the current state.
		if (detailSink != null) {
			detailSink.onUpdateNotesChanged(detailTitle, detailBody);
		}

		// 内联模式：更新状态 + 更新说明均堆在本区，用标题分隔。
		if (inlineChangelog) {
			ColorBlock sep2 = new ColorBlock(1, 1, 0xFF444444);
			rootBox.addItem(sep2, -1, 1, LayoutAlign.STRETCH);

			com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock notesHeader =
					com.obletra.shatteredpixeldungeon.scenes.PixelScene.renderTextBlock("_" + detailTitle + "_", 7);
			rootBox.addItem(notesHeader, LayoutAlign.STRETCH);

			com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock notesBody =
					com.obletra.shatteredpixeldungeon.scenes.PixelScene.renderTextBlock(detailBody, 6);
			rootBox.addItem(notesBody, LayoutAlign.STRETCH);
		}

		// 内容尺寸可能变化（按钮数 / 进度条出没）；通知容器重新测一次
		if (width > 0) {
			layout();
			if (onContentResized != null) onContentResized.run();
		}
	}

	/**
	 * Returns early when the last rebuild created no progress widgets.
	 */
	private void updateProgressVisuals(UpdatePackageDownloader.Snapshot snap) {
		if (progressBar == null || progressLabel == null) return;
		float frac = snap.progressFraction();
		switch (snap.state) {
			case DOWNLOADING:
				// A negative fraction is drawn as a fixed 25% fill in the downloading color.
				progressBar.setProgress(frac < 0 ? 0.25f : frac, 0xFF44AAFF);
				if (snap.totalBytes > 0) {
					// Negative values are clamped to 0 before rounding; for example, 0.456 becomes
					// 46.
					int pct = Math.round(Math.max(0f, frac) * 100f);
					progressLabel.text(Messages.get(ChangesScene.class, "update_dl_progress",
							UpdatePackageDownloader.formatBytes(snap.downloadedBytes),
							UpdatePackageDownloader.formatBytes(snap.totalBytes),
							pct));
				} else {
					// Without a known total, only the downloaded byte count is shown.
					progressLabel.text(Messages.get(ChangesScene.class, "update_dl_progress_unknown",
							UpdatePackageDownloader.formatBytes(snap.downloadedBytes)));
				}
				progressLabel.hardlight(0xAADDFF);
				break;
			case VERIFYING:
				progressBar.setProgress(1f, 0xFFFFCC44);
				progressLabel.text(Messages.get(ChangesScene.class, "update_dl_verifying"));
				progressLabel.hardlight(0xFFEE88);
				break;
			case READY: {
				progressBar.setProgress(1f, 0xFF55DD77);
				String fn = snap.readyFile != null ? snap.readyFile.getName() : "";
				progressLabel.text(Messages.get(ChangesScene.class, "update_dl_ready", fn));
				progressLabel.hardlight(0x66EE88);
				break;
			}
			case FAILED:
				progressBar.setProgress(1f, 0xFFDD5544);
				progressLabel.text(Messages.get(ChangesScene.class, "update_dl_failed",
						snap.errorMessage != null ? snap.errorMessage : "Error"));
				progressLabel.hardlight(0xFF7766);
				break;
			case CANCELLED:
				progressBar.setProgress(0f, 0xFF777777);
				progressLabel.text(Messages.get(ChangesScene.class, "update_dl_cancelled"));
				progressLabel.hardlight(0xAAAAAA);
				break;
			case IDLE:
			default:
				break;
		}
		// 文本高度可能变化；同步局部布局
		if (width > 0) {
			layout();
			if (onContentResized != null) onContentResized.run();
		}
	}

	private void openEndpointDialog() {
		String initial = SPDSettings.updateEndpoint();
		// Pre-filled with the saved endpoint, or with the resolved manifest URL when none is
		// saved.
		if (initial.isEmpty()) initial = R2UpdateConfig.resolveManifestUrl();
		ObleTraDungeon.scene().addToFront(
				new WndTextInput(
						Messages.get(ChangesScene.class, "update_source_dialog_title"),
						Messages.get(ChangesScene.class, "update_source_dialog_body"),
						initial,
						256,
						false,
						Messages.get(ChangesScene.class, "update_source_save"),
						Messages.get(ChangesScene.class, "update_confirm_no")) {
					@Override
					public void onSelect(boolean positive, String text) {
						if (positive) {
							// Null input is stored as an empty string; other input is trimmed.
							SPDSettings.updateEndpoint(text == null ? "" : text.trim());
							// Downloader state and the known update are cleared before any new
							// check. The verKey includes the manifest URL, so the endpoint change
							// alone also makes update() rebuild.
							UpdatePackageDownloader.reset();
							Updates.clearUpdate();
							if (R2UpdateConfig.isConfigured()) {
								Updates.checkForUpdateNow(null);
							}
							rebuildContent();
						}
					}
				});
	}

	// 简单方块进度条：边框 + 底色 + 动态填充色
	private static final class ProgressBar extends Component {
		/**
		 * Children are added border, background, then fill, so the fill draws on top.
		 */
		private ColorBlock border;
		private ColorBlock bg;
		private ColorBlock fill;
		/**
		 * Always within [0, 1]; setProgress clamps it.
		 */
		private float fraction = 0;

		@Override
		protected void createChildren() {
			border = new ColorBlock(1, 1, 0xFF666666);
			add(border);
			bg = new ColorBlock(1, 1, 0xFF1E1E24);
			add(bg);
			fill = new ColorBlock(1, 1, 0xFF44AAFF);
			add(fill);
		}

		void setProgress(float frac, int argbColor) {
			// Out-of-range input is clamped; for example, 1.3 becomes 1 and -0.2 becomes 0.
			this.fraction = Math.max(0, Math.min(1, frac));
			fill.color(argbColor);
			// Laid out immediately so the fill width reflects the new fraction without waiting for
			// a parent layout.
			layout();
		}

		@Override
		protected void layout() {
			border.x = x;
			border.y = y;
			border.size(width, height);

			// The inner area is inset 1 px on each side and floored at 0. For example, width 100
			// and fraction 0.25 gives inner 98 and a fill of 24.5.
			float innerW = Math.max(0, width - 2);
			float innerH = Math.max(0, height - 2);
			bg.x = x + 1;
			bg.y = y + 1;
			bg.size(innerW, innerH);

			fill.x = x + 1;
			fill.y = y + 1;
			fill.size(innerW * fraction, innerH);
		}
	}
}
