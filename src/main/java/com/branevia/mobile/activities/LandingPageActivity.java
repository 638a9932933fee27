/*
 * Entry screen that either skips straight ahead for returning users or shows the landing UI. On
 * the landing path it requires the terms to be accepted, animates the logo and controls, and
 * offers login or a skip to the route planner. Returning users who are not forced to see the
 * splash go to the operator selector or the default activity. Otherwise the sequence is initUI,
 * then either the terms screen or raiseLogo, then performAnimations, which can trigger login on
 * its own. Login runs through LoginFragment, a parker status request, checkOperatorAndProceed and
 * finally openFareActivity. The flags termsAccepted, showingSplash and routePlannerEnabled steer
 * these branches, and showLoader and cancelLoader share one progress dialog.
 */
package com.branevia.mobile.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.branevia.mobile.BuildConfig;
import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.fragments.LoginFragment;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.WhiteLabel;
import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.mobile.utils.ui.ScreenMetrics;
import com.branevia.mobile.utils.ui.ViewUtils;

public class LandingPageActivity extends PActivity {

    /**
     * Request code that onActivityResult matches to the terms activity's result.
     */
    private static final int requestTnC = 99;
    private Button skipButton;
    private Button loginButton;
    private OperatorSettings operatorSettings;
    private boolean termsAccepted;
    private ImageView logo;
    private boolean routePlannerEnabled;
    private boolean showingSplash;
    private ProgressDialog loader;
    private LoginFragment lf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        operatorSettings = IFToolBox.getOperatorSettings(this);
        // A locally stored setting overrides the operator's; when it is unset the operator value
        // is used, and when it is set only "1" means always show the splash, so "0" gives false
        // even if the operator says true.
        showingSplash = ApplicationSettings.getShowSplashAlways(this) == null ? operatorSettings.showSplashAlways() : "1".equals(ApplicationSettings.getShowSplashAlways(this));
        LandingPage.Page screenToDirectlyStart = LandingPage.getDefaultOrNull();
        // Only a user who has passed the landing page before and is not forced to see the splash
        // may bypass it. If openDefaultActivityAsRoot returns false, the normal layout is shown
        // instead.
        if (!showingSplash && ApplicationSettings.getLandingPagePassed(this)) {
            if (BuildConfig.IS_REGIONAL && ApplicationSettings.getSelectedOperator(this) == null) {
                Intent intent = new Intent(this, IFOperatorSelectorActivity.class);
                // Clearing the task means back from the next screen does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            } else if (screenToDirectlyStart != null) {
                if (IFToolBox.openDefaultActivityAsRoot(this)) {
                    finish();
                    return;
                }
            }
        }
        setContentView(R.layout.activity_landingpage);
        initUI();
    }

    @Override
    public void setDialogsToNull() {
        // Dropping the reference makes the next showLoader build a fresh dialog.
        loader = null;
    }

    private void initAccesibility() {
    }

    public void initUI() {
        logo = findViewById(R.id.landingLogo);
        // The skip button appears only when the operator's route planner setting equals 1.
        routePlannerEnabled = operatorSettings.getTransitRoutePlannerEnabled() == 1;
        skipButton = findViewById(R.id.skipButton);
        skipButton.setText(StringUtil.getString(R.string.land_skip));
        skipButton.setVisibility(!routePlannerEnabled ? View.GONE : View.VISIBLE);
        loginButton = findViewById(R.id.loginButton);
        loginButton.setText(StringUtil.getString(R.string.land_account_login));

        termsAccepted = ApplicationSettings.getTermsAccepted(this);
        // Without accepted terms the terms screen opens first, and the logo animation starts from
        // onActivityResult once it returns.
        if (!termsAccepted) {
            showTermsAndConditions();
        } else {
            raiseLogo();
            initAccesibility();
        }
    }

    public void initLogin(LoginFragment.LoginIntention intention) {
        lf = new LoginFragment();
        lf.setLoginIntention(intention);
        lf.setLoginCallback(new AuthUtils.LoginCallback() {
            @Override
            public void onLogin() {
                // The login form fades out first, and the parker status request starts only when
                // the fade ends.
                lf.fade(lf.getView(), 1f, 0f, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        showLoader(StringUtil.getString(R.string.info_first_signin_loading));
                        AuthUtils authUtils = new AuthUtils(LandingPageActivity.this);
                        authUtils.getParkerStatus(new AuthCallback<APIResponse>() {
                            @Override
                            public void onSuccess(APIResponse value) {
                                cancelLoader();
                                // The back stack is only popped while the activity is alive;
                                // popBackStack can throw IllegalStateException after state is
                                // saved, which is logged before the flow continues to the operator
                                // check.
                                if (!isDestroyed() && !isFinishing()) {
                                    try {
                                        getFragmentManager().popBackStack("loginFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    } catch (IllegalStateException e) {
                                        PLog.e("LandingPageActivity",  "Activity already paused/finished :: " + e.getMessage());
                                    }
                                    checkOperatorAndProceed();
                                }
                            }

                            @Override
                            public void onFailure(APIResponse error) {
                                cancelLoader();
                                PLog.e("LandingPageActivity", "Parker status request failed");
                                PToaster.makeToast(LandingPageActivity.this, (ViewGroup) getWindow().getDecorView(),
                                        StringUtil.getString(R.string.no_internet), PToaster.ToastType.ERROR);
                                // The login fragment is faded back in so the user can try again.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The fragment view may be gone by the time this runs, so
                                        // it is checked before fading the form back in.
                                        if (!isDestroyed() && !isFinishing() && lf.getView() != null) {
                                            lf.fade(lf.getView(), 0f, 1f, null);
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        });
        // The fragment is added under the name "loginFragment", which onSuccess pops inclusively.
        if (!isDestroyed() && !isFinishing())
            getFragmentManager().beginTransaction().replace(R.id.splashLoginFragmentContainer, lf).addToBackStack("loginFragment").commit();
    }

    private void checkOperatorAndProceed() {
        // Regional builds first run WhiteLabel's single-operator check; two of its callbacks
        // continue to openFareActivity, and the third restarts the app.
        if (BuildConfig.IS_REGIONAL) {
            showLoader(StringUtil.getString(R.string.please_wait));
            WhiteLabel whiteLabel = new WhiteLabel(this, 210, new WhiteLabel.Callback() {
                @Override
                public void postFetchAppConfigs() {
                    cancelLoader();
                    openFareActivity();
                }

                @Override
                public void onInsufficientInfo() {
                    cancelLoader();
                    openFareActivity();
                }

                @Override
                public void onRestartRequired() {
                    cancelLoader();
                    IFToolBox.restartApp(LandingPageActivity.this);
                }
            });
            whiteLabel.checkForSingleOperator();
        } else {
            openFareActivity();
        }
    }

    private void raiseLogo() {
        ScreenMetrics metrics = ViewUtils.getScreenMetrics(this);
        float landingLogoHeight = 0.15f;
        // The offset is negative so the logo moves up by 15% of height times density; for example,
        // height 800 and density 2 give -240.
        float offset = -metrics.getScreenHeight() * metrics.getDensity() * landingLogoHeight;
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(logo, "translationY", 0f, offset);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The controls become visible only after the logo finishes moving, and their own
                // animation then starts.
                findViewById(R.id.landing_controls).setVisibility(View.VISIBLE);
                //adding starting of animation for login and wallet buttons to end event of controls animation
                performAnimations();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        objectAnimator.setDuration(700);
        objectAnimator.start();
    }

    private void performAnimations() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.splashlogoanimation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Login opens by itself only when the terms are accepted, the splash is not
                // forced, and the route planner is disabled, so there is no skip button to choose
                // instead.
                if (termsAccepted && !showingSplash && !routePlannerEnabled) {
                    loginClick(null);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.landing_controls).startAnimation(animation);
    }

    public void loginClick(View sender) {
        if (!termsAccepted) {
            showTermsAndConditions();
        } else {
            // The login form appears when either the parker id or the PIN is missing; with both
            // stored, the user goes straight on.
            if (ApplicationSettings.getParkerId(this) == null || ApplicationSettings.getUserPin(this) == null) {
                initLogin(LoginFragment.LoginIntention.LANDING_PAGE);
            } else
                openFareActivity();
        }
    }

    public void onSkipButtonClick(View sender) {
        if (!termsAccepted) {
            showTermsAndConditions();
        } else {
            // Marks the landing page as passed so a later onCreate can bypass it.
            ApplicationSettings.setLandingPagePassed(this, true);
            Intent routePlanner = new Intent(this, IFRoutePlanner.class);
            routePlanner.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(routePlanner);
            finish();
        }
    }

    private void openFareActivity() {
        if (!isDestroyed() && !isFinishing()) {
            if (BuildConfig.IS_REGIONAL) {
                // A regional build with no selected operator goes to the operator selector and is
                // still marked as passed.
                if (ApplicationSettings.getSelectedOperator(this) == null) {
                    ApplicationSettings.setLandingPagePassed(this, true);
                    Intent intent = new Intent(this, IFOperatorSelectorActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
            ApplicationSettings.setLandingPagePassed(this, true);
            TransitApplication.resetLandingPage();
            Intent selectFareActivity = new Intent(this, IFSelectFareActivity.class);
            selectFareActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(selectFareActivity);
            finish();
        }
    }

    private void showTermsAndConditions() {
        Intent tncIntent = new Intent(this, IFTermsActivity.class);
        tncIntent.putExtra("mode", true);
        // Both flags are reset before the terms open, so a decline leaves them false.
        termsAccepted = false;
        ApplicationSettings.setTermsAccepted(this, false);
        ApplicationSettings.setLandingPagePassed(this, false);
        startActivityForResult(tncIntent, requestTnC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a cancel, counts as a decline; raiseLogo runs in both cases,
        // and tapping login or skip afterwards reopens the terms.
        if (requestCode == requestTnC && resultCode == RESULT_OK) {
            termsAccepted = true;
            ApplicationSettings.setTermsAccepted(this, true);
        } else {
            PLog.i("Terms Declined!");
            termsAccepted = false;
            ApplicationSettings.setTermsAccepted(this, false);
            ApplicationSettings.setLandingPagePassed(this, false);
        }
        raiseLogo();
    }

    @Override
    public void navigateBack() {
        // Back first closes a visible login form and only then finishes the activity.
        if (lf != null && lf.isVisible())
            lf.dismiss();
        else
            finish();
    }

    public void showLoader(final String msg) {
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // An existing dialog is reused: it is hidden if showing, given the new message,
                // then shown again.
                if(loader != null){

                    if(loader.isShowing())
                        loader.dismiss();

                    loader.setMessage(msg);
                }else{
                    loader = ViewUtils.createProgressDialog(LandingPageActivity.this, msg);
                }

                // Don't show the loader while the activity is finishing
                if (!LandingPageActivity.this.isFinishing())
                    loader.show();
            }
        });
    }

    public void cancelLoader() {
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // Any exception from dismiss is logged, and in that case the loader reference is
                // left as it was.
                try {
                    if(loader != null && loader.isShowing())
                        loader.dismiss();

                    loader = null;
                } catch (Exception e) {
                    PLog.e("Encountered error while cancelling loader");
                }
            }
        });
    }

    @Override
    public void navigateForward() {

    }
}
