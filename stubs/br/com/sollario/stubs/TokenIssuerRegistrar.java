/*
 * Makes a random token on this device on first request, where Firebase gets one from a server, and
 * tells listeners of each new token.
 */
package br.com.sollario.stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google Play services' push token issuer, which no machine here has. Named by a
 * meta-data line on ComponentDiscoveryService in the app's manifest, it provides Firebase's
 * FirebaseInstanceIdInternal: a random token, issued once and handed out until it is deleted.
 * On a phone this class is absent and Firebase skips it.
 */
public class TokenIssuerRegistrar implements ComponentRegistrar, FirebaseInstanceIdInternal {
    private final String id = UUID.randomUUID().toString();
    private final List<NewTokenListener> listeners = new ArrayList<>();
    private String token;

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.of(this, FirebaseInstanceIdInternal.class));
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public synchronized String getToken() {
        if (token == null) {
            token = id + ":" + new BigInteger(256, new SecureRandom()).toString(32);
            for (NewTokenListener listener : listeners) listener.onNewToken(token);
        }
        return token;
    }

    @Override
    public Task<String> getTokenTask() {
        return Tasks.forResult(getToken());
    }

    /**
     * Ignores senderId and scope and only clears the token kept here.
     */
    @Override
    public synchronized void deleteToken(String senderId, String scope) {
        token = null;
    }

    @Override
    public synchronized void addNewTokenListener(NewTokenListener listener) {
        listeners.add(listener);
    }
}
