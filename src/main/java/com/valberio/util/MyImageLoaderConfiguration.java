/*
 * Configures the shared ImageLoader once for the whole process. Application.onCreate runs before
 * any activity or service starts, so every later display call finds the loader set up.
 * Memory-cached images are capped at 400 by 300, three threads load images, and disk caching goes
 * to a fixed directory.
 */
package com.valberio.util;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class MyImageLoaderConfiguration extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		// The path is fixed rather than taken from the context, and UnlimitedDiskCache sets no
		// size limit on it.
		File cacheDir = new File("/mnt/sdcard/valberio/cache");
		
		//ImageLoaderConfiguration是对ImageLoader进行配置
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCacheExtraOptions(400, 300) // max width, max height，即内存缓存中每张图片的最大宽高
				.threadPoolSize(3) // 线程池内线程的数量
				.diskCache(new UnlimitedDiskCache(cacheDir)).build(); // 设置缓存的路径
		
		// Must run before any ImageLoader display call.
		ImageLoader.getInstance().init(configuration);
	}

}
