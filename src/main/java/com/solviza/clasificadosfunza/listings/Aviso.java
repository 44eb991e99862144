/*
 * Plain holder for one listing as parsed from the server, including its list of photos.
 */
package com.solviza.clasificadosfunza.listings;

import java.util.ArrayList;

public class Aviso {

    public String id;
    public String title;
    public String description;
    public String date;
    public String price;
    public String phone;
    public String folder;
    public String imageName;
    public String imageExtension;
    public ArrayList<Foto> photos = new ArrayList<Foto>();
}
