/*
 * Turns link actions into Android intents started from the Activity given to the constructor,
 * which also hosts the dialogs, toasts and permission requests. Social profile handlers first
 * probe for the native app and fall back to openUrlInBrowser. That method either starts
 * PriraLinWebActivity with title and URL extras or hands a possibly rewritten URL to any
 * ACTION_VIEW handler. Call and contact actions go through PermissionHelper first; when the grant
 * is missing they only request it and return, so the user must trigger the action again once it is
 * granted. User-facing strings come from LocalizationUtils, picked by the default locale's
 * language.
 */
package com.priralin.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PriraLinDefaultActionListener implements PriraLinActionListener {

    /**
     * Host Activity used as the context for every intent, dialog, toast and permission request
     * this listener makes.
     */
    private Activity context;

    public PriraLinDefaultActionListener(Activity rootActivity) {
        this.context = rootActivity;
    }

    /**
     * Exposed to subclasses so overriding handlers can start their own intents from the same
     * Activity.
     */
    protected Activity getContext(){
        return this.context;
    }

    @Override
    public void onOpenUrlInBrowser(String url, boolean useInternalPriraLinBrowser) {
        // The title is fixed to "PriraLin"; only the internal web activity reads it, and the
        // external path ignores it.
        openUrlInBrowser(useInternalPriraLinBrowser, url, "PriraLin");
    }

    @Override
    public void onOpenFacebookProfile(String profileId) {
        try {
            // getPackageInfo throws NameNotFoundException when the Facebook app is absent, which
            // jumps to the catch and opens the web profile instead; the returned info itself is
            // not used.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + profileId)));
        } catch (Exception anyException) {
            openUrlInBrowser(true,"https://www.facebook.com/" + profileId, "PriraLin");
        }
    }

    @Override
    public void onOpenInstagramProfile(String username) {

        // Built once and used twice: the app intent extracts the username back out of it, and the
        // browser fallback opens it directly.
        String profileUrl = "http://instagram.com/" + username;

        // Prefer the Instagram app; fall back to the internal browser
        Intent intent = newInstagramProfileIntent(getContext().getPackageManager(), profileUrl);
        // A null intent means the app is not installed; the username then doubles as the web page
        // title.
        if (intent != null) {
            getContext().startActivity(intent);
        }
        else
            openUrlInBrowser(true ,profileUrl, username);
    }

    private Intent newInstagramProfileIntent(PackageManager pm, String url) {
        try {
            if (pm.getPackageInfo("com.instagram.android", 0) != null) {
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                String user = url.substring(url.lastIndexOf("/") + 1);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://instagram.com/_u/" + user));
                // setPackage restricts resolution to that app so a browser cannot claim the URL.
                intent.setPackage("com.instagram.android");
                return intent;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    @Override
    public void onOpenTwitterProfile(String name) {
        try {
            context.getPackageManager().getPackageInfo("com.twitter.android", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + name));
            // FLAG_ACTIVITY_NEW_TASK opens the app in its own task; any failure, including a
            // missing package, falls through to the web profile.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception anyException) {
            openUrlInBrowser(true,"https://twitter.com/" + name, "PriraLin");
        }
    }

    @Override
    public void onCallPhoneNumber(final String phone) {
        PackageManager packageManager = context.getPackageManager();
        // Devices without telephony get a toast instead of the confirmation dialog.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // Without CALL_PHONE granted, only the runtime request is made and no call is placed;
            // the user must tap again after granting.
            if (PermissionHelper.needsToRequestPermissions(context, Manifest.permission.CALL_PHONE)) {
                PermissionHelper.requestPermission(context, Manifest.permission.CALL_PHONE);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(LocalizationUtils.getString("link_call_confirm_title"));
                // The localized message has one %s slot that receives the phone string as given.
                builder.setMessage(String.format(LocalizationUtils.getString("link_call_confirm_message"), phone));
                builder.setPositiveButton(LocalizationUtils.getString("dialog_yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phone));
                        // Rechecks the grant at click time, since it can change while the dialog
                        // is open and ACTION_CALL without it throws SecurityException.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        context.startActivity(callIntent);
                    }
                });
                builder.setNegativeButton(LocalizationUtils.getString("dialog_no"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        } else {
            Toast.makeText(context, LocalizationUtils.getString("link_call_no_phone"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSendSMS(String phone, String text) {
        // The telephony feature serves as the SMS capability check too.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The MMS/SMS directory MIME type with "address" and "sms_body" extras pre-fills the
            // recipient and text in a messaging app.
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", phone);
            intent.putExtra("sms_body", text);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, LocalizationUtils.getString("link_call_no_sms"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing here, as do the other empty handlers below; subclasses can override them.
     */
    @Override
    public void onLikeFacebookPage(String pageId) {
    }

    @Override
    public void onPostInFacebook(String parameterText, String parameterLink, String parameterImage, String parameterName, String parameterCaption, String parameterDescription) {
    }

    @Override
    public void onPostInTwitter(String parameterText, String parameterHashTags) {
    }

    @Override
    public void onTwitterFollow(String username) {
    }

    @Override
    public void onAddContact(String firstName, String lastName, String phone, String company, String jobTitle, String email, String postCode, String city, String skypeUser) {

        // Same pattern as calls: a missing WRITE_CONTACTS grant only triggers the request, and the
        // contact form is not opened.
        if (PermissionHelper.needsToRequestPermissions(context, Manifest.permission.WRITE_CONTACTS)) {
            PermissionHelper.requestPermission(context, Manifest.permission.WRITE_CONTACTS);
        } else {
            // ACTION_INSERT with the raw-contact type opens a contacts editor pre-filled with the
            // extras, so the user confirms the save.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

            // The name extra is set only when both parts are non-null, so a first name alone is
            // dropped.
            if (firstName != null && lastName != null)
                intent.putExtra(ContactsContract.Intents.Insert.NAME, firstName + " " + lastName);

            if (company != null)
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);

            if (jobTitle != null)
                intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, jobTitle);

            if (email != null) {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                // Email and phone are both tagged as work entries.
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }

            if (phone != null) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            }

            if (skypeUser != null) {
                intent.putExtra(ContactsContract.Intents.Insert.IM_HANDLE, skypeUser);
                // The IM protocol is passed as the custom string "skype" rather than a predefined
                // protocol constant.
                intent.putExtra(ContactsContract.Intents.Insert.IM_PROTOCOL, "skype");
            }

            context.startActivity(intent);
        }
    }

    @Override
    public void onOpenAppStore(String packageName, String link) {
        if (packageName != null) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } else if (link != null) {
            // Empty title because no page name is known for an arbitrary store link.
            openUrlInBrowser(true, link, "");
        }
    }

    @Override
    public void onSendWhatsapp(String phone, String text) {

        // A null or blank phone shares the text through ACTION_SEND in WhatsApp so the user picks
        // the chat; a missing app is silently ignored.
        if (phone == null || phone.trim().equals("")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            sendIntent.setPackage("com.whatsapp");
            try {
                context.startActivity(sendIntent);
            } catch (ActivityNotFoundException ignored) {

            }
        } else {
            PackageManager packageManager = context.getPackageManager();
            Intent i = new Intent(Intent.ACTION_VIEW);
            try {
                // The text is URL-encoded as UTF-8 so spaces and '&' do not break the query, e.g.
                // "hi there" becomes "hi+there"; the phone is appended unchanged.
                String url = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + URLEncoder.encode(text, "UTF-8");
                i.setPackage("com.whatsapp");
                i.setData(Uri.parse(url));
                // resolveActivity is null when no WhatsApp activity handles the link, so nothing
                // launches instead of throwing.
                if (i.resolveActivity(packageManager) != null) {
                    context.startActivity(i);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onSendEmail(String email, String subject, String text) {
        // The mailto scheme limits candidates to email apps, and fromParts places the address as
        // the scheme-specific part.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        selectorIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        selectorIntent.putExtra(Intent.EXTRA_TEXT, text);

        // Wrapping in a chooser titled with the localized string makes the user pick the mail
        // client each time.
        Intent emailIntent = Intent.createChooser(selectorIntent, LocalizationUtils.getString("dialog_email_title"));
        context.startActivity(emailIntent);
    }

    @Override
    public void onProcessCustomSchema(String customScheme, String payload) {

    }

    @Override
    public void onProcessFile(String fileUrl, String appPackage) {

    }

    //***************** URL OPENING *****************

    private void openUrlInBrowser(boolean useInternalPriraLinBrowser, String url, String title) {

        if (useInternalPriraLinBrowser) { // we want to use the internal browser and avoid other apps to take the intent
            // An explicit component intent, so only PriraLinWebActivity can receive it.
            Intent intent = new Intent(context, PriraLinWebActivity.class);
            intent.putExtra(PriraLinWebActivity.TITLE, title);
            intent.putExtra(PriraLinWebActivity.URL, url);
            context.startActivity(intent);
        } else {
            // The system picks any app that handles the URL after scheme rewriting.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(parseAndUpdateUrlScheme(url))));
        }
    }

    private static String parseAndUpdateUrlScheme(String url) {
        try {
            String scheme = url.substring(0, url.indexOf("://")).toLowerCase();
            switch (scheme) {
                case "http":
                case "https":
                    return url;

                case "fb-messenger":
                    if (url.contains("/user-thread/")) {
                        url = url.replace("/user-thread/", "/user/");
                    }
                    return url;

                default:
                    return url;
            }
        } catch (StringIndexOutOfBoundsException e) {
            // A URL without "://" makes indexOf return -1 and substring throw, so it is returned
            // as is.
            e.printStackTrace();
            return url;
        }
    }

    /**
     * Wraps the runtime-permission API; below Android M permissions are granted at install, so no
     * request is needed.
     */
    private static class PermissionHelper {
        /**
         * Request code the host Activity receives in onRequestPermissionsResult.
         */
        static final int PRIRALIN_PERMISSIONS_REQUEST = 100;

        static boolean needsToRequestPermissions(Activity activity, String permission) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }
            return (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED);
        }

        static void requestPermission(Activity activity, String permission) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, PRIRALIN_PERMISSIONS_REQUEST);
        }
    }

    /**
     * Holds the dialog and toast strings in a Spanish map and an English map with the same keys.
     */
    private static class LocalizationUtils {

        private static final Map<String, String> dataES;
        private static final Map<String, String> dataEN;

        static {
            dataES = new HashMap<String, String>();
            dataES.put("link_call_confirm_title", "Realizar llamada");
            dataES.put("link_call_confirm_message", "Querés realizar la llamada a %s?");
            dataES.put("link_call_no_phone", "No se permiten realizar llamadas desde este dispositivo");
            dataES.put("link_call_no_sms", "No se permiten enviar mensajes SMS desde este dispositivo");
            dataES.put("dialog_yes", "SI");
            dataES.put("dialog_no", "NO");
            dataES.put("dialog_ok", "OK");
            dataES.put("dialog_email_title", "Enviar correo");

            dataEN = new HashMap<String, String>();
            dataEN.put("link_call_confirm_title", "Make a call");
            dataEN.put("link_call_confirm_message", "Do you want to make a call to %s?");
            dataEN.put("link_call_no_phone", "This device doesn't support making phone calls");
            dataEN.put("link_call_no_sms", "This device doesn't support sending SMS");
            dataEN.put("dialog_yes", "YES");
            dataEN.put("dialog_no", "NO");
            dataEN.put("dialog_ok", "OK");
            dataEN.put("dialog_email_title", "Send E-mail");
        }

        /**
         * The locale is read on each call, so a language change applies at once; "es" selects
         * Spanish, any other language English, and an unknown key returns null.
         */
        public static String getString(String key) {
            if (Locale.getDefault().getLanguage().equals("es")) {
                return dataES.get(key);
            } else {
                return dataEN.get(key);
            }
        }
    }
}
