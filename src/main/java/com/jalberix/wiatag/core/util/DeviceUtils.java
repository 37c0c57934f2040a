/*
 * Reads device state through Android system services, and each reader returns a fallback (false,
 * -1 or null) when a service, a permission or data is missing. getCellTowerInfo filters cells into
 * rows, parses MCC and MNC, then splits the rows into parallel arrays for BinaryRecords.
 * applyJsonSettings reads the {"t","n","v"} arrays that JsonHelpers.JsonArrayBuilder writes and
 * passes each entry to a SettingsWriter. The byte helpers (toUnsigned, isBitSet, accuracyToLevel)
 * and the file helpers keep no state.
 */
package com.jalberix.wiatag.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.jalberix.wiatag.core.lbs.BinaryRecords;
import com.jalberix.wiatag.core.lbs.SettingsWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device state (network, roaming, battery, cells) and the small byte and file helpers that the
 * senders use.
 */
public final class DeviceUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isRoaming(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null && manager.isNetworkRoaming();
    }

    public static int toUnsigned(byte value) {
        // Masks off sign extension: (byte) 0xF0 is -16 as an int, and 0xF0 gives 240.
        return value & 0xFF;
    }

    public static boolean isBitSet(int bitmap, int bit) {
        // Bits count from 0 at the least significant end: isBitSet(4, 2) is true and isBitSet(4,
        // 1) is false.
        return ((bitmap >> bit) & 0x01) != 0;
    }

    /**
     * Level 0..100 from the sticky battery broadcast, -1 when it is unknown.
     */
    public static int getBatteryLevel(Context context) {
        // Passing a null receiver registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null if there is none.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        // Integer division truncates: level 1 of scale 3 gives 33, and level 45 of scale 50 gives
        // 90.
        return level * 100 / scale;
    }

    /**
     * The cells the phone sees (at most 255), or null when none is known or the permission is
     * missing. One record per cell: cell id (the first array), MCC and MNC of the network
     * operator (the two shared values), LAC or TAC (areaCodes) and signal strength in dBm
     * (signalStrengths).
     */
    public static BinaryRecords getCellTowerInfo(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return null;
        }
        List<CellInfo> cells;
        try {
            cells = manager.getAllCellInfo();
        } catch (SecurityException e) {
            return null;
        }
        if (cells == null) {
            return null;
        }
        List<int[]> rows = new ArrayList<>();
        for (CellInfo cell : cells) {
            int id, area, dbm;
            if (cell instanceof CellInfoGsm) {
                CellIdentityGsm identity = ((CellInfoGsm) cell).getCellIdentity();
                id = identity.getCid();
                area = identity.getLac();
                dbm = ((CellInfoGsm) cell).getCellSignalStrength().getDbm();
            } else if (cell instanceof CellInfoWcdma) {
                CellIdentityWcdma identity = ((CellInfoWcdma) cell).getCellIdentity();
                id = identity.getCid();
                area = identity.getLac();
                dbm = ((CellInfoWcdma) cell).getCellSignalStrength().getDbm();
            } else if (cell instanceof CellInfoLte) {
                CellIdentityLte identity = ((CellInfoLte) cell).getCellIdentity();
                id = identity.getCi();
                area = identity.getTac();
                dbm = ((CellInfoLte) cell).getCellSignalStrength().getDbm();
            } else {
                // Any other CellInfo subtype is skipped.
                continue;
            }
            // Integer.MAX_VALUE is the platform's value for an unavailable cell id. Once 255 rows
            // exist, later cells are dropped, while the loop keeps running without adding more.
            if (id == Integer.MAX_VALUE || id < 0 || rows.size() == 255) {
                continue;
            }
            rows.add(new int[]{id, area, dbm});
        }
        if (rows.isEmpty()) {
            return null;
        }
        int mcc = 0, mnc = 0;
        String operator = manager.getNetworkOperator();
        // The operator string is a 3-digit MCC followed by the MNC, so "25001" gives mcc 250 and
        // mnc 1. A string of 3 characters or fewer, or one that does not parse, leaves both at 0.
        if (operator != null && operator.length() > 3) {
            try {
                mcc = Integer.parseInt(operator.substring(0, 3));
                mnc = Integer.parseInt(operator.substring(3));
            } catch (NumberFormatException e) {
                mcc = 0;
                mnc = 0;
            }
        }
        // Index i in all three arrays describes the same cell, in the order the platform listed
        // them.
        int[] ids = new int[rows.size()];
        int[] areas = new int[rows.size()];
        int[] signals = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            ids[i] = rows.get(i)[0];
            areas[i] = rows.get(i)[1];
            signals[i] = rows.get(i)[2];
        }
        return new BinaryRecords(ids, mcc, mnc, areas, signals, null);
    }

    /**
     * Accuracy radius in whole metres (rounded up) as the one-byte level of a position: 0 when
     * unknown, 255 for 255 m or more.
     */
    public static int accuracyToLevel(float accuracy) {
        // The negated comparison also sends NaN to 0, along with zero and negative values. For
        // example, 12.2 m gives 13 and 300 m gives 255.
        if (!(accuracy > 0)) {
            return 0;
        }
        return (int) Math.min(255, Math.ceil(accuracy));
    }

    /**
     * Puts each {"t","n","v"} entry of a parameter array (JsonHelpers) into the writer by its type:
     * 1 text, 2 binary (Base64 text of ByteEncoder.encode), 3 int, 4 float, 5 long, 6 double.
     * Unparsable text and entries of other types are skipped.
     */
    public static void applyJsonSettings(String json, SettingsWriter writer) {
        JSONArray array;
        try {
            // If the text is not a JSON array, nothing is written at all.
            array = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject param = array.optJSONObject(i);
            if (param == null) {
                continue;
            }
            // A missing name becomes the empty string, and a missing "t" becomes 0, which matches
            // no case, so that entry is skipped.
            String name = param.optString("n", "");
            try {
                switch (param.optInt("t", 0)) {
                    case JsonHelpers.TYPE_TEXT:
                        writer.putString(name, param.getString("v"));
                        break;
                    case JsonHelpers.TYPE_BINARY:
                        // Base64.decode throws IllegalArgumentException on malformed text. The
                        // catch below then skips only this entry.
                        writer.putBytes(name, Base64.decode(param.getString("v"), Base64.NO_WRAP));
                        break;
                    case JsonHelpers.TYPE_INT:
                        writer.putInt(name, param.getInt("v"));
                        break;
                    case 4:
                        writer.putFloat(name, (float) param.getDouble("v"));
                        break;
                    case 5:
                        writer.putLong(name, param.getLong("v"));
                        break;
                    case 6:
                        writer.putDouble(name, param.getDouble("v"));
                        break;
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public static byte[] readFileBytes(File file) throws IOException {
        // The buffer is sized from the file length at call time. The loop is needed because read
        // may return fewer bytes than asked. If the file ends early, this throws instead of
        // returning a partly filled array.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    throw new IOException("unexpected end of " + file);
                }
                read += count;
            }
        } finally {
            in.close();
        }
        return bytes;
    }

    public static void writeFileBytes(File file, byte[] bytes) throws IOException {
        // FileOutputStream truncates an existing file. The finally block closes the stream even
        // when write fails.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
