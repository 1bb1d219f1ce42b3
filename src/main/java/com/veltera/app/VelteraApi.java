/*
 * Wraps the app's HTTP backend as static methods that each start a new thread, build a URL or form
 * body from the static baseUrl and their arguments, call HttpUtil, read the JSON reply and report
 * through a callback interface. Every reply is read as an envelope where code 200 means success,
 * msg carries the error or status text, and data holds the payload. Methods differ in whether a
 * missing code counts as success, and in whether the key travels in the query string, the form
 * body or an API-Key header. The nested classes are plain holders filled with per-field defaults,
 * and FrameStyle.parse and resolveUrl are the shared helpers that turn relative paths into full
 * URLs. Callbacks run on the worker thread, not the caller's, so code that touches views has to
 * switch back to the main thread itself.
 */
package com.veltera.app;

import android.util.Log;
import android.widget.ImageView;

import com.veltera.app.util.BadgeText;
import com.veltera.app.util.HttpUtil;
import com.veltera.app.util.MemberUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Veltera 后台接口封装
 *
 * 主要接口：
 *   GET   /api/app_list.php   应用列表（分页 / 搜索 / 排序 / 分类）
 *   GET   /api/home.php       Banner + 分类分组
 */
public class VelteraApi {

    /**
     * The single origin for every request and for resolveUrl; nothing in this class assigns it, so
     * every URL built here and every relative path resolved here shares this prefix.
     */
    private static String baseUrl = "http://server.example";

    /**
     * Lets other classes build URLs against the same origin that resolveUrl and the request
     * methods use.
     */
    public static String getBaseUrl() { return baseUrl; }

    /** 应用列表回调 */
    public interface AppListCallback {
        /**
         * Both loadAppList and loadAppListByGroup report here, passing the server's total, page
         * and pages values unchanged, with apps always a non-null list in server order.
         */
        void onLoaded(List<AppItem> apps, int total, int page, int totalPages);
        /**
         * Messages start with server: when the reply's code isn't 200 and with network: when any
         * exception occurs, including a malformed reply, so the network prefix doesn't strictly
         * mean a connection failure.
         */
        void onError(String message);
    }

    /** 回复数据模型 */
    public static class Reply {
        public int id;              // 当前回复 id
        public int senderId;        // 回复者用户 id
        public String senderNickname = "";
        public String senderAvatar = "";
        /**
         * Never null: it starts as the default style, with no image, width 100 and no offset, and
         * loadReplies replaces it with FrameStyle.parse of the same reply object, which reads
         * frame, frame_w, frame_x and frame_y at that object's top level.
         */
        public FrameStyle senderFrame = new FrameStyle();
        public String verifyBadge = "";
        /**
         * loadReplies prefers related_app_id over app_id, so this holds the related app even when
         * the reply object also carries an app_id of its own.
         */
        public int appId;           // 关联应用 id
        public String appTitle = "";// 应用名称
        public String content = ""; // 回复内容
        public String commentText = ""; // 引用评论文本
        public String createdAt = ""; // 创建日期
    }

    /** 独立回复列表回调 */
    public interface ReplyListCallback {
        /**
         * unread comes from the data object and defaults to 0; page falls back to the requested
         * page and totalPages to 1 when the server leaves them out.
         */
        void onLoaded(List<Reply> replies, int page, int totalPages, int unread);
        void onError(String message);
    }

    /**
     * Used only by deleteReply, which treats a reply body without a code field as success.
     */
    public interface ReplyDeleteCallback {
        void onSuccess();
        void onError(String message);
    }

    /** 首页 Banner 数据 */
    public static class Banner {
        /**
         * Always absolute after loadHome: values starting with http are kept, and any other value,
         * even an empty one, is prefixed with baseUrl.
         */
        public String imageUrl;  // 完整图片 URL
        /**
         * Empty rather than null when link_url is missing, so callers can test length alone.
         */
        public String linkUrl;   // 跳转链接（可为空）
    }

    /** 首页分类数据 */
    public static class CategoryItem {
        public int id;
        public String name;
    }

    public static class CategoryGroup {
        /**
         * loadHome takes this from the group_name of the group's first item only, so names on
         * later items of the same group are never read.
         */
        public String name;
        /**
         * Keeps the server's item order and is never null, though loadHome only adds groups that
         * have at least one item.
         */
        public List<CategoryItem> items = new ArrayList<>();
    }

    /** 首页数据回调 */
    public interface HomeCallback {
        /**
         * Both lists are non-null; categories is empty when the payload has no categories array,
         * while a missing banners array fails the whole call.
         */
        void onLoaded(List<Banner> banners, List<CategoryGroup> categories);
        void onError(String message);
    }

    /** 用户头像外框样式 */
    public static class FrameStyle {
        /**
         * Empty means no frame image; FrameStyle.parse fills it through resolveUrl, so a relative
         * path from the server becomes a full URL here.
         */
        public String imageUrl = "";  // 完整图片 URL
        /**
         * The width and both offsets are handed unchanged to AvatarView.configure; 100 with zero
         * offsets is what a reply without frame fields produces.
         */
        public float width = 100f;    // 外框宽度
        public float offsetX = 0f;    // X 轴偏移
        public float offsetY = 0f;    // Y 轴偏移

        /** 从 JSON 对象解析 frame 相关字段 */
        public static FrameStyle parse(JSONObject json) {
            FrameStyle f = new FrameStyle();
            // A null source yields the default style rather than null, which lets callers pass
            // optJSONObject results straight in, as loadConversationDetail does for peer and
            // my_frame.
            if (json == null) return f;
            String url = json.optString("frame", "");
            // Example: frame "/f/gold.png" becomes baseUrl + "/f/gold.png", while an absent frame
            // gives an empty string that resolveUrl returns unchanged, so imageUrl stays empty.
            f.imageUrl = url != null ? VelteraApi.resolveUrl(url) : "";
            // Numbers are read as doubles and narrowed to float; org.json also parses numeric
            // strings such as "120", while a value it can't read as a number falls back to the
            // given default.
            f.width = (float) json.optDouble("frame_w", 100);
            f.offsetX = (float) json.optDouble("frame_x", 0);
            f.offsetY = (float) json.optDouble("frame_y", 0);
            return f;
        }

        /** 将头像与外框绑定到 ImageView；普通 ImageView 只加载头像 */
        public void bindTo(ImageView frameView, String avatarUrl) {
            // A null view makes the whole call a no-op rather than an exception.
            if (frameView == null) return;
            // Only AvatarView draws the frame; it receives the avatar URL and the full frame
            // geometry together, even when imageUrl is empty.
            if (frameView instanceof AvatarView) {
                ((AvatarView) frameView).configure(avatarUrl, imageUrl, width, offsetX, offsetY);
            } else if (avatarUrl != null && avatarUrl.length() > 0) {
                // Plain ImageViews get only the avatar through the shared ImageLoader; with a null
                // or empty avatar nothing is loaded and the view keeps whatever it showed before.
                ImageLoader.getInstance().display(avatarUrl, frameView);
            }
        }
    }

    /**
     * 将相对路径转为完整 URL。若 url 已是 http 开头则原样返回。
     */
    private static String resolveUrl(String url) {
        // null and empty input come back as given, so a caller passing null gets null back.
        if (url == null || url.length() == 0) return url;
        // The prefix test matches both http and https; any other scheme, or a path without one,
        // gets baseUrl prepended.
        if (url.startsWith("http")) return url;
        // Plain concatenation with no separator added: "/upload/a.png" becomes baseUrl +
        // "/upload/a.png", while "upload/a.png" is joined straight onto the origin without a
        // slash.
        return baseUrl + url;
    }

    /** 用户搜索数据模型 */
    public static class UserItem {
        public int userId;
        public String nickname = "";
        public String avatar = "";
        /**
         * Never null; searchUsers fills it from frame fields on each user object, or leaves the
         * default style when they're absent.
         */
        public FrameStyle frame = new FrameStyle();
        public String bio = "";
        /**
         * searchUsers sets this when is_member is boolean true or any nonzero number, so both
         * encodings count as membership.
         */
        public boolean isMember;
        public int memberType = 0;
        public String verifyBadge = "";
    }

    public interface UserSearchCallback {
        void onLoaded(List<UserItem> users, int total, int page, int totalPages);
        void onError(String message);
    }

