package com.alibaba.aliedu.activity.setup;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;

import com.alibaba.aliedu.BrandConfig;
import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.android.emailcommon.provider.Account;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Helpers to look up mail provider settings by domain, build server host names and save account
 * settings.
 */
public class ProviderUtil {

    private static final char SINGLE_CHAR_WILDCARD = '?';
    private static final String WILDCARD = "*";
    private static final String DOT_REGEX = "\\.";

    /**
     * A new account is inserted whole. An already saved account is updated with only the columns
     * from toContentValues.
     */
    public static void saveAccountSettings(Context context, Account account, boolean makeDefault) {
        if (!account.isSaved()) {
            account.save(context);
        } else {
            account.update(context, ProviderUtil.toContentValues(account));
        }
    }

    /**
     * Only these twelve columns are written on update. Any other account field keeps its stored
     * value.
     */
    public static ContentValues toContentValues(Account model) {
        ContentValues values = new ContentValues();
        values.put("isDefault", model.mIsDefault);
        values.put("displayName", model.getDisplayName());
        values.put("senderName", model.getSenderName());
        values.put("signature", model.getSignature());
        values.put("syncInterval", model.mSyncInterval);
        values.put("ringtoneUri", model.mRingtoneUri);
        values.put("flags", model.mFlags);
        values.put("syncLookback", model.mSyncLookback);
        values.put("autoViewPicType", model.mAutoViewPicType);
        values.put("securitySyncKey", model.mSecuritySyncKey);
        values.put("contentSize", model.mContentSize);
        values.put("contentSizeChanged", model.mContentSizeChanged);
        return values;
    }


    /**
     * The address must contain '@' with text after it, or nameParts[1] throws
     * ArrayIndexOutOfBoundsException. "a@" splits to ["a"] because trailing empty strings are
     * dropped. "tom@ school.edu" gives "school.edu".
     */
    public static ProviderInfo findProviderByEmail(String email, boolean useCloudSettings) {
        String nameParts[] = email.split("@");
        String domain = nameParts[1].trim();
        return findProvider(Email.instance, domain, useCloudSettings);
    }


    /**
     * Sources are tried in a fixed order: brand config, then the bundled product list, then the
     * EAS list or the plain list. For those last two, a copy in the app files directory is tried
     * before the bundled resource. The first non-null result wins.
     */
    public static ProviderInfo findProvider(Context context, String domainTail, boolean useCloudSettings) {
        ProviderInfo info = BrandConfig.getInstance(context).getProvider(domainTail);
        final Context application = context.getApplicationContext();
        final String filesPath = application.getFilesDir().getAbsolutePath();

        if( info == null ) {
            info = loadProviderFromXml(context, domainTail, R.xml.providers_product);
        }

        if (info == null) {
            // The EAS lists are used only when EAS is enabled and either the push app is installed
            // or the caller asks for cloud settings.
            if (isEasSupported(context) && (isPushAppInstalled(context) || useCloudSettings) ) {
                File fileEas = new File(filesPath, "providers_eas.xml");
                if (fileEas.exists()) {
                    info = loadProviderFromFile(context, domainTail, fileEas);
                    if (info != null) {
                        return info;
                    }
                }
                info = loadProviderFromXml(context, domainTail, R.xml.providers_eas);
            } else {
                File file = new File(filesPath, "providers.xml");
                if (file.exists()) {
                    info = loadProviderFromFile(context, domainTail, file);
                    if (info != null) {
                        return info;
                    }
                }
                info = loadProviderFromXml(context, domainTail, R.xml.providers);
            }
        }
        return info;
    }


    /**
     * Uses the same EAS condition as findProvider and returns null whenever it fails.
     */
    public static ProviderInfo findCloudMailProvider(Context context, boolean useCloudSettings) {
        ProviderInfo info = null;
        if (isEasSupported(context) && (isPushAppInstalled(context) || useCloudSettings)) {
            info = ProviderUtil.loadProviderFromResource(context, R.xml.providers_eas_cloudmail_defalut);
        }
        return info;
    }


