/*
 * Shows one contact's card in a full-screen PopupWindow inflated from a layout. Built with a
 * ContactViewModel, it binds at once. Built with an email and display name, it starts a
 * ContactController lookup whose callback posts the result to the handler, and binding runs there.
 * bindContact fills in the name, teacher title, mobile number and avatar, and wires the call, SMS,
 * chat and tap-to-close listeners, so none of these work before a contact is bound. show(),
 * dismiss() and isShowing() wrap the popup.
 */
package com.alibaba.aliedu.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.contacts.ContactChatHelper;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.UserType;
import com.alibaba.aliedu.util.ToastHelper;

/**
 * 联系人个人信息窗口。
 * 
 */
public class ContactInfoDialog {

	/** 更新UI。 */
	private static final int MSG_UPDATE_UI = 100;
	/** 是否直接传入联系人对象，否代表按邮件地址查询联系人。 */
	private boolean fromContacts = true;
	// 根布局layout
	/** 窗口根layout。 */
	private RelativeLayout rootLayout;
	// 联系人信息layout
	/** 联系人信息layout。 */
	private LinearLayout userInfoLayout;
	// 联系人信息组件
	/** 联系人头像。 */
	private ImageView photoView;
	/** person 职责。 */
	private TextView titleView;
	/** 联系人名称。 */
	private TextView displayNameView;
	/** 联系人手机号。 */
	private TextView mobileView;
	/** 联系人发短信按钮。 */
	private Button sendMsgButton;
	/** 联系人发电话按钮。 */
	private Button callButton;
	/** 联系人聊天按钮。 */
	private Button chatButton;
	/** 上下文Context。 */
	private Context context;
	/** 联系人位置（锚点View）。 */
	private View anchorView;
	/** 联系人信息Email。 */
	private String email;
	/** 联系人信息显示名称。 */
	private String displayName;

