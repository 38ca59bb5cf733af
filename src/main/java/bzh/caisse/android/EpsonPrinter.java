/*
 * Controls a network receipt printer through the Epson ePOS2 SDK: status checks, printing a
 * rendered receipt, and searching the local network. A busy flag lets only one of these run at a
 * time, and a single worker thread does the blocking work. Outcomes reach callers as JSON built by
 * result. Printing records each document id in JobLedger before sending, so an id that already has
 * a row is refused.
 */
package bzh.caisse.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.FilterOption;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class EpsonPrinter {
  private final Context context;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Status, print and discover take busy with compareAndSet and free it in finally or through
   * stopDiscovery; discovering makes sure a search frees busy only once.
   */
  private final AtomicBoolean busy = new AtomicBoolean(), discovering = new AtomicBoolean();
  /**
   * Numbers each search so a stale discovery timer can see that a newer one has started.
   */
  private final AtomicInteger searches = new AtomicInteger();
  private final JobLedger ledger;

  public EpsonPrinter(Context context) {
    this.context = context.getApplicationContext();
    this.ledger = new JobLedger(this.context);
  }

  public boolean busy() { return busy.get(); }

  /**
   * put declares JSONException, which these fixed keys and values cannot raise, so it is ignored.
   */
  public static JSONObject result(boolean ok, String state, String message) {
    JSONObject value = new JSONObject();
    try {
      value.put("ok", ok);
      value.put("state", state);
      value.put("message", message);
    } catch (Exception impossible) {}
    return value;
  }

  /**
   * Checks the cover, paper, online flag and then error status, and returns the first matching
   * message; an empty string means ready.
   */
  private static String problem(PrinterStatusInfo status) {
    if (status == null) return "État de l’imprimante inconnu";
    if (status.getCoverOpen() == 1) return "Capot de l’imprimante ouvert";
    if (status.getPaper() == 2) return "Rouleau de papier épuisé";
    if (status.getOnline() == 0) return "Imprimante hors ligne";
    if (status.getErrorStatus() != 0) return "L’imprimante signale une erreur";
    return "";
  }

  public void status(String ip, Consumer<JSONObject> callback) {
    if (!Policy.privateIPv4(ip)) { callback.accept(result(false, "not_configured", "Renseignez une adresse IPv4 du réseau local.")); return; }
    if (!busy.compareAndSet(false, true)) { callback.accept(result(false, "busy", "Une impression ou un contrôle est déjà en cours.")); return; }
    worker.execute(() -> {
      Printer printer = null;
      try {
        printer = new Printer(6, 0, context);
        printer.connect("TCP:" + ip, 8000);
        String problem = problem(printer.getStatus());
        callback.accept(result(problem.isEmpty(), problem.isEmpty() ? "ready" : "printer_error", problem.isEmpty() ? "Epson connectée. Faites ensuite un ticket de test." : problem));
      } catch (Exception unreachable) {
        callback.accept(result(false, "unreachable", "Connexion impossible. Vérifiez l’adresse, le câble Ethernet et le réseau Wi-Fi."));
      } finally { disconnect(printer); busy.set(false); }
    });
  }

  /**
   * Steps run in this order: refuse a known id, render, connect, check status, queue the receipt,
   * arm the listener, claim the id, send. A render, connection or status failure comes before the
   * claim, so it leaves no row and the document can be retried.
   */
  public void print(String ip, PrintDocument document, Consumer<JSONObject> callback) {
    if (!Policy.privateIPv4(ip)) { callback.accept(result(false, "not_configured", "Configurez l’imprimante dans le bouton Imprimante.")); return; }
    if (!busy.compareAndSet(false, true)) { callback.accept(result(false, "busy", "Une impression est déjà en cours.")); return; }
    worker.execute(() -> {
      Printer printer = null;
      Bitmap receipt = null;
      // Set once the row is claimed; from then on a failure cannot show that the paper stayed
      // blank, so it reports unknown instead of not_sent.
      boolean sent = false;
      try {
        if (ledger.state(document.id) != null) {
          callback.accept(result(false, "duplicate", "Ce document a déjà été envoyé ou son résultat est incertain. Vérifiez le papier puis demandez un duplicata depuis la caisse."));
          return;
        }
        receipt = ReceiptRenderer.render(document);
        printer = new Printer(6, 0, context);
        printer.connect("TCP:" + ip, 8000);
        String problem = problem(printer.getStatus());
        if (!problem.isEmpty()) { callback.accept(result(false, "printer_error", problem)); return; }
        // The bitmap is sent in bands of at most 1024 lines.
        for (int y = 0; y < receipt.getHeight(); y += 1024)
          printer.addImage(receipt, 0, y, receipt.getWidth(), Math.min(1024, receipt.getHeight() - y), 1, 0, 2, 1.0, 2);
        // Example: a 2500-line receipt goes out as bands of 1024, 1024 and 452 lines at y 0, 1024
        // and 2048, before the feed and cut.
        printer.addFeedLine(3);
        printer.addCut(1);
        // The latch and AtomicReference carry the listener's result back to this worker, which
        // waits for it below.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<JSONObject> receiptResult = new AtomicReference<>();
        // Set before sending so no reply is missed; code 0 counts as printed, while any other code
        // or a failed ledger write is reported as unknown.
        printer.setReceiveEventListener((source, code, status, printJobId) -> {
          boolean ok = code == 0;
          try { ledger.finish(document.id, ok ? "printed" : "unknown"); } catch (Exception ignored) { ok = false; }
          receiptResult.set(result(ok, ok ? "printed" : "unknown", ok ? "Impression confirmée par l’imprimante." : "Impression non confirmée. " + problem(status) + " Vérifiez le papier avant de demander un duplicata."));
          done.countDown();
        });
        // The insert is the real guard: it fails if the id gained a row since the state check, and
        // at that point nothing has been sent yet.
        if (!ledger.claim(document.id)) { callback.accept(result(false, "duplicate", "Document déjà envoyé. Demandez un duplicata.")); return; }
        sent = true;
        printer.sendData(30000);
        // The 35 s wait outlasts the 30 s sendData timeout; if it still expires, the row becomes
        // unknown here.
        if (done.await(35, TimeUnit.SECONDS)) callback.accept(receiptResult.get());
        else {
          ledger.finish(document.id, "unknown");
          callback.accept(result(false, "unknown", "Le délai de confirmation est dépassé. Ne relancez pas l’encaissement. Vérifiez le ticket avant de demander un duplicata."));
        }
      } catch (Exception failed) {
        // Before the claim there is no row, so the document stays retryable; after it, the row is
        // marked unknown.
        if (sent) try { ledger.finish(document.id, "unknown"); } catch (Exception ignored) {}
        callback.accept(result(false, sent ? "unknown" : "not_sent", sent ? "Résultat d’impression inconnu. Vérifiez le papier avant de demander un duplicata." : "Impression non envoyée. Vérifiez l’adresse IP et la connexion de l’imprimante."));
      } finally { disconnect(printer); if (receipt != null) receipt.recycle(); busy.set(false); }
    });
  }

  private static void disconnect(Printer printer) {
    if (printer == null) return;
    try { printer.setReceiveEventListener(null); printer.disconnect(); printer.clearCommandBuffer(); } catch (Exception ignored) {}
  }

  /**
   * busy stays held for the whole search and is freed only through stopDiscovery, called by the
   * timer, after a start failure or by the caller.
   */
  public void discover(Consumer<String> onFound, Consumer<String> onMessage) {
    if (!busy.compareAndSet(false, true)) { onMessage.accept("Une opération est déjà en cours. Patientez avant la recherche."); return; }
    discovering.set(true);
    int search = searches.incrementAndGet();
    worker.execute(() -> {
      try {
        FilterOption filter = new FilterOption();
        filter.setDeviceType(1);
        filter.setPortType(1);
        filter.setEpsonFilter(0);
        Discovery.start(context, filter, (DeviceInfo device) -> {
          String ip = device.getIpAddress();
          if (Policy.privateIPv4(ip) && device.getDeviceName().toUpperCase(Locale.ROOT).contains("TM-T20")) onFound.accept(ip);
        });
        // The timer runs on the main looper. Example: search 1 is stopped by hand after 3 s and
        // search 2 starts; at 8 s, search 1's timer sees searches at 2 and leaves search 2
        // running.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          // A later search has its own timer.
          if (search != searches.get()) return;
          stopDiscovery();
          onMessage.accept("Recherche terminée. Sélectionnez une adresse détectée ou saisissez-la manuellement.");
        }, 8000);
      } catch (Exception unavailable) {
        stopDiscovery();
        onMessage.accept("Recherche indisponible. Vous pouvez saisir l’adresse IP imprimée sur la fiche réseau Epson.");
      }
    });
  }

  /**
   * Only the first call after a start stops Discovery and frees busy; later calls return at once.
   */
  public void stopDiscovery() {
    if (!discovering.compareAndSet(true, false)) return;
    try { Discovery.stop(); } catch (Exception ignored) {} finally { busy.set(false); }
  }
}
