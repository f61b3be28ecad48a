/*
 * Base for every request here. buildPayload assembles one JSON object with an app section ("a"), a
 * device section ("d"), an SDK section ("s"), session and ad keys, and a send time ("t").
 * Subclasses call super.buildPayload and then add their own keys. buildDefaultPayload feeds it the
 * session's current RequestContext, and each execute calls it per attempt, so the payload,
 * including "t", is rebuilt on every retry. Device identifiers pass through IdentifierHasher under
 * the policy from getIdentifierPolicy. scheduleRetry switches to fallback endpoints when Endpoints
 * asks for it, and otherwise uses the ordinary delayed retry.
 */
package com.bribetra.sdk.request;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.bribetra.sdk.manager.IdentifierManager;
import com.bribetra.sdk.manager.advertising.AdvertisingIdProvider;
import com.bribetra.sdk.model.AdvertisingIdInfo;
import com.bribetra.sdk.model.config.IdentifierSet;
import com.bribetra.sdk.model.config.IdentifierType;
import com.bribetra.sdk.model.ad.AdSubType;
import com.bribetra.sdk.model.ad.AdType;
import com.bribetra.sdk.model.mediation.RequestConfig;
import com.bribetra.sdk.model.mediation.RequestContext;
import com.bribetra.sdk.manager.session.SessionManager;
import com.bribetra.sdk.request.info.AppInfo;
import com.bribetra.sdk.request.info.DeviceInfo;
import com.bribetra.sdk.request.info.SdkInfo;
import com.bribetra.sdk.util.ContextProvider;
import com.bribetra.sdk.util.DigestUtil;
import com.bribetra.sdk.util.Endpoints;
import com.bribetra.sdk.util.ErrorReportingHelper;
import com.bribetra.sdk.util.IdentifierHasher;
import com.bribetra.sdk.util.SdkUtil;
import com.bribetra.sdk.util.device.DeviceUtil;
import com.bribetra.sdk.util.device.DisplayUtil;
import com.bribetra.sdk.util.device.HardwareIdentifiers;
import com.bribetra.sdk.util.device.NetworkStateUtil;
import com.bribetra.sdk.util.device.PackageUtil;
import com.bribetra.sdk.util.platform.UserAgentUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GenericRequest extends RetryableRequest {

    /**
     * adRequest and adSubType reach the payload and describe() only when adType is non-null.
     */
    public Boolean adRequest;
    public AdType adType;
    public AdSubType adSubType;

    /**
     * Values reflect the moment the payload is built, not the moment the request was created.
     */
    public final JSONObject buildDefaultPayload() throws JSONException {
        return this.buildPayload(SessionManager.getInstance().getRequestContext());
    }

    /**
     * requestContext must be non-null, because its config is read without a check. config itself
     * may be null; that drops the extended device fields and the session country and network name.
     */
    public JSONObject buildPayload(RequestContext requestContext) throws JSONException {
        JSONObject payload = new JSONObject();
        Context context = ContextProvider.getContext();

        // region App Info
        AppInfo appInfo = new AppInfo();
        appInfo.packageName = context.getPackageName();
        appInfo.versionCode = PackageUtil.getVersionCode(context);
        appInfo.versionName = PackageUtil.getVersionName(context);

        JSONObject appInfoJson = new JSONObject();
        appInfoJson.put("pa", appInfo.packageName);
        appInfoJson.put("vc", appInfo.versionCode);
        appInfoJson.put("vn", appInfo.versionName);

        payload.put("a", appInfoJson);
        // endregion

        // region Device Info
        DeviceInfo deviceInfo = new DeviceInfo();

        // Subclasses can override this policy, and every IdentifierHasher.hash call below receives
        // it.
        IdentifierSet policy = this.getIdentifierPolicy();

        // region Device identifiers
        IdentifierSet identifierSet = IdentifierManager.getInstance().getIdentifierSet(true, true);
        // The Android ID is read only when the identifier set allows it. Even then it is sent only
        // under extended data (key "a" below).
        String androidId = null;

        if (identifierSet != null && IdentifierSet.contains(identifierSet, IdentifierType.AndroidId)) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        if (androidId != null) {
            deviceInfo.androidId = IdentifierHasher.hash(policy, androidId);
        }

        AdvertisingIdInfo advertisingIdInfo = AdvertisingIdProvider.getInstance().getAdvertisingIdInfo();
        // limitAdTracking is copied whenever advertising info exists, even when the id itself is
        // null.
        if (advertisingIdInfo != null) {
            if (advertisingIdInfo.advertisingId != null) {
                deviceInfo.advertisingId = IdentifierHasher.hash(policy, advertisingIdInfo.advertisingId);
            }
            deviceInfo.limitAdTracking = advertisingIdInfo.limitAdTracking;
        }
        // endregion

        deviceInfo.userAgent = UserAgentUtil.getUserAgent(context);
        deviceInfo.platform = DeviceUtil.getPlatform();
        deviceInfo.osVersion = Build.VERSION.RELEASE;

        // IMEI and MAC follow the same pattern: both the raw value and a SHA-1 of its normalized
        // form are hashed with the policy. A null normalized value passes null to the hasher
        // instead of a digest.
        if (HardwareIdentifiers.getImei(context) != null) {
            deviceInfo.imei = IdentifierHasher.hash(policy, HardwareIdentifiers.getImei(context));
            String imei = HardwareIdentifiers.getNormalizedImei(context);
            deviceInfo.imeiSha1 = IdentifierHasher.hash(policy, imei == null ? null : DigestUtil.digest("SHA-1", imei));
        }

        if (HardwareIdentifiers.getMacAddress(context) != null) {
            deviceInfo.macAddress = IdentifierHasher.hash(policy, HardwareIdentifiers.getMacAddress(context));
            String macAddress = HardwareIdentifiers.getNormalizedMacAddress(context);
            deviceInfo.macAddressSha1 = IdentifierHasher.hash(policy, macAddress == null ? null : DigestUtil.digest("SHA-1", macAddress));
        }

        deviceInfo.screenWidth = DisplayUtil.getDisplayMetrics(context).widthPixels;
        deviceInfo.screenHeight = DisplayUtil.getDisplayMetrics(context).heightPixels;
        DisplayMetrics metrics = DisplayUtil.getDisplayMetrics(context);
        // Takes the larger of the two axis densities and truncates it: xdpi 403.4 and ydpi 405.9
        // give 405.
        deviceInfo.screenDpi = (int) Math.max(metrics.xdpi, metrics.ydpi);
        deviceInfo.screenDensity = DisplayUtil.getDisplayMetrics(context).density;

        // The active network is looked up twice, and each lookup is null-checked on its own. A
        // null result leaves the type or subtype null, and put then leaves "nt" or "nst" out.
        NetworkInfo networkInfo = NetworkStateUtil.getActiveNetworkInfo(context);
        deviceInfo.networkType = networkInfo == null ? null : networkInfo.getType();
        networkInfo = NetworkStateUtil.getActiveNetworkInfo(context);
        deviceInfo.networkSubtype = networkInfo == null ? null : networkInfo.getSubtype();

        // Assumes the telephony service is available as a TelephonyManager. The operator code and
        // name are sent only under extended data.
        deviceInfo.networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        deviceInfo.networkOperatorName = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();

        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // The country comes from the SIM ISO, then the network ISO (skipped on CDMA phones),
            // then the configured locale's country. The result is upper-cased and cut to two
            // characters, so a SIM value "us" becomes "US" and a locale value "USA" would also
            // become "US".
            String countryCode = telephonyManager.getSimCountryIso();

            if ((countryCode == null || countryCode.length() == 0) && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = telephonyManager.getNetworkCountryIso();
            }

            if (countryCode == null || countryCode.length() == 0) {
                countryCode = context.getResources().getConfiguration().locale.getCountry();
            }

            if (countryCode != null) {
                countryCode = countryCode.toUpperCase(Locale.US);
            }

            if (countryCode != null && countryCode.length() > 2) {
                countryCode = countryCode.substring(0, 2);
            }

            deviceInfo.countryCode = countryCode;
        }

        {
            // Falls back to the default locale only when the configured language is null; an empty
            // string is kept as it is.
            String language = context.getResources().getConfiguration().locale.getLanguage();
            if (language == null) {
                language = Locale.getDefault().getLanguage();
            }
            deviceInfo.language = language;
        }

        deviceInfo.manufacturer = Build.MANUFACTURER;
        deviceInfo.model = Build.MODEL;
        deviceInfo.product = Build.PRODUCT;
        deviceInfo.cpuAbi = Build.CPU_ABI;

        RequestConfig config = requestContext.config;
        JSONObject deviceInfoJson = new JSONObject();
        deviceInfoJson.put("s", deviceInfo.platform);
        deviceInfoJson.put("v", deviceInfo.osVersion);

        if (deviceInfo.imei != null) {
            deviceInfoJson.put("im", deviceInfo.imei);
            deviceInfoJson.put("is", deviceInfo.imeiSha1);
        }

        if (deviceInfo.macAddress != null) {
            deviceInfoJson.put("mm", deviceInfo.macAddress);
            deviceInfoJson.put("ms", deviceInfo.macAddressSha1);
        }

        deviceInfoJson.put("sw", deviceInfo.screenWidth);
        deviceInfoJson.put("sh", deviceInfo.screenHeight);
        deviceInfoJson.put("sd", deviceInfo.screenDpi);
        deviceInfoJson.put("sdf", deviceInfo.screenDensity);
        deviceInfoJson.put("nt", deviceInfo.networkType);
        deviceInfoJson.put("nst", deviceInfo.networkSubtype);
        deviceInfoJson.put("ma", deviceInfo.manufacturer);
        deviceInfoJson.put("mo", deviceInfo.model);
        deviceInfoJson.put("p", deviceInfo.product);
        deviceInfoJson.put("cp", deviceInfo.cpuAbi);
        deviceInfoJson.put("ai", deviceInfo.advertisingId);
        deviceInfoJson.put("lat", deviceInfo.limitAdTracking);

        // Android ID, user agent, country, language and operator data are sent only when a config
        // exists and allows extended data. All other device fields go out regardless.
        if (config != null && config.isExtendedDataAllowed()) {
            if (deviceInfo.androidId != null) {
                deviceInfoJson.put("a", deviceInfo.androidId);
            }
            deviceInfoJson.put("bua", deviceInfo.userAgent);
            deviceInfoJson.put("c", deviceInfo.countryCode);
            deviceInfoJson.put("l", deviceInfo.language);
            deviceInfoJson.put("no", deviceInfo.networkOperator);
            deviceInfoJson.put("non", deviceInfo.networkOperatorName);
        }

        payload.put("d", deviceInfoJson);
        // endregion

        // region Sdk Info
        SdkInfo sdkInfo = new SdkInfo();
        sdkInfo.packageKey = SdkUtil.getPackageKey();
        // Version and type are fixed strings sent with every request.
        sdkInfo.version = "2.7.7";
        sdkInfo.type = "Java";

        JSONObject sdkInfoJson = new JSONObject();
        sdkInfoJson.put("pk", sdkInfo.packageKey);
        sdkInfoJson.put("v", sdkInfo.version);
        sdkInfoJson.put("t", sdkInfo.type);

        payload.put("s", sdkInfoJson);
        // endregion

        // region Session Info
        if (requestContext.config != null) {
            payload.put("c", requestContext.config.country);
            payload.put("cn", requestContext.networkName);
        }
        payload.put("lct", this.getLastChangeTime());
        // endregion

        // region Ad info
        if (this.adType != null) {
            payload.put("at", this.adType.id);
            if (this.adSubType != null) {
                payload.put("ast", this.adSubType.id);
            }
            payload.put("ar", this.adRequest);
        }
        // endregion

        payload.put("t", System.currentTimeMillis());

        return payload;
    }

    @Override
    protected void onError(Throwable t) {
        // Reports unexpected throwables from run together with the ad context. EventReportRequest
        // overrides this.
        ErrorReportingHelper.report("GenericBribeTraRequest.run", this.adType, this.adSubType, this.adRequest, t);
    }

    @Override
    protected final void scheduleRetry(boolean backOff) {
        // When fallback endpoints are needed, switches to them and re-queues at once with no
        // delay. Decrementing retryCount first cancels out the increment in enqueue, so the
        // fallback attempt does not use up a retry.
        if (Endpoints.needsFallback()) {
            Endpoints.useFallback();
            this.retryCount--;
            this.enqueue();
        } else {
            super.scheduleRetry(backOff);
        }
    }

    protected IdentifierSet getIdentifierPolicy() {
        // Uses the arguments (true, false), while the Android ID check in buildPayload reads the
        // set with (true, true).
        return IdentifierManager.getInstance().getIdentifierSet(true, false);
    }

    protected Long getLastChangeTime() {
        return IdentifierManager.getInstance().getLastChangeTime(true);
    }


    @Override
    protected final String describe() {
        // Adds ad ids for logging, e.g. "Impression - <type id> - <subtype id>". The subtype is
        // appended only after a type.
        String result = this.getRequestName();

        if (this.adType != null) {
            result += " - " + this.adType.id;

            if (this.adSubType != null) {
                result += " - " + this.adSubType.id;
            }
        }

        return result;
    }
}
