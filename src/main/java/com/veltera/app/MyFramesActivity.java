/*
 * Lists the avatar frames the signed-in user owns and lets them wear one or take it off.
 * loadFrames fetches the frames and the selected id through VelteraApi, and showFrames rebuilds
 * them into rows created in code, each previewing the user's avatar in that frame. A tap goes to
 * applyFrame, which reloads the list on success so the in-use marks follow the server. The stored
 * API key and avatar are read again on each resume before reloading.
 */
package com.veltera.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class MyFramesActivity extends BaseActivity
{
  
  private LinearLayout frameContainer;
  private TextView emptyView;
  /**
   * Starts empty and is filled from "user_prefs" in onCreate and onResume; an empty key means not
   * signed in.
   */
  private String apiKey = "";
  private String avatar = "";
  /**
   * Id of the frame the server reports as selected; empty means none, which is why showFrames
   * checks its length before comparing.
   */
  private String currentFrame = "";
  
  /**
   * Converts dp to pixels rounded to the nearest whole: at density 1.5, 13 dp gives 19.5 + 0.5 =
   * 20 px.
   */
  private int dpToPx(int dp)
  {
    float density = getResources().getDisplayMetrics().density;
    return (int) (dp * density + 0.5f);
  }
  
  private void loadFrames()
  {
    // The status text lives inside frameContainer, so it is re-added after removeAllViews to stay
    // visible.
    if (apiKey == null || apiKey.length() == 0)
    {
      frameContainer.removeAllViews();
      frameContainer.addView(emptyView);
      emptyView.setVisibility(View.VISIBLE);
      emptyView.setText(R.string.my_frames_need_login);
      return;
    }
    
    frameContainer.removeAllViews();
    frameContainer.addView(emptyView);
    emptyView.setVisibility(View.VISIBLE);
    emptyView.setText(R.string.my_frames_loading);
    
    // Both callbacks switch to the UI thread before touching views or currentFrame.
    VelteraApi.loadUserFrames(apiKey, new VelteraApi.UserFramesCallback()
      {
        @Override
        public void onLoaded(final List<VelteraApi.FrameItem> frames, final String selected)
        {
          runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                currentFrame = (selected == null) ? "" : selected;
                showFrames(frames);
              }
            });
        }
        
        @Override
        public void onError(final String error)
        {
          runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                // On failure the container holds only the status text, since the rows were removed
                // before the request.
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.my_frames_load_failed);
                Toast.makeText(MyFramesActivity.this, error, Toast.LENGTH_SHORT).show();
              }
            });
        }
      });
  }
  
  /**
   * An empty frame id takes the current frame off, and the toast is chosen the same way. Success
   * reloads the list rather than editing rows, so labels come from fresh server state.
   */
  private void applyFrame(final String frame)
  {
    VelteraApi.setFrame(apiKey, frame, new VelteraApi.FrameSetCallback()
      {
        @Override
        public void onSuccess()
        {
          runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                Toast.makeText(MyFramesActivity.this, getString(frame.length() == 0 ? R.string.frame_taken_off : R.string.frame_applied), Toast.LENGTH_SHORT).show();
                loadFrames();
              }
            });
        }
        
        @Override
        public void onError(final String error)
        {
          runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                Toast.makeText(MyFramesActivity.this, error, Toast.LENGTH_SHORT).show();
              }
            });
        }
      });
  }
  
  private void showFrames(List<VelteraApi.FrameItem> frames)
  {
    frameContainer.removeAllViews();
    frameContainer.addView(emptyView);
    
    if (frames == null || frames.isEmpty())
    {
      emptyView.setVisibility(View.VISIBLE);
      emptyView.setText(R.string.my_frames_empty);
      return;
    }
    
    emptyView.setVisibility(View.GONE);
    
    for (int i = 0; i < frames.size(); i++)
    {
      final VelteraApi.FrameItem item = frames.get(i);
      // A frame counts as in use if the server flags it active or its id matches the selected id.
      final boolean inUse = item.active || (currentFrame.length() > 0 && currentFrame.equals(item.id));
      
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      // Turning off clipping lets children such as the avatar preview draw past their bounds.
      row.setClipChildren(false);
      row.setClipToPadding(false);
      row.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
      row.setBackgroundResource(R.drawable.holo_card_bg);
      
      LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // Only rows after the first get a top gap.
      if (i > 0) rowLp.topMargin = dpToPx(10);
      row.setLayoutParams(rowLp);
      
      AvatarView avatarView = new AvatarView(this);
      int avatarSize = dpToPx(56);
      LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(avatarSize, avatarSize);
      avatarView.setLayoutParams(avatarLp);
      // Each row previews the user's own avatar with this frame's image, width and offsets.
      avatarView.configure(avatar, item.url, item.width, item.offsetX, item.offsetY);
      row.addView(avatarView);
      
      LinearLayout infoCol = new LinearLayout(this);
      infoCol.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
      infoLp.leftMargin = dpToPx(12);
      infoCol.setLayoutParams(infoLp);
      
      TextView nameView = new TextView(this);
      nameView.setText((item.name != null && item.name.length() > 0) ? item.name : getString(R.string.my_frames_unnamed));
      nameView.setTextSize(15);
      nameView.setTextColor(getResources().getColor(R.color.holo_text_primary));
      infoCol.addView(nameView);
      
      TextView stateView = new TextView(this);
      stateView.setText(inUse ? R.string.frame_in_use : R.string.frame_tap_to_use);
      stateView.setTextSize(12);
      stateView.setTextColor(getResources().getColor(inUse ? R.color.holo_blue : R.color.holo_text_secondary));
      infoCol.addView(stateView);
      row.addView(infoCol);
      
      Button actionBtn = new Button(this);
      actionBtn.setBackgroundResource(R.drawable.holo_btn_blue);
      actionBtn.setText(inUse ? R.string.frame_take_off : R.string.frame_use);
      actionBtn.setTextSize(13);
      actionBtn.setTextColor(0xFFFFFFFF);
      actionBtn.setPadding(dpToPx(16), 0, dpToPx(16), 0);
      // Zeroing both pairs of minimum sizes lets the button shrink to its text within the fixed 36
      // dp height set below.
      actionBtn.setMinWidth(0);
      actionBtn.setMinimumWidth(0);
      actionBtn.setMinHeight(0);
      actionBtn.setMinimumHeight(0);
      LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(36));
      actionBtn.setLayoutParams(btnLp);
      actionBtn.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // The button toggles: on the frame in use it sends an empty id to remove it, otherwise
            // it applies this frame.
            applyFrame(inUse ? "" : item.id);
          }
        });
      row.addView(actionBtn);
      
      // Only rows of frames not in use react to taps, so tapping the worn frame's row does
      // nothing; removal goes through its button.
      if (!inUse)
      {
        row.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              applyFrame(item.id);
            }
          });
      }
      
      frameContainer.addView(row);
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_frames);
    
    frameContainer = (LinearLayout) findViewById(R.id.ll_frames);
    emptyView = (TextView) findViewById(R.id.tv_frames_empty);
    
    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          finish();
        }
      });
    
    SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    apiKey = prefs.getString("api_key", "");
    avatar = prefs.getString("avatar", "");
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // Preferences are reread here so a key or avatar saved while this screen was hidden is used by
    // the reload.
    SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    apiKey = prefs.getString("api_key", "");
    avatar = prefs.getString("avatar", "");
    loadFrames();
  }
}
