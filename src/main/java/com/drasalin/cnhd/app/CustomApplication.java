/*
 * Holds a user name and a session id as plain mutable fields on the app-wide Application, readable
 * by any component; both start null and last only as long as the process.
 */
package com.drasalin.cnhd.app;

import android.app.Application;

public class CustomApplication extends Application {

    private String username;
    private String sessionid;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }
}
