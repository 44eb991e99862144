/*
 * Plain holder for one listing photo's location.
 */
package com.solviza.clasificadosfunza.listings;

public class Foto {

    public String folder;
    public String name;
    public String extension;
}
