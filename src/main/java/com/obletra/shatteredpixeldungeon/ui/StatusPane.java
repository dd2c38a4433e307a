/*
 * Draws the hero's status HUD: background, avatar, a segmented health bar with its text, the
 * experience bar and level, buff icons, a compass, a busy ring and a row of focus pips shown while
 * a DanmakuPactBuff is active. The constructor adds children in draw order. layout() places them
 * for the large or compact style. update() reads Dungeon.hero every frame, recomputes the bar
 * segment boundaries and rebuilds text only when the tracked values change. The nested classes
 * draw slanted bars whose vertices are reshaped, a bordered variant, and an ice bar whose crack
 * lines are built as quad sets.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDAction;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.effects.RingArc;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.windows.WndHero;
import com.obletra.shatteredpixeldungeon.windows.WndKeyBindings;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Quad;
import com.watabou.input.GameAction;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.Visual;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.ColorMath;
import com.watabou.utils.GameMath;

import java.nio.FloatBuffer;

/**
 * Large mode uses a 160px-wide background and 128px bars. Compact mode stretches the background to
 * the component width and uses 50px bars.
 */
public class StatusPane extends Component {

	private NinePatch bg;
	private Image avatar;
	private Button heroInfo;
	/**
	 * The constructor resets this to 0. While it exceeds 0.33, update counts it down by elapsed
	 * time and blinks the avatar yellow.
	 */
	public static float talentBlink;
	/**
	 * Phase in [0,1) that advances only while health is at or below 30%, and picks the colour from
	 * warningColors.
	 */
	private float warning;

	/**
	 * Used inside abs(cos), this gives a blink period of π/1.5π = 2/3 second.
	 */
	public static final float FLASH_RATE = 4.712389f; // 角频率 1.5π

	private boolean large = false;

	/**
	 * Read on each call, so the theme active when the pane is built decides every texture region
	 * below.
	 */
	private static String asset() {
		return UITheme.current().statusAsset;
	}

	public StatusPane(boolean lrg){
		super();
		large = lrg;

		if(large) {
			// The NinePatch margins (left 33, right 4) keep the avatar frame and the right edge
			// unstretched when layout widens the background to 160.
			bg = new NinePatch(asset(), 0, 64, 41, 39, 33, 0, 4, 0);
		} else {
			bg = new NinePatch(asset(), 0, 0, 128, 36, 85, 0, 45, 0);
		}

		add( bg );

		focusBar = new DanmakuFocusBar();
		add( focusBar );

		parallaxSky = new ParallaxSkyView();
		// The sky view is hidden under light themes, and its foreground overlay is only added for
		// dark themes.
		parallaxSky.visible = !UITheme.current().light();
		add(parallaxSky);
		
		heroInfo = new Button() {

			@Override
			protected void onClick() {
				Camera.main.panTo( Dungeon.hero.sprite.center(), 5f );
				GameScene.show( new WndHero() );
			}

			@Override
			public GameAction keyAction() {
				return SPDAction.HERO_INFO;
			}

			@Override
			protected String hoverText() {
				return Messages.titleCase(Messages.get(WndKeyBindings.class, "hero_info"));
			}

		};
		add( heroInfo );

		// The avatar is added after the sky so it draws above it. The overlay added next draws
		// above the avatar.
		avatar = HeroSprite.avatar( Dungeon.hero );
		add( avatar );

		if(!UITheme.current().light()) {
			add(parallaxSky.getForegroundOverlay());
		}

		talentBlink = 0;

		// Fixed at construction: it points to the level entrance once the amulet is obtained,
		// otherwise to the exit.
		compass = new Compass( Statistics.amuletObtained ? Dungeon.level.entrance() : Dungeon.level.exit() );
		add( compass );

		if(large) {
			rawShielding = new Image( asset(), 0, 112, 128, 9 );
		}
		else{
			rawShielding = new Image( asset(), 0, 40, 50, 4 );
		}
		// rawShielding and shieldedHP are created here, but update sets their scale.x to 0 every
		// frame, so they never show.
		rawShielding.alpha(0.5f);
		add( rawShielding );

		if(large) {
			shieldedHP = new Image( asset(), 0, 112, 128, 9 );
		}
		else{
			shieldedHP = new Image( asset(), 0, 40, 50, 4 );
		}
		add( shieldedHP );

		if(large) {
			hp = new Image( asset(), 0, 103, 128, 9 );
		}
		else{
			hp = new Image( asset(), 0, 36, 50, 4 );
		}
		// Stays invisible; its x, y and height serve as the anchor for every bar segment, the HP
		// text and the focus pips.
		hp.visible = false;
		add( hp );

		// 统一的 HP 分段渲染条
		hpBar = new HpExtraBar(HpExtraBar.Kind.HP, large, asset());
		// update assigns this bar the pixel range [0,b1). The three bars after it take the
		// following slices of the same row.
		add(hpBar);
		// 附加生命条：金色分段条，构造和 HP 条一致，颜色在 HpExtraBar 内部决定
		extraHpBar = new HpExtraBar(HpExtraBar.Kind.GOLD, large, asset());
		extraHpBar.visible = false;
		add(extraHpBar);
		// 霜护条：默认隐藏
		frostBarrierBar = new HpExtraBar(HpExtraBar.Kind.FROST, large, asset());
		frostBarrierBar.visible = false;
		add(frostBarrierBar);
		// 护盾条：默认隐藏
		shieldBar = new HpExtraBar(HpExtraBar.Kind.SHIELD, large, asset());
		shieldBar.visible = false;
		add(shieldBar);
		
		if(large) {
			Dot = new Image( asset(), 0, 103, 128, 9 );
		}
		else{
			Dot = new Image( asset(), 0, 36, 50, 4 );
		}
		Dot.hardlight(0x000000);
		Dot.alpha(0.35f);
		Dot.visible = false;
		add( Dot );

		// HP 内的 DOT 损失区
		dotBar = new HpExtraBar(HpExtraBar.Kind.DOT, large, asset());
		dotBar.hardlight(0x000000);
		dotBar.alpha(0.35f);
		dotBar.visible = false;
		add(dotBar);

		hpText = new BitmapText( PixelScene.pixelFont);
		hpText.alpha(0.6f);
		add(hpText);

		// 附加生命 HP 文本（金色）
		extraHpText = new BitmapText(PixelScene.pixelFont);
		extraHpText.hardlight(0xFFFFE066);
		extraHpText.alpha(0.95f);
		extraHpText.visible = false;
		add(extraHpText);

		// 霜护 HP 文本（冰蓝）
		frostText = new BitmapText(PixelScene.pixelFont);
		frostText.hardlight(0xFF70C4EF);
		frostText.alpha(0.95f);
		frostText.visible = false;
		add(frostText);

		// 护盾 HP 文本
		shieldText = new BitmapText(PixelScene.pixelFont);
		shieldText.hardlight(0xFFE2F0F8);
		shieldText.alpha(0.618f);
		shieldText.visible = false;
		add(shieldText);

		maxText = new BitmapText(PixelScene.pixelFont);
		maxText.alpha(0.6f);
		maxText.visible = false;
		add(maxText);

		// 在 hpBar 上添加一个用于触发 HeroInfo 的按钮
		heroInfoOnBar = new Button(){
			@Override
			protected void onClick() {
				Camera.main.panTo( Dungeon.hero.sprite.center(), 5f );
				GameScene.show( new WndHero() );
			}
		};
		add(heroInfoOnBar);

		if(large) {
			exp = new Image( asset(), 0, 121, 128, 7 );
		}
		else{
			// The 16x1 compact region is stretched in update to a fraction of the full pane width.
			exp = new Image( asset(), 0, 44, 16, 1 );
		}
		add( exp );

		// Only exists in large mode. In compact mode it stays null, which is why alpha() checks
		// it.
		if(large) {
			expText = new BitmapText(PixelScene.pixelFont);
			expText.hardlight(UITheme.current().hudTextColor);
			expText.alpha(0.6f);
			add(expText);
		}

		level = new BitmapText( PixelScene.pixelFont);
		level.hardlight(UITheme.current().light() ? 0xFFFFFF : UITheme.current().hudTextColor);
		add( level );

		buffs = new BuffIndicator( Dungeon.hero, large);
		add( buffs );

		// 忙碌指示圆环（使用 RingArc 实现扇形扫掠）
		counter = new RingArc(32, 4.25f, 4.95f);
		// Starts grey. update recolours it and sets its sweep every frame, and layout centres it
		// on the busy indicator.
		counter.color(0x808080, true); // 忙碌样式：灰
		add(counter);

		busy = new BusyIndicator();
		add(busy);
	}

