/*
 * Shows one contact's details (photo, name, title, school and class, phone) and offers call and
 * chat actions. It is launched either with a serialized ContactViewModel, which it renders at
 * once, or with email extras. In the email case, onCreate asks ContactController to look up the
 * member, and MemberLookupCallback passes the result through the handler, which stores it and
 * re-renders. canRefresh must run first because it fills the mode flag, model, name and email
 * fields that every later step reads. Placing a call also posts the contact to the recent-contacts
 * endpoint in the background.
 */
package com.alibaba.aliedu.activity.contacts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarWeightActivity;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.connect.HttpHelper;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.contacts.controller.ContactControllerCallback;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.contacts.model.ContactViewModel;
import com.alibaba.aliedu.contacts.model.UserType;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.util.LogUtil;
import com.alibaba.aliedu.util.ToastHelper;
import com.alibaba.aliedu.version.JackJsonUtil;
import com.android.emailcommon.utility.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ContactDetailActivity extends AliEduActionBarWeightActivity {
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_MY_EMAIL = "my_email";
    public static final String EXTRA_CONTACT_VIEW_MODEL = "contact_view_model";
    /**
     * Selects the launch form: true means the bundle carries EXTRA_CONTACT_VIEW_MODEL, and false
     * means the string extras are used instead.
     */
    public static final String EXTRA_IS_OBJECT = "is_object";
    public static final String EXTRA_CLASS_NAME = "class_name";

    private ImageView photo;
    private TextView userName;
    private TextView userDomain;
    private TextView userTip;
    private TextView phoneValue;
    private RelativeLayout callLayout;
    private RelativeLayout chatLayout;
    private RelativeLayout picLayout;

    private boolean isObjectExtra;
    private boolean isObjectMode;
    private ContactViewModel contactViewModel;
    private String displayName;
    private String email;
    private String myEmail;
    private String className;
    private ContactController contactController;
    private Account account;
    /**
     * True when the signed-in account's domain has a non-empty active account name; it allows a
     * private mobile number to be shown and dialed.
     */
    private boolean hasDomainId;
    /**
     * Ensures only the first updateViews call that has a model requests the photo; later calls
     * skip it.
     */
    private boolean photoLoaded = false;

    private final static int MSG_CONTACT_LOADED = 100;
    /**
     * Constructed with the activity on the main thread, so it runs there; it replaces
     * contactViewModel with the looked-up model before re-rendering.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_CONTACT_LOADED:
                    contactViewModel = (ContactViewModel)msg.obj;
                    updateViews();
                    break;
            }
        };
    };

    public static void startByEmail(Context context, String email, String displayName, String myEmail) {
        startByEmailWithClass(context, email, displayName, myEmail, null);
    }

    public static void startByEmailWithClass(Context context, String email, String displayName, String myEmail, String className) {
        Intent i = new Intent(context, ContactDetailActivity.class);
        i.putExtra(EXTRA_DISPLAY_NAME, displayName);
        i.putExtra(EXTRA_EMAIL, email);
        i.putExtra(EXTRA_MY_EMAIL, myEmail);
        i.putExtra(EXTRA_IS_OBJECT, false);
        // Omitted when null, so getString later returns null and updateViews turns the class name
        // into an empty string.
        if(className != null) {
        	i.putExtra(EXTRA_CLASS_NAME, className);
        }

        context.startActivity(i);
    }

    /**
     * No my_email extra is set here, so onCreate finds the account through the model's account
     * role id, and updateViews cannot fall back to the account's school.
     */
    public static void startWithViewModel(Context context, ContactViewModel contactViewModel) {
        Intent i = new Intent(context, ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_CONTACT_VIEW_MODEL, contactViewModel);
        bundle.putBoolean(EXTRA_IS_OBJECT, true);
        i.putExtras(bundle);

        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(ContactDetailActivity.class.getSimpleName());
        setContentView(R.layout.edu_contact_detail);
        setTitleTexts(" ", "详细资料", " ");
        // Must come before the account lookups below, which read isObjectMode, contactViewModel,
        // myEmail and email as filled from the intent.
        canRefresh();

        bindViews();

        contactController = ContactController.getInstance(this);
        if (isObjectMode) {
            account = contactController.getAccountById(contactViewModel
                    .getAccountRoleId());
            if (account != null) {
                String activeDomainId = contactController
                        .getActiveAccountNameByDomain(account.getDomainId());
                // Any non-empty active account name for the account's domain sets the flag.
                if (!TextUtils.isEmpty(activeDomainId)) {
                    hasDomainId = true;
                }
            }

            updateViews();
        } else {
            account = contactController.getAccountByName(myEmail);
            if (account != null) {
                String activeDomainId = contactController
                        .getActiveAccountNameByDomain(account.getDomainId());
                if (!TextUtils.isEmpty(activeDomainId)) {
                    hasDomainId = true;
                }

                // Asynchronous: the views stay unfilled until MemberLookupCallback delivers a
                // model. The query is keyed by the active domain account name when there is one,
                // otherwise by the signed-in email.
                contactController
                        .queryMemberByEmail(email, new MemberLookupCallback(),
                                hasDomainId ? activeDomainId : myEmail);
            }
        }

        // Neither launch form matched a local account, for example when myEmail is not a
        // registered account, so the user is told and the activity closes.
        if (account == null) {
            ToastHelper.show(getString(R.string.toast_disable));
            finish();
        }

        // Call and chat appear only when neither the email extra nor the model's email belongs to
        // one of the user's own accounts. In email mode the model is still null at this point, so
        // only the email extra decides.
        if (!contactController.isAccountEmail(email)
                && (contactViewModel == null
                        || !contactController.isAccountEmail(contactViewModel.getEmail()))) {
            callLayout.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.VISIBLE);
        } else {
            callLayout.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
        }

        callLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In email mode, a tap before the lookup returns does nothing because the model is
                // still null.
                if (contactViewModel != null) {
                    // Same privacy rule that updateViews uses to mask the displayed number.
                    if (contactViewModel.isMobilePrivate() && !hasDomainId) {
                        ToastHelper.show(getString(
                                        R.string.edu_userinfo_mobile_private_toast));
                        return;
                    }

                    if (TextUtils.isEmpty(contactViewModel.getMobilePhone())) {
                        ToastHelper.show("没有手机号");
                        return;
                    }
                    // 记录最近联系人
                    try {
                    	recordRecentContact(email, displayName);
                    } catch (Exception e) {
                    	LogUtil.log("add recent contact error", "" + e);
                    }
                    try {
                        // ACTION_CALL dials directly; any exception from starting it, such as a
                        // missing dialer, is reported with a toast instead.
                        Uri uri = Uri.parse("tel:"
                                + contactViewModel.getMobilePhone());
                        Intent intent = new Intent(Intent.ACTION_CALL, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        ToastHelper.show("没有可用的拨号功能");
                    }
                }
            }
        });

        chatLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The target is the model's email in object mode; in email mode it is the email
                // extra, falling back to the model's email when the extra is empty. OPEN_CHAT is
                // posted only if isNotSelf passes and a local account exists, with a display name
                // chosen by the same rule.
                if (ContactChatHelper.isNotSelf(ContactDetailActivity.this,
                        isObjectMode ? contactViewModel.getEmail()
                        		: (TextUtils.isEmpty(email) ? contactViewModel.getEmail() : email))
                        && account != null) {
                    AliEduController.getInstance(ContactDetailActivity.this)
                    .postEvent(AliEduController.EventType.OPEN_CHAT, account.getAccountDisplayName(), account
                            .getAccountName(), isObjectMode ? contactViewModel.getEmail()
                                    : (TextUtils.isEmpty(email) ? contactViewModel.getEmail() : email), isObjectMode
                                            ? contactViewModel.getDisplayName() : (TextUtils
                                                    .isEmpty(displayName) && contactViewModel != null ? contactViewModel
                                                    .getDisplayName() : displayName));
                }
            }
        });
        picLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Sends the JSON as the "data" form field, alongside the current account model's access token.
     */
    private static List<NameValuePair> buildRequestParams(String json) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("data", json));
        params.add(new BasicNameValuePair("accesstoken",
                ModelManager.getInstance(Email.instance).getAccountModel().getAccessToken()));

        return params;
    }

    /**
     * Posts one contact to the recent-contacts URL on a background task. The response is parsed
     * but nothing is returned, so callers never learn whether the post succeeded.
     */
    public static void recordRecentContact(final String address, final String alias) {
    	new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				// Produces a "data" field holding a JSON object whose recentContacts array has a
				// single entry with address and alias.
				List<NameValuePair> nameValuePairs = buildRecentContactParams(address, alias);

				String loginResult = HttpHelper.post(ApiUrls.getRecentContactsUrl(),
			            nameValuePairs, null);

				JackJsonUtil.parseExpandedMap(loginResult);
				return null;
			}

    	}.execute();
    }

    private void bindViews() {
        photo = (ImageView)findViewById(R.id.photo);
        userName = (TextView)findViewById(R.id.user_name);
        userDomain = (TextView)findViewById(R.id.user_domain);
        userTip = (TextView)findViewById(R.id.user_tip);
        phoneValue = (TextView)findViewById(R.id.phone_value);
        callLayout = (RelativeLayout)findViewById(R.id.user_call);
        chatLayout = (RelativeLayout)findViewById(R.id.user_chat);
        picLayout = (RelativeLayout)findViewById(R.id.user_pic);
    }

    /**
     * Copies the launch extras into fields. With no intent or no extras, every field keeps its
     * default, so isObjectMode is false and myEmail stays null.
     */
    private void canRefresh() {
        if(getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if(bundle != null) {
                // A missing flag reads as false, which selects email mode.
                isObjectExtra = bundle.getBoolean(EXTRA_IS_OBJECT);
                if(isObjectExtra) {
                    isObjectMode = true;
                    contactViewModel = (ContactViewModel) bundle.getSerializable(EXTRA_CONTACT_VIEW_MODEL);
                    // Name and email are copied from the model so that the checks in onCreate can
                    // use the same fields in both modes.
                    if(contactViewModel != null) {
                        displayName = contactViewModel.getDisplayName();
                        email = contactViewModel.getEmail();
                    }
                } else {
                    isObjectMode = false;
                    displayName = bundle.getString(EXTRA_DISPLAY_NAME);
                    email = bundle.getString(EXTRA_EMAIL);
                    myEmail = bundle.getString(EXTRA_MY_EMAIL);
                    className = bundle.getString(EXTRA_CLASS_NAME);
                }
            }
        }
    }

    /**
     * Renders the current model and does nothing while it is null, which in email mode lasts until
     * the lookup completes.
     */
    private void updateViews() {
        if (contactViewModel != null) {
        	if(!photoLoaded) {
        		photoLoaded = true;
        		// The photo key follows the mode rule, but in email mode it uses the email extra
        		// without falling back to the model's email.
        		contactController.displayPhotoWithSize(photo, isObjectMode ? contactViewModel.getEmail() : email, 60);
        	}

            // Object mode always uses the model's name; email mode prefers the name from the
            // intent and falls back to the model's when that is empty.
            userName.setText(isObjectMode ? contactViewModel.getDisplayName()
                    : TextUtils.isEmpty(displayName) ? contactViewModel
                            .getDisplayName() : displayName);

            String left = contactViewModel.getSchoolName() == null ? ""
                    : contactViewModel.getSchoolName();
            if(isObjectMode) {
            	className = contactViewModel.getClassName() == null ? ""
                        : contactViewModel.getClassName();
            } else {
            	className = className == null ? "" : className;
            }

            // A group type of 4 clears the class part, so at most the school can appear in the
            // tip.
            if (contactViewModel.getGroupType() == 4) {
                className = "";
            }

            // An empty school falls back to the signed-in account's school; in object mode myEmail
            // is never set, so this fallback cannot happen there.
            if(TextUtils.isEmpty(left) && !TextUtils.isEmpty(myEmail)) {
                Account account = contactController.getAccountByName(myEmail);
                if(account != null) {
                    left = account.getSchoolName();
                }
            }

            // For example, school "S" with an empty class gives "S ", which is shown as is; both
            // empty give " ", which trims to empty, so the tip is hidden.
            String tip = left + " " + className;
            if (!TextUtils.isEmpty(tip.trim())) {
                userTip.setText(tip);
                userTip.setVisibility(View.VISIBLE);
            } else {
                userTip.setVisibility(View.GONE);
            }

            // Only teachers get a title line, and only when the title is non-empty.
            if (contactViewModel.getUserType() == UserType.TYPE_TEACHER) {
                userDomain.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(contactViewModel.getTitle())) {
                    userDomain.setVisibility(View.GONE);
                } else {
                    userDomain.setText(contactViewModel.getTitle() == null ? ""
                            : contactViewModel.getTitle());
                }
            } else {
                userDomain.setVisibility(View.GONE);
            }

            // A private number is replaced by placeholder text unless hasDomainId is set.
            if (contactViewModel.isMobilePrivate() && !hasDomainId) {
                phoneValue.setText(getString(R.string.edu_userinfo_mobile_private));
            } else {
                phoneValue.setText(contactViewModel.getMobilePhone() == null ? ""
                        : contactViewModel.getMobilePhone());
            }
        }
    }

    /**
     * Builds a map whose recentContacts key holds a one-element list of address and alias,
     * serializes it to JSON and wraps it in request parameters.
     */
    private static List<NameValuePair> buildRecentContactParams(String address, String alias) {
    	Map<String, Object> params = new HashMap<String, Object>();

    	List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();

    	Map<String, String> contact = new HashMap<String, String>();
    	contact.put("address", address);
    	contact.put("alias", alias);

    	contacts.add(contact);
    	params.put("recentContacts", contacts);

        return buildRequestParams(JackJsonUtil.toJson(params));
    }

    /**
     * Receives the result of the member lookup started in onCreate. Only a successful result is
     * forwarded; the model goes to the handler rather than straight to the views, and a failed
     * lookup leaves the details empty.
     */
    class MemberLookupCallback extends ContactControllerCallback {
        @Override
        public void getMemberByEmailComplete(boolean result,
                ContactViewModel contactViewModel) {
            super.getMemberByEmailComplete(result, contactViewModel);

            if (result) {
                Message msg = new Message();
                msg.what = MSG_CONTACT_LOADED;
                msg.obj = contactViewModel;

                handler.sendMessage(msg);
            }
        }
    }
}
