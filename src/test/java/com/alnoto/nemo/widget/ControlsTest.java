/*
 * Robolectric tests for three custom widgets: a circular progress bar, a drag-to-reorder grid and
 * a selectable list item. Each test builds its own views and checks what callers see. It reads or
 * sets fields by reflection, records the level and bounds a drawable receives, logs callbacks
 * through a grid subclass and inspects drawable states. Tests that lay out or draw first attach
 * the view to an Activity and idle the main looper.
 */
package com.alnoto.nemo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnoto.nemo.R;
import com.alnoto.nemo.adapter.ItemAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void progressBarClampsAndShowsItsStateIcon() throws Exception {
    // A cpb_progress of 150 is above the range, so the constructor must clamp it to 100.
    CircularProgressBar bar = new CircularProgressBar(context, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.cpb_activeIcon, "@drawable/mineapp_selector_inner_icon_cyclebtn")
        .addAttribute(R.attr.cpb_idleIcon, "@color/circular_progress_color")
        .addAttribute(R.attr.cpb_progress, "150").build());
    Field progress = CircularProgressBar.class.getDeclaredField("progress");
    progress.setAccessible(true);
    assertEquals(100, progress.getInt(bar));
    bar.setProgress(-5);
    assertEquals(0, progress.getInt(bar));

    // active keeps the starting icon so the later switch back can be checked by identity.
    ImageView icon = (ImageView) bar.getChildAt(0);
    Object active = icon.getDrawable();
    assertTrue(icon.getDrawable().getIntrinsicWidth() > 0); // the icon has a size, so it shows
    bar.setState(CircularProgressBar.STATE_NORMAL);
    assertTrue(icon.getDrawable() != active && icon.getDrawable() != null);
    bar.setState(CircularProgressBar.STATE_ACTIVE);
    // The same object: the active drawable must be reused, not loaded again.
    assertSame(active, icon.getDrawable());
  }

  @Test
  public void progressBarFromCodeMeasuresDrawsAndSpins() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    CircularProgressBar bar = new CircularProgressBar(activity);
    bar.setState(CircularProgressBar.STATE_ACTIVE);
    ShapeDrawable background = new ShapeDrawable();
    background.setIntrinsicWidth(40);
    background.setIntrinsicHeight(40);
    bar.setProgressBackground(background);
    bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    assertEquals(40, bar.getMeasuredWidth()); // radius -1: the ring takes the background's size

    // Attached at 100 by 100; idling runs layout, so the bar has its final size before it draws.
    activity.setContentView(bar, new ViewGroup.LayoutParams(100, 100));
    shadowOf(Looper.getMainLooper()).idle();
    final int[] level = { -1 };
    // Saves the level the bar set on it, so no pixels need checking.
    ShapeDrawable ring = new ShapeDrawable() {
      @Override public void draw(Canvas canvas) { level[0] = getLevel(); }
    };
    ring.setIntrinsicWidth(80);
    ring.setIntrinsicHeight(80);
    bar.setProgressDrawable(ring);
    bar.setProgress(40);
    Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
    bar.draw(canvas);
    // Levels run 0 to 10000, so progress 40 of 100 becomes 4000.
    assertEquals(4000, level[0]);
    // The 80-pixel ring is centred: (100 - 80) / 2 = 10 on each side.
    assertEquals(new Rect(10, 10, 90, 90), ring.getBounds());
    // Drawing with neither drawable set must not throw.
    bar.setProgressDrawable(null);
    bar.setProgressBackground(null);
    bar.draw(canvas);

    // Set by reflection so STATE_LOADING draws a known one-layer drawable.
    Field loading = CircularProgressBar.class.getDeclaredField("loadingDrawable");
    loading.setAccessible(true);
    loading.set(bar, new LayerDrawable(new Drawable[] { new ColorDrawable() }));
    bar.setState(CircularProgressBar.STATE_LOADING);
    // Idling spends what setState posted; after clearing, only the draw below can set the flag.
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(bar).clearWasInvalidated();
    bar.draw(canvas);
    // The 50 ms let a frame the draw scheduled run before the check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    assertTrue(shadowOf(bar).wasInvalidated()); // the next frame draws the bar, so the level moves on
  }

  static class Grid extends EveDragGridView {
    final List<String> events = new ArrayList<String>();
    Grid(Context context) { super(context); }
    @Override protected void onItemDropped(int position) { events.add("drop " + position); }
    @Override protected void onItemMoved(int from, int to) { events.add("move " + from + " " + to); }
  }

  /**
   * DOWN goes only to onInterceptTouchEvent and later events only to onTouchEvent, so the grid
   * must note the press where it intercepts.
   */
  private static void touch(Grid grid, int action, float x, float y) {
    MotionEvent ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    if (action == MotionEvent.ACTION_DOWN) grid.onInterceptTouchEvent(ev);
    else grid.onTouchEvent(ev);
  }

  @Test
  public void dragGridReportsTapAsDropAndMoveAsMove() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Grid grid = new Grid(activity);
    grid.setNumColumns(2);
    // getView is overridden, so resource 0 is never inflated.
    grid.setAdapter(new ArrayAdapter<String>(activity, 0, Arrays.asList("a", "b", "c", "d")) {
      @Override public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout cell = new FrameLayout(getContext());
        cell.setMinimumHeight(100);
        return cell;
      }
    });
    activity.setContentView(grid, new ViewGroup.LayoutParams(200, 400));
    // Two columns of 100 pixels and rows of 100, so (50, 50) is cell 0 and (150, 50) is cell 1.
    grid.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    grid.layout(0, 0, 200, 400);

    touch(grid, MotionEvent.ACTION_DOWN, 50, 50);
    touch(grid, MotionEvent.ACTION_UP, 50, 50);
    touch(grid, MotionEvent.ACTION_DOWN, 50, 50);
    // A drag reports only the move, with no drop after it.
    touch(grid, MotionEvent.ACTION_MOVE, 150, 50);
    touch(grid, MotionEvent.ACTION_UP, 150, 50);
    assertEquals(Arrays.asList("drop 0", "move 0 1"), grid.events);
    touch(grid, MotionEvent.ACTION_DOWN, 50, 50);
    // A cancelled drag must leave cell 0 visible.
    touch(grid, MotionEvent.ACTION_CANCEL, 50, 50);
    assertEquals(View.VISIBLE, grid.getChildAt(0).getVisibility());
  }

  @Test
  public void listItemTogglesSelectionAndExposesStates() {
    // Children with ids select and play_state are added, then onFinishInflate runs as inflation
    // would call it, so the item finds them.
    EveListItem item = new EveListItem(context);
    CheckBox box = new CheckBox(context);
    box.setId(R.id.select);
    ViewFlipper flipper = new ViewFlipper(context);
    flipper.setId(R.id.play_state);
    flipper.addView(new TextView(context));
    flipper.addView(new TextView(context));
    item.addView(box);
    item.addView(flipper);
    item.onFinishInflate();
    ItemAdapter<String> adapter = new ItemAdapter<String>();
    item.setAdapter(adapter);
    // The id added to selectedIds on selection, as the long 7L.
    item.setItemId(7);

    box.performClick();
    assertTrue(item.isSelected());
    assertTrue(adapter.selectedIds.contains(7L));
    assertTrue(contains(item.getDrawableState(), EveListItem.STATE_SELECTED));
    item.setPlaying(true);
    assertTrue(contains(item.getDrawableState(), EveListItem.STATE_PLAYING));
    // false shows the flipper's second child, index 1.
    item.setPlayState(false);
    assertEquals(1, flipper.getDisplayedChild());
    box.performClick();
    assertFalse(item.isSelected());
    assertTrue(adapter.selectedIds.isEmpty());
  }

  private static boolean contains(int[] states, int state) {
    for (int s : states) if (s == state) return true;
    return false;
  }
}
