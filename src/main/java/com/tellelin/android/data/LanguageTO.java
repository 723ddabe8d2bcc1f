package com.tellelin.android.data;

import java.io.Serializable;

public class LanguageTO implements Serializable {

    private String localName;

    public String getLocalName() {
        return localName;
    }
}
