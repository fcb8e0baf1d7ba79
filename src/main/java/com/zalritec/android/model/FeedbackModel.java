/*
 * Adds no fields: a feedback answer carries only the message code and message from HelpModel.
 */
package com.zalritec.android.model;

public class FeedbackModel extends HelpModel {
}
