/*
 * Lets a grid cell be picked up and dragged as a floating image, then reports the result to a
 * subclass as a drop or a move. On touch-down over a cell, onInterceptTouchEvent copies the cell
 * into a bitmap, shows it in a separate WindowManager window at the cell's screen position and
 * hides the cell. onTouchEvent then moves that window with the finger. On release it removes the
 * window, shows the cell again and calls onItemDropped or onItemMoved. The dragging flag tells a
 * tap from a real drag using a 5 px threshold.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.alnoto.nemo.R;

public abstract class EveDragGridView extends GridView {
  private static String TAG = "EveDragGridView";
  private ViewGroup dragItem;
  private int startX, startY;   // 按下时的触摸位置, 用于判断是否开始拖动
  private int dragPointX, dragPointY;   // 在当前数据项中的位置
  private int dragOffsetX, dragOffsetY; // 当前视图和屏幕坐标的偏移量
  private int dropPosition, dragPosition;    // 手指移过的位置 当前正在拖拽项的位置
  // used to manage drag drawable in screen
  private ImageView dragView;

  private WindowManager windowManager;
  private WindowManager.LayoutParams dragLayoutParams;
  private boolean dragging = false;

  public EveDragGridView(Context context) {
    super(context);
    // A transparent selector hides the grid's own press highlight.
    setSelector(R.color.transparent);
  }

  public EveDragGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setSelector(R.color.transparent);
  }

  public EveDragGridView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setSelector(R.color.transparent);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      int x = (int) ev.getX();
      int y = (int) ev.getY();
      // Both positions start at the touched cell; dropPosition is updated when the finger is
      // released over another cell.
      dropPosition = dragPosition = pointToPosition(x, y);
      if (dragPosition == AdapterView.INVALID_POSITION) {
        return super.onInterceptTouchEvent(ev);
      }
      // The cell is found among the visible children by subtracting the first visible position;
      // cells must be ViewGroups for this cast to succeed.
      dragItem = (ViewGroup) getChildAt(dragPosition - getFirstVisiblePosition());
      startX = x;
      startY = y;
      dragPointX = x - dragItem.getLeft();
      dragPointY = y - dragItem.getTop();
      // Raw minus local coordinates gives the grid's offset on screen; a touch at x=130 with rawX
      // 150 gives 20.
      dragOffsetX = (int) (ev.getRawX() - x);
      dragOffsetY = (int) (ev.getRawY() - y);
      // Rebuilding the drawing cache makes the bitmap show the cell as it is now.
      dragItem.destroyDrawingCache();
      dragItem.setDrawingCacheEnabled(true);
      Bitmap bm = Bitmap.createBitmap(dragItem.getDrawingCache());

      startDrag(bm, x, y);
      // The cell is hidden while its image floats; stopDrag makes it visible again.
      dragItem.setVisibility(View.GONE);
      // Returning false leaves the touch-down with the child cell; the drag setup above has
      // already happened.
      return false;
    }
    return super.onInterceptTouchEvent(ev);
  }

  private void startDrag(Bitmap dragBitmap, int x, int y) {
    // First removes any floating image left by an earlier drag.
    stopDrag();
    dragLayoutParams = new WindowManager.LayoutParams();
    Log.i(TAG, "startDrag X: " + x + " mDragPointX: " + dragPointX + " mDragOffsetX: " + dragOffsetX);

    dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    // Puts the image's left edge where the cell's left edge is on screen: x 130, minus dragPointX
    // 30, plus offset 20, gives 120.
    dragLayoutParams.x = x - dragPointX + dragOffsetX;
    dragLayoutParams.y = y - dragPointY + dragOffsetY;
    dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    // NOT_TOUCHABLE and NOT_FOCUSABLE keep touches and focus away from the floating window, so
    // they stay with the grid.
    dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    dragLayoutParams.format = PixelFormat.TRANSLUCENT;
    dragLayoutParams.windowAnimations = 0;
    ImageView iv = new ImageView(getContext());
    iv.setImageBitmap(dragBitmap);
    windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    windowManager.addView(iv, dragLayoutParams);
    dragView = iv;
    // A new drag counts as a tap until moveDrag sees enough movement.
    dragging = false;
  }

  private void stopDrag() {
    if (dragView != null) {
      windowManager.removeView(dragView);
      dragView = null;
    }
    if (dragItem != null) {
      dragItem.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Events act only while a floating image exists and the touch-down landed on a cell; every
    // event is consumed either way.
    if (dragView != null && dragPosition != AdapterView.INVALID_POSITION) {
      final int x = (int) ev.getX();
      final int y = (int) ev.getY();
      switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
          // The image is removed and the cell restored before the subclass is told.
          stopDrag();
          drop(x, y);
          break;
        case MotionEvent.ACTION_MOVE:
          moveDrag(x, y);
          break;
        case MotionEvent.ACTION_CANCEL:
          stopDrag();
          break;
        default:
          break;
      }
    }
    return true;
  }

  private void drop(int x, int y) {
    // A release whose y is beyond getBottom() reports a drop of dropPosition, skipping the cell
    // lookup.
    if (y > getBottom()) {
      onItemDropped(dropPosition);
      return;
    }

    int tempPosition = pointToPosition(x, y);
    // A release over a gap keeps the last dropPosition, which is the picked-up cell if no other
    // cell was found.
    if (tempPosition != AdapterView.INVALID_POSITION) {
      dropPosition = tempPosition;
    }
    // A tap reports a drop. A real drag reports a move only when it ends on a different cell, and
    // nothing otherwise.
    if (!dragging) {
      onItemDropped(dropPosition);
    } else
    if (dropPosition != dragPosition) {
      // The first argument is the picked-up cell, the second the release cell.
      onItemMoved(dragPosition, dropPosition);
    }
  }

  private void moveDrag(int x, int y) {
    if (dragView != null) {
      // The floating image is drawn at 60% opacity from the first move on.
      dragLayoutParams.alpha = 0.6F;
      dragLayoutParams.x = x - dragPointX + dragOffsetX;
      dragLayoutParams.y = y - dragPointY + dragOffsetY;
      windowManager.updateViewLayout(dragView, dragLayoutParams);
    }
    if (!dragging) {
      Log.i(TAG, "onDrag mStartX: " + startX + " mStartY: " + startY + " x:" + x + " y:" + y);
      // Movement of more than 5 px on either axis from the touch-down point turns the gesture into
      // a drag. For example, moving from (100,100) to (104,106) counts as a drag.
      if (Math.abs(x - startX) > 5 || Math.abs(y - startY) > 5) {
        dragging = true;
      }
    }
  }

  abstract protected void onItemDropped(int position);

  abstract protected void onItemMoved(int from, int to);
}
