/*
 * Builds an animated title for a window: the item or heap name is split into one token per
 * character, and each character is recoloured every frame by two sweeping cyan and gold
 * highlights. Behind the text sit a drifting constellation graph and a rising star-particle
 * emitter, both centred on the text. layout() is where the text's centre and width reach the
 * emitter and the graph, and the emitter's factory also reads the public currentTextWidth field to
 * spread its particles. The nested Medal3DStar draws an eight-triangle star and is reused by the
 * graph, by a short burst added to the game scene and by a trail that follows a missile sprite.
 * All three draw glowing lines from pools of thin rotated ColorBlocks in halo, aura and core
 * layers, and they hide surplus blocks instead of removing them.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.ui.HealthBar;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.RenderedText;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Replaces the parent's flat label with a per-character gradient label, so color() and label() are
 * overridden to keep flat colours from overwriting that gradient.
 */
public class GeminiTitle extends IconTitle {

	private Emitter starEmitter;
	private ConstellationGraph constellationGraph;
	/**
	 * Set from the label's width on every layout() and read by GeminiStarParticle.FACTORY when
	 * this title is the emitter's parent; the value 30 applies only until the first layout.
	 */
	public float currentTextWidth = 30f; // Default fallback width

	public GeminiTitle( Item item ) {
		init(Messages.titleCase(item.name()), item);
	}
	
	/**
	 * Uses the top item's name when the heap has one, otherwise the heap's own title.
	 */
	public GeminiTitle( Heap heap ) {
		init(Messages.titleCase(heap.peek() != null ? heap.peek().name() : heap.title()), heap);
	}

	/**
	 * The icon is installed and the label tokenised before layout() runs, so the first layout
	 * already measures the per-character label.
	 */
	private void init(String title, Object viewable) {
		ItemSprite icon = new ItemSprite();
		icon(icon);
		setupTokens(title);
		if (viewable instanceof Item) {
			icon.view((Item) viewable);
		} else if (viewable instanceof Heap) {
			icon.view((Heap) viewable);
		}
		layout();
	}

	/**
	 * Turns each character into its own token, so "Axe" becomes {"A","x","e"} and update() can
	 * tint each character separately; a null or empty title leaves the label's previous tokens as
	 * they were.
	 */
	private void setupTokens(String title) {
		if (title != null && !title.isEmpty()) {
			String[] tokens = new String[title.length()];
			for (int i = 0; i < title.length(); i++) {
				tokens[i] = String.valueOf(title.charAt(i));
			}
			tfLabel.tokens(tokens);
		}
	}

	/**
	 * Children are added in draw order: icon, then constellation graph, then particles, then label
	 * and health bar, so the graph and stars appear under the text.
	 */
	@Override
	protected void createChildren() {
		add( imIcon = new Image() );

		// Add the Constellation Graph (Plexus Physics drawn below text)
		add(constellationGraph = new ConstellationGraph());

		add(starEmitter = new Emitter());
		starEmitter.pos(0, 0);
		starEmitter.fillTarget = false;
		// Emits one particle every 0.08 seconds, about 12.5 per second; the emitter sits at (0,0)
		// until layout() moves it to the text centre.
		starEmitter.pour(GeminiStarParticle.FACTORY, 0.08f);

		// Highlighting is turned off before the label is added, because highlight markers would
		// override the colours that update() applies to each character.
		tfLabel = new GeminiTextBlock(9);
		tfLabel.hardlight(Window.TITLE_COLOR);
		// Disable automatic highlighting markers so they don't destruct token coloring
		tfLabel.setHightlighting(false);
		add( tfLabel );

		add(health = new HealthBar());
	}

	/**
	 * After the parent has placed the label, its centre is computed, e.g. left 10, width 40, top
	 * 2, height 8 gives (30, 6), and both the emitter and the graph are centred on that point.
	 */
	@Override
	protected void layout() {
		super.layout();

		if (tfLabel != null) {
			currentTextWidth = tfLabel.width();
			float cx = tfLabel.left() + currentTextWidth / 2f;
			float cy = tfLabel.top() + tfLabel.height() / 2f;
			if (starEmitter != null) {
				starEmitter.pos(cx, cy);
			}
			if (constellationGraph != null) {
				// The graph re-randomises its nodes only when the width changes by more than 1, so
				// repeated layouts with the same text keep the same constellation.
				constellationGraph.updateBounds(cx, cy, currentTextWidth);
			}
		}
	}

