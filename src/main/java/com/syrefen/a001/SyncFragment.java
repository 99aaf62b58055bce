/*
 * Synchronizes the member's purchased books and profile with the server. sync() keeps the caller's
 * callback and restarts a loader with the bookInfo URL and the member_id and os parameters.
 * SyncLoaderCallbacks starts a DownloadXMLLoader, shows a progress dialog that cannot be
 * cancelled, and hands the parser it gets back to SyncTask. In the background, SyncTask clears the
 * temp directory and the purchase history, walks the XML, and upserts each book in the terminal
 * language into content_book and content_buy_history. It then refreshes the profile and may
 * register a push token. The static mTimeOutFlg is shared by all these steps: any flagged failure
 * makes onPostExecute report onAfter(false), and otherwise it reports onAfter(true).
 */
package com.syrefen.a001;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//コンテンツ同期用のプログラム ActivityやFragmentに制御される
public class SyncFragment extends Fragment {
    private final static String TAG = "SyncFragment";
    /**
     * Passed to restartLoader, so each sync call throws away any earlier loader with this id and
     * downloads again.
     */
    private static final int LOADER_ID_BOOKINFO = 101;

    /**
     * Set by sync and read by onPostExecute and gcmRegist; while it is null, the result and any
     * error toast are dropped.
     */
    private SyncCallbacks mCallback = null;

    /**
     * Static, so every instance and every sync run share it. It is reset to false in
     * onLoadFinished. It is set to true on a failed book download, a book XML parse error, a
     * failed profile fetch or a failed push-registration fetch.
     */
    private static Boolean mTimeOutFlg = false;

    /**
     * Created and shown in onCreateLoader; onPostExecute dismisses it and clears it.
     */
    private ProgressDialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_none, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Needs the fragment to be attached, because it calls getActivity and getLoaderManager. The
     * bundle holds a "url" string and a nested "param" bundle (member_id, os=android), which
     * DownloadXMLLoader receives.
     */
    public void sync(SyncCallbacks pCallback) {
        //呼び出し元を保持
        mCallback = pCallback;

        Bundle bundle = new Bundle();
        String url = ServerUrl.getUrl("/api/bookInfo.html");
        bundle.putString("url", url);
        Bundle param = new Bundle();
        param.putString("member_id", Member.getID(getActivity()));
        param.putString("os", "android");
        bundle.putBundle("param", param);

        getLoaderManager().restartLoader(LOADER_ID_BOOKINFO, bundle, new SyncLoaderCallbacks());
    }

    private class SyncTask extends AsyncTask<XmlPullParser, Integer, Long> {
        private Context mContext;

