/*
 * Tracks, for each document, the state of each named page, which moves forward from NOT_FOUND to
 * FOUND to READ; every change sets Journal.saveNeeded. store writes one sub-bundle per constant,
 * keyed by the constant's name. restore reads back states only for pages already present in a
 * document's map, so the page names must be in place before restoring.
 */
package com.obletra.shatteredpixeldungeon.journal;

import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Readable documents made of named pages; each page is unfound, found or read. The content
 * declares no documents yet, so this enum has no constants. Kept in the global journal.
 */
public enum Document {
	;

	public static final int NOT_FOUND = 0;
	public static final int FOUND = 1;
	public static final int READ = 2;

	//page name -> state
	private final LinkedHashMap<String, Integer> pages = new LinkedHashMap<>();

	public Collection<String> pageNames() {
		return new ArrayList<>(pages.keySet());
	}

	public boolean isPageFound(String page) {
		// The state values are ordered, so >= FOUND covers both found and read pages.
		return pages.containsKey(page) && pages.get(page) >= FOUND;
	}

	public boolean isPageRead(String page) {
		return pages.containsKey(page) && pages.get(page) == READ;
	}

	public boolean findPage(String page) {
		// Only a known page still at NOT_FOUND advances; an unknown page or one already found
		// returns false and does not set saveNeeded.
		if (pages.containsKey(page) && pages.get(page) == NOT_FOUND) {
			pages.put(page, FOUND);
			Journal.saveNeeded = true;
			return true;
		}
		return false;
	}

	public boolean readPage(String page) {
		// An unfound page can go straight to READ; reading it a second time returns false.
		if (pages.containsKey(page) && pages.get(page) < READ) {
			pages.put(page, READ);
			Journal.saveNeeded = true;
			return true;
		}
		return false;
	}

	private static final String DOCUMENTS = "documents";

	public static void store(Bundle bundle) {
		Bundle docs = new Bundle();
		for (Document doc : values()) {
			Bundle pagesBundle = new Bundle();
			for (String page : doc.pages.keySet()) {
				pagesBundle.put(page, doc.pages.get(page));
			}
			// Saved under the constant's name, so renaming a constant leaves its saved pages
			// unread.
			docs.put(doc.name(), pagesBundle);
		}
		bundle.put(DOCUMENTS, docs);
	}

	public static void restore(Bundle bundle) {
		// A bundle without the key leaves the current page states untouched.
		if (!bundle.contains(DOCUMENTS)) return;
		Bundle docs = bundle.getBundle(DOCUMENTS);
		for (Document doc : values()) {
			if (!docs.contains(doc.name())) continue;
			Bundle pagesBundle = docs.getBundle(doc.name());
			// Only page names already in the map are restored; names in the bundle that are not in
			// the map are ignored.
			for (String page : doc.pages.keySet()) {
				if (pagesBundle.contains(page)) {
					doc.pages.put(page, pagesBundle.getInt(page));
				}
			}
		}
	}
}
