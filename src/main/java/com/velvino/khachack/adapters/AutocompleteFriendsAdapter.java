/*
 * Backs an autocomplete field with friends. The constructor keeps the passed list as the displayed
 * list and a clone as the full set to search. getFilter hands out nameFilter, which collects
 * friends whose lowercased name starts with the lowercased typed text on a background thread. It
 * then replaces the adapter contents with the matches on the UI thread, or shows a toast when
 * nothing matches. getView reads from friends, which is the same list object that ArrayAdapter's
 * clear and add modify.
 */
package com.velvino.khachack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import com.velvino.khachack.R;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.widget.SBRemoteImageView;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;

public class AutocompleteFriendsAdapter extends ArrayAdapter<FriendsModel> {
    private List<FriendsModel> friends;
    private List<FriendsModel> friendsAll;
    private List<FriendsModel> suggestions;
    private int viewResourceId;
    private TextView friendName;
    private SBRemoteImageView profileImage;
          
    private Toast mToast;
    private Context context;
           
    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // The name returned here is what the field shows once a suggestion is picked.
            return resultValue!=null? ((FriendsModel)(resultValue)).getName():null;
        }
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
        	FilterResults filterResults=null;
            if(constraint != null) {
            	ArrayList<FriendsModel> matches = new ArrayList<FriendsModel>();
                for (FriendsModel friend : friendsAll) {
                    // Prefix match ignoring case, e.g. typing "an" matches "Anna" and "Andre" but
                    // not "Joanne".
                    if(friend.getName().toLowerCase(Locale.getDefault()).startsWith(constraint.toString().toLowerCase())){
                        matches.add(friend);
                    }
                }
                filterResults = new FilterResults();
                filterResults.values = matches;
                // count is set so publishResults can tell an empty match list from a non-empty
                // one.
                filterResults.count = matches.size();
            }
            else {
            	// A null constraint yields values null and count 0, so publishResults neither
            	// changes the list nor shows a toast.
            	filterResults =new FilterResults();
            }
            return filterResults;
        }
        
        
        @Override
        protected void publishResults(CharSequence constraint,FilterResults results) {
            // performFiltering always returns an object, so results is never null here; values is
            // null only when count is 0.
            ArrayList<FriendsModel> filteredList = (ArrayList<FriendsModel>) results.values;
            if(results != null && results.count > 0) {
                // clear and add modify the list that friends points to, so getView sees the
                // matches.
                clear();
                try {
                	for (FriendsModel c : filteredList) {
                        add(c);
                    }
                }catch(ConcurrentModificationException ex){
                	
                }
                notifyDataSetChanged();
            }else if(constraint != null && constraint.length() > 0){
                
                // The previous toast is cancelled so fast typing does not queue a row of toasts.
                if(mToast!=null) {
                	mToast.cancel();
            	}
            	// For example, typing "zz" with no match shows: No friends found starting with
            	// "zz".
            	mToast = Toast.makeText(context, "No friends found starting with \"" + constraint + "\"", Toast.LENGTH_SHORT);
            	mToast.show();
            }
        }

    };
          
    /**
     * After this, friendsAll is null, so filtering again throws a NullPointerException and the
     * adapter should not be reused.
     */
    public void clearData(){
    	
    	if(friends!=null) {
    		friends.clear();
    		friends= null;
    	}
    	
    	if(friendsAll!=null) {
    		friendsAll.clear();
    		friendsAll= null;
    	}
    	
    	if(suggestions!=null) {
    		suggestions.clear();
    		suggestions= null;
    	}
    	
    	friendName=null;
    	if(profileImage!=null) {
    		profileImage.setBackgroundDrawable(null);
    		profileImage.reset();
    		profileImage=null;
    	}
    	super.clear();
    }
    
    public AutocompleteFriendsAdapter(Context context, int viewResourceId,ArrayList<FriendsModel> items) {
            super(context, viewResourceId, items);
            this.context = context;
            this.friends = items;
            // The search source is a separate copy, so clearing the displayed list during
            // filtering leaves every friend searchable.
            this.friendsAll = (ArrayList<FriendsModel>)items.clone();
            this.suggestions = new ArrayList<FriendsModel>();
            this.viewResourceId = viewResourceId;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(viewResourceId, null);
            }
            // Reads the displayed list, which after filtering holds only the matches.
            FriendsModel friend =friends.get(position);
            if (friend != null) {
            	
            	profileImage = (SBRemoteImageView)v.findViewById(R.id.timeline_profile_photo);
        		// The row layout is shared with other screens; these two views are hidden in
        		// autocomplete rows.
        		v.findViewById(R.id.rightmost).setVisibility(View.GONE);
        		v.findViewById(R.id.sn_type).setVisibility(View.GONE);
	    		friendName = (TextView)v.findViewById(R.id.friend_profile_name);
	    		profileImage.loadImmediate(friend.getProfileUrl(),false);
    			friendName.setText(friend.getName());
            }
            return v;
    }
    @Override
    public Filter getFilter() {
            return nameFilter;
    }
}
