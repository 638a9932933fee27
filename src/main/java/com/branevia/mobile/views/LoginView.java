/*
 * Abstract RelativeLayout base for login screens that holds a typed receiver. Subclasses build
 * their content in init(), which these constructors do not call, so each subclass constructor
 * must.
 */
package com.branevia.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.branevia.mobile.interfaces.LoginReceiver;

public abstract class LoginView<T extends LoginReceiver> extends RelativeLayout {

	/**
	 * Package-private so subclasses read it directly; null until setReceiver is called.
	 */
	T receiver;
	
	public LoginView(Context context) {
		super(context);
	}
	
	public LoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LoginView(Context context, AttributeSet attrs,	int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public LoginView(Context context, AttributeSet attrs,	int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public abstract void init();
	
	public T getReceiver() {
		return receiver;
	}

	public void setReceiver(T receiver) {
		this.receiver = receiver;
	}
	
}
