/*
 * Stand-in for the Facebook Android SDK 3.x RequestBatch: its requests are answered in order on
 * the main looper, then its callbacks run.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequestBatch {
	public interface Callback {
		void onBatchCompleted(RequestBatch batch);
	}

	private final List<Request> requests = new ArrayList<Request>();
	private final List<Callback> callbacks = new ArrayList<Callback>();

	public RequestBatch(Request... requests) {
		this.requests.addAll(Arrays.asList(requests));
	}

	public final boolean add(Request request) {
		return requests.add(request);
	}

	public void addCallback(Callback callback) {
		callbacks.add(callback);
	}

	public final void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Request request : requests) {
					request.complete();
				}
				for (Callback callback : callbacks) {
					callback.onBatchCompleted(RequestBatch.this);
				}
			}
		});
	}
}
