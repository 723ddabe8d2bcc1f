/*
 * Talks to the server's push-device endpoints to read, register, unregister and update the
 * notification settings of this device. Each public method builds a URL under
 * /vms-portal/vms-api/v1/push and asks the inherited performActionWithFreshTokens for an access
 * token. On an authorization error that is not a network error it logs the user out; otherwise it
 * starts an AsyncTask and adds it to the inherited tasks collection. The background step does the
 * HTTP call and the Gson work, then onPostExecute reports to the listener on the main thread,
 * where a null result means failure. getPushDeviceRemote also writes what it gets into
 * PushManager's local settings.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.VPApplication;
import com.tellelin.android.data.MobileDeviceTO;
import com.tellelin.android.data.PushSettingsDTO;
import com.tellelin.android.data.enums.PushDeviceType;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.responses.data.CollectionResponse;
import com.tellelin.android.network.rest.responses.data.LongResponse;
import com.tellelin.android.network.rest.responses.data.MobileDeviceTOResponse;
import com.tellelin.android.push.PushManager;
import com.tellelin.android.push.PushRegistrationListener;
import com.tellelin.android.push.PushSettingsListener;
import com.tellelin.android.push.PushUnregistrationListener;

import java.io.IOException;
import java.util.Collection;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class PushWSAsyncTasks extends BaseWSAsyncTasks
{
    /**
     * Shared with the static nested task classes through getTag().
     */
    private static final String TAG = "PushWSAsyncTasks";

    /**
     * Obtained in the constructor; in this class only getPushDeviceRemote uses it, to store or
     * read local push settings.
     */
    private final PushManager pushManager;

    /**
     * Being static, the task holds no reference to the outer object; everything it needs arrives
     * through the constructor and stays in final fields. It PUTs the new notification types and
     * reports the set the server returns.
     */
    public static class UpdatePushSettingAsyncTask extends AsyncTask<Void, Void, Collection<String>>
    {
        private final PushSettingsDTO pushSettingsDTO;
        private final HttpUrl httpUrl;
        private final String bearerAuth;
        private final String updatedPushKey;
        private final PushSettingsListener callbackTarget;

        public UpdatePushSettingAsyncTask(PushSettingsDTO pushSettingsDTO, HttpUrl httpUrl, String bearerAuth, String updatedPushKey, PushSettingsListener callbackTarget)
        {
            this.pushSettingsDTO = pushSettingsDTO;
            this.httpUrl = httpUrl;
            this.bearerAuth = bearerAuth;
            this.updatedPushKey = updatedPushKey;
            this.callbackTarget = callbackTarget;
        }

        @Override
        protected Collection<String> doInBackground(Void... params)
        {
            // The body is the settings' string set serialized by Gson, the same form
            // RegisterDeviceAsyncTask sends as notification types.
            String requestBodyJSON = new Gson().toJson(pushSettingsDTO.toStringSet());
            try
            {
                String responseData = VPRestClient.callPutRestWS(httpUrl, requestBodyJSON, bearerAuth);

                // If Gson yields no object, the NullPointerException is caught by the general
                // catch below; if the object has no data, null is returned. Both end in the
                // failure callback.
                CollectionResponse<String> collectionResponse = new Gson().fromJson(responseData, CollectionResponse.class);
                return collectionResponse.getData();
            }
            catch (VPRestCallException e)
            {
                Log.e(PushWSAsyncTasks.getTag(), "Error data will be parsed", e);
                ErrorParsers.parseError(e.getJsonData());
            }
            catch (IOException e)
            {
                Log.e(PushWSAsyncTasks.getTag(), "Could not call the WS : " + e.getMessage(), e);
            }
            catch (Exception e)
            {
                Log.e(PushWSAsyncTasks.getTag(), "Error : " + e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Collection<String> stringCollection)
        {
            super.onPostExecute(stringCollection);

            if (stringCollection != null)
            {
                Log.v(PushWSAsyncTasks.getTag(), "Register push done successfully");
                // The listener may be null, and both branches check it before calling.
                if (callbackTarget != null)
                {
                    // The listener gets settings rebuilt from the server's reply, not the ones
                    // that were sent.
                    callbackTarget.onPushSettingsUpdateSuccessfully(new PushSettingsDTO(stringCollection));
                }
            }
            else
            {
                Log.e(PushWSAsyncTasks.getTag(), "Unregister push error");
                if (callbackTarget != null)
                {
                    // On failure only the key passed in as updatedPushKey is reported back.
                    callbackTarget.onPushSettingsUpdateFailed(updatedPushKey);
                }
            }
        }
    }

    /**
     * Static task that PUTs to an unregister URL and expects a number back inside a LongResponse.
     */
    public static class UnregisterDeviceAsyncTask extends AsyncTask<Void, Void, Long>
    {
        private final String bearerAuth;
        private final HttpUrl httpUrl;
        private final long deviceId;
        private final PushUnregistrationListener callbackTarget;

        public UnregisterDeviceAsyncTask(String bearerAuth, String url, long deviceId, PushUnregistrationListener callbackTarget)
        {
            this.bearerAuth = bearerAuth;
            // Unlike the other tasks, this one takes the URL as text and parses it itself.
            this.httpUrl = HttpUrl.parse(url);
            this.deviceId = deviceId;
            this.callbackTarget = callbackTarget;
        }

        @Override
        protected Long doInBackground(Void... params)
        {
            try
            {
                // The PUT is sent with a null body.
                String responseData = VPRestClient.callPutRestWS(httpUrl, null, bearerAuth);

                LongResponse longResponse = new Gson().fromJson(responseData, LongResponse.class);
                return longResponse.getData();
            }
            catch (VPRestCallException e)
            {
                Log.e(PushWSAsyncTasks.getTag(), "Error data will be parsed", e);
                ErrorParsers.parseError(e.getJsonData());
            }
            catch (IOException e)
            {
                Log.e(PushWSAsyncTasks.getTag(), "Could not call the WS : " + e.getMessage(), e);
            }
            catch (Exception e)
            {
                Log.e(PushWSAsyncTasks.getTag(), "Error : " + e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long nrDevicesRemoved)
        {
            super.onPostExecute(nrDevicesRemoved);

            if (nrDevicesRemoved != null)
            {
                Log.v(PushWSAsyncTasks.getTag(), "Unregister push done successfully " + nrDevicesRemoved);
                // The Long is unboxed and compared by value with the device id: for device 12 a
                // reply of 12 logs nothing, while a reply of 1 logs the mismatch. Either way the
                // call counts as a success.
                if (nrDevicesRemoved != deviceId)
                {
                    Log.e(PushWSAsyncTasks.getTag(), "Response from REST api is not the same as device id. " +
                            "Device id " + deviceId + " removed api " + nrDevicesRemoved);
                }
                if (callbackTarget != null)
                {
                    callbackTarget.onUnregisterPushDeviceDoneSuccessfully();
                }
            }
            else
            {
                Log.e(PushWSAsyncTasks.getTag(), "Unregister push error");
                if (callbackTarget != null)
                {
                    callbackTarget.onUnregisterPushDeviceError();
                }
            }
        }
    }

    /**
     * Static task that POSTs a MobileDeviceTO describing this install and reports the device
     * record the server returns.
     */
    public static class RegisterDeviceAsyncTask extends AsyncTask<Void, Void, MobileDeviceTO>
    {
        private final long deviceId;
        private final String bearerAuth;
        private final PushSettingsDTO pushSettings;
        private final String registrationId;
        private final UserManager userManager;
        private final HttpUrl httpUrl;
        private final PushRegistrationListener callbackTarget;

        public RegisterDeviceAsyncTask(long deviceId, String registrationId, PushSettingsDTO pushSettings,
                                       UserManager userManager, HttpUrl httpUrl, String bearerAuth, PushRegistrationListener callbackTarget)
        {
            this.deviceId = deviceId;
            this.registrationId = registrationId;
            this.pushSettings = pushSettings;
            this.userManager = userManager;
            this.httpUrl = httpUrl;
            this.bearerAuth = bearerAuth;
            this.callbackTarget = callbackTarget;
        }

        @Override
        protected MobileDeviceTO doInBackground(Void... params)
        {
            // The fields come from VPApplication constants and android.os.Build (MODEL, DEVICE,
            // VERSION.RELEASE), and the id passed in is sent as the device id.
            MobileDeviceTO mobileDeviceTO = new MobileDeviceTO();
            mobileDeviceTO.setAlertAvailable(true);
            mobileDeviceTO.setAppId(VPApplication.APP_ID);
            mobileDeviceTO.setAppVersion(String.valueOf(VPApplication.APP_VERSION));
            mobileDeviceTO.setDeviceModel(Build.MODEL);
            mobileDeviceTO.setDeviceName(Build.DEVICE);
            mobileDeviceTO.setOsVersion(Build.VERSION.RELEASE);
            mobileDeviceTO.setDeviceType(PushDeviceType.ANDROID);
            mobileDeviceTO.setDeviceId(deviceId);
            mobileDeviceTO.setRegistrationId(registrationId);
            // Explicit settings win; when none are given, settings are derived from the user's
            // roles, read here on the background thread.
            PushSettingsDTO pushSettingsDTO = (pushSettings != null) ?
                    pushSettings :
                    new PushSettingsDTO(userManager.getRoles());
            mobileDeviceTO.setNotificationTypes(pushSettingsDTO.toStringSet());

            String requestBodyJSON = new Gson().toJson(mobileDeviceTO);

            try
            {
                String responseData = VPRestClient.callPostRestWS(httpUrl, requestBodyJSON, bearerAuth);

                // The parsed reply is not null-checked; a null reply throws inside the try, and
                // the general catch turns that into a null result.
                MobileDeviceTOResponse mobileDeviceTOResponse = new Gson().fromJson(responseData, MobileDeviceTOResponse.class);
                MobileDeviceTO mobileDeviceTOResponseData = mobileDeviceTOResponse.getData();
                return mobileDeviceTOResponseData;
            }
            catch (VPRestCallException e)
            {
                Log.e(PushWSAsyncTasks.getTag(), "Error data will be parsed", e);
                ErrorParsers.parseError(e.getJsonData());
            }
            catch (IOException e)
            {
                Log.e(PushWSAsyncTasks.getTag(), "Could not call the WS : " + e.getMessage(), e);
            }
            catch (Exception e)
            {
                Log.e(PushWSAsyncTasks.getTag(), "Error : " + e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(MobileDeviceTO mobileDeviceTOResponseData)
        {
            super.onPostExecute(mobileDeviceTOResponseData);

            if (mobileDeviceTOResponseData != null)
            {
                Log.v(PushWSAsyncTasks.getTag(), "Register push done successfully");
                if (callbackTarget != null)
                {
                    // The listener receives the object parsed from the server's reply, not the one
                    // that was sent.
                    callbackTarget.onPushRegistrationSuccess(mobileDeviceTOResponseData);
                }
            }
            else
            {
                Log.e(PushWSAsyncTasks.getTag(), "Unregister push error");
                if (callbackTarget != null)
                {
                    callbackTarget.onPushRegistrationFailure();
                }
            }
        }
    }

    public PushWSAsyncTasks(Context context)
    {
        super(context);
        pushManager = PushManager.getInstance(context);
    }



    public void getPushDeviceRemote(long mobileDeviceId, final PushSettingsListener callbackTarget)
    {
        Log.v(TAG, "get push device " + mobileDeviceId);

        // For an id of zero or less no request is made: an empty PushSettingsDTO is stored locally
        // under that id, and the method returns.
        if (mobileDeviceId <= 0)
        {
            PushSettingsDTO pushSettingsDTO = new PushSettingsDTO();
            pushManager.updateLocalPushSettings(pushSettingsDTO, mobileDeviceId, callbackTarget);
            return;
        }
        // With id 5 the URL ends in /vms-portal/vms-api/v1/push/5; this path has no /app segment,
        // unlike the heatmap and attendance endpoints.
        String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/push/%s", mobileDeviceId);
        Log.v(TAG, "url for getting push device : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);

        performActionWithFreshTokens(new AuthState.AuthStateAction()
        {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex)
            {
                // Only a non-network authorization error logs out, and in that case no listener is
                // called.
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code)
                {
                    userManager.logout();
                }
                else
                {
                    final String bearerAuth = "Bearer " + accessToken;

                    // VPRestCallException, IOException and an unreadable or empty answer lead to a
                    // null result and the "not accessible" path.
                    AsyncTask<Void, Void, MobileDeviceTO> getPushSettingsTask = new AsyncTask<Void, Void, MobileDeviceTO>()
                    {
                        @Override
                        protected MobileDeviceTO doInBackground(Void... params)
                        {
                            try
                            {
                                String responseData = VPRestClient.callRestWS(httpUrl, bearerAuth);

                                MobileDeviceTOResponse mobileDeviceTOResponse = new Gson().fromJson(responseData, MobileDeviceTOResponse.class);
                                MobileDeviceTO mobileDeviceTOResponseData = mobileDeviceTOResponse == null ? null : mobileDeviceTOResponse.getData();
                                return mobileDeviceTOResponseData;
                            }
                            catch (JsonParseException e)
                            {
                                Log.e(TAG, "Could not read the answer : " + e.getMessage(), e);
                            }
                            catch (VPRestCallException e)
                            {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            }
                            catch (IOException e)
                            {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(MobileDeviceTO mobileDeviceTOResponseData)
                        {
                            super.onPostExecute(mobileDeviceTOResponseData);

                            Log.v(TAG, "Getting push device done successfully");
                            if (mobileDeviceTOResponseData != null)
                            {
                                // On success PushManager stores the server's settings under the
                                // device id taken from the reply, and it is handed the listener.
                                pushManager.updateLocalPushSettings(mobileDeviceTOResponseData.toPushSettingsDTO(),
                                        mobileDeviceTOResponseData.getDeviceId(),
                                        callbackTarget);
                            }
                            else
                            {
                                // notify if there are no remote push settings
                                if (callbackTarget != null)
                                {
                                    // The listener still receives the locally stored settings in
                                    // place of remote ones.
                                    callbackTarget.onRemotePushSettingsNotAccessible(
                                            pushManager.getLocalDeviceSettings());
                                }
                            }
                        }
                    };
                    getPushSettingsTask.execute();
                    tasks.add(getPushSettingsTask);
                }
            }
        });
    }

    /**
     * oldDeviceId travels in the request body as the device id; the URL itself carries no id and
     * ends with a slash.
     */
    public void registerDevice(final long oldDeviceId, final String registrationId, final PushSettingsDTO pushSettings, final PushRegistrationListener callbackTarget)
    {
        Log.v(TAG, "RegisterDevice " + oldDeviceId);

        String url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/push/";
        Log.v(TAG, "Url for register push device : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);

        // The lambda implements AuthState.AuthStateAction and follows the same logout rule as
        // getPushDeviceRemote.
        performActionWithFreshTokens((accessToken, idToken, ex) -> {
            if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code)
            {
                userManager.logout();
            }
            else
            {
                String bearerAuth = "Bearer " + accessToken;

                // userManager is passed in so the task can derive settings from the user's roles
                // when pushSettings is null.
                AsyncTask<Void, Void, MobileDeviceTO> registerDeviceTask = new RegisterDeviceAsyncTask(oldDeviceId,
                        registrationId, pushSettings, userManager, httpUrl, bearerAuth, callbackTarget);
                registerDeviceTask.execute();
                tasks.add(registerDeviceTask);
            }
        });
    }

    public void unregisterDevice(final long deviceId, final PushUnregistrationListener callbackTarget)
    {
        Log.v(TAG, "UnregisterDevice");

        // With device 12 the URL ends in /push/12/unregister; it stays a String and is parsed
        // inside the task.
        final String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/push/%s/unregister",
                deviceId);
        Log.v(TAG, "Url for unregister push device : " + url);

        performActionWithFreshTokens((accessToken, idToken, ex) -> {
            if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code)
            {
                userManager.logout();
            }
            else
            {
                String bearerAuth = "Bearer " + accessToken;

                AsyncTask<Void, Void, Long> unregisterDeviceTask = new UnregisterDeviceAsyncTask(
                        bearerAuth, url, deviceId, callbackTarget);
                unregisterDeviceTask.execute();
                tasks.add(unregisterDeviceTask);
            }
        });
    }

    /**
     * updatedKey is not sent to the server; it is only handed back to onPushSettingsUpdateFailed
     * when the update does not succeed.
     */
    public void updatePushSetting(final long deviceId, final String updatedKey,
                                  final PushSettingsDTO pushSettingsDTO, final PushSettingsListener callbackTarget)
    {
        Log.v(TAG, "updatePushSetting " + deviceId);

        // With device 5 the URL ends in /push/5/notification.
        String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/push/%s" +
                "/notification", deviceId);
        Log.v(TAG, "url for update push device : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);

        performActionWithFreshTokens((accessToken, idToken, ex) -> {
            if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code)
            {
                userManager.logout();
            }
            else
            {
                final String bearerAuth = "Bearer " + accessToken;

                AsyncTask<Void, Void, Collection<String>> updatePushSettingTask = new UpdatePushSettingAsyncTask(
                        pushSettingsDTO, httpUrl, bearerAuth, updatedKey, callbackTarget);
                updatePushSettingTask.execute();
                tasks.add(updatePushSettingTask);
            }
        });
    }

    /**
     * Gives the static nested task classes the outer class's log tag.
     */
    private static String getTag()
    {
        return TAG;
    }
}
