/*
 * Shows one friend's profile: the name and avatar from the launch intent, then a photo grid with
 * Facebook, Twitter, Flickr and tagged-album tabs. init reads the friend's network identifier
 * (200, 201 or 202) and picks the starting tab, then requestProfileInfo posts a friendship lookup
 * (846) that parseFriendProfileData turns into circles, account links, the friend account and
 * album lists. A tab click picks an id for that network and calls pullFriendPhotos, which goes
 * through placeRequest to the network's loader. onSuccess files each reply into a per-network list
 * and sets a loaded flag, and setCacheData copies, sorts and shows the current tab's list.
 * requestCount tracks paired downloads that are still outstanding, so an empty grid says
 * "fetching" rather than "no photos".
 */
package com.velvino.khachack;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.velvino.khachack.adapters.PhotosGridAdapter;
import com.velvino.khachack.android.widget.LoadMoreGridView;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.CirclesModel;
import com.velvino.khachack.model.FriendAccountModel;
import com.velvino.khachack.model.LinkModel;
import com.velvino.khachack.parser.JsonParser;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.MediaItem;
import com.velvino.khachack.twitter.TwitterWorker;
import com.velvino.khachack.utils.viewutils.SBImage;
import com.velvino.khachack.widget.SBRemoteImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid taps and load-more come through the two interfaces; tab and button clicks reach the onClick
 * override because setListener registers this activity as their click listener.
 */
public class FriendsProfile extends ActivityRequestCustomTitle implements 
AdapterView.OnItemClickListener, LoadMoreGridView.OnLoadMoreListener{
	/**
	 * Network the friend was opened from: 200 sends fb_id, 201 tw_id and 202 fl_id in
	 * writeJsonObject, and -1 means the intent had no value; it decides the starting tab, extra
	 * requests and linking rules.
	 */
	private int mIdentifier;
	/**
	 * Filled from the "friend" object's id in the profile reply, only when that id is non-empty
	 * and not the text "null"; passed to AddToCircles.
	 */
	private String mFriendShipId;
	/**
	 * "yes" when the friend is in at least one circle and "no" otherwise; sent to AddToCircles as
	 * "isMember".
	 */
	private String mStrCircle;
	private int circlesSize;
	private ImageView mSnIcon;
	private String mUserId;

	/**
	 * Circles the friend belongs to, rebuilt from each profile reply; the ids are sent to
	 * AddToCircles.
	 */
	private ArrayList<CirclesModel> mCircleAdded;
	/**
	 * Account links from the profile reply; getLink searches them to find the friend's id on
	 * another network.
	 */
	private ArrayList<LinkModel> mLinkModel;
	/**
	 * Tagged albums parsed from the "albums" array; request 818 shows this list without a network
	 * call.
	 */
	private ArrayList<MediaItem> albumsCollection;
	private LinkModel mLink;
	private String mLinkId;
	private FriendAccountModel mFriendAccModel;
	/**
	 * The per-network loaded flags are set only when a reply arrives while its own tab is showing,
	 * and from then on that tab is redrawn from cache.
	 */
	private boolean mIsUserInfoDownloaded=false,isFbloaded,isTwtloaded,isFlickrloaded,isTaggedloaded;
	/**
	 * Set true only when the Facebook friend info contains "username", and never set back to
	 * false; it gates add-to-circle for Facebook friends.
	 */
	private boolean canBeAddedToCircle;
	private LinearLayout mFbTab;
	private LinearLayout mTwTab;
	private LinearLayout mFlTab;
	private LinearLayout mTagggedTab;
	private String mName;
	private Button mInviteButton;
	private Button mAddToCircles;
	private RelativeLayout mInviteLayout;
	private TextView mInviteText;
	private String mScreenName;
	private LoadMoreGridView mPhotosGrid;
	private PhotosGridAdapter mGridAdapter;
	private TextView mProfileName;
	private SBImage mProfileImage;
	private boolean isFirstDownload=false;
	/**
	 * Tab codes are 701 Facebook, 702 Twitter, 703 Flickr and 704 tagged; firstVisiblePosition is
	 * saved in onPause and restored when the grid is refilled.
	 */
	private int mCurrentTab,firstVisiblePosition=0;
	/**
	 * Tab that matches the friend's own network, fixed once by setCurrentTab; onSuccess compares
	 * it with mCurrentTab to decide whether a tab refresh is needed.
	 */
	private int mType;
	private SavedPreferences mPreferences;
	private FriendAccountModel mFriendAccountModel;
	private String mUrl;
	/**
	 * Outstanding paired downloads: set to 2 for the Facebook (830+831) or Flickr (853+854) pair
	 * and lowered as replies or errors arrive; while above 0 an empty grid shows the fetching
	 * text.
	 */
	private int requestCount=0;
	private JsonParser parser;
	private Intent intent;
	/**
	 * The three per-network lists are filled by onSuccess and live until clearData; setCacheData
	 * reads them through the getters.
	 */
	private ArrayList<MediaItem> mMediaPhotos;
	private ArrayList<MediaItem> mTwitterPhotos;
	private ArrayList<MediaItem> mFlickrPhotos;
	private boolean mIsFbInfoDownloaded;
	private AQuery aQuery;
	private Map<String,Object> map;
	private BitmapAjaxCallback bitmapCallback;
	/**
	 * Sorted copy of the current tab's list, given to the adapter; onItemClick indexes it by grid
	 * position, so it must match what the grid shows.
	 */
	private ArrayList<MediaItem> mPhotos;

	/**
	 * Drops data first and views after; clearData nulls most lists, so the final clear() call
	 * mainly reaches the base class clear.
	 */
	@Override
	public void intruptOnDestroy(){
		
		this.clearData();
		
		this.map=null;
		this.mCircleAdded=null;
		this.mPhotos=null;
		this.mLinkModel=null;
		this.mFriendAccountModel=null;		
		this.mPhotos=null;
		
		if(mPhotosGrid!=null){
			this.mPhotosGrid.clear();
		}
		
		if(mPhotosGrid!=null){
			mPhotosGrid.clear();
			mPhotosGrid=null;
		}

		if(mGridAdapter!=null){
			mGridAdapter.clear();
			mGridAdapter=null;
		}
		
		mPreferences=null;
		
		if(mProfileImage!=null){
			this.mProfileImage.clear();
			this.mProfileImage.setImageDrawable(null);
		}
		
		if(mMediaPhotos!=null){
			mMediaPhotos.clear();
			mMediaPhotos=null;
		}
		
		this.mInviteLayout=null;
		this.mProfileImage=null;
		this.aQuery=null;
		this.bitmapCallback=null;
		this.mUrl=null;
		
		this.mInviteLayout=null;
		this.intent=null;
		this.mInviteText=null;
		
		this.mUserId=null;
		this.mTagggedTab=null;
		this.mAddToCircles=null;
		this.mFbTab=null;
		this.mTwTab=null;
		this.mFlTab=null;
		this.mInviteButton=null;
		this.mProfileName=null;
		this.mFlTab=null;
		mSnIcon=null;
		mScreenName=null;
		mName=null;
		
		clear();
	}
	
	/**
	 * Each helper clears its collection and sets the field to null, so later lazy creation starts
	 * empty; clearFriendAccount drops only mFriendAccModel and leaves mFriendAccountModel alone.
	 */
	private void clearData(){
		clearFriendAccount();
		clearLinks();
		clearTwitterPhotos();
		clearFlickrPhotos();
		clearPhotos();
		clearTaggedPhotos();
		clearCircleAdded();
		clearParser();
	}
	
/**
 * The layout, preferences and AQuery must exist before init, because init finds views, reads login
 * state in setSNTabs and starts the avatar load.
 */
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.friends_profile);
	super.setCustomTitleBar("Friend Profile");
	aQuery=new AQuery(this);
	mActionBar.setValuesForTitleBar("Friend Profile", this);
	mPreferences=SavedPreferences.getInstance(getApplicationContext());
	initAd();
	init();
}

