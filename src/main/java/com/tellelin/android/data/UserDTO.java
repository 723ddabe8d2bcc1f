/*
 * Holds a signed-in user's login data (user name, password and server) along with profile data
 * copied from a UserTO. The login strings start empty instead of null. Equality and the two
 * validity checks use only those three strings; the other fields are copied data.
 */
package com.tellelin.android.data;

import java.io.Serializable;
import java.util.List;

public class UserDTO implements Serializable {
    public static final String ROLE_GLOBAL_ADMIN =  "global_administrator";
    public static final String ROLE_SUPER_OPERATOR = "super_operator";
    /**
     * A fixed serialVersionUID keeps serialized instances readable across class changes that
     * remain compatible.
     */
    private static final long serialVersionUID = -6620631181382398669L;

    private String user;
    private String password;
    private String server;
    private String language;
    private String firstName;
    private String lastName;
    private OrganizationTO mainOrganization;
    private List<String> roles;
    private boolean fromLdap;
    private String userId;

    /**
     * Empty strings instead of null let equals and toString work on a fresh instance, although
     * isCheckable and isValid still report false for it.
     */
    public UserDTO() {
        this.user = "";
        this.password = "";
        this.server = "";
    }


    /**
     * The user name is taken from the e-mail and the numeric user id becomes a string. Password
     * and server stay empty, so the result is not valid until they are set. A null language on the
     * UserTO throws NullPointerException. The roles list and organization are shared by reference.
     */
    public UserDTO(UserTO userTO) {
        this();
        this.userId = Long.toString(userTO.getUserId());
        this.firstName = userTO.getFirstName();
        this.lastName = userTO.getLastName();
        this.roles = userTO.getRoles();
        this.mainOrganization = userTO.getMainOrganization();
        this.language = userTO.getLanguage().getLocalName();
        this.fromLdap = userTO.isFromLdap();
        this.user = userTO.getEmail();

    }

    /**
     * Equal when user, password and server all match; the profile fields and userId are ignored.
     * The argument's getters are dereferenced, so a null field on the other object throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserDTO)) {
            return false;
        }
        UserDTO userDto = (UserDTO)o;
        return !(!userDto.getUser().equals(this.user) ||
                !userDto.getPassword().equals(this.password) ||
                !userDto.getServer().equals(this.server));
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLanguage() {
        return language;
    }

    public String getLastName() {
        return lastName;
    }

    public OrganizationTO getMainOrganization() {
        return mainOrganization;
    }

    public String getPassword() {
        return password;
    }

    public List<String> getRoles() {
        return roles;
    }

    public String getServer() {
        return server;
    }

    public String getUser() {
        return user;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Same test as isValid except that the password is not required.
     */
    public boolean isCheckable() {
        return user != null && server != null
                && !user.isEmpty() && !server.isEmpty();
    }

    public boolean isFromLdap() {
        return fromLdap;
    }

    public boolean isValid() {
        return user != null && password != null && server != null
                && !user.isEmpty() && !password.isEmpty() && !server.isEmpty();
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setFromLdap(boolean fromLdap) {
        this.fromLdap = fromLdap;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMainOrganization(OrganizationTO mainOrganization) {
        this.mainOrganization = mainOrganization;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Joins user and server with "@" and leaves the password out.
     */
    @Override
    public String toString() {
        return user + "@" + server;
    }

}
