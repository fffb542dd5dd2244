/*
 * Carries the parts of a response in public fields: status, body, content type, label, and URL and
 * parameter arrays. All are null after construction.
 */
package com.calbevan.sdk;

public final class ResponseData {

	public String status = null;
	public String body = null;
	public String contentType = null;
	public String label = null;
	public String[] urls = null;
	public String[] params = null;
	private NanoGATracker tracker;

	public ResponseData(NanoGATracker tracker) {
		this.status = null;
		this.body = null;
		this.contentType = null;
		this.label = null;
		this.urls = null;
		this.params = null;
	}
}
