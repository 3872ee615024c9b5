/*
 * Holds process-wide settings and runtime state for resolving host names through an HTTP DNS
 * service, reached through the lazily created singleton from getInstance. Callers build the
 * request URL with getUrl and query strings with getQueryArgs or getQueryArgsSecurity, gate each
 * request with canHttpDnsQuery, and report results back through setServerArgs, failCountInc and
 * setFailCountZero. The server list, failure count, rate counters, flags and application version
 * are shared across threads under one read-write lock, and the per-second limiter is also
 * synchronized. The current server list can be exported as JSON with getServerCacheLocal.
 */
package com.zenrelin.httpdns;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

class HttpDnsArgs {
    public final String schema = "http://";                     // http协议
    public final String httpdns_LR = "\n";
    public final int maxn = 4;                                  //最大个数
    public final int max_timer = 2;                             //变化速率
    public final int queueDeep = 4;                             //发送队列长度
    public final int corePoolSize = 1;
    public final int maximumPoolSize = 3;
    public final int maxnumTryTime = 3;                         //最大重试次数
    public final int writeFileMinInterval = 300;                //写入文件最小时间间隔设置
    public final int noForbiddenWriteTimes = 3;                 //禁止写入时忽略的记录数
    public final int maxNumUrlStoreFile = 25;                   //每个文件最多存储的URL数量
    public final int maxNumUrlDeal = 50;                        //每次处理的URL数量
    public final int maxNumUrlSendPerTime = 29;                 //每次发送的URL数量
    public final int requestFrequencyLimit =10;                 //每秒所发次数的上限
    /**
     * Start of the current one-second window and the number of requests counted in it; only
     * canSendInseconds uses them.
     */
    private long lastTime = 0;
    private long requestTimesInSeconds = 0;
    public final String httpdnsVersion = "1.5.0";
    private String applicationVersion = "";
    public final String clientVersion ="android";
    public final String version = "2.0";
    public final boolean connectServerByIp = false;

    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    public final String dataCollectionHost = "datacollection.com";
    private boolean canClientServer = true;
    private final static long randomDataCollectRate= -1L;
    private static boolean httpdnsDebug = false;
    private boolean testMode = false;
    private int failCount = 0;
    private int httpDnsTimeout = 15000;                  //请求超时设置
    private int httpDnsConnTimeout = 15000;                  //连接超时设置
    private boolean domainTimeoutFlags = false;         //是否处理URL超时

    public static long randomDataCollect = 0L;
    /**
     * Value in 0..99 sent as the rand parameter and used by getUrl to pick a server; setServerArgs
     * may replace it with the value the service returns.
     */
    private int rand = new Random().nextInt(100);
    /**
     * Server addresses returned by the service; while this is empty, getUrl falls back to
     * serverDomain.
     */
    private ArrayList<String> httpDnsServer = new ArrayList<String>();
    /**
     * Becomes false after the first setServerArgs call with a non-empty list, and nothing sets it
     * back, so until then isNeedUpdateHttpDnsServer reports true.
     */
    private static boolean  firstTimeSend = true;


    //httpdns设置的httpdns服务器
    private String serverDomain = "httpdns.danuoyi.tbcache.com";
    private String path = "/multi_dns_resolve";      //httpdns query 地址
    private int serverPort = 80;

    public void setDataCollection() {
        if (canDataCollection()) {
            HttpDnsCacheTable.getInstance().addHost(dataCollectionHost);
        }
    }

    /*
        * 抽样发送dataCollection采集功能统计数据
        */
    public static boolean canDataCollection() {
        return (randomDataCollect < randomDataCollectRate);
    }

    /**
     *
     * @param rand HttpDns返回的用于区分服务端均衡策略
     * @param ipString 可以访问服务器的地址
     */

