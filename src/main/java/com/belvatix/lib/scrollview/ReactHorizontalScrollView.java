/*
 * Extends React Native's horizontal scroll view so that it tracks its content container, reports
 * which items are visible and where each item sits, and can keep the visible content steady when
 * items change. A ReactViewGroup added as a direct child becomes the content container. Its layout
 * and child-list changes, size changes and scrolling all lead to the two emitters, which send
 * onVisibleItemsRangeChange and onItemsLayouts to JavaScript. When maintainVisibleContentPosition
 * is on, scrolling captures the first item at or past the left edge. A pre-draw listener then
 * shifts the scroll position so that item keeps its offset, clamps the position to the valid
 * range, and only then lets the range event through. A one-time initial scroll runs once the
 * container has been laid out and this view has a width.
 */
package com.belvatix.lib.scrollview;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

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

public class ReactHorizontalScrollView extends com.facebook.react.views.scroll.ReactHorizontalScrollView implements View.OnLayoutChangeListener, ViewGroup.OnHierarchyChangeListener {

    /**
     * The direct child that holds the items; set in onChildViewAdded and cleared on any child
     * removal. Every item helper below returns an empty result while it is null.
     */
    private ReactViewGroup mContentViewGroup;
    /**
     * First visible item as last confirmed by the pre-draw listener; while position keeping is on,
     * the range event is only sent when the live first visible item matches it.
     */
    View mFirstVisibleChildClean;
    /**
     * Anchor item chosen by captureFirstVisibleChild, with its left edge relative to the
     * container's left padding at capture time; the pre-draw listener compares the item's current
     * left against that offset.
     */
    @Nullable private View mFirstVisibleChild;
    private int mFirstVisibleChildLeft = 0;
    public boolean maintainVisibleContentPosition_enabled = false;
    /**
     * Items below this index are never chosen as the anchor or checked as first visible.
     */
    public int maintainVisibleContentPosition_minIndexForVisible = 0;
    /**
     * Set on the first attempt that passes the layout and width checks, so the initial scroll is
     * tried at most once, even if it is disabled at that moment.
     */
    private boolean mInitialScrollItem_OnceScrolled = false;
    public boolean mInitialScroll_Enabled = false;
    public boolean mInitialScroll_End = false;
    public int mInitialScroll_Index;
    public int mInitialScroll_Offset = 0;
    public boolean mInitialScroll_StickToBottom = false;
    /**
     * Becomes true on the first layout change of the content container; the initial scroll waits
     * for it.
     */
    private boolean mContentViewGroupInitialLayoutFound = false;

    private ViewGroup.OnHierarchyChangeListener mOnContentViewGroupHierarchyChangeListener;
    /**
     * Last range actually sent to JavaScript, used to drop repeats.
     */
    private @Nullable VisibleItemsRange mPreviousVisibleItemsRange;
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;
    /**
     * HorizontalScrollView's internal scroller read by reflection, or null; used to restart or
     * stop a running fling after the pre-draw listener moves the position.
     */
    private @Nullable OverScroller mScroller;

    /**
     * Reflective handle to the OverScroller that HorizontalScrollView uses internally; stays
     * {@code null} if the field could not be found.
     */
    @Nullable
    private static Field sScrollerField;
    /**
     * Shared by all instances so the reflective lookup runs once per process, whether or not it
     * succeeded.
     */
    private static boolean sTriedToGetScrollerField = false;

