/*
 * Builds a projectile film by hand from pixel rectangles and supplies per-frame drawing offsets.
 * Indices 0–59 are 16-pixel cells in four rows of 15. Indices 60–69 are 22x24 cells in a fifth
 * row.
 */
package com.obletra.shatteredpixeldungeon.sprites.newsprites;

import com.watabou.noosa.TextureFilm;

public class DanmakuSpriteSheet {

	public static final int SIZE = 16;

	public static final TextureFilm film = createCustomFilm();

	private static TextureFilm createCustomFilm() {
		TextureFilm customFilm = new TextureFilm("fpd/png/basic_danmaku_projectiles.png");

		// 第一行: 15个16x16帧 (0-14)
		for (int j = 0; j < 15; j++) {
			customFilm.add(j, j * 16, 0, (j + 1) * 16, 16);
		}

		// 第二行: 15个16x16帧 (15-29)
		for (int j = 0; j < 15; j++) {
			// The row bands are y 0–16, 17–33, 33–49 and 49–65. As an example, frame 47 is j=2 in
			// row four and spans x 32–48, y 49–65.
			customFilm.add(15 + j, j * 16, 17, (j + 1) * 16, 33);
		}

		// 第三行: 15个16x16帧 (30-44)
		for (int j = 0; j < 15; j++) {
			customFilm.add(30 + j, j * 16, 33, (j + 1) * 16, 49);
		}

		// 第四行: 15个16x16帧 (45-59)
		for (int j = 0; j < 15; j++) {
			customFilm.add(45 + j, j * 16, 49, (j + 1) * 16, 65);
		}

		// 第五行: 10个22x24帧 (60-69)
		for (int j = 0; j < 10; j++) {
			customFilm.add(60 + j, j * 22, 74, (j + 1) * 22, 98);
		}

		return customFilm;
	}

	/* 每种弹幕另外的尺寸  for proj */
	public static float offsetX(int imageIndex) {
		float result;

		switch(imageIndex) {
			case 0:
			case 1:
			case 4:
				result = 4; break;
			case 2:
				result = 2; break;
			case 3:
				result = 3; break;
			case 5:
				result = 5; break;

			case 6:
				result = 1; break;
			default:
				result = 0; break;
		}

		return result;
	}
	/**
	 * This is the vertical counterpart. Frame 0 ends up shifted by (4, 3), while indices 1 and 6
	 * get 0 here.
	 */
	public static float offsetY(int imageIndex) {
		float result;

		switch(imageIndex) {
			case 0:
				result = 3; break;
			case 2:
			case 5:
				result = 2; break;
			case 3:
			case 4:
				result = 1; break;

			default:
				result = 0; break;
		}

		return result;
	}

}
