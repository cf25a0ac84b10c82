package com.selvario.nepse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMHelper
{
    /**
     * Extra field for getting the message.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Shared preference key used to check if user has registered.
     */
    public static final String PROPERTY_REG_CHECK = "check_registered";

    /**
     * Shared preference key used to store registration id.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Shared preference key used to store the app version the GCM registration
     * id has been registered for.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Shared preference key used to store the time at which the registration
     * expires.
     */
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

    /**
     * Life-span of the stored registration id: one week.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    /**
     * GCM Sender ID.
     */
    private static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private final String REGISTRATION_URL = System.getProperty("nepse.push", "http://203.0.113.10:7999") + "/nepse/register";

    private GoogleCloudMessaging mGCM;

    /**
     * Context from which this instance was created.
     */
    private Context mContext;

    /**
     * Tag used for logging.
     */
    private String mTag = "GCMHelper";

    /**
     * Constructor expecting a context and the GCM sender id.
     * 
     * @param context
     * @param senderID
     */
    public GCMHelper(Context context, String senderID) {
        mContext = context;
        mSenderId = senderID;
        mGCM = GoogleCloudMessaging.getInstance(mContext);
    }

    /**
     * Set the tag used for logging.
     * 
     * @param tag
     *            the logging tag.
     */
    public void setLogTag(String tag) {
        mTag = tag;
    }

    private String mRegId;
    private String mSenderId;

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration id, app versionCode, and expiration time in the
     * application's shared preferences, then registers the id on our server.
     */
    public void registerBackground() {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                Log.d("YP: sender id", mSenderId + "this id");
                String msg = "";
                try {
                    if (mGCM == null) {
                        mGCM = GoogleCloudMessaging.getInstance(mContext);
                    }
                    mRegId = mGCM.register(mSenderId);
                    msg = "Device registered, registration id=" + mRegId;
                    setRegistrationId(mContext, mRegId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(mTag, msg);
                if (mRegId != null) {
                    register(REGISTRATION_URL);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Store registration id, app versionCode and registration expiration time
     * in shared prefs.
     * 
     * @param context
     *            application's context.
     * @param regId
     *            registration id
     */
    private void setRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.v(mTag, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putString("project", mSenderId);
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        Log.v(mTag, "Setting registration expiry time to " + new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }

    /**
     * Checks if the registration has expired.
     * 
     * @return true if the registration has expired.
     */
    private boolean isRegistrationExpired() {
        // checks if the information is not stale
        SharedPreferences prefs = getGCMPreferences(mContext);
        long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(StartingPlace.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Gets the current registration id for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     * 
     * @return registration id, or empty string if the registration is not
     *         complete.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            registrationId = "";
        } else {
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion || isRegistrationExpired()) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * Method to register this device ID against our server.
     * 
     * @param registrationUrl URL for which registration is to be done.
     */
    public void register(String registrationUrl) {
        Log.i(mTag, "registering device (regId = " + mRegId + ")");
        JSONObject registerData = new JSONObject();

        try {
            registerData.put("registration_id", mRegId);
            registerData.put("os", "android");
            registerData.put("project_id", mSenderId);
        } catch (JSONException e) {
            Log.e(mTag, "error while creating registration json object");
            e.printStackTrace();
        }

        new RegisterForNotificationTask(registrationUrl).execute(registerData);
    }

    /**
     * Async Task to register for notifications.
     */
    private class RegisterForNotificationTask extends AsyncTask<JSONObject, Void, String> {
        private String mUrl;

        public RegisterForNotificationTask(String url) {
            mUrl = url;
        }

        @Override
        protected String doInBackground(JSONObject... params) {
            JSONObject registrationData = params[0];
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(mUrl);
            try {
                StringEntity se = new StringEntity(registrationData.toString());
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setEntity(se);
                HttpResponse response = client.execute(post);
                Log.i("status", "successful");
                Log.i(mTag, response.getStatusLine().toString());
                return EntityUtils.toString(response.getEntity());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(mContext, result + " Roger that", Toast.LENGTH_SHORT).show();
            if (result != null && result.length() > 3) {
                SharedPreferences prefs = getGCMPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PROPERTY_REG_CHECK, "true");
                editor.commit();
            }
        }

    }

}
