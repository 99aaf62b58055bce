/*
 * Shows a static map image for the latitude and longitude passed in the fragment arguments, saves
 * it as a JPEG and lets the user share it, or a note, through a sliding posting panel.
 * onActivityCreated reads the arguments and then takes one of three paths: with no network it
 * loads an offline page into the WebView; with an empty coordinate it shows a GPS error dialog;
 * otherwise it starts downMapImageTask. The task fills mUri and mShortUri on a worker thread, then
 * on the main thread shows the bitmap, calls saveImage (which sets the static myFilepath) and
 * reveals the note in memo mode. The share buttons read mShortUri, myFilepath, mPath and mText, so
 * what they send depends on whether the task has finished. onResume locks the drawer and hides
 * home/up, and onDestroyView restores both.
 */
package com.syrefen.a001;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Receives the return, delete, edit and posting actions through actionMenuNotesListenerInterface;
 * delete and edit do nothing here.
 */
public class DownMapImageFragment extends Fragment implements actionMenuNotesListenerInterface {
    @BindView(R.id.map_image)
    ImageView map_image;
    @BindView(R.id.webView)
    WebView mWebView;
    @BindView(R.id.webView_layout)
    RelativeLayout WebView_layout;
    @BindView(R.id.map_layout)
    RelativeLayout map_layout;
    @BindView(R.id.gps_text)
    TextView mgps_text;
    @BindView(R.id.gps_text_layout)
    ScrollView mgps_text_layout;
    @BindView(R.id.facebook_layout)
    LinearLayout mFacebookLayout;

    /**
     * Static, so it outlives this instance; onCreateView uses it to detach the view inflated by an
     * earlier call before inflating again.
     */
    private static View sView;
    /**
     * Static and shared by all instances; holds the last path built by saveImage, which memo-mode
     * sharing streams.
     */
    private static String myFilepath;
    /**
     * Any value above zero counts as memo mode for the share buttons, the title and onPostExecute.
     */
    private int mMemoflg = 0; //0:写真 1:メモ

    /**
     * Page scripts reach WebAppInterface under this name, for example as Android.showToast(...).
     */
    protected static final String mJavascriptInterfaceName = "Android";
    /**
     * A link starting with this scheme makes the WebView client pop the back stack instead of
     * loading a page.
     */
    private static final String RELOAD_BROWSER = "native://reloadWebView";
    /**
     * True once the posting panel has slid in; stops actionMenuNotesTwitter from animating it
     * again until closeAdvancedMenu clears it.
     */
    private boolean myPostingLayoutVisible = false;
    /**
     * Both are set by downMapImageTask on its worker thread; until it finishes, mShortUri is
     * empty, so camera-mode sharing sends an empty string.
     */
    private String mUri = "";
    private String mShortUri = "";

    /**
     * mPath, unlike the other three, is not replaced by an empty string when the key is absent, so
     * the share buttons also check it for null.
     */
    private String mPath = "";
    private String mLong = "";
    private String mLat = "";
    private String mText = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // A view can have only one parent, so the old view is removed from its previous container
        // first.
        if (sView != null) {
            ViewGroup parent = (ViewGroup) sView.getParent();
            if (parent != null)
                parent.removeView(sView);
        }
        try {
            sView = inflater.inflate(R.layout.fragment_down_map_image, container, false);
        } catch (InflateException e) {
            Log.d("debug", "web is already there");
        }

        // Binds the @BindView fields through DownMapImageFragment_ViewBinding; if inflation threw,
        // sView still refers to the view from the previous call.
        ButterKnife.bind(this, sView);
        return sView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Missing keys give null strings and 0 for memo_flg; the null checks below keep the later
        // equals calls from throwing.
        if (getArguments() != null) {
            mLong = getArguments().getString("longitude");
            mLat = getArguments().getString("latitude");
            mPath = getArguments().getString("path");
            mText = getArguments().getString("note");
            mMemoflg = getArguments().getInt("memo_flg");
        }
        if (mLong==null) {
            mLong="";
        }
        if (mLat==null) {
            mLat="";
        }
        if (mText==null) {
            mText="";
        }

