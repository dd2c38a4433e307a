/*
 * Slider base that shows the selected value after its title and rewrites the title whenever the
 * selected value changes.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.ui.OptionSlider;

/** 通用滑条基类：把当前值拼到 title 后显示，切换档位立即刷新。 */
public abstract class ValueSlider extends OptionSlider {

	private final String baseTitle;
	/**
	 * Starts at Integer.MIN_VALUE, so the first laid-out update writes the title.
	 */
	private int shownValue = Integer.MIN_VALUE;

	public ValueSlider( String title, String minTxt, String maxTxt, int minVal, int maxVal ) {
		super(title, minTxt, maxTxt, minVal, maxVal);
		baseTitle = stripColon(title);
	}

	// 清掉 baseTitle 可能自带的冒号（中文全角 / 英文半角），免得拼出双冒号
	private static String stripColon( String s ) {
		if (s == null) return "";
		s = s.trim();
		while (s.endsWith(":") || s.endsWith("：")) s = s.substring(0, s.length() - 1).trim();
		return s;
	}

	// 当前显示值拼到 title 末尾；档位变更时刷新
	@Override
	public void update() {
		super.update();
		// Waits until the slider has been given a width.
		if (width() <= 0) return;
		int sel = getSelectedValue();
		if (sel != shownValue) {
			shownValue = sel;
			title(baseTitle.isEmpty() ? String.valueOf(shownValue)
					: baseTitle + "：" + shownValue);
		}
	}
}
