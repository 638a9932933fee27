/*
 * Watches a FragmentManager's back stack so that, while the top entry is named "loginFragment",
 * the other children of the login container's parent are hidden from accessibility services. The
 * first change that finds that name on top hides them. The next back stack change of any kind
 * restores them and unregisters this listener, so one instance covers a single show-and-close
 * cycle.
 */
package com.branevia.mobile.utils;

import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

public class LoginFragmentWatcher implements FragmentManager.OnBackStackChangedListener {
    private View loginContainer;
    private FragmentManager fragmentManager;
    /**
     * True only between hiding and restoring, and it decides whether the next change restores or
     * checks the top entry.
     */
    private boolean backgroundDisabled;

    public LoginFragmentWatcher(View loginContainer, FragmentManager fragmentManager) {
        this.loginContainer = loginContainer;
        this.fragmentManager = fragmentManager;
    }

    /* Hides or restores the sibling views of the login container for accessibility, so the
     * background behind the login fragment can't be reached while it is shown.
     */
    private void accessibilityToggle(boolean hide) {
        ViewGroup loginRoot = (ViewGroup) loginContainer.getParent();

        for (int idx = 0; idx < loginRoot.getChildCount(); idx++) {
            View child = loginRoot.getChildAt(idx);
            // Siblings are matched by view id rather than identity, so any sibling with the same
            // id as the container is left unchanged.
            if (loginContainer.getId() != child.getId()) {
                child.setImportantForAccessibility(hide ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        int count = fragmentManager.getBackStackEntryCount();

        if (backgroundDisabled) {
            accessibilityToggle(false);
            backgroundDisabled = false;
            fragmentManager.removeOnBackStackChangedListener(this);
        } else if (count > 0) {
            FragmentManager.BackStackEntry fragment = fragmentManager.getBackStackEntryAt(count - 1);
            if (fragment.getName() != null && fragment.getName().equals("loginFragment")) {
                accessibilityToggle(true);
                backgroundDisabled = true;
            }
        }
    }
}
