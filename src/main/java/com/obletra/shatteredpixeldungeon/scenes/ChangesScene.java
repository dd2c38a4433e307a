package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.obletra.shatteredpixeldungeon.ui.changelist.UpdateTabView;
import com.obletra.shatteredpixeldungeon.ui.changelist.WndChanges;
import com.watabou.noosa.ui.Component;

/**
 * Changes and updates: the update panel (status, check, download and install) in a scrolling
 * list, and a button that opens the notes of the update (or the guide) in a window.
 */
public class ChangesScene extends MenuScene {

	private static final int BTN_HEIGHT = 18;

	private String notesTitle = "";
	private String notesBody = "";

	private ScrollPane list;
	private UpdateTabView updates;

	@Override
	protected void createContent(int w, int h) {
		final float panelW = Math.min(landscape() ? 200 : 135, w - 10);

		Component content = new Component();
		list = new ScrollPane(content);
		add(list);

		updates = new UpdateTabView(false, new UpdateTabView.DetailSink() {
			@Override
			public void onUpdateNotesChanged(String title, String notes) {
				notesTitle = title;
				notesBody = notes;
			}
		}, this::layoutList);
		content.add(updates);

		StyledButton btnNotes = new StyledButton(Chrome.Type.GREY_BUTTON_TR, Messages.get(this, "notes"), 8) {
			@Override
			protected void onClick() {
				ChangesScene.this.add(new WndChanges(Icons.get(Icons.CHANGES), notesTitle, notesBody));
			}
		};
		btnNotes.icon(Icons.CHANGES.get());
		btnNotes.setRect((w - panelW) / 2f, h - BTN_HEIGHT - 4, panelW, BTN_HEIGHT);
		add(btnNotes);

		list.setRect((w - panelW) / 2f, 22, panelW, btnNotes.top() - 26);
		layoutList();
	}

	/** Sizes the list's content to the update panel after its content changed. */
	private void layoutList() {
		if (list == null || updates == null) return;
		updates.setRect(0, 0, list.width(), 0);
		list.content().setSize(list.width(), updates.height());
		list.scrollTo(0, list.content().camera.scroll.y);
	}
}
