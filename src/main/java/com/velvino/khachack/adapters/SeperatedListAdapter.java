package com.velvino.khachack.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;

import com.velvino.khachack.R;
import com.velvino.khachack.base.NDTVBaseAdapter;

import java.util.Map;
import java.util.TreeMap;

public class SeperatedListAdapter extends NDTVBaseAdapter {

	/**
	 * Sections iterate in sorted title order, and headers are rebuilt in that same order whenever a
	 * section is added, so getView can index headers by the sorted order.
	 */
	public Map<String, Adapter> sections = new TreeMap<String, Adapter>();
	public ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;
	private  Adapter adapter;

	/**
	 * 
	 * Clear method to clean up the resources which this class has allocated.
	 * 
	 */
	public void clear()	{
		if(sections != null)	{
			sections.clear();
			sections = null;
		}
		
		if(headers != null)	{
			headers.clear();
			headers = null;
		}
		
		adapter = null;
		super.clear();
	}
	
	/**
	 * Constructor to initialize an adapter of this class.
	 * 
	 * @param mContext
	 */
	public SeperatedListAdapter(Context mContext) {
		super(mContext);
		headers = new ArrayAdapter<String>(mContext, R.layout.list_header,
				R.id.tv_header);
	}

	/**
	 * Add a section header title and the Adapter for the items of that section.
	 * 
	 * @param section
	 * @param adapter
	 */
	public void addSection(String section, Adapter adapter) {
		// Adding the same title twice replaces its adapter; headers mirror the sorted section titles.
		sections.put(section, adapter);
		headers.clear();
		for (String title : sections.keySet())
			headers.add(title);
	}

	@Override
	public Object getItem(int position) {

		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			// Each section takes count+1 rows, a header and then its items. For sections A with 2
			// items and B with 3, position 0 is header A, 1-2 are A's items, 3 is header B and 4-6
			// are B's items.
			int size = adapter.getCount() + 1;

			if (position == 0)
				return (section);
			if (position < size)
				return (adapter.getItem(position - 1));

			// otherwise jump into next section

			position -= size;
		}

		return null;

	}

	@Override
	public int getCount() {
		int total = 0;
		if (sections != null) {
			for (Adapter adapter : sections.values())
				total += adapter.getCount() + 1;
			return total;
		} else {
			return 0;
		}
	}

	@Override
	public int getViewTypeCount() {
		int total = 1; // this is for the header
		for (Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is for headers. Item types are offset by 1 plus the type counts of earlier
		// sections. If A has 1 type and B has 2, A's items are type 1 and B's items are 2 or 3.
		int type = 1;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0)
				return (TYPE_SECTION_HEADER);
			if (position < size)
				return (type + adapter.getItemViewType(position - 1));

			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// Positions past the last section return -1.
		return -1;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be clicked or selected.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int sectionnum = 0;
		for (Object section : this.sections.keySet()) {
			adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			// Headers are type 0, so the list only recycles header rows into this call.
			if (position == 0)
				return (headers.getView(sectionnum, convertView, parent));
			if (position < size)
				return (adapter.getView(position - 1, convertView, parent));

			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the flat position across all sections and headers.
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

}
