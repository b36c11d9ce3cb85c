package com.velvino.khachack.widget;

import android.view.MotionEvent;

/**
 * Turns touches into moves of the object under the finger: one finger drags it, two fingers also
 * scale it by their spread and turn it by their angle (radians). The canvas names the object at a
 * point, reports its position and scale, and takes the new ones.
 */
public class MultiTouchController<T> {

	public interface MultiTouchObjectCanvas<T> {

		/** The object under the touch, or null for none. */
		public T getDraggableObjectAtPoint(PointInfo touchPoint);

		public void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		/** Returns false when the object refuses the new position. */
		public boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		/** Called with the object a touch picks up, and with null when it is let go. */
		public void selectObject(T obj, PointInfo touchPoint);
	}

	/**
	 * Up to two touch points; x and y are their midpoint.
	 */
	public static class PointInfo {
		private int numPoints;
		private float x, y, spread, angle;
		private boolean isDown;

		public void set(PointInfo other) {
			numPoints = other.numPoints;
			x = other.x;
			y = other.y;
			spread = other.spread;
			angle = other.angle;
			isDown = other.isDown;
		}

		/**
		 * Reads the event's pointers, leaving out the one that is going up.
		 */
		private void set(MotionEvent event) {
			int action = event.getActionMasked();
			isDown = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
			int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
			float[] xs = new float[2], ys = new float[2];
			numPoints = 0;
			for (int i = 0; i < event.getPointerCount() && numPoints < 2; i++) {
				if (i != skip) {
					xs[numPoints] = event.getX(i);
					ys[numPoints] = event.getY(i);
					numPoints++;
				}
			}
			if (numPoints == 0 || !isDown) {
				numPoints = 0;
				return;
			}
			if (numPoints == 2) {
				x = (xs[0] + xs[1]) / 2;
				y = (ys[0] + ys[1]) / 2;
				spread = (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
				angle = (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
			} else {
				x = xs[0];
				y = ys[0];
				spread = 0;
				angle = 0;
			}
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public int getNumTouchPoints() {
			return numPoints;
		}

		public boolean isDown() {
			return isDown;
		}
	}

	/**
	 * An object's centre, scale and angle; the update flags tell which of them may change.
	 */
	public static class PositionAndScale {
		private float xOff, yOff, scale, scaleX, scaleY, angle;
		private boolean updateScale, updateScaleXY, updateAngle;

		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
				float scaleX, float scaleY, boolean updateAngle, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			this.updateScale = updateScale;
			this.scale = scale;
			this.updateScaleXY = updateScaleXY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.updateAngle = updateAngle;
			this.angle = angle;
		}

		public float getXOff() {
			return xOff;
		}

		public float getYOff() {
			return yOff;
		}

		public float getScale() {
			return scale;
		}

		public float getScaleX() {
			return scaleX;
		}

		public float getScaleY() {
			return scaleY;
		}

		public float getAngle() {
			return angle;
		}
	}

	private MultiTouchObjectCanvas<T> objectCanvas;
	private T selectedObject;
	private PointInfo currPt = new PointInfo();
	private PointInfo startPt = new PointInfo();
	private PositionAndScale startPos = new PositionAndScale();
	private PositionAndScale newPos = new PositionAndScale();

	public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
		this.objectCanvas = objectCanvas;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int before = currPt.getNumTouchPoints();
		currPt.set(event);
		// A finger coming down picks up the object; so does the first event seen while one is down
		// (CroppingTool hands a gesture over from its first move).
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN || before == 0 && currPt.isDown()) {
			selectedObject = objectCanvas.getDraggableObjectAtPoint(currPt);
			objectCanvas.selectObject(selectedObject, currPt);
			anchor();
		} else if (!currPt.isDown()) {
			if (selectedObject != null)
				objectCanvas.selectObject(null, currPt);
			selectedObject = null;
		} else if (selectedObject != null) {
			if (currPt.getNumTouchPoints() != before) {
				// A finger came or went: the gesture goes on from where the object is now.
				anchor();
			} else {
				move();
			}
		}
		return true;
	}

	private void anchor() {
		if (selectedObject != null) {
			objectCanvas.getPositionAndScale(selectedObject, startPos);
			startPt.set(currPt);
		}
	}

	private void move() {
		float factor = 1, turn = 0;
		if (currPt.getNumTouchPoints() == 2 && startPt.spread > 0) {
			factor = currPt.spread / startPt.spread;
			turn = currPt.angle - startPt.angle;
		}
		newPos.set(startPos.xOff + currPt.x - startPt.x, startPos.yOff + currPt.y - startPt.y,
				startPos.updateScale, startPos.updateScale ? startPos.scale * factor : startPos.scale,
				startPos.updateScaleXY, startPos.updateScaleXY ? startPos.scaleX * factor : startPos.scaleX,
				startPos.updateScaleXY ? startPos.scaleY * factor : startPos.scaleY,
				startPos.updateAngle, startPos.updateAngle ? startPos.angle + turn : startPos.angle);
		objectCanvas.setPositionAndScale(selectedObject, newPos, currPt);
	}
}
