/*
 * Loads customer-related data from the server: activable scenarios for one customer, several
 * customer lists, and organization group trees. Each request gets fresh tokens, then runs in a
 * background AsyncTask that reports to a listener on the UI thread. The customer lists share one
 * private getCustomers helper, which wraps each OrganizationTO in an OrganizationGroupTreeTO.
 * getAllCustomers chains two of those lists, view-image access and then alarm zones, and merges
 * them into one list tagged with a CustomerType and sorted by name. Customer-list and group-tree
 * failures arrive as empty lists, while scenario failures use a separate failure callback.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.data.OrganizationTO;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.data.enums.CustomerType;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.filters.GetCustomersListener;
import com.tellelin.android.filters.GetGroupsTreeListener;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.CustomerWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.responses.listeners.GetActivableScenariosWSListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class CustomerWSAsyncTasks extends BaseWSAsyncTasks {

    private static final String TAG = "CustomerWSAsyncTasks";

    public CustomerWSAsyncTasks(Context context) {
        super(context);
    }

    public void getActivableScenarios(long customerId, GetActivableScenariosWSListener callbackTarget) {
        Log.v(TAG, "getActivableScenarios for customer id : " + customerId);
        // The server URL is joined in before formatting and the id fills the %s slot; for example,
        // customer 15 gives .../customers/15/activables-scenarios.
        String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/customers/%s/activables-scenarios", customerId);
        Log.v(TAG, "url for getting activable scenarios : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // As in the customer list requests, a network error still sends the request.
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }
                final String authorizationHeader = "Bearer " + accessToken;
                AsyncTask<Void, Void, List<ScenarioTO>> task = new AsyncTask<Void, Void, List<ScenarioTO>>() {

                    @Override
                    protected List<ScenarioTO> doInBackground(Void... params) {
                        try {
                            String jsonResult = VPRestClient.callRestWS(httpUrl, authorizationHeader);
                            // The parsed list goes straight to onPostExecute; either catch branch
                            // returns null instead.
                            return CustomerWSParsers.parseGetActivableScenariosResponse(jsonResult);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<ScenarioTO> result) {
                        super.onPostExecute(result);
                        // A null result comes from a caught exception or a null parse. The
                        // listener then gets a failure callback that carries no details.
                        if (result != null) {
                            Log.v(TAG, "Get activable scenarios successfully");
                            callbackTarget.onGetActivableScenariosSuccesfully(result);
                        } else {
                            Log.v(TAG, "Activable scenarios couldn't be retrieved");
                            callbackTarget.onGetActivableScenariosFailure();
                        }
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    /**
     * Shared by every customer-list request. methodName is used only to label the log lines.
     */
    private void getCustomers(String url, final String methodName, final GetCustomersListener callbackTarget) {
        Log.v(TAG, methodName);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // A non-network authorization error logs the user out and never calls the
                // listener. In that case the chain in getAllCustomers never reaches its merge
                // step.
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }
                final String authorizationHeader = "Bearer " + accessToken;
                AsyncTask<Void, Void, List<OrganizationTO>> task = new AsyncTask<Void, Void, List<OrganizationTO>>() {

                    @Override
                    protected List<OrganizationTO> doInBackground(Void... params) {
                        try {
                            String jsonResult = VPRestClient.callRestWS(httpUrl, authorizationHeader);
                            return CustomerWSParsers.parseGetOrganizationTOResponse(jsonResult);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<OrganizationTO> result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            Log.v(TAG, methodName + " success.");
                            // Each organization is wrapped one-to-one in a group-tree item, in
                            // server order; an empty server list gives an empty list.
                            List<OrganizationGroupTreeTO> groupTreeTOS = new ArrayList<>();
                            for (OrganizationTO organizationTO : result)
                                groupTreeTOS.add(new OrganizationGroupTreeTO(organizationTO));
                            callbackTarget.handleGetMyCustomers(groupTreeTOS);
                        } else {
                            Log.v(TAG, methodName + " failure.");
                            // Failure goes through the same callback as an empty list, so callers
                            // cannot tell it apart from an empty result. It also lets
                            // getAllCustomers carry on to its merge.
                            callbackTarget.handleGetMyCustomers(Collections.emptyList());
                        }
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    public void getCustomersWithAlarmZones(final GetCustomersListener callbackTarget) {
        Log.v(TAG, "getCustomersWithAlarmZones");
        String url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/customers/customers-with-alarm-zones";
        Log.v(TAG, "url for getting customers with alarm zones : " + url);
        // The label passed in is used only for the helper's log lines.
        getCustomers(url, "getCustomersWithAlarmZones", callbackTarget);
    }

    public void getCustomersWithViewImageAccess(final GetCustomersListener callbackTarget) {
        Log.v(TAG, "getCustomersWithViewImageAccess");
        String url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/customers/customers-with-view-images-access";
        Log.v(TAG, "url for getting customers with view image access : " + url);
        // Same helper as the alarm-zone request; only the path and the log label differ.
        getCustomers(url, "getCustomersWithViewImageAccess", callbackTarget);
    }

    public void getAllCustomers(final GetCustomersListener callbackTarget) {
        Log.v(TAG, "getCustomersWithAlarmZones");
        // The two requests run one after the other. The alarm-zone request starts only after the
        // view-image list has arrived, and the merge runs only after both lists are in. A failed
        // request arrives as an empty list, so the merge still runs.
        getCustomersWithViewImageAccess(cameraGroupTreeTOS -> getCustomersWithAlarmZones(alarmZoneGroupTreeTOS -> {
            List<OrganizationGroupTreeTO> listTemp = new ArrayList<>();
            // Every view-image customer is first tagged CAMERAS, then upgraded to FULL_ACCESS if
            // contains finds it in the alarm-zone list. That match depends on
            // OrganizationGroupTreeTO.equals.
            for (OrganizationGroupTreeTO organizationGroupTreeTOCameras : cameraGroupTreeTOS) {
                organizationGroupTreeTOCameras.setCustomerType(CustomerType.CAMERAS);
                if (alarmZoneGroupTreeTOS.contains(organizationGroupTreeTOCameras)) {
                    organizationGroupTreeTOCameras.setCustomerType(CustomerType.FULL_ACCESS);
                }
                listTemp.add(organizationGroupTreeTOCameras);
            }
            // Alarm-zone customers are tagged ALARM_ZONE and added only when contains does not
            // find them already in the list. For example, view-image [A, B] and alarm-zone [B, C],
            // with B matching in both, give A as CAMERAS, B as FULL_ACCESS and C as ALARM_ZONE.
            for (OrganizationGroupTreeTO organizationGroupTreeTOAlarm: alarmZoneGroupTreeTOS){
                organizationGroupTreeTOAlarm.setCustomerType(CustomerType.ALARM_ZONE);
                if (!listTemp.contains(organizationGroupTreeTOAlarm)){
                    listTemp.add(organizationGroupTreeTOAlarm);
                }
            }
            // Names are lower-cased before comparing, so the order ignores case. Collections.sort
            // is stable, so entries with equal names keep their insertion order, with view-image
            // entries ahead of alarm-zone ones.
            Collections.sort(listTemp, new Comparator<OrganizationGroupTreeTO>() {
                @Override
                public int compare(OrganizationGroupTreeTO o1, OrganizationGroupTreeTO o2) {
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                }
            });
            // The merged, sorted list reaches the caller through the same callback type that
            // single customer lists use.
            callbackTarget.handleGetMyCustomers(listTemp);
        }));
    }

    public void getGroupsTree(final GetGroupsTreeListener callbackTarget) {
        Log.v(TAG, "getGroupsTree");
        String url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/customers/groupstree";
        Log.v(TAG, "url for getting groups tree : " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Like the scenario request, a network error still sends the request.
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }
                final String authorizationHeader = "Bearer " + accessToken;
                AsyncTask<Void, Void, List<OrganizationGroupTreeTO>> task = new AsyncTask<Void, Void, List<OrganizationGroupTreeTO>>() {

                    @Override
                    protected List<OrganizationGroupTreeTO> doInBackground(Void... params) {
                        try {
                            String jsonResult = VPRestClient.callRestWS(httpUrl, authorizationHeader);
                            return CustomerWSParsers.parseGetOrganizationGroupsTreeTOResponse(jsonResult);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<OrganizationGroupTreeTO> result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            Log.v(TAG, "Get groups tree successfully");
                            // A successful result is passed on unchanged, with no wrapping or
                            // sorting.
                            callbackTarget.handleGetGroupsTree(result);
                        } else {
                            Log.v(TAG, "Groups tree couldn't be retrieved");
                            // As with the customer lists, failure is delivered as an empty list
                            // through the same callback.
                            callbackTarget.handleGetGroupsTree(Collections.emptyList());
                        }
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    public void getGroupsTreeForCustomer(Long customerId, final GetGroupsTreeListener callbackTarget) {
        Log.v(TAG, "getGroupsTreeForCustomer");
        // customerId fills the %s slot; a null Long is formatted as the text null.
        String url = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/v1/customers/%s/groupstree", customerId);
        Log.v(TAG, "url for getting groups tree for customer: " + url);
        final HttpUrl httpUrl = HttpUrl.parse(url);
        performActionWithFreshTokens(new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }
                final String authorizationHeader = "Bearer " + accessToken;
                AsyncTask<Void, Void, List<OrganizationGroupTreeTO>> task = new AsyncTask<Void, Void, List<OrganizationGroupTreeTO>>() {

                    @Override
                    protected List<OrganizationGroupTreeTO> doInBackground(Void... params) {
                        try {
                            String jsonResult = VPRestClient.callRestWS(httpUrl, authorizationHeader);
                            // Uses the same parser as getGroupsTree; only the URL and the listener
                            // method differ.
                            return CustomerWSParsers.parseGetOrganizationGroupsTreeTOResponse(jsonResult);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<OrganizationGroupTreeTO> result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            Log.v(TAG, "Get groups tree for customer successfully");
                            callbackTarget.handleGetGroupsTreeForCustomer(result);
                        } else {
                            Log.v(TAG, "Groups tree for customer couldn't be retrieved");
                            // Failure again arrives as an empty list, through the
                            // customer-specific callback.
                            callbackTarget.handleGetGroupsTreeForCustomer(Collections.emptyList());
                        }
                    }
                };
                task.execute();
                tasks.add(task);
            }
        });
    }

    public void getCustomers(final GetCustomersListener callbackTarget) {
        Log.v(TAG, "getCustomers");
        String url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/customers/";
        Log.v(TAG, "url for getting customers : " + url);
        // This public overload takes only a listener and calls the private helper with the plain
        // customers path.
        getCustomers(url, "getCustomers", callbackTarget);
    }

}