/**
 * Reads the friend's identity from the intent, wires the views, and only then starts requests, so
 * that no reply can reach a view that has not been found yet.
 */
private void init(){
	intent=getIntent();
	if(intent!=null){
		mIdentifier=intent.getIntExtra("identifier", -1);
		mUserId=intent.getStringExtra("id");
		mName=intent.getStringExtra("name");
		mUrl=intent.getStringExtra("url");
		mScreenName=intent.getStringExtra("screen_name");
		mActionBar.setTitle(mName);
	}
	mIsUserInfoDownloaded=false;
	isTaggedloaded=false;
	mCircleAdded=new ArrayList<CirclesModel>();
	mLinkModel=new ArrayList<LinkModel>();
	mFriendAccountModel=new FriendAccountModel();
	mProfileName=(TextView)findViewById(R.id.profile_name);
	mProfileImage=(SBImage)findViewById(R.id.friend_profile_photo);
	mProfileName.setText(mName);

	// The bitmap is set only when it is non-null, so a failed load keeps whatever the view already
	// shows.
	bitmapCallback = new BitmapAjaxCallback() {
		@Override
		protected void callback(String url,ImageView iv,Bitmap bm,AjaxStatus status){
			if (bm != null) {
				iv.setImageBitmap(bm);
			}
		}
	};
	// Square ratio with fade-in; file and memory caching let a later visit reuse the avatar.
	bitmapCallback.url(mUrl).animation(AQuery.FADE_IN).ratio(1.0F);
	bitmapCallback.fileCache(true);
	bitmapCallback.memCache(true);
	aQuery.id(mProfileImage).image(bitmapCallback);
	mPhotosGrid=(LoadMoreGridView)findViewById(R.id.photos_grid);
	mAddToCircles=(Button)findViewById(R.id.addCircles);
	mGridAdapter=new PhotosGridAdapter(this);
	mInviteLayout=(RelativeLayout)findViewById(R.id.invite_layout);
	mInviteText=(TextView)findViewById(R.id.invite_text);
	mInviteButton=(Button)findViewById(R.id.invite);
	mSnIcon=(ImageView)findViewById(R.id.sn_icon);
	// Add-to-circles is hidden for friends opened from Flickr.
	if(mIdentifier==202){
		mAddToCircles.setVisibility(View.GONE);
	}
	// setCurrentTab must run before setListener, because it is where the tab views that
	// setListener wires are found.
	setCurrentTab();
	setSNTabs();
	setListener();
	// Only Facebook friends also fetch Facebook friend info (845), which onClick waits for before
	// it allows add-to-circle; this needs a connection.
	if(mIdentifier==200){
		if(isNetworkConnected()){
			requestFbFriendInfo(this,this,mUserId);
		}
	}
	requestProfileInfo();
}

/**
 * Maps identifier to tab: 200→701, 201→702, 202→703, with matching mType, and highlights that tab;
 * any other identifier leaves mCurrentTab at 0, so onResume draws no tab.
 */
private void setCurrentTab(){
	mFbTab=(LinearLayout)findViewById(R.id.fb_tab);
	mTwTab=(LinearLayout)findViewById(R.id.tw_tab);
	mFlTab=(LinearLayout)findViewById(R.id.fl_tab);
	mTagggedTab=(LinearLayout)findViewById(R.id.tagged_tab);
	if(mIdentifier==200){
		mType=701;
		mCurrentTab=701;
		mFbTab.setBackgroundResource(R.drawable.profile_button_pressed);
	}else if(mIdentifier==201){
		mType=702;
		mCurrentTab=702;
		mTwTab.setBackgroundResource(R.drawable.profile_button_pressed);
	}else if(mIdentifier==202){
		mType=703;
		mCurrentTab=703;
		mFlTab.setBackgroundResource(R.drawable.profile_button_pressed);
	}
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

/**
 * Network icons show active or inactive art from login state only; the click handlers separately
 * ignore taps for networks the user is not logged into.
 */
private void setSNTabs(){
	//if user has signed into social network then just show "Social Network logos" so user can browse media.
	if(mPreferences.isFbLogged()){
		((ImageView)findViewById(R.id.fb_icon)).setImageResource(R.drawable.profile_facebook);
	}else{
		((ImageView)findViewById(R.id.fb_icon)).setImageResource(R.drawable.profile_facebook_inactive);
	}

	if(mPreferences.isTwitterLogged()){
		((ImageView)findViewById(R.id.tw_icon)).setImageResource(R.drawable.profile_twitter);
	}else{
		((ImageView)findViewById(R.id.tw_icon)).setImageResource(R.drawable.profile_twitter_inactive);
	}

	if(mPreferences.isFlickrLogged()){
		((ImageView)findViewById(R.id.fl_icon)).setImageResource(R.drawable.profile_flickr);
	}else{
		((ImageView)findViewById(R.id.fl_icon)).setImageResource(R.drawable.profile_flickr_inactive);
	}

	// mPhotos is still null during onCreate, so in that case the adapter is attached later, by
	// setCacheData.
	if(mPhotos!=null){
		mGridAdapter.setListData(mPhotos);
		mPhotosGrid.setAdapter(mGridAdapter);
	}
}

private void setListener(){
	mPhotosGrid.setOnLoadMoreListener(this);
	mPhotosGrid.setOnItemClickListener(this);
	mFbTab.setOnClickListener(this);
	mTwTab.setOnClickListener(this);
	mFlTab.setOnClickListener(this);
	mTagggedTab.setOnClickListener(this);
	mAddToCircles.setOnClickListener(this);
	mInviteButton.setOnClickListener(this);
}

//ActionBar
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.home_menu,menu);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item){
	// The shared menu item opens the account-link flow; every selection is reported as handled.
	if(item.getItemId()==R.id.common_item){
		link();
	}
	return true;
}	

@Override
public boolean onPrepareOptionsMenu(Menu menu){
	// Relabels the shared home menu item for this screen.
	MenuItem item=menu.findItem(R.id.common_item);
	item.setTitle(getResources().getString(R.string.link_accounts));
	item.setIcon(R.drawable.menu_link);
	return super.onPrepareOptionsMenu(menu);
}

//Requests
private void requestProfileInfo(){
	if(isNetworkConnected()){
		mIsUserInfoDownloaded=false;
		map=new WeakHashMap<String, Object>();
		map.put("user",primaryAccountId());
		map.put("friend",writeJsonObject(mUserId,mIdentifier));
		requestFriendProfile(this, this, map);
	}
}

/**
 * Routes through the overridden placeRequest with code 846, always passing this activity as the
 * context.
 */
public void requestFriendProfile(Context context, DownloadListener listener, Object params){
	placeRequest(846, this, listener, params);
}

/**
 * Code 845 makes placeRequest call FacebookHelper.getFriendInfo with params as the user id text.
 */
public void requestFbFriendInfo(Context context, DownloadListener listener, Object params){
	placeRequest(845, this, listener, params);
}

/**
 * If put throws, the exception is dropped and the empty object "{}" is sent.
 */
private String primaryAccountId(){
	JSONObject groupObject=new JSONObject();
	try{
		groupObject.put("primary_account_id",mPreferences.getPrimaryAccountId() );
	}
	catch (JSONException e) {
	}
	return groupObject.toString();
}

/**
 * An identifier other than 200, 201 or 202 adds no key, so the friend part becomes "{}".
 */
