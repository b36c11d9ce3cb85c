/*
 * Uploads one local image to Flickr while showing a progress dialog whose value is simulated
 * rather than measured. onPreExecute shows the dialog and starts a one-second timer that advances
 * valuePer. doInBackground builds an authenticated client from the OAuth token, decodes the file
 * at a reduced sample size, rotates it by its EXIF orientation and shrinks it to fit the screen
 * width. It then compresses the image to JPEG and uploads it as public and friend-visible with the
 * given title and description. Every exit path goes through endResponse, which drives the bar to
 * 100 and dismisses the dialog before onPostExecute reports the result to the listener with code
 * 601.
 */
package com.velvino.khachack.flickr.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.uploader.UploadMetaData;
import com.velvino.khachack.R;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.utils.Utils;
import com.velvino.khachack.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.xml.sax.SAXException;

/**
 * A task that uploads an image to flickr
 *
 */

public class UploadPhotoTask extends AsyncTask<OAuth, Void, String> {

	/**
	 * Holds the upload id returned by Flickr; it stays null when decoding or uploading fails.
	 */
	String	response	= null;
    private Uri mImageUri;
    private String mTitle;
    private String mDesc;
    private Context mContext;
    /**
     * JPEG quality for Bitmap.compress, from 0 (smallest file) to 100 (best quality).
     */
    private int ratio;
    private DownloadListener mListener;
    private Timer timer;
    /**
     * Simulated progress percentage, written both by the timer thread and by endResponse on the
     * background thread; it is reset to 0 once the dialog closes.
     */
    private int valuePer;
    private ProgressDialog mDialog;
    private AlertDialog cancelDialog;
    private Random r;
    public UploadPhotoTask(DownloadListener listner, Context context,
    		Uri imageUri, String desc, String title, int ratio)
    {
        mContext = context;
        mListener = listner;
        mImageUri = imageUri;
        mDesc = desc;
        mTitle = title;
        this.ratio = ratio;

        mDialog = new ProgressDialog(context);
        timer = new Timer();
        r = new Random();

    }
    
    /**
     * Drops references to the caller's objects; it does not stop the timer or dismiss the dialog.
     */
    public void clear()
    {
        mContext = null;
        mListener = null;
        mImageUri = null;
        mDesc = null;
        mTitle = null;
        mDialog = null;
        response = null;
        timer = null;
    }

	@Override
	protected void onPreExecute() {
		showProgress();
		super.onPreExecute();
	}

