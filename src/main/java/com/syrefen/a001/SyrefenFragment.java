/*
 * Runs the reading screen for one content book: it loads the book's page images through a bitmap
 * manager, shows them in a custom image view, and handles taps, long presses, page turns and menus
 * on top of them. onActivityCreated loads the book record, purchase grade, page file list and page
 * map, then initialize wires the buttons, seek bar and help overlay. A tap point is divided by the
 * image size into page fractions and looked up in the content database as a link or sound region.
 * Links open a dialog or jump to a page; sounds play audio and may zoom a cut-out of the region.
 * List positions and book page numbers differ and are converted through realPageMapList; onPause
 * and onResume pass the book page number through the activity.
 */
package com.syrefen.a001;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.syrefen.a001.YubiDbContentManager.db_edge;
import com.syrefen.a001.YubiDbContentManager.db_link;
import com.syrefen.a001.YubiDbContentManager.db_word;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyrefenFragment extends Fragment implements Animator.AnimatorListener {

	/**
	 * Created in onActivityCreated, rebuilt in onResume when missing, and closed and set to null
	 * in onStop. The delayed page-jump callback in findRunLink reads null here as a sign that the
	 * screen is stopped.
	 */
	private YubiBitmapManager bitmapManager = null;
	/**
	 * Toggled by setSelectAllRange. While true, getSelectAllRangeList returns outlines for every
	 * region on a page; otherwise it returns null.
	 */
	private boolean shouldColorSelectAllRange = false;
	private Point screenSize = new Point();
	
	/**
	 * Comes from the purchase record when one exists, otherwise from the book record. It is
	 * compared with max_grade to decide whether the upgrade button blinks and whether upgrade()
	 * offers anything.
	 */
	private int currentGrade = 0;
	/**
	 * Set once in onActivityCreated. Footer menu item 02 uses it to choose between the index
	 * search screen and the no-index dialog.
	 */
	boolean hasContentIndex;
	private String drawerTitle = "";
	/**
	 * showReturnContentImage sets this to 4 so that onAnimationEnd hides the cut-out view.
	 * onAnimationEnd resets it to 0 after every animation end, so other animations that reach the
	 * listener leave the view alone.
	 */
	private int animationDiv = 0;
	private AlertDialog footerMenuDialog = null;
	/**
	 * Help mode blocks actionTap. helpTapCount is the next step of the help walkthrough and
	 * indexes helpFocusIds and helpHintStrings.
	 */
	private boolean isHelpMode = false;
	private int helpTapCount = 0;
    /**
     * Gray overlay views that tapHelpAction uncovers one per tap. Index i pairs with
     * helpHintStrings[i], so both arrays must keep the same length (seven) and order.
     */
    private int[] helpFocusIds = {
            R.id.main_YubiImageView_left_gray,
            R.id.main_YubiImageView_right_gray,
            R.id.main_YubiImageView_gray,
            R.id.menu_close_gray,
            R.id.main_menu_gray,
            R.id.page_no_gray,
            R.id.imageView3_gray
            };
    private int[] helpHintStrings = {
    		R.string.help_hint_back,
    		R.string.help_hint_next,
    		R.string.help_hint_book,
    		R.string.help_hint_close,
    		R.string.help_hint_menu,	
    		R.string.help_hint_page_no,
    		R.string.help_hint_upgrade	
            };
    /**
     * Passed to ArcMenu. actionLongPress tags these three buttons with the pressed region's sound
     * or edge before the menu opens.
     */
    private int[] arcMenuIds = {
    		R.id.menuButton1,
    		R.id.menuButton2,
    		R.id.menuButton4
    		};
    /**
     * Parsed with Color.parseColor as the tint for the help overlay views.
     */
    private String grayColorHexString = "#99000000";
	/**
	 * Book page numbers that are missing from this install. The page list and page map queries
	 * exclude them, and findRunLink treats links to them as misses.
	 */
	private List<Integer> notExistPageNoList;
	private YubiDbOpenHelper.db_content_book contentBookInfo = null;
	private YubiDbOpenHelper.db_content_buy_history contentBuyInfo = null;
	private int contentBookId;
	/**
	 * Values passed as "disp_mode" to the store screen. showRunLinkAlertDialog also compares its
	 * urlFlg with DISP_MODE_RELEASE (2), which is the flag findRunLink uses for store URLs.
	 */
	private static final int DISP_MODE_RECOMMEND = 0;
	private static final int DISP_MODE_RANKING = 1;
	private static final int DISP_MODE_RELEASE = 2;
	/**
	 * Set true by showContentImage whenever no long press is active, and cleared when the zoom
	 * returns. The delayed custom toast checks it before showing.
	 */
	private boolean isContentImageZoomIn = false;
	/**
	 * Static, so one pending toast callback is shared by every instance. Each new expanded tap
	 * replaces the reference, and setCancelCustomToastHandler removes the callback most recently
	 * stored.
	 */
	private static Handler customToastHandler;
	private static Runnable customToastCallbackTimer;
	/**
	 * Delay in milliseconds before the custom toast appears while the zoomed cut-out is still
	 * shown.
	 */
	private static final int CUSTOM_TOAST_INVOCATION_TIME = 3000;
	/**
	 * Delay in milliseconds before the zoomed cut-out returns when the readout_tap preference is
	 * off.
	 */
	private static final int ANIMATION_END_TIME = 1500;
    /**
     * Keys are book page numbers as strings. Values are image names in which "%@" is replaced by
     * "large" to match entries of the bitmap manager's file list.
     */
    private Map<String, String> realPageMapList = new HashMap<String, String>();
    /**
     * The cut-out of the region shown in the content_image view. It is cleared when the long-press
     * menu closes or the return animation ends.
     */
    private Bitmap contentCutoutBitmap;
    /**
     * Link targets that start with this prefix are handled as web URLs; any other target is parsed
     * as a page number.
     */
    final String protocolName = "http";
    /**
     * True while a dialog is open or the screen is leaving. The close, menu, upgrade and help
     * buttons return early while it is set, and the dialog buttons clear it.
     */
    private boolean canShowDialog = false;
    private ArcMenu arcMenu = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // Unless the activity flags a page chosen elsewhere, the saved page is reset to 0, so
	    // onResume opens the first page.
	    if ( !((MainActivity)getActivity()).getContentSelectPageFlg() ){
	    	((MainActivity)getActivity()).setContentSelectPage(0);
	    }
		View rootView = inflater.inflate(R.layout.fragment_syrefen, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arc menu is anchored on the main image view and owns the three menu buttons.
		arcMenu = new ArcMenu(getActivity(), R.id.main_YubiImageView, arcMenuIds);
		YubiDbManager manager = null;
		YubiDbContentManager contentManager = null;
		// The "content_book_id" argument is required; every later query uses this id.
		contentBookId = getArguments().getInt("content_book_id");
		// Loaded first because the page list and page map queries below take this list to leave
		// missing pages out.
		notExistPageNoList = ContentBook.getNotExistPageNoList(getActivity(), contentBookId);
		
		// Stores the id of the last opened book in preferences.
		AppPreferences.putInt(getActivity(), "last_content_book_id", contentBookId);
		// Each database step opens its own manager and closes it in finally, so no connection is
		// held between steps.
		try {
			manager = new YubiDbManager(getActivity());
			manager.setInsertBookshelfHistoryList(contentBookId);
		}finally{
			manager.close();
		}
		
		// contentBookInfo is read by most methods below (lang, content_key, title, grades), so
		// this lookup must succeed.
		contentBookInfo = ContentBook.getContent(getActivity(), contentBookId);
		try {
			manager = new YubiDbManager(getActivity());
			contentBuyInfo = manager.getContentBuyHistoryByContentId(contentBookId);
		}finally{
			manager.close();
		}
		// A purchase record's grade takes precedence over the grade in the book record.
		if ( contentBuyInfo != null ) {
			currentGrade = contentBuyInfo.grade;
		}else {
			currentGrade = contentBookInfo.grade;
		}
		getActivity().getActionBar().setTitle(drawerTitle);
		
		((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);

		YubiImageView iv = (YubiImageView) getView().findViewById(R.id.main_YubiImageView);
		PageCurlView curlView = (PageCurlView) getView().findViewById(R.id.dcgpagecurlPageCurlView1);
		// The curl view draws with a software layer and starts hidden; showPageCurlView makes it
		// visible during a page-curl drag.
		curlView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		curlView.setVisibility(View.INVISIBLE);
		
		// Both views get this fragment so they can reach its public methods.
		iv.setFragment(SyrefenFragment.this);
		curlView.setFragment(SyrefenFragment.this);
		// While this activity is in front, the volume keys change the music stream that sound
		// playback uses.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		bitmapManager = new YubiBitmapManager(getActivity());
		// The bitmap manager is keyed by content key and language. The order of the page list
		// becomes the list position used by pageMove and the seek bar.
		bitmapManager.setContentKey(contentBookInfo.content_key);
		bitmapManager.setLang(contentBookInfo.lang);
		try {
			contentManager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
			List<String> src_list = contentManager.getPageList(notExistPageNoList);
			bitmapManager.setImageList(src_list);
		}finally{
			contentManager.close();
		}
		
		// realPageMapListの初期化
		try {
			// Opens a second connection to read the book-page-to-image map used by
			// getRealNowPageNo and getListPageNo.
			contentManager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
			realPageMapList = contentManager.getPageMapList(notExistPageNoList);
		}finally{
			contentManager.close();
		}
		
		// These calls need the views and contentBookInfo, so they run last; initialize attaches
		// every click listener.
		hasContentIndex = checkContentHasIndex();
		initZoomControls();
		initialize();
	}
	
	protected void initialize() {
		// Replaces the activity's action bar items with a single "dummy" entry.
		String[] actionbar_menu = {"dummy"};
		((MainActivity)getActivity()).setActionbarMenuItems(actionbar_menu);
		ActionBar actionBar = getActivity().getActionBar();
		// While reading, the action bar is hidden and the drawer is locked closed; the close
		// button and the link and upgrade dialogs restore both.
		actionBar.hide();
		((MainActivity)getActivity()).setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		TextView content_title = (TextView)getView().findViewById(R.id.content_title);
		content_title.setText(contentBookInfo.title);
		View page_area = getView().findViewById(R.id.page_area);
		final ImageView menu1 = (ImageView) getView().findViewById(R.id.menuButton1);
		final ImageView menu2 = (ImageView) getView().findViewById(R.id.menuButton2);
		final ImageView menu3 = (ImageView) getView().findViewById(R.id.menuButton4);
		// A tap on the page area toggles the page seek bar between visible and invisible.
		page_area.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SeekBar seek_bar = (SeekBar) getView().findViewById(R.id.seekbar_page);
				if (seek_bar.getVisibility() == View.VISIBLE) {
					seek_bar.setVisibility(View.INVISIBLE);
				}else{
					seek_bar.setVisibility(View.VISIBLE);
				}
			}
		});
		
		SeekBar seek_bar = (SeekBar) getView().findViewById(R.id.seekbar_page);
		// The seek bar counts list positions from 0, so for 20 pages the maximum is 19.
		seek_bar.setMax(getTotalPageCount() - 1);
		seek_bar.setProgress(getCurrentPageNo());
		seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user move the page. pageMove itself calls setProgress, which
				// reports fromUser as false, so this check stops that from calling pageMove again.
				if (fromUser) pageMove(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		
		menu1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The tag holds the sound key that actionLongPress set on this button.
				String menu1_sound = (String)view.getTag();
				YubiDbManager manager = null;
				try {
					manager = new YubiDbManager(getActivity());
					// The callbacks report the favorites limit and duplicate entries through
					// toasts. A true result means the entry was stored.
					boolean result = manager.setInsertContentFavoritesList(contentBookId, menu1_sound, new YubiDbManager.YubiDbManagerContentFavoritesListCallbascks() {
						@Override
						public void onLimitError() {
							Toast.makeText(getActivity(), R.string.content_favorites_limit_error, Toast.LENGTH_SHORT).show();
						}
						@Override
						public void onUniqueError() {
							Toast.makeText(getActivity(), R.string.content_favorites_unique_error, Toast.LENGTH_SHORT).show();
						}
						
						@Override
						public void onError() {
							
						}
					});

					if(result == true){
						Toast.makeText(getActivity(), R.string.content_favorites_insert, Toast.LENGTH_SHORT).show();
					}
				}finally{
					manager.close();
				}
				// The menu closes at the position where it opened, which also clears the highlight
				// and the long-press lock.
				YubiImageView iv = (YubiImageView) getView().findViewById(R.id.main_YubiImageView);
				actionLongPressReturn(iv.screenMenuX, iv.screenMenuY);
				
				// The analytics message is the first matching word as "japanese alien"; nothing is
				// sent when the sound has no words.
				List<YubiDbContentManager.db_word> word_list = getWordsFromSounds((String)view.getTag());
				if(word_list.size() > 0) {
					String message = word_list.get(0).japanese + " " + word_list.get(0).alien;
					sendGoogleAnalytics(getString(R.string.ga_event_favorites), message);
				}
			}
		});
		
		// Copies the first word of the pressed sound to the clipboard as plain text. When there
		// are no words nothing is copied, but the menu still closes.
		menu2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String sound = (String) view.getTag();
				List<YubiDbContentManager.db_word> word_list = getWordsFromSounds(sound);
				if (!word_list.isEmpty()) {
					String message = word_list.get(0).japanese + " " + word_list.get(0).alien;
					ClipData.Item item = new ClipData.Item(message);
					String[] mimeType = new String[1];
					mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
					ClipData data = new ClipData( new ClipDescription("text_data", mimeType), item);
					// The clipboard entry is a single item labelled "text_data" with the
					// plain-text MIME type.
					ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(data);
					Toast.makeText(getActivity(), R.string.content_clipboard_completion, Toast.LENGTH_SHORT).show();
					sendGoogleAnalytics(getString(R.string.ga_event_clipboard), message);
				}
				
				YubiImageView iv = (YubiImageView) getView().findViewById(R.id.main_YubiImageView);
				actionLongPressReturn(iv.screenMenuX, iv.screenMenuY);
			}
		});
		
		// Opens the share dialog for the pressed region. The tag is the whole db_edge, kept in a
		// listener field because the dialog callbacks run after onClick has returned.
		menu3.setOnClickListener(new View.OnClickListener() {

			// ダイアログから参照する共有対象
			private db_edge edge;

			@Override
			public void onClick(View view) {
				// 変数に値を格納
				edge = (db_edge) view.getTag();

				// ダイアログ生成・表示
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.content_share_dialog_title)
						.setNegativeButton(R.string.dialog_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										// 何もしない
									}
								})
						.setCancelable(false)
						.setItems(R.array.menu_share_list,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// 不正な状態で呼ばれてしまった場合は何もしない。
										if (dialog == null)
											return;

										// Entry 0 of menu_share_list shares the first word as
										// text; any other entry shares the cut-out image of the
										// region.
										if (which == 0) {
											String sound = edge.sound;
											sendText(sound);
										} else {
											sendBitmap(edge);
										}

										// 長押しメニューを閉じる
										YubiImageView iv = (YubiImageView) getView()
												.findViewById(
														R.id.main_YubiImageView);
										actionLongPressReturn(iv.screenMenuX,
												iv.screenMenuY);
									}

									// 画像送信
									private void sendBitmap(db_edge edge) {
										// VIEW取得
										YubiImageView iv = (YubiImageView) getView().findViewById(R.id.main_YubiImageView);

										// 画像切り出し
										Bitmap cutBitmap = iv
												.getBitmapRect(
														new RectF(
																edge.x
																		* iv.getImageWidth(),
																edge.y
																		* iv.getImageHeight(),
																(edge.x + edge.width)
																		* iv.getImageWidth(),
																(edge.y + edge.height)
																		* iv.getImageHeight()),
														iv.getZoomScale());

										try {
											File file = AppStorage
													.GetTemporaryImageFile(SyrefenFragment.this
															.getActivity());
											// 画像の書き込み
											AppStorage.WriteTemporaryImageFile(
													cutBitmap, file);
											Uri uri = Uri.parse("file://"
													+ file.getPath());
											// The soft keyboard is kept hidden before the send
											// chooser starts.
											getActivity()
													.getWindow()
													.setSoftInputMode(
															WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
											Intent intent = new Intent(
													Intent.ACTION_SEND);
											intent.setType("image/png");
											intent.putExtra(
													Intent.EXTRA_STREAM, uri);

											startActivity(intent);

										} catch (IOException e) {
											showNoFileErrorDialog();
											return;
										}
									}
									
									// テキスト送信
									private void sendText(String sound) {
										
										// Shares only the first word found, as "japanese alien"
										// like the copy item.
										List<db_word> words = getWordsFromSounds(sound);
										// db_wordsの中にデータがあるかを確認。
										if (words == null || words.isEmpty()) {
											Toast.makeText(getActivity(), R.string.content_share_string_not_found, Toast.LENGTH_SHORT).show();
											return;
										} else {

											Intent intent = new Intent(
													Intent.ACTION_SEND);
											intent.setType("text/plain");
											getActivity()
													.getWindow()
													.setSoftInputMode(
															WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
											intent.putExtra(
													Intent.EXTRA_TEXT,
													words.get(0).japanese
															+ " " + words.get(0).alien);
											startActivity(intent);
										}
									}

								}).show();
				// The share event goes to analytics as soon as the dialog is shown, before the
				// user picks an entry or cancels.
				List<db_word> word_list = getWordsFromSounds(edge.sound);
				if (word_list.size() > 0) {
					String message = word_list.get(0).japanese + " "
							+ word_list.get(0).alien;
					sendGoogleAnalytics(getString(R.string.ga_event_share),
							message);
				}
			}
		});
		
		ImageView close = (ImageView) getView().findViewById(R.id.menu_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        // While a long-press menu is open, a tap only closes that menu. Otherwise the back
		        // stack is popped, the action bar and drawer are restored, and canShowDialog
		        // blocks further taps during the exit.
		        if(canShowDialog){
		        	return;
		        }
		        YubiImageView iv = (YubiImageView) getView().findViewById(R.id.main_YubiImageView);
		        if(iv.getLongPressLocked()){
		        	actionLongPressReturn(iv.screenMenuX, iv.screenMenuY);
		        }else{
		        	canShowDialog = true;
		    		getFragmentManager().popBackStack();
		    		getActivity().getActionBar().show();
		    		((MainActivity)getActivity()).setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_UNLOCKED);
		        }
			}
		});
		
		// Same guard as the close button; with no long press active it opens the footer menu
		// dialog.
		ImageView footer_menu = (ImageView) getView().findViewById(R.id.main_menu);
		footer_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        if(canShowDialog){
		        	return;
		        }
		        YubiImageView iv = (YubiImageView) getView().findViewById(R.id.main_YubiImageView);
		        if(iv.getLongPressLocked()){
		        	actionLongPressReturn(iv.screenMenuX, iv.screenMenuY);
		        }else{
		        	canShowDialog = true;
					createFooterMenuDialog();	        	
		        }
			}
		});
		
		final ImageView upgrade = (ImageView) getView().findViewById(R.id.upgrade);
		upgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        if(canShowDialog){
		        	return;
		        }
		        YubiImageView iv = (YubiImageView) getView().findViewById(R.id.main_YubiImageView);
		        if(iv.getLongPressLocked()){
		        	actionLongPressReturn(iv.screenMenuX, iv.screenMenuY);		        	
		        }else{
					// Without a network connection the offline dialog is shown instead of the
					// upgrade offer.
					if(!AppUtility.isNetWork(getActivity())){
						AppUtility.showDialogOffline(getActivity());
					}else{
						upgrade();
					}
		        }
			}
		});
		// The blink animation is attached only while a higher grade can still be bought.
		if ( currentGrade < contentBookInfo.max_grade ) {
			final Animation mAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
			upgrade.setAnimation(mAnimation);
		}
		
		ImageView help = (ImageView) getView().findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        if(canShowDialog){
		        	return;
		        }
		        YubiImageView iv = (YubiImageView) getView().findViewById(R.id.main_YubiImageView);
		        if(iv.getLongPressLocked()){
		        	actionLongPressReturn(iv.screenMenuX, iv.screenMenuY);		        	
		        }else if( isHelpMode != true ){
					// A tap on help is ignored while help mode is already running.
					startHelp();
		        }
			}
		});
		
		ImageView base_gray = (ImageView) getView().findViewById(R.id.base_gray);
		// base_gray is the full-screen overlay shown by startHelp; each tap on it moves the help
		// walkthrough forward.
		base_gray.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tapHelpAction();
			}
		});
		
	}

	private List<YubiDbContentManager.db_word> getWordsFromSounds(String sound) {
		// The sound key is wrapped in a one-element array for the array query. Callers take entry
		// 0 and check for an empty list first.
		String[] sound_single_array = new String[1];
		sound_single_array[0] = sound;
		YubiDbContentManager manager = null;
		try {
			manager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
			return manager.getWordArrayListByArraySound(sound_single_array);
		}finally{
			manager.close();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Applies the reading-screen action bar and drawer state again each time the screen
		// returns to the front.
		String[] actionbar_menu = {"dummy"};
		((MainActivity)getActivity()).setActionbarMenuItems(actionbar_menu);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.hide();
		((MainActivity)getActivity()).setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // After onStop the bitmap manager is null; it is rebuilt here with the same page list.
        if(bitmapManager == null) {
        	bitmapManager = new YubiBitmapManager(getActivity());
			bitmapManager.setContentKey(contentBookInfo.content_key);
			bitmapManager.setLang(contentBookInfo.lang);
			YubiDbContentManager manager = null;
			try {
				manager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
				List<String> src_list = manager.getPageList(notExistPageNoList);
				bitmapManager.setImageList(src_list);
			}finally{
				manager.close();
			}
        }
		// Restores the book page saved in onPause or chosen in a list. Both 0 and negative values
		// open the first page.
		int contentSelectPage = ((MainActivity) getActivity()).getContentSelectPage();
		if ( contentSelectPage > 0 ) {
			// getListPageNo turns the book page number into a list position. It returns -1 for an
			// unmapped page, and pageMove rejects -1, so the view keeps whatever it showed before.
			pageMove( getListPageNo( contentSelectPage ) );
		}else{
			pageMove( 0 );
		}
		// A "sound" preference set elsewhere asks for one region to be played on entry. It is
		// played through findIndexRunSound and then cleared, so it plays only once.
		String bySoundData = AppPreferences.getString(getActivity(), "sound");
        if (!bySoundData.equals("")){
        	findIndexRunSound(AppPreferences.getString(getActivity(), "sound"),contentSelectPage);
        	AppPreferences.putString(getActivity(), "sound", "");
        }
	}
	
	@Override
	public void onPause(){
		// Saves the current book page, as the lists hand it over, so onResume can return to it.
		super.onPause();
		((MainActivity) getActivity()).setContentSelectPage(getRealNowPageNo(bitmapManager.getNowPageNo()));
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// The manager is closed and dropped here; code that runs later checks it for null or
		// onResume rebuilds it.
		if (bitmapManager != null) bitmapManager.close();
		bitmapManager = null;
	}

	private void showPageListFragment() {
		// Each of the four list screens replaces content_frame and is added to the back stack, so
		// pressing back returns to this reader. The book id goes along as "content_book_id".
		Fragment fragment = new YubiPageListFragment();
    	Bundle args = new Bundle();
    	args.putInt("content_book_id", contentBookId);
    	fragment.setArguments(args);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
	}

	private void showYubiFavoritesListFragment() {
		Fragment fragment = new YubiFavoritesListFragment();
    	Bundle args = new Bundle();
    	args.putInt("content_book_id", contentBookId);
		fragment.setArguments(args);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
	}

	private void showYubiContentUsageHistoryListFragment() {
		Fragment fragment = new YubiContentUsageHistoryListFragment();
    	Bundle args = new Bundle();
    	args.putInt("content_book_id", contentBookId);
		fragment.setArguments(args);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
	}

	private void showIndexSearchFragment() {
		Fragment fragment = new IndexSearchFragment();
    	Bundle args = new Bundle();
    	args.putInt("content_book_id", contentBookId);
		fragment.setArguments(args);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
	}

	private void setSelectAllRange() {
		// The flag flips before the redraw, so the page is drawn with the new outline state. A
		// missing page image shows the no-file dialog.
		shouldColorSelectAllRange = !shouldColorSelectAllRange;
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		if (bitmapManager.getBitmapNowPage() == null) {
			showNoFileErrorDialog();
			return;
		}
		iv.setBitmap(bitmapManager.getBitmapNowPage(), getSelectAllRangeList(bitmapManager.getNowPageNo()));
	}
	
	public boolean pageMove(int pageNo) {
		// Accepts list positions from 0 to length - 1; with 10 pages, 10 is rejected and nothing
		// changes.
		if ((pageNo < 0) || (bitmapManager.getPageLeneth() <= pageNo)) return false;
		YibiDummyView dv = (YibiDummyView) getActivity().findViewById(R.id.main_YibiDummyView);
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		// Clears the dummy view so no image is left over from an earlier turn animation.
		dv.setImageBitmap(null);
		bitmapManager.setPageMove(pageNo);
		SeekBar seek_bar = (SeekBar) getActivity().findViewById(R.id.seekbar_page);
		if( seek_bar != null ){
			seek_bar.setProgress(pageNo);
		}
		// The bitmap manager has already moved to the new page when a missing image shows the
		// error dialog and false is returned.
		if (bitmapManager.getBitmapNowPage() == null) {
			showNoFileErrorDialog();
			return false;
		}
		iv.setBitmap(bitmapManager.getBitmapNowPage(), getSelectAllRangeList(bitmapManager.getNowPageNo()));


		return true;
	}
	
	public boolean pageMoveDeals() {
		YibiDummyView dv = (YibiDummyView) getActivity().findViewById(R.id.main_YibiDummyView);
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		dv.setImageBitmap(null);
		// The bitmap manager decides which page to show; false from it means nothing on screen
		// changes.
		if (bitmapManager.setPageDeals() == false) return false;
		if (bitmapManager.getBitmapNowPage() == null) {
			showNoFileErrorDialog();
			return false;
		}
		iv.setBitmap(bitmapManager.getBitmapNowPage(), getSelectAllRangeList(bitmapManager.getNowPageNo()));


		return true;
	}
	
	public boolean pageMoveNext() {
		// At the last page the method returns false. Both current and next images must load, or
		// the error dialog appears.
		if (bitmapManager.getPageNextExists() == false) return false;
		YibiDummyView dv = (YibiDummyView) getActivity().findViewById(R.id.main_YibiDummyView);
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		if (bitmapManager.getBitmapNowPage() == null) {
			showNoFileErrorDialog();
			return false;
		}
		if (bitmapManager.getBitmapNextPage() == null) {
			showNoFileErrorDialog();
			return false;
		}
		// The dummy view holds the outgoing page and the image view the incoming one while both
		// slide. The outline list is taken for the next position because the index only advances
		// at setPageNext below.
		dv.setImageBitmap(bitmapManager.getBitmapNowPage());
		iv.setBitmap(bitmapManager.getBitmapNextPage(), getSelectAllRangeList(bitmapManager.getNowPageNo()+1));
		iv.setTapLocked(true);
        Animation anim1, anim2;
		anim1 = AnimationUtils.loadAnimation(getActivity(), R.anim.page_next_left);
		anim2 = AnimationUtils.loadAnimation(getActivity(), R.anim.page_next_right);
		dv.startAnimation(anim1);
		iv.startAnimation(anim2);
		bitmapManager.setPageNext();
        // Taps stay locked for 600 ms, roughly the slide. The callback returns early once the view
        // is gone.
        new Handler().postDelayed(new Runnable() {
            public void run() {
        		if (getView() == null) return;
        		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
        		iv.setTapLocked(false);
            }
        }, 600);
		return true;
	}
	
	public boolean pageMoveBack() {
		// Mirror of pageMoveNext: the image view receives the previous page and the dummy view
		// slides the current page out. The index moves back only after the animations start.
		if (bitmapManager.getPageBackExists() == false) return false;
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		YibiDummyView dv = (YibiDummyView) getActivity().findViewById(R.id.main_YibiDummyView);
		if (bitmapManager.getBitmapNowPage() == null) 
		{
			showNoFileErrorDialog();
			return false;
		}
		if (bitmapManager.getBitmapBackPage() == null) 
		{
			showNoFileErrorDialog();
			return false;
		}
		iv.setBitmap(bitmapManager.getBitmapBackPage(), getSelectAllRangeList(bitmapManager.getNowPageNo()-1));
		dv.setImageBitmap(bitmapManager.getBitmapNowPage());
			iv.setTapLocked(true);
			Animation anim1, anim2;
			anim1 = AnimationUtils.loadAnimation(getActivity(), R.anim.page_back_left);
			anim2 = AnimationUtils.loadAnimation(getActivity(), R.anim.page_back_right);
			iv.startAnimation(anim1);
			dv.startAnimation(anim2);
			bitmapManager.setPageBack();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (getView() == null) return;
					YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
					iv.setTapLocked(false);
				}
			}, 600);
		return true;
	}
	
	private void initZoomControls() {
		// After each zoom step the buttons are re-enabled from the view's own can-zoom state; the
		// last line sets the starting state.
		final YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		ZoomControls zc = (ZoomControls) getActivity().findViewById(R.id.main_ZoomControls);
		zc.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				iv.setZoomInCenter();
				setZoomControlsEnabled();
			}
		});
		zc.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				iv.setZoomOutCenter();
				setZoomControlsEnabled();
			}
		});
		setZoomControlsEnabled();
	}
	
	public void setZoomControlsEnabled() {
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		ZoomControls zc = (ZoomControls) getActivity().findViewById(R.id.main_ZoomControls);
		zc.setIsZoomInEnabled(iv.getCanZoomIn());
		zc.setIsZoomOutEnabled(iv.getCanZoomOut());
	}
	
	public void actionTap(float touch_x, float touch_y){
		// Taps are ignored during help mode and while a long-press menu is open.
		if(isHelpMode) return;
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		if (iv.getLongPressLocked()) return;
		// Both tap locks are set before the lookup. On a link or sound hit the lookup owns their
		// release (a delayed callback, showReturnContentImage or the non-expanded branch of
		// findRunSound); on a miss they are released just below.
		iv.setTapLocked(true);
		iv.setSingleTapLocked(true);
		// The region tables are keyed by book page number, not by list position.
		int real_page = getRealNowPageNo(bitmapManager.getNowPageNo());
		// View coordinates become page fractions; a touch at (300, 450) on a 600 x 900 image gives
		// (0.5, 0.5).
		float syrefen_x = touch_x / iv.getImageWidth();
		float syrefen_y = touch_y / iv.getImageHeight();

		// A link is tried before a sound. A web link returns false after its dialog, so the sound
		// lookup still runs for it.
		if (findRunLink(real_page, syrefen_x, syrefen_y)) return;
		if (findRunSound(real_page, syrefen_x, syrefen_y)) return;
		iv.setTapLocked(false);
		iv.setSingleTapLocked(false);
	}
	
	/**
	 * Opens the arc menu for the sound region under a long press. findRunMenu highlights the
	 * region and returns false on a miss; then no menu opens and the long-press lock is off again.
	 * The same region is then read again to fill the menu buttons.
	 */
	public void actionLongPress(float menu_x, float menu_y, float touch_x, float touch_y) {
		// The touch point is given in image coordinates and divided like in actionTap; menu_x and
		// menu_y only position the arc menu.
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		int real_page = getRealNowPageNo(bitmapManager.getNowPageNo());
		float syrefen_x = touch_x / iv.getImageWidth();
		float syrefen_y = touch_y / iv.getImageHeight();
		
		if (findRunMenu(real_page, syrefen_x, syrefen_y) == false) {
			iv.setLongPressLocked(false);
			return;
		}
		iv.setLongPressLocked(true);
		YubiDbContentManager manager = null;
		db_edge edge;
		try {
			manager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
			// This lookup uses the same page and point as findRunMenu, which has just found a
			// region, so it finds that region again. Buttons 1 and 2 get its sound key and button
			// 4 gets the whole edge.
			edge = manager.getEdgeSound(real_page, syrefen_x, syrefen_y);
		}finally{
			manager.close();
		}
		((ImageView)getActivity().findViewById(R.id.menuButton1)).setTag(edge.sound);
		((ImageView)getActivity().findViewById(R.id.menuButton2)).setTag(edge.sound);
		((ImageView)getActivity().findViewById(R.id.menuButton4)).setTag(edge);
		arcMenu.popMenus(menu_x,menu_y);	
		

	}

	public void actionLongPressReturn(float menu_x, float menu_y) {
		// Undoes everything a long press or a zoom sets up: the menu, the cut-out view and bitmap,
		// the highlight and the long-press lock.
		arcMenu.CloseMenu(menu_x, menu_y);
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		ImageView contentView = (ImageView) getActivity().findViewById(R.id.content_image);
		contentView.setVisibility(View.INVISIBLE);
		contentCutoutBitmap = null;
		iv.setSelectRange(new RectF(0,0,0,0));
		iv.setLongPressLocked(false);
	}
	
	/**
	 * Returns true only for an in-book page jump, which then owns the tap locks; web links and
	 * misses return false.
	 */
	private boolean findRunLink(int real_page, float syrefen_x, float syrefen_y) {
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		YubiDbContentManager manager = null;
		db_link link;
		try {
			manager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
			link = manager.getLinkGoto(real_page, syrefen_x, syrefen_y);
		}finally{
			manager.close();
		}
		if (link == null) return false;

		// Each pattern is the server URL with a leading ^ anchor and no quoting, so it matches a
		// URL that starts with that address, with regex characters such as '.' matching any
		// character.
		String mapUrl = "^" + ServerUrl.getUrl("/map/");
		String upperUrl = "^" + ServerUrl.getUrl("/store/");
		String UpperDetailUrl = "^" + ServerUrl.getUrl("/book/detail.html");
		final String url = link.gotoPage;
        Matcher matchProtocolName = Pattern.compile("^" + protocolName).matcher(url);
		// Map URLs get flag 1, store and book-detail URLs flag 2 and any other web URL flag 9;
		// showRunLinkAlertDialog uses the flag to pick a browser or the store screen.
		if(matchProtocolName.find()){
			Matcher match_mapUrl = Pattern.compile(mapUrl).matcher(url);
            Matcher match_upperUrl = Pattern.compile(upperUrl).matcher(url);
	        Matcher match_upperDetailUrl = Pattern.compile(UpperDetailUrl).matcher(url);
	        if(match_mapUrl.find()){
				showRunLinkAlertDialog(1,url);
		    }else if (match_upperUrl.find() || match_upperDetailUrl.find()){
				showRunLinkAlertDialog(2,url);
		    }else{
				showRunLinkAlertDialog(9,url);
			}
	        return false;
		}
		// A link to a page missing from this install counts as a miss. A target that is no page
		// number is left to the parse below.
		if (notExistPageNoList.size() > 0){
			try {
				for(int i = 0; i < notExistPageNoList.size(); i++){
					if(Integer.parseInt(link.gotoPage) == notExistPageNoList.get(i)){
						return false;
					}
				}
			} catch (NumberFormatException e) {
			}
		}

		
		// Link fractions times image size give the highlight rectangle in image coordinates.
		RectF select_range = new RectF(link.x * iv.getImageWidth(), link.y * iv.getImageHeight(), (link.x + link.width) * iv.getImageWidth(),
				(link.y + link.height) * iv.getImageHeight());
		// The cut-out is taken at the current zoom and shown zoomed by showContentImage before the
		// page changes.
		contentCutoutBitmap = iv.getBitmapRect(select_range, iv.getZoomScale());
		showContentImage(contentCutoutBitmap, select_range);
		
		iv.setSelectRange(select_range);
		// A target that is not a number leaves next_page at 0. getListPageNo then finds a position
		// only if the map has key "0"; otherwise it returns -1 and pageMove ignores it.
		int next_page = 0;
		try {
			next_page = Integer.parseInt(link.gotoPage);
		}catch(Exception e){
		}
		final int goto_page = next_page;
		// Taps stay locked until this runs. After the highlight time the cut-out returns, the
		// locks are released and the page changes. Once the view is gone nothing is left to do;
		// while the screen is stopped the page is kept for onResume to open.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (getView() == null) return;
				YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
				iv.setSelectRange(new RectF(0,0,0,0));
				showReturnContentImage();
				isContentImageZoomIn = false;
				contentCutoutBitmap = null;
				iv.setTapLocked(false);
				iv.setSingleTapLocked(false);
				if (bitmapManager != null) pageMove(getListPageNo(goto_page));
				else ((MainActivity) getActivity()).setContentSelectPage(goto_page);
			}
		}, iv.getSelectRangeTime());
		
		return true;
	}
	
	/**
	 * Unlike findRunLink, this takes view coordinates and divides them itself; it only reports
	 * whether a link is under the point.
	 */
	public boolean checkFindRunLink(int real_page, float syrefen_x, float syrefen_y) {
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		db_link link;
		// Image width divides x and image height divides y, so 120 on a 480-wide image becomes
		// 0.25.
		syrefen_x = syrefen_x / iv.getImageWidth();
		syrefen_y = syrefen_y / iv.getImageHeight();
		YubiDbContentManager manager = null;
		try {
			manager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
			link = manager.getLinkGoto(real_page, syrefen_x, syrefen_y);
		}finally{
			manager.close();
		}
		if (link == null) return false;
		return true;
	}
	
	/**
	 * Plays the region under a tap, records it in the usage history and logs it. It returns false
	 * only when no region is found.
	 */
	private boolean findRunSound(int real_page, float syrefen_x, float syrefen_y) {
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		db_edge edge;
		YubiDbContentManager manager = null;
		try {
			manager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
			edge = manager.getEdgeSound(real_page, syrefen_x, syrefen_y);
		}finally{
			manager.close();
		}
		if (edge == null) return false;
		
		// The highlight rectangle in image coordinates; it is used only when the readout_expand
		// preference is on.
		RectF selectRange = new RectF(edge.x * iv.getImageWidth(), edge.y * iv.getImageHeight(), (edge.x + edge.width) * iv.getImageWidth(),
				(edge.y + edge.height) * iv.getImageHeight());

		if(AppPreferences.getBoolean(getActivity(), "readout_expand")){
			iv.setSelectRange(selectRange);
		    contentCutoutBitmap = iv.getBitmapRect(selectRange, iv.getZoomScale());
		    showContentImage(contentCutoutBitmap, selectRange);
		}
		// Playback reads the file named by the sound key plus ".dat"; errors are ignored by the
		// empty callback.
		YubiMediaPlayer.play(getActivity(), contentBookInfo.lang, contentBookInfo.content_key, edge.sound + ".dat", new YubiMediaPlayer.YubiMediaPlayerCallbascks() {
			@Override
			public void onError() {
			}
		});
		YubiDbManager dbManager = null;
		try {
			dbManager = new YubiDbManager(getActivity());
			dbManager.setInsertContentUsageHistoryList(contentBookId, edge.sound);
		}finally{
			dbManager.close();
		}
		// With expand on and readout_tap off, the cut-out returns after 1500 ms and
		// showReturnContentImage releases the tap locks. With readout_tap on the zoom stays until
		// something else returns it, and only the toast is scheduled. With expand off the locks
		// are released at once.
		if(AppPreferences.getBoolean(getActivity(), "readout_expand")){
			// The highlight is cleared after the view's select-range time. The callbacks check
			// getView() because the screen may have been left by then.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if ( getView() != null){
					YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
					iv.setSelectRange(new RectF(0,0,0,0));
					}
				}
			}, iv.getSelectRangeTime());
			if(!AppPreferences.getBoolean(getActivity(), "readout_tap")){
				 new Handler().postDelayed(new Runnable() {
					 public void run() {
						 if (getView() == null) return;
						 YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
						 iv.setSelectRange(new RectF(0,0,0,0));
						 showReturnContentImage();
						 isContentImageZoomIn = false;
					 }
				 }, ANIMATION_END_TIME);
		    }else{
		    	// 拡大表示が続いていれば一定時間後にカスタムトーストを表示
		    	customToastHandler = new Handler();
		    	// The callback is kept in the static fields so setCancelCustomToastHandler can
		    	// remove it before it fires.
		    	customToastHandler.postDelayed(customToastCallbackTimer = new Runnable() {
					@Override
					public void run() {
						if(isContentImageZoomIn){
							showCustomToastSyrefen();
						}
					}
		    	}, CUSTOM_TOAST_INVOCATION_TIME);
		    }
		 }else{
			 isContentImageZoomIn = false;
			 iv.setTapLocked(false);
			 iv.setSingleTapLocked(false);
		 }
		 // The analytics message is the first word as "japanese alien"; nothing is sent when the
		 // sound has no words.
		 List<db_word> word_list = getWordsFromSounds(edge.sound);
		 if(word_list.size() > 0) {
			String message = word_list.get(0).japanese + " " + word_list.get(0).alien;
			sendGoogleAnalytics(getString(R.string.ga_event_sound_out), message);
		 }
		return true;
	}

	/**
	 * The book's content key is used as the screen name. A null action sends only a screen hit;
	 * otherwise it sends an event in the tap category.
	 */
	private void sendGoogleAnalytics(String action, String message) {
		String screen_name = contentBookInfo.content_key;
		YubiApplication application = (YubiApplication)getActivity().getApplication();
		if(action == null) {
			application.sendGoogleAnalytics(screen_name);
		}else{
			application.sendGoogleAnalytics(screen_name, getString(R.string.ga_event_category_tap), action, message);
		}
	}
	
	/**
	 * Same check as checkFindRunLink but against sound regions; it takes view coordinates and
	 * divides them by the image size itself.
	 */
	public boolean checkFindRunSound(int real_page, float syrefen_x, float syrefen_y) {
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		db_edge edge;
		syrefen_x = syrefen_x / iv.getImageWidth();
		syrefen_y = syrefen_y / iv.getImageHeight();
		YubiDbContentManager manager = null;
		try {
			manager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
			edge = manager.getEdgeSound(real_page, syrefen_x, syrefen_y);
		}finally{
			manager.close();
		}
		if (edge == null) return false;
		return true;
	}
	
	/**
	 * Highlights the sound region under a long press and reports whether one exists;
	 * actionLongPress sets the lock and opens the menu.
	 */
	private boolean findRunMenu(int real_page, float syrefen_x, float syrefen_y) {
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		db_edge edge;
		YubiDbContentManager manager = null;
		try {
			manager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
			edge = manager.getEdgeSound(real_page, syrefen_x, syrefen_y);
		}finally{
			manager.close();
		}
		if (edge == null) return false;
		// Fractions times image size give the highlight in image coordinates, as in findRunSound.
		RectF selectRange = new RectF(edge.x * iv.getImageWidth(), edge.y * iv.getImageHeight(), (edge.x + edge.width) * iv.getImageWidth(), (edge.y + edge.height) * iv.getImageHeight());
		Log.d("RectF", "RectF1:" + edge.x * iv.getImageWidth());
		Log.d("RectF", "RectF2:" + edge.y * iv.getImageHeight());
		Log.d("RectF", "RectF3:" + (edge.x + edge.width) * iv.getImageWidth());
		Log.d("RectF", "RectF4:" + (edge.y + edge.height) * iv.getImageHeight());
		iv.setSelectRange(selectRange);
		return true;
	}

	private void findIndexRunSound(String sound, int real_page) {
		db_edge edge;
		YubiDbContentManager manager = null;
		try {
			manager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
			// The region is found by its sound key alone, whatever page is shown.
			edge = manager.getEdgeSound(sound);
		}finally{
			manager.close();
		}		
		findIndexRunSound(edge.x, edge.y, edge.width, edge.height, edge.sound);
	}
	
	/**
	 * Plays the sound, records usage under the book id from contentBookInfo and sends the
	 * analytics event directly; it returns true in every case.
	 */
	private boolean findIndexRunSound(float x, float y, float width, float height, String sound) {
		YubiMediaPlayer.play(getActivity(), contentBookInfo.lang, contentBookInfo.content_key,
				sound + ".dat", new YubiMediaPlayer.YubiMediaPlayerCallbascks() {
					@Override
					public void onError() {
					}
				});
		
		// 履歴書き込み
		YubiDbManager manager = null;
		try {
			manager = new YubiDbManager(getActivity());
			manager.setInsertContentUsageHistoryList(contentBookInfo.id, sound);
		} finally {
			manager.close();
		}
		List<YubiDbContentManager.db_word> word_list = getWordsFromSounds(sound);
		if (word_list.size() > 0) {
			String message = word_list.get(0).japanese + " " + word_list.get(0).alien;
			YubiApplication application = (YubiApplication) getActivity().getApplication();
			application.sendGoogleAnalytics(contentBookInfo.content_key,
					getString(R.string.ga_event_category_tap), getString(R.string.ga_event_sound_out), message);
		}
		return true;
	}

	private List<RectF> getSelectAllRangeList(int pageNo) {
		// Null tells setBitmap to draw no outlines.
		if (shouldColorSelectAllRange == false) return null;
		List<RectF> rect_list = new ArrayList<RectF>();
		YubiDbContentManager manager = null;
		
		List<db_edge> edge_list;
		db_edge edge;
		try {
			manager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
			// Sound regions are listed before link regions. Unlike the highlight rectangles, these
			// stay in page fractions and are not multiplied by the image size.
			edge_list = manager.getEdgeSoundAll(pageNo);
			for(int i = 0; i < edge_list.size(); i++) {
				edge = edge_list.get(i);
				rect_list.add(new RectF(edge.x, edge.y, edge.x + edge.width, edge.y + edge.height));
			}
		}finally{
			manager.close();
		}
		
		manager = null;
		List<db_link> link_list;
		db_link link;
		try {
			manager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
			// A second connection reads the link regions of the same page.
			link_list = manager.getLinkGotoAll(pageNo);
			for(int i = 0; i < link_list.size(); i++) {
				link = link_list.get(i);
				rect_list.add(new RectF(link.x, link.y, link.x + link.width, link.y + link.height));
			}
		}finally{
			manager.close();
		}
		return rect_list;
	}
	
	
	/**
	 * Returns the 0-based list position, not the book page number; getRealNowPageNo converts
	 * between them.
	 */
	public int getCurrentPageNo() {
		return bitmapManager.getNowPageNo();
	}
	
	public int getTotalPageCount() {
		return bitmapManager.getPageLeneth();
	}
	
	/**
	 * The dialog cannot be cancelled, and OK finishes the activity, so a missing page image ends
	 * the reader.
	 */
	public void showNoFileErrorDialog() {
		new AlertDialog.Builder(getActivity())
		.setTitle(getResources().getText(R.string.main_dlg_title))
		.setMessage(getResources().getText(R.string.main_dlg_message))
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		}).setCancelable(false).show();
	}

    // アニメーション終了時の処理
    public void onAnimationEnd( Animator animation ) {
        // The listener is registered by showReturnContentImage on the content view's animator.
        // Only when animationDiv is 4 is the view hidden and the cut-out cleared.
        YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
        ImageView contentView = (ImageView)getActivity().findViewById(R.id.content_image);
    	switch( animationDiv ){
    		case 4:
					contentView.setVisibility(View.INVISIBLE);
					contentCutoutBitmap = null;
					Log.d("eventView", "アニメーションの最後ですね。" + iv.getLongPressLocked());
    				break;
    		default:
    			break;
    	}
    	// Reset after every end, so later animations on the same view do not hide it.
    	animationDiv = 0;
    }

    public void onAnimationCancel( Animator animation ) {
    }

    public void onAnimationRepeat( Animator animation ) {
    }

    public void onAnimationStart(Animator animation) {
    }

    
    /**
     * Places the cut-out view over the region at its on-screen position, then animates it to 2x
     * scale around its centre. Where that would leave the screen, it is fitted to the screen or
     * shifted back inside.
     */
    public void showContentImage(Bitmap contentBitmap, RectF shouldSelectRangeRectF ){
        boolean moveXFlg = false;
        boolean moveYFlg = false;
        Float moveX = 0.0f;
        Float moveY = 0.0f;
        // Scale 2 is the default; moveX and moveY are applied only when their flags are set below.
        Float shouldScaleX = 2.0f;
        Float shouldScaleY = 2.0f;
        YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
        float zoomScale = iv.getZoomScale();
        float shiftX = iv.getShiftX();
        float shiftY = iv.getShiftY();
        float draggeX = iv.getDraggeX();
        float draggeY = iv.getDraggeY();
        int contentImageWidth = contentBitmap.getWidth();
        int contentImageHeight = contentBitmap.getHeight();
        int screenWidth = iv.getScreenWidth();
        int screenHeight = iv.getScreenHeight();
        Boolean longPressLocked = iv.getLongPressLocked();
        Float contentX;
        Float contentY;
        ImageView contentView = (ImageView)getActivity().findViewById(R.id.content_image);
        contentView.setImageBitmap(contentBitmap);
        Log.d("eventView", "content_bitmap-width:" + contentBitmap.getWidth());
        Log.d("eventView", "content_bitmap-height:" + contentBitmap.getHeight());
        // Image-space left times zoom, plus the centring shift and the drag offset, gives the
        // screen position: left 100, zoom 1.5, shift 20 and drag -10 give 160. The position is
        // stored in the image view so showReturnContentImage can animate back to it.
        contentX = shouldSelectRangeRectF.left * zoomScale + shiftX + draggeX;
        contentY = shouldSelectRangeRectF.top * zoomScale + shiftY + draggeY;
        iv.setContentImageX(contentX);
        iv.setContentImageY(contentY);
        contentView.setX(contentX);
        contentView.setY(contentY);
        // When twice the width is wider than the screen, the view is scaled to the screen width
        // and centred. A 600 px cut-out on a 1080 px screen gives scale 1.8 and x = 240, so the
        // scaled view spans 0 to 1080.
        if( contentImageWidth * shouldScaleX > screenWidth ){
        	shouldScaleX = (float)screenWidth/(float)contentImageWidth;
		    moveX = ( screenWidth - contentImageWidth )/2.0f;
		    moveXFlg = true;
        }
        if( contentImageHeight * shouldScaleY > screenHeight ){
        	shouldScaleY = (float)screenHeight/(float)contentImageHeight;
		    moveY = screenHeight/2.0f - contentImageHeight/2.0f;
		    moveYFlg = true;
        }
        // 画面に合わせて縮小した場合ははみ出し判定を行わない
        boolean scaleXFlg = moveXFlg;
        // In the fit case the edge checks below are skipped. For scale 2, width/scale is half the
        // width, which is how far each side grows when the view scales around its centre.
        boolean scaleYFlg = moveYFlg;
        // If the left edge would pass 0 after scaling, x is set to half the width: width 200 at x
        // 50 moves to x 100, and the scaled 400 px view then starts at 0.
        if( scaleXFlg != true ){
        	if(contentX < contentImageWidth/shouldScaleX){
    			moveX = contentImageWidth/shouldScaleX - contentX + contentX;
    			moveXFlg = true;
           		Log.d("eventView", "contentX:" + moveX);
           		Log.d("eventView", "コンテンツ拡大時にX(画面から見て左)座標が画面外にはみ出してしまうか?");
        	}
        }
        // If the right edge would pass the screen, x is set to screen - width - width/2: width 200
        // at x 900 on 1080 moves to x 780 and ends at 1080. This check runs after the left one, so
        // it wins when both apply.
        if( scaleXFlg != true ){
        	if(screenWidth < contentX + contentImageWidth + contentImageWidth/shouldScaleX){
    			moveX = contentX - (contentX + contentImageWidth + contentImageWidth/shouldScaleX - screenWidth);
    			moveXFlg = true;
           		Log.d("eventView", "コンテンツ拡大時にX(画面から見て右)座標が画面外にはみ出してしまうか?");
        	}
        }
        // Same left-edge rule applied to the vertical position against the top.
        if( scaleYFlg != true ){
    		if( contentY < contentImageHeight/shouldScaleY ){
    			moveY = contentImageHeight/shouldScaleY - contentY + contentY;
    			moveYFlg = true;
           		Log.d("eventView", "contentY:" + moveY);
           		Log.d("eventView", "コンテンツ拡大時にY(画面から見て上)座標が画面外にはみ出してしまうか?");
    		}
        }
		// Same right-edge rule applied to the vertical position against the bottom; it also wins
		// over the top check when both apply.
		if( scaleYFlg != true ){
    		if( screenHeight < contentY + contentImageHeight + contentImageHeight/shouldScaleY ){
    			moveY = contentY - (contentY + contentImageHeight + contentImageHeight/shouldScaleY - screenHeight);
    			moveYFlg = true;
           		Log.d("eventView", "コンテンツ拡大時にY(画面から見て下)座標が画面外にはみ出してしまうか?");
    		}
        }
        Log.d("eventView", "横幅最大:" + screenWidth);
        Log.d("eventView", "縦幅最大:" + screenHeight);
        Log.d("eventView", "コンテンツの横幅(半分):" + contentImageWidth/shouldScaleX);
        Log.d("eventView", "コンテンツの縦幅(半分):" + contentImageHeight/shouldScaleY);
        Log.d("eventView", "X座標:" + contentX);
        Log.d("eventView", "Y座標:" + contentY);
        
        // The zoom flag is set whenever no long press is active. The view is shown and animated
        // only when the image view reports that it cannot zoom out.
        if( longPressLocked != true ){
            isContentImageZoomIn = true;
        	if (iv.getCanZoomOut() != true ){
        		contentView.setVisibility(View.VISIBLE);
        		// The field is cleared while the view keeps showing the bitmap already set on it.
        		contentCutoutBitmap = null;
        		contentView.animate().scaleX(shouldScaleX).setDuration(200);
        		contentView.animate().scaleY(shouldScaleY).setDuration(200);
        		if( moveXFlg == true ){
        			contentView.animate().x(moveX).setDuration(200);
        		}
        		if( moveYFlg == true ){
        			contentView.animate().y(moveY).setDuration(200);
        		}
            }
        }
    }
    
    /**
     * Animates the cut-out back to the stored screen position at scale 1 over 200 ms. animationDiv
     * 4 makes onAnimationEnd hide it afterwards.
     */
    public void showReturnContentImage(){
        YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		Float contentImageX = iv.getContentImageX();
		Float contentImageY = iv.getContentImageY();
        animationDiv = 4;
        ImageView contentView = (ImageView)getActivity().findViewById(R.id.content_image);
		contentView.animate().scaleX(1f).setDuration(200);
		contentView.animate().scaleY(1f).setDuration(200);
		contentView.animate().x(contentImageX).setDuration(200);
		contentView.animate().y(contentImageY).setDuration(200);
        contentView.animate().setListener(SyrefenFragment.this);
        
        // The tap locks are released at once, not at the end of the animation.
        iv.setTapLocked(false);
        iv.setSingleTapLocked(false);
    }
	
	public void showCustomToastSyrefen() {
    	try {
			// Fades the title text view in and out; any exception, such as a missing view, is
			// printed and ignored.
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out);
			TextView text_syrefen_title = (TextView)getActivity().findViewById(R.id.custom_toast_text_syrefen_title);
	        text_syrefen_title.startAnimation(anim);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setCurrentPageNo() {
		int nowPageNo = getCurrentPageNo();
		// Shows a 1-based position against the total, each padded to width 2: list position 4 of
		// 12 gives " 5/12".
		String pageNo = String.format(Locale.getDefault(), "%2d/%2d", nowPageNo + 1, getTotalPageCount());
		TextView text = (TextView) getActivity().findViewById(R.id.page_no);
		if(text != null ) text.setText(pageNo);
		SeekBar seekBar = (SeekBar) getActivity().findViewById(R.id.seekbar_page);
		if(seekBar != null ) seekBar.setProgress(nowPageNo);
	}

	public void setTouchPositionPageCurlView(float tap_x,float tap_y) {
    	Log.d("info","tap_x:" + tap_x);
    	Log.d("info","tap_y:" + tap_y);
        PageCurlView curlView = (PageCurlView)getActivity().findViewById(R.id.dcgpagecurlPageCurlView1);
		curlView.setTouchPosition(tap_x,tap_y);
	}

	/**
	 * On the first call of a drag, the bitmaps are loaded by direction and the drag flag is set;
	 * later calls only move the curl. It returns false at either end of the book.
	 */
	public boolean showPageCurlView(float tap_x,float tap_y) {
        YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
        PageCurlView curlView = (PageCurlView)getActivity().findViewById(R.id.dcgpagecurlPageCurlView1);
		if( iv.getpageCurlViewDrag() == false ){
			// A flip to the right shows the current page on the front and the next page behind it.
			// A flip back shows the previous page on the front over the current page.
			if( curlView.getbFlipRight() ){
				if (bitmapManager.getPageNextExists() == false) return false;
				if (bitmapManager.getBitmapNowPage() == null || bitmapManager.getBitmapNextPage() == null ) 
				{
					showNoFileErrorDialog();
					return false;
				}
				curlView.setFrontImageBitmap(bitmapManager.getBitmapNowPage());
				curlView.setmBackgroundImageBitmap(bitmapManager.getBitmapNextPage());
			}else{
				if (bitmapManager.getPageBackExists() == false) return false;
				if (bitmapManager.getBitmapNowPage() == null || bitmapManager.getBitmapBackPage() == null ) 
				{
					showNoFileErrorDialog();
					return false;
				}
				curlView.setFrontImageBitmap(bitmapManager.getBitmapBackPage());
				curlView.setmBackgroundImageBitmap(bitmapManager.getBitmapNowPage());
			}
			iv.setpageCurlViewDrag( true );
		}
		curlView.setVisibility(View.VISIBLE);
		curlView.showAnime(tap_x,tap_y);
		return true;
	}

	public void closePageCurlView(float tap_x,float tap_y) {
        PageCurlView curlView = (PageCurlView)getActivity().findViewById(R.id.dcgpagecurlPageCurlView1);
		curlView.closeAnime(tap_x,tap_y);
	}
	
	/**
	 * Hides the curl view and releases the long-press lock.
	 */
	public void killPageCurlView() {
        getActivity().findViewById(R.id.dcgpagecurlPageCurlView1).setVisibility(View.INVISIBLE);
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		iv.setLongPressLocked(false);
	}

	public Rect getBounds() {
		YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		return iv.getBounds();
	}
	
	/**
	 * 0 goes back one page and 1 goes forward one; other values do nothing. The bitmap is taken
	 * before the index moves, so the outline list uses position - 1 or + 1.
	 */
	public void setPage(int pageDiv) {
	    YubiImageView iv = (YubiImageView) getActivity().findViewById(R.id.main_YubiImageView);
		switch( pageDiv ){
			case 0:
				iv.setBitmap(bitmapManager.getBitmapBackPage(), getSelectAllRangeList(bitmapManager.getNowPageNo()-1));
				bitmapManager.setPageBack();
				break;
			case 1:
				iv.setBitmap(bitmapManager.getBitmapNextPage(), getSelectAllRangeList(bitmapManager.getNowPageNo()+1));
				bitmapManager.setPageNext();
				break;
			default:
				break;
		}
	}
	
	/**
	 * The footer dialog cannot be cancelled, so only its buttons close it, and each button clears
	 * canShowDialog.
	 */
	public void createFooterMenuDialog() {
		AlertDialog.Builder footer_menu_dialog = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		footer_menu_dialog.setCustomTitle(null);
		footer_menu_dialog.setView(inflater.inflate(R.layout.dialog_content_menu,
				(ViewGroup) getActivity().findViewById(R.id.footer_main_menu_layout_root)));
		footerMenuDialog = footer_menu_dialog.create();
		footerMenuDialog.setCancelable(false);
		footerMenuDialog.show();
		
		// ダイアログの閉るボタン
		ImageView closeButton = (ImageView) footerMenuDialog
				.findViewById(R.id.footer_main_menu_close);
		// The close button only clears the flag and dismisses the dialog.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				canShowDialog = false;
				footerMenuDialog.dismiss();
			}
		});

		LinearLayout footer_menu01 = (LinearLayout) footerMenuDialog
				.findViewById(R.id.content_footer_menu01);
		footer_menu01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				canShowDialog = false;
				showPageListFragment();
				footerMenuDialog.dismiss();
			}
		});
		LinearLayout footer_menu02 = (LinearLayout) footerMenuDialog
				.findViewById(R.id.content_footer_menu02);
		footer_menu02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				canShowDialog = false;
				// The dialog is dismissed before the index check, so the no-index dialog appears
				// on its own.
				footerMenuDialog.dismiss();
				if (hasContentIndex) {
					showIndexSearchFragment();
				} else{
					showNoIndexDialog(getActivity());
				}
			}
		});
		LinearLayout footer_menu03 = (LinearLayout) footerMenuDialog
				.findViewById(R.id.content_footer_menu03);
		footer_menu03.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				canShowDialog = false;
				showYubiFavoritesListFragment();
				footerMenuDialog.dismiss();
			}
		});
		LinearLayout footer_menu04 = (LinearLayout) footerMenuDialog
				.findViewById(R.id.content_footer_menu04);
		footer_menu04.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				canShowDialog = false;
				showYubiContentUsageHistoryListFragment();
				footerMenuDialog.dismiss();
			}
		});
	}

	private void upgrade() {
        // The offer appears only while a higher grade exists; otherwise the flag is cleared and
        // nothing is shown.
        if ( currentGrade < contentBookInfo.max_grade ){
            canShowDialog = true;
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.alert_dialog_title_content_upgrade);
			alert.setMessage(R.string.alert_dialog_message_content_upgrade);
			// はいが選択された時
			alert.setPositiveButton (R.string.alert_dialog_button2_content_upgrade,new DialogInterface.OnClickListener() {
			    
				public void onClick(DialogInterface dialog, int which) {	
					//ActionBar
					getActivity().getActionBar().show();
					((MainActivity)getActivity()).setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_UNLOCKED);
					// storeへ遷移
					Bundle args = new Bundle();
					// The store screen opens on the book's detail page, keyed by its content key.
					args.putString("page", "content_detail");
					args.putString("content_key", contentBookInfo.content_key);
					((MainActivity)getActivity()).setStoreDetail(args);
					canShowDialog = false;
				}
			});
			
			//「キャンセル」
			alert.setNeutralButton(R.string.alert_dialog_button1_content_upgrade,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					canShowDialog = false;
					dialog.cancel();
				}
			});
			alert.setCancelable(false);
			
			alert.create().show();			
		}else{
			canShowDialog = false;
			return;
		}		
	}
	
	/**
	 * Shows every gray overlay with the tint, then brings the full-screen layers and hint texts to
	 * the front so they sit above the reader. The counter starts at step 0.
	 */
	public void startHelp(){
		isHelpMode = true;
		helpTapCount = 0;
		LinearLayout content_gray = (LinearLayout) getActivity().findViewById(R.id.content_gray);
		LinearLayout footer_menu_gray = (LinearLayout) getActivity().findViewById(R.id.footer_menu_gray);
		ImageView base_gray = (ImageView) getActivity().findViewById(R.id.base_gray);
		
		TextView help_start = (TextView) getActivity().findViewById(R.id.help_start);
		TextView hint = (TextView) getActivity().findViewById(R.id.hint);
		TextView hint_content = (TextView) getActivity().findViewById(R.id.hint_content);
		ImageView main_YubiImageView_left_gray = (ImageView) getActivity().findViewById(R.id.main_YubiImageView_left_gray);
		ImageView main_YubiImageView_gray = (ImageView) getActivity().findViewById(R.id.main_YubiImageView_gray);
		ImageView main_YubiImageView_right_gray = (ImageView) getActivity().findViewById(R.id.main_YubiImageView_right_gray);
		ImageView menu_close_gray = (ImageView) getActivity().findViewById(R.id.menu_close_gray);
		ImageView main_menu_gray = (ImageView) getActivity().findViewById(R.id.main_menu_gray);
		TextView page_no_gray = (TextView) getActivity().findViewById(R.id.page_no_gray);
		ImageView imageView3_gray = (ImageView) getActivity().findViewById(R.id.imageView3_gray);
		ImageView help_gray = (ImageView) getActivity().findViewById(R.id.help_gray);
		
		help_start.setVisibility(View.VISIBLE);
		main_YubiImageView_left_gray.setVisibility(View.VISIBLE);
		main_YubiImageView_gray.setVisibility(View.VISIBLE);
		main_YubiImageView_right_gray.setVisibility(View.VISIBLE);
		hint.setVisibility(View.VISIBLE);
		hint_content.setVisibility(View.VISIBLE);
	    menu_close_gray.setVisibility(View.VISIBLE);
	    main_menu_gray.setVisibility(View.VISIBLE);
	    page_no_gray.setVisibility(View.VISIBLE);
	    imageView3_gray.setVisibility(View.VISIBLE);
	    help_gray.setVisibility(View.VISIBLE);
	    content_gray.setVisibility(View.VISIBLE);
	    footer_menu_gray.setVisibility(View.VISIBLE);
	    base_gray.setVisibility(View.VISIBLE);

		
		main_YubiImageView_left_gray.setBackgroundColor(Color.parseColor(grayColorHexString));
		main_YubiImageView_gray.setBackgroundColor(Color.parseColor(grayColorHexString));
		main_YubiImageView_right_gray.setBackgroundColor(Color.parseColor(grayColorHexString));
		menu_close_gray.setBackgroundColor(Color.parseColor(grayColorHexString));
		main_menu_gray.setBackgroundColor(Color.parseColor(grayColorHexString));
		page_no_gray.setBackgroundColor(Color.parseColor(grayColorHexString));
		imageView3_gray.setBackgroundColor(Color.parseColor(grayColorHexString));
		help_gray.setBackgroundColor(Color.parseColor(grayColorHexString));
	    content_gray.bringToFront();
	    footer_menu_gray.bringToFront();
	    base_gray.bringToFront();
	    help_start.bringToFront();
	    hint.bringToFront();
	    hint_content.bringToFront();
	}
	
	private void tapHelpAction(){
		if(isHelpMode == true){
			TextView helpStart = (TextView) getView().findViewById(R.id.help_start);
			helpStart.setVisibility(View.INVISIBLE);
			TextView hint = (TextView) getActivity().findViewById(R.id.hint);
			TextView hint_content = (TextView) getActivity().findViewById(R.id.hint_content);
			// Each tap uncovers the next focus view, shows its hint and tints the previous focus
			// view again. Step 2 puts its text in hint_content instead of hint. After the seventh
			// step the next tap hides the overlays and ends help mode.
			if( helpFocusIds.length > helpTapCount ){
				getView().findViewById(helpFocusIds[helpTapCount]).setBackgroundColor(Color.TRANSPARENT);
				hint.setText(helpHintStrings[helpTapCount]);
				hint_content.setText("");
			    if(helpTapCount == 2){
			    	hint_content.setText(helpHintStrings[helpTapCount]);
			    	hint.setText("");
			    }
			    if( helpTapCount > 0 ){
			    	getView().findViewById(helpFocusIds[helpTapCount-1]).setBackgroundColor(Color.parseColor(grayColorHexString));
			    }
				helpTapCount++;
			}else{
				LinearLayout content_gray = (LinearLayout) getActivity().findViewById(R.id.content_gray);
				LinearLayout footer_menu_gray = (LinearLayout) getActivity().findViewById(R.id.footer_menu_gray);
				ImageView base_gray = (ImageView) getView().findViewById(R.id.base_gray);
				hint.setText("");
				hint_content.setText("");
				
				content_gray.setVisibility(View.INVISIBLE);
			    footer_menu_gray.setVisibility(View.INVISIBLE);
			    base_gray.setVisibility(View.INVISIBLE);
			    hint.setVisibility(View.INVISIBLE);
				hint_content.setVisibility(View.INVISIBLE);
				isHelpMode = false;
			}
		}
	}
	
	public void setShowContentImageFlg(boolean flg){
		isContentImageZoomIn = flg;
	}
	
	public boolean getShowContentImageFlg(){
		return isContentImageZoomIn;
	}
	
	/**
	 * Removes the toast callback that findRunSound scheduled, if one was ever scheduled.
	 */
	public void setCancelCustomToastHandler(){
		if(customToastHandler != null){
			customToastHandler.removeCallbacks(customToastCallbackTimer);
		}
	}
	
	/**
	 * Returns the width of the left gray strip view.
	 */
	public int getWidthPageSwitching(){
		return ((ImageView) getView().findViewById(R.id.main_YubiImageView_left_gray)).getWidth();
	}
	
	/**
	 * Turns a list position into a book page number by scanning every map entry for the image that
	 * sits at that position. 0 is returned when the position is out of range or no entry matches.
	 */
	public int getRealNowPageNo(int nowPageNo){
		List<String> fileList = bitmapManager.getFileList();
		int pageLength = fileList.size();
		int realPage = 0;
		if(nowPageNo < pageLength){
			String realPageKey = fileList.get(nowPageNo);
		    for (Map.Entry<String, String> entry: realPageMapList.entrySet()){
		 		// The placeholder is replaced before comparing: a value "a_%@" matches the file
		 		// name "a_large", and its key, say "12", becomes the result. If several entries
		 		// match, the last one found wins.
		 		if(entry.getValue().replace("%@", "large").equals(realPageKey)){
					realPage = Integer.parseInt(entry.getKey());
		 		}
		    }
		}
		return realPage;
	}

	/**
	 * The reverse of getRealNowPageNo: the position in the loaded file list of a book page number,
	 * or -1 when that page is not in the list.
	 */
	public int getListPageNo(int realPage){
		// Page 12 with value "a_%@" maps to the index of "a_large" in the file list; indexOf also
		// gives -1 when the file is absent.
		String image = realPageMapList.get(String.valueOf(realPage));
		return image == null ? -1 : bitmapManager.getFileList().indexOf(image.replace("%@", "large"));
	}
	
	public Bitmap getContentCutoutBitmap(){
		return contentCutoutBitmap;
	}
	
	/**
	 * Offline, only the offline dialog appears. Otherwise a confirm dialog restores the action bar
	 * and drawer on yes, then opens the browser or the store screen.
	 */
	public void showRunLinkAlertDialog(int urlFlg,final String url){
		if(!AppUtility.isNetWork(getActivity())){
			AppUtility.showDialogOffline(getActivity());
		}else{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		     
		    alert.setTitle(R.string.alert_dialog_title_content_transition);
		    alert.setMessage(R.string.alert_dialog_message_content_transition);
		    
		    // はいが選択された時
		    alert.setPositiveButton(R.string.alert_dialog_button2_content_transition,new DialogInterface.OnClickListener() {
		     
		        public void onClick(DialogInterface dialog, int which) {
		            // アラートのボタンが押されたときに呼び出されます
		        	 //ActionBar
		    		getActivity().getActionBar().show();
		    		((MainActivity)getActivity()).setDrawerLockModeForFragment(DrawerLayout.LOCK_MODE_UNLOCKED);
		        	 int dispMode = urlFlg;
		             // urlFlg 2 (store links) equals DISP_MODE_RELEASE and goes to the store
		             // screen; flags 1 and 9 open the browser, and a failure there shows an error
		             // dialog.
		             if(dispMode != DISP_MODE_RELEASE){
		            	 try{
		            		 showBrowser(url);
		            	 }catch (Exception e){
		            		 showBrowserErrorDialog();
		            	 }
		             }else{
		            	 // The store mode is recomputed from the URL: recommend by default,
		            	 // ranking or release when the URL starts with those pages.
		            	 dispMode = DISP_MODE_RECOMMEND;		            	 
						 String rankingUrl = "^" + ServerUrl.getUrl("/store/ranking.html");
					     Matcher match_ranking = Pattern.compile(rankingUrl).matcher(url);
						 if(match_ranking.find())dispMode = DISP_MODE_RANKING;

						 String releaseUrl = "^" + ServerUrl.getUrl("/store/release.html");
					     Matcher match_release = Pattern.compile(releaseUrl).matcher(url);
						 if(match_release.find())dispMode = DISP_MODE_RELEASE;

 		            	Bundle args = new Bundle();
 		            	args.putInt("disp_mode", dispMode);
 		            	args.putString("url", url);
 		            	((MainActivity)getActivity()).setStoreDetail(args);
		            }
		        }
		    });
		    
		    //「キャンセル」
		    alert.setNeutralButton(R.string.alert_dialog_button1_content_transition,new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.cancel();
		        }
		    });
		    alert.setCancelable(false);
		     
		    AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
	}
	/**
	 * Starts an ACTION_VIEW intent for the URL; its caller catches any failure.
	 */
	public void showBrowser(String url){
		Uri uri = Uri.parse(url);
	    startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	
	/**
	 * OK on this dialog finishes the activity.
	 */
	public void showBrowserErrorDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	     
	    alert.setTitle(R.string.app_name);
	    alert.setMessage(R.string.app_error_msg);
	    alert.setPositiveButton ("OK",new DialogInterface.OnClickListener() {
	 	       public void onClick(DialogInterface dialog, int which) {
		           	getActivity().finish();
		       }
	    });
        alert.show();
	}
	
	private void showNoIndexDialog(Context context) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(getResources().getString(R.string.index_search_noindex)).setCancelable(false);
		alert.setNegativeButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		alert.create().show();
	}	
	
	/**
	 * Asks the content database once whether this book has an index; the result is stored in
	 * hasContentIndex.
	 */
	private boolean checkContentHasIndex() {
		YubiDbContentManager manager = null;
		try {
			manager = new YubiDbContentManager(getActivity(), contentBookInfo.lang, contentBookInfo.content_key);
			return manager.checkIndexExist();
		}finally{
			manager.close();
		}
	}
}