private String writeJsonObject(String friendId,int identifier){
	JSONObject groupObject=new JSONObject();
	try{
		if(identifier==200){
			groupObject.put("fb_id", friendId);
		}
		else if(identifier==201){
			groupObject.put("tw_id",friendId);
		}
		else if(identifier==202){
			groupObject.put("fl_id", friendId);
		}
	}
	catch (JSONException e) {
	}
	return groupObject.toString();
}

/**
 * Used when the tab is the friend's own network, so mUserId is the id to fetch with. A tab that is
 * already loaded is redrawn from cache; otherwise, when online, it downloads and sets requestCount
 * to 2 for Facebook or Flickr, each of which fires two requests. When offline, only a showing
 * "fetching" message is changed to the unable text.
 */
private void pullFriendPhotos(boolean isFirstDownload,int identifier){
	if((mCurrentTab ==701&&isFbloaded)||(mCurrentTab==702&&isTwtloaded)||(mCurrentTab==703&&isFlickrloaded)){
		setCacheData(false);
	}
	else{
		if(isNetworkConnected()){
			downloadFriendsPhotos(this, identifier,mUserId);
			if(identifier==202||identifier==200){
				requestCount=2;
			}
		}
		else{
			if(mInviteText.getVisibility()==View.VISIBLE){
				if(mInviteText.getText().toString().equals(getString(R.string.fetching_photos))){
					mInviteText.setText(getResources().getString(R.string.unable_to_fetch_photos));
				}
			}
		}
	}
}

/**
 * Dispatches by identifier, with a second login check for Facebook, Flickr and Twitter; 203
 * (tagged) needs no login.
 */
public void downloadFriendsPhotos(DownloadListener listner, int requestType,String userId){
	if(requestType == 200 && SavedPreferences.getInstance(this).isFbLogged())
		downloadFbFriendsPhotos(userId, listner);
	else if(requestType == 202 && SavedPreferences.getInstance(this).isFlickrLogged())
		downloadFlickrFriendsPhotos(userId, listner);
	else if(requestType == 201 && SavedPreferences.getInstance(this).isTwitterLogged())
		downloadTwitterFriendsPhotos(userId, listner);
	else if(requestType == 203)
		downloadTaggedPhotos(userId, listner);
}

/**
 * The Twitter id must parse as a long; a parse failure or any other exception is passed to the
 * listener as an error with an empty message.
 */
private void downloadTwitterFriendsPhotos(String userId,DownloadListener listner){
	try{
		placeRequest(862,this,listner,Long.parseLong(userId));
	}
	catch(Exception e){
		listner.onError("");
	}
}

/**
 * Two Flickr requests (853 and 854) whose results merge into one deduplicated list.
 */
private void downloadFlickrFriendsPhotos(String userId,DownloadListener listner){
	placeRequest(853,this,listner,userId);
	placeRequest(854,this,listner,userId);
}

/**
 * Album (830) and tagged-photo (831) requests; both replies are appended to mMediaPhotos.
 */
private void downloadFbFriendsPhotos(String userId,DownloadListener listner){
	placeRequest(830,this,listner,userId);
	placeRequest(831,this,listner,userId);
}

/**
 * Request 818 is answered at once by placeRequest from the albums parsed out of the profile reply.
 */
private void downloadTaggedPhotos(String userId,DownloadListener listner){
	placeRequest(818,this,listner,userId);
}

/**
 * Same flow as the two-argument version but with an explicit id from a link or the friend account,
 * and it leaves requestCount unchanged, so the grid never waits on a count for these downloads.
 */
private void pullFriendPhotos(boolean isFirstDownload,int identifier,String userId){
	if((mCurrentTab ==701&&isFbloaded)||(mCurrentTab==702&&isTwtloaded)||(mCurrentTab==703&&isFlickrloaded)){
		setCacheData(false);
	}
	else{
		if(isNetworkConnected()){
			downloadFriendsPhotos(this, identifier,userId);
		}
		else{
			if(mInviteText.getVisibility()==View.VISIBLE){
				if(mInviteText.getText().toString().equals(getString(R.string.fetching_photos))){
					mInviteText.setText(getResources().getString(R.string.unable_to_fetch_photos));
				}
			}
		}
	}
}

/**
 * Copies the stored list rather than sharing it, so sorting and clearing mPhotos never touch the
 * per-network list. Example: a Facebook friend with requestCount 2 gets an empty 830 reply, the
 * count drops to 1 and "fetching" shows; when 831 arrives empty the count is 0, showStatus is true
 * and "no photos" shows.
 */
private void setCacheData(boolean showStatus){
	// default list data
	if(mPhotos!=null){
		mPhotos.clear();
		mPhotos=null;
	}

	// preparing media item data to show.
	switch (mCurrentTab) {
	case 701: {
		if(getPhotos()!=null){
			mPhotos =new ArrayList<MediaItem>(getPhotos());
		}
		break;
	}
	case 702: {
		if(getTwitterPhotos()!=null){
			mPhotos=new ArrayList<MediaItem>(getTwitterPhotos());
		}
		break;
	}
	case 703: {
		if(getFlickrPhotos()!=null){
			mPhotos =new ArrayList<MediaItem>(getFlickrPhotos());
		}
		break;
	}
	case 704:{
		if(getTaggedPhotos()!=null){
			mPhotos=new ArrayList<MediaItem>(getTaggedPhotos());
		}
		break;
	}
	default:
		break;
	}
	if(mPhotos!=null){
		Collections.sort(mPhotos,new PhotoComparator());
	}
	// The grid is shown first, and waitView hides it again when there is nothing to show.
	if(mGridAdapter!=null){
		mGridAdapter.setEvent(mCurrentTab);
		mPhotosGrid.setVisibility(View.VISIBLE);
		mInviteLayout.setVisibility(View.GONE);
		if(mPhotos!=null && !mPhotos.isEmpty()){
			mGridAdapter.setListData(mPhotos);
			mPhotosGrid.setAdapter(mGridAdapter);
			mGridAdapter.notifyDataSetChanged();
			mPhotosGrid.setSelection(firstVisiblePosition);
		}
		else if(requestCount>0){
			waitView(getString(R.string.fetching_photos));
		}
		else{
			// Without showStatus, "no photos" appears only for a tab already marked loaded;
			// otherwise the current message is kept.
			if(showStatus||(((mCurrentTab ==701&&isFbloaded)||(mCurrentTab==702&&isTwtloaded)||(mCurrentTab==703&&isFlickrloaded)||(mCurrentTab==704&&isTaggedloaded)))){
				waitView(getString(R.string.no_photos));
			}
		}
	}
}

/**
 * Add-to-circles needs the profile reply, and Facebook friends also need the Facebook info with a
 * username. The tagged tab is styled here because doTaggedClick sets no tab backgrounds.
 */
@Override
public void onClick(View v){
	super.onClick(v);
	switch (v.getId()) {
	case R.id.addCircles:{
		if(!mIsUserInfoDownloaded){
			if(isNetworkConnected()){
				showToast("Downloading user info...Please wait!");
			}
		}
		else if(mIdentifier==200){
			if(!mIsFbInfoDownloaded){
				if(isNetworkConnected()){
					showToast("Downloading user's Facebook info...Please wait!");
				}
			}
			else{
				if(canBeAddedToCircle){
					startAddToCircle();
				}
				else{
					showToast(mName+" has not configured his Facebook e-mail, hence cannot be added to circle.");
				}
			}
		}
		else{
			startAddToCircle();
		}
		break;
	}

	case R.id.fb_tab:
		doFbClick();
		break;

	case R.id.tw_tab:
		doTwtClick();
		break;

	case R.id.fl_tab:
		doFlickrClick();
		break;

	case R.id.tagged_tab:{
		mCurrentTab=704;
		mFbTab.setBackgroundResource(R.drawable.profile_button_left);
		mTwTab.setBackgroundResource(R.drawable.profile_button_center);
		mFlTab.setBackgroundResource(R.drawable.profile_button_center);
		mTagggedTab.setBackgroundResource(R.drawable.profile_button_pressed);
		mPhotosGrid.setVisibility(View.GONE);
		mInviteLayout.setVisibility(View.GONE);
		doTaggedClick();
		break;
	}
	case R.id.invite:
		// The invite mail has one empty recipient, so the user types the address in the mail app.
		sendEmail(new String[] {""});
		break;

	default:
		break;
	}
}

