/*
 * Callback contract that AsyncGet relays its task lifecycle events to.
 */
package com.velvavan.ninjame.controller;

public interface AsyncCallback {
	abstract void onCancelled();
	abstract void onPostExecute(FBCellInfo cell);
	abstract void onPreExecute();
	abstract void onProgressUpdate(int progress);
}
