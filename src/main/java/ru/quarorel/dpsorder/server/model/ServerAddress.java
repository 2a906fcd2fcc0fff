/*
 * An address record with street, house, corpus, apartment, building, entrance and floor, all kept
 * as strings and read through plain getters. The int id identifies the record.
 */
package ru.quarorel.dpsorder.server.model;

public class ServerAddress {
    public int id;
    public String street;
    public String house;
    public String corpus;
    public String apartment;
    public String building;
    public String entrance;
    public String floor;

    public int getId() {
        return id;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public String getCorpus() {
        return corpus;
    }

    public String getApartment() {
        return apartment;
    }

    public String getBuilding() {
        return building;
    }

    public String getEntrance() {
        return entrance;
    }

    public String getFloor() {
        return floor;
    }
}