/**
 * Circle ids are added only when the friend is in a circle; the result returns to onActivityResult
 * as request 100.
 */
private void startAddToCircle(){
	intent=new Intent(this,AddToCircles.class);
	if(mCircleAdded!=null && !mCircleAdded.isEmpty()){
		String[] circles=new String[mCircleAdded.size()];
		int i=0;
		for(CirclesModel temp:mCircleAdded){
			circles[i] = temp.getId();
			i++;
		}
		intent.putExtra("Circle Id", circles);
	}
	intent.putExtra("id", mUserId);
	intent.putExtra("Friend id", mFriendShipId);
	intent.putExtra("username", mName);
	intent.putExtra("identifier", mIdentifier);
	intent.putExtra("from_screen", "friend_profile");
	intent.putExtra("isMember", mStrCircle);
	intent.putExtra("IMAGE", mUrl);
	startActivityForResult(intent,100);
}

/**
 * The message/rfc822 type limits the chooser to mail apps; when no app can handle it, a toast
 * shows instead.
 */
private void sendEmail(String[] recepients){
	intent=new Intent(Intent.ACTION_SEND);
	intent.setType("message/rfc822");
	intent.putExtra(Intent.EXTRA_EMAIL,recepients);
	intent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.email_sub));
	intent.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.email_text));
	try{
		startActivity(Intent.createChooser(intent,"Send mail..."));
	}
	catch (ActivityNotFoundException e) {
		showToast("There are no email clients installed.");
	}
}

/**
 * Does nothing unless the user is logged into Facebook. The id order is: the friend's own id for
 * Facebook friends; "please wait" until the profile is loaded; then the linked Facebook id, then
 * friend_acc fb_id, skipping the text "null" that JSON nulls can become. A friend with a primary
 * account gets a "not configured" message, and others get not_joined with the invite button.
 */
private void doFbClick(){
	if(mPreferences.isFbLogged()){
		requestCount=0;
		mCurrentTab=701;
		mLinkModel=getLinkModel();
		mFbTab.setBackgroundResource(R.drawable.profile_button_pressed);
		mTwTab.setBackgroundResource(R.drawable.profile_button_center);
		mFlTab.setBackgroundResource(R.drawable.profile_button_center);
		mTagggedTab.setBackgroundResource(R.drawable.profile_button_right);
		mPhotosGrid.setVisibility(View.GONE);
		mInviteLayout.setVisibility(View.GONE);
		mSnIcon.setImageResource(R.drawable.facebook_not_signed);
		if(mIdentifier==200){
			waitView(getString(R.string.fetching_photos));
			pullFriendPhotos(isFirstDownload,200);
		}
		else if(!mIsUserInfoDownloaded){
			waitView(getString(R.string.please_wait));
		}
		else if(mFriendAccountModel!=null&&mFriendAccountModel.getPrimaryAccId()!=null){//have a account
			if(mLinkModel!=null&&!mLinkModel.isEmpty()&&getLink(mUserId).getFbId()!=null&&!getLink(mUserId).getFbId().equals("null")){
				waitView(getString(R.string.fetching_photos));
				pullFriendPhotos(isFirstDownload,200,getLink(mUserId).getFbId());
			}
			else{
				if(mFriendAccountModel.getFbId()!=null&&!mFriendAccountModel.getFbId().equalsIgnoreCase("null")&&mFriendAccountModel.getFbId().length()>0){
					waitView(getString(R.string.fetching_photos));
					pullFriendPhotos(isFirstDownload,200,mFriendAccountModel.getFbId());
				}
				else{
					waitView("The user did not configure Facebook yet");
				}
			}
		}
		else{
			if(getLink(mUserId).getFbId()!=null&&!getLink(mUserId).getFbId().equals("null")){
				waitView(getString(R.string.fetching_photos));
				pullFriendPhotos(isFirstDownload,200,getLink(mUserId).getFbId());
			}
			else{
				if(mFriendAccountModel.getFbId()!=null&&!mFriendAccountModel.getFbId().equalsIgnoreCase("null")&&mFriendAccountModel.getFbId().length()>0){
					waitView(getString(R.string.fetching_photos));
					pullFriendPhotos(isFirstDownload,200,mFriendAccountModel.getFbId());
				}
				else{
					waitView(getString(R.string.not_joined));
				}
			}
		}
	}
}

/**
 * Same selection as doFbClick, using Twitter ids; it first shows "please wait" with no invite
 * button, and Twitter friends use the three-argument pull with mUserId.
 */
private void doTwtClick(){
	if(mPreferences.isTwitterLogged()){
		requestCount=0;
		mCurrentTab=702;
		mLinkModel=getLinkModel();
		mFbTab.setBackgroundResource(R.drawable.profile_button_left);
		mTwTab.setBackgroundResource(R.drawable.profile_button_pressed);
		mFlTab.setBackgroundResource(R.drawable.profile_button_center);
		mTagggedTab.setBackgroundResource(R.drawable.profile_button_right);
		mPhotosGrid.setVisibility(View.GONE);
		mInviteLayout.setVisibility(View.GONE);
		mInviteLayout.setVisibility(View.VISIBLE);
		mInviteText.setText(getString(R.string.please_wait));
		mInviteButton.setVisibility(View.GONE);
		mSnIcon.setImageResource(R.drawable.twitter_not_signed);
		if(mIdentifier==201){
			waitView(getString(R.string.fetching_photos));
			pullFriendPhotos(isFirstDownload,201,mUserId);
		}
		else if(!mIsUserInfoDownloaded){
			waitView(getString(R.string.please_wait));
			mPhotosGrid.setVisibility(View.GONE);
		}
		else if(mFriendAccountModel!=null&&mFriendAccountModel.getPrimaryAccId()!=null){// have an account
			if(mLinkModel!=null&&!mLinkModel.isEmpty()&&getLink(mUserId).getTwId()!=null&&!getLink(mUserId).getTwId().equals("null")){
				waitView(getString(R.string.fetching_photos));
				pullFriendPhotos(isFirstDownload,201,getLink(mUserId).getTwId());
			}
			else{
				if(mFriendAccountModel.getTwId()!=null&&!mFriendAccountModel.getTwId().equalsIgnoreCase("null")&&mFriendAccountModel.getTwId().length()>0){
					waitView(getString(R.string.fetching_photos));
					pullFriendPhotos(isFirstDownload,201,mFriendAccountModel.getTwId());
				}
				else{
					waitView("The user did not configure Twitter yet");
				}
			}
		}
		else{
			if(getLink(mUserId).getTwId()!=null&&!getLink(mUserId).getTwId().equals("null")){
				waitView(getString(R.string.fetching_photos));
				pullFriendPhotos(isFirstDownload,201,getLink(mUserId).getTwId());
			}
			else{
				if(mFriendAccountModel.getTwId()!=null&&!mFriendAccountModel.getTwId().equalsIgnoreCase("null")&&mFriendAccountModel.getTwId().length()>0){
					waitView(getString(R.string.fetching_photos));
					pullFriendPhotos(isFirstDownload,201,mFriendAccountModel.getTwId());
				}
				else{
					waitView(getString(R.string.not_joined));
				}
			}
		}
	}
}

