/*
 * Shows the image tile supplied by an image mediator in a custom Android view, with swiping
 * between neighbouring tiles, pinch and double-tap zoom, and animated returns to rest. Touch
 * events go first to a GestureDetector, whose listener is built by reflection from a static class.
 * Pointer-down and up events the detector does not consume set up a pinch, turn the page or reset
 * the scale. onDraw advances the active animation, which writes the shared offsets and scale, then
 * draws the current tile and, during a swipe at scale 1, the neighbour beside it. Per-tile
 * renderers come from getRenderer and live in a small identity-keyed cache that is cleared on size
 * changes, zoom steps and page turns.
 */
package com.lorsalor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;
import android.widget.Toast;

import com.lorsalor.image.media.ExtendedMetadata;
import com.lorsalor.image.media.MediaSource;
import com.lorsalor.image.media.Metadata;
import com.lorsalor.overlay.Location;
import com.lorsalor.overlay.LocationOverlay;
import com.lorsalor.overlay.TagOverlay;
import com.lorsalor.util.Tags;
import com.lorsalor.widget.media.tiled.TiledTile;
import com.lorsalor.widget.render.MatrixRenderer;
import com.lorsalor.widget.render.PlaceholderRenderer;
import com.lorsalor.widget.render.Renderer;
import com.lorsalor.widget.render.ScaledRenderer;
import com.lorsalor.widget.render.SimpleRenderer;
import com.lorsalor.widget.render.TiledRenderer;

import java.lang.reflect.Constructor;
import java.util.List;

@SuppressLint("ShowToast")
public class PhotoViewer extends View implements TileListener {
	/**
	 * Shared by every instance; listenerSetter instantiates it for each view, so changing it
	 * affects viewers built afterwards.
	 */
	private static Class<? extends GestureDetector.OnGestureListener> listenerClass = TapListener.class;

	/**
	 * When a view is given, its detector is rebuilt later on the UI thread by posting
	 * listenerSetter, not during this call.
	 */
	public static void setListenerClass(Class<? extends GestureDetector.OnGestureListener> listenerClass, PhotoViewer view) {
		PhotoViewer.listenerClass = listenerClass;
		if (view != null) {
			view.post(view.listenerSetter);
		}
	}

	private final ViewConfiguration viewConfig;
	private final int touchSlop;
	private final int edgeOffset;
	private final boolean overlaysEnabled;
	private final Toast zoomToast;

