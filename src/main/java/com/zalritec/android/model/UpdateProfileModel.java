package com.zalritec.android.model;

/** The answer to a profile update: the same user data as UserProfileModel. */
public class UpdateProfileModel extends UserProfileModel {
}
