/*
 * Checks the vertical scroll view through Host: the visible range and item layouts it sends, the
 * 0.1 threshold before a range is sent again, initial scroll, keeping an anchor after an insert,
 * clamping past the content, scrolling a focused item into view, the scroll bar side, and counting
 * items that clipping has removed from the content. Items are 100 px each unless a test changes
 * itemSize.
 */
package com.belvatix.lib.scrollview;

import static com.belvatix.lib.Host.assertRange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.belvatix.lib.Host;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.views.view.ReactViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** 20 items of 100 px in a scroll view 800 px high, unless a test says otherwise. */
@RunWith(RobolectricTestRunner.class)
public class ReactScrollViewTest {
  private final Host host = new Host();

  @Test
  @Config(qualifiers = "xhdpi")
  public void sendsTheVisibleRangeAndItemLayoutsOnLayoutAndScroll() {
    Host.ScrollList list = host.scrollList("RCTScrollView", 20);
    list.layOut(800);
    // 5 px stay out at each edge: 5..795 shows 95 % of items 0 and 7.
    assertRange(host.last("onVisibleItemsRangeChange"), list.items, 0, 0.95, 7, 0.95);
    ReadableArray layouts = host.last("onItemsLayouts").getArray("items");
    assertEquals(20, layouts.size());
    ReadableMap third = layouts.getMap(2);
    // Density 2: pixels are halved.
    assertEquals(0, third.getDouble("x"), 0);
    // Item 2 lies at 200..300 px and is 400 px wide, so it reports y 100, width 200 and height 50.
    assertEquals(100, third.getDouble("y"), 0);
    assertEquals(200, third.getDouble("width"), 0);
    assertEquals(50, third.getDouble("height"), 0);
    assertEquals(list.items.get(2).getId(), third.getInt("reactTag"));

    list.scrollTo(250);
    // With the 5 px edges the window is 255..1045: item 2 (200..300) and item 10 (1000..1100) each
    // show 45 px, so both parts are 0.45.
    assertRange(host.last("onVisibleItemsRangeChange"), list.items, 2, 0.45, 10, 0.45);
  }

  @Test
  public void aRangeThatMovedBy01OrLessIsNotSentAgain() {
    Host.ScrollList list = host.scrollList("RCTScrollView", 20);
    list.layOut(800);
    list.scrollTo(250);
    int sent = host.events.size();
    list.scrollTo(258); // parts 0.37 and 0.53
    // Each part moved 0.08 from the 0.45 last sent, which does not pass 0.1, so no event of any
    // kind is added.
    assertEquals(sent, host.events.size());
    list.scrollTo(280); // 0.15 and 0.75 against the 0.45 last sent
    assertRange(host.last("onVisibleItemsRangeChange"), list.items, 2, 0.15, 10, 0.75);
  }

  @Test
  public void noRangeIsSentWhileNothingIsVisible() {
    Host.ScrollList list = host.scrollList("RCTScrollView", 20);
    // A zero-height viewport shows nothing, so layouts are still sent but no range is.
    list.layOut(0);
    assertTrue(host.last("onItemsLayouts") != null);
    assertNull(host.last("onVisibleItemsRangeChange"));
  }

  private int initialScroll(JavaOnlyMap initialScroll) {
    Host.ScrollList list = host.scrollList("RCTScrollView", 20, "initialScroll", initialScroll);
    list.layOut(800);
    return list.offset();
  }

  @Test
  public void initialScrollGoesToAnItemWithOffsetToItsBottomOrToTheEndOnce() {
    assertEquals(520, initialScroll(JavaOnlyMap.of("index", 5, "offset", 20)));
    // Item 15 ends at 1600, and stickToBottom puts that at the viewport's bottom: 1600 - 800 =
    // 800. With end, the offset is 2000 - 800 = 1200.
    assertEquals(800, initialScroll(JavaOnlyMap.of("index", 15, "stickToBottom", true)));
    assertEquals(1200, initialScroll(JavaOnlyMap.of("end", true)));

    Host.ScrollList list = host.scrollList("RCTScrollView", 20, "initialScroll", JavaOnlyMap.of("index", 5));
    list.layOut(800);
    // A manual scroll, then an insert and a relayout, leave the offset at 0, so initial scroll
    // does not run again.
    list.scrollTo(0);
    list.insert(20);
    list.layOut(800);
    assertEquals(0, list.offset());
  }

