package com.mivevex.app.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * This class is a container to display bitmaps. It can be equipped with a
 * swiping functionality performed with one or two fingers. On pinching the
 * images become zoomed.
 * 
 */
public class DDGallery extends RelativeLayout implements View.OnTouchListener {

	/**
	 * Handler used to repeat the animation tick.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Reference to this gallery, used by the covers for its measured size.
	 */
	private DDGallery parentView = null;
	/**
	 * The loose factor used in the animation used to let the image bounce back.
	 */
	public float bounce = 0.4f;
	/**
	 * The force used to jump back the images when image borders are reached.
	 */
	public float bounceForce = 0;
	/**
	 * Index of the image shown in the center.
	 */
	private int currentIndex = 0;
	/**
	 * The rubber-band factor used when the user tries to move the image out of the
	 * visible range.
	 */
	public float rubberBandFactor = 0.5f;
	/**
	 * The following private members are used as reference points and variables
	 * to avoid taking them new on each method call
	 */
	private PointF imgPos = new PointF(0, 0);
	private PointF force = new PointF(0, 0);
	private PointF actionDownPoint = new PointF();

	/**
	 * The state distinguishes which method to execute in the tick tack handler.
	 */
	private GalleryState mode = GalleryState.NONE;
	/**
	 * Towards which direction swipe performs.
	 */
	private Step _stepTo = Step.NONE;

	/**
	 * The image views this Gallery keeps as drawable objects to achieve the
	 * illusion of a seamless scrolling through various images.
	 */
	private ViewCover imgCenter;
	private ViewCover imgLeft;
	private ViewCover imgRight;

	/**
	 * Gap in pixels between neighbouring images.
	 */
	public byte spaceBetweenImages = 60;
	/**
	 * This factor is used cyclically to decay the direction force.
	 */
	public float decay = 0.9f;
	/**
	 * Number of pictures this gallery is expecting.
	 */
	private int numCovers = 0;
	/**
	 * Last measured size of this view.
	 */
	private Point p = new Point();

	ScaleGestureDetector mScaleDetector;
	GestureDetector myGestureDetector;

	/** Fling velocity threshold, scaled to the screen density */
	private int swipeThresholdVelocity;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private IDDImgLoadCallback callBack;

