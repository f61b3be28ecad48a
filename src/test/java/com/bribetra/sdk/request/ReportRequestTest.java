package com.bribetra.sdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;

import com.bribetra.sdk.manager.IdentifierManager;
import com.bribetra.sdk.manager.advertising.AdvertisingIdProvider;
import com.bribetra.sdk.manager.executor.ExecutorManager;
import com.bribetra.sdk.manager.session.SessionManager;
import com.bribetra.sdk.model.AdvertisingIdInfo;
import com.bribetra.sdk.model.ad.AdType;
import com.bribetra.sdk.model.config.FillRateInfo;
import com.bribetra.sdk.model.config.IdentifierSet;
import com.bribetra.sdk.model.mediation.MediationResult;
import com.bribetra.sdk.model.mediation.RequestContext;
import com.bribetra.sdk.model.network.AdNetworkInfo;
import com.bribetra.sdk.util.ContextProvider;
import com.bribetra.sdk.util.Endpoints;
import com.bribetra.sdk.util.platform.PlatformUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Each report enqueued as a caller does, read back from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportRequestTest {

    /**
     * Filled on server threads and drained by the test thread, so it has to be a thread-safe
     * blocking queue.
     */
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    /**
     * Statuses to answer with, one per request in arrival order.
     */
    private final ConcurrentLinkedQueue<Integer> statuses = new ConcurrentLinkedQueue<>();
    private HttpServer server;
    private String host;

    /**
     * One recorded request: its path, its headers and its decoded JSON body.
     */
    private static final class Received {
        String path;
        Headers headers;
        JSONObject body;
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 asks the OS for any free port, and a backlog of 0 takes the system default.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", exchange -> {
            Received r = new Received();
            r.path = exchange.getRequestURI().getPath();
            r.headers = exchange.getRequestHeaders();
            // Bodies are expected gzipped. A body that fails to gunzip or parse is not recorded,
            // so take() then times out.
            try (GZIPInputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                r.body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IOException(e);
            }
            this.received.add(r);
            // Each request uses up one queued status. The -1 below tells HttpServer the response
            // has no body.
            Integer status = this.statuses.poll();
            exchange.sendResponseHeaders(status == null ? 200 : status, -1);
            exchange.close();
        });
        this.server.start();
        // The host is built from the port actually bound, since 0 only asked for any free one.
        this.host = "localhost:" + this.server.getAddress().getPort();

        ContextProvider.setContext(RuntimeEnvironment.getApplication());
        // Singletons are reset so that state left by other tests cannot change these payloads.
        SessionManager.getInstance().setRequestContext(new RequestContext());
        // No identifiers are read, and the policy names no digest and sends no network counts.
        IdentifierManager.getInstance().setIdentifierSets(null, new IdentifierSet());
        AdvertisingIdProvider.getInstance().setAdvertisingIdInfo(null);
        Endpoints.setHost(this.host);
        Endpoints.useFallback();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Waits first so that requests still in flight reach this server rather than a stopped
        // one.
        awaitIdle();
        this.server.stop(0);
    }

    private static void awaitIdle() throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ExecutorManager.getInstance()
                .getExecutor(RetryableRequest.Priority.DEFAULT);
        // At most 100 polls of 100 ms, about 10 s; after that it returns quietly without failing.
        for (int polls = 0; polls < 100; polls++) {
            Thread.sleep(100);
            // Idle means no running task and nothing queued; only the default-priority executor is
            // watched.
            if (executor.getActiveCount() == 0 && executor.getQueue().isEmpty()) {
                return;
            }
        }
    }

    private Received take() throws InterruptedException {
        // Waits up to 10 s for the next request and fails with a message if none comes.
        Received r = this.received.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing received", r);
        return r;
    }

    private static AdNetworkInfo network(String id, String className) {
        AdNetworkInfo network = new AdNetworkInfo();
        network.id = id;
        network.className = className;
        return network;
    }

    @Test
    public void clickSendsItsFieldsOnTheSharedPayload() throws Exception {
        ClickRequest click = new ClickRequest();
        click.name = "net";
        click.network = network("n1", null);
        click.enqueue();

        Received r = take();
        assertEquals("/click", r.path);
        // Every request body is expected to be gzip-encoded.
        assertEquals("gzip", r.headers.getFirst("Content-Encoding"));
        assertEquals("net", r.body.getString("n"));
        assertEquals("n1", r.body.getString("i"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), r.body.getJSONObject("a").getString("pa"));
        // The SDK version string that the payload is expected to carry.
        assertEquals("2.7.7", r.body.getJSONObject("s").getString("v"));
        assertEquals("Android", r.body.getJSONObject("d").getString("s"));
        // t is checked only for presence.
        assertTrue(r.body.has("t"));
    }

    @Test
    public void impressionSendsNetworkCountsOnlyWhenThePolicySaysSo() throws Exception {
        IdentifierSet policy = new IdentifierSet();
        policy.sendNetworkCounts = true;
        // Only the policy matters for network counts; null identifiers do not stop them.
        IdentifierManager.getInstance().setIdentifierSets(null, policy);
        AdType banner = new AdType();
        // The same banner object is set on the request below, because PlatformUtil matches AdType
        // by identity.
        PlatformUtil.getInstance().setPlacementId(banner, "p1");

        ImpressionRequest withAdapter = new ImpressionRequest();
        withAdapter.name = "net";
        withAdapter.network = network("n1", null);
        withAdapter.adType = banner;
        withAdapter.mediationResult = new MediationResult();
        withAdapter.mediationResult.networkName = "mediated";
        withAdapter.mediationResult.adNetwork = network("n2", "com.example.Adapter");
        withAdapter.networkDetails = new JSONObject().put("k", "v");
        withAdapter.bid = true;
        withAdapter.fallback = true;
        withAdapter.enqueue();

        Received r = take();
        assertEquals("/impression", r.path);
        assertEquals("net", r.body.getString("n"));
        assertEquals("n1", r.body.getString("i"));
        // nc takes n from the mediation result's networkName and c from its adapter's className,
        // not from the request's own name and network.
        JSONObject nc = r.body.getJSONObject("nc");
        assertEquals("mediated", nc.getString("n"));
        assertEquals("com.example.Adapter", nc.getString("c"));
        assertFalse(nc.has("cs"));
        assertEquals("v", r.body.getJSONObject("ndc").getString("k"));
        assertTrue(r.body.getBoolean("b"));
        assertTrue(r.body.getBoolean("f"));
        // ct is expected to be no later than t.
        assertTrue(r.body.getLong("ct") <= r.body.getLong("t"));
        assertEquals("p1", r.body.getString("pi"));

        // This request has no adapter, only a custom value, so cs appears and c does not.
        ImpressionRequest withCustomValue = new ImpressionRequest();
        withCustomValue.mediationResult = new MediationResult();
        withCustomValue.mediationResult.customValue = "custom";
        withCustomValue.enqueue();
        nc = take().body.getJSONObject("nc");
        assertEquals("custom", nc.getString("cs"));
        assertFalse(nc.has("c"));

        // IdentifierManager holds this same policy object, so clearing the flag affects the next
        // enqueue without calling setIdentifierSets again.
        policy.sendNetworkCounts = false;
        // The same request object is enqueued a second time.
        withCustomValue.enqueue();
        assertFalse(take().body.has("nc"));
    }

    @Test
    public void eventReportLeavesOutAnEmptyResponse() throws Exception {
        EventReportRequest event = new EventReportRequest();
        event.event = "shown";
        event.errorCode = "E1";
        event.network = network("n1", null);
        event.name = "net";
        event.response = "body";
        event.enqueue();

        Received r = take();
        assertEquals("/event-report", r.path);
        assertEquals("shown", r.body.getString("e"));
        assertEquals("E1", r.body.getString("erc"));
        assertEquals("n1", r.body.getString("i"));
        assertEquals("net", r.body.getString("n"));
        assertEquals("body", r.body.getString("r"));

        // An empty response string is left out rather than sent as an empty r.
        event.response = "";
        event.enqueue();
        assertFalse(take().body.has("r"));
    }

    @Test
    public void fillRateReportAndTheErrorReportWithoutFillRate() throws Exception {
        FillRateReportRequest fillRate = new FillRateReportRequest();
        fillRate.fillRate = new FillRateInfo();
        fillRate.fillRate.requestCount = 7;
        fillRate.enqueue();
        Received r = take();
        assertEquals("/fill-rate-report", r.path);
        assertEquals(7, r.body.getInt("rc"));
        assertFalse(r.body.has("f"));

        // fillRate is left null, so building the payload throws NullPointerException. The test
        // expects that failure to arrive as an event report in place of the fill rate report.
        FillRateReportRequest broken = new FillRateReportRequest();
        broken.adType = new AdType();
        broken.adType.id = "banner";
        broken.adRequest = true;
        // setMaxRetries(1) allows a single try.
        broken.setMaxRetries(1);
        broken.enqueue();
        r = take();
        assertEquals("/event-report", r.path);
        // The place string and the exception's class name come through ErrorReportingHelper. at
        // and ar carry the broken request's adType id and adRequest flag.
        assertEquals("GenericBribeTraRequest.run", r.body.getString("e"));
        assertEquals(NullPointerException.class.getName(), r.body.getString("erc"));
        assertTrue(r.body.getString("r").contains("FillRateReportRequest.buildPayload"));
        assertEquals("banner", r.body.getString("at"));
        assertTrue(r.body.getBoolean("ar"));
    }

    @Test
    public void liarNetworkReportSendsTheName() throws Exception {
        LiarNetworkReportRequest liar = new LiarNetworkReportRequest();
        liar.name = "liar";
        liar.enqueue();

        Received r = take();
        assertEquals("/liar-network-report", r.path);
        assertEquals("liar", r.body.getString("n"));
    }

    @Test
    public void retryLoop() throws Exception {
        // The first answer is 503; the status queue is then empty, so the retry gets 200.
        this.statuses.add(503);
        ClickRequest click = new ClickRequest();
        click.enqueue();
        take();
        take();
        awaitIdle();
        assertTrue(this.received.isEmpty());
        // After two sends, the 503 and then the 200, the retry count is expected to be 2 and
        // nothing further is sent.
        assertEquals(2, click.getRetryCount());

        CountDownLatch exhausted = new CountDownLatch(1);
        RetryableRequest[] exhaustedRequest = new RetryableRequest[1];
        // Both tries get 404, so the request uses up its two tries and its listener receives the
        // request itself.
        this.statuses.add(404);
        this.statuses.add(404);
        LiarNetworkReportRequest rejected = new LiarNetworkReportRequest();
        rejected.setMaxRetries(2);
        rejected.setListener(request -> {
            exhaustedRequest[0] = request;
            exhausted.countDown();
        });
        rejected.enqueue();
        assertTrue(exhausted.await(10, TimeUnit.SECONDS));
        assertSame(rejected, exhaustedRequest[0]);
        // Exactly two arrivals show that the 4xx answers were retried up to the limit and no
        // further.
        assertEquals(2, this.received.size());

        this.received.clear();
        ClickRequest canceled = new ClickRequest();
        // A canceled request is expected to send nothing at all.
        canceled.canceled = true;
        canceled.enqueue();
        awaitIdle();
        assertTrue(this.received.isEmpty());
    }

    @Test
    public void failureOverHttpsFallsBackToHttpWithoutUsingARetry() throws Exception {
        Endpoints.setHost(this.host);
        ClickRequest click = new ClickRequest();
        click.setMaxRetries(1);
        click.enqueue();

        assertEquals("/click", take().path);
        // After the failure the endpoints are in fallback mode, which needsFallback() reports as
        // false.
        assertFalse(Endpoints.needsFallback());
        // Two attempts were made, https and then http, yet the count is 1: the failed https
        // attempt is not counted as a try.
        assertEquals(1, click.getRetryCount());
    }

    @Test
    public void userAgentHeaderOnlyWhenAsked() throws Exception {
        String userAgent = WebSettings.getDefaultUserAgent(RuntimeEnvironment.getApplication());
        ClickRequest click = new ClickRequest();
        click.enqueue();
        // By default the User-Agent header is something other than the WebView default.
        assertFalse(userAgent.equals(take().headers.getFirst("User-Agent")));

        // Enqueued again with sendUserAgent set, the request's header is expected to be the
        // WebView default.
        click.sendUserAgent = true;
        click.enqueue();
        assertEquals(userAgent, take().headers.getFirst("User-Agent"));
    }

    @Test
    public void failingEventReportReportsNothingFurther() throws Exception {
        IdentifierSet policy = new IdentifierSet();
        // DigestUtil throws IllegalArgumentException for a digest name that MessageDigest does not
        // know, so hashing any value under this policy fails.
        policy.hashAlgorithm = "no-such-digest";
        IdentifierManager.getInstance().setIdentifierSets(null, policy);
        AdvertisingIdInfo advertisingId = new AdvertisingIdInfo();
        // IdentifierHasher returns a null value without hashing, so an advertising ID is set to
        // give the policy something to hash.
        advertisingId.advertisingId = "ad-id";
        AdvertisingIdProvider.getInstance().setAdvertisingIdInfo(advertisingId);

        EventReportRequest event = new EventReportRequest();
        event.setMaxRetries(1);
        event.enqueue();
        awaitIdle();

        // The failing event report sends nothing, and because its failure is not reported again,
        // exactly one launch is logged.
        assertTrue(this.received.isEmpty());
        long launches = ShadowLog.getLogsForTag("BribeTra").stream()
                .filter(log -> log.msg.startsWith("LaunchRequest : EventReport")).count();
        assertEquals(1, launches);
    }
}
