/*
 * Serializable bean describing a user account as a server would provide it: a numeric id, names,
 * e-mail, language, phone number, LDAP flag, main and other organizations, and role names. It has
 * no logic; UserDTO(UserTO) copies some of these fields and reshapes them.
 */
package com.tellelin.android.data;

import java.io.Serializable;
import java.util.List;

public class UserTO implements Serializable {

    /**
     * A primitive long, so it reads 0 when unset; UserDTO stores it as a decimal string.
     */
    private long userId;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * UserDTO dereferences this value to get a local name, so a UserTO passed there needs a
     * non-null language.
     */
    private LanguageTO language;
    private String phoneNumber;
    private boolean fromLdap;
    private OrganizationTO mainOrganization;
    /**
     * Kept separate from mainOrganization. UserDTO copies only the main organization, so this list
     * is lost in that conversion.
     */
    private List<OrganizationTO> organizations;
    /**
     * Role names as plain strings; UserDTO shares this same list instance rather than copying it.
     */
    private List<String> roles;

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public LanguageTO getLanguage() {
        return language;
    }

    public String getLastName() {
        return lastName;
    }

    public OrganizationTO getMainOrganization() {
        return mainOrganization;
    }

    public List<OrganizationTO> getOrganizations() {
        return organizations;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public List<String> getRoles() {
        return roles;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isFromLdap() {
        return fromLdap;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setFromLdap(boolean fromLdap) {
        this.fromLdap = fromLdap;
    }

    public void setLanguage(LanguageTO language) {
        this.language = language;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMainOrganization(OrganizationTO mainOrganization) {
        this.mainOrganization = mainOrganization;
    }

    public void setOrganizations(List<OrganizationTO> organizations) {
        this.organizations = organizations;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

}
