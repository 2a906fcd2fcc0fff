/*
 * A restaurant with contact details, hours, map position and city; distance is set on the client.
 * Serializing it also serializes its CityModel.
 */
package ru.quarorel.dpsorder.server.model;

import java.io.Serializable;

public class Restaurant implements Serializable {
    public int id;
    public String name;
    public String address;
    public String phone;
    public String work_time;
    /** "latitude,longitude". */
    public String map_position;
    /** Client state: distance from the user. */
    public float distance;
    public CityModel city;
}
