/*
 * An ImageButton that draws a circular progress ring inside its padding, then a state-aware inner
 * icon and an optional overlay drawable inside the ring. setProgress turns a 0–100 value into a
 * sweep angle and requests a redraw. onSizeChanged computes arcRect and iconBounds, and onDraw
 * reads both, so before the first layout both rectangles are empty and nothing visible is drawn.
 * drawableStateChanged and verifyDrawable keep the inner icon in step with the button's pressed
 * and focused states and let the icon invalidate this view.
 */
package com.alnoto.mine.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.alnoto.mine.appwall.res.ResourceMap;

public class CycleProgressView extends ImageButton {
    final String tag;
    final int maxProgress;
    final int fullDegrees;
    float sweepAngle;
    RectF arcRect;
    Rect iconBounds;
    Paint accentPaint;
    Drawable overlayDrawable;
    Drawable innerIcon;
    float strokeWidth;
    int progressColor;
    int progress;
    int startAngle;
    boolean showProgress;
    int offsetProgress;
    Paint offsetPaint;
    PaintFlagsDrawFilter drawFilter;
    Paint progressPaint;

    public CycleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.tag = "CycleProgressView";
        // A range of 100 against 360 degrees gives 3.6 degrees per progress unit, the factor used
        // in setProgress and onDraw.
        this.maxProgress = 100;
        this.fullDegrees = 360;
        this.sweepAngle = 0f;
        this.arcRect = new RectF(0f, 0f, 0f, 0f);
        this.iconBounds = new Rect();
        this.accentPaint = null;
        this.overlayDrawable = null;
        this.innerIcon = null;
        // These -1 values are overwritten later in the constructor before anything reads them.
        this.strokeWidth = -1f;
        this.progressColor = -1;
        this.progress = 0;
        // Canvas angles run clockwise from three o'clock, so 270 puts the start of the ring at
        // twelve o'clock.
        this.startAngle = 270;
        this.showProgress = true;
        this.offsetProgress = 0;
        this.offsetPaint = null;
        this.drawFilter = null;
        this.progressColor = 0xFF06AAF6;
        this.progressPaint = new Paint();
        // STROKE makes drawArc outline the ring instead of filling a wedge.
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setAntiAlias(true);
        this.progressPaint.setColor(this.progressColor);
        this.offsetPaint = new Paint();
        this.offsetPaint.setStyle(Paint.Style.STROKE);
        this.offsetPaint.setAntiAlias(true);
        this.offsetPaint.setColor(0xFF818F98);
        this.strokeWidth = 4f;
        // The same width is used in onSizeChanged to pull arcRect in by half a stroke, so the line
        // is not clipped at the view edge.
        this.progressPaint.setStrokeWidth(this.strokeWidth);
        this.offsetPaint.setStrokeWidth(this.strokeWidth);
        this.accentPaint = new Paint();
        this.accentPaint.setStyle(Paint.Style.STROKE);
        this.accentPaint.setAntiAlias(true);
        this.accentPaint.setColor(0xFFFFFF00);
        // The icon is looked up by resource name. If lookup or loading throws, innerIcon stays
        // null and onDraw skips it.
        int iconId = ResourceMap.getInstance().getDrawableId("mineapp_selector_inner_icon_cyclebtn");
        try {
            this.innerIcon = this.getResources().getDrawable(iconId);
            // The callback routes the drawable's own invalidations to this view, and
            // verifyDrawable must accept it for them to take effect.
            this.innerIcon.setCallback(this);
            if(this.innerIcon.isStateful()) {
                this.innerIcon.setState(this.getDrawableState());
            }

            this.postInvalidate();
        }
        catch(Throwable e) {
            e.printStackTrace();
        }

        // The filter adds anti-aliasing and bitmap filtering when the icon is drawn scaled into
        // iconBounds.
        this.drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Negative input clamps to 0 degrees and is stored as 0. Input of 100 or more draws a full
     * 360-degree ring but is stored unchanged. For example, 25 gives 25 × 3.6 = 90 degrees, a
     * quarter ring.
     */
    public final void setProgress(int progress) {
        this.offsetProgress = 0;
        if(progress < 0) {
            this.sweepAngle = 0f;
            progress = 0;
        }
        else if(progress >= this.maxProgress) {
            this.sweepAngle = this.fullDegrees;
        }
        else {
            this.sweepAngle = progress * 3.6f;
        }

        this.progress = progress;
        this.postInvalidate();
    }