	/**
	 * Recolours every character each frame; the colour depends only on wall-clock time and the
	 * character's position, not on any stored state.
	 */
	@Override
	public void update() {
		super.update();

		ArrayList<RenderedText> words = tfLabel.getWords();
		int size = words.size();
		// Time comes from the system clock at 1.8 units per second, separate from Game.elapsed;
		// posA and posB run through 0..1 a quarter period apart (sine versus cosine).
		if (size > 0) {
			// Faster Temporal offset for shimmering sweeps
			float time = (System.currentTimeMillis() % 1000000) * 0.0018f;
			
			// Sweeping x-positions for the cyan and gold highlights
			float posA = (float)(Math.sin(time * 1.6f) + 1.0f) / 2.0f;
			// For example, when time*1.6 is 0, posA is 0.5 (cyan highlight mid-text) and posB is
			// 1.0 (gold highlight at the last character).
			float posB = (float)(Math.cos(time * 1.6f) + 1.0f) / 2.0f;
			
			for (int i = 0; i < size; i++) {
				RenderedText word = words.get(i);
				// ratio places the character on 0..1 (index 0 of 5 gives 0, index 4 gives 1; a
				// single character gives 0.5), and each weight falls off as exp(-6·d²) with
				// distance d from that sweep position.
				if (word != null) {
					// Relative position of letter (0.0 to 1.0)
					float ratio = size > 1 ? (float)i / (size - 1) : 0.5f;
					
					// Calculate distance-based weights using a Gaussian curve
					float wA = (float)Math.exp(-Math.abs(ratio - posA) * Math.abs(ratio - posA) * 6.0f);
					// Example: ratio 0.5 with posA 0.5 gives wA = 1; with posB 1.0, d = 0.5 gives
					// wB = exp(-1.5) ≈ 0.223.
					float wB = (float)Math.exp(-Math.abs(ratio - posB) * Math.abs(ratio - posB) * 6.0f);
					
					// Normalises the two weights so they sum to almost 1, with 0.001 avoiding
					// division by zero; continuing the example, normA ≈ 0.817 and normB ≈ 0.182.
					float normA = wA / (wA + wB + 0.001f);
					float normB = wB / (wA + wB + 0.001f);
					
					// Interpolate cyan to gold gradient based on local sweep position
					// Cyan (58879) RGB: (0, 229, 255)
					// Gold (16766720) RGB: (255, 215, 0)
					int r = (int)(normB * 255);
					// Blends the cyan and gold channels by weight; the example gives r ≈ 46, g ≈
					// 226 (187 + 39) and b ≈ 208.
					int g = (int)(normA * 229 + normB * 215);
					int b = (int)(normA * 255);

					// Incandescence around intersection
					float overlap = wA * wB * 4.0f;
					// overlap peaks at 4 where both sweeps are near the character; the example
					// gives 4·1·0.223 ≈ 0.89, which pulls each channel 89% of the way toward
					// (255,238,255). The compound += narrows the float result back to int.
					if (overlap > 0.1f) {
						float boost = Math.min(1.0f, overlap);
						r += boost * (255 - r);
						g += boost * (238 - g);
						b += boost * (255 - b);
					}
					
					// Sweep highlight / pulsing effect
					float pulse = (float)(Math.sin(time * 2.5f + i * 0.7f) * 0.12f + 0.88f);
					
					// pulse ranges from 0.76 to 1.0, and its phase shifts by 0.7 per character so
					// the brightness ripples across the word; the min clamps keep each channel
					// within a byte.
					int finalR = Math.min(255, (int)(r * pulse));
					int finalG = Math.min(255, (int)(g * pulse));
					int finalB = Math.min(255, (int)(b * pulse));
					
					// Packs the channels as 0xRRGGBB for hardlight.
					int hardlightColorB = (finalR << 16) | (finalG << 8) | finalB;
					word.hardlight( hardlightColorB );
				}
			}
		}
	}

	/**
	 * A no-op, so flat colours passed in by callers never replace the per-character gradient.
	 */
	@Override
	public void color( int color ) {
		// Do nothing to preserve gradient coloring
	}

	/**
	 * The colour argument is ignored; only the text is taken, and it is re-split into
	 * per-character tokens.
	 */
	@Override
	public void label(String label, int color) {
		// Re-split the new label into per-character tokens, ignoring the flat color
		setupTokens(label);
	}

	/**
	 * Renders the font at size × PixelScene.defaultZoom and then scales it by the reciprocal, so a
	 * size-9 label keeps its on-screen size while being drawn at the higher resolution.
	 */
	private static class GeminiTextBlock extends RenderedTextBlock {
		
		public GeminiTextBlock(int size) {
			super(size * PixelScene.defaultZoom);
			zoom(1f / PixelScene.defaultZoom);
		}

		/**
		 * Once tokens have been set, a plain text update re-applies those stored tokens instead of
		 * the new string, which keeps the one-token-per-character split.
		 */
		@Override
		public void text(String text) {
			if (tokens != null) {
				// If the string label is updated dynamically,
				// preserve our split character gradients by re-passing the active tokens.
				super.tokens(tokens);
			} else {
				super.text(text);
			}
		}
	}
	
	// ----- Shrinking Star Pixel Particle implementation -----
	
	public static class GeminiStarParticle extends PixelParticle.Shrinking {
		
		/**
		 * Falls back to a width of 20 when the emitter is not a direct child of GeminiTitle, as in
		 * GeminiImpactEffect, which gives a horizontal spread of ±10.
		 */
		public static final Emitter.Factory FACTORY = new Emitter.Factory() {
			@Override
			public void emit( Emitter emitter, int index, float x, float y ) {
				// Get dynamic text width if parented directly to GeminiTitle
				float w = 20f;
				if (emitter.parent instanceof GeminiTitle) {
					w = ((GeminiTitle) emitter.parent).currentTextWidth;
				}
				((GeminiStarParticle)emitter.recycle( GeminiStarParticle.class )).reset( x, y, w );
			}
			@Override
			public boolean lightMode() {
				// Requests additive (light) blending for the emitted particles.
				return true; // Additive blend mode!
			}
		};
		
		/**
		 * The colour is picked from five entries once at construction, and reset() does not change
		 * it; the upward acceleration of -10 makes the particles drift upward.
		 */
		public GeminiStarParticle() {
			super();
			int[] colors = {58879, 6600182, 16766720, 16772275, 16777215};
			int color = colors[Random.Int(colors.length)];
			
			color(color);
			acc.set( 0, -10 ); // Rising twinkling stardust
		}

