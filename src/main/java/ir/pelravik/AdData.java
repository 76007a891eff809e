package ir.pelravik;

import java.util.ArrayList;

/**
 * Holds one ad's fields. The strings default to empty, except bannerUrl and videoUrl, which stay
 * null.
 */
final class AdData {
    String id = "-1";
     int type = 1;
     String title = "";
     String description = "";
     String iconUrl = "";
     String imageUrl = "";
     String bannerUrl;
     int showCount = 0;
     int clickCount = 0;
     String link = "";
     String packageName = "";
     String videoUrl;
     ArrayList<AdRule> rules;
     String buttonText = "";

     String textColor = "FFFFFF";
     int width;
     int height;
     float ratio;
}
