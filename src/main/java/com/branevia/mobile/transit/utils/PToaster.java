/*
 * Shows short custom Toasts in two styles. The first makeToast overload moves onto the UI thread
 * of the Activity passed as context, inflates info_first_toast, picks its background and icon from
 * ToastType, and places it near the bottom of the screen. The second overload inflates
 * custom_toast with an optional left-hand icon and shows it on the caller's thread.
 */
package com.branevia.mobile.transit.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.utils.ui.ViewUtils;

public class PToaster {
    /**
     * Chooses the background and icon in the first makeToast. WARNING reuses the error icon and
     * differs only in its background.
     */
    public enum ToastType {
        SUCCESS,
        ERROR,
        WARNING
    }
    /**
     * ctx must be an Activity, because it is cast both for runOnUiThread and for its inflater.
     * container must be non-null, because it is searched for toast_layout_root. The work is
     * posted, so this method can return before the toast is built.
     */
    public static void makeToast(final Context ctx, final ViewGroup container, final String message, final ToastType type) {
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = new Toast(ctx);
                View toastView = ((Activity) ctx).getLayoutInflater()
                        .inflate(R.layout.info_first_toast, (ViewGroup) container.findViewById(R.id.toast_layout_root));

                TextView messageView = toastView.findViewById(R.id.toast_message);
                ImageView iconView = toastView.findViewById(R.id.toast_icon);

                toast.setDuration(Toast.LENGTH_SHORT);
                messageView.setText(message);

                switch (type) {
                    case SUCCESS:
                        IFToolBox.setBackground(toastView, R.drawable.info_first_success_button);
                        iconView.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.check));
                        break;
                    case ERROR:
                        IFToolBox.setBackground(toastView, R.drawable.info_first_error_button);
                        iconView.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.toast_error));
                        break;
                    case WARNING:
                        IFToolBox.setBackground(toastView, R.drawable.info_first_warning_button);
                        iconView.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.toast_error));
                        break;
                }

                toastView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                        boolean result = super.dispatchPopulateAccessibilityEvent(host, event);

                        // If default population left the event text empty, the message is added so
                        // the accessibility event still carries what the toast says.
                        if (event.getText() == null || event.getText().size() == 0) {
                            event.getText().add(message);
                        }

                        return result;
                    }
                });

                toast.setView(toastView);
                // The Y offset is the value from getDensity times 70, truncated to int; a density
                // of 2.5 gives 175 pixels above the bottom edge.
                toast.setGravity(Gravity.BOTTOM, 0, (int) (ViewUtils.getScreenMetrics((Activity) ctx).getDensity() * 70));
                toast.show();
            }
        });
    }

    /**
     * This overload does no thread switch, so it must be called where a Toast can be shown. A null
     * icon leaves the message without a drawable.
     */
    public static void makeToast(Context context, String message, Integer icon) {
        Toast toast = new Toast(context);
        View toastView = LayoutInflater.from(context).inflate(
                R.layout.custom_toast, null, false
        );


        TextView messageView = toastView.findViewById(R.id.toast_message);
        messageView.setText(message);
        messageView.setCompoundDrawablesWithIntrinsicBounds(
                icon == null ? null : ContextCompat.getDrawable(context, icon),
                null, null, null
        );

        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

}
