package com.solviza.clasificadosfunza.listings;

public class ClassifiedItem {

    public String title;
    public String description;
    public int priority;
    public int count;

    @Override
    public String toString() {
       // Throws NullPointerException if title is null; uppercasing uses the default locale.
       return title.toUpperCase() + " - " + description;
    }
}