	@Override
	protected void layout() {

		// The height is forced here whatever size the caller set: 39 for large, 32 for compact.
		height = large ? 39 : 32;

		bg.x = x;
		bg.y = y;

		if(large) {
			bg.size(160, bg.height);
		}
		else{
			bg.size( width, bg.height);
		}

		// Centres the avatar at (bg.x+15, bg.y+15) in large mode or (bg.x+15, bg.y+16) in compact
		// mode.
		avatar.x = bg.x - (avatar.width()/2)+15;
		avatar.y = bg.y - (avatar.height()/2)+( large ? 15 : 16);
		PixelScene.align(avatar);

		// 统景表盘：独立视区（沿用 avatar 的 1px 内缩规则）
		if(parallaxSky != null) {
			// The sky viewport sits 1px inside the background corner and has a fixed 20x23 size.
			float vLeft = bg.x + 1;
			float vTop = bg.y + 1;
			// 保持 avatar 的 20x23，避免始终方形窗口
			float vWidth = 20;
			float vHeight = 23;
			parallaxSky.setViewRect(vLeft, vTop, vWidth, vHeight);
		}

		heroInfo.setRect( x, y + (large ? 0 : 1), 30, large ? 40 : 30 );

		// Subtracting the compass origin puts its pivot on the avatar centre, so it rotates in
		// place.
		compass.x = avatar.x + avatar.width() / 2f - compass.origin.x;
		compass.y = avatar.y + avatar.height() / 2f - compass.origin.y;
		PixelScene.align(compass);

		exp.x = x;
		exp.y = y;

		if(large) {

			exp.x = x+30;
			exp.y = y+30;

			hp.x = shieldedHP.x = rawShielding.x = Dot.x = x+30;
			hp.y = shieldedHP.y = rawShielding.y = Dot.y = y+19;

			hpText.scale.set(1);
			if(extraHpText != null) {
				extraHpText.scale.set(1);
			}
			if (frostText != null) {
				frostText.scale.set(1);
			}
			if(shieldText != null) {
				shieldText.scale.set(1);
			}
			if(maxText != null) {
				maxText.scale.set(1);
			}
			// The text is re-placed here because its position depends on hp.x, hp.y and the scale
			// just set. update only refreshes it when the values change.
			updateHpText(Dungeon.hero.HP, Dungeon.hero.shielding(), Dungeon.hero.frostBarrier(), Dungeon.hero.HT, Dungeon.hero.extraHP());

			// This centres over the 128px bar. update recentres it every frame on hp.x, which
			// equals exp.x in large mode (both x+30).
			expText.x = exp.x + (128 - expText.width())/2f;
			expText.y = exp.y;
			PixelScene.align(expText);

			// 对齐 heroInfoOnBar 的位置
			heroInfoOnBar.setRect(heroInfo.right(), y+19, 130, 20);

			buffs.setRect(x+31, y, 128, 16);

			busy.x = x+bg.width+1;
			busy.y = y+bg.height-9;

		} else {

			hp.x = shieldedHP.x = rawShielding.x = Dot.x = x+30;
			hp.y = shieldedHP.y = rawShielding.y = Dot.y = y+3;

			// Compact text is drawn at half scale, snapped by PixelScene.align, and every
			// companion text copies that scale so their widths add up consistently.
			hpText.scale.set(PixelScene.align(0.5f));
			if(extraHpText != null) {
				extraHpText.scale.set(hpText.scale);
			}
			if (frostText != null) {
				frostText.scale.set(hpText.scale);
			}
			if(shieldText != null) {
				shieldText.scale.set(hpText.scale);
			}
			if(maxText != null) {
				maxText.scale.set(hpText.scale);
			}
			updateHpText(Dungeon.hero.HP, Dungeon.hero.shielding(), Dungeon.hero.frostBarrier(), Dungeon.hero.HT, Dungeon.hero.extraHP());

			// 紧凑布局下也更新 heroInfoOnBar 位置
			heroInfoOnBar.setRect(heroInfo.right(), y, 50, 9);

			buffs.setRect(x+31, y+9, 50, 8);

			busy.x = x+1;
			busy.y = y+33;
		}

		// Runs after busy is placed in either branch, so the ring follows the indicator's centre.
		counter.point(busy.center());
	}

