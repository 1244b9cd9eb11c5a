package com.belvatix.lib.scrollview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScrollViewUtilsTest {
  @Test
  public void visiblePartOfAnItemInTheWindow50To500() {
    assertEquals(0f, ScrollViewUtils.getVisiblePart(0, 40, 50, 500), 0f); // above
    assertEquals(0f, ScrollViewUtils.getVisiblePart(510, 600, 50, 500), 0f); // below
    assertEquals(1f, ScrollViewUtils.getVisiblePart(0, 600, 50, 500), 0f); // spans the window
    assertEquals(1f, ScrollViewUtils.getVisiblePart(50, 500, 50, 500), 0f); // inside
    assertEquals(0.5f, ScrollViewUtils.getVisiblePart(0, 100, 50, 500), 1e-6f); // cut at the top
    assertEquals(0.25f, ScrollViewUtils.getVisiblePart(450, 650, 50, 500), 1e-6f); // cut at the bottom
    assertEquals(0f, ScrollViewUtils.getVisiblePart(0, 50, 50, 500), 0f); // touches the top edge
    assertEquals(0f, ScrollViewUtils.getVisiblePart(500, 600, 50, 500), 0f); // touches the bottom edge
  }
}
