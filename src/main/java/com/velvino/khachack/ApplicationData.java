/*
 * Holds app-wide state for the AQuery image and network library: onCreate builds one shared AQuery
 * instance, points its cache at the default directory and sets request and bitmap-cache limits.
 * setPosterCache and clearCacheDir switch AQuery's global cache directory between an external
 * posters folder and the default one. Comments and likes are merged into duplicate-free lists that
 * stay in memory until clearPhotoData drops them.
 */
package com.velvino.khachack;

import android.app.Application;
import android.os.Environment;
import android.util.TypedValue;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.velvino.khachack.model.CommentsModel;
import com.velvino.khachack.model.LikesModel;

import java.io.File;
import java.util.ArrayList;

public class ApplicationData extends Application {
    
    private AQuery aQuery;
    private File defaultCacheDir;
    private File postersCacheDir;
    
    public String imageUrl;
    public boolean isImageLoaded;
    
    private ArrayList<CommentsModel> comments;
    private ArrayList<LikesModel> likes;
    
    public AQuery getaQuery() {
        return aQuery;
    }

    public void setaQuery(AQuery aQuery) {
        this.aQuery = aQuery;
    }

    @Override
    public void onCreate() {
        this.aQuery = new AQuery(getApplicationContext());
        clearCacheDir();
        AjaxCallback.setNetworkLimit(8);
        BitmapAjaxCallback.setIconCacheLimit(20);
        BitmapAjaxCallback.setCacheLimit(1000);
        // Bitmaps above 640*480*3 = 921,600 pixels skip the memory cache, and 2000*2000 =
        // 4,000,000 pixels is the largest allowed.
        BitmapAjaxCallback.setPixelLimit(640*480*3);
        BitmapAjaxCallback.setMaxPixelLimit(2000*2000);
        AQUtility.setDebug(BuildConfig.DEBUG);
        super.onCreate();
    }

    /**
     * The default directory is looked up once and reused, so calling this after setPosterCache
     * restores AQuery's original cache location.
     */
    public void clearCacheDir(){
        if(this.defaultCacheDir == null){
            this.defaultCacheDir = AQUtility.getCacheDir(getApplicationContext());
        }
        AQUtility.setCacheDir(this.defaultCacheDir);
    }
    
    public void setPosterCache(){
        if (this.postersCacheDir == null){
            // The folder sits at the external storage root and stays the cache for every later
            // AQuery request until clearCacheDir runs.
            postersCacheDir = new File(Environment.getExternalStorageDirectory(), "khachack_posters");
        }
        AQUtility.setCacheDir(postersCacheDir);
    }
    
    @Override
    public void onLowMemory() {
        // Clears AQuery's in-memory bitmap cache to free heap.
        BitmapAjaxCallback.clearCache();
        super.onLowMemory();
    }
    
    public void saveComments(ArrayList<CommentsModel> comments) {
        if(this.comments == null){
            this.comments = new ArrayList<CommentsModel>();
        }
        // New items are checked against the growing saved list, so duplicates within the same
        // input are dropped too, and a null input list throws NullPointerException.
        for(CommentsModel comment : comments) {
            boolean alreadyAdded = false;
            for (CommentsModel savedComment: this.comments) {
                if( comment.getComment().equals(savedComment.getComment()) && comment.getName().equals(savedComment.getName()) ) {
                    alreadyAdded = true;
                    break;
                }
            }
            if(!alreadyAdded) {
                this.comments.add(comment);
            }
        }
    }

    /**
     * Returns the live list itself, which is null before the first save or after clearPhotoData.
     */
    public ArrayList<CommentsModel> getComments() {
        return comments;
    }
    
    public void saveLikes(ArrayList<LikesModel> likes) {
        if(this.likes == null){
            this.likes = new ArrayList<LikesModel>();
        }
        for(LikesModel like : likes) {
            boolean alreadyAdded = false;
            for (LikesModel savedLike: this.likes) {
                // A like counts as already saved only when both its id and its name match.
                if( like.getLikesId().equals(savedLike.getLikesId()) && like.getLikesName().equals(savedLike.getLikesName()) ) {
                    alreadyAdded = true;
                    break;
                }
            }
            if(!alreadyAdded) {
                this.likes.add(like);
            }
        }
    }
    
    public ArrayList<LikesModel> getLikes() {
        return likes;
    }
    
    public int getDimension(float dp){
       // At density 1.5, 10.5 dp gives 15.75 px, which floor turns into 15.
       return (int) Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
    
    public void clearPhotoData() {
        if(comments != null) {
            comments.clear();
            // Nulling the list makes the next save start a new one, and getComments return null
            // until then.
            this.comments = null;
        }
        if(likes != null) {
            likes.clear();
            this.likes = null;
        }
    }
}
