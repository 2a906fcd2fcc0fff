/*
 * Gson-mapped account profile: names, phone, email, referrer code and a list of loyalty card
 * accounts, with a success flag.
 */
package ru.quarorel.dpsorder.server.model;

import java.util.List;

public class Account {
    public boolean success;
    public int id;
    public List<CardAccount> bonus_account;
    public String first_name;
    public String last_name;
    public String phone;
    public String email;
    public String referrer_code;
}