	/**
	 * Dark, bright, dark, so interpolating over a phase that wraps from 1 back to 0 pulses without
	 * a jump.
	 */
	private static final int[] warningColors = {0x660000, 0xCC0000, 0x660000};

	/**
	 * When the hero's tier differs from this value, update rebuilds the avatar image.
	 */
	private int lastTier = 0;

	private Image rawShielding;

	private Image shieldedHP;

	private Image hp;

	private HpExtraBar hpBar;
	private HpExtraBar dotBar;
	private HpExtraBar extraHpBar;
	private HpExtraBar frostBarrierBar;
	private HpExtraBar shieldBar;

	private Image Dot;

	private BitmapText hpText;

	// 附加生命 HP 文本
	private BitmapText extraHpText;

	private BitmapText frostText;
	private BitmapText shieldText;
	private BitmapText maxText;

	// 在 hpBar 上覆盖的触发按钮（推到 heroInfo 右侧）
	private Button heroInfoOnBar;

	private Image exp;

	// 经验数值文本（前/总）
	private BitmapText expText;

	// 记录上一次的等级
	private int lastLvl = -1;

	private BitmapText level;

	private BuffIndicator buffs;

	private Compass compass;

	private BusyIndicator busy;

	private RingArc counter;

	private DanmakuFocusBar focusBar;

	private ParallaxSkyView parallaxSky;

	private int oldHP = 0;
	private int oldShield = 0;
	private int oldFrost = 0;
	private int oldMax = 0;
	/**
	 * Starting at -1 makes the first update's comparison differ for any non-negative extra value,
	 * which forces the first text refresh.
	 */
	private int oldExtra = -1;
	private int oldExp = -1;
	private int oldMaxExp = -1;
	
	// 上一次设置的圆环颜色
	private int lastCounterColor = -1;