/**
 * Same selection as doFbClick, using Flickr ids; Flickr friends use the two-argument pull, which
 * sets requestCount to 2 for the 853/854 pair.
 */
private void doFlickrClick(){
	if(mPreferences.isFlickrLogged()){
		requestCount=0;
		mCurrentTab=703;
		mLinkModel=getLinkModel();
		mCurrentTab=703;
		mFbTab.setBackgroundResource(R.drawable.profile_button_left);
		mTwTab.setBackgroundResource(R.drawable.profile_button_center);
		mFlTab.setBackgroundResource(R.drawable.profile_button_pressed);
		mTagggedTab.setBackgroundResource(R.drawable.profile_button_right);
		mPhotosGrid.setVisibility(View.GONE);
		mInviteLayout.setVisibility(View.GONE);
		mSnIcon.setImageResource(R.drawable.flickr_not_signed);
		if(mIdentifier==202){
			waitView(getString(R.string.fetching_photos));
			pullFriendPhotos(isFirstDownload,202);
		}
		else if(!mIsUserInfoDownloaded){
			waitView(getString(R.string.please_wait));
		}
		else if(mFriendAccountModel!=null&&mFriendAccountModel.getPrimaryAccId()!=null){// has an account
			if(mLinkModel!=null&&!mLinkModel.isEmpty()&&getLink(mUserId).getFl_id()!=null&&!getLink(mUserId).getFl_id().equals("null")){
				waitView(getString(R.string.fetching_photos));
				pullFriendPhotos(isFirstDownload,202,getLink(mUserId).getFl_id());
			}
			else{
				if(mFriendAccountModel.getFl_id()!=null&&!mFriendAccountModel.getFl_id().equalsIgnoreCase("null")&&mFriendAccountModel.getFl_id().length()>0){
					waitView(getString(R.string.fetching_photos));
					pullFriendPhotos(isFirstDownload,202,mFriendAccountModel.getFl_id());
				}
				else{
					waitView("The user did not configure Flickr yet");
				}
			}
		}
		else{
			if(getLink(mUserId).getFl_id()!=null&&!getLink(mUserId).getFl_id().equals("null")){
				waitView(getString(R.string.fetching_photos));
				pullFriendPhotos(isFirstDownload,202,getLink(mUserId).getFl_id());
			}
			else{
				if(mFriendAccountModel.getFl_id()!=null&&!mFriendAccountModel.getFl_id().equalsIgnoreCase("null")&&mFriendAccountModel.getFl_id().length()>0){
					waitView(getString(R.string.fetching_photos));
					pullFriendPhotos(isFirstDownload,202,mFriendAccountModel.getFl_id());
				}
				else{
					waitView(getString(R.string.not_joined));
				}
			}
		}
	}
}
	
	/**
	 * Checks every link, and the last one whose Facebook, Twitter or Flickr id equals userId,
	 * ignoring case, wins; with no match it returns a new empty LinkModel, which is also kept in
	 * mLink.
	 */
	public LinkModel getLink(String userId){
		mLink=new LinkModel();
		if(mLinkModel!=null &&!mLinkModel.isEmpty()){
			for(int i=0;i<mLinkModel.size();i++){
				if(mLinkModel.get(i).getFbId().equalsIgnoreCase(userId)||mLinkModel.get(i).getTwId().equalsIgnoreCase(userId)||mLinkModel.get(i).getFl_id().equalsIgnoreCase(userId)){
					mLink=mLinkModel.get(i);
				}
			}
		}
		return mLink;
	}
	/**
	 * No login check: tagged albums come from this app's profile reply and need the friend's
	 * primary account; loaded albums are redrawn from cache, otherwise request 818 reads
	 * albumsCollection.
	 */
	private void doTaggedClick(){
		requestCount=0;
		mCurrentTab=704;
		mSnIcon.setImageResource(R.drawable.app_icon);
		if(!mIsUserInfoDownloaded){
			waitView(getString(R.string.please_wait));
		}
		else if(mFriendAccountModel!=null && mFriendAccountModel.getPrimaryAccId()!=null){
			if(isTaggedloaded){
				setCacheData(false);
			}
			else{
				downloadFriendsPhotos(this,203,mUserId);
			}
		}
		else{
			waitView(getString(R.string.not_joined));
		}
	}

	/**
	 * The invite button appears only when msg equals the not_joined text exactly, so callers must
	 * pass that resource string and not their own wording.
	 */
	private void waitView(String msg){
		mPhotosGrid.setVisibility(View.GONE);
		mInviteLayout.setVisibility(View.VISIBLE);
		mInviteText.setText(msg);
		if(msg.equals(getString(R.string.not_joined))){
			mInviteButton.setVisibility(View.VISIBLE);
			mInviteButton.setText(getString(R.string.invite));
		}
		else{
			mInviteButton.setVisibility(View.GONE);
		}
	}
	
/**
 * Any OK result reloads the profile. Request 100 returns the circle count: 1 shows the circle
 * name, 3 shows "Circles(3)", and 0 or less restores "Add to Circles". Request 855 drops the
 * friend account until the reload parses a new one.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// 100 for add to circle
	// after coming back from circles
	super.onActivityResult(requestCode, resultCode, data);
	// Lets grid taps open screens again after coming back.
	isActionHapenning=false;
	if(resultCode == RESULT_OK){
		requestProfileInfo();
		if(requestCode == 100){
			circlesSize=data.getIntExtra("count", -1);
			if(circlesSize==1){
				mStrCircle="yes";
				String name=data.getStringExtra("name");
				if(name!=null && name.length()>0){
					mAddToCircles.setText(name);
				}
			}
			else if(circlesSize>1){
				mStrCircle="yes";
				mAddToCircles.setText("Circles("+circlesSize+")");
			}
			else if(circlesSize<=0){
				mStrCircle="no";
				mAddToCircles.setText("Add to Circles");
			}
		}
		else if(requestCode==855){
			clearFriendAccount();
		}
	}
}

/**
 * Scroll position is saved before requests stop, so setCacheData can restore it; pending Twitter
 * and Flickr tasks are cancelled too.
 */
@Override
protected void onPause(){
	if(mPhotosGrid!=null){
		firstVisiblePosition=mPhotosGrid.getFirstVisiblePosition();
	}
	stopRequests();
	TwitterWorker.getInstance(this).cancelTasks();
	FlickrController.getInstance(this).cancelFlickrFriendsTagged();
	FlickrController.getInstance(this).cancelFlickrFriendsPhotos();
	super.onPause();
}

/**
 * Runs the current tab's click again, which redraws from cache when loaded or restarts downloads
 * cancelled in onPause.
 */
@Override
protected void onResume() {
	super.onResume();
	isActionHapenning=false;
	switch (mCurrentTab) {
	case 701:
		doFbClick();
		break;

	case 702:
		doTwtClick();
		break;

	case 703:
		doFlickrClick();
		break;

	case 704:
		doTaggedClick();

	default:
		break;
	}
}

/**
 * The view tag is split on "-----": the first part is the kind ("album" or other), the second the
 * photo id and the third the album name. isActionHapenning blocks repeat taps until onResume or
 * onActivityResult clears it, and on the Twitter tab a tap waits until the thumbnail has loaded.
 */
