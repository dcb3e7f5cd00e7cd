/*
 * Tracks which of the two fixed keystore aliases is current, storing the choice in a private
 * SharedPreferences file so it survives restarts. With nothing stored, the current alias defaults
 * to alias 1. The temp alias is the other one, and changeCurrentKeyStoreAlias flips the stored
 * value. Callers share one instance while any of them holds it, and every read or write of the
 * stored alias runs under one lock.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public class KeyStoreAliasManager {

    private static final String TAG = "KeyStoreAliasManager";

    private static final String STORE_NAME = "dac_inf";
    private static final String KEY_CURRENT_KEYSTORE_ALIAS = "current_keystore_alias";
    private final SharedPreferences mPrefs;
    /**
     * Serializes the read-then-write in changeCurrentKeyStoreAlias, so two concurrent flips cannot
     * both read the same value.
     */
    private final ReentrantLock mPrefsLock;
    /**
     * Held weakly, so the instance can be collected when unused and then recreated. No state is
     * lost, because the alias lives in preferences.
     */
    private static final AtomicReference<WeakReference<KeyStoreAliasManager>> INSTANCE_REF =
            new AtomicReference<>(new WeakReference<KeyStoreAliasManager>(null));

    private KeyStoreAliasManager(Context context) {
        Logger.construct(TAG, "KeyStoreAliasManager", this);
        mPrefs = context.getApplicationContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        mPrefsLock = new ReentrantLock();
    }

    public static KeyStoreAliasManager getInstance(Context context) {
        final AtomicReference<WeakReference<KeyStoreAliasManager>> inst = INSTANCE_REF;
        // Locking on the shared reference stops two threads from each creating an instance.
        synchronized (inst) {
            KeyStoreAliasManager instance = inst.get().get();
            if (instance == null) {
                instance = new KeyStoreAliasManager(context.getApplicationContext());
                inst.set(new WeakReference<>(instance));
            }
            return instance;
        }
    }

    /**
     * 使用していないKeyStoreのaliasを返却します
     * @param keyStoreAlias alias of current
     * @return unused keystore alias
     */
    private String getOppositeKeyStoreAlias(final String keyStoreAlias) {
        Logger.enter(TAG, "getOppositeKeyStoreAlias", this, keyStoreAlias);
        // Any value other than alias 1 maps to alias 1, including alias 2 and any unexpected
        // stored string.
        String oppositeAlias = JwtSignRsaKeyStoreUtil.KEY_STORE_ALIAS_1;  // デフォルト
        if (keyStoreAlias.equals(JwtSignRsaKeyStoreUtil.KEY_STORE_ALIAS_1)) {
            oppositeAlias = JwtSignRsaKeyStoreUtil.KEY_STORE_ALIAS_2;
        }
        Logger.exit(TAG, "getOppositeKeyStoreAlias", this, oppositeAlias);
        return oppositeAlias;
    }

    /**
     * current keystore aliasを変更します
     */
    public void changeCurrentKeyStoreAlias() {
        Logger.enter(TAG, "changeCurrentKeyStoreAlias", this);
        mPrefsLock.lock();
        try {
            // When nothing is stored, this reads as alias 1, so the first flip stores alias 2.
            final String nowAlias = mPrefs.getString(KEY_CURRENT_KEYSTORE_ALIAS,
                    JwtSignRsaKeyStoreUtil.KEY_STORE_ALIAS_1);
            final String next = getOppositeKeyStoreAlias(nowAlias);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(KEY_CURRENT_KEYSTORE_ALIAS, next);
            // apply writes to disk asynchronously, but the in-memory preferences update at once,
            // so later reads see the new alias.
            editor.apply();
        } finally {
            mPrefsLock.unlock();
        }
        Logger.exit(TAG, "changeCurrentKeyStoreAlias", this);
    }

    /**
     * current keystore aliasを削除します
     */
    public void clearKeyStoreAlias() {
        Logger.enter(TAG, "clearKeyStoreAlias", this);

        mPrefsLock.lock();
        try {
            // Removing the key makes later reads fall back to alias 1.
            final String nowAlias = mPrefs.getString(KEY_CURRENT_KEYSTORE_ALIAS, null);
            if (nowAlias != null) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.remove(KEY_CURRENT_KEYSTORE_ALIAS);
                editor.apply();
            }
        } finally {
            mPrefsLock.unlock();
        }
        Logger.exit(TAG, "clearKeyStoreAlias", this);
    }

    public String getCurrentKeyStoreAlias() {
        Logger.enter(TAG, "getCurrentKeyStoreAlias", this);
        String alias;
        mPrefsLock.lock();
        try {
            alias = mPrefs.getString(KEY_CURRENT_KEYSTORE_ALIAS,
                    JwtSignRsaKeyStoreUtil.KEY_STORE_ALIAS_1);
        } finally {
            mPrefsLock.unlock();
        }
        Logger.exit(TAG, "getCurrentKeyStoreAlias", this, alias);
        return alias;
    }

    /**
     * Returns the alias not currently in use. With alias 2 stored, this gives alias 1; with
     * nothing stored, it gives alias 2.
     */
    public String getTempKeyStoreAlias() {
        Logger.enter(TAG, "getTempKeyStoreAlias", this);
        String alias;
        mPrefsLock.lock();
        try {
            final String nowAlias = mPrefs.getString(KEY_CURRENT_KEYSTORE_ALIAS,
                    JwtSignRsaKeyStoreUtil.KEY_STORE_ALIAS_1);
            alias = getOppositeKeyStoreAlias(nowAlias);
        } finally {
            mPrefsLock.unlock();
        }
        Logger.exit(TAG, "getTempKeyStoreAlias", this, alias);
        return alias;
    }
}
