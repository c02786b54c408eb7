/*
 * Static Java entry point that forwards every call to the NovaKit.INSTANCE singleton and keeps no
 * state of its own. For calls that finish later, it takes what NovaKit returns and passes it with
 * the caller's NovaKitCallback to PromiseUtil.INSTANCE.convertCallback. Java callers therefore get
 * those results through callbacks and never handle NovaKit's return value themselves. Calls that
 * finish at once, such as logging, setters, getters and showing views, return NovaKit's result
 * directly or have none.
 */
package com.ralledor.sdk;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;

import com.ralledor.core.entities.AdResult;
import com.ralledor.core.entities.AgreementType;
import com.ralledor.core.entities.ConnectPlatform;
import com.ralledor.core.entities.GamePlayer;
import com.ralledor.core.entities.RealNameCredentials;
import com.ralledor.core.entities.ServerType;
import com.ralledor.core.entities.ShareContent;
import com.ralledor.core.entities.ShareResult;
import com.ralledor.core.entities.SharingData;
import com.ralledor.core.globals.Language;
import com.ralledor.core.payment.entities.ProductInfo;
import com.ralledor.core.payment.entities.PurchaseResult;
import com.ralledor.core.tracking.TrackingKit;
import com.ralledor.sdk.converjava.NovaKitCallback;
import com.ralledor.sdk.converjava.PromiseUtil;

