/*
 * Lists three input kinds: NONE, PHONE and EMAIL.
 */
package com.branevia.mobile.views;

public enum InputType {
	
	NONE,
	PHONE,
	EMAIL;
	
}
