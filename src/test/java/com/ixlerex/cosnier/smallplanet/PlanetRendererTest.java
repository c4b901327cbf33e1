/*
 * Checks the renderer's view state through getPlanetParameters, a string of five numbers, by
 * driving its first, second and fourth fields with drags and zoom steps. Each test starts from the
 * preset with a 360 by 360 view.
 */
package com.ixlerex.cosnier.smallplanet;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlanetRendererTest {
  private final PlanetRenderer renderer = new PlanetRenderer();

  @Before
  public void preset() {
    renderer.applyPreset();
    // With a 360-pixel side, the expected values change by one degree per pixel dragged.
    renderer.viewWidth = 360;
    renderer.viewHeight = 360;
  }

  @Test
  public void zoomStepsStayWithinItsBounds() {
    renderer.adjustZoom(0.0f);
    assertEquals("0.0 0.0 0.0 1.0 1.0", renderer.getPlanetParameters());
    for (int i = 0; i < 20; i++) {
      renderer.adjustZoom(3.0f);
    }
    // Twenty steps of 3.0 shrink the fourth field to its floor of 0.1. A hundred steps of -0.5
    // then raise it to its ceiling of 10.0.
    assertEquals("0.0 0.0 0.0 0.1 1.0", renderer.getPlanetParameters());
    for (int i = 0; i < 100; i++) {
      renderer.adjustZoom(-0.5f);
    }
    assertEquals("0.0 0.0 0.0 10.0 1.0", renderer.getPlanetParameters());
  }

  @Test
  public void dragWrapsYawAndClampsPitch() {
    renderer.startDrag(100, 100);
    renderer.onDrag(110, 90, false);
    // Moving 10 pixels right takes 10 off the first field, and 0 wraps to 350.
    assertEquals("350.0 0.0 0.0 1.0 1.0", renderer.getPlanetParameters());
    renderer.onDrag(110, 290, false);
    // The second field stops at 180, even though y rose 200 pixels.
    assertEquals("350.0 180.0 0.0 1.0 1.0", renderer.getPlanetParameters());
    renderer.onDrag(-250, 200, false);
    // From the last point, x falls 360 pixels, a full turn that leaves 350, and y falls 90, taking
    // the second field from 180 to 90.
    assertEquals("350.0 90.0 0.0 1.0 1.0", renderer.getPlanetParameters());
  }

  @Test
  public void dragNeedsAStartAndIsIgnoredDuringAPinch() {
    // -1 in both touch coordinates means no drag has started, so this move is dropped.
    renderer.touchPosition[0] = -1;
    renderer.touchPosition[1] = -1;
    renderer.onDrag(50, 50, false);
    renderer.startDrag(0, 0);
    renderer.ignoreDrag = true;
    renderer.onDrag(50, 50, false);
    assertEquals("0.0 0.0 0.0 1.0 1.0", renderer.getPlanetParameters());
  }
}
