package com.zentaren.common;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for read or write session information
 *
 */
public class FVSession implements Serializable {
  private static final long serialVersionUID = 1L;
  
  public static final String TAG = FVSession.class.getCanonicalName();

  /**
   * where to store session
   */
  private static final String SESSION_KEY = "com.prilarel.sdk.current_fv_session";

  public static final String getActiveSessionKey() {
    return SESSION_KEY;
  }

  private static final Object STATIC_LOCK = new Object();
  private static FVSession activeSession = new FVSession();
  
  public static final FVSession getActiveSession() {
    synchronized (STATIC_LOCK) {
      return activeSession;
    }
  }
  
  public static final void setActiveSession(FVSession session) {
    synchronized (STATIC_LOCK) {
      activeSession = session;
    }
  }

  
  /**
   * User ID
   */
  private String userId = "";

  /**
   * Access token
   */
  private String accessToken = "";

  /**
   * epoch
   */
  private long   expiresAt = 0;

  /**
   * User Nick name
   */
  private String userNickName = "";

  /**
   * User email
   */
  private String userEmail    = "";
  
  private boolean isGuest = true;  // if a guest user

  /**
   * SDK name
   */
  private String sdk = "";

  /**
   * specially for sdk
   */
  private String binding = "{}";

  /**
   * Session State
   */
  private FVSessionState state = FVSessionState.CREATED;
  
  private final Object lock = new Object[0];  // an array, so the session can be serialized
  
  public FVSession() { }

  /**
   * constructor
   * @param userId
   * @param accessToken
   * @param expiredAt
   * @param userNickName
   * @param userEmail
   * @param isGuest
   * @param state
   * @param sdk
   * @param binding
   */
  public FVSession(final String userId, final String accessToken,
                   final long expiredAt, final String userNickName,
                   final String userEmail, final boolean isGuest,
                   final FVSessionState state, final String sdk,
                   final String binding) {
    this.userId        = userId;
    this.accessToken   = accessToken;
    this.expiresAt     = expiredAt;
    this.userNickName  = userNickName;
    this.userEmail     = userEmail;
    this.isGuest       = isGuest;
    this.state         = state;
    this.sdk           = sdk;
    this.binding       = binding;
  }

  /**
   * constructor
   * @param userId
   * @param accessToken
   * @param expiredAt
   * @param userNickName
   * @param userEmail
   * @param isGuest
   * @param sdk
   * @param binding
   */
  public FVSession(final String userId, final String accessToken,
                   final long expiredAt, final String userNickName,
                   final String userEmail, final boolean isGuest,
                   final String sdk, final String binding) {
    this.userId        = userId;
    this.accessToken   = accessToken;
    this.expiresAt     = expiredAt;
    this.userNickName  = userNickName;
    this.userEmail     = userEmail;
    this.isGuest       = isGuest;
    this.state         = FVSessionState.CREATED;
    this.sdk           = sdk;
    this.binding       = binding;
  }

  /**
   * get accessToken
   */
  public final String getAccessToken() {
    synchronized (lock) {
      return accessToken;
    }
  }

  /**
   * set accessToken
   */
  public void setAccessToken(final String accessToken) {
    synchronized (lock) {
      this.accessToken = accessToken;
    }
  }

  /**
   * get expiredAt
   */
  public final long getExpiredAt() {
    synchronized (lock) {
      return this.expiresAt;
    }
  }

  /**
   * set expiredAt
   */
  public void setExpiredAt(final long expiredAt) {
    synchronized (lock) {
      this.expiresAt = expiredAt;
    }
  }

  /**
   * get user login name
   */
  public final String getUserLoginName() {
    synchronized (lock) {
      return this.userNickName;
    }
  }

  /**
   * set user login name
   */
  public void setUserLoginName(final String userLoginName) {
    synchronized (lock) {
      this.userNickName = userLoginName;
    }
  }

  /**
   * get user email
   */
  public final String getUserEmail() {
    synchronized (lock) {
      return userEmail;
    }
  }

