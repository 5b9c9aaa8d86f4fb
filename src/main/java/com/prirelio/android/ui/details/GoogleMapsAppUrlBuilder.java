package com.prirelio.android.ui.details;

import android.net.Uri;

import com.prirelio.android.model.ActivityModel;

public class GoogleMapsAppUrlBuilder {
    static final String baseUrl = "https://maps.google.com/maps?q=";

    /**
     * Builds a maps query URL with the discipline as the pin label and a fixed zoom of 15. The
     * discipline is URL-encoded.
     */
    public static String getUrl(ActivityModel activityModel) {
        String url = baseUrl;
        url+=String.valueOf(activityModel.getLat());
        url+=",";
        url+=String.valueOf(activityModel.getLon());
        url+="(";
        url+=Uri.encode(activityModel.getDiscipline());
        url+=")&z=15";
        return url;
    }
}
