/*
 * Gives every test a fresh server, started through RfbTestClient and reporting to a shared Events
 * recorder, then resets and destroys it afterwards so that no listener or session carries over
 * into the next test.
 */
package com.lantarex.vncserver.android.implementation;

import org.junit.After;
import org.junit.Before;

/** A server on the stand-in service and native core for each test, torn down after it. */
public abstract class SessionTestBase {
    protected final RfbTestClient.Events events = new RfbTestClient.Events();
    protected VncServerImpl server;

    @Before
    public void setUp() {
        server = RfbTestClient.startServer(events);
    }

    @After
    public void tearDown() {
        server.reset();
        server.destroy();
    }
}