    /** 私聊会话 */
    public static class Conversation {
        /**
         * loadConversations reads conv_id first and id second; this is the value to pass as convId
         * to loadConversationDetail and deleteConversation.
         */
        public int id;              // 会话 id
        public int peerId;          // 对方用户 id
        public String peerName = "";// 对方昵称
        public String peerAvatar = "";
        /**
         * Parsed from frame fields at the conversation object's top level; defaults to no image
         * when they're absent.
         */
        public FrameStyle peerFrame = new FrameStyle();
        public String verifyBadge = "";
        /**
         * lastMessage and lastTime are cleared to empty when the server sent a JSON null, which
         * optString returns as the text null.
         */
        public String lastMessage = "";
        public String lastTime = "";
        /**
         * Per-conversation unread count, 0 when the server omits it.
         */
        public int unread;
    }

    /**
     * page and totalPages default to the requested page and 1 when the reply's data object leaves
     * them out.
     */
    public interface ConversationListCallback {
        void onLoaded(List<Conversation> conversations, int page, int totalPages);
        void onError(String message);
    }

    /** 私聊消息 */
    public static class PrivateMessage {
        public int id;
        /**
         * Compared with the viewer's or the peer's id only when the message has no is_me flag; see
         * loadConversationDetail for the order of checks.
         */
        public int senderId;                 // 发送者用户 id
        public String content = "";
        public String createdAt = "";        // 创建时间
        /**
         * loadConversationDetail sets this from is_me when present, and otherwise by comparing
         * senderId with the me_id or peer id from the same reply.
         */
        public boolean isMe;
    }

    public interface ConversationDetailCallback {
        /**
         * peerFrame and myFrame are never null because FrameStyle.parse returns defaults for a
         * missing object; peerId 0 and empty name or avatar mean neither the peer object nor the
         * top-level fields supplied them.
         */
        void onLoaded(List<PrivateMessage> messages, int peerId, String peerName,
                      String peerAvatar, FrameStyle peerFrame, FrameStyle myFrame,
                      String peerVerifyBadge, boolean isBlocked,
                      int page, int totalPages);
        void onError(String message);
    }

    /**
     * Shared by sendMessage and the three conversation actions, all of which treat a reply without
     * a code field as success.
     */
    public interface MessageCallback {
        void onSuccess();
        void onError(String message);
    }

    /** 应用公告 */
    public static class Announcement {
        public int id;
        public String title;
        public String content;
        /**
         * loadAnnouncements falls back to once when show_mode is absent; what each mode does is
         * left to the caller.
         */
        public String showMode;
        public String createdAt;
        /**
         * link and linkText default to empty strings, so an announcement without a link has
         * length-zero values rather than null.
         */
        public String link;
        public String linkText;
    }

    public interface AnnouncementCallback {
        /**
         * Errors reported here carry neither the server: nor the network: prefix, and an exception
         * without a message yields null.
         */
        void onLoaded(List<Announcement> list);
        void onError(String message);
    }

    /** 评论回调 */
    public interface CommentListCallback {
        /**
         * total, page and totalPages default to 0, the requested page and 1 when the reply's data
         * object leaves them out.
         */
        void onLoaded(List<Comment> comments, int total, int page, int totalPages);
        void onError(String message);
    }

    public static class Comment {
        public int id;
        public int userId;
        public String nickname = "";
        /**
         * The avatar is built through resolveUrl only when it's non-empty and doesn't start with
         * http; an absent avatar stays empty.
         */
        public String avatar = "";        // 完整 URL（已处理相对路径）
        public FrameStyle frame = new FrameStyle(); // 头像外框样式
        public String content = "";
        /**
         * 0 marks a top-level comment; postComment likewise sends parent_id only for positive
         * values.
         */
        public int parentId;
        public String createdAt = "";     // 创建时间
        public boolean deleted;           // 该评论是否已被删除
        public boolean parentDeleted;    // 父评论是否已被删除
        /**
         * Set through MemberUtils.getMemberType from the same comment object as the other fields.
         */
        public int memberType;
        public String memberExpire = "";  // 会员过期日期
        public String verifyBadge = "";          // 认证标签
    }

    /**
     * Success carries no data; error text is the server's msg, or network: plus the exception
     * message when the request or parsing fails.
     */
    public interface CommentPostCallback {
        void onSuccess();
        void onError(String message);
    }

    /**
     * Reported by rateApp, which treats a reply without a code field as success.
     */
    public interface RatingCallback {
        void onSuccess();
        void onError(String message);
    }

    /**
     * onLoaded fires for every code-200 reply, whether or not an update is needed, so the caller
     * has to check needUpdate and forceUpdate itself.
     */
    public interface UpdateCallback {
        void onLoaded(UpdateInfo update);
        void onError(String message);
    }

    public static class UpdateInfo {
        public String version;
        /**
         * versionCode defaults to 0 and version to empty when the server omits them.
         */
        public int versionCode;
        public boolean needUpdate;
        public boolean forceUpdate;
        public int minSdk;
        public String updateTitle;
        /**
         * Always a non-null list after checkUpdate, empty when update_log is missing; each entry
         * is taken as a string with an empty default.
         */
        public List<String> updateLog;
        public String downloadUrl;
        public String fileSize;
        /**
         * Carried through as text; nothing here checks a download against it.
         */
        public String fileMd5;
        public String checkTime;
    }

