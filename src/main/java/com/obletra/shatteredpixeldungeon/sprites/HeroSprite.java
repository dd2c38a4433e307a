/*
 * Draws the player hero, cutting each class's sheet into armor-tier rows and choosing frame size,
 * world scale and shadow width by class. When the EI_V movement option is on, grid moves do not
 * tween the sprite directly. A SpringTargetTweener moves a target point in eivMotion, and update()
 * copies eivMotion's visible position, lift and shadow width onto the sprite each frame. place(),
 * a finished jump and an option toggle all snap eivMotion to the current position. In that mode,
 * idle() during a visible run waits until the motion settles or 0.22 seconds pass. A run that was
 * left less than 0.45 seconds earlier resumes at the next stride frame.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.actors.buffs.HeroDisguise;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.tweeners.PosTweener;
import com.watabou.noosa.tweeners.Tweener;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.RectF;

/**
 * 英雄精灵：负责各职业精灵模板、动画、地图位置与屏幕位置的绑定。
 *
 * <p>EI-V：{@link HeroClass#EI_V} 使用 {@code sprites/ei_v.png}（24×30）。
 */
public class HeroSprite extends CharSprite {
	
	/**
	 * Frame size for every class except EI_V.
	 */
	private static final int FRAME_WIDTH    = 12;
	private static final int FRAME_HEIGHT   = 15;
	/** {@code sprites/ei_v.png} 规则帧格：24×30。 */
	private static final int EIV_FRAME_WIDTH  = 24;
	private static final int EIV_FRAME_HEIGHT = 30;

	/**
	 * EI_V's 24 by 30 frames drawn at 0.65 cover about 15.6 by 19.5 world pixels, close to the 12
	 * by 15 of other classes.
	 */
	private static final float EIV_WORLD_SCALE = 0.65F;
	/**
	 * sprint() derives run.delay from this rate: speed 2 gives 1/2/20 = 0.025 seconds per frame.
	 */
	private static final int RUN_FRAMERATE  = 20;
	
	/**
	 * These films are built lazily, shared by all instances and filled only by the two tiers()
	 * methods. Each cuts a whole sheet into full-width rows, one per armor tier.
	 */
	private static TextureFilm tiers;
	private static TextureFilm eivTiers;
	private static TextureFilm eivOptTiers;
	/**
	 * Null means the saved setting decides. The field is volatile, so a value set on another
	 * thread is seen on the render thread.
	 */
	private static volatile Boolean testEivMoveOptOverride = null;
	/**
	 * The class whose sheet is bound. disguise() can set it to a class other than the hero's own.
	 */
	private HeroClass currentClass;
	
	private MovieClip.Animation fly;
	private MovieClip.Animation read;
	private final EivMovementMotion eivMotion = new EivMovementMotion();
	/**
	 * Set by place() and cleared by the next update(), which snaps eivMotion instead of stepping
	 * the spring for that frame.
	 */
	private volatile boolean resetSpringPending = false;
	private boolean jumping = false;
	private boolean pendingIdleAfterSettle = false;
	private float settleWaitTimer = 0f;
	/**
	 * A value of -1 means no stride is saved. The frame and timer are saved together whenever run
	 * is left in opt mode.
	 */
	private int savedRunFrame = -1;
	private float savedRunTimer = 0f;
	private float runIdleCooldown = 0f;
	
	public HeroSprite() {
		super();

		// Needs Dungeon.hero to exist, because the class and the armor tier are both read from it.
		currentClass = Dungeon.hero.heroClass;
		texture( activeSpritesheet( currentClass ) );

		// updateArmor() builds the animations and plays idle or die. link() then binds ch, and
		// idle or die is played again from ch's state.
		updateArmor();

		link( Dungeon.hero );

		if (ch.isAlive())
			idle();
		else
			die();
	}

	/** {@link SPDSettings#eivMoveOpt()}，测试覆盖值优先。 */
	public static boolean isEivMoveOptEnabled() {
		// The volatile field is read once, so the null check and the return use the same value.
		Boolean override = testEivMoveOptOverride;
		if (override != null) {
			return override;
		}
		// Without a running app (Gdx.app is null), this returns false without reading settings.
		return Gdx.app != null && SPDSettings.eivMoveOpt();
	}

