/*
 * Holds an item's name and level, plus a cheater flag.
 */
package com.obletra.shatteredpixeldungeon.services.analytics;

public class AnalyticsItemData {
    
    public String name;
    
    public int level;
    public boolean cheater = false;

}
