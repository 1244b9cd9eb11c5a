/*
 * Computes what fraction of an item's vertical span lies inside a visible window, from 0 to 1.
 */
package com.belvatix.lib.scrollview;

public class ScrollViewUtils {
  /**
   * An item covering or inside the window gives 1. A partial overlap gives the overlap over the
   * item's height: top 100, bottom 300 and window 200 to 1000 give 0.5.
   */
  public static float getVisiblePart(float top, float bottom, float visibleTop, float visibleBottom) {
    if (bottom < visibleTop) {
      return 0f;
    } else if (top > visibleBottom) {
      return 0f;
    } else {
      if (top < visibleTop && bottom > visibleBottom) {
        return 1f;
      } else if (top >= visibleTop && bottom <= visibleBottom) {
        return 1f;
      } else if (top < visibleTop && bottom > visibleTop && bottom <= visibleBottom) {
        return (bottom - visibleTop) / (bottom - top);
      } else if (top >= visibleTop && top < visibleBottom && bottom >= visibleBottom) {
        return (visibleBottom - top) / (bottom - top);
      } else {
        return 0f;
      }
    }
  }
}
