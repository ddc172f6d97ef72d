/*
 * Lets a list tell section entries apart from ordinary ones.
 */
package com.tallelix.myvario.utils;

public interface Item{
    public boolean isSection();
}
