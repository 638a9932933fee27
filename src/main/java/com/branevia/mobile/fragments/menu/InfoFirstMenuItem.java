package com.branevia.mobile.fragments.menu;

import android.os.Bundle;
import android.view.View;

/**
 * One entry of the side menu: a section header, a screen to open, a web link or another app to
 * launch. LINK and LAUNCHER entries keep their "link" / "link_secondary" in the intent data.
 */
public class InfoFirstMenuItem {

    public enum ItemType {
        HEADER,
        ACTIVITY,
        LINK,
        LAUNCHER
    }

    private final ItemType type;
    private String title;
    private final Class<?> launchActivity;
    private final Bundle intentData;
    private final View.OnClickListener listener;
    private final boolean finishCurrentActivityOnClick;
    /** Badge number shown beside the title; 0 hides it. */
    private int count;

    public InfoFirstMenuItem(ItemType type, String title, Class<?> launchActivity, Bundle intentData,
                             View.OnClickListener listener, boolean finishCurrentActivityOnClick) {
        this.type = type;
        this.title = title;
        this.launchActivity = launchActivity;
        this.intentData = intentData;
        this.listener = listener;
        this.finishCurrentActivityOnClick = finishCurrentActivityOnClick;
    }

    public ItemType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Class<?> getLaunchActivity() {
        return launchActivity;
    }

    public Bundle getIntentData() {
        return intentData;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public boolean isFinishCurrentActivityOnClick() {
        return finishCurrentActivityOnClick;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
