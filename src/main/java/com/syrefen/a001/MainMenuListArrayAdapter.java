/*
 * Draws the drawer rows with one of three layouts chosen by row. Row 0 is a profile header, rows
 * titled dummy are placeholders, and every other row shows its icon and title. The header reads
 * the profile image file and the stored nickname each time it is drawn, so notifying the adapter
 * refreshes them.
 */
package com.syrefen.a001;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class MainMenuListArrayAdapter extends ArrayAdapter<MainMenuListArrayItem> {
	private LayoutInflater inflater;

    /**
     * Layouts for normal, header and placeholder rows, all fixed by the constructor.
     */
    private int textViewResourceId,topViewResourceId,dummyViewResourceId;

    // ＃１ メンバー変数
    private List<MainMenuListArrayItem> items;

    /**
     * Overwritten in every getView call with that row's layout; nothing depends on its value
     * between calls.
     */
    private int useResourceId;
    
    private Context mContext;
    
    public MainMenuListArrayAdapter(Context context, int textViewResourceId,
    		 List<MainMenuListArrayItem> items, int topViewResourceId, int dummyViewResourceId) {
        
    	super(context, textViewResourceId, items);
        	this.mContext=context;
        	this.textViewResourceId=textViewResourceId;
            this.items = items;
            this.topViewResourceId = topViewResourceId;
            this.dummyViewResourceId = dummyViewResourceId;
            this.useResourceId = textViewResourceId;
            
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	// #２ 表示データの取得
    	MainMenuListArrayItem item = items.get(position);
    	
    	View view;
        // Position is checked before the title, so row 0 is always the header even if its title is
        // dummy.
        if(position == 0) {
            // １行カラムBOX
        	
            this.useResourceId = this.topViewResourceId;
            
            // #３ カラムに表示するデータを指定
            view = inflater.inflate(this.useResourceId, null);
       
        //　２行カラムBOX
        } else if (item.getTitle().equals("dummy")) {
        	
        	// Placeholder rows get no icon or text.
        	this.useResourceId = this.dummyViewResourceId;

            // #３ カラムに表示するデータを指定
            view = inflater.inflate(this.useResourceId, null);

        } else {
        	
        	this.useResourceId = this.textViewResourceId;
        	
            // #３ カラムに表示するデータを指定
            view = inflater.inflate(this.useResourceId, null);
            
         // ImageViewを取得
            ImageView mImgvIcon = (ImageView)view.findViewById(R.id.imgv_menu_icon);
            // The icon is set as the view's background, not as its image source.
            mImgvIcon.setBackgroundResource(item.getImg());
           
            TextView mTx = (TextView) view.findViewById(R.id.tx_menu_text);
            Log.d("TAG", item.getTitle());
            mTx.setText(item.getTitle());
        	
        }
       
        if(position == 0)
        {
        	
        	String filePath = AppStorage.getPathImageProfile(mContext);
        	File file_image = new File(filePath);
        	
        	ImageView mImgvTopIcon = (ImageView)view.findViewById(R.id.imgv_menu_top_icon);
        	
        	// Falls back to the menu_pics drawable when no profile image file exists.
        	if (file_image.exists()) {
        		
        		Bitmap mBitmap = BitmapFactory.decodeFile(filePath);
                    mImgvTopIcon.setImageBitmap(mBitmap);
                    	
        	 } else {
        		 
        		 mImgvTopIcon.setBackgroundResource(R.drawable.menu_pics);
        	 }
        	
        	// ニックネーム表示;
        	TextView mTx2 = (TextView) view.findViewById(R.id.tx_menu_top_text2);          

            mTx2.setVisibility(View.VISIBLE);
                               
            Log.d("TAG", item.getTitle());
            String nickName = AppPreferences.getString(mContext, "profile_nickname");
            
            // An empty stored nickname shows the mainmenulist_no_nickname text.
            if (!nickName.equals("")) {
            	mTx2.setText(nickName);
            } else {
            	mTx2.setText(R.string.mainmenulist_no_nickname);
            }
        	
        }
        
        return view;
    }
    
    // クリックイベントを受け取る
    @Override
    public boolean isEnabled(int position)
    {
        // Every row, including the header and placeholders, is clickable and reaches
        // MainActivity.selectItem with its position.
        return true;
    }
}