    /** 检查客户端版本更新 */
    public static void checkUpdate(final String currentVersion, final int currentVersionCode, final UpdateCallback cb) {
        // A GET to check_update.php carrying the current version name and code, each only when
        // present; the reply's data object is copied field by field into a fresh UpdateInfo.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder url = new StringBuilder(baseUrl + "/api/check_update.php");
                    // hasParam records whether a ? is already written so the code parameters start
                    // with & or ?. Example: version "2.1" and code 21 give
                    // ?current_version=2.1&version_code=21&current_version_code=21, while an empty
                    // version with code 21 gives ?version_code=21&current_version_code=21.
                    boolean hasParam = false;
                    if (currentVersion != null && currentVersion.length() != 0) {
                        url.append("?current_version=").append(URLEncoder.encode(currentVersion, "UTF-8"));
                        hasParam = true;
                    }
                    // A code of 0 or below is left out entirely; a positive code goes out twice,
                    // under version_code and current_version_code.
                    if (currentVersionCode > 0) {
                        url.append(hasParam ? "&" : "?").append("version_code=").append(currentVersionCode).append("&current_version_code=").append(currentVersionCode);
                    }
                    JSONObject json = HttpUtil.getJson(url.toString());
                    // getInt throws when code is missing or not numeric, and the catch then
                    // reports a network: error; a non-200 code passes msg through without any
                    // prefix.
                    if (json.getInt("code") != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    // getJSONObject makes data mandatory on success; without it the exception
                    // surfaces as a network: error.
                    JSONObject data = json.getJSONObject("data");
                    UpdateInfo info = new UpdateInfo();
                    info.version = data.optString("version", "");
                    info.versionCode = data.optInt("version_code", 0);
                    info.needUpdate = data.optBoolean("need_update", false);
                    info.forceUpdate = data.optBoolean("force_update", false);
                    info.minSdk = data.optInt("min_sdk", 0);
                    info.updateTitle = data.optString("update_title", "");
                    info.downloadUrl = data.optString("download_url", "");
                    info.fileSize = data.optString("file_size", "");
                    info.fileMd5 = data.optString("file_md5", "");
                    info.checkTime = data.optString("check_time", "");
                    info.updateLog = new ArrayList<String>();
                    // A missing update_log leaves the list empty instead of failing the call.
                    JSONArray logArr = data.optJSONArray("update_log");
                    if (logArr != null) {
                        for (int i = 0; i < logArr.length(); i++) {
                            info.updateLog.add(logArr.optString(i, ""));
                        }
                    }
                    cb.onLoaded(info);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 虚拟商城商品与订单 */
    public static class ShopItem {
        public int id; public String name = ""; public String subtitle = "";
        /**
         * icon and btn start with escaped text defaults that loadShop repeats as its optString
         * fallbacks, so a parsed item and a fresh instance agree when the server omits them.
         */
        public String icon = "\ud83c\udf81"; public String desc = ""; public int price;
        public String delivery = ""; public String partner = ""; public String stockText = ""; public String limitText = "";
        /**
         * can defaults to false in loadShop, so a missing flag reads as not purchasable; reason is
         * server text with an empty default.
         */
        public boolean can; public String btn = "\u7acb\u5373\u8d2d\u4e70"; public String reason = ""; public FrameStyle frame = new FrameStyle();
    }
    /**
     * Filled by buyShopItem from data.order; every field stays at 0 or empty when the reply has no
     * order object.
     */
    public static class ShopOrder { public int id; public String name = ""; public int price; public String delivery = ""; public String code = ""; public String content = ""; }
    /**
     * coins is the balance from the same reply, 0 when the data object is missing or lacks it.
     */
    public interface ShopCallback { void onLoaded(List<ShopItem> items, int coins); void onError(String message); }
    /**
     * onPurchased receives the balance from the purchase reply and an order object that is never
     * null, though its fields may all be defaults.
     */
    public interface ShopBuyCallback { void onPurchased(int coins, ShopOrder order); void onError(String message); }

    /** 用户头像框列表回调 */
    public interface UserFramesCallback { void onLoaded(List<FrameItem> frames, String activeFrame); void onError(String message); }

    /** 用户头像框 */
    public static class FrameItem {
        /**
         * Holds the server's key value, which is also what setFrame sends back as use_frame.
         */
        public String id = "";
        public String name = "";
        public String url = "";
        /**
         * loadUserFrames fills the geometry from w, x and y, not from the frame_w, frame_x and
         * frame_y names that FrameStyle.parse reads.
         */
        public float width = 100f;
        public float offsetX = 0f;
        public float offsetY = 0f;
        /**
         * Per-item flag from the server; loadUserFrames also reports the active key separately
         * from the data object's top level.
         */
        public boolean active;
    }
    public interface FrameSetCallback { public void onSuccess(); public void onError(String message); }

    /** 背包信息 */
    public interface BackpackCallback {
        /**
         * frameCount is only the length of the frames array in the backpack reply; the frame
         * entries themselves are loaded through loadUserFrames.
         */
        void onLoaded(int makeups, int vouchers, boolean yesterdaySigned, String yesterday, int frameCount);
        void onError(String message);
    }

    /** 系统消息 */
    public static class SystemMessage {
        /**
         * isRead is true for any nonzero is_read; appId is 0 when the message object has no
         * app_id.
         */
        public int id; public String type = ""; public int appId; public String content = ""; public boolean isRead; public String createdAt = "";
    }
    /**
     * total, page and totalPages fall back to 0, the requested page and 1 when the reply's data
     * object is missing.
     */
    public interface SystemMessageCallback { void onLoaded(List<SystemMessage> messages, int total, int page, int totalPages); void onError(String message); }
    public interface SystemDeleteCallback { void onSuccess(); void onError(String message); }

    /** 未读消息数 */
    public static class UnreadCount {
        /**
         * totalUnread comes straight from the server's total_unread, not from adding up the other
         * three fields, so it can differ from their sum.
         */
        public int pmUnread, replyUnread, systemUnread, totalUnread;
    }
    public interface UnreadCallback {
        void onLoaded(UnreadCount count);
        void onError(String message);
    }

    /** 使用补签卡 */
    public interface CardUseCallback {
        /**
         * onUsed gets the server's msg text and the cards value from data, 0 when data or the
         * field is missing.
         */
        void onUsed(String message, int cards);
        void onError(String message);
    }

    /** 打赏信息 */
    public static class RewardInfo {
        /**
         * loadRewardInfo falls back to the requested id only when data exists; a reply without
         * data leaves this at 0 along with the other numeric fields.
         */
        public int appId;
        public String ownerName = "";
        public int ownerId;               // 上传者 user_id
        public boolean canReward;
        public boolean supported;        // 对方是否支持打赏
        public int totalReceived;        // 累计数量
        public int myCoins;              // 当前用户金币
        /**
         * Defaults to 1 both here and in loadRewardInfo's optInt fallback, so a reply without
         * coin_amount still reports 1.
         */
        public int coinAmount = 1;       // 每次打赏金币数
    }
    public interface RewardInfoCallback {
        void onLoaded(RewardInfo info);
        void onError(String message);
    }

    /** 打赏结果回调 */
    public interface RewardCallback {
        /**
         * message is the envelope's msg on a successful reply; coinsLeft and myGiven come from
         * data and default to 0.
         */
        void onRewarded(String message, int coinsLeft, int myGiven);
        void onError(String message);
    }

    /**
     * Same shape as AppListCallback but reported by loadFavorites, whose server errors carry the
     * server: prefix.
     */
    public interface FavoriteListCallback {
        void onLoaded(List<AppItem> apps, int total, int page, int totalPages);
        void onError(String message);
    }

    /** 设置设备过滤回调 */
    public interface DeviceFilterCallback {
        /**
         * Receives the server's msg on success, empty when the reply has none.
         */
        void onSuccess(String message);
        void onError(String message);
    }

    /** 读取设备过滤设置回调 */
    public interface DeviceFilterInfoCallback {
        /**
         * enabled is true only when device_filter_enabled equals 1; the three strings default to
         * empty.
         */
        void onLoaded(boolean enabled, String os, String osVersion, String arch);
        void onError(String message);
    }

    /** 登录回调 */
    public interface LoginCallback {
        /**
         * apiKey must be present in the reply; userId defaults to 0 and avatar is already turned
         * into a full URL.
         */
        void onSuccess(String apiKey, int userId, String nickname, String avatar);
        void onError(String message);
    }

    /** 邮箱 + 密码登录，拿到 API-Key */
    public static void login(final String email, final String password, final LoginCallback cb) {
        // Posts the credentials as a form body to login.php; the returned key only goes to the
        // callback and is not stored here, so the caller must keep it and pass it to later calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.FormParams form = new HttpUtil.FormParams();
                    form.add("email", email);
                    form.add("password", password);
                    String respBody = HttpUtil.postForm(baseUrl + "/api/login.php", form.toString());
                    JSONObject json = new JSONObject(respBody);
                    // optInt defaults to 0 here, so a reply without a code is treated as an error,
                    // unlike the methods that default code to 200.
                    if (json.optInt("code") != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    // getString makes api_key mandatory: if it's absent the call throws and
                    // reports a network: error even though the server answered 200.
                    cb.onSuccess(data.getString("api_key"), data.optInt("user_id", 0),
                            data.optString("nickname", ""), resolveUrl(data.optString("avatar", "")));
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 获取公告列表 */
    public static void loadAnnouncements(final AnnouncementCallback cb) {
        // A public GET with no key; every announcement in data.list is copied in order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = HttpUtil.getJson(baseUrl + "/api/announcements.php");
                    if (json.getInt("code") != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONArray arr = json.getJSONObject("data").getJSONArray("list");
                    List<Announcement> list = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        Announcement a = new Announcement();
                        // getInt makes id mandatory, so one entry without it aborts the whole list
                        // through the catch.
                        a.id = obj.getInt("id");
                        a.title = obj.optString("title", "");
                        a.content = obj.optString("content", "");
                        a.showMode = obj.optString("show_mode", "once");
                        a.createdAt = obj.optString("created_at", "");
                        a.link = obj.optString("link", "");
                        a.linkText = obj.optString("link_text", "");
                        list.add(a);
                    }
                    cb.onLoaded(list);
                } catch (Exception e) {
                    // This catch neither prints the stack trace nor adds a prefix, so the message
                    // passed on may be null.
                    cb.onError(e.getMessage());
                }
            }
        }).start();
    }