    /**
     * Returns the first provider whose domain pattern matches, filled from its incoming and
     * outgoing children, once its end tag is reached. Returns null on no match or on any parse
     * error.
     */
    static ProviderInfo loadProviderFromXml(Context context, String domainTail, int id) {
        ProviderInfo info = null;
        XmlResourceParser xml = null;
        try {
            xml = context.getResources().getXml(id);
            int xmlEventType;
            // walk through providers.xml to find a match
            while ((xmlEventType = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                if (xmlEventType == XmlResourceParser.START_TAG
                        && "provider".equals(xml.getName())) {
                    // A provider without a domain attribute makes domainMatches throw
                    // NullPointerException. The outer catch then returns null for the whole
                    // lookup.
                    String providerDomain = readXmlAttribute(context, xml, "domain");
                    try {
                        // if we find the matching domain name, take note of the settings
                        if (domainMatches(domainTail, providerDomain)) {
                            info = new ProviderInfo();
                            info.id = readXmlAttribute(context, xml, "id");
                            info.label = readXmlAttribute(context, xml, "label");
                            // The lowercased input domain is stored rather than the pattern, so
                            // $domain expands to the real domain.
                            info.domain = domainTail.toLowerCase();
                            info.note = readXmlAttribute(context, xml, "note");
                        }
                    } catch (IllegalArgumentException e) {
                        Log.w("Email", "providers line: " + xml.getLineNumber()
                                + "; Domain contains multiple globals");
                    }
                } else if (xmlEventType == XmlResourceParser.START_TAG
                        && "incoming".equals(xml.getName()) && info != null) {
                    info.incomingUri = readXmlAttribute(context, xml, "uri");
                    info.incomingUsername = readXmlAttribute(context, xml, "username");
                } else if (xmlEventType == XmlResourceParser.START_TAG
                        && "outgoing".equals(xml.getName()) && info != null) {
                    info.outgoingUri = readXmlAttribute(context, xml, "uri");
                    info.outgoingUsername = readXmlAttribute(context, xml, "username");
                } else if (xmlEventType == XmlResourceParser.END_TAG
                        && "provider".equals(xml.getName()) && info != null) {
                    // see if we found a match above; if so, we're done
                    return info;
                }
            }
        } catch (Exception e) {
            Log.e("Email", "Error while trying to load provider settings.", e);
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
        return null;
    }

    /**
     * Takes the first provider element with no domain check. The domain is the attribute value as
     * written.
     */
    static ProviderInfo loadProviderFromResource(Context context, int id) {
        ProviderInfo info = null;
        XmlResourceParser xml = null;
        try {
            xml = context.getResources().getXml(id);
            int xmlEventType;

            while ((xmlEventType = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                if (xmlEventType == XmlResourceParser.START_TAG
                        && "provider".equals(xml.getName())) {
                    try {
                        info = new ProviderInfo();
                        info.id = readXmlAttribute(context, xml, "id");
                        info.label = readXmlAttribute(context, xml, "label");
                        info.domain = readXmlAttribute(context, xml, "domain");
                        info.note = readXmlAttribute(context, xml, "note");

                    } catch (IllegalArgumentException e) {
                        Log.w("Email", "providers line: " + xml.getLineNumber()
                                + "; Domain contains multiple globals");
                    }
                } else if (xmlEventType == XmlResourceParser.START_TAG
                        && "incoming".equals(xml.getName()) && info != null) {
                    info.incomingUri = readXmlAttribute(context, xml, "uri");
                    info.incomingUsername = readXmlAttribute(context, xml, "username");
                } else if (xmlEventType == XmlResourceParser.START_TAG
                        && "outgoing".equals(xml.getName()) && info != null) {
                    info.outgoingUri = readXmlAttribute(context, xml, "uri");
                    info.outgoingUsername = readXmlAttribute(context, xml, "username");
                } else if (xmlEventType == XmlResourceParser.END_TAG
                        && "provider".equals(xml.getName()) && info != null) {
                    return info;
                }
            }
        } catch (Exception e) {
            Log.e("Email", "Error while trying to load provider settings.", e);
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
        return null;
    }

    /**
     * Same matching as loadProviderFromXml, but the XML is read from a file. Attributes are taken
     * literally, without string resource lookup.
     */
    public static ProviderInfo loadProviderFromFile(Context context, String domainTail, File file) {
        ProviderInfo info = null;
        FileInputStream fis = null;
        try {
            if (!file.exists()){
                return null;
            }

            fis = new FileInputStream(file);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(fis, "UTF-8");

            int xmlEventType;
            // XmlResourceParser inherits these event constants from XmlPullParser, so they apply
            // to this parser too.
            while ((xmlEventType = xmlPullParser.next()) != XmlResourceParser.END_DOCUMENT) {
                if (xmlEventType == XmlResourceParser.START_TAG
                        && "provider".equals(xmlPullParser.getName())) {
                    String providerDomain = xmlPullParser.getAttributeValue(null, "domain");
                    try {
                        // if we find the matching domain name, take note of the settings
                        if (domainMatches(domainTail, providerDomain)) {
                            info = new ProviderInfo();
                            info.id = xmlPullParser.getAttributeValue(null, "id");
                            info.label = xmlPullParser.getAttributeValue(null, "label");
                            info.domain = domainTail.toLowerCase();
                            info.note = xmlPullParser.getAttributeValue(null, "note");
                        }
                    } catch (IllegalArgumentException e) {
                        Log.w("Email", "providers line: " + xmlPullParser.getLineNumber()
                                + "; Domain contains multiple globals");
                    }
                } else if (xmlEventType == XmlResourceParser.START_TAG
                        && "incoming".equals(xmlPullParser.getName()) && info != null) {
                    info.incomingUri = xmlPullParser.getAttributeValue(null, "uri");
                    info.incomingUsername = xmlPullParser.getAttributeValue(null, "username");
                } else if (xmlEventType == XmlResourceParser.START_TAG
                        && "outgoing".equals(xmlPullParser.getName()) && info != null) {
                    info.outgoingUri = xmlPullParser.getAttributeValue(null, "uri");
                    info.outgoingUsername = xmlPullParser.getAttributeValue(null, "username");
                } else if (xmlEventType == XmlResourceParser.END_TAG
                        && "provider".equals(xmlPullParser.getName()) && info != null) {
                    // see if we found a match above; if so, we're done
                    return info;
                }
            }
        } catch (Exception e) {
            Log.e("Email", "Error while trying to load provider settings.", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Take a provider domain tail and compare it with a matchable domain, component by component.
     *   dot (.) separates the components
     *   a star (*) component matches any component
     *   question mark (?) matches exactly one character
     *
     * Both must have the same number of components, and case is ignored.
     *
     * @param domainTail trailing portion of a domain, as typed by a user
     * @param providerDomainPattern domain (possibly wildcard) from providers.xml
     * @return true if we find a match
     */
    @VisibleForTesting
    static boolean domainMatches(String domainTail, String providerDomainPattern) {
        // Examples: "mail.example.com" matches "*.example.com", but "example.com" does not,
        // because it has 2 components against 3. split drops trailing empty parts, so "a.b."
        // counts as 2.
        String[] domainTailParts = domainTail.split(DOT_REGEX);
        String[] providerDomainPatternParts = providerDomainPattern.split(DOT_REGEX);
        // must have same # of components
        if (domainTailParts.length != providerDomainPatternParts.length) return false;
        // check each component
        for (int i = 0; i < domainTailParts.length; ++i) {
            String domainTailPart = domainTailParts[i].toLowerCase();
            String providerDomainPart = providerDomainPatternParts[i].toLowerCase();
            // A star must fill the whole component; "ex*" is compared by globMatches, where '*'
            // matches only itself.
            if (providerDomainPart.equals(WILDCARD)) {
            } else if (globMatches(domainTailPart, providerDomainPart)) {
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Check to see whether the supplied string matches the supplied glob pattern.
     * Both must have the same length; (?) matches exactly one char.
     * @param matchThis Actual string, e.g. "gmail"
     * @param globPattern Pattern string, e.g. "gm?il"
     * @return true if the pattern matches
     */
    private static boolean globMatches(String matchThis, String globPattern) {
        // Callers pass lowercased strings. A '?' in matchThis matches only a literal '?' in the
        // pattern.
        int matchThisLen = matchThis.length();
        int globPatternLen = globPattern.length();

        if (matchThisLen != globPatternLen) return false;

        for (int i = 0; i < matchThisLen; ++i) {
            char matchChar = matchThis.charAt(i);
            char patternChar = globPattern.charAt(i);

            if (matchChar == patternChar) {
            } else if (patternChar == SINGLE_CHAR_WILDCARD) {
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads an attribute, resolving it when it refers to a string resource.
     *
     * @param context
     * @param xml XML parser
     * @param name Name of attribute
     * @return the resolved string resource, or the literal value of the attribute
     */
    private static String readXmlAttribute(Context context, XmlResourceParser xml, String name) {
        // A value of 0 means the attribute is not a resource reference. The literal is returned,
        // which is null when the attribute is absent.
        int resId = xml.getAttributeResourceValue(null, name, 0);
        if (resId == 0) {
            // No string resource identified, so return the literal value
            return xml.getAttributeValue(null, name);
        } else {
            // A string resource was identified and translated, so return it.
            return context.getString(resId);
        }
    }

    /**
     * Build a host string from host name and optional prefix. With a prefix, a host name whose
     * first component is "imap", "pop3", "pop" or "mail" is returned unchanged. Without a prefix,
     * a "mail." host name is returned unchanged and a leading "imap.", "pop3." or "pop." is
     * replaced by the default prefix. Otherwise the prefix (or the default prefix) is prepended.
     *
     * @param hostName Full host name or partial name.
     * @param prefix Optional prefix, intended to be supplied by the server config.xml file.
     * @param defaultPrefix a default value (that may contain a dot) that is used
     * if no prefix is given.
     * @return the resulting host name
     */
    public static String buildServerHost(String hostName, String prefix, String defaultPrefix) {
        // The loop body runs exactly once. Examples with default "smtp" and no prefix:
        // "imap.x.com" gives "smtp.x.com", "mail.x.com" is unchanged, and "x.com" gives
        // "smtp.x.com". A name with no dot, "host", gives "smtp.host".
        do {
            int firstDot = hostName.indexOf('.');
            if (firstDot != -1) {
                String first = hostName.substring(0, firstDot).toLowerCase();
                // These are known bad prefixes that should be replaced
                boolean firstIsBad = "imap".equals(first) || "pop3".equals(first)
                        || "pop".equals(first);
                // These are known good prefixes that should be allowed to pass through
                boolean firstIsGood = "mail".equals(first);
                if (prefix != null) {
                    if (firstIsBad || firstIsGood) {
                        return hostName;
                    }
                } else {
                    if (firstIsBad) {
                        firstDot++;
                        // Clip off the "bad" first component and prepend the default prefix.
                        return defaultPrefix + "." + hostName.substring(firstDot);
                    }

                    if (firstIsGood) {
                        return hostName;
                    }
                }
            }
        } while (false);
        return new StringBuilder()
                .append((prefix != null) ? prefix : defaultPrefix).append('.')
                .append(hostName)
                .toString();
    }

    /**
     * Checks for leading or trailing spaces in a given password field and if
     * found sets an error on the field.
     *
     * @param context Context to load resources and find string
     * @param passwordView the password input widget displaying the password
     */
    public static void checkPasswordSpaces(Context context, EditText passwordView) {
        Editable text = passwordView.getText();
        // Only the first and last characters are checked. Inner spaces and empty text raise no
        // error.
        if ((text.length() > 0) && ((text.charAt(0) == ' ') || (text.charAt(text.length()-1) == ' '))) {
            passwordView.setError(context.getString(R.string.account_password_spaces_error));
        }
    }


    /**
     * Defaults to true. It is false only when an eas element has support "false", compared
     * ignoring case. A missing support attribute throws inside the loop, and the catch then keeps
     * true.
     */
    public static boolean isEasSupported(Context context){
        boolean support = true;
        XmlResourceParser xmlResourceParser = context.getResources().getXml(R.xml.eas_support);
        try {
            int xmlEventType;
            while ((xmlEventType = xmlResourceParser.next()) != XmlPullParser.END_DOCUMENT) {
                if (xmlEventType == XmlPullParser.START_TAG
                        && "eas".equals(xmlResourceParser.getName())
                        && readXmlAttribute(context, xmlResourceParser, "support").equalsIgnoreCase("false")) {
                    support = false;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("Email", "Error while trying to load eas support settings.", e);
        } finally {
            xmlResourceParser.close();
        }
        return support;
    }


    public static boolean isPushAppInstalled(Context context){
        PackageInfo pi = null;
        try {
            // A missing package throws NameNotFoundException, leaving pi null.
            pi = context.getPackageManager().getPackageInfo("com.alibaba.aliedu.push", 0);
        } catch (PackageManager.NameNotFoundException e) { }
        return pi != null;
    }

    public static class ProviderInfo implements Serializable {
        /**
         * Keep this value unchanged so that already serialized instances still deserialize.
         */
        private static final long serialVersionUID = 8511656164616538989L;

        public String id;
        public String label;
        public String domain;
        public String note;

        public String incomingUsernameTemplate;
        public String outgoingUsernameTemplate;

        public String incomingUri;
        public String incomingUsername;
        public String outgoingUri;
        public String outgoingUsername;

        public String incomingHost;
        public String outgoingHost;
        /**
         * Replace username, incoming & outgoing host templates with concrete strings supplied by
         * user and provider definition (resp.).
         *
         * @param email - the user's email address
         */
        public void expandTemplates(String email) {
            // With no '@', user is the whole string.
            String[] emailParts = email.split("@");
            String user = emailParts[0];

            incomingHost = replaceVariables(incomingUri, email, user);
            incomingUsernameTemplate = replaceVariables(incomingUsername, email, user);

            outgoingHost = replaceVariables(outgoingUri, email, user);
            outgoingUsernameTemplate = replaceVariables(outgoingUsername, email, user);
        }

        private String replaceVariables(String template, String dollarEmail, String user) {
            String result = template.replaceAll("\\$email", Matcher.quoteReplacement(dollarEmail));
            result = result.replaceAll("\\$user", Matcher.quoteReplacement(user));
            result = result.replaceAll("\\$domain", domain);
            return result;
        }
    }
}