	private int overlayTopMin;
	private ImageMediator imageMediator;
	private Animation animation;
	private ViewListener listener;
	private GestureDetector gestureDetector;
	private OverlayProvider overlayProvider;
	private long lastTapTime;
	private final int animationDuration = 250;
	private Runnable listenerSetter = new Runnable() {
		@Override
		public void run() {
			try {
				GestureDetector.OnGestureListener listener = null;
				// Takes the first public constructor that has no parameters or only a PhotoViewer
				// parameter, which is how an inner class such as TapListener receives its
				// enclosing view; any exception is printed and swallowed.
				Constructor<?>[] constructors = PhotoViewer.listenerClass.getConstructors();
				for (Constructor<?> constructor : constructors) {
					Class<?>[] pTypes = constructor.getParameterTypes();
					if (pTypes.length == 0) {
						listener = PhotoViewer.listenerClass.newInstance();
						break;
					} else if (pTypes.length == 1 && pTypes[0] == PhotoViewer.class) {
						listener = (GestureDetector.OnGestureListener)constructor.newInstance(PhotoViewer.this);
						break;
					}
				}
				setOnGestureListener(listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public PhotoViewer(Context context) {
		this(context, null);
	}

	public PhotoViewer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings("deprecation")
	public PhotoViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		viewConfig = ViewConfiguration.get(context);
		// Doubled slop is the horizontal drag distance an ACTION_UP must exceed at scale 1 to turn
		// the page.
		touchSlop = 2 * viewConfig.getScaledTouchSlop();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		setDrawingCacheEnabled(false);
		// Negative gap used by computeOffset when neither tile has an inset; at 320 dpi it is -80,
		// leaving an 80 px gap between pages.
		edgeOffset = -context.getResources().getDisplayMetrics().densityDpi / 4;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Hint overlays stay enabled while this counter, default 3, is positive; getRenderer
		// lowers it each time it attaches them.
		overlaysEnabled = preferences.getInt("gestureOverlayInt", 3) > 0;
		// Run synchronously so gestureDetector exists before the first touch event reaches
		// onTouchEvent.
		listenerSetter.run();
		// One toast is reused so that repeated zoom steps update its text instead of queuing new
		// toasts.
		zoomToast = Toast.makeText(context, "", Toast.LENGTH_LONG);
	}

	public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
		gestureDetector = new GestureDetector(getContext(), listener, null, false);
		// The provider is kept only when overlays are enabled; getRenderer consumes it once and
		// then drops it.
		if (overlaysEnabled && listener instanceof OverlayProvider) {
			overlayProvider = (OverlayProvider)listener;
		}
	}

	/**
	 * Must be called before any touch or draw, since onTouchEvent and onDraw use the mediator
	 * without a null check.
	 */
	public void setImageMediator(ImageMediator mediator) {
		imageMediator = mediator;
		imageMediator.attach(this);
	}

	public void setListener(ViewListener listener) {
		this.listener = listener;
	}

    public void setOverlayTopMin(int overlayTopMin) {
        this.overlayTopMin = overlayTopMin;
    }

	/**
	 * Clearing the cache makes every tile get a new renderer, with its tag and location overlays,
	 * on the next draw.
	 */
	public void setMediaMetadata(boolean available) {
		imageMediator.setMetadataLoaded(available);
		cache.clear();
	}

	/**
	 * The sign of direction picks the neighbour. With no neighbour, a resting page is nudged a
	 * sixteenth of the width (67 px at 1080) and ScrollAnimation bounces it back to 0. Otherwise
	 * the new tile starts where it was drawn beside the old one: at width 1080, no insets, 320 dpi
	 * and direction -200, computeOffset gives 1080+80-200 = 960. After advance it becomes current
	 * and slides from 960 to 0.
	 */
	public void scrollPage(int direction) {
		Tile currentTile = imageMediator.getCurrentTile();
		if (currentTile != null) {
			BitmapTile tile = imageMediator.getTileAt(direction);
			if (tile == null) {
				if (offsets[0] == 0) {
					offsets[0] = (direction < 0 ? -1 : 1) * (getMeasuredWidth() >> 4);
				}
				animation = new ScrollAnimation();
			} else {
				Renderer fRenderer = getRenderer(currentTile, true);
				Renderer sRenderer = getRenderer(tile, false);
				// Only the two tiles of the transition are kept, so neither renderer is evicted
				// mid-slide.
				cache.clear();
				cache.put(currentTile, fRenderer);
				cache.put(tile, sRenderer);
				int startX = computeOffset(fRenderer.getInsetX(), sRenderer.getInsetX(), direction);
				offsets[0] = startX;
				animation = new ScrollAnimation();
				imageMediator.advance(direction);
			}
			invalidate();
		}
	}

	/**
	 * Needs at least two pointers; it is only called on ACTION_POINTER_DOWN.
	 */
	private float getPointerDistance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		float distance = (float)Math.sqrt(dx * dx + dy * dy);
		return distance;
	}

	/**
	 * Captured when a second finger goes down: the pinch start distance and scale, and the focus
	 * relative to the image origin and the offsets at that moment.
	 */
	private float startDistance, startScale;
	private float pivotOffsetX, pivotOffsetY;
	private float savedOffsetX, savedOffsetY;

	private float scale = 1.0f;
	/**
	 * NaN marks "no pinch in progress"; getRenderer and onDraw test it through hasNoFocus.
	 */
	private float focusX = Float.NaN;
	private float focusY;

	private void setInitialValues(MotionEvent event) {
		focusX = (event.getX(0) + event.getX(1)) / 2;
		focusY = (event.getY(0) + event.getY(1)) / 2;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateSize(w, h);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Hidden views report a 0x0 size to the mediator, and showing the view again restores the
		// measured size; both paths drop every cached renderer.
		if (getParent() != null) {
			int w = visibility == View.VISIBLE ? getMeasuredWidth() : 0;
			int h = visibility == View.VISIBLE ? getMeasuredHeight() : 0;
			updateSize(w, h);
		}
	}

	private void updateSize(int w, int h) {
		cache.clear();
		if (imageMediator != null) {
			imageMediator.setSize(w, h);
		}
	}

	private void resetTouchState() {
		startDistance = 0f;
		startScale = 0f;
		focusX = Float.NaN;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking removes the pointer index bits so that secondary pointer actions compare equal
		// to the constants.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// Reset before the detector sees the event, so the pinch state ends even if the detector
		// consumes it.
		if (action == MotionEvent.ACTION_POINTER_UP) {
			resetTouchState();
		}
		// Only events the detector leaves unhandled drive pinch and paging, but the view listener
		// sees every event, and returning true keeps the gesture stream coming.
		if (!gestureDetector.onTouchEvent(event)) {
			switch (action) {
			case MotionEvent.ACTION_POINTER_DOWN:
				Tile currentTile = imageMediator.getCurrentTile();
				if (currentTile != null) {
					startDistance = getPointerDistance(event);
					startScale = scale;
					setInitialValues(event);
					Renderer renderer = getRenderer(currentTile, true);
					pivotOffsetX = focusX - renderer.getInsetX() - offsets[0];
					pivotOffsetY = focusY - renderer.getInsetY() - offsets[1];
					savedOffsetX = offsets[0];
					savedOffsetY = offsets[1];
					cache.clear();
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// Below scale 1 the zoom animates back to 1. At exactly 1, a drag past touchSlop
				// pages using the offset as direction, and a shorter one snaps offsets to 0. Above
				// 1 the current pan and zoom stay.
				if (scale < 1f) {
					resetScale(false);
				} else if (scale == 1f) {
					if (Math.abs(offsets[0]) > touchSlop) {
						scrollPage((int)offsets[0]);
					} else {
						resetScale(true);
					}
				}
				break;
			}
		}
		if (listener != null) {
			listener.onGestureEvent(event, action);
		}
		return true;
	}

	/**
	 * Does nothing at rest. The fast path jumps straight to scale 1 at origin; otherwise a
	 * ZoomAnimation is started unless one is already running.
	 */
	public void resetScale(boolean fast) {
		if (scale != 1f || offsets[0] != 0 || offsets[1] != 0) {
			imageMediator.cancelPending();
			cache.clear();
			if (fast) {
				scale = 1f;
				offsets[0] = offsets[1] = 0;
			} else if (!(animation instanceof ZoomAnimation)) {
				animation = new ZoomAnimation(animationDuration);
			}
			invalidate();
		}
	}

	private boolean hasNoFocus() {
		return Float.isNaN(focusX);
	}

	public float getScale() {
		return scale;
	}

	/**
	 * Keeps the focus point fixed: new offset = offset*k - (k-1)*(focus - inset). Going from 1 to
	 * 2 with offset 0, focus 540 and inset 40 gives -500; the result is clamped and reached over
	 * 300 ms.
	 */
	private void zoomAt(float scale, float focusXInset, float focusYInset, Renderer renderer) {
		cache.clear();
		float scaleChange = scale / this.scale;
		// Step off exactly 1 so the scaled renderer is chosen while zooming
		if (this.scale == 1) {
			this.scale = 1.00001f;
		}
		float scaledX = (float)Math.round(offsets[0] * scaleChange - (scaleChange - 1) * (focusXInset - renderer.getInsetX()));
		float scaledY = (float)Math.round(offsets[1] * scaleChange - (scaleChange - 1) * (focusYInset - renderer.getInsetY()));
		// A local array so clamping leaves the live offsets alone; ZoomAnimation reads those as
		// its start values.
		float[] offsets = {scaledX, scaledY};
		imageMediator.clampOffsets(offsets, scale);
		animation = new ZoomAnimation((int)offsets[0], (int)offsets[1], scale, 300);
		invalidate();
		showScaleToast();
	}

	/**
	 * Scale that removes the larger relative inset so the image fills the view. With insetY 300 on
	 * a 1920 px high view and insetX 0, it is 1920/1320 ≈ 1.45. Returns 1 with no tile or before
	 * measurement.
	 */
	public float getFullScreenScale() {
		Tile currentTile = imageMediator.getCurrentTile();
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		float newScale = 1.0f;
		if (currentTile != null && w != 0 && h != 0) {
			Renderer renderer = getRenderer(currentTile, true);
			int insetX = renderer.getInsetX();
			int insetY = renderer.getInsetY();
			newScale = Math.max(w / (w - (float)insetX * 2), h / (h - (float)insetY * 2));
		}
		return newScale;
	}

	/**
	 * Zooms about the view centre; ignored when the scale is unchanged, there is no tile, or the
	 * view is unmeasured.
	 */
	public void setScale(float newScale) {
		if (newScale != scale) {
			Tile currentTile = imageMediator.getCurrentTile();
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			if (currentTile != null && w != 0 && h != 0) {
				Renderer renderer = getRenderer(currentTile, true);
				zoomAt(newScale, getMeasuredWidth() / 2, getMeasuredHeight() / 2, renderer);
			}
		}
	}

	/**
	 * Pan position in pixels, written by gestures and animations and read by onDraw;
	 * overlayOffsets only ever receives an x value, so the neighbour is drawn with y 0.
	 */
	private float[] offsets = new float[2];
	private int[] drawOffsets = new int[2];
	private int[] overlayOffsets = new int[2];

	private int computeOffset(int surfaceInset, int overlayInset, int direction) {
		// The smaller inset lets the neighbour sit flush against the visible edge of the current
		// image; edgeOffset is used when both insets are zero.
		int inset = surfaceInset == 0 && overlayInset == 0 ? edgeOffset : Math.min(surfaceInset, overlayInset);
		int overlayOffset = direction < 0 ? getMeasuredWidth() - inset + direction : -getMeasuredWidth() + inset + direction;
		return overlayOffset;
	}

	/**
	 * Capacity 5 holds at most four renderers, because put clears on reaching the fourth slot.
	 */
	private RendererCache cache = new RendererCache(5);

	public class TapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			// The detector reports every event of the second tap, and lastTapTime is updated on
			// each, so only an event more than 500 ms after the previous one resets the scale.
			if (e.getEventTime() > lastTapTime + 500) {
				resetScale(false);
				if (listener != null) {
					listener.onScaleChanged(scale);
				}
			}
			lastTapTime = e.getEventTime();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return listener != null ? listener.onTapConfirmed() : false;
		}
	}

