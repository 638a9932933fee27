package com.branevia.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.branevia.mobile.R;

/**Usage: You would like to use this class for creating your custom Adapter. This class enables the 
 * user to set a hint for the spinner so the spinner would look like that it is start off with no selection.<p>
 */
public abstract class HintSpinnerAdapter <Type> extends ArrayAdapter<Type>{

	final private Type[] 	items;
	private int 			spinnerRowLayoutID, spinnerPopUpRowLayoutID;
	final public int 		DEFAULT_HINT_INDEX;
	final private String	hint;
	
	/***
	 * @param context                - The context used for inflating the rows
	 * @param spinnerRowLayoutID     - The layout that will be used for the Spinner Row
	 * @param spinnerPopUpLayoutID   - The layout that will be used for the Spinner Drop Down view
	 * @param items                  - The Items that are to be loaded to the Spinner
	 * @param hint                   - The hint the user wishes to have on the Spinner
	 */
	public HintSpinnerAdapter(Context context, int spinnerRowLayoutID, int spinnerPopUpLayoutID, Type [] items, String hint)
	{
		// The base resource id only satisfies ArrayAdapter. getView and getDropDownView inflate
		// their own layouts, so this layout is only used for the hint row.
		super(context, R.layout.transit_spinner_row);
		
		this.spinnerRowLayoutID   = spinnerRowLayoutID;
		
		this.spinnerPopUpRowLayoutID = spinnerPopUpLayoutID;
		
		this.items = items;
		
		// The hint index is one past the last real item. isValidIndex and getItem both reject it,
		// so it can never be confused with an item. For 3 items it is 3.
		this.DEFAULT_HINT_INDEX = items.length;
		
		this.hint = hint;
	}
	
	/***
	 * @return the hint that is being displayed on the spinner
	 */
	public String getHint() {
		return hint;
	}
	
	/***
	 * @param index to validate
	 * @return true if index is a valid index 
	 */
	public boolean isValidIndex(int index)
	{
		// The valid range is 0 to items.length - 1, so the hint index fails this check.
		return (index < items.length && index >= 0);
	}
	
	@Override
	public int getCount() {
		
		// The hint is not counted as an item.
		return items.length;
	}

	@Override
	public Type getItem(int position) {
		
		// Out-of-range positions, including the hint index, return null instead of throwing.
		if(position >= 0 && position < items.length)
		{
			return items[position];
		}
		else
		{
			return null;
		}
	}

	/***
	 * Please note that this is a final method. You should modify  
	 * {@link HintSpinnerAdapter#getSpinnerRow(Object item, View spinnerRow) 
	 * getSpinnerRow} instead
	 */
	@Override
	final public View getView(int position, View spinnerRow, ViewGroup parent) {
		
		// ==================================
		// Setup Hint for Spinner Row
		// ==================================
		if(position == DEFAULT_HINT_INDEX)
		{
			// The cast requires the root of transit_spinner_row to be a TextView.
			TextView hintView = (TextView) LayoutInflater.from(getContext()).
					inflate(R.layout.transit_spinner_row, parent, false);
			hintView.setText(hint);
			return hintView;
		}
		else  // Let the parsing class take care of the row
		{
			// The passed-in row is ignored and a fresh one is inflated on every call, so
			// getSpinnerRow always receives an empty row. With a null parent, the root's XML
			// layout params are not applied.
			spinnerRow = LayoutInflater.from(getContext()).inflate(spinnerRowLayoutID, null, false);
			return getSpinnerRow(getItem(position), spinnerRow);
		}
	}

	/***
	 * Please note that this is a final method. You should modify  
	 * {@link HintSpinnerAdapter#getSpinnerPopUpRow(Object item, View spinnerRow) 
	 * getSpinnerPopUpRow} instead
	 */
	@Override
	final public View getDropDownView(int position, View spinnerRow, ViewGroup parent) {
		
		// Drop-down rows are recycled, so getSpinnerPopUpRow must overwrite every field it set on
		// an earlier item.
		if(spinnerRow==null)
		{
			spinnerRow = LayoutInflater.from(getContext()).inflate(spinnerPopUpRowLayoutID, null, false);
		}
		
		// getItem returns null for an out-of-range position, so subclasses must handle a null
		// item.
		return getSpinnerPopUpRow(getItem(position), spinnerRow);
	}
	
	/**
	 * Subclass should implement this method and populate the content for the PopUp part of the spinner
	 * @param item        - the item
	 * @param spinnerRow  - The spinner row that is to be populated
	 * @return            - The inflated spinnerRow with the content for the item
	 */
	public abstract View getSpinnerPopUpRow(Type item, View spinnerRow);
	
	/**
	 * Subclass should implement this method and populate the content for the spinner row
	 * @param item        - the item
	 * @param spinnerRow  - The spinner row that is to be populated
	 * @return            - The inflated spinnerRow with the content for the item
	 */
	public abstract View getSpinnerRow(Type item, View spinnerRow);
	
}
