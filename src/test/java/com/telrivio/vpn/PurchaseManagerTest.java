/*
 * Checks PurchaseManager where no Play Store is reachable. Connecting reports a failed billing
 * response and no connection to Qt, registering a product reports nothing, and purchase calls
 * reject JSON they cannot use.
 */
package com.telrivio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brabevik.nativetools.PurchaseManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    @Test
    public void withoutPlayStoreBillingIsUnavailable() {
        PurchaseManager purchases = new PurchaseManager(Qt.launch());

        purchases.startConnection();
        // The looper is idled so callbacks posted to it have run; the two calls must arrive in
        // this order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("billingResponseReceived 3", "connectedChanged false"), Qt.calls());
        assertFalse(purchases.connected());
    }

    @Test
    public void productWithoutDetailsReportsNothing() {
        PurchaseManager purchases = new PurchaseManager(Qt.launch());

        purchases.registerProduct("vpn.month", "subs");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), Qt.calls());
    }

    @Test
    public void malformedJsonThrows() {
        AppActivity activity = Qt.launch();
        PurchaseManager purchases = new PurchaseManager(activity);

        // These strings are valid JSON holding only an orderId. The test expects them to throw,
        // just like text that is not JSON at all.
        assertThrows(RuntimeException.class, () -> purchases.acknowledgePurchase("{\"orderId\":\"GPA.1\"}"));
        assertThrows(RuntimeException.class, () -> purchases.consumePurchase("{\"orderId\":\"GPA.1\"}"));
        assertThrows(RuntimeException.class, () -> purchases.purchaseProduct(activity, "not json"));
    }
}
