/*
 * Sends an event report to the event-report endpoint. On top of the common payload it can add the
 * event, the error code, the network id, the name and the response text, each only when it has a
 * value. Failures still go through the retry loop. onError is overridden to do nothing, so an
 * unexpected throwable is only logged by RetryableRequest.run and never reaches
 * ErrorReportingHelper.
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

public final class EventReportRequest extends GenericRequest {

    public String errorCode;
    public String event;
    public AdNetworkInfo network;
    public String name;
    public String response;

    @Override
    public final JSONObject buildPayload(RequestContext requestContext) throws JSONException {
        JSONObject payload = super.buildPayload(requestContext);

        if (this.event != null) {
            payload.put("e", this.event);
        }

        // errorCode is written without a guard. A null value makes org.json drop the key, so the
        // result matches the guarded fields.
        payload.put("erc", this.errorCode);

        if (this.network != null) {
            payload.put("i", this.network.id);
        }

        if (this.name != null) {
            payload.put("n", this.name);
        }

        // Empty strings are skipped as well as null ones, so "r" appears only when the response
        // has at least one character.
        if ((this.response != null) && (this.response.length() != 0)) {
            payload.put("r", this.response);
        }

        return payload;
    }

    @Override
    protected final void onError(Throwable t) {
        // nop
    }

    @Override
    public final void execute() throws ClientException, ServerException, IOException, JSONException {
        HttpURLConnection connection = null;

        try {
            connection = this.postJson(Endpoints.getEventReportUrl(), this.buildDefaultPayload());

            int statusCode = connection.getResponseCode();

            // Status handling matches the other report requests: anything below 400 counts as
            // success and returns normally.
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
        return "EventReport";
    }
}
