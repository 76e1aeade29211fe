package com.valberio.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Pattern;

public class Utils {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 验证手机号
	 */
	public static boolean isMobileNO(String mobiles) {
		return Pattern.compile("^1[3-9]\\d{9}$").matcher(mobiles).matches();
	}

	/**
	 * 下载网络图片，地址为空或下载失败时返回null
	 */
	public static Drawable loadImageFromNetwork(Context context, String imageUrl) {
		if (imageUrl == null || imageUrl.isEmpty()) {
			return null;
		}
		try {
			InputStream is = new URL(imageUrl).openStream();
			try {
				return Drawable.createFromStream(is, imageUrl);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
