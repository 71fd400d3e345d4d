package com.priralin.sdk.utils;

import android.content.ActivityNotFoundException;
import android.net.Uri;

import com.priralin.sdk.PriraLinActionListener;
import com.priralin.sdk.base.Log;
import com.priralin.sdk.base.MirageSimulation;

/**
 * Turns the links an experience opens into calls of the app's {@link PriraLinActionListener}.
 * <p>
 * Plain URLs ({@link #handleLinkFromUrl}), by scheme:
 * <ul>
 * <li>{@code http://...}, {@code https://...}: the internal browser;</li>
 * <li>{@code tel:NUMBER}: call; {@code sms:NUMBER?body=TEXT} (or {@code smsto:}): SMS;
 * {@code mailto:ADDRESS?subject=S&body=TEXT}: e-mail;
 * {@code whatsapp://send?phone=NUMBER&text=TEXT}: WhatsApp (no phone: share the text);
 * {@code market://details?id=PACKAGE}: app store;</li>
 * <li>any other {@code SCHEME://PAYLOAD} or {@code SCHEME:PAYLOAD} (e.g.
 * {@code start-experience://EXPERIENCE_ID}): the app's custom scheme handler with
 * (SCHEME, PAYLOAD).</li>
 * </ul>
 * Typed links ({@link #handleLinkFromTypeAndData}): the type (case ignored) names the action,
 * typeRef is its target and typeArgs holds the other values as a URL query
 * ({@code key=value&key=value}, URL-encoded; may be empty):
 * <ul>
 * <li>{@code url}: typeRef a URL, handled as a plain URL; {@code browser=external} opens it in
 * the external browser;</li>
 * <li>{@code call}: typeRef the number; {@code sms}: the number, {@code text};
 * {@code email}: the address, {@code subject}, {@code text}; {@code whatsapp}: the number,
 * {@code text};</li>
 * <li>{@code contact}: typeRef the first name, {@code lastName, phone, company, jobTitle, email,
 * postCode, city, skype};</li>
 * <li>{@code appstore}: typeRef the package, {@code link} a page to open without it;</li>
 * <li>{@code facebook}, {@code instagram}, {@code twitter}: typeRef the profile;</li>
 * <li>{@code facebook_like}: typeRef the page; {@code facebook_post}: typeRef the link,
 * {@code text, image, name, caption, description}; {@code twitter_post}: typeRef the text,
 * {@code hashtags}; {@code twitter_follow}: typeRef the user;</li>
 * <li>{@code file}: typeRef the file's path, {@code type} what to do with it (e.g.
 * {@code wallpaper}).</li>
 * </ul>
 * Unknown types are ignored. With waitForAppError the engine holds the experience's flow until it
 * knows the target app opened: when no app takes the link, the flow is resumed.
 */
public class ExperienceLinkHandler {

    public static void handleLinkFromTypeAndData(PriraLinActionListener listener, MirageSimulation simulation, String type, String typeRef, String typeArgs, boolean waitForAppError) {
        Uri args = Uri.parse("?" + (typeArgs == null ? "" : typeArgs));
        try {
            switch (type.toLowerCase()) {
                case "url":
                    if ("external".equals(args.getQueryParameter("browser"))) {
                        listener.onOpenUrlInBrowser(typeRef, false);
                    } else {
                        handleLinkFromUrl(listener, typeRef);
                    }
                    break;
                case "call":
                    listener.onCallPhoneNumber(typeRef);
                    break;
                case "sms":
                    listener.onSendSMS(typeRef, args.getQueryParameter("text"));
                    break;
                case "email":
                    listener.onSendEmail(typeRef, args.getQueryParameter("subject"), args.getQueryParameter("text"));
                    break;
                case "whatsapp":
                    listener.onSendWhatsapp(typeRef, args.getQueryParameter("text"));
                    break;
                case "contact":
                    listener.onAddContact(typeRef, args.getQueryParameter("lastName"), args.getQueryParameter("phone"),
                            args.getQueryParameter("company"), args.getQueryParameter("jobTitle"), args.getQueryParameter("email"),
                            args.getQueryParameter("postCode"), args.getQueryParameter("city"), args.getQueryParameter("skype"));
                    break;
                case "appstore":
                    listener.onOpenAppStore(typeRef, args.getQueryParameter("link"));
                    break;
                case "facebook":
                    listener.onOpenFacebookProfile(typeRef);
                    break;
                case "instagram":
                    listener.onOpenInstagramProfile(typeRef);
                    break;
                case "twitter":
                    listener.onOpenTwitterProfile(typeRef);
                    break;
                case "facebook_like":
                    listener.onLikeFacebookPage(typeRef);
                    break;
                case "facebook_post":
                    listener.onPostInFacebook(args.getQueryParameter("text"), typeRef, args.getQueryParameter("image"),
                            args.getQueryParameter("name"), args.getQueryParameter("caption"), args.getQueryParameter("description"));
                    break;
                case "twitter_post":
                    listener.onPostInTwitter(typeRef, args.getQueryParameter("hashtags"));
                    break;
                case "twitter_follow":
                    listener.onTwitterFollow(typeRef);
                    break;
                case "file":
                    listener.onProcessFile(typeRef, args.getQueryParameter("type"));
                    break;
                default:
                    Log.debug("Unknown link type: " + type);
                    break;
            }
        } catch (ActivityNotFoundException e) {
            Log.debug("No app for link " + type + ": " + typeRef);
            if (waitForAppError && simulation != null) {
                simulation.resumeExperienceFlow();
            }
        }
    }

    public static void handleLinkFromUrl(PriraLinActionListener listener, String url) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        url = url.trim();
        int colon = url.indexOf(':');
        if (colon <= 0) {
            Log.debug("Link without scheme: " + url);
            return;
        }
        String scheme = url.substring(0, colon).toLowerCase();
        String rest = url.substring(colon + 1);
        if (rest.startsWith("//")) {
            rest = rest.substring(2);
        }
        int question = rest.indexOf('?');
        String target = question < 0 ? rest : rest.substring(0, question);
        Uri query = Uri.parse("?" + (question < 0 ? "" : rest.substring(question + 1)));

        switch (scheme) {
            case "http":
            case "https":
                listener.onOpenUrlInBrowser(url, true);
                break;
            case "tel":
                listener.onCallPhoneNumber(Uri.decode(target));
                break;
            case "sms":
            case "smsto":
                listener.onSendSMS(Uri.decode(target), query.getQueryParameter("body"));
                break;
            case "mailto":
                listener.onSendEmail(Uri.decode(target), query.getQueryParameter("subject"), query.getQueryParameter("body"));
                break;
            case "whatsapp":
                listener.onSendWhatsapp(query.getQueryParameter("phone"), query.getQueryParameter("text"));
                break;
            case "market":
                listener.onOpenAppStore(query.getQueryParameter("id"), null);
                break;
            default:
                listener.onProcessCustomSchema(url.substring(0, colon), rest);
                break;
        }
    }
}
