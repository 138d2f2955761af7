/*
 * Shows a single-choice list dialog whose entries depend on the option type given at construction.
 * getData builds the visible strings and, in parallel, mItem, which maps each row to a logical
 * item index. A click translates the row through mItem, reports the index and type to the
 * listener, then dismisses the dialog. Only type 2 produces an entry and a title; any other type
 * shows an empty, untitled list.
 */
package com.gartalin.music.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gartalin.music.R;

import java.util.ArrayList;
import java.util.List;

public class OptionsMenu {
	private Context mContext;
	private IOnOptionMenuClickListener mOnClickListener;
	private int mOptionType;
	private AlertDialog mDialog;
	static class ItemData {
		int index;
		ItemData(int idx) {
			index = idx;
		}
	}
	/**
	 * Parallel to the strings from getData: row i shows string i and reports mItem.get(i).index.
	 */
	private ArrayList<ItemData> mItem;
	public OptionsMenu(Context context, int typeFlag) {
		super();
		mContext = context;
		mOptionType = typeFlag;
	}
	
	/**
	 * Replaces mItem on every call, so it must run before any click is mapped. showPopuMenu calls
	 * it while building the adapter.
	 */
	private List<String> getData() {

        // Build the list of items
		List<String> menuitemslist = new ArrayList<String>();
		mItem = new ArrayList<ItemData>();
		// send
		if (mOptionType == 2) {
			menuitemslist.add(mContext.getResources().getString(R.string.options_send));
			mItem.add(new ItemData(0));
		}
        return menuitemslist;
    }
	
	public void showPopuMenu(IOnOptionMenuClickListener onClick) {
		mOnClickListener = onClick;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (mOptionType == 2) {
            builder.setTitle(R.string.menu_options);
        }
        final ListView listView = new ListView(mContext);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_expandable_list_item_1, getData());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
        		if (mOnClickListener != null) {
        		    int pos = position;
        		    // If mItem has no entry for the row, the raw position is passed through
        		    // unchanged. For type 2, row 0 maps to index 0, so the listener receives (0,
        		    // 2).
        		    if (mItem.size() > position) {
        		        pos = mItem.get(position).index;
        		    }
        			mOnClickListener.onOptionMenuClick(pos, mOptionType);
        		}
        		// mDialog is assigned before show(), so it is already set when any click arrives.
        		mDialog.dismiss();
        	}
        });
        builder.setView(listView);
        listView.setSelected(true);
        mDialog = builder.create();
        mDialog.show();
	}
	
	public interface IOnOptionMenuClickListener {
		public void onOptionMenuClick(int index, int type);
	}

}
