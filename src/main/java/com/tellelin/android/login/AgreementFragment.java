/*
 * Shows the terms-of-use page in an alert dialog with accept and refuse buttons, and reports the
 * user's choice to the hosting activity through UserAgreementsListener. The page is a local HTML
 * asset chosen by language and terms version. onAttach captures the activity as the listener
 * before onCreateDialog builds the dialog, and each button hands this fragment back so the
 * listener can dismiss it.
 */
package com.tellelin.android.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.tellelin.android.R;

public class AgreementFragment extends DialogFragment {

    /**
     * Set in onAttach from the hosting activity; if that activity does not implement the
     * interface, the cast failure is only printed and this stays null.
     */
    private UserAgreementsListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (UserAgreementsListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View agreementView = inflater.inflate(R.layout.fragment_user_agreement, null);

        WebView agreementWebView = agreementView.findViewById(R.id.agreement_webview);
        String baseUrl = "file:///android_asset/";
        String languageTag = getResources().getString(R.string.language_tag);
        // The file name joins the language tag, a fixed middle part and the terms version, so a
        // tag of en and a version of 3 load en_useragreement3.html from the app's assets.
        String fileName = languageTag + "_useragreement" + getResources().getString(R.string.tos_version) + ".html";
        agreementWebView.loadUrl(baseUrl + fileName);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(agreementView);
        // The dialog does not close itself here; the listener receives this fragment and is
        // expected to dismiss it.
        builder.setPositiveButton(R.string.agreement_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mListener.onAgreementAccepted(AgreementFragment.this);
            }
        });
        builder.setNegativeButton(R.string.agreement_refuse, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mListener.onAgreementRefused(AgreementFragment.this);
            }
        });
        builder.setView(agreementView);
        return builder.create();
    }

}
