/*
 * Lists the global journal: it loads the saved journal data, then adds one button per Catalog
 * value and then one per Bestiary value to a scrolling column, each labelled with the category
 * name and its entry count. A button opens a WndJournalItem showing the category's entry names,
 * one per line.
 */
package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.journal.Bestiary;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.journal.Journal;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.StyledButton;
import com.obletra.shatteredpixeldungeon.windows.WndJournalItem;
import com.watabou.noosa.ui.Component;

import java.util.Collection;

/**
 * The global journal: a row for each catalog and bestiary category with how many entries were
 * seen; a row opens the list of its entries.
 */
public class JournalScene extends MenuScene {

	private static final int ROW_HEIGHT = 18;
	private static final int GAP = 2;

	@Override
	protected void createContent(int w, int h) {
		Journal.loadGlobal();

		float rowW = Math.min(160, w - 10);
		Component content = new Component();
		ScrollPane list = new ScrollPane(content);
		add(list);

		float pos = 0;
		for (Catalog cat : Catalog.values()) {
			pos = addRow(content, Messages.get(Catalog.class, cat.name()), names(cat.items()), pos, rowW);
		}
		for (Bestiary cat : Bestiary.values()) {
			pos = addRow(content, Messages.get(Bestiary.class, cat.name()), names(cat.entities()), pos, rowW);
		}
		// pos now holds the stacked height, including the gap after the last row, and that height
		// sizes the scrolled content.
		content.setSize(rowW, pos);

		// The list starts below the 20-tall title band and ends 4 pixels above the bottom.
		list.setRect((w - rowW) / 2f, 22, rowW, h - 26);
	}

	private static String names(Collection<? extends Class<?>> classes) {
		StringBuilder sb = new StringBuilder();
		for (Class<?> cls : classes) {
			if (sb.length() > 0) sb.append('\n');
			sb.append(Messages.titleCase(Messages.get(cls, "name")));
		}
		return sb.toString();
	}

	private float addRow(Component content, final String name, final String entries, float pos, float width) {
		// An empty string still splits into one element, so it is tested first to give a count of
		// 0; otherwise three joined names give 3.
		int count = entries.isEmpty() ? 0 : entries.split("\n").length;
		StyledButton row = new StyledButton(Chrome.Type.GREY_BUTTON_TR, name + " (" + count + ")", 8) {
			@Override
			protected void onClick() {
				JournalScene.this.add(new WndJournalItem(Icons.JOURNAL.get(), name, entries));
			}
		};
		row.leftJustify = true;
		row.setRect(0, pos, width, ROW_HEIGHT);
		content.add(row);
		return pos + ROW_HEIGHT + GAP;
	}
}