        public SyncTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(XmlPullParser... xml_parser) {
            // A failed download (null parser) already set the flag, so all work is skipped and
            // onPostExecute reports false.
            if (mTimeOutFlg)
                return null;

            // The temp directory is emptied at the start of every sync that got a response.
            AppStorage.deleteDirectory(AppStorage.getPathTemp(mContext));

            YubiDbManager mDbManager = null;
            // The purchase history is wiped before parsing because syncDb inserts one history row
            // per matching book. Without this, rows would pile up over repeated syncs.
            try {
                mDbManager = new YubiDbManager(mContext);

                //購入履歴を一旦削除
                mDbManager.deleteTableData("content_buy_history");
            } finally {
                mDbManager.close();
            }
            // Only the first parser passed to execute is used.
            XmlPullParser pParser = xml_parser[0];
            int eventType;
            HashMap<String, String> bookinfo = new HashMap<String, String>();

            String str_key = "";
            // Dict nesting depth decides what a tag means. At depth 1 a key is the book's
            // content_key. At depth 2 a key names the field for the value that follows. At depth 3
            // a key is a language and its value is the title. For example,
            // <dict><key>B01</key><dict><key>Version</key><string>3</string><dict><key>ja</key><string>T</string></dict></dict></dict>
            // yields {content_key=B01, Version=3, lang=ja, title=T}, and then syncDb runs.
            int nDictCount = 0;
            try {
                eventType = pParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && pParser.getName().equals("dict")) {
                        nDictCount += 1;

                    } else if (eventType == XmlPullParser.START_TAG && pParser.getName().equals("key") && nDictCount == 1) {
                        // The map is cleared only when a new top-level key starts. So the depth-2
                        // fields carry over to every language entry of the same book.
                        bookinfo.clear();
                        bookinfo.put("content_key", pParser.nextText());

                    } else if (eventType == XmlPullParser.START_TAG && pParser.getName().equals("key") && nDictCount == 2) {
                        str_key = pParser.nextText();

                    } else if (eventType == XmlPullParser.START_TAG && pParser.getName().equals("key") && nDictCount == 3) {
                        bookinfo.put("lang", pParser.nextText());

                    } else if ((eventType == XmlPullParser.START_TAG && (pParser.getName().equals("string") || pParser.getName().equals("integer")) && nDictCount == 2)) {
                        // The field name is stored exactly as the server sent it. syncDb looks
                        // fields up by "Version", "Grade", "PurchaseDate", "FileSize" and
                        // "MaxGrade", so the names must match those.
                        bookinfo.put(str_key, pParser.nextText());

                    } else if ((eventType == XmlPullParser.START_TAG && (pParser.getName().equals("string") || pParser.getName().equals("integer")) && nDictCount == 3)) {
                        bookinfo.put("title", pParser.nextText());

                        // Runs once for each language entry; syncDb itself drops the entries whose
                        // lang differs from the terminal language.
                        syncDb(bookinfo);

                    } else if (eventType == XmlPullParser.END_TAG && pParser.getName().equals("dict")) {
                        nDictCount -= 1;
                    }

                    // nextText in the branches above already moves to the matching end tag, so
                    // this call goes on to the event after it.
                    eventType = pParser.next();
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
                mTimeOutFlg = true;
            } catch (IOException e) {
                e.printStackTrace();
                mTimeOutFlg = true;
            }

            // Runs even after a parse error, and can also set the shared flag on its own.
            getProfile();

            // The context is cast to MainActivity, so the task must be built with one; otherwise
            // the cast throws.
            if (((MainActivity) mContext).getGcmUse()) {
                gcmRegist();
            }

            return null;
        }

