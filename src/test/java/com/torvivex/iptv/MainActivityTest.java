package com.torvivex.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsAndLoadsTheFirstOtaSource() throws Exception {
    MainActivity activity = PageHarness.launch();
    System.out.println(shadowOf(PageHarness.webView(activity)).getLastLoadedUrl());
    JSONObject id = PageHarness.call(activity, "DeviceIdentity", "getIdentity", "{}");
    System.out.println(id);
  }
}
