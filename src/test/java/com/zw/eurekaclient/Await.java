/*
 * Test helper that polls a condition every 100 ms until it holds or the timeout passes.
 */
package com.zw.eurekaclient;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

public class Await {

    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // Fails with the waited-for description once the deadline has passed and the condition
            // is still false.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
