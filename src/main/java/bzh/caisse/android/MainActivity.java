/*
 * Hosts the till web page in a WebView with a settings button laid over its top corner. The page
 * prints by calling the bridge with a request id and a JSON ticket, and gets the outcome back
 * through a global caisseResult function. The printer address and the hashed admin code live in
 * the "caisse" preferences. The settings dialog writes the address, and the bridge reads it again
 * on each print. Reaching the settings needs the admin code, and the first code entered becomes
 * that code.
 */
package bzh.caisse.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop’s web till in a kiosk WebView; the page prints through the CaisseAndroid interface, and
 * the "Imprimante" button opens the printer settings behind the admin code.
 */
public final class MainActivity extends Activity {
  /**
   * One instance serves both page prints and settings actions, so the busy state the page polls
   * covers both.
   */
  private EpsonPrinter printer;
  private SharedPreferences preferences;
  private WebView web;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    printer = new EpsonPrinter(this);
    // The same file name is what MainActivityTest writes printer_ip into.
    preferences = getSharedPreferences("caisse", MODE_PRIVATE);
    web = new WebView(this);
    // JavaScript must be on for the page to use the bridge and for evaluateJavascript replies to
    // run.
    web.getSettings().setJavaScriptEnabled(true);
    // A plain WebViewClient keeps link loads inside this WebView instead of handing them to
    // another app.
    web.setWebViewClient(new WebViewClient());
    // The page and MainActivityTest both reach the bridge by this exact name.
    web.addJavascriptInterface(new Bridge(), "CaisseAndroid");
    Button settings = new Button(this);
    settings.setText("Imprimante");
    settings.setOnClickListener(v -> askAdminCode());
    FrameLayout root = new FrameLayout(this);
    root.addView(web);
    root.addView(settings, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    setContentView(root);
    web.loadUrl("https://pos.example/");
  }

  /**
   * WebView calls these methods on its own background thread, not the UI thread.
   */
  final class Bridge {
    @JavascriptInterface public void print(String requestId, String body) {
      // The id is quoted as a JavaScript string literal, and the JSONObject prints as a JSON
      // literal. A request "r1" therefore runs caisseResult("r1",{...}) on the UI thread, which
      // evaluateJavascript requires.
      Consumer<JSONObject> reply = result -> runOnUiThread(() -> web.evaluateJavascript("caisseResult(" + JSONObject.quote(requestId) + "," + result + ")", null));
      PrintDocument document;
      // A body that does not parse is answered at once with state "invalid" and never reaches the
      // printer.
      try { document = PrintDocument.parse(body); } catch (JSONException invalid) { reply.accept(EpsonPrinter.result(false, "invalid", invalid.getMessage())); return; }
      // The address is read at each print, so a newly saved one applies to the next ticket. It is
      // null if no address was ever saved.
      printer.print(preferences.getString("printer_ip", null), document, reply);
    }

    /**
     * Lets the page poll whether a print or a search is still running.
     */
    @JavascriptInterface public boolean busy() { return printer.busy(); }
  }

  private void askAdminCode() {
    // Read when the button is pressed: null means no code is set yet, which changes the title and
    // the meaning of Valider.
    String stored = preferences.getString("admin_pin", null);
    EditText code = new EditText(this);
    // Numeric keypad with masked digits.
    code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    new AlertDialog.Builder(this).setTitle(stored == null ? "Choisissez le code administrateur" : "Code administrateur").setView(code)
      .setNegativeButton("Annuler", null)
      .setPositiveButton("Valider", (dialog, which) -> {
        String entered = code.getText().toString();
        // An empty entry is refused whether a code is being set or checked.
        if (entered.isEmpty()) { Toast.makeText(this, "Saisissez le code administrateur.", Toast.LENGTH_LONG).show(); return; }
        // With no code kept yet, the first code entered becomes the admin code.
        if (stored == null) try { preferences.edit().putString("admin_pin", AdminPin.hash(entered)).apply(); } catch (Exception unavailable) { Toast.makeText(this, "Code impossible à enregistrer.", Toast.LENGTH_LONG).show(); return; }
        else if (!AdminPin.matches(entered, stored)) { Toast.makeText(this, "Code administrateur incorrect.", Toast.LENGTH_LONG).show(); return; }
        // Reached only after a new code was stored or the entered code matched.
        openPrinterSettings();
      }).show();
  }

  private void openPrinterSettings() {
    EditText address = new EditText(this);
    // Prefilled with the saved address, or empty when none is saved.
    address.setText(preferences.getString("printer_ip", ""));
    TextView message = new TextView(this);
    LinearLayout found = new LinearLayout(this), form = new LinearLayout(this);
    found.setOrientation(LinearLayout.VERTICAL);
    form.setOrientation(LinearLayout.VERTICAL);
    form.addView(address);
    form.addView(message);
    form.addView(found);
    // EpsonPrinter answers on its worker thread, so every answer is shown on the UI thread.
    Consumer<String> show = text -> runOnUiThread(() -> message.setText(text));
    // Only the message field of a result is shown to the user.
    Consumer<JSONObject> report = result -> show.accept(result.optString("message"));
    // Read at click time and trimmed, so Tester and Ticket de test use the typed address, even one
    // not yet saved.
    Supplier<String> ip = () -> address.getText().toString().trim();
    addButton(form, "Rechercher", v -> {
      // Clears buttons from an earlier search so repeated searches do not pile up.
      found.removeAllViews();
      // Each address found becomes a button that only fills the field. Enregistrer is still needed
      // to save it.
      printer.discover(foundIp -> runOnUiThread(() -> addButton(found, foundIp, choice -> address.setText(foundIp))), show);
    });
    addButton(form, "Tester", v -> printer.status(ip.get(), report));
    addButton(form, "Ticket de test", v -> printer.print(ip.get(), PrintDocument.test(), report));
    addButton(form, "Enregistrer", v -> {
      // Saves the trimmed text, which the bridge reads on its next print.
      preferences.edit().putString("printer_ip", ip.get()).apply();
      message.setText("Adresse enregistrée.");
    });
    ScrollView scroll = new ScrollView(this);
    scroll.addView(form);
    // Closing the dialog stops any search still running. MainActivityTest checks that busy clears
    // after dismissal.
    new AlertDialog.Builder(this).setTitle("Imprimante").setView(scroll).setNegativeButton("Fermer", null)
      .setOnDismissListener(dialog -> printer.stopDiscovery()).show();
  }

  /**
   * Buttons are appended in call order, which sets their order in the dialog.
   */
  private void addButton(LinearLayout parent, String text, View.OnClickListener action) {
    Button button = new Button(this);
    button.setText(text);
    button.setOnClickListener(action);
    parent.addView(button);
  }
}
