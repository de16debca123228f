/*
 * Requests a banner ad, shows it, and keeps it refreshed on a timer. load() checks the network,
 * AdGate, the connection type and the free slot count before it calls IxroZoNative.load(). The
 * onAdLoaded callback sends type 66 markup to an MraidController and type 55 content to an
 * AdWebContainer WebView, and both draw into one container with a badge-and-close overlay. Each
 * load posts a delayed reload, which requests a new ad only while nothing is shown and stops after
 * two tries. A displayed ad resets that count and posts a check that requests the next ad once its
 * display time has passed. The fields adShown, retryCount, shownAds and currentAd carry state
 * between these callbacks and the handler, and onDestroy releases the WebView, the handler, the
 * native ad and shownAds.
 */
package com.ixrozo.banner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixrozo.AdData;
import com.ixrozo.AdGate;
import com.ixrozo.AdTracker;
import com.ixrozo.AdWebContainer;
import com.ixrozo.ConnectionState;
import com.ixrozo.DeviceUtils;
import com.ixrozo.EventLogger;
import com.ixrozo.HtmlAdLoader;
import com.ixrozo.ImageLoadCallback;
import com.ixrozo.ImageLoader;
import com.ixrozo.MraidController;
import com.ixrozo.MraidError;
import com.ixrozo.MraidFactory;
import com.ixrozo.MraidPlacement;
import com.ixrozo.MraidSdk;
import com.ixrozo.PermissionChecker;
import com.ixrozo.IxroZoClickCallback;
import com.ixrozo.IxroZoError;
import com.ixrozo.IxroZoListener;
import com.ixrozo.IxroZoNative;
import com.ixrozo.R;
import com.ixrozo.ResourcePreloader;
import com.ixrozo.SdkUtils;
import com.ixrozo.WebAdListener;
import com.ixrozo.banner.view.ShimmerLJYFrameLayout;
import com.ixrozo.strategy.Native;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Banner view that requests an ad through IxroZoNative and shows it as MRAID markup or an HTML/URL
 * page inside mraidContainer. It schedules reloads and refreshes itself through the handler below.
 */
public class IxroZoBannerView extends RelativeLayout {
    private static final String TAG = "IxroZoBannerView";

    /**
     * Holds the same text as the literal key that loadMraidBanner uses to store the markup in
     * headers and read it back.
     */
    public static final String HTML_RESPONSE_BODY_KEY = "Html-Response-Body";
    /**
     * Receives the constructor's pubId argument. AdGate.isAvailable and the close log ("sid") use
     * only this id, while IxroZoNative gets it together with channelId.
     */
    private int slotId;
    private int channelId;
    Context context;
    private int intervalMs = 10000;
    private List<IxroZoNative> nativeAds = new ArrayList<>();
    private RelativeLayout bannerRoot;
    private BannerViewPager pager;
    private TextView shortDescView;
    private TextSwitcher descSwitcher;
    private int textIndex = 0;
    private int pendingCount = 0;
    private IxroZoBannerStyle bgStyle = IxroZoBannerStyle.STYLE_BLUE;
    private IxroZoBannerType bannerType = IxroZoBannerType.TYPE_CPM;
    private IxroZoBannerCloseStyle closeStyle = IxroZoBannerCloseStyle.STYLE_BOTTOM;
    private View bannerView;
    private ImageView closeView;
    /**
     * Cleared by message 4, so a message 5 that arrives after the banner was hidden leaves it
     * gone.
     */
    private boolean visible = true;
    private boolean textSwitching = false;
    private boolean pendingLoad = false;
    private IxroZoNative nativeAd;
    /**
     * The description split into its laid-out lines by getLines. It is rebuilt lazily by message 2
     * and emptied by message 1 through clearTitles.
     */
    private ArrayList<String> titles;
    private BannerPagerAdapter adapter;
    IxroZoBannerListener listener = null;
    private boolean destroyed = false;
    /**
     * Counts reload requests since the last successful display. The MSG_WHAT_LOAD branch retries
     * while it is below 2, and the onLoaded callbacks reset it to 0.
     */
    int retryCount = 0;
    /**
     * Turns the native ad's click progress into messages 6 and 7 on the handler, which takes no
     * action for them.
     */
    private IxroZoClickCallback clickCallback = new IxroZoClickCallback() {
        @Override
        public void onPreClick() {
            final Message message = Message.obtain();
            message.what = 6;
            handler.sendMessage(message);
        }

        @Override
        public void onFinish() {
            final Message message = Message.obtain();
            message.what = 7;
            handler.sendMessage(message);
        }
    };

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the view. Codes 1 to 7 drive the native pager and text switcher, MSG_WHAT_LOAD drives
     * retries and MSG_WHAT_CHECK drives refreshes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A new native ad arrives in msg.obj. Old description lines are dropped first, so the
            // switcher does not cycle text from the previous ad, and the banner is shown 3 s later
            // through message 5.
            if (msg.what == 1) {
                if (titles != null && titles.size() > 0) {
                    clearTitles();
                }

                addNativeAd(msg);
                scheduleShow();

                return;
            }

