/*
 * A list row that keeps two extra drawable states, selected and playing, and links an optional
 * selection checkbox and play-state flipper found in its inflated layout. When the checkbox
 * exists, it decides isSelected, and clicking it updates the row state and notifies the adapter
 * given to setAdapter. onFinishInflate wires these children, and onDetachedFromWindow drops them
 * along with the adapter.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnoto.nemo.R;
import com.alnoto.nemo.adapter.ItemAdapter;
import com.alnoto.nemo.ringtone.Logger;

public class EveListItem extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

  /**
   * Custom state attributes that onCreateDrawableState adds to the drawable state.
   */
  public final static int STATE_SELECTED = R.attr.state_selected;
  public final static int STATE_PLAYING = R.attr.state_playing;

  private boolean selected;
  private boolean playing;
  long itemId;

  CheckBox selectBox;
  ViewFlipper playStateFlipper;

  ItemAdapter<?> adapter;

  public EveListItem(Context context) {
    super(context);
  }

  public EveListItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EveListItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {
    // Optional children are looked up by id; absent ones stay null and the methods that use them
    // skip them.
    selectBox = (CheckBox)this.findViewById(R.id.select);
    if (selectBox != null) {
      selectBox.setOnClickListener(this);
    }
    View v = this.findViewById(R.id.play_state);
    if (v instanceof ViewFlipper) playStateFlipper = (ViewFlipper) v;

    TextView tv = (TextView)this.findViewById(R.id.custom_title_normal_text);
    if (tv != null) {
      // A TextView must be selected for a marquee ellipsize to scroll, so the title is kept
      // selected.
      tv.setSelected(true);
    }

    super.onFinishInflate();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (selectBox != null) {
      selectBox.setOnClickListener(null);
      selectBox = null;
    }

    playStateFlipper = null;
    adapter = null;
  }

  @Override
  protected int[] onCreateDrawableState(int extraSpace) {
    // Asks for two extra slots for the custom states.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
    // Set states are packed from index 0 and unused slots stay 0, because a 0 entry marks the end
    // of a state set.
    int[] exdrawableState = new int[] { 0, 0 };
    if (selected) {
      exdrawableState[0] = STATE_SELECTED;
      if (playing) exdrawableState[1] = STATE_PLAYING;
    }
    else if (playing) {
      exdrawableState[0] = STATE_PLAYING;
    }
    mergeDrawableStates(drawableState, exdrawableState);
    return drawableState;
  }

  @Override
  public void onClick(View v) {
    if (v == selectBox) {
      // The box has already toggled itself; follow it.
      setItemSelected(selectBox.isChecked());
      // The adapter must be set by now; it is cleared on detach.
      adapter.onItemSelectionChanged(this, this.isSelected());
    }
  }

  public void toggleSelection() {
    setItemSelected(!isSelected());
  }

  @Override
  public boolean isSelected() {
    // With a checkbox present, its checked state is the selection.
    if (selectBox == null) return super.isSelected();
    return selectBox.isChecked();
  }

  /**
   * The field drives the drawable state; the checkbox, when present, is set to match.
   */
  public void setItemSelected(boolean isSelected) {
    selected = isSelected;
    refreshDrawableState();
    if (selectBox == null) return;
    selectBox.setChecked(isSelected);
  }

  public void togglePlayState() {
    if (playStateFlipper != null) {
      // Flips between the first two children, 0 and 1.
      int child = playStateFlipper.getDisplayedChild();
      playStateFlipper.setDisplayedChild(child == 0 ? 1 : 0);
    }
  }

  public void setPlayState(boolean play) {
    if (playStateFlipper != null) {
      // Child 0 is shown for play and child 1 otherwise.
      playStateFlipper.setDisplayedChild(play ? 0 : 1);
    }
  }

  public void setPlaying(boolean isPlaying) {
    playing = isPlaying;
    refreshDrawableState();
    if (playStateFlipper != null) {
      // The flipper is shown only while playing.
      playStateFlipper.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  public void setAdapter(ItemAdapter<?> adapter) {
    this.adapter = adapter;
  }

  @Override
  public boolean onLongClick(View v) {
    Logger.debug("EveListItem", "onLongClick");
    // Returns false so the long click is not consumed.
    return false;
  }

  public void setItemId(long itemId) {
    this.itemId = itemId;
  }

  public long getItemId() {
    return itemId;
  }
}