    public ReactHorizontalScrollView(ReactContext context) {
        this(context, null);
    }
    public ReactHorizontalScrollView(ReactContext context, @Nullable FpsListener fpsListener) {
        super(context, fpsListener);
        // Listens to its own children so the content container is picked up when React adds it.
        setOnHierarchyChangeListener(this);
        mScroller = getOverScrollerFromParent();

        // Registered only when the content container is added with position keeping on. Returning
        // false cancels the current draw pass, so the frame is drawn again at the corrected
        // position.
        mPreDrawListener =
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {

                        // Align scroll position with first visible child and bounds(prevent empty zones in content)

                        if (mContentViewGroup != null) {

                            // Capture current scroll position
                            int scrollX = getScrollX();

                            // The anchor is used only while it is still one of the container's
                            // items; otherwise a new one is captured and only the clamping below
                            // applies in this pass.
                            if (mFirstVisibleChild != null && getContentItemIndexOf(mFirstVisibleChild) >= 0) {

                                // Align current scroll position with first visible child position

                                int requiredScrollX = mFirstVisibleChild.getLeft() - mContentViewGroup.getPaddingLeft() - mFirstVisibleChildLeft;
                                // Measures how far the anchor moved since capture. For example, an
                                // anchor captured at offset 300 with scrollX 300, then pushed to
                                // 500 by two inserted 100px items (padding 0), gives 200. scrollX
                                // becomes 500 and the anchor stays in place.
                                if (requiredScrollX != 0) {
                                    setScrollX(getScrollX() + requiredScrollX);
                                    // Compares against the value read before the change, since a
                                    // position outside the scroll range may not be taken.
                                    if (getScrollX() != scrollX) {
                                        if (mScroller != null && !mScroller.isFinished()) {
                                            int width = getWidth() - getPaddingRight() - getPaddingLeft();
                                            // Gives the scroller's speed the sign of its travel so
                                            // far: positive when moving toward larger x.
                                            int velocity = (mScroller.getCurrX() - mScroller.getStartX() < 0 ? -1 : 1) * (int) mScroller.getCurrVelocity();
                                            // A fling toward larger x restarts from the corrected
                                            // position at the same speed, bounded by 0 and
                                            // Integer.MAX_VALUE, with half the inner width as
                                            // overscroll. Any other running fling is stopped, and
                                            // the view jumps straight to its planned end shifted
                                            // by the same amount.
                                            if (velocity > 0) {
                                                mScroller.abortAnimation();
                                                mScroller.fling(getScrollX(), getScrollY(), velocity, 0, 0, Integer.MAX_VALUE, 0, 0, width / 2, 0);
                                            } else {
                                                int finalScrollX = mScroller.getFinalX() + requiredScrollX;
                                                mScroller.abortAnimation();
                                                setScrollX(finalScrollX);
                                            }
                                        }
                                        return false;
                                    }
                                    // The position did not move, so the draw goes ahead, and the
                                    // clamping and the change check below are skipped in this
                                    // pass.
                                    return true;
                                }

                            } else {
                                // On next cycle we will try to align current scroll position with first visible child position
                                captureFirstVisibleChild();
                            }


                            // If current scroll position is less than min scroll position(0)

                            if (getScrollX() < 0) {
                                // Negative positions are pulled back to 0 and any running fling is
                                // stopped before this frame is cancelled.
                                setScrollX(0);
                                if (getScrollX() != scrollX) {
                                    if (mScroller != null && !mScroller.isFinished()) {
                                        mScroller.abortAnimation();
                                    }
                                    return false;
                                }
                                return true;
                            }

                            // If current scroll position is more than max scroll position

                            if (mContentViewGroup != null) {
                                // Largest valid offset is the content's whole width minus the
                                // viewport's inner width, never below 0. For example, content
                                // 1000px and viewport 400px with 20px padding on each side give
                                // 1000 - 360 = 640.
                                int maxScrollX = Math.max(0, mContentViewGroup.getWidth() - (getWidth() - getPaddingRight() - getPaddingLeft()));
                                // Positions beyond the maximum are pulled back the same way.
                                if (getScrollX() > maxScrollX) {
                                    setScrollX(maxScrollX);
                                    if (getScrollX() != scrollX) {
                                        if (mScroller != null && !mScroller.isFinished()) {
                                            mScroller.abortAnimation();
                                        }
                                        return false;
                                    }
                                    return true;
                                }
                            }
                        }


                        // Update first visible child if it's changed
                        if (mFirstVisibleChildClean != mFirstVisibleChild) {
                            // Only once the anchor needs no correction does it count as confirmed;
                            // the range event held back while it differed is sent now.
                            mFirstVisibleChildClean = mFirstVisibleChild;
                            emitVisibleItemsRangeChangedEvent();
                        }

                        return true;
                    }
                };

        mOnContentViewGroupHierarchyChangeListener = new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Item count and positions change with the container's children, so both events
                // are sent again.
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


    // Helpers -------------------------------------------------------------------------------------

