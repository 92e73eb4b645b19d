// Stand-in for Play Billing 4.0.0's BillingClientImpl, shadowing the library class (whose
// constructor the app calls directly, though it is package-private there). There is no Play Store
// behind it: it connects to an in-memory store whose catalogue holds the products the app sells
// (its plans, offers and credit packs, by the store ids the app's code names, at fixed prices), so
// product queries find them. No payment is ever taken: purchase queries find nothing (the user has
// bought nothing) and every purchase flow ends unpaid (ERROR). Nothing changes the store; a test
// that needs a paid user makes it paid on the stand-in server.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClientImpl extends BillingClient {

    /**
     * What the stand-in store offers and what the user owns. The catalogue holds the app's
     * products; the user owns nothing.
     */
    public static final class Store {
        private static final List<SkuDetails> products = new ArrayList<>();
        private static final List<Purchase> purchases = new ArrayList<>();

        static {
            // The Pro subscriptions (monthly, yearly) and the one-time lifetime plan
            products.add(product("com.dorderio.pro.monthly.2", SkuType.SUBS, "Pro (monthly)", "Every template and feature, billed monthly", 9_990_000L, "P1M"));
            products.add(product("com.dorderio.pro.yearly.2", SkuType.SUBS, "Pro (yearly)", "Every template and feature, billed yearly", 79_990_000L, "P1Y"));
            products.add(product("pro.lifetime.1", SkuType.INAPP, "Pro (lifetime)", "Every template and feature, paid once", 29_990_000L, null));
            products.add(product("com.dorderio.video.lifetime.1", SkuType.INAPP, "Video Pro (lifetime)", "Every video template and feature, paid once", 29_990_000L, null));
            // The limited offers' discounted subscriptions
            products.add(product("com.dorderio.pro.monthly.discount.1", SkuType.SUBS, "Pro (monthly offer)", "Every template and feature, billed monthly", 4_990_000L, "P1M"));
            products.add(product("com.dorderio.pro.yearly.discount.2", SkuType.SUBS, "Pro (yearly offer)", "Every template and feature, billed yearly", 39_990_000L, "P1Y"));
            // The credit packs, and the large pack at its offer price and at the full price the offer is set against
            products.add(product("credits.1.1", SkuType.INAPP, "Small credit pack", "5 credits", 4_990_000L, null));
            products.add(product("credits.2.1", SkuType.INAPP, "Medium credit pack", "10 credits", 7_990_000L, null));
            products.add(product("credits.3.1", SkuType.INAPP, "Large credit pack", "30 credits", 19_990_000L, null));
            products.add(product("credits.3.discount.1", SkuType.INAPP, "Large credit pack (offer)", "30 credits", 7_990_000L, null));
            products.add(product("credits.3.full.1", SkuType.INAPP, "Large credit pack (full price)", "30 credits", 19_990_000L, null));
        }

        private Store() {
        }

        /**
         * The store's details of {@code sku}, priced in US dollars (micros); {@code period} for a
         * subscription. A credit pack's description says how many credits it holds.
         */
        private static SkuDetails product(String sku, String type, String title, String description, long priceMicros, String period) {
            try {
                org.json.JSONObject json = new org.json.JSONObject()
                        .put("productId", sku)
                        .put("type", type)
                        .put("title", title)
                        .put("description", description)
                        .put("price", String.format(java.util.Locale.US, "$%.2f", priceMicros / 1e6))
                        .put("price_amount_micros", priceMicros)
                        .put("price_currency_code", "USD");
                if (period != null)
                    json.put("subscriptionPeriod", period);
                return new SkuDetails(json.toString());
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        static synchronized List<SkuDetails> products(String type, List<String> skus) {
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails product : products)
                if (product.getType().equals(type) && skus != null && skus.contains(product.getSku()))
                    found.add(product);
            return found;
        }

        static synchronized List<Purchase> purchases(String type) {
            List<Purchase> found = new ArrayList<>();
            for (Purchase purchase : purchases)
                for (String sku : purchase.getSkus())
                    if (!products(type, Collections.singletonList(sku)).isEmpty()) {
                        found.add(purchase);
                        break;
                    }
            return found;
        }

        static synchronized Purchase find(String purchaseToken) {
            for (Purchase purchase : purchases)
                if (purchase.getPurchaseToken().equals(purchaseToken))
                    return purchase;
            return null;
        }

        static synchronized void remove(Purchase purchase) {
            purchases.remove(purchase);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    /**
     * @param versionName the library's version label (unused here)
     * @param enablePendingPurchases whether pending purchases are enabled (there are none here)
     */
    public BillingClientImpl(String versionName, boolean enablePendingPurchases, Context context,
                             PurchasesUpdatedListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        this.purchasesUpdatedListener = listener;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static BillingResult ok() {
        return result(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected");
    }

    private static BillingResult unpaid() {
        return result(BillingResponseCode.ERROR, "Not paid: the stand-in store takes no payment");
    }

    @Override
    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        if (connectionState == ConnectionState.CONNECTED) {
            mainHandler.post(() -> listener.onBillingSetupFinished(ok()));
            return;
        }
        connectionState = ConnectionState.CONNECTING;
        mainHandler.post(() -> {
            if (connectionState != ConnectionState.CONNECTING)
                return;
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(ok());
        });
    }

    @Override
    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        if (!isReady())
            return disconnected();
        switch (feature) {
            case FeatureType.SUBSCRIPTIONS:
            case FeatureType.SUBSCRIPTIONS_UPDATE:
                return ok();
            default:
                return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not supported: " + feature);
        }
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> found = Store.products(params.getSkuType(), params.getSkusList());
        mainHandler.post(() -> listener.onSkuDetailsResponse(ok(), found));
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> owned = Store.purchases(skuType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(ok(), owned));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady())
            return new Purchase.PurchasesResult(disconnected(), null);
        return new Purchase.PurchasesResult(ok(), Store.purchases(skuType));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(isReady() ? ok() : disconnected(), new ArrayList<>()));
    }

    /** Never takes a payment: the flow ends unpaid and the listener hears the same. */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult refused = isReady() ? unpaid() : disconnected();
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(refused, null));
        return refused;
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  PriceChangeConfirmationListener listener) {
        BillingResult refused = isReady() ? unpaid() : disconnected();
        mainHandler.post(() -> listener.onPriceChangeConfirmationResult(refused));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult outcome;
        if (!isReady())
            outcome = disconnected();
        else if (Store.find(params.getPurchaseToken()) == null)
            outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token");
        else
            outcome = ok();
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(outcome));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        BillingResult outcome;
        if (!isReady()) {
            outcome = disconnected();
        } else {
            Purchase purchase = Store.find(token);
            if (purchase == null) {
                outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token");
            } else {
                Store.remove(purchase);
                outcome = ok();
            }
        }
        mainHandler.post(() -> listener.onConsumeResponse(outcome, token));
    }
}
