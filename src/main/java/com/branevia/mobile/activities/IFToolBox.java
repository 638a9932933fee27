/*
 * Static helpers shared by the app's activities: operator settings from the application object,
 * process restart, a Gson with a post-deserialization hook, a cache-freshness check paired with
 * getLastLoadMeta, runtime-permission requests, date parsing and formatting, screen-reader
 * support, and overlay tips and dialogs. The dialog helpers post their work to the UI thread with
 * runOnUiThread, build an alert or confirm box and hand it to an IFDialogue, so callers may invoke
 * them from any thread. isCacheValid reads only the metadata format that getLastLoadMeta writes.
 * Both permission request paths tag their requests with PERMISSION_REQUEST, so the calling
 * activity's result handler must match that code.
 */
package com.branevia.mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AlphaAnimation;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.GsonPostDeserializer;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Collection of utility functions for accessibility and reuse
 */


public class IFToolBox {

	/**
	 * Request code passed to every requestPermissions call in this class; the activity's
	 * onRequestPermissionsResult receives it when the user answers.
	 */
	public static final int PERMISSION_REQUEST = 101;

	/**
	 * Falls back to a fresh, default-constructed OperatorSettings when the application context is
	 * not a TransitApplication (the cast throws) or the getter throws, so callers get no exception
	 * from here.
	 */
	public static OperatorSettings getOperatorSettings(Context context) {
		try {
			return ((TransitApplication) context.getApplicationContext()).getOperatorSettings();
		} catch (Exception ex) {
			PLog.e("IFToolBox", "TransitApplication :: " + ex.getMessage());
			return new OperatorSettings();
		}
	}

	public static void restartApp(Activity callActivity) {
		ProcessPhoenix.triggerRebirth(callActivity);
	}

	/**
	 * Each call builds a new Gson with GsonPostDeserializer registered as a type adapter factory,
	 * so instances share no state.
	 */
	public static Gson newGson() {
		return new GsonBuilder()
				.registerTypeAdapterFactory(new GsonPostDeserializer())
				.create();
	}

	/**
	 * Accepts meta in the now|bootTime form written by getLastLoadMeta. Boot time is estimated as
	 * wall clock minus elapsedRealtime, so after a reboot the estimate moves and the cache is
	 * rejected. Example: stored 1000000|400000, validTime 60000, current time 1050000 with a
	 * matching boot estimate gives age 50000 < 60000, so valid. A null meta, one with fewer than
	 * two parts or a non-numeric part yields false.
	 */
	public static boolean isCacheValid(@Nullable String meta, long validTime) {
		boolean isCacheValid = false;
		if (meta == null) {
			return false;
		}
		try {
			String[] metaParts = meta.split("\\|");
			long lastLoadTime = Long.parseLong(metaParts[0]);
			long bootTime = Long.parseLong(metaParts[1]);

			long newActualLastLoadTime = System.currentTimeMillis();
			long newBootTime = newActualLastLoadTime - SystemClock.elapsedRealtime();

			// The stored boot time must match the current one within a small tolerance.
			isCacheValid = Math.abs(bootTime - newBootTime) <= 30000;
			// validTime 0 disables the age limit; a positive validTime needs an age strictly below
			// it, and a negative validTime always fails.
			isCacheValid &= (validTime == 0) || (validTime > 0 && newActualLastLoadTime - lastLoadTime < validTime);
		} catch (Exception e) {
			PLog.e("Error while checking for cache validity :: " + e.getMessage());
		}
		return isCacheValid;
	}

	/**
	 * Produces the metadata isCacheValid expects: current wall-clock millis and the estimated boot
	 * time, joined by a pipe.
	 */
	public static String getLastLoadMeta() {
		long now = System.currentTimeMillis();
		long bootTime = now - SystemClock.elapsedRealtime();
		return now + "|" + bootTime;
	}

	/**
	 * resetLandingPage runs before getLandingPage, so the class read is the freshly reset one.
	 * CLEAR_TOP with NEW_TASK clears activities above an existing instance of it. Returns false
	 * without navigating when no landing page is set.
	 */
	public static boolean openDefaultActivityAsRoot(Activity activity) {
        TransitApplication.resetLandingPage();
        Class activityToBeLaunched = TransitApplication.getLandingPage();
        if (activityToBeLaunched != null) {
		Intent intent = new Intent(activity, activityToBeLaunched);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		return true;
		} else {
            return false;
        }
	}

