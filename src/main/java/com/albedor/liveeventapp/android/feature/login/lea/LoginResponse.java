/*
 * Carries the user fields of an account reply on top of whatever BaseResponse holds: user name,
 * end-user id, first and last name, gender, and the type, token and user id of a social-media
 * login. Each of the eight fields is a string with a plain getter and setter. Nothing is checked
 * or derived, so a field stays null when it was never set or the reply left it out.
 */
package com.albedor.liveeventapp.android.feature.login.lea;

import com.albedor.liveeventapp.android.base.backend_service.BaseResponse;

/**
 * Response of the account calls, also used to hold the logged in user.
 */
public class LoginResponse extends BaseResponse {
    private String username;
    private String endUserId;
    private String firstName;
    private String lastName;
    private String gender;
    /**
     * The three social-media fields are set independently, and nothing here ties a token or user
     * id to the type stored beside it.
     */
    private String socialMediaType;
    private String socialMediaToken;
    private String socialMediaUserId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEndUserId() {
        return endUserId;
    }

    public void setEndUserId(String endUserId) {
        this.endUserId = endUserId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSocialMediaType() {
        return socialMediaType;
    }

    public void setSocialMediaType(String socialMediaType) {
        this.socialMediaType = socialMediaType;
    }

    public String getSocialMediaToken() {
        return socialMediaToken;
    }

    public void setSocialMediaToken(String socialMediaToken) {
        this.socialMediaToken = socialMediaToken;
    }

    public String getSocialMediaUserId() {
        return socialMediaUserId;
    }

    public void setSocialMediaUserId(String socialMediaUserId) {
        this.socialMediaUserId = socialMediaUserId;
    }
}
