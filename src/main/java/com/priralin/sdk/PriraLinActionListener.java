/*
 * Declares the callbacks an app implements to carry out the actions an experience's links request;
 * every method takes the link's values as strings (plus one flag for the browser) and returns
 * nothing, so any outcome stays inside the implementation.
 */
package com.priralin.sdk;

/**
 * Actions an experience's links ask the app to perform (see utils.ExperienceLinkHandler for the
 * link formats). PriraLinDefaultActionListener implements them with the platform's intents.
 */
public interface PriraLinActionListener {

    void onOpenUrlInBrowser(String url, boolean useInternalPriraLinBrowser);

    void onOpenFacebookProfile(String profileId);

    void onOpenInstagramProfile(String username);

    void onOpenTwitterProfile(String name);

    void onCallPhoneNumber(String phone);

    void onSendSMS(String phone, String text);

    void onLikeFacebookPage(String pageId);

    /**
     * The six text values are positional and share one type, so swapping two arguments still
     * compiles; keep callers and implementations in this order.
     */
    void onPostInFacebook(String parameterText, String parameterLink, String parameterImage, String parameterName, String parameterCaption, String parameterDescription);

    void onPostInTwitter(String parameterText, String parameterHashTags);

    void onTwitterFollow(String username);

    /**
     * The nine contact fields are likewise positional strings, so their order here binds every
     * caller and implementation.
     */
    void onAddContact(String firstName, String lastName, String phone, String company, String jobTitle, String email, String postCode, String city, String skypeUser);

    void onOpenAppStore(String packageName, String link);

    void onSendWhatsapp(String phone, String text);

    void onSendEmail(String email, String subject, String text);

    void onProcessCustomSchema(String customScheme, String payload);

    void onProcessFile(String fileUrl, String appPackage);
}
