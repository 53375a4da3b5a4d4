/*
 * Robolectric tests of HomeActivity's ad, purchase, permission and back-button behaviour, each
 * starting from shared state cleared by TestSupport.reset. They drive the activity through its
 * buttons and result callbacks, count load requests on the ad classes, check the remove-ads flag
 * in AppPrefs, and read started intents, dialogs and toasts through shadows.
 */
package com.galberia.vault;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.android.vending.billing.StoreClient;
import com.galberia.vault.billing.PurchaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.galberia.vault.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void unpaidStartAsksForAdsAndRemoveAdsBuysOnlyOnSuccess() {
        HomeActivity home = unlockedHome().get();
        // Without a purchase the home asks each ad class for exactly one ad, yet the banner stays
        // gone.
        assertEquals(1, com.google.android.gms.ads.AdView.loadRequests);
        assertEquals(1, com.facebook.ads.InterstitialAd.loadRequests);
        assertEquals(View.GONE, home.adView.getVisibility());
        home.findViewById(R.id.btn_remove_ads).performClick();
        ShadowActivity.IntentForResult purchase = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(HomeActivity.RC_REQUEST_PURCHASE, purchase.requestCode);
        // A cancelled purchase must leave the flag unset; only RESULT_OK on the same request sets
        // it.
        shadowOf(home).receiveResult(purchase.intent, Activity.RESULT_CANCELED, null);
        assertFalse(new AppPrefs(home).isAdsRemoved());
        shadowOf(home).receiveResult(purchase.intent, Activity.RESULT_OK, null);
        assertTrue(new AppPrefs(home).isAdsRemoved());
    }

    @Test
    public void ownedRemoveAdsMeansNoAdAnywhere() throws Exception {
        // With the SKU owned, tapping remove ads starts no purchase, and neither the home nor a
        // viewer on a filled album requests any ad.
        StoreClient.setOwnedForTest(PurchaseManager.SKU_REMOVE_ADS, true);
        HomeActivity home = unlockedHome().get();
        home.findViewById(R.id.btn_remove_ads).performClick();
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        addItem(album(), "a");
        Robolectric.buildActivity(SwipeViewScreen.class, new Intent().putExtra("id", album())).setup();
        assertEquals(0, com.google.android.gms.ads.AdView.loadRequests + com.facebook.ads.InterstitialAd.loadRequests
                + com.google.android.gms.ads.InterstitialAd.loadRequests);
    }

    @Test
    public void refusedPermissionOpensTheAppSettings() {
        HomeActivity home = unlockedHome().get();
        // This is the request code SecondaryFragment uses; a denial shows a dialog whose positive
        // button opens this app's details page in the system settings.
        home.onRequestPermissionsResult(835, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.galberia.vault", settings.getDataString());
    }

    @Test
    public void backPopsADetailAndTwicePressedLeavesTheHome() {
        HomeActivity home = unlockedHome().get();
        home.findViewById(R.id.btn_trash).performClick();
        idle();
        // The first back only pops the trash detail fragment, the second shows the press-again
        // toast, and only the third finishes the home.
        home.onBackPressed();
        idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("detailFragment"));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertEquals(home.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
