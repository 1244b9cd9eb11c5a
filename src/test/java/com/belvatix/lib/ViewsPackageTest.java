/*
 * Checks that the package, as Host reads it through each manager's getName, maps the three stock
 * names to this library's own manager classes. It also checks that both scroll managers export the
 * two direct events that JS listens to.
 */
package com.belvatix.lib;

import static org.junit.Assert.assertTrue;

import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsPackageTest {
  @Test
  public void handsOverTheThreeManagersUnderTheStockNamesWithTheirEvents() {
    Host host = new Host();
    assertTrue(host.managers.get("RCTView") instanceof com.belvatix.lib.view.ReactViewManager);
    assertTrue(host.managers.get("RCTScrollView") instanceof com.belvatix.lib.scrollview.ReactScrollViewManager);
    assertTrue(host.managers.get("AndroidHorizontalScrollView") instanceof com.belvatix.lib.scrollview.ReactHorizontalScrollViewManager);
    // Only the two scroll managers are checked for the events; the view manager is checked by its
    // class alone.
    for (String name : new String[] {"RCTScrollView", "AndroidHorizontalScrollView"}) {
      ViewManager manager = host.managers.get(name);
      assertTrue(manager.getExportedCustomDirectEventTypeConstants().containsKey("onVisibleItemsRangeChange"));
      assertTrue(manager.getExportedCustomDirectEventTypeConstants().containsKey("onItemsLayouts"));
    }
  }
}
