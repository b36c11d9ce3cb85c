/*
 * Lays out a row-wrapping set of removable keyword tags. addView(String) creates a
 * KeyWordsTagsView for each new text that differs from existing tags ignoring case, adds it with a
 * fixed height and marks the view ready. onMeasure packs visible children left to right into rows
 * and records each row's height in rowHeights, which onLayout then reads to place children and
 * move down rows. closeView drops a tag from both the child list and keywordsCollection, and tells
 * the listener once no tags remain. The Context must be an Activity whose Application is
 * ApplicationData, since every size comes from its getDimension.
 */
package com.velvino.khachack.utils.viewutils;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.velvino.khachack.ApplicationData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class TagsContainer extends ViewGroup implements ViewCloseInterface
{
	
	/**
	 * Tag height passed to ApplicationData.getDimension wherever a child's height is needed;
	 * addView, onMeasure and onLayout all use it, so the three agree.
	 */
	private final int CHILD_HEIGHT=25;
	private Context mContext;
	/**
	 * Tags in insertion order, kept parallel to the child views; closeView removes from both.
	 */
	private ArrayList<KeyWordsTagsView> keywordsCollection;
	/**
	 * Set by addView and closeView and cleared after one layout pass; onLayout places children
	 * only while it is true, so a layout request with no tag change leaves children where they
	 * were.
	 */
	private Boolean viewReady=false;
	/**
	 * Heights of the rows from the last onMeasure, indexed by row; onLayout relies on its row
	 * breaks matching the ones computed there.
	 */
	private int[] rowHeights;
	private OnTagsUpdated listner=null;
	 
	/**
	 * Row packing of the last measure pass, rebuilt from empty each time onMeasure runs.
	 */
	List<RowMeasurement> rows;
		
	/**
	 * Releases tags, children, listener and row data; keywordsCollection and rows are left null,
	 * so init() must run again before addView, onMeasure or closeView.
	 */
	public void clear()
	{
		if(keywordsCollection!=null)
		   keywordsCollection.clear();
		keywordsCollection=null;
		removeAllViews();
		listner=null;
		rowHeights=null;
		if(rows!=null)
			rows.clear();
		rows=null;
	}
		
	public TagsContainer(Context context, AttributeSet attrs) 
	{
		super(context, attrs);	
		mContext=context;
		init();
	}
	
	public void init()
	{
		keywordsCollection=new ArrayList<KeyWordsTagsView>();
		rows = new ArrayList<TagsContainer.RowMeasurement>();
		
	}
	
	/**
	 * Returns the new tag view, or null when a tag with the same text ignoring case already
	 * exists, e.g. adding "Red" after "red". The bubble is given its position in
	 * keywordsCollection, and addView(View,int,int) wraps it in default LayoutParams sized to the
	 * tag's own width and the fixed tag height.
	 */
	public KeyWordsTagsView addView(String text)
	{
		boolean tagPresent=false;
		
		KeyWordsTagsView temp;
		for(int i=0;i<keywordsCollection.size();i++)
		{
			temp=keywordsCollection.get(i);
			if(temp.getKeywordTag().toLowerCase(Locale.getDefault()).equals(text.toLowerCase()))
			{
				tagPresent=true;
				break;
			}
		}
		
		KeyWordsTagsView tagBubble=null;
		
		if(!tagPresent)
		{
			tagBubble=new KeyWordsTagsView(mContext, text,this); 
			keywordsCollection.add(tagBubble);
			tagBubble.setCurrentIndex(keywordsCollection.size()-1);
			addView(tagBubble, tagBubble.get_width(), ((ApplicationData)((Activity)mContext).getApplication()).getDimension(CHILD_HEIGHT));
			// Marks a layout as pending so the next onLayout places the new tag.
			viewReady=true;
			invalidate();
		}
		return tagBubble;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
				
		// Rows are rebuilt from scratch because a measure may run several times before layout.
		rows.clear();
		
		// The space, or max size, we've been given by our parent.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
        // The maximum actual space for our children.
        int maxWidth = widthSize - getHorizontalPadding();
        int maxHeight = heightSize - getVerticalPadding();
		
		// The modes of the maximum sizes.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// We go over each child view
		RowMeasurement currentRow = null;
		// A child starts a new row when adding its width would pass maxWidth, unless the width
		// mode is UNSPECIFIED; with maxWidth 300 and tag widths 120, 120, 100 the rows are 240 and
		// 100 wide. GONE children are skipped.
		for (View child : getLayoutChildren()) 
		{
			LayoutParams childLayoutParams = (LayoutParams) child.getLayoutParams();
			
			// Create the measure specs for our child based on its layout params.
			int childWidthSpec = createChildMeasureSpec(childLayoutParams.width, maxWidth, widthMode);
			int childHeightSpec = createChildMeasureSpec(childLayoutParams.height, maxHeight, heightMode);
			
			child.measure(childWidthSpec, childHeightSpec);
			
			// Children are still measured, but packing uses the tag's get_width and the fixed tag
			// height rather than the measured size, so rows match what onLayout draws.
			KeyWordsTagsView chil=(KeyWordsTagsView)child;
			int childWidth=chil.get_width();
			// Each row's stored height is this tag height plus getDimension(5), which becomes a
			// vertical gap between rows in onLayout.
			int childHeight = (int) Math.floor(((ApplicationData)((Activity)mContext).getApplication()).getDimension(CHILD_HEIGHT));
			
			// If we haven't instantiated our row, or the current row would exceed the max
            // width, start a new row.
			if (currentRow==null || currentRow.isWouldExceedMax(childWidth)) 
			{
				currentRow = new RowMeasurement(maxWidth, widthMode);
				rows.add(currentRow);
			}
			
			// Add the child's dimensions to the current row.
			currentRow.addChildDimensions(childWidth, childHeight + (int) Math.floor(((ApplicationData)((Activity)mContext).getApplication()).getDimension(5)));
			
		}		
		
		// Measure our height based on the rows.
		int totalHeight = 0;
		
		// Widest of the rows.
		int maxRowWidth = 0;
		
		// Row heights are copied into rowHeights for onLayout; the measured size is the widest row
		// and the summed row heights, each plus padding, unless the parent fixes that dimension
		// with EXACTLY.
		int rowCount = rows.size();
		rowHeights = new int[rowCount];
		for (int i = 0; i < rowCount; i++) 
		{
			RowMeasurement measurement = rows.get(i);
			int rowHeight = measurement.getHeight();
			
			rowHeights[i] = rowHeight;
			totalHeight += rowHeight;
			maxRowWidth = Math.max(maxRowWidth, measurement.getWidth());
		}
		int measuredWidth = (widthMode == MeasureSpec.EXACTLY)?MeasureSpec.getSize(widthMeasureSpec):
			(maxRowWidth + getHorizontalPadding());
		
        int measuredHeight = (heightMode == MeasureSpec.EXACTLY)? MeasureSpec.getSize(heightMeasureSpec):
        	(totalHeight + getVerticalPadding());
        
		// save
        setMeasuredDimension(measuredWidth, measuredHeight);
		
	}
	
	/**
	 * MATCH_PARENT becomes exactly max, WRAP_CONTENT becomes at most max (unbounded when the
	 * parent is unbounded), and a fixed size is used exactly. Tags added by addView carry fixed
	 * sizes, so they take the last branch.
	 */
	private int createChildMeasureSpec(int childLayoutParam, int max, int parentMode) 
	{
		int measureSpec;
		
		// If the child layout param is match parent, make our spec exact and the size of the
        // max space.
		if (childLayoutParam == LayoutParams.MATCH_PARENT) 
		{
			measureSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY);
		}
		
		// If the child is wrap content, our max space is the space we were given.
		// Otherwise, our max space is the child's own size and our mode is exact.
		else if (childLayoutParam == LayoutParams.WRAP_CONTENT) 
		{
			measureSpec = MeasureSpec.makeMeasureSpec(max, parentMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
		} 
		else 
		{
			measureSpec = MeasureSpec.makeMeasureSpec(childLayoutParam, MeasureSpec.EXACTLY);
		}
		
		return measureSpec;
	}
	
	@Override
    protected LayoutParams generateDefaultLayoutParams() 
   {
       // Defaults to MATCH_PARENT in both directions; addView then overwrites width and height.
       return new LayoutParams();
   }
	
  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) 
  {
      return p instanceof LayoutParams;
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) 
  {
      return new LayoutParams(getContext(), attrs);
  }

  @Override
  protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) 
  {
      return new LayoutParams(p);
  }
  
  public ArrayList<KeyWordsTagsView> getTagsCollection()
  {
	  return keywordsCollection; 
  
  }
  
  /**
   * Margin params plus a centerVertical flag that onLayout uses to centre a child within its row's
   * height.
   */
  public class LayoutParams extends ViewGroup.MarginLayoutParams 
  {

      boolean centerVertical;

      public LayoutParams() 
      {
          this(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }

      public LayoutParams(int width, int height) 
      {
          super(width, height);

          // default
          setCenterVertical(false);
      }

      public LayoutParams(Context c, AttributeSet attrs) 
      {
          super(c, attrs);

          // Reads the platform layout_centerVertical attribute from XML, defaulting to false.
          TypedArray a = c.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_centerVertical });
          setCenterVertical(a.getBoolean(0, false));
          a.recycle();
      }

      public LayoutParams(ViewGroup.LayoutParams source) {
          super(source);
      }

      public LayoutParams(MarginLayoutParams source) {
          super(source);
      }

      /**
       * Copies only width and height; centerVertical starts false and no margins are taken from
       * source.
       */
      public LayoutParams(LayoutParams source) {
          this(source.width, source.height);
      }

      public void setCenterVertical(boolean centerVertical) {
          this.centerVertical = centerVertical;
      }
  }   
  
  /**
   * Places children in the same order and wrapping as onMeasure, but only once per addView or
   * closeView. A child wraps when its right edge would pass the measured width minus right
   * padding, but never when it is first in a row, so an overwide tag still gets a row; each wrap
   * moves y down by the finished row's recorded height.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) 
  {
	  
	   if(viewReady)
	   {
		      
	         int width = this.getMeasuredWidth() - getPaddingRight();
	         int x = getPaddingLeft();
	         int y = getPaddingTop();
	         int w, h;

	         int currentRow = 0;

	         for (View child : getLayoutChildren()) 
	         {
	        	 KeyWordsTagsView chil=(KeyWordsTagsView)child;
	 			 w=chil.get_width();
	 			 h=((ApplicationData)((Activity)mContext).getApplication()).getDimension(CHILD_HEIGHT);
	     
	           
	             LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
	             if ((x + w) > width && x > getPaddingLeft()) 
	             {
	                 x = getPaddingLeft();
	                 y += rowHeights[currentRow];
	                 currentRow++;
	             }
	             
	             int _y = y;
	             if (layoutParams.centerVertical) 
	             {
	                 // All tags share one height, so this offset is half of the row's extra
	                 // getDimension(5) gap.
	                 _y += (rowHeights[currentRow]- h)/2;
	             }

	             child.layout(x, _y, x + w, _y + h);
	             x += w;
	         }
	         // Cleared so later layout passes keep the current placement until the tags change.
	         viewReady=false;
	         
	   }
	}
	 
	
		 
	/**
	 * Visible and INVISIBLE children in child order; GONE ones take no space in measure or layout.
	 */
	private Collection<View> getLayoutChildren() 
	{
       int childCount = getChildCount();
       Collection<View> children = new ArrayList<View>(childCount);
       for (int i = 0; i < childCount; i++) 
       {
           View child = getChildAt(i);
           if (child.getVisibility() == View.GONE) 
	       {
               continue;
           }

           children.add(child);
       }

       return children;
   }
	
	private int getVerticalPadding() {
        return getPaddingTop() + getPaddingBottom();
    }
    
    private int getHorizontalPadding() {
        return getPaddingLeft() + getPaddingRight();
    }	
	
	/**
	 * Running size of one row during measure: width is the sum of its children's widths, height is
	 * the tallest child.
	 */
	private class RowMeasurement 
	{

       private int height;
       private int width;

       private int maxWidth;
       private int widthMode;

       RowMeasurement(int maxWidth, int widthMode) {
           this.maxWidth = maxWidth;
           this.widthMode = widthMode;
       }

       int getWidth() {
           return width;
       }

       int getHeight() {
           return height;
       }

       /**
        * Never true when the width is UNSPECIFIED, so then every tag goes on one row.
        */
       boolean isWouldExceedMax(int childWidth) {
           return widthMode != MeasureSpec.UNSPECIFIED && getNewWidth(childWidth) > maxWidth;
       }

       void addChildDimensions(int childWidth, int childHeight) {
           width = getNewWidth(childWidth);
           height = Math.max(height, childHeight);
       }

       private int getNewWidth(int childWidth) {
           return width != 0 ? width + childWidth : childWidth;
       }

   }

	/**
	 * Removes the first tag whose text equals tag exactly, case included, from both the children
	 * and keywordsCollection. The listener fires only when the last tag goes, so it is always
	 * passed 0.
	 */
	@Override
	public void closeView(String tag)
	{
		viewReady=true;
		for(int i=0;i<keywordsCollection.size();i++)
		{
			if(keywordsCollection.get(i).getKeywordTag().equals(tag))
			{
				this.removeView(keywordsCollection.get(i));
				keywordsCollection.remove(i);
				break;
			}
		}
		
		if(keywordsCollection.size()==0 && listner!=null)
			listner.onKeyRemoved(keywordsCollection.size());
			
	}
		
	/**
	 * Notified when closeView leaves the container empty; the argument is the remaining count.
	 */
	public interface OnTagsUpdated
	{
		void onKeyRemoved(int type);
	}

	public void setTagsListner(OnTagsUpdated parentLister)
	{
		listner =parentLister;
	}
	
}
