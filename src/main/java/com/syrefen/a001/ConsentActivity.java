/*
 * Consent screen with a single tappable area. The tap records consent in AppPreferences, sends an
 * analytics tap event and opens MainActivity with the incoming intent's extras, then closes
 * itself. Opening the screen sends a screen-view hit. The back key asks for confirmation before
 * finishing.
 */
package com.syrefen.a001;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

public class ConsentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_consent);
        
        RelativeLayout layout_start = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
        layout_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Consent is stored before leaving, under the "consent" key.
				AppPreferences.putBoolean(ConsentActivity.this, "consent", true);
                ConsentActivity.this.sendGoogleAnalytics(ConsentActivity.this.getString(R.string.ga_event_start));
				Intent i = new Intent(ConsentActivity.this, MainActivity.class);
				// Copies this activity's incoming extras onto the MainActivity intent.
				i.putExtras(getIntent());
				ConsentActivity.this.startActivity(i);
				// Finishing removes the consent screen from the back stack once MainActivity
				// starts.
				ConsentActivity.this.finish();
			}
		});

        // アナリティクス送信
        sendGoogleAnalytics(null);
    }

    // アナリティクス送信
    private void sendGoogleAnalytics(String label) {
        String screenName = getString(R.string.ga_screen_consent);
        YubiApplication yubiApplication = (YubiApplication)this.getApplication();
        // A null label sends a plain screen view. Any other label sends an event in the tap
        // category with that label and a null fourth argument.
        if (label == null)
            yubiApplication.sendGoogleAnalytics(screenName);
        else {
            String category = getString(R.string.ga_event_category_tap);
            yubiApplication.sendGoogleAnalytics(screenName, category, label, null);
        }
    }

    //戻るキーの処理
    @Override
    public void onBackPressed() {
        //終了確認ダイアログを表示する
        showDialogfinish(this);
    }

    //終了ダイアログ
    private void showDialogfinish(Context context) {
        // The dialog cannot be cancelled, so it closes only through "yes", which finishes the
        // activity, or through "no", which has no listener and only dismisses.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.app_finish_confirmation)
                .setPositiveButton(R.string.dialog_yes
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // アプリを終了する
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_no, null);
        alertDialogBuilder.show();
    }
}
