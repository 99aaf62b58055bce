/*
 * Holds one shared DES key and uses YubiEncDec to turn stored encrypted content into usable form:
 * images are decrypted in memory into a Bitmap, audio is decrypted once into a cached file, and
 * strings are round-tripped through Base64. init must run before the other methods, since they all
 * read mSecretKey.
 */
package com.syrefen.a001;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;

import javax.crypto.SecretKey;

/**
 * 音声・画像ファイルを共通鍵で復号化
 *
 */
public class YubiEncDecManager {
	
	private static SecretKey mSecretKey;
	
	public static void init(){
		mSecretKey = YubiEncDec.createSecretKey(); 
	}
	
	/**
	 * 暗号化済画像データをBITMAPに展開
	 * @param context
	 * @param lang
	 * @param content_key
	 * @param filename
	 * @return
	 */	
	public static Bitmap getBitmap(Context context, String lang, String content_key, String filename){
		Bitmap bitmap = null;
		try{
			String file_path = AppStorage.getPathContent(context, lang, content_key) + "/" + filename;
			
			// 暗号化ファイル存在チェック
			File cfile = new File(file_path);
			if (!cfile.exists()) {
				return bitmap;
			}
			
		    byte[] bPlainData = YubiEncDec.readBinaryFile(file_path);	// 暗号ファイル取込
		    // false selects the in-place mode, so only the first 96 bytes of the image are
		    // decrypted before decoding.
		    bPlainData = YubiEncDec.byteDecrypt(mSecretKey, bPlainData, false);	// 復号化処理
		    
		    // BITMAPへ展開
		    bitmap = BitmapFactory.decodeByteArray(bPlainData, 0, bPlainData.length);
	    	    	
		} finally {
		}
		
		return bitmap;
	}
	
	/**
	 * 暗号化済音声データをMP3ファイルに出力
	 * @param context
	 * @param lang
	 * @param content_key
	 * @param enc_filename 拡張子あり .dat
	 * @return
	 */
	public static String getMp3(Context context, String lang, String content_key, String enc_filename){
		// Drops every ".dat" from the name, so "w01.dat" becomes "w01".
		String file_path = AppStorage.getPathTempVoiceFile(context, lang, content_key, enc_filename.replace(".dat", ""));
		
		File file = new File(file_path);
		
		// An existing output file is returned as it is, so decryption happens only on the first
		// request.
		if (!file.exists()){
			// mp3ファイルパス作成
			File odir =  file.getParentFile();
			// FileOutputStream does not create directories, so the parent is made before writing.
			if (!odir.exists()) {
				odir.mkdirs();
			}
	
			try{
				String enc_file_path = AppStorage.getPathContent(context, lang, content_key) + "/" + enc_filename;
				// 暗号化ファイル存在チェック
				File cfile = new File(enc_file_path);
				if (!cfile.exists()) {
					return null;
				}
				
				byte[] bPlainData = YubiEncDec.readBinaryFile(enc_file_path);	// 暗号ファイル取込
				// Audio uses the whole-file PKCS5 mode; null signals a decryption failure.
				bPlainData = YubiEncDec.byteDecrypt(mSecretKey, bPlainData, true);	// 復号化処理
				if (bPlainData == null) {
					return null;
				}
	
				YubiEncDec.writeBinaryFile(file_path, bPlainData);
				
			} finally {
		    }
		}
		
		return file_path;
	}
	
	/**
	 * 文字列暗号化
	 * @param str
	 * @return
	 */
	public static String encriptString(String str){

		byte [] bStr = str.getBytes();
		
		// 暗号化処理
		bStr = YubiEncDec.byteEncryptionDES(mSecretKey, bStr, 0);	
		// "abc" gives 3 bytes, 8 after padding, then 12 Base64 characters; DEFAULT also appends a
		// newline.
		String encription = Base64.encodeToString(bStr, Base64.DEFAULT);
		return encription;
	}

	/**
	 * 文字列復号化
	 * @param encription
	 * @return str
	 */
	public static String decriptString(String encription){
		byte [] bStr = Base64.decode(encription, Base64.DEFAULT);
		
		// 復号化処理
		bStr = YubiEncDec.byteDecryptDES(mSecretKey, bStr, 0);	
		// Uses the default charset, as encriptString does; a failed decryption yields null, and
		// new String then throws NullPointerException.
		String str = new String(bStr);
		return str;
	}
}