    public void setServerArgs(int rand, ArrayList<String> ipString) {
        int i = 0;
        // Passing -1 keeps the current rand; this assignment happens outside the lock.
        if(rand != -1)
            this.rand = rand;

        // The list is replaced, not merged, so hosts added earlier by addHttpDnsServerHost are
        // dropped.
        lock.writeLock().lock();
        httpDnsServer.clear();
        int n = ipString.size();
        if (n > 0)
            firstTimeSend = false;
        for(i=0;i<n;i++)
            httpDnsServer.add(ipString.get(i));

        lock.writeLock().unlock();

    }

    public void clearServerArgs(){

        lock.writeLock().lock();
        httpDnsServer.clear();
        lock.writeLock().unlock();
    }



    public String getUrl() {

        String url;
        lock.readLock().lock();
        if (httpDnsServer.isEmpty())
            url = schema + serverDomain;
        else {
            // The same rand picks the same server while the list size stays the same, e.g. rand 42
            // with 3 servers gives index 0 (42 % 3).
            int i = rand % httpDnsServer.size();
            url = schema + httpDnsServer.get(i);
        }
        lock.readLock().unlock();
        // Port and path are added after the lock is released, giving schema + host +
        // ":80/multi_dns_resolve" with the defaults.
        url = url + ":";
        url = url + String.valueOf(serverPort);
        url = url + this.path;
        return url;
    }

    public String getHttpDnsServerDomain() {
        return serverDomain;
    }

    public static void setDebug(boolean debug) {
        httpdnsDebug = debug;
    }

    public static boolean enableDebug() {
        return httpdnsDebug;
    }

    public void setTestMode(boolean debug) {
        this.testMode = debug;
    }

    public boolean enableTestMode() {
        return this.testMode;
    }

    public void setHttpDnsTimeout(int timeout) {
        this.httpDnsTimeout = timeout;
    }

    public int getHttpDnsRequestTimeout() {
        return this.httpDnsTimeout;
    }

    public int getHttpDnsConnectionTimeout() {
        return this.httpDnsConnTimeout;
    }

    public void addHttpDnsServerHost(String host) {
        lock.writeLock().lock();
        // Duplicates are skipped, so adding the same host twice leaves one entry.
        if (!httpDnsServer.contains(host))
            httpDnsServer.add(host);
        lock.writeLock().unlock();
    }

    public void failCountInc() {
        // Each failure also empties the server list, so the next getUrl uses serverDomain and
        // isNeedUpdateHttpDnsServer returns true.
        clearServerArgs();
        lock.writeLock().lock();
        this.failCount++;
        lock.writeLock().unlock();
    }

    public void setFailCountZero() {
        lock.writeLock().lock();
        this.failCount = 0;
        lock.writeLock().unlock();
    }

    public void setDomainTimeoutFlags(boolean domainTimeoutFlags) {
        lock.writeLock().lock();
        if (this.domainTimeoutFlags != domainTimeoutFlags)
            this.domainTimeoutFlags = domainTimeoutFlags;
        lock.writeLock().unlock();
    }

    /**
     * 获取本URL超时处理标识符
     * @return true：超时，需处理
     */
    public boolean getDomainTimeoutFlags() {
        lock.readLock().lock();
        boolean v = this.domainTimeoutFlags;
        lock.readLock().unlock();
        return v;
    }

    private long getLastTime() {
        lock.readLock().lock();
        long v = this.lastTime;
        lock.readLock().unlock();
        return v;
    }

    private void setLastTime(long time) {
        lock.writeLock().lock();
        this.lastTime = time;
        lock.writeLock().unlock();
    }

    private long getRequestTimesInSeconds() {
        lock.readLock().lock();
        long v = this.requestTimesInSeconds;
        lock.readLock().unlock();
        return v;
    }
    private void setRequestTimesInSeconds(long times) {
        lock.writeLock().lock();
        this.requestTimesInSeconds = times;
        lock.writeLock().unlock();
    }

