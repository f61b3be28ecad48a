/*
 * Runs one HTTP request on an executor and re-queues it after failures. enqueue bumps retryCount
 * and submits the object as a Runnable. run checks for cancellation, optionally waits for a user
 * agent, calls the subclass's execute, and maps each failure type to a backOff flag for
 * scheduleRetry. scheduleRetry sleeps for a delay from RetryDelays and enqueues again until
 * retryCount reaches maxRetries, then notifies the listener. openConnection and postJson are the
 * helpers that execute implementations use to send gzipped JSON.
 */
package com.bribetra.sdk.request;

import android.content.Context;

import com.bribetra.sdk.exception.request.ClientException;
import com.bribetra.sdk.exception.request.EmptyResponseException;
import com.bribetra.sdk.exception.request.ResponseParseException;
import com.bribetra.sdk.exception.request.ServerException;
import com.bribetra.sdk.manager.executor.ExecutorManager;
import com.bribetra.sdk.util.ContextProvider;
import com.bribetra.sdk.util.Logger;
import com.bribetra.sdk.util.RetryDelays;
import com.bribetra.sdk.util.platform.UserAgentUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RetryableRequest implements Runnable {

    /**
     * Both timeouts are in milliseconds and are applied to each connection in openConnection.
     */
    public int connectTimeout = 15 * 1000;// 15s

    public int readTimeout = 15 * 1000;// 15s

    /**
     * Checked before each attempt and again before a retry is scheduled. Setting it stops further
     * attempts, but not one that is already running.
     */
    public boolean canceled = false;

    /**
     * When true, run waits up to about a second for a user agent, and openConnection sends it as
     * User-Agent if it is non-empty.
     */
    public boolean sendUserAgent = false;

    /**
     * Counts attempts queued so far; enqueue increments it before submitting.
     */
    protected int retryCount = 0;

    protected Listener listener;

    /**
     * Attempt limit, kept at 1 or more by setMaxRetries. When the request is started through
     * enqueue, the default gives 10 attempts: failures at counts 1 to 9 re-queue, and a failure at
     * 10 goes to the listener.
     */
    private int maxRetries = 10;

    protected static void waitForUserAgent() {
        Context context = ContextProvider.getContext();

        // Polls every 10 ms for at most 100 polls, about one second in all. An interrupted sleep
        // does not add to elapsed, so it does not count toward the limit.
        long sleep = 10L;
        long retries = 100L;
        long elapsed = 0L;

        while ((UserAgentUtil.getUserAgent(context) == null) && elapsed < (retries * sleep))
            try {
                Thread.sleep(sleep);
                elapsed += sleep;
            } catch (InterruptedException e) {
            }
    }

    public abstract void execute() throws
            ClientException,
            EmptyResponseException,
            ResponseParseException,
            ServerException,
            IOException,
            JSONException;

    /**
     * Timeouts and the optional User-Agent come from this object's fields, so they must be set
     * before execute runs. Redirects are followed and caching is off.
     */
    public final HttpURLConnection openConnection(URL url, String method) throws IOException {
        HttpURLConnection result = (HttpURLConnection) url.openConnection();
        result.setConnectTimeout(this.connectTimeout);
        result.setReadTimeout(this.readTimeout);
        result.setInstanceFollowRedirects(true);
        result.setUseCaches(false);
        result.setAllowUserInteraction(false);
        result.setRequestProperty("Accept-Encoding", "gzip");
        result.setDoInput(true);
        result.setRequestMethod(method);
        if (this.sendUserAgent) {
            String userAgent = UserAgentUtil.getUserAgent(ContextProvider.getContext());
            if ((userAgent != null) && (userAgent.length() > 0)) {
                result.setRequestProperty("User-Agent", userAgent);
            }
        }
        return result;
    }

    public final HttpURLConnection postJson(URL url, JSONObject jsonObject) throws IOException {
        // The body is encoded as UTF-8 bytes before the connection is opened.
        byte[] rawBody = jsonObject.toString().getBytes("UTF-8");

        HttpURLConnection result = this.openConnection(url, "POST");

        result.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        result.setRequestProperty("Content-Encoding", "gzip");
        result.setDoOutput(true);

        // Closing the stream when the try block ends finishes the gzip data and writes its
        // trailer; flush alone would not complete it. The returned connection stays open so the
        // caller can read the status and disconnect.
        try (OutputStream os = new BufferedOutputStream(new GZIPOutputStream(result.getOutputStream()))) {
            os.write(rawBody);
            os.flush();
        } catch (IOException e) {
            // The caller never gets the connection, so a failed upload releases it here.
            result.disconnect();
            throw e;
        }

        return result;
    }

    public final void setMaxRetries(int maxRetries) {
        // Values below 1 become 1, so setMaxRetries(0) allows one attempt.
        this.maxRetries = Math.max(1, maxRetries);
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Chooses which executor ExecutorManager hands to enqueue; subclasses may override it.
     */
    protected Priority getPriority() {
        return Priority.DEFAULT;
    }

    public abstract String getRequestName();

    /**
     * Called only for throwables not matched by the typed handlers in run. It does nothing by
     * default.
     */
    protected void onError(Throwable t) {
    }

    protected void scheduleRetry(boolean backOff) {
        try {
            // Sleeps on the executor thread that ran the failed attempt, then re-queues. If that
            // sleep is interrupted, the request stops without the listener being called.
            if (this.retryCount < this.maxRetries) {
                int retryDelay = RetryDelays.getDelay(this.retryCount, backOff);
                Logger.debug("Request sleeps " + retryDelay + "ms before #" + (this.retryCount + 1) + " try: " + this.describe());
                Thread.sleep(retryDelay);
                this.enqueue();

            } else if (this.listener != null) {
                // The listener hears about exhaustion only here, never on cancel or interrupt.
                this.listener.onRetriesExhausted(this);
            }

        } catch (InterruptedException exc) {
            // nop
        }
    }

    protected String describe() {
        return this.getRequestName();
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final boolean isCanceled() {
        // Reads the flag under the object's lock.
        synchronized (this) {
            return this.canceled;
        }
    }

    public final void enqueue() {
        // Incremented before submitting, so during run it counts the current attempt.
        // GenericRequest.scheduleRetry relies on this when it decrements first.
        this.retryCount++;
        ExecutorService executorService = ExecutorManager.getInstance().getExecutor(this.getPriority());
        try {
            executorService.execute(this);
        } catch (RejectedExecutionException e) {
            // If the shared executor rejects the task, a one-off single-thread executor runs it
            // instead. shutdown lets the submitted task finish and then ends that thread.
            ExecutorService es = Executors.newSingleThreadExecutor();
            es.execute(this);
            es.shutdown();
        }
    }

    @Override
    public void run() {
        // backOff is passed to scheduleRetry. Only server-side failures (5xx, empty or
        // unparseable response) set it true; network and client errors retry without it.
        boolean backOff = true;
        boolean success = false;

        // A canceled request returns at once, without retrying or notifying the listener.
        if (!this.isCanceled()) {
            try {
                Logger.debug("LaunchRequest : " + this.describe());

                if (this.sendUserAgent) {
                    waitForUserAgent();
                }

                this.execute();
                success = true;
                // A cancel that arrives during execute still leaves this attempt as a success; it
                // is only logged as canceled.
                Logger.debug((this.isCanceled() ? "Request Canceled : " : "Request Ok : ") + this.describe());

            } catch (ServerException exc) {
                Logger.error("ServerException : " + this.describe() + " - " + exc.getMessage());
                backOff = true;
                success = false;

            } catch (ClientException exc) {
                Logger.error("Unhandled client error : " + this.describe() + " - " + exc.getMessage());
                backOff = false;
                success = false;

            } catch (EmptyResponseException exc) {
                Logger.error("Unhandled error: Empty response received from server.");
                backOff = true;
                success = false;

            } catch (ResponseParseException exc) {
                Logger.error("Unhandled error: Cannot parse response received from server.");
                backOff = true;
                success = false;

            } catch (UnknownHostException exc) {
                Logger.error("No network available (UnknownHostException) : " + this.describe());
                backOff = false;
                success = false;

            } catch (ConnectException exc) {
                Logger.error("No network available (ConnectException) : " + this.describe());
                backOff = false;
                success = false;

            } catch (SocketTimeoutException exc) {
                Logger.error("No network available (SocketTimeoutException) : " + this.describe());
                backOff = false;
                success = false;

            } catch (SSLHandshakeException exc) {
                // Retried without backoff. On that retry, GenericRequest.scheduleRetry may switch
                // to fallback endpoints.
                Logger.debug("Error with HTTPS, fallback to HTTP: " + this.describe());
                backOff = false;
                success = false;

            } catch (IOException exc) {
                // The network and SSL exceptions above are subclasses of IOException, so they must
                // be caught earlier for their own handlers to run.
                Logger.error("IOException in Request : " + this.describe(), exc);
                backOff = false;
                success = false;

            } catch (Throwable t) {
                // Only this catch-all calls onError; the typed failures above are only logged.
                this.onError(t);
                Logger.error("Throwable thrown in Request : " + this.describe(), t);
                backOff = false;
                success = false;
            }
        } else {
            Logger.debug("Request Canceled : " + this.describe());
            return;
        }

        if (!success) {
            // A cancel that arrives during a failed attempt stops the retry here.
            if (!this.isCanceled()) {
                this.scheduleRetry(backOff);
            } else {
                Logger.debug("Request canceled before #" + (this.retryCount + 1) + " try: " + this.describe());
            }
        }
    }

    public interface Listener {

        /**
         * Receives the request itself once its attempt limit is reached; getRetryCount then
         * returns the final count.
         */
        void onRetriesExhausted(RetryableRequest request);
    }

    /**
     * Selects an executor through getPriority; the default is DEFAULT.
     */
    public enum Priority {
        LOW,
        DEFAULT,
        HIGH
    }
}
