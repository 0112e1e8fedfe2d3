/*
 * Keeps a per-device license as an encrypted JSON file at SharedSubscription/license.json on
 * shared external storage and keeps it in step with the server. saveData acts only when the file
 * is absent. It asks the server for the device's record, and fetchFromServer either writes that
 * record, sending an expired device to RazorpayActivity, or runs the fallback that writes a new
 * local license and registers it with the server. readLicense and isExpired let callers check the
 * stored expiry, updateAndroidId rewrites one key and reports it, and
 * deleteSharedSubscriptionFolder removes the whole folder. The methods shown here write the file
 * through Crypto.encrypt and read it through Crypto.decrypt.
 */
package com.welnora.patcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SaveLicense {

    private static boolean razorpayLaunched = false;

    // The server's base address: the system property server.url, else the service itself.
    static String serverUrl(String page) {
        // page is appended as it stands, so callers add any query string themselves.
        return System.getProperty("server.url", "https://www.service.example/") + page;
    }

    /**
     * Returns at once if the license file exists. Otherwise the server is asked first, and a local
     * license built from the given times is written only when the server has no usable record. The
     * second callback passed here is empty.
     */
    public static void saveData(Context ctx, String deviceId, String installTime, String paymentTime, String expiryTime) {

        File folder = new File(Environment.getExternalStorageDirectory(), "SharedSubscription");

        if (!folder.exists()) {
            folder.mkdirs();
        }

        File file = new File(folder, "license.json");


        if (file.exists()) {
            return;
        }

        fetchFromServer(deviceId, ctx, () -> {
            saveNewLocalLicense(ctx, deviceId, installTime, paymentTime, expiryTime);
        }, () -> {
        });
    }


    /**
     * Posts the four values as a JSON body. If the status is not success, or the reply cannot be
     * read, and ctx is an Activity, finishAffinity closes every activity in its task. A network
     * error is only logged.
     */
    private static void sendToServer(Context ctx, String deviceId, String installTime, String paymentTime, String expiryTime) {
        try {
            String url = serverUrl("save_app_patcher_users.php");

            RequestQueue queue = Volley.newRequestQueue(ctx);

            JSONObject json = new JSONObject();
            json.put("deviceId", deviceId);
            json.put("installTime", installTime);
            json.put("paymentTime", paymentTime);
            json.put("expiryTime", expiryTime);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    json,
                    response -> {
                        try {
                            String status = response.optString("status", "");

                            if ("success".equalsIgnoreCase(status)) {
                                Toast.makeText(ctx, "License activated", Toast.LENGTH_SHORT).show();

                            } else {
                                String msg = response.optString("message", "Activation failed");
                                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                                if (ctx instanceof Activity) {
                                    Activity activity = (Activity) ctx;
                                    activity.finishAffinity();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ctx, "Invalid server response", Toast.LENGTH_LONG).show();
                            if (ctx instanceof Activity) {
                                Activity activity = (Activity) ctx;
                                activity.finishAffinity();
                            }
                        }
                    },
                    error -> {
                        Log.e("SERVER_ERROR", error.toString());
                    }
            );

            queue.add(request);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SERVER_ERROR", e.getMessage());
        }
    }

    /**
     * Joins the lines with no newlines before decrypting, so the ciphertext must not depend on
     * line breaks. Returns null if the file is missing or if any read, decrypt or parse step
     * throws.
     */
    public static JSONObject readLicense() {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), "SharedSubscription/license.json");
            if (!file.exists()) {
                Log.d("LICENSE", "File does not exist");
                return null;
            }

            FileInputStream fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            fis.close();

            // decrypt
            String decrypted = Crypto.decrypt(sb.toString());

            JSONObject license = new JSONObject(decrypted);

            license.optString("expiryTime");

            return license;

        } catch (Exception e) {
            Log.e("LICENSE_READ", e.getMessage());
            return null;
        }
    }

    /**
     * Parses with the pattern RazorpayActivity writes. Null or unparseable input throws, and that
     * counts as expired. Example: an expiry at 00:00:00 on a given day is reported expired from
     * 00:00:01 on; at exactly that instant, after() is still false.
     */
    public static boolean isExpired(String expiryTime) {
        try {

            SimpleDateFormat sdf = new SimpleDateFormat(
                    "dd/MM/yyyy HH:mm:ss",
                    Locale.getDefault()
            );

            Date expiry = sdf.parse(expiryTime);
            Date now = new Date();

            return now.after(expiry);

        } catch (Exception e) {
            Log.e("DATE_CHECK", e.getMessage());
            return true;
        }
    }

    /**
     * onNoServerRecord runs when status is not success, when a required field is missing and
     * throws, or when the request fails after its retries. onFileAlreadyExists is never invoked in
     * this method.
     */
    public static void fetchFromServer(String deviceId, Context ctx, Runnable onNoServerRecord, Runnable onFileAlreadyExists) {

        String url = serverUrl("get_license.php?deviceId=") + deviceId;

        RequestQueue queue = Volley.newRequestQueue(ctx);

        JsonObjectRequest req = new JsonObjectRequest(

                Request.Method.GET,
                url,
                (JSONObject) null,

                response -> {
                    try {
                        String status = response.getString("status");

                        // A success record is written to the file before the expiry check, unless
                        // saveServerLicense finds a file already there.
                        if ("success".equals(status)) {
                            JSONObject data = response.getJSONObject("data");

                            String installTime = data.getString("installTime");
                            String paymentTime = data.getString("paymentTime");
                            String expiryTime = data.getString("expiryTime");

                            String androidId = data.getString("androidId");
                            saveServerLicense(
                                    ctx,
                                    deviceId,
                                    installTime,
                                    paymentTime,
                                    expiryTime,
                                    androidId
                            );

                            // An expired record opens the payment screen and finishes the caller,
                            // so on this path ctx must be an Activity for the cast.
                            if (isExpired(expiryTime)) {
                                ctx.startActivity(
                                        new Intent(ctx, RazorpayActivity.class)
                                );

                                ((Activity) ctx).finish();
                            }


                        } else {

                            onNoServerRecord.run();

                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                        onNoServerRecord.run();
                    }
                },

                error -> {
                    Log.e("SERVER_ERROR", error.toString());
                    onNoServerRecord.run();
                }
        );

        // Each attempt has a 5000 ms timeout, with Volley's default retry count and backoff,
        // before the error path falls back to onNoServerRecord.
        req.setRetryPolicy(
                new DefaultRetryPolicy(
                        5000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
        queue.add(req);
    }


    /**
     * Creates the file only if it is absent, storing the server's androidId with the times. An
     * existing file is left untouched even if the server's values differ from it.
     */
    public static void saveServerLicense(Context ctx, String deviceId, String installTime, String paymentTime, String expiryTime, String androidId) {

        try {

            File folder = new File(
                    Environment.getExternalStorageDirectory(),
                    "SharedSubscription"
            );

            if (!folder.exists()) {
                folder.mkdirs();
            }

            File file = new File(folder, "license.json");

            // If file already exists → do nothing
            if (file.exists()) {
                return;
            }

            JSONObject json = new JSONObject();

            json.put("deviceId", deviceId);
            json.put("installTime", installTime);
            json.put("paymentTime", paymentTime);
            json.put("expiryTime", expiryTime);
            json.put("androidId", androidId);

            String encrypted =
                    Crypto.encrypt(json.toString());

            FileOutputStream fos =
                    new FileOutputStream(file);

            fos.write(encrypted.getBytes());

            fos.close();
            Log.d("androidId: ", androidId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like saveServerLicense but stores an empty androidId. The license is registered with
     * the server only after the file has been newly written; an existing file returns before that
     * call.
     */
    public static void saveNewLocalLicense(Context ctx,
                                           String deviceId,
                                           String installTime,
                                           String paymentTime,
                                           String expiryTime) {
        try {
            File folder = new File(
                    Environment.getExternalStorageDirectory(),
                    "SharedSubscription"
            );

            if (!folder.exists()) {
                folder.mkdirs();
            }

            File file = new File(folder, "license.json");

            // File already exists → do nothing
            if (file.exists()) {
                return;
            }

            JSONObject json = new JSONObject();
            json.put("deviceId", deviceId);
            json.put("installTime", installTime);
            json.put("paymentTime", paymentTime);
            json.put("expiryTime", expiryTime);
            json.put("androidId", "");

            String encrypted = Crypto.encrypt(json.toString());

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(encrypted.getBytes());
            fos.close();

            sendToServer(ctx, deviceId, installTime, paymentTime, expiryTime);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void deleteSharedSubscriptionFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "SharedSubscription");
        if (folder.exists()) {
            deleteRecursive(folder);
        }
    }

    /**
     * Depth-first: the children go before their directory, because File.delete fails on a
     * directory that is not empty. listFiles can return null on an I/O error, and that case is
     * skipped.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    private static String getRealDeviceId(Context ctx) {

        return Settings.Secure.getString(
                ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
    }

    /**
     * Reads, changes and rewrites the existing file, replacing only androidId. If there is no
     * file, nothing changes and no server call is made.
     */
    public static void updateAndroidId(Context ctx, String androidId) {
        try {
            File file = new File(
                    Environment.getExternalStorageDirectory(),
                    "SharedSubscription/license.json"
            );

            if (!file.exists()) {
                return;
            }

            FileInputStream fis = new FileInputStream(file);
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            fis.close();

            String decrypted =
                    Crypto.decrypt(sb.toString());

            JSONObject json =
                    new JSONObject(decrypted);

            json.put("androidId", androidId);

            String encrypted =
                    Crypto.encrypt(json.toString());

            FileOutputStream fos = new FileOutputStream(file, false);
            fos.write(encrypted.getBytes());
            fos.close();

            // The server is keyed by ANDROID_ID read fresh from the system here, not by the
            // deviceId stored in the file.
            String realDeviceId = getRealDeviceId(ctx);
            sendAndroidIdToServer(ctx, realDeviceId, androidId);

        } catch (Exception e) {
            Log.e("LICENSE_UPDATE", e.getMessage());
        }
    }

    /**
     * Sends the device key and androidId as a JSON body; a success status shows a toast, and any
     * other outcome is only logged.
     */
    private static void sendAndroidIdToServer(
            Context ctx,
            String deviceId,
            String androidId
    ) {
        try {

            String url = serverUrl("update_android_id.php");

            RequestQueue queue = Volley.newRequestQueue(ctx);

            JSONObject json = new JSONObject();

            json.put("deviceId", deviceId);
            json.put("androidId", androidId);

            JsonObjectRequest request =
                    new JsonObjectRequest(

                            Request.Method.POST,
                            url,
                            json,

                            response -> {

                                try {

                                    String status =
                                            response.optString("status");

                                    if ("success".equalsIgnoreCase(status)) {
                                        Toast.makeText(ctx, "Patching Process Started...", Toast.LENGTH_SHORT).show();
                                    }

                                } catch (Exception e) {
                                    Log.e(
                                            "SERVER_RESPONSE",
                                            e.getMessage()
                                    );
                                }
                            },

                            error -> {
                                Log.e(
                                        "SERVER_ERROR",
                                        error.toString()
                                );
                            }
                    );

            queue.add(request);

        } catch (Exception e) {
            Log.e("SERVER_ERROR", e.getMessage());
        }
    }
}
