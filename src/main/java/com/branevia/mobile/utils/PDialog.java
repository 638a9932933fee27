/*
 * Shows an alert built from a custom layout, with a title, an optional icon, a scrollable message,
 * OK/Cancel buttons and an optional list of clickable links. The constructor used picks the mode:
 * one callback hides Cancel, two show it, and a neutral callback switches to a rating layout with
 * three buttons. Settings are stored in fields and only copied into the views by initComponents
 * when the dialog is created. Any button click dismisses the dialog and then runs its callback,
 * and a dismiss flag keeps the dismiss callback for closes that came from no button.
 */
package com.branevia.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.PPTextView;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.List;

public class PDialog extends AlertDialog {
    public Button btnOk;
    public Button btnCancel;
    public Button btnNeutral;
    public Activity activity;
    /**
     * Static, so it is shared by all instances, and it is reassigned on every addExternalLink
     * call.
     */
    private static LayoutInflater inflater = null;
    private String titleText;
    private int iconId;
    private String messageText;
    private String positiveButtonText;
    private String negativeButtonText;
    private TextView title;
    private TextView message;
    private ImageView icon;
    private PPScrollView scrollView;
    private Runnable okCallback;
    private Runnable cancelCallback;
    private Runnable neutralCallback;
    /**
     * True only for the single-callback constructor, where it hides the Cancel button.
     */
    private boolean hideCancel;
    private PDialog thisDialog;
    private Runnable dismissCallback;
    /**
     * Set by a button click so the dismiss listener can tell a button close from any other
     * dismissal.
     */
    private boolean buttonClicked;
    private LinearLayout externalLinks;
    private List<ExternalLink> links;

    public PDialog(Activity a, int icon, String title, String message, Runnable okCallback) {
        super(a);
        this.thisDialog = this;
        this.activity = a;
        this.titleText = title;
        this.iconId = icon;
        this.messageText = message;
        this.okCallback = okCallback;
        this.hideCancel = true;
        buttonClicked = false;
    }

    public PDialog(Activity a, int icon, String title, String message, Runnable okCallback, Runnable cancelCallback) {
        super(a);
        this.thisDialog = this;
        this.activity = a;
        this.titleText = title;
        this.iconId = icon;
        this.messageText = message;
        this.okCallback = okCallback;
        this.cancelCallback = cancelCallback;
        this.hideCancel = false;
        buttonClicked = false;
    }

    public PDialog(Activity a, int icon, String title, String message, Runnable okCallback, Runnable cancelCallback, Runnable neutralCallback) {
        super(a);
        this.thisDialog = this;
        this.activity = a;
        this.iconId = icon;
        this.titleText = title;
        this.messageText = message;
        this.okCallback = okCallback;
        this.cancelCallback = cancelCallback;
        this.neutralCallback = neutralCallback;
        this.hideCancel = false;
        buttonClicked = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponents();
    }

    /**
     * Runs once from onCreate, so button texts and links must be set before the dialog is first
     * shown, because later changes never reach the views.
     */
    private void initComponents() {
        // A non-null neutral callback selects the rating layout, which is the one expected to hold
        // btnNeutral.
        if (neutralCallback != null) {
            setContentView(R.layout.prating_dialog);
        } else {
            setContentView(R.layout.pdialog);
        }
        this.icon = (ImageView) findViewById(R.id.icon);
        this.title = (TextView) findViewById(R.id.title);
        this.message = (TextView) findViewById(R.id.message);
        this.externalLinks = (LinearLayout) findViewById(R.id.externalLinks);
        this.scrollView = (PPScrollView) findViewById(R.id.scrollView);

        if (this.titleText.equals("")) {
            ((RelativeLayout) findViewById(R.id.titleBar)).setVisibility(View.GONE);
        } else {
            this.title.setText(this.titleText);
        }
        this.message.setText(this.messageText);

        // 0 means no icon, since 0 is never a valid Android resource id.
        if (this.iconId != 0) {
            this.icon.setBackgroundResource(this.iconId);
        }
        btnOk = (Button) findViewById(R.id.btnOk);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        // Labels are applied in order: defaults, then custom texts, then the rating labels. So in
        // rating mode a text given to setPositiveButtonText is overwritten by the rating "yes"
        // label.
        btnOk.setText(StringUtil.getString(R.string.ok));
        btnCancel.setText(StringUtil.getString(R.string.cancel));
        if (this.positiveButtonText != null) {
            btnOk.setText(this.positiveButtonText);
        }
        if (this.negativeButtonText != null) {
            btnCancel.setText(this.negativeButtonText);
        }
        if(neutralCallback != null) {
            btnNeutral = (Button) findViewById(R.id.btnNeutral);
            btnNeutral.setOnClickListener(onButtonClickListener);
            btnOk.setText(StringUtil.getString(R.string.ratethisapp_yes));
            btnCancel.setText(StringUtil.getString(R.string.ratethisapp_no));
            btnNeutral.setText(StringUtil.getString(R.string.ratethisapp_remind));
        }
        if (this.hideCancel) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
        }
        btnOk.setOnClickListener(onButtonClickListener);
        btnCancel.setOnClickListener(onButtonClickListener);
        thisDialog.setOnDismissListener(onDismissListener);
        setupFontTypes(findViewById(R.id.parent));