        /**
         * Upserts one book into content_book, then re-reads the row and adds its purchase-history
         * row. For a new or not-yet-downloaded book, it rewrites the metadata and fetches the
         * cover. For a downloaded book, it only raises update or upgrade flags and refreshes
         * max_grade.
         */
        private void syncDb(HashMap<String, String> bookinfo) {
            //端末の言語と異なる本は対象外
            if (!bookinfo.get("lang").equals(Lang.getTerminalLang())) {
                return;
            }

            YubiDbManager mDbManager = null;

            // One timestamp serves as created and modified for every write made for this book.
            String strConteSystemTime = AppUtility.getStringSystemTime();

            HashMap<String, String> contValues = new HashMap<String, String>();
            try {
                mDbManager = new YubiDbManager(mContext);

                YubiDbOpenHelper.db_content_book infoRow;
                // The row is found by the pair (lang, content_key); null means the book is new on
                // this device.
                infoRow = mDbManager.getOneContentBook(bookinfo.get("lang"), bookinfo.get("content_key"));

                if (infoRow == null) {
                    contValues.put("lang", bookinfo.get("lang"));
                    contValues.put("content_key", bookinfo.get("content_key"));
                    contValues.put("grade", bookinfo.get("Grade"));
                    contValues.put("title", bookinfo.get("title"));
                    contValues.put("purchase_date", bookinfo.get("PurchaseDate"));
                    contValues.put("version", bookinfo.get("Version"));
                    contValues.put("file_size", bookinfo.get("FileSize"));
                    contValues.put("max_grade", bookinfo.get("MaxGrade"));

                    contValues.put("download_flg", "0");
                    contValues.put("update_flg", "0");
                    contValues.put("upgrade_flg", "0");
                    contValues.put("delete_flg", "0");

                    contValues.put("created", strConteSystemTime);
                    contValues.put("modified", strConteSystemTime);
                    //３．リストを追加
                    mDbManager.setInsert("content_book", contValues);

                    //カバー画像のダウンロード
                    downLoadCover(bookinfo);
                } else {
                    // A downloaded book keeps its stored metadata; only the flags and max_grade
                    // change. For example, stored version "2" and server Version "3" set
                    // update_flg=1 and fetch the cover again.
                    if (infoRow.download_flg == 1) {//ダウンロードずみ
                        //Versionが変わっていればupdate_flgを1に変更する
                        if (!bookinfo.get("Version").equals(infoRow.version)) {
                            contValues = new HashMap<String, String>();
                            contValues.put("update_flg", "1");
                            contValues.put("modified", strConteSystemTime);

                            //３．リストをUpdate
                            mDbManager.setUpdate("content_book", contValues, "id = ?", new String[]{String.valueOf(infoRow.id)});

                            //カバー画像のダウンロード
                            downLoadCover(bookinfo);
                        }

                        //Gradeが変わっていればupgrade_flgを1に変更する
                        if (!bookinfo.get("Grade").equals(String.valueOf(infoRow.grade))) {
                            contValues = new HashMap<String, String>();
                            contValues.put("upgrade_flg", "1");
                            contValues.put("modified", strConteSystemTime);

                            //３．リストをUpdate
                            mDbManager.setUpdate("content_book", contValues, "id = ?", new String[]{String.valueOf(infoRow.id)});

                            //カバー画像のダウンロード
                            downLoadCover(bookinfo);
                        }

                        // max_grade is written on every sync for a downloaded book, whether or not
                        // the flags above changed.
                        contValues = new HashMap<String, String>();
                        contValues.put("max_grade", bookinfo.get("MaxGrade"));
                        contValues.put("modified", strConteSystemTime);
                        //３．リストをUpdate
                        mDbManager.setUpdate("content_book", contValues, "id = ?", new String[]{String.valueOf(infoRow.id)});

                    } else {
                        // For a book that is not downloaded, all server metadata is overwritten
                        // and the download, update and upgrade flags are reset to 0.
                        contValues = new HashMap<String, String>();
                        contValues.put("lang", bookinfo.get("lang"));
                        contValues.put("content_key", bookinfo.get("content_key"));
                        contValues.put("grade", bookinfo.get("Grade"));
                        contValues.put("title", bookinfo.get("title"));
                        contValues.put("purchase_date", bookinfo.get("PurchaseDate"));
                        contValues.put("version", bookinfo.get("Version"));
                        contValues.put("file_size", bookinfo.get("FileSize"));
                        contValues.put("max_grade", bookinfo.get("MaxGrade"));

                        contValues.put("download_flg", "0");
                        contValues.put("update_flg", "0");
                        contValues.put("upgrade_flg", "0");

                        // delete_flg is left out when it is 1, so a book marked deleted stays
                        // marked through the sync; any other value is reset to 0.
                        if (infoRow.delete_flg != 1) {
                            contValues.put("delete_flg", "0");
                        }

                        contValues.put("created", strConteSystemTime);
                        contValues.put("modified", strConteSystemTime);
                        //３．リストをUpdate
                        mDbManager.setUpdate("content_book", contValues, "id = ?", new String[]{String.valueOf(infoRow.id)});

                        //カバー画像のダウンロード
                        downLoadCover(bookinfo);
                    }
                }

                // Read again so that a freshly inserted row also gives its id for the bookshelf
                // and history writes.
                infoRow = mDbManager.getOneContentBook(bookinfo.get("lang"), bookinfo.get("content_key"));

                //本棚に登録
                mDbManager.setBookshelf(infoRow.id);

                contValues = new HashMap<String, String>();
                contValues.put("id", String.valueOf(infoRow.id));
                contValues.put("purchase_date", bookinfo.get("PurchaseDate"));
                contValues.put("title", bookinfo.get("title"));
                contValues.put("grade", bookinfo.get("Grade"));

                // The history shows downloaded only when the stored grade still matches the server
                // Grade. A downloaded book at stored grade 1 with server Grade "2" is recorded
                // with download_flg "0", because grade is never updated for downloaded rows above.
                if ((infoRow.grade == Integer.parseInt(bookinfo.get("Grade")))
                        && infoRow.download_flg == 1) {//ダウンロードされてる
                    contValues.put("download_flg", "1");
                } else {
                    contValues.put("download_flg", "0");
                }
                //３．リストを追加
                mDbManager.setInsert("content_buy_history", contValues);
            } finally {
                mDbManager.close();
            }
        }