        mWebView.setVerticalScrollbarOverlay(true);
        // Only the @JavascriptInterface methods of WebAppInterface can be called from the loaded
        // page.
        mWebView.addJavascriptInterface(new WebAppInterface(getActivity()), mJavascriptInterfaceName);
        mFacebookLayout.setVisibility(View.INVISIBLE);

        setWebViewClient();
        // Without a network, the map layout is hidden and only the offline page is shown; no
        // download starts.
        if (! AppUtility.isNetWork(getActivity())) {

            map_layout.setVisibility(View.GONE);
            WebView_layout.setVisibility(View.VISIBLE);
            mWebView.loadUrl(ServerUrl.getUrlOffline(getActivity()));
        } else {
            // Without both coordinates no map can be centred, so only the dialog appears and the
            // map layout keeps its layout-file visibility.
            if (mLong.equals("") || mLat.equals("")) {
                showGPSErrorDialog();
            } else {

                WebView_layout.setVisibility(View.GONE);
                map_layout.setVisibility(View.VISIBLE);

                // For latitude 35.0 and longitude 139.0 this gives "35.0,139.0", used both as the
                // centre and as the single marker.
                String latlng = mLat + "," + mLong;

                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("center", latlng));
                // Zoom and pixel size are fixed; the request carries no other parameters than
                // these five.
                params.add(new BasicNameValuePair("zoom","13"));
                params.add(new BasicNameValuePair("size","320x460"));
                params.add(new BasicNameValuePair("sensor","false"));
                params.add(new BasicNameValuePair("markers",latlng));

                // The download runs on every creation, as a recreated screen has a fresh view and
                // an empty short link.
                downMapImageTask task = new downMapImageTask("https://maps.googleapis.com/maps/api/staticmap",params);
                task.execute();
            }
        }

        // getView returns the view from onCreateView, so these lookups search the same tree that
        // ButterKnife bound.
        ImageButton btnTwitter = (ImageButton) getView().findViewById(R.id.imgbtn_twitter);
        ImageButton btnFacebook = (ImageButton) getView().findViewById(R.id.imgbtn_facebook);
        Button btnCancelPicPreview = (Button) getView().findViewById(R.id.btn_cancel_pic_preview);

        btnTwitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Later calls win here: setType keeps only the last type, and putExtra replaces
                // any value under the same key. In memo mode with a note and an mPath, the intent
                // ends as image/jpeg, with EXTRA_STREAM at mPath and EXTRA_TEXT set to the note.
                if (mMemoflg > 0) {
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + myFilepath));
                } else {
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, mShortUri);
                }
                if (mText != null && !mText.equals("")) {
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, mText.toString());
                }
                Log.v("info","mPath:"+mPath);
                if (mPath != null && !mPath.equals("")) {
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mPath));
                }
                // Limits the send to the named package; if it is not installed, its store page is
                // opened instead, and a failure there is ignored.
                intent.setPackage("com.twitter.android");
                try{
                    getActivity().startActivity(intent);
                }
                catch(ActivityNotFoundException x){
                    try{
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.twitter.android");
                        Intent modalMessageIntent = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(modalMessageIntent);
                    }
                    catch(ActivityNotFoundException y){
                    }
                }
                // The panel closes whether or not an activity was started.
                closeAdvancedMenu();
            }
        });

        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // In camera mode the type ends as text/plain even when mPath adds an image stream,
                // because setType runs again after it.
                if (mMemoflg > 0) {
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + myFilepath));
                } else {
                    if (mPath != null && !mPath.equals("")) {
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mPath));
                    }
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, mShortUri);
                }
                if (mText != null && !mText.equals("")) {
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, mText.toString());
                }
                intent.setPackage("com.facebook.katana");
                try{
                    getActivity().startActivity(intent);
                }
                catch(ActivityNotFoundException x){
                    try{
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.katana");
                        Intent modalMessageIntent = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(modalMessageIntent);
                    }
                    catch(ActivityNotFoundException y){
                    }
                }
                closeAdvancedMenu();
            }
        });

        // Only slides the panel away; no intent is sent.
        btnCancelPicPreview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                closeAdvancedMenu();
            }
        });
    }

	@Override
	public void onResume() {
		// Hides home/up, locks the drawer closed and sets the title for the current mode.
		// onDestroyView undoes the home and drawer settings.
		super.onResume();

        // Action Barの設定
        String [] menuItems = {"menu_notes_return","menu_notes_twitter"};
        ((MainActivity)getActivity()).setActionbarMenuItems(menuItems);

        // Home/up is disabled here and enabled again in onDestroyView, so the two must stay
        // paired.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        ((MainActivity)getActivity()).setTitle("");
        // ドロワーを閉じたままロック
        ((MainActivity)getActivity()).setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        actionBar.show();

        // Replaces the empty title set above with the string for the current mode.
        if (mMemoflg > 0) {
            ((MainActivity)getActivity()).setTitle(R.string.gps_map_image_title_memo);
        } else {
            ((MainActivity)getActivity()).setTitle(R.string.gps_map_image_title_camera);
        }
	}
	
	@Override
	public void onDestroyView() {
	    // Restores home/up and unlocks the drawer for the next screen.
	    super.onDestroyView();
        	
		// Action Barの設定
        ActionBar actionBar = getActivity().getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setHomeButtonEnabled(true);
	    actionBar.show();

        // ドロワーのロックを解除
        ((MainActivity)getActivity()).setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_UNLOCKED);

	}

	/**
	 * Its methods run on a WebView thread when the page calls them, not on the main thread.
	 */
	public class WebAppInterface {
	    Context mContext;
	
	    WebAppInterface(Context c) {
	        mContext = c;
	    }
	
	    @JavascriptInterface
	    public void showToast(String toast) {
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }
	 
	    @JavascriptInterface
	    public void showBrowser(String url){
	        Uri uri = Uri.parse(url);
	        Intent i = new Intent(Intent.ACTION_VIEW, uri);
	        // Uses the fragment's startActivity, so the intent is launched from the host activity;
	        // mContext serves only the toast.
	        startActivity(i);
	    }
	}

    /**
     * With no network, every link click reloads the offline page, and the reload scheme pops this
     * fragment; returning false for any other URL lets the WebView load it itself.
     */
    protected void setWebViewClient() {
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;

                if (! AppUtility.isNetWork(getActivity())) {
                    mWebView.loadUrl(ServerUrl.getUrlOffline(getActivity()));
                    return true;
                }

                if (url.startsWith(RELOAD_BROWSER)) {
                    getFragmentManager().popBackStack();
                    return true;
                }
                return result;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
            }
        });
    }

    public void showErrorDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.app_error_msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes the whole host activity, not just this fragment.
                        getActivity().finish();
                    }
                })
                .show();
    }

    /**
     * Only closes the dialog; the screen stays without a map and no download is retried.
     */
    public void showGPSErrorDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_gps_err_msg)
                .setPositiveButton(R.string.dialog_gps_err_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * The downloads run in doInBackground on a worker thread; views are touched only in
     * onPreExecute and onPostExecute, which run on the main thread.
     */
    private class downMapImageTask extends AsyncTask<Void, Integer, Boolean> {
        private ProgressDialog mDialog;
        private ArrayList<NameValuePair> mParam; //パラメータ
        private String mUrl;                     //URL
        private Bitmap mBitemp;                // bitmapを保存
        public downMapImageTask(String url, ArrayList<NameValuePair> param) {
            mUrl = url;
            mParam = param;
        }
        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(getActivity());
            mDialog.setTitle(getResources().getText(R.string.net_title));
            mDialog.setMessage(getResources().getText(R.string.net_msg));
            mDialog.setIndeterminate(true);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the spinner covers the screen until onPostExecute dismisses it.
            mDialog.setCancelable(false);
            mDialog.show();
        }
        @Override
        protected Boolean doInBackground(Void... unused) {
            DownloadMapImage manager = new DownloadMapImage();
            // mBitemp may be null; onPostExecute then shows no image and skips saving.
            mBitemp = manager.download(mUrl, mParam);

            // Encodes the same parameters as the download, so mUri is the full request URL, for
            // example
            // ...staticmap?center=35.0%2C139.0&zoom=13&size=320x460&sensor=false&markers=35.0%2C139.0.
            String paramString = URLEncodedUtils.format(mParam, "UTF-8");
            mUri = mUrl + "?" + paramString;
            Googl googl = new Googl();
            // The result of Googl.download is what the share buttons send as text in camera mode.
            mShortUri = googl.download(mUri);

            // onPostExecute ignores this value.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean unused) {

            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }

            // A null bitmap clears the ImageView.
            map_image.setImageBitmap(mBitemp);

            // 保存
            long          dateTaken = System.currentTimeMillis();
            String cameraPath = AppStorage.getPathCameraImage(getActivity());
            ContentResolver resolver = getActivity().getContentResolver();
            // The file name is fixed, so each map overwrites the earlier map_image_gps.jpg. A failed
            // download has no image to save.
            if (mBitemp != null) DownMapImageFragment.this.saveImage(resolver, "map_image_gps.jpg", dateTaken, cameraPath, "map_image_gps.jpg", mBitemp, null);

            // In memo mode the note text appears under the map once the download is done.
            if(mMemoflg > 0) {
                mgps_text.setText(mText);
                mgps_text_layout.setVisibility(View.VISIBLE);
            }
        }
    }

   @Override
    public void actionMenuNotesReturn() {
        // 戻る
        getFragmentManager().popBackStack();
    }

    // 写真削除
    @Override
    public void actionMenuNotesDelete() {
    }

    // 写真編集
    @Override
    public void actionMenuNotesEdit() {
    }

    // 投稿画面を出す
    @Override
    public void actionMenuNotesTwitter() {
        // The panel is placed one own height below its laid-out spot through translationY, then
        // its y is animated to the fixed 465 pixels over 300 ms.
        if (!myPostingLayoutVisible) {
            // 投稿画面を出す
            LinearLayout postingView = (LinearLayout) getView().findViewById(R.id.llaout_posting_camera);
            postingView.setVisibility(View.VISIBLE);
            postingView.bringToFront();
            postingView.setTranslationY(postingView.getHeight());
            float newPosition = 465f;
            postingView.animate().y(newPosition).setDuration(300);
            myPostingLayoutVisible = true;
        }
    }

    /**
     * Writes source as a JPEG at quality 100, or the raw jpegImage bytes when source is null, to
     * mypath/fullname, then asks the media scanner to index the file. If an IOException is thrown
     * before the scan, the method ends with no scan and the caller is not told.
     */
    public void saveImage(ContentResolver  cr,
                          String          title,
                          long            date,
                          String          mypath,
                          String          fullname,
                          Bitmap          source,
                          byte[]          jpegImage) {
        OutputStream    outputStream    = null;

        String filePath = mypath + "/" + fullname;
        // Set before any writing, so myFilepath names the file even when the write then fails.
        myFilepath =  filePath;

        try {
            File dir = new File(mypath);
            // Creates every missing parent directory, so a fresh install can save without the
            // folder already existing.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(mypath, fullname);
            // createNewFile returns false when the file exists; an existing file is overwritten.
            if (file.createNewFile() || file.isFile()) {
                outputStream = new FileOutputStream(file);
                if (source != null) {
                    source.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                } else {
                    outputStream.write(jpegImage);
                }
            }
            String[] paths=new String[1];
            paths[0] = myFilepath;
            String[] mimetypeStrings = new String[1];
            mimetypeStrings[0] = "image/jpeg";
            // The listener does nothing on completion; the scan only makes the file visible to
            // media queries.
            MediaScannerConnection.scanFile(getActivity(), paths, mimetypeStrings, new mScanCompletedListener());

        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        } finally {
            // Closing in finally releases the stream after both a normal write and an exception;
            // close errors are dropped.
            try {
                if (outputStream != null) outputStream.close();
            } catch (Throwable t) {}
        }
    }


    public class mScanCompletedListener implements
            MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(String path, Uri uri) {
        }
    }

    /**
     * Display height in pixels; closeAdvancedMenu moves the panel's top edge there, which puts it
     * below the visible screen.
     */
    public int getDispHeight() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        return disp.getHeight();
    }

    // 投稿画面を閉じる
    public void closeAdvancedMenu() {
        // Only y is animated, and visibility stays VISIBLE; the panel is hidden by sitting off
        // screen.
        LinearLayout postingView = (LinearLayout) getView().findViewById(R.id.llaout_posting_camera);
        float newPosition = getDispHeight();
        postingView.animate().y(newPosition).setDuration(300);
        myPostingLayoutVisible = false;
    }
}
