package com.obletra.shatteredpixeldungeon;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The remains a fallen hero leaves behind: one of its equipped items, found by a later run on
 * the floor where the hero died.
 */
public class Bones {

	private static final String BONES_FILE = "bones.dat";

	private static final String LEVEL = "level";
	private static final String BRANCH = "branch";
	private static final String ITEM = "item";

	private static File file() {
		return Gdx.files != null ? Gdx.files.local( BONES_FILE ).file() : new File( BONES_FILE );
	}

	/** Called when the hero dies: keeps one equipped item for a later run. */
	public static void leave() {
		if (Dungeon.hero == null) return;

		ArrayList<Item> items = new ArrayList<>();
		if (Dungeon.hero.belongings.weapon != null) items.add( Dungeon.hero.belongings.weapon );
		if (Dungeon.hero.belongings.armor != null) items.add( Dungeon.hero.belongings.armor );
		if (Dungeon.hero.belongings.artifact != null) items.add( Dungeon.hero.belongings.artifact );
		if (Dungeon.hero.belongings.ring != null) items.add( Dungeon.hero.belongings.ring );
		if (Dungeon.hero.belongings.misc != null) items.add( Dungeon.hero.belongings.misc );
		if (items.isEmpty()) return;

		Bundle bundle = new Bundle();
		bundle.put( LEVEL, Dungeon.depth );
		bundle.put( BRANCH, Dungeon.branch );
		bundle.put( ITEM, Random.element( items ) );

		try (OutputStream out = new FileOutputStream( file() )) {
			Bundle.write( bundle, out );
		} catch (IOException e) {
			ObleTraDungeon.reportException( e );
		}
	}

	/** The remains left on this floor, taken once; null when there are none here. */
	public static ArrayList<Item> get() {
		File f = file();
		if (!f.exists()) return null;

		Bundle bundle;
		try (InputStream in = new FileInputStream( f )) {
			bundle = Bundle.read( in );
		} catch (IOException e) {
			return null;
		}
		if (bundle.getInt( LEVEL ) != Dungeon.depth || bundle.getInt( BRANCH ) != Dungeon.branch) {
			return null;
		}
		f.delete();

		ArrayList<Item> result = new ArrayList<>();
		Bundlable item = bundle.get( ITEM );
		if (item instanceof Item) {
			result.add( (Item) item );
		}
		return result.isEmpty() ? null : result;
	}
}
