/*
 * Reply carrying a success flag, a reason and a job_id string.
 */
package ru.quarorel.dpsorder.server.model;

public class ServerJobIdRequest {
    public boolean success;
    public String reason;
    public String job_id;
}
