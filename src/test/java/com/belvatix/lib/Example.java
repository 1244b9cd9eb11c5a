package com.belvatix.lib;

import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library as an app runs it, under Robolectric: Host plays React Native's part (views made
 * with props as JS makes them, laid out as Yoga would, scrolled, a frame drawn), and every event
 * that JS receives is printed. The README's start command runs it; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  private final Host host = new Host();

  private void print(String stage) {
    System.out.println("== " + stage);
    for (Host.Event event : host.events) {
      System.out.println("   " + event);
    }
    host.events.clear();
  }

  @Test
  public void run() {
    // A vertical list of 6 items 100 px high in a viewport of 300 px, starting at item 2.
    Host.ScrollList list = host.scrollList("RCTScrollView", 6,
        "initialScroll", JavaOnlyMap.of("index", 2),
        "maintainVisibleContentPosition", JavaOnlyMap.of("minIndexForVisible", 0));
    print("vertical list created, items not laid out yet");
    list.layOut(300);
    print("vertical list laid out: scrollY " + list.offset());
    list.scrollTo(150);
    print("scrolled to 150: the anchor is item 2, tag " + list.items.get(2).getId());
    list.insert(0);
    list.layOut(300);
    list.frame();
    print("item inserted above the anchor and a frame drawn: scrollY " + list.offset()
        + ", anchor top " + list.items.get(3).getTop());

    // A horizontal list of 6 items 100 px wide in a viewport of 250 px.
    list = host.scrollList("AndroidHorizontalScrollView", 6);
    print("horizontal list created");
    list.layOut(250);
    print("horizontal list laid out");
    list.scrollTo(120);
    print("scrolled to 120: scrollX " + list.offset());

    View shadow = host.create("RCTView", 50, "elevation", 8.0, "backgroundColor", 0xffffffff,
        "borderRadius", 12.0, "shadowColor", 0xff000000);
    print("view with elevation 8: background " + shadow.getBackground().getClass().getSimpleName());
  }
}
