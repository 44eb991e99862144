/*
 * Mutable listing data whose toString gives the uppercased title, a dash, then the description.
 */
package com.solviza.clasificadosfunza.listings;

public class ClassifiedItem {

    public String title;
    public String description;
    public int id;
    public int order;

    @Override
    public String toString() {
       // A null title throws NullPointerException, while a null description prints as null.
       return title.toUpperCase() + " - " + description;
    }
}
