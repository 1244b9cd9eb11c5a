/*
 * Registers the extended horizontal scroll view with React Native. It builds instances of that
 * view, adds the view's two direct events to the exported event table, and copies the
 * maintainVisibleContentPosition and initialScroll props onto the view's public fields.
 */
package com.belvatix.lib.scrollview;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.scroll.FpsListener;

import java.util.Map;

import javax.annotation.Nullable;

public class ReactHorizontalScrollViewManager extends com.facebook.react.views.scroll.ReactHorizontalScrollViewManager {

	/**
	 * Kept so createViewInstance can pass the same listener to each view it makes.
	 */
	@Nullable
    private FpsListener mFpsListener = null;

    public ReactHorizontalScrollViewManager() {
        super(null);
    }

    public ReactHorizontalScrollViewManager(@Nullable FpsListener fpsListener) {
        super(fpsListener);
        mFpsListener = fpsListener;
    }

    @Override
    @Nullable
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Adds to the base class's table so its own scroll events stay registered; JavaScript
        // handlers use the same names.
        Map<String, Object> eventTypeConstants = super.getExportedCustomDirectEventTypeConstants();
        eventTypeConstants.put("onVisibleItemsRangeChange", MapBuilder.of("registrationName", "onVisibleItemsRangeChange"));
		eventTypeConstants.put("onItemsLayouts", MapBuilder.of("registrationName", "onItemsLayouts"));
    	return eventTypeConstants;
    }

	@Override
    public ReactHorizontalScrollView createViewInstance(ThemedReactContext context) {
        return new ReactHorizontalScrollView(context, mFpsListener);
    }
    
	@ReactProp(name = "maintainVisibleContentPosition")
	public void setMaintainVisibleContentPosition(ReactHorizontalScrollView scrollView, @Nullable  ReadableMap props) {
		// A null map turns position keeping off; any map turns it on and must contain
		// minIndexForVisible. The view checks the flag when its content container is added, so
		// turning it on later does not register the pre-draw listener.
		if (props == null) {
			scrollView.maintainVisibleContentPosition_enabled = false;
		} else {
			scrollView.maintainVisibleContentPosition_enabled = true;
			scrollView.maintainVisibleContentPosition_minIndexForVisible = props.getInt("minIndexForVisible");
		}
	}

	@ReactProp(name = "initialScroll")
	public void setInitialScroll(ReactHorizontalScrollView scrollView, @Nullable  ReadableMap props) {
		if (props == null) {
			scrollView.mInitialScroll_Enabled = false;
		} else {
			scrollView.mInitialScroll_Enabled = true;
			// When end is present, the other keys are ignored; absent keys keep their previous
			// values. The view reads these only on its first initial scroll attempt.
			if (props.hasKey("end")) {
				scrollView.mInitialScroll_End = props.getBoolean("end");
			} else {
				if (props.hasKey("index"))
					scrollView.mInitialScroll_Index = props.getInt("index");
				if (props.hasKey("offset"))
					scrollView.mInitialScroll_Offset = props.getInt("offset");
				if (props.hasKey("stickToBottom"))
					scrollView.mInitialScroll_StickToBottom = props.getBoolean("stickToBottom");
			}
		}
	}

}
