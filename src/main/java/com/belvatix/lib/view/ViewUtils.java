/*
 * Builds a rounded, filled background whose paint carries a shadow layer, padded and inset to
 * leave room for that shadow. As a side effect, the given view is switched to a software layer, so
 * callers pass the view that will show the drawable.
 */
package com.belvatix.lib.view;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;

public class ViewUtils {
    public static Drawable generateBackgroundWithShadow(
            View view,
            int backgroundColor,
            float cornerRadius,
            int shadowColor,
            float shadowRadius,
            int direction) {

        // Truncates toward zero, so a radius of 4.7 gives an offset of 4.
        int shadowOffset = (int) shadowRadius;

        //Round Rect Specific
        float[] radii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        Rect padding = new Rect();
        padding.left = shadowOffset;
        padding.right = shadowOffset;
        int dy = 0;
        // Any direction other than CENTER or TOP behaves like BOTTOM. With offset 4, that gives
        // top padding 4, bottom 8 and dy = 4/3 = 1, and TOP mirrors this with dy = -1.
        switch (direction) {
            case Gravity.CENTER:
                padding.top = shadowOffset;
                padding.bottom = shadowOffset;
                break;
            case Gravity.TOP:
                padding.top = shadowOffset * 2;
                padding.bottom = shadowOffset;
                dy = -shadowOffset / 3;
                break;
            default:
                padding.top = shadowOffset;
                padding.bottom = shadowOffset * 2;
                dy = shadowOffset / 3;

        }

        ShapeDrawable fillDrawable = new ShapeDrawable();
        fillDrawable.setPadding(padding);
        fillDrawable.getPaint().setStyle(Paint.Style.FILL);
        fillDrawable.getPaint().setColor(backgroundColor);
        // Blur comes from cornerRadius / 3, not shadowRadius; a zero corner radius clears the
        // shadow layer.
        fillDrawable.getPaint().setShadowLayer(cornerRadius / 3, 0, dy, shadowColor);
        // Paint shadow layers on shapes are drawn only in software rendering, hence the software
        // layer.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, fillDrawable.getPaint());
        fillDrawable.setShape(new RoundRectShape(
                radii,
                null,
                null));

        LayerDrawable drawableBackground = new LayerDrawable(new Drawable[]{
                fillDrawable,
        });

        // The inset does not depend on direction: with offset 4, the fill sits 4 in from the sides
        // and 8 from the top and bottom.
        drawableBackground.setLayerInset(0,
                shadowOffset, shadowOffset * 2, shadowOffset, shadowOffset * 2);

        return drawableBackground;
    }
}
