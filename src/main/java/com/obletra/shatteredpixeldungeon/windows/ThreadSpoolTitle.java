/*
 * Builds an item or heap title row whose label is split into one token per character, recolored
 * every frame with a red wave, and circled by animated red threads that tighten onto the label's
 * box. createChildren makes the icon, thread effect, label and health bar; init, which needs that
 * label, then sets the icon and tokens and runs layout. layout hands the label's center and size
 * to TitleThreadEffect.updateBounds. Each frame, update tints the label's words while the effect's
 * own update repositions its pre-made segment blocks from Game.timeTotal.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.HealthBar;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.RenderedText;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

/**
 * IconTitle implementation featuring a per-character text effect and luminous threads that 
 * converge to outline the title text.
 */
public class ThreadSpoolTitle extends IconTitle {

	/**
	 * Added before tfLabel in createChildren, so it sits under the label in the group's order, and
	 * it receives the label bounds from layout.
	 */
	private TitleThreadEffect threadEffect;
	
	/**
	 * Label width from the last layout; the 30 holds only until the first layout with a label.
	 */
	public float currentTextWidth = 30f;

	public ThreadSpoolTitle(Item item) {
		super();
		init(Messages.titleCase(item.name()), item);
	}

	public ThreadSpoolTitle(Heap heap) {
		super();
		// An empty heap peek falls back to the heap's own title.
		String title = heap.peek() != null ? heap.peek().name() : heap.title();
		init(Messages.titleCase(title), heap);
	}
	
	private void init(String title, Object viewable) {
		ItemSprite icon = new ItemSprite();
		icon(icon);
		
		// Tokens are set before layout, so the width measured there is that of the split title.
		setupTokens(title);
		
		if (viewable instanceof Item) {
			icon.view((Item)viewable);
		} else if (viewable instanceof Heap) {
			icon.view((Heap)viewable);
		}
		
		layout();
	}
	
	private void setupTokens(String title) {
		// A null or empty title returns early and leaves any earlier tokens in place.
		if (title == null || title.isEmpty()) return;
		// One token per char: "Ab" becomes {"A", "b"}, giving update's color wave one entry per
		// character.
		String[] tokens = new String[title.length()];
		for (int i = 0; i < title.length(); i++) {
			tokens[i] = String.valueOf(title.charAt(i));
		}
		tfLabel.tokens(tokens);
	}

	@Override
	protected void createChildren() {
		add(imIcon = new Image());
		add(threadEffect = new TitleThreadEffect());
	
		tfLabel = new ThreadSpoolTextBlock(9);
		tfLabel.hardlight(Window.TITLE_COLOR);
		tfLabel.setHightlighting(false);
		add(tfLabel);
		
		add(health = new HealthBar());
	}
	
	@Override
	protected void layout() {
		super.layout();
		
		//update bounds for the thread effect so it can wrap the text label
		if (tfLabel != null) {
			currentTextWidth = tfLabel.width();
			
			//center of the text label
			float cx = tfLabel.left() + currentTextWidth / 2f;
			float cy = tfLabel.top() + tfLabel.height() / 2f;
			
			if (threadEffect != null) {
				//pass text height as well for better wrapping
				threadEffect.updateBounds(cx, cy, currentTextWidth, tfLabel.height());
			}
		}
	}

	@Override
	public void update() {
		super.update();
		
		//apply a scrolling color wave to the individual label words
		ArrayList<RenderedText> words = tfLabel.getWords();
		int size = words.size();
		if (size > 0) {
			// The millisecond clock wraps at 1,000,000 ms and is scaled, so time runs from 0 to
			// 2500, and the sine below repeats about every 1142 ms (2π / (2.2 × 0.0025)).
			float time = (System.currentTimeMillis() % 1000000) * 0.0025f;
			
			//deep red: 183, 28, 28
			//light coral: 255, 138, 128
			int r1 = 183, g1 = 28, b1 = 28;
			int r2 = 255, g2 = 138, b2 = 128;
			
			for (int i = 0; i < size; i++) {
				RenderedText word = words.get(i);
				if (word != null) {
					//calculate a wave scrolling left-to-right
					float ratio = size > 1 ? (float)i / (size - 1) : 0.5f;
					// Each later word lags by up to 2.5 radians, so the bright band travels from
					// first to last, and factor stays in 0 to 1. Example: with five words, i = 2
					// gives ratio 0.5, and at factor 0.5 the channels come out 219, 83, 78.
					float factor = (float)(Math.sin(time * 2.2f - ratio * 2.5f) + 1.0) / 2f;
					
					int r = (int)(r1 + factor * (r2 - r1));
					int g = (int)(g1 + factor * (g2 - g1));
					int b = (int)(b1 + factor * (b2 - b1));
					
					// Packs the channels into a 0xRRGGBB int; each stays within its two end
					// colors, and the int casts truncate.
					word.hardlight((r << 16) | (g << 8) | b);
				}
			}
		}
	}

	@Override
	public void color(int color) {
		//no-op intentionally so we don't wipe out the scrolling color effect
	}
	
