/*
 * Runs a delayed download of one content book as a chain of loaders: cover thumbnail, book info
 * XML, content zip, unzip, then local database and page setup. downloadContent checks the network
 * and free space, keeps the screen on and starts the image loader. Each callback's onLoadFinished
 * starts the next loader, so the steps run strictly in that order. The steps share state through
 * the fragment fields: the book row id, thumbnail, parsed info map and listener. A spinner, a size
 * confirmation, a progress bar and a completion dialog guide the user, and the listener receives
 * errors, a request to open the book, or a refresh request.
 */
package com.syrefen.a001;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager.LoaderCallbacks;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.syrefen.a001.YubiDbOpenHelper.db_content_book;

/**
 * 遅延DL
 * 
 */
public class DownloadContentFragment extends Fragment {
	
	/**
	 * Each step uses its own id, so restartLoader for one step replaces only that step's loader.
	 */
	final static private int LOADER_ID_IMAGE = 102;
	final static private int LOADER_ID_BOOKINFO = 103;
	final static private int LOADER_ID_CONTENT = 104;
	final static private int LOADER_ID_UNZIP = 105;
	final static private int LOADER_ID_CONFXML = 106;
	
	/**
	 * Row id in content_book being downloaded; it is read when matching the book info entry and
	 * when updating the row after unzip.
	 */
	private int mContentBookId;
	/**
	 * Cover fetched in the first step; it is shown in every dialog and saved as the PNG cover
	 * after unzip.
	 */
	private Bitmap mDownloadThumbnail = null;
	/**
	 * Info for the matched book entry, keyed by plist field names such as Title, FileSize,
	 * ContentKey, Grade and Version, plus Lang and ContentBookId added by the parser; the parser
	 * replaces the whole map on a match.
	 */
	HashMap<String, String> mDownloadContentInfo = new HashMap<String,String>();
	/**
	 * Set by downloadContent; receives errors and the completion dialog's choices.
	 */
	DownloadContentListener mListener;
	
	//==================================================================================

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ダミー画面
		return inflater.inflate(R.layout.fragment_none, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("test", "DownloadContentFragment onResume");
	}

	/**
	 * Clears the keep-screen-on flag set by downloadContent, so leaving the screen mid-chain does
	 * not keep the display lit.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d("test", "DownloadContentFragment onPause");
		
		// 画面常時ONを解除
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	//==================================================================================
	
	public void downloadContent(int contentBookId, DownloadContentListener listener) {
		
		// ネット接続チェック
		if(AppUtility.isNetWork(getActivity()) == false) {
			// When offline, nothing is stored and no loader starts.
			AppUtility.showDialogOffline(getActivity());
			return;
		}
		
		// 空き容量チェック
		if(AppStorage.checkSpace(getActivity()) == false) {
			// Insufficient space also returns before any field or window flag changes.
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.store_check_title)
				.setMessage(R.string.store_check_msg)
				.setPositiveButton(R.string.dialog_ok, null)
				.create().show();
			return;
		}
		
		// Must be stored before loaders start, because every later callback reads these fields.
		mContentBookId = contentBookId;
		mListener = listener;
		
		// Stays set across the whole chain; it is cleared on cancel, on download failure, after a
		// successful unzip and in onPause.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The row supplies the content_key used to build the cover URL.
		db_content_book dbCon = ContentBook.getContent(getActivity(), mContentBookId);
		
		Bundle bundle = new Bundle();
		// For example, content_key "abc" gives the cover URL base "/book_img/cover/" plus
		// "abc.jpg".
		bundle.putString("url", ServerUrl.getUrl("/book_img/cover/") + dbCon.content_key + ".jpg");
		// restartLoader drops any earlier loader with this id, so calling downloadContent again
		// starts the chain afresh.
		getLoaderManager().restartLoader(LOADER_ID_IMAGE, bundle, new DownloadImageLoaderCallbacks());
	}
	
	/**
	 * Fills the confirmation dialog from the thumbnail and the parsed info; OK calls
	 * downloadStart.
	 */
	private void showDialogDownloadBefore() {
		
		// ダイアログ表示
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.dialog_download_content_before, null);
		
		ImageView imageView = (ImageView)layout.findViewById(R.id.image);
		imageView.setImageBitmap(mDownloadThumbnail);
		
		TextView title = (TextView)layout.findViewById(R.id.title);
		title.setText(mDownloadContentInfo.get("Title"));
		
