package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.EmoIcon;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.GravityWaveEffect;
import com.obletra.shatteredpixeldungeon.effects.GravityWaveSpriteScript;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.CharHealthIndicator;
import com.watabou.noosa.Game;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.tweeners.PosTweener;
import com.watabou.noosa.tweeners.Tweener;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.util.EnumSet;

/**
 * The animated figure of a character: stands on its cell, walks, jumps, attacks, zaps, operates
 * and dies, shows floating numbers and alert icons, and reflects the character's visual states.
 */
public class CharSprite extends MovieClip implements Tweener.Listener, MovieClip.Listener {

	// Colours of floating status text.
	public static final int DEFAULT  = 0xFFFFFF;
	public static final int POSITIVE = 0x00FF00;
	public static final int NEGATIVE = 0xFF0000;
	public static final int WARNING  = 0xFF8800;
	public static final int NEUTRAL  = 0xFFFF00;

	private static final float MOVE_INTERVAL = 0.1f;
	private static final float FLASH_INTERVAL = 0.05f;

	/** Lasting looks a buff can put on the sprite. */
	public enum State {
		CHILLED, PARALYSED, INVISIBLE
	}

	protected final EnumSet<State> states = EnumSet.noneOf( State.class );

	protected Animation idle;
	protected Animation run;
	protected Animation attack;
	protected Animation operate;
	protected Animation zap;
	protected Animation die;

	protected Callback animCallback;

	protected PosTweener motion;

	public Char ch;

	public boolean isMoving = false;

	/** Shows the sleep bubble while true. */
	public boolean sleeping = false;

	protected EmoIcon emo;
	protected CharHealthIndicator health;

	protected float flashTime = 0;

	// Drop shadow under the figure, relative to its size.
	public boolean renderShadow = true;
	public float shadowWidth = 1.2f;
	public float shadowHeight = 0.25f;
	public float shadowOffset = 0.25f;

	/** How far above the bottom of its cell the figure stands, in cells. */
	public float perspectiveRaise = 6 / 16f;

	/** Extra height the figure is drawn raised by, in pixels, without moving its position. */
	public float lift = 0;
	/** A second raise of the same kind, set by a figure's own motion. */
	protected float subLift = 0;

	public CharSprite() {
		super();
		listener = this;
	}

	public void link( Char ch ) {
		linkVisuals( ch );

		this.ch = ch;
		ch.sprite = this;

		place( ch.pos );
		turnTo( ch.pos, ch.pos + 1 );
		renderShadow = true;

		if (!(ch instanceof Hero)) {
			if (health == null) {
				health = new CharHealthIndicator( ch );
			}
		}

		ch.updateSpriteState();
	}

	/** Visuals that depend on the character and not on its place on the map. */
	public void linkVisuals( Char ch ) {
	}

	public PointF worldToCamera( int cell ) {
		final int csize = DungeonTilemap.SIZE;
		int w = Dungeon.level.width();
		return new PointF(
				((cell % w) + 0.5f) * csize - width() * 0.5f,
				((cell / w) + 1.0f) * csize - height() - csize * perspectiveRaise
		);
	}

	public void place( int cell ) {
		point( worldToCamera( cell ) );
	}

	public float bodyX() {
		return x;
	}

	public float bodyY() {
		return y;
	}

	public float bodyWidth() {
		return width();
	}

	public float bodyHeight() {
		return height();
	}

	public void showStatus( int color, String text, Object... args ) {
		if (!visible) return;
		if (args.length > 0) {
			text = String.format( text, args );
		}
		PointF c = center();
		FloatingText.show( c.x, y, ch != null ? ch.pos : -1, text, color );
	}

	public void showStatusWithIcon( int color, String text, int icon, Object... args ) {
		showStatusWithIconColor( color, text, icon, color, args );
	}

	public void showStatusWithIconColor( int color, String text, int icon, int iconColor, Object... args ) {
		if (!visible) return;
		if (args.length > 0) {
			text = String.format( text, args );
		}
		PointF c = center();
		FloatingText.show( c.x, y, ch != null ? ch.pos : -1, text, color, icon, iconColor );
	}

	public void idle() {
		play( idle );
	}

	public void move( int from, int to ) {
		turnTo( from, to );

		play( run );

		if (motion != null) {
			motion.killAndErase();
		}
		motion = createMoveTweener( from, to, worldToCamera( to ), MOVE_INTERVAL );
		motion.listener = this;
		if (parent != null) {
			parent.add( motion );
		} else {
			// Not on a scene: nothing to animate, land at once.
			point( motion.end );
			motion = null;
			if (ch != null) ch.onMotionComplete();
			return;
		}

		isMoving = true;
	}

	protected PosTweener createMoveTweener( int from, int to, PointF dst, float interval ) {
		return new PosTweener( this, dst, interval );
	}

