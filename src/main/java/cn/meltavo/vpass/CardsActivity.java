/*
 * Runs the main card-wallet screen. It shows a stack of cards held in the cards list, and a detail
 * panel (procArea) that slides in for code or amount entry, verification results, records, details
 * and sharing. It also hands off to other screens by request code and handles their results in
 * onActivityResult. The cards list, currentCard and currentIndex are state shared by many methods.
 * Changes to the list are followed by AppInitializer.save under cardListCacheKey, and list moves
 * are mirrored on cardsPackage, so the cached list, the stack and the index stay in step. Cards
 * are built against the static templates table, so a reply's templates must be cached before its
 * passes are converted. Server replies arrive through the callback objects created in the field
 * initializers, and onCreate starts the first page load and the version check once views, loaders
 * and the message service are wired.
 */
package cn.meltavo.vpass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.core.app.AppInitializer;
import cn.meltavo.net.http.RequestParams;
import cn.meltavo.vpass.account.UserPrefs;
import cn.meltavo.vpass.api.PassApi;
import cn.meltavo.vpass.comp.CardImageCallback;
import cn.meltavo.vpass.comp.CardView;
import cn.meltavo.vpass.comp.CardsPackage;
import cn.meltavo.vpass.comp.CardsProvider;
import cn.meltavo.vpass.comp.DetailLinearLayout;
import cn.meltavo.vpass.comp.ListAdapterHolder;
import cn.meltavo.vpass.comp.MerchantLayout;
import cn.meltavo.vpass.comp.PullCardsListener;
import cn.meltavo.vpass.comp.PullCardsPackage;
import cn.meltavo.vpass.comp.QqShareAuth;
import cn.meltavo.vpass.comp.RenrenOauth;
import cn.meltavo.vpass.comp.ShakeListener;
import cn.meltavo.vpass.comp.StampSize;
import cn.meltavo.vpass.comp.TaskCallback;
import cn.meltavo.vpass.comp.WeiboOauth;
import cn.meltavo.vpass.input.InputFlow;
import cn.meltavo.vpass.input.StepListener;
import cn.meltavo.vpass.service.MsgService;
import cn.meltavo.vpass.util.CommonUtils;
import cn.meltavo.vpass.util.DateFormatter;
import cn.meltavo.vpass.vo.Card;
import cn.meltavo.vpass.vo.Logs;
import cn.meltavo.vpass.vo.Region;
import cn.meltavo.vpass.vo.StampOffData;
import cn.meltavo.vpass.vo.Template;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import image.loader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Clicks on the views registered in onCreate come back through onClick, which switches on the view
 * id. Each click resets backPressCount, so the two-press exit in exitOnBack starts over after any
 * other tap.
 */