  /**
   * set userEmail
   */
  public void setUserEmail(final String userEmail) {
    synchronized (lock) {
      this.userEmail = userEmail;
    }
  }

  /**
   * Get user ID
   */
  public final String getUserId() {
    synchronized (lock) {
      return userId;
    }
  }

  /**
   * Set User ID
   */
  public void setUserId(final String userId) {
    synchronized (lock) {
      this.userId = userId;
    }
  }

  /**
   * get SDK Name
   */
  public String getSdk() {
    synchronized (lock) {
      return sdk;
    }
  }

  /**
   * Set SDK Name
   */
  public void setSdk(final String sdk) {
    synchronized (lock) {
      this.sdk = sdk;
    }
  }

  /**
   * Get binding
   * @return JSON
   */
  public String getBinding() {
    synchronized (lock) {
      return this.binding;
    }
  }

  /**
   * Set binding
   * @param binding
   */
  public void setBinding(final String binding) {
    synchronized (lock) {
      this.binding = binding;
    }
  }
  
  public void setState(final FVSessionState state) { 
    synchronized (lock) {
      this.state = state;
    }
  }
  
  /**
   * Whether the session currently open.
   */
  public boolean isOpened() {
    synchronized (lock) {
      return this.state.isOpened() && !willExpire();
    }
  }

  /**
   * Whether the session is closed.
   */
  public boolean isClosed() {
    synchronized (lock) {
      return this.state.isClosed();
    }
  }
  
  /**
   * Whether it is guest user
   */
  public boolean isGuest() {
    synchronized (lock) {
      return this.isGuest;
    }
  }
  
  /**
   * Guest or not
   * @param isGuest
   */
  public void isGuest(final boolean isGuest) {
    synchronized (lock) {
      this.isGuest = isGuest;
    }
  }

  /**
   * Whether it will expire.
   */
  public boolean willExpire() {
    synchronized (lock) {
      final long unixTime = System.currentTimeMillis() / 1000;
      // expiring within the next 10 minutes counts as expiring
      return expiresAt - unixTime < (10 * 60);
    }
  }
  
  /**
   * Convert myself to a json object
   */
  public JSONObject toJsonObject() {
    synchronized (lock) {
      final JSONObject result = new JSONObject();
      
      try {
        result.put("user_id", userId);
        result.put("nick_name", userNickName);
        result.put("user_email", userEmail);
        result.put("access_token", accessToken);
        result.put("expires_at", expiresAt);
        result.put("is_guest", isGuest);
        result.put("state", state.toString());
        result.put("sdk", sdk);
        result.put("binding", binding);
      }
      catch(final JSONException e) {
        e.printStackTrace();
      }
      
      return result;
    }
  }
  
  /**
   * Construct a FVSession from JSON Object
   * @param json
   */
  public static FVSession createSessionFromJsonObject(final JSONObject json) {
    FVSession result = null;
    
    try {
      final String _userId    = json.getString("user_id");
      final String _nickName  = json.getString("nick_name");
      final String _userEmail = json.getString("user_email");
      final String _accessToken   = json.getString("access_token");
      final long   _expiresAt     = json.getLong("expires_at");
      final boolean _isGuest = json.getBoolean("is_guest");
      final String _state     = json.getString("state");
      final String _sdk       = json.getString("sdk");
      final String _binding   = json.getString("binding");
      
      final FVSessionState s = FVSessionState.valueOf(_state);
      
      result = new FVSession(_userId, _accessToken, _expiresAt, _nickName, _userEmail, _isGuest, s, _sdk, _binding);
    }
    catch(final JSONException e) {
      e.printStackTrace();
    }

    return result;
  }
  
  @Override
  public String toString() {
    return "FVSession [userId=" + userId + ", accessToken=" + accessToken + ", expiresAt=" + expiresAt  + ", userLoginName=" + userNickName
        + ", userEmail=" + userEmail + ", state=" + state + ", isGuest=" + isGuest + ", sdk=" + sdk + ", binding=" + binding + "]";
  }
}
