/*
 * Holds one user's name, password and role list in memory. The list passed in or created is kept
 * without a copy, so getRoles returns the live list and changes made through it show up here.
 */
package com.gx;

import java.util.ArrayList;
import java.util.Collections;

public class UserInfo {

    private String              name;
    private ArrayList<String>   roles;
    private String              passwd;

    public UserInfo(String name) {
        // A name alone also becomes the password and, through the next constructor, the only role.
        this(name, name);
    }

    // the user name doubles as the only role
    public UserInfo(String name, String passwd) {
        this(name, new ArrayList<String>(Collections.singletonList(name)), passwd);
    }

    public UserInfo(String name, ArrayList<String> roles, String passwd) {
        super();
        this.name = name;
        this.roles = roles;
        this.passwd = passwd;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getRoles() {
        return roles;
    }

    public String getPasswd() {
        return passwd;
    }
    
    public void setName (String name) {
        // Setters reject null, while the constructors accept it unchecked.
        if (null == name) throw new NullPointerException();
        this.name=name;
    }
    
    public void setRoles (ArrayList<String> roles) {
        if (null == roles) throw new NullPointerException();
        this.roles=roles;        
    }
    
    public boolean addRole(String roleadd) {
        // ArrayList add returns true and allows duplicates; removeRole removes only the first
        // match.
        return (roles.add(roleadd));
    }
    
    public boolean removeRole(String roledel) {
        return(roles.remove(roledel));
    }
    
    public void setPasswd(String passwd) {
        if (null == passwd) throw new NullPointerException();
        this.passwd = passwd;
    }
    
    /**
     * Joins the name and each role with a comma and space, such as name, admin, user for two
     * roles.
     */
    public String toString() {
        String myreturn = name;
        for (int i=0; i<roles.size(); i++) {
            myreturn += ", ";
            myreturn+=roles.get(i);
        }
        return(myreturn);
    }

}
