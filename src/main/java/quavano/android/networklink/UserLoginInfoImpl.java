/*
 * Holds what a service learned about a user: the owning service, fixed in the constructor, and a
 * name and an image URL set through setters, while every other UserLoginInfo getter returns null.
 */
package quavano.android.networklink;

import quavano.android.networklink.interfaces.Service;
import quavano.android.networklink.interfaces.UserLoginInfo;

/**
 * Login info that a service fills in for a user it has found; fields left unset stay null.
 */
public class UserLoginInfoImpl implements UserLoginInfo {
    private final Service service;
    private String name;
    private String imageURL;

    public UserLoginInfoImpl(Service service) {
        this.service = service;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    @Override
    public Service getService() {
        return service;
    }

    @Override
    public String getAccountID() {
        return null;
    }

    @Override
    public String getUserName() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProfileURL() {
        return null;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public String getGender() {
        return null;
    }

    @Override
    public String getImageURL() {
        return imageURL;
    }

    @Override
    public Integer getAge() {
        return null;
    }

    @Override
    public String getServiceName() {
        // Unlike getService, this dereferences the service, so an instance built with a null
        // service throws NullPointerException here.
        return service.getName();
    }
}