		/**
		 * Places the particle within ±halfW of the emitter point, where halfW is at least 6; a
		 * 40-wide label gives ±20 and a 4-wide one gives ±6. Lifespan 0.5–1.0 s, size 1.5–3 and an
		 * upward initial speed of 3–10.
		 */
		public void reset( float x, float y, float textWidth ) {
			revive();
			
			// Spread along the text block horizontally
			float halfW = Math.max(6f, textWidth / 2f);
			
			this.x = x + Random.Float(-halfW, halfW);
			this.y = y + Random.Float(-5f, 5f); // vertical jitter
			
			lifespan = Random.Float(0.5f, 1.0f);
			left = lifespan;
			
			size = Random.Float(1.5f, 3.0f);
			speed.set(Random.Float(-6f, 6f), Random.Float(-10f, -3f));
		}
		
		/**
		 * Alpha follows the remaining life fraction, so a particle at half of its life is drawn at
		 * 0.5 opacity; left is counted down by the superclass update.
		 */
		@Override
		public void update() {
			super.update();
			float p = left / lifespan;
			am = p; // Fade alpha linearly over the lifetime
		}
	}
	
	/**
	 * A solid white image whose quad is bent into a triangle so hardlight() can tint it; each
	 * Medal3DStar uses eight of them.
	 */
	public static class RightTriangle extends Image {
		
		public RightTriangle() {
			super(TextureCache.createSolid( 0xFFFFFFFF ));
		}
		
		// Sets the vertices as 2 coincident triangles, forming a quad
		// with 3 unique points in the argument that make up a triangle
		public void setTri( float ax, float ay, float bx, float by, float cx, float cy ) {
			// Only the position pair of each vertex is written, at offsets 0, 4, 8 and 12 (a
			// stride of four floats per vertex), leaving the other entries of each vertex
			// unchanged.
			vertices[0] = ax;
			vertices[1] = ay;
			vertices[4] = bx;
			vertices[5] = by;
			vertices[8] = cx;
			vertices[9] = cy;
			// c is repeated twice to fill up the quad
			vertices[12] = cx;
			// The fourth vertex is placed on c, which collapses the quad's second triangle onto
			// the first.
			vertices[13] = cy;
			// Marks the vertex data as changed so the new shape is used.
			dirty = true;
		}
		
	}

	// 3D 8-triangle star component converging from center
	public static class Medal3DStar extends Component {
		
		/**
		 * A 0.96-wide centre square tinted with the node colour at 45% of the star's alpha, plus
		 * eight triangles forming four two-tone points.
		 */
		private ColorBlock centerSquare;
		private RightTriangle[] triangles = new RightTriangle[8];
		
		public Medal3DStar() {
			add(centerSquare = new ColorBlock(1, 1, 0xFFFFFFFF));
			
			for (int i = 0; i < 8; i++) {
				add(triangles[i] = new RightTriangle());
			}
		}
		
		/**
		 * Sets opacity without moving the star; the centre square keeps its 0.45 ratio to the
		 * triangles.
		 */
		public void alpha(float a) {
			if (centerSquare != null) {
				centerSquare.alpha(a * 0.45f);
			}
			if (triangles != null) {
				for (RightTriangle tri : triangles) {
					if (tri != null) {
						tri.alpha(a);
					}
				}
			}
		}
		
		/**
		 * Rebuilds the whole star around (cx, cy): a square of half-size s, plus four tips at
		 * distance r, each made of a highlight half and a shadow half.
		 */
		public void updateStar(float cx, float cy, int baseColor, float alpha) {
			final float s = 0.48f; // inner square radius
			final float r = 2.0f;  // outer pointy tip radius
			
			// The alpha byte is masked off, and only exact matches with the graph's cyan,
			// light-blue, gold or pale-yellow values get a tinted pair; any other colour uses the
			// white pair.
			int rgb = baseColor & 0x00FFFFFF;
			int hColor, sColor;
			
			// Colors based on constellation nodes
			if (rgb == 0x0000E5FF || rgb == 0x0064B5F6) {
				// Cyan and light blue nodes get a light cyan highlight
				hColor = 0x0080F0FF;
				sColor = 0x000050A0;
			} else if (rgb == 0x00FFD700 || rgb == 0x00FFECB3) {
				// Gold and pale yellow nodes get a pale yellow highlight
				hColor = 0x00FFFA90;
				sColor = 0x00A06800;
			} else {
				// White nodes are bright star white
				hColor = 0x00FFFFFF;
				sColor = 0x00406595;
			}
			
			// Axis square size
			centerSquare.size(s * 2, s * 2);
			centerSquare.x = cx - s;
			centerSquare.y = cy - s;
			centerSquare.hardlight(baseColor);
			centerSquare.alpha(alpha * 0.45f);
			
			// Square corners
			float[] sqX = { cx - s, cx + s, cx + s, cx - s };
			float[] sqY = { cy - s, cy - s, cy + s, cy + s };
			
			// Midpoints between center square corners
			float[] mX = { cx,     cx + s, cx,     cx - s };
			float[] mY = { cy - s, cy,     cy + s, cy     };
			
			// 4 tips of the pointy star (aligned along cardinal axes)
			float[] pX = { cx,     cx + r, cx,     cx - r };
			float[] pY = { cy - r, cy,     cy + r, cy     };
			
			// 8 triangles
			for (int i = 0; i < 4; i++) {
				// For i = 0 the highlight triangle runs from the top midpoint to the top-left
				// corner and up to the tip at cy-2, while the shadow triangle uses the top-right
				// corner; the four points go top, right, bottom, left.
				int nextCorner = (i + 1) % 4;
				
				// HighlightTriangle: Midpoint -> Square Corner -> Pointy Tip
				triangles[i * 2].setTri(mX[i], mY[i], sqX[i], sqY[i], pX[i], pY[i]);
				triangles[i * 2].hardlight(hColor);
				triangles[i * 2].alpha(alpha);
				
				// ShadowTriangle: Midpoint -> Square Corner (next) -> Pointy Tip
				triangles[i * 2 + 1].setTri(mX[i], mY[i], sqX[nextCorner], sqY[nextCorner], pX[i], pY[i]);
				triangles[i * 2 + 1].hardlight(sColor);
				triangles[i * 2 + 1].alpha(alpha);
			}
		}
	}

