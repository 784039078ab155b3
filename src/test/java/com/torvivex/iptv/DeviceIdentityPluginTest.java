/*
 * Checks the DeviceIdentity plugin as the page sees it, through PageHarness calls on a freshly
 * launched MainActivity. Before any lock the plugin offers a derived six-digit id and a MAC.
 * lockIdentity validates a pair, stores it in normalized form and keeps the first one against
 * later locks, even after its preferences are wiped and a new activity reads it back.
 */
package com.torvivex.iptv;

import static com.torvivex.iptv.PageHarness.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityPluginTest {

  /**
   * The MAC is given in lowercase with dashes; the lock answer shows it in uppercase with colons,
   * so the trailing "0f" comes back as "0F".
   */
  private static final String LOCK = "{\"id\":\"123456\",\"mac\":\"aa-bb-cc-dd-ee-0f\",\"seed\":\"seed-1\"}";

  @Test
  public void theFirstLockWinsAndIsReadBackByANewActivity() throws Exception {
    MainActivity activity = launch();
    JSONObject before = call(activity, "DeviceIdentity", "getIdentity", "{}");
    assertFalse(before.getBoolean("locked"));
    assertTrue(before.getString("peekId").matches("\\d{6}"));

    JSONObject locked = call(activity, "DeviceIdentity", "lockIdentity", LOCK);
    assertEquals("123456", locked.getString("id"));
    assertEquals("AA:BB:CC:DD:EE:0F", locked.getString("mac"));
    assertFalse(locked.getBoolean("alreadyLocked"));

    // A second, different pair is not stored: the answer still carries the first id and sets
    // alreadyLocked.
    JSONObject again = call(activity, "DeviceIdentity", "lockIdentity",
        "{\"id\":\"654321\",\"mac\":\"112233445566\",\"seed\":\"seed-2\"}");
    assertEquals("123456", again.getString("id"));
    assertTrue(again.getBoolean("alreadyLocked"));

    // Preferences cleared (as by a reinstall): the copies in files still hold the lock.
    activity.getSharedPreferences("xenon_device_lock_v2", Context.MODE_PRIVATE).edit().clear().commit();
    JSONObject after = call(launch(), "DeviceIdentity", "getAndroidId", "{}");
    assertTrue(after.getBoolean("locked"));
    assertEquals("123456", after.getString("lockedId"));
    assertEquals("AA:BB:CC:DD:EE:0F", after.getString("peekMac"));
  }

  @Test
  public void aLockNeedsSixDigitsNotAllZeroAndTwelveHexDigitsNotAllZero() throws Exception {
    MainActivity activity = launch();
    // The MAC here is valid, so each rejection comes from the id: five digits, seven digits, a
    // letter, and all zeros.
    for (String id : new String[] {"12345", "1234567", "12a456", "000000"}) {
      assertEquals(id, "id inválido", call(activity, "DeviceIdentity", "lockIdentity",
          "{\"id\":\"" + id + "\",\"mac\":\"AA:BB:CC:DD:EE:FF\"}").getString("rejected"));
    }
    // With a valid id, each MAC fails on its own: only five groups, a non-hex digit, and all
    // zeros.
    for (String mac : new String[] {"AA:BB:CC:DD:EE", "AA:BB:CC:DD:EE:FG", "00-00-00-00-00-00"}) {
      assertEquals(mac, "mac inválido", call(activity, "DeviceIdentity", "lockIdentity",
          "{\"id\":\"123456\",\"mac\":\"" + mac + "\"}").getString("rejected"));
    }
    // None of the rejected calls above left a lock behind.
    assertFalse(call(activity, "DeviceIdentity", "getIdentity", "{}").getBoolean("locked"));
  }

  @Test
  public void withoutALockTheDerivedPairFollowsTheSeedAndIsStable() throws Exception {
    MainActivity activity = launch();
    JSONObject first = call(activity, "DeviceIdentity", "getIdentity", "{}");
    JSONObject second = call(launch(), "DeviceIdentity", "getIdentity", "{}");
    assertEquals(first.getString("boardSeed"), second.getString("boardSeed"));
    assertEquals(first.getString("peekId"), second.getString("peekId"));
    // The second hex digit must be 2, 6, A or E; in binary each ends in 10, so the first octet has
    // the locally administered bit set and the multicast bit clear.
    assertTrue(first.getString("peekMac").matches("[0-9A-F][26AE](:[0-9A-F]{2}){5}"));
  }
}