	@Override
	public void update() {
		super.update();
		
		int health  = Dungeon.hero.HP;
		int shield  = Dungeon.hero.shielding();
		int frost   = Dungeon.hero.frostBarrier();
		int max     = Dungeon.hero.HT;
		int extra   = Dungeon.hero.extraHP();
		int incomingDOT = Dungeon.hero.incomingDOT();

		// Tint priority: dead grey, then the low-health pulse, then the talent blink, otherwise
		// the normal colours.
		if( !Dungeon.hero.isAlive() ) {
			avatar.tint(0, 0.5f);
		} else if ((float)health / max <= 0.3f) {
			// The pulse speeds up as health falls. At 30% it advances 5*(0.4-0.3)=0.5 cycles per
			// second; at 10% it advances 1.5.
			warning += Game.elapsed * 5f * (0.4f - (float)health / max);
			warning %= 1f;
			avatar.tint(ColorMath.interpolate(warning, warningColors), 0.5f);
		} else if (talentBlink > 0.33f){
			talentBlink -= Game.elapsed;
			avatar.tint(1, 1, 0, (float) Math.abs(Math.cos(talentBlink * FLASH_RATE)) / 2);
		} else {
			avatar.resetColor();
		}

		// 计算五段宽度：HP / Extra / FrostBarrier / Shield / DOT（DOT 覆盖在前四段的末端）
		int barWidth = large ? 128 : 50;
		// The scale is the larger of max+extra and the sum of all current pools, so overflow from
		// shields still fits the bar. Example: max 100, health 80, frost 10, shield 30 gives 120.
		// On a 50px bar, b1=round(33.3)=33, b2=33, b3=round(37.5)=38 and b4=50.
		float totalCap = Math.max(max + extra, health + extra + frost + shield);
		int b1 = Math.round(barWidth * (float)health / totalCap);
		int b2 = Math.round(barWidth * (float)(health + extra) / totalCap);
		int b3 = Math.round(barWidth * (float)(health + extra + frost) / totalCap);
		int b4 = Math.round(barWidth * (float)(health + extra + frost + shield) / totalCap);
		// 保证存在附加生命/霜护/护盾时对应段至少 1px
		if (extra > 0) {
			if (b2 == b1) b2 = b1 + 1;
		}
		if (frost > 0) {
			if (b3 <= b2) b3 = b2 + 1;
		}
		if (shield > 0) {
			if (b4 <= b3) b4 = b3 + 1;
		}
		// Clamping runs from right to left so the order b2≤b3≤b4≤barWidth holds. Example: health
		// 100/100 plus shield 1 gives b3=50, pushed b4=51, clamped back to 50, so the shield slice
		// becomes empty.
		b4 = Math.min(b4, barWidth);
		b3 = Math.min(b3, b4);
		b2 = Math.min(b2, b3);

		// 五段：
		// [0,b1) HP — hpBar
		// [b1,b2) Extra — extraHpBar
		// [b2,b3) Frost — frostBarrierBar
		// [b3,b4) Shield — shieldBar
		// [b4-dotW,b4) DOT — dotBar
		float healthW = b1;
		float extraW = b2 - b1;
		float frostW = b3 - b2;
		float shieldW = b4 - b3;
		// The x is rounded so every segment starts on a whole pixel. An absent pool gets an empty
		// range (start equals end).
		float bx = Math.round(hp.x);
		float by = hp.y;
		hpBar.setRange(bx, by, 0, b1);
		extraHpBar.setRange(bx, by, b1, extra > 0 ? b2 : b1);
		frostBarrierBar.setRange(bx, by, b2, frost > 0 ? b3 : b2);
		shieldBar.setRange(bx, by, b3, shield > 0 ? b4 : b3);
		// 隐藏旧的 shielding 块
		shieldedHP.scale.x = 0;
		rawShielding.scale.x = 0;
		// DOT livebar
		int dotW = Math.min(Math.round((incomingDOT / totalCap) * barWidth), b4);
		dotBar.setRange(bx, by, b4 - dotW, dotW > 0 ? b4 : b4 - dotW);

		// 仅在 HP / Shield / Frost / Extra / 最大HP 任一变化时刷新文本
		if (oldHP != health || oldShield != shield || oldFrost != frost || oldMax != max || oldExtra != extra) {
			updateHpText(health, shield, frost, max, extra);
			oldHP = health;
			oldShield = shield;
			oldFrost = frost;
			oldMax = max;
			oldExtra = extra;
		}

		int curExp = Dungeon.hero.exp;
		int curMaxExp = Dungeon.hero.maxExp();

		if(large) {
			// The large region is 128px wide, so the scale equals exp/maxExp directly.
			exp.scale.x = (128f / exp.width) * curExp / curMaxExp;
			if (curExp != oldExp || curMaxExp != oldMaxExp) {
				oldExp = curExp;
				oldMaxExp = curMaxExp;
				expText.text(curExp + "/" + curMaxExp);
				expText.measure();
			}

			// 居中显示
			expText.x = hp.x + (128 - expText.width())/2f;

		} else {
			// The compact region is 16px wide. Example: exp 30 of 60 on a 160-wide pane gives a
			// scale of 10*0.5=5, which is 80px.
			exp.scale.x = (width / exp.width) * curExp / curMaxExp;
		}

		int expLvl = Dungeon.hero.lvl;
		if (expLvl != lastLvl) {

			// lastLvl starts at -1, so the first frame only sets the level text. Any later level
			// change also bursts stars.
			if (lastLvl != -1) {
				showStarParticles();
			}

			lastLvl = expLvl;
			if(large) {
				level.text("lv. "+lastLvl);
				level.measure();
				// Centred in the 30px avatar column, below the avatar.
				level.x = x + (30 - level.width())/2f;
				level.y = y + 33 - level.baseLine()/2f;
			} else {
				level.text(Integer.toString(lastLvl));
				level.measure();
				level.x = x + 27.5f - level.width() / 2f;
				level.y = y + 28 - level.baseLine() / 2f;
			}
			PixelScene.align(level);
		}

		DanmakuPactBuff pactBuff = Dungeon.hero.buff(DanmakuPactBuff.class);
		if (pactBuff != null) {
			focusBar.visible = true;
			// The pips sit just under the hp anchor. updateDisplay skips work when nothing has
			// changed.
			focusBar.updateDisplay(pactBuff.focus, hp.x, hp.y + hp.height, large ? 128 : 50, large);
		} else {
			focusBar.visible = false;
		}

		int tier = Dungeon.hero.tier();
		if (tier != lastTier) {
			lastTier = tier;
			avatar.copy(HeroSprite.avatar(Dungeon.hero));
		}

		int skyMode = SPDSettings.heroSkyMode();
		if (skyMode == 3) {
			// This is the fractional part of game time, running down. Example: now 2.25 gives a
			// sweep of 0.75, and at each whole number the sweep is 0.
			float sweep = (1f - (Actor.now() % 1f)) % 1f; // 每秒一圈
			if (lastCounterColor != 0x808080) {
				lastCounterColor = 0x808080;
				counter.color(0x808080, true);
			}
			counter.setSweep(sweep);
		} else {
			// 其它模式：按昼夜着色
			boolean useNight = ParallaxSkyView.resolveIsNight(skyMode);
			// Night uses blue and day uses amber. The colour is cached so counter.color runs only
			// on a switch.
			int targetCol = useNight ? 0x407098 : 0x9E7828;
			if (lastCounterColor != targetCol) {
				lastCounterColor = targetCol;
				counter.color(targetCol, true);
			}
			// 同步忙碌指示器的 sweep
			counter.setSweep(busy.getSweep());
		}
	}
	