	private interface OverlayProvider {
		Drawable[] getOverlays();
	}

	/**
	 * A cached renderer is reused unless it is a placeholder. Otherwise the choice is: tiled tile
	 * gives TiledRenderer; missing bitmap gives a placeholder; rotation mismatch gives
	 * MatrixRenderer. A pinch with allowPlaceholder, any zoom, or a bitmap differing from the view
	 * in both width and height gives ScaledRenderer. Anything else gives SimpleRenderer: a
	 * 1080x1440 bitmap in a 1080x1920 view matches the width.
	 */
	private Renderer getRenderer(Tile tile, boolean allowPlaceholder) {
		Renderer renderer = cache.get(tile);
		if (renderer == null || renderer instanceof PlaceholderRenderer) {
			MediaSource source = tile.getMediaSource();
			if (tile instanceof TiledTile) {
				TiledTile tiledTile = (TiledTile)tile;
				renderer = new TiledRenderer(source, getMeasuredWidth(), getMeasuredHeight(), tiledTile);
				Log.d(Tags.TAG, "PhotoViewer.getRenderer() TiledRenderer Renderer");
			} else if (tile instanceof BitmapTile) {
				BitmapTile bitmapTile = (BitmapTile)tile;
				Bitmap bitmap = bitmapTile.getBitmap();
				if (bitmap == null) {
					// Keeps the existing placeholder rather than building another one while the
					// bitmap is still loading.
					if (renderer != null) {
						return renderer;
					}
					renderer = new PlaceholderRenderer(tile.getMediaSource(), getMeasuredWidth(), getMeasuredHeight());
				} else {
					if (source.getRotation() == bitmapTile.getRotation()) {
						if ((allowPlaceholder && !hasNoFocus()) || scale != 1 || (bitmap.getWidth() != getMeasuredWidth() && bitmap.getHeight() != getMeasuredHeight())) {
							Log.d(Tags.TAG, "PhotoViewer.getRenderer() Scaled Renderer");
							renderer = new ScaledRenderer(source, getMeasuredWidth(), getMeasuredHeight(), bitmapTile);
						} else {
							Log.d(Tags.TAG, "PhotoViewer.getRenderer() Simple Renderer");
							renderer = new SimpleRenderer(source, getMeasuredWidth(), getMeasuredHeight(), bitmapTile);
							// Hint overlays are attached to only one renderer per provider, then
							// the persisted counter is lowered.
							if (overlayProvider != null) {
								for (Drawable overlay : overlayProvider.getOverlays()) {
									renderer.addOverlay(overlay);
								}
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
								int count = preferences.getInt("gestureOverlayInt", 3) - 1;
								SharedPreferences.Editor editor = preferences.edit();
								editor.putInt("gestureOverlayInt", count);
								editor.commit();
								overlayProvider = null;
							}
						}
					} else {
						renderer = new MatrixRenderer(source, getMeasuredWidth(), getMeasuredHeight(), source.getRotation(), bitmapTile);
						Log.d(Tags.TAG, "PhotoViewer.getRenderer() Matrix Renderer");
					}
				}
				Metadata metadata = bitmapTile.getMetadata();
				if (metadata != null) {
					// Metadata-bearing tiles require the view listener to be set, since it is
					// called without a null check.
					List<String[]> tags = listener.queryTags(source, metadata);
					if (!tags.isEmpty()) {
						renderer.addOverlay(new TagOverlay(tags, getContext(), overlayTopMin));
					}
					if (metadata instanceof ExtendedMetadata) {
						Location location = ((ExtendedMetadata)metadata).getLocation();
                        if (location != null) {
                            renderer.addOverlay(new LocationOverlay(location, overlayTopMin));
                        }
					}
				}
			}
			// Placeholders are cached too; the next lookup replaces them once the bitmap exists.
			cache.put(tile, renderer);
		}
		return renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Advancing before drawing makes this frame use the new offsets and scale. Only
		// non-persistent animations, which here means zoom, report onAnimationEnd.
		if (animation != null) {
			if (animation.update()) {
				invalidate();
			} else {
				if (!animation.isPersistent() && listener != null) {
					listener.onAnimationEnd();
				}
				animation = null;
			}
		}
		super.onDraw(canvas);
		Tile currentTile = imageMediator.getCurrentTile();
		if (currentTile != null) {
			drawOffsets[0] = (int)offsets[0];
			drawOffsets[1] = (int)offsets[1];
			if (currentTile instanceof TiledTile) {
				TiledTile tiledTile = (TiledTile)currentTile;
				// While a tiled tile is incomplete, the mediator's next bitmap tile is drawn first
				// so the tiled renderer paints over it.
				if (!tiledTile.isComplete()) {
					BitmapTile nextTile = imageMediator.getNextTile();
					if (nextTile != null) {
						Renderer next = getRenderer(nextTile, true);
						next.draw(canvas, drawOffsets, scale);
					}
				}
			}
			Renderer current = getRenderer(currentTile, true);
			current.draw(canvas, drawOffsets, scale);
			// The neighbour is drawn only during a swipe at rest scale with no pinch, positioned
			// with the same computeOffset that scrollPage uses.
			if (scale == 1 && hasNoFocus() && offsets[0] != 0) {
				BitmapTile overlayTile = imageMediator.getTileAt(offsets[0]);
				if (overlayTile != null) {
					Renderer overlay = getRenderer(overlayTile, false);
					overlayOffsets[0] = computeOffset(current.getInsetX(), overlay.getInsetX(), drawOffsets[0]);
					overlay.draw(canvas, overlayOffsets, 1f);
				}
			}
		}
	}

