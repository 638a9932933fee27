/*
 * Generic callback interface receiving a typed result on failure or success.
 */
package com.branevia.mobile.api;

public interface BasicCallback<T> {

	void onFailure(T response);

	void onSuccess(T response);

}
