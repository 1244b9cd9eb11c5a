/*
 * Checks the shadowed background that ViewUtils builds for each vertical gravity, reading the
 * fill's padding, shadow offset and radius, and the view's layer type.
 */
package com.belvatix.lib.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {
  @Test
  public void paddingAndShadowOffsetFollowTheGravity() {
    // {gravity, padding top, padding bottom, shadow dy} for a shadow radius of 9.8, truncated to 9
    int[][] cases = {{Gravity.TOP, 18, 9, -3}, {Gravity.CENTER, 9, 9, 0}, {Gravity.BOTTOM, 9, 18, 3}};
    for (int[] c : cases) {
      View view = new View(RuntimeEnvironment.getApplication());
      LayerDrawable background = (LayerDrawable) ViewUtils.generateBackgroundWithShadow(view, 0xffff0000, 12, 0xff0000ff, 9.8f, c[0]);
      ShapeDrawable fill = (ShapeDrawable) background.getDrawable(0);
      Rect padding = new Rect();
      fill.getPadding(padding);
      // The sides get the truncated 9. The edge named by the gravity gets double, 18, and CENTER
      // keeps 9 on both edges.
      assertEquals(new Rect(9, c[1], 9, c[2]), padding);
      // The shadow moves 3 up for TOP, 3 down for BOTTOM and not at all for CENTER.
      assertEquals(c[3], shadowOf(fill.getPaint()).getShadowDy(), 0f);
      assertEquals(4f, shadowOf(fill.getPaint()).getShadowRadius(), 0f);
      // The call also switches the view itself to a software layer.
      assertEquals(View.LAYER_TYPE_SOFTWARE, view.getLayerType());
    }
  }
}
