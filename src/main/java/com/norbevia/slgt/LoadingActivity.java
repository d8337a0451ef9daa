/*
 * Splash screen that may show one interstitial ad and then forwards to MainActivity with
 * board_type and board_index from the launching intent or a deep link. Whether an ad is loaded
 * depends on the "InApp" preference, which updateSubscriptionCache refreshes asynchronously from
 * the Play Billing subscription list. A failed ad load, a dismissed or failed ad, a 9-second
 * timeout and the 2-second delay for subscribers all end in startMainActivity. The isMainStarted
 * flag lets only the first of them open the next screen.
 */
package com.norbevia.slgt;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

public class LoadingActivity extends Activity {

    /**
     * Stays null until an ad loads; the timeout check reads it to tell whether loading took too
     * long.
     */
    private InterstitialAd mInterstitialAd;
    private String board_type, board_index;
    private SharedPreferences preference;

    /**
     * Subscription product IDs that count as ad removal; owning either one sets the InApp
     * preference to true.
     */
    private final String itemName = "ad_remove_all_1";
    private final String itemName2 = "ad_remove_all_12";
    private final Handler handler = new Handler();
    private boolean isMainStarted = false; // 리디렉션 방지 플래그

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // EdgeToEdge 패딩 적용
        View rootView = findViewById(R.id.loading_root);
        if (rootView != null)
        {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) ->
            {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            });
        }

        // 초기 intent로부터 데이터 추출
        board_type = getIntent().getStringExtra("board_type");
        board_index = getIntent().getStringExtra("board_index");

        // Deep link로부터 데이터 추출 (URL 스킴 처리)
        if (getIntent() != null && getIntent().getData() != null)
        {
            // Deep link query parameters override the extras, and a parameter missing from the URI
            // yields null even if the matching extra was set.
            Uri data = getIntent().getData();
            board_type = data.getQueryParameter("board_type");
            board_index = data.getQueryParameter("board_index");
        }

        // 모든 알림 취소
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        // The preference file and its key are both named InApp; mode 0 is MODE_PRIVATE.
        preference = getSharedPreferences("InApp", 0);

        // AdMob 초기화 및 광고 로드
        MobileAds.initialize(this, initializationStatus ->
        {
            // This reads the flag as stored before the billing answer arrives, so a new purchase
            // or expiry may only count here on a later launch; showAd checks again before
            // displaying.
            if (!preference.getBoolean("InApp", false))
            {
                loadInterstitialAd();
            }
            else
            {
                // Subscribers still see the splash for 2 seconds before moving on.
                handler.postDelayed(this::startMainActivity, 2000);
            }
        });

        // 구독 정보 업데이트
        updateSubscriptionCache();
    }

    private void updateSubscriptionCache()
    {
        // The purchase listener is empty because this client only reads existing subscriptions and
        // never starts a purchase flow.
        BillingClient billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, list) -> {})
                .build();

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // If billing setup fails, the stored flag keeps its previous value.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (responseCode, purchases) ->
                    {
                        // Starting at false means the flag is rewritten as false when no listed
                        // subscription matches, e.g. when the list is empty.
                        boolean purchased = false;
                        for (Purchase purchase : purchases)
                        {
                            for (String sku : purchase.getSkus())
                            {
                                if (itemName.equals(sku) || itemName2.equals(sku))
                                {
                                    purchased = true;
                                    break;
                                }
                            }
                            if (purchased)
                            {
                                break;
                            }
                        }
                        preference.edit().putBoolean("InApp", purchased).apply();
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {}
        });
    }

    private void loadInterstitialAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.main_interstitial_id), adRequest, new InterstitialAdLoadCallback()
        {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd)
            {
                mInterstitialAd = interstitialAd;
                handler.postDelayed(LoadingActivity.this::showAd, 2000);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
            {
                startMainActivity(); // 광고 로드 실패 시 바로 이동
            }
        });

        // 광고 표시 타임아웃 설정
        handler.postDelayed(() ->
        {
            // At 9 seconds with no loaded ad, an analytics event records the timeout and the
            // splash moves on; later callbacks then find isMainStarted set and startMainActivity
            // returns at once.
            if (mInterstitialAd == null && !isMainStarted)
            {
                Bundle bundle = new Bundle();
                bundle.putString("ad_timeout", "true");
                FirebaseAnalytics.getInstance(this).logEvent("ad_not_shown_due_to_timeout", bundle);
                startMainActivity();
            }
        }, 9000);
    }

    private void showAd()
    {
        // Rechecking the preference here lets a subscription recorded during the wait suppress the
        // ad.
        if (mInterstitialAd != null && !preference.getBoolean("InApp", false))
        {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
            {
                @Override
                public void onAdDismissedFullScreenContent()
                {
                    startMainActivity();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError)
                {
                    startMainActivity();
                }
            });

            Application.AppStatus status = Application.getAppStatus();
            // The ad is only shown while the app is in front; otherwise the splash goes straight
            // to MainActivity.
            if (status == Application.AppStatus.FOREGROUND || status == Application.AppStatus.RETURNED_TO_FOREGROUND)
            {
                mInterstitialAd.show(this);
            }
            else
            {
                startMainActivity();
            }
        }
        else
        {
            startMainActivity();
        }
    }

    private void startMainActivity()
    {
        // The first caller wins; every later call from a timeout or ad callback is a no-op.
        if (isMainStarted)
        {
            return;
        }
        isMainStarted = true;

        Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward instead of adding a second one, and
        // finish removes the splash so Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("board_type", board_type);
        intent.putExtra("board_index", board_index);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        isMainStarted = true; // 뒤로 나가면 메인 화면도 광고도 열지 않음
        // Passing null removes every pending post, including the timeout and the delayed start or
        // showAd; ad SDK callbacks can still arrive but stop at the isMainStarted check.
        handler.removeCallbacksAndMessages(null);
        finish();
    }
}
