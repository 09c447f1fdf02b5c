/*
 * Stand-in of the Yeepay partner interface (com.yeepay.mpos.support), which can't be had: the
 * Yeepay app's callbacks of a card read.
 */
package com.yeepay.mpos.support;

public interface MposCardListener {
	void notifyReadCard();

	void readCardSuccess(MposCardInfo info);

	void failReadCard();

	void cancelReadCard();
}
