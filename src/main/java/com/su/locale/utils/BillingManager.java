/*
 * Tracks whether the "pro_version" in-app product is owned and reports it to a single
 * ProStatusListener through one shared billing client. init builds the client once, under the
 * INSTANCE lock, and runs the purchase and product queries right away when isReady confirms a
 * connection. Otherwise, isReady starts a connection whose success callback runs the same two
 * queries later. Ownership is decided both from the stored purchase list in queryPurchases and
 * from updates in PurchasesUpdateListener. setProListener should be called before init, since
 * queryPurchases calls the listener without checking it.
 */
package com.su.locale.utils;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.O0000OOo;
import com.android.billingclient.api.O0000Oo;
import com.android.billingclient.api.O0000Oo0;
import com.android.billingclient.api.O0000o0;
import com.android.billingclient.api.O0000o00;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingManager {

    /**
     * Eager singleton; every field it uses is static, so all callers share one client, builder and
     * listener.
     */
    private static final BillingManager INSTANCE = new BillingManager();
    /**
     * The builder is kept so that later init calls can hand it a fresh PurchasesUpdateListener.
     */
    private static com.android.billingclient.api.O00000Oo.O000000o billingBuilder;
    private static com.android.billingclient.api.O00000Oo billingClient;
    private static ProStatusListener proListener;

    /**
     * Ids requested by querySkusByType; the ownership checks compare against the literal
     * "pro_version", so editing this array does not change them.
     */
    private String[] skuList = new String[]{"pro_version"};

    static void log(String m) {
        logMessage(m);
    }

    private BillingManager() {
    }

    public static BillingManager getInstance() {
        return INSTANCE;
    }

    public BillingManager init(Context context) {
        // The unlocked check skips the lock on later calls, and the second check inside the lock
        // stops two threads from both building a client.
        if (billingClient == null) {
            synchronized (INSTANCE) {
                if (billingClient == null) {
                    billingBuilder = com.android.billingclient.api.O00000Oo.O000000o(context);
                    billingClient = billingBuilder
                            .O000000o(new PurchasesUpdateListener())
                            .O000000o();
                } else {
                    billingBuilder.O000000o(new PurchasesUpdateListener());
                }
            }
        } else {
            billingBuilder.O000000o(new PurchasesUpdateListener());
        }
        // When the client is not connected yet, isReady has already started a connection whose
        // callback runs these queries.
        synchronized (INSTANCE) {
            if (isReady()) {
                queryInAppPurchases();
                querySkus();
            }
        }
        return INSTANCE;
    }

    /**
     * Returns true only when the client exists and its O000000o() reports true. Otherwise it
     * registers a new connection callback on every call and returns false, so callers skip their
     * work.
     */
    public boolean isReady() {
        //判断启动服务是否返回成功
        if (billingClient == null) {
            logMessage("init Error:mBillingClient==null");
            return false;
        } else if (!billingClient.O000000o()) {
            billingClient.O000000o(new com.android.billingclient.api.O00000o() {
                @Override
                public void O000000o(int responseCode) {
                    // Code 0 is the only response treated as success here.
                    if (responseCode == 0) {
                        queryInAppPurchases();
                        querySkus();
                    } else {
                        logMessage("init Error:onSetupFail:code=" + responseCode);
                    }
                }

                @Override
                public void O000000o() {
                    logMessage("init Error:onBillingServiceDisconnected");
                }
            });
            return false;
        }
        return true;
    }

    public void querySkus() {
        querySkusByType("inapp");
    }

    /**
     * Only "inapp" gets ids; any other type would send an empty id list.
     */
    private void querySkusByType(final String skuType) {
        runIfConnected(new Runnable() {
            @Override
            public void run() {
                // Checked again because the Runnable runs after isReady's separate check.
                if (billingClient == null) {
                    return;
                }
                final List<String> skuNames = new ArrayList<>();
                if (skuType.equals("inapp")) {
                    Collections.addAll(skuNames, skuList);
                }
                O0000o00.O000000o builder = O0000o00.O00000o0();
                //查找的商品id
                builder.O000000o(skuNames)
                        //商品类型
                        .O000000o(skuType);
                //写个监听器接收数据
                billingClient.O000000o(builder.O000000o(), new PurchaseHistoryListener(skuType));
            }
        });
    }

    public void purchasePro(Activity activity) {
        launchPurchase(activity, "pro_version");
    }

    private void launchPurchase(Activity activity, String skuName) {
        startPurchaseFlow(activity, skuName, "inapp");
    }

    /**
     * When the client is not connected, this only starts a connection and the purchase is not
     * retried, so purchasePro has to be called again.
     */
    private void startPurchaseFlow(Activity activity, String skuName, String skuType) {
        if (billingClient==null){
            return;
        }
        if (isReady()) {
            //设置商品信息
            com.android.billingclient.api.O0000O0o flowParams = com.android.billingclient.api.O0000O0o.O0000Oo0()
                    //ID
                    .O000000o(skuName)
                    //商品类型
                    .O00000Oo(skuType)
                    .O000000o();
            //调用购买的窗口（gpa弹窗）
            billingClient.O000000o(activity, flowParams);
        }
    }

    public List<O0000OOo> queryInAppPurchases() {
        return queryPurchases("inapp");
    }

    /**
     * Returns the purchase list only on code 0. Either way it tells the listener the result: a
     * list holding "PRO_VERSION" reports true, because the match ignores case. A non-zero code
     * reports false and returns null.
     */
    private List<O0000OOo> queryPurchases(String skuType) {
        if (billingClient == null) {
            return null;
        }
        if (!billingClient.O000000o()) {
            // Starts a connection whose callback reruns this query; null is returned for now.
            isReady();
        } else {
            //根据商品类型，查询已购买的商品或者订阅的商品
            O0000OOo.O000000o purchasesResult = billingClient.O000000o(skuType);
            if (purchasesResult != null) {
                if (purchasesResult.O000000o() == 0) {
                    List<O0000OOo> purchases = purchasesResult.O00000Oo();
                    boolean isPro = false;
                    for (O0000OOo purchase : purchases) {
                        if ("pro_version".equalsIgnoreCase(purchase.O000000o())) {
                            isPro = true;
                            break;
                        }
                    }
                    logMessage("queryPurchases onUpdate isPro = " + isPro);
                    proListener.onProStatusChanged(isPro);
                    return purchases;
                } else {
                    logMessage("queryPurchases onUpdate isPro = " + false);
                    proListener.onProStatusChanged(false);
                }
            }
        }
        return null;
    }


    private void runIfConnected(Runnable runnable) {
        if (isReady()) {
            runnable.run();
        }
    }

    /**
     * Writes the static field even though it is written through this, and returns INSTANCE for
     * chaining.
     */
    public BillingManager setProListener(ProStatusListener proListener) {
        this.proListener = proListener;
        return INSTANCE;
    }


    private static void logMessage(String tag) {
    }


    public interface ProStatusListener {
        void onProStatusChanged(boolean isProUser);
    }

    private class PurchasesUpdateListener implements O0000Oo0 {

        //购买更新时被调用
        @Override
        public void O000000o(int responseCode, List<O0000OOo> purchases) {
            // Updates that arrive before a listener is set are dropped.
            if (proListener == null) return;
            boolean isPro = false;
            // A non-zero code or a null list reports false, even if the product was owned before.
            if (responseCode == 0 && purchases != null) {
                for (O0000OOo purchase : purchases) {
                    if (purchase != null && "pro_version".equalsIgnoreCase(purchase.O000000o())) {
                        isPro = true;
                        break;
                    }
                }
            }
            logMessage("onPurchasesUpdated onUpdate isPro = " + isPro);
            proListener.onProStatusChanged(isPro);
        }
    }

    /**
     * Receives the result of the request built in querySkusByType; the callback returns early when
     * no listener is set.
     */
    private class PurchaseHistoryListener implements O0000o0 {
        private String skuType;

        public PurchaseHistoryListener(String skuType) {
            this.skuType = skuType;
        }

        @Override
        public void O000000o(int responseCode, List<O0000Oo> skuDetailsList) {
            if (proListener == null) return;
        }
    }
}
