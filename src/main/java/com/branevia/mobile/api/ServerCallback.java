/*
 * Base class for server callbacks, adding nothing to BasicCallback.
 */
package com.branevia.mobile.api;

public abstract class ServerCallback<T> implements BasicCallback<T> {
}