	/**
	 * Percentage of the image's own pixels: base scale 0.5 and zoom 1.5 show 75%.
	 */
	private void showScaleToast() {
		float pixScale = imageMediator.getBaseScale() * scale;
		zoomToast.setText((int)(pixScale * 100 + 0.5f) + "%");
		zoomToast.show();
	}

	@Override
	public void onTileLoaded(Tile tile, boolean direct) {
		// Uses postInvalidate, which may be called from any thread.
		getRenderer(tile, direct);
		postInvalidate();
	}

	@Override
	public void onTileInvalidated(Tile tile, boolean direct) {
		// Holds the cache's own monitor, so the lookup, removal and rebuild run as one step
		// against other cache calls; placeholders are skipped because getRenderer replaces them
		// anyway.
		synchronized (cache) {
			Renderer renderer = cache.get(tile);
			if (renderer != null && !(renderer instanceof PlaceholderRenderer)) {
				cache.remove(tile);
				getRenderer(tile, direct);
				postInvalidate();
			}
		}
	}

	/**
	 * Fixed arrays searched linearly, with keys compared by identity.
	 */
	private static class RendererCache {
		private final Tile[] keys;
		private final Renderer[] values;
		private int size;

		RendererCache(int capacity) {
			keys = new Tile[capacity];
			values = new Renderer[capacity];
		}