	/**
	 * Shows plain "health/max" when no extra, frost or shield is present. Otherwise it writes
	 * separate texts in this order: health, +frost, +shield, /max, +extra. Example:
	 * "80+10+5/100+20".
	 */
	private void updateHpText(int health, int shield, int frost, int max, int extra) {
		if (hpText == null) return;
		if (extra <= 0 && shield <= 0 && frost <= 0){
			hpText.text(health + "/" + max);
			hpText.measure();
			if (extraHpText != null) extraHpText.visible = false;
			if (frostText != null) frostText.visible = false;
			if (shieldText != null) shieldText.visible = false;
			if(maxText != null) maxText.visible = false;
			if (large) {
				hpText.x = hp.x + (128 - hpText.width()) / 2f;
				hpText.y = hp.y + 1;
			} else {
				hpText.x = hp.x + 1;
				// Centres the text vertically within the 4px compact hp strip using the scaled
				// baseline.
				hpText.y = hp.y + (hp.height - (hpText.baseLine() + hpText.scale.y)) / 2f - 0.001f;
			}
			PixelScene.align(hpText);
		} else {
			hpText.text(Integer.toString(health));
			hpText.measure();
			// The widths are summed before anything is placed, because large mode centres the
			// whole run in 128px.
			float totalWidth = hpText.width();
			
			// frost：(+50) 霜护文本
			if (frost > 0) {
				frostText.text("+" + frost);
				frostText.measure();
				frostText.visible = true;
				totalWidth += frostText.width();
			} else if (frostText != null) {
				frostText.visible = false;
			}
			// shield：(+50) 护盾文本
			if (shield > 0) {
				shieldText.text("+" + shield);
				shieldText.measure();
				shieldText.visible = true;
				totalWidth += shieldText.width();
			} else if (shieldText != null) {
				shieldText.visible = false;
			}
			// max：(/100) 血量上限
			maxText.text("/" + max);
			maxText.measure();
			maxText.visible = true;
			totalWidth += maxText.width();

			// extra：(+100) 金色附加生命文本
			if (extra > 0) {
				extraHpText.text("+" + extra);
				extraHpText.measure();
				extraHpText.visible = true;
				totalWidth += extraHpText.width();
			} else if (extraHpText != null) {
				extraHpText.visible = false;
			}
			
			float startX, textY;
			if (large) {
				startX = hp.x + (128 - totalWidth) / 2f;
				textY = hp.y + 1;
			} else {
				startX = hp.x + 1;
				textY = hp.y + (hp.height - (hpText.baseLine() + hpText.scale.y)) / 2f - 0.001f;
			}
			
			// 依次放置
			hpText.x = startX;
			hpText.y = textY;
			PixelScene.align(hpText);
			
			float curX = hpText.x + hpText.width();
			if (frost > 0) {
				frostText.x = curX;
				frostText.y = textY;
				PixelScene.align(frostText);
				curX += frostText.width();
			}
			if (shield > 0) {
				shieldText.x = curX;
				shieldText.y = textY;
				PixelScene.align(shieldText);
				curX += shieldText.width();
			}
			maxText.x = curX;
			maxText.y = textY;
			PixelScene.align(maxText);
			curX += maxText.width();
			if (extra > 0) {
				extraHpText.x = curX;
				extraHpText.y = textY;
				PixelScene.align(extraHpText);
				curX += extraHpText.width();
			}
		}
	}

	/**
	 * Rebuilds the avatar image from the hero's current state on demand, in the same way the tier
	 * check in update does.
	 */
	public void updateAvatar() {
		avatar.copy( HeroSprite.avatar( Dungeon.hero ) );
	}

	public void alpha( float value ) {
		// The value is clamped to [0,1], and each child's base transparency is multiplied by it.
		// Example: dotBar at 0.35*value keeps its relative darkness as the pane fades.
		value = GameMath.gate( 0, value, 1 );
		bg.alpha(value);
		avatar.alpha(value);
		// HP 分段条与 DOT 条的透明度
		rawShielding.alpha(0.5f * value);
		shieldedHP.alpha(value);
		hp.alpha(value);
		if (hpBar != null)  hpBar.alpha(value);
		if (dotBar != null)  dotBar.alpha(0.35f * value);
		if (extraHpBar != null) extraHpBar.alpha(value);
		if (frostBarrierBar != null) frostBarrierBar.alpha(value);
		if (shieldBar != null) shieldBar.alpha(0.5f * value);
		if (Dot != null)  Dot.alpha(0.35f * value);
		hpText.alpha(0.6f * value);
		if (extraHpText != null) {
			extraHpText.alpha(0.95f * value);
		}
		if (frostText != null) {
			frostText.alpha(0.95f * value);
		}
		if (shieldText != null) {
			shieldText.alpha(0.618f * value);
		}
		if (maxText != null) {
			maxText.alpha(0.6f * value);
		}
		exp.alpha(value);
		if(expText != null) expText.alpha(0.6f * value);
		level.alpha(value);
		compass.alpha(value);
		// 忙碌指示器调低透明度，避免喧宾夺主
		counter.alpha(0.22f * value);
		busy.alpha(0.25f * value);

	}

	public void showStarParticles(){
		// Reuses a dead Emitter child if one exists and bursts 12 star specks from the avatar
		// centre.
		Emitter emitter = recycle( Emitter.class );
		emitter.revive();
		emitter.pos(avatar.center());
		emitter.burst( Speck.factory( Speck.STAR ), 12 );
	}

	/**
	 * A row of 15 diamonds, made of squares rotated 45° about their centres. Each is a 6px white
	 * border with a 4px inner square that is white when filled and black when empty.
	 */
	public static class DanmakuFocusBar extends Group {

		private ColorBlock[] borders = new ColorBlock[15];
		private ColorBlock[] inners = new ColorBlock[15];

