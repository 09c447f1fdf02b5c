package com.mf.mpos.message.comm;

import android.content.Context;

/**
 * One channel to the reader (Bluetooth, BLE or audio). MessageComm drives whichever channel
 * Controler.Init selected.
 */
public interface IComm {
	void init(Context ct);

	void destory();

	boolean connect(String address);

	void disconnect();

	/**
	 * Returns the number of bytes sent.
	 */
	int send(byte[] senddata, int index, int len);

	int available();

	/**
	 * Copies up to len received bytes and returns how many were copied.
	 */
	int recv(byte[] recvdata, int index, int len);

	boolean isConnected();

	/**
	 * Drops any received bytes not yet read.
	 */
	void clear();
}