	/** Package-private test hook; not exposed as settings. */
	static void setTestEivMoveOptOverride( Boolean override ) {
		testEivMoveOptOverride = override;
	}

	/** 精灵优化：仅 {@link HeroClass#EI_V} 使用 {@code sprites/ei_v_opt.png} 与独立动画逻辑。 */
	public static boolean useEivMoveOpt( HeroClass cl ) {
		return cl == HeroClass.EI_V && isEivMoveOptEnabled();
	}

	public static String activeSpritesheet( HeroClass cl ) {
		if (useEivMoveOpt( cl )) {
			return "sprites/ei_v_opt.png";
		}
		return cl.spritesheet();
	}

	/** Resolves the class whose spritesheet is currently bound (falls back to the live {@link Hero}). */
	private HeroClass currentHeroClass(){
		if (currentClass != null){
			return currentClass;
		}
		return Dungeon.hero != null ? Dungeon.hero.heroClass : HeroClass.EI_V;
	}

	private boolean isEivMoveOpt(){
		return useEivMoveOpt( currentHeroClass() );
	}

	public static int frameWidth( HeroClass cl ){
		// Size is chosen only by class, so ei_v_opt.png must share EI_V's 24 by 30 grid.
		return cl == HeroClass.EI_V ? EIV_FRAME_WIDTH : FRAME_WIDTH;
	}

	public static int frameHeight( HeroClass cl ){
		return cl == HeroClass.EI_V ? EIV_FRAME_HEIGHT : FRAME_HEIGHT;
	}

	/** 世界精灵显示缩放。 */
	public static float worldScale( HeroClass cl ){
		return cl == HeroClass.EI_V ? EIV_WORLD_SCALE : 1f;
	}

	public void disguise(HeroClass cls) {
		currentClass = cls;
		// The tier still comes from Dungeon.hero in updateArmor(), so a disguise changes the sheet
		// but not the armor row.
		texture( activeSpritesheet( cls ) );
		updateArmor();
	}

	/**
	 * 切换 ei_v.png / ei_v_opt.png 后，重置运动状态、重绑纹理并重建 tier 动画。
	 * 在非渲染线程入队；在渲染线程直接同步执行。
	 */
	public void onEivMoveOptChanged() {
		// All the resets happen inside the task, so they run on the render thread together with
		// the texture change.
		Callback task = () -> {
			eivMotion.snap( x, y );
			subLift = 0f;
			pendingIdleAfterSettle = false;
			settleWaitTimer = 0f;
			savedRunFrame = -1;
			savedRunTimer = 0f;
			runIdleCooldown = 0f;
			HeroClass cl = currentHeroClass();
			texture( activeSpritesheet( cl ) );
			updateArmor();
		};
		// With no app running, the task runs inline even off the render thread.
		if (!Game.isRenderThread() && Gdx.app != null) {
			Game.runOnRenderThread( task );
		} else {
			task.call();
		}
	}
	
