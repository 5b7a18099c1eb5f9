package com.zaltavik.analysis.sdk.api;

/**
 * The app's hooks into the SDK's start.
 */
public interface SdkCallback {
	/** Called on the SDK's worker thread once the stored state is restored. */
	void doBackgroundOnInting(String promotionData, String userId);

	boolean isApkPromotion();

	/** Called 1 s after a user id is set, when isApkPromotion or stored promotion data says so. */
	void doSomethingAfterInit();
}
