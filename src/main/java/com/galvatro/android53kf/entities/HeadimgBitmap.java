/*
 * Plain holder that pairs a head-image string with its Bitmap, filled either through the
 * two-argument constructor or through the setters.
 */
package com.galvatro.android53kf.entities;

import android.graphics.Bitmap;

public class HeadimgBitmap {
	private String headimg;
	private Bitmap bitmap;

	public HeadimgBitmap() {
		super();
	}

	public HeadimgBitmap(String headimg, Bitmap bitmap) {
		super();
		this.headimg = headimg;
		this.bitmap = bitmap;
	}

	public String getHeadimg() {
		return headimg;
	}

	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

}
