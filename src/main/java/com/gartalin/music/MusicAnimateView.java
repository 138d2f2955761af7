/*
 * Renders a GL view under at most one time-based animation at a time. startAnimation installs the
 * animation and requests a frame. Each renderTree call applies it to the canvas, draws the subtree
 * if visible, then restores the canvas. Frames keep being requested until the animation reports
 * itself invalid; it is then dropped and the callback fires with the GL context. The fade
 * subclasses turn the interpolated value into canvas alpha.
 */
package com.gartalin.music;

import android.os.SystemClock;

import com.gartalin.opengl.FloatAnim;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;

public class MusicAnimateView extends GLView {
	
	public MusicAnimateView(GLContext glContext, int flags) {
		super(glContext, flags);
	}

	public interface MusicAnimationInterface {
		boolean isValid();
		void updateApply(GLView targetView, GLCanvas canvas, long millis);	
		void restoreGLCanvas(GLCanvas canvas);
	}

	/**
	 * Becomes invalid on the first update whose elapsed time exceeds the duration; until then the
	 * value comes from FloatAnim using the target and delta. Example: with start 1000 and duration
	 * 300, a frame at 1300 still applies and one at 1301 ends it.
	 */
	public static abstract class MusicAnimation implements MusicAnimationInterface {
		private long mStartTime = 0;
		private long mDuration = 0;
		private float mTargetValue = 0;
		private float mDelta = 0;
		private boolean mValid = false;
		
		public MusicAnimation(long startTime, long duration, float targetValue, float delta) {
			mStartTime = startTime;
			mDuration = duration;
			mTargetValue = targetValue;
			mDelta = delta;
			mValid = true;
		}
		
		public void resetAnimation(long startTime, long duration,
			float targetValue, float delta) {
			mStartTime = startTime;
			mDuration = duration;
			mTargetValue = targetValue;
			mDelta = delta;
			mValid = true;
		}
		
		/**
		 * Changes only the timing and leaves mValid as it was, so a finished animation stays
		 * invalid unless the four-argument overload runs, as the fade subclasses' overrides do.
		 */
		public void resetAnimation(long startTime, long duration){
			mStartTime = startTime;
			mDuration = duration;
		}
		
		public void updateApply(GLView targetView, GLCanvas canvas, long millis){
			// The expiring frame applies nothing, so the canvas is left unchanged for it.
			if (millis - mStartTime > mDuration) {
				mValid = false;
				return;
			}
			
			float value = FloatAnim.getInterpolatedValue(mTargetValue, mDelta, mDuration, millis - mStartTime);
			doUpdateApply(targetView, canvas, value);
		}
		
		public boolean isValid(){
			return mValid;
		}
		
		protected abstract void doUpdateApply(GLView targetView,GLCanvas canvas, float value);
	}
	
	private static class FadeAnimation extends MusicAnimation {
		public FadeAnimation(long startTime, long duration, float targetValue, float delta) {
			super(startTime, duration, targetValue, delta);
		}
		
		@Override
		protected void doUpdateApply(GLView targetView, GLCanvas canvas, float value) {
			canvas.setAlpha(value);
		}
		
		@Override
		public void restoreGLCanvas(GLCanvas canvas){
			canvas.setAlpha(1.0f);
		}
	}
	
	public static class FadeInAnimation extends FadeAnimation {
		public FadeInAnimation(long startTime, long duration) {
			super(startTime, duration, 1.0f, -1.0f);
		}
		
		public void resetAnimation(long startTime, long duration) {
			super.resetAnimation(startTime, duration, 1.0f, -1.0f);
		}
	}
	
	public static class FadeOutAnimation extends FadeAnimation {
		public FadeOutAnimation(long startTime, long duration) {
			super(startTime, duration, 0, 1.0f);
		}
		
		public void resetAnimation(long startTime, long duration) {
			super.resetAnimation(startTime, duration, 0, 1.0f);
		}
	}
	
	public static interface AnimationCallBack {
		void animationFinished(GLContext gContext);
	}
	
	private MusicAnimationInterface mAnimation = null;
	private AnimationCallBack mAnimationCB = null;
	
	public void startAnimation(MusicAnimationInterface animation, AnimationCallBack cb){
		mAnimation = animation;
		mAnimationCB = cb;
		this.glContext().requestRenderDelay(0);
	}
	
	/**
	 * Drops the animation without calling the callback.
	 */
	public void stopAnimation(){
		mAnimation = null;
		mAnimationCB = null;
	}
	
	public boolean isAnimating(){
		return (mAnimation != null && mAnimation.isValid());
	}
	
	public void renderTree(GLCanvas canvas, int parentX, int parentY){
		if(mAnimation != null) {
			long millis = SystemClock.elapsedRealtime();
			mAnimation.updateApply(this, canvas, millis);
			
			// Clearing mAnimation before the callback means an animation started from inside the
			// callback is kept rather than overwritten.
			if(mAnimation.isValid() == false) {
				mAnimation = null;
				if(mAnimationCB != null) {
					mAnimationCB.animationFinished(glContext());
				}
			}else{
				//continue run the animation
				glContext().requestRenderDelay(0);
			}
		}
		
		if(isVisibility()){
			super.renderTree(canvas, parentX, parentY);
		}
		
		// Resets what the animation changed, such as alpha back to 1, so views drawn afterwards
		// are unaffected.
		if(mAnimation != null){
			mAnimation.restoreGLCanvas(canvas);
		}
	}
}
