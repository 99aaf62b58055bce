/*
 * Encrypts and decrypts byte arrays and whole files with DES in ECB mode, using one key that
 * createSecretKey builds from the bytes of COMMON_KEY. Every path picks one of two modes. With
 * padding, the whole buffer goes through PKCS5 and a new, longer array comes back. Without
 * padding, only the first ENC_SIZE bytes are transformed and written back into the caller's array,
 * which is returned with its tail unchanged. The file methods chain readBinaryFile, the byte
 * method and writeBinaryFile; crypto failures print a stack trace and yield null, while file
 * errors are rethrown as RuntimeException.
 */
package com.syrefen.a001;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class YubiEncDec {

	/**
	 * DESKeySpec uses only the first 8 bytes of the default-charset encoding; fewer than 8 bytes
	 * makes createSecretKey return null.
	 */
	private static String COMMON_KEY = "CHANGEME"; // 共通鍵 DES 8文字
	private static String ALGORITHM_NOPADDING = "DES/ECB/NOPADDING"; // 暗号方式とパディング
	private static String ALGORITHM_PADDING = "DES/ECB/PKCS5Padding"; // 暗号方式とパディング

	/**
	 * A multiple of the 8-byte DES block, so NoPadding accepts it as 12 blocks; input shorter than
	 * this makes doFinal throw IllegalArgumentException, which no catch block here handles.
	 */
	private static final int ENC_SIZE = 96;	// 暗号化対象のデータサイズ(Byte)

	/**
	 * 共通鍵でSecretKey作成
	 * @return SecretKey
	 */
	public static SecretKey createSecretKey() {
		// Stays null if any of the three exceptions is caught, so callers receive null instead of
		// an exception.
		SecretKey key = null;
		try {
			DESKeySpec dKeySpec = new DESKeySpec(COMMON_KEY.getBytes() );
			key = SecretKeyFactory.getInstance("DES").generateSecret(dKeySpec);

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		
		return key;
	}
	
	/**
	 * SE 暗号ファイル
	 * @param key
	 * @param ifilePath 平文ファイルパス
	 * @param ofilePath 暗号ファイルパス
	 * @param paddingFlag パディング：パディングをフラグ
	 */
	public static void fileEncryption(SecretKey key, String ifilePath, String ofilePath, boolean paddingFlag) {

	    byte[] bplaneData = readBinaryFile(ifilePath);				// 平文ファイル取込
	    
	    // In the unpadded mode this is the same array that was read, now modified in place; a null
	    // result from a crypto failure makes the write fail, and that failure surfaces as
	    // RuntimeException.
	    bplaneData = byteEncryption(key, bplaneData, paddingFlag);	// 暗号化処理
	    
	    writeBinaryFile(ofilePath, bplaneData);						// 暗号ファイル出力
	}
	
	/**
	 * SE 復号ファイル
	 * @param key
	 * @param ifilePath 暗号ファイルパス
	 * @param ofilePath 平文ファイルパス
	 * @param paddingFlag パディング：パディングをフラグ
	 */
	public static void fileDecrypt(SecretKey key, String ifilePath, String ofilePath, boolean paddingFlag) {

	    byte[] bcipherData = readBinaryFile(ifilePath);				// 暗号ファイル取込
	    
	    bcipherData = byteDecrypt(key, bcipherData, paddingFlag);	// 復号化処理
	    
	    writeBinaryFile(ofilePath, bcipherData);					// 平文ファイル出力
	}

	/**
	 * SE バイナリファイル読み込み
	 * @param filePath
	 * @return
	 */
	public static byte[] readBinaryFile(String filePath) {
	    File file = new File(filePath);
	    // The buffer is sized from File.length, which is 0 for a missing file; the open below then
	    // fails and the error is wrapped.
	    byte[] bytes = new byte[(int) file.length()];
	    InputStream fis = null;
	    try {
	        fis = new FileInputStream(file);
	        fis.read(bytes);
	    } catch (Exception e) {
	        // Wrapping as unchecked spares callers from handling IOException; a failed close below
	        // is ignored.
	        throw new RuntimeException(e);
	    } finally {
	        if(fis!=null){
	            try {
	                fis.close();
	            } catch (IOException ignore) {
	            }
	        }
	    }
	    return bytes;
	}
	
	/**
	 * SE バイナリファイル出力
	 * @param filePath
	 * @param bytes
	 */
	public static void writeBinaryFile(String filePath, byte[] bytes) {
	    File file = new File(filePath);
	    FileOutputStream fos = null;

	    try {
	        // Creates or truncates the target file; its parent directory must already exist.
	        fos = new FileOutputStream(file);
	        fos.write(bytes);
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    } finally {
	        if(fos!=null){
	            try {
	                fos.close();
	            } catch (IOException ignore) {
	            }
	        }
	    }
	}

	/**
	 * 暗号化
	 * @param key
	 * @param planeData 平文
	 * @param paddingFlag 
	 * @return
	 */
	
	public static byte[] byteEncryption(SecretKey key, byte[] planeData, boolean paddingFlag) {
		
		byte[] data = null;
		
		// true maps to encSize 0, the whole-buffer PKCS5 mode; false encrypts only the first
		// ENC_SIZE bytes.
		if(paddingFlag)
			data = byteEncryptionDES(key, planeData, 0);
		else
			data = byteEncryptionDES(key, planeData, ENC_SIZE);
	
		return data;
	}

	/**
	 * 復号化
	 * @param key
	 * @param cipherData 暗号文
	 * @param paddingFlag 
	 * @return
	 */
	
	public static byte[] byteDecrypt(SecretKey key, byte[] cipherData, boolean paddingFlag) {

		byte[] data = null;
		
		if(paddingFlag)
			data = byteDecryptDES(key, cipherData, 0);
		else
			data = byteDecryptDES(key, cipherData, ENC_SIZE);

		return data;
	}
	
	/**
	 * Byte配列 暗号化 DES
	 * @param key
	 * @param planeData 平文
	 * @param encSize 暗号化するサイズ 0：全体をパディング付きで暗号化
	 * @return
	 */
	public static byte[] byteEncryptionDES(SecretKey key, byte[] planeData, int encSize) {

		byte[] cipherData = null;
		byte[] encData = null;
		
		try {
			if(encSize==0){
				// PKCS5 always adds 1 to 8 bytes, so the output is the input rounded up to the
				// next multiple of 8: 100 bytes give 104, and 96 bytes also give 104.
				Cipher ci = Cipher.getInstance(ALGORITHM_PADDING);
				ci.init(Cipher.ENCRYPT_MODE,key);

				// 暗号化実行
				cipherData = ci.doFinal(planeData);
			}
			else{
				// Without padding, encSize must be a multiple of 8, or doFinal throws
				// IllegalBlockSizeException and null is returned.
				Cipher ci = Cipher.getInstance(ALGORITHM_NOPADDING);
				ci.init(Cipher.ENCRYPT_MODE,key);

				// 暗号化実行
				encData = ci.doFinal(planeData, 0, encSize);
				
				// オリジナルBYTE配列に上書き
				for(int i=0; i < encSize; i++){
					planeData[i] = encData[i];
				}
				// Returns the input array itself: for a 5000-byte buffer, bytes 0 to 95 now hold
				// ciphertext, 96 to 4999 are untouched and the length stays 5000. ECB encrypts
				// each block on its own, so decrypting the same range restores it.
				cipherData = planeData;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			cipherData = null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			cipherData = null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			cipherData = null;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			cipherData = null;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			cipherData = null;
		} 

		return cipherData;
	}

	/**
	 * Byte配列 復号化 DES
	 * @param key
	 * @param cipherData 暗号文
	 * @param encSize 復号するサイズ 0：全体をパディング付きで復号
	 * @return
	 */
	public static byte[] byteDecryptDES(SecretKey key, byte[] cipherData, int encSize) {

		byte[] plainData = null;
		byte[] encData = null;
		
		try {
			if(encSize==0){
				// Input must be a whole number of 8-byte blocks with valid padding; a wrong key or
				// damaged data normally ends in BadPaddingException and a null result.
				Cipher ci = Cipher.getInstance(ALGORITHM_PADDING);
				ci.init(Cipher.DECRYPT_MODE,key);

				// 復号処理実行
				plainData = ci.doFinal(cipherData);
				
			}
			else{
				Cipher ci = Cipher.getInstance(ALGORITHM_NOPADDING);
				ci.init(Cipher.DECRYPT_MODE,key);

				// 復号処理実行
				encData = ci.doFinal(cipherData, 0, encSize);
				
				// オリジナルBYTE配列に上書き
				for(int i=0; i < encSize; i++){
					cipherData[i] = encData[i];
				}
				// Same in-place rule as encryption: only the first encSize bytes are replaced, and
				// the caller's array is returned.
				plainData = cipherData;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			plainData = null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			plainData = null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			plainData = null;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			plainData = null;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			plainData = null;
		} 

		return plainData;
	}

}
