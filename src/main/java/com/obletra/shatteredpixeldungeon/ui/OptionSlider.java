/*
 * Draws a titled slider with one tick per integer from minVal to maxVal and a draggable knob. A
 * PointerArea covering the whole slider moves the knob with the pointer while pressed. On release
 * it snaps the knob to the nearest tick, stores selectedVal and calls onChange(). layout()
 * computes tickDist, the pixel spacing between ticks, which setSelectedValue and the release
 * handler both use, so values map to positions only after a layout.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.PointerArea;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.GameMath;
import com.watabou.utils.PointF;

/**
 * A title over a track of whole-number steps from minVal to maxVal, with the end labels at the
 * sides; dragging or clicking moves the knob, and onChange reports a new value.
 */
public abstract class OptionSlider extends Component {

	private PointerArea pointerArea;

	private RenderedTextBlock title;
	private RenderedTextBlock minTxt;
	private RenderedTextBlock maxTxt;

	//values are expressed internally as ints, but they can easily be interpreted as something else
	private int minVal;
	private int maxVal;
	private int selectedVal;

	private NinePatch sliderNode;
	private NinePatch bg;
	private ColorBlock sliderBG;
	private ColorBlock[] sliderTicks;
	private float tickDist;

	public OptionSlider(String title, String minTxt, String maxTxt, int minVal, int maxVal) {
		super();

		//shouldn't function if this happens
		if (minVal > maxVal) {
			// With minVal above maxVal, the range collapses to the single value maxVal, giving one
			// tick.
			minVal = maxVal;
		}

		// createChildren() ran during super(), so these text blocks and sliderNode already exist.
		this.title.text(title);
		this.minTxt.text(minTxt);
		this.maxTxt.text(maxTxt);

		this.minVal = minVal;
		this.maxVal = maxVal;

		// One tick per allowed value; for example, 0..10 gives 11 ticks.
		sliderTicks = new ColorBlock[(maxVal - minVal) + 1];
		for (int i = 0; i < sliderTicks.length; i++) {
			add(sliderTicks[i] = new ColorBlock(1, 11, 0xFF222222));
		}
		add(sliderNode);
	}

	protected abstract void onChange();

	public int getSelectedValue() {
		return selectedVal;
	}

	public void setSelectedValue(int val) {
		this.selectedVal = val;
		// Places the knob using tickDist from the last layout; this does not call onChange().
		sliderNode.x = (int) (x + tickDist * (selectedVal - minVal));
		sliderNode.y = sliderBG.y - 4;
		PixelScene.align(sliderNode);
	}

	public void title(String text) {
		title.text(text);
		layout();
	}

	@Override
	protected void createChildren() {
		super.createChildren();

		add(bg = Chrome.get(Chrome.Type.RED_BUTTON));
		bg.alpha(0.5f);

		add(title = PixelScene.renderTextBlock(9));
		add(this.minTxt = PixelScene.renderTextBlock(6));
		add(this.maxTxt = PixelScene.renderTextBlock(6));

		add(sliderBG = new ColorBlock(1, 1, 0xFF222222));
		sliderNode = Chrome.get(Chrome.Type.RED_BUTTON);
		sliderNode.size(4, 7);

		pointerArea = new PointerArea(0, 0, 0, 0) {
			boolean pressed = false;

			@Override
			protected void onPointerDown(PointerEvent event) {
				pressed = true;
				PointF p = camera().screenToCamera((int) event.current.x, (int) event.current.y);
				// While pressed, the knob follows the pointer, centred on it and gated to run from
				// 2 pixels before the track's start to 2 pixels before its end.
				sliderNode.x = GameMath.gate(sliderBG.x - 2, p.x - sliderNode.width() / 2, sliderBG.x + sliderBG.width() - 2);
				sliderNode.brightness(1.5f);
			}

			@Override
			protected void onDrag(PointerEvent event) {
				if (pressed) {
					PointF p = camera().screenToCamera((int) event.current.x, (int) event.current.y);
					sliderNode.x = GameMath.gate(sliderBG.x - 2, p.x - sliderNode.width() / 2, sliderBG.x + sliderBG.width() - 2);
				}
			}

			@Override
			protected void onPointerUp(PointerEvent event) {
				if (pressed) {
					PointF p = camera().screenToCamera((int) event.current.x, (int) event.current.y);
					sliderNode.resetColor();

					//sets the selected value
					selectedVal = minVal + Math.round((p.x - x) / tickDist);
					selectedVal = (int) GameMath.gate(minVal, selectedVal, maxVal);
					sliderNode.x = x + tickDist * (selectedVal - minVal);
					PixelScene.align(sliderNode);
					onChange();
					Sample.INSTANCE.play(Assets.Sounds.CLICK);
					pressed = false;
				}
			}
		};
		add(pointerArea);
	}

	@Override
	protected void layout() {

		// A title wider than 70% of the slider is rebuilt at size 6 to fit; the block is replaced,
		// so its text is copied over first.
		if (title.width() > 0.7f * width) {
			String titleText = title.text();
			remove(title);
			add(title = PixelScene.renderTextBlock(6));
			title.text(titleText);
		}

		title.setPos(
				x + (width - title.width()) / 2,
				y + 2
		);
		PixelScene.align(title);
		sliderBG.y = y + height() - 8;
		sliderBG.x = x + 2;
		sliderBG.size(width - 5, 1);
		// Pixel spacing between ticks along the track, dividing by 1 for a single-value range. For
		// example, a 100-wide slider has a 95-wide track, so range 0..5 gives 19 per step.
		tickDist = sliderBG.width() / (maxVal - minVal == 0 ? 1 : maxVal - minVal);
		for (int i = 0; i < sliderTicks.length; i++) {
			sliderTicks[i].y = sliderBG.y - 5;
			sliderTicks[i].x = x + 2 + (tickDist * i);
			PixelScene.align(sliderTicks[i]);
		}

		minTxt.setPos(
				x + 1,
				sliderBG.y - 6 - minTxt.height()
		);
		maxTxt.setPos(
				x + width() - maxTxt.width() - 1,
				sliderBG.y - 6 - minTxt.height()
		);

		sliderNode.x = x + tickDist * (selectedVal - minVal) + 0.5f;
		sliderNode.y = sliderBG.y - 3;
		PixelScene.align(sliderNode);

		// The pointer area covers the whole slider, so a press anywhere on it, title included,
		// moves the knob.
		pointerArea.x = x;
		pointerArea.y = y;
		pointerArea.width = width();
		pointerArea.height = height();

		bg.x = x;
		bg.y = y;
		bg.size(width(), height());
	}
}