    /**
     * 限制每秒内的发送次数
     */
    private synchronized boolean canSendInseconds() {
        // A new window starts only when more than 1000 ms have passed since the last window began;
        // it starts with a count of 1 for this call.
        if((getLastTime() + 1000) < System.currentTimeMillis()) {
            setLastTime(System.currentTimeMillis());
            setRequestTimesInSeconds((long)1);
            if (HttpDnsLog.isPrintLog()) HttpDnsLog.Logd("httpdns", "超过1s归零");
        }
        else {
            if (HttpDnsLog.isPrintLog()) HttpDnsLog.Logd("httpdns", "没有超过1s设置为" + (getRequestTimesInSeconds() + 1));
            setRequestTimesInSeconds(getRequestTimesInSeconds() + 1);
        }
        // With a limit of 10, the 1st to 10th calls in one window pass and the 11th gets 11 > 10
        // and is refused until a new window starts.
        if(getRequestTimesInSeconds() <= requestFrequencyLimit) {
            if (HttpDnsLog.isPrintLog()) HttpDnsLog.Logd("httpdns", "已发送:" + (getRequestTimesInSeconds() - 1));
            return true;
        }
        else {
            if (HttpDnsLog.isPrintLog()) HttpDnsLog.Logd("httpdns", "每秒内不可以发送次数过多，已" + (getRequestTimesInSeconds() - 1));
            return false;
        }
    }

    public boolean canHttpDnsQuery() {

        lock.readLock().lock();
        // After maxnumTryTime (3) failCountInc calls without an intervening setFailCountZero,
        // every query is refused until the count is reset.
        boolean okCount = failCount < maxnumTryTime;
        lock.readLock().unlock();
        // The limiter runs even when okCount is false, so refused calls still use up the
        // per-second allowance.
        boolean okPerSecond = canSendInseconds();
        boolean ok = okPerSecond && okCount;
        if (HttpDnsLog.isPrintLog())
            HttpDnsLog.Logd("httpdns", "canHttpDnsQuery fail:" + failCount + " " + maxnumTryTime);
        return ok;
    }

    public boolean isNeedUpdateHttpDnsServer() {
        lock.readLock().lock();
        // True when there is no server address to use or no non-empty server list has been stored
        // yet.
        boolean isEmpty = httpDnsServer.size() == 0 || firstTimeSend ;
        lock.readLock().unlock();
        return isEmpty;
    }


    public String getQueryArgs() {

        String httpdnsQueryArgs = "v=" + version + "&rand=" + String.valueOf(rand);

        if (testMode)
            httpdnsQueryArgs = httpdnsQueryArgs + "&test=1";
        // Network information, when present, is added as one more parameter group after "&".
        String militaryCoordinates = NetworkManager.getInstance().getNetworkInformation();

        if (militaryCoordinates != null)
            httpdnsQueryArgs = httpdnsQueryArgs + "&" + militaryCoordinates;

        HttpDnsLog.Logd("httpdns", httpdnsQueryArgs);
        return httpdnsQueryArgs;
    }

    /**
     * 获取url带参数的完整请求
     * @param domain  需要查询的域名
     * @return httpdns的url串
     */
    public String getQueryArgsSecurity(String domain, String mc) {
        // A null or empty domain gives null, so there is nothing to query.
        if (domain == null)                        //域名不存在
            return null;
        if (domain.equals(""))
            return null;

        String httpdnsQueryArgs = null;
        // Returns null until HttpDnsBlockBox has been set up.
        if (HttpDnsBlockBox.getInstance() == null) {
            HttpDnsLog.Loge("httpdns", "请先初始化httpdns");
            return null;
        }

        // Without mc the query falls back to v=1.0 and omits mc, e.g.
        // "v=1.0&rand=42&hver=1.5.0&aver=android-app-1.2"; with mc it uses version 2.0 and adds
        // "&mc=" before hver.
        if (mc == null || mc.equals("")) {
            HttpDnsLog.Loge("httpdns", "mc为空   \ndomain:" + domain);
            String rand = String.valueOf(this.rand);
            httpdnsQueryArgs = "v=1.0&rand=" + rand + "&hver=" + httpdnsVersion + "&aver=" + clientVersion + "-" + applicationVersion;
        }
        else {
            String rand = String.valueOf(this.rand);
            httpdnsQueryArgs = "v=" + version + "&rand=" + rand + "&mc=" + mc + "&hver=" + httpdnsVersion + "&aver=" + clientVersion + "-" + applicationVersion;
        }

        if (testMode)
            httpdnsQueryArgs = httpdnsQueryArgs + "&test=1";

        String militaryCoordinates = NetworkManager.getInstance().getNetworkInformation();

        if (militaryCoordinates != null)
            httpdnsQueryArgs = httpdnsQueryArgs + "&" + militaryCoordinates;

        HttpDnsLog.Logd("httpdns", "security http args:" + httpdnsQueryArgs);
        return httpdnsQueryArgs;
    }