	/**
	 * Checks every permission and requests only the missing ones in a single request. Returns
	 * false if any is missing; the grant arrives later through onRequestPermissionsResult, so
	 * false does not mean denied. An empty array returns true without a request.
	 */
	public static boolean checkSelfPermission(final Activity activity, String[] permissions) {
		boolean hasRequiredPermissions = true;
		List<String> permissionsToBeRequested = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				hasRequiredPermissions = false;
				permissionsToBeRequested.add(permission);
			}
		}
		if (!permissionsToBeRequested.isEmpty()) {
			ActivityCompat.requestPermissions(activity,
					permissionsToBeRequested.toArray(new String[permissionsToBeRequested.size()]),
					PERMISSION_REQUEST
			);
		}
		return hasRequiredPermissions;
	}

	/**
	 * Check-only variant for a plain Context: stops at the first missing permission and never asks
	 * the user.
	 */
	public static boolean checkSelfPermission(final Context context, String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns true only when the permission is already granted; it never waits for the user. When
	 * the system says a rationale should be shown, it asks again. Otherwise, which includes a
	 * first request and a permanent denial, it asks nothing and, if bringUpAppSettings is set,
	 * shows the optional warning toast and opens this app's system settings page. With
	 * bringUpAppSettings false in that branch, nothing is shown.
	 */
	public static boolean requestPermission(final Activity activity, final String permission,
										 boolean bringUpAppSettings, String message) {
		boolean hasPermission = true;
		if (!hasPermission(activity, permission)) {
			hasPermission = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
					permission)) {
				ActivityCompat.requestPermissions(activity,
						new String[]{permission},
						PERMISSION_REQUEST
				);
			} else if (bringUpAppSettings) {
				if (message != null) {
					PToaster.makeToast(
							activity,
							(ViewGroup) activity.getWindow().getDecorView(),
							message,
							PToaster.ToastType.WARNING);
				}
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// A package URI naming this app tells ACTION_APPLICATION_DETAILS_SETTINGS which
				// app's details page to open.
				Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
				intent.setData(uri);
				activity.startActivity(intent);
			}
		}
		return hasPermission;
	}

	/**
	 * Converts dp to pixels with the display density and truncates toward zero: 10.5 dp at density
	 * 2.0 gives 21, and 10.3 dp at 1.5 gives 15 (15.45 truncated).
	 */
	public static int getPX(Context context, float dp) {
		Resources r = context.getResources();
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	@ColorInt
	public static int getColor(Context context, @ColorRes int id) {
		return ContextCompat.getColor(context, id);
	}

	/**
	 * Parses yyyy-MM-dd HH:mm:ss as wall time in tz. Null, blank or "0" input returns null, and so
	 * does any parse failure, which is logged. A new formatter per call avoids sharing a
	 * SimpleDateFormat, which is not thread-safe.
	 */
	public static Date getDate(String dateString, TimeZone tz) {
		if (dateString == null || "".equals(dateString.trim()) || "0".equals(dateString.trim())) {
			return null;
		}

		Date date = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		dateFormat.setTimeZone(tz);
		try {
			date = dateFormat.parse(dateString);
		} catch (Exception ex) {
			PLog.e("Error while parsing for date in " + dateString);
		}
		return date;
	}


	/**
	 * Reformats a yyyy-MM-dd HH:mm:ss string into format. Parsing and formatting both use the
	 * default time zone, so the clock time is not shifted. Null, blank or "0" input, and any parse
	 * or pattern error, return the input unchanged.
	 */
	public static String formatDate(String dateString, String format) {
		if (dateString == null || "".equals(dateString.trim()) || "0".equals(dateString.trim())) {
			return dateString;
		}
		String formattedDateSting = dateString;
		Date date;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			date = dateFormat.parse(dateString);
			dateFormat = new SimpleDateFormat(format, Locale.US);
			formattedDateSting = dateFormat.format(date);
		} catch (Exception ex) {
			PLog.e("Error while parsing for date in " + dateString);
		}
		return formattedDateSting;
	}

	/**
	 * Fakes letter spacing by putting a no-break space between each pair of characters and
	 * narrowing each inserted space. Characters end up at even indices and spaces at odd ones, so
	 * the span loop starts at 1 and steps by 2: "abc" becomes a, space, b, space, c with spans at
	 * 1 and 3. The scale is (1 + kerningFactor) / 10, so 0.5 gives 0.15 of a normal space width.
	 * Text of length 0 or 1 gets no spans.
	 */
	public static void applyKerning(TextView textView, float kerningFactor) {

		final CharSequence originalText = textView.getText();

		StringBuilder builder = new StringBuilder();
		for(int i=0; i < originalText.length(); i++) {
			builder.append(originalText.charAt(i));
			if(i+1 < originalText.length())
				builder.append("\u00A0");
		}

		SpannableString finalText = new SpannableString(builder.toString());
		if(builder.toString().length() > 1){
			for(int i=1;i<builder.toString().length();i+=2){
				finalText.setSpan(new ScaleXSpan((1+kerningFactor)/10),i,i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		textView.setText(finalText, TextView.BufferType.SPANNABLE);
		// Screen readers get the captured original text rather than the padded copy, so the
		// inserted spaces are not read out.
		textView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				info.setText(originalText);
			}

			@Override
			public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
				event.getText().add(originalText);
				return false;
			}
		});
	}

	/**
	 * On the UI thread, adds the info_first_tip layout as an overlay on the activity's decor view.
	 * It starts GONE, so fadeIn's switch to VISIBLE with a 1 s fade is the first thing shown. A
	 * tap on the overlay removes it from the window.
	 */
	public static void showTip(final Activity caller, final String tip) {
		caller.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				final ViewGroup window = (ViewGroup) caller.getWindow().getDecorView();
				final View tips = View.inflate(caller, R.layout.info_first_tip, null);
				TextView textView = (TextView) tips.findViewById(R.id.tipText);
				if (textView != null) {
					textView.setText(tip);
				}

				tips.setVisibility(View.GONE);
				window.addView(tips);
				fadeIn(tips, 1000);

				tips.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fadeOut(tips, 500);
						window.removeView(tips);
					}
				});
			}
		});
	}

	/**
	 * Error alert with the company name in both title and message. The OK listener exists only
	 * when callback is non-null: it posts the callback to the UI thread and dismisses the
	 * dialogue. The last argument 3 to newDialogue is the same value showAlertDialog passes when
	 * historyAware is false.
	 */
	public static void showAPIErrorDialog(final IFActivity callActivity, final IFDialogue dialogue, final Runnable callback) {
		callActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout alertBox = IFDialogue.getAlertBox(dialogue,
						StringUtil.getString(R.string.api_error, StringUtil.getString(R.string.company_name)),
						StringUtil.getString(R.string.ok),
						callback != null ? new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								callActivity.runOnUiThread(callback);
								dialogue.dismiss();
							}
						}: null);

				if (dialogue != null) {
					dialogue.newDialogue(StringUtil.getString(R.string.company_name), alertBox, 3);
				} else {
					PLog.e("IFDialogue reference points to null");
				}
			}
		});
	}

	/**
	 * Same flow as showAPIErrorDialog, using the technical-difficulties title and message strings.
	 */
	public static void showTechnicalErrorDialog(final IFActivity callActivity, final IFDialogue dialogue, final Runnable callback) {
		callActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout alertBox = IFDialogue.getAlertBox(dialogue,
						getString(callActivity, R.string.technical_difficulties),
						getString(callActivity, R.string.ok),
						callback != null ? new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								callActivity.runOnUiThread(callback);
								dialogue.dismiss();
							}
						}: null);

				if (dialogue != null) {
					dialogue.newDialogue(getString(callActivity, R.string.technical_difficulties_title), alertBox, 3);
				} else {
					PLog.e("IFDialogue reference points to null");
				}
			}
		});
	}

        /**
         * Shows single OK button alert box.
         * @param callActivity
         * @param dialogue
         * @param title
         * @param alertMessage
         * @param buttonText
         * @param onClickListener
         */
	public static void showAlertDialog(final IFActivity callActivity, final IFDialogue dialogue, final String title,
									   final String alertMessage, final String buttonText,
									   final View.OnClickListener onClickListener) {
		// Delegates with historyAware false, which passes 3 to newDialogue.
		showAlertDialog(callActivity, dialogue, false, title, alertMessage, buttonText, onClickListener);
	}

	/**
	 * When no listener is given but a button label is, the button defaults to dismissing the
	 * dialogue; with neither, the box gets a null listener. historyAware true passes 0 to
	 * newDialogue, false passes 3.
	 */
	public static void showAlertDialog(final IFActivity callActivity, final IFDialogue dialogue,
									   final boolean historyAware,
									   final String title,
									   final String alertMessage, final String buttonText,
									   final View.OnClickListener onClickListener) {
		callActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View.OnClickListener onClick = onClickListener;
				if (onClick == null && buttonText != null) {
					onClick = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialogue.dismiss();
						}
					};
				}

				RelativeLayout alertBox = IFDialogue.getAlertBox(dialogue,
										alertMessage,
										  buttonText,
										  onClick);
				if (dialogue != null) {
					dialogue.newDialogue(title, alertBox, historyAware ?
							0 : 3);
				} else {
					PLog.e("IFDialogue reference points to null");
				}
			}
		});
	}

	/**
	 * Each button that has a label but no listener defaults to dismissing the dialogue; a button
	 * with neither gets no listener. Always passes 0 to newDialogue, the same value as the
	 * history-aware alert.
	 */
	public static void showConfirmDialog(final IFActivity callActivity, final IFDialogue dialogue, final String title, final String message,
										 final String OKButtonText, final String CANCELButtonText,
										 final View.OnClickListener OKonClickListener, final View.OnClickListener CANCELonClickListener) {
		callActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View.OnClickListener OKonClick = OKonClickListener;
				View.OnClickListener CANCELonClick = null;

				if (OKonClickListener == null && OKButtonText != null) {
					OKonClick = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialogue.dismiss();
						}
					};
				}

				if (CANCELonClickListener != null) {
					CANCELonClick = CANCELonClickListener;
				} else if (CANCELButtonText != null) {
					CANCELonClick = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialogue.dismiss();
						}
					};
				}

				RelativeLayout confirmBox = IFDialogue.getConfirmBox(dialogue,
						message, OKButtonText, CANCELButtonText, OKonClick, CANCELonClick);

				if (dialogue != null) {
					dialogue.newDialogue(title, confirmBox, 0);
				} else {
					PLog.e("IFDialogue reference points to null");
				}
			}
		});
	}

	/**
	 * Sets the view visible first so the 0 to 1 alpha animation is drawn; the animation leaves the
	 * view's stored alpha unchanged.
	 */
	public static void fadeIn(View view, long duration) {
		view.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0.0f , 1.0f);
		animation.setDuration(duration);
		view.startAnimation(animation);
	}

	/**
	 * Animates alpha from 1 to 0 and leaves visibility as VISIBLE; hiding or removing the view is
	 * up to the caller.
	 */
	public static void fadeOut(View view, long duration) {
		view.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(1.0f , 0.0f);
		animation.setDuration(duration);
		view.startAnimation(animation);
	}

	/**
	 * The context argument is not used; the lookup goes through StringUtil alone.
	 */
	public static String getString(Context context, int id) {
		return StringUtil.getString(id);
	}

    public static String getString(String key) {
        return StringUtil.getString(key);
    }

    public static Drawable getDrawable(Context context, @DrawableRes int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static void setBackground(View view, @DrawableRes int d) {
	    setBackground(view, getDrawable(view.getContext(),d));
    }

    /**
     * Does nothing for a null view. Below API 16 it calls setBackgroundDrawable, because
     * setBackground exists only from API 16.
     */
    public static void setBackground(View view, Drawable drawable) {
		if (view == null) {
			return;
		}
        if(Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

	/**
	 * getGravatarUrl
	 *
	 * @param email				user's email address
	 * @param defaultSize		default image size
	 * @return @String gravatarUrl
	 */
	public static String getGravatarUrl(String email, int defaultSize) {
		// Email is trimmed and lowercased before hashing, so inputs that differ only in case or
		// padding give the same hash; null or blank input returns null.
		if(email == null) return null;

		email = email.trim().toLowerCase();

		if(email.length() == 0) return null;

		String md5 = "";

		MessageDigest messageDigest;

		try {
			messageDigest = MessageDigest.getInstance("MD5");

			// getBytes uses the platform default charset.
			messageDigest.update(email.getBytes());
			byte[] array = messageDigest.digest();

			StringBuffer stringBuffer = new StringBuffer();

			// Each digest byte is masked to 0..255 and padded to two lowercase hex digits, so 16
			// bytes give 32 characters; a byte of 0x0A becomes "0a", not "a".
			for (int i = 0; i < array.length; ++i) {
				String hexString = Integer.toHexString((array[i] & 0xFF));

				while (hexString.length() < 2) {
					hexString = "0" + hexString;
				}
				stringBuffer.append(hexString);
			}

			md5 = stringBuffer.toString();
		}
		catch (Exception e) {
			PLog.e("Error while md5 " + email);
			return null;
		}

		// The s parameter carries defaultSize; any hashing failure has already returned null
		// above.
		return "https://secure.gravatar.com/avatar/" + md5 + "?d=404&s="+defaultSize;
	}

	/**
	 * j is the last digit and k the last two; k - j == 10 exactly when the tens digit is 1, so 11
	 * to 19, 111 and so on get th. Examples: 22 gives j 2, k 22, difference 20, so nd; 112 gives j
	 * 2, k 12, difference 10, so th. Negative values have negative remainders and fall through to
	 * th.
	 */
	public static String getOrdinalSuffix(int value) {
        int j = value % 10;
        int k = value % 100;
        if (k - j == 10) return "th";
        switch (j) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

	/**
	 * Does nothing when the activity is finishing or accessibility is off. It sends
	 * TYPE_ANNOUNCEMENT on every API level.
	 */
	public static void announceForAccessibility(Activity transitActivity, String announcement) {

		if (transitActivity.isFinishing()) {
			return;
		}

		// The manager is checked before the event is built, so nothing is allocated when
		// accessibility is off.
		AccessibilityManager accessibilityManager = (AccessibilityManager) transitActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);

		if (!accessibilityManager.isEnabled()) {
			return;
		}

		// Construct an accessibility event
		final AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);

		// The class and package name tell accessibility services where the announcement came from,
		// since no view sends it.
		accessibilityEvent.setEnabled(true);
		accessibilityEvent.setClassName(transitActivity.getClass().getName());
		accessibilityEvent.setPackageName(transitActivity.getPackageName());
		accessibilityEvent.getText().add(announcement);

		// Send the event to the accessibility services
		accessibilityManager.sendAccessibilityEvent(accessibilityEvent);
	}

	/**
	 * Makes screen readers read numbers digit by digit. convertText adds a space after each digit,
	 * then collapses whitespace runs: "Bay 123" becomes "Bay 1 2 3 ". Node text is rewritten for
	 * every host, but event text only when the host is a ViewGroup.
	 */
	public static View.AccessibilityDelegate getNumberCorrectAccessibilityDelegate() {
		return new View.AccessibilityDelegate() {

			private String convertText(String text) {
				return text.replaceAll("(\\d)", "$1 ").replaceAll("\\s+", " ");
			}

			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				// super fills info first, so the host's own text is present to rewrite.
				super.onInitializeAccessibilityNodeInfo(host, info);

				if (info.getText() != null) {
					info.setText(convertText(info.getText().toString()));
				}
			}

			@Override
			public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
				boolean result = super.dispatchPopulateAccessibilityEvent(host, event);

				if(host instanceof ViewGroup){
					for(int index = 0; index<event.getText().size(); index++){
						event.getText().set(index, convertText(event.getText().get(index).toString()));
					}
				}

				return result;
			}
		};
	}

	/**
	 * Inflates a fresh view for every adapter position (null convertView), measures it without
	 * constraints and sums the heights. Returns true only when the sum is strictly below the
	 * list's current height. Before layout the height is 0, so the result is false, as it is for
	 * an empty adapter.
	 */
	public static boolean canAccommodateAll(ListView listView, ListAdapter adapter) {
		int totalHeight = 0;
		View listItem;
		for (int i = 0; i < adapter.getCount(); i++) {
			listItem = adapter.getView(i, null, listView);
			listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += listItem.getMeasuredHeight();
		}
		return totalHeight < listView.getHeight();
	}

	/**
	 * Returns defValue only when value is null; any non-null value, including an empty string, is
	 * returned as is.
	 */
	public static <T> T opt(T value, T defValue) {
		return value == null ? defValue : value;
	}
}
