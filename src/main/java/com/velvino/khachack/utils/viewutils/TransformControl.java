/*
 * Holds one bitmap and its on-screen placement. Two placement models sit side by side: integer x,
 * y and rotation feed the Matrix built in updateTranform, while load and setPos keep a centre,
 * per-axis scale and angle plus the axis-aligned box minX..maxX, minY..maxY that draw,
 * containsPoint and getDx/getDy read. The usual order is the constructor or setGraphics, then
 * load(Resources) to fit and centre it, then setPos with MultiTouchController.PositionAndScale
 * values and draw. orGinalGraphics is the source that resizeBitmap scales from, and the setters
 * recycle bitmaps they replace.
 */
package com.velvino.khachack.utils.viewutils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velvino.khachack.widget.MultiTouchController;

public class TransformControl
{
	private String text;
	protected Bitmap graphics;
	protected Context context;
	protected Matrix transform; 
	private float scale;
	private String type;
	protected Bitmap orGinalGraphics;
	private float orGinalScale;
	/**
	 * mUIMode is a bit set; it stays UI_MODE_ROTATE, so the anisotropic bit is clear and setPos
	 * applies one uniform scale.
	 */
	private final int UI_MODE_ROTATE = 1;
	private final int UI_MODE_ANISOTROPIC_SCALE = 2;
	private int mUIMode = UI_MODE_ROTATE;
	private BitmapDrawable drawable;
	private  Paint textPaint;
	
	/**
	 * Placement changed only by an accepted setPos; the min/max fields hold the unrotated width x
	 * height box scaled about the centre.
	 */
	private float centerX;
	private float centerY;
	private float scaleX;
	private float scaleY;
	private float angle;
	private float minX;
	private float maxX;
	private float minY;
	private float maxY;
	
	protected int x=0;
	protected int y=0;
	protected float rotation=0;
	
	protected float mScaleX = 1.0f;
	protected float mScaleY = 1.0f;
	
	/**
	 * Intrinsic drawable size, read in load and scaled by setPos.
	 */
	private int width;
	private int height;
	
	/**
	 * Display size in pixels for the current orientation, filled by getMetrics.
	 */
	private int displayWidth;
	private int displayHeight;
	/**
	 * Zero margin, so setPos rejects a placement only when the box lies wholly off the display.
	 */
	private final float SCREEN_MARGIN = (float)0.0;
	
	public TransformControl(Bitmap bmp, Context con)
	{
		textPaint=new Paint();
		graphics = bmp;
		context = con;
	    transform = new Matrix();
	}
	
	public String getText()
	{
		return text;
	}
	public void setText(String text)
	{
		this.text = text;
	}
	
