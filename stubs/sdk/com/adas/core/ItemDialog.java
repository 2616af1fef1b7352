// Stand-in for the ADAS (lane and forward-collision warning) SDK (com.adas.core, not served by any
// registry): the forward collision warning result (the SDK's own odd name). Plain data.
package com.adas.core;

public class ItemDialog {

    /** One car ahead: its distance in metres and its rectangle. */
    public static class Car {

        private final float distance;
        private final PostUploader rect;

        public Car(float distance, PostUploader rect) {
            this.distance = distance;
            this.rect = rect;
        }

        public float getDistance() {
            return distance;
        }

        public PostUploader getRect() {
            return rect;
        }
    }

    private final int carState;
    private final Car[] cars;

    /** carState > 0: a collision warning is on; cars: the cars found, nearest first. */
    public ItemDialog(int carState, Car[] cars) {
        this.carState = carState;
        this.cars = cars;
    }

    public int getCarNum() {
        return cars == null ? 0 : cars.length;
    }

    public int getCarState() {
        return carState;
    }

    public Car[] getCars() {
        return cars;
    }
}