@Override
public void onItemClick(AdapterView<?> parent, View view, int position,long id){
	if(view.getTag()!=null&&!isActionHapenning){
		if(mCurrentTab==702&&!((SBRemoteImageView)view.findViewById(R.id.imageView1)).isImageLoaded()){
			Toast.makeText(this,"Please wait while image is getting downloaded...",Toast.LENGTH_SHORT).show();
		}
		else{
			isActionHapenning=true;
			String[] tag = view.getTag().toString().split("-----");
			if(tag[0].equals("album")){
				intent=new Intent(this,AlbumView.class);
				intent.putExtra("id", mUserId);
				intent.putExtra("albumId", mPhotos.get(position).getAlbumId());
				intent.putExtra("type", mCurrentTab);
				intent.putExtra("albumName", tag[2]);
				intent.putExtra("previousScreen", "friend_profile_album_view");
				intent.putExtra("profile_name", mName);
				startActivity(intent);
			}
			else{
				intent=new Intent(this,FullScreenGalleryView.class);
				intent.putExtra("position", position);
				intent.putExtra("item_identifier", mIdentifier);
				intent.putExtra("timephotoid", tag[1]);
				intent.putExtra("timelinePhoto", mPhotos.get(position).getCoverPhotoUrlBig());
				intent.putExtra("screen_name",mScreenName);
				intent.putExtra("profile_name", mName);
				intent.putExtra("is_fav", mPhotos.get(position).isFavorited());
				intent.putExtra("timeline title", mPhotos.get(position).getAlbumName());
				intent.putExtra("previousScreen", "friend_profile");
				startActivity(intent);
			}
		}
	}
	else{
		if(isActionHapenning){
			showToast(getResources().getString(R.string.please_wait));
		}
		else{
			showToast(getResources().getString(R.string.issue_while_fetching));
		}
	}
}

/**
 * Only the Facebook tab of a Facebook friend pages, and only while FacebookHelper has a next-page
 * URL; the count goes up by one, then both the standard 831 request and one for the next-page URL
 * are placed, with replies appended by insertPhotos.
 */
@Override
public void onLoadMore(){
	if(mCurrentTab==701&&mIdentifier==200&&mPreferences.isFbLogged()&&FacebookHelper.getInstance(this).taggedPhotosNextPageURL!=null&&FacebookHelper.getInstance(this).taggedPhotosNextPageURL.length()>0){
		if(isNetworkConnected()){
			requestCount++;
			super.placeRequest(831,this,this,mUserId);
			placeServerRequest(FacebookHelper.getInstance(this).taggedPhotosNextPageURL,null,1,"JSON",this,false,831);
		}
	}
}

/**
 * The action bar's "Link Accounts" action opens the same flow as the menu item.
 */
@Override
public void onActionBarActionSelection(View v) {
	if(v.getTag()=="Link Accounts"){
		link();
	}
}

/**
 * Linking needs the profile reply plus a login to a network other than the friend's; with an
 * identifier outside 200–202 it always proceeds. A known link sends its ids and set flags, and
 * otherwise only identifier and user id are sent; both return as 855.
 */
private void link(){
	if(mIsUserInfoDownloaded){
		boolean proceed=true;
		if(mIdentifier==200){
			if(mPreferences.isTwitterLogged()||mPreferences.isFlickrLogged()){
				proceed=true;
			}
			else{
				proceed=false;
			}
		}
		else if(mIdentifier==201){
			if(mPreferences.isFbLogged()||mPreferences.isFlickrLogged()){
				proceed=true;
			}
			else{
				proceed=false;
			}
		}
		else if(mIdentifier==202){
			if(mPreferences.isTwitterLogged()||mPreferences.isFbLogged()){
				proceed=true;
			}
			else{
				proceed=false;
			}
		}
		if(proceed){
			LinkModel temp=getLink(mUserId);
			if(temp!=null && temp.getId()!=null){
				intent=new Intent(this,LinkAccounts.class);
				intent.putExtra("identifier", mIdentifier);
				intent.putExtra("user_id", mUserId);
				intent.putExtra("id", temp.getId());
				intent.putExtra("FB_ID", temp.getFbId());
				intent.putExtra("FL_ID", temp.getFl_id());
				intent.putExtra("TWITTER_ID",temp.getTwId());
				intent.putExtra("name",temp.getName());
				intent.putExtra("FB_SET",temp.isFbSet());
				intent.putExtra("FL_SET",temp.isFlSet());
				intent.putExtra("TW_SET",temp.isTwSet());
				startActivityForResult(intent,855);
			}
			else{// Login to link accounts from UI
				startActivityForResult(new Intent(this, LinkAccounts.class).putExtra("identifier",mIdentifier).putExtra("user_id",mUserId),855);
			}
		}
		else{
			Toast.makeText(this,R.string.othe_logins,Toast.LENGTH_SHORT).show();
		}
	}
	else{
		if(isNetworkConnected()){
			showToast("Downloading user info...Please wait!");
		}
	}
}

@Override
public void showProgress(boolean showHide) {
	super.showProgress(showHide);
}

/**
 * Any non-empty message is shown as a toast. Only the paired Facebook and Flickr codes lower
 * requestCount, matching the codes counted when requestCount is set.
 */
@Override
public void onError(int requestCode,String errorMessage){
	if(errorMessage!=null&&errorMessage.length()>0){
		showToast(errorMessage);
	}
	if(mInviteText!=null){
		if(mInviteText.getVisibility()==View.VISIBLE){
			if(mInviteText.getText().toString().equals(getString(R.string.fetching_photos))){
				mInviteText.setText(getResources().getString(R.string.unable_to_fetch_photos));
			}
		}
	}
	if(requestCode==830||requestCode==831||requestCode==853||requestCode==854){
		requestCount--;
	}
}

@Override
public void finish(){
	super.finish();
}

@Override
protected void onDestroy() {
	intruptOnDestroy();
	super.onDestroy();
}

/**
 * The base class handles the request first, and then the code picks the loader; 818 is answered
 * synchronously through onSuccess, and 202 does nothing more here.
 */
@Override
public void placeRequest(int requestType, Context context,DownloadListener listner,Object params){
	super.placeRequest(requestType, context, listner, params);
	if(requestType==862){
		TwitterWorker.getInstance(this).getFriendProfilePhotos(this,(Long)params);
	}
	else if(requestType==818){
		onSuccess(requestType,getTaggedPhotos(),null);
	}
	else if(requestType==202){}
	else if(requestType==830){
		getFacebookAlbums(context,params.toString());
	}
	else if(requestType==831){
		getFacebookTaggedPhotos(context,params);
	}
	else if(requestType==853){
		FlickrController.getInstance(context).requestFlickrTaggedPhotos(this,context,params.toString());
	}
	else if(requestType==854){
		FlickrController.getInstance(context).requestFlickrFriendPhotos(this,context,params.toString());
	}
	else if(requestType==846){
		requestFriendProfile(context,params);
	}
	else if(requestType==845){
		FacebookHelper.getInstance(context).getFriendInfo(this,params.toString(),requestType);
	}
}

/**
 * The server reply comes back to onSuccess as a JSON object with code 830.
 */
private void getFacebookAlbums(Context context,Object params){
	placeServerRequest(FacebookHelper.getInstance(context).getAlbums(null,params.toString()),null,1,"JSON",context,false,830);
}

/**
 * As with albums, the reply returns with code 831, which is also the code used for load-more
 * pages.
 */
private void getFacebookTaggedPhotos(Context context,Object params){
	placeServerRequest(FacebookHelper.getInstance(context).getFriendsTaggedPhotos(null,params.toString()),null,1,"JSON",context,false,831);
}

/**
 * params must be the map built in requestProfileInfo; it is posted to the current user's
 * friendships endpoint, and the reply arrives as code 846.
 */
