/*
 * Extends the React Native vertical scroll view so it reports which content items are visible, and
 * their layouts, to JavaScript. It can jump once to an initial item, and it can keep an anchor
 * item fixed on screen when content above it changes. The direct child that is a ReactViewGroup is
 * held in mContentViewGroup, and every item lookup goes through it. Scroll changes capture the
 * anchor. A pre-draw listener then shifts scrollY by how far the anchor moved and clamps the
 * offset to the content. Size and layout changes retry the one-time initial scroll and re-emit
 * both events.
 */
package com.belvatix.lib.scrollview;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.OverScroller;
import android.widget.ScrollView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewGroupChildren;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

public class ReactScrollView extends com.facebook.react.views.scroll.ReactScrollView {

  /**
   * Anchor top at capture time, measured from the content view's top padding. onPreDraw compares
   * the anchor's current top against it.
   */
  private int mFirstVisibleChildTop = 0;
  /**
   * Set by captureFirstVisibleChild and cleared when a child of this view is removed. onPreDraw
   * ignores it once it is no longer among the content items.
   */
  @Nullable
  private View mFirstVisibleChild; // anchor

  /**
   * ScrollView's own scroller, read by reflection. It is null when the field is missing or holds
   * something else; then flings are neither restarted nor aborted.
   */
  @Nullable
  private OverScroller mScroller;

  private ViewTreeObserver.OnPreDrawListener mPreDrawListener;

  private ViewGroup.OnHierarchyChangeListener mOnContentViewGroupHierarchyChangeListener;

  /**
   * Only a ReactViewGroup added directly to this view. While it is null, the item helpers return
   * 0, null or -1 and both emitters do nothing.
   */
  private ReactViewGroup mContentViewGroup;

  /**
   * Set from the maintainVisibleContentPosition prop. minIndexForVisible is the lowest index
   * captureFirstVisibleChild will take as anchor.
   */
  public boolean maintainVisibleContentPosition_enabled = false;
  public int maintainVisibleContentPosition_minIndexForVisible = 0;

  /**
   * Settings from the initialScroll prop, applied at most once by performInitialScroll.
   */
  public int mInitialScroll_Index;

  /**
   * Latched by the first performInitialScroll that passes its layout and height checks, even when
   * initial scroll is off. An initialScroll prop set after that point never scrolls.
   */
  private boolean mInitialScrollItem_OnceScrolled = false;

  public boolean mInitialScroll_Enabled = false;
  public boolean mInitialScroll_End = false;
  public int mInitialScroll_Offset = 0;
  public boolean mInitialScroll_StickToBottom = false;

  /** Whether a child that takes focus is scrolled into view. */
  public boolean mShouldScrollToFocusedView = false;

  /**
   * Last range actually sent, used to suppress near-identical onVisibleItemsRangeChange events.
   */
  @Nullable
  private VisibleItemsRange mPreviousVisibleItemsRange;

  /**
   * Set by the first onLayoutChange; performInitialScroll does nothing until then.
   */
  private boolean mContentViewGroupInitialLayoutFound = false;

  public ReactScrollView(ReactContext context) {
    this(context, null);
  }