	@Override
	public void label(String label, int color) {
		// The color argument is ignored; only the text is retokenized, with the same null or empty
		// early return.
		setupTokens(label);
	}

	/**
	 * Renders at size × defaultZoom and zooms by the inverse, so it keeps the on-screen size of a
	 * plain size-N block.
	 */
	private static class ThreadSpoolTextBlock extends RenderedTextBlock {
		public ThreadSpoolTextBlock(int size) {
			super(size * PixelScene.defaultZoom);
			this.zoom(1f / PixelScene.defaultZoom);
		}
		
		@Override
		public void text(String text) {
			// Once tokens exist, any text() call replays them and ignores the new string, so the
			// per-character split survives later text updates.
			if (tokens != null) {
				super.tokens(tokens);
			} else {
				super.text(text);
			}
		}
	}

	/**
	 * A custom effect simulating luminous threads that converge to trace out 
	 * the outline of the text block around tfLabel, and cycle periodically.
	 * 
	 * Pre-allocates blocks to avoid per-frame garbage collection and GC stutter.
	 */
	public static class TitleThreadEffect extends Component {

		/**
		 * 18 streams of 48 nodes give 47 segments each, 846 in total. Each segment owns one halo
		 * and one aura block, so 1692 blocks are made once in the constructor and are only moved,
		 * tinted or hidden afterwards.
		 */
		private static final int STREAM_COUNT = 18;
		private static final int TAIL_NODES = 48;
		private static final int TOTAL_SEGS = STREAM_COUNT * (TAIL_NODES - 1); //846

		private ArrayList<ColorBlock> haloBlocks = new ArrayList<>();
		private ArrayList<ColorBlock> auraBlocks = new ArrayList<>();

		private float centerX = 0;
		private float centerY = 0;
		private float textWidth = 30;
		private float textHeight = 10;

		public TitleThreadEffect() {
			for (int k = 0; k < TOTAL_SEGS; k++) {
				ColorBlock hLb = new ColorBlock(1f, 1f, 0xFFFFFFFF);
				hLb.visible = false;
				add(hLb);
				haloBlocks.add(hLb);
				
				ColorBlock aLb = new ColorBlock(1f, 1f, 0xFFFFFFFF);
				aLb.visible = false;
				add(aLb);
				auraBlocks.add(aLb);
			}
		}

		public void updateBounds(float cx, float cy, float width, float height) {
			centerX = cx;
			centerY = cy;
			// Floors of 20 wide and 8 high keep the orbit from collapsing on a short or empty
			// label; a 12-wide label is treated as 20.
			textWidth = Math.max(20, width);
			textHeight = Math.max(8, height);
		}

