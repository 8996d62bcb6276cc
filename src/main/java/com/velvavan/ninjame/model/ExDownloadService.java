package com.velvavan.ninjame.model;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Supplies the key, salt and alarm receiver that the expansion downloader asks for.
 */
public class ExDownloadService extends DownloaderService {
	// You must use the public key belonging to your publisher account
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// You should also modify this salt
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	/**
	 * Must name ExDLAlarmReceiver so the downloader's alarm reaches the receiver that restarts
	 * this service.
	 */
	@Override
	public String getAlarmReceiverClassName() {
		return ExDLAlarmReceiver.class.getName();
	}
}