  public ReactScrollView(ReactContext context, @Nullable FpsListener fpsListener) {
    super(context, fpsListener);

    this.mScroller = this.getOverScrollerFromParent();

    // Keeps the anchor child at the same position and clamps the scroll offset to the content bounds
    this.mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        if (mContentViewGroup != null) {
          // Offset before any correction. If setScrollY leaves it unchanged, the listener returns
          // true and the draw goes ahead.
          int startScroll = ReactScrollView.this.getScrollY();

          // The anchor counts only while it is still a content item. Otherwise a new anchor is
          // captured and only the clamping below runs.
          if (mFirstVisibleChild != null && getContentItemIndexOf(mFirstVisibleChild) >= 0) {
            // Distance the anchor moved since capture. Example: captured top 300 and current top
            // 420 after items were inserted above give a delta of 120, so scrollY grows by 120 and
            // the anchor stays in place on screen.
            int deltaScroll = mFirstVisibleChild.getTop() - mContentViewGroup.getPaddingTop() - mFirstVisibleChildTop;
            if (deltaScroll != 0) {
              setScrollY(getScrollY() + deltaScroll);

              if (getScrollY() != startScroll) {
                // A running fling is restarted from the corrected offset at the same speed. The
                // direction comes from the sign of currY minus startY, because getCurrVelocity has
                // no sign. Overfling is half the inner height.
                if (mScroller != null && !mScroller.isFinished()) {
                  final int height = getHeight() - getPaddingBottom() - getPaddingTop();
                  final int velocity =
                    ((mScroller.getCurrY() - mScroller.getStartY() < 0) ? -1 : 1) * (int) mScroller.getCurrVelocity();
                  mScroller.abortAnimation();
                  mScroller.fling(
                    getScrollX(),
                    getScrollY(),
                    0,
                    velocity,
                    0,
                    0,
                    0,
                    Integer.MAX_VALUE,
                    0,
                    height / 2);
                }
              } else {
                return true;
              }

              // Returning false cancels this draw pass, so the frame at the old offset is not
              // drawn.
              return false;
            }
          } else {
            captureFirstVisibleChild();
          }

          {
            // Top clamp: a negative offset is reset to 0 and any fling is stopped.
            if (ReactScrollView.this.getScrollY() < 0) {
              setScrollY(0);

              if (getScrollY() != startScroll) {
                if (mScroller != null && !mScroller.isFinished()) {
                  mScroller.abortAnimation();
                }
              } else {
                return true;
              }

              return false;
            }
          }
          if (mContentViewGroup != null) {
            // Largest valid offset is the whole content height minus the inner viewport height.
            // Example: content 2000, viewport 800, no padding gives 1200. Content shorter than the
            // viewport gives 0.
            int bottomScroll = mContentViewGroup.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop());
            bottomScroll = Math.max(0, bottomScroll);
            if (ReactScrollView.this.getScrollY() > bottomScroll) {
              setScrollY(bottomScroll);

              if (getScrollY() != startScroll) {
                if (mScroller != null && !mScroller.isFinished()) {
                  mScroller.abortAnimation();
                }
              } else {
                return true;
              }

              return false;
            }
          }
        }

