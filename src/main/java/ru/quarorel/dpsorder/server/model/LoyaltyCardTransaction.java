/*
 * One loyalty card transaction: check date and number, kind, bonus, price and two integer sums.
 */
package ru.quarorel.dpsorder.server.model;

public class LoyaltyCardTransaction {
    public String check_date;
    public int check_num;
    public int kind;
    public int bonus;
    public double price;
    public int total_sum;
    public int course_point_kops;
}
