/*
 * Gives elevated React views a shadow drawn into their background in place of the platform
 * elevation shadow. Each style setter forwards to the base manager, stores its value in a per-view
 * ViewShadowInfo and then calls setupShadow. setupShadow builds a shadow background through
 * ViewUtils and installs it by reflection. Because every setter reruns setupShadow, the drawable
 * always reflects whichever props have arrived so far, whatever their order.
 */
package com.belvatix.lib.view;

import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.facebook.react.views.view.ReactViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public class ReactViewManager extends com.facebook.react.views.view.ReactViewManager {
    /**
     * Keys are held weakly, so an entry can be dropped once its view is no longer reachable
     * elsewhere.
     */
    public WeakHashMap<ReactViewGroup, ViewShadowInfo> mViewShadowInfos = new WeakHashMap<>();

    private static final class ViewShadowInfo {
        /**
         * Held weakly so the map value does not strongly reference its own key, which would keep
         * the entry from being dropped.
         */
        private WeakReference<ReactViewGroup> mView;

        private float elevation = 0;
        private float borderRadius;
        /**
         * Per-corner radii set through setBorderRadius indices 1 to 8; setupShadow reads only the
         * single borderRadius.
         */
        private float[] borderRadiuses = new float[8];
        private int shadowColor;
        private int backgroundColor;

        private ViewShadowInfo(ReactViewGroup view) {
            this.mView = new WeakReference<>(view);
        }
    }

    private ViewShadowInfo getOrCreateViewShadowInfo(ReactViewGroup view) {
        ViewShadowInfo shadowInfo = mViewShadowInfos.get(view);
        if (shadowInfo == null) {
            shadowInfo = new ViewShadowInfo(view);
            mViewShadowInfos.put(view, shadowInfo);
        }
        return shadowInfo;
    }

    /**
     * Passes 0 to the base setter so the platform elevation shadow stays off, and keeps the real
     * value for the drawn shadow.
     */
    @Override
    public void setElevation(ReactViewGroup view, float elevation) {
        super.setElevation(view, 0);
        getOrCreateViewShadowInfo(view).elevation = elevation;
        setupShadow(view);
    }

    public void setBorderRadius(ReactViewGroup view, int index, float borderRadius) {
        super.setBorderRadius(view, index, borderRadius);
        // Index 0 is the all-corner radius; index n from 1 to 8 goes to slot n-1 (index 3 lands in
        // slot 2), and an index above 8 throws.
        if (index == 0) {
            getOrCreateViewShadowInfo(view).borderRadius = borderRadius;
        } else {
            getOrCreateViewShadowInfo(view).borderRadiuses[index - 1] = borderRadius;
        }
        setupShadow(view);
    }

    public void setShadowColor(ReactViewGroup view, int shadowColor) {
        super.setShadowColor(view, shadowColor);
        getOrCreateViewShadowInfo(view).shadowColor = shadowColor;
        setupShadow(view);
    }

    public void setBackgroundColor(ReactViewGroup view, int backgroundColor) {
        super.setBackgroundColor(view, backgroundColor);
        getOrCreateViewShadowInfo(view).backgroundColor = backgroundColor;
        setupShadow(view);
    }

    public void setupShadow(ReactViewGroup view) {
        ViewShadowInfo shadowInfo = mViewShadowInfos.get(view);
        // Nothing is drawn until elevation is positive, so earlier setters only record values; the
        // first positive elevation then builds from all of them.
        if (shadowInfo != null && shadowInfo.elevation > 0) {
            Drawable drawableBackground =
                    ViewUtils.generateBackgroundWithShadow(view, shadowInfo.backgroundColor, shadowInfo.borderRadius, shadowInfo.shadowColor, shadowInfo.elevation, Gravity.BOTTOM);
            updateViewBackground(view, drawableBackground);
        }
    }

    // Calls ReactViewGroup's non-public updateBackgroundDrawable via reflection
    public void updateViewBackground(ReactViewGroup view, Drawable drawableBackground) {
        try {
            // Looked up on every call; any reflection failure is printed and leaves the current
            // background in place.
            Method method = ReactViewGroup.class.getDeclaredMethod("updateBackgroundDrawable", Drawable.class);
            method.setAccessible(true);
            method.invoke(view, drawableBackground);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
