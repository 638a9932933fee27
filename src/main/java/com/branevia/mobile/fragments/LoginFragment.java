/*
 * Builds five login views inside one container, registers itself as their receiver, and keeps them
 * in a name-to-view map. Only the sign-in view starts visible; views move the flow by calling
 * flowStep with the view to show and the view they leave, and currentView always tracks the
 * visible one. For a PIN reset without a bypass, openCardUpdateActivity starts the card screen.
 * Its result comes back to onActivityResult, which either switches the PIN view into reset mode
 * through initiatePinReset or re-enables its reset button. The host sets the intention and the
 * login callback through plain setters; the views read the callback and the shared signup and
 * logged-in flags through the receiver methods.
 */
package com.branevia.mobile.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFCardUpdateActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.interfaces.LoginEventReceiver;
import com.branevia.mobile.interfaces.LoginReceiver;
import com.branevia.mobile.interfaces.PinResetEventReceiver;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.mobile.utils.ui.ViewUtils;
import com.branevia.mobile.views.FlowDirection;
import com.branevia.mobile.views.LoginView;
import com.branevia.mobile.views.PhoneMethodView;
import com.branevia.mobile.views.PinView;
import com.branevia.mobile.views.SigninMethodView;
import com.branevia.mobile.views.TermsView;
import com.branevia.mobile.views.VerificationCodeView;

import java.util.HashMap;

/**
 * Sign-in and sign-up flow shown over the host screen. It creates the login views, acts as their
 * receiver, moves between them as they ask (phone or email, then verification code, then PIN)
 * and runs the PIN reset. The host pushes it on the back stack as "loginFragment" and learns of
 * the login through the LoginCallback.
 */
public class LoginFragment extends Fragment implements LoginReceiver, PinResetEventReceiver {

    /**
     * In the code shown, the intention is only logged when the views are built.
     */
    public enum LoginIntention {
        LANDING_PAGE,
        BUY_TICKETS,
        IN_PLACE
    }

    private static final String TAG = "LoginFragment";
    /** Request code of the card screen in PIN-reset mode; it answers 100 once the card matched. */
    private static final int PIN_RESET_REQUEST = 120;
    /**
     * The only card-screen result that starts the reset. Any other result, including RESULT_OK
     * (-1) or RESULT_CANCELED (0), just re-enables the reset button.
     */
    private static final int PIN_RESET_DONE = 100;
    /**
     * 300 ms, shared by the fade-in in flowStep and by fade.
     */
    private static final long FADE_DURATION = 300;

    private LoginIntention loginIntention;
    private AuthUtils.LoginCallback loginCallback;
    private boolean signupFlow;
    private boolean loggedIn;

    /**
     * Empty until onCreateView runs. getViewForName returns null for any name not added there, so
     * the PinView casts depend on "pinCodeView" being registered.
     */
    private final HashMap<String, LoginView<LoginReceiver>> views = new HashMap<>();
    /**
     * Read by onDestroyView and initiatePinReset to know which view is on screen.
     */
    private View currentView;

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Back on the PIN view leaves a PIN reset in progress, otherwise starts over at the sign-in
     * view.
     */
    private final View.OnClickListener pinViewBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PinView pinView = (PinView) getViewForName("pinCodeView");
            // In reset mode, back stays on the PIN view: it turns reset mode off, re-enters the
            // view so it redraws for a normal PIN, and makes the reset button usable again.
            if (pinView.isPinReset()) {
                pinView.setPinReset(false);
                pinView.viewDidEnter();
                pinView.setResetButtonEnabled(true);
                return;
            }
            // Clears the new-user and signup state before returning, so the next choice on the
            // sign-in view starts from scratch.
            pinView.setNewUser(false);
            setSignupFlow(false);
            flowStep(FlowDirection.BACK, getViewForName("signinMethodView"), pinView);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PLog.i(TAG, "Login started for " + loginIntention);
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        ViewGroup viewContainer = root.findViewById(R.id.loginViewContainer);
        Activity activity = getActivity();

        // Each view is added hidden; only visibility decides which one shows.
        addView(viewContainer, "signinMethodView", new SigninMethodView(activity));
        final PhoneMethodView phoneMethodView = new PhoneMethodView(activity);
        addView(viewContainer, "phoneMethodView", phoneMethodView);
        VerificationCodeView verificationCodeView = new VerificationCodeView(activity);
        addView(viewContainer, "verificationCodeView", verificationCodeView);
        PinView pinView = new PinView(activity);
        pinView.setParentFragment(this);
        addView(viewContainer, "pinCodeView", pinView);
        addView(viewContainer, "termsView", new TermsView(activity));

