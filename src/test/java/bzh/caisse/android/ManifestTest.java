/*
 * Checks the packaged manifest. It expects a device-admin receiver guarded by the bind permission
 * and pointing at its policy XML, the app theme and icon, and data-extraction rules that exclude
 * the print-jobs database.
 */
package bzh.caisse.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
  @Test public void registersDeviceAdminAndKeepsLedgerOutOfBackups() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // GET_META_DATA is needed for metaData to hold the device_admin entry.
    ActivityInfo receiver = app.getPackageManager().getReceiverInfo(new ComponentName(app, CaisseAdminReceiver.class), PackageManager.GET_META_DATA);
    assertEquals("android.permission.BIND_DEVICE_ADMIN", receiver.permission);
    assertEquals(R.xml.device_admin, receiver.metaData.getInt("android.app.device_admin"));
    ApplicationInfo info = app.getApplicationInfo();
    assertEquals(R.style.AppTheme, info.theme);
    assertEquals(R.drawable.ic_caisse, info.icon);
    XmlResourceParser manifest = app.getAssets().openXmlResourceParser("AndroidManifest.xml");
    // Skips events until the application start tag, where the rules attribute sits.
    while (!(manifest.next() == XmlResourceParser.START_TAG && manifest.getName().equals("application"))) {}
    int rulesId = manifest.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dataExtractionRules", 0);
    assertEquals(R.xml.data_extraction_rules, rulesId);
    int excluded = 0;
    XmlResourceParser rules = app.getResources().getXml(rulesId);
    for (int event = rules.next(); event != XmlResourceParser.END_DOCUMENT; event = rules.next())
      if (event == XmlResourceParser.START_TAG && "print-jobs.db".equals(rules.getAttributeValue(null, "path"))) excluded++;
    // Two rule entries must name print-jobs.db, one per rule section.
    assertEquals(2, excluded);
  }
}
