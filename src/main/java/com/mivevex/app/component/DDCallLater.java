/*
 * Defers calls on promo timers and forced image loaders. Each callLater posts a Message whose obj
 * is the target to a new Handler. That handler's handleMessage casts obj back and invokes the
 * method, printing any exception instead of letting it reach the looper.
 */
package com.mivevex.app.component;

import android.os.Handler;
import android.os.Message;

import com.mivevex.app.view.IATView;

/**
 * This class helps to call a method on a view with a delay.
 * 
 */
public class DDCallLater {

	public void clearImages(IATView context, int delay) {
		context.clearAllImages();
	}

	/**
	 * The Handler is created on the calling thread, so the deferred call runs on that thread's
	 * Looper; delay is in milliseconds.
	 */
	public void callLater(IForcedImageLoader context, int delay) {
		ForcedImageLoaderHandler forcedImageLoaderHandler = new ForcedImageLoaderHandler();
		Message msg = new Message();
		msg.obj = context;
		forcedImageLoaderHandler.sendMessageDelayed(msg, delay);

	}

	public void callLater(IPromoTimer context, int delay) {
		PromoHandler promoHandler = new PromoHandler();
		Message msg = new Message();
		msg.obj = context;
		promoHandler.sendMessageDelayed(msg, delay);
	}

	/**
	 * This handler calls the hidePromo method after a specified delay.
	 * 
	 */
	class PromoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The cast holds because only callLater(IPromoTimer, int) posts to this handler type.
			IPromoTimer context = (IPromoTimer) msg.obj;
			try {
				context.hidePromo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	class ForcedImageLoaderHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			IForcedImageLoader context = (IForcedImageLoader) msg.obj;
			try {
				context.forceLoadingOfVisibleImages();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	class ClearImagesHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			IATView context = (IATView) msg.obj;
			try {
				context.clearAllImages();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
