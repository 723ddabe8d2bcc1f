/*
 * Stores and looks up user credentials as Android accounts of one configured type, keeping each
 * account's server address in its user data under a single key. getInstance must be called first
 * with a Context, because it fills the shared AccountManager and account type that every other
 * method uses. saveUser calls checkIfUserExists so that a user and server pair is added only once,
 * and getUserDTOFromAccount reads an account back into a UserDTO.
 */
package com.tellelin.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tellelin.android.R;
import com.tellelin.android.data.UserDTO;

public class VPAccountManager {

    private static final String LOG_TAG = "VPAccountManager";

    private static final String SERVER_TAG = "vp_server_bundle";

    private static VPAccountManager instance;
    private static AccountManager acm;
    private static String accountType;

    /**
     * Lazy singleton: the context is used only on the first call, and contexts passed on later
     * calls are ignored.
     */
    public static VPAccountManager getInstance(Context context) {
        if (instance==null) {
            instance = new VPAccountManager();
            acm = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            accountType = context.getString(R.string.authenticator_account_type);
        }

        return instance;
    }

    public Account checkIfUserExists(UserDTO dto) {
        // When the DTO is not checkable, no scan is done and null is returned, so saveUser goes on
        // to add the account.
        if (dto.isCheckable()) {
            for (Account a : acm.getAccountsByType(accountType)) {
                if (a.name.equalsIgnoreCase(dto.getUser()) &&
                        acm.getUserData(a, SERVER_TAG).equalsIgnoreCase(dto.getServer())) {
                    return a;
                }
            }
        }
        return null;
    }

    public UserDTO getUserDTOFromAccount(Account acc) {
        if (acc!=null ) {
            String password = acm.getPassword(acc);

            // The method returns null unless the account has both a password and a stored server.
            if (password!=null) {
                String server = acm.getUserData(acc, SERVER_TAG);

                if (server!=null) {
                    UserDTO dto = new UserDTO();
                    dto.setUser(acc.name);
                    dto.setPassword(password);
                    dto.setServer(server);

                    return dto;
                }
            }
        }

        return null;
    }

    public boolean saveUser(UserDTO user) {
        try {
            if (checkIfUserExists(user)==null) {
                Account acc = new Account(user.getUser(), accountType);
                Bundle bundle = new Bundle();
                bundle.putString(SERVER_TAG, user.getServer());
                boolean added = acm.addAccountExplicitly(acc, user.getPassword(), bundle);

                if (!added) {
                    // Account was not added, so store the server explicitly
                    acm.setUserData(acc, SERVER_TAG, user.getServer());
                }
            }

            // The method returns true whether the account was added, already existed, or was
            // updated; it returns false only when an exception is caught.
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getLocalizedMessage(), e);
        }

        return false;
    }

    private VPAccountManager() {

    }
}
