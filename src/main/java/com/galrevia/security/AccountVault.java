/*
 * Encrypts and decrypts named string values with an AES-GCM key held in the Android Keystore, and
 * stores each result in a private SharedPreferences file named after the key alias. Both write and
 * read get the key through key(), which creates it on first use. Both also feed the entry name as
 * additional authenticated data, so a value decrypts only under the name it was written with. The
 * two public methods are synchronized on the class, so they never run at the same time.
 */
package com.galrevia.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// 계정 자격증명은 Android Keystore AES-GCM으로 암호화해 기기 내부에만 보관한다.
// GCM 태그는 저장 키 이름을 추가 인증 데이터로 묶어 값 교체를 무결성 실패로 만든다.
// 16바이트 GCM 태그가 손상되면 복호화가 실패하므로 조작된 자격증명을 사용하지 않는다.
// commit 결과를 확인해 저장 실패를 조용히 성공처리하지 않는다.
public final class AccountVault {
    /**
     * Serves as both the Keystore alias and the preferences file name, so changing it makes every
     * previously stored value unreachable.
     */
    private static final String ALIAS = "rift.guardians.accounts.v1";

    private static SecretKey key() throws Exception {
        final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Keystore must be loaded before it can be queried; it takes no stream or password
        // because its keys stay on the device.
        store.load(null);
        // The key is generated only when the alias is missing, and the same key is reused after
        // that. key() is only called from the synchronized methods, so two callers cannot both
        // generate it.
        if (!store.containsAlias(ALIAS)) {
            final KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        // Keystore keys have no password, so null is passed.
        return (SecretKey) store.getKey(ALIAS, null);
    }

    // 저장 형식: Base64(IV) + ":" + Base64(암호문)
    public static synchronized String read(@NonNull Context context,
                                           @NonNull String name) throws Exception {
        final SharedPreferences preferences = context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE);
        final String value = preferences.getString(name, "");
        // A missing entry returns "" without touching the Keystore, so callers cannot tell "never
        // written" from an empty stored value.
        if (value.isEmpty()) return "";
        final String[] part = value.split(":", 2);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the tag that write's default GCM parameters append.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(part[0], Base64.NO_WRAP)));
        // The AAD must be supplied before doFinal and must be the same name bytes used in write,
        // or the tag check fails.
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        final byte[] plain = cipher.doFinal(Base64.decode(part[1], Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }

    public static synchronized void write(@NonNull Context context,
                                          @NonNull String name,
                                          @NonNull String plain) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the Keystore picks a fresh random one; getIV reads it back after
        // init.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        final String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        final String data = Base64.encodeToString(
                cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit writes synchronously and returns whether it succeeded, which is why it is used
        // instead of apply.
        final boolean saved = context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE)
                .edit().putString(name, iv + ":" + data).commit();
        if (!saved) throw new IOException("Credential storage failed");
    }
}