import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class NovaKitJava {

    /**
     * Forwards the Application to NovaKit and returns at once; unlike initialize, it takes no
     * callback and reports no outcome.
     */
    public static void onApplicationCreate(Application application) {
        NovaKit.INSTANCE.onApplicationCreate(application);
    }

    /**
     * NovaKit's initialization result is not returned here; its outcome reaches the caller only
     * through callback, with Unit as the success type.
     */
    public static void initialize(Application application, Boolean isDebug, Language language, NovaKitCallback<Unit> callback) {
        PromiseUtil.INSTANCE.convertCallback(NovaKit.INSTANCE.initialize(application, isDebug, language), callback);
    }

    public static void setDebug(Boolean isDebug) {
        NovaKit.INSTANCE.setDebug(isDebug);
    }

    public static void logEvent(String eventName, Map<String, Object> parameters, int consumer) {
        NovaKit.INSTANCE.logEvent(eventName, parameters, consumer);
    }

    /**
     * userSet and userSetOnce differ only in which NovaKit method receives the map; neither
     * returns anything.
     */
    public static void userSet(Map<String, Object> parameters) {
        NovaKit.INSTANCE.userSet(parameters);
    }

    public static void userSetOnce(Map<String, Object> parameters) {
        NovaKit.INSTANCE.userSetOnce(parameters);
    }

    public static TrackingKit getTrackingKit() {
        return NovaKit.INSTANCE.getTrackingKit();
    }

    /**
     * isGuide and permissionDescriptions are forwarded as given; the outcome
     * reaches callback as Unit.
     */
    public static void requestPermission(Activity activity, String[] permissions, Boolean isGuide, String[] permissionDescriptions, NovaKitCallback<Unit> callback) {
        PromiseUtil.INSTANCE.convertCallback(NovaKit.INSTANCE.requestPermission(activity, permissions, isGuide, permissionDescriptions), callback);
    }

    /**
     * Deprecated alias that passes all nine arguments to setRoleInfo in the same order, so both
     * behave identically.
     */
    @Deprecated
    public static void setGameRole(String roleId, String roleName, String serverId, String serverName, ServerType serverType, int level, int vipLevel, int coins, Boolean isFirstLogin) {
        setRoleInfo(roleId, roleName, serverId, serverName, serverType, level, vipLevel, coins, isFirstLogin);
    }

    /**
     * Arguments go to NovaKit strictly by position, including serverType typed as ServerType and
     * level, vipLevel and coins as ints. Reordering those ints here would silently
     * mis-assign them without a compile error.
     */
    public static void setRoleInfo(String roleId, String roleName, String serverId, String serverName, ServerType serverType, int level, int vipLevel, int coins, Boolean isFirstLogin) {
        NovaKit.INSTANCE.setRoleInfo(roleId, roleName, serverId, serverName, serverType, level, vipLevel, coins, isFirstLogin);
    }

    /**
     * The GamePlayer produced by NovaKit's login arrives only via callback.
     */
    public static void login(Activity activity, NovaKitCallback<GamePlayer> callback) {
        PromiseUtil.INSTANCE.convertCallback(NovaKit.INSTANCE.login(activity), callback);
    }

    public static void deregisterAccount() {
        NovaKit.INSTANCE.deregisterAccount();
    }

    /**
     * Unlike login, this takes no Activity; the resulting GamePlayer is delivered through
     * callback.
     */
    public static void switchAccount(NovaKitCallback<GamePlayer> callback) {
        PromiseUtil.INSTANCE.convertCallback(NovaKit.INSTANCE.switchAccount(), callback);
    }

    /**
     * productId and extensionParam go to NovaKit unchanged; the PurchaseResult is delivered only
     * through callback.
     */
    public static void purchase(String productId, String extensionParam, NovaKitCallback<PurchaseResult> callback) {
        PromiseUtil.INSTANCE.convertCallback(NovaKit.INSTANCE.purchase(productId, extensionParam), callback);
    }

    /**
     * Reads NovaKit's getCurrentPlayer synchronously; the name here differs from the NovaKit
     * method it calls.
     */
    public static GamePlayer getCurrentGamePlayer() {
        return NovaKit.INSTANCE.getCurrentPlayer();
    }

    public static SharingData getSharingData() {
        return NovaKit.INSTANCE.getSharingData();
    }

    /**
     * Deprecated array form that sends all ShareContent items in one call and reports only
     * completion as Unit. The single-item overload below reports a ShareResult instead.
     */
    @Deprecated
    public static void share(Activity activity, ShareContent[] content, NovaKitCallback<Unit> callback) {
        PromiseUtil.INSTANCE.convertCallback(NovaKit.INSTANCE.share(activity, content), callback);
    }

    public static void share(Activity activity, ShareContent content, NovaKitCallback<ShareResult> callback) {
        PromiseUtil.INSTANCE.convertCallback(NovaKit.INSTANCE.share(activity, content), callback);
    }

    /**
     * The show calls return nothing and take no callback, so through this class a caller cannot
     * observe when a shown view finishes.
     */
    public static void showAgreement(AgreementType type) {
        NovaKit.INSTANCE.showAgreement(type);
    }

    public static void showOfficial() {
        NovaKit.INSTANCE.showOfficial();
    }

    public static void showUserCenter(Activity activity) {
        NovaKit.INSTANCE.showUserCenter(activity);
    }

    public static void showCustomerService() {
        NovaKit.INSTANCE.showCustomerService();
    }

    public static void showOfficialRecharge() {
        NovaKit.INSTANCE.showOfficialRecharge();
    }

    /**
     * Both language accessors delegate to NovaKit; this class keeps no copy of the language.
     */
    public static void setCurrentLanguage(Language language) {
        NovaKit.INSTANCE.setCurrentLanguage(language);
    }

    public static Language getCurrentLanguage() {
        return NovaKit.INSTANCE.getCurrentLanguage();
    }

    /**
     * Both ad calls deliver an AdResult through callback; the rewarded variant also forwards
     * extensionParam.
     */
    public static void showAppOpenAd(String adUnitName, String placement, NovaKitCallback<AdResult> callback) {
        PromiseUtil.INSTANCE.convertCallback(NovaKit.INSTANCE.showAppOpenAd(adUnitName, placement), callback);
    }

    public static void showRewardedAd(String adUnitName, String placement, String extensionParam, NovaKitCallback<AdResult> callback) {
        PromiseUtil.INSTANCE.convertCallback(NovaKit.INSTANCE.showRewardedAd(adUnitName, placement, extensionParam), callback);
    }

    /**
     * The product id list is passed as given; product details arrive through callback as a List of
     * ProductInfo.
     */
    public static void fetchProductCatalog(List<String> productIds, NovaKitCallback<List<ProductInfo>> callback) {
        PromiseUtil.INSTANCE.convertCallback(NovaKit.INSTANCE.fetchProductCatalog(productIds), callback);
    }

    /**
     * A GamePlayer for the chosen platform connection is delivered through callback.
     */
    public static void connectAccount(Activity activity, ConnectPlatform platform, NovaKitCallback<GamePlayer> callback) {
        PromiseUtil.INSTANCE.convertCallback(NovaKit.INSTANCE.connectAccount(activity, platform), callback);
    }

    /**
     * credentials are forwarded unchanged; only completion, as Unit, reaches the callback.
     */
    public static void startRealNameVerification(RealNameCredentials credentials, NovaKitCallback<Unit> callback) {
        PromiseUtil.INSTANCE.convertCallback(NovaKit.INSTANCE.startRealNameVerification(credentials), callback);
    }

    /**
     * openAgeLimitView and closeAgeLimitView both take the Activity and are synchronous; position
     * is forwarded as a Point without adjustment.
     */
    public static void openAgeLimitView(Activity activity, Point position) {
        NovaKit.INSTANCE.openAgeLimitView(activity, position);
    }

    public static void closeAgeLimitView(Activity activity) {
        NovaKit.INSTANCE.closeAgeLimitView(activity);
    }

}
