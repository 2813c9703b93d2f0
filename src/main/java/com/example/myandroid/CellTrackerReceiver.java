/*
 * Handles system broadcasts for battery, airplane mode, connectivity and power, chosen by action
 * string. Battery updates turn the extras into percent, volts, degrees and a health name and
 * redraw the battery line. They then stop listening and exit when the charge is at or below 9 %,
 * the health is overheat, or the temperature reaches 55 C. Airplane and connectivity changes
 * refresh phone type and SIM or IP data, and connectivity also repeats the base station location
 * request in the cell listener's GSM or CDMA form. Battery low stops and exits, and battery okay
 * restarts listening.
 */
package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

final class CellTrackerReceiver extends BroadcastReceiver {

    final CellTracker tracker;
    // Names of the BatteryManager.BATTERY_HEALTH_* values 1 to 7, by value.
    private static final String[] HEALTH_NAMES =
            {"", "Unknown", "Good", "Overheat", "Dead", "Over voltage", "Failure", "Cold"};

    CellTrackerReceiver(CellTracker cellTracker) {
        super();
        tracker = cellTracker;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // The shortened action starts the desc text that the airplane and connectivity cases
        // extend.
        String desc = CellTracker.shortenAction(action);
        String extraInfo;

        switch (action) {
            case Intent.ACTION_BATTERY_CHANGED:
                final int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                tracker.powerSource = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                // Percent is the level scaled to 0-100 with integer division, so level 45 of scale
                // 200 gives 22. Without a positive scale, a level outside 0-100 becomes 50 and any
                // other level is used as is.
                if (scale > 0) {
                    tracker.batteryPercent = level * 100 / scale;
                } else if (level < 0 || level > 100) {
                    tracker.batteryPercent = 50;
                } else {
                    tracker.batteryPercent = level;
                }
                final int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                // Voltage arrives in millivolts and temperature in tenths of a degree Celsius, so
                // 4200 becomes 4.2 V and 305 becomes 30.5 C.
                tracker.batteryVoltage = voltage / 1000.0f;
                final int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                tracker.batteryTemperature = temperature / 10.0f;
                // Health values outside 1 to 7, including the missing-extra default 0, map to
                // Unknown.
                tracker.batteryHealth = health > 0 && health < HEALTH_NAMES.length ? HEALTH_NAMES[health] : "Unknown";

                tracker.updateBatteryLine();

                // The three shutdown checks run independently after the battery line is drawn;
                // each stops listening before the toast and exitApp.
                if (tracker.batteryPercent <= 9){
                    tracker.stopListening();
                    desc = "Battery low (" + tracker.batteryPercent + "% " + tracker.batteryVoltage + " V)";
                    tracker.showToast(desc, 0);
                    tracker.exitApp(desc, CellEvent.BLOW);
                }

                if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                    tracker.stopListening();
                    desc = "Battery overheat (" + tracker.batteryTemperature + " C)";
                    tracker.showToast(desc, 0);
                    tracker.exitApp(desc, CellEvent.THIGH);
                }

                // A threshold of 55.0 on the converted value matches a raw extra of 550.
                if (tracker.batteryTemperature >= 55.0f){
                    tracker.stopListening();
                    desc = "Battery too hot (" + tracker.batteryTemperature + " C)";
                    tracker.showToast(desc, 0);
                    tracker.exitApp(desc, CellEvent.THIGH);
                }

                break;
            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                // The "state" extra defaults to false when it is absent.
                tracker.airplaneModeOn = intent.getBooleanExtra("state", false);
                desc += " " + (tracker.airplaneModeOn ? "ON" : "OFF");
                tracker.showToast(desc, 1);
                if (CellTracker.DEBUG) {
                    Log.i("onReceive", desc);
                }
                tracker.updatePhoneType();
                tracker.updateSimInfo();
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                // The failover, no-connectivity, reason and extra-info values feed only the debug
                // text.
                final boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                boolean noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                final String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);

                if (CellTracker.DEBUG) {
                    desc += " FailOver: " + isFailover + " NoConnectivity: " + noConn;
                    desc += " ExtraReason: " + reason + " ExtraExtra: " + extraInfo;
                }

                final NetworkInfo otherNetwork = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                if (otherNetwork != null) {
                    if (CellTracker.DEBUG) {
                        desc += " Other network " + CellTracker.describeNetwork(otherNetwork);
                    }
                }

                // The active network is queried from the ConnectivityManager rather than read from
                // the intent.
                final NetworkInfo networkInfo = tracker.connectivityManager.getActiveNetworkInfo();
                if (CellTracker.DEBUG) {
                    desc += " " + CellTracker.describeNetwork(networkInfo);
                }

                if (CellTracker.DEBUG) {
                    Log.i("onReceive", desc);
                }

                // EXTRA_NETWORK_TYPE is read only on API 17 and up, and only for the debug log.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    final int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);
                    final NetworkInfo networkCause = tracker.connectivityManager.getNetworkInfo(networkType);
                    if (CellTracker.DEBUG) {
                        Log.i("onReceive", CellTracker.shortenAction(action) + " Action caused by " + CellTracker.describeNetwork(networkCause));
                    }
                }

                tracker.fetchIpInfo();

                // updatePhoneType runs before gsmPhone is read. The lookup arguments match
                // onCellLocationChanged, preferring the LTE MCC and MNC on GSM.
                tracker.updatePhoneType();
                if (tracker.gsmPhone) {
                    if (tracker.lteMcc >= 0 && tracker.lteMnc >= 0) {
                        tracker.mmapRequestLocation(tracker.lteMcc, tracker.lteMnc, tracker.gsmLac, tracker.gsmCid, true);
                    } else {
                        tracker.mmapRequestLocation(tracker.simMcc, tracker.simMnc, tracker.gsmLac, tracker.gsmCid, true);
                    }
                } else {
                    tracker.mmapRequestLocation(tracker.netMcc, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid, false);
                }

                break;
            case Intent.ACTION_POWER_CONNECTED:
            // Plug and unplug broadcasts are accepted and ignored; the plug state is taken from
            // the battery extras instead.
            case Intent.ACTION_POWER_DISCONNECTED:
                break;
            case Intent.ACTION_BATTERY_LOW:
                // Shuts down like the low-percent case but logs a VLOW event.
                tracker.stopListening();
                tracker.showToast("Battery low", 0);
                tracker.exitApp("Battery low", CellEvent.VLOW);
                break;
            case Intent.ACTION_BATTERY_OKAY:
                tracker.showToast("Battery OKAY", 0);
                tracker.startListening();
                break;
            default:
                // Any other action is only logged.
                Log.e("onReceive", "Unknown broadcast action " + action);
        }
    }
}