	/**
	 * Eight nodes drift inside a box around the text centre and bounce off its edges; each frame,
	 * every pair closer than maxDist is drawn as a glowing line, and every node is drawn as a
	 * Medal3DStar.
	 */
	public static class ConstellationGraph extends Component {
		
		private static final int NODE_COUNT = 8;
		
		private static class PlexusNode {
			float x, y;
			float vx, vy;
			int color;
		}
		
		/**
		 * Node positions are offsets from centerX/centerY, so updateBounds() can move the whole
		 * graph without touching the nodes.
		 */
		private PlexusNode[] nodes = new PlexusNode[NODE_COUNT];
		/**
		 * These pools only ever grow: blocks and stars are added on first need, and the surplus is
		 * hidden in each frame that needs fewer.
		 */
		private ArrayList<Medal3DStar> medalStars = new ArrayList<>();
		private ArrayList<ColorBlock> haloBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> auraBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> coreBlocks = new ArrayList<>();
		
		private float textWidth = 30f;
		private float centerX = 0f;
		private float centerY = 0f;
		
		public ConstellationGraph() {
			for (int i = 0; i < NODE_COUNT; i++) {
				nodes[i] = new PlexusNode();
			}
			rebuildPlexus();
		}
		
		/**
		 * The centre always follows the text, but the nodes are re-scattered only when the width
		 * changes by more than one unit.
		 */
		public void updateBounds(float cx, float cy, float width) {
			this.centerX = cx;
			this.centerY = cy;
			if (Math.abs(this.textWidth - width) > 1f) {
				this.textWidth = width;
				rebuildPlexus();
			}
		}
		
		/**
		 * Scatters the nodes across ±1.05·halfW horizontally and ±7 vertically, where halfW is at
		 * least 14; a width of 60 gives halfW 30 and a spread of ±31.5.
		 */
		private void rebuildPlexus() {
			float halfW = Math.max(14f, textWidth / 2f);
			
			int[] colors = {
				0x0000E5FF, // Cyan
				0x0064B5F6, // Light blue
				0x00FFD700, // Gold
				0x00FFECB3, // Pale yellow
				0x00FFFFFF  // White
			};
			
			for (int i = 0; i < NODE_COUNT; i++) {
				PlexusNode n = nodes[i];
				// Distribute nodes randomly across the spread
				n.x = Random.Float(-halfW * 1.05f, halfW * 1.05f);
				n.y = Random.Float(-7f, 7f);
				
				// Random drift velocity in a random direction
				float speed = Random.Float(2.5f, 6.0f);
				// Gives each node a speed of 2.5–6 units per second in a random direction.
				float ang = Random.Float(0f, (float)(Math.PI * 2));
				n.vx = (float)Math.cos(ang) * speed;
				n.vy = (float)Math.sin(ang) * speed;
				
				n.color = colors[Random.Int(colors.length)];
			}
		}
		