	public void updateArmor() {
		HeroClass cl = currentHeroClass();
		SmartTexture wanted = TextureCache.get( activeSpritesheet( cl ) );
		// The texture is compared by reference, so it is rebound only when the sheet for the
		// current class or option differs, for example after the option is toggled.
		if (texture != wanted) {
			texture( wanted );
		}
		
		int armor = Dungeon.hero.tier();
		// The armor tier picks one row of tiers(cl), and that row is split into frameWidth by
		// frameHeight cells. The frame indices below count cells within that row.
		TextureFilm film = new TextureFilm( tiers( cl ), armor, frameWidth( cl ), frameHeight( cl ) );
		scale.set( worldScale( cl ) );
		shadowWidth = (cl == HeroClass.EI_V) ? 0.78f : 1.2f;

		// Every Animation is rebuilt below, so a saved stride would point into the discarded run
		// and is dropped.
		savedRunFrame = -1;
		savedRunTimer = 0f;
		runIdleCooldown = 0f;
		
		idle = new MovieClip.Animation( 1, true );
		// At 1 frame per second the eight entries loop every 8 seconds, with frame 1 showing for 3
		// of them.
		idle.frames( film, 0, 0, 0, 1, 0, 0, 1, 1 );
		
		run = new MovieClip.Animation( RUN_FRAMERATE, true );
		run.frames( film, 2, 3, 4, 5, 6, 7 );
		
		die = new MovieClip.Animation( 20, false );
		die.frames( film, 8, 9, 10, 11, 12, 11 );
		
		attack = new MovieClip.Animation( 15, false );
		// The attack ends on frame 0, the idle pose. zap is a copy of attack, so both show the
		// same frames.
		attack.frames( film, 13, 14, 15, 0 );
		
		zap = attack.clone();
		
		operate = new MovieClip.Animation( 8, false );
		operate.frames( film, 16, 17, 16, 17 );
		
		fly = new MovieClip.Animation( 1, true );
		fly.frames( film, 18 );
		
		read = new MovieClip.Animation( 20, false );
		// Ten entries at 20 frames per second take 0.5 seconds, holding frame 20 for 0.4 of them.
		read.frames( film, 19, 20, 20, 20, 20, 20, 20, 20, 20, 19 );
		
		// Playing again makes curAnim point at the new objects rather than the ones just replaced.
		if (Dungeon.hero.isAlive()) {
			idle();
		} else {
			die();
		}
	}
	
	@Override
	public void place( int p ) {
		super.place( p );
		// place() moves the sprite without a tween, so the next update() snaps eivMotion there
		// instead of springing from the old spot.
		resetSpringPending = true;
		jumping = false;
		pendingIdleAfterSettle = false;
		settleWaitTimer = 0f;
		subLift = 0f;
		eivMotion.snap( x, y );
		if (Game.scene() instanceof GameScene) {
			Camera.main.panFollow( this, 5f );
		}
	}
	
	@Override
	synchronized public void play( MovieClip.Animation anim, boolean force ) {
		boolean opt = isEivMoveOpt();
		// Any animation other than moving or idling cancels a deferred idle.
		if (anim != run && anim != idle) {
			pendingIdleAfterSettle = false;
			settleWaitTimer = 0f;
		}
		// A stride resumes only when run is requested without force, run is not already playing,
		// opt is on, the 0.45 second window is still open and a frame was saved.
		boolean resumeStride = anim == run
				&& !force
				&& curAnim != run
				&& opt
				&& runIdleCooldown > 0f
				&& savedRunFrame >= 0;
		// The saved frame and timer are recorded before super.play() replaces curFrame and
		// frameTimer.
		if (curAnim == run && anim != run && opt) {
			savedRunFrame = curFrame;
			savedRunTimer = frameTimer;
			runIdleCooldown = 0.45f;
		}
		super.play( anim, force );
		if (resumeStride && run != null && run.frames != null && run.frames.length > 0) {
			// super.play() restarted run at frame 0, so this jumps to the frame after the saved
			// one. With six run frames, a saved frame 2 resumes at 3 and a saved frame 5 wraps to
			// 0.
			curFrame = (savedRunFrame + 1) % run.frames.length;
			frameTimer = savedRunTimer;
			frame( run.frames[curFrame] );
		}
	}

	@Override
	protected synchronized void updateAnimation() {
		// Game.elapsed is scaled for this call only, so the parent's frame timer advances at the
		// motion's pace. The finally block restores the real value for everything else in the
		// frame.
		if (isEivMoveOpt() && curAnim == run && run != null && run.delay > 0f) {
			float savedElapsed = Game.elapsed;
			Game.elapsed = savedElapsed * eivMotion.getAnimSpeedScale();
			try {
				super.updateAnimation();
			} finally {
				Game.elapsed = savedElapsed;
			}
		} else {
			super.updateAnimation();
		}
	}

