/*
 * A test screen with four buttons, each starting one background job whose outcome shows up as a
 * toast, a dialog, log lines or an image. Three of the jobs run through the fragment's
 * LoaderManager under fixed IDs. The first fetches XML and logs it event by event, the second
 * downloads a file into app storage behind a cancellable progress dialog, and the third extracts
 * that same file into the content root. Each callbacks object creates its loader, forces it to
 * start and opens its own dialog, which onLoadFinished closes. The fourth button fetches a static
 * map image with an AsyncTask and shows it in the layout.
 */
package com.syrefen.a001;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SampleFragment extends Fragment {
    /**
     * Calling restartLoader with one of these IDs replaces whatever loader is registered under it,
     * so only the newest request's result is delivered.
     */
    private static final int LOADER_ID_XML = 0;
    private static final int LOADER_ID_CONTENT = 1;
    private static final int LOADER_ID_UNZIP = 2;

    private class DownloadXMLLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<XmlPullParser> {

        @Override
        public Loader<XmlPullParser> onCreateLoader(int id, Bundle args) {
            // Each button press builds a new loader from the passed Bundle and forces it to start
            // at once, before the LoaderManager takes it over.
            DownloadXMLLoader loader = new DownloadXMLLoader(getActivity(), args);
            loader.forceLoad();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<XmlPullParser> loader,
                XmlPullParser xmlPullParser) {
        	Toast.makeText(getActivity(), "TEST1", Toast.LENGTH_LONG).show();
            try {

                // The parser arrives from the loader already positioned. This walk logs each start
                // tag, end tag and text, advancing with next() until the document ends.
                int eventType = xmlPullParser.getEventType();

                // END_DOCUMENTまで繰り返す
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        Log.d("XmlPullParserSample", "Start document");

                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                        Log.d("XmlPullParserSample", "End document");

                    } else if (eventType == XmlPullParser.START_TAG) {
                        Log.d("XmlPullParserSample", "Start tag "
                                + xmlPullParser.getName());

                    } else if (eventType == XmlPullParser.END_TAG) {
                        Log.d("XmlPullParserSample", "End tag "
                                + xmlPullParser.getName());

                    } else if (eventType == XmlPullParser.TEXT) {
                        Log.d("XmlPullParserSample", "Text "
                                + xmlPullParser.getText());
                    }
                    // 次の要素へ
                    eventType = xmlPullParser.next();
                }
            } catch (XmlPullParserException e) {
                // A parse or read error ends the walk; lines logged before it stay, and the user
                // sees nothing beyond the toast shown above.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }        	
        }

        @Override
        public void onLoaderReset(Loader<XmlPullParser> loader) {
        }

    }

    private class DownloadContentLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<Boolean>, LoaderProgressCallbacks {
        /**
         * Lives from onCreateLoader to onLoadFinished; onProgressUpdate writes into it in between.
         */
        private ProgressDialog mDialog;

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            // The callbacks object passes itself as the progress listener, so the loader's
            // progress reports reach onProgressUpdate below.
            DownloadContentLoader loader = new DownloadContentLoader(
                    getActivity(), this, args);
            loader.forceLoad();

            this.mDialog = new ProgressDialog(getActivity());
            mDialog.setTitle("ダウンロード中");
            mDialog.setMessage("しばらくお待ちください");
            mDialog.setIndeterminate(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Progress is shown against a maximum of 100; for example, a reported 40 fills two
            // fifths of the bar.
            mDialog.setMax(100);
            mDialog.incrementProgressBy(0);
            // Cancelable, so the back key cancels the dialog and reaches the listener below.
            mDialog.setCancelable(true);
            
            // The back key and the cancel button both end up here. The loader is looked up by ID,
            // so the download registered under LOADER_ID_CONTENT at that moment is cancelled.
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    DownloadContentLoader loader = (DownloadContentLoader)getLoaderManager().<Boolean>getLoader(LOADER_ID_CONTENT);
                    if(loader != null){
                    	loader.cancel();
                    }
                }
            });
            
            mDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "キャンセル",
                    new ProgressDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	// It calls cancel rather than dismiss, because only cancel fires the
                        	// OnCancelListener that stops the loader.
                        	mDialog.cancel();
                        }
                    });

            mDialog.show();

            return loader;

        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
        	Toast.makeText(getActivity(), "TEST2", Toast.LENGTH_LONG).show();
            // The result value is not looked at, so success, failure and cancellation all just
            // close the dialog. The null check keeps a repeated call from touching a dialog
            // already cleared.
            if (this.mDialog != null) {
                this.mDialog.dismiss();
                this.mDialog = null;
            }
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }

        @Override
        public void onProgressUpdate(final int value) {
            // The loader may report from its worker thread, and dialogs may only be touched on the
            // main thread, so the update is posted there.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    DownloadContentLoaderCallbacks.this.mDialog
                            .setProgress(value);
                }
            });
        }
    }

    private class ZipThawingLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<Boolean> {
        /**
         * Same lifecycle as the download dialog, but it is a spinner that cannot be cancelled, so
         * it closes only when the loader delivers its result.
         */
        private ProgressDialog mDialog;

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            ZipThawingLoader loader = new ZipThawingLoader(
                    getActivity(), args);
            loader.forceLoad();
            
            this.mDialog = new ProgressDialog(getActivity());
            mDialog.setTitle("展開中");
            mDialog.setMessage("しばらくお待ちください");
            mDialog.setIndeterminate(true);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setCancelable(false);

            mDialog.show();

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            if (this.mDialog != null) {
                this.mDialog.dismiss();
                this.mDialog = null;
            }
            Toast.makeText(getActivity(), "TEST3", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }

    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.fragment_sample, container, false);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

	    // The buttons come from the layout inflated in onCreateView, so getView() is already set
	    // when this runs.
	    Button btnXml = (Button) getView().findViewById(R.id.buttonxml);
	    btnXml.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	  // The loader reads the address under url and the extra values as a nested Bundle
	    	  // under param.
	    	  Bundle params = new Bundle();
	    	  
	    	  params.putString("url", "http://test-server.example/ub/test.xml");
	    	  Bundle param = new Bundle();
	    	  param.putString("param1", "A");
	    	  param.putString("param2", "B");
	    	  
	    	  params.putBundle("param", param);
	    	  
	    	  getLoaderManager().restartLoader(LOADER_ID_XML, params, new DownloadXMLLoaderCallbacks());

	      }
	    });

	    Button btnDownload = (Button) getView().findViewById(R.id.buttondl);
	    btnDownload.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	  Bundle params = new Bundle();
	    	  
	    	  params.putString("url", "http://test-server.example/ub/syrefenChina090730.zip");
	    	  Bundle param = new Bundle();
	    	  param.putString("param1", "A");
	    	  param.putString("param2", "B");
	    	  
	    	  params.putBundle("param", param);
	    	  
	    	  
	    	  // The download target is a fixed file name in the app's download folder, and the
	    	  // unzip button reads from the same path.
	    	  String path = AppStorage.getPathDownloadContent(getActivity()) + "/syrefenChina090730.zip";
	    	  params.putString("file",path);
	    	  getLoaderManager().restartLoader(LOADER_ID_CONTENT, params, new DownloadContentLoaderCallbacks());

	      }
	    });

	    
	    Button btnUnzip = (Button) getView().findViewById(R.id.buttonunzip);
	    btnUnzip.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	  Bundle params = new Bundle();
	    	  
	    	  
	    	  String path = AppStorage.getPathDownloadContent(getActivity()) + "/syrefenChina090730.zip";
	    	  String outpath = AppStorage.getPathContentRoot(getActivity());

	    	  // The key zip names the archive to read, and output_path names the folder it is
	    	  // extracted into.
	    	  params.putString("zip",path);
	    	  params.putString("output_path",outpath);
	    	  getLoaderManager().restartLoader(LOADER_ID_UNZIP, params, new ZipThawingLoaderCallbacks());

	      }
	    });
	    
	    Button btnImage = (Button) getView().findViewById(R.id.buttonimage);
	    btnImage.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {

	    	  // The map request is sent as name-value pairs. Center and markers hold the same
	    	  // point, so the single marker sits in the middle of a 320x460 image at zoom 13.
	    	  String urls = ServerUrl.URL_GOOGLEMAP_STATIC;
	    	  
	    	  ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	    	  params.add(new BasicNameValuePair("center","35.661991,139.706055"));
	    	  params.add(new BasicNameValuePair("zoom","13"));
	    	  params.add(new BasicNameValuePair("size","320x460"));
	    	  params.add(new BasicNameValuePair("sensor","false"));
	    	  params.add(new BasicNameValuePair("markers","35.661991,139.706055"));
	    	  
	    	  // A fresh task is built per click, since an AsyncTask instance can be executed only
	    	  // once.
	    	  downMapImageTask task = new downMapImageTask(urls,params);
	    	  task.execute();
	      }
	    });
	}
	/**
	 * The Boolean result is not used. The bitmap is handed from doInBackground to onPostExecute
	 * through mBitemp instead.
	 */
	private class downMapImageTask extends AsyncTask<Void,Integer,Boolean>{
		private String mUrl;
		private ArrayList<NameValuePair> mParam;
		private ProgressDialog mDialog;
		private Bitmap mBitemp;
		
		public downMapImageTask(String url, ArrayList<NameValuePair> params)
		{
			mUrl = url;
			mParam = params;
		}
		
		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(getActivity());
        	mDialog.setTitle(getResources().getText(R.string.net_title));
        	mDialog.setMessage(getResources().getText(R.string.net_msg));
        	mDialog.setIndeterminate(true);
        	mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        // Not cancellable, so the spinner stays until onPostExecute dismisses it.
	        mDialog.setCancelable(false);
	        mDialog.show();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			DownloadMapImage dl = new DownloadMapImage();
			// The download runs on the worker thread; its bitmap, which may be null, is kept for
			// onPostExecute.
			mBitemp = dl.download(mUrl,mParam);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// The dialog is dismissed before the view check, so the spinner never outlives the
			// task, even when the screen is already gone.
			if(mDialog != null){
				mDialog.dismiss();
				mDialog = null;
			}
	        // The view is looked up when the task finishes, not captured when it starts; once the
	        // screen is gone there is none to fill.
	        if (getView() == null) return;
	        ImageView imageView = (ImageView) getView().findViewById(R.id.imageView1);
			// A null bitmap clears the image view rather than keeping an older picture.
			imageView.setImageBitmap(mBitemp);
			
		}
		
		
	}
}