		public DanmakuFocusBar(){
			super();

			for (int i = 0; i < 15; i++){
				borders[i] = new ColorBlock( 6, 6, 0xFFFFFFFF);
				((ColorBlock) borders[i]).angle = 45;
				borders[i].origin.set(3, 3);
				add(borders[i]);
				inners[i] = new ColorBlock( 4, 4, 0xFF000000);
				((ColorBlock) inners[i]).angle = 45;
				inners[i].origin.set(2, 2);
				add(inners[i]);
			}
		}

		private int lastFocus = -1;
		/**
		 * The NaN start values never compare equal, so the first updateDisplay call always lays
		 * the pips out.
		 */
		private float lastBarX = Float.NaN;
		private float lastBarBottom = Float.NaN;
		private float lastBarWidth = Float.NaN;
		private boolean lastLarge = false;

		public void updateDisplay(int nFocus, float barX, float barBottom, float barWidth, boolean large){
			// 参数均未变化时跳过重新布局
			if (nFocus == lastFocus && barX == lastBarX && barBottom == lastBarBottom
				&& barWidth == lastBarWidth && large == lastLarge) {
				return;
			}
			lastFocus = nFocus;
			lastBarX = barX;
			lastBarBottom = barBottom;
			lastBarWidth = barWidth;
			lastLarge = large;

			float yPos = large ?  barBottom + 4 : barBottom + 2;
			float scale = large ? 1 : 0.5f;

			// Pip centres are spread over the bar width minus one pip, then tightened by 13/14.
			// Large: (128-6)/14=8.71, so the gap is 8.09 and the last centre sits at barX+116.3.
			// Compact: 3.36, so the gap is 3.12 and the last centre sits near barX+45.1.
			float oldGap = (barWidth - 6 * scale) / 14f;
			float gap = oldGap * 13f / 14f;
			
			// 让首个 Focus 的中心落在血条左侧起点（偏移半个方块宽 3）
			float startX = barX + 3 * scale;
			
			for (int i = 0; i < 15; i++){
				float xPos = startX + gap * i;
				borders[i].x = xPos - 3 * scale;
				borders[i].y = yPos - 3 * scale;
				borders[i].scale.set(scale);
				inners[i].x = xPos - 2 * scale;
				inners[i].y = yPos - 2 * scale;
				inners[i].scale.set(scale);
				// The first nFocus pips are filled. Values of 15 or more fill every pip, and 0 or
				// less fills none.
				inners[i].color( i < nFocus ? 0xFFFFFFFF : 0xFF000000);
			}
		}
	}

	/**
	 * 平行四边形进度条：底边相对顶边向左偏移 slant
	 */
	public static class ParallelogramBar extends Image {

		protected float barW = 0;
		protected float barH = 0;
		protected float slant = 0;

		/**
		 * A zero origin keeps scaling and rotation anchored at the top-left corner, which the
		 * vertex offsets assume.
		 */
		public ParallelogramBar(SmartTexture texture) {
			super(texture);
			origin.set(0, 0);
		}

		public ParallelogramBar(int... colors) {
			this(createVerticalGradient(colors));
		}

		// 颜色自上而下排列，生成 1 像素宽的竖向渐变纹理
		private static SmartTexture createVerticalGradient(int... colors) {
			// One colour gives a solid texture. Several colours give a 1xN pixmap, one row per
			// colour from top to bottom.
			if (colors.length == 1) {
				return TextureCache.createSolid(colors[0]);
			}
			Pixmap pixmap = new Pixmap(1, colors.length, Pixmap.Format.RGBA8888);
			for (int i = 0; i < colors.length; i++) {
				int c = colors[i];
				// ARGB → RGBA
				pixmap.drawPixel(0, i, c << 8 | c >>> 24);
			}
			return TextureCache.get(pixmap);
		}

		public void setParallelogram(float x, float y, float width, float height, float slant) {
			this.x = x;
			this.y = y;
			// Position updates always apply. The vertices are only rewritten when the size or
			// slant changes.
			if (barW != width || barH != height || this.slant != slant) {
				barW = width;
				barH = height;
				this.slant = slant;
				this.width = width;
				this.height = height;
				updateVertices();
			}
		}

		@Override
		protected void updateVertices() {
			if (vertices == null) {
				return;
			}
			// 左上
			vertices[0] = 0;
			vertices[1] = 0;
			// 右上
			vertices[4] = barW;
			vertices[5] = 0;
			// 右下
			vertices[8] = barW - slant;
			vertices[9] = barH;
			// 左下
			vertices[12] = -slant;
			vertices[13] = barH;
			// Flags the changed vertices so the image uploads them before its next draw.
			dirty = true;
		}
	}

	public static class BorderedParallelogramBar extends Group {

		private ParallelogramBar border;
		private ParallelogramBar inner;

		public BorderedParallelogramBar(int borderColor, int... innerColors) {
			border = new ParallelogramBar(borderColor);
			add(border);
			inner = new ParallelogramBar(innerColors);
			add(inner);
		}

		public void setParallelogram(float x, float y, float width, float height, float slant) {
			border.setParallelogram(x, y, width, height, slant);
			// The border is 0.75px thick on bars taller than 6px and 0.5px otherwise.
			float by = height > 6 ? 0.75f : 0.5f;
			float bx = height > 6 ? 0.75f : 0.5f;
			// When the bar is too small to hold an inset, the inner fill is hidden and only the
			// border shows.
			if (width > bx * 2 && height > by * 2) {
				inner.visible = true;
				// 内层按边框厚度收缩，并保持与外层相同的倾斜比例
				float innerH = height - by * 2;
				// The slant is scaled by height so the inner edges stay parallel to the outer
				// ones. Example: height 9, slant 3, width 100 gives inner height 7.5, slant 2.5, x
				// = x-0.25+0.75 = x+0.5 and width 98.5.
				float innerSlant = slant * (innerH / height);
				float innerX = x - slant * (by / height) + bx;
				float innerW = width - bx * 2;
				inner.setParallelogram(innerX, y + by, innerW, innerH, innerSlant);
			} else {
				inner.visible = false;
			}
		}

