/*
 * Speaks announcement events aloud through TextToSpeech and receives events only from this app's
 * own package. onServiceConnected narrows the service info and creates the engine, whose
 * asynchronous init sets the default locale. onAccessibilityEvent speaks each announcement's text
 * and flushes anything still queued, onInterrupt stops speech, and onDestroy shuts the engine
 * down.
 */
package com.branevia.mobile.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;

import com.branevia.mobile.utils.PLog;

import java.util.Locale;

@TargetApi(15)
@SuppressWarnings("deprecation")
public class PAccessibilityService extends AccessibilityService {

    public static final int TYPE_ANNOUNCEMENT;
    public static final String TAG = "PAccessibilityService";

    static {
        // The announcement event type, 1 << 14 (16384) on every SDK level.
        TYPE_ANNOUNCEMENT = AccessibilityEvent.TYPE_ANNOUNCEMENT;
    }

    private TextToSpeech tts;

    private void speak(final String ttsTxt) {
        if (ttsTxt != null && !ttsTxt.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The API 21 overload adds an utterance id, here the tag, for progress callbacks;
                // older devices use the three-argument form.
                tts.speak(ttsTxt, TextToSpeech.QUEUE_FLUSH, null, TAG);
            } else {
                tts.speak(ttsTxt, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = getServiceInfo();
        // Limiting packageNames to this app keeps other apps' events from being delivered here.
        info.packageNames = new String[]{getPackageName()};
        setServiceInfo(info);
        tts = new TextToSpeech(getApplication(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.getDefault());
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        PLog.e(TAG, "Language not supported :: " + Locale.getDefault().getLanguage());
                    }
                } else {
                    PLog.e(TAG, "Could not initialize text to speech");
                }
            }
        });
    }

    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {
        if (event.getEventType() == TYPE_ANNOUNCEMENT) {
            if (event.getText() != null && event.getText().size() > 0) {
                // getText returns a list, so toString gives the list's bracketed form, e.g.
                // "[Hello]", and that whole string is spoken.
                speak(event.getText().toString());
            }
        }
    }

    @Override
    public void onInterrupt() {
        if (tts != null) {
            tts.stop();
        }
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    public interface PAccessibilityCallback {

        void onAccessibilityEvent(final AccessibilityEvent event);
    }
}
