package com.syvania.android.app;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's application class: sets up the one Universal Image Loader that the dashboard and
 * information screens display their pictures with.
 */
public class Application extends android.app.Application {
	private ImageLoader imageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		imageLoader = ImageLoader.getInstance();
		// The loader is process-wide; an earlier application object's setup (a host running several
		// app starts in one process) is replaced so the caches belong to this one.
		if (imageLoader.isInited())
			imageLoader.destroy();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
