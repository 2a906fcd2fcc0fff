package ru.quarorel.dpsorder.server.model;

/**
 * Gson response type; the app reads none of its members.
 */
public class AcceptBindResponse {
}