		public void alpha(float value) {
			border.alpha(value);
			inner.alpha(value);
		}
	}

	public static class CrackedIceBar extends Group {

		/**
		 * Six gradient stops from top to bottom, dark to light and back, give the ice its rounded
		 * shading.
		 */
		private ParallelogramBar base = new ParallelogramBar(0xFF1E5276, 0xFF3582A8, 0xFF4EACDC, 0xFF78D2F8, 0xFF4EACDC,
				0xFF28648C);
		private CrackedIceMesh mesh;

		public CrackedIceBar() {
			base.alpha(0.85f);
			add(base);
			mesh = new CrackedIceMesh();
			add(mesh);
		}

		/**
		 * Both layers always receive the same geometry, so the cracks line up with the base shape.
		 */
		public void setParallelogram(float x, float y, float width, float height, float slant) {
			base.setParallelogram(x, y, width, height, slant);
			mesh.setParallelogram(x, y, width, height, slant);
		}

		public void alpha(float value) {
			base.alpha(0.85f * value);
			mesh.alpha(value);
		}

		// 冰裂纹：每条裂纹由一个暗色阴影四边形和一个亮色四边形组成
		private static class CrackedIceMesh extends Visual {

			private float barW = 0;
			private float barH = 0;
			private float slant = 0;

			/**
			 * Caps how many quads each buffer can hold. Segments beyond the cap are not added.
			 */
			private static final int MAX_SEGMENTS = 512;

			private FloatBuffer lightBuffer;
			private FloatBuffer darkBuffer;
			private int lightCount = 0;
			private int darkCount = 0;
			private boolean dirty = false;

			// 每组裂纹的线段：{x0, y0, x1, y1}，x 为像素偏移，y 为相对条高的比例
			private static final float[][][] GLASS_IMPACT_CLUSTERS = {
				{
					{0f, 0f, 2.8f, -0.48f}, {0f, 0f, 2.2f, 0.46f}, {0f, 0f, -2.6f, -0.45f}, {0f, 0f, -2.4f, 0.48f},
					{0f, 0f, 0.5f, 0.5f}, {0f, 0f, -0.4f, -0.5f}, {0f, 0f, 3.6f, -0.12f}, {0f, 0f, -3.5f, 0.15f},
					{1.3f, -0.22f, 1.1f, 0.22f}, {1.1f, 0.22f, 0.2f, 0.35f}, {0.2f, 0.35f, -0.9f, 0.24f},
					{-0.9f, 0.24f, -1.2f, -0.2f}, {-1.2f, -0.2f, -0.2f, -0.36f}, {-0.2f, -0.36f, 1.3f, -0.22f},
					{2.0f, -0.34f, 2.6f, -0.1f}, {-1.8f, 0.34f, -2.5f, 0.12f}, {1.8f, 0.35f, 2.2f, 0.46f}
				},
				{
					{-3.6f, -0.48f, 0f, 0f}, {0f, 0f, 3.8f, 0.48f}, {0f, 0f, -1.8f, 0.48f}, {0f, 0f, 1.9f, -0.48f},
					{-1.5f, 0f, -0.2f, 0.48f}, {1.5f, 0f, 0.3f, -0.48f}, {-1.8f, -0.24f, -0.8f, -0.38f},
					{0.8f, 0.18f, 1.7f, 0.32f}, {1.9f, -0.44f, 2.8f, -0.2f}, {-1.8f, 0.46f, -2.6f, 0.22f},
					{2.5f, 0.1f, 3.5f, 0.35f}, {-2.4f, -0.12f, -3.2f, -0.38f}
				},
				{
					{0f, 0f, 2.2f, -0.48f}, {0f, 0f, 3.4f, 0.18f}, {0f, 0f, 1.8f, 0.48f}, {0f, 0f, -2.2f, -0.46f},
					{0f, 0f, -3.2f, 0.12f}, {0f, 0f, -1.7f, 0.48f}, {0f, 0f, 0.8f, -0.48f}, {0f, 0f, -0.7f, 0.48f},
					{0.8f, -0.18f, 1.2f, 0.06f}, {1.2f, 0.06f, 0.6f, 0.18f}, {0.6f, 0.18f, -0.6f, 0.18f},
					{-0.6f, 0.18f, -1.2f, 0.04f}, {-1.2f, 0.04f, -0.8f, -0.16f}, {-0.8f, -0.16f, 0.8f, -0.18f},
					{1.6f, -0.35f, 2.4f, 0.12f}, {2.4f, 0.12f, 1.3f, 0.36f}, {-1.5f, 0.36f, -2.4f, 0.08f},
					{-2.4f, 0.08f, -1.6f, -0.32f}
				}
			};

			public CrackedIceMesh() {
				super(0, 0, 0, 0);
				origin.set(0, 0);
				// Each buffer holds up to MAX_SEGMENTS quads: one for the highlight lines, one for
				// their shadows.
				lightBuffer = Quad.createSet(MAX_SEGMENTS);
				darkBuffer = Quad.createSet(MAX_SEGMENTS);
			}

			public void setParallelogram(float x, float y, float width, float height, float slant) {
				this.x = x;
				this.y = y;
				if (barW != width || barH != height || this.slant != slant) {
					barW = width;
					barH = height;
					this.slant = slant;
					this.width = width;
					this.height = height;
					rebuildGeometry();
				}
			}

