/*
 * Models one row of an eligibility list, which is either a header carrying only a name or an entry
 * parsed from a JSON object. The entry constructor copies the partner, verification, validity and
 * discount fields, and pulls type_name and rate out of discount details when those are a JSON
 * object. Most fields also have getters and setters. loadImage downloads the verification type
 * logo on a background task, stores the bitmap, and tells the list adapter to refresh so the row
 * shows it.
 */
package com.branevia.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.branevia.mobile.adapters.PEligibilityListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PEligibility {

    private String partner_logo_url;
    private String verification_type_logo_url;
    private String partner_name;
    private String verification_description;
    private String valid_from;
    private String valid_to;

    private String default_value;
    private String identifier;
    private String verification_id;

    /**
     * Set only by the header constructor, and a header row leaves every field except headerName
     * null.
     */
    private boolean isHeader;
    private String headerName;
    private String verification_type_name;
    /**
     * Filled asynchronously by loadImage, while partner_logo is set only through its setter.
     */
    private Bitmap verification_type_logo;
    private Bitmap partner_logo;
    private String signup_instruction;

    private String type_name;
    /**
     * Raw value of "discount_details", which may be any JSON type, and only a JSONObject also
     * fills discount_details_JSON, type_name and rate.
     */
    private Object discount_details;
    private String rate;

    private JSONObject discount_details_JSON;
    /**
     * Kept so the background task can refresh the list once the logo arrives.
     */
    private PEligibilityListAdapter eligibility_adapter;

    public PEligibility(String headerName) {
        this.headerName = headerName;
        this.isHeader = true;
    }

    /**
     * isNull is true both for a missing key and for a JSON null, so either case leaves the field
     * null instead of letting getString throw. Android's getString coerces other types to text, so
     * "rate": 10 becomes "10".
     */
    public PEligibility(JSONObject eligibilityEntry) throws JSONException {
        this.partner_logo_url = eligibilityEntry.isNull("partner_logo") ? null : eligibilityEntry.getString("partner_logo");
        this.partner_name = eligibilityEntry.isNull("partner_name") ? null : eligibilityEntry.getString("partner_name");
        this.verification_type_logo_url = eligibilityEntry.isNull("vt_logo") ? null : eligibilityEntry.getString("vt_logo");
        this.verification_description = eligibilityEntry.isNull("verification_description") ? null : eligibilityEntry.getString("verification_description");
        this.valid_from = eligibilityEntry.isNull("valid_from") ? null : eligibilityEntry.getString("valid_from");
        this.valid_to = eligibilityEntry.isNull("valid_to") ? null : eligibilityEntry.getString("valid_to");
        this.default_value = eligibilityEntry.isNull("default") ? null : eligibilityEntry.getString("default");
        this.identifier = eligibilityEntry.isNull("identifier") ? null : eligibilityEntry.getString("identifier");
        this.verification_id = eligibilityEntry.isNull("verification_id") ? null : eligibilityEntry.getString("verification_id");
        // get keeps the value's JSON type, so the object check below can tell an object from a
        // string, number or array.
        this.discount_details = eligibilityEntry.isNull("discount_details") ? null : eligibilityEntry.get("discount_details");
        // A discount value that is not an object leaves type_name and rate null.
        if(this.discount_details instanceof JSONObject){
            this.discount_details_JSON = (JSONObject) this.discount_details;
            this.type_name = this.discount_details_JSON.isNull("type_name") ? null : discount_details_JSON.getString("type_name");
            this.rate = this.discount_details_JSON.isNull("rate") ? null : discount_details_JSON.getString("rate");
        }
        this.signup_instruction = (!eligibilityEntry.isNull("signup_instruction") ? eligibilityEntry.getString("signup_instruction") : null);
    }

    public Bitmap getPartner_logo() {
        return partner_logo;
    }

    public void setPartner_logo(Bitmap partner_logo) {
        this.partner_logo = partner_logo;
    }

    public String getPartner_logo_url() {
        return partner_logo_url;
    }

    public void setPartner_logo_url(String partner_logo_url) {
        this.partner_logo_url = partner_logo_url;
    }

    public Bitmap getVerificationType_logo() {
        return verification_type_logo;
    }

    public void setVerificationType_logo(Bitmap verification_type_logo) {
        this.verification_type_logo = verification_type_logo;
    }

    public String getVerificationType_logo_url() {
        return verification_type_logo_url;
    }

    public void setVerificationType_logo_url(String verification_type_logo_url) {
        this.verification_type_logo_url = verification_type_logo_url;
    }


    public String getPartner_name() {
        return partner_name;
    }

    public void setPartner_name(String partner_name) {
        this.partner_name = partner_name;
    }

    public String getValid_from() {
        return valid_from;
    }

    public void setValid_from(String valid_from) {
        this.valid_from = valid_from;
    }

    public String getValid_to() {
        return valid_to;
    }

    public void setValid_to(String valid_to) {
        this.valid_to = valid_to;
    }

    public String getVerification_type_name() {
        return verification_type_name;
    }

    public void setVerification_type_name(String verification_type_name) {
        this.verification_type_name = verification_type_name;
    }

    public String getSignup_instruction() {
        return signup_instruction;
    }

    public void setSignup_instruction(String signup_instruction) {
        this.signup_instruction = signup_instruction;
    }

    public String getVerificationDescription() {
        return verification_description;
    }

    public void setVerificationDescription(String verification_description) {
        this.verification_description = verification_description;
    }

    public String getDefaultValue() {
        return default_value;
    }

    public void setDefaultValue(String default_value) {
        this.default_value = default_value;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getVerification_id() {
        return verification_id;
    }

    public void setVerification_id(String verification_id) {
        this.verification_id = verification_id;
    }

    public String getHeaderName() {
        return this.headerName;
    }

    public boolean isHeader() {
        return this.isHeader;
    }

    public void setType_name(String type_name){
        this.type_name = type_name;
    }


    public Object getDiscount_details() {
        return discount_details;
    }

    public void setDiscount_details(Object discount_details) {
        this.discount_details = discount_details;
    }

    public JSONObject getDiscount_details_JSON() {
        return discount_details_JSON;
    }

    public void setDiscount_details_JSON(JSONObject discount_details_JSON) {
        this.discount_details_JSON = discount_details_JSON;
    }

    public String getType_name() {
        return type_name;
    }

    public void setRate(String rate){
        this.rate = rate;
    }

    public String getRate(){
        return this.rate;
    }

    /**
     * Starts a download only for a non-null, non-empty verification type logo URL, and every call
     * starts a new task. The partner logo is never fetched here.
     */
    public void loadImage(PEligibilityListAdapter eligibility_adapter) {
        this.eligibility_adapter = eligibility_adapter;
        if (this.verification_type_logo_url != null && !this.verification_type_logo_url.equals("")) {
            new ImageLoadTask().execute(this.verification_type_logo_url);
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, so the bitmap is
     * stored and the adapter is notified on the main thread.
     */
    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... strings) {
            try {
                return getBitmapFromURL(strings[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap means the request or decoding failed, and the previous logo is kept.
            if (bitmap != null) {
                PLog.i("ImageLoadTask", "Successfully loaded image");
                verification_type_logo = bitmap;
                if(eligibility_adapter != null) {
                    // Notifying the adapter makes the list rebind its rows so the new logo is
                    // drawn.
                    eligibility_adapter.notifyDataSetChanged();
                }
            } else {
                PLog.e("ImageLoadTask", "Failed to load image");
            }
        }

        /**
         * A malformed URL and network errors are IOExceptions and yield null. decodeStream also
         * returns null when the bytes are not an image. The finally block closes the stream and
         * then disconnects, and it runs after a successful decode too.
         */
        protected Bitmap getBitmapFromURL(String src) {
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                URL url = new URL(src);
                connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