	private void showProgress(){
		mDialog.setTitle("Uploading Image");
		mDialog.setMax(100);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		// Cancelling the dialog tells the listener that sharing goes on in the background, using
		// code 601, while doInBackground keeps running.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

	        @Override
	        public void onCancel(DialogInterface dialog) {
	            mListener.onError(601,
	            		mContext.getString(R.string.sharing_background));
	        }
	    });
		mDialog.show();

		// Simulated progress while the upload runs
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {

				// Each tick adds 5 to 14 below 50, then 1 to 4 up to 85, then 1 at a time. From
				// any start the timer stops advancing at exactly 95: for example 84 plus 4 gives
				// 88, then single steps reach 95. Only endResponse takes the bar to 100.
				if(valuePer < 50){
					mDialog.setProgress(valuePer);
					valuePer += (r.nextInt(10) + 5);
				} else if(valuePer >= 50 && valuePer < 85){
					mDialog.setProgress(valuePer);
					valuePer += (r.nextInt(4) + 1);
				} else if(valuePer >= 85 && valuePer < 95){
					mDialog.setProgress(valuePer);
					valuePer += 1;
				} else{
					mDialog.setProgress(valuePer);
				}



			}
		}, 0, 1000);
	}

	@Override
	protected String doInBackground(OAuth... params) {

		//reconstruct auth object from saved params
		OAuth oauth = params[0];
		OAuthToken token = oauth.getToken();


		// First of all we need a Flickr instance
		Flickr flickr = FlickrController.getInstance().getFlickrAuthed(token.getOauthToken(),
				token.getOauthTokenSecret());

    	//Get the image for upload
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int mImgOrientation;
		Bitmap mCameraBitmap = extractBitmap(mImageUri, mContext);
		// A null bitmap means the file could not be decoded; the task still goes through
		// endResponse, so the dialog closes before the error is reported.
		if (mCameraBitmap == null) {
			return endResponse(null);
		}
		mImgOrientation = (rotationForImage(mContext, mImageUri));
		mCameraBitmap = Utils.getUtils(mContext).setImage(mImgOrientation, mCameraBitmap);

		// Images wider than the screen are scaled to the screen width minus 10 pixels, keeping
		// their aspect ratio.
		if (mCameraBitmap.getWidth() > ViewUtils.getInstance(mContext).getmScreenWidth()) {
			mCameraBitmap = getResizedBitmap(mCameraBitmap, ViewUtils.getInstance(mContext).getmScreenWidth() - 10);
		}

        mCameraBitmap.compress(Bitmap.CompressFormat.JPEG, ratio, bos);

        byte[] data = bos.toByteArray();

        //Set the meta data
        try {
        	UploadMetaData metaData = new UploadMetaData();
            metaData.setPublicFlag(true);
            metaData.setFriendFlag(true);
            metaData.setDescription(mDesc);

            //Upload and get upload id
            response = flickr.getUploader().upload(mTitle, data, metaData);
            Log.e("response", response);

        } catch (IOException e) {
        	e.printStackTrace();

        	return endResponse(null);

		} catch (FlickrException e)
		{
        	e.printStackTrace();

        	return endResponse(null);

		} catch (SAXException e) {
        	e.printStackTrace();

        	return endResponse(null);


		}

		return endResponse(response);
	}

	/**
	 * Polls every 500 ms until cancelProgressDialog reports completion, so the background thread
	 * blocks until the bar reaches 100 and the dialog is dismissed; the response passes through
	 * unchanged.
	 */
	private String endResponse(String response){

		boolean isComplete = false;
		do{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(cancelProgressDialog()){
				isComplete = true;
			}
		} while(!isComplete);

		return response;
	}

	@Override
	protected void onPostExecute(String result)
	{

		// A null result covers both decode failures and upload failures.
		if(result != null){
			mListener.onSuccess(601, result, null);
		} else {
			mListener.onError(601,
			        "There was some problem while trying to post to Twitter. Please try again in some time!");
		}
	}

	/**
	 * Each call adds a larger jump the further the bar is from 100. For valuePer 30 the remaining
	 * count is 70, so it adds 5 to 9. From 95 the count is 5, so it adds 10 to 14, and the next
	 * call sees at least 100, dismisses both dialogs, stops the timer and resets valuePer to 0.
	 */
	private boolean cancelProgressDialog(){
		boolean isComplete = false;
		int startCount = 100;
		int count = startCount - valuePer;

		// When valuePer is 0 the count equals 100, and the call completes at once without touching
		// the dialog.
		if(count==startCount){
			isComplete = true;
		} else if(valuePer >= 100){
			try{
				cancelDialog.dismiss();
			} catch(Exception e){

			}

			mDialog.setProgress(100);
			mDialog.dismiss();

			timer.cancel();
			valuePer = 0;
			isComplete = true;
		}
		else{
			if(count >= 80 && count < 100){
				valuePer = valuePer + (r.nextInt(4) + 1);
			} else if(count >= 50 && count < 80){
				valuePer = valuePer + (r.nextInt(5) + 5);
			} else if(count < 50){
				valuePer = valuePer + (r.nextInt(5) + 10);
			}
			mDialog.setProgress(valuePer);
		}

		return isComplete;
	}

	/**
	 * Scales both axes by the same factor. For a 2000 by 1500 bitmap and newWidth 1070, the aspect
	 * ratio is about 1.333, the new height about 802.5 and both scales about 0.535.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float aspectRatio = width / (float) height;
        float hieght = newWidth / aspectRatio;
        Matrix matrix = new Matrix();
        matrix.postScale(newWidth / (float) width, hieght / (float) height);
        return Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, true);
    }

	/**
	 * Reads the EXIF orientation of the file at uri's path and turns it into degrees; an
	 * unreadable file gives 0.
	 */
	private int rotationForImage(Context context, Uri uri) {
        int rotate = 0;

        try {
            ExifInterface exif;
            exif = new ExifInterface(uri.getPath());
            rotate = exifRotateInfo(exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL));

        } catch (IOException e1) {

            e1.printStackTrace();
        }
        return rotate;
    }

	/**
	 * Only the three plain rotations map to degrees; normal and every other orientation value,
	 * such as mirrored ones, give 0.
	 */
	private int exifRotateInfo(int orientation) {
        int rotate = 0;

        switch (orientation) {
        case ExifInterface.ORIENTATION_NORMAL:
            rotate = 0;
            break;
        case ExifInterface.ORIENTATION_ROTATE_90:
            rotate = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            rotate = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            rotate = 270;
            break;
        }

        return rotate;
    }

	private Bitmap extractBitmap(Uri mUri, Context context) {
        Bitmap mBitmap = null;

        URI uri;

        try {
            uri = new URI(mUri.toString());
            mBitmap = getPreview(uri, context);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return mBitmap;
    }

	/**
	 * First decodes only the bounds, and a width or height of -1 means the file is not a decodable
	 * image. The real decode then uses a sample size that ViewUtils computes from those bounds and
	 * the screen size.
	 */
	private Bitmap getPreview(URI uri, Context context) {
		File file = new File(uri.getPath());

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        if (o.outWidth == -1 || o.outHeight == -1) {
            return null;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inPurgeable = true;
        o2.inSampleSize = ViewUtils.getInstance(context.getApplicationContext())
                .calculateInSampleSize(o, ViewUtils.getInstance(context).getmScreenWidth(),
                        ViewUtils.getInstance(context).getmScreenHeight());
        return BitmapFactory.decodeFile(file.getPath(), o2);
	}

}
