/*
 * Checks the device part of the shared payload by building it directly through a ClickRequest
 * instead of sending it. setUp resets every singleton the payload reads. Each test therefore
 * starts with extended data allowed, the Android ID listed and readable, an empty policy and no
 * advertising ID. Tests then change one setting at a time and rebuild.
 */
package com.bribetra.sdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bribetra.sdk.manager.IdentifierManager;
import com.bribetra.sdk.manager.advertising.AdvertisingIdProvider;
import com.bribetra.sdk.manager.session.SessionManager;
import com.bribetra.sdk.model.AdvertisingIdInfo;
import com.bribetra.sdk.model.config.IdentifierSet;
import com.bribetra.sdk.model.config.IdentifierType;
import com.bribetra.sdk.model.mediation.RequestConfig;
import com.bribetra.sdk.model.mediation.RequestContext;
import com.bribetra.sdk.util.ContextProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The rules of the shared payload that every report sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PayloadRulesTest {

    /**
     * Device keys that must all appear when extended data is allowed, and none when it is not.
     */
    private static final String[] EXTENDED_KEYS = {"a", "bua", "c", "l", "no", "non"};

    /**
     * Kept so that tests can change the config SessionManager already holds without handing in a
     * new context.
     */
    private RequestContext session;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        ContextProvider.setContext(application);
        // Robolectric lets the secure setting be written, giving a known Android ID to compare
        // against.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        IdentifierSet identifiers = new IdentifierSet();
        identifiers.types.add(IdentifierType.AndroidId);
        // The empty policy names no digest, so IdentifierHasher returns values unchanged.
        IdentifierManager.getInstance().setIdentifierSets(identifiers, new IdentifierSet());
        // Cleared because the provider is a shared singleton and a value set by another test would
        // otherwise leak in.
        AdvertisingIdProvider.getInstance().setAdvertisingIdInfo(null);
        this.session = new RequestContext();
        this.session.config = new RequestConfig();
        this.session.config.extendedDataAllowed = true;
        SessionManager.getInstance().setRequestContext(this.session);
    }

    private static JSONObject device() throws Exception {
        // Each call builds a fresh payload, so it reflects the singletons' state at the moment of
        // the call.
        return new ClickRequest().buildDefaultPayload().getJSONObject("d");
    }

    @Test
    public void extendedDataOnlyWhenTheConfigAllowsIt() throws Exception {
        JSONObject device = device();
        for (String key : EXTENDED_KEYS) {
            assertTrue(key, device.has(key));
        }

        // Changing the held config is enough, because SessionManager returns the same object.
        this.session.config.extendedDataAllowed = false;
        device = device();
        for (String key : EXTENDED_KEYS) {
            assertFalse(key, device.has(key));
        }

        // A null config is treated the same as extended data not allowed.
        this.session.config = null;
        device = device();
        for (String key : EXTENDED_KEYS) {
            assertFalse(key, device.has(key));
        }
    }

    @Test
    public void androidIdReadOnlyWhenListedAndIdentifiersHashedByThePolicy() throws Exception {
        // Under the empty policy from setUp, the Android ID is sent exactly as written.
        assertEquals("android-id", device().getString("a"));

        IdentifierSet policy = new IdentifierSet();
        policy.hashAlgorithm = "SHA-256";
        // An empty identifier set keeps the Android ID out, and so does a null one.
        IdentifierManager.getInstance().setIdentifierSets(new IdentifierSet(), policy);
        assertFalse(device().has("a"));
        IdentifierManager.getInstance().setIdentifierSets(null, policy);
        assertFalse(device().has("a"));

        IdentifierSet identifiers = new IdentifierSet();
        identifiers.types.add(IdentifierType.AndroidId);
        IdentifierManager.getInstance().setIdentifierSets(identifiers, policy);
        AdvertisingIdInfo advertisingId = new AdvertisingIdInfo();
        advertisingId.advertisingId = "ad-id";
        advertisingId.limitAdTracking = true;
        AdvertisingIdProvider.getInstance().setAdvertisingIdInfo(advertisingId);
        JSONObject device = device();
        // With SHA-256 in the policy, both the Android ID and the advertising ID are expected as
        // lower-case hex digests of their raw strings.
        assertEquals("df9356f532e1bbc39c579ecee7dc082cd4f9ea46810ffc28b9f68aa0e4b3655a", device.getString("a"));
        assertEquals("7219f2f26869d8aa1be0764710ce5637a4c53301236ce0ac7354f65045e4d66f", device.getString("ai"));
        // lat follows the limitAdTracking flag handed to the provider.
        assertTrue(device.getBoolean("lat"));
    }

    @Test
    public void countryFromSimThenNetworkThenLocale() throws Exception {
        ShadowTelephonyManager telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        // A three-letter SIM country is expected back as the two-letter upper-case code.
        telephony.setSimCountryIso("gbr");
        telephony.setNetworkCountryIso("fr");
        assertEquals("GB", device().getString("c"));

        // An empty SIM country falls through to the network country.
        telephony.setSimCountryIso("");
        assertEquals("FR", device().getString("c"));

        // On a CDMA phone the network country is passed over, leaving the locale, from which the
        // test expects US.
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("US", device().getString("c"));
    }
}
