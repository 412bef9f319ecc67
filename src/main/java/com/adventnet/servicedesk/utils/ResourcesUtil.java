package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourcesUtil {

    private static final ResourcesUtil resourcesUtil = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return resourcesUtil;
    }

    /**
     * No user keeps a language of their own, so every user reads the server's locale.
     */
    public Locale getLocale(Long userId) {
        return Locale.getDefault();
    }

    /**
     * The messages in ApplicationResources.properties, for the locale.
     */
    public ResourceBundle getResourceBundle(Locale locale) {
        return ResourceBundle.getBundle("ApplicationResources", locale);
    }
}
