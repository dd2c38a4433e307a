/*
 * Loads and saves the journal file shared across runs, calling Catalog, Bestiary and Document in
 * the same order in both directions. loadGlobal does its work only once and is called on demand by
 * Catalog's accessors; saveGlobal writes only when a change has set saveNeeded.
 */
package com.obletra.shatteredpixeldungeon.journal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.watabou.utils.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The global journal file: catalog, bestiary and documents, shared by every run.
 */
public class Journal {

	public static final String JOURNAL_FILE = "journal.dat";

	private static boolean loaded = false;

	static boolean saveNeeded = false;

	public static void loadGlobal() {
		if (loaded) {
			return;
		}

		Bundle bundle = null;
		FileHandle file = Gdx.files.local(JOURNAL_FILE);
		if (file.exists()) {
			try (InputStream in = file.read()) {
				bundle = Bundle.read(in);
			} catch (IOException e) {
				// An unreadable file is treated like a missing one, and every section restores
				// from an empty bundle.
				bundle = null;
			}
		}
		if (bundle == null) bundle = new Bundle();

		Catalog.restore(bundle);
		Bestiary.restore(bundle);
		Document.restore(bundle);

		loaded = true;
		// Loading resets the flag, discarding any change marked before the first load.
		saveNeeded = false;
	}

	public static void saveGlobal() {
		if (!saveNeeded) {
			return;
		}

		Bundle bundle = new Bundle();
		Catalog.store(bundle);
		Bestiary.store(bundle);
		Document.store(bundle);

		try (OutputStream out = Gdx.files.local(JOURNAL_FILE).write(false)) {
			Bundle.write(bundle, out);
			// The flag is cleared only after a successful write, so a failed save is attempted
			// again on the next call.
			saveNeeded = false;
		} catch (IOException e) {
			ObleTraDungeon.reportException(e);
		}
	}
}
