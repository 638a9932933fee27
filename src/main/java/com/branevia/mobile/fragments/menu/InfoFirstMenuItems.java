/*
 * Builds the side menu as one flat list of items, rebuilt from static state on each reloadItems
 * call. A reload records whether transit sessions are active, fetches operator settings, parses
 * JSON deeplinks from the application settings and sorts them by category. It then rebuilds the
 * transit, help, social and link lists and joins them into menuItemList. Fixed entries pass
 * through secureAdd, which registers them in itemMap by identifier and hides login-only activities
 * when there is no session key. Deeplink entries skip that step. The shared static fields are only
 * valid after a reload, and the transit builder relies on values set at the start of reloadItems.
 */
package com.branevia.mobile.fragments.menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.branevia.mobile.BuildConfig;
import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFEligibilityActivity;
import com.branevia.mobile.activities.IFHelpActivity;
import com.branevia.mobile.activities.IFHistoryActivity;
import com.branevia.mobile.activities.IFOperatorSelectorActivity;
import com.branevia.mobile.activities.IFOptionsActivity;
import com.branevia.mobile.activities.IFPrivacyActivity;
import com.branevia.mobile.activities.IFProfileActivity;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.activities.IFSelectFareActivity;
import com.branevia.mobile.activities.IFTermsActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.IFTransitPaymentMethodActivity;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.activities.IFTwitterFeedActivity;
import com.branevia.mobile.activities.IFZoneCashAccountListActivity;
import com.branevia.mobile.activities.LandingPageActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.LinkItem;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.auth.AuthUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Class used to manage the items & categories for the side menu
 */

public class InfoFirstMenuItems {
    /**
     * Null until the first reloadItems call, which assigns it before any builder runs;
     * reloadTransitItems reads it without a null check.
     */
    private static OperatorSettings operatorSettings;

    /**
     * Keyed by the secureAdd identifier. Entries are added but never removed, and each reload
     * replaces the instance registered for an identifier with the newly built one, keeping its
     * badge count.
     */
    public static HashMap<String, InfoFirstMenuItem> itemMap;
    /**
     * Package-visible flat menu list; each reload clears and refills this same instance rather
     * than replacing it, so a reference to it held elsewhere sees the new contents.
     */
    static ArrayList<InfoFirstMenuItem> menuItemList;

    /**
     * One list per menu section; each builder clears its own list first, so repeated reloads do
     * not pile up entries.
     */
    private static ArrayList<InfoFirstMenuItem> transitItems = new ArrayList<>();
    private static ArrayList<InfoFirstMenuItem> helpItems = new ArrayList<>();
    private static ArrayList<InfoFirstMenuItem> socialItems = new ArrayList<>();
    private static ArrayList<InfoFirstMenuItem> linkItems = new ArrayList<>();

    /**
     * Snapshot taken at the start of each reload; it decides whether the active tickets entry
     * exists and shifts the insert position of ranked transit deeplinks by one.
     */
    private static boolean hasTransitSessions = false;
    /**
     * Activity classes that secureAdd leaves out of the menu while there is no session key,
     * matched with contains against an item's launch activity; items with a null launch activity
     * never match.
     */
    private static List<Class<?>> loginRequired;

    // Initialize values
    static {
        loginRequired = new ArrayList<>();
        loginRequired.add(IFOperatorSelectorActivity.class);
        loginRequired.add(IFTransitTicketManagerActivity.class);
        loginRequired.add(IFTransitSessionActivity.class);
        loginRequired.add(IFHistoryActivity.class);
        loginRequired.add(IFTransitPaymentMethodActivity.class);
        loginRequired.add(IFZoneCashAccountListActivity.class);
        loginRequired.add(IFSelectFareActivity.class);
        loginRequired.add(IFProfileActivity.class);
        loginRequired.add(IFEligibilityActivity.class);
        loginRequired.add(IFOptionsActivity.class);
        loginRequired.add(LandingPageActivity.class);

        menuItemList = new ArrayList<>();
        itemMap = new HashMap<>();
    }

