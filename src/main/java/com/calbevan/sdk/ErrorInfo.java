/*
 * Holds an exception, its message and arrays of headers and cookies in public fields, all null
 * after construction.
 */
package com.calbevan.sdk;

public final class ErrorInfo {

	public Exception error = null;
	public String errorMessage = null;
	public String[] headers = null;
	public String[] cookies = null;
	private NanoGATracker tracker;

	public ErrorInfo(NanoGATracker tracker) {
		this.error = null;
		this.errorMessage = null;
		this.headers = null;
		this.cookies = null;
	}
}
