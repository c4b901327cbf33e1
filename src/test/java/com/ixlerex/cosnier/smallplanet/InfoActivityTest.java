/*
 * Checks that InfoActivity shows text beginning "Small Planet" with exactly one link, an https
 * one, and that the Up item finishes the activity.
 */
package com.ixlerex.cosnier.smallplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
  @Test
  public void showsTheInfoFileWithItsLinkAndUpCloses() throws Exception {
    InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

    TextView text = info.findViewById(R.id.textView1);
    assertTrue(text.getText().toString().startsWith("Small Planet"));
    // Links are found as URLSpans, so the shown text must stay Spanned for this cast to hold.
    URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
    assertEquals(1, links.length);
    assertTrue(links[0].getURL().startsWith("https://"));
    assertTrue(shadowOf(info).clickMenuItem(android.R.id.home));
    assertTrue(info.isFinishing());
  }
}
