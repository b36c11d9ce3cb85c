package com.velvino.khachack.model;

/**
 * One face rectangle of a poster, in original poster pixels.
 */
public class RectangleFaceModel {

	private int x, y, width, height;

	public RectangleFaceModel(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