            // Advances the description switcher by one line. The lines are computed only after
            // descTextView has a layout, and a single-line description is never swapped.
            if (msg.what == 2) {
                if (titles == null || titles.size() <= 0) {
                    titles = (ArrayList<String>) getLines(descTextView);
                }

                if (titles != null && titles.size() > 0) {
                    textIndex++;
                    if (titles.size() > 1) {
                        if (descSwitcher != null) {
                            String title = titles.get(textIndex % titles.size());
                            if (!TextUtils.isEmpty(title)) {
                                descSwitcher.setText(title);
                            }
                        }

                        if (textSwitching) {
                            textSwitching = false;
                            return;
                        }
                    }

                    return;
                }

                return;
            }

            if (msg.what == 3) {
                return;
            }

            // Hides the banner and clears visible, so a pending message 5 will not bring it back.
            if (msg.what == 4) {

                visible = false;
                setVisibility(View.GONE);
                return;
            }

            if (msg.what == 5) {
                if (visible) {
                    setVisibility(View.VISIBLE);
                }

                return;
            }

            if (msg.what == 6 || msg.what == 7) {
                // click progress needs no handling here
                return;
            }

            // Fires refreshIntervalSec after a load started, with that ad in msg.obj. Nothing
            // happens if the ad was displayed meanwhile. Otherwise it retries up to twice: for
            // example, retryCount goes 0 to 1, 1 to 2, and on the third firing everything stops.
            if (msg.what == MSG_WHAT_LOAD) {
                Object object = msg.obj;
                if (object != null && object instanceof AdData) {
                    final AdData adData = (AdData) object;
                    if (!adShown && context != null && retryCount < 2) {
                        if (nativeAd != null) {
                            if (shownAds != null) {
                                // Marks this ad id so that late onLoaded or onError callbacks from
                                // its markup or page are ignored once the retry request has gone
                                // out.
                                shownAds.put(adData.adId, true);
                            }

                            AdTracker.trackRequest(context, adData);
                            retryCount++;
                            nativeAd.load();
                            return;
                        }
                    } else if (retryCount >= 2) {
                        // After two failed retries, all pending messages are dropped and the
                        // native ad is destroyed, so no further reloads or checks run.
                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                        }

                        if (nativeAd != null) {
                            nativeAd.destory();
                        }
                    }

                    return;
                }

