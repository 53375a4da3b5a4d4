/*
 * Hosts the vault's fragments in R.id.framelayout and covers them with a LockView when the user
 * comes back, then runs the newest queued PendingAction after an unlock. The static resumeAllowed,
 * lockPending and adsShown decide whether the lock appears: lockPending takes resumeAllowed in
 * onStop, and onResume shows the lock only after showSecondaryFragment or showCountFragment has
 * cleared adsShown. navStack entries are popped in step with the fragment back stack, and
 * onBackPressed combines this with an optional BackHandler and a press-twice-to-exit rule. Banner
 * and exit ads load only after PurchaseManager reports that ad removal is absent or can't be
 * checked.
 */
package com.galberia.vault;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galberia.vault.fragments.FirstFragment;
import com.galberia.vault.fragments.IntruderFragment;
import com.galberia.vault.fragments.PendingFragment;
import com.galberia.vault.fragments.SecondaryFragment;
import com.galberia.vault.listeners.AdEventListener;
import com.galberia.vault.listeners.AdLoadListener;
import com.galberia.vault.listeners.PurchaseListener;
import com.galberia.vault.theme.ThemeUtils;
import com.galberia.vault.views.LockView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.Stack;

public class HomeActivity extends AppCompatActivity implements com.galberia.vault.dialogs.PermissionDialog.DialogListener,LockView.LockListener {

    /**
     * Static, so other activities can clear it; CaptureActivity does so before opening the camera.
     * onStop copies it into lockPending and onResume sets it back to true, so clearing it before
     * this activity stops keeps the lock from showing on the next return.
     */
    public static boolean resumeAllowed=true;
    public com.galberia.vault.dialogs.DialogView dialog;
    FragmentHost fragmentHost;
    Router router;
    public AdView adView;
    public PendingFragment pendingFragment=null;

    public boolean isOld;
    /**
     * Starts true and is set true again in onCreate. Only after showSecondaryFragment or
     * showCountFragment sets it false can onResume show the lock or onAdLoaded reveal the banner.
     */
    boolean adsShown=true;

    public interface PendingAction{
        void execute();
    }


    private LockView lockView;
    private LinearLayout contentLayout;
    /**
     * Set in onStop from resumeAllowed and in onNewIntent, and cleared when an intent carries
     * hide_lock_screen.
     */
    private boolean lockPending=false;

    public int screenWidth=0;

    /**
     * Last in, first out. onUnlocked pops and runs the top entry, and the back-navigation methods
     * pop one entry for each fragment they pop.
     */
    Stack<PendingAction> navStack=new Stack<>();
    private com.facebook.ads.InterstitialAd exitAd;
    private boolean lockShowing =false;
    /**
     * When set, onBackPressed defers to it and skips its own exit logic.
     */
    public BackHandler backHandler;
    /**
     * True for 2000 ms after a first back press on the last fragment, and a second press in that
     * window exits.
     */
    private Boolean exitPressed=false;

        com.galberia.vault.billing.PurchaseManager purchaseManager;

    public interface BackHandler{
        boolean handleBack();
    }


