/*
 * Registers the extended scroll view with React Native. It creates each view with the given
 * FpsListener, exports the two direct events the view sends, and maps four props onto the view.
 * Props are written straight into the view's public fields or setters. The view reads those values
 * later in its layout and scroll callbacks.
 */
package com.belvatix.lib.scrollview;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.scroll.FpsListener;

import java.util.Map;

import javax.annotation.Nullable;

public class ReactScrollViewManager extends com.facebook.react.views.scroll.ReactScrollViewManager {
  /**
   * Kept so createViewInstance can pass it to every view it creates.
   */
  @Nullable
  private FpsListener mFpsListener = null;

  public ReactScrollViewManager() {
    this(null);
  }

  public ReactScrollViewManager(@Nullable FpsListener fpsListener) {
    super(fpsListener);
    this.mFpsListener = fpsListener;
  }

  @Override
  @Nullable
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // Adds the two extra events to the base class's map, so JavaScript handlers with the same
    // names receive them.
    Map<String, Object> map = super.getExportedCustomDirectEventTypeConstants();

    map.put(
      "onVisibleItemsRangeChange",
      MapBuilder.of("registrationName", "onVisibleItemsRangeChange")
    );
    map.put(
      "onItemsLayouts",
      MapBuilder.of("registrationName", "onItemsLayouts")
    );

    return map;
  }

  @Override
  public ReactScrollView createViewInstance(ThemedReactContext context) {
    return new ReactScrollView(context, this.mFpsListener);
  }

  /**
   * A null config turns anchoring off. Otherwise it turns it on and reads minIndexForVisible.
   */
  @ReactProp(name = "maintainVisibleContentPosition")
  public void setMaintainVisibleContentPosition(ReactScrollView view, @Nullable ReadableMap config) {
    if (config == null) {
      view.maintainVisibleContentPosition_enabled = false;
    } else {
      view.maintainVisibleContentPosition_enabled = true;
      view.maintainVisibleContentPosition_minIndexForVisible = config.getInt("minIndexForVisible");
    }
  }

  /**
   * When end is present, index, offset and stickToBottom are not read. Absent keys keep whatever
   * the view already holds, and a null config only clears the enabled flag.
   */
  @ReactProp(name = "initialScroll")
  public void setInitialScroll(ReactScrollView view, @Nullable ReadableMap config) {
    if (config == null) {
      view.mInitialScroll_Enabled = false;
    } else {
      view.mInitialScroll_Enabled = true;

      if (config.hasKey("end")) {
        view.mInitialScroll_End = config.getBoolean("end");
      } else {
        if (config.hasKey("index")) {
          view.mInitialScroll_Index = config.getInt("index");
        }
        if (config.hasKey("offset")) {
          view.mInitialScroll_Offset = config.getInt("offset");
        }
        if (config.hasKey("stickToBottom")) {
          view.mInitialScroll_StickToBottom = config.getBoolean("stickToBottom");
        }
      }
    }
  }

  @ReactProp(name = "shouldScrollToFocusedView")
  public void setShouldScrollToFocusedView(ReactScrollView view, boolean value) {
    view.mShouldScrollToFocusedView = value;
  }

  /**
   * @param view  View for which the property needs to be set
   * @param value type of scrollbar's position: 'left', 'right', or null for the default position
   */
  @ReactProp(name = "verticalScrollBarPosition")
  public void setVerticalScrollBarPosition(ReactScrollView view, @Nullable String value) {
    // Any string other than left or right leaves the position unchanged.
    if (value == null) {
      view.setVerticalScrollbarPosition(ReactScrollView.SCROLLBAR_POSITION_DEFAULT);
    } else if (value.equals("left")) {
      view.setVerticalScrollbarPosition(ReactScrollView.SCROLLBAR_POSITION_LEFT);
    } else if (value.equals("right")) {
      view.setVerticalScrollbarPosition(ReactScrollView.SCROLLBAR_POSITION_RIGHT);
    }
  }
}
