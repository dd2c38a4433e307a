package com.obletra.shatteredpixeldungeon.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.obletra.shatteredpixeldungeon.messages.Languages;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Quad;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.RenderedText;
import com.watabou.noosa.ui.Component;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenderedTextBlock extends Component {
	
	public int nLines;
	
	/**
	 * Shared markers, compared by identity; they are never added as members and are skipped when
	 * batching.
	 */
	private static final RenderedText SPACE = new RenderedText();
	private static final RenderedText NEWLINE = new RenderedText();
	
	protected String text;
	protected String[] tokens = null;
	protected ArrayList<RenderedText> words = new ArrayList<>();
	protected boolean multiline = false;
	private int maxWidth = Integer.MAX_VALUE;
	protected int size;
	protected float zoom;
	/**
	 * 0xFFFFFFFF equals -1 as an int, so the default color leaves new words unlit, the same as
	 * after resetColor().
	 */
	private int color = 0xFFFFFFFF;
	public BitmapFont customFontOverride = null;
	public boolean noBorder = false;
	
	private int hightlightColor = Window.TITLE_COLOR;
	private boolean highlightingEnabled = true;

	public static final int TAG_GOOD = 0x44FF44;
	public static final int TAG_BAD  = 0xFF5544;
	public static final int TAG_WARN = 0xFF8800;
	public static final int TAG_NOTE = 0xFFFF44;

	// Matches color tags ("<g>", "<r>", "<y>", "<o>", "<t>" or "<#RRGGBB>"),
	// inline icon tags ("<i:key>") and the closing tag "</>".
	//
	// Words inside a color tag are hardlit with the tag color and keep it when
	// the whole block is recolored. An icon tag is replaced by the image the
	// icon providers return for its key, or by the key as plain text if no
	// provider resolves it.
	private static final Pattern COLOR_TAG = Pattern.compile("<(?:[gryot]|#[0-9A-Fa-f]{6}|i:[^<>/]+)>|</>");

	// Resolve inline icon keys to images; the local provider is asked first.
	public static Function<String, Image> iconProvider = null;
	public Function<String, Image> localIconProvider = null;

	// prefix that marks a token as a tag rather than literal text
	private static final char TAG_MARK = '\0';

	// words that carry a tag color and must not be recolored
	private final IdentityHashMap<RenderedText, Boolean> tagged = new IdentityHashMap<>();
	private boolean hasIcons = false;

	public static int tagColor(String code) {
		switch (code) {
			case "g": return TAG_GOOD;
			case "r": return TAG_BAD;
			case "o": return TAG_WARN;
			case "y": return TAG_NOTE;
			case "t": return Window.TITLE_COLOR;
			// Any other code is read as "#RRGGBB" without the '#', e.g. "#44FF44" gives 0x44FF44;
			// a code not in that form throws NumberFormatException.
			default:  return Integer.parseInt(code.substring(1), 16); // "#RRGGBB"
		}
	}

	/**
	 * Removes all tags from the text. Icon tags are replaced by their key.
	 */
	public static String stripTags(String text) {
		if (text == null) return null;
		java.util.regex.Matcher m = COLOR_TAG.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String tag = m.group();
			// "<i:key>" -> key, any other tag -> dropped
			m.appendReplacement(sb, tag.startsWith("<i:") ? java.util.regex.Matcher.quoteReplacement(tag.substring(3, tag.length() - 1)) : "");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// Split text keeping each tag as a single token (with a marker prefix
	// distinguishing it from literal text), even when adjacent to words
	// without spaces.
	private String[] splitTagged(String text) {
		ArrayList<String> out = new ArrayList<>();
		java.util.regex.Matcher m = COLOR_TAG.matcher(text);
		int last = 0;
		while (m.find()) {
			addSplit(out, text.substring(last, m.start()));
			String tag = m.group();
			// tags are stored without their brackets, "</>" becomes '/'
			boolean icon = tag.startsWith("<i:");
			out.add(TAG_MARK + (icon ? tag.substring(1, tag.length() - 1)
					: (tag.equals("</>") ? "/" : tag.substring(1, tag.length() - 1))));
			last = m.end();
		}
		addSplit(out, text.substring(last));
		return out.toArray(new String[0]);
	}

	private void addSplit(ArrayList<String> out, String seg) {
		if (seg.isEmpty()) return;
		for (String t : Game.platform.splitforTextBlock(seg, multiline)) {
			if (!t.isEmpty()) out.add(t);
		}
	}
	
	private int alignment = LEFT_ALIGN;

	public RenderedTextBlock( int size ) {
		this.size = size;
	}
	
	public RenderedTextBlock( String text, int size ) {
		this.size = size;
		text( text );
	}
	
	public void text( String text ) {
		this.text = text;
		
		if (text == null || text.equals("")){
			this.tokens = null;
			clear();
			words.clear();
			width = 0;
			height = 0;
			nLines = 0;
			batchDirty = true;
		} else {
			if (COLOR_TAG.matcher(text).find()){
				this.tokens = splitTagged(text);
			} else {
				tokens = Game.platform.splitforTextBlock(text, multiline);
			}
			build();
		}
		
	}

	// Accepts variable number of strings, useful for passed around multiple chunks of a text
	public void tokens(String... words) {
		StringBuilder fullText = new StringBuilder();
		for (String word : words) {
			fullText.append(word);
		}
		this.text = fullText.toString();
		// These tokens are used as given, so tag text in them is not parsed and renders literally.
		this.tokens = words;
		build();
	}

	public void text( String text, int maxWidth ) {
		// multiline must be set before text(), because tokenizing depends on it.
		this.maxWidth = maxWidth;
		multiline = true;
		text( text );
	}
	
	public String text() {
		return text;
	}

	public void maxWidth(int maxWidth){
		if (this.maxWidth != maxWidth){
			this.maxWidth = maxWidth;
			multiline = true;
			text( text );
		}
	}
	
	public int maxWidth(){
		return maxWidth;
	}
	
	protected synchronized void build() {
		if (tokens == null) return;
		if (members ==null) members = new ArrayList<>();
		
		clear();
		
		// The list is replaced, not cleared, so a list returned by getWords keeps its old
		// contents.
		words = new ArrayList<>();
		tagged.clear();
		hasIcons = false;
		batchDirty = true;

		boolean highlighting = false;
		int tagCol = -1;
		// The finally block resets the flag even if createWord or an icon provider throws.
		buildingInternally = true;
		try {
		for (int ti = 0; ti < tokens.length; ti++) {
			String str = tokens[ti];

			// inline-icon tokens
			if (str.length() > 0 && str.charAt(0) == TAG_MARK && str.startsWith("i:", 1)) {
				// The token is TAG_MARK + "i:key", so substring(3) yields just the key.
				String key = str.substring(3);
				Image img = localIconProvider != null ? localIconProvider.apply(key) : null;
				if (img == null && iconProvider != null) img = iconProvider.apply(key);
				RenderedText word = img != null ? new InlineIcon(img) : createWord(key, highlighting);
				if (img == null && tagCol != -1) { word.hardlight(tagCol); tagged.put(word, true); }
				if (img != null) hasIcons = true;
				words.add(word);
				add(word);
				if (height < word.height()) height = word.height();
				continue;
			}
			// color-tag markers
			if (str.length() > 0 && str.charAt(0) == TAG_MARK) {
				String code = str.substring(1);
				// Color tags do not nest: a new tag replaces the current color and "</>" returns
				// to untagged (-1). A parsed RGB value is at most 0xFFFFFF, so it never equals -1.
				tagCol = code.equals("/") ? -1 : tagColor(code);
				continue;
			}

			// An underscore toggles highlighting, except between tokens "EI" and "V" (case
			// ignored), where it is drawn as a literal word.
			if (str.equals("_") && highlightingEnabled && !(ti > 0 && ti + 1 < tokens.length
					&& tokens[ti - 1].equalsIgnoreCase("EI") && tokens[ti + 1].equalsIgnoreCase("V"))) {
				highlighting = !highlighting;
			} else if (str.equals("\n")) {
				words.add(NEWLINE);
			} else if (str.equals(" ")) {
				words.add(SPACE);
			} else {
				RenderedText word = createWord(str, highlighting);
				if (word != null && tagCol != -1) { word.hardlight(tagCol); tagged.put(word, true); }
				if (word != null) {
					words.add(word);
					add(word);
					if (height < word.height()) height = word.height();
				}
			}
		}
		} finally { buildingInternally = false; }

		layout();
	}

	protected RenderedText createWord(String str, boolean highlighting) {
		RenderedText word;
		word = new RenderedText();
		word.customFontOverride = this.customFontOverride;
		word.noBorder = this.noBorder;
		word.size(size);
		word.text(str);
		if (highlighting){
			word.hardlight(hightlightColor);
		} else {
			if (color != -1){
				word.hardlight(color);
			}
		}
		word.scale.set(zoom);
		return word;
	}
	
	public synchronized void zoom( float zoom ) {
		this.zoom = zoom;
		for (RenderedText word : words) {
			// Inline icons keep their own scale.
			if (word != null && !(word instanceof InlineIcon)) word.scale.set(zoom);
		}
		layout();
	}
	
	public synchronized void hardlight( int color ) {
		this.color = color;
		for (RenderedText word : words) {
			// Words inside a color tag keep their tag color.
			if (word != null && !tagged.containsKey(word)) word.hardlight(color);
		}
		batchDirty = true;
	}
	
	public synchronized void resetColor(){
		color = -1;
		for (RenderedText word : words) {
			if (word != null && !tagged.containsKey(word)) word.resetColor();
		}
		batchDirty = true;
	}
	
	public synchronized void alpha( float value ) {
		for (RenderedText word : words) {
			if (word != null) word.alpha( value );
		}
		batchDirty = true;
	}
	
	public synchronized ArrayList<RenderedText> getWords(){
		// wordsExposed is never cleared, so one call disables batching for the rest of the block's
		// life.
		wordsExposed = true;
		// Exposed words can be mutated by callers, so this block must stop
		// using its cached batch from now on.
		disposeBatch();
		return words;
	}
	
	public synchronized void setHightlighting( boolean enabled ){
		setHightlighting(enabled, Window.TITLE_COLOR);
	}
	
	public synchronized void setHightlighting( boolean enabled, int color ){
		if (enabled != highlightingEnabled || color != hightlightColor){
			hightlightColor = color;
			highlightingEnabled = enabled;
			
			//rebuild the text so that new highlighting is applied
			build();
		}
	}
	
	public synchronized void invert() {
		if (words != null) {
			for (RenderedText word : words) {
				if (word != null) {
					word.ra = 0.77f;
					word.ga = 0.73f;
					word.ba = 0.62f;
					
					word.rm = -0.77f;
					word.gm = -0.73f;
					word.bm = -0.62f;
					
				}
			}
			batchDirty = true;
		}
	}

	public static final int LEFT_ALIGN = 1;
	public static final int CENTER_ALIGN = 2;
	public static final int RIGHT_ALIGN = 3;
	
	public synchronized void align( int align ) {
		alignment = align;
		layout();
	}
	
	@Override
	protected synchronized void layout() {
		super.layout();

		batchDirty = true;
		
		float x = this.x;
		float y = this.y;
		float height = 0;
		nLines = 1;
		
		ArrayList<ArrayList<RenderedText>> lines = new ArrayList<>();
		ArrayList<RenderedText> curLine = new ArrayList<>();
		lines.add(curLine);
		width = 0;
		
		// Pieces of one word without a space between them overlap by 0.667 when bordered; a space
		// advances 1.667, or 2 without a border.
		float charSpacing = noBorder ? 0 : -0.667f;
		for (int i = 0; i < words.size(); i++) {
			
			RenderedText word = words.get(i);
			
			if (word == SPACE) {
				
				x += noBorder ? 2 : 1.667f;

			} else if (word == NEWLINE) {
				
				// height is not reset per line, so the line pitch is the tallest word seen so far
				// plus 2.
				y += height + 2;
				x = this.x;
				nLines++;
				
				curLine = new ArrayList<>();
				lines.add(curLine);
				
			} else {
				
				if (word.height() > height) {
					height = word.height();
				}
				
				//do not add a newline if no characters have been placed yet
				float fullWidth = word.width();
				// The widths of following pieces up to the next space or newline are summed, so a
				// word split around tags wraps as one unit; Chinese and Japanese skip this and may
				// break between any pieces.
				for (int j = i + 1; Messages.lang() != Languages.CHINESE && Messages.lang() != Languages.JAPANESE &&
						j < words.size() && words.get(j) != SPACE && words.get(j) != NEWLINE; j++){
					fullWidth += words.get(j).width() + charSpacing;
				}
				// 0.001 absorbs float error; a word wider than maxWidth at the start of a line
				// stays and overflows rather than leaving an empty line.
				if (x - this.x + fullWidth - 0.001f > maxWidth && !curLine.isEmpty()) {
					
					y += height + 2;
					x = this.x;
					
					nLines++;
					curLine = new ArrayList<>();
					lines.add(curLine);
				}
				
				word.x = x;
				word.y = y;
				PixelScene.align(word);
				x += word.width();

				curLine.add(word);
				
				if (x - this.x > width) {
					width = x - this.x;
				}
				x += charSpacing;

			}
		}
		this.height = y - this.y + height;

		// Bring words of different heights on each line to a common vertical
		// center. Only applied when the block contains icons; text-only blocks
		// keep every word bottom-flush.
		if (hasIcons) {
			for (ArrayList<RenderedText> line : lines){
				float lh = 0;
				for (RenderedText w : line) lh = Math.max(lh, w.height());
				for (RenderedText w : line) {
					// With a line height of 10, a word 6 high moves down 2.
					w.y += (lh - w.height()) / 2f;
					PixelScene.align(w);
				}
			}
		}

		if (alignment != LEFT_ALIGN){

			for (ArrayList<RenderedText> line : lines) {
				if (line.size() == 0) continue;

				// Line width runs from the block's left edge to the last word's right edge; in a
				// 100 wide block, a 60 wide line shifts by 20 when centered and by 40 when right
				// aligned.
				float lineWidth = (line.get(line.size()-1).width() + line.get(line.size()-1).x - this.x);

				if (alignment == CENTER_ALIGN) {
					for (RenderedText text : line) {
						text.x += (width() - lineWidth)/2f;
						PixelScene.align(text);
					}
				} else if (alignment == RIGHT_ALIGN){
					for (RenderedText text : line) {
						text.x += (width() - lineWidth);
						PixelScene.align(text);
					}
				}
			}
		}

	}

	@Override
	public synchronized Gizmo add(Gizmo g) {
		// Words added by build() keep batching on; any other add switches the block to per-word
		// drawing, and this flag is never cleared.
		if (!buildingInternally) { externalMembersAdded = true; disposeBatch(); }
		return super.add(g);
	}

	@Override
	public synchronized Gizmo addToFront(Gizmo g) {
		if (!buildingInternally) { externalMembersAdded = true; disposeBatch(); }
		return super.addToFront(g);
	}

	@Override
	public synchronized Gizmo addToBack(Gizmo g) {
		if (!buildingInternally) { externalMembersAdded = true; disposeBatch(); }
		return super.addToBack(g);
	}

	@Override
	public synchronized void clear() {
		// clear() drops the steps but keeps the vertex buffer for reuse.
		batchSteps.clear();
		batchTotalQuads = 0;
		batchDirty = true;
		super.clear();
	}

	@Override
	public synchronized void destroy() {
		disposeBatch();
		super.destroy();
	}

	// --- batched draw --------------------------------------------------
	// Instead of drawing every word separately, the glyph quads of all words
	// are collected into one vertex buffer. Consecutive glyphs that use the
	// same texture with the same lighting collapse into a single drawQuadSet
	// call.
	//
	// The batch stores transformed vertices plus one texture/lighting pair per
	// step, so it must be rebuilt whenever a word's position, visibility or
	// color changes, and whenever textures were reloaded (tracked through
	// TextureCache.reloadCounter). layout(), alpha(), hardlight(),
	// resetColor(), invert(), build() and clear() mark the batch dirty, and
	// externally added gizmos dispose the batch outright. draw() rebuilds it
	// lazily when it is dirty or textures were reloaded.
	// Subclasses keep the default per-word path, and so do blocks whose words
	// were exposed or that got external members, since callers may mutate
	// those without going through this class.

	private static final class BatchStep {
		Texture texture;
		/**
		 * Offset and count are in quads within the vertex buffer.
		 */
		int quadOffset;
		int quadCount;
		float rm, gm, bm, am, ra, ga, ba, aa;
		InlineIcon icon; // non-null: draw this icon instead of a glyph quad set

		boolean sameStyle(Texture tex, RenderedText w) {
			return icon == null && texture == tex
					&& rm == w.rm && gm == w.gm && bm == w.bm && am == w.am
					&& ra == w.ra && ga == w.ga && ba == w.ba && aa == w.aa;
		}
	}

	private final ArrayList<BatchStep> batchSteps = new ArrayList<>();
	private float[] batchScratch = null;          // grow-only vertex scratch
	private FloatBuffer batchFloatBuf = null;     // grow-only FloatBuffer created for updateVertices
	private Vertexbuffer batchVbo = null;
	private int batchTotalQuads = 0;
	private int batchReloadCounter = -1;
	private boolean batchDirty = true;
	private boolean wordsExposed = false;         // callers hold the mutable word list
	private boolean externalMembersAdded = false; // gizmos added beyond the words
	private boolean buildingInternally = false;   // build() is adding its own words

	// Each glyph sprite has 4 vertices of 5 floats (x, y, color, u, v); the
	// batch keeps 4 floats per vertex (x, y, u, v) with the transform applied.
	private final RenderedText.GlyphCollector glyphCollector = (texture, verts, off, len, word, m) -> {
		// A glyph sprite is 5*4 = 20 floats, so len 60 gives qc = 3 quads; null textures and runs
		// shorter than one quad add nothing, and any trailing partial quad is ignored.
		if (texture == null || len < 5*4) return;
		int qc = len / (5*4);
		ensureScratchQuads(batchTotalQuads + qc);

		// Only the 2D affine part of the column-major matrix is applied (x' = x*m0 + y*m4 + m12,
		// y' = x*m1 + y*m5 + m13), so draw() can use an identity model matrix.
		float m0 = m[0], m4 = m[4], m12 = m[12];
		float m1 = m[1], m5 = m[5], m13 = m[13];
		float[] dst = batchScratch;
		int o = batchTotalQuads * 4 * 4;
		int end = off + qc * (5*4);
		for (int i = off; i < end; i += 5*4) {
			float xa = verts[i],    ya = verts[i+1];
			float xb = verts[i+5],  yb = verts[i+6];
			float xc = verts[i+10], yc = verts[i+11];
			float xd = verts[i+15], yd = verts[i+16];

			dst[o++] = xa * m0 + ya * m4 + m12;
			dst[o++] = xa * m1 + ya * m5 + m13;
			// Each source vertex keeps u, v at offsets 3 and 4; its packed color at offset 2 is
			// dropped because lighting is stored once per step.
			dst[o++] = verts[i+3];
			dst[o++] = verts[i+4];

			dst[o++] = xb * m0 + yb * m4 + m12;
			dst[o++] = xb * m1 + yb * m5 + m13;
			dst[o++] = verts[i+8];
			dst[o++] = verts[i+9];

			dst[o++] = xc * m0 + yc * m4 + m12;
			dst[o++] = xc * m1 + yc * m5 + m13;
			dst[o++] = verts[i+13];
			dst[o++] = verts[i+14];

			dst[o++] = xd * m0 + yd * m4 + m12;
			dst[o++] = xd * m1 + yd * m5 + m13;
			dst[o++] = verts[i+18];
			dst[o++] = verts[i+19];
		}

		BatchStep last = batchSteps.isEmpty() ? null : batchSteps.get(batchSteps.size()-1);
		// Merging needs contiguous quads with the same texture and lighting; an icon step never
		// matches, so glyphs after an icon start a new step.
		if (last != null && last.sameStyle(texture, word)) {
			last.quadCount += qc;
		} else {
			BatchStep step = new BatchStep();
			step.texture = texture;
			step.quadOffset = batchTotalQuads;
			step.quadCount = qc;
			step.rm = word.rm; step.gm = word.gm; step.bm = word.bm; step.am = word.am;
			step.ra = word.ra; step.ga = word.ga; step.ba = word.ba; step.aa = word.aa;
			batchSteps.add(step);
		}
		batchTotalQuads += qc;
	};

	private static final float[] IDENTITY_MATRIX = new float[16];
	static {
		Matrix.setIdentity(IDENTITY_MATRIX);
	}

	private void rebuildBatch() {
		batchSteps.clear();
		batchTotalQuads = 0;

		int n = words.size();
		for (int i = 0; i < n; i++) {
			RenderedText w = words.get(i);
			if (w == null || w == SPACE || w == NEWLINE) continue;
			if (!w.exists || !w.visible) continue;
			if (w instanceof InlineIcon) {
				// An icon is its own step, so it is drawn at its word
				// position between the glyph steps.
				BatchStep iconStep = new BatchStep();
				iconStep.icon = (InlineIcon) w;
				batchSteps.add(iconStep);
			} else {
				w.collectBatchQuads(glyphCollector);
			}
		}

		if (batchTotalQuads > 0) {
			int needed = batchTotalQuads * 4 * 4;
			if (batchFloatBuf == null || batchFloatBuf.capacity() < needed) {
				batchFloatBuf = Quad.createSet(Math.max(batchTotalQuads, 16));
			}
			batchFloatBuf.clear();
			batchFloatBuf.put(batchScratch, 0, needed);
			batchFloatBuf.position(0);
			// The limit restricts the upload to the floats filled in this rebuild; the buffer
			// itself is reused until it is too small.
			batchFloatBuf.limit(needed);

			if (batchVbo == null) {
				batchVbo = new Vertexbuffer(batchFloatBuf);
			} else {
				batchVbo.updateVertices(batchFloatBuf);
			}
		}

		// Storing the counter makes draw() rebuild once textures are reloaded, even if nothing
		// else changed.
		batchReloadCounter = TextureCache.reloadCounter;
		batchDirty = false;
	}

	private void ensureScratchQuads(int quadCapacity) {
		int neededFloats = quadCapacity * 4 * 4;
		if (batchScratch == null) {
			// The first allocation holds at least 16 quads, or one per word.
			int initialQuads = Math.max(quadCapacity, Math.max(16, words.size()));
			batchScratch = new float[initialQuads * 4 * 4];
		} else if (batchScratch.length < neededFloats) {
			// length / 16 is the current quad capacity, so 64 quads grow to 128 unless more are
			// needed; only the filled quads are copied, since the collector appends after them.
			int nextQuads = Math.max(quadCapacity, (batchScratch.length / 16) * 2);
			float[] grown = new float[nextQuads * 4 * 4];
			System.arraycopy(batchScratch, 0, grown, 0, batchTotalQuads * 4 * 4);
			batchScratch = grown;
		}
	}

	private void disposeBatch() {
		batchSteps.clear();
		batchTotalQuads = 0;
		batchDirty = true;
		// The field is cleared first, so the next rebuild creates a new buffer while the old one
		// is deleted, possibly later on the render thread.
		Vertexbuffer vbo = batchVbo;
		batchVbo = null;
		if (vbo != null) {
			// Without a GL context the buffer is only dropped, not deleted.
			if (Gdx.app == null || Gdx.gl == null) return;
			if (Game.isRenderThread()) {
				vbo.delete();
			} else {
				Game.runOnRenderThread(vbo::delete);
			}
		}
	}

	private boolean canUseBatch() {
		// subclasses may override drawing, so only this exact class batches
		return getClass() == RenderedTextBlock.class
				&& !wordsExposed
				&& !externalMembersAdded
				&& Gdx.app != null
				&& Gdx.gl != null;
	}

	@Override
	public synchronized void draw() {
		if (!canUseBatch()) {
			super.draw();
			return;
		}

		Camera cam = camera();
		if (cam == null || !this.visible) return;

		// Skip blocks whose bounding box lies entirely outside the camera view.
		if (!hasIcons && width > 0 && height > 0 && (x - 4 > cam.scroll.x + cam.width
				|| x + width + 4 < cam.scroll.x
				|| y - 4 > cam.scroll.y + cam.height
				|| y + height + 4 < cam.scroll.y)) return;

		if (batchDirty || batchReloadCounter != TextureCache.reloadCounter) {
			rebuildBatch();
		}

		if (batchSteps.isEmpty()) return;

		NoosaScript script = null;
		int n = batchSteps.size();
		for (int i = 0; i < n; i++) {
			BatchStep step = batchSteps.get(i);
			if (step.icon != null) {
				step.icon.draw();
				// The icon may leave other script state, so the next glyph step fetches the script
				// again and resets camera and model matrix.
				script = null; // the icon set up its own script state
				continue;
			}
			// batchVbo stays null when no glyph quads were collected, which can happen while icon
			// steps still exist.
			if (step.quadCount <= 0 || batchVbo == null || step.texture == null) continue;

			if (script == null) {
				script = NoosaScript.get();
				script.camera(cam);
				// Vertices are already transformed per word, so the model matrix must stay
				// identity.
				script.uModel.valueM4(IDENTITY_MATRIX);
			}
			com.watabou.glwrap.Texture.bindId(step.texture.getTextureObjectHandle());
			script.lighting(step.rm, step.gm, step.bm, step.am,
					step.ra, step.ga, step.ba, step.aa);
			script.drawQuadSet(batchVbo, step.quadCount, step.quadOffset);
		}
	}
}
