/*
 * Reports an ad impression. On top of the common payload it sends the name, the network id,
 * optional mediation and network details, the bid flag, the fallback flag, the creation time and a
 * placement id for the ad type. The creation time is captured once in the constructor, so unlike
 * the per-build "t" it stays the same across retries. Any status below 400 is success, and 4xx and
 * 5xx become ClientException and ServerException for the retry loop.
 */
package com.bribetra.sdk.request;

import com.bribetra.sdk.model.network.AdNetworkInfo;
import com.bribetra.sdk.model.mediation.MediationResult;
import com.bribetra.sdk.util.Clock;
import com.bribetra.sdk.util.Endpoints;
import com.bribetra.sdk.util.platform.PlatformUtil;
import com.bribetra.sdk.exception.request.ClientException;
import com.bribetra.sdk.exception.request.ServerException;
import com.bribetra.sdk.model.mediation.RequestContext;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImpressionRequest extends GenericRequest {

    public Boolean bid;
    public boolean fallback = false;
    public String name;
    public AdNetworkInfo network;
    public MediationResult mediationResult;
    public JSONObject networkDetails;
    /**
     * Captured from Clock at construction and sent as "ct".
     */
    private long creationTime;

    public ImpressionRequest() {
        this.creationTime = Clock.now().getTime();
    }

    @Override
    public final JSONObject buildPayload(RequestContext requestContext) throws JSONException {
        JSONObject payload = super.buildPayload(requestContext);

        payload.put("n", this.name);

        if (this.network != null) {
            payload.put("i", this.network.id);
        }

        // Mediation data needs both a mediation result and the policy's sendNetworkCounts flag.
        // The policy is looked up again here rather than reused from the base build.
        if ((this.mediationResult != null) && (this.getIdentifierPolicy().sendNetworkCounts)) {
            JSONObject networkCounts = new JSONObject();
            networkCounts.put("n", this.mediationResult.networkName);

            // Sends either the adapter class name ("c") or the custom value ("cs"), never both.
            if (this.mediationResult.adNetwork != null) {
                networkCounts.put("c", this.mediationResult.adNetwork.className);
            } else {
                networkCounts.put("cs", this.mediationResult.customValue);
            }

            payload.put("nc", networkCounts);
        }

        if (this.networkDetails != null) {
            payload.put("ndc", networkDetails);
        }

        // bid is a Boolean, so a null value drops the "b" key.
        payload.put("b", this.bid);

        if (this.fallback) {
            payload.put("f", this.fallback);
        }

        payload.put("ct", this.creationTime);
        // The placement id is looked up on each build from the current adType.
        payload.put("pi", PlatformUtil.getInstance().getPlacementId(this.adType));

        return payload;
    }

    @Override
    public final void execute() throws ClientException, ServerException, IOException, JSONException {
        HttpURLConnection connection = null;

        try {
            connection = this.postJson(Endpoints.getImpressionUrl(), this.buildDefaultPayload());

            int statusCode = connection.getResponseCode();

            // A status below 400 returns normally, and the connection is always disconnected in
            // finally.
            if ((statusCode >= 400) && (statusCode < 500)) {
                throw new ClientException(statusCode);
            }
            if (statusCode >= 500) {
                throw new ServerException("Server Error : " + statusCode);
            }

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public final String getRequestName() {
        return "Impression";
    }
}