    public final void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        this.postInvalidate();
    }

    /**
     * If loading fails, the error is printed and the previous overlay stays in place.
     */
    public final void setOverlayDrawable(int resId) {
        try {
            this.overlayDrawable = this.getResources().getDrawable(resId);
            this.postInvalidate();
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The inner icon is not the ImageButton's own drawable, so its state has to be pushed here by
     * hand.
     */
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if((this.innerIcon != null) && (this.innerIcon.isStateful())) {
            this.innerIcon.setState(this.getDrawableState());
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(this.showProgress) {
            if(this.offsetProgress > 0) {
                // Progress arc starts after the offset arc, which is drawn with its own paint
                canvas.drawArc(this.arcRect, this.offsetProgress * 3.6f + this.startAngle, this.sweepAngle, false, this.progressPaint);
                canvas.drawArc(this.arcRect, this.startAngle, this.offsetProgress * 3.6f, false, this.offsetPaint);
            }
            else {
                // useCenter is false, so this draws an open arc from the top, clockwise by
                // sweepAngle.
                canvas.drawArc(this.arcRect, this.startAngle, this.sweepAngle, false, this.progressPaint);
            }
        }

        if(this.innerIcon != null) {
            // The filter stays set on the canvas for the rest of this pass, so it also applies to
            // the overlay.
            canvas.setDrawFilter(this.drawFilter);
            // Bounds are set on every draw because onSizeChanged replaces iconBounds with a new
            // Rect.
            this.innerIcon.setBounds(this.iconBounds);
            this.innerIcon.draw(canvas);
        }

        // The overlay is drawn last, in the same bounds, so it sits on top of the icon.
        if(this.overlayDrawable != null) {
            this.overlayDrawable.setBounds(this.iconBounds);
            this.overlayDrawable.draw(canvas);
        }
    }

    /**
     * For each axis, EXACTLY keeps the spec size. Otherwise the button's drawable's intrinsic size
     * plus padding is used, or the spec size if there is no drawable. For example, wrap_content
     * with a 48px drawable and 4px padding on each side measures 56px.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        widthMeasureSpec = View.MeasureSpec.getSize(widthMeasureSpec);
        if((widthMode != View.MeasureSpec.EXACTLY) && (this.getDrawable() != null)) {
            widthMeasureSpec = this.getDrawable().getIntrinsicWidth() + this.getPaddingRight() + this.getPaddingLeft();
        }

        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        heightMeasureSpec = View.MeasureSpec.getSize(heightMeasureSpec);
        if((heightMode != View.MeasureSpec.EXACTLY) && (this.getDrawable() != null)) {
            heightMeasureSpec = this.getDrawable().getIntrinsicHeight() + this.getPaddingBottom() + this.getPaddingTop();
        }

        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        int paddingLeft = this.getPaddingLeft();
        int paddingRight = this.getPaddingRight();
        int paddingTop = this.getPaddingTop();
        int paddingBottom = this.getPaddingBottom();
        // Each edge is inset by padding, half the stroke and 2px. With width 100, no padding and
        // stroke 4, the ring spans left 4 to right 96.
        this.arcRect.set(paddingLeft+this.strokeWidth / 2f+2f, paddingTop+this.strokeWidth / 2f+2f, (width-paddingRight)-this.strokeWidth / 2f-2f, (height-paddingBottom)-this.strokeWidth / 2f-2f);
        // The icon sits 1px inside the ring rectangle, truncated to int. In the example above it
        // spans 5 to 95.
        this.iconBounds = new Rect(((int)(this.arcRect.left+1f)), ((int)(this.arcRect.top+1f)), ((int)(this.arcRect.right-1f)), ((int)(this.arcRect.bottom-1f)));
    }

    protected boolean verifyDrawable(Drawable drawable) {
        // Without this check, invalidations from the inner icon would be ignored.
        return this.innerIcon == drawable || super.verifyDrawable(drawable);
    }
}
