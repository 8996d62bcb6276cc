/*
 * Plain holder for one cell: image URLs, graph object and cover photo ids, label and the decoded
 * bitmap, all set once by the constructor.
 */
package com.velvavan.ninjame.controller;

import android.graphics.Bitmap;

public class FBCellInfo {
	public String url;
	public String urlHD;
	public String graphObjectId;
	public String coverPhotoId;
	public String label;
	public Bitmap bmp;
	
	public FBCellInfo(String url_set, String urlHD_set, String goid_set, String cpid_set, String label_set, Bitmap bmp_set) {
		url = url_set;
		urlHD = urlHD_set;
		graphObjectId = goid_set;
		coverPhotoId = cpid_set;
		label = label_set;
		bmp = bmp_set;
	}
}
