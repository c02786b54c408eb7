/*
 * Bridges the game layer to the NovaKit SDK: each public method turns a JSON string parameter into
 * SDK calls and reports results back through ChannelUtils callbacks, such as onLoginRespone,
 * onPayRespone, onShareRespone or onExtenInterRespone with an interface name. A single lazily
 * created instance holds the state: the current order, whose result is filled in when the purchase
 * promise settles, and the init result string, which stays empty until the SDK's initialize
 * callback finishes. onCreate must receive the Application before init runs. Most SDK calls return
 * promises, and their then/otherwise lambdas build the JSON that is sent back to the caller.
 */
package com.m2.m2frame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.Log;
import android.widget.Toast;

import com.adjust.sdk.oaid.AdjustOaid;
import com.m2.sdk.ChannelUtils;
import com.ralledor.core.entities.AdResult;
import com.ralledor.core.entities.AgreementType;
import com.ralledor.core.entities.ConnectPlatform;
import com.ralledor.core.entities.RealNameCredentials;
import com.ralledor.core.entities.ServerType;
import com.ralledor.core.entities.ShareContent;
import com.ralledor.core.globals.Language;
import com.ralledor.core.payment.entities.ProductInfo;
import com.ralledor.core.payment.entities.PurchaseStatus;
import com.ralledor.core.tracking.TrackingKit;
import com.ralledor.sdk.NovaKit;
import com.ralledor.sdk.NovaKitJava;
import com.ralledor.sdk.converjava.NovaKitCallback;
import com.sobot.network.http.SobotOkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import td.utils.SPUtils;

public class NOVASDKUtil {
    private static final String TAG = "NOVASDKUtil";
    /**
     * Created on the first getInstance call and reused afterwards; the class has no other
     * constructor use.
     */
    private static NOVASDKUtil mNOVASDKUtil = null;
    /**
     * Replaced on every pay call; the purchase callbacks read this field when they run, so they
     * update and report whichever order was started last.
     */
    private OrderInfo orderInfo = null;
    /**
     * Empty until the initialize callback's eventually step stores {"result":"1"};
     * getSdkInitResult reports whatever value it holds at the moment it is called.
     */
    private String sdkInitResult = "";

    public static NOVASDKUtil getInstance() {
        // The null check runs without synchronization, so creation relies on callers reaching this
        // first from one thread.
        if (mNOVASDKUtil == null) {
            mNOVASDKUtil = new NOVASDKUtil();
        }
        return mNOVASDKUtil;
    }

    public void getSdkInitResult() {
        // Answers through a callback rather than a return value; a caller that asks before
        // initialization has finished receives an empty string.
        ChannelUtils.onExtenInterRespone("getSdkInitResult", sdkInitResult);
    }

