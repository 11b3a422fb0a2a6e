/*
 * Finds the view that hosts Unity's output and converts Unity coordinates into screen pixels
 * against it. resolveUnityView caches that view per activity in static fields, resolving it again
 * when the activity changes or the view detaches; reset clears the cache. Every method fills the
 * one shared loc array, so calls must not run on more than one thread at once.
 */
package com.valdelix.input;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

final class UnityCoords {
  private static final int[] loc = new int[2];
  private static View unityView;
  private static Activity unityViewActivity;

  static View unityView(Activity activity) {
    return resolveUnityView(activity);
  }

  private UnityCoords() {
  }

  static int viewWidth(Activity activity) {
    final var view = resolveUnityView(activity);
    return view != null ? view.getWidth() : 0;
  }

  // caches the first child of the activity's content view, or the content
  // view itself when it has no children
  private static View resolveUnityView(Activity activity) {
    // The cache is used only for the same activity and a view that is still attached.
    if (unityView != null && unityViewActivity == activity
        && unityView.isAttachedToWindow()) return unityView;
    var root = activity.findViewById(android.R.id.content);
    if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) {
      root = ((ViewGroup) root).getChildAt(0);
    }
    unityView = root;
    unityViewActivity = activity;
    return root;
  }

  static void reset() {
    unityView = null;
    unityViewActivity = null;
  }

  static int toScreenX(Activity activity, float x) {
    final var view = resolveUnityView(activity);
    if (view == null) return (int) x;
    view.getLocationOnScreen(loc);
    return loc[0] + (int) x;
  }

  // Y axis is flipped between Unity (bottom-left origin) and Android (top-left origin)
  static int toScreenY(Activity activity, float y) {
    final var view = resolveUnityView(activity);
    if (view == null) return (int) y;
    view.getLocationOnScreen(loc);
    // For example, with the view's top at 100 on screen, height 1000 and y 200, the result is 100
    // + 1000 - 200 = 900.
    return loc[1] + view.getHeight() - (int) y;
  }

  /**
   * Returns how much of the view's height lies below screenTop, clamped to 0..height. For example,
   * view top 100, height 1000 and screenTop 800 give 300.
   */
  static int heightBelow(Activity activity, int screenTop) {
    final var view = resolveUnityView(activity);
    if (view == null) return 0;
    view.getLocationOnScreen(loc);
    final var height = view.getHeight();
    return Math.max(0, Math.min(height, loc[1] + height - screenTop));
  }

  /**
   * Measures the part of the view below a line insetTop pixels above the bottom of the root view.
   */
  static int heightBelowWindowInset(Activity activity, int insetTop) {
    final var view = resolveUnityView(activity);
    if (view == null) return 0;
    final var root = view.getRootView();
    root.getLocationOnScreen(loc);
    return heightBelow(activity, loc[1] + root.getHeight() - insetTop);
  }
}
