// Stand-in of the engine: a shader program, one shared instance per script class.
package com.watabou.glscripts;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.watabou.glwrap.Attribute;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.Game;

import java.util.HashMap;

public class Script {

	public static final String SHADER_VERTEX_AND_FRAGMENT_SEPARATOR = "//\n";

	private static final HashMap<Class<? extends Script>, Script> all = new HashMap<>();

	private static Script curScript = null;
	private static Class<? extends Script> curScriptClass = null;

	private int handle;

	protected Script() {
		handle = Gdx.gl.glCreateProgram();
	}

	public int handle() {
		return handle;
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T extends Script> T use(Class<T> c) {

		if (c != curScriptClass) {

			Script script = all.get(c);
			if (script == null) {
				try {
					script = c.getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					Game.reportException(e);
					return null;
				}
				all.put(c, script);
			}

			curScript = script;
			curScriptClass = c;
			curScript.use();
		}

		return (T) curScript;
	}

	public static synchronized void unuse() {
		curScript = null;
		curScriptClass = null;
	}

	public static synchronized void reset() {
		for (Script script : all.values()) {
			script.delete();
		}
		all.clear();

		curScript = null;
		curScriptClass = null;
	}

	public void use() {
		Gdx.gl.glUseProgram(handle);
	}

	public void delete() {
		Gdx.gl.glDeleteProgram(handle);
	}

	public void attach(int shader) {
		Gdx.gl.glAttachShader(handle, shader);
	}

	/**
	 * This stub never reads the link status, so a failed link goes unnoticed. The engine's
	 * Program.link reads GL_LINK_STATUS and throws an Error carrying the info log.
	 */
	public void link() {
		Gdx.gl.glLinkProgram(handle);
	}

	public Attribute attribute(String name) {
		return new Attribute(Gdx.gl.glGetAttribLocation(handle, name));
	}

	public Uniform uniform(String name) {
		return new Uniform(Gdx.gl.glGetUniformLocation(handle, name));
	}

	// the source holds the vertex shader, the separator line, then the fragment shader
	public void compile(String src) {

		String[] srcShaders = src.split(SHADER_VERTEX_AND_FRAGMENT_SEPARATOR);

		attach(compileShader(GL20.GL_VERTEX_SHADER, srcShaders[0]));
		attach(compileShader(GL20.GL_FRAGMENT_SHADER, srcShaders.length > 1 ? srcShaders[1] : ""));
		link();
	}

	private static int compileShader(int type, String src) {
		int handle = Gdx.gl.glCreateShader(type);
		Gdx.gl.glShaderSource(handle, src);
		Gdx.gl.glCompileShader(handle);
		return handle;
	}
}
