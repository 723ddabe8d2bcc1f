package com.tellelin.android.login;

import android.app.DialogFragment;

/**
 * The user's answer to the user agreement.
 */
public interface UserAgreementsListener {
    void onAgreementAccepted(DialogFragment dialog);

    void onAgreementRefused(DialogFragment dialog);
}
