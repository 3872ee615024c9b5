/*
 * Static helpers that drive HTTP-based name resolution. They gather the host names waiting for
 * lookup from HttpDnsCacheTable and HttpDnsArgs, post them in batches to the configured resolver
 * URL with a checksum header, verify the reply checksum, and parse the JSON answer into cache
 * entries or new resolver server addresses. A second path saves and restores the same cache as
 * JSON text through HttpDnsFileStorage, and fileHandler picks the direction from the thread type.
 * The singletons HttpDnsCacheTable, HttpDnsArgs, HttpDnsBlockBox and ManagerListener carry the
 * shared state. Failures raise the fail count in HttpDnsArgs and may notify listeners with
 * DnsEvent messages.
 */
package com.zenrelin.httpdns;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpDnsTools {

    /**
     * Lifetime in seconds given to every entry restored from the file; stringResloveFromFile sets
     * each expiry to now plus this value.
     */
    final static long DEFAULT_FILE_TTL = 30;
    final static int  SINGLE_MAXTIME = 2;

    /**
     * Accepts only 1 to 255 characters drawn from ASCII letters, digits, '.' and '-'. Null or
     * empty input returns false, and e.g. "a_b.com" fails on the underscore. Only characters are
     * checked, not label lengths or dot placement, so "..-" passes.
     */
    public static boolean isLogicHost(String str) {
        if (str == null) {
            return false;
        }
        char[] s = str.toCharArray();
        if (s.length <= 0 || s.length > 255) {
            return false;
        }
        for (int i = 0; i < s.length; i++) {
            if (!(s[i] >= 'A' && s[i] <= 'Z' || s[i] >= 'a' && s[i] <= 'z' || s[i] >= '0' && s[i] <= '9' || s[i] == '.' || s[i] == '-')) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the name passes isLogicHost and also contains one of three fixed substrings
     * anywhere in it, not necessarily as a suffix.
     */
    public static boolean lawDomain(String domain) {
        return isLogicHost(domain) && (domain.contains("alicdn") || domain.contains("taobaocdn") || domain.contains("tb.cn"));
    }

    //verify IP
    public static boolean IsLogicIP(String IP) {
        if (IP == null) {
            return false;
        }

        Pattern pattern = Pattern
                .compile("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");
        Matcher matcher = pattern.matcher(IP);
        return matcher.matches();

    }

    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        // The '*' quantifier lets the empty string match, so "" returns true; signs, spaces and
        // decimal points make the result false.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Builds one newline-separated string in a fixed order. First comes the resolver server's own
     * domain when HttpDnsArgs says it needs refreshing, then the queued hosts, and, only for
     * timeout and network-change runs, the hosts already cached. Example: with a refresh due,
     * queued "a.com" and a timeout run with cached "b.com", the result is the server domain,
     * "a.com" and "b.com" on three lines. Returns null instead of an empty string when nothing was
     * added or the cache table is absent.
     */
    public static String getAllDomainsNeedQuery(ThreadType type) {
        String argsStr = "";
        HttpDnsCacheTable table = HttpDnsCacheTable.getInstance();
        HttpDnsArgs args = HttpDnsArgs.getInstance();
        // Tracks whether anything has been written yet, so a separator is placed only between
        // parts and never leads the string.
        boolean isNeedAppendEnter = false;
        if (table != null) {
            if (args != null) {
                if (args.isNeedUpdateHttpDnsServer()) {
                    argsStr += args.getHttpDnsServerDomain();
                    isNeedAppendEnter = true;
                }
            }

            String queryDomain = table.getStringAllQueryHost();
            if (queryDomain != null) {
                if (isNeedAppendEnter) {
                    argsStr = argsStr + "\n";
                }
                argsStr += queryDomain;
                isNeedAppendEnter = true;
            }
            /*
             * 超时查询或网络变化查询时，同时查询已缓存的域名
             */

            if (type == ThreadType.HTTPDNSREQUEST_TIMEOUT ||
                    type == ThreadType.HTTPDNSREQUEST_NETWORKCHANGE) {
                String cacheDomain = table.getStringAllCacheHost();
                if (cacheDomain != null) {
                    if (isNeedAppendEnter) {
                        argsStr = argsStr + "\n";
                    }
                    argsStr += cacheDomain;
                }

            }
        }

        if (argsStr.equals("")) {
            return null;
        }
        return argsStr;
    }

    /**
     * List form of getAllDomainsNeedQuery with the same order and sources. It never returns null,
     * only an empty list. A host that is both queued and cached is added twice, since nothing
     * removes duplicates.
     */
    public static ArrayList<String> getAllDomainsNeedQueryList(ThreadType type) {
        ArrayList<String> argsList = new ArrayList<String>();
        HttpDnsCacheTable table = HttpDnsCacheTable.getInstance();
        HttpDnsArgs args = HttpDnsArgs.getInstance();
        if (table != null) {
            if (args != null) {
                if (args.isNeedUpdateHttpDnsServer()) {
                    argsList.add(args.getHttpDnsServerDomain());
                }
            }

            ArrayList<String> queryDomainList = table.getStringAllQueryHostList();
            if (queryDomainList != null) {
                for (int i = 0; i < queryDomainList.size(); i++) {
                    argsList.add(queryDomainList.get(i));
                }
            }
            /*
             * 超时查询或网络变化查询时，同时查询已缓存的域名
             */

            if (type == ThreadType.HTTPDNSREQUEST_TIMEOUT ||
                    type == ThreadType.HTTPDNSREQUEST_NETWORKCHANGE) {
                ArrayList<String> cacheDomainList = table.getStringAllCacheHostList();
                if (cacheDomainList != null) {
                    for (int i = 0; i < cacheDomainList.size(); i++) {
                        argsList.add(cacheDomainList.get(i));
                    }
                }

            }

        }
        return argsList;
    }

    /**
     * Runs on a worker thread: builds the host list for this thread type, then posts it in batches
     * of up to 29 names to the resolver. Each request carries an "hdns" header from HttpDnsArgs,
     * and each verified reply goes to answerJsonReslove. A non-200 status that reaches the code
     * check ends the whole call. A failed checksum or an exception moves on to the next loop pass.
     */
    public static void sendRequest(ThreadType type) {
        ArrayList<String> argsList = new ArrayList<String>();
        HttpDnsLog.Loge("httpdns", "启动新域名解析线程 \tname " + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());

        if (type == ThreadType.HTTPDNSREQUEST_NEWADD) {
            // With fewer than two hosts queued, the thread waits 10 seconds before collecting, so
            // hosts queued during the wait join the same request. An interrupt only cuts the wait
            // short.
            boolean isLazyLoad = (HttpDnsCacheTable.getInstance().queryHostNumber() >= 2);

            try {
                if (!isLazyLoad) {
                    Thread.sleep(10000);
                }
            } catch (InterruptedException e) {
                if (HttpDnsArgs.enableDebug()) {
                    e.printStackTrace();
                }
            }

        }

        HttpDnsArgs args = HttpDnsArgs.getInstance();
        HttpURLConnection conn = null;
        ManagerListener listener = ManagerListener.getInstance();
        DnsEvent event = new DnsEvent(HttpDns.getInstance(), MessageType.DNSNONE, 0);
        argsList = getAllDomainsNeedQueryList(type);

        if (argsList == null || argsList.isEmpty()) {
            return;
        }

        String inString = "";
        // each request carries at most totalBatchNumber - 1 domains
        int totalBatchNumber = 30;

        // Runs size/29 + 2 passes, and the surplus passes end early when their slice is empty.
        // Example with 60 names: offsets 0, 29 and 58 send 29, 29 and 2 names, and the pass at
        // offset 87 finds nothing and returns. Each pass first asks HttpDnsArgs whether queries
        // are allowed and stops the loop if not.
        for (int queryBatchInde = 0; queryBatchInde < (argsList.size() / (totalBatchNumber - 1) + 2); queryBatchInde++) {
            if (!args.canHttpDnsQuery()) {
                break;
            }
            inString = "";
            int alreadyQueryCount = 0;
            // Lists shorter than 29 always use offset 0, so every pass that does not return
            // resends the same names. A list of 10 names gets at most two attempts (10/29 + 2).
            if (argsList.size() < (totalBatchNumber - 1)) {
                alreadyQueryCount = 0;
            } else {
                alreadyQueryCount = queryBatchInde * (totalBatchNumber - 1);
            }

            // Joins the slice with newlines, the same separator getAllDomainsNeedQuery uses, and
            // stops at the list end or after 29 names.
            for (int index = 0; (alreadyQueryCount + index < argsList.size()) && index < (totalBatchNumber - 1); index++) {
                if (index > 0) {
                    inString += "\n";
                }
                inString = inString + argsList.get(alreadyQueryCount + index);
            }

            if (inString.equals("")) {
                return;
            }

            //调试数据
            HttpDnsLog.Logd("httpdns", "Args is " + inString + "----ThreadType--- " + type);


            try {
                String ecslString = "2.0";
                // Get HTTP Return Data
                URL url = new URL(args.getUrl());
                HttpDnsLog.Logd("httpdns", "httpdns url : " + url.toString());
                conn = (HttpURLConnection) url.openConnection();
                if (conn != null) {
                    conn.setRequestMethod("POST");                      //use post method
                    conn.setConnectTimeout(args.getHttpDnsConnectionTimeout());                   //connection time
                    conn.setReadTimeout(args.getHttpDnsRequestTimeout());                         //data read time
                    conn.setRequestProperty("Connection", "close");     //no keepalive
                    // Protocol "2.0" is used only when HttpDnsBlockBox yields a 32-character
                    // checksum of the posted text. Otherwise the checksum is dropped and "1.0" is
                    // used, which also skips reply verification below.
                    String inStringCheckSum = HttpDnsBlockBox.getInstance().getCheckSum(inString);
                    if (inStringCheckSum == null || inStringCheckSum.equals("") || inStringCheckSum.length() != 32) {
                        inStringCheckSum = null;
                        ecslString = "1.0";
                    }
                    // A null header value from HttpDnsArgs abandons the whole request; the finally
                    // block still clears the timeout flag and disconnects.
                    String hdnsString = args.getQueryArgsSecurity(inString, inStringCheckSum);
                    if (hdnsString == null) {
                        return;
                    }
                    conn.setRequestProperty("hdns", hdnsString);
                    conn.setDoOutput(true);
                    OutputStreamWriter o = new OutputStreamWriter(conn.getOutputStream());  //post data
                    if (o != null) {
                        o.write(inString);
                        o.flush();
                    }
                    StringBuffer sb = new StringBuffer();
                    // HttpURLConnection raises an IOException here for error statuses such as 404
                    // or 500. Those replies therefore reach the catch block rather than the status
                    // check below.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String hdnsLine = null;
                    // readLine drops line breaks, so the body is joined into one string. The reply
                    // checksum is computed over that joined text, not the raw bytes.
                    while ((hdnsLine = reader.readLine()) != null) {
                        sb.append(hdnsLine);
                    }

                    o.close();
                    reader.close();

                    if (sb == null) {
                        return;
                    }

                    int oneHttpCode = conn.getResponseCode();  //get return code
                    if (oneHttpCode == 200) {
                        // The reply must carry an "hdns" header of at least 32 characters;
                        // otherwise this pass is skipped without touching the fail count.
                        String hve = conn.getHeaderField("hdns");

                        //检查ecs校验码
                        if (hve == null || hve.length() < 32) {
                            continue;
                        }

                        hve.trim();
                        if (ecslString.equals("2.0")) {
                            // The header holds '&'-separated fields, and the reply is accepted
                            // only if one field equals "mc=" followed by the checksum of the body.
                            // A mismatch logs the body and moves to the next pass.
                            String[] subStr = hve.split("&");
                            boolean hveVerify = false;
                            if (subStr.length < 1) {
                                continue;
                            }
                            if (HttpDnsBlockBox.getInstance() == null) {
                                HttpDnsLog.Loge("httpdns", "请先初始化httpdns");
                                return;
                            }
                            String returnCheckSum = "mc=" + HttpDnsBlockBox.getInstance().getCheckSum(sb.toString());
                            for (int checkSumIndex = 0; checkSumIndex < subStr.length; checkSumIndex++) {
                                if (returnCheckSum.equals(subStr[checkSumIndex])) {
                                    hveVerify = true;
                                    break;
                                }
                            }

                            if (!hveVerify) {
                                HttpDnsLog.Loge("httpdns", "校验码错误httpdns answer is : " + sb);
                                continue;
                            }

                        }

                        answerJsonReslove(sb.toString());
                        // When the whole list exceeds 29 names, the loop continues with the next
                        // slice. Otherwise one successful pass is enough and the method returns
                        // below.
                        if (argsList.size() > (totalBatchNumber - 1)) {
                            continue;
                        }
                    } else {
                        // Counts the failure in HttpDnsArgs and then returns, without firing a
                        // listener event, unlike the null-connection and exception paths.
                        args.failCountInc();
                        if (HttpDnsArgs.enableDebug()) {
                            HttpDnsLog.Loge("httpdns", "httpdns error with response code :" + oneHttpCode);
                        }
                    }
                    if (type == ThreadType.HTTPDNSREQUEST_TIMEOUT) {
                        //当前查询完成后置Flag false
                        HttpDnsArgs.getInstance().setDomainTimeoutFlags(false);
                    }
                    return;
                } else {
                    HttpDnsLog.Loge("httpdns", "httpdns error while request httpdns");
                    args.failCountInc();
                    // Listeners are notified only when at least one is registered; the user data
                    // tags the failure as a null connection.
                    if (listener != null && listener.getCountListener() > 0) {
                        event.setMessageType(MessageType.DNSFAIL);
                        event.setUserData("conn_is_null");
                        listener.fireHttpDnsEventListener(event);
                    }
                }
            } catch (Exception e) {
                if (HttpDnsArgs.enableDebug()) {
                    e.printStackTrace();
                }
                args.failCountInc();
                // Any error in building, sending or reading the request lands here. The fail count
                // rises, listeners get DNSFAIL with the exception message, and the loop goes on to
                // its next pass.
                if (listener != null && listener.getCountListener() > 0) {
                    event.setMessageType(MessageType.DNSFAIL);
                    event.setUserData("Exception:" + e.getMessage());
                    listener.fireHttpDnsEventListener(event);
                }
            } finally {
                // Runs after every pass, including continue and return. A timeout run therefore
                // always clears the domain timeout flag, and the connection is closed before the
                // next pass opens a new one.
                if (type == ThreadType.HTTPDNSREQUEST_TIMEOUT) {
                    //当前查询完成后置Flag false
                    HttpDnsArgs.getInstance().setDomainTimeoutFlags(false);
                }
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            }
        }


    }

    /**
     * Five listed codes each raise the fail count, and code 1201 switches client service off in
     * HttpDnsArgs; any other code is ignored.
     */
    public static void errorNumberDeal(long errorNumber) {
        HttpDnsArgs args = HttpDnsArgs.getInstance();
        if (errorNumber == 1001 || errorNumber == 1002 || errorNumber == 1003 || errorNumber == 1005 || errorNumber == 1006) {
            args.failCountInc();
        } else if (errorNumber == 1201) {
            args.setCanClientService(false);
            HttpDnsLog.Loge("httpdns", "close service!!!!!!!!!!!!!!");
        }
    }


    /**
     * Parses a resolver reply. An "errno" field goes to errorNumberDeal, and each entry of the
     * "dns" array either updates the resolver's own server addresses or replaces a host's cached
     * origins. Nothing happens for a null string or an empty cache table. Parse errors, and a
     * top-level value that is not a JSON object, are caught and reported to listeners as
     * RESLOVERROR with the raw text.
     */
    public static void answerJsonReslove(String answerStr) {
        HttpDnsCacheTable cache = HttpDnsCacheTable.getInstance();
        HttpDnsArgs args = HttpDnsArgs.getInstance();
        ManagerListener listener = ManagerListener.getInstance();
        ArrayList<HttpDnsOrigin> dataCollectionList = new ArrayList<HttpDnsOrigin>();

        if (answerStr == null) {
            return;
        }
        if (cache.isNull()) {
            return;
        }

        long now = currentTimeMillis();
        HttpDnsLog.Logd("httpdns", "httpdns answer is : " + answerStr);

        try {
            JSONObject root = (JSONObject) new JSONTokener(answerStr).nextValue();
            if (root != null) {
                // -1000000 marks a missing "errno"; any value present, including 0, is passed to
                // errorNumberDeal.
                long errno = root.optLong("errno", -1000000);
                if (errno != -1000000) {
                    //error dns;
                    HttpDnsLog.Logd("httpdns", "错误码" + errno);
                    errorNumberDeal(errno);
                }
                JSONArray dnsValue = root.optJSONArray("dns");
                if (dnsValue != null) {
                    for (int i = 0, l = dnsValue.length(); i < l; i++) {
                        JSONObject domain = dnsValue.optJSONObject(i);

                        if (domain != null) {
                            String hostname = domain.optString("host");
                            if (hostname == null) {
                                continue;
                            }

                            // Expiry is an absolute time in milliseconds: with ttl 60 and now at 1
                            // 000 000 it becomes 1 060 000. A missing or non-positive ttl leaves
                            // it at 0.
                            long totaltime = 0;
                            int ttl = domain.optInt("ttl");
                            if (ttl > 0) {
                                totaltime = now + ttl * 1000;
                            }
                            int port = domain.optInt("port");
                            // A missing or zero port defaults to 80, while sport keeps optInt's
                            // default of 0.
                            if (port == 0) {
                                port = 80;
                            }
                            int sport = domain.optInt("sport");

                            JSONArray ips = domain.optJSONArray("ips");
                            if (ips != null) {
                                int ipCount = ips.length();
                                // Answers for the resolver's own domain keep only valid IPv4
                                // strings and hand them to HttpDnsArgs with -1 as the first
                                // argument. The file path passes its stored "rand" value there
                                // instead.
                                if (hostname.equals(args.getHttpDnsServerDomain())) {
                                    //handle server;
                                    ArrayList<String> serverIPs = new ArrayList<String>();
                                    for (int k = 0; k < ipCount; k++) {
                                        JSONObject ip = ips.optJSONObject(k);
                                        if (ip != null) {
                                            String ipString = ip.optString("ip");
                                            if (ipString != null) {
                                                if (IsLogicIP(ipString)) {
                                                    serverIPs.add(ipString);
                                                }
                                            }
                                        }
                                    }
                                    args.setServerArgs(-1, serverIPs);
                                } else {
                                    //handle others
                                    ArrayList<HttpDnsOrigin> hList = new ArrayList<HttpDnsOrigin>();
                                    for (int j = 0; j < ipCount; j++) {
                                        JSONObject ip = ips.optJSONObject(j);
                                        if (ip != null) {
                                            String ipString = ip.optString("ip");
                                            if (ipString != null) {
                                                boolean isSPDY = false;
                                                // spdy is true only for the integer 1. A present but
                                                // non-numeric value makes getInt throw, which
                                                // abandons the rest of the reply through the catch
                                                // block.
                                                if (ip.has("spdy")) {
                                                    int spTemp = ip.getInt("spdy");
                                                    if (spTemp == 1) {
                                                        isSPDY = true;
                                                    }
                                                }
                                                // Invalid addresses are dropped without notice; if
                                                // every address is dropped, the host is moved to the
                                                // empty-answer set below.
                                                if (IsLogicIP(ipString)) {
                                                    HttpDnsOrigin origin = new HttpDnsOrigin(ipString, port, sport, totaltime, isSPDY);
                                                    hList.add(origin);
                                                }
                                            }
                                        }
                                    }

                                    //add this host to qureynull cache map
                                    if (hList.size() == 0) {
                                        cache.removeHostFromQueryToEmpty(hostname);
                                    }

                                    // When data collection is enabled, the "datacollection.com"
                                    // answer is not cached. Instead a marker origin is appended
                                    // and a copy is kept for the finally block.
                                    if (HttpDnsArgs.canDataCollection() == true && hostname.equals("datacollection.com")) {
                                        cache.removeHostFromQueryToEmpty(hostname);
                                        hList.add(new HttpDnsOrigin("测试使用", 1, 1));
                                        dataCollectionList = (ArrayList<HttpDnsOrigin>) hList.clone();
                                    } else {
                                        if (hList.size() >= 0) {
                                            cache.addOriginListToCache(hostname, hList, 0);
                                        }
                                    }

                                }
                            } else {
                                // An entry with no "ips" array is treated like an empty answer.
                                cache.removeHostFromQueryToEmpty(hostname);
                            }
                        }
                    }
                }
            } else {
                if (listener != null && listener.getCountListener() > 0) {
                    DnsEvent event = new DnsEvent(HttpDns.getInstance(), MessageType.RESLOVERROR, 0);
                    event.setUserData(answerStr);
                    listener.fireHttpDnsEventListener(event);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null && listener.getCountListener() > 0) {
                DnsEvent event = new DnsEvent(HttpDns.getInstance(), MessageType.RESLOVERROR, 0);
                event.setUserData("ex:" + e.getMessage() + "," + answerStr);
                listener.fireHttpDnsEventListener(event);
            }
        } finally {
            // Runs even after a parse failure, so data-collection origins gathered before the
            // error are still sent.
            if (dataCollectionList != null && dataCollectionList.size() > 0) {
                DataCollection.sendDataCollection("datacollection.com", dataCollectionList);
            }
        }


    }

    /**
     * Restores state saved by buildJsonFromLocal. Each "dns" entry holds a single "ips" object
     * rather than an array, and it is cached with a third argument of 1. All exceptions are
     * swallowed without logging, so a corrupt file keeps whatever entries were restored before the
     * error.
     */
    public static void stringResloveFromFile(String fileString) {
        if (fileString == null) {
            return;
        }

        HttpDnsCacheTable cache = HttpDnsCacheTable.getInstance();
        long now = currentTimeMillis();
        try {
            JSONObject root = (JSONObject) new JSONTokener(fileString).nextValue();
            if (root != null) {
                JSONArray dnsValue = root.optJSONArray("dns");
                if (dnsValue != null) {
                    for (int i = 0, l = dnsValue.length(); i < l; i++) {

                        JSONObject domain = dnsValue.optJSONObject(i);
                        if (domain != null) {
                            JSONObject dnsArray = domain.optJSONObject("ips");
                            String hostname = domain.optString("host");
                            // Entries without a host name or "ips" object are skipped; optString
                            // returns "" for a missing host, which the empty check catches.
                            if (hostname == null || dnsArray == null || hostname.equals("")) {
                                continue;
                            }

                            String ip = dnsArray.optString("ip");
                            int port = dnsArray.optInt("port");
                            if (port == 0) {
                                port = 80;
                            }
                            int sport = dnsArray.optInt("sport");

                            boolean spdy = dnsArray.optBoolean("spdy");
                            long ttl = dnsArray.optLong("ttl");
                            // The expiry becomes now plus DEFAULT_FILE_TTL seconds, e.g. now + 30
                            // 000 ms, in place of the ttl just read.
                            ttl = now + DEFAULT_FILE_TTL * 1000;
                            if (ip != null) {
                                ArrayList<HttpDnsOrigin> hList = new ArrayList<HttpDnsOrigin>();
                                HttpDnsOrigin origin = new HttpDnsOrigin(ip, port, sport, ttl, spdy);
                                hList.add(origin);

                                cache.addOriginListToCache(hostname, hList, 1);
                            }
                        }
                    }
                }

                //server info
                JSONObject serverArray = root.optJSONObject("server");
                if (serverArray != null) {
                    String hostname = serverArray.optString("host");
                    if (hostname == null || hostname.equals("")) {
                        // An empty server host ends the method. Since this is the last section,
                        // only the server restore is skipped.
                        return;
                    }
                    // Server addresses are restored only if the saved host matches the current
                    // server domain. Unlike the network path, they are not checked with IsLogicIP,
                    // and the saved "rand" value is passed through.
                    if (hostname.equals(HttpDnsArgs.getInstance().getHttpDnsServerDomain())) {
                        JSONArray hostIps = serverArray.optJSONArray("ips");
                        int port = serverArray.optInt("port");
                        int rand = serverArray.optInt("rand");
                        ArrayList<String> serverList = new ArrayList<String>();
                        if (hostIps != null) {

                            for (int i = 0, l = hostIps.length(); i < l; i++) {
                                JSONObject iObject = hostIps.optJSONObject(i);
                                if (iObject != null) {
                                    String ip = iObject.optString("ip");
                                    if (ip != null) {
                                        serverList.add(ip);
                                    }
                                }
                            }
                            HttpDnsArgs.getInstance().setServerArgs(rand, serverList);
                        }
                    }
                }

            }
        } catch (Exception e) {
        }

    }

    /**
     * Combines the cache table's entries under "dns" and the server data from HttpDnsArgs under
     * "server", the layout stringResloveFromFile reads back. Returns an empty string, not "{}",
     * when neither part is available or building failed before anything was added.
     */
    public static String buildJsonFromLocal() {
        HttpDnsArgs args = HttpDnsArgs.getInstance();
        HttpDnsCacheTable cache = HttpDnsCacheTable.getInstance();
        JSONObject outObject = new JSONObject();
        try {
            JSONArray dnsArray = cache.getAllCacheFromTable();
            JSONObject serverArray = args.getServerCacheLocal();

            if (dnsArray != null) {
                outObject.put("dns", dnsArray);
            }
            if (serverArray != null) {
                outObject.put("server", serverArray);
            }
        } catch (Exception e) {
            HttpDnsLog.Loge("httpdns", "build Json From local failed " + e.getMessage());
        }

        if (outObject.length() > 0) {
            return outObject.toString();
        } else {
            return "";
        }

    }

    /**
     * HTTPDNSFILE_READ loads the saved text and feeds it to stringResloveFromFile, and
     * HTTPDNSFILE_WRITE saves buildJsonFromLocal's output; any other type does nothing.
     */
    public static void fileHandler(ThreadType type) {
        if (type == ThreadType.HTTPDNSFILE_READ) {
            //read information from file
            String returnString = HttpDnsFileStorage.getInstance().read();
            if (returnString != null) {
                //resove server and dns information
                stringResloveFromFile(returnString);
            }
        } else if (type == ThreadType.HTTPDNSFILE_WRITE) {
            //write information to file
            HttpDnsFileStorage fileMgr = HttpDnsFileStorage.getInstance();
            if (fileMgr != null) {
                boolean isWrite = false;
                long ltime = System.currentTimeMillis() - fileMgr.getLastWriteTime();
                ltime = ltime / 1000;
                // Writes freely while fewer than 3 writes have been made, then only when more than
                // 300 seconds have passed since the last one. For example, with 5 writes done and
                // the last one 120 s ago, nothing is written.
                if (fileMgr.getWriteFileCount() < 3 || ltime > 300) {
                    isWrite = true;
                }
                if (isWrite) {
                    String outStr = buildJsonFromLocal();
                    if (outStr != null) {
                        fileMgr.write(outStr);
                    }
                }
            }
        }
    }
}