	/** Ends a walk or jump at once, landing where it was heading. */
	public void interruptMotion() {
		if (jumpTweener != null) {
			JumpTweener j = jumpTweener;
			j.killAndErase();
			point( j.end );
			onComplete( j );
		}
		if (motion != null) {
			PosTweener m = motion;
			m.killAndErase();
			point( m.end );
			onComplete( m );
		}
	}

	public void jump( int from, int to, float height, float duration, Callback callback ) {
		turnTo( from, to );
		if (jumpTweener != null) {
			jumpTweener.killAndErase();
		}
		jumpCallback = callback;
		jumpTweener = new JumpTweener( this, worldToCamera( to ), height, duration );
		jumpTweener.listener = this;
		if (parent != null) {
			parent.add( jumpTweener );
		} else {
			point( jumpTweener.end );
			onComplete( jumpTweener );
		}
	}

	private JumpTweener jumpTweener;
	private Callback jumpCallback;

	public void attack( int cell ) {
		attack( cell, null );
	}

	public synchronized void attack( int cell, Callback callback ) {
		animCallback = callback;
		turnTo( ch.pos, cell );
		playAction( attack, true, false );
	}

	public void operate( int cell ) {
		operate( cell, null );
	}

	public synchronized void operate( int cell, Callback callback ) {
		animCallback = callback;
		turnTo( ch.pos, cell );
		playAction( operate, false, true );
	}

	public void zap( int cell ) {
		zap( cell, null );
	}

	public synchronized void zap( int cell, Callback callback ) {
		animCallback = callback;
		turnTo( ch.pos, cell );
		playAction( zap, false, false );
	}

	/** Plays an action; a figure without art for it finishes the action at once. */
	private void playAction( Animation anim, boolean isAttack, boolean isOperate ) {
		if (anim != null && anim.frames != null && anim.frames.length > 0) {
			play( anim, true );
		} else {
			finishAction( isAttack, isOperate );
		}
	}

	public void turnTo( int from, int to ) {
		int w = Dungeon.level.width();
		int fx = from % w;
		int tx = to % w;
		if (tx > fx) {
			flipHorizontal = false;
		} else if (tx < fx) {
			flipHorizontal = true;
		}
	}

	public void die() {
		sleeping = false;
		states.clear();
		paused = false;
		hideAlert();
		hideLost();
		hideSleep();
		if (health != null) {
			health.killAndErase();
			health = null;
		}
		play( die );
	}

	public Emitter emitter() {
		Emitter emitter = new Emitter();
		emitter.pos( this );
		if (parent != null) parent.add( emitter );
		return emitter;
	}

	public Emitter centerEmitter() {
		Emitter emitter = new Emitter();
		PointF c = center();
		emitter.pos( c.x, c.y );
		if (parent != null) parent.add( emitter );
		return emitter;
	}

	public void burst( final int color, int n ) {
		if (visible) {
			Splash.at( center(), color, n );
		}
	}

	/** Colour of the splash when the character is hurt. */
	public int blood() {
		return 0xFFBB0000;
	}

	public void bloodBurstA( PointF from, int damage ) {
		if (visible) {
			PointF c = center();
			int n = (int) Math.min( 9 * Math.sqrt( (double) damage / Math.max( 1, ch != null ? ch.HT : 1 ) ), 9 );
			Splash.at( c, blood(), Math.max( 1, n ) );
		}
	}

	public void flash() {
		lightness( 1f );
		flashTime = FLASH_INTERVAL;
	}

	public void add( State state ) {
		if (!states.add( state )) return;
		switch (state) {
			case CHILLED:
				tint( 0x66AAFF, 0.4f );
				break;
			case PARALYSED:
				paused = true;
				break;
			case INVISIBLE:
				alpha( 0.4f );
				break;
		}
	}

	public void remove( State state ) {
		if (!states.remove( state )) return;
		switch (state) {
			case CHILLED:
				resetColor();
				break;
			case PARALYSED:
				paused = false;
				break;
			case INVISIBLE:
				alpha( 1f );
				break;
		}
	}

	@Override
	public void resetColor() {
		super.resetColor();
		// Also runs from the engine's constructor, before this class's fields are set.
		if (states != null && states.contains( State.INVISIBLE )) {
			alpha( 0.4f );
		}
		if (ch != null) {
			GameHooks.triggerSpriteResetColor( ch, this );
		}
	}

	public void showSleep() {
		// The icon sits over the figure in its group; off the scene there is nothing to show.
		if (emo instanceof EmoIcon.Sleep || parent == null) return;
		hideEmo();
		emo = new EmoIcon.Sleep( this );
		emo.visible = visible;
	}

	public void hideSleep() {
		if (emo instanceof EmoIcon.Sleep) hideEmo();
	}