    public LinearLayout optionsMenu,trashMenu;
    public com.galberia.vault.views.LoadingDialog loadingDialog;
    public com.galberia.vault.dialogs.InfoDialog infoDialog;
    AppPrefs prefs;
    public static final int RC_REQUEST_PURCHASE = 12345;
    /**
     * A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so the new fragment
     * becomes the only one under the tag lockF. A null fragment is ignored, and navStack is not
     * touched.
     */
    private void replaceFragment(Fragment fragment){
        if(fragment==null)return;
        getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.framelayout,fragment,"lockF");
        fragmentTransaction.commit();

    }

    /**
     * Checks in this order: is_from_dialler stores source 0, an ACTION_VIEW intent stores 2 with
     * CATEGORY_BROWSABLE or 3 without it, and from_app_lock stores 1. A launcher start stores
     * nothing and leaves the previous source in prefs. Any exception is printed, and the flag as
     * read so far is returned.
     */
    private boolean handleIntentSource(Intent intent){
        boolean is_from_lanucher=false;
        try {
            is_from_lanucher=intent.getBooleanExtra("is_from_launcher",false);
            if(!is_from_lanucher)
            {
                if(intent.getBooleanExtra("is_from_dialler",false)){
                    prefs.setLaunchSource(0);

                }else if(intent.getAction()!=null&&intent.getAction().equals(Intent.ACTION_VIEW)) {
                    if (intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE))
                        prefs.setLaunchSource(2);
                    else
                        prefs.setLaunchSource(3);

                }else if(intent.getBooleanExtra("from_app_lock",false)){
                    prefs.setLaunchSource(1);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return is_from_lanucher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState stops fragments from being restored, so each
        // creation starts from a fresh FirstFragment. onSaveInstanceState also writes nothing.
        super.onCreate(null);
        prefs=new AppPrefs(getApplicationContext());
        isOld=getIntent().getBooleanExtra("isold",false);

        if(prefs.getOldVersion()!=null) {
            Log.i("oooooold", prefs.getOldVersion() + "");
        }
        handleIntentSource(getIntent());
        cleanTempFiles();

        measureScreen();
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.frame_layout);
        lockView = (LockView) findViewById(R.id.lockView);
        adView=(AdView)findViewById(R.id.adView);
        lockView.setListener(this);
        contentLayout=(LinearLayout)findViewById(R.id.framelayoutParent);

        optionsMenu=(LinearLayout)findViewById(R.id.options_menu);
        trashMenu=(LinearLayout)findViewById(R.id.trash_menu);


        lockView.setup();
        exitAd=new com.facebook.ads.InterstitialAd(this,getString(R.string.facebook_exit_place_id));


        purchaseManager=new com.galberia.vault.billing.PurchaseManager(this);

        // Not purchased, a failed query and a failed setup all load both ads; only a confirmed
        // removal hides the banner.
        purchaseManager.startSetup(new AdLoadListener() {
            @Override
            public void onLoaded() {
                purchaseManager.loadAds(new AdEventListener() {
                    @Override
                    public void onNotPurchased() {
                        requestBannerAd();
                        loadExitAd();
                    }

                    @Override
                    public void onAdsRemoved() {
                        if(adView!=null)
                        adView.setVisibility(View.GONE);

                    }

                    @Override
                    public void onQueryFailed() {
                        // show on load fail;
                        requestBannerAd();
                        loadExitAd();

                    }
                });
            }

            @Override
            public void onFailed() {
                // show on load fail;
                requestBannerAd();
                loadExitAd();
            }
        });

        // A load failure hides the banner. A successful load shows it only if it is hidden,
        // adsShown is false, AppPrefs reports no ad loading or showing, and the usage count is
        // above zero.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.e("onAdLoaded",adsShown+"3");
                if(adView.getVisibility()==View.VISIBLE) {
                    Log.i("onAdFailedToLoad", adsShown + "4");
                    adView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                if(adView.getVisibility()==View.GONE&&!adsShown&&!AppPrefs.adLoading&&!AppPrefs.adShowing&&prefs.getUsageCount()>0) {
                    Log.e("onAdLoaded",adsShown+"2");
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });
        CaptureUtils.prepareDirectory(getApplicationContext(), true);
        CaptureUtils.prepareDirectory(getApplicationContext(), false);
        // The banner starts hidden, and adsShown starts true, so onAdLoaded won't reveal it until
        // a secondary or intruder fragment is shown.
        adView.setVisibility(View.GONE);
        adsShown=true;
        replaceFragment(new FirstFragment());

    }

    public void requestBannerAd() {
        // Does nothing when prefs mark ads as removed or there is no adView.
        if(!prefs.isAdsRemoved()) {
            if(adView!=null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }

    public void loadExitAd(){
        // Loads the exit interstitial only when ads aren't removed and it isn't already loaded.
        if(!prefs.isAdsRemoved())
if(exitAd!=null&&!exitAd.isAdLoaded()){
    Log.e("ads","loading facebook exit Ad");
            exitAd.loadAd();
        }
    }

    @Override
    protected void onDestroy() {
        // The ad views are destroyed before super.onDestroy, and the purchase manager is disposed
        // after it.
        if(adView!=null){
            adView.removeAllViews();
            adView.destroy();
        }
        if(exitAd!=null)
            exitAd.destroy();



        super.onDestroy();
        Log.e("onDestroy","DisposeIabHelper");
            purchaseManager.dispose();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_REQUEST_PURCHASE) {
            String purchased="false";
            // A successful purchase flow marks ads removed in prefs and hides the banner at once;
            // other results change nothing.
            if (resultCode == Activity.RESULT_OK) {
                prefs.setAdsRemoved(true);
                adView.setVisibility(View.GONE);
                purchased="true";
            }

            Log.d("RESULT_OK",purchased);

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
            Log.e("VaultDev", "onNewIntent");
        handleIntentSource(intent);

        // hide_lock_screen takes the lock down now and cancels the pending one; any other new
        // intent arms the lock for the next resume and re-enables resumeAllowed.
        if(intent.getBooleanExtra("hide_lock_screen",false)){
            Log.i("hiding_lock","hiding_lock");
            lockPending=false;
            hideLockView();
        }else {
            lockPending=true;
            resumeAllowed=true;
        }
        Log.i("gerter","wwwf");

    }

    @Override
    protected void onPause() {
        Log.e("homeActivity", "OnPause");

        if (adView != null) adView.pause();
        // Cancels any running Reprint fingerprint authentication while paused; onResume restarts
        // listening through lockView.startListening when it shows the lock.
        com.github.ajalt.reprint.core.Reprint.cancelAuthentication();

        super.onPause();
    }

    @Override
    public void onDialogAction(int action) {
        // 12 is the action code passed to PermissionDialog in showPermissionDialog. It opens this
        // app's system details screen in a new, cleared task kept out of recents, where the
        // permission can be granted by hand.
        if(action==12){
            try {
                Intent i=new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package",this.getPackageName(),null));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onDialogDismiss(int action) {

    }


    com.galberia.vault.dialogs.PermissionDialog permissionDialog;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is indexed in step with permissions through i. A denied permission for
        // which the system no longer offers a rationale can't be requested again, so the settings
        // dialog is shown instead.
        if(requestCode==835){
            Log.e("Permission835","ajshajkhsjk");
            int i=0;
            for(String permission:permissions){
                if(grantResults[i]==PackageManager.PERMISSION_DENIED){
                    if(!shouldShowRequestPermissionRationale(permission)){
                        showPermissionDialog();
                    }
                }
                i++;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(adView!=null)adView.resume();



        android.app.Fragment fragment=getFragmentManager().findFragmentByTag("lockF");
        if(fragment==null)
        {
            Log.i("current_is","lockV");
        }

        Log.i("resume",""+lockPending+resumeAllowed);
        // The lock is shown only when a stop or new intent armed it and adsShown has been cleared;
        // it then starts listening for unlock input.
        if(lockPending&&(!adsShown)){
            showLockView();
            lockView.startListening();
        }

        // Reset here, so a clear made for one trip away affects only that trip.
        resumeAllowed=true;
    }

    /**
     * super is not called, so no activity or fragment state is written, which matches the null
     * passed to super.onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is not saved.
    }
    /**
     * Forwards to fragmentHost only if one was set; onBackPressed calls it with null once the back
     * stack is empty.
     */
    public void dispatchSaveState(Bundle outState){
        if(fragmentHost!=null)
        fragmentHost.saveState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lockPending=resumeAllowed;

        if(permissionDialog!=null)
            permissionDialog.close();

        try {
            // Frees the image loader's memory cache while stopped; failures are only printed.
            com.galberia.vault.image.ImageLoader.get(this).clearMemory();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void measureScreen(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The width in pixels of the default display, kept public for other code to read.
        screenWidth=size.x;
    }

    /**
     * lastClick is updated in both branches, so a burst of quick clicks is all dropped. With
     * lastClick at 1000, a click at 1300 (diff 300) is ignored and moves lastClick to 1300, then a
     * click at 1900 (diff 600) goes through. An accepted fragment is added over the current one
     * under the tag detailFragment, with a back stack entry so back removes it.
     */
    public void showDetailFragment(Fragment f,FragmentTransaction fragmentTransaction){

        try {

            long current_time=System.currentTimeMillis();
            long diff=current_time-CaptureUtils.lastClick;
            Log.i("diffff",diff+"");

            // ignore clicks that come within 500 ms of the previous one
            if(diff<500){
                CaptureUtils.lastClick=current_time;
            }else {
                CaptureUtils.lastClick=current_time;
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left,R.anim.slide_out_right,R.anim.slide_in_right,R.anim.slide_out_left);
                fragmentTransaction.add(R.id.framelayout, f, "detailFragment");
                fragmentTransaction.addToBackStack("");
                fragmentTransaction.commit();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }



    public void pushEntry(PendingAction pendingAction){
        Log.i("stack_is","push");

            navStack.add(pendingAction);

        Log.i("qLength",""+navStack.size());
    }



    void  showLockView(){
        // Acts only when the lock isn't already shown. Each dialog is dismissed in its own try, so
        // one failure doesn't leave the others open. Content is made INVISIBLE, keeping its
        // layout, while the lock view is reset and given its wallpaper.
        if(!lockShowing) {
            try{
            if (loadingDialog != null)
                loadingDialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                if (infoDialog != null)
                    infoDialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
            if (dialog != null)
                dialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }

            Log.e("VaultDev","light weight lock view :showing");
            lockView.setVisibility(View.VISIBLE);
            lockView.reset();
            lockView.setWallPaper(this);
            contentLayout.setVisibility(View.INVISIBLE);
            lockShowing =true;
        }
    }

    public void showPermissionDialog(){

        permissionDialog=new com.galberia.vault.dialogs.PermissionDialog(this,getString(R.string.txt_allert),getString(R.string.cam_permission_require),this,12,getString(R.string.grant_permission),getString(R.string.txt_cancel));
        // Not dismissible; its positive action reports 12 to onDialogAction.
        permissionDialog.setDismissible(false);
        permissionDialog.display();
    }
    public void setFragmentHost(FragmentHost fragmentHost){
        this.fragmentHost=fragmentHost;
    }

    public void setRouter(Router router) {
        this.router = router;
    }

    public void routeState(Bundle outState){
        // Needs setRouter to have been called first, since router is used without a null check.
        router.restoreState(outState);
    }

    public void  showSecondaryFragment(){
        replaceFragment(new SecondaryFragment());
        // Set after the replacement; from here on onResume may show the lock and the banner may
        // appear.
        adsShown=false;
    }
    public void showCountFragment(){
        Log.i("bacount",getSupportFragmentManager().getBackStackEntryCount()+"");
        // Unlike showSecondaryFragment, this also requests a banner before swapping in
        // IntruderFragment.
        requestBannerAd();

        replaceFragment(new IntruderFragment());
        adsShown=false;
    }

    @Override
    public void onUnlocked() {
        // Stores the fixed value 989898 as the lock state, hides the lock, then pops and runs only
        // the newest PendingAction; older entries stay queued.
        prefs.setLockState(989898);
        hideLockView();
        PendingAction pendingAction=popEntry();
        Log.i("qLength",""+navStack.size());
        if(pendingAction!=null) {
            pendingAction.execute();
            Log.i("call_send",""+navStack.size());
        }
    }

    public PendingAction popEntry(){
        Log.i("stack_lengh",""+(navStack.size()-1));
        // Returns null when the stack is empty, so extra pops are harmless.
        if(navStack.size()>0)
           return navStack.pop();

        return null;
    }
    public void popFragmentStack(){
        // Pops two fragment entries and two navStack entries, keeping both stacks in step.
        FragmentManager fm=getSupportFragmentManager();
        fm.popBackStack();
        popEntry();
        popEntry();
        fm.popBackStack();
    }
    public void popBackStack(){
        getSupportFragmentManager().popBackStack();
        popEntry();
    }

    void  hideLockView(){
        // Does nothing unless the lock is shown. A pending intruder notice is toasted once and its
        // flag cleared. The themed status bar colour is reapplied only on API 21 and up, where
        // setStatusBarColor needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
        if (lockShowing){
            Log.e("VaultDev","light weight lock view :hiding");
            lockView.stopListening();

            if(prefs.hasNewIntruder())
            {
                Toast.makeText(this,R.string.new_intruder_detected,Toast.LENGTH_SHORT).show();
                prefs.setNewIntruder(false);
            }
            lockView.setVisibility(View.INVISIBLE);
            if(prefs.useThemedStatusBar()&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(ThemeUtils.getStatusBarColor(HomeActivity.this));
            }
                contentLayout.setVisibility(View.VISIBLE);
            lockShowing =false;
        }

    }



    @Override
    public void onBackPressed() {

        Log.i("is_lock_view_shoing",lockShowing+"");
        // While locked, back presses are swallowed so the lock can't be bypassed.
        if(lockShowing){
            return;
        }


        // A handler that returns true lets the normal back run, and false consumes the press. No
        // navStack entry is popped on this path.
        if(backHandler!=null){
           if(backHandler.handleBack()){
               super.onBackPressed();
               return;
           }
        }else {

            FrameLayout frameLayout=(FrameLayout)findViewById(R.id.framelayout);
            Log.i("ssfsf_bero",""+frameLayout.getChildCount());
            // A single child is the last screen. The first press only shows a toast and opens a
            // 2000 ms window, and a second press inside it exits.
            if(frameLayout.getChildCount()==1){
                if(!exitPressed){
                    Toast.makeText(HomeActivity.this,getString(R.string.press_again_exit),Toast.LENGTH_SHORT).show();
                    exitPressed=true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitPressed=false;
                        }
                    },2000);
                    return;
                }else {
                    /// show ad on exit
                    if (exitAd != null && exitAd.isAdLoaded() && !prefs.isAdsRemoved() && prefs.getUsageCount() > 0) {
                        exitAd.show();
                    }
                }
                // One navStack entry is popped per back step. When the support back stack reaches
                // zero, the host gets dispatchSaveState(null).
                super.onBackPressed();
                popEntry();
                Log.i("ssfsf_bero",getFragmentManager().getBackStackEntryCount()+"wwwf");
                if((getSupportFragmentManager().getBackStackEntryCount() == 0))
                {
                    Log.i("ssfsf_bero",getFragmentManager().getBackStackEntryCount()+"wwwf");
                    dispatchSaveState(null);
                }
            }else {
                Log.i("ssfsf_bero",getFragmentManager().getBackStackEntryCount()+"wwwf");
                super.onBackPressed();
                popEntry();
                if((getSupportFragmentManager().getBackStackEntryCount() == 0))
                {
                    Log.i("ssfsf_bero",getFragmentManager().getBackStackEntryCount()+"wwwf");
                    dispatchSaveState(null);
                }
            }



        }




    }

    public void removeAds() {
        // If the removal is already owned, the banner is hidden at once.
        purchaseManager.checkRemoveAds(this, new PurchaseListener() {
            @Override
            public void onPurchased() {
                adView.setVisibility(View.GONE);
                Log.d("RemoveAds","RemoveAdsIsAlreadyPurchased");
            }
        });
    }

    private void cleanTempFiles(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                try{
                    // The parent of temp is the getExternalFilesDir(null) directory itself, so
                    // cleanDirectory empties that whole directory, not only temp. It runs on its
                    // own thread, and failures such as unavailable storage are only printed.
                    File tempFile=new File(getExternalFilesDir(null),"temp");
                    Log.i("wwwfw","cleanings_files");
                    Log.i("wwwfw","cleanings_files_exists");
                    FileUtils.cleanDirectory(tempFile.getParentFile());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
