/*
 * Serializes a JSON object as the body of an HTTP POST, adding any given headers, on an AsyncTask
 * worker thread, and reports back on the main thread. doInBackground returns either the parsed
 * JSONObject or an error string through one Object result, and onPostExecute picks the callback by
 * that result's type.
 */
package com.obberel.libwindpix;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Posts JSON to the push server off the main thread and calls back on the main thread with the
 * JSON object it answers, or with the error.
 */
public class ClientConnection {

    public interface CallBack {
        void OnSuccess(JSONObject Res);
        void OnError(String Error);
    }

    /**
     * Data must be non-null because it is read on the calling thread; Headers and cb may be null.
     */
    public static void POST_JSON(final String Url, final JSONObject Data, final Hashtable<String,String> Headers, final CallBack cb) {
        // Taken now: the caller may change Data (e.g. its "beacon") before the task runs.
        final String Body = Data.toString();
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    HttpURLConnection Con = (HttpURLConnection) new URL(Url).openConnection();
                    Con.setRequestMethod("POST");
                    Con.setDoOutput(true);
                    Con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    // These are set after Content-Type, so a Headers entry with that name replaces
                    // it.
                    if (Headers != null)
                        for (String Key : Headers.keySet())
                            Con.setRequestProperty(Key, Headers.get(Key));

                    OutputStream Out = Con.getOutputStream();
                    Out.write(Body.getBytes("UTF-8"));
                    Out.close();

                    // A status of 300 or more skips the body; e.g. 404 with the message Not Found
                    // gives "HTTP 404 Not Found".
                    if (Con.getResponseCode() >= 300)
                        return "HTTP " + Con.getResponseCode() + " " + Con.getResponseMessage();

                    InputStream In = Con.getInputStream();
                    ByteArrayOutputStream Received = new ByteArrayOutputStream();
                    byte[] Buffer = new byte[4096];
                    for (int n; (n = In.read(Buffer)) > 0; )
                        Received.write(Buffer, 0, n);
                    In.close();
                    // A body that is not a JSON object, such as an array or empty text, throws
                    // here and so becomes an error string.
                    return new JSONObject(Received.toString("UTF-8"));
                } catch (Exception e) {
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(Object Res) {
                if (cb == null)
                    return;
                if (Res instanceof JSONObject)
                    cb.OnSuccess((JSONObject) Res);
                else
                    cb.OnError((String) Res);
            }
        }.execute();
    }
}