		@Override
		public void update() {
			super.update();

			float time = Game.timeTotal;
			
			//bounds of the actual text rectangle
			float halfW = textWidth * 0.48f;
			float halfH = textHeight * 0.45f;

			//initial orbit parameters: circling outside of the text
			float initialRadiusX = textWidth * 0.52f + 8f;
			float initialRadiusY = textHeight * 0.45f + 3f;

			int lineIdx = 0;

			//precalc rotation values for each of the thread streams
			for (int tIdx = 0; tIdx < STREAM_COUNT; tIdx++) {
				float speed = 0.28f; 
				// Phases are spaced 1/18 apart and the tilt angles step per stream (stream 0 uses
				// 12°, 25°, 8°; stream 1 uses 52°, 85°, -17°), so streams are spread in time and
				// tilt differently.
				float startPhase = tIdx / (float)STREAM_COUNT;
				
				float rotXAngle = (float)Math.toRadians(12 + tIdx * 40);
				float rotYAngle = (float)Math.toRadians(25 + tIdx * 60);
				float rotZAngle = (float)Math.toRadians(8 - tIdx * 25);
				
				float cosX = (float)Math.cos(rotXAngle), sinX = (float)Math.sin(rotXAngle);
				float cosY = (float)Math.cos(rotYAngle), sinY = (float)Math.sin(rotYAngle);
				float cosZ = (float)Math.cos(rotZAngle), sinZ = (float)Math.sin(rotZAngle);
				
				// Even streams sweep 0.6 of a turn over one cycle, odd streams a full turn.
				float filamentPhaseTwists = 0.6f + (tIdx % 2) * 0.4f;
				
				// Progress repeats every 1/0.28 ≈ 3.57 units of Game.timeTotal.
				float headProgress = (time * speed + startPhase) % 1.0f;
				
				float[] px = new float[TAIL_NODES];
				float[] py = new float[TAIL_NODES];
				float[] pz = new float[TAIL_NODES];
				float[] nodeFade = new float[TAIL_NODES];
				
				for (int j = 0; j < TAIL_NODES; j++) {
					// Tail nodes trail the head by 0.003 each, 0.141 of a cycle in all; values
					// below 0 wrap back to the end of the cycle.
					float u = headProgress - j * 0.003f;
					if (u < 0) u += 1.0f;
					
					float p = u;
					
					//arc ring shaped logic
					float theta = p * filamentPhaseTwists * (float)Math.PI * 2.0f;
					
					//shrink the elliptical radius from the outer orbit towards a small core
					float outerRx = initialRadiusX * (1 - p) + 2.0f * p;
					float outerRy = initialRadiusY * (1 - p) + 1.5f * p;
					
					float xOrb = (float)(outerRx * Math.cos(theta));
					float yOrb = (float)(outerRy * Math.sin(theta));
					// The depth wobble shrinks to 0 as p reaches 1; it only changes how the
					// rotations tilt the point and whether a segment counts as front.
					float zOrb = (float)((1 - p) * 3.0f * Math.sin(p * Math.PI * 2.0));
					
					//rotate around the Y, X and Z axes
					float x1 = xOrb * cosY - zOrb * sinY;
					float z1 = xOrb * sinY + zOrb * cosY;
					float y1 = yOrb;
					
					float y2 = y1 * cosX - z1 * sinX;
					float z2 = y1 * sinX + z1 * cosX;
					float x2 = x1;
					
					float x3 = x2 * cosZ - y2 * sinZ;
					float y3 = x2 * sinZ + y2 * cosZ;
					
					float curX = centerX + x3;
					// Vertical motion is squashed to 75% on both the orbit and the clamp target.
					float curY = centerY + y3 * 0.75f;
					
					float targetX = centerX + Math.max(-halfW, Math.min(halfW, x3));
					float targetY = centerY + Math.max(-halfH, Math.min(halfH, y3 * 0.75f));
					
					// p² weighting keeps early nodes on the orbit and pulls late ones onto the
					// clamped text box: p 0.5 gives 0.25, p 0.9 gives 0.81.
					float morph = p * p; 
					px[j] = curX * (1 - morph) + targetX * morph;
					py[j] = curY * (1 - morph) + targetY * morph;
					pz[j] = z2;
					
					//fading edges
					float alphaP = 1.0f;
					// Fades in over the first 12% of the cycle and out after 65%, reaching 0 at p
					// = 1; p 0.06 and p 0.825 both give 0.5.
					if (p < 0.12f) alphaP = p / 0.12f;
					else if (p > 0.65f) alphaP = 1.0f - (p - 0.65f) / 0.35f;
					
					float s = j / (float)(TAIL_NODES - 1); 
					float segFade = 1.0f;
					// A sine taper over the first and last 10% of the tail makes both tips 0.
					if (s < 0.1f) segFade = (float)Math.sin((s / 0.1f) * Math.PI * 0.5);
					else if (s > 0.9f) segFade = (float)Math.sin(((1.0f - s) / 0.1f) * Math.PI * 0.5);
					
					nodeFade[j] = Math.max(0, alphaP * segFade);
				}
				
				//apply vectors
				for (int j = 0; j < (TAIL_NODES - 1); j++) {
					float xA = px[j], yA = py[j], zA = pz[j];
					float xB = px[j + 1], yB = py[j + 1], zB = pz[j + 1];
					
					float dx = xB - xA;
					float dy = yB - yA;
					float segLen = (float)Math.hypot(dx, dy);
					if (segLen < 0.05f) continue; //skip ultra short artifacts
					
					float segAngle = (float)(Math.atan2(dy, dx) * 180.0 / Math.PI);
					
					float avgZ = (zA + zB) / 2f;
					float segAlpha = (nodeFade[j] + nodeFade[j + 1]) / 2f;
					// Skipped segments take no block, so lineIdx counts only drawn segments and
					// never passes TOTAL_SEGS.
					if (segAlpha <= 0.005f) continue;
					
					boolean front = (avgZ >= 0);
					// Segments with non-negative average depth count as front and draw brighter
					// (0.85 against 0.50).
					float finalAlpha = (front ? 0.85f : 0.50f) * segAlpha;
					
					if (lineIdx < haloBlocks.size()) {
						ColorBlock hLb = haloBlocks.get(lineIdx);
						ColorBlock aLb = auraBlocks.get(lineIdx);
						
						//set halo glow block (dark red thick)
						hLb.size(segLen + 0.1f, 0.5f); 
						hLb.x = xA;
						hLb.y = yA;
						hLb.angle = segAngle;
						hLb.hardlight(0x8E0000); //dark red
						hLb.alpha(finalAlpha * 0.30f); 
						hLb.visible = true;
						
						//set aura/thread block (bright thin)
						aLb.size(segLen + 0.1f, 0.32f); 
						aLb.x = xA;
						aLb.y = yA;
						aLb.angle = segAngle;
						aLb.hardlight(0xE53935); //bright red
						aLb.alpha(finalAlpha * 0.90f); 
						aLb.visible = true;
						
						lineIdx++;
					}
				}
			}
			
			//hide extra preallocated blocks
			for (int k = lineIdx; k < haloBlocks.size(); k++) {
				// Needed because the skipped count changes from frame to frame; blocks shown last
				// frame would otherwise stay visible at stale positions.
				haloBlocks.get(k).visible = false;
				auraBlocks.get(k).visible = false;
			}
		}
	}

}