private void requestFriendProfile(Context context,Object params){
	map=new WeakHashMap<String, Object>();
	map=(WeakHashMap<String,Object>)params;
	placeServerRequest("http://api.photoapp.example/api/users/"+SavedPreferences.getInstance(getApplicationContext()).getUserId()+"/"+"friendships",map,0,"JSON",context,true,846);
}

/**
 * Never returns null: an empty or missing list is replaced by a new empty one.
 */
public ArrayList<MediaItem> getTaggedPhotos(){
	if(albumsCollection!=null && albumsCollection.size()>0){
		return albumsCollection;
	}
	else{
		albumsCollection = new ArrayList<MediaItem>();
		return albumsCollection;
	}
}

/**
 * Replies of 846 parse the profile, then relabel the circle button and refresh a non-own tab that
 * was waiting on "please wait". 845 checks the Facebook username. Photo replies are always stored,
 * but loaded flags, requestCount and the grid change only when the reply matches the visible tab.
 */
@Override
public synchronized void onSuccess(int requestCode, Object data,DownloadListener callerlistner){
	if(requestCode==846){
		parseFriendProfileData(data);
		updateControllerOnSucess(requestCode,data,callerlistner);
		mIsUserInfoDownloaded=true;
		if(getFriendAccModel().getAvatarUri()!=null && getFriendAccModel().getAvatarUri().length()>0){
			mUrl=getFriendAccModel().getAvatarUri();
		}
		// parseFriendProfileData always creates or clears mCircleAdded, so this branch runs after
		// every profile reply.
		if(getCircleAdded()!=null){
			mCircleAdded=getCircleAdded();
			if(mCircleAdded!=null){
				circlesSize=mCircleAdded.size();
				if(circlesSize==1){
					mStrCircle="yes";
					mAddToCircles.setText(mCircleAdded.get(0).getTitle());
				}
				else if(circlesSize>1){
					mStrCircle="yes";
					mAddToCircles.setText("Circles("+circlesSize+")");
				}
				else if(circlesSize==0){
					mStrCircle="no";
					mAddToCircles.setText("Add to Circles");
				}
			}
			mLinkModel=getLinkModel();
			mFriendAccountModel=getFriendAccModel();
			// refresh the selected tab when it differs from the friend's own network
			if(mCurrentTab!=mType){
				switch (mCurrentTab) {
				case 701:
					doFbClick();
					break;
	
				case 702:
					doTwtClick();
					break;
	
				case 703:
					doFlickrClick();
					break;
	
				default:
					break;
				}
			}
		}
	}
	else if(requestCode==845){
		mIsFbInfoDownloaded=true;
		updateControllerOnSucess(requestCode,data,callerlistner);
		checkAddToCircle(data.toString());
	}
	else{
		if(requestCode==202||requestCode==853||requestCode==854){
			insertFlickrPhotos((ArrayList<MediaItem>)data);
		}
		else{
			if(requestCode==830){
				if(parser==null){
					parser=new JsonParser();
				}
				// One JsonParser is created on first use and reused for both 830 and 831 replies.
				insertPhotos((ArrayList<MediaItem>)parser.parseGalleryItems((JSONObject)data,requestCode));
			}
			else if(requestCode==831){
				if(parser==null){
					parser=new JsonParser();
				}
				insertPhotos((ArrayList<MediaItem>)parser.parseGalleryItems((JSONObject)data,requestCode));
			}
			else if(requestCode==862){
				insertTwitterPhotos((ArrayList<MediaItem>)data);
			}
		}
		updateControllerOnSucess(requestCode,data,callerlistner);
		boolean update=false;
		if((requestCode==830||requestCode==831)&& mCurrentTab==701){
			update=true;
			requestCount--;
		}
		else if(requestCode==862&&mCurrentTab==702){
			update=true;
		}
		else if((requestCode==202||requestCode==853||requestCode==854)&&mCurrentTab==703){
			update=true;
			requestCount--;
		}
		else if(requestCode==818&&mCurrentTab==704){
			update=true;
		}
		if(update){
			if(requestCode==830||requestCode==831){
				isFbloaded=true;
			}
			else if(requestCode==862){
				isTwtloaded=true;
			}
			else if(requestCode==202||requestCode==853||requestCode==854){
				isFlickrloaded=true;
			}
			else if(requestCode==818){
				isTaggedloaded=true;
			}
			setCacheData(true);
		}
	}
}

/**
 * Invalid JSON is logged and leaves the flag unchanged.
 */
private void checkAddToCircle(String data){
	try {
		JSONObject jObj=null;
		if(data!=null){
			jObj=new JSONObject(data);
			if(jObj.has("username")){
				canBeAddedToCircle=true;
			}
		}
	} catch (Exception e) {
		Log.e("Khachack", e.toString());
	}
}

/**
 * Appends, then rebuilds the list through a LinkedHashSet, so items equal under MediaItem.equals
 * appear once, in first-seen order.
 */
private void insertFlickrPhotos(ArrayList<MediaItem> photos){
	if(photos!=null&&photos.size()>0){
		if(mFlickrPhotos==null){
			mFlickrPhotos=new ArrayList<MediaItem>();
		}
		mFlickrPhotos.addAll(photos);
		LinkedHashSet<MediaItem> lhs=new LinkedHashSet<MediaItem>();
		lhs.addAll(mFlickrPhotos);
		mFlickrPhotos.clear();
		mFlickrPhotos.addAll(lhs);
	}
}

/**
 * Appends without removing duplicates, so album, tagged and load-more pages build up together
 * until clearPhotos.
 */
private void insertPhotos(ArrayList<MediaItem> photos){
	if(photos!=null&&photos.size()>0){
		if(mMediaPhotos==null){
			mMediaPhotos=new ArrayList<MediaItem>();
		}
		mMediaPhotos.addAll(photos);
	}
}

/**
 * Each Twitter reply replaces the previous list rather than adding to it.
 */
private void insertTwitterPhotos(ArrayList<MediaItem> photos){
	if(photos!=null&&photos.size()>0){
		if(mTwitterPhotos==null){
			mTwitterPhotos=new ArrayList<MediaItem>();
		}
		mTwitterPhotos.clear();
		mTwitterPhotos.addAll(photos);
	}
}

/**
 * Each section has its own try block, so one malformed section does not stop the rest. If the text
 * is not valid JSON, jObj stays null: circles are skipped and the later sections end in their
 * catch.
 */