    public JSONObject getServerCacheLocal() {
        JSONObject json = new JSONObject();
        JSONArray ipsArray = new JSONArray();
        String ip;
        lock.readLock().lock();
        try {
            for (int i = 0; i < httpDnsServer.size(); i++) {
                ip = httpDnsServer.get(i);
                JSONObject ipJson = new JSONObject();
                ipJson.put("ip", ip);
                ipsArray.put(ipJson);
            }
            // Host, port and the ips array are written only when at least one server is known;
            // rand is always written.
            if (ipsArray.length() > 0) {
                json.put("host", serverDomain);
                json.put("port", serverPort);
                json.put("ips", ipsArray);
            }
            json.put("rand", rand);
        } catch (Exception e) {
            HttpDnsLog.Loge("httpdns", "create server Json failed: " + e.getMessage());
        }
        finally {
            lock.readLock().unlock();
        }
        // Since rand is always added, null comes back only when an exception stopped the JSON
        // before anything was put.
        return json.length() > 0 ? json : null;
    }

    public boolean canClientService() {

        lock.readLock().lock();
        boolean s = canClientServer;
        lock.readLock().unlock();
        return s;
    }

    public void setCanClientService(boolean can) {

        lock.writeLock().lock();
        this.canClientServer = can;
        lock.writeLock().unlock();
    }

    public void setApplicationName(Context context) {
        if (context == null)
            return ;
        String name = "";
        String v = "";
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                pm.getApplicationInfo(context.getPackageName(), 0);
                PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
                if (pinfo != null) {
                    v = pinfo.versionName;
                    if (v == null)
                        v = "";
                    name = context.getPackageName();
                    if (name != null) {
                        // Only the last segment of the package name is kept, e.g. package
                        // "com.example.app" with version "1.2" gives "app-1.2".
                        String[] words = name.split("\\.");
                        if ((words != null) && (words.length > 0))
                            name = words[words.length - 1];
                    }
                    else
                        name = "";
                }
            }
        } catch (Exception e) {

        }
        // Only fills an empty value, so a name set earlier by either setter is kept.
        if (applicationVersion.equals("")) {
            lock.writeLock().lock();
            applicationVersion = name + "-" + v;
            lock.writeLock().unlock();
        }
    }

    /**
     * Always overwrites, so an explicit non-empty name wins over setApplicationName whichever runs
     * first.
     */
    public void setApplicationNameVersion(String applicationVersionName) {
        if ((applicationVersionName == null) || applicationVersionName.equals(""))
            return;
        lock.writeLock().lock();
        applicationVersion = applicationVersionName;
        lock.writeLock().unlock();
    }

    public String getApplicationVersion() {
        lock.readLock().lock();
        String name = applicationVersion;
        lock.readLock().unlock();
        return name;
    }

    /**
     * The instance is created when getInstance first loads this holder class.
     */
    private static class Singleton {
        static HttpDnsArgs instance = new HttpDnsArgs();
    }

    public static HttpDnsArgs getInstance() {
        return Singleton.instance;
    }

    private HttpDnsArgs() {
        // Draws a 0..99 sample into the static field read by canDataCollection.
        randomDataCollect = new Random().nextInt(100);
    }
}
