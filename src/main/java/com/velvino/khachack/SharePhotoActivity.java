/*
 * Lets the user add a caption or tweet text to a photo file and share it to Facebook, Flickr,
 * Twitter or circles, chosen by the "item_identifier" extra (200, 202, 201 or 204). onCreate and
 * init decode a screen-sized bitmap and set up the text limit. A send then goes through
 * sharePhoto, which joins the parts with the "-----" separator and calls placeRequest. For the
 * three networks, placeRequest splits that string into the shared values array and opens a quality
 * dialog whose choice calls shareToFb, shareToFl or shareToTw; for circles it posts JSON to the
 * server and may follow with one Twitter direct message per returned id. onSuccess and onError
 * reset requestExecuting, show the result and finish the activity, while a timer-driven progress
 * dialog (valuePer) covers the Facebook upload.
 */
package com.velvino.khachack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.twitter.TwitterWorker;
import com.velvino.khachack.utils.AppConstants;
import com.velvino.khachack.utils.Utils;
import com.velvino.khachack.utils.ViewUtils;
import com.velvino.khachack.utils.viewutils.SBImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import twitter4j.internal.org.json.JSONArray;
import twitter4j.internal.org.json.JSONException;
import twitter4j.internal.org.json.JSONObject;

/**
 * An activity that shares a photo to Facebook, Flickr, Twitter or circles.
 *
 */
public class SharePhotoActivity extends ActivityRequestCustomTitle{
	/**
	 * Remaining-character limit shown in the counter; 0 means no limit or counter. init sets it
	 * from the share target and sendDirectTwitterMessages later overwrites it.
	 */
	private int mTextCount=114, mImgOrientation;
	private EditText mEtDesc;
	private TextView mTvCount;
	private ImageView mCameraImage;
	private Button mBtnSend;
	private Uri mImageUri;
	private String mCircleId, shareUrl, mFilePath, mDesc, mCircleName, mFileName;
	/**
	 * Dialog ids passed to showDialog, one per network; onCreateDialog branches on them to pick
	 * the upload and the error code.
	 */
	private static final int UPLOAD_FB=671, UPLOAD_FL=673, UPLOAD_TW=672;
	/**
	 * Separator used both to build and to split every request payload in this activity.
	 */
	private static final String SPLIT_TEXT = "-----";
    /**
     * Number of circle ids at the front of the circle payload; the description sits at this index
     * after splitting.
     */
    private int circleCount;
	public TwitterWorker mTwitter;
	private final String TAG = getClass().getSimpleName();
	private int mItemIdentifier;

	    private File imageFile;
	    @Override
	    public void intruptOnDestroy() {
			if (((SBImage)findViewById(R.id.photoImage)) != null) {
				((SBImage)findViewById(R.id.photoImage)).setImageBitmap(null);
				((SBImage)findViewById(R.id.photoImage)).clear();
			}
			clear();
	    }
	    