			private void rebuildGeometry() {
				lightCount = 0;
				darkCount = 0;
				// Bars of 1.5px or less in either size get no cracks. The counts are already zero,
				// so draw returns early.
				if (barW <= 1.5f || barH <= 1.5f) {
					dirty = true;
					return;
				}
				lightBuffer.position(0);
				darkBuffer.position(0);

				// Taller bars get wider-spaced clusters and thicker lines.
				float clusterStep = barH > 6 ? 6.5f : 5f;
				float halfW = barH > 6 ? 0.38f : 0.28f;
				float centerY = barH * 0.5f;

				int index = 0;
				// Cluster centres step from 3.5px until they pass barW+2.5, cycling the three
				// templates. Example: barW 50 with step 5 places 10 clusters, at 3.5 through 48.5.
				for (float cx = 3.5f; cx < barW + 2.5f; cx += clusterStep) {
					float[][] cluster = GLASS_IMPACT_CLUSTERS[index % GLASS_IMPACT_CLUSTERS.length];
					// 相邻组上下交错
					float cy = centerY + (index % 2 == 0 ? -0.6f : 0.6f);
					index++;
					for (float[] seg : cluster) {
						float rx0 = seg[0];
						float ry0 = seg[1];
						float rx1 = seg[2];
						float ry1 = seg[3];
						// Template y values are fractions of the bar height around cy, while x
						// values stay raw pixel offsets.
						float y0 = cy + ry0 * barH;
						float y1 = cy + ry1 * barH;
						float normY0 = y0 / barH;
						float normY1 = y1 / barH;
						// 按所在高度跟随平行四边形的倾斜
						float slantX0 = -slant * normY0;
						float slantX1 = -slant * normY1;
						float x0 = cx + rx0 + slantX0;
						float x1 = cx + rx1 + slantX1;
						float minLeft0 = -slant * normY0;
						float maxRight0 = barW - slant * normY0;
						float minLeft1 = -slant * normY1;
						float maxRight1 = barW - slant * normY1;
						// 丢弃超出条内边距的线段
						if (y0 < 0.2f || y0 > barH - 0.2f || y1 < 0.2f || y1 > barH - 0.2f
								|| x0 < minLeft0 + 0.3f || x0 > maxRight0 - 0.3f
								|| x1 < minLeft1 + 0.3f || x1 > maxRight1 - 0.3f) {
							continue;
						}
						if (darkCount < MAX_SEGMENTS) {
							// The shadow copy is the same segment shifted 0.55px left. It is drawn
							// first, so it shows as an offset edge beside the highlight.
							addSegmentQuad(darkBuffer, x0 - 0.55f, y0, x1 - 0.55f, y1, halfW);
							darkCount++;
						}
						if (lightCount < MAX_SEGMENTS) {
							addSegmentQuad(lightBuffer, x0, y0, x1, y1, halfW);
							lightCount++;
						}
					}
				}
				dirty = true;
			}

			// 把线段沿法线方向扩展为宽 2*halfWidth 的四边形
			private void addSegmentQuad(FloatBuffer buffer, float x0, float y0, float x1, float y1, float halfWidth) {
				float dx = x1 - x0;
				float dy = y1 - y0;
				float len = (float) Math.sqrt(dx * dx + dy * dy);
				if (len < 0.001f) {
					return;
				}
				float px = -(dy / len) * halfWidth;
				float py = dx / len * halfWidth;
				float vx0 = x0 + px;
				float vy0 = y0 + py;
				float vx1 = x1 + px;
				float vy1 = y1 + py;
				float vx2 = x1 - px;
				float vy2 = y1 - py;
				float vx3 = x0 - px;
				float vy3 = y0 - py;
				buffer.put(vx0).put(vy0).put(0f).put(0f);
				buffer.put(vx1).put(vy1).put(1f).put(0f);
				buffer.put(vx2).put(vy2).put(1f).put(1f);
				buffer.put(vx3).put(vy3).put(0f).put(1f);
			}

			@Override
			public void draw() {
				// Nothing is drawn when both quad sets are empty or the mesh is hidden.
				if (lightCount == 0 && darkCount == 0 || !visible) {
					return;
				}
				super.draw();

				NoosaScript script = NoosaScript.get();
				// Binding a solid white texture lets the lighting colour alone decide each quad's
				// colour.
				TextureCache.createSolid(0xFFFFFFFF).bind();
				script.camera(camera());
				script.uModel.valueM4(matrix);

				// The puts during a rebuild leave both buffers positioned at the end of their
				// data. They are rewound once before the next draw.
				if (dirty) {
					darkBuffer.position(0);
					lightBuffer.position(0);
					dirty = false;
				}

				// 先画暗色阴影，再画亮色裂纹
				if (darkCount > 0) {
					// The shadow colour is multiplied by this visual's rm, gm, bm and am factors,
					// so alpha() and any tint set on the mesh still apply.
					float dr = 0.05f * rm;
					float dg = 0.18f * gm;
					float db = 0.32f * bm;
					float da = 0.85f * am;
					script.lighting(dr, dg, db, da, ra, ga, ba, aa);
					script.drawQuadSet(darkBuffer, darkCount);
				}
				// The highlights are drawn second so they sit on top of their shadows.
				if (lightCount > 0) {
					float lr = 1f * rm;
					float lg = 1f * gm;
					float lb = 1f * bm;
					float la = 0.95f * am;
					script.lighting(lr, lg, lb, la, ra, ga, ba, aa);
					script.drawQuadSet(lightBuffer, lightCount);
				}
			}
		}
	}
}
