/*
 * Device admin receiver keeping every default DeviceAdminReceiver callback unchanged.
 */
package bzh.caisse.android;

import android.app.admin.DeviceAdminReceiver;

public final class CaisseAdminReceiver extends DeviceAdminReceiver {}
