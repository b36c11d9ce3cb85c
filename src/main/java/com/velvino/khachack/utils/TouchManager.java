package com.velvino.khachack.utils;

import android.view.MotionEvent;

/**
 * Keeps the current and the previous place of up to maxNumberOfTouchPoints fingers, in the order
 * the event lists them, so that a view can drag, pinch and turn by their moves.
 */
public class TouchManager {

	private final int maxNumberOfTouchPoints;
	private final Vector2D[] points;
	private final Vector2D[] previousPoints;
	private final int[] pointerIds;

	public TouchManager(final int maxNumberOfTouchPoints) {
		this.maxNumberOfTouchPoints = maxNumberOfTouchPoints;
		points = new Vector2D[maxNumberOfTouchPoints];
		previousPoints = new Vector2D[maxNumberOfTouchPoints];
		pointerIds = new int[maxNumberOfTouchPoints];
	}

	public boolean isPressed(int index) {
		return points[index] != null;
	}

	public int getPressCount() {
		int count = 0;
		for (Vector2D point : points) {
			if (point != null)
				count++;
		}
		return count;
	}

	/**
	 * The finger's move since the last event; zero for a finger that just went down.
	 */
	public Vector2D moveDelta(int index) {
		return isPressed(index) ? Vector2D.subtract(points[index], previousPoints[index]) : new Vector2D();
	}

	public Vector2D getVector(int fromIndex, int toIndex) {
		return Vector2D.subtract(points[toIndex], points[fromIndex]);
	}

	public Vector2D getPreviousVector(int fromIndex, int toIndex) {
		return Vector2D.subtract(previousPoints[toIndex], previousPoints[fromIndex]);
	}

	/**
	 * A finger that goes up is dropped at once; one that stays keeps its previous place.
	 */
	public void update(MotionEvent event) {
		int action = event.getActionMasked();
		boolean allUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		int goingUp = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int slot = 0;
		for (int i = 0; i < event.getPointerCount() && slot < maxNumberOfTouchPoints && !allUp; i++) {
			if (i == goingUp)
				continue;
			Vector2D point = new Vector2D(event.getX(i), event.getY(i));
			int id = event.getPointerId(i);
			previousPoints[slot] = points[slot] != null && pointerIds[slot] == id ? points[slot] : point;
			points[slot] = point;
			pointerIds[slot] = id;
			slot++;
		}
		for (; slot < maxNumberOfTouchPoints; slot++) {
			points[slot] = null;
			previousPoints[slot] = null;
		}
	}
}
