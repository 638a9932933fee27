/*
 * Builds the on-screen card for one ticket of a transit session. onCreateView reads a JSON-encoded
 * TransitSession and a 1-based position from the fragment arguments. toastTicket then inflates the
 * ticket layout and fills it from the session's first ticket. Several views get tags that join a
 * fixed prefix with the 0-based position, and the options button passes its tag to the hosting
 * IFTransitSessionActivity when clicked. The expiration view gets an accessibility delegate that
 * speaks a time stored as a view tag, and the options button swaps its background drawable while
 * it is pressed.
 */
package com.branevia.mobile.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.models.TransitSession;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.utils.PLog;

/**
 * Fragment corresponding to a single session ticket
 */
public class TicketFragment extends Fragment{

        /**
         * Tag prefixes for the activated and expiration text views, plus the argument key for the
         * position; TICKET_INDEX also prefixes the tag of the whole ticket layout.
         */
        public static final String TEXTVIEW_ACTIVATED = "ticketActivatedTextView", 
                        TEXTVIEW_EXPIRE = "ticketExpireTextView",
                        TICKET_INDEX = "index";
    /**
     * Resource ids used as keys for setTag(int, Object); TAG_KEY_SECS_LEFT is the same id that the
     * expiration view's accessibility delegate reads its time from.
     */
    public static final int TAG_KEY_ACTIVE_SINCE = R.id.activated_since,
            TAG_KEY_SECS_LEFT = R.id.ticket_expiration;
        
        private Gson gson = IFToolBox.newGson();
        /**
         * These fields are set when the fragment is constructed and use the application context,
         * so they exist before the fragment is attached to an activity.
         */
        private Context context  = TransitApplication.getCustomAppContext();
        private TransitSession session;
        /**
         * Backgrounds that touchEffect swaps between for the options button's normal and pressed
         * states.
         */
        private Drawable normal = IFToolBox.getDrawable(context, R.drawable.info_first_primary_button);
        private Drawable pressed = IFToolBox.getDrawable(context, R.drawable.info_first_primary_button_pressed);
        /**
         * Corner radius for the abbreviation badge's BackgroundShape, obtained by passing 2
         * through IFToolBox.getPX.
         */
        private int CORNER_RADIUS = IFToolBox.getPX(context, 2);
        /**
         * Text color of the expiration view when the session is not expired.
         */
        private int COLOR_TEXT = IFToolBox.getColor(context, R.color.info_first_active_session_expiration_text_color);
        
        /*
         * @see Fragment#onCreateView()
         */        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
                
                // The Bundle is read without a null check, so the fragment must be created with
                // arguments.
                Bundle args = getArguments(); 
                int index = args.getInt(TICKET_INDEX);
                
                // The session arrives as a JSON string under "sessioncontent" and is parsed with
                // the Gson from IFToolBox; a missing string leaves session null.
                String strSession = args.getString("sessioncontent");
                if(strSession != null)
                        session = gson.fromJson(strSession, TransitSession.class);
                else
                        session = null;
                
                // Converts the 1-based TICKET_INDEX argument to the 0-based index used in tags, so
                // 3 becomes 2; a value of 0, which is also what getInt returns for a missing key,
                // is logged and kept as 0.
                if(index != 0) {
                        index--;
                } else { 
                        PLog.e("TicketFragment - strange :/");
                }
                
