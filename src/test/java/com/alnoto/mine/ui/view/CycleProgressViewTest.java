/*
 * Expects setProgress to clamp to 0–100 and turn progress into a sweep of progress times 3.6
 * degrees. For example, 25 gives 90, 150 gives 360, and -3 gives 0 with progress stored as 0.
 */
package com.alnoto.mine.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CycleProgressViewTest {
  @Test
  public void turnsProgressIntoSweepAndFindsItsIcon() {
    CycleProgressView view = new CycleProgressView(RuntimeEnvironment.getApplication(), null);
    assertNotNull(view.innerIcon);
    view.setProgress(25);
    assertEquals(90f, view.sweepAngle, 0.01f);
    view.setProgress(150);
    assertEquals(360f, view.sweepAngle, 0.01f);
    view.setProgress(-3);
    assertEquals(0f, view.sweepAngle, 0.01f);
    assertEquals(0, view.progress);
  }
}