		/**
		 * Order matters: the nodes move first, then the lines are drawn from the new positions,
		 * and the stars are placed last.
		 */
		@Override
		public void update() {
			super.update();
			
			float elapsed = Game.elapsed;
			// Time variable for traveling neon light pulsing speed along lines
			float time = (System.currentTimeMillis() % 1000000) * 0.0025f;
			
			// The bounce box is slightly wider than the scatter range: a width of 60 gives ±32,
			// and maxDist becomes max(24, 25.6) = 25.6. A narrow width of 20 gives ±14, so nodes
			// scattered out to 14.7 are clamped on the first frame.
			float halfW = Math.max(14f, textWidth / 2f + 2f);
			float maxDist = Math.max(24f, halfW * 0.8f);
			
			// 1. Move nodes dynamically
			for (int i = 0; i < NODE_COUNT; i++) {
				// A node that crosses a bound is clamped back onto it and its velocity component
				// is negated.
				PlexusNode n = nodes[i];
				n.x += n.vx * elapsed;
				n.y += n.vy * elapsed;
				
				// Reflect off the field boundaries (±halfW horizontally, ±8 vertically)
				if (n.x < -halfW) {
					n.x = -halfW;
					n.vx = -n.vx;
				} else if (n.x > halfW) {
					n.x = halfW;
					n.vx = -n.vx;
				}
				
				if (n.y < -8f) {
					n.y = -8f;
					n.vy = -n.vy;
				} else if (n.y > 8f) {
					n.y = 8f;
					n.vy = -n.vy;
				}
			}
			
			// 2. Clear active line pool
			int lineIdx = 0;
			
			// 3. Compute connections
			for (int i = 0; i < NODE_COUNT; i++) {
				// Each unordered pair is visited once, which makes 28 pairs for 8 nodes.
				for (int j = i + 1; j < NODE_COUNT; j++) {
					PlexusNode nA = nodes[i];
					PlexusNode nB = nodes[j];
					
					float dx = nB.x - nA.x;
					float dy = nB.y - nA.y;
					float dist = (float)Math.hypot(dx, dy);
					
					// Coincident nodes (0.1 or less apart) are skipped; closer pairs are brighter,
					// e.g. dist 12 with maxDist 24 gives 0.35 + 0.65·0.5 = 0.675.
					if (dist < maxDist && dist > 0.1f) {
						// Proximity Luminosity Factor (Closer nodes = Brighter)
						float proxAlpha = 0.35f + 0.65f * (1f - dist / maxDist);
						
						float sAx = centerX + nA.x;
						float sAy = centerY + nA.y;
						float sBx = centerX + nB.x;
						float sBy = centerY + nB.y;
						
						// The line direction is converted to degrees for ColorBlock.angle.
						float angle = (float)(Math.atan2(dy, dx) * 180.0 / Math.PI);
						
						// Sub-segment line with varying alpha waves traveling along it (Soft Energy Flow)
						int SUB_STEPS = 8;
						// Each line is split into 8 blocks, each starting at fraction t1 and 0.15
						// longer than subLen so neighbouring pieces overlap.
						float subLen = dist / SUB_STEPS;
						
						for (int s = 0; s < SUB_STEPS; s++) {
							float t1 = (float)s / SUB_STEPS;
							
							float sx = sAx + (sBx - sAx) * t1;
							float sy = sAy + (sBy - sAy) * t1;
							
							// Energy wave pulsing along the line
							float wave = (float)(Math.sin(time * 4.5f - t1 * Math.PI * 2.2f) * 0.35f + 0.65f);
							// wave moves along the line over time and ranges from 0.3 to 1.0; the
							// extra factor dims the far end, down to 0.606 on the last piece (t1 =
							// 7/8).
							float finalAlpha = proxAlpha * wave * (1.0f - t1 * 0.45f); // Maintain subtle fade
							
							if (finalAlpha <= 0.01f) {
								continue;
							}
							
							// Subtle color grad along connections
							int cA = nA.color;
							int cB = nB.color;
							
							// Linear interpolation per channel from node A's colour toward node
							// B's; because t1 stops at 7/8, the last piece starts at 7/8 of the
							// way to B's colour.
							int rS = (int)(((cA >> 16) & 0xFF) + (((cB >> 16) & 0xFF) - ((cA >> 16) & 0xFF)) * t1);
							int gS = (int)(((cA >> 8) & 0xFF) + (((cB >> 8) & 0xFF) - ((cA >> 8) & 0xFF)) * t1);
							int bS = (int)((cA & 0xFF) + ((cB & 0xFF) - (cA & 0xFF)) * t1);
							
							// STRONG WHITE/COOL TRAVELING PULSE WAVE HIGHLIGHTS
							if (wave > 0.75f) {
								// Crests where wave is above 0.75 are pushed toward white by up to
								// (1-0.75)·2.5 = 0.625.
								float boost = (wave - 0.75f) * 2.5f;
								rS = Math.min(255, (int)(rS + boost * (255 - rS)));
								gS = Math.min(255, (int)(gS + boost * (255 - gS)));
								bS = Math.min(255, (int)(bS + boost * (255 - bS)));
							}
							
							int segColor = (rS << 16) | (gS << 8) | bS;
							
							// Acquire ColorBlocks from pool
							ColorBlock hLb;
							ColorBlock aLb;
							ColorBlock cLb;
							// Reuses the blocks at lineIdx when the pool already has them,
							// otherwise adds a new triple; in the worst case 28 pairs × 8 pieces
							// need 224 triples.
							if (lineIdx < haloBlocks.size()) {
								hLb = haloBlocks.get(lineIdx);
								aLb = auraBlocks.get(lineIdx);
								cLb = coreBlocks.get(lineIdx);
							} else {
								haloBlocks.add(hLb = new ColorBlock(1, 1, 0xFFFFFFFF));
								auraBlocks.add(aLb = new ColorBlock(1, 1, 0xFFFFFFFF));
								coreBlocks.add(cLb = new ColorBlock(1, 1, 0xFFFFFFFF));
								add(hLb);
								add(aLb);
								add(cLb);
							}
							lineIdx++;
							
							// HALO (Outer subtle light bloom)
							hLb.size(subLen + 0.15f, 1.2f);
							hLb.x = sx;
							hLb.y = sy;
							hLb.angle = angle;
							hLb.hardlight(segColor);
							// The layers share a position and angle and differ in thickness (1.2,
							// 0.7, 0.3) and opacity (0.35, 0.75 and 1.2 times, clamped to 1), so a
							// thin white core sits inside a coloured glow.
							hLb.alpha(Math.min(1.0f, finalAlpha * 0.35f));
							hLb.visible = true;
							
							// AURA (segment-colored glow)
							aLb.size(subLen + 0.15f, 0.7f);
							aLb.x = sx;
							aLb.y = sy;
							aLb.angle = angle;
							aLb.hardlight(segColor);
							aLb.alpha(Math.min(1.0f, finalAlpha * 0.75f));
							aLb.visible = true;
							
							// CORE (White center highlight)
							cLb.size(subLen + 0.15f, 0.3f);
							cLb.x = sx;
							cLb.y = sy;
							cLb.angle = angle;
							cLb.hardlight(0x00FFFFFF);
							cLb.alpha(Math.min(1.0f, finalAlpha * 1.2f));
							cLb.visible = true;
						}
					}
				}
			}
			
			// Hide unused active subsegment pool components
			for (int k = lineIdx; k < haloBlocks.size(); k++) {
				haloBlocks.get(k).visible = false;
				auraBlocks.get(k).visible = false;
				coreBlocks.get(k).visible = false;
			}
			
			// 4. Update & Acquire/Manage Nodes using 3D Stars
			int starIdx = 0;
			// Exactly one star is placed per node, and each star's pulse is offset by 0.8 per
			// index so they twinkle out of step.
			for (int i = 0; i < NODE_COUNT; i++) {
				PlexusNode n = nodes[i];
				
				float nodePulse = (float)(Math.sin(time * 2.5f + i * 0.8f) * 0.12f + 0.88f);
				
				Medal3DStar star;
				if (starIdx < medalStars.size()) {
					star = medalStars.get(starIdx);
				} else {
					add(star = new Medal3DStar());
					medalStars.add(star);
				}
				starIdx++;
				
				// The star's alpha goes from about 0.70 to 0.92 as the pulse moves through its
				// 0.76–1.0 range.
				star.updateStar(centerX + n.x, centerY + n.y, n.color, nodePulse * 0.92f);
			}
			
			// Hide unused MedalStar components
			for (int k = starIdx; k < medalStars.size(); k++) {
				medalStars.get(k).visible = false;
			}
		}
	}