	public float getScale()
	{
		return scale;
	}
	/**
	 * Recycles the bitmaps and drops the drawable; setGraphics and load must run again before
	 * draw.
	 */
	public void reset()
	{
		orGinalGraphics.recycle();
		orGinalGraphics=null;
		graphics.recycle();
		graphics=null;
		drawable.setCallback(null);
		drawable.getBitmap().recycle();
		drawable = null;
	}
	public void setScale(float scale)
	{
		this.scale = scale;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public Bitmap getGraphics()
	{
		return graphics;
	}
	
	/**
	 * Scales orGinalGraphics, which must be set, so the current bitmap's longer side becomes w
	 * (wider) or h (otherwise), keeping proportions: current 400x200 with w 800 gives factor 2 and
	 * an 800x400 copy. The IllegalArgumentException createScaledBitmap throws for a zero size is
	 * only logged.
	 */
	public void resizeBitmap(int w,int h)
	{
		try
		{
		float factor;
		if(graphics !=null)
		{
			if(graphics.getWidth()>graphics.getHeight())
			{
				factor=(float)w/graphics.getWidth();
			}
			else
			{
				factor=(float)h/graphics.getHeight();
			}
			Bitmap resizeBMP = Bitmap.createScaledBitmap(orGinalGraphics, (int)(graphics.getWidth() *factor), 
					                                                        (int)(graphics.getHeight() *factor), true);
			setGraphics(resizeBMP);
		}
		}
		catch(IllegalArgumentException e)
		{
			Log.e("Error", e.toString());
		}
	}
	
	public int getY() 
	{
		return y;
	}
	
	public void setY(int y) 
	{
		this.y = y;
		
		updateTranform();
	}
		
	/**
	 * Recycles the previous bitmap and the drawable's bitmap, wraps bmp in a new drawable and sets
	 * firstLoad so the next load re-centres and refits it.
	 */
	public void setGraphics(Bitmap bmp) 
	{
		if(graphics!=null)
		{
			graphics.recycle();
			graphics = null;
		}
		graphics = bmp;
		firstLoad = true;
		//SET THE DRAWABLE 
		if(drawable!=null)
		{
			drawable.getBitmap().recycle();
			drawable=null;
		}
		
		drawable = new BitmapDrawable(bmp);
		drawable.setCallback(null);
	}
		
	public int getX() 
	{
		return x;
	}
	
	public void setX(int x) 
	{
		this.x = x;
		
		updateTranform();
	}
	
	public float getRotation()
	{
		return rotation;
	}

	public void setRotation(float rotation)
	{
		this.rotation = rotation;
		
		updateTranform();
	}
	
	public Matrix getTransform()
	{
		return transform;
	}
	
	/**
	 * Translates to (x, y), then rotates by rotation degrees around the bitmap's centre at that
	 * position; a 100x60 bitmap at (10, 20) turns about (60, 50).
	 */
	protected void updateTranform()
	{
		transform.reset();
		transform.setTranslate(x, y);
		
		if(graphics!=null)
		{
	        transform.postRotate(rotation, x + graphics.getWidth()/2, y + graphics.getHeight()/2);
		}        
		
	}
	
	public void scale(float sx, float sy)
	{
		mScaleX = sx;
		mScaleY = sy;
		
		updateTranform();
	}
	
	/**
	 * Drops the matrix and bitmap reference without recycling and resets x and y.
	 */
	public void destroy()
	{
		transform = null;
		graphics = null;
		y=0;
		x=0;		
	}
	
	public Bitmap getOrGinalGraphics()
	{
		return orGinalGraphics;
	}
	
	/**
	 * Recycles any previous original before keeping bmp.
	 */
	public void setOrGinalGraphics(Bitmap bmp)
	{
		if(orGinalGraphics!=null)
		{
			orGinalGraphics.recycle();
			orGinalGraphics=null;
			
		}
		
		orGinalGraphics=bmp;
	}
	
	private boolean firstLoad = true;
	
	/**
	 * Orders the display sides by orientation: landscape takes the larger pixel side as width,
	 * otherwise the smaller, so 1080x1920 metrics give 1920x1080 in landscape.
	 */
	private void getMetrics(Resources res)
	{
		DisplayMetrics metrics = res.getDisplayMetrics();
		
		displayWidth = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
				? Math.max(metrics.widthPixels, metrics.heightPixels) : Math.min(metrics.widthPixels, metrics.heightPixels);
		displayHeight = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
				? Math.min(metrics.widthPixels, metrics.heightPixels) : Math.max(metrics.widthPixels, metrics.heightPixels);
		
	}
	
	/**
	 * Needs a drawable or graphics. A first load centres the image and scales its longer side to
	 * fill that display side, e.g. 400x200 on a 1080-wide portrait display gives 2.7 on both axes.
	 * Later loads keep the saved centre and scale, moving the centre onto the display edge when
	 * the saved box was wholly off that side; the angle is reset to 0 either way.
	 */
	public void load(Resources res)
	{		
		getMetrics(res);
		
		float cx, cy, sx=1, sy=1;
		if (drawable == null && graphics != null)
		{
			drawable = new BitmapDrawable(graphics);
			drawable.setCallback(null);
		}
		width = drawable.getIntrinsicWidth();
		height = drawable.getIntrinsicHeight();
		
		if (firstLoad)
		{
			// Just starting - center it on the screen at a reasonable size
			cx = displayWidth/2;
			cy = displayHeight/2;
			if(width>height)
			{
				sy=sx=(float)displayWidth/width;
			}
			else
			{
				sy=sx=(float)displayHeight/height;
			}
		
			firstLoad = false;
		}
		else
		{
			// Reloading after being unloaded.  Keep same position/scale/angle; just make sure we're still visible.
			cx = centerX;
			cy = centerY;
			sx = scaleX;
			sy = scaleY;

			if (maxX < SCREEN_MARGIN)
			{
				cx = SCREEN_MARGIN;
			}
			else if (minX > displayWidth - SCREEN_MARGIN)
				cx = displayWidth - SCREEN_MARGIN;

			if (maxY < SCREEN_MARGIN)
			{
				cy = SCREEN_MARGIN;
			}
			else if (minY > displayHeight - SCREEN_MARGIN)
				cy = displayHeight - SCREEN_MARGIN;
		}
		
		setPos(cx, cy, sx, sy, 0.0f);
	}
	
	/**
	 * Drops only the drawable; placement survives and load rebuilds the drawable from graphics.
	 */
	public void unload()
	{
		drawable = null;
	}
	
	/**
	 * Returns false, leaving the placement unchanged, when the private setPos rejects the new
	 * position.
	 */
	public boolean setPos(MultiTouchController.PositionAndScale newImgPosAndScale) 
	{        
        return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(),
                    ((mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0) ? newImgPosAndScale.getScaleX() 
                            : newImgPosAndScale.getScale(),
                    ((mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0) ? newImgPosAndScale.getScaleY() 
                            : newImgPosAndScale.getScale(),
                    newImgPosAndScale.getAngle());
    
    }
	
	/**
	 * width/2 is integer division, so a 201-wide image uses 100; width 200, scaleX 1.5 and centerX
	 * 50 give minX -100 and maxX 200. Fields change only when part of the box overlaps the
	 * display.
	 */
	private boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle)
	{
		
		float ws=width/2*scaleX;
		float hs=height/2*scaleY;
		
		float newMinX = centerX - ws;
		float newMinY = centerY - hs;
		float newMaxX = centerX + ws;
		float newMaxY = centerY + hs;
		
		if ((newMinX > (displayWidth - SCREEN_MARGIN)) || (newMaxX < SCREEN_MARGIN) || (newMinY > (displayHeight - SCREEN_MARGIN)) || (newMaxY < SCREEN_MARGIN))
		{
			return false;
		}
		
		this.centerX = centerX;
		this.centerY = centerY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.angle = angle;
		minX = newMinX;
		minY = newMinY;
		maxX = newMaxX;
		maxY = newMaxY;
		return true;
	}
	
	public BitmapDrawable getBitmapDrawable()
	{
		return drawable;
	}
	
	/**
	 * Tests the axis-aligned box with inclusive edges; the angle is not applied.
	 */
	public boolean containsPoint(float scrnX, float scrnY)
	{
		return (scrnX >= minX) && (scrnX <= maxX) && (scrnY >= minY) && (scrnY <= maxY);
	}
	
	/**
	 * Stretches the drawable over the current box. Text is painted first at size 60 with its
	 * baseline at the box's top-left corner, so it sits above the box and the image is drawn after
	 * it.
	 */
	public void draw(Canvas canvas)
	{
		Log.d("DATA",""+minX+" Y "+minY);
		  drawable.setBounds((int)minX, (int)minY, (int)maxX, (int)maxY);
		  if(text!=null && text .length()>0 )
		  {
			  textPaint.setTextSize(60);
			  canvas.drawText(getText(), minX, minY, textPaint);
		  }
		  drawable.draw(canvas);
	}

	/**
	 * Midpoint of the box, equal to centerX after setPos.
	 */
	public float getDx()
	{
	return (maxX + minX)/2;	
	}

	public float getDy()
	{
	return (maxY + minY)/2;	
	}
	
	/**
	 * Radians to degrees, e.g. PI/2 gives 90.
	 */
	public float getCalculatedAngle()
	{
	return angle * 180 / (float)Math.PI;
		
	}

	public BitmapDrawable getDrawable() {
		
		return drawable;
	}

	public int getWidth() 
	{
		return width;
	}

	public int getHeight() 
	{
		return height;
	}

	public float getCenterX() 
	{
		return centerX;
	}

	public float getCenterY() 
	{
		return centerY;
	}

	public float getScaleX() 
	{
		return scaleX;
	}

	public float getScaleY() 
	{
		return scaleY;
	}

	public float getAngle() 
	{
		return angle;
	}

	public float getMinX() 
	{
		return minX;
	}

	public float getMaxX() 
	{
		return maxX;
	}

	public float getMinY() 
	{
		return minY;
	}

	public float getMaxY() 
	{
		return maxY;
	}

	public float getOrGinalScale()
	{
		return orGinalScale;
	}

	public void setOrGinalScale(float orGinalScale) 
	{
		this.orGinalScale = orGinalScale;
	}

}