	@Override
	public void move(int from, int to) {
		boolean opt = isEivMoveOpt();
		jumping = false;
		pendingIdleAfterSettle = false;
		settleWaitTimer = 0f;
		if (opt) {
			// eivMotion receives the pre-move position before super.move() creates the move
			// tweener.
			eivMotion.hasTarget( x, y );
		}
		super.move(from, to);
		if (ch != null && ch.flying) {
			play(fly);
		}

		// Opt mode pans with 6 instead of 20.
		Camera.main.panFollow( this, opt ? 6f : 20f );
	}

	@Override
	protected PosTweener createMoveTweener(int from, int to, PointF dst, float interval) {
		if (isEivMoveOpt()) {
			// At the base delay of 1/20 the factor is 1/(0.05 × 20) = 1. After sprint(2) the delay
			// is 0.025 and the factor is 2. The result is clamped to between 1 and 2.2.
			float sprintFactor = run != null && run.delay > 0f
					? Math.max(1f, Math.min(2.2f, 1f / (run.delay * RUN_FRAMERATE)))
					: 1f;
			// A factor of 1 gives 0.15 seconds. A factor of 2 gives 0.075, which is raised to the
			// 0.09 floor. The interval passed in is not used in this mode.
			float smoothInterval = Math.max(0.09f, 0.15f / sprintFactor);
			return new SpringTargetTweener(this, dst, smoothInterval);
		}
		return super.createMoveTweener(from, to, dst, interval);
	}

	@Override
	public void onComplete(Tweener tweener) {
		// Any finished tweener other than the move tweener in motion counts as a jump. This is
		// checked before super.onComplete() runs.
		boolean wasJump = tweener != null && tweener != motion;
		super.onComplete(tweener);
		if (wasJump) {
			jumping = false;
			eivMotion.snap( x, y );
		}
	}

	private static final class SpringTargetTweener extends PosTweener {
		private final HeroSprite sprite;

		SpringTargetTweener(HeroSprite sprite, PointF pos, float time) {
			super(sprite, pos, time);
			this.sprite = sprite;
			sprite.eivMotion.hasTarget(sprite.x, sprite.y);
			sprite.eivMotion.commitCoastLead();
			// The tween starts from eivMotion's target, set after commitCoastLead(), rather than
			// from the sprite's drawn position.
			this.start = new PointF(sprite.eivMotion.getTargetX(), sprite.eivMotion.getTargetY());
		}

		@Override
		protected void updateValues(float progress) {
			// Only the spring target moves here. The sprite's x and y are set later in update()
			// from eivMotion.
			sprite.eivMotion.setTarget(
					this.start.x + (this.end.x - this.start.x) * progress,
					this.start.y + (this.end.y - this.start.y) * progress
			);
		}
	}
	
	@Override
	public void idle() {
		// Going idle is put off while the run is still visibly moving. update() plays idle once
		// the motion settles or the timeout passes.
		if (isEivMoveOpt() && !jumping && curAnim == run && eivMotion.isVisuallyMoving()) {
			pendingIdleAfterSettle = true;
			settleWaitTimer = 0f;
			return;
		}
		pendingIdleAfterSettle = false;
		super.idle();
		if (ch != null && ch.flying) {
			play(fly);
		}
	}

	@Override
	public void jump(int from, int to, float height, float duration, Callback callback) {
		// While jumping is true, update() snaps eivMotion instead of driving the sprite.
		// onComplete() clears the flag.
		jumping = true;
		pendingIdleAfterSettle = false;
		super.jump(from, to, height, duration, callback);
		play( fly );

		Camera.main.panFollow( this, 20f );
	}
	
	synchronized public void read() {
		// The callback runs when the read animation ends. It returns the sprite to idle and then
		// notifies ch that the operation is complete.
		animCallback = new Callback() {
			@Override
			public void call() {
				idle();
				ch.onOperateComplete();
			}
		};
		play( read );
	}
	
	@Override
	public void bloodBurstA( PointF from, int damage ) {
		//do nothing
	}
	