		@Override
		protected Dialog onCreateDialog(final int id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Bytes in the decoded bitmap, or 0 when none was decoded, so every label then reads 0
			// KB.
			int sizeOfBitmap = getBitmapSize();
			//Approximate size for each quality option
			CharSequence[] items = {"Small "+"("+new DecimalFormat("#####.##").format(sizeOfBitmap*0.33/1000)+" KB)", 
					"Medium " +"("+new DecimalFormat("#####.##").format(sizeOfBitmap*0.66/1000)+" KB)" , 
					"Actual Size " +"("+new DecimalFormat("#####.##").format(sizeOfBitmap/1000)+" KB)"};
			builder.setTitle(getString(R.string.upload_title));
			// Android caches dialogs created by showDialog per id, so these labels are computed
			// only on the first request for each network.
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					bos= new ByteArrayOutputStream();
					// With no decoded bitmap, picking an item does nothing and no upload starts.
					if (mCameraBitmap != null) {
						if(item == 0){
							// Only the Facebook path compresses into bos; every item still passes
							// its quality (33, 66 or 100) to the share method.
							if(id==UPLOAD_FB){
								mCameraBitmap.compress(Bitmap.CompressFormat.JPEG, 33,bos);
							}
							shareSSN(id, 33);
						} 
						else if(item == 1) {
							if(id==UPLOAD_FB){
								mCameraBitmap.compress(Bitmap.CompressFormat.JPEG, 66,bos);
							}
							shareSSN(id, 66);
						} else{ 
							if(id==UPLOAD_FB){
								mCameraBitmap.compress(Bitmap.CompressFormat.JPEG, 100,bos);
							}
							shareSSN(id, 100);
						}    
					} 
				}
				private void shareSSN(final int id, final int value){
					if(id==UPLOAD_FB){
						shareToFb(value);
					} 
					else if(id==UPLOAD_FL){
						shareToFl(value);
					}
					else if(id==UPLOAD_TW){
						shareToTw(value);
					}
				}
			});
			// Backing out of the dialog reports the matching request code (600, 601 or 602) as an
			// error instead of uploading.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(id==UPLOAD_FB){
						updateControllerOnError(600, null);
					} 
					else if(id==UPLOAD_FL){
						updateControllerOnError(601, null);
					}
					else if(id==UPLOAD_TW){
						updateControllerOnError(602, null);
					} 
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return alert;
		}
		//Share image to Facebook
		private void shareToFb(int value){
			// values comes from placeRequest: index 0 is the image URI and index 1 the caption.
			// String.split drops trailing empty strings, so an empty caption leaves one element.
			Uri imgUri=Uri.parse(values[0]);
			// The progress dialog has to exist before the post, because onSuccess for 600 later
			// animates it to 100 through endResponse.
			showProgressDialog();
			if(values.length >1){
				FacebookHelper.getInstance(getApplicationContext()).
				postImageonWall(this, values[1], imgUri, value, ViewUtils.getInstance(this).getmScreenWidth(),ViewUtils.getInstance(this).calculateInSampleSize(new BitmapFactory.Options(),ViewUtils.getInstance(this).getmScreenWidth(), ViewUtils.getInstance(this).getmScreenHeight()),rotationForImage(this, imageFile));
			} else{
				FacebookHelper.getInstance(getApplicationContext()).
				postImageonWall(this, "", imgUri, value, ViewUtils.getInstance(this).getmScreenWidth(),ViewUtils.getInstance(this).calculateInSampleSize(new BitmapFactory.Options(),ViewUtils.getInstance(this).getmScreenWidth(), ViewUtils.getInstance(this).getmScreenHeight()),rotationForImage(this, imageFile));

			}

		}

		//Share image to Flickr
		private void shareToFl(int value){
			String comment = "";
			Uri imgUri=Uri.parse(values[0]);
			// For Flickr, values is URI, file name, description. "uri-----Untitled-----" splits to
			// two elements, so the comment falls back to "".
			if(values.length>2){
				comment = values[2];
			}
			else{
				comment = "";
			}
			FlickrController.getInstance(this).uploadPhoto(this, this, imgUri, comment, values[1],value);		
		}

		//Share image to Twitter
		private void shareToTw(int value){
			Uri imgUri=Uri.parse(values[0]);
			String mMessage = "";
			// Same layout as Flickr: index 1 is the file name and index 2 the optional tweet text.
			if(values.length>2){
				mMessage = values[2];
			}
			else{
				mMessage = "";
			}
			TwitterWorker.getInstance(this).postMediaTweet(this, this, mMessage, imgUri, values[1], value);		
		}


		private int getBitmapSize(){
			int size=0;
			if(mCameraBitmap==null){
				return size;
			} else{
				// getByteCount only exists from API 12. Before that the size is row bytes times
				// height, for example 1600 row bytes by 600 rows gives 960,000.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1){
					size=mCameraBitmap.getRowBytes()*mCameraBitmap.getHeight();
				} else{
					size=mCameraBitmap.getByteCount();

				}
			}
			return size;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.share_photo_msg);
			super.setCustomTitleBar("Share Photo");
			mActionBar.setValuesForTitleBar("Share Photo", this);

			// The circle id string may hold several ids joined by the separator;
			// sharePhotoToCircle splits it using circleCount, which defaults to 1.
			mCircleId  = getIntent().getStringExtra("item_type");
			uploadId = getIntent().getStringExtra("timephotoid");
			isPoster = getIntent().getBooleanExtra("poster", false);
			circleCount = getIntent().getIntExtra("CIRCLE_COUNT",1);
			mActionBar.setAdditionalTitle("Share Photo", mCircleId, this);
			mCircleName  = getIntent().getStringExtra("Circle Name");
			// A circle name, when given, replaces the id set just above as the additional title.
			if(mCircleName != null){
				mActionBar.setAdditionalTitle("Share Photo", mCircleName, this);
			}
			init();
		}


	    private InputFilter[] fltArray;
	    
		private void init(){
			// -1 when the extra is missing, which matches no branch below and no share target.
			mItemIdentifier = getIntent().getIntExtra("item_identifier", -1);
			mImageUri = getIntent().getData();
			mFileName = getIntent().getStringExtra("name");
			if (mFileName == null || mFileName.length() == 0) mFileName = "Untitled";
			mTvCount = (TextView) findViewById(R.id.txt_count);
			mCameraImage = (ImageView) findViewById(R.id.photo_posted);
			mBtnSend = (Button) findViewById(R.id.btn_send);
			mEtDesc =(EditText) findViewById(R.id.edit_comments);
			mFilePath = getIntent().getStringExtra("FILE_ABSLOUTE_PATH");
			// The URI is rebuilt from the file path extra, replacing the one from getData; the
			// bitmap is decoded from the same path.
			mImageUri=Uri.parse(mFilePath);
			getThumbnail(this, mFilePath);
		    fltArray = new InputFilter[1];
			// Facebook and Flickr captions have no length cap. Twitter is capped at 114 and
			// circles at 80, and the LengthFilter stops typing past the cap.
			if(mItemIdentifier == 200 || mItemIdentifier == 202){
				mTextCount=0;
				mEtDesc.setHint("Add caption");
				mTvCount.setVisibility(View.GONE);
			} 
			else if(mItemIdentifier == 201){
				mTextCount=114;
				mTvCount.setText(new StringBuilder().append(mTextCount).toString());
				mEtDesc.setHint("Add Tweet");
			    fltArray[0] = new InputFilter.LengthFilter(mTextCount);
				mBtnSend.setText("Tweet");
				mEtDesc.setFilters(fltArray);
			}
			else if(mItemIdentifier == 204){
				mTextCount=80;
				mTvCount.setText(new StringBuilder().append(mTextCount).toString());
		        fltArray[0] = new InputFilter.LengthFilter(mTextCount);
				mEtDesc.setFilters(fltArray);
			}
			mEtDesc.setOnEditorActionListener(new EditText.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The keyboard Send action follows the same guard as the send button, so a
					// second tap while a request runs only shows a toast.
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						if (requestExecuting) {
							showToast(getString(R.string.please_wait));
						}  else {
							if (isNetworkConnected()) {
								sharePhoto(mItemIdentifier);
							}
						}
						return true;
					}
					return false;
				}
			});
			mEtDesc.addTextChangedListener(new TextWatcher (){

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Remaining count is limit minus length, shown as 0 at or past the limit: 20
					// characters under 114 shows 94. Skipped when there is no limit.
					if(mTextCount >0){
						if(mEtDesc.getText().length()<mTextCount){
							mTvCount.setText(new StringBuilder().append(mTextCount-mEtDesc.getText().length()).toString());
						}else mTvCount.setText("0");
						
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
				}});
			mBtnSend.setOnClickListener(this);
			mCameraImage.setImageBitmap(mCameraBitmap);
		}

		@Override
		public void onClick(View v) {

			super.onClick(v);
			if (requestExecuting) {
				showToast(getString(R.string.please_wait));
			}  else {
				if (isNetworkConnected()) {
					sharePhoto(mItemIdentifier);
				}
			}
		}


		private void sharePhoto(int value){
			// Set before dispatch and cleared only in onSuccess or onError, which blocks duplicate
			// sends in the meantime.
			requestExecuting = true;
			mDesc=mEtDesc.getText().toString();
			mEtDesc.setHint("Add Comment");
			Utils.getUtils(getApplicationContext()).hideKeyBoard(this);
			if(value==200){
				if(mCameraBitmap!=null){
					// Facebook payload omits the file name, so values[1] is the caption, while the
					// Flickr and Twitter payloads carry the file name at index 1.
					String mItems=mImageUri+SPLIT_TEXT+mDesc;
					placeRequest(600, this, this, mItems);
				}
			} 
			else if(value==202){
				String mItems=mImageUri+SPLIT_TEXT+mFileName+SPLIT_TEXT+mDesc;
				if(mImageUri!=null){
					placeRequest(601, this, this, mItems);
				}
			}
			else if(value==201){
				if(mImageUri!=null){
					String details = mImageUri+SPLIT_TEXT+mFileName+SPLIT_TEXT+mDesc;
					placeRequest(602, this, this, details);
				}
			}
			else if(value==204){
				// Circle payload is the id string then the description: ids "a-----b" and text
				// "hi" become "a-----b-----hi".
				String mapToPost=mCircleId+SPLIT_TEXT+ mDesc;
				placeRequest(610, this, this, mapToPost);
			}
		}



		@Override
		public void placeRequest(int value, Context context, DownloadListener downloadListener, Object mapItems){
			// The base class runs first for every code; this override then routes by code.
			super.placeRequest(value, context, downloadListener, mapItems);
			if(value==600){ //Share image to Facebook
				// values is shared state that the dialog callbacks read later, so it must be set
				// before showDialog.
				values = mapItems.toString().split(SPLIT_TEXT);
				showDialog(UPLOAD_FB);
			} 
			else if(value==601){ //Share image to Flickr
				values = mapItems.toString().split(SPLIT_TEXT);
				showDialog(UPLOAD_FL);
			}
			else if(value==602){ //Share image to Twitter
				values = mapItems.toString().split(SPLIT_TEXT);
				showDialog(UPLOAD_TW);
			}
			else if(value==610){
				sharePhotoToCircle(context, mapItems, value);
			}
			else if(value==820){
				onTwitter();
			}
			else if(value == 603){
				String[] values = null;
				String mesg = null;
				String link = null;
				String twid = null;
				// Payload is Twitter id, message, link. An empty message still yields three parts,
				// since "5----------url" splits to "5", "" and "url". The id must parse as an
				// integer.
				values = mapItems.toString().split(SPLIT_TEXT);
				twid = values[0];
				mesg = values[1];
				link = values[2];
				TwitterWorker.getInstance(context).sendTweet(Integer.valueOf(twid), mesg, link, downloadListener);
			}
			else if(value == 860){
				String taggedArray[] = null;
				if(AppConstants.getInstance(this).photoOptionsModel.getTaggedFaces()!=null)
				{
					taggedArray = new String[AppConstants.getInstance(this).photoOptionsModel.getTaggedFaces().size()];
					for(int index=0;index <AppConstants.getInstance(this).photoOptionsModel.getTaggedFaces().size();index++){
						// Each tagged face entry is split and its first part dropped; parts 1 to 3
						// are rejoined for the tag request along with the
						// "postId-----width-----height" payload.
						String tagArray[] = AppConstants.getInstance(this).photoOptionsModel.getTaggedFaces().get(index).split("-----");
						String stringBuilder = tagArray[1] + "-----" + tagArray[2] + "-----" +tagArray[3];
						taggedArray[index]=stringBuilder;
					}
				}
				FacebookHelper.getInstance(context).tagPhoto(SharePhotoActivity.this, mapItems.toString(), taggedArray);
			}
		}


		private int valuePer;
		private Random random;
		private Timer timer;
		private ProgressDialog mProgressDialog;
		/**
		 * isCancelled marks a user-dismissed progress dialog. twitterWorking holds back the finish
		 * in onSuccess until all direct messages have answered. twitterError records that at least
		 * one message failed.
		 */
		private boolean isCancelled=false, twitterError, isPoster, twitterWorking, requestExecuting;
		private String twitterErrorMsg;
		private void showProgressDialog() {
			mProgressDialog = new ProgressDialog(SharePhotoActivity.this);
			timer = new Timer();
			random = new Random();
			mProgressDialog.setTitle("Uploading Image");
			// Cancelling the progress dialog ends the screen through onError(600), which shows a
			// toast saying sharing continues in the background.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isCancelled=true;
					onError(600, getString(R.string.sharing_background));
				}
			});
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
			// Fake progress ticks every second: below 50 it adds 5 to 14, from 50 to 84 it adds 1
			// to 4, from 85 to 94 it adds 1, and then it holds, so it stalls until a response
			// arrives.
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					if(valuePer<50){
						mProgressDialog.setProgress(valuePer);
						valuePer=valuePer+(random.nextInt(10)+5);
					} else if(valuePer>=50&&valuePer<85){
						mProgressDialog.setProgress(valuePer);
						valuePer=valuePer+(random.nextInt(4)+1);
					} else if(valuePer>=85&&valuePer<95){
						mProgressDialog.setProgress(valuePer);
						valuePer=valuePer+1;
					} else {
						mProgressDialog.setProgress(valuePer);
					}

				}
			}, 0, 1000);
		}


		private ByteArrayOutputStream bos;
		private Map<String, Object> map;
		private String[] values;
		private String postId, uploadId;
		private JSONArray twitterIds;
		private int twitterCount;
		private void sharePhotoToCircle(Context context, Object payload, int value){
			// uploadId comes from the "timephotoid" extra; without it no server call is made and
			// an error is reported.
			if(uploadId!=null){
				map=new WeakHashMap<String, Object>();
				String[] circleValues = payload.toString().split(SPLIT_TEXT);
				// Description is the element right after the circleCount ids. "a-----b-----hi"
				// with 2 circles gives "hi", while "a-----b" gives "".
				if(circleValues.length>circleCount){
					mDesc = circleValues[circleCount];
				} else {
					mDesc="";
				}
				// The server receives a JSON array of the circle ids, the message and the client
				// name. The request runs under code 610, so onSuccess goes to
				// parseShareToCirclesResponse.
				map.put("circles", writeCircleJson(circleValues));
				map.put("message", mDesc);
				map.put("client_app", "android");
				placeServerRequest("http://api.photo-sharing.example/api/photos/"+ uploadId + "/share", map, 0, 
						"JSON", context, true,value);
			} else {
				updateControllerOnError(value, "Image not Uploaded. Please try again."); 
			}
		}




		private String writeCircleJson(String[] value) {
			JSONArray circles = null;
			circles = new JSONArray();
			try {
				// Only the first circleCount elements are treated as ids: ["a","b","hi"] with 2
				// circles gives [{"id":"a"},{"id":"b"}].
				for (int index = 0; index < circleCount; index++) {
					JSONObject obj =  new JSONObject();
					obj.put("id", value[index]);			
					circles.put(obj);
				}
			} catch (JSONException ex) {
				Log.e("Error", ex.getMessage());
			}
			return circles.toString();
		}
		public void getThumbnail(Context context, String imgUrl) {
				try 
				{
					  // The file is created only once, so later calls reuse the first path.
					  if(imageFile==null)
					  imageFile = new File(imgUrl);
					  decodeSampledBitmapFromFile(imageFile, 150, 150,false);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
			}
		}
		public synchronized void decodeSampledBitmapFromFile(File path, int reqWidth, int reqHeight,boolean isbitmap) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			//Parsing options to get height and width of the bitmap
			options.inJustDecodeBounds = true;
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(path);
				android.graphics.BitmapFactory.decodeStream(inputStream, null, options);
				inputStream.close();
				//Getting width and height from BitmapFactory.Options()
				BitmapFactory.Options options1 = new BitmapFactory.Options();
				// Sample size is computed against the screen dimensions. RGB_565 uses 2 bytes per
				// pixel, half of ARGB_8888.
				options1.inSampleSize = calculateInSampleSize(options, getmScreenWidth(), getmScreenHeight());
				options1.inJustDecodeBounds = false;
				options1.inPreferredConfig = Bitmap.Config.RGB_565;
				options1.inPurgeable = true;
				// Decoding the sampled bitmap from the file
				inputStream = new FileInputStream(path); 
				mCameraBitmap=android.graphics.BitmapFactory.decodeStream(inputStream, null, options1);
				inputStream.close();
				// EXIF rotation is applied before the width check, so the check sees the displayed
				// orientation.
				mImgOrientation=rotationForImage(SharePhotoActivity.this, imageFile);
				mCameraBitmap=Utils.setImage(mImgOrientation, mCameraBitmap);
				// Images wider than the screen are scaled down to the screen width minus
				// getDimension(10).
				if (mCameraBitmap.getWidth()>getmScreenWidth()) {
					mCameraBitmap=getResizedBitmap(mCameraBitmap, getmScreenWidth()-getDimension(10.00f)); 
				}
				if(isbitmap)
					((SBImage)findViewById(R.id.photoImage)).setImageBitmap(mCameraBitmap);
				
			}catch (Exception ex) {
				 Log.e(TAG,ex.getMessage());
			}
			catch (OutOfMemoryError ex) {	
			}
			finally {
				Utils.close(inputStream);
			}
		}
		
	    private void parseShareToCirclesResponse(String response){
			try {
				shareUrl = new JSONObject(response).getString("share_url");
				// An empty twitter_ids array completes the share at once. Otherwise twitterWorking
				// keeps onSuccess from finishing until every direct message has answered.
				twitterIds = new JSONObject(response).getJSONArray("twitter_ids");
				if(twitterIds.length() == 0){
					updateControllerOnSucess(610, "");
				}
				else{
					twitterWorking=true;
					// When not logged in, login starts through request 820; the messages go out
					// later from the 861 success branch.
					if(SavedPreferences.getInstance(this).isTwitterLogged()){
						sendDirectTwitterMessages();
					}else{
						 if(Utils.getUtils(this).isNetworkAvailable(this)){
							 Utils.getUtils(this).showToast(getString(R.string.login_twitter));
							 onTwitter(this);
						 }else onError(610,getString(R.string.no_network));
					} 
				}
				sendCustomGATarck("Share via : Cirlces");
			} catch (JSONException e) {
				Log.e("Error", e.getMessage());
			}
		}
	    
		/**
		 * Routes through placeRequest with code 820, which calls the no-argument onTwitter and
		 * prepares TwitterWorker.
		 */
		public void onTwitter(DownloadListener listner){
			placeRequest(820, this, listner, null);
		}
		public void onTwitter(){
			startTwitterConnect();
		}
		
		private void startTwitterConnect(){
			mTwitter=TwitterWorker.getInstance(this);
			mTwitter.setListener(this);
			mTwitter.prepareTwitter();
		}
		private void sendDirectTwitterMessages(){
			mTextCount = 88;
			// Sends one 603 request per id, each carrying the id, the description and the share
			// URL.
			for(int i=0; i<twitterIds.length(); i++){
				String msg = null;
				try {
					msg = twitterIds.getJSONObject(i).getJSONObject("twitter_id").getString("tw_id")+SPLIT_TEXT+mDesc+SPLIT_TEXT+shareUrl;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				placeRequest(603, this, this, msg);
			}
		}

		@Override
		public void onSuccess(int requestCode, Object response, DownloadListener listener) {
			super.onSuccess(requestCode, response, listener);
			requestExecuting = false;
			// Runs for the three network uploads only, to clear the Facebook helper state and log
			// an analytics event.
			if(requestCode == 600 || requestCode == 601 || requestCode == 602){
				FacebookHelper.getInstance(this).clear();
				if(requestCode == 600){
					sendCustomGATarck("Share via : Facebook");
				}
				else if(requestCode == 601){
					sendCustomGATarck("Share via : Flickr");
				}
				else if(requestCode == 602){
					sendCustomGATarck("Share via : Twitter");
				}
			}
			else if(requestCode==609){
				Log.e("data", response.toString());
			} 
			else if(requestCode == 603){
				// Successes and failures (in onError) share this counter. Once it equals the
				// number of ids, twitterWorking clears and the final branch below finishes the
				// screen.
				twitterCount++;
				if(twitterIds!=null && twitterCount==twitterIds.length()){
					twitterCount=0;
					twitterWorking = false;
				}
			}
			else if(requestCode == 610){
				parseShareToCirclesResponse(response.toString());
			}
			else if(requestCode == 820){
				TwitterWorker.getInstance(getApplicationContext()).setData(this);
			}
			else if(requestCode==861){
				SavedPreferences.getInstance(getApplicationContext()).saveTwitterAvatar("https://api.twitter.com/1/users/profile_image?screen_name="+TwitterWorker.getInstance(getApplicationContext()).getUsername()+"&size=normal");
				SavedPreferences.getInstance(getApplicationContext()).saveTwitterUserName(TwitterWorker.getInstance(getApplicationContext()).getUsername());
				SavedPreferences.getInstance(getApplicationContext()).saveTwitterId(TwitterWorker.getInstance(getApplicationContext()).getUserId());
				// Direct messages go out when no Twitter id is configured (null, the text "null" or
				// empty) or when it is the logged-in user id. For a different id the session is
				// cleared and login restarts.
				if(SavedPreferences.getInstance(getApplicationContext()).getTwtConfigured()==null||SavedPreferences.getInstance(getApplicationContext()).getTwtConfigured().equals("null")||SavedPreferences.getInstance(getApplicationContext()).getTwtConfigured().length() <=0||
					SavedPreferences.getInstance(getApplicationContext()).getTwtConfigured().equalsIgnoreCase(TwitterWorker.getInstance(getApplicationContext()).getUserId())){
					sendDirectTwitterMessages();
				} else {
					CookieManager.getInstance().removeAllCookie();
	            	Utils.getUtils(getApplicationContext()).showToast("Twitter account is linked to different primary account. Please login with your registered Twitter Account!");
	            	SavedPreferences.getInstance(getApplicationContext()).saveTwitterToken(false);
	            	SavedPreferences.getInstance(getApplicationContext()).resetAccessToken();
	            	onTwitter(this);
				}
			}
			// The Facebook post id drives tagging. If the progress dialog is still up, endResponse
			// first animates it closed; if the user cancelled it, tagging starts directly.
			if(requestCode == 600){//extract  post ID
				try {
					postId = new JSONObject(response.toString()).getString("id");

					if(!isCancelled){
						endResponse(postId, true);
					}else{
						if (postId != null) checkForTag(postId);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					postId=null;
					// An unreadable Facebook response still passes through endResponse, so the bar
					// completes before the failure toast.
					endResponse(null, false);
				}

			}
			

			else {
				
				if(requestCode==860) AppConstants.getInstance(getApplicationContext()).photoOptionsModel.setShareToFb(false);
				
				// Reached for every code except 600. It finishes only when no direct messages are
				// pending, choosing the error, poster or photo toast.
				if(!twitterWorking){
					if(twitterError)
						showToast(twitterErrorMsg);
					else if(isPoster)
						showToast("Poster shared successfully!");
					else showToast("Photo shared successfully!");
					setResult(RESULT_OK,new Intent());
					finish();
				}
			}
		} 

		private void endResponse(final String postId, final boolean success){
			// Checks at once and then every 500 ms, posted to the main thread so it stays free,
			// until cancelProgressDialog has animated the bar to 100 and dismissed it. Starting
			// from 95, that takes two checks.
			if (!cancelProgressDialog()) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						endResponse(postId, success);
					}
				}, 500);
				return;
			}

			if (success) {
				if (postId != null) checkForTag(postId);	
			}else{
				showToast("There was some problem in contacting Facebook...Please try again later.");
				setResult(RESULT_OK,new Intent());
				finish();
			}
		}

		private boolean cancelProgressDialog(){
			// Remaining share of the bar. It equals 100 only when valuePer is 0, meaning there is
			// no bar to close, so it reports done at once.
			int progress=100-valuePer;
			boolean status=true;
			if (progress==100) {
				return status;
			}else if (valuePer>=100){
				mProgressDialog.setProgress(100);
				mProgressDialog.dismiss();
				valuePer=0;
				timer.cancel();
				status=true;
			} else{ //Logic to fill the progress bar comes here... progress is the Remaining part to be filled
				// Bigger steps when less remains. From 40 done (60 left) it adds 5 to 9; from 70
				// done (30 left) it adds 10 to 14.
				if ((progress>=80)&&(progress<100)){ //Less than 20% filled
					valuePer=valuePer+(random.nextInt(4)+1);
				} else if ((progress>=50)&&(progress<80)){ //Between 20% and 50% filled
					valuePer=valuePer+(random.nextInt(5)+5);
				} else if (progress<50){ //More than 50% filled
					valuePer=valuePer+(random.nextInt(5)+10);
				}

				mProgressDialog.setProgress(valuePer);

				status=false;

			}
			return status;
		}

		private void checkForTag(String postId) {		
			// With tagged faces, request 860 tags the post, and its success path finishes the
			// screen. Otherwise the screen finishes here.
			if(AppConstants.getInstance(this).photoOptionsModel.getTaggedFaces()!=null){
				String item=postId+SPLIT_TEXT+mCameraBitmap.getWidth()+SPLIT_TEXT+mCameraBitmap.getHeight();
				placeRequest(860, this, this, item);
			} else {
				if(isPoster)
					showToast("Poster shared successfully!");
				else showToast("Photo shared successfully!");
				setResult(RESULT_OK,new Intent());
				finish();
			}

		}

		@Override
		public void onError(final int requestCode, String errorMessage) {
			super.onError(requestCode, errorMessage);

			// Any failure other than a direct message stops the timer, closes the progress dialog
			// and ends the screen with the error text.
			if(requestCode != 603){
				if(mProgressDialog!=null) {
					timer.cancel();
					mProgressDialog.cancel();
				}
				requestExecuting=false;
				showToast(errorMessage);
				setResult(RESULT_OK,new Intent());
				finish();
			}
			else if(requestCode == 603){
				// Direct message failures are counted with successes, so the screen closes,
				// showing the last error, once all ids have answered.
				twitterError = true;
				twitterErrorMsg = errorMessage;
				twitterCount++;
				if(twitterIds!=null && twitterCount==twitterIds.length()){
					showToast(twitterErrorMsg);
					setResult(RESULT_OK,new Intent());
					finish();
				}
			}
		}

		@Override
		public void showProgress(boolean showProgress) {
			super.showProgress(showProgress);
		}


		@Override
		protected void onDestroy() {
			// The photo view is cleared before the base class tears the activity down.
			intruptOnDestroy();
			super.onDestroy();  // Always call the superclass
		}

		@Override
		public void finish() {
			super.finish();
		}
	
}
