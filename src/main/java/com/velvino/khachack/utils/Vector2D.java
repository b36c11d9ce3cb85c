package com.velvino.khachack.utils;

/**
 * A point or a move on the screen, in pixels.
 */
public class Vector2D {

	private float x;
	private float y;

	public Vector2D() {
	}

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void add(Vector2D other) {
		x += other.x;
		y += other.y;
	}

	public float getLength() {
		return (float) Math.sqrt(x * x + y * y);
	}

	public static Vector2D subtract(Vector2D lhs, Vector2D rhs) {
		return new Vector2D(lhs.x - rhs.x, lhs.y - rhs.y);
	}

	/**
	 * The angle in radians that turns the first vector onto the second, between -pi and pi.
	 */
	public static float getSignedAngleBetween(Vector2D a, Vector2D b) {
		return (float) Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y);
	}
}
