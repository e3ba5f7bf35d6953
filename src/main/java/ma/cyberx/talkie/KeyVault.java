/*
 * Keeps AES keys per channel and per epoch in memory, and persists them as one JSON object
 * encrypted with AES-GCM under a 256-bit Android Keystore key. The stored form is Base64 of the IV
 * followed by the ciphertext, kept in private shared preferences. The constructor decrypts that
 * blob once, and save replaces both the stored blob and the in-memory map. Packets are a 4-byte
 * big-endian epoch, a 12-byte IV, then ciphertext with a 16-byte tag. seal always uses the
 * channel's highest epoch, while open uses the epoch written in the packet.
 */
package ma.cyberx.talkie;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Coffre de clés de canal. Les clés ne sont pas stockées en clair : le JSON
 * est scellé (AES-GCM) sous une clé de l'Android Keystore. Les paquets sont
 * ouverts ici ; si la clé de l'epoch manque, le paquet est rejeté.
 */
final class KeyVault {
    private static final String TAG = "KeyVault";
    private static final String ALIAS = "talkie-vault";
    /**
     * Shared generator for the per-packet IVs made in seal.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Preference file holding a single entry, "blob", with the sealed key JSON.
     */
    private final SharedPreferences prefs;
    // channel -> (epoch -> clé)
    private final Map<String, Map<Integer, byte[]>> keys = new HashMap<>();

    KeyVault(Context ctx) {
        // The application context is used so the vault holds no reference to the activity or
        // service that created it.
        prefs = ctx.getApplicationContext()
            .getSharedPreferences("talkie-vault", Context.MODE_PRIVATE);
        // On a missing or unreadable blob the map stays empty, so has returns false and open and
        // seal return null.
        load();
    }

    /** Clé de scellement du blob (Android Keystore). */
    private static SecretKey wrappingKey() throws Exception {
        // The Keystore entry persists across launches, so every call after the first returns the
        // same key and older blobs stay decryptable.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator gen = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM without padding matches the cipher strings in save and load; no IV is configured, so
        // encryption lets the provider pick one, which save reads back with getIV.
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return gen.generateKey();
    }

    // ── persistance scellée ────────────────────────────────────────────────

    /** Scelle le JSON {channel:{epoch:b64}} et l'enregistre. */
    synchronized void save(JSONObject keysByChannel) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, wrappingKey());
            byte[] ct = c.doFinal(
                keysByChannel.toString().getBytes(StandardCharsets.UTF_8));
            byte[] iv = c.getIV();
            // Layout is IV then ciphertext plus tag; for example, 100 bytes of JSON give 12 + 100
            // + 16 = 128 bytes, which Base64 turns into 172 characters.
            byte[] blob = ByteBuffer.allocate(iv.length + ct.length)
                .put(iv).put(ct).array();
            prefs.edit().putString("blob",
                Base64.encodeToString(blob, Base64.NO_WRAP)).apply();
            // The map is rebuilt only after encryption and the preference write succeed; an
            // exception before this point leaves the old map in place.
            parse(keysByChannel);
        } catch (Exception e) {
            Log.e(TAG, "Clés non enregistrées", e);
        }
    }

    /** Efface toutes les clés, en mémoire et stockées. */
    synchronized void clear() {
        keys.clear();
        prefs.edit().remove("blob").apply();
    }

    private void load() {
        String b64 = prefs.getString("blob", null);
        if (b64 == null) return;
        try {
            byte[] blob = Base64.decode(b64, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the tag is 128 bits; doFinal throws if the blob or
            // the Keystore key changed, and the catch below handles it.
            c.init(Cipher.DECRYPT_MODE, wrappingKey(),
                new GCMParameterSpec(128, blob, 0, 12));
            byte[] json = c.doFinal(blob, 12, blob.length - 12);
            parse(new JSONObject(new String(json, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Blob illisible : le coffre reste vide.
            Log.w(TAG, "Coffre illisible, ignoré : " + e.getMessage());
        }
    }

    /**
     * Replaces the whole map from {"channel": {"epoch": "base64 key"}}; channel values that are
     * not objects are skipped. A non-numeric epoch name makes parseInt throw, and save and load
     * catch and log that.
     */
    private void parse(JSONObject keysByChannel) {
        keys.clear();
        Iterator<String> chans = keysByChannel.keys();
        while (chans.hasNext()) {
            String channel = chans.next();
            JSONObject epochs = keysByChannel.optJSONObject(channel);
            if (epochs == null) continue;
            Map<Integer, byte[]> byEpoch = new HashMap<>();
            Iterator<String> e = epochs.keys();
            while (e.hasNext()) {
                String epoch = e.next();
                byEpoch.put(Integer.parseInt(epoch),
                    Base64.decode(epochs.optString(epoch), Base64.NO_WRAP));
            }
            keys.put(channel, byEpoch);
        }
    }

    // ── scellement / ouverture des paquets ─────────────────────────────────

    /** epoch(4) | iv(12) | ciphertext+tag. */
    synchronized byte[] open(String channel, byte[] packet) {
        // 32 bytes is the smallest valid packet: 4 for the epoch, 12 for the IV and a 16-byte tag
        // with an empty plaintext.
        if (packet.length < 4 + 12 + 16) return null;
        // ByteBuffer reads big-endian by default, matching putInt in seal.
        int epoch = ByteBuffer.wrap(packet, 0, 4).getInt();
        Map<Integer, byte[]> byEpoch = keys.get(channel);
        byte[] key = byEpoch == null ? null : byEpoch.get(epoch);
        // An unknown channel, an unknown epoch and a failed tag check all return null, so callers
        // cannot tell them apart.
        if (key == null) return null; // clé inconnue
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, packet, 4, 12));
            return c.doFinal(packet, 16, packet.length - 16);
        } catch (Exception e) {
            return null; // authentification échouée
        }
    }

    synchronized boolean has(String channel) {
        Map<Integer, byte[]> m = keys.get(channel);
        return m != null && !m.isEmpty();
    }

    /** Scelle avec la clé de l'epoch le plus récent du canal. */
    synchronized byte[] seal(String channel, byte[] plain) {
        Map<Integer, byte[]> byEpoch = keys.get(channel);
        if (byEpoch == null || byEpoch.isEmpty()) return null;
        int epoch = Integer.MIN_VALUE;
        // Picks the largest epoch number; with epochs {3, 7, 5} the packet is sealed with key 7
        // and tagged 7.
        for (int e : byEpoch.keySet()) if (e > epoch) epoch = e;
        try {
            // A fresh random IV for every packet, since GCM must never reuse an IV under the same
            // key.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(byEpoch.get(epoch), "AES"),
                new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(plain);
            // The output is 16 bytes longer than ciphertext plus tag, so plaintext length plus 32,
            // which is the layout that open expects.
            return ByteBuffer.allocate(4 + 12 + ct.length)
                .putInt(epoch).put(iv).put(ct).array();
        } catch (Exception e) {
            return null;
        }
    }
}
