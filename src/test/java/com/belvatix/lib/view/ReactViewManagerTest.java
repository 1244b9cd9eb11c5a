/*
 * Checks the shadow that the view manager draws. An elevation above zero replaces the background
 * with a layered shape built from the props already set, and only the all-corner radius changes
 * the shadow. It also checks that the manager's per-view shadow map lets go of views nothing
 * holds.
 */
package com.belvatix.lib.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import com.belvatix.lib.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactViewManagerTest {
  private final Host host = new Host();

  private static ShapeDrawable fill(View view) {
    // Layer 0 of the layered background is the filled shape whose paint carries the shadow.
    return (ShapeDrawable) ((LayerDrawable) view.getBackground()).getDrawable(0);
  }

  @Test
  public void elevationDrawsTheShadowWithThePropsSetBeforeIt() {
    View view = host.create("RCTView", 7, "elevation", 0.0, "backgroundColor", 0xffff0000, "borderRadius", 12.0, "shadowColor", 0xff0000ff);
    // At elevation 0 the background is not layered, so no shadow is drawn yet.
    assertFalse(view.getBackground() instanceof LayerDrawable);

    host.update("RCTView", view, "elevation", 8.0);
    LayerDrawable background = (LayerDrawable) view.getBackground();
    assertEquals(0xffff0000, fill(view).getPaint().getColor());
    assertEquals(0xff0000ff, shadowOf(fill(view).getPaint()).getShadowColor());
    // A corner radius of 12 gives a shadow radius of 4, and elevation 8 insets the fill by 8 px at
    // the sides and 16 px at the top and bottom.
    assertEquals(4f, shadowOf(fill(view).getPaint()).getShadowRadius(), 0f);
    assertEquals(8, background.getLayerInsetLeft(0));
    assertEquals(16, background.getLayerInsetTop(0));
    assertEquals(8, background.getLayerInsetRight(0));
    assertEquals(16, background.getLayerInsetBottom(0));
    // The platform draws no shadow of its own.
    assertEquals(0f, view.getElevation(), 0f);
  }

  @Test
  public void onlyTheAllCornerRadiusReachesTheShadow() {
    View view = host.create("RCTView", 7, "elevation", 8.0, "borderRadius", 12.0);
    host.update("RCTView", view, "borderTopLeftRadius", 30.0);
    host.update("RCTView", view, "borderBottomEndRadius", 30.0);
    assertEquals(4f, shadowOf(fill(view).getPaint()).getShadowRadius(), 0f);
    host.update("RCTView", view, "borderRadius", 6.0);
    // Per-corner radii of 30 left the shadow radius at 4; a new all-corner radius of 6 brings it
    // to 2.
    assertEquals(2f, shadowOf(fill(view).getPaint()).getShadowRadius(), 0f);
  }

  @Test
  public void aViewNoLongerUsedIsCollectedWithItsShadowValues() {
    ReactViewManager manager = (ReactViewManager) host.managers.get("RCTView");
    host.create("RCTView", 7, "elevation", 8.0);
    // The created view is not kept. Because System.gc is only a request, the loop asks up to 50
    // times until the entry goes.
    for (int i = 0; i < 50 && !manager.mViewShadowInfos.isEmpty(); i++) {
      System.gc();
    }
    assertTrue(manager.mViewShadowInfos.isEmpty());
  }
}
