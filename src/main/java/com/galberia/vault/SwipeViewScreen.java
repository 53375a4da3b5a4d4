/*
 * A full-screen pager for browsing media records from an album, from the trash, or from an import
 * selection. onCreate reads the intent extras and either opens a database cursor, whose row count
 * sizes `items` with placeholders, or loads records directly in import mode; ScreenPagerAdapter
 * then builds one PhotoFragment per entry, plus a LastPageFragment after the end outside import
 * mode. The toolbar buttons delete, export, share or run a slideshow. Delete and export work on
 * BackgroundExecutor and end in reloadData, which rebuilds the cursor and adapter on the main
 * thread. onStop copies `canResume` into `resumeLockPending`, and onResume shows the LockView when
 * it is set; back and share clear `canResume` first, so those stops do not lock.
 */
package com.galberia.vault;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galberia.vault.dialogs.ExportDialog;
import com.galberia.vault.dialogs.PermissionDialog;
import com.galberia.vault.fragments.AlbumsFragment;
import com.galberia.vault.fragments.LastPageFragment;
import com.galberia.vault.fragments.MediaFragment;
import com.galberia.vault.fragments.PhotoFragment;
import com.galberia.vault.fragments.SelectionState;
import com.galberia.vault.image.ImageLoader;
import com.galberia.vault.image.ImageRequest;
import com.galberia.vault.models.CaptureRecord;
import com.galberia.vault.theme.ThemeUtils;
import com.galberia.vault.views.LoadingDialog;
import com.galberia.vault.views.LockView;
import com.galberia.vault.views.ViewPagerFixed;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SwipeViewScreen extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        PermissionDialog.DialogListener, LockView.LockListener {


    /**
     * Static, so it is shared by every instance. onStop copies it into resumeLockPending,
     * onBackPressed and the share action set it false before leaving, and onResume sets it true
     * again.
     */
    public static boolean canResume = true;
    /**
     * Rows for the album or the trash. Outside import mode its count sizes items; reloadData
     * closes and replaces it, and onDestroy closes it.
     */
    public Cursor cursor;
    public boolean resumeLockPending = false;
    /**
     * Image request built once in onCreate, with the display's width and height as the override
     * size.
     */
    public ImageRequest<Drawable> drawableRequest;
    int startPosition = 0;
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Outside import mode this starts as one null placeholder per cursor row, so its size drives
     * the page count and the title. In import mode it holds the loaded records.
     */
    public ArrayList<CaptureRecord> items = new ArrayList<>();
    public boolean importMode = false;
    AlbumManager dbHelper;
    AppPrefs premium;
    PermissionDialog deleteDialog;
    ExportDialog exportDialog;
    FrameLayout adContainer;
    AdView bannerAd;
    com.facebook.ads.InterstitialAd facebookInterstitial;
    LockView lockView;
    /**
     * Read from the "id" extra, with 0 as the default; it selects the album cursor when not
     * showing the trash.
     */
    int albumId = 0;
    private boolean slideshowRunning = false;
    private boolean controlsVisible = true;
    private LoadingDialog progressDialog;
    /**
     * Page saved before a background delete or export action, so that reloadData can return near
     * it afterwards.
     */
    private int lastPosition;
    /**
     * Guards lockScreen and unlockScreen so each runs once per transition; onBackPressed is
     * ignored while it is true.
     */
    private boolean locked = false;
    private boolean fromTrash = false;
    private View contentView;
    private File tempFile;
    private Toolbar toolbar;
    private ViewPagerFixed viewPager;
    private SwipeViewScreen.ScreenPagerAdapter pagerAdapter;
    private ImageView playButton;
    /**
     * Export option chosen in the dialog. It is kept in a field so that onActivityResult can run
     * the same action once storage access comes back.
     */
    private int actionCode;
    private Menu optionsMenu;
    private InterstitialAd interstitialAd;
    /**
     * Replaced by a new executor on each startSlideshow. stopSlideshow and the touch listener act
     * on whichever one is current.
     */
    private static ScheduledExecutorService slideshowScheduler;

    /**
     * Runs on the scheduler thread every tick and hands the message to a main-looper Handler, so
     * the pager is only touched on the main thread. Outside import mode the adapter has
     * cursor.getCount() + 1 pages, so reaching index getCount() means the extra last page and the
     * slideshow stops. Example: with 5 rows it advances 0→1→…→5, then stops.
     */
    private void advancePage(Message tickMessage) {
        new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (viewPager != null) {
                    if (viewPager.getCurrentItem() == cursor.getCount()) {
                        stopSlideshow();
                        playButton.setImageResource(R.drawable.ic_action_play);
                    } else {
                        int position = viewPager.getCurrentItem();
                        viewPager.setCurrentItem(position + 1, true);
                    }
                }

            }
        }.sendMessage(tickMessage);
    }


    /**
     * Shows a blocking progress dialog, then on BackgroundExecutor remembers the page, applies the
     * chosen action to the current record, and calls reloadData, which cancels the dialog on the
     * main thread.
     */
    private void performAction(final int action) {
        progressDialog = LoadingDialog.display(this, true, false);
        Runnable runnable = new Runnable() {
            public void run() {
                lastPosition = viewPager.getCurrentItem();
                CaptureRecord record = items.get(viewPager.getCurrentItem());
                CaptureUtils.applyAction(
                        action, SwipeViewScreen.this.getApplicationContext(), record);
                reloadData();
            }
        };

        BackgroundExecutor.get().execute(runnable);
    }


    /**
     * Must run after setContentView. The offscreen limit of 3 keeps up to three pages on each side
     * alive, and all four toolbar buttons route to onClick.
     */
    private void initViews() {

        viewPager = (ViewPagerFixed) findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(3);
        adContainer = (FrameLayout) findViewById(R.id.framelayout);
        findViewById(R.id.action_dlt).setOnClickListener(this);
        findViewById(R.id.action_export).setOnClickListener(this);
        findViewById(R.id.action_play).setOnClickListener(this);
        findViewById(R.id.action_share).setOnClickListener(this);
        playButton = (ImageView) findViewById(R.id.action_play);
        contentView = findViewById(R.id.swipe_view_screen);
        lockView = (LockView) findViewById(R.id.lockView);
        lockView.setListener(this);
        lockView.setup();
    }

    /**
     * Hides the gallery and shows a freshly reset lock view that listens for unlocking; the locked
     * flag makes repeated calls no-ops.
     */
    private void lockScreen() {
        if (!locked) {
            contentView.setVisibility(View.GONE);
            lockView.setVisibility(View.VISIBLE);
            lockView.reset();
            lockView.setWallPaper(this);
            lockView.startListening();
            locked = true;
        }
    }


    /**
     * Reverses lockScreen and stops the lock view listening; onUnlocked calls it.
     */
    private void unlockScreen() {
        if (locked) {
            contentView.setVisibility(View.VISIBLE);
            lockView.setVisibility(View.GONE);
            lockView.stopListening();
            locked = false;
        }
    }


    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }


    /**
     * Registered in onCreate outside import mode, or in onCreateOptionsMenu in import mode, after
     * optionsMenu is set.
     */
    @Override
    public void onPageSelected(int i) {
        Log.e("addOnPageChangeListener", "onPageSelected");
        if (!importMode) {
            // Open dialogs refer to the previous page, so they are closed on every page change.
            if (deleteDialog != null) deleteDialog.close();
            if (exportDialog != null) exportDialog.dismiss();
            // The extra last page: with 5 items, index 5 gives 6 > 5, so the controls are hidden
            // and the title keeps its previous value.
            if (i + 1 > items.size()) {

                hideControls();
                return;
            }
            // Example: index 2 of 5 items shows "3/5".
            toolbar.setTitle((i + 1) + "/" + items.size());
        } else {
            // Copies the shared selection into the record and shows the matching checked or
            // unchecked icon on the first menu item.
            if (SelectionState.selectedPositions.contains(i)) {
                items.get(i).setSelected(true);
            } else {
                items.get(i).setSelected(false);
            }
            if (items.get(i).isSelected()) {
                optionsMenu.getItem(0).setIcon(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.circle_chek));
            } else {
                optionsMenu.getItem(0).setIcon(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.circle_unchk));
            }
        }


    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Only code 1 does anything; it is the code the delete dialog is created with in onClick.
     */
    @Override
    public void onDialogAction(int actionCode) {
        if (actionCode == 1) {
            // The Thread is never started; the executor only calls its run method as a Runnable.
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();
                    lastPosition = viewPager.getCurrentItem();
                    // Deletes the record on the current page, then reloadData refreshes the pager
                    // from a new cursor.
                    dbHelper.deleteRecord(items.get(viewPager.getCurrentItem()));
                    reloadData();
                }
            };
            BackgroundExecutor.get().execute(t);
        }
    }

    @Override
    public void onDialogDismiss(int actionCode) {

    }


    /**
     * The first tick fires at once (delay 0), then every 2 seconds; each tick goes through
     * advancePage.
     */
    public void startSlideshow() {
        slideshowRunning = true;
        playButton.setImageResource(R.drawable.ic_action_pause);
        slideshowScheduler = Executors.newSingleThreadScheduledExecutor();
        slideshowScheduler.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                Message tickMessage = new Message();
                Log.i("change", "change");
                advancePage(tickMessage);
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    /**
     * shutdown stops future ticks, but a message already handed to advancePage still runs.
     */
    public void stopSlideshow() {
        slideshowRunning = false;
        if (slideshowScheduler != null) slideshowScheduler.shutdown();
    }

    /**
     * Only acts while controls are visible, and then leaves them marked hidden; the banner is only
     * touched outside import mode and when ads are not removed.
     */
    public void hideControls() {
        if (controlsVisible) {
            if (getSupportActionBar() != null) getSupportActionBar().hide();
            adContainer.setVisibility(View.GONE);
            if (!premium.isAdsRemoved() && bannerAd != null && !importMode) bannerAd.setVisibility(View.GONE);
            controlsVisible = !controlsVisible;
        }
    }

    /**
     * Flips between hidden and shown. The banner reappears only when its tag is true, which the ad
     * listener sets after a successful load; onCreate sets the tag to false, so the Boolean cast
     * always finds a value.
     */
    public void toggleControls() {
        if (controlsVisible) {
            if (getSupportActionBar() != null) getSupportActionBar().hide();
            adContainer.setVisibility(View.GONE);
            if (!premium.isAdsRemoved() && bannerAd != null && !importMode) bannerAd.setVisibility(View.GONE);

        } else {
            if (getSupportActionBar() != null) getSupportActionBar().show();
            if (!importMode) adContainer.setVisibility(View.VISIBLE);
            if (!premium.isAdsRemoved() && bannerAd != null && !importMode) {
                if ((boolean) bannerAd.getTag())
                    bannerAd.setVisibility(View.VISIBLE);
            }
        }

        controlsVisible = !controlsVisible;
    }

    @Override
    public void onUnlocked() {
        Log.e("Mateen", "onAuthenticationSuccessful");
        unlockScreen();
    }


    /**
     * Posts to the main thread because it is called from background work. When the old cursor had
     * exactly one row, it leaves the screen instead of showing an empty pager. Otherwise it
     * reopens the cursor, refills the placeholders and installs a new adapter, stepping back one
     * page unless the saved page was 0. Example: acting on index 2 of 5 gives 2→1 and the title
     * "2/4".
     */
    public void reloadData() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) progressDialog.cancel();
                if (cursor != null && cursor.getCount() == 1) {
                    cursor.close();
                    onBackPressed();
                    return;
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (fromTrash) {
                    cursor = dbHelper.getTrashCursor();
                } else
                    cursor = dbHelper.getAlbumCursor(albumId);
                items.clear();
                items.addAll(Collections
                        .nCopies(cursor.getCount(), null));
                pagerAdapter = new SwipeViewScreen.ScreenPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                if (lastPosition != 0) lastPosition--;
                viewPager.setCurrentItem(lastPosition);
                toolbar.setTitle((lastPosition + 1) + "/" + items.size());
            }
        });
    }

    /**
     * The saved export action is rerun only on RESULT_OK and when FileOps accepts the returned
     * storage access.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent argumentIntent) {
        super.onActivityResult(requestCode, resultCode, argumentIntent);
        Log.i("on_ac_re", "on_ar");
        if (resultCode == RESULT_OK) {
            if (FileOps.onStorageAccessResult(this, argumentIntent)) {
                performAction(actionCode);
            }
        }
    }

    /**
     * Does nothing while locked. Clearing canResume keeps the coming onStop from arming the lock,
     * and the album and media lists are marked for refresh before the interstitial has a chance to
     * show.
     */
    @Override
    public void onBackPressed() {
        if (locked) return;
        canResume = false;
        AlbumsFragment.needsRefresh = true;
        MediaFragment.needsRefresh = true;
        Log.e("Mateen", "OnBAckedPRess");
        showInterstitialAd();
        super.onBackPressed();
    }

    /**
     * Each action first rejects the extra last page, whose index equals items.size().
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_dlt:

                if (viewPager.getCurrentItem() >= items.size()) return;
                deleteDialog = new PermissionDialog(this, getString(R.string.text_delete),
                        getString(R.string.delete_info), this, 1);
                deleteDialog.display();
                break;
            case R.id.action_export:
                if (viewPager.getCurrentItem() >= items.size()) return;
                exportDialog = new ExportDialog(this);
                exportDialog.setFilePath(items.get(viewPager.getCurrentItem()).getPath());

                exportDialog.show();
                // The storage state picks the export options: 3 enables them, 1 disables them, 4
                // marks them unavailable, and 0 or any other value leaves the dialog as it is. The
                // state is kept final for the OK handler below.
                final int fileStatus = FileOps.getStorageState(this, new File(items.get(viewPager.getCurrentItem()).getPath()));
                switch (fileStatus) {
                    case 0:

                        break;
                    case 3:
                        exportDialog.setOptionsState(true);
                        break;
                    case 1:
                        exportDialog.setOptionsState(false);
                        break;
                    case 4:
                        exportDialog.setOptionsUnavailable();
                        break;

                }

                // Option 1 always runs. For other options, status 2 asks for storage access and
                // stops; option 0 with status 0 runs; option 2 without access asks for it and
                // stops; any other case runs only as option 2 with access held. Example: option 0
                // with status 1 reaches the last check and returns without running.
                exportDialog.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exportDialog.cancel();
                        actionCode = exportDialog.getSelectedOption();

                        if (actionCode != 1) {
                            if (fileStatus == 2) {
                                FileOps.requestStorageAccess(SwipeViewScreen.this);
                                return;
                            } else if (actionCode == 0 && fileStatus == 0) {
                                // no storage access needed
                            } else if (actionCode == 2 && !FileOps.hasStorageAccess(SwipeViewScreen.this)) {
                                FileOps.requestStorageAccess(SwipeViewScreen.this);
                                return;

                            } else if (actionCode != 2 || !FileOps.hasStorageAccess(SwipeViewScreen.this)) {
                                return;
                            }
                        }
                        performAction(actionCode);
                    }
                });
                break;
            // Pauses a running slideshow. A new one is not started on the last real page, since
            // its first tick would only move to the extra page and stop.
            case R.id.action_play:
                if (viewPager.getCurrentItem() >= items.size()) return;
                if (slideshowRunning) {
                    playButton.setImageResource(R.drawable.ic_action_play);
                    stopSlideshow();
                } else {
                    if (viewPager.getCurrentItem() != cursor.getCount() - 1) {
                        startSlideshow();
                        break;
                    } else {
                        return;
                    }
                }
                break;
            // canResume is cleared so that leaving for the share chooser does not lock on return.
            // The current file is copied on a plain thread into a "temp" folder under the app's
            // external files directory, and shared from there.
            case R.id.action_share:
                if (viewPager.getCurrentItem() >= items.size()) return;
                canResume = false;
                progressDialog = LoadingDialog.display(this, true, false);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            File filesDir = getExternalFilesDir(null);
                            File tempDirectory = new File(filesDir, "temp");
                            Log.i("create_temp", tempDirectory.getPath());
                            tempDirectory.mkdir();
                            String ext = items.get(viewPager.getCurrentItem()).getExtension();
                            if (ext == null) {
                                progressDialog.dismiss();
                                return;
                            }
                            // Makes sure the extension has a dot, e.g. "jpg" becomes ".jpg",
                            // before it is appended to the generated name.
                            if (!ext.startsWith("."))
                                ext = "." + ext;
                            tempFile = new File(tempDirectory, CaptureUtils.newFileName(getApplicationContext()) + ext);
                            org.apache.commons.io.FileUtils.copyFile(items.get(viewPager.getCurrentItem()).getFile(SwipeViewScreen.this), tempFile);
                            // Some records need FileOps.restoreFile on the copy before it can be
                            // shared; the stored file itself is left as it is.
                            if (items.get(viewPager.getCurrentItem()).needsRestore())
                                FileOps.restoreFile(getApplicationContext(), tempFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On a copy failure the dialog is dismissed on the main thread and
                            // nothing is shared.
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                            return;
                        }
                        shareTempFile();
                    }
                }.start();
                break;
        }
    }

    /**
     * The window flags and requestWindowFeature must come before the content view is set. Passing
     * null to super.onCreate discards saved state, so the pager's fragments are not restored and
     * the adapter creates fresh ones.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(null);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.detail_screen);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bannerAd = (AdView) findViewById(R.id.bannerAd);
        // Starting the tag at false means the banner counts as not loaded until onAdLoaded sets
        // it.
        bannerAd.setTag(false);
        dbHelper = AlbumManager.getInstance(this);
        premium = new AppPrefs(this);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The display size becomes the override size for drawableRequest, so images are loaded at
        // screen resolution.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        drawableRequest = ImageLoader.with(this).asDrawable().override(screenWidth, screenHeight);

        albumId = getIntent().getIntExtra("id", 0);
        startPosition = getIntent().getIntExtra("pos", 0);
        fromTrash = getIntent().getBooleanExtra("fromTrash", false);

        initViews();
        // Read after initViews. Outside import mode the page listener is added here; in import
        // mode onCreateOptionsMenu adds it once the menu exists.
        importMode = getIntent().getBooleanExtra("isFullWhileImport", false);
        if (!importMode)
            viewPager.addOnPageChangeListener(this);
        // Any touch stops a running slideshow. Returning false lets the pager still handle the
        // swipe.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (slideshowScheduler != null && !slideshowScheduler.isShutdown()) {
                    Log.e("scheduler", "onPageScrolled");
                    stopSlideshow();
                    playButton.setImageResource(R.drawable.ic_action_play);

                }
                return false;
            }
        });

        // On API level 26 (O) a Facebook Audience Network interstitial is used, and on other
        // levels an AdMob one. Each is loaded here and shown by showInterstitialAd when leaving.
        if (!premium.isAdsRemoved() && !importMode) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                facebookInterstitial = new com.facebook.ads.InterstitialAd(this, getString(R.string.facebook_exit_place_id));
                facebookInterstitial.loadAd();
            } else {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.detail_image_screen_exit_interstatial_id));
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

        }

        if (!importMode) {

            if (fromTrash) {
                cursor = dbHelper.getTrashCursor();
            } else
                cursor = dbHelper.getAlbumCursor(albumId);
            items.addAll(Collections
                    .nCopies(cursor.getCount(), null));
            pagerAdapter = new SwipeViewScreen.ScreenPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // Example: extra "pos" 2 with 7 rows opens the third page titled "3/7".
            viewPager.setCurrentItem(startPosition);
            setTitle((startPosition + 1) + "/" + items.size());
            if (!premium.isAdsRemoved()) {
                // The tag records whether the banner loaded. A load makes it visible only while
                // controls are shown; a failure hides it.
                bannerAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        if (bannerAd.getVisibility() == View.VISIBLE) {
                            bannerAd.setVisibility(View.GONE);
                        }
                        bannerAd.setTag(false);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (bannerAd.getVisibility() == View.GONE && controlsVisible)
                            bannerAd.setVisibility(View.VISIBLE);
                        bannerAd.setTag(true);
                    }
                });
                bannerAd.loadAd(new AdRequest.Builder().build());
            }
        } else {
            // Import mode has no ads. Records come from CaptureUtils.loadRecords with the
            // "albumID" extra, and the title counts the shared selection.
            adContainer.setVisibility(View.GONE);
            Log.i("str_while_rec", getIntent().getStringExtra("albumID"));
            items.addAll(CaptureUtils.loadRecords(0, getIntent().getStringExtra("albumID") + "", getApplicationContext()));
            pagerAdapter = new SwipeViewScreen.ScreenPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(startPosition);
            setTitle(getString(R.string.str_selected) + " " + SelectionState.selectedPositions.size());
        }
        Log.e("whichcalling", "onCreate");
    }


    /**
     * Returns no menu outside import mode. Otherwise it sets the first item's icon from the
     * "isselected" extra and keeps the menu for onPageSelected before registering the listener.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!getIntent().getBooleanExtra("isFullWhileImport", false)) {
            return false;
        }

        getMenuInflater().inflate(R.menu.menu_select_fullscreen, menu);
        if (getIntent().getBooleanExtra("isselected", false))
            menu.getItem(0).setIcon(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.circle_chek));
        optionsMenu = menu;
        viewPager.addOnPageChangeListener(this);
        Log.e("isFullWhileImport", importMode + "");
        return true;
    }


    /**
     * Releases the Facebook interstitial and the cursor, and clears the image loader's memory
     * cache.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (facebookInterstitial != null) facebookInterstitial.destroy();
        if (cursor != null) cursor.close();
        ImageLoader.get(this).clearMemory();
    }

    /**
     * Toggles the current page in the shared selection and updates the icon, the record's flag and
     * the "Selected N" title. Any exception is printed and the super call still runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            int position = viewPager.getCurrentItem();
            if (SelectionState.selectedPositions.contains(position)) {
                // The (Integer) cast removes by value, not index: position 3 removes the element
                // 3, not the fourth entry.
                SelectionState.selectedPositions.remove((Integer) position);
                item.setIcon(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.circle_unchk));
                items.get(position).setSelected(false);
            } else {
                item.setIcon(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.circle_chek));
                items.get(position).setSelected(true);
                SelectionState.selectedPositions.add(position);
            }
            setTitle(getString(R.string.str_selected) + " " + SelectionState.selectedPositions.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Stops the slideshow so ticks do not keep paging while the screen is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopSlideshow();
    }


    /**
     * Locks once when onStop has set resumeLockPending, then re-arms canResume so the next
     * unplanned stop locks again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (resumeLockPending) {
            lockScreen();
            resumeLockPending = false;
        }
        canResume = true;
    }

    /**
     * Does not call super and writes nothing into outState, which matches onCreate ignoring its
     * saved bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart(); // Always call the superclass' implementation
    }

    /**
     * Arms the lock only when canResume is still true, that is, when the stop did not come from
     * back or share. Controls are marked hidden, so the next toggle shows them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        resumeLockPending = canResume;
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        adContainer.setVisibility(View.GONE);
        controlsVisible = false;
        ImageLoader.get(this).clearMemory();
    }


    /**
     * Called from the share worker thread. It posts to the main thread to close the dialog and
     * open the chooser.
     */
    public void shareTempFile() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) progressDialog.cancel();
                if (tempFile != null) shareFile(tempFile);

            }
        });
    }


    /**
     * Jumps to the first page without animation, then shows the toolbar and, outside import mode,
     * the ad container.
     */
    public void showControls() {
        if (viewPager != null) viewPager.setCurrentItem(0, false);
        if (getSupportActionBar() != null) getSupportActionBar().show();
        if (!importMode)
            adContainer.setVisibility(View.VISIBLE);
        controlsVisible = true;
    }

    /**
     * Follows the same API level split as onCreate and shows an ad only when one has finished
     * loading; otherwise it does nothing.
     */
    public void showInterstitialAd() {
        if (premium.isAdsRemoved() || importMode) return;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (facebookInterstitial != null && facebookInterstitial.isAdLoaded())
                facebookInterstitial.show();
        } else if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * The FileProvider authority is the package name plus ".provider", which must match the
     * provider declared in the manifest for getUriForFile to accept the file.
     */
    void shareFile(File file) {
        Uri imageUri = FileProvider.getUriForFile(this, SwipeViewScreen.this.getApplicationContext().getPackageName() + ".provider", file);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        i.putExtra(Intent.EXTRA_SUBJECT, "");
        i.putExtra(Intent.EXTRA_TEXT, "");
        i.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(i, "Send mail..."));
    }

    /**
     * A new adapter is built on every reload. Its constructor pops the whole fragment back stack
     * and commits an empty transaction.
     */
    private class ScreenPagerAdapter extends FragmentStatePagerAdapter {

        ScreenPagerAdapter(FragmentManager fm) {
            super(fm);
            SwipeViewScreen.this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            SwipeViewScreen.this.getSupportFragmentManager().beginTransaction().commit();
        }

        // Fragment for the given position; one extra last page outside import mode
        @Override
        public Fragment getItem(int position) {

            // Example: with 5 items, positions 0–4 get a PhotoFragment and position 5 gets the
            // LastPageFragment.
            if (position > items.size() - 1 && !importMode) {
                return LastPageFragment.newInstance(position);
            }
            return PhotoFragment.newInstance(position);
        }

        /**
         * Adds one page for the LastPageFragment outside import mode. In import mode the count is
         * exactly the number of records.
         */
        @Override
        public int getCount() {
            if (!importMode) {
                return items.size() + 1;
            }
            return items.size();
        }
    }
}
