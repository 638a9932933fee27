package com.branevia.mobile.api;

import org.json.JSONObject;

/**
 * A ResponseModel for API calls carrying a JSON object
 */
public class APIResponse extends Response<JSONObject> {}