	/**
	 * A one-off 0.75-second burst: 4 to 6 fixed points joined by glowing lines and drawn as stars,
	 * plus six particles; it removes itself when the time is up.
	 */
	public static class GeminiImpactEffect extends Group {
		
		private float timer = 0f;
		
		private static final float DURATION = 0.75f; 
		private static final float FADE_IN = 0.1f;  
		
		private float cx, cy;
		private int count;
		private float[] rx;
		private float[] ry;
		private int[] colors;
		
		private Medal3DStar[] medalStars;
		
		private ArrayList<ColorBlock> haloBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> auraBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> coreBlocks = new ArrayList<>();
		
		/**
		 * Returns without doing anything when there is no centre or no active game scene;
		 * otherwise the effect is added to that scene.
		 */
		public static void show(PointF center, boolean isBlue) {
			if (center == null || GameScene.scene == null) return;
			GeminiImpactEffect effect = new GeminiImpactEffect(center.x, center.y, isBlue);
			GameScene.scene.add(effect);
		}
		
		public GeminiImpactEffect(float cx, float cy, boolean isBlue) {
			super();
			this.cx = cx;
			this.cy = cy;
			
			// 4 to 6 randomly placed star points
			int mainColor = isBlue ? 0x0000E5FF : 0x00FFD700;
			int altColor = isBlue ? 0x0064B5F6 : 0x00FFECB3;
			int[] palette = {mainColor, altColor, 0x00FFFFFF};
			
			// Random.Int(4, 7) gives 4, 5 or 6 points; point 0 is kept within ±3 of the centre,
			// and the others spread to ±16.5 using the blue or gold palette.
			count = Random.Int(4, 7);
			rx = new float[count];
			ry = new float[count];
			colors = new int[count];
			
			// 1st point stays near the character center
			rx[0] = Random.Float(-3f, 3f);
			ry[0] = Random.Float(-3f, 3f);
			colors[0] = mainColor;
			
			// Subsequent points are spread widely (approx ±16.5px horizontal/vertical)
			for (int i = 1; i < count; i++) {
				rx[i] = Random.Float(-16.5f, 16.5f);
				ry[i] = Random.Float(-16.5f, 16.5f);
				colors[i] = palette[Random.Int(palette.length)];
			}
			
			// Create a color block pool for connection segments
			for (int k = 0; k < 90; k++) {
				// 90 triples cover the worst case: 6 points make 15 pairs, and 15 × 6 pieces is
				// 90.
				ColorBlock hLb = new ColorBlock(1, 1, 0xFFFFFFFF);
				hLb.visible = false;
				add(hLb);
				haloBlocks.add(hLb);
				
				ColorBlock aLb = new ColorBlock(1, 1, 0xFFFFFFFF);
				aLb.visible = false;
				add(aLb);
				auraBlocks.add(aLb);
				
				ColorBlock cLb = new ColorBlock(1, 1, 0xFFFFFFFF);
				cLb.visible = false;
				add(cLb);
				coreBlocks.add(cLb);
			}
			
			// The stars are positioned once here, and update() only changes their alpha.
			medalStars = new Medal3DStar[count];
			for (int i = 0; i < count; i++) {
				medalStars[i] = new Medal3DStar();
				medalStars[i].updateStar(cx + rx[i], cy + ry[i], colors[i], 1.0f);
				add(medalStars[i]);
			}
			
			// Particle burst from Emitter
			Emitter burstEmitter = new Emitter();
			burstEmitter.pos(cx, cy);
			burstEmitter.fillTarget = false;
			add(burstEmitter);
			// Because the emitter's parent is this effect, the factory uses its default width of
			// 20.
			burstEmitter.burst( GeminiStarParticle.FACTORY, 6 );
		}
		
