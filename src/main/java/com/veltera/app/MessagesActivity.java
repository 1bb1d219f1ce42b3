/*
 * Shows the signed-in user's conversation list, loaded page by page from VelteraApi, and lets the
 * user open or delete a conversation. Network callbacks post messages to messageHandler, so every
 * page result and every change to the paging state (pendingPages, pageData, currentPage, loading)
 * is handled on the thread that created the activity. A full reload asks for pages 1 and 2 and
 * rebuilds the list from the contiguous pages received, while scrolling to the end requests the
 * next page and appends it. onResume starts a reload after 500 ms and a 7 s periodic refresh that
 * onPause stops, and a successful delete clears everything and reloads.
 */
package com.veltera.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class MessagesActivity extends BaseActivity
{
  private ListView conversationList;
  private TextView emptyView;
  private ConversationAdapter adapter;
  private List<VelteraApi.Conversation> conversations = new ArrayList<VelteraApi.Conversation>();
  
  /**
   * Highest page merged into conversations so far; pages are numbered from 1, so 0 means none yet.
   * Scrolling asks for currentPage + 1 while it is below totalPages.
   */
  private int currentPage = 0;
  /**
   * Page count reported by the last loaded page through arg2; starting at 1 means ScrollListener
   * requests nothing before the first answer arrives.
   */
  private int totalPages = 1;
  /**
   * Count of requests in flight, kept alongside pendingPages; the handler never lowers it below
   * zero.
   */
  private int pendingCount = 0;
  /**
   * True while a full reload started by loadConversations runs; it blocks further reloads and
   * makes loaded pages rebuild the list instead of being appended.
   */
  private boolean loading = false;
  /**
   * Pages requested but not yet answered; requestPage skips any page already here, so repeated
   * scroll events don't send duplicate requests.
   */
  private final java.util.Set<Integer> pendingPages = new java.util.HashSet<Integer>();
  /**
   * Received pages keyed by page number; the TreeMap keeps keys sorted so mergeContiguousPages can
   * walk them from 1 upward and stop at the first gap.
   */
  private final java.util.TreeMap<Integer, List<VelteraApi.Conversation>> pageData = new java.util.TreeMap<Integer, List<VelteraApi.Conversation>>();
  
  private static final int MSG_PAGE_LOADED = 1;
  private static final int MSG_PAGE_ERROR = 0;
  private static final int MSG_CLEAR_ALL = 2;
  
  /**
   * Created during field initialisation on the activity's thread, so its messages run there and
   * the paging fields are only touched from that thread.
   */
  private Handler messageHandler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        switch (msg.what)
        {
          // A failed page is dropped from pendingPages so a later scroll or refresh can request it
          // again.
          case MSG_PAGE_ERROR:
            int errorPage = msg.arg1;
            pendingPages.remove(errorPage);
            if (pendingCount > 0) pendingCount--;
            if (loading && pendingPages.size() == 0)
            {
              loading = false;
            }
            String err = (String) msg.obj;
            
            // A network failure while nothing is listed shows the empty view instead of a toast;
            // any other failure, or one after rows are shown, toasts the message.
            if (err != null && err.startsWith("network:") && conversations.size() == 0)
            {
              emptyView.setVisibility(View.VISIBLE);
            }
            else
            {
              Toast.makeText(MessagesActivity.this, getString(R.string.messages_load_failed_prefix) + ": " + err, Toast.LENGTH_SHORT).show();
            }
            break;
            
          case MSG_PAGE_LOADED:
            int loadedPage = msg.arg1;
            pendingPages.remove(loadedPage);
            if (pendingCount > 0) pendingCount--;
            
            @SuppressWarnings("unchecked")
            List<VelteraApi.Conversation> page = (List<VelteraApi.Conversation>) msg.obj;
            pageData.put(loadedPage, page);
            // totalPages follows whatever the latest page reports, so a change in page count takes
            // effect at the next scroll check.
            totalPages = msg.arg2;
            
            if (loading)
            {
              mergeContiguousPages();
              // A full reload is done once nothing is pending or the first pages have arrived.
              // pageData still holds the previous reload's pages, so arrival is judged by
              // pendingPages.
              if (pendingPages.size() == 0
                  || (!pendingPages.contains(1) && (totalPages <= 1 || !pendingPages.contains(2))))
              {
                loading = false;
              }
            }
            else
            {
              // Outside a reload the page came from scrolling, so it is appended after the pages
              // already shown.
              flushPages();
            }
            break;
            
          case MSG_CLEAR_ALL:
            pendingCount = 0;
            pendingPages.clear();
            pageData.clear();
            currentPage = 0;
            loading = false;
            conversations.clear();
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
            conversationList.setVisibility(View.GONE);
            Toast.makeText(MessagesActivity.this, R.string.chat_delete_conv_success, Toast.LENGTH_SHORT).show();
            loadConversations();
            break;
        }
      }
      
      // Appends every page that directly follows currentPage. Example: currentPage 2 with pageData
      // holding 3 and 5 adds page 3, sets currentPage to 3 and stops because 4 is missing; page 5
      // waits until 4 arrives.
      private void flushPages()
      {
        int next = currentPage + 1;
        while (pageData.containsKey(next))
        {
          currentPage = next;
          conversations.addAll(pageData.get(next));
          next = currentPage + 1;
        }
        adapter.notifyDataSetChanged();
        cancelListedNotifications();
        updateEmptyState();
      }
      
      private boolean objectsEqual(Object a, Object b)
      {
        return (a == null) ? (b == null) : a.equals(b);
      }
      
      // Compares, position by position, the id, last message, time, unread count and peer name;
      // equal lists let mergeContiguousPages skip notifyDataSetChanged, so a refresh with no
      // changes leaves the rows untouched.
      private boolean sameConversations(List<VelteraApi.Conversation> a, List<VelteraApi.Conversation> b)
      {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++)
        {
          VelteraApi.Conversation ca = a.get(i);
          VelteraApi.Conversation cb = b.get(i);
          if (ca.id != cb.id ||
              !objectsEqual(ca.lastMessage, cb.lastMessage) ||
              !objectsEqual(ca.lastTime, cb.lastTime) ||
              ca.unread != cb.unread ||
              !objectsEqual(ca.peerName, cb.peerName))
          {
            return false;
          }
        }
        return true;
      }
      
      // Rebuilds conversations from pages 1, 2, … up to the first gap. Example: pageData keys 1,
      // 2, 4 yield pages 1 and 2 with currentPage 2, since 4 is not 3; page 4 stays stored.
      private void mergeContiguousPages()
      {
        List<VelteraApi.Conversation> results = new ArrayList<VelteraApi.Conversation>();
        int page = 0;
        // Collect pages 1..n as long as there is no gap
        for (java.util.Map.Entry<Integer, List<VelteraApi.Conversation>> entry : pageData.entrySet())
        {
          // The Integer key is unboxed here, so this compares numbers rather than references.
          if (entry.getKey() != page + 1) break;
          page = entry.getKey();
          results.addAll(entry.getValue());
        }
        // Set even when the list turns out unchanged, so later scrolling continues after the
        // merged pages.
        currentPage = page;
        if (sameConversations(conversations, results))
        {
          updateEmptyState();
          return;
        }
        conversations.clear();
        conversations.addAll(results);
        adapter.notifyDataSetChanged();
        cancelListedNotifications();
        updateEmptyState();
      }
      
      private void updateEmptyState()
      {
        if (conversations.size() == 0)
        {
          emptyView.setVisibility(View.VISIBLE);
          conversationList.setVisibility(View.GONE);
        }
        else
        {
          emptyView.setVisibility(View.GONE);
          conversationList.setVisibility(View.VISIBLE);
        }
      }
    };
  
  private Handler refreshHandler = new Handler();
  private boolean throttled = false;
  
  /**
   * Reposts itself every 7 s from onResume until onPause removes it. The throttled flag blocks
   * another load for 3.5 s after each one this runnable starts; the repost at the end happens
   * whether or not a load was started.
   */
  private Runnable periodicRefresh = new Runnable()
  {
    @Override
    public void run()
    {
      if (!throttled)
      {
        throttled = true;
        loadConversations();
        refreshHandler.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            throttled = false;
          }
        }, 3500);
      }
      refreshHandler.postDelayed(this, 7000);
    }
  };
  
  /**
   * Starts a full reload unless one is already running by requesting pages 1 and 2; the handler
   * ends the reload once those are answered. pageData is not cleared here, so later pages from
   * before remain until replaced.
   */
  private void loadConversations()
  {
    if (loading) return;
    loading = true;
    pendingPages.clear();
    pendingCount = 0;
    
    requestPage(1);
    requestPage(2);
  }
  
  /**
   * Marks the page pending before the network call so the handler can clear it on either outcome.
   * Without a stored API key the bookkeeping is undone, a login toast is shown and the activity
   * finishes.
   */
  private void requestPage(final int page)
  {
    if (pendingPages.contains(page)) return;
    pendingPages.add(page);
    pendingCount++;
    
    SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    String apiKey = prefs.getString("api_key", "");
    if (apiKey.length() == 0)
    {
      pendingPages.remove(page);
      pendingCount--;
      Toast.makeText(this, R.string.please_login_first, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    
    VelteraApi.loadConversations(page, apiKey, new VelteraApi.ConversationListCallback()
      {
        @Override
        public void onLoaded(List<VelteraApi.Conversation> convs, int pageNum, int totalPages)
        {
          Message msg = messageHandler.obtainMessage(MSG_PAGE_LOADED);
          msg.obj = convs;
          msg.arg1 = pageNum;
          msg.arg2 = totalPages;
          messageHandler.sendMessage(msg);
        }
        
        @Override
        public void onError(String error)
        {
          Message msg = messageHandler.obtainMessage(MSG_PAGE_ERROR, error);
          msg.arg1 = page;
          messageHandler.sendMessage(msg);
        }
      });
  }
  
  /**
   * Sends the delete with the stored key; success goes through messageHandler as MSG_CLEAR_ALL,
   * while failure only shows a toast on the UI thread.
   */
  private void deleteConversation(int convId)
  {
    SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    String apiKey = prefs.getString("api_key", "");
    
    VelteraApi.deleteConversation(convId, apiKey, new VelteraApi.MessageCallback()
      {
        @Override
        public void onSuccess()
        {
          messageHandler.sendEmptyMessage(MSG_CLEAR_ALL);
        }
        
        @Override
        public void onError(final String error)
        {
          runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                Toast.makeText(MessagesActivity.this, getString(R.string.delete_failed_prefix) + ": " + error, Toast.LENGTH_SHORT).show();
              }
            });
        }
      });
  }
  
  /**
   * Cancels the notification for each listed conversation id; runs after each list change and on
   * resume.
   */
  private void cancelListedNotifications()
  {
    for (int i = 0; i < conversations.size(); i++)
    {
      MessageNotifyService.cancelNotification(this, conversations.get(i).id);
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_messages);
    
    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          finish();
        }
      });
    
    conversationList = (ListView) findViewById(R.id.lv_conversations);
    conversationList.setScrollingCacheEnabled(false);
    emptyView = (TextView) findViewById(R.id.tv_empty);
    
    adapter = new ConversationAdapter(this);
    conversationList.setAdapter(adapter);
    
    conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          // The bounds check keeps a position outside conversations from throwing.
          if (position >= 0 && position < conversations.size())
          {
            VelteraApi.Conversation conv = conversations.get(position);
            Intent intent = new Intent(MessagesActivity.this, MessageDetailActivity.class);
            intent.putExtra("conv_id", conv.id);
            intent.putExtra("peer_id", conv.peerId);
            intent.putExtra("peer_name", conv.peerName);
            intent.putExtra("peer_avatar", conv.peerAvatar);
            startActivity(intent);
          }
        }
      });
    
    conversationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
      {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
          if (position >= 0 && position < conversations.size())
          {
            final VelteraApi.Conversation conv = conversations.get(position);
            new AlertDialog.Builder(wrapWithTheme(MessagesActivity.this))
              .setTitle(conv.peerName)
              .setMessage(R.string.chat_delete_conv_confirm)
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int which)
                  {
                    deleteConversation(conv.id);
                  }
                })
              .setNegativeButton(R.string.cancel, null)
              .show();
          }
          // Returning true consumes the long press, so the item click listener doesn't also open
          // the conversation.
          return true;
        }
      });
    
    conversationList.setOnScrollListener(new ScrollListener());
  }
  
  private class ScrollListener implements AbsListView.OnScrollListener
  {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
    
    /**
     * Runs on every scroll change; once the last visible row reaches the end of the list and more
     * pages exist, the next page is requested, and requestPage drops repeats while it is pending.
     * Example: 20 rows, first visible 14 and 6 visible gives 20 ≥ 20.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
      if (currentPage >= totalPages) return;
      if ((firstVisibleItem + visibleItemCount) >= totalItemCount)
      {
        requestPage(currentPage + 1);
      }
    }
  }
  
  private class ConversationAdapter extends BaseAdapter
  {
    private LayoutInflater inflater;
    private Context context;
    
    public ConversationAdapter(Context ctx)
    {
      context = ctx;
      inflater = LayoutInflater.from(ctx);
    }
    
    @Override
    public int getCount()
    {
      return conversations.size();
    }
    
    @Override
    public Object getItem(int position)
    {
      return conversations.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
      // Item ids are list positions, not conversation ids.
      return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder;
      if (convertView == null)
      {
        convertView = inflater.inflate(R.layout.item_conversation, parent, false);
        // Scaling is applied only when a row is inflated; recycled rows already carry it.
        DeviceUtil.scaleViewTree(convertView, DeviceUtil.getScaleFactor(context));
        holder = new ViewHolder();
        holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
        holder.name = (TextView) convertView.findViewById(R.id.tv_name);
        holder.time = (TextView) convertView.findViewById(R.id.tv_time);
        holder.lastMessage = (TextView) convertView.findViewById(R.id.tv_last_message);
        holder.unreadBadge = (TextView) convertView.findViewById(R.id.tv_unread_badge);
        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder) convertView.getTag();
      }
      
      VelteraApi.Conversation conv = conversations.get(position);
      
      holder.name.setText(conv.peerName);
      holder.time.setText(conv.lastTime);
      holder.lastMessage.setText(conv.lastMessage);
      
      if (conv.unread > 0)
      {
        // Counts above 99 are capped, so 150 shows as "99+" and 7 shows as "7".
        holder.unreadBadge.setText(conv.unread > 99 ? "99+" : String.valueOf(conv.unread));
        holder.unreadBadge.setVisibility(View.VISIBLE);
      }
      else
      {
        holder.unreadBadge.setVisibility(View.GONE);
      }
      
      // Without an avatar URL the default image is set explicitly, since a recycled row would
      // otherwise keep the previous peer's image.
      if (conv.peerAvatar != null && conv.peerAvatar.length() > 0)
      {
        conv.peerFrame.bindTo(holder.avatar, conv.peerAvatar);
      }
      else
      {
        holder.avatar.setImageResource(R.drawable.ic_avatar);
      }
      
      return convertView;
    }
    
    private class ViewHolder
    {
      ImageView avatar;
      TextView name;
      TextView time;
      TextView lastMessage;
      TextView unreadBadge;
    }
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    refreshHandler.removeCallbacks(periodicRefresh);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    cancelListedNotifications();
    // Resetting loading lets the reload below start even if an earlier one never finished, since
    // loadConversations returns early while it is set.
    loading = false;
    // Removing before posting keeps a single pending instance of each runnable across repeated
    // resumes.
    refreshHandler.removeCallbacks(refreshRunnable);
    refreshHandler.postDelayed(refreshRunnable, 500);
    refreshHandler.removeCallbacks(periodicRefresh);
    refreshHandler.postDelayed(periodicRefresh, 7000);
  }
  
  private final Runnable refreshRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      loadConversations();
    }
  };
}
