// Stand-in for the Google Mobile Ads request: holds the test devices and keywords it is built with.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public final class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private final Set<String> testDevices = new HashSet<String>();
	private final Set<String> keywords = new HashSet<String>();

	private AdRequest() {
	}

	public static final class Builder {
		private final AdRequest request = new AdRequest();

		public Builder addTestDevice(String deviceId) {
			request.testDevices.add(deviceId);
			return this;
		}

		public Builder addKeyword(String keyword) {
			request.keywords.add(keyword);
			return this;
		}

		public AdRequest build() {
			return request;
		}
	}
}
