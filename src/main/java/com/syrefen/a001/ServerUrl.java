/*
 * Holds the app's server addresses. Some are fixed absolute URLs, and others are relative paths
 * that getUrl joins onto the https host and subdirectory. The remaining helpers build query
 * strings, build a second-host URL with language and app parameters, and pick a local offline or
 * retry page by a stored preference and the device language.
 */
package com.syrefen.a001;

import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class ServerUrl {

	/**
	 * サーバーURL
	 */
	public static String getDomain()
	{
		// Host only, with no scheme or slash; getUrl adds the https scheme and the subdirectory
		// around it.
		return "www.talkservice.example";
	}
	public static String getSubDirectory()
	{
		// Starts with a slash and has none at the end, so it joins directly between the host and a
		// path that itself starts with a slash.
		return "/ub";
	}

    public final static String URL_SPLASH_DETAIL    = "https://www.talkservice.example/target_app_list.html";


    public final static String URL_GOOGLEMAP_STATIC = "https://maps.googleapis.com/maps/api/staticmap";
    public final static String URL_GOOGLE_APIS_URL_SHORTENER = "https://www.googleapis.com/urlshortener/v1/url";
    public final static String URL_SYREFEN_SHOP   = "https://shop.pointbook.example/";
    public final static String URL_IMAGE_COVER      = "/book_img/cover/";
    public final static String URL_BOOKINFO         = "/api/bookInfo.html";
    public final static String URL_BOOKAUTH         = "/api/bookAuth.html";
    public final static String URL_BOOKPURCHASE     = "/api/bookPurchase.html";
    public final static String URL_PUSH_NOTIFICATION     = "/push.html";
    public final static String URL_REGIST_PUSH_TOKEN     = "/api/registPushToken.html";
    public final static String URL_DL               = "/book/download.html";
    public final static String URL_CALL_CONTENT     = "native://callContent/";
    public final static String URL_STORE_BOOK_DETAIL= "/book/detail.html";
    public final static String URL_STORE            = "/store/";
    public final static String URL_STORE_RANKING     = "/store/ranking.html";
    public final static String URL_STORE_RELEASE    = "/store/release.html";
    public final static String URL_STORE_RECOMMEND  = "/store/recommend.html";
    public final static String URL_STORE_RECOMMEND_DETAIL = "/store/recommend_detail.html";
    public final static String URL_STORE_SEARCH     = "/store/search.html";
    public final static String URL_MEMBER_INFO      = "/api/memberInfo.html";
    public final static String URL_MAP              = "/map/";
    /**
     * Ends with its query key, so the caller appends the search word directly.
     */
    public final static String URL_MAP_WORD         = "/map/?word=";
    public final static String URL_MYPAGE           = "/mypage/";
    /**
     * These end with lang= and a lang value is appended to the built URL.
     */
    public final static String URL_REGIST_MEMBER           = "/pr/?lang=";
    public final static String URL_REGIST_NEW_MEMBER           = "/regist/?lang=";
    public final static String URL_REGIST_EXIST_MEMBER           = "/login/input.html?lang=";
    public final static String URL_REGIST_EXIST_FACEBOOK           = "/login/fb_entry.html?lang=";
    public final static String URL_FAQ           = "/faq.html";

    public final static String GPS_NAVIGATOR       = "/map/getNavigator.html";

    /**
     * Starts with an ampersand, so it can only follow an existing query; getUrlWith places it
     * after the lang parameter.
     */
    public final static String APPLICATION_TAG = "&app=";
    public final static String LANG_TAG       = "lang=";

    /**
     * フルURLを返す
     */
    public static String getUrl(String path)
    {
    	// The path must not be null, since equals is called on it first.
    	if(path.equals(ServerUrl.URL_MYPAGE) 
    			|| path.equals(ServerUrl.URL_REGIST_NEW_MEMBER)
    			|| path.equals(ServerUrl.URL_REGIST_EXIST_MEMBER)
    			|| path.equals(ServerUrl.URL_REGIST_EXIST_FACEBOOK)
    			|| path.equals(ServerUrl.URL_FAQ)){
    		return "https://" + ServerUrl.getDomain() + ServerUrl.getSubDirectory() + path;
    	}
    	else {
    		return "https://" + ServerUrl.getDomain() + ServerUrl.getSubDirectory() + path;
    	}
    }
    public static String getUrlWith(String path,Context context){
    	return "https://tt.pointbook.example/" + path + "/?lang=" + Lang.getTerminalLang() + ServerUrl.APPLICATION_TAG + context.getResources().getString(R.string.app_parameters);
    }
    public static String getParam(List<NameValuePair> params){
    	// A null list gives an empty string, so callers can append the result without a check.
    	if(params == null){
    		return "";
    	}
    	// Pairs are form-encoded in UTF-8 and joined with ampersands; for example, center
    	// 35.661991,139.706055 and zoom 13 become center=35.661991%2C139.706055&zoom=13.
    	return URLEncodedUtils.format(params, "UTF-8");
    }
    
    public static String getUrlOffline(Context context){
    	// With the offline preference on, the offline page is chosen; otherwise the retry page is.
    	if(AppPreferences.getBoolean(context, "pref_key_offline")){
    		return getUrlOffline();
    	}
    	else {
    		return getUrlRetry();
    	}
    }
    
    private static String getUrlOffline(){
    	// Only ja selects the jp asset folder; every other language gets the en page.
    	if(Lang.getTerminalLang().equals("ja")){
    		return "file:///android_asset/jp/offline/offline.html";
    	}
    	else {
    		return "file:///android_asset/en/offline/offline.html";
    	}
    	
    }
    private static String getUrlRetry(){
    	if(Lang.getTerminalLang().equals("ja")){
    		return "file:///android_asset/jp/offline/retry.html";
    	}
    	else {
    		return "file:///android_asset/en/offline/retry.html";
    	}
    	
    }
}