    private @Nullable OverScroller getOverScrollerFromParent() {
        // The lookup runs once; a failure leaves sScrollerField null, and this method then returns
        // null for every instance.
        if (!sTriedToGetScrollerField) {
            sTriedToGetScrollerField = true;
            try {
                sScrollerField = HorizontalScrollView.class.getDeclaredField("mScroller");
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
                // Reads this instance's scroller. If the field holds another type, a warning is
                // logged and null is returned; an access failure after setAccessible is rethrown
                // unchecked.
                Object scroller = sScrollerField.get(this);
                if (scroller instanceof OverScroller) {
                    return (OverScroller) scroller;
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

        return null;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Capturing before emitting keeps the anchor current for the range check and for the next
        // pre-draw pass.
        captureFirstVisibleChild();
        emitVisibleItemsRangeChangedEvent();
        super.onScrollChanged(l, t, oldl, oldt);
    }

    private void captureFirstVisibleChild () {
        if (!maintainVisibleContentPosition_enabled || mContentViewGroup == null) {
            return;
        }
        // Picks the first item from minIndexForVisible whose left edge is at or right of scrollX,
        // so an item cut off at the left is never the anchor. If none qualifies, the previous
        // anchor stays.
        for (int i = maintainVisibleContentPosition_minIndexForVisible; i < getContentItemsCount(); i++) {
            View child = getContentItemAt(i);
            if (child.getLeft() >= getScrollX()) {
                mFirstVisibleChild = child;
                mFirstVisibleChildLeft = child.getLeft() - mContentViewGroup.getPaddingLeft();
                return;
            }
        }
    }

    // Listening events -------------------------------------------------------------------

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Only a ReactViewGroup added directly to this view becomes the container; it gets this
        // view as its layout listener and the item listener for its own children.
        if (parent == this && child instanceof ReactViewGroup) {
            mContentViewGroup = (ReactViewGroup) child;
            mContentViewGroup.addOnLayoutChangeListener(this);
            mContentViewGroup.setOnHierarchyChangeListener(mOnContentViewGroupHierarchyChangeListener);
            if (maintainVisibleContentPosition_enabled) {
                getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
            }
        }
    }


    @Override
    public void onChildViewRemoved(View parent, View child) {
        // Any direct child removal drops the container, the anchor and the pre-draw listener,
        // whichever child was removed.
        mFirstVisibleChild = null;
        if (mContentViewGroup != null) {
            mContentViewGroup.removeOnLayoutChangeListener(this);
        }
        mContentViewGroup = null;
        getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // Returning false keeps this view from scrolling on its own when a child, such as a
        // focused one, asks to be brought on screen.
        return false;
    }

    private void performInitialScroll()
    {
        // Each guard returns early until the container has had a layout and this view has a width;
        // onSizeChanged and onLayoutChange both call here, so whichever comes last triggers the
        // scroll.
        if (!mContentViewGroupInitialLayoutFound) return;
        if (getWidth() <= 0) return;
        if (mInitialScrollItem_OnceScrolled) return;
        // The flag is set before the enabled check, so an initialScroll prop applied after this
        // point has no effect.
        mInitialScrollItem_OnceScrolled = true;
        if (!mInitialScroll_Enabled)  return;
            if (mInitialScroll_End) {
                // Scrolls to the container's width minus this view's width; padding is not
                // subtracted here.
                setScrollX(mContentViewGroup.getWidth() - getWidth());
            } else {
                View child = getContentItemAt(mInitialScroll_Index);
                if (child != null) {
                    // stickToBottom lines the item's right edge up with the view's right edge:
                    // right 900 and width 400 give 500, plus offset. Otherwise the item's left
                    // edge goes to the left side.
                    if (mInitialScroll_StickToBottom) {
                        setScrollX(child.getRight() - getWidth() + mInitialScroll_Offset);
                    } else {
                        setScrollX(child.getLeft() + mInitialScroll_Offset);
                    }
                }
            }
            emitVisibleItemsRangeChangedEvent();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        performInitialScroll();
        emitVisibleItemsRangeChangedEvent();
        emitItemsLayouts();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        mContentViewGroupInitialLayoutFound = true;
        performInitialScroll();
        emitVisibleItemsRangeChangedEvent();
        emitItemsLayouts();
    }

    // EventEmitters

    public void emitVisibleItemsRangeChangedEvent() {
        if (mContentViewGroup == null) return;
        // With position keeping on, the event waits until the current first visible item is the
        // one the pre-draw listener has confirmed. That item is found by the same search as
        // captureFirstVisibleChild, and if none is found nothing is sent.
        if (maintainVisibleContentPosition_enabled) {
            View firstVisibleChild = null;
            for (int i = maintainVisibleContentPosition_minIndexForVisible; i < getContentItemsCount(); i++) {
                View child = getContentItemAt(i);
                if (child.getLeft() >= getScrollX()) {
                    firstVisibleChild = child;
                    break;
                }
            }
            if (firstVisibleChild == null || mFirstVisibleChildClean != firstVisibleChild) {
                return;
            }
        }

        VisibleItemsRange range = new VisibleItemsRange();
        int leftSide = getScrollX();
        int rightSide = getScrollX() + getWidth();
        // Walks the items in index order. The first visible item opens the range, each later
        // visible one extends it, and the first hidden item after the range ends the walk, so a
        // visible item past a gap is not counted.
        for (int i = 0; i < getContentItemsCount(); i++) {
            View child = getContentItemAt(i);
            if (child == null) continue;
            float visiblePart = ScrollViewUtils.getVisiblePart(child.getLeft(), child.getRight(), leftSide, rightSide);
            if (visiblePart > 0) {
                // -1 is treated as no visible item found yet.
                if (range.minIdx == -1) {
                    range.minIdx = i;
                    range.minIdxVisiblePart = visiblePart;
                }
                range.maxIdx = i;
                range.maxIdxVisiblePart = visiblePart;
            } else if (range.minIdx != -1) {
                break;
            }
        }

        // No visible item, or indices outside the current count, means no event.
        if (range.minIdx < 0 || range.minIdx >= getContentItemsCount() || range.maxIdx < 0 || range.maxIdx >= getContentItemsCount()) return;

        View firstItem = getContentItemAt(range.minIdx);
        View lastItem = getContentItemAt(range.maxIdx);
        if (firstItem == null || lastItem == null) return;

        range.fromReactTag = firstItem.getId();
        range.toReactTag = lastItem.getId();
        // Repeats are dropped: same indices and tags, with both visible parts within 0.1 of the
        // last sent event. The stored range only changes on send, so 0.50 moving to 0.55 and then
        // to 0.62 still emits, as 0.62 is more than 0.1 from 0.50.
        if (mPreviousVisibleItemsRange != null &&
                (mPreviousVisibleItemsRange.minIdx == range.minIdx &&
                        !(Math.abs(mPreviousVisibleItemsRange.minIdxVisiblePart - range.minIdxVisiblePart) > 0.1) &&
                        mPreviousVisibleItemsRange.maxIdx == range.maxIdx &&
                !(Math.abs(mPreviousVisibleItemsRange.maxIdxVisiblePart - range.maxIdxVisiblePart) > 0.1) &&
                        mPreviousVisibleItemsRange.fromReactTag == range.fromReactTag &&
                        mPreviousVisibleItemsRange.toReactTag == range.toReactTag)) {
            return;
        }

        // Sent as a direct event with this view's id as target; the manager registers the name.
        WritableMap event = Arguments.createMap();
        event.putInt("fromIndex", range.minIdx);
        event.putDouble("fromIndexVisiblePart", range.minIdxVisiblePart);
        event.putInt("toIndex", range.maxIdx);
        event.putDouble("toIndexVisiblePart", range.maxIdxVisiblePart);
        event.putInt("fromReactTag", firstItem.getId());
        event.putInt("toReactTag", lastItem.getId());
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onVisibleItemsRangeChange", event);

        mPreviousVisibleItemsRange = range;
    }


    /**
     * Reports every item's frame in density-independent pixels, relative to the container, plus
     * its react tag. Unlike the range event, it is not deduplicated.
     */
    public void emitItemsLayouts() {
        if (mContentViewGroup == null) return;
        WritableArray items = Arguments.createArray();
        for (int i = 0; i < getContentItemsCount(); i++) {
            View child = getContentItemAt(i);
            if (child == null) continue;
            WritableMap item = Arguments.createMap();
            item.putDouble("x", PixelUtil.toDIPFromPixel(child.getLeft()));
            item.putDouble("y", PixelUtil.toDIPFromPixel(child.getTop()));
            item.putDouble("width", PixelUtil.toDIPFromPixel(child.getWidth()));
            item.putDouble("height", PixelUtil.toDIPFromPixel(child.getHeight()));
            item.putInt("reactTag", child.getId());
            items.pushMap(item);
        }
        WritableMap event = Arguments.createMap();
        event.putArray("items", items);
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onItemsLayouts", event);
    }



    // Helpers for children --------------------------------------------------------------------------

    public int getContentItemsCount() {
        if (mContentViewGroup == null) return 0;
        // The three helpers switch to ReactViewGroupChildren when the container removes clipped
        // subviews, so that items detached by clipping are still counted and indexed.
        return mContentViewGroup.getRemoveClippedSubviews() ? ReactViewGroupChildren.getAllChildrenCount(mContentViewGroup) : mContentViewGroup.getChildCount();
    }

    public View getContentItemAt(int index) {
        if (mContentViewGroup == null) return null;
        return mContentViewGroup.getRemoveClippedSubviews() ? ReactViewGroupChildren.getChildAtWithSubviewClippingEnabled(mContentViewGroup, index) : mContentViewGroup.getChildAt(index);
    }

    public int getContentItemIndexOf(View view) {
        if (mContentViewGroup == null) return -1;
        return mContentViewGroup.getRemoveClippedSubviews() ? ReactViewGroupChildren.indexOfChildInAllChildren(mContentViewGroup, view) : mContentViewGroup.indexOfChild(view);
    }



}