		// Long.parseLong throws NumberFormatException if FileSize is absent or not numeric.
		Long capacity = Long.parseLong(mDownloadContentInfo.get("FileSize"));
		// Integer division truncates: 1,572,864 bytes gives 1536 KB, then 1 MB; anything under
		// 1,048,576 bytes gives 0.
		capacity = capacity / 1024 / 1024;
		
		// 容量が1MB未満ならエラー扱い
		if(capacity == 0) {
			// A size under 1 MB goes to the listener as an error, and no dialog is shown.
			mListener.onErrorDownload();
			
			return;
		}
		
		TextView progcount = (TextView)layout.findViewById(R.id.progcount);
		progcount.setText(this.getResources().getString(R.string.download_content_capacity) + "：" + capacity + "MB");
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setView(layout);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadStart();
			}
		});

		// Cancel only releases the screen flag; the listener is not told.
		dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 画面常時ONを解除
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		dialog.create().show();
	}
	
	/**
	 * Public so the confirmation dialog can call it. It needs mDownloadContentInfo to hold
	 * ContentKey, Grade and FileSize, which the book info parser provides.
	 */
	public void downloadStart() {
		
		String contentKey = mDownloadContentInfo.get("ContentKey");
		String grade = mDownloadContentInfo.get("Grade");
		Long fileSize = Long.parseLong(mDownloadContentInfo.get("FileSize"));

		Bundle bundle = new Bundle();
		
		bundle.putString("url", ServerUrl.getUrl("/book/download.html"));

		Bundle param = new Bundle();
		param.putString("content_key", contentKey);
		param.putString("grade", grade);
		param.putString("os", "android");
		
		bundle.putBundle("param", param);
		
		// The unzip step builds this same path from ContentKey, so the two must stay in step.
		bundle.putString("file", AppStorage.getPathDownloadContent(getActivity()) + "/" + contentKey + ".zip");
		bundle.putLong("filesize", fileSize);
		
		getLoaderManager().restartLoader(LOADER_ID_CONTENT, bundle, new DownloadContentLoaderCallbacks());
	}
	
	/**
	 * Returns the dialog so the content callbacks can update its progress views and dismiss it.
	 */
	private Dialog showDialogDownloadProgress() {
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.dialog_download_content_progress, null);
		
		ImageView imageView = (ImageView)layout.findViewById(R.id.image);
		imageView.setImageBitmap(mDownloadThumbnail);
		// setAlpha(int) takes 0–255, so 54 is about 21%; onProgressUpdate adds 2 per percent,
		// reaching 254 at 100%.
		imageView.setAlpha(54);	// 54 ＝ 21％
		// Blinks until onProgressUpdate reports 100.
		imageView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.download_blink));
		
		TextView title = (TextView)layout.findViewById(R.id.title);
		title.setText(mDownloadContentInfo.get("Title"));
		
		ProgressBar bar = (ProgressBar)layout.findViewById(R.id.progressbar);
		bar.setProgress(0);
		
		TextView progcount = (TextView)layout.findViewById(R.id.progcount);
		progcount.setText("0%");
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setView(layout);
		dialog.setCancelable(false);
		Dialog progressDialog = dialog.create();
		progressDialog.show();
		return progressDialog;
	}
	
	/**
	 * The completion dialog's OK passes the book id to onShowBook, and Cancel asks the listener to
	 * refresh.
	 */
	private void showDialogDownloadAfter() {
		
		// ダイアログ表示
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.dialog_download_content_after, null);
		
		ImageView imageView = (ImageView)layout.findViewById(R.id.image);
		imageView.setImageBitmap(mDownloadThumbnail);
		
		TextView title = (TextView)layout.findViewById(R.id.title);
		title.setText(mDownloadContentInfo.get("Title"));

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setView(layout);
		dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ContentBookId was stored by the parser as String.valueOf(content.id).
				int contentBookId = Integer.parseInt(mDownloadContentInfo.get("ContentBookId"));
				
				if(mListener != null) {
					mListener.onShowBook(contentBookId);
				}
			}
		});
		
		dialog.setCancelable(false);
		
		dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(mListener != null) {
					mListener.onFragmentUpdate();
				}
			}
		});

		dialog.create().show();
	}
	
	//==================================================================================
	
	private class DownloadImageLoaderCallbacks implements LoaderCallbacks<Bitmap> {
		private ProgressDialog mDialog;
		/**
		 * Once the next step has started, this ignores any further delivery of the result;
		 * onCreateLoader resets it so a restarted loader can finish again.
		 */
		private Boolean mCompletion = false;
		
		@Override
		public Loader<Bitmap> onCreateLoader(int id, Bundle bundle) {
			
			// 二重呼び出し対策
			mCompletion = false;
			
			DownloadImageLoader loader = new DownloadImageLoader(getActivity(), bundle);
			// forceLoad starts the work at once instead of waiting for a content change.
			loader.forceLoad();
	
			mDialog = new ProgressDialog(getActivity());
			mDialog.setTitle(getResources().getText(R.string.net_title));
			mDialog.setMessage(getResources().getText(R.string.net_msg));
	
			mDialog.setIndeterminate(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The spinner cannot be dismissed by the user; only onLoadFinished closes it.
			mDialog.setCancelable(false);
			
			mDialog.show();
			return loader;
		}
	
		@Override
		public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
			if (mCompletion) {
				return;
			}
			
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			// Kept for the later dialogs and for saving as the cover.
			mDownloadThumbnail = bitmap;
			
			Bundle bundle = new Bundle();
			bundle.putString("url", ServerUrl.getUrl("/api/bookInfo.html"));
	
			Bundle param = new Bundle();
			// The request carries only the member id and os; the matching book is picked out of
			// the response by key and language.
			param.putString("member_id", Member.getID(getActivity()));
			param.putString("os", "android");

			bundle.putBundle("param", param);
	
			getLoaderManager().restartLoader(LOADER_ID_BOOKINFO, bundle, new BookInfoLoaderCallbacks());
			
			// Set after the next step has started, so a repeated delivery does not start it twice.
			mCompletion = true;
		}

		@Override
		public void onLoaderReset(Loader<Bitmap> loader) {
		}
	}
	
	/**
	 * Parses a plist-style XML of dict elements and finds the entry for mContentBookId's key and
	 * language.
	 */
	private class BookInfoLoaderCallbacks implements LoaderCallbacks<XmlPullParser> {
		private Bundle mBundle;
		private ProgressDialog mDialog;
		private Boolean mCompletion = false;

		@Override
		public Loader<XmlPullParser> onCreateLoader(int id, Bundle bundle) {
			
			// 二重呼び出し対策
			mCompletion = false;
			
			mBundle = bundle;
			
			DownloadXMLLoader loader = new DownloadXMLLoader(getActivity(), bundle);
			loader.forceLoad();
	
			mDialog = new ProgressDialog(getActivity());
			mDialog.setTitle(getResources().getText(R.string.net_title));
			mDialog.setMessage(getResources().getText(R.string.net_msg));
			
			mDialog.setIndeterminate(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.setCancelable(false);

			mDialog.show();
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<XmlPullParser> loader, XmlPullParser xml) {
			if (mCompletion) {
				return;
			}
			
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			// Supplies the content_key and lang that a plist entry must match.
			db_content_book content = ContentBook.getContent(getActivity(), mContentBookId);
			
			try {
				int eventType;
				// Depth of dict nesting: 1 holds content keys, 2 holds one book's field keys and
				// values, and 3 holds language keys with title strings. For example, a depth-1 key
				// K sets ContentKey=K; key FileSize then integer 2097152 sets FileSize; key Title
				// opens a dict to depth 3, where key ja sets Lang and string T sets Title.
				int depth = 0;
				String fieldName = "";
				
				eventType = xml.getEventType();
				
				// One map is reused and cleared for each top-level book entry.
				HashMap<String, String> plist = new HashMap<String, String>();
				
				while (true) {
					// If the document ends without a match, the loop exits and no dialog is shown
					// and the listener is not called.
					if (eventType == XmlPullParser.END_DOCUMENT) {
						break;
					}
					
					// <dict>の入れ子の深さ
					else if (eventType == XmlPullParser.START_TAG && xml.getName().equals("dict")) {
						depth++;
					}
					
					// 1階層目の<key>: コンテンツキー
					else if (eventType == XmlPullParser.START_TAG && xml.getName().equals("key") && depth == 1) {
						// Clearing drops fields left from the previous book entry.
						plist.clear();
						plist.put("ContentKey", xml.nextText());
					}
					
					// 2階層目の<key>: 次の値のキー名
					else if (eventType == XmlPullParser.START_TAG && xml.getName().equals("key") && depth == 2) {
						// nextText leaves the parser on the END_TAG, and the next() at the loop
						// bottom moves past it.
						fieldName = xml.nextText();
					}
					
					// 3階層目の<key>: 言語
					else if (eventType == XmlPullParser.START_TAG && xml.getName().equals("key") && depth == 3) {
						plist.put("Lang", xml.nextText());
					}
					
					// 2階層目の値
					else if (eventType == XmlPullParser.START_TAG && (xml.getName().equals("string") || xml.getName().equals("integer")) && depth == 2) {
						plist.put(fieldName, xml.nextText());
					}
					
					// 3階層目の値: タイトル。対象のコンテンツなら確認ダイアログを表示
					else if (eventType == XmlPullParser.START_TAG && (xml.getName().equals("string") || xml.getName().equals("integer")) && depth == 3) {
						plist.put("Title", xml.nextText());
						
						// Both the key and the language must match; the first matching title wins.
						if (content.content_key.equals(plist.get("ContentKey"))
							&& content.lang.equals(plist.get("Lang")) ) {
							plist.put("ContentBookId", String.valueOf(content.id));
							// The parser returns right after, so the map handed over is not
							// cleared again.
							mDownloadContentInfo = plist;
							
							showDialogDownloadBefore();
							return;
						}
					}
					
					else if (eventType == XmlPullParser.END_TAG && xml.getName().equals("dict")) {
						depth--;
					}
					
					// Advances to the next event; each branch above handles only the current
					// event.
					eventType = xml.next();
				}
				
			} catch (XmlPullParserException e) {
				// Parse errors are logged and go to the listener's error, as a bad size does.
				e.printStackTrace();
				mListener.onErrorDownload();
			} catch (IOException e) {
				e.printStackTrace();
				mListener.onErrorDownload();
			}
			
			mCompletion = true;
		}

		@Override
		public void onLoaderReset(Loader<XmlPullParser> loader) {
		}
	}
	
	/**
	 * Also receives percentage updates from the loader while the zip downloads.
	 */
	private class DownloadContentLoaderCallbacks implements LoaderCallbacks<Boolean>, LoaderProgressCallbacks {
		private Dialog mDialog;
		private Boolean mCompletion = false;

		@Override
		public Loader<Boolean> onCreateLoader(int id, Bundle bundle) {
			// 二重呼び出し対策
			mCompletion = false;
			
			DownloadContentLoader loader = new DownloadContentLoader(getActivity(), this, bundle);
			loader.forceLoad();
			// The loader can report progress through mDialog, which is assigned here right after
			// the loader starts.
			mDialog = showDialogDownloadProgress();

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
			if (mCompletion) {
				return;
			}
			
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}

			// A failed download clears the screen flag and shows an error dialog; the listener is
			// not called.
			if (success == false) {
				// 画面常時ONを解除
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.download_content_error_title)
					.setMessage(R.string.download_content_error_msg)
					.setPositiveButton(R.string.dialog_ok, null)
					.create().show();
				return;
			}

			Bundle bundle;

			String contentKey = mDownloadContentInfo.get("ContentKey");
			String lang = mDownloadContentInfo.get("Lang");
			
			bundle = new Bundle();
			bundle.putString("content_key", contentKey);
			// Unzips the file written by downloadStart into a folder under the content root named
			// after the language.
			bundle.putString("zip", AppStorage.getPathDownloadContent(getActivity()) + "/" + contentKey + ".zip" );
			bundle.putString("output_path", AppStorage.getPathContentRoot(getActivity()) +"/" + lang);
		
			getLoaderManager().restartLoader(LOADER_ID_UNZIP, bundle, new ZipThawingLoaderCallbacks());
			
			mCompletion = true;
		}

		@Override
		public void onLoaderReset(Loader<Boolean> loader) {
		}
		
		// =======================================================================================

		@Override
		public void onProgressUpdate(final int value) {
			// Progress can arrive from the loader's worker thread, so the view updates are posted
			// to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					ProgressBar bar = (ProgressBar)mDialog.findViewById(R.id.progressbar);
					bar.setProgress(value);
					
					TextView progcount = (TextView)mDialog.findViewById(R.id.progcount);
					progcount.setText(value + "%");
					
					ImageView imageView = (ImageView)mDialog.findViewById(R.id.image);
					imageView.setImageBitmap(mDownloadThumbnail);
					// Fades the cover in as progress rises: at 50% the alpha is 54 + 100 = 154.
					imageView.setAlpha(54 + value*2);
					
					// Stops the blink at completion; the image is then nearly opaque.
					if(value == 100) {
						imageView.clearAnimation();
					}
				}
			});
		}
	}
	
	/**
	 * Unzips the downloaded file, then saves the cover, updates the book row and creates pages if
	 * needed.
	 */
	private class ZipThawingLoaderCallbacks implements LoaderCallbacks<Boolean> {
		private ProgressDialog mDialog;
		private Boolean mCompletion = false;

		@Override
		public Loader<Boolean> onCreateLoader(int id, Bundle bundle) {
			// 二重呼び出し対策
			mCompletion = false;
				
			ZipThawingLoader loader = new ZipThawingLoader(getActivity(), bundle);
			loader.forceLoad();
	
			mDialog = new ProgressDialog(getActivity());
			mDialog.setTitle(getResources().getText(R.string.zip_thawing_title));
			mDialog.setMessage(getResources().getText(R.string.zip_thawing_msg));
	
			mDialog.setIndeterminate(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.setCancelable(false);
			
			mDialog.show();
			
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
			if (mCompletion) {
				return;
			}
			
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			if (success == false) {
				// An unzip failure goes to the listener, which differs from the download-failure
				// dialog.
				mListener.onErrorDownload();
				return;
			}
			
			// タイトル画像＆プチDB作成
			String contentKey = mDownloadContentInfo.get("ContentKey");
			String lang = mDownloadContentInfo.get("Lang");
			
			// Saves the cover as a PNG at a path chosen by language and content key.
			String imgPath = AppStorage.getPathImageCoverFile(getActivity(), lang, contentKey);
			AppUtility.saveBitmapPNG(mDownloadThumbnail, imgPath);

			//--------------------------------------------------------------------------

			YubiDbManager dbManager = null;
			
			try {
				// Updates the content_book row for mContentBookId: marks it downloaded, clears the
				// update, upgrade and delete flags, and sets created and modified to the same
				// time.
				dbManager = new YubiDbManager(getActivity());
				
				String now_date = AppUtility.getStringSystemTime();

				HashMap<String, String> updateData = new HashMap<>();
				updateData.put("lang", mDownloadContentInfo.get("Lang"));
				updateData.put("content_key", mDownloadContentInfo.get("ContentKey"));
				updateData.put("grade", mDownloadContentInfo.get("Grade"));
				updateData.put("title", mDownloadContentInfo.get("Title"));
				updateData.put("purchase_date", mDownloadContentInfo.get("PurchaseDate"));
				updateData.put("version", mDownloadContentInfo.get("Version"));
				updateData.put("file_size", mDownloadContentInfo.get("FileSize"));
				updateData.put("max_grade", mDownloadContentInfo.get("MaxGrade"));
				updateData.put("download_flg", String.valueOf(1));
				updateData.put("update_flg", String.valueOf(0));
				updateData.put("upgrade_flg", String.valueOf(0));
				updateData.put("delete_flg", String.valueOf(0));
				updateData.put("created", now_date);
				updateData.put("modified", now_date);
				
				dbManager.setUpdate("content_book", updateData, "id = ?", new String[] {String.valueOf(mContentBookId)});
				
			} finally {
				// The manager is closed even if the update throws.
				dbManager.close();
			}
			
			//--------------------------------------------------------------------------
			// プチDB生成のチェック。ページがない場合は作成
			
			boolean lastPage = false;
			
			YubiDbContentManager dbContentManager = null;
			
			try {
				dbContentManager = new YubiDbContentManager(getActivity(), mDownloadContentInfo.get("Lang"), mDownloadContentInfo.get("ContentKey"));
				
				// ページのチェック
				lastPage = dbContentManager.checkPage();
				
			} finally {
				dbContentManager.close();
			}
			
			if (!lastPage)
			{
				ArrayList<String> imageList = ContentBook.getContentSlideImageFileList(getActivity(), mDownloadContentInfo.get("ContentKey"), mDownloadContentInfo.get("Lang"));
				// With no slide images, no pages are created.
				if (imageList.size() > 0) {
					
					try {
						dbContentManager = new YubiDbContentManager(getActivity(), mDownloadContentInfo.get("Lang"), mDownloadContentInfo.get("ContentKey"));
						dbContentManager.createPage(imageList);
						
					} finally {
						dbContentManager.close();
					}
				}
			}
			

			// 画面常時ONを解除
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// Shown only after every local step has finished and the screen flag is cleared.
			showDialogDownloadAfter();
			
			mCompletion = true;
		}

		@Override
		public void onLoaderReset(Loader<Boolean> loader) {
		}
	}
}
