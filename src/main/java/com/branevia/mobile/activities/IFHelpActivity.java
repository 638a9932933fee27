/*
 * Builds the help screen at runtime as a column of entries, each a message with a themed button,
 * for bug reporting, the FAQ and calling support. Which entries appear depends on whether a parker
 * id is stored and whether the operator enables call support. Each button opens another screen or
 * the phone dialer, and the app version label is filled in last.
 */
package com.branevia.mobile.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.PPTextView;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.ui.ViewUtils;

public class IFHelpActivity extends IFActivity implements IFActivity.Navigation{

    private OperatorSettings operatorSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_help);

        initUI(STYLE_BACK, StringUtil.getString(R.string.help), null, true, this);
        setAppearance("slideAnimation");
        initComponents();
    }

    /**
     * Entries are appended in a fixed order (bug report, FAQ, call), so a skipped entry leaves no
     * gap. Their texts are looked up by key through IFToolBox.getString.
     */
    public void initComponents(){
        operatorSettings = IFToolBox.getOperatorSettings(this);
        LinearLayout contentWrapper = (LinearLayout) findViewById(R.id.contentWrap);

        // The bug report entry appears only when a parker id is stored.
        if(ApplicationSettings.getParkerId(this) != null){
            contentWrapper.addView(buildComponent(IFToolBox.getString("ha_bug_help_message"), IFToolBox.getString("ha_bug_report"), R.drawable.info_first_bug, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendBUG();
                }
            }));
        }

        contentWrapper.addView(buildComponent(IFToolBox.getString("ha_general_help_message"), IFToolBox.getString("ha_faq"), R.drawable.info_first_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFAQ();
            }
        }));

        // Shown only when the operator enables call support; even then a tap does nothing if no
        // help number is set.
        if(operatorSettings.isCallSupportEnabled()){
            contentWrapper.addView(buildComponent(IFToolBox.getString("ha_call_help_message"), IFToolBox.getString("ha_call_us") , R.drawable.info_first_phone, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callAttendent();
                }
            }));
        }

        TextView version = (TextView) findViewById(R.id.appVersion);
        version.setText(StringUtil.getString(R.string.ha_version) + " 6.2.42");
    }

    /**
     * Builds one entry: a vertical, focusable LinearLayout with IFToolBox.getPX(this, 40) side
     * padding, holding an optional message and an optional button. A null message or a null
     * buttonText simply omits that view. The 48 and 16 margins apply only to the message, so an
     * entry without a message starts directly with its button.
     */
    private LinearLayout buildComponent(String message, String buttonText, int iconId, View.OnClickListener onClickListener){
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setFocusable(true);

        int horizontalPadding = IFToolBox.getPX(this, 40);
        layout.setPadding(horizontalPadding, 0, horizontalPadding, 0);

        int topMargin = IFToolBox.getPX(this, 48);
        int bottomMargin = IFToolBox.getPX(this, 16);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, topMargin, 0, bottomMargin);

        if(message != null){
            PPTextView help = new PPTextView(this);
            help.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            help.setTypeface(ViewUtils.getDefaultTypeFace(this));
            help.setTextColor(IFToolBox.getColor(this, R.color.info_first_text_color));
            help.setGravity(Gravity.START);
            help.setText(message);

            layout.addView(help, params);
        }

        if(buttonText != null){
            // The button is added with default layout params; the icon and the
            // IFToolBox.getPX(this, 32) value are handed to buildButton as they are.
            layout.addView(IFActivity.buildButton(this, IFActivity.BUTTON_THEMED, iconId, IFToolBox.getPX(this, 32), buttonText, onClickListener));
        }

        return layout;
    }

    /**
     * Each screen-opening entry starts its own activity with an explicit Intent on top of this
     * one.
     */
    private void sendBUG(){
        Intent bug = new Intent(this, IFSendBugActivity.class);
        startActivity(bug);
    }

    private void showFAQ(){
        Intent faq = new Intent(this, IFFAQActivity.class);
        startActivity(faq);
    }

    private void callAttendent(){
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still places
        // the call; a null or empty number leaves the tap without effect.
        if(!TextUtils.isEmpty(operatorSettings.getHelpnumber())) {
            String uri = "tel:" + operatorSettings.getHelpnumber();
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
            startActivity(callIntent);
        }
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    /**
     * Back leaves via safeFinish; the cart, menu and button callbacks are empty.
     */
    @Override
    public void navigateBack() {
        safeFinish();
    }

    @Override
    public void onCartIconClicked() {

    }

    @Override
    public void onMenuIconClicked() {

    }

    @Override
    public void onButtonClicked() {

    }
}