		private synchronized void put(Tile tile, Renderer renderer) {
			int index = indexOf(tile);
			if (index == -1) {
				// When the next slot would be the last, everything is dropped and the new entry
				// goes to index 0.
				if (size + 1 == keys.length) {
					clear();
				}
				index = size++;
			}
			keys[index] = tile;
			values[index] = renderer;
		}

		/**
		 * A middle slot becomes a hole that still counts toward size; size shrinks only when the
		 * last entry is removed.
		 */
		private synchronized void remove(Tile tile) {
			int index = indexOf(tile);
			if (index >= 0) {
				keys[index] = null;
				values[index] = null;
				if (index + 1 == size) {
					size--;
				}
			}
		}

		private int indexOf(Tile tile) {
			for (int index = 0; index < size; index++) {
				if (tile == keys[index]) {
					return index;
				}
			}
			return -1;
		}

		private synchronized Renderer get(Tile tile) {
			int index = indexOf(tile);
			return index == -1 ? null : values[index];
		}

		private synchronized void clear() {
			for (int index = 0; index < size; index++) {
				keys[index] = null;
				values[index] = null;
			}
			size = 0;
		}
	}

	private interface Animation {
		boolean update();

		boolean isPersistent();
	}

	/**
	 * Linear interpolation: the d fields hold start minus target, and remain falls from 1 to 0.
	 * Going from scale 2 to 1, halfway gives 1.5.
	 */
	private class ZoomAnimation implements Animation {
		private final float tx, ty, ts;
		private final float dx, dy, ds;
		private final int duration;
		private final long startTime;

