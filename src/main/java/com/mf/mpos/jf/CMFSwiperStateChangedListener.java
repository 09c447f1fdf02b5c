/*
 * Callbacks that report a swiper session as it goes, from the reader being plugged in, through the
 * wait for a card, to decoded data or a cancel, timeout or error. onDecodeCompleted hands over
 * every card field in one call, with isICCard telling chip from swipe.
 */
package com.mf.mpos.jf;

/**
 * The JF app's callbacks, called by CMFSwiperController.
 */
public interface CMFSwiperStateChangedListener {
	void onDevicePlugged();

	void onDeviceUnplugged();

	void onGetKsnCompleted(String ksn);

	void onWaitingForCardSwipe();

	void onDetectIcc();

	void onDecodingStart();

	void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length,
			int track2Length, int track3Length, String randomNumber, String maskedPAN,
			String expiryDate, String cardHolderName, String cardType, String mac, String iccData,
			boolean isICCard, String pinblock, String serialNum);

	void onTradeCancel();

	void onTimeout();

	void onICResponse(int result, byte[] resultScript, byte[] data);

	void onError(int errorCode, String errorMessage);
}
