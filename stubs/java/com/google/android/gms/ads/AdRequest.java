// Stand-in for Google Mobile Ads' AdRequest (ad service, not available here): an empty request.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class AdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}

	/** Ads never load here: the listener set by then hears of the failure on the main thread. */
	static void failLater(final Supplier<AdListener> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener.get() != null) {
					listener.get().onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			}
		});
	}
}
