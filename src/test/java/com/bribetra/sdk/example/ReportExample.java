/*
 * Runs as a Robolectric JUnit test that asserts nothing; what it produces is traffic to a live
 * server. Setup fills, in order, the state that payload building reads: context, host, session,
 * identifier sets, advertising ID, package key and placement. Only then is any request made. Each
 * report is built with a few fields and enqueued on the default-priority executor, and the test
 * returns only once that executor is idle.
 */
package com.bribetra.sdk.example;

import com.bribetra.sdk.manager.IdentifierManager;
import com.bribetra.sdk.manager.advertising.AdvertisingIdProvider;
import com.bribetra.sdk.manager.executor.ExecutorManager;
import com.bribetra.sdk.manager.session.SessionManager;
import com.bribetra.sdk.model.AdvertisingIdInfo;
import com.bribetra.sdk.model.ad.AdType;
import com.bribetra.sdk.model.config.FillRateInfo;
import com.bribetra.sdk.model.config.IdentifierSet;
import com.bribetra.sdk.model.config.IdentifierType;
import com.bribetra.sdk.model.mediation.MediationResult;
import com.bribetra.sdk.model.mediation.RequestConfig;
import com.bribetra.sdk.model.mediation.RequestContext;
import com.bribetra.sdk.model.network.AdNetworkInfo;
import com.bribetra.sdk.request.ClickRequest;
import com.bribetra.sdk.request.EventReportRequest;
import com.bribetra.sdk.request.FillRateReportRequest;
import com.bribetra.sdk.request.ImpressionRequest;
import com.bribetra.sdk.request.LiarNetworkReportRequest;
import com.bribetra.sdk.request.RetryableRequest;
import com.bribetra.sdk.util.ContextProvider;
import com.bribetra.sdk.util.Endpoints;
import com.bribetra.sdk.util.SdkUtil;
import com.bribetra.sdk.util.platform.PlatformUtil;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does a caller's part: hands the SDK what it needs, then sends one of each report to the
 * tracking server at -Dtracking.host (default localhost:8080) and waits until they have gone.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {

    @Test
    public void sendEveryReport() throws InterruptedException {
        // setContext calls getApplicationContext on its argument, so it needs a real Context;
        // Robolectric's application provides one.
        ContextProvider.setContext(RuntimeEnvironment.getApplication());
        Endpoints.setHost(System.getProperty("tracking.host", "localhost:8080"));

        RequestContext session = new RequestContext();
        session.config = new RequestConfig();
        // With extended data allowed, the device payload carries the extended keys that
        // PayloadRulesTest checks for.
        session.config.extendedDataAllowed = true;
        session.config.country = "FR";
        session.networkName = "ExampleNetwork";
        // SessionManager keeps this very object, so later changes to session are seen by requests
        // built afterwards.
        SessionManager.getInstance().setRequestContext(session);

        IdentifierSet identifiers = new IdentifierSet();
        // Listing AndroidId lets the Android ID be read at all; with an empty or null set it is
        // left out, as PayloadRulesTest shows.
        identifiers.types.add(IdentifierType.AndroidId);
        IdentifierSet policy = new IdentifierSet();
        // With SHA-256, identifiers go out as 64-character lower-case hex digests instead of as
        // read.
        policy.hashAlgorithm = "SHA-256";
        // This flag makes the impression carry its network counts object.
        policy.sendNetworkCounts = true;
        // Both sets are replaced together, and the change time is stamped from Clock.now().
        IdentifierManager.getInstance().setIdentifierSets(identifiers, policy);

        AdvertisingIdInfo advertisingId = new AdvertisingIdInfo();
        advertisingId.advertisingId = "38400000-8cf0-11bd-b23e-10b96e40000d";
        AdvertisingIdProvider.getInstance().setAdvertisingIdInfo(advertisingId);

        SdkUtil.setPackageKey("example-package-key");
        // The same banner object is used for the placement ID and for the requests. PlatformUtil
        // matches AdType by identity, so a second AdType with id banner would find no placement.
        AdType banner = new AdType();
        banner.id = "banner";
        PlatformUtil.getInstance().setPlacementId(banner, "example-placement");

        AdNetworkInfo network = new AdNetworkInfo();
        network.id = "example-network";
        network.className = "com.example.ExampleAdapter";

        ClickRequest click = new ClickRequest();
        click.name = "ExampleNetwork";
        click.network = network;
        click.adType = banner;
        click.enqueue();

        ImpressionRequest impression = new ImpressionRequest();
        impression.name = "ExampleNetwork";
        impression.network = network;
        impression.adType = banner;
        // The mediated network name and adapter class are what the impression's nc object carries
        // when the policy sends network counts.
        impression.mediationResult = new MediationResult();
        impression.mediationResult.networkName = "ExampleNetwork";
        impression.mediationResult.adNetwork = network;
        impression.enqueue();

        EventReportRequest event = new EventReportRequest();
        event.event = "example-event";
        event.name = "ExampleNetwork";
        event.enqueue();

        FillRateReportRequest fillRate = new FillRateReportRequest();
        fillRate.fillRate = new FillRateInfo();
        // requestCount is the value the fill rate report sends. Leaving fillRate null makes
        // building the payload throw, as ReportRequestTest shows.
        fillRate.fillRate.requestCount = 3;
        fillRate.enqueue();

        LiarNetworkReportRequest liarNetwork = new LiarNetworkReportRequest();
        liarNetwork.name = "ExampleNetwork";
        liarNetwork.enqueue();

        // Each retry is enqueued from the try before it, so an idle executor means all have gone.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ExecutorManager.getInstance()
                .getExecutor(RetryableRequest.Priority.DEFAULT);
        // The cast holds because ExecutorManager builds each executor with
        // Executors.newCachedThreadPool. The loop sleeps 200 ms before every check and has no time
        // limit of its own, so it ends only when no task runs and none is queued.
        do {
            Thread.sleep(200);
        } while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty());
    }
}
