/*
 * Tests, under Robolectric, that the keep-alive service only starts the SDK once it has been
 * initialised, and that after stopService it stops the SDK and queues no further start. One test
 * method drives the service by hand through a ServiceController built from the intent that
 * startService recorded. Each start command is checked against XLinkSDK's static started flag.
 * tearDown deinitialises the SDK so no state carries over.
 */
package cn.aldevia.sdk.v5.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowApplication;

/** The keep-alive service starts the SDK through startWork and stops it for good on request. */
@RunWith(KeepAliveServiceTest.Runner.class)
public class KeepAliveServiceTest {

    /** The SDK is built on org.json from Maven Central, not on android-all's copy. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /**
         * doNotAcquirePackage keeps org.json out of Robolectric's instrumenting class loader, so
         * those classes come from the test classpath and not from android-all.
         */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.json").build();
        }
    }

    /**
     * XLinkSDK holds static state, so without deinit a later test would begin already initialised
     * or started.
     */
    @After
    public void tearDown() {
        XLinkSDK.deinit();
    }

    @Test
    public void startsTheSdkAndStopsItWithoutRestart() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);

        KeepAliveService.startService(app);
        // Under Robolectric, startService only records the intent, so the controller below creates
        // the service and delivers each start command itself.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class, started).create();

        // Before init, XLinkSDK.start throws: the service logs it and goes on.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes whatever the service prints reach the buffer before System.err is
        // restored.
        System.setErr(new PrintStream(captured, true));
        try {
            // The finally block restores System.err even if the start command throws.
            controller.startCommand(0, 1);
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("try restart service error"));
        assertFalse(XLinkSDK.isStarted());

        // Loopback addresses are enough, because the test checks only the started flag and not a
        // connection.
        XLinkSDK.init(XLinkConfig.newBuilder()
                .setCloudServer("127.0.0.1", 1884)
                .setApiServer("http://127.0.0.1", 8080)
                .build());
        controller.startCommand(0, 2);
        assertTrue(XLinkSDK.isStarted());

        KeepAliveService.stopService(app);
        controller.startCommand(0, 3);
        assertFalse(XLinkSDK.isStarted());
        controller.destroy();
        assertFalse(XLinkSDK.isStarted());
        // An empty queue shows that neither the stop nor destroy asked to start the service again.
        assertNull(shadowApp.getNextStartedService());
    }
}