                return toastTicket(index);        
        }


        /**
         * Creates the view for a single ticket.
         * @param index
         */
        private View toastTicket(int index) {
                
                // Inflated with no parent; the framework adds the returned view to the fragment's
                // container after onCreateView returns.
                RelativeLayout ticketLayout = (RelativeLayout) View.inflate(getActivity(), R.layout.active_ticket_view, null);
                
                // The card always shows element 0 of the session's ticket array; index only feeds
                // the view tags set below.
                Ticket ticket = session.getTickets()[0];
                // When the first ticket is null, the text views, delegate and options button are
                // left as inflated, and only the detail wrapper and layout tags below are still
                // set.
                if(ticket != null) {
                        TextView abbrevation = (TextView)ticketLayout.findViewById(R.id.ticket_abbr);
                        abbrevation.setText(ticket.getAbbreviation());
                        // Color.parseColor accepts strings such as "#RRGGBB" and throws
                        // IllegalArgumentException for a color string it cannot parse.
                        abbrevation.setTextColor(Color.parseColor(ticket.getTextColor()));
                        IFToolBox.setBackground(abbrevation, new BackgroundShape(Color.parseColor(ticket.getBackgroundColor()), CORNER_RADIUS));
                        
                        TextView clickToScan = (TextView)ticketLayout.findViewById(R.id.click_to_scan);
                        clickToScan.setText(IFToolBox.getString(context, R.string.info_first_session_click_to_scan));
                        IFToolBox.applyKerning(clickToScan, 10);
                        
                        TextView ticketName = (TextView)ticketLayout.findViewById(R.id.ticket_name);
                        ticketName.setText(ticket.getName());
                                                
                        
                        TextView activatedSince = (TextView)ticketLayout.findViewById(R.id.activated_since);
                        // With index 2 this tag becomes "ticketActivatedTextView2" and the
                        // expiration tag below becomes "ticketExpireTextView2", so each card's
                        // views carry distinct tags.
                        activatedSince.setTag(TEXTVIEW_ACTIVATED + index);
                        
                        final TextView expiration = (TextView)ticketLayout.findViewById(R.id.ticket_expiration);
                        expiration.setTag(TEXTVIEW_EXPIRE + index);
                        // Changes what accessibility services read for the expiration view: they
                        // get a sentence built from a stored time instead of the visible text.
                        expiration.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                                        
                                        // Returns null when nothing is stored under key
                                        // R.id.ticket_expiration, and the callers then fall back
                                        // to default behaviour. A positive long gives the expiry
                                        // sentence, with the parts from getReadableTime joined by
                                        // ", ". Zero or a negative value gives the expired string.
                                        private String getMeta(View view) {
                                                Object tag = view.getTag(R.id.ticket_expiration);
                                                if(tag != null) {
                                                        // The cast unboxes the tag, so a tag object that is
                                                        // not a Long throws ClassCastException.
                                                        long fireTime = (long)tag;
                                                        if(fireTime > 0) {
                                                                return StringUtil.getString(R.string.ac_active_ticket_expire,  TextUtils.join(", ",((IFTransitSessionActivity)getActivity()).getReadableTime(fireTime)));
                                                        }
                                                        return StringUtil.getString(R.string.info_first_session_expired);
                                                }
                                                
                                                return null;
                                        }
                                        
                                        @Override
                                        public void onInitializeAccessibilityNodeInfo(
                                                        View host,
                                                        AccessibilityNodeInfo info) {
                                                
                                                // Called when the accessibility node for the view is
                                                // built; the meta text replaces the node's text, and
                                                // otherwise the default node info is filled in.
                                                String meta = getMeta(host);
                                                
                                                if(meta != null) {
                                                        info.setText(meta);
                                                } else {
                                                        super.onInitializeAccessibilityNodeInfo(host, info);
                                                }
                                        }

                                        @Override
                                        public boolean dispatchPopulateAccessibilityEvent(
                                                        View host,
                                                        AccessibilityEvent event) {
                                                        
                                                // When meta exists it is added to the event's text
                                                // in place of the default population; otherwise the
                                                // default dispatch runs.
                                                String meta = getMeta(host);
                                                
                                                if(meta != null) {
                                                        event.getText().add(meta);
                                                        return false;
                                                } else {
                                                        return super.dispatchPopulateAccessibilityEvent(host, event);
                                                }
                                        }
                        });
                        
                        // An EXPIRED session shows the expired string in the error color. Any
                        // other status shows a single non-breaking space, bold and in COLOR_TEXT,
                        // so the view holds one invisible character.
                        if(this.session.getStatus() == TransitSession.Status.EXPIRED) {
                                expiration.setText(IFToolBox.getString(context, R.string.info_first_session_expired));
                                expiration.setTextColor(IFToolBox.getColor(context, R.color.info_first_error));
                        } else {
                                expiration.setText("\u00a0");
                                expiration.setTextColor(this.COLOR_TEXT);                       
                                expiration.setTypeface(null,Typeface.BOLD);
                        }
                        
                        Button ticketOptions = (Button)ticketLayout.findViewById(R.id.ticket_options);
                        ticketOptions.setText(StringUtil.getString(R.string.info_first_session_ticket_options));
                        // The 0-based index as a string; onClick reads it back and passes it to
                        // showTicketOptions.
                        ticketOptions.setTag(String.valueOf(index));
                        // The touch listener only swaps drawables and returns false, so the click
                        // listener below still fires.
                        ticketOptions.setOnTouchListener(touchEffect);
                        ticketOptions.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View b) {
                                        ((IFTransitSessionActivity)getActivity()).showTicketOptions(b.getTag().toString());
                                }
                                
                        });
                }
                
                View ticketDetailsWrap = ticketLayout.findViewById(R.id.ticket_details_wrap);
                // Set for every card, whether or not it has a ticket; index 2 gives "2" here and
                // "index2" on the layout.
                ticketDetailsWrap.setTag(String.valueOf(index));
                
                ticketLayout.setTag(TICKET_INDEX + String.valueOf(index));
                
                return ticketLayout;
        }
        
        /**
         * Shows the pressed drawable on ACTION_DOWN and restores the normal one on ACTION_UP or
         * ACTION_CANCEL. It never consumes the event, so the button's own touch and click handling
         * continue.
         */
        private View.OnTouchListener touchEffect = new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View b, MotionEvent event) {
                        // Actions other than DOWN, UP and CANCEL, such as MOVE, leave the current
                        // background in place.
                        int action = event.getAction();
                        switch(action) {
                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_UP:
                                        IFToolBox.setBackground(b, normal);
                                        b.invalidate();
                                        break;
                                        
                                case MotionEvent.ACTION_DOWN:
                                        IFToolBox.setBackground(b, pressed);
                                        b.invalidate();
                                        break;
                        }
                        return false;
                }
        };
}
