/*
 * Contract for a login host. It keeps signup-flow and logged-in flags, supplies an
 * AuthUtils.LoginCallback, looks up RelativeLayouts by name and steps between views in a
 * FlowDirection.
 */
package com.branevia.mobile.interfaces;

import android.view.View;
import android.widget.RelativeLayout;

import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.mobile.views.FlowDirection;

public interface LoginReceiver {

    void setSignupFlow(boolean isSignupFlow);
    boolean isSignupFlow();
    void setLoggedIn(boolean isLoggedIn);
    boolean isLoggedIn();
    AuthUtils.LoginCallback getLoginCallback();
    RelativeLayout getViewForName(String viewName);
    <T extends View> void flowStep(FlowDirection direction, T from, T to);
}
