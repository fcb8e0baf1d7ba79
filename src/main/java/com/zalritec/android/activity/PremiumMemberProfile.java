/*
 * Reuses UsernewActivity's behaviour unchanged under a separate activity class.
 */
package com.zalritec.android.activity;

public class PremiumMemberProfile extends UsernewActivity {
}
