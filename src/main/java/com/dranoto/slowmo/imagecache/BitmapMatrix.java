/*
 * Builds a Matrix that scales a bmWidth x bmHeight bitmap uniformly, rotates it by rotation
 * degrees about the origin, then translates it so its center lands on the center of a width x
 * height target. fillCanvas picks the larger scale, which covers the target and crops; otherwise
 * the smaller scale makes the bitmap fit.
 */
package com.dranoto.slowmo.imagecache;

import android.graphics.Matrix;

public class BitmapMatrix {
	public static Matrix create(boolean fillCanvas, int rotation, int width, int height, int bmWidth, int bmHeight) {
		float widthScale = (float) width / (float) bmWidth;
		float heightScale = (float) height / (float) bmHeight;
		switch (rotation) {
		case 90:
		case 270:
			widthScale = (float) width / (float) bmHeight;
			heightScale = (float) height / (float) bmWidth;
			break;
		}
		float scale;
		if (fillCanvas) {
			scale = Math.max(widthScale, heightScale);
		} else {
			scale = Math.min(widthScale, heightScale);
		}
		Matrix matrix = new Matrix();
		float dx = 0;
		float dy = 0;
		matrix.preRotate(rotation);
		matrix.preScale(scale, scale);
		switch (rotation) {
		case 0:
			dx = width / 2 - (bmWidth / 2) * scale;
			dy = height / 2 - (bmHeight / 2) * scale;
			matrix.postTranslate(dx, dy);
			break;
		case 90:
			// After a 90-degree turn the scaled bitmap spans x from -bmHeight*scale to 0, so
			// adding half of that width recenters it; the halves use int division, which drops
			// half a pixel on odd sizes.
			dx = width / 2 + (bmHeight / 2) * scale;
			dy = height / 2 - (bmWidth / 2) * scale;
			matrix.postTranslate(dx, dy);
			break;
		case 180:
			dx = width / 2 + (bmWidth / 2) * scale;
			dy = height / 2 + (bmHeight / 2) * scale;
			matrix.postTranslate(dx, dy);
			break;
		case 270:
			dx = width / 2 - (bmHeight / 2) * scale;
			dy = height / 2 + (bmWidth / 2) * scale;
			matrix.postTranslate(dx, dy);
			break;
		}
		return matrix;
	}
}
