/*
 * Adds no fields: an invite answer carries only the message code and message inherited from
 * HelpModel.
 */
package com.zalritec.android.model;

public class InviteModel extends HelpModel {
}
