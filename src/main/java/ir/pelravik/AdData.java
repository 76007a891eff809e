package ir.pelravik;

import java.util.ArrayList;

/**
 * Holds one ad's fields. The strings default to empty, except buttonLabel and trackingUrl, which stay
 * null.
 */
final class AdData {
    String adId = "-1";
     int type = 1;
     String title = "";
     String subtitle = "";
     String exitMessage = "";
     String clickUrl = "";
     String buttonLabel;
     int viewCount = 0;
     int cancelable = 0;
     String videoPath = "";
     String imagePath = "";
     String trackingUrl;
     ArrayList<AdRule> entries;
     String buttonText = "";

     String backgroundColor = "FFFFFF";
     int width;
     int height;
     float ratio;
}