	@Override
	public void update() {
		sleeping = ch.isAlive() && ((Hero) ch).resting;
		float dt = Game.elapsed;
		// The resume window only counts down while run is not playing.
		if (curAnim != run && runIdleCooldown > 0f) {
			runIdleCooldown = Math.max(0f, runIdleCooldown - dt);
		}
		boolean opt = isEivMoveOpt();

		if (opt) {
			if (!resetSpringPending && !jumping) {
				syncActiveSpringTarget(dt);
				// The value returned becomes the shadow width.
				float bw = eivMotion.update(dt, isMoving, willContinueMoving(), curAnim == run);
				x = eivMotion.getVisX();
				y = eivMotion.getVisY();
				subLift = eivMotion.getSubLift();
				shadowWidth = bw;
			} else {
				// This branch runs for the frame after place() and for every frame of a jump. In
				// both cases the sprite keeps its tweened position and the spring is reset under
				// it.
				resetSpringPending = false;
				eivMotion.snap( x, y );
				subLift = 0f;
				// 0.78 matches EI_V's width in updateArmor().
				shadowWidth = 0.78f;
			}
		} else {
			subLift = 0f;
			shadowWidth = currentHeroClass() == HeroClass.EI_V ? 0.78f : 1.2f;
			pendingIdleAfterSettle = false;
			eivMotion.clear();
		}

		// The parent update runs after x and y are set from eivMotion.
		super.update();
		if (opt && !jumping && pendingIdleAfterSettle) {
			settleWaitTimer += dt;
			// The 0.22 second cap makes idle play even if the motion keeps reporting movement.
			if (!eivMotion.isVisuallyMoving() || settleWaitTimer >= 0.22f) {
				pendingIdleAfterSettle = false;
				settleWaitTimer = 0f;
				super.idle();
				if (ch != null && ch.flying) {
					play(fly);
				}
			}
		}
		GameHooks.triggerSpriteUpdate( this );
	}

	/**
	 * 是否仍期望角色继续走动：正在移动、移动/拾取/换层动作尚未到达目标、
	 * 远距离的开箱/购买/开锁/炼金动作，或方向键仍被按住时返回 true。
	 */
	private boolean willContinueMoving() {
		if (isMoving) {
			return true;
		}
		if (ch instanceof Hero) {
			Hero h = (Hero) ch;
			HeroAction act = h.curAction;
			if (act instanceof HeroAction.Move
					|| act instanceof HeroAction.PickUp
					|| act instanceof HeroAction.LvlTransition) {
				// Counts only while the action has a destination and the hero has not reached it.
				if (act.dst >= 0 && act.dst != h.pos) {
					return true;
				}
			} else if (act instanceof HeroAction.OpenChest
					|| act instanceof HeroAction.Buy
					|| act instanceof HeroAction.Unlock
					|| act instanceof HeroAction.Alchemy) {
				// Still more than one cell away, so the hero will walk before acting.
				if (Dungeon.level != null && act.dst >= 0
						&& Dungeon.level.distance(h.pos, act.dst) > 1) {
					return true;
				}
			}
		}
		if (GameScene.cellSelector != null && GameScene.cellSelector.hasActiveDirectionHold()) {
			return true;
		}
		return false;
	}

	private void syncActiveSpringTarget(float dt) {
		eivMotion.hasTarget(x, y);
		PosTweener curMotion = this.motion;
		if (curMotion instanceof SpringTargetTweener) {
			// A tween that has not started or has no length leaves the target unchanged.
			if (curMotion.elapsed < 0f || curMotion.interval <= 0f) {
				return;
			}
			float nextElapsed = curMotion.elapsed + dt;
			// If less than half a frame would remain, the tween is finished now. For interval
			// 0.15, elapsed 0.13 and dt 0.016, the next elapsed is 0.146 and 0.004 remains, below
			// 0.008, so progress becomes 1.
			if (curMotion.interval - nextElapsed < (dt * 0.5f)) {
				nextElapsed = curMotion.interval;
			}
			// Progress uses elapsed + dt, one frame ahead of the tweener's own elapsed value.
			float p = Math.min(1f, Math.max(0f, nextElapsed / curMotion.interval));
			eivMotion.setTarget(
					curMotion.start.x + (curMotion.end.x - curMotion.start.x) * p,
					curMotion.start.y + (curMotion.end.y - curMotion.start.y) * p
			);
		}
	}
	
