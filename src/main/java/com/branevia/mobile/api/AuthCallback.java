/*
 * Callback pair receiving an APIResponse subtype on failure or success.
 */
package com.branevia.mobile.api;

public abstract class AuthCallback<T extends APIResponse> {

	public abstract void onFailure(T response);

	public abstract void onSuccess(T response);

}
