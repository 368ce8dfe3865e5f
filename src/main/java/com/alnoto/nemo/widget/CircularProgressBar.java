/*
 * Draws a circular progress ring behind a centered icon, and swaps the icon for a loading drawable
 * in the loading state. Progress from 0 to 100 is drawn in onDraw in one of two ways: as a stroked
 * arc using two Paints, or as the level of a progress drawable. Either one sits over a background
 * drawable or a full background circle. setState picks the icon and starts or stops the loading
 * drawable's animation. For a LayerDrawable that animation is an AlphaAnimation whose alpha onDraw
 * turns into a drawable level each frame before scheduling the next frame.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnoto.nemo.R;

public class CircularProgressBar extends RelativeLayout {
  static final boolean DEBUG = false;

  /**
   * Minimum gap between delayed invalidates before Jelly Bean: 1000 / 5 gives 200 ms, so about
   * five loading frames a second.
   */
  private static final int INVALIDATE_DELAY_MS = 1000 / 5;
  /** Drawable level is specified using a number between 0 -10000. */
  private static final int MAX_LEVEL = 10000;

  /** The maximum progress value. */
  public static final int MAX_PROGRESS = 100;
  /**
   * State codes for setState. Only STATE_LOADING is tested by value; any other code shows an icon,
   * with STATE_ACTIVE choosing activeIcon and every other code idleIcon.
   */
  public static final int STATE_NORMAL = 0;
  public static final int STATE_ACTIVE = 1;
  public static final int STATE_LOADING = 3;
  /**
   * Screen density, read in init; the default stroke width is 4 dp converted with it.
   */
  private float density;
  private Paint progressPaint;
  private Paint backgroundPaint;

  /**
   * Uptime of the last delayed invalidate posted by onDraw; used only before Jelly Bean.
   */
  private long lastInvalidateTime;
  /**
   * Held within 0..MAX_PROGRESS by setProgress.
   */
  private int progress;
  private int state = STATE_NORMAL;
  private Drawable progressBackground;
  private Drawable progressDrawable;
  private Drawable normalBackground;
  // Whether this progress bar is currently animating
  private boolean animating;
  private Drawable idleIcon;
  /**
   * Shown in STATE_LOADING; onDraw sets its level while animating is true, so it must be non-null
   * whenever the spinner runs.
   */
  private Drawable loadingDrawable;
  private Drawable activeIcon;
  private ImageView imageView;
  /**
   * The animation, interpolator and transformation are created lazily by startSpinner and reused
   * on every restart.
   */
  private AlphaAnimation alphaAnimation;
  private Interpolator interpolator;
  private Transformation transformation;

  /**
   * Square the arc is drawn in when radius is set; recomputed in onSizeChanged.
   */
  private Rect progressBounds = new Rect();
  /* -1 means the layout size is used. */
  private int radius;

  public CircularProgressBar(Context context) {
    this(context, null);
  }

  public CircularProgressBar(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.circularProgressBarStyle);
  }

  /**
   * Order matters here: init creates the paints, so the stroke and color setters must run after
   * it, and the default stroke width needs the density that init reads. Drawables set here get
   * bounds from a zero size, because there is no layout yet, and are placed again in
   * onSizeChanged.
   */
  public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Attribute indices into R.styleable.CircularProgressBar
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyle, 0);

    // A missing cpb_radius gives -1, which selects the layout-size mode.
    radius = a.getDimensionPixelOffset(R.styleable.CircularProgressBar_cpb_radius, -1);
    setProgress(a.getInteger(R.styleable.CircularProgressBar_cpb_progress, 0));
    setProgressDrawable(a.getDrawable(R.styleable.CircularProgressBar_cpb_progressDrawable));
    setProgressBackground(a.getDrawable(R.styleable.CircularProgressBar_cpb_progressBackground));
    normalBackground = a.getDrawable(R.styleable.CircularProgressBar_cpb_normalBackground);
    idleIcon = a.getDrawable(R.styleable.CircularProgressBar_cpb_idleIcon);
    loadingDrawable = a.getDrawable(R.styleable.CircularProgressBar_cpb_loadingDrawable);
    activeIcon = a.getDrawable(R.styleable.CircularProgressBar_cpb_activeIcon);

    // Centered icon child; setState replaces its drawable.
    ImageView imageView = new ImageView(context);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    imageView.setImageDrawable(activeIcon);
    addView(imageView, params);
    setGravity(Gravity.CENTER);
    this.imageView = imageView;
    init(context);

    setProgressStrokeWidth(a.getDimensionPixelOffset(R.styleable.CircularProgressBar_cpb_strokeWidth, (int)(4 * density)));
    setProgressColor(a.getColor(R.styleable.CircularProgressBar_cpb_progressColor, context.getResources().getColor(R.color.circular_progress_color)));
    setProgressBackgroundColor(a.getColor(R.styleable.CircularProgressBar_cpb_backgroundColor, context.getResources().getColor(R.color.circular_progress_bg_color)));

    a.recycle();
  }

  /**
   * Creates the two stroke Paints. backgroundPaint starts as a copy of progressPaint, so both
   * share anti-aliasing and stroke style, and only their colors and widths are set afterwards.
   */
  private void init(Context context) {
    density = context.getResources().getDisplayMetrics().density;
    progressPaint = new Paint();
    progressPaint.setAntiAlias(true);
    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setColor(context.getResources().getColor(R.color.circular_progress_color));

    backgroundPaint = new Paint(progressPaint);
    backgroundPaint.setMaskFilter(null);
  }

  /**
   * Clamps to 0..100, so -5 becomes 0 and 140 becomes 100, then redraws.
   */
  public void setProgress(int progress) {
    if (progress < 0)
      progress = 0;
    this.progress = (progress > MAX_PROGRESS) ? MAX_PROGRESS : progress;
    invalidate();
  }

  /**
   * Both rings get the same width, so the progress arc lies over the background circle.
   */
  public void setProgressStrokeWidth(int strokeWidth) {
    progressPaint.setStrokeWidth(strokeWidth);
    backgroundPaint.setStrokeWidth(strokeWidth);
  }

  public void setProgressColor(int progressColor) {
    progressPaint.setColor(progressColor);
  }

  public void setProgressBackgroundColor(int bgColor) {
    backgroundPaint.setColor(bgColor);
  }

  public void setState(int state) {
    // Repeating STATE_LOADING is ignored so the loading animation is not restarted; any other
    // state is applied again in full.
    if (state == this.state && state == STATE_LOADING) return;
    this.state = state;
    if (state == STATE_LOADING) {
      // The view background is cleared while loading; normalBackground is put back below when
      // leaving the state, if one is set.
      setBackgroundColor(Color.TRANSPARENT);
      imageView.setImageDrawable(loadingDrawable);
      startDrawableAnimation(loadingDrawable);
    }
    else {
      if (normalBackground != null) {
        setBackgroundDrawable(normalBackground);
      }
      stopDrawableAnimation(loadingDrawable);
      imageView.setImageDrawable(state == STATE_ACTIVE ? activeIcon : idleIcon);
    }
  }

  /**
   * Chooses how to animate by drawable type, in this order: an Animatable starts itself, a
   * Runnable is posted to this view's queue, and a LayerDrawable gets the alpha spinner. Any other
   * type, or null, is left still.
   */
  private void startDrawableAnimation(Drawable drawable) {
    if (drawable instanceof Animatable) {
      ((Animatable) drawable).start();
    }
    else if (drawable instanceof Runnable) {
      post((Runnable) drawable);
    }
    else if (drawable instanceof LayerDrawable) {
      startSpinner();
    }
  }

  /**
   * Mirrors startDrawableAnimation with the same type order, so each kind is stopped the way it
   * was started.
   */
  private void stopDrawableAnimation(Drawable drawable) {
    if (drawable instanceof Animatable) {
      ((Animatable) drawable).stop();
    }
    else if (drawable instanceof Runnable) {
      removeCallbacks((Runnable) drawable);
    }
    else if (drawable instanceof LayerDrawable) {
      stopSpinner();
    }
  }

  /**
   * Does nothing while the icon is not visible. Otherwise it sets animating so onDraw drives the
   * loading drawable's level, and resets the reused objects so a restart begins again from alpha
   * 0.
   */
  void startSpinner() {
    if (imageView.getVisibility() != VISIBLE) {
      return;
    }

    animating = true;
    if (interpolator == null) interpolator = new LinearInterpolator();
    if (transformation == null) {
      transformation = new Transformation();
    }
    else {
      transformation.clear();
    }
    if (alphaAnimation == null) {
      alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
    }
    else {
      alphaAnimation.reset();
    }
    // Alpha ramps 0 to 1 every 3.5 s without end, starting on the first drawn frame.
    alphaAnimation.setRepeatMode(Animation.RESTART);
    alphaAnimation.setRepeatCount(Animation.INFINITE);
    alphaAnimation.setDuration(3500L);
    alphaAnimation.setInterpolator(interpolator);
    alphaAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
    imageView.postInvalidate();
  }

  /**
   * Clearing animating ends the per-frame level updates and rescheduling in onDraw; the drawable
   * keeps its last level.
   */
  void stopSpinner() {
    animating = false;
    imageView.postInvalidate();
  }

  public void setProgressDrawable(Drawable d) {
    boolean needUpdate;
    // A replaced drawable loses its callback. A new drawable gets bounds for the current size, and
    // again in onSizeChanged.
    if (progressDrawable != null && d != progressDrawable) {
      progressDrawable.setCallback(null);
      needUpdate = true;
    }
    else {
      needUpdate = d != progressDrawable;
    }
    // This view becomes the drawable's callback so the drawable can ask it to redraw.
    if (d != null) {
      d.setCallback(this);
    }
    progressDrawable = d;
    if (needUpdate && d != null) {
      setDrawableBounds(getWidth(), getHeight(), d);
    }
  }

  public void setProgressBackground(Drawable d) {
    boolean needUpdate;
    // Same replacement rules as setProgressDrawable, applied to the drawable painted under the
    // progress.
    if (progressBackground != null && d != progressBackground) {
      progressBackground.setCallback(null);
      needUpdate = true;
    }
    else {
      needUpdate = d != progressBackground;
    }
    if (d != null) {
      d.setCallback(this);
    }
    progressBackground = d;
    if (needUpdate && d != null) {
      setDrawableBounds(getWidth(), getHeight(), d);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Skips the work when the size is unchanged.
    if (w == oldw && h == oldh) {
      return;
    }
    if (progressBackground != null) {
      setDrawableBounds(getWidth(), getHeight(), progressBackground);
    }
    if (progressDrawable != null) {
      setDrawableBounds(getWidth(), getHeight(), progressDrawable);
    }
    // With a radius set, the square is centered and capped at half the smaller side. For example,
    // w=200, h=100 and radius 60 give size min(60, 50) = 50 and bounds (50, 0, 150, 100).
    if (radius != -1) {
      int minSize = Math.min(w, h);
      int size = Math.min(radius, minSize / 2);
      progressBounds.left = (w - size * 2) / 2;
      progressBounds.top = (h - size * 2) / 2;
      progressBounds.right = progressBounds.left + size * 2;
      progressBounds.bottom = progressBounds.top + size * 2;
    }
  }

  @Override
  public int getSuggestedMinimumHeight() {
    // With no radius, the background's intrinsic height sets the minimum; otherwise the diameter
    // does. For example, radius 30 with 4 px padding top and bottom gives 68.
    int height = radius == -1 && progressBackground != null ?
        progressBackground.getIntrinsicHeight() :
        radius * 2;
    return Math.max(super.getSuggestedMinimumHeight(), height + getPaddingTop() + getPaddingBottom());
  }

  @Override
  public int getSuggestedMinimumWidth() {
    int width = radius == -1 && progressBackground != null ?
        progressBackground.getIntrinsicWidth() :
        radius * 2;
    return Math.max(super.getSuggestedMinimumWidth(), width + getPaddingLeft() + getPaddingRight());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int saveCount = canvas.getSaveCount();
    // restoreToCount with the count taken before save returns the canvas to its state on entry.
    canvas.save();
    drawProgress(canvas);
    long now = getDrawingTime();
    if (animating) {
      // Reads the animation's alpha at this frame's drawing time and maps it to a drawable level,
      // so alpha 0.25 gives level 2500.
      alphaAnimation.getTransformation(now, transformation);
      float alpha = transformation.getAlpha();
      loadingDrawable.setLevel((int) (alpha * MAX_LEVEL));
      // API 16+ schedules this view's next frame. Older versions post at most one delayed
      // invalidate of this view per INVALIDATE_DELAY_MS.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        postInvalidateOnAnimation();
      } else {
        long uptimeMillis = SystemClock.uptimeMillis();
        if (uptimeMillis - lastInvalidateTime >= INVALIDATE_DELAY_MS) {
          lastInvalidateTime = uptimeMillis;
          postInvalidateDelayed(INVALIDATE_DELAY_MS);
        }
      }
    }
    super.onDraw(canvas);
    canvas.restoreToCount(saveCount);
  }

  private void setDrawableBounds(int w, int h, Drawable drawable) {
    // The drawable is centered and capped by its intrinsic size and the circle's diameter. For
    // example, with w=200, h=100, no radius and an 80x80 drawable: size is 50, the cap is 100, and
    // the bounds are (60, 10, 140, 90).
    int size = this.radius == -1 ? Math.min(w, h) / 2 : Math.min(radius, Math.min(w, h) / 2);
    int width = drawable.getIntrinsicWidth() < size * 2 ? drawable.getIntrinsicWidth() : size * 2;
    int height = size * 2;
    if (drawable.getIntrinsicHeight() < height) height = drawable.getIntrinsicHeight();
    int left = (w - width) / 2;
    int top = (h - height) / 2;
    drawable.setBounds(left, top, left + width, top + height);
  }

  private void drawProgress(Canvas canvas) {
    // Nothing is drawn in the loading state; the loading drawable in the icon view takes its
    // place.
    if (state == STATE_LOADING) return;
    // The arc's square comes from progressBounds when a radius is set, otherwise from the progress
    // drawable's bounds; with neither, an empty RectF is used.
    Rect rect = null;
    if (radius != -1) {
      rect = progressBounds;
    }
    else if (progressDrawable != null) {
      rect = progressDrawable.getBounds();
    }
    // Equals progress times 3.6 degrees, so 25 gives 90 and 100 gives a full 360.
    float progressAngle = progress / 100.0f * 3.6f * 100;
    RectF oval = rect == null ? new RectF() : new RectF(rect);

    if (progressBackground != null) {
      // The background drawable draws in its own bounds from setDrawableBounds, not in the oval.
      progressBackground.draw(canvas);
    }
    else {
      canvas.drawArc(oval, 0f, 360f, false, backgroundPaint);
    }

    if (progressDrawable == null) {
      // Starts at 12 o'clock (-90°) and sweeps clockwise. The arc is drawn only when no progress
      // drawable is set; a progress drawable shows the progress as its level.
      canvas.drawArc(oval, -90f, progressAngle, false, progressPaint);
    }
    else {
      // Maps 0..100 onto the 0..10000 drawable level scale, so 40 gives 4000.
      progressDrawable.setLevel(progress * MAX_LEVEL / MAX_PROGRESS);
      progressDrawable.draw(canvas);
    }
  }
}
