/*
 * Stand-in for Google Play services' InstanceID (not served here): each app has one instance id,
 * and a token is made from it and the sender id, kept per sender.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Builds tokens locally from a random per-app instance id, the sender and a UUID, with no network
 * call as the real getToken makes; all of it lives only in memory.
 */
public class InstanceID {
    private static final Hashtable<Context, InstanceID> Instances = new Hashtable<Context, InstanceID>();

    private final String id = UUID.randomUUID().toString();
    private final Hashtable<String, String> tokens = new Hashtable<String, String>();

    public static synchronized InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (!Instances.containsKey(app))
            Instances.put(app, new InstanceID());
        return Instances.get(app);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty())
            throw new IOException("INVALID_SENDER");
        if (!tokens.containsKey(authorizedEntity))
            tokens.put(authorizedEntity, id + ":" + authorizedEntity + ":" + UUID.randomUUID());
        return tokens.get(authorizedEntity);
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty())
            throw new IOException("INVALID_SENDER");
        tokens.remove(authorizedEntity);
    }
}
