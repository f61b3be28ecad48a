/*
 * Reports a click: adds the name and, when one is set, the network id to the shared payload from
 * GenericRequest, then posts it to the click endpoint. A status below 400 returns normally. A 4xx
 * or 5xx status becomes an exception, and RetryableRequest.run turns that exception into a retry.
 */
package com.bribetra.sdk.request;

import com.bribetra.sdk.model.network.AdNetworkInfo;
import com.bribetra.sdk.util.Endpoints;
import com.bribetra.sdk.exception.request.ClientException;
import com.bribetra.sdk.exception.request.ServerException;
import com.bribetra.sdk.model.mediation.RequestContext;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClickRequest extends GenericRequest {

    public AdNetworkInfo network;
    public String name;

    @Override
    public final JSONObject buildPayload(RequestContext requestContext) throws JSONException {
        JSONObject payload = super.buildPayload(requestContext);

        // If name is null, org.json's put removes the "n" key instead of writing a null value.
        payload.put("n", this.name);

        if (this.network != null) {
            payload.put("i", this.network.id);
        }

        return payload;
    }

    @Override
    public final void execute() throws ClientException, ServerException, IOException, JSONException {
        HttpURLConnection connection = null;

        try {
            connection = this.postJson(Endpoints.getClickUrl(), this.buildDefaultPayload());
            int statusCode = connection.getResponseCode();

            // Client errors are retried without backoff and server errors with it. The finally
            // block disconnects in every case, including after a throw.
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
        return "Click";
    }
}