private void parseFriendProfileData(Object data){
	if(getCircleAdded()==null){
		mCircleAdded=new ArrayList<CirclesModel>();
	}
	else{
		mCircleAdded.clear();
	}
	JSONObject jObj=null;
	if(data!=null){
		try{
			jObj=new JSONObject(data.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try{
			// Each entry is shaped {"circle":{"id","friends_count","title"}}; a missing key throws
			// and stops the rest of the circles.
			if(jObj!=null&&jObj.has("circles")){
				JSONArray circlesArray=jObj.getJSONArray("circles");
				if(circlesArray!=null&&circlesArray.length()!=0){
					for(int i=0;i<circlesArray.length();i++){
						JSONObject tempObj = circlesArray.getJSONObject(i);
						JSONObject userObj=tempObj.getJSONObject("circle");
						CirclesModel circleAdded=new CirclesModel();
						circleAdded.setId(userObj.getString("id"));
						circleAdded.setFriendsCount(userObj.getInt("friends_count"));
						circleAdded.setTitle(userObj.getString("title"));
						getCircleAdded().add(circleAdded);
					}
				}
				setCircleAdded(mCircleAdded);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		//Set link model
		try{
			if(getLinkModel()==null){
				mLinkModel=new ArrayList<LinkModel>();
			}
			else{
				mLinkModel.clear();
			}
			// Each entry is shaped {"link":{...}}; getString throws when a key is absent, so a
			// link without all three ids ends the loop.
			if(jObj.has("links")){
				JSONArray linksArray=jObj.getJSONArray("links");
				if(linksArray!=null&&linksArray.length()!=0){
					for(int i=0;i<linksArray.length();i++){
						JSONObject tempObj = linksArray.getJSONObject(i);
						JSONObject linkObj=tempObj.getJSONObject("link");
						LinkModel links=new LinkModel();
						links.setId(linkObj.getString("id"));
						// After the loop mLinkId holds the id of the last link read.
						setLinkId(linkObj.getString("id"));
						if(linkObj.getString("fb_id")!=null){
							links.setFbSet(true);
							links.setFbId(linkObj.getString("fb_id"));
						}
						if(linkObj.getString("tw_id")!=null){
							links.setTwSet(true);
							links.setTwId(linkObj.getString("tw_id"));
						}
						if(linkObj.getString("fl_id")!=null){
							links.setFlSet(true);
							links.setFl_id(linkObj.getString("fl_id"));
						}
						mLinkModel.add(links);
					}
					setLinkModel(mLinkModel);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		//Set friend account model
		try{
			// All six friend_acc keys are needed; the existing model is reused and overwritten, or
			// created when missing.
			if(getFriendAccModel()==null){
				mFriendAccModel=new FriendAccountModel();
			}
			if(jObj.has("friend_acc")){
				JSONObject friendAccObject=jObj.getJSONObject("friend_acc");
				if (friendAccObject!=null &&friendAccObject.has("id")) {
					mFriendAccModel.setId(friendAccObject.getString("id"));
					mFriendAccModel.setFbId(friendAccObject.getString("fb_id"));
					mFriendAccModel.setTwId(friendAccObject.getString("tw_id"));
					mFriendAccModel.setFl_id(friendAccObject.getString("fl_id"));
					mFriendAccModel.setPrimaryAccId(friendAccObject.getString("primary_account_id"));
					mFriendAccModel.setAvatarUri(friendAccObject.getString("avatar_uri"));
					setFriendAccountModel(mFriendAccModel);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		//Set tagged photos
		try{
			// Albums are cleared before rebuilding; the cover URL is the server base plus
			// image_url, and the type "album" is what PhotoComparator sorts on.
			if(jObj.has("albums")){
				clearTaggedPhotos();
				if(albumsCollection == null)
					albumsCollection = new ArrayList<MediaItem>();
				JSONArray taggedArray=jObj.getJSONArray("albums");
				if(taggedArray!=null&&taggedArray.length()!=0){
					for(int i=0;i<taggedArray.length();i++){
						JSONObject tempObj = taggedArray.getJSONObject(i);
						JSONObject albumObj=tempObj.getJSONObject("album");
						MediaItem mdItem=new MediaItem();
						mdItem.setAlbumId(albumObj.getString("id"));
						mdItem.setThumbUrl(albumObj.getString("thumb_url"));
						mdItem.setCoverPhotoUrl("http://api.photoapp.example"+albumObj.getString("image_url"));
						mdItem.setAlbumName(albumObj.getString("title"));
						mdItem.setSNType(String.valueOf("tagged_photos"));
						mdItem.setmType("album");
						mdItem.setPhotosCount(albumObj.getString("count"));
						albumsCollection.add(mdItem);	
					}
				}
			}	
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		//Set friendship id
		try{
			// The friendship id is stored only when it is non-empty and not the text "null", so an
			// earlier id survives a reply without one.
			if(jObj.has("friend")){
				if(jObj.getJSONObject("friend") != null){
					JSONObject friendAccObject=jObj.getJSONObject("friend");
					if (friendAccObject!=null &&friendAccObject.has("id")) {
						JSONObject friendObj=jObj.getJSONObject("friend");
						if(friendObj!=null &&friendObj.has("id")){
							String friendId=friendObj.getString("id");
							if(friendId!=null&&!friendId.equals("null")&&friendId.length()>0){
								setFriendshipId(friendId);
							}
						}
					}
				}
			}	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}

public ArrayList<CirclesModel> getCircleAdded() {
	return mCircleAdded;
}

public void setCircleAdded(ArrayList<CirclesModel> mCircleAdded) {
	this.mCircleAdded = mCircleAdded;
}

public ArrayList<LinkModel> getLinkModel() {
	return mLinkModel;
}

public void setLinkModel(ArrayList<LinkModel> mLinkModel) {
	this.mLinkModel = mLinkModel;
}

public String getLinkId() {
	return mLinkId;
}

public void setLinkId(String mLinkId) {
	this.mLinkId = mLinkId;
}

public void setFriendshipId(String friendshipId) {
	mFriendShipId = friendshipId;
}

public String getFriendshipId() {
	return mFriendShipId;
}

public FriendAccountModel getFriendAccModel() {
	return mFriendAccModel;
}

public void setFriendAccountModel(FriendAccountModel friendAccModel) {
	mFriendAccModel = friendAccModel;
}

/**
 * Empties the lists but keeps them allocated, then lets the base class clear its own state.
 */
@Override
public void clear() {
	if(mMediaPhotos!=null){
		mMediaPhotos.clear();
	}
	
	if(mTwitterPhotos!=null){
		mTwitterPhotos.clear();
	}
	
	if(mFlickrPhotos!=null){
		mFlickrPhotos.clear();
	}

	if(mCircleAdded!=null)
		mCircleAdded.clear();
	if(mLinkModel!=null)
		mLinkModel.clear();
	super.clear();
}

/**
 * The clear helpers null their field after emptying it, so the next insert or parse creates a
 * fresh list.
 */
public void clearPhotos(){
	if(mMediaPhotos!=null){
		mMediaPhotos.clear();
		mMediaPhotos=null;
	}
}

public void clearLinks(){
	if(mLinkModel!=null){
		mLinkModel.clear();
		mLinkModel=null;
	}
}

public void clearTwitterPhotos(){
	if(mTwitterPhotos!=null){
		mTwitterPhotos.clear();
		mTwitterPhotos=null;
	}
}

public void clearFlickrPhotos(){
	if(mFlickrPhotos!=null){
		mFlickrPhotos.clear();
		mFlickrPhotos=null;
	}
}

public void clearTaggedPhotos(){
	if(albumsCollection!=null){
		albumsCollection.clear();
		albumsCollection=null;
	}
}

/**
 * Only the parsed model is dropped; the next profile parse creates a new one.
 */
public void clearFriendAccount(){
	if(mFriendAccModel!=null){
		mFriendAccModel=null;
	}
}

public void clearCircleAdded(){
	if(mCircleAdded!=null){
		mCircleAdded.clear();
		mCircleAdded=null;
	}
}

public void clearParser(){
	if(parser!=null){
		parser.clear();
		parser=null;
	}
}

/**
 * The three getters return the live lists; setCacheData copies them before sorting.
 */
public ArrayList<MediaItem> getPhotos() {
	return mMediaPhotos;
}

public ArrayList<MediaItem> getTwitterPhotos() {
	return mTwitterPhotos;
}

public ArrayList<MediaItem> getFlickrPhotos() {
	return mFlickrPhotos;
}

/**
 * Orders by mType, ignoring case, when both items have an SN type, and calls them equal otherwise;
 * Collections.sort is stable, so equal items keep their arrival order.
 */
class PhotoComparator implements Comparator<MediaItem> {
	@Override
	public int compare(MediaItem lhs, MediaItem rhs){
		if(lhs!=null && rhs!=null){
			if(lhs.getSNType()!=null&& rhs.getSNType()!=null){
				return lhs.getmType().compareToIgnoreCase(rhs.getmType());
			}
			else{
				return 0;
			}
		}
		else{
			return 0;
		}
	}
}
}