        phoneMethodView.findViewById(R.id.spm_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flowStep(FlowDirection.BACK, getViewForName("signinMethodView"), phoneMethodView);
            }
        });
        phoneMethodView.findViewById(R.id.spm_cancel_button).setOnClickListener(cancelClickListener);
        verificationCodeView.findViewById(R.id.svc_cancel_button).setOnClickListener(cancelClickListener);
        pinView.findViewById(R.id.pin_back_button).setOnClickListener(pinViewBackClickListener);
        pinView.findViewById(R.id.pin_cancel_button).setOnClickListener(cancelClickListener);

        // The first view is entered directly, with no fade, since there is no view to leave.
        currentView = getViewForName("signinMethodView");
        currentView.setVisibility(View.VISIBLE);
        ((LoginEventReceiver) currentView).viewDidEnter();
        return root;
    }

    private void addView(ViewGroup container, String name, LoginView<LoginReceiver> view) {
        // Without the receiver, the view's flowStep and state calls would not reach this fragment.
        view.setReceiver(this);
        view.setVisibility(View.GONE);
        // Every view fills the width and is centred in the same frame, so the views overlap and
        // hiding all but one shows just that one.
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        views.put(name, view);
    }

    @Override
    public void onDestroyView() {
        // Stops the view's pending work, such as the code view's retry timer.
        if (currentView instanceof LoginEventReceiver)
            ((LoginEventReceiver) currentView).viewDidExit();
        super.onDestroyView();
    }

    /**
     * Shows the first view and hides the second: the views pass the view to show first and
     * themselves second.
     */
    @Override
    public <T extends View> void flowStep(FlowDirection direction, T show, T leave) {
        PLog.i(TAG, "flowStep " + direction);
        // The leaving view exits first, stopping its pending work before the new view starts. It
        // is hidden at once, while the new view fades in.
        if (leave instanceof LoginEventReceiver)
            ((LoginEventReceiver) leave).viewDidExit();
        leave.setVisibility(View.GONE);
        // currentView is updated before viewDidEnter, so anything the entering view triggers
        // already sees it as current.
        currentView = show;
        if (show instanceof LoginEventReceiver)
            ((LoginEventReceiver) show).viewDidEnter();
        IFToolBox.fadeIn(show, FADE_DURATION);
    }

    /**
     * Animates the view's alpha and reports to the listener; a null view still reports.
     */
    public void fade(final View view, float fromAlpha, float toAlpha, Animator.AnimatorListener listener) {
        // Runs for FADE_DURATION whatever the distance, so a fade from 0 to 1 and one from 0.5 to
        // 1 both take 300 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(fromAlpha, toAlpha);
        animator.setDuration(FADE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (view != null)
                    view.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        if (listener != null)
            animator.addListener(listener);
        animator.start();
    }

    /**
     * Closes the login without signing in.
     */
    public void dismiss() {
        // After the fragment is detached there is no Activity or FragmentManager to use, so the
        // call does nothing.
        if (!isAdded())
            return;
        ViewUtils.hideSoftKeyboard(getActivity());
        // INCLUSIVE pops the "loginFragment" entry itself together with anything pushed above it.
        getFragmentManager().popBackStack("loginFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Switches the PIN view to choosing a new PIN, after the server allowed the reset.
     */
    @Override
    public void initiatePinReset(boolean isUserTriggered) {
        PLog.i(TAG, "PIN reset, user triggered: " + isUserTriggered);
        PinView pinView = (PinView) getViewForName("pinCodeView");
        pinView.setPinReset(true);
        // Calling flowStep with the PIN view as both show and leave would hide it and then fade it
        // back in. When it is already showing, re-entering it in reset mode is enough.
        if (currentView != pinView)
            flowStep(FlowDirection.FORWARD, pinView, currentView);
        else
            pinView.viewDidEnter();
    }

    /**
     * Without a reset bypass the rider proves the account with the card on file first.
     */
    public void openCardUpdateActivity() {
        Intent intent = new Intent(getActivity(), IFCardUpdateActivity.class);
        intent.putExtra(IFCardUpdateActivity.IS_RESET_PIN_FLOW, true);
        // Started from the fragment, so the result returns to this fragment's onActivityResult
        // rather than only to the host Activity.
        startActivityForResult(intent, PIN_RESET_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the host.
        if (requestCode != PIN_RESET_REQUEST)
            return;
        if (resultCode == PIN_RESET_DONE) {
            initiatePinReset(false);
        } else {
            ((PinView) getViewForName("pinCodeView")).setResetButtonEnabled(true);
        }
    }

    public View.OnClickListener getPinViewBackClickListener() {
        return pinViewBackClickListener;
    }

    public boolean isSignup() {
        return signupFlow;
    }

    public void setLoginCallback(AuthUtils.LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    public void setLoginIntention(LoginIntention loginIntention) {
        this.loginIntention = loginIntention;
    }

    @Override
    public void setSignupFlow(boolean isSignupFlow) {
        this.signupFlow = isSignupFlow;
    }

    @Override
    public boolean isSignupFlow() {
        return signupFlow;
    }

    @Override
    public void setLoggedIn(boolean isLoggedIn) {
        this.loggedIn = isLoggedIn;
    }

    @Override
    public boolean isLoggedIn() {
        return loggedIn;
    }

    @Override
    public AuthUtils.LoginCallback getLoginCallback() {
        return loginCallback;
    }

    @Override
    public RelativeLayout getViewForName(String viewName) {
        // Returns null for an unknown name; callers cast the result to the view type they
        // registered.
        return views.get(viewName);
    }
}
