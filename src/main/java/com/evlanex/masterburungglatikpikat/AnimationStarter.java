package com.evlanex.masterburungglatikpikat;

/**
 * Starts an animation on a view unless the view is gone or no longer referenced.
 */
final class AnimationStarter implements java.lang.Runnable {
  
  /**
   * The view for this animation
   */
  private final java.lang.ref.WeakReference<android.view.View> viewRef;
  /**
   * The animation to start
   */
  private final android.view.animation.Animation animation;

  /**
   * Constructor sets up the animation
   * 
   * @param view the view to animate
   * @param animation animation to start on the view
   */
  public AnimationStarter(final android.view.View view, final android.view.animation.Animation animation) {
    // A weak reference lets the view be collected if this runnable outlives it.
    this.viewRef = new java.lang.ref.WeakReference<android.view.View>(view);
    this.animation = animation;
  }

  @Override
  public final void run() {
    final android.view.View view = viewRef.get();
    final android.view.animation.Animation anim = this.animation;
    // Skips a collected view, a null animation or a GONE view; INVISIBLE views still start it.
    if (view != null && anim != null && view.getVisibility() != android.view.View.GONE) {
      view.startAnimation(anim);
    }
  }
}
