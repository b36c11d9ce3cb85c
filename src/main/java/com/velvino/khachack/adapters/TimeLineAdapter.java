/*
 * Binds a list of TimelinePhotoModel entries to rows of the timeline layout for a list shown in
 * TimeLineActivity. setTimelineData supplies the list and getCount sizes it. getView looks up each
 * row's views, fills them from one photo and starts that photo's image load through AQuery. The
 * view fields are overwritten on each bound row, so they hold the row bound last; clear empties
 * the list, drops those references and then calls the base clear.
 */
package com.velvino.khachack.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.velvino.khachack.R;
import com.velvino.khachack.TimeLineActivity;
import com.velvino.khachack.base.NDTVBaseAdapter;
import com.velvino.khachack.model.TimelinePhotoModel;
import com.velvino.khachack.utils.Fonts;
import com.velvino.khachack.utils.Utils;
import com.velvino.khachack.utils.viewutils.SBImage;
import com.velvino.khachack.widget.SBRemoteImageView;

import java.util.ArrayList;
import java.util.Date;

public class TimeLineAdapter extends NDTVBaseAdapter {

	private TextView timeLineName;
	private TextView timeLinePostedOn;
	private RelativeLayout infoContainer;
	private ImageView timeLineIdentifier;
	private SBImage timeLineImage;
	private SBRemoteImageView timeLineProfileImage;
	private int mPosition;
	private ArrayList<TimelinePhotoModel> mTimelinePhotos;
	private Date resultdate;
	private TimelinePhotoModel photo;
	private TimeLineActivity timeline;

	public TimeLineAdapter(Context context) {
		super(context);
		// The context must be a TimeLineActivity or this cast throws; the same activity is later
		// set as the click listener of each row's info container.
		timeline = (TimeLineActivity) context;
		mInflater = LayoutInflater.from(context);
		mTimelinePhotos = new ArrayList<TimelinePhotoModel>();
	}

	@Override
	public int getCount() {
		// After clear the list is null, so zero rows are reported instead of throwing.
		return mTimelinePhotos == null ? 0 : mTimelinePhotos.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public ArrayList<TimelinePhotoModel> getListData() {
		return mTimelinePhotos;
	}

	/**
	 * The caller's list object itself is kept, so later changes to it show in the rows; this
	 * method does not notify any observer.
	 */
	public void setTimelineData(ArrayList<TimelinePhotoModel> timelinePhotos) {
		mTimelinePhotos = null;
		mTimelinePhotos = timelinePhotos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mPosition = position;
		photo = mTimelinePhotos.get(mPosition);

		if (photo != null) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.timeline, null);
			}
			infoContainer = (RelativeLayout) convertView.findViewById(R.id.infoContainer);
			timeLineName = (TextView) convertView.findViewById(R.id.timeline_name);
			timeLineName.setTypeface(Fonts.getFont("Fonts/HouseSlant-Regular.otf", mContext));
			timeLinePostedOn = (TextView) convertView.findViewById(R.id.post_time);
			timeLineImage = (SBImage) convertView.findViewById(R.id.timeline_photo);
			timeLineProfileImage = (SBRemoteImageView) convertView.findViewById(R.id.timeline_profile_photo);
			timeLineIdentifier = (ImageView) convertView.findViewById(R.id.iv_identifier);
			// Clearing first matters because convertView may be a recycled row, and an identifier
			// other than 200, 201 or 202 would otherwise keep the previous row's icon.
			timeLineIdentifier.setBackgroundDrawable(null);
			if (photo.getIndentifier() == 200) {
				timeLineIdentifier.setBackgroundResource(R.drawable.facebook);
			} else if (photo.getIndentifier() == 202) {
				timeLineIdentifier.setBackgroundResource(R.drawable.flickr);
			} else if (photo.getIndentifier() == 201) {
				timeLineIdentifier.setBackgroundResource(R.drawable.twitter);
			}
			timeLineName.setTag(position);
			timeLineName.setText(photo.getTitle());
			resultdate = new Date(photo.getPostedMilliSeconds());
			timeLinePostedOn.setText(Utils.getUtils(mContext).timeAgoInWords(resultdate));

			timeLineImage.clear();

			timeLineProfileImage.loadImmediate(photo.getProfileUrl(), false);

			// Position tags let click handlers map a view back to its row; when the photo has no
			// profile URL the profile image and info container get null instead, so a handler can
			// tell those rows apart.
			convertView.setTag(position); // to store the position
			if (photo.getProfileUrl() != null) {
				timeLineProfileImage.setTag(position);
				infoContainer.setTag(position);
			} else {
				timeLineProfileImage.setTag(null);
				infoContainer.setTag(null);
			}
			AQuery aq = new AQuery(convertView);

			// shouldDelay lets AQuery skip the load while the list is flinging and the image is
			// not cached yet; otherwise the small image loads with memory and file caching, with
			// progressBar1 shown meanwhile.
			if (!aq.shouldDelay(position, convertView, parent, photo.getUrlSmall())) {
				aq.id(timeLineImage).progress(R.id.progressBar1)
						.image(photo.getUrlSmall(), true, true, 0, 0, null, 0, Float.MAX_VALUE);
			}

			infoContainer.setOnClickListener(timeline);
		} else {
			Log.d("AAA", "AAAA");
			// A null photo still yields a view: a new unbound row is inflated, or a recycled
			// convertView is returned as it is.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.timeline, null);
			}
		}
		return convertView;
	}

	@Override
	public void clear() {
		if (mTimelinePhotos != null) {
			mTimelinePhotos.clear();
			mTimelinePhotos = null;
		}
		if (infoContainer != null) {
			infoContainer.setTag(null);
			infoContainer = null;
		}
		if (timeLineName != null) {
			timeLineName.setTag(null);
			timeLineName = null;
		}
		timeLinePostedOn = null;
		timeLineImage = null;
		timeLineProfileImage = null;
		resultdate = null;
		photo = null;
		super.clear();
	}
}
