/*
 * Collects the options chosen for one photo: its Uri, a share flag, the keyword views and the
 * face-tag views keyed by integer. The setters store the given list and map references without
 * copying. The two string getters build fresh lists from those views each time they are called,
 * returning null when the source was never set.
 */
package com.velvino.khachack.model;

import android.net.Uri;

import com.velvino.khachack.utils.viewutils.KeyWordsTagsView;
import com.velvino.khachack.utils.viewutils.TagPhotoView;

import java.util.ArrayList;
import java.util.Map;

public class PhotoOptionModel {

	private Uri imageUri;
	private boolean shareToFb ;
	private ArrayList<KeyWordsTagsView> keywordsCollection;
	/**
	 * The integer keys only identify entries here. getTaggedFaces walks them in whatever order
	 * this map's keySet yields.
	 */
	private Map<Integer, TagPhotoView> taggedFacesCollection;

	public boolean isShareToFb() {
		return shareToFb;
	}

	public void setShareToFb(boolean shareToFb) {
		this.shareToFb = shareToFb;
	}

	public PhotoOptionModel() {

	}

	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	public void setKeywords(ArrayList<KeyWordsTagsView> keywords) {
		keywordsCollection = keywords;
	}

	public void setFacesTag(Map<Integer, TagPhotoView> taggedFaces) {
		taggedFacesCollection = taggedFaces;
	}

	public Uri getImageUri() {
		return imageUri;
	}

	/**
	 * returns keywords array, or null if no keywords were set
	 */
	public ArrayList<String> getKeywords() {

		// An empty collection gives an empty list, not null. Otherwise there is one keyword per
		// view, in list order.
		ArrayList<String> keywords;

		if (keywordsCollection == null) {
			keywords = null;
		} else {
			keywords = new ArrayList<String>();
			for (int i = 0; i < keywordsCollection.size(); i++) {
				keywords.add(keywordsCollection.get(i).getKeywordTag());
			}
		}
		return keywords;
	}

	/**
	 * returns faces array as "tag-----fbId-----x-----y" entries for faces
	 * that have a Facebook id, or null if no faces were set
	 */
	public ArrayList<String> getTaggedFaces() {

		// Keys are copied into a list so they can be read by index. A key mapped to null would
		// throw NullPointerException at getFbId.
		ArrayList<String> facesList;

		if (taggedFacesCollection == null) {
			facesList = null;
		} else {
			facesList = new ArrayList<String>();
			ArrayList<Integer> facesCollection = new ArrayList<Integer>();
			facesCollection.addAll(taggedFacesCollection.keySet());

			for (int i = 0; i < facesCollection.size(); i++) {
				// Faces without an fbId are skipped, so the result can be shorter than the map.
				// For example, three tagged faces with one missing id give two strings.
				if (taggedFacesCollection.get(facesCollection.get(i)).getFbId() != null) {

					facesList.add(taggedFacesCollection.get(facesCollection.get(i)).getPhotoTag() 
							+ "-----" 
							+ taggedFacesCollection.get(facesCollection.get(i)).getFbId() 
							+ "-----" 
							+ taggedFacesCollection.get(facesCollection.get(i)).getMidPoint().x 
							+ "-----" 
							+ taggedFacesCollection.get(facesCollection.get(i)).getMidPoint().y);

				}
			}
		}

		return facesList;
	}

	public ArrayList<KeyWordsTagsView> getKeywordsCollection() {
		return keywordsCollection;
	}

	public Map<Integer, TagPhotoView> getTaggedFacesCollection() {
		return taggedFacesCollection;
	}
}
