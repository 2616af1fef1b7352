/*
 * Item-click callback base carrying position and data; default does nothing.
 */
package com.car.control.adapter;

public abstract class OnItemClickListener<T> {

    public void onItemClick(int position, T data) {

    }
}
