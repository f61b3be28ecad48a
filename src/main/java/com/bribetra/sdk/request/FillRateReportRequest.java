/*
 * Posts a fill-rate report to the fill-rate endpoint, carrying the request count from fillRate on
 * top of the common payload. fillRate must be set before execute runs, because buildPayload reads
 * its field without a null check. Status codes are mapped to ClientException or ServerException
 * for the retry loop in RetryableRequest.
 */
package com.bribetra.sdk.request;

import com.bribetra.sdk.model.config.FillRateInfo;
import com.bribetra.sdk.util.Endpoints;
import com.bribetra.sdk.exception.request.ClientException;
import com.bribetra.sdk.exception.request.ServerException;
import com.bribetra.sdk.model.mediation.RequestContext;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class FillRateReportRequest extends GenericRequest {

    private boolean failed = false;
    public FillRateInfo fillRate;

    @Override
    public final JSONObject buildPayload(RequestContext requestContext) throws JSONException {
        JSONObject payload = super.buildPayload(requestContext);

        payload.put("rc", this.fillRate.requestCount);

        // The flag is sent only when true, so a false value shows up as an absent "f" key.
        if (this.failed) {
            payload.put("f", this.failed);
        }

        return payload;
    }

    @Override
    public final void execute() throws ClientException, ServerException, IOException, JSONException {
        HttpURLConnection connection = null;

        try {
            connection = this.postJson(Endpoints.getFillRateReportUrl(), this.buildDefaultPayload());

            int statusCode = connection.getResponseCode();

            // Any status below 400 counts as success. The connection is disconnected in the
            // finally block whether or not an exception is thrown.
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
        return "FillRateReport";
    }
}