                return;
            }

            // Fires displayDurationSec after an ad was displayed. The next ad is requested only
            // while both this view and the ad container are on screen.
            if (msg.what == MSG_WHAT_CHECK) {
                if (nativeAd != null && isShown() && mraidContainer != null && mraidContainer.isShown()) {
                    nativeAd.load();
                    return;
                }

                // While the banner is off screen, the check is repeated every 3 s instead of
                // requesting a new ad.
                if (nativeAd != null && !isShown()) {
                    if (currentAd != null) {
                        scheduleCheck(3000L);
                    }

                    return;
                }

                return;
            }
        }
    };
    /**
     * Points to the TextView most recently built by the switcher factory in setupDescSwitcher.
     * getLines reads it, and clearTitles clears it.
     */
    private TextView descTextView;
    /**
     * The container for the current HTML/URL ad. It is replaced on each loadHtmlBanner call, and
     * onDestroy releases its WebView.
     */
    private AdWebContainer webHolder;
    private MraidController mraidBridge;
    private Map<String, String> headers = new HashMap<>();
    private Map<String, Object> extras;
    /**
     * Set to the id of currentAd each time an MRAID or HTML load is started.
     */
    private long currentAdId;
    /**
     * True once a markup or page has been displayed. Each new load and each load error set it back
     * to false, and the reload handler only retries while it is false.
     */
    boolean adShown = false;
    /**
     * Ids of ads whose retry has fired. It is thread-safe and is cleared and nulled by onDestroy.
     */
    Map<Long, Boolean> shownAds = new ConcurrentHashMap<>();
    /**
     * The most recent AdData from onAdLoaded, with its refresh and display times raised to the
     * DeviceUtils minimums. The schedulers dereference it.
     */
    AdData currentAd;
    /**
     * Created once by addMraidContainer on the first routed ad. Each later ad replaces its
     * children.
     */
    RelativeLayout mraidContainer;
    /**
     * Message codes for the retry and refresh checks, numbered after codes 1 to 7 used above.
     */
    private static final int MSG_WHAT_LOAD = 8;
    private static final int MSG_WHAT_CHECK = 9;

    /**
     * Splits the view's text at the line breaks its Layout chose. For example, a description
     * wrapped over two lines yields two strings.
     */
    static List<String> getLines(TextView textView) {
        List<String> lines = new ArrayList<>();
        if (textView != null) {
            Layout layout = textView.getLayout();
            int lineCount = textView.getLineCount();
            StringBuilder orig = new StringBuilder(textView.getText().toString());
            // getLayout is null until the TextView has been measured, and an empty list is
            // returned then. Message 2 tries again on its next run.
            if (layout != null) {
                for (int i = 0; i < lineCount; ++i) {
                    int lineStart = layout.getLineStart(i);
                    int lineEnd = layout.getLineEnd(i);
                    String line = orig.subSequence(lineStart, lineEnd).toString();
                    lines.add(line);
                }
            }
        }

        return lines;
    }

    /**
     * All constructors call init before createNativeAd, because the native ad is built from the
     * context and ids that init stores. This one always uses TYPE_CPM.
     */
    public IxroZoBannerView(Context context, int pubId, int slotId, IxroZoBannerListener listener) {
        super(context);
        this.init(context, pubId, slotId, IxroZoBannerType.TYPE_CPM, listener);
        this.createNativeAd();
    }

    public IxroZoBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int pubId, int slotId, IxroZoBannerType bannerType, IxroZoBannerListener listener) {
        super(context);
        this.init(context, pubId, slotId, bannerType, listener);
        this.createNativeAd();
    }

    public IxroZoBannerView(Context context, AttributeSet attrs, int defStyleAttr, int pubId, int slotId, IxroZoBannerType bannerType, IxroZoBannerListener listener) {
        super(context, attrs, defStyleAttr);
        this.init(context, pubId, slotId, bannerType, listener);
        this.createNativeAd();
    }

    public IxroZoBannerView(Context context, AttributeSet attrs, int pubId, int slotId, IxroZoBannerType bannerType, IxroZoBannerListener listener) {
        super(context, attrs);
        this.init(context, pubId, slotId, bannerType, listener);
        this.createNativeAd();
    }

    /**
     * The pubId argument is stored as slotId and the slotId argument as channelId. They reach
     * IxroZoNative and AdGate under those field names.
     */
    private void init(Context context, int pubId, int slotId, IxroZoBannerType bannerType, IxroZoBannerListener listener) {
        this.context = context;
        this.slotId = pubId;
        this.channelId = slotId;
        this.listener = listener;
        this.bannerType = bannerType;
        // Because bannerRoot is the view itself, setBannerVisibility shows or hides the whole
        // banner.
        this.bannerRoot = this;
        this.retryCount = 0;
    }

    private void createNativeAd() {
        this.nativeAd = new IxroZoNative(this.context, this.slotId, this.channelId);
        // Handles each IxroZoNative result. Errors are passed to the banner listener as message
        // strings, and loaded ads are routed by their AdData.
        this.nativeAd.setMobulaAdListener(new IxroZoListener() {
            @Override
            public void onError(IxroZoNative ixroZoNative, IxroZoError error) {
                if (listener != null) {
                    listener.onError(error.getErrorMessage());
                }
            }

            @Override
            public void onAdLoaded(IxroZoNative ixroZoNative) {
                // When the native ad has no real source, the callback ends without notifying the
                // listener.
                Native realAd = ixroZoNative.getRealSource();
                if (realAd != null) {
                    Object object = realAd.getRealData();
                    if (object instanceof AdData) {
                        AdData adData = (AdData) object;
                        currentAd = adData;
                        if (currentAd != null) {
                            int refreshInterval = currentAd.refreshIntervalSec;
                            int displayDuration = currentAd.displayDurationSec;
                            // Raises too-short intervals. For example, if refreshIntervalSec is 5
                            // and DeviceUtils.minRefreshSec were 30, the reload would be posted
                            // after 30000 ms.
                            if (refreshInterval < DeviceUtils.minRefreshSec) {
                                currentAd.refreshIntervalSec = DeviceUtils.minRefreshSec;
                            }

                            if (displayDuration < DeviceUtils.minDisplaySec) {
                                currentAd.displayDurationSec = DeviceUtils.minDisplaySec;
                            }
                        }

                        // Type 66 needs markup and no contentUrl, and type 55 needs a contentUrl
                        // and no markup. Both also need a connected network. Every other
                        // combination is reported as NO_CHANNEL_ERROR.
                        if (adData != null && adData.adType == 66 && TextUtils.isEmpty(adData.contentUrl) && !TextUtils.isEmpty(adData.mraidMarkup) && DeviceUtils.isNetworkConnected(context)) {
                            addMraidContainer();
                            loadMraidBanner(adData.mraidMarkup, adData);
                        } else if (adData != null && adData.adType == 55 && !TextUtils.isEmpty(adData.contentUrl) && TextUtils.isEmpty(adData.mraidMarkup) && DeviceUtils.isNetworkConnected(context)) {
                            addMraidContainer();
                            loadHtmlBanner(adData);
                        } else if (listener != null) {
                            listener.onError(IxroZoError.NO_CHANNEL_ERROR.getErrorMessage());
                        }
                    } else if (listener != null) {
                        listener.onError(IxroZoError.NO_CHANNEL_ERROR.getErrorMessage());
                    }
                }

            }

            @Override
            public void onClick(IxroZoNative ixroZoNative) {
            }
        });
    }

    /**
     * Applies the visibility both to the banner root and to the ad container, which is nested
     * inside it.
     */
    final void setBannerVisibility(int visibility) {
        if (bannerRoot != null) {
            bannerRoot.setVisibility(visibility);
        }

        if (mraidContainer != null) {
            mraidContainer.setVisibility(visibility);
        }

    }

    /**
     * Builds a fresh overlay for each displayed ad: a 20dp ad badge with 5dp top-left padding, and
     * a 15dp close icon at the right with 2dp margins. The close icon is added last so it is drawn
     * above the badge.
     */
    final RelativeLayout getAdAndCloseButton() {
        RelativeLayout adContainer = new RelativeLayout(context);
        ImageView adImage = new ImageView(context);
        adImage.setImageResource(R.drawable.ixrozo_zf);
        int dp5 = DeviceUtils.dpToPx(context, 5.0F);
        int dp20 = DeviceUtils.dpToPx(context, 20.0F);
        adImage.setPadding(dp5, dp5, 0, 0);
        adImage.setLayoutParams(new ViewGroup.LayoutParams(dp20, dp20));
        adContainer.addView(adImage);
        ImageView closeView = new ImageView(context);
        closeView.setImageResource(R.drawable.ixrozo_banner_zf_close);
        int dp15 = DeviceUtils.dpToPx(context, 15.0F);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(dp15, dp15);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.rightMargin = DeviceUtils.dpToPx(context, 2.0F);
        closeParams.topMargin = DeviceUtils.dpToPx(context, 2.0F);
        closeView.setLayoutParams(closeParams);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports a close event for the current ad and then tears the banner down
                // through onDestroy.
                AdTracker.trackClose(context, currentAd);
                onDestroy();
            }
        });
        adContainer.removeAllViews();
        adContainer.addView(adImage);
        adContainer.addView(closeView);
        return adContainer;
    }

    /**
     * Posts MSG_WHAT_LOAD after refreshIntervalSec seconds, with the ad in msg.obj. For example,
     * 30 s gives 30000 ms. currentAd must be non-null here. After onDestroy the handler is null
     * and nothing is posted.
     */
    private void scheduleReload() {
        Message reqMessage = Message.obtain();
        reqMessage.what = MSG_WHAT_LOAD;
        reqMessage.obj = currentAd;
        if (handler != null) {
            handler.sendMessageDelayed(reqMessage, currentAd.refreshIntervalSec * 1000);
        }

    }

    /**
     * Posts message 5, which makes the banner visible after 3 s unless message 4 has cleared
     * visible.
     */
    private void scheduleShow() {
        Message show = Message.obtain();
        show.what = 5;
        if (handler != null) {
            handler.sendMessageDelayed(show, 3000L);
        }

    }

    private void scheduleCheck(long time) {
        Message check = Message.obtain();
        check.what = MSG_WHAT_CHECK;
        if (handler != null) {
            handler.sendMessageDelayed(check, time);
        }

    }

    /**
     * Assumes descSwitcher and descTextView exist. It is only called when titles holds lines, and
     * those come from descTextView.
     */
    private void clearTitles() {
        titles.clear();
        titles = null;
        descSwitcher.setText("");
        descTextView.setText("");
        textIndex = 0;
    }

    /**
     * msg.obj must be a IxroZoNative. Interaction is registered on bannerView, the page inflated
     * most recently, and the pager then jumps to the newest page.
     */
    private void addNativeAd(Message msg) {
        // The ad list and the pager page for the new ad must be in place before interaction is
        // registered on bannerView.
        nativeAds.add((IxroZoNative) msg.obj);
        // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild every page.
        adapter.notifyDataSetChanged();
        if (nativeAds != null && nativeAds.size() > 0 && bannerView != null && clickCallback != null) {
            IxroZoNative nativeAd = nativeAds.get(nativeAds.size() - 1);
            if (nativeAd != null) {
                nativeAd.registerViewForInteraction(bannerView.findViewById(R.id.banner_rl));
                nativeAd.setProcessClickCallback(clickCallback);
            }
        }

        pager.setCurrentItem(nativeAds.size() - 1);
    }

    /**
     * The layout is inflated and appended once. Later ads replace the container's contents.
     */
    private void addMraidContainer() {
        if (this.mraidContainer != null) {
            return;
        }
        // Inflated without a parent, so the root's XML layout parameters are dropped and addView
        // applies default ones.
        View adView = LayoutInflater.from(this.context).inflate(R.layout.ixrozo_zf_mraid_banner_layout, null);
        this.mraidContainer = adView.findViewById(R.id.marid_banner_rl);
        this.addView(adView);
    }

    /**
     * Builds a new MraidController for the markup and loads it into an inline MRAID view. Whatever
     * the outcome, it ends by marking nothing shown and posting the reload for this ad.
     */
    private void loadMraidBanner(String mraidMarkup, final AdData adData) {
        this.mraidBridge = new MraidController();
        this.headers = new HashMap<>();
        this.headers.put("Html-Response-Body", mraidMarkup);
        this.extras = new HashMap<>();
        this.extras.put("broadcastIdentifier", 123L);
        MraidController bridge = this.mraidBridge;
        bridge.listener = new HtmlAdLoader.Listener() {
            @Override
            public void onLoaded(View view) {
                // Results for an ad whose retry has already fired are ignored, so a late load
                // cannot replace a newer ad.
                if (shownAds == null || !shownAds.containsKey(adData.adId)) {
                    // The ad is displayed and tracked only when a banner listener is set.
                    if (listener != null) {
                        if (currentAd != null) {
                            AdTracker.trackResponseCode(context, currentAd, 200, "");
                            AdTracker.trackImpression(context, currentAd);
                        }

                        setBannerVisibility(View.VISIBLE);
                        adShown = true;
                        listener.onAdLoaded();
                        RelativeLayout adContainer = getAdAndCloseButton();
                        // Replaces the previous ad. The overlay is added after the ad view, so the
                        // badge and close icon sit on top.
                        mraidContainer.removeAllViews();
                        mraidContainer.addView(view);
                        mraidContainer.addView(adContainer);
                        // A successful display resets the retry count, and the next refresh is
                        // checked after displayDurationSec seconds.
                        retryCount = 0;
                        preloadResources(currentAd);
                        scheduleCheck(currentAd.displayDurationSec * 1000);
                    }
                }
            }

            @Override
            public void onError(MraidError error) {
                // The failure is tracked against currentAd with the NO_FILL code and the MRAID
                // error text.
                if (shownAds == null || !shownAds.containsKey(adData.adId)) {
                    if (currentAd != null) {
                        AdTracker.trackResponseCode(context, currentAd, IxroZoError.NO_FILL.getErrorCode(), error.toString());
                    }

                    if (listener != null) {
                        adShown = false;
                        listener.onError(error.toString());
                    }
                }
            }

            @Override
            public void preload() {
                if (listener != null && currentAd != null && !TextUtils.isEmpty(currentAd.preloadUrl) && DeviceUtils.isNetworkConnected(context)) {
                    ResourcePreloader.getInstance(context).preload(currentAd.cacheKey, currentAd.preloadUrl);
                }

            }
        };
        bridge.adData = adData;
        // The MRAID SDK is initialised before the factory creates the view.
        MraidSdk.init(this.context);
        if (this.headers.containsKey("Html-Response-Body")) {
            String html = this.headers.get("Html-Response-Body");
            // The extras built above hold only broadcastIdentifier, so this lookup returns null
            // and the controller keeps its own default.
            Object countEnabled = this.extras.get("Banner-Impression-Pixel-Count-Enabled");
            if (countEnabled instanceof Boolean) {
                bridge.impressionPixelCountEnabled = (Boolean) countEnabled;
            }
            try {
                // A ClassCastException from the factory is reported as MRAID_LOAD_ERROR, and the
                // same reset-and-reload steps run before the early return.
                bridge.mraidView = MraidFactory.create(this.context, MraidPlacement.INLINE, adData);
            } catch (ClassCastException e) {
                bridge.listener.onError(MraidError.MRAID_LOAD_ERROR);
                this.adShown = false;
                this.currentAdId = this.currentAd.adId;
                this.scheduleReload();
                return;
            }
            bridge.mraidView.viewListener = new MraidController.ClickHandler(bridge, this.context);
            bridge.mraidView.loadContent(null, html, new MraidController.LoadHandler(bridge, this.context));
        } else {
            bridge.listener.onError(MraidError.MRAID_LOAD_ERROR);
        }
        // Runs right after the load is started, before the load callback usually reports. adShown
        // stays false until onLoaded sets it.
        this.adShown = false;
        this.currentAdId = this.currentAd.adId;
        this.scheduleReload();
    }

    private void loadHtmlBanner(final AdData adData) {
        // Captures the previous container, so that its WebView is destroyed only after the new
        // page has replaced it on screen.
        final AdWebContainer previous = this.webHolder;
        this.webHolder = new AdWebContainer(this.getContext(), adData, new WebAdListener() {
            @Override
            public void onLoaded(WebView webView) {
                if (shownAds != null && shownAds.containsKey(adData.adId)) {
                    return;
                }
                if (listener != null) {
                    if (adData != null) {
                        AdTracker.trackResponseCode(context, adData, 200, "");
                        AdTracker.trackImpression(context, adData);
                    }

                    preloadResources(adData);
                    setBannerVisibility(View.VISIBLE);
                    adShown = true;
                    listener.onAdLoaded();
                    // The overlay goes inside the WebView itself, and the WebView then becomes the
                    // container's only child.
                    webView.addView(getAdAndCloseButton());
                    mraidContainer.removeAllViews();
                    mraidContainer.addView(webView);
                    // The WebView of the HTML ad loaded before this one is released.
                    if (previous != null && previous.webView != null) {
                        previous.webView.destroy();
                    }
                    retryCount = 0;
                    // For example, a displayDurationSec of 15 posts MSG_WHAT_CHECK after 15000 ms.
                    scheduleCheck(adData.displayDurationSec * 1000);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The success path tracks against adData, but this path tracks against currentAd,
                // which is normally the same ad.
                if (shownAds == null || !shownAds.containsKey(adData.adId)) {
                    if (currentAd != null) {
                        AdTracker.trackResponseCode(context, currentAd, errorCode, errorMessage);
                    }

                    if (listener != null) {
                        adShown = false;
                        listener.onError(errorMessage);
                    }

                }
            }

            @Override
            public void preload() {
                if (listener != null && adData != null && !TextUtils.isEmpty(adData.preloadUrl) && DeviceUtils.isNetworkConnected(context)) {
                    ResourcePreloader.getInstance(context).preload(adData.cacheKey, adData.preloadUrl);
                }

            }
        });
        AdWebContainer holder = this.webHolder;
        // DeviceUtils.isUrl decides between loading the content as a page address and loading it
        // as markup.
        if (holder.adData != null) {
            String content = holder.adData.contentUrl;
            // content is either a landing page address or inline markup
            if (DeviceUtils.isUrl(content)) {
                holder.webView.loadUrl(content);
            } else {
                // Relative references in the inline markup resolve against this base URL.
                holder.webView.loadDataWithBaseURL("http://adhost.example/", content, "text/html", "UTF-8", null);
            }
        }
        this.adShown = false;
        this.currentAdId = this.currentAd.adId;
        this.scheduleReload();
    }

    /**
     * Preloads each of the ad's preloadUrls under its cacheKey. Any exception is printed and ends
     * the loop, so the remaining URLs are skipped.
     */
    private void preloadResources(AdData adData) {
        if (adData != null && adData.preloadUrls != null && adData.preloadUrls.length > 0 && DeviceUtils.isNetworkConnected(this.context)) {
            try {
                for (int i = 0; i < adData.preloadUrls.length; ++i) {
                    ResourcePreloader.getInstance(this.context).preload(adData.cacheKey, adData.preloadUrls[i]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * TextSwitcher calls the factory for each of its two children, so descTextView ends up as the
     * last one created.
     */
    private void setupDescSwitcher(TextSwitcher descSwitcher, String desc) {
        // The switcher is stored for message 2, and the factory captures the description so that
        // both children start with it.
        this.descSwitcher = descSwitcher;
        descSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                descTextView = new TextView(context);
                descTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8.0F);
                descTextView.setTextColor(getResources().getColor(R.color.ixrozo_banner_desc_text_color));
                descTextView.setMaxLines(1);
                if (!TextUtils.isEmpty(desc)) {
                    descTextView.setText(desc);
                }
                return descTextView;
            }
        });
        descSwitcher.setInAnimation(this.context, R.anim.ixrozo_banner_enter_bottom);
        descSwitcher.setOutAnimation(this.context, R.anim.ixrozo_banner_leave_top);
    }

    /**
     * Starts a fresh request cycle. The network, AdGate availability, a recognised connection type
     * and at least one free slot are checked in that order, each with its own error.
     */
    public void load() {
        //初始化
        if (handler != null) {
            // Drops pending reloads and checks, so that an older schedule does not fire alongside
            // the new request.
            handler.removeCallbacksAndMessages(null);
        }

        if (!DeviceUtils.isNetworkConnected(this.context)) { // 网络检测
            if (this.listener != null) {
                this.listener.onError(IxroZoError.NETWORK_ERROR.getErrorMessage());
            }

        } else if (AdGate.isAvailable(this.context, this.slotId)) {
            // Requests are issued only when AdGate reports this slotId as available. Otherwise
            // NO_FILL is reported.
            ConnectionState connectionState = ConnectionState.getInstance(this.context);
            boolean wifiNetwork = SdkUtils.isWifiNetwork(connectionState.context);
            boolean noConnectionType = false;
            // Connection type 1 is wifi, 2 is cellular and 5 is ethernet. noConnectionType is set
            // only when none of these branches matched.
            if (wifiNetwork && PermissionChecker.hasPermission(connectionState.context, "android.permission.ACCESS_WIFI_STATE") && connectionState.checkWifiState()) {
                connectionState.connectionType = 1;
            } else if (SdkUtils.isMobileNetwork(connectionState.context) && ConnectionState.isCellularReady()) {
                connectionState.connectionType = 2;
            } else if (SdkUtils.isEthernetNetwork(connectionState.context) && connectionState.hasSimCard()) connectionState.connectionType = 5;
            else {
                noConnectionType = true;
            }

            int count = SdkUtils.getAvailableSlots(this.context);

            // The request goes out only when a connection type matched (noConnectionType not set)
            // and at least one slot is available. Otherwise INTERNAL_ERROR is reported.
            if (!noConnectionType && count > 0) {
                this.nativeAd.load();
            } else { // 失败
                if (this.listener != null) {
                    this.listener.onError(IxroZoError.INTERNAL_ERROR.getErrorMessage());
                }
            }

        } else { // isAvailable
            if (this.listener != null) {
                this.listener.onError(IxroZoError.NO_FILL.getErrorMessage());
            }

        }
    }


    /**
     * Stored only. Pages built afterwards by the pager adapter read it, and any value other than
     * STYLE_GREEN results in blue. A null style throws NullPointerException at the switch.
     */
    public void setBgStyle(IxroZoBannerStyle style) {
        switch (style) {
            case STYLE_GREEN:
                this.bgStyle = IxroZoBannerStyle.STYLE_GREEN;
                break;
            case STYLE_BLUE:
                this.bgStyle = IxroZoBannerStyle.STYLE_BLUE;
                break;
            default:
                this.bgStyle = IxroZoBannerStyle.STYLE_BLUE;
        }

    }

    /**
     * Stored only. Pages built afterwards use the top close icon for STYLE_TOP and the bottom one
     * otherwise. A null style throws NullPointerException at the switch.
     */
    public void setCloseStyle(IxroZoBannerCloseStyle style) {
        switch (style) {
            case STYLE_BOTTOM:
                this.closeStyle = IxroZoBannerCloseStyle.STYLE_BOTTOM;
                break;
            case STYLE_TOP:
                this.closeStyle = IxroZoBannerCloseStyle.STYLE_TOP;
                break;
            default:
                this.closeStyle = IxroZoBannerCloseStyle.STYLE_BOTTOM;
        }

    }

    /**
     * Older spelling that only delegates to onDestroy.
     */
    @Deprecated
    public void onDestory() {
        this.onDestroy();
    }

    /**
     * Releases the HTML WebView, hides the banner, and drops the handler, the native ad and
     * shownAds. With handler null, the schedule methods post nothing afterwards.
     */
    public void onDestroy() {
        if (this.webHolder != null && this.webHolder.webView != null) {
            ViewGroup parent = (ViewGroup) this.webHolder.webView.getParent();
            if (parent != null) {
                parent.removeView(this.webHolder.webView);
            }

            this.webHolder.webView.removeAllViews();
            // The WebView is detached, blanked, stopped and unhooked from its clients before
            // destroy, so no page work or callback continues on it.
            this.webHolder.webView.loadUrl("about:blank");
            this.webHolder.webView.stopLoading();
            this.webHolder.webView.setWebChromeClient(null);
            this.webHolder.webView.setWebViewClient(null);
            this.webHolder.webView.destroy();
            this.webHolder.webView = null;
        }

        this.setBannerVisibility(GONE);
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }

        if (this.nativeAd != null) {
            this.nativeAd.destory();
            this.nativeAd = null;
        }

        if (this.shownAds != null) {
            this.shownAds.clear();
            this.shownAds = null;
        }

    }

    /**
     * Close handler for the native-style pages: it logs a close event, posts message 4 and then
     * destroys the banner.
     */
    private OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // 日志相关
            log();
            final Message destroyMessage = Message.obtain();
            destroyMessage.what = 4;
            handler.sendMessage(destroyMessage);
            onDestroy();
        }

        // Only logs at report level 2 or above, as a "behavior" event such as
        // {"key":"close","sid":slotId,"ts":now}. A JSON failure drops the log silently.
        private void log() {
            Context context = IxroZoBannerView.this.context;
            int slotId = IxroZoBannerView.this.slotId;
            if (context != null && 2 <= SdkUtils.getReportLevel(context)) {
                EventLogger logger = EventLogger.getInstance(context);
                try {
                    JSONStringer aLog = new JSONStringer().object().key("key").value("close").key("sid").value(slotId).key("ts").value(System.currentTimeMillis());
                    aLog.endObject();
                    logger.logEvent("behavior", aLog.toString(), 1);
                } catch (JSONException ignored) {
                }
            }
        }
    };

    /**
     * Pager adapter with one page per native ad. Each page is built from the ixrozo_zf_banner_item
     * layout using the owner's style settings.
     */
    final class BannerPagerAdapter extends PagerAdapter implements OnClickListener {
        List<IxroZoNative> nativeAds;
        /**
         * The banner view whose fields each page writes. bannerView, closeView and shortDescView
         * therefore always refer to the page inflated last.
         */
        IxroZoBannerView owner;

        @Override
        public final int getCount() {
            return this.nativeAds.size();
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added and returned as its key.
            container.removeView((View) object);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // A null ad yields no page, and null is returned as the page key.
            IxroZoNative nativeAd = this.nativeAds.get(position);
            if (nativeAd != null) {
                owner.bannerView = LayoutInflater.from(this.owner.context).inflate(R.layout.ixrozo_zf_banner_item, null);
                RelativeLayout bannerRl = owner.bannerView.findViewById(R.id.banner_rl);
                if (owner.bgStyle == IxroZoBannerStyle.STYLE_GREEN) {
                    bannerRl.setBackgroundResource(R.drawable.ixrozo_banner_zf_green_bg_selector);
                } else {
                    bannerRl.setBackgroundResource(R.drawable.ixrozo_banner_zf_bg_selector);
                }

                // Only one close icon is shown per page. STYLE_TOP picks the top icon, every other
                // style the bottom one, and both are wired to closeClickListener.
                if (owner.closeStyle == IxroZoBannerCloseStyle.STYLE_TOP) {
                    owner.closeView = owner.bannerView.findViewById(R.id.banner_close_top_iv);
                    owner.closeView.setVisibility(View.VISIBLE);
                    owner.bannerView.findViewById(R.id.banner_close_bottom_iv).setVisibility(View.GONE);
                } else {
                    owner.closeView = owner.bannerView.findViewById(R.id.banner_close_bottom_iv);
                    owner.closeView.setVisibility(View.VISIBLE);
                    owner.bannerView.findViewById(R.id.banner_close_top_iv).setVisibility(View.GONE);
                }

                owner.closeView.setOnClickListener(owner.closeClickListener);
                final ImageView iconView = owner.bannerView.findViewById(R.id.banner_icon);
                TextView titleView = owner.bannerView.findViewById(R.id.banner_title);
                owner.shortDescView = owner.bannerView.findViewById(R.id.banner_desc);
                TextView btnView = owner.bannerView.findViewById(R.id.banner_btn);
                final View blurView = owner.bannerView.findViewById(R.id.banner_blur);
                owner.shortDescView.setMovementMethod(ScrollingMovementMethod.getInstance());
                TextSwitcher descSwitcher = owner.bannerView.findViewById(R.id.banner_desc_ts);
                ShimmerLJYFrameLayout shimmer = owner.bannerView.findViewById(R.id.banner_shimmer);
                shimmer.setDuration(2000);
                shimmer.setRepeatMode(ValueAnimator.RESTART);
                String iconUrl = nativeAd.getIconUrl();
                // On success the icon replaces the blur placeholder. On failure the icon is hidden
                // and the placeholder stays.
                ImageLoader.getInstance().loadImage(iconUrl, iconView, new ImageLoadCallback() {
                    @Override
                    public void onLoaded(Bitmap resource) {
                        iconView.setVisibility(View.VISIBLE);
                        blurView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailed() {
                        iconView.setVisibility(View.GONE);
                    }
                });
                String title = nativeAd.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }

                String desc = nativeAd.getShortDesc();
                if (!TextUtils.isEmpty(desc)) {
                    owner.shortDescView.setText(desc);
                }

                String callToAction = nativeAd.getCallToAction();
                if (!TextUtils.isEmpty(callToAction)) {
                    btnView.setText(callToAction);
                }

                // The switcher is set up only for a non-empty description, so descSwitcher keeps
                // its value from an earlier page otherwise.
                String switcherDesc = nativeAd.getShortDesc();
                if (!TextUtils.isEmpty(switcherDesc) && descSwitcher != null) {
                    owner.setupDescSwitcher(descSwitcher, switcherDesc);
                }

                shimmer.startShimmer();
                // Taps on the shimmer layer reach this adapter's empty onClick. Ad clicks go
                // through the interaction registered in addNativeAd.
                shimmer.setOnClickListener(this);
                // The page's id is set to its position in the ad list.
                owner.bannerView.setId(position);
                container.addView(owner.bannerView);
                return owner.bannerView;
            } else {
                return null;
            }
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public final int getItemPosition(Object object) {
            // Returning POSITION_NONE makes ViewPager drop and rebuild every page on each
            // notifyDataSetChanged, so new ads always get fresh views.
            return POSITION_NONE;
        }

        @Override
        public final void onClick(View v) {
        }
    }
}