	public void showAlert() {
		// The icon sits over the figure in its group; off the scene there is nothing to show.
		if (emo instanceof EmoIcon.Alert || parent == null) return;
		hideEmo();
		emo = new EmoIcon.Alert( this );
		emo.visible = visible;
	}

	public void hideAlert() {
		if (emo instanceof EmoIcon.Alert) hideEmo();
	}

	public void showLost() {
		// The icon sits over the figure in its group; off the scene there is nothing to show.
		if (emo instanceof EmoIcon.Lost || parent == null) return;
		hideEmo();
		emo = new EmoIcon.Lost( this );
		emo.visible = visible;
	}

	public void hideLost() {
		if (emo instanceof EmoIcon.Lost) hideEmo();
	}

	private void hideEmo() {
		if (emo != null) {
			emo.killAndErase();
			emo = null;
		}
	}

	/**
	 * Draws the drop shadow alone, for a pass that lays shadows under all figures first. The
	 * shadow is part of the figure's own quad here, so this pass has nothing of its own to add.
	 */
	public void drawShadowOnly( long passId ) {
	}

	@Override
	public void update() {
		super.update();

		if (flashTime > 0 && (flashTime -= com.watabou.noosa.Game.elapsed) <= 0) {
			resetColor();
		}

		if (sleeping) {
			showSleep();
		} else {
			hideSleep();
		}
		if (emo != null && emo.alive) {
			emo.visible = visible;
		}
	}

	@Override
	public void draw() {
		if (lift != 0 || subLift != 0) {
			float oy = y;
			y -= lift + subLift;
			super.draw();
			y = oy;
		} else {
			super.draw();
		}
	}

	/** While a gravity wave reaches this sprite, it is drawn lit by the wave. */
	@Override
	protected NoosaScript script() {
		GravityWaveEffect wave = GravityWaveEffect.visualOwner();
		if (wave != null && wave.affects( this )) {
			GravityWaveSpriteScript s = GravityWaveSpriteScript.get();
			s.setupLighting( this, wave, frame.left, frame.top, frame.right, frame.bottom );
			return s;
		}
		return super.script();
	}

	@Override
	public void kill() {
		super.kill();
		hideEmo();
		if (health != null) {
			health.killAndErase();
			health = null;
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		hideEmo();
		if (health != null) {
			health.killAndErase();
			health = null;
		}
		// A figure taken away mid-action (the game screen is rebuilt) never shows its last frame,
		// so the action ends once the new screen is up: its char's turn does not wait for it.
		if (curAnim != null && !finished && (curAnim == attack || curAnim == operate || curAnim == zap)) {
			final boolean isAttack = curAnim == attack, isOperate = curAnim == operate;
			Game.runOnRenderThread( () -> {
				if (Game.scene() instanceof GameScene) finishAction( isAttack, isOperate );
			} );
		}
		if (ch != null && ch.sprite == this) {
			ch.sprite = null;
		}
	}

	@Override
	public void onComplete( Tweener tweener ) {
		if (tweener == jumpTweener) {
			jumpTweener = null;
			Callback cb = jumpCallback;
			jumpCallback = null;
			if (cb != null) cb.call();
		} else if (tweener == motion) {
			isMoving = false;
			motion.killAndErase();
			motion = null;
			// Back to standing only if the walk is still what is shown; an attack or other
			// action started meanwhile keeps playing.
			if ((ch == null || ch.isAlive()) && curAnim == run) idle();
			if (ch != null) ch.onMotionComplete();
		}
	}

	@Override
	public void onComplete( Animation anim ) {
		if (anim != null && (anim == attack || anim == operate || anim == zap)) {
			finishAction( anim == attack, anim == operate );
		} else if (animCallback != null) {
			Callback cb = animCallback;
			animCallback = null;
			cb.call();
		}
	}

	/** An attack, operate or zap is over: back to idle, then its callback or the char's own ending. */
	private void finishAction( boolean isAttack, boolean isOperate ) {
		idle();
		if (animCallback != null) {
			Callback cb = animCallback;
			animCallback = null;
			cb.call();
		} else if (isAttack) {
			if (ch != null) ch.onAttackComplete();
		} else if (isOperate) {
			if (ch != null) ch.onOperateComplete();
		}
	}

	/** Moves the figure along an arc of the given height. */
	private static class JumpTweener extends PosTweener {

		private final CharSprite sprite;
		private final float height;

		JumpTweener( CharSprite sprite, PointF to, float height, float time ) {
			super( sprite, to, time );
			this.sprite = sprite;
			this.height = height;
		}

		@Override
		protected void updateValues( float progress ) {
			super.updateValues( progress );
			sprite.y -= height * 4 * progress * (1 - progress);
		}
	}
}
