/*
 * Checks AccountVault by writing values, reading them back and tampering with what it stored,
 * opening AccountVault's SharedPreferences file directly by name. The tests expect three things:
 * values unreadable at rest, an empty string for an unknown name, and an AEADBadTagException when
 * a stored value is changed or read under another name.
 */
package com.galrevia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrevia.stubs.AndroidKeyStoreProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;

import javax.crypto.AEADBadTagException;

@RunWith(RobolectricTestRunner.class)
public class AccountVaultTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences stored =
            context.getSharedPreferences("rift.guardians.accounts.v1", Context.MODE_PRIVATE);

    @BeforeClass
    public static void keystore() {
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @Test
    public void writesAndReadsBackCredentials() throws Exception {
        AccountVault.write(context, "user", "alice@example.com");
        AccountVault.write(context, "token", "s3cr3t-token");
        assertEquals("alice@example.com", AccountVault.read(context, "user"));
        assertEquals("s3cr3t-token", AccountVault.read(context, "token"));
        // The raw stored text must not contain the plaintext, so the value is kept encrypted
        // rather than as written.
        assertFalse(stored.getString("token", "").contains("s3cr3t"));
    }

    @Test
    public void nameNeverWrittenReadsEmpty() throws Exception {
        assertEquals("", AccountVault.read(context, "missing"));
    }

    @Test
    public void alteredOrMovedValueIsRefused() throws Exception {
        AccountVault.write(context, "token", "s3cr3t-token");
        final String value = stored.getString("token", "");
        // Picks the character two past the first colon and swaps in A or B, whichever differs, so
        // exactly one character always changes.
        final int at = value.indexOf(':') + 2;
        final char swapped = value.charAt(at) == 'A' ? 'B' : 'A';
        // The untouched value is also copied under a second name; refusing it shows the name a
        // value was written under takes part in the check, not only its bytes.
        stored.edit().putString("moved", value)
                .putString("token", value.substring(0, at) + swapped + value.substring(at + 1))
                .commit();
        assertThrows(AEADBadTagException.class, () -> AccountVault.read(context, "token"));
        assertThrows(AEADBadTagException.class, () -> AccountVault.read(context, "moved"));
    }

    @Test
    public void writingAgainReplacesTheValue() throws Exception {
        AccountVault.write(context, "user", "alice@example.com");
        AccountVault.write(context, "user", "bob@example.com");
        assertEquals("bob@example.com", AccountVault.read(context, "user"));
    }
}