    public void init() {
        Log.i(TAG, "init");
        // The value read here is the CHANNEL_ID setting, defaulting to "1" when absent, and it
        // only decides whether AdjustOaid.readOaid runs.
        String channelId = PlatformInfo.getInfoWithKey(MainAppBaseData.getApplication(), "CHANNEL_ID", "1");
        if (Objects.equals(channelId, "2")) {
            AdjustOaid.readOaid(MainAppBaseData.getApplication());
        }
        // 初始化
        Language nowlanguage = NovaKit.INSTANCE.getCurrentLanguage();
        // ENGLISH is only the starting value: any other current language replaces it, so the SDK
        // is initialized with the language it already reports.
        Language language = Language.ENGLISH;
        if (nowlanguage != Language.ENGLISH) {
            language = nowlanguage;
        }
        // Initialization is asynchronous; the callbacks below run later, and each one hops to the
        // UI thread through SobotOkHttpUtils.runOnUiThread before it touches SDK events or the
        // shared field.
        NovaKitJava.initialize(
                MainAppBaseData.getApplication(),
                false,
                language,
                new NovaKitCallback<Unit>() {
                    @Override
                    public void onSuccess(Unit unit) {
                        // After a successful initialize, subscribes to the player-connected
                        // background event so that a silent sign-in is reported as "bindAccount"
                        // with the platform mapped to its numeric login type.
                        SobotOkHttpUtils.runOnUiThread(() -> {
                            // 静默登录
                            NovaKit.INSTANCE.getBackgroundEvents().getPlayerConnected(
                            ).then(playerConnectedEvent -> {
                                try {
                                    String playerId = playerConnectedEvent.getPlayer().getPlayerId();
                                    String platformName = playerConnectedEvent.getPlayer().getPlatform().getPlatform();
                                    String playerToken = playerConnectedEvent.getPlayer().getPlayerToken();
                                    // 处理成功初始化后的逻辑
                                    JSONObject json = new JSONObject();
                                    try {
                                        json.put("novaLoginType", getNovaLoginType(platformName));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    ChannelUtils.onExtenInterRespone("bindAccount", json.toString());
                                } catch (Exception e) {
                                    // The exception is logged, then rethrown so it leaves the
                                    // callback instead of being swallowed here.
                                    Log.e(TAG, "Exception in then block: " + e.getMessage());
                                    // 捕获异常并重新抛出
                                    throw e;
                                }
                                return Unit.INSTANCE; // 直接返回 Unit.INSTANCE
                            });
                            Log.e(TAG, "initialize success");
                        });
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        SobotOkHttpUtils.runOnUiThread(() -> {
                            // 初始化失败
                            Log.e(TAG,"initialize fail: "+throwable.getMessage());
                        });
                    }

                    @Override
                    public void eventually() {
                        SobotOkHttpUtils.runOnUiThread(() -> {
                            // 无论初始化成功还是失败，都会执行的代码
                            Log.e(TAG,"initialize eventually");
                            // Set in eventually, so success and failure both end with the same
                            // result "1"; the JSON is written as a literal string, not built with
                            // JSONObject.
                            sdkInitResult = "{\"result\":\"1\"}";
                        });
                    }
                }
        );
        // 渠道首次激活
        trackEventTD("{\"eventName\":\"first_device_add\"}");
    }

    /**
     * Must receive the Application object before init, which uses NovaKitJava.initialize on the
     * stored application.
     */
    public void onCreate(Application application) {
        Log.i(TAG, "onCreate");
        NovaKitJava.onApplicationCreate(application);
    }

    /**
     * Codes "1" to "13" and "17" select a fixed language; anything else, including "14" to "16",
     * re-applies the SDK's current language, and a null code throws NullPointerException from the
     * string switch.
     */
    public void selectLanguage(String code) {
        Language language;
        switch (code) {
            case "1":
                language = Language.CHINESE_SIMPLIFIED;
                break;
            case "2":
                language = Language.CHINESE_TRADITIONAL;
                break;
            case "3":
                language = Language.ENGLISH;
                break;
            case "4":
                language = Language.JAPANESE;
                break;
            case "5":
                language = Language.KOREAN;
                break;
            case "6":
                language = Language.FRENCH;
                break;
            case "7":
                language = Language.GERMAN;
                break;
            case "8":
                language = Language.ITALIAN;
                break;
            case "9":
                language = Language.SPANISH;
                break;
            case "10":
                language = Language.PORTUGUESE;
                break;
            case "11":
                language = Language.RUSSIAN;
                break;
            case "12":
                language = Language.VIETNAMESE;
                break;
            case "13":
                language = Language.THAI;
                break;
            case "17":
                language = Language.INDONESIAN;
                break;
            default:
                language = NovaKit.INSTANCE.getCurrentLanguage();
                break;
        }
        NovaKit.INSTANCE.setCurrentLanguage(language);
    }

    public void exit() {
        Log.i(TAG, "exit");
    }

    public void login() {
        Log.i(TAG, "login");
        // Uses the current activity from AppActivity; the success path reports uid, token and
        // login type through onLoginRespone, and the failure path reports a result of "-1".
        NovaKit.INSTANCE.login(AppActivity.getActivity())
                .then((rejectable, player) -> {
                    // 登录成功
                    try {
                        Log.e(TAG, "login success: "+player.toString());
                        String playerId = player.getPlayerId();
                        String platformName = player.getPlatform().getPlatform();
                        String playerToken = player.getPlayerToken();
                        // 处理成功登录后的逻辑
                        ChannelUtils.onLoginRespone(getLoginInfo(playerId, playerToken, platformName));
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in then block: " + e.getMessage());
                        // 捕获异常并重新抛出
                        throw e;
                    }
                    return Unit.INSTANCE; // 直接返回 Unit.INSTANCE
                }).otherwise((promise, error) -> {
                    // 登录失败
                    Log.e(TAG,"login error: "+error.getMessage());
                    // With a null uid, getLoginInfo writes only
                    // {"result":"-1","loginType":"nova"}.
                    ChannelUtils.onLoginRespone(getLoginInfo(null, null, null));
                    return Unit.INSTANCE; // 直接返回 Unit.INSTANCE
                });
    }

    public void logout() {
        Log.i(TAG, "logout");
    }

    public void switchAccount() {
        Log.i(TAG, "switchAccount");
        // Success is reported under "switchAccount" with the same payload that login builds; a
        // rejected promise sends no response at all.
        NovaKit.INSTANCE.switchAccount()
                .then((rejectable, player) -> {
                    // 登录成功
                    try {
                        String playerId = player.getPlayerId();
                        String platformName = player.getPlatform().getPlatform();
                        String playerToken = player.getPlayerToken();
                        // 处理成功登录后的逻辑
                        ChannelUtils.onExtenInterRespone("switchAccount", getLoginInfo(playerId, playerToken, platformName));
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in then block: " + e.getMessage());
                        // 捕获异常并重新抛出
                        throw e;
                    }
                    return Unit.INSTANCE; // 直接返回 Unit.INSTANCE
                }).otherwise((promise, error) -> {
                    // 登录失败
                    return Unit.INSTANCE; // 直接返回 Unit.INSTANCE
                });
    }

    /**
     * The param is expected to look like {"type":"3"}; unparseable JSON or a missing key leaves
     * type empty, so the switch keeps ConnectPlatform.ALL.
     */
    public void bindAccount(String param) {
        Log.i(TAG, "bindAccount");
        String type = "";
        try {
            JSONObject json = new JSONObject(param);
            type = json.optString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ConnectPlatform platform = ConnectPlatform.ALL;
        // 1=FACEBOOK,2=APPLE,3=GOOGLE,4=EMAIL
        switch (type) {
            case "1":
                platform = ConnectPlatform.FACEBOOK;
                break;
            case "2":
                platform = ConnectPlatform.APPLE;
                break;
            case "3":
                platform = ConnectPlatform.GOOGLE;
                break;
            case "4":
                platform = ConnectPlatform.EMAIL;
                break;
        }
        // On success only the mapped login type is sent under "bindAccount", the same shape that
        // the init listener sends; a failure sends nothing.
        NovaKit.INSTANCE.connectAccount(AppActivity.getActivity(), platform)
                .then((rejectable, player) -> {
                    // 游客转正成功
                    try {
                        String playerId = player.getPlayerId();
                        String platformName = player.getPlatform().getPlatform();
                        String playerToken = player.getPlayerToken();
                        // 处理成功登录后的逻辑
                        JSONObject json = new JSONObject();
                        try {
                            json.put("novaLoginType", getNovaLoginType(platformName));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ChannelUtils.onExtenInterRespone("bindAccount", json.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in then block: " + e.getMessage());
                        // 捕获异常并重新抛出
                        throw e;
                    }
                    return Unit.INSTANCE; // 直接返回 Unit.INSTANCE
                }).otherwise((promise, error) -> {
                    // 游客转正失败
                    return Unit.INSTANCE; // 直接返回 Unit.INSTANCE
                });
    }

    public void accountDelete() {
        Log.i(TAG, "accountDelete");
        // The call's result is not observed here, so no response is sent back to the game.
        NovaKit.INSTANCE.deregisterAccount();
    }

    public void showUserCenter() {
        Log.i(TAG, "showUserCenter");
        NovaKit.INSTANCE.showUserCenter(AppActivity.getActivity());
    }

    /**
     * Missing keys come back as empty strings from optString, so RealNameCredentials always
     * receives four non-null strings even when the param is not valid JSON.
     */
    public void startRealNameVerification(String param) {
        Log.i(TAG, "startRealNameVerification");
        String serverId = "";
        String serverName = "";
        String roleId = "";
        String roleName = "";
        try {
            JSONObject json = new JSONObject(param);
            serverId = json.optString("serverId");
            serverName = json.optString("serverName");
            roleId = json.optString("roleId");
            roleName = json.optString("roleName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RealNameCredentials realNameCredentials = new RealNameCredentials(serverId, serverName, roleId, roleName);
        NovaKit.INSTANCE.startRealNameVerification(realNameCredentials).then(
                (rejectable, unit) -> {
                    // 调用实名认证成功
                    Log.d(TAG, "startRealNameVerification;实名认证调用成功:" + unit.toString());
                    // The response is the bare string "true" or "false", not JSON.
                    ChannelUtils.onExtenInterRespone("startRealNameVerification", "true");
                    return Unit.INSTANCE;
                }
        ).otherwise((promise, error) -> {
            Log.w(TAG, "startRealNameVerification;实名认证调用失败:" + error.toString());
            ChannelUtils.onExtenInterRespone("startRealNameVerification", "false");
            return Unit.INSTANCE;
        });
    }

    public void showRewardedAd() {
        Log.i(TAG, "showRewardedAd");
        // Both this method and showAppOpenAd answer under the same "showVideo" name, so the
        // receiver cannot tell which ad kind produced a given "true" or "false".
        NovaKit.INSTANCE.showRewardedAd("rewarded", "", "").then(
                (rejectable, adResult) -> {
                    // 激励广告播放成功
                    Log.d(TAG, "showRewardedAd;激励广告播放成功:" + adResult.toString());
                    ChannelUtils.onExtenInterRespone("showVideo", "true");
                    return Unit.INSTANCE;
                }
        ).otherwise((promise, throwable) -> {
            Log.w(TAG, "showRewardedAd;激励广告播放失败:" + throwable.toString());
            ChannelUtils.onExtenInterRespone("showVideo", "false");
            return Unit.INSTANCE;
        });
    }

    /**
     * Shows the ad result's toString as a short toast on the current activity.
     */
    private static void showRewardedAdResult(AdResult adResult) {
        String text = adResult.toString();
        Toast.makeText(AppActivity.getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the error's toString as a short toast on the current activity.
     */
    private static void showRewardedAdError(Throwable error) {
        String text = error.toString();
        Toast.makeText(AppActivity.getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public void showAppOpenAd() {
        Log.i(TAG, "showAppOpenAd");
        NovaKit.INSTANCE.showAppOpenAd("appopen", "").then(
                (rejectable, adResult) -> {
                    // 开屏广告播放成功
                    Log.d(TAG, "showAppOpenAd;开屏广告播放成功:" + adResult.toString());
                    ChannelUtils.onExtenInterRespone("showVideo", "true");
                    return Unit.INSTANCE;
                }
        ).otherwise((promise, throwable) -> {
            Log.w(TAG, "showAppOpenAd;开屏广告播放失败:" + throwable.toString());
            ChannelUtils.onExtenInterRespone("showVideo", "false");
            return Unit.INSTANCE;
        });
    }

    /**
     * The param is parsed by OrderInfo; its productId selects the item, and its extendInfo is
     * passed to the SDK as the game-side order id.
     */
    public void pay(String param) {
        Log.i(TAG, "pay");
        orderInfo = new OrderInfo(param);
        String productId = orderInfo.productId;
        String cpOrderId = orderInfo.extendInfo;

        NovaKit.INSTANCE.purchase(productId, cpOrderId)
                .then((rejectable, purchaseResult) -> {
                    try {
                        // 获取用户购买的物品ID
                        String purchasedProductId = purchaseResult.getProductId();
                        String orderId = purchaseResult.getOrderId();

                        // 获取购买状态
                        PurchaseStatus purchaseStatus = purchaseResult.getPurchaseStatus();
                        purchaseResult.getDeliveryStatus();
                        // The pay type is set before the switch, so every reported status,
                        // including pending, carries "nova".
                        orderInfo.setPayType("nova");
                        // Status codes follow RESULT, with "0" for purchased, "-1" for failed and
                        // "1" for cancelled; pending and OTHER both send "-3", which RESULT does
                        // not define.
                        switch (purchaseStatus) {
                            case PURCHASED:
                                // 支付成功
                                Log.i(TAG, "pay success");
                                orderInfo.setResult(RESULT.OK);
                                ChannelUtils.onPayRespone(orderInfo.toJson().toString());
                                break;
                            case FAILED:
                                // 支付失败
                                Log.d(TAG, "pay fail");
                                orderInfo.setResult(RESULT.FAIL);
                                ChannelUtils.onPayRespone(orderInfo.toJson().toString());
                                break;
                            case CANCELLED:
                                // 支付取消
                                Log.d(TAG, "pay cancel");
                                orderInfo.setResult(RESULT.CANCEL);
                                ChannelUtils.onPayRespone(orderInfo.toJson().toString());
                                break;
                            case PENDING:
                                // 支付中
                                Log.d(TAG, "pay pending");
                                orderInfo.setResult("-3");
                                ChannelUtils.onPayRespone(orderInfo.toJson().toString());
                                break;
                            case OTHER:
                                // 其他，统一不给商品
                                Log.d(TAG, "pay other");
                                orderInfo.setResult("-3");
                                ChannelUtils.onPayRespone(orderInfo.toJson().toString());
                                break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in then block: " + e.getMessage());
                        // 捕获异常并重新抛出
                        throw e;
                    }
                    return Unit.INSTANCE; // 直接返回 Unit.INSTANCE
                })
                .otherwise((promise, error) -> {
                    // 支付失败
                    Log.d(TAG, "pay fail");
                    // A rejected purchase promise is reported exactly like a FAILED status, with
                    // result "-1".
                    orderInfo.setResult(RESULT.FAIL);
                    ChannelUtils.onPayRespone(orderInfo.toJson().toString());
                    return Unit.INSTANCE; // 直接返回 Unit.INSTANCE
                });
    }

    public void submitRoleInfo(String param) {
        // RoleInfo parses the param; its gameAction decides whether the logout flag is sent.
        RoleInfo roleInfo = new RoleInfo(param);
        String type = roleInfo.gameAction;
        String serverId = roleInfo.serverId;
        String serverName = roleInfo.serverName;
        String cpUid = roleInfo.cpUid;
        String vipLevel = roleInfo.vipLevel;
        String roleId = roleInfo.roleId;
        String roleName = roleInfo.roleName;
        String roleLevel = roleInfo.roleLevel;
        String roleCreateTime = roleInfo.roleCreateTime;
        String coin = roleInfo.coin;
        // 是否为空
        if (vipLevel == null || vipLevel.isEmpty()) {
            // Empty or missing numeric fields become "0" so that Integer.parseInt below gets a
            // number; any other non-numeric text throws NumberFormatException, which this method
            // does not catch.
            vipLevel = "0";
        }
        if (roleLevel == null || roleLevel.isEmpty()) {
            roleLevel = "0";
        }
        if (coin == null || coin.isEmpty()) {
            coin = "0";
        }

        // The last argument is true only when gameAction is exactly "3"; every other action sends
        // false.
        NovaKit.INSTANCE.setRoleInfo(
                roleId,      // 角色ID
                roleName,                      // 角色名称
                serverId,                           // 区服ID
                serverName,        // 区服名称
                ServerType.ALL, // 区服类型
                Integer.parseInt(roleLevel),              // 角色等级
                Integer.parseInt(vipLevel),                                // 角色VIP等级
                Integer.parseInt(coin),                              // 角色拥有的代币数量
                Objects.equals(type, "3")                    // 是否退出登录
        );
    }

    // 事件
    public void trackEvent(String param) {
        // Expects {"event":name,"parameters":...}; a missing "event" key throws JSONException and
        // nothing is logged.
        try {
            JSONObject json = new JSONObject(param);
            String eventName = json.getString("event");
            // For once-only names, a stored flag stops the event from being sent again, so a
            // second "start_loading" call returns here.
            if (isSendOnce(eventName) && hasSendEvent(eventName)) {
                return;
            }
            // optString turns a nested object into its text, and the text is then parsed again, so
            // "parameters" may be given either as an object or as a JSON string; when absent it
            // becomes an empty map.
            String parameters = json.optString("parameters", "{}");
            JSONObject parametersObject = new JSONObject(parameters);
            NovaKit.INSTANCE.logEvent(eventName, JSONObjectToMap(parametersObject), TrackingKit.FACEBOOK);
            // The flag is saved only after logEvent returns, so an exception thrown earlier leaves
            // the event eligible to be sent on the next call.
            if (isSendOnce(eventName)) {
                saveSendEvent(eventName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 事件(td)
    public void trackEventTD(String param) {
        // Unlike trackEvent, this reads "eventName" and "eventJson" and adds the platform, channel
        // and version fields to every event before logging it.
        try {
            JSONObject json = new JSONObject(param);
            String eventName = json.getString("eventName");
            if (isSendOnce(eventName) && hasSendEvent(eventName)) {
                return;
            }
            String eventJson = json.optString("eventJson", "{}");
            JSONObject eventJsonObject = new JSONObject(eventJson);
            // PLATFORM_ID and CHANNEL_ID must be integer strings; Integer.parseInt throws
            // NumberFormatException, which the JSONException catch below does not handle.
            eventJsonObject.put("platform", Integer.parseInt(PlatformInfo.getInfoWithKey(MainAppBaseData.getApplication(), "PLATFORM_ID", "")));
            eventJsonObject.put("channel", Integer.parseInt(PlatformInfo.getInfoWithKey(MainAppBaseData.getApplication(), "CHANNEL_ID", "0")));
            eventJsonObject.put("app_version_code", getVersionCode(MainAppBaseData.getApplication()));
            Log.i(TAG, "set eventJson:" + eventJsonObject);
            // The tea_agent_channel field is added only when PlatformInfo.teaChannelId is
            // non-empty, so an empty value leaves the key out instead of sending "".
            String value = PlatformInfo.teaChannelId;
            if (!"".equals(value)) {
                eventJsonObject.put("tea_agent_channel", value);
            }
            // Any keys in eventJson named platform, channel or app_version_code have already been
            // overwritten by the values put above.
            NovaKit.INSTANCE.logEvent(eventName, JSONObjectToMap(eventJsonObject), TrackingKit.TD);
            if (isSendOnce(eventName)) {
                saveSendEvent(eventName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 属性修改
    public void userSet(String param) {
        // Top-level keys become the property map; nested objects are passed through as org.json
        // values, not converted.
        try {
            JSONObject json = new JSONObject(param);
            NovaKit.INSTANCE.userSet(JSONObjectToMap(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 属性初始化
    public void userSetOnce(String param) {
        // Builds the map the same way as userSet, but hands it to userSetOnce instead.
        try {
            JSONObject json = new JSONObject(param);
            NovaKit.INSTANCE.userSetOnce(JSONObjectToMap(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取版本号
     */
    private int getVersionCode(Context context) {
        // Falls back to 0 when the package lookup throws NameNotFoundException, so logged events
        // then carry app_version_code 0.
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Copies only the top level; nested JSONObject and JSONArray values and JSONObject.NULL are
     * stored as they are, and a null argument throws IllegalArgumentException before any
     * iteration.
     */
    private HashMap<String, Object> JSONObjectToMap(JSONObject jsonObject) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        // 确保输入对象不为 null
        if (jsonObject == null) {
            throw new IllegalArgumentException("Input JSONObject cannot be null");
        }
        Iterator<String> iterator = jsonObject.keys();
        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            Object value = jsonObject.opt(key); // 使用 opt 方法以避免 JSONException
            map.put(key, value);
        }

        return map;
    }

    /**
     * Only imageName reaches ShareContent as its image path; sharePlatform is read from the param
     * but never passed to the SDK.
     */
    public void share(String param) {
        String sharePlatform = "";
        String imageName = "";
        try {
            JSONObject json = new JSONObject(param);
            sharePlatform = json.optString("sharePlatform");
            imageName = json.optString("imageName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ShareContent shareContent = new ShareContent();
        shareContent.setImagePath(imageName);
        // The shareResult value is ignored, so any resolved promise counts as success.
        NovaKit.INSTANCE.share(AppActivity.getActivity(), shareContent).then((rejectable, shareResult) -> {
            try {
                onShareResult("0"); // 0=成功
            } catch (Exception e) {
                Log.e(TAG, "Exception in then block: " + e.getMessage());
                // 捕获异常并重新抛出
                throw e;
            }
            return Unit.INSTANCE; // 直接返回 Unit.INSTANCE
        }).otherwise((promise, error) -> {
            Log.e(TAG,"share error: "+error.getMessage());
            onShareResult("-1"); // -1=失败
            return Unit.INSTANCE; // 直接返回 Unit.INSTANCE
        });
    }

    /**
     * The param is not read; the customer service view opens with no arguments.
     */
    public void showConversation(String param) {
        NovaKit.INSTANCE.showCustomerService();
    }

    public void showUserAgree(String param) {
        AgreementType type = AgreementType.USER_AGREEMENT;
        String type_ = "";
        try {
            JSONObject json = new JSONObject(param);
            type_ = json.optString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the exact string "4" selects the privacy agreement; any other value, a missing key
        // or invalid JSON shows the user agreement.
        if (type_.equals("4")) {
            type = AgreementType.PRIVACY_AGREEMENT;
        }
        NovaKit.INSTANCE.showAgreement(type);
    }

    public void openAgeLimitView(String param) {
        int x = 0;
        int y = 0;
        try {
            JSONObject json = new JSONObject(param);
            // Missing or non-numeric coordinates become 0 through optInt, so the view is placed at
            // (0, 0) when the param is invalid.
            x = json.optInt("x");
            y = json.optInt("y");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NovaKit.INSTANCE.openAgeLimitView(AppActivity.getActivity(), new Point(x, y));
    }

    /**
     * Opens the SDK's official view with no arguments and sends no response back to the game.
     */
    public void showOfficial() {
        NovaKit.INSTANCE.showOfficial();
    }

    // 充值礼包入口
    public void showOfficialRecharge() {
        // Opens the SDK's recharge gift entry and sends no response back to the game.
        NovaKit.INSTANCE.showOfficialRecharge();
    }

    // 获取商品信息
    public void requestProductInfo(String param) {
        // The param must be a JSON array of product id strings, such as ["a","b"]; if it cannot be
        // parsed, fetchProductCatalog is never called and no response is sent.
        Log.d(TAG, "requestProductInfo param =" + param);
        List<String> requestProductInfo = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(param);
            for (int i = 0; i < jsonArray.length(); i++) {
                String item = jsonArray.getString(i);
                requestProductInfo.add(item);
            }
            // Only the success path answers under "requestProductInfo"; a rejected fetch returns
            // without telling the caller, who then receives nothing.
            NovaKit.INSTANCE.fetchProductCatalog(requestProductInfo).then(
                    (rejectable, products) -> {
                        // 商品信息拉取成功
                        try {
                            // 创建一个新的 JSON 对象来保存映射
                            JSONObject productDetailsMap = new JSONObject();

                            // 遍历商品列表并将信息存入 JSON 对象
                            for (int i = 0; i < products.size(); i++) {
                                // Each product is stored under its productId, so duplicate ids in
                                // the result keep only the last entry.
                                ProductInfo productInfo = products.get(i);

                                // 获取商品信息
                                String productId = productInfo.getProductId();
                                String price = productInfo.getPrice();
                                String title = productInfo.getTitle();
                                String description = productInfo.getDescription();

                                // 获取数字
                                String nonNumberChars = "[^\\d.,\u066b\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669]";
                                String price_ = price.replaceAll(nonNumberChars, "");
                                // 正则对货币符
                                String numberChars = "[\\d.,\u066b\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669]";
                                // Removes the same character set and trims the rest, so "US$4.99"
                                // yields "US$" and "1.234,56 €" yields "€"; the grouping and
                                // decimal separators stay inside the price string.
                                String priceLocale = price.replaceAll(numberChars, "").trim();

                                // 创建商品信息的 JSON 对象
                                JSONObject productDetail = new JSONObject();
                                try {
                                    productDetail.put("localizedTitle", title);
                                    productDetail.put("localizedDescription", description);
                                    productDetail.put("price", price_);
                                    productDetail.put("priceLocale", priceLocale);

                                    // 将商品信息存入总的 JSON 对象
                                    productDetailsMap.put(productId, productDetail);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The response is one JSON object keyed by product id, each entry
                            // holding localizedTitle, localizedDescription, price and priceLocale.
                            ChannelUtils.onExtenInterRespone("requestProductInfo", productDetailsMap.toString());
                        } catch (Exception e) {
                            Log.e(TAG, "Exception in then block: " + e.getMessage());
                            // 捕获异常并重新抛出
                            throw e;
                        }
                        return Unit.INSTANCE;
                    }).otherwise((promise, error) -> {
                // 商品信息拉取失败
                return Unit.INSTANCE; // 直接返回 Unit.INSTANCE
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only these two names are limited to one send; trackEvent and trackEventTD both use this
     * check together with the stored flag.
     */
    private boolean isSendOnce(String eventName) {
        // 只发送一次的事件
        return eventName.equals("start_loading") || eventName.equals("end_loading");
    }

    private boolean hasSendEvent(String eventName) {
        // The flag is stored through SPUtils under the bare event name with the current activity
        // as context, so it shares a key space with anything else saved there.
        Object hasSend = SPUtils.get(AppActivity.getActivity(), eventName, false);
        // A null read counts as not sent; any non-null value is cast to boolean.
        if (hasSend == null) {
            return false;
        }
        return (boolean) hasSend;
    }

    /**
     * Writes true under the event name; nothing in this class ever clears it.
     */
    private void saveSendEvent(String eventName) {
        SPUtils.put(AppActivity.getActivity(), eventName, true);
    }

    /**
     * Builds the login payload: for uid "p1", token "t" and type "google" it produces uid "p1",
     * novaLoginType "3", the SDK device and distinct ids, extParam as the string {"token":"t"},
     * result "0" and loginType "nova".
     */
    private String getLoginInfo(String uid, String token, String platformName) {
        JSONObject json = new JSONObject();
        JSONObject extParam = new JSONObject();
        try {
            // A null or empty uid skips every field except result and loginType, which is how the
            // login failure path reports "-1".
            if (uid != null && !uid.isEmpty()) {
                json.put("uid", uid);
                if (platformName != null && !platformName.isEmpty()) {
                    json.put("novaLoginType", getNovaLoginType(platformName));
                }
                if (token != null && !token.isEmpty()) {
                    extParam.put("token", token);
                }
                String deviceId = NovaKit.INSTANCE.getSharingData().getDeviceId();
                json.put("sdk_deviceId", deviceId);
                String tdDistinctId = NovaKit.INSTANCE.getSharingData().getTdDistinctId();
                json.put("sdk_distinctID", tdDistinctId);
                // extParam is stored as a string holding JSON, not as a nested object, so the
                // receiver must parse it a second time.
                json.put("extParam", extParam.toString());
                json.put("result", "0");
            } else {
                json.put("result", "-1");
            }
            // Added in both branches, so every payload says "nova" whether login succeeded or not.
            json.put("loginType", "nova");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    // 0=未知,1=facebook,2=apple,3=google,4=邮箱
    private String getNovaLoginType(String type) {
        // Unknown platform names fall back to "0"; a null name throws NullPointerException from
        // the string switch, which getLoginInfo avoids by checking first, while the init and
        // bindAccount callbacks pass the platform string straight in.
        String result = "0";
        switch (type) {
            case "google":
                result = "3";
                break;
            case "apple":
                result = "2";
                break;
            case "facebook":
                result = "1";
                break;
            case "email":
                result = "4";
                break;
        }
        return result;
    }

    /**
     * Sends {"result":code}, where code is "0" after a resolved share and "-1" after a rejected
     * one.
     */
    private void onShareResult(String code) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ChannelUtils.onShareRespone(json.toString());
    }

    /**
     * Codes the pay flow writes into OrderInfo; PENDING and OTHER use "-3", which is outside this
     * set.
     */
    private interface RESULT {
        // 底包成功状态码为"0",失败为"-1",取消为"1"
        String OK = "0";
        String FAIL = "-1";
        String CANCEL = "1";
    }

    /**
     * The lifecycle hooks that follow have empty bodies; the caller can invoke them at any time
     * with no effect on SDK state.
     */
    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    protected void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Permission results are accepted and ignored, so nothing in this class reacts to a grant or a
     * denial.
     */
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
    }
}
