package ir.pelravik;

import java.util.ArrayList;

/**
 * Holds one ad's fields. The strings default to empty, except buttonLabel and mediaUrl, which stay
 * null.
 */
final class AdData {
    String adId = "-1";
     int type = 1;
     String appPackages = "";
     String targetRules = "";
     String title = "";
     String key = "";
     String buttonLabel;
     int expireTime = 0;
     int cancelable = 0;
     String link = "";
     String packageName = "";
     String mediaUrl;
     ArrayList<AdRule> questions;
     String buttonText = "";

     String backgroundColor = "FFFFFF";
     int width;
     int index;
     float ratio;
}
