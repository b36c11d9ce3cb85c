/*
 * Orders FriendsModel entries by name, ignoring case; a null model or null name compares as equal.
 */
package com.velvino.khachack;

import com.velvino.khachack.model.FriendsModel;

import java.util.Comparator;

class ProfileComparator implements Comparator<FriendsModel> {

	@Override
	public int compare(FriendsModel lhs, FriendsModel rhs) {
		if(lhs != null && rhs != null && lhs.getName() != null && rhs.getName() != null)
		return lhs.getName().compareToIgnoreCase(rhs.getName());
		else
			return 0;
	}
}