public class CardsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Cache key for the templates table, set in onCreate from CommonUtils.crc64 of a fixed string.
     * Unlike cardListCacheKey, it does not include the version code, so cached templates carry
     * over between app versions.
     */
    static long templateCacheId;
    /**
     * Static, so the static helpers cacheTemplates and convertPasses and every instance share one
     * table keyed by template id. onCreate replaces it with the cached table when one loads, and
     * with an empty table otherwise.
     */
    static Hashtable templates = new Hashtable();
    TextView updateTimeView;
    TextView termsView;
    TextView shareLeftView;
    TextView givenRightView;
    ImageView arrowDownView;
    RotateAnimation arrowDownAnimation;
    RotateAnimation arrowUpAnimation;
    private TranslateAnimation shakeAnimation;
    View repeatPromptView;
    View guideView;
    private View topListView;
    private View topInfoView;
    private View mainLayoutView;
    View stampFrameView;
    View moneyFrameView;
    private View payRecordTabView;
    View pinFrameView;
    View payResultFrameView;
    View procTopView;
    View remainContentView;
    View infoSplitLineView;
    View payRecordView;
    View topMenuView;
    View detailProgressView;
    View shareWeiboView;
    View shareQqView;
    TextView msgCountView;
    View stampCodeView;
    ImageView stampCodeImage;
    TextView stampCodeText;
    TextView stampPromptText;
    TextView stampTitleText;
    TextView procPromptText;
    TextView remainResultText;
    TextView remainValueText;
    TextView payResultText;
    TextView payTimeText;
    EditText inputEditText;
    /**
     * Text shown as the paid amount by the showRemain command, formatted with one of two suffixes
     * chosen by countBased.
     */
    String inputAmount;
    /**
     * Holds either the code or amount being entered, read with a String cast or toString, or,
     * after loadVerifyCommands, the cmds array of the last verify result. showVerifyResult queues
     * it only when it is a String[], and resetInput sets it back to null.
     */
    Object inputValue;
    IWXAPI wxApi;
    String shareUrl;
    View shareRrView;
    View shareWxFriendsView;
    private View shareWxView;
    private View shareSmsView;
    private View shareQrView;
    private View givenView;
    View useProcView;
    View welcomeCommentView;
    View shareCardButton;
    View deleteCardButton;
    View hiddenCardView;
    View hiddenCardsIcon;
    View verifyResultView;
    View remainTopView;
    View cardsShowView;
    private CheckBox givenCheckBox;
    Button procOkButton;
    Button procCancelButton;
    Button useButton;
    Button procCloseButton;
    DetailLinearLayout procArea;
    MerchantLayout merchantLayout;
    MerchantLayout branchLayout;
    ListView recordList;
    ScrollView detailScroll;
    View shareFrameView;
    /**
     * Chooses the count-style texts over the money-style texts in showRemain and in the limit
     * checks under the proc OK button.
     */
    boolean countBased;
    ZenvaVanManager cardController;
    Card welcomeCard;
    /** 消息推送服务 */
    MsgService msgService;
    /**
     * Result of bindService, kept so that onDestroy only unbinds when the bind call succeeded.
     */
    private boolean msgServiceBound;
    private TranslateAnimation showMenuAnimation;
    private TranslateAnimation hideMenuAnimation;
    protected Handler handler;
    boolean sending;
    GridView pinGridView;
    boolean pendingFlag;
    LocationClient locationClient;
    private VPassApp app;
    CardsPackage cardsPackage;
    PullCardsPackage pullCardsPackage;
    CardView cardView;
    View cardInfoView;
    Card currentCard;
    /**
     * Position of currentCard in cards. updateAfterVerify, moveCardToGroup and handleSchemeIntent
     * move it, and saveCardList writes currentCard back at this index, so it must stay inside the
     * list while a card is open.
     */
    int currentIndex;
    /**
     * Counts back presses for exitOnBack. It is reset to 0 on every onClick.
     */
    int backPressCount;
    /** 中部自定义弹出警告框 */
    private TextView alertText;
    /**
     * Cache key for the card list, built in onCreate from a fixed string plus the version code, so
     * each app version reads and writes its own cached list.
     */
    long cardListCacheKey;
    /** 加载数据等待框 */
    ProgressDialog loadingDialog;
    private ImageLoader imageLoaderWall;
    private ImageLoader imageLoaderWallBg;
    private StampSize wallStampSize;
    private StampSize wallBgStampSize;
    Tracker tracker;
    ProgressBar refreshProgress;
    TextView refreshTitle;
    /**
     * The displayed card list, in the same order as cardsPackage's items. Inserts, removals and
     * moves here are mirrored on cardsPackage (insertItems, moveItem, animateTo, scrollToPosition)
     * and saved under cardListCacheKey.
     */
    ArrayList cards = new ArrayList();
    InputFlow inputFlow = InputFlow.getInstance();
    StampOffData stampData = null;
    private CardImageCallback cardImageCallback = new CardImageCallback();
    boolean busy = false;
    /**
     * Digits typed for a code. appendInput checks each append against pinPattern, so the buffer
     * holds one to eight digits. resetInput, showVerifyResult and the delete-input button empty it
     * together with inputEditText.
     */
    StringBuffer pinBuffer = new StringBuffer();
    /**
     * The integer part is 0 or up to four digits without a leading zero, and an optional one- or
     * two-digit fraction may follow. For example, 9999.99 and 0.5 match, while 10000 and 05 do
     * not.
     */
    String amountPattern = "^(0|[1-9]{1}[0-9]{0,3})(.[0-9]{1,2})?$";
    /**
     * Used with String.matches, which must match the whole string, so only strings of one to eight
     * digits pass.
     */
    String pinPattern = "[0-9]{1,8}$";
    /**
     * Set when an amount is submitted, shown by showRemain as yyyy.MM.dd HH:mm, and reset to 0 by
     * showTopMenu.
     */
    long payTime = 0L;
    int greenColor = Color.parseColor("#ff85ca00");
    TranslateAnimation remainAnimation = null;
    AlphaAnimation updateAnimation = null;
    /**
     * Side length in pixels of the chat-share thumbnail. It starts at 120 and is lowered by 20
     * each time a thumbnail comes out larger than maxThumbLength. Nothing in this class raises it
     * again, so later shares keep the smaller size.
     */
    int thumbSize = 120;
    /**
     * Upper bound in bytes for the PNG thumbnail data attached to a chat share.
     */
    private final int maxThumbLength = 30000;
    boolean giving = false;
    int newCardCount = 0;
    /**
     * Member ids in the order their cards were first claimed. moveCardToGroup uses a card's
     * position here to order groups. A new id is added only when no card already in cards carries
     * it.
     */
    ArrayList claimedIds = new ArrayList();
    String useLabel = "\u6211\u8981\u4f7f\u7528";
    String loginLabel = "\u767b\u5f55\u5fae\u62a4\u7167";
    int maskColor = Color.parseColor("#4d000000");
    boolean sequenceEnabled = false;
    /**
     * Key in a card's extras that holds its member id. It is used for grouping, duplicate checks
     * and claim order.
     */
    String memberIdKey = "a_m_id";
    TaskCallback refreshCallback = new CardsRefreshCallback(this);
    CardsProvider cardsProvider = new CardListCallback(this);
    private PullCardsListener pullListener = new CardsPullListener(this);
    private LogoutCallback logoutCallback = new LogoutCallback(this);
    private ServiceConnection msgServiceConnection = new CardServiceConnection(this);
    /**
     * Cards claimed while a card was open. clearPendingCards puts them at the front of cards, so
     * it must be non-null when that runs.
     */
    ArrayList pendingList = null;
    String pendingCode = null;
    boolean bindPending = false;
    private TaskCallback passByCodeCallback = new ReceiveCardsCallback(this);
    private GiftCardCallback giftCardCallback = new GiftCardCallback(this);
    TaskCallback deleteCallback = new DeleteCardCallback(this);
    private ShareCallback shareInfoCallback = new ShareCallback(this);
    ResetUiCallback resetUiCallback = new ResetUiCallback(this);
    Runnable refreshCardTask = new CardListLoader(this);
    int detailImageSize = 0;
    private TaskCallback versionInfoCallback = new VersionCheckCallback(this);
    private BaseAdapter numberKeypadAdapter = new NumberKeypadAdapter(this);
    private AdapterView.OnItemClickListener numberKeyClickListener = new NumberKeyClickListener(this);
    private BaseAdapter pinDotAdapter = new PinDotAdapter(this);
    private BaseAdapter pinKeypadAdapter = new PinKeypadAdapter(this);
    Runnable pinCheckTask = new PinCheckRunnable(this);
    private AdapterView.OnItemClickListener pinKeyClickListener = new PinKeyClickListener(this);
    private TaskCallback externalInfoCallback = new CardQueryCallback(this);
    Logs[] logs = null;
    BaseAdapter logAdapter = new LogAdapter(this);
    private final String scanLabel = "\u626b\u63cf\u9a8c\u8bc1";
    SpannableStringBuilder spannableText = null;
    private final String payLabel = "\u5237\u5361\u652f\u4ed8";
    private final String deductLabel = "\u6263\u51cf\u6b21\u6570";
    private final String inputCodeLabel = "\u8f93\u5165\u9a8c\u8bc1\u7801";
    private final String inputPinLabel = "\u8f93\u5165\u51ed\u8bc1\u4f7f\u7528\u5bc6\u7801";
    private final String verifySuccessText = "\u9a8c\u8bc1\u6210\u529f";
    private final String verifyFailText = "\u9a8c\u8bc1\u5931\u8d25";
    private final String detailLabel = "\u8be6\u60c5";
    private final String recordLabel = "\u8bb0\u5f55";
    private final String verifyCodeLabel = "\u9a8c\u8bc1\u7801";
    private final String okLabel = "\u786e\u5b9a";
    private final String closeLabel = "\u5173\u95ed";
    private final String shareLabel = "\u5206\u4eab";
    private final String giveLabel = "\u8d60\u9001";
    private final String backLabel = "\u8fd4\u56de";
    private final String cancelLabel = "\u53d6\u6d88";
    int pinLength = 0;
    /**
     * Cleared together with pinLength and the PIN grid's cells by clearPinInput.
     */
    StringBuffer pinPanelBuffer = new StringBuffer();
    private StepListener stepListener = new CardStateHandler(this);
    /**
     * Commands from a successful verify. showVerifyResult fills the queue in the order the result
     * lists them and then calls commandRunner.scheduleNext.
     */
    ArrayList commandQueue = new ArrayList();
    ActionQueueRunner commandRunner = new ActionQueueRunner(this);
    private CompoundButton.OnCheckedChangeListener givenCheckChangeListener = new ShareSwitchListener(this);
    /**
     * Set to 1 by result handlers and to 2 by the hidden-cards toggle, just before resetToList.
     * resetToList itself does not read it.
     */
    int refreshMode = 0;
    Runnable delayedRefreshTask = new HideProgressTask(this);
    private View.OnClickListener regionClickListener = new WelcomeRegionClickListener(this);
    private BDLocationListener locationListener = new LocationReceiver(this);
    private final Uri smsUri = Uri.parse("content://sms");
    /**
     * The %s is filled with lastSmsId, so a query reads only rows newer than the last one seen and
     * of type 2, which the platform SMS store uses for sent messages.
     */
    private final String smsSelection = " _id> %s and type=2";
    private final String[] smsProjection = new String[] { "_id", "protocol" };
    /**
     * Highest sent-message id seen so far. The checkNewSms call at the end of onCreate sets it as
     * a baseline, so the check after an SMS gift only reports messages sent since then.
     */
    private int lastSmsId = 0;
    private VerifyListener cardEventListener = new VerifyResultHandler(this);
    /**
     * Requests one run of updateMerchantLocation. That method clears the flag whether or not
     * coordinates are known.
     */
    boolean needLocationUpdate = false;
    /** Whether the launch intent's deep link has been handled. */
    boolean intentHandled = false;
    private ShakeListener shakeListener = new ShakeLocationListener(this);

    void handleSchemeIntent(Intent intent) {
        intentHandled = true;
        if (checkLogin(this) && intent != null) {
            Uri uri = intent.getData();
            if (uri != null && uri.getScheme().equals("zenvavan") && uri.getHost().equals("cards")) {
                String code = uri.getQueryParameter("code");
                if (code != null && code.length() > 0) {
                    PassApi.getPassByMessenger(this, code, passByCodeCallback);
                } else {
                    String passId = uri.getQueryParameter("passId");
                    if (passId != null && passId.length() > 0) {
                        int count = cards.size();
                        for (int i = 0; i < count; i++) {
                            Card card = (Card) cards.get(i);
                            if (card.cardId.equals(passId)) {
                                currentCard = card;
                                currentIndex = i;
                                // The stack is scrolled to the card before snapTo opens it. The
                                // return stops at the first card with this id, so a later
                                // duplicate is ignored.
                                cardsPackage.scrollToIndex(i);
                                cardsPackage.snapTo(i);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Frees the bitmap behind a drawable, after which the drawable must not be drawn again. A null
     * drawable or bitmap is skipped.
     */
    static void recycleDrawable(BitmapDrawable drawable) {
        if (drawable != null) {
            Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Reads the layoutArray entry of a reply, builds one Template per element and stores it by
     * templateId, so a later entry with the same id replaces an earlier one. The whole table is
     * written to the cache after each template. An absent or empty array leaves the table as it
     * was. This must run before convertPasses on the same reply, because buildCard looks up
     * templates in this table.
     */
    public static final void cacheTemplates(RequestParams result) {
        Object[] layoutsArray = (Object[]) result.get("layoutArray");
        if (layoutsArray != null && layoutsArray.length > 0) {
            for (Object layout : layoutsArray) {
                Template template = PassApi.buildTemplate((RequestParams) layout);
                templates.put(template.templateId, template);
                AppInitializer.save(templateCacheId, templates);
            }
        }
    }

    /**
     * Adds a key's text to pinBuffer. Position 9 is ignored entirely. For positions below 9, a
     * lone "0" is dropped first unless allowLeadingZero is set, so typing 0 then 5 gives "5"
     * rather than "05". The append happens only if the result still matches pinPattern: with
     * "1234567" in the buffer an "8" is taken, but a ninth digit, or any non-digit text, is
     * refused and the buffer is left unchanged.
     */
    void appendInput(TextView view, int position, boolean allowLeadingZero) {
        if (position != 9) {
            if (!allowLeadingZero && pinBuffer.toString().equals("0") && position < 9) {
                pinBuffer.setLength(0);
            }
            if ((pinBuffer.toString() + view.getText().toString()).matches(pinPattern)) {
                pinBuffer.append(view.getText());
            }
        }
    }

    /**
     * Applies a successful verify reply to the list. The commands are loaded into inputValue
     * first, and any extra passes (size of them) are inserted at currentIndex, which pushes the
     * opened card down by size. The opened card is then rebuilt from passCurrent at its new slot,
     * currentIndex catches up, and the card view is rebound. The list is saved and the commands
     * are handed to inputFlow last, after all list changes.
     */
    void updateAfterVerify(RequestParams result) {
        loadVerifyCommands();
        tracker.trackEvent("appointment_android", "select", "verify_success", 1L);
        int size;
        // A reply without a size entry counts as zero extra passes, so nothing is inserted and
        // currentIndex stays where it is.
        if (result.has("size")) {
            size = result.getInt("size");
        } else {
            size = 0;
        }
        if (size > 0) {
            cacheTemplates(result);
            Object[] passesArray = (Object[]) result.get("passArray");
            if (passesArray != null && passesArray.length > 0) {
                ArrayList list = new ArrayList();
                convertPasses(passesArray, list);
                cards.addAll(currentIndex, list);
            }
        }
        // layoutCurrent is stored before passCurrent is built, so that buildCard finds the opened
        // card's template in the table.
        RequestParams passCurrent = (RequestParams) result.get("passCurrent");
        RequestParams layoutCurrent = (RequestParams) result.get("layoutCurrent");
        if (layoutCurrent != null) {
            Template template = PassApi.buildTemplate(layoutCurrent);
            templates.put(template.templateId, template);
            AppInitializer.save(templateCacheId, templates);
        }
        if (passCurrent != null) {
            currentCard = null;
            logs = null;
            // Example: with currentIndex 2 and size 3, the new passes fill slots 2 to 4, the
            // opened card now sits at 5, and this set replaces it there. Its stamp data and logs
            // are refreshed from the new card, and the record list is told to redraw.
            Card card = currentCard = PassApi.buildCard(passCurrent, templates);
            stampData = currentCard.stampOff;
            cards.set(currentIndex + size, card);
            logs = currentCard.logs;
            logAdapter.notifyDataSetChanged();
        }
        if (size > 0) {
            cardView.setVisibility(View.VISIBLE);
            pullCardsPackage.setVisibility(View.VISIBLE);
            // Mirrors the list insert on the stack so that its items line up with cards again.
            cardsPackage.insertItems(currentIndex, size);
        }
        currentIndex += size;
        // currentCard must be non-null here; it comes either from passCurrent or from the card
        // that was already open.
        cardView.bind(currentCard, currentIndex, currentCard.enabled);
        AppInitializer.save(cardListCacheKey, cards);
        submitCommands();
    }

    /** 把卡片移到同一会员标识的卡片所在的位置 */
    void moveCardToGroup(Card card) {
        // The card is removed first, so from currentIndex onward the indices now point at the
        // cards that followed it.
        cards.remove(currentIndex);
        int size = cards.size();
        String memberId = card.extras.getString(memberIdKey);
        int index = currentIndex;
        int firstIndex = -1;
        int targetIndex = -1;
        boolean notFound;
        // Scans forward over cards that have extras and are not enabled. A disabled card with the
        // same member id ends the scan at its own index, so the moved card will go just before it.
        // Otherwise firstIndex keeps the first disabled card seen and targetIndex the last. A card
        // without extras in the final slot becomes the target only when no disabled card was seen
        // before it.
        while (true) {
            if (index >= size) {
                notFound = true;
                break;
            }
            Card item = (Card) cards.get(index);
            if (item.extras != null) {
                String itemMemberId = item.extras.getString(memberIdKey);
                if (!item.enabled) {
                    if (itemMemberId.equals(memberId)) {
                        targetIndex = index;
                        notFound = false;
                        break;
                    }
                    if (firstIndex == -1) {
                        firstIndex = index;
                        targetIndex = index;
                    } else {
                        targetIndex = index;
                    }
                }
            } else if (targetIndex == -1 && index == size - 1) {
                targetIndex = index;
            }
            index++;
        }
        // With no same-member card, the search starts at the first disabled card, or at the
        // fallback target. It steps past cards whose member id was claimed earlier than this
        // card's, and stops at the first one claimed at the same rank or later. Example:
        // claimedIds [A, B, C], moving a card of C, and cards from firstIndex ranked 0, 1 and 3
        // give a slot just before the rank-3 card. A card whose id is not in claimedIds has rank
        // -1 and stops at the first claimed card.
        if (notFound) {
            if (firstIndex == -1) {
                firstIndex = targetIndex;
            }
            int groupIndex = card.extras != null ? indexOfClaimedId(card.extras.getString(memberIdKey)) : -1;
            for (int i = firstIndex; i < size - 1; i++) {
                Card item = (Card) cards.get(i);
                int itemGroupIndex;
                if (item.extras != null) {
                    itemGroupIndex = indexOfClaimedId(item.extras.getString(memberIdKey));
                } else {
                    itemGroupIndex = -1;
                }
                if (itemGroupIndex >= 0) {
                    if (groupIndex <= itemGroupIndex) {
                        break;
                    }
                    firstIndex = i + 1;
                }
            }
        } else {
            firstIndex = targetIndex;
        }
        // The card is put back and saved only when the slot is at or after its old position.
        // moveItem runs only for a real move, and currentIndex then follows the card.
        if (firstIndex >= currentIndex) {
            cards.add(firstIndex, card);
            AppInitializer.save(cardListCacheKey, cards);
            if (firstIndex > currentIndex) {
                cardsPackage.moveItem(currentIndex, firstIndex);
            }
            currentIndex = firstIndex;
        }
    }

    /**
     * Runs one command from a verify result. "set key=value" changes the status or an extras
     * entry; "tips" shows a toast; "dialog" opens the alert dialog; "showRemain" shows the balance
     * panel; "update key=true|false" shows or hides one region; "list" with an empty value closes
     * the panel. For set and update, the value must contain "=" with text after it, because
     * pair[1] is read directly.
     */
    void handleCommand(String command, String value) {
        if (command.equals("set")) {
            String[] pair = value.split("=");
            String key = pair[0];
            String keyValue = pair[1];
            if (key.equals("status")) {
                currentCard.cardType = Integer.parseInt(keyValue);
                // Status 4 disables the use button, hides sharing, marks the card view, and posts
                // a list refresh to run after this command.
                if (currentCard.cardType == 4) {
                    useButton.setEnabled(false);
                    useButton.setTextColor(Color.GRAY);
                    shareCardButton.setVisibility(View.GONE);
                    cardView.setStatus(currentCard.cardType);
                    handler.post(refreshCardTask);
                }
            } else if (currentCard.extras != null) {
                currentCard.extras.put(key, keyValue);
            }
            // This runs for every set, including an extras key that is dropped because the card
            // has no extras, and it writes currentCard back at currentIndex.
            saveCardList();
            cardsPackage.recycleSelected();
        } else if (command.equals("tips")) {
            Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
        } else if (command.equals("dialog")) {
            showAlert(value, true);
        } else if (command.equals("showRemain")) {
            moneyFrameView.setVisibility(View.GONE);
            pinFrameView.setVisibility(View.GONE);
            stampFrameView.setVisibility(View.GONE);
            payResultFrameView.setVisibility(View.VISIBLE);
            detailScroll.setVisibility(View.GONE);
            recordList.setVisibility(View.GONE);
            shareFrameView.setVisibility(View.GONE);
            // Example: with countBased set and inputAmount "3", the text is "3" followed by the
            // count suffix; otherwise the money suffix is used.
            String amountText = String.format(countBased ? "%s\u6b21" : "%s\u5143", inputAmount);
            // value names the extras key that holds the remaining balance; a null value shows an
            // empty balance.
            String remain = value != null ? (String) currentCard.extras.get(value) : "";
            String time = DateFormatter.format(new Date(payTime), "yyyy.MM.dd HH:mm");
            payResultText.setText(amountText);
            payTimeText.setText(time);
            remainResultText.setText(countBased ? "\u5269\u4f59\u6b21\u6570" : "\u51ed\u8bc1\u4f59\u989d");
            remainValueText.setText(String.format(countBased ? "%s\u6b21" : "%s\u5143", remain));
            if (remainAnimation == null) {
                // Built once and reused. The panel starts 222 parent heights above its place and
                // slides down into position over 500 ms.
                remainAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
                        0.0F, Animation.RELATIVE_TO_PARENT, -222.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
                remainAnimation.setDuration(500L);
            }
            remainTopView.setVisibility(View.VISIBLE);
            remainContentView.setVisibility(View.VISIBLE);
            remainContentView.startAnimation(remainAnimation);
            cardsPackage.recycleSelected();
        } else {
            if (command.equals("update")) {
                String[] pair = value.split("=");
                String key = pair[0];
                String keyValue = pair[1];
                int childCount = cardView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = cardView.getChildAt(i);
                    // The target child is found by comparing its view tag with the key. A key that
                    // matches no child ends the method at the return below without changes.
                    if (key.equals(child.getTag())) {
                        if (updateAnimation == null) {
                            // Built once: a fade from 0 to 1 over 500 ms, repeated three times in
                            // reverse, so the region blinks for four passes, about two seconds.
                            updateAnimation = new AlphaAnimation(0.0F, 1.0F);
                            updateAnimation.setDuration(500L);
                            updateAnimation.setRepeatCount(3);
                            updateAnimation.setRepeatMode(Animation.REVERSE);
                        }
                        boolean visible = Boolean.parseBoolean(keyValue);
                        Region[] regions = currentCard.template.regions;
                        // Child i is paired with region i+1 of the card's template. The visible
                        // flag is changed on that template object before the card list is saved.
                        regions[i + 1].visible = visible;
                        if (visible) {
                            child.setVisibility(View.VISIBLE);
                        } else {
                            child.setVisibility(View.GONE);
                        }
                        child.startAnimation(updateAnimation);
                        cardsPackage.recycleSelected();
                        saveCardList();
                        return;
                    }
                }
                return;
            }
            if (command.equals("list") && (value == null || value.length() <= 0)) {
                // "list" closes the panel only when its value is empty; any other value is
                // ignored.
                showTopMenu(true);
            }
        }
    }

    /**
     * A null message falls back to a default text formatted with the version. With force 0 the
     * user gets a button to postpone; with any other value there is no such button, and cancelling
     * the dialog goes to FinishOnCancelListener.
     */
    void showUpdateDialog(String version, String url, String message, int force) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\u66f4\u65b0\u63d0\u9192");
        builder.setMessage(message == null
                ? String.format("\u6709\u65b0\u7248\u672c%s\u53ef\u4ee5\u66f4\u65b0\uff0c\u662f\u5426\u7acb\u5373\u66f4\u65b0\uff1f",
                        version) : message);
        builder.setPositiveButton(okLabel, new UpdateClickListener(this, url));
        if (force == 0) {
            builder.setNegativeButton("\u4ee5\u540e\u518d\u8bf4", null);
        } else {
            builder.setOnCancelListener(new FinishOnCancelListener(this));
        }
        builder.create().show();
    }

    /**
     * Builds a web-page share for the chat client. The timeline flag selects the text, the
     * full-size thumbnail and scene 1; otherwise a gift or share text, a scaled thumbnail and
     * scene 0 are used. A thumbnail is taken from the image cache only when the loader has no
     * error recorded for imageUrl, and shareUrl is kept so that a cancelled gift can be reported
     * back later.
     */
    void shareToWeixin(String title, String merchant, String desc, String url, String imageUrl,
            boolean timeline) {
        Bitmap thumb = null;
        shareUrl = url;
        WXMediaMessage message;
        if (timeline) {
            String text = String.format("\u5206\u4eab\u4e00\u5f20%s\u7684%s\u7535\u5b50\u5238\u7ed9\u4f60\u3002", merchant,
                    title);
            if (ImageLoader.getInstance(this).getCache().getError(imageUrl) == null) {
                thumb = ImageLoader.getInstance(this).getCache().getBitmap(imageUrl);
            }
            WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = url;
            message = new WXMediaMessage(webPage);
            message.title = text;
            message.description = text;
            if (thumb != null) {
                // The cached bitmap is copied to ARGB_8888 before PNG encoding, and the copy is
                // attached at full size.
                message.thumbData = CommonUtils.bitmapToPngBytes(thumb.copy(Bitmap.Config.ARGB_8888, false));
            }
        } else {
            // giving selects the gift text over the share text; the same flag later decides
            // whether a returned result counts as a gift.
            String text = giving
                    ? "\u6765\u81ea\u597d\u53cb\u7684\u8d60\u9001\uff0c\u8bf7\u572848\u5c0f\u65f6\u5185\u53ca\u65f6\u70b9\u51fb\u9886\u53d6"
                    : "\u6765\u81ea\u597d\u53cb\u7684\u5206\u4eab\uff0c\u8bf7\u70b9\u51fb\u9886\u53d6";
            WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = url;
            message = new WXMediaMessage(webPage);
            message.title = text;
            // The description packs merchant, title and description, separated by "|".
            message.description = String.format("%s|%s|%s", merchant, title, desc);
            Bitmap image;
            if (ImageLoader.getInstance(this).getCache().getError(imageUrl) == null) {
                image = ImageLoader.getInstance(this).getCache().getBitmap(imageUrl);
            } else {
                image = null;
            }
            if (image != null) {
                // The image is scaled to a thumbSize square. If the PNG is over maxThumbLength
                // bytes, it is scaled once more 20 px smaller; for example, 120 px becomes 100 px
                // and the 100 px result is attached.
                message.thumbData = CommonUtils.bitmapToPngBytes(Bitmap.createScaledBitmap(image, thumbSize, thumbSize, true));
                if (message.thumbData.length > maxThumbLength) {
                    message.thumbData = null;
                    thumbSize -= 20;
                    message.thumbData = CommonUtils.bitmapToPngBytes(Bitmap.createScaledBitmap(image, thumbSize, thumbSize,
                            true));
                }
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A timestamp keeps each request's transaction string distinct.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // In the chat SDK, scene 1 posts to the timeline and 0 sends to a chat.
        req.scene = timeline ? 1 : 0;
        wxApi.sendReq(req);
    }

    /**
     * A non-empty cardId means the claim was a repeat. The existing card is then named in a toast
     * and, unless noScroll is set, scrolled to and marked with a shaking prompt at its offset.
     * Otherwise newCards go to the front of the list. Their member ids are recorded in claimedIds
     * when no card in the list carries them yet, and the caller's list is emptied afterwards.
     */
    final void addClaimedCards(String cardId, ArrayList newCards, boolean fromLbs, boolean noScroll) {
        if (cardId != null && cardId.length() > 0) {
            int index = findCardIndex(cardId);
            if (index >= 0) {
                Toast.makeText(this,
                        "\u62b1\u6b49\uff0c\u4f60\u5df2\u7ecf\u9886\u53d6\u8fc7\u6b64\u5361\u6216\u8be5\u6d3b\u52a8\u5df2\u7ecf\u505c\u6b62\uff01",
                        Toast.LENGTH_SHORT).show();
                if (!noScroll) {
                    cardsPackage.scrollToIndex(index);
                    if (repeatPromptView == null) {
                        // The prompt view is looked up on first use and kept.
                        repeatPromptView = findViewById(R.id.tv_repeatprompt);
                    }
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) repeatPromptView.getLayoutParams();
                    params.topMargin = cardsPackage.getItemOffset(index);
                    repeatPromptView.setLayoutParams(params);
                    repeatPromptView.setVisibility(View.VISIBLE);
                    repeatPromptView.startAnimation(shakeAnimation);
                }
            }
        } else if (newCards != null && newCards.size() > 0) {
            int size = newCards.size();
            for (int i = 0; i < size; i++) {
                Card card = (Card) newCards.get(i);
                if (card.extras != null) {
                    String memberId = card.extras.getString(memberIdKey);
                    if (!containsCard(memberId)) {
                        claimedIds.add(memberId);
                    }
                }
            }
            // New cards keep their own order at the front, and every existing card moves down by
            // size.
            cards.addAll(0, newCards);
            // Images still loading refresh their cards by index, so those indices move down too.
            ArrayList pending = cardView.getPendingIndices();
            for (int i = 0; i < pending.size(); i++) {
                pending.set(i, (Integer) pending.get(i) + size);
            }
            AppInitializer.save(cardListCacheKey, cards);
            // Scrolls to position size, the first card after the inserted block; this happens
            // before newCards is cleared.
            cardsPackage.scrollToPosition(newCards.size());
            newCards.clear();
            if (!fromLbs) {
                // fromLbs suppresses the success toast.
                Toast.makeText(this, "\u9886\u53d6\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Dialog 4 is created once by onCreateDialog with alertText as its view, so the text and
     * gravity set here appear in the reused dialog each time it is shown.
     */
    void showAlert(String text, boolean center) {
        alertText.setText(text);
        alertText.setGravity(center ? Gravity.CENTER : Gravity.LEFT);
        showDialog(4);
    }

    /**
     * Toggles between the list bar and the card-info bar, and shows the delete button again if an
     * earlier step hid it.
     */
    void setTopListVisible(boolean isVisible) {
        if (isVisible) {
            topListView.setVisibility(View.VISIBLE);
            if (deleteCardButton.getVisibility() == View.GONE) {
                deleteCardButton.setVisibility(View.VISIBLE);
            }
            topInfoView.setVisibility(View.GONE);
        } else {
            topListView.setVisibility(View.GONE);
            topInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the top menu, then opens procArea on the given frame while the main layout slides in.
     * The slide animation is built on the first call from the menu's measured height and then
     * reused, so it keeps that first height. collapseListener is set so that a later collapse
     * reports to resetUiCallback, and extraHeight tells procArea how much room the panel's top bar
     * takes.
     */
    void showDetail(boolean reveal, View frame) {
        int menuHeight = topMenuView.getMeasuredHeight();
        topMenuView.setVisibility(View.GONE);
        if (showMenuAnimation == null) {
            showMenuAnimation = new TranslateAnimation(0.0F, 0.0F, menuHeight, 0.0F);
            showMenuAnimation.setDuration(500L);
        }
        procArea.collapseListener = resetUiCallback;
        procArea.extraHeight = procTopView.getMeasuredHeight();
        procArea.reveal(reveal, frame);
        mainLayoutView.startAnimation(showMenuAnimation);
    }

    /**
     * Appends one Card per pass, resolving templates from the static table. cacheTemplates must
     * have run first for any new layouts.
     */
    static final void convertPasses(Object[] passesArray, ArrayList targetList) {
        for (Object pass : passesArray) {
            targetList.add(PassApi.buildCard((RequestParams) pass, templates));
        }
    }

    /**
     * Returns true when a user is stored. Otherwise it starts the login screen with request code 8
     * and returns false; the CLEAR_TOP and SINGLE_TOP flags reuse a login activity already on the
     * stack. The case 8 handler in onActivityResult acts on the login result.
     */
    static final boolean checkLogin(Activity activity) {
        boolean loggedIn;
        if (UserPrefs.getInstance(activity).getUser() == null) {
            Intent intent = new Intent(activity, LoginMobileActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivityForResult(intent, 8);
            loggedIn = false;
        } else {
            loggedIn = true;
        }
        return loggedIn;
    }

    /**
     * Looks for the "errorbind:" marker, which is 10 characters long, and logs out with the text
     * after it as logoutCallback's message. Example: "x errorbind:abc" finds the marker at 2,
     * starts at 12 and passes "abc". It returns false when there is no marker, and no logout
     * happens then.
     */
    boolean handleBindError(String errorString) {
        int errorIndex = errorString.indexOf("errorbind:");
        boolean handled;
        if (errorIndex >= 0) {
            errorIndex += 10;
            String message = errorString.substring(errorIndex);
            logoutCallback.message = message;
            PassApi.logout(this, logoutCallback);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Draws the QR code for the open card's stamp data. The data and code go to cardController
     * first, and the shown code is read back from getExtraInfo. Nothing changes when stampData is
     * null.
     */
    void showStampCode() {
        if (stampData != null) {
            tracker.trackView("page_mcard_detail");
            cardController.setVerifyData(currentCard.cardId, stampData.data, stampData.code);
            if (detailImageSize == 0) {
                // The image side is computed on first use as two fifths of the panel width, for
                // example 600 px gives 240 px. It is kept for later cards.
                detailImageSize = procArea.getMeasuredWidth() * 2 / 5;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stampCodeImage.getLayoutParams();
                if (params == null) {
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                params.width = detailImageSize;
                params.height = detailImageSize;
                stampCodeImage.setLayoutParams(params);
            }
            // The previous QR bitmap is recycled before a new one replaces it, so only one stays
            // in memory. This assumes the background is a BitmapDrawable.
            BitmapDrawable background = (BitmapDrawable) stampCodeImage.getBackground();
            if (background != null) {
                Bitmap bitmap = background.getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            if (stampData != null) {
                stampCodeView.setVisibility(View.VISIBLE);
                String code = cardController.getExtraInfo();
                stampCodeImage.setBackgroundDrawable(new BitmapDrawable(CommonUtils.createQrCode(code, detailImageSize,
                        detailImageSize)));
                int commaIndex = code.indexOf(",");
                // Only the part before the first comma is shown: "12345,abc" shows "12345". A
                // comma at index 0, or no comma, shows the whole string.
                String shownCode = commaIndex > 0 ? code.substring(0, commaIndex) : code;
                stampCodeText.setText(shownCode);
            } else {
                stampCodeImage.setBackgroundDrawable(null);
                stampCodeText.setText(null);
                stampCodeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Without a valid session, the bind screen opens in share-only mode with request code 9, and
     * case 9 starts FollowWeiboTask after a successful bind. With a valid session the task starts
     * at once.
     */
    void shareWithPhoto() {
        if (!new WeiboOauth(this).isSessionValid()) {
            Intent intent = new Intent(this, WeiboBindActivity.class);
            intent.putExtra("onlyShare", true);
            intent.putExtra("weiboType", 0);
            startActivityForResult(intent, 9);
        } else {
            new FollowWeiboTask(this).execute(new String[] { "zenvavan\u5fae\u62a4\u7167" });
        }
    }

    /**
     * Empties the PIN cells and puts the white PIN prompt back.
     */
    void resetPinPrompt() {
        clearPinInput();
        procPromptText.setTextColor(Color.WHITE);
        procPromptText.setText(inputPinLabel);
    }

    /**
     * Returns 0 when the package is not found; the result feeds cardListCacheKey.
     */
    private int getVersionCode() {
        int versionCode;
        try {
            versionCode = getPackageManager().getPackageInfo(getClass().getPackage().getName(),
                    PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = 0;
        }
        return versionCode;
    }

    /**
     * Index of the first card with this id, or -1.
     */
    private int findCardIndex(String passId) {
        for (int i = 0; i < cards.size(); i++) {
            if (passId.equals(((Card) cards.get(i)).cardId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The mode is stored on the shared callback before the request, so the reply is handled for
     * the share target that was picked. A second request before the reply overwrites it. onResume
     * also reads the mode to label chat shares. Nothing is sent when no card is open.
     */
    private void requestShareInfo(int mode) {
        if (currentCard != null) {
            shareInfoCallback.mode = mode;
            RequestParams params = new RequestParams();
            params.put("passId", currentCard.cardId);
            PassApi.execute(this, params, "getPassShareInfo", shareInfoCallback);
        }
    }

    /**
     * Closes the panel and slides the main layout back. payTime is cleared so that the next
     * payment starts fresh. The slide is built once from the menu's measured height, and fillAfter
     * keeps the layout at its end position. pendingDismiss is handed to resetUiCallback, which
     * collapse reports to.
     */
    void showTopMenu(boolean pendingDismiss) {
        payTime = 0L;
        topMenuView.setVisibility(View.VISIBLE);
        detailProgressView.setVisibility(View.GONE);
        if (hideMenuAnimation == null) {
            int menuHeight = topMenuView.getMeasuredHeight();
            hideMenuAnimation = new TranslateAnimation(0.0F, 0.0F, -menuHeight, 0.0F);
            hideMenuAnimation.setFillAfter(true);
            hideMenuAnimation.setDuration(500L);
        }
        resetUiCallback.pendingDismiss = pendingDismiss;
        procArea.collapseListener = resetUiCallback;
        procArea.collapse();
        procArea.setVisibility(View.GONE);
        mainLayoutView.startAnimation(hideMenuAnimation);
    }

    /**
     * Returns the last index holding memberId, or -1. memberId must be non-null.
     */
    private int indexOfClaimedId(String memberId) {
        int index = -1;
        int count = claimedIds.size();
        for (int i = 0; i < count; i++) {
            if (memberId.equals(claimedIds.get(i))) {
                index = i;
            }
        }
        return index;
    }

    /** Shows the list again after it was replaced: new cards first, the stack laid out anew. */
    final void refreshCardList() {
        // The list is reordered before the stack redraws, so that the layout follows the new
        // order.
        sortCards();
        cardsPackage.refresh();
    }

    /** Puts the cards claimed while a card was open at the front of the list. */
    final void clearPendingCards() {
        // The pending cards go ahead of the rest in their own order, and the list is saved.
        // pendingList itself is not cleared here.
        cards.addAll(0, pendingList);
        AppInitializer.save(cardListCacheKey, cards);
    }

    /**
     * The guide shows only when the list is empty.
     */
    final void updateGuideVisibility() {
        if (cards.size() <= 0) {
            guideView.setVisibility(View.VISIBLE);
        } else {
            guideView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the bind screen for the given share type with request code 6. Case 6 then calls
     * requestShareInfo with the type returned, after a successful result.
     */
    private void startShareWeibo(int type) {
        Intent intent = new Intent(this, WeiboBindActivity.class);
        intent.putExtra("onlyShare", true);
        intent.putExtra("weiboType", type);
        startActivityForResult(intent, 6);
    }

    /** 新卡排在前面，其余卡排在后面 */
    void sortCards() {
        // Stable split into two groups: enabled cards that the message service has not marked read
        // stay in front, and the rest follow. A read card is turned disabled as it moves back.
        // Example: [A new, B disabled, C new but read, D new] becomes [A, D, B, C] with
        // newCardCount 2. With no message service, no card is checked for read status.
        int size = cards.size();
        if (size > 0) {
            ArrayList newList = new ArrayList();
            ArrayList otherList = new ArrayList();
            for (int i = 0; i < size; i++) {
                Card card = (Card) cards.get(i);
                if (card.enabled) {
                    if (msgService != null && msgService.isRead(card.cardId)) {
                        card.enabled = false;
                        otherList.add(card);
                    } else {
                        newList.add(card);
                    }
                } else {
                    otherList.add(card);
                }
            }
            newCardCount = newList.size();
            cards.clear();
            cards.addAll(newList);
            cards.addAll(otherList);
            newList.clear();
            otherList.clear();
        }
    }

    /**
     * Goes back from an open card to the list. If sequencing is on and the current card's type is
     * not 0, only its item is refreshed; otherwise the stack settles.
     */
    final void resetToList() {
        setTopListVisible(true);
        cardInfoView.setVisibility(View.INVISIBLE);
        pullCardsPackage.setVisibility(View.VISIBLE);
        if (sequenceEnabled && currentCard != null && currentCard.cardType != 0) {
            cardsPackage.refreshItem(currentIndex);
        } else {
            cardsPackage.settle();
        }
    }

    /**
     * True when any card's extras carry this member id; memberId must be non-null.
     */
    private boolean containsCard(String memberId) {
        int count = cards.size();
        for (int i = 0; i < count; i++) {
            Card card = (Card) cards.get(i);
            if (card.extras != null && memberId.equals(card.extras.getString(memberIdKey))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first press shows a toast and counts; the second press, with no click in between, exits.
     */
    private void exitOnBack() {
        if (backPressCount > 0) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, "\u518d\u6b21\u70b9\u51fb\u8fd4\u56de\u952e\u9000\u51fa\u7a0b\u5e8f\uff01",
                    Toast.LENGTH_SHORT).show();
            backPressCount++;
        }
    }

    /**
     * Removes the open card after a delete or gift and returns to the list. An empty list deletes
     * the cached entry rather than saving an empty list. animateTo gets the old index, which now
     * holds the next card.
     */
    final void deleteCurrentCard() {
        giving = false;
        cards.remove(currentIndex);
        if (cards.size() > 0) {
            AppInitializer.save(cardListCacheKey, cards);
        } else {
            AppInitializer.store.remove(cardListCacheKey);
            AppInitializer.store.reset();
            AppInitializer.store.commit();
        }
        pullCardsPackage.setVisibility(View.VISIBLE);
        cardsPackage.animateTo(currentIndex);
        cardInfoView.setVisibility(View.INVISIBLE);
        setTopListVisible(true);
        updateGuideVisibility();
        tracker.trackView("page_mcard_detail");
        tracker.trackEvent("appointment_android", "select", "del_card_success", 1L);
    }

    /**
     * Resets the PIN count and buffer and blanks each cell; the grid's children must be TextViews.
     */
    final void clearPinInput() {
        pinLength = 0;
        pinPanelBuffer.setLength(0);
        int count = pinGridView.getChildCount();
        for (int i = 0; i < count; i++) {
            ((TextView) pinGridView.getChildAt(i)).setText("");
        }
    }

    /**
     * Writes the open card back into its slot and saves, so any change made to currentCard is
     * kept.
     */
    final void saveCardList() {
        cards.set(currentIndex, currentCard);
        AppInitializer.save(cardListCacheKey, cards);
    }

    /**
     * Shows the success or failure stamp. The entered code is cleared, and the panel is left with
     * only an OK button. On success the device vibrates, queued commands start to run, and a card
     * with type 4 loses its use and share buttons.
     */
    void showVerifyResult(boolean success) {
        tracker.trackView("page_mcard_detail");
        tracker.trackEvent("appointment_android", "select", success ? "verify_success" : "verify_failure", 1L);
        payResultFrameView.setVisibility(View.VISIBLE);
        verifyResultView.setBackgroundResource(success ? R.drawable.stamp_success : R.drawable.stamp_failure);
        remainTopView.setVisibility(View.GONE);
        remainContentView.setVisibility(View.GONE);
        procPromptText.setText(success ? verifySuccessText : verifyFailText);
        moneyFrameView.setVisibility(View.GONE);
        stampFrameView.setVisibility(View.GONE);
        procCancelButton.setVisibility(View.GONE);
        procCloseButton.setVisibility(View.GONE);
        procOkButton.setVisibility(View.VISIBLE);
        procOkButton.setText(okLabel);
        if (pinBuffer.length() > 0) {
            pinBuffer.setLength(0);
            inputEditText.setText("");
        }
        if (success) {
            CommonUtils.vibrate(this);
            // On success, the commands from the last result are queued and run in order.
            if (inputValue != null && inputValue instanceof String[]) {
                for (String command : (String[]) inputValue) {
                    commandQueue.add(command);
                }
                commandRunner.scheduleNext();
            }
            if (currentCard.cardType == 4) {
                useButton.setEnabled(false);
                useButton.setTextColor(Color.GRAY);
                shareCardButton.setVisibility(View.GONE);
            }
        }
    }

    final void resetInput() {
        // The input box is cleared only when something was typed, but inputValue is cleared in
        // every case.
        if (pinBuffer.length() > 0) {
            pinBuffer.setLength(0);
            inputEditText.setText("");
        }
        inputValue = null;
    }

    /**
     * Creates the location client once, with GPS on, gcj02 coordinates and a 5000 ms scan
     * interval, then starts it. A last known fix is used at once; without one, a fresh request is
     * made and locationListener gets the answer.
     */
    final void startLocation() {
        if (locationClient == null) {
            locationClient = new LocationClient(this);
            locationClient.registerLocationListener(locationListener);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            option.setCoorType("gcj02");
            option.setScanSpan(5000);
            locationClient.setLocOption(option);
        }
        locationClient.start();
        if (locationClient != null && locationClient.isStarted()) {
            BDLocation location = locationClient.getLastKnownLocation();
            if (location == null) {
                locationClient.requestLocation();
            } else {
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                UserPrefs.getInstance(this);
                // Coordinates are stored as whole millionths of a degree: 31.234567 becomes
                // 31234567.
                UserPrefs.setLatitude((long) (Math.pow(10.0, 6.0) * latitude));
                UserPrefs.setLongitude((long) (Math.pow(10.0, 6.0) * longitude));
                merchantLayout.setLatitude(latitude);
                merchantLayout.setLongitude(longitude);
                branchLayout.setLatitude(latitude);
                branchLayout.setLongitude(longitude);
                updateMerchantLocation();
            }
        }
    }

    /**
     * Reads sent messages newer than lastSmsId, newest first, and takes the first one whose
     * protocol column is 0. Only an id above lastSmsId counts as new, and lastSmsId then moves up
     * to it.
     */
    private boolean checkNewSms() {
        boolean result = false;
        Cursor cursor = getContentResolver().query(smsUri, smsProjection,
                String.format(smsSelection, Integer.valueOf(lastSmsId)), null, "_id desc");
        int currentId = 0;
        while (cursor.moveToNext()) {
            if (cursor.getInt(1) == 0) {
                currentId = cursor.getInt(0);
                break;
            }
        }
        cursor.close();
        if (currentId > lastSmsId) {
            lastSmsId = currentId;
            result = true;
        }
        return result;
    }

    /**
     * Leaves inputValue unchanged when cardController has no last result, and sets it to null when
     * the result carries no cmds.
     */
    final void loadVerifyCommands() {
        RequestParams result = cardController.getLastResult();
        if (result != null) {
            inputValue = result.has("cmds") ? result.getArray("cmds") : null;
        }
    }

    /**
     * The service is started and then bound. onResume binds again while msgService is still null.
     */
    private void bindMsgService() {
        app.startMsgService();
        msgServiceBound = bindService(new Intent(this, MsgService.class), msgServiceConnection, BIND_AUTO_CREATE);
    }

    final void updateMerchantLocation() {
        if (needLocationUpdate) {
            double latitude = merchantLayout.getLatitude();
            // The body runs only when both stored coordinates are nonzero.
            if (merchantLayout.getLongitude() != 0.0 && latitude != 0.0) {
                ArrayList list = new ArrayList();
                for (Object item : cards) {
                    Card card = (Card) item;
                    if (card.enabled) {
                        list.add(card);
                    }
                }
            }
            needLocationUpdate = false;
        }
    }

    /**
     * Commands reach inputFlow only while a card is open (the stack is snapping).
     */
    protected final void submitCommands() {
        if (cardsPackage.isSnapping()) {
            inputFlow.submitValue(inputValue);
        }
    }

    public final void postCardChanged(int position) {
        // Runs CountdownTextUpdater later on the UI thread through handler, not inside the caller.
        handler.post(new CountdownTextUpdater(this, position));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 1:
        case 2:
            if (data != null) {
                // A refresh result records the ids of newly created cards and adds their count to
                // newCardCount. Then, if a card is open, the reload waits behind resetToList;
                // otherwise the first page is fetched at once. Either way the loading dialog stays
                // up.
                if (data.getBooleanExtra("isRefrush", false)) {
                    loadingDialog.setMessage(getResources().getString(R.string.prompt_loadlist));
                    loadingDialog.show();
                    ArrayList createCardList = data.getParcelableArrayListExtra("createCardList");
                    if (createCardList != null && createCardList.size() > 0) {
                        int count = createCardList.size();
                        for (int i = 0; i < count; i++) {
                            Card card = (Card) createCardList.get(i);
                            if (card.extras != null) {
                                String memberId = card.extras.getString(memberIdKey);
                                if (!containsCard(memberId)) {
                                    claimedIds.add(memberId);
                                }
                            }
                        }
                        newCardCount += count;
                    }
                    if (cardsPackage.isSnapping()) {
                        refreshMode = 1;
                        resetToList();
                        break;
                    }
                    PassApi.getFirstPageData(this, refreshCallback);
                    break;
                }
                // The message screen also reports an unread count; zero hides the badge.
                if (2 == requestCode) {
                    int count = data.getIntExtra("readMsgCount", 0);
                    if (count > 0) {
                        msgCountView.setVisibility(View.VISIBLE);
                        msgCountView.setText(String.valueOf(count));
                    } else {
                        msgCountView.setVisibility(View.GONE);
                    }
                }
                String cardId = data.getStringExtra("selectCard");
                ArrayList createCardList = data.getParcelableArrayListExtra("createCardList");
                if (createCardList != null) {
                    // A created-card list goes through addClaimedCards, and for the message screen
                    // (request 2) without scrolling to a repeat; a bare card id only scrolls the
                    // stack.
                    addClaimedCards(cardId, createCardList, data.getBooleanExtra("fromeLBS", false),
                            2 == requestCode);
                } else if (cardId != null) {
                    int index = findCardIndex(cardId);
                    if (index >= 0) {
                        cardsPackage.scrollToIndex(index);
                    }
                }
                updateGuideVisibility();
            }
            break;
        case 3:
            if (data != null) {
                // The position extra decides which card is changed; -1 means no change.
                int index = data.getIntExtra("position", -1);
                if (index >= 0) {
                    // A delete extra takes the card out, saves and returns to the list; a
                    // selectCard extra replaces the card and makes it current.
                    if (data.hasExtra("deleteCard")) {
                        setTopListVisible(true);
                        cards.remove(index);
                        AppInitializer.save(cardListCacheKey, cards);
                        cardsPackage.animateTo(index);
                        updateGuideVisibility();
                        break;
                    }
                    if (data.hasExtra("selectCard")) {
                        Card card = currentCard = (Card) data.getParcelableExtra("selectCard");
                        cards.set(index, card);
                        AppInitializer.save(cardListCacheKey, cards);
                    }
                }
            }
            break;
        case 5:
            if (data != null) {
                // A settings refresh closes an open card, and it does nothing more when no card is
                // open.
                if (data.getBooleanExtra("isRefrush", false)) {
                    if (cardsPackage.isSnapping()) {
                        refreshMode = 1;
                        resetToList();
                    }
                    break;
                }
                // On exit the list and its cache entry are dropped and the first page is fetched
                // again.
                if (data.getBooleanExtra("isExit", false)) {
                    msgCountView.setVisibility(View.GONE);
                    cards.clear();
                    AppInitializer.store.remove(cardListCacheKey);
                    AppInitializer.store.commit();
                    PassApi.getFirstPageData(this, refreshCallback);
                }
            }
            break;
        case 6:
            if (data != null && resultCode == Activity.RESULT_OK) {
                int type = data.getIntExtra("weiboType", -1);
                if (type >= 0) {
                    requestShareInfo(type);
                }
            }
            break;
        case 7:
            if (resultCode == Activity.RESULT_OK) {
                // pendingReload is set before showTopMenu so that the reset after collapse knows
                // to reload.
                resetUiCallback.pendingReload = true;
                showTopMenu(false);
            }
            break;
        case 8:
            // A successful login reloads only when a card is open and the list holds exactly one
            // card.
            if (resultCode == Activity.RESULT_OK && cardsPackage.isSnapping() && cards.size() == 1) {
                refreshMode = 1;
                resetToList();
            }
            break;
        case 9:
            if (resultCode == Activity.RESULT_OK) {
                new FollowWeiboTask(this).execute(new String[] { "zenvavan\u5fae\u62a4\u7167" });
            }
            break;
        case 10:
            if (resultCode == Activity.RESULT_OK) {
                clearPinInput();
                inputFlow.reset();
                sending = false;
            }
            break;
        // An SMS gift counts as sent only when checkNewSms finds a sent message newer than the
        // baseline. The open card is then deleted; otherwise shareUrl is sent back through
        // getPassByMessenger with no callback. giving and shareUrl are cleared in both cases.
        case 11:
            if (giving) {
                if (checkNewSms()) {
                    tracker.trackView("page_mcard_detail");
                    tracker.trackEvent("appointment_android", "select", "given_sms", 1L);
                    if (procArea.getVisibility() == View.VISIBLE) {
                        topMenuView.setVisibility(View.VISIBLE);
                        procArea.setVisibility(View.INVISIBLE);
                        inputFlow.reset();
                        deleteCurrentCard();
                    }
                    Toast.makeText(this, "\u8d60\u9001\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();
                } else {
                    if (shareUrl != null) {
                        PassApi.getPassByMessenger(this, shareUrl, null);
                    }
                    Toast.makeText(this, "\u8d60\u9001\u53d6\u6d88\uff01", Toast.LENGTH_SHORT).show();
                }
                giving = false;
                shareUrl = null;
            }
            break;
        case 90:
            if (data != null) {
                Toast.makeText(this, data.getStringExtra("toast"), Toast.LENGTH_SHORT).show();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        if (!cardsPackage.isLocked()) {
            if (UserPrefs.getInstance(this).getUser() == null && cards.size() == 1) {
                exitOnBack();
            } else if (pullCardsPackage.isPulled()) {
                pullCardsPackage.reset();
                pullCardsPackage.offsetTopAndBottom(-cardsPackage.getTop());
            } else if (cardsPackage.isSnapping()) {
                if (procArea.getVisibility() == View.VISIBLE) {
                    showTopMenu(false);
                } else if (currentCard != null) {
                    tracker.trackView("page_mcard_detail");
                    resetToList();
                    tracker.trackEvent("appointment_android", "click", "click_detail_back", 1L);
                }
            } else {
                exitOnBack();
            }
        }
    }

    @Override
    public void onClick(View v) {
        backPressCount = 0;
        switch (v.getId()) {
        case R.id.btn_return:
            if (procArea.getVisibility() != View.VISIBLE) {
                resetToList();
            }
            break;
        case R.id.btn_set:
            startActivityForResult(new Intent(this, SetActivity.class), 5);
            overridePendingTransition(R.anim.close_enter_right, R.anim.close_exit_right);
            break;
        case R.id.btn_plus:
            startActivityForResult(new Intent(this, CreatePassActivity.class), 1);
            overridePendingTransition(R.anim.dialog_enter, R.anim.card_list_exit);
            break;
        case R.id.btn_msg:
            startActivityForResult(new Intent(this, MsgsActivity.class), 2);
            overridePendingTransition(R.anim.open_enter_left, R.anim.open_exit_left);
            break;
        case R.id.btn_share_card:
            if (currentCard != null && procArea.getVisibility() != View.VISIBLE) {
                procCancelButton.setText(cancelLabel);
                procCancelButton.setVisibility(View.VISIBLE);
                procPromptText.setText(shareLabel);
                procOkButton.setVisibility(View.GONE);
                moneyFrameView.setVisibility(View.GONE);
                pinFrameView.setVisibility(View.GONE);
                payResultFrameView.setVisibility(View.GONE);
                stampFrameView.setVisibility(View.GONE);
                detailScroll.setVisibility(View.GONE);
                detailProgressView.setVisibility(View.GONE);
                recordList.setVisibility(View.GONE);
                shareFrameView.setVisibility(View.VISIBLE);
                shareWeiboView.setEnabled(true);
                shareQqView.setEnabled(true);
                shareRrView.setEnabled(true);
                shareWxFriendsView.setEnabled(true);
                shareWxView.setEnabled(true);
                shareQrView.setEnabled(true);
                shareSmsView.setEnabled(true);
                givenCheckBox.setChecked(false);
                if (currentCard != null) {
                    int giveType = 1;
                    // Cards of type 4, -1 or 5 are treated as give type 1; other cards use their
                    // own giveType. The gift switch shows only for types 2 and 3.
                    if (currentCard.cardType != 4 && currentCard.cardType != -1 && currentCard.cardType != 5) {
                        giveType = currentCard.giveType;
                    }
                    if (giveType != 2 && giveType != 3) {
                        givenView.setVisibility(View.GONE);
                    } else {
                        givenView.setVisibility(View.VISIBLE);
                    }
                }
                procArea.setVisibility(View.VISIBLE);
                showDetail(false, shareFrameView);
            }
            break;
        case R.id.btn_del_card:
            if (procArea.getVisibility() != View.VISIBLE) {
                showDialog(0);
            }
            break;
        case R.id.btn_use: {
            // The action follows the button's current text: the use label starts the card's input
            // steps, the login label asks for login, and any other text does nothing.
            String btnText = useButton.getText().toString();
            if (btnText.equals(useLabel)) {
                // Verification is refused while a headset is plugged in.
                if (cardController.isHeadsetConnected()) {
                    Toast.makeText(this, "\u8bf7\u62d4\u6389\u8033\u673a\u518d\u8fdb\u884c\u9a8c\u8bc1\uff01",
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                if (currentCard != null && procArea.getVisibility() != View.VISIBLE) {
                    procCancelButton.setText(cancelLabel);
                    if (currentCard.tags != null) {
                        inputFlow.addSteps(currentCard.tags);
                        inputFlow.advance();
                    }
                }
                break;
            }
            if (btnText.equals(loginLabel)) {
                checkLogin(this);
            }
            break;
        }
        case R.id.iv_hidden_cards: {
            UserPrefs.getInstance(this);
            // Flips sequencing, swaps the icon, stores the choice and goes back to the list with
            // refreshMode 2.
            sequenceEnabled = !sequenceEnabled;
            hiddenCardsIcon.setBackgroundResource(sequenceEnabled ? R.drawable.pin_yes : R.drawable.pin_no);
            UserPrefs.setBoolean("isAvaliableSequence", sequenceEnabled);
            refreshMode = 2;
            resetToList();
            break;
        }
        case R.id.tv_detail:
            if (currentCard != null && procArea.getVisibility() != View.VISIBLE) {
                procCloseButton.setVisibility(View.VISIBLE);
                procPromptText.setText(detailLabel);
                procCancelButton.setVisibility(View.GONE);
                procOkButton.setVisibility(View.GONE);
                moneyFrameView.setVisibility(View.GONE);
                pinFrameView.setVisibility(View.GONE);
                payResultFrameView.setVisibility(View.GONE);
                stampFrameView.setVisibility(View.GONE);
                detailScroll.setVisibility(View.VISIBLE);
                recordList.setVisibility(View.GONE);
                shareFrameView.setVisibility(View.GONE);
                detailProgressView.setVisibility(View.VISIBLE);
                detailScroll.scrollTo(0, 0);
                RequestParams params = new RequestParams();
                params.put("passId", currentCard.cardId);
                // The panel opens at once with a progress view while getPassExternalInfo loads
                // into externalInfoCallback.
                PassApi.execute(this, params, "getPassExternalInfo", externalInfoCallback);
                if (procArea.getVisibility() != View.VISIBLE) {
                    procArea.setVisibility(View.VISIBLE);
                    showDetail(true, detailScroll);
                }
            }
            break;
        case R.id.tv_pay_record:
            if (procArea.getVisibility() != View.VISIBLE) {
                procCloseButton.setVisibility(View.VISIBLE);
                procCancelButton.setVisibility(View.GONE);
                procPromptText.setText(recordLabel);
                procOkButton.setVisibility(View.GONE);
                moneyFrameView.setVisibility(View.GONE);
                pinFrameView.setVisibility(View.GONE);
                payResultFrameView.setVisibility(View.GONE);
                stampFrameView.setVisibility(View.GONE);
                detailScroll.setVisibility(View.GONE);
                detailProgressView.setVisibility(View.GONE);
                recordList.setVisibility(View.VISIBLE);
                shareFrameView.setVisibility(View.GONE);
                if (procArea.getVisibility() != View.VISIBLE) {
                    procArea.setVisibility(View.VISIBLE);
                    showDetail(true, recordList);
                }
            }
            break;
        case R.id.btn_proc_cancel:
            if (cardsPackage.isSnapping()) {
                // Cancel steps back one level, judged by the texts on screen. From code entry it
                // returns to the scan screen, and from a share sub-step with the back label it
                // returns to share choices. In any other state it closes the panel.
                if (inputCodeLabel.equals(procPromptText.getText().toString())) {
                    procCancelButton.setText(cancelLabel);
                    procCancelButton.setVisibility(View.VISIBLE);
                    procPromptText.setText(scanLabel);
                    procOkButton.setVisibility(View.VISIBLE);
                    procOkButton.setText(verifyCodeLabel);
                    moneyFrameView.setVisibility(View.GONE);
                    pinFrameView.setVisibility(View.GONE);
                    payResultFrameView.setVisibility(View.GONE);
                    stampFrameView.setVisibility(View.VISIBLE);
                    detailScroll.setVisibility(View.GONE);
                    detailProgressView.setVisibility(View.GONE);
                    recordList.setVisibility(View.GONE);
                    shareFrameView.setVisibility(View.GONE);
                    break;
                }
                if (procCancelButton.getText().equals(backLabel)) {
                    procCancelButton.setText(cancelLabel);
                    procOkButton.setVisibility(View.GONE);
                    procPromptText.setText(shareLabel);
                    shareFrameView.setVisibility(View.VISIBLE);
                    break;
                }
                procCancelButton.setText(cancelLabel);
                showTopMenu(false);
            }
            break;
        case R.id.btn_proc_ok:
            if (cardsPackage.isSnapping()) {
                // The OK label does different things by state. During an input step it submits the
                // amount; during code entry it verifies the code; with the amount frame hidden it
                // closes the panel.
                if (okLabel.equals(procOkButton.getText().toString())) {
                    if (moneyFrameView.getVisibility() == View.VISIBLE) {
                        if (inputFlow.getCurrentStep().getKey().startsWith("input")) {
                            if (inputValue != null) {
                                String limitString;
                                // The limit is read from the "no2.m_content" extras entry; without
                                // it, any amount is submitted.
                                if (currentCard.extras != null && currentCard.extras.has("no2.m_content")) {
                                    limitString = currentCard.extras.getString("no2.m_content");
                                } else {
                                    limitString = null;
                                }
                                if (limitString != null && inputValue.toString().length() > 0) {
                                    // Example: a limit of 50 rejects 60 and 0 but accepts 20. A
                                    // limit of 0 or less refuses every amount with the
                                    // insufficient-balance toast.
                                    float pendingValue = Float.parseFloat(inputValue.toString());
                                    float limit = Float.parseFloat(limitString);
                                    if (limit <= 0.0F) {
                                        Toast.makeText(this,
                                                countBased ? "\u5269\u4f59\u6b21\u6570\u4e0d\u8db3"
                                                        : "\u4f59\u989d\u4e0d\u8db3", Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                    if (pendingValue == 0.0F || pendingValue > limit) {
                                        Toast.makeText(this,
                                                countBased ? "\u8bf7\u8f93\u5165\u6b63\u786e\u6b21\u6570"
                                                        : "\u8bf7\u8f93\u5165\u6b63\u786e\u91d1\u989d",
                                                Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                }
                                inputFlow.submitValue(inputValue);
                                // payTime is stamped only when the value is actually submitted;
                                // showRemain later shows it.
                                payTime = System.currentTimeMillis();
                            }
                            break;
                        }
                        String code = (String) inputValue;
                        if (code != null && code.length() > 0) {
                            if (currentIndex >= 0) {
                                // Card types 1, 4 and 5 are refused with a toast, and other types
                                // are verified by cardController.
                                switch (currentCard.cardType) {
                                case 1:
                                    Toast.makeText(this, "\u5361\u4e0d\u53ef\u7528\uff01", Toast.LENGTH_SHORT).show();
                                    break;
                                case 4:
                                    Toast.makeText(this, "\u6b64\u5361\u5df2\u4f7f\u7528\u8fc7\uff01",
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                case 5:
                                    Toast.makeText(this, "\u6b64\u5361\u5df2\u8fc7\u671f\uff01", Toast.LENGTH_SHORT)
                                            .show();
                                    break;
                                default:
                                    cardController.verify(code);
                                    break;
                                }
                            }
                            break;
                        }
                        Toast.makeText(this, "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801\uff01", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    showTopMenu(false);
                    break;
                }
                if (closeLabel.equals(procOkButton.getText().toString())) {
                    showTopMenu(false);
                    break;
                }
                // Any other OK text switches the panel to code entry.
                resetState();
            }
            break;
        case R.id.btn_proc_close:
            showTopMenu(false);
            break;
        case R.id.iv_stamp_code:
            if (stampData != null) {
                Intent intent = new Intent(this, ShowQRCodeActivity.class);
                // The full code from getExtraInfo is passed on, not the shortened text shown under
                // the image.
                intent.putExtra("code", cardController.getExtraInfo());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;
        case R.id.btn_del_input:
            if (pinBuffer.length() > 0) {
                pinBuffer.setLength(0);
                inputEditText.setText("");
            }
            break;
        case R.id.iv_share_weibo:
            // Share modes: 0, 1 and 2 go to the three bound networks, -1 to chat, -2 to the chat
            // timeline, 3 to SMS and 4 to QR. A network without a valid session goes through the
            // bind screen first.
            if (!new WeiboOauth(this).isSessionValid()) {
                startShareWeibo(0);
                break;
            }
            requestShareInfo(0);
            break;
        case R.id.iv_share_qq:
            if (!new QqShareAuth(this).isSessionValid()) {
                startShareWeibo(1);
                break;
            }
            requestShareInfo(1);
            break;
        case R.id.iv_share_rr:
            if (!new RenrenOauth(this).isSessionValid()) {
                startShareWeibo(2);
                break;
            }
            requestShareInfo(2);
            break;
        case R.id.iv_share_wx_freinds:
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(this, "\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1\u5ba2\u6237\u7aef\uff01", Toast.LENGTH_SHORT)
                        .show();
                break;
            }
            if (!wxApi.isWXAppSupportAPI()) {
                Toast.makeText(this,
                        "\u4e0d\u652f\u6301\u5206\u4eab\u5230\u5fae\u4fe1\u670b\u53cb\u5708\uff0c\u8bf7\u5148\u5b89\u88c5\u6700\u65b0\u7684\u5fae\u4fe1\u5ba2\u6237\u7aef\uff01",
                        Toast.LENGTH_SHORT).show();
                break;
            }
            requestShareInfo(-2);
            break;
        case R.id.iv_share_wx:
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(this, "\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1\u5ba2\u6237\u7aef\uff01", Toast.LENGTH_SHORT)
                        .show();
                break;
            }
            if (!wxApi.isWXAppSupportAPI()) {
                Toast.makeText(this,
                        "\u4e0d\u652f\u6301\u5206\u4eab\u5230\u5fae\u4fe1\uff0c\u8bf7\u5148\u5b89\u88c5\u6700\u65b0\u7684\u5fae\u4fe1\u5ba2\u6237\u7aef\uff01",
                        Toast.LENGTH_SHORT).show();
                break;
            }
            // With the gift switch on, chat and SMS ask the server for gift info in
            // giftCardCallback's mode, and QR opens the gift screen with request code 7 instead of
            // sharing.
            if (givenCheckBox.isChecked()) {
                giftCardCallback.mode = -1;
                PassApi.getPassGiveToInfo(this, currentCard.cardId, giftCardCallback);
                break;
            }
            requestShareInfo(-1);
            break;
        case R.id.iv_share_sms:
            if (givenCheckBox.isChecked()) {
                giftCardCallback.mode = 3;
                PassApi.getPassGiveToInfo(this, currentCard.cardId, giftCardCallback);
                break;
            }
            requestShareInfo(3);
            break;
        case R.id.iv_share_qr:
            if (givenCheckBox.isChecked()) {
                Intent intent = new Intent(this, GivenActivity.class);
                intent.putExtra("givenType", 1);
                intent.putExtra("position", currentCard.cardId);
                startActivityForResult(intent, 7);
                break;
            }
            requestShareInfo(4);
            break;
        default:
            break;
        }
    }

    /**
     * Puts the panel into code-entry state: prompt, OK and cancel buttons, and only the amount
     * frame visible. Any typed input and inputValue are cleared.
     */
    private void resetState() {
        procCancelButton.setVisibility(View.VISIBLE);
        procPromptText.setText(inputCodeLabel);
        procOkButton.setVisibility(View.VISIBLE);
        procOkButton.setText(okLabel);
        stampTitleText.setText(null);
        moneyFrameView.setVisibility(View.VISIBLE);
        pinFrameView.setVisibility(View.GONE);
        stampFrameView.setVisibility(View.GONE);
        payResultFrameView.setVisibility(View.GONE);
        detailScroll.setVisibility(View.GONE);
        detailProgressView.setVisibility(View.GONE);
        recordList.setVisibility(View.GONE);
        shareFrameView.setVisibility(View.GONE);
        remainTopView.setVisibility(View.GONE);
        remainContentView.setVisibility(View.GONE);
        resetInput();
        inputEditText.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardlist);
        app = (VPassApp) getApplication();
        cardController = ZenvaVanManager.getInstance();
        bindMsgService();
        cardsPackage = (CardsPackage) findViewById(R.id.cardslist);
        pullCardsPackage = (PullCardsPackage) findViewById(R.id.pullpackage);
        cardView = (CardView) findViewById(R.id.cv_card);
        cardView.setOnRegionClickListener(regionClickListener);
        cardInfoView = findViewById(R.id.ll_cardinfo);
        cardsPackage.setAdapter(cardsProvider);
        cardsPackage.setHeaderView(cardView);
        View headerView = LayoutInflater.from(this).inflate(R.layout.msg_head, null);
        pullCardsPackage.setPullHeader(headerView, pullListener);
        // Adding the version code gives each app version its own card-list cache.
        cardListCacheKey = CommonUtils.crc64("FirstPageDataListKey" + getVersionCode());
        templateCacheId = CommonUtils.crc64("templateCacheKey");
        handler = new Handler();
        msgCountView = (TextView) findViewById(R.id.tv_msgcn);
        topListView = findViewById(R.id.layout_top_list);
        topInfoView = findViewById(R.id.layout_top_info);
        procArea = (DetailLinearLayout) findViewById(R.id.ll_proc_area);
        procCancelButton = (Button) findViewById(R.id.btn_proc_cancel);
        procCloseButton = (Button) findViewById(R.id.btn_proc_close);
        procOkButton = (Button) findViewById(R.id.btn_proc_ok);
        procPromptText = (TextView) findViewById(R.id.tv_proc_prompt);
        mainLayoutView = findViewById(R.id.ll_main);
        procTopView = findViewById(R.id.fl_proc_top);
        guideView = findViewById(R.id.ll_guide);
        stampFrameView = findViewById(R.id.ll_frame_stamp);
        moneyFrameView = findViewById(R.id.ll_frame_money);
        pinFrameView = findViewById(R.id.ll_frame_pin);
        payResultFrameView = findViewById(R.id.ll_frame_payresult);
        recordList = (ListView) findViewById(R.id.ll_frame_record);
        recordList.setAdapter(logAdapter);
        detailScroll = (ScrollView) findViewById(R.id.ll_frame_detail);
        remainContentView = findViewById(R.id.ll_remain_content);
        verifyResultView = findViewById(R.id.iv_verify_result);
        remainTopView = findViewById(R.id.iv_remain_top);
        termsView = (TextView) detailScroll.findViewById(R.id.tv_terms_us);
        // Loader for merchant images, with a 1 MB memory limit and images capped at 1000 × 200.
        // The card image loader further down gets 3 MB.
        imageLoaderWallBg = new ImageLoader(this);
        imageLoaderWallBg.init();
        imageLoaderWallBg.setCacheDir(AppInitializer.getDirPath("wall-logo"));
        imageLoaderWallBg.setMemoryLimit(1024 * 1024);
        wallBgStampSize = new StampSize(this);
        wallBgStampSize.heightLimit = 200;
        wallBgStampSize.widthLimit = 1000;
        imageLoaderWallBg.setSizeCallback(wallBgStampSize);
        imageLoaderWallBg.setCallback(new ListAdapterHolder());
        imageLoaderWallBg.start();
        imageLoaderWallBg.prepare();
        merchantLayout = (MerchantLayout) detailScroll.findViewById(R.id.ml_main);
        merchantLayout.setImageLoader(imageLoaderWallBg);
        merchantLayout.showMessage("\u5546\u6237\u4fe1\u606f");
        merchantLayout.addDetailViews(merchantLayout);
        branchLayout = (MerchantLayout) detailScroll.findViewById(R.id.ll_branch);
        branchLayout.setImageLoader(imageLoaderWallBg);
        branchLayout.showMessage("\u5176\u4ed6\u5206\u5e97");
        // Must come after merchantLayout and branchLayout are found, since a known last location
        // is written straight into them.
        startLocation();
        useProcView = findViewById(R.id.ll_use_proc);
        welcomeCommentView = findViewById(R.id.tv_welcome_comment);
        remainResultText = (TextView) findViewById(R.id.tv_remain_result);
        remainValueText = (TextView) findViewById(R.id.tv_remain_result_value);
        payResultText = (TextView) findViewById(R.id.tv_pay_result_value);
        payTimeText = (TextView) findViewById(R.id.tv_pay_time);
        shareFrameView = findViewById(R.id.ll_frame_share);
        shareWeiboView = shareFrameView.findViewById(R.id.iv_share_weibo);
        shareQqView = shareFrameView.findViewById(R.id.iv_share_qq);
        shareRrView = shareFrameView.findViewById(R.id.iv_share_rr);
        shareQrView = shareFrameView.findViewById(R.id.iv_share_qr);
        shareSmsView = shareFrameView.findViewById(R.id.iv_share_sms);
        shareWxView = shareFrameView.findViewById(R.id.iv_share_wx);
        shareWxFriendsView = shareFrameView.findViewById(R.id.iv_share_wx_freinds);
        givenView = shareFrameView.findViewById(R.id.ll_given);
        givenCheckBox = (CheckBox) shareFrameView.findViewById(R.id.cb_given);
        shareWeiboView.setOnClickListener(this);
        shareQqView.setOnClickListener(this);
        shareRrView.setOnClickListener(this);
        shareQrView.setOnClickListener(this);
        shareSmsView.setOnClickListener(this);
        shareWxView.setOnClickListener(this);
        shareWxFriendsView.setOnClickListener(this);
        givenCheckBox.setOnCheckedChangeListener(givenCheckChangeListener);
        detailProgressView = findViewById(R.id.pb_detail);
        infoSplitLineView = findViewById(R.id.iv_info_splitline);
        payRecordView = findViewById(R.id.rl_pay_record);
        inputEditText = (EditText) findViewById(R.id.et_input);
        topMenuView = findViewById(R.id.fl_top_menu);
        GridView keyboardGrid = (GridView) findViewById(R.id.gv_keyboard);
        keyboardGrid.setAdapter(numberKeypadAdapter);
        keyboardGrid.setOnItemClickListener(numberKeyClickListener);
        pinGridView = (GridView) findViewById(R.id.gv_pin_input);
        pinGridView.setAdapter(pinDotAdapter);
        GridView pinKeyboardGrid = (GridView) findViewById(R.id.gv_pin_keyboard);
        pinKeyboardGrid.setAdapter(pinKeypadAdapter);
        pinKeyboardGrid.setOnItemClickListener(pinKeyClickListener);
        stampCodeView = findViewById(R.id.ll_stamp_code);
        stampPromptText = (TextView) findViewById(R.id.tv_stamp_propmt);
        stampTitleText = (TextView) findViewById(R.id.tv_stamp_title);
        stampCodeImage = (ImageView) findViewById(R.id.iv_stamp_code);
        stampCodeText = (TextView) findViewById(R.id.tv_stamp_code);
        findViewById(R.id.btn_msg).setOnClickListener(this);
        findViewById(R.id.btn_plus).setOnClickListener(this);
        findViewById(R.id.btn_set).setOnClickListener(this);
        findViewById(R.id.btn_return).setOnClickListener(this);
        deleteCardButton = findViewById(R.id.btn_del_card);
        deleteCardButton.setOnClickListener(this);
        shareCardButton = findViewById(R.id.btn_share_card);
        shareCardButton.setOnClickListener(this);
        procCancelButton.setOnClickListener(this);
        procCloseButton.setOnClickListener(this);
        procOkButton.setOnClickListener(this);
        useButton = (Button) findViewById(R.id.btn_use);
        useButton.setOnClickListener(this);
        hiddenCardView = findViewById(R.id.rl_hidden_card);
        cardsShowView = findViewById(R.id.ll_cards_show);
        hiddenCardsIcon = findViewById(R.id.iv_hidden_cards);
        hiddenCardsIcon.setOnClickListener(this);
        findViewById(R.id.tv_detail).setOnClickListener(this);
        payRecordTabView = findViewById(R.id.tv_pay_record);
        payRecordTabView.setOnClickListener(this);
        findViewById(R.id.btn_del_input).setOnClickListener(this);
        stampCodeImage.setOnClickListener(this);
        shareLeftView = (TextView) givenView.findViewById(R.id.tv_share_left);
        givenRightView = (TextView) givenView.findViewById(R.id.tv_given_right);
        shareLeftView.setText(Html.fromHtml("<u>\u5206\u4eab</u>"));
        imageLoaderWall = ImageLoader.getInstance(this);
        imageLoaderWall.init();
        imageLoaderWall.setCacheDir(AppInitializer.getDirPath("wall-image"));
        imageLoaderWall.setMemoryLimit(1024 * 1024 * 3);
        wallStampSize = new StampSize(this);
        // The image callback shares the card view's pending index list, which addClaimedCards
        // shifts when cards are added at the front.
        cardImageCallback.imageIds = cardView.getPendingIndices();
        cardImageCallback.grid = cardsPackage;
        imageLoaderWall.setSizeCallback(wallStampSize);
        imageLoaderWall.setCallback(cardImageCallback);
        imageLoaderWall.start();
        imageLoaderWall.prepare();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getResources().getText(R.string.prompt_loadlist));
        loadingDialog.show();
        refreshProgress = (ProgressBar) headerView.findViewById(R.id.pb_rush);
        arrowDownView = (ImageView) headerView.findViewById(R.id.iv_arrow_down);
        refreshTitle = (TextView) headerView.findViewById(R.id.tv_proc_title);
        updateTimeView = (TextView) headerView.findViewById(R.id.tv_update_time);
        // The pull arrow turns to point the other way in 250 ms and back in 200 ms, holding its
        // end position.
        arrowDownAnimation = new RotateAnimation(0.0F, -180.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        arrowDownAnimation.setInterpolator(new LinearInterpolator());
        arrowDownAnimation.setDuration(250L);
        arrowDownAnimation.setFillAfter(true);
        arrowUpAnimation = new RotateAnimation(-180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        arrowUpAnimation.setInterpolator(new LinearInterpolator());
        arrowUpAnimation.setDuration(200L);
        arrowUpAnimation.setFillAfter(true);
        // The repeat prompt shakes 5 px over 500 ms, repeated six times, seven passes in all.
        // AnimationEndHider is called when it ends.
        shakeAnimation = new TranslateAnimation(0.0F, 5.0F, 0.0F, 0.0F);
        shakeAnimation.setDuration(500L);
        shakeAnimation.setRepeatCount(6);
        shakeAnimation.setAnimationListener(new AnimationEndHider(this));
        if ((templates = AppInitializer.load(templateCacheId)) == null) {
            templates = new Hashtable();
        }
        // The welcome template is built only when the cache lacks it, and is then saved with the
        // table. Region 0 is the 300 × 170 background. Regions 5, 7 and 9 are clickable icons
        // whose ids begin with "click_", and regions 6, 8 and 10 are the labels placed under them.
        if (templates.get("welcome_template") == null) {
            Template template = new Template();
            template.templateId = "welcome_template";
            template.templateUrl = "card";
            Region[] regions = new Region[11];

            regions[0] = new Region();
            regions[0].imageFile = "sys_card_welcome";
            regions[0].width = 300;
            regions[0].height = 170;
            regions[0].visible = true;

            regions[1] = new Region();
            regions[1].regionId = "t_logo";
            regions[1].top = 16;
            regions[1].left = 20;
            regions[1].width = 22;
            regions[1].height = 22;
            regions[1].imageFile = "sys_about_logo";
            regions[1].visible = true;

            regions[2] = new Region();
            regions[2].regionId = "t_title";
            regions[2].top = 14;
            regions[2].left = 48;
            regions[2].width = 160;
            regions[2].height = 40;
            regions[2].textColor = "ff797979";
            regions[2].textFile = "<f size='20' effect='ffffffff,0,1'>\u6b22\u8fce\u4f7f\u7528</f>";
            regions[2].visible = true;

            regions[3] = new Region();
            regions[3].top = 44;
            regions[3].left = 20;
            regions[3].width = 260;
            regions[3].height = 1;
            regions[3].visible = true;
            regions[3].imageFile = "sys_welcome_line";

            regions[4] = new Region();
            regions[4].top = 55;
            regions[4].left = 20;
            regions[4].width = 265;
            regions[4].height = 42;
            regions[4].textColor = "ff797979";
            regions[4].textFile = "<f size='18' effect='ffffffff,0,1'>\u5fae\u62a4\u7167\u662f\u4e00\u4e2a\u7535\u5b50\u5361\u5305\uff0c\u5e2e\u4f60\u96c6\u4e2d\u7ba1\u7406\u6240\u6709\u7535\u5b50\u51ed\u8bc1\u3002</f>";
            regions[4].visible = true;

            regions[5] = new Region();
            regions[5].top = 110;
            regions[5].left = 48;
            regions[5].width = 45;
            regions[5].height = 45;
            regions[5].visible = true;
            regions[5].imageFile = "sys_selector_wc_wb";
            regions[5].regionId = "click_wc_wb_click";

            regions[6] = new Region();
            regions[6].top = 145;
            regions[6].left = 48;
            regions[6].width = 45;
            regions[6].height = 45;
            regions[6].visible = true;
            regions[6].textColor = "ff797979";
            regions[6].textFile = "<f size='11' effect='ffffffff,0,1'>\u5b98\u65b9\u5fae\u535a</f>";

            regions[7] = new Region();
            regions[7].top = 110;
            regions[7].left = 123;
            regions[7].width = 45;
            regions[7].height = 45;
            regions[7].visible = true;
            regions[7].imageFile = "sys_selector_wc_wx";
            regions[7].regionId = "click_wc_wx_click";

            regions[8] = new Region();
            regions[8].top = 145;
            regions[8].left = 123;
            regions[8].width = 45;
            regions[8].height = 45;
            regions[8].visible = true;
            regions[8].textColor = "ff797979";
            regions[8].textFile = "<f size='11' effect='ffffffff,0,1'>\u516c\u5171\u8d26\u53f7</f>";

            regions[9] = new Region();
            regions[9].top = 110;
            regions[9].left = 198;
            regions[9].width = 45;
            regions[9].height = 45;
            regions[9].visible = true;
            regions[9].imageFile = "sys_selector_wc_vpass";
            regions[9].regionId = "click_wc_vpass_click";

            regions[10] = new Region();
            regions[10].top = 145;
            regions[10].left = 198;
            regions[10].width = 45;
            regions[10].height = 45;
            regions[10].visible = true;
            regions[10].textColor = "ff797979";
            regions[10].textFile = "<f size='11' effect='ffffffff,0,1'>\u67e5\u770b\u5b98\u7f51</f>";

            template.regions = regions;
            templates.put(template.templateId, template);
            AppInitializer.save(templateCacheId, templates);
        }
        // The welcome card takes the cached or freshly built template; it is not added to cards
        // here.
        Card card = new Card();
        card.cardId = "welcome_card";
        card.template = (Template) templates.get("welcome_template");
        welcomeCard = card;
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        wxApi.registerApp("YOUR_WX_APP_ID");
        alertText = new TextView(this);
        alertText.setTextSize(16.0F);
        alertText.setPadding(8, 0, 8, 0);
        alertText.setGravity(Gravity.CENTER);
        inputFlow.setListener(stepListener);
        TextView promptText = (TextView) findViewById(R.id.tv_createcard_guide);
        SpannableStringBuilder builder = new SpannableStringBuilder("\u8bf7\u70b9\u51fb\u4e0a\u65b9\" + \"\u5f00\u5361");
        float textSize = promptText.getTextSize();
        // The character at index 7 is drawn 15 px larger than the guide text's size.
        builder.setSpan(new AbsoluteSizeSpan((int) (textSize + 15.0F)), 7, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        promptText.setText(builder);
        UserPrefs.getInstance(this);
        sequenceEnabled = UserPrefs.getBoolean("isAvaliableSequence");
        PassApi.getFirstPageData(this, refreshCallback);
        RequestParams params = new RequestParams();
        params.put("os", "android");
        params.put("ua", "");
        // Version-check parameters: the OS name, an empty ua, noNewClient 0, and the install
        // source as both source and key when one is known.
        params.put("noNewClient", Integer.valueOf(0));
        UserPrefs.getInstance(this);
        String channel = UserPrefs.getAppSource(this);
        if (channel != null) {
            params.put("source", channel);
            params.put("key", channel);
        }
        PassApi.execute(this, params, "getNewVersionInfo", versionInfoCallback);
        Intent intent = getIntent();
        if (intent != null) {
            boolean fromMsg = intent.getBooleanExtra("fromMsg", false);
            // Opened from a message notification, the message screen starts at once with request
            // code 2.
            if (fromMsg) {
                Intent msgIntent = new Intent(this, MsgsActivity.class);
                msgIntent.putExtra("fromMsg", fromMsg);
                startActivityForResult(msgIntent, 2);
            }
        }
        msgCountView.setVisibility(View.GONE);
        // The result is ignored here; the call only records the newest sent message as the
        // baseline for later gift checks.
        checkNewSms();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 0:
            dialog = new AlertDialog.Builder(this).setTitle("\u63d0\u793a")
                    .setMessage("\u786e\u8ba4\u8981\u5220\u9664\u6b64\u5361\u5417\uff1f")
                    .setPositiveButton(okLabel, new DeletePassClickListener(this)).setNegativeButton(cancelLabel, null)
                    .create();
            break;
        case 1:
            dialog = new AlertDialog.Builder(this).setTitle("\u63d0\u793a")
                    .setMessage("\u7ed1\u5b9a\u624b\u673a\u53f7\u53ef\u627e\u56de\u7535\u5b50\u51ed\u8bc1!")
                    .setNegativeButton("\u660e\u5929\u518d\u8bf4", new BindTomorrowClickListener(this))
                    .setPositiveButton("\u7ed1\u5b9a", new BindClickListener(this)).create();
            break;
        case 3:
            dialog = new AlertDialog.Builder(this)
                    .setMessage("\u672c\u6b21\u64cd\u4f5c\u4e3a\u8bbe\u5907\u6821\u65f6\uff0c\u6821\u65f6\u5b8c\u540e\u8bf7\u518d\u6b21\u64cd\u4f5c\uff01")
                    .setPositiveButton("\u786e\u8ba4", null).create();
            break;
        case 4:
            dialog = new AlertDialog.Builder(this).setIcon(R.drawable.about_logo).setTitle("\u63d0\u793a")
                    .setView(alertText).setPositiveButton("\u786e\u8ba4", null).create();
            break;
        case 5:
            dialog = new AlertDialog.Builder(this).setTitle("\u5fd8\u8bb0\u5bc6\u7801")
                    .setMessage("\u53d1\u9001\u9a8c\u8bc1\u7801\u5230\u60a8\u7684\u624b\u673a\u627e\u56de\u5bc6\u7801\uff1f")
                    .setPositiveButton(okLabel, new SetPinClickListener(this)).setNegativeButton(cancelLabel, null)
                    .create();
            break;
        case 6:
            dialog = new AlertDialog.Builder(this).setTitle("\u6e29\u99a8\u63d0\u793a")
                    .setMessage("\u628a\u51ed\u8bc1\u8d60\u9001\u7ed9\u597d\u53cb\u540e\u81ea\u5df1\u5c31\u6ca1\u6709\u4e86\u54e6")
                    .setPositiveButton(okLabel, null)
                    .setNegativeButton("\u4e0d\u518d\u63d0\u793a", new NotGivenPromptClickListener(this)).create();
            break;
        case 7:
            dialog = new AlertDialog.Builder(this).setTitle("\u63d0\u793a")
                    .setMessage("\u60a8\u5df2\u6210\u529f\u5173\u6ce8\u6211\u4eec\u7684\u5b98\u65b9\u5fae\u535a\uff0c\u8981\u53bb\u5fae\u535a\u770b\u770b\u5417\uff1f")
                    .setPositiveButton(cancelLabel, null).setNegativeButton(okLabel, new WeiboFollowClickListener(this))
                    .create();
            break;
        case 8:
            dialog = new AlertDialog.Builder(this).setTitle("\u63d0\u793a")
                    .setMessage("\u60a8\u5df2\u590d\u5236\u5fae\u62a4\u7167\u516c\u4f17\u8d26\u53f7ID\uff0c\u8981\u6253\u5f00\u5fae\u4fe1\u67e5\u627e\u5e76\u5173\u6ce8\u6211\u4eec\u5417\uff1f")
                    .setPositiveButton(cancelLabel, null).setNegativeButton(okLabel, new OpenWeChatClickListener(this))
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Dialog, loaders, the service binding and location are released here. The service is
        // unbound if it was bound, connected or not.
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (imageLoaderWall != null) {
            imageLoaderWall.release();
        }
        if (imageLoaderWallBg != null) {
            imageLoaderWallBg.release();
        }
        if (msgServiceBound) {
            unbindService(msgServiceConnection);
        }
        if (cardsPackage != null) {
            cardsPackage.releaseTracker();
        }
        if (locationClient != null) {
            locationClient.stop();
        }
        // Clearing the field means a later startLocation would build a new client.
        locationClient = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            String bindError = intent.getStringExtra("bindError");
            if (bindError != null && bindError.trim().length() > 0) {
                handleBindError(bindError);
                return;
            }
        }
        if (currentCard != null) {
            cardController.onNewIntent(intent);
        }
        handleSchemeIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        // cardController pauses before the superclass and the stack.
        cardController.onPause(this);
        super.onPause();
        if (cardsPackage != null) {
            cardsPackage.pause();
        }
    }

    @Override
    protected void onResume() {
        UserPrefs prefs = UserPrefs.getInstance(this);
        cardController.init(this, cardEventListener, prefs.isTestServer());
        cardImageCallback.cardView = null;
        cardImageCallback.card = null;
        super.onResume();
        UserPrefs.getInstance(this);
        int errCode = UserPrefs.getInt("wxErrCode");
        // The chat client's result code is stored in preferences. -2 cancels a pending gift, 0
        // completes a gift or counts a share by its mode, and any other code at or below 0 shows
        // the stored error text. These codes are removed after use, while positive codes are left
        // untouched.
        if (errCode <= 0) {
            switch (errCode) {
            case -2:
                if (giving && shareUrl != null) {
                    PassApi.getPassByMessenger(this, shareUrl, null);
                    giving = false;
                    Toast.makeText(this, "\u8d60\u9001\u53d6\u6d88\uff01", Toast.LENGTH_SHORT).show();
                }
                break;
            case 0:
                tracker.trackView("page_mcard_detail");
                if (giving) {
                    tracker.trackEvent("appointment_android", "select", "given_wx", 1L);
                    if (procArea.getVisibility() == View.VISIBLE) {
                        topMenuView.setVisibility(View.VISIBLE);
                        procArea.setVisibility(View.INVISIBLE);
                        inputFlow.reset();
                        deleteCurrentCard();
                    }
                    Toast.makeText(this, "\u8d60\u9001\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (shareInfoCallback.mode == -1) {
                    tracker.trackEvent("appointment_android", "select", "share_wx", 1L);
                } else if (shareInfoCallback.mode == -2) {
                    tracker.trackEvent("appointment_android", "select", "share_wx_freinds", 1L);
                }
                Toast.makeText(this, "\u5206\u4eab\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this,
                        String.format("\u5206\u4eab\u5931\u8d25\uff01%s", UserPrefs.getString("wxErrStr")),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            UserPrefs.remove("wxErrCode");
            UserPrefs.remove("wxErrStr");
        }
        // shareUrl is cleared on every resume, after the cancel branch has used it.
        shareUrl = null;
        cardController.onResume(this);
        if (msgService == null) {
            bindMsgService();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        // The tracker is only set here, so code that logs events must run after onStart.
        tracker = EasyTracker.getTracker();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops activity tracking once the screen is no longer visible.
        EasyTracker.getInstance().activityStop(this);
    }
}
