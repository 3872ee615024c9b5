/*
 * Shows a full-screen popup of share targets and posts a share through the Umeng social service
 * when one is tapped. The constructor inflates the board and sends every button's clicks to
 * onClick, which either dismisses the popup or calls share with a platform. The post listener in
 * share shows a success toast and closes the popup once the post completes.
 */
package com.alibaba.aliedu.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.alibaba.aliedu.R;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class SharePopup extends PopupWindow implements View.OnClickListener {
	private Activity activity;
	private UMSocialService socialService;

	public SharePopup(Activity activity) {
		super(activity);

		this.socialService = UMServiceFactory
				.getUMSocialService("com.umeng.share");
		this.activity = activity;
		setupView(activity);
	}

	private void setupView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.custom_board,
				null);
		
		view.findViewById(R.id.wechat).setOnClickListener(this);
		view.findViewById(R.id.wechat_circle).setOnClickListener(this);
		view.findViewById(R.id.qq).setOnClickListener(this);
		view.findViewById(R.id.qzone).setOnClickListener(this);
		view.findViewById(R.id.rl_cancel).setOnClickListener(this);
		// A tap on the container around the buttons closes the popup the same way cancel does.
		view.findViewById(R.id.rl_container).setOnClickListener(this);

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Focus lets the popup take key events such as back while it is shown.
		setFocusable(true);

		// A non-null background is what lets a focusable PopupWindow close on back or outside
		// touches on older Android.
		setBackgroundDrawable(new BitmapDrawable());

		setTouchable(true);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_container:
			dismiss();
			break;
		case R.id.rl_cancel:
			dismiss();
			break;
		case R.id.wechat:
			share(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN);
			break;
		case R.id.wechat_circle:
			share(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		case R.id.qq:
			share(com.umeng.socialize.bean.SHARE_MEDIA.QQ);
			break;
		case R.id.qzone:
			share(com.umeng.socialize.bean.SHARE_MEDIA.SINA);
			break;
		}
	}

	private void share(com.umeng.socialize.bean.SHARE_MEDIA platform) {
		this.socialService.postShare(activity,
				platform, new SocializeListeners.SnsPostListener() {
					// Guards against a second success toast for one post; onStart resets it for
					// each new post.
					boolean shared = false;

					@Override
					public void onStart() {
						shared = false;
					}

					@Override
					public void onComplete(
							com.umeng.socialize.bean.SHARE_MEDIA platform, int stCode,
							com.umeng.socialize.bean.SocializeEntity postEntity) {
						// Only status 200 counts as success; any other code closes the popup with
						// no message.
						if (stCode == 200) {
							if(!shared){
								shared = true;
								Toast.makeText(activity, "分享成功",
										Toast.LENGTH_SHORT).show();
							}
						}
						// Runs on every completion, whether or not the post succeeded.
						dismiss();
					}
				});
	}

}
