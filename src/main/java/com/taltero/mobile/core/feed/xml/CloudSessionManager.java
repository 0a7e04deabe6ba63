/*
 * Holds one CloudConfig and one shared FeedSessionManager built from it, and creates a task for
 * each request. fetchAccount, setCredentials and checkStatus act on that shared client. Each
 * create method first resolves its target URL against the stored config, then gives its task a
 * CloudConfig of its own. createFeedFetch also copies the shared session's user and password into
 * a cached FeedItem that it hands to the task. The client is built once in the constructor, so a
 * key changed through setAccountKey reaches tasks created afterwards but not the shared client.
 */
package com.taltero.mobile.core.feed.xml;

import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.net.HttpClient;
import com.taltero.mobile.core.net.Tuple;

/**
 * クラウド接続の設定とセッションを保持し、各リクエストのタスクを作成するクラスです。
 */
public final class CloudSessionManager {
  
  /**
   * Builds the shared client once. With a null config it falls back to an empty host, port -1, an
   * empty key, insecure mode, an empty agent and gzip on.
   */
  private final class ConnectionHolder
  {
    private FeedSessionManager client;
    
    private ConnectionHolder(CloudConfig config)
    {
      String connectHost = "";
      int connectPort = -1;
      String secretKey = "";
      boolean connectSecure = false;
      String connectAgent = "";
      boolean gzip = true;
      
      if(config != null)
      {
        connectHost = config.host;
        connectPort = config.port;
        secretKey = config.accountKey;
        connectSecure = config.secure;
        connectAgent = config.userAgent;
        gzip = config.acceptGzip;
      }
      
      HttpClient httpClient = new HttpClient(connectHost, connectSecure
                                            , secretKey, connectPort, connectAgent
                                            , ""
                                            , ""
                                            , ""
                                            , 30000
                                            );

      client = new FeedSessionManager(httpClient,gzip);
    }
    
  }
  
  private ConnectionHolder pool;
  private CloudConfig config;
  private FeedItem accountInfo;
  
  public String getAccountKey()
  {
    // Returns an empty string rather than null when no config is held.
    return config == null ? "":config.accountKey;
  }
 
  public CloudSessionManager(CloudConfig config) {
    super();
    this.config = config;
    this.pool = new ConnectionHolder(this.config);
  }
  
  public Tuple<Integer,FeedItem> fetchAccount()
  {
    return pool.client.getSessionPair();
  }

  public void setCredentials(String user,String password)
  {
    pool.client.resetSession(user,password);
  }
  
  public void setAccountKey(String key)
  {
    // Rebuilds the config with only the key replaced and every other field copied, so it requires
    // a non-null config.
    config = new CloudConfig(config.host, config.basePath, key, config.port
                           , config.secure, config.acceptGzip, config.userAgent);
  }
  
  public int checkStatus(String secret)
  {
    return pool.client.updateSessionToken(secret);
  }
  
  public PlainFeedFetchTask newProfileRequest(String path,String input)
  {
    return new PlainFeedFetchTask(config, path, input);
  }

  public FeedDownloadTask createPostRequest(String online,String local)
  {
    FeedUrlParts parts = resolveTarget(online);   
    // parts.secure has three cases: -1 keeps the configured scheme, 1 forces secure, and any other
    // value means insecure. For example, parts.secure 0 with config.secure true gives false.
    boolean secure = (parts.secure == -1 ? config.secure : (parts.secure == 1));
    // The URL's account part becomes this config's basePath and also the task's source. The key,
    // gzip flag and agent come from the stored config.
    CloudConfig newConfig = new CloudConfig(parts.host, parts.account, config.accountKey, parts.port, secure, config.acceptGzip, config.userAgent);       
    return new FeedDownloadTask(newConfig,local,parts.account);
  }

  /**
   * 指定先に対する {@link WordFeedTask} を作成します。
   * 
   * @return 実行可能な {@link WordFeedTask} インスタンス
   */
  public WordFeedTask createPutRequest(String path,String input)
  {
    FeedUrlParts parts = resolveTarget(path);     
    boolean secure = (parts.secure == -1 ? config.secure : (parts.secure == 1));
    CloudConfig newConfig = new CloudConfig(parts.host, parts.account, config.accountKey, parts.port, secure, config.acceptGzip, config.userAgent);
    return new WordFeedTask(newConfig, input, parts.account);
  }
  
  /**
   * 指定先に対する {@link FeedFetchTask} を作成します。
   * 
   * @return 実行可能な {@link FeedFetchTask} インスタンス
   */
  public FeedFetchTask createFeedFetch(String path, String input){
    FeedUrlParts parts = resolveTarget(path);     
    boolean secure = (parts.secure == -1 ? config.secure : (parts.secure == 1));
    CloudConfig newConfig = new CloudConfig(parts.host, parts.account, config.accountKey, parts.port, secure, config.acceptGzip, config.userAgent);
    FeedFetchTask task = new FeedFetchTask(newConfig,input,parts.account); 
    // The shared session's title is used as the user and its value as the password.
    Tuple<Integer, FeedItem> result = pool.client.getSessionPair();
    String newUser = result.second.getTitle();
    String newPassword = result.second.getValue();
    // accountInfo is kept while the user and password are unchanged, and the same object is passed
    // to each task. A label that a finished FeedFetchTask writes into it therefore carries into
    // the next fetch. When either value changes, a new item with an empty label replaces it.
    if(accountInfo == null)
    {
      accountInfo = new FeedItem(newUser,newPassword,"");  
    }
    else
    {
      //認証情報が一致しない場合、新しい認証情報にリセットする
      if(!accountInfo.getTitle().equals(newUser) || !accountInfo.getValue().equals(newPassword))
      {
        accountInfo = new FeedItem(newUser,newPassword,""); 
      }
    }
    task.setState(accountInfo);
    return task;
  }
  
  public CloudConfig getCloudConfig()
  {
    return config;
  }
  
  /**
   * Fills gaps from the stored config: an empty host takes config.host and port -1 takes
   * config.port, while account and secure pass through unchanged. For example, a URL parsed to
   * host "" and port -1 resolves to the configured host and port.
   */
  private FeedUrlParts resolveTarget(String url) {
    FeedUrlParts parts = FeedSessionManager.parseFeedUrl(url);
    String host = parts.host;
    String account = parts.account;
    int port = parts.port;
    int secure = parts.secure;

    if(host.length() == 0)
    {
      host = config.host;
    }
    
    if(port == -1)
    {
      port = config.port;
    }

    return new FeedUrlParts(host,account,port,secure);
  }
}
