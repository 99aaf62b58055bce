/*
 * Decrypts an encrypted .dat sound to a playable path through YubiEncDecManager.getMp3 and plays
 * it on one static MediaPlayer. Each play first releases the previous player, and completion and
 * errors release it again. A missing file, a player error or any exception reaches the caller
 * through onError.
 */
package com.syrefen.a001;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * 暗号化された音声（.dat）を復号して再生する。再生中の音声は止めて解放してから次を鳴らす。
 */
public class YubiMediaPlayer {

	public interface YubiMediaPlayerCallbascks {
		void onError();
	}

	static MediaPlayer mMediaPlayer = null;

	/**
	 * @param enc_filename 拡張子あり .dat
	 */
	public static void play(Context context, String lang, String content_key, String enc_filename, final YubiMediaPlayerCallbascks callbacks) {
		// Freeing any earlier player first keeps one sound at a time.
		release();
		try {
			String mp3 = YubiEncDecManager.getMp3(context, lang, content_key, enc_filename);
			if (mp3 == null) {
				// 音声ファイルなし
				callbacks.onError();
				return;
			}
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					release();
				}
			});
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					release();
					callbacks.onError();
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});
			mMediaPlayer.setDataSource(mp3);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			Log.d("YubiMediaPlayer", "play error:" + enc_filename, e);
			release();
			callbacks.onError();
		}
	}

	private static void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