		@Override
		public void update() {
			super.update();
			timer += Game.elapsed;
			
			// Once 0.75 seconds have passed, the effect removes itself before drawing anything
			// else.
			if (timer >= DURATION) {
				killAndErase();
				return;
			}
			
			// Alpha Calculations: Fade In and Ghostly Smooth Quadratic Fade Out
			float a;
			// Alpha rises linearly over 0.1 s and then falls as 1 - p²; at timer 0.425, p =
			// 0.325/0.65 = 0.5, which gives 0.75.
			if (timer < FADE_IN) {
				a = timer / FADE_IN;
			} else {
				float fadeProg = (timer - FADE_IN) / (DURATION - FADE_IN);
				a = 1.0f - (float)Math.pow(fadeProg, 2);
			}
			
			float time = (System.currentTimeMillis() % 1000000) * 0.0025f;
			float maxConnDist = 24f; 
			
			int lineIdx = 0;
			for (int i = 0; i < count; i++) {
				for (int j = i + 1; j < count; j++) {
					
					float x1 = cx + rx[i];
					float y1 = cy + ry[i];
					float x2 = cx + rx[j];
					float y2 = cy + ry[j];
					
					float dx = x2 - x1;
					float dy = y2 - y1;
					float dist = (float)Math.hypot(dx, dy);
					
					// With the points spread to ±16.5, only pairs less than 24 apart get a line;
					// pairs closer than 1 are skipped.
					if (dist < maxConnDist && dist > 1f) {
						float angle = (float)(Math.atan2(dy, dx) * 180.0 / Math.PI);
						
						// Split each connection into sub-segments
						int SUB = 6;
						float subLen = dist / SUB;
						
						for (int s = 0; s < SUB; s++) {
							float t1 = (float)s / SUB;
							float sx = x1 + dx * t1;
							float sy = y1 + dy * t1;
							
							float wave = (float)(Math.sin(time * 5f - t1 * Math.PI * 2.2f) * 0.35f + 0.65f);
							float finalAlpha = a * wave;
							
							int cA = colors[i];
							int cB = colors[j];
							
							int rS = (int)(((cA >> 16) & 0xFF) + (((cB >> 16) & 0xFF) - ((cA >> 16) & 0xFF)) * t1);
							int gS = (int)(((cA >> 8) & 0xFF) + (((cB >> 8) & 0xFF) - ((cA >> 8) & 0xFF)) * t1);
							int bS = (int)((cA & 0xFF) + ((cB & 0xFF) - (cA & 0xFF)) * t1);
							
							if (wave > 0.75f) {
								float boost = (wave - 0.75f) * 2.5f;
								rS = Math.min(255, (int)(rS + boost * (255 - rS)));
								gS = Math.min(255, (int)(gS + boost * (255 - gS)));
								bS = Math.min(255, (int)(bS + boost * (255 - bS)));
							}
							
							int segColor = (rS << 16) | (gS << 8) | bS;
							
							// Pieces beyond the 90-triple pool are not drawn.
							if (lineIdx < haloBlocks.size()) {
								ColorBlock hLb = haloBlocks.get(lineIdx);
								ColorBlock aLb = auraBlocks.get(lineIdx);
								ColorBlock cLb = coreBlocks.get(lineIdx);
								
								// HALO
								hLb.size(subLen + 0.15f, 1.4f);
								hLb.x = sx;
								hLb.y = sy;
								hLb.angle = angle;
								hLb.hardlight(segColor);
								hLb.alpha(finalAlpha * 0.35f);
								hLb.visible = true;
								
								// AURA
								aLb.size(subLen + 0.15f, 0.8f);
								aLb.x = sx;
								aLb.y = sy;
								aLb.angle = angle;
								aLb.hardlight(segColor);
								aLb.alpha(finalAlpha * 0.75f);
								aLb.visible = true;
								
								// CORE
								cLb.size(subLen + 0.15f, 0.35f);
								cLb.x = sx;
								cLb.y = sy;
								cLb.angle = angle;
								cLb.hardlight(0x00FFFFFF);
								cLb.alpha(finalAlpha * 1.2f);
								cLb.visible = true;
								
								lineIdx++;
							}
						}
					}
				}
			}
			
			// Hide unused segment blocks
			for (int k = lineIdx; k < haloBlocks.size(); k++) {
				haloBlocks.get(k).visible = false;
				auraBlocks.get(k).visible = false;
				coreBlocks.get(k).visible = false;
			}
			
			// Update each 3D Glow Star appearance
			for (Medal3DStar star : medalStars) {
				// All stars share the effect's overall fade.
				if (star != null) {
					star.alpha(a);
				}
			}
		}
	}

	/**
	 * Leaves a fading chain of stars and glowing links behind a missile sprite, then removes
	 * itself once the missile is gone and every node has faded.
	 */
	public static class GeminiConstellationTrail extends Group {
		
		private MissileSprite ms;
		private boolean isBlue;
		
		private static class TrailNode {
			float x, y;
			float alpha = 1f;
		}
		
		private ArrayList<TrailNode> nodes = new ArrayList<>();
		private float stepTimer = 0f;
		private static final float STEP_INTERVAL = 0.03f; 
		private static final int MAX_NODES = 15;
		
		private Medal3DStar[] medalStars = new Medal3DStar[MAX_NODES];
		
		private ArrayList<ColorBlock> haloBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> auraBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> coreBlocks = new ArrayList<>();
		
		/**
		 * The trail is added to the missile's own parent, so it shares the missile's coordinate
		 * space; a missile with no parent gets no trail.
		 */
		public static void attach(MissileSprite ms, boolean isBlue) {
			if (ms == null || ms.parent == null) return;
			GeminiConstellationTrail trail = new GeminiConstellationTrail(ms, isBlue);
			ms.parent.add(trail);
		}
		
		public GeminiConstellationTrail(MissileSprite ms, boolean isBlue) {
			super();
			this.ms = ms;
			this.isBlue = isBlue;
			
			// Pre-allocate trail lines pool
			for (int k = 0; k < 60; k++) {
				// 60 triples are enough for 15 nodes: 14 links × 4 pieces is 56.
				ColorBlock hLb = new ColorBlock(1, 1, 0xFFFFFFFF);
				hLb.visible = false;
				add(hLb);
				haloBlocks.add(hLb);
				
				ColorBlock aLb = new ColorBlock(1, 1, 0xFFFFFFFF);
				aLb.visible = false;
				add(aLb);
				auraBlocks.add(aLb);
				
				ColorBlock cLb = new ColorBlock(1, 1, 0xFFFFFFFF);
				cLb.visible = false;
				add(cLb);
				coreBlocks.add(cLb);
			}
			
			// Pre-allocate 3D Glow Stars pool
			for (int i = 0; i < MAX_NODES; i++) {
				medalStars[i] = new Medal3DStar();
				medalStars[i].visible = false;
				add(medalStars[i]);
			}
		}
		
