/*
 * Holds a promotion's title, message, action label and close label, all null until set.
 */
package com.calbevan.sdk;

public final class PromoText {
	public String title = null;
	public String message = null;
	public String actionLabel = null;
	public String closeLabel = null;
}