        /**
         * Fetches memberInfo for the member and copies the known keys into preferences. A key
         * absent from the response leaves the earlier preference as it was. A parse error here is
         * only logged and does not set the failure flag.
         */
        private void getProfile() {
            //プロフィールを取得（メンバーIDから）
            String url = ServerUrl.getUrl("/api/memberInfo.html");

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("member_id", Member.getID(mContext)));//メンバーID

            //XML取得
            XmlPullParser xml_parser = getXML(url, params);
            // Null means a non-200 status or an exception in getXML; the whole sync is then
            // reported as failed.
            if (xml_parser == null) {
                mTimeOutFlg = true;
                return;
            }

            // --- プロフィールを取得 ---
            int eventType;
            String strName = "";

            HashMap<String, String> parameters = new HashMap<String, String>();
            try {
                eventType = xml_parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // The last key text names the next string value; values in other tags, such as
                    // integer, are not collected here.
                    if (eventType == XmlPullParser.START_TAG && xml_parser.getName().equals("key")) {
                        strName = xml_parser.nextText();

                    } else if (eventType == XmlPullParser.START_TAG && xml_parser.getName().equals("string")) {
                        parameters.put(strName, xml_parser.nextText());
                    }

                    eventType = xml_parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (parameters.containsKey("Lang")) {
                AppPreferences.putString(mContext, "profile_lang", parameters.get("Lang"));
            }

            if (parameters.containsKey("ProfileStatus")) {
                AppPreferences.putString(mContext, "profile_status", parameters.get("ProfileStatus"));
            }

            if (parameters.containsKey("ProfileImage")) {
                //プロフィール画像を変わっていたらネットから貰う
                String strImageUrl;
                strImageUrl = AppPreferences.getString(mContext, "profile_image");

                // Compared with the URL stored from the last sync, so the image is fetched only
                // when the URL changes; the new URL is then stored.
                if (!parameters.get("ProfileImage").equals(strImageUrl)) {
                    //イメージダウンロード
                    downLoadImageProfile(parameters.get("ProfileImage"));

                    AppPreferences.putString(mContext, "profile_image", parameters.get("ProfileImage"));
                }
            }

            if (parameters.containsKey("Hometown")) {
                AppPreferences.putString(mContext, "profile_hometown", parameters.get("Hometown"));
            }

            if (parameters.containsKey("Nickname")) {
                AppPreferences.putString(mContext, "profile_nickname", parameters.get("Nickname"));
            }

            if (parameters.containsKey("Address")) {
                AppPreferences.putString(mContext, "profile_address", parameters.get("Address"));
            }

            if (parameters.containsKey("Sex")) {
                AppPreferences.putString(mContext, "profile_sex", parameters.get("Sex"));
            }
        }

