/*
 * Keeps string values in the hosting activity's private preferences, encrypted with a symmetric
 * key that the Store holds under the current alias. The constructor and setAlias create that key
 * when the alias is non-empty and has none yet. insert and update encrypt with it and commit
 * synchronously, and find decrypts with it. Each call fetches the key for the alias current at
 * that moment, so entries written before setAlias are later decrypted with the new alias's key.
 */
package com.telrivio.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.yakivmospan.scytale.Crypto;
import com.yakivmospan.scytale.Options;
import com.yakivmospan.scytale.Store;

import javax.crypto.SecretKey;

class NKeychain {
    private Store m_store;
    private SharedPreferences m_preference;
    private String m_alias;

    /**
     * The context must be an Activity, or the cast below throws ClassCastException.
     */
    NKeychain(@NonNull final Context context, @NonNull final String alias) {
        m_store = new Store(context);
        m_preference = ((Activity)context).getPreferences(Context.MODE_PRIVATE);
        m_alias = alias;

        // Make sure a symmetric key exists for the current alias
        if((m_alias != null) && !m_alias.isEmpty() && !m_store.hasKey(m_alias))
            m_store.generateSymmetricKey(m_alias, null);
    }

    public String alias() { return m_alias; }

    /**
     * A null or empty alias is stored without creating a key; later calls still ask the Store for
     * a key under it.
     */
    public void setAlias(String alias) {
        m_alias = alias;

        // Make sure a symmetric key exists for the new alias
        if((m_alias != null) && !m_alias.isEmpty() && !m_store.hasKey(m_alias))
            m_store.generateSymmetricKey(m_alias, null);
    }

    /**
     * Overwrites any value already under id, exactly as update does; returns commit's result,
     * which is false when the write fails.
     */
    public boolean insert(@NonNull final String id, @NonNull final String data) {
        final SecretKey key = m_store.getSymmetricKey(m_alias, null);
        final Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);
        final String encrypted = crypto.encrypt(data, key);

        SharedPreferences.Editor editor = m_preference.edit();
        editor.putString(id, encrypted);

        return editor.commit();
    }

    public boolean update(@NonNull final String id, @NonNull final String data) {
        final SecretKey key = m_store.getSymmetricKey(m_alias, null);
        final Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);
        final String encrypted = crypto.encrypt(data, key);

        SharedPreferences.Editor editor = m_preference.edit();
        editor.putString(id, encrypted);

        return editor.commit();
    }

    /**
     * Returns false without writing when id is absent, so false can mean a missing entry or a
     * failed commit.
     */
    public boolean remove(@NonNull final String id) {
        if(!m_preference.contains(id))
            return false;

        SharedPreferences.Editor editor = m_preference.edit();
        editor.remove(id);

        return editor.commit();
    }

    /**
     * Returns null for an absent id and for stored empty text, before any key is fetched.
     */
    public String find(@NonNull final String id) {
        if(!m_preference.contains(id))
            return null;

        String encrypted = m_preference.getString(id, "");

        if(encrypted.isEmpty())
            return null;

        final SecretKey key = m_store.getSymmetricKey(m_alias, null);
        final Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);

        return crypto.decrypt(encrypted, key);
    }
}
