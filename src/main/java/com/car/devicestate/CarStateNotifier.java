/*
 * Single lazily created Observable. notifyChanged marks it changed and then notifies every
 * registered observer with a null argument.
 */
package com.car.devicestate;

import java.util.Observable;

public class CarStateNotifier extends Observable{

	private static CarStateNotifier instance;
	private CarStateNotifier(){}
	public static CarStateNotifier getInstance(){
		if(instance == null){
			instance = new CarStateNotifier();
		}
		return instance;
	}
	public void notifyChanged(){
		setChanged();
		notifyObservers();
	}
	
}
