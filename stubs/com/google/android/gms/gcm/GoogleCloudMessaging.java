/*
 * Stand-in for Google Cloud Messaging (not served here): message types read from the intent, and
 * a registration id per sender, kept until the app unregisters.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Builds registration ids locally from the package name, first sender id and a random UUID, with
 * no network call as the real register makes; unregister clears every id.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final Hashtable<String, String> Registrations = new Hashtable<String, String>();
    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
            throw new IOException("INVALID_SENDER");
        if (!Registrations.containsKey(senderIds[0]))
            Registrations.put(senderIds[0], packageName + ":" + senderIds[0] + ":" + UUID.randomUUID());
        return Registrations.get(senderIds[0]);
    }

    public void unregister() throws IOException {
        Registrations.clear();
    }
}