		private ZoomAnimation(int x, int y, float scale, int duration) {
			tx = x;
			ty = y;
			ts = scale;
			dx = offsets[0] - x;
			dy = offsets[1] - y;
			ds = PhotoViewer.this.scale - scale;
			this.duration = duration;
			startTime = System.currentTimeMillis();
		}

		private ZoomAnimation(int duration) {
			this(0, 0, 1, duration);
		}

		@Override
		public boolean update() {
			boolean more;
			int elapsed = (int)(System.currentTimeMillis() - startTime);
			more = elapsed < duration;

			if (more) {
				float remain = (float)(duration - elapsed) / duration;
				offsets[0] = tx + dx * remain;
				offsets[1] = ty + dy * remain;
				PhotoViewer.this.scale = ts + remain * ds;
			} else {
				// The final frame lands exactly on the target and clears the cache, so the
				// renderer type is chosen again for the final scale.
				offsets[0] = tx;
				offsets[1] = ty;
				PhotoViewer.this.scale = ts;
				cache.clear();
				showScaleToast();
			}
			return more;
		}

		@Override
		public boolean isPersistent() {
			return false;
		}
	}

	private class ScrollAnimation implements Animation {
		private final Scroller scroller;
		private final boolean pending;
		private final boolean persistent;

		/**
		 * Scrolls from the current offsets to 0 over 350 ms; it is persistent, so onDraw sends no
		 * onAnimationEnd.
		 */
		private ScrollAnimation() {
			this.scroller = new Scroller(getContext());
			int x = (int)offsets[0];
			int y = (int)offsets[1];
			scroller.startScroll(x, y, -x, -y, 350);
			pending = false;
			persistent = true;
		}

		@Override
		public boolean update() {
			scroller.computeScrollOffset();
			offsets[0] = scroller.getCurrX();
			offsets[1] = scroller.getCurrY();
			// Clamping applies only when zoomed, so paging at scale 1 may slide past the image
			// bounds.
			if (scale != 1) {
				imageMediator.clampOffsets(offsets, scale);
			}
			return !scroller.isFinished();
		}

		@Override
		public boolean isPersistent() {
			return persistent;
		}
	}

	/**
	 * Callbacks to the host: raw gesture events, the end of a zoom animation, double-tap scale
	 * changes, single taps, and the tag rows shown as an overlay for a tile's metadata.
	 */
	public interface ViewListener {
		void onGestureEvent(MotionEvent event, int action);

		void onAnimationEnd();

		void onScaleChanged(float newScale);

		boolean onTapConfirmed();

		List<String[]> queryTags(MediaSource source, Metadata metadata);
	}
}
