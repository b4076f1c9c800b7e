// Part of the sign-in stand-ins (Google, Facebook sign-in are not rebuilt): the user they sign in,
// read from stubs/signin/user.properties or the file named by the system property stubs.signin.user.
package com.quasavia.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SignInUser {
    public final String name;
    public final String email;
    /** yyyy-MM-dd, or empty */
    public final String birthday;
    /** male, female or empty */
    public final String gender;
    public final boolean cancel;
    /** The Facebook profile (Graph "me") request fails, as without network */
    public final boolean profileError;

    private SignInUser(Properties p) {
        name = p.getProperty("name", "");
        email = p.getProperty("email", "");
        birthday = p.getProperty("birthday", "");
        gender = p.getProperty("gender", "");
        cancel = Boolean.parseBoolean(p.getProperty("cancel", "false"));
        profileError = Boolean.parseBoolean(p.getProperty("profileError", "false"));
    }

    public static SignInUser read() {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.signin.user", "stubs/signin/user.properties"))) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("sign-in stand-in: no user file", e);
        }
        return new SignInUser(properties);
    }
}
