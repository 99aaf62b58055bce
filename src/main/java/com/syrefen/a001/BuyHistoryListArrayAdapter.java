/*
 * Fills rows of a purchase history list: each row shows the purchase id, the title, a bracketed
 * grade label coloured by grade, and an action image chosen by the download flag. getView reuses a
 * recycled row when one is given and otherwise inflates the layout passed to the constructor, then
 * fills its views from the item at that position. The helpers map grades 0, 1 and 2 and download
 * flags 0 and 1 to string, drawable and colour resources, falling back to an empty string, null or
 * 0 for any other value.
 */
package com.syrefen.a001;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class BuyHistoryListArrayAdapter extends ArrayAdapter<BuyHistoryListArrayItem> {

    private LayoutInflater inflater;

    private int textViewResourceId;

    private List<BuyHistoryListArrayItem> items;


    public BuyHistoryListArrayAdapter(Context context, int textViewResourceId, List<BuyHistoryListArrayItem> objects) {
        super(context, textViewResourceId, objects);

        this.textViewResourceId = textViewResourceId;
        // The same list is given to the ArrayAdapter superclass, so getView reads the items the
        // adapter counts.
        this.items = objects;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Download flag 1 selects the add-to-library text and 0 the download text; any other flag
     * gives an empty string.
     */
    private String getActionString(View currentView, int downlaodFlg){
        String strRet = "";

        if(downlaodFlg == 1){
            // 書庫へ追加する
            strRet = currentView.getResources().getString(R.string.buy_history_list_action1);
        }else if(downlaodFlg == 0){
            // ダウンロードする
            strRet = currentView.getResources().getString(R.string.buy_history_list_action0);
        }

        return strRet;
    }

    private Drawable getActionImage(View currentView, int downlaodFlg){
        Drawable drawRet = null;

        if(downlaodFlg == 1){
            // 書庫へ追加する
            drawRet = currentView.getResources().getDrawable(R.drawable.buy_action_book_btn_selecter);

        }else if(downlaodFlg == 0){
            // ダウンロードする
            drawRet = currentView.getResources().getDrawable(R.drawable.buy_action_down_btn_selecter);
        }

        return drawRet;
    }


    private String getGradeString(View currentView, int grade){
        // The label is always bracketed: grade 1 gives "[" plus the standard string plus "]", and
        // an unknown grade gives "[]".
        String strRet = "[";
        String strGrade = "";

        if(grade == 0){
            // フリー
            strGrade = currentView.getResources().getString(R.string.buy_history_list_grade_free);

        }else if(grade == 1){
            // スタンダード
            strGrade = currentView.getResources().getString(R.string.buy_history_list_grade_standard);
        }else if(grade == 2){
            // プレミアム
            strGrade = currentView.getResources().getString(R.string.buy_history_list_grade_premium);
        }
        strRet += strGrade;
        strRet += "]";

        return strRet;
    }


    private int getGradeColor(View currentView, int grade){
        // Unknown grades leave 0, which as an ARGB colour is fully transparent, so the grade label
        // text would not be visible.
        int iRet = 0;

        if(grade == 0){
            // フリー

            // リソースから16進RGBコードを取得
            String colorCode = currentView.getResources().getString(R.color.grade_free_font_color);
            // 16進RGBコードからcolor値を生成
            iRet = Color.parseColor(colorCode);

        }else if(grade == 1){
            // スタンダード
            String colorCode = currentView.getResources().getString(R.color.grade_standard_font_color);
            // Color.parseColor throws IllegalArgumentException when the resource text is not a
            // colour string it understands.
            iRet = Color.parseColor(colorCode);

        }else if(grade == 2){
            // プレミアム
            String colorCode = currentView.getResources().getString(R.color.grade_premium_font_color);
            iRet = Color.parseColor(colorCode);
        }

        return iRet;
    }


    private int getActionFontColor(View currentView, int downlaodFlg, int grade){
        int iRet = 0;

        // Before download (flag 0) the colour depends on the grade; after download (flag 1) one
        // colour serves every grade; any other flag gives 0.
        if(downlaodFlg == 0){
            // ダウンロード前

            if(grade == 0){
                // フリー
                String colorCode = currentView.getResources().getString(R.color.action_nodownload_free_font_color);
                iRet = Color.parseColor(colorCode);

            }else if(grade == 1){
                // スタンダード
                String colorCode = currentView.getResources().getString(R.color.action_nodownload_standard_font_color);
                iRet = Color.parseColor(colorCode);

            }else if(grade == 2){
                // プレミアム
                String colorCode = currentView.getResources().getString(R.color.action_nodownload_premium_font_color);
                iRet = Color.parseColor(colorCode);
            }

        }else if (downlaodFlg == 1){
            // ダウンロード完了

            // この時点でグレードは関係ない
            String colorCode = currentView.getResources().getString(R.color.action_download_comp_font_color);
            iRet = Color.parseColor(colorCode);
        }

        return iRet;
    }

    private int getActionBackColor(View currentView, int downlaodFlg, int grade){
        int iRet = 0;

        // Same flag and grade selection as the font colour, reading the background colour
        // resources instead.
        if(downlaodFlg == 0){
            // ダウンロード前

            if(grade == 0){
                // フリー
                String colorCode = currentView.getResources().getString(R.color.action_nodownload_free_back_color);
                iRet = Color.parseColor(colorCode);

            }else if(grade == 1){
                // スタンダード
                String colorCode = currentView.getResources().getString(R.color.action_nodownload_standard_back_color);
                iRet = Color.parseColor(colorCode);

            }else if(grade == 2){
                // プレミアム
                String colorCode = currentView.getResources().getString(R.color.action_nodownload_premium_back_color);
                iRet = Color.parseColor(colorCode);
            }

        }else if (downlaodFlg == 1){
            // ダウンロード済

            // この時点でグレードは関係ない
            String colorCode = currentView.getResources().getString(R.color.action_download_comp_back_color);
            iRet = Color.parseColor(colorCode);
        }

        return iRet;
    }

@Override
    public View getView(int pos, View convertView, ViewGroup parent) {
    View view = convertView;
    // A recycled row is reused as is; every view below is overwritten, so nothing from its
    // previous item remains.
    if (view == null) {
        // With a null parent, the layout_ attributes on the row's root element in XML are not
        // applied.
        view = inflater.inflate(this.textViewResourceId, null);
    }



    BuyHistoryListArrayItem item = items.get (pos);

    // 購入ID
    TextView txtId = (TextView)view.findViewById(R.id.tx_buy_id);
    // The numeric id is converted to text first, because setText with an int would treat it as a
    // string resource id.
    txtId.setText(String.valueOf(item.getId()));

    //コンテンツ名
    TextView txtContentName = (TextView)view.findViewById(R.id.tx_buy_content_name);
    txtContentName.setText(item.getTitle());

    // グレード
    TextView txtGrade = (TextView)view.findViewById(R.id.tx_buy_grade);
    txtGrade.setText(getGradeString(view,item.getGrade()));
    txtGrade.setTextColor(getGradeColor(view,item.getGrade()));

    // アクション
    ImageView ivAction = (ImageView)view.findViewById(R.id.imv_buy_action);
    // A flag other than 0 or 1 gives a null drawable, which clears the action background.
    ivAction.setBackgroundDrawable(getActionImage(view,item.getDownload_flg()));

    return view;
    }
}
