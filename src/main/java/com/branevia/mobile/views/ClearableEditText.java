/*
 * EditText that shows a clear icon as its right compound drawable while it holds text, and runs an
 * OnClearListener when that icon is tapped. init() wires three listeners: a text watcher and a
 * focus listener decide whether the icon is shown, and a touch listener treats the presence of a
 * right drawable as "icon visible" before hit-testing the tap. Losing focus also hides the soft
 * keyboard and the icon. Optional callables run on taps over the left drawable and on any other
 * touch release.
 */
package com.branevia.mobile.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;

import com.branevia.mobile.R;

import java.util.concurrent.Callable;

public class ClearableEditText extends EditText {
    Context context;
    boolean justCleared = false;

    public interface OnClearListener
    {
        void onClear();
    }

    /**
     * The default action empties the field, and the text watcher then hides the icon because the
     * text is now empty.
     */
    private OnClearListener defaultClearListener = new OnClearListener()
    {
        @Override
        public void onClear()
        {
            ClearableEditText.this.setText("");
        }
    };

    private OnClearListener onClearListener = defaultClearListener;
    private Callable<Void> focusTouchAction = null;
    private Drawable leftDrawable = null;
    private Callable<Void> leftTouchAction = null;

    /**
     * Field initializers run after the super constructor and before the constructor body, so the
     * icon is loaded before init() first calls hideClearButton().
     */
    private Drawable imgClearButton = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_clear_input, null);

    public ClearableEditText(Context context)
    {
        super(context);
        this.context = context;
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Setting another touch or focus listener on this view later replaces the ones set here, which
     * turns off the clear tap or the keyboard hiding.
     */
    void init()
    {
        // Set the initial state of the clear button to be hidden
        hideClearButton();

        this.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                ClearableEditText et = ClearableEditText.this;
                // Handled on ACTION_UP only, so a tap fires once. The hit zone starts at x 0 and
                // spans the left drawable's width plus the right padding. Returning true consumes
                // the event, so the EditText does not also handle that release.
                if (et.leftTouchAction != null && leftDrawable != null && event.getAction() == MotionEvent.ACTION_UP)
                 {
                     // If the left drawable is clicked, run the leftTouchAction callable
                     if(event.getX() < 0 + leftDrawable.getIntrinsicWidth() + et.getPaddingRight()) {
                         try {
                             leftTouchAction.call();
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                         return true;
                     }
                 }
                // A right drawable is present only while showClearButton() is in effect, so taps
                // on a hidden icon are ignored. Example: width 400, right padding 16 and icon
                // width 48 give a hit zone of x > 336.
                if (et.getCompoundDrawables()[2] != null)
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        if(event.getX() > et.getWidth() - et.getPaddingRight() - imgClearButton.getIntrinsicWidth())
                        {
                            // The icon is hidden here directly because a custom listener may leave
                            // the text unchanged, and then the watcher would not hide it.
                            onClearListener.onClear();
                            justCleared = true;
                            hideClearButton();
                            return true;
                        }
                    }
                }
                // Runs on every release not consumed above. Returning false lets the EditText
                // handle the touch as usual.
                if (focusTouchAction != null && event.getAction() == MotionEvent.ACTION_UP) {
                	try {
    					focusTouchAction.call();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
                }
                return false;
            }
        });

        this.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable arg0)
            {
                if (arg0.length() > 0)
                    showClearButton();
                else
                    hideClearButton();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        this.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                ClearableEditText et = ClearableEditText.this;
                if (hasFocus)
                {
                    if (et.getText().length() > 0)
                        showClearButton();
                    else
                        hideClearButton();
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    hideClearButton();
                }
            }
        });
    }

    public void hideClearButton()
    {
        ClearableEditText.this.setCompoundDrawables(leftDrawable, null, null, null);
    }

    public void showClearButton()
    {
        ClearableEditText.this.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, imgClearButton, null);
    }
}
