package com.veltera.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.app.util.DialogUtils;
import com.veltera.app.util.FileProviderCompat;
import com.veltera.app.util.HttpUtil;
import com.veltera.app.util.InstallPermissionHelper;
import com.veltera.app.util.LinkUtils;
import com.veltera.app.util.MimeTypes;
import com.veltera.app.util.ScrollAwareScrollView;
import com.veltera.app.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDetailActivity extends BaseActivity {
	private View loadingLayout;
	private View contentLayout;
	private View actionBarView;
	private LinearLayout screenshotCard;
	private ViewGroup screenshotContainer;
	private ViewGroup auxContainer;
	private ImageView iconView;
	private ImageButton btnBrowser;
	private ImageButton btnFavorite;
	private ImageButton btnTip;
	private TextView tvTip;
	private String currentUrl;
	private LinearLayout layoutRating;
	private TextView tvRatingInfo;
	private String appId;
	private String appName;
	private LinearLayout commentList;
	private TextView commentEmpty;
	private TextView btnLoadMore;
	private TextView tvCommentsTitle;
	private TextView tvReplyTarget;
	private EditText etComment;
	private TextView btnSend;
	private TextView tvName;
	private TextView tvAndroidVersion;
	private TextView tvVersion;
	private TextView tvPackage;
	private TextView tvType;
	private TextView tvSubmitter;
	private TextView tvAppid;
	private TextView tvDesc;
	private TextView btnDownload;
	private TextView btnPause;
	private TextView btnCancel;
	private LinearLayout downloadControls;
	private LinearLayout twoButtons;
	private RelativeLayout btnDownloadWrapper;
	private TextView btnDlMain;
	private ProgressBar pbDlProgress;
	private TextView tvDlPercent;
	/**
	 * -1 means the install state has not been computed yet.
	 */
	private int installState = -1;
	private String installPackageName = null;
	private final ArrayList<Integer> validButtons = new ArrayList<>();
	private int selectedButton = -1; // 用户选择的按钮索引
	private JSONArray buttons = null;
	private int cachedIsNewTab = -1;
	private String resolvedDownloadUrl = null;
	private boolean resolvedOnce = false;
	private int loadedCount = 0;
	private boolean isAutoScrolling = false;
	private final Runnable autoScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (AppDetailActivity.this.isAutoScrolling && AppDetailActivity.this.contentLayout != null) {
				AppDetailActivity.this.contentLayout.scrollBy(0, AppDetailActivity.this.scrollStep);
				// Reposts itself every 40 ms for as long as isAutoScrolling stays true; clearing
				// the flag stops it at the next tick.
				AppDetailActivity.this.autoScrollHandler.postDelayed(this, 40L);
			}
		}
	};
	private boolean isNewTabBtn = false;
	private ArrayList<String> imageUrls = new ArrayList<>();
	private int userId = 0;
	private String nickname = "";
	private String avatar = "";
	private boolean isInAppDownload = false;
	private boolean paused = false;
	/**
	 * While true, both pause and cancel clicks are ignored.
	 */
	private boolean busy = false; // 暂停/取消按钮防抖标记（true=正在处理中，忽略后续点击）
	private String downloadFileName = null;
	private int deletedCommentId = 0;
	private boolean needsHideKeyboard = false;
	private boolean keyboardHidden = false;
	private int commentPage = 1;
	private boolean commentsEnd = false;
	private VelteraApi.Comment replyTarget = null;
	private final Runnable checkLoadMoreRunnable = new Runnable() {
		@Override
		public void run() {
			AppDetailActivity.this.checkLoadMore();
		}
	};

	private static class ReplyTarget {
		final VelteraApi.Comment comment;
		final int position;
		final boolean isSubReply;

		ReplyTarget(VelteraApi.Comment c, int p, boolean s) {
			comment = c;
			position = p;
			isSubReply = s;
		}
	}

	/**
	 * appId must parse as an int; otherwise the delete is reported as failed without a request.
	 */
	private void deleteComment(VelteraApi.Comment comment) {
		int parseInt;
		try {
			parseInt = Integer.parseInt(appId);
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.comment_delete_failed, 0).show();
			return;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("user_prefs", 0);
		String username = sharedPreferences.getString("username", "");
		String password = sharedPreferences.getString("password", "");
		// Both stored credentials must be non-empty, otherwise the user is asked to log in.
		if (username.length() != 0 && password.length() != 0) {
			VelteraApi.deleteComment(parseInt, comment.id, username, password, new VelteraApi.ActionCallback() {
				@Override
				public void onSuccess() {
					AppDetailActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Recorded on the UI thread before reloading, so it is set when
							// loadComments runs.
							AppDetailActivity.this.deletedCommentId = comment.id;
							AppDetailActivity.this.loadComments();
						}
					});
				}

				@Override
				public void onError(String error) {
					AppDetailActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AppDetailActivity.this,
									AppDetailActivity.this.getString(R.string.comment_delete_failed)
									+ ": " + AppDetailActivity.this.formatError(error, "network:"), 0).show();
						}
					});
				}
			});
		} else {
			Toast.makeText(this, R.string.please_login_first, 0).show();
		}
	}

	private void setActionBarVisible(boolean visible) {
		if (actionBarView != null) {
			int vis;
			if (visible) {
				vis = View.VISIBLE;
			} else {
				vis = View.GONE;
			}
			// Skips setVisibility when the state already matches.
			if (actionBarView.getVisibility() != vis) {
				actionBarView.setVisibility(vis);
			}
		}
	}

	private boolean isAppInstalledByName(String packageName) {
		boolean result = false;
		if (packageName != null && packageName.length() != 0) {
			// 缓存中明确记录为未安装时直接返回
			try {
				SharedPreferences sp = getSharedPreferences("package_names", 0);
				String key = "installed:" + packageName;
				// Only a cached entry that is explicitly false skips the lookup; a missing key or
				// a cached true still asks the package manager, and any failure reading the cache
				// falls through to that real check.
				if (sp.contains(key) && !sp.getBoolean(key, true)) {
					return result;
				}
			} catch (Throwable ignored) {}
			result = isPackageInstalled(packageName);
		}
		return result;
	}

	private void initViews() {
		// 返回上级按钮
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppDetailActivity.this.finish();
			}
		});
		iconView = (ImageView) findViewById(R.id.iv_detail_icon);
		tvName = (TextView) findViewById(R.id.tv_detail_name);
		tvAndroidVersion = (TextView) findViewById(R.id.tv_detail_android_version);
		tvVersion = (TextView) findViewById(R.id.tv_detail_version);
		tvPackage = (TextView) findViewById(R.id.tv_detail_package);
		tvType = (TextView) findViewById(R.id.tv_detail_type);
		tvSubmitter = (TextView) findViewById(R.id.tv_detail_submitter);
		tvSubmitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a positive user id opens a profile.
				if (AppDetailActivity.this.userId > 0) {
					Intent intent = new Intent(AppDetailActivity.this, ProfileActivity.class);
					intent.putExtra("user_id", AppDetailActivity.this.userId);
					intent.putExtra("nickname", AppDetailActivity.this.nickname);
					intent.putExtra("avatar", AppDetailActivity.this.avatar);
					AppDetailActivity.this.startActivity(intent);
				}
			}
		});
		tvAppid = (TextView) findViewById(R.id.tv_detail_appid);
		tvDesc = (TextView) findViewById(R.id.tv_detail_desc);
		btnDownload = (TextView) findViewById(R.id.btn_download);
		btnDlMain = (TextView) findViewById(R.id.btn_dl_main);
		pbDlProgress = (ProgressBar) findViewById(R.id.pb_dl_progress);
		tvDlPercent = (TextView) findViewById(R.id.tv_dl_percent);
		btnPause = (TextView) findViewById(R.id.btn_pause);
		btnCancel = (TextView) findViewById(R.id.btn_cancel);
		downloadControls = (LinearLayout) findViewById(R.id.download_controls);
		twoButtons = (LinearLayout) findViewById(R.id.two_buttons);
		btnDownloadWrapper = (RelativeLayout) findViewById(R.id.btn_download_wrapper);
		screenshotCard = (LinearLayout) findViewById(R.id.screenshot_card);
		screenshotContainer = (ViewGroup) findViewById(R.id.screenshot_container);
		loadingLayout = findViewById(R.id.loading_layout);
		contentLayout = findViewById(R.id.content_layout);
		// Posted so showCursor runs after the first layout pass.
		contentLayout.post(new Runnable() {
			@Override
			public void run() {
				AppDetailActivity.this.showCursor();
			}
		});
		if (contentLayout instanceof ScrollAwareScrollView) {
			// 滚动停止 180ms 后检查是否需要加载更多
			((ScrollAwareScrollView) contentLayout).setOnScrollListener(new ScrollAwareScrollView.OnScrollListener() {
				@Override
				public void onScrolled() {
					// Each scroll event cancels the pending check and reposts it, so checkLoadMore
					// runs once, 180 ms after scrolling stops.
					AppDetailActivity.this.contentLayout.removeCallbacks(AppDetailActivity.this.checkLoadMoreRunnable);
					AppDetailActivity.this.contentLayout.postDelayed(AppDetailActivity.this.checkLoadMoreRunnable, 180L);
				}
			});
		}
		layoutRating = (LinearLayout) findViewById(R.id.ll_rating_stars);
		tvRatingInfo = (TextView) findViewById(R.id.tv_rating_info);
		buildRatingStars();
		commentList = (LinearLayout) findViewById(R.id.comment_list);
		commentEmpty = (TextView) findViewById(R.id.comment_empty);
		btnLoadMore = (TextView) findViewById(R.id.btn_load_more_comments);
		tvCommentsTitle = (TextView) findViewById(R.id.tv_comments_title);
		tvReplyTarget = (TextView) findViewById(R.id.comment_reply_target);
		etComment = (EditText) findViewById(R.id.et_comment);
		etComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppDetailActivity.this.enableSoftInput();
			}
		});
		// 初始禁用软输入，防止键盘自动弹出
		disableSoftInput();
		etComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Gaining focus resets both keyboard flags so an earlier hide request does not
					// apply.
					AppDetailActivity.this.needsHideKeyboard = false;
					AppDetailActivity.this.keyboardHidden = false;
				} else {
					// Losing focus disables soft input again and hides the keyboard.
					AppDetailActivity.this.disableSoftInput();
					AppDetailActivity.this.hideKeyboard();
				}
			}
		});
		// 发送评论
		btnSend = (TextView) findViewById(R.id.btn_comment_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppDetailActivity.this.sendComment();
			}
		});
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page is advanced only while more comments remain; loadComments then fetches
				// that page.
				if (!AppDetailActivity.this.commentsEnd) {
					AppDetailActivity.this.commentPage++;
					AppDetailActivity.this.loadComments();
				}
			}
		});
		// 取消回复
		tvReplyTarget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppDetailActivity.this.replyTarget = null;
				AppDetailActivity.this.tvReplyTarget.setVisibility(View.GONE);
			}
		});
		btnBrowser = (ImageButton) findViewById(R.id.btn_open_browser);
		btnBrowser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no URL yet, the user is asked to press download first.
				if (AppDetailActivity.this.currentUrl != null && AppDetailActivity.this.currentUrl.length() != 0) {
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(AppDetailActivity.this.currentUrl));
					AppDetailActivity.this.startActivity(intent);
				} else {
					Toast.makeText(AppDetailActivity.this, R.string.click_download_first, 0).show();
				}
			}
		});
		btnTip = (ImageButton) findViewById(R.id.btn_tip);
		tvTip = (TextView) findViewById(R.id.tv_tip);
		if (btnTip != null) {
			btnTip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppDetailActivity.this.showTip();
				}
			});
		}
		btnFavorite = (ImageButton) findViewById(R.id.btn_favorite);
		btnFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Favorites use the stored api_key, not the username and password used for
				// deleting comments.
				String apiKey = AppDetailActivity.this.getSharedPreferences("user_prefs", 0).getString("api_key", "");
				if (apiKey.length() == 0) {
					Toast.makeText(AppDetailActivity.this, R.string.favorite_need_login, 0).show();
				} else {
					int parseInt;
					try {
						parseInt = Integer.parseInt(AppDetailActivity.this.appId);
					} catch (NumberFormatException e) {
						Toast.makeText(AppDetailActivity.this, R.string.favorite_load_failed, 0).show();
						return;
					}
					VelteraApi.toggleFavorite(parseInt, apiKey, new VelteraApi.FavoriteCallback() {
						@Override
						public void onError(String error) {
							AppDetailActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(AppDetailActivity.this,
											AppDetailActivity.this.getString(R.string.favorite_load_failed)
											+ ": " + AppDetailActivity.this.formatError(error, (String) null), 0).show();
								}
							});
						}

						@Override
						public void onResult(boolean added) {
							AppDetailActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppDetailActivity.this.setCollected(added);
									Toast.makeText(AppDetailActivity.this,
											added ? R.string.favorite_added
											: R.string.favorite_removed, 0).show();
								}
							});
						}
					});
				}
			}
		});
		btnPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// busy debounces the control: clicks while a pause or cancel is in progress are
				// ignored.
				if (!AppDetailActivity.this.busy) {
					AppDetailActivity.this.togglePause();
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppDetailActivity.this.busy) {
					AppDetailActivity.this.confirmCancelDownload();
				}
			}
		});
		if (btnDlMain != null) {
			btnDlMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppDetailActivity.this.onMainButtonClick();
				}
			});
		}
	}

	private void saveDownloadProgress(int progress) {
		Log.d("Download", "saveDownloadProgress: " + progress + "%");
		// commit writes synchronously. Without a known file name it falls back to
		// appName_appId.apk, e.g. "Foo_42.apk".
		getSharedPreferences("download_prefs", 0).edit().putBoolean("downloading", true).putInt("progress", progress)
				.putString("app_id", appId).putString("file_name", downloadFileName != null ? downloadFileName : appName + "_" + appId + ".apk").commit();
	}

	private boolean launchPackage(String pkg) {
		boolean result;
		if (pkg != null && pkg.length() != 0) {
			try {
				PackageManager pm = getPackageManager();
				if (pm == null) {
					result = false;
				} else {
					// getLaunchIntentForPackage is reached by reflection, and every Throwable,
					// including one from startActivity, ends in false. A package with no launch
					// intent gives a non-Intent result and also returns false.
					Object obj = PackageManager.class.getMethod("getLaunchIntentForPackage", String.class)
							.invoke(pm, pkg);
					if (!(obj instanceof Intent)) {
						result = false;
					} else {
						startActivity((Intent) obj);
						result = true;
					}
				}
			} catch (Throwable e) {
				Log.w("AppDetail", "launch package failed: " + pkg + " err=" + e);
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/** 返回下载选项状态：1=普通，2=需付费，3=不可用 */
	private int getButtonStatus(int index) {
		int status = 1;
		if (buttons != null) {
			JSONObject button = buttons.optJSONObject(index);
			if (button != null) {
				String text = button.optString("text", "");
				if (isCoinType(button.optString("type", ""), text)) {
					status = 2;
				} else if (isButtonLocked(index)) {
					status = 3;
				}
			}
		}
		return status;
	}

	private String getTypeLabel(String type) {
		// "123pan" and "web" share one label; an unknown or empty type gets the generic download
		// string.
		return "baidu".equals(type) ? "\u5ea6\u76d8\u4e0b\u8f7d"
				: "quark".equals(type) ? "\u5938\u514b\u4e0b\u8f7d"
				: !"123pan".equals(type) && !"web".equals(type)
				? "lanzou".equals(type) ? "\u84dd\u594f\u4e0b\u8f7d"
				: "oss".equals(type) ? "\u9ad8\u901f\u4e0b\u8f7d"
				: "file".equals(type) ? "\u76f4\u94fe\u4e0b\u8f7d" : getString(R.string.download)
				: "\u5916\u94fe\u4e0b\u8f7d";
	}

	private void onMainButtonClick() {
		if (btnDlMain != null) {
			String text = btnDlMain.getText().toString();
			// The branch is chosen by comparing the button's visible text with string resources,
			// so changing those labels or setting other text changes which action runs.
			boolean isInstall = getString(R.string.install).equals(text);
			boolean isOpenZip = getString(R.string.open_zip).equals(text);
			if (getString(R.string.open_app).equals(text)) {
				String path = getSharedPreferences("apk_files", 0).getString(appId, "");
				// A stored path that is not an APK or ZIP is opened as a plain file. An APK, a ZIP
				// or no stored path falls back to launching by package name.
				if (path != null && path.length() > 0 && !MimeTypes.isApkOrZip(path.toLowerCase(Locale.US))) {
					openDownloadedFile(path);
				} else {
					String pkg = resolvePackageName();
					// Short-circuit order matters: launching is tried only after the name resolves
					// and the package is confirmed installed. Any failure resets installState to
					// -1 and recomputes the button instead of leaving a stale "open" label.
					if (pkg.length() <= 0 || !isAppInstalledByName(pkg) || !launchPackage(pkg)) {
						installState = -1;
						refreshInstallState();
					}
				}
			} else if (!isInstall && !isOpenZip) {
				if (!isInAppDownload && !busy) {
					showDownloadOptions();
				} else {
					showDownloadControls();
				}
			} else {
				String path = getSharedPreferences("apk_files", 0).getString(appId, "");
				if (path != null && path.length() > 0) {
					// Stored paths are joined to the download directory by plain concatenation, so
					// the separator must come from one of the two parts.
					String fullPath = StorageUtil.getDownloadDir(this) + path;
					// Only installing needs the install permission; a ZIP opens without it. If the
					// check fails, nothing more happens here.
					if (!isInstall || InstallPermissionHelper.checkInstallPermission(this)) {
						try {
							// This lower-cases with the default locale, unlike the Locale.US call
							// above.
							boolean isZip = path.toLowerCase().endsWith(".zip");
							Intent intent = new Intent("android.intent.action.VIEW");
							intent.setDataAndType(FileProviderCompat.getUriForFile(this, new File(fullPath)),
									isZip ? "application/zip" : "application/vnd.android.package-archive");
							intent.addFlags(268435457);
							startActivity(intent);
						} catch (Exception e) {
							Toast.makeText(this,
									isOpenZip ? R.string.cannot_open_zip
									: R.string.cannot_open_installer, 0).show();
						}
					}
				}
			}
		}
	}

	private String getButtonLabel(int index) {
		String type = getButtonType(index);
		return type.length() > 0 ? getTypeLabel(type) : getString(R.string.download);
	}

	private void showDownloadOptions() {
		// With no valid options, or while a download is active or busy, no dialog is shown.
		if (!isInAppDownload && !busy && btnDlMain != null && !validButtons.isEmpty()) {
			int size = validButtons.size();
			String[] titles = new String[size];
			int[] icons = new int[size];
			String[] subtitles = new String[size];
			int checked = -1;
			for (int i = 0; i < size; i++) {
				int index = validButtons.get(i).intValue();
				titles[i] = getButtonTitle(index);
				icons[i] = getButtonIcon(index);
				subtitles[i] = getButtonSubtitle(index);
				// checked stays -1 when the remembered selection is not among the valid options,
				// so no item is preselected.
				if (index == selectedButton) {
					checked = i;
				}
			}
			DialogUtils.showChoiceDialog(this, R.string.download, titles, icons, subtitles, getString(R.string.dl_inapp_hint),
					checked, new DialogUtils.OnChoiceListener() {
				@Override
				public void onChoice(int which) {
					if (which >= 0 && which < AppDetailActivity.this.validButtons.size()) {
						// Maps the dialog position back to the index in buttons; the bounds check
						// above guards against a stale list.
						AppDetailActivity.this.selectedButton = (Integer) AppDetailActivity.this.validButtons.get(which);
						AppDetailActivity.this.updateSelectedButton();
						AppDetailActivity.this.downloadSelected();
					}
				}
			});
		}
	}

	/**
	 * lanzou, oss and file types are not external and stay in the in-app path.
	 */
	private boolean isExternalType(String type) {
		return "123pan".equals(type) || "baidu".equals(type) || "quark".equals(type) || "web".equals(type);
	}

	private JSONObject getButton(int index) {
		return buttons == null ? null : buttons.optJSONObject(index);
	}

	private void showDownloadControls() {
		if (!busy) {
			DialogUtils.showListDialog(this, R.string.download,
					new String[]{getString(paused ? R.string.download_resume
					: R.string.download_pause), getString(R.string.download_cancel)},
					new DialogUtils.OnChoiceListener() {
				@Override
				public void onChoice(int which) {
					if (which == 0) {
						AppDetailActivity.this.togglePause();
					} else if (which == 1) {
						AppDetailActivity.this.confirmCancelDownload();
					}
				}
			});
		}
	}

	private void startDownloadUrl(String url) {
		// Clears the previous resolution before each new URL. The preparing state is shown only
		// for links that still need resolving.
		resolvedDownloadUrl = null;
		resolvedOnce = false;
		if (!isDirectUrl(url)) {
			showPreparing();
		}
		openDownloadUrl(url);
	}

	private String getButtonType(int index) {
		return getButtonType(getButton(index));
	}

	private void downloadSelected() {
		// An out-of-range or unset selection falls back to handleButtonClick.
		if (selectedButton >= 0 && buttons != null && selectedButton < buttons.length()) {
			handleDownloadButton(selectedButton, buttons.optJSONObject(selectedButton));
		} else {
			handleButtonClick();
		}
	}

	private void openDownloadUrl(String url) {
		if (url != null && url.length() != 0) {
			this.currentUrl = url;
			// currentUrl is stored before routing, so the browser button can reopen even links
			// handed to LinkUtils. A null or empty URL changes nothing.
			if (!isExternalUrl(url) && !isWebPageUrl(url)) {
				if (isDirectUrl(url)) {
					// resolvedOnce was cleared in startDownloadUrl, so a URL that is already
					// direct passes true here.
					startDownload(cachedIsNewTab, url, !resolvedOnce);
				} else {
					resolveDownloadUrl(url);
				}
			} else {
				LinkUtils.openUrl(this, url);
			}
		}
	}

	private String getButtonText(int index) {
		JSONObject button = getButton(index);
		String text;
		if (button == null) {
			text = "";
		} else {
			text = button.optString("text", "");
		}
		// Empty button text falls back to the label derived from the button type.
		return text == null || text.length() == 0 ? getButtonLabel(index) : text;
	}

	private void confirmCancelDownload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.wrapWithTheme(this));
		builder.setTitle(R.string.download_cancel);
		builder.setMessage(getString(R.string.confirm_cancel_download, appName));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppDetailActivity.this.cancelDownload();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private boolean isCloudDriveUrl(String url) {
		// Matches "/f/" anywhere in the URL, case-insensitively, and only for HTTP URLs.
		return HttpUtil.isHttpUrl(url) && url.toLowerCase().indexOf("/f/") != -1;
	}
}
