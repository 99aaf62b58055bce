/*
 * Decides whether an information notice should be shown at startup, and keeps the inputs to that
 * decision in the "Config" shared preferences. getInstanceWithActivity must run first, because it
 * stores the Activity that every preference read and write goes through. judgeShouldShowInfoFirst
 * takes the server XML as a map. It compares the map's "date" with the stored last-update date
 * through isConfigXmlUpdated. Then it either adopts and saves the XML's "show_information" mode or
 * reloads the saved values, and sets shouldShowInfoFirst. All state sits in static fields, so
 * every caller of the single instance shares it.
 */
package com.syrefen.a001;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ConfigManager {
	// 設定ファイル用
	private static final String CONF_SP_NAME = "Config";
	/**
	 * The stored last-update date is kept as a string in the 14-character CONF_XML_DATE_FORMAT
	 * pattern.
	 */
	private static final String CONF_UPDATE_SP_KEY = "comfXmlUpdate";
	private static final String CONF_SHOWINFO_SP_KEY = "showInfoFirstConfig";
	private static final String CONF_SHOWINFO_ONETIME_SP_KEY = "didShowInfoOnetime";
	/**
	 * Baseline last-update date, in CONF_XML_DATE_FORMAT. It is returned when nothing is stored,
	 * and it is written back on a reset.
	 */
	private static final String CONF_XML_RESET_DATE = "20141001000000";
	private static final String CONF_XML_DATE_FORMAT = "yyyyMMddHHmmss";
	
	public static final String CONF_XML_URL = "http://www.phrasebook.example/conf/config.xml";
	/**
	 * An XML "date" equal to this value forces a reset to the baseline date and counts as an
	 * update.
	 */
	private static final String CONF_DATE_RESET_KEY = "-1";
	
	/**
	 * Public and mutable. It is read only through isDebugConfXML.
	 */
	public static boolean _CONF_XML_DEBUG_ = false;
	
	// XML設定からの読み込み値が入る定数
	private static final int SHOW_INFO_NONE = 0;
	/**
	 * The mode is saved as one of these ints under CONF_SHOWINFO_SP_KEY, and a missing key reads
	 * back as SHOW_INFO_NONE.
	 */
	private static final int SHOW_INFO_ALWAYS = 1;
	private static final int SHOW_INFO_ONETIME = 2;
	
	private static ConfigManager instance;
	/**
	 * Set only on the first getInstanceWithActivity call. The save and load methods dereference
	 * it, so they cannot run before that call.
	 */
	private static Activity nowActivity;
	
	private static String lastUpdate;
	private static int showInfoFirstConf;
	private static boolean didShowInfoOnetime;
	private static boolean shouldShowInfoFirst;
	
	private ConfigManager() {
	}
	
	/**
	 * コンストラクタの代替 呼び出し時にはこれを使う Singletonパターンで唯一のインスタンスを確保して返す。 Activityの引数が必要
	 * @param holderActivity : このクラスを保持するアクティビティ
	 * @return ConfigManagerのインスタンス
	 */
	public static ConfigManager getInstanceWithActivity(Activity holderActivity) {
		
		// Only the first call creates the instance and keeps its Activity. Later calls return the
		// same instance and ignore their argument.
		if (instance == null) {
			instance = new ConfigManager();
			nowActivity = holderActivity;
			
			// 一時変数の初期化
			initConfig();			
		}
		
		return instance;
	}
	
	/**
	 * 一時変数（メモリ上）の初期化
	 */
	private static void initConfig() {
		lastUpdate = null;
		showInfoFirstConf = SHOW_INFO_NONE;
		didShowInfoOnetime = false;
		shouldShowInfoFirst = false;
	}
	
	public void loadConfig() {
		// Replaces the in-memory values with the saved ones. shouldShowInfoFirst is left unchanged
		// here.
		lastUpdate = loadConfigXmlUpdate();
		showInfoFirstConf = loadShowInfoFirstConfig();
		didShowInfoOnetime = loadShowInfoOnetimeFlg();
	}
	
	public static boolean isDebugConfXML() {
		return _CONF_XML_DEBUG_;
	}
	
	public boolean getShouldShowInfoFirstFlg() {
		return shouldShowInfoFirst;
	}
	
	public void setShowInfoFirstFlg(boolean did) {
		shouldShowInfoFirst = did;
	}
	
	/**
	 * サーバーから取得したXMLの内容をもとに、お知らせを表示すべきなのかを判定してフラグにセットする
	 * @param configXml サーバーから取得したXMLの内容
	 */
	public void judgeShouldShowInfoFirst(HashMap<String, String> configXml) {
		// XMLの内容がちゃんとある場合のみ判定
		boolean isUpdated = false;
		
		if (configXml != null) {
			String comfXmlUpdateDate = configXml.get("date");
			
			if (comfXmlUpdateDate != null) {
				isUpdated = this.isConfigXmlUpdated(comfXmlUpdateDate);
			}
		}
		
		// When the map is null or has no "date", isUpdated stays false and the saved settings are
		// reloaded instead.
		if (isUpdated) {
			// XMLが新しくなっていた場合、渡ってきたXMLで設定する。
			// そして1回だけ表示フラグは必ずfalseで初期化する
			
			showInfoFirstConf = showInfoFirstConfigFromString(configXml.get("show_information"));
			this.saveShowInfoFirstConfig();
			// Clearing and saving the once-only flag means a "onetime" notice shows again after
			// each newer XML.
			didShowInfoOnetime = false;
			this.saveShowInfoOnetimeFlg();
			
		} else {
			// XMLが新しくない場合、ローカルの設定を参照して設定することになる
			this.loadConfig();
		}
		
		// Example: a newer XML with show_information "onetime" gives mode 2 with the flag just
		// cleared, so the result is true. A stale XML with a saved mode of 2 and a saved flag of
		// true gives false.
		if (showInfoFirstConf == SHOW_INFO_ALWAYS) {
			// 常に表示
			shouldShowInfoFirst = true;
		} else if (showInfoFirstConf == SHOW_INFO_ONETIME &&
				didShowInfoOnetime == false) {
			// 1回だけ表示 かつ 未だ表示していない
			shouldShowInfoFirst = true;
		} else {
			shouldShowInfoFirst = false;
		}
	}
	
	// configの最終読み込み時間保持用
	public void saveConfigXmlUpdate() {
		SharedPreferences config_sp =
				nowActivity.getSharedPreferences(CONF_SP_NAME, Context.MODE_MULTI_PROCESS);
		Editor editor = config_sp.edit();
		editor.putString(CONF_UPDATE_SP_KEY, lastUpdate);
		editor.commit();
	}
	
	public String loadConfigXmlUpdate() {
		SharedPreferences config_sp =
				nowActivity.getSharedPreferences(CONF_SP_NAME, Context.MODE_MULTI_PROCESS);
		// An absent key yields the baseline date rather than null.
		return config_sp.getString(CONF_UPDATE_SP_KEY, getDefaultUpdateDate());
	}
	
	public void resetConfigXmlUpdate() {
		lastUpdate = this.getDefaultUpdateDate();
		this.saveConfigXmlUpdate();
	}
	
	/*
	 * XMLの日付形式を指定して、XMLに設定された日付文字列をもとにDate型を生成する
	 * @param dateStr XMLのdate値から取得した日付の文字列
	 */
	public Date getConfigDateFromString(String dateStr) {
		// Returns null for null, empty or unparseable input, and callers treat null as "no
		// update".
		if ((dateStr == null) || (dateStr.length() == 0)) {
			return null;
		}
		
		// 比較用、日付の値で表しておく
		Date dateObj = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CONF_XML_DATE_FORMAT);
		try {
			dateObj = simpleDateFormat.parse(dateStr);
		} catch (ParseException e) {
			return null;
		} 
		
		return dateObj;
	}
	
	// XMLが更新されているかチェックする
	public boolean isConfigXmlUpdated(String comfXmlUpdateDate) {
		
		// "-1"はリセットするために設定された値
		if (comfXmlUpdateDate.equals(CONF_DATE_RESET_KEY)) {
			// リセットする場合は最終設定時刻が初期値となり、以降の更新チェックのベースになる
			this.resetConfigXmlUpdate();
			return true;
		}
		
		// XMLの日付データが正常に取得できていない場合更新無しとする
		if (comfXmlUpdateDate == null || comfXmlUpdateDate.equals("") || comfXmlUpdateDate.length() != 14) {
			return false;
		}
		
		// 保存されているアップデート日を取得
		String spUpdated = this.loadConfigXmlUpdate();
		if (spUpdated == null || spUpdated.equals("") || spUpdated.length() != 14) {
			// 保存されたアップデート日が正常に取得できていなければデフォルトの値からスタートする
			lastUpdate = this.getDefaultUpdateDate();
			this.saveConfigXmlUpdate();
		}
		
		// XMLが更新されていたときに最終更新時刻を更新する
		// 比較用、日付の値で表しておく
		Date xd = new Date(); // 渡ってきた日付
		Date lastD = new Date(); // 保存されていた日付
		xd = this.getConfigDateFromString(comfXmlUpdateDate);
		lastD = this.getConfigDateFromString(spUpdated);
		if ((xd == null) || (lastD == null)) {
			return false;
		}
		
		// Only a strictly later XML date counts. An equal or earlier date returns false and leaves
		// the stored date as it was.
		if (xd.compareTo(lastD) == 1) {
			// XMLの日付の方が新しい = XMLが更新されている
			lastUpdate = comfXmlUpdateDate;
			this.saveConfigXmlUpdate();
			
			return true;
		}
		
		return false;
	}
	
	public void setShowInfoOnetimeFlg(boolean did) {
		didShowInfoOnetime = did;
	}
	
	// 「最初にお知らせを表示」したかどうかの保存
	public void saveShowInfoOnetimeFlg() {
		SharedPreferences config_sp =
				nowActivity.getSharedPreferences(CONF_SP_NAME, Context.MODE_MULTI_PROCESS);
		Editor editor = config_sp.edit();
		editor.putBoolean(CONF_SHOWINFO_ONETIME_SP_KEY, didShowInfoOnetime);
		editor.commit();
	}
	// 「1回だけお知らせを表示」を実行済みかどうかの取得（１回もお知らせを表示していない時はfalse）
	public boolean loadShowInfoOnetimeFlg() {
		SharedPreferences config_sp =
				nowActivity.getSharedPreferences(CONF_SP_NAME, Context.MODE_MULTI_PROCESS);
		return config_sp.getBoolean(CONF_SHOWINFO_ONETIME_SP_KEY, false);
	}
	
	public void saveShowInfoFirstConfig() {
		SharedPreferences config_sp =
				nowActivity.getSharedPreferences(CONF_SP_NAME, Context.MODE_MULTI_PROCESS);
		Editor editor = config_sp.edit();
		editor.putInt(CONF_SHOWINFO_SP_KEY, showInfoFirstConf);
		editor.commit();
	}
	
	public int loadShowInfoFirstConfig() {
		SharedPreferences config_sp =
				nowActivity.getSharedPreferences(CONF_SP_NAME, Context.MODE_MULTI_PROCESS);
		return config_sp.getInt(CONF_SHOWINFO_SP_KEY, SHOW_INFO_NONE);
	}
	
	public int showInfoFirstConfigFromString(String showInfoStr) {
		// "true" gives ALWAYS and "onetime" gives ONETIME. Any other string, or none, gives NONE.
		if ("true".equals(showInfoStr)) {
			return SHOW_INFO_ALWAYS;
		} else if ("onetime".equals(showInfoStr)) {
			return SHOW_INFO_ONETIME;
		}
		// デフォルト値
		return SHOW_INFO_NONE;
	}	
	
	public String getDefaultUpdateDate() {
		return CONF_XML_RESET_DATE;
	}
}
