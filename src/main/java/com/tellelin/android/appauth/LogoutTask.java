/*
 * Sends the logout request as a form-encoded POST on a background thread and reports only success
 * or failure to the callback. doInBackground builds the connection, headers and body from the
 * LogoutRequest, then parses the response as JSON. Any IOException or JSONException is stored in
 * mException instead of being thrown. onPostExecute runs afterwards on the main thread and uses
 * that field alone to choose the callback's flag, so the parsed JSON is not passed on.
 */
package com.tellelin.android.appauth;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.internal.Logger;
import net.openid.appauth.internal.UriUtil;

import org.json.JSONException;
import org.json.JSONObject;

    /**
     * Task that makes a Logout request.
     */
    public class LogoutTask extends AsyncTask<Void, Void, JSONObject> {

        private LogoutRequest mRequest;
        private ClientAuthentication mClientAuthentication;
        private AuthorizationException mException;
        private  final ConnectionBuilder mConnectionBuilder;
        private LogoutResponseCallback mCallback;


        LogoutTask(LogoutRequest request, ConnectionBuilder connectionBuilder,
                           LogoutResponseCallback callback) {
            mRequest = request;
            // The authentication is fixed to NoClientAuthentication, so any client headers or
            // parameters added below come only from what that class returns for clientId.
            mClientAuthentication = NoClientAuthentication.INSTANCE;
            mConnectionBuilder = connectionBuilder;
            mCallback = callback;
        }

        /**
         * Sets the Accept header to JSON unless one is already set.
         */
        private void addJsonToAcceptHeader(URLConnection conn) {
            // isEmpty treats both null and "" as unset, so an Accept value that is already set is
            // kept.
            if (TextUtils.isEmpty(conn.getRequestProperty("Accept"))) {
                conn.setRequestProperty("Accept", "application/json");
            }
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            InputStream is = null;
            try {
                HttpURLConnection conn = mConnectionBuilder.openConnection(mRequest.logoutEndpoint);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                addJsonToAcceptHeader(conn);
                conn.setDoOutput(true);

                Map<String, String> headers = mClientAuthentication.getRequestHeaders(mRequest.clientId);
                // A null header map is allowed, and in that case no extra headers are set.
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }

                // getRequestParameters builds a new map on each call, so putAll does not change
                // the request; client parameters replace any request parameters with the same key.
                Map<String, String> parameters = mRequest.getRequestParameters();
                Map<String, String> clientAuthParams = mClientAuthentication.getRequestParameters(
                        mRequest.clientId);
                if (clientAuthParams != null) {
                    parameters.putAll(clientAuthParams);
                }
                String queryData = UriUtil.formUrlEncode(parameters);
                // The length is taken from the encoded string before it is written to the
                // connection's output stream.
                conn.setRequestProperty("Content-Length", String.valueOf(queryData.length()));
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(queryData);
                // Flushing sends the body; the getResponseCode call that follows then waits for
                // the server's reply.
                wr.flush();

                // Non-2xx responses are read from the error stream, so a JSON error body still
                // parses; any body that is not JSON, or no body at all, records a JSON error.
                if (conn.getResponseCode() >= 200
                        && conn.getResponseCode() < 300) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }

                // A missing stream becomes "", which the JSONObject constructor rejects, so the
                // method ends in the JSON error branch.
                String response = is == null ? "" : AppAuthUtils.readInputStream(is);
                return new JSONObject(response);
            } catch (IOException ex) {
                Logger.debugWithStack(ex, "Failed to complete exchange request");
                mException = AuthorizationException.fromTemplate(
                        AuthorizationException.GeneralErrors.NETWORK_ERROR,
                        ex);
            } catch (JSONException ex) {
                Logger.debugWithStack(ex, "Failed to complete exchange request");
                mException = AuthorizationException.fromTemplate(
                        AuthorizationException.GeneralErrors.JSON_DESERIALIZATION_ERROR,
                        ex);
            } finally {
                // The response stream is closed on every path, including after an exception;
                // closeQuietly skips null.
                AppAuthUtils.closeQuietly(is);
            }
            // This line is reached only after a caught exception, so a null result always comes
            // with mException set.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // A non-2xx reply with a JSON body parses without error and is reported as true; the
            // flag reflects only whether an exception was caught.
            if (mException != null) {
                mCallback.logoutComplete(false);
            } else {
                mCallback.logoutComplete(true);
            }
        }
    }
