package in.gallanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoOnlineTest {
  private DriverHost host;

  @Before
  public void setUp() throws Exception {
    host = new DriverHost().grantDriverPermissions();
    host.launch();
  }

  @After
  public void tearDown() {
    host.close();
  }

  @Test
  public void startGoesOnlineInTheForeground() throws Exception {
    String token = host.backend.issueDutyToken(DriverHost.DRIVER, 8 * 3_600_000L);
    JSONObject status = host.call("start", new JSONObject()
      .put("apiBase", host.backend.baseUrl())
      .put("dutyToken", token)
      .put("dutyExpiresAt", host.backend.dutyExpiresAt(DriverHost.DRIVER))
      .put("riderId", DriverHost.DRIVER)
      .toString());
    System.out.println(status);
    assertTrue(status.getBoolean("running"));
    assertTrue(status.getBoolean("ready"));
    assertTrue(status.getBoolean("online"));
    assertEquals(token, status.getJSONObject("session").getString("dutyToken"));
  }
}