    public static void reloadItems(final Context context) {
        // Any count above zero counts as having sessions; zero or a negative count does not.
        hasTransitSessions = Parker.getActiveSessionCount() > 0;

        operatorSettings = IFToolBox.getOperatorSettings(context);

        // Cleared before the try, and the section lists are only appended after every builder
        // succeeds, so a NullPointerException during building leaves the menu empty rather than
        // half built.
        menuItemList.clear();
        // Parse through link items
        ArrayList<LinkItem> transitLinks = new ArrayList<>();
        ArrayList<LinkItem> socialLinks = new ArrayList<>();
        ArrayList<LinkItem> linkLinks = new ArrayList<>();
        // The outer catch handles only NullPointerException from the section builders and the
        // joining; it logs and leaves menuItemList empty.
        try {
            // Any failure while reading or parsing deeplinks is only logged; building goes on with
            // whichever links were sorted before the failure, possibly none.
            try {
                String rawLinks = ApplicationSettings.getSidemenuDeeplinks(context);
                if (!TextUtils.isEmpty(rawLinks)) {
                    // Gson maps the JSON array straight onto LinkItem objects; an empty or missing
                    // setting skips parsing and leaves all three link lists empty.
                    LinkItem[] links = IFToolBox.newGson().fromJson(rawLinks, LinkItem[].class);
                    for (LinkItem link : links) {
                        // Only links marked for Android or for all platforms are kept; a link with
                        // no platform is dropped.
                        if (link.getPlatform() != null && (link.getPlatform() == LinkItem.Platform.ANDROID || link.getPlatform() == LinkItem.Platform.ALL)) {
                            // A link with no category, or with any category other than transit or
                            // social, goes into the general links section.
                            if (link.getCategory() != null) {
                                switch (link.getCategory()) {
                                    case TRANSIT:
                                        transitLinks.add(link);
                                        break;
                                    case SOCIAL:
                                        socialLinks.add(link);
                                        break;
                                    default:
                                        linkLinks.add(link);
                                        break;
                                }
                            } else {
                                linkLinks.add(link);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                PLog.e("InfoFirstMenuItems", "Error with links: " + ex.getMessage()); // Don't exit
            }

            // Each builder clears and fills its own list; the transit builder also depends on
            // hasTransitSessions and operatorSettings set above.
            reloadTransitItems(context, transitLinks);
            reloadHelpItems(context);
            reloadSocialItems(socialLinks);
            reloadLinkItems(linkLinks);

            // Items
            menuItemList.addAll(transitItems);
            // Social comes before help in the joined list, so the display order is transit,
            // social, help, links, which differs from the build order.
            menuItemList.addAll(socialItems);
            menuItemList.addAll(helpItems);
            menuItemList.addAll(linkItems);
        } catch (NullPointerException ex) {
            PLog.e("InfoFirstMenuItems", "Strings are null :: " + ex.getMessage());
        }
    }

    /**
     * Fixed entries are added in a set order. Transit deeplinks are then inserted among them by
     * rank, so a link's position depends on which fixed entries are present.
     */
    private static void reloadTransitItems(final Context context, ArrayList<LinkItem> transitLinks) {
        transitItems.clear();
        InfoFirstMenuItem header = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.HEADER,
                StringUtil.getString(R.string.sm_header_transit), null, null, null, false);
        transitItems.add(header);
        // Shows an "Active Tickets" button if there are active tickets
        if (hasTransitSessions) {
            InfoFirstMenuItem manageTickets = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                    StringUtil.getString(R.string.info_first_side_menu_active_tickets),
                    IFTransitSessionActivity.class, null, null, true);
            secureAdd("activeTickets", transitItems, manageTickets, context);
        }
        InfoFirstMenuItem buyTickets = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                StringUtil.getString(R.string.info_first_side_menu_buy_tickets),
                IFSelectFareActivity.class, null, null, false);
        secureAdd("buyTickets", transitItems, buyTickets, context);
        InfoFirstMenuItem ticketManager = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                StringUtil.getString(R.string.info_first_side_menu_ticket_manager),
                IFTransitTicketManagerActivity.class, null, null, false);
        secureAdd("ticketManager", transitItems, ticketManager, context);

        // Depending on the route planner setting, we will route to:
        // 1: Activity
        // 2: Google Maps link
        if (operatorSettings.getTransitRoutePlannerEnabled() == 1) {
            InfoFirstMenuItem routePlanner = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                    StringUtil.getString(R.string.info_first_side_menu_new_ride),
                    IFRoutePlanner.class, null, null, true);
            secureAdd("newRide", transitItems, routePlanner, context);
        } else if (operatorSettings.getTransitRoutePlannerEnabled() == 2) {
            Bundle b = new Bundle();
            // Locale.US keeps the formatting independent of the device locale; the operator's
            // default coordinates fill the center parameter. For a planner setting other than 1 or
            // 2, no new ride entry is built, though itemMap keeps any instance registered earlier.
            String link = String.format(Locale.US, "https://www.google.com/maps/@?api=1&map_action=map&center=%1$s&zoom=11&layer=transit", operatorSettings.getDefaultMapCoordinates());
            b.putString("link", link);
            // Has no launch activity, so the login check in secureAdd never hides it; it shares
            // the newRide identifier with the activity variant, so a badge count carries over if
            // the setting changes.
            InfoFirstMenuItem routePlanner = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.LINK, StringUtil.getString(R.string.info_first_side_menu_new_ride), null, b, null, false);
            secureAdd("newRide", transitItems, routePlanner, context);
        }

        InfoFirstMenuItem ridingHistory = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                StringUtil.getString(R.string.info_first_side_menu_riding_history),
                IFHistoryActivity.class, null, null, false);
        secureAdd("ridingHistory", transitItems, ridingHistory, context);
        InfoFirstMenuItem payment = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                StringUtil.getString(R.string.info_first_side_menu_payment),
                IFTransitPaymentMethodActivity.class, null, null, true);
        secureAdd("payment", transitItems, payment, context);
        InfoFirstMenuItem profileSettings = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                StringUtil.getString(R.string.info_first_side_menu_profile),
                IFProfileActivity.class, null, null, false);
        secureAdd("profile", transitItems, profileSettings, context);

        if (operatorSettings.isEligibilityEnabled()) {
            InfoFirstMenuItem eligibility = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                    StringUtil.getString(R.string.eligibility_title),
                    IFEligibilityActivity.class, null, null, false);
            secureAdd("eligibility", transitItems, eligibility, context);
        }

        InfoFirstMenuItem options = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                StringUtil.getString(R.string.info_first_side_menu_options),
                IFOptionsActivity.class, null, null, false);
        secureAdd("options", transitItems, options, context);

        // Shown only in regional builds when the operator allows it; the bundle flag is passed to
        // the operator selector.
        if (BuildConfig.IS_REGIONAL && operatorSettings.isSideMenuChangeOperatorEnabled()) {
            Bundle b = new Bundle();
            b.putBoolean(IFOperatorSelectorActivity.ALLOW_NAVIGATION, true);
            InfoFirstMenuItem changeOperator = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                    StringUtil.getString(R.string.info_first_side_menu_change_operator),
                    IFOperatorSelectorActivity.class, b, null, false);
            secureAdd("selectOperator", transitItems, changeOperator, context);
        }

        // Launches LandingPageActivity and also carries a click listener that logs out through
        // AuthUtils; LandingPageActivity is in loginRequired, so this entry shows only while a
        // session key exists.
        InfoFirstMenuItem logout = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                StringUtil.getString(R.string.info_first_side_menu_logout),
                LandingPageActivity.class, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AuthUtils(context).logout();
            }
        }, false);
        secureAdd("logout", transitItems, logout, context);

        // Add deeplinks
        for (LinkItem link : transitLinks) {
            // Links without a primary target are skipped entirely.
            if (link.getLinkPrimary() != null) {
                // Get location based on transit tickets
                int index = 0;
                // Rank 0 appends at the end. A positive rank r becomes index r + 1 to skip the
                // header, plus one when active tickets is shown. Example: rank 1 with no sessions
                // gives index 2, placing the link just after buy tickets. Hidden login-only items
                // and links inserted earlier also shift where a later link lands.
                if (link.getRank() == 0) {
                    index = 0;
                } else {
                    // Create offset based on if there are transit tickets
                    index = link.getRank() + 1; // Offset for the header
                    if (hasTransitSessions) index++;
                }
                // Check if it's complex
                boolean isComplex = !TextUtils.isEmpty(link.getLinkSecondary());

                // The secondary link may be null and is stored as is; a non-empty secondary makes
                // the entry a LAUNCHER, otherwise a LINK.
                Bundle b = new Bundle();
                b.putString("link", link.getLinkPrimary());
                b.putString("link_secondary", link.getLinkSecondary());

                // Index 0 and any rank pointing at or past the current end both append, so
                // oversized ranks land last instead of failing in add(index).
                if (index == 0 || index >= transitItems.size()) {
                    transitItems.add(new InfoFirstMenuItem(isComplex ? InfoFirstMenuItem.ItemType.LAUNCHER : InfoFirstMenuItem.ItemType.LINK, link.getResolvedString(), null, b, null, false));
                } else {
                    InfoFirstMenuItem l = new InfoFirstMenuItem(isComplex ? InfoFirstMenuItem.ItemType.LAUNCHER : InfoFirstMenuItem.ItemType.LINK, link.getResolvedString(), null, b, null, false);
                    transitItems.add(index, l);
                }
            }
        }
    }

    /**
     * Always a header plus three fixed entries; none of their activities is in loginRequired, so
     * all three show whatever the login state.
     */
    private static void reloadHelpItems(final Context context) {
        helpItems.clear();
        InfoFirstMenuItem header = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.HEADER,
                StringUtil.getString(R.string.sm_header_help), null, null, null, false);
        helpItems.add(header);
        InfoFirstMenuItem terms = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                StringUtil.getString(R.string.info_first_side_menu_terms),
                IFTermsActivity.class, null, null, false);
        secureAdd("terms", helpItems, terms, context);
        InfoFirstMenuItem privacy = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                StringUtil.getString(R.string.info_first_side_menu_privacy),
                IFPrivacyActivity.class, null, null, false);
        secureAdd("privacy", helpItems, privacy, context);
        InfoFirstMenuItem help = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY,
                StringUtil.getString(R.string.info_first_side_menu_help),
                IFHelpActivity.class, null, null, false);
        secureAdd("help", helpItems, help, context);
    }

    /**
     * With no social links the section has no header at all; if every link lacks a primary target,
     * the header is left alone. These entries bypass secureAdd, so they are never login-filtered
     * or kept in itemMap.
     */
    private static void reloadSocialItems(ArrayList<LinkItem> socialLinks) {
        socialItems.clear();
        if (socialLinks.size() == 0) return;

        InfoFirstMenuItem header = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.HEADER,
                StringUtil.getString(R.string.sm_header_social), null, null, null, false);
        socialItems.add(header);

        for (LinkItem item : socialLinks) {
            if (item.getLinkPrimary() != null) {
                // A primary link containing "twitter" that also has a non-empty tertiary value
                // opens the in-app feed with that value as the handle; any other social link opens
                // as a plain link.
                if (item.getLinkPrimary().contains("twitter") && !TextUtils.isEmpty(item.getLinkTertiary())) {
                    Bundle b = new Bundle();
                    b.putString("_twitterhandle_", item.getLinkTertiary());
                    b.putString("_twitterlink_", item.getLinkPrimary());
                    socialItems.add(new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.ACTIVITY, item.getResolvedString(),
                            IFTwitterFeedActivity.class, b, null, false));
                } else {
                    Bundle b = new Bundle();
                    b.putString("link", item.getLinkPrimary());
                    socialItems.add(new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.LINK, item.getResolvedString(), null, b, null, false));
                }
            }
        }
    }

    /**
     * Same pattern as the social section: no header when empty, and a non-empty secondary link
     * turns an entry into a LAUNCHER.
     */
    private static void reloadLinkItems(ArrayList<LinkItem> linkLinks) {
        linkItems.clear();

        if (linkLinks.size() == 0) return;

        InfoFirstMenuItem header = new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.HEADER,
                StringUtil.getString(R.string.sm_header_links), null, null, null, false);
        linkItems.add(header);

        for (LinkItem item : linkLinks) {
            if (item.getLinkPrimary() != null) {
                Bundle b = new Bundle();
                b.putString("link", item.getLinkPrimary());
                if (!TextUtils.isEmpty(item.getLinkSecondary())) {
                    b.putString("link_secondary", item.getLinkSecondary());
                    linkItems.add(new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.LAUNCHER, item.getResolvedString(),
                            null, b, null, false));
                } else {
                    linkItems.add(new InfoFirstMenuItem(InfoFirstMenuItem.ItemType.LINK, item.getResolvedString(),
                            null, b, null, false));
                }
            }
        }
    }

    /**
     * Registers the item under its identifier and appends it to the category unless it needs login
     * and there is no session key. On later reloads, the stored instance is replaced by the new
     * item, so its title, bundle, listener and type follow the current settings; the badge count
     * set by callers carries over.
     */
    private static void secureAdd(String identifier, ArrayList<InfoFirstMenuItem> category, InfoFirstMenuItem i, final Context context) {
        // Counts carry across reloads only through this lookup by identifier, so each fixed entry
        // needs an identifier of its own unless two variants are meant to share a count, as with
        // newRide.
        InfoFirstMenuItem item = itemMap.get(identifier);
        if (item != null) {
            i.setCount(item.getCount());
            itemMap.put(identifier, i);
            item = i;
        } else {
            itemMap.put(identifier, i);
            item = i;
        }

        // Registration above happens before this check, so a hidden login-only item still receives
        // badge counts and keeps them when it later becomes visible. The session key is read again
        // for every item.
        if (!loginRequired.contains(i.getLaunchActivity()) || ApplicationSettings.getSessionKey(context) != null) {
            category.add(item);
        }
    }
}
