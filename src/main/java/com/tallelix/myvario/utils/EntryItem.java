/*
 * Holds a title and an optional zone as a non-section list entry; the one-argument constructor
 * leaves zone null.
 */
package com.tallelix.myvario.utils;

import com.tallelix.myvario.utils.dbentities.Zone;

public class EntryItem implements Item{

    public final String title;
    public Zone zone;


    public EntryItem( final String title, final Zone zone) {
        super();
        this.title = title;
        this.zone = zone;
    }

    public EntryItem( final String title) {
        super();
        this.title = title;
    }

    @Override
    public boolean isSection() {
        return false;
    }

}