		@Override
		public void update() {
			super.update();
			
			float elapsed = Game.elapsed;
			
			// While the missile is alive, its centre is sampled every 0.03 s, at most once per
			// frame, and the leftover time carries into the next interval.
			if (ms != null && ms.alive && ms.parent != null) {
				stepTimer += elapsed;
				if (stepTimer >= STEP_INTERVAL) {
					stepTimer -= STEP_INTERVAL;
					
					PointF center = ms.center();
					if (center != null) {
						TrailNode n = new TrailNode();
						n.x = center.x;
						n.y = center.y;
						nodes.add(n);
						
						// At most 15 nodes are kept, and the oldest is dropped first.
						if (nodes.size() > MAX_NODES) {
							nodes.remove(0);
						}
					}
				}
			}
			
			for (int i = nodes.size() - 1; i >= 0; i--) {
				TrailNode n = nodes.get(i);
				// Each node loses 2.2 alpha per second, so it vanishes about 0.45 s after it is
				// recorded.
				n.alpha -= elapsed * 2.2f; 
				if (n.alpha <= 0f) {
					nodes.remove(i);
				}
			}
			
			// The trail survives the missile until its last node has faded.
			if (ms == null || !ms.alive) {
				if (nodes.isEmpty()) {
					killAndErase();
					return;
				}
			}
			
			renderTrail();
		}
		
		/**
		 * Draws links between consecutive nodes in the order they were recorded, then places one
		 * star on each node and hides the rest of the star pool.
		 */
		private void renderTrail() {
			int mainColor = isBlue ? 0x0000E5FF : 0x00FFD700;
			int altColor = isBlue ? 0x0064B5F6 : 0x00FFECB3;
			
			int size = nodes.size();
			float time = (System.currentTimeMillis() % 1000000) * 0.003f;
			
			int lineIdx = 0;
			// Split each trail link into sub-segments
			for (int i = 0; i < size - 1; i++) {
				TrailNode nA = nodes.get(i);
				TrailNode nB = nodes.get(i + 1);
				
				float dx = nB.x - nA.x;
				float dy = nB.y - nA.y;
				float dist = (float)Math.hypot(dx, dy);
				
				if (dist < 0.1f) continue;
				
				float angle = (float)(Math.atan2(dy, dx) * 180.0 / Math.PI);
				// A link is as faint as the fainter of its two end nodes.
				float baseAlpha = Math.min(nA.alpha, nB.alpha);
				
				int SUB = 4;
				float subLen = dist / SUB;
				
				for (int s = 0; s < SUB; s++) {
					float t1 = (float)s / SUB;
					float sx = nA.x + dx * t1;
					float sy = nA.y + dy * t1;
					
					// Tail energy wave pulse speed
					float wave = (float)(Math.sin(time * 6f - (i + t1) * Math.PI * 0.8f) * 0.35f + 0.65f);
					// The wave phase adds the link index to t1, so the pulse runs continuously
					// along the whole chain instead of restarting on each link.
					float finalAlpha = baseAlpha * wave;
					
					// Blend from the main to the alt color along each link
					int rS = (int)(((mainColor >> 16) & 0xFF) + (((altColor >> 16) & 0xFF) - ((mainColor >> 16) & 0xFF)) * t1);
					int gS = (int)(((mainColor >> 8) & 0xFF) + (((altColor >> 8) & 0xFF) - ((mainColor >> 8) & 0xFF)) * t1);
					int bS = (int)((mainColor & 0xFF) + ((altColor & 0xFF) - (mainColor & 0xFF)) * t1);
					
					if (wave > 0.75f) {
						float boost = (wave - 0.75f) * 2.5f;
						rS = Math.min(255, (int)(rS + boost * (255 - rS)));
						gS = Math.min(255, (int)(gS + boost * (255 - gS)));
						bS = Math.min(255, (int)(bS + boost * (255 - bS)));
					}
					
					int segColor = (rS << 16) | (gS << 8) | bS;
					
					if (lineIdx < haloBlocks.size()) {
						ColorBlock hLb = haloBlocks.get(lineIdx);
						ColorBlock aLb = auraBlocks.get(lineIdx);
						ColorBlock cLb = coreBlocks.get(lineIdx);
						
						hLb.size(subLen + 0.15f, 1.2f);
						hLb.x = sx;
						hLb.y = sy;
						hLb.angle = angle;
						hLb.hardlight(segColor);
						hLb.alpha(finalAlpha * 0.35f);
						hLb.visible = true;
						
						aLb.size(subLen + 0.15f, 0.7f);
						aLb.x = sx;
						aLb.y = sy;
						aLb.angle = angle;
						aLb.hardlight(segColor);
						aLb.alpha(finalAlpha * 0.75f);
						aLb.visible = true;
						
						cLb.size(subLen + 0.15f, 0.3f);
						cLb.x = sx;
						cLb.y = sy;
						cLb.angle = angle;
						cLb.hardlight(0x00FFFFFF);
						cLb.alpha(finalAlpha * 1.2f);
						cLb.visible = true;
						
						lineIdx++;
					}
				}
			}
			
			// Hide unused active trail subsegments
			for (int k = lineIdx; k < haloBlocks.size(); k++) {
				haloBlocks.get(k).visible = false;
				auraBlocks.get(k).visible = false;
				coreBlocks.get(k).visible = false;
			}
			
			// Update MedalStars
			for (int i = 0; i < MAX_NODES; i++) {
				if (i < size) {
					TrailNode n = nodes.get(i);
					// Stars alternate between the main and alternate colours by list index.
					int color = (i % 2 == 0) ? mainColor : altColor;
					medalStars[i].updateStar(n.x, n.y, color, n.alpha * 0.95f);
					medalStars[i].visible = true;
				} else {
					medalStars[i].visible = false;
				}
			}
		}
	}
}