        if (this.links != null && this.links.size() > 0) {
            this.externalLinks.setVisibility(View.VISIBLE);
            for (ExternalLink link : this.links) {
                addExternalLink(link.name, link.link);
            }
        } else {
            this.externalLinks.setVisibility(View.GONE);
        }
    }

    /**
     * Walks the view tree recursively, and only leaf views get a typeface, never ViewGroups.
     * Button and EditText are TextView subclasses, so they are tested before the final TextView
     * branch. A PPTextView whose font type is "bold" gets the bold face, and any other PPTextView
     * gets the regular one.
     */
    public void setupFontTypes(View view) {
        if (view instanceof ViewGroup) {
            for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); idx++) {
                setupFontTypes(((ViewGroup) view).getChildAt(idx));
            }
        } else if (view instanceof PPTextView) {
            if (((PPTextView) view).getFontType() != null) {
                if ("bold".equals(((PPTextView) view).getFontType())) {
                    ((PPTextView) view).setTypeface(ViewUtils.getDefaultBoldTypeFace(this.activity));
                } else {
                    ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(this.activity));
                }
            } else {
                ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(this.activity));
            }
        } else if (view instanceof Button) {
            ((Button) view).setTypeface(ViewUtils.getDefaultHeavyTypeFace(this.activity));
        } else if (view instanceof EditText) {
            ((TextView) view).setTypeface(ViewUtils.getDefaultBoldTypeFace(this.activity));
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(ViewUtils.getDefaultTypeFace(this.activity));
        }
    }

    OnDismissListener onDismissListener = new OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs the dismiss callback only for closes such as back or an outside touch, never
            // after a button click.
            if (!buttonClicked && dismissCallback != null) {
                dismissCallback.run();
            }
        }
    };
    View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set before dismiss() so the dismiss listener sees it as true.
            buttonClicked = true;
            // Any error from dismissing is swallowed so the button's callback still runs.
            try {
                if (thisDialog != null) {
                    if (thisDialog.isShowing()) {
                        thisDialog.dismiss();
                    }
                }
            } catch (Exception e) {/* ignored */}

            // Dispatch is by view id, and each callback runs after the dialog has been asked to
            // dismiss. A missing callback just closes the dialog.
            if (v.getId() == R.id.btnOk) {
                if (okCallback != null) {
                    okCallback.run();
                }
            } else if (v.getId() == R.id.btnCancel) {
                if (cancelCallback != null) {
                    cancelCallback.run();
                }
            } else if(v.getId() == R.id.btnNeutral) {
                if (neutralCallback != null) {
                    neutralCallback.run();
                }
            }
        }
    };

    public void setPositiveButtonText(String text) {
        this.positiveButtonText = text;
    }

    public void setNegativeButtonText(String text) {
        this.negativeButtonText = text;
    }

    private void addExternalLink(String name, String url) {
        // The inflater comes from the application context. The row is inflated with no parent and
        // attached to externalLinks at the end.
        inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.link, null);

        final Activity activityToopen = activity;

        TextView externalLink = (TextView) container.findViewById(R.id.externalLink);
        externalLink.setText(name);
        externalLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is parsed only on click and opened with ACTION_VIEW through the owning
                // activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activityToopen.startActivity(intent);
            }
        });

        externalLinks.addView(container);
    }

    @Override
    public void show() {
        // Does nothing when there is no activity or it is finishing, so no window is added for an
        // activity that is going away.
        if (activity != null && !activity.isFinishing()) {
            super.show();
        }
    }

    /**
     * Being an inner class, an ExternalLink can only be created through a PDialog instance, as in
     * dialog.new ExternalLink(name, url).
     */
    public class ExternalLink{
        String name;
        String link;

        public ExternalLink(String name, String link){
            this.name = name;
            this.link = link;
        }
    }
}
