package com.facebook.react.views.view;

import android.view.View;

/**
 * Hands on ReactViewGroup's package-private bookkeeping of all its children, clipped ones
 * included, to the scroll views of com.belvatix.lib.scrollview.
 */
public class ReactViewGroupChildren {
  public static int getAllChildrenCount(ReactViewGroup group) {
    return group.getAllChildrenCount();
  }

  public static View getChildAtWithSubviewClippingEnabled(ReactViewGroup group, int index) {
    return group.getChildAtWithSubviewClippingEnabled(index);
  }

  public static int indexOfChildInAllChildren(ReactViewGroup group, View child) {
    for (int i = 0; i < group.getAllChildrenCount(); i++) {
      if (group.getChildAtWithSubviewClippingEnabled(i) == child) {
        return i;
      }
    }
    return -1;
  }
}
