package io.flutter.plugins.firebaseadmob.factory;

import com.google.android.gms.ads.AdRequest;

import java.util.List;
import java.util.Map;

/**
 * Turns the targeting info sent from Dart into a request builder: "keywords" (a list of strings)
 * and "contentUrl", each when present.
 */
public class AdRequestBuilderFactory {
    private final Map<String, Object> targetingInfo;

    public AdRequestBuilderFactory(Map<String, Object> targetingInfo) {
        this.targetingInfo = targetingInfo;
    }

    public AdRequest.Builder createAdRequestBuilder() {
        AdRequest.Builder builder = new AdRequest.Builder();
        Object keywords = targetingInfo.get("keywords");
        if (keywords instanceof List) {
            for (Object keyword : (List<?>) keywords) {
                builder.addKeyword(String.valueOf(keyword));
            }
        }
        Object contentUrl = targetingInfo.get("contentUrl");
        if (contentUrl instanceof String) {
            builder.setContentUrl((String) contentUrl);
        }
        return builder;
    }
}