        return true;
      }
    };

    // Inserting or removing items shifts indexes and layouts, so both events are re-sent.
    this.mOnContentViewGroupHierarchyChangeListener = new ViewGroup.OnHierarchyChangeListener() {
      @Override
      public void onChildViewAdded(View parent, View child) {
        emitVisibleItemsRangeChangedEvent();
        emitItemsLayouts();
      }

      @Override
      public void onChildViewRemoved(View parent, View child) {
        emitVisibleItemsRangeChangedEvent();
        emitItemsLayouts();
      }
    };
  }

  /**
   * Static, so the reflective lookup runs at most once per process, even when it fails.
   */
  @Nullable
  private static Field sScrollerField;
  private static boolean sTriedToGetScrollerField = false;

  /**
   * Finds ScrollView's private mScroller field once and caches it, then reads its value from this
   * instance. A missing field or a value of another type only logs and yields null. An
   * IllegalAccessException is rethrown as a RuntimeException.
   */
  @Nullable
  private OverScroller getOverScrollerFromParent() {
    OverScroller scroller = null;

    if (!sTriedToGetScrollerField) {
      sTriedToGetScrollerField = true;
      try {
        sScrollerField = ScrollView.class.getDeclaredField("mScroller");
        sScrollerField.setAccessible(true);
      } catch (NoSuchFieldException e) {
        Log.w(
          "ReactNative",
          "Failed to get mScroller field for ScrollView! "
            + "This app will exhibit the bounce-back scrolling bug :(");
      }
    }

    if (sScrollerField != null) {
      try {
        Object scrollerValue = sScrollerField.get(this);
        if (scrollerValue instanceof OverScroller) {
          scroller = (OverScroller) scrollerValue;
        } else {
          Log.w(
            "ReactNative",
            "Failed to cast mScroller field in ScrollView (probably due to OEM changes to AOSP)! "
              + "This app will exhibit the bounce-back scrolling bug :(");
        }
      } catch (IllegalAccessException e) {
        throw new RuntimeException("Failed to get mScroller from ScrollView!", e);
      }
    }

    return scroller;
  }

  /**
   * Each scroll movement re-captures the anchor, so the next pre-draw shift is measured from the
   * latest offset. It also re-evaluates the visible range.
   */
  @Override
  protected void onScrollChanged(int x, int y, int oldX, int oldY) {
    captureFirstVisibleChild();

    emitVisibleItemsRangeChangedEvent();

    super.onScrollChanged(x, y, oldX, oldY);
  }

  /**
   * Picks the first item from minIndexForVisible on whose top is at or below scrollY. Example:
   * scrollY 500 and item tops 0, 400, 800 pick the item at 800 and store 800 minus paddingTop. If
   * no item qualifies, the previous anchor is kept. Does nothing unless
   * maintainVisibleContentPosition is on.
   */
  private void captureFirstVisibleChild() {
    if (!this.maintainVisibleContentPosition_enabled) {
      return;
    }

    if (this.mContentViewGroup != null) {
      for (
        int i = this.maintainVisibleContentPosition_minIndexForVisible;
        i < this.getContentItemsCount();
        i++
      ) {
        View child = this.getContentItemAt(i);

        if (child.getTop() >= this.getScrollY()) {
          this.mFirstVisibleChild = child;
          this.mFirstVisibleChildTop = child.getTop() - this.mContentViewGroup.getPaddingTop();

          break;
        }
      }
    }
  }

  /**
   * Adopts a ReactViewGroup child of this view as the content and replaces any hierarchy listener
   * on it. The pre-draw listener is added only if maintainVisibleContentPosition is already true
   * at this moment.
   */
  @Override
  public void onChildViewAdded(View parent, View child) {
    super.onChildViewAdded(parent, child);

    if (parent == this && child instanceof ReactViewGroup) {
      this.mContentViewGroup = (ReactViewGroup) child;

      this.mContentViewGroup.setOnHierarchyChangeListener(this.mOnContentViewGroupHierarchyChangeListener);

      if (this.maintainVisibleContentPosition_enabled) {
        this.getViewTreeObserver().addOnPreDrawListener(this.mPreDrawListener);
      }
    }
  }

  /**
   * Any child removal clears the anchor, detaches the hierarchy listener, drops the content
   * reference and removes the pre-draw listener.
   */
  @Override
  public void onChildViewRemoved(View parent, View child) {
    super.onChildViewRemoved(parent, child);

    this.mFirstVisibleChild = null;

    if (this.mContentViewGroup != null) {
      this.mContentViewGroup.setOnHierarchyChangeListener(null);
    }
    this.mContentViewGroup = null;

    this.getViewTreeObserver().removeOnPreDrawListener(this.mPreDrawListener);
  }

  /**
   * Called from both onSizeChanged and onLayoutChange. It waits for the first content layout and a
   * positive height, then runs once. End mode scrolls to content height minus view height.
   * Otherwise it scrolls to the item's top plus the offset. With stickToBottom it puts the item's
   * bottom at the view's bottom: item bottom 1500, height 800 and offset 0 give scrollY 700.
   */
  private void performInitialScroll() {
    if (!this.mContentViewGroupInitialLayoutFound) {
      return;
    }
    if (this.getHeight() <= 0) {
      return;
    }

    if (this.mInitialScrollItem_OnceScrolled) {
      return;
    }
    this.mInitialScrollItem_OnceScrolled = true;

    if (this.mInitialScroll_Enabled) {
      if (this.mInitialScroll_End) {
        this.setScrollY(this.mContentViewGroup.getHeight() - this.getHeight());
      } else {
        View targetItem = this.getContentItemAt(this.mInitialScroll_Index);
        if (targetItem != null) {
          if (this.mInitialScroll_StickToBottom) {
            this.setScrollY(targetItem.getBottom() - this.getHeight() + this.mInitialScroll_Offset);
          } else {
            this.setScrollY(targetItem.getTop() + this.mInitialScroll_Offset);
          }
        }
      }

      this.emitVisibleItemsRangeChangedEvent();
    }
  }

  /**
   * A size change may be the first time the height is positive, so the initial scroll is retried
   * here too.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    this.performInitialScroll();

    this.emitVisibleItemsRangeChangedEvent();
    this.emitItemsLayouts();
  }


  @Override
  public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
    // Refuses every request to scroll a child rectangle into view. A focused child is scrolled
    // into view only with shouldScrollToFocusedView, through the method below.
    return false;
  }

  @Override
  protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
    // Both the focus scroll of React Native and that of ScrollView go by this distance.
    return this.mShouldScrollToFocusedView ? super.computeScrollDeltaToGetChildRectOnScreen(rect) : 0;
  }

  /**
   * Marks the first content layout, retries the initial scroll and emits both events. Base
   * handling runs only while maintainVisibleContentPosition is off; otherwise correction is left
   * to the pre-draw listener.
   */
  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    this.mContentViewGroupInitialLayoutFound = true;

    this.performInitialScroll();

    this.emitVisibleItemsRangeChangedEvent();
    this.emitItemsLayouts();

    if (!this.maintainVisibleContentPosition_enabled) {
      super.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }
  }

  /**
   * Scans the items in order against a window shrunk by 5 px at each end. The first item with a
   * positive visible part becomes minIdx, and each later one becomes maxIdx. The scan stops at the
   * first invisible item after a visible run. Nothing is sent when no item is visible.
   */
  public void emitVisibleItemsRangeChangedEvent() {
    if (this.mContentViewGroup == null) {
      return;
    }

    final VisibleItemsRange visibleItemsRange = new VisibleItemsRange();

    final int scrollViewVisibleTop = this.getScrollY() + 5;
    final int scrollViewVisibleBottom = this.getScrollY() + this.getHeight() - 5;

    for (int i = 0; i < this.getContentItemsCount(); i++) {
      View item = this.getContentItemAt(i);
      if (item == null) {
        continue;
      }

      float visiblePart = ScrollViewUtils.getVisiblePart(item.getTop(), item.getBottom(), scrollViewVisibleTop, scrollViewVisibleBottom);
      if (visiblePart > 0) {
        if (visibleItemsRange.minIdx == -1) {
          visibleItemsRange.minIdx = i;
          visibleItemsRange.minIdxVisiblePart = visiblePart;
        }
        visibleItemsRange.maxIdx = i;
        visibleItemsRange.maxIdxVisiblePart = visiblePart;
      } else {
        if (visibleItemsRange.minIdx != -1) {
          break;
        }
      }
    }

    if (visibleItemsRange.minIdx < 0 || visibleItemsRange.minIdx >= this.getContentItemsCount()) {
      return;
    }
    if (visibleItemsRange.maxIdx < 0 || visibleItemsRange.maxIdx >= this.getContentItemsCount()) {
      return;
    }

    View fromChild = this.getContentItemAt(visibleItemsRange.minIdx);
    View toChild = this.getContentItemAt(visibleItemsRange.maxIdx);

    if (fromChild == null || toChild == null) {
      return;
    }

    visibleItemsRange.fromReactTag = fromChild.getId();
    visibleItemsRange.toReactTag = toChild.getId();

    // Skips sending when indexes and tags match and each visible part moved by at most 0.1, for
    // example 0.50 to 0.58.
    if (this.mPreviousVisibleItemsRange != null) {
      if (
        this.mPreviousVisibleItemsRange.minIdx == visibleItemsRange.minIdx &&
        !(Math.abs(this.mPreviousVisibleItemsRange.minIdxVisiblePart - visibleItemsRange.minIdxVisiblePart) > 0.1) &&
        this.mPreviousVisibleItemsRange.maxIdx == visibleItemsRange.maxIdx &&
        !(Math.abs(this.mPreviousVisibleItemsRange.maxIdxVisiblePart - visibleItemsRange.maxIdxVisiblePart) > 0.1) &&
        this.mPreviousVisibleItemsRange.fromReactTag == visibleItemsRange.fromReactTag &&
        this.mPreviousVisibleItemsRange.toReactTag == visibleItemsRange.toReactTag
      ) {
        return;
      }
    }

    final WritableMap event = Arguments.createMap();

    event.putInt("fromIndex", visibleItemsRange.minIdx);
    event.putDouble("fromIndexVisiblePart", visibleItemsRange.minIdxVisiblePart);
    event.putInt("toIndex", visibleItemsRange.maxIdx);
    event.putDouble("toIndexVisiblePart", visibleItemsRange.maxIdxVisiblePart);
    event.putInt("fromReactTag", fromChild.getId());
    event.putInt("toReactTag", toChild.getId());

    ((ReactContext) this.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
      this.getId(),
      "onVisibleItemsRangeChange",
      event
    );

    // Stored only after a send, so each new range is compared with the last one sent.
    this.mPreviousVisibleItemsRange = visibleItemsRange;
  }

  /**
   * Sends every non-null item's frame in dp, in content coordinates, on each call with no
   * deduplication.
   */
  public void emitItemsLayouts() {
    if (this.mContentViewGroup == null) {
      return;
    }

    final WritableArray nativeItems = Arguments.createArray();

    for (int i = 0; i < this.getContentItemsCount(); i++) {
      final View child = this.getContentItemAt(i);

      if (child == null) {
        continue;
      }

      final WritableMap nativeItem = Arguments.createMap();
      nativeItem.putDouble("x", PixelUtil.toDIPFromPixel(child.getLeft()));
      nativeItem.putDouble("y", PixelUtil.toDIPFromPixel(child.getTop()));
      nativeItem.putDouble("width", PixelUtil.toDIPFromPixel(child.getWidth()));
      nativeItem.putDouble("height", PixelUtil.toDIPFromPixel(child.getHeight()));
      nativeItem.putInt("reactTag", child.getId());
      nativeItems.pushMap(nativeItem);
    }

    final WritableMap event = Arguments.createMap();
    event.putArray("items", nativeItems);

    ((ReactContext) this.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
      this.getId(),
      "onItemsLayouts",
      event
    );
  }

  /**
   * With removeClippedSubviews the attached children can differ from the full child list, so
   * count, lookup and index all go through ReactViewGroupChildren in that mode and through the
   * attached children otherwise. The three helpers must agree so that indexes line up.
   */
  public int getContentItemsCount() {
    if (this.mContentViewGroup == null) {
      return 0;
    }

    if (this.mContentViewGroup.getRemoveClippedSubviews()) {
      return ReactViewGroupChildren.getAllChildrenCount(this.mContentViewGroup);
    } else {
      return this.mContentViewGroup.getChildCount();
    }
  }

  public View getContentItemAt(int index) {
    if (this.mContentViewGroup == null) {
      return null;
    }

    if (this.mContentViewGroup.getRemoveClippedSubviews()) {
      return ReactViewGroupChildren.getChildAtWithSubviewClippingEnabled(this.mContentViewGroup, index);
    } else {
      return this.mContentViewGroup.getChildAt(index);
    }
  }

  public int getContentItemIndexOf(View child) {
    if (this.mContentViewGroup == null) {
      return -1;
    }

    if (this.mContentViewGroup.getRemoveClippedSubviews()) {
      return ReactViewGroupChildren.indexOfChildInAllChildren(this.mContentViewGroup, child);
    } else {
      return this.mContentViewGroup.indexOfChild(child);
    }
  }
}