  @Test
  public void keepsTheAnchorInPlaceAfterAnInsertAboveAndClampsAnOffsetPastTheContent() {
    Host.ScrollList list = host.scrollList("RCTScrollView", 20, "maintainVisibleContentPosition", JavaOnlyMap.of("minIndexForVisible", 0));
    list.layOut(800);
    list.scrollTo(500);
    View anchor = list.items.get(5);
    list.insert(0);
    list.layOut(800);
    list.frame();
    // Item 5 moved from 500 to 600 with the insert, and the offset moved by the same 100 px.
    assertEquals(600, list.offset());
    assertEquals(0, anchor.getTop() - list.offset()); // where it was on screen

    // No item from index 100 on, so no anchor: only the clamping runs.
    list = host.scrollList("RCTScrollView", 20, "maintainVisibleContentPosition", JavaOnlyMap.of("minIndexForVisible", 100));
    list.layOut(800);
    list.scrollTo(1200);
    list.itemSize = 50;
    // Halving itemSize shrinks the content to 1000 px, yet the offset stays 1200 until a frame
    // runs.
    list.layOut(800);
    assertEquals(1200, list.offset());
    // The content's padding is inside its height, so it stays reachable.
    list.content.setPadding(0, 50, 0, 50);
    list.frame();
    // The frame clamps to the content height minus the viewport, 1000 - 800 = 200, with the
    // padding counted inside that height.
    assertEquals(200, list.offset());
  }

  @Test
  public void aViewMadeWithTheOneArgumentConstructorSendsEventsToo() {
    ReactScrollView scrollView = new ReactScrollView(host.context);
    ReactViewGroup content = host.create("RCTView", 2);
    scrollView.addView(content);
    host.add("RCTView", content, host.create("RCTView", 100), 0);
    assertEquals(1, host.last("onItemsLayouts").getArray("items").size());
  }

  @Test
  public void scrollsAFocusedItemIntoViewOnlyWithShouldScrollToFocusedView() {
    Host.ScrollList list = host.scrollList("RCTScrollView", 20, "shouldScrollToFocusedView", true);
    list.layOut(800);
    // Focusable in touch mode, as a text input is.
    list.items.get(12).setFocusableInTouchMode(true);
    assertTrue(list.items.get(12).requestFocus());
    // Item 12 spans 1200..1300. The smallest scroll that shows it ends the viewport at 1300, so
    // the offset is 1300 - 800 = 500.
    assertEquals(500, list.offset());

    host.update("RCTScrollView", list.scrollView, "shouldScrollToFocusedView", false);
    list.scrollTo(0);
    list.items.get(15).setFocusableInTouchMode(true);
    assertTrue(list.items.get(15).requestFocus());
    // With the prop turned off, focusing item 15 (1500..1600, off screen) leaves the offset at 0.
    assertEquals(0, list.offset());
  }

  @Test
  public void placesTheVerticalScrollBarLeftRightOrByDefault() {
    View view = host.create("RCTScrollView", 1, "verticalScrollBarPosition", "left");
    assertEquals(View.SCROLLBAR_POSITION_LEFT, view.getVerticalScrollbarPosition());
    host.update("RCTScrollView", view, "verticalScrollBarPosition", "right");
    assertEquals(View.SCROLLBAR_POSITION_RIGHT, view.getVerticalScrollbarPosition());
    // A null prop resets the position to the platform default.
    host.update("RCTScrollView", view, "verticalScrollBarPosition", null);
    assertEquals(View.SCROLLBAR_POSITION_DEFAULT, view.getVerticalScrollbarPosition());
  }

  @Test
  public void countsAndFindsClippedItemsOfContentThatRemovesClippedSubviews() {
    // As a list in JS does, both the scroll view and its content remove clipped subviews.
    ReactScrollView scrollView = host.create("RCTScrollView", 1, "removeClippedSubviews", true);
    new FrameLayout(host.context).addView(scrollView);
    ReactViewGroup content = host.create("RCTView", 2, "removeClippedSubviews", true);
    host.add("RCTScrollView", scrollView, content, 0);
    List<View> items = new ArrayList<>();
    for (int i = 0; i < 20; i++) {
      items.add(host.create("RCTView", 100 + i));
      host.add("RCTView", content, items.get(i), i);
      items.get(i).layout(0, i * 100, 400, i * 100 + 100);
    }
    content.layout(0, 0, 400, 2000);
    scrollView.layout(0, 0, 400, 800);
    // Scrolling to 1000 shows 1005..1795, so items 10 and 17 each show 95 of their 100 px. Items
    // far above, such as item 3, are clipped out of the content.
    scrollView.scrollTo(0, 1000);

    assertTrue(content.getChildCount() < 20);
    // The scroll view counts all 20 items, clipped ones included, although the content holds fewer
    // as children.
    assertEquals(20, scrollView.getContentItemsCount());
    assertEquals(20, host.last("onItemsLayouts").getArray("items").size());
    assertRange(host.last("onVisibleItemsRangeChange"), items, 10, 0.95, 17, 0.95);
    // A clipped item has no parent, yet the index and the lookup still find it at 3 in the
    // content's full list.
    assertEquals(null, items.get(3).getParent());
    assertEquals(3, scrollView.getContentItemIndexOf(items.get(3)));
    assertEquals(items.get(3), scrollView.getContentItemAt(3));
  }
}
