/*
 * Round trip of an encrypted page image and sound: YubiEncDec writes them under a book's content
 * path, and YubiEncDecManager.getBitmap decodes the image while getMp3 writes the decrypted sound
 * to a file and returns its path. A name with no file behind it gives null from both.
 */
package com.syrefen.a001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class YubiEncDecManagerTest {

	@Test
	public void imageAndSoundMadeWithYubiEncDecReadBack() {
		Context context = RuntimeEnvironment.getApplication();
		YubiEncDecManager.init();
		String dir = AppStorage.getPathContent(context, "en", "book1");
		new File(dir).mkdirs();

		Bitmap page = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		page.compress(Bitmap.CompressFormat.PNG, 100, png);
		YubiEncDec.writeBinaryFile(dir + "/p1_large.dat",
				YubiEncDec.byteEncryption(YubiEncDec.createSecretKey(), png.toByteArray(), false));

		byte[] sound = "ID3 a sound of the book".getBytes();
		YubiEncDec.writeBinaryFile(dir + "/s1.dat",
				YubiEncDec.byteEncryption(YubiEncDec.createSecretKey(), sound.clone(), true));

		Bitmap read = YubiEncDecManager.getBitmap(context, "en", "book1", "p1_large.dat");
		assertEquals(40, read.getWidth());
		// The red fill and the width of 40 both have to survive encryption and decoding.
		assertEquals(Color.RED, read.getPixel(3, 3));

		String mp3 = YubiEncDecManager.getMp3(context, "en", "book1", "s1.dat");
		assertArrayEquals(sound, YubiEncDec.readBinaryFile(mp3));

		assertNull(YubiEncDecManager.getBitmap(context, "en", "book1", "p9_large.dat"));
		assertNull(YubiEncDecManager.getMp3(context, "en", "book1", "s9.dat"));
	}
}