	/** PopupWindow对象。 */
	private PopupWindow popupWindow;
	/** 联系人对象。 */
	private ContactViewModel contact;
	/** 头像是否已加载。 */
	private boolean avatarLoaded = false;
	/** 背景Drawable。 */
	private Drawable background;
	/** UI处理。 */
	Handler handler = new Handler() {
		// The Handler is made with the no-argument constructor, so it runs on the looper of the
		// thread that built the dialog, and bindContact runs there too.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_UI:
				// The lookup result replaces the field; a null result makes bindContact do
				// nothing.
				contact = (ContactViewModel) msg.obj;
				bindContact();
				break;
			default:
				break;
			}
		}
	};
	/** 联系人Dialog布局器。 */
	private View dialogView;

	/**
	 * ContactInfoDialog构造函数。
	 * 
	 * @param context
	 *            context
	 * @param anchorView
	 *            锚点view
	 * @param contact
	 *            联系人对象
	 */
	public ContactInfoDialog(Context context, View anchorView, ContactViewModel contact) {
		this.context = context;
		this.anchorView = anchorView;
		this.contact = contact;
		// True means the avatar, name and chat target all come from the contact object.
		this.fromContacts = true;
		initView();
		// A null contact leaves every view empty and every button without a listener.
		bindContact();
	}

	/**
	 * ContactInfoDialog构造函数。
	 * 
	 * @param context
	 *            context
	 * @param anchorView
	 *            锚点view
	 * @param email
	 *            邮箱名
	 * @param displayName
	 *            显示名称
	 */
	public ContactInfoDialog(Context context, View anchorView, String email, String displayName) {
		this.context = context;
		this.anchorView = anchorView;
		// False makes bindContact prefer the given email and display name over the looked-up
		// contact's.
		this.fromContacts = false;
		this.email = email;
		this.displayName = displayName;
		// Views are created before the query starts, so they exist whenever the result arrives.
		initView();
		// 获取联系人信息
		ContactController.getInstance(this.context).queryMemberByEmail(email, new ContactLoadCallback(), null);
	}

	/**
	 * 初始化控件。
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.alm_contact_personal_info_dialog, null);
		rootLayout = (RelativeLayout) dialogView.findViewById(R.id.root);

		// 初始化联系人相关组件
		photoView = (ImageView) dialogView.findViewById(R.id.photo);
		titleView = (TextView) dialogView.findViewById(R.id.class_name);
		displayNameView = (TextView) dialogView.findViewById(R.id.display_name);
		mobileView = (TextView) dialogView.findViewById(R.id.mobile);

		sendMsgButton = (Button) dialogView.findViewById(R.id.send_msg);
		callButton = (Button) dialogView.findViewById(R.id.call);
		chatButton = (Button) dialogView.findViewById(R.id.chat);

		userInfoLayout = (LinearLayout) dialogView.findViewById(R.id.user_info);
		// A clickable view with an empty listener takes taps on the info block, keeping them from
		// the containing layout, whose click closes the card.
		userInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// do nothing
			}
		});
		// dialog
		popupWindow = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The popup's background is not set here; show() sets it on every call.
		popupWindow.setFocusable(true);
	}

	/**
	 * 绑定显示联系人。
	 */
	private void bindContact() {
		if (contact != null) {

			// The flag makes the avatar load at most once, at size 60, using the contact's email
			// on one path and the given email on the other.
			if (!avatarLoaded) {
				avatarLoaded = true;
				ContactController.getInstance(this.context).displayPhotoWithSize(photoView,
						fromContacts ? contact.getEmail() : email, 60);
			}

			// On the lookup path, a null or empty given name falls back to the contact's own name.
			// For example, a given name of "" shows contact.getDisplayName().
			displayNameView.setText(fromContacts ? contact.getDisplayName() : (displayName == null || TextUtils
					.isEmpty(displayName)) ? contact.getDisplayName() : displayName);
			// display title，仅userType为0时显示
			if (contact.getUserType() == UserType.TYPE_TEACHER) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(contact.getTitle());
			} else {
				titleView.setVisibility(View.GONE);
			}

			// A private number is never shown; a fixed placeholder string replaces it.
			if (contact.isMobilePrivate()) {
				mobileView.setText(context.getString(R.string.edu_userinfo_mobile_private));
			} else {
				mobileView.setText(contact.getMobilePhone());
			}

			callButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The privacy check runs at click time against whatever contact is bound then.
					if (contact.isMobilePrivate()) {
						ToastHelper.show(context.getString(R.string.edu_userinfo_mobile_private_toast));
					} else {
						try {
							// ACTION_CALL dials directly rather than opening the dialer. Any
							// failure to start the activity is caught and shown as a toast, and
							// the card closes either way.
							Uri uri = Uri.parse("tel:" + contact.getMobilePhone());
							Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
							context.startActivity(callIntent);
						} catch (Exception e) {
							ToastHelper.show("没有可用的拨号功能");
						}
						dismiss();
					}
				}
			});

			sendMsgButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (contact.isMobilePrivate()) {
						ToastHelper.show(context.getString(R.string.edu_userinfo_mobile_private_toast));
					} else {
						try {
							// An smsto: URI with ACTION_SENDTO opens a message addressed to the
							// number.
							Uri uri = Uri.parse("smsto:" + contact.getMobilePhone());
							Intent callIntent = new Intent(Intent.ACTION_SENDTO, uri);
							context.startActivity(callIntent);
						} catch (Exception e) {
							ToastHelper.show("没有可用的短信功能");
						}
						dismiss();
					}
				}
			});
			chatButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The same email is checked here and sent to the chat event. It is the given
					// email on the lookup path when non-empty, and otherwise the contact's. When
					// the check fails, nothing happens and the card stays open.
					if (ContactChatHelper.isNotSelf(
							context,
							!fromContacts && !TextUtils.isEmpty(email) ? email
									: contact.getEmail())) {
						AliEduController.getInstance(context)
								.postEvent(
										AliEduController.EventType.OPEN_CHAT,
										!fromContacts && !TextUtils.isEmpty(email) ? email : contact.getEmail(),
										!fromContacts && !TextUtils.isEmpty(displayName) ? displayName : contact
												.getDisplayName());
						dismiss();
					}
				}
			});
			// Tap-to-close is wired only after binding, so it stays inactive until a lookup
			// succeeds.
			rootLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	/**
	 * 展示窗口。
	 */
	public void show() {
		if (popupWindow != null) {
			// A background is set on every show; an empty BitmapDrawable stands in when
			// setBackground was not called.
			if (background != null) {
				popupWindow.setBackgroundDrawable(background);
			} else {
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
			}
			popupWindow.setAnimationStyle(R.style.alpha_animation);
			// The popup is full screen, so bottom gravity with zero offsets fills the window.
			popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * 窗口消失。
	 */
	public boolean dismiss() {
		// Returns true only when a showing popup was actually closed.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断窗口是否显示。
	 */
	public boolean isShowing() {
		if (popupWindow != null && popupWindow.isShowing()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 设置背景Drawable。
	 * 
	 */
	public void setBackground(Drawable drawable) {
		// Takes effect on the next show(); a popup already showing keeps its old background.
		this.background = drawable;
	}

	/**
	 * 获取联系人信息。
	 * 
	 */
	class ContactLoadCallback extends ContactControllerCallback {
		@Override
		public void getMemberByEmailComplete(boolean completed, ContactViewModel contactViewModel) {
			super.getMemberByEmailComplete(completed, contactViewModel);
			// A failed lookup posts nothing, so the card stays unbound.
			if (completed) {
				Message msg = new Message();
				msg.what = MSG_UPDATE_UI;
				msg.obj = contactViewModel;
				// Posting moves the result onto the handler's thread before any view is touched.
				handler.sendMessage(msg);
			}
		}
	}
}
