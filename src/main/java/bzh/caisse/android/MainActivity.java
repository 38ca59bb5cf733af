package bzh.caisse.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop’s web till in a kiosk WebView; the page prints through the CaisseAndroid interface.
 */
public final class MainActivity extends Activity {
  private EpsonPrinter printer;
  private SharedPreferences preferences;
  private WebView web;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    printer = new EpsonPrinter(this);
    preferences = getSharedPreferences("caisse", MODE_PRIVATE);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient());
    web.addJavascriptInterface(new Bridge(), "CaisseAndroid");
    Button settings = new Button(this);
    settings.setText("Imprimante");
    FrameLayout root = new FrameLayout(this);
    root.addView(web);
    root.addView(settings, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    setContentView(root);
    web.loadUrl("https://pos.example/");
  }

  final class Bridge {
    @JavascriptInterface public void print(String requestId, String body) {
      Consumer<JSONObject> reply = result -> runOnUiThread(() -> web.evaluateJavascript("caisseResult(" + JSONObject.quote(requestId) + "," + result + ")", null));
      PrintDocument document;
      try { document = PrintDocument.parse(body); } catch (JSONException invalid) { reply.accept(EpsonPrinter.result(false, "invalid", invalid.getMessage())); return; }
      printer.print(preferences.getString("printer_ip", null), document, reply);
    }

    @JavascriptInterface public boolean busy() { return printer.busy(); }
  }
}
