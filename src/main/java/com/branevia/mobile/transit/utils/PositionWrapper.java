/*
 * Binds one map Marker and one EditText to a position and resolves it both ways through GeoHelper.
 * fetchCoordinates (place id) and forceGeocode (typed address) turn text into coordinates.
 * fetchAddress posts reverseGeocoder to the handler to turn the position into an address. Each
 * lookup runs a started step that disables the field and shows a hint, then a success or failure
 * step that re-enables it, updates text and position, and reports to CallBack. While the code
 * writes the field itself, the resolveAddress flag is switched off so the text watcher and editor
 * listener don't report those writes as user typing.
 */
package com.branevia.mobile.transit.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.Response;
import com.branevia.mobile.api.ServerCallback;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.map.utils.GeoHelper;
import com.branevia.mobile.models.GooglePlacesDetailResponse;
import com.branevia.mobile.utils.PLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class PositionWrapper {

    public static final String TAG = "PositionWrapper";

    private Marker marker;
    private LatLng position;
    private Activity activity;
    /**
     * Created in the constructor and tied to that thread's Looper; reverseGeocoder is posted to
     * it.
     */
    private Handler handler;
    private EditText editText;
    private CallBack callBack;
    private ImageView clear;

    /**
     * Gates every CallBack report from the text watcher and editor listener. Code that sets the
     * text itself turns it off first and back on afterwards.
     */
    private boolean resolveAddress;
    /**
     * Set by cancelGeocoding and cleared only by fetchAddress. The reverse-geocoding callbacks
     * check it to drop an answer and reset the fields instead.
     */
    private boolean requestedStop;

    /**
     * onStartedGeocoding comes from both forward and reverse lookups. In onCompletedGeocoding, the
     * first flag is false only when the request itself failed, and the second is true only when a
     * coordinate or address was found.
     */
    public interface CallBack {
        void onStartedGeocoding();
        void onCompletedGeocoding(boolean apiHitSuccess, boolean resultFound);
        void onFormFieldEmpty();
        void onFormFieldEntry(CharSequence str);
        void onFormFieldDone(String str);
        void resetFormFields();
    }

    private TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (!resolveAddress)
                return;

            if (callBack != null) {
                // For empty text, both this method and afterTextChanged fire onFormFieldEmpty, so
                // one edit can report it twice. Whitespace-only text such as "  " gives
                // onFormFieldEntry here and then onFormFieldEmpty below.
                if (charSequence == null || charSequence.length() == 0)
                    callBack.onFormFieldEmpty();
                else
                    callBack.onFormFieldEntry(charSequence);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (resolveAddress && "".equals(editable.toString().trim())) {
                if (callBack != null) {
                    callBack.onFormFieldEmpty();
                }
            }

            // Follows the raw length and ignores resolveAddress, so the clear icon also tracks
            // text the code sets; "  " keeps it visible.
            clear.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
        }
    };

    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (resolveAddress && callBack != null && (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_SEARCH))
                callBack.onFormFieldDone(editText.getText().toString());

            // Returning false leaves the action unconsumed, so the IME's default handling still
            // runs.
            return false;
        }
    };

    public PositionWrapper(Activity activity, Marker marker, EditText editText, ImageView clear, CallBack callBack) {
        this.activity = activity;
        this.marker = marker;
        this.position = null;
        // A no-argument Handler binds to the Looper of the constructing thread, so the wrapper
        // must be built on a thread that has one.
        this.handler = new Handler();
        this.editText = editText;
        this.clear = clear;
        this.callBack = callBack;
        this.editText.addTextChangedListener(editTextWatcher);
        this.editText.setOnEditorActionListener(actionListener);
        this.resolveAddress = true;
        this.requestedStop = false;
    }

    /**
     * Resolves a place id to coordinates. Success needs a body status of 200 and a geometry.
     * Latitude and longitude arrive as strings, and a non-numeric one throws
     * NumberFormatException, which the catch turns into onGeocodeFailure(true).
     */
    public void fetchCoordinates(final String pid) {
        onGeocodeStarted();
        GeoHelper.getPlacesDetail(activity, pid, new ServerCallback<APIResponse>() {
            @Override
            public void onSuccess(APIResponse response) {
                try {
                    Gson gson = new Gson();
                    GooglePlacesDetailResponse parsed = gson.fromJson(response.response.toString(), GooglePlacesDetailResponse.class);

                    if (parsed.getStatus() == 200) {
                        GooglePlacesDetailResponse.GooglePlacesDetail detail = parsed.getData();

                        if (detail.getGeometry() != null) {
                            String lats = detail.getGeometry().getLocation().getLat();
                            String lngs = detail.getGeometry().getLocation().getLng();
                            LatLng parsedLoc = new LatLng(Double.parseDouble(lats), Double.parseDouble(lngs));
                            onGeocodeSuccess(parsedLoc, detail.getFormattedAddress());
                        } else {
                            onGeocodeFailure(true);
                        }
                    } else {
                        onGeocodeFailure(true);
                    }
                } catch (Exception e) {
                    PLog.e(TAG, "Error while resolving place id :: " + pid + " | " + e.getMessage());
                    onGeocodeFailure(true);
                }
            }

            @Override
            public void onFailure(APIResponse error) {
                PLog.e(TAG, "Error while resolving place id :: " + pid);
                // false here means the request did not get through; true elsewhere means the
                // server answered without a usable result.
                onGeocodeFailure(false);
            }
        });
    }

    /**
     * Resolves free text to coordinates. Success is judged by the RequestStatus enum rather than a
     * body status, and only the first entry of "data" is used; an empty or absent array counts as
     * not found.
     */
    public void forceGeocode(final String address) {
        onGeocodeStarted();
        GeoHelper.getLocationFromAddresses(activity, address, new ServerCallback<APIResponse>() {
            @Override
            public void onSuccess(APIResponse response) {
                try {
                    if (response.status == Response.RequestStatus.SUCCESS) {
                        JSONArray data = response.response.optJSONArray("data");
                        if (data != null && data.length() > 0) {
                            Gson gson = new Gson();
                            GooglePlacesDetailResponse.GooglePlacesDetail detail = gson.fromJson(
                                    data.getJSONObject(0).toString(),
                                    GooglePlacesDetailResponse.GooglePlacesDetail.class
                            );

                            if (detail.getGeometry() != null) {
                                String lats = detail.getGeometry().getLocation().getLat();
                                String lngs = detail.getGeometry().getLocation().getLng();
                                LatLng parsedLoc = new LatLng(Double.parseDouble(lats), Double.parseDouble(lngs));
                                onGeocodeSuccess(parsedLoc, detail.getFormattedAddress());
                            } else {
                                onGeocodeFailure(true);
                            }
                        } else {
                            onGeocodeFailure(true);
                        }
                    } else {
                        onGeocodeFailure(true);
                    }
                } catch (Exception e) {
                    PLog.e(TAG, "Error while resolving address :: " + address + " | " + e.getMessage());
                    onGeocodeFailure(true);
                }
            }

            @Override
            public void onFailure(APIResponse error) {
                PLog.e(TAG, "Error while resolving address :: " + address);
                onGeocodeFailure(false);
            }
        });
    }

    private void onGeocodeStarted() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The gate is turned off before the text is cleared, so clearing does not reach
                // CallBack as onFormFieldEmpty.
                setResolveAddress(false);

                editText.setText("");
                editText.setHint(StringUtil.getString(R.string.info_first_hint_fetching_location));
                editText.setEnabled(false);

                if (callBack != null) {
                    callBack.onStartedGeocoding();
                }
            }
        });
    }

    private void onGeocodeSuccess(final LatLng position, final String formattedAddress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The address is written while resolveAddress is still false, so it is not
                // reported as typing; the gate is restored only afterwards.
                editText.setText(formattedAddress);
                editText.setEnabled(true);
                setPosition(position);

                setResolveAddress(true);

                if (callBack != null)
                    callBack.onCompletedGeocoding(true, true);
            }
        });
    }

    private void onGeocodeFailure(final boolean apiHitSuccess) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editText.setText("");
                editText.setEnabled(true);
                // A failed lookup clears the position, which hides the marker.
                setPosition(null);

                setResolveAddress(true);

                if (callBack != null)
                    callBack.onCompletedGeocoding(apiHitSuccess, false);
            }
        });
    }

    private Runnable reverseGeocoder = new Runnable() {
        @Override
        public void run() {
            // position is read when the runnable runs, not when it was posted. If it is null,
            // nothing happens and no callback fires.
            if (position != null) {
                onReverseGeocodeStarted();

                try {
                    GeoHelper.getAddressesFromLocations(
                            activity,
                            Double.toString(position.latitude), Double.toString(position.longitude),
                            new ServerCallback<APIResponse>() {
                                @Override
                                public void onSuccess(APIResponse response) {
                                    // The position may have been cleared while the request was in
                                    // flight; in that case the answer is dropped and the fields
                                    // are reset.
                                    if (PositionWrapper.this.position == null) {
                                        resetFields();
                                        return;
                                    }

                                    // After cancelGeocoding the result is dropped and the fields
                                    // are reset, as for a cleared position.
                                    if (requestedStop) {
                                        resetFields();
                                        return;
                                    }

                                    JSONObject resp = response.response;
                                    try {
                                        if (resp.optInt("status") == 200) {
                                            JSONArray array = resp.optJSONArray("data");

                                            if (array != null && array.length() > 0) {
                                                // Only the first entry's formatted_address is used;
                                                // an empty string counts as not found.
                                                String address = array.optJSONObject(0).optString("formatted_address");

                                                if (address != null && !(address.equals(""))) {
                                                    onReverseGeocodeSuccess(address);
                                                } else {
                                                    onReverseGeocodeFailure(true);
                                                }
                                            } else {
                                                onReverseGeocodeFailure(true);
                                            }
                                        } else {
                                            onReverseGeocodeFailure(true);
                                        }
                                    } catch (Exception e) {
                                        PLog.e(TAG, "Error while processing response for position :: " + position);
                                    }
                                }

                                @Override
                                public void onFailure(APIResponse error) {
                                    if (requestedStop) {
                                        resetFields();
                                        return;
                                    }

                                    PLog.e(TAG, "Geocode failed for position :: " + position);
                                    onReverseGeocodeFailure(false);
                                }
                            });
                } catch (Exception e) {
                    // Only exceptions thrown while starting the request land here; answers arrive
                    // through the callback.
                    PLog.e(TAG, "Error thrown by GeoHelper :: " + e.getMessage());
                }
            }
        }
    };

    /**
     * Removing any queued run first makes repeated calls collapse into one request. requestedStop
     * is cleared so that an earlier cancel does not drop this answer.
     */
    public void fetchAddress() {
        handler.removeCallbacks(reverseGeocoder);
        requestedStop = false;
        handler.post(reverseGeocoder);
    }

    /**
     * Only stops a queued run and makes results of an in-flight request be ignored, with the
     * fields reset when it answers; the network request itself keeps going.
     */
    public void cancelGeocoding() {
        requestedStop = true;
        handler.removeCallbacks(reverseGeocoder);
    }

    private void onReverseGeocodeStarted() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same order as onGeocodeStarted: the gate goes off before the text is cleared.
                resolveAddress = false;
                editText.setEnabled(false);
                editText.setHint(StringUtil.getString(R.string.info_first_hint_fetching_address));
                editText.setText("");

                if (callBack != null) {
                    callBack.onStartedGeocoding();
                }
            }
        });
    }

    private void onReverseGeocodeSuccess(final String address) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editText.setText(address);
                editText.setEnabled(true);
                // The marker moves to the position current when the answer arrives. This can
                // differ from the one queried if setPosition ran in between.
                marker.setPosition(position);

                resolveAddress = true;

                if (callBack != null)
                    callBack.onCompletedGeocoding(true, true);
            }
        });
    }

    /**
     * Reports resetFormFields rather than onCompletedGeocoding. It is used when an answer is
     * dropped after a cleared position or a cancel, and it leaves the position and marker
     * untouched.
     */
    private void resetFields() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editText.setText("");
                editText.setEnabled(true);

                resolveAddress = true;

                if (callBack != null) callBack.resetFormFields();
            }
        });
    }

    /**
     * Unlike onGeocodeFailure, this keeps the position and marker and only clears the text.
     */
    private void onReverseGeocodeFailure(final boolean apiHitSuccess) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editText.setText("");
                editText.setEnabled(true);

                resolveAddress = true;

                if (callBack != null) callBack.onCompletedGeocoding(apiHitSuccess, false);
            }
        });
    }

    /**
     * Exchanges text and position between two wrappers; setPosition moves each marker too. For
     * example, if this holds "A" at p1 and the other holds "B" at p2, this ends with "B" at p2 and
     * the other with "A" at p1. Each side's gate is off while its text is set, so neither CallBack
     * sees the change as typing.
     */
    public void swap(PositionWrapper otherWrapper) {
        // The other wrapper's values are captured first, because the next lines overwrite them.
        String otherText = otherWrapper.getEditText().getText().toString();
        LatLng otherPosition = otherWrapper.getPosition();

        otherWrapper.setResolveAddress(false);
        otherWrapper.getEditText().setText(editText.getText());
        otherWrapper.setPosition(position);
        otherWrapper.setResolveAddress(true);

        setResolveAddress(false);
        getEditText().setText(otherText);
        setPosition(otherPosition);
        setResolveAddress(true);
    }

    /**
     * The prefix keeps several wrappers' keys apart in one Bundle; prefix "from_" writes
     * from_latitude, from_longitude and from_text. A null position is stored as -1 for both
     * coordinates.
     */
    public void dumpToBundle(String prefix, Bundle outState) {
        outState.putDouble(prefix + "latitude", position == null ? -1 : position.latitude);
        outState.putDouble(prefix + "longitude", position == null ? -1 : position.longitude);
        outState.putString(prefix + "text", editText.getText().toString());
    }

    public void restoreFromBundle(String prefix, Bundle savedInstanceState) {
        setResolveAddress(false);

        Double lats = savedInstanceState.getDouble(prefix + "latitude", -1);
        Double lngs = savedInstanceState.getDouble(prefix + "longitude", -1);

        // A position is restored only when neither value is -1, which covers both a stored null
        // position and missing keys. Otherwise the current position is kept rather than cleared.
        LatLng p = lats != -1 && lngs != -1 ? new LatLng(lats, lngs) : null;

        if (p != null) {
            setPosition(p);
        }

        String text = savedInstanceState.getString(prefix + "text", null);

        // Missing text leaves the current field text in place.
        if (text != null)
            editText.setText(text);

        setResolveAddress(true);
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Keeps the marker in step with the position; marker must be non-null. null hides the marker
     * without moving it.
     */
    public void setPosition(LatLng position) {
        this.position = position;

        if (position != null) {
            marker.setPosition(position);
            marker.setVisible(true);
        } else {
            marker.setVisible(false);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    /**
     * Only flips the gate; no callback fires and the field is not touched.
     */
    public void setResolveAddress(boolean resolveAddress) {
        this.resolveAddress = resolveAddress;
    }

}
