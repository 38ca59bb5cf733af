/*
 * Robolectric tests that drive MainActivity through its views and its JavaScript bridge. The
 * printers the SDK classes reach are simulated in the SimulatedPrinter registry. Every test starts
 * from a cleared registry and a fresh activity. Printer answers come from worker threads and are
 * posted back to the main looper, so helpers idle that looper after clicks. await also advances
 * the looper's clock one second at a time until a condition holds. Print outcomes are read by
 * parsing the last caisseResult call the WebView evaluated.
 */
package bzh.caisse.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.epson.epos2.SimulatedPrinter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Used both in a sale's id and in its source hash. The uppercase form of the same text is
   * expected to fail parsing.
   */
  private static final String HASH = "ab".repeat(32);
  private MainActivity activity;
  private WebView web;
  private MainActivity.Bridge bridge;

  @Before public void start() {
    // The registry is a static map, so it is cleared both before and after each test to keep
    // printers from leaking between tests.
    SimulatedPrinter.clear();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // With null text, find returns the first WebView in the view tree.
    web = find(activity.getWindow().getDecorView(), WebView.class, null);
    // Taken from the shadow WebView so tests call print exactly as the page would.
    bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("CaisseAndroid");
  }

  @After public void stop() { SimulatedPrinter.clear(); }

  @Test public void startShowsTillWithBridgeAndPrinterButton() {
    assertEquals("https://pos.example/", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertNotNull(bridge);
    assertNotNull(find(activity.getWindow().getDecorView(), Button.class, "Imprimante"));
  }

  /**
   * Sale 42 prints once. A second request id for the same sale gets "duplicate" with no new job,
   * and "{" gets "invalid". With the cover open, sale 43 is refused, then prints after the cover
   * closes, giving 2 jobs. Saving an address with no printer behind it yields "not_sent".
   */
  @Test public void pagePrintsEachDocumentOnce() throws Exception {
    SimulatedPrinter tm = SimulatedPrinter.add("192.168.1.50", "TM-T20III");
    save("192.168.1.50");
    assertEquals("printed", print("r1", sale(42)).getString("state"));
    assertEquals(1, tm.jobs.size());
    assertEquals(ReceiptRenderer.WIDTH, tm.jobs.get(0).get(0).getWidth());
    assertEquals("duplicate", print("r2", sale(42)).getString("state"));
    assertEquals("invalid", print("r3", "{").getString("state"));
    tm.coverOpen = 1;
    JSONObject refused = print("r4", sale(43));
    assertEquals("printer_error", refused.getString("state"));
    assertEquals("Capot de l’imprimante ouvert", refused.getString("message"));
    tm.coverOpen = 0;
    assertEquals("printed", print("r5", sale(43)).getString("state"));
    assertEquals(2, tm.jobs.size());
    save("192.168.1.51");
    assertEquals("not_sent", print("r6", sale(44)).getString("state"));
  }

  /**
   * Parsing must refuse version 2, kind "devis", an uppercase hash, an id whose seq (2) differs
   * from source seq (1), and an unknown style. A "test" ticket needs only an id and blocks.
   */
  @Test public void printRulesRefuseBadTicketsAndUnfinishedJobs() throws Exception {
    assertParseFails(sale(1).put("version", 2));
    assertParseFails(sale(1).put("kind", "devis"));
    assertParseFails(sale(1).put("source", new JSONObject().put("seq", 1).put("hash", "AB".repeat(32))));
    assertParseFails(sale(1).put("id", "s1:live:2:" + HASH + ":0"));
    assertParseFails(sale(1).put("blocks", new JSONArray().put(new JSONObject().put("text", "x").put("style", "huge"))));
    JSONObject test = new JSONObject().put("version", 1).put("kind", "test").put("id", "test:1").put("blocks", new JSONArray().put(new JSONObject().put("text", "Essai")));
    assertEquals("Essai", PrintDocument.parse(test.toString()).blocks.get(0).text());
    JSONArray tall = new JSONArray();
    // 600 title blocks of long text parse fine but are expected to be refused when rendered.
    for (int i = 0; i < 600; i++) tall.put(new JSONObject().put("text", "Ligne trop longue ".repeat(4)).put("style", "title"));
    PrintDocument tallDocument = PrintDocument.parse(test.put("blocks", tall).toString());
    assertThrows(IllegalArgumentException.class, () -> ReceiptRenderer.render(tallDocument));
    Context context = RuntimeEnvironment.getApplication();
    // A second JobLedger on the same context reports a claimed but unfinished job as "unknown".
    assertTrue(new JobLedger(context).claim("s1:live:7"));
    assertEquals("unknown", new JobLedger(context).state("s1:live:7"));
  }

  /**
   * An empty code keeps the code dialog. The first "1234" sets the code and opens the settings,
   * and later "9999" is refused while "1234" opens them.
   */
  @Test public void adminCodeGuardsPrinterSettings() throws Exception {
    SimulatedPrinter tm = SimulatedPrinter.add("192.168.1.50", "TM-T20III");
    SimulatedPrinter.add("192.168.1.60", "TM-m30");
    assertNotNull(enterAdminCode(""));
    assertEquals("Saisissez le code administrateur.", ShadowToast.getTextOfLatestToast());
    assertNull(enterAdminCode("1234"));
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    assertNotNull(enterAdminCode("9999"));
    assertEquals("Code administrateur incorrect.", ShadowToast.getTextOfLatestToast());
    assertNull(enterAdminCode("1234"));
    View settings = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    String searchEnded = "Recherche terminée. Sélectionnez une adresse détectée ou saisissez-la manuellement.";
    click(settings, "Rechercher");
    await(() -> find(settings, TextView.class, searchEnded) != null);
    click(settings, "192.168.1.50");
    assertNull(find(settings, Button.class, "192.168.1.60"));
    assertEquals("192.168.1.50", find(settings, EditText.class, null).getText().toString());
    click(settings, "Tester");
    await(() -> find(settings, TextView.class, "Epson connectée. Faites ensuite un ticket de test.") != null);
    click(settings, "Ticket de test");
    await(() -> find(settings, TextView.class, "Impression confirmée par l’imprimante.") != null && !bridge.busy());
    assertEquals(1, tm.jobs.size());
    click(settings, "Enregistrer");
    click(settings, "Rechercher");
    // Waits until this search's eight-second timer is queued.
    for (int i = 0; shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 7000; i++) {
      assertTrue("timer not queued", i < 1000);
      Thread.sleep(10);
    }
    // Dismissing before the timer fires must clear busy without waiting for the timer.
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(bridge.busy());
    // Together with the 5 seconds below, the clock moves 9 seconds past the first search's timer.
    // The new search is then 5 seconds old and should still be busy, so the old timer must not end
    // it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertNull(enterAdminCode("1234"));
    View again = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    click(again, "Rechercher");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertTrue(bridge.busy());
    await(() -> find(again, TextView.class, searchEnded) != null);
    assertFalse(bridge.busy());
    // The page's print uses the address saved earlier by Enregistrer. The second job follows the
    // test ticket.
    assertEquals("printed", print("r1", sale(42)).getString("state"));
    assertEquals(2, tm.jobs.size());
  }

  /** Returns the code dialog when it stays open instead of the printer settings. */
  private View enterAdminCode(String code) {
    click(activity.getWindow().getDecorView(), "Imprimante");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    find(dialog.getWindow().getDecorView(), EditText.class, null).setText(code);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    View latest = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    // The settings dialog is recognised by its Rechercher button.
    return find(latest, Button.class, "Rechercher") == null ? latest : null;
  }

  private void save(String ip) {
    // commit writes at once, so the next bridge print reads this address.
    activity.getSharedPreferences("caisse", Context.MODE_PRIVATE).edit().putString("printer_ip", ip).commit();
  }

  private JSONObject print(String requestId, Object body) throws Exception {
    bridge.print(requestId, body.toString());
    String prefix = "caisseResult(" + JSONObject.quote(requestId) + ",";
    // Waits for the call carrying this request's quoted id, and for the printer to be idle again.
    await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(prefix) && !bridge.busy());
    String call = shadowOf(web).getLastEvaluatedJavascript();
    // Strips caisseResult("r1", and the closing parenthesis to leave only the JSON result.
    return new JSONObject(call.substring(prefix.length(), call.length() - 1));
  }

  /**
   * The title holds a tab, a line has a right-hand price, and the last block is a rule. The id
   * "s1:live:<seq>:HASH:0" matches the source seq.
   */
  private static JSONObject sale(int seq) throws JSONException {
    JSONArray lines = new JSONArray().put(new JSONObject().put("text", "Boulangerie\tDu Port").put("style", "title").put("align", "center"))
      .put(new JSONObject().put("text", "Crème brûlée").put("right", "12,50 €")).put(new JSONObject().put("text", "").put("style", "rule"));
    return new JSONObject().put("version", 1).put("kind", "sale").put("id", "s1:live:" + seq + ":" + HASH + ":0").put("shopId", "s1").put("training", false)
      .put("copyNumber", 0).put("source", new JSONObject().put("seq", seq).put("hash", HASH)).put("blocks", lines);
  }

  private static void assertParseFails(JSONObject body) {
    assertThrows(JSONException.class, () -> PrintDocument.parse(body.toString()));
  }

  /** Runs the main looper, a second of its clock at a time, until the condition holds. */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 1000 rounds, each advancing the clock 1 second, then sleeping 10 ms of real time so
    // worker threads can run.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      if (condition.getAsBoolean()) return;
      Thread.sleep(10);
    }
    fail("condition not reached");
  }

  private static void click(View root, String text) {
    find(root, Button.class, text).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Depth-first; returns the first match. Text is compared exactly, and the cast holds because
   * Button and EditText are TextViews.
   */
  private static <T extends View> T find(View view, Class<T> type, String text) {
    if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
    if (view instanceof ViewGroup group)
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type, text);
        if (found != null) return found;
      }
    return null;
  }
}
