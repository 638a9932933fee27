/*
 * Builds and runs one HTTP call through OkHttp and keeps the raw body and status code for the
 * caller. Callers set the URL and session key in the constructor, add parameters, headers and
 * options, then call execute, which adds location and default app parameters and sends them as a
 * query string for GET or as a form body for POST, PUT and DELETE. The result is read afterwards
 * through getResponse and getResponseCode. The call blocks the calling thread until it ends.
 */
package com.branevia.mobile.api;

import com.google.gson.Gson;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.crypto.EncryptionUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.CountryHelper;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A RequestModel for API calls
 */
public class APIRequest {

	private String url;
	private OkHttpClient client = API.getClient();
	private RequestMethod requestMethod = RequestMethod.POST;
	/**
	 * Form field name that carries the whole encrypted parameter set when encryptParams is on.
	 */
	private String encryptedName = "chloe";
	private boolean logRequest = true, encryptParams = false, setVerificationKey = true;
	private HashMap<String, String> requestParams = new HashMap<>();
	private HashMap<String, String> requestHeaders = new HashMap<>();
	private boolean overRideOperatorID = false;
	private int responseCode;
	private String sessionKey;

	/**
	 * Response of the request
	 */
	private String response;

	/**
	 * Trims and strips Unicode control and invisible characters (\p{C}), stores the cleaned text
	 * back, and logs it on every call while logging is on; null means no network, a failed first
	 * call or no call yet.
	 */
	public String getResponse() {
		if (response == null) return null;
		this.response= response.trim();
		this.response = this.response.replaceAll("\\p{C}", "");
		if (logRequest){
			PLog.e("Response: " + response);
		}
		return response;
	}

	public int getResponseCode(){
		return responseCode;
	}

	public APIRequest(String url, String sessionKey) {
		this.url = url;
		this.sessionKey = sessionKey;
	}

	private void addDefaultParams(){
		// The override replaces the stored operator id with the fixed value 210.
		requestParams.put("whitelabel_operator_id", String.valueOf(overRideOperatorID ? 210 : ApplicationSettings.getOperatorId(TransitApplication.getCustomAppContext())));
		// String concatenation turns a null session key into the text "null".
		requestParams.put("ppsessiondata", "" + sessionKey);
		requestParams.put("country_iso_code", ApplicationSettings.getCountryIsoCode(TransitApplication.getCustomAppContext()));
		String locale = CountryHelper.getLocale(TransitApplication.getCustomAppContext()).toString();
		requestParams.put("locale", locale);
		requestParams.put("sess_uuid", ApplicationSettings.getSessionId(TransitApplication.getCustomAppContext()));
		requestParams.put("app_uuid", ViewUtils.getInstallationId());

		String verificationKey = ApplicationSettings.getVerificationKey(TransitApplication.getCustomAppContext());

		if (verificationKey != null && setVerificationKey) {
			requestParams.put("ppverifiedparker", verificationKey);
		}
	}

	public void addGPSInfo(){
		String latitude = ApplicationSettings.getUserLatitude(TransitApplication.getCustomAppContext());
		String longitude = ApplicationSettings.getUserLongitude(TransitApplication.getCustomAppContext());
		String accuracy = ApplicationSettings.getLocationAccuracy(TransitApplication.getCustomAppContext());

		if (latitude == null || longitude == null || latitude.length()<=0 || longitude.length()<=0) {
			requestParams.put("location", "undefined");
		}
		else {
			requestParams.put("lat", latitude);
			requestParams.put("lng", longitude);
			if (accuracy!=null && accuracy.length()>0) requestParams.put("acc", accuracy);
		}

	}


	public void setOverRideOperatorID(boolean overRideOperatorID) {
		this.overRideOperatorID = overRideOperatorID;
	}

	/**
	 * Null values are skipped, so they never replace a value already stored under the key.
	 */
	public APIRequest addParam(String key, String value) {
		if (value != null)
			this.requestParams.put(key, value);
		return this;
	}

