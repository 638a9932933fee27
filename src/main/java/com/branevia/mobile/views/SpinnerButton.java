/*
 * A layout-based button that switches between a resting state (base text, base background) and a
 * busy state (rotating spinner icon, spin text, pressed background). startSpinner and stopSpinning
 * change the state and send an accessibility event so TalkBack picks up the new text. isSpinning
 * is what the accessibility delegate reads to choose between the two texts. The texts and the busy
 * drawable can come from XML attributes or from setters.
 */
package com.branevia.mobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;

/**
 * Represents a button that has a spinning loader icon and a corresponding text. The animation of this element can be
 * activated via the startSpinner() function, and stopped via stopSpinning() function.
 */

public class SpinnerButton extends RelativeLayout {

    TextView textView;
    ImageView spinner;
    String baseText;
    String spinText;
    Animation spinAnimation;
    /**
     * Field initializers run after the RelativeLayout constructor and before init, so getResources
     * is already usable here.
     */
    Drawable baseDrawable = extractDrawable(R.drawable.info_first_spinner_button_normal);
    Drawable spinDrawable = extractDrawable(R.drawable.info_first_spinner_button_pressed);

    boolean isSpinning;

    public SpinnerButton(Context context) {
        super(context);
        init(null);
    }

    public SpinnerButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SpinnerButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public SpinnerButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Loads a drawable and, if it is a LayerDrawable, returns only its first layer.
     */
    private Drawable extractDrawable(@DrawableRes int res) {
        Drawable extractedDrawable = ResourcesCompat.getDrawable(getResources(), res, null);

        if(extractedDrawable instanceof LayerDrawable) {
            return ((LayerDrawable) extractedDrawable).getDrawable(0);
        }

        return extractedDrawable;
    }

    private void init(AttributeSet attrs) {

        inflate(getContext(), R.layout.info_first_spinner_button, this);

        textView = (TextView)findViewById(R.id.button_text);
        baseText = textView.getText().toString(); // default text
        spinner = (ImageView)findViewById(R.id.spinner_icon);

        spinAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.spinner);

        if(attrs != null) {

            TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.SpinnerButton);
            try {
                // The indices follow the order of attributes in R.styleable.SpinnerButton: 0 is
                // the base text, 1 the spin drawable, 2 the spin text. The attribute text, when set,
                // replaces the text taken from the layout.
                spinText = styledAttributes.getString(2);
                String attrBaseText = styledAttributes.getString(0);
                if(attrBaseText != null) {
                    baseText = attrBaseText;
                    textView.setText(baseText);
                }

                Drawable spin = styledAttributes.getDrawable(1);
                if(spin != null) {
                    spinDrawable = spin;
                }

                attachAccessibilityDelegate();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                styledAttributes.recycle();
            }
        }
    }

    private void attachAccessibilityDelegate() {

        ViewCompat.setAccessibilityDelegate(textView, new AccessibilityDelegateCompat() {

            private String getAnnouncementText() {
                // The spin text is announced alone, while the base text gets " Button" appended,
                // so "Sign in" is read as "Sign in Button".
                return isSpinning ? spinText : baseText + " Button";
            }

            @Override
            public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {

                // populates text for TalkBack
                event.getText().add(getAnnouncementText());
                // The announcement text is added here instead of calling the default
                // implementation, and false is returned.
                return false;
            }

            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {

                // populates text for TalkBack
                event.getText().add(getAnnouncementText());
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                // sets the text of the accessibility node
                info.setText(getAnnouncementText());
            }
        });
    }

    /**
     * Only false changes clickability; passing true leaves the current clickable state as it is.
     * The animation starts before the icon becomes visible.
     */
    public void startSpinner(boolean clickable) {

        spinner.startAnimation(spinAnimation);
        spinner.setVisibility(VISIBLE);
        isSpinning = true;
        textView.setText(spinText);

        informTextualChange();

        IFToolBox.setBackground(findViewById(R.id.root), spinDrawable);

        if(!clickable) {
            setClickable(clickable);
        }
    }

    /**
     * Restores the base text and drawable and always leaves the button clickable, undoing
     * startSpinner(false).
     */
    public void stopSpinning() {
        spinner.clearAnimation();
        spinner.setVisibility(GONE);
        isSpinning = false;
        textView.setText(baseText);

        informTextualChange();

        IFToolBox.setBackground(findViewById(R.id.root), baseDrawable);

        if(!isClickable()) {
            setClickable(true);
        }
    }

    private void informTextualChange() {
        // Sent only on KitKat or newer; older versions get no update event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            textView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        }
    }

    /**
     * Changes visibility only; the animation and isSpinning are left as they are.
     */
    public void hideSpinner() {
        spinner.setVisibility(GONE);
    }

    public void showSpinner() {
        spinner.setVisibility(VISIBLE);
    }

    public String getBaseText() {
        return baseText;
    }

    /**
     * Shown at once, even while spinning, until the next startSpinner or stopSpinning sets the
     * text again.
     */
    public void setBaseText(String baseText) {
        this.baseText = baseText;
        textView.setText(baseText);
    }

    public String getSpinText() {
        return spinText;
    }

    /**
     * Not displayed until the next startSpinner call.
     */
    public void setSpinText(String spinText) {
        this.spinText = spinText;
    }
}