	public void sprint( float speed ) {
		// Speed 1 restores the base delay of 0.05 seconds.
		run.delay = 1f / speed / RUN_FRAMERATE;
	}
	
	public static TextureFilm tiers() {
		if (tiers == null) {
			SmartTexture texture = TextureCache.get( "sprites/rogue.png" );
			// Every class other than EI_V uses rows cut from rogue.png, so their sheets must share
			// its row height and layout.
			tiers = new TextureFilm( texture, texture.width, FRAME_HEIGHT );
		}
		return tiers;
	}

	public static TextureFilm tiers( HeroClass cl ) {
		if (cl == HeroClass.EI_V) {
			// The opt and plain EI_V films are cached apart, and the current setting picks which
			// one is returned on each call.
			if (isEivMoveOptEnabled()) {
				if (eivOptTiers == null) {
					SmartTexture texture = TextureCache.get( "sprites/ei_v_opt.png" );
					eivOptTiers = new TextureFilm( texture, texture.width, EIV_FRAME_HEIGHT );
				}
				return eivOptTiers;
			}
			if (eivTiers == null) {
				SmartTexture texture = TextureCache.get( "sprites/ei_v.png" );
				eivTiers = new TextureFilm( texture, texture.width, EIV_FRAME_HEIGHT );
			}
			return eivTiers;
		}
		return tiers();
	}

	public static Image avatar(Hero hero) {
		if (hero.buff( HeroDisguise.class ) != null) {
			// With a disguise buff, the avatar shows the disguised class at the hero's real tier.
			return avatar( hero.buff( HeroDisguise.class ).getDisguise(), hero.tier() );
		} else {
			return avatar( hero.heroClass, hero.tier() );
		}
	}
	
	public static Image avatar( HeroClass cl, int armorTier ) {
		// The tier is clamped to 0 through 6: a tier of 9 uses row 6 and -1 uses row 0.
		int safeTier = Math.max(0, Math.min(6, armorTier));

		if (cl == HeroClass.EI_V) {
			RectF patch = tiers( cl ).get( safeTier );
			Image avatar = new Image( activeSpritesheet( cl ) );
			// A fixed sub-rectangle is cropped from the start of the tier row, shifted by the
			// row's offset, and scaled to 0.58.
			RectF frame = avatar.texture.uvRect( 3, 2, 21, 29 );
			frame.shift( patch.left, patch.top );
			avatar.frame( frame );
			avatar.scale.set( 0.58f );
			return avatar;
		}

		RectF patch = tiers( cl ).get( safeTier );
		Image avatar = new Image( activeSpritesheet( cl ) );
		int fw = frameWidth( cl );
		int fh = frameHeight( cl );
		// Other classes crop a frame-sized rectangle one pixel in from the start of the tier row.
		RectF frame = avatar.texture.uvRect( 1, 0, fw, fh );
		frame.shift( patch.left, patch.top );
		avatar.frame( frame );
		return avatar;
	}

	/** Class-select icon; EI-V uses a fixed cropped frame scaled down. */
	public static Image heroSelectIcon( HeroClass cl ) {
		if (cl == HeroClass.EI_V) {
			// A fixed region of the sheet is used, so the icon does not depend on armor tier.
			Image icon = new Image( activeSpritesheet( cl ), 3, 182, 18, 27 );
			icon.scale.set( 0.58f );
			return icon;
		}
		// Other classes read cl.spritesheet() directly, at a fixed region of their sheet.
		return new Image( cl.spritesheet(), 0, 90, FRAME_WIDTH, FRAME_HEIGHT );
	}

	@Override
	public void destroy() {
		// eivMotion is cleared before the parent destroys the sprite.
		eivMotion.clear();
		super.destroy();
	}
}