	/**
	 * A null map throws NullPointerException; null values inside it are skipped.
	 */
	public void addParams(HashMap<String, String> params) {
		if(this.requestParams != null){
			for (Map.Entry<String, String> entry : params.entrySet()){
				if(entry.getValue() != null)
					this.requestParams.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Without a network connection response is set to null and no call is made; responseCode keeps
	 * its earlier value, 0 before any call.
	 */
	public APIRequest execute(){
		if(API.isNetworkConnected()) this.makeRequest();
		else this.response = null;
		return this;
	}

	private void makeRequest(){
		// Default parameters go in after the caller's and replace any caller value under the same
		// key, such as locale.
		this.addGPSInfo();
		this.addDefaultParams();
		switch (requestMethod){
			case GET: this.get(getRequestURL()); break;
			case POST: case PUT: case DELETE: this.post(getRequestBody()); break;
		}
	}

	private String getRequestURL(){
		HttpUrl.Builder httpBuilder = HttpUrl.parse(this.url).newBuilder();

		for (Map.Entry<String, String> entry : requestParams.entrySet()){
			if(entry.getValue() != null)
				httpBuilder.addQueryParameter(entry.getKey(), entry.getValue());
		}

		return httpBuilder.build().toString();
	}

	private FormBody getRequestBody(){
		FormBody.Builder formBody = new FormBody.Builder();

		// With encryption on, all parameters are serialized to JSON by Gson and encrypted into one
		// field; otherwise each pair is its own form field.
		if(encryptParams){
			String encryptedParams = EncryptionUtil.encryptParams(new Gson().toJson(requestParams));
			formBody.add(encryptedName, encryptedParams);
		}

		else
			for (Map.Entry<String, String> entry : requestParams.entrySet()){
				if(entry.getValue() != null)
					formBody.add(entry.getKey(), entry.getValue());
			}
		return formBody.build();
	}

	/**
	 * Executes a POST call, or a PUT or DELETE call with a body when that is the request method
	 * @param body request parameters
	 */
	public void post(RequestBody body){

		// Uses the bare URL, since parameters travel in the body; the method name comes from the
		// enum, e.g. DELETE.
		Request.Builder request = new Request.Builder().url(url).method(requestMethod.name(), body);

		if(!requestHeaders.isEmpty())
			request.headers(Headers.of(requestHeaders));

		Request httpRequest = request.build();

		if(logRequest){
			PLog.i("Request: " + url);
		}

		// An IOException is only printed, leaving response and responseCode as they were, so a
		// failed first call reads as null and 0.
		try {
			okhttp3.Response response = client.newCall(httpRequest).execute();
			responseCode = response.code();
			this.response = response.body().string();
		} catch (IOException e) {e.printStackTrace();}
	}

	/**
	 * Executes a GET call
	 * @param url request url
	 */
	public void get(String url){
		Request.Builder request = new Request.Builder().url(url);
		if(!requestHeaders.isEmpty())
			request.headers(Headers.of(requestHeaders));
		try {
			okhttp3.Response response = client.newCall(request.build()).execute();
			responseCode = response.code();
			this.response = response.body().string();
		} catch (IOException e) {e.printStackTrace();}
	}

	public APIRequest addHeader(String name, String value){
		requestHeaders.put(name, value);
		return this;
	}

	/**
	 * Sets the Authorization header to Bearer followed by the token, replacing any earlier value.
	 */
	public APIRequest withAuth(String token){
		requestHeaders.put("Authorization", String.format("Bearer %1$s", token));
		return this;
	}

	public APIRequest setRequestMethod(RequestMethod requestMethod){
		this.requestMethod = requestMethod;
		return this;
	}

	public void setEncryptParams(boolean encryptParams) {
		this.encryptParams = encryptParams;
	}

	public void setEncryptedName(String encryptedName) {
		this.encryptedName = encryptedName;
	}

	public void setLogRequest(boolean logRequest){
		this.logRequest = logRequest;
	}

	public void setVerificationKey(boolean setVerificationKey) {
		this.setVerificationKey = setVerificationKey;
	}

	public enum RequestMethod {
		GET, POST, PUT, DELETE
	}
}
