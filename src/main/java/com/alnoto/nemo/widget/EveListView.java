/*
 * A ListView with a custom fast scroller and index view, and a locator drawable that jumps the
 * list to the adapter's current item when that item is scrolled out of view. Touch events go first
 * to the locator, then to the fast scroller, and only then to ListView; draw paints the locator
 * and the scroller over the list. The scroll listener is also kept here, so it and the fast
 * scroller receive the same onScroll values. setAdapter moves the data observer to the new
 * adapter, and after every data change the observer hands the index to the scroller again.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alnoto.nemo.adapter.ItemAdapter;
import com.alnoto.nemo.ringtone.Logger;

public class EveListView extends ListView {
  /**
   * On every data change, passes the index to the fast scroller again and shows it if fast
   * scrolling is on.
   */
  DataSetObserver dataSetObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      if (fastScroller != null) {
        fastScroller.setScrollIndex(scrollIndex);
        if (fastScrollEnabled && scrollIndex != null) {
          scrollIndex.setVisibility(View.VISIBLE);
        }
      }
    }
  };

  /**
   * The adapter as an ItemAdapter, or null for any other adapter; it supplies the locator's target
   * position.
   */
  private ItemAdapter<?> sectionAdapter;

  /**
   * Single-entry state sets used to press and release the locator drawable.
   */
  private static int[] PRESSED_STATE_SET = { android.R.attr.state_pressed };
  private static int[] NOT_PRESSED_STATE_SET = { -android.R.attr.state_pressed };

  private FastScrollerIndex scrollIndex;
  private FastScroller fastScroller;
  /**
   * Last state sent to the listener, so a repeated state is not sent twice.
   */
  private int lastScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
  /**
   * Where the locator is drawn and hit-tested; computed in updateLocatorBounds.
   */
  private Rect locatorBounds;

  public EveListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EveListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  private AbsListView.OnScrollListener scrollListener;
  private Drawable locatorDrawable;
  boolean fastScrollEnabled;
  boolean locatorEnabled;
  /**
   * True from a touch-down on the locator until a release, a cancel, or a touch outside it.
   */
  boolean locatorDragging;

  @Override
  public void setOnScrollListener(AbsListView.OnScrollListener l) {
    scrollListener = l;
    // Gives the new listener the current scroll position at once, before any later scroll.
    dispatchOnScroll();
    super.setOnScrollListener(l);
  }

  void dispatchOnScroll() {
    Logger.verbose("EveOnlineListView", "EveListView mFastScroller = " + fastScroller + " mOnScrollListener = " + scrollListener);
    if (fastScroller != null) {
      // The scroller and the listener get the same first visible position, visible child count and
      // total count.
      fastScroller.onScroll(this, getFirstVisiblePosition(), getChildCount(), this.getCount());
    }

    if (scrollListener != null) {
      scrollListener.onScroll(this, getFirstVisiblePosition(), getChildCount(), this.getCount());
    }
  }

  /**
   * Replaces ListView's own fast scrolling. Enabling creates the FastScroller once and shows the
   * index; disabling stops and drops the scroller and hides the index.
   */
  @Override
  public void setFastScrollEnabled(boolean enabled) {
    this.fastScrollEnabled = enabled;
    if (enabled) {
      if (fastScroller == null) {
        fastScroller = new FastScroller(getContext(), this);
        fastScroller.setScrollIndex(scrollIndex);
      }
      if (scrollIndex != null) scrollIndex.setVisibility(View.VISIBLE);
    } else {
      if (fastScroller != null) {
          fastScroller.stop();
          fastScroller = null;
      }
      if (scrollIndex != null) scrollIndex.setVisibility(View.GONE);
    }
  }

  /**
   * Works before or after fast scrolling is enabled; an existing scroller gets the new index at
   * once.
   */
  public void setScrollIndex(FastScrollerIndex index) {
    scrollIndex = index;
    if (fastScroller != null) {
      fastScroller.setScrollIndex(scrollIndex);
    }
  }

  @Override
  public boolean isFastScrollEnabled() {
    return fastScrollEnabled;
  }

  public void setLocatorEnabled(boolean enabled) {
    locatorEnabled = false;
  }

  /**
   * Places the locator at about 70% across and 61.8% down, pulled in so it stays inside the list.
   * For example, 480x800 with a 48 px drawable gives left min(336, 408) = 336, top min(494, 752) =
   * 494 and bounds (336, 494, 384, 542).
   */
  private void updateLocatorBounds(int width, int height) {
    if (locatorDrawable != null) {
      locatorBounds = new Rect();
      locatorBounds.left = Math.min((int) (width * 0.7f), (int) (width - locatorDrawable.getIntrinsicWidth() * 1.5F));
      locatorBounds.top = Math.min((int) (height * 0.618f), height - locatorDrawable.getIntrinsicHeight());
      locatorBounds.right = locatorBounds.left + locatorDrawable.getIntrinsicWidth();
      locatorBounds.bottom = locatorBounds.top + locatorDrawable.getIntrinsicHeight();
      locatorDrawable.setBounds(locatorBounds);
    }
  }

  protected boolean isFastScrolling() {
    return fastScroller != null && fastScroller.isDragging();
  }

  void dispatchScrollState(int newState) {
    Logger.verbose("EveOnlineListView", "EveListView newState = " + newState + " mLastScrollState = " + lastScrollState);
    // Only a changed state is sent, and lastScrollState is updated only when a listener received
    // it.
    if (newState != lastScrollState) {
      if (scrollListener != null) {
        scrollListener.onScrollStateChanged(this, newState);
        lastScrollState = newState;
      }
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    if (fastScroller != null) {
      // The scroller and locator are resized before ListView handles the size change.
      fastScroller.onSizeChanged(w, h, oldw, oldh);
    }
    updateLocatorBounds(w, h);
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    int[] xy = new int[2];
    getLocationInWindow(xy);
    // The list handles touches only when its left edge lies within 10 px of the window's left
    // edge.
    if (xy[0] > 10) return false;
    // A disabled list consumes the touch when clickable, as View does, but does nothing with it.
    if (!isEnabled()) {
      return isClickable() || isLongClickable();
    }
    // A drag begun on the fast scroller's thumb goes on in the scroller.
    if (fastScroller != null && fastScroller.onTouchEvent(ev)) {
      return true;
    }

    if (sectionAdapter != null && sectionAdapter.getCount() > 0) {
      // The target is the adapter's current item plus the header rows, so item 5 with 1 header is
      // list position 6. The locator shows only when that position is outside the visible range.
      int target = sectionAdapter.getCurrentPosition();
      // we have to offset the header views
      if (target != AdapterView.INVALID_POSITION) target += getHeaderViewsCount();
      boolean showLocator = false;
      if (target != AdapterView.INVALID_POSITION) {
        if (target < getFirstVisiblePosition() || target > getLastVisiblePosition()) {
          showLocator = true;
        }
      }
      // Events go to the locator only during a locator drag begun in onInterceptTouchEvent, and
      // only while they stay within its bounds.
      if (showLocator && locatorEnabled && locatorDragging
          && locatorBounds.contains((int) ev.getX(), (int) ev.getY())) {
        int action = ev.getAction();
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            if (locatorDrawable.setState(PRESSED_STATE_SET)) {
              invalidate(locatorBounds);
            }
            return true;
          case MotionEvent.ACTION_UP:
            // A release jumps to the target, then sends a cancel so ListView drops the gesture it
            // was tracking.
            setSelection(target);
            cancelTouch();
            if (locatorDrawable.setState(NOT_PRESSED_STATE_SET)) {
              invalidate(locatorBounds);
            }
            locatorDragging = false;
            break;
          case MotionEvent.ACTION_CANCEL:
            if (locatorDrawable.setState(NOT_PRESSED_STATE_SET)) {
              invalidate(locatorBounds);
            }
            locatorDragging = false;
            return true;
        }
        return true;
      } else {
        // Leaving the bounds, or the locator no longer being shown, releases the pressed state and
        // ends the locator drag.
        if (locatorDragging) {
          if (locatorDrawable.setState(NOT_PRESSED_STATE_SET)) {
            invalidate(locatorBounds);
          }
          locatorDragging = false;
        }
      }
    }

    // Before Honeycomb, an ArrayIndexOutOfBoundsException from ListView's touch handling is logged
    // and the event is reported as not handled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      return super.onTouchEvent(ev);
    }
    boolean handled = false;
    try {
      handled = super.onTouchEvent(ev);
    }
    catch (ArrayIndexOutOfBoundsException e) {
      Logger.error("View", "onTouchEvent ev.getY()" + ev.getY());
    }

    return handled;
  }

  private void cancelTouch() {
    // A cancel at (0,0) with zero times. It goes through this class's onTouchEvent, so the locator
    // and scroller checks see it before ListView does, and it is recycled afterwards.
    MotionEvent cancel = MotionEvent.obtain(0L, 0L,
        MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
    onTouchEvent(cancel);
    cancel.recycle();
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    // Uses the same target test as onTouchEvent; the locator is drawn over the list contents.
    if (sectionAdapter != null && sectionAdapter.getCount() > 0) {
      int target = sectionAdapter.getCurrentPosition();
      // we have to offset the header views
      if (target != AdapterView.INVALID_POSITION) target += getHeaderViewsCount();
      boolean showLocator = false;
      if (target != AdapterView.INVALID_POSITION) {
        if (target < getFirstVisiblePosition() || target > getLastVisiblePosition()) {
          showLocator = true;
        }
      }
      if (showLocator && locatorEnabled) {
        locatorDrawable.draw(canvas);
      }
    }

    if (fastScroller != null) {
      int scrollY = getScrollY();
      // When the list is scrolled, the canvas is shifted back by scrollY so the scroller is drawn
      // at a fixed place in the view.
      if (scrollY != 0) {
        int restoreCount = canvas.save();
        canvas.translate(0, scrollY);
        fastScroller.draw(canvas);
        canvas.restoreToCount(restoreCount);
      } else {
        fastScroller.draw(canvas);
      }
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    int[] xy = new int[2];
    getLocationInWindow(xy);
    if (xy[0] > 10) return false;
    if (sectionAdapter != null && sectionAdapter.getCount() > 0) {
      // A touch-down inside the visible locator presses it, starts a locator drag and takes the
      // gesture, so the later events reach onTouchEvent.
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        int target = sectionAdapter.getCurrentPosition();
        // we have to offset the header views
        if (target != AdapterView.INVALID_POSITION) target += getHeaderViewsCount();
        boolean showLocator = false;
        if (target != AdapterView.INVALID_POSITION) {
          if (target < getFirstVisiblePosition()
              || target > getLastVisiblePosition()) {
            showLocator = true;
          }
        }
        if (showLocator && locatorEnabled) {
          if (locatorBounds.contains((int) ev.getX(), (int) ev.getY())) {
            if (locatorDrawable.setState(PRESSED_STATE_SET)) {
              invalidate(locatorBounds);
            }
            locatorDragging = true;
            return true;
          }
        }
      }
    }
    // Otherwise the fast scroller may take the gesture before ListView sees it.
    if (fastScroller != null && fastScroller.onInterceptTouchEvent(ev)) {
      return true;
    }
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // The observer moves from the old adapter to the new one, so only the current adapter triggers
    // it.
    if (super.getAdapter() != null) {
      super.getAdapter().unregisterDataSetObserver(dataSetObserver);

    }

    if (adapter != null) {
      adapter.registerDataSetObserver(dataSetObserver);
    }

    // A non-ItemAdapter clears the previous sectionAdapter.
    if (adapter instanceof ItemAdapter) {
      sectionAdapter = (ItemAdapter) adapter;
    } else {
      sectionAdapter = null;
    }
    super.setAdapter(adapter);
  }
}