    /** 获取首页数据（Banner + 分类） */
    public static void loadHome(final HomeCallback cb) {
        // One GET to home.php returns both banners and categories, parsed into separate lists and
        // delivered together in a single callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = HttpUtil.getJson(baseUrl + "/api/home.php");
                    if (json.getInt("code") != 200) {
                        cb.onError("server:" + json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");

                    // Banners
                    JSONArray bannerArr = data.getJSONArray("banners");
                    // Logs the banner count and, below, each raw and resolved image URL under the
                    // Banner tag.
                    Log.d("Banner", "api returned " + bannerArr.length() + " banners");
                    List<Banner> banners = new ArrayList<>();
                    for (int i = 0; i < bannerArr.length(); i++) {
                        JSONObject b = bannerArr.getJSONObject(i);
                        Banner item = new Banner();
                        // getString makes image_url mandatory for every banner, just as
                        // getJSONArray above makes the banners array mandatory.
                        String img = b.getString("image_url");
                        // Same rule as resolveUrl but without its empty check, so an empty
                        // image_url becomes baseUrl alone; "/b/1.jpg" becomes baseUrl +
                        // "/b/1.jpg".
                        item.imageUrl = img.startsWith("http") ? img : baseUrl + img;
                        item.linkUrl = b.optString("link_url", "");
                        Log.d("Banner", "banner[" + i + "] raw=" + img + " final=" + item.imageUrl);
                        banners.add(item);
                    }

                    // Categories (grouped)
                    List<CategoryGroup> catGroups = new ArrayList<>();
                    // categories is an array of arrays, one inner array per group; a missing outer
                    // array, or inner entries that are empty or not arrays, are skipped rather
                    // than failing the call.
                    JSONArray catArr = data.optJSONArray("categories");
                    if (catArr != null) {
                        for (int i = 0; i < catArr.length(); i++) {
                            JSONArray grp = catArr.optJSONArray(i);
                            if (grp == null || grp.length() == 0) continue;
                            CategoryGroup cg = new CategoryGroup();
                            // Only the first item is asked for group_name, with an empty default.
                            cg.name = grp.getJSONObject(0).optString("group_name", "");
                            for (int k = 0; k < grp.length(); k++) {
                                JSONObject c = grp.getJSONObject(k);
                                CategoryItem ci = new CategoryItem();
                                ci.id = c.optInt("id", 0);
                                ci.name = c.optString("name", "");
                                cg.items.add(ci);
                            }
                            catGroups.add(cg);
                        }
                    }

                    cb.onLoaded(banners, catGroups);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * 获取应用列表（支持分页 / 搜索 / 排序 / 分类）
     *
     * @param page   页码 >= 1
     * @param sort   排序方式
     * @param catIds 分类 ID 逗号分隔
     * @param query  搜索关键词
     * @param apiKey 可选
     * @param cb     回调
     */
    public static void loadAppList(final int page, final String sort,
            final String catIds, final String query, final String apiKey,
            final AppListCallback cb) {
        // A GET to app_list.php with page always present and each filter appended only when
        // non-null and non-empty, so an empty filter is left out rather than sent blank.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder url = new StringBuilder();
                    url.append(baseUrl).append("/api/app_list.php?page=").append(page);
                    if (sort != null && sort.length() != 0) {
                        // sort and cat_ids go in unencoded, so they must already be URL-safe,
                        // while the search text and key are encoded. Example: page 2, sort hot,
                        // catIds "3,5", query "a b" gives ?page=2&sort=hot&cat_ids=3,5&q=a+b.
                        url.append("&sort=").append(sort);
                    }
                    if (catIds != null && catIds.length() != 0) {
                        url.append("&cat_ids=").append(catIds);
                    }
                    if (query != null && query.length() != 0) {
                        url.append("&q=").append(URLEncoder.encode(query, "UTF-8"));
                    }
                    if (apiKey != null && apiKey.length() != 0) {
                        url.append("&api_key=").append(URLEncoder.encode(apiKey, "UTF-8"));
                    }
                    JSONObject json = HttpUtil.getJson(url.toString());
                    if (json.getInt("code") != 200) {
                        cb.onError("server:" + json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    JSONArray arr = data.getJSONArray("list");

                    AppListResult result = new AppListResult();
                    // total, page and pages are all mandatory here; a missing one aborts through
                    // the catch, while item fields other than id and title fall back to defaults.
                    result.total = data.getInt("total");
                    result.page = data.getInt("page");
                    result.pages = data.getInt("pages");
                    result.apps = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        // Each row is passed to the AppItem constructor in a fixed positional
                        // order; icon_url is resolved to a full URL, and rating_avg and the counts
                        // default to 0.
                        AppItem item = new AppItem(
                                obj.getInt("id"),
                                obj.getString("title"),
                                resolveUrl(obj.optString("icon_url", "")),
                                obj.optString("system", ""),
                                obj.optString("size", ""),
                                obj.optString("arch", ""),
                                obj.optInt("downloads", 0),
                                obj.optDouble("rating_avg", 0),
                                obj.optInt("rating_count", 0));
                        result.apps.add(item);
                    }
                    cb.onLoaded(result.apps, result.total, result.page, result.pages);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 解析用的内部类 */
    private static class AppListResult {
        /**
         * Only collects the parsed values before they're unpacked into the callback; no instance
         * outlives the call.
         */
        List<AppItem> apps;
        int total;
        int page;
        int pages;
    }

    /**
     * 获取应用列表（按分类组筛选）
     *
     * @param page        页码 >= 1
     * @param sort        排序方式
     * @param catGroups   分类组
     * @param query       搜索关键词
     * @param apiKey      可选
     * @param cb          回调
     */
    public static void loadAppListByGroup(final int page, final String sort,
            final String catGroups, final String query, final String apiKey,
            final AppListCallback cb) {
        // Same endpoint and parsing as loadAppList, differing only in sending cat_groups,
        // URL-encoded, in place of cat_ids.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder url = new StringBuilder();
                    url.append(baseUrl).append("/api/app_list.php?page=").append(page);
                    if (sort != null && sort.length() != 0) {
                        url.append("&sort=").append(sort);
                    }
                    if (catGroups != null && catGroups.length() != 0) {
                        // Unlike cat_ids in loadAppList, this value is encoded, so "1,2" travels
                        // as 1%2C2.
                        url.append("&cat_groups=").append(URLEncoder.encode(catGroups, "UTF-8"));
                    }
                    if (query != null && query.length() != 0) {
                        url.append("&q=").append(URLEncoder.encode(query, "UTF-8"));
                    }
                    if (apiKey != null && apiKey.length() != 0) {
                        url.append("&api_key=").append(URLEncoder.encode(apiKey, "UTF-8"));
                    }
                    JSONObject json = HttpUtil.getJson(url.toString());
                    if (json.getInt("code") != 200) {
                        cb.onError("server:" + json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    JSONArray arr = data.getJSONArray("list");

                    AppListResult result = new AppListResult();
                    result.total = data.getInt("total");
                    result.page = data.getInt("page");
                    result.pages = data.getInt("pages");
                    result.apps = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        AppItem item = new AppItem(
                                obj.getInt("id"),
                                obj.getString("title"),
                                resolveUrl(obj.optString("icon_url", "")),
                                obj.optString("system", ""),
                                obj.optString("size", ""),
                                obj.optString("arch", ""),
                                obj.optInt("downloads", 0),
                                obj.optDouble("rating_avg", 0),
                                obj.optInt("rating_count", 0));
                        result.apps.add(item);
                    }
                    cb.onLoaded(result.apps, result.total, result.page, result.pages);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    // ==================== 客户端交互接口 ====================

    /** 发送评论 */
    public static void postComment(final int appId, final String content,
            final int parentId, final String apiKey, final CommentPostCallback cb) {
        // Posts the comment as form fields to comments.php, with the key carried in the body
        // rather than a header.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.FormParams form = new HttpUtil.FormParams();
                    form.add("app_id", String.valueOf(appId));
                    form.add("content", content);
                    // Only positive parent ids are sent, so 0 or a negative value posts a
                    // top-level comment.
                    if (parentId > 0) {
                        form.add("parent_id", String.valueOf(parentId));
                    }
                    if (apiKey != null && apiKey.length() != 0) {
                        form.add("api_key", apiKey);
                    }
                    String respBody = HttpUtil.postForm(baseUrl + "/api/comments.php", form.toString());
                    JSONObject json = new JSONObject(respBody);
                    // A reply without a code counts as success here; only an explicit non-200 code
                    // is an error.
                    if (json.optInt("code", 200) != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    cb.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 评分应用 */
    public static void rateApp(final int appId, final int rating,
            final String apiKey, final RatingCallback cb) {
        // Posts app_id and rating as form fields, with the key sent as an API-Key header rather
        // than in the body.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The list holds the header name followed by its value; with no key it stays
                    // empty and the request carries no key at all.
                    List<String> headers = new ArrayList<>();
                    if (apiKey != null && apiKey.length() != 0) {
                        headers.add("API-Key");
                        headers.add(apiKey);
                    }
                    HttpUtil.FormParams form = new HttpUtil.FormParams();
                    form.add("app_id", String.valueOf(appId));
                    // The rating is sent exactly as given; no range check is made here.
                    form.add("rating", String.valueOf(rating));
                    String respBody = HttpUtil.postForm(
                            baseUrl + "/api/rating.php", form.toString(), headers);
                    JSONObject json = new JSONObject(respBody);
                    if (json.optInt("code", 200) != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    cb.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 获取收藏列表 */
    public static void loadFavorites(final int page, final String apiKey,
            final FavoriteListCallback cb) {
        // Listing favorites goes through a POST with action list rather than a GET, on the same
        // endpoint as toggle and remove.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.FormParams form = new HttpUtil.FormParams();
                    form.add("action", "list");
                    form.add("page", String.valueOf(page));
                    if (apiKey != null && apiKey.length() != 0) form.add("api_key", apiKey);
                    String body = HttpUtil.postForm(baseUrl + "/api/favorite.php", form.toString());
                    JSONObject json = new JSONObject(body);
                    // Unlike toggle and remove on this endpoint, listing requires a code field:
                    // getInt throws when it's absent.
                    if (json.getInt("code") != 200) {
                        cb.onError("server:" + json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    int total = data.optInt("total", 0);
                    // page falls back to the requested page and pages to 1; a missing list yields
                    // an empty result rather than an error.
                    int pg = data.optInt("page", page);
                    int pages = data.optInt("pages", 1);
                    List<AppItem> apps = new ArrayList<>();
                    JSONArray arr = data.optJSONArray("list");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.getJSONObject(i);
                            AppItem item = new AppItem(
                                    o.getInt("id"), o.optString("title", ""),
                                    resolveUrl(o.optString("icon_url", "")),
                                    o.optString("system", ""), o.optString("size", ""),
                                    o.optString("arch", ""),
                                    o.optInt("downloads", 0),
                                    o.optDouble("rating_avg", 0),
                                    o.optInt("rating_count", 0));
                            apps.add(item);
                        }
                    }
                    cb.onLoaded(apps, total, pg, pages);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 添加收藏 / 取消收藏（toggle） */
    public interface FavoriteToggleCallback {
        void onToggled(boolean isFavorited);
        void onError(String message);
    }

    /**
     * The server decides the new state; onToggled reports is_favorited from data, which reads as
     * false when the flag is missing.
     */
    public static void toggleFavorite(final int appId, final String apiKey,
            final FavoriteToggleCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.FormParams form = new HttpUtil.FormParams();
                    form.add("action", "toggle");
                    form.add("app_id", String.valueOf(appId));
                    if (apiKey != null && apiKey.length() != 0) form.add("api_key", apiKey);
                    String body = HttpUtil.postForm(baseUrl + "/api/favorite.php", form.toString());
                    JSONObject json = new JSONObject(body);
                    if (json.optInt("code", 200) != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    cb.onToggled(data.optBoolean("is_favorited", false));
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 仅删除收藏 */
    public static void removeFavorite(final int appId, final String apiKey,
            final FavoriteToggleCallback cb) {
        // Uses the same endpoint and callback as toggleFavorite but with action remove, reporting
        // whatever is_favorited the server returns, false by default.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.FormParams form = new HttpUtil.FormParams();
                    form.add("action", "remove");
                    form.add("app_id", String.valueOf(appId));
                    if (apiKey != null && apiKey.length() != 0) form.add("api_key", apiKey);
                    String apiBody = HttpUtil.postForm(baseUrl + "/api/favorite.php", form.toString());
                    JSONObject json = new JSONObject(apiBody);
                    if (json.optInt("code", 200) != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    cb.onToggled(data.optBoolean("is_favorited", false));
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 获取打赏信息 */
    public static void loadRewardInfo(final int appId, final String apiKey,
            final RewardInfoCallback cb) {
        // A GET with app_id and, when present, the encoded key in the query string.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder url = new StringBuilder(baseUrl + "/api/reward.php?app_id=" + appId);
                    if (apiKey != null && apiKey.length() != 0) {
                        url.append("&api_key=").append(URLEncoder.encode(apiKey, "UTF-8"));
                    }
                    JSONObject json = HttpUtil.getJson(url.toString());
                    if (json.optInt("code", 200) != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    RewardInfo info = new RewardInfo();
                    // Without a data object the callback still fires, with a default RewardInfo:
                    // appId 0, canReward false and coinAmount 1.
                    if (data != null) {
                        info.appId = data.optInt("app_id", appId);
                        info.ownerId = data.optInt("owner_id", 0);
                        info.ownerName = data.optString("owner_name", "");
                        info.canReward = data.optBoolean("can_reward", false);
                        info.supported = data.optBoolean("supported", false);
                        info.totalReceived = data.optInt("total_received", 0);
                        info.myCoins = data.optInt("my_coins", 0);
                        info.coinAmount = data.optInt("coin_amount", 1);
                    }
                    cb.onLoaded(info);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 打赏应用 */
    public static void claimReward(final int appId, final String apiKey,
            final RewardCallback cb) {
        // Posts app_id and the key as form fields; the reward size is not sent from here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.FormParams form = new HttpUtil.FormParams();
                    form.add("app_id", String.valueOf(appId));
                    if (apiKey != null && apiKey.length() != 0) {
                        form.add("api_key", apiKey);
                    }
                    String body = HttpUtil.postForm(baseUrl + "/api/reward.php", form.toString());
                    JSONObject json = new JSONObject(body);
                    if (json.optInt("code", 200) != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    int coinsLeft = 0, myGiven = 0;
                    if (data != null) {
                        coinsLeft = data.optInt("coins_left", 0);
                        myGiven = data.optInt("my_given", 0);
                    }
                    // The success text comes from the envelope's msg, not from data.
                    cb.onRewarded(json.optString("msg", ""), coinsLeft, myGiven);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 设置设备过滤（开启/关闭） */
    public static void setDeviceFilter(final int enabled, final String apiKey,
            final DeviceFilterCallback cb) {
        // enabled is sent as its decimal text, so 1 becomes "1"; no check limits it to 0 or 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.FormParams form = new HttpUtil.FormParams();
                    form.add("enabled", String.valueOf(enabled));
                    if (apiKey != null && apiKey.length() != 0) {
                        form.add("api_key", apiKey);
                    }
                    String body = HttpUtil.postForm(baseUrl + "/api/device_filter.php", form.toString());
                    JSONObject json = new JSONObject(body);
                    if (json.optInt("code", 200) != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    cb.onSuccess(json.optString("msg", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 读取当前用户的设备过滤设置 */
    public static void loadDeviceFilter(final String apiKey, final DeviceFilterInfoCallback cb) {
        // Reads the filter from the general user_info endpoint, with the key in the query string
        // when present.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder url = new StringBuilder(baseUrl + "/api/user_info.php");
                    if (apiKey != null && apiKey.length() != 0) {
                        url.append("?api_key=").append(URLEncoder.encode(apiKey, "UTF-8"));
                    }
                    JSONObject json = HttpUtil.getJson(url.toString());
                    if (json.optInt("code", 200) != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    // A missing data object is reported as the bare text empty, with no prefix.
                    if (data == null) {
                        cb.onError("empty");
                        return;
                    }
                    // Only the exact value 1 enables the filter; 0, 2 or an absent field all read
                    // as disabled.
                    cb.onLoaded(data.optInt("device_filter_enabled", 0) == 1,
                            data.optString("device_filter_os", ""),
                            data.optString("device_filter_os_version", ""),
                            data.optString("device_filter_arch", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 删除回复 */
    public static void deleteReply(final int replyId, final String apiKey,
            final ReplyDeleteCallback cb) {
        // Calls replies.php at the site root rather than under /api, through a GET that returns
        // the body as text.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = baseUrl + "/replies.php?delete_id=" + replyId;
                    if (apiKey != null && apiKey.length() != 0) {
                        url += "&api_key=" + URLEncoder.encode(apiKey, "UTF-8");
                    }
                    String resp = HttpUtil.get(url);
                    // The inner try keeps parsing apart from the request, but both failures end in
                    // the same network: message.
                    try {
                        JSONObject json = new JSONObject(resp);
                        // A JSON body without code counts as success.
                        if (json.optInt("code", 200) != 200) {
                            cb.onError(json.optString("msg", "unknown"));
                            return;
                        }
                    } catch (Exception e) {
                        cb.onError("network:" + e.getMessage());
                        return;
                    }
                    cb.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 获取独立回复列表 */
    public static void loadReplies(final int page, final String apiKey,
            final ReplyListCallback cb) {
        // Reads from replies.php at the site root, like deleteReply, adding the encoded key to the
        // query when present.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = baseUrl + "/replies.php?page=" + page;
                    if (apiKey != null && apiKey.length() != 0) {
                        url += "&api_key=" + URLEncoder.encode(apiKey, "UTF-8");
                    }
                    JSONObject json = HttpUtil.getJson(url);
                    if (json.getInt("code") != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    JSONArray arr = data.optJSONArray("list");
                    List<Reply> replies = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            Reply r = new Reply();
                            r.id = obj.optInt("id", 0);
                            // 回复者信息（sender_* 缺失时回退到 user_id/nickname/avatar）
                            r.senderId = obj.optInt("sender_id", obj.optInt("user_id", 0));
                            r.senderNickname = obj.optString("sender_nickname",
                                    obj.optString("nickname", obj.optString("user_nickname", "")));
                            // The avatar is resolved after the fallback is chosen, so whichever
                            // key supplied it gets the same baseUrl treatment.
                            r.senderAvatar = resolveUrl(obj.optString("sender_avatar",
                                    obj.optString("avatar", "")));
                            // The frame is read from the reply object's own top level, the same
                            // level as sender_avatar.
                            r.senderFrame = FrameStyle.parse(obj);
                            r.verifyBadge = BadgeText.getVerifyBadge(obj);
                            // 关联应用信息（related_app_id/app_title 缺失时回退到 app_id/title）
                            r.appId = obj.optInt("related_app_id", obj.optInt("app_id", 0));
                            // Example: an object with related_app_id 12 and app_id 3 yields appId
                            // 12; title is used only when app_title is absent.
                            r.appTitle = obj.optString("app_title", obj.optString("title", ""));
                            // 引用评论文本
                            r.commentText = obj.optString("comment_text", "");
                            // 回复内容
                            r.content = obj.optString("content", "");
                            r.createdAt = obj.optString("created_at", "");
                            replies.add(r);
                        }
                    }
                    // page, pages and unread come from data with fallbacks of the requested page,
                    // 1 and 0.
                    int curPage = data.optInt("page", page);
                    int totalPages = data.optInt("pages", 1);
                    int unread = data.optInt("unread", 0);
                    cb.onLoaded(replies, curPage, totalPages, unread);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 获取会话列表 */
    public static void loadConversations(final int page, final String apiKey,
            final ConversationListCallback cb) {
        // A GET with action list; the messages.php endpoint also serves detail, send and the other
        // message actions.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = baseUrl + "/api/messages.php?action=list&page=" + page;
                    if (apiKey != null && apiKey.length() != 0) {
                        url += "&api_key=" + URLEncoder.encode(apiKey, "UTF-8");
                    }
                    JSONObject json = HttpUtil.getJson(url);
                    if (json.getInt("code") != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    // The list array is mandatory here, unlike loadReplies, where a missing list
                    // gives an empty page.
                    JSONArray arr = data.getJSONArray("list");
                    List<Conversation> convs = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        Conversation c = new Conversation();
                        // Each field tries one key name after another; an object with id 8 and no
                        // conv_id gives id 8.
                        c.id = obj.optInt("conv_id", obj.optInt("id", 0));
                        c.peerId = obj.optInt("peer_id", 0);
                        c.peerName = obj.optString("nickname", obj.optString("peer_name", obj.optString("peer_username", "")));
                        c.peerAvatar = resolveUrl(obj.optString("avatar", obj.optString("peer_avatar", "")));
                        c.peerFrame = FrameStyle.parse(obj);
                        c.verifyBadge = BadgeText.getVerifyBadge(obj);
                        c.lastMessage = obj.optString("last_msg", obj.optString("last_message", obj.optString("content", "")));
                        // optString returns a JSON null as the text null, so it's mapped back to
                        // empty here and for lastTime below.
                        if ("null".equals(c.lastMessage)) c.lastMessage = "";
                        c.lastTime = obj.optString("last_time", obj.optString("updated_at", ""));
                        if ("null".equals(c.lastTime)) c.lastTime = "";
                        c.unread = obj.optInt("unread", 0);
                        convs.add(c);
                    }
                    int curPage = data.optInt("page", page);
                    int totalPages = data.optInt("pages", 1);
                    cb.onLoaded(convs, curPage, totalPages);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 获取会话详情 */
    public static void loadConversationDetail(final int convId, final int page,
            final String apiKey, final ConversationDetailCallback cb) {
        // A GET with action detail for one conversation page; peer details come from a nested peer
        // object with top-level fallbacks, and each message's ownership is worked out against
        // me_id or the peer id.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = baseUrl + "/api/messages.php?action=detail&conv_id=" + convId
                            + "&page=" + page;
                    if (apiKey != null && apiKey.length() != 0) {
                        url += "&api_key=" + URLEncoder.encode(apiKey, "UTF-8");
                    }
                    JSONObject json = HttpUtil.getJson(url);
                    if (json.getInt("code") != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    // 接口返回：{me_id, peer:{id,nickname,avatar}, my_frame, messages, is_blocked, ...}
                    int meId = data.optInt("me_id", 0);
                    int peerId;
                    String peerName;
                    String peerAvatar;
                    FrameStyle peerFrame;
                    FrameStyle myFrame;

                    // 从 peer 子对象读取（含用户头框）
                    JSONObject peer = data.optJSONObject("peer");
                    // FrameStyle.parse accepts a null peer and returns the default style, so
                    // peerFrame is always set before the null check below.
                    peerFrame = FrameStyle.parse(peer);
                    String peerVerifyBadge = BadgeText.getVerifyBadge(peer);
                    if (peer != null) {
                        peerId = peer.optInt("id", 0);
                        peerName = peer.optString("nickname", "");
                        peerAvatar = resolveUrl(peer.optString("avatar", ""));
                    } else {
                        peerId = 0;
                        peerName = "";
                        peerAvatar = "";
                    }
                    // 自身用户头框（从顶层 my_frame 读取）
                    myFrame = FrameStyle.parse(data.optJSONObject("my_frame"));

                    // peer 中缺失的字段回退到顶层字段
                    if (peerId == 0) peerId = data.optInt("peer_id", 0);
                    // Top-level fields fill only what the peer object left at 0 or empty; peer
                    // {"id":9} with top-level peer_name "n2" gives peerId 9 and name n2.
                    if (peerName.length() == 0) peerName = data.optString("peer_name", "");
                    if (peerAvatar.length() == 0) {
                        peerAvatar = resolveUrl(data.optString("peer_avatar", ""));
                    }

                    // Three encodings count as blocked: is_blocked true, blocked true, or blocked
                    // as a nonzero number. optBoolean doesn't read numbers, so blocked: 1 is
                    // caught only by the optInt test.
                    boolean isBlocked = data.optBoolean("is_blocked", false)
                            || data.optBoolean("blocked", false) || data.optInt("blocked", 0) != 0;

                    JSONArray arr;
                    // messages is preferred; without it list must exist, or getJSONArray throws
                    // and the whole call fails.
                    if (data.has("messages")) {
                        arr = data.getJSONArray("messages");
                    } else {
                        arr = data.getJSONArray("list");
                    }

                    List<PrivateMessage> msgs = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        PrivateMessage m = new PrivateMessage();
                        m.id = obj.optInt("id", 0);
                        m.senderId = obj.optInt("sender_id", 0);
                        m.content = obj.optString("content", "");
                        // 接口返回 created_at 字段
                        m.createdAt = obj.optString("created_at", obj.optString("time", ""));
                        // A JSON null time would come through as the text null, so it's cleared to
                        // empty.
                        if ("null".equals(m.createdAt)) m.createdAt = "";
                        // 优先使用 is_me（0=对方 1=自己），兜底用 sender_id 比对
                        int isMe = obj.optInt("is_me", -1);
                        // Order of checks: an explicit is_me wins; otherwise a known meId is
                        // compared with senderId; otherwise any sender other than a known peer
                        // counts as self. Example: no is_me, meId 0, peerId 9, senderId 4 gives
                        // true; with peerId also 0 the result is false.
                        if (isMe == 1) m.isMe = true;
                        else if (isMe == 0) m.isMe = false;
                        else if (meId != 0) m.isMe = (m.senderId == meId);
                        else m.isMe = (peerId != 0 && m.senderId != peerId);
                        msgs.add(m);
                    }
                    // page and pages default to the requested page and 1.
                    int curPage = data.optInt("page", page);
                    int totalPages = data.optInt("pages", 1);
                    cb.onLoaded(msgs, peerId, peerName, peerAvatar, peerFrame, myFrame, peerVerifyBadge, isBlocked, curPage, totalPages);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 发送私信 */
    public static void sendMessage(final int peerId, final String content,
            final String apiKey, final MessageCallback cb) {
        // Posts with action send; peer_id, not a conversation id, names the recipient.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.FormParams form = new HttpUtil.FormParams();
                    form.add("action", "send");
                    form.add("peer_id", String.valueOf(peerId));
                    form.add("content", content);
                    if (apiKey != null && apiKey.length() != 0) {
                        form.add("api_key", apiKey);
                    }
                    String resp = HttpUtil.postForm(baseUrl + "/api/messages.php", form.toString());
                    // The inner try keeps parsing apart from the request, but both failures report
                    // the same network: message, and a reply without code counts as success.
                    try {
                        JSONObject json = new JSONObject(resp);
                        if (json.optInt("code", 200) != 200) {
                            cb.onError(json.optString("msg", "unknown"));
                            return;
                        }
                    } catch (Exception e) {
                        cb.onError("network:" + e.getMessage());
                        return;
                    }
                    cb.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 删除会话 */
    public static void deleteConversation(int convId, String apiKey, MessageCallback cb) {
        // Delegates to sendConversationAction, naming the conversation by conv_id.
        sendConversationAction("delete_conv", "conv_id", convId, apiKey, cb);
    }

    /** 拉黑会话用户 */
    public static void blockUser(int peerId, String apiKey, MessageCallback cb) {
        // Names the other user by peer_id rather than the conversation; blockUser(42, ...) posts
        // action=block&peer_id=42.
        sendConversationAction("block", "peer_id", peerId, apiKey, cb);
    }

    /** 解除拉黑会话用户 */
    public static void unblockUser(int peerId, String apiKey, MessageCallback cb) {
        // Same form as blockUser with action unblock.
        sendConversationAction("unblock", "peer_id", peerId, apiKey, cb);
    }

    /**
     * Shared POST for simple messages.php actions: action names the operation and idName the form
     * field that carries id, so delete uses conv_id while block and unblock use peer_id.
     */
    private static void sendConversationAction(final String action, final String idName,
            final int id, final String apiKey, final MessageCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.FormParams form = new HttpUtil.FormParams();
                    form.add("action", action);
                    form.add(idName, String.valueOf(id));
                    if (apiKey != null && apiKey.length() != 0) form.add("api_key", apiKey);
                    String body = HttpUtil.postForm(baseUrl + "/api/messages.php", form.toString());
                    try {
                        JSONObject json = new JSONObject(body);
                        if (json.optInt("code", 200) != 200) {
                            cb.onError(json.optString("msg", "unknown"));
                            return;
                        }
                    } catch (Exception e) {
                        cb.onError("network:" + e.getMessage());
                        return;
                    }
                    cb.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 获取系统消息列表 */
    public static void loadSystemMessages(final String apiKey, final int page,
            final SystemMessageCallback cb) {
        // The key is encoded with no null check, so it must be non-null; a null key reaches the
        // catch as a network: error before any request is made.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = HttpUtil.getJson(baseUrl
                            + "/api/messages.php?action=system_list&page=" + page + "&api_key="
                            + URLEncoder.encode(apiKey, "UTF-8"));
                    // getInt makes code mandatory, so a reply without it fails through the catch.
                    if (json.getInt("code") != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    List<SystemMessage> messages = new ArrayList<>();
                    if (data != null) {
                        JSONArray arr = data.optJSONArray("list");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                // Entries that aren't objects are skipped rather than aborting the
                                // list.
                                JSONObject obj = arr.optJSONObject(i);
                                if (obj == null) continue;
                                SystemMessage m = new SystemMessage();
                                m.id = obj.optInt("id", 0);
                                m.type = obj.optString("type", "");
                                m.appId = obj.optInt("app_id", 0);
                                m.content = obj.optString("content", "");
                                m.isRead = obj.optInt("is_read", 0) != 0;
                                m.createdAt = obj.optString("created_at", "");
                                messages.add(m);
                            }
                        }
                    }
                    // Every paging value has a fallback when data is missing: total 0, the
                    // requested page, and 1 page.
                    cb.onLoaded(messages, data != null ? data.optInt("total", 0) : 0,
                            data != null ? data.optInt("page", page) : page,
                            data != null ? data.optInt("pages", 1) : 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 删除系统消息 */
    public static void deleteSystemMessage(final String apiKey, final int msgId,
            final SystemDeleteCallback cb) {
        // The key goes in the query string of the POST URL while action and msg_id go in the form
        // body; a null key fails at encoding.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.FormParams form = new HttpUtil.FormParams();
                    form.add("action", "system_delete");
                    form.add("msg_id", String.valueOf(msgId));
                    String body = HttpUtil.postForm(baseUrl + "/api/messages.php?api_key="
                            + URLEncoder.encode(apiKey, "UTF-8"), form.toString());
                    JSONObject json = new JSONObject(body);
                    // getInt makes code mandatory here, unlike the message actions that treat a
                    // missing code as success.
                    if (json.getInt("code") != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    cb.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 获取未读消息数 */
    public static void loadUnreadCount(final String apiKey, final UnreadCallback cb) {
        // A GET to unread_count.php with the encoded key in the query string when present.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = baseUrl + "/api/unread_count.php";
                    if (apiKey != null && apiKey.length() != 0) {
                        url += "?api_key=" + URLEncoder.encode(apiKey, "UTF-8");
                    }
                    JSONObject json = HttpUtil.getJson(url);
                    if (json.getInt("code") != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    UnreadCount count = new UnreadCount();
                    if (data != null) {
                        count.pmUnread = data.optInt("pm_unread", 0);
                        count.replyUnread = data.optInt("reply_unread", 0);
                        count.systemUnread = data.optInt("system_unread", 0);
                        // Read from the server as-is rather than added up here.
                        count.totalUnread = data.optInt("total_unread", 0);
                    }
                    cb.onLoaded(count);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 获取商城商品列表 */
    public static void loadShop(final String apiKey, final ShopCallback cb) {
        // The key is sent as an API-Key header even when empty; a reply without code counts as an
        // error because optInt defaults to 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> headers = new ArrayList<>();
                    headers.add("API-Key");
                    headers.add(apiKey);
                    JSONObject json = HttpUtil.getJson(baseUrl + "/api/shop.php", headers);
                    if (json.optInt("code") != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    List<ShopItem> items = new ArrayList<>();
                    int coins = 0;
                    if (data != null) {
                        coins = data.optInt("coins", 0);
                        JSONArray arr = data.optJSONArray("list");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.optJSONObject(i);
                                if (obj == null) continue;
                                ShopItem item = new ShopItem();
                                item.id = obj.optInt("id", 0);
                                item.name = obj.optString("name", "");
                                item.subtitle = obj.optString("subtitle", "");
                                // The fallback repeats the field's initializer, so a missing icon
                                // keeps the same default.
                                item.icon = obj.optString("icon", "\ud83c\udf81");
                                item.desc = obj.optString("desc", "");
                                item.price = obj.optInt("price", 0);
                                item.delivery = obj.optString("delivery", "");
                                item.partner = obj.optString("partner", "");
                                item.stockText = obj.optString("stock_text", "");
                                item.limitText = obj.optString("limit_text", "");
                                item.can = obj.optBoolean("can", false);
                                item.btn = obj.optString("btn", "\u7acb\u5373\u8d2d\u4e70");
                                item.reason = obj.optString("reason", "");
                                // Items carrying frame, frame_w, frame_x and frame_y at their top
                                // level get a style from them; others get the default.
                                item.frame = FrameStyle.parse(obj);
                                items.add(item);
                            }
                        }
                    }
                    cb.onLoaded(items, coins);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 购买商城商品 */
    public static void buyShopItem(final String apiKey, final int itemId,
            final ShopBuyCallback cb) {
        // Key and item id both travel in the form body; a reply without a code counts as success.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.FormParams form = new HttpUtil.FormParams();
                    form.add("api_key", apiKey);
                    form.add("item_id", String.valueOf(itemId));
                    String body = HttpUtil.postForm(baseUrl + "/api/shop.php", form.toString());
                    JSONObject json = new JSONObject(body);
                    if (json.optInt("code", 200) != 200) {
                        // The error fallback is an escaped literal, used only when the server
                        // sends no msg.
                        cb.onError(json.optString("msg", "\u8d2d\u4e70\u5931\u8d25"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    int coins = 0;
                    ShopOrder order = new ShopOrder();
                    if (data != null) {
                        coins = data.optInt("coins", 0);
                        JSONObject orderObj = data.optJSONObject("order");
                        if (orderObj != null) {
                            order.id = orderObj.optInt("id", 0);
                            order.name = orderObj.optString("name", "");
                            order.price = orderObj.optInt("price", 0);
                            order.delivery = orderObj.optString("delivery", "");
                            order.code = orderObj.optString("code", "");
                            order.content = orderObj.optString("content", "");
                        }
                    }
                    // coins is 0 and the order holds defaults when data or order is missing; the
                    // order passed on is never null.
                    cb.onPurchased(coins, order);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 获取背包信息 */
    public static void loadBackpack(final String apiKey, final BackpackCallback cb) {
        // Sends the key as an API-Key header and requires an explicit code 200 in the reply.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> headers = new ArrayList<>();
                    headers.add("API-Key");
                    headers.add(apiKey);
                    JSONObject json = HttpUtil.getJson(baseUrl + "/api/backpack.php", headers);
                    if (json.optInt("code") != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    int makeups = 0, vouchers = 0, frameCount = 0;
                    boolean yesterdaySigned = false;
                    String yesterday = "";
                    if (data != null) {
                        makeups = data.optInt("makeups", 0);
                        vouchers = data.optInt("vouchers", 0);
                        yesterdaySigned = data.optBoolean("yesterday_signed", false);
                        yesterday = data.optString("yesterday", "");
                        JSONArray frames = data.optJSONArray("frames");
                        // Only the number of frame entries is taken; their contents are not parsed
                        // here.
                        frameCount = frames != null ? frames.length() : 0;
                    }
                    cb.onLoaded(makeups, vouchers, yesterdaySigned, yesterday, frameCount);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 使用补签卡 */
    public static void useMakeupCard(final String apiKey, final CardUseCallback cb) {
        // The body is the fixed text use_makeup=1, written by hand rather than through FormParams,
        // with the key sent as a header.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> headers = new ArrayList<>();
                    headers.add("API-Key");
                    headers.add(apiKey);
                    String body = HttpUtil.postForm(baseUrl + "/api/backpack.php", "use_makeup=1",
                            headers);
                    JSONObject json = new JSONObject(body);
                    if (json.optInt("code", 200) != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    // cards defaults to 0 when data or the field is missing.
                    int cards = data != null ? data.optInt("cards", 0) : 0;
                    cb.onUsed(json.optString("msg", ""), cards);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 获取用户拥有的头像框 */
    public static void loadUserFrames(final String apiKey, final UserFramesCallback cb) {
        // Sends the key as an API-Key header and copies each frame entry from data.list into a
        // FrameItem.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> headers = new ArrayList<>();
                    headers.add("API-Key");
                    headers.add(apiKey);
                    JSONObject json = HttpUtil.getJson(baseUrl + "/api/user_frames.php", headers);
                    if (json.optInt("code") != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    List<FrameItem> frames = new ArrayList<>();
                    if (data != null) {
                        JSONArray arr = data.optJSONArray("list");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.optJSONObject(i);
                                if (obj == null) continue;
                                FrameItem item = new FrameItem();
                                // The identifier comes from key, the same value setFrame later
                                // sends as use_frame.
                                item.id = obj.optString("key", "");
                                item.name = obj.optString("name", "");
                                item.url = resolveUrl(obj.optString("url", ""));
                                // Short names w, x and y are read here, with 100, 0 and 0 as
                                // defaults, matching FrameItem's initial values.
                                item.width = (float) obj.optDouble("w", 100.0);
                                item.offsetX = (float) obj.optDouble("x", 0.0);
                                item.offsetY = (float) obj.optDouble("y", 0.0);
                                item.active = obj.optBoolean("active", false);
                                frames.add(item);
                            }
                        }
                    }
                    // active is the key of the frame in use, empty when data or the field is
                    // absent.
                    cb.onLoaded(frames, data != null ? data.optString("active", "") : "");
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 设置当前使用的头像框（空字符串表示不使用） */
    public static void setFrame(final String apiKey, final String frameKey, final FrameSetCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.FormParams form = new HttpUtil.FormParams();
                    form.add("api_key", apiKey);
                    // null is turned into the empty string before sending, so null and empty
                    // behave the same.
                    form.add("use_frame", frameKey == null ? "" : frameKey);
                    String body = HttpUtil.postForm(baseUrl + "/api/user_frames.php", form.toString());
                    JSONObject json = new JSONObject(body);
                    if (json.optInt("code", 200) != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    cb.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 搜索用户 */
    public static void searchUsers(final String keyword, final int page,
            final UserSearchCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // keyword is encoded with no null check; a null keyword reaches the catch as a
                    // network: error.
                    String url = baseUrl + "/api/search_users.php?q="
                            + URLEncoder.encode(keyword, "UTF-8") + "&page=" + page;
                    JSONObject json = HttpUtil.getJson(url);
                    if (json.getInt("code") != 200) {
                        cb.onError(json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    List<UserItem> users = new ArrayList<>();
                    int total = 0, curPage = page, totalPages = 1;
                    if (data != null) {
                        total = data.optInt("total", 0);
                        curPage = data.optInt("page", page);
                        totalPages = data.optInt("pages", 1);
                        JSONArray arr = data.optJSONArray("list");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                // getJSONObject requires every list entry to be an object; one
                                // that isn't aborts the whole search, unlike the optJSONObject
                                // loops elsewhere.
                                JSONObject obj = arr.getJSONObject(i);
                                UserItem u = new UserItem();
                                u.userId = obj.optInt("user_id", 0);
                                u.nickname = obj.optString("nickname", "");
                                u.avatar = resolveUrl(obj.optString("avatar", ""));
                                u.frame = FrameStyle.parse(obj);
                                u.bio = obj.optString("bio", "");
                                // is_member true passes the first test and is_member 1 the second,
                                // because optBoolean doesn't read numbers and optInt doesn't read
                                // booleans.
                                u.isMember = obj.optBoolean("is_member", false) || obj.optInt("is_member", 0) != 0;
                                u.memberType = MemberUtils.getMemberType(obj);
                                u.verifyBadge = BadgeText.getVerifyBadge(obj);
                                users.add(u);
                            }
                        }
                    }
                    cb.onLoaded(users, total, curPage, totalPages);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /** 获取某个应用的评论列表（公开接口） */
    public static void loadComments(final int appId, final int page, final int perPage,
            final CommentListCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A public GET without a key; perPage is passed through unchecked, and page is
                    // sent exactly as given.
                    String url = baseUrl + "/api/comments.php?app_id=" + appId
                            + "&page=" + page + "&per_page=" + perPage;
                    JSONObject json = HttpUtil.getJson(url);
                    if (json.getInt("code") != 200) {
                        cb.onError("server:" + json.optString("msg", "unknown"));
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    int total = data.optInt("total", 0);
                    int curPage = data.optInt("page", page);
                    int totalPages = data.optInt("pages", 1);

                    List<Comment> comments = new ArrayList<>();
                    JSONArray arr = data.optJSONArray("list");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            Comment c = new Comment();
                            c.id = obj.optInt("id", 0);
                            c.userId = obj.optInt("user_id", 0);
                            c.nickname = obj.optString("nickname", "");
                            String avatar = obj.optString("avatar", "");
                            // The http test here matches the one inside resolveUrl, so the result
                            // equals calling resolveUrl directly; the null checks keep avatar a
                            // non-null string.
                            if (avatar != null && avatar.length() > 0 && !avatar.startsWith("http")) {
                                avatar = resolveUrl(avatar);
                            }
                            c.avatar = avatar != null ? avatar : "";
                            c.frame = FrameStyle.parse(obj);
                            c.content = obj.optString("content", "");
                            c.parentId = obj.optInt("parent_id", 0);
                            c.createdAt = obj.optString("created_at", "");
                            c.verifyBadge = BadgeText.getVerifyBadge(obj);
                            // deleted and parentDeleted are read separately, so a live reply can
                            // point at a removed parent.
                            c.deleted = obj.optBoolean("deleted", false);
                            c.parentDeleted = obj.optBoolean("parent_deleted", false);
                            c.memberType = MemberUtils.getMemberType(obj);
                            c.memberExpire = obj.optString("member_expire", "");
                            comments.add(c);
                        }
                    }
                    cb.onLoaded(comments, total, curPage, totalPages);
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Deletes through the website pages rather than the JSON API: it posts the credentials to
     * profile.php, then issues a GET to app.php with delete_comment, and reports success on any
     * non-empty reply.
     */
    public static void deleteCommentWithLogin(final int appId, final int commentId,
            final String email, final String password, final CommentPostCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Step 1: login via profile.php form submit
                    if (email.length() > 0 && password.length() > 0) {
                        // Login runs only when both values are non-empty; a null value throws at
                        // the length check and ends in the outer catch. The login reply is not
                        // read, so only an exception stops the flow here.
                        try {
                            String loginBody = "email=" + URLEncoder.encode(email, "UTF-8")
                               + "&password=" + URLEncoder.encode(password, "UTF-8")
                               + "&remember=1";
                            // remember=1 is sent with every login attempt.
                            HttpUtil.postForm(baseUrl + "/profile.php", loginBody);
                        } catch (Exception e) {
                            cb.onError("network:" + e.getMessage());
                            return;
                        }
                    }

                    // Step 2: delete comment via app.php GET action
                    String url = baseUrl + "/app.php?id=" + appId
                               + "&delete_comment=" + commentId;
                    // The delete request itself carries no key or credentials.
                    String resp = HttpUtil.get(url);

                    // Success is judged only by a non-empty body; the page content isn't
                    // inspected, so any non-empty reply counts as deleted.
                    if (resp == null || resp.length() == 0) {
                        cb.onError("network:empty");
                    } else {
                        cb.onSuccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onError("network:" + e.getMessage());
                }
            }
        }).start();
    }
}
