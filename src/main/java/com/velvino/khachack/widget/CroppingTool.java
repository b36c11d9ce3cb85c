/*
 * Lets the user fit photos behind a semi-transparent poster and cut out the part under each face
 * rectangle. The poster is set with setmPosterImage and its rectangles with setRectangles. Once
 * the view has a size, arrangeControls scales and centres the poster and maps the rectangles into
 * view coordinates. A tap on a free rectangle selects it and opens a take-or-pick dialog.
 * setmTargetImage then loads a photo and turns on crop mode, in which MultiTouchController
 * gestures move, scale and rotate the photo through the callbacks at the end. onCropClick renders
 * the transformed photo, cuts out the selected rectangle and stores it in cropCollection, and
 * combineImages flattens the stored crops and the poster into one bitmap.
 */
package com.velvino.khachack.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.velvino.khachack.R;
import com.velvino.khachack.model.RectangleFaceModel;
import com.velvino.khachack.utils.viewutils.BitmapVO;
import com.velvino.khachack.utils.viewutils.TransformControl;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the canvas for MultiTouchController, with TransformControl as the draggable type;
 * getDraggableObjectAtPoint offers only the photo control, so gestures never move the poster.
 */
public class CroppingTool extends View implements
		MultiTouchController.MultiTouchObjectCanvas<TransformControl> {

	/**
	 * Draws the poster at alpha 150 on screen, so the photo shows through, and at alpha 255 when
	 * combining.
	 */
	protected Paint mPaint;
	/**
	 * mImageRect follows the photo drawable's bounds for the blue border; mCropRect is shifted
	 * only while it is non-null.
	 */
	protected Rect mImageRect, mCropRect, mOverLay;
	/**
	 * The view size is captured once in onMeasure. The screen size comes from the setters and
	 * sizes the offscreen bitmap that crops are cut from.
	 */
	private int mViewHeight, mViewWidth, mScreenHeight, mScreenWidth;
	/**
	 * Set by arrangeControls; until then onDraw draws nothing and onTouchEvent returns false.
	 */
	private boolean mViewReady;

	private Bitmap mTargetImage;

	/**
	 * The photo control; its graphics are the scaled copy, and its original graphics are the
	 * full-size photo.
	 */
	private TransformControl mImagecontrol;
	private TransformControl mCurrentcontrol;
	private MultiTouchController<TransformControl> multiTouchController;
	/**
	 * Last touch position during a drag; ACTION_MOVE moves it forward after each step, so each
	 * delta covers one event only.
	 */
	private Point mtouchDownPoint;
	private TransformControl mPosterControl;

	private int xDiff;
	private int yDiff;
	private Resources res;

	/**
	 * The face rectangle that the next crop cuts. It starts as the first mapped rectangle, a tap
	 * on a rectangle replaces it, and a finished crop clears it.
	 */
	private Rect currentCropRect = null;
	/**
	 * Filled only by createTransformControl with addTocollection true; the ACTION_DOWN hit test
	 * walks it in order.
	 */
	private ArrayList<SoftReference<TransformControl>> mViewCollection;

	private MultiTouchController.PointInfo currTouchPoint = new MultiTouchController.PointInfo();
	/**
	 * Bit flags tested with & against mUIMode; with the default of rotate only, gestures use one
	 * uniform scale plus rotation.
	 */
	private final int UI_MODE_ROTATE = 1, UI_MODE_ANISOTROPIC_SCALE = 2;

	private int mUIMode = UI_MODE_ROTATE;

	/**
	 * Face rectangles in the poster's source pixels, scaled into view coordinates by the poster
	 * control's original scale.
	 */
	private ArrayList<RectangleFaceModel> rectangles;
	private Bitmap mPosterImage;

	/**
	 * True once a photo is scaled in. It routes touches to the gesture controller and lets
	 * onCropClick and the combine preview act.
	 */
	private boolean hasToCrop = false;
	/**
	 * setScaledPoster only works while this is true. onDraw clears it after the first frame and
	 * setmPosterImage sets it again.
	 */
	private boolean drawImageRects = true;
	private Paint borderPaintObj;
	private Bitmap scaledBitmap;
	private Bitmap scaledTargetBitmap;

	/**
	 * Face rectangles in view coordinates; a rectangle is removed from this list once it has been
	 * cropped.
	 */
	private ArrayList<Rect> rectCollection;
	private Rect currentRect;
	private String mUrl;
	/**
	 * Keeps onMeasure from arranging the poster more than once.
	 */
	boolean once = false;
	private boolean textModeEnabled = false;
	private TransformControl mTextControl;
	/**
	 * The crops made so far, each drawn at its rectangle's top-left beneath the poster.
	 */
	private ArrayList<BitmapVO> cropCollection = new ArrayList<BitmapVO>();
	private Context mContext;
	private String mCurrentPhotoPath;
	public AlertDialog dialog;

	/**
	 * Request codes for startActivityForResult; the hosting Activity gets them back in
	 * onActivityResult.
	 */
	public final int TAKE_PICTURE_CODE = 100;
	public final int PICK_PICTURE_CODE = 102;
	private File imageFile;
	private Uri imageUri;
	public Uri selectedImageUri;
	/**
	 * Decode options whose outWidth and outHeight give the poster's source size, used for the
	 * rectangle mapping scale.
	 */
	private BitmapFactory.Options opts;

	public BitmapFactory.Options getOpts() {
		return opts;
	}

	public void setOpts(BitmapFactory.Options opts) {
		this.opts = opts;
	}

	/**
	 * Recycles every bitmap held by stored crops, registered controls, scaled copies, the photo
	 * and the poster control. It then drops the paints, storage factory, gesture controller and
	 * resources. Recycled bitmaps cannot be drawn again, so nothing should draw or crop after
	 * this.
	 */
	public void resetDatasets() {
		for (int i = 0; i < cropCollection.size(); i++) {
			cropCollection.get(i).getCroppedBitmap().recycle();
			cropCollection.get(i).setCroppedBitmap(null);
		}
		currentCropRect = null;
		for (int j = 0; j < mViewCollection.size(); j++) {
			mViewCollection.get(j).get().getOrGinalGraphics().recycle();
			mViewCollection.get(j).get().setOrGinalGraphics(null);
			mViewCollection.get(j).get().getGraphics().recycle();
			mViewCollection.get(j).get().setGraphics(null);
		}
		if (scaledTargetBitmap != null) {
			scaledTargetBitmap.recycle();
			scaledTargetBitmap = null;
		}
		if (scaledBitmap != null) {
			scaledBitmap.recycle();
			scaledBitmap = null;
		}
		if (mImagecontrol != null && mImagecontrol.getGraphics() != null) {
			mImagecontrol.getGraphics().recycle();
			mImagecontrol.setGraphics(null);
		}
		if (mPosterControl != null && mPosterControl.getGraphics() != null) {
			mPosterControl.getGraphics().recycle();
			mPosterControl.setGraphics(null);
		}
		mPosterControl = null;
		if (mTargetImage != null) {
			mTargetImage.recycle();
			mTargetImage = null;
		}
		mPosterImage = null;
		borderPaintObj = null;
		if (mPaint != null) {
			mPaint = null;
		}
		mAlbumStorageDirFactory = null;
		multiTouchController = null;
		res = null;
	}

	public ArrayList<RectangleFaceModel> getRectangles() {
		return rectangles;
	}

	public void setRectangles(ArrayList<RectangleFaceModel> rectangles) {
		this.rectangles = rectangles;
	}

	public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String url) {
		mUrl = url;
		loadImage();
	}

	public Rect getmCropRect() {
		return mCropRect;
	}

	public Bitmap getmTargetImage() {
		return mTargetImage;
	}

	/**
	 * The old photo is recycled before it is replaced. arrangeLoadedImage scales the new one only
	 * if the photo control has no graphics yet.
	 */
	public void setmTargetImage(Bitmap mTargetImage) {
		if (this.mTargetImage != null) {
			this.mTargetImage.recycle();
			this.mTargetImage = null;
		}
		this.mTargetImage = mTargetImage;
		Log.d("PHOTO", "Tagget Image : " + this.mTargetImage);
		arrangeLoadedImage();
	}

	/**
	 * A fresh poster control has no graphics, so arrangeControls rebuilds the poster and
	 * rectangles. If the view is not measured yet, onMeasure does this later.
	 */
	public void setmPosterImage(Bitmap posterImage) {
		drawImageRects = true;
		this.mPosterImage = posterImage;
		mPosterControl = createTransformControl(null, false);
		if (mViewHeight > 0 && mViewWidth > 0)
			arrangeControls();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.e("MESURE", " MEASURE CALLEDDDDDDDDDDD");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Sizes are taken on the first measure pass only; later passes with other sizes leave the
		// stored values as they are.
		if (mViewHeight == 0 && mViewWidth == 0) {
			mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
			mViewHeight = MeasureSpec.getSize(heightMeasureSpec);

			if (mViewHeight > 0 && mViewWidth > 0) {
				if (mPosterImage != null && !once) {
					once = true;
					arrangeControls();
				}
			}
		}
	}

	public void setRectvalues(ArrayList<RectangleFaceModel> rect) {
		setRectangles(rect);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Works only while the poster control has no graphics, so the calls from touch handling return
	 * without effect once the poster is set up. The rectangle list must be set and non-empty by
	 * then, since prepareRectColellection reads index 0.
	 */
	private void arrangeControls() {
		if (mPosterImage != null) {
			if (mPosterControl.getGraphics() == null) {
				mViewReady = true;
				setScaledPoster();
				prepareRectColellection();
				invalidate();
			}
		}
	}

	/**
	 * Scales, centres and loads the photo only on its first arrangement. The border rectangle
	 * starts at the control's position with the scaled size.
	 */
	protected void arrangeLoadedImage() {
		if (mTargetImage != null) {
			if (mImagecontrol.getGraphics() == null) {
				setScaledBitmap();
				mImageRect = null;
				mImageRect = new Rect(mImagecontrol.getX(), mImagecontrol.getY(),
						mImagecontrol.getX() + mImagecontrol.getGraphics().getWidth(),
						mImagecontrol.getY() + mImagecontrol.getGraphics().getHeight());
				loadImages(mContext);
			}
			invalidate();
		}
	}

	/**
	 * Maps each rectangle as poster offset plus source coordinate times original scale, clamped at
	 * 0 and with its scaled size kept. Example: poster x 40, scale 0.5 and rectangle x 100, width
	 * 200 give left 90, right 190. An empty list throws at get(0).
	 */
	private void prepareRectColellection() {
		rectCollection = new ArrayList<Rect>();
		for (int i = 0; i < rectangles.size(); i++) {
			float left_a = mPosterControl.getX()
					+ rectangles.get(i).getX()
					* mPosterControl.getOrGinalScale();
			float top_a = mPosterControl.getY()
					+ rectangles.get(i).getY()
					* mPosterControl.getOrGinalScale();
			float left = Math.max(0, left_a);
			float top = Math.max(0, top_a);
			float right = left + rectangles.get(i).getWidth()
					* mPosterControl.getOrGinalScale();
			float bottom = top + rectangles.get(i).getHeight()
					* mPosterControl.getOrGinalScale();
			rectCollection.add(new Rect((int) left, (int) top, (int) right,
					(int) bottom));
		}
		currentCropRect = rectCollection.get(0);
	}

	/**
	 * Has an effect only while a photo is loaded. On success cropBitmap has already nulled
	 * mTargetImage, so the check below is skipped.
	 */
	public void onCropClick() {
		if (hasToCrop) {
			cropBitmap();
			if (mTargetImage != null) {
				mTargetImage.recycle();
				mTargetImage = null;
			}
		}
	}

	public Bitmap onPreviewClick() {
		return combineImages();
	}

	/**
	 * Fits the longer side of the picture to the view; a square picture is fitted by height.
	 * Example: 1600x1200 in an 800-wide view gives scale 0.5 and a 800x600 result. With a zero
	 * view size the scaled size is 0, and createScaledBitmap rejects that. An offset is negative
	 * when the scaled picture overflows the view, so the picture stays centred.
	 */
	protected void setScaledBitmap() {
		float scale = 0.0f;
		if (mTargetImage.getWidth() > mTargetImage.getHeight()) {
			scale = (float) mViewWidth / (float) mTargetImage.getWidth();
		} else {
			scale = (float) mViewHeight / (float) mTargetImage.getHeight();
		}
		if (scaledTargetBitmap != null) {
			scaledTargetBitmap.recycle();
			scaledTargetBitmap = null;
		}
		scaledTargetBitmap = Bitmap.createScaledBitmap(mTargetImage,
				(int) (mTargetImage.getWidth() * scale),
				(int) (mTargetImage.getHeight() * scale), true);
		// The scaled copy is drawn, while the full-size photo stays with the control as its
		// original graphics.
		mImagecontrol.setGraphics(scaledTargetBitmap);
		mImagecontrol.setScale(scale);
		mImagecontrol.setOrGinalGraphics(mTargetImage);
		mImagecontrol.setX((mViewWidth - mImagecontrol.getGraphics()
				.getWidth()) / 2);
		mImagecontrol.setY((mViewHeight - mImagecontrol.getGraphics()
				.getHeight()) / 2);
		// Switches touch handling to gestures and enables cropping.
		hasToCrop = true;
	}

	/**
	 * scale fits the decoded poster to the view; orginaleScale fits the source size from opts, so
	 * rectangles given in source pixels land in the same place. Example: with a view 800 wide, a
	 * 2000-wide source decoded at 1000 gives scale 0.8 and original scale 0.4. Source x 500 is
	 * then decoded x 250 times 0.8, which is 200 either way.
	 */
	protected void setScaledPoster() {
		if (drawImageRects && mViewHeight > 0 && mViewWidth > 0) {
			float scale = 0.0f;
			float orginaleScale = 0.0f;
			if (mPosterImage.getWidth() > mPosterImage.getHeight()) {
				scale = (float) mViewWidth / (float) mPosterImage.getWidth();
			} else {
				scale = (float) mViewHeight / (float) mPosterImage.getHeight();
			}
			if (getOpts() != null) {
				if (getOpts().outWidth > getOpts().outHeight) {
					orginaleScale = (float) mViewWidth
							/ (float) getOpts().outWidth;
				} else {
					orginaleScale = (float) mViewHeight
							/ (float) getOpts().outHeight;
				}
			} else {
				orginaleScale = scale;
			}

			if (scaledBitmap != null) {
				scaledBitmap.recycle();
				scaledBitmap = null;
			}
			scaledBitmap = Bitmap.createScaledBitmap(mPosterImage,
					(int) (mPosterImage.getWidth() * scale),
					(int) (mPosterImage.getHeight() * scale), true);
			mPosterControl.setScale(scale);
			mPosterControl.setOrGinalScale(orginaleScale);
			mPosterControl.setGraphics(scaledBitmap);
			mPosterControl.setX((mViewWidth - mPosterControl.getGraphics()
					.getWidth()) / 2);
			mPosterControl.setY((mViewHeight - mPosterControl.getGraphics()
					.getHeight()) / 2);
		}
	}

	/**
	 * Load bitmap images for transform controls
	 */
	public void loadImages(Context context) {
		if (res == null)
			res = context.getResources();
		mImagecontrol.load(res);
	}

	/**
	 * Free the bitmap images for transform controls
	 */
	public void unloadImages() {
		mImagecontrol.unload();
	}

	/**
	 * Reuses one shared paint. type 0 makes the stroke fully transparent and any other type makes
	 * it opaque. Alpha is set after the colour because setColor also replaces the alpha.
	 */
	private void setUpPaintObject(int color, int type, int strokeWidth) {
		if (borderPaintObj == null) {
			borderPaintObj = new Paint();
		}
		borderPaintObj.setColor(color);
		borderPaintObj.setStyle(Paint.Style.STROKE);

		if (type == 0) {
			borderPaintObj.setAlpha(0);
		} else {
			borderPaintObj.setAlpha(255);
		}

		borderPaintObj.setStrokeWidth(strokeWidth);
	}

	/**
	 * Translating to the photo's pivot, rotating and translating back rotates about that point.
	 * The photo and its blue border are drawn inside save and restore so the border turns with the
	 * photo. The stored crops, the half-transparent poster and the rectangle outlines follow
	 * unrotated, with crops under the poster and outlines on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Log.d("PHOTOS", "onDraw");
		super.onDraw(canvas);
		if (mViewReady) {
			if (mPosterControl.getGraphics() != null) {

				canvas.save();
				canvas.drawColor(Color.TRANSPARENT);

				if (!textModeEnabled) {
					canvas.translate(mImagecontrol.getDx(),
							mImagecontrol.getDy());
					canvas.rotate(mImagecontrol.getCalculatedAngle());
					canvas.translate(-mImagecontrol.getDx(),
							-mImagecontrol.getDy());
				} else {
					canvas.translate(mTextControl.getDx(), mTextControl.getDy());
					canvas.rotate(mTextControl.getCalculatedAngle());
					canvas.translate(-mTextControl.getDx(),
							-mTextControl.getDy());
				}
				if (mImagecontrol.getGraphics() != null) {
					if (!mImagecontrol.getGraphics().isRecycled()) {
						mImagecontrol.draw(canvas);
						// Visible blue border, 4 pixels wide, around the photo.
						setUpPaintObject(Color.BLUE, 4, 4);
						if (!textModeEnabled) {
							moveImageRect(0, 0);
							canvas.drawRect(mImageRect, borderPaintObj);
						}
					}
				}
				if (textModeEnabled) {
					mTextControl.draw(canvas);
				}
				canvas.restore();

				if (mPosterControl.getGraphics() != null) {
					drawFaces(canvas, false);
					mPaint.setAlpha(150);
					canvas.drawBitmap(mPosterControl.getGraphics(),
							mPosterControl.getTransform(), mPaint);
					// Resets the border paint to invisible; drawRects sets the paint again for
					// each rectangle.
					setUpPaintObject(Color.GREEN, 0, 0);
					mPaint.setAlpha(255);
					drawRects(canvas);
				}
				// After the first frame setScaledPoster ignores calls until a new poster is set.
				drawImageRects = false;
			}
		}
	}

	/**
	 * Each crop is drawn at its rectangle's top-left with the bitmap's own size, which can be
	 * smaller than the rectangle after trimming in cropBitmap. When saving with a photo still
	 * uncropped, the live cut is added as a preview.
	 */
	private void drawFaces(Canvas canvas, boolean isSaving) {
		if (cropCollection != null)
			for (int i = 0; i < cropCollection.size(); i++) {
				if (cropCollection.get(i).getCroppedBitmap() != null) {
					BitmapDrawable croppedBitmap = new BitmapDrawable(
							cropCollection.get(i).getCroppedBitmap());
					croppedBitmap.setBounds(cropCollection.get(i)
							.getCropRect().left, cropCollection.get(i)
							.getCropRect().top, cropCollection.get(i)
							.getCropRect().left
							+ cropCollection.get(i).getCroppedBitmap()
									.getWidth(),
							cropCollection.get(i).getCropRect().top
									+ cropCollection.get(i).getCroppedBitmap()
											.getHeight());
					croppedBitmap.draw(canvas);
					croppedBitmap.setCallback(null);
				}
			}
		if (isSaving) {
			if (hasToCrop)
				addPreviewBitmap(canvas);
		}
	}

	/**
	 * Renders the photo as cropBitmap does and draws the cut straight into the given canvas
	 * without storing it. The cut is not trimmed to the screen bitmap, so a rectangle past its
	 * edge makes createBitmap throw and the preview is left out.
	 */
	private void addPreviewBitmap(Canvas canvas) {
		if (mImagecontrol.getGraphics() != null) {
			try {
				Bitmap screenBitmap = Bitmap.createBitmap(mScreenWidth,
						mScreenHeight, Bitmap.Config.RGB_565);
				Canvas c = new Canvas(screenBitmap);
				c.save();
				c.translate(mImagecontrol.getDx(), mImagecontrol.getDy());
				c.rotate(mImagecontrol.getCalculatedAngle());
				c.translate(-mImagecontrol.getDx(), -mImagecontrol.getDy());

				mImagecontrol.draw(c);

				c.restore();

				int x = Math.max(0, currentCropRect.left);
				int y = Math.max(0, currentCropRect.top);

				BitmapVO bitmapVO = new BitmapVO();
				bitmapVO.setCroppedBitmap(Bitmap.createBitmap(screenBitmap, x, y,
						currentCropRect.width(), currentCropRect.height()));
				bitmapVO.setCropRect(currentCropRect);
				bitmapVO.setXValue(x);
				bitmapVO.setYValue(y);
				if (bitmapVO.getCroppedBitmap() != null) {
					BitmapDrawable croppedBitmap = new BitmapDrawable(
							bitmapVO.getCroppedBitmap());
					croppedBitmap.setBounds(
							bitmapVO.getCropRect().left,
							bitmapVO.getCropRect().top,
							bitmapVO.getCropRect().left
									+ bitmapVO.getCroppedBitmap().getWidth(),
							bitmapVO.getCropRect().top
									+ bitmapVO.getCroppedBitmap().getHeight());
					croppedBitmap.draw(canvas);
					croppedBitmap.setCallback(null);
					bitmapVO.setCroppedBitmap(null);//memory management
				}

			} catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * Only the selected rectangle gets an opaque 4-pixel stroke; the others are drawn with alpha
	 * 0. Rect.equals compares coordinates, so any rectangle equal to the selected one is
	 * highlighted too.
	 */
	private void drawRects(Canvas canvas) {
		if (rectCollection != null) {
			for (int i = 0; i < rectCollection.size(); i++) {
				if (currentCropRect != null
						&& rectCollection.get(i).equals(currentCropRect)) {
					setUpPaintObject(Color.GREEN, 4, 4);
				} else {
					setUpPaintObject(Color.GREEN, 0, 0);
				}
				canvas.drawRect(rectCollection.get(i), borderPaintObj);
			}
		}
	}

	/**
	 * Draws the photo, with its current rotation, onto a screen-sized RGB_565 bitmap, so the area
	 * outside the photo is black, and cuts out the selected rectangle. The storing, clearing and
	 * removing steps then end crop mode and release the photo. An exception is only logged; if it
	 * comes before the crop is stored, crop mode stays on.
	 */
	private void cropBitmap() {
		try {
			Bitmap screenBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.RGB_565);
			Canvas c = new Canvas(screenBitmap);
			c.save();
			c.translate(mImagecontrol.getDx(), mImagecontrol.getDy());
			c.rotate(mImagecontrol.getCalculatedAngle());
			c.translate(-mImagecontrol.getDx(), -mImagecontrol.getDy());
			mImagecontrol.draw(c);
			c.restore();
			int x = Math.max(0, currentCropRect.left);
			int y = Math.max(0, currentCropRect.top);
			BitmapVO bitmapVO = new BitmapVO();
			int w = currentCropRect.width();
			int h = currentCropRect.height();
			// Trims the cut to the screen bitmap. Example: screen width 1080, left 1000 and width
			// 200 give an overflow of 120, so the width becomes 80.
			if(x + w > mScreenWidth){
				int wDiff = x + w - mScreenWidth;
				w -= wDiff;
			}
			if(y + h >mScreenHeight){
				int hDiff =  y + h - mScreenHeight;
				h -=hDiff;
			}
			bitmapVO.setCroppedBitmap(Bitmap.createBitmap(screenBitmap, x, y, w, h));
			bitmapVO.setCropRect(currentCropRect);
			bitmapVO.setXValue(x);
			bitmapVO.setYValue(y);
			cropCollection.add(bitmapVO);
			mCropRect = null;
			mImageRect = null;
			hasToCrop = false;
			// Removing the rectangle means it cannot be tapped again, and its area now counts as
			// covered by a crop.
			removeCurrentRect();
			invalidate();
			screenBitmap.recycle();
			screenBitmap = null;
			if (mTargetImage != null) {
				WeakReference<Bitmap> weakB = new WeakReference<Bitmap>(mTargetImage);
				weakB.get().recycle();
				weakB = null;
				mTargetImage.recycle();
				mTargetImage = null;
			}
			if (scaledTargetBitmap != null) {
				WeakReference<Bitmap> weakB = new WeakReference<Bitmap>(scaledTargetBitmap);
				weakB.get().recycle();
				weakB = null;
				scaledTargetBitmap.recycle();
				scaledTargetBitmap = null;
			}
			reset();

		} catch (Exception e) {
			Log.d("Error", e.toString());
		}
	}

	/**
	 * Detaches the drawable's callback so it no longer refers back to a view, then calls the
	 * control's own reset.
	 */
	public void reset() {
		if (mImagecontrol != null) {
			if(mImagecontrol.getDrawable() != null){
			mImagecontrol.getDrawable().setCallback(null);
			}
		}
		if (mImagecontrol != null) {
			mImagecontrol.reset();
		}
	}

	/**
	 * remove uses equals, so the first rectangle with the same coordinates is removed.
	 */
	private void removeCurrentRect() {
		rectCollection.remove(currentCropRect);
		currentCropRect = null;
	}

	/**
	 * Builds a view-sized bitmap with the crops first, the pending preview if any, and the opaque
	 * poster last. The crops show only through the poster's transparent areas. On OutOfMemoryError
	 * the result is null, so callers must handle null.
	 */
	public Bitmap combineImages() {
		Bitmap combined = null;
		try {
			int width = mViewWidth;
			int height = mViewHeight;

			combined = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(combined);
			drawFaces(canvas, true);
			mPaint.setAlpha(255);
			if (mPosterControl.getGraphics() != null) {
				if (!mPosterControl.getGraphics().isRecycled()) {
					canvas.drawBitmap(mPosterControl.getGraphics(),
							mPosterControl.getTransform(), mPaint);
				}
			}
		} catch (OutOfMemoryError e) {
			if (combined != null) {
				combined.recycle();
				combined = null;
			}
		}
		return combined;
	}

	/**
	 * Both controls start with null bitmaps because the image fields are still unset during
	 * construction; the graphics come later. The public Pictures directory API exists from Froyo
	 * on, and older platforms use the dcim path.
	 */
	private void init() {
		multiTouchController = new MultiTouchController<TransformControl>(this);
		setClickable(true);

		mViewCollection = new ArrayList<SoftReference<TransformControl>>();
		mPaint = new Paint(Paint.FILTER_BITMAP_FLAG
				| Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		mPaint.setColor(Color.BLACK);
		mPaint.setAntiAlias(true);
		setUpPaintObject(Color.BLACK, 0, 0);
		mImagecontrol = createTransformControl(mTargetImage, false);
		mPosterControl = createTransformControl(mPosterImage, false);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		else
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
	}

	/**
	 * Only controls created with addTocollection true take part in the ACTION_DOWN hit test.
	 */
	private TransformControl createTransformControl(Bitmap grahics,
			boolean addTocollection) {
		TransformControl control = new TransformControl(grahics, getContext());
		if (addTocollection)
			mViewCollection.add(new SoftReference<TransformControl>(control));
		return control;
	}

	/**
	 * Every constructor stores the context before init. The dialog code later casts it to Activity
	 * for startActivityForResult, so the view must be inflated with an Activity.
	 */
	public CroppingTool(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public CroppingTool(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public CroppingTool(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * Reads no pixels. It is true only on ACTION_UP when the touch square overlaps no stored crop,
	 * and any exception gives false.
	 */
	private boolean checkTransparentTocuhDown(Rect intersectRect,MotionEvent event) {
		boolean isTransparent = false;
		try{
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!checkBitmapRectIntersect(intersectRect)) {
					isTransparent = true;
				} 
			}
		}
		catch(Exception e){
			
		}

		return isTransparent;
	}

	/**
	 * x and y are in the scaled poster bitmap's own coordinates, not the view's. Negative or
	 * out-of-range points, or a missing bitmap, give false.
	 */
	public boolean isTransparent(int x, int y) {
		boolean isTarnsparent = false;
		try {
			if (x >= 0 && y >= 0) {
				int pixel = mPosterControl.getGraphics().getPixel(x, y);
				int alpha = Color.alpha(pixel);
				if (alpha == 0)
					isTarnsparent = true;
			}
		} catch (Exception e) {
		}  
		return isTarnsparent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning false before the poster is arranged means the view does not receive the rest
		// of the gesture.
		if (!mViewReady)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// With no photo loaded, the down is consumed by falling through to return true, so the
			// later ACTION_UP reaches the tap-to-pick code.
			if (!hasToCrop) {
				if(textModeEnabled)
					return multiTouchController.onTouchEvent(event);
				break;
			}
			if (hasToCrop) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				mtouchDownPoint = new Point(x, y);
				int left = mtouchDownPoint.x;
				int top = mtouchDownPoint.y;
				// A 10x10 square from the touch point is used as the hit area for all intersection
				// tests.
				int right = mtouchDownPoint.x + 10;
				int bottom = mtouchDownPoint.y + 10;
				Rect rect = new Rect(left, top, right, bottom);
				// The first registered control whose bounds overlap the square becomes current;
				// each miss clears the current control.
				for (int i = 0; i < mViewCollection.size(); i++) {
					int controlLeft = mViewCollection.get(i).get().getX();
					int controlTop = mViewCollection.get(i).get().getY();
					int controlLeftRight = mViewCollection.get(i).get().getX()
							+ mViewCollection.get(i).get().getGraphics()
									.getWidth();
					int controlTopBottom = mViewCollection.get(i).get().getY()
							+ mViewCollection.get(i).get().getGraphics()
									.getHeight();

					Rect controlRect = new Rect(controlLeft, controlTop,
							controlLeftRight, controlTopBottom);

					if (Rect.intersects(controlRect, rect)) {
						mCurrentcontrol = mViewCollection.get(i).get();
						break;
					} else {
						mCurrentcontrol = null;
					}
				}

				// When no control is hit but a crop rectangle exists, a touch inside it starts
				// dragging the rectangle. Any other touch is handed to the gesture controller to
				// move the photo.
				if (mCurrentcontrol == null) {
					if (mCropRect != null) {

						if (Rect.intersects(mCropRect, rect)) {
							currentRect = mCropRect;
							mCurrentcontrol = mImagecontrol;
							arrangeControls();
						} else {
							if (!textModeEnabled) {
								currentRect = mImageRect;
								mCurrentcontrol = mImagecontrol;
							} else {
								mCurrentcontrol = mTextControl;
							}
							return multiTouchController.onTouchEvent(event);
						}
					}
				}
			}

			break;

		// In crop mode the lift goes to the gesture controller. Otherwise it is a tap: the picker
		// opens only if the square misses every stored crop and hits a face rectangle, which then
		// becomes the crop target.
		case MotionEvent.ACTION_UP:
			if (hasToCrop) {
				return multiTouchController.onTouchEvent(event);
			}
			float x = event.getX();
			float y = event.getY();
			int left = (int) x;
			int top = (int) y;
			int right = (int) x + 10;
			int bottom = (int) y + 10;


			Rect intersectRect = new Rect(left, top, right, bottom);//Getting a square for checking transparent part 
			boolean isTransparent = checkTransparentTocuhDown(intersectRect,event);
			if (isTransparent) {
				if(checkCropCollectionForRect(intersectRect)){ //Checking for faces 
					openCamera();
				}
			}
			break;
		// Dragging shifts the crop rectangle by the change since the last event. Example: from
		// (100,100) to (112,95) moves it 12 right and 5 up.
		case MotionEvent.ACTION_MOVE:
			if (mCurrentcontrol != null && mCropRect != null
					&& !textModeEnabled) {
				xDiff = (int) event.getX() - mtouchDownPoint.x;
				yDiff = (int) event.getY() - mtouchDownPoint.y;
				if (mCurrentcontrol != mImagecontrol) {
					arrangeControls();
				} else {
					if (textModeEnabled)
						return multiTouchController.onTouchEvent(event);
					else if (currentRect == mCropRect) {
						moveCropRect(xDiff, yDiff);
						arrangeControls();
					}
				}
				mtouchDownPoint.x = (int) event.getX();
				mtouchDownPoint.y = (int) event.getY();
			} else {
				if (hasToCrop || textModeEnabled) {
					return multiTouchController.onTouchEvent(event);
				}
			}
			break;
		// Other actions, such as extra pointers, go to the gesture controller, which is created
		// again if resetDatasets dropped it.
		default:
			if (multiTouchController == null)
				multiTouchController = new MultiTouchController<TransformControl>(
						this);
			return multiTouchController.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * Rectangles are checked in list order, and the first one overlapping the square becomes the
	 * crop target. The choice stays even if the dialog is then cancelled.
	 */
	private boolean checkCropCollectionForRect(Rect intersectRect) {
		boolean contains = false;
		for (int i = 0; i < rectCollection.size(); i++) {
			if (Rect.intersects(intersectRect, rectCollection.get(i))) {
				currentCropRect = rectCollection.get(i);
				contains = true;
				break;
			}
		}
		return contains;

	}

	public Uri getImageUri() {
		return imageUri;
	}

	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	public File getImageFile() {
		return imageFile;
	}

	public void setImageFile(File imageFile) {
		this.imageFile = null;
		this.imageFile = imageFile;
	}

	/**
	 * Item 0 starts the camera with an output file in the album directory. Item 1 opens a chooser
	 * for any image. If the album directory is null, File.createTempFile falls back to the system
	 * temp directory. On an IOException the toast is shown and the stored path is cleared.
	 */
	private DialogInterface.OnClickListener mOnItemClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
			if (item == 0) {
				imageFile = null;
				Intent intemt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					imageFile = setUpPhotoFile();
					setmCurrentPhotoPath(imageFile.getAbsolutePath());
					selectedImageUri = Uri.fromFile(imageFile);
					// The camera app writes the full picture to this URI instead of returning a
					// thumbnail.
					intemt.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
					((Activity) mContext).startActivityForResult(intemt,
							TAKE_PICTURE_CODE);
				} catch (IOException e) {
					e.printStackTrace();
					imageFile = null;
					Toast.makeText(mContext, "SD Card missing", Toast.LENGTH_SHORT).show();
					setmCurrentPhotoPath(null);
				}
			} else if (item == 1) {
				try {

					imageFile = null;
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					((Activity) mContext).startActivityForResult(
							Intent.createChooser(intent, "Select Picture"),
							PICK_PICTURE_CODE);
				} catch (Exception e) {
					if (e.getMessage() != null)
						Toast.makeText((Activity) mContext, e.getMessage(),
								Toast.LENGTH_LONG).show();
					e.printStackTrace();
					Toast.makeText(mContext, "SD Card missing", Toast.LENGTH_SHORT).show();
					Log.e(e.getClass().getName(), e.getMessage(), e);
				}
			}
		}
	};

	/**
	 * On cancel of dialog
	 */
	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * A new dialog is built on each call and kept in the public field so the host can dismiss it.
	 */
	public void openCamera() {
		final CharSequence[] items = { "Take Photo", "Choose from Gallery" };
		dialog = new AlertDialog.Builder(mContext).setTitle("Upload Photo")
				.setItems(items, mOnItemClickListener).create();

		dialog.setButton("Cancel", listener);
		dialog.show();
	}

	/**
	 * File names take the form IMG_, a timestamp and an underscore, then the random part
	 * File.createTempFile adds, then .jpg.
	 */
	private final String JPEG_FILE_PREFIX = "IMG_";
	private final String JPEG_FILE_SUFFIX = ".jpg";
	private AlbumStorageDirFactory mAlbumStorageDirFactory = null;

	/**
	 * Chooses the album directory according to the platform level picked in init.
	 */
	abstract class AlbumStorageDirFactory {
		public abstract File getAlbumStorageDir(String albumName);
	}

	public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

		// Standard storage location for digital camera files
		private static final String CAMERA_DIR = "/dcim/";

		@Override
		public File getAlbumStorageDir(String albumName) {
			return new File(Environment.getExternalStorageDirectory()
					+ CAMERA_DIR + albumName);
		}
	}

	public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

		@Override
		public File getAlbumStorageDir(String albumName) {
			return new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), albumName);
		}
	}

	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		File albumF = getAlbumDir();
		return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX,
				albumF);
	}

	private File setUpPhotoFile() throws IOException {
		File f = createImageFile();
		setmCurrentPhotoPath(f.getAbsolutePath());
		return f;
	}

	public String getmCurrentPhotoPath() {
		return mCurrentPhotoPath;
	}

	public void setmCurrentPhotoPath(String mCurrentPhotoPath) {
		this.mCurrentPhotoPath = mCurrentPhotoPath;
	}

	/**
	 * mkdirs returns false when the directory already exists, so exists() tells real failure
	 * apart. The result is null on failure and also when external storage is not mounted.
	 */
	private File getAlbumDir() {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir("Khachack");
			if (storageDir != null) {
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						Log.d("CameraSample", "failed to create directory");
						return null;
					}
				}
			}
		} else {
			Log.v(mContext.getString(R.string.app_name),
					"External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}

	/**
	 * True when the square overlaps the rectangle of any stored crop; an empty list gives false.
	 */
	private boolean checkBitmapRectIntersect(Rect rect) {
		boolean contains = false;
		for (int i = 0; i < cropCollection.size(); i++) {
			if (Rect.intersects(rect, cropCollection.get(i).getCropRect())) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * All four edges move by the same amount, so the rectangle keeps its size.
	 */
	private void moveCropRect(int xDiff, int yDiff) {
		mCropRect.left += xDiff;
		mCropRect.top += yDiff;
		mCropRect.right += xDiff;
		mCropRect.bottom += yDiff;
	}

	/**
	 * The deltas are not used; the border is copied from the drawable's current bounds so it
	 * follows the photo after each gesture.
	 */
	private void moveImageRect(int xDiff, int yDiff) {
		mImageRect.left = mImagecontrol.getBitmapDrawable().getBounds().left;
		mImageRect.top = mImagecontrol.getBitmapDrawable().getBounds().top;
		mImageRect.right = mImagecontrol.getBitmapDrawable().getBounds().right;
		mImageRect.bottom = mImagecontrol.getBitmapDrawable().getBounds().bottom;
	}

	private void loadImage() {
	}

	// ///////////////////////////////////////// MULTITOUCH INTERFACE METHODS

	@Override
	public TransformControl getDraggableObjectAtPoint(
			MultiTouchController.PointInfo touchPoint) {
		// Only the photo control can be grabbed. A touch outside it returns null and the
		// controller does nothing with the gesture.
		float x = touchPoint.getX(), y = touchPoint.getY();
		return mImagecontrol.containsPoint(x, y) ? mImagecontrol : null;
	}

	@Override
	public void getPositionAndScale(TransformControl obj,
			MultiTouchController.PositionAndScale objPosAndScaleOut) {
		// In rotate-only mode the controller gets one isotropic scale, the average of the two
		// axes, plus the angle. Example: scaleX 0.8 and scaleY 1.2 are reported as 1.0.
		objPosAndScaleOut.set(obj.getCenterX(), obj.getCenterY(),
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
				(obj.getScaleX() + obj.getScaleY()) / 2,
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, obj.getScaleX(),
				obj.getScaleY(), (mUIMode & UI_MODE_ROTATE) != 0,
				obj.getAngle());
	}

	@Override
	public boolean setPositionAndScale(TransformControl obj,
			MultiTouchController.PositionAndScale newImgPosAndScale,
			MultiTouchController.PointInfo touchPoint) {
		currTouchPoint.set(touchPoint);

		// The control decides whether to accept the new transform; only then is the border
		// resynced and the view redrawn, and the result tells the controller.
		boolean ok = obj.setPos(newImgPosAndScale);
		if (ok) {
			if (!textModeEnabled)
				moveImageRect(0, 0);
			invalidate();
		}
		return ok;
	}

	@Override
	public void selectObject(TransformControl obj,
			MultiTouchController.PointInfo touchPoint) {
		// Only records the point and redraws; nothing changes which control is selected.
		currTouchPoint.set(touchPoint);
		invalidate();
	}

	public void setScreenWidth(int widthPixels) {
		// Must be set with the height before cropping. A zero size makes the offscreen
		// createBitmap throw, and cropBitmap only logs that.
		mScreenWidth = widthPixels;

	}

	public void setScreenHeight(int heightPixels) {
		mScreenHeight = heightPixels;
	}

}
