/*
 * Shows one private conversation as a chat list, sends messages, blocks or unblocks the peer, and
 * polls for new messages while the screen is in the foreground. Each page of history comes from
 * VelteraApi.loadConversationDetail and is posted to messageHandler. The handler stores the page
 * in pagesByIndex and, once no page request is outstanding, calls showPage, which merges pages
 * into the messages list that MessageAdapter renders. The first response reveals maxPage, and the
 * last one or two pages are then fetched and shown together; scrolling to the top fetches earlier
 * pages one at a time. A message sent from here is appended at once, and a later poll replaces
 * that local copy with the server copy that has the same content.
 */
package com.veltera.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.VelteraApi.ConversationDetailCallback;
import com.veltera.app.VelteraApi.FrameStyle;
import com.veltera.app.VelteraApi.PrivateMessage;
import com.veltera.app.VelteraApi.MessageCallback;
import com.veltera.app.util.DateUtil;
import com.veltera.app.util.DeviceUtil;
import com.veltera.app.util.LinkUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MessageDetailActivity extends BaseActivity {
    private ListView messageList;
    private EditText inputField;
    private TextView blockView;

    /**
     * A value of zero or below means the conversation is not known yet: loadPage requests nothing,
     * and pollNewMessages searches the conversation list for it instead.
     */
    private int conversationId;
    private int peerId;
    private String peerName = "";
    private String peerAvatar = "";
    private FrameStyle peerFrame = new FrameStyle();
    private FrameStyle selfFrame = new FrameStyle();
    private String peerVerifyBadge = "";

    /**
     * Backing list for MessageAdapter, ordered oldest to newest. It changes only in showPage, in
     * the send branch of messageHandler and in pollNewMessages, each followed by
     * notifyDataSetChanged.
     */
    private List<PrivateMessage> messages = new ArrayList<PrivateMessage>();
    private MessageAdapter adapter;
    private boolean blocked = false;

    /**
     * Highest page number reported by the server. Each page response overwrites it, polling only
     * raises it, and pollNewMessages fetches this page because the code treats the highest page as
     * the newest messages.
     */
    private int maxPage = 1;
    /**
     * Number of page requests not yet answered, successfully or not. showPage is deferred,
     * maybeLoadOlder does nothing and polling is skipped while it is above zero.
     */
    private int pendingLoads = 0;
    /**
     * Set by the first page response, so the extra fetch of the last pages happens once.
     */
    private boolean firstPageLoaded = false;
    /**
     * False until showPage has replaced the list with the first merged batch; afterwards showPage
     * only prepends older pages.
     */
    private boolean initialized = false;
    /**
     * Time of the last scroll-triggered older-page request, used for the 600 ms throttle in
     * maybeLoadOlder.
     */
    private long lastLoadTime = 0;
    /**
     * Pages currently requested, so a page already in flight is not requested twice.
     */
    private Set<Integer> loadingPages = new HashSet<Integer>();
    /**
     * Sorted by page number, so iterating it yields pages in ascending order and firstKey is the
     * oldest loaded page.
     */
    private TreeMap<Integer, List<PrivateMessage>> pagesByIndex = new TreeMap<Integer, List<PrivateMessage>>();

    // 点击头像打开对方资料页
    private OnClickListener peerClickListener = new OnClickListener() {
        public void onClick(View v) {
            openPeerProfile();
        }
    };

    // 点击自己头像打开自己资料页
    private OnClickListener selfClickListener = new OnClickListener() {
        public void onClick(View v) {
            openSelfProfile();
        }
    };

    private void openPeerProfile() {
        try {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("user_id", peerId);
            intent.putExtra("nickname", peerName);
            intent.putExtra("avatar", peerAvatar);
            startActivity(intent);
        } catch (Exception e) {
            // ignore
        }
    }

    private void openSelfProfile() {
        try {
            SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
            String nickname = prefs.getString("nickname", "");
            String avatar = prefs.getString("avatar", "");
            Intent intent = new Intent(this, ProfileActivity.class);
            if (nickname != null && nickname.length() > 0) intent.putExtra("nickname", nickname);
            if (avatar != null && avatar.length() > 0) intent.putExtra("avatar", avatar);
            startActivity(intent);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The poll loop reschedules itself only while this is true.
     */
    private boolean polling = false;
    private Handler pollHandler = new Handler();
    /**
     * Runs every 7000 ms after startPolling. Once stopPolling clears the flag and removes the
     * pending callback, the loop ends.
     */
    private Runnable pollRunnable = new Runnable() {
        public void run() {
            if (polling) {
                pollNewMessages();
                pollHandler.postDelayed(this, 7000);
            }
        }
    };

    /**
     * Message codes: 1 is a loaded page (obj is the list, arg1 the page, arg2 maxPage), 0 is a
     * failed page (obj is the error text, arg1 the page), and 2 is a sent message (obj is the
     * PrivateMessage).
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    @SuppressWarnings("unchecked")
                    List<PrivateMessage> pageMessages = (List<PrivateMessage>) msg.obj;
                    int page = msg.arg1;
                    // Every page response overwrites maxPage with the server's current count.
                    maxPage = msg.arg2;
                    
                    // 存入该页消息到 Map
                    pagesByIndex.put(page, pageMessages);
                    loadingPages.remove(page);
                    pendingLoads = Math.max(0, pendingLoads - 1);

                    // Trace for maxPage 5: page 1 arrives, pages 5 and 4 are requested, page 1 is
                    // dropped and nothing is shown. When both have arrived, the map holds {4, 5}.
                    // For maxPage 3 the map keeps {1, 2, 3}, and for 2 it keeps {1, 2}. For
                    // maxPage 1 the code falls through and shows page 1 at once.
                    if (!firstPageLoaded) {
                        firstPageLoaded = true;
                        // 第一页加载完成：先加载最后两页
                        if (maxPage > 1) {
                            loadPage(maxPage);  // 最后一页
                            if (maxPage - 1 > 1) {
                                loadPage(maxPage - 1);  // 倒数第二页
                            }
                            // With pages between 1 and the last two, page 1 leaves the map, so
                            // scrolling up loads maxPage - 2 down to 1 in order.
                            if (maxPage - 1 > 2) pagesByIndex.remove(1);
                            // 不立即显示，等待所有页面加载完成
                            return;
                        }
                    }

                    // 仅当所有页都加载完成时才进入 showPage，保证顺序与合并一次完成
                    if (pendingLoads <= 0) {
                        // On the first batch, showPage merges every stored page whatever the page
                        // number. Later, only the page that just arrived is prepended.
                        showPage(page);
                    }
                    break;
                }
                case 0: {
                    String error = (String) msg.obj;
                    // A failed page still counts as finished. Otherwise pendingLoads would stay
                    // above zero and block showPage, maybeLoadOlder and polling. It also leaves
                    // loadingPages, so it can be requested again.
                    loadingPages.remove(msg.arg1);
                    pendingLoads = Math.max(0, pendingLoads - 1);
                    // If the failed request was the last outstanding one of the first batch, the
                    // pages that did arrive are still shown.
                    if (pendingLoads <= 0 && !initialized && !pagesByIndex.isEmpty()) {
                        showPage(pagesByIndex.firstKey());
                    }
                    Toast.makeText(MessageDetailActivity.this, getString(R.string.chat_load_failed_prefix) + ": " + error, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 2: {
                    PrivateMessage newMsg = (PrivateMessage) msg.obj;
                    // Only fills in a time when the message has none, so a server-provided time is
                    // kept.
                    if (newMsg.createdAt == null || newMsg.createdAt.length() == 0) {
                        newMsg.createdAt = DateUtil.currentTimestamp();
                    }
                    messages.add(newMsg);
                    adapter.notifyDataSetChanged();
                    // Jumps to the newest message, which is the one just sent.
                    messageList.setSelection(messages.size() - 1);
                    inputField.setText("");
                    try {
                        // Calls hideSoftInputFromWindow through reflection. Any exception is
                        // swallowed, so a failure only leaves the keyboard open; the message stays
                        // appended.
                        Object o = getSystemService(INPUT_METHOD_SERVICE);
                        if (o != null) {
                            Method m = o.getClass().getMethod("hideSoftInputFromWindow", android.os.IBinder.class, int.class);
                            m.invoke(o, inputField.getWindowToken(), 0);
                        }
                    } catch (Exception ignored) {}
                    break;
                }
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // D-pad handling: UP on the first list row moves focus to the block button, and DOWN on
        // that button returns focus to the top of the list.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            View focused = getCurrentFocus();
            // The selection is cleared before moving focus so no list row stays highlighted.
            if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP && focused == messageList && messageList.getSelectedItemPosition() <= 0) {
                View selected = messageList.getSelectedView();
                if (selected != null) selected.setSelected(false);
                messageList.setSelection(android.widget.ListView.INVALID_POSITION);
                if (blockView != null) {
                    blockView.requestFocus();
                    return true;
                }
            } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN && focused == blockView && messageList != null) {
                messageList.setSelection(0);
                messageList.requestFocus();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        // Missing extras default to 0; onNewIntent compares against the same conv_id extra.
        conversationId = getIntent().getIntExtra("conv_id", 0);
        peerId = getIntent().getIntExtra("peer_id", 0);
        peerName = getIntent().getStringExtra("peer_name");
        if (peerName == null) peerName = "";
        peerAvatar = getIntent().getStringExtra("peer_avatar");
        if (peerAvatar == null) peerAvatar = "";

        TextView titleView = (TextView) findViewById(R.id.tv_peer_name);
        titleView.setText(peerName.length() > 0 ? peerName : getString(R.string.unknown));
        titleView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Title taps do nothing until a positive peer id is known, either from the intent
                // or from a page response.
                if (peerId > 0) {
                    openPeerProfile();
                }
            }
        });

        View backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        messageList = (ListView) findViewById(R.id.lv_messages);
        messageList.setScrollingCacheEnabled(false);
        inputField = (EditText) findViewById(R.id.et_input);
        blockView = (TextView) findViewById(R.id.tv_block);

        adapter = new MessageAdapter(this);
        messageList.setAdapter(adapter);

        // Older pages are considered only when scrolling settles, not on every scroll frame.
        messageList.setOnScrollListener(new OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    maybeLoadOlder();
                }
            }
        });

        View sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                sendMessage();
            }
        });

        // Unblocking runs immediately, while blocking first asks for confirmation.
        blockView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (blocked) {
                    toggleBlock();
                    return;
                }
                new AlertDialog.Builder(BaseActivity.wrapWithTheme(MessageDetailActivity.this))
                    .setTitle(getString(R.string.chat_block))
                    .setMessage(getString(R.string.chat_block_confirm))
                    .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            toggleBlock();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            }
        });

        // Starts the load chain; the handler's first-page branch decides which further pages to
        // fetch.
        loadPage(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling runs only between onResume and onPause.
        stopPolling();
    }

    /** A notification for another conversation, tapped while this chat is on top, opens that one. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A different conversation rebuilds the activity from the new intent; the same
        // conversation keeps the current state.
        if (intent.getIntExtra("conv_id", 0) != conversationId) {
            setIntent(intent);
            recreate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses this conversation's notification and resumes polling every time the screen
        // returns.
        com.veltera.app.MessageNotifyService.cancelNotification(this, conversationId);
        startPolling();
    }

    private void loadPage(final int page) {
        // A repeated request for a page in flight is dropped without touching pendingLoads.
        if (loadingPages.contains(page)) {
            return;
        }
        loadingPages.add(page);
        // Counted before the checks below, so each early exit must undo both this and the
        // loadingPages entry.
        pendingLoads++;

        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        String apiKey = prefs.getString("api_key", "");
        // Without a stored key the screen closes after the toast.
        if (apiKey.length() == 0) {
            loadingPages.remove(page);
            pendingLoads = Math.max(0, pendingLoads - 1);
            Toast.makeText(this, R.string.please_login_first, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // No conversation id: nothing is requested, so the load chain stops here and only polling
        // can find the conversation.
        if (conversationId <= 0) {
            loadingPages.remove(page);
            pendingLoads = Math.max(0, pendingLoads - 1);
            return;
        }

        VelteraApi.loadConversationDetail(conversationId, page, apiKey, new ConversationDetailCallback() {
            public void onLoaded(List<PrivateMessage> messages, int peerId, String peerName, String peerAvatar,
                                 FrameStyle peerFrame, FrameStyle selfFrame, String peerVerifyBadge,
                                 boolean blocked, int currentPage, int maxPage) {
                // Peer details and the block state are applied on the UI thread. The page itself
                // goes through messageHandler, so the paging bookkeeping lives in one place.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Zero, null or empty values from the server leave the current peer
                        // details unchanged.
                        if (peerId != 0) MessageDetailActivity.this.peerId = peerId;
                        if (peerFrame != null) MessageDetailActivity.this.peerFrame = peerFrame;
                        if (selfFrame != null) MessageDetailActivity.this.selfFrame = selfFrame;
                        if (peerVerifyBadge != null) MessageDetailActivity.this.peerVerifyBadge = peerVerifyBadge;
                        if (peerName != null && peerName.length() > 0) {
                            MessageDetailActivity.this.peerName = peerName;
                            TextView titleView = (TextView) findViewById(R.id.tv_peer_name);
                            titleView.setText(MessageDetailActivity.this.peerName);
                        }
                        if (peerAvatar != null && peerAvatar.length() > 0) {
                            MessageDetailActivity.this.peerAvatar = peerAvatar;
                        }
                        // The block state is taken from every page response, unlike the peer
                        // details, which are kept when the response is empty.
                        MessageDetailActivity.this.blocked = blocked;
                        updateBlockLabel();

                        Message pageMsg = messageHandler.obtainMessage(1);
                        pageMsg.obj = messages;
                        pageMsg.arg1 = currentPage;
                        pageMsg.arg2 = maxPage;
                        messageHandler.sendMessage(pageMsg);
                    }
                });
            }

            public void onError(String error) {
                // The page number travels in arg1 so the handler can clear it from loadingPages.
                Message errorMsg = messageHandler.obtainMessage(0, error);
                errorMsg.arg1 = page;
                messageHandler.sendMessage(errorMsg);
            }
        });
    }

    /**
     * Rebuilds the whole list on the first call and prepends the given page on later calls, using
     * pagesByIndex as the source either way.
     */
    private void showPage(int pageIndex) {
        // 构建当前已加载页的有序列表（升序页码）
        List<PrivateMessage> ordered = new ArrayList<PrivateMessage>();
        // Concatenating pages in ascending key order gives the messages from oldest to newest.
        for (Map.Entry<Integer, List<PrivateMessage>> e : pagesByIndex.entrySet()) {
            ordered.addAll(e.getValue());
        }

        if (!initialized) {
            initialized = true;
            // 仅保留本地待确认消息，其他全部使用服务端 ordered（避免重复）
            List<PrivateMessage> ownPending = new ArrayList<PrivateMessage>();
            for (PrivateMessage m : messages) {
                if (m.id == 0 && m.isMe) {
                    ownPending.add(m);
                }
            }
            messages.clear();
            messages.addAll(ordered);

            // 添加无重复的待确认消息
            for (PrivateMessage own : ownPending) {
                boolean exists = false;
                for (PrivateMessage m : messages) {
                    // A pending message is dropped if any own server message has equal text. For
                    // example, a pending "hi" is not re-added when the loaded pages already
                    // contain an own "hi".
                    if (m.isMe && m.content != null && m.content.equals(own.content)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    messages.add(own);
                }
            }

            adapter.notifyDataSetChanged();
            // The first display opens at the newest message.
            messageList.setSelection(messages.size() - 1);
        } else {
            // 之后加载的页是更早的消息，插入到头部
            List<PrivateMessage> pageList = pagesByIndex.get(pageIndex);
            if (pageList != null && pageList.size() > 0) {
                // Inserted at index 0 because any page loaded after the first batch has a lower
                // number and is older.
                messages.addAll(0, pageList);
                adapter.notifyDataSetChanged();
                // 定位到插入前的第一条消息
                messageList.setSelection(pageList.size());
            }
        }
    }

    /**
     * Renders messages with a recycled row layout: own messages are right-aligned with the self
     * avatar, the peer's are left-aligned with the peer avatar.
     */
    private class MessageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        MessageAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() { return messages.size(); }
        public Object getItem(int position) { return messages.get(position); }
        /**
         * Positions double as ids; prepending pages shifts every id.
         */
        public long getItemId(int position) { return position; }

        private class ViewHolder {
            View wrapView;
            LinearLayout contentLayout;
            View leftSpacer;
            View rightSpacer;
            ImageView leftAvatar;
            ImageView rightAvatar;
            TextView bubbleView;
            TextView timeView;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_chat_message, parent, false);
                // Scaling is applied only when a row is inflated, so a recycled row is never
                // scaled twice.
                float scale = DeviceUtil.getScaleFactor(MessageDetailActivity.this);
                DeviceUtil.scaleViewTree(convertView, scale);
                holder = new ViewHolder();
                holder.wrapView = convertView.findViewById(R.id.ll_msg_wrap);
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.ll_content);
                holder.leftSpacer = convertView.findViewById(R.id.spacer_left);
                holder.rightSpacer = convertView.findViewById(R.id.spacer_right);
                holder.leftAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar_left);
                holder.rightAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar_right);
                holder.bubbleView = (TextView) convertView.findViewById(R.id.tv_bubble);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                
                // 为头像添加点击监听
                holder.leftAvatar.setOnClickListener(peerClickListener);
                holder.rightAvatar.setOnClickListener(selfClickListener);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final PrivateMessage item = messages.get(position);
            holder.bubbleView.setText(item.content);
            LinkUtils.linkify(holder.bubbleView);
            holder.timeView.setText(item.createdAt);
            holder.bubbleView.setFocusable(true);
            holder.bubbleView.setFocusableInTouchMode(false);
            holder.bubbleView.setClickable(true);

            // Bubble listeners capture this row's message, so they are replaced on every bind.
            holder.bubbleView.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // Vibration and the toast happen only when the copy reports success.
                    if (copyToClipboard(item.content)) {
                        vibrate();
                        Toast.makeText(MessageDetailActivity.this, R.string.message_copied, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });

            holder.bubbleView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    openPeerProfile();
                }
            });

            // The two spacers take the free width on the opposite side, which pushes the bubble to
            // the right for own messages and to the left for the peer's.
            if (item.isMe) {
                holder.contentLayout.setGravity(Gravity.RIGHT);
                setLayoutWeight(holder.leftSpacer, 1.0f);
                setLayoutWeight(holder.rightSpacer, 0.0f);
                holder.bubbleView.setBackgroundResource(R.drawable.bubble_right);
                holder.bubbleView.setTextColor(0xff1b1b1b);
                holder.timeView.setGravity(Gravity.RIGHT);
                holder.leftAvatar.setVisibility(View.GONE);
                holder.rightAvatar.setVisibility(View.VISIBLE);
                loadSelfAvatar(holder.rightAvatar);
            } else {
                holder.contentLayout.setGravity(Gravity.LEFT);
                setLayoutWeight(holder.leftSpacer, 0.0f);
                setLayoutWeight(holder.rightSpacer, 1.0f);
                holder.bubbleView.setBackgroundResource(R.drawable.bubble_left);
                holder.bubbleView.setTextColor(0xffeeeeee);
                holder.timeView.setGravity(Gravity.LEFT);
                holder.rightAvatar.setVisibility(View.GONE);
                holder.leftAvatar.setVisibility(View.VISIBLE);
                loadPeerAvatar(holder.leftAvatar);
            }
            return convertView;
        }
    }

    /**
     * Works only for children of a LinearLayout; any other params type fails the cast and leaves
     * the view unchanged.
     */
    private void setLayoutWeight(View v, float weight) {
        if (v == null) return;
        try {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
            params.weight = weight;
            v.setLayoutParams(params);
        } catch (Exception e) {
            // ignore
        }
    }

    private void loadPeerAvatar(ImageView avatarImage) {
        // An empty peer avatar URL shows the default icon instead of going through peerFrame.
        if (peerAvatar != null && peerAvatar.length() > 0) {
            peerFrame.bindTo(avatarImage, peerAvatar);
        } else {
            avatarImage.setImageResource(R.drawable.ic_avatar);
        }
    }

    /**
     * Lookup order: if selfFrame already has a frame image URL, the file cache is skipped.
     * Otherwise a decodable avatar_cache.jpg in the app files is used. Next comes the avatar URL
     * saved in prefs, then the default icon. The avatar URL bound always comes from prefs; selfFrame
     * adds only the frame image.
     */
    private void loadSelfAvatar(ImageView avatarImage) {
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        String avatarUrl = prefs.getString("avatar", "");
        
        // 优先检查本地缓存（如果已加载）
        if (selfFrame != null && selfFrame.imageUrl != null && selfFrame.imageUrl.length() > 0) {
            // selfFrame 已有头框图片地址，交给下方加载
        } else {
            // 尝试从本地文件缓存加载
            try {
                java.io.File cacheFile = new java.io.File(getFilesDir(), "avatar_cache.jpg");
                if (cacheFile.exists()) {
                    android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                    if (bitmap != null) {
                        avatarImage.setImageBitmap(bitmap);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (avatarUrl != null && avatarUrl.length() > 0) {
            selfFrame.bindTo(avatarImage, avatarUrl);
        } else {
            avatarImage.setImageResource(R.drawable.ic_avatar);
        }
    }

    /**
     * Returns whether the copy succeeded, which decides the feedback in the long-click handler.
     */
    private boolean copyToClipboard(String text) {
        return DeviceUtil.copyToClipboard(this, text);
    }

    private void vibrate() {
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                // A 50 ms pulse confirms the copy; a missing vibrator service just skips it.
                vibrator.vibrate(50);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Counts as near the bottom when one of the last two rows is visible. With 30 rows, a last
     * visible position of 28 or 29 returns true and 27 returns false.
     */
    private boolean isNearBottom() {
        try {
            int count = messageList.getAdapter() != null ? messageList.getAdapter().getCount() : 0;
            // An empty list, or any error while reading the list, counts as near the bottom, so
            // new messages scroll into view.
            if (count <= 0) return true;
            int lastVisible = messageList.getLastVisiblePosition();
            return lastVisible >= count - 2;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Requests the page just below the lowest loaded one when the list is scrolled to its top
     * rows. Nothing happens while any page load is pending or once page 1 is loaded.
     */
    private void maybeLoadOlder() {
        if (pendingLoads <= 0 && !pagesByIndex.isEmpty()) {
            int minPage = pagesByIndex.firstKey();
            if (minPage <= 1) return;
            int first = messageList.getFirstVisiblePosition();
            if (first <= 1) {
                long now = System.currentTimeMillis();
                // Idle events less than 600 ms apart trigger at most one request.
                if (now - lastLoadTime < 600) return;
                lastLoadTime = now;
                loadPage(minPage - 1);
            }
        }
    }

    private void updateBlockLabel() {
        blockView.setText(blocked ? R.string.chat_unblock : R.string.chat_block);
    }

    /**
     * Validates the input, sends it, and on success hands a locally built copy to messageHandler
     * (code 2) for display.
     */
    private void sendMessage() {
        final String content = inputField.getText().toString();
        if (content.length() == 0) {
            Toast.makeText(this, R.string.chat_send_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a known peer id there is no recipient, so only the failure toast is shown.
        if (peerId == 0) {
            Toast.makeText(this, R.string.send_failed_prefix, Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        String apiKey = prefs.getString("api_key", "");
        if (apiKey.length() == 0) {
            Toast.makeText(this, R.string.please_login_first, Toast.LENGTH_SHORT).show();
            return;
        }

        VelteraApi.sendMessage(peerId, content, apiKey, new MessageCallback() {
            public void onSuccess() {
                // The sent text is passed to MessageNotifyService along with the conversation id
                // before the local copy is built.
                com.veltera.app.MessageNotifyService.saveSnapshot(MessageDetailActivity.this, conversationId, content);
                PrivateMessage newMsg = new PrivateMessage();
                newMsg.content = content;
                newMsg.isMe = true;
                newMsg.createdAt = DateUtil.currentTimestamp();
                // Posting to messageHandler moves the list update onto the handler's thread, where
                // the list and views are changed.
                Message msg = messageHandler.obtainMessage(2, newMsg);
                messageHandler.sendMessage(msg);
            }

            public void onError(final String error) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MessageDetailActivity.this, getString(R.string.send_failed_prefix) + ": " + error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Does nothing without a peer id or a stored key. Otherwise it calls the block or unblock
     * endpoint according to the current flag, and the flag flips only on success.
     */
    private void toggleBlock() {
        if (peerId == 0) return;
        final SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        String apiKey = prefs.getString("api_key", "");
        if (apiKey.length() == 0) return;

        if (blocked) {
            VelteraApi.unblockUser(peerId, apiKey, new MessageCallback() {
                public void onSuccess() {
                    // The flag is set in the callback, and the label is refreshed on the UI thread
                    // afterwards.
                    blocked = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateBlockLabel();
                            Toast.makeText(MessageDetailActivity.this, R.string.chat_unblocked, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                public void onError(final String error) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MessageDetailActivity.this, getString(R.string.chat_unblock_failed_prefix) + ": " + error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            VelteraApi.blockUser(peerId, apiKey, new MessageCallback() {
                public void onSuccess() {
                    blocked = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateBlockLabel();
                            Toast.makeText(MessageDetailActivity.this, R.string.chat_blocked, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                public void onError(final String error) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MessageDetailActivity.this, getString(R.string.chat_block_failed_prefix) + ": " + error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    private void startPolling() {
        if (!polling) {
            polling = true;
            // Clearing any queued run first keeps only one poll chain scheduled.
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler.postDelayed(pollRunnable, 7000);
        }
    }

    private void stopPolling() {
        polling = false;
        pollHandler.removeCallbacks(pollRunnable);
    }

    /**
     * A chat opened with conv_id 0 (from a profile) learns its id from the conversation list once
     * the server has one for the peer, then polls it.
     */
    private void findConversationId(String apiKey) {
        // Without a peer id there is nothing to match in the list, so no request is made.
        if (peerId <= 0) return;
        VelteraApi.loadConversations(1, apiKey, new VelteraApi.ConversationListCallback() {
            public void onLoaded(final List<VelteraApi.Conversation> convs, int page, int totalPages) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        for (VelteraApi.Conversation c : convs) {
                            // The conversationId check means only the first matching conversation
                            // is adopted and polled.
                            if (c.peerId == peerId && conversationId <= 0 && c.id > 0) {
                                conversationId = c.id;
                                pollNewMessages();
                            }
                        }
                    }
                });
            }

            public void onError(String error) {
            }
        });
    }

    /**
     * Fetches the newest page, updates peer details, and appends only messages whose id is above
     * the largest id already shown.
     */
    private void pollNewMessages() {
        // Skipped while page loads are outstanding, so a poll never races with showPage merging
        // pages.
        if (pendingLoads > 0) return;
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        String apiKey = prefs.getString("api_key", "");
        if (apiKey.length() == 0) return;

        // Until an id is known, each poll tick searches the conversation list instead.
        if (conversationId <= 0) {
            findConversationId(apiKey);
            return;
        }
        // maxPage 1 or less polls page 1.
        int pollPage = (maxPage > 1 ? maxPage : 1);
        VelteraApi.loadConversationDetail(conversationId, pollPage, apiKey, new ConversationDetailCallback() {
            public void onLoaded(List<PrivateMessage> msgs, int peerId, String peerName, String peerAvatar,
                                 FrameStyle peerFrame, FrameStyle selfFrame, String peerVerifyBadge,
                                 boolean blocked, int page, int maxPage) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (peerId != 0) MessageDetailActivity.this.peerId = peerId;
                        if (peerFrame != null) MessageDetailActivity.this.peerFrame = peerFrame;
                        if (selfFrame != null) MessageDetailActivity.this.selfFrame = selfFrame;
                        if (peerVerifyBadge != null) MessageDetailActivity.this.peerVerifyBadge = peerVerifyBadge;
                        if (peerName != null && peerName.length() > 0) {
                            MessageDetailActivity.this.peerName = peerName;
                            TextView titleView = (TextView) findViewById(R.id.tv_peer_name);
                            titleView.setText(MessageDetailActivity.this.peerName);
                        }
                        if (peerAvatar != null && peerAvatar.length() > 0) {
                            MessageDetailActivity.this.peerAvatar = peerAvatar;
                        }
                        // A poll can raise maxPage but never lower it, so older-page loading keeps
                        // its bounds.
                        if (maxPage > MessageDetailActivity.this.maxPage) {
                            MessageDetailActivity.this.maxPage = maxPage;
                        }

                        // Local copies have id 0, so the largest id comes from server messages
                        // only.
                        int lastId = 0;
                        for (PrivateMessage m : messages) {
                            if (m.id > lastId) lastId = m.id;
                        }
                        boolean updated = false;
                        // Example: with a largest shown id of 120 and a response holding ids 118
                        // to 122, only 121 and 122 are appended, in response order.
                        for (PrivateMessage m : msgs) {
                            if (m.id > lastId) {
                                // 删除本地待确认且内容重复的消息
                                for (int i = messages.size() - 1; i >= 0; i--) {
                                    PrivateMessage old = messages.get(i);
                                    if (old.id == 0 && old.isMe && old.content != null && old.content.equals(m.content)) {
                                        messages.remove(i);
                                        break;
                                    }
                                }
                                messages.add(m);
                                updated = true;
                            }
                        }
                        if (updated) {
                            adapter.notifyDataSetChanged();
                            // The view follows new messages only if the reader was already near
                            // the bottom; a reader viewing older history stays where they are.
                            if (isNearBottom()) {
                                messageList.setSelection(messages.size() - 1);
                            }
                        }
                    }
                });
            }

            public void onError(String error) {
                // 轮询失败时静默处理
            }
        });
    }
}
