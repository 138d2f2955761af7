/*
 * Settings dialog with one row, the music filter size, edited through a 0 to 100 seek bar that
 * maps linearly onto 0 to 3072 KB. Dragging the bar only updates mMusicFilterSize and the row's
 * text. Pressing save copies a changed value into Music3DSetting, refreshes the scene's media set
 * and persists the settings; cancel discards the edit. mMusicFilterSize stays -1 until the user
 * moves the bar, and both getView and save test that value.
 */
package com.gartalin.music.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartalin.music.R;
import com.gartalin.music.WorkContext;
import com.gartalin.music.tool.Music3DSetting;
import com.gartalin.scene.Scene;

import java.util.ArrayList;

public class SettingDlg {
	private String TAG = "SettingsDialog";
	private AlertDialog mDialog;
	private WorkContext mWorkContext;
	private Context mContext;
	private ListAdapter mAdapter = null;
	private ListView mListView = null;
	/**
	 * -1 means the bar has not been touched. getView then loads the stored setting, and save skips
	 * the update because the value is below 0.
	 */
	private float mMusicFilterSize = -1;
	public Resources mRes;
	private Scene mScene;
	public ArrayList<SettingItem> mSettingItem;
	
	public SettingDlg(WorkContext context, Scene scene)
	{
		mWorkContext = context;
		mScene = scene;
		// Takes its UI context from the GL context, so mWorkContext.mGlContext must already be set
		// when the dialog is constructed.
		mContext = mWorkContext.mGlContext.uiContext();
        mRes = mContext.getResources();
        
        mSettingItem = new ArrayList<SettingItem>();
        
        // Only one item is added, so getCount returns 1 and every position switch handles only
        // case 0.
        mSettingItem.add(new SettingItem(
                mRes.getString(R.string.setting_filter_title),
                mRes.getString(R.string.setting_filter_size), null));
        
		Log.d(TAG, "GroupManageDialog()");
	}
	/**
	 * mDialog is assigned before show(), so both button listeners can dismiss it. The returned
	 * dialog is the same object stored in mDialog.
	 */
	public AlertDialog showDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.setting_dialog_title));
		View layout = LayoutInflater.from(mContext)
		.inflate(R.layout.settings_layout, null);
		mListView = layout.findViewById(R.id.list);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mAdapter = new ListAdapter(mContext);
		mListView.setAdapter(mAdapter);
		
		Button saveBtn = layout.findViewById(R.id.ok_button);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean bchange = false;
				
				// Exact float comparison. For example, with a stored value of 1024, dragging to 50
				// gives 1536; that differs, so it is stored, the scene is refreshed and the
				// settings are saved.
				if (mMusicFilterSize >= 0
                        && mMusicFilterSize != Music3DSetting.mMusicFilterSize)
				{
                    Music3DSetting.mMusicFilterSize = mMusicFilterSize;
                    Log.d(TAG, "save  mPhotoFilterSize=" + Music3DSetting.mMusicFilterSize);
                    // The scene refresh runs after the static value is updated and before
                    // Music3DSetting.save, so the refresh sees the new size.
                    mScene.refreshMediaSet(false);  
                    bchange = true;
				}

				if (bchange)
				{
					Music3DSetting.save(mContext);
				}
				mDialog.dismiss();
			}
		});
		Button cancelBtn = layout.findViewById(R.id.cancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		builder.setView(layout);
		mListView.setSelected(true);
		mDialog = builder.create();
		mDialog.show();
		
		return mDialog;
	}
	
	/**
	 * Reads rows straight from the outer mSettingItem. getItem returns the position itself, not
	 * the SettingItem.
	 */
	private final class ListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        
        public ListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mSettingItem.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            // A position outside the list returns convertView unchanged, which may be null.
            if (position < mSettingItem.size() && position >= 0)
            {
                if (convertView == null)
                {
                    convertView = mInflater.inflate(R.layout.setting_adapterview, null);
                    holder = getViewHolder(position, convertView);
                    // The holder is stored under the layout id as the tag key, so getTag with that
                    // key on a recycled view returns it.
                    convertView.setTag(R.layout.setting_adapterview, holder);
                } 
                else
                {
                    holder = (ViewHolder) convertView.getTag(R.layout.setting_adapterview);
                    
                    // A recycled view with no holder under that key is replaced by a fresh
                    // inflation.
                    if (holder == null)
                    {
                        convertView = mInflater.inflate(R.layout.setting_adapterview, null);
                        holder = getViewHolder(position, convertView);
                        convertView.setTag(R.layout.setting_adapterview, holder);
                    }
                }
                
                //Add value
                holder.mTitle.setText(mSettingItem.get(position).mStrTitle);
                holder.mLeftText.setText(mSettingItem.get(position).mStrleftText);

                float fval = 0.0f;
                int progress = 0;
                
                switch (position) {
                    case 0:
                        // Runs only while the bar is untouched. For example, 1024 KB gives
                        // progress 33 and the text "1024 KB". Dragging back to 33 would yield
                        // 33/100*3072 = 1013.76, shown as 1013 KB.
                        if (mMusicFilterSize < 0)
                        {
                            fval = Music3DSetting.mMusicFilterSize;
                            progress = (int)(fval/3072.0F*100);
                            holder.mSeekBar.setProgress(progress);
                            Log.i(TAG, "first set FILTER_FILESIZE=" + fval);

                            String valStr = String.format("%d KB", (int) fval);
                            holder.mRightText.setText(valStr);
                        }
                        break;
                }
                
            }
            return convertView;
        }
        
        /**
         * Looks up the four child views and fixes the seek bar range at 0 to 100. The text views
         * are made non-focusable while the bar is focusable and clickable, so the bar inside the
         * list row can take focus and touches.
         */
        public ViewHolder getViewHolder(int position, View convertView)
        {
            //Get the view
            ViewHolder holder = new ViewHolder();
            holder.mTitle = convertView.findViewById(R.id.adap_title);
            holder.mLeftText = convertView.findViewById(R.id.left_text);
            holder.mRightText = convertView.findViewById(R.id.right_text);
            holder.mSeekBar = convertView.findViewById(R.id.seekbar);

            holder.mSeekBar.setMax(100);
            holder.mSeekBar.setFocusable(true);
            holder.mSeekBar.setClickable(true);
            
            holder.mTitle.setFocusable(false);
            holder.mLeftText.setFocusable(false);
            holder.mRightText.setFocusable(false);
            
            // The shared listener reads the holder back from the bar's tag and the row position
            // from its id.
            holder.mSeekBar.setTag(holder);
            holder.mSeekBar.setId(position);
            holder.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override  
                public void onStopTrackingTouch(SeekBar seekBar) {}  
                  
                @Override  
                public void onStartTrackingTouch(SeekBar seekBar) {}  
                  
                @Override  
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {  
                    // setProgress in getView reports fromUser as false, so loading the stored
                    // value never overwrites the -1 marker.
                    if (fromUser)  {
                        int position = seekBar.getId();
                        ViewHolder holder = (ViewHolder)seekBar.getTag();
                        
                        switch (position)
                        {
                            case 0:
                                // Progress 50 gives 1536.0, 100 gives 3072.0 and 0 gives 0.0. A
                                // value of 0 passes the save check because it is not below 0.
                                mMusicFilterSize = (progress/(float)100)*3072.0F;
                                String valStr = String.format("%d KB", (int) mMusicFilterSize);
                                holder.mRightText.setText(valStr);
                                break;
                        }
                    }
                } 
            });
            
            return holder;
        }
	}
	
	/**
	 * The only item is built with a null right-hand text; getView and the seek-bar listener fill
	 * in the right-hand view instead.
	 */
	public final class SettingItem
    {
        public String mStrTitle;
        public String mStrleftText;
        public String mStrRightText;
        
        SettingItem(String strTitle, String strleftText, String strRightText)
        {
            mStrTitle = strTitle;
            mStrleftText = strleftText;
            mStrRightText = strRightText;
        }
    }
	
	public final class ViewHolder 
    {
        public TextView mTitle;
        public TextView mLeftText;
        public TextView mRightText;
        public SeekBar mSeekBar;
    }
}
