/*
 * Posts the common payload plus a name ("n") to the liar-network report endpoint. A status below
 * 400 is treated as success. 4xx and 5xx raise client and server exceptions that the retry loop in
 * RetryableRequest handles.
 */
package com.bribetra.sdk.request;

import com.bribetra.sdk.util.Endpoints;
import com.bribetra.sdk.exception.request.ClientException;
import com.bribetra.sdk.exception.request.ServerException;
import com.bribetra.sdk.model.mediation.RequestContext;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiarNetworkReportRequest extends GenericRequest {

    /**
     * If left null, org.json drops the "n" key from the payload.
     */
    public String name = null;

    @Override
    public final JSONObject buildPayload(RequestContext requestContext) throws JSONException {
        JSONObject payload = super.buildPayload(requestContext);

        payload.put("n", this.name);

        return payload;
    }

    @Override
    public final void execute() throws ClientException, ServerException, IOException, JSONException {
        HttpURLConnection connection = null;

        try {
            // The payload is built inside the try, so a JSONException from building reaches run's
            // handler. In that case connection stays null and the finally block skips disconnect.
            connection = this.postJson(Endpoints.getLiarNetworkReportUrl(), this.buildDefaultPayload());

            int statusCode = connection.getResponseCode();

            // Client errors retry without backoff and server errors with it.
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
        return "LiarNetworkReport";
    }
}
