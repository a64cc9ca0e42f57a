/*
 * Maps a location name to a Bundle holding "baseUrl" and "lang" strings, backed by one static map
 * that both methods share. init reads the fv_config XML resource and stores one entry for each
 * location element. getConfig returns the stored entry or, for a name not yet stored, builds one
 * from a built-in table and stores it. Calling init before any lookup lets the XML values win,
 * because getConfig only falls back when the name has no entry yet.
 */
package com.prilarel.sdk;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FVConfig {
  /**
   * Keyed by location name; a repeated name in the XML overwrites the earlier entry, and stored
   * fallbacks make later lookups return the same Bundle.
   */
  private final static HashMap<String,Bundle> m_config = new HashMap<String, Bundle>();
  
  public static void init(Activity activity) {
    Resources res = activity.getResources();
    XmlResourceParser xpp = res.getXml(R.xml.fv_config);
    
    try {
      // each <location name=".." baseUrl=".." lang=".."/> element becomes one config entry
      while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
        // Only start tags named location are used; every other event is passed over by the next()
        // call below.
        if(xpp.getEventType() == XmlPullParser.START_TAG) {
          if(xpp.getName().equals("location")) {
            // getAttributeValue gives null for a missing attribute, and that null is stored as is.
            String location = xpp.getAttributeValue(null, "name");
            String baseUrl  = xpp.getAttributeValue(null, "baseUrl");
            String lang  = xpp.getAttributeValue(null, "lang");
            
            Bundle data = new Bundle();
            data.putString("baseUrl", baseUrl);
            data.putString("lang", lang);
            
            m_config.put(location, data);
          }
        }
        else if(xpp.getEventType() == XmlPullParser.END_TAG) {
        }
        else if(xpp.getEventType() == XmlPullParser.TEXT) {
        }
        // Advancing here is what moves the loop toward END_DOCUMENT; without it the same event
        // would repeat forever.
        xpp.next();
      }
      
      
    } catch (XmlPullParserException e) {
      // A parse or read error ends the loop early, keeping whatever entries were already stored.
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      xpp.close();
    }
    
  }
  
  /**
   * Calls equals on location, so a null name is only usable if a null key was stored earlier.
   * Example: "jp" with no XML entry reaches the final else, gets the same values as "cn", and is
   * cached under "jp".
   */
  public static Bundle getConfig(String location) {
    Bundle result = m_config.get(location);
    if(result == null) {
      result = new Bundle();
      if(location.equals("cn")) {
        result.putString("baseUrl", "http://accounts-cn.example");
        result.putString("lang", "zh_cn");
      }
      else if(location.equals("en")) {
        result.putString("baseUrl", "http://accounts-en.example");
        result.putString("lang", "en_us");
      }
      else if(location.equals("cn_office")) {
        result.putString("baseUrl", "http://192.168.12.45:4000");
        result.putString("lang", "zh_cn");
      }
      else if(location.equals("en_office")) {
        result.putString("baseUrl", "http://192.168.12.45:4000");
        result.putString("lang", "en_us");
      }
      else if(location.equals("cn_local")) {
        result.putString("baseUrl", "http://127.0.0.1:4000");
        result.putString("lang", "zh_cn");
      }
      else if(location.equals("en_local")) {
        result.putString("baseUrl", "http://127.0.0.1:4000");
        result.putString("lang", "en_us");
      }
      else {
        result.putString("baseUrl", "http://accounts-cn.example");
        result.putString("lang", "zh_cn");
      }
      
      // Caching the fallback means a later init would still overwrite it with an XML entry of the
      // same name.
      m_config.put(location, result);
    }
    
    return result;
  }
}