	/**
	 * Maximum zoom factor of an image.
	 */
	private float maxZoomFactor = 4.0f;

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (velocityX > swipeThresholdVelocity) {
				gotoPrev();
			} else if (velocityX < -swipeThresholdVelocity) {
				gotoNext();
			}

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			return true;
		}
	}

	/**
	 * Sets the image views and initializes the image array bound to this
	 * instance.
	 * 
	 * @param context
	 *            The current context onto which this view is added.
	 */
	public DDGallery(Activity context) {
		super(context);

		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Scales the 200 px/s threshold by density; at 320 dpi this gives 200 * 2 = 400 px/s.
		swipeThresholdVelocity = Math.round(SWIPE_THRESHOLD_VELOCITY * (metrics.densityDpi / 160f));
	}

	/**
	 * Creation through data provided by callback method.
	 * 
	 * @param callback
	 *            The implementation of the callback methods.
	 */
	public void create(IDDImgLoadCallback callback, int _numCovers, int _currentIndex) {
		// Clears any earlier covers and pending ticks first, so create can be called again on the
		// same instance.
		destroy();
		if (callback == null)
			return;

		// A negative or zero count leaves the gallery empty, with no detectors or covers.
		numCovers = Math.max(_numCovers, 0);
		if (numCovers == 0)
			return;

		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		myGestureDetector = new GestureDetector(new MyGestureDetector());

		// Clamps the start index into 0..numCovers-1; for 5 covers an index of 9 becomes 4.
		currentIndex = Math.max(Math.min(_currentIndex, _numCovers - 1), 0);
		callBack = callback;
		parentView = this;
		imgCenter = new ViewCover(getContext());
		addView(imgCenter);
		imgLeft = new ViewCover(getContext());
		addView(imgLeft);
		imgRight = new ViewCover(getContext());
		addView(imgRight);
	}

	/**
	 * Upon destroying the image holders are allowed to remove the image data.
	 */
	public void destroy() {
		_stepTo = Step.NONE;
		mode = GalleryState.NONE;
		// Stops the repeating tick so it no longer runs against covers that are about to be
		// nulled.
		mHandler.removeCallbacks(tick);
		currentIndex = 0;
		callBack = null;

		if (imgCenter != null) {
			removeView(imgCenter);
			imgCenter.setImageBitmap(null);
			imgCenter.destroy();
			imgCenter = null;
		}
		if (imgLeft != null) {
			removeView(imgLeft);
			imgLeft.setImageBitmap(null);
			imgLeft.destroy();
			imgLeft = null;
		}
		if (imgRight != null) {
			removeView(imgRight);
			imgRight.setImageBitmap(null);
			imgRight.destroy();
			imgRight = null;
		}

		parentView = null;
		numCovers = 0;
		// A pinch on the emptied gallery reaches no cover; onLayout sets the listener again.
		setOnTouchListener(null);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_MOVE) {
			// Inside a scroll view, the parent must be told not to intercept
			// the motion events of a multi-touch view.
			if (this.getParent() != null) {
				this.getParent().requestDisallowInterceptTouchEvent(true);
			}
		}

		// Both detectors see every event before the state switch, so pinches and flings can change
		// mode first.
		mScaleDetector.onTouchEvent(event);

		myGestureDetector.onTouchEvent(event);

		if (mode == GalleryState.DRAG || mode == GalleryState.READY || mode == GalleryState.ANIM) {
			// initalizes on move, so that we avoid permanent writing on
			// actionDownPoint
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mode == GalleryState.READY || mode == GalleryState.ANIM) {
					actionDownPoint.x = event.getX();
					actionDownPoint.y = event.getY();
					mode = GalleryState.DRAG;
				}
				// Returning false on down lets the event bubble up to the parent.
				return false; // upward bubble
			case MotionEvent.ACTION_UP:
				mode = GalleryState.ANIM;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == GalleryState.READY) {
					actionDownPoint.x = event.getX();
					actionDownPoint.y = event.getY();
					mode = GalleryState.DRAG;
				}

				// The force is the finger travel since the last move event, not since the first
				// touch.
				force.x = event.getX() - actionDownPoint.x;
				force.y = event.getY() - actionDownPoint.y;

				// Past the move range the motion is damped by rubberBandFactor.
				if (imgPos.x > imgCenter.moveRange.left) {
					force.x *= rubberBandFactor;
				} else if (imgPos.x < -imgCenter.moveRange.right) {
					force.x *= rubberBandFactor;
				}

				if (imgPos.y > imgCenter.moveRange.top) {
					force.y *= rubberBandFactor;
				} else if (imgPos.y < -imgCenter.moveRange.bottom) {
					force.y *= rubberBandFactor;
				}

				imgPos.x += force.x;
				imgPos.y += force.y;

				setTransformForAll(imgPos);

				// Resetting the reference point makes each move add only its own delta.
				actionDownPoint.x = event.getX();
				actionDownPoint.y = event.getY();
				break;
			}
			// short taps are passed on so they can act as clicks
			if (event.getAction() == MotionEvent.ACTION_UP
					&& (event.getEventTime() - event.getDownTime() < 100)) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	/**
	 * Method called by a drag process. Image will be flung to the next
	 * available image, if present.
	 */
	public void gotoNext() {
		if (mode == GalleryState.READY || mode == GalleryState.ANIM || mode == GalleryState.DRAG) {
			// The step needs an image at currentIndex + 1, so it requires currentIndex + 2 <=
			// numCovers.
			if (currentIndex + 2 <= numCovers) {
				_stepTo = Step.NEXT;
				mode = GalleryState.SWIPE;
			}
		}
	}

	/**
	 * Method called by a drag process. Image will be flung to the previous
	 * available image, if present.
	 */
	public void gotoPrev() {
		if (mode == GalleryState.READY || mode == GalleryState.ANIM || mode == GalleryState.DRAG) {
			if (currentIndex - 1 >= 0) {
				_stepTo = Step.PREV;
				mode = GalleryState.SWIPE;
			}
		}
	}

	/**
	 * Executes the image change callback.
	 */
	private void announceIndexChange() {
		if (callBack != null) {
			callBack.currentPictureChanged(currentIndex);
		}
	}

	/**
	 * The callback way of loading bitmaps and attaching them to this instance.
	 */
	public void setBitmapByIndex(int index, Bitmap bmp) {
		// Bitmaps that arrive before the first measure, or after destroy, are dropped.
		if (mode == GalleryState.NONE) {
			return;
		}
		if (bmp == null || bmp.isRecycled()) {
			return;
		}

		// Only bitmaps for the current index or its direct neighbours are taken; any other index
		// is ignored.
		if (index == currentIndex) {
			imgCenter.addCover(bmp);
			// Centering on the center cover's move range; a new center bitmap resets any drag or
			// zoom offset.
			imgPos.x = -imgCenter.moveRange.exactCenterX();
			imgPos.y = -imgCenter.moveRange.exactCenterY();
		} else if (index == currentIndex + 1 && currentIndex + 1 < numCovers) {
			imgRight.addCover(bmp);
		} else if (index == currentIndex - 1 && currentIndex - 1 >= 0) {
			imgLeft.addCover(bmp);
		}

		setTransformForAll(imgPos);
	}

	/**
	 * The covers are positioned and eventually, the start animation is fired
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// returns if the images are not ready
		if (imgCenter == null || imgLeft == null || imgRight == null)
			return;

		// returns if this view is not meaured itself
		if (getMeasuredWidth() <= 0 || getMeasuredHeight() <= 0)
			return;

		// in this case, fetch images
		if (mode == GalleryState.NONE) {
			if (callBack == null) {
				return;
			}

			setOnTouchListener(this);
			// Starts the 33 ms tick loop after a 1 s delay; the loop runs until destroy.
			mHandler.postDelayed(tick, 1000);
			// Stores the size so later measures can detect a change.
			p.x = getMeasuredWidth();
			p.y = getMeasuredHeight();
			mode = GalleryState.READY;

			// fetch the bitmaps
			callBack.getBitmapByIndex(currentIndex, imgCenter);

			if (currentIndex + 1 < numCovers) {
				callBack.getBitmapByIndex(currentIndex + 1, imgRight);
			}
			if (currentIndex - 1 >= 0) {
				callBack.getBitmapByIndex(currentIndex - 1, imgLeft);
			}

			announceIndexChange();

		} else {
			// in this case, only move the covers etc.
			if (p.x != getMeasuredWidth() || p.y != getMeasuredHeight()) {
				p.x = getMeasuredWidth();
				p.y = getMeasuredHeight();

				imgCenter.doMeasuring();
				imgLeft.doMeasuring();
				imgRight.doMeasuring();

				imgPos.x = -imgCenter.moveRange.exactCenterX();
				imgPos.y = -imgCenter.moveRange.exactCenterY();

				setTransformForAll(imgPos);
				mode = GalleryState.READY;
			}
		}
	}

	/**
	 * Positions the center view and places the left and right views beside
	 * it, separated by the spacing.
	 */
	private void setTransformForAll(PointF _imgPos) {
		imgCenter.transformImageBitmap(_imgPos);

		PointF tmpPoint = new PointF();
		// The left cover sits one gap and its own width to the left of the center image's
		// position.
		tmpPoint.x = _imgPos.x
				- spaceBetweenImages
				- imgLeft.getScaledWidth()
				+ Math.min((float) imgCenter.moveRange.left, (float) imgLeft.moveRange.left);
		tmpPoint.y = -imgLeft.moveRange.exactCenterY();
		imgLeft.transformImageBitmap(tmpPoint);

		tmpPoint.x = _imgPos.x
				+ spaceBetweenImages
				+ imgCenter.getScaledWidth()
				- Math.min((float) imgCenter.moveRange.left, (float) imgRight.moveRange.left);
		tmpPoint.y = -imgRight.moveRange.exactCenterY();
		imgRight.transformImageBitmap(tmpPoint);
	}

	/**
	 * This is idle tick handler, dealing with the case, when something is to
	 * move around.
	 */
	private void handleTick() {
		if (mode == GalleryState.SWIPE) {
			float forceX = 0;
			if (_stepTo == Step.NEXT) {
				// Each tick covers 30% of the remaining distance to the target, so movement slows
				// as it nears it.
				forceX = (float) ((spaceBetweenImages
						+ imgCenter.getScaledWidth()
						+ -Math.min((float) imgCenter.moveRange.left,
								(float) imgRight.moveRange.left) + imgRight.moveRange.left + imgPos.x) * 0.3);
				imgPos.x -= forceX;
				setTransformForAll(imgPos);
			} else if (_stepTo == Step.PREV) {
				forceX = (float) ((spaceBetweenImages + imgLeft.getScaledWidth()
						+ -Math.min((float) imgCenter.moveRange.left, (float) imgLeft.moveRange.left)
						- imgLeft.moveRange.left - imgPos.x) * 0.3);
				imgPos.x += forceX;
				setTransformForAll(imgPos);
			}
			// Once the step is below 0.1 px the swipe counts as finished and the bitmaps are
			// rotated.
			if (forceX < 0.1) {
				// getImageBitmap also empties and hides each cover, so all three must be read
				// before any is refilled.
				Bitmap bmpL = imgLeft.getImageBitmap();
				Bitmap bmpC = imgCenter.getImageBitmap();
				Bitmap bmpR = imgRight.getImageBitmap();

				// shift bitmaps for the next use
				if (_stepTo == Step.NEXT) {
					currentIndex++;
					imgLeft.addCover(bmpC);
					imgCenter.addCover(bmpR);
					// The cover at the edge is hidden until the callback supplies the new
					// neighbour.
					imgRight.deactivate();

					if (currentIndex + 1 < numCovers) {
						callBack.getBitmapByIndex(currentIndex + 1, imgRight);
					}

				} else if (_stepTo == Step.PREV) {
					currentIndex--;
					imgRight.addCover(bmpC);
					imgCenter.addCover(bmpL);
					imgLeft.deactivate();

					if (currentIndex - 1 >= 0) {
						callBack.getBitmapByIndex(currentIndex - 1, imgLeft);
					}
				}

				imgPos.x = -imgCenter.moveRange.exactCenterX();
				imgPos.y = -imgCenter.moveRange.exactCenterY();
				setTransformForAll(imgPos);
				mode = GalleryState.READY;
				announceIndexChange();
			}

		} else if (mode == GalleryState.ANIM) {
			// With decay 0.9 a release velocity of 10 px per tick drops to 9, then 8.1, and so on.
			force.x *= decay;
			force.y *= decay;
			imgPos.x += force.x;
			imgPos.y += force.y;

			// At minimum scale the image always springs back to its center.
			if (imgCenter.getMinScaleFactor() == imgCenter.getScaleFactor()) {
				// image at its minimum scale: pull it back to the center
				bounceForce = (imgPos.x + imgCenter.moveRange.exactCenterX()) * bounce;
				imgPos.x -= bounceForce;
				bounceForce = (imgPos.y + imgCenter.moveRange.exactCenterY()) * bounce;
				imgPos.y -= bounceForce;

			} else {

				// zoomed in: bounce back once moved past the move range
				if (imgPos.x > imgCenter.moveRange.left) {
					bounceForce = imgPos.x + imgCenter.moveRange.left;
					imgPos.x -= bounceForce * bounce;
				} else if (imgPos.x < -imgCenter.moveRange.right) {
					bounceForce = imgPos.x + imgCenter.moveRange.right;
					imgPos.x -= bounceForce * bounce;
				}

				if (imgPos.y > imgCenter.moveRange.top) {
					bounceForce = imgPos.y + imgCenter.moveRange.top;
					imgPos.y -= bounceForce * bounce;
				} else if (imgPos.y < -imgCenter.moveRange.bottom) {
					bounceForce = imgPos.y + imgCenter.moveRange.bottom;
					imgPos.y -= bounceForce * bounce;
				}
			}
			setTransformForAll(imgPos);
		}
	}

	private enum GalleryState {
		NONE, READY, DRAG, ZOOM, ANIM, SWIPE
	}

	private enum Step {
		NONE, PREV, NEXT
	}

	/**
	 * The tick re-posts itself before its work runs, so an exception in handleTick does not stop
	 * the loop.
	 */
	private Runnable tick = new Runnable() {
		public void run() {
			mHandler.removeCallbacks(tick);
			mHandler.postDelayed(tick, 33);
			handleTick();
		}
	};

	/**
	 * Extended ImageView
	 */
	private class ViewCover extends ImageView {
		/**
		 * The Image contained in this ImageView.
		 */
		private Bitmap _bmp;
		private Matrix _matrix = new Matrix();
		private Point _picSize = new Point();

		private float _scaleFactor = 1.0f;
		private float _minScaleFactor = 1.0f;
		private float _maxScaleFactor = 1.0f;

		/**
		 * The rect this bitmap can move in
		 */
		public Rect moveRange = new Rect();

		/**
		 * Holds the measured dimensions of the parent view.
		 */
		private Point _dimen = new Point();

		/**
		 * Signalizes if this cover has an image assigned to.
		 */
		private boolean _active = false;

		public ViewCover(Context context) {
			super(context);
			setImageMatrix(_matrix);
			setScaleType(ScaleType.MATRIX);
		}

		public float getScaledWidth() {
			return (float) _picSize.x * _scaleFactor;
		}

		public float getScaledHeight() {
			return (float) _picSize.y * _scaleFactor;
		}

		public float getScaleFactor() {
			return _scaleFactor;
		}

		public float getMinScaleFactor() {
			return _minScaleFactor;
		}

		public float getMaxScaleFactor() {
			return _maxScaleFactor;
		}

		/**
		 * This hands the bitmap over to the caller and leaves the cover empty and hidden.
		 */
		public Bitmap getImageBitmap() {
			Bitmap bmp = _bmp;
			super.setVisibility(INVISIBLE);
			super.setImageBitmap(null);
			this._bmp = null;
			return bmp;
		}

		public void setScaleFactor(float scaleFactor) {
			setScaleFactor(scaleFactor, null);
		}

		/**
		 * The factor is clamped to the min..max range taken from the last doMeasuring.
		 */
		public void setScaleFactor(float scaleFactor, PointF p) {
			this._scaleFactor = Math.min(Math.max(scaleFactor, this._minScaleFactor),
					this._maxScaleFactor);

			// adjusting the move range
			moveRange.top = 0;
			moveRange.left = 0;
			// A positive right or bottom is how far the scaled image overhangs the view.
			moveRange.right = (int) (_picSize.x * _scaleFactor) - parentView.getMeasuredWidth();
			moveRange.bottom = (int) (_picSize.y * _scaleFactor) - parentView.getMeasuredHeight();

			// A smaller image gets a range of half the negative gap on both sides, which centers
			// it; a gap of 100 px gives left = right = -50.
			if (moveRange.right < 0)
				moveRange.left = moveRange.right = (int) (moveRange.right * 0.5f);

			if (moveRange.bottom < 0)
				moveRange.top = moveRange.bottom = (int) (moveRange.bottom * 0.5f);

			if (p == null) {
				transformImageBitmap(new PointF(-moveRange.exactCenterX(), -moveRange
						.exactCenterY()));
			} else {
				transformImageBitmap(new PointF(p.x, p.y));
			}
		}

		public void destroy() {
			super.setImageBitmap(null);
			_bmp = null;
			_scaleFactor = 1.0f;
			_maxScaleFactor = 1.0f;
			_minScaleFactor = 1.0f;
			moveRange.top = 0;
			moveRange.left = 0;
			moveRange.right = 0;
			moveRange.bottom = 0;
			_picSize.x = 0;
			_picSize.y = 0;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The cover always takes the gallery's full measured size.
			setMeasuredDimension(parentView.getMeasuredWidth(), parentView.getMeasuredHeight());
		}

		public void deactivate() {
			_active = false;
			super.setVisibility(INVISIBLE);
		}

		/**
		 * An inactive cover stays invisible whatever visibility is requested.
		 */
		@Override
		public void setVisibility(int visibility) {
			if (!_active)
				super.setVisibility(INVISIBLE);
			else
				super.setVisibility(visibility);
		}

		public void addCover(Bitmap bmp) {
			if (bmp == null || bmp.isRecycled())
				return;
			super.setImageBitmap(null);
			this._bmp = bmp;
			super.setImageBitmap(_bmp);
			super.setVisibility(VISIBLE);
			doMeasuring();
		}

		/**
		 * We need to manually insert the measuring, because the
		 * parentView.getMeasuredWidth() seems to change its values asynchronous
		 * in respect to init process of this class or onMeasure call
		 */
		public void doMeasuring() {
			if (_bmp == null) {
				return;
			}

			_dimen.x = parentView.getMeasuredWidth();
			_dimen.y = parentView.getMeasuredHeight();

			_picSize.x = _bmp.getWidth();
			_picSize.y = _bmp.getHeight();

			float scaleFactorX = (float) parentView.getMeasuredWidth() / (float) _picSize.x;
			float scaleFactorY = (float) parentView.getMeasuredHeight() / (float) _picSize.y;
			// The minimum scale fits the whole image in the view; 800x400 in a 400x400 view gives
			// 0.5.
			_minScaleFactor = Math.min(scaleFactorX, scaleFactorY);

			// The maximum is at least 4x, and never below the fit scale.
			_maxScaleFactor = Math.max(maxZoomFactor, _minScaleFactor);

			setScaleFactor(_minScaleFactor);

			_active = true;
		}

		public void transformImageBitmap(PointF p) {
			if (_bmp == null) {
				return;
			}
			_matrix.setScale(_scaleFactor, _scaleFactor);
			_matrix.postTranslate(p.x, p.y);

			setImageMatrix(_matrix);
			invalidate();
		}
	}

	/**
	 * This internal class handles the pinch-zoom gesture.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * This float and the following variables are collecting data which
		 * helps us to refine the zoom effect.
		 */
		private float startScaleFactor = 0.0f;
		private float newPosX = 0.0f;
		private float newPosY = 0.0f;
		private float focusPosX = 0.0f;
		private float focusPosY = 0.0f;
		private float focusOffsetX = 0.0f;
		private float focusOffsetY = 0.0f;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			imgLeft.setVisibility(INVISIBLE);
			imgRight.setVisibility(INVISIBLE);
			mode = GalleryState.ZOOM;

			startScaleFactor = imgCenter.getScaleFactor();
			// A pinch that ends before any onScale keeps the image where it is.
			newPosX = imgPos.x;
			newPosY = imgPos.y;

			focusPosX = detector.getFocusX();
			focusPosY = detector.getFocusY();

			// This reduces to the focus point relative to the image's left edge.
			focusOffsetX = imgCenter.getScaledWidth()
					- (imgCenter.getScaledWidth() - (detector.getFocusX() - imgPos.x));
			focusOffsetY = imgCenter.getScaledHeight()
					- (imgCenter.getScaledHeight() - (detector.getFocusY() - imgPos.y));

			return super.onScaleBegin(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float mScaleFactor = detector.getScaleFactor();

			float newScaleFactor = mScaleFactor * startScaleFactor;
			newScaleFactor = Math.min(Math.max(newScaleFactor, imgCenter.getMinScaleFactor()),
					imgCenter.getMaxScaleFactor());
			// After clamping, the effective ratio is recomputed so the position stays consistent
			// at the limits.
			mScaleFactor = newScaleFactor / startScaleFactor;

			// new position
			float correctionX = focusOffsetX * mScaleFactor - focusOffsetX;
			float correctionY = focusOffsetY * mScaleFactor - focusOffsetY;

			newPosX = imgPos.x - correctionX - (focusPosX - detector.getFocusX());
			newPosY = imgPos.y - correctionY - (focusPosY - detector.getFocusY());

			imgCenter.setScaleFactor(newScaleFactor, new PointF(newPosX, newPosY));

			return super.onScale(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			imgLeft.setVisibility(VISIBLE);
			imgRight.setVisibility(VISIBLE);
			// The final pinch position becomes the base for later drags.
			imgPos.x = newPosX;
			imgPos.y = newPosY;
			mode = GalleryState.READY;

			super.onScaleEnd(detector);
		}
	}
}
