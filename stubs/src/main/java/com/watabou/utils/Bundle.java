// Stand-in of the engine: a keyed save container kept as a JSON tree (libGDX JsonValue), written and read as text.
package com.watabou.utils;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Bundle {

	private static final String CLASS_NAME = "__className";

	private static final HashMap<String, String> aliases = new HashMap<>();
	private static Runnable aliasInitializer;
	private static boolean aliasesReady = false;

	private final JsonValue data;

	public Bundle() {
		this(new JsonValue(JsonValue.ValueType.object));
	}

	private Bundle(JsonValue data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return data.toJson(JsonWriter.OutputType.json);
	}

	public boolean isNull() {
		return data == null;
	}

	public boolean contains(String key) {
		JsonValue v = data.get(key);
		return v != null && !v.isNull();
	}

	public boolean remove(String key) {
		boolean had = data.has(key);
		data.remove(key);
		return had;
	}

	public ArrayList<String> getKeys() {
		ArrayList<String> keys = new ArrayList<>();
		for (JsonValue v = data.child; v != null; v = v.next) keys.add(v.name);
		return keys;
	}

	// ---- reading

	public boolean getBoolean(String key) {
		JsonValue v = data.get(key);
		return v != null && !v.isNull() && v.asBoolean();
	}

	public int getInt(String key) {
		JsonValue v = data.get(key);
		return v == null || v.isNull() ? 0 : v.asInt();
	}

	public long getLong(String key) {
		JsonValue v = data.get(key);
		return v == null || v.isNull() ? 0 : v.asLong();
	}

	public float getFloat(String key) {
		JsonValue v = data.get(key);
		return v == null || v.isNull() ? 0f : v.asFloat();
	}

	public String getString(String key) {
		JsonValue v = data.get(key);
		return v == null || v.isNull() ? "" : v.asString();
	}

	public Class<?> getClass(String key) {
		String name = getString(key);
		if (name.isEmpty()) return null;
		return Reflection.forName(resolveAlias(name));
	}

	public Bundle getBundle(String key) {
		JsonValue v = data.get(key);
		// A missing or null key gives an empty bundle whose isNull() is false; the engine's Bundle
		// wraps no data there, so isNull() returns true.
		return v == null || v.isNull() ? new Bundle() : new Bundle(v);
	}

	private Bundlable get() {
		if (data == null) return null;
		String clName = data.getString(CLASS_NAME, null);
		if (clName == null) return null;
		Class<?> cl = Reflection.forName(resolveAlias(clName));
		// a Bundlable held in a non-static inner class cannot be restored alone
		if (cl == null || !Bundlable.class.isAssignableFrom(cl)
				|| (cl.isMemberClass() && !Reflection.isStatic(cl))) {
			return null;
		}
		Bundlable object = (Bundlable) Reflection.newInstance(cl);
		if (object != null) object.restoreFromBundle(this);
		return object;
	}

	public Bundlable get(String key) {
		JsonValue v = data.get(key);
		return v == null || v.isNull() ? null : new Bundle(v).get();
	}

	public <E extends Enum<E>> E getEnum(String key, Class<E> enumClass) {
		try {
			return Enum.valueOf(enumClass, data.getString(key));
		} catch (Exception e) {
			return enumClass.getEnumConstants()[0];
		}
	}

	public int[] getIntArray(String key) {
		JsonValue v = data.get(key);
		return v == null || v.isNull() ? null : v.asIntArray();
	}

	public long[] getLongArray(String key) {
		JsonValue v = data.get(key);
		return v == null || v.isNull() ? null : v.asLongArray();
	}

	public float[] getFloatArray(String key) {
		JsonValue v = data.get(key);
		return v == null || v.isNull() ? null : v.asFloatArray();
	}

	public boolean[] getBooleanArray(String key) {
		JsonValue v = data.get(key);
		return v == null || v.isNull() ? null : v.asBooleanArray();
	}

	public String[] getStringArray(String key) {
		JsonValue v = data.get(key);
		return v == null || v.isNull() ? null : v.asStringArray();
	}

	public Class<?>[] getClassArray(String key) {
		String[] names = getStringArray(key);
		if (names == null) return null;
		Class<?>[] result = new Class<?>[names.length];
		for (int i = 0; i < names.length; i++) {
			result[i] = Reflection.forName(resolveAlias(names[i]));
		}
		return result;
	}

	public Collection<Bundlable> getCollection(String key) {
		ArrayList<Bundlable> list = new ArrayList<>();
		JsonValue v = data.get(key);
		if (v == null || v.isNull()) return list;
		for (JsonValue e = v.child; e != null; e = e.next) {
			Bundlable o = new Bundle(e).get();
			if (o != null) list.add(o);
		}
		return list;
	}

	// ---- writing

	private void set(String key, JsonValue value) {
		data.remove(key);
		if (value == null) {
			value = new JsonValue(JsonValue.ValueType.nullValue);
		}
		value.name = key;
		data.addChild(key, value);
	}

	public void put(String key, boolean value) {
		set(key, new JsonValue(value));
	}

	public void put(String key, int value) {
		set(key, new JsonValue(value));
	}

	public void put(String key, long value) {
		set(key, new JsonValue(value));
	}

	public void put(String key, float value) {
		set(key, new JsonValue(value));
	}

	public void put(String key, double value) {
		set(key, new JsonValue(value));
	}

	public void put(String key, String value) {
		set(key, value == null ? null : new JsonValue(value));
	}

	public void put(String key, Class<?> value) {
		set(key, value == null ? null : new JsonValue(value.getName()));
	}

	public void put(String key, Bundle bundle) {
		set(key, bundle == null ? null : bundle.data);
	}

	public void put(String key, Bundlable object) {
		set(key, object == null ? null : store(object));
	}

	public void put(String key, Enum<?> value) {
		set(key, value == null ? null : new JsonValue(value.name()));
	}

	public void put(String key, int[] array) {
		if (array == null) { set(key, null); return; }
		JsonValue a = new JsonValue(JsonValue.ValueType.array), last = null;
		for (int v : array) last = append(a, last, new JsonValue(v));
		set(key, a);
	}

	public void put(String key, long[] array) {
		if (array == null) { set(key, null); return; }
		JsonValue a = new JsonValue(JsonValue.ValueType.array), last = null;
		for (long v : array) last = append(a, last, new JsonValue(v));
		set(key, a);
	}

	public void put(String key, float[] array) {
		if (array == null) { set(key, null); return; }
		JsonValue a = new JsonValue(JsonValue.ValueType.array), last = null;
		for (float v : array) last = append(a, last, new JsonValue(v));
		set(key, a);
	}

	public void put(String key, boolean[] array) {
		if (array == null) { set(key, null); return; }
		JsonValue a = new JsonValue(JsonValue.ValueType.array), last = null;
		for (boolean v : array) last = append(a, last, new JsonValue(v));
		set(key, a);
	}

	public void put(String key, String[] array) {
		if (array == null) { set(key, null); return; }
		JsonValue a = new JsonValue(JsonValue.ValueType.array), last = null;
		for (String v : array) last = append(a, last, v == null ? new JsonValue(JsonValue.ValueType.nullValue) : new JsonValue(v));
		set(key, a);
	}

	public void put(String key, Class<?>[] array) {
		if (array == null) { set(key, null); return; }
		String[] names = new String[array.length];
		for (int i = 0; i < array.length; i++) names[i] = array[i].getName();
		put(key, names);
	}

	public void put(String key, Collection<? extends Bundlable> collection) {
		if (collection == null) { set(key, null); return; }
		JsonValue a = new JsonValue(JsonValue.ValueType.array), last = null;
		for (Bundlable o : collection) {
			if (o != null) last = append(a, last, store(o));
		}
		set(key, a);
	}

	// links value after last, the array's last child: addChild walks the whole list at each add
	private static JsonValue append(JsonValue array, JsonValue last, JsonValue value) {
		value.parent = array;
		value.prev = last;
		if (last == null) array.child = value;
		else last.next = value;
		array.size++;
		return value;
	}

	private static JsonValue store(Bundlable object) {
		Bundle b = new Bundle();
		b.put(CLASS_NAME, object.getClass().getName());
		object.storeInBundle(b);
		return b.data;
	}

	// ---- streams

	public static Bundle read(InputStream stream) throws IOException {
		BufferedInputStream in = new BufferedInputStream(stream, 2);
		in.mark(2);
		int b1 = in.read(), b2 = in.read();
		in.reset();
		InputStream source = (b1 == 0x1f && b2 == 0x8b) ? new GZIPInputStream(in) : in;
		Reader reader = new InputStreamReader(source, StandardCharsets.UTF_8);
		JsonValue root;
		try {
			root = new JsonReader().parse(reader);
		} catch (RuntimeException e) {
			throw new IOException(e);
		} finally {
			reader.close();
		}
		if (root == null || !root.isObject()) {
			throw new IOException("not a bundle");
		}
		return new Bundle(root);
	}

	public static boolean write(Bundle bundle, OutputStream stream) {
		return write(bundle, stream, true);
	}

	public static boolean write(Bundle bundle, OutputStream stream, boolean compressed) {
		try {
			OutputStream out = compressed ? new GZIPOutputStream(stream) : stream;
			Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
			writer.write(bundle.data.toJson(JsonWriter.OutputType.json));
			writer.close();
			return true;
		} catch (IOException e) {
			com.watabou.noosa.Game.reportException(e);
			return false;
		}
	}

	// ---- old class names on load

	public static void addAlias(Class<?> cl, String alias) {
		aliases.put(alias, cl.getName());
	}

	public static void setAliasInitializer(Runnable initializer) {
		aliasInitializer = initializer;
		aliasesReady = false;
	}

	public static String resolveAlias(String className) {
		if (!aliasesReady && aliasInitializer != null) {
			aliasesReady = true;
			aliasInitializer.run();
		}
		String alias = aliases.get(className);
		return alias != null ? alias : className;
	}
}
