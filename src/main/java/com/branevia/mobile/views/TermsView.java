/*
 * Shows the terms screen of the login flow by inflating view_terms into itself; it adds no
 * handlers or state of its own.
 */
package com.branevia.mobile.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.branevia.mobile.R;
import com.branevia.mobile.interfaces.LoginReceiver;

public class TermsView extends LoginView<LoginReceiver> {

    public TermsView(Context context) {
        super(context);
        init();
    }

    public TermsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TermsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TermsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * Every constructor calls this after super, so the layout is in place as soon as the view
     * exists.
     */
    @Override
    public void init() {
        inflate(getContext(), R.layout.view_terms, this);
    }
}
