/*
 * Checks the horizontal scroll view as Host drives it for React Native: the visible range and item
 * layouts it sends after layout and scroll, where initial scroll lands, how an insert before the
 * anchor is absorbed, and that a view built outside the manager still sends events. Every test
 * lays out 100 px items along x, one after another from 0.
 */
package com.belvatix.lib.scrollview;

import static com.belvatix.lib.Host.assertRange;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.belvatix.lib.Host;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.views.view.ReactViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 20 items of 100 px in a scroll view 400 px wide. */
@RunWith(RobolectricTestRunner.class)
public class ReactHorizontalScrollViewTest {
  private final Host host = new Host();

  @Test
  public void sendsTheVisibleRangeAndItemLayoutsOnLayoutAndScroll() {
    Host.ScrollList list = host.scrollList("AndroidHorizontalScrollView", 20);
    list.layOut(400);
    // The window 0..400 shows items 0 to 3 whole, so both parts are 1.
    assertRange(host.last("onVisibleItemsRangeChange"), list.items, 0, 1, 3, 1);
    ReadableMap second = host.last("onItemsLayouts").getArray("items").getMap(1);
    assertEquals(100, second.getDouble("x"), 0);
    assertEquals(0, second.getDouble("y"), 0);
    assertEquals(100, second.getDouble("width"), 0);
    // The height is the full 400 px that place gives every item across the axis.
    assertEquals(400, second.getDouble("height"), 0);
    assertEquals(list.items.get(1).getId(), second.getInt("reactTag"));

    list.scrollTo(150);
    // The window is 150..550: item 1 (100..200) and item 5 (500..600) each show 50 of their 100
    // px, so both parts are 0.5.
    assertRange(host.last("onVisibleItemsRangeChange"), list.items, 1, 0.5, 5, 0.5);
  }

  private int initialScroll(JavaOnlyMap initialScroll) {
    Host.ScrollList list = host.scrollList("AndroidHorizontalScrollView", 20, "initialScroll", initialScroll);
    list.layOut(400);
    return list.offset();
  }

  @Test
  public void initialScrollGoesToAnItemWithOffsetToItsRightEdgeOrToTheEndOnce() {
    // Item 5 starts at 500, plus 20 gives 520. With stickToBottom, the end of item 15 at 1600
    // meets the viewport's end: 1600 - 400 = 1200. With end, the offset is 2000 - 400 = 1600.
    assertEquals(520, initialScroll(JavaOnlyMap.of("index", 5, "offset", 20)));
    assertEquals(1200, initialScroll(JavaOnlyMap.of("index", 15, "stickToBottom", true)));
    assertEquals(1600, initialScroll(JavaOnlyMap.of("end", true)));

    Host.ScrollList list = host.scrollList("AndroidHorizontalScrollView", 20, "initialScroll", JavaOnlyMap.of("index", 5));
    list.layOut(400);
    // After a manual scroll and a new layout the offset stays 0, so initial scroll is applied only
    // once.
    list.scrollTo(0);
    list.insert(20);
    list.layOut(400);
    assertEquals(0, list.offset());
  }

  @Test
  public void keepsTheAnchorInPlaceAfterAnInsertBeforeIt() {
    Host.ScrollList list = host.scrollList("AndroidHorizontalScrollView", 20, "maintainVisibleContentPosition", JavaOnlyMap.of("minIndexForVisible", 0));
    list.layOut(400);
    list.scrollTo(500);
    View anchor = list.items.get(5);
    list.insert(0);
    list.layOut(400);
    list.frame();
    // Anchor item 5 was at 500; the insert moves it to 600, and the offset follows by the same 100
    // px.
    assertEquals(600, list.offset());
    // The range waits for a frame that finds the anchor in place.
    list.frame();
    assertEquals(anchor.getId(), host.last("onVisibleItemsRangeChange").getInt("fromReactTag"));

    // The content's padding is inside its width, so its end stays reachable.
    list.content.setPadding(50, 0, 50, 0);
    list.scrollTo(1700);
    list.frame();
    assertEquals(1700, list.offset());
  }

  @Test
  public void aViewMadeWithTheOneArgumentConstructorSendsEventsToo() {
    ReactHorizontalScrollView scrollView = new ReactHorizontalScrollView(host.context);
    ReactViewGroup content = host.create("RCTView", 2);
    scrollView.addView(content);
    host.add("RCTView", content, host.create("RCTView", 100), 0);
    assertEquals(1, host.last("onItemsLayouts").getArray("items").size());
  }
}