        /**
         * Opens the URL, decodes the stream into a bitmap and saves it as PNG at the profile image
         * path; any exception is logged and ignored.
         */
        private void downLoadImageProfile(String pStrUrl) {
            try {
                Bitmap bmp;
                URL urlImg = new URL(pStrUrl);
                InputStream is = urlImg.openStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();

                AppUtility.saveBitmapPNG(bmp, AppStorage.getPathImageProfile(mContext));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The cover URL is built from the content key. For example, content_key B01 gives
         * ServerUrl.getUrl("/book_img/cover/") + "B01.jpg". The image is saved as PNG under the
         * path for that lang and key, and errors are only logged.
         */
        private void downLoadCover(HashMap<String, String> bookinfo) {
            try {
                Bitmap bmp;
                String url = ServerUrl.getUrl("/book_img/cover/") + bookinfo.get("content_key") + ".jpg";
                URL urlImg = new URL(url);
                InputStream is = urlImg.openStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();

                AppUtility.saveBitmapPNG(bmp, AppStorage.getPathImageCoverFile(mContext, bookinfo.get("lang"), bookinfo.get("content_key")));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Runs on the main thread after doInBackground. It closes the dialog opened by the loader
         * callbacks and reports success as the opposite of the shared flag.
         */
        @Override
        protected void onPostExecute(Long result) {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }

            if (mCallback != null) {
                if (mTimeOutFlg) {
                    mCallback.onAfter(false);
                } else {
                    mCallback.onAfter(true);
                }
            }
        }

        /**
         * Sends a GET with auth_member_id and terminal_lang cookies for the server domain, using
         * the timeouts from DownloadXMLLoader. Only a 200 response yields a parser. The body is
         * read fully into a UTF-8 string first, so the parser still works after the connection is
         * shut down. Any exception gives null.
         */
        private XmlPullParser getXML(String URL, List<NameValuePair> params) {
            XmlPullParser parser;

            //HTTP Client用意
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                // クッキーの取得
                BasicClientCookie cookie_member = new BasicClientCookie("auth_member_id", Member.getID(mContext));
                cookie_member.setDomain(ServerUrl.getDomain());          //ドメイン
                cookie_member.setPath("/");              //パス

                httpClient.getCookieStore().addCookie(cookie_member);

                BasicClientCookie cookie_lang = new BasicClientCookie("terminal_lang", Lang.getTerminalLang());
                cookie_lang.setDomain(ServerUrl.getDomain());          //ドメイン
                cookie_lang.setPath("/");                            //パス

                httpClient.getCookieStore().addCookie(cookie_lang);

                //タイムアウト設定
                HttpParams http_params = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(http_params, DownloadXMLLoader.HTTP_CONNECTION_TIMEOUT);
                HttpConnectionParams.setSoTimeout(http_params, DownloadXMLLoader.HTTP_SO_TIMEOUT);

                // リクエストのためのオブジェクト作成
                HttpGet get = new HttpGet();

                // Parameters are URL-encoded and appended after "?". For example, member_id=12
                // gives URL?member_id=12.
                String strParams = URLEncodedUtils.format(params, "UTF-8");
                URI uri = new URI(URL + "?" + strParams);
                get.setURI(uri);

                // 実行、及び、レスポンス保持
                HttpResponse response = httpClient.execute(get);

                // 返り値はステータスコードを参照
                if (response.getStatusLine().getStatusCode() == 200) { // HTTP OK
                    byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                    String xml = new String(bytes, "UTF-8"); // 読み出したデータを文字列へ変換

                    parser = Xml.newPullParser();
                    parser.setInput(new StringReader(xml));

                    return parser;
                }
            } catch (Exception e) {

            } finally {
                // Runs on every path, including the early return with a parser, and releases the
                // client's connections.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        /**
         * Skips the work once a token is stored. Otherwise it gets a token for the sender ID, and
         * stores it only if the server answers Status OK. If getting the token throws IOException,
         * it returns with no toast.
         */
        private void gcmRegist() {
            if (!AppPreferences.getString(mContext, "fcm_registration_id").equals("")) {
                return;
            }

            final String TOKEN_INFO = "FCM";
            try {
                String token = FirebaseInstanceId.getInstance().getToken(AppConst.getPushSenderID(), TOKEN_INFO);
                Log.v(TAG, "In background: RegistrationID " + token);

                //クラウドサーバに通知
                if(gcmRegistrationID(token)) {
                    AppPreferences.putString(mContext, "fcm_registration_id", token);
                }
            } catch (IOException exception) {
                return;
            }

            //登録に失敗していればエラーを表示
            if (!AppPreferences.getString(mContext, "fcm_registration_id").equals("")) {
                ;
            } else {
                if (mCallback != null) {
                    // This runs on the background thread, so the callback's showToast is invoked
                    // off the main thread.
                    mCallback.showToast(mContext.getString(R.string.gcm_error_registration));
                }
            }
        }

        //プッシュ用トークンをサーバに登録する
        private boolean gcmRegistrationID(String token) {
            // Returns true only when the response contains a Status string equal to "OK". A failed
            // fetch also sets the shared flag, so the whole sync reports false.
            String url = ServerUrl.getUrl("/api/registPushToken.html");

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("device_type", "android"));

            //XML取得
            XmlPullParser xml_parser = getXML(url, params);
            if (xml_parser == null) {
                mTimeOutFlg = true;
                return false;
            }

            // --- 登録結果を取得 ---
            int eventType;
            String strName = "";

            HashMap<String, String> parameters = new HashMap<String, String>();
            try {
                eventType = xml_parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && xml_parser.getName().equals("key")) {
                        strName = xml_parser.nextText();

                    } else if (eventType == XmlPullParser.START_TAG && xml_parser.getName().equals("string")) {
                        parameters.put(strName, xml_parser.nextText());
                    }

                    eventType = xml_parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (parameters.containsKey("Status")) {
                if (parameters.get("Status").equals("OK")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Starts the download and dialog when a loader is created, and starts SyncTask once per
     * created loader when the XML arrives.
     */
    private class SyncLoaderCallbacks implements LoaderManager.LoaderCallbacks<XmlPullParser> {
        /**
         * Reset for each new loader, then set after the first delivery so that later deliveries
         * from the same loader start no second task.
         */
        private Boolean mCompletion = false;
        private Bundle mBundle;

        @Override
        public Loader<XmlPullParser> onCreateLoader(int id, Bundle bundle) {
            mCompletion = false;

            mBundle = bundle;
            // Loader作成
            Loader<XmlPullParser> loader = new DownloadXMLLoader(getActivity(), bundle);
            // forceLoad starts the download right away instead of waiting for the loader to be
            // started.
            loader.forceLoad();

            //インジケーター
            mDialog = new ProgressDialog(SyncFragment.this.getActivity());
            mDialog.setTitle(getResources().getText(R.string.net_title));
            mDialog.setMessage(getResources().getText(R.string.net_msg));
            mDialog.setIndeterminate(true);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog cannot be cancelled and is dismissed only in SyncTask.onPostExecute, so
            // it stays up until the whole sync ends.
            mDialog.setCancelable(false);
            mDialog.show();

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<XmlPullParser> loader, XmlPullParser pXmlPulllParser) {
            //再初期化
            mTimeOutFlg = false;

            // The shared flag is reset above on every delivery, even one that returns here.
            if (mCompletion) {
                return;
            }

            // A null parser marks a failed download; the task still runs, so the dialog is closed
            // and the callback receives false.
            if (pXmlPulllParser == null) {
                mTimeOutFlg = true;
            }

            // The activity passed here is what doInBackground later casts to MainActivity.
            AsyncTask<XmlPullParser, Integer, Long> task = new SyncTask(SyncFragment.this.getActivity());
            task.execute(pXmlPulllParser);

            mCompletion = true;
        }

        @Override
        public void onLoaderReset(Loader<XmlPullParser> loader) {

        }
    }
}
