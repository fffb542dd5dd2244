/*
 * A thread that, once started, passes its URI to NanoGATracker.sendHit, so the hit is sent off the
 * caller's thread.
 */
package com.calbevan.sdk;

import java.net.URI;

final class UrlRequestThread extends Thread {

	private NanoGATracker tracker;
	private final URI uri;

	UrlRequestThread(NanoGATracker tracker,  final URI uri) {
		this.tracker = tracker;
		this.uri = uri;
	}



	@Override
	public final void run() {
		NanoGATracker.sendHit(this.uri);
	}
}
