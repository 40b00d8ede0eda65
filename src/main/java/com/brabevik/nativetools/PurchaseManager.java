/*
 * Wraps one Play Billing BillingClient and reports every billing event to native code through
 * static native methods, so the native side drives product lookup, purchase, acknowledgement and
 * consumption by passing JSON strings back in. The constructor builds the client with a
 * purchase-update listener. The other calls rely on the connection that startConnection opens. A
 * successful setup sets m_connected and queries owned in-app and subscription purchases, each
 * reported through purchaseRestored. Products and purchases cross the boundary as their original
 * JSON, which purchaseProduct, acknowledgePurchase and consumePurchase parse back into library
 * objects or read the purchaseToken from.
 */
package com.brabevik.nativetools;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {

    /**
     * Created once in the constructor and shared by every method; its listener is the only path by
     * which purchase-flow results arrive.
     */
    private BillingClient m_billingClient;
    private PurchasesUpdatedListener m_purchasesUpdatedListener;
    private PurchasesResponseListener m_purchasesResponseListener;
    /**
     * Becomes true only after a setup result of OK and false on BILLING_UNAVAILABLE or a
     * disconnect; any other setup code leaves it as it was.
     */
    private boolean m_connected = false;
    private Context m_context;

    public PurchaseManager(Context context)
    {
        m_context = context;

        m_purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // On OK with a list, each purchase is reported separately as JSON; every other
                // case, including OK with a null list, sends one purchaseFailed with just the
                // response code.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        purchaseSucceeded(purchase.getOriginalJson());
                    }
                } else {
                    // Any other result, including a cancelled purchase flow.
                    purchaseFailed(billingResult.getResponseCode());
                }

            }
        };

        // Shared by both queryPurchasesAsync calls, so in-app and subscription results arrive
        // through the same callback and can be told apart only from the JSON.
        m_purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                // process returned purchase list, e.g. display the plans user owns
                if (!purchaseList.isEmpty()) {
                    // The response code is not checked here, and an empty list produces no
                    // callback at all, so native code gets nothing when the user owns nothing.
                    for (Purchase purchase : purchaseList) {
                        purchaseRestored(purchase.getOriginalJson());
                    }
                }
            }
        };

        // This listener is where launchBillingFlow results come back, rather than through
        // purchaseProduct itself.
        m_billingClient = BillingClient.newBuilder(m_context).setListener(m_purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

    }

    public boolean connected()
    {
        return m_connected;
    }

    // JAVA Native interface for Qt
    private static native void billingResponseReceived(int responseCode);

    private static native void connectedChanged(boolean connected);

    /**
     * Receives SkuDetails JSON, the same string purchaseProduct expects later.
     */
    private static native void productRegistered(String jsonString);

    /**
     * Receives Purchase JSON, which acknowledgePurchase and consumePurchase accept and read the
     * purchaseToken from.
     */
    private static native void purchaseSucceeded(String jsonString);

    private static native void purchaseFailed(int responseCode);

    /**
     * Called on success of both acknowledge and consume, echoing the caller's JSON, so native code
     * cannot tell the two apart by callback.
     */
    private static native void purchaseConsumed(String jsonString);

    private static native void purchaseRestored(String jsonString);

    public void startConnection()
    {
        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Every setup code is forwarded before the checks, so native code also sees codes
                // that leave m_connected unchanged.
                billingResponseReceived(billingResult.getResponseCode());
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.d("PurchaseManager", "onBillingSetupFinished true");
                    m_connected = true;
                    connectedChanged(true);
                    // Two independent queries, one per product type; each may call
                    // purchaseRestored several times.
                    m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, m_purchasesResponseListener);
                    m_billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, m_purchasesResponseListener);
                }
                else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                {
                    m_connected = false;
                    connectedChanged(false);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("PurchaseManager", "onBillingServiceDisconnected");
                // Nothing here reconnects, so startConnection has to be called again to bring the
                // client back.
                m_connected = false;
                connectedChanged(false);
            }
        });
    }

    /**
     * type goes straight to setType, for example BillingClient.SkuType.INAPP or SUBS; one id is
     * queried per call.
     */
    public void registerProduct(String productId, String type) {
        Log.d("PurchaseManager", "registerProduct: " + productId + " " + type);
        List<String> skuList = new ArrayList<> ();

        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(type);

        m_billingClient.querySkuDetailsAsync(params.build(),new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        Log.d("PurchaseManager", "onSkuDetailsResponse:" + billingResult.getResponseCode());
                        // A null or empty result returns before billingResponseReceived, so an
                        // unknown id produces only a log line. Only entry 0 is used since a single
                        // id was requested.
                        if (skuDetailsList == null || skuDetailsList.isEmpty()) return;
                        billingResponseReceived(billingResult.getResponseCode());

                        SkuDetails skuDetails = skuDetailsList.get(0);
                        productRegistered(skuDetails.getOriginalJson());
                    }
                });
     }

    public void purchaseProduct(Activity parentActivity, String skuDetailsJsonString) {
        Log.d("PurchaseManager", "purchaseProduct:" + skuDetailsJsonString);
        try {
            // The string must be JSON from productRegistered; a malformed one becomes an unchecked
            // RuntimeException on the calling thread.
            SkuDetails skuDetails = new SkuDetails(skuDetailsJsonString);

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            // The launch code is read but discarded; the outcome arrives later in
            // m_purchasesUpdatedListener.
            m_billingClient.launchBillingFlow(parentActivity, billingFlowParams).getResponseCode();

        } catch (JSONException e){
            throw new RuntimeException(e);
        }
    }

    public void acknowledgePurchase(String purchaseJsonString) {
        Log.d("PurchaseManager", "acknowledgePurchase:" + purchaseJsonString);
        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.

        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // Only OK is reported; any failure produces no callback.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    purchaseConsumed(purchaseJsonString);
                }
            }
        };

        try {
            JSONObject jsonObject = new JSONObject(purchaseJsonString);
            // getString throws when the key is absent, which is rethrown unchecked below.
            String purchaseToken = jsonObject.getString("purchaseToken");

            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            // Acknowledging keeps the purchase owned, unlike consumeAsync further down, which lets
            // the product be bought again.
            m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        } catch (JSONException e){
            throw new RuntimeException(e);
        }
    }

    public void consumePurchase(String purchaseJsonString) {
        Log.d("PurchaseManager", "consumePurchase:" + purchaseJsonString);

        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // outToken is ignored; the caller's original JSON is echoed back.
                    purchaseConsumed(purchaseJsonString);
                }
            }
        };

        try {
            JSONObject jsonObject = new JSONObject(purchaseJsonString);
            String purchaseToken = jsonObject.getString("purchaseToken");

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            // A non-OK result produces no callback, so native code learns of a failed consume only
            // by the absence of purchaseConsumed.
            m_billingClient.consumeAsync(consumeParams, consumeResponseListener);

        } catch (JSONException e){
            throw new RuntimeException(e);
        }

    }

}
