/*
 * Holds one string, email, filled from the reply's JSON.
 */
package ru.quarorel.dpsorder.server.model;

/**
 * Gson response type of get_feedback_email/: the support address.
 */
public class FeedbackResult {
    public String email;
}
